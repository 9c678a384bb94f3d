/*
 * Lets the user pick a company, party, date range, status date and bill status for a
 * bills-receivable report, then either fetch the report from a server or reopen a saved copy. On
 * the Online tab, Generate validates the form and runs HttpAsyncTask, which probes the primary
 * data service and then the alternate one. A host that answers normally is passed to
 * generateReportOnline, which posts the report request through HttpAsyncTaskForReport. A
 * successful response is saved by saveOfflineReport through the MobileReports field bal and opened
 * in BillsReceivableDataActivity. On the Offline tab, saved reports of type 1 are listed, the
 * clicked one is kept in the list view's tag, and Generate opens its file.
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

import requests.BillsReceivableRequest;
import requests.TestConnectionRequest;

import responses.BillsReceivableResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class BillsReceivableFilterActivity extends ActivityBase {
    DropDownListEx ddlCompany;
    DropDownListEx ddlParty;
    DateTimePickerEx dtpFromDate, dtpToDate, dtpStatusDate;
    DropDownListEx ddlBillStatus;
    TextView lblRefresh;
    TabHost tabHost;
    ListViewEx lstReport;
    TextView txtFilter;
    Button btnGenerateReport;
    /**
     * Report store created in loadData and released in onDestroy; listOfflineReports reads saved
     * reports from it and saveOfflineReport writes new ones, so both depend on onCreate having
     * reached loadData.
     */
    MobileReports bal;
    /**
     * Adapter of the offline list currently shown; the row click handler reads items from this
     * field, so it is replaced together with the list in listOfflineReports.
     */
    OfflineReportAdapter adapter;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            // bal stays null if onCreate failed before loadData, hence the check.
            if (bal != null) bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // backPressed holds the time of the previous press, so the screen closes only when two
        // presses fall within BACK_PRESS_DELAY milliseconds of each other; a first or late press
        // just shows the hint.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
            super.close();
        } else {
            showMessageToast("Press BACK again to exit", false);
        }
        // Recorded after every press, including the one that closes, so each press starts a new
        // window.
        backPressed = System.currentTimeMillis();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.acc_bills_receivable_filter_screen);

            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(onTabChangeListener);
            // setup() has to run before tabs are added to a TabHost found with findViewById.
            tabHost.setup();

            TabHost.TabSpec tabSpec = tabHost.newTabSpec("Online");
            tabSpec.setIndicator("Online");
            tabSpec.setContent(R.id.online_tab);
            TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Offline");
            tabSpec2.setIndicator("Offline");
            tabSpec2.setContent(R.id.offline_tab);

            // Online is added first and Offline second, so tab index 1 is the Offline tab that
            // btnGenerateClickListener tests for.
            tabHost.addTab(tabSpec);
            tabHost.addTab(tabSpec2);

            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            // Picking a company reloads the party and bill status lists for that company.
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            ddlParty = (DropDownListEx) findViewById(R.id.ddlParty);
            dtpFromDate = (DateTimePickerEx) findViewById(R.id.dtpFromDate);
            dtpToDate = (DateTimePickerEx) findViewById(R.id.dtpToDate);
            dtpStatusDate = (DateTimePickerEx) findViewById(R.id.dtpStatusDate);
            ddlBillStatus = (DropDownListEx) findViewById(R.id.ddlBillStatus);

            lblRefresh = (TextView) findViewById(R.id.lblRefresh);
            lblRefresh.setOnClickListener(lblRefreshClickListener);

            lstReport = (ListViewEx) findViewById(R.id.lstReport);
            lstReport.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            txtFilter = (TextView) findViewById(R.id.txtFilter);
            btnGenerateReport = (Button) findViewById(R.id.btnGenerateReport);
            btnGenerateReport.setOnClickListener(btnGenerateClickListener);

            // Runs last because it fills the widgets found above.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        bal = new MobileReports(this);
        Calendar cal = Calendar.getInstance();
        // From date defaults to one month before today; Calendar clamps the day, so the 31st
        // becomes the last day of a shorter previous month. The To and Status pickers keep
        // whatever default DateTimePickerEx gives them.
        cal.add(Calendar.MONTH, -1);
        dtpFromDate.setDate(cal.getTime());
        loadCompanies(cache.getUserId());
    }

    private void loadCompanies(long nUserCode) throws Exception {
        MobileCompanyFull mobileCompanyFull = null;
        List<EMobileCompanyFull> mobileCompanyFulls;
        // Each business object is released in finally even when listing throws, and the exception
        // still propagates to the caller.
        try {
            mobileCompanyFull = new MobileCompanyFull(this);
            mobileCompanyFulls = mobileCompanyFull.listCompany(nUserCode);
        } finally {
            if (mobileCompanyFull != null) mobileCompanyFull.destroy();
        }
        if (mobileCompanyFulls == null) mobileCompanyFulls = new ArrayList<>();
        // A default entry is put at index 0, ahead of the real companies.
        mobileCompanyFulls.add(0, getDefaultCompanyDataObject());

        ArrayAdapterEx<EMobileCompanyFull> adapter = new ArrayAdapterEx<EMobileCompanyFull>(this,
                R.layout.gen_spinner_item, mobileCompanyFulls, null);
        ddlCompany.setAdapter(adapter, mobileCompanyFulls);
        // With exactly one real company the list is the default entry plus that company, size 2,
        // so the company is preselected; with zero or several companies nothing is preselected
        // here.
        if (mobileCompanyFulls.size() == 2)
            ddlCompany.setSelectedItem(1);
    }

    private void loadParties(long nUserCode, long nCompanyCode) throws Exception {
        MobileMasterFull mobileMasterFull = null;
        List<EMobileMasterFull> mobileMasterFulls;
        try {
            mobileMasterFull = new MobileMasterFull(this);
            mobileMasterFulls = mobileMasterFull.listPartyAccounts(nUserCode, nCompanyCode);
        } finally {
            if (mobileMasterFull != null) mobileMasterFull.destroy();
        }
        if (mobileMasterFulls == null) mobileMasterFulls = new ArrayList<>();
        // Same layout as companies: a default entry at index 0, and a single real party (size 2)
        // is preselected.
        mobileMasterFulls.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(this,
                R.layout.gen_spinner_item, mobileMasterFulls, "Alias");
        ddlParty.setAdapter(adapter, mobileMasterFulls);
        if (mobileMasterFulls.size() == 2)
            ddlParty.setSelectedItem(1);
    }

    private void loadBillStatuses(long nUserCode, long nCompanyCode) throws Exception {
        MobileMasterFull mobileMasterFull = null;
        List<EKeyValuePair> billStatuses;
        try {
            mobileMasterFull = new MobileMasterFull(this);
            billStatuses = mobileMasterFull.listBillStatuses(nUserCode, nCompanyCode);
        } finally {
            if (mobileMasterFull != null) mobileMasterFull.destroy();
        }
        // Unlike companies and parties, no default entry is added, so the first status returned is
        // selected; an empty list leaves nothing selected, which validateData rejects.
        if (billStatuses == null) billStatuses = new ArrayList<>();

        ArrayAdapterEx<EKeyValuePair> adapter = new ArrayAdapterEx<EKeyValuePair>(this,
                R.layout.gen_spinner_item, billStatuses, null);
        ddlBillStatus.setAdapter(adapter, billStatuses);

        if (billStatuses.size() > 0) {
            ddlBillStatus.setSelectedItem(0);
        }
    }


    /**
     * Checks the form in screen order and stops at the first failure, showing one message and
     * returning false; only the Online path calls it, since opening a saved report needs no
     * filter.
     */
    private boolean validateData() {
        EMobileCompanyFull mobileCompanyFull = null;
        EMobileMasterFull mobileMasterFull = null;

        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        }
        mobileCompanyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // A selected entry whose SID is 0 is refused the same way as no selection.
        if (mobileCompanyFull.SID == 0) {
            showMessageBox("Company is required.");
            return false;
        }

        if (ddlParty.getSelectedItem() == null) {
            showMessageBox("Party is required.");
            return false;
        }
        mobileMasterFull = (EMobileMasterFull) ddlParty.getSelectedItem();
        // Parties are checked by Code instead, again rejecting 0.
        if (mobileMasterFull.Code == 0) {
            showMessageBox("Party is required.");
            return false;
        }

        // Each date must be non-empty and pass the picker's own validateDate; no check compares
        // From and To.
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

        // Bill status is only checked for presence.
        if (ddlBillStatus.getSelectedItem() == null) {
            showMessageBox("Bill status is required.");
            return false;
        }

        return true;
    }


    /**
     * Posts the report request in the background. params follows ServiceHelper.doHttpPost: element
     * 0 is the URL, which also picks the timeout, and the last element is the request body, which
     * is kept in the result so it can be saved along with the response.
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
            // Not cancelable, so it stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            HttpResult httpResult = null;
            int nTimeOut;
            TaskResult taskResult = null;

            try {
                taskResult = new TaskResult();

                nTimeOut = Configuration.getTimeOut(context, params[0]);
                httpResult = ServiceHelper.doHttpPost(context, nTimeOut, params);
                // Status 0 means success; the raw response body arrives in Message and is kept as
                // Response.
                if (httpResult.Status == 0) {
                    taskResult.Request = params[params.length - 1];
                    taskResult.Response = httpResult.Message;
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = "Report generated successfully.";
                } else {
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = httpResult.Message;
                }
            } catch (Exception ex) {
                // Any exception becomes status 1 with its message, so onPostExecute treats it like
                // a server failure.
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
                    // The response is deserialized to build the saved report's labels and is also
                    // stored verbatim; the saved file path, or an empty string when the response
                    // lacks report data, is what the data screen opens.
                    BillsReceivableResponse balRes = deserializeData(taskResult.Response, BillsReceivableResponse.class);
                    String offlineFilePath = saveOfflineReport(taskResult.Request, taskResult.Response, balRes);
                    showReport(true, offlineFilePath);
                } else {
                    LogHelper.writeLog(taskResult.Message, 2);
                    showMessageBox(taskResult.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally {
                // Dismissed in finally so a failure while saving or opening still clears the
                // dialog.
                if (this.progressDialog != null && this.progressDialog.isShowing())
                    this.progressDialog.dismiss();
            }
        }
    }

    /**
     * Finds a reachable data service before a report is requested. The result Key is the host to
     * use, or empty when none is usable; Value then holds the HttpResult when the server answered
     * with the invalid identifier or proxy timeout code, and null when no server could be reached
     * or the answer was unreadable.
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
            int nTimeOut;
            EKeyValuePairEx keyValuePairEx = null;

            try {
                keyValuePairEx = new EKeyValuePairEx();
                TestConnectionRequest tcRequest = new TestConnectionRequest();
                // The test request carries only the console identifier.
                tcRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String request = serializeData(tcRequest);

                String remoteHostName = Configuration.getDataService(BillsReceivableFilterActivity.this, true);
                // Same layout as the report inputs, URL first and body last; the middle element is
                // null here, whereas the report call passes user info.
                String inputs[] = {remoteHostName + "/Test", null, request};
                // The timeout is computed once for the primary URL and reused for the alternate
                // one below.
                nTimeOut = Configuration.getTimeOut(context, inputs[0]);
                HttpResult httpResult = ServiceHelper.doHttpPost(context, nTimeOut, inputs);
                if (httpResult.Status == 0) {
                    try {
                        TestConnectionResponse connectionResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (connectionResponse == null) connectionResponse = new TestConnectionResponse();
                        // These two codes mean the server answered but refused, so the host is not
                        // returned and the result is kept for its message; any other code,
                        // including that of a freshly created response object, accepts the host.
                        if (connectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || connectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            keyValuePairEx.Key = "";
                            keyValuePairEx.Value = httpResult;
                        } else {
                            keyValuePairEx.Key = remoteHostName;
                            keyValuePairEx.Value = httpResult;
                        }
                    } catch (JSONException e) {
                        // An unparsable answer from the primary host counts as no connection, and
                        // the alternate host is not tried.
                        keyValuePairEx.Key = "";
                        keyValuePairEx.Value = null;
                    }
                } else {
                    // Fall back to the alternate data service
                    remoteHostName = Configuration.getDataService(BillsReceivableFilterActivity.this, false);
                    // Only a failed HTTP status on the primary host leads here; the same inputs
                    // are reused with the alternate host's URL.
                    inputs[0] = remoteHostName + "/Test";
                    httpResult = ServiceHelper.doHttpPost(context, nTimeOut, inputs);
                    if (httpResult.Status == 0) {
                        // Unlike the primary branch, any exception here, including a JSON error,
                        // falls to the outer catch, which gives the same empty Key and null Value.
                        TestConnectionResponse connectionResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (connectionResponse == null) connectionResponse = new TestConnectionResponse();
                        if (connectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || connectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            keyValuePairEx.Key = "";
                            keyValuePairEx.Value = httpResult;
                        } else {
                            keyValuePairEx.Key = remoteHostName;
                            keyValuePairEx.Value = httpResult;
                        }
                    } else {
                        keyValuePairEx.Key = "";
                        keyValuePairEx.Value = null;
                    }
                }
            } catch (Exception ex) {
                // Any exception, from serializing the test request to either post, yields an empty
                // Key and null Value.
                keyValuePairEx.Key = "";
                keyValuePairEx.Value = null;
            }
            return keyValuePairEx;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx keyValuePairEx) {
            super.onPostExecute(keyValuePairEx);
            // Dismissed before anything else because generateReportOnline starts a second task
            // with its own dialog.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            try {
                if (keyValuePairEx.Key.isEmpty()) {
                    if (keyValuePairEx.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) keyValuePairEx.Value;
                        TestConnectionResponse connectionResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (connectionResponse == null) connectionResponse = new TestConnectionResponse();
                        // The server's own message is raised as an exception so the catch below
                        // logs and shows it.
                        if (!connectionResponse.Status && connectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(connectionResponse.Message);
                        } else if (!connectionResponse.Status && connectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(connectionResponse.Message);
                        }
                    }
                } else {
                    // A non-empty Key is the host that answered, so the report goes to that host;
                    // exceptions from generateReportOnline, such as a bad bill status key, are
                    // logged and shown by the catch below.
                    generateReportOnline(keyValuePairEx.Key);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }


    TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            try {
                // Opening the Offline tab rebuilds the saved-report list, which also clears any
                // earlier selection.
                if (tabId.equalsIgnoreCase("Offline")) {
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
        public void onClick(View view) {
            try {
                // Refresh rebuilds the list the same way, picking up reports saved since the tab
                // was opened.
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
            // HttpAsyncTask ignores its parameters and builds its own inputs, so nulls are passed.
            String[] params = {null, null, null};
            try {
                // Index 1 is the Offline tab, which skips validation and opens the selected saved
                // report instead of calling the server.
                if (tabHost.getCurrentTab() == 1) {
                    generateReportOffline();
                } else {
                    if (!validateData()) return;
                    new HttpAsyncTask(BillsReceivableFilterActivity.this).execute(params);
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
                // Reads the dropdown's current selection rather than the clicked position.
                EMobileCompanyFull mobileCompanyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (mobileCompanyFull != null) {
                    loadParties(cache.getUserId(), mobileCompanyFull.SID);
                    loadBillStatuses(cache.getUserId(), mobileCompanyFull.SID);
                    // Replaces the one-month-back default from loadData with a date that
                    // Utility.getCurrentFinYear derives from the company's BeginningYearString.
                    dtpFromDate.setDateString(Utility.getCurrentFinYear(mobileCompanyFull.BeginningYearString));
                } else {
                    // With no selection, both lists are loaded for company 0.
                    loadParties(cache.getUserId(), 0);
                    loadBillStatuses(cache.getUserId(), 0);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };


    /**
     * url is the host chosen by HttpAsyncTask; the selections are dereferenced without checks, so
     * this relies on validateData having passed.
     */
    private void generateReportOnline(String url) throws JSONException {
        EMobileCompanyFull mobileCompanyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull mobileMasterFull = (EMobileMasterFull) ddlParty.getSelectedItem();

        BillsReceivableRequest balReq = new BillsReceivableRequest();
        balReq.UserID = cache.getUserId();
        balReq.CompanyID = mobileCompanyFull.SID;
        balReq.AccountCode = mobileMasterFull.Code;
        // Dates are sent with a midnight time appended, so a picker string D becomes "D 00:00:00";
        // the status date uses the picker's displayed text rather than getDateString.
        balReq.FromDateString = dtpFromDate.getDateString() + " 00:00:00";
        balReq.ToDateString = dtpToDate.getDateString() + " 00:00:00";
        balReq.StatusDateString = dtpStatusDate.getText().toString() + " 00:00:00";
        EKeyValuePair billStatus = (EKeyValuePair) ddlBillStatus.getSelectedItem();
        // Status keys must be numeric and fit in a byte; otherwise parseByte throws and the
        // caller's catch shows the error.
        balReq.BillStatus = Byte.parseByte(billStatus.Key);
        String serverURL = url + "/BillsReceivableReport";
        // The body goes last so HttpAsyncTaskForReport keeps it as the saved request.
        String[] inputs = {serverURL, cache.getUserInfo(), serializeData(balReq)};
        new HttpAsyncTaskForReport(this).execute(inputs);
    }

    private void listOfflineReports(long nUserCode) throws Exception {
        // Type 1 is the type saveOfflineReport gives these reports, so only those are listed.
        List<EMobileReport> mobileReports = bal.list(nUserCode, (byte) 1);

        if (mobileReports == null) mobileReports = new ArrayList<>();
        // An empty result shows one placeholder row whose FilePath carries the message.
        if (mobileReports.size() <= 0) {
            EMobileReport mobileReport = new EMobileReport();
            mobileReport.FilePath = "No offline report found.";
            mobileReports.add(mobileReport);
        }
        adapter = new OfflineReportAdapter(this, mobileReports);
        lstReport.setAdapter(adapter);

        lstReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    EMobileReport mobileReport = adapter.getItem(position);
                    txtFilter.setText(mobileReport.FilterText);
                    // Only rows with filter text become the selection held in the tag; other rows
                    // clear it, so generateReportOffline refuses them.
                    if (mobileReport.FilterText.equalsIgnoreCase("")) {
                        lstReport.setTag(null);
                    } else {
                        lstReport.setTag(mobileReport);
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        // Clears the selection and its filter text so a report from the previous list can't be
        // opened after a rebuild.
        lstReport.setTag(null);
        txtFilter.setText("");
    }

    private String saveOfflineReport(String requestText, String responseText, BillsReceivableResponse balResponse) throws Exception {
        String billStatus = "";
        if (balResponse != null && balResponse.BillsReceivable != null) {
            // Codes 0 to 3 get labels; any other code leaves the label empty.
            switch (balResponse.BillsReceivable.BillStatus) {
                case 0:
                    billStatus = "Pending";
                    break;
                case 1:
                    billStatus = "Due";
                    break;
                case 2:
                    billStatus = "Cleared";
                    break;
                case 3:
                    billStatus = "All";
                    break;
            }

            // The filter text is built from the names and dates echoed in the response, not from
            // the dropdowns.
            String strFilters = String.format("Company: %s \nParty: %s \nFrom Date: %s \nTo Date: %s \nStatus Date: %s \nBill Status: %s",
                    balResponse.BillsReceivable.CompanyName,
                    balResponse.BillsReceivable.AccountName,
                    balResponse.BillsReceivable.FromDateString,
                    balResponse.BillsReceivable.ToDateString,
                    balResponse.BillsReceivable.StatusDateString,
                    billStatus);

            // Company SID and party Code come from the current dropdown selections.
            EMobileCompanyFull mobileCompanyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
            EMobileMasterFull mobileMasterFull = (EMobileMasterFull) ddlParty.getSelectedItem();

            EMobileReport mobileReport = new EMobileReport();
            // Type 1 is the filter listOfflineReports uses; FilterField1 keeps the party code.
            mobileReport.Type = 1;
            mobileReport.FilterField1 = mobileMasterFull.Code;
            mobileReport.FilterText = strFilters;
            mobileReport.Request = requestText;
            mobileReport.Response = responseText;

            // Returns the path of the saved report, which showReport opens.
            return bal.save(cache.getUserId(), mobileCompanyFull.SID, mobileReport);
        }
        // Without report data nothing is saved and an empty path is returned.
        return "";
    }

    private void generateReportOffline() throws Exception {
        // The tag is set only by the row click handler in listOfflineReports.
        if (lstReport.getTag() == null) {
            showMessageBox("Select offline report to show.");
            return;
        }
        EMobileReport mobileReport = (EMobileReport) lstReport.getTag();
        showReport(false, mobileReport.FilePath);
    }

    /**
     * Mode is passed as the string "true" or "false"; SID is taken from the company currently
     * selected in the dropdown, for offline reports as well.
     */
    private void showReport(boolean online, String reportFilePath) {
        Intent intent = new Intent(this, BillsReceivableDataActivity.class);
        EMobileCompanyFull mobileCompanyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        intent.putExtra("Mode", String.valueOf(online));
        intent.putExtra("FilePath", reportFilePath);
        intent.putExtra("SID", String.valueOf(mobileCompanyFull.SID));
        navigateFromRightToLeft(intent, false);
    }
}
