/*
 * Shows the vouchers awaiting approval, read from the launching intent's "Data" JSON. The user can
 * approve or reject one row or a multi-selection, or long-press a row to open its detail screen.
 * Every server action is a chain of AsyncTasks. A connection test against the primary data
 * service, falling back to the secondary one, picks a base URL, and only a non-empty URL lets the
 * next task post approvals or fetch a voucher. The approval state passes between tasks through the
 * fields selected, selectedPosition and selectedItems. The report tasks hand the voucher type to
 * their last step through a "vchType" extra stored on this activity's own intent.
 */
package activities;

import adapters.VoucherApprovalAdapter;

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
import entities.EMobileApprovalInfo;
import entities.EMobileCompanyFull;
import entities.EMobileVoucherEx;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.AccountingVoucherRequest;
import requests.ApproveRequest;
import requests.InventoryVoucherRequest;
import requests.TestConnectionRequest;

import responses.ApproveResponse;
import responses.TestConnectionResponse;
import responses.UnapprovedVoucherResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class VoucherApprovalDataActivity extends ActivityBase {
    VoucherApprovalAdapter approvalAdapter;
    ListViewEx lstUnapprovedVouchers;
    /**
     * Null means the next approval or rejection acts on the single row at selectedPosition.
     * Non-null holds the action mode's selection, with positions as keys and checked flags as
     * values, and HttpAsyncTaskForVouchers walks it instead.
     */
    SparseBooleanArray selected;
    /**
     * Holds the rejection text. It is empty at every point except inside the rejection dialog's OK
     * handler, so approvals, which pass this field, always send empty remarks.
     */
    private String approvalRemarks;
    /**
     * Adapter position of the target row when selected is null; set by adapterItemMenuClick.
     */
    int selectedPosition = 0;
    /**
     * Positions the server accepted in the latest HttpAsyncTaskForVouchers run. Its doInBackground
     * rebuilds the list, and its onPostExecute reads it to drop those rows.
     */
    List<Integer> selectedItems = null;

    public VoucherApprovalDataActivity() {
        approvalRemarks = "";
    }

    @Override
    public void onBackPressed() {
        // Leaves through the inherited close() instead of the default back handling.
        super.close();
    }

    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The base onCreate takes the layout id, and the list view must be found before
            // populateList binds the adapter to it. Any failure here, including JSON or lookup
            // errors thrown by populateList, is logged and shown in a message box.
            super.onCreate(savedInstanceState, R.layout.gen_voucher_approval_data_screen);
            lstUnapprovedVouchers = (ListViewEx)findViewById(R.id.lstUnapprovedVouchers);
            populateList();
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }


    /**
     * Handles the approve or reject entry of a single row's menu, where selectedIndex is that
     * row's adapter position. Clearing selected makes HttpAsyncTaskForVouchers take its single-row
     * branch. The clear runs on the UI thread before the test task's onPostExecute can create that
     * task.
     */
    public void adapterItemMenuClick(int menuID, int selectedIndex) {
        try {
            switch (menuID){
                case R.id.approve:{
                    selectedPosition = selectedIndex;
                    // true means approve. The remarks field is empty at this point.
                    new HttpAsyncTask(this, true, approvalRemarks).execute(null, null, null);
                    selected = null;
                    break;
                }
                case R.id.reject:{
                    selectedPosition = selectedIndex;
                    // Rejection waits for the dialog, and the request is sent only from its OK
                    // button.
                    showRejectionDialog();
                    selected = null;
                    break;
                }
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * A long press opens the voucher's detail view. Type codes 14 to 19 go through the accounts
     * report chain, and 2, 3, 9 and 10 through the inventory chain, matching the endpoints chosen
     * in getReportsAccountsDataInfo and getReportsInventoryDataInfo. Other codes do nothing, and
     * the listener returns true in every case so the event counts as handled.
     */
    AdapterView.OnItemLongClickListener onItemLongUnApprovedClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Exception exception;
            EMobileVoucherEx approvalItem = approvalAdapter.getItem(position);
            // Type is converted to an int through its string form so the switch can use int cases.
            int vchType = Integer.parseInt(String.valueOf(approvalItem.Type));

            switch(vchType){
                case 14:
                case 19:
                case 15:
                case 16:
                case 17:
                case 18:
                {
                    try{
                        getAccountsReportsData(approvalItem);
                    }
                    catch(Exception ex){
                        exception = ex;
                        LogHelper.writeLog(exception);
                        showMessageBox(exception.getMessage());
                    }
                }
                break;
                case 9:
                case 3:
                case 2:
                case 10:{
                    try{
                        getInventoryReportsData(approvalItem);
                    }
                    catch(Exception ex){
                        exception = ex;
                        LogHelper.writeLog(exception);
                        showMessageBox(exception.getMessage());
                    }
                }
                break;

                default: {

                }
                break;
            }
            return true;
        }
    };

    /**
     * Builds the list from the "Data" extra, a JSON UnapprovedVoucherResponse, and from the
     * company's country code. The company is looked up by the current user and the "SID" extra.
     */
    private void populateList() throws JSONException {

        // Any exception thrown while reading the extras, looking up the company or parsing the
        // JSON propagates to onCreate, which logs and shows it, and the list is then left without
        // an adapter.
        String responseJson = this.getIntent().getStringExtra("Data");
        long companyID  = this.getIntent().getLongExtra("SID", 0l);
        MobileCompanyFull companyBusiness = new MobileCompanyFull(this);
        EMobileCompanyFull company = companyBusiness.getCompany(cache.getUserId(),companyID);
        UnapprovedVoucherResponse response = deserializeData(responseJson, UnapprovedVoucherResponse.class);
        // The adapter receives the list view and the company's country code along with the
        // vouchers. Every row position used elsewhere in this class is a position in this adapter.
        approvalAdapter = new VoucherApprovalAdapter(this, lstUnapprovedVouchers, response.UnapprovedVouchers.Vouchers,company.CountryCode);
        lstUnapprovedVouchers.setAdapter(approvalAdapter);
        lstUnapprovedVouchers.setOnItemLongClickListener(onItemLongUnApprovedClickListener);
        // 3 is AbsListView.CHOICE_MODE_MULTIPLE_MODAL, the mode in which checking rows runs the
        // contextual action mode handled by the listener below.
        lstUnapprovedVouchers.setChoiceMode(3);

        // Drives multi-row approval. Checking rows updates the adapter's own selection, and the
        // action mode's menu items read that selection back into selected.
        lstUnapprovedVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // The title uses the list's checked count after the change, so the first check
                // shows "1 items(s) selected".
                mode.setTitle(lstUnapprovedVouchers.getCheckedItemCount() + " items(s) selected");
                // Mirrors the change into the adapter, whose selection getSelectedIds returns
                // later.
                approvalAdapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the adapter's selection whenever the mode ends, including after
                // mode.finish() in onActionItemClicked.
                approvalAdapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                // The menu depends on the company version string for "SID". "16", "17" and "18"
                // get master_approval_menu, and anything else gets master_approval_menu1. Any
                // exception, including a null version reaching the string switch, leaves the menu
                // empty while the mode still starts.
                try {
                    MobileCompanyFull companyBusiness = new MobileCompanyFull(VoucherApprovalDataActivity.this);
                    String companyVersion =  companyBusiness.getCompanyVersion(getIntent().getLongExtra("SID", 0l));
                    switch(companyVersion) {
                        case "16":
                        case "17":
                        case "18":
                        {
                            mode.getMenuInflater().inflate(R.menu.master_approval_menu, menu);
                        }
                        break;

                        default:
                        {
                            mode.getMenuInflater().inflate(R.menu.master_approval_menu1, menu);
                        }
                        break;
                    }
                }
                catch (Exception ex) {
                }
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                try{
                    switch (item.getItemId()) {
                        case R.id.approve:{
                            // The selection is read before mode.finish(), because finishing runs
                            // onDestroyActionMode and removeSelection on the adapter.
                            selected = approvalAdapter.getSelectedIds();
                            // Approves every checked row. The test task chains into
                            // HttpAsyncTaskForVouchers, which walks selected.
                            new HttpAsyncTask(VoucherApprovalDataActivity.this, true, approvalRemarks).execute(null, null, null);

                            mode.finish();
                            return true;
                        }
                        case R.id.reject:{
                            // For rejection the selection stays in selected while the dialog is
                            // open. OK sends it; Cancel sends nothing and leaves selected as it is
                            // until the next action overwrites it.
                            selected = approvalAdapter.getSelectedIds();
                            showRejectionDialog();

                            mode.finish();
                            return true;
                        }
                        default:
                            // Other items are left unhandled, and the mode is not finished.
                            return false;
                    }

                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                    return false;
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // false reports that the menu was not changed.
                return false;
            }
        });
    }

    /**
     * Asks for rejection remarks in a plain text field. Only OK sends anything: it starts the
     * connection test with false, meaning reject, together with the typed remarks.
     */
    private void showRejectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Reject Vouchers");
        final EditText input = new EditText(this);
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                approvalRemarks = input.getText().toString();

                // The remarks are copied into a local and the field is reset right away, so the
                // next approval, which passes the field, starts empty. The task already holds its
                // own reference to the text.
                String approvalRemarks1 =  approvalRemarks;
                new HttpAsyncTask(VoucherApprovalDataActivity.this, false, approvalRemarks1).execute(null, null, null);
                approvalRemarks = "";
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel clears the field as well, so no rejection text survives the dialog.
                approvalRemarks = "";
                dialog.cancel();
            }
        });
        builder.show();
    }


    /**
     * Posts one approval or rejection to dataServiceURL with the cached auth string and a per-URL
     * timeout, and returns the server's ApprovalStatus. HttpAsyncTaskForVouchers.doInBackground
     * calls it once for each target voucher.
     */
    private boolean sendDataToServer(String dataServiceURL, ApproveRequest request) throws Exception {
        String authCode = cache.getUserInfo();
        String requestJson = serializeData(request);
        int timeOut = Configuration.getTimeOut(this, dataServiceURL);

        HttpResult httpResult = ServiceHelper.doHttpPost(this, timeOut, new String[]{dataServiceURL, authCode, requestJson});
        // Status -1 from doHttpPost counts as no connection. Any other status goes on to parse the
        // body.
        if (httpResult.Status == -1) {
            showMessageBox("Could not connect to server.");
            return false;
        } else {
            Exception exception;
            ApproveResponse response = new ApproveResponse();
            try{
                response = deserializeData(httpResult.Message, ApproveResponse.class);
                // Only a parsed response with ApprovalStatus true counts as posted. A body that
                // fails to parse shows its error and returns false below.
                if(response.ApprovalStatus == false){
                    return false;
                }
                else{
                    return true;
                }
            } catch (Exception ex) {
                exception = ex;
                showMessageBox(exception.getMessage());
            }

            return false;
        }
    }

    /**
     * Starts the connection test and carries the voucher along. Its onPostExecute calls
     * getReportsInventoryDataInfo with the base URL that worked.
     */
    public void getInventoryReportsData(EMobileVoucherEx eMobileTransaction) throws Exception {
        new HttpAsyncTaskForInventoryReportInfo(this, eMobileTransaction).execute(null, null, null);
    }


    /**
     * Builds the request for one inventory voucher and starts the task that fetches it. For
     * example, Type 9 with base URL B posts to B + "/GetSalesVoucher" and later opens
     * DrillSaleVoucher. A type outside 2, 3, 9 and 10 leaves the URL empty.
     */
    private void getReportsInventoryDataInfo(String dataServiceURL, EMobileVoucherEx eMobileTransaction) throws JSONException {
        String salesRequest = "";
        long companyID = this.getIntent().getLongExtra("SID", 0l);
        String serviceUrl = dataServiceURL;
        // The type is saved as a string extra so HttpAsyncTaskForInventoryReportData can pick the
        // drill screen once the fetch finishes. Each long press overwrites it, so a finishing
        // fetch sees the type of the latest request.
        this.getIntent().putExtra("vchType", String.valueOf(eMobileTransaction.Type));

        InventoryVoucherRequest request = new InventoryVoucherRequest();
        request.CompanyID = companyID;
        request.VoucherCode = eMobileTransaction.Code;
        request.UserID = this.cache.getUserId();

        switch (eMobileTransaction.Type) {
            case 2:{
                serviceUrl = serviceUrl + "/GetPurchaseVoucher";
            }
            break;

            case 3:{
                serviceUrl = serviceUrl + "/GetSalesReturnVoucher";
            }
            break;

            case 9:{
                serviceUrl = serviceUrl + "/GetSalesVoucher";
            }
            break;

            case 10:{
                serviceUrl = serviceUrl + "/GetPurchaseReturnVoucher";
            }
            break;

            default:{
                serviceUrl = "";
            }
            break;
        }

        salesRequest = serializeData(request);

        String authCode = cache.getUserInfo();
        // The three strings become doInBackground's urls array, which goes unchanged to doHttpPost
        // as URL, auth string and body.
        new HttpAsyncTaskForInventoryReportData(this).execute(serviceUrl, authCode, salesRequest);
    }


    /**
     * Starts the accounts connection test. A failure to start it is logged and shown here.
     */
    public void getAccountsReportsData(EMobileVoucherEx eMobileTransaction) throws Exception {
        try {
            new HttpAsyncTaskForAccountsReportInfo(this, eMobileTransaction).execute(null, null, null);
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }


    /**
     * Works like the inventory path, for accounting vouchers: the type picks one of six endpoints
     * and is saved as "vchType" for the drill screen. For example, Type 16 with base URL B posts
     * to B + "/GetJournalVoucher" and later opens DrillJournalVoucher. Any other type gets an
     * empty URL.
     */
    private void getReportsAccountsDataInfo(String dataServiceURL, EMobileVoucherEx eMobileTransaction) throws JSONException {
        String requestJson = "";
        long companyID = this.getIntent().getLongExtra("SID", 0l);
        String serviceUrl = dataServiceURL;
        this.getIntent().putExtra("vchType", String.valueOf(eMobileTransaction.Type));

        AccountingVoucherRequest request = new AccountingVoucherRequest();
        request.CompanyID = companyID;
        request.UserID = this.cache.getUserId();
        request.VoucherCode = eMobileTransaction.Code;

        switch (eMobileTransaction.Type) {
            case 14:{
                serviceUrl = serviceUrl + "/GetReceiptVoucher";
            }
            break;

            case 19:{
                serviceUrl = serviceUrl + "/GetPaymentVoucher";
            }
            break;

            case 15:{
                serviceUrl = serviceUrl + "/GetContraVoucher";
            }
            break;

            case 16:{
                serviceUrl = serviceUrl + "/GetJournalVoucher";
            }
            break;

            case 17:{
                serviceUrl = serviceUrl + "/GetDebitNoteVoucher";
            }
            break;

            case 18:{
                serviceUrl = serviceUrl + "/GetCreditNoteVoucher";
            }
            break;

            default:{
                serviceUrl = "";
            }
            break;
        }

        String authCode = cache.getUserInfo();
        requestJson = serializeData(request);
        // Runs on the UI thread from the info task's onPostExecute and passes URL, auth string and
        // body in that order.
        new HttpAsyncTaskForAccountsReportData(this).execute(serviceUrl, authCode, requestJson);
    }

    /**
     * First step of an approve or reject. It tests the primary data service, then the secondary
     * one, and on success starts HttpAsyncTaskForVouchers against whichever answered. value is
     * true to approve and false to reject, and the execute arguments are ignored.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog progressDialog;
        Context context;
        boolean value;
        String approvalRemarks;

        public HttpAsyncTask(Context _context, boolean _approvalValue, String _approvalRemarks) {
            context = _context;
            value = _approvalValue;
            approvalRemarks = _approvalRemarks;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            // The back button cannot dismiss the dialog; onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Returns a pair. Key is the base URL that passed the test, or empty on failure. Value is
         * the test's HttpResult when the server answered with a refusal code, or null when no
         * usable answer came. The secondary service is tried only when the primary's HTTP status
         * is not 0.
         */
        protected EKeyValuePairEx doInBackground(String... urls) {
            EKeyValuePairEx eKeyValuePairEx = null;
            try {
                eKeyValuePairEx = new EKeyValuePairEx();
                TestConnectionRequest testConnectionRequest = new TestConnectionRequest();
                testConnectionRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String requestJson = serializeData(testConnectionRequest);
                String dataService = Configuration.getDataService(VoucherApprovalDataActivity.this, true);

                // The timeout is looked up for the primary test URL and reused for the secondary
                // one.
                int timeOut = Configuration.getTimeOut(context, dataService + "/Test");
                // The test sends no auth string, only the console identifier in the body.
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{dataService + "/Test", null, requestJson});
                TestConnectionResponse response;

                if (httpResult.Status == 0) {
                    try {
                        response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        // A null parse result is treated as a response with default fields.
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }

                        // These two codes mean the server answered but refused. Key stays empty
                        // and the HttpResult is kept, so onPostExecute can show the server's
                        // message.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            eKeyValuePairEx.Key = "";
                            eKeyValuePairEx.Value = httpResult;
                            return eKeyValuePairEx;
                        }
                        eKeyValuePairEx.Key = dataService;
                        eKeyValuePairEx.Value = httpResult;
                        return eKeyValuePairEx;

                    } catch (JSONException ex) {
                        // A primary body that is not valid JSON counts as no connection, and the
                        // secondary service is not tried.
                        eKeyValuePairEx.Key = "";
                        eKeyValuePairEx.Value = null;
                    }
                } else {
                    // primary service unreachable, fall back to the secondary one
                    dataService = Configuration.getDataService(VoucherApprovalDataActivity.this, false);
                    // A parse error on the secondary's body reaches the outer catch and gives an
                    // empty pair.
                    HttpResult secondaryResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{dataService + "/Test", null, requestJson});
                    if (secondaryResult.Status == 0) {
                        response = deserializeData(secondaryResult.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            eKeyValuePairEx.Key = "";
                            eKeyValuePairEx.Value = secondaryResult;
                        } else {
                            eKeyValuePairEx.Key = dataService;
                            eKeyValuePairEx.Value = secondaryResult;
                        }
                    } else {
                        eKeyValuePairEx.Key = "";
                        eKeyValuePairEx.Value = null;
                    }
                }

            } catch (Exception exc) {
                // Any other failure also yields an empty Key with a null Value.
                eKeyValuePairEx.Key = "";
                eKeyValuePairEx.Value = null;
            }
            return eKeyValuePairEx;
        }


        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);
            // The dialog is closed first, so every outcome below shows its message without it.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            try {
                // Empty Key with null Value means no server answered. Empty Key with a result
                // means a server refused, and its message is thrown so the catch shows it. If that
                // response's Status is true, neither branch throws and nothing is shown.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                        return;
                    }

                    TestConnectionResponse response;
                    HttpResult httpResult = (HttpResult)result.Value;
                    response = deserializeData(httpResult.Message, TestConnectionResponse.class);

                    if (response == null) {
                        response = new TestConnectionResponse();
                    }

                    if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                        throw new Exception(response.Message);
                    } else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                        throw new Exception(response.Message);
                    }

                } else {
                    // On success the working base URL goes in as urls[0], and the approvals go to
                    // urls[0] + "/ApproveVoucher".
                    new HttpAsyncTaskForVouchers(VoucherApprovalDataActivity.this, value, approvalRemarks).execute(result.Key, null, null);
                }
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Sends one approval request per target voucher to the base URL in urls[0], then removes the
     * accepted rows from the list. With selected null it acts on selectedPosition; otherwise it
     * acts on each checked entry of selected.
     */
    class HttpAsyncTaskForVouchers extends AsyncTask<String, Void, Boolean> {
        ProgressDialog progressDialog;
        Context context;
        boolean value;
        String approvalRemarks;

        public HttpAsyncTaskForVouchers(Context _context, boolean _approvalValue, String _approvalRemarks) {
            context = _context;
            value = _approvalValue;
            approvalRemarks = _approvalRemarks;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected Boolean doInBackground(String... urls) {
            boolean hasPosted = false;
            boolean allPosted = true;
            // A fresh list on every run, so onPostExecute removes only this run's successes.
            selectedItems = new ArrayList<>();
            if (selected == null) {
                try {
                    EMobileVoucherEx approvalItem = approvalAdapter.getItem(selectedPosition);
                    ApproveRequest approveRequest = new ApproveRequest();
                    EMobileApprovalInfo eMobileApprovalInfo = new EMobileApprovalInfo();
                    eMobileApprovalInfo.CompanyID = getIntent().getLongExtra("SID", 0l);
                    eMobileApprovalInfo.Approved = value;
                    eMobileApprovalInfo.Code = approvalItem.Code;
                    eMobileApprovalInfo.Type = approvalItem.Type;
                    eMobileApprovalInfo.UserName = cache.getUserName();
                    eMobileApprovalInfo.ActionTimeString = Utility.getCurrentDate(true);
                    eMobileApprovalInfo.Remarks = approvalRemarks;
                    eMobileApprovalInfo.Device = Utility.getDeviceId(VoucherApprovalDataActivity.this);
                    approveRequest.UserID = cache.getUserId();
                    approveRequest.ApprovalInfo = eMobileApprovalInfo;
                    // In this branch allPosted stays true, so the result is simply hasPosted.
                    hasPosted = sendDataToServer(urls[0] + "/ApproveVoucher", approveRequest);
                    if (hasPosted) {
                        selectedItems.add(selectedPosition);
                    }
                } catch (Exception exception) {
                    LogHelper.writeLog(exception);
                }
            } else {
                // Walks from the last key to the first. SparseBooleanArray keeps its keys in
                // ascending order, so selectedItems fills from the highest position down and
                // onPostExecute removes the highest rows first.
                for (int i = (selected.size() - 1); i >= 0; i--) {
                    // Entries whose value is false are unchecked rows and are skipped.
                    if (selected.valueAt(i)) {
                        try {
                            EMobileVoucherEx approvalItem = approvalAdapter.getItem(selected.keyAt(i));
                            ApproveRequest approveRequest = new ApproveRequest();
                            EMobileApprovalInfo eMobileApprovalInfo = new EMobileApprovalInfo();
                            eMobileApprovalInfo.CompanyID = getIntent().getLongExtra("SID", 0l);
                            eMobileApprovalInfo.Approved = value;
                            eMobileApprovalInfo.Code = approvalItem.Code;
                            eMobileApprovalInfo.Type = approvalItem.Type;
                            eMobileApprovalInfo.UserName = cache.getUserName();
                            eMobileApprovalInfo.ActionTimeString = Utility.getCurrentDate(true);
                            eMobileApprovalInfo.Remarks = approvalRemarks;
                            eMobileApprovalInfo.Device = Utility.getDeviceId(VoucherApprovalDataActivity.this);
                            approveRequest.UserID = cache.getUserId();
                            approveRequest.ApprovalInfo = eMobileApprovalInfo;
                            hasPosted = sendDataToServer(urls[0] + "/ApproveVoucher", approveRequest);
                            if (hasPosted) {
                                selectedItems.add(selected.keyAt(i));
                            } else {
                                allPosted = false;
                            }
                        } catch (Exception exception) {
                            // An exception counts as a failure but does not stop the remaining
                            // vouchers.
                            allPosted = false;
                            LogHelper.writeLog(exception);
                        }
                    }
                }
            }
            // True only if at least one request was sent and every one succeeded. For example,
            // with rows 1, 4 and 6 checked and row 4 refused, allPosted becomes false, the result
            // is false, and selectedItems holds 6 and 1. With no checked entries hasPosted stays
            // false, so the result is false too.
            return hasPosted && allPosted;
        }

        @Override
        protected void onPostExecute(Boolean value) {
            super.onPostExecute(value);
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            try {
                if (value) {
                    showMessageBox("Selected vouchers processed successfully");
                } else {
                    showMessageBox("Selected vouchers processed but with errors");
                }

                //remove the vouchers
                for (int i = 0; i < selectedItems.size(); i++) {
                    // Removes each accepted position in the order collected, highest first in the
                    // multi-row case. Failed rows stay in the list.
                    approvalAdapter.remove(selectedItems.get(i));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }


    /**
     * First step of opening an inventory voucher. It runs the same primary-then-secondary
     * connection test as HttpAsyncTask, then calls getReportsInventoryDataInfo with the base URL
     * that worked.
     */
    class HttpAsyncTaskForInventoryReportInfo extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog progressDialog;
        Context context;
        EMobileVoucherEx eMobileTransaction;

        public HttpAsyncTaskForInventoryReportInfo(Context _context, EMobileVoucherEx _eMobileTransaction) {
            context = _context;
            eMobileTransaction = _eMobileTransaction;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Key and Value follow the same rules as in HttpAsyncTask. A non-empty Key is the base URL
         * that passed, an empty Key with a result is a server refusal, and an empty Key with null
         * is no usable answer.
         */
        protected EKeyValuePairEx doInBackground(String... urls) {
            EKeyValuePairEx eKeyValuePairEx = null;
            try {
                eKeyValuePairEx = new EKeyValuePairEx();
                TestConnectionRequest testConnectionRequest = new TestConnectionRequest();
                testConnectionRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String requestJson = serializeData(testConnectionRequest);
                String dataService = Configuration.getDataService(VoucherApprovalDataActivity.this, true);

                int timeOut = Configuration.getTimeOut(context, dataService + "/Test");
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{dataService + "/Test", null, requestJson});
                TestConnectionResponse response;

                if (httpResult.Status == 0) {
                    try {
                        response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            eKeyValuePairEx.Key = "";
                            eKeyValuePairEx.Value = httpResult;
                            return eKeyValuePairEx;
                        }
                        eKeyValuePairEx.Key = dataService;
                        eKeyValuePairEx.Value = httpResult;
                        return eKeyValuePairEx;

                    } catch (JSONException ex) {
                        // Invalid JSON from the primary ends the test without trying the
                        // secondary.
                        eKeyValuePairEx.Key = "";
                        eKeyValuePairEx.Value = null;
                    }
                } else {
                    // primary service unreachable, fall back to the secondary one
                    dataService = Configuration.getDataService(VoucherApprovalDataActivity.this, false);
                    // Uses the timeout of the primary test URL. A parse error here reaches the
                    // outer catch.
                    HttpResult secondaryResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{dataService + "/Test", null, requestJson});
                    if (secondaryResult.Status == 0) {
                        response = deserializeData(secondaryResult.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            eKeyValuePairEx.Key = "";
                            eKeyValuePairEx.Value = secondaryResult;
                        } else {
                            eKeyValuePairEx.Key = dataService;
                            eKeyValuePairEx.Value = secondaryResult;
                        }
                    } else {
                        eKeyValuePairEx.Key = "";
                        eKeyValuePairEx.Value = null;
                    }
                }

            } catch (Exception exc) {
                eKeyValuePairEx.Key = "";
                eKeyValuePairEx.Value = null;
            }
            return eKeyValuePairEx;
        }


        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the next task shows its own.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            try {

                // A refusal whose Status is false is rethrown with the server's message and shown
                // by the catch below.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                        return;
                    }

                    TestConnectionResponse response;
                    HttpResult httpResult = (HttpResult) result.Value;
                    response = deserializeData(httpResult.Message, TestConnectionResponse.class);

                    if (response == null) {
                        response = new TestConnectionResponse();
                    }
                    if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                        throw new Exception(response.Message);
                    } else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                        throw new Exception(response.Message);
                    }
                } else {
                    // Runs on the UI thread and starts HttpAsyncTaskForInventoryReportData.
                    getReportsInventoryDataInfo(result.Key, eMobileTransaction);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Posts the request built by getReportsInventoryDataInfo and opens the matching drill screen
     * with the returned body.
     */
    class HttpAsyncTaskForInventoryReportData extends AsyncTask<String, Void, TaskResult> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForInventoryReportData(Context _context) {
            context = _context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * urls holds URL, auth string and body and is passed to doHttpPost as it is. Status 0 puts
         * the body in Response; any other status keeps the HTTP message for display.
         */
        protected TaskResult doInBackground(String... urls) {
            TaskResult taskResult = null;
            try {
                taskResult = new TaskResult();
                int timeOut = Configuration.getTimeOut(context, urls[0]);
                HttpResult httpResult =  ServiceHelper.doHttpPost(context, timeOut, urls);
                if (httpResult.Status == 0){
                    taskResult.Status = httpResult.Status;
                    taskResult.Response = httpResult.Message;
                    taskResult.Message = "Report generated successfully.";
                }
                else{
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = httpResult.Message;
                }

            } catch (Exception exc) {
                // An exception becomes status 1 with its message, so onPostExecute shows it.
                taskResult.Status = 1;
                taskResult.Message = exc.getMessage();
            }
            return taskResult;
        }


        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            try {
                // Only status 0 opens a screen; any other status shows the message.
                if (result.Status == 0) {
                    long companyID = getIntent().getLongExtra("SID", 0l);

                    Intent intent = null;
                    // The type comes from the "vchType" extra saved by
                    // getReportsInventoryDataInfo. Only the four inventory codes set intent. Any
                    // other code leaves it null, and the putExtra below then throws into the
                    // catch.
                    switch (Byte.parseByte(VoucherApprovalDataActivity.this.getIntent().getStringExtra("vchType"))) {
                        case 2:{
                            intent = new Intent(getApplicationContext(), DrillPurchaseVoucher.class);
                        }
                        break;

                        case 3:{
                            intent = new Intent(getApplicationContext(), DrillSaleReturnVoucher.class);
                        }
                        break;

                        case 9:{
                            intent = new Intent(getApplicationContext(), DrillSaleVoucher.class);
                        }
                        break;

                        case 10:{
                            intent = new Intent(getApplicationContext(), DrillPurchaseReturnVoucher.class);
                        }
                        break;
                    }

                    // The body goes under "response", and the company id goes as a string under
                    // "SID".
                    intent.putExtra("response", result.Response);
                    intent.putExtra("SID", String.valueOf(companyID));
                    VoucherApprovalDataActivity.this.startActivity(intent);
                } else {
                    showMessageBox(result.Message);
                }

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
            finally {
                // Dismissed in finally, so the dialog closes even when opening the screen throws.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Accounts counterpart of HttpAsyncTaskForInventoryReportInfo. It runs the same connection
     * test, then calls getReportsAccountsDataInfo with the base URL that worked.
     */
    class HttpAsyncTaskForAccountsReportInfo extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog progressDialog;
        Context context;
        EMobileVoucherEx eMobileTransaction;

        public HttpAsyncTaskForAccountsReportInfo(Context _context, EMobileVoucherEx _eMobileTransaction) {
            context = _context;
            eMobileTransaction = _eMobileTransaction;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Same result rules as the other connection tests. The timeout of the primary test URL is
         * reused for the secondary.
         */
        protected EKeyValuePairEx doInBackground(String... urls) {
            EKeyValuePairEx eKeyValuePairEx = null;
            try {
                eKeyValuePairEx = new EKeyValuePairEx();
                TestConnectionRequest testConnectionRequest = new TestConnectionRequest();
                testConnectionRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String requestJson = serializeData(testConnectionRequest);
                String dataService = Configuration.getDataService(VoucherApprovalDataActivity.this, true);

                int timeOut = Configuration.getTimeOut(context, dataService + "/Test");
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{dataService + "/Test", null, requestJson});
                TestConnectionResponse response;

                if (httpResult.Status == 0) {
                    try {
                        response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            eKeyValuePairEx.Key = "";
                            eKeyValuePairEx.Value = httpResult;
                            return eKeyValuePairEx;
                        }
                        eKeyValuePairEx.Key = dataService;
                        eKeyValuePairEx.Value = httpResult;
                        return eKeyValuePairEx;

                    } catch (JSONException ex) {
                        // Invalid JSON from the primary gives an empty pair without trying the
                        // secondary.
                        eKeyValuePairEx.Key = "";
                        eKeyValuePairEx.Value = null;
                    }
                } else {
                    // primary service unreachable, fall back to the secondary one
                    dataService = Configuration.getDataService(VoucherApprovalDataActivity.this, false);
                    HttpResult secondaryResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{dataService + "/Test", null, requestJson});
                    if (secondaryResult.Status == 0) {
                        response = deserializeData(secondaryResult.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            eKeyValuePairEx.Key = "";
                            eKeyValuePairEx.Value = secondaryResult;
                        } else {
                            eKeyValuePairEx.Key = dataService;
                            eKeyValuePairEx.Value = secondaryResult;
                        }
                    } else {
                        eKeyValuePairEx.Key = "";
                        eKeyValuePairEx.Value = null;
                    }
                }

            } catch (Exception exc) {
                eKeyValuePairEx.Key = "";
                eKeyValuePairEx.Value = null;
            }
            return eKeyValuePairEx;
        }


        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            try {

                // Empty Key with null Value reports no connection. With a result, a refusal whose
                // Status is false is thrown with the server's message.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                        return;
                    }

                    TestConnectionResponse response;
                    HttpResult httpResult = (HttpResult) result.Value;
                    response = deserializeData(httpResult.Message, TestConnectionResponse.class);

                    if (response == null) {
                        response = new TestConnectionResponse();
                    }

                    if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                        throw new Exception(response.Message);
                    } else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                        throw new Exception(response.Message);
                    }

                } else {
                    // Starts HttpAsyncTaskForAccountsReportData after this task's dialog has been
                    // closed above.
                    getReportsAccountsDataInfo(result.Key, eMobileTransaction);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Posts the accounting voucher request and opens the drill screen chosen by the saved
     * "vchType".
     */
    class HttpAsyncTaskForAccountsReportData extends AsyncTask<String, Void, TaskResult> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForAccountsReportData(Context _context) {
            context = _context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Works like the inventory fetch: Status 0 stores the body as Response, other statuses
         * keep the HTTP message, and exceptions become status 1.
         */
        protected TaskResult doInBackground(String... urls) {
            TaskResult taskResult = null;
            try {
                taskResult = new TaskResult();
                int timeOut = Configuration.getTimeOut(context, urls[0]);
                HttpResult httpResult =  ServiceHelper.doHttpPost(context, timeOut, urls);
                if (httpResult.Status == 0){
                    taskResult.Status = httpResult.Status;
                    taskResult.Response = httpResult.Message;
                    taskResult.Message = "Report generated successfully.";
                }
                else{
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = httpResult.Message;
                }

            } catch (Exception exc) {
                taskResult.Status = 1;
                taskResult.Message = exc.getMessage();
            }
            return taskResult;
        }


        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            try {
                // Only status 0 opens a screen; any other status shows the message.
                if (result.Status == 0) {
                    Intent intent = null;
                    // Each of the six accounting codes maps to its drill screen. The break inside
                    // or after each block has the same effect. An unmatched code leaves intent
                    // null and ends in the catch.
                    switch (Byte.parseByte(VoucherApprovalDataActivity.this.getIntent().getStringExtra("vchType"))) {
                        case 14:{
                            intent = new Intent(getApplicationContext(), DrillReceiptVoucher.class);
                            break;
                        }

                        case 19:{
                            intent = new Intent(getApplicationContext(), DrillPaymentVoucher.class);
                            break;
                        }

                        case 15:{
                            intent = new Intent(getApplicationContext(), DrillContraVoucher.class);
                        }
                        break;

                        case 16:{
                            intent = new Intent(getApplicationContext(), DrillJournalVoucher.class);
                        }
                        break;

                        case 17:{
                            intent = new Intent(getApplicationContext(), DrillDebitNoteVoucher.class);
                        }
                        break;

                        case 18:{
                            intent = new Intent(getApplicationContext(), DrillCreditNoteVoucher.class);
                        }
                        break;
                    }

                    // Accounts screens read the body under "account_response", not under
                    // "response" as the inventory screens do.
                    intent.putExtra("account_response", result.Response);
                    // "SID" is passed on as a string, the form the drill screens read.
                    intent.putExtra("SID", String.valueOf(VoucherApprovalDataActivity.this.getIntent().getLongExtra("SID", 0l)));
                    VoucherApprovalDataActivity.this.startActivity(intent);
                } else {
                    showMessageBox(result.Message);
                }

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
            finally {
                // Closed in finally, after startActivity or after the error message.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }
    }
}
