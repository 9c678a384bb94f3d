/*
 * Shows one group of pending sale orders passed in through the intent and lets the user drill into
 * each order over the network. onCreate reads the "Data" extra, fills the count, balance and
 * quantity labels and binds the order list. A tap on a row starts a two-stage chain: a task probes
 * the data services with a /Test post, then a second task posts the order-details request and
 * opens PendingSaleOrderDataActivity2 with the raw response. The inventory and accounting voucher
 * paths use the same probe-then-fetch pattern and open DrillSaleVoucher or DrillReceiptVoucher.
 * Every stage reads the "SID" intent extra and the cached user data, and reports failures through
 * showMessageBox.
 */
package activities;

import adapters.PendingSaleOrderReportAdapter;

import aloof.peddle.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import business.Configuration;
import business.MobileCompanyFull;
import business.MobileReports;

import com.google.android.gms.ads.AdSize;

import controls.ListViewEx;

import entities.EMobileCompanyFull;
import entities.EMobileDrillOrder;
import entities.EMobileOrderProcessing;

import org.json.JSONException;

import requests.AccountingVoucherRequest;
import requests.InventoryVoucherRequest;
import requests.OrderExRequest;
import requests.TestConnectionRequest;

import responses.OrderExResponse;

import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class PendingSaleOrderDataActivity1 extends ActivityBase {
    /**
     * Created in loadData and released in onDestroy; the null check there covers an onCreate that
     * failed before loadData ran.
     */
    MobileReports bal;
    /**
     * Set in populateReport and read by the row click listener to turn a list position back into
     * its EMobileDrillOrder, so no click can be served before the list is populated.
     */
    PendingSaleOrderReportAdapter adapter;
    TextView lblTotalQuantity, lblTotalBalance, lblCount;
    ListViewEx lstData;

    @Override
    public void onDestroy() {
        // The base class is torn down first, then the report helper; any exception is logged and
        // shown rather than allowed to crash the teardown.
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
        // Back navigation goes through the base class close method instead of the default Activity
        // behaviour.
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout, ad and view lookups must come before loadData, because populateReport writes
        // straight into these labels and the list; any exception here is logged and shown instead
        // of ending the activity.
        try {
            super.onCreate(savedInstanceState,
                    R.layout.inv_pending_sale_order_data_screen1);
            // create an ad
            super.loadAds(findViewById(R.id.adContainer),
                    R.string.bills_receivable_screen_ad_unit_id,
                    AdSize.SMART_BANNER);

            lblTotalQuantity = (TextView) findViewById(R.id.lblTotalQuantity);
            lblTotalBalance = (TextView) findViewById(R.id.lblTotalBalance);
            lblCount = (TextView) findViewById(R.id.lblCount);

            lstData = (ListViewEx) findViewById(R.id.lstData);
            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * If the "Data" extra is absent, getSerializableExtra returns null and the first field read in
     * populateReport throws, which onCreate catches and shows as a message.
     */
    private void loadData() throws Exception {
        bal = new MobileReports(this);
        populateReport((EMobileOrderProcessing) getIntent()
                .getSerializableExtra("Data"));
    }

    private void populateReport(
            EMobileOrderProcessing reportGroup) {
        // The order count comes from the passed group as is, with no call to the server.
        lblCount.setText(String.valueOf(reportGroup.OrderCount));

        MobileCompanyFull mobileCompanyFull = new MobileCompanyFull(this);
        // The company id travels as a string extra; a missing or non-numeric "SID" makes
        // Long.parseLong throw NumberFormatException.
        long companyID =Long.parseLong (getIntent().getStringExtra("SID"));
        // The company record is looked up only to get its CountryCode, which sets how every amount
        // on this screen and in the adapter is formatted.
        EMobileCompanyFull mobileCompany = mobileCompanyFull
                .getCompany(cache.getUserId(),companyID);

        // A negative balance is shown as its magnitude, so -12.5 is formatted as 12.5; the sign is
        // dropped and the label is blue in both branches.
        if (reportGroup.TotalBalance < 0) {
            lblTotalBalance.setText(Utility.roundOff3Decimal(mobileCompany.CountryCode,reportGroup.TotalBalance * -1.0));
            lblTotalBalance.setTextColor(Color.BLUE);
        } else {
            lblTotalBalance.setText(Utility.roundOff3Decimal(mobileCompany.CountryCode,reportGroup.TotalBalance));
            lblTotalBalance.setTextColor(Color.BLUE);
        }
        // Quantity follows the same rule: a total of -3 is formatted from 3, and the formatted
        // value is passed through String.valueOf before display.
        if (reportGroup.TotalQuantity < 0) {
            lblTotalQuantity.setText(String.valueOf(Utility.roundOff3Decimal(mobileCompany.CountryCode,reportGroup.TotalQuantity * -1.0)));
        } else {
            lblTotalQuantity.setText(String.valueOf(Utility.roundOff3Decimal(mobileCompany.CountryCode,reportGroup.TotalQuantity)));
        }

        // set the adapter to the list view
        adapter = new PendingSaleOrderReportAdapter(this,
                reportGroup.Orders,mobileCompany.CountryCode);
        // The adapter is built over reportGroup.Orders, so list positions index straight into that
        // list.
        lstData.setAdapter(adapter);

        // The listener is attached only after the adapter is set, which keeps adapter non-null
        // when a click arrives.
        lstData.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Each tap starts a fresh probe task for the tapped order; execute gets no arguments because
     * the probe builds its own request.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {
            new HttpAsyncTaskForSingleAccount(PendingSaleOrderDataActivity1.this, adapter.getItem(position)).execute();
        }
    };

    /**
     * Called from the probe task once a reachable service URL is known; the request carries the
     * user id, the "SID" company id, the order reference code and the "Date" extra.
     */
    private void generateReportOnlineForSingleAccount(String url,
                                                      EMobileDrillOrder mobileOrderEx)
            throws JSONException {
        OrderExRequest createOrdersRequest = new OrderExRequest();
        createOrdersRequest.UserID = super.cache.getUserId();
        createOrdersRequest.CompanyID = Long.parseLong(getIntent().getStringExtra("SID"));
        createOrdersRequest.ReferenceCode=mobileOrderEx.ReferenceCode;
        createOrdersRequest.DateString = getIntent().getStringExtra("Date");

        // The three strings are passed to the fetch task in the order URL, authorization, body,
        // and that task stores the last one as the request body.
        String serviceUrl = url + "/GetOrderDetails";
        String authorization = super.cache.getUserInfo();
        String data = serializeData(createOrdersRequest);

        new HttpAsyncTaskForReportForSingleAccount(this,mobileOrderEx).execute(serviceUrl,
                authorization, data);
    }

    /**
     * Public entry for drilling into an inventory voucher; the three nulls passed to execute are
     * ignored because the probe ignores its arguments.
     */
    public void getInventoryReportsData(EMobileDrillOrder mobileOrderEx)
            throws Exception {
        try {
            new HttpAsyncTaskForInventoryReportInfo(this, mobileOrderEx)
                    .execute(null, null, null);
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Unlike the order-details request, this one carries no user id or date, only the company id
     * and the voucher code.
     */
    private void getReportsInventoryDataInfo(String url,
                                             EMobileDrillOrder drillOrder) throws JSONException {
        InventoryVoucherRequest request = new InventoryVoucherRequest();
        request.CompanyID = Long.parseLong(getIntent().getStringExtra("SID"));
        request.VoucherCode=drillOrder.VoucherCode;


        String serviceUrl = url + "/GetInventoryVoucher";
        String authorization = super.cache.getUserInfo();
        String data = serializeData(request);
        new HttpAsyncTaskForInventoryReportData(this).execute(serviceUrl, authorization, data);
    }

    /**
     * Public entry for drilling into an accounting voucher; like the inventory path, it probes
     * first and fetches in a second task.
     */
    public void getAccountsReportsData(EMobileDrillOrder drillOrder)
            throws Exception {
        try {
            new HttpAsyncTaskForAccountsReportInfo(this, drillOrder)
                    .execute(null, null, null);

        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Builds the accounting voucher request from the company id and voucher code and hands it to
     * the accounts fetch task.
     */
    private void getReportsAccountsDataInfo(String url,
                                            EMobileDrillOrder drillOrder) throws JSONException {
        AccountingVoucherRequest request = new AccountingVoucherRequest();
        request.CompanyID = Long.parseLong(getIntent().getStringExtra("SID"));
        request.VoucherCode=drillOrder.VoucherCode;


        String serviceUrl = url + "/GetAccountVoucher";
        String authorization = super.cache.getUserInfo();
        String data = serializeData(request);

        new HttpAsyncTaskForAccountsReportData(this).execute(serviceUrl, authorization, data);

    }

    /**
     * Second stage for a tapped order: posts the order-details request and, on success, moves to
     * the next report screen with the raw response.
     */
    class HttpAsyncTaskForReportForSingleAccount extends
            AsyncTask<String, Void, TaskResult> {
        Context context;
        EMobileDrillOrder eMobileOrder;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForReportForSingleAccount(Context context,EMobileDrillOrder eMobileOrder) {
            this.context = context;
            this.eMobileOrder=eMobileOrder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so the user stays on this screen until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected TaskResult doInBackground(final String... args) {
            TaskResult result = null;
            try {
                result = new TaskResult();

                HttpResult httpResult = ServiceHelper.doHttpPost(context,
                        args);

                if (httpResult.Status == 0) {
                    // args[args.length - 1] is the serialized request body, given that the caller
                    // passes URL, authorization, body.
                    result.Request = args[args.length - 1];
                    result.Response = httpResult.Message;
                    result.Status = httpResult.Status;
                    result.Message = "Report generated successfully.";
                } else {
                    result.Status = httpResult.Status;
                    result.Message = httpResult.Message;
                }
            } catch (Exception e) {
                // Any exception during the post is turned into status 1 with the exception text,
                // so onPostExecute always sees the non-zero branch for failures.
                result.Status = 1;
                result.Message = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {
            super.onPostExecute(taskResult);
            try {
                // Status 0 is the success code carried over from HttpResult; any other value is
                // logged at level 2 and shown.
                if (taskResult.Status == 0) {
                    // parsing validates the response before it is shown
                    OrderExResponse orderExResponse = deserializeData(
                            taskResult.Response, OrderExResponse.class);

                    // The next screen receives the response string, not the parsed object, and
                    // parses it itself.
                    showReport(taskResult.Response,eMobileOrder);

                } else {
                    LogHelper.writeLog(taskResult.Message, 2);
                    showMessageBox(taskResult.Message);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            } finally {
                // Make sure you dismiss the progress dialog.
                // If an exception is thrown in the try code, you must still
                // dismiss the
                // progress dialog, otherwise your activity will leak it.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }

        }
    }

    /**
     * First stage for a tapped order: finds a reachable data service and returns its base URL, or
     * an empty string when none answers.
     */
    class HttpAsyncTaskForSingleAccount extends
            AsyncTask<String, Void, String> {
        Context context;
        EMobileDrillOrder eMobileOrder;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForSingleAccount(Context context,
                                             EMobileDrillOrder eMobileOrder) {
            this.context = context;
            this.eMobileOrder = eMobileOrder;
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
        protected String doInBackground(String... args) {
            // The empty string is the "no service reached" signal that onPostExecute checks.
            String url = "";
            try {
                TestConnectionRequest testRequest = new TestConnectionRequest();
                testRequest.ConsoleIdentifier = Configuration
                        .getConsoleIdentifier(context);
                String testData = serializeData(testRequest);
                // The service chosen with true is tried first; the one chosen with false is tried
                // only if the first /Test post fails.
                String testDataService = Configuration.getDataService(
                        PendingSaleOrderDataActivity1.this, true);
                // The authorization slot is null for /Test, so the probe sends only the console
                // identifier payload.
                HttpResult httpResult2 = ServiceHelper.doHttpPost(context,
                        15000, new String[]{testDataService + "/Test", null,
                                testData});
                if (httpResult2.Status == 0) {
                    url = testDataService;
                } else {
                    // fall back to the other data service
                    testDataService = Configuration.getDataService(
                            PendingSaleOrderDataActivity1.this, false);
                    httpResult2 = ServiceHelper.doHttpPost(context, 15000,
                            new String[]{testDataService + "/Test", null,
                                    testData});
                    if (httpResult2.Status == 0) {
                        url = testDataService;
                    }
                }

            } catch (Exception e) {
            }
            // Exceptions during probing are swallowed, so the result is whatever URL was set
            // before the failure, usually the empty string.
            return url;
        }

        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);

            // The dialog is closed before either branch, because the fetch task that follows opens
            // its own dialog.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                // For example, if both /Test posts return a non-zero status, url stays "" and only
                // the message is shown; no order request is sent.
                if (url.isEmpty()) {
                    showMessageBox("Could not connect to server.");
                    return;
                }

                generateReportOnlineForSingleAccount(url, eMobileOrder);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Probe for the inventory voucher path, with the same primary-then-fallback logic as the
     * single-account probe.
     */
    class HttpAsyncTaskForInventoryReportInfo extends
            AsyncTask<String, Void, String> {
        Context context;
        EMobileDrillOrder mobileOrderEx;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForInventoryReportInfo(Context context,
                                                   EMobileDrillOrder mobileOrderEx) {
            this.context = context;
            this.mobileOrderEx = mobileOrderEx;
        }

        /**
         * No dialog is created here, so the progressDialog field stays null for this task.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns the first data service whose /Test post gives status 0, or an empty string.
         */
        @Override
        protected String doInBackground(String... args) {
            String url = "";
            try {
                TestConnectionRequest testRequest = new TestConnectionRequest();
                testRequest.ConsoleIdentifier = Configuration
                        .getConsoleIdentifier(context);
                String testData = serializeData(testRequest);
                String testDataService = Configuration.getDataService(
                        PendingSaleOrderDataActivity1.this, true);
                HttpResult httpResult2 = ServiceHelper.doHttpPost(context,
                        15000, new String[]{testDataService + "/Test", null,
                                testData});
                if (httpResult2.Status == 0) {
                    url = testDataService;
                } else {
                    // fall back to the other data service
                    testDataService = Configuration.getDataService(
                            PendingSaleOrderDataActivity1.this, false);
                    httpResult2 = ServiceHelper.doHttpPost(context, 15000,
                            new String[]{testDataService + "/Test", null,
                                    testData});
                    if (httpResult2.Status == 0) {
                        url = testDataService;
                    }
                }

            } catch (Exception e) {
            }
            return url;
        }

        /**
         * On success, the voucher request is built and sent from the activity method, which starts
         * the fetch task.
         */
        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);

            try {
                // Like the single-account task, this shows a message when neither service
                // answers.
                if (url.isEmpty()) {
                    showMessageBox("Could not connect to server.");
                    return;
                }

                getReportsInventoryDataInfo(url, mobileOrderEx);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Fetches an inventory voucher and, on success, opens DrillSaleVoucher with the raw response.
     */
    class HttpAsyncTaskForInventoryReportData extends
            AsyncTask<String, Void, TaskResult> {
        Context context;

        public HttpAsyncTaskForInventoryReportData(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected TaskResult doInBackground(final String... args) {
            TaskResult result = null;
            try {
                result = new TaskResult();

                HttpResult httpResult = ServiceHelper.doHttpPost(context,
                        args);

                // Only Status, Response and Message are filled here; the request body is not
                // recorded.
                if (httpResult.Status == 0) {
                    result.Status = httpResult.Status;
                    result.Response = httpResult.Message;
                    result.Message = "Report generated successfully.";
                } else {
                    result.Status = httpResult.Status;
                    result.Message = httpResult.Message;
                }
            } catch (Exception e) {
                result.Status = 1;
                result.Message = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {
            super.onPostExecute(taskResult);
            try {
                // A non-zero status is logged and shown as a message.
                if (taskResult.Status == 0) {
                    // The intent is built with the application context, but startActivity runs on
                    // this activity, so the new screen joins this task.
                    Intent intent = new Intent(getApplicationContext(),DrillSaleVoucher.class );
                    // The receiving screen must read the "response" key; the accounts path uses a
                    // different key.
                    intent.putExtra("response", taskResult.Response);
                    // Start another activity to show list
                    startActivity(intent);

                } else {
                    LogHelper.writeLog(taskResult.Message, 2);
                    showMessageBox(taskResult.Message);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Probe for the accounting voucher path; it works the same way as the inventory probe and
     * shows no dialog.
     */
    class HttpAsyncTaskForAccountsReportInfo extends
            AsyncTask<String, Void, String> {
        Context context;
        EMobileDrillOrder mobileOrderEx;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForAccountsReportInfo(Context context,
                                                  EMobileDrillOrder mobileOrderEx) {
            this.context = context;
            this.mobileOrderEx = mobileOrderEx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns the first reachable data service URL, or an empty string when both /Test posts
         * fail or throw.
         */
        @Override
        protected String doInBackground(String... args) {
            String url = "";
            try {
                TestConnectionRequest testRequest = new TestConnectionRequest();
                testRequest.ConsoleIdentifier = Configuration
                        .getConsoleIdentifier(context);
                String testData = serializeData(testRequest);
                String testDataService = Configuration.getDataService(
                        PendingSaleOrderDataActivity1.this, true);
                HttpResult httpResult2 = ServiceHelper.doHttpPost(context,
                        15000, new String[]{testDataService + "/Test", null,
                                testData});
                if (httpResult2.Status == 0) {
                    url = testDataService;
                } else {
                    // fall back to the other data service
                    testDataService = Configuration.getDataService(
                            PendingSaleOrderDataActivity1.this, false);
                    httpResult2 = ServiceHelper.doHttpPost(context, 15000,
                            new String[]{testDataService + "/Test", null,
                                    testData});
                    if (httpResult2.Status == 0) {
                        url = testDataService;
                    }
                }

            } catch (Exception e) {
            }
            return url;
        }

        /**
         * An empty URL stops the chain with a message; otherwise the accounting request is built
         * and sent.
         */
        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);

            try {
                if (url.isEmpty()) {
                    showMessageBox("Could not connect to server.");
                    return;
                }

                getReportsAccountsDataInfo(url, mobileOrderEx);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Fetches an accounting voucher and, on success, opens DrillReceiptVoucher with the raw
     * response.
     */
    class HttpAsyncTaskForAccountsReportData extends
            AsyncTask<String, Void, TaskResult> {
        Context context;

        public HttpAsyncTaskForAccountsReportData(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Gives the same status mapping as the other fetch tasks: 0 with the response on success,
         * the HTTP status and message otherwise, and 1 on an exception.
         */
        @Override
        protected TaskResult doInBackground(final String... args) {
            TaskResult result = null;
            try {
                result = new TaskResult();

                HttpResult httpResult = ServiceHelper.doHttpPost(context,
                        args);

                if (httpResult.Status == 0) {
                    result.Status = httpResult.Status;
                    result.Response = httpResult.Message;
                    result.Message = "Report generated successfully.";
                } else {
                    result.Status = httpResult.Status;
                    result.Message = httpResult.Message;
                }
            } catch (Exception e) {
                result.Status = 1;
                result.Message = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {
            super.onPostExecute(taskResult);
            try {
                if (taskResult.Status == 0) {
                    // The response goes under "account_response", which the receiving screen must
                    // read instead of "response".
                    Intent intent = new Intent(getApplicationContext(),DrillReceiptVoucher.class );
                    intent.putExtra("account_response", taskResult.Response);
                    // Start another activity to show list
                    startActivity(intent);

                } else {
                    LogHelper.writeLog(taskResult.Message, 2);
                    showMessageBox(taskResult.Message);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }


    /**
     * Passes the order-details response on together with the company id, unit name and reference
     * code of the tapped order, so the next screen can format and label the details.
     */
    private void showReport(String response, EMobileDrillOrder mobileOrder) {
        Intent intent = new Intent(this,PendingSaleOrderDataActivity2.class);
        intent.putExtra("Data",response);
        intent.putExtra("SID",getIntent().getStringExtra("SID"));
        intent.putExtra("Unit",String.valueOf(mobileOrder.UnitName));
        intent.putExtra("RefCode",String.valueOf(mobileOrder.ReferenceCode));
        // Navigation goes through the base class helper instead of calling startActivity directly.
        navigateFromRightToLeft(intent, false);
    }
}
