/*
 * Lets the user set filters for a pending sale orders report and either fetch it from a server or
 * reopen a copy saved on the device. Choosing a company reloads the party, order status and unit
 * lists for that company. On the Online tab, the Generate button checks the filters and runs
 * HttpAsyncTask to find a reachable data service. When a service answers, HttpAsyncTaskForReport
 * posts the filter model, saves the reply through the MobileReports field and opens a data screen.
 * The Offline tab lists saved reports of the same type, keeps the chosen one in the list view's
 * tag, and opens it without any network call.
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

import requests.PendingSaleOrdersRequest;
import requests.TestConnectionRequest;

import responses.PendingSaleOrdersResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class PendingSaleOrdersFilterActivity extends ActivityBase {

    TabHost tabHost;
    DropDownListEx ddlCompany, ddlParty, ddlOrderStatus, ddlUnit;
    DateTimePickerEx dtpFromDate, dtpToDate, dtpStatusDate;
    TextView lblRefresh, txtFilter;
    Button btnGenerateReport;
    /**
     * Besides showing saved reports, its tag holds the selected EMobileReport, or null when
     * nothing openable is selected; generateReportOffline reads it.
     */
    ListViewEx lstReport;
    /**
     * Rebuilt on each listOfflineReports call, and the item click listener reads from whichever
     * adapter is current.
     */
    OfflineReportAdapter adapter;

    /**
     * Created in loadData and used by listOfflineReports and saveOfflineReport for the lifetime of
     * the screen, then released in onDestroy.
     */
    MobileReports bal;
    @Override
    public void onDestroy()
    {
        try
        {
            super.onDestroy();
            // The null check covers an onCreate that threw before loadData ran.
            if(bal != null)
                bal.destroy();
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed()
    {
        // A second press within BACK_PRESS_DELAY milliseconds of the previous one closes the
        // screen; otherwise a toast asks for another press. The timestamp is refreshed on every
        // press, so with a delay of 2000, presses at 0 and 1500 ms close, while presses at 0 and
        // 2500 ms only show the toast again.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis())
            super.close();
        else
            showMessageToast("Press BACK again to exit", false);
        backPressed = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try
        {
            super.onCreate(savedInstanceState, R.layout.inv_pending_sale_order_filter_sceen);

            tabHost = (TabHost)findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(onTabChangeListener);
            // setup() must run before addTab on a TabHost obtained with findViewById.
            tabHost.setup();

            TabHost.TabSpec tabSpec1=tabHost.newTabSpec("Online");
            tabSpec1.setIndicator("Online");
            tabSpec1.setContent(R.id.online_tab);

            TabHost.TabSpec tabSpec2=tabHost.newTabSpec("Offline");
            tabSpec2.setIndicator("Offline");
            tabSpec2.setContent(R.id.offline_tab);

            // Tabs are added in this order, so Online is index 0 and Offline is index 1, which
            // btnGenerateClickListener relies on.
            tabHost.addTab(tabSpec1);
            tabHost.addTab(tabSpec2);

            ddlCompany = (DropDownListEx)findViewById(R.id.ddlCompany);
            // Selecting a company is what fills the party, order status and unit lists; nothing
            // else loads them.
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);

            ddlParty = (DropDownListEx)findViewById(R.id.ddlParty);

            dtpFromDate = (DateTimePickerEx)findViewById(R.id.dtpFromDate);
            dtpToDate = (DateTimePickerEx)findViewById(R.id.dtpToDate);
            dtpStatusDate = (DateTimePickerEx)findViewById(R.id.dtpStatusDate);
            ddlOrderStatus = (DropDownListEx)findViewById(R.id.ddlOrderStatus);
            ddlUnit = (DropDownListEx)findViewById(R.id.ddlUnit);
            lblRefresh = (TextView)findViewById(R.id.lblRefresh);
            lblRefresh.setOnClickListener(lblRefreshClickListener);
            lstReport = (ListViewEx) findViewById(R.id.lstReport);
            lstReport.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            txtFilter = (TextView)findViewById(R.id.txtFilter);
            btnGenerateReport = (Button) findViewById(R.id.btnGenerateReport);
            btnGenerateReport.setOnClickListener(btnGenerateClickListener);
            // Runs last because it writes to dtpFromDate and ddlCompany, which must already be
            // looked up.
            loadData();

        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {

            try
            {
                // Switching to Offline re-reads the saved reports every time, so reports saved
                // from the Online tab appear; switching to Online does nothing.
                if(tabId.equalsIgnoreCase("Offline"))
                    listOfflineReports(cache.getUserId());
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    View.OnClickListener lblRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try
            {
                // Lets the user rebuild the offline list without changing tabs.
                listOfflineReports(cache.getUserId());
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    View.OnClickListener btnGenerateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try
            {
                // Index 1 is the Offline tab, which opens the selected saved report. On Online,
                // validation runs first; HttpAsyncTask then tests the connection and starts the
                // real report request only if a service answers.
                if(tabHost.getCurrentTab() == 1)
                    generateReportOffline();
                else
                {
                    if(validateData() == false)
                        return;

                    HttpAsyncTask task = new HttpAsyncTask(PendingSaleOrdersFilterActivity.this);
                    // The arguments are unused, because the task reads its service URLs from
                    // Configuration.
                    task.execute(null, null, null);
                }
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            try
            {
                // A null selection reloads the dependent lists with company id 0. Otherwise they
                // are loaded for the company's SID, and the from date is set to the value
                // Utility.getCurrentFinYear derives from BeginningYearString, replacing the
                // one-month default from loadData.
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if(company == null)
                {
                    loadParties(cache.getUserId(), 0);
                    loadOrderStatuses(cache.getUserId(), 0);
                    loadUnitTypes(cache.getUserId(), 0);
                }
                else
                {
                    loadParties(cache.getUserId(), company.SID);
                    loadOrderStatuses(cache.getUserId(), company.SID);
                    loadUnitTypes(cache.getUserId(), company.SID);
                    dtpFromDate.setDateString(Utility.getCurrentFinYear(company.BeginningYearString));
                }
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /*Data Operations*/
    private void loadData() throws Exception {

        bal = new MobileReports(this);

        // The from date defaults to one month before today; this method does not set the to and
        // status pickers.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        dtpFromDate.setDate(c.getTime());

        // Only companies are loaded here; parties, statuses and units follow from a company click.
        loadCompanies(cache.getUserId());
    }

    private void loadCompanies(long userId) throws Exception {

        // Each load method below opens its own helper and closes it in finally, so it is released
        // even when the list call throws.
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> companies = null;
        try
        {
            bal = new MobileCompanyFull(this);
            companies = bal.listCompany(userId);
        }
        finally
        {
            if(bal != null)
                bal.destroy();
        }
        // A null result is treated as empty, so the default entry can still be shown.
        if(companies == null)
            companies = new ArrayList<EMobileCompanyFull>();
        // The default entry always sits at index 0, ahead of the real companies.
        companies.add(0, getDefaultCompanyDataObject());
        ArrayAdapterEx<EMobileCompanyFull> adapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, companies, null);
        ddlCompany.setAdapter(adapter, companies);
        // Size 2 means the default entry plus exactly one real company, so that company is
        // preselected; with any other count nothing is selected here.
        if(companies.size() == 2)
            ddlCompany.setSelectedItem(1);
    }

    private void loadParties(long userId, long companyId) throws Exception {

        MobileMasterFull bal = null;
        List<EMobileMasterFull> partyAccounts = null;
        try
        {
            bal = new MobileMasterFull(this);
            partyAccounts = bal.listPartyAccounts(userId, companyId);
        }
        finally
        {
            if(bal != null)
                bal.destroy();
        }
        if(partyAccounts == null)
            partyAccounts = new ArrayList<EMobileMasterFull>();
        EMobileMasterFull emptyPartyAccount = getDefaultMasterDataObject();
        // The default entry reads "All Parties" when a real company id is given and is blank for
        // id 0, so loadParties(userId, 0) shows an empty first row.
        emptyPartyAccount.Name = companyId > 0 ? "All Parties" : "";
        partyAccounts.add(0, emptyPartyAccount);
        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, partyAccounts, "Alias");
        ddlParty.setAdapter(adapter, partyAccounts);
        // The list always holds at least the default entry, so the first row is always selected.
        if(partyAccounts.size() > 0)
            ddlParty.setSelectedItem(0);
    }

    private void loadOrderStatuses(long userId, long companyId) throws Exception {

        MobileMasterFull bal = null;
        List<EKeyValuePair> orderStatuses = null;
        try
        {
            bal = new MobileMasterFull(this);
            orderStatuses = bal.listOrderStatuses(userId, companyId);
        }
        finally
        {
            if(bal != null)
                bal.destroy();
        }
        if(orderStatuses == null)
            orderStatuses = new ArrayList<EKeyValuePair>();
        // No default entry is added here, so the first real status is preselected when one exists
        // and nothing is selected when the list is empty.
        ArrayAdapterEx<EKeyValuePair> adapter = new ArrayAdapterEx<EKeyValuePair>(this, R.layout.gen_spinner_item, orderStatuses, null);
        ddlOrderStatus.setAdapter(adapter, orderStatuses);
        if(orderStatuses.size() > 0)
            ddlOrderStatus.setSelectedItem(0);
    }

    private void loadUnitTypes(long userId, long companyId) throws Exception {

        MobileMasterFull bal = null;
        List<EKeyValuePair> unitTypes = null;
        try
        {
            bal = new MobileMasterFull(this);
            unitTypes = bal.listUnitTypes(userId, companyId);
        }
        finally
        {
            if(bal != null)
                bal.destroy();
        }
        if(unitTypes == null)
            unitTypes = new ArrayList<EKeyValuePair>();
        // generateReportOnline later parses the selected unit's Key as a byte, so entries come
        // straight from listUnitTypes without a placeholder.
        ArrayAdapterEx<EKeyValuePair> adapter = new ArrayAdapterEx<EKeyValuePair>(this, R.layout.gen_spinner_item, unitTypes, null);
        ddlUnit.setAdapter(adapter, unitTypes);
        if(unitTypes.size() > 0)
            ddlUnit.setSelectedItem(0);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so one message is shown per
     * click. Party and unit are not checked; loadParties and loadUnitTypes preselect their first
     * entry when one exists.
     */
    private boolean validateData()
    {
        if(ddlCompany.getSelectedItem() == null)
        {
            showMessageBox("Company is required.");
            return false;
        }
        // Rejects a selected company whose SID is 0, in addition to no selection at all.
        if( ((EMobileCompanyFull)ddlCompany.getSelectedItem()).SID == 0)
        {
            showMessageBox("Company is required.");
            return false;
        }
        if(dtpFromDate.getText().toString().isEmpty())
        {
            showMessageBox("From date is required.");
            return false;
        }
        // validateDate runs only after the text is known to be non-empty, so an empty field gets
        // the "required" message rather than "not valid".
        if(dtpFromDate.validateDate() == false)
        {
            showMessageBox("From date is not valid.");
            return false;
        }
        if(dtpToDate.getText().toString().isEmpty())
        {
            showMessageBox("To date is required.");
            return false;
        }
        if(dtpToDate.validateDate() == false)
        {
            showMessageBox("To date is not valid.");
            return false;
        }
        if(dtpStatusDate.getText().toString().isEmpty())
        {
            showMessageBox("Status date is required.");
            return false;
        }
        if(dtpStatusDate.validateDate() == false)
        {
            showMessageBox("Status date is not valid.");
            return false;
        }
        if(ddlOrderStatus.getSelectedItem() == null)
        {
            showMessageBox("Order status is required.");
            return false;
        }
        return true;
    }

    /**
     * Builds the request from the current selections and posts it to the service address found by
     * HttpAsyncTask. A JSONException from serialization reaches the catch in
     * HttpAsyncTask.onPostExecute.
     */
    private void generateReportOnline(String serviceAddress) throws JSONException {

        String userInfo, request, url;

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull partyAccount = (EMobileMasterFull) ddlParty.getSelectedItem();
        EKeyValuePair unitType = (EKeyValuePair)ddlUnit.getSelectedItem();
        PendingSaleOrdersRequest model = new PendingSaleOrdersRequest();
        model.UserID = cache.getUserId();
        model.CompanyID = company.SID;
        model.AccountCode = partyAccount.Code;
        // Each date string gets a midnight time suffix appended before it is sent.
        model.FromDateString = dtpFromDate.getDateString() + " 00:00:00";
        model.ToDateString = dtpToDate.getDateString() + " 00:00:00";
        // The status date takes the picker's raw text, while the from and to dates use
        // getDateString.
        model.StatusDateString = dtpStatusDate.getText().toString() + " 00:00:00";
        // Byte.parseByte throws NumberFormatException for a Key that is not a whole number in
        // -128..127; the caller's catch shows that message.
        model.UnitType = Byte.parseByte( unitType.Key );
        model.OrderStatus = Byte.parseByte( ((EKeyValuePair)ddlOrderStatus.getSelectedItem()).Key );

        url = serviceAddress + "/PendingSaleOrdersReport";
        userInfo = cache.getUserInfo();
        request = serializeData(model);

        HttpAsyncTaskForReport task = new HttpAsyncTaskForReport(PendingSaleOrdersFilterActivity.this);
        // Parameters go in the order ServiceHelper.doHttpPost receives them: URL, user info, then
        // request body. doInBackground relies on the body being last.
        task.execute(url, userInfo, request);
    }

    private void listOfflineReports(long userId) throws Exception {

        // Reads saved reports of type 54, the same type saveOfflineReport writes.
        List<EMobileReport> reports = bal.list(userId, (byte) 54);
        if(reports == null)
            reports = new ArrayList<EMobileReport>();
        // An empty result is replaced by one placeholder whose FilePath holds a message text, so
        // the list has a single row instead of none.
        if(reports.size() <= 0)
        {
            EMobileReport report = new EMobileReport();
            report.FilePath = "No offline report found.";
            reports.add(report);
        }
        adapter = new OfflineReportAdapter(PendingSaleOrdersFilterActivity.this, reports);
        lstReport.setAdapter(adapter);
        lstReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try
                {
                    EMobileReport report = adapter.getItem(position);
                    txtFilter.setText(report.FilterText);
                    // A report with empty FilterText clears the tag, so generateReportOffline
                    // refuses it; any other report becomes the one to open.
                    if(report.FilterText.equalsIgnoreCase(""))
                        lstReport.setTag(null);
                    else
                        lstReport.setTag(report);
                }
                catch (Exception ex)
                {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
        // Clears the selection after rebinding, so a report picked from the previous list cannot
        // be opened after a refresh.
        lstReport.setTag(null);
        txtFilter.setText("");
    }

    private String saveOfflineReport(String request, String response, PendingSaleOrdersResponse res) throws Exception {

        String orderStatus = "", filterText;

        // Returns an empty path without saving when the reply or its PendingSaleOrders part is
        // missing. Otherwise it returns what bal.save returns, which showReport passes on as
        // FilePath.
        if(res == null || res.PendingSaleOrders == null)
            return "";

        // Status 0 is labelled Pending and 1 is labelled Due; any other value leaves the label
        // empty.
        switch (res.PendingSaleOrders.OrderStatus)
        {
            case 0:
                orderStatus = "Pending";
                break;
            case 1:
                orderStatus = "Due";
                break;
        }
        // The summary comes from the server's echo of the filters, not from the dropdowns, and the
        // Offline tab shows it in txtFilter when the report is picked.
        filterText = String.format("Company: %s \nParty: %s \nFrom Date: %s \nTo Date: %s \nStatus Date: %s \nOrder Status: %s",
                res.PendingSaleOrders.CompanyName,
                res.PendingSaleOrders.AccountName,
                res.PendingSaleOrders.FromDateString,
                res.PendingSaleOrders.ToDateString,
                res.PendingSaleOrders.StatusDateString,
                orderStatus);

        // Company and party, by contrast, are read from the dropdowns as they are when the reply
        // arrives.
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull partyAccount = (EMobileMasterFull) ddlParty.getSelectedItem();

        EMobileReport report = new EMobileReport();
        // Type 54 is the value listOfflineReports filters on.
        report.Type = 54;
        // FilterField1 keeps the party code, which generateReportOffline reads back to choose the
        // data screen.
        report.FilterField1 = partyAccount.Code;
        report.FilterText = filterText;
        report.Request = request;
        report.Response = response;

        return bal.save(cache.getUserId(), company.SID, report);
    }

    private void generateReportOffline() throws Exception {

        // A null tag means no report is selected, or the selected row had empty FilterText.
        if(lstReport.getTag() == null)
        {
            showMessageBox("Select offline report to show.");
            return;
        }

        EMobileReport report = (EMobileReport) lstReport.getTag();
        // Saved reports open with fromOnline false, using the stored file path and party code.
        showReport(false, report.FilePath, report.FilterField1);
    }

    private void showReport(boolean fromOnline, String filePath, long partyCode)
    {
        Intent i;
        // A party code of 0 opens PendingSaleOrdersDataActivity and any other code opens
        // PendingSaleOrdersDataActivity1.
        if(partyCode == 0)
            i = new Intent(this, PendingSaleOrdersDataActivity.class);
        else
            i = new Intent(this, PendingSaleOrdersDataActivity1.class);
        // All extras are strings: Mode is "true" or "false", and SID is the company selected in
        // the dropdown when this runs.
        i.putExtra("Mode", String.valueOf(fromOnline));
        i.putExtra("FilePath", filePath);
        i.putExtra("SID", String.valueOf( ((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID));
        navigateFromRightToLeft(i, false);
    }

    /**
     * Posts the report request off the UI thread behind a non-cancelable progress dialog. A
     * TaskResult Status of 0 means success, and Request and Response are then kept for saving.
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
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params)
        {
            int timeout;
            HttpResult httpResult;
            TaskResult taskResult = null;

            try
            {
                taskResult = new TaskResult();
                // The timeout is looked up per URL, here the report endpoint.
                timeout = Configuration.getTimeOut(context, params[0]);
                httpResult = ServiceHelper.doHttpPost(context, timeout,  params);
                if(httpResult.Status == 0)
                {
                    // The request body is the last parameter, matching the order
                    // generateReportOnline passes.
                    taskResult.Request = params[params.length - 1];
                    taskResult.Response = httpResult.Message;
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = "Report generated successfully.";
                }
                else
                {
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = httpResult.Message;
                }
            }
            catch(Exception ex)
            {
                // Any exception becomes Status 1 with its message, so onPostExecute shows it as a
                // failure.
                taskResult.Status = 1;
                taskResult.Message = ex.getMessage();
            }
            return taskResult;
        }

        @Override
        protected void onPostExecute(final TaskResult taskResult)
        {
            super.onPostExecute(taskResult);
            try
            {
                if(taskResult.Status == 0)
                {
                    String filePath;
                    // On success the reply is parsed, saved as an offline report, and the data
                    // screen opens with the path returned by the save.
                    PendingSaleOrdersResponse res = deserializeData(taskResult.Response, PendingSaleOrdersResponse.class);
                    filePath = saveOfflineReport(taskResult.Request, taskResult.Response, res);
                    EMobileMasterFull partyAccount = (EMobileMasterFull) ddlParty.getSelectedItem();
                    showReport(true, filePath, partyAccount.Code);
                }
                else
                {
                    LogHelper.writeLog(taskResult.Message, 2);
                    showMessageBox(taskResult.Message);
                }
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
            finally
            {
                // Dismissing in finally closes the dialog even when parsing, saving or opening the
                // report throws.
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }
    }

    /**
     * Finds a reachable data service before the report is requested. Key holds the service URL
     * when the service is usable. Otherwise Key is empty and Value holds either the HttpResult or
     * null.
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
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params)
        {
            String url, request;
            int timeout;
            TestConnectionRequest requestObj;
            HttpResult httpResult;
            TestConnectionResponse response;
            EKeyValuePairEx result = null;

            try
            {
                result = new EKeyValuePairEx();
                requestObj = new TestConnectionRequest();
                // The test request carries only this console identifier.
                requestObj.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                request = serializeData(requestObj);
                // The true variant is tried first, and the false variant is the fallback used
                // further down.
                url = Configuration.getDataService(PendingSaleOrdersFilterActivity.this, true);
                timeout = Configuration.getTimeOut(context, url + "/Test");
                httpResult = ServiceHelper.doHttpPost(context, timeout, new String[]{ url + "/Test", null, request});
                if (httpResult.Status == 0)
                {
                    try
                    {
                        response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if(response == null)
                            response = new TestConnectionResponse();
                        // A reply with INVALID_IDENTIFIER_CODE or PROXY_TIMEOUT_CODE counts as
                        // unusable even though the HTTP call succeeded. The HttpResult is still
                        // kept in Value so onPostExecute can show the server's message.
                        if(response.Code != Constants.INVALID_IDENTIFIER_CODE && response.Code != Constants.PROXY_TIMEOUT_CODE)
                            result.Key = url;
                        else
                            result.Key = "";
                        result.Value = httpResult;
                    }
                    catch (JSONException ex) {
                        // An unparsable reply from the first service counts as no connection, and
                        // the fallback is not tried.
                        result.Key = "";
                        result.Value = null;
                    }
                }
                else
                {
                    // Fall back to the secondary data service
                    url = Configuration.getDataService(PendingSaleOrdersFilterActivity.this, false);
                    // The fallback reuses the same request body and the timeout computed for the
                    // first service's test URL.
                    httpResult = ServiceHelper.doHttpPost(context, timeout, new String[]{ url + "/Test", null, request});
                    if (httpResult.Status == 0)
                    {
                        response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if(response == null)
                            response = new TestConnectionResponse();
                        if(response.Code != Constants.INVALID_IDENTIFIER_CODE && response.Code != Constants.PROXY_TIMEOUT_CODE)
                            result.Key = url;
                        else
                            result.Key = "";
                        result.Value = httpResult;
                    }
                    else
                    {
                        result.Key = "";
                        result.Value = null;
                    }
                }
            }
            catch(Exception ignored)
            {
                // Any other failure, including a parse error from the fallback's reply, ends as no
                // connection.
                result.Key = "";
                result.Value = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result)
        {
            super.onPostExecute(result);
            // The dialog closes before generateReportOnline starts, since that method shows its
            // own dialog.
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try
            {
                TestConnectionResponse response;
                // An empty Key with a null Value means neither service answered. With a Value, the
                // stored reply is parsed again, and for the two rejection codes its message is
                // thrown so the catch below shows it.
                if(result.Key.isEmpty())
                {
                    if(result.Value == null)
                        showMessageBox("Could not connect to server.");
                    else
                    {
                        response = deserializeData(((HttpResult) result.Value).Message, TestConnectionResponse.class);
                        if(response == null)
                            response = new TestConnectionResponse();
                        if(response.Status == false && response.Code == Constants.INVALID_IDENTIFIER_CODE)
                            throw new Exception(response.Message);
                        else if(response.Status == false && response.Code == Constants.PROXY_TIMEOUT_CODE)
                            throw new Exception(response.Message);
                    }
                }
                else
                {
                    // A non-empty Key is the working service URL, which becomes the base of the
                    // report request.
                    generateReportOnline(result.Key);
                }
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
