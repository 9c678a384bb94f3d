/*
 * Lets the user search stored sales vouchers by a filter text, then open, delete or upload them to
 * the server, either one row at a time or as a multi-selection. A search click runs loadVouchers,
 * which queries MobileSaleVoucher, rebuilds SaleVoucherAdapter and wires the list's contextual
 * action bar and row clicks. Uploading chains three AsyncTasks: HttpAsyncTask tests the primary
 * and then the secondary service URL, and on success starts either the batch or the single-voucher
 * sync task with the working base URL. The field selected must be filled before that chain starts,
 * because the background sync reads it to find which adapter positions to send. Each send records
 * its outcome on the local voucher through SyncData.
 */
package activities;

import adapters.SaleVoucherAdapter;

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
import business.MobileSaleVoucher;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.EditTextEx;
import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileSalesVoucher;
import entities.EMobileVoucher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncSaleVoucherRequest;
import requests.TestConnectionRequest;

import responses.SyncSaleVoucherResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

public class SearchSaleVoucherActivity extends ActivityBase {

    EditTextEx txtFilter;
    ImageView btnSearch;
    /**
     * The list that shows the search results; its checked-item count also feeds the action bar
     * title.
     */
    ListViewEx lstVouchers;

    /**
     * Created in loadData during onCreate and released in onDestroy; every search, delete, status,
     * error and lock query goes through it.
     */
    MobileSaleVoucher bal;
    SaleVoucherAdapter adapter;
    /**
     * Maps adapter positions to checked state. The action bar and syncVoucher fill it, and the
     * delete callback and the sync tasks read it later, on the UI and background threads
     * respectively.
     */
    SparseBooleanArray selected;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            // bal stays null when onCreate fails before loadData runs, hence the check before
            // releasing it.
            if (bal != null)
                bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed to ActivityBase.close instead of the platform's default back handling.
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // GET CONTENT
            super.onCreate(savedInstanceState, R.layout.inv_search_sale_order_voucher_screen);
            // Loads a banner ad into adContainer using this screen's own ad unit id resource.
            super.loadAds(findViewById(R.id.adContainer), R.string.search_sale_order_voucher_ad_unit_id, AdSize.SMART_BANNER);

            // GET THE COMPONENTS
            txtFilter = findViewById(R.id.txtFilter);
            btnSearch = findViewById(R.id.btnSearch);
            // btnSearchClickListener is a field initializer, so it already exists by the time
            // onCreate registers it here.
            btnSearch.setOnClickListener(btnSearchClickListener);
            lstVouchers = findViewById(R.id.lstVouchers);

            // LOAD DATA
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    // DATA HANDLES HERE
    private void loadData() throws Exception {
        // LOAD DATA
        this.bal = new MobileSaleVoucher(this);
    }

    private void loadVouchers() throws Exception {
        // GET THE PARAMS
        String filter = txtFilter.getText().toString();
        // An empty filter returns early and leaves the current list as it is. The reload after a
        // batch sync therefore does nothing if the box has been cleared.
        if (filter == null || filter.isEmpty())
            return;

        // LOAD
        loadVouchers(super.cache.getUserId(), filter);
    }

    /**
     * Each call builds a new adapter and registers both listeners again, so the adapter field
     * always refers to the list being shown. A null search result becomes an empty list, so the
     * adapter never receives null.
     */
    private void loadVouchers(long userId, String filter) throws Exception {
        // RETRIEVE THE DATA
        List<EMobileSalesVoucher> vouchers = this.bal.searchVoucher(userId, filter);

        // USE IT FOR THE ADAPTER
        if (vouchers == null)
            vouchers = new ArrayList<EMobileSalesVoucher>();
        adapter = new SaleVoucherAdapter(this, lstVouchers, vouchers);

        // LOAD THE ADAPTER TO THE LIST
        lstVouchers.setAdapter(adapter);
        // Multiple modal choice lets a long press open a contextual action bar in which several
        // rows can be checked.
        lstVouchers.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // The adapter keeps its own selection, separate from the list's checked state. Each
            // check change flips that position there, and getSelectedIds reads it back when an
            // action is chosen.
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Capture total checked items
                final int checkedCount = lstVouchers.getCheckedItemCount();
                // Set the CAB title according to total checked items
                mode.setTitle(checkedCount + " items(s) selected");
                // Calls toggleSelection method from the adapter
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_list_action_menu, menu);
                // Returning true lets the action mode start with the sync and delete items.
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false means the menu inflated in onCreateActionMode needs no update.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        // Sync stores the adapter's selection in selected and starts the
                        // connection test with identifier 0, which leads on to the batch task. The
                        // three null params are never read by the test.
                        case R.id.sync:
                            // GET SELECTED ITEMS
                            selected = adapter.getSelectedIds();

                            // SYNC THE SALE VOUCHERS
                            new HttpAsyncTask(SearchSaleVoucherActivity.this, 0).execute(new String[]{null, null, null});
                            // Close CAB
                            mode.finish();
                            return true;
                        // Delete also stores the selection first, because the confirmation
                        // callback runs later and reads selected.
                        case R.id.delete:
                            // GET SELECTED ITEMS
                            selected = adapter.getSelectedIds();

                            // CONFIRMATION
                            showConfirmBox("Are you sure to delete the selected Sales Voucher(s)?", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The loop walks from the last entry down.
                                            // SparseBooleanArray keeps its keys in ascending
                                            // order, so rows are removed from the highest position
                                            // first and the lower positions still point at the
                                            // same vouchers. Example: with positions 1 and 3
                                            // selected, removing 3 first keeps 1 valid; removing 1
                                            // first would move the voucher at 3 to position 2.
                                            try {
                                                // FOR EACH SELECTED ELEMENT
                                                for (int i = (selected.size() - 1); i >= 0; i--) {
                                                    // IF NOT SELECTED
                                                    if (!selected.valueAt(i)) {
                                                        // Entries whose value is false were unchecked and
                                                        // are skipped.
                                                        continue;
                                                    }

                                                    // RETRIEVE THE INSTANCE
                                                    EMobileSalesVoucher item = adapter.getItem(selected.keyAt(i));

                                                    // REMOVE IT FORM THE ADAPTER
                                                    adapter.remove(item);

                                                    // DELETE VOUCHER FROM DATABASE
                                                    bal.deleteVoucher(cache.getUserId(), item.MID, item.CompanyID);
                                                }

                                                // SHOW
                                                showMessageToast("Sales Voucher(s) deleted successfully.");
                                            } catch (Exception ex) {
                                                // A failure ends the loop. Vouchers already removed
                                                // stay removed, and the success toast is not shown.
                                                LogHelper.writeLog(ex);
                                                showMessageBox(ex.getMessage());
                                            }
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The negative button only cancels, so every voucher
                                            // stays in place.
                                            dialog.cancel();
                                        }
                                    }
                            );
                            // Close CAB
                            mode.finish();
                            return true;
                        default:
                            // Unknown menu items are reported as unhandled.
                            return false;
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                    // A failure is logged and shown, and the click is reported as unhandled.
                    return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Ending the action bar, whether through finish or by the user, clears the
                // adapter's selection.
                adapter.removeSelection();
            }
        });
        lstVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                // Tapping a row opens that voucher for editing through openVoucher, which first
                // checks its sync lock.
                try {
                    // GET THE VOUCHER
                    EMobileSalesVoucher voucher = adapter.getItem(i);

                    // EDIT VOUCHER
                    openVoucher(voucher.MID);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Posts one voucher to url and records the outcome on the local copy through updateVoucher. It
     * returns true only when the recorded Status is not 1. Status 1 marks a failed sync, and the
     * server or transport message is kept in Error for showError to display later.
     */
    private boolean sendDataToServer(String url, SyncSaleVoucherRequest request) throws Exception {
        // INITIALIZE
        boolean isSynced = true;

        // CALL THE CONNECTION
        String authKey = super.buildAuthToken(request.SaleVoucher);
        String data = super.serializeData(request);
        // The timeout is looked up per url from Configuration.
        int timeOut = Configuration.getTimeOut(this, url);
        HttpResult result = ServiceHelper.doHttpPost(this, timeOut, new String[]{url, authKey, data});

        // GET THE RESULT
        SyncSaleVoucherResponse response;
        EMobileSalesVoucher voucher;
        // Status -1 from doHttpPost is treated as a transport failure. A stub voucher carrying
        // only MID, Status 1 and the message is written back, so this branch always returns false.
        if (result.Status == -1) {
            voucher = new EMobileSalesVoucher();
            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = request.SaleVoucher.MID;
            updateVoucher(voucher);

            if (voucher.Status == 1)
                isSynced = false;

            return isSynced;
        } else {
            try {
                // A reply that fails to parse, or parses to null, becomes the same failed-status
                // stub, with the raw reply text kept as the error.
                response = super.deserializeData(result.Message, SyncSaleVoucherResponse.class);
                if (response == null)
                    throw new Exception(result.Message);
            } catch (Exception ex) {
                voucher = new EMobileSalesVoucher();
                voucher.Status = 1;
                voucher.Error = result.Message;
                voucher.MID = request.SaleVoucher.MID;

                response = new SyncSaleVoucherResponse();
                response.SaleVoucher = voucher;
            }

            // The server's voucher, or the stub, is stored locally. Its Status then decides the
            // return value, so the batch task counts the outcome the server reported.
            updateVoucher(response.SaleVoucher);

            if (response.SaleVoucher.Status == 1)
                isSynced = false;

            return isSynced;
        }
    }

    /**
     * Opens a SyncData for this single update and releases it in finally, so the handle is closed
     * even when the update throws. The exception still reaches the caller.
     */
    private void updateVoucher(EMobileVoucher voucher) throws Exception {
        SyncData dal = null;
        try {
            dal = new SyncData(this);
            dal.updateVoucher(voucher);
        } finally {
            if (dal != null)
                dal.destroy();
        }
    }

    // METHODS
    public void adapterItemMenuClick(int itemId, int position) {
        // Dispatches a per-row menu action for the row at position. Ids other than sync, error and
        // delete are ignored, and any failure is logged and shown.
        try {
            switch (itemId) {
                case R.id.sync:
                    syncVoucher(position);
                    break;
                case R.id.error:
                    showError(position);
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

    /**
     * Shows the stored error for the row's voucher only when its local status is 1; any other
     * status shows nothing.
     */
    private void showError(int position) {
        // GET THE VOUCHER
        EMobileSalesVoucher voucher = this.adapter.getItem(position);

        // RETREIVE THE ERROR
        int status = bal.getStatus(voucher.MID);
        if (status == 1) {
            String err = bal.getError(voucher.MID);
            showMessageBox(err);
        }
    }

    /**
     * Builds a one-entry selection holding just this position, so HttpAsyncTaskForSyncing1 can
     * read it at index 0. Identifier 1 routes the connection test to that single-voucher task.
     */
    private void syncVoucher(int position) {
        // SET THE SELECTED
        selected = new SparseBooleanArray();
        selected.put(position, true);

        // START PROGRESS DIALOG
        new HttpAsyncTask(SearchSaleVoucherActivity.this,1).execute(new String[]{null, null, null});
    }

    /**
     * Asks for confirmation, then removes the row from the adapter and deletes the voucher from
     * the database for the cached user and the voucher's company. The voucher is final so the
     * dialog callback can capture it.
     */
    private void deleteVoucher(int position) {
        // GET THE VOUCHER
        final EMobileSalesVoucher voucher = this.adapter.getItem(position);

        // CONFIRMATION
        showConfirmBox(String.format("Are you sure to delete the Sales Voucher \"MID-%s\"?", voucher.MID),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // REMOVE IT FROM THE ADAPTER
                            adapter.remove(voucher);

                            // DELETE VOUCHER FROM DATABASE
                            bal.deleteVoucher(cache.getUserId(), voucher.MID, voucher.CompanyID);

                            // SHOW
                            showMessageToast(String.format("Sales Voucher\"MID-%s\" deleted successfully.", voucher.MID));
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
                }
        );
    }

    /**
     * A lock value of 2 means the voucher is being synced, so editing is refused with a message.
     * Otherwise EditSaleVoucherActivity is opened with MID and FTE passed as strings, FTE being
     * false.
     */
    private void openVoucher(long voucherId) {
        // CHECK IF THE VOUCHER IS IN SYNCING PROCESS
        if (bal.getLock(voucherId) == 2) {
            showMessageBox(String.format("Sales Voucher \"MID-%s\" is getting synced. Please try opening later.", voucherId));
        } else {
            Intent intent = new Intent(this, EditSaleVoucherActivity.class);
            intent.putExtra("MID", String.valueOf(voucherId));
            intent.putExtra("FTE", String.valueOf(false));
            navigateFromRightToLeft(intent, false);
        }
    }

    // EVENTS HANDLES HERE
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

    /**
     * Tests connectivity before any sync. doInBackground returns a pair whose Key is the working
     * base URL, or empty on failure, and whose Value is the test HttpResult, or null when nothing
     * usable came back. Example: primary status -1 and secondary status 0 with an ordinary code
     * gives Key = secondaryUrl.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog progressDialog;
        Context context;
        /**
         * Picks the follow-up task: 0 starts the batch sync, 1 the single-voucher sync, and any
         * other value starts nothing.
         */
        int identifier=0;

        public HttpAsyncTask(Context context, int id) {
            this.context = context;
            this.identifier= id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            // The user cannot dismiss the dialog, so the screen stays blocked until onPostExecute
            // closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            // INITIALIZE
            EKeyValuePairEx pair = null;

            try {
                // PREPARE PAIR
                pair = new EKeyValuePairEx();

                // NOW TEST THE CONNECTION, FIRST TRY PRIMARY URL
                TestConnectionRequest testConnectionRequest = new TestConnectionRequest();
                testConnectionRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);

                // The connection test is sent without an auth token.
                String authToken = null;
                String requestData = serializeData(testConnectionRequest);
                String primaryUrl = Configuration.getDataService(SearchSaleVoucherActivity.this, true);
                // The timeout is computed for the primary test URL and reused for the secondary.
                int timeout = Configuration.getTimeOut(this.context, primaryUrl + "/Test");

                HttpResult httpResult = ServiceHelper.doHttpPost(this.context, timeout, new String[]{primaryUrl + "/Test", authToken, requestData});

                // CHECK
                if (httpResult.Status == 0) {
                    try {
                        // GET RESPONSE
                        TestConnectionResponse testResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (testResponse == null)
                            testResponse = new TestConnectionResponse();

                        // SEE STATUS
                        if (testResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            pair.Key = "";
                            pair.Value = httpResult;
                        } else if (testResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            pair.Key = "";
                            pair.Value = httpResult;
                        } else {
                            pair.Key = primaryUrl;
                            pair.Value = httpResult;
                        }
                    } catch (JSONException jex) {
                        // An unparsable reply from the primary counts as no connection, and the
                        // secondary is not tried.
                        pair.Key = "";
                        pair.Value = null;
                    }
                } else {
                    // TRY SECONDARY
                    String secondaryUrl = Configuration.getDataService(SearchSaleVoucherActivity.this, false);
                    // Reached only when the primary call did not return status 0; the same request
                    // body is reused.
                    HttpResult secondaryResult = ServiceHelper.doHttpPost(this.context, timeout, new String[]{secondaryUrl + "/Test", authToken, requestData});

                    // CHECK
                    if (secondaryResult.Status == 0) {
                        TestConnectionResponse testResponse = deserializeData(secondaryResult.Message, TestConnectionResponse.class);
                        if (testResponse == null)
                            testResponse = new TestConnectionResponse();

                        // SEE STATUS
                        if (testResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            pair.Key = "";
                            pair.Value = secondaryResult;
                        } else if (testResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            pair.Key = "";
                            pair.Value = secondaryResult;
                        } else {
                            pair.Key = secondaryUrl;
                            pair.Value = secondaryResult;
                        }
                    } else {
                        // Neither URL produced a reply.
                        pair.Key = "";
                        pair.Value = null;
                    }
                }
            } catch (Exception ex) {
                // Any other exception, including a parse failure on the secondary, also ends as no
                // connection.
                pair.Key = "";
                pair.Value = null;
            }

            return pair;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            // DISMISS
            if (progressDialog != null && progressDialog.isShowing()) {
                // The dialog is dismissed before the result is handled, so the follow-up task's
                // own progress dialog replaces it rather than stacking on it.
                progressDialog.dismiss();
            }

            try {
                // An empty Key with a null Value means no server answered. If a Value is present,
                // the reply is parsed again, and an invalid identifier or proxy timeout with
                // Status false is thrown so the catch shows its message. Any other case shows
                // nothing.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult responsePair = (HttpResult) result.Value;

                        TestConnectionResponse testResponse = deserializeData(responsePair.Message, TestConnectionResponse.class);
                        if (testResponse == null)
                            testResponse = new TestConnectionResponse();

                        // SEE STATUS
                        if ((!testResponse.Status) && (testResponse.Code == Constants.INVALID_IDENTIFIER_CODE)) {
                            throw new Exception(testResponse.Message);
                        } else if ((!testResponse.Status) && (testResponse.Code == Constants.PROXY_TIMEOUT_CODE)) {
                            throw new Exception(testResponse.Message);
                        }
                    }
                } else {
                    // A non-empty Key is the chosen base URL and is passed to the sync task as
                    // params[0].
                    switch (this.identifier) {
                        case 0: // Sync the selected vouchers
                            // START PROGRESS DIALOG
                            new HttpAsyncTaskForSyncing(SearchSaleVoucherActivity.this).execute(new String[]{result.Key, null, null});
                            break;

                        case 1: // Sync a single voucher
                            // START PROGRESS DIALOG
                            new HttpAsyncTaskForSyncing1(SearchSaleVoucherActivity.this).execute(new String[]{result.Key, null, null});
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
     * Sends every checked voucher in selected to params[0] + "/SyncSaleVoucher" and counts those
     * that sendDataToServer reports as synced.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForSyncing(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            // INITIALIZE
            SyncData salesVoucherAdapter = new SyncData(SearchSaleVoucherActivity.this);

            // DO ONE BY ONE
            EMobileSalesVoucher salesVoucher = null;
            SyncSaleVoucherRequest request = null;
            boolean isSuccessful;
            int success = 0;
            // Walks selected from last to first, like the delete loop. Each adapter position is
            // resolved to its voucher, and the full record is then reloaded by MID from SyncData
            // before it is sent, with UserID taken from that stored record.
            for (int i = (selected.size() - 1); i >= 0; i--) {
                // IF NOT SELECTED
                if (!selected.valueAt(i)) {
                    continue;
                }

                try {
                    // RETRIEVE THE INSTANCE
                    EMobileSalesVoucher itm = adapter.getItem(selected.keyAt(i));
                    salesVoucher = (EMobileSalesVoucher) salesVoucherAdapter.getVoucher(itm.MID);

                    // CREATE REQUEST
                    request = new SyncSaleVoucherRequest();
                    request.UserID = salesVoucher.UserID;
                    request.SaleVoucher = salesVoucher;
                    isSuccessful = sendDataToServer(params[0] + "/SyncSaleVoucher", request);
                    if (isSuccessful)
                        success++;
                } catch (Exception ex) {
                    // A failure on one voucher is logged and the loop moves on, so it only lowers
                    // the success count.
                    LogHelper.writeLog(ex);
                }
            }

            // RELEASE
            salesVoucherAdapter.destroy();

            // RETURN PAIR
            return new EKeyValuePair(String.valueOf(selected.size()), success);
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            // DISMISS
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Key holds selected.size(), which counts every entry including unchecked ones, and
            // Value holds the success count. For 3 entries with 2 synced, "3" against 2 gives the
            // with-errors message. The list is then reloaded with the current filter so the new
            // statuses show.
            try {
                // IF ALL REQUESTED VOUCHERS WERE SYNCED
                if (((Integer.parseInt(result.Key) == Integer.parseInt(result.Value.toString())))) {
                    // SHOW
                    showMessageBox("Sales Voucher(s) synced successfully.");
                } else {
                    showMessageBox("Sales Voucher(s) synced but with errors.");
                }

                // LOAD
                loadVouchers();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Sends only the voucher at selected's first entry, as set up by syncVoucher, and reports the
     * result by its MID; unlike the batch task, it does not reload the list afterwards.
     */
    class HttpAsyncTaskForSyncing1 extends AsyncTask<String, Void, EKeyValuePair> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForSyncing1(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            // INITIALIZE
            SyncData syncData = new SyncData(SearchSaleVoucherActivity.this);

            EMobileSalesVoucher salesVoucher = null;
            SyncSaleVoucherRequest request = null;
            boolean isSuccessful;
            // Stays null when that entry is unchecked or the send throws, which onPostExecute
            // reports as "Could not perform the operation."
            EKeyValuePair pair=null;

            // ONLY THE FIRST SELECTED ELEMENT
            if(selected.valueAt(0)){
                try {
                    // RETRIEVE THE INSTANCE
                    EMobileSalesVoucher itm = adapter.getItem(selected.keyAt(0));
                    salesVoucher = (EMobileSalesVoucher) syncData.getVoucher(itm.MID);

                    // CREATE REQUEST
                    request = new SyncSaleVoucherRequest();
                    request.UserID = salesVoucher.UserID;
                    request.SaleVoucher = salesVoucher;
                    isSuccessful = sendDataToServer(params[0] + "/SyncSaleVoucher", request);
                    // Value holds the boolean from sendDataToServer, which onPostExecute reads
                    // back with a cast.
                    pair= new EKeyValuePair(String.valueOf(itm.MID), isSuccessful);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                }
            }

            // RELEASE
            syncData.destroy();

            // RETURN PAIR
            return pair;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            // DISMISS
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // IF NO RESULT WAS PRODUCED
                if (result==null) {
                    // SHOW
                    showMessageBox("Could not perform the operation.");
                }else if ((boolean) result.Value) {
                    // SHOW
                    showMessageBox(String.format("Sales Voucher \"MID-%s\" synced successfully." , result.Key));
                } else {
                    showMessageBox(String.format("Sales Voucher \"MID-%s\" could not be synced.", result.Key));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
