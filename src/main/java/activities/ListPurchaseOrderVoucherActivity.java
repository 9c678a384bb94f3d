/*
 * Lists the current user's purchase order vouchers and lets the user open, delete or sync them.
 * The list is filtered by sync status (new, failed or synced) and sorted ascending or descending,
 * with a count and an amount total shown beside it. Both sync paths first run a connection test
 * (HttpAsyncTask) against the primary data service, then the secondary one. When a service
 * answers, the test starts either the bulk sync task (identifier 0) or the single-voucher task
 * (identifier 1) and passes it the service base. The shared `selected` field is filled before the
 * test starts and read by the sync tasks afterwards, and each voucher sent goes through
 * sendDataToServer, which writes the server's outcome back to local storage.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import business.Configuration;
import business.MobilePurchaseOrderVoucher;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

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

public class ListPurchaseOrderVoucherActivity extends ActivityBase {
    Spinner spnFilter;
    Spinner spnSort;
    ImageView btnRefresh;
    TextView lblCount;
    TextView lblTotal;
    ListViewEx lstVouchers;

    /**
     * Checked list positions: the key is a list position and the value is whether it is checked.
     * It is assigned just before a connection test is launched and read again by the sync task
     * that test starts, so it must not be reassigned while a sync is in flight.
     */
    SparseBooleanArray selected;
    /**
     * Replaced on every loadVouchers call; the listeners read this field rather than a captured
     * copy, so they always act on the adapter currently attached to the list.
     */
    PurchaseOrderVoucherAdapter adapter;

    /**
     * Created in loadData and released in onDestroy; it stays null if onCreate fails before
     * loadData runs.
     */
    MobilePurchaseOrderVoucher bal;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // The null check covers an onCreate that threw before bal was assigned.
            if (bal != null) bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            super.showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the base class close() instead of the default finish behaviour.
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The base onCreate inflates the given layout, so it must run before any findViewById
            // below.
            super.onCreate(savedInstanceState, R.layout.inv_list_purchase_order_voucher_screen);

            super.loadAds(findViewById(R.id.adContainer), R.string.list_purchase_order_voucher_ad_unit_id, AdSize.SMART_BANNER);

            spnFilter = (Spinner) findViewById(R.id.spnFilter);
            // The filter and sort spinners share one listener, so changing either one reloads the
            // list with both current selections.
            spnFilter.setOnItemSelectedListener(spnFilterSelectedListener);

            spnSort = (Spinner) findViewById(R.id.spnSort);
            spnSort.setOnItemSelectedListener(spnFilterSelectedListener);

            btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
            btnRefresh.setOnClickListener(btnRefreshClickListener);

            lblCount = (TextView) findViewById(R.id.lblCount);
            lblTotal = (TextView) findViewById(R.id.lblTotal);

            lstVouchers = (ListViewEx) findViewById(R.id.lstVouchers);

            // Nothing here calls loadVouchers directly; the first list comes from the spinners
            // reporting their initial selection once their adapters are set in loadData.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            super.showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        // bal must exist before the spinner adapters are set, because the resulting selection
        // callbacks call loadVouchers, which uses bal.
        bal = new MobilePurchaseOrderVoucher(this);

        loadFilters();

        loadSorts();
    }

    private void loadFilters() {
        List<EKeyValuePair> records = new ArrayList<>();
        // Keys are status codes that loadVouchers parses as a byte (0 new, 1 failed, 2 synced),
        // and the single-voucher sync result handler switches on the same codes.
        records.add(new EKeyValuePair(String.valueOf(0), "New Purchase Orders"));
        records.add(new EKeyValuePair(String.valueOf(1), "Failed Purchase Orders"));
        records.add(new EKeyValuePair(String.valueOf(2), "Synced Purchase Orders"));

        ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.gen_spinner_item, records);
        spnFilter.setAdapter(adapter);
    }

    private void loadSorts() {
        List<EKeyValuePair> records = new ArrayList<>();
        // The key is passed to listVoucher unchanged as the sort argument.
        records.add(new EKeyValuePair("Asc", "Asc"));
        records.add(new EKeyValuePair("Desc", "Desc"));

        ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.gen_spinner_item, records);
        spnSort.setAdapter(adapter);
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
                loadVouchers();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    private void loadVouchers() throws Exception {
        EKeyValuePair _filter = (EKeyValuePair) spnFilter.getSelectedItem();
        EKeyValuePair _sort = (EKeyValuePair) spnSort.getSelectedItem();
        // Returns quietly while either spinner has no selection, for example before its adapter
        // has items.
        if (_filter == null || _sort == null) return;
        // Example: with "Failed Purchase Orders" and "Desc" selected, this calls
        // loadVouchers(user, (byte) 1, "Desc").
        loadVouchers(cache.getUserId(), Byte.parseByte(_filter.Key), _sort.Key);
    }

    private void loadVouchers(long user, byte status, String sort) throws Exception {
        List<EMobilePurchaseOrderVoucher> vouchers = bal.listVoucher(user, status, sort);
        // A null result is treated as an empty list, so the count shows 0 and the total shows 0.0.
        if (vouchers == null) vouchers = new ArrayList<>();

        double total = 0;
        for (EMobilePurchaseOrderVoucher mv : vouchers) {
            // Total is the plain sum of Amount, shown through String.valueOf(double); for example,
            // 10.5 and 4.5 are displayed as "15.0".
            total += mv.Amount;
        }

        lblCount.setText(String.valueOf(vouchers.size()));
        lblTotal.setText(String.valueOf(total));

        // A fresh adapter on every reload discards any earlier row selection.
        adapter = new PurchaseOrderVoucherAdapter(this, lstVouchers, vouchers);
        lstVouchers.setAdapter(adapter);

        // Multiple-modal choice makes a long press start an action mode with multi-select; the
        // listener is attached again on every reload along with the new adapter.
        lstVouchers.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {
                actionMode.setTitle(lstVouchers.getCheckedItemCount() + " items(s) selected");
                // The adapter keeps its own selection state, and getSelectedIds later reads from
                // it.
                adapter.toggleSelection(i);
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                adapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                MenuInflater inflater = actionMode.getMenuInflater();
                inflater.inflate(R.menu.voucher_list_action_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                try {
                    switch (menuItem.getItemId()) {
                        case R.id.sync:
                            // The checked positions are captured before the connection test;
                            // identifier 0 makes a successful test start the bulk sync task.
                            selected = adapter.getSelectedIds();
                            // The test reads its service names from Configuration, so the null
                            // execute arguments are not used.
                            new HttpAsyncTask(ListPurchaseOrderVoucherActivity.this, 0)
                                    .execute(null, null, null);
                            // The action mode closes at once while the test and sync continue in
                            // the background.
                            actionMode.finish();
                            return true;
                        case R.id.delete:
                            selected = adapter.getSelectedIds();
                            // The action mode is finished right after the dialog is shown, and
                            // deletion happens only if the user confirms.
                            showConfirmBox("Are you sure to delete the selected Sales Order(s)?",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            try {
                                                // Walks from the highest key down because the keys
                                                // are positions and removing a row shifts the later
                                                // rows. With positions 1 and 3 checked, 3 is removed
                                                // first, then 1; removing 1 first would leave key 3
                                                // pointing at the old row 4.
                                                for (int i = selected.size() - 1; i >= 0; i--) {
                                                    // Entries with a false value (checked and then
                                                    // unchecked) are skipped.
                                                    if (selected.valueAt(i)) {
                                                        EMobilePurchaseOrderVoucher mv = adapter.getItem(selected.keyAt(i));
                                                        adapter.remove(mv);
                                                        // The row is removed from the list first, then the
                                                        // stored voucher is deleted by user, MID and
                                                        // company.
                                                        bal.deleteVoucher(cache.getUserId(), mv.MID, mv.CompanyID);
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
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            actionMode.finish();
                            return true;
                        // Other menu items are left for default handling.
                        default:
                            return false;
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false means the menu inflated in onCreateActionMode needs no further
                // changes.
                return false;
            }
        });

        lstVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // A tap opens the voucher at the tapped position, subject to the lock check in
                    // openVoucher.
                    EMobilePurchaseOrderVoucher mv = adapter.getItem(i);
                    openVoucher(mv.MID);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Posts one voucher to the given service URL and records the outcome locally through
     * updateVoucher. Returns true only when the recorded status is not 1, the failed code.
     */
    private boolean sendDataToServer(String dataService, SyncPurchaseOrderVoucherRequest request) throws Exception {
        EMobilePurchaseOrderVoucher mv = null;
        SyncPurchaseOrderVoucherResponse response;
        String serviceName = dataService;
        // The auth token is built by the base class from the voucher being sent.
        String authToken = buildAuthToken(request.PurchaseOrderVoucher);
        String requestData = ListPurchaseOrderVoucherActivity.this.serializeData(request);
        int timeOut = Configuration.getTimeOut(this, serviceName);
        HttpResult result = ServiceHelper.doHttpPost(ListPurchaseOrderVoucherActivity.this, timeOut, serviceName, authToken, requestData);
        // doHttpPost reports -1 when no reply was obtained, and the voucher is then stored as
        // failed with the transport message as its error.
        if (result.Status == -1) {
            // Mark the voucher as failed when the server could not be reached
            mv = new EMobilePurchaseOrderVoucher();
            mv.Status = 1;
            mv.Error = result.Message;
            mv.MID = request.PurchaseOrderVoucher.MID;
            updateVoucher(mv);
            // Status was just set to 1, so this path always returns false.
            return mv.Status != 1;
        }
        // A null or unparsable reply is handled like a server failure: a voucher with status 1 and
        // the raw reply text as its error is recorded.
        try {
            response = ListPurchaseOrderVoucherActivity.this.deserializeData(result.Message, SyncPurchaseOrderVoucherResponse.class);
            if (response == null)
                throw new Exception(result.Message);
        } catch (Exception exx) {
            mv = new EMobilePurchaseOrderVoucher();
            mv.Status = 1;
            mv.Error = result.Message;
            mv.MID = request.PurchaseOrderVoucher.MID;
            response = new SyncPurchaseOrderVoucherResponse();
            response.PurchaseOrderVoucher = mv;
        }
        // The voucher the server sent back, with its status, is stored locally, so the filters
        // show the server's verdict. For example, status 1 makes this return false and any other
        // status makes it return true.
        updateVoucher(response.PurchaseOrderVoucher);
        return response.PurchaseOrderVoucher.Status != 1;
    }


    /**
     * Syncs only the first entry of `selected`. It is started by a connection test with identifier
     * 1, which syncVoucher launches after putting a single position in `selected`.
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
            // The dialog cannot be dismissed, so the user cannot act on the list until the task
            // finishes.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... dataServices) {
            boolean status = false;
            EMobilePurchaseOrderVoucher vchr;
            SyncPurchaseOrderVoucherRequest request;
            EMobilePurchaseOrderVoucher mv = null;
            SyncData sd = new SyncData(ListPurchaseOrderVoucherActivity.this);

            // Only index 0 is considered; if that entry is not checked, the task returns null and
            // reports that the operation failed.
            if (selected.valueAt(0)) {
                try {
                    mv = adapter.getItem(selected.keyAt(0));
                    // The request carries the stored voucher fetched by MID, not the adapter's row
                    // object.
                    vchr = (EMobilePurchaseOrderVoucher) sd.getVoucher(mv.MID);

                    request = new SyncPurchaseOrderVoucherRequest();
                    request.UserID = vchr.UserID;
                    request.PurchaseOrderVoucher = vchr;
                    status = ListPurchaseOrderVoucherActivity.this.sendDataToServer(dataServices[0] + "/SyncPurchaseOrderVoucher", request);

                    // Key is the MID as text and Value is the boolean outcome; any exception falls
                    // through to the null return.
                    return new EKeyValuePair(String.valueOf(mv.MID), status);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                } finally {
                    // The SyncData instance is destroyed on both the success path and the
                    // exception path.
                    sd.destroy();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(EKeyValuePair syncStatus) {
            super.onPostExecute(syncStatus);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                if (syncStatus == null) {
                    showMessageBox("Could not perform the operation.");
                } else {
                    boolean synced = (boolean) syncStatus.Value;
                    EKeyValuePair selectedFilter = (EKeyValuePair) spnFilter.getSelectedItem();

                    if (synced) {
                        showMessageBox(String.format("Purchase Order \"MID-%s\" synced successfully.", syncStatus.Key));

                        // Removes the row when it no longer fits the current filter: a synced
                        // voucher leaves the New (0) and Failed (1) views and stays under Synced
                        // (2).
                        switch (Byte.parseByte(selectedFilter.Key)) {
                            case 0:
                            case 1:
                                adapter.remove(selected.keyAt(0));
                                break;
                        }
                    } else {
                        showMessageBox(String.format("Purchase Order \"MID-%s\" could not be synced.", syncStatus.Key));

                        // A failed voucher leaves the New (0) and Synced (2) views and stays under
                        // Failed (1).
                        switch (Byte.parseByte(selectedFilter.Key)) {
                            case 0:
                            case 2:
                                adapter.remove(selected.keyAt(0));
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

    /**
     * Syncs every checked position in `selected` and counts the successes. It returns Key = size
     * of `selected` as text and Value = number synced.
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
        protected EKeyValuePair doInBackground(String... dataServices) {
            int synced = 0;
            boolean status;
            EMobilePurchaseOrderVoucher vchr;
            SyncPurchaseOrderVoucherRequest request;
            EKeyValuePair kvp;
            EMobilePurchaseOrderVoucher mv;
            SyncData sd = new SyncData(ListPurchaseOrderVoucherActivity.this);

            for (int i = selected.size() - 1; i >= 0; i--) {
                if (selected.valueAt(i)) {
                    // The status is reset for each voucher, and exceptions are caught inside the
                    // loop, so one failure neither counts as synced nor stops the rest.
                    status = false;
                    try {
                        mv = adapter.getItem(selected.keyAt(i));
                        vchr = (EMobilePurchaseOrderVoucher) sd.getVoucher(mv.MID);

                        request = new SyncPurchaseOrderVoucherRequest();
                        request.UserID = vchr.UserID;
                        request.PurchaseOrderVoucher = vchr;
                        status = ListPurchaseOrderVoucherActivity.this.sendDataToServer(dataServices[0] + "/SyncPurchaseOrderVoucher", request);
                        if (status) {
                            synced++;
                        }
                    } catch (Exception ex) {
                        LogHelper.writeLog(ex);
                    }
                }
            }
            sd.destroy();
            // Example: 3 entries with 2 synced gives ("3", 2), which onPostExecute reports as
            // synced with errors.
            kvp = new EKeyValuePair(String.valueOf(selected.size()), synced);
            return kvp;
        }

        @Override
        protected void onPostExecute(EKeyValuePair totalAndSynced) {
            super.onPostExecute(totalAndSynced);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // The message depends on whether the entry count equals the synced count, compared
                // as integers; for example, "3" and 3 report success.
                if (Integer.parseInt(totalAndSynced.Key) == Integer.parseInt(totalAndSynced.Value.toString())) {
                    showMessageBox("Sales Order(s) synced successfully.");
                } else {
                    showMessageBox("Sales Order(s) synced but with errors.");
                }
                // The reload rebuilds the list so rows match their new stored statuses under the
                // current filter.
                loadVouchers();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Connection test whose result has Key = the reachable service base, or "" on failure, and
     * Value = the kept HttpResult or null.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog progressDialog;
        Context context;
        /**
         * Chooses the follow-up task: 0 starts the bulk sync, 1 starts the single-voucher sync,
         * and any other value starts nothing.
         */
        int identifier = 0;

        public HttpAsyncTask(Context context, int ident) {
            this.context = context;
            this.identifier = ident;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... serviceNames) {
            EKeyValuePairEx result = null;
            try {
                result = new EKeyValuePairEx();
                TestConnectionRequest request = new TestConnectionRequest();
                // The test request carries the console identifier from Configuration.
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String requestData = ListPurchaseOrderVoucherActivity.this.serializeData(request);
                // Test the primary data service first, then fall back to the secondary one
                String serviceName = Configuration.getDataService(ListPurchaseOrderVoucherActivity.this, true);
                // This timeout, looked up with the primary service name, is also used for the
                // secondary attempt.
                int timeOut = Configuration.getTimeOut(context, serviceName + "/Test");
                HttpResult primaryResult = ServiceHelper.doHttpPost(context, timeOut, serviceName + "/Test", null, requestData);
                // Status 0 means a reply arrived; any other status falls through to the secondary
                // service.
                if (primaryResult.Status == 0) {
                    try {
                        TestConnectionResponse response = ListPurchaseOrderVoucherActivity.this.deserializeData(primaryResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();
                        // The server answered but with an invalid-identifier or proxy-timeout
                        // code, so the test fails while keeping the reply for onPostExecute to
                        // report.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE ||
                                response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = primaryResult;
                        } else {
                            result.Key = serviceName;
                            result.Value = primaryResult;
                        }
                    } catch (JSONException jex) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    serviceName = Configuration.getDataService(ListPurchaseOrderVoucherActivity.this, false);
                    HttpResult secondaryResult = ServiceHelper.doHttpPost(context, timeOut, serviceName + "/Test", null, requestData);
                    if (secondaryResult.Status == 0) {
                        TestConnectionResponse response = ListPurchaseOrderVoucherActivity.this.deserializeData(secondaryResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE ||
                                response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = secondaryResult;
                        } else {
                            result.Key = serviceName;
                            result.Value = secondaryResult;
                        }
                    } else {
                        // Neither service replied.
                        result.Key = "";
                        result.Value = null;
                    }
                }
            } catch (Exception ex) {
                // Any other exception, including a parse failure of the secondary reply, is
                // treated as no connection.
                result.Key = "";
                result.Value = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // An empty key means no usable service; a null value then means nothing replied at
                // all.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult resultx = (HttpResult) result.Value;
                        // The kept reply is parsed again so the server's own message can be thrown
                        // and shown by the catch below; if the status or code does not match
                        // either case, no message is shown.
                        TestConnectionResponse response = ListPurchaseOrderVoucherActivity.this.deserializeData(resultx.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();
                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        } else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    // A non-empty key is the service base, passed as dataServices[0]; the sync
                    // tasks append "/SyncPurchaseOrderVoucher" to it.
                    switch (identifier) {
                        case 0:
                            new HttpAsyncTaskForSyncing(ListPurchaseOrderVoucherActivity.this)
                                    .execute(result.Key, null, null);
                            break;
                        case 1:
                            new HttpAsyncTaskForSyncing1(ListPurchaseOrderVoucherActivity.this)
                                    .execute(result.Key, null, null);
                            break;
                        default:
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
     * Each call opens its own SyncData and destroys it in the finally block even if the update
     * throws; the exception still reaches the caller.
     */
    private void updateVoucher(EMobileVoucher vchr) throws Exception {
        SyncData sd = null;
        try {
            sd = new SyncData(ListPurchaseOrderVoucherActivity.this);
            sd.updateVoucher(vchr);
        } finally {
            if (sd != null) sd.destroy();
        }
    }

    /**
     * Dispatches a row menu id for the given list position; unknown ids are ignored, and failures
     * are logged and shown.
     */
    public void adapterItemMenuClick(int menuId, int position) {
        try {
            switch (menuId) {
                case R.id.sync:
                    syncVoucher(position);
                    break;
                case R.id.delete:
                    deleteVoucher(position);
                    break;
                case R.id.error:
                    showError(position);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void showError(int position) {
        EMobilePurchaseOrderVoucher mv = adapter.getItem(position);
        // The stored error is shown only when the stored status is 1, the failed code; other
        // statuses show nothing.
        byte status = bal.getStatus(mv.MID);
        if (status == 1) {
            String error = bal.getError(mv.MID);
            showMessageBox(error);
        }
    }

    private void syncVoucher(int position) {
        // `selected` is replaced with a single checked position so the single-voucher task finds
        // it at index 0; identifier 1 routes the test to that task.
        selected = new SparseBooleanArray();
        selected.put(position, true);
        new HttpAsyncTask(ListPurchaseOrderVoucherActivity.this, 1)
                .execute(null, null, null);
    }

    private void deleteVoucher(int position) {
        // Declared final so the confirm callback can use it; the row and the stored voucher are
        // removed only after confirmation.
        final EMobilePurchaseOrderVoucher mv = adapter.getItem(position);
        showConfirmBox(
                String.format("Are you sure to delete the Purchase Order \"MID-%s\"?", mv.MID),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            adapter.remove(mv);
                            bal.deleteVoucher(cache.getUserId(), mv.MID, mv.CompanyID);
                            showMessageToast(String.format("Purchase Order \"MID-%s\" deleted successfully.", mv.MID));
                        } catch (Exception ex) {
                            LogHelper.writeLog(ex);
                            showMessageBox(ex.getMessage());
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

    private void openVoucher(long mid) {
        // A lock of 2 blocks opening with an "is getting synced" message; any other value opens
        // the editor.
        byte lock = bal.getLock(mid);
        if (lock == 2) {
            showMessageBox(String.format("Purchase Order \"MID-%s\" is getting synced. Please try opening later.", mid));
        } else {
            Intent intent = new Intent(this, EditPurchaseOrderVoucherActivity.class);
            // The editor receives the MID as text and "false" as the FTE extra.
            intent.putExtra("MID", String.valueOf(mid));
            intent.putExtra("FTE", String.valueOf(false));
            navigateFromRightToLeft(intent, false);
        }
    }
}
