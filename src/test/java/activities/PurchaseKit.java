package activities;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import aloof.peddle.R;
import business.Configuration;
import testkit.TestApp;

/** The user's steps the purchase-side voucher tests share: menu tiles, header, item and sundry dialogs, printer. */
final class PurchaseKit {
    private PurchaseKit() {
    }

    /** Taps the Inventory menu's voucher tile with this label; returns the screen it opened. */
    static Intent tile(String label) {
        MenuInventoryActivity menu = Robolectric.buildActivity(MenuInventoryActivity.class).setup().get();
        Intent next = TestApp.tile(menu, label, R.id.gridViewVoucherMenu);
        assertNotNull("tile opened nothing: " + TestApp.lastMessage(), next);
        return next;
    }

    /** Fills the header: company, party, godown and, where the company is taxed, purchase type (0: left as shown). */
    static void header(Activity add, long company, long party, long godown, long purchaseType) {
        TestApp.pick(add, R.id.ddlCompany, "SID", company);
        if (party > 0)
            TestApp.pick(add, R.id.ddlParty, "Code", party);
        if (godown > 0)
            TestApp.pick(add, R.id.ddlGodown, "Code", godown);
        if (purchaseType > 0)
            TestApp.pick(add, R.id.ddlPurchaseType, "Code", purchaseType);
    }

    /** Opens the item dialog (btnAdd), fills a line and presses OK; tax opens the line's tax detail. */
    static void line(Activity screen, long item, String quantity, String price, String discount, boolean tax) {
        TestApp.click(screen, R.id.btnAdd);
        AlertDialog dialog = TestApp.topDialog();
        View v = shadowOf(dialog).getView();
        TestApp.pick(v, R.id.ddlItem, "Code", item);
        TestApp.type(v, R.id.txtQuantity, quantity);
        TestApp.type(v, R.id.txtPrice, price);
        if (discount != null)
            TestApp.type(v, R.id.txtDiscountValue, discount);
        if (tax)
            taxDetail(v);
        TestApp.ok(dialog);
    }

    /**
     * Opens the item's parameters from the item dialog, adds a row of this quantity with the
     * values given by parameter name (text, or the drop-down entry's name), then presses OK.
     */
    static void parameters(View itemDialog, String quantity, java.util.Map<String, String> values) {
        itemDialog.findViewById(R.id.lblParameter).performClick();
        AlertDialog dialog = TestApp.topDialog();
        View p = shadowOf(dialog).getView();
        int[][] rows = {{R.id.lblParameter1, R.id.txtParameter1, R.id.ddlParameter1},
                {R.id.lblParameter2, R.id.txtParameter2, R.id.ddlParameter2},
                {R.id.lblParameter3, R.id.txtParameter3, R.id.ddlParameter3}};
        for (int[] row : rows) {
            String value = values.get(((TextView) p.findViewById(row[0])).getText().toString());
            if (value == null)
                continue;
            if (p.findViewById(row[1]).getVisibility() == View.VISIBLE)
                TestApp.type(p, row[1], value);
            else
                TestApp.pick(p, row[2], "Name", value);
        }
        TestApp.type(p, R.id.txtQuantity, quantity);
        p.findViewById(R.id.btnAdd).performClick();
        TestApp.idle();
        TestApp.ok(dialog);
    }

    /** Opens the line's GST detail from the item dialog and accepts the rates it shows. */
    static void taxDetail(View itemDialog) {
        itemDialog.findViewById(R.id.lblTaxDetail).performClick();
        TestApp.ok(TestApp.topDialog());
    }

    /** Adds a bill sundry of this amount on the Sundries tab (btnAddTax). */
    static void sundry(Activity screen, long billSundry, String amount) {
        TestApp.click(screen, R.id.btnAddTax);
        AlertDialog dialog = TestApp.topDialog();
        View v = shadowOf(dialog).getView();
        TestApp.pick(v, R.id.ddlBillSundry, "Code", billSundry);
        TestApp.type(v, R.id.txtAmount, amount);
        TestApp.ok(dialog);
    }

    /** Edits the quantity of an item line through its row menu, as the user does on an Edit screen. */
    static void editQuantity(Activity screen, int position, String quantity, boolean tax) {
        TestApp.rowMenu(screen.findViewById(R.id.lstItems), position, R.id.edit);
        AlertDialog dialog = TestApp.topDialog();
        View v = shadowOf(dialog).getView();
        TestApp.type(v, R.id.txtQuantity, quantity);
        if (tax)
            taxDetail(v);
        TestApp.ok(dialog);
    }

    /**
     * A paired printer named as Settings stores it, with the paper size given ("2" or "3"); returns
     * what the app writes to its socket.
     */
    static InputStream printer(String size) throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("BT Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Configuration.savePrinterName(TestApp.context(), "BT Printer");
        Configuration.savePrinterSize(TestApp.context(), size);
        // The device hands out one socket; its written bytes go to a pipe large enough for a voucher.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        PipedInputStream sink = new PipedInputStream(1 << 20);
        shadowOf(socket).setOutputStream(new PipedOutputStream(sink));
        return sink;
    }

    /** What was printed, as text. */
    static String printed(InputStream sink) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (sink.available() > 0)
            bytes.write(sink.read());
        return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
