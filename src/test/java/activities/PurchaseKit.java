package activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import aloof.peddle.R;
import business.Configuration;
import controls.DropDownListEx;
import entities.EKeyValuePair;
import testkit.TestApp;

/** The user's steps the purchase-side voucher tests share: menu tiles, drop-downs, item dialogs. */
final class PurchaseKit {
    private PurchaseKit() {
    }

    /** Taps the Inventory menu's voucher tile with this label; returns the screen it opened. */
    static Intent tile(String label) {
        MenuInventoryActivity menu = Robolectric.buildActivity(MenuInventoryActivity.class).setup().get();
        AdapterView<?> grid = menu.findViewById(R.id.gridViewVoucherMenu);
        Adapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (label.equals(((EKeyValuePair<?, ?>) adapter.getItem(i)).Key))
                grid.performItemClick(null, i, i);
        Intent next = TestApp.nextStarted(menu);
        assertNotNull("tile opened nothing: " + TestApp.lastMessage(), next);
        return next;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Selects the drop-down entry whose field has the value. */
    static void pick(View root, int id, String field, Object value) {
        if (Long.valueOf(0).equals(value) || Integer.valueOf(0).equals(value))
            return;
        DropDownListEx list = root.findViewById(id);
        int index = list.getItemIndex(field, value);
        assertTrue("no " + field + "=" + value + " in " + root.getResources().getResourceEntryName(id), index >= 0);
        list.setSelectedItem(index);
        TestApp.idle();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
        TestApp.idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Fills the header: company, party, godown and, where the company is taxed, purchase type. */
    static void header(Activity add, long company, long party, long godown, long purchaseType) {
        View root = add.getWindow().getDecorView();
        pick(root, R.id.ddlCompany, "SID", company);
        pick(root, R.id.ddlParty, "Code", party);
        pick(root, R.id.ddlGodown, "Code", godown);
        if (purchaseType > 0)
            pick(root, R.id.ddlPurchaseType, "Code", purchaseType);
    }

    /** Opens the item dialog (btnAdd), fills a line and presses OK; tax opens the line's tax detail. */
    static void line(Activity screen, long item, String quantity, String price, String discount, boolean tax) {
        TestApp.click(screen, R.id.btnAdd);
        AlertDialog dialog = dialog();
        View v = shadowOf(dialog).getView();
        pick(v, R.id.ddlItem, "Code", item);
        type(v, R.id.txtQuantity, quantity);
        type(v, R.id.txtPrice, price);
        if (discount != null)
            type(v, R.id.txtDiscountValue, discount);
        if (tax)
            taxDetail(v);
        ok(dialog);
    }

    /**
     * Opens the item's parameters from the item dialog, adds a row of this quantity with the
     * values given by parameter name (text, or the drop-down entry's name), then presses OK.
     */
    static void parameters(View itemDialog, String quantity, java.util.Map<String, String> values) {
        itemDialog.findViewById(R.id.lblParameter).performClick();
        AlertDialog dialog = dialog();
        View p = shadowOf(dialog).getView();
        int[][] rows = {{R.id.lblParameter1, R.id.txtParameter1, R.id.ddlParameter1},
                {R.id.lblParameter2, R.id.txtParameter2, R.id.ddlParameter2},
                {R.id.lblParameter3, R.id.txtParameter3, R.id.ddlParameter3}};
        for (int[] row : rows) {
            String value = values.get(((TextView) p.findViewById(row[0])).getText().toString());
            if (value == null)
                continue;
            if (p.findViewById(row[1]).getVisibility() == View.VISIBLE)
                type(p, row[1], value);
            else
                pick(p, row[2], "Name", value);
        }
        type(p, R.id.txtQuantity, quantity);
        p.findViewById(R.id.btnAdd).performClick();
        TestApp.idle();
        ok(dialog);
    }

    /** Opens the line's GST detail from the item dialog and accepts the rates it shows. */
    static void taxDetail(View itemDialog) {
        itemDialog.findViewById(R.id.lblTaxDetail).performClick();
        ok(dialog());
    }

    /** Adds a bill sundry of this amount on the Sundries tab (btnAddTax). */
    static void sundry(Activity screen, long billSundry, String amount) {
        TestApp.click(screen, R.id.btnAddTax);
        AlertDialog dialog = dialog();
        View v = shadowOf(dialog).getView();
        pick(v, R.id.ddlBillSundry, "Code", billSundry);
        type(v, R.id.txtAmount, amount);
        ok(dialog);
    }

    /** The dialog on top. */
    static AlertDialog dialog() {
        TestApp.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /** Picks an options-menu entry and lets the screen's delayed work (1.5 s) run. */
    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        later();
    }

    static void later() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Opens the row menu of a list row through its adapter and picks an entry. */
    static void rowMenu(ListView list, int position, int item) {
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.imgMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("no row menu", popup);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        later();
    }

    /** Edits the quantity of an item line through its row menu, as the user does on an Edit screen. */
    static void editQuantity(Activity screen, int position, String quantity, boolean tax) {
        rowMenu(screen.findViewById(R.id.lstItems), position, R.id.edit);
        AlertDialog dialog = dialog();
        View v = shadowOf(dialog).getView();
        type(v, R.id.txtQuantity, quantity);
        if (tax)
            taxDetail(v);
        ok(dialog);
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
