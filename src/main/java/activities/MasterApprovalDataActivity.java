/*
 * Lists unapproved masters received in the "Data" intent extra, lets the user check several of
 * them in a contextual action mode, and sends an approve or reject request to a data service for
 * each checked one. A plain tap on a row instead fetches that master's full record and opens an
 * approval screen for it: items go to ItemApprovalActivity and accounts to
 * AccountApprovalActivity. Each server action runs as two chained AsyncTasks. The first posts to
 * /Test on one data service address and, if that fails, on a second address. The second task then
 * does the real work against whichever address answered. The "SID" extra supplies the company id
 * for every request. The selected field links the action mode to the background approval loop.
 */
package activities;

import adapters.MasterApprovalAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;

import business.Configuration;
import business.MobileCompanyFull;

import controls.ListViewEx;

import entities.EKeyValuePairEx;
import entities.EMobileAccountFullEx;
import entities.EMobileApprovalInfo;
import entities.EMobileItemFullEx;
import entities.EMobileMasterEx;
import entities.EMobileUnapprovedMaster;

import org.json.JSONException;

import requests.ApproveRequest;
import requests.MasterFullExRequest;
import requests.TestConnectionRequest;

import responses.AccountMasterFullExResponse;
import responses.ApproveResponse;
import responses.ItemMasterFullExResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

/**
 * Screen holding the unapproved-master list plus the nested AsyncTasks for the approve/reject and
 * open-master flows. All of them post back through the base class helpers serializeData,
 * deserializeData, showMessageBox and cache.
 */
public class MasterApprovalDataActivity extends ActivityBase{

    ListViewEx lstUnapprovedMasters;
    MasterApprovalAdapter approvalAdapter;
    /**
     * Snapshot of the adapter's checked positions, taken when Approve or Reject is picked.
     * HttpAsyncTaskForMasters reads it later on its background thread, so it has to be assigned
     * before that task is started.
     */
    SparseBooleanArray selected;

    /**
     * Shared remarks text. Each task copies it into its own field when constructed, so resetting
     * this field afterwards does not change a request that has already been queued.
     */
    private String approvalRemarks = "";

    @Override
    public void onBackPressed()
    {
        // Back is routed through the base class's close() instead of the default back handling.
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try
        {
            // The layout id is handed to the base class here, and the findViewById call below
            // depends on that layout having been applied.
            super.onCreate(savedInstanceState,R.layout.gen_master_approval_data_screen);
            lstUnapprovedMasters = (ListViewEx)findViewById(R.id.lstUnapprovedMaster);
            this.setTitle("Master Approval");
            // Any exception while building the list is logged and shown as a message box, and the
            // activity stays open. A missing "Data" extra is one example: it makes objMasterList
            // null, and reading Masters then throws.
            populateList();
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Binds the adapter to the masters carried in the intent and wires up two input paths. A plain
     * tap goes to onUnApprovedClickListener. A long press starts the multi-choice action mode,
     * whose Approve and Reject items act on every checked row.
     */
    private void populateList()
    {
        EMobileUnapprovedMaster objMasterList = (EMobileUnapprovedMaster) this.getIntent().getSerializableExtra("Data");

        approvalAdapter = new MasterApprovalAdapter(this,objMasterList.Masters);
        lstUnapprovedMasters.setAdapter(approvalAdapter);
        lstUnapprovedMasters.setOnItemClickListener(onUnApprovedClickListener);

        // In modal multi-choice mode a long press opens the action mode, and while that mode is
        // active, taps toggle the check state instead of reaching the item click listener.
        lstUnapprovedMasters.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstUnapprovedMasters.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // Two selection records are kept in step here: the ListView's own checked count
                // drives the title, and toggleSelection updates the adapter's set. getSelectedIds
                // later reads the adapter's set.
                mode.setTitle(lstUnapprovedMasters.getCheckedItemCount()+" items(s) selected");
                approvalAdapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Ending the mode clears the adapter's selection, so the next action mode starts
                // with nothing checked.
                approvalAdapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                try
                {
                    // The company version for the "SID" company picks the menu. The strings "16",
                    // "17" and "18" inflate master_approval_menu, and any other value inflates
                    // master_approval_menu1. Returning true lets the action mode start.
                    String companyVersion = new MobileCompanyFull(MasterApprovalDataActivity.this).getCompanyVersion(getIntent().getLongExtra("SID",0));
                    if (companyVersion.equals("16") || companyVersion.equals("17") || companyVersion.equals("18"))
                    {
                        mode.getMenuInflater().inflate(R.menu.master_approval_menu, menu);
                    }
                    else
                    {
                        mode.getMenuInflater().inflate(R.menu.master_approval_menu1, menu);
                    }
                }
                catch (Exception ex)
                {
                }

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Here you can perform updates to the CAB due to
                // an invalidate() request
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try
                {
                    switch (item.getItemId()) {
                        case R.id.approve:
                            // The selection is read before mode.finish(), because finishing the
                            // mode runs onDestroyActionMode and its removeSelection call.
                            selected = approvalAdapter.getSelectedIds();
                            // Passes the activity's approvalRemarks field. It is "" at start and
                            // is cleared again whenever the rejection dialog is closed.
                            new HttpAsyncTask(MasterApprovalDataActivity.this,true,approvalRemarks).execute(null,null,null);
                            mode.finish(); // Action picked, so close the CAB
                            return true;
                        case R.id.reject:
                            // The selection is stored now, but nothing is sent until the user
                            // presses OK in the dialog. The dialog does not block, so the action
                            // mode is closed right away.
                            selected = approvalAdapter.getSelectedIds();
                            showRejectionDialog();
                            mode.finish(); // Action picked, so close the CAB
                            return true;
                        default:
                            return false;
                    }
                }
                catch (Exception ex)
                {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }

                // Reached only after an exception in the switch. The click is then reported as
                // unhandled, and if the exception came before mode.finish(), the action mode stays
                // open.
                return false;
            }
        });
    }

    /**
     * Asks for free-text rejection remarks. OK starts the two-stage task with value false and the
     * entered text, which may be empty. Cancel clears the shared field and sends nothing. The rows
     * acted on are the ones already stored in selected.
     */
    private void showRejectionDialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Reject Masters");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is copied to a local and passed to the task before the field is reset.
                // The task keeps its own copy, so the reset on the next line only affects later
                // approvals.
                approvalRemarks = input.getText().toString();
                String str = approvalRemarks;
                new HttpAsyncTask(MasterApprovalDataActivity.this,false,str).execute(null,null,null);
                approvalRemarks = "";
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                approvalRemarks = "";
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * First stage of approve/reject. It probes the data services and, when one answers acceptably,
     * starts HttpAsyncTaskForMasters with that address, the approve flag and the remarks. The
     * result is a pair: Key holds the working base address, or "" on failure. Value holds the
     * probe's HttpResult, or null when no usable reply came back.
     */
    class HttpAsyncTask extends AsyncTask<String,Void, EKeyValuePairEx>
    {
        ProgressDialog progressDialog;
        Context context;
        /**
         * True for approve and false for reject. It is passed on unchanged and ends up in
         * EMobileApprovalInfo.Approved.
         */
        boolean value;
        String approvalRemarks;

        public HttpAsyncTask(Context context, boolean value, String approvalRemarks)
        {
            this.context = context;
            this.value = value;
            this.approvalRemarks = approvalRemarks;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            // The dialog cannot be dismissed by the user; onPostExecute closes it once the probe
            // finishes.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... strings)
        {
            EKeyValuePairEx result = null;

            // Test connection, falling back to the secondary data service
            try
            {
                // There are three possible outcomes. Key "" with Value null means neither address
                // answered or something threw. Key "" with an HttpResult means a service answered
                // with the invalid-identifier or proxy-timeout code. A non-empty Key is the
                // address the next stage should use.
                result = new EKeyValuePairEx();

                TestConnectionRequest testRequest = new TestConnectionRequest();
                testRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);

                String requestData = serializeData(testRequest);
                String connectionString = Configuration.getDataService(MasterApprovalDataActivity.this, true);
                // The timeout is looked up once for the first address's /Test URL and reused for
                // the fallback probe as well.
                int timeOut = Configuration.getTimeOut(context, (connectionString + "/Test"));

                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut,
                        new String[]{
                                (connectionString + "/Test"),
                                null,
                                requestData
                        });

                // Status 0 counts as a successful POST. Any other status retries the probe on the
                // address returned for false.
                if (httpResult.Status != 0)
                {
                    connectionString = Configuration.getDataService(MasterApprovalDataActivity.this, false);
                    httpResult = ServiceHelper.doHttpPost(context, timeOut,
                            new String[]{
                                    (connectionString + "/Test"),
                                    null,
                                    requestData
                            });

                    if (httpResult.Status != 0)
                    {
                        result.Key = "";
                        result.Value = null;
                    }
                    else
                    {
                        TestConnectionResponse res = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        // A null parse result is replaced by a default response, so the code
                        // comparison below reads that object's Code instead of throwing.
                        if(res == null)
                            res = new TestConnectionResponse();
                        // These two codes mean the service replied but refused the request. Key
                        // stays empty while the HttpResult is kept, so onPostExecute can reparse
                        // it and show the server's own message.
                        if (res.Code == Constants.INVALID_IDENTIFIER_CODE || res.Code == Constants.PROXY_TIMEOUT_CODE)
                        {
                            result.Key = "";
                            result.Value = httpResult;
                        }
                        else
                        {
                            result.Key = connectionString;
                            result.Value = httpResult;
                        }
                    }
                }
                else
                {
                    // This inner try catches only JSONException from parsing the first address's
                    // reply. Any other exception reaches the outer catch, which produces the same
                    // empty outcome.
                    try
                    {
                        TestConnectionResponse res = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if(res == null)
                            res = new TestConnectionResponse();
                        if (res.Code == Constants.INVALID_IDENTIFIER_CODE || res.Code == Constants.PROXY_TIMEOUT_CODE)
                        {
                            result.Key = "";
                            result.Value = httpResult;
                        }
                        else
                        {
                            result.Key = connectionString;
                            result.Value = httpResult;
                        }
                    }
                    catch (JSONException e)
                    {
                        result.Key = "";
                        result.Value = null;
                    }
                }
            }
            catch (Exception ex1)
            {
                result.Key = "";
                result.Value = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try
            {
                // An empty Key means the probe stage failed. Value tells the two cases apart: null
                // gives the generic message, while a kept HttpResult is reparsed to surface the
                // server's message.
                if (result.Key.isEmpty())
                {
                    if (result.Value == null)
                    {
                        showMessageBox("Could not connect to server.");
                    }
                    else
                    {
                        HttpResult httpResult = (HttpResult)result.Value;
                        TestConnectionResponse res = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if(res == null)
                            res = new TestConnectionResponse();
                        // Throwing sends the server's message through the shared catch below,
                        // which both logs it and shows it.
                        if (!res.Status && res.Code == Constants.INVALID_IDENTIFIER_CODE)
                        {
                            throw new Exception(res.Message);
                        }
                        else if (!res.Status && res.Code == Constants.PROXY_TIMEOUT_CODE)
                        {
                            throw new Exception(res.Message);
                        }
                    }
                }
                else
                {
                    // The address that passed the probe becomes params[0] of the second stage,
                    // where "/ApproveMaster" is appended to it.
                    new HttpAsyncTaskForMasters(MasterApprovalDataActivity.this,value,approvalRemarks).execute(result.Key,null, null);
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
     * Second stage of approve/reject. It posts one ApproveMaster request for each checked master
     * to the probed address. It returns true only when every request sent succeeded.
     */
    class HttpAsyncTaskForMasters extends AsyncTask<String,Void, Boolean>
    {
        ProgressDialog progressDialog;
        Context context;
        boolean value;
        String approvalRemarks;

        public HttpAsyncTaskForMasters(Context context, boolean value, String approvalRemarks)
        {
            this.context = context;
            this.value = value;
            this.approvalRemarks = approvalRemarks;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            boolean failed = false;

            // Walks the selection from the highest key down and skips entries whose value is
            // false. Any failed request marks the batch as failed, so the returned flag is true
            // only when every request sent succeeded.
            for(int i = selected.size()-1; i>=0; i--)
            {
                if(selected.valueAt(i))
                {
                    try
                    {
                        // Keys in the SparseBooleanArray are list positions in ascending order.
                        // For example, with rows 0 and 3 checked, the loop handles position 3
                        // first and then position 0, and each position indexes the adapter
                        // directly.
                        EMobileMasterEx masterEx = approvalAdapter.getItem(selected.keyAt(i));
                        ApproveRequest request = new ApproveRequest();
                        EMobileApprovalInfo approvalInfo = new EMobileApprovalInfo();
                        // The company id comes from the "SID" extra and defaults to 0 when that
                        // extra is absent.
                        approvalInfo.CompanyID = getIntent().getLongExtra("SID", 0);
                        approvalInfo.Approved = this.value;
                        approvalInfo.Code = masterEx.Code;
                        approvalInfo.Type = masterEx.Type;
                        approvalInfo.UserName = cache.getUserName();
                        approvalInfo.ActionTimeString = Utility.getCurrentDate(true);
                        // These are the remarks copied when this task was constructed, not the
                        // activity's current field. For an approval they are whatever the shared
                        // field held when Approve was picked.
                        approvalInfo.Remarks = approvalRemarks;
                        approvalInfo.Device = Utility.getDeviceId(MasterApprovalDataActivity.this);

                        request.UserID = cache.getUserId();
                        request.ApprovalInfo = approvalInfo;

                        // One request per selected master. An exception is logged and marks the
                        // batch as failed, and the loop moves on.
                        result = sendDataToServer(params[0] + "/ApproveMaster", request);
                        // The OR means a later success cannot clear an earlier failure. For
                        // example, results true, false, true leave result true and failed true, so
                        // the task returns false.
                        failed |= !result;

                    }
                    catch (Exception ex)
                    {
                        failed = true;
                        LogHelper.writeLog(ex);
                    }
                }
            }

            // result holds only the last request's outcome, while failed covers every request and
            // every exception, so both must agree for the batch to succeed.
            return result && !failed;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            // The progress dialog is closed before the outcome message so the two do not overlap.
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try
            {
                if (result)
                    showMessageBox("Selected masters approved successfully");
                else
                    showMessageBox("Selected masters approved but with errors");
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Posts one approval request. The array layout is URL, token, body, with the token taken from
     * cache.getUserInfo(); the /Test probes pass null in that slot. The timeout is looked up for
     * this exact URL. The method returns false on status -1, on a reply that cannot be read, or
     * when ApprovalStatus is false, and true otherwise.
     */
    private boolean sendDataToServer(String url, ApproveRequest request) throws Exception
    {
        String token = cache.getUserInfo();
        String data = serializeData(request);
        HttpResult result = ServiceHelper.doHttpPost(MasterApprovalDataActivity.this, Configuration.getTimeOut(MasterApprovalDataActivity.this, url), new String[]{
                url,
                token,
                data

        });

        // Only -1 is treated as "no connection" here. Any other status still has its Message
        // parsed as an ApproveResponse.
        if(result.Status == -1)
        {
            showMessageBox("Could not connect to server.");
            return false;
        }
        else
        {
            // deserializeData replaces this default object. A null or unparsable reply ends in the
            // catch, which shows the exception message and counts the request as failed.
            ApproveResponse response = new ApproveResponse();
            try
            {
                response = deserializeData(result.Message, ApproveResponse.class);
                if (!response.ApprovalStatus)
                    return false;
            }
            catch (Exception ex)
            {
                showMessageBox(ex.getMessage());
                return false;
            }
        }

        return true;
    }

    /**
     * A plain tap outside the action mode opens the master for review: items (type 6) through
     * /ModifyItemMaster, accounts through /ModifyAccountMaster.
     */
    AdapterView.OnItemClickListener onUnApprovedClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked position indexes the adapter directly. The code is carried onward as a
            // String and parsed back with Long.parseLong when the request is built.
            EMobileMasterEx master = approvalAdapter.getItem(position);
            if (master.Type == 6)
                new HttpAsyncTaskForModifyItemMaster(MasterApprovalDataActivity.this, String.valueOf(master.Code)).execute();
            else
                new HttpAsyncTaskForModifyAccountMaster(MasterApprovalDataActivity.this, String.valueOf(master.Code)).execute();
        }
    };

    /**
     * Probe stage for opening an account master. It returns the address that answered /Test, or ""
     * when neither did or something threw. Unlike HttpAsyncTask, it checks only the HTTP status
     * and does not parse the probe's reply body.
     */
    class HttpAsyncTaskForModifyAccountMaster extends AsyncTask<String,Void, String>
    {
        ProgressDialog progressDialog;
        Context context;
        String masterCode;

        public HttpAsyncTaskForModifyAccountMaster(Context context, String masterCode)
        {
            this.context = context;
            this.masterCode = masterCode;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String connectionString = "";

            // Test connection, falling back to the secondary data service
            try
            {
                TestConnectionRequest testRequest = new TestConnectionRequest();
                testRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);

                String requestData = serializeData(testRequest);
                connectionString = Configuration.getDataService(MasterApprovalDataActivity.this,true);

                // A fixed timeout of 15000 is used here, whereas HttpAsyncTask looks its timeout
                // up per URL through Configuration.getTimeOut.
                HttpResult httpResult = ServiceHelper.doHttpPost(context, 15000,
                        new String[]{
                                (connectionString + "/Test"),
                                null,
                                requestData
                        });

                if (httpResult.Status != 0)
                {
                    connectionString = Configuration.getDataService(MasterApprovalDataActivity.this,false);
                    httpResult = ServiceHelper.doHttpPost(context, 15000,
                            new String[]{
                                    (connectionString + "/Test"),
                                    null,
                                    requestData
                            });

                    if (httpResult.Status != 0)
                    {
                        connectionString = "";
                    }
                }
            }
            catch (Exception ex1)
            {
                connectionString = "";
            }
            return connectionString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try
            {
                // An empty string is this task's only failure signal, covering both a failed probe
                // and an exception.
                if (result.isEmpty())
                {
                    showMessageBox("Could not connect to server.");
                }
                else
                {
                    // generateReportOnline only builds the request and starts another AsyncTask,
                    // so this dialog closes before the report dialog opens.
                    generateReportOnline(result, masterCode);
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
     * Builds the full-record request for one account master and starts HttpAsyncTaskForReport with
     * url, token and body. That order matches the array layout doHttpPost expects, and the task
     * passes the array through unchanged. Long.parseLong throws NumberFormatException on a
     * non-numeric code; the caller's catch logs it and shows it.
     */
    private void generateReportOnline(String connectionString, String masterCode) throws JSONException
    {
        MasterFullExRequest request = new MasterFullExRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = getIntent().getLongExtra("SID",0);
        request.MasterCode = Long.parseLong(masterCode);

        String url = connectionString + "/ModifyAccountMaster";
        String token = cache.getUserInfo();
        String data = serializeData(request);

        HttpAsyncTaskForReport task = new HttpAsyncTaskForReport(MasterApprovalDataActivity.this, masterCode);
        task.execute(url, token, data);
    }

    /**
     * Fetches one account master's full record. Its params go straight to doHttpPost. A TaskResult
     * with Status 0 carries the reply in Response; any other status carries an error message.
     */
    class HttpAsyncTaskForReport extends AsyncTask<String, Void, TaskResult>
    {
        ProgressDialog progressDialog;
        Context context;
        String masterCode;

        public HttpAsyncTaskForReport(Context context, String masterCode)
        {
            this.context = context;
            this.masterCode = masterCode;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {

            TaskResult result = null;
            HttpResult httpResult = null;

            try
            {
                result = new TaskResult();

                int timeOut = Configuration.getTimeOut(context, params[0]);
                httpResult = ServiceHelper.doHttpPost(context, timeOut, params);

                if (httpResult.Status == 0)
                {
                    // The last parameter is the serialized request body, because params arrive as
                    // url, token, data.
                    result.Request = params[(params.length - 1)];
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
            catch (Exception ex)
            {
                // An exception inside the try is reported with status 1 and its own message, so
                // onPostExecute shows it the same way as a failed POST.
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
                if (result.Status != 0)
                {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
                else
                {
                    // The reply body is parsed as an account record, and its Master is handed to
                    // AccountApprovalActivity.
                    AccountMasterFullExResponse response = deserializeData(result.Response, AccountMasterFullExResponse.class);

                    showReport(response.Master, masterCode);
                }
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
            finally
            {
                // Here the dialog is dismissed in finally, so it closes even when parsing or
                // navigation throws.
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }
    }

    /**
     * Opens the account approval screen. It passes the fetched record, the same "SID" company id,
     * and the master code parsed back to a long.
     */
    private void showReport(EMobileAccountFullEx entry, String masterCode)
    {
        Intent intent = new Intent(MasterApprovalDataActivity.this,AccountApprovalActivity.class);
        intent.putExtra("Data",entry);
        intent.putExtra("SID",getIntent().getLongExtra("SID",0));
        intent.putExtra("MasterCode",Long.parseLong(masterCode));
        navigateFromRightToLeft(intent, false);
    }


    /**
     * Probe stage for opening an item master. It matches the account probe, including the fixed
     * timeout and the status-only check, but continues with generateItemReportOnline.
     */
    class HttpAsyncTaskForModifyItemMaster extends AsyncTask<String,Void, String>
    {
        ProgressDialog progressDialog;
        Context context;
        String masterCode;

        public HttpAsyncTaskForModifyItemMaster(Context context, String masterCode)
        {
            this.context = context;
            this.masterCode = masterCode;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String connectionString = "";

            // Test connection, falling back to the secondary data service
            try
            {
                TestConnectionRequest testRequest = new TestConnectionRequest();
                testRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);

                String requestData = serializeData(testRequest);
                connectionString = Configuration.getDataService(MasterApprovalDataActivity.this,true);

                // Same fixed timeout of 15000 as the account probe; only Status decides whether
                // the fallback address is tried.
                HttpResult httpResult = ServiceHelper.doHttpPost(context, 15000,
                        new String[]{
                                (connectionString + "/Test"),
                                null,
                                requestData
                        });

                if (httpResult.Status != 0)
                {
                    connectionString = Configuration.getDataService(MasterApprovalDataActivity.this,false);
                    httpResult = ServiceHelper.doHttpPost(context, 15000,
                            new String[]{
                                    (connectionString + "/Test"),
                                    null,
                                    requestData
                            });

                    if (httpResult.Status != 0)
                    {
                        connectionString = "";
                    }
                }
            }
            catch (Exception ex1)
            {
                connectionString = "";
            }
            return connectionString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try
            {
                if (result.isEmpty())
                {
                    showMessageBox("Could not connect to server.");
                }
                else
                {
                    // The address that answered is used as the base for "/ModifyItemMaster".
                    generateItemReportOnline(result, masterCode);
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
     * Builds the item master full-record request the same way as generateReportOnline, but posts
     * to /ModifyItemMaster and hands the result to HttpAsyncTaskForItemReport.
     */
    private void generateItemReportOnline(String connectionString, String masterCode) throws JSONException
    {
        MasterFullExRequest request = new MasterFullExRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = getIntent().getLongExtra("SID",0);
        request.MasterCode = Long.parseLong(masterCode);

        String url = connectionString + "/ModifyItemMaster";
        String token = cache.getUserInfo();
        String data = serializeData(request);

        HttpAsyncTaskForItemReport task = new HttpAsyncTaskForItemReport(MasterApprovalDataActivity.this, masterCode);
        task.execute(url, token, data);
    }

    /**
     * Item counterpart of HttpAsyncTaskForReport: it posts the url, token and body array and
     * returns a TaskResult with the raw reply on status 0.
     */
    class HttpAsyncTaskForItemReport extends AsyncTask<String, Void, TaskResult>
    {
        ProgressDialog progressDialog;
        Context context;
        String masterCode;

        public HttpAsyncTaskForItemReport(Context context, String masterCode)
        {
            this.context = context;
            this.masterCode = masterCode;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {

            TaskResult result = null;
            HttpResult httpResult = null;

            try
            {
                result = new TaskResult();

                int timeOut = Configuration.getTimeOut(context, params[0]);
                httpResult = ServiceHelper.doHttpPost(context, timeOut, params);

                if (httpResult.Status == 0)
                {
                    result.Request = params[(params.length - 1)];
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
            catch (Exception ex)
            {
                // As in the account task, an exception is reported with status 1 and its message.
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
                if (result.Status != 0)
                {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
                else
                {
                    // The reply is parsed as an item record, and its Master is sent to
                    // ItemApprovalActivity.
                    ItemMasterFullExResponse response = deserializeData(result.Response, ItemMasterFullExResponse.class);

                    showItemReport(response.Master, masterCode);
                }
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
            finally
            {
                // Dismissed in finally, so the dialog closes on both the success path and the
                // error path.
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }
    }

    /**
     * Opens the item approval screen with the fetched record, the "SID" company id and the master
     * code as a long.
     */
    private void showItemReport(EMobileItemFullEx entry, String masterCode)
    {
        Intent intent = new Intent(MasterApprovalDataActivity.this,ItemApprovalActivity.class);
        intent.putExtra("Data",entry);
        intent.putExtra("SID",getIntent().getLongExtra("SID",0));
        intent.putExtra("MasterCode",Long.parseLong(masterCode));
        navigateFromRightToLeft(intent, false);
    }

}
