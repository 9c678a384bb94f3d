package activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import aloof.peddle.R;
import business.Configuration;
import controls.DropDownListEx;
import dataserver.DataServer;
import entities.EMobileMasterFull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPopupMenu;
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
        return follow(menu, type);
    }

    /** Starts the screen the activity opened last. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = TestApp.nextStarted(from);
        assertNotNull("nothing opened: " + TestApp.lastMessage(), next);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The voucher an Edit screen shows. */
    static long mid(Activity edit) {
        return Long.parseLong(edit.getIntent().getStringExtra("MID"));
    }

    static View root(Activity screen) {
        return screen.getWindow().getDecorView();
    }

    static void pick(View root, int id, Object code) {
        DropDownListEx list = root.findViewById(id);
        int index = list.getItemIndex(id == R.id.ddlCompany ? "SID" : "Code", code);
        if (index < 0)
            throw new AssertionError("no " + code + " in " + root.getResources().getResourceEntryName(id));
        list.setSelectedItem(index);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(root(screen), id);
    }

    static AlertDialog topDialog() {
        TestApp.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /** Header: company, party, sale type (only a GST company asks for one) and godown. */
    static void header(Activity screen, long company, long party) {
        pick(root(screen), R.id.ddlCompany, company);
        if (party > 0)
            pick(root(screen), R.id.ddlParty, party);
        if (company == 2)
            pick(root(screen), R.id.ddlSaleType, 301L);
        pick(root(screen), R.id.ddlGodown, 501L);
    }

    static void tab(Activity screen, int index) {
        ((TabHost) screen.findViewById(R.id.tabHost)).setCurrentTab(index);
        TestApp.idle();
    }

    /** The Items tab's add button: the item popup. */
    static AlertDialog openItem(Activity screen) {
        TestApp.clearDialogs();
        screen.findViewById(R.id.btnAdd).performClick();
        return topDialog();
    }

    /**
     * Fills the item popup: item (0 keeps the one shown) in its first unit, quantity, price,
     * discount percent (null for none), and, where the sale type taxes items, the item-wise tax
     * popup confirmed with the rates it shows.
     */
    static void fillItem(AlertDialog item, long code, String qty, String price, String discount, boolean tax) {
        View v = item.getWindow().getDecorView();
        if (code > 0) {
            pick(v, R.id.ddlItem, code);
            ((DropDownListEx) v.findViewById(R.id.ddlUnit)).setSelectedItem(1);
        }
        type(v, R.id.txtPrice, price);
        if (qty != null)
            type(v, R.id.txtQuantity, qty);
        if (discount != null)
            type(v, R.id.txtDiscountValue, discount);
        if (tax) {
            v.findViewById(R.id.lblTaxDetail).performClick();
            ok(topDialog());
        }
    }

    static void addItem(Activity screen, long code, String qty, String price, String discount, boolean tax) {
        AlertDialog item = openItem(screen);
        fillItem(item, code, qty, price, discount, tax);
        ok(item);
        assertFalse("item popup stayed open: " + TestApp.lastMessage(), item.isShowing());
    }

    /** The Sundries tab's add button: a bill sundry with its percent or its amount. */
    static void addSundry(Activity screen, long code, String percent, String amount) {
        TestApp.clearDialogs();
        screen.findViewById(R.id.btnAddTax).performClick();
        AlertDialog sundry = topDialog();
        View v = sundry.getWindow().getDecorView();
        pick(v, R.id.ddlBillSundry, code);
        if (percent != null)
            type(v, R.id.txtTaxPercent, percent);
        if (amount != null)
            type(v, R.id.txtAmount, amount);
        ok(sundry);
        assertFalse("sundry popup stayed open: " + TestApp.lastMessage(), sundry.isShowing());
    }

    static void menu(Activity screen, int id) {
        TestApp.clearDialogs();
        shadowOf(screen).clickMenuItem(id);
        TestApp.idle();
    }

    /** An Edit screen's first save asks for a signature (the manager may enforce it); skip it. */
    static void ignoreSignature(Activity edit) {
        CheckBox ignore = edit.findViewById(R.id.chkIgnoreSignature);
        ignore.setChecked(true);
    }

    /** Opens a list row's popup menu by its menu icon and picks the item. */
    static void rowMenu(ListView list, int position, int menuId) {
        TestApp.clearDialogs();
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.imgMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("no row menu", popup);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuId));
        TestApp.idle();
    }

    static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestApp.idle();
    }

    static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** Lets the delayed posts of the Edit screens' share and sync options run. */
    static void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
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

    static void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(TestApp.context().getPackageManager()).installPackage(info);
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
        menu(edit, R.id.print);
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
