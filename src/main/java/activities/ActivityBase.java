/*
 * Supplies the shared base behaviour for the app's screens: layout and action-bar setup, a
 * per-user preference list, slide-animated navigation, dialogs and toasts, Gson serialization,
 * login payloads, list lookups and share intents. A subclass must first call one of the onCreate
 * overloads, which fills cache, userPermissions, locationService and, when asked, userPreferences;
 * every other member relies on those fields. Preference reads and writes work on the in-memory
 * list, and setPreference raises a flag that makes onDestroy save the whole list for the cached
 * user id. Message text shown in toasts and dialogs first passes through unescapeString. loadAds
 * keeps the banner in a field so that onPause, onResume and onDestroy can forward lifecycle calls
 * to it.
 */
package activities;

import aloof.peddle.R;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import business.Configuration;
import business.MobileUserSecuritySettings;
import business.Preferences;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import controls.ListViewEx;
import controls.OnInputCompleteListener;

import entities.EKeyValuePair;
import entities.EMobileAttendance;
import entities.EMobileCompanyFull;
import entities.EMobileMaster;
import entities.EMobileMasterFull;
import entities.EMobileVisit;
import entities.EMobileVoucher;
import entities.EUserPreference;

import java.io.File;
import java.util.List;

import org.json.JSONException;

import requests.LoginRequest;

import utilities.Cache;
import utilities.LocationService;
import utilities.Utility;

/**
 * Subclasses pass their layout id to an onCreate overload rather than calling setContentView
 * themselves.
 */
public class ActivityBase extends Activity {

    /**
     * These defaults and BACK_PRESS_DELAY are not read in this class and are left for subclasses.
     */
    protected static final String DATA_MEMBER_DEFAULT_TEXT = "";
    protected static final long DATA_MEMBER_DEFAULT_VALUE = 0;
    protected static final int BACK_PRESS_DELAY = 2000;
    /**
     * Package names passed to isWhatsAppInstalled and Intent.setPackage, so each share goes
     * straight to that app rather than through a chooser.
     */
    private static final String WHATSAPP_PACKAGE_PERSONAL = "com.whatsapp";
    private static final String WHATSAPP_PACKAGE_BUSINESS = "com.whatsapp.w4b";
    /**
     * Set only when setPreference actually adds or changes an entry, so onDestroy writes
     * preferences only after a real edit.
     */
    private boolean userPreferencesChanged;
    /**
     * Stays null until loadAds runs, which is why each lifecycle override checks it before use.
     */
    private AdView adView;
    protected long backPressed;
    protected Cache cache;
    protected LocationService locationService;
    protected MobileUserSecuritySettings userPermissions;
    /**
     * Null unless onCreate ran with loadPreferences true; every preference getter and setter
     * iterates it, so calling them otherwise fails with a NullPointerException.
     */
    protected List<EUserPreference> userPreferences;

    @Override
    protected void onPause() {
        super.onPause();

        // Only a banner created by loadAds receives the pause.
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the banner that onPause paused, if loadAds created one.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The permissions object is created in onCreate; the null check covers an activity
        // destroyed before that point.
        if (userPermissions != null) {
            userPermissions.destroy();
        }

        if (userPreferencesChanged) {
            // Saves the full list, not only the changed entries, under the user id read from the
            // cache at destroy time.
            Preferences.savePreferences(this, cache.getUserId(), userPreferences);
        }

        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Uses defaults: no preference loading and no location updates.
     */
    protected void onCreate(Bundle savedInstanceState, int contentView) throws Exception {
        this.onCreate(savedInstanceState, contentView, false, false);
    }

    /**
     * Loads preferences on request but never starts location updates.
     */
    protected void onCreate(Bundle savedInstanceState, int contentView, boolean loadPreferences) throws Exception {
        this.onCreate(savedInstanceState, contentView, loadPreferences, false);
    }

    protected void onCreate(Bundle savedInstanceState, int contentView, boolean loadPreferences, boolean requestLocationUpdates) throws Exception {
        // The super call and setContentView come first, so the layout exists before subclass code
        // looks up views after this method returns.
        super.onCreate(savedInstanceState);
        super.setContentView(contentView);

        /* set action bar background color */
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Paints the action bar a fixed RGB colour; activities with no action bar skip this
            // step.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(32, 59, 32)));
        }

        /* initialize cache */
        this.cache = Cache.getInstance(this);

        /* initialize user permissions object */
        this.userPermissions = new MobileUserSecuritySettings(this);

        /* initialize preferences only when required */
        if (loadPreferences) {
            // Read once per activity; later gets and sets work only on this list until onDestroy
            // saves it.
            this.userPreferences = Preferences.loadPreferences(this, this.cache.getUserId());
        }

        /* create location service for each activity */
        locationService = new LocationService(this);

        /* request location updates only when required */
        if (requestLocationUpdates) {
            // Location updates start only when the caller asks for them.
            locationService.requestLocationUpdates();
        }
    }

    protected String getAppTitle() {
        return getResourceString(R.string.app_title);
    }

    /**
     * Throws NameNotFoundException if the package manager cannot resolve this app's own package.
     */
    protected String getAppVersion() throws PackageManager.NameNotFoundException {
        return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }

    protected String getResourceString(int resourceId) {
        return getResources().getString(resourceId);
    }

    protected int getResourceColor(int resourceId) {
        return getResources().getColor(resourceId);
    }

    /**
     * Linear search that returns the first entry whose Key matches and ignores CompanyID, so a
     * company-scoped entry with the same key can also match; every stored Key must be non-null.
     */
    protected EUserPreference getPreferenceObject(String key) {
        for (int i = 0; i < this.userPreferences.size(); i++) {
            EUserPreference userPreference = this.userPreferences.get(i);
            if (userPreference.Key.equals(key)) {
                return userPreference;
            }
        }
        return null;
    }

    /**
     * Matches only when both CompanyID and Key agree, so key "x" saved for company 5 is not found
     * when the lookup asks for company 7.
     */
    protected EUserPreference getPreferenceObject(long companyId, String key) {
        for (int i = 0; i < this.userPreferences.size(); i++) {
            EUserPreference userPreference = this.userPreferences.get(i);
            if (userPreference.CompanyID == companyId && userPreference.Key.equals(key)) {
                return userPreference;
            }
        }
        return null;
    }

    protected String getPreference(String key) {
        EUserPreference userPreference = this.getPreferenceObject(key);

        // Returns null both when the key is absent and when the stored Value itself is null.
        return userPreference == null ? null : userPreference.Value;
    }

    protected String getPreference(String key, String defaultValue) {
        String userPreference = this.getPreference(key);

        // The default replaces only a missing value; a stored empty string is returned as it is.
        return userPreference == null ? defaultValue : userPreference;
    }

    protected String getPreference(long companyId, String key) {
        EUserPreference userPreference = this.getPreferenceObject(companyId, key);

        // Company-scoped form of the lookup above, with null for a missing entry.
        return userPreference == null ? null : userPreference.Value;
    }

    protected String getPreference(long companyId, String key, String defaultValue) {
        String userPreference = this.getPreference(companyId, key);

        // Same defaulting rule as the keyless overload: only a missing value is replaced.
        return userPreference == null ? defaultValue : userPreference;
    }

    /**
     * Because the lookup ignores CompanyID, this overload may update an entry first saved through
     * the company-scoped setter.
     */
    protected void setPreference(String key, String value) {
        EUserPreference existPreference = this.getPreferenceObject(key);

        if (existPreference != null) {
            // The comparison ignores case, so changing "yes" to "YES" counts as no change and is
            // neither stored nor flagged; the existing Value must be non-null.
            if (!existPreference.Value.equalsIgnoreCase(value)) {
                // Removing and re-adding the same object moves it to the end of the list, with its
                // Value updated in between.
                this.userPreferences.remove(existPreference);
                existPreference.Value = value;
                this.userPreferences.add(existPreference);

                this.userPreferencesChanged = true;
            }
        } else {
            // A new entry keeps whatever CompanyID EUserPreference starts with, because only Key
            // and Value are set here.
            EUserPreference userPreference = new EUserPreference();
            userPreference.Key = key;
            userPreference.Value = value;
            this.userPreferences.add(userPreference);

            this.userPreferencesChanged = true;
        }
    }

    /**
     * Works like the keyless setter, but both the lookup and any new entry are scoped to
     * companyId.
     */
    protected void setPreference(long companyId, String key, String value) {
        EUserPreference existPreference = this.getPreferenceObject(companyId, key);

        if (existPreference != null) {
            // Same case-insensitive test as above: a change in case alone is not saved.
            if (!existPreference.Value.equalsIgnoreCase(value)) {
                this.userPreferences.remove(existPreference);
                existPreference.Value = value;
                this.userPreferences.add(existPreference);

                this.userPreferencesChanged = true;
            }
        } else {
            EUserPreference userPreference = new EUserPreference();
            userPreference.CompanyID = companyId;
            userPreference.Key = key;
            userPreference.Value = value;
            this.userPreferences.add(userPreference);

            this.userPreferencesChanged = true;
        }
    }

    /**
     * The new screen slides in from the left; finishCurrent removes this activity so Back does not
     * return to it.
     */
    protected <T> void navigateFromLeftToRight(Class<T> destinationClass, boolean finishCurrent) {
        final Intent intent = new Intent(this, destinationClass);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);

        if (finishCurrent) {
            finish();
        }
    }

    /**
     * Forward-style transition, with the new screen entering from the right.
     */
    protected <T> void navigateFromRightToLeft(Class<T> destinationClass, boolean finishCurrent) {
        final Intent intent = new Intent(this, destinationClass);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        if (finishCurrent) {
            finish();
        }
    }

    /**
     * Same transition for a caller-built intent, so extras can be attached before navigation.
     */
    protected <T> void navigateFromRightToLeft(Intent intent, boolean finishCurrent) {
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        if (finishCurrent) {
            finish();
        }
    }

    /**
     * finish runs before the transition is set, so the closing animation matches
     * navigateFromLeftToRight.
     */
    protected <T> void close() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * CLEAR_TASK together with NEW_TASK starts homeClass as the only activity in a fresh task,
     * dropping the whole back stack with no animation.
     */
    protected <T> void logoff(Class<T> homeClass) {
        final Intent intent = new Intent(this, homeClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);
        finish();
    }

    /**
     * Uses the same flags as logoff, so loginClass becomes the only screen in the task.
     */
    protected <T> void recycle(Class<T> loginClass) {
        final Intent intent = new Intent(this, loginClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);
        finish();
    }

    /**
     * Turns literal backslash-u escapes into characters, removes one pair of enclosing quotes and
     * then deletes any remaining backslashes.
     */
    private String unescapeString(String content) {
        // Null, empty and whitespace-only input comes back unchanged.
        if (content != null && !content.isEmpty() && !content.trim().isEmpty()) {
            int symbolIndex = content.indexOf("\\u");
            String result = "";

            while (symbolIndex != -1) {
                if (symbolIndex != 0) {
                    result += content.substring(0, symbolIndex);
                }

                String symbol = content.substring(symbolIndex + 2, Math.min(symbolIndex + 6, content.length()));
                if (symbol.matches("[0-9a-fA-F]{4}")) {
                    content = content.substring(symbolIndex + 6);
                    char character = (char) Integer.parseInt(symbol, 16);
                    result += character;
                } else {
                    result += "\\u";
                    content = content.substring(symbolIndex + 2);
                }

                symbolIndex = content.indexOf("\\u");
            }

            // The text after the last escape has not been appended yet and is joined here.
            content = result + content;

            // Remove enclosing quotes.
            if (content.startsWith("\"") && content.endsWith("\"")) {
                int endIndex = content.length() - 1;
                // Only text of three or more characters loses its quotes; a lone quote mark or an
                // empty pair of quotes stays as it is.
                if (endIndex > 1) {
                    content = content.substring(1, endIndex);
                }
            }

            // This removes every backslash, including any that were part of the original message
            // text.
            content = content.replace("\\", "");
        }
        return content;
    }

    protected void showMessageToast(String message) {
        showMessageToast(this, message);
    }

    private void showMessageToast(Context context, String message) {
        showMessageToast(context, message, false);
    }

    protected void showMessageToast(String message, boolean longDuration) {
        showMessageToast(this, message, longDuration);
    }

    /**
     * Every toast is unescaped first and centred on the screen, with no offset.
     */
    private void showMessageToast(Context context, String message, boolean longDuration) {
        String newMessage = unescapeString(message);
        int duration = longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, newMessage, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    protected void showMessageBox(String message) {
        // Uses the app title and an OK button that only dismisses the dialog.
        showMessageBox(this, getResources().getString(R.string.app_title), message);
    }

    private void showMessageBox(Context context, String title, String message) {
        this.showMessageBox(context, title, message, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancelling closes the dialog and triggers no further action.
                dialog.cancel();
            }
        });
    }

    protected void showMessageBox(String message, OnClickListener listener) {
        showMessageBox(this, getAppTitle(), message, listener);
    }

    /**
     * Unlike the confirm and input boxes, this dialog is built on the calling thread rather than
     * through runOnUiThread.
     */
    private void showMessageBox(Context context, String title, String message, OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(unescapeString(message));
        builder.setPositiveButton("OK", listener);
        builder.create().show();
    }

    protected void showConfirmBox(String message, OnClickListener confirmListener, OnClickListener declineListener) {
        showConfirmBox(this, getAppTitle(), message, confirmListener, declineListener);
    }

    /**
     * runOnUiThread lets callers on background threads show the dialog; the context is cast to
     * Activity, and the public overload always passes this.
     */
    private void showConfirmBox(final Context context, final String title, final String message, final OnClickListener confirmListener, final OnClickListener declineListener) {
        Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(unescapeString(message));
                // Either listener may be null, and the button then just closes the dialog.
                builder.setPositiveButton("Yes", confirmListener);
                builder.setNegativeButton("No", declineListener);
                builder.create().show();
            }
        });
    }

    protected void showInputBox(String message, final OnInputCompleteListener callback) {
        showInputBox(this, getAppTitle(), message, false, callback);
    }

    protected void showInputBox(String message, boolean securePassword, final OnInputCompleteListener callback) {
        showInputBox(this, getAppTitle(), message, securePassword, callback);
    }

    /**
     * The callback runs only when Yes is pressed and receives the raw field text, possibly empty;
     * No cancels without calling it.
     */
    private void showInputBox(final Context context, final String title, final String message, final boolean securePassword, final OnInputCompleteListener callback) {
        Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(unescapeString(message));
                final EditText input = new EditText(context);
                input.setId(0);

                // Password input type masks the characters; otherwise the field uses the EditText
                // default.
                if (securePassword) {
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                builder.setView(input);
                builder.setPositiveButton("Yes", new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onInputComplete(input.getText().toString());
                    }
                });
                builder.setNegativeButton("No", new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        });
    }

    protected void hideKeyboard(Context context, View view) {
        // A null view becomes a new detached View, whose window token is null.
        view = (view == null) ? new View(context) : view;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 2);
    }

    /**
     * A new Gson with default settings is built on every call, so serialize and deserialize always
     * use the same configuration.
     */
    private Gson getGsonObject() {
        return new GsonBuilder()
                .create();
    }

    protected <T> String serializeData(T data) throws JSONException {
        return this.getGsonObject().toJson(data);
    }

    /**
     * The result is an instance of classOfT filled from the JSON field names.
     */
    protected <T> T deserializeData(String data, Class<T> classOfT) throws JSONException {
        return this.getGsonObject().fromJson(data, classOfT);
    }

    /**
     * Builds the login payload as JSON text from the user's email and password, this device's id,
     * the console identifier and DeviceType 0; the other three overloads differ only in the entity
     * they read.
     */
    protected String buildAuthToken(EMobileVoucher appUser) throws JSONException {
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.Email = appUser.UserEmail;
        loginRequest.Password = appUser.UserPassword;
        loginRequest.DeviceID = Utility.getDeviceId(this);
        loginRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this);
        loginRequest.DeviceType = 0;

        return this.serializeData(loginRequest);
    }

    /**
     * Same payload as the voucher overload, read from an EMobileMaster.
     */
    protected String buildAuthToken(EMobileMaster appUser) throws JSONException {
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.Email = appUser.UserEmail;
        loginRequest.Password = appUser.UserPassword;
        loginRequest.DeviceID = Utility.getDeviceId(this);
        loginRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this);
        loginRequest.DeviceType = 0;

        return this.serializeData(loginRequest);
    }

    /**
     * Same payload, read from an EMobileAttendance.
     */
    protected String buildAuthToken(EMobileAttendance appUser) throws JSONException {
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.Email = appUser.UserEmail;
        loginRequest.Password = appUser.UserPassword;
        loginRequest.DeviceID = Utility.getDeviceId(this);
        loginRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this);
        loginRequest.DeviceType = 0;

        return this.serializeData(loginRequest);
    }

    /**
     * Same payload, read from an EMobileVisit.
     */
    protected String buildAuthToken(EMobileVisit appUser) throws JSONException {
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.Email = appUser.UserEmail;
        loginRequest.Password = appUser.UserPassword;
        loginRequest.DeviceID = Utility.getDeviceId(this);
        loginRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this);
        loginRequest.DeviceType = 0;

        return this.serializeData(loginRequest);
    }

    /**
     * Returns the index of the first company whose SID matches, or -1, which suits adapter
     * positions such as spinner selection.
     */
    protected int getCompanyPosition(List<EMobileCompanyFull> companies, long searchValue) {
        int size = companies.size();

        for (int i = 0; i < size; i++) {
            EMobileCompanyFull company = companies.get(i);
            if (company.SID == searchValue) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Matches on Code; both placeholder objects below use Code 0, so a search for 0 finds
     * whichever comes first in the list.
     */
    protected int getMasterPosition(List<EMobileMasterFull> masters, long searchValue) {
        int size = masters.size();

        for (int i = 0; i < size; i++) {
            EMobileMasterFull master = masters.get(i);
            if (master.Code == searchValue) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Key comparison is case-sensitive, and every entry needs a non-null Key.
     */
    protected int getKeyValuePairPosition(List<EKeyValuePair> keyValuePairs, String key) {
        int size = keyValuePairs.size();

        for (int i = 0; i < size; i++) {
            EKeyValuePair keyValuePair = keyValuePairs.get(i);
            if (keyValuePair.Key.equals(key)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Placeholder with SID 0 and an empty name, which getCompanyPosition finds when searched with
     * 0.
     */
    protected EMobileCompanyFull getDefaultCompanyDataObject() {
        EMobileCompanyFull theObject = new EMobileCompanyFull();
        theObject.SID = 0;
        theObject.Name = "";

        return theObject;
    }

    protected EMobileMasterFull getDefaultMasterDataObject() {
        EMobileMasterFull theObject = new EMobileMasterFull();
        theObject.Code = 0;
        theObject.Name = "";

        return theObject;
    }

    /**
     * Shares Code 0 with the default master and differs only in the name "All".
     */
    protected EMobileMasterFull getAllMasterDataObject() {
        EMobileMasterFull theObject = new EMobileMasterFull();
        theObject.Code = 0;
        theObject.Name = "All";

        return theObject;
    }

    /**
     * The key is the string "0", matching the numeric zero used by the other placeholders.
     */
    protected EKeyValuePair getDefaultKeyValuePairDataObject() {
        EKeyValuePair theObject = new EKeyValuePair();
        theObject.Key = String.valueOf(0);
        theObject.Value = "";

        return theObject;
    }

    protected void showHideMenu(MenuItem menuItem, boolean visible) {
        menuItem.setVisible(visible);
    }

    /**
     * The root view is always switched, even if it is a list; its children are handled
     * recursively.
     */
    protected void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int children = group.getChildCount();
            for (int i = 0; i < children; i++) {
                View child = group.getChildAt(i);
                // ListViewEx children switch through setItemEnabled and are not descended into.
                if (child instanceof ListViewEx) {
                    ((ListViewEx) child).setItemEnabled(enabled);
                } else if (child instanceof ListView) {
                    // Plain list views are left as they are.
                } else {
                    // Nested groups recurse, so a form inside a layout inside the root is switched
                    // as well.
                    enableDisableView(child, enabled);
                }
            }
        }
    }

    /**
     * function to open any link in browser
     */
    protected void openLink(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = String.format("http://%s", url);
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * Hands the number and text to the messaging app through the address and sms_body extras.
     */
    protected void sendMessage(String phoneNumber, String message) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("smsto:"));
        i.setType("vnd.android-dir/mms-sms");
        i.putExtra("address", phoneNumber);
        i.putExtra("sms_body", message);
        startActivity(i);
    }

    /**
     * Forwards only the message to the text-only WhatsApp share.
     */
    protected void sendWhatsApp(String phoneNumber, String message) {
        sendWhatsApp(message);
    }

    /**
     * Forwards only the message to the text-only WhatsApp Business share.
     */
    protected void sendWhatsAppB(String phoneNumber, String message) {
        sendWhatsAppB(message);
    }

    protected void sendWhatsApp(String message) {
        try {
            Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
            whatsappIntent.setType("text/plain");

            // A missing app is signalled by throwing NameNotFoundException, so the catch below
            // shows one toast for that case.
            if (this.isWhatsAppInstalled(WHATSAPP_PACKAGE_PERSONAL)) {
                whatsappIntent.setPackage(WHATSAPP_PACKAGE_PERSONAL);
            } else {
                throw new PackageManager.NameNotFoundException();
            }

            whatsappIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(whatsappIntent);
        } catch (PackageManager.NameNotFoundException ex) {
            this.showMessageToast("Whatsapp is not installed.");
        }
    }

    protected void sendWhatsAppB(String message) {
        try {
            Intent whatsAppBisIntent = new Intent(Intent.ACTION_SEND);
            whatsAppBisIntent.setType("text/plain");

            // Same flow as sendWhatsApp, aimed at the business package.
            if (this.isWhatsAppInstalled(WHATSAPP_PACKAGE_BUSINESS)) {
                whatsAppBisIntent.setPackage(WHATSAPP_PACKAGE_BUSINESS);
            } else {
                throw new PackageManager.NameNotFoundException();
            }

            whatsAppBisIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(whatsAppBisIntent);
        } catch (PackageManager.NameNotFoundException ex) {
            this.showMessageToast("Whatsapp Business is not installed.");
        }
    }

    /**
     * getPackageInfo throws for an unknown package; that exception is caught so the method can
     * return false.
     */
    private boolean isWhatsAppInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        boolean package_found = false;

        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            package_found = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return package_found;
    }

    /**
     * Forwards only the file to the attachment overload.
     */
    protected void sendWhatsApp(String phoneNumber, File attachment) {
        sendWhatsApp(attachment);
    }

    protected void sendWhatsApp(File attachment) {
        try {
            Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
            whatsappIntent.setType("application/pdf");

            if (this.isWhatsAppInstalled(WHATSAPP_PACKAGE_PERSONAL)) {
                whatsappIntent.setPackage(WHATSAPP_PACKAGE_PERSONAL);
            } else {
                throw new PackageManager.NameNotFoundException();
            }

            // The authority is the package name plus .fileprovider and must match the manifest's
            // provider; getUriForFile throws IllegalArgumentException for a file outside the
            // provider's paths.
            whatsappIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", attachment));
            startActivity(whatsappIntent);
        } catch (PackageManager.NameNotFoundException ex) {
            this.showMessageToast("WhatsApp is not Installed.");
        }
    }

    protected void sendWhatsAppB(File attachment) {
        try {
            Intent whatsAppBisIntent = new Intent(Intent.ACTION_SEND);
            whatsAppBisIntent.setType("application/pdf");

            if (this.isWhatsAppInstalled(WHATSAPP_PACKAGE_BUSINESS)) {
                whatsAppBisIntent.setPackage(WHATSAPP_PACKAGE_BUSINESS);
            } else {
                throw new PackageManager.NameNotFoundException();
            }

            // Same FileProvider URI as the personal WhatsApp share, sent to the business package.
            whatsAppBisIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", attachment));
            startActivity(whatsAppBisIntent);
        } catch (PackageManager.NameNotFoundException ex) {
            this.showMessageToast("WhatsApp Business is not Installed.");
        }
    }

    protected void sendEmail(String emailAddress, String emailSubject, String emailBody, File attachment) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setData(Uri.parse("mailto:" + emailAddress));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);

            // The second setType call leaves message/rfc822 as the final type, so the chooser
            // lists email-capable apps.
            emailIntent.setType("application/pdf");
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", attachment);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

            emailIntent.setType("message/rfc822");
            // The chooser lets the user pick a client; the catch shows a toast when no activity
            // can handle the intent.
            startActivity(Intent.createChooser(emailIntent, "Select an Email Client:"));
        } catch (ActivityNotFoundException ex) {
            this.showMessageToast("There is no email client installed.");
        }
    }

    protected void loadAds(View view, int resourceId, AdSize adSize) {
        String adID = this.getResources().getString(resourceId);
        // The container must be a RelativeLayout, or this cast throws ClassCastException.
        this.loadAds((RelativeLayout) view, adID, adSize);
    }

    private void loadAds(RelativeLayout view, String adID, AdSize adSize) {
        // Replaces any earlier banner reference, so lifecycle calls reach only the most recent ad
        // view.
        adView = new AdView(this);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adID);
        view.addView(adView);

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Uses a default request with no extra targeting.
        adView.loadAd(adRequest);
    }

    protected boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the fully-qualified class name against every running service the system
        // reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
