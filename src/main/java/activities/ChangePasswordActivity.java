/*
 * Runs the change-password screen for a signed-in user. A Save click checks the three fields, then
 * HttpAsyncTask tests the primary data service's /Test endpoint and falls back to the secondary
 * one. If a usable service is found, its base URL goes to changePasswordOnline, which starts
 * HttpAsyncTaskForChangePassword to post to /ChangePassword. On success the new password is stored
 * through MobileUser and written into the cached login info, and the screen closes. bal is created
 * in onCreate and destroyed in onDestroy, and the second task uses it on its background thread.
 */
package activities;

import aloof.peddle.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import business.Configuration;
import business.MobileUser;

import entities.EKeyValuePairEx;

import org.json.JSONException;

import requests.ChangePasswordRequest;
import requests.LoginRequest;
import requests.TestConnectionRequest;

import responses.ChangePasswordResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

public class ChangePasswordActivity extends ActivityBase implements View.OnClickListener {

    EditText txtOldPassword;
    EditText txtNewPassword;
    EditText txtConfirmPassword;
    Button btnSave;

    /**
     * Created by loadData during onCreate. It stays null if onCreate throws before that point,
     * which is why onDestroy checks for null.
     */
    MobileUser bal;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if(bal != null) bal.destroy();
        } catch(Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Exits only on a second press within BACK_PRESS_DELAY ms of the previous one. backPressed
        // is updated on every press, so a press at time t followed by one at t + BACK_PRESS_DELAY
        // - 1 closes the screen, while a slower second press only shows the toast again.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
            super.close();
        } else {
            showMessageToast("Press BACK again to exit", false);
        }
        backPressed = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.gen_change_password_screen);

            txtOldPassword = (EditText)findViewById(R.id.txtOldPassword);
            txtNewPassword = (EditText)findViewById(R.id.txtNewPassword);
            txtConfirmPassword = (EditText)findViewById(R.id.txtConfirmPassword);
            btnSave = (Button)findViewById(R.id.btnSave);

            btnSave.setOnClickListener(this);

            // bal must exist before any Save succeeds, because the change-password task calls
            // bal.changePassword on success.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        bal = new MobileUser(this);
    }

    @Override
    public void onClick(View v) {
        try {
            switch(v.getId()) {
                case R.id.btnSave:
                    onSaveClick();
                    break;
            }
        } catch(Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    public void onSaveClick() {
        try {
            boolean isValid = validateData();
            if(!isValid) return;

            // The three nulls are ignored, because doInBackground builds its own /Test URLs from
            // Configuration.
            new HttpAsyncTask(this)
                    .execute(new String[] { null, null, null });

        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Checks run in order and stop at the first failure, showing one message. A mismatch clears
     * only the confirm field, so the user retypes just that field. The old password is not
     * compared with the new one.
     */
    private boolean validateData() {
        if(txtOldPassword.getText().toString().isEmpty()) {
            showMessageBox("Old password is required.");
            return false;
        }

        if(txtNewPassword.getText().toString().isEmpty()) {
            showMessageBox("New password is required.");
            return false;
        }

        if(txtConfirmPassword.getText().toString().isEmpty()) {
            showMessageBox("Confirm password is required.");
            return false;
        }

        if(!txtNewPassword.getText().toString()
                .equals(txtConfirmPassword.getText().toString())) {
            showMessageBox("New Password and Confirm Password do not match.");
            txtConfirmPassword.setText("");
            return false;
        }

        return true;
    }

    /**
     * Makes no local change; it only reports that no service could be used.
     */
    private void changePasswordOffline() throws Exception {
        super.showMessageBox("Could not connect to server.");
    }

    private void changePasswordOnline(String baseUrl) throws Exception {
        ChangePasswordRequest request = new ChangePasswordRequest();
        // The user ID and the header value both come from the activity's cache, and the password
        // values are read from the fields at call time.
        request.UserID = cache.getUserId();
        request.OldPassword = txtOldPassword.getText().toString();
        request.NewPassword = txtNewPassword.getText().toString();

        String httpUrl = baseUrl + "/ChangePassword";
        String headerObject = cache.getUserInfo();
        String httpData = serializeData(request);

        // The array order is URL, header, body. The second task passes it unchanged to doHttpPost
        // and reads the timeout from element 0.
        new HttpAsyncTaskForChangePassword(this).execute(new String[] { httpUrl, headerObject, httpData });
    }

    // AsyncTasks
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so the user cannot interact with the screen until
            // onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... httpData) {
            // Key holds the base URL of a usable service, or an empty string when there is none.
            // Value holds the HttpResult of the test call, or null when no response was received.
            EKeyValuePairEx result = null;
            try {
                result = new EKeyValuePairEx();

                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String httpContent = serializeData(request);

                String onlineService = Configuration.getDataService(ChangePasswordActivity.this, true);
                String serviceUrl = onlineService + "/Test";
                // This timeout is looked up for the primary URL and reused for the secondary
                // attempt.
                int timeOut = Configuration.getTimeOut(context, serviceUrl);
                HttpResult responseTest = ServiceHelper
                        .doHttpPost(context, timeOut, new String[] { serviceUrl, null, httpContent });
                // Status 0 means the HTTP call succeeded. The reply still decides usability: an
                // invalid-identifier or proxy-timeout code leaves Key empty but keeps the response
                // so onPostExecute can inspect it.
                if(responseTest.Status == 0) {
                    try {
                        TestConnectionResponse response = null;
                        response = deserializeData(responseTest.Message,
                                TestConnectionResponse.class);
                        // A null parse result is replaced with a default response, whose Code is
                        // then compared like any other.
                        if(response == null) response = new TestConnectionResponse();
                        if(response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = responseTest;
                        } else {
                            result.Key = onlineService;
                            result.Value = responseTest;
                        }
                    } catch (JSONException ex) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    // primary service unreachable, try the secondary one
                    onlineService = Configuration.getDataService(ChangePasswordActivity.this, false);
                    serviceUrl = onlineService + "/Test";
                    HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut,
                            new String[] { serviceUrl, null, httpContent });
                    // A non-zero status here means both services failed, so Value is null.
                    if(httpResult.Status == 0) {
                        TestConnectionResponse response = null;
                        response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if(response == null) response = new TestConnectionResponse();
                        if(response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = onlineService;
                            result.Value = httpResult;
                        }
                    } else {
                        result.Key = "";
                        result.Value = null;
                    }
                }
            } catch(Exception ex) {
                // Any other exception also leads to the offline path.
                result.Key = "";
                result.Value = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                // A non-empty Key goes online with that base URL. An empty Key with a null Value
                // shows the offline message. An empty Key with a response is parsed again: a false
                // Status with an invalid-identifier code throws, so the server's message is shown.
                // Any other case, such as a proxy timeout, falls back to the offline message.
                if (result.Key.isEmpty()) {
                    // if offline service, then switch offline mode
                    if(result.Value == null) {
                        changePasswordOffline();
                    } else {
                        HttpResult response = ((HttpResult)result.Value);
                        TestConnectionResponse testConnectionResponse = null;
                        testConnectionResponse = deserializeData(response.Message,
                                TestConnectionResponse.class);
                        if(testConnectionResponse == null)
                            testConnectionResponse = new TestConnectionResponse();

                        if(!testConnectionResponse.Status &&
                                testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(testConnectionResponse.Message);
                        }
                        changePasswordOffline();
                    }
                } else {
                    changePasswordOnline(result.Key);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    class HttpAsyncTaskForChangePassword extends AsyncTask<String, Void, HttpResult> {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForChangePassword(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Changing password. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected HttpResult doInBackground(String... httpData) {
            HttpResult result = null;

            try {
                result = new HttpResult();
                // The timeout is looked up for the /ChangePassword URL in element 0, and the whole
                // array is forwarded.
                int timeOut = Configuration.getTimeOut(context, httpData[0]);
                HttpResult responseTest = ServiceHelper.doHttpPost(context, timeOut, httpData);
                if(responseTest.Status == 0) {
                    ChangePasswordResponse changePasswordResponse = null;
                    changePasswordResponse = deserializeData(responseTest.Message,
                            ChangePasswordResponse.class);
                    // The server accepted the change, so the local user record is updated before
                    // the cached credentials.
                    if(changePasswordResponse.Status) {
                        bal.changePassword(cache.getUserId(), txtNewPassword.getText().toString());

                        // The cached user info is a serialized LoginRequest. Only its Password is
                        // replaced, so later logins built from the cache use the new password.
                        LoginRequest loginRequest = deserializeData(cache.getUserInfo(), LoginRequest.class);
                        loginRequest.Password = txtNewPassword.getText().toString();
                        String userInfo = serializeData(loginRequest);
                        cache.setUserInfo(userInfo);

                        result.Status = 0;
                        result.Message = "Password changed successfully.";
                    } else {
                        result.Status = 1;
                        result.Message = "Error changing password.";
                    }
                } else {
                    // A failed HTTP call passes the transport status and message through
                    // unchanged.
                    result.Status = responseTest.Status;
                    result.Message = responseTest.Message;
                }
            } catch(Exception ex) {
                // Any exception, including one from the local update, becomes Status 1 with the
                // exception's message.
                result.Status = 1;
                result.Message = ex.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // Status 0 shows the message as a toast and closes the screen. Any other status logs
            // the message at level 2 and keeps the screen open with the fields intact, so the user
            // can retry.
            if(result.Status == 0) {
                showMessageToast(result.Message);
                close();
            } else {
                LogHelper.writeLog(result.Message, 2);
                showMessageBox(result.Message);
            }
        }
    }
}
