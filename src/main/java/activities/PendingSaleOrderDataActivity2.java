/*
 * Shows the pending-order summary passed in the "Data" extra: the order count and quantity totals
 * on top, and a list of orders below. The list uses the country code of the company whose id comes
 * from the "SID" extra. Tapping a row starts a chain of two background tasks. The first probes the
 * primary data service with a /Test post and then a fallback. The second posts a voucher request
 * to whichever service answered and opens a drill screen with the reply. "SID" is parsed again at
 * every step, so it must hold a numeric company id for as long as the screen is in use.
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
import requests.TestConnectionRequest;

import responses.OrderExResponse;

import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class PendingSaleOrderDataActivity2 extends ActivityBase {
    TextView count, totalQuantity, quantityAdjusted;
    ListViewEx orderList;
    PendingOrderDetailsAdapter pendingOrderDetailsAdapter;
    Button btnOk;
    /**
     * Dialog views; each call to orderClearedManually inflates a fresh layout and rebinds these
     * fields, so they always point at the most recently built dialog.
     */
    TextView orderNo, date, closingDate, quantity, remarks, units;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_drill_pending_order_details, false);
             count = (TextView) findViewById(R.id.count);
             totalQuantity = (TextView) findViewById(R.id.totalQuantity);
             quantityAdjusted= (TextView) findViewById(R.id.qtyAdjusted);
             orderList = (ListViewEx) findViewById(R.id.order_list);

             // Any failure while reading "Data" or filling the views is logged and shown to the
             // user.
             OrderExResponse orderExResponse = deserializeData(getIntent().getStringExtra("Data"),OrderExResponse.class);
             loadData(orderExResponse);

        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Fills the three summary labels and then the list. Quantities are shown as magnitudes, so a
     * total of -12 is displayed as 12 and a positive total is shown unchanged.
     * data.OrderProcessing must be non-null; otherwise the exception ends up in onCreate's
     * handler.
     */
    private void loadData(OrderExResponse data) {
        setTitle("Order Details");

        count.setText(String.valueOf(data.OrderProcessing.OrderCount));
        if(data.OrderProcessing.TotalQuantity<0){
            totalQuantity.setText(String.valueOf(data.OrderProcessing.TotalQuantity * -1));
        }else {
            totalQuantity.setText(String.valueOf(data.OrderProcessing.TotalQuantity));
        }
        if(data.OrderProcessing.TotalAdjustedQuantity<0){
            quantityAdjusted.setText(String.valueOf(data.OrderProcessing.TotalAdjustedQuantity * -1));
        }else {
            quantityAdjusted.setText(String.valueOf(data.OrderProcessing.TotalAdjustedQuantity));
        }
        populateOrderList(data);
    }

    /**
     * Parses "SID" as a long; a missing or non-numeric value throws NumberFormatException, which
     * reaches onCreate's handler and leaves the list empty. The click listener is attached only
     * after the adapter exists, because it reads rows through pendingOrderDetailsAdapter.
     */
    private void populateOrderList(OrderExResponse result) {
        MobileCompanyFull bal = new MobileCompanyFull(this);
        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = bal.getCompany(cache.getUserId(), companyId);

        pendingOrderDetailsAdapter = new PendingOrderDetailsAdapter(this, result.OrderProcessing.Orders, company.CountryCode);
        orderList.setAdapter(pendingOrderDetailsAdapter);
        orderList.setOnItemClickListener(onItemClickListener);

    }

    /**
     * A tap opens the row's voucher (the order or a bill against it). The helper methods below form
     * a two-step chain: first find a reachable data service, then post a voucher request and open
     * the matching drill screen.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
            try {
                // A tap always takes the inventory chain; the accounts chain below is started only
                // through getAccountsReportsData.
                getInventoryReportsData(pendingOrderDetailsAdapter.getItem(pos));
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        // Starts the accounts chain for one order; the entity travels inside the task so the
        // second step can read its VoucherCode.
        public void getAccountsReportsData(EMobileOrderEx entity) throws Exception {
            try {
                HttpAsyncTaskForAccountsReportInfo task = new HttpAsyncTaskForAccountsReportInfo(PendingSaleOrderDataActivity2.this, entity);
                task.execute(null, null, null);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        // First accounts step: returns the base URL of the first data service that answers a /Test
        // post with status 0. It returns an empty string when neither service does or when any
        // call throws.
        class HttpAsyncTaskForAccountsReportInfo extends AsyncTask<String, Void, String> {

            Context context;
            ProgressDialog progressDialog;


            EMobileOrderEx mobileOrderEx;

            public HttpAsyncTaskForAccountsReportInfo(Context context, EMobileOrderEx entity) {
                this.context = context;
                this.mobileOrderEx = entity;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                String serviceUrl = "";
                try {
                    serviceUrl = Configuration.getDataService(PendingSaleOrderDataActivity2.this, true);

                    // The accounts probe sends the console identifier as its JSON body; the
                    // inventory probe sends no body.
                    TestConnectionRequest request = new TestConnectionRequest();
                    request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                    String data = serializeData(request);
                    // The array follows the same slot layout as the voucher posts: URL, user info
                    // (none here) and body.
                    HttpResult result = ServiceHelper.doHttpPost(context, 15000, new String[]{serviceUrl + "/Test", null, data});

                    // A non-zero status means the primary service failed, so the same probe is
                    // retried once against the service returned for false. If that also fails, the
                    // empty string tells onPostExecute to stop.
                    if (result.Status != 0) {
                        serviceUrl = Configuration.getDataService(PendingSaleOrderDataActivity2.this, false);
                        result = ServiceHelper.doHttpPost(context, 15000, new String[]{serviceUrl + "/Test", null, data});

                        if (result.Status != 0) {
                            serviceUrl = "";
                        }
                    }
                } catch (Exception ex) {
                    serviceUrl = "";
                }
                return serviceUrl;
            }

            @Override
            protected void onPostExecute(String serviceUrl) {
                super.onPostExecute(serviceUrl);
                try {
                    // An empty URL ends the accounts chain here, and no message is shown to the
                    // user.
                    if (!serviceUrl.isEmpty()) {
                        getReportsAccountsDataInfo(serviceUrl, mobileOrderEx);
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }

        // Second accounts step, run on the UI thread from onPostExecute: builds the request from
        // the "SID" company id and the row's VoucherCode, then posts it to
        // <base>/GetAccountVoucher. The three execute arguments reach ServiceHelper.doHttpPost
        // unchanged, as URL, cached user info and JSON body.
        private void getReportsAccountsDataInfo(String serviceUrl, EMobileOrderEx mobileOrderEx) throws JSONException {
            AccountingVoucherRequest request = new AccountingVoucherRequest();
            request.CompanyID = Long.parseLong(getIntent().getStringExtra("SID"));
            request.VoucherCode = mobileOrderEx.VoucherCode;
            serviceUrl += "/GetAccountVoucher";
            String userInfo = cache.getUserInfo();
            String json = serializeData(request);

            HttpAsyncTaskForAccountsReportData task = new HttpAsyncTaskForAccountsReportData(PendingSaleOrderDataActivity2.this);
            task.execute(serviceUrl, userInfo, json);

        }

        class HttpAsyncTaskForAccountsReportData extends AsyncTask<String, Void, TaskResult> {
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
                TaskResult taskResult = null;

                try {
                    taskResult = new TaskResult();

                    // On status 0 the reply body arrives in HttpResult.Message and is moved to
                    // Response, while Message gets a fixed success text. On any other status, the
                    // status and error text are copied as they are.
                    HttpResult p = ServiceHelper.doHttpPost(context, params);
                    if (p.Status == 0) {
                        taskResult.Status = p.Status;
                        taskResult.Response = p.Message;
                        taskResult.Message = "Report generated successfully.";
                    } else {
                        taskResult.Status = p.Status;
                        taskResult.Message = p.Message;
                    }
                } catch (Exception ex) {
                    // An exception becomes status 1 with its message, so onPostExecute sees a
                    // failed result rather than an exception.
                    taskResult.Status = 1;
                    taskResult.Message = ex.getMessage();
                }
                return taskResult;
            }

            @Override
            protected void onPostExecute(TaskResult taskResult) {
                super.onPostExecute(taskResult);
                try {
                    // Only status 0 opens DrillReceiptVoucher, with the raw reply under
                    // "account_response"; a failure is dropped without a message.
                    if (taskResult.Status == 0) {
                        Intent intent = new Intent(getApplicationContext(), DrillReceiptVoucher.class);
                        intent.putExtra("account_response", taskResult.Response);
                        startActivity(intent);
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }

        // Entry point for a tapped row. The inventory chain mirrors the accounts chain, but it
        // targets GetInventoryVoucher and tells the user when something fails.
        public void getInventoryReportsData(EMobileOrderEx entity) throws Exception {
            try {
                HttpAsyncTaskForInventoryReportInfo task = new HttpAsyncTaskForInventoryReportInfo(PendingSaleOrderDataActivity2.this, entity);
                task.execute(null, null, null);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        class HttpAsyncTaskForInventoryReportInfo extends AsyncTask<String, Void, String> {

            Context context;
            ProgressDialog progressDialog;


            EMobileOrderEx mobileOrderEx;

            public HttpAsyncTaskForInventoryReportInfo(Context context, EMobileOrderEx entity) {
                this.context = context;
                this.mobileOrderEx = entity;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                String serviceUrl = "";
                try {
                    serviceUrl = Configuration.getDataService(PendingSaleOrderDataActivity2.this, true);

                    // The inventory probe posts only the /Test URL, with neither user info nor
                    // body.
                    HttpResult result = ServiceHelper.doHttpPost(context, 15000, new String[]{serviceUrl + "/Test", null, null});

                    // Same fallback as the accounts probe: the primary service first, then the
                    // service returned for false, and an empty string if both fail.
                    if (result.Status != 0) {
                        serviceUrl = Configuration.getDataService(PendingSaleOrderDataActivity2.this, false);
                        result = ServiceHelper.doHttpPost(context, 15000, new String[]{serviceUrl + "/Test", null, null});

                        if (result.Status != 0) {
                            serviceUrl = "";
                        }
                    }
                } catch (Exception ex) {
                    serviceUrl = "";
                }
                return serviceUrl;
            }

            @Override
            protected void onPostExecute(String serviceUrl) {
                super.onPostExecute(serviceUrl);
                try {
                    if (!serviceUrl.isEmpty()) {
                        getReportsInventoryDataInfo(serviceUrl, mobileOrderEx);
                    } else {
                        // Unlike the accounts chain, an unreachable service is reported to the
                        // user here.
                        showMessageBox("Could not connect to server.");
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }

        // Builds an InventoryVoucherRequest from the same company id and voucher code. It then
        // posts it with the cached user info to <base>/GetInventoryVoucher.
        private void getReportsInventoryDataInfo(String serviceUrl, EMobileOrderEx entity) throws JSONException {

            InventoryVoucherRequest request = new InventoryVoucherRequest();
            request.CompanyID = Long.parseLong(getIntent().getStringExtra("SID"));
            request.VoucherCode = entity.VoucherCode;
            serviceUrl += "/GetInventoryVoucher";
            String userInfo = cache.getUserInfo();
            String json = serializeData(request);

            HttpAsyncTaskForInventoryReportData task = new HttpAsyncTaskForInventoryReportData(PendingSaleOrderDataActivity2.this);
            task.execute(serviceUrl, userInfo, json);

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
            protected TaskResult doInBackground(String... params) {
                TaskResult taskResult = null;

                try {
                    taskResult = new TaskResult();

                    HttpResult p = ServiceHelper.doHttpPost(context, params);
                    if (p.Status == 0) {
                        taskResult.Status = p.Status;
                        taskResult.Response = p.Message;
                        taskResult.Message = "Report generated successfully.";
                    } else {
                        taskResult.Status = p.Status;
                        taskResult.Message = p.Message;
                    }
                } catch (Exception ex) {
                    taskResult.Status = 1;
                    taskResult.Message = ex.getMessage();
                }
                return taskResult;
            }

            @Override
            protected void onPostExecute(TaskResult taskResult) {
                super.onPostExecute(taskResult);
                try {
                    // On success, opens DrillSaleVoucher with the reply under "response" and
                    // passes "SID" through unchanged. On failure, shows the service's or the
                    // exception's message.
                    if (taskResult.Status == 0) {
                        Intent intent = new Intent(getApplicationContext(), DrillSaleVoucher.class);
                        intent.putExtra("response", taskResult.Response);
                        intent.putExtra("SID", getIntent().getStringExtra("SID"));
                        startActivity(intent);
                    } else {
                        showMessageBox(taskResult.Message);
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }
    };



    /**
     * Builds and shows a dialog with one order's adjustment details: the order number, the date
     * and due date, the adjusted quantity, the remarks and the given unit.
     */
    private void orderClearedManually(EMobileOrderEx data, String measureUnit, String orderNumber) {
        View promptView = getLayoutInflater().inflate(R.layout.inv_sale_pending_order_layout, null);
        orderNo = (TextView) promptView.findViewById(R.id.orderNo);
        date = (TextView) promptView.findViewById(R.id.date);
        closingDate = (TextView) promptView.findViewById(R.id.closingDate);
        quantity = (TextView) promptView.findViewById(R.id.quantity);
        units = (TextView) promptView.findViewById(R.id.lblUnits);
        remarks = (TextView) promptView.findViewById(R.id.remarks);
        btnOk = (Button) promptView.findViewById(R.id.lblOk);

        // setup a dialog window
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setTitle("Clear References");
        final AlertDialog dialog = alertDialogBuilder.create();
        // The views belong to promptView, so filling them after show() still updates the visible
        // dialog.
        dialog.show();

        orderNo.setText(String.valueOf(orderNumber));
        // Both dates share one try block. If DateString fails to parse, the stack trace is printed
        // and closingDate is left unset as well. Each string is parsed with the flag true and then
        // formatted again for display.
        try {
            date.setText("" + Utility.convertDateToString(Utility.convertStringToDate(data.DateString, true)));
            closingDate.setText("" + Utility.convertDateToString(Utility.convertStringToDate(data.DueDateString, true)));
        } catch (ParseException e) {
            e.printStackTrace();
        }


        // The company is looked up again from "SID" only to supply the country code that
        // roundOff3Decimal is given when formatting the quantity.
        MobileCompanyFull bal = new MobileCompanyFull(this);
        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = bal.getCompany(cache.getUserId(), companyId);
        quantity.setText(Utility.roundOff3Decimal(company.CountryCode, data.AdjustQuantity));
        remarks.setText(data.Narration);
        units.setText(measureUnit);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling only closes the dialog; the dialog displays data and writes nothing.
                dialog.cancel();
            }
        });

    }
}
