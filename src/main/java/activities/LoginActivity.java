/*
 * Runs the login screen, where the user picks a server from a cached list, enters an email and
 * password, and can also set a direct server or a proxy console identifier, or fetch demo
 * credentials. Pressing login starts HttpAsyncTask, which posts a test request to the primary data
 * service and then to the secondary one, and passes back a key/value result. Its onPostExecute
 * reads that result and either logs in online or checks the user against a locally stored profile.
 * An online login goes through HttpAsyncTaskForLogin, which posts to /Login and saves the user,
 * company settings and security settings locally. Both login paths end in doLogin, which marks the
 * user logged in, opens the next screen and may start the location service. The inherited cache,
 * the bal helper and the email and password fields are shared by all these steps.
 */
package activities;

import aloof.peddle.R;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import business.Configuration;
import business.MobileUser;
import business.MobileUserCompanySettings;
import business.MobileUserSecuritySettings;

import com.google.android.gms.ads.AdSize;

import controls.ArrayAdapterEx;
import controls.DropDownListEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileUser;

import java.util.List;

import org.json.JSONException;

import requests.DemoRequest;
import requests.LoginRequest;
import requests.TestConnectionRequest;

import responses.DemoResponse;
import responses.LoginResponse;
import responses.TestConnectionResponse;

import services.PeddleLocationService;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.Utility;

public class LoginActivity extends ActivityBase {

    /**
     * Request code passed to requestPermissions in onCreate so the permission result can be
     * matched to this request.
     */
    int PERMISSION_ALL = 1;
    /**
     * onCreate checks all of these together, and if any single one is missing the whole array is
     * requested again.
     */
    String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CAMERA
    };

    //Region Controls
    TextView lblVersion;
    ImageView imgLogo;
    /**
     * The device icon and the device label below share one listener, so tapping either one shows
     * the device ID.
     */
    ImageView lblShowDeviceIcon;
    TextView lblShowDeviceId;
    Button btnLogin;

    //DropDown Controls
    DropDownListEx ddlServer;

    //EditText Controls
    EditText txtEmail, txtPassword;

    //Business Objects
    MobileUser bal;

    //Region Events
    View.OnClickListener imgLogoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // The website comes from a string resource, and any error from openLink is logged
                // and shown instead of being thrown.
                openLink(getResources().getString(R.string.app_website));
            } catch (Exception err) {
                LogHelper.writeLog(err);
                showMessageBox(err.getMessage());
            }
        }
    };

    /**
     * An entry with an empty key opens the server popup, and the trial server key fills in demo
     * credentials. Any other key does nothing here and is only used when login is pressed.
     */
    AdapterView.OnItemClickListener ddlServerClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                EKeyValuePair item = (EKeyValuePair) ddlServer.getSelectedItem();
                if (item != null) {
                    if (item.Key.equals("")) {
                        openServerPopup();
                    } else if (item.Key.equals("trial-server.example")) {
                        // Demo credentials are fetched only while the cached demo email is empty.
                        // After one successful fetch, later picks copy them from the cache with no
                        // network call.
                        if (cache.getDemoEmail().isEmpty()) {
                            // The service URL is built from the chosen server key and the
                            // configured data port.
                            String dataService = Configuration.getDataService(LoginActivity.this, item.Key, Configuration.getDataPort(LoginActivity.this));
                            DemoRequest demoRequest = new DemoRequest();
                            demoRequest.DeviceID = Utility.getDeviceId(LoginActivity.this);

                            String url = dataService + "/Demo";
                            String data = serializeData(demoRequest);
                            // The parameters are URL, null and JSON body, the same three-slot
                            // layout that doHttpPost gets in HttpAsyncTask.
                            new HttpAsyncTaskForDemo(LoginActivity.this).execute(url, null, data);
                        } else {
                            txtEmail.setText(cache.getDemoEmail());
                            txtPassword.setText(cache.getDemoPassword());
                        }
                    }
                }
            } catch (Exception err) {
                LogHelper.writeLog(err);
                showMessageBox(err.getMessage());
            }
        }
    };

    View.OnClickListener btnLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // validateData shows its own message, so this only needs to stop here.
                if (!validateData())
                    return;

                EKeyValuePair item = (EKeyValuePair) ddlServer.getSelectedItem();
                // The selected key is saved as the primary data server before the task starts,
                // because HttpAsyncTask reads the URL from Configuration and not from the
                // dropdown.
                Configuration.saveDataServer(LoginActivity.this, true, item.Key);

                // The parameters are unused, because the task builds its URL and request body
                // itself.
                new HttpAsyncTask(LoginActivity.this).execute(null,null,null);
            } catch (Exception err) {
                LogHelper.writeLog(err);
                showMessageBox(err.getMessage());
            }
        }
    };

    View.OnClickListener btnShowDeviceIdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // Shown in a message box so the ID can be read off the screen.
                String deviceId = Utility.getDeviceId(LoginActivity.this);
                showMessageBox(deviceId);
            } catch (Exception err) {
                LogHelper.writeLog(err);
                showMessageBox(err.getMessage());
            }
        }
    };
    //End Region

    /**
     * Checks whether all of the given permissions are granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        // A null context or a null array skips the check and counts as granted. An empty array
        // also returns true.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                // Returns false at the first permission that is not granted, so one denial is
                // enough.
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // A second press within BACK_PRESS_DELAY closes the screen. For example, with a delay of
        // 2000 a press at 0 shows the toast and a press at 1500 passes because 0+2000 > 1500.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis())
        {
            super.close();
            finish();
        }
        else
            showMessageToast("Press BACK again to exit",false);
        // Updated on every press, so each press starts a new window for the next one.
        backPressed = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        try {
            // The base cleanup runs first, then the MobileUser helper created in loadData is
            // released.
            super.onDestroy();

            if (bal != null)
                bal.destroy();
        } catch (Exception err) {
            LogHelper.writeLog(err);
            showMessageBox(err.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The base class inflates the given layout, so the findViewById calls below depend on
            // this running first.
            super.onCreate(savedInstanceState, R.layout.gen_login_screen);

            super.loadAds(findViewById(R.id.adContainer), R.string.login_screen_ad_unit_id, AdSize.SMART_BANNER);

            lblVersion = (TextView) findViewById(R.id.lblVersion);
            lblVersion.setText(getAppVersion());

            imgLogo = (ImageView) findViewById(R.id.imgLogo);
            imgLogo.setOnClickListener(imgLogoClickListener);

            ddlServer = (DropDownListEx) findViewById(R.id.ddlServer);
            ddlServer.setOnItemClickListener(ddlServerClickListener);

            txtEmail = (EditText) findViewById(R.id.txtEmail);
            txtPassword = (EditText) findViewById(R.id.txtPassword);

            btnLogin = (Button) findViewById(R.id.btnLogin);
            btnLogin.setOnClickListener(btnLoginClickListener);

            lblShowDeviceIcon = (ImageView) findViewById(R.id.lblShowDeviceIcon);
            lblShowDeviceIcon.setOnClickListener(btnShowDeviceIdClickListener);

            lblShowDeviceId = (TextView) findViewById(R.id.lblShowDeviceId);
            lblShowDeviceId.setOnClickListener(btnShowDeviceIdClickListener);

            // This must run after the controls are bound, because it fills ddlServer and txtEmail.
            loadData();

            // Only asks when at least one permission is missing, and then asks for the full list.
            if (!hasPermissions(this, PERMISSIONS))
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);

        } catch (Exception err) {
            LogHelper.writeLog(err);
            showMessageBox(err.getMessage());
        }
    }

    private void loadData() throws Exception {
        // This helper is shared by offline login, saveUserDetails and doLogin, and is destroyed in
        // onDestroy.
        bal = new MobileUser(this);

        loadServers();
        // Prefills the email saved after the last successful online login.
        txtEmail.setText(Configuration.getLoginEmail(this));
    }

    private void loadServers() throws Exception {
        List<EKeyValuePair> lst = cache.getServerInfo();

        ArrayAdapterEx adapter = new ArrayAdapterEx<EKeyValuePair>(this, R.layout.gen_spinner_item, lst, null);
        ddlServer.setAdapter(adapter, lst);

        // Reselects the saved primary server. A negative position means it is not in the list, so
        // the selection is left as it is.
        int position = super.getKeyValuePairPosition(lst, Configuration.getDataServer(this, true));
        if (position >= 0)
            ddlServer.setSelectedItem(position);
    }

    //Region Extension Methods
    private void saveConsoleIdentifier(String consoleIdentifier){
        cache.setConsoleIdentifier(consoleIdentifier);
    }

    /**
     * Keeps only the entry at index 0, drops every later one and appends the new pair. For
     * example, [A, B, C] becomes [A, new], and the result is written back to the cache.
     */
    private void saveServer(String value, String key) {
        List<EKeyValuePair> lst = cache.getServerInfo();
        // The loop walks down from the end so that the indices still to be removed stay valid. It
        // stops at 1 so the first entry survives, and an empty list skips it.
        for (int i = lst.size() - 1; i >= 1; i--)
            lst.remove(i);

        lst.add(new EKeyValuePair(value, key));
        cache.setServerInfo(lst);
    }

    private void openServerPopup() throws Exception {
        LayoutInflater factory = getLayoutInflater();
        View bulkTransactionView = factory.inflate(R.layout.gen_server_screen, null);

        final EditText txtServer = (EditText) bulkTransactionView.findViewById(R.id.txtServer);
        final TextView lblAddServer = (TextView) bulkTransactionView.findViewById(R.id.lblAddServer);
        RadioGroup rdgServer=(RadioGroup) bulkTransactionView.findViewById(R.id.rdgServer);
        final RadioButton rbtnDirect = (RadioButton) bulkTransactionView.findViewById(R.id.rbtnDirect);
        final RadioButton rbtnProxy = (RadioButton) bulkTransactionView.findViewById(R.id.rbtnProxy);

        // Cleared before the listener is attached, so clearing does not trigger it. The setChecked
        // calls further down do trigger it, and it refills the field again.
        rdgServer.clearCheck();

        rdgServer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // checkedId may have no matching view, for example when the group is cleared, so
                // null is skipped.
                RadioButton rbtn = (RadioButton) radioGroup.findViewById(i);
                if (rbtn != null){
                    if(rbtn.getId() == R.id.rbtnDirect){
                        String url = Configuration.getDataServer(LoginActivity.this, true);
                        lblAddServer.setText("Add Server:");
                        // In direct mode the relay host is not shown as a server, so the field
                        // starts empty for the user to type one.
                        if(url.equals("relay-server.example"))
                            url = "";

                        txtServer.setText(url);
                    }else{
                        // In proxy mode the same text field holds the console identifier instead
                        // of a host.
                        lblAddServer.setText("Console Identifier:");
                        txtServer.setText(Configuration.getConsoleIdentifier(LoginActivity.this));
                    }
                }
            }
        });

        // The dialog is built with a Holo light dialog theme through this wrapped context.
        Context c = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(c);

        // The starting mode comes from the saved primary server, and only the relay host selects
        // proxy mode.
        String selectedServerUrl = Configuration.getDataServer(this, true);
        if(selectedServerUrl.equals("relay-server.example")){
            txtServer.setText(Configuration.getConsoleIdentifier(this));
            lblAddServer.setText("Console Identifier:");
            rbtnProxy.setChecked(true);
        }
        else{

            txtServer.setText(selectedServerUrl);
            rbtnDirect.setChecked(true);
        }

        builder.setView(bulkTransactionView);

        builder.setTitle("Peddle Server");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel passes -1 as the selection, the same value the OK handler uses after
                // saving.
                ddlServer.setSelectedItem(-1);
                dialog.cancel();
            }
        });

        // getButton only returns a button once the dialog is shown, so create and show must come
        // before the override below.
        final AlertDialog dialog = builder.create();
        dialog.show();

        //Replacing the positive button handler after show so the dialog is dismissed only by this listener
        Button positiveButton = (Button) dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Direct mode stores the typed host as the server and primary data server and
                    // clears the identifier. Proxy mode stores the relay host and saves the typed
                    // text as the console identifier.
                    if(rbtnDirect.isChecked()){
                        saveServer(txtServer.getText().toString().trim(), "Direct Server");
                        Configuration.saveDataServer(LoginActivity.this, true, txtServer.getText().toString().trim());
                        Configuration.saveConsoleIdentifier(LoginActivity.this, "");
                    }
                    else if(rbtnProxy.isChecked()){
                        saveServer("relay-server.example", "Proxy Server");
                        Configuration.saveDataServer(LoginActivity.this, true, "relay-server.example");
                        Configuration.saveConsoleIdentifier(LoginActivity.this, txtServer.getText().toString().trim());
                    }

                    // If neither radio is checked nothing is saved, but the list is still reloaded
                    // and the dialog dismissed. The reload shows the new entry before the
                    // selection is reset.
                    loadServers();

                    ddlServer.setSelectedItem(-1);
                    dialog.dismiss();
                } catch (Exception err) {
                    LogHelper.writeLog(err);
                    showMessageBox(err.getMessage());
                }
            }
        });
    }

    /**
     * Fields are checked in order and only the first missing one is reported. The check uses the
     * untrimmed text, so whitespace alone counts as filled in.
     */
    private boolean validateData() {
        boolean valid = true;

        if (ddlServer.getSelectedItem() == null) {
            showMessageBox("Server is required.");
            valid = false;
        } else if (txtEmail.getText().toString().isEmpty()) {
            showMessageBox("Email is required.");
            valid = false;
        } else if (txtPassword.getText().toString().isEmpty()) {
            showMessageBox("Password is required.");
            valid = false;
        }

        return valid;
    }

    private void loginOnline(String url) throws Exception {
        LoginRequest request = new LoginRequest();
        request.Email = txtEmail.getText().toString().trim();
        request.Password = txtPassword.getText().toString().trim();
        request.DeviceID = Utility.getDeviceId(this);
        // The console identifier is empty after a direct-server setup, because the popup clears it
        // in that mode.
        request.ConsoleIdentifier = Configuration.getConsoleIdentifier(this);
        request.DeviceType = 0;

        String json = serializeData(request);
        // The serialized request is cached as user info before the call, so it is in the cache
        // whatever the server replies.
        cache.setUserInfo(json);

        // The URL is the base data service that answered the test request, whether primary or
        // secondary.
        url += "/Login";
        new HttpAsyncTaskForLogin(this).execute(url, null, json);
    }

    private void loginOffline() throws Exception {
        // This looks up a profile stored by an earlier online login through saveUserDetails. With
        // none, the user is told to log in online first.
        EMobileUser mobileUser = bal.getUser(txtEmail.getText().toString().trim());
        if (mobileUser == null) {
            showMessageBox("User profile not found. For first time, you are required to login online to configure the app.");
            return;
        }

        // The trimmed password is compared with the Password field of the stored profile.
        if (txtPassword.getText().toString().trim().equals(mobileUser.Password)) {
            LoginRequest request = new LoginRequest();
            request.Email = txtEmail.getText().toString().trim();
            request.Password = txtPassword.getText().toString().trim();
            request.DeviceID = Utility.getDeviceId(this);
            request.ConsoleIdentifier = Configuration.getConsoleIdentifier(this);
            request.DeviceType = 0;

            // The same request shape as the online path is cached, followed by the user's name and
            // SID, which doLogin reads.
            cache.setUserInfo(serializeData(request));
            cache.setUserName(mobileUser.Name);
            cache.setUserId(mobileUser.SID);

            doLogin("User logged in successfully.");
        } else
            showMessageBox("Invalid email or password.");
    }
    //End Region

    class HttpAsyncTaskForDemo extends AsyncTask<String, Void, HttpResult> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForDemo(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This progress dialog cannot be cancelled, so it blocks the screen until
            // onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected HttpResult doInBackground(String... params) {
            HttpResult httpResult = null;

            try {
                httpResult = new HttpResult();

                // The timeout is looked up for the URL in params[0].
                int timeOut = Configuration.getTimeOut(context, params[0]);
                HttpResult result = ServiceHelper.doHttpPost(context, timeOut, params);
                // Status 0 means success, and the credentials are written to the cache on the
                // background thread and read back in onPostExecute. Any other status keeps the
                // server's message.
                if (result.Status == 0) {
                    DemoResponse response = deserializeData(result.Message, DemoResponse.class);
                    cache.setDemoEmail(response.Email);
                    cache.setDemoPassword(response.Password);
                    httpResult.Status = result.Status;
                } else {
                    httpResult.Status = result.Status;
                    httpResult.Message = result.Message;
                }
            } catch (Exception err) {
                // Any exception becomes status 1 with the exception's message, which onPostExecute
                // logs and shows.
                httpResult.Status = 1;
                httpResult.Message = err.getMessage();
            }

            return httpResult;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if (result.Status == 0) {
                // The fields are filled from the cache that doInBackground just wrote.
                txtEmail.setText(cache.getDemoEmail());
                txtPassword.setText(cache.getDemoPassword());
            } else {
                LogHelper.writeLog(result.Message, 2);
                showMessageBox(result.Message);
            }
        }
    }

    class HttpAsyncTaskForLogin extends AsyncTask<String, Void, HttpResult> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForLogin(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Authenticating the user. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected HttpResult doInBackground(String... params) {
            HttpResult httpResult = null;

            try {
                httpResult = new HttpResult();

                int timeOut = Configuration.getTimeOut(context, params[0]);
                HttpResult result = ServiceHelper.doHttpPost(context, timeOut, params);
                // On success the user and settings are stored locally on the background thread
                // before the screen is updated.
                if (result.Status == 0) {
                    LoginResponse responseObj = deserializeData(result.Message, LoginResponse.class);
                    saveUserDetails(responseObj);
                    cache.setUserName(responseObj.MobileUser.Name);
                    cache.setUserId(responseObj.MobileUser.SID);

                    httpResult.Status = result.Status;
                    // The server's message is replaced by a fixed success text, which doLogin
                    // shows as a toast.
                    httpResult.Message = "User logged in successfully.";
                } else {
                    httpResult.Status = result.Status;
                    httpResult.Message = result.Message;
                }
            } catch (Exception err) {
                httpResult.Status = 1;
                httpResult.Message = err.getMessage();
            }

            return httpResult;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if (result.Status == 0) {
                try {
                    // The email is saved as typed (untrimmed) so the next start can prefill it.
                    Configuration.saveLoginEmail(context, txtEmail.getText().toString());
                    doLogin(result.Message);
                } catch (Exception err) {
                    LogHelper.writeLog(err);
                    showMessageBox(err.getMessage());
                }
            } else {
                // Failures are logged at level 2 and shown with the server's or the exception's
                // message.
                LogHelper.writeLog(result.Message, 2);
                showMessageBox(result.Message);
            }
        }
    }

    /**
     * Runs from doInBackground, so an exception here reaches that catch and becomes status 1. The
     * local named bal, declared further down, hides the activity field only after its declaration.
     */
    private void saveUserDetails(LoginResponse responseObj) {
        //Saving current user's data
        bal.saveUser(responseObj.MobileUser);
        // The SID links the company and security settings to this user.
        long userId = responseObj.MobileUser.SID;

        //Saving current user's company settings
        MobileUserCompanySettings bal = null;
        // Each helper is destroyed in finally, so it is released even if saving throws, and the
        // exception still goes up to the caller.
        try {
            bal = new MobileUserCompanySettings(this);
            bal.saveUserCompanySettings(userId, responseObj.MobileUserCompanySettings);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        //Saving current user's security settings
        MobileUserSecuritySettings bal1 = null;
        try {
            bal1 = new MobileUserSecuritySettings(this);
            bal1.saveUserSecuritySettings(userId, responseObj.MobileUserSecuritySettings);
        } finally {
            if (bal1 != null)
                bal1.destroy();
        }
    }

    /**
     * Marks the cached user ID as logged in, then shows the message and opens the next screen.
     */
    private void doLogin(String message) throws Exception {
        //Logging into Mobile app
        bal.loginUser(cache.getUserId());

        super.showMessageToast(message);
        // A per-user configuration flag chooses between the home screen and the welcome screen,
        // and the current screen is replaced.
        if (Configuration.getAppConfigurationFlag(this, cache.getUserId()))
            super.navigateFromRightToLeft(HomeActivity.class, true);
        else
            super.navigateFromRightToLeft(WelcomeActivity.class, true);

        //starting location service
        if (bal.getUser(cache.getUserId()).TrackLocation && !isServiceRunning(PeddleLocationService.class))
            startService(new Intent(this, PeddleLocationService.class));
    }

    /**
     * Picks online or offline login by testing the server. Key holds the working base URL for
     * online login, or is empty for offline login, and Value holds the test response when one was
     * read.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx keyValuePairEx = null;

            try {
                keyValuePairEx = new EKeyValuePairEx();

                TestConnectionRequest request = new TestConnectionRequest();
                // The test request carries only the console identifier.
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String url = "";
                String json = serializeData(request);

                url = Configuration.getDataService(LoginActivity.this, true);
                // This call uses a fixed 20000 ms timeout, unlike the other tasks, which look up
                // the timeout for the URL.
                HttpResult webResponseObj = ServiceHelper.doHttpPost(context, 20000, new String[]{url + "/Test", null, json});
                if (webResponseObj.Status == 0) {
                    try{
                        TestConnectionResponse responseObj = deserializeData(webResponseObj.Message, TestConnectionResponse.class);
                        if (responseObj == null)
                            responseObj = new TestConnectionResponse();

                        // A reply with either of these two codes gives an empty key and keeps the
                        // response, so onPostExecute can inspect it. Any other code selects this
                        // URL for online login.
                        if(responseObj.Code != Constants.INVALID_IDENTIFIER_CODE && responseObj.Code != Constants.PROXY_TIMEOUT_CODE){
                            keyValuePairEx.Key = url;
                            keyValuePairEx.Value = webResponseObj;
                        }else{
                            keyValuePairEx.Key = "";
                            keyValuePairEx.Value = webResponseObj;
                        }
                    }catch (JSONException ex){
                        // A reply that cannot be parsed is treated like an unreachable server,
                        // with an empty key and null value.
                        keyValuePairEx.Key = "";
                        keyValuePairEx.Value = null;
                    }
                }
                else
                {
                    // Primary service unreachable, falling back to the secondary one
                    url = Configuration.getDataService(LoginActivity.this, false);
                    webResponseObj = ServiceHelper.doHttpPost(context, 20000, new String[]{url + "/Test", null, json});

                    if (webResponseObj.Status == 0) {
                        // Here a parse failure is not caught locally, but the outer catch gives
                        // the same result of an empty key and null value.
                        TestConnectionResponse responseObj = deserializeData(webResponseObj.Message, TestConnectionResponse.class);
                        if (responseObj == null)
                            responseObj = new TestConnectionResponse();

                        if(responseObj.Code != Constants.INVALID_IDENTIFIER_CODE && responseObj.Code != Constants.PROXY_TIMEOUT_CODE){
                            keyValuePairEx.Key = url;
                            keyValuePairEx.Value = webResponseObj;
                        }else{
                            keyValuePairEx.Key = "";
                            keyValuePairEx.Value = webResponseObj;
                        }
                    } else {
                        keyValuePairEx.Key = "";
                        keyValuePairEx.Value = null;
                    }
                }
            } catch (Exception err) {
                // Any exception sends the flow to offline login.
                keyValuePairEx.Key = "";
                keyValuePairEx.Value = null;
            }

            return keyValuePairEx;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx keyValuePairEx) {
            super.onPostExecute(keyValuePairEx);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                // An empty key with a null value goes offline. An empty key with a response is
                // checked further, and a non-empty key logs in online against that URL.
                if(keyValuePairEx.Key.isEmpty())
                {
                    if(keyValuePairEx.Value == null)
                        loginOffline();
                    else
                    {
                        HttpResult result = (HttpResult) keyValuePairEx.Value;
                        // The kept response is parsed again here on the UI thread.
                        TestConnectionResponse responseObj = deserializeData(result.Message, TestConnectionResponse.class);
                        if (responseObj == null)
                            responseObj = new TestConnectionResponse();

                        // Only a failed Status together with the invalid-identifier code is shown
                        // as an error. A proxy-timeout code falls back to offline login.
                        if (!responseObj.Status && responseObj.Code == Constants.INVALID_IDENTIFIER_CODE)
                            throw new Exception(responseObj.Message);
                        else
                            loginOffline();
                    }
                }
                else
                    loginOnline(keyValuePairEx.Key);

            } catch (Exception err) {
                LogHelper.writeLog(err);
                // Errors from the offline or online login paths are also caught here and shown.
                showMessageBox(err.getMessage());
            }
        }
    }
}
