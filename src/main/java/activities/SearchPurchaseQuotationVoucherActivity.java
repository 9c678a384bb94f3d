/*
 * Searches locally stored purchase quotations by a reference text, lists the matches, and lets the
 * user open, delete or push them to a server, one at a time or as a multi-selection. onCreate
 * creates the voucher store (bal) through loadData, and the search button drives loadVouchers,
 * which rebuilds the adapter and wires up the list's action mode and item taps. Syncing happens in
 * two stages: HttpAsyncTask first probes the primary data service's /Test endpoint and falls back
 * to the secondary one, then hands the reachable base URL to HttpAsyncTaskForSyncing (batch,
 * identifier 0) or HttpAsyncTaskForSyncing1 (single, identifier 1). Both sync tasks read the
 * shared `selected` array and the current adapter, and post each voucher through sendDataToServer,
 * which stores the outcome through updateVoucher, so `selected` has to be filled before a probe
 * task is started.
 */
package activities;

import adapters.PurchaseQuotationVoucherAdapter;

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
import business.MobilePurchaseQuotationVoucher;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.EditTextEx;
import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobilePurchaseQuotationVoucher;
import entities.EMobileVoucher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncPurchaseQuotationVoucherRequest;
import requests.TestConnectionRequest;

import responses.SyncPurchaseQuotationVoucherResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

public class SearchPurchaseQuotationVoucherActivity extends ActivityBase {

    /**
     * Voucher store created in loadData and released in onDestroy; searches, deletes, status,
     * error and lock lookups all go through it, so it must exist before any of them run.
     */
    MobilePurchaseQuotationVoucher bal;
    /**
     * Replaced on every search, so the handlers and sync tasks resolve list positions through
     * whichever adapter was built last.
     */
    PurchaseQuotationVoucherAdapter adapter;
    /**
     * Maps list positions to checked flags. It is written by the delete and sync action items and
     * by syncVoucher, and read later by the delete confirmation and by the sync tasks' background
     * work, so a new selection made before a task reads it changes what that task processes.
     */
    SparseBooleanArray selected;

    EditTextEx txtFilter;
    ImageView btnSearch;
    ListViewEx lstVouchers;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        try{
            super.onCreate(savedInstanceState, R.layout.inv_search_purchase_quotation_voucher_screen);
            super.loadAds(findViewById(R.id.adContainer), R.string.search_sale_order_voucher_ad_unit_id, AdSize.SMART_BANNER);

            txtFilter = findViewById(R.id.txtFilter);
            btnSearch = findViewById(R.id.btnSearch);
            // The listener is a field initializer, which runs when the activity is constructed, so
            // it is already non-null when it is attached here.
            btnSearch.setOnClickListener(this.btnSearchClickListener);

            lstVouchers = findViewById(R.id.lstVouchers);

            // Must run before any search, open or error lookup, because those methods dereference
            // bal without a null check.
            this.loadData();
        }catch(Exception ex){
            LogHelper.writeLog(ex);
            this.showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onDestroy(){
        try{
            super.onDestroy();
            // bal is still null if loadData never ran or threw, hence the guard before releasing
            // it.
            if(bal != null)
                bal.destroy();
        }catch(Exception ex){
            LogHelper.writeLog(ex);
            this.showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed(){
        super.close();
    }

    View.OnClickListener btnSearchClickListener = new View.OnClickListener() { public void onClick(View SourceControl){
        try{
            // Errors from the search or from wiring the list are logged and shown instead of
            // propagating out of the click handler.
            loadVouchers();
        }catch(Exception e){
            LogHelper.writeLog(e);
            SearchPurchaseQuotationVoucherActivity.this.showMessageBox(e.getMessage());
        }
    }};

    private void loadData() throws Exception {
        bal = new MobilePurchaseQuotationVoucher(this);
    }

    private void loadVouchers() throws Exception {
        String filter = txtFilter.getText().toString();
        // An empty filter returns early, leaving the previous results and adapter in place; no
        // search is made for an empty reference.
        if(filter == null || filter.isEmpty())
            return;

        // Restricts the search to the current user's id, read from the base class cache.
        this.loadVouchers(cache.getUserId(), filter);
    }

    /**
     * Runs the store search, shows a null result as an empty list, and then replaces the adapter
     * and every list listener, so each search starts with a fresh selection state.
     */
    private void loadVouchers(long userId, String originalReference) throws Exception {
        List<EMobilePurchaseQuotationVoucher> lst = bal.searchVoucher(userId, originalReference);
        List<EMobilePurchaseQuotationVoucher> vouchers = (lst == null) ? new ArrayList<EMobilePurchaseQuotationVoucher>() : lst;

        adapter = new PurchaseQuotationVoucherAdapter(this, lstVouchers, vouchers);
        lstVouchers.setAdapter(adapter);
        // Modal multiple choice lets a long press start an action mode in which rows can be
        // checked.
        lstVouchers.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title uses the list's own checked count, while the adapter keeps a separate
                // selection that is kept in step only through this toggle.
                mode.setTitle(lstVouchers.getCheckedItemCount() + " items(s) selected");
                adapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // The action items read getSelectedIds into `selected` before they call
                // mode.finish(), which ends the mode and leads to this clearing of the adapter's
                // selection.
                adapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_list_action_menu, menu);
                // Returning true lets the action mode start, using the inflated delete and sync
                // items.
                return true;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                try{
                    switch(item.getItemId())
                    {
                        case R.id.delete:
                            // The confirm box does not block: mode.finish() runs right after it is
                            // shown, so the deletion happens later, inside the positive callback,
                            // using the positions stored in `selected`.
                            selected = adapter.getSelectedIds();
                            showConfirmBox("Are you sure to delete the selected Purchase Quotations?",
                                    new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {
                                        try{
                                            // Walks the sorted positions from highest to lowest so
                                            // that removing a row doesn't shift the rows still to
                                            // be removed; with positions 1 and 3, row 3 goes first
                                            // and position 1 still names the same voucher, whereas
                                            // going upward would make position 3 point at what
                                            // used to be row 4.
                                            for(int i = selected.size() - 1; i >= 0; i--) {
                                                // Entries can hold false for positions that are no
                                                // longer checked; only the true ones are deleted.
                                                if(selected.valueAt(i)) {
                                                    EMobilePurchaseQuotationVoucher voucher = adapter.getItem(selected.keyAt(i));
                                                    // The row leaves the adapter before the store delete
                                                    // runs; if a store call throws, the loop stops
                                                    // there, the remaining selected vouchers are kept,
                                                    // and the error is shown instead of the success
                                                    // toast.
                                                    adapter.remove(voucher);
                                                    bal.deleteVoucher(cache.getUserId(), voucher.MID, voucher.CompanyID);
                                                }
                                            }
                                            showMessageToast("Selected Purchase Quotations deleted successfully.");
                                        }catch(Exception e){
                                            LogHelper.writeLog(e);
                                            SearchPurchaseQuotationVoucherActivity.this.showMessageBox(e.getMessage());
                                        }
                                    } },
                                    new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();
                                    } });
                            mode.finish();
                            return true;
                        case R.id.sync:
                            selected = adapter.getSelectedIds();
                            // Identifier 0 makes the probe continue with the batch sync; the
                            // probe's doInBackground ignores the three null parameters.
                            new HttpAsyncTask(SearchPurchaseQuotationVoucherActivity.this, 0)
                                    .execute(new String[]{null, null, null});
                            mode.finish();
                            return true;
                        default:
                            return false;
                    }
                }catch(Exception e){
                    LogHelper.writeLog(e);
                    SearchPurchaseQuotationVoucherActivity.this.showMessageBox(e.getMessage());
                    return false;
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false means the menu is not changed when the mode is prepared again.
                return false;
            }
        });
        lstVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    EMobilePurchaseQuotationVoucher voucher = adapter.getItem(position);
                    // openVoucher can still refuse to open the voucher, depending on its lock
                    // value.
                    openVoucher(voucher.MID);
                }catch(Exception e){
                    LogHelper.writeLog(e);
                    SearchPurchaseQuotationVoucherActivity.this.showMessageBox(e.getMessage());
                }
            }
        });
    }

    /**
     * Posts one voucher to the given endpoint, stores the outcome locally, and returns true only
     * when the stored status is not 1. Status 1, together with an error text, is what this method
     * writes on failure. A transport failure (Status -1) or a body that can't be parsed into a
     * response, or parses to null, stores Status 1 with the raw message and returns false;
     * otherwise the voucher returned by the server is stored and its status decides the result.
     */
    private boolean sendDataToServer(String dataService, SyncPurchaseQuotationVoucherRequest request) throws Exception {
        // The token is sent as the second post argument; the connection probe passes null in that
        // slot.
        String userName = buildAuthToken(request.PurchaseQuotationVoucher);
        String strRequest = this.serializeData(request);

        // The timeout is looked up for the full endpoint URL, not just the base service.
        int timeOut = Configuration.getTimeOut(this, dataService);
        HttpResult result = ServiceHelper.doHttpPost(this, timeOut, new String[]{dataService, userName, strRequest});

        SyncPurchaseQuotationVoucherResponse response = null;
        if(result.Status == -1) {
            EMobilePurchaseQuotationVoucher voucher = new EMobilePurchaseQuotationVoucher();
            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = request.PurchaseQuotationVoucher.MID;
            this.updateVoucher(voucher);
            // This always returns false, because the status was set to 1 just above.
            return (voucher.Status != 1);
        }else{
            try {
                // A parse exception and a null result are both handled by the catch below, which
                // builds a failed response around the raw message.
                response = this.deserializeData(result.Message, SyncPurchaseQuotationVoucherResponse.class);
                if (response == null)
                    throw new Exception(result.Message);
            } catch(Exception e) {
                EMobilePurchaseQuotationVoucher voucher = new EMobilePurchaseQuotationVoucher();
                voucher.Status = 1;
                voucher.Error = result.Message;
                voucher.MID = request.PurchaseQuotationVoucher.MID;
                response = new SyncPurchaseQuotationVoucherResponse();
                response.PurchaseQuotationVoucher = voucher;
            }

            this.updateVoucher(response.PurchaseQuotationVoucher);
            return (response.PurchaseQuotationVoucher.Status != 1);
        }
    }

    /**
     * Opens a fresh SyncData for each update and releases it in finally, even when the update
     * throws; the exception is rethrown unchanged. The local bal shadows the activity's field.
     */
    private void updateVoucher(EMobileVoucher voucher) throws Exception {
        SyncData bal = null;
        try{
            bal = new SyncData(this);
            bal.updateVoucher(voucher);
        }catch(Exception e){
            throw e;
        }finally{
            if(bal != null)
                bal.destroy();
        }
    }

    /**
     * Entry point for a row's own menu; any menu id other than sync, delete and error is ignored
     * without a message.
     */
    public void adapterItemMenuClick(int menuId, int position) {
        try {
            switch (menuId) {
                case R.id.sync:
                    this.syncVoucher(position);
                    break;
                case R.id.delete:
                    this.deleteVoucher(position);
                    break;
                case R.id.error:
                    this.showError(position);
                    break;
            }
        }catch(Exception e){
            LogHelper.writeLog(e);
            this.showMessageBox(e.getMessage());
        }
    }

    private void showError(int position){
        EMobilePurchaseQuotationVoucher voucher = adapter.getItem(position);
        // A message is shown only when the stored status is 1; any other status does nothing.
        if(bal.getStatus(voucher.MID) == 1)
            this.showMessageBox(bal.getError(voucher.MID));
    }

    private void syncVoucher(int position) {
        // Single-item sync reuses the shared `selected` with one entry, so
        // HttpAsyncTaskForSyncing1 can read it at index 0; identifier 1 selects that task after
        // the probe.
        selected = new SparseBooleanArray();
        selected.put(position, true);

        new HttpAsyncTask(SearchPurchaseQuotationVoucherActivity.this, 1)
                .execute(new String[]{null, null, null});
    }

    private void deleteVoucher(int position){
        // The voucher is captured when the dialog is shown, so confirming deletes that same object
        // even if the list changes before the user answers.
        final EMobilePurchaseQuotationVoucher voucher = adapter.getItem(position);

        this.showConfirmBox(String.format("Are you sure to delete the Purchase Quotation \"MID-%s\"?", voucher.MID),
                new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {
                    try{
                        adapter.remove(voucher);
                        bal.deleteVoucher(cache.getUserId(), voucher.MID, voucher.CompanyID);
                        showMessageToast(String.format("Purchase Quotation \"MID-%s\" deleted successfully.", voucher.MID));
                    }catch(Exception e){
                        LogHelper.writeLog(e);
                        SearchPurchaseQuotationVoucherActivity.this.showMessageBox(e.getMessage());
                    }
                } },
                new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
                } });
    }

    private void openVoucher(long mid){
        // A lock value of 2 stops the voucher from opening and shows a syncing message; any other
        // value opens the editor.
        if(bal.getLock(mid) == 2){
            this.showMessageBox(String.format("Purchase Quotation \"MID-%s\" is getting synced. Please try opening later.", mid));
            return;
        }

        Intent myIntent = new Intent(this, EditPurchaseQuotationVoucherActivity.class);
        // Both extras are passed as strings, MID as decimal text and FTE as "false".
        myIntent.putExtra("MID", String.valueOf(mid));
        myIntent.putExtra("FTE", String.valueOf(false));
        navigateFromRightToLeft(myIntent, false);
    }

    /**
     * Checks which data service answers before any sync. The result's Key is the reachable base
     * URL, or "" if none is usable, and its Value is the HttpResult or null.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {

        Context context;
        ProgressDialog progressDialog;
        /**
         * Chooses the follow-up after a successful probe: 0 starts the batch sync and 1 the single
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

            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Connecting to server. Please wait...");
            this.progressDialog.setIndeterminate(false);
            // The dialog can't be cancelled, so it blocks the screen until onPostExecute dismisses
            // it.
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx item = null;
            try {
                item = new EKeyValuePairEx();
                TestConnectionRequest request = new TestConnectionRequest();
                // The probe body carries only the console identifier; the post passes no token.
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                String strRequest = serializeData(request);

                String dataService = Configuration.getDataService(SearchPurchaseQuotationVoucherActivity.this, true);
                // This timeout, looked up for the primary's /Test URL, is reused for the secondary
                // attempt below.
                int timeOut = Configuration.getTimeOut(this.context, dataService + "/Test");
                HttpResult result = ServiceHelper.doHttpPost(this.context, timeOut, new String[]{dataService + "/Test", null, strRequest});

                // Status 0 means the primary answered. An invalid-identifier or proxy-timeout code
                // still gives Key "", but the result is kept so onPostExecute can show the
                // server's message.
                if (result.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);
                        if(response == null)
                            response = new TestConnectionResponse();

                        if(response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE){
                            item.Key = "";
                            item.Value = result;
                        }else{
                            item.Key = dataService;
                            item.Value = result;
                        }
                    } catch (JSONException e) {
                        item.Key = "";
                        item.Value = null;
                    }
                } else {
                    // Fall back to the secondary data service
                    dataService = Configuration.getDataService(SearchPurchaseQuotationVoucherActivity.this, false);
                    // The secondary is tried only after the primary returns a non-zero status; a
                    // non-zero status here ends the probe with no service.
                    result = ServiceHelper.doHttpPost(this.context, timeOut, new String[]{dataService + "/Test", null, strRequest});

                    if (result.Status == 0) {
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);
                        if(response == null)
                            response = new TestConnectionResponse();

                        if(response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE){
                            item.Key = "";
                            item.Value = result;
                        }else{
                            item.Key = dataService;
                            item.Value = result;
                        }
                    } else {
                        item.Key = "";
                        item.Value = null;
                    }
                }
            } catch (Exception e) {
                // Any other exception, including one from parsing the secondary's reply, also
                // yields Key "" and a null Value.
                item.Key = "";
                item.Value = null;
            }
            return item;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            // Dismissed before the result is handled, so the dialog doesn't stay up when an error
            // message follows.
            if (this.progressDialog != null && this.progressDialog.isShowing())
                this.progressDialog.dismiss();

            try {
                // An empty Key means no usable service. A null Value gives the generic message;
                // otherwise the stored reply is parsed and its message is thrown so the catch
                // shows it. A reply whose Status is true, or whose code is neither of the two
                // checked ones, shows nothing.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        SearchPurchaseQuotationVoucherActivity.this.showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult dataServiceResult = (HttpResult) result.Value;

                        TestConnectionResponse response = deserializeData(dataServiceResult.Message, TestConnectionResponse.class);
                        if(response == null)
                            response = new TestConnectionResponse();

                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        } else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    // The Key is the base URL; the sync tasks append
                    // "/SyncPurchaseQuotationVoucher" to it.
                    switch (this.identifier) {
                        case 0:
                            new HttpAsyncTaskForSyncing(SearchPurchaseQuotationVoucherActivity.this)
                                    .execute(new String[]{result.Key, null, null});
                            break;
                        case 1:
                            new HttpAsyncTaskForSyncing1(SearchPurchaseQuotationVoucherActivity.this)
                                    .execute(new String[]{result.Key, null, null});
                            break;
                    }
                }
            }catch(Exception e){
                LogHelper.writeLog(e);
                SearchPurchaseQuotationVoucherActivity.this.showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Syncs every checked position in `selected` in the background and reports the number of
     * entries against the number of successes.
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

            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Syncing the data. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            EKeyValuePair ret = null;
            int success = 0;
            // One SyncData instance serves the whole loop and is released after it.
            SyncData bal = new SyncData(SearchPurchaseQuotationVoucherActivity.this);

            // Positions are read from highest to lowest; a voucher that throws is logged and
            // skipped, so the rest are still sent.
            for(int i = selected.size() - 1; i >= 0; i--) {
                if(selected.valueAt(i)) {
                    try {
                        EMobilePurchaseQuotationVoucher voucher = adapter.getItem(selected.keyAt(i));
                        // The adapter row only supplies the MID; the request carries the voucher
                        // as read back from SyncData.
                        voucher = (EMobilePurchaseQuotationVoucher) bal.getVoucher(voucher.MID);
                        SyncPurchaseQuotationVoucherRequest request = new SyncPurchaseQuotationVoucherRequest();
                        request.UserID = voucher.UserID;
                        request.PurchaseQuotationVoucher = voucher;
                        if(sendDataToServer(params[0] + "/SyncPurchaseQuotationVoucher", request))
                            success++;
                    }catch(Exception e){
                        LogHelper.writeLog(e);
                    }
                }
            }

            bal.destroy();

            // Key is the number of entries in `selected`, and Value is the number of sends that
            // returned true; for example, three entries with two successes gives ("3", 2).
            ret = new EKeyValuePair(String.valueOf(selected.size()), success);
            return ret;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (this.progressDialog != null && this.progressDialog.isShowing())
                this.progressDialog.dismiss();

            try {
                // Matching counts give the success message and anything else the partial one. The
                // search is then re-run from the filter text to refresh the list, which does
                // nothing if the filter is now empty.
                if(Integer.parseInt(result.Key) == Integer.parseInt(result.Value.toString()))
                    SearchPurchaseQuotationVoucherActivity.this.showMessageBox("Selected Purchase Quotations synced successfully.");
                else
                    SearchPurchaseQuotationVoucherActivity.this.showMessageBox("Some of the selected Purchase Quotations could not be synced.");
                SearchPurchaseQuotationVoucherActivity.this.loadVouchers();
            }catch(Exception e){
                LogHelper.writeLog(e);
                SearchPurchaseQuotationVoucherActivity.this.showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Syncs the single position placed in `selected` by syncVoucher. The result is null when that
     * entry is false or anything throws, and a (MID, Boolean) pair otherwise.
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

            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Syncing the data. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            EKeyValuePair ret = null;
            boolean result = false;
            SyncData bal = new SyncData(SearchPurchaseQuotationVoucherActivity.this);

            // Only index 0 is read; syncVoucher puts exactly one entry there.
            if(selected.valueAt(0)) {
                try{
                    EMobilePurchaseQuotationVoucher item = adapter.getItem(selected.keyAt(0));
                    EMobilePurchaseQuotationVoucher voucher = (EMobilePurchaseQuotationVoucher) bal.getVoucher(item.MID);
                    SyncPurchaseQuotationVoucherRequest request = new SyncPurchaseQuotationVoucherRequest();
                    request.UserID = voucher.UserID;
                    request.PurchaseQuotationVoucher = voucher;
                    result = sendDataToServer(params[0] + "/SyncPurchaseQuotationVoucher", request);
                    // Key is the MID as text and Value the Boolean returned by sendDataToServer,
                    // both used in the messages below.
                    ret = new EKeyValuePair(String.valueOf(item.MID), result);
                }catch(Exception e){
                    LogHelper.writeLog(e);
                }
            }

            bal.destroy();
            return ret;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (this.progressDialog != null && this.progressDialog.isShowing())
                this.progressDialog.dismiss();

            try {
                // A null result covers both a false entry and an exception during the send. Unlike
                // the batch task, this one does not reload the list afterwards.
                if(result == null)
                    SearchPurchaseQuotationVoucherActivity.this.showMessageBox("Could not perform the operation.");
                else if((Boolean)result.Value)
                    SearchPurchaseQuotationVoucherActivity.this.showMessageBox(String.format("Purchase Quotation \"MID-%s\" synced successfully.", result.Key));
                else
                    SearchPurchaseQuotationVoucherActivity.this.showMessageBox(String.format("Purchase Quotation \"MID-%s\" could not be synced.", result.Key));
            }catch(Exception e){
                LogHelper.writeLog(e);
                SearchPurchaseQuotationVoucherActivity.this.showMessageBox(e.getMessage());
            }
        }
    }
}
