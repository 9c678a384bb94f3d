/*
 * Lets the user pick a company and a date range and open an inactive-accounts report, either
 * fetched live or reopened from a stored offline copy. The generate button branches on the tab. On
 * the Offline tab it opens the report held in the list's tag. On the Online tab it validates
 * input, then HttpAsyncTask probes the bound data service's /Test endpoint, falling back to the
 * non-bound one. A usable service URL is passed to generateReportOnline, whose
 * HttpAsyncTaskForReport posts the request, stores the response through the shared MobileReports
 * instance and opens InActiveAccountDataActivity with the stored path.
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
import business.MobileReports;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.ListViewEx;

import entities.EKeyValuePairEx;
import entities.EMobileCompanyFull;
import entities.EMobileReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

import requests.InActiveAccountsRequest;
import requests.TestConnectionRequest;

import responses.InactiveAccountResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

/**
 * Tab index 0 is Online and index 1 is Offline, because the tabs are added in that order in
 * onCreate.
 */
public class InactiveAccountsFilterActivity extends ActivityBase {
    DropDownListEx ddlCompany;
    DateTimePickerEx dtpFromDate, dtpToDate;
    /**
     * Created in loadData and shared by listOfflineReports and saveOfflineReport for reading and
     * writing stored reports; released in onDestroy.
     */
    MobileReports bal;
    ListViewEx lstReport;
    TextView lblRefresh, txtFilter;
    TabHost tabHost;
    Button btnGenerateReport;
    /**
     * Replaced on every offline list refresh; the list's item-click handler reads the clicked row
     * from whichever adapter is current.
     */
    OfflineReportAdapter adapter;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // bal stays null if onCreate failed before loadData ran, so it is only destroyed when
            // it was actually created.
            if(this.bal != null) this.bal.destroy();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            this.showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // A second BACK press within BACK_PRESS_DELAY milliseconds of the previous one closes the
        // screen. Any other press only shows the toast. The timestamp is updated on every press,
        // so each press starts a new window.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis())
            super.close();
        else
            showMessageToast("Press BACK again to exit", false);
        backPressed = System.currentTimeMillis();
    }

    TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            try {
                // The offline list is reloaded each time the Offline tab is selected, so reports
                // saved by an online run appear without a manual refresh.
                if (tabId.equalsIgnoreCase("Offline"))
                    listOfflineReports(cache.getUserId());
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    View.OnClickListener lblRefreshClickListener = new View.OnClickListener() {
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
        public void onClick(View v) {
            try {
                // Index 1 is the Offline tab, which only needs a stored report to be selected; the
                // online path first validates the filter and checks the connection.
                if (tabHost.getCurrentTab() == 1)
                    generateReportOffline();
                else {
                    if (!validateData()) return;

                    // The parameters are ignored, because HttpAsyncTask.doInBackground builds its
                    // own request from Configuration.
                    new HttpAsyncTask(InactiveAccountsFilterActivity.this).execute(null, null, null);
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
            super.onCreate(savedInstanceState, R.layout.acc_inactive_accounts_filter_screen);

            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(onTabChangeListener);
            // setup() must run before addTab when the TabHost is obtained with findViewById rather
            // than hosted by a TabActivity.
            tabHost.setup();

            TabHost.TabSpec spec = tabHost.newTabSpec("Online");
            spec.setIndicator("Online");
            spec.setContent(R.id.online_tab);
            TabHost.TabSpec spec2 = tabHost.newTabSpec("Offline");
            spec2.setIndicator("Offline");
            spec2.setContent(R.id.offline_tab);
            tabHost.addTab(spec);
            tabHost.addTab(spec2);

            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            dtpFromDate = (DateTimePickerEx) findViewById(R.id.dtpFromDate);
            dtpToDate = (DateTimePickerEx) findViewById(R.id.dtpToDate);

            lblRefresh = (TextView) findViewById(R.id.lblRefresh);
            lblRefresh.setOnClickListener(lblRefreshClickListener);
            lstReport = (ListViewEx) findViewById(R.id.lstReport);
            lstReport.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            txtFilter = (TextView) findViewById(R.id.txtFilter);

            btnGenerateReport = (Button) findViewById(R.id.btnGenerateReport);
            btnGenerateReport.setOnClickListener(btnGenerateClickListener);

            // Must run after the views are bound, because it writes the from date and fills the
            // company dropdown.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            this.showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        this.bal = new MobileReports(this);
        Calendar cal = Calendar.getInstance();
        // The from date defaults to one month before today; the to date keeps the picker's own
        // default.
        cal.add(Calendar.MONTH, -1);
        this.dtpFromDate.setDate(cal.getTime());
        this.loadCompanies(this.cache.getUserId());
    }

    private void loadCompanies(long userId) throws Exception {
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> list;

        // The company business object is destroyed in finally, so it is released even when
        // listCompany throws; the exception still propagates to onCreate.
        try {
            bal = new MobileCompanyFull(this);
            list = bal.listCompany(userId);
        } finally {
            if (bal != null) bal.destroy();
        }

        // A null list is treated as empty, so the default entry is still inserted and the dropdown
        // always has at least one row.
        if (list == null) list = new ArrayList<>();
        list.add(0, this.getDefaultCompanyDataObject());

        ArrayAdapterEx adapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, list, null);
        this.ddlCompany.setAdapter(adapter, list);

        // A size of 2 means the default entry plus exactly one real company, so that company is
        // preselected.
        if(list.size() == 2) ddlCompany.setSelectedItem(1);
    }

    /**
     * Checks run in order and stop at the first failure, which shows its message and returns
     * false. A missing selection and a selection with SID 0 both count as no company. The code
     * does not compare the from date with the to date.
     */
    private boolean validateData() {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        }

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (company.SID == 0) {
            showMessageBox("Company is required.");
            return false;
        }
        if (this.dtpFromDate.getText().toString().isEmpty()) {
            this.showMessageBox("From date is required.");
            return false;
        }
        if (!this.dtpFromDate.validateDate()) {
            this.showMessageBox("From date is not valid.");
            return false;
        }
        if (this.dtpToDate.getText().toString().isEmpty()) {
            this.showMessageBox("To date is required.");
            return false;
        }
        if (!this.dtpToDate.validateDate()) {
            this.showMessageBox("To date is not valid.");
            return false;
        }

        return true;
    }

    private void generateReportOnline(final String serviceUrl) throws JSONException {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        InActiveAccountsRequest data = new InActiveAccountsRequest();
        data.UserID = this.cache.getUserId();
        data.CompanyID = company.SID;
        // Both bounds are sent at midnight, as the picker's date string followed by " 00:00:00".
        data.FromDateString = this.dtpFromDate.getDateString() + " 00:00:00";
        data.ToDateString = this.dtpToDate.getDateString() + " 00:00:00";
        String url = serviceUrl + "/InactiveAccountsReport";
        String user = this.cache.getUserInfo();
        // The serialized body is passed as the last task parameter; HttpAsyncTaskForReport keeps
        // that last parameter as the request text for the offline copy.
        String sData = this.serializeData(data);

        // Parameter order is URL, user info, body, matching the array ServiceHelper.doHttpPost
        // receives.
        new HttpAsyncTaskForReport(this).execute(url, user, sData);
    }

    private void listOfflineReports(long userId) throws Exception {
        List<EMobileReport> list;

        // 11 is the inactive accounts report type
        list = bal.list(userId, (byte) 11);
        if (list == null) list = new ArrayList<>();
        // When nothing is stored, one placeholder row whose FilePath carries the message is shown,
        // so the list is never blank.
        if(list.size() <= 0) {
            EMobileReport el = new EMobileReport();
            el.FilePath = "No offline report found.";
            list.add(el);
        }

        adapter = new OfflineReportAdapter(this, list);
        lstReport.setAdapter(adapter);
        lstReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    EMobileReport eObj = adapter.getItem(position);
                    txtFilter.setText(eObj.FilterText);
                    // An empty filter text clears the tag, so generateReportOffline asks for a
                    // selection instead of opening that row.
                    if(eObj.FilterText.equalsIgnoreCase(""))
                        lstReport.setTag(null);
                    else
                        lstReport.setTag(eObj);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        // The selection is cleared after every reload, so a report chosen from an earlier list
        // cannot be opened by mistake.
        this.lstReport.setTag(null);
        this.txtFilter.setText("");
    }

    private String saveOfflineReport(final String request, final String response, InactiveAccountResponse iaResp)
            throws Exception {
        // Without a response body, nothing is stored and an empty path is returned, which
        // showReport then passes on unchanged.
        if (iaResp == null || iaResp.InactiveAccount == null)
            return "";

        // This text is what the offline list shows and what the item click copies into txtFilter.
        // The AccountValue field is always blank here.
        String filterString = String.format("Company: %s \nFrom Date: %s \nTo Date: %s \nAccountValue: %s",
                iaResp.InactiveAccount.CompanyName,
                iaResp.InactiveAccount.FromDateString,
                iaResp.InactiveAccount.ToDateString,
                "");

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        EMobileReport el = new EMobileReport();
        el.Type = 11;
        el.FilterText = filterString;
        el.Request = request;
        el.Response = response;

        // The string returned by save is used as the report's file path when the report view is
        // opened.
        return bal.save(this.cache.getUserId(), company.SID, el);
    }

    private void generateReportOffline() throws Exception {
        // The tag is set only by clicking an offline row that has non-empty filter text.
        if (this.lstReport.getTag() == null) {
            showMessageBox("Select offline report to show.");
            return;
        }

        EMobileReport eObj = ((EMobileReport) this.lstReport.getTag());
        showReport(false, eObj.FilePath);
    }

    /**
     * Mode is sent as the string "true" for a freshly fetched report and "false" for a stored one.
     * The SID always comes from the company currently selected in the dropdown, not from the
     * stored report.
     */
    private void showReport(boolean isNew, String filePath) {
        Intent intent = new Intent(this, InActiveAccountDataActivity.class);
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        intent.putExtra("Mode", String.valueOf(isNew));
        intent.putExtra("FilePath", filePath);
        intent.putExtra("SID", String.valueOf(company.SID));
        // call another activity
        navigateFromRightToLeft(intent, false);
    }

    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull companyObj = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (companyObj != null) {
                    // Choosing a company moves the from date to the start of that company's
                    // current financial year, derived from its BeginningYearString, replacing the
                    // one-month default.
                    String currentFinYear = Utility.getCurrentFinYear(companyObj.BeginningYearString);
                    dtpFromDate.setDateString(currentFinYear);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Takes URL, user info and request body as parameters. It posts them off the UI thread and, on
     * success, saves and opens the report on the UI thread.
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
        protected TaskResult doInBackground(String... data) {
            TaskResult result = null;
            try {
                result = new TaskResult();
                // The timeout is looked up for the specific URL being posted.
                int time = Configuration.getTimeOut(this.context, data[0]);
                HttpResult httpResult = ServiceHelper.doHttpPost(this.context, time, data);
                if (httpResult.Status == 0) {
                    // The last parameter is the serialized request, kept with the response so both
                    // can be stored together.
                    result.Request = data[data.length - 1];
                    result.Response = httpResult.Message;
                    result.Status = httpResult.Status;
                    result.Message = "Report generated successfully.";
                } else {
                    result.Status = httpResult.Status;
                    result.Message = httpResult.Message;
                }
            } catch (Exception ex) {
                // Status 1 marks a failure thrown locally, so onPostExecute shows the exception
                // message instead of saving.
                result.Status = 1;
                result.Message = ex.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            try {
                // Status 0 is the only success value; any other status is logged and shown as
                // returned by the HTTP layer.
                if (result.Status == 0) {
                    InactiveAccountResponse iavpResponse = deserializeData(result.Response, InactiveAccountResponse.class);
                    String filePath = saveOfflineReport(result.Request, result.Response, iavpResponse);
                    showReport(true, filePath);
                } else {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally {
                // Dismissing in finally closes the dialog even when deserializing or saving
                // throws.
                if (this.progressDialog != null && this.progressDialog.isShowing())
                    this.progressDialog.dismiss();
            }
        }
    }

    /**
     * Checks which data service answers and returns it as Key. An empty Key means no usable
     * service. Value then holds the HttpResult when a server answered with one of the rejection
     * codes, or null when no service answered.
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
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... data) {
            EKeyValuePairEx keyValuePairObj = null;
            try {
                keyValuePairObj = new EKeyValuePairEx();

                TestConnectionRequest tcReq = new TestConnectionRequest();
                tcReq.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                String testData = InactiveAccountsFilterActivity.this.serializeData(tcReq);

                // The bound service is tried first; the non-bound one is tried only if this post
                // fails.
                String isBounded = Configuration.getDataService(InactiveAccountsFilterActivity.this, true);
                // This timeout is computed for the bound URL and is reused for the non-bound
                // fallback post.
                int time = Configuration.getTimeOut(this.context, isBounded + "/Test");
                HttpResult httpResult = ServiceHelper.doHttpPost(this.context, time,
                        new String[]{isBounded + "/Test", null, testData});
                if (httpResult.Status == 0) {
                    try {
                        TestConnectionResponse tcResp = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (tcResp == null) tcResp = new TestConnectionResponse();

                        // 403 = forbidden, 408 = request timeout
                        if (tcResp.Code == Constants.INVALID_IDENTIFIER_CODE || tcResp.Code == Constants.PROXY_TIMEOUT_CODE) {
                            // The HttpResult is kept with an empty key so onPostExecute can read
                            // the server's rejection message from it.
                            keyValuePairObj.Key = "";
                            keyValuePairObj.Value = httpResult;
                        } else {
                            keyValuePairObj.Key = isBounded;
                            keyValuePairObj.Value = httpResult;
                        }
                    } catch (JSONException je) {
                        // no need to throw any error
                        keyValuePairObj.Key = "";
                        keyValuePairObj.Value = null;
                    }
                } else {
                    // Reached only when the bound post did not return status 0. A rejection code
                    // in the fallback answer is handled the same way as for the bound service.
                    String isNonBounded = Configuration.getDataService(InactiveAccountsFilterActivity.this, false);
                    HttpResult httpResultNonBounded = ServiceHelper.doHttpPost(this.context, time,
                            new String[]{isNonBounded + "/Test", null, testData});
                    if (httpResultNonBounded.Status == 0) {
                        TestConnectionResponse tcResp = deserializeData(httpResultNonBounded.Message, TestConnectionResponse.class);
                        if (tcResp == null) tcResp = new TestConnectionResponse();

                        if (tcResp.Code == Constants.INVALID_IDENTIFIER_CODE || tcResp.Code == Constants.PROXY_TIMEOUT_CODE) {
                            keyValuePairObj.Key = "";
                            keyValuePairObj.Value = httpResultNonBounded;
                        } else {
                            keyValuePairObj.Key = isNonBounded;
                            keyValuePairObj.Value = httpResultNonBounded;
                        }
                    } else {
                        keyValuePairObj.Key = "";
                        keyValuePairObj.Value = null;
                    }
                }
            } catch (Exception ex) {
                keyValuePairObj.Key = "";
                keyValuePairObj.Value = null;
            }

            return keyValuePairObj;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx keyValuePairObj) {
            super.onPostExecute(keyValuePairObj);
            // The dialog is closed before anything else, because generateReportOnline starts
            // HttpAsyncTaskForReport, which opens its own dialog.
            if (this.progressDialog != null && this.progressDialog.isShowing())
                this.progressDialog.dismiss();

            try {
                // A non-empty Key is a reachable service URL and starts the report request. An
                // empty Key with no Value shows a generic connection error. An empty Key with a
                // Value rethrows the server's message when Status is false and Code is one of the
                // two rejection codes; any other combination ends silently.
                if (keyValuePairObj.Key.isEmpty()) {
                    if (keyValuePairObj.Value == null)
                        showMessageBox("Could not connect to server.");
                    else {
                        HttpResult httpResult = (HttpResult) keyValuePairObj.Value;
                        TestConnectionResponse tcResp = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (tcResp == null) tcResp = new TestConnectionResponse();

                        // Throwing sends the server's message through the catch below, which both
                        // logs it and shows it.
                        if (!tcResp.Status && tcResp.Code == Constants.INVALID_IDENTIFIER_CODE)
                            throw new Exception(tcResp.Message);
                        else if (!tcResp.Status && tcResp.Code == Constants.PROXY_TIMEOUT_CODE)
                            throw new Exception(tcResp.Message);
                    }
                } else
                    generateReportOnline(keyValuePairObj.Key);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
