package testkit;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import aloof.peddle.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import activities.ConfigureActivity;
import activities.LoginActivity;
import business.Configuration;
import controls.DropDownListEx;
import dataserver.DataServer;
import entities.EKeyValuePair;
import utilities.Cache;

/**
 * What the job tests share: the data server stand-in on a free port with the app pointed at it,
 * AsyncTasks run in line, and the user's steps through the app's own screens (log in, download
 * the masters) so a test starts where the user would.
 */
public final class TestApp {

    public static final String MANAGER = "manager@peddle.test";
    public static final String MANAGER_PASSWORD = "manager123";

    /** What the login screen asks for; the user grants it. */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS,
            Manifest.permission.CAMERA};

    private TestApp() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts a fresh stand-in (its seed store) on a free port and points the app at it, as the
     * login screen's server popup and the Settings port do: server 127.0.0.1 in the server list
     * and the primary data server, the port in DataPort. AsyncTasks run in line from here on.
     */
    public static DataServer startServer() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        DataServer server = DataServer.start(0);
        // A device has an ANDROID_ID; Robolectric's has none until one is set.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Context context = context();
        Configuration.prepareDatabase(context);
        Configuration.saveDataServer(context, true, "127.0.0.1");
        Configuration.saveDataPort(context, String.valueOf(server.port()));
        Cache cache = Cache.getInstance(context);
        List<EKeyValuePair> servers = new ArrayList<>(cache.getServerInfo());
        servers.add(new EKeyValuePair("127.0.0.1", "Direct Server"));
        cache.setServerInfo(servers);
        return server;
    }

    /** Runs what is queued on the main looper (posted results of AsyncTasks, dialogs, delays due). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs in on the login screen with the server the app points at; returns the screen the login
     * opened next (Welcome on first run, Home after configuration), or null if it stayed.
     */
    public static Intent login(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        DropDownListEx ddlServer = login.findViewById(R.id.ddlServer);
        for (int i = 0; i < ddlServer.getCount(); i++) {
            if ("127.0.0.1".equals(((EKeyValuePair) ddlServer.getItem(i)).Key))
                ddlServer.setSelectedItem(i);
        }
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        idle();
        return shadowOf(login).getNextStartedActivity();
    }

    /**
     * The first run as a user does it: log in as the manager, then on the Configure screen
     * download the company metadata, all account masters and all item masters.
     */
    public static void loginAndConfigure() {
        assertNotNull("login opened no screen: " + lastMessage(), login(MANAGER, MANAGER_PASSWORD));
        Intent intent = new Intent(context(), ConfigureActivity.class).putExtra("ShowContinue", "true");
        ConfigureActivity configure = Robolectric.buildActivity(ConfigureActivity.class, intent).setup().get();
        configure.findViewById(R.id.btnDownloadCompanyMetadata).performClick();
        confirm();
        configure.findViewById(R.id.btnDownloadAccounts).performClick();
        confirm();
        configure.findViewById(R.id.btnDownloadItems).performClick();
        confirm();
    }

    /** Presses the positive button of the dialog on top (a confirm box or a download dialog). */
    public static void confirm() {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog to confirm", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The text of the latest message box, or "" if none was shown. */
    public static String lastMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null)
            return "";
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Dismisses every dialog shown so far, so the next lastMessage() is a new one. */
    public static void clearDialogs() {
        ShadowDialog.reset();
        ShadowAlertDialog.reset();
    }

    /** The screen the activity opened last, or null. */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Sets a text field found by id on the activity. */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks a view found by id on the activity and runs what it queued. */
    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        idle();
    }
}
