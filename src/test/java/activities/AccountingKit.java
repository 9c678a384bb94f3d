package activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import aloof.peddle.R;
import dataserver.DataServer;
import dataserver.Store;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import testkit.TestApp;

/** The steps the accounting job tests share: menu tiles, list filters, amount lines. */
final class AccountingKit {
    private AccountingKit() {
    }

    /** Opens the accounting menu and taps the tile with the label; returns the screen it opened. */
    static <T extends Activity> T tile(String label, Class<T> expected) {
        MenuAccountingActivity menu = Robolectric.buildActivity(MenuAccountingActivity.class).setup().get();
        return TestApp.start(expected, TestApp.tile(menu, label, R.id.gridViewMasterMenu, R.id.gridViewVoucherMenu));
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

    /** Adds an amount line on a voucher screen: btnAdd, pick the account, type the amount, OK. */
    static void line(Activity activity, String account, String amount) {
        line(activity, account, amount, null);
    }

    /** The same on a screen whose lines are debit or credit: the switch on for credit. */
    static void line(Activity activity, String account, String amount, Boolean credit) {
        TestApp.click(activity, R.id.btnAdd);
        AlertDialog dialog = TestApp.topDialog();
        if (credit != null)
            ((Switch) dialog.findViewById(R.id.switch_mode)).setChecked(credit);
        TestApp.pickText(dialog.findViewById(R.id.ddlAccount), account);
        TestApp.type(dialog.getWindow().getDecorView(), R.id.txtAmount, amount);
        TestApp.ok(dialog);
    }
}
