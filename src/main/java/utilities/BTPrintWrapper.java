package utilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import business.Configuration;

import entities.EKeyValuePair;

import enums.TextAlignment;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Prints to the paired Bluetooth receipt printer chosen on the Settings screen (printer name and
 * paper size), over an RFCOMM serial port socket, with ESC/POS commands.
 */
public class BTPrintWrapper {

    /**
     * The serial port profile that Bluetooth receipt printers offer.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final byte ESC = 0x1B;
    private static final byte LINE_FEED = 0x0A;

    private Context context;
    private BluetoothSocket socket;
    private OutputStream outputStream;

    /**
     * 0 for 2 inch paper, 1 for 3 inch paper.
     */
    private int printerType;

    public BTPrintWrapper(Context context) {
        this.context = context;
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * The paired devices by name, both as Key and Value (Settings stores the Value and selects by
     * Key). The first entry is empty and stands for "no printer", so the list is never empty.
     */
    public List<EKeyValuePair> getPairedDevices() {
        List<EKeyValuePair> devices = new ArrayList<EKeyValuePair>();
        devices.add(new EKeyValuePair("", ""));

        BluetoothAdapter adapter = getAdapter();
        if (adapter == null)
            return devices;

        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        if (bondedDevices != null) {
            for (BluetoothDevice device : bondedDevices) {
                String name = device.getName();
                if (name != null && !name.isEmpty())
                    devices.add(new EKeyValuePair(name, name));
            }
        }

        return devices;
    }

    /**
     * Connects to the paired device named as the printer in Settings and resets the printer.
     * Returns false when Bluetooth is off or missing, the printer is not paired, or the
     * connection fails.
     */
    public boolean initBluetoothPrintUtilWrapper() {
        try {
            printerType = "3".equals(Configuration.getPrinterSize(context)) ? 1 : 0;

            String printerName = Configuration.getPrinterName(context);
            BluetoothAdapter adapter = getAdapter();
            if (adapter == null || !adapter.isEnabled() || printerName == null || printerName.isEmpty())
                return false;

            BluetoothDevice printer = null;
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (printerName.equals(device.getName())) {
                    printer = device;
                    break;
                }
            }
            if (printer == null)
                return false;

            // Discovery slows a connection down.
            adapter.cancelDiscovery();

            socket = printer.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket.connect();
            outputStream = socket.getOutputStream();

            // ESC @ resets the printer; 3 inch layouts are 60 characters wide, which fit in font B.
            outputStream.write(new byte[]{ESC, 0x40});
            if (printerType == 1)
                outputStream.write(new byte[]{ESC, 0x4D, 1});

            return true;
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            closeQuietly();
            return false;
        }
    }

    public int getPrinterType() {
        return printerType;
    }

    /**
     * Characters in a printed line: 32 on 2 inch paper, 60 on 3 inch paper.
     */
    public int getPaddedStringLength() {
        return printerType == 0 ? 32 : 60;
    }

    /**
     * Blank characters before the second line of an item row (under the item name): the line
     * width less the columns that follow it (24 on 2 inch, 47 on 3 inch).
     */
    public int getSecondLineStartPadding() {
        return printerType == 0 ? 8 : 13;
    }

    /**
     * size: 0 normal, 1 bold, 2 bold double height, 4 bold double height and width. A false
     * newLine leaves the line open for the next column.
     */
    public void WriteStringToPrinter(String text, byte size, TextAlignment alignment, boolean newLine) throws IOException {
        byte mode;
        switch (size) {
            case 1:
                mode = 0x08;
                break;
            case 2:
                mode = 0x18;
                break;
            case 4:
                mode = 0x38;
                break;
            default:
                mode = 0x00;
                break;
        }

        if (printerType == 1)
            mode |= 0x01;

        byte justification;
        if (alignment == TextAlignment.CENTER_ALLIGN)
            justification = 1;
        else if (alignment == TextAlignment.RIGHT_ALLIGN)
            justification = 2;
        else
            justification = 0;

        outputStream.write(new byte[]{ESC, 0x21, mode});
        outputStream.write(new byte[]{ESC, 0x61, justification});
        if (text != null)
            outputStream.write(text.getBytes(StandardCharsets.ISO_8859_1));
        if (newLine)
            outputStream.write(LINE_FEED);
        outputStream.flush();
    }

    /**
     * A full line of dashes.
     */
    public void WriteSeparatorToPrinter() throws IOException {
        WriteStringToPrinter(Utility.stringOfSize(getPaddedStringLength(), '-'), (byte) 0, TextAlignment.LEFT_ALLIGN, true);
    }

    public void InsertEmptyLines(int count) throws IOException {
        for (int i = 0; i < count; i++)
            outputStream.write(LINE_FEED);
        outputStream.flush();
    }

    public void CloseBluetoothDevice() throws IOException {
        try {
            if (outputStream != null)
                outputStream.close();
        } finally {
            outputStream = null;
            if (socket != null)
                socket.close();
            socket = null;
        }
    }

    private void closeQuietly() {
        try {
            CloseBluetoothDevice();
        } catch (IOException ex) {
            LogHelper.writeLog(ex);
        }
    }
}
