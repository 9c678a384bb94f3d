/*
 * Android screen that collects a company, an item group and a date range and opens an
 * items-performance report, either fetched from a server (Online tab) or picked from reports saved
 * on the device (Offline tab). onCreate builds the two tabs and wires the listeners. loadData then
 * sets a default from-date and fills the company list, and picking a company fills the item
 * groups. On the Online tab the generate button validates the input and starts HttpAsyncTask,
 * which probes two data services; the first that answers is passed to generateReportOnline, whose
 * HttpAsyncTaskForReport posts the request, saves the reply through the shared MobileReports field
 * and opens ItemsPerformanceDataActivity. On the Offline tab the button opens the saved report
 * stored as the list's tag by a row click.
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

import requests.ItemsPerformanceRequest;
import requests.TestConnectionRequest;

import responses.ItemsPerformanceResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class ItemsPerformanceFilterActivity extends ActivityBase {
    /**
     * Created in loadData and destroyed in onDestroy; listOfflineReports and saveOfflineReport
     * both call it, so they depend on loadData having run.
     */
    MobileReports bal;
    DropDownListEx ddlCompany;
    DropDownListEx ddlItemGroup;
    DateTimePickerEx dtpFromDate;
    DateTimePickerEx dtpToDate;
    TextView lblRefresh;
    ListViewEx lstReport;
    Button btnGenerateReport;
    TextView txtFilter;
    TabHost tabHost;
    /**
     * Replaced on every listOfflineReports call; the row click listener reads rows by position
     * from whichever adapter is current.
     */
    OfflineReportAdapter adapter;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // The null check covers onCreate failing before loadData assigned the field.
            if (this.bal != null) this.bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Closes only when this press comes within BACK_PRESS_DELAY milliseconds of the previous
        // one; the timestamp is updated on every press, so each lone press restarts the window and
        // shows the toast again.
        if (this.backPressed + BACK_PRESS_DELAY > System.currentTimeMillis())
            super.close();
        else showMessageToast("Press BACK again to exit", false);
        this.backPressed = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_items_performance_filter_screen);

            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(onTabChangeListener);
            // setup() must run before tabs are added when the TabHost comes from findViewById
            // rather than a TabActivity.
            tabHost.setup();
            TabHost.TabSpec spec = tabHost.newTabSpec("Online");
            spec.setIndicator("Online");
            spec.setContent(R.id.online_tab);
            TabHost.TabSpec spec2 = tabHost.newTabSpec("Offline");
            spec2.setIndicator("Offline");
            spec2.setContent(R.id.offline_tab);
            // The add order fixes the tab indexes: Online is 0 and Offline is 1, which
            // btnGenerateClickListener relies on.
            tabHost.addTab(spec);
            tabHost.addTab(spec2);


            this.ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            // Only the company list gets a listener; the item-group list is refilled from it, so
            // item groups always belong to the chosen company.
            this.ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            this.ddlItemGroup = (DropDownListEx) findViewById(R.id.ddlItemGroup);
            this.dtpFromDate = (DateTimePickerEx) findViewById(R.id.dtpFromDate);
            this.dtpToDate = (DateTimePickerEx) findViewById(R.id.dtpToDate);
            this.lblRefresh = (TextView) findViewById(R.id.lblRefresh);
            this.lblRefresh.setOnClickListener(this.lblRefreshClickListener);
            this.lstReport = (ListViewEx) findViewById(R.id.lstReport);
            this.lstReport.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            this.txtFilter = (TextView) findViewById(R.id.txtFilter);
            this.btnGenerateReport = (Button) findViewById(R.id.btnGenerateReport);
            this.btnGenerateReport.setOnClickListener(btnGenerateClickListener);

            // Runs last because it uses dtpFromDate and ddlCompany, which are assigned above.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    //-----------------------------------------EVENTS----------------------------------
    TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
        public void onTabChanged(String tabId) {
            try {
                // Compares against the tag given to newTabSpec; switching back to Online changes
                // nothing, and the offline list keeps its content.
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
        public void onClick(View v) {
            try {
                // Rebuilding the list also clears the current row selection and the filter text.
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
                // Index 1 is the Offline tab, which needs no validation or network. The online
                // path only starts the connection probe here; the report request itself starts
                // later, from HttpAsyncTask.onPostExecute.
                if (tabHost.getCurrentTab() == 1) generateReportOffline();
                else {
                    if (validateData() == false) return;
                    HttpAsyncTask task = new HttpAsyncTask(ItemsPerformanceFilterActivity.this);
                    // The arguments are ignored, because HttpAsyncTask builds its own request from
                    // Configuration.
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
                // The selected object is read back from the control rather than looked up by
                // position.
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company != null) {
                    loadItemGroups(cache.getUserId(), company.SID);
                    // Replaces the one-month default set in loadData with the start of the current
                    // financial year, computed from the company's beginning-year string.
                    dtpFromDate.setDateString(Utility.getCurrentFinYear(company.BeginningYearString));
                } else loadItemGroups(cache.getUserId(), 0);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    //------------------------------------------METHODS-------------------------------------------------------------
    private void loadData() throws Exception {
        this.bal = new MobileReports(this);
        // The from-date defaults to one month before now; the to-date keeps the picker's own
        // initial value.
        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.MONTH, -1);
        this.dtpFromDate.setDate(startDate.getTime());

        loadCompanies(this.cache.getUserId());
    }

    private void loadCompanies(long userId) throws Exception {
        MobileCompanyFull bal = null;
        try {
            bal = new MobileCompanyFull(this);
            List<EMobileCompanyFull> companies = bal.listCompany(userId);
            // The local bal, which hides the field, is destroyed and nulled straight after use so
            // the finally block does not destroy it twice. The finally block still releases it if
            // listCompany throws.
            bal.destroy();
            bal = null;
            if (companies == null) companies = new ArrayList<>();
            // A placeholder goes in at index 0, so a user with exactly one company gets a list of
            // size 2, and that company (index 1) is selected automatically.
            companies.add(0, (EMobileCompanyFull) getDefaultCompanyDataObject());
            ArrayAdapterEx adapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, companies, null);
            this.ddlCompany.setAdapter(adapter, companies);
            if (companies.size() == 2) this.ddlCompany.setSelectedItem(1);
        } catch (Exception ex) {
            // Rethrown so that the catch in onCreate logs the error and shows it.
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
    }

    private void loadItemGroups(long userId, long companyId) throws Exception {
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            List<EMobileMasterFull> itemGroups = bal.listItemGroups(userId, companyId);
            bal.destroy();
            bal = null;
            if (itemGroups == null) itemGroups = new ArrayList<>();
            EMobileMasterFull defaultObject = getDefaultMasterDataObject();
            // The default entry reads "All" when a real company id (greater than 0) is given, and
            // is blank otherwise.
            defaultObject.Name = companyId > 0 ? "All" : "";
            itemGroups.add(0, defaultObject);

            // The list is rebuilt on each company click, so an earlier item-group choice is lost.
            ArrayAdapterEx adapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, itemGroups, null);
            this.ddlItemGroup.setAdapter(adapter, itemGroups);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
    }

    private List<EMobileMasterFull> listItems(long userId, long companyId, long groupId) throws Exception {
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            // Uses the same destroy-then-null pattern as loadCompanies so that the finally block
            // only releases the object when listItems throws.
            List<EMobileMasterFull> items = bal.listItems(userId, companyId, groupId);
            bal.destroy();
            bal = null;
            return items;
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
    }

    private List<Long> listItemCodes(long userId, long companyId, long groupId) throws Exception {
        List<Long> items = new ArrayList<>();
        List<EMobileMasterFull> dbItems = listItems(userId, companyId, groupId);
        // Collects each item's Code in the order the database list returns them.
        for (int i = 0; i < dbItems.size(); i++) {
            items.add(dbItems.get(i).Code);
        }
        return items;
    }

    private boolean validateData() throws Exception {
        // Checks run in order and stop at the first failure, which shows one message and returns
        // false. A company whose SID is 0 is rejected the same as no selection.
        if (this.ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        }
        if (((EMobileCompanyFull) this.ddlCompany.getSelectedItem()).SID == 0) {
            showMessageBox("Company is required.");
            return false;
        }
        // Only null is rejected here, so the "All" or blank default entry passes.
        if (this.ddlItemGroup.getSelectedItem() == null) {
            showMessageBox("Party is required.");
            return false;
        }
        // Emptiness is checked before validateDate, so blank fields get the "required" message
        // rather than "not valid". The order of the two dates is not compared.
        if (this.dtpFromDate.getText().toString().isEmpty()) {
            showMessageBox("From date is required.");
            return false;
        }
        if (this.dtpFromDate.validateDate() == false) {
            showMessageBox("From date is not valid.");
            return false;
        }
        if (this.dtpToDate.getText().toString().isEmpty()) {
            showMessageBox("To date is required.");
            return false;
        }
        if (this.dtpToDate.validateDate() == false) {
            showMessageBox("To date is not valid.");
            return false;
        }

        return true;
    }

    private void generateReportOnline(String service) throws Exception {
        EMobileCompanyFull company = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
        EMobileMasterFull itemGroup = (EMobileMasterFull) this.ddlItemGroup.getSelectedItem();

        ItemsPerformanceRequest data = new ItemsPerformanceRequest();
        data.UserID = this.cache.getUserId();
        data.CompanyID = company.SID;
        data.GroupCode = itemGroup.Code;
        // Both dates get the time 00:00:00, so the to-date is sent as the start of that day.
        data.FromDateString = this.dtpFromDate.getDateString() + " 00:00:00";
        data.ToDateString = this.dtpToDate.getDateString() + " 00:00:00";

        // The service base comes from the probe. The three params must stay in this order, because
        // HttpAsyncTaskForReport reads params[0] as the URL for the timeout and the last element
        // as the request body it stores.
        String url = service + "/ItemsPerformanceReport";
        String userInfo = this.cache.getUserInfo();
        String task1Data = serializeData(data);

        //call web service to get data from back-end.
        HttpAsyncTaskForReport task = new HttpAsyncTaskForReport(ItemsPerformanceFilterActivity.this);
        task.execute(url, userInfo, task1Data);
    }

    private void listOfflineReports(long userId) throws Exception {
        // Type 14 matches the Type that saveOfflineReport writes, so the list shows only reports
        // saved by this screen.
        List<EMobileReport> list = this.bal.list(userId, (byte) 14);
        if (list == null) list = new ArrayList<>();
        // With no saved reports, a single row is added that carries the message in FilePath so the
        // list is not blank.
        if (list.size() <= 0) {
            EMobileReport data = new EMobileReport();
            data.FilePath = "No offline report found.";
            list.add(data);
        }
        this.adapter = new OfflineReportAdapter(this, list);
        this.lstReport.setAdapter(this.adapter);
        this.lstReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    EMobileReport data = ItemsPerformanceFilterActivity.this.adapter.getItem(position);
                    ItemsPerformanceFilterActivity.this.txtFilter.setText(data.FilterText);
                    // A row with empty filter text counts as no selection, so
                    // generateReportOffline prompts the user instead of opening it; any other row
                    // is kept as the list's tag.
                    if (data.FilterText.equalsIgnoreCase(""))
                        ItemsPerformanceFilterActivity.this.lstReport.setTag(null);
                    else ItemsPerformanceFilterActivity.this.lstReport.setTag(data);

                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
        // Clears the selection after each rebuild so a row from an earlier adapter is not opened.
        this.lstReport.setTag(null);
        this.txtFilter.setText("");
    }

    private String saveOfflineReport(String request, String response, ItemsPerformanceResponse report) throws Exception {
        String fileName = "";
        if (report != null && report.ItemsPerformance != null) {
            // The filter text comes from the names and dates in the server reply, while the
            // company SID and group code saved with it come from the drop-downs as they are at
            // save time.
            String filter =
                String.format("Company: %s \n" + "ItemGroupName: %s  \n"
                        + "From Date: %s \nTo Date: %s",
                        report.ItemsPerformance.CompanyName, report.ItemsPerformance.ItemGroupName,
                    report.ItemsPerformance.FromDateString, report.ItemsPerformance.ToDateString);

            EMobileCompanyFull company = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
            EMobileMasterFull itemGroup = (EMobileMasterFull) this.ddlItemGroup.getSelectedItem();

            EMobileReport data = new EMobileReport();
            data.Type = 14;
            data.FilterField1 = itemGroup.Code;
            data.FilterText = filter;
            data.Request = request;
            data.Response = response;

            // The returned file name is what showReport passes on as FilePath.
            fileName = this.bal.save(this.cache.getUserId(), company.SID, data);
        }
        return fileName;
    }

    private void generateReportOffline() throws Exception {
        // The tag is set only by a row click with non-empty filter text and is cleared on each
        // list rebuild.
        if (this.lstReport.getTag() == null) {
            showMessageBox("Select offline report to show.");
            return;
        }
        EMobileReport data = (EMobileReport) this.lstReport.getTag();
        showReport(false, data.FilePath);
    }

    private void showReport(boolean isOnline, String filePath) {
        Intent intent = new Intent(this, ItemsPerformanceDataActivity.class);
        // Mode and SID are passed as strings ("true"/"false" and the decimal SID). The SID always
        // comes from the current company selection, also for offline reports.
        intent.putExtra("Mode", String.valueOf(isOnline));
        intent.putExtra("FilePath", filePath);
        intent.putExtra("SID", String.valueOf(((EMobileCompanyFull) this.ddlCompany.getSelectedItem()).SID));
        navigateFromRightToLeft(intent, false);
    }
    //------------------------------------------------------------------------------------------------
    class HttpAsyncTaskForReport extends AsyncTask<String, Void, TaskResult> {
        ProgressDialog dialog;
        Context context;

        public HttpAsyncTaskForReport(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.dialog = new ProgressDialog(this.context);
            this.dialog.setMessage("Generating the report. Please wait...");
            this.dialog.setIndeterminate(false);
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            TaskResult result = null;
            try {
                result = new TaskResult();
                // The timeout is looked up per URL, here the report endpoint.
                int timeout = Configuration.getTimeOut(this.context, params[0]);
                // The whole params array is handed to doHttpPost, so its order is the contract
                // shared with generateReportOnline.
                HttpResult hResult = ServiceHelper.doHttpPost(this.context, timeout, params);
                if (hResult.Status == 0) {
                    // The last param is the JSON body; it is kept with the response so that the
                    // offline save can store both.
                    result.Request = params[params.length - 1];
                    result.Response = hResult.Message;
                    result.Status = hResult.Status;
                    result.Message = "Report generated successfully.";
                } else {
                    result.Status = hResult.Status;
                    result.Message = hResult.Message;
                }
            } catch (Exception ex) {
                // Any exception becomes Status 1 with the exception's message, which onPostExecute
                // logs and shows.
                result.Status = 1;
                result.Message = ex.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            try {
                if (result.Status == 0) {
                    ItemsPerformanceResponse data = deserializeData(result.Response, ItemsPerformanceResponse.class);
                    // saveOfflineReport returns "" when the response or its ItemsPerformance is
                    // null. The report screen is only opened when a file was saved.
                    String fileName = saveOfflineReport(result.Request, result.Response, data);
                    // A null or empty name counts as no data, so the report screen never opens
                    // without a saved file.
                    if (fileName == null || fileName.isEmpty())
                        showMessageBox("No report data received.");
                    else showReport(true, fileName);
                } else {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally {
                // Dismissed in finally, so the dialog closes even when deserializing or saving
                // throws.
                if (this.dialog != null && this.dialog.isShowing())
                    this.dialog.dismiss();
            }
        }
    }

    //-----------------------------------------------------------------------------------------------
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog dialog;
        Context context;

        public HttpAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.dialog = new ProgressDialog(this.context);
            this.dialog.setMessage("Connecting to server. Please wait...");
            this.dialog.setIndeterminate(false);
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx service = null;
            try {
                service = new EKeyValuePairEx();
                TestConnectionRequest data = new TestConnectionRequest();
                data.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                String json = serializeData(data);

                //first try for first data service, if failed try for second service.
                String fService = Configuration.getDataService(ItemsPerformanceFilterActivity.this, true);
                // This timeout, computed for the first service's URL, is reused for the second
                // service.
                int timeout = Configuration.getTimeOut(this.context, fService + "/Test");
                HttpResult result = ServiceHelper.doHttpPost(this.context, timeout, new String[]{fService + "/Test", null, json});
                if (result.Status == 0) {
                    try {
                        TestConnectionResponse response = ItemsPerformanceFilterActivity.this.deserializeData(result.Message, TestConnectionResponse.class);
                        // An empty response object replaces null so the Code checks below cannot
                        // dereference null.
                        if (response == null) response = new TestConnectionResponse();
                        // These two codes keep the HttpResult but leave Key empty, so
                        // onPostExecute reports the server's message instead of starting the
                        // report.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            service.Key = "";
                            service.Value = result;
                        } else {
                            service.Key = fService;
                            service.Value = result;
                        }
                    } catch (JSONException e) {
                        service.Key = "";
                        service.Value = null;
                    }
                } else {
                    //second data service.
                    fService = Configuration.getDataService(ItemsPerformanceFilterActivity.this, false);
                    // Reuses the same JSON body and timeout as the first attempt.
                    result = ServiceHelper.doHttpPost(this.context, timeout, new String[]{fService + "/Test", null, json});
                    if (result.Status == 0) {
                        TestConnectionResponse response = ItemsPerformanceFilterActivity.this.deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            service.Key = "";
                            service.Value = result;
                        } else {
                            service.Key = fService;
                            service.Value = result;
                        }
                    } else {
                        //both data services failed.
                        service.Key = "";
                        service.Value = null;
                    }
                }
            } catch (Exception ex) {
                // Any failure leaves Key "" and Value null, which onPostExecute reports as "Could
                // not connect to server."
                service.Key = "";
                service.Value = null;
            }
            return service;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx service) {
            super.onPostExecute(service);
            // Dismissed first because generateReportOnline starts a second task that shows its own
            // dialog.
            if (this.dialog != null && this.dialog.isShowing())
                this.dialog.dismiss();
            try {
                // An empty Key with a null Value means no server answered. An empty Key with a
                // Value means the reply is parsed again and its message is thrown into the catch
                // below to be shown, but only when Status is false and the code is one of the two
                // rejected codes.
                if (service.Key.isEmpty()) {
                    if (service.Value == null)
                        showMessageBox("Could not connect to server.");
                    else {
                        HttpResult result = (HttpResult) service.Value;
                        TestConnectionResponse response = ItemsPerformanceFilterActivity.this.deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();
                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) throw new Exception(response.Message);
                        else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) throw new Exception(response.Message);
                    }
                } else generateReportOnline(service.Key);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
