/*
 * Shows a saved day book report and lets the user drill into single vouchers. On creation the file
 * named by the FilePath extra is loaded through MobileReports, deserialized into a DayBookResponse
 * and bound to the total labels and a DayBookAdapter list. A tap opens the transaction in
 * ItemDetailsActivity. A long press on an accounting or inventory voucher first runs a connection
 * test against the primary and then the secondary data service, then posts a voucher request to
 * the service that answered and opens the matching drill screen with the raw response. The SID
 * extra and the vchType extra, which the request step writes into this activity's own intent, are
 * the state shared between these asynchronous steps, and the options menu shares the report as a
 * PDF.
 */
package activities;

import adapters.DayBookAdapter;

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
import entities.EMobileDayBook;
import entities.EMobileTransaction;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

import requests.AccountingVoucherRequest;
import requests.InventoryVoucherRequest;
import requests.TestConnectionRequest;

import responses.DayBookResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class DayBookDataActivity extends ActivityBase {
    /**
     * Day book currently on screen; populateReport sets it and it is never null after that runs.
     * shareReport reads it to build the PDF.
     */
    EMobileDayBook report;
    TextView lblTotalDebit, lblDr, lblTotalCredit, lblCr, lblCount;
    ListViewEx lstData;
    DayBookAdapter adapter;
    /**
     * Created in loadData, used to load the report file and to create the PDF, and released in
     * onDestroy; the null check there covers a failure before loadData assigned it.
     */
    MobileReports bal;

    /**
     * super.onDestroy runs first, then the report helper is released; any exception is logged and
     * shown instead of being propagated.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (null != bal) {
                bal.destroy();
            }
        } catch (Exception exp) {
            LogHelper.writeLog(exp);
            showMessageBox(exp.getMessage());
        }
    }

    /**
     * Back goes through ActivityBase.close instead of the framework's default back handling, since
     * super.onBackPressed is never called.
     */
    @Override
    public void onBackPressed() {
        super.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // Boolean.parseBoolean gives false for a missing extra or for any text other than "true"
        // in any letter case, so such launches get the second menu resource.
        boolean online = Boolean.parseBoolean(getIntent().getStringExtra("Mode"));
        if (online) {
            menuInflater.inflate(R.menu.report_action_menu, menu);
        } else {
            menuInflater.inflate(R.menu.report_action_menu_1, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Both mode items only report which mode the screen was opened in, read again from the
            // Mode extra, and every other item goes to optionMenuClick. The method returns true to
            // mark the item handled; the framework's default handling runs only after an
            // exception.
            switch (item.getItemId()) {
                case R.id.online_menu:
                case R.id.offline_menu:
                    boolean bl = Boolean.parseBoolean(getIntent().getStringExtra("Mode"));
                    // For example, a Mode extra of "true" gives the message "You are seeing ONLINE
                    // report."
                    String mode = bl ? "Online".toUpperCase() : "Offline".toUpperCase();
                    showMessageBox(String.format("You are seeing %s report.", mode));
                    break;
                default:
                    optionMenuClick(item.getItemId());
                    break;
            }
        } catch (Exception exp) {
            LogHelper.writeLog(exp);
            showMessageBox(exp.getMessage());
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The views are looked up after the base onCreate, which receives the layout id.
            // loadData runs last because populateReport writes into every one of these labels and
            // the list.
            super.onCreate(savedInstanceState, R.layout.acc_day_book_data_screen);

            View adContainer = findViewById(R.id.adContainer);
            super.loadAds(adContainer, R.string.day_book_screen_ad_unit_id, AdSize.SMART_BANNER);

            this.lblTotalDebit = (TextView) findViewById(R.id.lblTotalDebit);
            this.lblDr = (TextView) findViewById(R.id.lblDr);
            this.lblTotalCredit = (TextView) findViewById(R.id.lblTotalCredit);
            this.lblCr = (TextView) findViewById(R.id.lblCr);
            this.lblCount = (TextView) findViewById(R.id.lblCount);
            this.lstData = (ListViewEx) findViewById(R.id.lstData);
            this.loadData();
        } catch (Exception exp) {
            LogHelper.writeLog(exp);
            showMessageBox(exp.getMessage());
        }
    }

    /**
     * When the FilePath extra is missing or empty, response stays null and populateReport shows an
     * empty report built from default objects instead of failing.
     */
    private void loadData() throws Exception {
        bal = new MobileReports(this);

        String filePath = getIntent().getStringExtra("FilePath");
        DayBookResponse response = null;
        if (null != filePath && !filePath.isEmpty()) {
            response = deserializeData(bal.load(filePath), DayBookResponse.class);
        }

        populateReport(response);
    }

    private void populateReport(DayBookResponse response) {
        // Each null level of the response is replaced by a new object, so the rest of the method
        // and the adapter can dereference DayBook and Transactions without further checks.
        if(null==response) response=new DayBookResponse();
        if(null==response.DayBook) response.DayBook=new EMobileDayBook();
        if(null==response.DayBook.Transactions) response.DayBook.Transactions=new ArrayList<>();

        this.report = response.DayBook;

        // This local bal shadows the MobileReports field and only looks up the company. Its
        // CountryCode drives the number formatting of the totals, the list rows and, in
        // shareReport, the PDF.
        MobileCompanyFull bal=new MobileCompanyFull(this);
        // SID must hold a decimal number. Long.parseLong throws NumberFormatException on a missing
        // or malformed extra, and that exception reaches the catch in onCreate through loadData.
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = bal.getCompany(cache.getUserId(), sid);

        // Debit is shown as a magnitude: a TotalDebit of -1250.5 is formatted from 1250.5, and the
        // red Dr label beside it names the side.
        if (report.TotalDebit < 0) {
            lblTotalDebit.setText(Utility.roundOff3Decimal(company.CountryCode,report.TotalDebit * -1));
        } else {
            lblTotalDebit.setText(Utility.roundOff3Decimal(company.CountryCode,report.TotalDebit));
        }
        lblDr.setText(" Dr");
        lblDr.setTextColor(Color.parseColor("#ED1C24"));

        String value=String.format("%s", Utility.roundOff3Decimal(company.CountryCode,report.TotalCredit));
        // For example, a formatted value 9 characters long gets 11 spaces in front, while a value
        // of 20 or more characters is shown as it is.
        int  length=value.length();
        if(length<20){
            // pad left to 20 characters
            lblTotalCredit.setText(String.format("%s%s",Utility.stringOfSize(20-length,' '),value));
        }
        else{
            lblTotalCredit.setText(value);
        }
        lblCr.setText(" Cr");
        lblCr.setTextColor(Color.BLUE);

        lblCount.setText(String.valueOf(report.TransactionCount));

        // The click listeners look items up by position through this adapter, so they are attached
        // only after it is set here.
        adapter = new DayBookAdapter(this, report.Transactions, company.CountryCode);
        lstData.setAdapter(adapter);

        lstData.setOnItemClickListener(onItemClickListener);
        lstData.setOnItemLongClickListener(onItemLongClickListener);
    }

    /**
     * Long press routes by the transaction's voucher type. The six accounting types and the four
     * inventory types each start a connection test whose success triggers the voucher request, and
     * other types do nothing. Returning true in every case consumes the long press, so the plain
     * click listener does not also fire.
     */
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            EMobileTransaction item = adapter.getItem(i);
            // The type is turned into its decimal text and parsed back to an int to drive the
            // switch.
            int voucherType = Integer.parseInt(String.valueOf(item.Type));
            switch (voucherType) {
                // accounting vouchers
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    try {
                        getAccountsReportsData(item);
                    } catch (Exception exp) {
                        LogHelper.writeLog(exp);
                        showMessageBox(exp.getMessage());
                    }
                    break;
                // inventory vouchers
                case 9:
                case 2:
                case 3:
                case 10:
                    try {
                        getInventoryReportsData(item);
                    } catch (Exception exp) {
                        LogHelper.writeLog(exp);
                        showMessageBox(exp.getMessage());
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * A plain tap opens the detail screen with a fixed Type extra of "8", the transaction itself
     * and the company id as text. putExtra accepts the transaction only because EMobileTransaction
     * is Serializable or Parcelable.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                EMobileTransaction item = adapter.getItem(i);
                long sid = Long.parseLong(getIntent().getStringExtra("SID"));

                Intent intent = new Intent(DayBookDataActivity.this, ItemDetailsActivity.class);
                intent.putExtra("Type", String.valueOf(8));
                intent.putExtra("Item", item);
                intent.putExtra("SID", String.valueOf(sid));
                navigateFromRightToLeft(intent, false);
            } catch (Exception exp) {
                LogHelper.writeLog(exp);
                showMessageBox(exp.getMessage());
            }
        }
    };

    public void getInventoryReportsData(EMobileTransaction item) throws Exception {
        try {
            HttpAsyncTaskForInventoryReportInfo downloadTask = new HttpAsyncTaskForInventoryReportInfo(this, item);
            // The three null parameters are never read; the connection-test task takes its URLs
            // from Configuration and carries the transaction in its own field.
            downloadTask.execute(new String[]{null, null, null});
        } catch (Exception exp) {
            LogHelper.writeLog(exp);
            showMessageBox(exp.getMessage());
        }
    }

    /**
     * Runs on the UI thread from the connection test's onPostExecute, with the base URL of the
     * service that accepted the test.
     */
    private void getReportsInventoryDataInfo(String serviceUrl, EMobileTransaction item) throws JSONException {
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        // The voucher type is written into this activity's own intent so the data task's
        // onPostExecute can pick the drill screen once the response arrives. Each new long press
        // overwrites it.
        getIntent().putExtra("vchType", String.valueOf(item.Type));

        // The request names the voucher by company id, voucher code and current user, and is sent
        // serialized as the POST body.
        InventoryVoucherRequest request = new InventoryVoucherRequest();
        request.CompanyID = sid;
        request.VoucherCode = item.Code;
        request.UserID = cache.getUserId();

        String method = "";
        // Each inventory type maps to one endpoint appended to the base URL; for example, type 3
        // with base URL U posts to U/GetSalesReturnVoucher.
        switch (item.Type) {
            case 9:
                method = "/GetSalesVoucher";
                break;
            case 2:
                method = "/GetPurchaseVoucher";
                break;
            case 3:
                method = "/GetSalesReturnVoucher";
                break;
            case 10:
                method = "/GetPurchaseReturnVoucher";
                break;
        }

        // unknown voucher types get no url at all
        String url = method.isEmpty() ? "" : serviceUrl + method;
        String userInfo = cache.getUserInfo();
        String content = serializeData(request);

        HttpAsyncTaskForInventoryReportData postTask = new HttpAsyncTaskForInventoryReportData(this);
        // The array order url, user info, body is what the data task hands to
        // ServiceHelper.doHttpPost, and the task also derives its timeout from the first entry.
        postTask.execute(new String[]{url, userInfo, content});
    }

    public void getAccountsReportsData(EMobileTransaction item) throws Exception {
        try {
            // Same flow as the inventory path, but this task's onPostExecute continues with
            // getReportsAccountsDataInfo.
            HttpAsyncTaskForAccountsReportInfo downloadTask = new HttpAsyncTaskForAccountsReportInfo(this, item);
            downloadTask.execute(new String[]{null, null, null});
        } catch (Exception exp) {
            LogHelper.writeLog(exp);
            showMessageBox(exp.getMessage());
        }
    }

    /**
     * Mirrors getReportsInventoryDataInfo for the six accounting types. The request gets the same
     * three fields, and vchType is stored the same way for HttpAsyncTaskForAccountsReportData to
     * read.
     */
    private void getReportsAccountsDataInfo(String serviceUrl, EMobileTransaction item) throws JSONException {
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        getIntent().putExtra("vchType", String.valueOf(item.Type));

        AccountingVoucherRequest request = new AccountingVoucherRequest();
        request.CompanyID = sid;
        request.UserID = cache.getUserId();
        request.VoucherCode = item.Code;

        String method = "";
        // For example, type 19 posts to the base URL plus /GetPaymentVoucher and type 17 to
        // /GetDebitNoteVoucher. These cases must stay in line with the long-press list and with
        // the drill screens chosen in the accounting data task.
        switch (item.Type) {
            case 19:
                method = "/GetPaymentVoucher";
                break;
            case 14:
                method = "/GetReceiptVoucher";
                break;
            case 15:
                method = "/GetContraVoucher";
                break;
            case 16:
                method = "/GetJournalVoucher";
                break;
            case 18:
                method = "/GetCreditNoteVoucher";
                break;
            case 17:
                method = "/GetDebitNoteVoucher";
                break;
        }

        // unknown voucher types get no url at all
        String url = method.isEmpty() ? "" : serviceUrl + method;
        String userInfo = cache.getUserInfo();
        String content = serializeData(request);

        HttpAsyncTaskForAccountsReportData postTask = new HttpAsyncTaskForAccountsReportData(this);
        postTask.execute(new String[]{url, userInfo, content});
    }

    private void optionMenuClick(int id) {
        try {
            // Print only shows a toast. The three sharing items all build the PDF through
            // shareReport, which tells them apart by the same id, and ids not listed are ignored.
            switch (id) {
                case R.id.print:
                    showMessageToast("Coming soon...");
                    break;
                case R.id.whatsapp:
                    shareReport(id);
                    break;
                case R.id.whatsappb:
                    shareReport(id);
                    break;
                case R.id.email:
                    shareReport(id);
                    break;
            }
        } catch (Exception exp) {
            LogHelper.writeLog(exp);
            showMessageBox(exp.getMessage());
        }
    }

    /**
     * Relies on loadData having run, since both the report field and the MobileReports helper that
     * makes the PDF are set there. The company is looked up again so the PDF uses the same
     * CountryCode formatting as the screen.
     */
    private void shareReport(int id) throws Exception {
        MobileCompanyFull companyBal = new MobileCompanyFull(this);
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = companyBal.getCompany(cache.getUserId(), sid);

        String filePath = bal.createPdf(report, company.CountryCode);
        switch (id) {
            case R.id.whatsapp:
                sendWhatsApp(new File(filePath));
                break;
            case R.id.whatsappb:
                sendWhatsAppB(new File(filePath));
                break;
            case R.id.email:
                // The email has an empty recipient, the subject "Day Book", the body "PFA" and the
                // PDF attached.
                sendEmail("","Day Book","PFA",new File(filePath));
                break;
        }
    }

    /**
     * First step of the accounting drill-down: tests the connection to the data service in the
     * background and, if one of the two services accepts, hands its base URL to
     * getReportsAccountsDataInfo. The result's Key is that base URL, or empty on failure. Value
     * holds the test HttpResult when the server answered with an identifier or proxy-timeout code,
     * and is null when no usable answer came back.
     */
    class HttpAsyncTaskForAccountsReportInfo extends AsyncTask<String, Void, EKeyValuePairEx> {
        Context context;
        ProgressDialog progressDialog;
        EMobileTransaction eMobileTransaction;

        public HttpAsyncTaskForAccountsReportInfo(Context context, EMobileTransaction item) {
            this.context = context;
            this.eMobileTransaction = item;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... strings) {
            EKeyValuePairEx result = null;
            try {
                result = new EKeyValuePairEx();

                // The test request carries only the console identifier from Configuration. It is
                // posted to the base URL plus /Test with no user info.
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String content = serializeData(request);

                String url = Configuration.getDataService(DayBookDataActivity.this, true);
                // The timeout is looked up for the primary test URL and reused for the secondary
                // one.
                int timeout = Configuration.getTimeOut(context, url + "/Test");

                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeout, new String[]{url + "/Test", null, content});
                if (httpResult.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (null == response) response = new TestConnectionResponse();
                        // An answer with either code counts as reachable but refused: Key stays
                        // empty and the HttpResult is kept so onPostExecute can show the server's
                        // message. Any other code accepts this service, including the code of a
                        // freshly constructed response when the body deserializes to null.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = url;
                            result.Value = httpResult;
                        }

                    } catch (JSONException e) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    // fall back to the secondary data service
                    url = Configuration.getDataService(DayBookDataActivity.this, false);

                    // A JSONException on this path is not caught locally; it reaches the outer
                    // catch and gives the same empty key and null value as on the primary path.
                    httpResult = ServiceHelper.doHttpPost(context, timeout, new String[]{url + "/Test", null, content});
                    if (httpResult.Status == 0) {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (null == response)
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
                // Any other failure, whether from Configuration, serialization or the HTTP helper,
                // is reported as no connection.
                result.Key = "";
                result.Value = null;
            }
            return result;
        }

        /**
         * Runs on the UI thread and closes the dialog first, so the message box or the next task's
         * dialog appears on its own. Without a URL, a null Value means no connection. A refused
         * answer whose Status is false is thrown so the catch below logs it and shows the server's
         * message; otherwise nothing further happens.
         */
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                if (result.Key.isEmpty()) {
                    if (null == result.Value) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) result.Value;
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (null == response) response = new TestConnectionResponse();
                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        } else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    getReportsAccountsDataInfo(result.Key, eMobileTransaction);
                }
            } catch (Exception exp) {
                LogHelper.writeLog(exp);
                showMessageBox(exp.getMessage());
            }
        }
    }

    /**
     * Same connection test as HttpAsyncTaskForAccountsReportInfo, step for step; only the
     * continuation in onPostExecute differs. Any change to the refused-code rule has to be made in
     * both classes.
     */
    class HttpAsyncTaskForInventoryReportInfo extends AsyncTask<String, Void, EKeyValuePairEx> {
        Context context;
        ProgressDialog progressDialog;
        EMobileTransaction eMobileTransaction;

        public HttpAsyncTaskForInventoryReportInfo(Context context, EMobileTransaction item) {
            this.context = context;
            this.eMobileTransaction = item;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... strings) {
            EKeyValuePairEx result = null;
            try {
                result = new EKeyValuePairEx();

                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String content = serializeData(request);

                String url = Configuration.getDataService(DayBookDataActivity.this, true);
                int timeout = Configuration.getTimeOut(context, url + "/Test");

                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeout, new String[]{url + "/Test", null, content});
                if (httpResult.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (null == response) response = new TestConnectionResponse();
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = url;
                            result.Value = httpResult;
                        }

                    } catch (JSONException e) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    // fall back to the secondary data service
                    url = Configuration.getDataService(DayBookDataActivity.this, false);

                    httpResult = ServiceHelper.doHttpPost(context, timeout, new String[]{url + "/Test", null, content});
                    if (httpResult.Status == 0) {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (null == response)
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

        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                if (result.Key.isEmpty()) {
                    if (null == result.Value) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) result.Value;
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (null == response) response = new TestConnectionResponse();
                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        } else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    // On success the stored transaction goes to the inventory request step, which
                    // starts HttpAsyncTaskForInventoryReportData.
                    getReportsInventoryDataInfo(result.Key, eMobileTransaction);
                }
            } catch (Exception exp) {
                LogHelper.writeLog(exp);
                showMessageBox(exp.getMessage());
            }
        }
    }

    /**
     * Second step of the inventory drill-down: posts the voucher request built by
     * getReportsInventoryDataInfo. On status 0 it opens the drill screen for the type stored in
     * the vchType extra and passes the raw response body under "response".
     */
    class HttpAsyncTaskForInventoryReportData extends AsyncTask<String, Void, TaskResult> {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForInventoryReportData(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... strings) {
            TaskResult result = null;
            try {
                result = new TaskResult();

                // strings is the url, user info and body array; the timeout is looked up for that
                // url, and the whole array goes to the HTTP helper.
                int timeout = Configuration.getTimeOut(context, strings[0]);
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeout, strings);
                // Status 0 means success, and the raw body is kept in Response for the drill
                // screen. Any other status carries the helper's message so onPostExecute can show
                // it.
                if (httpResult.Status == 0) {
                    result.Status = httpResult.Status;
                    result.Response = httpResult.Message;
                    result.Message = "Report generated successfully.";
                } else {
                    result.Status = httpResult.Status;
                    result.Message = httpResult.Message;
                }
            } catch (Exception ex) {
                // This failure status is reported to the user. onPostExecute shows the message for
                // any nonzero status and then closes the dialog.
                result.Status = 1;
                result.Message = ex.getMessage();
            }
            return result;
        }

        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            try {
                if (result.Status == 0) {
                    long sid = Long.parseLong(getIntent().getStringExtra("SID"));
                    // vchType was written into the intent by getReportsInventoryDataInfo just
                    // before this task started, so it names the voucher this response belongs to.
                    byte vt = Byte.parseByte(getIntent().getStringExtra("vchType"));

                    Intent intent = null;
                    switch (vt) {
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
                    // The drill screen, started from the application context, gets the raw body
                    // and the company id as text.
                    intent.putExtra("response", result.Response);
                    intent.putExtra("SID", String.valueOf(sid));
                    startActivity(intent);
                } else {
                    showMessageBox(result.Message);
                }
            } catch (Exception exp) {
                LogHelper.writeLog(exp);
                showMessageBox(exp.getMessage());
            } finally {
                // Dismissing in finally closes the dialog on every path, after the drill screen is
                // started, after the message is shown or after an exception.
                if (null != progressDialog && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Accounting twin of HttpAsyncTaskForInventoryReportData. It differs in the voucher types it
     * maps and in passing the body under "account_response", so inventory and accounting drill
     * screens get the body under different extra names.
     */
    class HttpAsyncTaskForAccountsReportData extends AsyncTask<String, Void, TaskResult> {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForAccountsReportData(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... strings) {
            TaskResult result = null;
            try {
                result = new TaskResult();

                // Same request handling as the inventory data task: the timeout is chosen by url,
                // and status 0 keeps the raw body.
                int timeout = Configuration.getTimeOut(context, strings[0]);
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeout, strings);
                if (httpResult.Status == 0) {
                    result.Status = httpResult.Status;
                    result.Response = httpResult.Message;
                    result.Message = "Report generated successfully.";
                } else {
                    result.Status = httpResult.Status;
                    result.Message = httpResult.Message;
                }
            } catch (Exception ex) {
                // An exception becomes status 1 with the exception's message, and onPostExecute
                // then shows that message.
                result.Status = 1;
                result.Message = ex.getMessage();
            }
            return result;
        }

        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            try {
                if (result.Status == 0) {
                    long sid = Long.parseLong(getIntent().getStringExtra("SID"));
                    // The stored vchType is parsed as a byte. Each accounting type from 14 to 19
                    // selects its own drill screen, matching the endpoints chosen in
                    // getReportsAccountsDataInfo.
                    byte vt = Byte.parseByte(getIntent().getStringExtra("vchType"));

                    Intent intent = null;
                    switch (vt) {
                        case 19:
                            intent = new Intent(getApplicationContext(), DrillPaymentVoucher.class);
                            break;
                        case 14:
                            intent = new Intent(getApplicationContext(), DrillReceiptVoucher.class);
                            break;
                        case 15:
                            intent = new Intent(getApplicationContext(), DrillContraVoucher.class);
                            break;
                        case 16:
                            intent = new Intent(getApplicationContext(), DrillJournalVoucher.class);
                            break;
                        case 18:
                            intent = new Intent(getApplicationContext(), DrillCreditNoteVoucher.class);
                            break;
                        case 17:
                            intent = new Intent(getApplicationContext(), DrillDebitNoteVoucher.class);
                            break;
                    }
                    intent.putExtra("account_response", result.Response);
                    intent.putExtra("SID", String.valueOf(sid));
                    startActivity(intent);
                } else {
                    showMessageBox(result.Message);
                }
            } catch (Exception exp) {
                LogHelper.writeLog(exp);
                showMessageBox(exp.getMessage());
            } finally {
                // Dismissed last on every path, as in the inventory data task.
                if (null != progressDialog && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
