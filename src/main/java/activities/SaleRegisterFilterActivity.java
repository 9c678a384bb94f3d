/*
 * Lets the user choose a company, party, sale type and date range, then fetch a sale register
 * report from a data service or reopen a copy saved on the device. onCreate builds an Online and
 * an Offline tab, wires the listeners and fills the company list. Choosing a company reloads the
 * party and sale type lists. On the Online tab, Generate validates the form and runs
 * HttpAsyncTask, which probes a service's /Test endpoint. On success, generateReportOnline starts
 * HttpAsyncTaskForReport, whose response is saved through the MobileReports field and opened in
 * SaleRegisterDataActivity. On the Offline tab, saved reports of type 9 are listed and the chosen
 * one is kept in lstReport's tag.
 */
package activities;

import adapters.OfflineReportAdapter;

import aloof.peddle.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import business.Configuration;
import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobileReports;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.ListViewEx;

import entities.EKeyValuePairEx;
import entities.EMobileCompanyFull;
import entities.EMobileMasterFull;
import entities.EMobileReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

import requests.SaleRegisterRequest;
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
 * Inherits cache, backPressed, BACK_PRESS_DELAY and the message, serialization and navigation
 * helpers from ActivityBase, since they are used here without qualification.
 */
public class SaleRegisterFilterActivity extends ActivityBase {

    TabHost tabHost;
    DropDownListEx ddlCompany, ddlParty, ddlSaleType;
    DateTimePickerEx dtpFromDate, dtpToDate;
    TextView lblRefresh;
    ListViewEx lstReport;
    TextView txtFilter;
    Button btnGenerateReport;

    /**
     * Created in loadData and destroyed in onDestroy; used to list and save offline reports. The
     * load methods below declare a local bal that shadows this field.
     */
    MobileReports bal;
    OfflineReportAdapter adapter;

    /**
     * Id of the currently chosen company, or 0 when none is chosen; set by the company click
     * listener and passed to the data screen as a string extra.
     */
    long SID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The ActivityBase overload takes the layout id, so views must be looked up only after
            // this call.
            super.onCreate(savedInstanceState, R.layout.inv_sale_register_filter_screen);

            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(onTabChangeListener);
            // setup() must run before addTab, because TabHost needs its tab widget and content
            // container resolved first.
            tabHost.setup();

            // The tags "Online" and "Offline" matter: onTabChangeListener compares against
            // "Offline". The order of addTab also matters, because the generate button treats
            // index 1 as the Offline tab.
            TabHost.TabSpec tab1 = tabHost.newTabSpec("Online");
            tab1.setIndicator("Online");
            tab1.setContent(R.id.online_tab);

            TabHost.TabSpec tab2 = tabHost.newTabSpec("Offline");
            tab2.setIndicator("Offline");
            tab2.setContent(R.id.offline_tab);

            tabHost.addTab(tab1);
            tabHost.addTab(tab2);

            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);

            ddlParty = (DropDownListEx) findViewById(R.id.ddlParty);
            ddlSaleType = (DropDownListEx) findViewById(R.id.ddlSaleType);
            dtpFromDate = (DateTimePickerEx) findViewById(R.id.dtpFromDate);
            dtpToDate = (DateTimePickerEx) findViewById(R.id.dtpToDate);

            lblRefresh = (TextView) findViewById(R.id.lblRefresh);
            lblRefresh.setOnClickListener(lblRefreshClickListener);

            lstReport = (ListViewEx) findViewById(R.id.lstReport);
            // Single-choice mode highlights the tapped saved report. The selected report object
            // itself is held separately in the list's tag.
            lstReport.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            txtFilter = (TextView) findViewById(R.id.txtFilter);

            btnGenerateReport = (Button) findViewById(R.id.btnGenerateReport);
            btnGenerateReport.setOnClickListener(btnGenerateClickListener);

            // Called last because loadData writes into dtpFromDate and ddlCompany, which must
            // already be found.
            loadData();

        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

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
        // A second press within BACK_PRESS_DELAY milliseconds of the previous one closes the
        // screen. The timestamp is updated on every press, so the window always counts from the
        // latest press.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
            super.close();
        } else
            showMessageToast("Press BACK again to exit", false);

        backPressed = System.currentTimeMillis();
    }


    /**
     * bal must exist before any offline listing or save happens, so it is created here at startup.
     * The from date defaults to one month back; Calendar clamps the day, so 31 March becomes the
     * last day of February. Picking a company later overwrites this date.
     */
    private void loadData() throws Exception {
        bal = new MobileReports(this);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        dtpFromDate.setDate(cal.getTime());

        loadCompanies(cache.getUserId());
    }

    /**
     * The local MobileCompanyFull is destroyed in finally, so it is released even when listCompany
     * throws. A null list is treated as empty.
     */
    private void loadCompanies(long userId) throws Exception {
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> lst = null;

        try {
            bal = new MobileCompanyFull(this);
            lst = bal.listCompany(userId);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (lst == null)
            lst = new ArrayList<>();

        // A placeholder from getDefaultCompanyDataObject takes index 0, so real companies start at
        // index 1.
        lst.add(0, getDefaultCompanyDataObject());

        ArrayAdapterEx<EMobileCompanyFull> adp = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lst, null);
        ddlCompany.setAdapter(adp, lst);

        // A size of 2 means one real company plus the placeholder, so that company is preselected.
        if (lst.size() == 2)
            ddlCompany.setSelectedItem(1);

    }

    /**
     * Follows the same pattern as loadCompanies, but for party accounts of the given company. A
     * companyId of 0 still queries, and then labels the leading entry with an empty name instead
     * of "All".
     */
    private void loadParties(long userId, long companyId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> lst = null;

        try {
            bal = new MobileMasterFull(this);
            lst = bal.listPartyAccounts(userId, companyId);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (lst == null)
            lst = new ArrayList<>();

        EMobileMasterFull allParty = getDefaultMasterDataObject();
        allParty.Name = companyId > 0 ? "All" : "";
        lst.add(0, allParty);

        // "Alias" is passed to the adapter here, while the company and sale type adapters pass
        // null.
        ArrayAdapterEx<EMobileMasterFull> adp = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lst, "Alias");
        ddlParty.setAdapter(adp, lst);

        // The leading entry was just inserted, so the list is never empty here and the All entry
        // at index 0 becomes selected.
        if (lst.size() > 0)
            ddlParty.setSelectedItem(0);
    }

    /**
     * Mirrors loadParties for sale types: a leading All entry, or an empty-named one when
     * companyId is 0, is inserted and selected.
     */
    private void loadSaleType(long userId, long companyId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> lst = null;

        try {
            bal = new MobileMasterFull(this);
            lst = bal.listSaleTypes(userId, companyId);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (lst == null)
            lst = new ArrayList<>();

        EMobileMasterFull allSaleType = getDefaultMasterDataObject();
        allSaleType.Name = companyId > 0 ? "All" : "";
        lst.add(0, allSaleType);

        ArrayAdapterEx<EMobileMasterFull> adp = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lst, null);
        ddlSaleType.setAdapter(adp, lst);

        if (lst.size() > 0)
            ddlSaleType.setSelectedItem(0);
    }

    /**
     * Checks fields in order and shows only the first failure. The company must be chosen and have
     * a non-zero SID. Party and sale type only need a selection, so their All entries pass. Each
     * date must be non-empty and accepted by validateDate.
     */
    private boolean validateData() {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        } else {
            EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

            if (company.SID == 0) {
                showMessageBox("Company is required.");
                return false;
            }
        }

        if (ddlParty.getSelectedItem() == null) {
            showMessageBox("Party is required.");
            return false;
        }

        if (ddlSaleType.getSelectedItem() == null) {
            showMessageBox("Sales Type is required.");
            return false;
        }

        if (dtpFromDate.getText().toString().isEmpty()) {
            showMessageBox("From date is required.");
            return false;
        } else {
            if (!dtpFromDate.validateDate()) {
                showMessageBox("From date is not valid.");
                return false;
            }
        }

        if (dtpToDate.getText().toString().isEmpty()) {
            showMessageBox("To date is required.");
            return false;
        } else {
            if (!dtpToDate.validateDate()) {
                showMessageBox("To date is not valid.");
                return false;
            }
        }

        return true;
    }

    /**
     * Runs on the UI thread from HttpAsyncTask.onPostExecute, with the base URL that passed the
     * connection test. The request is built from the current selections, and both dates get "
     * 00:00:00" appended, so each is sent as the start of its day.
     */
    private void generateReportOnline(String url) throws JSONException {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
        EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType.getSelectedItem();

        SaleRegisterRequest req = new SaleRegisterRequest();

        req.UserID = cache.getUserId();
        req.CompanyID = company.SID;
        req.AccountCode = party.Code;
        req.SaleTypeCode = saleType.Code;
        req.FromDateString = dtpFromDate.getDateString() + " 00:00:00";
        req.ToDateString = dtpToDate.getDateString() + " 00:00:00";

        String endPointUrl = url + "/SaleRegisterReport";

        String userInfo = cache.getUserInfo();
        String data = serializeData(req);

        // Argument order is endpoint, user info, body. HttpAsyncTaskForReport reads the timeout by
        // the first element and stores the last element as the saved request.
        new HttpAsyncTaskForReport(this).execute(endPointUrl, userInfo, data);
    }

    /**
     * The tag is null until a saved report with non-empty filter text is tapped, so nothing opens
     * until a real report has been picked.
     */
    private void generateReportOffline() throws Exception {
        if (lstReport.getTag() == null) {
            showMessageBox("Select offline report to show.");
        } else {
            EMobileReport report = (EMobileReport) lstReport.getTag();
            showReport(false, report.FilePath);
        }
    }

    /**
     * Type 9 is also the type written by saveOfflineReport, which ties saved reports to this
     * listing. The click listener and adapter are replaced on each call.
     */
    private void listOfflineReports(long userId) throws Exception {
        // 9 is the sale register report type
        List<EMobileReport> lst = bal.list(userId, (byte) 9);

        if (lst == null)
            lst = new ArrayList<>();

        // When nothing is saved, one row is shown whose FilePath field carries the notice text, so
        // the adapter always has a row to display.
        if (lst.size() <= 0) {
            EMobileReport rpt = new EMobileReport();
            rpt.FilePath = "No offline report found.";

            lst.add(rpt);
        }

        adapter = new OfflineReportAdapter(this, lst);
        lstReport.setAdapter(adapter);

        lstReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    EMobileReport rpt = adapter.getItem(position);

                    txtFilter.setText(rpt.FilterText);

                    // Rows whose FilterText is empty leave nothing selected, so
                    // generateReportOffline will ask for a selection instead of opening them.
                    if (rpt.FilterText.equalsIgnoreCase(""))
                        lstReport.setTag(null);
                    else
                        lstReport.setTag(rpt);

                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        // Clears any earlier selection and filter text, so a stale report cannot be opened after
        // the list is rebuilt.
        lstReport.setTag(null);
        txtFilter.setText("");
    }

    /**
     * Returns "" without saving when the response or its SaleRegister part is missing. The filter
     * text shown in the offline list comes from the names in the server response. The filter
     * fields instead take the codes selected in the dropdowns when this runs. The path returned by
     * bal.save is what showReport opens.
     */
    private String saveOfflineReport(String req, String res, SaleRegisterResponse data) throws Exception {

        if (data == null || data.SaleRegister == null)
            return "";

        String filterText = String.format("Company: %s \nParty: %s \nSale Type: %s \nFrom Date: %s \nTo Date: %s",
                data.SaleRegister.CompanyName,
                data.SaleRegister.AccountName,
                data.SaleRegister.SaleTypeName,
                data.SaleRegister.FromDateString,
                data.SaleRegister.ToDateString);

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
        EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType.getSelectedItem();

        EMobileReport report = new EMobileReport();

        report.Type = 9;
        report.FilterField1 = party.Code;
        report.FilterField2 = saleType.Code;
        report.FilterText = filterText;
        report.Request = req;
        report.Response = res;

        return bal.save(cache.getUserId(), company.SID, report);

    }

    /**
     * All extras are strings: Mode is "true" or "false", and SID is the company id from the SID
     * field, or 0.
     */
    private void showReport(boolean isOnline, String filePath) {
        Intent intt = new Intent(SaleRegisterFilterActivity.this, SaleRegisterDataActivity.class);

        intt.putExtra("Mode", String.valueOf(isOnline));
        intt.putExtra("FilePath", filePath);
        intt.putExtra("SID", String.valueOf(this.SID));

        navigateFromRightToLeft(intt, false);
    }

    //region EventHandlers
    TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String s) {
            try {
                // Only the Offline tab reacts, so the saved list is rebuilt each time that tab is
                // shown.
                if (s.equalsIgnoreCase("Offline"))
                    listOfflineReports(cache.getUserId());

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    View.OnClickListener lblRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                listOfflineReports(cache.getUserId());
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    View.OnClickListener btnGenerateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // Index 1 is the Offline tab, because it was added second in onCreate.
                if (tabHost.getCurrentTab() == 1) {
                    generateReportOffline();
                } else {
                    if (!validateData())
                        return;

                    // The three nulls are placeholders: doInBackground ignores its arguments and
                    // builds its own test request.
                    new HttpAsyncTask(SaleRegisterFilterActivity.this).execute(new String[] {null, null, null});
                }

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                // Reloads the party and sale type lists for the chosen company. The from date is
                // replaced with the value Utility.getCurrentFinYear derives from the company's
                // BeginningYearString. SID is assigned only after both lists load, so if loading
                // throws, SID keeps its earlier value.
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                if (company != null) {
                    loadParties(cache.getUserId(), company.SID);
                    loadSaleType(cache.getUserId(), company.SID);

                    SID = company.SID;
                    dtpFromDate.setDateString(Utility.getCurrentFinYear(company.BeginningYearString));
                } else {
                    loadParties(cache.getUserId(), 0);
                    loadSaleType(cache.getUserId(), 0);

                    SID = 0;
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    //endregion

    //region Tasks
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {

        /**
         * Created and shown on the UI thread in onPreExecute, and dismissed at the start of
         * onPostExecute.
         */
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Returns Key = base URL to use, or "" if there is none. Value holds the test HttpResult,
         * or null. The service returned for true is tried first. A status of 0 is then checked for
         * the invalid-identifier and proxy-timeout codes; these give an empty Key but keep the
         * response, so onPostExecute can show the server's message. Any exception yields "" and
         * null.
         */
        @Override
        protected EKeyValuePairEx doInBackground(String... strings) {
            EKeyValuePairEx result = null;

            try {
                result = new EKeyValuePairEx();

                TestConnectionRequest reqTest = new TestConnectionRequest();

                reqTest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);

                String testData = serializeData(reqTest);
                String onlineServiceUrl = Configuration.getDataService(SaleRegisterFilterActivity.this, true);

                // The timeout is looked up once for the first service's test URL and reused for
                // the fallback attempt.
                int timeout = Configuration.getTimeOut(this.context, onlineServiceUrl + "/Test");

                HttpResult resUrl = ServiceHelper.doHttpPost(this.context, timeout, new String[]{onlineServiceUrl + "/Test", null, testData});

                if (resUrl.Status == 0) {
                    try {
                        TestConnectionResponse resTest = deserializeData(resUrl.Message, TestConnectionResponse.class);
                        if (resTest == null)
                            resTest = new TestConnectionResponse();

                        if (resTest.Code == Constants.INVALID_IDENTIFIER_CODE || resTest.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = resUrl;
                        } else {
                            result.Key = onlineServiceUrl;
                            result.Value = resUrl;
                        }

                    } catch (JSONException ex) {
                        result.Key = "";
                        result.Value = null;
                    }

                } else {
                    // Fall back to the offline data service
                    onlineServiceUrl = Configuration.getDataService(SaleRegisterFilterActivity.this, false);
                    resUrl = ServiceHelper.doHttpPost(this.context, timeout, new String[]{onlineServiceUrl + "/Test", null, testData});

                    if (resUrl.Status == 0) {
                        // A JSONException here is not caught locally; it reaches the outer catch,
                        // which gives the same empty Key and null Value.
                        TestConnectionResponse resTest = deserializeData(resUrl.Message, TestConnectionResponse.class);
                        if (resTest == null)
                            resTest = new TestConnectionResponse();

                        if (resTest.Code == Constants.INVALID_IDENTIFIER_CODE || resTest.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = resUrl;
                        } else {
                            result.Key = onlineServiceUrl;
                            result.Value = resUrl;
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

                // An empty Key with a null Value means neither service answered usably. A non-null
                // Value is parsed again, and an exception carrying the server's message is thrown
                // only when Status is false and the code is one of the two handled ones. The catch
                // below then shows that message.
                if (result.Key.isEmpty()) {

                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult res = (HttpResult) result.Value;

                        //Try to deserialize response
                        TestConnectionResponse resTest = deserializeData(res.Message, TestConnectionResponse.class);

                        if (resTest == null)
                            resTest = new TestConnectionResponse();

                        if (resTest.Status == false && resTest.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(resTest.Message);
                        } else if (resTest.Status == false && resTest.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(resTest.Message);
                        }
                    }

                } else {
                    // Starts the report request against whichever service passed the test.
                    generateReportOnline(result.Key);
                }

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Posts the serialized SaleRegisterRequest and returns a TaskResult, where Status 0 means
     * success. On success it also keeps the request body and response text so they can be saved.
     */
    class HttpAsyncTaskForReport extends AsyncTask<String, Void, TaskResult> {

        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForReport(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(this.context);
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

                // strings is {endpoint, userInfo, body}, so the timeout is chosen for the report
                // endpoint, and the body is the last element.
                int timeout = Configuration.getTimeOut(this.context, strings[0]);

                HttpResult res = ServiceHelper.doHttpPost(this.context, timeout, strings);

                if (res.Status == 0) {
                    result.Request = strings[strings.length - 1];
                    result.Response = res.Message;
                    result.Status = res.Status;
                    result.Message = "Report generated successfully.";
                } else {
                    result.Status = res.Status;
                    result.Message = res.Message;
                }

            } catch (Exception ex) {
                // A thrown exception is reported as Status 1 with the exception's message.
                result.Status = 1;
                result.Message = ex.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            try {
                // On success the response is parsed, saved as an offline report, and opened in
                // online mode with the saved path. If saveOfflineReport returns "" because the
                // data is missing, showReport still runs with that empty path.
                if (result.Status == 0) {
                    SaleRegisterResponse data = deserializeData(result.Response, SaleRegisterResponse.class);
                    String filePath = saveOfflineReport(result.Request, result.Response, data);
                    showReport(true, filePath);
                } else {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally {
                // Dismissed in finally, so the dialog stays up while the report is saved and is
                // closed even when parsing or saving throws.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }
    }
    //endregion

}
