package activities;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.TabHost;

import business.Configuration;
import entities.EKeyValuePairEx;

import org.json.JSONException;
import requests.TestConnectionRequest;
import responses.TestConnectionResponse;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

public class EditSaleVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {

        ProgressDialog progressDialog;

        Context context;

        public HttpAsyncTask(Context pContext) {
            context = pContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx response = null;
            String requestString = "";
            try {
                // Created before any call that can throw, so every catch below can fill in the
                // failure result.
                response = new EKeyValuePairEx();
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                requestString = serializeData(request);
                String serviceName = Configuration.getDataService(EditSaleVoucherActivity.this, true);
                // The timeout is looked up for the primary service's Test endpoint and reused if
                // the secondary one is tried.
                int timeOut = Configuration.getTimeOut(context, serviceName + "/Test");
                HttpResult result;
                result = ServiceHelper.doHttpPost(context, timeOut, new String[]{serviceName + "/Test", null, requestString});
                if (result.Status == 0)
                {
                    try {
                        TestConnectionResponse httpResponse = deserializeData(result.Message, TestConnectionResponse.class);
                        // An empty or null body becomes a default response so the Code check below
                        // cannot fail on null.
                        if (httpResponse == null) {
                            httpResponse = new TestConnectionResponse();
                        }
                        // A service reply with code 403 or 408 clears Key but keeps the raw
                        // result, so onPostExecute shows the server's message instead of starting
                        // the sync.
                        if (httpResponse.Code == 403 || httpResponse.Code == 408){
                            response.Key = "";
                            response.Value = result;
                        } else {
                            response.Key = serviceName;
                            response.Value = result;
                        }
                    } catch (JSONException e) {
                        response.Key = "";
                        response.Value = null;
                    }
                } else {
                    // The primary data service is unreachable, so the secondary one is tried.
                    serviceName = Configuration.getDataService(EditSaleVoucherActivity.this, false);
                    result = ServiceHelper.doHttpPost(context, timeOut, new String[]{serviceName + "/Test", null, requestString});
                    if (result.Status == 0) {
                        TestConnectionResponse httpResponse = deserializeData(result.Message, TestConnectionResponse.class);
                        if (httpResponse == null) {
                            httpResponse = new TestConnectionResponse();
                        }
                        if (httpResponse.Code == 403 || httpResponse.Code == 408) {
                            response.Key = "";
                            response.Value = result;
                        } else {
                            response.Key = serviceName;
                            response.Value = result;
                        }
                    } else {
                        response.Key = "";
                        response.Value = null;
                    }
                }
            } catch (Exception e) {
                // Any failure, including JSON errors from the secondary service, ends as "no
                // connection".
                response.Key = "";
                response.Value = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);
            // Dismissed before any message box is shown.
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            try {
                // Result contract: a non-empty Key is the service that answered and starts
                // syncing; an empty Key with a null Value means neither service was reachable; an
                // empty Key with a Value carries a 403 or 408 reply.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) result.Value;
                        TestConnectionResponse httpResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (httpResponse == null) {
                            httpResponse = new TestConnectionResponse();
                        }
                        if (!httpResponse.Status && httpResponse.Code == 403) {
                            throw new Exception(httpResponse.Message);
                        }
                        if (!httpResponse.Status && httpResponse.Code == 408) {
                            throw new Exception(httpResponse.Message);
                        }
                    }
                } else {
                    // The service that answered is passed on as the first parameter of the sync
                    // task.
                    new HttpAsyncTaskForSyncing(EditSaleVoucherActivity.this).execute(new String[]{result.Key, null, null});
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());

            }
        }
    }
}
