/*
 * Drives the approval screens against a data server started for each test, then checks both what
 * the screen lists and what the server's store now holds. Each test reaches a filter screen
 * through a tile on the approval menu, picks company 1 (and for masters a type), sets a ten-day
 * date range, generates the report and follows to the data screen it starts. The voucher and
 * approval helpers look records up in the store by code to read approval state and remarks after
 * the app has sent its decision. Setup logs in and configures before each test, and the server is
 * stopped after it.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import aloof.peddle.R;
import controls.DropDownListEx;
import dataserver.DataServer;
import dataserver.Store;
import entities.EMobileMasterEx;
import entities.EMobileVoucherEx;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import testkit.TestApp;

/** J75-J77: approving vouchers and masters against the data server. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalJobsTest {
    /**
     * Started in setup; tests read its store to check results and write to it directly to stage
     * server-side changes the app has not made.
     */
    private DataServer server;

    @Before
    public void start() throws Exception {
        TestApp.clearOfMidnight();
        server = TestApp.startServer();
        TestApp.loginAndConfigure();
        TestApp.clearDialogs();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Taps the tile with the label on a menu screen and starts the screen it opens. */
    static <T extends Activity> T tile(Activity menu, String label, Class<T> next) {
        // The approval menu has one grid to search for the label, unlike the accounting menu's
        // two.
        return TestApp.start(next, TestApp.tile(menu, label, R.id.gridViewMenu));
    }

    /**
     * Linear scan by Code that returns the first match, or null when no voucher has the code, so a
     * field read on a missing code throws NullPointerException.
     */
    static Store.Voucher voucher(Store store, long code) {
        for (Store.Voucher v : store.Vouchers)
            if (v.Code == code)
                return v;
        return null;
    }

    /** Company 1's unapproved vouchers of the last ten days, on the Voucher Approval data screen. */
    static ListView unapprovedVouchers() throws Exception {
        // setup() takes the menu activity through create, start and resume, so its grid is
        // populated before the tile is looked up.
        MenuApprovalActivity menu = Robolectric.buildActivity(MenuApprovalActivity.class).setup().get();
        VoucherApprovalFilterActivity filter = tile(menu, "Voucher Approval", VoucherApprovalFilterActivity.class);
        ((DropDownListEx) filter.findViewById(R.id.ddlCompany)).setSelectedItem("SID", 1);
        // The company sets From to its financial year's start, which may fall after the seeded
        // vouchers (early April); they lie in the last days.
        ReportScreens.dates(filter, 10);
        TestApp.click(filter, R.id.btnGenerateReport);
        // follow picks up the data screen the filter started, so the report must be generated
        // first.
        VoucherApprovalDataActivity data = TestApp.follow(filter, VoucherApprovalDataActivity.class);
        return data.findViewById(R.id.lstUnapprovedVouchers);
    }

    @Test
    public void j75_approveOneVoucherAndRejectAnotherWithRemarks() throws Exception {
        ListView list = unapprovedVouchers();
        // Three seeded vouchers of company 1 fall in the range; approving row 0 removes it from
        // the list, leaving two, and on failure the assert shows the app's last message.
        assertEquals(3, list.getAdapter().getCount());
        TestApp.rowMenu(list, 0, R.id.approve);
        assertEquals(TestApp.lastMessage(), 2, list.getAdapter().getCount());
        TestApp.rowMenu(list, 0, R.id.reject);
        // Rejecting opens a dialog whose view is the remarks field; its positive button sends the
        // rejection.
        AlertDialog remarks = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(remarks).getView()).setText("Wrong rate");
        remarks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before the list is counted again.
        TestApp.idle();
        assertEquals(1, list.getAdapter().getCount());
        // These asserts tie the first approved row to voucher 1017 and the rejected row to 1018.
        assertEquals(0, voucher(server.store(), 1017).Approval);
        assertEquals("Wrong rate", voucher(server.store(), 1018).ApprovalRemarks);
        // The next approval does not carry the rejection's remarks.
        long last = ((EMobileVoucherEx) list.getAdapter().getItem(0)).Code;
        TestApp.rowMenu(list, 0, R.id.approve);
        assertEquals(0, voucher(server.store(), last).Approval);
        // Remarks come back as an empty string, not the "Wrong rate" typed for the previous row.
        assertEquals("", voucher(server.store(), last).ApprovalRemarks);
    }

    @Test
    public void j75_bulkApprovalWithOneRefusedVoucherReportsErrors() throws Exception {
        ListView list = unapprovedVouchers();
        // Row 1, sent first, was approved elsewhere meanwhile; row 0, sent last, goes through.
        voucher(server.store(), ((EMobileVoucherEx) list.getAdapter().getItem(1)).Code).Approval = 0;
        // Row 1 is checked here and row 0 by action, so the bulk approve sends both; of the three
        // rows only row 0 leaves, and the refused one stays, giving two.
        list.setItemChecked(1, true);
        action(list, 0, R.id.approve);
        assertEquals("Selected vouchers processed but with errors", TestApp.lastMessage());
        assertEquals(2, list.getAdapter().getCount());
    }

    /** Checks the row (which starts the action mode) and picks the action. */
    static void action(ListView list, int position, int item) {
        list.setItemChecked(position, true);
        // The list keeps its action mode in the private field mChoiceActionMode, read by
        // reflection because ListView exposes no getter.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertNotNull("no action mode", mode);
        // Runs the menu item with flags 0, as a tap on it would.
        mode.getMenu().performIdentifierAction(item, 0);
        TestApp.idle();
    }

    /** The masters of the type (key "2" accounts, "6" items) awaiting approval in company 1. */
    static MasterApprovalDataActivity masters(Activity menu, String type) throws Exception {
        // Each call starts a new filter screen, so calling again reloads the list from the server.
        MasterApprovalFilterActivity filter = tile(menu, "Master Approval", MasterApprovalFilterActivity.class);
        ((DropDownListEx) filter.findViewById(R.id.ddlCompany)).setSelectedItem("SID", 1);
        ((DropDownListEx) filter.findViewById(R.id.ddlType)).setSelectedItem("Key", type);
        ReportScreens.dates(filter, 10); // the seeded approvals, whatever the financial year's start
        TestApp.click(filter, R.id.btnGenerateReport);
        return TestApp.follow(filter, MasterApprovalDataActivity.class);
    }

    /**
     * Same scan as voucher(): first match by Code, or null.
     */
    static Store.MasterApproval approval(Store store, long code) {
        for (Store.MasterApproval a : store.MasterApprovals)
            if (a.Code == code)
                return a;
        return null;
    }

    @Test
    public void j76_approveAMasterAndItLeavesTheList() throws Exception {
        MenuApprovalActivity menu = Robolectric.buildActivity(MenuApprovalActivity.class).setup().get();
        // Type "6" lists the item masters, with master 706 in row 0.
        ListView list = masters(menu, "6").findViewById(R.id.lstUnapprovedMaster);
        assertEquals(706L, ((EMobileMasterEx) list.getAdapter().getItem(0)).Code);
        action(list, 0, R.id.approve);
        assertEquals(TestApp.lastMessage(), "Selected masters approved successfully", TestApp.lastMessage());
        assertEquals(0, approval(server.store(), 706).State);
        // Running the filter again reloads from the server; the approved master no longer comes
        // back.
        list = masters(menu, "6").findViewById(R.id.lstUnapprovedMaster);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void j76_anApprovalAfterARejectionCarriesNoRemarks() throws Exception {
        MenuApprovalActivity menu = Robolectric.buildActivity(MenuApprovalActivity.class).setup().get();
        ListView list = masters(menu, "6").findViewById(R.id.lstUnapprovedMaster);
        // Rejecting from the action mode opens the same remarks dialog as the voucher rows.
        action(list, 0, R.id.reject);
        AlertDialog remarks = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(remarks).getView()).setText("Wrong unit");
        remarks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals("Wrong unit", approval(server.store(), 706).Remarks);
        // The rejected master is still row 0, so it can be approved straight away.
        action(list, 0, R.id.approve);
        assertEquals(0, approval(server.store(), 706).State);
        // The rejection's "Wrong unit" is replaced by an empty string.
        assertEquals("", approval(server.store(), 706).Remarks);
    }

    @Test
    public void j77_tapAnAccountMasterReviewAndApproveIt() throws Exception {
        MenuApprovalActivity menu = Robolectric.buildActivity(MenuApprovalActivity.class).setup().get();
        MasterApprovalDataActivity data = masters(menu, "2");
        ListView list = data.findViewById(R.id.lstUnapprovedMaster);
        // Builds row 0's view and passes position 0 and id 0, firing the list's item listener as a
        // tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TestApp.idle();
        AccountApprovalActivity account = TestApp.follow(data, AccountApprovalActivity.class);
        assertEquals("Mehta General Store", ((TextView) account.findViewById(R.id.txtName)).getText().toString());
        // Saving on the account review screen approves that master, 206.
        TestApp.click(account, R.id.btnSave);
        assertEquals("Account Master approved successfully", TestApp.lastMessage());
        assertEquals(0, approval(server.store(), 206).State);
        list = masters(menu, "2").findViewById(R.id.lstUnapprovedMaster);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void approvalsAreRefusedToAUserWithoutTheirPermission() {
        // Another user, who lacks the approval permission, replaces the manager that setup logged
        // in.
        TestApp.login("sales@peddle.test", "sales123");
        MenuApprovalActivity menu = Robolectric.buildActivity(MenuApprovalActivity.class).setup().get();
        GridView grid = menu.findViewById(R.id.gridViewMenu);
        // A null view is passed; position 1 and id 1 pick the grid's second tile.
        grid.performItemClick(null, 1, 1);
        TestApp.idle();
        // No screen is started; only the refusal message is shown.
        assertNull(TestApp.nextStarted(menu));
        assertEquals("You do not have permission to perform this operation.", TestApp.lastMessage());
    }
}
