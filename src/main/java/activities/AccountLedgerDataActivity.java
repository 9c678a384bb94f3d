/*
 * Shows an account ledger report loaded from a saved file, and lets the user drill from a
 * transaction into its full voucher. loadData reads the file named by the "FilePath" extra and
 * hands it to populateReport, which fills the balance labels and the list. A long press on a row
 * starts a two-step chain: an info task tests the server connection, then a data task fetches the
 * voucher and opens the matching drill-down screen. The activity's own intent carries state
 * between these steps: "SID" picks the company, and "vchType" is written before the data request
 * and read back when its result arrives. The options menu shares the report as a PDF built by the
 * MobileReports instance created in loadData.
 */
package activities;

import adapters.AccountLedgerAdapter;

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
import entities.EMobileAccountLedger;
import entities.EMobileCompanyFull;
import entities.EMobileTransaction;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

import requests.AccountingVoucherRequest;
import requests.InventoryVoucherRequest;
import requests.TestConnectionRequest;

import responses.AccountLedgerResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

/**
 * Activity for one ledger report; every entry point catches exceptions, writes them to the log and
 * shows their message in a dialog rather than letting them escape.
 */
public class AccountLedgerDataActivity extends ActivityBase {
    /**
     * Built in populateReport over the report's transactions; both list listeners read rows back
     * through it by position.
     */
    AccountLedgerAdapter adapter;
    /**
     * Created in loadData and kept for the activity's lifetime, because shareReport needs it to
     * build the PDF and onDestroy releases it.
     */
    MobileReports bal;
    /**
     * The ledger currently on screen, never null after populateReport; shareReport turns it into a
     * PDF.
     */
    EMobileAccountLedger report;

    ListViewEx lstData;
    TextView lblOpeningBalance, lblOpeningBalanceMode,
            lblTotalDebit, lblDr,
            lblTotalCredit, lblCr,
            lblClosingBalance, lblClosingBalanceMode, lblCount;

    /**
     * Long press opens the source voucher of a transaction, chosen by its numeric Type; types that
     * match no case do nothing.
     */
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
            EMobileTransaction trx = adapter.getItem(pos);
            // Type goes through String.valueOf before parsing so the switch works on a plain int
            // whatever numeric type the field has; a non-numeric value throws and is caught below.
            int type = Integer.parseInt(String.valueOf(trx.Type));
            try {
                switch (type) {
                    // Inventory vouchers (types 2, 3, 9 and 10) go to the inventory chain, which
                    // looks up their endpoint with the same numbers.
                    case 2://Purchase
                    case 3://Sale Return
                    case 9://Sale
                    case 10://Purchase Return
                        getInventoryReportsData(trx);
                        break;
                    // Accounting vouchers (types 14 to 19) go to the accounts chain, whose
                    // endpoint switch covers exactly these six values.
                    case 14://Receipt
                    case 15://Contra
                    case 16://Journal
                    case 17://Debit Note
                    case 18://Credit Note
                    case 19://Payment
                        getAccountsReportsData(trx);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
            // Returning true consumes the long press, so the ordinary click listener does not also
            // fire for the same gesture.
            return true;
        }
    };

    /**
     * A plain tap opens the transaction's detail screen instead of fetching its voucher from the
     * server.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            try {
                EMobileTransaction item = adapter.getItem(pos);
                Intent intent = new Intent(AccountLedgerDataActivity.this, ItemDetailsActivity.class);

                // The detail screen receives its "Type" extra as the string "7", not as an int.
                intent.putExtra("Type", String.valueOf(7));
                intent.putExtra("Item", item);
                // SID is passed along unchanged so the detail screen works against the same
                // company.
                intent.putExtra("SID", getIntent().getStringExtra("SID"));

                navigateFromRightToLeft(intent, false);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Calls super first, then releases the report helper; bal is null when loadData failed before
     * creating it.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (bal != null)
                bal.destroy();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Back goes through the base class close method instead of the default finish behaviour.
     */
    @Override
    public void onBackPressed() {
        super.close();
    }

    /**
     * The "Mode" extra is a string; Boolean.parseBoolean yields true only for "true" in any letter
     * case, so a missing extra selects the second menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        boolean mode = Boolean.parseBoolean(getIntent().getStringExtra("Mode"));

        if (mode) {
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
                // The online and offline items only report which mode is showing, reading the same
                // "Mode" extra that chose the menu.
                case R.id.online_menu:
                case R.id.offline_menu:
                    showMessageBox(String.format("You are seeing %s report.",
                            Boolean.parseBoolean(getIntent().getStringExtra("Mode")) ? "Online".toUpperCase() : "Offline".toUpperCase()));

                    break;
                default:
                    // Any other item, such as print or share, is handled by optionMenuClick.
                    optionMenuClick(item.getItemId());
                    break;
            }
            return true;
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
            // On failure the error is shown, and the result falls back to the default handling of
            // the base class.
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Binds the layout through the base class, loads the banner ad, binds the summary labels and
     * then loads the data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.acc_ledger_data_screen);

            super.loadAds(findViewById(R.id.adContainer),
                    R.string.account_ledger_screen_ad_unit_id, AdSize.SMART_BANNER);

            // The labels must be bound before loadData, because populateReport writes to them
            // straight away.
            lblOpeningBalance = findViewById(R.id.lblOpeningBalance);
            lblOpeningBalanceMode = findViewById(R.id.lblOpeningBalanceMode);
            lblTotalDebit = findViewById(R.id.lblTotalDebit);
            lblDr = findViewById(R.id.lblDr);
            lblTotalCredit = findViewById(R.id.lblTotalCredit);
            lblCr = findViewById(R.id.lblCr);
            lblClosingBalance = findViewById(R.id.lblClosingBalance);
            lblClosingBalanceMode = findViewById(R.id.lblClosingBalanceMode);
            lblCount = findViewById(R.id.lblCount);

            lstData = findViewById(R.id.lstData);

            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Reads the saved report from the file named by the "FilePath" extra. A null or empty path
     * leaves response null, and populateReport then shows an empty ledger rather than failing.
     */
    private void loadData() throws Exception {
        AccountLedgerResponse response;
        bal = new MobileReports(AccountLedgerDataActivity.this);

        String filePath = getIntent().getStringExtra("FilePath");
        if (filePath != null && !filePath.isEmpty()) {
            // bal must exist before populateReport, which does not create it, and before the share
            // actions, which use it.
            String content = bal.load(filePath);
            // Deserialization can throw or return null; a throw propagates to onCreate, and null
            // is treated like a missing file.
            response = deserializeData(content, AccountLedgerResponse.class);
        } else {
            response = null;
        }

        populateReport(response);
    }

    /**
     * Normalizes missing parts of the response into empty objects, so the code below can read
     * fields without null checks. It then formats every amount with the company's country code and
     * binds the list.
     */
    private void populateReport(AccountLedgerResponse response) {
        AccountLedgerResponse response1;
        // A null response, from a missing file or an empty deserialization, becomes an empty
        // AccountLedgerResponse.
        if (response == null) {
            response1 = new AccountLedgerResponse();
        } else
            response1 = response;

        // Each nested level is filled in separately, so a response with a ledger but no
        // transaction list still yields an empty list for the adapter.
        if (response1.AccountLedger == null)
            response1.AccountLedger = new EMobileAccountLedger();

        if (response1.AccountLedger.Transactions == null)
            response1.AccountLedger.Transactions = new ArrayList<EMobileTransaction>();

        MobileCompanyFull mcf = new MobileCompanyFull(this);
        // The company is looked up by the cached user id and the SID extra; a missing or
        // non-numeric SID makes parseLong throw.
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = mcf.getCompany(cache.getUserId(), sid);

        report = response1.AccountLedger;

        // Negative balances are debits: the magnitude is shown with " Dr" in the hex colour. Zero
        // and positive values show " Cr" in blue; for example, -150.0 displays as 150 Dr.
        if (report.OpeningBalance < 0) {
            lblOpeningBalance.setText(Utility.roundOff3Decimal(company.CountryCode, report.OpeningBalance * -1.0));
            lblOpeningBalanceMode.setText(" Dr");
            lblOpeningBalanceMode.setTextColor(Color.parseColor("#ED1C24"));
        } else {
            lblOpeningBalance.setText(Utility.roundOff3Decimal(company.CountryCode, report.OpeningBalance));
            lblOpeningBalanceMode.setText(" Cr");
            lblOpeningBalanceMode.setTextColor(Color.BLUE);
        }

        // The total debit is always multiplied by -1 with no sign test, so a stored total of -500
        // displays as 500; the label is always marked Dr.
        lblTotalDebit.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalDebit * -1.0));
        lblDr.setText(" Dr");
        lblDr.setTextColor(Color.parseColor("#ED1C24"));

        // The credit total is left-padded with spaces to 20 characters to line it up. For example,
        // a 9-character formatted value gets 11 leading spaces; a value of 20 or more characters
        // is shown as is.
        String sVal = String.format("%s", Utility.roundOff3Decimal(company.CountryCode, report.TotalCredit));
        int len = sVal.length();
        if (len < 20) {
            String space = Utility.stringOfSize(20 - len, ' ');
            lblTotalCredit.setText(String.format("%s%s", space, sVal));
        } else {
            lblTotalCredit.setText(sVal);
        }
        lblCr.setText(" Cr");
        lblCr.setTextColor(Color.BLUE);

        // Same sign rule as the opening balance: below zero means Dr and its magnitude is shown,
        // otherwise Cr.
        if (report.ClosingBalance < 0) {
            lblClosingBalance.setText(Utility.roundOff3Decimal(company.CountryCode, report.ClosingBalance * -1.0));
            lblClosingBalanceMode.setText(" Dr");
            lblClosingBalanceMode.setTextColor(Color.parseColor("#ED1C24"));
        } else {
            lblClosingBalance.setText(Utility.roundOff3Decimal(company.CountryCode, report.ClosingBalance));
            lblClosingBalanceMode.setText(" Cr");
            lblClosingBalanceMode.setTextColor(Color.BLUE);
        }

        // The count comes from the report's own TransactionCount field, not from the size of the
        // transaction list.
        lblCount.setText(String.valueOf(report.TransactionCount));

        // The adapter gets the country code too, so rows use the same number formatting as the
        // summary labels.
        adapter = new AccountLedgerAdapter(this, report.Transactions, company.CountryCode);

        lstData.setAdapter(adapter);
        // The listeners are attached only after the adapter is set, so every callback can resolve
        // its position through adapter.getItem.
        lstData.setOnItemClickListener(onItemClickListener);
        lstData.setOnItemLongClickListener(onItemLongClickListener);
    }

    /**
     * Starts the inventory chain; the info task reaches getReportsInventoryDataInfo only after a
     * connection test succeeds.
     */
    public void getInventoryReportsData(EMobileTransaction et) throws Exception {
        new HttpAsyncTaskForInventoryReportInfo(AccountLedgerDataActivity.this, et).execute(null, null, null);
    }

    /**
     * Second step of the inventory chain, run on the UI thread from the info task's onPostExecute
     * with the working service base URL.
     */
    private void getReportsInventoryDataInfo(String service, EMobileTransaction et) throws JSONException {
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        // vchType is stored on the activity's intent because the data task reads it back in
        // onPostExecute to pick the drill-down screen. It must be written before the request
        // starts.
        getIntent().putExtra("vchType", String.valueOf(et.Type));
        String execService = "";
        InventoryVoucherRequest request = new InventoryVoucherRequest();
        request.CompanyID = sid;
        request.VoucherCode = et.Code;
        request.UserID = cache.getUserId();

        // The endpoint name is appended to the tested service base; the long-click switch only
        // routes types 2, 3, 9 and 10 here.
        switch (et.Type) {
            case 2://Purchase
                execService = service + "/GetPurchaseVoucher";
                break;
            case 3://Sale Return
                execService = service + "/GetSalesReturnVoucher";
                break;
            case 9://Sale
                execService = service + "/GetSalesVoucher";
                break;
            case 10://Purchase Return
                execService = service + "/GetPurchaseReturnVoucher";
                break;
            default:
                break;
        }

        // The request holds company, voucher code and user, and is sent as the body string.
        String voucher = serializeData(request);
        String userInfo = cache.getUserInfo();

        // Arguments are the endpoint URL, the cached user info and the request body, in the order
        // ServiceHelper.doHttpPost expects.
        new HttpAsyncTaskForInventoryReportData(AccountLedgerDataActivity.this).execute(execService, userInfo, voucher);
    }

    /**
     * Starts the accounts chain; exceptions from creating or executing the task are logged and
     * shown here, not passed on to the listener.
     */
    public void getAccountsReportsData(EMobileTransaction et) throws Exception {
        try {
            new HttpAsyncTaskForAccountsReportInfo(AccountLedgerDataActivity.this, et).execute(null, null, null);
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Accounting counterpart of getReportsInventoryDataInfo; it is called from the accounts info
     * task with the service base that passed the connection test.
     */
    private void getReportsAccountsDataInfo(String service, EMobileTransaction et) throws JSONException {
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        // As in the inventory path, the type is stashed on the intent so
        // HttpAsyncTaskForAccountsReportData can choose among the six drill-down activities.
        getIntent().putExtra("vchType", String.valueOf(et.Type));
        String execService = "";
        AccountingVoucherRequest request = new AccountingVoucherRequest();
        request.CompanyID = sid;
        request.UserID = cache.getUserId();
        request.VoucherCode = et.Code;

        // Each of the six accounting types (14 to 19) maps to its own voucher endpoint under the
        // service base.
        switch (et.Type) {
            case 14://Receipt
                execService = service + "/GetReceiptVoucher";
                break;
            case 15://Contra
                execService = service + "/GetContraVoucher";
                break;
            case 16://Journal
                execService = service + "/GetJournalVoucher";
                break;
            case 17://Debit Note
                execService = service + "/GetDebitNoteVoucher";
                break;
            case 18://Credit Note
                execService = service + "/GetCreditNoteVoucher";
                break;
            case 19://Payment
                execService = service + "/GetPaymentVoucher";
                break;
            default:
                break;
        }

        String userInfo = cache.getUserInfo();
        String voucher = serializeData(request);

        // The argument order matches the inventory path: endpoint URL, user info, request body.
        new HttpAsyncTaskForAccountsReportData(AccountLedgerDataActivity.this).execute(execService, userInfo, voucher);
    }

    /**
     * Tests the server connection before an accounting voucher is fetched. The result carries the
     * working service base in Key, empty on failure. Value holds the raw HttpResult, or null when
     * no usable reply came back.
     */
    class HttpAsyncTaskForAccountsReportInfo extends AsyncTask<String, Void, EKeyValuePairEx> {
        Context context;
        ProgressDialog progressDialog;

        /**
         * The tapped transaction, kept so onPostExecute can pass it to getReportsAccountsDataInfo.
         */
        EMobileTransaction eMobileTransaction;

        public HttpAsyncTaskForAccountsReportInfo(Context context, EMobileTransaction mt) {
            this.context = context;
            this.eMobileTransaction = mt;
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

        /**
         * Posts a test request to the primary data service, and tries the alternate service only
         * when the first post returns a non-zero status. The parameters passed to execute are not
         * used.
         */
        @Override
        protected EKeyValuePairEx doInBackground(String... param) {
            EKeyValuePairEx result = null;
            try {
                result = new EKeyValuePairEx();

                TestConnectionRequest ctr = new TestConnectionRequest();
                // The console identifier goes in the test body; the codes checked below show
                // whether the server accepted it.
                ctr.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String data = serializeData(ctr);

                // The boolean picks the primary (true) or the alternate (false) service base URL.
                String service = Configuration.getDataService(AccountLedgerDataActivity.this, true);
                // The timeout is looked up for the primary test URL and reused for the alternate
                // post below.
                int timeout = Configuration.getTimeOut(context, service + "/Test");
                // The post takes a three-element array of URL, a null second entry and the body,
                // the same layout the data tasks pass through.
                HttpResult hResult =
                        ServiceHelper.doHttpPost(context, timeout, new String[]{service + "/Test", null, data});
                // Status 0 means the HTTP call succeeded; the body can still report an
                // application-level failure.
                if (hResult.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(hResult.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();

                        // An invalid-identifier or proxy-timeout code leaves Key empty but keeps
                        // the HttpResult, so onPostExecute can show the server's message.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = hResult;
                        } else {
                            // Any other code counts as success, and the service base that answered
                            // is passed on.
                            result.Key = service;
                            result.Value = hResult;
                        }
                    } catch (JSONException jsonEx) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    // first service unreachable, try the alternate one
                    service = Configuration.getDataService(AccountLedgerDataActivity.this, false);
                    // Fallback attempt against the alternate service base, using the same body and
                    // timeout.
                    hResult = ServiceHelper.doHttpPost(context, timeout, new String[]{service + "/Test", null, data});
                    if (hResult.Status == 0) {
                        // There is no inner catch here, so a JSONException reaches the outer
                        // catch, which gives the same empty-Key, null-Value result.
                        TestConnectionResponse response = deserializeData(hResult.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = hResult;
                        } else {
                            result.Key = service;
                            result.Value = hResult;
                        }
                    } else {
                        // Both services failed at the HTTP level, so there is nothing to report
                        // beyond the connection failure.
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
                // An empty Key with a null Value means no reply at all. An empty Key with a kept
                // HttpResult means the server rejected the test, and its message is shown.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult hResult = (HttpResult) result.Value;
                        TestConnectionResponse response = deserializeData(hResult.Message, TestConnectionResponse.class);

                        if (response == null)
                            response = new TestConnectionResponse();

                        // The reply is parsed again and its message is thrown, so the catch below
                        // displays it. If Status is true despite one of these codes, nothing is
                        // shown and no voucher is requested.
                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        } else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    // On success, the service base in Key becomes the prefix for the voucher
                    // endpoint.
                    getReportsAccountsDataInfo(result.Key, eMobileTransaction);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Tests the connection before an inventory voucher is fetched, with the same
     * primary-then-alternate logic as HttpAsyncTaskForAccountsReportInfo. Its onPostExecute
     * continues to getReportsInventoryDataInfo.
     */
    class HttpAsyncTaskForInventoryReportInfo extends AsyncTask<String, Void, EKeyValuePairEx> {
        Context context;
        ProgressDialog progressDialog;

        EMobileTransaction eMobileTransaction;

        public HttpAsyncTaskForInventoryReportInfo(Context context, EMobileTransaction mt) {
            this.context = context;
            this.eMobileTransaction = mt;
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

                TestConnectionRequest ctr = new TestConnectionRequest();
                ctr.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String data = serializeData(ctr);

                // The primary service is tried first; its test URL also fixes the timeout used for
                // both attempts.
                String service = Configuration.getDataService(AccountLedgerDataActivity.this, true);
                int timeout = Configuration.getTimeOut(context, service + "/Test");
                HttpResult hResult =
                        ServiceHelper.doHttpPost(context, timeout, new String[]{service + "/Test", null, data});
                // Status 0 with a parseable reply decides between passing on the service base and
                // reporting the server's rejection code.
                if (hResult.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(hResult.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = hResult;
                        } else {
                            result.Key = service;
                            result.Value = hResult;
                        }
                    } catch (JSONException jsonEx) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    // first service unreachable, try the alternate one
                    service = Configuration.getDataService(AccountLedgerDataActivity.this, false);
                    hResult = ServiceHelper.doHttpPost(context, timeout, new String[]{service + "/Test", null, data});
                    if (hResult.Status == 0) {
                        TestConnectionResponse response = deserializeData(hResult.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = hResult;
                        } else {
                            result.Key = service;
                            result.Value = hResult;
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
                // The empty-Key branch either reports no connection or shows the server's message
                // for the two rejection codes.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult hResult = (HttpResult) result.Value;
                        TestConnectionResponse response = deserializeData(hResult.Message, TestConnectionResponse.class);

                        if (response == null)
                            response = new TestConnectionResponse();

                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        } else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    // Continues with the inventory voucher request, using the service base that
                    // answered the test.
                    getReportsInventoryDataInfo(result.Key, eMobileTransaction);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Handles the print and share items. An exception is held and reported after the try, so the
     * log entry and the dialog come from one place.
     */
    private void optionMenuClick(int id) {
        Exception exception = null;
        try {
            switch (id) {
                case R.id.print:
                    // Printing is not available and only shows a toast.
                    showMessageToast("Coming soon...");
                    break;
                case R.id.email:
                case R.id.whatsapp:
                case R.id.whatsappb:
                    // All three share items build the same PDF; shareReport then picks the channel
                    // by id.
                    shareReport(id);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            exception = e;
        }

        if (exception != null) {
            LogHelper.writeLog(exception);
            showMessageBox(exception.getMessage());
        }
    }

    /**
     * Builds a PDF of the on-screen ledger with the company's number formatting and sends it
     * through the chosen channel. It needs bal from loadData and report from populateReport.
     */
    private void shareReport(int id) throws Exception {
        MobileCompanyFull mcf = new MobileCompanyFull(this);
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        // The company is looked up again, the same way as in populateReport, to get the country
        // code for the PDF.
        EMobileCompanyFull company = mcf.getCompany(cache.getUserId(), sid);

        // createPdf returns a file path, which each channel wraps in a File.
        String pdfPath = bal.createPdf(report, company.CountryCode);

        switch (id) {
            case R.id.email:
                // The recipient is left empty, the subject is "Account Ledger" and the body is
                // "PFA", with the PDF attached.
                sendEmail("", "Account Ledger", "PFA", new File(pdfPath));
                break;
            case R.id.whatsapp:
                sendWhatsApp(new File(pdfPath));
                break;
            case R.id.whatsappb:
                sendWhatsAppB(new File(pdfPath));
                break;
            default:
                break;
        }
    }

    /**
     * Fetches an accounting voucher from the endpoint chosen in getReportsAccountsDataInfo and
     * opens the drill-down activity that matches the stored vchType.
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
            // This dialog replaces the info task's dialog, which was dismissed before this task
            // started.
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... param) {
            TaskResult result = null;
            try {
                result = new TaskResult();

                // The timeout is looked up per endpoint URL, so each voucher call can have its own
                // limit.
                int timeout = Configuration.getTimeOut(context, param[0]);
                // On status 0 the raw reply body goes to Response for the next screen to parse;
                // otherwise the HTTP message is shown.
                HttpResult hResult = ServiceHelper.doHttpPost(context, timeout, param);

                if (hResult.Status == 0) {
                    result.Status = hResult.Status;
                    result.Response = hResult.Message;
                    result.Message = "Report generated successfully.";
                } else {
                    result.Status = hResult.Status;
                    result.Message = hResult.Message;
                }
            } catch (Exception e) {
                // An exception sets status 1, which onPostExecute treats like any non-zero HTTP
                // status and shows its message.
                result.Status = 1;
                result.Message = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            try {
                // A non-zero status shows the error message; the dialog is dismissed either way.
                if (result.Status == 0) {
                    Intent intent = null;
                    // vchType was written by getReportsAccountsDataInfo before this task started;
                    // it is read back here because the task itself holds no type.
                    byte docType = Byte.parseByte(getIntent().getStringExtra("vchType"));
                    long sid = Long.parseLong(getIntent().getStringExtra("SID"));
                    switch (docType) {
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
                        default:
                            break;
                    }

                    // Accounting screens receive the reply under "account_response", while the
                    // inventory screens use "response".
                    intent.putExtra("account_response", result.Response);
                    // SID is passed on as a string, the same form in which this activity received
                    // it.
                    intent.putExtra("SID", String.valueOf(sid));

                    startActivity(intent);
                } else {
                    showMessageBox(result.Message);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            } finally {
                // Dismissing in finally also covers a failure while building or starting the
                // intent.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }
    }

    /**
     * Inventory counterpart of HttpAsyncTaskForAccountsReportData: it fetches the voucher and
     * opens the purchase, sale or return drill-down screen.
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
        protected TaskResult doInBackground(String... param) {
            TaskResult result = null;
            try {
                result = new TaskResult();

                // As in the accounts task, param holds URL, user info and body, and the timeout is
                // looked up for the URL.
                int timeout = Configuration.getTimeOut(context, param[0]);
                HttpResult hResult = ServiceHelper.doHttpPost(context, timeout, param);

                if (hResult.Status == 0) {
                    result.Status = hResult.Status;
                    result.Response = hResult.Message;
                    result.Message = "Report generated successfully.";
                } else {
                    result.Status = hResult.Status;
                    result.Message = hResult.Message;
                }
            } catch (Exception e) {
                // Exceptions become status 1 with their message, which onPostExecute shows in a
                // dialog.
                result.Status = 1;
                result.Message = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            try {
                // A non-zero status shows the error message; the dialog is dismissed either way.
                if (result.Status == 0) {
                    long sid = Long.parseLong(getIntent().getStringExtra("SID"));
                    Intent intent = null;
                    // The type comes from the intent extra set in getReportsInventoryDataInfo; a
                    // missing extra makes parseByte throw, and the catch reports it.
                    byte docType = Byte.parseByte(getIntent().getStringExtra("vchType"));
                    switch (docType) {
                        case 2://Purchase
                            intent = new Intent(getApplicationContext(), DrillPurchaseVoucher.class);
                            break;
                        case 3://Sale Return
                            intent = new Intent(getApplicationContext(), DrillSaleReturnVoucher.class);
                            break;
                        case 9://Sale
                            intent = new Intent(getApplicationContext(), DrillSaleVoucher.class);
                            break;
                        case 10://Purchase Return
                            intent = new Intent(getApplicationContext(), DrillPurchaseReturnVoucher.class);
                            break;
                        default:
                            break;
                    }

                    // Inventory drill-down screens read the reply from the "response" extra,
                    // together with SID.
                    intent.putExtra("response", result.Response);
                    intent.putExtra("SID", String.valueOf(sid));

                    startActivity(intent);
                } else {
                    showMessageBox(result.Message);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            } finally {
                // As in the accounts task, the dialog is dismissed whether the screen opened, an
                // error was shown or an exception was caught.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }
    }
}
