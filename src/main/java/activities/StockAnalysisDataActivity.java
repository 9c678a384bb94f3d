/*
 * Shows a saved stock analysis report and lets the user share it or drill into one item online. On
 * creation the report is read from local storage by the FilePath extra, null parts are replaced by
 * empty ones, and the totals and item list are bound to the screen. A tap on an item first runs a
 * connection test against the primary data service, then the secondary one. Only with the URL that
 * answered does it post the real request, whose raw response is handed to a drill screen. The
 * report field and the Intent extras SID and StoreCode are read again at each of these steps.
 */
package activities;

import adapters.StockAnalysisAdapter;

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
import entities.EMobileStock1;
import entities.EMobileStockAnalysis;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

import requests.GetGodownStockStatusRequest;
import requests.StockLedgerMcWiseRequest;
import requests.TestConnectionRequest;

import responses.StockAnalysisResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

/**
 * Report screen activity. Deprecation warnings are silenced because ProgressDialog and AsyncTask,
 * both deprecated on Android, drive the drill-down requests.
 */
@SuppressWarnings({ "deprecation" })
public class StockAnalysisDataActivity extends ActivityBase {
    // Summary labels for the report's total quantity, rounded to three decimals by country code,
    // and its item count.
    TextView lblCount, lblTotalQuantity;
    ListViewEx lstData;
    // Adapter over report.Stocks. The click listener reads the tapped row back from it by
    // position.
    StockAnalysisAdapter adapter;
    // Created in loadData, used again by shareReport to build the PDF, and released in onDestroy.
    // It stays null if onCreate fails before loadData.
    MobileReports bal;
    // Not null once populateReport has run: it is the loaded report or an empty one with an empty
    // stock list. Its ToDateString and UnitType feed both drill requests, and shareReport turns it
    // into the PDF.
    EMobileStockAnalysis report;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (bal != null)
                bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        super.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        if (Boolean.parseBoolean(getIntent().getStringExtra("Mode")))
            menuInflater.inflate(R.menu.report_action_menu, menu);
        else
            menuInflater.inflate(R.menu.report_action_menu_1, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The offline and online items only report which mode this screen is in and switch
            // nothing. Every other item goes to optionMenuClick. The item counts as handled unless
            // an exception escapes, in which case the base handling runs.
            if (item.getItemId() == R.id.offline_menu || item.getItemId() == R.id.online_menu) {
                String mode = getIntent().getStringExtra("Mode");
                if (Boolean.parseBoolean(mode))
                    showMessageBox(String.format("You are seeing %s report.", "Online".toUpperCase()));
                else
                    showMessageBox(String.format("You are seeing %s report.", "Offline".toUpperCase()));

            } else
                optionMenuClick(item.getItemId());
            return true;
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_stock_analysis_data_screen);
            super.loadAds(findViewById(R.id.adContainer), R.string.stock_analysis_screen_ad_unit_id, AdSize.SMART_BANNER);

            lblTotalQuantity = (TextView) findViewById(R.id.lblTotalQuantity);
            lblCount = (TextView) findViewById(R.id.lblCount);
            lstData = (ListViewEx) findViewById(R.id.lstData);

            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    // A missing or empty FilePath is not an error. It yields a null response, which populateReport
    // turns into an empty report with zero rows.
    private void loadData() throws Exception {
        StockAnalysisResponse response;
        String reportId;

        bal = new MobileReports(this);

        reportId = getIntent().getStringExtra("FilePath");

        if (reportId == null || reportId.isEmpty())
            response = null;
        else {
            // bal.load returns the stored text for the id, and deserializeData maps it onto
            // StockAnalysisResponse. Either may throw, and the exception propagates to onCreate.
            String data = bal.load(reportId);
            response = deserializeData(data, StockAnalysisResponse.class);
        }

        this.populateReport(response);
    }

    // Fills every null level with a fresh object, so the code below and the later share and drill
    // steps can read report fields without null checks.
    private void populateReport(StockAnalysisResponse response) {
        if (response == null)
            response = new StockAnalysisResponse();

        if (response.StockAnalysis == null)
            response.StockAnalysis = new EMobileStockAnalysis();

        if (response.StockAnalysis.Stocks == null)
            response.StockAnalysis.Stocks = new ArrayList<>();

        report = response.StockAnalysis;


        // The company is looked up by the signed-in user and the SID extra only for its country
        // code, which controls number formatting here and in the adapter. SID must parse as a
        // long, or NumberFormatException reaches onCreate's catch.
        MobileCompanyFull balCompany = new MobileCompanyFull(this);
        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull comp = balCompany.getCompany(cache.getUserId(), companyId);

        this.lblTotalQuantity.setText(Utility.roundOff3Decimal(comp.CountryCode, report.TotalQuantity));
        this.lblCount.setText(String.valueOf(report.ItemCount));

        adapter = new StockAnalysisAdapter(this, report.Stocks, comp.CountryCode);
        this.lstData.setAdapter(adapter);
        // Taps are routed to onItemClickListener, which reads rows from the adapter set just
        // above.
        lstData.setOnItemClickListener(onItemClickListener);
    }

    // Email and both WhatsApp items go through shareReport, which builds the PDF once per tap.
    // Print only shows a toast, and ids not listed here do nothing.
    private void optionMenuClick(int id) {
        try {
            switch (id) {
                case R.id.email:
                    shareReport(id);
                    break;

                case R.id.print:
                    showMessageToast("Coming soon...");
                    break;

                case R.id.whatsapp:
                    shareReport(id);
                    break;

                case R.id.whatsappb:
                    shareReport(id);
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    // Regenerates the PDF from the current report on each call, so the shared file matches what is
    // on screen, and the same id then selects the channel. Email goes out with an empty recipient,
    // subject Stock Analysis and body PFA.
    private void shareReport(int id) throws Exception {
        MobileCompanyFull balCompany = new MobileCompanyFull(this);
        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull comp = balCompany.getCompany(cache.getUserId(), companyId);

        String path = this.bal.createPdf(report, comp.CountryCode);

        switch (id) {
            case R.id.email:
                this.sendEmail("", "Stock Analysis", "PFA", new File(path));
                break;

            case R.id.whatsapp:
                this.sendWhatsApp(new File(path));
                break;

            case R.id.whatsappb:
                this.sendWhatsAppB(new File(path));
                break;
        }
    }

    // Anonymous listener that also holds the drill-down flow: a connection test task, then a data
    // request task, then navigation. Its item field is shared by every tap, so the all-godown
    // tasks copy it when they are built.
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        // The tapped item, named on the all-godown drill screen.
        EMobileStock1 item;

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                item = adapter.getItem(i);
                // As in stock status: all godowns (0) drill into each godown's stock, one godown
                // into the item's ledger there.
                if (Long.parseLong(getIntent().getStringExtra("StoreCode")) == 0)
                    getStockStatusReportForAllMc(String.valueOf(item.ItemCode));
                else
                    getStockStatusReportMcWise(String.valueOf(item.ItemCode));
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        // Starts the one-godown drill. The three null params are ignored because the test task
        // builds its own request.
        public void getStockStatusReportMcWise(String lblCode) throws Exception {
            try {

                new HttpAsyncTaskForStockStatusReportMcWise(StockAnalysisDataActivity.this, lblCode).execute(new String[]{null, null, null});

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        // First stage of the one-godown drill. A non-empty Key in its result is the URL that
        // answered. An empty Key with a null Value means neither service could be reached or
        // parsed. An empty Key with an HttpResult means the server answered with an
        // invalid-identifier or proxy-timeout code.
        class HttpAsyncTaskForStockStatusReportMcWise extends AsyncTask<String, Void, EKeyValuePairEx> {

            Context mContext;
            ProgressDialog progressDialog;
            String lblCode;

            public HttpAsyncTaskForStockStatusReportMcWise(Context context, String lblCode) {
                mContext = context;
                this.lblCode = lblCode;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // A non-cancelable dialog covers the screen until onPostExecute dismisses it, so
                // the list cannot be tapped again while the test runs.
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage("Connecting to server. Please wait...");
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            // Tests the primary data service and falls back to the secondary one.
            @Override
            protected EKeyValuePairEx doInBackground(String... params) {
                EKeyValuePairEx result = null;

                try {
                    result = new EKeyValuePairEx();

                    TestConnectionRequest request = new TestConnectionRequest();
                    request.ConsoleIdentifier = Configuration.getConsoleIdentifier(mContext);

                    String data = serializeData(request);
                    String url = Configuration.getDataService(StockAnalysisDataActivity.this, true);

                    // The timeout is looked up for the primary test URL and reused for the
                    // secondary one. The test post sends a null access token in the second slot of
                    // the params array.
                    int timeOut = Configuration.getTimeOut(mContext, url + "/Test");
                    HttpResult httpResult = ServiceHelper.doHttpPost(mContext, timeOut, new String[]{url + "/Test", null, data});

                    if (httpResult.Status == 0) {
                        try {
                            TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);

                            if (response == null)
                                response = new TestConnectionResponse();

                            // A null parse result is replaced by an empty response so that its
                            // Code can be compared. Any other code, including the default of an
                            // empty response, counts as a working service.
                            if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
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
                        // Only a transport failure on the primary, meaning a non-zero Status,
                        // moves to the secondary service; a primary that answers with an error
                        // code does not. A JSON error here has no inner catch and falls to the
                        // outer one with the same empty result.
                        url = Configuration.getDataService(StockAnalysisDataActivity.this, false);
                        httpResult = ServiceHelper.doHttpPost(mContext, timeOut, new String[]{url + "/Test", null, data});

                        if (httpResult.Status == 0) {
                            TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);

                            if (response == null)
                                response = new TestConnectionResponse();

                            if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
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

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                try {
                    // An empty Key with a value means the server refused. The body is parsed again
                    // so that its message can be thrown into the catch below, which shows it. Only
                    // a response with Status false is turned into an error.
                    if (result.Key.isEmpty()) {
                        if (result.Value == null)
                            showMessageBox("Could not connect to server.");
                        else {
                            HttpResult httpResult = (HttpResult) result.Value;

                            TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);

                            if (response == null)
                                response = new TestConnectionResponse();

                            if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE)
                                throw new Exception(response.Message);
                            else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE)
                                throw new Exception(response.Message);
                        }
                    } else {
                        // The URL that passed the test becomes the base of the data request.
                        String url = result.Key;
                        getStockStatusReportDataMcWise(url, lblCode);
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }

        private void getStockStatusReportDataMcWise(String url, String lblCode) throws JSONException {
            // SID, StoreCode and lblCode must parse as numbers. Otherwise NumberFormatException
            // propagates to the caller's catch and is shown as a message box. Date and unit are
            // the report's own.
            long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
            String statusDate = report.ToDateString;
            String store = getIntent().getStringExtra("StoreCode");
            String unit = String.valueOf(report.UnitType);

            // Example: a tap on item 1024 in godown 3 posts CompanyID from SID, StoreCode 3 and
            // ItemCode 1024. UnitType must fit a byte, -128 to 127, or Byte.parseByte throws.
            StockLedgerMcWiseRequest mcWiseRequest = new StockLedgerMcWiseRequest();
            mcWiseRequest.CompanyID = companyId;
            mcWiseRequest.StoreCode = Long.parseLong(store);
            mcWiseRequest.StatusDateString = statusDate;
            mcWiseRequest.ItemCode=Long.parseLong(lblCode.toString());
            mcWiseRequest.UnitType=Byte.parseByte(unit);

            url += "/StockLedgerMcWise";

            String accessToken = cache.getUserInfo();
            String data = serializeData(mcWiseRequest);

            // Params are url, token and body, the order ServiceHelper.doHttpPost receives here and
            // in the test. The token is the cached user info.
            new HttpAsyncTaskForStockReportDataMcWise(StockAnalysisDataActivity.this).execute(new String[]{url, accessToken, data});
        }

        // Second stage of the one-godown drill. It posts the prepared request with no progress
        // dialog, keeps the raw body on success, and keeps the server's or the exception's message
        // on failure.
        class HttpAsyncTaskForStockReportDataMcWise extends AsyncTask<String, Void, TaskResult> {

            Context mContext;

            public HttpAsyncTaskForStockReportDataMcWise(Context context) {
                mContext = context;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected TaskResult doInBackground(String... params) {
                TaskResult result = null;
                try {
                    result = new TaskResult();
                    // The timeout is chosen per target URL; here that is the data endpoint, not
                    // the test one.
                    int timeOut = Configuration.getTimeOut(mContext, params[0]);
                    HttpResult httpResult = ServiceHelper.doHttpPost(mContext, timeOut, params);

                    // Status 0 means success throughout this class. Any exception is reported as
                    // Status 1, so onPostExecute still takes the failure path.
                    if (httpResult.Status == 0) {
                        result.Status = httpResult.Status;
                        result.Response = httpResult.Message;
                        result.Message = "Report generated successfully.";
                    } else {
                        result.Status = httpResult.Status;
                        result.Message = httpResult.Message;
                    }
                } catch (Exception ex) {
                    result.Status = 1;
                    result.Message = ex.getMessage();
                }

                return result;
            }

            @Override
            protected void onPostExecute(TaskResult result) {
                super.onPostExecute(result);

                try {
                    long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
                    // A non-zero Status is thrown so that the shared catch logs it and shows its
                    // message. On success the raw body is passed on unparsed to DrillMcWise
                    // together with the company id.
                    if (result.Status != 0)
                        throw new Exception(result.Message);
                    Intent intent = new Intent(getApplicationContext(), DrillMcWise.class);
                    intent.putExtra("response_for_particular_mc", result.Response);
                    intent.putExtra("SID", String.valueOf(companyId));
                    navigateFromRightToLeft(intent, false);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }

        // First stage of the all-godown drill. Its connection test and result encoding are the
        // same as in the one-godown test task.
        class HttpAsyncTaskForStockStatusReportForAllMc extends AsyncTask<String, Void, EKeyValuePairEx> {

            Context mContext;
            ProgressDialog progressDialog;
            String lblCode;

            /**
             * Copied from the listener's shared item when the task is built, so a later tap cannot
             * change which item this drill is for.
             */
            EMobileStock1 tappedItem = item;

            public HttpAsyncTaskForStockStatusReportForAllMc(Context context, String lblCode) {
                mContext = context;
                this.lblCode = lblCode;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage("Connecting to server. Please wait...");
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            // Tests the primary data service and falls back to the secondary one.
            @Override
            protected EKeyValuePairEx doInBackground(String... params) {
                EKeyValuePairEx result = null;

                try {
                    result = new EKeyValuePairEx();

                    TestConnectionRequest request = new TestConnectionRequest();
                    request.ConsoleIdentifier = Configuration.getConsoleIdentifier(mContext);

                    String data = serializeData(request);
                    String url = Configuration.getDataService(StockAnalysisDataActivity.this, true);

                    int timeOut = Configuration.getTimeOut(mContext, url + "/Test");
                    HttpResult httpResult = ServiceHelper.doHttpPost(mContext, timeOut, new String[]{url + "/Test", null, data});

                    if (httpResult.Status == 0) {
                        try {
                            TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);

                            if (response == null)
                                response = new TestConnectionResponse();

                            if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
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
                        url = Configuration.getDataService(StockAnalysisDataActivity.this, false);
                        httpResult = ServiceHelper.doHttpPost(mContext, timeOut, new String[]{url + "/Test", null, data});

                        if (httpResult.Status == 0) {
                            TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);

                            if (response == null)
                                response = new TestConnectionResponse();

                            if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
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

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                try {
                    if (result.Key.isEmpty()) {
                        if (result.Value == null)
                            showMessageBox("Could not connect to server.");
                        else {
                            HttpResult httpResult = (HttpResult) result.Value;

                            TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);

                            if (response == null)
                                response = new TestConnectionResponse();

                            if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE)
                                throw new Exception(response.Message);
                            else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE)
                                throw new Exception(response.Message);
                        }
                    } else {
                        String url = result.Key;
                        // Restores the shared item before the next task is built, because that
                        // task copies item in its own initializer. Without this, a tap made while
                        // the test ran would send the wrong item name to the drill screen.
                        item = tappedItem;
                        getStockStatusReportDataForAllMc(url, lblCode);
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }


        // Starts the all-godown drill for the tapped item code. Its params are unused, as in the
        // one-godown start.
        public void getStockStatusReportForAllMc(String lblCode) throws Exception {
            try {

                new HttpAsyncTaskForStockStatusReportForAllMc(StockAnalysisDataActivity.this, lblCode).execute(new String[]{null, null, null});

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        // Unlike the one-godown request, no store code is sent, since this drill spans all
        // godowns. SID and lblCode must parse as numbers and UnitType must fit a byte, or the
        // exception reaches the caller's catch in onPostExecute.
        private void getStockStatusReportDataForAllMc(String url, String lblCode) throws JSONException {
            long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
            String statusDate = report.ToDateString;
            String unit = String.valueOf(report.UnitType);

            GetGodownStockStatusRequest godownStockStatusRequest = new GetGodownStockStatusRequest();
            godownStockStatusRequest.CompanyID = companyId;
            godownStockStatusRequest.StatusDateString = statusDate;
            godownStockStatusRequest.ItemCode=Long.parseLong(lblCode.toString());
            godownStockStatusRequest.UnitType=Byte.parseByte(unit);

            url += "/StockAnalysisReport";

            String accessToken = cache.getUserInfo();
            String data = serializeData(godownStockStatusRequest);

            new HttpAsyncTaskForStockReportDataForAllMc(StockAnalysisDataActivity.this).execute(new String[]{url, accessToken, data});
        }

        // Second stage of the all-godown drill. It uses the same post and status handling as the
        // one-godown data task, but keeps the tapped item for the screen it opens.
        class HttpAsyncTaskForStockReportDataForAllMc extends AsyncTask<String, Void, TaskResult> {

            Context mContext;

            /**
             * Copied at construction from item, which the test task restored just before building
             * this task.
             */
            EMobileStock1 tappedItem = item;

            public HttpAsyncTaskForStockReportDataForAllMc(Context context) {
                mContext = context;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected TaskResult doInBackground(String... params) {
                TaskResult result = null;
                try {
                    result = new TaskResult();
                    int timeOut = Configuration.getTimeOut(mContext, params[0]);
                    HttpResult httpResult = ServiceHelper.doHttpPost(mContext, timeOut, params);

                    if (httpResult.Status == 0) {
                        result.Status = httpResult.Status;
                        result.Response = httpResult.Message;
                        result.Message = "Report generated successfully.";
                    } else {
                        result.Status = httpResult.Status;
                        result.Message = httpResult.Message;
                    }
                } catch (Exception ex) {
                    result.Status = 1;
                    result.Message = ex.getMessage();
                }

                return result;
            }

            @Override
            protected void onPostExecute(TaskResult result) {
                super.onPostExecute(result);

                try {
                    // The screen opens only on Status 0. A failed request shows its message.
                    if (result.Status == 0) {
                        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
                        Intent intent = new Intent(getApplicationContext(), DrillForAllMc.class);
                        intent.putExtra("Stock_response", result.Response);
                        intent.putExtra("SID", String.valueOf(companyId));
                        // unitType is forwarded as a byte, not a string.
                        intent.putExtra("storeCode",String.valueOf(getIntent().getStringExtra("StoreCode")));
                        intent.putExtra("unitType", report.UnitType);
                        // ItemCode, ItemName and UnitName come from the captured item rather than
                        // the shared field, so they describe the row that started this drill.
                        intent.putExtra("ItemCode", String.valueOf(tappedItem.ItemCode));
                        intent.putExtra("ItemName", tappedItem.ItemName);
                        intent.putExtra("UnitName", tappedItem.UnitName);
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

    };


}
