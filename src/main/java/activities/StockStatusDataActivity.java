/*
 * Shows a stock status report read from a saved JSON file named in the launching intent, with a
 * total quantity, an item count and one list row per stock, formatted by the company's country
 * code. loadData creates bal and calls populateReport, which sets report, adapter and the row
 * click listener; all later actions read these fields. Tapping a row first runs a test connection
 * in the background, trying one data service and then a second one. If a service answers, the
 * tapped item is requested. A storeCode of zero requests godown stock status and opens
 * DrillForAllMc; any other storeCode requests an item ledger for that godown and opens
 * ItemLedgerDataActivity. Both results are saved through bal before the next screen opens. The
 * action bar turns the current report into a PDF and shares it.
 */
package activities;

import adapters.StockStatusAdapter;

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
import entities.EMobileReport;
import entities.EMobileStock;
import entities.EMobileStockStatus;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;

import requests.GetGodownStockStatusRequest;
import requests.ItemLedgerRequest;
import requests.TestConnectionRequest;

import responses.GetGodownStockStatusResponse;
import responses.ItemLedgerResponse;
import responses.StockStatusResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

/**
 * Every intent extra this screen reads is a string: Mode, FilePath, StoreCode, SID and BegFY.
 * Numeric extras are parsed when they are used.
 */
public class StockStatusDataActivity extends ActivityBase{

    //region Variables
    MobileReports bal;
    /**
     * Shows report.TotalQuantity rounded by Utility.roundOff3Decimal for the company's country
     * code.
     */
    TextView lblTotalQuantity;
    /**
     * Shows report.ItemCount as plain text.
     */
    TextView lblCount;
    ListViewEx lstData;
    /**
     * Set only by populateReport and never null after it runs. Its date, unit type and stock
     * quantity are copied into the drill-down requests, and shareReport renders it to PDF.
     */
    EMobileStockStatus report;
    /**
     * Parsed from the StoreCode extra in loadData. Zero selects the godown stock status
     * drill-down; any other value selects the item ledger for that godown.
     */
    long  storeCode;
    /**
     * Wraps report.Stocks. The row click listener looks up tapped positions through it.
     */
    StockStatusAdapter adapter;
    //endregion

    //region Base Methods
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // bal stays null if onCreate fails before loadData runs, so the check keeps onDestroy
            // from throwing in that case.
            if (bal != null) {
                bal.destroy();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed()
    {
        super.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        // Boolean.parseBoolean is true only for "true" in any letter case. A missing Mode extra,
        // or any other text, inflates report_action_menu_1.
        if (Boolean.parseBoolean(getIntent().getStringExtra("Mode")))
            menuInflater.inflate(R.menu.report_action_menu, menu);
        else
            menuInflater.inflate(R.menu.report_action_menu_1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            switch (item.getItemId())
            {
                // The online and offline items do nothing except report the mode the screen was
                // opened in. For example, Mode "true" shows "You are seeing ONLINE report."
                case R.id.online_menu:
                case R.id.offline_menu: {
                    showMessageBox(String.format("You are seeing %s report.", Boolean.parseBoolean(getIntent().getStringExtra("Mode"))
                            ? "Online".toUpperCase() : "Offline".toUpperCase()));
                    return true;
                }
                default:
                    // Every other item, including print and the share targets, goes to
                    // optionMenuClick. The method then returns true whether or not the id matched.
                    optionMenuClick(item.getItemId());
            }
            return true;
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
            // If showing the mode message or handling the item throws, the error is logged and
            // shown, and the base class decides the return value.
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_stock_status_data_screen);
            // The banner goes into adContainer, using this screen's own ad unit id.
            super.loadAds(findViewById(R.id.adContainer), R.string.stock_status_screen_ad_unit_id, AdSize.SMART_BANNER);
            lblTotalQuantity = (TextView) findViewById(R.id.lblTotalQuantity);
            lblCount = (TextView) findViewById(R.id.lblCount);
            lstData = (ListViewEx) findViewById(R.id.lstData);
            // Must run after the three views are found, because populateReport writes to them.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    //endregion

    //region Private Methods
    private void loadData() throws Exception {
        // bal is created before the file is read. onDestroy, shareReport and both
        // saveOfflineReport overloads depend on it.
        bal = new MobileReports(this);
        Intent intent = getIntent();
        String path = intent.getStringExtra("FilePath");
        // Long.parseLong throws NumberFormatException for a missing or non-numeric StoreCode.
        // onCreate catches it and shows the message, and the list is never filled.
        storeCode = Long.parseLong(intent.getStringExtra("StoreCode"));
        StockStatusResponse data = null;
        // With no FilePath, data stays null and populateReport shows an empty report.
        if (path != null && !path.isEmpty())
        {
            String json = bal.load(path);
            // The file's text must deserialize to a StockStatusResponse. A parse error propagates
            // to onCreate.
            data = deserializeData(json, StockStatusResponse.class);
        }
        populateReport(data);
    }

    private void populateReport(StockStatusResponse data) {
        // These three null checks guarantee report and report.Stocks exist, so the labels and the
        // adapter show zeros and an empty list instead of failing on a missing file or a partial
        // response.
        if (data == null)
            data = new StockStatusResponse();
        if (data.StockStatus == null)
            data.StockStatus = new EMobileStockStatus();
        if (data.StockStatus.Stocks == null)
            data.StockStatus.Stocks = new ArrayList<>();
        report = data.StockStatus;
        MobileCompanyFull companyFull = new MobileCompanyFull(StockStatusDataActivity.this);
        // SID holds the company id. It is parsed again wherever needed rather than being stored in
        // a field.
        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
        // The company is looked up for the cached user. Its CountryCode drives the number
        // formatting in the total label, in the adapter rows and in the PDF.
        EMobileCompanyFull company = companyFull.getCompany(cache.getUserId(), companyId);
        lblTotalQuantity.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalQuantity));
        lblCount.setText(String.valueOf(report.ItemCount));
        adapter = new StockStatusAdapter(this, report.Stocks,  company.CountryCode);
        lstData.setAdapter(adapter);
        // The listener is attached only after the adapter exists, so a click always finds an
        // adapter to read from.
        lstData.setOnItemClickListener(onItemClickListener);
    }

    //endregion

    //region List Event
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            try {
                // Positions map straight onto report.Stocks through the adapter.
                EMobileStock item = adapter.getItem(position);
                // Zero means all godowns, so the godown-wise stock status is requested. Otherwise
                // the ledger of the one godown named by StoreCode is requested.
                if (storeCode == 0)
                    getStockStatusReportForAllMc(item);
                else
                    getStockStatusReportMcWise(item);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    //endregion

    //region Action Bar Events
    private void optionMenuClick(int itemId) {

        try {
            switch (itemId) {
                // Print only shows a toast; it does no work.
                case R.id.print:
                    showMessageToast("Coming soon...");
                    break;
                case R.id.email:
                // Email and both WhatsApp items share one PDF path; shareReport chooses the
                // channel from the id.
                case R.id.whatsapp:
                case R.id.whatsappb:
                    shareReport(itemId);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Builds a PDF of the currently shown report with bal.createPdf, formatted by the company's
     * country code, then hands the file to the channel matching the menu id. An id other than the
     * three cases creates the PDF but sends nothing.
     */
    private void shareReport(int itemId) throws Exception {
        MobileCompanyFull companyFull = new MobileCompanyFull(StockStatusDataActivity.this);
        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = companyFull.getCompany(cache.getUserId(), companyId);
        String path = bal.createPdf(report, company.CountryCode);
        switch (itemId) {
            case R.id.whatsapp:
                File media = new File(path);
                sendWhatsApp(media);
                break;
            case R.id.whatsappb:
                // media was declared in the whatsapp case. Java switch cases share one scope, so
                // the name is visible here but not assigned, and it must be set again.
                media = new File(path);
                sendWhatsAppB(media);
                break;
            case R.id.email:
                File attachment = new File(path);
                // Sends with an empty recipient, the subject "Stock Status" and the body "PFA",
                // with the PDF attached.
                sendEmail("", "Stock Status", "PFA", attachment);
                break;
        }
    }
    //endregion

    //region HttpAsyncTaskForStockStatusReportForAllMc
    class HttpAsyncTaskForStockStatusReportForAllMc extends AsyncTask<String, Void, EKeyValuePairEx> {
        Context context;
        ProgressDialog progressDialog;
        /**
         * The tapped row. It is carried through to getStockStatusReportDataForAllMc once a service
         * answers.
         */
        EMobileStock item;

        /**
         * context is this activity. It is used for the progress dialog and for Configuration and
         * ServiceHelper calls.
         */
        public HttpAsyncTaskForStockStatusReportForAllMc(Context context, EMobileStock item) {
            this.context = context;
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... param) {

            // Result contract: Key holds the accepted data service URL, or "" on failure. When Key
            // is "", Value holds the HttpResult if the server answered with the invalid identifier
            // or proxy timeout code, and is null when no usable answer came back.
            EKeyValuePairEx result = null;

            try {
                result = new EKeyValuePairEx();

                TestConnectionRequest testConnectionRequest = new TestConnectionRequest();
                // The test body carries only the console identifier.
                testConnectionRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                TestConnectionResponse testConnectionResponse;
                String body = serializeData(testConnectionRequest);

                // The true variant of getDataService is tried first. The false variant is used
                // only when this first post returns a non-zero status.
                String dataService = Configuration.getDataService(StockStatusDataActivity.this, true);
                // The timeout is looked up for the first test URL and is reused for the second
                // post.
                int timeOut = Configuration.getTimeOut(context, dataService + "/Test");
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut,
                        new String[]{dataService + "/Test", null, body});
                if (httpResult.Status == 0) {
                    try {
                        testConnectionResponse = deserializeData(httpResult.Message,
                                TestConnectionResponse.class);
                        if (testConnectionResponse == null)
                            testConnectionResponse = new TestConnectionResponse();
                        // Only these two codes reject the service, and the response is kept so
                        // onPostExecute can show its message. Any other code accepts the service,
                        // including the default code of a freshly built response when the body
                        // deserialized to null.
                        if (testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = dataService;
                            result.Value = httpResult;
                        }
                    } catch (JSONException je) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    dataService = Configuration.getDataService(StockStatusDataActivity.this, false);
                    httpResult = ServiceHelper.doHttpPost(context, timeOut,
                            new String[]{dataService + "/Test", null, body});
                    // A second parse failure is not caught here. The outer catch gives it the same
                    // "" and null result.
                    if (httpResult.Status == 0) {
                        testConnectionResponse = deserializeData(httpResult.Message,
                                TestConnectionResponse.class);
                        if (testConnectionResponse == null)
                            testConnectionResponse = new TestConnectionResponse();
                        if (testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = dataService;
                            result.Value = httpResult;
                        }
                    } else {
                        result.Key = "";
                        result.Value = null;
                    }
                }
            } catch (Exception ex) {
                // Any failure while serializing, configuring or posting ends as "Could not connect
                // to server." in onPostExecute.
                result.Key = "";
                result.Value = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            // The dialog is dismissed before the result is examined, so it closes on every
            // outcome, including exceptions below.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // An empty Key means no service was accepted. A null Value then means nothing
                // usable was received.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        StockStatusDataActivity.this.showMessageBox("Could not connect to server.");
                    } else if (result.Value != null) {
                        // The stored body is deserialized again here to reach its Status and
                        // Message.
                        HttpResult httpResult = (HttpResult) result.Value;
                        TestConnectionResponse testConnectionResponse = deserializeData(httpResult.Message,
                                TestConnectionResponse.class);
                        if (testConnectionResponse == null)
                            testConnectionResponse = new TestConnectionResponse();
                        // Each throw is caught below, which logs it and shows the server's
                        // message. A response with Status true, or with another code, shows
                        // nothing and the tap does nothing more.
                        if (!testConnectionResponse.Status && testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(testConnectionResponse.Message);
                        } else if (!testConnectionResponse.Status && testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(testConnectionResponse.Message);
                        }
                    }
                } else {
                    // The item request goes to the same service URL that passed the test.
                    StockStatusDataActivity.this.getStockStatusReportDataForAllMc(result.Key, item);
                }

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    public void getStockStatusReportForAllMc(EMobileStock item) throws Exception {
        try {
            HttpAsyncTaskForStockStatusReportForAllMc task = new HttpAsyncTaskForStockStatusReportForAllMc(this, item);
            // The three nulls are placeholders only; doInBackground builds its own test request
            // and ignores param.
            task.execute(new String[]{null, null, null});
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }
    // endregion

    //region HttpAsyncTaskForStockReportDataForAllMc
    class HttpAsyncTaskForStockReportDataForAllMc extends AsyncTask<String, Void, TaskResult> {
        Context context;
        EMobileStock item;

        /**
         * This task shows no progress dialog of its own, because the test task's dialog has
         * already closed by the time it starts.
         */
        public HttpAsyncTaskForStockReportDataForAllMc(Context context, EMobileStock item) {
            this.context = context;
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected TaskResult doInBackground(String... param) {

            // param is url, userInfo and request body. param[0] selects the timeout, and the whole
            // array is handed to doHttpPost.
            TaskResult taskResult = null;
            try {

                taskResult = new TaskResult();
                int timeOut = Configuration.getTimeOut(this.context, param[0]);
                HttpResult httpResult = ServiceHelper.doHttpPost(this.context, timeOut, param);
                if (httpResult.Status == 0) {
                    // For the three-element array built by getStockStatusReportDataForAllMc,
                    // param.length - 1 is 2, which is the serialized request. It is kept so the
                    // saved report stores both request and response.
                    taskResult.Request = param[param.length - 1];
                    taskResult.Status = httpResult.Status;
                    taskResult.Response = httpResult.Message;
                    taskResult.Message = "Report generated successfully.";
                } else {
                    // A failed post keeps only its status and message, and Request and Response
                    // stay unset.
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = httpResult.Message;
                }
            } catch (Exception ex) {
                // Any exception is reported as status 1. onPostExecute shows the message of any
                // non-zero status.
                taskResult.Status = 1;
                taskResult.Message = ex.getMessage();
            }
            return taskResult;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            try {

                // Only a successful call saves and opens the report. Failures show their message.
                if (result.Status == 0) {
                    GetGodownStockStatusResponse response = deserializeData(result.Response,
                            GetGodownStockStatusResponse.class);
                    // If the response has no StockStatus, path is "" and showReport still opens
                    // the drill-down with that empty path.
                    String path = saveOfflineReport(result.Request, result.Response, response, item);
                    // The drill-down is opened in online mode with the file just saved.
                    showReport(true, path, item);
                } else {
                    showMessageBox(result.Message);
                }

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Combines the shown report's header (status date, unit type and stock quantity) with the
     * tapped item's code. It therefore relies on report having been set by populateReport.
     */
    private void getStockStatusReportDataForAllMc(String dataService, EMobileStock item) throws JSONException {

        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
        GetGodownStockStatusRequest request = new GetGodownStockStatusRequest();
        request.CompanyID = companyId;
        request.UserID = cache.getUserId();
        request.StatusDateString = report.StatusDateString;
        request.ItemCode = item.ItemCode;
        request.UnitType = report.UnitType;
        request.StockQuantity = report.StockQuantity;

        String url = dataService + "/GetGodownStockStatus";
        String userInfo = cache.getUserInfo();
        // The body is serialized here, on the main thread, before the task starts. A JSONException
        // propagates to the test task's catch block.
        String data = serializeData(request);
        HttpAsyncTaskForStockReportDataForAllMc task = new HttpAsyncTaskForStockReportDataForAllMc(this, item);
        // The order url, userInfo, data must match the way doInBackground reads param[0] and the
        // last element.
        task.execute(new String[]{url, userInfo, data});
    }

    /**
     * Saves the godown stock status result through bal.save and returns the path it gives back. It
     * returns "" when the response or its StockStatus is null. For example, UnitType 1 with
     * IncludeZeroStock false gives "Unit: Alt" and "Zero Stock: No"; any other UnitType gives
     * "Main".
     */
    private String saveOfflineReport(String request, String response, GetGodownStockStatusResponse data, EMobileStock item) throws Exception {
        if (data != null && data.StockStatus != null) {
            String filterText = String.format("Company: %s \nGodown: %s \nUnit: %s \nZero Stock: %s \nDate: %s",
                    data.StockStatus.CompanyName, data.StockStatus.GodownName, data.StockStatus.UnitType == 1 ? "Alt" : "Main",
                    data.StockStatus.IncludeZeroStock ? "Yes" : "No", data.StockStatus.StatusDateString);
            EMobileReport report = new EMobileReport();
            // Both overloads store the same Type and filter fields; they differ only in the filter
            // text.
            report.Type = 56;
            // The current godown filter (zero for all godowns) and the item code are stored as the
            // record's filter fields.
            report.FilterField1 = storeCode;
            report.FilterField2 = item == null ? 2 : item.ItemCode;
            report.FilterText = filterText;
            report.Request = request;
            report.Response = response;
            long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
            // The record is saved under the cached user and the SID company.
            return bal.save(cache.getUserId(), companyId, report);
        }
        return "";
    }

    /**
     * Overload for item ledger results, chosen by the static type of the deserialized response.
     * Its filter text has no zero stock line and uses the ledger's end date. It returns "" when
     * ItemLedger is null.
     */
    private String saveOfflineReport(String request, String response, ItemLedgerResponse data, EMobileStock item) throws Exception {
        if (data != null && data.ItemLedger != null) {
            String filterText = String.format("Company: %s \nGodown: %s \nUnit: %s  \nDate: %s",
                    data.ItemLedger.CompanyName, data.ItemLedger.GodownName, data.ItemLedger.UnitType == 1 ? "Alt" : "Main",
                    data.ItemLedger.ToDateString);
            EMobileReport report = new EMobileReport();
            report.Type = 56;
            report.FilterField1 = storeCode;
            report.FilterField2 = item == null ? 2 : item.ItemCode;
            report.FilterText = filterText;
            report.Request = request;
            report.Response = response;
            long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
            return bal.save(cache.getUserId(), companyId, report);
        }
        return "";
    }

    /**
     * Passes the saved file path plus the company, item code, item name and unit name as strings,
     * in the same string-extra style this screen reads. Mode is the text form of onLine.
     */
    private void showReport(boolean onLine, String path, EMobileStock item) {
        Intent intent = new Intent(getApplicationContext(), DrillForAllMc.class);
        intent.putExtra("Mode", String.valueOf(onLine));
        intent.putExtra("FilePath", path);
        intent.putExtra("SID", getIntent().getStringExtra("SID"));
        // item must be non-null here, because its fields are read directly.
        intent.putExtra("ItemCode", String.valueOf(item.ItemCode));
        intent.putExtra("ItemName", item.ItemName);
        intent.putExtra("UnitName", item.UnitName);
        navigateFromRightToLeft(intent, false);
    }
    //endregion

    //region HttpAsyncTaskForStockStatusReportMcWise
    class HttpAsyncTaskForStockStatusReportMcWise extends AsyncTask<String, Void, EKeyValuePairEx> {
        Context context;
        ProgressDialog progressDialog;
        EMobileStock item;

        /**
         * Same connection test as HttpAsyncTaskForStockStatusReportForAllMc, with the same result
         * contract. The only difference is that success continues to the item ledger request.
         */
        public HttpAsyncTaskForStockStatusReportMcWise(Context context, EMobileStock item) {
            this.context = context;
            this.item = item;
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
        protected EKeyValuePairEx doInBackground(String... param) {

            EKeyValuePairEx result = null;

            try {
                result = new EKeyValuePairEx();

                TestConnectionRequest testConnectionRequest = new TestConnectionRequest();
                testConnectionRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                TestConnectionResponse testConnectionResponse;
                String body = serializeData(testConnectionRequest);

                // The true variant is tried first; the false variant is used only when this post's
                // status is non-zero.
                String dataService = Configuration.getDataService(StockStatusDataActivity.this, true);
                int timeOut = Configuration.getTimeOut(context, dataService + "/Test");
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut,
                        new String[]{dataService + "/Test", null, body});
                if (httpResult.Status == 0) {
                    try {
                        testConnectionResponse = deserializeData(httpResult.Message,
                                TestConnectionResponse.class);
                        if (testConnectionResponse == null)
                            testConnectionResponse = new TestConnectionResponse();
                        // The invalid identifier and proxy timeout codes reject the service and
                        // keep the response for its message. Other codes accept dataService.
                        if (testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = dataService;
                            result.Value = httpResult;
                        }
                    } catch (JSONException je) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    dataService = Configuration.getDataService(StockStatusDataActivity.this, false);
                    httpResult = ServiceHelper.doHttpPost(context, timeOut,
                            new String[]{dataService + "/Test", null, body});
                    if (httpResult.Status == 0) {
                        testConnectionResponse = deserializeData(httpResult.Message,
                                TestConnectionResponse.class);
                        if (testConnectionResponse == null)
                            testConnectionResponse = new TestConnectionResponse();
                        if (testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = dataService;
                            result.Value = httpResult;
                        }
                    } else {
                        result.Key = "";
                        result.Value = null;
                    }
                }
            } catch (Exception ex) {
                // Any exception, including a parse error on the second service, ends as "Could not
                // connect to server."
                result.Key = "";
                result.Value = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            // Dismissed first, so no outcome leaves the dialog on screen.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        StockStatusDataActivity.this.showMessageBox("Could not connect to server.");
                    } else if (result.Value != null) {
                        HttpResult httpResult = (HttpResult) result.Value;
                        TestConnectionResponse testConnectionResponse = deserializeData(httpResult.Message,
                                TestConnectionResponse.class);
                        if (testConnectionResponse == null)
                            testConnectionResponse = new TestConnectionResponse();
                        // The thrown message is shown by the catch below. Other responses with an
                        // empty Key show nothing.
                        if (!testConnectionResponse.Status && testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(testConnectionResponse.Message);
                        } else if (!testConnectionResponse.Status && testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(testConnectionResponse.Message);
                        }
                    }
                } else {
                    // The ledger request goes to the service that passed the test.
                    StockStatusDataActivity.this.getStockStatusReportDataMcWise(result.Key, item);
                }

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    public void getStockStatusReportMcWise(EMobileStock item) throws Exception {
        try {
            HttpAsyncTaskForStockStatusReportMcWise task = new HttpAsyncTaskForStockStatusReportMcWise(this, item);
            // Placeholders only; doInBackground ignores param.
            task.execute(new String[]{null, null, null});
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }
    // endregion

    //region HttpAsyncTaskForStockReportDataMcWise
    class HttpAsyncTaskForStockReportDataMcWise extends AsyncTask<String, Void, TaskResult> {
        Context context;
        ProgressDialog progressDialog;
        EMobileStock item;

        public HttpAsyncTaskForStockReportDataMcWise(Context context, EMobileStock item) {
            this.context = context;
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike the all-godown data task, this one shows its own dialog, which stays up until
            // the ledger response is handled.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... param) {

            TaskResult taskResult = null;
            try {

                taskResult = new TaskResult();
                // The timeout is chosen by the ItemLedgerReport URL in param[0].
                int timeOut = Configuration.getTimeOut(this.context, param[0]);
                HttpResult httpResult = ServiceHelper.doHttpPost(this.context, timeOut, param);
                if (httpResult.Status == 0) {
                    // The last element is the serialized ItemLedgerRequest, which is stored with
                    // the saved report.
                    taskResult.Request = param[param.length - 1];
                    taskResult.Status = httpResult.Status;
                    taskResult.Response = httpResult.Message;
                    taskResult.Message = "Report generated successfully.";
                } else {
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = httpResult.Message;
                }
            } catch (Exception ex) {
                // Any exception becomes status 1, so onPostExecute shows its message instead of
                // opening the ledger.
                taskResult.Status = 1;
                taskResult.Message = ex.getMessage();
            }
            return taskResult;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            // The dialog closes before the result is handled, including on failure.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {

                // On success the ledger is saved offline and opened in online mode. Other statuses
                // show their message.
                if (result.Status == 0) {
                    ItemLedgerResponse response = deserializeData(result.Response,
                                ItemLedgerResponse.class);
                    // The ItemLedgerResponse overload saves the ledger; path is "" when the
                    // response has no ItemLedger.
                    String path = saveOfflineReport(result.Request, result.Response, response, item);
                    // SID is parsed and turned back into text, so the next screen gets the same
                    // company id.
                    long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
                    Intent intent = new Intent(getApplicationContext(), ItemLedgerDataActivity.class);
                    intent.putExtra("FilePath", path);
                    intent.putExtra("Mode", String.valueOf(true));
                    intent.putExtra("SID", String.valueOf(companyId));
                    intent.putExtra("ItemCode", String.valueOf(item.ItemCode));
                    intent.putExtra("ItemName", item.ItemName);
                    intent.putExtra("UnitName", item.UnitName);
                    navigateFromRightToLeft(intent, false);
                } else {
                    showMessageBox(result.Message);
                }

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Requests the tapped item's ledger for the godown in StoreCode, running from the start of the
     * financial year derived from BegFY up to the date the stock status was taken.
     */
    private void getStockStatusReportDataMcWise(String dataService, EMobileStock item) throws JSONException, ParseException {

        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
        String toDate = report.StatusDateString;
        String storeCodeString = getIntent().getStringExtra("StoreCode");

        ItemLedgerRequest request = new ItemLedgerRequest();
        request.CompanyID = companyId;
        request.UserID = cache.getUserId();
        // StoreCode is parsed again instead of reusing storeCode. Both come from the same extra,
        // so they hold the same value.
        request.GodownCode = Long.parseLong(storeCodeString);
        request.ItemCode = item.ItemCode;
        request.UnitType = report.UnitType;
        // " 00:00:00" is appended to the value from Utility.getCurrentFinYear, so the range starts
        // at midnight of that day.
        request.FromDateString = Utility.getCurrentFinYear(getIntent().getStringExtra("BegFY")) + " 00:00:00";
        // The ledger ends on the shown report's status date, so its closing figure lines up with
        // the row that was tapped.
        request.ToDateString = toDate;

        String url = dataService + "/ItemLedgerReport";
        String userInfo = cache.getUserInfo();
        // A serialization error propagates to the test task's onPostExecute, which logs it and
        // shows it.
        String data = serializeData(request);
        HttpAsyncTaskForStockReportDataMcWise task = new HttpAsyncTaskForStockReportDataMcWise(this, item);
        task.execute(new String[]{url, userInfo, data});
    }

    // endregion
}
