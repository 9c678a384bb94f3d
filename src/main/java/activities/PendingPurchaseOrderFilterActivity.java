/*
 * Lets the user pick a company, party, date range, status date, order status and unit, then
 * fetches a pending purchase order report from a data service or replays one saved on the device,
 * and opens a viewer activity with the result. On the Online tab, the generate button first probes
 * a primary and then a secondary service with a Test call on a background task. The reachable
 * service URL is then handed to a second task, which posts the serialized request to the
 * all-account or the single-account endpoint, chosen by whether the party code is 0. Each
 * successful response is saved through the shared MobileReports object before the viewer opens. On
 * the Offline tab, saved reports are listed, the tapped one is kept as the list's tag, and
 * generating reloads its stored response. Company selection fills the party, status and unit
 * lists, so a company must be chosen before online validation can pass.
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
import entities.EMobileOrderProcessing;
import entities.EMobileReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

import requests.OrderProcessingRequest;
import requests.TestConnectionRequest;

import responses.OrderProcessingResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

/**
 * The async tasks read the drop-downs again on the UI thread when a response arrives, so the
 * selection at that moment decides which party is saved and which viewer opens.
 */
public class PendingPurchaseOrderFilterActivity extends ActivityBase {
    /* Members */
    MobileReports bal;
    /**
     * Rebuilt on every listOfflineReports call; the list's click handler reads rows through it by
     * position.
     */
    OfflineReportAdapter adapter;

    /**
     * Tabs are added in the order Online, then Offline, so tab index 1 is the Offline tab.
     */
    TabHost tabHost;

    DropDownListEx ddlCompany;
    DropDownListEx ddlParty;
    DateTimePickerEx dtpFromDate;
    DateTimePickerEx dtpToDate;
    DateTimePickerEx dtpStatusDate;

    DropDownListEx ddlOrderStatus;
    DropDownListEx ddlUnit;

    TextView lblRefresh;
    /**
     * Its tag holds the selected EMobileReport, or null when nothing usable is selected;
     * generateReportOffline relies on this.
     */
    ListViewEx lstReport;
    /**
     * Shows the filter summary of the tapped offline report.
     */
    TextView txtFilter;
    Button btnGenerateReport;

    /* Event Lifecycle */
    @Override
    public void onDestroy() {
        try {
            // The base class is torn down first. bal is null when onCreate failed before loadData
            // ran, hence the check before destroying it.
            super.onDestroy();

            if (this.bal != null) {
                this.bal.destroy();
            }
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // A second press within BACK_PRESS_DELAY milliseconds of the previous press closes the
        // screen. The timestamp is updated on every press, so each press restarts the window.
        if (this.backPressed + BACK_PRESS_DELAY > System.currentTimeMillis())
            super.close();
        else
            showMessageToast("Press BACK again to exit", false);

        backPressed = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_pending_purchase_order_filter_sceen);

            /* Bind Controls */
            this.tabHost = (TabHost) findViewById(R.id.tabHost);
            this.tabHost.setOnTabChangedListener(this.onTabChangeListener);
            // setup() must run before any tab is added when the TabHost is found by id rather than
            // hosted by a TabActivity.
            this.tabHost.setup();

            TabHost.TabSpec spec1 = this.tabHost.newTabSpec("Online");
            spec1.setIndicator("Online");
            spec1.setContent(R.id.online_tab);

            TabHost.TabSpec spec2 = this.tabHost.newTabSpec("Offline");
            spec2.setIndicator("Offline");
            spec2.setContent(R.id.offline_tab);

            this.tabHost.addTab(spec1);
            this.tabHost.addTab(spec2);

            this.ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            // Only the company drop-down has a listener; picking a company reloads the dependent
            // lists.
            this.ddlCompany.setOnItemClickListener(this.ddlCompanyClickListener);
            this.ddlParty = (DropDownListEx) findViewById(R.id.ddlParty);
            this.dtpFromDate = (DateTimePickerEx) findViewById(R.id.dtpFromDate);
            this.dtpToDate = (DateTimePickerEx) findViewById(R.id.dtpToDate);
            this.dtpStatusDate = (DateTimePickerEx) findViewById(R.id.dtpStatusDate);

            this.ddlOrderStatus = (DropDownListEx)findViewById(R.id.ddlOrderStatus);
            this.ddlUnit = (DropDownListEx)findViewById(R.id.ddlUnit);

            this.lblRefresh = (TextView) findViewById(R.id.lblRefresh);
            this.lblRefresh.setOnClickListener(this.lblRefreshClickListener);
            this.lstReport = (ListViewEx) findViewById(R.id.lstReport);
            // Single choice keeps one offline report highlighted, matching the single report
            // stored in the list's tag.
            this.lstReport.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            this.txtFilter = (TextView) findViewById(R.id.txtFilter);
            this.btnGenerateReport = (Button) findViewById(R.id.btnGenerateReport);
            this.btnGenerateReport.setOnClickListener(this.btnGenerateClickListener);

            /* Load Data */
            loadData();

        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /* Event Handlers */
    TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabName) {
            try {
                // Only switching to Offline refreshes the saved-report list; returning to Online
                // leaves the form as it was.
                if (tabName.equalsIgnoreCase("Offline")) {
                    listOfflineReports(cache.getUserId());
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    View.OnClickListener lblRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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
        public void onClick(View v) {
            try {
                // Index 1 is the Offline tab. That path needs no form validation, only a selected
                // saved report.
                if (tabHost.getCurrentTab() == 1) {
                    generateReportOffline();
                }
                else {
                    // Validation shows its own message on failure, so returning here is enough.
                    if(!validateData()) return;

                    // Code 0 is the blank first party entry, so it starts the all-account flow;
                    // any other code starts the single-account flow. The three null arguments are
                    // ignored, because each probe task builds its own Test request.
                    if(((EMobileMasterFull) ddlParty.getSelectedItem()).Code == 0){
                        new HttpAsyncTask(PendingPurchaseOrderFilterActivity.this).execute(null, null, null);
                    }
                    else{
                        new HttpAsyncTaskForSingleAccount(PendingPurchaseOrderFilterActivity.this).execute(null, null, null);
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // With a company, the three dependent lists are loaded for its SID, and the from
                // date is replaced by Utility.getCurrentFinYear of its BeginningYearString,
                // overriding the one-month-back default. With no selected item, the lists are
                // loaded for company 0.
                EMobileCompanyFull companyItem = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                if (companyItem != null) {
                    loadParties(cache.getUserId(), companyItem.SID);
                    loadOrderStatuses(cache.getUserId(), companyItem.SID);
                    loadUnitTypes(cache.getUserId(), companyItem.SID);
                    dtpFromDate.setDateString(Utility.getCurrentFinYear(companyItem.BeginningYearString));
                }
                else {
                    loadParties(cache.getUserId(), 0);
                    loadOrderStatuses(cache.getUserId(), 0);
                    loadUnitTypes(cache.getUserId(), 0);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /* Helpers */
    private void loadData() throws Exception {
        // bal must exist before any offline listing, saving or loading happens.
        this.bal = new MobileReports(this);

        // Default from date is the same day of the previous month; selecting a company later
        // overwrites it.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        dtpFromDate.setDate(cal.getTime());

        // Must run after the controls are bound, because it fills ddlCompany.
        loadCompanies(cache.getUserId());
    }

    private void loadCompanies(long userCode) throws Exception {
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> list;

        // The helper is short-lived and destroyed in finally even when listCompany throws; the
        // exception still propagates to onCreate's handler.
        try {
            bal = new MobileCompanyFull(this);
            list = bal.listCompany(userCode);
        }
        finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        // A null result becomes an empty list so the blank entry can still be inserted.
        if (list == null) {
            list = new ArrayList<>();
        }

        // The blank entry with SID 0 sits at index 0; validateData rejects SID 0, so the user must
        // pick a real company.
        EMobileCompanyFull blankItem = new EMobileCompanyFull();
        blankItem.SID = 0;
        blankItem.Name = "";
        list.add(0, blankItem);

        ArrayAdapterEx<EMobileCompanyFull> adapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, list, null);
        ddlCompany.setAdapter(adapter, list);

        // Select the only company when just one exists
        if(list.size() == 2){
            ddlCompany.setSelectedItem(1);
        }
    }

    private void loadParties(long userCode, long companyCode) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> items;

        // Same short-lived helper pattern as loadCompanies, destroyed in finally.
        try {
            bal = new MobileMasterFull(this);
            items = bal.listPartyAccounts(userCode, companyCode);
        }
        finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        if (items == null) {
            items = new ArrayList<EMobileMasterFull>();
        }

        // Party code 0 is the all-parties choice that routes to the all-account report. It is
        // labelled "All Parties" only when a real company is chosen and is left blank for company
        // 0.
        EMobileMasterFull blankItem = new EMobileMasterFull();
        blankItem.Code = 0;

        if(companyCode > 0)
            blankItem.Name = "All Parties";
        else
            blankItem.Name = "";

        items.add(0, blankItem);

        // Unlike the other drop-down adapters, this one receives "Alias" as its last argument.
        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, items, "Alias");
        ddlParty.setAdapter(adapter, items);
        // The list always holds at least the blank entry here, so index 0 is selected and the form
        // defaults to all parties.
        if(items.size() > 0)
            ddlParty.setSelectedItem(0);
    }

    /**
     * Order statuses get no blank entry, so the first status returned is preselected; an empty
     * result skips the preselection.
     */
    private void loadOrderStatuses(long userCode, long companyCode) throws Exception {
        MobileMasterFull bal = null;
        List<EKeyValuePair> items;

        try {
            bal = new MobileMasterFull(this);
            // A failure here propagates after the helper is destroyed.
            items = bal.listOrderStatuses(userCode, companyCode);
        }
        finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        if (items == null) {
            items = new ArrayList<EKeyValuePair>();
        }

        ArrayAdapterEx<EKeyValuePair> adapter = new ArrayAdapterEx<EKeyValuePair>(this, R.layout.gen_spinner_item, items, null);
        ddlOrderStatus.setAdapter(adapter, items);
        if(items.size() > 0)
            ddlOrderStatus.setSelectedItem(0);
    }

    /**
     * Same pattern as loadOrderStatuses, for unit types. The selected Key is later parsed as a
     * byte, so the keys must be numeric and within byte range.
     */
    private void loadUnitTypes(long userCode, long companyCode) throws Exception {
        MobileMasterFull bal = null;
        List<EKeyValuePair> items;

        try {
            bal = new MobileMasterFull(this);
            items = bal.listUnitTypes(userCode, companyCode);
        }
        finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        if (items == null) {
            items = new ArrayList<EKeyValuePair>();
        }

        ArrayAdapterEx<EKeyValuePair> adapter = new ArrayAdapterEx<EKeyValuePair>(this, R.layout.gen_spinner_item, items, null);
        ddlUnit.setAdapter(adapter, items);
        if(items.size() > 0)
            ddlUnit.setSelectedItem(0);
    }

    /**
     * Checks company, from date, to date, status date and order status in that order, and stops at
     * the first failure after showing its message.
     */
    private boolean validateData() {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        }
        else if (((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID == 0) {
            showMessageBox("Company is required.");
            return false;
        }
        // Each date needs non-empty text and must also pass the picker's own validateDate check.
        if (dtpFromDate.getText().toString().isEmpty()) {
            showMessageBox("From date is required.");
            return false;
        }
        else if (!dtpFromDate.validateDate()) {
            showMessageBox("From date is not valid.");
            return false;
        }
        if (dtpToDate.getText().toString().isEmpty()) {
            showMessageBox("To date is required.");
            return false;
        }
        else if (!dtpToDate.validateDate()) {
            showMessageBox("To date is not valid.");
            return false;
        }
        if (dtpStatusDate.getText().toString().isEmpty()) {
            showMessageBox("Status date is required.");
            return false;
        }
        else if (!dtpStatusDate.validateDate()) {
            showMessageBox("Status date is not valid.");
            return false;
        }
        if (ddlOrderStatus.getSelectedItem() == null) {
            showMessageBox("Order status is required.");
            return false;
        }

        return true;
    }

    /* Business Methods */
    private void generateReportOnline(String url) throws JSONException {
        // Builds the all-account request from the current form; url is the service chosen by
        // HttpAsyncTask.
        String userInfo = cache.getUserInfo();
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
        EKeyValuePair unitType = (EKeyValuePair)ddlUnit.getSelectedItem();

        OrderProcessingRequest request = new OrderProcessingRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = company.SID;
        request.AccountCode = party.Code;
        // Dates are sent as the picker's date string with " 00:00:00" appended; the status date
        // uses the field's displayed text instead of getDateString.
        request.FromDateString = this.dtpFromDate.getDateString() + " 00:00:00";
        request.ToDateString = this.dtpToDate.getDateString() + " 00:00:00";
        request.StatusDateString = this.dtpStatusDate.getText().toString() + " 00:00:00";
        // Byte.parseByte throws NumberFormatException for a non-numeric key or one outside
        // -128..127; the caller's catch shows the message and no request is sent.
        request.UnitType = Byte.parseByte(unitType.Key);
        request.OrderStatus = Byte.parseByte(((EKeyValuePair) ddlOrderStatus.getSelectedItem()).Key);

        // All-account endpoint; the single-account variant posts to /PurchaseOrderReport.
        String service = url + "/PurchaseOrderReportAllAccount";
        String requestString =  serializeData(request);
        // Argument order is service URL, user info, request body; the report task keeps the last
        // element as the request to save.
        new HttpAsyncTaskForReport(this).execute(service, userInfo, requestString);
    }

    private void listOfflineReports(long userCode) throws Exception {
        // Lists saved reports of type 55, the same type saveOfflineReport writes, so only reports
        // from this screen appear.
        List<EMobileReport> items = this.bal.list(userCode, (byte) 55);
        if (items == null) {
            items = new ArrayList<EMobileReport>();
        }
        // An empty result is shown as one placeholder row whose FilePath carries the message.
        if (items.size() <= 0) {
            EMobileReport item = new EMobileReport();
            item.FilePath =  "No offline report found.";
            items.add(item);
        }

        this.adapter = new OfflineReportAdapter(this, items);
        this.lstReport.setAdapter(adapter);
        this.lstReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    EMobileReport item = adapter.getItem(position);
                    txtFilter.setText(item.FilterText);
                    // A row with empty FilterText clears the tag, so Generate then asks for a
                    // selection instead of loading that row.
                    if (item.FilterText.equalsIgnoreCase("")) {
                        lstReport.setTag(null);
                    }
                    else {
                        lstReport.setTag(item);
                    }
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
        // Each reload clears the previous selection and filter text, so a row from an older list
        // cannot be generated.
        this.lstReport.setTag(null);
        this.txtFilter.setText("");
    }

    private String saveOfflineReport(String requestString, String responseString, OrderProcessingResponse responseData) throws Exception {
        // The filter summary is built from the names and dates in the server response, not from
        // the form fields.
        String orderStatusString = "";

        // Returns "" without saving when the response or its OrderProcessing is missing; otherwise
        // returns whatever bal.save returns.
        if(responseData == null || responseData.OrderProcessing == null)
            return "";
        else{
            // Status 0 reads Pending and 1 reads Due; any other value leaves the label empty in
            // the summary.
            switch (responseData.OrderProcessing.OrderStatus){
                case 0:
                    orderStatusString = "Pending";
                    break;
                case 1:
                    orderStatusString = "Due";
                    break;
            }
        }

        String filterText = String.format("Company: %s \nParty: %s \nFrom Date: %s \nTo Date: %s \nStatus Date: %s \nOrder Status: %s",
                responseData.OrderProcessing.CompanyName,
                responseData.OrderProcessing.AccountName,
                responseData.OrderProcessing.FromDateString,
                responseData.OrderProcessing.ToDateString,
                responseData.OrderProcessing.StatusDateString,
                orderStatusString);

        // Company and party are read from the drop-downs at save time. The party code is stored in
        // FilterField1 so a replay can open the same viewer.
        EMobileCompanyFull companyItem = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull partyItem = (EMobileMasterFull) ddlParty.getSelectedItem();

        EMobileReport item = new EMobileReport();
        item.Type = 55;
        item.FilterField1 = partyItem.Code;
        item.FilterText = filterText;
        item.Request = requestString;
        item.Response = responseString;
        return this.bal.save(cache.getUserId(), companyItem.SID, item);
    }

    private void generateReportOffline() throws Exception {
        // The tag is set only by tapping a row with non-empty FilterText, and cleared on every
        // reload.
        if (this.lstReport.getTag() == null) {
            showMessageBox("Select offline report to show.");
            return;
        }

        EMobileReport ent = (EMobileReport) this.lstReport.getTag();
        // The response body is read from the stored file path and parsed again, just as for a
        // fresh online result.
        String responseString = this.bal.load(ent.FilePath);
        OrderProcessingResponse responseData = deserializeData(responseString, OrderProcessingResponse.class);
        // saveReport is false, so the viewer receives Mode "false" for a replayed report. Company
        // and party are taken from the request stored with the report, not from the drop-downs.
        OrderProcessingRequest request = deserializeData(ent.Request, OrderProcessingRequest.class);
        showReport(responseData, false, ent.FilterField1, request.CompanyID);
    }

    private void showReport(OrderProcessingResponse responseData, boolean saveReport, long partyCode, long companyCode) {
        // Missing response, OrderProcessing or Orders are replaced by empty objects, so the viewer
        // always receives a non-null Orders list.
        if(responseData == null){
            responseData = new OrderProcessingResponse();
        }

        if (responseData.OrderProcessing == null) {
            responseData.OrderProcessing = new EMobileOrderProcessing();
        }

        if (responseData.OrderProcessing.Orders == null) {
            responseData.OrderProcessing.Orders = new ArrayList<>();
        }

        // Party Code 0 opens the all-account viewer, which also gets PartyCode and Mode. A real
        // party opens PendingPurchaseOrderDataActivity1, which gets neither.
        if(partyCode == 0){
            Intent intent = new Intent(this, PendingPurchaseOrderDataActivity.class);
            intent.putExtra("SID", String.valueOf(companyCode));
            intent.putExtra("PartyCode", partyCode);
            intent.putExtra("Mode", String.valueOf(saveReport));
            intent.putExtra("Data", responseData.OrderProcessing);
            // The Date extra comes from the status-date field as it is now, also when a saved
            // offline report is replayed.
            intent.putExtra("Date", this.dtpStatusDate.getText().toString() + " 00:00:00");
            navigateFromRightToLeft(intent, false);
        }
        else{
            Intent intent = new Intent(this, PendingPurchaseOrderDataActivity1.class);
            intent.putExtra("SID", String.valueOf(companyCode));
            intent.putExtra("Data", responseData.OrderProcessing);
            intent.putExtra("Date", this.dtpStatusDate.getText().toString() + " 00:00:00");
            navigateFromRightToLeft(intent, false);
        }
    }

    private void generateReportOnlineForSingleAccount(String url) throws JSONException {
        // Same form-to-request mapping as generateReportOnline; only the endpoint and the task
        // that posts it differ.
        String userInfo = cache.getUserInfo();
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
        EKeyValuePair unitType = (EKeyValuePair)ddlUnit.getSelectedItem();

        OrderProcessingRequest request = new OrderProcessingRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = company.SID;
        request.AccountCode = party.Code;
        request.FromDateString = this.dtpFromDate.getDateString() + " 00:00:00";
        request.ToDateString = this.dtpToDate.getDateString() + " 00:00:00";
        request.StatusDateString = this.dtpStatusDate.getText().toString() + " 00:00:00";
        request.UnitType = Byte.parseByte(unitType.Key);
        request.OrderStatus = Byte.parseByte(((EKeyValuePair) ddlOrderStatus.getSelectedItem()).Key);

        String service = url + "/PurchaseOrderReport";
        String requestString =  serializeData(request);
        new HttpAsyncTaskForReportForSingleAccount(this).execute(service, userInfo, requestString);
    }

    /* Async Methods */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so it blocks the screen until onPostExecute
            // dismisses it.
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Connecting to server. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            HttpResult result;
            EKeyValuePairEx keyValue = null;

            try {
                keyValue = new EKeyValuePairEx();
                TestConnectionRequest requestData = new TestConnectionRequest();
                requestData.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                String requestString = serializeData(requestData);

                String dataService = Configuration.getDataService(PendingPurchaseOrderFilterActivity.this, true);
                // The timeout is looked up for the primary Test URL and reused for the secondary
                // probe.
                int timeOut = Configuration.getTimeOut(this.context, dataService + "/Test");
                result = ServiceHelper.doHttpPost(this.context, timeOut, new String[]{dataService + "/Test", null, requestString});
                if (result.Status == 0) {
                    try {
                        TestConnectionResponse testConnectionResponse = deserializeData(result.Message, TestConnectionResponse.class);
                        if (testConnectionResponse == null) {
                            testConnectionResponse = new TestConnectionResponse();
                        }

                        // Both rejected codes keep the raw result so onPostExecute can parse it
                        // again and show the server's message.
                        if (testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            keyValue.Key = "";
                            keyValue.Value = result;
                        }
                        else if (testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            keyValue.Key = "";
                            keyValue.Value = result;
                        }
                        else {
                            keyValue.Key = dataService;
                            keyValue.Value = result;
                        }
                    }
                    catch (JSONException jex) {
                        keyValue.Key = "";
                        keyValue.Value = null;
                    }
                }
                else {
                    // Fall back to the secondary data service
                    dataService = Configuration.getDataService(PendingPurchaseOrderFilterActivity.this, false);
                    // This probe has no JSONException handler of its own; a parse failure reaches
                    // the outer catch and gives the same empty Key and null Value.
                    result = ServiceHelper.doHttpPost(this.context, timeOut, new String[]{dataService + "/Test", null, requestString});
                    if (result.Status == 0) {
                        TestConnectionResponse testConnectionResponse = deserializeData(result.Message, TestConnectionResponse.class);
                        if (testConnectionResponse == null) {
                            testConnectionResponse = new TestConnectionResponse();
                        }

                        if (testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            keyValue.Key = "";
                            keyValue.Value = result;
                        }
                        else if (testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            keyValue.Key = "";
                            keyValue.Value = result;
                        }
                        else {
                            keyValue.Key = dataService;
                            keyValue.Value = result;
                        }
                    }
                    else {
                        keyValue.Key = "";
                        keyValue.Value = null;
                    }
                }
            }
            catch (Exception ex) {
                // Any failure, including a failed primary call that throws, ends as an empty Key
                // with null Value, which reads as no connection.
                keyValue.Key = "";
                keyValue.Value = null;
            }

            return keyValue;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx keyValue) {
            super.onPostExecute(keyValue);

            // The dialog is dismissed before branching, so it closes whether the report starts or
            // an error is shown.
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            try {
                // An empty Key with a stored result is parsed again. The server's message is
                // raised only when Status is false and the code is one of the two rejected codes;
                // otherwise nothing is shown.
                if (keyValue.Key.isEmpty()) {
                    if (keyValue.Value == null) {
                        showMessageBox("Could not connect to server.");
                    }
                    else {
                        HttpResult result = (HttpResult)keyValue.Value;
                        TestConnectionResponse testConnectionResponse = deserializeData(result.Message, TestConnectionResponse.class);
                        if (testConnectionResponse == null) {
                            testConnectionResponse = new TestConnectionResponse();
                        }
                        if (!testConnectionResponse.Status && testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(testConnectionResponse.Message);
                        }
                        else if (!testConnectionResponse.Status && testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(testConnectionResponse.Message);
                        }
                    }
                }
                else {
                    // Key is the reachable service URL, used as the base for the report endpoint.
                    generateReportOnline(keyValue.Key);
                }
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Posts the all-account request and, on success, saves the response offline before opening the
     * viewer.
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

            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Generating the report. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            HttpResult result;
            TaskResult taskResult = null;

            try {
                taskResult = new TaskResult();

                // params is service URL, user info, request JSON, so params[0] selects the timeout
                // and the last element is the request body kept for saving.
                int timeOut = Configuration.getTimeOut(this.context, params[0]);
                result = ServiceHelper.doHttpPost(this.context, timeOut, params);
                if(result.Status == 0){
                    taskResult.Request = params[params.length-1];
                    taskResult.Response = result.Message;
                    taskResult.Status = result.Status;
                    taskResult.Message = "Report generated successfully.";
                }
                else{
                    taskResult.Status = result.Status;
                    taskResult.Message = result.Message;
                }
            }
            catch (Exception ex) {
                // Status 1 marks a local failure, with the exception's message as its text.
                taskResult.Status = 1;
                taskResult.Message = ex.getMessage();
            }

            return taskResult;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {
            super.onPostExecute(taskResult);

            try {
                if(taskResult.Status == 0){
                    OrderProcessingResponse responseData = deserializeData(taskResult.Response, OrderProcessingResponse.class);
                    // Saving comes before showing; if saving throws, the catch below reports it
                    // and the viewer is not opened.
                    saveOfflineReport(taskResult.Request, taskResult.Response, responseData);

                    // Party and company are read from the drop-downs when the response arrives;
                    // saveReport true becomes Mode "true" on the all-account viewer.
                    showReport(responseData, true, ((EMobileMasterFull) ddlParty.getSelectedItem()).Code,
                            ((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID);
                }
                else{
                    LogHelper.writeLog(taskResult.Message, 2);
                    showMessageBox(taskResult.Message);
                }
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
            finally {
                // Dismissed in finally so the dialog closes on every outcome, including an
                // exception while saving or showing.
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Probe for the single-account flow; any Test call with Status 0 selects that service, without
     * checking the response code.
     */
    class HttpAsyncTaskForSingleAccount extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForSingleAccount(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Connecting to server. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpResult result;
            String serviceSelected = "";

            try {
                TestConnectionRequest requestData = new TestConnectionRequest();
                requestData.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                String requestString = serializeData(requestData);

                String dataService = Configuration.getDataService(PendingPurchaseOrderFilterActivity.this, true);
                // Uses a fixed 15000 timeout instead of Configuration.getTimeOut, for both the
                // primary and the secondary probe.
                result = ServiceHelper.doHttpPost(this.context, 15000, new String[]{dataService + "/Test", null, requestString});
                if (result.Status == 0) {
                    serviceSelected = dataService;
                }
                else {
                    dataService = Configuration.getDataService(PendingPurchaseOrderFilterActivity.this, false);
                    result = ServiceHelper.doHttpPost(this.context, 15000, new String[]{dataService + "/Test", null, requestString});
                    if (result.Status == 0) {
                        serviceSelected = dataService;
                    }
                }
            }
            catch (Exception ex) {
                // An empty service signals that no server could be reached
            }

            // Returns the reachable service URL, or "" when neither probe succeeded or an
            // exception occurred.
            return serviceSelected;
        }

        @Override
        protected void onPostExecute(String service) {
            super.onPostExecute(service);

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            try {
                // An empty string means neither service answered; otherwise it is the base URL for
                // the single-account report.
                if (service.isEmpty()) {
                    showMessageBox("Could not connect to server.");
                }
                else {
                    generateReportOnlineForSingleAccount(service);
                }
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Same flow as HttpAsyncTaskForReport, fed by generateReportOnlineForSingleAccount for one
     * chosen party.
     */
    class HttpAsyncTaskForReportForSingleAccount extends AsyncTask<String, Void, TaskResult> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForReportForSingleAccount(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Generating the report. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            HttpResult result;
            TaskResult taskResult = null;

            try {
                taskResult = new TaskResult();
                // Uses the doHttpPost overload without a timeout argument, unlike the all-account
                // report task.
                result = ServiceHelper.doHttpPost(this.context, params);
                if(result.Status == 0){
                    // The last params element is the serialized request, stored with the response
                    // for offline replay.
                    taskResult.Request = params[params.length-1];
                    taskResult.Response = result.Message;
                    taskResult.Status = result.Status;
                    taskResult.Message = "Report generated successfully.";
                }
                else{
                    taskResult.Status = result.Status;
                    taskResult.Message = result.Message;
                }
            }
            catch (Exception ex) {
                taskResult.Status = 1;
                taskResult.Message = ex.getMessage();
            }

            return taskResult;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {
            super.onPostExecute(taskResult);

            try {
                if(taskResult.Status == 0){
                    OrderProcessingResponse responseData = deserializeData(taskResult.Response, OrderProcessingResponse.class);
                    // Saving comes before showing; a failure while saving skips the viewer and is
                    // reported by the catch below.
                    saveOfflineReport(taskResult.Request, taskResult.Response, responseData);

                    // A non-zero party code opens PendingPurchaseOrderDataActivity1.
                    showReport(responseData, true, ((EMobileMasterFull) ddlParty.getSelectedItem()).Code,
                            ((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID);
                }
                else{
                    LogHelper.writeLog(taskResult.Message, 2);
                    showMessageBox(taskResult.Message);
                }
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
            finally {
                // Dismissed in finally so the dialog closes whether the report opens, fails, or
                // throws.
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
            }
        }
    }
}
