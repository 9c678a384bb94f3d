/*
 * Shows one store's stock ledger from the "response_for_particular_mc" extra: unit, store, opening
 * and closing stock, signed in and out totals, and a list of stock rows with their count. Tapping
 * a row opens ItemDetailsActivity for that stock. getAccountsReportsData and
 * getInventoryReportsData each start a two-stage chain: an Info task probes the primary and then
 * the secondary data service with a /Test post. On success its onPostExecute builds a voucher
 * request on the UI thread and starts a Data task, which posts the request and opens
 * DrillReceiptVoucher or DrillSaleVoucher with the raw response. The "SID" extra selects the
 * company both for number formatting and as CompanyID in requests.
 */
package activities;

import adapters.AdapterMcWise;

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

import entities.EMobileCompanyFull;
import entities.EMobileStock;

import org.json.JSONException;

import requests.AccountingVoucherRequest;
import requests.InventoryVoucherRequest;
import requests.TestConnectionRequest;

import responses.InventoryVoucherExResponse;
import responses.StockLedgerMcWiseResponse;

import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class DrillMcWise extends ActivityBase
{
    TextView        unit, store, openingBalance, closingBalance, count, quantityIn, quantityOut;
    ListViewEx      itemListForMc;
    /**
     * Kept as a field so the click listener can map a row position back to its EMobileStock; null
     * until populateList runs.
     */
    AdapterMcWise   adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState, R.layout.inv_drill_mc_wise, false);

            String jsonStringData = getIntent().getStringExtra("response_for_particular_mc");
            StockLedgerMcWiseResponse response = deserializeData(jsonStringData, StockLedgerMcWiseResponse.class);

            unit    = (TextView) findViewById(R.id.unit);
            store   = (TextView) findViewById(R.id.storeName);

            openingBalance  = (TextView) findViewById(R.id.openingStock);
            closingBalance  = (TextView) findViewById(R.id.closingStock);
            count           = (TextView) findViewById(R.id.count);
            quantityIn      = (TextView) findViewById(R.id.qtyIn);
            quantityOut     = (TextView) findViewById(R.id.qtyOut);

            itemListForMc   = (ListViewEx) findViewById(R.id.stockList);

            loadData(response);
            // The listener is attached only after loadData, so if loading throws the list has no
            // click handling.
            itemListForMc.setOnItemClickListener(onItemClickListener);
        } catch (Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void loadData(StockLedgerMcWiseResponse response)
    {
        // The store name serves as both the screen title and the store label.
        setTitle(response.StockLedger.StoreName);

        unit.setText(response.StockLedger.UnitName);
        store.setText(response.StockLedger.StoreName);

        MobileCompanyFull company = new MobileCompanyFull(this);
        // A missing or non-numeric SID throws here, and onCreate shows the exception, which
        // leaves the screen partly filled.
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull companyFull = company.getCompany(cache.getUserId(), sid);

        // Both balances are rounded with the company's country code before display.
        openingBalance.setText(String.valueOf(Utility.roundOff3Decimal(companyFull.CountryCode, response.StockLedger.OpeningStock)));
        closingBalance.setText(String.valueOf(Utility.roundOff3Decimal(companyFull.CountryCode, response.StockLedger.ClosingStock)));

        // Only the " (+)" suffix depends on the sign: a positive TotalAmountIn gets the suffix,
        // while zero or a negative value is shown bare. Both branches set the same colours.
        if (response.StockLedger.TotalAmountIn > 0)
        {
            quantityIn.setText(String.valueOf(Utility.roundOff3Decimal(companyFull.CountryCode, response.StockLedger.TotalAmountIn) + " (+)"));
            quantityOut.setTextColor(Color.parseColor("#ED1C24"));
        }
        else
        {
            quantityIn.setText(String.valueOf(Utility.roundOff3Decimal(companyFull.CountryCode, response.StockLedger.TotalAmountIn)));
            quantityOut.setTextColor(Color.parseColor("#ED1C24"));
        }

        // A negative TotalAmountOut is flipped to positive and marked, so -4 shows as 4 with "
        // (-)"; zero or a positive value is shown as it is, without a suffix.
        if (response.StockLedger.TotalAmountOut < 0)
        {
            quantityOut.setText(String.valueOf(Utility.roundOff3Decimal(companyFull.CountryCode, response.StockLedger.TotalAmountOut * -1) + " (-)"));
            quantityIn.setTextColor(Color.BLUE);
        }
        else
        {
            quantityOut.setText(String.valueOf(Utility.roundOff3Decimal(companyFull.CountryCode, response.StockLedger.TotalAmountOut)));
            quantityIn.setTextColor(Color.BLUE);
        }

        populateList(response, companyFull.CountryCode);
    }

    private void populateList(StockLedgerMcWiseResponse response, int countryCode)
    {
        // Add Adapter

        adapter = new AdapterMcWise(this, response.StockLedger.Stocks, countryCode);
        itemListForMc.setAdapter(adapter);

        // The count shown is the adapter's row count, which is the number of entries in Stocks.
        String ledgerCount = String.valueOf(itemListForMc.getAdapter().getCount());
        count.setText(ledgerCount);
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            try
            {
                // The clicked position is used directly as the index into the adapter's items.
                EMobileStock stock = adapter.getItem(position);

                Intent intent = new Intent(DrillMcWise.this, ItemDetailsActivity.class);
                // "52" and "Third" are fixed extras for ItemDetailsActivity. The SID is parsed and
                // then turned back into a string, so a non-numeric SID throws here and is shown
                // instead of navigating.
                intent.putExtra("Type", String.valueOf(52));
                intent.putExtra("Item", stock);
                intent.putExtra("Value", "Third");
                intent.putExtra("SID", String.valueOf(Long.parseLong(getIntent().getStringExtra("SID"))));

                navigateFromRightToLeft(intent, false);
            } catch (Exception e)
            {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    public void getInventoryReportsData(String strDate, String lblCode, String type) throws Exception
    {
        try
        {
            // The three null params are ignored by the Info task, which reads the service settings
            // itself. The date, code and type travel in the task's fields until onPostExecute.
            new HttpAsyncTaskForInventoryReportInfo(this, strDate, lblCode, type).execute(new String[]{null, null, null});
        } catch (Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void getReportsInventoryDataInfo(String serviceUrl, String strDate, String lblCode, String type) throws JSONException
    {
        // SID is passed as a string extra
        String sidExtra = this.getIntent().getStringExtra("SID");
        // Unlike loadData, a missing SID here falls back to company 0 instead of throwing.
        long sid = sidExtra != null ? Long.parseLong(sidExtra) : 0;
        InventoryVoucherRequest inventoryVoucherRequest = new InventoryVoucherRequest();
        inventoryVoucherRequest.CompanyID = sid;

        // lblCode must be a decimal number; otherwise the unchecked NumberFormatException reaches
        // the calling onPostExecute, which logs and shows it.
        inventoryVoucherRequest.VoucherCode = Long.parseLong(lblCode);

        String urlService = serviceUrl + "/GetInventoryVoucher";
        String token = cache.getUserInfo();
        String request = serializeData(inventoryVoucherRequest);
        // The array order of URL, token and JSON body is what the Data task passes to doHttpPost,
        // and params[0] is used for the timeout lookup.
        new HttpAsyncTaskForInventoryReportData(this).execute(new String[]{urlService, token, request});
    }

    public void getAccountsReportsData(String strDate, String lblCode, String type) throws Exception
    {
        try
        {
            // Same flow as the inventory path, but it ends in getReportsAccountsDataInfo and the
            // /GetAccountVoucher endpoint.
            new HttpAsyncTaskForAccountsReportInfo(this, strDate, lblCode, type).execute(new String[]{null, null, null});
        } catch (Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void getReportsAccountsDataInfo(String serviceUrl, String strDate, String lblCode, String type) throws JSONException
    {
        // SID is passed as a string extra
        String sidExtra = this.getIntent().getStringExtra("SID");
        long sid = sidExtra != null ? Long.parseLong(sidExtra) : 0;
        AccountingVoucherRequest accountsVoucherRequest = new AccountingVoucherRequest();
        accountsVoucherRequest.CompanyID = sid;

        // The same numeric rule for lblCode applies here; the voucher code is the only field set
        // besides CompanyID.
        accountsVoucherRequest.VoucherCode = Long.parseLong(lblCode);

        String urlService = serviceUrl + "/GetAccountVoucher";
        String token = cache.getUserInfo();
        String request = serializeData(accountsVoucherRequest);
        new HttpAsyncTaskForAccountsReportData(this).execute(new String[]{urlService, token, request});
    }

    /**
     * Posts a prepared voucher request off the UI thread and turns the HttpResult into a
     * TaskResult for onPostExecute.
     */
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
        protected TaskResult doInBackground(String... params)
        {
            TaskResult taskResult = null;
            HttpResult savedResult = null;
            int timeOut = 0;

            try
            {
                // The result object is created before anything that can throw, so the catch below
                // can always fill in its status and message.
                taskResult = new TaskResult();
                timeOut = Configuration.getTimeOut(context, params[0]);
                savedResult = ServiceHelper.doHttpPost(context, timeOut, params);

                if (savedResult.Status == 0)
                {
                    taskResult.Status = savedResult.Status;
                    // On success the HTTP result's Message holds the response body; it is moved to
                    // Response, and Message gets a fixed success text.
                    taskResult.Response = savedResult.Message;
                    taskResult.Message = "Report generated successfully.";
                }
                else
                {
                    taskResult.Status = savedResult.Status;
                    taskResult.Message = savedResult.Message;
                }
            } catch (Exception e)
            {
                // Any exception is reported as status 1, so onPostExecute shows the message
                // instead of navigating.
                taskResult.Status = 1;
                taskResult.Message = e.getMessage();
            }

            return taskResult;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult)
        {
            super.onPostExecute(taskResult);

            try
            {
                // A non-zero status shows its message. Only success opens the
                // drill-down.
                if (taskResult.Status == 0)
                {
                    Intent intent = new Intent(getApplicationContext(), DrillReceiptVoucher.class);
                    // The response is forwarded as the raw JSON string under "account_response".
                    intent.putExtra("account_response", taskResult.Response);
                    startActivity(intent);
                }
                else
                {
                    showMessageBox(taskResult.Message);
                }
            } catch (Exception e)
            {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * First stage of the accounts chain. It holds the caller's date, code and type until
     * onPostExecute, and keeps any exception from doInBackground in error so the UI thread can
     * report it.
     */
    class HttpAsyncTaskForAccountsReportInfo extends AsyncTask<String, Void, String>
    {
        ProgressDialog progressDialog;
        Context context;
        String lblCode;
        String Date;
        String lblType;
        Exception error;

        public HttpAsyncTaskForAccountsReportInfo(Context context, String strDate, String lblCode, String lblType)
        {
            this.context = context;
            this.lblCode = lblCode;
            this.Date = strDate;
            this.lblType = lblType;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            // serviceUrl stays empty unless one of the two /Test calls returns status 0.
            // onPostExecute treats an empty URL as no reachable service and sends nothing; it tells
            // the user only when an exception occurred.
            String serviceUrl = "";
            String accountingService = "";

            // Any exception here, including one from reading configuration, is kept for
            // onPostExecute and leaves serviceUrl empty.
            try
            {
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String method = serializeData(request);

                // true asks for the primary data service; the fallback below passes false for the
                // secondary one.
                accountingService = Configuration.getDataService(DrillMcWise.this, true);
                String urlService = accountingService + "/Test";
                // The timeout is looked up once for the primary /Test URL and reused for the
                // secondary probe.
                int timeOut = Configuration.getTimeOut(context, urlService);
                // The probe is sent without a token, only the serialized console identifier.
                HttpResult testResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{urlService, null, method});

                if (testResult.Status != 0)
                {
                    // Primary service unreachable, fall back to the secondary one
                    accountingService = Configuration.getDataService(DrillMcWise.this, false);
                    urlService = accountingService + "/Test";

                    testResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{urlService, null, method});

                    if (testResult.Status != 0)
                    {
                        accountingService = "";
                    }
                    else
                    {
                        // The returned URL is the service base without "/Test"; the request
                        // builders append their own endpoint.
                        serviceUrl = accountingService;
                    }
                }
                else
                {
                    serviceUrl = accountingService;
                }
            } catch (Exception e)
            {
                error = e;
            }

            return serviceUrl;
        }

        @Override
        protected void onPostExecute(String serviceURL)
        {
            super.onPostExecute(serviceURL);

            try
            {
                // serviceURL is never null because doInBackground starts it as "" and only ever
                // replaces it with a service URL.
                if (!serviceURL.isEmpty())
                {
                    // Runs on the UI thread and starts the second-stage Data task; exceptions from
                    // building the request end up in the catch below.
                    getReportsAccountsDataInfo(serviceURL, this.Date, this.lblCode, this.lblType);
                }
                else if (error != null)
                {
                    LogHelper.writeLog(error);
                    showMessageBox(error.getMessage());
                }
            } catch (Exception e)
            {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Second stage of the inventory chain; it handles the result in the same way as the accounts
     * Data task and differs only in the screen it opens.
     */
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
        protected TaskResult doInBackground(String... params)
        {
            TaskResult taskResult = null;
            HttpResult savedResult = null;
            int timeOut = 0;

            try
            {
                // Created before the timeout lookup and the post, so the catch can set status 1
                // whatever step fails.
                taskResult = new TaskResult();
                timeOut = Configuration.getTimeOut(context, params[0]);
                savedResult = ServiceHelper.doHttpPost(context, timeOut, params);

                if (savedResult.Status == 0)
                {
                    taskResult.Status = savedResult.Status;
                    taskResult.Response = savedResult.Message;
                    taskResult.Message = "Report generated successfully.";
                }
                else
                {
                    taskResult.Status = savedResult.Status;
                    taskResult.Message = savedResult.Message;
                }
            } catch (Exception e)
            {
                taskResult.Status = 1;
                taskResult.Message = e.getMessage();
            }

            return taskResult;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult)
        {
            super.onPostExecute(taskResult);

            try
            {
                if (taskResult.Status == 0)
                {
                    // If deserializeData throws, the catch below shows the error and no activity
                    // starts; the intent carries the raw string under "response".
                    InventoryVoucherExResponse response = deserializeData(taskResult.Response, InventoryVoucherExResponse.class);
                    Intent intent = new Intent(getApplicationContext(), DrillSaleVoucher.class);
                    intent.putExtra("response", taskResult.Response);
                    startActivity(intent);
                }
                else
                {
                    showMessageBox(taskResult.Message);
                }
            } catch (Exception e)
            {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * First stage of the inventory chain. It mirrors the accounts Info task and differs only in
     * calling getReportsInventoryDataInfo once a service answers.
     */
    class HttpAsyncTaskForInventoryReportInfo extends AsyncTask<String, Void, String>
    {
        ProgressDialog progressDialog;
        Context context;
        String lblCode;
        String Date;
        String lblType;
        Exception error;

        public HttpAsyncTaskForInventoryReportInfo(Context context, String date, String lblCode, String lblType)
        {
            this.context = context;
            this.lblCode = lblCode;
            this.Date = date;
            this.lblType = lblType;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            String serviceUrl = "";
            String accountingService = "";

            try
            {
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String method = serializeData(request);

                accountingService = Configuration.getDataService(DrillMcWise.this, true);
                String urlService = accountingService + "/Test";
                int timeOut = Configuration.getTimeOut(context, urlService);
                // A status of 0 from the primary probe selects that service at once, and the
                // secondary one is not tried.
                HttpResult testResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{urlService, null, method});

                if (testResult.Status != 0)
                {
                    // Primary service unreachable, fall back to the secondary one
                    accountingService = Configuration.getDataService(DrillMcWise.this, false);
                    urlService = accountingService + "/Test";

                    testResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{urlService, null, method});

                    // When both probes fail and no exception occurred, serviceUrl stays empty and
                    // the chain stops silently.
                    if (testResult.Status != 0)
                    {
                        accountingService = "";
                    }
                    else
                    {
                        serviceUrl = accountingService;
                    }
                }
                else
                {
                    serviceUrl = accountingService;
                }
            } catch (Exception e)
            {
                error = e;
            }
            return serviceUrl;
        }

        @Override
        protected void onPostExecute(String serviceURL)
        {
            super.onPostExecute(serviceURL);

            try
            {
                // An empty URL with no stored error means neither service answered; nothing is
                // sent and no message is shown.
                if (!serviceURL.isEmpty())
                {
                    // Passes the probed base URL along with the carried code; date and type go
                    // along with it to the request builder.
                    getReportsInventoryDataInfo(serviceURL, this.Date, this.lblCode, this.lblType);
                }
                else if (error != null)
                {
                    LogHelper.writeLog(error);
                    showMessageBox(error.getMessage());
                }
            } catch (Exception e)
            {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }
}
