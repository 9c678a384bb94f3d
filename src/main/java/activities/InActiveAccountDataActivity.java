/*
 * Lists inactive accounts read from a JSON file named by the "FilePath" extra, shows their count
 * and signed total, and can share the list as a PDF. loadData creates bal and deserializes the
 * file, and populateReport replaces missing parts with empty ones before filling the views and the
 * adapter. Tapping a row runs two background tasks in turn: one finds a reachable data service,
 * and the other posts a bill-reference request for that account and, on success, opens
 * BillsReceivableDrill with the reply. The "Mode" extra chooses the menu and the online/offline
 * wording, and "SID" supplies the company id at every step.
 */
package activities;

import adapters.InActiveAccountsAdapter;

import aloof.peddle.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import business.Configuration;
import business.MobileCompanyFull;
import business.MobileReports;

import com.google.android.gms.ads.AdSize;

import controls.ListViewEx;

import entities.EMobileCompanyFull;
import entities.EMobileInactiveAccount;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

import requests.BillReferenceRequest;
import requests.TestConnectionRequest;

import responses.InactiveAccountResponse;

import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class InActiveAccountDataActivity extends ActivityBase {

    /**
     * Created in loadData, used for file loading and PDF creation, and destroyed in onDestroy.
     */
    MobileReports bal;
    TextView lblTotalAmount, lblCount;
    ListViewEx lstData;

    /**
     * The click listener reads the tapped row's account from this adapter.
     */
    InActiveAccountsAdapter adapter;
    /**
     * Set in populateReport and never null after it, because missing parts are defaulted there.
     */
    EMobileInactiveAccount report;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (bal != null)
                bal.destroy();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        super.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Boolean.parseBoolean is true only for "true" in any letter case, so an absent or other
        // "Mode" value picks report_action_menu_1.
        if (Boolean.parseBoolean(getIntent().getStringExtra("Mode")))
            menuInflater.inflate(R.menu.report_action_menu, menu);
        else
            menuInflater.inflate(R.menu.report_action_menu_1, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                // Both entries show the same mode text; for example, a "Mode" of "true" gives "You
                // are seeing ONLINE report.", and the method returns before optionMenuClick.
                case R.id.online_menu:
                    showMessageBox(String.format("You are seeing %s report.", Boolean.parseBoolean(getIntent().getStringExtra("Mode")) ? "Online".toUpperCase() : "Offline".toUpperCase()));
                    return true;
                case R.id.offline_menu:
                    showMessageBox(String.format("You are seeing %s report.", Boolean.parseBoolean(getIntent().getStringExtra("Mode")) ? "Online".toUpperCase() : "Offline".toUpperCase()));
                    return true;

            }
            // Every other id, share entries included, goes to optionMenuClick, which handles its
            // own errors.
            optionMenuClick(item.getItemId());
            return true;
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.acc_inactive_accounts_data_screen);
            // Loads a smart banner into adContainer with the bills-receivable ad unit id.
            super.loadAds(findViewById(R.id.adContainer), R.string.bills_receivable_screen_ad_unit_id, AdSize.SMART_BANNER);

            lblTotalAmount = (TextView) findViewById(R.id.lblTotalAmount);
            lblCount = (TextView) findViewById(R.id.lblCount);

            lstData = (ListViewEx) findViewById(R.id.lstData);

            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void loadData() throws Exception {
        bal = new MobileReports(this);

        InactiveAccountResponse inactiveAccountResponse = null;
        String dataFile = getIntent().getStringExtra("FilePath");
        // With no path, or an empty one, the response stays null and populateReport shows an empty
        // list.
        if (dataFile != null && !dataFile.isEmpty()) {
            String jsonData = bal.load(dataFile);
            inactiveAccountResponse = deserializeData(jsonData, InactiveAccountResponse.class);
        }

        populateReport(inactiveAccountResponse);
    }

    private void populateReport(InactiveAccountResponse r) {

        // The three checks make sure no later line meets a null response, account or list; a
        // missing file therefore gives a count of 0.
        if (r == null)
            r = new InactiveAccountResponse();
        if (r.InactiveAccount == null)
            r.InactiveAccount = new EMobileInactiveAccount();
        if (r.InactiveAccount.Accounts == null)
            r.InactiveAccount.Accounts = new ArrayList<>();

        report = r.InactiveAccount;

        MobileCompanyFull mobileCompanyFull = new MobileCompanyFull(this);
        long companyID = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull eMobileCompanyFull = mobileCompanyFull.getCompany(cache.getUserId(), companyID);

        // A negative total is shown as its absolute value with " Dr."; for example, -250 becomes
        // the rounded 250 followed by " Dr.", while zero and positive totals get " Cr.".
        if (report.TotalAmount < 0)
            lblTotalAmount.setText(Utility.roundOff3Decimal(eMobileCompanyFull.CountryCode, (report.TotalAmount * -1)) + " Dr.");
        else
            lblTotalAmount.setText(Utility.roundOff3Decimal(eMobileCompanyFull.CountryCode, report.TotalAmount) + " Cr.");
        lblCount.setText(String.valueOf(r.InactiveAccount.Accounts.size()));

        adapter = new InActiveAccountsAdapter(this, report.Accounts, eMobileCompanyFull.CountryCode);
        lstData.setAdapter(adapter);
        // The listener is a field initialized when the activity is constructed, so it already
        // exists by the time onCreate runs.
        lstData.setOnItemClickListener(onItemClickListener);
    }

    /**
     * A row tap starts the chain below with the account's code: getInactiveAccountData tests the
     * data service, a reachable service leads to getReportsInventoryDataInfo, and its successful
     * reply opens BillsReceivableDrill.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The account Code is turned into a string here and parsed back to a long in
                // getReportsInventoryDataInfo.
                getInactiveAccountData(String.valueOf(adapter.getItem(position).Code));
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        public void getInactiveAccountData(String refCode) throws Exception {
            try {
                HttpAsyncTaskForBillReceivableData httpAsyncTaskForBillReceivableData = new HttpAsyncTaskForBillReceivableData(InActiveAccountDataActivity.this, refCode);
                // The three nulls are ignored; the connection test builds its own request.
                httpAsyncTaskForBillReceivableData.execute(new String[]{null, null, null});
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        // Called from the first task's onPostExecute with the base URL of whichever service
        // answered.
        private void getReportsInventoryDataInfo(String url, String refCode) throws JSONException {
            long companyID = Long.parseLong(getIntent().getStringExtra("SID"));
            BillReferenceRequest billReferenceRequest = new BillReferenceRequest();
            billReferenceRequest.CompanyID = companyID;
            // The "Date" extra is passed on verbatim as the status date string.
            billReferenceRequest.StatusDateString = getIntent().getStringExtra("Date");
            billReferenceRequest.RefCode = Long.parseLong(refCode);

            // The endpoint is appended to the base URL found by the connection test.
            url += "/BillReferenceDetails";
            String userInfo = cache.getUserInfo();
            String data = serializeData(billReferenceRequest);

            HttpAsyncTaskForInventoryReportData task = new HttpAsyncTaskForInventoryReportData(InActiveAccountDataActivity.this);
            // The arguments are the URL, the cached user info and the JSON body, in the same
            // positions doHttpPost receives in the test call.
            task.execute(new String[]{url, userInfo, data});
        }

        class HttpAsyncTaskForInventoryReportData extends AsyncTask<String, Void, TaskResult> {

            Context context;

            public HttpAsyncTaskForInventoryReportData(Context context) {
                this.context = context;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected TaskResult doInBackground(String... data) {
                TaskResult taskResult = null;
                try {
                    taskResult = new TaskResult();

                    // The timeout is looked up for this exact URL.
                    int timeOut = Configuration.getTimeOut(context, data[0]);
                    HttpResult result = ServiceHelper.doHttpPost(context, timeOut, data);

                    // Status 0 means success; the reply body arrives in result.Message and is
                    // moved to Response for the next screen.
                    if (result.Status == 0) {
                        taskResult.Status = result.Status;
                        taskResult.Response = result.Message;
                        taskResult.Message = "Report generated successfully.";
                    } else {
                        taskResult.Status = result.Status;
                        taskResult.Message = result.Message;
                    }

                } catch (Exception e) {
                    // Any exception becomes status 1 with its message, which onPostExecute then
                    // shows.
                    taskResult.Status = 1;
                    taskResult.Message = e.getMessage();
                }
                return taskResult;
            }

            @Override
            protected void onPostExecute(TaskResult taskResult) {
                super.onPostExecute(taskResult);
                try {
                    // A failed request opens nothing and shows its message.
                    if (taskResult.Status == 0) {
                        // The company id is passed on as the same "SID" string extra this activity
                        // received.
                        long companyID = Long.parseLong(getIntent().getStringExtra("SID"));
                        Intent i = new Intent(getApplicationContext(), BillsReceivableDrill.class);
                        i.putExtra("receivable_response", taskResult.Response);
                        i.putExtra("SID", String.valueOf(companyID));
                        navigateFromRightToLeft(i, false);
                    } else {
                        showMessageBox(taskResult.Message);
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        }

        class HttpAsyncTaskForBillReceivableData extends AsyncTask<String, Void, String> {

            Context context;
            ProgressDialog progressDialog;
            /**
             * The account code is carried from the tapped row to the second task.
             */
            String lblCode;
            /**
             * Set on the background thread and read in onPostExecute to decide whether to show an
             * error.
             */
            Exception error;

            public HttpAsyncTaskForBillReceivableData(Context context, String lblCode) {
                this.context = context;
                this.lblCode = lblCode;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... data) {
                String serviceURL = "";
                try {
                    TestConnectionRequest request = new TestConnectionRequest();
                    request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                    String requestData = serializeData(request);

                    // true selects the first service to test and false the fallback below.
                    String dataService = Configuration.getDataService(InActiveAccountDataActivity.this, true);
                    int timeOut = Configuration.getTimeOut(context, dataService + "/Test");
                    HttpResult result = ServiceHelper.doHttpPost(context, timeOut, new String[]{dataService + "/Test", null, requestData});

                    if (result.Status != 0) {
                        // Fall back to the secondary data service with the same timeout
                        dataService = Configuration.getDataService(InActiveAccountDataActivity.this, false);
                        result = ServiceHelper.doHttpPost(context, timeOut, new String[]{dataService + "/Test", null, requestData});

                        // When both tests fail, the empty URL is returned and no message is set.
                        if (result.Status != 0)
                            return serviceURL;
                    }

                    // Keeps the base URL, not the /Test URL, so the next request can append its
                    // own endpoint.
                    serviceURL = dataService;
                } catch (Exception e) {
                    // An unreachable service leaves the URL empty
                    LogHelper.writeLog(e);
                    error = e;
                }

                return serviceURL;
            }

            @Override
            protected void onPostExecute(String serviceURL) {
                super.onPostExecute(serviceURL);
                try {
                    // An empty URL means both tests failed or an exception occurred; only an
                    // exception shows a message.
                    if (error != null)
                        showMessageBox(error.getMessage());
                    // Only a non-empty URL starts the second request, carrying the tapped
                    // account's code.
                    if (!serviceURL.isEmpty()) {
                        String code = lblCode;
                        getReportsInventoryDataInfo(serviceURL, code);
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        }

    };

    /**
     * Print only shows a toast; the share entries build the PDF through shareReport.
     */
    private void optionMenuClick(int itemID) {
        try {
            switch (itemID) {
                case R.id.print:
                    showMessageToast("Coming soon...");
                    break;
                case R.id.email:
                    shareReport(itemID);
                    break;
                case R.id.whatsapp:
                    shareReport(itemID);
                    break;
                case R.id.whatsappb:
                    shareReport(itemID);
                    break;
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void shareReport(int itemId) throws Exception {
        // Create PDF
        MobileCompanyFull mobileCompanyFull = new MobileCompanyFull(this);
        long companyID = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull eMobileCompanyFull = mobileCompanyFull.getCompany(cache.getUserId(), companyID);

        // Uses bal and the report set during loading; the country code from the company lookup is
        // passed along.
        String dataFile = this.bal.createPdf(this.report, eMobileCompanyFull.CountryCode);

        switch (itemId) {
            case R.id.email:
                // Empty recipient, the subject "Inactive Accounts" and the body "PFA", with the
                // PDF attached.
                sendEmail("", "Inactive Accounts", "PFA", new File(dataFile));
                break;
            case R.id.whatsapp:
                sendWhatsApp(new File(dataFile));
                break;
            case R.id.whatsappb:
                sendWhatsAppB(new File(dataFile));
                break;
        }
    }

}
