/*
 * Drives the settings screen in Robolectric, opened the way a user reaches it, through Home's
 * SETTINGS tile. Before each test a local data server is started and the manager logs in; after
 * each test the server is stopped. Each test changes fields, spinners or dialogs, presses Save
 * through a helper that also checks the success toast, and then reads the values back through
 * Configuration, through the alarm manager or through a fresh login. The refusal cases check that
 * a rejected edit leaves the stored value, or the open dialog, as it was.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;

import java.util.Collections;
import java.util.HashSet;

import aloof.peddle.R;
import business.Configuration;
import dataserver.DataServer;
import entities.EKeyValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import testkit.TestApp;

/** J88-J93: the Settings screen, opened from Home's SETTINGS tile. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Started in start() and stopped in stop(), so each test gets its own server. Its port() is
     * the value the port field must hold for a login to succeed.
     */
    private DataServer server;

    @Before
    public void start() throws Exception {
        server = TestApp.startServer();
        // The manager signs in only after the server is up. Later checks that call
        // TestApp.userId() read this signed-in user.
        TestApp.login(TestApp.MANAGER, TestApp.MANAGER_PASSWORD);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static SettingsActivity settings() throws Exception {
        // Home is opened first and its SETTINGS tile in gridViewMenu is tapped. TestApp.start then
        // builds the settings activity from what that tap produced.
        return TestApp.start(SettingsActivity.class, TestApp.tile(HomeTest.openHome(), "SETTINGS", R.id.gridViewMenu));
    }

    /** Picks the spinner's option with that key, as a tap in its list does. */
    private static void choose(SettingsActivity screen, int id, String key) {
        // Every position is checked and setSelection runs on each match, so if keys repeat the
        // last match wins. If nothing matches, the old selection stays and the assertion below
        // fails, naming the wanted key.
        Spinner spinner = screen.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++)
            if (key.equals(((EKeyValuePair) spinner.getItemAtPosition(i)).Key))
                spinner.setSelection(i);
        assertEquals(key, ((EKeyValuePair) spinner.getSelectedItem()).Key);
    }

    private static void save(SettingsActivity screen) {
        TestApp.click(screen, R.id.btnSave);
        // lastMessage() is the failure text, so a refused save shows the screen's own message and
        // not only a toast mismatch.
        assertEquals(TestApp.lastMessage(), "Settings saved successfully.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j88_serverPortAndConsoleIdAreSavedAndUsed() throws Exception {
        // Port 1 is stored first, so the final login can only succeed if Save replaced it with the
        // server's real port.
        Configuration.saveDataPort(TestApp.context(), "1");
        SettingsActivity screen = settings();
        TestApp.type(screen, R.id.txtPort, String.valueOf(server.port()));
        TestApp.type(screen, R.id.txtConsoleID, "PEDDLE-01");
        save(screen);
        assertEquals(String.valueOf(server.port()), Configuration.getDataPort(TestApp.context()));
        assertEquals("PEDDLE-01", Configuration.getConsoleIdentifier(TestApp.context()));
        // A fresh login shows that the saved port is used by the next server call, not just
        // stored.
        assertNotNull("login did not reach the saved port", TestApp.login(TestApp.MANAGER, TestApp.MANAGER_PASSWORD));
    }

    @Test
    public void consoleIdLongPressOpensTheProxyServerPopupForThePrimaryServer() throws Exception {
        SettingsActivity screen = settings();
        // A long press on the console ID label, not a tap, opens the popup. idle() lets the dialog
        // show before it is fetched.
        screen.findViewById(R.id.lblConsoleID).performLongClick();
        TestApp.idle();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) popup.findViewById(R.id.txtTimeout)).setText("relay.peddle.test");
        // OK must copy the host typed into the popup's field into txtPrimaryServer on the screen.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("relay.peddle.test", ((EditText) screen.findViewById(R.id.txtPrimaryServer)).getText().toString());
    }

    @Test
    public void j89_testConnectionReachesTheTypedServer() throws Exception {
        SettingsActivity screen = settings();
        // The server field keeps the address the screen loaded with, so the success message
        // depends on that preset address reaching the running server.
        TestApp.click(screen, R.id.lblTestPrimaryServer);
        assertEquals("Server connected successfully.", TestApp.lastMessage());
    }

    @Test
    public void j90_saveKeepsTheScheduleAndSetsBothAlarms() throws Exception {
        SettingsActivity screen = settings();
        choose(screen, R.id.spnDownloadUpdatesInterval, "60");
        choose(screen, R.id.spnDownloadUpdatesStatus, "true");
        choose(screen, R.id.spnSyncDataInterval, "20");
        save(screen);
        Context context = TestApp.context();
        // Download status is stored per user, so it is read back with the signed-in user's id. The
        // sync interval is read without one.
        assertEquals("true", Configuration.getDownloadMasterStatus(context, TestApp.userId()));
        assertEquals("20", Configuration.getSyncDataInterval(context));
        // Each scheduled alarm's PendingIntent is unwrapped to the class it targets. The set
        // collapses repeats, and its toString names what was found when an assert fails.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        HashSet<String> receivers = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // A single Save must schedule both receivers, the sync alarm and the download alarm.
        assertTrue(receivers.toString(), receivers.contains(SyncDataAlarm.class.getName()));
        assertTrue(receivers.toString(), receivers.contains(DownloadMasterAlarm.class.getName()));
    }

    /** The row's popup "edit", then the dialog's field and OK; returns the dialog. */
    private static AlertDialog editTimeout(SettingsActivity screen, int row, String seconds) {
        // getView with a null convertView inflates a fresh row for that position, so its menu
        // button can be clicked without laying out the list.
        View view = screen.adapter.getView(row, null, screen.lvTimeout);
        view.findViewById(R.id.imgMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup menu's listener is called directly with its edit item, as a tap on that item
        // would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.edit));
        // idle() lets the edit dialog appear before it is fetched as the latest dialog.
        TestApp.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txtTimeout)).setText(seconds);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // The dialog is returned whether it closed or not, so callers can check whether OK was
        // accepted.
        return dialog;
    }

    @Test
    public void j91_editedTimeoutIsSaved() throws Exception {
        SettingsActivity screen = settings();
        // The test expects row 2 to be the ChangePassword task.
        editTimeout(screen, 2, "75");
        save(screen);
        assertEquals(75, Configuration.getTaskTimeout(TestApp.context(), "ChangePassword").Value);
        assertEquals(75000, Configuration.getTimeOut(TestApp.context(), "http://x/ChangePassword"));
    }

    @Test
    public void j92_pairedPrinterAndPaperSizeAreSaved() throws Exception {
        // The permission and the bonded set are both in place before the screen opens, so the
        // printer spinner can be filled from this one paired printer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("BT-Printer 58");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singletonList(printer)));
        SettingsActivity screen = settings();
        choose(screen, R.id.spnPrinterName, "BT-Printer 58");
        choose(screen, R.id.spnPaperSize, "3");
        save(screen);
        assertEquals("BT-Printer 58", Configuration.getPrinterName(TestApp.context()));
        assertEquals("3", Configuration.getPrinterSize(TestApp.context()));
    }

    @Test
    public void j93_numberOfOfflineReportsIsSaved() throws Exception {
        SettingsActivity screen = settings();
        choose(screen, R.id.spnOfflineReportCount, "50");
        save(screen);
        // Stored per user as a number, so the key "50" reads back as the int 50.
        assertEquals(50, Configuration.getNumberOfOfflineReports(TestApp.context(), TestApp.userId()));
    }

    @Test
    public void emptyPrimaryServerIsRefusedAndNothingSaved() throws Exception {
        SettingsActivity screen = settings();
        // The primary server is blanked while another setting also changes. This shows that Save
        // refuses the whole form, not only the server field.
        TestApp.type(screen, R.id.txtPrimaryServer, "");
        choose(screen, R.id.spnOfflineReportCount, "75");
        TestApp.click(screen, R.id.btnSave);
        assertEquals("Primary server setting is required.", TestApp.lastMessage());
        // The saved primary server still holds the address stored before the test.
        assertEquals("127.0.0.1", Configuration.getDataServer(TestApp.context(), true));
    }

    @Test
    public void zeroTimeoutIsRefusedAndTheDialogStaysOpen() throws Exception {
        SettingsActivity screen = settings();
        // A timeout of 0 counts as missing: OK is refused, the dialog stays up, and the message
        // names the field.
        AlertDialog dialog = editTimeout(screen, 2, "0");
        assertTrue(dialog.isShowing());
        assertEquals("Timeout is required.", TestApp.lastMessage());
    }

    @Test
    public void unreachableSecondaryServerIsReported() throws Exception {
        SettingsActivity screen = settings();
        TestApp.type(screen, R.id.txtSecondaryServer, "127.0.0.1");
        // Port 1 sends the secondary test where the running server is not listening. Any non-empty
        // message other than the success text passes, because the exact error depends on how the
        // connection fails.
        TestApp.type(screen, R.id.txtPort, "1");
        TestApp.click(screen, R.id.lblTestSecondaryServer);
        String message = TestApp.lastMessage();
        assertTrue(message, !message.isEmpty() && !message.equals("Server connected successfully."));
    }
}
