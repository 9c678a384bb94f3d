/*
 * Collects a company, an account and a date range for an account ledger report, then either
 * fetches a fresh report from a data service or reopens one saved earlier on the device. Online
 * path: the generate button runs validateData, then HttpAsyncTask probes a primary and then a
 * secondary service; a working base URL goes to generateReportOnline, whose HttpAsyncTaskForReport
 * posts the request. Its result is deserialized, stored by saveOfflineReport and opened through
 * showReport. The offline tab lists saved reports of type 7, and the row the user taps is kept in
 * lstReport's tag for generateReportOffline. The shared `reports` object is created in loadData
 * and must exist before any offline listing or save.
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

import requests.AccountLedgerRequest;
import requests.TestConnectionRequest;

import responses.AccountLedgerResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class AccountLedgerFilterActivity extends ActivityBase
{
    TabHost          tabHost;
    DropDownListEx   ddlCompany;
    DropDownListEx   ddlAccount;
    DateTimePickerEx dtpFromDate;
    DateTimePickerEx dtpToDate;
    TextView         lblRefresh;
    ListViewEx       lstReport;
    TextView         txtFilter;
    Button           btnGenerateReport;

    /**
     * Replaced on every listOfflineReports call; the row click listener reads this field at click
     * time, so it always indexes the most recently built list.
     */
    OfflineReportAdapter adapter;
    /**
     * Created in loadData during onCreate and released in onDestroy; listOfflineReports and
     * saveOfflineReport both depend on it.
     */
    MobileReports        reports;
    /**
     * Company id of the current company selection, set by ddlCompanyClickListener (0 when nothing
     * is selected) and forwarded to the data screen by showReport.
     */
    long SID;

    public AccountLedgerFilterActivity() { }

    /**
     * Reloads the saved-report list each time the "Offline" tab is entered, so a report saved by
     * an online run shows up without pressing refresh; the name compared is the tag given to the
     * tab in onCreate.
     */
    TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener()
    {
        @Override
        public void onTabChanged(String tabName)
        {
            try
            {
                if (tabName.equalsIgnoreCase("Offline"))
                {
                    listOfflineReports(cache.getUserId());
                }
            }
            catch (Exception exception)
            {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }
    };

    View.OnClickListener lblRefreshClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                listOfflineReports(cache.getUserId());
            }
            catch(Exception exception)
            {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }
    };

    /**
     * Tab index 1 is the offline tab because it is the second tab added in onCreate. The online
     * branch only validates and starts the connection probe; HttpAsyncTask builds its own URLs and
     * never reads the three null parameters.
     */
    View.OnClickListener btnGenerateClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                if(tabHost.getCurrentTab() == 1)
                {
                    generateReportOffline();
                }
                else
                {
                    if(validateData())
                    {
                        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(AccountLedgerFilterActivity.this);
                        httpAsyncTask.execute(new String[] { null, null, null });
                    }
                }
            }
            catch(Exception exception)
            {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }
    };

    /**
     * Choosing a company reloads its accounts and resets the from-date using
     * Utility.getCurrentFinYear on the company's BeginningYearString. A null selection clears SID
     * and loads accounts with company id 0.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            try
            {
                EMobileCompanyFull mobileCompanyFull = (EMobileCompanyFull)ddlCompany.getSelectedItem();
                if(mobileCompanyFull != null)
                {
                    SID = mobileCompanyFull.SID;
                    loadAccounts(cache.getUserId(), mobileCompanyFull.SID);
                    dtpFromDate.setDateString(Utility.getCurrentFinYear(mobileCompanyFull.BeginningYearString));
                }
                else
                {
                    SID = 0;
                    loadAccounts(cache.getUserId(), 0);
                }
            }
            catch(Exception exception)
            {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }
    };

    /**
     * super.onDestroy runs first, then the report store is released; the null check covers
     * onCreate failing before loadData assigned `reports`.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            super.onDestroy();

            if(reports != null)
            {
                reports.destroy();
            }
        }
        catch(Exception exception)
        {
            LogHelper.writeLog(exception);
            showMessageBox(exception.getMessage());
        }
    }

    /**
     * Exits only when two presses come within BACK_PRESS_DELAY milliseconds of each other.
     * backPressed is updated on every press, so with a 2000 ms delay, presses at 0 and 1500 close
     * the screen, while presses at 0 and 2500 only show the toast again.
     */
    @Override
    public void onBackPressed()
    {
        if(backPressed + BACK_PRESS_DELAY > System.currentTimeMillis())
        {
            super.close();
        }
        else
        {
            showMessageToast("Press BACK again to exit", false);
        }

        backPressed = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState, R.layout.acc_ledger_filter_screen);

            tabHost = (TabHost)findViewById(R.id.tabHost);
            // The listener is registered before the tabs are added, so it is already in place for
            // every later tab switch.
            tabHost.setOnTabChangedListener(onTabChangeListener);
            // setup must run before addTab for a TabHost obtained through findViewById; otherwise
            // adding tabs fails.
            tabHost.setup();

            TabHost.TabSpec onlineTabSpec = tabHost.newTabSpec("Online");
            onlineTabSpec.setIndicator("Online");
            onlineTabSpec.setContent(R.id.online_tab);

            TabHost.TabSpec offlineTabSpec = tabHost.newTabSpec("Offline");
            offlineTabSpec.setIndicator("Offline");
            offlineTabSpec.setContent(R.id.offline_tab);

            tabHost.addTab(onlineTabSpec);
            tabHost.addTab(offlineTabSpec);

            ddlCompany = (DropDownListEx)findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            ddlAccount = (DropDownListEx)findViewById(R.id.ddlAccount);
            dtpFromDate = (DateTimePickerEx)findViewById(R.id.dtpFromDate);
            dtpToDate = (DateTimePickerEx)findViewById(R.id.dtpToDate);
            lblRefresh = (TextView)findViewById(R.id.lblRefresh);
            lblRefresh.setOnClickListener(lblRefreshClickListener);
            lstReport = (ListViewEx)findViewById(R.id.lstReport);
            // Single choice mode lets only one saved report appear selected at a time, which
            // matches the single tag used to hold the chosen row.
            lstReport.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            txtFilter = (TextView)findViewById(R.id.txtFilter);
            btnGenerateReport = (Button)findViewById(R.id.btnGenerateReport);
            btnGenerateReport.setOnClickListener(btnGenerateClickListener);

            // Runs last because it fills ddlCompany and dtpFromDate, which must already be bound
            // above.
            loadData();
        }
        catch(Exception exception)
        {
            LogHelper.writeLog(exception);
            showMessageBox(exception.getMessage());
        }
    }

    /**
     * Creates the report store, sets the from-date to one month before today and loads companies.
     * Calendar clamps the day when the month is shorter: run on 31 March, the from-date becomes
     * the last day of February.
     */
    private void loadData() throws Exception
    {
        reports = new MobileReports(this);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        dtpFromDate.setDate(calendar.getTime());
        loadCompanies(cache.getUserId());
    }

    /**
     * Loads the user's companies into ddlCompany with a default entry in front. The data object is
     * always destroyed in finally, whether listing succeeds or throws.
     */
    private void loadCompanies(long userID) throws Exception
    {
        List<EMobileCompanyFull> list = null;
        MobileCompanyFull mobileCompanyFull = null;

        try
        {
            mobileCompanyFull = new MobileCompanyFull(this);

            list = mobileCompanyFull.listCompany(userID);
        }
        catch(Exception exception)
        {
            // Rethrown unchanged so the caller's handler logs it and shows it; the catch exists
            // only so finally can release the data object.
            throw exception;
        }
        finally
        {
            if(mobileCompanyFull != null)
            {
                mobileCompanyFull.destroy();
            }
        }

        // A null result is treated like an empty one, so the drop-down still gets at least the
        // default entry.
        if(list == null)
        {
            list = new ArrayList<EMobileCompanyFull>();
        }

        // The default entry always sits at index 0, ahead of the real companies.
        list.add(0, getDefaultCompanyDataObject());

        ArrayAdapterEx<EMobileCompanyFull> adapter = new ArrayAdapterEx<EMobileCompanyFull>(this,
                R.layout.gen_spinner_item, list, null);
        ddlCompany.setAdapter(adapter, list);

        // A size of 2 means exactly one real company after the default, so it is preselected; for
        // example, [default, A] selects A, while [default, A, B] leaves the choice to the user.
        if(list.size() == 2)
        {
            ddlCompany.setSelectedItem(1);
        }
    }

    /**
     * Same load pattern as loadCompanies, for the accounts of one company.
     */
    private void loadAccounts(long userID, long companyID) throws Exception
    {
        List<EMobileMasterFull> list = null;
        MobileMasterFull mobileMasterFull = null;

        try
        {
            mobileMasterFull = new MobileMasterFull(this);

            // Permission is checked for the cached user id, while the lists use the userID
            // argument; every caller here passes cache.getUserId(), so both are the same.
            if(userPermissions.hasFullAccountAccessPermission(cache.getUserId()))
            {
                // Users with full account access get every account of the company; everyone else
                // gets only the list returned by listPartyAccounts.
                list = mobileMasterFull.listAccounts(userID, companyID);
            }
            else
            {
                list = mobileMasterFull.listPartyAccounts(userID, companyID);
            }
        }
        catch(Exception exception)
        {
            throw exception;
        }
        finally
        {
            if(mobileMasterFull != null)
            {
                mobileMasterFull.destroy();
            }
        }

        if(list == null)
        {
            list = new ArrayList<EMobileMasterFull>();
        }

        list.add(0, getDefaultMasterDataObject());

        // Unlike the company adapter, this one is given the "Alias" string as its fourth argument.
        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(this,
                R.layout.gen_spinner_item, list, "Alias");
        ddlAccount.setAdapter(adapter, list);

        // Same single-choice shortcut as for companies: exactly one real account after the default
        // gets selected automatically.
        if(list.size() == 2)
        {
            ddlAccount.setSelectedItem(1);
        }
    }

    /**
     * Checks the fields in screen order and stops at the first failure, showing one message and
     * returning false. A company with SID 0 or an account with Code 0 counts as not chosen, just
     * like a null selection.
     */
    private boolean validateData()
    {
        if(ddlCompany.getSelectedItem() == null)
        {
            showMessageBox("Company is required.");
            return false;
        }

        EMobileCompanyFull mobileCompanyFull = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        if(mobileCompanyFull.SID == 0)
        {
            showMessageBox("Company is required.");
            return false;
        }

        if(ddlAccount.getSelectedItem() == null)
        {
            showMessageBox("Account is required.");
            return false;
        }

        EMobileMasterFull mobileMasterFull = (EMobileMasterFull)ddlAccount.getSelectedItem();
        if(mobileMasterFull.Code == 0)
        {
            showMessageBox("Account is required.");
            return false;
        }

        if(dtpFromDate.getText().toString().isEmpty())
        {
            showMessageBox("From date is required.");
            return false;
        }

        if(!dtpFromDate.validateDate())
        {
            showMessageBox("From date is not valid.");
            return false;
        }

        if(dtpToDate.getText().toString().isEmpty())
        {
            showMessageBox("To date is required.");
            return false;
        }

        if(!dtpToDate.validateDate())
        {
            showMessageBox("To date is not valid.");
            return false;
        }

        return true;
    }

    /**
     * `url` is the base address that HttpAsyncTask confirmed. The report task expects three
     * parameters in this order: endpoint, user info and the serialized body. It reads the first to
     * pick a timeout and keeps the last as the request to save.
     */
    private void generateReportOnline(String url) throws JSONException
    {
        EMobileCompanyFull mobileCompanyFull = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        EMobileMasterFull partyMaster = (EMobileMasterFull)ddlAccount.getSelectedItem();

        AccountLedgerRequest request = new AccountLedgerRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = mobileCompanyFull.SID;
        request.AccountCode = partyMaster.Code;
        // Each picked date D is sent as "D 00:00:00", so both ends of the range carry a midnight
        // time.
        request.FromDateString = dtpFromDate.getDateString() + " 00:00:00";
        request.ToDateString = dtpToDate.getDateString() + " 00:00:00";

        String fullContextPath = url + "/AccountLedgerReport";
        String userInfo = cache.getUserInfo();
        String requestInString = serializeData(request);

        HttpAsyncTaskForReport httpAsyncTaskForData = new HttpAsyncTaskForReport(this);
        httpAsyncTaskForData.execute(new String[] { fullContextPath, userInfo, requestInString });
    }

    /**
     * Lists saved reports of type 7, the same type that saveOfflineReport writes.
     */
    private void listOfflineReports(long userID) throws Exception
    {
        List<EMobileReport> list = reports.list(userID, (byte)7);
        if(list == null)
        {
            list = new ArrayList<EMobileReport>();
        }

        // When nothing is saved, one placeholder row is shown whose FilePath holds the message
        // text.
        if(list.size() <= 0)
        {
            EMobileReport report = new EMobileReport();
            report.FilePath = "No offline report found.";
            list.add(report);
        }

        adapter = new OfflineReportAdapter(this, list);
        lstReport.setAdapter(adapter);

        lstReport.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                try
                {
                    EMobileReport mobileReport = adapter.getItem(i);
                    txtFilter.setText(mobileReport.FilterText);

                    // A row with empty filter text clears the tag, so generateReportOffline treats
                    // it as no selection.
                    if(mobileReport.FilterText.equalsIgnoreCase(""))
                    {
                        lstReport.setTag(null);
                    }
                    else
                    {
                        lstReport.setTag(mobileReport);
                    }
                }
                catch(Exception exception)
                {
                    LogHelper.writeLog(exception);
                    showMessageBox(exception.getMessage());
                }
            }
        });

        // Clears any selection left from the previous list, so a row from an old adapter can't be
        // opened after a reload.
        lstReport.setTag(null);
        txtFilter.setText("");
    }

    /**
     * Stores the raw request and response as a type 7 report keyed by user, company and account
     * code. It returns the path from reports.save, or "" when the response has no ledger, in which
     * case nothing is saved.
     */
    private String saveOfflineReport(String requestToServer, String responseFromServer, AccountLedgerResponse response) throws Exception
    {
        if(response != null && response.AccountLedger != null)
        {
            // Builds a four-line summary (company, account, from, to) from the server's answer
            // rather than the screen fields; the offline list shows it as the filter text.
            String filterText = String.format("Company: %s \nAccount: %s \nFrom: %s \nTo: %s",
                    response.AccountLedger.CompanyName, response.AccountLedger.AccountName,
                    response.AccountLedger.FromDateString, response.AccountLedger.ToDateString);
            EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
            EMobileMasterFull masterFull = (EMobileMasterFull)ddlAccount.getSelectedItem();

            EMobileReport record = new EMobileReport();
            record.Type = 7;
            record.FilterField1 = masterFull.Code;
            record.FilterText = filterText;
            record.Request = requestToServer;
            record.Response = responseFromServer;

            return reports.save(cache.getUserId(), company.SID, record);
        }

        return "";
    }

    /**
     * The tag is set only by tapping a listed report whose filter text isn't empty, so a null tag
     * means no usable selection.
     */
    private void generateReportOffline() throws Exception
    {
        if(lstReport.getTag() == null)
        {
            showMessageBox("Select offline report to show.");
            return;
        }

        EMobileReport report = (EMobileReport)lstReport.getTag();
        showReport(false, report.FilePath);
    }

    /**
     * Mode travels as the string "true" for a freshly fetched report or "false" for one reopened
     * offline. SID reflects the company currently selected on this screen, not the one stored with
     * the report.
     */
    private void showReport(boolean mode, String filePath)
    {
        Intent intent1 = new Intent(this, AccountLedgerDataActivity.class);
        intent1.putExtra("Mode", String.valueOf(mode));
        intent1.putExtra("FilePath", filePath);
        intent1.putExtra("SID", String.valueOf(SID));
        navigateFromRightToLeft(intent1, false);
    }

    /**
     * Posts the ledger request in the background behind a modal progress dialog, then saves and
     * opens the result on the UI thread.
     */
    class HttpAsyncTaskForReport extends AsyncTask<String, Void, TaskResult>
    {
        Context         context;
        ProgressDialog  progressDialog;

        public HttpAsyncTaskForReport(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the user can't dismiss the dialog while the request runs; it is
            // closed only in onPostExecute's finally.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params)
        {
            TaskResult taskResult = null;

            try
            {
                taskResult = new TaskResult();

                // The timeout is looked up per endpoint URL, which is params[0].
                int timeOut = Configuration.getTimeOut(context, params[0]);
                HttpResult result = ServiceHelper.doHttpPost(context,
                        timeOut, params);

                if(result.Status == 0)
                {
                    // The last parameter is the serialized request body; it is kept so it can be
                    // stored next to the response.
                    taskResult.Request = params[params.length - 1];
                    taskResult.Response = result.Message;
                    taskResult.Status = result.Status;
                    taskResult.Message = "Report generated successfully.";
                }
                else
                {
                    taskResult.Status = result.Status;
                    taskResult.Message = result.Message;
                }
            }
            catch(Exception exception)
            {
                // Any exception becomes Status 1, a non-zero failure that onPostExecute logs and
                // shows instead of saving.
                taskResult.Status = 1;
                taskResult.Message = exception.getMessage();
            }

            return taskResult;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult)
        {
            super.onPostExecute(taskResult);

            try
            {
                // Status 0 means the post succeeded. The body is deserialized, saved, and the
                // returned path opened in online mode, in that order, because showReport needs the
                // saved file's path.
                if (taskResult.Status == 0)
                {
                    AccountLedgerResponse response = deserializeData(taskResult.Response,
                            AccountLedgerResponse.class);

                    String filePath = saveOfflineReport(taskResult.Request, taskResult.Response, response);
                    showReport(true, filePath);
                }
                else
                {
                    // Failures are logged with level 2 and their message shown; nothing is saved
                    // in this case.
                    LogHelper.writeLog(taskResult.Message, 2);
                    showMessageBox(taskResult.Message);
                }
            }
            catch(Exception exception)
            {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
            finally
            {
                // Dismissal sits in finally so the dialog closes even when deserializing or saving
                // throws.
                if(progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Probes the data services before a report is requested. Key holds the base URL that answered
     * usably, or "" when none did; Value holds that HttpResult or null.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx>
    {
        Context        context;
        ProgressDialog progressDialog;

        public HttpAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params)
        {
            EKeyValuePairEx keyValuePairEx = null;

            try
            {
                keyValuePairEx = new EKeyValuePairEx();
                TestConnectionRequest request = new TestConnectionRequest();
                // The device's console identifier is sent so the server can reject unknown
                // installations with INVALID_IDENTIFIER_CODE.
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String requestInString = serializeData(request);

                // The service chosen with flag true is tried first; only a non-zero HTTP status
                // leads to the second service.
                String url = Configuration.getDataService(AccountLedgerFilterActivity.this, true);
                String fullURL = url + "/Test";
                // This timeout, derived from the first service's URL, is reused for the second
                // service's call.
                int timeOut = Configuration.getTimeOut(context, fullURL);
                HttpResult result = ServiceHelper.doHttpPost(context, timeOut,
                        new String[]{fullURL, null, requestInString});

                if (result.Status == 0)
                {
                    try
                    {
                        TestConnectionResponse response = deserializeData(result.Message,
                                TestConnectionResponse.class);

                        // A null parse result is replaced with a default response so the Code
                        // comparisons below can't throw.
                        if (response == null)
                        {
                            response = new TestConnectionResponse();
                        }
                        // These two codes mean the server answered but refused the request. Key
                        // stays "" while Value keeps the result, so onPostExecute can show the
                        // server's message instead of a generic one.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE ||
                                response.Code == Constants.PROXY_TIMEOUT_CODE)
                        {
                            keyValuePairEx.Key = "";
                            keyValuePairEx.Value = result;
                        }
                        else
                        {
                            keyValuePairEx.Key = url;
                            keyValuePairEx.Value = result;
                        }
                    }
                    catch (JSONException e)
                    {
                        // A body that can't be parsed counts as no connection, and the second
                        // service is not tried in this case.
                        keyValuePairEx.Key = "";
                        keyValuePairEx.Value = null;
                    }
                }
                else
                {
                    // Primary data service unreachable, try the secondary one
                    url = Configuration.getDataService(AccountLedgerFilterActivity.this, false);
                    fullURL = url + "/Test";
                    HttpResult result2 = ServiceHelper.doHttpPost(context, timeOut,
                            new String[]{fullURL, null, requestInString});

                    if(result2.Status == 0)
                    {
                        // Parsing here has no separate JSONException handler; a failure falls to
                        // the outer catch, which gives the same empty result.
                        TestConnectionResponse response = deserializeData(result2.Message,
                                TestConnectionResponse.class);

                        if (response == null)
                        {
                            response = new TestConnectionResponse();
                        }
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE ||
                                response.Code == Constants.PROXY_TIMEOUT_CODE)
                        {
                            keyValuePairEx.Key = "";
                            keyValuePairEx.Value = result2;
                        }
                        else
                        {
                            keyValuePairEx.Key = url;
                            keyValuePairEx.Value = result2;
                        }
                    }
                    else
                    {
                        // Both services failed at the HTTP level, so the result signals "Could not
                        // connect" in onPostExecute.
                        keyValuePairEx.Key = "";
                        keyValuePairEx.Value = null;
                    }
                }
            }
            catch (Exception exception)
            {
                keyValuePairEx.Key = "";
                keyValuePairEx.Value = null;
            }

            return keyValuePairEx;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result)
        {
            super.onPostExecute(result);

            // The dialog is closed before the result is handled, so the report task can open its
            // own dialog next.
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            try
            {
                // Every branch of doInBackground assigns Key; an empty Key means stop here, and
                // any other value is the base URL to use.
                if (result.Key.isEmpty())
                {
                    if(result.Value == null)
                    {
                        showMessageBox("Could not connect to server.");
                    }
                    else
                    {
                        // The stored HttpResult is parsed again to reach the server's Status and
                        // Message fields.
                        HttpResult httpResult = (HttpResult)result.Value;
                        TestConnectionResponse response = deserializeData(httpResult.Message,
                                TestConnectionResponse.class);
                        if(response == null)
                        {
                            response = new TestConnectionResponse();
                        }
                        // Throwing sends the server's message through the catch below, which logs
                        // it and shows it.
                        if (!response.Status &&
                                (response.Code == Constants.INVALID_IDENTIFIER_CODE))
                        {
                            throw new Exception(response.Message);
                        }
                        if (!response.Status &&
                                (response.Code == Constants.PROXY_TIMEOUT_CODE))
                        {
                            throw new Exception(response.Message);
                        }
                    }
                }
                else
                {
                    // Chains straight into the report request, using the service that passed the
                    // probe.
                    generateReportOnline(result.Key);
                }
            }
            catch (Exception exception)
            {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }
    }
}
