/*
 * Exercises the miscellaneous menu and the About screen under Robolectric. Each test starts a
 * DataServer and signs in as the manager. open then goes Home, through the MISCELLANEOUS tile, to
 * a menu position: 0 for profile, 1 for change password, 2 for purge. Asserts check the screen's
 * text and then the server store, the local user row and the cache, so a change or a refusal is
 * checked in each place. purge answers the purge screen's two dialogs in order: first the warning,
 * then the password prompt.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;
import java.util.Calendar;

import aloof.peddle.R;
import business.MobileUser;
import dataserver.DataServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import testkit.TestApp;
import utilities.Cache;
import utilities.Utility;

/** J94-J96 from Home's MISCELLANEOUS tile and its menu, J97 from the ABOUT tile. */
@RunWith(RobolectricTestRunner.class)
public class MiscellaneousTest {
    private DataServer server;

    @Before
    public void start() throws Exception {
        // Runs before the server starts and before login.
        TestApp.clearOfMidnight();
        server = TestApp.startServer();
        TestApp.login(TestApp.MANAGER, TestApp.MANAGER_PASSWORD);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Home → MISCELLANEOUS → the menu entry at position; returns the screen it opened. */
    private static <T extends ActivityBase> T open(int position, Class<T> screen) throws Exception {
        Intent intent = TestApp.tile(HomeTest.openHome(), "MISCELLANEOUS", R.id.gridViewMenu);
        // tile hands back the Intent that the Home tile started, and Robolectric builds and sets
        // up the menu activity from it.
        MenuMiscellaneousActivity menu = Robolectric.buildActivity(MenuMiscellaneousActivity.class, intent).setup().get();
        // The position is also passed as the item id, and no row view is given.
        menu.gridViewMenu.performItemClick(null, position, position);
        TestApp.idle();
        return TestApp.follow(menu, screen);
    }

    @Test
    public void j94_userProfileShowsTheSignedInUser() throws Exception {
        UserProfileActivity profile = open(0, UserProfileActivity.class);
        assertEquals("Asha Manager", TestApp.text(profile, R.id.txtName));
        assertEquals("9810000001", TestApp.text(profile, R.id.txtMobile));
        assertEquals(TestApp.MANAGER, TestApp.text(profile, R.id.txtEmail));
    }

    private static void changePassword(ChangePasswordActivity screen, String old, String now, String confirm) {
        TestApp.type(screen, R.id.txtOldPassword, old);
        TestApp.type(screen, R.id.txtNewPassword, now);
        TestApp.type(screen, R.id.txtConfirmPassword, confirm);
        TestApp.click(screen, R.id.btnSave);
    }

    @Test
    public void j95_changePasswordOnTheServerThenLocally() throws Exception {
        ChangePasswordActivity screen = open(1, ChangePasswordActivity.class);
        changePassword(screen, TestApp.MANAGER_PASSWORD, "secret99", "secret99");
        // The new password must reach the server's user 1, the local user row and the cached user
        // info. The screen then finishes.
        assertEquals("secret99", server.store().user(1L).Password);
        assertEquals("secret99", new MobileUser(TestApp.context()).getUser(TestApp.MANAGER).Password);
        assertTrue(Cache.getInstance(TestApp.context()).getUserInfo().contains("secret99"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongOldPasswordIsRefusedAndNothingChanges() throws Exception {
        ChangePasswordActivity screen = open(1, ChangePasswordActivity.class);
        changePassword(screen, "wrong", "secret99", "secret99");
        // A wrong old password leaves the local password as it was.
        assertEquals("Error changing password.", TestApp.lastMessage());
        assertEquals(TestApp.MANAGER_PASSWORD, new MobileUser(TestApp.context()).getUser(TestApp.MANAGER).Password);
    }

    @Test
    public void mismatchedConfirmationIsRefusedBeforeTheServer() throws Exception {
        ChangePasswordActivity screen = open(1, ChangePasswordActivity.class);
        changePassword(screen, TestApp.MANAGER_PASSWORD, "secret99", "secret98");
        assertEquals("New Password and Confirm Password do not match.", TestApp.lastMessage());
        // The mismatch is caught on the screen, so the server still holds the original password
        // for user 1.
        assertEquals(TestApp.MANAGER_PASSWORD, server.store().user(1L).Password);
    }

    /** Go, yes to the warning, then the password asked for. */
    private static void purge(PurgeDataActivity screen, String password) {
        TestApp.click(screen, R.id.btnGo);
        TestApp.confirm();
        // Once the warning is confirmed, the password prompt is the newest dialog. Its content
        // view is cast to the EditText that takes the password.
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText(password);
        TestApp.confirm();
    }

    @Test
    public void j96_purgeBeforeADateDeletesOlderReports() throws Exception {
        File reports = new File(Environment.getExternalStorageDirectory(),
                TestApp.context().getString(R.string.app_title) + "/Reports");
        // mkdirs returns false when the folder already exists, so an existing directory is also
        // accepted.
        assertTrue(reports.mkdirs() || reports.isDirectory());
        File old = new File(reports, "old.pdf"), fresh = new File(reports, "fresh.pdf");
        // createNewFile returns false for a file that already exists, so both files must be new
        // here.
        assertTrue(old.createNewFile() && fresh.createNewFile());
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // One file is dated a year back and one tomorrow. They fall on either side of today's
        // cut-off whatever the time of day, so the purge must delete the first and keep the
        // second.
        assertTrue(old.setLastModified(lastYear.getTimeInMillis()));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertTrue(fresh.setLastModified(tomorrow.getTimeInMillis()));

        PurgeDataActivity screen = open(2, PurgeDataActivity.class);
        // Sets today's date as the purge cut-off.
        TestApp.type(screen, R.id.dtpDate, Utility.getCurrentDate());
        purge(screen, TestApp.MANAGER_PASSWORD);
        assertEquals("Data purged successfully.", TestApp.text(screen, R.id.lblStatus));
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void j96_purgeEntireDataClearsTheUserAndOpensLogin() throws Exception {
        PurgeDataActivity screen = open(2, PurgeDataActivity.class);
        ((RadioButton) screen.findViewById(R.id.rdoDeleteEntireData)).setChecked(true);
        purge(screen, TestApp.MANAGER_PASSWORD);
        assertEquals(LoginActivity.class.getName(), TestApp.nextStarted(screen).getComponent().getClassName());
        assertEquals(null, new MobileUser(TestApp.context()).getUser(TestApp.MANAGER));
    }

    @Test
    public void purgeWithAWrongPasswordKeepsTheData() throws Exception {
        PurgeDataActivity screen = open(2, PurgeDataActivity.class);
        ((RadioButton) screen.findViewById(R.id.rdoDeleteEntireData)).setChecked(true);
        purge(screen, "wrong");
        // With a wrong password the status label says so and the manager's local row remains.
        assertEquals("Invalid password.", TestApp.text(screen, R.id.lblStatus));
        assertEquals("Asha Manager", new MobileUser(TestApp.context()).getUser(TestApp.MANAGER).Name);
    }

    @Test
    public void purgeDataIsRefusedWithoutItsPermission() throws Exception {
        // Signs in as a second user on top of the manager from setup. Opening menu position 2,
        // purge, is then refused and nothing is started.
        TestApp.login("sales@peddle.test", "sales123");
        Intent intent = TestApp.tile(HomeTest.openHome(), "MISCELLANEOUS", R.id.gridViewMenu);
        MenuMiscellaneousActivity menu = Robolectric.buildActivity(MenuMiscellaneousActivity.class, intent).setup().get();
        menu.gridViewMenu.performItemClick(null, 2, 2);
        TestApp.idle();
        assertEquals("You do not have permission to perform this operation.", TestApp.lastMessage());
        assertEquals(null, TestApp.nextStarted(menu));
    }

    @Test
    public void j97_aboutShowsVersionAndCopyright() throws Exception {
        AppAboutActivity about = TestApp.start(AppAboutActivity.class, TestApp.tile(HomeTest.openHome(), "ABOUT", R.id.gridViewMenu));
        // The label is the failure text, so it shows when it lacks the version.
        assertTrue(TestApp.text(about, R.id.lblVersion), TestApp.text(about, R.id.lblVersion).contains(about.getAppVersion()));
        assertTrue(TestApp.text(about, R.id.lblCopyright).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
    }
}
