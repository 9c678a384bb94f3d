/*
 * Searches the signed-in user's payment vouchers by a typed filter, lists the matches, and lets
 * the user open, delete or sync them one at a time or as a multi-row selection. onCreate binds the
 * views and creates the MobilePaymentVoucher store `bal`. The search button runs loadVouchers,
 * which rebuilds the adapter and registers the list listeners. A sync first stores the chosen
 * adapter positions in the shared `selected` field. It then starts HttpAsyncTask, which tests the
 * primary and then the secondary data service and hands the reachable base URL to
 * HttpAsyncTaskForSyncing or HttpAsyncTaskForSyncing1. Those tasks read `selected` and `adapter`
 * from their background thread and push each voucher through sendDataToServer, which saves the
 * outcome with updateVoucher.
 */
package activities;

import adapters.PaymentVoucherAdapter;

import aloof.peddle.R;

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
import android.widget.ImageView;

import business.Configuration;
import business.MobilePaymentVoucher;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.EditTextEx;
import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobilePaymentVoucher;
import entities.EMobileVoucher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncPaymentVoucherRequest;
import requests.TestConnectionRequest;

import responses.SyncPaymentVoucherResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

public class SearchPaymentVoucherActivity extends ActivityBase {

    EditTextEx txtFilter;
    ImageView btnSearch;
    ListViewEx lstVouchers;

    /**
     * Created by loadData at the end of onCreate and released in onDestroy; backs search, delete,
     * status, error and lock lookups by MID.
     */
    MobilePaymentVoucher bal;
    PaymentVoucherAdapter adapter;
    /**
     * Maps adapter positions to checked flags and is shared by the action-mode menu, the per-row
     * menu and the sync tasks, so it must be filled just before a sync task starts and only
     * matches the adapter contents current at that time.
     */
    SparseBooleanArray selected;

    /**
     * Search failures are logged and shown in a message box instead of escaping the click handler.
     */
    View.OnClickListener btnSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                loadVouchers();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };


    /**
     * bal is still null if onCreate threw before loadData ran, hence the null check.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (bal != null) {
                bal.destroy();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Back press goes through the base class close rather than the default finish behaviour.
     */
    @Override
    public void onBackPressed() {
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The base onCreate receives the layout, so it must run before any findViewById below.
            super.onCreate(savedInstanceState, R.layout.acc_search_payment_voucher_screen);

            super.loadAds(findViewById(R.id.adContainer), R.string.search_payment_voucher_ad_unit_id, AdSize.SMART_BANNER);

            txtFilter = (EditTextEx) findViewById(R.id.txtFilter);

            btnSearch = (ImageView) findViewById((R.id.btnSearch));
            btnSearch.setOnClickListener(btnSearchClickListener);

            lstVouchers = (ListViewEx) findViewById(R.id.lstVouchers);

            // Runs last, so bal exists only when every view lookup above succeeded.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        bal = new MobilePaymentVoucher(this);
    }

    /**
     * An empty filter returns without touching the list, so the previous results stay on screen.
     */
    private void loadVouchers() throws Exception {
        String filter = txtFilter.getText().toString();
        if (filter == null || filter.isEmpty()) {
            return;
        }

        loadVouchers(cache.getUserId(), filter);
    }

    /**
     * Each search creates a fresh adapter and registers the listeners again, so any earlier
     * selection or action mode state is dropped.
     */
    private void loadVouchers(long userId, String filter) throws Exception {
        List<EMobilePaymentVoucher> vouchers = bal.searchVoucher(userId, filter);

        if(vouchers == null) {
            //just to make sure crash does not occur in case vouchers null
            vouchers = new ArrayList<>();
        }

        adapter = new PaymentVoucherAdapter(this, lstVouchers, vouchers);
        lstVouchers.setAdapter(adapter);

        // With the modal multi-choice mode a long press starts an action mode, and each check
        // change then calls onItemCheckedStateChanged.
        lstVouchers.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title uses the list's own count, e.g. three checked rows give "3 items(s)
                // selected". toggleSelection mirrors the change in the adapter so getSelectedIds
                // can report it later.
                mode.setTitle(lstVouchers.getCheckedItemCount() + " items(s) selected");
                adapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs after every mode.finish() below as well as on user dismissal, clearing the
                // adapter's selection.
                adapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the contextual menu
                mode.getMenuInflater().inflate(R.menu.voucher_list_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                try {
                    int id = item.getItemId();

                    switch (id) {
                        case R.id.delete:
                            // The selection is taken before mode.finish(), which ends the action
                            // mode and clears the adapter selection via onDestroyActionMode.
                            selected = adapter.getSelectedIds();

                            // The confirm box does not block, so mode.finish() below runs before
                            // the user answers; the positive listener works only from the captured
                            // `selected`.
                            showConfirmBox("Are you sure to delete the selected Payment(s)?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // SparseBooleanArray keeps keys in ascending order.
                                        // Walking from the last key down looks up each position
                                        // before any row in front of it is removed, e.g. for {1,
                                        // 4} row 4 goes first and row 1 still resolves to the same
                                        // item.
                                        for (int i = (selected.size() - 1); i >= 0; i--) {
                                            if (selected.valueAt(i)) {
                                                EMobilePaymentVoucher selectedItem = adapter.getItem(selected.keyAt(i));

                                                // Remove selected items from adapter
                                                adapter.remove(selectedItem);
                                                // The row leaves the adapter before the store
                                                // delete; if the delete throws, the loop stops and
                                                // the remaining selected rows stay untouched.
                                                bal.deleteVoucher(cache.getUserId(), selectedItem.MID);
                                            }
                                        }

                                        showMessageToast("Payment(s) deleted successfully.");
                                    } catch (Exception ex) {
                                        LogHelper.writeLog(ex);
                                        showMessageBox(ex.getMessage());
                                    }
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            mode.finish();
                            return true;

                        case R.id.sync:
                            selected = adapter.getSelectedIds();

                            // Identifier 0 makes the connection test continue with the multi-row
                            // sync task; the null execute arguments are not read.
                            new HttpAsyncTask(SearchPaymentVoucherActivity.this, 0).execute(null, null, null);

                            mode.finish();
                            return true;

                        // Returning false leaves unknown menu items unhandled so other handlers
                        // may process them.
                        default:
                            return false;
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                    return false;
                }
            }
        });

        // The click position indexes the adapter directly, and the voucher is opened by its MID.
        lstVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    EMobilePaymentVoucher voucher = adapter.getItem(i);
                    openVoucher(voucher.MID);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Called from the sync tasks' doInBackground for one voucher. It returns true only when the
     * status saved for that voucher is not 1. The auth token is built from the voucher itself, and
     * the timeout is looked up for the full endpoint URL.
     */
    private boolean sendDataToServer(String serviceUrl, SyncPaymentVoucherRequest request) throws Exception {
        String token = buildAuthToken(request.PaymentVoucher);
        String data = serializeData(request);

        int timeout = Configuration.getTimeOut(this, serviceUrl);

        HttpResult result = ServiceHelper.doHttpPost(this, timeout, serviceUrl, token, data);
        // Status -1 from doHttpPost is treated as a transport failure. An error voucher with
        // Status 1 and the result message is saved, so this branch returns false.
        if (result.Status == -1) {
            EMobilePaymentVoucher voucher = new EMobilePaymentVoucher();
            voucher.Status = 1; //Error
            voucher.Error = result.Message;
            voucher.MID = request.PaymentVoucher.MID;

            updateVoucher(voucher);

            return (voucher.Status == 1 ? false : true);
        } else {
            SyncPaymentVoucherResponse response;
            try {
                // A null or unparsable body is turned into a synthetic error response carrying the
                // raw message, so updateVoucher below always receives a voucher for this MID.
                response = deserializeData(result.Message, SyncPaymentVoucherResponse.class);
                if (response == null)
                    throw new Exception(result.Message);
            } catch (Exception ex) {
                EMobilePaymentVoucher voucher = new EMobilePaymentVoucher();
                voucher.Status = 1; //Error
                voucher.Error = result.Message;
                voucher.MID = request.PaymentVoucher.MID;

                response = new SyncPaymentVoucherResponse();
                response.PaymentVoucher = voucher;
            }

            // The server's returned voucher, or the synthetic one, is saved; e.g. a returned
            // Status of 0 makes this method return true.
            updateVoucher(response.PaymentVoucher);

            return (response.PaymentVoucher.Status == 1 ? false : true);
        }
    }

    /**
     * Uses a short-lived SyncData per call; finally releases it even when the update throws, and
     * the exception still reaches the caller.
     */
    private void updateVoucher(EMobileVoucher voucher) throws Exception {
        SyncData syncDataBal = null;
        try {
            syncDataBal = new SyncData(this);

            syncDataBal.updateVoucher(voucher);
        } finally {
            if (syncDataBal != null) {
                syncDataBal.destroy();
            }
        }
    }

    /**
     * Dispatch for per-row menu actions, receiving a menu item id and an adapter position; ids
     * other than sync, error and delete do nothing.
     */
    public void adapterItemMenuClick(int menu, int index) {
        try {
            switch (menu) {
                case R.id.sync:
                    syncVoucher(index);
                    break;

                case R.id.error:
                    showError(index);
                    break;

                case R.id.delete:
                    deleteVoucher(index);
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Status and error are read again from the store by MID rather than from the list row, so they
     * reflect the latest sync result. Only status 1 shows a message; any other status shows
     * nothing.
     */
    private void showError(int index) {
        EMobilePaymentVoucher selectedItem = adapter.getItem(index);
        int status = bal.getStatus(selectedItem.MID);
        if (status == 1) {
            String error = bal.getError(selectedItem.MID);
            showMessageBox(error);
        }
    }

    /**
     * `selected` is replaced with the single entry {index: true}, which HttpAsyncTaskForSyncing1
     * reads through keyAt(0) and valueAt(0); identifier 1 picks that task.
     */
    private void syncVoucher(int index) {
        selected = new SparseBooleanArray();
        selected.put(index, true);

        new HttpAsyncTask(this, 1).execute(null, null, null);
    }

    private void deleteVoucher(int index) {
        final EMobilePaymentVoucher selectedItem = adapter.getItem(index);

        // The item is captured before the dialog is shown, so the positive listener removes that
        // item even if the list changes meanwhile.
        showConfirmBox(String.format("Are you sure to delete the Payment \"MID-%s\"?", selectedItem.MID), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Remove selected items from adapter
                    adapter.remove(selectedItem);
                    bal.deleteVoucher(cache.getUserId(), selectedItem.MID);

                    showMessageToast(String.format("Payment \"MID-%s\" deleted successfully.", selectedItem.MID));
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    private void openVoucher(long mid) {
        // A lock value of 2 blocks opening, e.g. MID 42 shows "Payment \"MID-42\" is getting
        // synced...".
        if (bal.getLock(mid) == 2) {
            showMessageBox(String.format("Payment \"MID-%s\" is getting synced. Please try opening later.", mid));
        } else {
            Intent voucherActivity = new Intent(this, EditPaymentVoucherActivity.class);
            // Both extras are sent as strings: the MID as text and "FTE" as "false".
            voucherActivity.putExtra("MID", String.valueOf(mid));
            voucherActivity.putExtra("FTE", String.valueOf(false));
            navigateFromRightToLeft(voucherActivity, false);
        }
    }

    /**
     * Tests the connection before any sync. It tries the primary service first and the other data
     * service only if that post fails. Key holds the reachable base URL, or "" on failure. Value
     * holds the HttpResult, or null.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {

        Context context;
        ProgressDialog progressDialog;
        /**
         * 0 continues with the multi-row sync and 1 with the single-row sync; any other value ends
         * silently after a successful test.
         */
        int identifier = 0;

        public HttpAsyncTask(Context context, int identifier) {
            this.context = context;
            this.identifier = identifier;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The non-cancelable dialog stays up until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx ret = null;
            try {
                ret = new EKeyValuePairEx();

                TestConnectionRequest req = new TestConnectionRequest();
                // The console identifier is the only payload of the test request, and the same
                // serialized body is reused for the secondary attempt.
                req.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String data = serializeData(req);

                String primaryService = Configuration.getDataService(SearchPaymentVoucherActivity.this, true);
                int timeout = Configuration.getTimeOut(context, primaryService + "/Test");
                HttpResult result = ServiceHelper.doHttpPost(context, timeout, primaryService + "/Test", null, data);
                // Status 0 is the success value from ServiceHelper; the response body then decides
                // whether the server accepted the test.
                if (result.Status == 0) {
                    TestConnectionResponse resp;
                    try {
                        resp = deserializeData(result.Message, TestConnectionResponse.class);
                        // An empty body yields a default response, whose Code is then checked like
                        // any other.
                        if (resp == null) {
                            resp = new TestConnectionResponse();
                        }

                        // Either code means the server answered but refused. Key stays empty while
                        // Value keeps the result, so onPostExecute can show the server's own
                        // message.
                        if (resp.Code == Constants.INVALID_IDENTIFIER_CODE
                                || resp.Code == Constants.PROXY_TIMEOUT_CODE) {
                            ret.Key = "";
                            ret.Value = result;
                        } else {
                            ret.Key = primaryService;
                            ret.Value = result;
                        }
                    } catch (JSONException ex) {
                        ret.Key = "";
                        ret.Value = null;
                    }
                } else {
                    // The fallback is reached only when the primary post returned a non-zero Status.
                    // It reuses the timeout worked out for the primary URL.
                    String secondaryService = Configuration.getDataService(SearchPaymentVoucherActivity.this, false);
                    result = ServiceHelper.doHttpPost(context, timeout, secondaryService + "/Test", null, data);
                    if (result.Status == 0) {
                        TestConnectionResponse resp = deserializeData(result.Message, TestConnectionResponse.class);
                        if (resp == null) {
                            resp = new TestConnectionResponse();
                        }

                        if (resp.Code == Constants.INVALID_IDENTIFIER_CODE
                                || resp.Code == Constants.PROXY_TIMEOUT_CODE) {
                            ret.Key = "";
                            ret.Value = result;
                        } else {
                            ret.Key = secondaryService;
                            ret.Value = result;
                        }
                    } else {
                        ret.Key = "";
                        ret.Value = null;
                    }
                }
            } catch (Exception ex) {
                ret.Key = "";
                ret.Value = null;
            }

            return ret;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            // The dialog is dismissed before the result is examined, so it closes on every
            // outcome.
            if (progressDialog != null
                    && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                if (result.Key.isEmpty()) {
                    // A null Value means no usable reply from either service.
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) result.Value;
                        // The stored reply is parsed again so its message can be shown. The
                        // exceptions thrown below are caught at the end of this method and shown
                        // in a message box. An empty Key whose reply has Status true or another
                        // code produces no message.
                        TestConnectionResponse resp = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (resp == null) {
                            resp = new TestConnectionResponse();
                        }

                        if (!resp.Status && resp.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(resp.Message);
                        } else if (!resp.Status && resp.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(resp.Message);
                        }
                    }
                } else {
                    // The reachable base URL becomes params[0] of the chosen sync task.
                    switch (identifier) {
                        case 0:
                            new HttpAsyncTaskForSyncing(SearchPaymentVoucherActivity.this).execute(result.Key, null, null);
                            break;

                        case 1:
                            new HttpAsyncTaskForSyncing1(SearchPaymentVoucherActivity.this).execute(result.Key, null, null);
                            break;
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Syncs every checked position in `selected`, one voucher at a time, against the URL found by
     * the connection test.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {

        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForSyncing(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            int successCount = 0;
            SyncData syncDataBal = null;
            // One SyncData instance serves the whole loop and is released after it.
            syncDataBal = new SyncData(SearchPaymentVoucherActivity.this);

            for (int i = (selected.size() - 1); i >= 0; i--) {
                if (selected.valueAt(i)) {
                    try {
                        // The row only provides the MID; the full voucher is reloaded from
                        // SyncData before it is sent.
                        EMobilePaymentVoucher selectedItem = adapter.getItem(selected.keyAt(i));
                        selectedItem = (EMobilePaymentVoucher) syncDataBal.getVoucher(selectedItem.MID);

                        SyncPaymentVoucherRequest request = new SyncPaymentVoucherRequest();
                        request.UserID = selectedItem.UserID;
                        request.PaymentVoucher = selectedItem;

                        if (sendDataToServer(params[0] + "/SyncPaymentVoucher", request)) {
                            successCount++;
                        }
                    } catch (Exception ex) {
                        // A failure for one voucher is logged and the loop continues with the next
                        // position.
                        LogHelper.writeLog(ex);
                    }
                }
            }

            syncDataBal.destroy();

            // Key holds the number of entries in the selection as a string and Value holds the
            // count of vouchers that synced.
            return new EKeyValuePair(String.valueOf(selected.size()), successCount);
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (progressDialog != null
                    && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // Both values are compared as integers, e.g. Key "3" with Value 2 shows the "with
                // errors" message.
                if (Integer.parseInt(result.Key) == Integer.parseInt(result.Value.toString())) {
                    showMessageBox("Payment(s) synced successfully.");
                } else {
                    showMessageBox("Payment(s) synced but with errors.");
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Syncs the single position that syncVoucher placed at index 0 of `selected` and reports the
     * outcome under that voucher's MID.
     */
    class HttpAsyncTaskForSyncing1 extends AsyncTask<String, Void, EKeyValuePair> {

        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForSyncing1(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            SyncData syncDataBal = null;
            syncDataBal = new SyncData(SearchPaymentVoucherActivity.this);

            boolean success = false;
            // An unchecked entry or any exception leads to the null return below, which
            // onPostExecute reports as a failed operation.
            if (selected.valueAt(0)) {
                try {
                    EMobilePaymentVoucher selectedItem = adapter.getItem(selected.keyAt(0));
                    selectedItem = (EMobilePaymentVoucher) syncDataBal.getVoucher(selectedItem.MID);

                    SyncPaymentVoucherRequest request = new SyncPaymentVoucherRequest();
                    request.UserID = selectedItem.UserID;
                    request.PaymentVoucher = selectedItem;

                    success = sendDataToServer(params[0] + "/SyncPaymentVoucher", request);

                    // The returned Key is the MID as text and the Value is the Boolean result; the
                    // finally block still releases SyncData after this return value is built.
                    return new EKeyValuePair(String.valueOf(selectedItem.MID), success);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                } finally {
                    syncDataBal.destroy();
                }
            } else {
                // Released here too, so SyncData is destroyed on both branches.
                syncDataBal.destroy();
            }

            return null;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (progressDialog != null
                    && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                if (result == null) {
                    showMessageBox("Could not perform the operation.");
                } else {
                    // Value is known to be the Boolean set in doInBackground, so the cast holds
                    // for every non-null result.
                    if ((Boolean) result.Value) {
                        showMessageBox(String.format("Payment \"MID-%s\" synced successfully.", result.Key));
                    } else {
                        showMessageBox(String.format("Payment \"MID-%s\" could not be synced.", result.Key));
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
