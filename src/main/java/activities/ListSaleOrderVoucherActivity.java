/*
 * Shows the signed-in user's locally stored sales order vouchers in a list that can be filtered by
 * state (new, failed, synced) and sorted ascending or descending, with a count and an amount total
 * above it. Changing either spinner or tapping refresh reloads the list through
 * MobileSaleOrderVoucher, and tapping a row opens it for editing unless it is locked for syncing.
 * Rows can be deleted or synced one at a time from a row menu, or in bulk through a multi-select
 * action mode; both paths store their choice in the shared selected array. Syncing first runs
 * HttpAsyncTask to find a data service that answers. It then passes that address to the batch or
 * single-row sync task, which posts each voucher and records the server's result locally through
 * SyncData.
 */
package activities;

import adapters.SaleOrderVoucherAdapter;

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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import business.Configuration;
import business.MobileSaleOrderVoucher;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileSaleOrderVoucher;
import entities.EMobileVoucher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncSaleOrderVoucherRequest;
import requests.TestConnectionRequest;

import responses.SyncSaleOrderVoucherResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

/**
 * Extends ActivityBase, which supplies the helpers used throughout: the user cache, message and
 * confirm boxes, JSON serialization, auth token building and navigation.
 */
public class ListSaleOrderVoucherActivity extends ActivityBase {
    /**
     * Data access for the list, created in loadData and released in onDestroy; it serves listing,
     * deleting, and lock, status and error lookups.
     */
    MobileSaleOrderVoucher bal;
    Spinner spnFilter;
    Spinner spnSort;
    ImageView btnRefresh;
    TextView lblCount;
    TextView lblTotal;
    ListViewEx lstVouchers;

    /**
     * Replaced on every loadVouchers call; the menu handlers and sync tasks read this field, so
     * they act on whatever list was loaded last.
     */
    SaleOrderVoucherAdapter adapter;
    /**
     * Positions chosen for deletion or syncing, keyed by list position with true for chosen rows;
     * it is set just before a delete or sync so the confirm handler and the sync tasks can read it
     * later.
     */
    SparseBooleanArray selected;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            // bal is still null when onCreate failed before loadData ran, hence the check.
            if (bal != null)
                bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the base class's close() instead of the default back handling.
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_list_sale_order_voucher_screen);
            super.loadAds(findViewById(R.id.adContainer), R.string.list_sale_order_voucher_ad_unit_id, AdSize.SMART_BANNER);

            spnFilter = (Spinner) findViewById(R.id.spnFilter);
            spnFilter.setOnItemSelectedListener(spnFilterSelectedListener);

            spnSort = (Spinner) findViewById(R.id.spnSort);
            // The sort spinner shares the filter listener, so a change to either one reloads the
            // list with both current values.
            spnSort.setOnItemSelectedListener(spnFilterSelectedListener);

            btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
            btnRefresh.setOnClickListener(btnRefreshClickListener);

            lblCount = (TextView) findViewById(R.id.lblCount);
            lblTotal = (TextView) findViewById(R.id.lblTotal);
            lstVouchers = (ListViewEx) findViewById(R.id.lstVouchers);

            // The list itself is not loaded here; loadVouchers runs when the spinners report a
            // selection.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    AdapterView.OnItemSelectedListener spnFilterSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {
                loadVouchers();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    View.OnClickListener btnRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Refresh reruns the query with the current filter and sort without touching the
                // spinners.
                loadVouchers();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    private void loadData() throws Exception {
        // Must be created before the spinner adapters are set, because a spinner selection reaches
        // loadVouchers, which uses bal.
        bal = new MobileSaleOrderVoucher(this);

        loadFilters();
        loadSorts();
    }

    private void loadFilters() {
        List<EKeyValuePair> filters = new ArrayList<>();
        // Keys are the byte values as strings ("0", "1", "2"). loadVouchers parses them back with
        // Byte.parseByte, and HttpAsyncTaskForSyncing1 switches on them, so their order and values
        // must stay in step.
        filters.add(new EKeyValuePair(String.valueOf((byte) 0), "New Sales Orders"));
        filters.add(new EKeyValuePair(String.valueOf((byte) 1), "Failed Sales Orders"));
        filters.add(new EKeyValuePair(String.valueOf((byte) 2), "Synced Sales Orders"));

        ArrayAdapter<EKeyValuePair> dataAdapter = new ArrayAdapter<EKeyValuePair>(this, R.layout.gen_spinner_item, filters);
        spnFilter.setAdapter(dataAdapter);
    }

    private void loadSorts() {
        List<EKeyValuePair> sorts = new ArrayList<>();
        // The key string is passed unchanged to listVoucher as the sort order.
        sorts.add(new EKeyValuePair("Asc", "Asc"));
        sorts.add(new EKeyValuePair("Desc", "Desc"));

        ArrayAdapter<EKeyValuePair> dataAdapter = new ArrayAdapter<EKeyValuePair>(this, R.layout.gen_spinner_item, sorts);
        spnSort.setAdapter(dataAdapter);
    }

    private void loadVouchers() throws Exception {
        EKeyValuePair filterItem = (EKeyValuePair) spnFilter.getSelectedItem();
        EKeyValuePair sortItem = (EKeyValuePair) spnSort.getSelectedItem();
        // If either spinner has no selection, for example because its adapter is empty, nothing is
        // loaded and the labels keep their old values.
        if (filterItem == null || sortItem == null)
            return;

        // Example: choosing "Failed Sales Orders" and "Desc" calls loadVouchers(userId, 1,
        // "Desc").
        loadVouchers(cache.getUserId(), Byte.parseByte(filterItem.Key), sortItem.Key);
    }

    private void loadVouchers(long userID, byte filter, String sort) throws Exception {
        // A null result is treated as an empty list, so the count shows 0 and the total shows 0.0.
        List<EMobileSaleOrderVoucher> data = bal.listVoucher(userID, filter, sort);
        if (data == null)
            data = new ArrayList<>();

        // Example: amounts 10.5 and 4.5 give a count of "2" and a total of "15.0"; the total uses
        // Double's default text form, with no rounding.
        double totalAmount = 0;
        for (EMobileSaleOrderVoucher d : data)
            totalAmount += d.Amount;

        lblCount.setText(String.valueOf(data.size()));
        lblTotal.setText(String.valueOf(totalAmount));

        // A new adapter and a new set of listeners are installed on every reload, discarding the
        // old adapter along with its selection state.
        adapter = new SaleOrderVoucherAdapter(this, lstVouchers, data);
        lstVouchers.setAdapter(adapter);
        // Modal multiple choice starts the contextual action mode on long-press and reports each
        // check to the listener below.
        lstVouchers.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title uses the list's own checked count, while the adapter keeps a separate
                // toggled set that getSelectedIds later returns; both change on each check event.
                final int checkedCount = lstVouchers.getCheckedItemCount();
                mode.setTitle(checkedCount + " items(s) selected");

                adapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_list_action_menu, menu);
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
                        case R.id.delete:
                            // The selection is saved before mode.finish(), because finishing calls
                            // onDestroyActionMode, which calls adapter.removeSelection().
                            selected = adapter.getSelectedIds();

                            // The confirm box does not block: mode.finish() below runs at once,
                            // and the deletion happens later in the positive handler, using the
                            // saved selection.
                            ListSaleOrderVoucherActivity.this.showConfirmBox("Are you sure to delete the selected Sales Order(s)?", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // Walking from the last key down removes higher
                                                // positions first, so the lower keys still point at
                                                // the same rows. Example: with rows 1 and 3 chosen,
                                                // row 3 is removed first and row 1 has not moved.
                                                for (int i = (selected.size() - 1); i >= 0; i--) {
                                                    if (selected.valueAt(i)) {
                                                        EMobileSaleOrderVoucher voucher = adapter.getItem(selected.keyAt(i));
                                                        // The row leaves the list before the store delete;
                                                        // if deleteVoucher throws, the loop stops, the
                                                        // remaining rows stay, and the error box is shown.
                                                        adapter.remove(voucher);
                                                        bal.deleteVoucher(cache.getUserId(), voucher.MID, voucher.CompanyID);
                                                    }
                                                }

                                                showMessageToast("Sales Order(s) deleted successfully.");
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

                            mode.finish();

                            return true;
                        case R.id.sync:
                            selected = adapter.getSelectedIds();
                            // Sync first tests the connection; identifier 0 tells HttpAsyncTask to
                            // start the batch task if the test succeeds. The null arguments are
                            // never read.
                            new HttpAsyncTask(ListSaleOrderVoucherActivity.this, 0).execute(null, null, null);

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
            public void onDestroyActionMode(ActionMode mode) {
                // Runs on every exit from the action mode, including the mode.finish() calls
                // above.
                adapter.removeSelection();
            }
        });
        lstVouchers.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    EMobileSaleOrderVoucher voucher = adapter.getItem(position);
                    // The lock check that can refuse opening is done in openVoucher.
                    openVoucher(voucher.MID);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Posts one voucher to the given service URL and stores the server's verdict locally. It
     * returns true only when the stored voucher's Status is not 1, the value showError treats as
     * an error.
     */
    private boolean sendDataToServer(String dataService, SyncSaleOrderVoucherRequest request) throws Exception {
        // The auth header is built from the voucher itself, and the timeout is looked up for this
        // service URL.
        String headerValue = buildAuthToken(request.SaleOrderVoucher);
        String body = serializeData(request);
        int timeOut = Configuration.getTimeOut(this, dataService);

        HttpResult result = ServiceHelper.doHttpPost(this, timeOut, dataService, headerValue, body);
        // A Status of -1 from the HTTP helper is handled as no response. A failure record with
        // Status 1, the helper's message and the voucher's MID is saved, and false is returned.
        if (result.Status == -1) {
            EMobileSaleOrderVoucher voucher = new EMobileSaleOrderVoucher();
            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = request.SaleOrderVoucher.MID;

            updateVoucher(voucher);

            return voucher.Status != 1;
        }

        SyncSaleOrderVoucherResponse data;
        // An unparsable or empty body is handled as a failure, and the raw body is kept as the
        // error text so showError can display it later.
        try {
            data = deserializeData(result.Message, SyncSaleOrderVoucherResponse.class);
            if (data == null)
                throw new Exception(result.Message);
        } catch (Exception ex) {
            EMobileSaleOrderVoucher voucher = new EMobileSaleOrderVoucher();
            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = request.SaleOrderVoucher.MID;

            data = new SyncSaleOrderVoucherResponse();
            data.SaleOrderVoucher = voucher;
        }

        // On success, the voucher returned by the server is stored as received, so its Status
        // decides the return value.
        updateVoucher(data.SaleOrderVoucher);

        return data.SaleOrderVoucher.Status != 1;
    }

    /**
     * Opens its own SyncData for each call, separate from the field bal, and releases it in
     * finally even when the update throws; the exception still reaches the caller.
     */
    private void updateVoucher(EMobileVoucher voucher) throws Exception {
        SyncData bal = null;
        try {
            bal = new SyncData(this);

            bal.updateVoucher(voucher);
        } finally {
            if (bal != null)
                bal.destroy();
        }
    }

    /**
     * Batch sync over every true entry in selected; it is started only after HttpAsyncTask has
     * found a working service, whose URL arrives as params[0].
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

            // The dialog is non-cancelable, so it stays on screen until onPostExecute dismisses
            // it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            // Each chosen row's MID is used to reload the full stored voucher from SyncData before
            // sending.
            SyncData bal = new SyncData(ListSaleOrderVoucherActivity.this);

            int successCount = 0;
            // An exception for one voucher is logged and that voucher is skipped, so the rest of
            // the batch still runs.
            for (int i = (selected.size() - 1); i >= 0; i--) {
                if (selected.valueAt(i)) {
                    try {
                        EMobileSaleOrderVoucher voucher = (EMobileSaleOrderVoucher) bal.getVoucher(adapter.getItem(selected.keyAt(i)).MID);

                        SyncSaleOrderVoucherRequest data = new SyncSaleOrderVoucherRequest();
                        data.UserID = voucher.UserID;
                        data.SaleOrderVoucher = voucher;
                        if (sendDataToServer(params[0] + "/SyncSaleOrderVoucher", data))
                            ++successCount;
                    } catch (Exception ex) {
                        LogHelper.writeLog(ex);
                    }
                }
            }

            bal.destroy();

            // Key is the number of entries in selected, as a string, and Value is the success
            // count. Example: 3 chosen and 2 succeeded gives ("3", 2), which onPostExecute reports
            // as synced with errors.
            return new EKeyValuePair(String.valueOf(selected.size()), successCount);
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                // Both sides are parsed to int before comparing, because Key is a String and Value
                // is an Object.
                if (Integer.parseInt(result.Key) == Integer.parseInt(result.Value.toString()))
                    showMessageBox("Sales Order(s) synced successfully.");
                else
                    showMessageBox("Sales Order(s) synced but with errors.");

                // The list is reloaded from the store after every batch, whatever the outcome.
                loadVouchers();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Single-row sync used by the row menu. Only entry 0 of selected, which syncVoucher fills with
     * one position, is sent, and the result is applied by editing the current list rather than
     * reloading it.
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
            SyncData bal = new SyncData(ListSaleOrderVoucherActivity.this);
            try {
                // If entry 0 is false or anything throws, null is returned, and onPostExecute
                // shows a generic failure message.
                if (selected.valueAt(0)) {
                    try {
                        EMobileSaleOrderVoucher d = adapter.getItem(selected.keyAt(0));
                        EMobileSaleOrderVoucher voucher = (EMobileSaleOrderVoucher) bal.getVoucher(d.MID);

                        SyncSaleOrderVoucherRequest data = new SyncSaleOrderVoucherRequest();
                        data.UserID = voucher.UserID;
                        data.SaleOrderVoucher = voucher;
                        boolean status = sendDataToServer(params[0] + "/SyncSaleOrderVoucher", data);

                        // Key carries the MID for the message, and Value carries the boolean from
                        // sendDataToServer.
                        return new EKeyValuePair(String.valueOf(d.MID), status);
                    } catch (Exception ex) {
                        LogHelper.writeLog(ex);
                    }
                }

                return null;
            } finally {
                // The finally releases SyncData on both the return path and the null path.
                bal.destroy();
            }
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                if (result == null)
                    showMessageBox("Could not perform the operation.");
                else {
                    boolean status = (boolean) result.Value;
                    EKeyValuePair vType = (EKeyValuePair) spnFilter.getSelectedItem();

                    if (status) {
                        ListSaleOrderVoucherActivity.this.showMessageBox(String.format("Sales Order \"MID-%s\" synced successfully.", result.Key));

                        // On success the row is dropped from the new (0) and failed (1) views and
                        // kept on the synced (2) view.
                        switch (Byte.parseByte(vType.Key)) {
                            case 0: //new
                                adapter.remove(selected.keyAt(0));
                                break;
                            case 1: //failed
                                adapter.remove(selected.keyAt(0));
                                break;
                            case 2: //synced
                                break;
                            default:
                                break;
                        }
                    } else {
                        ListSaleOrderVoucherActivity.this.showMessageBox(String.format("Sales Order \"MID-%s\" could not be synced.", result.Key));

                        // On failure the row is kept only on the failed (1) view and dropped from
                        // the new (0) and synced (2) views.
                        switch (Byte.parseByte(vType.Key)) {
                            case 0: //new
                                adapter.remove(selected.keyAt(0));
                                break;
                            case 1: //failed
                                break;
                            case 2: //synced
                                adapter.remove(selected.keyAt(0));
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    public void adapterItemMenuClick(int itemID, int position) {
        try {
            // Handles a choice from a single row's menu; item ids not listed here are ignored.
            switch (itemID) {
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

    private void showError(int position) {
        EMobileSaleOrderVoucher voucher = adapter.getItem(position);
        // The stored error is shown only when the stored Status is 1; for other rows nothing
        // appears.
        if (bal.getStatus(voucher.MID) == 1)
            showMessageBox(bal.getError(voucher.MID));
    }

    private void syncVoucher(int position) {
        // A fresh one-entry array replaces any earlier selection, so HttpAsyncTaskForSyncing1
        // finds this position at index 0.
        selected = new SparseBooleanArray();
        selected.put(position, true);

        // Identifier 1 sends a successful connection test on to the single-row sync task.
        new HttpAsyncTask(ListSaleOrderVoucherActivity.this, 1).execute(null, null, null);
    }

    private void deleteVoucher(int position) {
        // Declared final so the confirm handler can use it after this method has returned.
        final EMobileSaleOrderVoucher voucher = adapter.getItem(position);

        ListSaleOrderVoucherActivity.this.showConfirmBox(String.format("Are you sure to delete the Sales Order \"MID-%s\"?", voucher.MID), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The row is removed from the list before the store delete, as in the
                            // bulk delete.
                            adapter.remove(voucher);
                            bal.deleteVoucher(cache.getUserId(), voucher.MID, voucher.CompanyID);

                            ListSaleOrderVoucherActivity.this.showMessageToast(String.format("Sales Order \"MID-%s\" deleted successfully.", voucher.MID));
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

    private void openVoucher(long mid) {
        byte lock = bal.getLock(mid);
        // A lock value of 2 blocks opening and shows a retry message; any other value opens the
        // editor.
        if (lock == 2) {
            showMessageBox(String.format("Sales Order \"MID-%s\" is getting synced. Please try opening later.", mid));
            return;
        }

        Intent screen = new Intent(this, EditSaleOrderVoucherActivity.class);
        // Both extras are passed as strings: the MID and "false" for FTE.
        screen.putExtra("MID", String.valueOf(mid));
        screen.putExtra("FTE", String.valueOf(false));

        navigateFromRightToLeft(screen, false);
    }

    /**
     * Tests which data service answers, then starts the requested sync task. Identifier 0 means
     * batch, 1 means single row, and any other value starts nothing after a successful test.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        Context context;
        int identifier = 0;
        ProgressDialog progressDialog;

        public HttpAsyncTask(Context context, int identifier) {
            this.context = context;
            this.identifier = identifier;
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
        protected EKeyValuePairEx doInBackground(String... params) {
            // Key ends up as the working service URL or as "" on failure; Value holds the
            // HttpResult when a response came back, otherwise null.
            EKeyValuePairEx result = null;
            try {
                result = new EKeyValuePairEx();

                TestConnectionRequest data = new TestConnectionRequest();
                data.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String body = serializeData(data);
                String dataService = Configuration.getDataService(ListSaleOrderVoucherActivity.this, true);
                // The timeout is looked up for the primary service's test URL and reused for the
                // fallback service.
                int timeOut = Configuration.getTimeOut(context, dataService + "/Test");

                HttpResult r = ServiceHelper.doHttpPost(context, timeOut, dataService + "/Test", null, body);
                // Status 0 means a response arrived, but its code still has to be checked.
                if (r.Status == 0) {
                    //check err state
                    try {
                        TestConnectionResponse tcr = deserializeData(r.Message, TestConnectionResponse.class);
                        if (tcr == null)
                            tcr = new TestConnectionResponse();

                        // An invalid-identifier or proxy-timeout code empties Key but keeps the
                        // response in Value, so onPostExecute can show the server's message; any
                        // other code accepts this service.
                        if (tcr.Code == Constants.INVALID_IDENTIFIER_CODE || tcr.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = r;
                        } else { //ok
                            result.Key = dataService;
                            result.Value = r;
                        }
                    } catch (JSONException e) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else { //try the other data service
                    // The fallback is tried only when the primary service gave no response with
                    // Status 0.
                    dataService = Configuration.getDataService(ListSaleOrderVoucherActivity.this, false);

                    r = ServiceHelper.doHttpPost(context, timeOut, dataService + "/Test", null, body);
                    if (r.Status == 0) {
                        //check err state
                        TestConnectionResponse tcr = deserializeData(r.Message, TestConnectionResponse.class);
                        if (tcr == null)
                            tcr = new TestConnectionResponse();

                        if (tcr.Code == Constants.INVALID_IDENTIFIER_CODE || tcr.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = r;
                        } else { //ok
                            result.Key = dataService;
                            result.Value = r;
                        }
                    } else {
                        result.Key = "";
                        result.Value = null;
                    }
                }
            } catch (Exception ex) {
                // Any other failure also yields Key "" and Value null.
                result.Key = "";
                result.Value = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                HttpResult r;

                // There are three outcomes: no service answered, a service refused with a known
                // code, or Key holds a usable service URL.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        r = (HttpResult) result.Value;

                        //check err state
                        TestConnectionResponse tcr = deserializeData(r.Message, TestConnectionResponse.class);
                        if (tcr == null)
                            tcr = new TestConnectionResponse();

                        // The server's message reaches the user through the catch below as an
                        // error box; a response whose Status is true, or whose code is neither of
                        // these two, shows nothing.
                        if (!tcr.Status && tcr.Code == Constants.INVALID_IDENTIFIER_CODE)
                            throw new Exception(tcr.Message);
                        else if (!tcr.Status && tcr.Code == Constants.PROXY_TIMEOUT_CODE)
                            throw new Exception(tcr.Message);
                    }
                } else {
                    switch (identifier) {
                        case 0:
                            new HttpAsyncTaskForSyncing(ListSaleOrderVoucherActivity.this).execute(result.Key, null, null);
                            break;
                        case 1:
                            new HttpAsyncTaskForSyncing1(ListSaleOrderVoucherActivity.this).execute(result.Key, null, null);
                            break;
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
