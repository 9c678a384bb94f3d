/*
 * Lists the current user's stored purchase quotation vouchers, filtered by sync status and sorted
 * by the Asc or Desc spinner, and shows their count and summed Amount. Rows can be opened for
 * editing, deleted after confirmation, or sent to the server, either one at a time from a row menu
 * or in batches through a long-press multi-select action mode. Every sync first runs HttpAsyncTask
 * to find a data service that answers, then hands its base URL to HttpAsyncTaskForSyncing for a
 * batch or HttpAsyncTaskForSyncing1 for a single row. Those tasks post each voucher through
 * sendDataToServer, which stores the server's verdict through SyncData. The field selected carries
 * the chosen adapter positions from the UI into those tasks and dialogs.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import business.Configuration;
import business.MobilePurchaseQuotationVoucher;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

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

/**
 * onCreate binds the views and calls loadData, whose spinner adapters lead to the first
 * loadVouchers through the shared selection listener; onDestroy releases bal.
 */
public class ListPurchaseQuotationVoucherActivity extends ActivityBase {

    /**
     * Business object used for listing and deleting vouchers and for reading a voucher's lock,
     * status and error; it is created in loadData and released in onDestroy, so it is still null
     * if onCreate failed before loadData.
     */
    MobilePurchaseQuotationVoucher bal;

    Spinner spnFilter;
    Spinner spnSort;
    ImageView btnRefresh;
    TextView lblCount;
    TextView lblTotal;
    ListViewEx lstVouchers;

    PurchaseQuotationVoucherAdapter adapter;
    /**
     * Adapter positions picked for sync or delete, each mapped to its checked flag; it is written
     * just before a task starts or a confirm dialog opens, and read later by them, so its
     * positions refer to the list as it was when picked.
     */
    SparseBooleanArray selected;

    /**
     * Both spinners share this listener, so changing either the status filter or the sort order
     * rebuilds the whole list; errors are logged and shown rather than thrown.
     */
    AdapterView.OnItemSelectedListener spnFilterSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
            try {
                loadVouchers();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                ListPurchaseQuotationVoucherActivity.this.showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Re-queries the list with the current filter and sort values.
     */
    View.OnClickListener btnRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                loadVouchers();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                ListPurchaseQuotationVoucherActivity.this.showMessageBox(ex.getMessage());
            }
        }
    };

    @Override
    public void onDestroy() {
        try {
            // bal is released after the base teardown; the null check covers an onCreate that
            // threw before loadData created it.
            super.onDestroy();

            if (bal != null) {
                bal.destroy();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            ListPurchaseQuotationVoucherActivity.this.showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed to close() from ActivityBase rather than to the platform default.
        close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_list_purchase_quotation_voucher_screen);

            loadAds(findViewById(R.id.adContainer), R.string.list_sale_order_voucher_ad_unit_id, AdSize.SMART_BANNER);

            // The listeners are attached before loadData sets the spinner adapters, so the initial
            // selections also lead to a list load.
            spnFilter = (Spinner) findViewById(R.id.spnFilter);
            spnFilter.setOnItemSelectedListener(spnFilterSelectedListener);
            spnSort = (Spinner) findViewById(R.id.spnSort);
            spnSort.setOnItemSelectedListener(spnFilterSelectedListener);
            btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
            btnRefresh.setOnClickListener(btnRefreshClickListener);
            lblCount = (TextView) findViewById(R.id.lblCount);
            lblTotal = (TextView) findViewById(R.id.lblTotal);
            lstVouchers = (ListViewEx) findViewById(R.id.lstVouchers);

            this.loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            ListPurchaseQuotationVoucherActivity.this.showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        // bal must exist before the spinner adapters are set, because selection callbacks go
        // straight to loadVouchers and listVoucher.
        this.bal = new MobilePurchaseQuotationVoucher(this);

        loadFilters();
        loadSorts();
    }

    private void loadFilters() {
        // The keys 0, 1 and 2 are parsed into the status byte handed to listVoucher, so their
        // values must match the stored voucher status; 1 is also the status that sendDataToServer
        // writes on failure.
        List<EKeyValuePair> items = new ArrayList<EKeyValuePair>();
        items.add(new EKeyValuePair(String.valueOf(0), "New Purchase Quotations"));
        items.add(new EKeyValuePair(String.valueOf(1), "Failed Purchase Quotations"));
        items.add(new EKeyValuePair(String.valueOf(2), "Synced Purchase Quotations"));

        ArrayAdapter<EKeyValuePair> adapter = new ArrayAdapter<EKeyValuePair>(this, R.layout.gen_spinner_item, items);
        this.spnFilter.setAdapter(adapter);
    }

    private void loadSorts() {
        // Key is passed unchanged as the sort argument of listVoucher.
        List<EKeyValuePair> items = new ArrayList<EKeyValuePair>();
        items.add(new EKeyValuePair("Asc", "Asc"));
        items.add(new EKeyValuePair("Desc","Desc"));

        ArrayAdapter<EKeyValuePair> adapter = new ArrayAdapter<EKeyValuePair>(this, R.layout.gen_spinner_item, items);
        this.spnSort.setAdapter(adapter);
    }

    /**
     * Reads both spinners and does nothing while either has no selection; for example, a filter
     * key of "1" becomes status byte 1 for the user id from cache.
     */
    private void loadVouchers() throws Exception {
        EKeyValuePair filter = (EKeyValuePair) this.spnFilter.getSelectedItem();
        EKeyValuePair sort = (EKeyValuePair) this.spnSort.getSelectedItem();

        if (filter != null && sort != null) {
            this.loadVouchers(this.cache.getUserId(), Byte.parseByte(filter.Key), sort.Key);
        }
    }

    /**
     * Rebuilds the list from scratch; a null result is treated as an empty list, which gives a
     * count of 0 and a total of 0.0.
     */
    private void loadVouchers(long UserID, byte status, String sort) throws Exception {
        List<EMobilePurchaseQuotationVoucher> vouchers = bal.listVoucher(UserID, status, sort);

        if (vouchers == null) {
            vouchers = new ArrayList<EMobilePurchaseQuotationVoucher>();
        }

        double total = 0;

        // Example: amounts of 100.5 and 200 give lblCount "2" and lblTotal "300.5".
        for (EMobilePurchaseQuotationVoucher voucher : vouchers) {
            total += voucher.Amount;
        }

        this.lblCount.setText(String.valueOf(vouchers.size()));
        this.lblTotal.setText(String.valueOf(total));

        // Every load installs a fresh adapter and fresh listeners, so selection state held by the
        // previous adapter is not carried over.
        this.adapter = new PurchaseQuotationVoucherAdapter(this, this.lstVouchers, vouchers);
        this.lstVouchers.setAdapter(this.adapter);
        // Modal multiple choice starts the contextual action bar on long press and reports check
        // changes to the listener below.
        this.lstVouchers.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        this.lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener(){

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title counts the checked rows from the list view itself, while the adapter's
                // own selection is toggled at the same position; the sync and delete actions read
                // the selection from the adapter.
                mode.setTitle(ListPurchaseQuotationVoucherActivity.this.lstVouchers.getCheckedItemCount() + " items(s) selected");
                ListPurchaseQuotationVoucherActivity.this.adapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode actionMode) {
                // Calls removeSelection on the adapter whenever the mode ends, including through
                // the finish() calls below.
                ListPurchaseQuotationVoucherActivity.this.adapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(android.view.ActionMode actionMode, Menu menu) {
                // This menu supplies the sync and delete items handled in onActionItemClicked.
                actionMode.getMenuInflater().inflate(R.menu.voucher_list_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode actionMode, Menu menu) {
                // Returning false tells the framework that the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode actionMode, MenuItem menuItem) {
                try {
                    switch (menuItem.getItemId()) {
                        case R.id.sync:
                            // The selection is read into selected before actionMode.finish(),
                            // because finishing runs onDestroyActionMode, which calls
                            // removeSelection.
                            ListPurchaseQuotationVoucherActivity.this.selected = ListPurchaseQuotationVoucherActivity.this.adapter.getSelectedIds();
                            // HttpAsyncTask does not read these three params; it finds the base
                            // URL itself, and identifier 0 later picks the batch task.
                            new HttpAsyncTask(ListPurchaseQuotationVoucherActivity.this, 0).execute(new String[]{null, null, null});
                            actionMode.finish();
                            return true;
                        case R.id.delete:
                            ListPurchaseQuotationVoucherActivity.this.selected = ListPurchaseQuotationVoucherActivity.this.adapter.getSelectedIds();
                            // The action mode closes right after the confirm box is requested; the
                            // deletion itself runs in the positive listener, working from the
                            // selected snapshot.
                            ListPurchaseQuotationVoucherActivity.this.showConfirmBox("Are you sure to delete the selected Purchase Quotations?",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            try {
                                                // SparseBooleanArray keeps its keys in ascending
                                                // order, so walking from the end removes the highest
                                                // positions first and lower positions still point at
                                                // the right rows. Example: with positions 1 and 3
                                                // checked, row 3 goes before row 1, so row 1 has not
                                                // shifted.
                                                for (int i = ListPurchaseQuotationVoucherActivity.this.selected.size() - 1; i >= 0; i--) {
                                                    // Entries whose flag is false are skipped.
                                                    if (ListPurchaseQuotationVoucherActivity.this.selected.valueAt(i)) {
                                                        EMobilePurchaseQuotationVoucher selectedItem = ListPurchaseQuotationVoucherActivity.this.adapter.getItem(ListPurchaseQuotationVoucherActivity.this.selected.keyAt(i));
                                                        ListPurchaseQuotationVoucherActivity.this.adapter.remove(selectedItem);
                                                        // The row leaves the adapter before deleteVoucher
                                                        // runs; if a delete throws, the rows still left in
                                                        // the loop are not processed and the error is shown.
                                                        ListPurchaseQuotationVoucherActivity.this.bal.deleteVoucher(ListPurchaseQuotationVoucherActivity.this.cache.getUserId(), selectedItem.MID, selectedItem.CompanyID);
                                                    }
                                                }

                                                ListPurchaseQuotationVoucherActivity.this.showMessageToast("Selected Purchase Quotations deleted successfully.");
                                            } catch (Exception ex) {
                                                LogHelper.writeLog(ex);
                                                ListPurchaseQuotationVoucherActivity.this.showMessageBox(ex.getMessage());
                                            }
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Cancel only closes the dialog, and nothing is
                                            // deleted.
                                            dialog.cancel();
                                        }
                                    });
                            actionMode.finish();
                            return true;
                        // Any other menu id is reported as not handled.
                        default:
                            return false;
                    }
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    ListPurchaseQuotationVoucherActivity.this.showMessageBox(ex.getMessage());
                    return false;
                }
            }
        });
        // A plain tap opens the voucher by its MID; it does not check the row.
        this.lstVouchers.setOnItemClickListener(new ListView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    EMobilePurchaseQuotationVoucher voucher = ListPurchaseQuotationVoucherActivity.this.adapter.getItem(position);
                    ListPurchaseQuotationVoucherActivity.this.openVoucher(voucher.MID);
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    ListPurchaseQuotationVoucherActivity.this.showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Posts one voucher to the base URL plus /SyncPurchaseQuotationVoucher and records the outcome
     * locally through updateVoucher, returning true only when the stored status is not 1. The auth
     * token is built from the voucher, and the timeout is looked up for this exact URI.
     */
    private boolean sendDataToServer(String baseUrl, SyncPurchaseQuotationVoucherRequest request) throws Exception {
        boolean success = true;
        String uri = baseUrl + "/SyncPurchaseQuotationVoucher";
        String authToken = this.buildAuthToken(request.PurchaseQuotationVoucher);
        String postData = this.serializeData(request);
        int httpTimeout = Configuration.getTimeOut(this, uri);

        // doHttpPost takes the URI, the auth token and the body in that order.
        HttpResult result = ServiceHelper.doHttpPost(this, httpTimeout, new String[] { uri, authToken, postData });

        // A status of -1 from the HTTP helper is handled as no usable reply: a bare voucher
        // holding only MID, status 1 and the helper's message as Error is written, which places
        // the row under the Failed filter.
        if (result.Status == -1) {
            EMobilePurchaseQuotationVoucher voucher = new EMobilePurchaseQuotationVoucher();

            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = request.PurchaseQuotationVoucher.MID;

            this.updateVoucher(voucher);
            // Status was just set to 1, so this branch always returns false.
            success = voucher.Status == 1 ? false : true;
        } else {
            // Any other HTTP status is parsed as the server's response, and the voucher inside it
            // carries the status and error that the server set.
            SyncPurchaseQuotationVoucherResponse response = null;

            try {
                response = (SyncPurchaseQuotationVoucherResponse) this.deserializeData(result.Message, SyncPurchaseQuotationVoucherResponse.class);
                // A null parse result is turned into an exception so that it takes the same path
                // as a parse failure.
                if (response == null)
                    throw new Exception(result.Message);
            } catch (Exception ex) {
                // A body that cannot be parsed becomes a failure record of the same shape as
                // above, with the raw body as Error.
                EMobilePurchaseQuotationVoucher voucher = new EMobilePurchaseQuotationVoucher();

                voucher.Status = 1;
                voucher.Error = result.Message;
                voucher.MID = request.PurchaseQuotationVoucher.MID;

                response = new SyncPurchaseQuotationVoucherResponse();
                response.PurchaseQuotationVoucher = voucher;
            }

            // The voucher returned by the server is what gets stored, not the one sent; success
            // means its Status is anything other than 1, so 2, for example, counts as synced.
            this.updateVoucher(response.PurchaseQuotationVoucher);
            success = response.PurchaseQuotationVoucher.Status == 1 ? false : true;
        }

        return success;
    }

    /**
     * Opens a short-lived SyncData for a single write and releases it in finally, so a failing
     * update still frees it while the exception still reaches the caller.
     */
    private void updateVoucher(EMobileVoucher voucher) throws Exception {
        SyncData bal = null;

        try {
            bal = new SyncData(this);
            bal.updateVoucher(voucher);
        } finally {
            if (bal != null) {
                bal.destroy();
                bal = null;
            }
        }
    }

    /**
     * Dispatches a menu item id chosen for the row at position; ids other than sync, error and
     * delete do nothing, and any error is logged and shown.
     */
    public void adapterItemMenuClick(int itemId, int position) {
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
        } catch(Exception ex) {
            LogHelper.writeLog(ex);
            ListPurchaseQuotationVoucherActivity.this.showMessageBox(ex.getMessage());
        }
    }

    /**
     * Shows the stored error only when the stored status for that MID is 1, and does nothing for
     * other statuses; both values are read from bal by MID, not from the row object.
     */
    private void showError(int position) {
        EMobilePurchaseQuotationVoucher voucher = this.adapter.getItem(position);

        if (this.bal.getStatus(voucher.MID) == 1) {
            this.showMessageBox(this.bal.getError(voucher.MID));
        }
    }

    /**
     * Builds a one-entry selection so that the single-sync task can read the same selected field;
     * identifier 1 makes HttpAsyncTask start HttpAsyncTaskForSyncing1 after the connection test.
     */
    private void syncVoucher(int position) {
        this.selected = new SparseBooleanArray();
        this.selected.put(position, true);

        new HttpAsyncTask(this, 1).execute(new String[] { null, null, null });
    }

    private void deleteVoucher(int position) {
        // final so that the dialog listener uses the row captured when the menu was used.
        final EMobilePurchaseQuotationVoucher voucher = this.adapter.getItem(position);

        this.showConfirmBox(String.format("Are you sure to delete the Purchase Quotation \"MID-%s\"?", voucher.MID), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // Removes the row from the list, then deletes it for the current user and
                    // company; the toast appears only if both steps succeed.
                    ListPurchaseQuotationVoucherActivity.this.adapter.remove(voucher);
                    ListPurchaseQuotationVoucherActivity.this.bal.deleteVoucher(ListPurchaseQuotationVoucherActivity.this.cache.getUserId(), voucher.MID, voucher.CompanyID);
                    ListPurchaseQuotationVoucherActivity.this.showMessageToast(String.format("Purchase Quotation \"MID-%s\" deleted successfully.", voucher.MID));
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    ListPurchaseQuotationVoucherActivity.this.showMessageBox(ex.getMessage());
                }
            }
        },
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
    }

    private void openVoucher(long MID) {
        // A lock value of 2 blocks opening and shows a message; any other value opens the editor.
        byte lock = this.bal.getLock(MID);

        if (lock == 2) {
            this.showMessageBox(String.format("Purchase Quotation \"MID-%s\" is getting synced. Please try opening later.", MID));
        } else {
            Intent i = new Intent(this, EditPurchaseQuotationVoucherActivity.class);
            // Both extras are sent as strings, so MID arrives as text such as "42" and FTE as
            // "false".
            i.putExtra("MID", String.valueOf(MID));
            i.putExtra("FTE", String.valueOf(false));
            this.navigateFromRightToLeft(i, false);
        }
    }

    /**
     * Batch sync, started by HttpAsyncTask with identifier 0, which passes the tested base URL as
     * params[0]. It posts each checked voucher in turn and reports how many came back as synced.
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

            // The user cannot dismiss the dialog, so the screen stays blocked until onPostExecute.
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Syncing the data. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            EMobilePurchaseQuotationVoucher voucher = null;
            EMobilePurchaseQuotationVoucher selectedItem = null;
            SyncData bal = null;
            SyncPurchaseQuotationVoucherRequest request = null;
            boolean success = true;
            EKeyValuePair pair = null;
            int synced = 0;

            // One SyncData serves every voucher in the batch and is released after the loop.
            bal = new SyncData(ListPurchaseQuotationVoucherActivity.this);

            // Walks selected from the highest position down; a failure on one voucher is logged,
            // and the loop moves on to the next.
            for (int i = ListPurchaseQuotationVoucherActivity.this.selected.size() - 1; i >= 0; i--) {
                if (ListPurchaseQuotationVoucherActivity.this.selected.valueAt(i)) {
                    try {
                        selectedItem = ListPurchaseQuotationVoucherActivity.this.adapter.getItem(ListPurchaseQuotationVoucherActivity.this.selected.keyAt(i));
                        // The full voucher is reloaded from SyncData by the row's MID, so the
                        // request carries the stored data rather than the list row.
                        voucher = (EMobilePurchaseQuotationVoucher) bal.getVoucher(selectedItem.MID);

                        request = new SyncPurchaseQuotationVoucherRequest();
                        request.UserID = voucher.UserID;
                        request.PurchaseQuotationVoucher = voucher;

                        success = ListPurchaseQuotationVoucherActivity.this.sendDataToServer(params[0], request);

                        if (success) {
                            synced++;
                        }
                    } catch (Exception ex) {
                        LogHelper.writeLog(ex);
                    }
                }
            }

            // Key is the number of entries in selected and Value is the number synced; for
            // example, 3 selected with 2 synced gives ("3", 2).
            pair = new EKeyValuePair(String.valueOf(ListPurchaseQuotationVoucherActivity.this.selected.size()), synced);

            bal.destroy();
            return pair;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            try {
                // Success is reported only when the two counts match as integers, so ("3", 2)
                // reports failure.
                if (Integer.parseInt(result.Key) == Integer.parseInt(result.Value.toString())) {
                    ListPurchaseQuotationVoucherActivity.this.showMessageBox("Selected Purchase Quotations synced successfully.");
                } else {
                    ListPurchaseQuotationVoucherActivity.this.showMessageBox("Selected Purchase Quotations could not be synced.");
                }

                // The list is reloaded in both cases so that vouchers move to the filter that
                // matches their new status.
                ListPurchaseQuotationVoucherActivity.this.loadVouchers();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                ListPurchaseQuotationVoucherActivity.this.showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Single sync, started by HttpAsyncTask with identifier 1. It looks only at the first entry of
     * selected, which syncVoucher sets, and returns the pair (MID, success), or null if nothing
     * was sent.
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
            EMobilePurchaseQuotationVoucher voucher = null;
            EMobilePurchaseQuotationVoucher selectedItem = null;
            SyncData bal = null;
            SyncPurchaseQuotationVoucherRequest request = null;
            boolean success = true;
            EKeyValuePair pair = null;

            bal = new SyncData(ListPurchaseQuotationVoucherActivity.this);

            // Uses index 0 only, because syncVoucher always puts exactly one true entry.
            if (ListPurchaseQuotationVoucherActivity.this.selected.valueAt(0)) {
                try {
                    selectedItem = ListPurchaseQuotationVoucherActivity.this.adapter.getItem(ListPurchaseQuotationVoucherActivity.this.selected.keyAt(0));
                    voucher = (EMobilePurchaseQuotationVoucher) bal.getVoucher(selectedItem.MID);

                    request = new SyncPurchaseQuotationVoucherRequest();
                    request.UserID = voucher.UserID;
                    request.PurchaseQuotationVoucher = voucher;

                    success = ListPurchaseQuotationVoucherActivity.this.sendDataToServer(params[0], request);
                    // pair is created only after the post returns, so an exception leaves it null
                    // and onPostExecute shows the generic failure.
                    pair = new EKeyValuePair(String.valueOf(selectedItem.MID), success);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                }
            }

            bal.destroy();
            return pair;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            try {
                if (result == null) {
                    ListPurchaseQuotationVoucherActivity.this.showMessageBox("Could not perform the operation.");
                } else {
                    // The list is not reloaded here; instead the current filter decides whether
                    // the row still belongs on screen.
                    boolean success = (Boolean) result.Value;
                    EKeyValuePair selectedItem = (EKeyValuePair) ListPurchaseQuotationVoucherActivity.this.spnFilter.getSelectedItem();

                    if (success) {
                        ListPurchaseQuotationVoucherActivity.this.showMessageBox(String.format(
                                "Purchase Quotation \"MID-%s\" synced successfully.", result.Key));

                        // After a success the voucher no longer fits the New or Failed views, so
                        // it is removed there and kept in the Synced view.
                        switch (Byte.parseByte(selectedItem.Key)) {
                            case 0: //new
                                //remove the newly synced voucher from the list
                                ListPurchaseQuotationVoucherActivity.this.adapter.remove(ListPurchaseQuotationVoucherActivity.this.selected.keyAt(0));
                                break;
                            case 1: //failed
                                //remove the newly synced voucher from the list
                                ListPurchaseQuotationVoucherActivity.this.adapter.remove(ListPurchaseQuotationVoucherActivity.this.selected.keyAt(0));
                                break;
                            case 2: //synced
                                break;
                        }
                    } else {
                        ListPurchaseQuotationVoucherActivity.this.showMessageBox(String.format(
                                "Purchase Quotation \"MID-%s\" could not be synced.", result.Key));

                        // After a failure the voucher is removed from the New and Synced views,
                        // but it stays in the Failed view, where its status 1 now places it.
                        switch (Byte.parseByte(selectedItem.Key)) {
                            case 0: //new
                                //remove the newly failed voucher from the list
                                ListPurchaseQuotationVoucherActivity.this.adapter.remove(ListPurchaseQuotationVoucherActivity.this.selected.keyAt(0));
                                break;
                            case 1: //failed
                                break;
                            case 2: //synced
                                //remove the newly failed voucher from the list
                                ListPurchaseQuotationVoucherActivity.this.adapter.remove(ListPurchaseQuotationVoucherActivity.this.selected.keyAt(0));
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                ListPurchaseQuotationVoucherActivity.this.showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Connection test run before every sync. It posts the console identifier to /Test on the
     * primary data service and, if that post does not return status 0, on the secondary one.
     * identifier picks the sync task that follows: 0 for a batch, 1 for a single row.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {

        int identifier = 0;
        Context context;
        ProgressDialog progressDialog;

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
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            // Key holds the working base URL, or empty text on failure; Value holds the HttpResult
            // when the server answered with an invalid-identifier or proxy-timeout code, and is
            // null for other failures.
            EKeyValuePairEx result = null;

            try {
                result = new EKeyValuePairEx();
                TestConnectionRequest request = new TestConnectionRequest();
                TestConnectionResponse response = null;

                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);

                String uri = null;
                String postData = ListPurchaseQuotationVoucherActivity.this.serializeData(request);

                uri = Configuration.getDataService(ListPurchaseQuotationVoucherActivity.this, true);
                // The timeout is looked up for the primary /Test URI and reused for the fallback
                // post.
                int httpTimeout = Configuration.getTimeOut(this.context, uri + "/Test");

                HttpResult httpResult = ServiceHelper.doHttpPost(this.context, httpTimeout, new String[] { uri + "/Test", null, postData });

                if (httpResult.Status == 0) {
                    try {
                        response = (TestConnectionResponse) ListPurchaseQuotationVoucherActivity.this.deserializeData(httpResult.Message, TestConnectionResponse.class);

                        if (response == null) {
                            response = new TestConnectionResponse();
                        }

                        // These two codes mean the server answered but refused; Key stays empty,
                        // and the raw reply is kept so that onPostExecute can show the server's
                        // message.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = uri;
                            result.Value = httpResult;
                        }
                    } catch (JSONException e) {
                        // A primary reply that cannot be parsed counts as no connection and does
                        // not try the secondary service.
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    // fall back to the secondary data service
                    uri = Configuration.getDataService(ListPurchaseQuotationVoucherActivity.this, false);
                    httpResult = ServiceHelper.doHttpPost(this.context, httpTimeout, new String[] { uri + "/Test", null, postData });

                    // The fallback applies the same code checks; a non-zero status here as well
                    // means no connection.
                    if (httpResult.Status == 0) {
                        response = (TestConnectionResponse) ListPurchaseQuotationVoucherActivity.this.deserializeData(httpResult.Message, TestConnectionResponse.class);

                        if (response == null) {
                            response = new TestConnectionResponse();
                        }

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = uri;
                            result.Value = httpResult;
                        }
                    } else {
                        result.Key = "";
                        result.Value = null;
                    }
                }
            } catch(Exception ex) {
                // Any other error, including a failed parse of the fallback reply, becomes the
                // no-connection result.
                result.Key = "";
                result.Value = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            try {
                // An empty Key means failure: a null Value means neither service answered;
                // otherwise the reply is parsed again and its message is thrown, so the catch
                // below displays it.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        ListPurchaseQuotationVoucherActivity.this.showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) result.Value;
                        TestConnectionResponse response = (TestConnectionResponse) ListPurchaseQuotationVoucherActivity.this.deserializeData(httpResult.Message, TestConnectionResponse.class);

                        if (response == null) {
                            response = new TestConnectionResponse();
                        }

                        // The message is shown only when Status is false and the code is one of
                        // the two refusal codes; other replies reaching this branch show nothing.
                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        } else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    // A non-empty Key is the base URL handed as params[0] to the sync task that
                    // identifier selects; any other identifier value starts nothing.
                    switch (this.identifier) {
                        case 0:
                            new HttpAsyncTaskForSyncing(ListPurchaseQuotationVoucherActivity.this).execute(new String[] { result.Key, null, null });
                            break;
                        case 1:
                            new HttpAsyncTaskForSyncing1(ListPurchaseQuotationVoucherActivity.this).execute(new String[] { result.Key, null, null });
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                ListPurchaseQuotationVoucherActivity.this.showMessageBox(ex.getMessage());
            }
        }
    }
}
