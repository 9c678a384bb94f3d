/*
 * Runs the filter screen for listing vouchers that still await approval, and opens the data screen
 * with the server's answer. Companies load when the screen is created. Picking a company sets the
 * from date and fills the voucher type and include-rejected lists. Picking a type other than All
 * loads that type's series. The generate button validates the selections, then HttpAsyncTask tests
 * the primary data service and, if that fails, the secondary one. The reachable host is passed to
 * generateReportOnline, whose HttpAsyncTaskForReport posts the request and hands the raw response
 * to showReport. Every step reads its inputs from the current dropdown and date picker selections.
 */
package activities;

import aloof.peddle.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import business.Configuration;
import business.MobileCompanyFull;
import business.MobileMasterFull;

import com.google.android.gms.ads.AdSize;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileCompanyFull;
import entities.EMobileMasterFull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.TestConnectionRequest;
import requests.UnapprovedVoucherRequest;

import responses.TestConnectionResponse;
import responses.UnapprovedVoucherResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class VoucherApprovalFilterActivity extends ActivityBase {

    /**
     * Controls are bound in onCreate and read later by the listeners, validateData,
     * generateReportOnline and showReport, so they are null until onCreate has run.
     */
    DropDownListEx ddlCompany;
    DropDownListEx ddlIncludeRejected;
    DropDownListEx ddlType;
    TextView lblSeries;
    DropDownListEx ddlSeries;
    DateTimePickerEx dtpFromDate;
    DateTimePickerEx dtpToDate;
    Button btnGenerateReport;

    @Override
    public void onBackPressed() {
        // Leaves through the base class close routine instead of the default back behaviour.
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The base onCreate receives the layout id and must run first, because every
            // findViewById below reads from that layout.
            super.onCreate(savedInstanceState, R.layout.gen_voucher_approval_filter_screen);

            super.loadAds(findViewById(R.id.adContainer), R.string.master_approval_screen_ad_unit_id, AdSize.SMART_BANNER);

            // The click listeners are attached before loadData fills any list.
            ddlCompany = findViewById(R.id.ddlCompany); ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            ddlIncludeRejected = findViewById(R.id.ddlIncludeRejected);
            ddlType = findViewById(R.id.ddlType); ddlType.setOnItemClickListener(ddlTypeClickListener);
            lblSeries = findViewById(R.id.lblSeries);
            ddlSeries = findViewById(R.id.ddlSeries);
            dtpFromDate = findViewById(R.id.dtpFromDate);
            dtpToDate = findViewById(R.id.dtpToDate);
            btnGenerateReport = findViewById(R.id.btnGenerateReport); btnGenerateReport.setOnClickListener(btnGenerateClickListener);

            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void loadData() {
        try {
            // The user id kept in the base class cache scopes which companies are listed.
            loadCompanies(super.cache.getUserId());
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void loadCompanies(long userId) throws Exception {
        MobileCompanyFull objCompanyFull = null;
        List<EMobileCompanyFull> companies;

        try {
            objCompanyFull = new MobileCompanyFull(this);

            companies = objCompanyFull.listCompany(userId);
        } catch (Exception e) {
            // The exception is rethrown unchanged; the finally block still destroys the helper
            // before the caller's catch reports the error.
            throw e;
        } finally {
            if(objCompanyFull != null) objCompanyFull.destroy();
        }

        // A null result is treated as an empty list, so the placeholder below can still be
        // inserted.
        if(companies  == null) {
            companies = new ArrayList<EMobileCompanyFull>();
        }

        // The placeholder company has SID 0 and an empty name; validateData treats SID 0 as no
        // company chosen, so the user must pick a real one.
        EMobileCompanyFull objAllCompany = new EMobileCompanyFull();
        objAllCompany.SID = 0;
        objAllCompany.Name = "";

        companies.add(0, objAllCompany);

        ArrayAdapterEx adapterEx = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, companies, null);
        ddlCompany.setAdapter(adapterEx, companies);

        // A size of 2 means the placeholder plus exactly one real company, so that company is
        // selected for the user; with two or more real companies nothing is preselected.
        if(companies.size() == 2) {
            ddlCompany.setSelectedItem(1);
        }
    }

    private void loadSeries(long userId, long companyId, byte type) throws Exception {
        MobileMasterFull objMasterFull = null;
        List<EMobileMasterFull> series;

        try {
            objMasterFull = new MobileMasterFull(this);

            // The series are filtered by user, company and voucher type, the same values the type
            // listener passes in.
            series = objMasterFull.listSeries(userId, companyId, type);
        } catch (Exception e) {
            throw e;
        } finally {
            if(objMasterFull != null) objMasterFull.destroy();
        }

        if(series == null) {
            series = new ArrayList<EMobileMasterFull>();
        }

        // An "all" entry from the base class is put in front only when there are at least two
        // series; for example, three series give a list of four, while one series stays a list of
        // one.
        if(series.size() >= 2) {
            series.add(0, super.getAllMasterDataObject());
        }

        ArrayAdapterEx adapterEx = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, series, null);
        ddlSeries.setAdapter(adapterEx, series);

        // A single series (no "all" entry was added) is selected automatically; an empty list
        // leaves nothing selected.
        if(series.size() == 1) {
            ddlSeries.setSelectedItem(0);
        }
    }

    private void loadType() throws Exception {
        List<EKeyValuePair> voucherTypes = new ArrayList<EKeyValuePair>();
        // Each key is later parsed with Byte.parseByte, both here in the type listener and in
        // generateReportOnline, so every key must be a whole number from -128 to 127.
        voucherTypes.add(new EKeyValuePair(String.valueOf(12), "Sales Order"));
        voucherTypes.add(new EKeyValuePair(String.valueOf(13), "Purchase Order"));

        voucherTypes.add(new EKeyValuePair(String.valueOf(9), "Sales"));
        voucherTypes.add(new EKeyValuePair(String.valueOf(2), "Purchase"));
        voucherTypes.add(new EKeyValuePair(String.valueOf(3), "Sales Return"));
        voucherTypes.add(new EKeyValuePair(String.valueOf(10), "Purchase Return"));
        voucherTypes.add(new EKeyValuePair(String.valueOf(19), "Payment"));
        voucherTypes.add(new EKeyValuePair(String.valueOf(14), "Receipt"));
        voucherTypes.add(new EKeyValuePair(String.valueOf(16), "Journal"));
        voucherTypes.add(new EKeyValuePair(String.valueOf(15), "Contra"));
        voucherTypes.add(new EKeyValuePair(String.valueOf(17), "Debit Note"));
        voucherTypes.add(new EKeyValuePair(String.valueOf(18), "Credit Note"));
        voucherTypes.add(new EKeyValuePair(String.valueOf(5), "Stock Transfer"));
        voucherTypes.add(new EKeyValuePair(String.valueOf(6), "Production"));
        voucherTypes.add(new EKeyValuePair(String.valueOf(7), "Unassemble"));
        voucherTypes.add(new EKeyValuePair(String.valueOf(8), "Stock Journal"));
        voucherTypes.add(new EKeyValuePair(String.valueOf(11), "Material Issue"));
        voucherTypes.add(new EKeyValuePair(String.valueOf(4), "Material Receipt"));

        // The All entry, with key "0", goes to index 0. The type listener checks its key "0" to
        // disable the series controls, while validateData checks its value "All" to skip the
        // series rule.
        voucherTypes.add(0, new EKeyValuePair("0", "All"));

        ArrayAdapterEx adapterEx = new ArrayAdapterEx<EKeyValuePair>(this, R.layout.gen_spinner_item, voucherTypes, null);
        ddlType.setAdapter(adapterEx, voucherTypes);

        // The list always holds entries at this point, so All is selected whenever the types are
        // reloaded.
        if(voucherTypes.size() > 0) {
            ddlType.setSelectedItem(0);
        }
    }

    private void loadBoolValues() throws Exception {
        List<EKeyValuePair> boolValues = new ArrayList<EKeyValuePair>();
        EKeyValuePair objKeyValuePair = new EKeyValuePair();
        // Keys are later read with Boolean.parseBoolean, so "True" maps to true and "False" to
        // false; the values are the text shown to the user.
        objKeyValuePair.Key = "True"; objKeyValuePair.Value = "Yes";
        boolValues.add(objKeyValuePair);

        objKeyValuePair = new EKeyValuePair();
        objKeyValuePair.Key = "False"; objKeyValuePair.Value = "No";
        boolValues.add(objKeyValuePair);

        ArrayAdapterEx adapterEx = new ArrayAdapterEx<EKeyValuePair>(this, R.layout.gen_spinner_item, boolValues, null);
        ddlIncludeRejected.setAdapter(adapterEx, boolValues);

        if(boolValues.size() > 0) {
            // Index 1 is the "No" entry, so rejected vouchers are left out unless the user changes
            // this.
            ddlIncludeRejected.setSelectedItem(1);
        }
    }

    /**
     * Checks run in a fixed order, and the first failure shows its message and returns false, so
     * only one problem is reported per tap.
     */
    private boolean validateData() throws Exception {
        if(ddlCompany.getSelectedItem() == null) {
            super.showMessageBox("Company is required.");
            return false;
        }

        EMobileCompanyFull objCompanyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if(objCompanyFull.SID == 0) {
            super.showMessageBox("Company is required."); return false;
        }

        if(ddlType.getSelectedItem() == null) {
            super.showMessageBox("Voucher type is required."); return  false;
        }

        EKeyValuePair objKeyValuePair = (EKeyValuePair) ddlType.getSelectedItem();

        // A series is needed only when a specific voucher type is chosen; with All the series
        // control is disabled and may have no selection.
        if(ddlSeries.getSelectedItem() == null && !objKeyValuePair.Value.equals("All")) {
            super.showMessageBox("Series is required."); return false;
        }

        // The from date is only checked for being non-empty, while the to date goes through the
        // picker's own validateDate.
        if(dtpFromDate.getText().toString().isEmpty()) {
            super.showMessageBox("Date is required."); return false;
        }

        if(!dtpToDate.validateDate()) {
            super.showMessageBox("Date is not valid."); return false;
        }

        if(ddlIncludeRejected.getSelectedItem() == null) {
            super.showMessageBox("Include rejected is required."); return false;
        }

        return true;
    }

    /**
     * Reads the selections that validateData has already checked; serviceUrl is the host name that
     * passed the connection test in HttpAsyncTask.
     */
    private void generateReportOnline(String serviceUrl) throws JSONException {
        EMobileCompanyFull objCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        EKeyValuePair objKeyValuePair = (EKeyValuePair) ddlType.getSelectedItem();

        EKeyValuePair objBoolValue = (EKeyValuePair) ddlIncludeRejected.getSelectedItem();

        EMobileMasterFull objSeries = (EMobileMasterFull) ddlSeries.getSelectedItem();
        // With no series selected (the All type), an empty master object is used so that
        // SeriesCode takes that object's default Code instead of failing on null.
        if(objSeries == null) objSeries = new EMobileMasterFull();

        UnapprovedVoucherRequest objRequest = new UnapprovedVoucherRequest();
        objRequest.UserID = super.cache.getUserId();
        objRequest.CompanyID = objCompany.SID;
        // The type key, for example "0" for All or "12" for Sales Order, is sent as a byte.
        objRequest.VoucherType = Byte.parseByte(objKeyValuePair.Key);
        objRequest.SeriesCode = objSeries.Code;
        // Both dates are sent as the picker text followed by a midnight time part.
        objRequest.ToDateString = dtpToDate.getText().toString() + " 00:00:00";
        objRequest.FromDateString = dtpFromDate.getText().toString() + " 00:00:00";
        objRequest.IncludeRejected = Boolean.parseBoolean(objBoolValue.Key);

        String serviceName = serviceUrl + "/ListUnapprovedVoucher";

        // The cached user info is sent as the proxy user name, the second value handed to the
        // report task.
        String proxyUserName = super.cache.getUserInfo();

        String content = super.serializeData(objRequest);

        HttpAsyncTaskForReport objHttpAsyncTask = new HttpAsyncTaskForReport(this);
        // The three arguments (URL, proxy user name, body) are passed together as one array to
        // ServiceHelper.doHttpPost, and the report task takes the last one as the stored request.
        objHttpAsyncTask.execute(serviceName, proxyUserName, content);
    }

    /**
     * The data screen gets the raw response text and the company SID as a long.
     */
    private void showReport(String data) {
        EMobileCompanyFull objCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        Intent objIntent = new Intent(this, VoucherApprovalDataActivity.class);
        objIntent.putExtra("Data", data);
        objIntent.putExtra("SID", objCompany.SID);
        // Opens the data screen with the slide transition from the base class, passing false where
        // WelcomeActivity passes true.
        super.navigateFromRightToLeft(objIntent, false);
    }

    AdapterView.OnItemClickListener ddlTypeClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The type is read back from the dropdown selection rather than from the click
                // position.
                EKeyValuePair objKeyValuePair = (EKeyValuePair) ddlType.getSelectedItem();
                if(objKeyValuePair == null) return;

                // Key "0" is the All entry, so no series list is loaded and the series controls
                // are disabled.
                if(objKeyValuePair.Key.equals("0")) {
                    lblSeries.setEnabled(false);
                    ddlSeries.setEnabled(false);
                } else {
                    EMobileCompanyFull objCompanyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    lblSeries.setEnabled(true);
                    ddlSeries.setEnabled(true);
                    // The series list is rebuilt for the selected company and type on each type
                    // pick; if no company is selected, the null access throws and the catch shows
                    // the message.
                    loadSeries(cache.getUserId(), objCompanyFull.SID, Byte.parseByte(objKeyValuePair.Key));
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull objCompanyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                if(objCompanyFull != null) {
                    // The from date is set from Utility.getCurrentFinYear, applied to the
                    // company's beginning year string.
                    dtpFromDate.setDateString(Utility.getCurrentFinYear(objCompanyFull.BeginningYearString));
                }

                // Reloading puts the type back to All and include-rejected back to No each time a
                // company is picked.
                loadType();
                loadBoolValues();
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    Button.OnClickListener btnGenerateClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Nothing is sent unless every check passes; validateData has already shown its
                // message.
                boolean validate = validateData();
                if(!validate) return;

                HttpAsyncTask objHttpAsyncTask = new HttpAsyncTask(VoucherApprovalFilterActivity.this);
                // The connection-test task ignores its arguments and builds its own test request,
                // so nulls are passed.
                objHttpAsyncTask.execute(null, null, null);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Posts the unapproved-voucher request on a background thread and opens the data screen when
     * the server replies with status 0.
     */
    class HttpAsyncTaskForReport extends AsyncTask<String, Void, TaskResult> {

        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForReport(Context context) { this.context = context; }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            // The dialog cannot be cancelled, which blocks input until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... strings) {
            TaskResult objTaskResult = null;

            try {
                objTaskResult = new TaskResult();

                // The timeout is looked up for the exact service URL in strings[0].
                int timeOut = Configuration.getTimeOut(this.context, strings[0]);

                HttpResult httpResult = ServiceHelper.doHttpPost(this.context, timeOut, strings);

                if(httpResult.Status == 0) {
                    // The last argument is the serialized request body, stored alongside the
                    // response.
                    objTaskResult.Request = strings[strings.length - 1];
                    objTaskResult.Response = httpResult.Message;
                    objTaskResult.Status = httpResult.Status;
                    objTaskResult.Message = "Report generated successfully.";
                } else {
                    objTaskResult.Status = httpResult.Status;
                    objTaskResult.Message = httpResult.Message;
                }

            } catch (Exception e) {
                // An exception in the background is reported as status 1 with its message, so
                // onPostExecute shows it instead of opening the data screen.
                objTaskResult.Status = 1;
                objTaskResult.Message = e.getMessage();
            }

            return objTaskResult;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {
            super.onPostExecute(taskResult);

            try {
                if(taskResult.Status == 0) {

                    // The response is parsed before navigating, so text that is not valid JSON
                    // raises an exception here, the catch shows it, and the data screen does not
                    // open.
                    UnapprovedVoucherResponse objResponse = deserializeData(taskResult.Response, UnapprovedVoucherResponse.class);

                    showReport(taskResult.Response);
                } else {
                    LogHelper.writeLog(taskResult.Message, 2);
                    showMessageBox(taskResult.Message);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            } finally {
                // The dialog is dismissed in finally, so it closes on success, failure and
                // exceptions alike.
                if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            }
        }
    }

    /**
     * Tests the data service connection. The result's Key is the reachable host name, or empty on
     * failure, and its Value is the HttpResult kept for error messages, or null when no usable
     * reply came back.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {

        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... strings) {

            EKeyValuePairEx objOutcome = null;

            try {
                objOutcome = new EKeyValuePairEx();

                TestConnectionRequest objTest = new TestConnectionRequest();
                // The console identifier is sent so the server can reject an unknown console with
                // INVALID_IDENTIFIER_CODE.
                objTest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);

                String content = serializeData(objTest);

                String hostName = Configuration.getDataService(VoucherApprovalFilterActivity.this, true);

                // This timeout is looked up for the primary test URL and reused unchanged for the
                // fallback attempt below.
                int timeOut = Configuration.getTimeOut(this.context, hostName + "/Test");

                HttpResult httpResult = ServiceHelper.doHttpPost(this.context, timeOut, new String[] { hostName + "/Test", null, content });

                if(httpResult.Status == 0) {

                    TestConnectionResponse objResponse;

                    try {
                        objResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if(objResponse == null) objResponse = new TestConnectionResponse();

                        // A reply carrying either of these codes counts as a failure, but the
                        // HttpResult is kept so onPostExecute can show the server's message.
                        if(objResponse.Code == Constants.INVALID_IDENTIFIER_CODE || objResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            objOutcome.Key = ""; objOutcome.Value = httpResult;
                        } else {
                            objOutcome.Key = hostName; objOutcome.Value = httpResult;
                        }

                    } catch (JSONException e) {
                        // A reply that cannot be parsed is handled like no connection, which ends
                        // in "Could not connect to server.".
                        objOutcome.Key = ""; objOutcome.Value = null;
                    }

                } else {

                    // Fall back to the secondary data service
                    hostName = Configuration.getDataService(VoucherApprovalFilterActivity.this, false);

                    HttpResult httpResult2 = ServiceHelper.doHttpPost(this.context, timeOut, new String[] { hostName + "/Test", null, content });

                    if(httpResult2.Status == 0) {

                        // There is no inner catch here, so a parse failure on the fallback reaches
                        // the outer catch and gives the same empty-key, null-value result.
                        TestConnectionResponse objResponse = deserializeData(httpResult2.Message, TestConnectionResponse.class);
                        if(objResponse == null) objResponse = new TestConnectionResponse();

                        if(objResponse.Code == Constants.INVALID_IDENTIFIER_CODE || objResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            objOutcome.Key = ""; objOutcome.Value = httpResult2;
                        } else {
                            objOutcome.Key = hostName; objOutcome.Value = httpResult2;
                        }
                    } else {
                        objOutcome.Key = ""; objOutcome.Value = null;
                    }
                }
            } catch (Exception e) {
                objOutcome.Key = ""; objOutcome.Value = null;
            }

            return objOutcome;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx outCome) {
            super.onPostExecute(outCome);

            // The dialog is dismissed before any message box or report task, so the report task's
            // own dialog does not stack on this one.
            if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            try {
                // An empty key means neither host passed, and the value tells whether there is a
                // server message to show.
                if(outCome.Key.isEmpty()) {

                    if(outCome.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {

                        HttpResult httpResult = (HttpResult) outCome.Value;
                        TestConnectionResponse testConnectionResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if(testConnectionResponse == null) testConnectionResponse = new TestConnectionResponse();
                        // Throwing sends the server's message through the catch below, which logs
                        // and shows it.
                        if(!testConnectionResponse.Status && testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(testConnectionResponse.Message);
                        }

                        if(!testConnectionResponse.Status && testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(testConnectionResponse.Message);
                        }
                    }
                } else {
                    // The tested host becomes the base URL for the report request.
                    generateReportOnline(outCome.Key);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }
}
