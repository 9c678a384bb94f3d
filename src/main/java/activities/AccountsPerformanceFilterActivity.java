/*
 * This screen lets the user pick a company, party group and date range, then either fetch an
 * accounts performance report from a server or reopen one saved earlier. onCreate builds an Online
 * and an Offline tab and fills the company list, and choosing a company reloads the party groups.
 * Online generation first runs HttpAsyncTask to find a data service whose /Test endpoint answers.
 * That URL goes to generateReportOnline, whose HttpAsyncTaskForReport posts the request, saves the
 * reply through the shared MobileReports store bal and opens AccountsPerformanceDataActivity. The
 * Offline tab lists saved reports of type 13 and reopens the one held in the list's tag.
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

import requests.AccountPerformanceRequest;
import requests.TestConnectionRequest;

import responses.AccountsPerformanceResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class AccountsPerformanceFilterActivity extends ActivityBase{

    DropDownListEx ddlCompany;
    DropDownListEx ddlAccountGroup;
    DateTimePickerEx dtpFromDate;
    DateTimePickerEx dtpToDate;
    ListViewEx lstReport;
    TextView lblRefresh;
    TextView txtFilter;
    Button btnGenerateReport;
    /**
     * Created in loadData and released in onDestroy; both offline listing and saving use it, so
     * loadData must have run before any tab or button handler fires.
     */
    MobileReports bal;
    TabHost tabHost;
    /**
     * Rebuilt on every offline listing; the list's item click handler reads rows from whichever
     * adapter is current.
     */
    OfflineReportAdapter adapter;

    @Override
    public void onDestroy(){
        try{
            super.onDestroy();
            // bal is still null if onCreate threw before loadData ran, hence the check.
            if(bal!=null){
                bal.destroy();
            }
        }catch (Exception ex){
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }


    @Override
    public void onBackPressed() {
        // Closes only when BACK is pressed twice within BACK_PRESS_DELAY milliseconds. If the
        // delay were 2000, presses at t and t+1500 close the screen, while presses at t and t+2500
        // only show the toast again.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis())
            super.close();
        else
            showMessageToast("Press BACK again to exit",false);

        // Recorded on every press, so each press restarts the window for the next one.
        backPressed = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.acc_account_performance_filter_screen);

            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(onTabChangeListener);
            // setup must run before tabs are added.
            tabHost.setup();

            TabHost.TabSpec onlineTabSpec = tabHost.newTabSpec("Online");
            onlineTabSpec.setIndicator("Online");
            onlineTabSpec.setContent(R.id.online_tab);

            TabHost.TabSpec offlineTabSpec = tabHost.newTabSpec("Offline");
            offlineTabSpec.setIndicator("Offline");
            offlineTabSpec.setContent(R.id.offline_tab);

            // Order matters: Online becomes tab index 0 and Offline index 1, which
            // btnGenerateClickListener relies on. The ids "Online" and "Offline" are compared in
            // onTabChangeListener.
            tabHost.addTab(onlineTabSpec);
            tabHost.addTab(offlineTabSpec);

            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            // Picking a company reloads the party groups and overwrites the from date; see
            // ddlCompanyClickListener.
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);

            ddlAccountGroup = (DropDownListEx) findViewById(R.id.ddlAccountGroup);
            dtpFromDate = (DateTimePickerEx) findViewById(R.id.dtpFromDate);
            dtpToDate = (DateTimePickerEx) findViewById(R.id.dtpToDate);

            lblRefresh = (TextView)findViewById(R.id.lblRefresh);
            lblRefresh.setOnClickListener(lblRefreshClickListener);

            lstReport = (ListViewEx) findViewById(R.id.lstReport);
            lstReport.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            txtFilter = (TextView)findViewById(R.id.txtFilter);

            btnGenerateReport = (Button) findViewById(R.id.btnGenerateReport);
            btnGenerateReport.setOnClickListener(btnGenerateClickListener);

            // Runs last because it writes into the date picker and company dropdown found above.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Sets the from date to one month before today, so 15 March gives 15 February. Calendar.add
     * clamps the day, so 31 March gives the last day of February. The to date is left as the
     * picker sets it.
     */
    private void loadData() throws Exception {
        bal= new MobileReports(this);
        Calendar cal= Calendar.getInstance();
        cal.add(Calendar.MONTH,-1);
        dtpFromDate.setDate(cal.getTime());
        loadCompanies(cache.getUserId());
    }

    /**
     * Binds the user's companies to the dropdown with a default entry in front. The store is
     * destroyed and nulled right after listCompany, so the finally block only destroys it when
     * that call threw.
     */
    private void loadCompanies(long userId) throws Exception {
        MobileCompanyFull bal=null;
        try {
            bal = new MobileCompanyFull(this);
            List<EMobileCompanyFull> list = bal.listCompany(userId);
            bal.destroy();
            bal = null;
            if (list == null) {
                list = new ArrayList<>();
            }
            // Because of this entry, a null or empty result still gives one row. validateData
            // rejects any selected company whose SID is 0.
            list.add(0, getDefaultCompanyDataObject());
            ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, null);
            ddlCompany.setAdapter(adapter, list);

            // Size 2 means exactly one real company came back, so it is preselected. With several
            // companies the user must choose.
            if (list.size() == 2) {
                ddlCompany.setSelectedItem(1);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
    }

    /**
     * Follows the same load, destroy, default-row and bind pattern as loadCompanies, but for the
     * party groups of one company. This adapter passes "Alias" as its last argument where the
     * company adapter passes null.
     */
    private void loadPartyGroups(long userId, long companyId) throws Exception {
        MobileMasterFull bal=null;
        try{
            bal= new MobileMasterFull(this);
            List<EMobileMasterFull> list=bal.listPartyGroups(userId,companyId);
            bal.destroy();
            bal=null;
            if(list==null){
                list=new ArrayList<>();
            }
            EMobileMasterFull row=getDefaultMasterDataObject();
            // A real company id gives a leading "All" row; id 0, used when no company is selected,
            // gives a blank one.
            row.Name=companyId>0? "All":"";
            list.add(0,row);
            ArrayAdapterEx adapter = new ArrayAdapterEx<>(this,R.layout.gen_spinner_item,list,"Alias");
            ddlAccountGroup.setAdapter(adapter, list);
        }catch (Exception ex){
            throw ex;
        }finally {
            if(bal!=null){
                bal.destroy();
            }
        }
    }

    /**
     * Checks the fields in screen order and stops at the first failure, so only one message box is
     * shown. The party group only needs some selection, so the leading row from loadPartyGroups
     * passes.
     */
    private boolean validateData(){
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        }

        // A selected company with SID 0 is rejected just like no selection.
        if (((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID == 0) {
            showMessageBox("Company is required.");
            return false;
        }

        if (ddlAccountGroup.getSelectedItem() == null) {
            showMessageBox("Party is required.");
            return false;
        }

        if (dtpFromDate.getText().toString().isEmpty()) {
            showMessageBox("From date is required.");
            return false;
        }

        if (dtpFromDate.validateDate() == false) {
            showMessageBox("From date is not valid.");
            return false;
        }

        if (dtpToDate.getText().toString().isEmpty()) {
            showMessageBox("To date is required.");
            return false;
        }

        if (dtpToDate.validateDate() == false) {
            showMessageBox("To date is not valid.");
            return false;
        }

        return true;
    }

    /**
     * Called only from HttpAsyncTask, with the service URL that passed the connection test. The
     * request is built from the current selections, and both dates get a fixed midnight time: a
     * date string D is sent as "D 00:00:00".
     */
    private void generateReportOnline(String dataService) throws JSONException {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull party = (EMobileMasterFull) ddlAccountGroup.getSelectedItem();
        AccountPerformanceRequest request = new AccountPerformanceRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = company.SID;
        request.GroupCode = party.Code;
        request.FromDateString = dtpFromDate.getDateString() + " 00:00:00";
        request.ToDateString = dtpToDate.getDateString() + " 00:00:00";

        String actionUrl = dataService + "/AccountsPerformanceReport";
        String authInfo = cache.getUserInfo();
        String postData = serializeData(request);

        // The argument order is URL, auth info, body. HttpAsyncTaskForReport keeps the last
        // argument as the request to save.
        new HttpAsyncTaskForReport(this).execute(actionUrl, authInfo, postData);
    }

    private void listOfflineReports(long userId) throws Exception {
        // Type 13 is the same value saveOfflineReport stores, so only reports of this screen are
        // listed.
        List<EMobileReport> reports = bal.list(userId, (byte) 13);
        if (reports == null) {
            reports = new ArrayList<>();
        }
        // An empty result is replaced by one placeholder row whose FilePath carries the message,
        // so the list still shows text.
        if (reports.size() <= 0) {
            EMobileReport fileModel = new EMobileReport();
            fileModel.FilePath = "No offline report found.";
            reports.add(fileModel);
        }
        adapter = new OfflineReportAdapter(this, reports);
        lstReport.setAdapter(adapter);

        lstReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    EMobileReport report = adapter.getItem(position);
                    txtFilter.setText(report.FilterText);

                    // Only a row with non-empty FilterText becomes the selection read by
                    // generateReportOffline; a row with empty FilterText clears it.
                    if (report.FilterText.equalsIgnoreCase(""))
                        lstReport.setTag(null);
                    else
                        lstReport.setTag(report);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
        // Clears any earlier selection and summary on every refresh, so a stale tag cannot point
        // at a report that is no longer listed.
        lstReport.setTag(null);
        txtFilter.setText("");
    }

    /**
     * Returns "" without saving when the reply has no AccountsPerformance body. Otherwise it
     * stores the raw request and response under the selected company. The returned path is passed
     * on as the FilePath extra.
     */
    private String saveOfflineReport(String request, String response, AccountsPerformanceResponse obj) throws Exception {
        if (obj == null || obj.AccountsPerformance == null) {
            return "";
        }
        // The summary text comes from the server reply, not from the dropdowns. It is what the
        // Offline tab shows in txtFilter when the report is picked.
        String filterText = String.format(
                "Company: %s \nParty Group: %s \nForm Date: %s \nTo Date: %s",
                obj.AccountsPerformance.CompanyName, obj.AccountsPerformance.AccountGroupName,
                obj.AccountsPerformance.FromDateString, obj.AccountsPerformance.ToDateString);

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull party = (EMobileMasterFull) ddlAccountGroup.getSelectedItem();

        EMobileReport data = new EMobileReport();
        // Must match the type listOfflineReports queries, or saved reports will not appear in the
        // Offline tab.
        data.Type = 13;
        data.FilterField1 = party.Code;
        data.FilterText = filterText;
        data.Request = request;
        data.Response = response;

        String filePath = bal.save(cache.getUserId(), company.SID, data);
        return filePath;
    }

    /**
     * Works from the selection stored in lstReport's tag. The company SID comes from the saved
     * request JSON, so the dropdowns' current state does not matter.
     */
    private void generateReportOffline() throws Exception {
        if (lstReport.getTag() == null) {
            showMessageBox("Select offline report to show.");
            return;
        }
        EMobileReport report = (EMobileReport) lstReport.getTag();
        AccountPerformanceRequest request = deserializeData(report.Request, AccountPerformanceRequest.class);
        showReport(false, report.FilePath, String.valueOf(request.CompanyID));
    }

    private void showReport(boolean online, String reportPath) {
        // Online reports take the SID from the dropdown; offline reports use the saved request.
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        showReport(online, reportPath, String.valueOf(company.SID));
    }

    /**
     * Passes three string extras: Mode as "true" or "false", the saved file path, and the company
     * SID.
     */
    private void showReport(boolean online, String reportPath, String sid) {
        Intent intent = new Intent(this, AccountsPerformanceDataActivity.class);
        intent.putExtra("Mode", String.valueOf(online));
        intent.putExtra("FilePath", reportPath);
        intent.putExtra("SID", sid);
        navigateFromRightToLeft(intent,false);
    }

    /**
     * Reloads the saved list each time the Offline tab is shown; switching to Online does nothing
     * here.
     */
    TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            try {
                if (tabId.equalsIgnoreCase("Offline")) {
                    listOfflineReports(cache.getUserId());
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Reloads the offline list on demand, for example after a report was saved while the Offline
     * tab was already open.
     */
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
     * The offline path skips validateData because it uses the saved request. The online path
     * validates first and then tests the connection before any report request is sent.
     */
    View.OnClickListener btnGenerateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Second tab is the offline tab
                if (tabHost.getCurrentTab() == 1) {
                    generateReportOffline();
                } else {
                    if (validateData()) {
                        // These arguments are unused; doInBackground builds its own requests.
                        new HttpAsyncTask(AccountsPerformanceFilterActivity.this).execute(null, null, null);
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
                // Reads the selection from the dropdown instead of using position. With no
                // selection, the party groups load for company id 0.
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company != null) {
                    loadPartyGroups(cache.getUserId(), company.SID);
                    // Replaces the one-month default with the value Utility.getCurrentFinYear
                    // derives from the company's BeginningYearString.
                    dtpFromDate.setDateString(Utility.getCurrentFinYear(company.BeginningYearString));
                } else {
                    loadPartyGroups(cache.getUserId(), 0);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Posts the report request off the main thread behind a non-cancelable progress dialog. The
     * reply is then parsed, saved and opened on the main thread.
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
        protected TaskResult doInBackground(String... args) {
            TaskResult rt = null;
            try {
                rt = new TaskResult();
                // The timeout is looked up for the action URL passed first.
                int timeOut = Configuration.getTimeOut(context, args[0]);
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, args);

                // Status 0 means success. Only then are the request body (the last argument) and
                // the response text kept for saving.
                if (httpResult.Status == 0) {
                    rt.Request = args[args.length - 1];
                    rt.Response = httpResult.Message;
                    rt.Status = httpResult.Status;
                    rt.Message = "Report generated successfully.";
                } else {
                    rt.Status = httpResult.Status;
                    rt.Message = httpResult.Message;
                }
            } catch (Exception ex) {
                rt.Status = 1;
                rt.Message = ex.getMessage();
            }
            return rt;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            try {
                // Parsing, saving and opening run in that order because showReport needs the saved
                // file path. The finally block dismisses the dialog on every outcome, including
                // exceptions.
                if (result.Status == 0) {
                    AccountsPerformanceResponse response = deserializeData(result.Response, AccountsPerformanceResponse.class);
                    String filePath = saveOfflineReport(result.Request, result.Response, response);
                    showReport(true, filePath);
                } else {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Tests the connection by posting a TestConnectionRequest to /Test. It tries the data service
     * given by getDataService with true, and if that post fails, the one given with false. The
     * result's Key holds the usable service URL or "", and its Value holds the HttpResult or null.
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
        protected EKeyValuePairEx doInBackground(String... args) {
            EKeyValuePairEx rt = null;
            try {
                rt = new EKeyValuePairEx();
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String postData = serializeData(request);
                // The same post body is reused if the fallback service is tried below.
                String serviceUrl = Configuration.getDataService(AccountsPerformanceFilterActivity.this, true);

                String actionUrl = serviceUrl + "/Test";
                int timeOut = Configuration.getTimeOut(context, actionUrl);
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{actionUrl, null, postData});
                if (httpResult.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }

                        // A service that answers with INVALID_IDENTIFIER_CODE or
                        // PROXY_TIMEOUT_CODE is treated as unusable. Its HttpResult is kept so
                        // onPostExecute can show the server's message.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            rt.Key = "";
                            rt.Value = httpResult;
                        } else {
                            rt.Key = serviceUrl;
                            rt.Value = httpResult;
                        }
                    } catch (JSONException jex) {
                        rt.Key = "";
                        rt.Value = null;
                    }
                } else {
                    // Fall back to the alternate data service
                    serviceUrl = Configuration.getDataService(AccountsPerformanceFilterActivity.this, false);
                    actionUrl = serviceUrl + "/Test";

                    // Reuses the timeout looked up for the first URL.
                    httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{actionUrl, null, postData});
                    if (httpResult.Status == 0) {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            rt.Key = "";
                            rt.Value = httpResult;
                        } else {
                            rt.Key = serviceUrl;
                            rt.Value = httpResult;
                        }
                    } else {
                        rt.Key = "";
                        rt.Value = null;
                    }
                }
            } catch (Exception ex) {
                rt.Key = "";
                rt.Value = null;
            }
            return rt;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx obj) {
            super.onPostExecute(obj);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // An empty Key with no Value gives the generic message. With a Value, only an
                // error Status carrying one of the two codes shows the server message, by throwing
                // it into the catch below. Any other case ends silently.
                if (obj.Key.isEmpty()) {
                    if (obj.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult result = (HttpResult) obj.Value;
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }

                        if (response.Status == false && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        } else if (response.Status == false && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    // The report request goes to the same service URL that passed the connection
                    // test.
                    generateReportOnline(obj.Key);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
