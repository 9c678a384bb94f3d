/*
 * Lets the user produce an amount-receivable report, either live from a server or from a saved
 * copy, on a two-tab screen. On the online tab the button first validates the company, party group
 * and date, then HttpAsyncTask tests a primary data service and, failing that, a secondary one. A
 * working base URL goes to generateReportOnline, which starts HttpAsyncTaskForReport. Its response
 * is saved through the MobileReports object as an offline report of type 3, and the saved path
 * opens AmountReceivableDataActivity. On the offline tab the saved type-3 reports are listed, and
 * a picked row is kept as the list's tag until the button opens it.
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

import requests.AmountReceivableRequest;
import requests.TestConnectionRequest;

import responses.AmountReceivableResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;

public class AmountReceivableFilterActivity extends ActivityBase
{
    /**
     * Holds "Online" at index 0 and "Offline" at index 1, in the order onCreate adds them; the
     * generate button branches on this index.
     */
    TabHost tabHost;
    DropDownListEx ddlCompany;
    DropDownListEx ddlAccountGroup;
    DateTimePickerEx dtpReportDate;
    TextView lblRefresh;
    /**
     * Its tag holds the picked EMobileReport, or null when no usable row is picked;
     * generateReportOffline reads the tag to decide what to open.
     */
    ListViewEx lstReport;
    TextView txtFilter;
    Button btnGenerateReport;

    /**
     * Created in loadData and released in onDestroy; it both lists and saves the offline reports.
     */
    MobileReports bal;
    OfflineReportAdapter adapter;

    /**
     * Rebuilds the offline list each time the "Offline" tab becomes current, so reports saved by
     * an online run show up; switching to "Online" does nothing.
     */
    TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener()
    {
        @Override
        public void onTabChanged(String tabId)
        {
            try
            {
                if (tabId.equalsIgnoreCase("Offline"))
                {
                    listOfflineReports(cache.getUserId());
                }
            }
            catch(Exception e)
            {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Lets the user reload the offline list by hand without switching tabs.
     */
    View.OnClickListener lblRefreshClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                listOfflineReports(cache.getUserId());
            }
            catch (Exception e)
            {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    View.OnClickListener btnGenerateClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                // Tab 1 is the offline tab
                if(tabHost.getCurrentTab() == 1)
                {
                    generateReportOffline();
                }
                else
                {
                    // The report request is not sent here: it starts only after HttpAsyncTask has
                    // found a reachable data service and calls generateReportOnline with its URL.
                    if (!validateData())
                    {
                        return;
                    }

                    // The three null arguments are never read, because doInBackground builds its
                    // own request parameters.
                    new HttpAsyncTask(AmountReceivableFilterActivity.this).execute(null, null, null);
                }
            }
            catch(Exception e)
            {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Refills the party-group list for the chosen company; with no selection, company id 0 is
     * passed, which gives a default entry with an empty name.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            try
            {
                EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
                if (company != null)
                {
                    loadPartyGroups(cache.getUserId(),company.SID);
                }
                else
                {
                    loadPartyGroups(cache.getUserId(),0);
                }
            }
            catch (Exception e)
            {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    @Override
    public void onDestroy()
    {
        try
        {
            super.onDestroy();

            // The null check covers an onCreate that failed before loadData created the report
            // store.
            if(bal != null)
            {
                bal.destroy();
            }
        }
        catch (Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Two presses within BACK_PRESS_DELAY milliseconds close the screen. The time is stored on
     * every press, so a late second press only starts a new window. Example with a delay of D:
     * presses at t and t+D-1 close the screen, while presses at t and t+D only show the toast.
     */
    @Override
    public void onBackPressed()
    {
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis())
        {
            super.close();
        }
        else
        {
            showMessageToast("Press BACK again to exit",false);
        }

        backPressed = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState,R.layout.acc_amount_receivable_filter_screen);

            tabHost = (TabHost)findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(onTabChangeListener);
            // A TabHost taken from the layout by id must have setup() called before addTab, or
            // adding tabs fails.
            tabHost.setup();

            TabHost.TabSpec onlineTab = tabHost.newTabSpec("Online");
            onlineTab.setIndicator("Online");
            onlineTab.setContent(R.id.online_tab);

            TabHost.TabSpec offlineTab = tabHost.newTabSpec("Offline");
            offlineTab.setIndicator("Offline");
            offlineTab.setContent(R.id.offline_tab);

            tabHost.addTab(onlineTab);
            tabHost.addTab(offlineTab);

            ddlCompany = (DropDownListEx)findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);

            ddlAccountGroup = (DropDownListEx)findViewById(R.id.ddlAccountGroup);
            dtpReportDate = (DateTimePickerEx)findViewById(R.id.dtpReportDate);

            lblRefresh = (TextView)findViewById(R.id.lblRefresh);
            lblRefresh.setOnClickListener(lblRefreshClickListener);

            lstReport = (ListViewEx)findViewById(R.id.lstReport);
            // Single choice keeps one offline row highlighted, which matches the single report
            // kept in the list's tag.
            lstReport.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            txtFilter = (TextView)findViewById(R.id.txtFilter);

            btnGenerateReport = (Button)findViewById(R.id.btnGenerateReport);
            btnGenerateReport.setOnClickListener(btnGenerateClickListener);

            // Runs last because loading companies fills ddlCompany, which must already be found
            // above.
            loadData();
        }
        catch (Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void loadData() throws Exception
    {
        // The report store must exist before any tab change or refresh calls listOfflineReports,
        // which uses it.
        bal = new MobileReports(this);

        loadCompanies(cache.getUserId());
    }

    /**
     * Fetches the user's companies through a short-lived helper that is destroyed in finally, even
     * when listing throws. A null result becomes an empty list. A default placeholder is then put
     * at index 0. If exactly one real company exists, it is preselected. Example: the service
     * returns [A], the list becomes [placeholder, A], its size is 2, and index 1 (A) is selected.
     */
    private void loadCompanies(long userId) throws Exception
    {
        MobileCompanyFull MobileCompany = null;
        List<EMobileCompanyFull> companies;
        try
        {
            MobileCompany = new MobileCompanyFull(this);

            companies = MobileCompany.listCompany(userId);
        }
        finally
        {
            if (MobileCompany != null)
            {
                MobileCompany.destroy();
            }
        }

        if (companies == null)
        {
            companies = new ArrayList<EMobileCompanyFull>();
        }

        companies.add(0, getDefaultCompanyDataObject());

        ArrayAdapterEx<EMobileCompanyFull> companyAdapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, companies, null);

        ddlCompany.setAdapter(companyAdapter, companies);

        if (companies.size() == 2)
        {
            ddlCompany.setSelectedItem(1);
        }
    }

    /**
     * Same fetch-and-destroy pattern as loadCompanies, for party groups of one company. A default
     * entry is put at index 0, named "All" when companyId is positive and "" otherwise. The list
     * therefore always holds at least that entry, and index 0 is selected. Example: companyId 5
     * with groups [G1, G2] becomes [All, G1, G2] with "All" selected.
     */
    private void loadPartyGroups(long userId, long companyId) throws Exception
    {
        MobileMasterFull MobileMaster = null;
        List<EMobileMasterFull> partyGroups;
        try
        {
            MobileMaster = new MobileMasterFull(this);

            partyGroups = MobileMaster.listPartyGroups(userId, companyId);
        }
        finally
        {
            if (MobileMaster != null)
            {
                MobileMaster.destroy();
            }
        }

        if (partyGroups == null)
        {
            partyGroups = new ArrayList<EMobileMasterFull>();
        }

        EMobileMasterFull mobileMasterFull = getDefaultMasterDataObject();
        String deafultAlias = "";
        if (companyId > 0)
        {
            deafultAlias = "All";
        }
        mobileMasterFull.Name = deafultAlias;
        partyGroups.add(0, mobileMasterFull);

        ArrayAdapterEx<EMobileMasterFull> partyAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, partyGroups, "Alias");

        ddlAccountGroup.setAdapter(partyAdapter, partyGroups);

        if (partyGroups.size() > 0)
        {
            ddlAccountGroup.setSelectedItem(0);
        }
    }

    /**
     * Checks run in order, and the first failure shows its message and returns false. A company
     * whose SID is 0 counts as missing, like no selection. The party group is checked only for
     * null, so the default first entry passes. The date must be non-empty and also pass the
     * picker's own validateDate.
     */
    private boolean validateData()
    {
        if (ddlCompany.getSelectedItem() == null)
        {
            showMessageBox("Company is required.");
            return false;
        }
        else
        {
            EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
            if (company.SID == 0)
            {
                showMessageBox("Company is required.");
                return false;
            }
        }



        if (ddlAccountGroup.getSelectedItem() == null)
        {
            showMessageBox("Party is required.");
            return false;
        }

        if (dtpReportDate.getText().toString().isEmpty())
        {
            showMessageBox("Status date is required.");
            return false;
        }

        if (!dtpReportDate.validateDate())
        {
            showMessageBox("Status date is not valid.");
            return false;
        }

        return true;
    }

    /**
     * Builds the request from the current selections and posts it in the background. The date text
     * gets a midnight time added: picker text "d" becomes "d 00:00:00". The parameter order (URL,
     * cookies, body) matters: the task takes the timeout from the first element and saves the last
     * as the stored request.
     */
    private void generateReportOnline(String dataService) throws JSONException
    {
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        EMobileMasterFull masterData =  (EMobileMasterFull)ddlAccountGroup.getSelectedItem();

        AmountReceivableRequest request = new AmountReceivableRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = company.SID;
        request.GroupCode = masterData.Code;
        request.ReportDateString = String.format("%s 00:00:00", dtpReportDate.getText().toString());

        String reportUrl = dataService + "/AmountReceivableReport";
        String cookies = cache.getUserInfo();
        String data = serializeData(request);
        AmountReceivableFilterActivity.HttpAsyncTaskForReport httpAsyncTask = new AmountReceivableFilterActivity.HttpAsyncTaskForReport(this);
        httpAsyncTask.execute(reportUrl, cookies, data);
    }

    private void listOfflineReports(long userId) throws Exception
    {
        // Type 3 matches the Type that saveOfflineReport writes, so only amount-receivable reports
        // are listed.
        List<EMobileReport> offlineReports =  bal.list(userId, (byte) 3);

        if (offlineReports == null)
        {
            offlineReports = new ArrayList<EMobileReport>();
        }

        // An empty result gets one placeholder row with the message in FilePath, so the list never
        // shows blank.
        if (offlineReports.size() <= 0)
        {
            EMobileReport emptyReport = new EMobileReport();
            emptyReport.FilePath = "No offline report found.";
            offlineReports.add(emptyReport);
        }

        adapter = new OfflineReportAdapter(this, offlineReports);
        lstReport.setAdapter(adapter);
        lstReport.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    EMobileReport item = adapter.getItem(position);
                    txtFilter.setText(item.FilterText);

                    // Only rows with filter text become the tag, so a row without it, like the
                    // empty-list placeholder, cannot be opened.
                    if(item.FilterText.equalsIgnoreCase(""))
                    {
                        lstReport.setTag(null);
                    }
                    else
                    {
                        lstReport.setTag(item);
                    }
                }
                catch (Exception e)
                {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        });

        // Clears any row picked from an earlier listing, because the adapter and its rows have
        // just been replaced.
        lstReport.setTag(null);
        txtFilter.setText("");
    }

    /**
     * Returns "" without saving when the response or its AmountReceivable part is null. Otherwise
     * it builds a three-line filter summary from the server's names and date, tags the report with
     * the party-group code, and saves it under the user and the selected company. The return value
     * is the path the store reports.
     */
    private String saveOfflineReport(String request, String response, AmountReceivableResponse accountsReceivableResponse) throws Exception
    {
        if (accountsReceivableResponse == null || accountsReceivableResponse.AmountReceivable == null)
        {
            return "";
        }

        String filter = String.format("Company: %s \nParty Group: %s \nReport Date: %s ", accountsReceivableResponse.AmountReceivable.CompanyName, accountsReceivableResponse.AmountReceivable.AccountGroupName, accountsReceivableResponse.AmountReceivable.ReportDateString);

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        EMobileMasterFull partyGroup = (EMobileMasterFull)ddlAccountGroup.getSelectedItem();

        EMobileReport offlineReport = new EMobileReport();
        offlineReport.Type = 3;
        offlineReport.FilterField1 = partyGroup.Code;
        offlineReport.FilterText = filter;
        offlineReport.Request = request;
        offlineReport.Response = response;

        String filePath = bal.save(cache.getUserId(),company.SID,offlineReport);
        return filePath;
    }

    /**
     * Needs a row picked in the offline list; without one, the user is told to pick one and
     * nothing opens.
     */
    private void generateReportOffline() throws Exception
    {
        if(lstReport.getTag() == null)
        {
            showMessageBox("Select offline report to show.");
            return;
        }

        EMobileReport offlineReport = (EMobileReport)lstReport.getTag();

        showReport(false, offlineReport.FilePath);
    }

    /**
     * All extras are sent as strings: Mode is "true" or "false", and SID comes from the company
     * currently picked in the drop-down, not from the saved report.
     */
    private void showReport(boolean isOnline, String filePath)
    {
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        Intent registerScreen = new Intent(this, AmountReceivableDataActivity.class);
        registerScreen.putExtra("Mode", String.valueOf(isOnline));
        registerScreen.putExtra("FilePath", filePath);
        registerScreen.putExtra("SID", String.valueOf(company.SID));
        navigateFromRightToLeft(registerScreen, false);
    }

    /**
     * Expects params of URL, cookies and body; it posts them, then saves and opens the result on
     * the UI thread.
     */
    class HttpAsyncTaskForReport extends AsyncTask<String, Void, TaskResult>
    {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForReport(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A modal dialog that cannot be cancelled keeps the user from changing selections
            // while the request runs; saveOfflineReport reads those selections afterwards.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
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

                // The timeout is looked up per URL, so it depends on which endpoint is called.
                int timeOut = Configuration.getTimeOut(context, params[0]);
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, params);

                // Status 0 means the post succeeded. Only then are the body sent (the last param)
                // and the raw response kept for saving.
                if(httpResult.Status == 0)
                {
                    taskResult.Request = params[params.length-1];
                    taskResult.Response = httpResult.Message;
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = "Report generated successfully.";
                }
                else
                {
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = httpResult.Message;
                }
            }
            catch (Exception e)
            {
                // Any exception is turned into status 1 with its message, so onPostExecute shows
                // it instead of crashing.
                taskResult.Status = 1;
                taskResult.Message = e.getMessage();
            }

            return taskResult;
        }

        @Override
        protected void onPostExecute(TaskResult result)
        {
            super.onPostExecute(result);

            try
            {
                if(result.Status == 0)
                {
                    AmountReceivableResponse accountsReceivableResponse = deserializeData(result.Response, AmountReceivableResponse.class);

                    // Saving comes before opening, so the data screen gets the stored file path;
                    // it is "" when the response had no report data.
                    String filePath = saveOfflineReport(result.Request, result.Response, accountsReceivableResponse);

                    showReport(true,filePath);
                }
                else
                {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            }
            catch (Exception e)
            {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
            finally
            {
                // Dismissed in finally so the dialog closes even when parsing or saving throws.
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Finds a reachable data service before the report is requested. The result's Key is the
     * working base URL, or "" on failure. Value holds the test HttpResult when the server
     * answered, or null when it could not be reached or parsed.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx>
    {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTask (Context context)
        {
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
            EKeyValuePairEx keyValuePair = null;
            String dataService = "";
            try
            {
                keyValuePair = new EKeyValuePairEx();

                TestConnectionRequest testConnectionRequest = new TestConnectionRequest();
                // The test request carries the device's console identifier, which the server can
                // reject with INVALID_IDENTIFIER_CODE.
                testConnectionRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String data = serializeData(testConnectionRequest);

                dataService = Configuration.getDataService(AmountReceivableFilterActivity.this, true);
                // The timeout is worked out once from the primary /Test URL and reused for the
                // secondary service.
                int timeOut = Configuration.getTimeOut(context, dataService + "/Test");

                // No cookies are sent for the connection test; the array follows the URL, cookies,
                // body order that doHttpPost takes.
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{dataService + "/Test", null, data});
                if (httpResult.Status == 0)
                {
                    try
                    {
                        TestConnectionResponse testConnectionResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (testConnectionResponse == null)
                        {
                            testConnectionResponse = new TestConnectionResponse();
                        }

                        // These two codes mean the server answered but refused. Key stays "" while
                        // the HttpResult is kept, so onPostExecute can show the server's message.
                        // Any other code counts as a usable service.
                        if (testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE)
                        {
                            keyValuePair.Key = "";
                            keyValuePair.Value = httpResult;
                        }
                        else
                        {
                            keyValuePair.Key = dataService;
                            keyValuePair.Value = httpResult;
                        }
                    }
                    catch (JSONException e)
                    {
                        keyValuePair.Key = "";
                        keyValuePair.Value = null;
                    }
                }
                else
                {
                    // Fall back to the secondary data service
                    dataService = Configuration.getDataService(AmountReceivableFilterActivity.this, false);
                    httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{dataService + "/Test", null, data});
                    // A parse failure here falls through to the outer catch, which also marks the
                    // service as unreachable.
                    if (httpResult.Status == 0)
                    {
                        TestConnectionResponse testConnectionResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (testConnectionResponse == null)
                        {
                            testConnectionResponse = new TestConnectionResponse();
                        }

                        if (testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE)
                        {
                            keyValuePair.Key = "";
                            keyValuePair.Value = httpResult;
                        }
                        else
                        {
                            keyValuePair.Key = dataService;
                            keyValuePair.Value = httpResult;
                        }
                    }
                    else
                    {
                        keyValuePair.Key = "";
                        keyValuePair.Value = null;
                    }
                }
            }
            catch (Exception e)
            {
                keyValuePair.Key = "";
                keyValuePair.Value = null;
            }

            return keyValuePair;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx keyValuePair)
        {
            super.onPostExecute(keyValuePair);

            // The dialog is closed before branching, so it is gone before a message box or the
            // next task's dialog appears.
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            try
            {
                if (keyValuePair.Key.isEmpty())
                {
                    if (keyValuePair.Value == null)
                    {
                        showMessageBox("Could not connect to server.");
                    }
                    else
                    {
                        HttpResult httpResult = (HttpResult) keyValuePair.Value;
                        // The kept test reply is parsed again to recover the refusal code and
                        // message sent by the server.
                        TestConnectionResponse testConnectionResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);

                        if (testConnectionResponse == null)
                        {
                            testConnectionResponse = new TestConnectionResponse();
                        }

                        // For the two refusal codes, the server's message is thrown and shown by
                        // the catch below. Any other combination ends silently without a report.
                        if (!testConnectionResponse.Status)
                        {
                            if (testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE)
                            {
                                throw new Exception(testConnectionResponse.Message);
                            }
                            else if (testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE)
                            {
                                throw new Exception(testConnectionResponse.Message);
                            }
                        }
                    }
                }
                else
                {
                    // Only a non-empty Key reaches this point, and it is used as the base URL for
                    // the report request.
                    generateReportOnline(keyValuePair.Key);
                }
            }
            catch (Exception e)
            {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }
}
