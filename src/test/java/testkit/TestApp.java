package testkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import aloof.peddle.R;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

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

    /**
     * Waits out the last minute of the day, so that a test comparing the stand-in's seed (dated
     * "today-N" from the day the store loads) with the device's today runs within one day. Call
     * it before startServer.
     */
    public static void clearOfMidnight() throws InterruptedException {
        Calendar midnight = Calendar.getInstance();
        long now = midnight.getTimeInMillis();
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long left = midnight.getTimeInMillis() - now;
        if (left < 60_000)
            Thread.sleep(left + 1000);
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
        ok(topDialog());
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
        type(activity.getWindow().getDecorView(), id, text);
    }

    /** Clicks a view found by id on the activity and runs what it queued. */
    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        idle();
    }

    /** Runs what is posted on the main looper within the next two seconds (the screens' 1.5 s delays). */
    public static void later() {
        waitSeconds(2);
    }

    /** Runs what is posted on the main looper within the next seconds given. */
    public static void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Sets a text field found by id under the root view (a screen's or a dialog's). */
    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
        idle();
    }

    /** The text a TextView found by id under the root view shows, without the padding around it. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    /** The text a TextView found by id on the activity shows. */
    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Selects the entry of a drop-down (found by id under the root view) whose field has the value. */
    public static void pick(View root, int id, String field, Object value) {
        DropDownListEx list = root.findViewById(id);
        int index = list.getItemIndex(field, value);
        assertTrue("no " + field + "=" + value + " in " + root.getResources().getResourceEntryName(id), index >= 0);
        list.setSelectedItem(index);
        idle();
    }

    /** Selects the entry of a drop-down on the activity whose field has the value. */
    public static void pick(Activity activity, int id, String field, Object value) {
        pick(activity.getWindow().getDecorView(), id, field, value);
    }

    /** Picks the first entry of a drop-down whose text starts with the given text, as a user taps it. */
    public static void pickText(DropDownListEx list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItem(i)).startsWith(text)) {
                list.setSelectedItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no '" + text + "' in drop-down " + list.getId() + " (" + list.getCount() + " entries)");
    }

    /** The same for a drop-down found by id on the activity. */
    public static void pickText(Activity activity, int id, String text) {
        pickText((DropDownListEx) activity.findViewById(id), text);
    }

    /** The dialog on top, after what was queued has run. */
    public static AlertDialog topDialog() {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    /** Presses the dialog's positive button (OK). */
    public static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Chooses an options-menu entry of the screen (dialogs shown so far dismissed first) and lets
     * the screen's delayed work (1.5 s) run; returns whether the screen took the entry.
     */
    public static boolean option(Activity activity, int id) {
        clearDialogs();
        boolean taken = shadowOf(activity).clickMenuItem(id);
        later();
        return taken;
    }

    /** Rows a ListView shows. */
    public static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** Rows a screen's ListView shows. */
    public static int rows(Activity activity, int listId) {
        return rows((ListView) activity.findViewById(listId));
    }

    /** Taps row i of a ListView. */
    public static void tapRow(ListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    /** Taps row i of a screen's ListView. */
    public static void tapRow(Activity activity, int listId, int i) {
        tapRow((ListView) activity.findViewById(listId), i);
    }

    /**
     * Opens row i's popup menu (its imgMenu; dialogs shown so far dismissed first), chooses the
     * entry and lets the screen's delayed work (1.5 s) run.
     */
    public static void rowMenu(ListView list, int i, int itemId) {
        clearDialogs();
        list.getAdapter().getView(i, null, list).findViewById(R.id.imgMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("no row menu", popup);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        later();
    }

    /** The same on a screen's ListView. */
    public static void rowMenu(Activity activity, int listId, int i, int itemId) {
        rowMenu((ListView) activity.findViewById(listId), i, itemId);
    }

    /**
     * Taps the tile with the label (its key, or the text it shows) in the first of the menu
     * screen's grids that has one; returns the screen it opened, or null.
     */
    public static Intent tile(Activity menu, String label, int... gridIds) {
        for (int gridId : gridIds) {
            GridView grid = menu.findViewById(gridId);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                Object item = grid.getAdapter().getItem(i);
                View view = grid.getAdapter().getView(i, null, grid);
                TextView shown = view.findViewById(R.id.menu_item_label);
                if ((item instanceof EKeyValuePair && label.equals(((EKeyValuePair) item).Key))
                        || (shown != null && label.equals(shown.getText().toString()))) {
                    grid.performItemClick(view, i, i);
                    idle();
                    return nextStarted(menu);
                }
            }
        }
        throw new AssertionError("no tile " + label);
    }

    /** Starts the screen the intent names, as Android would. */
    public static Activity start(Intent intent) {
        assertNotNull("no screen opened: " + lastMessage(), intent);
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the screen the intent opens, which must be of the type expected, as Android would. */
    public static <T extends Activity> T start(Class<T> expected, Intent intent) {
        assertNotNull("no screen opened: " + lastMessage(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Starts the screen the activity opened next, which must be of the type expected. */
    public static <T extends Activity> T follow(Activity activity, Class<T> expected) {
        return start(expected, nextStarted(activity));
    }

    /** Makes the app packages installed on the device. */
    public static void installApp(String... packageNames) {
        for (String name : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(context().getPackageManager()).installPackage(info);
        }
    }

    /** Makes WhatsApp and WhatsApp Business installed on the device. */
    public static void installWhatsApp() {
        installApp("com.whatsapp", "com.whatsapp.w4b");
    }

    /** The id of the user logged in. */
    public static long userId() {
        return Cache.getInstance(context()).getUserId();
    }

    /** The voucher or master an Edit screen shows (the MID it was opened with). */
    public static long mid(Activity edit) {
        return Long.parseLong(edit.getIntent().getStringExtra("MID"));
    }
}
