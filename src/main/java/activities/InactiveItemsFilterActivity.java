/*
 * Lets the user choose a company and a date range, then either fetch an inactive-items report from
 * the server or reopen a copy saved earlier. On the Online tab, the generate button validates the
 * filter and starts HttpAsyncTask. That task probes the primary data service's /Test endpoint,
 * tries the alternate service if the first post fails, and passes the reachable base URL to
 * generateReportOnline. generateReportOnline starts HttpAsyncTaskForReport, which posts to
 * /InactiveItemsReport, stores the request and response through the shared MobileReports field as
 * report type 12, and opens InactiveItemsDataActivity. On the Offline tab, the list is filled from
 * the same store, and the entry kept in the list view's tag is opened with Mode false.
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

import requests.InActiveItemsRequest;
import requests.TestConnectionRequest;

import responses.InactiveItemsResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class InactiveItemsFilterActivity extends ActivityBase {

    /**
     * Tabs are added Online first and Offline second, so index 1 means Offline;
     * btnGenerateClickListener depends on that order.
     */
    TabHost tabHost;
    DropDownListEx ddlCompany;
    /**
     * dtpFromDate starts one month before today (set in loadData) and is reset to a financial-year
     * start whenever a company entry is clicked.
     */
    DateTimePickerEx dtpFromDate, dtpToDate;

    /**
     * The list view's tag holds the chosen EMobileReport, or null when nothing usable is selected;
     * generateReportOffline reads only this tag.
     */
    ListViewEx lstReport;
    TextView txtFilter;
    OfflineReportAdapter adapter;
    Button btnGenerateReport;

    /**
     * Report store created in loadData and released in onDestroy; listOfflineReports and
     * saveOfflineReport use it, so they work only after loadData has run.
     */
    MobileReports bal;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            if (bal != null) {
                bal.destroy();
            }
        } catch (Exception error) {
            LogHelper.writeLog(error);
            showMessageBox(error.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // A second press within BACK_PRESS_DELAY ms of the previous one closes the activity. For
        // example, with a delay of D ms, presses at t and t+D-1 close it, while a second press at
        // t+D+1 only shows the toast again.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
            super.close();
        } else {
            showMessageToast("Press BACK again to exit", false);
        }
        // The time is recorded on every press, including the one that only shows the toast, so
        // each press starts a fresh window.
        backPressed = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_inactive_items_filter_activity);

            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(onTabChangeListener);
            tabHost.setup();

            // The tab ids are compared case-insensitively with "Offline" in onTabChangeListener,
            // so this tag text must stay in step with that check.
            TabHost.TabSpec spec = tabHost.newTabSpec("Online");
            spec.setIndicator("Online");
            spec.setContent(R.id.online_tab);

            TabHost.TabSpec spec1 = tabHost.newTabSpec("Offline");
            spec1.setIndicator("Offline");
            spec1.setContent(R.id.offline_tab);

            // Adding order fixes the indices: Online is 0 and Offline is 1.
            tabHost.addTab(spec);
            tabHost.addTab(spec1);

            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            dtpFromDate = (DateTimePickerEx) findViewById(R.id.dtpFromDate);
            dtpToDate = (DateTimePickerEx) findViewById(R.id.dtpToDate);

            lstReport = (ListViewEx) findViewById(R.id.lstReport);
            lstReport.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            txtFilter = (TextView) findViewById(R.id.txtFilter);
            // lblRefresh is declared further down the class but is bound here with the other
            // views.
            lblRefresh = (TextView) findViewById(R.id.lblRefresh);
            lblRefresh.setOnClickListener(lblRefreshClickListener);

            btnGenerateReport = (Button) findViewById(R.id.btnGenerateReport);
            btnGenerateReport.setOnClickListener(btnGenerateClickListener);

            // loadData runs last because it writes to dtpFromDate and ddlCompany, which must
            // already be found.
            loadData();
        } catch (Exception error) {
            LogHelper.writeLog(error);
            showMessageBox(error.getMessage());
        }
    }

    TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            try {
                // Selecting the Offline tab reloads the saved reports each time, which also clears
                // any earlier selection and filter text.
                if (tabId.equalsIgnoreCase("Offline")) {
                    listOfflineReports(cache.getUserId());
                }
            } catch (Exception error) {
                LogHelper.writeLog(error);
                showMessageBox(error.getMessage());
            }
        }
    };

    TextView lblRefresh;

    View.OnClickListener lblRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                listOfflineReports(cache.getUserId());
            } catch (Exception error) {
                LogHelper.writeLog(error);
                showMessageBox(error.getMessage());
            }
        }
    };

    View.OnClickListener btnGenerateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {

                // Index 1 is the Offline tab: it opens a stored report and skips the filter
                // validation, because generateReportOffline checks its own selection.
                if (tabHost.getCurrentTab() == 1) {
                    generateReportOffline();
                } else {
                    if (!validateData()) {
                        return;
                    }
                    // The three null parameters are ignored: doInBackground builds its own /Test
                    // URLs from Configuration.
                    new HttpAsyncTask(InactiveItemsFilterActivity.this).execute(new String[]{null, null, null});
                }

            } catch (Exception error) {
                LogHelper.writeLog(error);
                showMessageBox(error.getMessage());
            }
        }
    };

    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {

                // For a selected company, the party, order-status and unit-type loaders get its
                // SID, and the from date becomes the current financial-year start derived from
                // BeginningYearString. With no selection they get company id 0, and the date is
                // left as it was.
                EMobileCompanyFull obj = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (obj != null) {
                    loadParties(cache.getUserId(), obj.SID);
                    loadOrderStatuses(cache.getUserId(), obj.SID);
                    loadUnitTypes(cache.getUserId(), obj.SID);
                    dtpFromDate.setDateString(Utility.getCurrentFinYear(obj.BeginningYearString));
                } else {
                    loadParties(cache.getUserId(), 0);
                    loadOrderStatuses(cache.getUserId(), 0);
                    loadUnitTypes(cache.getUserId(), 0);
                }
            } catch (Exception error) {
                LogHelper.writeLog(error);
                showMessageBox(error.getMessage());
            }
        }
    };

    /**
     * bal must be created before anything that reads it. Calendar.add clamps the day, so 31 March
     * becomes the last day of February and 15 March becomes 15 February.
     */
    private void loadData() throws Exception {
        bal = new MobileReports(InactiveItemsFilterActivity.this);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);

        dtpFromDate.setDate(calendar.getTime());

        loadCompanies(cache.getUserId());
    }

    /**
     * Builds the company drop-down from the rows stored for the user; a null listing becomes an
     * empty list so the default entry can always be inserted at index 0.
     */
    private void loadCompanies(long userId) throws Exception {
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> spinnerList;
        try {
            bal = new MobileCompanyFull(InactiveItemsFilterActivity.this);
            spinnerList = bal.listCompany(userId);
        } catch (Exception error) {
            throw error;
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (spinnerList == null) {
            spinnerList = new ArrayList<EMobileCompanyFull>();
        }

        // add default element
        spinnerList.add(0, getDefaultCompanyDataObject());

        ArrayAdapterEx adapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, spinnerList, null);
        ddlCompany.setAdapter(adapter, spinnerList);

        // A size of 2 means one real company plus the default entry, so that company is
        // preselected at index 1.
        if (spinnerList.size() == 2) {
            ddlCompany.setSelectedItem(1);
        }
    }

    private void loadParties(long userId, long companyId) throws Exception {
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(InactiveItemsFilterActivity.this);
            List<EMobileMasterFull> spinnerList = bal.listPartyAccounts(userId, companyId);

            if (spinnerList == null) {
                spinnerList = new ArrayList<EMobileMasterFull>();
            }
        } catch (Exception error) {
            throw error;
        } finally {
            if (bal != null)
                bal.destroy();
        }
    }

    private void loadOrderStatuses(long userId, long companyId) throws Exception {
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(InactiveItemsFilterActivity.this);
            List<EKeyValuePair> spinnerList = bal.listOrderStatuses(userId, companyId);

            if (spinnerList == null) {
                spinnerList = new ArrayList<EKeyValuePair>();
            }
        } catch (Exception error) {
            throw error;
        } finally {
            if (bal != null)
                bal.destroy();
        }
    }

    private void loadUnitTypes(long userId, long companyId) throws Exception {
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(InactiveItemsFilterActivity.this);
            List<EKeyValuePair> spinnerList = bal.listUnitTypes(userId, companyId);

            if (spinnerList == null) {
                spinnerList = new ArrayList<EKeyValuePair>();
            }
        } catch (Exception error) {
            throw error;
        } finally {
            if (bal != null)
                bal.destroy();
        }
    }

    /**
     * Checks run in order (company, from date, to date) and stop at the first failure with its
     * message. A company whose SID is 0 counts as no company. Each date must be non-empty and pass
     * validateDate.
     */
    private boolean validateData() {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        } else if (((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID == 0) {
            showMessageBox("Company is required.");
            return false;
        }

        if (dtpFromDate.getText().toString().isEmpty()) {
            showMessageBox("From date is required.");
            return false;
        } else if (!dtpFromDate.validateDate()) {
            showMessageBox("From date is not valid.");
            return false;
        }

        if (dtpToDate.getText().toString().isEmpty()) {
            showMessageBox("To date is required.");
            return false;
        } else if (!dtpToDate.validateDate()) {
            showMessageBox("To date is not valid.");
            return false;
        }

        return true;
    }

    /**
     * baseURl is the base that passed the connectivity test in HttpAsyncTask. The parameter order
     * {URL, authKey, postData} is passed unchanged to ServiceHelper.doHttpPost, and
     * HttpAsyncTaskForReport keeps the last element as the saved request.
     */
    private void generateReportOnline(String baseURl) throws JSONException {

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        InActiveItemsRequest request = new InActiveItemsRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = company.SID;
        // Both bounds get a " 00:00:00" time part appended to the picker's date string.
        request.FromDateString = dtpFromDate.getDateString() + " 00:00:00";
        request.ToDateString = dtpToDate.getDateString() + " 00:00:00";

        String URL = baseURl + "/InactiveItemsReport";

        String authKey = cache.getUserInfo();
        String postData = serializeData(request);

        HttpAsyncTaskForReport task = new HttpAsyncTaskForReport(InactiveItemsFilterActivity.this);
        task.execute(new String[]{URL, authKey, postData});
    }

    private void listOfflineReports(long userId) throws Exception {

        // Type 12 matches the Type that saveOfflineReport stores, so only inactive-items reports
        // for this user are listed.
        List<EMobileReport> spinnerList = bal.list(userId, (byte) 12);

        if (spinnerList == null) {
            spinnerList = new ArrayList<EMobileReport>();
        }

        // An empty result gets a single entry whose FilePath carries the message, so the list
        // shows text instead of being blank.
        if (spinnerList.size() <= 0) {
            EMobileReport obj = new EMobileReport();
            obj.FilePath = "No offline report found.";
            spinnerList.add(obj);
        }

        adapter = new OfflineReportAdapter(InactiveItemsFilterActivity.this, spinnerList);
        lstReport.setAdapter(adapter);

        // The listener is registered again on every reload and reads through the adapter field,
        // which always holds the latest list.
        lstReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    EMobileReport obj = adapter.getItem(position);
                    txtFilter.setText(obj.FilterText);

                    // Entries with empty filter text leave the tag null, so generateReportOffline
                    // refuses to open them.
                    if (obj.FilterText.equalsIgnoreCase("")) {
                        lstReport.setTag(null);
                    } else {
                        lstReport.setTag(obj);
                    }
                } catch (Exception error) {
                    LogHelper.writeLog(error);
                    showMessageBox(error.getMessage());
                }
            }
        });

        // The selection is cleared after each reload so a tag from an earlier list cannot be
        // opened.
        lstReport.setTag(null);
        txtFilter.setText("");
    }

    /**
     * Returns "" without saving when the response or its InactiveItems is null. The filter text
     * comes from the server's reply, not from the pickers. The report is stored under the
     * currently selected company's SID, and the path returned by the store is what gets opened.
     */
    private String saveOfflineReport(String requestStr, String responseStr, InactiveItemsResponse response) throws Exception {
        if (response == null || response.InactiveItems == null) {
            return "";
        }

        String filterText = String.format("Company: %s \nFrom Date: %s \nTo Date: %s", response.InactiveItems.CompanyName, response.InactiveItems.FromDateString, response.InactiveItems.ToDateString);
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        EMobileReport obj = new EMobileReport();
        obj.Type = 12;
        obj.FilterText = filterText;
        obj.Request = requestStr;
        obj.Response = responseStr;

        String filePath = bal.save(cache.getUserId(), company.SID, obj);

        return filePath;
    }

    /**
     * Opens the stored file of the entry chosen on the Offline tab; with no usable selection it
     * only shows a message.
     */
    private void generateReportOffline() throws Exception {

        if (lstReport.getTag() == null) {
            showMessageBox("Select offline report to show.");
            return;
        }

        showReport(false, ((EMobileReport) lstReport.getTag()).FilePath);
    }

    /**
     * mode is true for a freshly generated report and false for a stored one; it is passed as the
     * string "true" or "false". SID comes from the drop-down's current selection rather than from
     * the stored report.
     */
    private void showReport(boolean mode, String reportPath) {

        // show report
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        Intent objIntent = new Intent(InactiveItemsFilterActivity.this, InactiveItemsDataActivity.class);
        objIntent.putExtra("Mode", String.valueOf(mode));
        objIntent.putExtra("FilePath", reportPath);
        objIntent.putExtra("SID", String.valueOf(company.SID));
        navigateFromRightToLeft(objIntent, false);
    }

    /**
     * Probes server reachability off the UI thread. The result Key is the usable base URL, or ""
     * on failure. In that case Value is either null (no reply) or the HttpResult of a server that
     * answered with a rejecting code.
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

            // The dialog cannot be cancelled, so the user cannot act until onPostExecute dismisses
            // it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx result = null;

            try {

                result = new EKeyValuePairEx();

                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String requestStr = serializeData(request);

                // test server connectivity
                String URL = Configuration.getDataService(InactiveItemsFilterActivity.this, true);
                // The timeout is looked up once for the primary /Test URL and reused for the
                // alternate server.
                int timeOut = Configuration.getTimeOut(context, URL + "/Test");

                HttpResult data = ServiceHelper.doHttpPost(context, timeOut, new String[]{
                        URL + "/Test",
                        null,
                        requestStr
                });

                // Status 0 from doHttpPost means the post got a reply; any other status falls
                // through to the alternate server.
                if (data.Status == 0) {

                    try {
                        TestConnectionResponse reply = deserializeData(data.Message, TestConnectionResponse.class);

                        if (reply == null) {
                            reply = new TestConnectionResponse();
                        }

                        // The invalid-identifier and proxy-timeout codes return Key "" with the
                        // raw reply so onPostExecute can show the server's message. Any other
                        // code, including an unparsable-to-null reply, accepts this URL.
                        if (reply.Code == Constants.INVALID_IDENTIFIER_CODE || reply.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = data;
                            return result;
                        } else {
                            result.Key = URL;
                            result.Value = data;
                            return result;
                        }
                    } catch (JSONException error) {
                        // A JSON error on the primary reply is reported as no connection, and the
                        // alternate server is not tried.
                        result.Key = "";
                        result.Value = null;
                        return result;
                    }
                } else {
                    // try again, test alternate server connectivity
                    URL = Configuration.getDataService(InactiveItemsFilterActivity.this, false);

                    data = ServiceHelper.doHttpPost(context, timeOut, new String[]{
                            URL + "/Test",
                            null,
                            requestStr
                    });

                    if (data.Status == 0) {
                        // Unlike the primary branch, a JSON error here reaches the outer catch,
                        // which gives the same empty-key, null-value result.
                        TestConnectionResponse reply = deserializeData(data.Message, TestConnectionResponse.class);

                        if (reply == null) {
                            reply = new TestConnectionResponse();
                        }

                        if (reply.Code == Constants.INVALID_IDENTIFIER_CODE || reply.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = data;
                            return result;
                        } else {
                            result.Key = URL;
                            result.Value = data;
                            return result;
                        }
                    } else {
                        result.Key = "";
                        result.Value = null;
                        return result;
                    }
                }
            } catch (Exception e) {
                // Any exception maps to Key "" and Value null, which onPostExecute shows as "Could
                // not connect to server."
                result.Key = "";
                result.Value = null;
                return result;
            }
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            // The dialog is dismissed before branching, so a message box or the report task's own
            // dialog is not stacked under it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {

                // An empty key is a failure. A null Value gives the generic message; otherwise the
                // reply is parsed again, and for a false Status with either rejecting code its
                // message is thrown, then caught below, logged and shown.
                if (result.Key.isEmpty()) {
                    // connectivity error
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult resultx = (HttpResult) result.Value;
                        TestConnectionResponse reply = deserializeData(resultx.Message, TestConnectionResponse.class);

                        if (reply == null) {
                            reply = new TestConnectionResponse();
                        }

                        if (!reply.Status && reply.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(reply.Message);
                        } else if (!reply.Status && reply.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(reply.Message);
                        }
                    }

                } else {
                    // generate report online
                    generateReportOnline(result.Key);
                }
            } catch (Exception error) {
                LogHelper.writeLog(error);
                showMessageBox(error.getMessage());
            }
        }
    }

    /**
     * Posts the report request. params are {URL, authKey, postData}, and the result carries the
     * request and response text for saving.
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
        protected TaskResult doInBackground(String... params) {
            TaskResult data = null;

            try {

                data = new TaskResult();

                // The timeout is looked up for the report URL itself, separately from the /Test
                // probe.
                int timeOut = Configuration.getTimeOut(context, params[0]);
                HttpResult result = ServiceHelper.doHttpPost(context, timeOut, params);

                if (result.Status == 0) {
                    // The last parameter is the post body; it is kept so the saved report holds
                    // both request and response.
                    data.Request = params[params.length - 1];
                    data.Response = result.Message;
                    data.Status = result.Status;
                    data.Message = "Report generated successfully.";
                } else {
                    data.Status = result.Status;
                    data.Message = result.Message;
                }

                return data;
            } catch (Exception error) {
                // Status 1 marks a local exception, with its message passed on for display.
                data.Status = 1;
                data.Message = error.getMessage();
                return data;
            }
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            try {
                if (result.Status == 0) {
                    // On success the reply is parsed, saved for offline use, and then opened with
                    // mode true using the saved path.
                    InactiveItemsResponse response = deserializeData(result.Response, InactiveItemsResponse.class);
                    // response received successfully
                    // save report for offline
                    String reportPath = saveOfflineReport(result.Request, result.Response, response);
                    showReport(true, reportPath);
                } else {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } catch (Exception error) {
                LogHelper.writeLog(error);
                showMessageBox(error.getMessage());
            } finally {
                // The dialog is dismissed in finally, so it closes even when parsing, saving or
                // navigation throws.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
