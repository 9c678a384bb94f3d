/*
 * Lets the user produce an amount-payable report either online, from a chosen company, party group
 * and date, or offline, by reopening a report saved earlier. On the Online tab the generate button
 * first runs HttpAsyncTask, which probes a primary and then a secondary data service with a test
 * request. The first service that answers becomes the base URL for HttpAsyncTaskForReport, which
 * posts the request. Its response is stored through mobileReports before AmountPayableDataActivity
 * is opened. On the Offline tab the saved reports are listed, the tapped one is held in the list's
 * tag, and the same data activity is opened for it.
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
import java.util.List;

import org.json.JSONException;

import requests.AmountPayableRequest;
import requests.TestConnectionRequest;

import responses.AmountPayableResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;

public class AmountPayableFilterActivity extends ActivityBase {
    /**
     * Created in loadData and released in onDestroy; listOfflineReports and saveOfflineReport both
     * go through it, so they only work after onCreate has reached loadData.
     */
    MobileReports mobileReports;
    TabHost tabHost;
    DropDownListEx ddlCompany;
    DropDownListEx ddlAccountGroup;
    DateTimePickerEx dtpReportDate;
    Button btnGenerateReport;
    TextView lblRefresh;
    /**
     * Its tag holds the offline report the user last tapped, or null when none is chosen;
     * generateReportOffline reads it.
     */
    ListViewEx lstReport;
    TextView txtFilter;
    /**
     * Kept as a field because the item click listener set in listOfflineReports looks up the
     * tapped row through it.
     */
    OfflineReportAdapter adapter;

    @Override
    public void onDestroy() {
        // The base class is torn down first, then the report store is released; a failure in
        // either is logged and shown rather than thrown.
        try {
            super.onDestroy();
            if (mobileReports != null)
                mobileReports.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when this press comes within BACK_PRESS_DELAY milliseconds of
        // the previous one. For example, with a delay of 2000, presses at 0 and 1500 close it,
        // because 0 + 2000 > 1500. The timestamp is updated on every press, so a slow second press
        // simply starts a new window.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
            super.close();
        } else {
            showMessageToast("Press BACK again to exit", false);
        }
        backPressed = System.currentTimeMillis();
    }

    TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            try {
                // Tabs are added in onCreate as "Online" then "Offline"; entering the Offline tab
                // rebuilds the saved-report list so reports saved since the last visit appear.
                if (tabId.equalsIgnoreCase("Offline")) {
                    long userId = cache.getUserId();
                    listOfflineReports(userId);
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

    /**
     * Tab index 1 is the "Offline" tab, as it is added second. The online path validates the
     * filters before starting the connection test, whose result then chains into
     * generateReportOnline.
     */
    View.OnClickListener btnGenerateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (tabHost.getCurrentTab() == 1) {
                    generateReportOffline();
                } else {
                    if (validateData() == false)
                        return;

                    HttpAsyncTask task = new HttpAsyncTask(AmountPayableFilterActivity.this);
                    task.execute(null, null, null);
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
                // The party groups are reloaded for the chosen company. When nothing is selected,
                // company id 0 is used, which also gives the placeholder an empty name instead of
                // "All".
                EMobileCompanyFull entity = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (entity != null) {
                    loadPartyGroups(cache.getUserId(), entity.SID);
                } else {
                    loadPartyGroups(cache.getUserId(), 0);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.acc_amount_payable_filter_screen);

            tabHost = (TabHost) findViewById(R.id.tabHost);
            // The listener is attached before setup and addTab.
            tabHost.setOnTabChangedListener(onTabChangeListener);
            tabHost.setup();
            TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("Online");
            tabSpec1.setIndicator("Online");
            tabSpec1.setContent(R.id.online_tab);
            TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Offline");
            tabSpec2.setIndicator("Offline");
            tabSpec2.setContent(R.id.offline_tab);
            tabHost.addTab(tabSpec1);
            tabHost.addTab(tabSpec2);

            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            ddlAccountGroup = (DropDownListEx) findViewById(R.id.ddlAccountGroup);
            dtpReportDate = (DateTimePickerEx) findViewById(R.id.dtpReportDate);
            lblRefresh = (TextView) findViewById(R.id.lblRefresh);
            lblRefresh.setOnClickListener(lblRefreshClickListener);
            lstReport = (ListViewEx) findViewById(R.id.lstReport);
            // Single choice lets one offline report be highlighted as the current selection.
            lstReport.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            txtFilter = (TextView) findViewById(R.id.txtFilter);
            btnGenerateReport = (Button) findViewById(R.id.btnGenerateReport);
            btnGenerateReport.setOnClickListener(btnGenerateClickListener);

            // Runs last, since loadCompanies fills ddlCompany, which must already be looked up.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        mobileReports = new MobileReports(this);
        long userId = cache.getUserId();
        loadCompanies(userId);
    }

    /**
     * The company list is read through a short-lived MobileCompanyFull that is destroyed in the
     * finally block even when listCompany throws. A null result is treated as an empty list.
     */
    private void loadCompanies(long userId) throws Exception {
        MobileCompanyFull mobileCompanyFull = null;
        List<EMobileCompanyFull> companyFullList;

        try {
            mobileCompanyFull = new MobileCompanyFull(this);
            companyFullList = mobileCompanyFull.listCompany(userId);
        } finally {
            if (mobileCompanyFull != null)
                mobileCompanyFull.destroy();
        }

        if (companyFullList == null)
            companyFullList = new ArrayList<EMobileCompanyFull>();
        // The default entry is placed ahead of the real companies at index 0. With exactly one
        // real company the list size is 2, so that company at index 1 is selected automatically.
        companyFullList.add(0, getDefaultCompanyDataObject());

        ArrayAdapterEx<EMobileCompanyFull> adapter;
        adapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, companyFullList, null);
        ddlCompany.setAdapter(adapter, companyFullList);

        if (companyFullList.size() == 2)
            ddlCompany.setSelectedItem(1);
    }

    /**
     * Same pattern as loadCompanies: the helper is always destroyed and a null list becomes empty.
     * The adapter is given "Alias" as its display field, while the request later uses each entry's
     * Code.
     */
    private void loadPartyGroups(long userId, long companyId) throws Exception {
        MobileMasterFull mobileMasterFull = null;
        List<EMobileMasterFull> masterList;

        try {
            mobileMasterFull = new MobileMasterFull(this);
            masterList = mobileMasterFull.listPartyGroups(userId, companyId);
        } finally {
            if (mobileMasterFull != null)
                mobileMasterFull.destroy();
        }

        if (masterList == null)
            masterList = new ArrayList<EMobileMasterFull>();

        EMobileMasterFull eMobileMasterFull = getDefaultMasterDataObject();
        // With a real company the placeholder reads "All"; with company id 0 it is blank. Because
        // it is always inserted, the size check below always passes and index 0 is selected.
        eMobileMasterFull.Name = (companyId > 0) ? "All" : "";
        masterList.add(0, eMobileMasterFull);

        ArrayAdapterEx<EMobileMasterFull> adapter;
        adapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, masterList, "Alias");
        ddlAccountGroup.setAdapter(adapter, masterList);
        if (masterList.size() > 0)
            ddlAccountGroup.setSelectedItem(0);
    }

    /**
     * Checks run in order: company, then party group, then date presence, then date validity. Only
     * the first failure is shown. A selected company whose SID is 0 counts as no company.
     */
    private boolean validateData() {
        Object obj;

        obj = ddlCompany.getSelectedItem();
        if (obj == null) {
            showMessageBox("Company is required.");
            return false;
        }
        EMobileCompanyFull entCompany = (EMobileCompanyFull) obj;
        if (entCompany.SID == 0) {
            showMessageBox("Company is required.");
            return false;
        }

        obj = ddlAccountGroup.getSelectedItem();
        if (obj == null) {
            showMessageBox("Party is required.");
            return false;
        }

        if (dtpReportDate.getText().toString().isEmpty()) {
            showMessageBox("Status date is required.");
            return false;
        }
        if (!dtpReportDate.validateDate()) {
            showMessageBox("Status date is not valid.");
            return false;
        }
        return true;
    }

    /**
     * Builds the report request from the current selections and posts it in the background. The
     * given dataService is the base URL chosen by HttpAsyncTask, and "/AmountPayableReport" is
     * appended to it.
     */
    private void generateReportOnline(String dataService) throws JSONException {
        AmountPayableRequest request;
        String data;
        EMobileMasterFull eMobileMasterFull;
        EMobileCompanyFull eMobileCompanyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        eMobileMasterFull = (EMobileMasterFull) ddlAccountGroup.getSelectedItem();

        request = new AmountPayableRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = eMobileCompanyFull.SID;
        request.GroupCode = eMobileMasterFull.Code;
        // Only the date is picked, so midnight is appended: picker text D becomes "D 00:00:00".
        request.ReportDateString = dtpReportDate.getText().toString() + " 00:00:00";

        dataService += "/AmountPayableReport";
        String userInfo = cache.getUserInfo();
        data = serializeData(request);

        AmountPayableFilterActivity.HttpAsyncTaskForReport task = new AmountPayableFilterActivity.HttpAsyncTaskForReport(this);
        // Parameters are passed as (url, user info, JSON body). HttpAsyncTaskForReport keys its
        // timeout on the first and records the last as the saved request.
        task.execute(dataService, userInfo, data);
    }

    private void listOfflineReports(long userId) throws Exception {
        List<EMobileReport> reportList;
        // Type value 4 matches the Type that saveOfflineReport stores, so only amount-payable
        // reports saved by this screen are listed.
        reportList = mobileReports.list(userId, (byte) 4);
        if (reportList == null)
            reportList = new ArrayList<>();
        // An empty result gets one placeholder row whose FilePath carries the message, so the list
        // is never blank.
        if (reportList.size() <= 0) {
            EMobileReport eMobileReport = new EMobileReport();
            eMobileReport.FilePath = "No offline report found.";
            reportList.add(eMobileReport);
        }

        adapter = new OfflineReportAdapter(
                this,
                reportList
        );
        lstReport.setAdapter(adapter);

        lstReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    EMobileReport obj;
                    obj = adapter.getItem(position);
                    txtFilter.setText(obj.FilterText);

                    // A row with empty FilterText is treated as no selection, so
                    // generateReportOffline will refuse it.
                    if (obj.FilterText.equalsIgnoreCase(""))
                        lstReport.setTag(null);
                    else
                        lstReport.setTag(obj);

                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }

            }
        });
        // Each rebuild clears the tag and the filter text, so an old selection cannot outlive the
        // list it came from.
        lstReport.setTag(null);
        txtFilter.setText("");
    }

    /**
     * Returns an empty key when the response or its AmountPayable part is missing, and then
     * nothing is saved. Otherwise the report is stored with the raw request and response JSON. It
     * is keyed by user and the selected company's SID, and the party group Code is kept as
     * FilterField1.
     */
    private String saveOfflineReport(String request, String response, AmountPayableResponse obj) throws Exception {
        if (obj == null || obj.AmountPayable == null)
            return "";


        // The summary text is built from the server's response values, not from the dropdowns, and
        // is what the offline list shows under txtFilter when the row is tapped.
        String filterText = String.format("Company: %s \nParty Group: %s \nReport Date: %s ",
                obj.AmountPayable.CompanyName,
                obj.AmountPayable.AccountGroupName,
                obj.AmountPayable.ReportDateString

        );
        EMobileCompanyFull eMobileCompanyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull eMobileMasterFull = (EMobileMasterFull) ddlAccountGroup.getSelectedItem();

        EMobileReport eMobileReport = new EMobileReport();
        eMobileReport.Type = 4;
        eMobileReport.FilterField1 = eMobileMasterFull.Code;
        eMobileReport.FilterText = filterText;
        eMobileReport.Request = request;
        eMobileReport.Response = response;

        long userId = cache.getUserId();
        String key = mobileReports.save(userId, eMobileCompanyFull.SID, eMobileReport);
        return key;
    }

    private void generateReportOffline() throws Exception {
        if (lstReport.getTag() == null) {
            showMessageBox("Select offline report to show.");
            return;
        }
        // The tag holds whatever row was last tapped with non-empty FilterText.
        EMobileReport eMobileReport = (EMobileReport) lstReport.getTag();
        // The company is taken from the request stored with the report, not from the dropdown.
        AmountPayableRequest savedRequest = deserializeData(eMobileReport.Request, AmountPayableRequest.class);
        showReport(false, eMobileReport.FilePath, savedRequest.CompanyID);
    }

    /**
     * The online variant takes the company SID from the current dropdown selection.
     */
    private void showReport(boolean isOnline, String reportKey) {
        EMobileCompanyFull eMobileCompanyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        showReport(isOnline, reportKey, eMobileCompanyFull.SID);
    }

    private void showReport(boolean isOnline, String reportKey, long companySid) {
        Intent intent;

        intent = new Intent(this, AmountPayableDataActivity.class);
        // Mode and SID are passed as strings, so Mode is "true" or "false". FilePath carries
        // either the key returned by save or the stored report's FilePath.
        intent.putExtra("Mode", String.valueOf(isOnline));
        intent.putExtra("FilePath", reportKey);
        intent.putExtra("SID", String.valueOf(companySid));
        navigateFromRightToLeft(intent, false);

    }

    /**
     * Probes which data service is reachable before the report request is sent. The result's Key
     * is the working base URL, or empty on failure. Its Value is the HttpResult, or null when no
     * server answered.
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
            // Non-cancelable, so the user cannot dismiss the dialog while the probe is running.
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
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String json = serializeData(request);

                String dataService = Configuration.getDataService(AmountPayableFilterActivity.this, true);
                // The timeout is looked up for the primary test URL and is reused for the
                // secondary attempt as well.
                int timeout = Configuration.getTimeOut(context, dataService + "/Test");
                HttpResult result = ServiceHelper.doHttpPost(context, timeout, dataService + "/Test", null, json);
                if (result.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();
                        // An invalid-identifier or proxy-timeout code means the server answered
                        // but refused. The empty Key with a non-null Value lets onPostExecute show
                        // the server's message instead of the generic connection error.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            entity.Key = "";
                            entity.Value = result;
                        } else {
                            entity.Key = dataService;
                            entity.Value = result;
                        }
                    } catch (JSONException ex) {
                        // A response that cannot be parsed is reported like an unreachable server.
                        // The secondary service is not tried in this case.
                        entity.Key = "";
                        entity.Value = null;
                    }
                } else {
                    // Fall back to the secondary data service
                    dataService = Configuration.getDataService(AmountPayableFilterActivity.this, false);
                    result = ServiceHelper.doHttpPost(context, timeout, dataService + "/Test", null, json);
                    if (result.Status == 0) {
                        // A JSONException here reaches the outer catch, which also yields an empty
                        // Key and a null Value.
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            entity.Key = "";
                            entity.Value = result;
                        } else {
                            entity.Key = dataService;
                            entity.Value = result;
                        }
                    } else {
                        entity.Key = "";
                        entity.Value = null;
                    }
                }

            } catch (Exception ex) {
                // Any failure, including in configuration lookup or serialisation, ends as the
                // "could not connect" outcome.
                entity.Key = "";
                entity.Value = null;
            }
            return entity;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx output) {
            super.onPostExecute(output);

            // The dialog is dismissed before the outcome is handled, so it is closed even if
            // generateReportOnline throws.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                if (output.Key.isEmpty()) {
                    if (output.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult result = (HttpResult) output.Value;
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();
                        // Re-parses the stored test result and raises the server's own message for
                        // the two refusal codes. The catch below then logs it and shows it.
                        if (response.Status == false && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        } else if (response.Status == false && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    // A non-empty Key is the reachable base URL, which starts the second
                    // background task.
                    generateReportOnline(output.Key);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Posts the report request and carries the raw request and response back to the UI thread,
     * where the report is saved and shown.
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
        protected TaskResult doInBackground(String... params) {
            TaskResult taskResult = null;

            try {
                taskResult = new TaskResult();

                int timeout = Configuration.getTimeOut(context, params[0]);
                // The whole parameter array (url, user info, body) is handed to doHttpPost
                // unchanged.
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeout, params);
                if (httpResult.Status == 0) {
                    // The last parameter is the JSON body, kept so it can be saved with the
                    // offline report and later read back by generateReportOffline.
                    taskResult.Request = params[params.length - 1];
                    taskResult.Response = httpResult.Message;
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = "Report generated successfully.";

                } else {
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = httpResult.Message;
                }

            } catch (Exception ex) {
                // Exceptions are turned into a non-zero status so onPostExecute shows the message
                // instead of trying to parse a response.
                taskResult.Status = 1;
                taskResult.Message = ex.getMessage();
            }

            return taskResult;
        }

        @Override
        protected void onPostExecute(TaskResult output) {
            super.onPostExecute(output);
            try {
                if (output.Status == 0) {
                    // Saving happens before navigating, so a report viewed online is afterwards
                    // available on the Offline tab. The returned key becomes the FilePath extra.
                    AmountPayableResponse response = deserializeData(output.Response, AmountPayableResponse.class);
                    String key = saveOfflineReport(output.Request, output.Response, response);
                    showReport(true, key);
                } else {
                    // Server-side failures are logged with level 2 together with the message shown
                    // to the user.
                    LogHelper.writeLog(output.Message, 2);
                    showMessageBox(output.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally {
                // Dismissing in finally closes the dialog even when parsing, saving or navigation
                // throws.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }
    }
}
