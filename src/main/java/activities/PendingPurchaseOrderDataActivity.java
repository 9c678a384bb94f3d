/*
 * Displays a pending purchase order report and lets the user drill into one party's orders.
 * onCreate binds the views and calls loadData, which sets the online/offline icon from the "Mode"
 * extra, stores the report in the data field and fills the totals and list using the company found
 * by the "SID" extra. Tapping a row starts HttpAsyncTask, which probes the primary data service
 * URL and then the secondary one. A reachable URL is passed to generateReportOnline, which posts
 * the party request through HttpAsyncTaskForReport. showReport then opens
 * PendingPurchaseOrderDataActivity1 with the result. The data field is read again when the request
 * is built, so loadData must have run before any row tap.
 */
package activities;

import adapters.PendingPurchaseOrderReportAllAccountsAdapter;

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
import entities.EMobileDrillOrder;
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

/**
 * Shows a pending purchase order report received in the "Data" extra, with totals and an order
 * list. Tapping an order opens its party's orders.
 */
public class PendingPurchaseOrderDataActivity extends ActivityBase
{
    TextView lblTotalQuantity;
    TextView lblTotalBalance, lblCount;
    ListViewEx lstData;
    ImageView btnMode;
    ImageView btnMore;

    /**
     * Report from the intent; generateReportOnline and showReport read its dates, unit type and
     * order status, so the drill-down keeps the same filters.
     */
    EMobileOrderProcessing data;

    PendingPurchaseOrderReportAllAccountsAdapter adapter;
    /**
     * Kept so onDestroy can release it; populateReport declares a local of another type with the
     * same name, which leaves this field untouched.
     */
    MobileReports bal;

    @Override
    public void onDestroy()
    {
        try
        {
            super.onDestroy();

            // Stays null if onCreate failed before loadData ran.
            if(bal != null)
            {
                bal.destroy();
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed()
    {
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            //Set the layout
            super.onCreate(savedInstanceState, R.layout.inv_pending_purchase_order_data_screen);

            //Load ads
            super.loadAds(findViewById(R.id.adContainer), R.string.bills_receivable_screen_ad_unit_id, AdSize.SMART_BANNER);

            //Add references
            lblTotalQuantity = (TextView) findViewById(R.id.lblTotalQuantity);
            lblTotalBalance = (TextView) findViewById(R.id.lblTotalBalance);
            lblCount = (TextView) findViewById(R.id.lblCount);
            lstData = (ListViewEx) findViewById(R.id.lstData);
            btnMode = findViewById(R.id.btnMode);
            btnMore = findViewById(R.id.btnMore);
            btnMore.setOnClickListener(btnMoreClickListener);

           loadData();
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception
    {
        bal = new MobileReports(this);

        //Get the data from the intent
        Intent intent = this.getIntent();

        //Set mode
        boolean mode = Boolean.parseBoolean(intent.getStringExtra("Mode"));
        // The extra is a string; parseBoolean returns true only for "true" in any letter case, so
        // a missing or other value shows the offline icon.
        int modeButtonRid = (mode) ? R.drawable.online_button : R.drawable.offline_button;
        btnMode.setImageResource(modeButtonRid);
        // The tag stores a sentence naming the mode, e.g. "You are seeing ONLINE report." when the
        // mode is true.
        btnMode.setTag(String.format("You are seeing %s report.", (mode) ? "Online".toUpperCase() : "Offline".toUpperCase()));

        //Get the data
        data = (EMobileOrderProcessing)intent.getSerializableExtra("Data");

        populateReport(data);
    }

    private void populateReport(EMobileOrderProcessing data)
    {
        MobileCompanyFull bal = new MobileCompanyFull(this);

        //Get the company ID selected by the user
        Intent intent = getIntent();
        // A missing or non-numeric "SID" makes parseLong throw, and onCreate's handler logs the
        // error and shows its message.
        long CompanyID = Long.parseLong(intent.getStringExtra("SID"));

        //Get the company detail
        EMobileCompanyFull company = bal.getCompany(cache.getUserId(), CompanyID);

        lblCount.setText(String.valueOf(data.OrderCount));

        // A negative total is shown as its absolute value, e.g. -1250.5 is displayed as 1250.5
        // formatted for the company's country code; both branches use blue, so the colour does not
        // reveal the sign.
        if(data.TotalBalance < 0) {
            lblTotalBalance.setText(Utility.roundOff3Decimal(company.CountryCode, data.TotalBalance * -1));
            lblTotalBalance.setTextColor(Color.BLUE);
        } else {
            lblTotalBalance.setText(Utility.roundOff3Decimal(company.CountryCode, data.TotalBalance));
            lblTotalBalance.setTextColor(Color.BLUE);
        }

        // Same sign handling as the balance: the quantity is negated when negative and formatted
        // with the company's country code.
        if(data.TotalBalQuantity < 0) {
            lblTotalQuantity.setText(String.valueOf(Utility.roundOff3Decimal(company.CountryCode, data.TotalBalQuantity * -1)));
        } else {
            lblTotalQuantity.setText(String.valueOf(Utility.roundOff3Decimal(company.CountryCode, data.TotalBalQuantity)));
        }

        // Held in a field so the row click listener can map a position back to that row's
        // AccountCode.
        adapter = new PendingPurchaseOrderReportAllAccountsAdapter(this, data.Orders, company.CountryCode);
        lstData.setAdapter(adapter);

        lstData.setOnItemClickListener(onItemClickListener);
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            try
            {
                // The tapped row's AccountCode becomes the party code; the connectivity probe runs
                // first, and the report request starts only from its onPostExecute.
                new HttpAsyncTask(PendingPurchaseOrderDataActivity.this, adapter.getItem(position).AccountCode).execute();
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    View.OnClickListener btnMoreClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            try
            {
                //Creating the instance of PopupMenu
                Context wrapper = new ContextThemeWrapper(PendingPurchaseOrderDataActivity.this, R.style.custom_popup_menu_style);
                PopupMenu popup = new PopupMenu(wrapper, view);

                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.report_option_menu, popup.getMenu());

                //Registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        optionMenuClick(item.getItemId());
                        // Returning false reports the menu click as not consumed.
                        return false;
                    }
                });

                popup.show();//showing popup menu
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Each of the three handled ids only shows the same toast; any other id is ignored.
     */
    private void optionMenuClick(int id)
    {
        try
        {
            //Process menu options
            switch (id)
            {
                case R.id.whatsapp:
                    showMessageToast("Coming soon...");
                    break;
                case R.id.email:
                    showMessageToast("Coming soon...");
                    break;
                case R.id.print:
                    showMessageToast("Coming soon...");
                    break;
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx>
    {
        Context context;
        ProgressDialog progressDialog;
        /**
         * Carried through the probe so onPostExecute can pass it on to generateReportOnline.
         */
        long partyCode;

        public HttpAsyncTask(Context context, long partyCode)
        {
            this.context = context;
            this.partyCode = partyCode;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            //Show the progress dialog
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            // A non-cancelable dialog blocks input until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params)
        {
            // Result encoding: Key holds the usable service URL, or "" on failure; Value holds the
            // HttpResult when a reply arrived and null when none did.
            EKeyValuePairEx result = null;

            try
            {
                //Initialize the return object
                result = new EKeyValuePairEx();

                //Setup request
                TestConnectionRequest testConnectionRequest = new TestConnectionRequest();
                testConnectionRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String request = serializeData(testConnectionRequest);

                //Try the first service URL to see if we can connect to server
                String url = Configuration.getDataService(PendingPurchaseOrderDataActivity.this, true);
                // The timeout is looked up for the primary URL's /Test endpoint and reused for the
                // fallback attempt.
                int timeout = Configuration.getTimeOut(context, url + "/Test");

                // The argument array is URL, null user info and body, the same layout that
                // generateReportOnline builds for the report call.
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeout, new String[]{ url + "/Test", null, request});

                // A Status of 0 means the server answered; any other status moves on to the
                // secondary URL.
                if(httpResult.Status == 0) //Connected
                {
                    //Check the response
                    TestConnectionResponse response;

                    try
                    {
                        //Deserialize
                        response = deserializeData(httpResult.Message, TestConnectionResponse.class);

                        // An empty response replaces null so the Code checks below never
                        // dereference null.
                        if (response == null)
                        {
                            response = new TestConnectionResponse();
                        }

                        //Check for code
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE) //Forbidden
                        {
                            // Forbidden and proxy-timeout both leave Key empty but keep the
                            // HttpResult, so onPostExecute can deserialize it again and raise the
                            // server's message.
                            result.Key = "";
                            result.Value = httpResult;
                        }
                        else if (response.Code == Constants.PROXY_TIMEOUT_CODE) //Request timeout
                        {
                            result.Key = "";
                            result.Value = httpResult;
                        }
                        else
                        {
                            result.Key = url;
                            result.Value = httpResult;
                        }
                    }
                    catch (JSONException ex)
                    {
                        // A reply body that cannot be parsed is treated like a failed connection,
                        // with no HttpResult kept.
                        result.Key = "";
                        result.Value = null;
                    }
                }
                else //Could not connect, try the other service URL
                {
                    // Fallback: the second service URL is tried with the same request body and
                    // timeout.
                    url = Configuration.getDataService(PendingPurchaseOrderDataActivity.this, false);
                    httpResult = ServiceHelper.doHttpPost(context, timeout, new String[]{ url + "/Test", null, request});

                    if (httpResult.Status == 0)
                    {
                        //Check the response
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);

                        if (response == null)
                        {
                            response = new TestConnectionResponse();
                        }

                        //Check for code
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE) //Forbidden
                        {
                            result.Key = "";
                            result.Value = httpResult;
                        }
                        else if (response.Code == Constants.PROXY_TIMEOUT_CODE) //Request timeout
                        {
                            result.Key = "";
                            result.Value = httpResult;
                        }
                        else
                        {
                            result.Key = url;
                            result.Value = httpResult;
                        }
                    }
                    else
                    {
                        result.Key = "";
                        result.Value = null;
                    }
                }
            }
            catch (Exception ex)
            {
                // Any other failure during the probe is reported as "could not connect".
                result.Key = "";
                result.Value = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result)
        {
            super.onPostExecute(result);

            // The dialog is dismissed before the result is handled so that any message box is not
            // hidden behind it.
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            try
            {
                // An empty Key with a null Value gives the generic message; with a Value, only a
                // false Status combined with one of the two checked codes raises the server
                // message.
                if (result.Key.isEmpty()) //Could not connect to server
                {
                    if (result.Value == null)
                    {
                        showMessageBox("Could not connect to server.");
                    }
                    else
                    {
                        HttpResult httpResult = (HttpResult)result.Value;

                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);

                        if (response == null)
                        {
                            response = new TestConnectionResponse();
                        }

                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) //Forbidden
                        {
                            // The thrown exception is caught below, where it is logged and its
                            // message is shown.
                            throw new Exception(response.Message);
                        }
                        else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) //Request timeout
                        {
                            throw new Exception(response.Message);
                        }
                    }
                }
                else //Connect to server to get the data for report
                {
                    // A non-empty Key is the service URL that answered, and it becomes the base
                    // for the report endpoint.
                    generateReportOnline(result.Key, partyCode);
                }
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Builds the party-level request from the user id, the "SID" company, the tapped party and the
     * filters of the currently shown report.
     */
    private void generateReportOnline(String url, long partyCode) throws JSONException
    {
        //Set up request
        OrderProcessingRequest request = new OrderProcessingRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = Long.parseLong(getIntent().getStringExtra("SID"));
        request.AccountCode = partyCode;
        request.FromDateString = data.FromDateString;
        request.ToDateString = data.ToDateString;
        request.StatusDateString = data.StatusDateString;
        request.UnitType = data.UnitType;
        request.OrderStatus = data.OrderStatus;

        //Get the service URL
        url = url + "/PendingPurchaseOrdersReport";
        String userInfo = cache.getUserInfo();
        // This local shadows the data field; from here on it is the serialized JSON body, and the
        // field's values were already copied into the request above.
        String data = serializeData(request);

        // The parameter order is URL, user info and body; doInBackground uses the first element
        // for the timeout and records the last as the request.
        new HttpAsyncTaskForReport(this).execute(new String[]{ url, userInfo, data });
    }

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

            //Show the progress dialog
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params)
        {
            TaskResult result = null;

            try
            {
                //Initialize
                result = new TaskResult();

                //Get the timeout
                int timeout = Configuration.getTimeOut(context, params[0]);

                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeout, params);

                if(httpResult.Status == 0)
                {
                    // The last parameter is the serialized request body, kept alongside the
                    // response.
                    result.Request = params[params.length - 1];
                    result.Response = httpResult.Message;
                    result.Status = httpResult.Status;
                    result.Message = "Report generated successfully.";
                }
                else
                {
                    result.Status = httpResult.Status;
                    result.Message = httpResult.Message;
                }
            }
            catch(Exception ex)
            {
                // Status 1 marks a local exception, as opposed to a failure reported by
                // doHttpPost.
                result.Status = 1;
                result.Message = ex.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result)
        {
            super.onPostExecute(result);

            try
            {
                if(result.Status == 0) //No error
                {
                    //Deserialize
                    OrderProcessingResponse response = deserializeData(result.Response, OrderProcessingResponse.class);

                    //Show the report
                    showReport(response, true);
                }
                else //Show error
                {
                    LogHelper.writeLog(result.Message, 2);

                    showMessageBox(result.Message);
                }
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
            finally
            {
                // Dismissing in finally closes the dialog even when deserialization or showReport
                // throws.
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Null parts of the response are filled with empty objects so the next screen always receives
     * a non-null report with a non-null order list.
     */
    private void showReport(OrderProcessingResponse response, boolean mode)
    {

        //Set the object
        if(response == null)
        {
            response = new OrderProcessingResponse();
        }

        if(response.OrderProcessing == null)
        {
            response.OrderProcessing = new EMobileOrderProcessing();
        }

        if(response.OrderProcessing.Orders == null)
        {
            response.OrderProcessing.Orders = new ArrayList<EMobileDrillOrder>();
        }

        Intent intent = new Intent(PendingPurchaseOrderDataActivity.this, PendingPurchaseOrderDataActivity1.class);
        intent.putExtra("SID", getIntent().getStringExtra("SID"));
        intent.putExtra("Data", response.OrderProcessing);
        // The status date comes from the report originally shown here, not from the new response.
        intent.putExtra("Date", data.StatusDateString);

        // The drill-down opens PendingPurchaseOrderDataActivity1 with a right-to-left transition.
        navigateFromRightToLeft(intent, false);
    }
}
