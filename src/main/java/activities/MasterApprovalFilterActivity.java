/*
 * Lets the user pick a company, master type, date range and whether to include rejected items,
 * then fetches unapproved master records from a remote service and opens them in
 * MasterApprovalDataActivity. The company must be chosen first, because picking it fills the type
 * list, the from date and the yes/no list. The Generate button runs validateData and then
 * HttpAsyncTask, which probes the primary data service and then the secondary one on a background
 * thread. When a usable base URL comes back, generateReportOnline posts the filter as JSON through
 * HttpAsyncTaskForReport. That task's reply is deserialized on the UI thread and handed to
 * showReport.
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
import entities.EMobileUnapprovedMaster;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.TestConnectionRequest;
import requests.UnapprovedMasterRequest;

import responses.TestConnectionResponse;
import responses.UnapprovedMasterResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class MasterApprovalFilterActivity extends ActivityBase{

    /**
     * These widgets are bound in onCreate, and every other method reads them, so none may be used
     * before those lookups run.
     */
    DropDownListEx ddlCompany;
    DropDownListEx ddlType;
    DateTimePickerEx dtpFromDate;
    DateTimePickerEx dtpToDate;
    Button btnGenerateReport;
    DropDownListEx ddlIncludeRejected;

    @Override
    public void onBackPressed() {
        super.close();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle, R.layout.gen_master_approval_filter_screen);
            super.loadAds(findViewById(R.id.adContainer),
                    R.string.master_approval_screen_ad_unit_id,
                    AdSize.SMART_BANNER);

            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            // Only the company list gets an item listener, so the type and include-rejected lists
            // stay empty until a company is picked.
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            ddlIncludeRejected = (DropDownListEx) findViewById(R.id.ddlIncludeRejected);
            ddlType = (DropDownListEx) findViewById(R.id.ddlType);
            dtpFromDate = (DateTimePickerEx) findViewById(R.id.dtpFromDate);
            dtpToDate = (DateTimePickerEx) findViewById(R.id.dtpToDate);
            btnGenerateReport = (Button) findViewById(R.id.btnGenerateReport);
            btnGenerateReport.setOnClickListener(btnGenerateClickListener);

            // Only the company list is filled at start-up; the other lists wait for the company
            // listener.
            loadData();

            super.setTitle("Master Approval");
        } catch (Exception e) {
            LogHelper.writeLog(e);
            super.showMessageBox(e.getMessage());
        }
    }

    private void loadData(){
        try {
            long userId = super.cache.getUserId();

            loadCompanies(userId);
        }
        catch (Exception e){
            // Failures are logged and shown, and a failed company load leaves the screen open with
            // an empty or partial company list.
            e.printStackTrace();
            LogHelper.writeLog(e);
            super.showMessageBox(e.getMessage());
        }
    }

    /**
     * Fetches the user's companies through MobileCompanyFull and destroys it in finally, even when
     * listCompany throws. The exception is rethrown so loadData can report it.
     */
    private void loadCompanies(long userId) throws Exception {

        MobileCompanyFull companyBusiness = null;
        List<EMobileCompanyFull> list;

        try {
            companyBusiness = new MobileCompanyFull(this);

            list = companyBusiness.listCompany(userId);

        } catch (Exception e) {
            throw e;
        } finally {
            if (companyBusiness != null)
                companyBusiness.destroy();
        }

        // A null result is treated as an empty list so the placeholder row can still be inserted.
        if (list == null) list = new ArrayList<EMobileCompanyFull>();
        // A blank placeholder with SID 0 goes at index 0. validateData rejects SID 0 with "Company
        // is required.", so the user must move off it.
        EMobileCompanyFull item = new EMobileCompanyFull();
        item.SID = 0;
        item.Name = "";
        list.add(0, item);
        ArrayAdapterEx<EMobileCompanyFull> adapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, list, null);
        ddlCompany.setAdapter(adapter, list);
        // With exactly one real company the list holds two entries (placeholder plus that
        // company), and index 1 is selected automatically. With zero or several companies the
        // placeholder stays selected.
        if(list.size() == 2) ddlCompany.setSelectedItem(1);
    }

    /**
     * Uses the same acquire, destroy-in-finally and rethrow pattern as loadCompanies. The types
     * are scoped to both the user and the company, and companyId is 0 when the listener saw no
     * selection.
     */
    private void loadType(long userId, long companyId) throws Exception {

        MobileMasterFull masterBusiness = null;
        List<EKeyValuePair> list;

        try {
            masterBusiness = new MobileMasterFull(this);

            list = masterBusiness.listMasterTypes(userId, companyId);

        } catch (Exception e) {
            throw e;
        } finally {
            if (masterBusiness != null)
                masterBusiness.destroy();
        }

        if (list == null) list = new ArrayList<EKeyValuePair>();
        ArrayAdapterEx<EKeyValuePair> adapter = new ArrayAdapterEx<EKeyValuePair>(this, R.layout.gen_spinner_item, list, null);
        ddlType.setAdapter(adapter, list);
        // The first type is preselected when any exist; an empty list leaves no selection, which
        // validateData reports as "Master type is required."
        if(list.size() > 0) ddlType.setSelectedItem(0);
    }

    /**
     * Key holds the text later parsed with Boolean.parseBoolean and Value the display text. The
     * list is rebuilt on every company pick, so the choice resets each time.
     */
    private void loadBoolValues() throws Exception{

        List<EKeyValuePair> list = new ArrayList<EKeyValuePair>();

        EKeyValuePair kvp = new EKeyValuePair();
        kvp.Key = "True";
        kvp.Value = "Yes";
        list.add(kvp);

        kvp = new EKeyValuePair();
        kvp.Key = "False";
        kvp.Value = "No";
        list.add(kvp);

        ArrayAdapterEx<EKeyValuePair> adapter = new ArrayAdapterEx<EKeyValuePair>(this, R.layout.gen_spinner_item, list, null);
        ddlIncludeRejected.setAdapter(adapter, list);
        // Index 1 is the "No" entry, so rejected items are excluded by default.
        if(list.size() > 0) ddlIncludeRejected.setSelectedItem(1);

    }

    /**
     * Checks run in order and stop at the first failure, so only one message is shown. It returns
     * true only when every check passes.
     */
    private boolean validateData() throws Exception{
        if(ddlCompany.getSelectedItem() == null){
            showMessageBox("Company is required.");
            return false;
        }

        // The null check above guarantees a selection here, and the SID test catches the blank
        // placeholder from loadCompanies.
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        if(company.SID == 0){
            showMessageBox("Company is required.");
            return false;
        }

        if(ddlType.getSelectedItem() == null){
            showMessageBox("Master type is required.");
            return false;
        }

        // The from date only needs some text, while the to date must pass the picker's own
        // validateDate.
        if(dtpFromDate.getText().toString().isEmpty()){
            showMessageBox("Date is required.");
            return false;
        }

        if(!dtpToDate.validateDate()){
            showMessageBox("Date is not valid.");
            return false;
        }

        if(ddlIncludeRejected.getSelectedItem() == null){
            showMessageBox("Include rejected is required.");
            return false;
        }

        return true;
    }

    /**
     * Runs on the UI thread from HttpAsyncTask.onPostExecute, with url being the base address that
     * answered the connection test. It relies on validateData having passed, since it casts and
     * reads every selection without null checks.
     */
    private void generateReportOnline(String url) throws JSONException {

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        EKeyValuePair type = (EKeyValuePair)ddlType.getSelectedItem();
        EKeyValuePair includeRejected = (EKeyValuePair)ddlIncludeRejected.getSelectedItem();

        UnapprovedMasterRequest unApprovedMasterRequest = new UnapprovedMasterRequest();

        unApprovedMasterRequest.UserID = super.cache.getUserId();
        unApprovedMasterRequest.CompanyID = company.SID;
        // The type Key holds a numeric code as text. Byte.parseByte throws NumberFormatException
        // for non-numeric text or values outside -128..127, and the caller's catch shows that
        // error.
        unApprovedMasterRequest.Type = Byte.parseByte(type.Key);
        // Each date is sent as the picker text with " 00:00:00" appended, so text X becomes "X
        // 00:00:00" and both ends of the range sit at midnight.
        unApprovedMasterRequest.ToDateString = dtpToDate.getText().toString() + " 00:00:00";
        unApprovedMasterRequest.FromDateString = dtpFromDate.getText().toString() + " 00:00:00";
        // "True" parses to true and "False" to false. parseBoolean ignores case and returns false
        // for any other text.
        unApprovedMasterRequest.IncludeRejected = Boolean.parseBoolean(includeRejected.Key);

        url += "/ListUnapprovedMaster";
        String userInfo = super.cache.getUserInfo();
        String json = serializeData(unApprovedMasterRequest);
        // The parameter order matters: HttpAsyncTaskForReport passes all three to doHttpPost, uses
        // param[0] to look up the timeout and stores the last element as the request JSON.
        new HttpAsyncTaskForReport(this)
                .execute(url, userInfo, json);
    }

    private void showReport(EMobileUnapprovedMaster mobileUnapprovedMaster){

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        Intent intent = new Intent(this, MasterApprovalDataActivity.class);

        intent.putExtra("Data", mobileUnapprovedMaster);
        // SID is passed as a long, the form the receiving screen reads.
        intent.putExtra("SID", company.SID);

        navigateFromRightToLeft(intent, false);
    }

    /**
     * On each pick this reloads types for the chosen company, sets the from date via
     * Utility.getCurrentFinYear from the company's BeginningYearString, and resets the
     * include-rejected list. The placeholder is a non-null item, so choosing it also takes the
     * first branch, with SID 0.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener
            = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
                if(company != null){
                    loadType(cache.getUserId(), company.SID);

                    dtpFromDate.setDateString(Utility.getCurrentFinYear(company.BeginningYearString));
                }
                else{
                    // Reached only when the drop-down reports no selection; types are then
                    // requested for company 0 and the from date is left unchanged.
                    loadType(cache.getUserId(), 0);
                }
                // This runs in both branches, so the yes/no list exists once any company item has
                // been clicked.
                loadBoolValues();

            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Validation runs before any network work. HttpAsyncTask builds its own URLs from
     * Configuration and never reads the array it is given.
     */
    View.OnClickListener btnGenerateClickListener =
            new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    try {

                        if(!validateData()) return;

                        new HttpAsyncTask(MasterApprovalFilterActivity.this)
                                .execute(new String[]{null, null, null});

                    } catch (Exception e) {
                        LogHelper.writeLog(e);
                        showMessageBox(e.getMessage());
                    }
                }
            };

    /**
     * Shows a non-cancelable progress dialog, posts the report request off the UI thread and
     * returns a TaskResult whose Status 0 means success.
     */
    class HttpAsyncTaskForReport extends AsyncTask<String, Void, TaskResult> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForReport(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected TaskResult doInBackground(String... param) {
            TaskResult serviceResult = null;
            try {
                serviceResult = new TaskResult();
                // The timeout is looked up per URL, here the full ListUnapprovedMaster address.
                int timeOut = Configuration.getTimeOut(context, param[0]);

                HttpResult response = ServiceHelper.doHttpPost(context, timeOut, param);

                // On success the raw reply body is kept in Response for onPostExecute to
                // deserialize, and Request keeps the JSON that was sent.
                if (response.Status == 0) {
                    serviceResult.Request = param[param.length - 1];
                    serviceResult.Response = response.Message;
                    serviceResult.Status = response.Status;
                    serviceResult.Message = "Report generated successfully.";
                } else {
                    serviceResult.Status = response.Status;
                    serviceResult.Message = response.Message;
                }

            } catch (Exception e) {
                // Exceptions become Status 1 with the exception's message, so onPostExecute shows
                // it in a message box.
                serviceResult.Status = 1;
                serviceResult.Message = e.getMessage();
            }
            return serviceResult;
        }

        @Override
        protected void onPostExecute(TaskResult serviceResult) {
            super.onPostExecute(serviceResult);

            try {
                if (serviceResult.Status == 0) {
                    // Only the UnapprovedMasters field of the reply is forwarded; a parse failure
                    // lands in the catch below.
                    UnapprovedMasterResponse unapprovedMasterResponse = deserializeData(serviceResult.Response, UnapprovedMasterResponse.class);
                    showReport(unapprovedMasterResponse.UnapprovedMasters);
                } else {
                    LogHelper.writeLog(serviceResult.Message, 2);
                    showMessageBox(serviceResult.Message);
                }

            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            } finally {
                // The dismissal is in finally so the dialog closes even when deserialization or
                // navigation throws.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            }
        }
    }


    /**
     * Its result encodes three outcomes. An empty Key with a null Value means no server answered
     * usably, and an empty Key with an HttpResult means a server answered with the
     * invalid-identifier or proxy-timeout code. A non-empty Key is the base URL to use for the
     * report.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTask(Context context) {
            this.context = context;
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
        protected EKeyValuePairEx doInBackground(String... param) {
            EKeyValuePairEx kvp = null;
            try {
                kvp = new EKeyValuePairEx();

                TestConnectionRequest testConnectionRequest = new TestConnectionRequest();
                // The console identifier is sent to /Test, and the reply's Code is checked against
                // INVALID_IDENTIFIER_CODE and PROXY_TIMEOUT_CODE.
                testConnectionRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String json = serializeData(testConnectionRequest);
                String testUrl = Configuration.getDataService(MasterApprovalFilterActivity.this, true);
                // The timeout is computed once from the primary URL and reused for the secondary
                // attempt.
                int timeOut = Configuration.getTimeOut(context, testUrl + "/Test");

                // Test the primary data service first, then fall back to the secondary one
                HttpResult response = ServiceHelper.doHttpPost(context, timeOut, new String[]{testUrl+"/Test", null, json});

                // The secondary service is tried only when the primary post itself fails; a
                // primary reply carrying an error code does not trigger the fallback.
                if (response.Status == 0) {
                    TestConnectionResponse testConnectionResponse = null;
                    try {
                        testConnectionResponse = deserializeData(response.Message, TestConnectionResponse.class);
                        // A null parse result becomes a default response, and its Code then
                        // decides the branch.
                        if (testConnectionResponse == null) testConnectionResponse = new TestConnectionResponse();
                        if (testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            kvp.Key = "";
                            kvp.Value = response;
                        } else {
                            kvp.Key = testUrl;
                            kvp.Value = response;
                        }
                    } catch (JSONException e) {
                        // An unparseable primary reply collapses to the "could not connect"
                        // result.
                        kvp.Key = "";
                        kvp.Value = null;
                    }
                } else {
                    testUrl = Configuration.getDataService(MasterApprovalFilterActivity.this, false);
                    response = ServiceHelper.doHttpPost(context, timeOut, new String[]{testUrl + "/Test", null, json});

                    if (response.Status == 0) {
                        // No JSONException catch wraps this parse, so a failure here reaches the
                        // outer catch, which gives the same empty Key and null Value.
                        TestConnectionResponse testConnectionResponse = deserializeData(response.Message, TestConnectionResponse.class);
                        if (testConnectionResponse == null)
                            testConnectionResponse = new TestConnectionResponse();
                        if (testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            kvp.Key = "";
                            kvp.Value = response;
                        } else {
                            kvp.Key = testUrl;
                            kvp.Value = response;
                        }
                    } else {
                        kvp.Key = "";
                        kvp.Value = null;
                    }
                }
            } catch (Exception e) {
                // Any other failure in either attempt also yields an empty Key and null Value.
                kvp.Key = "";
                kvp.Value = null;
            }
            return kvp;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx keyValuePair) {
            super.onPostExecute(keyValuePair);
            // The dialog is dismissed before the result is handled, so it is gone before a message
            // box appears or the report task opens its own dialog.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            try {
                if (keyValuePair.Key.isEmpty()) {
                    if (keyValuePair.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) keyValuePair.Value;

                        // The stored reply is parsed again to read Status, Code and Message.
                        // Matching errors are thrown so the catch below logs them and shows the
                        // server's message.
                        TestConnectionResponse testConnectionResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (testConnectionResponse == null)
                            testConnectionResponse = new TestConnectionResponse();
                        // When Status is true, or the code matches neither constant, this branch
                        // ends with no message and no report.
                        if (!testConnectionResponse.Status && testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(testConnectionResponse.Message);
                        }
                        else if (!testConnectionResponse.Status && testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(testConnectionResponse.Message);
                        }
                    }
                } else {
                    // A non-empty Key is the reachable base URL, and the report request is sent
                    // there.
                    generateReportOnline(keyValuePair.Key);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }

}
