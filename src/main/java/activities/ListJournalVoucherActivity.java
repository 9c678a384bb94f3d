/*
 * Lists the user's locally stored journal vouchers for a chosen status filter and sort order, and
 * lets the user open, delete or upload them to a server. Either spinner or the refresh button
 * rebuilds the list through loadVouchers, which replaces the adapter and wires up the multi-select
 * action mode and row taps. A sync starts with HttpAsyncTask, which probes the primary data
 * service and then the secondary one. On success it passes the reachable service URL to
 * HttpAsyncTaskForSyncing for many vouchers or HttpAsyncTaskForSyncing1 for one. The field
 * selected must hold list positions before any of these tasks runs, because the background steps
 * read it together with the adapter to find the vouchers to send.
 */
package activities;

import adapters.JournalVoucherAdapter;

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

import business.Configuration;
import business.MobileJournalVoucher;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileJournalVoucher;
import entities.EMobileVoucher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncJournalVoucherRequest;
import requests.TestConnectionRequest;

import responses.SyncJournalVoucherResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

public class ListJournalVoucherActivity extends ActivityBase {
    /**
     * Replaced on every loadVouchers call. The action-mode, row-tap, delete and sync code all read
     * whichever instance is current, so the positions they use refer to the list as last loaded.
     */
    JournalVoucherAdapter adapter;
    /**
     * Created in loadData before the spinners get their adapters and released in onDestroy.
     * Listing, deleting, and the lock, status and error lookups all go through it.
     */
    MobileJournalVoucher bal;
    ImageView btnRefresh;
    ListViewEx lstVouchers;
    /**
     * Maps list positions to a checked flag. It is written just before a sync or delete and read
     * later by the confirm handler and the background tasks, so reassigning it while one of them
     * is pending changes what they act on.
     */
    SparseBooleanArray selected;
    Spinner spnFilter;
    Spinner spnSort;

    /**
     * Both spinners share this listener, so changing either the filter or the sort order reloads
     * the list with the current pair of selections.
     */
    AdapterView.OnItemSelectedListener spnFilterSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                loadVouchers();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    View.OnClickListener btnRefreshClickListener = new View.OnClickListener() {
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

    @Override
    public void onDestroy() {
        try {
            // The base class is torn down first, then the voucher business object is released. bal
            // can still be null if onCreate failed before loadData ran.
            super.onDestroy();

            if (bal != null)
                bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves through the base class close method instead of the default back handling.
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The base onCreate receives the layout id, so the views looked up below exist only
            // after this call.
            super.onCreate(savedInstanceState, R.layout.acc_list_journal_voucher_screen);

            super.loadAds(findViewById(R.id.adContainer), R.string.list_receipt_voucher_ad_unit_id, AdSize.SMART_BANNER);

            spnFilter = findViewById(R.id.spnFilter);
            spnFilter.setOnItemSelectedListener(spnFilterSelectedListener);

            spnSort = findViewById(R.id.spnSort);
            // The sort spinner reuses the filter listener rather than having its own.
            spnSort.setOnItemSelectedListener(spnFilterSelectedListener);

            btnRefresh = findViewById(R.id.btnRefresh);
            btnRefresh.setOnClickListener(btnRefreshClickListener);

            lstVouchers = findViewById(R.id.lstVouchers);

            // Runs last because it assigns the spinner adapters, which can fire the selection
            // listener; the views and listeners above must already be in place.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        // bal must exist before any spinner has an adapter, because a selection event calls
        // loadVouchers, which lists through bal.
        bal = new MobileJournalVoucher(this);

        loadFilters();

        loadSorts();
    }

    private void loadFilters() {
        List<EKeyValuePair> filters = new ArrayList<>();

        // The keys are numeric filter codes that loadVouchers parses with Byte.parseByte and
        // passes to listVoucher. The single-sync onPostExecute also switches on these same codes
        // 0, 1 and 2.
        filters.add(new EKeyValuePair(String.valueOf(0), "New Journals"));
        filters.add(new EKeyValuePair(String.valueOf(1), "Failed Journals"));
        filters.add(new EKeyValuePair(String.valueOf(2), "Synced Journals"));

        ArrayAdapter<EKeyValuePair> filterAdapter = new ArrayAdapter<>(this, R.layout.gen_spinner_item, filters);

        spnFilter.setAdapter(filterAdapter);
    }

    private void loadSorts() {
        List<EKeyValuePair> sorts = new ArrayList<>();

        // Key and label are the same text, and the key is passed unchanged to listVoucher as the
        // sort type.
        sorts.add(new EKeyValuePair("Asc", "Asc"));
        sorts.add(new EKeyValuePair("Desc", "Desc"));

        ArrayAdapter<EKeyValuePair> sortAdapter = new ArrayAdapter<>(this, R.layout.gen_spinner_item, sorts);

        spnSort.setAdapter(sortAdapter);
    }

    private void loadVouchers() throws Exception {
        EKeyValuePair filter = (EKeyValuePair) spnFilter.getSelectedItem();
        EKeyValuePair sort = (EKeyValuePair) spnSort.getSelectedItem();

        // Either spinner can report no selection while the other already has one, since the filter
        // adapter is assigned before the sort adapter. In that case the load waits until both have
        // a value.
        if (filter == null || sort == null)
            return;

        // For example, "Failed Journals" with "Desc" loads the current user's vouchers with filter
        // type 1 and sort type "Desc".
        loadVouchers(cache.getUserId(), Byte.parseByte(filter.Key), sort.Key);
    }

    private void loadVouchers(long userId, byte voucherFilterType, String voucherFilterSortType) throws Exception {
        List<EMobileJournalVoucher> vouchers = bal.listVoucher(userId, voucherFilterType, voucherFilterSortType);

        // A null result is treated as an empty list so that the adapter and the listeners below
        // are still set up.
        if (vouchers == null)
            vouchers = new ArrayList<>();

        // A fresh adapter is built on every reload, which discards any earlier selection state
        // held by the previous one.
        adapter = new JournalVoucherAdapter(this, lstVouchers, vouchers);

        lstVouchers.setAdapter(adapter);
        // Modal multiple choice opens an action mode on long press, and that action mode drives
        // the listener below.
        lstVouchers.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title count comes from the ListView's own checked state. The adapter keeps a
                // separate selection that is toggled here by position.
                mode.setTitle(lstVouchers.getCheckedItemCount() + " items(s) selected");
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.voucher_list_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu needs no update after it was
                // created.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case R.id.sync:
                            // The checked positions are captured before mode.finish triggers
                            // onDestroyActionMode, which clears the adapter's selection.
                            selected = adapter.getSelectedIds();
                            // Only the connection probe starts here. The bulk sync begins from the
                            // probe's onPostExecute once a reachable service is found.
                            new HttpAsyncTask(ListJournalVoucherActivity.this, HttpAsyncTask.VOUCHER_SYNC).execute(null, null, null);
                            mode.finish();
                            return true;
                        case R.id.delete:

                            selected = adapter.getSelectedIds();
                            // The confirm handler works from the positions captured in selected,
                            // not from the live checked state of the list.
                            showConfirmBox("Are you sure to delete the selected Journal(s)?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // SparseBooleanArray keys are sorted ascending, so walking
                                        // backward removes the highest positions first. With
                                        // positions 1 and 3 selected, removing position 1 first
                                        // would make position 3 point at what was item 4.
                                        for (int i = selected.size() - 1; i >= 0; i--) {
                                            if (selected.valueAt(i)) {
                                                EMobileJournalVoucher obj = adapter.getItem(selected.keyAt(i));

                                                // The row is removed from the adapter first, and
                                                // then the stored voucher is deleted by its MID for
                                                // the current user.
                                                adapter.remove(obj);
                                                bal.deleteVoucher(cache.getUserId(), obj.MID);
                                            }
                                        }

                                        showMessageToast("Journal(s) deleted successfully.");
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
                // Runs whenever the action mode ends, including after the sync and delete cases
                // call mode.finish.
                adapter.removeSelection();
            }
        });

        lstVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // A plain tap opens the voucher, subject to the sync-lock check in
                    // openVoucher.
                    EMobileJournalVoucher obj = adapter.getItem(position);

                    openVoucher(obj.MID);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Entry point for a per-row menu, where option is a menu item id. Ids other than sync, delete
     * and error fall through and do nothing.
     */
    public void adapterItemMenuClick(int option, int position) {
        try {
            switch (option) {
                case R.id.sync:
                    syncVoucher(position);
                    break;
                case R.id.delete:
                    deleteVoucher(position);
                    break;
                case R.id.error:
                    showError(position);
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void showError(int position) {
        long mid = adapter.getItem(position).MID;

        // The status is read again from storage by MID rather than taken from the row. Only status
        // 1, the value sendDataToServer writes together with an error text, shows the saved error.
        if (bal.getStatus(mid) == 1)
            showMessageBox(bal.getError(mid));
    }

    private void syncVoucher(int position) {
        // A new single-entry array replaces any earlier selection, so HttpAsyncTaskForSyncing1
        // reads this position at index 0.
        selected = new SparseBooleanArray();
        selected.put(position, true);

        new HttpAsyncTask(ListJournalVoucherActivity.this, HttpAsyncTask.VOUCHER_SYNC_SINGLE).execute(null, null, null);
    }

    private void deleteVoucher(int position) {
        // obj is captured as final so the confirm handler deletes the voucher that was at this
        // position when the dialog opened.
        final EMobileJournalVoucher obj = adapter.getItem(position);

        showConfirmBox(String.format("Are you sure to delete the Journal \"MID-%s\"?", obj.MID), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    adapter.remove(obj);
                    bal.deleteVoucher(cache.getUserId(), obj.MID);

                    showMessageToast(String.format("Journal \"MID-%s\" deleted successfully.", obj.MID));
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
        byte lock = bal.getLock(mid);

        // lock 2: the voucher is currently being synced
        if (lock == 2)
            showMessageBox(String.format("Journal \"MID-%s\" is getting synced. Please try opening later.", mid));
        else {
            Intent intent = new Intent(this, EditJournalVoucherActivity.class);

            // Both extras are passed as strings: the MID, and the text "false" for FTE.
            intent.putExtra("MID", String.valueOf(mid));
            intent.putExtra("FTE", String.valueOf(false));

            navigateFromRightToLeft(intent, false);
        }
    }

    /**
     * Posts one voucher to the given service URL and records the outcome in local storage. It
     * returns true only when the saved status is not 1.
     */
    private boolean sendDataToServer(String dataService, SyncJournalVoucherRequest obj) throws Exception {
        // The token is built from the voucher itself and sent along with the serialized request.
        // The connection test in HttpAsyncTask sends null in this position.
        String hash = buildAuthToken(obj.JournalVoucher);
        String jsonData = serializeData(obj);

        // The timeout is looked up for the full SyncJournalVoucher address passed in.
        int timeOut = Configuration.getTimeOut(this, dataService);
        HttpResult result = ServiceHelper.doHttpPost(this, timeOut, dataService, hash, jsonData);

        // Status -1 from the HTTP helper is handled as a failed call. A voucher carrying only the
        // MID, status 1 and the returned message as its error is saved, and the method yields
        // false because the status was just set to 1.
        if (result.Status == -1) {
            EMobileJournalVoucher voucher = new EMobileJournalVoucher();
            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = obj.JournalVoucher.MID;

            updateVoucher(voucher);

            return (voucher.Status != 1);
        }

        SyncJournalVoucherResponse response;

        // An empty or unparsable body becomes the same kind of failed voucher as above. The caller
        // still gets a result, and the local record keeps the raw message as its error.
        try {
            response = deserializeData(result.Message, SyncJournalVoucherResponse.class);
            if (response == null)
                throw new Exception(result.Message);
        } catch (Exception ex) {
            EMobileJournalVoucher voucher = new EMobileJournalVoucher();
            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = obj.JournalVoucher.MID;

            response = new SyncJournalVoucherResponse();
            response.JournalVoucher = voucher;
        }

        // Whatever voucher the server returned, or the failure record built above, is written back
        // locally. The return value follows its status; for example, status 1 gives false.
        updateVoucher(response.JournalVoucher);

        return (response.JournalVoucher.Status != 1);
    }

    /**
     * Opens its own SyncData for a single update. The finally block releases it whether or not
     * updateVoucher throws, and any exception still reaches the caller.
     */
    private void updateVoucher(EMobileVoucher voucher) throws Exception {
        SyncData data = null;

        try {
            data = new SyncData(this);
            data.updateVoucher(voucher);
        } finally {
            if (data != null)
                data.destroy();
        }
    }

    /**
     * Uploads the single voucher at selected index 0 and adjusts the visible list without a full
     * reload. params[0] must be the data service URL found by HttpAsyncTask.
     */
    class HttpAsyncTaskForSyncing1 extends AsyncTask<String, Void, EKeyValuePair> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForSyncing1(Context parentContext) {
            context = parentContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);

            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            // The user cannot dismiss the dialog; onPostExecute dismisses it when the task
            // finishes.
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            EKeyValuePair result = null;

            SyncData data = new SyncData(ListJournalVoucherActivity.this);
            // Only the first entry is examined. If its flag is false, nothing is sent, and the
            // null result makes onPostExecute show a generic failure.
            if (selected.valueAt(0)) {
                try {
                    EMobileJournalVoucher obj = adapter.getItem(selected.keyAt(0));
                    // The full voucher is reloaded from local storage by MID; the adapter item is
                    // used only to find that MID.
                    EMobileJournalVoucher voucher = (EMobileJournalVoucher) data.getVoucher(obj.MID);

                    SyncJournalVoucherRequest request = new SyncJournalVoucherRequest();
                    request.UserID = voucher.UserID;
                    request.JournalVoucher = voucher;

                    boolean response = sendDataToServer(params[0] + "/SyncJournalVoucher", request);

                    // The result pairs the MID text with the boolean outcome, which onPostExecute
                    // casts back from Value.
                    result = new EKeyValuePair(String.valueOf(obj.MID), response);
                } catch (Exception ex) {
                    // A failure is only logged. result stays null, so the user sees the generic
                    // failure message.
                    LogHelper.writeLog(ex);
                }
            }

            data.destroy();

            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePair response) {
            super.onPostExecute(response);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                if (response == null) {
                    showMessageBox("Could not perform the operation.");
                } else {
                    boolean status = (boolean) response.Value;

                    EKeyValuePair filter = (EKeyValuePair) spnFilter.getSelectedItem();

                    if (status) {
                        showMessageBox(String.format("Journal \"MID-%s\" synced successfully.", response.Key));

                        // The row is removed by its position instead of reloading the list. For
                        // example, under filter 0 a successful sync removes the row, while under
                        // filter 2 the row stays.
                        byte filterType = Byte.parseByte(filter.Key);

                        // a synced voucher no longer belongs to the "new" or "failed" list
                        switch (filterType) {
                            case 0:
                                adapter.remove(selected.keyAt(0));
                                break;
                            case 1:
                                adapter.remove(selected.keyAt(0));
                                break;
                        }
                    } else {
                        showMessageBox(String.format("Journal \"MID-%s\" could not be synced.", response.Key));

                        // Under filter 1 the row stays listed, since a voucher whose sync failed
                        // still belongs to the failed list.
                        byte filterType = Byte.parseByte(filter.Key);

                        // a failed voucher no longer belongs to the "new" or "synced" list
                        switch (filterType) {
                            case 0:
                                adapter.remove(selected.keyAt(0));
                                break;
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
     * Uploads every checked voucher one by one against the service URL in params[0], counts the
     * successes, and then reloads the list.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForSyncing(Context parentContext) {
            context = parentContext;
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
            SyncData data = new SyncData(ListJournalVoucherActivity.this);

            int total = selected.size();
            int synced = 0;

            // Entries whose flag is false are skipped. A failure on one voucher is logged, and the
            // loop moves on to the rest.
            for (int i = total - 1; i >= 0; i--) {
                if (selected.valueAt(i)) {
                    try {
                        EMobileJournalVoucher obj = adapter.getItem(selected.keyAt(i));

                        EMobileJournalVoucher voucher = (EMobileJournalVoucher) data.getVoucher(obj.MID);
                        SyncJournalVoucherRequest request = new SyncJournalVoucherRequest();
                        request.UserID = voucher.UserID;
                        request.JournalVoucher = voucher;

                        boolean result = sendDataToServer(params[0] + "/SyncJournalVoucher", request);

                        if (result)
                            synced++;
                    } catch (Exception ex) {
                        LogHelper.writeLog(ex);
                    }
                }
            }

            data.destroy();

            // Key is the number of entries in selected, as text, and Value is the success count,
            // as an Integer.
            return (new EKeyValuePair(String.valueOf(selected.size()), synced));
        }

        @Override
        protected void onPostExecute(EKeyValuePair response) {
            super.onPostExecute(response);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // Both parts are parsed back to ints. For example, 3 entries with 2 synced shows
                // the with-errors message, while 3 entries with 3 synced shows success.
                if (Integer.parseInt(response.Key) == Integer.parseInt(response.Value.toString()))
                    showMessageBox("Journal(s) synced successfully.");
                else
                    showMessageBox("Journal(s) synced but with errors.");

                // The list is reloaded in both cases so that vouchers whose status changed leave
                // or join the current filter.
                loadVouchers();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Probes the data services before a sync. On success it starts the sync task picked by
     * identifier and hands it the reachable service URL.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog progressDialog;
        int identifier = 0;
        Context context;

        /**
         * The caller chooses one of these identifiers: VOUCHER_SYNC starts the bulk task and
         * VOUCHER_SYNC_SINGLE starts the single one.
         */
        public static final int VOUCHER_SYNC = 0;
        public static final int VOUCHER_SYNC_SINGLE = 1;

        public HttpAsyncTask(Context parentContext, int id) {
            context = parentContext;
            identifier = id;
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
            // The result encodes the outcome. A non-empty Key is the working service URL. An empty
            // Key with a null Value means no usable response, and an empty Key with an HttpResult
            // means the server answered with a rejecting code.
            EKeyValuePairEx result = null;

            try {
                result = new EKeyValuePairEx();

                TestConnectionRequest obj = new TestConnectionRequest();
                obj.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String jsonData = serializeData(obj);

                // true selects the primary data service; the false call further down selects the
                // secondary one.
                String dataService = Configuration.getDataService(ListJournalVoucherActivity.this, true);
                String testUrl = dataService + "/Test";

                // The timeout is taken once for the primary test URL and reused for the secondary
                // attempt.
                int timeOut = Configuration.getTimeOut(context, testUrl);
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, testUrl, null, jsonData);

                // Status 0 is treated as a completed call whose body can be parsed.
                if (httpResult.Status == 0) {

                    try {
                        TestConnectionResponse tcr = deserializeData(httpResult.Message, TestConnectionResponse.class);

                        // A null parse is replaced by a default response, whose Code is then
                        // compared as if it were a real one.
                        if (tcr == null)
                            tcr = new TestConnectionResponse();

                        // These two codes mark the service as unusable even though it answered.
                        // The raw HttpResult is kept so that onPostExecute can show the server's
                        // message.
                        if (tcr.Code == Constants.INVALID_IDENTIFIER_CODE || tcr.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = dataService;
                            result.Value = httpResult;
                        }
                    } catch (JSONException ex) {
                        // A body that is not valid JSON is reported the same way as no connection.
                        result.Key = "";
                        result.Value = null;
                    }

                } else {
                    // fall back to the secondary data service
                    dataService = Configuration.getDataService(ListJournalVoucherActivity.this, false);
                    testUrl = dataService + "/Test";

                    httpResult = ServiceHelper.doHttpPost(context, timeOut, testUrl, null, jsonData);

                    if (httpResult.Status == 0) {
                        // Unlike the primary branch, a parse error here is caught by the outer
                        // handler, which also yields an empty Key and a null Value.
                        TestConnectionResponse tcr = deserializeData(httpResult.Message, TestConnectionResponse.class);

                        if (tcr == null)
                            tcr = new TestConnectionResponse();

                        if (tcr.Code == Constants.INVALID_IDENTIFIER_CODE || tcr.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = dataService;
                            result.Value = httpResult;
                        }
                    } else {
                        result.Key = "";
                        result.Value = null;
                    }
                }
            } catch (Exception ex) {
                // Any other exception, including a parse failure on the secondary path, is
                // reported as no connection.
                result.Key = "";
                result.Value = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx response) {
            super.onPostExecute(response);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // An empty Key means no sync is started. The two branches below separate a missing
                // response from a rejection by the server.
                if (response.Key.isEmpty()) {
                    if (response.Value == null)
                        showMessageBox("Could not connect to server.");
                    else {
                        HttpResult httpResult = (HttpResult) response.Value;

                        TestConnectionResponse tcr = deserializeData(httpResult.Message, TestConnectionResponse.class);

                        if (tcr == null)
                            tcr = new TestConnectionResponse();

                        // The server's message is raised as an exception so the catch below logs
                        // it and shows it. If neither condition holds, nothing is shown.
                        if (!tcr.Status && tcr.Code == Constants.INVALID_IDENTIFIER_CODE)
                            throw new Exception(tcr.Message);
                        else if (!tcr.Status && tcr.Code == Constants.PROXY_TIMEOUT_CODE)
                            throw new Exception(tcr.Message);
                    }
                } else {
                    switch (identifier) {
                        case VOUCHER_SYNC:
                            // Key carries the service URL, which the sync task reads as params[0]
                            // to build the SyncJournalVoucher address.
                            new HttpAsyncTaskForSyncing(ListJournalVoucherActivity.this).execute(response.Key, null, null);
                            break;

                        case VOUCHER_SYNC_SINGLE:
                            new HttpAsyncTaskForSyncing1(ListJournalVoucherActivity.this).execute(response.Key, null, null);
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
