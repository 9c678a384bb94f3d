/*
 * Exercises the login screen and Home's sign-in checks in Robolectric, against a local data server
 * started before each test. Most tests sign in through TestApp.login, which yields the next
 * screen's intent or null. They then read what was stored: the user record through MobileUser,
 * settings through Configuration, and the session credential through Cache. goOffline stops and
 * drops the server mid-test, to show that a user stored by an earlier online login can still sign
 * in; stop() then skips the dropped server. The remaining tests drive the server drop-down's
 * popup, a demo host routed by a temporary ProxySelector, the device id, the licence check and log
 * out.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import aloof.peddle.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import business.Configuration;
import business.MobileUser;
import dataserver.DataServer;
import entities.EKeyValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import testkit.TestApp;
import utilities.Cache;
import utilities.Utility;

/** J02-J08: signing in (online, offline, demo), the server popup, the device id, licence, log out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Null after goOffline(). stop() checks for this so a dropped server is not stopped twice.
     */
    private DataServer server;

    @Before
    public void start() throws Exception {
        server = TestApp.startServer();
    }

    @After
    public void stop() {
        if (server != null)
            server.stop();
    }

    /** The user goes offline: no data service answers any more. */
    private void goOffline() {
        server.stop();
        server = null;
    }

    private static LoginActivity openLogin() {
        // setup() takes the activity through create, start and resume, so its views and drop-down
        // are ready to use.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Returns the position of the first entry whose key matches, or -1 when none does. j04 asserts
     * against that -1.
     */
    private static int serverEntry(LoginActivity login, String key) {
        for (int i = 0; i < login.ddlServer.getCount(); i++)
            if (key.equals(((EKeyValuePair) login.ddlServer.getItem(i)).Key))
                return i;
        return -1;
    }

    private static String screen(Intent intent) {
        // Null-safe, so a refused login that yields no intent compares as null instead of
        // throwing.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Looks up the stored user's SID. destroy() runs in finally, so the MobileUser is released
     * even when the lookup throws.
     */
    private static long userId(String email) {
        MobileUser users = new MobileUser(TestApp.context());
        try {
            return users.getUser(email).SID;
        } finally {
            users.destroy();
        }
    }

    @Test
    public void j02_onlineLoginStoresTheUserAndOpensWelcomeOnFirstRun() {
        Intent next = TestApp.login(TestApp.MANAGER, TestApp.MANAGER_PASSWORD);
        assertEquals(WelcomeActivity.class.getName(), screen(next));
        MobileUser users = new MobileUser(TestApp.context());
        // The stored record keeps the password, which the offline tests later check against.
        assertEquals(TestApp.MANAGER_PASSWORD, users.getUser(TestApp.MANAGER).Password);
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() {
        assertNull(TestApp.login(TestApp.MANAGER, "wrong"));
        // The message is also the failure text, so a mismatch shows what the server actually said.
        assertTrue(TestApp.lastMessage(), TestApp.lastMessage().contains("Invalid email or password"));
    }

    @Test
    public void configureDownloadsMastersAndSetsTheFlag() {
        TestApp.loginAndConfigure();
        // The last message is printed if the flag stays unset, so a failed configure explains
        // itself.
        assertTrue(TestApp.lastMessage(), Configuration.getAppConfigurationFlag(TestApp.context(), 1));
    }

    @Test
    public void j03_offlineLoginChecksTheStoredUser() {
        // An online login comes first, so the user is stored locally before the server goes away.
        assertNotNull(TestApp.login(TestApp.MANAGER, TestApp.MANAGER_PASSWORD));
        goOffline();

        assertEquals(WelcomeActivity.class.getName(), screen(TestApp.login(TestApp.MANAGER, TestApp.MANAGER_PASSWORD)));
        // The session's user id equals the SID of the stored record, so offline login reuses the
        // existing user.
        assertEquals(userId(TestApp.MANAGER), TestApp.userId());
    }

    @Test
    public void j03_offlineLoginRefusesAWrongPasswordAndAnUnknownUser() {
        assertNotNull(TestApp.login(TestApp.MANAGER, TestApp.MANAGER_PASSWORD));
        goOffline();

        assertNull(TestApp.login(TestApp.MANAGER, "wrong"));
        assertEquals("Invalid email or password.", TestApp.lastMessage());
        // This user never logged in online in this test, so no stored profile exists to check
        // against.
        assertNull(TestApp.login("sales@peddle.test", "sales123"));
        assertTrue(TestApp.lastMessage(), TestApp.lastMessage().startsWith("User profile not found."));
    }

    @Test
    public void offlineLoginMakesTheStoredUserTheCredentialOfLaterServerCalls() {
        assertNotNull(TestApp.login(TestApp.MANAGER, TestApp.MANAGER_PASSWORD));
        // Two users are stored online, and the sales user is the last one to sign in.
        assertNotNull(TestApp.login("sales@peddle.test", "sales123"));
        goOffline();

        assertNotNull(TestApp.login(TestApp.MANAGER, TestApp.MANAGER_PASSWORD));
        String credential = Cache.getInstance(TestApp.context()).getUserInfo();
        // The cached credential must now name the manager, not the sales user who signed in online
        // last.
        assertTrue(credential, credential.contains(TestApp.MANAGER));
    }

    @Test
    public void j04_serverPopupSavesTheDirectServerTheLoginThenUses() {
        // Clearing the cached server info and saving an empty primary server makes the screen open
        // with no server chosen.
        Cache.getInstance(TestApp.context()).setServerInfo(null);
        Configuration.saveDataServer(TestApp.context(), true, "");
        LoginActivity login = openLogin();

        // Choosing the entry with the empty key opens the server popup, and Direct must be checked
        // by default.
        login.ddlServer.setSelectedItem(serverEntry(login, ""));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((RadioButton) popup.findViewById(R.id.rbtnDirect)).isChecked());
        ((EditText) popup.findViewById(R.id.txtServer)).setText("127.0.0.1");
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // OK saves the typed address as the primary server at once, before any login.
        assertEquals("127.0.0.1", Configuration.getDataServer(TestApp.context(), true));
        // The drop-down now holds an entry for the new address. Choosing it and logging in must
        // reach Welcome, with the last message as failure text.
        login.ddlServer.setSelectedItem(serverEntry(login, "127.0.0.1"));
        TestApp.type(login, R.id.txtEmail, TestApp.MANAGER);
        TestApp.type(login, R.id.txtPassword, TestApp.MANAGER_PASSWORD);
        TestApp.click(login, R.id.btnLogin);
        assertEquals(TestApp.lastMessage(), WelcomeActivity.class.getName(), screen(TestApp.nextStarted(login)));
    }

    @Test
    public void j04_proxyServerKeepsTheConsoleIdentifier() {
        LoginActivity login = openLogin();
        login.ddlServer.setSelectedItem(serverEntry(login, ""));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) popup.findViewById(R.id.rbtnProxy)).setChecked(true);
        ((EditText) popup.findViewById(R.id.txtServer)).setText("CONSOLE-7");
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // With Proxy chosen, the typed text is kept as the console identifier and the primary
        // server becomes the relay host. That host must also appear in the drop-down.
        assertEquals("relay-server.example", Configuration.getDataServer(TestApp.context(), true));
        assertEquals("CONSOLE-7", Configuration.getConsoleIdentifier(TestApp.context()));
        assertTrue(serverEntry(login, "relay-server.example") >= 0);
    }

    @Test
    public void j05_demoServerFillsTheDemoCredentialsThatLogIn() {
        // The demo server's name reaches this machine the way a device's network would route it:
        // through a proxy (the stand-in) for that host alone; the port is the app's DataPort.
        final Proxy standIn = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port()));
        final ProxySelector before = ProxySelector.getDefault();
        // Only URIs for the demo host go to the local server; every other URI goes to the selector
        // that was installed before.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return "trial-server.example".equals(uri.getHost()) ? Collections.singletonList(standIn) : before.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            // The cached server info is cleared before the screen opens, as in j04.
            Cache.getInstance(TestApp.context()).setServerInfo(null);
            LoginActivity login = openLogin();
            login.ddlServer.setSelectedItem(serverEntry(login, "trial-server.example"));
            // idle() lets the work started by the selection finish and fill both fields before
            // they are read.
            TestApp.idle();
            assertEquals(TestApp.lastMessage(), "demo@peddle.test", login.txtEmail.getText().toString());
            assertEquals("demo123", login.txtPassword.getText().toString());

            TestApp.click(login, R.id.btnLogin);
            assertEquals(TestApp.lastMessage(), WelcomeActivity.class.getName(), screen(TestApp.nextStarted(login)));
        } finally {
            // Restored in finally, so a failing assert does not leave this routing in place for
            // later tests.
            ProxySelector.setDefault(before);
        }
    }

    @Test
    public void j06_deviceIdIsShownAndTheLogoOpensTheSite() {
        LoginActivity login = openLogin();
        TestApp.click(login, R.id.lblShowDeviceIcon);
        // The message shown must be exactly the device id, and that id must match the fixed value
        // the test expects.
        assertEquals(Utility.getDeviceId(login), TestApp.lastMessage());
        assertEquals("9774D56D682E549C", TestApp.lastMessage());

        TestApp.click(login, R.id.imgLogo);
        Intent site = TestApp.nextStarted(login);
        // The logo must start a view intent whose data is the app_website string.
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(login.getString(R.string.app_website), site.getDataString());
    }

    @Test
    public void j07_homeValidatesTheLicenceAndLogsOffWhenRefused() throws Exception {
        TestApp.loginAndConfigure();
        // Dialogs left over from configuring are cleared, so the next dialog seen is Home's
        // licence refusal.
        TestApp.clearDialogs();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestApp.idle();
        assertEquals("No valid licence was found for this device.", TestApp.lastMessage());
        // confirm() accepts the refusal, which logs off: Login starts and Home finishes.
        TestApp.confirm();

        Intent next = TestApp.nextStarted(home);
        assertEquals(LoginActivity.class.getName(), screen(next));
        assertTrue(home.isFinishing());
        // A refused check must not record today as the licence validation date.
        assertFalse(Utility.getCurrentDate().equals(
                Configuration.getLicenseValidationDate(TestApp.context(), userId(TestApp.MANAGER))));
    }

    @Test
    public void j08_logOutFromHomeAfterConfirming() {
        TestApp.loginAndConfigure();
        // Going offline first shows that log out works with no server.
        goOffline();
        TestApp.clearDialogs();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestApp.idle();
        // onOptionsItemSelected must report log_out as handled before the confirm dialog is
        // accepted.
        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(R.id.log_out)));
        TestApp.confirm();

        assertEquals(LoginActivity.class.getName(), screen(TestApp.nextStarted(home)));
        MobileUser users = new MobileUser(TestApp.context());
        // The assertion expects null, meaning no signed-in user remains.
        assertNull(users.listLoggedInUsers(true));
    }
}
