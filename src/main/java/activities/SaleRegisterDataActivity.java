/*
 * Displays a sale register report read from a JSON file whose path comes from the launching
 * intent: two totals and a count go into labels, and the transactions go into a list. Tapping a
 * row opens an item details screen. Long-pressing an accounting or inventory row starts a two-step
 * network chain. An info task probes a Test endpoint on the primary data service, then on a backup
 * one. On success it hands the reachable service base to a method that posts a voucher request
 * through a data task, and that task opens a drill-down screen picked by voucher type. The extras
 * "SID", "Mode" and "FilePath" configure the screen, and "vchType" is written back into the
 * activity's own intent so the data task can later choose its target screen.
 */
package activities;

import adapters.SaleRegisterAdapter;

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
import entities.EMobileSaleRegister;
import entities.EMobileTransaction;
import entities.EMobileTransaction1;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

import requests.AccountingVoucherRequest;
import requests.InventoryVoucherRequest;
import requests.TestConnectionRequest;

import responses.SaleRegisterResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

/**
 * Everything reads the company id from the "SID" string extra and parses it with Long.parseLong,
 * so a missing or non-numeric SID throws at each use; each entry point catches the error, logs it
 * and shows its message.
 */
public class SaleRegisterDataActivity extends ActivityBase {

    TextView lblTotalSaleAmount;
    TextView lblTotalAmount;
    TextView lblCount;
    ListViewEx lstData;
    /**
     * Created at the start of loadData, used to read the report file and later by shareReport to
     * build the PDF, and released in onDestroy. populateReport and shareReport each declare a
     * local variable with the same name that holds a MobileCompanyFull instead.
     */
    MobileReports bal;
    SaleRegisterAdapter adapter;
    /**
     * Assigned only in populateReport, which guarantees that it and its Transactions list are
     * non-null. shareReport renders this object to PDF.
     */
    EMobileSaleRegister report;

    /**
     * Converts the row's Type to an int via its string form, then routes it. Types 14 to 19 start
     * the accounting chain, and 2, 3, 9 and 10 start the inventory chain. Any other type falls
     * through the switch and does nothing.
     */
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            EMobileTransaction item = adapter.getItem(position);
            int type = Integer.parseInt(String.valueOf(item.Type));

            try {
                switch (type) {
                    // accounting vouchers
                    case 14:
                    case 19:
                    case 15:
                    case 16:
                    case 17:
                    case 18: {

                        getAccountsReportsData(item);
                    }
                    break;
                    // inventory vouchers
                    case 9:
                    case 2:
                    case 10:
                    case 3: {

                        getInventoryReportsData(item);
                    }
                    break;
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }

            // Returning true marks the long press as handled for every type, including unmatched
            // ones, so the list does not also treat it as a normal tap.
            return true;
        }
    };

    /**
     * Opens ItemDetailsActivity for the tapped row. It passes the fixed string "9" as Type and the
     * row object as Item.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            try {

                EMobileTransaction1 item = adapter.getItem(position);

                Intent intent = new Intent(SaleRegisterDataActivity.this, ItemDetailsActivity.class);
                intent.putExtra("Type", String.valueOf(9));
                intent.putExtra("Item", item);
                // Round-tripping SID through Long.parseLong makes a non-numeric SID fail here,
                // before navigation, and the catch below reports it.
                intent.putExtra("SID", String.valueOf(Long.parseLong(getIntent().getStringExtra("SID"))));

                navigateFromRightToLeft(intent, false);

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * The base class is torn down first, and then the report helper is released. bal is still null
     * if onCreate failed before loadData ran, which is why it is checked.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            if (bal != null) {
                bal.destroy();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through ActivityBase.close instead of the default back handling.
        super.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        // The mode extra is a string. Boolean.parseBoolean yields true only for "true", ignoring
        // case, so a missing extra or any other value selects the offline menu.
        boolean isOnline = Boolean.parseBoolean(getIntent().getStringExtra("Mode"));

        if (isOnline) {
            menuInflater.inflate(R.menu.report_action_menu, menu);
        } else {
            menuInflater.inflate(R.menu.report_action_menu_1, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        try {

            // Both mode items only report the current mode. Every other item id goes to
            // optionMenuClick.
            switch (item.getItemId()) {
                case R.id.online_menu:
                case R.id.offline_menu: {
                    //noinspection ConstantConditions
                    boolean isOnline = Boolean.parseBoolean(getIntent().getStringExtra("Mode"));
                    // For example, a Mode extra of "true" produces the message "You are seeing
                    // ONLINE report."
                    String mode = isOnline ? "Online".toUpperCase() : "Offline".toUpperCase();

                    showMessageBox(String.format("You are seeing %s report.", mode));
                }
                break;
                default: {

                    optionMenuClick(item.getItemId());
                }
                break;
            }
            result = true;
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());

            // If handling throws, the error is shown and the item is then passed to the default
            // handler, whose return value is used.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The ActivityBase overload takes the layout resource and sets it as the content view,
            // so the findViewById calls below depend on this running first.
            super.onCreate(savedInstanceState, R.layout.inv_sale_register_data_screen);

            // Loads a smart-size banner ad, using this screen's ad unit id, into the adContainer
            // view.
            super.loadAds(findViewById(R.id.adContainer), R.string.sale_register_screen_ad_unit_id, AdSize.SMART_BANNER);

            // The labels and list have to be bound before loadData runs, because populateReport
            // writes to them straight away.
            lblTotalSaleAmount = findViewById(R.id.lblTotalSaleAmount);
            lblTotalAmount = findViewById(R.id.lblTotalAmount);
            lblCount = findViewById(R.id.lblCount);
            lstData = findViewById(R.id.lstData);

            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * When FilePath is missing or empty, data stays null and populateReport shows an empty report
     * instead of failing. When the path is given, a load or parse error propagates to onCreate's
     * catch.
     */
    private void loadData() throws Exception {

        // This is created before the file check so that shareReport and onDestroy always have a
        // helper, even for an empty report.
        bal = new MobileReports(this);

        String filePath = getIntent().getStringExtra("FilePath");
        SaleRegisterResponse data = null;

        if (filePath != null && !filePath.isEmpty()) {

            String json = bal.load(filePath);
            data = deserializeData(json, SaleRegisterResponse.class);
        }

        populateReport(data);
    }

    /**
     * Replaces each missing layer (response, SaleRegister, Transactions) with an empty object. As
     * a result, the labels, the adapter and later shareReport never see null. For example, with no
     * file the list is empty and the count label shows the default TransactionCount.
     */
    private void populateReport(SaleRegisterResponse data) {

        if (data == null) {
            data = new SaleRegisterResponse();
        }

        if (data.SaleRegister == null) {
            data.SaleRegister = new EMobileSaleRegister();
        }

        if (data.SaleRegister.Transactions == null) {
            data.SaleRegister.Transactions = new ArrayList<>();
        }

        report = data.SaleRegister;

        MobileCompanyFull bal = new MobileCompanyFull(this);

        long id = Long.parseLong(getIntent().getStringExtra("SID"));

        // The company lookup supplies CountryCode, which controls how amounts are rounded and
        // formatted in the labels and in the adapter rows.
        EMobileCompanyFull company = bal.getCompany(cache.getUserId(), id);

        // String.valueOf followed by Double.parseDouble turns the field into a double whatever its
        // declared numeric type, before it is rounded to three decimals using the country code.
        lblTotalSaleAmount.setText(Utility.roundOff3Decimal(company.CountryCode, Double.parseDouble(String.valueOf(report.TotalSaleAmount))));
        lblTotalAmount.setText(Utility.roundOff3Decimal(company.CountryCode, Double.parseDouble(String.valueOf(report.TotalAmount))));
        lblCount.setText(String.valueOf(report.TransactionCount));

        // The adapter is given report.Transactions itself, and the listeners are attached after it
        // is set.
        adapter = new SaleRegisterAdapter(this, report.Transactions, company.CountryCode);
        lstData.setAdapter(adapter);

        lstData.setOnItemClickListener(onItemClickListener);

        lstData.setOnItemLongClickListener(onItemLongClickListener);
    }

    /**
     * Starts step one of the inventory chain for this row. The transaction travels inside the task
     * so it is available when step two is reached.
     */
    public void getInventoryReportsData(final EMobileTransaction eMobileTransaction) throws Exception {

        String inventoryUrl = null;
        try {
            HttpAsyncTaskForInventoryReportInfo task = new HttpAsyncTaskForInventoryReportInfo(this, eMobileTransaction);
            // The three parameters are nulls, and doInBackground never reads them because it
            // builds its own Test URLs.
            task.execute(inventoryUrl, null, null);
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    // This will proceed with the purchases sale voucher information after getting the inventory services information
    private void getReportsInventoryDataInfo(String dataService, EMobileTransaction eMobileTransaction) throws JSONException {

        // Runs on the UI thread from the info task's onPostExecute, with dataService set to
        // whichever service passed the Test probe.
        long id = Long.parseLong(getIntent().getStringExtra("SID"));

        // The type is stored on the activity's own intent, not on a new one.
        // HttpAsyncTaskForInventoryReportData reads it back from getIntent() to choose the
        // drill-down screen, and each later long press overwrites it.
        getIntent().putExtra("vchType", String.valueOf(eMobileTransaction.Type));

        InventoryVoucherRequest request = new InventoryVoucherRequest();
        request.CompanyID = id;
        request.VoucherCode = eMobileTransaction.Code;
        request.UserID = cache.getUserId();

        String url;
        // Maps the voucher type to an endpoint under the reachable service. For example, a base of
        // "S" with type 9 gives "S/GetSalesVoucher", and type 10 gives
        // "S/GetPurchaseReturnVoucher". Types outside these four cases get an empty URL, but the
        // long-press routing only sends these four here.
        switch (eMobileTransaction.Type) {
            case 2: {
                url = dataService + "/GetPurchaseVoucher";
            }
            break;
            case 9: {
                url = dataService + "/GetSalesVoucher";
            }
            break;
            case 3: {
                url = dataService + "/GetSalesReturnVoucher";
            }
            break;
            case 10: {
                url = dataService + "/GetPurchaseReturnVoucher";
            }
            break;
            default:
                url = "";
                break;
        }

        String data = serializeData(request);
        // The parameters are passed in the order URL, auth key, body. doInBackground hands this
        // array directly to doHttpPost, which the Test probes call with the same layout and a null
        // key.
        String authKey = cache.getUserInfo();

        HttpAsyncTaskForInventoryReportData task = new HttpAsyncTaskForInventoryReportData(this);
        task.execute(url, authKey, data);
    }

    /**
     * This is the accounting counterpart of getInventoryReportsData. The transaction is carried
     * inside the info task, and the null parameters are never read.
     */
    public void getAccountsReportsData(final EMobileTransaction eMobileTransaction) throws Exception {
        try {
            HttpAsyncTaskForAccountsReportInfo task = new HttpAsyncTaskForAccountsReportInfo(this, eMobileTransaction);

            String accountsUrl = null;
            task.execute(accountsUrl, null, null);
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    // This will proceed with the account voucher information after getting the accounting services information
    private void getReportsAccountsDataInfo(String dataService, EMobileTransaction eMobileTransaction) throws JSONException {

        // Runs from the accounts info task's onPostExecute once a service has answered the Test
        // probe.
        long id = Long.parseLong(getIntent().getStringExtra("SID"));

        // Saved on the activity intent so that HttpAsyncTaskForAccountsReportData.onPostExecute
        // can pick the matching drill-down screen.
        getIntent().putExtra("vchType", String.valueOf(eMobileTransaction.Type));

        AccountingVoucherRequest request = new AccountingVoucherRequest();
        request.CompanyID = id;
        request.UserID = cache.getUserId();
        request.VoucherCode = eMobileTransaction.Code;

        String url;
        // Types 19, 14, 15, 16, 17 and 18 map to the payment, receipt, contra, journal, debit note
        // and credit note endpoints. For example, a base "S" with type 16 gives
        // "S/GetJournalVoucher".
        switch (eMobileTransaction.Type) {
            case 19: {

                url = dataService + "/GetPaymentVoucher";
            }
            break;
            case 14: {

                url = dataService + "/GetReceiptVoucher";
            }
            break;
            case 15: {

                url = dataService + "/GetContraVoucher";
            }
            break;
            case 16: {

                url = dataService + "/GetJournalVoucher";
            }
            break;
            case 17: {

                url = dataService + "/GetDebitNoteVoucher";
            }
            break;
            case 18: {

                url = dataService + "/GetCreditNoteVoucher";
            }
            break;
            default:
                url = "";
                break;
        }

        String authKey = cache.getUserInfo();
        String data = serializeData(request);

        HttpAsyncTaskForAccountsReportData task = new HttpAsyncTaskForAccountsReportData(this);
        task.execute(url, authKey, data);
    }

    /**
     * Handles menu items other than the mode items. Print shows only a toast, while R.id.email,
     * R.id.whatsapp and R.id.whatsappb all go to shareReport with their own id.
     */
    private void optionMenuClick(int vchAction) {

        try {
            switch (vchAction) {
                case R.id.print: {
                    showMessageToast("Coming soon...");
                }
                break;
                case R.id.email: {
                    shareReport(vchAction);
                }
                break;
                case R.id.whatsapp: {
                    shareReport(vchAction);
                }
                break;
                case R.id.whatsappb: {
                    shareReport(vchAction);
                }
                break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Fetches the company again to get CountryCode, renders report to a PDF through the
     * MobileReports field (written as this.bal because the local bal holds a MobileCompanyFull),
     * and sends that file through the channel matching the menu id.
     */
    private void shareReport(int vchAction) throws Exception {

        MobileCompanyFull bal = new MobileCompanyFull(this);

        long id = Long.parseLong(getIntent().getStringExtra("SID"));

        EMobileCompanyFull company = bal.getCompany(cache.getUserId(), id);

        String attachmentPath = this.bal.createPdf(report, company.CountryCode);

        switch (vchAction) {

            case R.id.email:
                // The recipient is empty, so the recipient is left to the user, and the subject
                // and body are fixed strings.
                sendEmail("", "Sale Register", "PFA", new File(attachmentPath));
                break;
            case R.id.whatsapp:
                sendWhatsApp(new File(attachmentPath));
                break;
            case R.id.whatsappb:
                sendWhatsAppB(new File(attachmentPath));
                break;
        }
    }

    /**
     * Step one of the inventory chain. It probes the data services, and then onPostExecute calls
     * getReportsInventoryDataInfo with the chosen base URL. As a non-static inner class, it calls
     * the activity's serializeData, deserializeData and showMessageBox.
     */
    class HttpAsyncTaskForInventoryReportInfo extends AsyncTask<String, Void, EKeyValuePairEx> {

        Context context;
        ProgressDialog progressDialog;
        EMobileTransaction eMobileTransaction;

        public HttpAsyncTaskForInventoryReportInfo(Context context, EMobileTransaction eMobileTransaction) {
            this.context = context;
            this.eMobileTransaction = eMobileTransaction;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is non-cancellable and stays up until onPostExecute dismisses it, which
            // blocks the screen during the probe.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {

            EKeyValuePairEx keyValuePair = null;
            try {

                keyValuePair = new EKeyValuePairEx();
                int timeOut;

                TestConnectionRequest testConnectionRequest = new TestConnectionRequest();
                testConnectionRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String data = serializeData(testConnectionRequest);

                String dataService = Configuration.getDataService(SaleRegisterDataActivity.this, true);
                // The timeout is looked up once for the primary Test URL and reused for the backup
                // probe.
                timeOut = Configuration.getTimeOut(context, dataService + "/Test");

                HttpResult testResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{dataService + "/Test", null, data});
                // Status 0 from doHttpPost is treated as a successful HTTP exchange. Any other
                // status moves on to the backup service.
                if (testResult.Status == 0) {
                    try {

                        TestConnectionResponse connectionResponse = deserializeData(testResult.Message, TestConnectionResponse.class);
                        if (connectionResponse == null) {
                            connectionResponse = new TestConnectionResponse();
                        }

                        // These two codes mark the reply as unusable. Its HttpResult is still kept
                        // so that onPostExecute can show the server's message.
                        if (connectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || connectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {

                            keyValuePair.Key = "";
                            keyValuePair.Value = testResult;

                        } else {

                            keyValuePair.Key = dataService;
                            keyValuePair.Value = testResult;
                        }
                    } catch (JSONException e) {

                        // A primary reply that cannot be parsed is treated as if it were
                        // unreachable. It does not fall back to the backup.
                        keyValuePair.Key = "";
                        keyValuePair.Value = null;
                    }
                } else {

                    // primary service unreachable, try the backup service
                    dataService = Configuration.getDataService(SaleRegisterDataActivity.this, false);

                    HttpResult backupTestResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{dataService + "/Test", null, data});
                    if (backupTestResult.Status == 0) {

                        // There is no inner catch here, so a parse error on the backup reply goes
                        // to the outer catch, which sets the same empty result.
                        TestConnectionResponse connectionResponse = deserializeData(backupTestResult.Message, TestConnectionResponse.class);
                        if (connectionResponse == null) {
                            connectionResponse = new TestConnectionResponse();
                        }

                        if (connectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || connectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {

                            keyValuePair.Key = "";
                            keyValuePair.Value = backupTestResult;

                        } else {

                            keyValuePair.Key = dataService;
                            keyValuePair.Value = backupTestResult;
                        }
                    } else {

                        keyValuePair.Key = "";
                        keyValuePair.Value = null;
                    }
                }
            } catch (Exception ex) {
                // keyValuePair is created as the first step, before anything that can throw, so
                // this catch always has an object to fill in.
                keyValuePair.Key = "";
                keyValuePair.Value = null;
            }

            return keyValuePair;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {

                    progressDialog.dismiss();
                }
            }

            try {

                // An empty Key means failure. A null Value gives the generic message. Otherwise
                // the stored reply is parsed again, and the server's own message is thrown and
                // shown by the catch below, but only when its Status is false and its code is one
                // of the two rejection codes.
                if (result.Key.isEmpty()) {

                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {

                        HttpResult httpResult = (HttpResult) result.Value;

                        TestConnectionResponse connectionResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (connectionResponse == null) {
                            connectionResponse = new TestConnectionResponse();
                        }

                        if (!connectionResponse.Status && connectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {

                            throw new Exception(connectionResponse.Message);

                        } else if (!connectionResponse.Status && connectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {

                            throw new Exception(connectionResponse.Message);
                        }
                    }

                } else {

                    // On success, step two starts from here on the UI thread and launches the data
                    // task.
                    getReportsInventoryDataInfo(result.Key, eMobileTransaction);
                }

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Step two of the inventory chain. It posts the voucher request and opens the drill-down
     * screen that matches the stored vchType.
     */
    class HttpAsyncTaskForInventoryReportData extends AsyncTask<String, Void, TaskResult> {

        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForInventoryReportData(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {

            TaskResult taskResult = null;
            try {

                taskResult = new TaskResult();
                // The timeout is looked up for the specific voucher URL in params[0].
                int timeOut = Configuration.getTimeOut(context, params[0]);

                // The params array is passed through unchanged, as URL, auth key and serialized
                // request.
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, params);
                if (httpResult.Status == 0) {

                    taskResult.Status = httpResult.Status;
                    taskResult.Response = httpResult.Message;
                    // Only a successful reply keeps the body in Response. On failure, Message
                    // carries the service's error text instead.
                    taskResult.Message = "Report generated successfully.";
                } else {

                    taskResult.Status = httpResult.Status;
                    taskResult.Message = httpResult.Message;
                }
            } catch (Exception ex) {
                // taskResult is created before any call that can throw, so an exception becomes
                // status 1 with the exception's message.
                taskResult.Status = 1;
                taskResult.Message = ex.getMessage();
            }

            return taskResult;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            try {

                // A non-zero status shows the error message. The dialog still closes in finally.
                if (result.Status == 0) {

                    // Parsed before the screen is chosen, so a bad SID fails before the intent is
                    // built. The finally block still closes the dialog.
                    long id = Long.parseLong(getIntent().getStringExtra("SID"));

                    Intent intent = null;
                    // This reads back the value written by getReportsInventoryDataInfo. The four
                    // handled values (2, 3, 9 and 10) all fit in a byte.
                    byte vchType = Byte.parseByte(getIntent().getStringExtra("vchType"));
                    switch (vchType) {
                        case 9: {
                            intent = new Intent(getApplicationContext(), DrillSaleVoucher.class);
                        }
                        break;
                        case 2: {
                            intent = new Intent(getApplicationContext(), DrillPurchaseVoucher.class);
                        }
                        break;
                        case 3: {
                            intent = new Intent(getApplicationContext(), DrillSaleReturnVoucher.class);
                        }
                        break;
                        case 10: {
                            intent = new Intent(getApplicationContext(), DrillPurchaseReturnVoucher.class);
                        }
                        break;
                    }

                    // The raw response body is passed under "response". The accounting screens use
                    // "account_response" instead.
                    intent.putExtra("response", result.Response);
                    intent.putExtra("SID", String.valueOf(id));

                    startActivity(intent);
                } else {
                    showMessageBox(result.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());

            } finally {
                // Dismissing the dialog in finally closes it after success, after a failure
                // message and after any exception.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {

                        progressDialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Step one of the accounting chain. The probe logic and result contract are identical to
     * HttpAsyncTaskForInventoryReportInfo, and only the follow-up call differs.
     */
    class HttpAsyncTaskForAccountsReportInfo extends AsyncTask<String, Void, EKeyValuePairEx> {

        Context context;
        ProgressDialog progressDialog;
        EMobileTransaction eMobileTransaction;

        public HttpAsyncTaskForAccountsReportInfo(Context context, EMobileTransaction eMobileTransaction) {
            this.context = context;
            this.eMobileTransaction = eMobileTransaction;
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

            EKeyValuePairEx keyValuePair = null;
            try {

                keyValuePair = new EKeyValuePairEx();
                int timeOut;

                TestConnectionRequest testConnectionRequest = new TestConnectionRequest();
                testConnectionRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String data = serializeData(testConnectionRequest);

                // The primary service is chosen first. The backup is probed only when this Test
                // call returns a non-zero status, and the timeout computed here is reused for that
                // backup probe.
                String dataService = Configuration.getDataService(SaleRegisterDataActivity.this, true);
                timeOut = Configuration.getTimeOut(context, dataService + "/Test");

                HttpResult testResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{dataService + "/Test", null, data});
                if (testResult.Status == 0) {
                    try {

                        TestConnectionResponse connectionResponse = deserializeData(testResult.Message, TestConnectionResponse.class);
                        if (connectionResponse == null) {
                            connectionResponse = new TestConnectionResponse();
                        }

                        if (connectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || connectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {

                            keyValuePair.Key = "";
                            keyValuePair.Value = testResult;

                        } else {

                            keyValuePair.Key = dataService;
                            keyValuePair.Value = testResult;
                        }
                    } catch (JSONException e) {

                        // A primary reply that cannot be parsed counts as a failure, with no
                        // fallback to the backup service.
                        keyValuePair.Key = "";
                        keyValuePair.Value = null;
                    }
                } else {

                    // primary service unreachable, try the backup service
                    dataService = Configuration.getDataService(SaleRegisterDataActivity.this, false);

                    HttpResult backupTestResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{dataService + "/Test", null, data});
                    if (backupTestResult.Status == 0) {

                        TestConnectionResponse connectionResponse = deserializeData(backupTestResult.Message, TestConnectionResponse.class);
                        if (connectionResponse == null) {
                            connectionResponse = new TestConnectionResponse();
                        }

                        if (connectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || connectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {

                            keyValuePair.Key = "";
                            keyValuePair.Value = backupTestResult;

                        } else {

                            keyValuePair.Key = dataService;
                            keyValuePair.Value = backupTestResult;
                        }
                    } else {

                        keyValuePair.Key = "";
                        keyValuePair.Value = null;
                    }
                }
            } catch (Exception ex) {
                // Any other exception, including a parse error on the backup reply, ends up as an
                // empty Key with a null Value, which onPostExecute reports as a connection
                // failure.
                keyValuePair.Key = "";
                keyValuePair.Value = null;
            }

            return keyValuePair;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {

            super.onPostExecute(result);

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {

                    progressDialog.dismiss();
                }
            }

            try {

                // Failure handling matches the inventory info task. A non-empty Key leads into
                // getReportsAccountsDataInfo.
                if (result.Key.isEmpty()) {

                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {

                        HttpResult httpResult = (HttpResult) result.Value;

                        TestConnectionResponse connectionResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (connectionResponse == null) {
                            connectionResponse = new TestConnectionResponse();
                        }

                        if (!connectionResponse.Status && connectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {

                            throw new Exception(connectionResponse.Message);

                        } else if (!connectionResponse.Status && connectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {

                            throw new Exception(connectionResponse.Message);
                        }
                    }

                } else {

                    getReportsAccountsDataInfo(result.Key, eMobileTransaction);
                }

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Step two of the accounting chain. Its network handling matches
     * HttpAsyncTaskForInventoryReportData, and it opens one of six accounting drill-down screens.
     */
    class HttpAsyncTaskForAccountsReportData extends AsyncTask<String, Void, TaskResult> {

        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForAccountsReportData(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {

            TaskResult taskResult = null;
            try {

                taskResult = new TaskResult();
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
                // A thrown exception becomes status 1, so onPostExecute shows the message rather
                // than navigating.
                taskResult.Status = 1;
                taskResult.Message = ex.getMessage();
            }

            return taskResult;
        }

        @Override
        protected void onPostExecute(TaskResult result) {

            super.onPostExecute(result);

            try {

                if (result.Status == 0) {

                    Intent intent = null;
                    // This reads back the type stored by getReportsAccountsDataInfo. The values 14
                    // to 19 all fit in a byte.
                    byte vchType = Byte.parseByte(getIntent().getStringExtra("vchType"));
                    switch (vchType) {

                        case 19: {
                            intent = new Intent(getApplicationContext(), DrillPaymentVoucher.class);
                        }
                        break;
                        case 14: {
                            intent = new Intent(getApplicationContext(), DrillReceiptVoucher.class);
                        }
                        break;
                        case 15: {
                            intent = new Intent(getApplicationContext(), DrillContraVoucher.class);
                        }
                        break;
                        case 16: {
                            intent = new Intent(getApplicationContext(), DrillJournalVoucher.class);
                        }
                        break;
                        case 17: {
                            intent = new Intent(getApplicationContext(), DrillDebitNoteVoucher.class);
                        }
                        break;
                        case 18: {
                            intent = new Intent(getApplicationContext(), DrillCreditNoteVoucher.class);
                        }
                        break;
                    }

                    // The body is passed under "account_response", and SID is parsed again here,
                    // so a bad value is caught and shown below.
                    intent.putExtra("account_response", result.Response);
                    intent.putExtra("SID", String.valueOf(Long.parseLong(getIntent().getStringExtra("SID"))));

                    startActivity(intent);
                } else {
                    showMessageBox(result.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());

            } finally {
                // The dialog closes here on every outcome, because this task leaves dismissal to
                // finally instead of closing it before handling the result.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {

                        progressDialog.dismiss();
                    }
                }
            }
        }
    }
}
