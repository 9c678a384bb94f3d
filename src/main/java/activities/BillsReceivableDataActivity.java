/*
 * Shows a bills receivable report read from the file named by the "FilePath" intent extra, lets
 * the user open the details of one bill, and shares the report as a PDF. onCreate binds the labels
 * and list, then loadData reads and deserializes the file and populateReport fills the screen. A
 * tap on a row runs two AsyncTasks in turn: the first finds a data service that answers "/Test",
 * and the second posts a BillReferenceRequest to "/BillReferenceDetails" and opens
 * BillsReceivableDrill with the reply. The fields bal and report are set during loading and are
 * later used by shareReport and onDestroy.
 */
package activities;

import adapters.BillsReceivableAdapter;

import aloof.peddle.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

import entities.EMobileBillsReceivable;
import entities.EMobileCompanyFull;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

import requests.BillReferenceRequest;
import requests.TestConnectionRequest;

import responses.BillsReceivableResponse;

import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class BillsReceivableDataActivity extends ActivityBase {
    ListViewEx lstData;
    TextView lblTotalAmount, lblPendingAmount, lblCount;

    BillsReceivableAdapter adapter;
    /**
     * Created in loadData. onDestroy checks it for null because onCreate can fail before loadData
     * runs.
     */
    MobileReports bal;
    /**
     * After populateReport this is never null and its Bills list is never null. shareReport turns
     * it into the PDF.
     */
    EMobileBillsReceivable report;

    @Override
    public void onDestroy() {
        try
        {
            // The base teardown runs first. bal is released afterwards, and a failure in either
            // step is logged and shown.
            super.onDestroy();
            if(bal != null)
                bal.destroy();
        }
        catch(Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed()
    {
        // The back key goes through ActivityBase.close instead of the default back handling.
        super.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater= getMenuInflater();
        // The "Mode" extra is text parsed with Boolean.parseBoolean. "true" in any letter case
        // selects the online menu; null or any other text selects report_action_menu_1.
        if(Boolean.parseBoolean(getIntent().getStringExtra("Mode")))
            inflater.inflate(R.menu.report_action_menu, menu);
        else
            inflater.inflate(R.menu.report_action_menu_1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try
        {
            int id = item.getItemId();
            // These two items only report the mode. For example, Mode "true" shows "You are seeing
            // ONLINE report."
            if(id == R.id.offline_menu || id == R.id.online_menu)
            {
                showMessageBox(String.format("You are seeing %s report.",
                        Boolean.parseBoolean(getIntent().getStringExtra("Mode")) ? "Online".toUpperCase() : "Offline".toUpperCase()));
                return true;
            }
            // Every other item goes to optionMenuClick. Returning true marks it handled, so the
            // super call below is reached only when this handling throws.
            optionMenuClick(item.getItemId());
            return true;
        }
        catch(Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try
        {
            super.onCreate(savedInstanceState, R.layout.acc_bills_receivable_data_screen);
            // The layout must be set by the base onCreate before findViewById can locate the ad
            // container and labels.
            loadAds(findViewById(R.id.adContainer), R.string.bills_receivable_screen_ad_unit_id, AdSize.SMART_BANNER);
            lblTotalAmount = (TextView)findViewById(R.id.lblTotalAmount);
            lblPendingAmount = (TextView)findViewById(R.id.lblPendingAmount);
            lblCount = (TextView)findViewById(R.id.lblCount);
            lstData = (ListViewEx)findViewById(R.id.lstData);
            // This runs last because populateReport writes into the views found above.
            loadData();
        }
        catch(Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception
    {
        bal = new MobileReports(this);
        BillsReceivableResponse response = null;
        String filePath = getIntent().getStringExtra("FilePath");
        // A null or empty path skips the file read. populateReport then gets null and shows an
        // empty report.
        if (filePath != null && !filePath.isEmpty())
        {
            String content = bal.load(filePath);
            response = deserializeData(content, BillsReceivableResponse.class);
        }
        populateReport(response);
    }

    /**
     * Null pieces are replaced with empty objects so the labels and adapter always have data. A
     * missing file shows zero amounts, a count of zero and no rows.
     */
    private void populateReport(BillsReceivableResponse response)
    {
        if(response == null)
            response = new BillsReceivableResponse();
        if(response.BillsReceivable == null)
            response.BillsReceivable = new EMobileBillsReceivable();
        if(response.BillsReceivable.Bills == null)
            response.BillsReceivable.Bills = new ArrayList<>();
        report = response.BillsReceivable;

        MobileCompanyFull bal1 = new MobileCompanyFull(this);
        // "SID" must be a decimal long. When it is missing or malformed, Long.parseLong throws and
        // the onCreate catch shows the message.
        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = bal1.getCompany(cache.getUserId(), companyId);

        // Negative amounts are shown as their size. For example, -1250.5 becomes 1250.5, formatted
        // for the company's CountryCode. Both branches colour the label blue.
        if(report.PendingAmount < 0) {
            lblPendingAmount.setText(Utility.roundOff3Decimal(company.CountryCode, report.PendingAmount * -1));
            lblPendingAmount.setTextColor(Color.BLUE);
        } else {
            lblPendingAmount.setText(Utility.roundOff3Decimal(company.CountryCode, report.PendingAmount));
            lblPendingAmount.setTextColor(Color.BLUE);
        }
        if(report.TotalAmount < 0)
            lblTotalAmount.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalAmount * -1));
        else
            lblTotalAmount.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalAmount));
        // The count comes from the report's BillCount field, not from the size of the Bills list.
        lblCount.setText(String.valueOf(report.BillCount));
        adapter = new BillsReceivableAdapter(this, report.Bills, company.CountryCode);
        lstData.setAdapter(adapter);
        lstData.setOnItemClickListener(onItemClickListener);
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The tapped bill's ReferenceNumber becomes the RefCode of the details request.
                getBillReceivableData(adapter.getItem(position).ReferenceNumber);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        public void getBillReceivableData(String lblCode) throws Exception {

            try {
                // The three null params are ignored; the task carries its own context and code.
                new HttpAsyncTaskForBillReceivableData(BillsReceivableDataActivity.this, lblCode).execute(null,null,null);
            }
            catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        class HttpAsyncTaskForBillReceivableData extends AsyncTask<String, Void, String>
        {
            ProgressDialog progressDialog;
            Context context;
            String lblCode;

            public HttpAsyncTaskForBillReceivableData(Context context, String lblCode)
            {
                this.context = context;
                this.lblCode = lblCode;
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            // Returns the primary data service if it answers, else the secondary one, else an empty string.
            @Override
            protected String doInBackground(final String... params) {

                // An empty result means no service answered, and the catch also leaves it empty.
                // onPostExecute then does nothing.
                String url = "";
                try {
                    TestConnectionRequest request = new TestConnectionRequest();
                    request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                    String reqJson = serializeData(request);

                    String dataService = Configuration.getDataService(BillsReceivableDataActivity.this, true);
                    // The timeout is looked up once, for the primary "/Test" URL, and reused for
                    // the secondary service.
                    int timeout = Configuration.getTimeOut(context, dataService + "/Test");
                    HttpResult result = ServiceHelper.doHttpPost(context, timeout, new String[]{dataService + "/Test", null, reqJson});
                    // Status 0 means the post succeeded. Anything else falls back to the secondary
                    // service, and a second failure returns the empty url.
                    if (result.Status != 0) {
                        dataService = Configuration.getDataService(BillsReceivableDataActivity.this, false);
                        result = ServiceHelper.doHttpPost(context, timeout, new String[]{dataService + "/Test", null, reqJson});
                        if (result.Status != 0)
                            return url;
                    }
                    url = dataService;
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                }
                return url;
            }

            @Override
            protected void onPostExecute(String params) {
                super.onPostExecute(params);
                try {
                    // An empty url ends the chain with no message to the user.
                    if (!params.isEmpty())
                        getReportsInventoryDataInfo(params, lblCode );
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        }

        // Builds the details request. refCode must parse as a long, or a NumberFormatException
        // reaches the caller's catch.
        private void getReportsInventoryDataInfo(String serviceUrl, String refCode) throws JSONException {

            long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
            BillReferenceRequest req = new BillReferenceRequest();
            req.CompanyID = companyId;
            // The "Date" extra is passed through unparsed as the status date.
            req.StatusDateString = getIntent().getStringExtra("Date");
            req.RefCode =  Long.parseLong(refCode);
            String url = serviceUrl + "/BillReferenceDetails";
            String authHeader = cache.getUserInfo();
            String data = serializeData(req);
            // The three values are handed to doHttpPost in the same order as the "/Test" probe:
            // URL, auth header, then JSON body.
            new HttpAsyncTaskForInventoryReportData(BillsReceivableDataActivity.this).execute(url, authHeader, data);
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
                    if (httpResult.Status == 0) {
                        result.Status = httpResult.Status;
                        // On success the HttpResult Message holds the response body, which is kept
                        // as Response for the next screen.
                        result.Response = httpResult.Message;
                        result.Message = "Report generated successfully.";
                    } else {
                        result.Status = httpResult.Status;
                        result.Message = httpResult.Message;
                    }
                } catch (Exception ex) {
                    // Any exception during the post becomes status 1 with the exception's message.
                    result.Status = 1;
                    result.Message = ex.getMessage();
                }
                return result;
            }

            @Override
            protected void onPostExecute(TaskResult result) {
                super.onPostExecute(result);
                try {
                    // Only status 0 opens the drill screen. Any other status shows the error message.
                    if (result.Status == 0) {
                        // SID is parsed and turned back into text. For example, "007" is forwarded
                        // as "7".
                        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
                        Intent intent = new Intent(getApplicationContext(), BillsReceivableDrill.class);
                        intent.putExtra("receivable_response", result.Response);
                        intent.putExtra("SID", String.valueOf(companyId));
                        navigateFromRightToLeft(intent,false);
                    } else {
                        showMessageBox(result.Message);
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        }
    };

    /**
     * The three share items all go to shareReport with their id, print only shows a toast, and
     * unknown ids are ignored.
     */
    private void optionMenuClick(int menuId)
    {
        try
        {
            switch (menuId)
            {
                case R.id.whatsapp:
                    shareReport(menuId);
                    break;
                case R.id.whatsappb:
                    shareReport(menuId);
                    break;
                case R.id.email:
                    shareReport(menuId);
                    break;
                case R.id.print:
                    showMessageToast("Coming soon...");
                    break;
            }
        }
        catch(Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void shareReport(int menuId) throws Exception
    {
        MobileCompanyFull bal1 = new MobileCompanyFull(this);
        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = bal1.getCompany(cache.getUserId(), companyId);
        // createPdf uses bal and report, so loadData must have run. It returns the path that each
        // share branch wraps in a File.
        String attachment = bal.createPdf(report, company.CountryCode);

        switch (menuId)
        {
            case R.id.whatsapp:
                sendWhatsApp(new File(attachment));
                break;
            case R.id.whatsappb:
                sendWhatsAppB(new File(attachment));
                break;
            case R.id.email:
                // Email is sent with no recipient, the subject "Bills Receivable" and the body
                // "PFA".
                sendEmail("", "Bills Receivable", "PFA", new File(attachment));
                break;
        }
    }
}
