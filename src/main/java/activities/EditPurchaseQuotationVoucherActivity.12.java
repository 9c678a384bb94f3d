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

public class EditPurchaseQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    // Tests the server connection, picks a data service, and starts syncing against it.
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog myProgress;
        Context context;

        public HttpAsyncTask(Context context){
            this.context=context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgress = new ProgressDialog(this.context);
            myProgress.setMessage("Connecting to server. Please wait...");
            myProgress.setIndeterminate(false);
            myProgress.setCancelable(false);
            myProgress.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... p) {
            // Key and Value form the result contract: an empty Key means failure; a null Value
            // means no usable reply; a non-null Value holds a rejected reply for onPostExecute to
            // report.
            EKeyValuePairEx result1=null;
            try{
                result1=new EKeyValuePairEx();
                TestConnectionRequest taskRequest = new TestConnectionRequest();
                taskRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                String jsonRequest = EditPurchaseQuotationVoucherActivity.this.serializeData(taskRequest);

                String prodWebService = Configuration.getDataService(EditPurchaseQuotationVoucherActivity.this, true);
                int timeout = Configuration.getTimeOut(this.context, prodWebService + "/Test");
                HttpResult result2 = ServiceHelper.doHttpPost(this.context, timeout, new String[]{prodWebService + "/Test", null, jsonRequest});
                // Only Status 0 is parsed as a reply; any other status moves on to the alternate
                // service.
                if (result2.Status == 0) {
                    try {
                        TestConnectionResponse taskResponse1 = EditPurchaseQuotationVoucherActivity.this.deserializeData(result2.Message, TestConnectionResponse.class);
                        // An empty reply is replaced with a default object so the Code checks
                        // below still run.
                        if (taskResponse1 == null)
                            taskResponse1 = new TestConnectionResponse();
                        // Codes 403 and 408 count as a rejection even though the call completed,
                        // so the service is not chosen.
                        if (taskResponse1.Code == 403 || taskResponse1.Code==408) {
                            result1.Key="";
                            result1.Value=result2;
                        } else{
                            result1.Key=prodWebService;
                            result1.Value=result2;
                        }
                    } catch (JSONException ex1) {
                        result1.Key="";
                        result1.Value=null;
                    }
                } else {
                    // Fall back to the alternate data service
                    String testWebService = Configuration.getDataService(EditPurchaseQuotationVoucherActivity.this, false);
                    // This reuses the timeout looked up for the primary URL.
                    HttpResult result3 = ServiceHelper.doHttpPost(this.context, timeout, new String[]{testWebService + "/Test", null, jsonRequest});
                    if (result3.Status == 0) {
                        // A JSONException here is caught by the outer handler, which gives the
                        // same empty result.
                        TestConnectionResponse taskResponse1 = EditPurchaseQuotationVoucherActivity.this.deserializeData(result3.Message, TestConnectionResponse.class);
                        if (taskResponse1 == null)
                            taskResponse1 = new TestConnectionResponse();
                        if (taskResponse1.Code == 403 || taskResponse1.Code==408) {
                            result1.Key="";
                            result1.Value=result3;
                        } else{
                            result1.Key=testWebService;
                            result1.Value=result3;
                        }
                    } else {
                        result1.Key="";
                        result1.Value=null;
                    }
                }
            }
            catch(Exception e){
                result1.Key="";
                result1.Value=null;
            }
            return result1;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);
            // The dialog is closed before the result is handled, so a failure message is not shown
            // behind it.
            if (myProgress != null && myProgress.isShowing()) {
                myProgress.dismiss();
            }
            try {
                if(result.Key.isEmpty()) {
                    if(result.Value==null)
                        showMessageBox("Could not connect to server.");
                    else {
                        HttpResult result2=(HttpResult)result.Value;
                        TestConnectionResponse taskResponse1 = EditPurchaseQuotationVoucherActivity.this.deserializeData(result2.Message, TestConnectionResponse.class);
                        if (taskResponse1 == null)
                            taskResponse1 = new TestConnectionResponse();
                        // A message is shown only when Status is false with code 403 or 408; other
                        // rejected replies show nothing.
                        if (!taskResponse1.Status && taskResponse1.Code == 403)
                            throw new Exception(taskResponse1.Message);
                        else if (!taskResponse1.Status && taskResponse1.Code == 408)
                            throw new Exception(taskResponse1.Message);
                    }
                } else{
                    HttpAsyncTaskForSyncing taskForSyncing=new HttpAsyncTaskForSyncing(EditPurchaseQuotationVoucherActivity.this);
                    // The chosen service URL goes in as the first parameter of the sync task.
                    taskForSyncing.execute(new String[]{result.Key,null,null});
                }
            }catch(Exception ex){
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
