package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;

import java.time.Duration;
import org.robolectric.shadows.ShadowPopupMenu;

import aloof.peddle.R;
import controls.DropDownListEx;
import dataserver.DataServer;
import dataserver.Store;
import java.util.ArrayList;
import java.util.List;
import entities.EKeyValuePair;
import org.robolectric.Robolectric;
import testkit.TestApp;

/** The steps the accounting job tests share: pick from a drop-down, use the options menu, follow a screen. */
final class AccountingKit {
    private AccountingKit() {
    }

    /** Opens the accounting menu and taps the tile with the label; returns the screen it opened. */
    static <T extends Activity> T tile(String label, Class<T> expected) {
        MenuAccountingActivity menu = Robolectric.buildActivity(MenuAccountingActivity.class).setup().get();
        for (int grid : new int[]{R.id.gridViewMasterMenu, R.id.gridViewVoucherMenu}) {
            GridView view = menu.findViewById(grid);
            for (int i = 0; i < view.getAdapter().getCount(); i++) {
                if (label.equals(((EKeyValuePair) view.getAdapter().getItem(i)).Key)) {
                    view.performItemClick(null, i, i);
                    TestApp.idle();
                    return follow(menu, expected);
                }
            }
        }
        throw new AssertionError("no tile " + label);
    }

    /** Runs what is posted on the main looper within the next two seconds (the screens' 1.5 s delays). */
    static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Taps row i of a list screen's ListView. */
    static void openRow(Activity activity, int listId, int i) {
        ListView list = activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        TestApp.idle();
    }

    /** Opens row i's popup menu (its imgMenu) and chooses an entry. */
    static void rowMenu(Activity activity, int listId, int i, int itemId) {
        ListView list = activity.findViewById(listId);
        list.getAdapter().getView(i, null, list).findViewById(R.id.imgMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("no row menu", popup);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        TestApp.idle();
    }

    /** The entry row i of a list screen's ListView shows. */
    static Object row(Activity activity, int listId, int i) {
        return ((ListView) activity.findViewById(listId)).getAdapter().getItem(i);
    }

    /** The vouchers the stand-in holds for a company and party. */
    static List<Store.Voucher> vouchers(DataServer server, long company, long party) {
        List<Store.Voucher> list = new ArrayList<>();
        for (Store.Voucher v : server.store().Vouchers)
            if (v.CompanyID == company && v.PartyCode == party && v.UID != null)
                list.add(v);
        return list;
    }

    /** Rows a list screen's ListView shows. */
    static int rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** Chooses a list screen's filter (0 New, 1 Failed, 2 Synced) and refreshes it. */
    static void filter(Activity activity, int status) {
        ((Spinner) activity.findViewById(R.id.spnFilter)).setSelection(status);
        TestApp.click(activity, R.id.btnRefresh);
    }

    /** Types a search text and presses Search. */
    static void search(Activity activity, String text) {
        TestApp.type(activity, R.id.txtFilter, text);
        TestApp.click(activity, R.id.btnSearch);
    }

    /** Makes WhatsApp and WhatsApp Business installed on the device. */
    static void installWhatsApp() {
        for (String name : new String[]{"com.whatsapp", "com.whatsapp.w4b"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(TestApp.context().getPackageManager()).installPackage(info);
        }
    }

    /** Adds an amount line on a voucher screen: btnAdd, pick the account, type the amount, OK. */
    static void line(Activity activity, String account, String amount) {
        line(activity, account, amount, null);
    }

    /** The same on a screen whose lines are debit or credit: the switch on for credit. */
    static void line(Activity activity, String account, String amount, Boolean credit) {
        TestApp.click(activity, R.id.btnAdd);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (credit != null)
            ((Switch) dialog.findViewById(R.id.switch_mode)).setChecked(credit);
        pick(dialog.findViewById(R.id.ddlAccount), account);
        ((EditText) dialog.findViewById(R.id.txtAmount)).setText(amount);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /** Picks the first entry of a drop-down whose text starts with the given text, as a user taps it. */
    static void pick(Activity activity, int id, String text) {
        pick((DropDownListEx) activity.findViewById(id), text);
    }

    static void pick(DropDownListEx list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItem(i)).startsWith(text)) {
                list.setSelectedItem(i);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no '" + text + "' in drop-down " + list.getId() + " (" + list.getCount() + " entries)");
    }

    /** Chooses an options-menu entry of the screen. */
    static void option(Activity activity, int id) {
        boolean done = shadowOf(activity).clickMenuItem(id);
        TestApp.idle();
        assertTrue("option " + id + " not taken: " + TestApp.lastMessage(), done);
    }

    /** Starts the screen the activity opened next, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity activity, Class<T> expected) {
        Intent next = TestApp.nextStarted(activity);
        assertNotNull("no screen opened: " + TestApp.lastMessage(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
