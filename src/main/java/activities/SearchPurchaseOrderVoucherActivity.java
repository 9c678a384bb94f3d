/*
 * Searches locally stored purchase order vouchers by filter text, lists them, and lets the user
 * open, delete, check errors on or sync them. The business object bal does searching, deleting,
 * status and lock lookups. Syncing runs in two stages: HttpAsyncTask tests the primary data
 * service, then the secondary one, and hands the working base URL to HttpAsyncTaskForSyncing
 * (checked rows) or HttpAsyncTaskForSyncing1 (one row). Those tasks post each voucher through
 * sendDataToServer, which records the outcome through updateVoucher. The selected field carries
 * adapter positions from the UI callbacks to the dialogs and background tasks, so the adapter must
 * not be replaced while they run.
 */
package activities;

import adapters.PurchaseOrderVoucherAdapter;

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
import android.widget.ListView;

import business.Configuration;
import business.MobilePurchaseOrderVoucher;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.EditTextEx;
import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobilePurchaseOrderVoucher;
import entities.EMobileVoucher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncPurchaseOrderVoucherRequest;
import requests.TestConnectionRequest;

import responses.SyncPurchaseOrderVoucherResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

/**
 * Screen controller; bal is created in onCreate and released in onDestroy, and every UI callback
 * catches its exceptions, logs them and shows the message.
 */
public class SearchPurchaseOrderVoucherActivity extends ActivityBase {
    EditTextEx txtFilter;
    ImageView btnSearch;
    ListViewEx lstVouchers;
    /**
     * Replaced on each search; dialogs and background tasks reach vouchers through it by list
     * position.
     */
    PurchaseOrderVoucherAdapter adapter;

    /**
     * Created by loadData; used for search, delete, status, error and lock queries.
     */
    MobilePurchaseOrderVoucher bal;
    /**
     * Keys are adapter positions and values are checked flags; set by the action mode or by
     * syncVoucher, then read later by the delete confirmation and the sync tasks.
     */
    SparseBooleanArray selected;

    // Events

    View.OnClickListener btnSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                loadVouchers();
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    @Override
    public void onDestroy() {
        // The null check covers onCreate failing before loadData created bal.
        try {
            super.onDestroy();

            if (this.bal != null) {
                this.bal.destroy();
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves through the base class close method instead of the default back handling.
        super.close();
    }

    // Internal Functions

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The base onCreate sets the layout, so it must come before any findViewById call
            // below.
            super.onCreate(savedInstanceState, R.layout.inv_search_purchase_order_voucher_screen);
            super.loadAds(findViewById(R.id.adContainer),
                    R.string.search_purchase_order_voucher_ad_unit_id,
                    AdSize.SMART_BANNER);

            this.txtFilter = (EditTextEx) findViewById(R.id.txtFilter);

            this.btnSearch = (ImageView) findViewById(R.id.btnSearch);
            this.btnSearch.setOnClickListener(btnSearchClickListener);

            this.lstVouchers = (ListViewEx) findViewById(R.id.lstVouchers);

            // Runs last, so any earlier failure in onCreate leaves bal null.
            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void loadData() throws Exception {
        this.bal = new MobilePurchaseOrderVoucher(SearchPurchaseOrderVoucherActivity.this);
    }

    private void loadVouchers() throws Exception {
        String filter = this.txtFilter.getText().toString();

        // An empty filter runs no search and leaves the current list as it is.
        if (filter == null || filter.isEmpty()) {
            return;
        }

        // The user id from the base class cache scopes the search to the signed-in user.
        loadVouchers(cache.getUserId(), filter);
    }

    private void loadVouchers(long user,
                              String filter) throws Exception {
        List<EMobilePurchaseOrderVoucher> vouchers = this.bal.searchVoucher(user, filter);

        // A null result becomes an empty list, so a search with no hits still clears the previous
        // rows.
        if (vouchers == null) {
            vouchers = new ArrayList<EMobilePurchaseOrderVoucher>();
        }

        // A fresh adapter per search also resets any selection state the old one held.
        this.adapter = new PurchaseOrderVoucherAdapter(SearchPurchaseOrderVoucherActivity.this,
                SearchPurchaseOrderVoucherActivity.this.lstVouchers, vouchers);

        this.lstVouchers.setAdapter(this.adapter);

        // A long press starts an action mode in which rows can be checked.
        this.lstVouchers.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        this.lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title shows the checked count, for example "2 items(s) selected", and the
                // adapter's own selection is toggled to match the list.
                mode.setTitle(SearchPurchaseOrderVoucherActivity.this.lstVouchers.getCheckedItemCount() + " items(s) selected");
                SearchPurchaseOrderVoucherActivity.this.adapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the adapter selection whenever the action mode closes, including after
                // mode.finish below.
                SearchPurchaseOrderVoucherActivity.this.adapter.removeSelection();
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
                            // The selection is stored in the field before mode.finish, because the
                            // confirm callback runs only after the user answers.
                            SearchPurchaseOrderVoucherActivity.this.selected = adapter.getSelectedIds();

                            showConfirmBox("Are you sure to delete the selected Sales Order(s)?",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // Walks positions from highest to lowest so removing
                                                // a row never shifts a row still to be handled; with
                                                // 1 and 3 selected, 3 is removed first and position
                                                // 1 stays valid.
                                                for (int i = (SearchPurchaseOrderVoucherActivity.this.selected.size() - 1); i >= 0; i--) {
                                                    if (SearchPurchaseOrderVoucherActivity.this.selected.valueAt(i)) {
                                                        // The voucher is looked up by position before
                                                        // removal, then deleted from local storage by user,
                                                        // MID and CompanyID.
                                                        EMobilePurchaseOrderVoucher item = SearchPurchaseOrderVoucherActivity.this.adapter.getItem(SearchPurchaseOrderVoucherActivity.this.selected.keyAt(i));
                                                        SearchPurchaseOrderVoucherActivity.this.adapter.remove(item);

                                                        SearchPurchaseOrderVoucherActivity.this.bal.deleteVoucher(SearchPurchaseOrderVoucherActivity.this.cache.getUserId(),
                                                                item.MID, item.CompanyID);
                                                    }
                                                }

                                                // If a deletion throws, the loop stops, the error is
                                                // shown, this toast is skipped, and earlier
                                                // deletions stay done.
                                                showMessageToast("Sales Order(s) deleted successfully.");
                                            } catch (Exception e) {
                                                LogHelper.writeLog(e);
                                                showMessageBox(e.getMessage());
                                            }
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            // The dialog does not block, so the action mode closes before the user
                            // answers.
                            mode.finish();

                            return true;
                        case R.id.sync:
                            SearchPurchaseOrderVoucherActivity.this.selected = adapter.getSelectedIds();
                            // Identifier 0 makes the connection test start the batch sync;
                            // HttpAsyncTask ignores the three null parameters.
                            new HttpAsyncTask(SearchPurchaseOrderVoucherActivity.this, 0).execute(new String[]{null, null, null});
                            mode.finish();

                            return true;
                        default:
                            return false;
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                    return false;
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The action menu is not changed after it is created.
                return false;
            }
        });

        this.lstVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Tapping a row opens its voucher by MID, subject to the lock check in
                    // openVoucher.
                    EMobilePurchaseOrderVoucher voucher = adapter.getItem(position);
                    openVoucher(voucher.MID);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        });
    }

    /**
     * Posts one voucher to the given endpoint and records the outcome locally; returns false when
     * the recorded voucher has Status 1, the failure marker that carries its text in Error, and
     * true otherwise.
     */
    private boolean sendDataToServer(String dataService,
                                     SyncPurchaseOrderVoucherRequest request) throws Exception {
        HttpResult httpResult = null;
        // The auth token is built from the voucher being sent.
        String token = buildAuthToken(request.PurchaseOrderVoucher);
        String dataToSend = serializeData(request);
        // The timeout is looked up per service URL.
        int timeOut = Configuration.getTimeOut(SearchPurchaseOrderVoucherActivity.this,
                dataService);

        httpResult = ServiceHelper.doHttpPost(SearchPurchaseOrderVoucherActivity.this,
                timeOut,
                new String[]{dataService, token, dataToSend});

        // Status -1 from doHttpPost marks a failed request; its Message is stored as the voucher's
        // error.
        if (httpResult.Status == -1) {
            EMobilePurchaseOrderVoucher voucher = new EMobilePurchaseOrderVoucher();
            voucher.Status = 1;
            voucher.Error = httpResult.Message;
            voucher.MID = request.PurchaseOrderVoucher.MID;

            updateVoucher(voucher);
            // Status is read after updateVoucher has run on the same object.
            if (voucher.Status == 1) {
                return false;
            } else {
                return true;
            }
        } else {
            SyncPurchaseOrderVoucherResponse response = null;

            try {
                // A reply that fails to parse or parses to null becomes a failed voucher carrying
                // the raw reply as its error, so the local record is updated in either case.
                response = deserializeData(httpResult.Message, SyncPurchaseOrderVoucherResponse.class);
                if (response == null)
                    throw new Exception(httpResult.Message);
            } catch (Exception ex) {
                EMobilePurchaseOrderVoucher voucher = new EMobilePurchaseOrderVoucher();
                voucher.Status = 1;
                voucher.Error = httpResult.Message;
                voucher.MID = request.PurchaseOrderVoucher.MID;

                response = new SyncPurchaseOrderVoucherResponse();
                response.PurchaseOrderVoucher = voucher;
            }

            // Whatever voucher the server returned is written locally, and its Status decides the
            // return value.
            updateVoucher(response.PurchaseOrderVoucher);
            if (response.PurchaseOrderVoucher.Status == 1) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Opens a SyncData for this single update and destroys it in finally; an update failure still
     * reaches the caller.
     */
    private void updateVoucher(EMobileVoucher voucher) throws Exception {
        SyncData syncData = null;

        try {
            syncData = new SyncData(SearchPurchaseOrderVoucherActivity.this);
            syncData.updateVoucher(voucher);
        } finally {
            if (syncData != null) {
                syncData.destroy();
            }
        }
    }

    /**
     * Public entry for the adapter's per-row menu, called with the chosen menu id and the row
     * position; unknown ids are ignored.
     */
    public void adapterItemMenuClick(int menuItemId,
                                     int position) {
        try {
            switch (menuItemId) {
                case R.id.delete:
                    deleteVoucher(position);
                    break;
                case R.id.sync:
                    syncVoucher(position);
                    break;
                case R.id.error:
                    showError(position);
                    break;
                default:
                    return;
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Status is read fresh from bal by MID, not from the list item; only Status 1 shows the stored
     * error, and any other status shows nothing.
     */
    private void showError(int position) {
        EMobilePurchaseOrderVoucher voucher = adapter.getItem(position);
        byte status = this.bal.getStatus(voucher.MID);

        if (status == 1) {
            showMessageBox(bal.getError(voucher.MID));
        }
    }

    /**
     * Replaces selected with the single entry position to true, which HttpAsyncTaskForSyncing1
     * reads at index 0; identifier 1 routes to that task.
     */
    private void syncVoucher(int position) {
        SearchPurchaseOrderVoucherActivity.this.selected = new SparseBooleanArray();
        SearchPurchaseOrderVoucherActivity.this.selected.put(position, true);
        new HttpAsyncTask(SearchPurchaseOrderVoucherActivity.this, 1).execute(new String[]{null, null, null});
    }

    private void deleteVoucher(int position) {
        // Captured before the dialog so the confirm callback removes this exact object, not
        // whatever row sits at the position by then.
        final EMobilePurchaseOrderVoucher voucher = adapter.getItem(position);

        // A long MID formats through %s as plain digits, for example "MID-42".
        showConfirmBox(String.format("Are you sure to delete the Purchase Order \"MID-%s\"?", voucher.MID),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            SearchPurchaseOrderVoucherActivity.this.adapter.remove(voucher);

                            SearchPurchaseOrderVoucherActivity.this.bal.deleteVoucher(SearchPurchaseOrderVoucherActivity.this.cache.getUserId(),
                                    voucher.MID, voucher.CompanyID);

                            showMessageToast(String.format("Purchase Order \"MID-%s\" deleted successfully.", voucher.MID));
                        } catch (Exception e) {
                            LogHelper.writeLog(e);
                            showMessageBox(e.getMessage());
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
    }

    private void openVoucher(long voucherId) {
        // Lock value 2 blocks opening with a message; any other value opens the editor.
        byte lock = this.bal.getLock(voucherId);

        if (lock == 2) {
            showMessageBox(String.format("Purchase Order \"MID-%s\" is getting synced. Please try opening later.", voucherId));
        } else {
            Intent intent = new Intent(SearchPurchaseOrderVoucherActivity.this, EditPurchaseOrderVoucherActivity.class);
            // Both extras are sent as strings, so FTE arrives as "false".
            intent.putExtra("MID", String.valueOf(voucherId));
            intent.putExtra("FTE", String.valueOf(false));

            SearchPurchaseOrderVoucherActivity.this.navigateFromRightToLeft(intent, false);
        }
    }

    /**
     * Tests the connection, picks the data service, and starts the matching sync task. Result Key
     * holds the reachable base URL, or "" on failure; Value holds the HttpResult, or null when no
     * usable reply came back.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog progressDialog;
        int identifier = 0; // 0 sync selected items, 1 sync a single item

        Context context;

        public HttpAsyncTask(Context context, int identifier) {
            this.context = context;
            this.identifier = identifier;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A modal, non-cancelable dialog stays up until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx kvp = null;

            try {
                kvp = new EKeyValuePairEx();

                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);

                String dataToSend = serializeData(request);
                // true selects the primary data service, which is tested first at /Test without a
                // token.
                String dataService = Configuration.getDataService(SearchPurchaseOrderVoucherActivity.this, true);
                int timeOut = Configuration.getTimeOut(this.context, dataService + "/Test");

                HttpResult httpResult = ServiceHelper.doHttpPost(this.context,
                        timeOut,
                        new String[]{dataService + "/Test", null, dataToSend});

                // Status 0 means a reply arrived; the invalid-identifier and proxy-timeout codes
                // give an empty Key but keep the HttpResult so onPostExecute can show the server's
                // message.
                if (httpResult.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE ||
                                response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            kvp.Key = "";
                            kvp.Value = httpResult;
                        } else {
                            kvp.Key = dataService;
                            kvp.Value = httpResult;
                        }
                    } catch (JSONException ex) {
                        kvp.Key = "";
                        kvp.Value = null;
                    }
                } else {
                    // Fall back to the secondary data service
                    dataService = Configuration.getDataService(SearchPurchaseOrderVoucherActivity.this, false);
                    // The timeout computed for the primary URL is reused for the secondary one.
                    httpResult = ServiceHelper.doHttpPost(this.context,
                            timeOut,
                            new String[]{dataService + "/Test", null, dataToSend});

                    if (httpResult.Status == 0) {
                        // A parse failure here skips the inner handling and reaches the outer
                        // catch, giving the same empty result.
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE ||
                                response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            kvp.Key = "";
                            kvp.Value = httpResult;
                        } else {
                            kvp.Key = dataService;
                            kvp.Value = httpResult;
                        }
                    } else {
                        kvp.Key = "";
                        kvp.Value = null;
                    }
                }
            } catch (Exception e) {
                // Any other failure is reported as no connection.
                kvp.Key = "";
                kvp.Value = null;
            }

            return kvp;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            try {
                // An empty Key with null Value means nothing was reachable. Otherwise the reply is
                // parsed again, and a false Status with one of the two codes throws its message
                // for the catch below to show; any other reply shows nothing.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) result.Value;

                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }

                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        } else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    // A non-empty Key is the working base URL, passed as params[0] to the sync
                    // task; identifiers other than 0 and 1 start nothing.
                    switch (this.identifier) {
                        case 0: // Sync selected items
                            new HttpAsyncTaskForSyncing(SearchPurchaseOrderVoucherActivity.this).execute(new String[]{result.Key, null, null});
                            break;
                        case 1: // Sync a single item
                            new HttpAsyncTaskForSyncing1(SearchPurchaseOrderVoucherActivity.this).execute(new String[]{result.Key, null, null});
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
     * Syncs every checked position in selected and returns the total entry count as Key and the
     * success count as Value.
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
            // One SyncData serves the whole loop and is destroyed after it.
            SyncData syncData = new SyncData(SearchPurchaseOrderVoucherActivity.this);

            int sucessCount = 0;

            for (int i = (SearchPurchaseOrderVoucherActivity.this.selected.size() - 1); i >= 0; i--) {
                if (SearchPurchaseOrderVoucherActivity.this.selected.valueAt(i)) {
                    try {
                        // The list item supplies only the MID; the full voucher is reloaded
                        // through SyncData before it is posted to params[0] plus
                        // "/SyncPurchaseOrderVoucher".
                        EMobilePurchaseOrderVoucher item = SearchPurchaseOrderVoucherActivity.this.adapter.getItem(SearchPurchaseOrderVoucherActivity.this.selected.keyAt(i));
                        item = (EMobilePurchaseOrderVoucher) syncData.getVoucher(item.MID);

                        SyncPurchaseOrderVoucherRequest request = new SyncPurchaseOrderVoucherRequest();
                        request.UserID = item.UserID;
                        request.PurchaseOrderVoucher = item;

                        if (sendDataToServer(params[0] + "/SyncPurchaseOrderVoucher", request)) {
                            sucessCount += 1;
                        }
                    } catch (Exception e) {
                        // A failing voucher is logged and not counted, and the loop moves on.
                        LogHelper.writeLog(e);
                    }
                }
            }

            syncData.destroy();

            // For example, three entries with two successes give Key "3" and Value 2.
            return new EKeyValuePair(String.valueOf(SearchPurchaseOrderVoucherActivity.this.selected.size()), sucessCount);
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            try {
                // Equal counts show the success message and unequal counts the error message;
                // loadVouchers then repeats the search so the list reflects the new statuses.
                if (Integer.parseInt(result.Key) == Integer.parseInt(result.Value.toString())) {
                    showMessageBox("Sales Order(s) synced successfully.");
                } else {
                    showMessageBox("Sales Order(s) synced but with errors.");
                }

                loadVouchers();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Syncs only the single entry that syncVoucher placed in selected; Key is the voucher's MID
     * and Value is the boolean result.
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
            SyncData syncData = new SyncData(SearchPurchaseOrderVoucherActivity.this);

            // If the first entry is unchecked or anything throws, null is returned.
            if (SearchPurchaseOrderVoucherActivity.this.selected.valueAt(0)) {
                try {
                    EMobilePurchaseOrderVoucher item = SearchPurchaseOrderVoucherActivity.this.adapter.getItem(SearchPurchaseOrderVoucherActivity.this.selected.keyAt(0));
                    item = (EMobilePurchaseOrderVoucher) syncData.getVoucher(item.MID);

                    SyncPurchaseOrderVoucherRequest request = new SyncPurchaseOrderVoucherRequest();
                    request.UserID = item.UserID;
                    request.PurchaseOrderVoucher = item;

                    boolean synced = sendDataToServer(params[0] + "/SyncPurchaseOrderVoucher", request);
                    return new EKeyValuePair(String.valueOf(item.MID), synced);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                } finally {
                    // finally also runs when the try block returns, so SyncData is released on
                    // success as well.
                    syncData.destroy();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            try {
                // Null means the voucher could not be loaded or sent; otherwise Value is unboxed
                // to choose between the two messages.
                if (result == null) {
                    showMessageBox("Could not perform the operation.");
                } else {
                    if ((boolean) result.Value) {
                        showMessageBox(String.format("Purchase Order \"MID-%s\" synced successfully.", result.Key));
                    } else {
                        showMessageBox(String.format("Purchase Order \"MID-%s\" could not be synced.", result.Key));
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
