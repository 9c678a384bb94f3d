/*
 * Shows a pending sale order summary passed in through the launching intent and lets the user
 * drill into one account's orders from the server. onCreate binds the views and calls loadData,
 * which reads the Mode, Data and SID extras and hands the summary to populateReport to fill the
 * totals and the list. Tapping a row starts HttpAsyncTask, which tests the primary data service
 * and falls back to the secondary one; when a service answers, its onPostExecute calls
 * generateReportOnline with that service's URL. That method posts a request built from the
 * summary's filters through HttpAsyncTaskForReport, whose result goes to showReport, which opens
 * PendingSaleOrderDataActivity1 with the returned data. The bal, data and adapter fields carry
 * state between these steps.
 */
package activities;

import adapters.PendingSaleOrderReportAllAccountsAdapter;

import aloof.peddle.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import business.Configuration;
import business.MobileCompanyFull;
import business.MobileReports;

import com.google.android.gms.ads.AdSize;

import controls.ListViewEx;

import entities.EKeyValuePairEx;
import entities.EMobileCompanyFull;
import entities.EMobileOrderProcessing;

import java.util.ArrayList;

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

public class PendingSaleOrderDataActivity extends ActivityBase {
    /**
     * Built in populateReport over the summary's Orders; the row click listener reads the tapped
     * row's AccountCode from it.
     */
    PendingSaleOrderReportAllAccountsAdapter adapter;
    /**
     * Created in loadData and destroyed in onDestroy; it stays null if onCreate threw before
     * loadData ran.
     */
    MobileReports bal;
    ImageView btnMode;
    ImageView btnMore;
    /**
     * Summary received in the Data extra; its date, status, unit type and order status filters are
     * reused for every drill-down request, and its StatusDateString is forwarded to the next
     * screen.
     */
    EMobileOrderProcessing data;
    TextView lblCount;
    TextView lblTotalBalance;
    TextView lblTotalQuantity;
    ListViewEx lstData;

    /**
     * Runs the report POST off the main thread. execute expects the service URL first, the user
     * info second and the request JSON last; a Status of 0 from the HTTP result counts as success.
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
            // The dialog is not cancelable, so the user cannot leave it while the request runs; it
            // is dismissed only in onPostExecute.
            ProgressDialog progressDialog = new ProgressDialog(this.context);
            this.progressDialog = progressDialog;
            progressDialog.setMessage("Generating the report. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            TaskResult taskResult = null;
            try {
                taskResult = new TaskResult();
                // The timeout is looked up by the URL in the first parameter.
                int timeOut = Configuration.getTimeOut(this.context, params[0]);
                HttpResult httpResult = ServiceHelper.doHttpPost(this.context, timeOut, params);
                if (httpResult.Status == 0) {
                    // The last parameter is the request JSON, kept alongside the raw response
                    // body.
                    taskResult.Request = params[params.length - 1];
                    taskResult.Response = httpResult.Message;
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = "Report generated successfully.";
                } else {
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = httpResult.Message;
                }
            } catch (Exception e) {
                // Any exception, including one from the HTTP call, is reported as Status 1 with
                // the exception message, so onPostExecute shows it instead of parsing a response.
                taskResult.Status = 1;
                taskResult.Message = e.getMessage();
            }
            return taskResult;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {
            super.onPostExecute(taskResult);
            try {
                try {
                    if (taskResult.Status == 0) {
                        // On success the body is parsed into OrderProcessingResponse and handed to
                        // showReport; a parse error falls to the inner catch and appears as a
                        // message box.
                        PendingSaleOrderDataActivity.this.showReport(PendingSaleOrderDataActivity.this.deserializeData(taskResult.Response, OrderProcessingResponse.class), true);
                    } else {
                        LogHelper.writeLog(taskResult.Message, 2);
                        PendingSaleOrderDataActivity.this.showMessageBox(taskResult.Message);
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    PendingSaleOrderDataActivity.this.showMessageBox(e.getMessage());
                }
            } finally {
                // This finally block dismisses the dialog on both the success and the failure
                // paths.
                ProgressDialog progressDialog = this.progressDialog;
                if (progressDialog != null && progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // bal is released after the base class teardown; the null check covers an onCreate
            // that threw before loadData assigned it.
            MobileReports mobileReports = this.bal;
            if (mobileReports != null) {
                mobileReports.destroy();
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation goes through the base class's close rather than the default handling.
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_pending_sale_order_data_screen);
            super.loadAds(findViewById(R.id.adContainer), R.string.bills_receivable_screen_ad_unit_id, AdSize.SMART_BANNER);
            this.lblTotalQuantity = (TextView) findViewById(R.id.lblTotalQuantity);
            this.lblTotalBalance = (TextView) findViewById(R.id.lblTotalBalance);
            this.lblCount = (TextView) findViewById(R.id.lblCount);
            this.lstData = (ListViewEx) findViewById(R.id.lstData);
            this.btnMode = findViewById(R.id.btnMode);
            this.btnMode.setOnClickListener(btnModeClickListener);
            this.btnMore = findViewById(R.id.btnMore);
            this.btnMore.setOnClickListener(btnMoreClickListener);
            // loadData must run after the views are bound, because it sets btnMode's image and tag
            // and populateReport fills the labels and the list.
            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void loadData() throws Exception {
        this.bal = new MobileReports(this);
        Intent intent = getIntent();
        // Mode is a string extra; Boolean.parseBoolean gives true only for "true" in any letter
        // case, so a missing or other value shows the offline button. For Mode "true" the tag
        // reads "You are seeing ONLINE report.", which btnModeClickListener shows on tap.
        boolean parseBoolean = Boolean.parseBoolean(intent.getStringExtra("Mode"));
        this.btnMode.setImageResource(parseBoolean ? R.drawable.online_button : R.drawable.offline_button);
        this.btnMode.setTag(String.format("You are seeing %s report.", parseBoolean ? "Online".toUpperCase() : "Offline".toUpperCase()));
        // The Data extra must hold a serialized EMobileOrderProcessing; if it is missing,
        // populateReport throws and onCreate's catch logs and shows the error.
        EMobileOrderProcessing eMobileOrderProcessing = (EMobileOrderProcessing) intent.getSerializableExtra("Data");
        this.data = eMobileOrderProcessing;
        populateReport(eMobileOrderProcessing);
    }

    private void populateReport(EMobileOrderProcessing eMobileOrderProcessing) {
        MobileCompanyFull mobileCompanyFull = new MobileCompanyFull(this);
        // SID must be a numeric string; parseLong throws on a missing or non-numeric value. The
        // company found for this user and SID supplies the CountryCode used to format every number
        // on the screen.
        long parseLong = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = mobileCompanyFull.getCompany(this.cache.getUserId(), parseLong);
        this.lblCount.setText(String.valueOf(eMobileOrderProcessing.OrderCount));
        // Negative totals are shown as their absolute value, so a TotalBalance of -1234.5 is
        // formatted from 1234.5; the colour is blue in both branches.
        if (eMobileOrderProcessing.TotalBalance < 0.0d) {
            this.lblTotalBalance.setText(Utility.roundOff3Decimal(company.CountryCode, eMobileOrderProcessing.TotalBalance * (-1.0d)));
            this.lblTotalBalance.setTextColor(Color.BLUE);
        } else {
            this.lblTotalBalance.setText(Utility.roundOff3Decimal(company.CountryCode, eMobileOrderProcessing.TotalBalance));
            this.lblTotalBalance.setTextColor(Color.BLUE);
        }
        if (eMobileOrderProcessing.TotalBalQuantity < 0.0d) {
            this.lblTotalQuantity.setText(String.valueOf(Utility.roundOff3Decimal(company.CountryCode, eMobileOrderProcessing.TotalBalQuantity * (-1.0d))));
        } else {
            this.lblTotalQuantity.setText(String.valueOf(Utility.roundOff3Decimal(company.CountryCode, eMobileOrderProcessing.TotalBalQuantity)));
        }
        // The adapter formats its rows with the same country code as the totals.
        PendingSaleOrderReportAllAccountsAdapter pendingSaleOrderReportAllAccountsAdapter = new PendingSaleOrderReportAllAccountsAdapter(this, eMobileOrderProcessing.Orders, company.CountryCode);
        this.adapter = pendingSaleOrderReportAllAccountsAdapter;
        this.lstData.setAdapter(pendingSaleOrderReportAllAccountsAdapter);
        this.lstData.setOnItemClickListener(this.onItemClickListener);
    }

    /**
     * Builds the drill-down request from the current user, the company in SID and the tapped
     * account, copying the remaining filters from data so the detail matches the summary's range
     * and status. For a serviceUrl of base the request goes to base/PendingSaleOrdersReport. A
     * JSONException from serializeData reaches the catch in HttpAsyncTask.onPostExecute.
     */
    private void generateReportOnline(String serviceUrl, long accountCode) throws JSONException {
        OrderProcessingRequest orderProcessingRequest = new OrderProcessingRequest();
        orderProcessingRequest.UserID = this.cache.getUserId();
        orderProcessingRequest.CompanyID = Long.parseLong(getIntent().getStringExtra("SID"));
        orderProcessingRequest.AccountCode = accountCode;
        orderProcessingRequest.FromDateString = this.data.FromDateString;
        orderProcessingRequest.ToDateString = this.data.ToDateString;
        orderProcessingRequest.StatusDateString = this.data.StatusDateString;
        orderProcessingRequest.UnitType = this.data.UnitType;
        orderProcessingRequest.OrderStatus = this.data.OrderStatus;
        String format = String.format("%s/%s", serviceUrl, "PendingSaleOrdersReport");
        String userInfo = this.cache.getUserInfo();
        String requestJson = serializeData(orderProcessingRequest);
        // The argument order matches what HttpAsyncTaskForReport expects: URL, user info, request
        // JSON.
        new HttpAsyncTaskForReport(this).execute(format, userInfo, requestJson);
    }

    private void showReport(OrderProcessingResponse orderProcessingResponse, boolean online) {
        // A null response, a null OrderProcessing and a null Orders list are each replaced with
        // empty objects, so the next screen always receives a non-null summary with a non-null
        // order list.
        if (orderProcessingResponse == null) {
            orderProcessingResponse = new OrderProcessingResponse();
        }
        if (orderProcessingResponse.OrderProcessing == null) {
            orderProcessingResponse.OrderProcessing = new EMobileOrderProcessing();
        }
        if (orderProcessingResponse.OrderProcessing.Orders == null) {
            orderProcessingResponse.OrderProcessing.Orders = new ArrayList<>();
        }
        Intent intent = new Intent(this, PendingSaleOrderDataActivity1.class);
        intent.putExtra("SID", getIntent().getStringExtra("SID"));
        intent.putExtra("Data", orderProcessingResponse.OrderProcessing);
        // The Date extra comes from the summary this screen received, not from the server
        // response.
        intent.putExtra("Date", this.data.StatusDateString);
        navigateFromRightToLeft(intent, false);
    }

    /**
     * Shows the report options popup; each choice is passed to optionMenuClick by its item id.
     */
    View.OnClickListener btnMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(PendingSaleOrderDataActivity.this, R.style.custom_popup_menu_style), view);
                popupMenu.getMenuInflater().inflate(R.menu.report_option_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        PendingSaleOrderDataActivity.this.optionMenuClick(menuItem.getItemId());
                        // Returning false tells the popup menu the click was not consumed here.
                        return false;
                    }
                });
                popupMenu.show();
            } catch (Exception e) {
                LogHelper.writeLog(e);
                PendingSaleOrderDataActivity.this.showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Email, print and WhatsApp each show the same toast; any other item id does nothing.
     */
    private void optionMenuClick(int itemId) {
        try {
            if (itemId != R.id.email) {
                if (itemId == R.id.print) {
                    showMessageToast("Coming soon...");
                } else if (itemId == R.id.whatsapp) {
                    showMessageToast("Coming soon...");
                }
            } else {
                showMessageToast("Coming soon...");
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Probes the data services before a drill-down and carries the account code to request. The
     * result encodes the outcome: a non-empty Key is the base URL of a service that answered, an
     * empty Key with a null Value means no service was reachable or its answer did not parse, and
     * an empty Key with an HttpResult Value means a service answered with the invalid-identifier
     * or proxy-timeout code.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        Context context;
        long partyCode;
        ProgressDialog progressDialog;

        public HttpAsyncTask(Context context, long partyCode) {
            this.context = context;
            this.partyCode = partyCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialog progressDialog = new ProgressDialog(this.context);
            this.progressDialog = progressDialog;
            progressDialog.setMessage("Connecting to server. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx eKeyValuePairEx = null;
            try {
                eKeyValuePairEx = new EKeyValuePairEx();
                TestConnectionRequest testConnectionRequest = new TestConnectionRequest();
                // The probe sends only the console identifier; its user info parameter is null.
                testConnectionRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                String requestJson = PendingSaleOrderDataActivity.this.serializeData(testConnectionRequest);
                String dataService = Configuration.getDataService(PendingSaleOrderDataActivity.this, true);
                // The timeout is keyed by the primary Test URL and is reused for the secondary
                // attempt.
                int timeOut = Configuration.getTimeOut(this.context, String.format("%s/%s", dataService, "Test"));
                HttpResult httpResult = ServiceHelper.doHttpPost(this.context, timeOut, new String[]{String.format("%s/%s", dataService, "Test"), null, requestJson});
                if (httpResult.Status == 0) {
                    try {
                        TestConnectionResponse testConnectionResponse = PendingSaleOrderDataActivity.this.deserializeData(httpResult.Message, TestConnectionResponse.class);
                        testConnectionResponse = testConnectionResponse == null ? new TestConnectionResponse() : testConnectionResponse;
                        // These two codes mark the service as unusable even though the HTTP call
                        // succeeded; the raw result is kept so onPostExecute can show the server's
                        // message.
                        if (testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            eKeyValuePairEx.Key = "";
                            eKeyValuePairEx.Value = httpResult;
                        } else {
                            eKeyValuePairEx.Key = dataService;
                            eKeyValuePairEx.Value = httpResult;
                        }
                    } catch (JSONException e) {
                        // A body that does not parse is treated like an unreachable server.
                        eKeyValuePairEx.Key = "";
                        eKeyValuePairEx.Value = null;
                    }
                } else {
                    // Primary data service unreachable, try the secondary one
                    String secondaryDataService = Configuration.getDataService(PendingSaleOrderDataActivity.this, false);
                    HttpResult secondaryResult = ServiceHelper.doHttpPost(this.context, timeOut, new String[]{String.format("%s/%s", secondaryDataService, "Test"), null, requestJson});
                    if (secondaryResult.Status == 0) {
                        // A parse error here has no local catch; it falls to the outer catch,
                        // which yields the same empty Key and null Value.
                        TestConnectionResponse testConnectionResponse2 = PendingSaleOrderDataActivity.this.deserializeData(secondaryResult.Message, TestConnectionResponse.class);
                        testConnectionResponse2 = testConnectionResponse2 == null ? new TestConnectionResponse() : testConnectionResponse2;
                        if (testConnectionResponse2.Code == Constants.INVALID_IDENTIFIER_CODE || testConnectionResponse2.Code == Constants.PROXY_TIMEOUT_CODE) {
                            eKeyValuePairEx.Key = "";
                            eKeyValuePairEx.Value = secondaryResult;
                        } else {
                            eKeyValuePairEx.Key = secondaryDataService;
                            eKeyValuePairEx.Value = secondaryResult;
                        }
                    } else {
                        eKeyValuePairEx.Key = "";
                        eKeyValuePairEx.Value = null;
                    }
                }
            } catch (Exception e) {
                eKeyValuePairEx.Key = "";
                eKeyValuePairEx.Value = null;
            }
            return eKeyValuePairEx;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx eKeyValuePairEx) {
            super.onPostExecute(eKeyValuePairEx);
            // The dialog is closed before the result is inspected, so an exception below cannot
            // leave it on screen.
            ProgressDialog progressDialog = this.progressDialog;
            if (progressDialog != null && progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            try {
                if (eKeyValuePairEx.Key.isEmpty()) {
                    if (eKeyValuePairEx.Value == null) {
                        PendingSaleOrderDataActivity.this.showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) eKeyValuePairEx.Value;
                        TestConnectionResponse testConnectionResponse = PendingSaleOrderDataActivity.this.deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (testConnectionResponse == null) {
                            testConnectionResponse = new TestConnectionResponse();
                        }
                        // Only a false Status with one of the two codes raises an exception, whose
                        // message the catch below shows; otherwise nothing is shown and no report
                        // is requested.
                        if (!testConnectionResponse.Status && testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(testConnectionResponse.Message);
                        } else if (!testConnectionResponse.Status && testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(testConnectionResponse.Message);
                        }
                    }
                } else {
                    // Key holds the base URL of the service that answered, which becomes the
                    // prefix of the report endpoint.
                    PendingSaleOrderDataActivity.this.generateReportOnline(eKeyValuePairEx.Key, this.partyCode);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                PendingSaleOrderDataActivity.this.showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Shows the Online or Offline text that loadData stored in btnMode's tag.
     */
    View.OnClickListener btnModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                PendingSaleOrderDataActivity.this.showMessageBox(PendingSaleOrderDataActivity.this.btnMode.getTag().toString());
            } catch (Exception e) {
                LogHelper.writeLog(e);
                PendingSaleOrderDataActivity.this.showMessageBox(e.getMessage());
            }
        }
    };
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Each row tap starts a new connection test for that row's account; the report request
            // follows only if a service answers.
            new HttpAsyncTask(PendingSaleOrderDataActivity.this, PendingSaleOrderDataActivity.this.adapter.getItem(position).AccountCode).execute();
        }
    };
}
