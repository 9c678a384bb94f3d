/*
 * Drives a filter screen for a pending purchase orders report with an Online and an Offline tab.
 * On the Online tab, Generate validates the filters and tests a connection to a primary data
 * service, then a secondary one. It then posts the report request to whichever service answered,
 * saves the reply as an offline report through the MobileReports object in bal, and opens one of
 * two data activities chosen by party code. On the Offline tab, Generate opens the saved report
 * picked in the list, whose selection is kept in the list view's tag. bal is created in loadData
 * during onCreate and released in onDestroy.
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

import requests.PendingPurchaseOrdersRequest;
import requests.TestConnectionRequest;

import responses.PendingPurchaseOrdersResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class PendingPurchaseOrdersFilterActivity extends ActivityBase {
    /**
     * Report store used to list and save offline reports; created in loadData and destroyed in
     * onDestroy. The local variables named bal in the load methods shadow it and are unrelated.
     */
    MobileReports bal;
    TabHost tabHost;
    Button btnGenerateReport;
    DateTimePickerEx dtpFromDate, dtpToDate, dtpStatusDate;
    DropDownListEx ddlCompany, ddlParty, ddlOrderStatus, ddlUnit;
    /**
     * Its tag holds the EMobileReport chosen on the Offline tab, or null when nothing usable is
     * chosen; generateReportOffline reads it.
     */
    ListViewEx lstReport;
    OfflineReportAdapter adapter;
    TextView txtFilter, lblRefresh;

    @Override
    public void onDestroy() {
        // super.onDestroy runs before bal is destroyed, and any exception is logged and shown
        // instead of propagating.
        try {
            super.onDestroy();
            if (bal != null) {
                bal.destroy();
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within BACK_PRESS_DELAY milliseconds close the screen. If the delay were
        // 2000, a press at 10000 followed by one at 11500 would close, while one at 12500 would
        // only show the toast again.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
            super.close();
        } else {
            showMessageToast("Press BACK again to exit", false);
        }
        // Updated after both branches, so every press starts a new window.
        backPressed = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_pending_purchase_order_filter_sceen);
            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(onTabChangeListener);
            // setup must run before tabs are added, because the TabHost is looked up by id rather
            // than supplied by a tab activity.
            tabHost.setup();
            // The tag "Offline" of the second tab must match the text tested in onTabChanged. Its
            // position, index 1, is what btnGenerateClickListener checks.
            TabHost.TabSpec spec1 = tabHost.newTabSpec("Online");
            spec1.setIndicator("Online");
            spec1.setContent(R.id.online_tab);
            TabHost.TabSpec spec2 = tabHost.newTabSpec("Offline");
            spec2.setIndicator("Offline");
            spec2.setContent(R.id.offline_tab);
            tabHost.addTab(spec1);
            tabHost.addTab(spec2);
            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            // Choosing a company reloads the party, order status and unit lists for it.
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            ddlParty = (DropDownListEx) findViewById(R.id.ddlParty);
            dtpFromDate = (DateTimePickerEx) findViewById(R.id.dtpFromDate);
            dtpToDate = (DateTimePickerEx) findViewById(R.id.dtpToDate);
            dtpStatusDate = (DateTimePickerEx) findViewById(R.id.dtpStatusDate);
            ddlOrderStatus = (DropDownListEx) findViewById(R.id.ddlOrderStatus);
            ddlUnit = (DropDownListEx) findViewById(R.id.ddlUnit);
            lblRefresh = (TextView) findViewById(R.id.lblRefresh);
            lblRefresh.setOnClickListener(lblRefreshClickListener);
            lstReport = (ListViewEx) findViewById(R.id.lstReport);
            // Single choice lets one saved report be highlighted in the offline list.
            lstReport.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            txtFilter = (TextView) findViewById(R.id.txtFilter);
            btnGenerateReport = (Button) findViewById(R.id.btnGenerateReport);
            btnGenerateReport.setOnClickListener(btnGenerateClickListener);
            // Runs last because it fills dtpFromDate and ddlCompany, which must already be bound.
            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            try {
                // Only a switch to the Offline tab refreshes the saved report list, compared
                // without regard to case. Switching back to Online changes nothing.
                if (tabId.equalsIgnoreCase("Offline")) {
                    listOfflineReports(cache.getUserId());
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    View.OnClickListener lblRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Re-reads the saved reports, which also clears any current selection and filter
                // text.
                listOfflineReports(cache.getUserId());
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    View.OnClickListener btnGenerateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Index 1 is the Offline tab. Otherwise the Online path validates first, and the
                // actual report request is sent later from HttpAsyncTask.onPostExecute once a
                // working service is known.
                if (tabHost.getCurrentTab() == 1) {
                    generateReportOffline();
                } else {
                    if (!validateData()) return;
                    // The three null parameters are ignored by doInBackground, which builds its
                    // own connection test request.
                    new HttpAsyncTask(PendingPurchaseOrdersFilterActivity.this).execute((String) null, null, null);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The entity is read from the dropdown rather than taken from the position
                // argument.
                EMobileCompanyFull entity = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (entity != null) {
                    loadParties(cache.getUserId(), entity.SID);
                    loadOrderStatuses(cache.getUserId(), entity.SID);
                    loadUnitTypes(cache.getUserId(), entity.SID);
                    // Resets the from date from the company's BeginningYearString through
                    // Utility.getCurrentFinYear, replacing the one-month-back default set in
                    // loadData.
                    dtpFromDate.setDateString(Utility.getCurrentFinYear(entity.BeginningYearString));
                } else {
                    // With no selected company, the dependent lists are loaded for company id 0.
                    loadParties(cache.getUserId(), 0);
                    loadOrderStatuses(cache.getUserId(), 0);
                    loadUnitTypes(cache.getUserId(), 0);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    private void loadData() throws Exception {
        // Created before the companies load so the report store exists for later tab and button
        // events.
        bal = new MobileReports(PendingPurchaseOrdersFilterActivity.this);
        Calendar calendar = Calendar.getInstance();
        // The default from date is one month before today. For example, 15 March becomes 15
        // February, and 10 January rolls back to 10 December of the prior year.
        calendar.add(Calendar.MONTH, -1);
        dtpFromDate.setDate(calendar.getTime());
        loadCompanies(cache.getUserId());
    }

    private void loadCompanies(long userID) throws Exception {
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> list;
        try {
            bal = new MobileCompanyFull(PendingPurchaseOrdersFilterActivity.this);
            list = bal.listCompany(userID);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
        if (list == null) {
            list = new ArrayList<EMobileCompanyFull>();
        }
        EMobileCompanyFull entity = getDefaultCompanyDataObject();
        // The placeholder takes index 0, so real companies sit at indexes 1 to n.
        list.add(0, entity);
        ArrayAdapterEx adapter = new ArrayAdapterEx(PendingPurchaseOrdersFilterActivity.this, R.layout.gen_spinner_item, list, null);
        ddlCompany.setAdapter(adapter, list);
        // A size of 2 means exactly one real company, which is preselected so a single-company
        // user need not pick it.
        if (list.size() == 2) {
            ddlCompany.setSelectedItem(1);
        }
    }

    private void loadParties(long userID, long companyId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> list;
        try {
            bal = new MobileMasterFull(PendingPurchaseOrdersFilterActivity.this);
            list = bal.listPartyAccounts(userID, companyId);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
        if (list == null) {
            list = new ArrayList<EMobileMasterFull>();
        }
        EMobileMasterFull entity = getDefaultMasterDataObject();
        // The placeholder reads "All Parties" once a real company id is given, and is blank for id
        // 0.
        entity.Name = companyId > 0 ? "All Parties" : "";
        list.add(0, entity);
        // Party items are displayed by their "Alias" field, while the other dropdowns pass null.
        ArrayAdapterEx adapter = new ArrayAdapterEx(PendingPurchaseOrdersFilterActivity.this, R.layout.gen_spinner_item, list, "Alias");
        ddlParty.setAdapter(adapter, list);
        // The placeholder added above guarantees at least one item, so index 0 is selected here.
        if (list.size() > 0) {
            ddlParty.setSelectedItem(0);
        }
    }

    private void loadOrderStatuses(long userID, long companyId) throws Exception {
        MobileMasterFull bal = null;
        List<EKeyValuePair> list;
        try {
            bal = new MobileMasterFull(PendingPurchaseOrdersFilterActivity.this);
            list = bal.listOrderStatuses(userID, companyId);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
        if (list == null) {
            list = new ArrayList<EKeyValuePair>();
        }
        // Unlike parties, order statuses get no placeholder; an empty list leaves nothing
        // selected, which validateData reports as "Order status is required."
        ArrayAdapterEx adapter = new ArrayAdapterEx(PendingPurchaseOrdersFilterActivity.this, R.layout.gen_spinner_item, list, null);
        ddlOrderStatus.setAdapter(adapter, list);
        if (list.size() > 0) {
            ddlOrderStatus.setSelectedItem(0);
        }
    }

    private void loadUnitTypes(long userID, long companyId) throws Exception {
        MobileMasterFull bal = null;
        List<EKeyValuePair> list;
        try {
            bal = new MobileMasterFull(PendingPurchaseOrdersFilterActivity.this);
            list = bal.listUnitTypes(userID, companyId);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
        if (list == null) {
            list = new ArrayList<EKeyValuePair>();
        }
        // Units also get no placeholder; the first unit returned becomes the default.
        ArrayAdapterEx adapter = new ArrayAdapterEx(PendingPurchaseOrdersFilterActivity.this, R.layout.gen_spinner_item, list, null);
        ddlUnit.setAdapter(adapter, list);
        if (list.size() > 0) {
            ddlUnit.setSelectedItem(0);
        }
    }

    private boolean validateData() {
        // Checks run in order and stop at the first failure, so only one message is shown per
        // attempt.
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        }
        // A company whose SID is 0 is rejected the same as no selection.
        if (((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID == 0) {
            showMessageBox("Company is required.");
            return false;
        }
        // Empty text is tested before validateDate, so a blank field gets the "required" message
        // rather than "not valid".
        if (dtpFromDate.getText().toString().isEmpty()) {
            showMessageBox("From date is required.");
            return false;
        }
        if (!dtpFromDate.validateDate()) {
            showMessageBox("From date is not valid.");
            return false;
        }
        if (dtpToDate.getText().toString().isEmpty()) {
            showMessageBox("To date is required.");
            return false;
        }
        if (!dtpToDate.validateDate()) {
            showMessageBox("To date is not valid.");
            return false;
        }
        if (dtpStatusDate.getText().toString().isEmpty()) {
            showMessageBox("Status date is required.");
            return false;
        }
        if (!dtpStatusDate.validateDate()) {
            showMessageBox("Status date is not valid.");
            return false;
        }
        if (ddlOrderStatus.getSelectedItem() == null) {
            showMessageBox("Order status is required.");
            return false;
        }
        return true;
    }

    /**
     * url is the base address returned by HttpAsyncTask for the service that passed the connection
     * test.
     */
    private void generateReportOnline(String url) throws JSONException {
        EMobileCompanyFull companyEntity = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull partyEntity = (EMobileMasterFull) ddlParty.getSelectedItem();
        EKeyValuePair unitTypeEntity = (EKeyValuePair) ddlUnit.getSelectedItem();
        PendingPurchaseOrdersRequest request = new PendingPurchaseOrdersRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = companyEntity.SID;
        request.AccountCode = partyEntity.Code;
        // Each date gets " 00:00:00" appended. The from and to dates come from getDateString,
        // while the status date uses the field's raw text.
        request.FromDateString = dtpFromDate.getDateString() + " 00:00:00";
        request.ToDateString = dtpToDate.getDateString() + " 00:00:00";
        request.StatusDateString = dtpStatusDate.getText().toString() + " 00:00:00";
        // Keys are parsed as bytes, so a non-numeric key or one outside -128 to 127 throws
        // NumberFormatException. HttpAsyncTask.onPostExecute catches it and shows it.
        request.UnitType = Byte.parseByte(unitTypeEntity.Key);
        request.OrderStatus = Byte.parseByte(((EKeyValuePair) ddlOrderStatus.getSelectedItem()).Key);
        // A base address X becomes X/PendingPurchaseOrdersReport.
        url = url + "/" + "PendingPurchaseOrdersReport";
        String userInfo = cache.getUserInfo();
        String data = serializeData(request);
        // The order url, user info, body matters: HttpAsyncTaskForReport reads the url from the
        // first element and records the last element as the request.
        new HttpAsyncTaskForReport(PendingPurchaseOrdersFilterActivity.this).execute(url, userInfo, data);
    }

    private void listOfflineReports(long userID) throws Exception {
        // Type 55 is the same value saveOfflineReport stores, so only reports saved by this screen
        // are listed.
        List<EMobileReport> list = bal.list(userID, (byte) 55);
        if (list == null) {
            list = new ArrayList<EMobileReport>();
        }
        // An empty result is replaced by one placeholder row whose FilePath carries the message to
        // display.
        if (list.size() <= 0) {
            EMobileReport item = new EMobileReport();
            item.FilePath = "No offline report found.";
            list.add(item);
        }
        adapter = new OfflineReportAdapter(PendingPurchaseOrdersFilterActivity.this, list);
        lstReport.setAdapter(adapter);
        // The click listener is replaced on every reload and reads from the adapter field set just
        // above.
        lstReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    EMobileReport item = adapter.getItem(position);
                    txtFilter.setText(item.FilterText);
                    // A row with empty filter text clears the tag, so Generate asks for a
                    // selection instead of opening it.
                    if (item.FilterText.equalsIgnoreCase("")) {
                        lstReport.setTag(null);
                    } else {
                        lstReport.setTag(item);
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        });
        // Any earlier selection and its filter text are cleared after each reload.
        lstReport.setTag(null);
        txtFilter.setText("");
    }

    private String saveOfflineReport(String request, String response, PendingPurchaseOrdersResponse responseData) throws Exception {
        String orderStatus;
        // Returns an empty path without saving when the reply or its PendingPurchaseOrders part is
        // missing. That empty path is still handed to showReport by the caller.
        if (responseData == null) return "";
        if (responseData.PendingPurchaseOrders == null) return "";
        // Maps order status 0 to "Pending" and 1 to "Due"; any other value leaves the label empty
        // in the filter text.
        switch (responseData.PendingPurchaseOrders.OrderStatus) {
            case 0:
                orderStatus = "Pending";
                break;
            case 1:
                orderStatus = "Due";
                break;
            default:
                orderStatus = "";
                break;
        }
        // The filter summary uses the names and dates echoed in the reply, one per line, and is
        // shown in txtFilter when the report is later picked offline.
        String filter = String.format("Company: %s \nParty: %s \nFrom Date: %s \nTo Date: %s \nStatus Date: %s \nOrder Status: %s",
                responseData.PendingPurchaseOrders.CompanyName,
                responseData.PendingPurchaseOrders.AccountName,
                responseData.PendingPurchaseOrders.FromDateString,
                responseData.PendingPurchaseOrders.ToDateString,
                responseData.PendingPurchaseOrders.StatusDateString,
                orderStatus);
        EMobileCompanyFull companyEntity = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull partyEntity = (EMobileMasterFull) ddlParty.getSelectedItem();
        EMobileReport item = new EMobileReport();
        item.Type = 55;
        // The party code is stored in FilterField1 so generateReportOffline can later choose the
        // same data activity as the online path.
        item.FilterField1 = partyEntity.Code;
        item.FilterText = filter;
        item.Request = request;
        item.Response = response;
        // The report is saved under the current user and selected company SID; the returned value
        // is used as the report's file path.
        return bal.save(cache.getUserId(), companyEntity.SID, item);
    }

    private void generateReportOffline() throws Exception {
        if (lstReport.getTag() == null) {
            showMessageBox("Select offline report to show.");
        } else {
            // The tag is the EMobileReport set by the list's click listener.
            EMobileReport item = (EMobileReport) lstReport.getTag();
            showReport(false, item.FilePath, item.FilterField1);
        }
    }

    private void showReport(boolean isOnline, String path, long accountId) {
        Class<?> dataActivity;
        // An account id of 0 opens PendingPurchaseOrdersDataActivity, and any other value, for
        // example 42, opens PendingPurchaseOrdersDataActivity1.
        if (accountId == 0) {
            dataActivity = PendingPurchaseOrdersDataActivity.class;
        } else {
            dataActivity = PendingPurchaseOrdersDataActivity1.class;
        }
        EMobileCompanyFull companyEntity = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        Intent intent = new Intent(PendingPurchaseOrdersFilterActivity.this, dataActivity);
        // Extras are passed as strings, so Mode is "true" or "false".
        intent.putExtra("Mode", String.valueOf(isOnline));
        intent.putExtra("FilePath", path);
        // The SID comes from the company currently selected in the dropdown, in both online and
        // offline mode.
        intent.putExtra("SID", String.valueOf(companyEntity.SID));
        navigateFromRightToLeft(intent, false);
    }

    /**
     * Posts the report request off the main thread behind a progress dialog the user cannot
     * cancel.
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
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... urls) {
            TaskResult entity = null;
            try {
                entity = new TaskResult();
                // The timeout is looked up per url from Configuration.
                int timeout = Configuration.getTimeOut(context, urls[0]);
                // The whole parameter array of url, user info and body is passed to the post.
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeout, urls);
                if (httpResult.Status == 0) {
                    // On success the body sent and the raw reply text are kept so
                    // saveOfflineReport can store both.
                    entity.Request = urls[urls.length - 1];
                    entity.Response = httpResult.Message;
                    entity.Status = httpResult.Status;
                    entity.Message = "Report generated successfully.";
                } else {
                    entity.Status = httpResult.Status;
                    entity.Message = httpResult.Message;
                }
            } catch (Exception e) {
                // Any exception becomes status 1 with its message, so onPostExecute takes the
                // error branch and shows it.
                entity.Status = 1;
                entity.Message = e.getMessage();
            }
            return entity;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            try {
                // On success the reply is parsed, saved offline and opened, with the party code
                // read again from the dropdown.
                if (result.Status == 0) {
                    PendingPurchaseOrdersResponse response = deserializeData(result.Response, PendingPurchaseOrdersResponse.class);
                    String offlineReport = saveOfflineReport(result.Request, result.Response, response);
                    EMobileMasterFull partyEntity = (EMobileMasterFull) ddlParty.getSelectedItem();
                    showReport(true, offlineReport, partyEntity.Code);
                } else {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            } finally {
                // The dialog is dismissed after success, error or exception alike.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Tests reachability of the data services. A non-empty Key is a working base url. An empty Key
     * with an HttpResult value means the server answered with a rejecting code. An empty Key with
     * a null value means no connection.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog progressDialog;
        Context context;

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
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx entity = null;
            try {
                entity = new EKeyValuePairEx();
                TestConnectionRequest request = new TestConnectionRequest();
                // The console identifier is sent so the server can answer with
                // INVALID_IDENTIFIER_CODE when it does not recognise this device.
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String data = serializeData(request);
                String baseUrl = Configuration.getDataService(PendingPurchaseOrdersFilterActivity.this, true);
                // The timeout is computed once for the primary Test url and reused for the
                // secondary attempt.
                int timeout = Configuration.getTimeOut(context, baseUrl + "/Test");
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeout, new String[]{baseUrl + "/Test", null, data});
                if (httpResult.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }
                        // Either code marks this service unusable, but the raw HttpResult is kept
                        // so onPostExecute can show the server's own message.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            entity.Key = "";
                            entity.Value = httpResult;
                        } else {
                            entity.Key = baseUrl;
                            entity.Value = httpResult;
                        }
                    } catch (JSONException e) {
                        entity.Key = "";
                        entity.Value = null;
                    }
                } else {
                    // Primary data service failed; try the secondary one
                    baseUrl = Configuration.getDataService(PendingPurchaseOrdersFilterActivity.this, false);
                    HttpResult httpResult2 = ServiceHelper.doHttpPost(context, timeout, new String[]{baseUrl + "/Test", null, data});
                    if (httpResult2.Status == 0) {
                        TestConnectionResponse response = deserializeData(httpResult2.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            entity.Key = "";
                            entity.Value = httpResult2;
                        } else {
                            entity.Key = baseUrl;
                            entity.Value = httpResult2;
                        }
                    } else {
                        entity.Key = "";
                        entity.Value = null;
                    }
                }
            } catch (Exception e) {
                // Any other failure, including an error during the secondary post, ends as an
                // empty Key with a null value.
                entity.Key = "";
                entity.Value = null;
            }
            return entity;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);
            // The dialog is dismissed before any message box is shown.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) result.Value;
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }
                        // The server message is thrown so the catch below logs it and shows it to
                        // the user.
                        if (response.Status == false && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        }
                        if (response.Status == false && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    // Key holds the base url of the service that passed the test, so the report
                    // request goes to that service.
                    generateReportOnline(result.Key);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }
}
