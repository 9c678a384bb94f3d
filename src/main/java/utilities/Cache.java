package utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import entities.EKeyValuePair;

import java.util.ArrayList;
import java.util.List;

import main.MyApplication;

/**
 * Values the screens and services share: the signed-in user's id, name and login JSON, the server
 * list of the login screen, the demo credentials and the console identifier. They are kept in the
 * app's shared preferences, so they survive a restart (SendLocationOnBoot reads the user id after
 * a reboot).
 */
public class Cache {

    private static final String PREFERENCES_NAME = "PeddleCache";

    private static final String KEY_USER_ID = "UserID";
    private static final String KEY_USER_NAME = "UserName";
    private static final String KEY_USER_INFO = "UserInfo";
    private static final String KEY_SERVER_INFO = "ServerInfo";
    private static final String KEY_DEMO_EMAIL = "DemoEmail";
    private static final String KEY_DEMO_PASSWORD = "DemoPassword";
    private static final String KEY_CONSOLE_IDENTIFIER = "ConsoleIdentifier";

    private static Context applicationContext;

    /**
     * The database classes create their own instance without a context; it reads the context the
     * screens handed to getInstance, or the application's.
     */
    public Cache() {
    }

    public static Cache getInstance(Context context) {
        applicationContext = context.getApplicationContext();
        return new Cache();
    }

    private SharedPreferences getPreferences() {
        Context context = applicationContext != null ? applicationContext : MyApplication.getInstance();
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private String getString(String key) {
        return getPreferences().getString(key, "");
    }

    private void setString(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }

    public long getUserId() {
        return getPreferences().getLong(KEY_USER_ID, 0);
    }

    public void setUserId(long userId) {
        getPreferences().edit().putLong(KEY_USER_ID, userId).commit();
    }

    public String getUserName() {
        return getString(KEY_USER_NAME);
    }

    public void setUserName(String userName) {
        setString(KEY_USER_NAME, userName);
    }

    /**
     * The LoginRequest JSON of the signed-in user, sent as the credential of server calls.
     */
    public String getUserInfo() {
        return getString(KEY_USER_INFO);
    }

    public void setUserInfo(String userInfo) {
        setString(KEY_USER_INFO, userInfo);
    }

    /**
     * Key is the server address, Value its label. Until a list is saved, the login screen gets
     * the entry that opens the server popup (empty key) and the demo server.
     */
    public List<EKeyValuePair> getServerInfo() {
        String json = getString(KEY_SERVER_INFO);
        List<EKeyValuePair> servers = null;

        if (!json.isEmpty())
            servers = new Gson().fromJson(json, new TypeToken<List<EKeyValuePair>>() {}.getType());

        if (servers == null) {
            servers = new ArrayList<EKeyValuePair>();
            servers.add(new EKeyValuePair("", "Add Server"));
            servers.add(new EKeyValuePair("trial-server.example", "Demo Server"));
        }

        return servers;
    }

    public void setServerInfo(List<EKeyValuePair> servers) {
        setString(KEY_SERVER_INFO, new Gson().toJson(servers));
    }

    public String getDemoEmail() {
        return getString(KEY_DEMO_EMAIL);
    }

    public void setDemoEmail(String email) {
        setString(KEY_DEMO_EMAIL, email);
    }

    public String getDemoPassword() {
        return getString(KEY_DEMO_PASSWORD);
    }

    public void setDemoPassword(String password) {
        setString(KEY_DEMO_PASSWORD, password);
    }

    public void setConsoleIdentifier(String consoleIdentifier) {
        setString(KEY_CONSOLE_IDENTIFIER, consoleIdentifier);
    }
}
