/*
 * Shows a saved items-performance report read from the file named by the FilePath intent extra. It
 * lists the report's items with a formatted total and a row count, and can share the report as a
 * PDF. Tapping a row starts a two-stage chain of AsyncTasks: the first sends a test request to a
 * first data service and, if that fails, to a second one; the second stage posts a stock request
 * to the service that answered and opens a drill-down screen with the raw response. The intent
 * extras SID, FilePath, Mode, StoreCode and Unit drive most of the work. The report field, set
 * while the list is populated, is read later by the stock request and by the PDF export.
 */
package activities;

import adapters.ItemsPerformanceAdapter;

import aloof.peddle.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import business.Configuration;
import business.MobileCompanyFull;
import business.MobileReports;

import com.google.android.gms.ads.AdSize;

import controls.ListViewEx;

import entities.EKeyValuePairEx;
import entities.EMobileCompanyFull;
import entities.EMobileItem1;
import entities.EMobileItemsPerformance;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

import requests.GetGodownStockStatusRequest;
import requests.StockLedgerMcWiseRequest;
import requests.TestConnectionRequest;

import responses.ItemsPerformanceResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

/**
 * Builds on ActivityBase, whose helpers (cache, serializeData, deserializeData, showMessageBox,
 * navigateFromRightToLeft and the senders) are used throughout. Most entry points here catch every
 * exception, log it and show its message in a box rather than let it escape.
 */
public class ItemsPerformanceDataActivity extends ActivityBase {

    /**
     * Created at the start of loadData and used to read the report file and to build the PDF.
     * onDestroy releases it, and it can still be null there if onCreate failed before loadData
     * ran.
     */
    MobileReports bal;
    /**
     * Non-null once populateReport has run, because missing parts are replaced with empty objects
     * there. Its ToDateString dates the stock request, and shareReport exports the whole object.
     */
    EMobileItemsPerformance report;
    TextView lblTotalAmount;
    TextView lblCount;
    ListViewEx lstData;
    /**
     * Backs lstData; onItemClick reads the tapped row from it by list position.
     */
    ItemsPerformanceAdapter adapter;
    /**
     * Anonymous listener that also owns the drill-down chain. Its item field is shared by the four
     * nested AsyncTask classes, and as inner classes they reach the activity's intent, cache and
     * message boxes directly.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        // The tapped item, named on the drill screen.
        EMobileItem1 item;

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                // item must be set before the task below is built, because that task copies item
                // in a field initializer when it is constructed.
                item = adapter.getItem(i);
                // The code is turned into text here and parsed back to a long when the stock
                // request is built, so a Code of 42 travels as "42" and returns as 42.
                getStockStatusReportForAllMc(String.valueOf(item.Code));
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
        // The three null arguments are ignored, because doInBackground of the probe task picks its
        // own URLs from Configuration.
        public void getStockStatusReportForAllMc(String val) throws Exception {
            try {
                HttpAsyncTaskForStockStatusReportForAllMc task = new HttpAsyncTaskForStockStatusReportForAllMc(ItemsPerformanceDataActivity.this, val);
                task.execute(new String[]{null, null, null});
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        private void getStockStatusReportDataForAllMc(String url, String itemCode) throws JSONException {
            // SID must hold a decimal long. A missing or malformed value throws
            // NumberFormatException, which reaches the catch in the probe task's onPostExecute and
            // is shown as a message.
            long companyId = Long.parseLong(getIntent().getStringExtra("SID"));

            GetGodownStockStatusRequest request = new GetGodownStockStatusRequest();
            request.CompanyID = companyId;
            request.ItemCode = Long.parseLong(itemCode.toString());
            // The stock status is requested as of the loaded report's ToDateString, so this relies
            // on populateReport having set report.
            request.StatusDateString = report.ToDateString;

            // url is the base of whichever service passed the probe, so the stock call goes to the
            // same server that answered the test.
            url += "/StockAnalysisReport";

            String userInfo = cache.getUserInfo();
            String data = serializeData(request);

            HttpAsyncTaskForStockReportDataForAllMc task = new HttpAsyncTaskForStockReportDataForAllMc(ItemsPerformanceDataActivity.this);
            // The argument order of url, user info and body matches the array given to doHttpPost
            // for the probe, where the user info slot is null.
            task.execute(new String[]{url, userInfo, data});
        }

        // First stage of the all-items path: it checks that a data service answers and accepts
        // this console before any report data is requested.
        class HttpAsyncTaskForStockStatusReportForAllMc extends AsyncTask<String, Void, EKeyValuePairEx> {
            ProgressDialog progressDialog;
            Context context;
            String lblCode;

            /**
             * Copied when the task is constructed, right after onItemClick sets item. A later tap
             * that overwrites item therefore does not change which row this task finishes with.
             */
            EMobileItem1 tappedItem = item;

            public HttpAsyncTaskForStockStatusReportForAllMc(Context context, String val) {
                this.context = context;
                this.lblCode = val;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog cannot be dismissed by the user; only onPostExecute closes it, once
                // the probe is done.
                this.progressDialog = new ProgressDialog(context);
                this.progressDialog.setMessage("Connecting to server. Please wait...");
                this.progressDialog.setIndeterminate(false);
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }

            @Override
            protected EKeyValuePairEx doInBackground(String... args) {
                EKeyValuePairEx result = null;
                try {
                    // Result encoding read by onPostExecute: Key holds the base URL that answered
                    // with an acceptable code, or is empty. Value holds the probe HttpResult when
                    // a server replied with the identifier or timeout code, and is null when
                    // nothing usable came back.
                    result = new EKeyValuePairEx();

                    // Test connection
                    TestConnectionRequest request = new TestConnectionRequest();
                    request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                    String data = serializeData(request);

                    // Test c1 server
                    String baseUrl = Configuration.getDataService(ItemsPerformanceDataActivity.this, true);
                    // Get the HTTP connection timeout
                    int timeout = Configuration.getTimeOut(context, baseUrl + "/Test");

                    // The timeout is computed once from the first service's test URL and reused
                    // unchanged for the second service below.
                    HttpResult httpResult = ServiceHelper.doHttpPost(context, timeout, new String[]{baseUrl + "/Test", null, data});

                    // A zero Status counts as a received response. Any other value sends the probe
                    // on to the second service.
                    if (httpResult.Status == 0) // Got response from c1 server
                    {
                        try {
                            // A null parse result is replaced with a default response so that the
                            // code checks below cannot fail on null.
                            TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                            if (response == null) {
                                response = new TestConnectionResponse();
                            }

                            // Both codes keep the HttpResult in Value so that onPostExecute can
                            // later show the server's own message.
                            if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                                // Invalid or expired console
                                result.Key = "";
                                result.Value = httpResult;
                            } else {
                                // Got valid response from c1 server
                                result.Key = baseUrl;
                                result.Value = httpResult;
                            }
                        } catch (JSONException e) {
                            // Invalid response
                            result.Key = "";
                            result.Value = null;
                        }
                    } else {
                        // Test c2 server
                        baseUrl = Configuration.getDataService(ItemsPerformanceDataActivity.this, false);
                        // Here a parse failure is not caught locally. It falls to the outer catch,
                        // which gives the same result as an unreachable server: an empty key and a
                        // null value.
                        httpResult = ServiceHelper.doHttpPost(context, timeout, new String[]{baseUrl + "/Test", null, data});

                        if (httpResult.Status == 0) // Got response from c2 server
                        {
                            TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                            if (response == null) {
                                response = new TestConnectionResponse();
                            }

                            if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                                // Invalid or expired console
                                result.Key = "";
                                result.Value = httpResult;
                            } else {
                                // Got valid response from c2 server
                                result.Key = baseUrl;
                                result.Value = httpResult;
                            }
                        } else {
                            // Could not connect to any server.
                            result.Key = "";
                            result.Value = null;
                        }
                    }
                } catch (Exception e) {
                    // Any other failure, such as a network exception, is reported the same way as
                    // having no connection.
                    result.Key = "";
                    result.Value = null;
                }

                return result;
            }

            @Override
            protected void onPostExecute(EKeyValuePairEx result) {
                super.onPostExecute(result);

                // Dismissed before any result handling, so the dialog closes even if the handling
                // below throws.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    // An empty key means no usable service. Whether Value is null then decides
                    // between the generic message and the server's own message.
                    if (result.Key.isEmpty()) {
                        // No internet connection
                        if (result.Value == null) {
                            showMessageBox("Could not connect to server.");
                        } else {
                            HttpResult httpResult = (HttpResult) result.Value;

                            // The probe body is parsed again here, because Value carries only the
                            // raw HttpResult and not the parsed response.
                            TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                            if (response == null) {
                                response = new TestConnectionResponse();
                            }

                            // Only a false Status combined with one of the two codes raises an
                            // error. The throw sends the server's Message to the catch below,
                            // which logs and shows it; any other combination ends with nothing
                            // shown.
                            if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                                throw new Exception(response.Message);
                            } else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                                throw new Exception(response.Message);
                            }
                        }
                    } else {
                        String baseUrl = result.Key;
                        String itemCode = lblCode;
                        // Restores the shared item from this task's copy. The next task's field
                        // initializer reads item when it is constructed and must see the row that
                        // started this chain, even if another tap changed item in the meantime.
                        item = tappedItem;
                        getStockStatusReportDataForAllMc(baseUrl, itemCode);
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        }

        // Second stage of the all-items path: it posts the prepared stock request and, when the
        // request succeeds, opens DrillForAllMc.
        class HttpAsyncTaskForStockReportDataForAllMc extends AsyncTask<String, Void, TaskResult> {
            Context context;

            /**
             * Copied at construction from item, which the first stage has just restored to the
             * tapped row.
             */
            EMobileItem1 tappedItem = item;

            public HttpAsyncTaskForStockReportDataForAllMc(Context context) {
                this.context = context;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected TaskResult doInBackground(String... args) {
                TaskResult result = null;

                try {
                    result = new TaskResult();
                    // Get the HTTP connection timeout
                    int timeout = Configuration.getTimeOut(context, args[0]);

                    // args is url, user info and body as assembled by
                    // getStockStatusReportDataForAllMc, passed straight to the HTTP helper.
                    HttpResult httpResult = ServiceHelper.doHttpPost(context, timeout, args);
                    // On success the body text is kept as Response for the next screen. On failure
                    // the helper's Message becomes the text shown to the user.
                    if (httpResult.Status == 0) {
                        result.Status = httpResult.Status;
                        result.Response = httpResult.Message;
                        result.Message = "Report generated successfully.";
                    } else {
                        result.Status = httpResult.Status;
                        result.Message = httpResult.Message;
                    }
                } catch (Exception e) {
                    // Status 1 marks a local failure, so onPostExecute takes the message branch.
                    result.Status = 1;
                    result.Message = e.getMessage();
                }

                return result;
            }

            @Override
            protected void onPostExecute(TaskResult result) {
                super.onPostExecute(result);

                try {
                    // The drill-down opens only on status 0. A nonzero status opens nothing and
                    // shows the failure message.
                    if (result.Status == 0) {

                        // SID is parsed and turned back into text, so a value such as "007"
                        // reaches the next screen as "7". A non-number throws before any screen
                        // opens.
                        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
                        // If the StoreCode extra is absent, String.valueOf turns it into the text
                        // "null". The value is forwarded under the key ItemsGroup.
                        String storeCode = String.valueOf(getIntent().getStringExtra("StoreCode"));

                        // Open the drill-down report
                        Intent intent = new Intent(getApplicationContext(), DrillForAllMc.class);
                        intent.putExtra("SID", String.valueOf(companyId));
                        intent.putExtra("ItemsGroup", storeCode);
                        intent.putExtra("Stock_response", result.Response);
                        // Code, name and unit come from tappedItem rather than the shared field,
                        // so the drill-down describes the row that was actually tapped.
                        intent.putExtra("ItemCode", String.valueOf(tappedItem.Code));
                        intent.putExtra("ItemName", tappedItem.ItemName);
                        intent.putExtra("UnitName", tappedItem.UnitName);

                        navigateFromRightToLeft(intent, false);
                    } else {
                        showMessageBox(result.Message);
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        }

        // Same probe-then-request chain as the all-items path, but it ends at DrillMcWise, and its
        // probe task keeps no copy of item.
        public void getStockStatusReportMcWise(String val) throws Exception {
            try {
                HttpAsyncTaskForStockStatusReportMcWise task = new HttpAsyncTaskForStockStatusReportMcWise(ItemsPerformanceDataActivity.this, val);
                task.execute(new String[]{null, null, null});
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        private void getStockStatusReportDataMcWise(String url, String itemCode) throws JSONException {
            // Same SID rule as the all-items request: a missing or non-numeric value throws and is
            // shown by the caller's catch.
            long companyId = Long.parseLong(getIntent().getStringExtra("SID"));

            getIntent().getStringExtra("Date");
            getIntent().getStringExtra("StoreCode");
            String unitType = getIntent().getStringExtra("Unit");

            StockLedgerMcWiseRequest request = new StockLedgerMcWiseRequest();
            request.CompanyID = companyId;
            // The Unit extra must be a decimal in byte range, -128 to 127. For example, "2"
            // passes, while "300" or a missing value throws NumberFormatException, which the probe
            // task's catch logs and shows.
            request.UnitType = Byte.parseByte(unitType);

            // Sent to the StockLedgerMcWise endpoint of the service that passed the probe.
            url += "/StockLedgerMcWise";

            String userInfo = cache.getUserInfo();
            String data = serializeData(request);

            HttpAsyncTaskForStockReportDataMcWise task = new HttpAsyncTaskForStockReportDataMcWise(ItemsPerformanceDataActivity.this);
            task.execute(new String[]{url, userInfo, data});
        }

        // Probe task for the DrillMcWise path. Its request, fallback order and Key/Value result
        // encoding are the same as in HttpAsyncTaskForStockStatusReportForAllMc.
        class HttpAsyncTaskForStockStatusReportMcWise extends AsyncTask<String, Void, EKeyValuePairEx> {
            ProgressDialog progressDialog;
            Context context;
            String lblCode;

            public HttpAsyncTaskForStockStatusReportMcWise(Context context, String val) {
                this.context = context;
                this.lblCode = val;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The dialog cannot be dismissed by the user and stays up until onPostExecute
                // closes it.
                this.progressDialog = new ProgressDialog(context);
                this.progressDialog.setMessage("Connecting to server. Please wait...");
                this.progressDialog.setIndeterminate(false);
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }

            @Override
            protected EKeyValuePairEx doInBackground(String... args) {
                EKeyValuePairEx result = null;
                try {
                    result = new EKeyValuePairEx();

                    // Test connection
                    TestConnectionRequest request = new TestConnectionRequest();
                    request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                    String data = serializeData(request);

                    // Test c1 server
                    String baseUrl = Configuration.getDataService(ItemsPerformanceDataActivity.this, true);
                    // Get the HTTP connection timeout
                    int timeout = Configuration.getTimeOut(context, baseUrl + "/Test");

                    // The first service is tried first, with the timeout taken from its test URL;
                    // that timeout is also reused for the second service.
                    HttpResult httpResult = ServiceHelper.doHttpPost(context, timeout, new String[]{baseUrl + "/Test", null, data});

                    if (httpResult.Status == 0) // Got response from c1 server
                    {
                        try {
                            TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                            if (response == null) {
                                response = new TestConnectionResponse();
                            }

                            if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                                // Invalid or expired console
                                result.Key = "";
                                result.Value = httpResult;
                            } else {
                                // Got valid response from c1 server
                                result.Key = baseUrl;
                                result.Value = httpResult;
                            }
                        } catch (JSONException e) {
                            // Invalid response
                            result.Key = "";
                            result.Value = null;
                        }
                    } else {
                        // Test c2 server
                        baseUrl = Configuration.getDataService(ItemsPerformanceDataActivity.this, false);
                        // As in the other probe task, a parse failure on this branch is handled by
                        // the outer catch and yields an empty key and a null value.
                        httpResult = ServiceHelper.doHttpPost(context, timeout, new String[]{baseUrl + "/Test", null, data});

                        if (httpResult.Status == 0) // Got response from c2 server
                        {
                            TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                            if (response == null) {
                                response = new TestConnectionResponse();
                            }

                            if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                                // Invalid or expired console
                                result.Key = "";
                                result.Value = httpResult;
                            } else {
                                // Got valid response from c2 server
                                result.Key = baseUrl;
                                result.Value = httpResult;
                            }
                        } else {
                            // Could not connect to any server.
                            result.Key = "";
                            result.Value = null;
                        }
                    }
                } catch (Exception e) {
                    result.Key = "";
                    result.Value = null;
                }

                return result;
            }

            @Override
            protected void onPostExecute(EKeyValuePairEx result) {
                super.onPostExecute(result);

                // Closed before handling, so the dialog goes away even if the code below throws.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    if (result.Key.isEmpty()) {
                        // No internet connection
                        if (result.Value == null) {
                            showMessageBox("Could not connect to server.");
                        } else {
                            HttpResult httpResult = (HttpResult) result.Value;

                            TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                            if (response == null) {
                                response = new TestConnectionResponse();
                            }

                            // Only a false Status with one of the two codes shows the server's
                            // message through the catch below; any other combination shows
                            // nothing.
                            if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                                throw new Exception(response.Message);
                            } else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                                throw new Exception(response.Message);
                            }
                        }
                    } else {
                        String baseUrl = result.Key;
                        String itemCode = lblCode;
                        // itemCode is passed along, while the ledger request is built from SID and
                        // Unit.
                        getStockStatusReportDataMcWise(baseUrl, itemCode);
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        }

        // Second stage of the DrillMcWise path: it posts the ledger request and opens the result
        // screen on success.
        class HttpAsyncTaskForStockReportDataMcWise extends AsyncTask<String, Void, TaskResult> {
            Context context;

            public HttpAsyncTaskForStockReportDataMcWise(Context context) {
                this.context = context;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected TaskResult doInBackground(String... args) {
                TaskResult result = null;

                try {
                    result = new TaskResult();
                    // Get the HTTP connection timeout
                    int timeout = Configuration.getTimeOut(context, args[0]);

                    // args is url, user info and body as built by getStockStatusReportDataMcWise.
                    HttpResult httpResult = ServiceHelper.doHttpPost(context, timeout, args);
                    if (httpResult.Status == 0) {
                        result.Status = httpResult.Status;
                        result.Response = httpResult.Message;
                        result.Message = "Report generated successfully.";
                    } else {
                        result.Status = httpResult.Status;
                        result.Message = httpResult.Message;
                    }
                } catch (Exception e) {
                    // Status 1 marks a local failure, and the exception's message becomes the text
                    // shown.
                    result.Status = 1;
                    result.Message = e.getMessage();
                }

                return result;
            }

            @Override
            protected void onPostExecute(TaskResult result) {
                super.onPostExecute(result);

                try {
                    // SID is parsed before the status check. A bad SID is therefore reported in
                    // place of the request's own failure message.
                    long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
                    // A failed request is turned into an exception, so the same catch logs it and
                    // shows its message and no screen opens.
                    if (result.Status != 0)
                        throw new Exception(result.Message);

                    // Open the drill-down report
                    Intent intent = new Intent(getApplicationContext(), DrillMcWise.class);
                    // The raw response text is handed to the drill-down screen.
                    intent.putExtra("response_for_particular_mc", result.Response);
                    // SID is parsed and turned back into text, the same as on the all-items path.
                    intent.putExtra("SID", String.valueOf(companyId));

                    navigateFromRightToLeft(intent, false);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        try {
            // The base class is torn down first, and bal is released only if loadData created it.
            super.onDestroy();

            if (bal != null) {
                bal.destroy();
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the base class's close rather than the default back handling.
        super.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Mode is parsed with Boolean.parseBoolean, so only the text "true", in any letter case,
        // picks report_action_menu. A missing or any other value picks report_action_menu_1.
        if (Boolean.parseBoolean(getIntent().getStringExtra("Mode"))) {
            inflater.inflate(R.menu.report_action_menu, menu);
        } else {
            inflater.inflate(R.menu.report_action_menu_1, menu);
        }


        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        try {

            // Both mode items only report the current mode, as ONLINE or OFFLINE, decided by the
            // same Mode extra that chose the menu; they do not switch it.
            if (item.getItemId() == R.id.offline_menu || item.getItemId() == R.id.online_menu) {
                showMessageBox(String.format("You are seeing %s report.", Boolean.parseBoolean(getIntent().getStringExtra("Mode")) ? "Online".toUpperCase() : "Offline".toUpperCase()));

            } else {
                optionMenuClick(item.getItemId());
            }
            result = true;
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());

            // After a failure, the base handler decides the return value instead of the fixed
            // true.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The base class's two-argument onCreate sets the layout, so the views looked up below
            // exist.
            super.onCreate(savedInstanceState, R.layout.inv_items_performnce_data_screen);

            // An ad banner goes into adContainer before the report views are filled.
            loadAds(findViewById(R.id.adContainer), R.string.stock_analysis_screen_ad_unit_id, AdSize.SMART_BANNER);

            lblTotalAmount = (TextView) findViewById(R.id.lblTotalAmount);
            lblCount = (TextView) findViewById(R.id.lblCount);
            lstData = (ListViewEx) findViewById(R.id.lstData);

            // Must run after the three views are assigned, because populateReport writes to all of
            // them.
            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void loadData() throws Exception {
        ItemsPerformanceResponse response = null;
        // bal is assigned before the file check, so onDestroy still releases it when no file is
        // given.
        bal = new MobileReports(this);

        String filePath = getIntent().getStringExtra("FilePath");
        // With no FilePath, or an empty one, response stays null and an empty report is shown.
        if (filePath != null && !filePath.isEmpty()) {
            String data = bal.load(filePath);
            response = deserializeData(data, ItemsPerformanceResponse.class);
        }

        populateReport(response);
    }

    private void populateReport(ItemsPerformanceResponse response) {
        // Missing parts are replaced with empty objects, so report is non-null for the total
        // label, the adapter, the stock request and the PDF export.
        if (response == null) {
            response = new ItemsPerformanceResponse();
        }
        if (response.ItemsPerformance == null) {
            response.ItemsPerformance = new EMobileItemsPerformance();
        }
        if (response.ItemsPerformance == null) {
            response.ItemsPerformance.Items = new ArrayList<>();
        }

        report = response.ItemsPerformance;

        MobileCompanyFull dal = new MobileCompanyFull(this);

        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));

        // The company is looked up by the cached user id and SID. Its country code formats numbers
        // here and in shareReport.
        EMobileCompanyFull company = dal.getCompany(cache.getUserId(), companyId);

        // TotalAmount is formatted by the country-aware three-decimal helper.
        lblTotalAmount.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalAmount));

        // The count is the number of loaded item rows, or "0" when the list is absent.
        if (report.Items != null) {
            lblCount.setText(String.valueOf(report.Items.size()));
        } else {
            lblCount.setText("0");
        }

        // The adapter gets the same country code, so row amounts are formatted the same way as the
        // total.
        adapter = new ItemsPerformanceAdapter(this, report.Items, company.CountryCode);
        lstData.setAdapter(adapter);

        // Attached last, once adapter is set, because onItemClick reads rows from adapter.
        lstData.setOnItemClickListener(onItemClickListener);
    }

    private void optionMenuClick(int menuItemId) {
        try {
            // The three sharing ids all go to shareReport, which chooses the channel by the same
            // id. print only shows a toast, and any other id does nothing.
            switch (menuItemId) {
                case R.id.email: {
                    shareReport(menuItemId);
                }
                break;
                case R.id.whatsapp: {
                    shareReport(menuItemId);
                }
                break;
                case R.id.whatsappb: {
                    shareReport(menuItemId);
                }
                break;
                case R.id.print: {
                    showMessageToast("Coming soon...");
                }
                break;
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Builds a new PDF of the current report on each share, then hands the file to the sender that
     * matches menuItemId.
     */
    private void shareReport(int menuItemId) throws Exception {
        MobileCompanyFull dal = new MobileCompanyFull(this);

        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));

        EMobileCompanyFull company = dal.getCompany(cache.getUserId(), companyId);
        // createPdf returns a file path, which each sender below wraps in a File.
        String path = bal.createPdf(report, company.CountryCode);

        switch (menuItemId) {
            case R.id.email: {
                // The first argument is left empty, the subject is Items Performance, and the PDF
                // is attached.
                sendEmail("", "Items Performance", "PFA", new File(path));
            }
            break;
            case R.id.whatsapp: {
                sendWhatsApp(new File(path));
            }
            break;
            case R.id.whatsappb: {
                sendWhatsAppB(new File(path));
            }
            break;
        }
    }
}
