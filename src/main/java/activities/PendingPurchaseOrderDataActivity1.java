/*
 * Shows a pending purchase order report built from an EMobileOrderProcessing passed in the
 * launching intent: the totals are shown as absolute values and the list has one row per order.
 * Tapping a row starts a chain of AsyncTasks. The first task finds a reachable data service by
 * posting to /Test on a first and then a second configured URL, and the next task posts the real
 * request to whichever URL answered. The order-details chain opens
 * PendingPurchaseOrderDataActivity2, the opening-information chain shows a dialog, and the
 * inventory and accounting chains open voucher screens. Each request takes the company id from the
 * "SID" intent extra, and each task ends by calling back into this activity on the UI thread.
 */
package activities;

import adapters.PendingPurchaseOrderReportAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import business.Configuration;
import business.MobileCompanyFull;
import business.MobileReports;

import com.google.android.gms.ads.AdSize;

import controls.ListViewEx;

import entities.EMobileCompanyFull;
import entities.EMobileDrillOrder;
import entities.EMobileOrderProcessing;

import java.text.ParseException;

import org.json.JSONException;

import requests.AccountingVoucherRequest;
import requests.InventoryVoucherRequest;
import requests.OrderExRequest;
import requests.OrderOpeningInfoRequest;
import requests.TestConnectionRequest;

import responses.OrderExResponse;
import responses.OrderOpeningInfoResponse;

import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

/**
 * Expects the intent extras "Data" (a serialized EMobileOrderProcessing), "SID" (the company id as
 * a numeric string) and "Date" (sent as DateString with order-detail requests).
 */
public class PendingPurchaseOrderDataActivity1 extends ActivityBase {

    /**
     * Created in loadData and released in onDestroy; it stays null if onCreate fails before
     * loadData runs.
     */
    MobileReports reports;
    /**
     * Built in populateReport from data.Orders; the item click listener reads the tapped order
     * from it by position.
     */
    PendingPurchaseOrderReportAdapter adapter;
    TextView lblTotalQuantity;
    TextView lblTotalBalance;
    TextView lblCount;
    ListViewEx lstData;
    /**
     * These dialog views are looked up again each time purchaseOrderClearedManually inflates a new
     * dialog, so they always point at the most recently opened dialog.
     */
    TextView lblDate;
    TextView partyName;
    TextView itemName;
    TextView qty;
    TextView lblMaterialCentre;
    TextView price;
    TextView amount;
    TextView lblDueDate;
    Button btnOk;

    /**
     * Set on the list in populateReport, so rows only respond after the adapter is in place.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            // Starts the connection probe; if a URL answers, its onPostExecute calls
            // generateReportOnlineForSingleAccount, which runs the order-details task for the same
            // order.
            new HttpAsyncTaskForSingleAccount(PendingPurchaseOrderDataActivity1.this, adapter.getItem(position)).execute();
        }
    };

    public PendingPurchaseOrderDataActivity1() { }

    @Override
    public void onDestroy() {
        try {
            // The base class teardown runs first; the report object is released afterwards.
            super.onDestroy();
            // The null check covers the case where onCreate threw before loadData assigned
            // reports.
            if (reports != null) {
                reports.destroy();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the base class close() instead of the default back handling.
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure while building the screen, including a missing or non-numeric "SID" extra,
        // is logged and shown as a message box instead of crashing the activity.
        try {
            // initialize layout
            super.onCreate(savedInstanceState, R.layout.inv_pending_purchase_order_data_screen1);

            // load ads
            super.loadAds(
                    findViewById(R.id.adContainer),
                    R.string.bills_receivable_screen_ad_unit_id,
                    AdSize.SMART_BANNER
            );

            // The labels and list have to be looked up before loadData, because populateReport
            // writes to them right away.
            lblTotalQuantity = (TextView) findViewById(R.id.lblTotalQuantity);
            lblTotalBalance = (TextView) findViewById(R.id.lblTotalBalance);
            lblCount = (TextView) findViewById(R.id.lblCount);
            lstData = (ListViewEx) findViewById(R.id.lstData);

            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        // Created before the intent data is read, so onDestroy has an object to release even if
        // populateReport then fails.
        reports = new MobileReports(this);

        // retrieve the extra data
        EMobileOrderProcessing data = (EMobileOrderProcessing) getIntent().getSerializableExtra("Data");

        // show the report
        populateReport(data);
    }

    /**
     * Reads the company again from the "SID" extra so that its CountryCode can be passed to every
     * number format.
     */
    private void populateReport(EMobileOrderProcessing data) {
        long sid;
        EMobileCompanyFull companyFull;
        MobileCompanyFull full;

        // update the order count
        lblCount.setText(String.valueOf(data.OrderCount));

        // create an object of company full
        full = new MobileCompanyFull(this);

        // retrieve the sid and get company
        sid = Long.parseLong(getIntent().getStringExtra("SID"));
        // Reads the company record stored for the current user and this company id; its
        // CountryCode is used by all of the number formatting below.
        companyFull = full.getCompany(cache.getUserId(), sid);

        // update total amount and quantity
        if (data.TotalBalance < 0)
            lblTotalBalance.setText(Utility.roundOff3Decimal(companyFull.CountryCode, data.TotalBalance * -1.0));
        else
            lblTotalBalance.setText(Utility.roundOff3Decimal(companyFull.CountryCode, data.TotalBalance));

        //change color of txt to blue
        lblTotalBalance.setTextColor(Color.BLUE);

        // Negative totals are flipped before formatting, so both a TotalQuantity of -12.5 and one
        // of 12.5 are shown as the formatted 12.5; the balance above uses the same rule.
        if (data.TotalQuantity < 0)
            lblTotalQuantity.setText(String.valueOf(Utility.roundOff3Decimal(companyFull.CountryCode, data.TotalQuantity * -1.0)));
        else
            lblTotalQuantity.setText(String.valueOf(Utility.roundOff3Decimal(companyFull.CountryCode, data.TotalQuantity)));

        // populate the report
        adapter = new PendingPurchaseOrderReportAdapter(this, data.Orders, companyFull.CountryCode);
        // The adapter also receives the country code, so rows can be formatted the same way as the
        // totals.
        lstData.setAdapter(adapter);
        lstData.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Called only after a /Test probe has answered; serviceUrl is the base URL that answered, and
     * "/GetOrderDetails" is appended to it.
     */
    private void generateReportOnlineForSingleAccount(String serviceUrl, EMobileDrillOrder mobileOrder)
            throws JSONException {
        OrderExRequest request;


        // initialize the request object
        request = new OrderExRequest();
        // The request is identified by the user, the company from "SID", the tapped order's
        // ReferenceCode and the "Date" string handed over by the caller.
        request.UserID = cache.getUserId();
        request.CompanyID = Long.parseLong(getIntent().getStringExtra("SID"));
        request.ReferenceCode = mobileOrder.ReferenceCode;
        request.DateString = getIntent().getStringExtra("Date");



        // execute the http request asynctask
        new HttpAsyncTaskForReportForSingleAccount(this, mobileOrder).execute(
                new String[]{
                        serviceUrl + "/GetOrderDetails",
                        cache.getUserInfo(),
                        serializeData(request)
                }
        );
    }

    /**
     * Second step of the opening-information chain: it sends the order's ReferenceCode with the
     * user and company to /OpeningInfoPurchaseOrder, and the result goes to
     * purchaseOrderClearedManually.
     */
    private void getPurchaseOpeningInfo(String serviceUrl, EMobileDrillOrder mobileOrder)
            throws JSONException {
        // initialize the request object
        OrderOpeningInfoRequest request = new OrderOpeningInfoRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = Long.parseLong(getIntent().getStringExtra("SID"));
        request.ReferenceCode = mobileOrder.ReferenceCode;

        // execute the http request asynctask
        new HttpAsyncTaskForReportForPurchaseInformation(this, mobileOrder).execute(
                new String[]{
                        serviceUrl + "/OpeningInfoPurchaseOrder",
                        cache.getUserInfo(),
                        serializeData(request)
                }
        );
    }

    /**
     * Public entry for the inventory voucher chain; the exception it declares is caught inside, so
     * callers only see a logged message box.
     */
    public void getInventoryReportsData(EMobileDrillOrder mobileOrder) throws Exception{

        try{
            // The three null parameters are ignored, because the probe task builds its own /Test
            // request from Configuration.
            new HttpAsyncTaskForInventoryReportInfo(this, mobileOrder).execute(
                    new String[]{
                            null,
                            null,
                            null
                    }
            );
        }catch(Exception ex){
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Runs once the probe has found a URL; it asks /GetInventoryVoucher for the voucher named by
     * the order's VoucherCode in the company from "SID".
     */
    private void getReportsInventoryDataInfo(String serviceUrl, EMobileDrillOrder mobileOrder)
            throws JSONException{


        InventoryVoucherRequest request;


        // initialize the request object
        request = new InventoryVoucherRequest();
        // Unlike the order requests, no UserID is set here; the user is identified only by
        // cache.getUserInfo(), which is passed as the second post parameter.
        request.CompanyID = Long.parseLong(getIntent().getStringExtra("SID"));
        request.VoucherCode = mobileOrder.VoucherCode;



        // execute the http request asynctask
        new HttpAsyncTaskForInventoryReportData(this).execute(
                new String[]{
                        serviceUrl + "/GetInventoryVoucher",
                        cache.getUserInfo(),
                        serializeData(request)
                }
        );

    }

    /**
     * Public entry for the accounting voucher chain, built the same way as
     * getInventoryReportsData.
     */
    public void getAccountsReportsData(EMobileDrillOrder mobileOrder) throws Exception{

        try{
            // As with the inventory chain, these parameters are ignored by the probe.
            new HttpAsyncTaskForAccountsReportInfo(this, mobileOrder).execute(
                    new String[]{
                            null,
                            null,
                            null
                    }
            );
        }catch(Exception ex){
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Requests the accounting voucher for the order's VoucherCode from /GetAccountVoucher, and the
     * data task then opens DrillReceiptVoucher.
     */
    private void getReportsAccountsDataInfo(String serviceUrl, EMobileDrillOrder mobileOrder)
            throws JSONException{

        AccountingVoucherRequest request;


        // initialize the request object
        request = new AccountingVoucherRequest();
        request.CompanyID = Long.parseLong(getIntent().getStringExtra("SID"));
        request.VoucherCode = mobileOrder.VoucherCode;


        // execute the http request asynctask
        new HttpAsyncTaskForAccountsReportData(this).execute(
                new String[]{
                        serviceUrl + "/GetAccountVoucher",
                        cache.getUserInfo(),
                        serializeData(request)
                }
        );
    }
    /**
     * Builds and shows a dialog with the opening information of one purchase order, combining the
     * server response (date, amount, price, quantity, material centre) with fields already held in
     * the tapped order (due date, party, item, unit).
     */
    private void purchaseOrderClearedManually(OrderOpeningInfoResponse response, final EMobileDrillOrder orders){

        long sid;
        EMobileCompanyFull companyFull;
        MobileCompanyFull full;


        // A fresh view is inflated for each call, so opening the dialog twice never reuses views
        // from the earlier dialog.
        View layout = getLayoutInflater().inflate(R.layout.inv_drill_purchase_pending_order_layout, null);

        // create an object of company full
        full = new MobileCompanyFull(this);

        // retrieve the sid and get company
        sid = Long.parseLong(getIntent().getStringExtra("SID"));
        // The company is read again here only for its CountryCode, which sets how amount, price
        // and quantity are formatted.
        companyFull = full.getCompany(cache.getUserId(), sid);

        // These lookups overwrite the activity fields, so after this call they refer to this
        // dialog's views.
        lblDate = (TextView)layout.findViewById(R.id.lblDate);
        partyName = (TextView)layout.findViewById(R.id.partyName);
        itemName = (TextView)layout.findViewById(R.id.itemName);
        qty = (TextView)layout.findViewById(R.id.lblQty);
        lblMaterialCentre = (TextView)layout.findViewById(R.id.lblMaterialCentre);
        price = (TextView)layout.findViewById(R.id.lblPrice);
        amount = (TextView)layout.findViewById(R.id.lblAmt);
        lblDueDate = (TextView)layout.findViewById(R.id.lblDueDate);
        btnOk = (Button)layout.findViewById(R.id.lblOk);

        // The Holo light dialog theme is applied through a ContextThemeWrapper, so only this
        // dialog gets it and the activity theme stays unchanged.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(
                        this,
                        android.R.style.Theme_Holo_Light_Dialog));
        alertBuilder.setView(layout);
        alertBuilder.setTitle("Opening Information ( Purchase Order )");
        final AlertDialog dialog = alertBuilder.create();
        // The dialog is shown before its labels are filled; the setText calls below still reach it
        // because they write to the same inflated views.
        dialog.show();

        try{
            // Each date string is parsed with the flag true and formatted again for display; a
            // parse failure skips the remaining date but leaves the rest of the dialog to be
            // filled.
            lblDate.setText("" + Utility.convertDateToString(Utility.convertStringToDate(response.OpeningInfo.DateString, true)));
            lblDueDate.setText("" + Utility.convertDateToString(Utility.convertStringToDate(orders.DueDateString, true)));
        } catch(ParseException e){
            // A ParseException is only printed, so a bad date leaves that label empty and never
            // closes the dialog.
            e.printStackTrace();
        }


        partyName.setText(orders.AccountName);
        itemName.setText(orders.ItemName);


        // Amount, price and quantity are shown as absolute values, so an Amount of -250.0 and one
        // of 250.0 give the same text.
        if (response.OpeningInfo.Amount < 0)
            amount.setText(Utility.roundOff3Decimal(companyFull.CountryCode, response.OpeningInfo.Amount * -1.0));
        else
            amount.setText(Utility.roundOff3Decimal(companyFull.CountryCode, response.OpeningInfo.Amount));




        if (response.OpeningInfo.Price < 0)
            price.setText(Utility.roundOff3Decimal(companyFull.CountryCode, response.OpeningInfo.Price * -1.0));
        else
            price.setText(Utility.roundOff3Decimal(companyFull.CountryCode, response.OpeningInfo.Price));



        // The unit is appended after four spaces in brackets, so a quantity of -3 in unit "Pcs" is
        // shown as the formatted 3 followed by "    (Pcs)".
        if (response.OpeningInfo.Quantity < 0)
            qty.setText(Utility.roundOff3Decimal(companyFull.CountryCode, response.OpeningInfo.Quantity * -1.0) + "    (" + orders.UnitName + ")");
        else
            qty.setText(Utility.roundOff3Decimal(companyFull.CountryCode, response.OpeningInfo.Quantity) + "    (" + orders.UnitName + ")");

        // The material centre name is taken from the response, not from the tapped order.
        lblMaterialCentre.setText(response.OpeningInfo.McName);

        // The dialog is not cancelable through any other code here, so the OK button is the
        // explicit way to close it.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling also dismisses the dialog; the activity fields keep pointing at its
                // views until the next dialog replaces them.
                dialog.cancel();
            }
        });

    }

    /**
     * Hands the raw response JSON and the tapped order's display fields to
     * PendingPurchaseOrderDataActivity2; that screen gets the JSON as a string and parses it
     * itself.
     */
    private void showReport(String data, EMobileDrillOrder orders) {

        // start the next activity
        Intent intent = new Intent(this, PendingPurchaseOrderDataActivity2.class);
        // The order details travel as the unparsed response text, not as an object.
        intent.putExtra("Data", data);
        intent.putExtra("SID", getIntent().getStringExtra("SID"));
        intent.putExtra("Unit", orders.UnitName);
        intent.putExtra("ItemName", orders.ItemName);
        // Numbers are passed as strings, including the ReferenceCode, so the next screen has to
        // parse them back.
        intent.putExtra("Price", String.valueOf(orders.Price));
        intent.putExtra("Amount", String.valueOf(orders.Amount));
        intent.putExtra("AccountName", orders.AccountName);
        intent.putExtra("RefCode", String.valueOf(orders.ReferenceCode));
        // The second argument to the base class navigation helper is false.
        navigateFromRightToLeft(intent, false);
    }

    // <Summary>
    // AsyncTask definition for generating report for a single account from
    // the web service
    // </summary>
    class HttpAsyncTaskForReportForSingleAccount extends AsyncTask<String, Void, TaskResult> {

        /**
         * The context is the activity, which the progress dialog needs; eMobileOrder is kept so
         * showReport can copy its fields into the next screen.
         */
        Context context;
        ProgressDialog progressDialog;
        EMobileDrillOrder eMobileOrder;

        /**
         * The order is kept in the task because onPostExecute needs it after the network call has
         * finished.
         */
        public HttpAsyncTaskForReportForSingleAccount(Context context, EMobileDrillOrder mobileOrder) {
            this.context = context;
            this.eMobileOrder = mobileOrder;
        }

        /**
         * Runs on the UI thread before the post, so the blocking progress dialog is up while the
         * request is in flight.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show the progress dialog box
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the dialog stays until onPostExecute dismisses it in its finally
            // block.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {

            // result is created as the first step of the try, so the catch block below can fill in
            // an error status on it.
            TaskResult result = null;

            // Runs off the UI thread; params must be the service URL, the user info and the
            // serialized request body, in that order.
            try {
                result = new TaskResult();

                // execute the web service and get the result
                HttpResult httpResult = ServiceHelper.doHttpPost(context, params);

                // create the return object
                if (httpResult.Status == 0) {
                    // The last parameter is the request body, kept alongside the response for the
                    // caller.
                    result.Request = params[params.length - 1];
                    result.Response = httpResult.Message;
                    result.Status = httpResult.Status;
                    result.Message = "Report generated successfully.";
                } else {
                    // On a failed post the server or helper message is passed through as the error
                    // text, and Response stays unset.
                    result.Status = httpResult.Status;
                    result.Message = httpResult.Message;
                }

            } catch (Exception ex) {
                // Any exception becomes status 1, which onPostExecute treats as an error and shows
                // to the user.
                result.Status = 1;
                result.Message = ex.getMessage();
            }
            return result;
        }

        /**
         * Runs on the UI thread; a status of 0 opens the next screen, while any other status or an
         * exception is logged and shown as a message box.
         */
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            try {
                // check the result status and show
                // the report or error message
                if (result.Status == 0) {
                    // The body is parsed as OrderExResponse before the next screen opens; if
                    // parsing throws, the catch below shows the error and the screen does not
                    // open.
                    OrderExResponse response = deserializeData(
                            result.Response, OrderExResponse.class
                    );
                    // The next screen receives the raw response string, not the parsed object.
                    showReport(result.Response, eMobileOrder);
                } else {
                    // Server-side errors are logged with level 2, and exceptions with the
                    // exception overload.
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally {
                // Dismissing in finally closes the dialog on every path, including a failed parse.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    // <Summary>
    // AsyncTask definition for generating report for a single account from
    // the web service
    // </summary>
    class HttpAsyncTaskForSingleAccount extends AsyncTask<String, Void, String> {

        /**
         * Same fields as the report task: the order is carried through so the follow-up request
         * can use its ReferenceCode.
         */
        Context context;
        ProgressDialog progressDialog;
        EMobileDrillOrder eMobileOrder;

        public HttpAsyncTaskForSingleAccount(Context context, EMobileDrillOrder mobileOrder) {
            this.context = context;
            this.eMobileOrder = mobileOrder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show the progress dialog box
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Returns the first data service URL that answers a /Test post, or an empty string if
         * neither answers or anything throws.
         */
        @Override
        protected String doInBackground(String... params) {
            String serviceUrl = "";

            try {
                // create the test connection request
                TestConnectionRequest request = new TestConnectionRequest();
                // The test request carries only the console identifier read from Configuration.
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                // serialize the data
                String requestString = serializeData(request);

                // determine the data service url (internal or internet)
                // test the data service
                serviceUrl = Configuration.getDataService(PendingPurchaseOrderDataActivity1.this, true);
                // The URL is picked with the flag true first; the post passes an extra value of
                // 15000 that the report posts do not, and sends null instead of user info.
                HttpResult result = ServiceHelper.doHttpPost(
                        context,
                        15000,
                        new String[]{serviceUrl + "/Test", null, requestString}
                );

                // Any non-zero status moves on to the URL picked with the flag false, so the
                // second URL is only probed after the first fails.
                if (result.Status != 0) {
                    serviceUrl = Configuration.getDataService(PendingPurchaseOrderDataActivity1.this, false);
                    result = ServiceHelper.doHttpPost(
                            context,
                            15000,
                            new String[]{serviceUrl + "/Test", null, requestString}
                    );

                    // check the result status
                    // and return an empty url
                    if (result.Status != 0) {
                        // An empty string signals to onPostExecute that neither URL answered.
                        return "";
                    }
                }
            } catch (Exception ex) {
                // Exceptions are also mapped to an empty string, so the caller never sees the
                // exception itself.
                serviceUrl = "";
            }

            return serviceUrl;
        }

        /**
         * The progress dialog is dismissed before branching, so the report task started next can
         * show its own dialog.
         */
        protected void onPostExecute(String serviceUrl) {
            super.onPostExecute(serviceUrl);

            // dismiss the progress dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // check whether the service url is valid
                // or not; if valid, send request for report
                if (serviceUrl.isEmpty()) {
                    showMessageBox("Could not connect to server.");
                } else {
                    // Starts the order-details task against the URL that answered the probe.
                    generateReportOnlineForSingleAccount(serviceUrl, eMobileOrder);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Posts the opening-information request built by getPurchaseOpeningInfo and hands the parsed
     * OrderOpeningInfoResponse to purchaseOrderClearedManually; it works in the same way as
     * HttpAsyncTaskForReportForSingleAccount.
     */
    class HttpAsyncTaskForReportForPurchaseInformation extends AsyncTask<String, Void, TaskResult> {

        Context context;
        ProgressDialog progressDialog;
        EMobileDrillOrder eMobileOrder;

        public HttpAsyncTaskForReportForPurchaseInformation(Context context, EMobileDrillOrder mobileOrder) {
            this.context = context;
            this.eMobileOrder = mobileOrder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show the progress dialog box
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {

            TaskResult result = null;

            try {
                result = new TaskResult();

                // execute the web service and get the result
                HttpResult httpResult = ServiceHelper.doHttpPost(context, params);

                // create the return object
                if (httpResult.Status == 0) {
                    result.Request = params[params.length - 1];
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

        /**
         * Same status handling as the order-details task, but a successful response is parsed and
         * shown in the dialog instead of opening a new screen.
         */
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            try {
                // check the result status and show
                // the report or error message
                if (result.Status == 0) {
                    OrderOpeningInfoResponse response = deserializeData(
                            result.Response, OrderOpeningInfoResponse.class
                    );
                    // The parsed response and the tapped order are combined in the dialog, which
                    // needs both.
                    purchaseOrderClearedManually(response, eMobileOrder);
                } else {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Connection probe for the opening-information chain: it finds a data service URL with the
     * same two /Test posts as HttpAsyncTaskForSingleAccount and then calls getPurchaseOpeningInfo.
     */
    class HttpAsyncTaskForPurchaseInformation extends AsyncTask<String, Void, String> {

        Context context;
        ProgressDialog progressDialog;
        EMobileDrillOrder eMobileOrder;

        public HttpAsyncTaskForPurchaseInformation(Context context, EMobileDrillOrder mobileOrder) {
            this.context = context;
            this.eMobileOrder = mobileOrder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show the progress dialog box
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String serviceUrl = "";

            try {
                // create the test connection request
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                // serialize the data
                String requestString = serializeData(request);

                // determine the data service url (internal or internet)
                // test the data service
                serviceUrl = Configuration.getDataService(PendingPurchaseOrderDataActivity1.this, true);
                HttpResult result = ServiceHelper.doHttpPost(
                        context,
                        15000,
                        new String[]{serviceUrl + "/Test", null, requestString}
                );

                if (result.Status != 0) {
                    serviceUrl = Configuration.getDataService(PendingPurchaseOrderDataActivity1.this, false);
                    result = ServiceHelper.doHttpPost(
                            context,
                            15000,
                            new String[]{serviceUrl + "/Test", null, requestString}
                    );

                    // check the result status
                    // and return an empty url
                    if (result.Status != 0) {
                        return "";
                    }
                }
            } catch (Exception ex) {
                serviceUrl = "";
            }

            return serviceUrl;
        }

        /**
         * The progress dialog is closed before the next task starts, as in the order-details
         * probe.
         */
        protected void onPostExecute(String serviceUrl) {
            super.onPostExecute(serviceUrl);

            // dismiss the progress dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // check whether the service url is valid
                // or not; if valid, send request for report
                if (serviceUrl.isEmpty()) {
                    showMessageBox("Could not connect to server.");
                } else {
                    // Starts HttpAsyncTaskForReportForPurchaseInformation.
                    getPurchaseOpeningInfo(serviceUrl, eMobileOrder);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

// <summary>
// asynctask class for finding a reachable data service
// before requesting the inventory voucher
// </summary>
class HttpAsyncTaskForInventoryReportInfo extends AsyncTask<String, Void, String> {

    /**
     * This probe shows no progress dialog; the progressDialog field is never assigned, and the
     * whole chain runs without a visible indicator.
     */
    Context context;
    ProgressDialog progressDialog;
    EMobileDrillOrder mobileOrderEx;

    public HttpAsyncTaskForInventoryReportInfo(Context context, EMobileDrillOrder mobileOrder) {
        this.context = context;
        this.mobileOrderEx = mobileOrder;
    }

    /**
     * Does nothing beyond the base call, so no UI is shown while the probe runs.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Picks the service URL in the same order as the other probes: first the flag true, then the
     * flag false, and an empty string if both fail or anything throws.
     */
    @Override
    protected String doInBackground(String... params) {
        String serviceUrl = "";

        try {
            // create the test connection request
            TestConnectionRequest request = new TestConnectionRequest();
            request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

            // serialize the data
            String requestString = serializeData(request);

            // determine the data service url (internal or internet)
            // test the data service
            serviceUrl = Configuration.getDataService(PendingPurchaseOrderDataActivity1.this, true);
            HttpResult result = ServiceHelper.doHttpPost(
                    context,
                    15000,
                    new String[]{serviceUrl + "/Test", null, requestString}
            );

            if (result.Status != 0) {
                serviceUrl = Configuration.getDataService(PendingPurchaseOrderDataActivity1.this, false);
                result = ServiceHelper.doHttpPost(
                        context,
                        15000,
                        new String[]{serviceUrl + "/Test", null, requestString}
                );

                // check the result status
                // and return an empty url
                if (result.Status != 0) {
                    return "";
                }
            }
        } catch (Exception ex) {
            serviceUrl = "";
        }

        return serviceUrl;
    }

    /**
     * An empty URL is dropped without a message, unlike the order-details probe, which tells the
     * user it could not connect.
     */
    protected void onPostExecute(String serviceUrl) {
        super.onPostExecute(serviceUrl);

        try {
            // check whether the service url is valid
            // or not; if valid, start asynctask to
            // retrieve the inventory voucher
            if (!serviceUrl.isEmpty()) {
                // Starts the inventory voucher request against the URL that answered.
                getReportsInventoryDataInfo(serviceUrl, mobileOrderEx);
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }
}
    // <summary>
    // asyntask class for executing the service url and
    // get the inventory voucher
    // </summary>
    class HttpAsyncTaskForInventoryReportData extends AsyncTask<String, Void, TaskResult> {

        /**
         * Only a context is held; the voucher code was already placed in the serialized request by
         * getReportsInventoryDataInfo.
         */
        Context context;

        /**
         * Needs no order object, because the response is passed straight to the voucher screen.
         */
        public HttpAsyncTaskForInventoryReportData(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Posts the URL, user info and voucher request; unlike the order tasks it does not copy
         * the request body into result.Request.
         */
        @Override
        protected TaskResult doInBackground(String... params) {

            TaskResult result = null;

            try {
                result = new TaskResult();

                // execute the web service and get the result
                HttpResult httpResult = ServiceHelper.doHttpPost(context, params);

                // create the return object
                if (httpResult.Status == 0) {
                    // Only a status of 0 gets a Response; on failure Response stays unset and the
                    // message holds the error.
                    result.Status = httpResult.Status;
                    result.Response = httpResult.Message;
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

        /**
         * Only status 0 does anything; a non-zero status is neither logged nor shown to the user.
         */
        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            try {
                // show the sale voucher after checking
                // status of the result object
                if (result.Status == 0) {
                    // The screen is started from the application context, not with the navigation
                    // helper used for the order details.
                    Intent intent = new Intent(getApplicationContext(), DrillSaleVoucher.class);
                    // DrillSaleVoucher receives the unparsed JSON under the key "response".
                    intent.putExtra("response", result.Response);
                    startActivity(intent);
                }                // if any error occurs this block will be executed
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

// <summary>
// asynctask class for finding a reachable data service
// before requesting the accounting voucher
// </summary>
    class HttpAsyncTaskForAccountsReportInfo extends AsyncTask<String, Void, String> {

        /**
         * As with the inventory probe, progressDialog is declared but never shown.
         */
        Context context;
        ProgressDialog progressDialog;
        EMobileDrillOrder mobileOrderEx;

        public HttpAsyncTaskForAccountsReportInfo(Context context, EMobileDrillOrder mobileOrder) {
            this.context = context;
            this.mobileOrderEx = mobileOrder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String serviceUrl = "";

            try {
                // create the test connection request
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                // serialize the data
                String requestString = serializeData(request);

                // determine the data service url (internal or internet)
                // test the data service
                serviceUrl = Configuration.getDataService(PendingPurchaseOrderDataActivity1.this, true);
                HttpResult result = ServiceHelper.doHttpPost(
                        context,
                        15000,
                        new String[]{serviceUrl + "/Test", null, requestString}
                );

                if (result.Status != 0) {
                    serviceUrl = Configuration.getDataService(PendingPurchaseOrderDataActivity1.this, false);
                    result = ServiceHelper.doHttpPost(
                            context,
                            15000,
                            new String[]{serviceUrl + "/Test", null, requestString}
                    );

                    // check the result status
                    // and return an empty url
                    if (result.Status != 0) {
                        return "";
                    }
                }
            } catch (Exception ex) {
                serviceUrl = "";
            }

            return serviceUrl;
        }

        /**
         * An empty URL ends the accounting chain without a message.
         */
        protected void onPostExecute(String serviceUrl) {
            super.onPostExecute(serviceUrl);

            try {
                // check whether the service url is valid
                // or not; if valid, start asynctask to
                // retrieve the accounting voucher
                if (!serviceUrl.isEmpty()) {
                    // Starts the accounting voucher request against the URL that answered the
                    // probe.
                    getReportsAccountsDataInfo(serviceUrl, mobileOrderEx);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    // <summary>
// asyntask class for executing the service url and
// get the receipt voucher
// </summary>
    class HttpAsyncTaskForAccountsReportData extends AsyncTask<String, Void, TaskResult> {

        /**
         * Works like HttpAsyncTaskForInventoryReportData but opens the receipt voucher screen
         * instead.
         */
        Context context;

        public HttpAsyncTaskForAccountsReportData(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected TaskResult doInBackground(String... params) {

            TaskResult result = null;

            try {
                result = new TaskResult();

                // execute the web service and get the result
                HttpResult httpResult = ServiceHelper.doHttpPost(context, params);

                // create the return object
                if (httpResult.Status == 0) {
                    result.Status = httpResult.Status;
                    result.Response = httpResult.Message;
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

        /**
         * Only a status of 0 opens the screen; failures pass silently, as in the inventory chain.
         */
        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            try {
                // show the receipt voucher after checking
                // status of the result object
                if (result.Status == 0) {
                    // DrillReceiptVoucher receives the raw JSON under the key "account_response",
                    // which is a different key from the one the sale voucher screen uses.
                    Intent intent = new Intent(getApplicationContext(), DrillReceiptVoucher.class);
                    intent.putExtra("account_response", result.Response);
                    startActivity(intent);
                }                // if any error occurs this block will be executed
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
