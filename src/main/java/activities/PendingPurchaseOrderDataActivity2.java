/*
 * Shows a pending purchase order's details: the OrderExResponse JSON in the "Data" extra fills a
 * header of count and absolute quantities, and a list bound to a PendingOrderDetailsAdapter.
 * Tapping an order starts a two-stage AsyncTask chain: a connection test picks the primary or
 * fallback data service, then, from that task's onPostExecute, a second task posts a voucher
 * request and opens DrillSaleVoucher with the reply. The same pattern serves accounting vouchers,
 * which open DrillReceiptVoucher, and purchase-order opening information, which is shown in a
 * dialog. Requests and views read the company id from the "SID" extra and user data from the
 * inherited cache.
 */
package activities;

import adapters.PendingOrderDetailsAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import business.Configuration;
import business.MobileCompanyFull;

import controls.ListViewEx;

import entities.EMobileCompanyFull;
import entities.EMobileOrderEx;

import java.text.ParseException;

import org.json.JSONException;

import requests.AccountingVoucherRequest;
import requests.InventoryVoucherRequest;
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
 * Holds the header and list views found in onCreate plus the widgets of the opening-information
 * dialog; the AsyncTask classes are non-static inner classes, which lets them call the activity's
 * helpers, read its intent and start activities.
 */
public class PendingPurchaseOrderDataActivity2 extends ActivityBase {
    TextView count;
    TextView totalQuantity;
    TextView quantityAdjusted;
    ListViewEx orderList;
    PendingOrderDetailsAdapter pendingOrderDetailsAdapter;
    /**
     * These nine fields are null until purchaseOrderClearedManually runs, and each call reassigns
     * them from a freshly inflated view, so they refer to the most recent dialog's widgets.
     */
    TextView partyName;
    TextView itemName;
    TextView qty;
    TextView lblDate;
    TextView lblMaterialCentre;
    TextView price;
    TextView amount;
    TextView lblDueDate;
    Button btnOk1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every failure here, including bad "Data" or a bad SID, is logged and shown to the user.
        try {
            // The layout id is handed to the base class here, ahead of every findViewById call
            // below.
            super.onCreate(savedInstanceState, R.layout.inv_drill_pending_order_details, false);
            count = findViewById(R.id.count);
            totalQuantity = findViewById(R.id.totalQuantity);
            quantityAdjusted = findViewById(R.id.qtyAdjusted);
            orderList = (ListViewEx) findViewById(R.id.order_list);

            // The whole screen is driven by this one JSON extra; its OrderProcessing part supplies
            // both the header totals and the Orders list.
            String data = getIntent().getStringExtra("Data");
            OrderExResponse response = deserializeData(data, OrderExResponse.class);

            loadData(response);
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData(OrderExResponse response) {
        setTitle("Order Details");

        // Load details in header
        count.setText(String.valueOf(response.OrderProcessing.OrderCount));
        // Totals are shown as magnitudes: a TotalQuantity of -40 is multiplied by -1 and displayed
        // as 40, while 40 shows unchanged, so the sign never reaches the screen.
        if (response.OrderProcessing.TotalQuantity < 0) {
            totalQuantity.setText(String.valueOf(response.OrderProcessing.TotalQuantity * -1));
        } else {
            totalQuantity.setText(String.valueOf(response.OrderProcessing.TotalQuantity));
        }


        // Same sign stripping for the adjusted quantity, so -15 is displayed as 15.
        if (response.OrderProcessing.TotalAdjustedQuantity < 0) {
            quantityAdjusted.setText(String.valueOf(response.OrderProcessing.
                    TotalAdjustedQuantity * -1));
        } else {
            quantityAdjusted.setText(String.valueOf(response.OrderProcessing.TotalAdjustedQuantity));
        }

        // Runs after the header is filled and needs OrderProcessing.Orders for the adapter.
        populateOrderList(response);
    }

    private void populateOrderList(OrderExResponse response) {
        MobileCompanyFull companyFull = new MobileCompanyFull(this);
        // Long.parseLong throws NumberFormatException when "SID" is missing or not a number; that
        // propagates to onCreate's catch, leaving the list without an adapter.
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        // The company is looked up by cached user id and SID only for its CountryCode, which the
        // adapter receives.
        EMobileCompanyFull company = companyFull.getCompany(cache.getUserId(), sid);

        pendingOrderDetailsAdapter = new PendingOrderDetailsAdapter(this, response.OrderProcessing.Orders, company.CountryCode);
        orderList.setAdapter(pendingOrderDetailsAdapter);
        // The click listener is attached only after the adapter exists, since onItemClick reads
        // pendingOrderDetailsAdapter.
        orderList.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Created with the activity instance; position i indexes the adapter's orders, and any
     * exception from starting the inventory chain is logged and shown.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                getInventoryReportsData(pendingOrderDetailsAdapter.getItem(i));
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Second-stage request builder for the opening-information chain: the request carries the user
     * id, the company id parsed from "SID" and the order's ReferenceCode, and the task gets {url,
     * credentials, body} in that order. A bad SID throws before any task starts, and
     * serializeData's JSONException goes to the caller.
     */
    private void getPurchaseOpeningInfo(String dataService, EMobileOrderEx eMobileOrder) throws JSONException {
        OrderOpeningInfoRequest orderOpeningInfoRequest = new OrderOpeningInfoRequest();
        orderOpeningInfoRequest.UserID = cache.getUserId();
        orderOpeningInfoRequest.CompanyID = Long.parseLong(getIntent().getStringExtra("SID"));
        orderOpeningInfoRequest.ReferenceCode = eMobileOrder.ReferenceCode;
        String url = dataService + "/OpeningInfoPurchaseOrder";
        String credentials = cache.getUserInfo();
        String request = serializeData(orderOpeningInfoRequest);
        new HttpAsyncTaskForReportForPurchaseInformation(this, eMobileOrder).execute(new String[]{url, credentials, request});

    }

    /**
     * First stage of the inventory-voucher chain. The three nulls are placeholders, because
     * HttpAsyncTaskForInventoryReportInfo ignores its params and builds its own test URL. Start-up
     * failures are logged and shown here, so callers normally see no exception despite the throws
     * clause.
     */
    public void getInventoryReportsData(EMobileOrderEx eMobileOrder) throws Exception {
        try {
            new HttpAsyncTaskForInventoryReportInfo(this, eMobileOrder).execute(new String[]{null, null, null});

        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Runs only after a successful connection test; the company id and the order's VoucherCode go
     * into the request, posted to GetInventoryVoucher with the cached credentials.
     */
    private void getReportsInventoryDataInfo(String dataService, EMobileOrderEx eMobileOrder) throws JSONException {
        InventoryVoucherRequest reportInfo = new InventoryVoucherRequest();
        reportInfo.CompanyID = Long.parseLong(getIntent().getStringExtra("SID"));
        reportInfo.VoucherCode = eMobileOrder.VoucherCode;

        String url = dataService + "/GetInventoryVoucher";
        String credentials = cache.getUserInfo();
        String request = serializeData(reportInfo);
        new HttpAsyncTaskForInventoryReportData(this).execute(new String[]{url, credentials, request});

    }

    /**
     * Accounting counterpart of getInventoryReportsData, with the same null placeholders and local
     * error handling.
     */
    public void getAccountsReportsData(EMobileOrderEx eMobileOrder) throws Exception {
        try {
            new HttpAsyncTaskForAccountsReportInfo(this, eMobileOrder).execute(new String[]{null, null, null});

        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Like getReportsInventoryDataInfo, but posts an AccountingVoucherRequest to
     * GetAccountVoucher, whose reply goes to DrillReceiptVoucher.
     */
    private void getReportsAccountsDataInfo(String dataService, EMobileOrderEx eMobileOrder) throws JSONException {
        AccountingVoucherRequest reportInfo = new AccountingVoucherRequest();
        reportInfo.CompanyID = Long.parseLong(getIntent().getStringExtra("SID"));
        reportInfo.VoucherCode = eMobileOrder.VoucherCode;

        String url = dataService + "/GetAccountVoucher";
        String credentials = cache.getUserInfo();
        String request = serializeData(reportInfo);
        new HttpAsyncTaskForAccountsReportData(this).execute(new String[]{url, credentials, request});

    }

    /**
     * Builds the opening-information dialog from the server reply plus the "AccountName",
     * "ItemName" and "Unit" extras. The dialog is shown before its views are filled, which works
     * because the texts are set on the same inflated view objects.
     */
    private void purchaseOrderClearedManually(OrderOpeningInfoResponse response, EMobileOrderEx eMobileOrder) {
        View v = this.getLayoutInflater().inflate(R.layout.inv_drill_purchase_pending_order_layout, null);
        lblDate = v.findViewById(R.id.lblDate);
        partyName = v.findViewById(R.id.partyName);
        itemName = v.findViewById(R.id.itemName);
        qty = v.findViewById(R.id.lblQty);
        lblMaterialCentre = v.findViewById(R.id.lblMaterialCentre);
        price = v.findViewById(R.id.lblPrice);
        amount = v.findViewById(R.id.lblAmt);
        lblDueDate = v.findViewById(R.id.lblDueDate);
        btnOk1 = v.findViewById(R.id.lblOk);

        // The builder is wrapped in the Holo Light dialog theme, which styles the resulting
        // dialog.
        android.app.AlertDialog.Builder alertDialog1 = new android.app.AlertDialog.Builder(
                new ContextThemeWrapper(PendingPurchaseOrderDataActivity2.this, android.R.style.Theme_Holo_Light_Dialog));

        alertDialog1.setView(v);
        alertDialog1.setTitle("Opening Information ( Purchase Order )");
        // Kept final so the OK button's listener below can cancel this dialog.
        final AlertDialog alertDialog = alertDialog1.create();
        alertDialog.show();

        // Both dates share one try, so if the opening date fails to parse the due date is skipped
        // too; a parse failure only prints a stack trace and leaves those labels as inflated.
        try{
            lblDate.setText("" + Utility.convertDateToString(Utility.convertStringToDate(response.OpeningInfo.DateString, true)));
            lblDueDate.setText("" + Utility.convertDateToString(Utility.convertStringToDate(eMobileOrder.DueDateString, true)));
        }catch (ParseException e){
            e.printStackTrace();
        }
        partyName.setText(getIntent().getStringExtra("AccountName"));
        itemName.setText(getIntent().getStringExtra("ItemName"));
        // The company is looked up again, as in populateOrderList, for the CountryCode used in
        // number formatting.
        MobileCompanyFull companyFull = new MobileCompanyFull(this);
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = companyFull.getCompany(cache.getUserId(), sid);

        // Amount, price and quantity are shown as magnitudes and formatted by roundOff3Decimal
        // with the company's CountryCode.
        if(response.OpeningInfo.Amount< 0){
            amount.setText(Utility.roundOff3Decimal(company.CountryCode, (response.OpeningInfo.Amount) * -1));
        } else {
            amount.setText(Utility.roundOff3Decimal(company.CountryCode, response.OpeningInfo.Amount));

        }
        if(response.OpeningInfo.Price < 0){
            price.setText(Utility.roundOff3Decimal(company.CountryCode, (response.OpeningInfo.Price) * -1));
        } else {
            price.setText(Utility.roundOff3Decimal(company.CountryCode, response.OpeningInfo.Price));
        }
        // Quantity also gets the unit appended after four spaces in parentheses: -5 with Unit
        // "Box" becomes roundOff3Decimal's text for 5 followed by "    (Box)", and a missing Unit
        // extra appends "(null)".
        if(response.OpeningInfo.Quantity < 0){
            qty.setText(Utility.roundOff3Decimal(company.CountryCode, (response.OpeningInfo.Quantity) * -1) + "    " + "(" + getIntent().getStringExtra("Unit") + ")");
        } else {
            qty.setText(Utility.roundOff3Decimal(company.CountryCode, response.OpeningInfo.Quantity) + "    " + "(" + getIntent().getStringExtra("Unit") + ")");
        }
        lblMaterialCentre.setText(response.OpeningInfo.McName);

        btnOk1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
    }

    /**
     * Posts the inventory-voucher request; params must be {url, credentials, body} as built by
     * getReportsInventoryDataInfo.
     */
    class HttpAsyncTaskForInventoryReportData extends AsyncTask<String, Void, TaskResult> {
        Context context;

        public HttpAsyncTaskForInventoryReportData(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected TaskResult doInBackground(String... params) {
            TaskResult result = null;
            try {
                result = new TaskResult();
                HttpResult response = ServiceHelper.doHttpPost(context, params);
                // Status 0 means the post succeeded and its Message carries the response body,
                // which is copied into Response; any other status keeps the server's message for
                // display.
                if (response.Status == 0) {
                    result.Status = response.Status;
                    result.Response = response.Message;
                    result.Message = "Report generated successfully.";
                } else {
                    result.Status = response.Status;
                    result.Message = response.Message;
                }
            } catch (Exception ex) {
                // result is created before doHttpPost, so an exception there still returns an
                // object, with Status 1, which onPostExecute treats as failure.
                result.Status = 1;
                result.Message = ex.getMessage();
            }
            return result;
        }

        protected void onPostExecute(final TaskResult result) {
            super.onPostExecute(result);
            try {
                // A non-zero status shows its message; success opens
                // DrillSaleVoucher with the body in "response".
                if (result.Status == 0) {
                    Intent intent = new Intent(getApplicationContext(), DrillSaleVoucher.class);
                    intent.putExtra("response", result.Response);
                    intent.putExtra("SID", getIntent().getStringExtra("SID"));
                    startActivity(intent);
                } else {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Accounting version of the voucher task with identical background work, but success opens
     * DrillReceiptVoucher under the "account_response" key and passes no SID extra.
     */
    class HttpAsyncTaskForAccountsReportData extends AsyncTask<String, Void, TaskResult> {
        Context context;

        public HttpAsyncTaskForAccountsReportData(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected TaskResult doInBackground(String... params) {
            TaskResult result = null;
            try {
                result = new TaskResult();
                HttpResult response = ServiceHelper.doHttpPost(context, params);
                if (response.Status == 0) {
                    result.Status = response.Status;
                    result.Response = response.Message;
                    result.Message = "Report generated successfully.";
                } else {
                    result.Status = response.Status;
                    result.Message = response.Message;
                }
            } catch (Exception ex) {
                result.Status = 1;
                result.Message = ex.getMessage();
            }
            return result;
        }

        protected void onPostExecute(final TaskResult result) {
            super.onPostExecute(result);
            try {
                // Only status 0 acts here; a non-zero status ends the chain without a log entry or
                // message.
                if (result.Status == 0) {
                    Intent intent = new Intent(getApplicationContext(), DrillReceiptVoucher.class);
                    intent.putExtra("account_response", result.Response);
                    startActivity(intent);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * First stage of the inventory chain: finds a reachable data service off the UI thread, then,
     * back on the UI thread, starts the voucher request.
     */
    class HttpAsyncTaskForInventoryReportInfo extends AsyncTask<String, Void, String> {

        Context context;
        EMobileOrderEx mobileOrderEx;
        ProgressDialog progressDialog;
        public HttpAsyncTaskForInventoryReportInfo(Context context, EMobileOrderEx mobileOrderEx) {
            this.context = context;
            this.mobileOrderEx = mobileOrderEx;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Same two-step test as the purchase-information task: the primary service first, then the
         * fallback. It returns "" when both fail, and the follow-up request is then skipped with
         * a connection message shown.
         */
        protected String doInBackground(String... params) {
            String dataService = "";
            try {
                // getDataService with true gives the first address tried; with false it gives the
                // fallback used when that test fails.
                dataService = Configuration.getDataService(PendingPurchaseOrderDataActivity2.this, true);
                TestConnectionRequest test = new TestConnectionRequest();
                test.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                String request = serializeData(test);
                // The test posts with a null credentials slot and passes 15000 to doHttpPost; any
                // non-zero status moves on to the fallback.
                HttpResult httpResult = ServiceHelper.doHttpPost(context, 15000, new String[]{dataService + "/Test", null, request});
                if (httpResult.Status != 0) {
                    dataService = Configuration.getDataService(PendingPurchaseOrderDataActivity2.this, false);
                    httpResult = ServiceHelper.doHttpPost(context, 15000, new String[]{dataService + "/Test", null, request});
                    if (httpResult.Status != 0) {
                        dataService = "";
                    }
                }
            } catch (Exception ex) {
                dataService = "";
            }
            return dataService;
        }

        protected void onPostExecute(final String dataService) {
            super.onPostExecute(dataService);
            try {
                if (!dataService.isEmpty()) {
                    // getReportsInventoryDataInfo can throw on a bad SID or a serialization error,
                    // which the catch below logs and shows.
                    getReportsInventoryDataInfo(dataService, mobileOrderEx);
                } else {
                    showMessageBox("Could not connect to server.");
                }
            }catch (Exception ex){
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Same connection test as HttpAsyncTaskForInventoryReportInfo, ending in
     * getReportsAccountsDataInfo.
     */
    class HttpAsyncTaskForAccountsReportInfo extends AsyncTask<String, Void, String> {

        Context context;
        EMobileOrderEx mobileOrderEx;
        ProgressDialog progressDialog;
        public HttpAsyncTaskForAccountsReportInfo(Context context, EMobileOrderEx mobileOrderEx) {
            this.context = context;
            this.mobileOrderEx = mobileOrderEx;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Either an exception or two failed tests returns an empty string.
         */
        protected String doInBackground(String... params) {
            String dataService = "";
            try {
                dataService = Configuration.getDataService(PendingPurchaseOrderDataActivity2.this, true);
                TestConnectionRequest test = new TestConnectionRequest();
                test.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                String request = serializeData(test);
                HttpResult httpResult = ServiceHelper.doHttpPost(context, 15000, new String[]{dataService + "/Test", null, request});
                if (httpResult.Status != 0) {
                    dataService = Configuration.getDataService(PendingPurchaseOrderDataActivity2.this, false);
                    httpResult = ServiceHelper.doHttpPost(context, 15000, new String[]{dataService + "/Test", null, request});
                    if (httpResult.Status != 0) {
                        dataService = "";
                    }
                }
            } catch (Exception ex) {
                dataService = "";
            }
            return dataService;
        }

        protected void onPostExecute(final String dataService) {
            super.onPostExecute(dataService);
            try {
                // An empty result ends the chain here with no message shown.
                if (!dataService.isEmpty()) {
                    getReportsAccountsDataInfo(dataService, mobileOrderEx);
                }
            }catch (Exception ex){
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Second stage of the opening-information chain: posts the request from getPurchaseOpeningInfo
     * and turns a successful reply into the dialog.
     */
    class HttpAsyncTaskForReportForPurchaseInformation extends AsyncTask<String, Void, TaskResult> {
        Context context;
        EMobileOrderEx eMobileOrder;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForReportForPurchaseInformation(Context context, EMobileOrderEx eMobileOrder) {
            this.context = context;
            this.eMobileOrder = eMobileOrder;
        }

        /**
         * A non-cancelable progress dialog is created on the UI thread before doInBackground runs
         * and covers the whole request.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected TaskResult doInBackground(String... params) {
            TaskResult result = null;
            try {
                result = new TaskResult();
                HttpResult response = ServiceHelper.doHttpPost(context, params);
                if (response.Status == 0) {
                    // On success the last param, the serialized request body, is kept in Request
                    // alongside the reply.
                    result.Request = params[params.length-1];
                    result.Response = response.Message;
                    result.Status = response.Status;
                    result.Message = "Report generated successfully.";
                } else {
                    result.Status = response.Status;
                    result.Message = response.Message;
                }
            } catch (Exception ex) {
                result.Status = 1;
                result.Message = ex.getMessage();
            }
            return result;
        }

        protected void onPostExecute(final TaskResult result) {
            super.onPostExecute(result);
            try {
                if (result.Status == 0) {
                    // A decode failure, or a reply without OpeningInfo that fails inside
                    // purchaseOrderClearedManually, throws into the catch and is shown.
                    OrderOpeningInfoResponse response = deserializeData(result.Response, OrderOpeningInfoResponse.class);
                    purchaseOrderClearedManually(response, eMobileOrder);
                } else {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally {
                // Dismissed in finally, so the progress dialog closes whether the dialog was
                // built, the status failed or an exception was caught.
                if ((this.progressDialog != null) && (this.progressDialog.isShowing())) {
                    this.progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * First stage of the opening-information chain: a connection test like the inventory one, but
     * with its own progress dialog.
     */
    class HttpAsyncTaskForPurchaseInformation extends AsyncTask<String, Void, String> {
        Context context;
        EMobileOrderEx eMobileOrder;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForPurchaseInformation(Context context,EMobileOrderEx eMobileOrder) {
            this.context = context;
            this.eMobileOrder = eMobileOrder;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Here the test body is serialized before the primary address is read; the
         * primary-then-fallback order and the empty-string failure result match the other tests.
         */
        protected String doInBackground(String... params) {
            String dataService = null;
            try{
                TestConnectionRequest test = new TestConnectionRequest();
                test.ConsoleIdentifier = Configuration.getConsoleIdentifier (this.context);
                String request = serializeData(test);
                dataService = Configuration.getDataService(PendingPurchaseOrderDataActivity2.this, true);
                HttpResult httpResult = ServiceHelper.doHttpPost(context, 15000, new String[]{dataService + "/Test", null, request});
                if(httpResult.Status != 0) {
                    dataService = Configuration.getDataService(PendingPurchaseOrderDataActivity2.this, false);
                    httpResult = ServiceHelper.doHttpPost(context, 15000, new String[]{dataService + "/Test", null, request});
                    if(httpResult.Status != 0) {
                        dataService = "";
                    }
                }
            } catch (Exception ex) {
                dataService = "";
            }
            return dataService;
        }

        protected void onPostExecute(final String dataService) {
            super.onPostExecute(dataService);
            // The connecting dialog is dismissed before branching, so it is gone before the report
            // task shows its own progress dialog.
            if ((this.progressDialog != null) && (this.progressDialog.isShowing())) {
                this.progressDialog.dismiss();
            }
            try {
                if(dataService.isEmpty()) {
                    showMessageBox("Could not connect to server.");
                } else {
                    // Builds the opening-info request and starts
                    // HttpAsyncTaskForReportForPurchaseInformation.
                    getPurchaseOpeningInfo(dataService, eMobileOrder);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
