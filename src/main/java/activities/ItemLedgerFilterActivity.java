/*
 * Lets the user pick a company, godown, item, unit type and date range, then opens an item ledger
 * report that is either fetched from the server (Online tab) or read from a report saved earlier
 * (Offline tab). onCreate builds the two tabs and finds the views. loadData then sets a default
 * from date and fills the company list, and picking a company reloads the godown, item and unit
 * lists. On the Online tab, the generate button validates the form and runs HttpAsyncTask, which
 * tests a data service; if that test passes, generateReportOnline posts the ledger request through
 * HttpAsyncTaskForReport, saves the reply through the shared MobileReports store and opens it in
 * ItemLedgerDataActivity. On the Offline tab, saved reports are listed, a clicked entry is kept in
 * the list view's tag, and the button opens that entry's file.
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

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileCompanyFull;
import entities.EMobileMasterFull;
import entities.EMobileReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

import requests.ItemLedgerRequest;
import requests.TestConnectionRequest;

import responses.ItemLedgerResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class ItemLedgerFilterActivity extends ActivityBase {

    /**
     * Calls the base teardown first, then releases the MobileReports store created in loadData.
     * The null check covers an onCreate that failed before loadData ran. Errors are logged and
     * shown rather than thrown.
     */
    @Override
    public void	onDestroy() {

        try {

            super.onDestroy();

            if (reports != null) {
                reports.destroy();
            }
        }
        catch (Exception ex) {

            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {

        // Exits only when this press comes within BACK_PRESS_DELAY ms of the previous one. For
        // example, with a delay of 2000 and presses at 1000 and 2500, 1000 + 2000 > 2500, so the
        // activity closes. A first press, or one that comes too late, only shows the toast.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {

            super.close();
        }
        else {

            showMessageToast("Press BACK again to exit", false);
        }

        // Updated on every press, so a late press restarts the window for the next one.
        backPressed = System.currentTimeMillis();
    }

    /**
     * Reloads the saved-report list each time the Offline tab becomes current. The compared string
     * must match the tag given to newTabSpec in onCreate.
     */
    TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {

        @Override
        public void onTabChanged(String selectedTab) {

            try {
                if (selectedTab.equalsIgnoreCase("Offline")) {

                    listOfflineReports(cache.getUserId());
                }
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }

        }
    };

    TabHost tabHost;
    /**
     * Only ddlCompany gets a click listener. Its selection drives the loading of the other three
     * lists.
     */
    DropDownListEx ddlCompany, ddlGodown, ddlItem, ddlUnit;
    DateTimePickerEx dtpFromDate, dtpToDate;
    TextView lblItem, lblRefresh, txtFilter;
    Button btnGenerateReport;
    ListViewEx lstReport;
    /**
     * Store for saved reports: it lists them in listOfflineReports and saves them in
     * saveOfflineReport. It is created in loadData and destroyed in onDestroy.
     */
    MobileReports reports;
    OfflineReportAdapter adapter;
    /**
     * SID of the company picked last, or 0 when the selection was null. It is passed to the report
     * screen in showReport for both the online and the offline path.
     */
    long SID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {

            super.onCreate(savedInstanceState, R.layout.inv_stock_ledger_filter_screen);

            tabHost = findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(onTabChangeListener);
            // When a TabHost is looked up with findViewById, setup() must run before addTab.
            tabHost.setup();

            TabHost.TabSpec tabSpec = tabHost.newTabSpec("Online");
            tabSpec.setIndicator("Online");
            tabSpec.setContent(R.id.online_tab);

            TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Offline");
            tabSpec2.setIndicator("Offline");
            tabSpec2.setContent(R.id.offline_tab);

            // The order of the two addTab calls sets the tab indices: Online is 0 and Offline is
            // 1. btnGenerateClickListener relies on index 1 meaning Offline.
            tabHost.addTab(tabSpec);
            tabHost.addTab(tabSpec2);

            ddlCompany = findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);

            ddlGodown = findViewById(R.id.ddlGodown);

            lblItem = findViewById(R.id.lblItem);
            ddlItem = findViewById(R.id.ddlItem);

            ddlUnit = findViewById(R.id.ddlUnit);

            dtpFromDate = findViewById(R.id.dtpFromDate);
            dtpToDate = findViewById(R.id.dtpToDate);

            lblRefresh = findViewById(R.id.lblRefresh);
            lblRefresh.setOnClickListener(lblRefreshClickListener);

            lstReport = findViewById(R.id.lstReport);
            // Single choice mode keeps one saved report highlighted, matching the single report
            // held in the list view's tag.
            lstReport.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            txtFilter = findViewById(R.id.txtFilter);

            btnGenerateReport = findViewById(R.id.btnGenerateReport);
            btnGenerateReport.setOnClickListener(btnGenerateClickListener);

            // Runs last because it writes to dtpFromDate and ddlCompany, which must already be
            // found.
            loadData();
        }
        catch (Exception ex) {

            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {

        // Created before any list or save call, because listOfflineReports and saveOfflineReport
        // both use it.
        reports = new MobileReports(this);

        Calendar calendar = Calendar.getInstance();
        // The default from date is one calendar month before now. The to date picker keeps its own
        // default. Picking a company later replaces this from date.
        calendar.add(Calendar.MONTH, -1);
        dtpFromDate.setDate(calendar.getTime());

        loadCompanies(cache.getUserId());
    }

    /**
     * Reads the user's companies and always destroys the MobileCompanyFull in the finally block,
     * even when listCompany throws. In that case the exception still reaches the caller.
     */
    private void loadCompanies(long userID) throws Exception {

        MobileCompanyFull companyFull = null;
        List<EMobileCompanyFull> lst;

        try
        {
            companyFull = new MobileCompanyFull(this);
            lst = companyFull.listCompany(userID);
        }
        finally
        {
            if (companyFull != null)
            {
                companyFull.destroy();
            }
        }

        // A null result is treated as an empty list, so the placeholder is still added and the
        // drop-down is never left without an adapter.
        if(lst == null){ lst = new ArrayList<>(); }

        // The placeholder from getDefaultCompanyDataObject goes at index 0, so the real companies
        // start at index 1.
        lst.add(0, getDefaultCompanyDataObject());
        ArrayAdapterEx<EMobileCompanyFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lst, null);
        ddlCompany.setAdapter(adapter, lst);

        // A size of 2 means the placeholder plus exactly one company, so that company is selected
        // at once. With zero or several companies, no selection is made here.
        if(lst.size() == 2)
        {
            ddlCompany.setSelectedItem(1);
        }
    }

    /**
     * Same steps as loadCompanies, but for the godowns of one company. The helper is destroyed in
     * finally, null becomes empty, a placeholder goes at index 0, and a lone godown is selected
     * automatically.
     */
    private void loadGodowns(long userID, long companyId) throws  Exception
    {
        MobileMasterFull masterFull = null;
        List<EMobileMasterFull> lst;

        try
        {
            masterFull = new MobileMasterFull(this);
            lst = masterFull.listGodowns(userID, companyId);
        }
        finally
        {
            if (masterFull != null)
            {
                masterFull.destroy();
            }
        }

        if(lst == null){ lst = new ArrayList<>(); }

        lst.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lst, null);
        ddlGodown.setAdapter(adapter, lst);

        if(lst.size() == 2)
        {
            ddlGodown.setSelectedItem(1);
        }
    }

    /**
     * Loads the items of one company the same way as loadGodowns. Of the lists here, only this
     * adapter is built with a non-null fourth argument, "Alias".
     */
    private void loadItems(long userID, long companyId) throws  Exception
    {
        MobileMasterFull masterFull = null;
        List<EMobileMasterFull> lst;
        try
        {
            masterFull = new MobileMasterFull(this);
            lst = masterFull.listItems(userID, companyId);
        }
        finally
        {
            if (masterFull != null)
            {
                masterFull.destroy();
            }
        }

        if(lst == null){ lst = new ArrayList<>(); }

        lst.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lst, "Alias");
        ddlItem.setAdapter(adapter, lst);

        if(lst.size() == 2)
        {
            ddlItem.setSelectedItem(1);
        }
    }

    /**
     * No placeholder is inserted for unit types, so index 0 is a real entry and it is selected
     * whenever the list is not empty. For that reason validateData only checks the unit for null.
     */
    private void loadUnitTypes(long userID, long companyId) throws  Exception
    {
        MobileMasterFull masterFull = null;
        List<EKeyValuePair> lst;
        try
        {
            masterFull = new MobileMasterFull(this);
            lst = masterFull.listUnitTypes(userID, companyId);
        }
        finally
        {
            if (masterFull != null)
            {
                masterFull.destroy();
            }
        }

        if(lst == null){ lst = new ArrayList<>(); }

        ArrayAdapterEx<EKeyValuePair> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lst, null);
        ddlUnit.setAdapter(adapter, lst);

        if(lst.size() > 0)
        {
            ddlUnit.setSelectedItem(0);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so at most one message is shown.
     * Company, godown and item are also rejected when they hold the zero SID or Code of an
     * unpicked entry. Casting a null selection does not throw, so the null checks are reached
     * safely.
     */
    private boolean validateData() throws Exception {

        if(ddlCompany.getSelectedItem() == null) {

            showMessageBox("Company is required.");
            return false;
        }
        else if (((EMobileCompanyFull)ddlCompany.getSelectedItem()).SID == 0) {

            showMessageBox("Company is required.");
            return false;
        }
        else if(((EMobileMasterFull)ddlGodown.getSelectedItem()) == null)
        {
            showMessageBox("Godown is required.");
            return false;
        }
        else if (((EMobileMasterFull)ddlGodown.getSelectedItem()).Code == 0)
        {
            showMessageBox("Godown is required.");
            return false;
        }
        else if(((EMobileMasterFull)ddlItem.getSelectedItem()) == null)
        {
            showMessageBox("Item is required.");
            return false;
        }
        else if (((EMobileMasterFull)ddlItem.getSelectedItem()).Code == 0)
        {
            showMessageBox("Item is required.");
            return false;
        }
        else if(((EKeyValuePair)ddlUnit.getSelectedItem()) == null)
        {
            showMessageBox("Unit is required.");
            return false;
        }
        else if (dtpFromDate.getText().toString().isEmpty()) {

            showMessageBox("From date is required.");
            return false;
        }
        else if (!dtpFromDate.validateDate()) {

            showMessageBox("From date is not valid.");
            return false;
        }
        else if (dtpToDate.getText().toString().isEmpty()) {

            showMessageBox("To date is required.");
            return false;
        }
        else if (!dtpToDate.validateDate()) {

            showMessageBox("To date is not valid.");
            return false;
        }
        else {

            return true;
        }
    }

    /**
     * Reloads the saved-report list on demand. This also clears the current selection and the
     * filter text.
     */
    View.OnClickListener lblRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {

                listOfflineReports(cache.getUserId());
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    View.OnClickListener btnGenerateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {

                // Index 1 is the Offline tab. That path opens a saved file with no validation and
                // no network call.
                if(tabHost.getCurrentTab() == 1) {
                    generateReportOffline();
                }
                else {

                    if(!validateData()){ return; }

                    HttpAsyncTask asyncTask = new HttpAsyncTask(ItemLedgerFilterActivity.this);
                    // The arguments are not read, because HttpAsyncTask.doInBackground builds its
                    // own request and URL.
                    asyncTask.execute(null, null, null);
                }

            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }

        }
    };

    /**
     * Reloads the three dependent lists for the chosen company, records its SID and replaces the
     * from date with the value getCurrentFinYear returns for the company's BeginningYearString.
     * The placeholder row is not null, so picking it still takes the first branch with the
     * placeholder's SID.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            try {

                EMobileCompanyFull companyFull = (EMobileCompanyFull)ddlCompany.getSelectedItem();

                if (companyFull != null) {

                    loadGodowns(cache.getUserId(), companyFull.SID);
                    loadItems(cache.getUserId(), companyFull.SID);
                    loadUnitTypes(cache.getUserId(), companyFull.SID);
                    SID = companyFull.SID;
                    dtpFromDate.setDateString(Utility.getCurrentFinYear(companyFull.BeginningYearString));
                }
                else {

                    // With no selection, the lists are reloaded for company 0 and SID is reset to
                    // 0. The from date keeps its current value.
                    loadGodowns(cache.getUserId(), 0);
                    loadItems(cache.getUserId(), 0);
                    loadUnitTypes(cache.getUserId(), 0);
                    SID = 0;
                }
            }
            catch (Exception ex) {

                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Called only after a passed validateData and a successful connection test, so every selected
     * item here is expected to be non-null.
     */
    private void generateReportOnline(String dataService) throws Exception {

        EMobileCompanyFull companyFull = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        EMobileMasterFull godownFull = (EMobileMasterFull)ddlGodown.getSelectedItem();
        EMobileMasterFull itemFull = (EMobileMasterFull)ddlItem.getSelectedItem();

        ItemLedgerRequest request = new ItemLedgerRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = companyFull.SID;
        request.GodownCode = godownFull.Code;
        request.ItemCode = itemFull.Code;
        // The unit key must be a numeric string that fits in a byte. Otherwise parseByte throws,
        // and the caller's catch shows the message.
        request.UnitType = Byte.parseByte(((EKeyValuePair)ddlUnit.getSelectedItem()).Key);
        // Both dates are sent with a midnight time of day, so the to date is sent as the start of
        // that day.
        request.FromDateString = dtpFromDate.getDateString() + " 00:00:00";
        request.ToDateString = dtpToDate.getDateString() + " 00:00:00";

        String methodURL = dataService + "/ItemLedgerReport";
        String companyInfo = cache.getUserInfo();
        String requestBody = serializeData(request);

        HttpAsyncTaskForReport asyncTask = new HttpAsyncTaskForReport(this);
        // The arguments are URL, company info and body, in that order. doInBackground takes the
        // body as the last element so it can store it with the response.
        asyncTask.execute(methodURL, companyInfo, requestBody);
    }

    /**
     * Posts the report request off the main thread, then saves and opens the reply on the main
     * thread.
     */
    class HttpAsyncTaskForReport extends AsyncTask<String, Void, TaskResult> {

        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForReport(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot change the form while the post runs. The dialog
            // is closed in the finally block of onPostExecute.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... strings) {

            TaskResult taskResult = null;

            try {

                taskResult = new TaskResult();

                // The timeout is looked up for the report URL and passed to the post.
                int timeout = Configuration.getTimeOut(this.context, strings[0]);

                HttpResult httpResult = ServiceHelper.doHttpPost(this.context, timeout, strings);

                // Status 0 means the post succeeded. Only then are the request body and the raw
                // response kept, because both are needed to save the report offline.
                if (httpResult.Status == 0) {

                    taskResult.Request = strings[strings.length - 1];
                    taskResult.Response = httpResult.Message;
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = "Report generated successfully.";
                }
                else {

                    taskResult.Status = httpResult.Status;
                    taskResult.Message = httpResult.Message;
                }
            }
            catch (Exception ex) {

                // Any exception in the post becomes a failed result with status 1, so
                // onPostExecute shows its message instead of crashing.
                taskResult.Status = 1;
                taskResult.Message = ex.getMessage();
            }

            return taskResult;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {

            try {

                super.onPostExecute(taskResult);

                if (taskResult.Status == 0) {

                    ItemLedgerResponse response = deserializeData(taskResult.Response, ItemLedgerResponse.class);
                    // saveOfflineReport returns an empty string when the reply has no ItemLedger,
                    // and showReport still receives that value.
                    String filePath = saveOfflineReport(taskResult.Request, taskResult.Response, response);

                    showReport(true, filePath);
                }
                else {

                    LogHelper.writeLog(taskResult.Message, 2);
                    showMessageBox(taskResult.Message);
                }
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
            finally {

                // The dialog is closed on success, on failure and on exception alike.
                if(progressDialog != null) {

                    if(progressDialog.isShowing()) {

                        progressDialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Tests a data service before a report is requested. The Key holds the data service base URL
     * when it accepted the console, or "" otherwise. The Value holds the HttpResult when a reply
     * was received, or null when no usable reply came.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {

        Context context;
        ProgressDialog progressDialog;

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

        @Override
        protected EKeyValuePairEx doInBackground(String... strings) {

            String dataService;
            EKeyValuePairEx keyValuePairEx = null;
            HttpResult httpResult;
            int timeOut;

            try {

                keyValuePairEx = new EKeyValuePairEx();

                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);

                String requestBody = serializeData(request);

                // The first attempt uses the data service returned with flag true. If that post
                // fails, the one returned with flag false is tried next.
                dataService = Configuration.getDataService(ItemLedgerFilterActivity.this, true);

                // This timeout is computed once for the first service's Test URL and is reused for
                // the second attempt.
                timeOut = Configuration.getTimeOut(this.context, dataService + "/Test");

                httpResult = ServiceHelper.doHttpPost(this.context,
                        timeOut,
                        new String[]{dataService + "/Test", null, requestBody});

                if (httpResult.Status == 0) {

                    try {
                        TestConnectionResponse testConnectionResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);

                        if (testConnectionResponse == null)
                        {
                            testConnectionResponse = new TestConnectionResponse();
                        }

                        // 403 and 408 reject the console; keep the result so the reason can be shown
                        if (!(testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE)) {

                            keyValuePairEx.Key = dataService;
                            keyValuePairEx.Value = httpResult;
                        }
                        else {

                            keyValuePairEx.Key = "";
                            keyValuePairEx.Value = httpResult;
                        }
                    }
                    catch (JSONException e) {

                        keyValuePairEx.Key = "";
                        keyValuePairEx.Value = null;
                    }
                }
                else {

                    dataService = Configuration.getDataService(ItemLedgerFilterActivity.this, false);

                    httpResult = ServiceHelper.doHttpPost(this.context,
                            timeOut,
                            new String[]{dataService + "/Test", null, requestBody});

                    if (httpResult.Status == 0) {

                        TestConnectionResponse testConnectionResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);

                        if (testConnectionResponse == null)
                        {
                            testConnectionResponse = new TestConnectionResponse();
                        }

                        if (!(testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE)) {

                            keyValuePairEx.Key = dataService;
                            keyValuePairEx.Value = httpResult;
                        }
                        else {

                            keyValuePairEx.Key = "";
                            keyValuePairEx.Value = httpResult;
                        }
                    }
                    else {

                        keyValuePairEx.Key = "";
                        keyValuePairEx.Value = null;
                    }
                }
            }
            catch (Exception ex) {

                // Any other exception gives an empty Key and a null Value, which onPostExecute
                // reports as a failed connection.
                keyValuePairEx.Key = "";
                keyValuePairEx.Value = null;
            }

            return keyValuePairEx;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx keyValuePairEx) {
            super.onPostExecute(keyValuePairEx);

            // The dialog is closed before any message box appears or the report task opens its own
            // dialog.
            if(progressDialog != null) {

                if(progressDialog.isShowing()) {

                    progressDialog.dismiss();
                }
            }

            try {

                if (keyValuePairEx.Key.isEmpty()) {

                    // An empty Key with a null Value means no usable reply came from either
                    // service.
                    if (keyValuePairEx.Value == null) {

                        showMessageBox("Could not connect to server.");
                    }
                    else {

                        HttpResult httpResult = (HttpResult)keyValuePairEx.Value;

                        TestConnectionResponse testConnectionResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);

                        if (testConnectionResponse == null)
                        {
                            testConnectionResponse = new TestConnectionResponse();
                        }

                        // An empty Key with a stored reply means the console was rejected. The
                        // reply is parsed again and its Message is thrown so the catch below shows
                        // it. If Status is true, neither branch runs and nothing is shown.
                        if (!testConnectionResponse.Status && testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {

                            throw new Exception(testConnectionResponse.Message);
                        }
                        else if (!testConnectionResponse.Status && testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {

                            throw new Exception(testConnectionResponse.Message);
                        }
                    }
                }
                else {

                    // Passes the tested service URL on, and the report request is built from it.
                    generateReportOnline(keyValuePairEx.Key);
                }
            }
            catch (Exception ex) {

                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    private void listOfflineReports(long userID) throws Exception
    {
        // The type 53 must match the Type set in saveOfflineReport, or saved reports will not
        // appear here.
        List<EMobileReport> reportList = reports.list(userID, (byte) 53);

        if(reportList == null)
        {
            reportList = new ArrayList<>();
        }

        // An empty result gets a single entry whose FilePath holds the notice text, so the list
        // shows that text instead of being blank.
        if(reportList.size() <= 0)
        {
            EMobileReport mobileReport = new EMobileReport();
            mobileReport.FilePath = "No offline report found.";

            reportList.add(mobileReport);
        }

        adapter = new OfflineReportAdapter(this, reportList);
        lstReport.setAdapter(adapter);

        // The listener is registered again on every refresh. It reads the adapter field, which
        // this method has just replaced.
        lstReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {

                    EMobileReport mobileReport = adapter.getItem(position);
                    txtFilter.setText(mobileReport.FilterText);

                    // An entry with empty filter text is not kept as the selection, so
                    // generateReportOffline refuses it.
                    if(mobileReport.FilterText.equalsIgnoreCase(""))
                    {
                        lstReport.setTag(null);
                    }
                    else {

                        lstReport.setTag(mobileReport);
                    }
                }
                catch (Exception ex) {

                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        // Clears the selection and the filter text on each reload, so an entry from the previous
        // list cannot be opened.
        lstReport.setTag(null);
        txtFilter.setText("");
    }

    private String saveOfflineReport(String request, String response, ItemLedgerResponse ledgerResponse) throws Exception
    {
        // Saves nothing and returns "" when the reply has no ItemLedger data.
        if(ledgerResponse != null && ledgerResponse.ItemLedger != null)
        {
            // Builds the summary shown in the Offline tab from the server's names. A UnitType of 1
            // shows as "Alt" and any other value as "Main".
            String filterText = String.format("Company: %s \nGodown: %s \nItem: %s \nUnit: %s \nFrom Date: %s \nTo Date: %s",
                    ledgerResponse.ItemLedger.CompanyName,
                    ledgerResponse.ItemLedger.GodownName,
                    ledgerResponse.ItemLedger.ItemName,
                    ledgerResponse.ItemLedger.UnitType == 1 ? "Alt" : "Main",
                    ledgerResponse.ItemLedger.FromDateString,
                    ledgerResponse.ItemLedger.ToDateString);

            // These selections are read when the reply arrives, not when the request was built.
            // The saved godown code, item code and company SID come from the form as it stands at
            // that moment.
            EMobileCompanyFull companyFull = (EMobileCompanyFull)ddlCompany.getSelectedItem();
            EMobileMasterFull godownFull = (EMobileMasterFull)ddlGodown.getSelectedItem();
            EMobileMasterFull itemFull = (EMobileMasterFull)ddlItem.getSelectedItem();

            EMobileReport mobileReport = new EMobileReport();
            mobileReport.Type = 53;
            mobileReport.FilterField1 = godownFull.Code;
            mobileReport.FilterField2 = itemFull.Code;
            mobileReport.FilterText = filterText;
            mobileReport.Request = request;
            mobileReport.Response = response;

            // The value returned by save is what showReport opens as the file path.
            return reports.save(cache.getUserId(), companyFull.SID, mobileReport);
        }
        else {

            return "";
        }
    }

    private void generateReportOffline() throws Exception
    {
        // The tag is set only by clicking a list entry that has filter text.
        if(lstReport.getTag() == null)
        {
            showMessageBox("Select offline report to show.");
            return;
        }

        showReport(false, ((EMobileReport)lstReport.getTag()).FilePath);
    }

    /**
     * All extras are sent as strings: Mode is "true" or "false", and an SID of 7 is sent as "7".
     */
    private void showReport(boolean isOnline, String filePath)
    {
        Intent intent = new Intent(this, ItemLedgerDataActivity.class);
        intent.putExtra("Mode", String.valueOf(isOnline));
        intent.putExtra("FilePath", filePath);
        intent.putExtra("SID", String.valueOf(SID));
        navigateFromRightToLeft(intent, false);
    }
}
