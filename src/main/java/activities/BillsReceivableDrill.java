/*
 * Shows the details of one bill reference from JSON passed in the "receivable_response" extra, and
 * opens the voucher behind any tapped row. onCreate deserializes the JSON and binds the views.
 * loadData fills the header and populateList binds the rows and the click handler. A tap starts
 * one of two matching chains of two AsyncTasks each: the first finds a data service that answers
 * "/Test", and the second posts the voucher code to "/GetInventoryVoucher" or
 * "/GetAccountVoucher". The reply then opens DrillSaleVoucher or DrillReceiptVoucher. The "SID"
 * extra supplies the company id at every step.
 */
package activities;

import adapters.BillReferenceAdapter;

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

import controls.ListViewEx;

import entities.EMobileBillReferenceDetails;
import entities.EMobileCompanyFull;

import org.json.JSONException;

import requests.AccountingVoucherRequest;
import requests.InventoryVoucherRequest;
import requests.TestConnectionRequest;

import responses.BillReferenceResponse;

import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class BillsReceivableDrill extends ActivityBase {

    TextView refNo, totalAmount, count;
    ListViewEx billsList;
    BillReferenceAdapter billsDrill;

    @Override
    protected void onCreate(Bundle savedInstancestate) {
        try {
            // This three-argument base onCreate sets the layout and passes false to ActivityBase.
            super.onCreate(savedInstancestate, R.layout.acc_drill_bills_receivable,false);
            // A missing or malformed extra throws here. The catch logs it and shows the message.
            BillReferenceResponse response = deserializeData(getIntent().getStringExtra("receivable_response"),BillReferenceResponse.class);
            refNo = (TextView) findViewById(R.id.refNo);
            totalAmount = (TextView) findViewById(R.id.amount);
            count = (TextView) findViewById(R.id.count);

            billsList = (ListViewEx) findViewById(R.id.bill_list);
            // This runs only after all the views are bound, because loadData and populateList
            // write into them.
            loadData(response);
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }
    /**
     * Looks up the company to get the CountryCode used for amount formatting here and in the row
     * adapter.
     */
    private void loadData(BillReferenceResponse response) {
        setTitle("Reference Details");
        MobileCompanyFull bal1 = new MobileCompanyFull(this);
        // "SID" must parse as a long. A failure throws, and the onCreate catch logs it and shows
        // it.
        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = bal1.getCompany(cache.getUserId(), companyId);
        // response.Bills must be present; if it is null, the NullPointerException here reaches the
        // onCreate catch.
        refNo.setText(response.Bills.RefNo);
        // A negative closing amount is shown as its size. The String.valueOf and
        // Double.parseDouble round trip gives back the same double, so -300.25 shows as 300.25.
        if(response.Bills.ClosingAmount < 0)
            totalAmount.setText(Utility.roundOff3Decimal(company.CountryCode, Double.parseDouble(String.valueOf(response.Bills.ClosingAmount * -1))));
        else
            totalAmount.setText(Utility.roundOff3Decimal(company.CountryCode, Double.parseDouble(String.valueOf(response.Bills.ClosingAmount))));
        totalAmount.setTextColor(Color.BLUE);
        populateList(response, company.CountryCode);
    }
    /**
     * The int parameter receives the company's CountryCode, and the adapter uses it to format each
     * row.
     */
    private void populateList(BillReferenceResponse response, int company) {
        billsDrill = new BillReferenceAdapter(this, response.Bills.bills, company);
        billsList.setAdapter(billsDrill);
        // A tap opens the row's voucher: inventory types (2, 3, 9, 10) as a sale, the others as a
        // receipt.
        billsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    EMobileBillReferenceDetails bill = billsDrill.getItem(position);
                    if (bill.Type == 2 || bill.Type == 3 || bill.Type == 9 || bill.Type == 10)
                        getInventoryReportsData(null, String.valueOf(bill.Code), String.valueOf(bill.Type));
                    else
                        getAccountsReportsData(null, String.valueOf(bill.Code), String.valueOf(bill.Type));
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        });
        // The count label shows the number of adapter rows, which is the size of
        // response.Bills.bills.
        String s = String.valueOf(billsList.getAdapter().getCount());
        count.setText(s);
    }
    /**
     * The click handler always passes null for reportMode, which the task stores in its date
     * field.
     */
    public void getInventoryReportsData(String reportMode,String lblCode, String lblType) throws Exception
    {
        try {
            // The three null params are ignored; the task holds its own code and type.
            new HttpAsyncTaskForInventoryReportInfo(BillsReceivableDrill.this, reportMode,lblCode, lblType).execute(null,null,null);
        }
        catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    class HttpAsyncTaskForInventoryReportInfo extends AsyncTask<String, Void, String>
    {
        ProgressDialog progressDialog;
        Context context;
        String lblCode;
        String date;
        String lblType;

        /**
         * The arguments come in the order context, date, code, type. The caller's reportMode lands
         * in date.
         */
        public HttpAsyncTaskForInventoryReportInfo(Context context, String date, String lblCode, String lblType)
        {
            this.context = context;
            this.lblCode = lblCode;
            this.date = date;
            this.lblType = lblType;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        // Returns the primary data service if it answers, else the secondary one, else an empty string.
        @Override
        protected String doInBackground(final String... params) {

            // An empty url means neither service answered or a step threw. onPostExecute then
            // stops without a message.
            String url = "";
            try
            {
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String reqJson = serializeData(request);

                String dataService = Configuration.getDataService(BillsReceivableDrill.this, true);
                // The timeout is looked up once, for the primary "/Test" URL, and reused when the
                // secondary service is probed.
                int timeout = Configuration.getTimeOut(context, dataService + "/Test");
                HttpResult result = ServiceHelper.doHttpPost(context, timeout, new String[] { dataService + "/Test", null, reqJson});
                if(result.Status != 0)
                {
                    dataService = Configuration.getDataService(BillsReceivableDrill.this, false);
                    result = ServiceHelper.doHttpPost(context, timeout, new String[] { dataService + "/Test", null, reqJson});
                    if(result.Status != 0)
                        return url;
                }
                url = dataService;
            }catch (Exception ex) { LogHelper.writeLog(ex); }
            return url;
        }

        @Override
        protected void onPostExecute(String params) {
            super.onPostExecute(params);
            try
            {
                // Only a non-empty service URL moves on to the voucher request.
                if(!params.isEmpty())
                    getReportsInventoryDataInfo(params, date, lblCode, lblType );
            }
            catch(Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Builds the inventory voucher request from the company id and the voucher code, then posts it
     * on a second task.
     */
    private void getReportsInventoryDataInfo(String serviceUrl, String date, String lblCode, String lblType) throws JSONException {

        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
        InventoryVoucherRequest request = new InventoryVoucherRequest();
        request.CompanyID = companyId;
        // lblCode came from String.valueOf(bill.Code), so it parses back to the same number. For
        // example, 4521 becomes "4521" and then 4521.
        request.VoucherCode =  Long.parseLong(lblCode);
        String url = serviceUrl + "/GetInventoryVoucher";
        String authHeader = cache.getUserInfo();
        String data = serializeData(request);
        // URL, auth header and JSON body are passed positionally to doHttpPost, the same order as
        // the "/Test" probe, which uses a null header.
        new HttpAsyncTaskForInventoryReportData(BillsReceivableDrill.this).execute(url, authHeader, data);
    }

    class HttpAsyncTaskForInventoryReportData extends AsyncTask<String, Void, TaskResult>
    {
        Context context;

        public HttpAsyncTaskForInventoryReportData(Context context)
        {
            this.context = context;
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected TaskResult doInBackground(final String... params) {
            TaskResult result = null;
            try {
                result = new TaskResult();
                int timeout = Configuration.getTimeOut(context, params[0]);
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeout, params);
                if(httpResult.Status == 0) {
                    result.Status = httpResult.Status;
                    // On success the HttpResult Message carries the response body that the voucher
                    // screen needs.
                    result.Response = httpResult.Message;
                    result.Message = "Report generated successfully.";
                }
                else {
                    result.Status = httpResult.Status;
                    result.Message = httpResult.Message;
                }
            }
            catch (Exception ex) {
                // Any exception during the post becomes status 1 with its message, which
                // onPostExecute then shows.
                result.Status = 1;
                result.Message = ex.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            try
            {
                // Only status 0 opens DrillSaleVoucher, with the JSON under "response". Other
                // statuses show the error message.
                if(result.Status == 0){
                    Intent intent = new Intent(getApplicationContext(), DrillSaleVoucher.class);
                    intent.putExtra("response", result.Response);
                    // SID is forwarded as the original text, without being parsed again.
                    intent.putExtra("SID", getIntent().getStringExtra("SID"));
                    navigateFromRightToLeft(intent,false);
                }
                else
                    showMessageBox(result.Message);
            }
            catch(Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    //ACCOUNT
    public void getAccountsReportsData(String reportMode,String lblCode, String lblType) throws Exception
    {
        try {
            // The three null params are ignored; reportMode is stored as the task's date.
            new HttpAsyncTaskForAccountsReportInfo(BillsReceivableDrill.this, reportMode,lblCode, lblType).execute(null,null,null);
        }
        catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    class HttpAsyncTaskForAccountsReportInfo extends AsyncTask<String, Void, String>
    {
        ProgressDialog progressDialog;
        Context context;
        String lblCode;
        String date;
        String voucherType;

        public HttpAsyncTaskForAccountsReportInfo(Context context, String date, String lblCode, String voucherType)
        {
            this.context = context;
            this.lblCode = lblCode;
            this.date = date;
            this.voucherType = voucherType;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        // Returns the primary data service if it answers, else the secondary one, else an empty string.
        @Override
        protected String doInBackground(final String... params) {

            String url = "";
            try
            {
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String reqJson = serializeData(request);

                String dataService = Configuration.getDataService(BillsReceivableDrill.this, true);
                // The timeout is looked up once, for the primary "/Test" URL, and reused for the
                // secondary service.
                int timeout = Configuration.getTimeOut(context, dataService + "/Test");
                // Status 0 keeps the primary service. Otherwise the secondary is tried, and a
                // second failure returns an empty url.
                HttpResult result = ServiceHelper.doHttpPost(context, timeout, new String[] { dataService + "/Test", null, reqJson});
                if(result.Status != 0)
                {
                    dataService = Configuration.getDataService(BillsReceivableDrill.this, false);
                    result = ServiceHelper.doHttpPost(context, timeout, new String[] { dataService + "/Test", null, reqJson});
                    if(result.Status != 0)
                        return url;
                }
                url = dataService;
            }catch (Exception ex) { LogHelper.writeLog(ex); }
            return url;
        }

        @Override
        protected void onPostExecute(String params) {
            super.onPostExecute(params);
            try
            {
                // An empty url ends the tap silently. A non-empty one posts the accounting voucher
                // request.
                if(!params.isEmpty())
                    getReportsAccountsDataInfo(params, date, lblCode, voucherType );
            }
            catch(Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Builds the accounting voucher request from the company id and the voucher code parsed from
     * lblCode.
     */
    private void getReportsAccountsDataInfo(String serviceUrl, String date, String lblCode, String voucherType) throws JSONException {

        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
        AccountingVoucherRequest request = new AccountingVoucherRequest();
        request.CompanyID = companyId;
        request.VoucherCode =  Long.parseLong(lblCode);
        // Same host as the successful probe, with the accounting voucher endpoint appended.
        String url = serviceUrl + "/GetAccountVoucher";
        String authHeader = cache.getUserInfo();
        String data = serializeData(request);
        // The URL, header and body order matches what doHttpPost is given by the probe.
        new HttpAsyncTaskForAccountsReportData(BillsReceivableDrill.this).execute(url, authHeader, data);
    }

    class HttpAsyncTaskForAccountsReportData extends AsyncTask<String, Void, TaskResult>
    {
        Context context;

        public HttpAsyncTaskForAccountsReportData(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected TaskResult doInBackground(final String... params) {
            TaskResult result = null;
            try {
                result = new TaskResult();
                int timeout = Configuration.getTimeOut(context, params[0]);
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeout, params);
                // Only status 0 keeps the body as Response. Other statuses keep the service's
                // message for display.
                if(httpResult.Status == 0) {
                    result.Status = httpResult.Status;
                    result.Response = httpResult.Message;
                    result.Message = "Report generated successfully.";
                }
                else {
                    result.Status = httpResult.Status;
                    result.Message = httpResult.Message;
                }
            }
            catch (Exception ex) {
                result.Status = 1;
                result.Message = ex.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            try
            {
                // Status 0 opens DrillReceiptVoucher with the JSON under "account_response". Any
                // other status shows the message.
                if(result.Status == 0){
                    Intent intent = new Intent(getApplicationContext(), DrillReceiptVoucher.class);
                    intent.putExtra("account_response", result.Response);
                    intent.putExtra("SID", getIntent().getStringExtra("SID"));
                    navigateFromRightToLeft(intent,false);
                }
                else
                    showMessageBox(result.Message);
            }
            catch(Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
