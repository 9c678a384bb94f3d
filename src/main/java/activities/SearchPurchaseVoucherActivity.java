/*
 * Lets the user search stored purchase vouchers by typed text, list the matches, open one for
 * editing, delete them and send them to a server. A search builds a PurchaseVoucherAdapter over
 * bal.searchVoucher results and wires multi-select contextual actions and row taps, while per-row
 * menu actions arrive through adapterItemMenuClick. Sending is two chained AsyncTasks:
 * HttpAsyncTask tests a primary and then a backup data service, and on success starts
 * HttpAsyncTaskForSyncing for a multi-selection or HttpAsyncTaskForSyncing1 for one row. The field
 * selected carries the chosen positions between the UI and those tasks, so it must be set before
 * an HttpAsyncTask starts. onCreate must run first because it creates bal, which every other step
 * uses.
 */
package activities;

import adapters.PurchaseVoucherAdapter;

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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import business.Configuration;
import business.MobilePurchaseVoucher;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.EditTextEx;
import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobilePurchaseVoucher;
import entities.EMobileVoucher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncPurchaseVoucherRequest;
import requests.TestConnectionRequest;

import responses.SyncPurchaseVoucherResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

public class SearchPurchaseVoucherActivity
    extends ActivityBase
{
    EditTextEx txtFilter;
    ImageView btnSearch;
    ListViewEx lstVouchers;

    /**
     * Created in loadData and destroyed in onDestroy; every search, delete, status, error and lock
     * lookup in this screen goes through this one instance.
     */
    MobilePurchaseVoucher bal;
    PurchaseVoucherAdapter adapter;
    /**
     * Maps adapter positions to checked flags. It is written by the delete and sync actions and by
     * syncVoucher, and read later by the confirm listener and the syncing tasks, so it always
     * reflects the most recent selection.
     */
    SparseBooleanArray selected;

    /**
     * The search button reloads the list; any failure is logged and shown in a message box instead
     * of leaving the click handler.
     */
    View.OnClickListener btnSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                loadVouchers();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            // The null check covers the case where onCreate failed before loadData created bal.
            if (bal != null)
                bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the base class close method instead of the default back handling.
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The base onCreate receives the layout id, so the findViewById lookups below only
            // work after this call.
            super.onCreate(savedInstanceState, R.layout.inv_search_purchase_voucher_screen);
            super.loadAds(findViewById(R.id.adContainer), R.string.search_sale_order_voucher_ad_unit_id, AdSize.SMART_BANNER);

            txtFilter = (EditTextEx)findViewById(R.id.txtFilter);

            btnSearch = (ImageView)findViewById(R.id.btnSearch);
            btnSearch.setOnClickListener(btnSearchClickListener);

            lstVouchers = (ListViewEx) findViewById(R.id.lstVouchers);

            // Only the data object is created here; the list stays empty until the user runs a
            // search.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        bal = new MobilePurchaseVoucher(this);
    }

    private void loadVouchers() throws Exception {
        String filter = txtFilter.getText().toString();
        // A blank filter returns without touching the list, so the previous results stay on
        // screen, and the refresh after a sync also does nothing while the box is empty.
        if (filter == null || filter.isEmpty())
            return;

        loadVouchers(cache.getUserId(), filter);
    }

    /**
     * Each search builds a new adapter and registers fresh listeners on the list. A null result
     * from searchVoucher becomes an empty list, so the adapter is never given null.
     */
    private void loadVouchers(long userId, String filter) throws Exception {
        List<EMobilePurchaseVoucher> lstEntries = bal.searchVoucher(userId, filter);

        if (lstEntries == null) lstEntries = new ArrayList<EMobilePurchaseVoucher>();

        adapter = new PurchaseVoucherAdapter(this, lstVouchers, lstEntries);
        lstVouchers.setAdapter(adapter);
        // In this mode a long press starts a contextual action mode, and the listener below
        // handles the checks and the delete and sync menu items.
        lstVouchers.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title uses the list's own checked count, so three checked rows show "3
                // items(s) selected", while the adapter keeps the selection that getSelectedIds
                // returns later.
                mode.setTitle(lstVouchers.getCheckedItemCount() + " items(s) selected");

                adapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs when the action mode closes, including the mode.finish calls after delete
                // and sync, which is why the ids are read into selected before finishing.
                adapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_list_action_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            // Get the selected ids from the adapter
                            selected = adapter.getSelectedIds();
                            showConfirmBox(
                                    "Are you sure to delete the selected Purchase Voucher(s)?",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // Positions are visited from the highest key down,
                                                // so removing a row never shifts the rows still
                                                // waiting. With positions 1 and 4 selected, 4 is
                                                // removed first and position 1 still points at the
                                                // same voucher.
                                                for (int i = (selected.size() - 1); i >= 0; i--) {
                                                    // Entries stored with a false value are skipped, so
                                                    // only rows that are still checked are deleted.
                                                    if (selected.valueAt(i)) {
                                                        // The row is removed from the adapter first and then
                                                        // deleted from the database for the current user,
                                                        // using its MID and CompanyID.
                                                        EMobilePurchaseVoucher selectedItem = adapter.getItem(selected.keyAt(i));

                                                        // Remove selected items following the ids
                                                        adapter.remove(selectedItem);

                                                        // Delete the voucher from database
                                                        bal.deleteVoucher(cache.getUserId(), selectedItem.MID, selectedItem.CompanyID);
                                                    }
                                                }

                                                // Show Toast
                                                showMessageToast("Purchase Voucher(s) deleted successfully.");
                                            } catch (Exception ex) {
                                                LogHelper.writeLog(ex);
                                                showMessageBox(ex.getMessage());
                                            }
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                            // Close CAB
                            mode.finish();
                            return true;
                        case R.id.sync:
                            // Identifier 0 tells HttpAsyncTask to hand a working service to the
                            // multi-record task HttpAsyncTaskForSyncing, which walks this
                            // selection.
                            selected = adapter.getSelectedIds();

                            // Send data to server
                            new HttpAsyncTask(SearchPurchaseVoucherActivity.this, 0).execute(null, null, null);

                            // Close CAB
                            mode.finish();
                            return true;
                        default:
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
                // Returning false means the menu inflated in onCreateActionMode is never changed
                // afterwards.
                return false;
            }
        });

        lstVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // A plain tap opens the tapped voucher by its MID, and openVoucher first
                    // checks its lock.
                    final EMobilePurchaseVoucher selectedVoucher = adapter.getItem(position);
                    openVoucher(selectedVoucher.MID);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    // Send Data to Server
    private boolean sendDataToServer(String serviceName, SyncPurchaseVoucherRequest data) throws Exception {
        // Get Auth Token
        String authToken = buildAuthToken(data.PurchaseVoucher);

        // The auth token is built from the voucher itself, and the timeout is looked up for this
        // exact service name.
        String jsonData = serializeData(data);

        // Get Timeout
        int timeOut = Configuration.getTimeOut(this, serviceName);

        // Send data to Server
        HttpResult hr = ServiceHelper.doHttpPost(this, timeOut, serviceName, authToken, jsonData);
        // When doHttpPost reports status -1, the voucher is stored locally with status 1 and the
        // HTTP message as its error. Because Status was just set to 1, this branch always returns
        // false.
        if (hr.Status == -1) {
            EMobilePurchaseVoucher voucher = new EMobilePurchaseVoucher();
            voucher.Status = 1;
            voucher.Error = hr.Message;
            voucher.MID = data.PurchaseVoucher.MID;
            updateVoucher(voucher);

            return (voucher.Status == 1) ? false : true;
        }

        // Deserialize the response data
        SyncPurchaseVoucherResponse response = null;
        // Whether the reply fails to parse or parses to null, a synthetic response is built with
        // status 1, the raw HTTP message as the error and the original MID, so the same update
        // path below runs.
        try {
            response = deserializeData(hr.Message, SyncPurchaseVoucherResponse.class);
            if (response == null)
                throw new Exception(hr.Message);
        } catch (Exception ex) {
            EMobilePurchaseVoucher voucher = new EMobilePurchaseVoucher();
            voucher.Status = 1;
            voucher.Error = hr.Message;
            voucher.MID = data.PurchaseVoucher.MID;

            response = new SyncPurchaseVoucherResponse();
            response.PurchaseVoucher = voucher;
        }

        // The voucher from the server, or the synthetic one, is written locally. Any status other
        // than 1 counts as success, so a returned status of 0 or 2 both yield true.
        updateVoucher(response.PurchaseVoucher);

        return (response.PurchaseVoucher.Status == 1) ? false : true;
    }

    /**
     * Opens a separate SyncData for each update and destroys it in the finally block, even when
     * updateVoucher throws; the exception still reaches the caller.
     */
    private void updateVoucher(EMobileVoucher master) throws Exception {
        SyncData sync = null;
        try {
            sync = new SyncData(this);
            sync.updateVoucher(master);
        }
        finally {
            if (sync != null)
                sync.destroy();
        }
    }

    // Adapter Item Click
    public void adapterItemMenuClick(int actionName, int position) {
        // Dispatches a row menu action by menu item id and row position; ids other than error,
        // sync and delete are ignored, and failures are logged and shown.
        try {
            switch (actionName) {
                case R.id.error:
                    showError(position);
                    break;

                case R.id.sync:
                    syncVoucher(position);
                    break;

                case R.id.delete:
                    deleteVoucher(position);
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    // Show Error
    private void showError(int position) {
        EMobilePurchaseVoucher selectedItem = adapter.getItem(position);

        long voucherId = selectedItem.MID;

        // The stored error is shown only when the stored status is 1, the value sendDataToServer
        // writes on failure; any other status shows nothing.
        int voucherStatus = bal.getStatus(voucherId);
        if (voucherStatus == 1) {
            showMessageBox(bal.getError(voucherId));
        }
    }

    // Sync selected voucher
    private void syncVoucher(int position) {
        // Add the selected item in selected items
        selected = new SparseBooleanArray();
        // Only this row goes into selected, so HttpAsyncTaskForSyncing1, chosen by identifier 1,
        // reads it as entry 0.
        selected.put(position, true);

        // Send data to server
        new HttpAsyncTask(SearchPurchaseVoucherActivity.this, 1).execute(null, null, null);
    }

    // Delete selected voucher
    private void deleteVoucher(int position) {
        // The voucher is taken before the dialog opens, so the confirm listener removes and
        // deletes exactly this object.
        final EMobilePurchaseVoucher selectedItem = adapter.getItem(position);

        showConfirmBox(
                String.format("Are you sure to delete the Purchase Voucher \"MID-%s\"?", selectedItem.MID),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row leaves the adapter before the database delete, so if the delete
                        // throws, the row is already gone from the list when the error is shown.
                        try {
                            // Remove the selected item
                            adapter.remove(selectedItem);

                            // Delete the voucher from database
                            bal.deleteVoucher(cache.getUserId(), selectedItem.MID, selectedItem.CompanyID);

                            // Show message
                            showMessageToast(String.format("Purchase Voucher\"MID-%s\" deleted successfully.", selectedItem.MID));
                        } catch (Exception ex) {
                            LogHelper.writeLog(ex);
                            showMessageBox(ex.getMessage());
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
    }

    // Open voucher
    private void openVoucher(long voucherId) {
        // A lock status of 2 blocks opening and shows a message; any other value opens the editor.
        // Both extras are sent as strings, the MID as decimal text and FTE as "false".
        int lockStatus = bal.getLock(voucherId);
        if (lockStatus == 2) {
            showMessageBox(String.format("Purchase Voucher \"MID-%s\" is getting synced. Please try opening later.", voucherId));
        }
        else{
            Intent intent = new Intent(this, EditPurchaseVoucherActivity.class);
            intent.putExtra("MID", String.valueOf(voucherId));
            intent.putExtra("FTE", String.valueOf(false));
            navigateFromRightToLeft(intent, false);
        }
    }

    // Async Task for HTTP
    // This Async Task will check if DS url is setup in the console and try to establish connection
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        Context context;
        ProgressDialog progressDialog;
        /**
         * After a successful test, 0 starts the multi-record sync and 1 starts the single-record
         * sync; any other value starts nothing.
         */
        int identifier = 0;

        public HttpAsyncTask(Context context, int identifier) {
            this.context = context;
            this.identifier = identifier;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so the screen is blocked until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            // The result object is created first inside the try block, so every catch below can
            // fill it instead of returning null.
            EKeyValuePairEx result = null;
            try {
                result = new EKeyValuePairEx();

                // Test Connection Request
                TestConnectionRequest request = new TestConnectionRequest();
                // The test request carries only the console identifier and is sent without an auth
                // token.
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String jsonData = serializeData(request);

                // Get data service
                String dataService = Configuration.getDataService(SearchPurchaseVoucherActivity.this, true);

                // Get Timeout
                int timeOut = Configuration.getTimeOut(context, dataService + "/Test");

                // Test the url
                HttpResult hr = ServiceHelper.doHttpPost(context, timeOut, dataService + "/Test", null, jsonData);
                // On status 0 the reply is parsed. An invalid identifier or proxy timeout code
                // leaves Key empty but keeps the HttpResult, so onPostExecute can show the
                // server's message. Any other code makes this service the Key.
                if (hr.Status == 0) {
                    TestConnectionResponse response = null;
                    try {
                        response = deserializeData(hr.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = hr;
                        }
                        else {
                            result.Key = dataService;
                            result.Value = hr;
                        }
                    } catch (JSONException jEx) {
                        result.Key = "";
                        result.Value = null;
                    }
                }
                else {
                    // Get backup data service
                    dataService = Configuration.getDataService(SearchPurchaseVoucherActivity.this, false);
                    // The backup service is tried only when the primary POST did not return status
                    // 0, and it reuses the timeout looked up for the primary URL.
                    hr = ServiceHelper.doHttpPost(context, timeOut, dataService + "/Test", null, jsonData);
                    if (hr.Status == 0) {
                        TestConnectionResponse response = null;

                        response = deserializeData(hr.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = hr;
                        }
                        else {
                            result.Key = dataService;
                            result.Value = hr;
                        }
                    }
                    else {
                        // When both services fail at the HTTP level, the empty Key with a null
                        // Value makes onPostExecute show the generic connection message.
                        result.Key = "";
                        result.Value = null;
                    }
                }
            } catch(Exception ex) {
                // Any other exception, including a parse failure on the backup reply, gives the
                // same empty result.
                result.Key = "";
                result.Value = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx dataService) {
            super.onPostExecute(dataService);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                // An empty Key means no usable service. A null Value shows the generic message;
                // otherwise the kept reply is parsed again and its message is thrown for the two
                // known failure codes, so the catch below displays it.
                if (dataService.Key.isEmpty()) {
                    if (dataService.Value == null) {
                        showMessageBox("Could not connect to server.");
                    }
                    else {
                        HttpResult hr = (HttpResult)dataService.Value;

                        TestConnectionResponse response = null;

                        response = deserializeData(hr.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();

                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        }
                        else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                }
                else {
                    // A non-empty Key is the tested service URL and becomes params[0] of the
                    // chosen sync task.
                    switch(identifier) {
                        case 0:
                            new HttpAsyncTaskForSyncing(SearchPurchaseVoucherActivity.this).execute(dataService.Key, null, null);
                            break;

                        case 1:
                            new HttpAsyncTaskForSyncing1(SearchPurchaseVoucherActivity.this).execute(dataService.Key, null, null);
                            break;
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    // Async Task for Syncing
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
            // One SyncData is opened for the whole loop and destroyed after it, once the counts
            // are built.
            SyncData sync = new SyncData(SearchPurchaseVoucherActivity.this);
            EKeyValuePair result = null;

            // The total counts every entry in selected, including any stored as false. With
            // positions {2, 5} checked and one failing, the result is Key "2" and Value 1.
            int totalRecords = selected.size();
            int totalRecordsSynced = 0;

            boolean syncStatus = false;

            for (int index = (selected.size() - 1); index >= 0; index--) {
                if (selected.valueAt(index)) {
                    try {
                        // The adapter row supplies only the MID; the voucher is then reloaded
                        // through SyncData, so the request carries the stored record and its
                        // UserID.
                        EMobilePurchaseVoucher voucher = adapter.getItem(selected.keyAt(index));

                        voucher = (EMobilePurchaseVoucher)sync.getVoucher(voucher.MID);

                        SyncPurchaseVoucherRequest request = new SyncPurchaseVoucherRequest();
                        request.UserID = voucher.UserID;
                        request.PurchaseVoucher = voucher;

                        // Each voucher is posted to the service URL plus "/SyncPurchaseVoucher",
                        // and only a true return adds to the synced count.
                        syncStatus = sendDataToServer(params[0] + "/SyncPurchaseVoucher", request);
                        if (syncStatus)
                            totalRecordsSynced++;

                        syncStatus = false;
                    } catch (Exception ex) {
                        // A failure on one voucher is logged and the loop carries on; that voucher
                        // is simply not counted as synced.
                        LogHelper.writeLog(ex);
                    }
                }
            }

            result = new EKeyValuePair(String.valueOf(totalRecords), totalRecordsSynced);

            sync.destroy();
            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                // Key holds the total and Value the synced count, so they are equal only when
                // every entry synced. In the example above, 2 and 1 differ, giving the "with
                // errors" message.
                if (Integer.parseInt(result.Key) == Integer.parseInt(result.Value.toString())) {
                    showMessageBox("Purchase Voucher(s) synced successfully.");
                }
                else {
                    showMessageBox("Purchase Voucher(s) synced but with errors.");
                }
                // The list is reloaded with the current filter so that changed statuses appear.
                loadVouchers();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    // Async Task for Syncing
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
            SyncData sync = new SyncData(SearchPurchaseVoucherActivity.this);
            EKeyValuePair result = null;

            // Only the first entry is read, which syncVoucher sets to the tapped row.
            if (selected.valueAt(0)) {
                try {
                    EMobilePurchaseVoucher voucher = adapter.getItem(selected.keyAt(0));

                    voucher = (EMobilePurchaseVoucher)sync.getVoucher(voucher.MID);

                    SyncPurchaseVoucherRequest request = new SyncPurchaseVoucherRequest();
                    request.UserID = voucher.UserID;
                    request.PurchaseVoucher = voucher;

                    boolean syncStatus = sendDataToServer(params[0] + "/SyncPurchaseVoucher", request);

                    // The result pairs the voucher's MID as text with the boolean that
                    // sendDataToServer returned.
                    result = new EKeyValuePair(String.valueOf(voucher.MID), syncStatus);
                } catch (Exception ex) {
                    // An exception leaves result null, which onPostExecute reports as "Could not
                    // perform the operation."
                    LogHelper.writeLog(ex);
                }
            }

            sync.destroy();
            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                if (result == null) {
                    showMessageBox("Could not perform the operation.");
                }
                else {
                    // Value holds the boolean from doInBackground and Key the MID text used in
                    // both messages.
                    if ((boolean)result.Value == true) {
                        showMessageBox(String.format("Purchase Voucher \"MID-%s\" synced successfully.", result.Key));
                    }
                    else {
                        showMessageBox(String.format("Purchase Voucher \"MID-%s\" could not be synced.", result.Key));
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
