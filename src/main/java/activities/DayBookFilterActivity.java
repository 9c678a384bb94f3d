/*
 * Screen that builds a day book report for one company and date range, either fetched live from a
 * data service or reopened from a report saved on the device. On the Online tab the generate
 * button validates the form, then HttpAsyncTask tests a primary and then an alternate service; the
 * working URL goes to generateReportOnline, which starts HttpAsyncTaskForReport. A successful
 * response is stored through the field bal as a type 8 report and opened in DayBookDataActivity.
 * The Offline tab lists those stored reports, keeps the tapped one in the list's tag and opens it
 * the same way.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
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

import requests.DayBookRequest;
import requests.TestConnectionRequest;

import responses.DayBookResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class DayBookFilterActivity extends ActivityBase {
    TabHost tabHost;
    DropDownListEx ddlCompany;
    DateTimePickerEx dtpFromDate, dtpToDate;
    TextView lblRefresh, txtFilter;
    ListViewEx lstReport;
    Button btnGenerateReport;

    /**
     * Report store used both to list and to save offline reports; created in loadData and released
     * in onDestroy.
     */
    MobileReports bal;
    /**
     * SID is the company id that showReport hands to DayBookDataActivity; it is set when a company
     * is picked and again by generateReportOnline. adapter backs lstReport and is read by the
     * list's click listener.
     */
    long SID; OfflineReportAdapter adapter;

    TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            try {
                // The Offline list is rebuilt each time that tab is opened, so reports saved
                // during an online run appear without pressing refresh.
                if (tabId.equalsIgnoreCase("Offline")) { listOfflineReports(cache.getUserId()); }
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
                // Tab index 1 is the Offline tab because it is added second in onCreate; any other
                // tab goes through validation and the connection test, which on success calls
                // generateReportOnline.
                if (tabHost.getCurrentTab() == 1) {
                    generateReportOffline();
                } else {
                    if (validateData() != true) { return; }
                    // The task ignores its parameters and reads the service addresses from
                    // Configuration itself.
                    new HttpAsyncTask(DayBookFilterActivity.this).execute(null, null, null);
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
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company != null) {
                    // Picking a company sets SID before any report runs, so an offline report
                    // opened afterwards carries this id. The from date is then replaced with the
                    // string Utility.getCurrentFinYear derives from the company's
                    // BeginningYearString, overriding the one-month-back default.
                    SID = company.SID;
                    String currentFinYear = Utility.getCurrentFinYear(company.BeginningYearString);
                    dtpFromDate.setDateString(currentFinYear);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // bal is null if onCreate failed before loadData ran; otherwise its destroy call is
            // made after the base class teardown.
            if (bal != null) { bal.destroy(); }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Exit needs two presses: the first only records the time and shows a toast, and a second
        // one within BACK_PRESS_DELAY ms of it closes the screen.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) super.close();
        else showMessageToast("Press BACK again to exit", false);
        backPressed = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.acc_day_book_filter_screen);

            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(onTabChangeListener);
            tabHost.setup();

            // The order in which tabs are added fixes their indexes, Online 0 and Offline 1, which
            // btnGenerateClickListener relies on.
            TabHost.TabSpec spec = tabHost.newTabSpec("Online");
            spec.setIndicator("Online");
            spec.setContent(R.id.online_tab);

            TabHost.TabSpec spec3 = tabHost.newTabSpec("Offline");
            spec3.setIndicator("Offline");
            spec3.setContent(R.id.offline_tab);

            tabHost.addTab(spec);
            tabHost.addTab(spec3);

            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);

            dtpFromDate = (DateTimePickerEx) findViewById(R.id.dtpFromDate);
            dtpToDate = (DateTimePickerEx) findViewById(R.id.dtpToDate);
            lblRefresh = (TextView) findViewById(R.id.lblRefresh);
            lblRefresh.setOnClickListener(lblRefreshClickListener);

            lstReport = (ListViewEx) findViewById(R.id.lstReport);
            lstReport.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            txtFilter = (TextView) findViewById(R.id.txtFilter);
            btnGenerateReport = (Button) findViewById(R.id.btnGenerateReport);
            btnGenerateReport.setOnClickListener(btnGenerateClickListener);

            // Runs after all views are bound because loadData writes to dtpFromDate and
            // ddlCompany.
            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void loadData() throws Exception {
        bal = new MobileReports(this);

        Calendar calendar = Calendar.getInstance();
        // The default range starts one month before today; dtpToDate is left untouched here.
        calendar.add(Calendar.MONTH, -1);
        dtpFromDate.setDate(calendar.getTime());

        long userId = cache.getUserId();
        loadCompanies(userId);
    }

    private void loadCompanies(long userId) throws Exception
    {
        // This local helper shadows the field bal; the finally block destroys it even when
        // listCompany throws, and that exception then reaches onCreate's handler.
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> dataList = null;

        try {
            bal = new MobileCompanyFull(this);
            dataList = bal.listCompany(userId);
        } finally {
            if (bal != null) { bal.destroy(); }
        }

        EMobileCompanyFull defaultCompany = getDefaultCompanyDataObject();
        if (dataList == null) { dataList = new ArrayList<EMobileCompanyFull>(); }
        // An entry always sits at index 0, even when listCompany returns null or nothing, so the
        // dropdown is never empty.
        dataList.add(0, defaultCompany);

        ArrayAdapterEx<EMobileCompanyFull> adapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, dataList, null);
        ddlCompany.setAdapter(adapter, dataList);

        // Only one real company besides the default entry: select it
        if (dataList.size() == 2) { ddlCompany.setSelectedItem(1); }
    }

    private boolean validateData() {
        // Checks run in order and stop at the first failure, so only one message shows. A selected
        // company whose SID is 0 counts as no company.
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        } else if (((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID == 0) {
            showMessageBox("Company is required.");
            return false;
        } else if (dtpFromDate.getText().toString().isEmpty()) {
            showMessageBox("From date is required.");
            return false;
        } else if (dtpFromDate.validateDate() == false) {
            showMessageBox("From date is not valid.");
            return false;
        } else if (dtpToDate.getText().toString().isEmpty()) {
            showMessageBox("To date is required.");
            return false;
        } else if (dtpToDate.validateDate() == false) {
            showMessageBox("To date is not valid.");
            return false;
        } else {
            return true;
        }
    }

    private void generateReportOnline(String serviceURL) throws JSONException {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // SID is kept in a field because showReport passes it to the next screen. The offline path
        // uses the SID of the company picked last.
        SID = company.SID;

        DayBookRequest request = new DayBookRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = company.SID;
        // Both bounds get a midnight time appended to the picker's date string, so a date string D
        // is sent as "D 00:00:00".
        request.FromDateString = dtpFromDate.getDateString() + " 00:00:00";
        request.ToDateString = dtpToDate.getDateString() + " 00:00:00";

        String strURL, userInfo, strRequest;

        // With a service URL base, the request posts to base/DayBookReport; the three strings
        // become the task's params in URL, user info, body order, and the body is what later gets
        // saved as the offline request.
        strURL = String.format("%s/DayBookReport", serviceURL);
        userInfo = cache.getUserInfo();
        strRequest = serializeData(request);
        new DayBookFilterActivity.HttpAsyncTaskForReport(this).execute(strURL, userInfo, strRequest);
    }

    private void listOfflineReports(long UserId) throws Exception {
        // Type 8 is the same code saveOfflineReport writes, so only reports saved by this screen
        // are listed.
        List<EMobileReport> dataList = bal.list(UserId, (byte) 8);
        if (dataList == null) { dataList = new ArrayList<EMobileReport>(); }
        // An empty result gets one placeholder row whose FilePath holds the message text for the
        // adapter to show.
        if (dataList.size() <= 0) {
            EMobileReport noData = new EMobileReport();
            noData.FilePath = "No offline report found.";
            dataList.add(noData);
        }

        adapter = new OfflineReportAdapter(this, dataList);
        lstReport.setAdapter(adapter);
        lstReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The tapped report is kept in the list tag for generateReportOffline; an
                    // empty FilterText clears the tag so it counts as nothing selected.
                    EMobileReport obj = adapter.getItem(position);
                    txtFilter.setText(obj.FilterText);
                    if (obj.FilterText.equalsIgnoreCase("")) lstReport.setTag(null);
                    else lstReport.setTag(obj);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        });

        // Clearing the tag and filter text after each rebuild stops a report picked from the
        // previous list from being opened.
        lstReport.setTag(null);
        txtFilter.setText("");
    }

    private String saveOfflineReport(String Request, String Response, DayBookResponse oResp) throws Exception {
        // When the response did not deserialize or has no DayBook, nothing is saved and an empty
        // path is returned, which showReport still passes on.
        if (oResp != null) {
            if (oResp.DayBook != null) {
                // This text is stored as FilterText and is what txtFilter shows when the report is
                // later tapped in the Offline list.
                String msg = String.format("Company: %s \nFrom: %s \nTo: %s",
                        oResp.DayBook.CompanyName,
                        oResp.DayBook.FromDateString,
                        oResp.DayBook.ToDateString);
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                EMobileReport dataObj = new EMobileReport();
                dataObj.Type = 8;
                dataObj.FilterText = msg;
                dataObj.Request = Request;
                dataObj.Response = Response;

                // The company saved with the report is the dropdown's selection at the moment the
                // response arrives; the returned string is used as the report's file path.
                return bal.save(cache.getUserId(), company.SID, dataObj);
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    private void generateReportOffline() throws Exception {
        if (lstReport.getTag() == null) { showMessageBox("Select offline report to show."); return; }
        EMobileReport obj = (EMobileReport) lstReport.getTag();
        // Offline mode passes the stored file path; SID is whatever the field holds, set by the
        // last company pick or online run.
        showReport(false, obj.FilePath);
    }

    private void showReport(boolean IsOnline, String FilePath) {
        Intent intent = new Intent(DayBookFilterActivity.this, DayBookDataActivity.class);
        // All extras travel as strings: Mode is "true" or "false", and SID is its decimal text.
        intent.putExtra("Mode", String.valueOf(IsOnline));
        intent.putExtra("FilePath", FilePath);
        intent.putExtra("SID", String.valueOf(SID));
        navigateFromRightToLeft(intent, false);
    }

    /**
     * The result's Key holds the usable service URL or is empty when none is usable; Value holds
     * the HttpResult so onPostExecute can show the server's error message.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog progressDialog; Context context;

        public HttpAsyncTask(Context context) { this.context = context; }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot act on the screen until onPostExecute dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx keyValue = null;
            try {
                keyValue = new EKeyValuePairEx();

                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String strRequest = serializeData(request);

                String serviceURL = Configuration.getDataService(DayBookFilterActivity.this, true);

                // The timeout looked up for the primary test URL is reused for the alternate
                // service.
                int timeout = Configuration.getTimeOut(context, serviceURL + "/Test");
                HttpResult result = ServiceHelper.doHttpPost(context, timeout, serviceURL + "/Test", null, strRequest);

                if (result.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();

                        // A reply with the invalid-identifier or proxy-timeout code means the
                        // server answered but cannot be used, so the key stays empty while the
                        // result is kept for its message; any other code, including an empty parse
                        // replaced by a default response, accepts this service.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            keyValue.Key = "";
                            keyValue.Value = result;
                        } else {
                            keyValue.Key = serviceURL;
                            keyValue.Value = result;
                        }
                    } catch (JSONException e) {
                        // An unparseable reply is treated the same as no connection.
                        keyValue.Key = "";
                        keyValue.Value = null;
                    }
                } else {
                    // Primary service unreachable: try the alternate data service
                    serviceURL = Configuration.getDataService(DayBookFilterActivity.this, false);
                    result = ServiceHelper.doHttpPost(context, timeout, serviceURL + "/Test", null, strRequest);

                    if (result.Status == 0) {
                        // Unlike the primary branch, a JSONException here falls to the outer
                        // catch, which produces the same empty result.
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            keyValue.Key = "";
                            keyValue.Value = result;
                        } else {
                            keyValue.Key = serviceURL;
                            keyValue.Value = result;
                        }
                    } else {
                        keyValue.Key = "";
                        keyValue.Value = null;
                    }
                }
            } catch (Exception e) {
                keyValue.Key = "";
                keyValue.Value = null;
            }
            return keyValue;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx keyValue) {
            super.onPostExecute(keyValue);

            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            try {
                // An empty key with a null value means neither service answered; with a value
                // present, only a false Status with one of the two codes raises its message, and
                // otherwise nothing is shown.
                if (keyValue.Key.isEmpty()) {
                    if (keyValue.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult result = (HttpResult) keyValue.Value;

                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();

                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        }
                        if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    // Runs on the UI thread, so generateReportOnline can read the dropdown and
                    // pickers and start the second task.
                    generateReportOnline(keyValue.Key);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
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

            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            TaskResult oTaskResult = null;
            try {
                oTaskResult = new TaskResult();

                int timeout = Configuration.getTimeOut(context, params[0]);

                // params carries URL, user info and body in that order, as built by
                // generateReportOnline; the last one is the body kept as Request.
                HttpResult result = ServiceHelper.doHttpPost(context, timeout, params);
                if (result.Status == 0) {
                    oTaskResult.Request = params[params.length - 1];
                    oTaskResult.Response = result.Message;
                    oTaskResult.Status = result.Status;
                    oTaskResult.Message = "Report generated successfully.";
                } else {
                    oTaskResult.Status = result.Status;
                    oTaskResult.Message = result.Message;
                }
            } catch (Exception e) {
                // Status 1 marks a failure thrown here; any nonzero status is shown as an error in
                // onPostExecute.
                oTaskResult.Status = 1;
                oTaskResult.Message = e.getMessage();
            }
            return oTaskResult;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            try {
                if (result.Status == 0) {
                    DayBookResponse oResp = deserializeData(result.Response, DayBookResponse.class);
                    // The response is saved before the report screen opens; the returned path,
                    // empty if nothing was saved, is what DayBookDataActivity receives.
                    String FilePath = saveOfflineReport(result.Request, result.Response, oResp);
                    showReport(true, FilePath);
                } else {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            } finally {
                // Dismissed in finally so the dialog closes whether deserializing, saving or
                // navigating succeeds or throws.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            }
        }
    }
}
