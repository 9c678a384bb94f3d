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

@SuppressWarnings("unchecked")
public class EditPurchaseVoucherActivity extends ActivityBase implements
        TabHost.OnTabChangeListener
{

    /**
     * Tests the primary data service, then the secondary, and starts syncing against the first one
     * that replies without code 403 or 408. The result Key holds the chosen service URL, or is
     * empty when none was chosen.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx>
    {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            // The user cannot dismiss the dialog while the test runs. Only onPostExecute closes
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... strings)
        {
            EKeyValuePairEx resp = null;

            try
            {
                resp = new EKeyValuePairEx();
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String requestBody = serializeData(request);
                String dataService = Configuration.getDataService(EditPurchaseVoucherActivity.this, true);
                int timeout = Configuration.getTimeOut(context, dataService + "/Test");
                HttpResult result =
                        ServiceHelper.doHttpPost(context, timeout, new String[]{dataService + "/Test", null, requestBody});

                // Status 0: the request reached the primary service
                if (result.Status == 0)
                {
                    try
                    {
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);
                        // A null deserialized response is replaced by a default, so Code can be
                        // read without a null check.
                        response = response == null ? new TestConnectionResponse() : response;

                        // Only codes 403 and 408 reject the service. Any other code, including the
                        // default from an empty body, makes this the service used for syncing.
                        if (response.Code != 403 && response.Code != 408)
                        {
                            resp.Key = dataService;
                            resp.Value = result;
                        }
                        else
                        {
                            resp.Key = "";
                            resp.Value = result;
                        }
                    }
                    catch (JSONException e)
                    {
                        resp.Key = "";
                        resp.Value = null;
                    }
                }
                else
                {
                    // Fall back to the secondary service with the same timeout
                    dataService = Configuration.getDataService(EditPurchaseVoucherActivity.this, false);
                    result = ServiceHelper.doHttpPost(context, timeout, new String[]{dataService + "/Test", null, requestBody});

                    if (result.Status == 0)
                    {
                        // A JSONException here is not caught locally. The outer catch turns it
                        // into the same no-connection result.
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);
                        response = response == null ? new TestConnectionResponse() : response;

                        if (response.Code != 403 && response.Code != 408)
                        {
                            resp.Key = dataService;
                            resp.Value = result;
                        }
                        else
                        {
                            resp.Key = "";
                            resp.Value = result;
                        }
                    }
                    else
                    {
                        resp.Key = "";
                        resp.Value = null;
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure, on either service, ends with an empty Key and a null Value.
                resp.Key = "";
                resp.Value = null;
            }

            return resp;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result)
        {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            try
            {
                TestConnectionResponse response;

                // An empty Key means no service was chosen. A null Value then means there was no
                // usable reply, while a non-null Value holds the 403 or 408 reply whose message is
                // shown.
                if (result.Key.isEmpty())
                {
                    if (result.Value == null)
                    {
                        showMessageBox("Could not connect to server.");
                    }
                    else
                    {
                        HttpResult httpResult = (HttpResult) result.Value;
                        response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        response = response == null ? new TestConnectionResponse() : response;

                        // Both rejection codes are raised here so the catch below logs them and
                        // shows the server's message.
                        if (!response.Status && response.Code == 403)
                        {
                            throw new Exception(response.Message);
                        }

                        if (!response.Status && response.Code == 408)
                        {
                            throw new Exception(response.Message);
                        }
                    }
                }
                else
                {
                    // The chosen service URL is passed as the first argument of the sync task.
                    new HttpAsyncTaskForSyncing(EditPurchaseVoucherActivity.this).execute(result.Key, null, null);
                }
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
