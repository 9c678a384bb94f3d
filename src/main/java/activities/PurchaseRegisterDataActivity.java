/*
 * Shows a purchase register report read from a saved file and lets the user drill into single
 * vouchers or share the report as a PDF. onCreate binds the views and calls loadData, which reads
 * and deserializes the file and passes the result to populateReport to fill the totals and the
 * list. A long press on a row starts two background stages: an info task probes the primary, then
 * the secondary, data service, and on success a data task posts a voucher request to a
 * type-specific endpoint and opens a drill-down screen. The row's voucher type passes between the
 * stages through this activity's own intent extra "vchType", so the data request depends on that
 * extra being written just before it is sent.
 */
package activities;

import adapters.PurchaseRegisterAdapter;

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
import entities.EMobilePurchaseRegister;
import entities.EMobileTransaction;
import entities.EMobileTransaction2;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

import requests.AccountingVoucherRequest;
import requests.InventoryVoucherRequest;
import requests.TestConnectionRequest;

import responses.PurchaseRegisterResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

/**
 * Reads the intent extras "SID", "Mode" and "FilePath". SID is parsed with Long.parseLong in
 * several places, so a missing or non-numeric value throws NumberFormatException there; each
 * surrounding catch block logs it and shows its message in a message box.
 */
public class PurchaseRegisterDataActivity extends ActivityBase {

    /**
     * Summary labels, set once in populateReport from the report totals and the transaction count.
     */
    TextView lblTotalPurchaseAmount;
    TextView lblTotalAmount;
    TextView lblCount;
    /**
     * Report list; its adapter is the one held in the adapter field, which both item listeners
     * query by position.
     */
    ListViewEx lstData;

    // region variables

    PurchaseRegisterAdapter adapter;
    /**
     * Report loader created in loadData; shareReport also uses it to build the PDF, and onDestroy
     * releases it.
     */
    MobileReports bal;

    // endregion

    // region properties

    EMobilePurchaseRegister report;

    // endregion

    // region events

    @Override
    public void onDestroy() {
        // super.onDestroy runs first; any failure in it or in releasing the loader is logged and
        // shown instead of being thrown.
        try {
            super.onDestroy();
            // bal stays null if loadData never ran or failed while building the loader.
            if (bal != null)
                bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Calls the base class's close instead of the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Boolean.parseBoolean returns true only for "true", ignoring case, so a missing Mode
        // extra (null) or any other text picks report_action_menu_1.
        if (Boolean.parseBoolean(getIntent().getStringExtra("Mode")))
            inflater.inflate(R.menu.report_action_menu, menu);
        else
            inflater.inflate(R.menu.report_action_menu_1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Both mode items only tell the user which mode they are in; every other item id goes
            // to optionMenuClick.
            switch (item.getItemId()) {
                case R.id.offline_menu:
                case R.id.online_menu:
                    // For example, Mode "true" gives "ONLINE" and the message "You are seeing
                    // ONLINE report."; a null Mode gives "OFFLINE".
                    String currMode = Boolean.parseBoolean(getIntent().getStringExtra("Mode")) ? "Online".toUpperCase() : "Offline".toUpperCase();
                    showMessageBox(String.format("You are seeing %s report.", currMode));
                    break;
                default:
                    optionMenuClick(item.getItemId());
                    break;
            }
            return true;
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
            // After an error, falls back to the framework's handling of the item instead of
            // reporting it as consumed.
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The base onCreate takes the layout id and is expected to set it as the content view,
            // so every findViewById after it resolves against this screen's layout.
            super.onCreate(savedInstanceState, R.layout.inv_purchase_register_data_screen);
            // Banner ad placed in the adContainer view with this screen's ad unit id.
            super.loadAds(findViewById(R.id.adContainer), R.string.purchase_register_screen_ad_unit_id, AdSize.SMART_BANNER);
            lblTotalPurchaseAmount = findViewById(R.id.lblTotalPurchaseAmount);
            lblTotalAmount = findViewById(R.id.lblTotalAmount);
            lblCount = findViewById(R.id.lblCount);
            lstData = findViewById(R.id.lstData);
            // Must run after the views are bound, since populateReport writes straight into the
            // labels and the list.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    // endregion

    // region supporting methods

    private void loadData() throws Exception {
        // Created before the file is read so that it is set even when no FilePath is given;
        // onDestroy and shareReport rely on it.
        bal = new MobileReports(this);
        PurchaseRegisterResponse response;
        String filePath = getIntent().getStringExtra("FilePath");
        // With a null or empty FilePath nothing is read and populateReport gets null, which shows
        // an empty report.
        if (filePath != null && !filePath.isEmpty()) {
            String data = bal.load(filePath);
            response = deserializeData(data, PurchaseRegisterResponse.class);
        } else
            response = null;
        // Exceptions from reading or deserializing reach onCreate's catch, so a bad file leaves
        // the labels and list unset.
        populateReport(response);
    }

    private void populateReport(PurchaseRegisterResponse response) {
        // Fills in each missing level (response, register, transaction list) so the rest of the
        // method and the adapter never see null; for example, a null response gives a default
        // register with an empty list and a count label built from its default TransactionCount.
        if (response == null)
            response = new PurchaseRegisterResponse();
        if (response.PurchaseRegister == null)
            response.PurchaseRegister = new EMobilePurchaseRegister();
        if (response.PurchaseRegister.Transactions == null)
            response.PurchaseRegister.Transactions = new ArrayList<>();
        // Kept in the report field so shareReport can later turn the same data into a PDF.
        report = response.PurchaseRegister;
        // This local bal hides the MobileReports field for the rest of the method; the field
        // itself is not changed.
        MobileCompanyFull bal = new MobileCompanyFull(this);
        // The company record for the current user and SID supplies the country code that drives
        // number formatting in the labels and the adapter.
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull companyFull = bal.getCompany(cache.getUserId(), sid);
        // The total is turned into text and parsed back into a double, so any value whose string
        // form is numeric works; for example, a total of 1234.5 becomes "1234.5" and then 1234.5
        // before it is rounded to three decimals for the company's country.
        lblTotalPurchaseAmount.setText(Utility.roundOff3Decimal(companyFull.CountryCode, Double.parseDouble(String.valueOf(report.TotalPurchaseAmount))));
        lblTotalAmount.setText(Utility.roundOff3Decimal(companyFull.CountryCode, Double.parseDouble(String.valueOf(report.TotalAmount))));
        lblCount.setText(String.valueOf(report.TransactionCount));
        // The adapter wraps the same list object held in report.Transactions.
        adapter = new PurchaseRegisterAdapter(this, report.Transactions, companyFull.CountryCode);
        lstData.setAdapter(adapter);

        // The listeners are attached only after the adapter is set, since both call
        // adapter.getItem with the tapped position.
        lstData.setOnItemClickListener(onItemClickListener);
        lstData.setOnItemLongClickListener(onItemLongClickListener);
    }

    /**
     * Routes a long-pressed row to the accounts or the inventory drill-down by its Type; rows of
     * any other type are ignored. Returning true consumes the long press, so it is not also
     * handled as a normal click.
     */
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileTransaction item = adapter.getItem(position);
                // Type is converted through its string form, so it works whatever integral type
                // the field has.
                int type = Integer.parseInt(String.valueOf(item.Type));

                // These six codes are exactly the ones getReportsAccountsDataInfo maps to an
                // endpoint (14 to /GetReceiptVoucher through 19 to /GetPaymentVoucher); the four
                // in the next branch are the ones getReportsInventoryDataInfo maps.
                if (type == 14 ||
                        type == 19 ||
                        type == 15 ||
                        type == 16 ||
                        type == 17 ||
                        type == 18) {
                    try {
                        getAccountsReportsData(item);
                    } catch (Exception ex) {
                        LogHelper.writeLog(ex);
                        showMessageBox(ex.getMessage());
                    }
                } else if (type == 9 ||
                        type == 3 ||
                        type == 2 ||
                        type == 10) {
                    // Each branch has its own catch so a failure in one drill-down is logged and
                    // shown without reaching the outer handler.
                    try {
                        getInventoryReportsData(item);
                    } catch (Exception ex) {
                        LogHelper.writeLog(ex);
                        showMessageBox(ex.getMessage());
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
            return true;
        }
    };

    /**
     * A normal tap opens ItemDetailsActivity for the tapped row without any network call.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                Intent intent;
                EMobileTransaction2 mc = adapter.getItem(i);
                intent = new Intent(PurchaseRegisterDataActivity.this, ItemDetailsActivity.class);
                // The item details screen receives the fixed type text "10" and the row object
                // itself as extras.
                intent.putExtra("Type", String.valueOf(10));
                intent.putExtra("Item", mc);
                // SID is parsed and formatted again, so a non-numeric SID fails here before the
                // next screen is started.
                long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
                intent.putExtra("SID", String.valueOf(companyId));
                navigateFromRightToLeft(intent, false);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * First stage of the accounts drill-down: checks which data service answers and passes its
     * base URL to getReportsAccountsDataInfo. doInBackground packs its outcome into an
     * EKeyValuePairEx whose Key is the reachable base URL, or empty, and whose Value is the test
     * HttpResult or null.
     */
    class HttpAsyncTaskForAccountsReportInfo extends AsyncTask<String, Void, EKeyValuePairEx> {
        EMobileTransaction eMobileTransaction;
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForAccountsReportInfo(Context context, EMobileTransaction eMobileTransaction) {
            this.context = context;
            this.eMobileTransaction = eMobileTransaction;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled and stays up until onPostExecute dismisses it, which
            // blocks other input while the probe runs.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            // The execute arguments are not read; everything the probe needs comes from
            // Configuration.
            EKeyValuePairEx result = null;
            try {
                result = new EKeyValuePairEx();

                // Starts with the primary service; the else branch below tries the other one by
                // negating this flag.
                boolean pingUsePrimary = true;
                TestConnectionRequest tcr = new TestConnectionRequest();
                tcr.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String info = serializeData(tcr);
                String url = Configuration.getDataService(PurchaseRegisterDataActivity.this, pingUsePrimary);
                // The timeout is looked up once for the primary /Test URL and reused for the
                // secondary attempt.
                int timeout = Configuration.getTimeOut(context, url + "/Test");
                // The argument array holds the URL, a second value passed as null here, and the
                // serialized body; the data tasks pass the user info string in that second slot.
                HttpResult hr = ServiceHelper.doHttpPost(context, timeout, new String[]{url + "/Test", null, info});
                // An HttpResult Status of 0 means the post succeeded; any other value sends
                // control to the secondary service.
                if (hr.Status == 0) {
                    try {
                        TestConnectionResponse tcresponse = deserializeData(hr.Message, TestConnectionResponse.class);
                        if (tcresponse == null)
                            tcresponse = new TestConnectionResponse();

                        // Either error code marks the service as unusable: the Key stays empty and
                        // the raw result is kept so onPostExecute can show the server's message.
                        if (tcresponse.Code == Constants.INVALID_IDENTIFIER_CODE ||
                                tcresponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = hr;
                        } else {
                            result.Key = url;
                            result.Value = hr;
                        }
                    } catch (JSONException ex) {
                        // A reply that is not valid JSON counts like a failed connection.
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    // fall back to the secondary data service
                    url = Configuration.getDataService(PurchaseRegisterDataActivity.this, !pingUsePrimary);
                    // The secondary probe reuses the same body and timeout as the primary one.
                    hr = ServiceHelper.doHttpPost(context, timeout, new String[]{url + "/Test", null, info});
                    if (hr.Status == 0) {
                        // Here a JSONException is not caught locally; it reaches the outer catch,
                        // which gives the same empty-key, null-value result.
                        TestConnectionResponse tcresponse = deserializeData(hr.Message, TestConnectionResponse.class);
                        if (tcresponse == null)
                            tcresponse = new TestConnectionResponse();

                        if (tcresponse.Code == Constants.INVALID_IDENTIFIER_CODE ||
                                tcresponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = hr;
                        } else {
                            result.Key = url;
                            result.Value = hr;
                        }
                    } else {
                        // Both services failed, so the result reads as "could not connect".
                        result.Key = "";
                        result.Value = null;
                    }
                }
            } catch (Exception e) {
                // Any other exception also gives the empty-key, null-value result, so
                // onPostExecute always receives a filled pair.
                result.Key = "";
                result.Value = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);
            // The dialog is dismissed before any branch runs, so a thrown error below never leaves
            // it on screen.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            try {
                // A non-empty Key is the working base URL and moves on to the voucher request; an
                // empty Key with a null Value means neither service answered.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        String msg = "Could not connect to server.";
                        showMessageBox(msg);
                    } else {
                        HttpResult hr = (HttpResult) result.Value;
                        TestConnectionResponse tcResponse = deserializeData(hr.Message, TestConnectionResponse.class);
                        if (tcResponse == null)
                            tcResponse = new TestConnectionResponse();
                        // Shows the server's message only when its Status is false and its Code is
                        // one of the two error codes; otherwise this branch ends with nothing
                        // shown and no request sent.
                        if (!tcResponse.Status && tcResponse.Code == Constants.INVALID_IDENTIFIER_CODE)
                            throw new Exception(tcResponse.Message);
                        else if (!tcResponse.Status && tcResponse.Code == Constants.PROXY_TIMEOUT_CODE)
                            throw new Exception(tcResponse.Message);
                    }
                } else
                    getReportsAccountsDataInfo(result.Key, eMobileTransaction);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Second stage of the accounts drill-down: posts the voucher request and opens the screen that
     * matches the voucher type. It shows no progress dialog.
     */
    class HttpAsyncTaskForAccountsReportData extends AsyncTask<String, Void, TaskResult> {

        Context context;

        public HttpAsyncTaskForAccountsReportData(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            TaskResult tr = null;
            try {
                tr = new TaskResult();
                
                // The timeout is looked up for the full endpoint URL given as the first argument.
                int timeout = Configuration.getTimeOut(context, params[0]);
                // params is passed through unchanged as URL, user info and serialized request.
                HttpResult hr = ServiceHelper.doHttpPost(context, timeout, params);
                if (hr.Status == 0) {
                    tr.Status = hr.Status;
                    tr.Response = hr.Message;
                    tr.Message = "Report generated successfully.";
                } else {
                    tr.Status = hr.Status;
                    tr.Message = hr.Message;
                }
            } catch (Exception e) {
                // Status 1 marks a local failure; the exception's message becomes what
                // onPostExecute shows.
                tr.Status = 1;
                tr.Message = e.getMessage();
            }
            return tr;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {
            super.onPostExecute(taskResult);
            try {
                if (taskResult.Status == 0) {
                    Intent intent = null;
                    // Reads the type stored on this activity's intent by
                    // getReportsAccountsDataInfo just before this task ran, not from the task
                    // itself.
                    byte vchType = Byte.parseByte(getIntent().getStringExtra("vchType"));
                    switch (vchType) {
                        case 14:
                            intent = new Intent(getApplicationContext(), DrillReceiptVoucher.class);
                            break;
                        case 15:
                            intent = new Intent(getApplicationContext(), DrillContraVoucher.class);
                            break;
                        case 16:
                            intent = new Intent(getApplicationContext(), DrillJournalVoucher.class);
                            break;
                        case 17:
                            intent = new Intent(getApplicationContext(), DrillDebitNoteVoucher.class);
                            break;
                        case 18:
                            intent = new Intent(getApplicationContext(), DrillCreditNoteVoucher.class);
                            break;
                        case 19:
                            intent = new Intent(getApplicationContext(), DrillPaymentVoucher.class);
                            break;
                    }
                    // The screen gets the raw response text under "account_response"; the
                    // inventory task uses the key "response" instead.
                    intent.putExtra("account_response", taskResult.Response);
                    long sid = Long.parseLong(getIntent().getStringExtra("SID"));
                    intent.putExtra("SID", String.valueOf(sid));
                    // The SID is passed on as text so the drill screen can look up the same
                    // company.
                    startActivity(intent);
                } else {
                    showMessageBox(taskResult.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Builds the accounting voucher request for one row and starts the data task at the endpoint
     * chosen by the row's Type.
     */
    private void getReportsAccountsDataInfo(String serviceUrl, EMobileTransaction mobileTransaction) throws JSONException {
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        // Stores the type on the activity's intent so the data task's onPostExecute can pick the
        // matching screen; a later long press overwrites it.
        getIntent().putExtra("vchType", String.valueOf(mobileTransaction.Type));

        AccountingVoucherRequest dr = new AccountingVoucherRequest();
        dr.CompanyID = sid;
        dr.UserID = cache.getUserId();
        dr.VoucherCode = mobileTransaction.Code;

        String url = "";
        // Codes 14 to 19 each select one endpoint under the working base URL; any other code
        // leaves url empty.
        switch (mobileTransaction.Type) {
            case 14:
                url = serviceUrl + "/GetReceiptVoucher";
                break;
            case 15:
                url = serviceUrl + "/GetContraVoucher";
                break;
            case 16:
                url = serviceUrl + "/GetJournalVoucher";
                break;
            case 17:
                url = serviceUrl + "/GetDebitNoteVoucher";
                break;
            case 18:
                url = serviceUrl + "/GetCreditNoteVoucher";
                break;
            case 19:
                url = serviceUrl + "/GetPaymentVoucher";
                break;
        }
        // The cached user info travels as the second post argument alongside the serialized
        // request.
        String urlDetails = cache.getUserInfo();
        String accountsData = serializeData(dr);
        // The three values become params[0..2] of the data task's doInBackground.
        new PurchaseRegisterDataActivity.HttpAsyncTaskForAccountsReportData(this).execute(url, urlDetails, accountsData);
    }

    /**
     * Starts the accounts drill-down for one row; errors while starting the task are logged and
     * shown here instead of being thrown.
     */
    public void getAccountsReportsData(EMobileTransaction mc) throws Exception {
        try {
            PurchaseRegisterDataActivity.HttpAsyncTaskForAccountsReportInfo request = new PurchaseRegisterDataActivity.HttpAsyncTaskForAccountsReportInfo(this, mc);
            // The three nulls only fill the execute call; the info task ignores its arguments.
            request.execute(new String[]{null, null, null});
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Inventory counterpart of the accounts data task: it posts the request, then opens the
     * purchase, sale, sale return or purchase return screen for types 2, 9, 3 or 10.
     */
    class HttpAsyncTaskForInventoryReportData extends AsyncTask<String, Void, TaskResult> {

        Context context;

        public HttpAsyncTaskForInventoryReportData(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            TaskResult tr = null;
            try {
                tr = new TaskResult();
                int timeout = Configuration.getTimeOut(context, params[0]);
                HttpResult hr = ServiceHelper.doHttpPost(context, timeout, params);
                if (hr.Status == 0) {
                    tr.Status = hr.Status;
                    tr.Response = hr.Message;
                    tr.Message = "Report generated successfully.";
                } else {
                    tr.Status = hr.Status;
                    tr.Message = hr.Message;
                }
            } catch (Exception e) {
                tr.Status = 1;
                tr.Message = e.getMessage();
            }
            return tr;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {
            super.onPostExecute(taskResult);
            try {
                if (taskResult.Status == 0) {
                    long sid = Long.parseLong(getIntent().getStringExtra("SID"));
                    Intent intent = null;
                    byte vchType = Byte.parseByte(getIntent().getStringExtra("vchType"));
                    switch (vchType) {
                        case 2:
                            intent = new Intent(getApplicationContext(), DrillPurchaseVoucher.class);
                            break;
                        case 3:
                            intent = new Intent(getApplicationContext(), DrillSaleReturnVoucher.class);
                            break;
                        case 9:
                            intent = new Intent(getApplicationContext(), DrillSaleVoucher.class);
                            break;
                        case 10:
                            intent = new Intent(getApplicationContext(), DrillPurchaseReturnVoucher.class);
                            break;
                    }
                    // The inventory drill screens receive the raw response under the key
                    // "response".
                    intent.putExtra("response", taskResult.Response);
                    intent.putExtra("SID", String.valueOf(sid));
                    startActivity(intent);
                } else {
                    showMessageBox(taskResult.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Same steps as getReportsAccountsDataInfo, with an InventoryVoucherRequest and the four
     * inventory endpoints.
     */
    private void getReportsInventoryDataInfo(String serviceUrl, EMobileTransaction mobileTransaction) throws JSONException {
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        // Also writes "vchType" on the activity's intent, the same extra the accounts path uses,
        // so whichever drill-down was started last decides the value read later.
        getIntent().putExtra("vchType", String.valueOf(mobileTransaction.Type));

        InventoryVoucherRequest dr = new InventoryVoucherRequest();
        dr.CompanyID = sid;
        dr.VoucherCode = mobileTransaction.Code;
        dr.UserID = cache.getUserId();

        String url = "";
        // Codes 2, 3, 9 and 10 are the same four that onItemLongClickListener sends down the
        // inventory path.
        switch (mobileTransaction.Type) {
            case 2:
                url = serviceUrl + "/GetPurchaseVoucher";
                break;
            case 3:
                url = serviceUrl + "/GetSalesReturnVoucher";
                break;
            case 9:
                url = serviceUrl + "/GetSalesVoucher";
                break;
            case 10:
                url = serviceUrl + "/GetPurchaseReturnVoucher";
                break;
        }
        String urlDetails = cache.getUserInfo();
        String accountsData = serializeData(dr);
        new PurchaseRegisterDataActivity.HttpAsyncTaskForInventoryReportData(this).execute(url, urlDetails, accountsData);
    }

    /**
     * Inventory counterpart of the accounts info task: the same two-service probe and the same
     * outcomes, except that success calls getReportsInventoryDataInfo.
     */
    class HttpAsyncTaskForInventoryReportInfo extends AsyncTask<String, Void, EKeyValuePairEx> {
        EMobileTransaction eMobileTransaction;
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForInventoryReportInfo(Context context, EMobileTransaction eMobileTransaction) {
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
            EKeyValuePairEx result = null;
            try {
                result = new EKeyValuePairEx();

                boolean pingUsePrimary = true;
                TestConnectionRequest tcr = new TestConnectionRequest();
                tcr.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String info = serializeData(tcr);
                String url = Configuration.getDataService(PurchaseRegisterDataActivity.this, pingUsePrimary);
                int timeout = Configuration.getTimeOut(context, url + "/Test");
                HttpResult hr = ServiceHelper.doHttpPost(context, timeout, new String[]{url + "/Test", null, info});
                if (hr.Status == 0) {
                    try {
                        TestConnectionResponse tcresponse = deserializeData(hr.Message, TestConnectionResponse.class);
                        if (tcresponse == null)
                            tcresponse = new TestConnectionResponse();

                        if (tcresponse.Code == Constants.INVALID_IDENTIFIER_CODE ||
                                tcresponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = hr;
                        } else {
                            result.Key = url;
                            result.Value = hr;
                        }
                    } catch (JSONException ex) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    // fall back to the secondary data service
                    url = Configuration.getDataService(PurchaseRegisterDataActivity.this, !pingUsePrimary);
                    hr = ServiceHelper.doHttpPost(context, timeout, new String[]{url + "/Test", null, info});
                    if (hr.Status == 0) {
                        TestConnectionResponse tcresponse = deserializeData(hr.Message, TestConnectionResponse.class);
                        if (tcresponse == null)
                            tcresponse = new TestConnectionResponse();

                        if (tcresponse.Code == Constants.INVALID_IDENTIFIER_CODE ||
                                tcresponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = hr;
                        } else {
                            result.Key = url;
                            result.Value = hr;
                        }
                    } else {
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
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            try {
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        String msg = "Could not connect to server.";
                        showMessageBox(msg);
                    } else {
                        HttpResult hr = (HttpResult) result.Value;
                        TestConnectionResponse tcResponse = deserializeData(hr.Message, TestConnectionResponse.class);
                        if (tcResponse == null)
                            tcResponse = new TestConnectionResponse();
                        if (!tcResponse.Status && tcResponse.Code == Constants.INVALID_IDENTIFIER_CODE)
                            throw new Exception(tcResponse.Message);
                        else if (!tcResponse.Status && tcResponse.Code == Constants.PROXY_TIMEOUT_CODE)
                            throw new Exception(tcResponse.Message);
                    }
                } else
                    getReportsInventoryDataInfo(result.Key, eMobileTransaction);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Unlike getAccountsReportsData it has no catch of its own; errors while starting the task
     * reach the listener's catch around this call.
     */
    public void getInventoryReportsData(EMobileTransaction mc) throws Exception {
        PurchaseRegisterDataActivity.HttpAsyncTaskForInventoryReportInfo request = new PurchaseRegisterDataActivity.HttpAsyncTaskForInventoryReportInfo(this, mc);
        request.execute(new String[]{null, null, null});
    }

    /**
     * Email and both WhatsApp items share the report as a PDF; print only shows a toast, and any
     * other id does nothing.
     */
    private void optionMenuClick(int itemId) {
        try {
            switch (itemId) {
                case R.id.email:
                case R.id.whatsapp:
                case R.id.whatsappb:
                    shareReport(itemId);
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

    /**
     * Builds a PDF of the current report through the loader field and sends it by the chosen
     * channel.
     */
    private void shareReport(int action) throws Exception {
        MobileCompanyFull companyBal = new MobileCompanyFull(this);
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        // Looks up the company again to get the country code used to format amounts in the PDF.
        EMobileCompanyFull companyFull = companyBal.getCompany(cache.getUserId(), sid);
    	// Uses the report field set by populateReport, so the PDF matches the data shown on
    	// screen.
    	String path = bal.createPdf(report, companyFull.CountryCode);
    	// action is the menu item id passed on by optionMenuClick, which selects the channel.
    	switch (action) {
            case R.id.email:
                sendEmail("", "Purchase Register", "PFA", new File(path));
                break;
            case R.id.whatsapp:
                sendWhatsApp(new File(path));
                break;
            case R.id.whatsappb:
                sendWhatsAppB(new File(path));
                break;
            case R.id.print:
                break;
        }
    }

    // endregion

}
