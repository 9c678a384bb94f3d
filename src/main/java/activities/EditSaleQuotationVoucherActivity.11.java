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

public class EditSaleQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    /*
     * Tests the connection to the primary data service, falling back to the secondary one,
     * and starts syncing against whichever service answered.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTask(Context _context) {
            context = _context;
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
        protected EKeyValuePairEx doInBackground(String... urls) {
            EKeyValuePairEx result = null;
            try {
                result = new EKeyValuePairEx();

                TestConnectionRequest obj = new TestConnectionRequest();
                obj.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String data = serializeData(obj);
                String url = Configuration.getDataService(EditSaleQuotationVoucherActivity.this, true);

                int timeOut = Configuration.getTimeOut(context, url + "/Test");

                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{url + "/Test", null, data});
                if (httpResult.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();

                        // A 403 or 408 code means the primary service answered but refused, so the
                        // secondary one is not tried; the empty key marks failure and the raw
                        // result is kept so onPostExecute can show the server's message.
                        if (response.Code == 403 || response.Code == 408) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = url;
                            result.Value = httpResult;
                        }
                    } catch (JSONException ex) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    // Primary service unreachable: try the secondary one
                    url = Configuration.getDataService(EditSaleQuotationVoucherActivity.this, false);
                    // The timeout looked up for the primary /Test URL is reused for the secondary
                    // call.
                    httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{url + "/Test", null, data});
                    if (httpResult.Status == 0) {
                        // This path has no inner JSONException catch, so a parse failure reaches
                        // the outer catch and ends as "Could not connect to server."
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();

                        if (response.Code == 403 || response.Code == 408) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = url;
                            result.Value = httpResult;
                        }
                    } else {
                        result.Key = "";
                        result.Value = null;
                    }
                }
            } catch (Exception ex) {
                result.Key = "";
                result.Value = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            // The dialog is dismissed before any result handling, so it never stays up when a
            // message box is shown or an exception is raised.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // An empty key means no usable service; a non-empty key is the URL that answered
                // and is used for syncing.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) result.Value;

                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();

                        // A message is shown only when the response reports failure with code 403
                        // or 408; any other rejected response ends here silently.
                        if (!response.Status) {
                            if (response.Code == 403) {
                                throw new Exception(response.Message);
                            } else if (response.Code == 408) {
                                throw new Exception(response.Message);
                            }
                        }
                    }
                } else {
                    new HttpAsyncTaskForSyncing(EditSaleQuotationVoucherActivity.this).execute(new String[]{result.Key, null, null});
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

}
