/*
 * Shows an item's stock ledger read from a saved JSON file and lets the user open a listed
 * voucher. populateReport fills the header labels (opening, in, out and closing stock, formatted
 * by the company's country code) and binds the transactions to the list. A tap opens item details.
 * A long press on an inventory or accounting voucher type starts two chained AsyncTasks: an "Info"
 * task tests the primary data service, then the fallback, to choose a base URL. A "Data" task then
 * posts the voucher request and opens the matching drill-down screen. The chosen voucher type is
 * written into this activity's intent as "vchType" between the two steps and read back when the
 * Data task finishes; the menu can also share the report as a PDF.
 */
package activities;

import adapters.StockLedgerAdapter;

import aloof.peddle.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import entities.EMobileItemLedger;
import entities.EMobileTransaction;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

import requests.AccountingVoucherRequest;
import requests.InventoryVoucherRequest;
import requests.TestConnectionRequest;

import responses.ItemLedgerResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

/**
 * onCreate binds the views before loadData runs, because populateReport writes straight into them.
 * After that, report and adapter are read by the listeners and by shareReport.
 */
public class ItemLedgerDataActivity extends ActivityBase {
    TextView lblUnitName;
    TextView lblOpeningStock;
    TextView lblTotalStockIn;
    TextView lblTotalStockInLabel;
    TextView lblTotalStockOut;
    TextView lblTotalStockOutLabel;
    TextView lblClosingStock;
    TextView lblCount;
    ListViewEx lstData;
    /**
     * Set only by populateReport, which replaces any null ledger with an empty one, so it is
     * non-null once loading got that far; shareReport turns it into a PDF.
     */
    EMobileItemLedger report;
    StockLedgerAdapter adapter;
    /**
     * Created in loadData and released in onDestroy; it both reads the saved JSON file and builds
     * the PDF for sharing.
     */
    MobileReports reports;

    /**
     * Routes a long-pressed transaction by its voucher type to the inventory or accounts chain;
     * other types are ignored.
     */
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            EMobileTransaction item = adapter.getItem(position);
            // Type goes through a string so the switch works on an int whatever Type's own numeric
            // type is; e.g. Type 9 becomes 9 and takes the inventory branch.
            int vType = Integer.parseInt(String.valueOf(item.Type));
            switch (vType) {
                // These four types are exactly the ones getReportsInventoryDataInfo and
                // HttpAsyncTaskForInventoryReportData map to a service URL and a drill-down
                // screen.
                case 2:
                case 9:
                case 10:
                case 3:
                    try {
                        getInventoryReportsData(item);
                    } catch (Exception e) {
                        LogHelper.writeLog(e);
                        showMessageBox(e.getMessage());
                    }
                    break;
                // These six types match the cases handled by getReportsAccountsDataInfo and
                // HttpAsyncTaskForAccountsReportData.
                case 17:
                case 18:
                case 14:
                case 15:
                case 19:
                case 16:
                    try {
                        getAccountsReportsData(item);
                    } catch (Exception e) {
                        LogHelper.writeLog(e);
                        showMessageBox(e.getMessage());
                    }
                    break;
                default:
                    //Do nothing.
                    break;
            }
            // Returning true marks the long press as consumed, so the list does not also deliver a
            // normal click for it.
            return true;
        }
    };

    /**
     * A plain tap opens ItemDetailsActivity with the fixed Type "53", the tapped transaction and
     * the company SID.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileTransaction item = adapter.getItem(position);
                Intent intent = new Intent(ItemLedgerDataActivity.this,
                        ItemDetailsActivity.class);
                intent.putExtra("Type", String.valueOf(53));
                intent.putExtra("Item", item);
                // SID is parsed to a long and turned back into a string, so a missing or
                // non-numeric SID throws here; the catch below shows the error and no navigation
                // happens.
                intent.putExtra("SID", String.valueOf(Long.parseLong(getIntent().getStringExtra("SID"))));
                navigateFromRightToLeft(intent, false);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * When the FilePath extra is absent or empty, response stays null and populateReport shows an
     * empty ledger instead of failing.
     */
    private void loadData() throws Exception {
        reports = new MobileReports(this);
        String filePath = getIntent().getStringExtra("FilePath");
        ItemLedgerResponse response = null;
        if (filePath != null && !filePath.isEmpty()) {
            String jsonString = reports.load(filePath);
            response = deserializeData(jsonString, ItemLedgerResponse.class);
        }
        populateReport(response);
    }

    /**
     * The null checks below replace a missing response, ledger or transaction list with empty
     * objects, so the label and adapter code can read every field unguarded.
     */
    private void populateReport(ItemLedgerResponse response) {
        if (response == null) {
            response = new ItemLedgerResponse();
        }

        if (response.ItemLedger == null) {
            response.ItemLedger = new EMobileItemLedger();
        }

        if (response.ItemLedger.Transactions == null) {
            response.ItemLedger.Transactions = new ArrayList<EMobileTransaction>();
        }

        report = response.ItemLedger;

        MobileCompanyFull mobileCompanyFull = new MobileCompanyFull(this);
        // The company is looked up by the cached user id and the SID extra; its CountryCode
        // decides how every figure below is rounded and formatted.
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = mobileCompanyFull.getCompany(cache.getUserId(), sid);

        lblUnitName.setText(String.valueOf(report.UnitName));
        // Zero and negative opening stock are drawn in the fixed hex color, positive stock in
        // blue; e.g. 0 and -4 get the hex color, 2.5 gets blue.
        if (report.OpeningStock <= 0) {
            lblOpeningStock.setText(Utility.roundOff3Decimal(company.CountryCode, report.OpeningStock));
            lblOpeningStock.setTextColor(Color.parseColor("#ED1C24"));
        } else {
            lblOpeningStock.setText(Utility.roundOff3Decimal(company.CountryCode, report.OpeningStock));
            lblOpeningStock.setTextColor(Color.BLUE);
        }

        // Stock out is shown as a magnitude, e.g. -12.5 is displayed as 12.5; the sign is carried
        // only by the " (-)" label set next.
        if (report.TotalStockOut < 0) {
            lblTotalStockOut.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalStockOut * -1));
        } else {
            lblTotalStockOut.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalStockOut));
        }

        lblTotalStockOutLabel.setText(" (-)");
        lblTotalStockOutLabel.setTextColor(Color.parseColor("#ED1C24"));

        // Stock in is left-padded with spaces to at least 20 characters. E.g. a 9-character
        // formatted value gets 11 spaces in front; a value of 20 characters or more is shown
        // unchanged.
        String userFriendlyTotalStockIn = String.format("%s", Utility.roundOff3Decimal(company.CountryCode, report.TotalStockIn));
        int length = userFriendlyTotalStockIn.length();
        if (length < 20) {
            lblTotalStockIn.setText(String.format("%s%s", Utility.stringOfSize(20 - length, ' '), userFriendlyTotalStockIn));
        } else {
            lblTotalStockIn.setText(userFriendlyTotalStockIn);
        }

        lblTotalStockInLabel.setText(" (+)");
        lblTotalStockInLabel.setTextColor(Color.BLUE);

        // Closing stock follows the same rule as opening stock: zero or below gets the hex color,
        // above zero gets blue.
        if (report.ClosingStock <= 0) {
            lblClosingStock.setText(Utility.roundOff3Decimal(company.CountryCode, report.ClosingStock));
            lblClosingStock.setTextColor(Color.parseColor("#ED1C24"));
        } else {
            lblClosingStock.setText(Utility.roundOff3Decimal(company.CountryCode, report.ClosingStock));
            lblClosingStock.setTextColor(Color.BLUE);
        }

        // The count comes from the report's TransactionCount field, not from the size of the
        // Transactions list.
        lblCount.setText(String.valueOf(report.TransactionCount));
        // Listeners are attached after the adapter is set, so the positions they receive index
        // into this adapter's transaction list.
        adapter = new StockLedgerAdapter(this, report.Transactions, company.CountryCode);
        lstData.setAdapter(adapter);
        lstData.setOnItemClickListener(onItemClickListener);
        lstData.setOnItemLongClickListener(onItemLongClickListener);
    }

    /**
     * Step one of the inventory chain. The three null params are never read, because
     * HttpAsyncTaskForInventoryReportInfo builds its own test request; failures to start the task
     * are logged and shown here.
     */
    public void getInventoryReportsData(EMobileTransaction eMobileTransaction) throws Exception {
        try {
            HttpAsyncTaskForInventoryReportInfo httpAsyncTaskForInventoryReportInfo
                    = new HttpAsyncTaskForInventoryReportInfo(this, eMobileTransaction);
            httpAsyncTaskForInventoryReportInfo.execute(new String[]{null, null, null});
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Step two, called on the UI thread from the Info task's onPostExecute with the base URL that
     * passed the connection test.
     */
    private void getReportsInventoryDataInfo(String dataServiceUrl, EMobileTransaction eMobileTransaction) throws JSONException {
        String url = "";
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        // The voucher type is stored in this activity's intent because
        // HttpAsyncTaskForInventoryReportData only receives URL, user info and JSON. Its
        // onPostExecute reads "vchType" back to pick the drill-down screen.
        getIntent().putExtra("vchType", String.valueOf(eMobileTransaction.Type));
        InventoryVoucherRequest request = new InventoryVoucherRequest();
        request.CompanyID = sid;
        request.VoucherCode = eMobileTransaction.Code;
        request.UserID = cache.getUserId();

        // Maps the type to a service method on the chosen base URL; e.g. type 3 posts to base URL
        // + "/GetSalesReturnVoucher".
        switch ((int) eMobileTransaction.Type) {
            case 9:
                url = dataServiceUrl + "/GetSalesVoucher";
                break;
            case 2:
                url = dataServiceUrl + "/GetPurchaseVoucher";
                break;
            case 3:
                url = dataServiceUrl + "/GetSalesReturnVoucher";
                break;
            case 10:
                url = dataServiceUrl + "/GetPurchaseReturnVoucher";
                break;
        }

        String json = serializeData(request);
        String userInfo = cache.getUserInfo();
        HttpAsyncTaskForInventoryReportData httpAsyncTaskForReports = new HttpAsyncTaskForInventoryReportData(this);
        // The array order is URL, user info, JSON body; the Data task passes it unchanged to
        // ServiceHelper.doHttpPost, the same order the Info task uses for its "/Test" call.
        httpAsyncTaskForReports.execute(new String[]{url, userInfo, json});
    }

    /**
     * Step one of the accounts chain; it mirrors getInventoryReportsData but starts
     * HttpAsyncTaskForAccountsReportInfo.
     */
    public void getAccountsReportsData(EMobileTransaction eMobileTransaction) throws Exception {
        try {
            HttpAsyncTaskForAccountsReportInfo httpAsyncTaskForAccountsReportInfo
                    = new HttpAsyncTaskForAccountsReportInfo(this, eMobileTransaction);
            httpAsyncTaskForAccountsReportInfo.execute(new String[]{null, null, null});
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Step two for accounting vouchers; like the inventory version, it records "vchType" in the
     * intent before posting.
     */
    private void getReportsAccountsDataInfo(String dataServiceUrl, EMobileTransaction eMobileTransaction) throws JSONException {
        String url = "";
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        getIntent().putExtra("vchType", String.valueOf(eMobileTransaction.Type));
        AccountingVoucherRequest request = new AccountingVoucherRequest();
        request.CompanyID = sid;
        request.UserID = cache.getUserId();
        request.VoucherCode = eMobileTransaction.Code;

        // Picks the accounting service method; e.g. type 19 posts to base URL +
        // "/GetPaymentVoucher".
        switch (eMobileTransaction.Type) {
            case 14:
                url = dataServiceUrl + "/GetReceiptVoucher";
                break;
            case 19:
                url = dataServiceUrl + "/GetPaymentVoucher";
                break;
            case 16:
                url = dataServiceUrl + "/GetJournalVoucher";
                break;
            case 15:
                url = dataServiceUrl + "/GetContraVoucher";
                break;
            case 18:
                url = dataServiceUrl + "/GetCreditNoteVoucher";
                break;
            case 17:
                url = dataServiceUrl + "/GetDebitNoteVoucher";
                break;
        }

        String userInfo = cache.getUserInfo();
        String json = serializeData(request);
        HttpAsyncTaskForAccountsReportData httpAsyncTaskForReports = new HttpAsyncTaskForAccountsReportData(this);
        // The Data task reads "vchType" from the intent when it finishes, so this must run after
        // the putExtra above.
        httpAsyncTaskForReports.execute(new String[]{url, userInfo, json});
    }

    //Initialize activity.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The base class overload takes the layout id, so findViewById below only works after
            // this call.
            super.onCreate(savedInstanceState, R.layout.inv_stock_ledger_data_screen);
            // A smart banner ad is loaded into the adContainer view using the stock ledger ad unit
            // id.
            super.loadAds(findViewById(R.id.adContainer), R.string.stock_ledger_screen_ad_unit_id, AdSize.SMART_BANNER);

            lblUnitName = findViewById(R.id.lblUnitName);
            lblOpeningStock = findViewById(R.id.lblOpeningStock);
            lblTotalStockIn = findViewById(R.id.lblTotalStockIn);
            lblTotalStockInLabel = findViewById(R.id.lblTotalStockInLabel);
            lblTotalStockOut = findViewById(R.id.lblTotalStockOut);
            lblTotalStockOutLabel = findViewById(R.id.lblTotalStockOutLabel);
            lblClosingStock = findViewById(R.id.lblClosingStock);
            lblCount = findViewById(R.id.lblCount);
            lstData = findViewById(R.id.lstData);

            // Any failure while loading, such as a missing SID or unreadable JSON, is logged and
            // shown in a message box; the activity stays open with whatever was filled in.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        try {
            // reports is null-checked because onCreate may have failed before loadData created it.
            super.onDestroy();
            if (reports != null) {
                reports.destroy();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the base class close instead of the default back handling.
        super.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Boolean.parseBoolean is true only for "true" in any letter case; a missing Mode extra
        // gives false and the second menu resource.
        boolean online = Boolean.parseBoolean(getIntent().getStringExtra("Mode"));
        if (online) {
            inflater.inflate(R.menu.report_action_menu, menu);
        } else {
            inflater.inflate(R.menu.report_action_menu_1, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                // Both mode items only show the current mode, taken from the same Mode extra that
                // chose the menu.
                case R.id.online_menu:
                case R.id.offline_menu:
                    boolean online = Boolean.parseBoolean(getIntent().getStringExtra("Mode"));
                    showMessageBox(String.format("You are seeing %s report.", online ? "Online".toUpperCase() : "Offline".toUpperCase()));
                    return true;
                default:
                    // Every other item is forwarded and reported as handled. The super call at the
                    // end is reached only when an exception was caught.
                    optionMenuClick(item.getItemId());
                    return true;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Menu ids not listed in the switch are ignored.
     */
    private void optionMenuClick(int menuId) {
        try {
            switch (menuId) {
                case R.id.whatsapp:
                case R.id.whatsappb:
                case R.id.email:
                    shareReport(menuId);
                    break;
                case R.id.print:
                    showMessageToast("Coming soon...");
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    //Package and send report.
    private void shareReport(int menuId) throws Exception {
        MobileCompanyFull mobileCompanyFull = new MobileCompanyFull(this);
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = mobileCompanyFull.getCompany(cache.getUserId(), sid);
        // The PDF is built from the report field, so it reflects what populateReport loaded;
        // reports must already exist from loadData.
        String path = reports.createPdf(report, company.CountryCode);

        switch (menuId) {
            case R.id.whatsapp:
                sendWhatsApp(new File(path));
                break;
            case R.id.whatsappb:
                sendWhatsAppB(new File(path));
                break;
            case R.id.email:
                // The mail is sent with an empty recipient, subject "Item Ledger" and body "PFA",
                // with the PDF attached.
                sendEmail("", "Item Ledger", "PFA", new File(path));
                break;
        }
    }

    /**
     * Connection test for the inventory chain. The result's Key holds the working base URL, or
     * empty. Value holds the test HttpResult, or null. onPostExecute treats a non-empty Key as
     * success, an empty Key with a Value as a server-reported problem, and an empty Key with a
     * null Value as no connection.
     */
    class HttpAsyncTaskForInventoryReportInfo extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog progressDialog;
        Context context;
        EMobileTransaction eMobileTransaction;

        public HttpAsyncTaskForInventoryReportInfo(Context context,
                                              EMobileTransaction eMobileTransaction) {
            this.context = context;
            this.eMobileTransaction = eMobileTransaction;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled by the user; onPostExecute dismisses it before step
            // two shows its own dialog.
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setMessage("Connecting to server. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx dataService = null;
            try {
                dataService = new EKeyValuePairEx();
                TestConnectionRequest request = new TestConnectionRequest();
                // The test body carries only the console identifier taken from Configuration.
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String json = serializeData(request);
                String url = Configuration.getDataService(ItemLedgerDataActivity.this, true);
                // The timeout is looked up for the primary "/Test" URL and reused for the fallback
                // call below.
                int timeOut = Configuration.getTimeOut(context, url + "/Test");
                HttpResult result = ServiceHelper.doHttpPost(context, timeOut, new String[]{url + "/Test", null, json});

                // Status 0 means the HTTP call itself succeeded; only then is the body parsed as a
                // TestConnectionResponse.
                if (result.Status == 0) {
                    try {
                        TestConnectionResponse testConnectionResponse = deserializeData(result.Message, TestConnectionResponse.class);
                        if (testConnectionResponse == null) {
                            testConnectionResponse = new TestConnectionResponse();
                        }

                        // These two codes mean the server answered but reported a problem. Key is
                        // left empty and the result is kept, so onPostExecute can show the
                        // server's message.
                        if (testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE
                                || testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            dataService.Key = "";
                            dataService.Value = result;
                        } else {
                            dataService.Key = url;
                            dataService.Value = result;
                        }
                    } catch (JSONException ex) {
                        dataService.Key = "";
                        dataService.Value = null;
                    }
                } else {
                    // Primary service unreachable; try the fallback service.
                    url = Configuration.getDataService(ItemLedgerDataActivity.this, false);
                    HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{url + "/Test", null, json});

                    if (httpResult.Status == 0) {
                        // Here a parse failure has no inner catch; it reaches the outer catch,
                        // which gives the same empty Key and null Value.
                        TestConnectionResponse testConnectionResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (testConnectionResponse == null) {
                            testConnectionResponse = new TestConnectionResponse();
                        }

                        if (testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE
                                || testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            dataService.Key = "";
                            dataService.Value = httpResult;
                        } else {
                            dataService.Key = url;
                            dataService.Value = httpResult;
                        }
                    } else {
                        dataService.Key = "";
                        dataService.Value = null;
                    }
                }

            } catch (Exception ex) {
                // Any other failure, including one from Configuration or the HTTP helper, ends as
                // empty Key and null Value.
                dataService.Key = "";
                dataService.Value = null;
            }

            return dataService;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx dataService) {
            super.onPostExecute(dataService);

            // The dialog is closed before branching, so it is gone on every outcome, including an
            // exception below.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // A non-empty Key is the base URL that passed the test; step two posts the voucher
                // request against it.
                if (!dataService.Key.isEmpty()) {
                    String url = dataService.Key;
                    getReportsInventoryDataInfo(url, eMobileTransaction);
                } else {
                    if (dataService.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) dataService.Value;
                        TestConnectionResponse testConnectionResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (testConnectionResponse == null) {
                            testConnectionResponse = new TestConnectionResponse();
                        }

                        // The server's message is shown, via the throw and the catch below, only
                        // when Status is false and the code is one of the two problem codes.
                        if (!testConnectionResponse.Status && testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(testConnectionResponse.Message);
                        } else if (!testConnectionResponse.Status && testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(testConnectionResponse.Message);
                        }
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Posts the voucher request built by getReportsInventoryDataInfo and opens the drill-down
     * screen for its voucher type.
     */
    class HttpAsyncTaskForInventoryReportData extends AsyncTask<String, Void, TaskResult> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForInventoryReportData(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setMessage("Generating the report. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            TaskResult taskResult = null;
            try {
                taskResult = new TaskResult();
                // The timeout is looked up for the actual voucher URL in params[0].
                int timeOut = Configuration.getTimeOut(context, params[0]);
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, params);
                // Status 0 keeps the response body for the drill-down screen; any other status
                // carries the HTTP helper's message instead.
                if (httpResult.Status == 0) {
                    taskResult.Status = httpResult.Status;
                    taskResult.Response = httpResult.Message;
                    taskResult.Message = "Report generated successfully.";
                } else {
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = httpResult.Message;
                }
            } catch (Exception ex) {
                // Exceptions become Status 1 with the exception message, so onPostExecute shows
                // them as a failure.
                taskResult.Status = 1;
                taskResult.Message = ex.getMessage();
            }
            return taskResult;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {
            super.onPostExecute(taskResult);
            try {
                // On a non-zero Status the task's message is shown and the dialog is dismissed in
                // the finally block.
                if (taskResult.Status == 0) {
                    long sid = Long.parseLong(getIntent().getStringExtra("SID"));
                    Intent intent = null;
                    // vchType was written by getReportsInventoryDataInfo; parsing it as a byte
                    // fits these type codes, e.g. "10" gives 10 and DrillPurchaseReturnVoucher.
                    byte vType = Byte.parseByte(getIntent().getStringExtra("vchType"));
                    switch (vType) {
                        case 9:
                            intent = new Intent(getApplicationContext(), DrillSaleVoucher.class);
                            break;
                        case 2:
                            intent = new Intent(getApplicationContext(), DrillPurchaseVoucher.class);
                            break;
                        case 3:
                            intent = new Intent(getApplicationContext(), DrillSaleReturnVoucher.class);
                            break;
                        case 10:
                            intent = new Intent(getApplicationContext(), DrillPurchaseReturnVoucher.class);
                            break;
                    }
                    // The inventory drill-down screens receive the body under "response"; the
                    // accounts chain uses "account_response".
                    intent.putExtra("response", taskResult.Response);
                    intent.putExtra("SID", String.valueOf(sid));
                    startActivity(intent);
                } else {
                    showMessageBox(taskResult.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally {
                // The finally block closes the dialog on success, on failure and on any exception.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Connection test for the accounts chain. It matches the inventory Info task step for step,
     * but on success it continues with getReportsAccountsDataInfo.
     */
    class HttpAsyncTaskForAccountsReportInfo extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog progressDialog;
        Context context;
        EMobileTransaction eMobileTransaction;

        public HttpAsyncTaskForAccountsReportInfo(Context context,
                                              EMobileTransaction eMobileTransaction) {
            this.context = context;
            this.eMobileTransaction = eMobileTransaction;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is not cancellable and is dismissed first thing in onPostExecute.
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setMessage("Connecting to server. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx dataService = null;
            try {
                dataService = new EKeyValuePairEx();
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String json = serializeData(request);
                String url = Configuration.getDataService(ItemLedgerDataActivity.this, true);
                int timeOut = Configuration.getTimeOut(context, url + "/Test");
                // The primary service is tested first with the console identifier. If the call
                // itself fails, the fallback service is tried with the same timeout.
                HttpResult result = ServiceHelper.doHttpPost(context, timeOut, new String[]{url + "/Test", null, json});

                if (result.Status == 0) {
                    try {
                        TestConnectionResponse testConnectionResponse = deserializeData(result.Message, TestConnectionResponse.class);
                        if (testConnectionResponse == null) {
                            testConnectionResponse = new TestConnectionResponse();
                        }

                        // A reply with either problem code keeps the result but leaves Key empty,
                        // so the server's message can be shown later.
                        if (testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE
                                || testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            dataService.Key = "";
                            dataService.Value = result;
                        } else {
                            dataService.Key = url;
                            dataService.Value = result;
                        }
                    } catch (JSONException ex) {
                        dataService.Key = "";
                        dataService.Value = null;
                    }
                } else {
                    // Primary service unreachable; try the fallback service.
                    url = Configuration.getDataService(ItemLedgerDataActivity.this, false);
                    HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{url + "/Test", null, json});

                    if (httpResult.Status == 0) {
                        TestConnectionResponse testConnectionResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (testConnectionResponse == null) {
                            testConnectionResponse = new TestConnectionResponse();
                        }

                        if (testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE
                                || testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            dataService.Key = "";
                            dataService.Value = httpResult;
                        } else {
                            dataService.Key = url;
                            dataService.Value = httpResult;
                        }
                    } else {
                        dataService.Key = "";
                        dataService.Value = null;
                    }
                }
            } catch (Exception ex) {
                // Any failure not caught earlier ends as empty Key and null Value, which produces
                // "Could not connect to server."
                dataService.Key = "";
                dataService.Value = null;
            }

            return dataService;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx dataService) {
            super.onPostExecute(dataService);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // A non-empty Key is the tested base URL; the accounting voucher request is built
                // and posted against it.
                if (!dataService.Key.isEmpty()) {
                    String url = dataService.Key;
                    getReportsAccountsDataInfo(url, eMobileTransaction);
                } else {
                    if (dataService.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) dataService.Value;
                        TestConnectionResponse testConnectionResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (testConnectionResponse == null) {
                            testConnectionResponse = new TestConnectionResponse();
                        }

                        // Only a false Status combined with one of the two problem codes throws,
                        // so the server's message reaches the message box below.
                        if (!testConnectionResponse.Status && testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(testConnectionResponse.Message);
                        } else if (!testConnectionResponse.Status && testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(testConnectionResponse.Message);
                        }
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Posts the accounting voucher request and opens the matching accounting drill-down screen
     * with the reply.
     */
    class HttpAsyncTaskForAccountsReportData extends AsyncTask<String, Void, TaskResult> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForAccountsReportData(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setMessage("Generating the report. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            TaskResult taskResult = null;
            try {
                taskResult = new TaskResult();
                // The timeout is chosen per voucher URL, the same way the inventory Data task
                // chooses it.
                int timeOut = Configuration.getTimeOut(context, params[0]);
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, params);
                if (httpResult.Status == 0) {
                    taskResult.Status = httpResult.Status;
                    taskResult.Response = httpResult.Message;
                    taskResult.Message = "Report generated successfully.";
                } else {
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = httpResult.Message;
                }
            } catch (Exception ex) {
                // An exception is reported as Status 1 with its message, so onPostExecute shows it
                // instead of navigating.
                taskResult.Status = 1;
                taskResult.Message = ex.getMessage();
            }
            return taskResult;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {
            super.onPostExecute(taskResult);
            try {
                if (taskResult.Status == 0) {
                    long sid = Long.parseLong(getIntent().getStringExtra("SID"));
                    Intent intent = null;
                    // Reads back the type that getReportsAccountsDataInfo stored; e.g. "16"
                    // selects DrillJournalVoucher.
                    byte vType = Byte.parseByte(getIntent().getStringExtra("vchType"));
                    switch (vType) {
                        case 14:
                            intent = new Intent(getApplicationContext(), DrillReceiptVoucher.class);
                            break;
                        case 19:
                            intent = new Intent(getApplicationContext(), DrillPaymentVoucher.class);
                            break;
                        case 18:
                            intent = new Intent(getApplicationContext(), DrillCreditNoteVoucher.class);
                            break;
                        case 17:
                            intent = new Intent(getApplicationContext(), DrillDebitNoteVoucher.class);
                            break;
                        case 16:
                            intent = new Intent(getApplicationContext(), DrillJournalVoucher.class);
                            break;
                        case 15:
                            intent = new Intent(getApplicationContext(), DrillContraVoucher.class);
                            break;
                    }
                    // The accounting screens read the body from "account_response" and the company
                    // id from "SID".
                    intent.putExtra("account_response", taskResult.Response);
                    intent.putExtra("SID", String.valueOf(sid));
                    startActivity(intent);
                } else {
                    showMessageBox(taskResult.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally {
                // The dialog is dismissed in finally, whether the screen opened, a failure message
                // was shown or an exception was caught.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

}
