/*
 * Drives a filter screen for the pending sale order report, with an Online tab that builds a
 * request from drop-downs and date pickers and an Offline tab that lists reports saved earlier.
 * Picking a company reloads the party, order status and unit lists, which stay empty until then.
 * On Online, the generate button validates the filters, runs a connection test that picks the
 * preferred or fallback data service, then a second task posts the report request, saves the
 * response through the shared MobileReports store and opens a data screen. On Offline, tapping a
 * listed report stores it as the list's tag, and the generate button reads that tag to open the
 * saved file. The store is created in loadData and released in onDestroy, and listing, saving and
 * loading all go through it.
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

public class PendingSaleOrderFilterActivity extends ActivityBase {

    TabHost tabHost;
    /**
     * The last three drop-downs depend on the company: they are filled only when a company is
     * clicked, and each gets its first item selected automatically.
     */
    DropDownListEx ddlCompany, ddlParty, ddlOrderStatus, ddlUnit;
    DateTimePickerEx dtpFromDate, dtpToDate, dtpStatusDate;
    TextView lblRefresh, txtFilter;
    ListViewEx lstReport;
    Button btnGenerateReport;

    /**
     * Shared report store, created once in loadData and released in onDestroy; the local variables
     * named bal in the load methods shadow it and are released in their own finally blocks.
     */
    MobileReports bal;
    /**
     * Kept as a field so the item click listener in listOfflineReports can look up the tapped
     * report by its position.
     */
    OfflineReportAdapter adapter;

    @Override
    public void onDestroy() {

        // The base teardown runs first, then the store is released; any error is logged and shown
        // instead of thrown.
        try {

            super.onDestroy();

            if (bal != null)
                bal.destroy();
        } catch (Exception ex) {

            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {

        // Two presses within BACK_PRESS_DELAY milliseconds close the screen; the first only shows
        // a toast. If the delay were 2000 with a first press at 10000, a press at 11500 closes,
        // while one at 12500 shows the toast again.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis())
            super.close();
        else
            showMessageToast("Press BACK again to exit", false);

        // Stored on every press, so a slow second press starts a new window instead of closing.
        backPressed = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState, R.layout.inv_pending_sale_order_filter_sceen);

            tabHost = findViewById(R.id.tabHost);
            // Set before setup and addTab, so it can run while the tabs are added; its handler
            // ignores every tag but Offline, so only a switch to Offline loads anything.
            tabHost.setOnTabChangedListener(onTabChangeListener);
            tabHost.setup();

            // Tab index 0 is Online and index 1 is Offline, fixed by the addTab order; the
            // generate button branches on that index.
            TabHost.TabSpec tabSpec = tabHost.newTabSpec("Online");
            tabSpec.setIndicator("Online");
            tabSpec.setContent(R.id.online_tab);

            TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("Offline");
            tabSpec1.setIndicator("Offline");
            tabSpec1.setContent(R.id.offline_tab);

            tabHost.addTab(tabSpec);
            tabHost.addTab(tabSpec1);

            ddlCompany = findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);

            ddlParty = findViewById(R.id.ddlParty);

            dtpFromDate = findViewById(R.id.dtpFromDate);
            dtpToDate = findViewById(R.id.dtpToDate);

            dtpStatusDate = findViewById(R.id.dtpStatusDate);
            ddlOrderStatus = findViewById(R.id.ddlOrderStatus);
            ddlUnit = findViewById(R.id.ddlUnit);

            lblRefresh = findViewById(R.id.lblRefresh);
            lblRefresh.setOnClickListener(lblRefreshClickListener);

            lstReport = findViewById(R.id.lstReport);
            // Single choice keeps the one tapped saved report highlighted.
            lstReport.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            txtFilter = findViewById(R.id.txtFilter);

            btnGenerateReport = findViewById(R.id.btnGenerateReport);
            btnGenerateReport.setOnClickListener(btnGenerateClickListener);

            // Runs last because it writes into views found above.
            loadData();
        } catch (Exception ex) {

            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Creates the shared store, sets From to one month before today (Calendar clamps to the
     * shorter month's last day), then fills the company list; picking a company later replaces
     * that date with the company's financial-year start.
     */
    private void loadData() throws Exception {

        bal = new MobileReports(this);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        dtpFromDate.setDate(cal.getTime());

        loadCompanies(cache.getUserId());
    }

    private void loadCompanies(long userID) throws Exception {

        // Local store that shadows the field; it is released in finally whether the lookup
        // succeeds or not.
        MobileCompanyFull bal = null;

        try {

            bal = new MobileCompanyFull(this);
            List<EMobileCompanyFull> data = bal.listCompany(userID);

            // A null result is treated as empty so the blank entry can still be inserted.
            if (data == null)
                data = new ArrayList<>();

            EMobileCompanyFull ent = new EMobileCompanyFull();
            // SID 0 marks the blank entry, which validateData rejects as no company chosen.
            ent.SID = 0;
            ent.Name = "";
            data.add(0, ent);

            ArrayAdapterEx<EMobileCompanyFull> adapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, data, null);
            ddlCompany.setAdapter(adapter, data);

            // Two items means one real company plus the blank, so that company is preselected;
            // with none or several the blank stays selected.
            if (data.size() == 2)
                ddlCompany.setSelectedItem(1);
        } catch (Exception ex) {

            // Rethrown so onCreate logs and shows the message; finally still releases the local
            // store.
            throw ex;
        } finally {

            if (bal != null)
                bal.destroy();
        }
    }

    /**
     * Fills the party list for a company with a Code 0 entry at the top, labelled All Parties for
     * a real company and blank for company 0. Code 0 later selects the all-accounts test task,
     * endpoint and data screen, so the report defaults to every party.
     */
    private void loadParties(long userID, long companySID) throws Exception {

        MobileMasterFull bal = null;

        try {

            bal = new MobileMasterFull(this);
            List<EMobileMasterFull> data = bal.listPartyAccounts(userID, companySID);

            if (data == null)
                data = new ArrayList<>();

            EMobileMasterFull ent = new EMobileMasterFull();
            ent.Code = 0;

            if (companySID > 0)
                ent.Name = "All Parties";
            else
                ent.Name = "";

            data.add(0, ent);

            ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, data, "Alias");
            ddlParty.setAdapter(adapter, data);

            // Always true after the insert above, so the Code 0 entry is selected on every load.
            if (data.size() > 0)
                ddlParty.setSelectedItem(0);
        } catch (Exception ex) {

            throw ex;
        } finally {

            if (bal != null)
                bal.destroy();
        }
    }

    /**
     * No placeholder here: the first status from the store is selected, and an empty list leaves
     * nothing selected, which validateData reports as a missing order status.
     */
    private void loadOrderStatuses(long userID, long companySID) throws Exception {

        MobileMasterFull bal = null;

        try {

            bal = new MobileMasterFull(this);
            List<EKeyValuePair> data = bal.listOrderStatuses(userID, companySID);

            if (data == null)
                data = new ArrayList<>();

            ArrayAdapterEx<EKeyValuePair> adapter = new ArrayAdapterEx<EKeyValuePair>(this, R.layout.gen_spinner_item, data, null);
            ddlOrderStatus.setAdapter(adapter, data);

            if (data.size() > 0)
                ddlOrderStatus.setSelectedItem(0);
        } catch (Exception ex) {

            throw ex;
        } finally {

            if (bal != null)
                bal.destroy();
        }
    }

    /**
     * Filled the same way as the status list; the selected item's Key is later parsed as a byte
     * for the request's UnitType.
     */
    private void loadUnitTypes(long userID, long companySID) throws Exception {

        MobileMasterFull bal = null;

        try {

            bal = new MobileMasterFull(this);
            List<EKeyValuePair> data = bal.listUnitTypes(userID, companySID);

            if (data == null)
                data = new ArrayList<>();

            ArrayAdapterEx<EKeyValuePair> adapter = new ArrayAdapterEx<EKeyValuePair>(this, R.layout.gen_spinner_item, data, null);
            ddlUnit.setAdapter(adapter, data);

            if (data.size() > 0)
                ddlUnit.setSelectedItem(0);
        } catch (Exception ex) {

            throw ex;
        } finally {

            if (bal != null)
                bal.destroy();
        }
    }

    TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {

        @Override
        public void onTabChanged(String s) {

            try {

                // Reloading on every switch to Offline also clears any earlier selection and
                // filter text.
                if (s.equalsIgnoreCase("Offline"))
                    listOfflineReports(cache.getUserId());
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

                // Lets the user reload the saved reports without leaving the tab.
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

            try {

                // Index 1 is the Offline tab, which only opens a saved report; any other tab
                // validates the filters and starts a connection test.
                if (tabHost.getCurrentTab() == 1)
                    generateReportOffline();
                else {

                    if (!validateData())
                        return;

                    // Reads the party after validation; the cast matches the EMobileMasterFull
                    // items that loadParties puts in the list.
                    EMobileMasterFull ent = (EMobileMasterFull) ddlParty.getSelectedItem();

                    // Party code 0 stands for "All Parties"
                    if (ent.Code == 0)
                        new HttpAsyncTask(PendingSaleOrderFilterActivity.this).execute(null, null, null);
                    else
                        new HttpAsyncTaskForSingleAccount(PendingSaleOrderFilterActivity.this).execute(null, null, null);
                }
            } catch (Exception ex) {

                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int selectedIndex, long id) {

            try {

                // The selection, not the clicked index, decides which company the dependent lists
                // are loaded for.
                EMobileCompanyFull ent = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                if (ent != null) {

                    // All three lists reload on every pick, so parties, statuses and units match
                    // the company just chosen.
                    loadParties(cache.getUserId(), ent.SID);
                    loadOrderStatuses(cache.getUserId(), ent.SID);
                    loadUnitTypes(cache.getUserId(), ent.SID);

                    // Replaces the one-month default From date with the financial-year start that
                    // Utility derives from the company's BeginningYearString.
                    dtpFromDate.setDateString(Utility.getCurrentFinYear(ent.BeginningYearString));
                } else {

                    // With no selected item, the lists are loaded for company 0, which gives a
                    // blank party entry.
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

    /**
     * Checks the filters in screen order and returns at the first failure with one message, so the
     * user sees one problem at a time. Each date must be non-empty before validateDate is asked
     * about it; party and unit are not checked here.
     */
    private boolean validateData() {

        if (ddlCompany.getSelectedItem() == null) {

            showMessageBox("Company is required.");
            return false;
        }

        EMobileCompanyFull ent = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        // A null item and the blank SID 0 entry both mean no company was chosen.
        if (ent.SID == 0) {

            showMessageBox("Company is required.");
            return false;
        }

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
     * Builds the request from the current selections after the connection test finishes, and
     * passes the URL, the cached user info and the JSON body to HttpAsyncTaskForReport as three
     * parameters in that order.
     */
    private void generateReportOnline(String serviceProvider) throws JSONException {

        EMobileCompanyFull entCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull entParty = (EMobileMasterFull) ddlParty.getSelectedItem();
        EKeyValuePair pairUnit = (EKeyValuePair) ddlUnit.getSelectedItem();

        OrderProcessingRequest request = new OrderProcessingRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = entCompany.SID;
        request.AccountCode = entParty.Code;

        // From and To come from getDateString while the status date is the raw text; each gets a
        // midnight time appended.
        request.FromDateString = dtpFromDate.getDateString() + " 00:00:00";
        request.ToDateString = dtpToDate.getDateString() + " 00:00:00";
        request.StatusDateString = dtpStatusDate.getText().toString() + " 00:00:00";

        // Keys must parse as bytes in the range -128 to 127, or NumberFormatException is thrown
        // and shown by the button's catch.
        request.UnitType = Byte.parseByte(pairUnit.Key);
        request.OrderStatus = Byte.parseByte(((EKeyValuePair) ddlOrderStatus.getSelectedItem()).Key);

        // All-accounts endpoint; generateReportOnlineForSingleAccount builds the same request but
        // posts to SaleOrderReport through a different task.
        String url = serviceProvider + "/SaleOrderReportAllAccount";
        String authorization = cache.getUserInfo();
        String data = serializeData(request);

        new HttpAsyncTaskForReport(PendingSaleOrderFilterActivity.this).execute(url, authorization, data);
    }

    private void listOfflineReports(long userID) throws Exception {

        // Type 54 is the same value saveOfflineReport writes, so reports saved after online runs
        // appear here.
        List<EMobileReport> data = bal.list(userID, (byte) 54);

        if (data == null)
            data = new ArrayList<>();

        // With no saved reports a single row whose FilePath holds a message is shown, so the list
        // is never blank.
        if (data.size() <= 0) {

            EMobileReport ent = new EMobileReport();
            ent.FilePath = "No offline report found.";
            data.add(ent);
        }

        adapter = new OfflineReportAdapter(this, data);
        lstReport.setAdapter(adapter);
        lstReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {

                    // Copies the row's filter summary into txtFilter and keeps the row as the
                    // list's tag only when that summary is non-empty; generateReportOffline
                    // requires the tag.
                    EMobileReport ent = adapter.getItem(position);
                    txtFilter.setText(ent.FilterText);

                    if (ent.FilterText.equalsIgnoreCase(""))
                        lstReport.setTag(null);
                    else
                        lstReport.setTag(ent);
                } catch (Exception ex) {

                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        // Cleared after each reload so a report picked before the reload is no longer treated as
        // selected.
        lstReport.setTag(null);
        txtFilter.setText("");
    }

    /**
     * Saves an online result for offline viewing and returns the path the store gives back, or an
     * empty string when the response has no OrderProcessing part, in which case showReport opens
     * an empty report.
     */
    private String saveOfflineReport(String data, String response, OrderProcessingResponse orderProcessing) throws Exception {

        String status = "";

        if (orderProcessing != null && orderProcessing.OrderProcessing != null) {

            // Status 1 is shown as Due, 0 as Pending and any other value as blank in the saved
            // filter summary.
            switch (orderProcessing.OrderProcessing.OrderStatus) {

                case 1:
                    status = "Due";
                    break;

                case 0:
                    status = "Pending";
                    break;

                default:
                    status = "";
                    break;
            }

            String filter = "Company: %s " +
                    "\n" + "Party: %s " +
                    "\n" + "From Date: %s " +
                    "\n" + "To Date: %s " +
                    "\n" + "Status Date: %s " +
                    "\n" + "Order Status: %s";

            // The summary uses the names and dates from the response, not from the screen, so it
            // describes what the server actually returned.
            filter = String.format(filter,
                    orderProcessing.OrderProcessing.CompanyName,
                    orderProcessing.OrderProcessing.AccountName,
                    orderProcessing.OrderProcessing.FromDateString,
                    orderProcessing.OrderProcessing.ToDateString,
                    orderProcessing.OrderProcessing.StatusDateString,
                    status);

            // Party and company come from the drop-downs as they are when the response arrives.
            EMobileCompanyFull entCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
            EMobileMasterFull entParty = (EMobileMasterFull) ddlParty.getSelectedItem();

            EMobileReport ent = new EMobileReport();
            ent.Type = 54;
            // FilterField1 keeps the party Code so the offline path picks the same data screen,
            // and Request keeps the posted JSON so the company can be read back.
            ent.FilterField1 = entParty.Code;
            ent.FilterText = filter;
            ent.Request = data;
            ent.Response = response;

            return bal.save(cache.getUserId(), entCompany.SID, ent);
        } else
            return "";
    }

    private void generateReportOffline() throws Exception {

        // The tag is set only by tapping a row with a non-empty filter text, so the message row or
        // no tap both end here.
        if (lstReport.getTag() == null) {

            showMessageBox("Select offline report to show.");
            return;
        }

        EMobileReport ent = (EMobileReport) lstReport.getTag();
        // The company is taken from the request stored with the report, not from the drop-down.
        OrderProcessingRequest request = deserializeData(ent.Request, OrderProcessingRequest.class);
        // Passes false as the mode and the stored path, so the data screen is fed from the saved
        // file.
        showReport(false, ent.FilePath, ent.FilterField1, request.CompanyID);
    }

    /**
     * Party code 0 opens the all-parties data screen; any other code opens the single-account
     * screen. Mode and SID (the report's company) are passed as strings, for example "true" and
     * "12". Both screens take the saved report itself as "Data" and its status date as "Date".
     */
    private void showReport(boolean isOnline, String filePath, long entPartyCode, long companySID) throws Exception {

        Intent intent;

        if (entPartyCode == 0)
            intent = new Intent(this, PendingSaleOrderDataActivity.class);
        else
            intent = new Intent(this, PendingSaleOrderDataActivity1.class);

        intent.putExtra("Mode", String.valueOf(isOnline));
        intent.putExtra("FilePath", filePath);
        intent.putExtra("SID", String.valueOf(companySID));
        // A non-empty path is read back through the shared store and parsed again, so online and
        // offline runs both show the data as stored.
        EMobileOrderProcessing report = filePath.isEmpty() ? new EMobileOrderProcessing()
                : deserializeData(bal.load(filePath), OrderProcessingResponse.class).OrderProcessing;
        intent.putExtra("Data", report);
        intent.putExtra("Date", report.StatusDateString);

        navigateFromRightToLeft(intent, false);
    }

    /**
     * Posts the all-accounts report request off the main thread behind a non-cancelable dialog,
     * with a timeout Configuration picks for the URL. On status 0 the posted body and the response
     * go to onPostExecute, which saves the report and opens it; any other status shows the
     * message.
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
        protected TaskResult doInBackground(String... parameters) {

            TaskResult result = null;

            try {

                result = new TaskResult();

                // The first parameter is the URL, used both to pick the timeout and as the post
                // target.
                int timeout = Configuration.getTimeOut(context, parameters[0]);
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeout, parameters);

                if (httpResult.Status == 0) {

                    // The last parameter is the JSON body, kept so it can be saved with the
                    // report.
                    result.Request = parameters[parameters.length - 1];
                    result.Response = httpResult.Message;
                    result.Status = httpResult.Status;
                    result.Message = "Report generated successfully.";
                } else {

                    result.Status = httpResult.Status;
                    result.Message = httpResult.Message;
                }
            } catch (Exception ex) {

                // An exception becomes status 1 with its message, so onPostExecute shows it
                // instead of the background thread failing.
                result.Status = 1;
                result.Message = ex.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {

            super.onPostExecute(taskResult);

            try {

                // Runs on the main thread, where reading the drop-downs and starting the next
                // screen is allowed.
                if (taskResult.Status == 0) {

                    OrderProcessingResponse orderProcessing = deserializeData(taskResult.Response, OrderProcessingResponse.class);
                    String filePath = saveOfflineReport(taskResult.Request, taskResult.Response, orderProcessing);

                    EMobileMasterFull entParty = (EMobileMasterFull) ddlParty.getSelectedItem();
                    showReport(true, filePath, entParty.Code, ((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID);
                } else {

                    LogHelper.writeLog(taskResult.Message, 2);
                    showMessageBox(taskResult.Message);
                }
            } catch (Exception ex) {

                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally {

                // Dismissed in finally so the dialog closes whether saving and opening succeed or
                // throw.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }
    }

    /**
     * Same flow as HttpAsyncTaskForReport for the single-account request, except the post uses the
     * ServiceHelper overload without a timeout argument.
     */
    class HttpAsyncTaskForReportForSingleAccount extends AsyncTask<String, Void, TaskResult> {

        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForReportForSingleAccount(Context context) {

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
        protected TaskResult doInBackground(String... parameters) {

            TaskResult result = null;

            try {

                result = new TaskResult();
                // No timeout is looked up here, unlike the all-accounts task.
                HttpResult httpResult = ServiceHelper.doHttpPost(context, parameters);

                if (httpResult.Status == 0) {

                    result.Request = parameters[parameters.length - 1];
                    result.Response = httpResult.Message;
                    result.Status = httpResult.Status;
                    result.Message = "Report generated successfully.";
                } else {

                    result.Status = httpResult.Status;
                    result.Message = httpResult.Message;
                }
            } catch (Exception ex) {

                result.Status = 1;
                result.Message = ex.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {

            super.onPostExecute(taskResult);

            try {

                if (taskResult.Status == 0) {

                    OrderProcessingResponse orderProcessing = deserializeData(taskResult.Response, OrderProcessingResponse.class);
                    String filePath = saveOfflineReport(taskResult.Request, taskResult.Response, orderProcessing);

                    EMobileMasterFull entParty = (EMobileMasterFull) ddlParty.getSelectedItem();
                    showReport(true, filePath, entParty.Code, ((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID);
                } else {

                    LogHelper.writeLog(taskResult.Message, 2);
                    showMessageBox(taskResult.Message);
                }
            } catch (Exception ex) {

                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }
    }

    /**
     * Tests the preferred data service, then the fallback, before the all-accounts report is
     * requested. The returned pair holds the chosen service URL as Key, or an empty Key on
     * failure; Value holds the HTTP result when a server answered with one of the two rejection
     * codes, and null when nothing usable came back.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {

        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {

            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected EKeyValuePairEx doInBackground(String... parameters) {

            EKeyValuePairEx pair = null;

            try {

                pair = new EKeyValuePairEx();
                TestConnectionRequest request = new TestConnectionRequest();
                // Sent in the test body; the answer's Code is compared with
                // INVALID_IDENTIFIER_CODE below.
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String data = serializeData(request);
                String preferredService = Configuration.getDataService(PendingSaleOrderFilterActivity.this, true);
                // The timeout looked up for the preferred test URL is reused for the fallback
                // test.
                int timeout = Configuration.getTimeOut(context, preferredService + "/Test");
                HttpResult result = ServiceHelper.doHttpPost(context, timeout, new String[]{preferredService + "/Test", null, data});

                if (result.Status == 0) {

                    TestConnectionResponse response;

                    try {

                        response = deserializeData(result.Message, TestConnectionResponse.class);

                        if (response == null)
                            response = new TestConnectionResponse();

                        // 403 and 408 responses are reported to the user instead of generating the report
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {

                            pair.Key = "";
                            pair.Value = result;
                        } else {

                            pair.Key = preferredService;
                            pair.Value = result;
                        }
                    } catch (JSONException ex) {

                        pair.Key = "";
                        pair.Value = null;
                    }
                } else {

                    // Only a failed HTTP status reaches the fallback; a preferred server that
                    // answers with a rejection code is not retried elsewhere.
                    preferredService = Configuration.getDataService(PendingSaleOrderFilterActivity.this, false);
                    result = ServiceHelper.doHttpPost(context, timeout, new String[]{preferredService + "/Test", null, data});

                    if (result.Status == 0) {

                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);

                        if (response == null)
                            response = new TestConnectionResponse();

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {

                            pair.Key = "";
                            pair.Value = result;
                        } else {

                            pair.Key = preferredService;
                            pair.Value = result;
                        }
                    } else {

                        pair.Key = "";
                        pair.Value = null;
                    }
                }
            } catch (Exception ex) {

                pair.Key = "";
                pair.Value = null;
            }

            return pair;
        }

        protected void onPostExecute(EKeyValuePairEx pair) {

            super.onPostExecute(pair);

            // Dismissed before the next step because generateReportOnline starts a second task
            // with its own dialog.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {

                // An empty Key with null Value means neither service answered usably; with a
                // Value, the kept response is parsed again and its message thrown so the catch
                // below logs and shows it.
                if (pair.Key.isEmpty()) {

                    if (pair.Value == null)
                        showMessageBox("Could not connect to server.");
                    else {

                        HttpResult result = (HttpResult) pair.Value;
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);

                        if (response == null)
                            response = new TestConnectionResponse();

                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE)
                            throw new Exception(response.Message);
                        else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE)
                            throw new Exception(response.Message);
                    }
                } else
                    generateReportOnline(pair.Key);
            } catch (Exception ex) {

                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Connection test used when a single party is chosen: posts to the Test path of the preferred
     * and then the fallback service with no body and a timeout of 1500, and returns the first URL
     * whose HTTP status is 0. Unlike HttpAsyncTask it does not look at the response body.
     */
    class HttpAsyncTaskForSingleAccount extends AsyncTask<String, Void, String> {

        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForSingleAccount(Context context) {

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
        protected String doInBackground(String... parameters) {

            // Stays empty unless a test succeeds, and onPostExecute reads empty as no connection.
            String result = "";

            try {

                String preferredService = Configuration.getDataService(PendingSaleOrderFilterActivity.this, true);
                HttpResult httpResult = ServiceHelper.doHttpPost(context, 1500, new String[]{preferredService + "/Test", null, null});

                if (httpResult.Status == 0) {

                    result = preferredService;
                } else {

                    preferredService = Configuration.getDataService(PendingSaleOrderFilterActivity.this, false);
                    httpResult = ServiceHelper.doHttpPost(context, 1500, new String[]{preferredService + "/Test", null, null});

                    if (httpResult.Status == 0)
                        result = preferredService;
                }
            } catch (Exception ex) {

            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // Dismissed first because the single-account report task opens its own dialog.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {

                if (result.isEmpty())
                    showMessageBox("Could not connect to server.");
                else
                    generateReportOnlineForSingleAccount(result);
            } catch (Exception ex) {

                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Builds the same request as generateReportOnline with AccountCode set to the one selected
     * party, then posts it to SaleOrderReport through HttpAsyncTaskForReportForSingleAccount.
     */
    private void generateReportOnlineForSingleAccount(String serviceProvider) throws JSONException {

        EMobileCompanyFull entCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull entParty = (EMobileMasterFull) ddlParty.getSelectedItem();
        EKeyValuePair pairUnit = (EKeyValuePair) ddlUnit.getSelectedItem();

        OrderProcessingRequest request = new OrderProcessingRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = entCompany.SID;
        request.AccountCode = entParty.Code;

        request.FromDateString = dtpFromDate.getDateString() + " 00:00:00";
        request.ToDateString = dtpToDate.getDateString() + " 00:00:00";
        request.StatusDateString = dtpStatusDate.getText().toString() + " 00:00:00";

        request.UnitType = Byte.parseByte(pairUnit.Key);
        request.OrderStatus = Byte.parseByte(((EKeyValuePair) ddlOrderStatus.getSelectedItem()).Key);

        String url = serviceProvider + "/SaleOrderReport";
        String authorization = cache.getUserInfo();
        String data = serializeData(request);

        new HttpAsyncTaskForReportForSingleAccount(PendingSaleOrderFilterActivity.this).execute(url, authorization, data);
    }
}
