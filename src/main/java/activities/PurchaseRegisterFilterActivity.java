/*
 * Screen that collects purchase register filters and then either fetches a new report from a web
 * service or opens a previously saved one. On the Online tab, picking a company reloads the party
 * and purchase type lists and resets the from date. The Generate button then validates the fields
 * and starts a first background task that probes the primary data service, falling back to the
 * secondary one if the primary is unreachable. If a service answers, a second task posts the
 * report request to the service that answered. That response is saved through MobileReports as
 * report type 10, and the returned file path is passed to PurchaseRegisterDataActivity. On the
 * Offline tab, saved type 10 reports are listed, and the one the user selects, held in the list's
 * tag, is opened instead.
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

import requests.PurchaseRegisterRequest;
import requests.TestConnectionRequest;

import responses.PurchaseRegisterResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class PurchaseRegisterFilterActivity extends ActivityBase {

    /**
     * Report store created in loadData and shared by listOfflineReports and saveOfflineReport, so
     * both depend on onCreate having reached loadData; it is released in onDestroy.
     */
    MobileReports bal;
    TabHost tabHost;
    DropDownListEx ddlCompany, ddlParty, ddlPurchaseType;
    DateTimePickerEx dtpFromDate, dtpToDate;
    TextView lblRefresh, txtFilter;
    ListViewEx lstReport;
    OfflineReportAdapter adapter;
    Button btnGenerateReport;
    /**
     * Id of the company last picked in the company dropdown, or 0 when the selection is cleared;
     * it is sent to the data screen as a string extra.
     */
    long SID;

    /*Events*/
    @Override
    public void onDestroy() {
        // The base class is destroyed first; a failure while releasing the store is logged and
        // shown rather than rethrown.
        try {
            super.onDestroy();
            if (bal != null) bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // The screen closes only when a second press comes within BACK_PRESS_DELAY of the previous
        // one. The timestamp is updated on every press, so if the delay were 2000 ms, presses 1500
        // ms apart close the screen, while presses 2500 ms apart only show the toast again.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
            super.close();
        } else {
            showMessageToast("Press BACK again to exit", false);
        }
        backPressed = System.currentTimeMillis();
    }

    /*Methods*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The base onCreate inflates the given layout, so every findViewById below must come
            // after it.
            super.onCreate(savedInstanceState, R.layout.inv_purchase_register_filter_screen);

            /*Initialization*/
            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(onTabChangeListener);

            /*Tab Configuration*/
            tabHost.setup();
            TabHost.TabSpec tabSpec = tabHost.newTabSpec("Online");
            tabSpec.setIndicator("Online");
            tabSpec.setContent(R.id.online_tab);
            TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("Offline");
            tabSpec1.setIndicator("Offline");
            tabSpec1.setContent(R.id.offline_tab);
            // Online is added first (index 0) and Offline second (index 1);
            // btnGenerateClickListener tests the index 1, and onTabChangeListener matches the tag
            // "Offline", so order and tags must stay in step.
            tabHost.addTab(tabSpec);
            tabHost.addTab(tabSpec1);

            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            // Only the company list has a click listener; the party and purchase type lists are
            // filled from the company handler.
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            ddlParty = (DropDownListEx) findViewById(R.id.ddlParty);
            ddlPurchaseType = (DropDownListEx) findViewById(R.id.ddlPurchaseType);
            dtpFromDate = (DateTimePickerEx) findViewById(R.id.dtpFromDate);
            dtpToDate = (DateTimePickerEx) findViewById(R.id.dtpToDate);

            lblRefresh = (TextView) findViewById(R.id.lblRefresh);
            lblRefresh.setOnClickListener(lblRefreshClickListener);
            lstReport = (ListViewEx) findViewById(R.id.lstReport);
            // Single choice keeps the tapped offline report highlighted, while the selected report
            // itself is stored in the list's tag by the item click listener.
            lstReport.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            txtFilter = (TextView) findViewById(R.id.txtFilter);

            btnGenerateReport = (Button) findViewById(R.id.btnGenerateReport);
            btnGenerateReport.setOnClickListener(btnGenerateClickListener);

            /*Load Data*/
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * The store must exist before anything below can list or save reports.
     */
    private void loadData() throws Exception {
        /*Initialization*/
        bal = new MobileReports(this);

        /*Load data*/
        Calendar previousMonth = Calendar.getInstance();
        // Calendar.add clamps the day to the target month's length, so running this on March 31
        // gives a from date in late February (the 28th or 29th), while March 15 gives February 15.
        previousMonth.add(Calendar.MONTH, -1);
        dtpFromDate.setDate(previousMonth.getTime());
        loadCompanies(cache.getUserId());
    }

    /**
     * The local bal shadows the field; it is destroyed in finally whether or not the listing
     * fails, and the catch rethrows the same exception unchanged.
     */
    private void loadCompanies(long userId) throws Exception {
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> list;
        try {
            /*Load data*/
            bal = new MobileCompanyFull(this);
            list = bal.listCompany(userId);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }

        /*Load company dropdownlist with data*/
        if (list == null) list = new ArrayList<EMobileCompanyFull>();
        // A default entry goes at index 0; validateData rejects any company whose SID is 0.
        list.add(0, getDefaultCompanyDataObject());
        ArrayAdapterEx<EMobileCompanyFull> adapter = new ArrayAdapterEx<EMobileCompanyFull>(
                this, R.layout.gen_spinner_item, list, null);
        ddlCompany.setAdapter(adapter, list);

        /*Set default item*/
        if (list.size() == 2) {
            ddlCompany.setSelectedItem(1);
        }
    }

    /**
     * Lists party accounts for the company behind a leading entry named "All" when companyId is
     * positive, or blank when it is 0. The Code of that leading entry is what goes out as
     * AccountCode if it stays selected.
     */
    private void loadParties(long userId, long companyId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> list;
        try {
            bal = new MobileMasterFull(this);
            list = bal.listPartyAccounts(userId, companyId);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        if (list == null) list = new ArrayList<EMobileMasterFull>();
        EMobileMasterFull eParty = getDefaultMasterDataObject();
        eParty.Name = companyId > 0 ? "All" : "";
        list.add(0, eParty);
        // The party adapter gets "Alias" as its last argument, where the company and purchase type
        // adapters pass null.
        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, list, "Alias");
        ddlParty.setAdapter(adapter, list);
        // The list always holds at least the leading entry, so this branch always runs and index 0
        // is selected after every reload.
        if (list.size() > 0) {
            ddlParty.setSelectedItem(0);
        }
    }

    /**
     * Same pattern as loadParties: listing, destroy in finally, then a leading "All" or blank
     * entry, selected by default.
     */
    private void loadPurchaseType(long userId, long companyId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> list;
        try {
            bal = new MobileMasterFull(this);
            list = bal.listPurchaseTypes(userId, companyId);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        if (list == null) list = new ArrayList<EMobileMasterFull>();
        EMobileMasterFull eTypes = getDefaultMasterDataObject();
        eTypes.Name = companyId > 0 ? "All" : "";
        list.add(0, eTypes);
        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, list, null);
        ddlPurchaseType.setAdapter(adapter, list);
        if (list.size() > 0) {
            ddlPurchaseType.setSelectedItem(0);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure with one message. Party and
     * purchase type are only checked for null, so their leading entry is accepted. Each date is
     * checked for being blank before its format is validated.
     */
    private boolean validateData() {
        /*Exit if company is not selected*/
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        }
        // The cast assumes the company list holds EMobileCompanyFull items, as loadCompanies
        // builds it.
        if (((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID == 0) {
            showMessageBox("Company is required.");
            return false;
        }

        /*Exit if party is not selected*/
        if (ddlParty.getSelectedItem() == null) {
            showMessageBox("Party is required.");
            return false;
        }

        /*Exit if purchase type is not selected*/
        if (ddlPurchaseType.getSelectedItem() == null) {
            showMessageBox("Purchase Type is required.");
            return false;
        }

        /*Exit if from date is blank*/
        if (dtpFromDate.getText().toString().isEmpty()) {
            showMessageBox("From date is required.");
            return false;
        }

        /*Exit if from date is invalid*/
        if (!dtpFromDate.validateDate()) {
            showMessageBox("From date is not valid.");
            return false;
        }

        /*Exit if to date is blank*/
        if (dtpToDate.getText().toString().isEmpty()) {
            showMessageBox("To date is required.");
            return false;
        }

        /*Exit if to date is invalid*/
        if (!dtpToDate.validateDate()) {
            showMessageBox("To date is not valid.");
            return false;
        }

        return true;
    }

    /**
     * webService is the base address that passed the connection test in HttpAsyncTask. The URL,
     * user token and JSON body are handed to the report task in that order. That task uses the
     * first element for the timeout lookup and keeps the last element as the saved request.
     */
    private void generateReportOnline(String webService) throws JSONException {
        EMobileCompanyFull eCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull eParty = (EMobileMasterFull) ddlParty.getSelectedItem();
        EMobileMasterFull ePurchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
        PurchaseRegisterRequest request = new PurchaseRegisterRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = eCompany.SID;
        request.AccountCode = eParty.Code;
        request.PurchaseTypeCode = ePurchaseType.Code;
        // Both bounds get the same midnight time, so a picker string D is sent as "D 00:00:00".
        request.FromDateString = dtpFromDate.getDateString() + " 00:00:00";
        request.ToDateString = dtpToDate.getDateString() + " 00:00:00";
        String method = "/PurchaseRegisterReport";
        String token = cache.getUserInfo();
        String data = serializeData(request);

        new HttpAsyncTaskForReport(this).execute(webService + method, token, data);
    }

    private void listOfflineReports(long userId) throws Exception {
        // Type 10 is the same report type that saveOfflineReport stores, so only purchase register
        // reports appear here.
        List<EMobileReport> list = bal.list(userId, (byte) 10);
        if (list == null) list = new ArrayList<EMobileReport>();
        // When nothing is saved, one entry is shown carrying the message in FilePath, with no
        // FilterText set.
        if (list.size() <= 0) {
            EMobileReport eReport = new EMobileReport();
            eReport.FilePath = "No offline report found.";
            list.add(eReport);
        }
        adapter = new OfflineReportAdapter(this, list);
        lstReport.setAdapter(adapter);
        lstReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    EMobileReport eReport = adapter.getItem(position);
                    txtFilter.setText(eReport.FilterText);
                    // A report with empty filter text is not accepted as a selection: the tag is
                    // cleared, so Generate asks the user to pick one.
                    if (eReport.FilterText.equalsIgnoreCase("")) {
                        lstReport.setTag(null);
                    } else {
                        lstReport.setTag(eReport);
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
        // The selection and filter text are reset on every reload, so a report picked before a
        // refresh cannot be opened afterwards.
        lstReport.setTag(null);
        txtFilter.setText("");
    }

    /**
     * Returns the path given back by bal.save, or an empty string when the response has no
     * PurchaseRegister section. The filter text uses names returned by the server, while the
     * filter fields use codes from the dropdowns as they currently stand.
     */
    private String saveOfflineReport(String request, String response, PurchaseRegisterResponse data) throws Exception {
        if (data != null && data.PurchaseRegister != null) {
            // The lines are separated by "\n" because this text is later shown in txtFilter when
            // the report is picked on the Offline tab.
            String filterText = String.format("Company: %s \nParty: %s \nPurchase Type: %s \nFrom Date: %s \nTo Date: %s",
                    data.PurchaseRegister.CompanyName,
                    data.PurchaseRegister.AccountName,
                    data.PurchaseRegister.PurchaseTypeName,
                    data.PurchaseRegister.FromDateString,
                    data.PurchaseRegister.ToDateString);
            EMobileCompanyFull eCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
            EMobileMasterFull eParty = (EMobileMasterFull) ddlParty.getSelectedItem();
            EMobileMasterFull ePurchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
            EMobileReport eReport = new EMobileReport();
            // Must match the type requested in listOfflineReports, or saved reports would not be
            // listed.
            eReport.Type = 10;
            eReport.FilterField1 = eParty.Code;
            eReport.FilterField2 = ePurchaseType.Code;
            eReport.FilterText = filterText;
            eReport.Request = request;
            eReport.Response = response;
            return bal.save(cache.getUserId(), eCompany.SID, eReport);
        } else {
            return "";
        }
    }

    private void generateReportOffline() throws Exception {
        // The tag is set only by the offline list's item click, so a report must be tapped before
        // Generate can open it.
        if (lstReport.getTag() == null) {
            showMessageBox("Select offline report to show.");
            return;
        }
        EMobileReport eReport = (EMobileReport) lstReport.getTag();
        showReport(false, eReport.FilePath);
    }

    private void showReport(boolean newReport, String filePath) {
        Intent intent = new Intent(this, PurchaseRegisterDataActivity.class);
        // Mode is "true" for a report just generated and "false" for one opened from storage;
        // every extra is passed as a string.
        intent.putExtra("Mode", String.valueOf(newReport));
        intent.putExtra("FilePath", filePath);
        intent.putExtra("SID", String.valueOf(SID));
        navigateFromRightToLeft(intent, false);
    }

    TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String s) {
            try {
                // Only switching to Offline reloads the saved list; switching back to Online
                // leaves the filter fields unchanged.
                if (s.equalsIgnoreCase("Offline")) {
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
                // Index 1 is the Offline tab, because it was added second in onCreate.
                if (tabHost.getCurrentTab() == 1) {
                    generateReportOffline();
                } else {
                    if (!validateData()) return;
                    // The null arguments are ignored, because the connection test builds its own
                    // URLs from Configuration.
                    new HttpAsyncTask(PurchaseRegisterFilterActivity.this).execute(null, null, null);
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
                // On every pick, both dependent lists are rebuilt for the new company id and SID
                // is stored. The from date is then replaced by the value Utility.getCurrentFinYear
                // derives from the company's BeginningYearString, overriding the one-month-back
                // default set in loadData.
                EMobileCompanyFull eCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (eCompany != null) {
                    loadParties(cache.getUserId(), eCompany.SID);
                    loadPurchaseType(cache.getUserId(), eCompany.SID);
                    SID = eCompany.SID;
                    dtpFromDate.setDateString(Utility.getCurrentFinYear(eCompany.BeginningYearString));
                } else {
                    // With no company, both lists are rebuilt for id 0, so their leading entry is
                    // blank.
                    loadParties(cache.getUserId(), 0);
                    loadPurchaseType(cache.getUserId(), 0);
                    SID = 0;
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /*Async Task*/
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {

        ProgressDialog progressDialog;
        Context context;

        /**
         * Connection probe whose result decides which service the report request uses; the context
         * is used both for the progress dialog and for Configuration lookups.
         */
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
        protected EKeyValuePairEx doInBackground(String... strings) {
            EKeyValuePairEx result = null;
            try {
                result = new EKeyValuePairEx();
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String data = serializeData(request);
                String webService = Configuration.getDataService(PurchaseRegisterFilterActivity.this, true);
                int timeOut = Configuration.getTimeOut(context, webService + "/Test");
                HttpResult testResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{webService + "/Test", null, data});
                if (testResult.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(testResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();
                        // These two response codes count as failures, but the HttpResult is kept
                        // so onPostExecute can show the service's message.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = testResult;
                        } else {
                            result.Key = webService;
                            result.Value = testResult;
                        }
                    } catch (JSONException ex) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    /*Fall back to the secondary data service*/
                    webService = Configuration.getDataService(PurchaseRegisterFilterActivity.this, false);
                    // The timeout looked up for the primary service's address is reused for the
                    // secondary service.
                    testResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{webService + "/Test", null, data});
                    if (testResult.Status == 0) {
                        // Here a parse failure reaches the outer catch, which gives the same
                        // result: an empty Key and a null Value.
                        TestConnectionResponse response = deserializeData(testResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = testResult;
                        } else {
                            result.Key = webService;
                            result.Value = testResult;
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
            // The dialog is closed before any report task starts, so the two progress dialogs
            // never overlap.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            try {
                // With an empty Key, a null Value means no service could be reached, while a
                // present Value is parsed again so that either failure code can raise the
                // service's own message. That message is shown by the catch below. A non-empty Key
                // goes straight on to the report request.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult serviceResult = (HttpResult) result.Value;
                        TestConnectionResponse response = deserializeData(serviceResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();
                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        }
                        if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    generateReportOnline(result.Key);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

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
        protected TaskResult doInBackground(String... strings) {
            TaskResult result = null;
            try {
                result = new TaskResult();
                // strings[0] is the full report URL built by generateReportOnline.
                int timeOut = Configuration.getTimeOut(context, strings[0]);
                HttpResult serviceResult = ServiceHelper.doHttpPost(context, timeOut, strings);
                if (serviceResult.Status == 0) {
                    // The last argument is the JSON request body; it is stored with the response
                    // so the saved report can keep both.
                    result.Request = strings[strings.length - 1];
                    result.Response = serviceResult.Message;
                    result.Status = serviceResult.Status;
                    result.Message = "Report generated successfully.";
                } else {
                    result.Status = serviceResult.Status;
                    result.Message = serviceResult.Message;
                }
            } catch (Exception ex) {
                // result was created before anything could throw, so it is never null here; status
                // 1 marks a local exception.
                result.Status = 1;
                result.Message = ex.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            try {
                // On success the response is parsed, saved and opened in that order. showReport
                // still runs when saving returns an empty path because the response had no
                // PurchaseRegister section.
                if (result.Status == 0) {
                    PurchaseRegisterResponse response = deserializeData(result.Response, PurchaseRegisterResponse.class);
                    String filePath = saveOfflineReport(result.Request, result.Response, response);
                    showReport(true, filePath);
                } else {
                    // The service's failure message is logged with level 2 and shown to the user.
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally {
                // The dialog is dismissed in finally, so it closes whether the report opened,
                // failed or threw.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            }
        }
    }
}
