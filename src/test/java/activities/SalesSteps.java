package activities;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TabHost;

import aloof.peddle.R;
import business.Configuration;
import controls.DropDownListEx;
import dataserver.DataServer;
import entities.EMobileMasterFull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import testkit.TestApp;

/**
 * The user's steps on the sales voucher screens. The Add and Edit screens of quotations, orders
 * and sales share their view ids and their item, tax, parameter and bill sundry popups.
 */
final class SalesSteps {
    /** Voucher tiles of the inventory menu: Add, Search, List for quotation, order, sale. */
    static final int QUOTATION = 0, ORDER = 3, SALE = 6;
    static final int ADD = 0, SEARCH = 1, LIST = 2;

    private SalesSteps() {
    }

    /** Taps a voucher tile of the inventory menu and starts the screen it opens. */
    static <T extends Activity> T openTile(int position, Class<T> type) {
        MenuInventoryActivity menu = Robolectric.buildActivity(MenuInventoryActivity.class).setup().get();
        GridView grid = menu.findViewById(R.id.gridViewVoucherMenu);
        grid.performItemClick(null, position, position);
        return TestApp.follow(menu, type);
    }

    /** Header: company, party, sale type (only a GST company asks for one) and godown. */
    static void header(Activity screen, long company, long party) {
        TestApp.pick(screen, R.id.ddlCompany, "SID", company);
        if (party > 0)
            TestApp.pick(screen, R.id.ddlParty, "Code", party);
        if (company == 2)
            TestApp.pick(screen, R.id.ddlSaleType, "Code", 301L);
        TestApp.pick(screen, R.id.ddlGodown, "Code", 501L);
    }

    static void tab(Activity screen, int index) {
        ((TabHost) screen.findViewById(R.id.tabHost)).setCurrentTab(index);
        TestApp.idle();
    }

    /** The Items tab's add button: the item popup. */
    static AlertDialog openItem(Activity screen) {
        TestApp.clearDialogs();
        screen.findViewById(R.id.btnAdd).performClick();
        return TestApp.topDialog();
    }

    /**
     * Fills the item popup: item (0 keeps the one shown) in its first unit, quantity, price,
     * discount percent (null for none), and, where the sale type taxes items, the item-wise tax
     * popup confirmed with the rates it shows.
     */
    static void fillItem(AlertDialog item, long code, String qty, String price, String discount, boolean tax) {
        View v = item.getWindow().getDecorView();
        if (code > 0) {
            TestApp.pick(v, R.id.ddlItem, "Code", code);
            ((DropDownListEx) v.findViewById(R.id.ddlUnit)).setSelectedItem(1);
        }
        TestApp.type(v, R.id.txtPrice, price);
        if (qty != null)
            TestApp.type(v, R.id.txtQuantity, qty);
        if (discount != null)
            TestApp.type(v, R.id.txtDiscountValue, discount);
        if (tax) {
            v.findViewById(R.id.lblTaxDetail).performClick();
            TestApp.ok(TestApp.topDialog());
        }
    }

    static void addItem(Activity screen, long code, String qty, String price, String discount, boolean tax) {
        AlertDialog item = openItem(screen);
        fillItem(item, code, qty, price, discount, tax);
        TestApp.ok(item);
        assertFalse("item popup stayed open: " + TestApp.lastMessage(), item.isShowing());
    }

    /** The Sundries tab's add button: a bill sundry with its percent or its amount. */
    static void addSundry(Activity screen, long code, String percent, String amount) {
        TestApp.clearDialogs();
        screen.findViewById(R.id.btnAddTax).performClick();
        AlertDialog sundry = TestApp.topDialog();
        View v = sundry.getWindow().getDecorView();
        TestApp.pick(v, R.id.ddlBillSundry, "Code", code);
        if (percent != null)
            TestApp.type(v, R.id.txtTaxPercent, percent);
        if (amount != null)
            TestApp.type(v, R.id.txtAmount, amount);
        TestApp.ok(sundry);
        assertFalse("sundry popup stayed open: " + TestApp.lastMessage(), sundry.isShowing());
    }

    /** An Edit screen's first save asks for a signature (the manager may enforce it); skip it. */
    static void ignoreSignature(Activity edit) {
        CheckBox ignore = edit.findViewById(R.id.chkIgnoreSignature);
        ignore.setChecked(true);
    }

    /** The server no longer holds this item master (until the returned list is put back). */
    static List<EMobileMasterFull> dropItem(DataServer server, long company, long code) {
        List<EMobileMasterFull> gone = new ArrayList<>();
        for (EMobileMasterFull m : server.store().Masters)
            if (m.CompanyID == company && m.Code == code)
                gone.add(m);
        server.store().Masters.removeAll(gone);
        return gone;
    }

    /**
     * Prints from the Edit screen on the paired Bluetooth printer "PT-210", chosen on the given
     * paper size ("2" or "3"), and returns the text the screen wrote to the printer's socket, with
     * the ESC/POS commands left out.
     */
    static String print(Activity edit, String paperSize) throws Exception {
        shadowOf((Application) TestApp.context()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = TestApp.context().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("PT-210");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        shadowOf(adapter).setEnabled(true);
        Configuration.savePrinterName(TestApp.context(), "PT-210");
        Configuration.savePrinterSize(TestApp.context(), paperSize);

        // Each print connects anew; the stand-in printer hands out one socket until it is reset.
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try {
                for (int b = sink.read(); b != -1; b = sink.read())
                    received.write(b);
            } catch (IOException ignored) {
                // the screen closed the connection
            }
        });
        reader.start();
        TestApp.option(edit, R.id.print);
        reader.join(10000);

        StringBuilder text = new StringBuilder();
        byte[] bytes = received.toByteArray();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0x1B)
                i += bytes[i + 1] == '@' ? 1 : 2; // ESC @ takes no argument, ESC ! / a / M one
            else
                text.append((char) (bytes[i] & 0xFF));
        }
        return text.toString();
    }
}
