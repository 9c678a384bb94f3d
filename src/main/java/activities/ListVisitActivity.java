/*
 * Shows the current user's visits in a list, filtered by status (new, failed, synced) and sorted
 * ascending or descending, using a MobileVisit object for loading and deleting. Visits can be
 * deleted or synced one at a time from a row menu, or several at once through the list's
 * multi-select action mode. Syncing runs as two chained background tasks. HttpAsyncTask probes a
 * primary and then a fallback data service at "/Test" and hands the reachable base URL to a sync
 * task. That task posts each chosen visit to "/SyncVisit" and records the outcome through
 * SyncData. The `selected` field holds the chosen adapter positions; it is set before any delete
 * or sync starts and is read later by dialogs and background tasks.
 */
package activities;

import adapters.VisitAdapter;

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
import android.widget.Spinner;

import business.Configuration;
import business.MobileVisit;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileVisit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncVisitRequest;
import requests.TestConnectionRequest;

import responses.SyncVisitResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

public class ListVisitActivity extends ActivityBase {
    Spinner spnFilter, spnSort;
    ImageView btnRefresh, btnAdd;
    ListViewEx lstVisit;
    VisitAdapter adapter;
    /**
     * Maps adapter positions to true for chosen rows. It is replaced on every delete or sync
     * request and read afterwards by selectedMids, the delete confirmation and both sync tasks.
     */
    SparseBooleanArray selected;
    /**
     * Created in loadData and released in onDestroy; every list load, delete, status and error
     * lookup goes through it.
     */
    MobileVisit bal;

    /**
     * Shared by both spinners, so changing either the filter or the sort reloads the list. A
     * Spinner also reports its default selection after it receives an adapter, which is how the
     * list first gets loaded, since onCreate never calls loadVisit directly.
     */
    AdapterView.OnItemSelectedListener spnFilterSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                loadVisit();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                ListVisitActivity.this.showMessageBox(ex.getMessage());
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
                loadVisit();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                ListVisitActivity.this.showMessageBox(ex.getMessage());
            }
        }
    };
    /**
     * Request code 1 is the one onActivityResult checks before reloading the list.
     */
    View.OnClickListener btnAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Intent intent = new Intent(ListVisitActivity.this, VisitActivity.class);
                startActivityForResult(intent, 1);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                ListVisitActivity.this.showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Releases the MobileVisit held in bal; the null check covers an onCreate that failed before
     * loadData ran.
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
            this.showMessageBox(ex.getMessage());
        }
    }

    /**
     * Back is routed to the base class close method instead of the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.close();
    }

    /**
     * Views and listeners are wired first and loadData runs last, so any selection event raised by
     * setting the spinner adapters finds the listeners and views already in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.list_visit_screen);
            super.loadAds(this.findViewById(R.id.adContainer), R.string.list_receipt_voucher_ad_unit_id, AdSize.SMART_BANNER);
            spnFilter = (Spinner) this.findViewById(R.id.spnFilter);
            spnFilter.setOnItemSelectedListener(spnFilterSelectedListener);
            spnSort = (Spinner) this.findViewById(R.id.spnSort);
            spnSort.setOnItemSelectedListener(spnFilterSelectedListener);
            btnRefresh = (ImageView) this.findViewById(R.id.btnRefresh);
            btnRefresh.setOnClickListener(btnRefreshClickListener);
            lstVisit = (ListViewEx) this.findViewById(R.id.lstVisit);
            btnAdd = (ImageView) this.findViewById(R.id.btnAdd);
            btnAdd.setOnClickListener(btnAddClickListener);
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            this.showMessageBox(ex.getMessage());
        }
    }

    /**
     * bal must exist before the spinners get their adapters, because the resulting selection
     * callback calls loadVisit, which uses bal.
     */
    private void loadData() throws Exception {
        bal = new MobileVisit(this);
        this.loadFilters();
        this.loadSorts();
    }

    /**
     * Reloads on request code 1 whatever the result code, so returning from VisitActivity by any
     * route refreshes the list; errors here are only logged, not shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 1) {
                this.loadVisit();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
        }
    }

    /**
     * Keys are the filter ids as strings; loadVisit and HttpAsyncTaskForSyncing1.onPostExecute
     * parse them back with Byte.parseByte, so they must stay numeric and fit in a byte.
     */
    private void loadFilters() {
        List<EKeyValuePair> list = new ArrayList<>();
        list.add(new EKeyValuePair(String.valueOf(0), "New Visit"));
        list.add(new EKeyValuePair(String.valueOf(1), "Failed Visit"));
        list.add(new EKeyValuePair(String.valueOf(2), "Synced Visit"));
        ArrayAdapter<EKeyValuePair> adapter = new ArrayAdapter<>(this, R.layout.gen_spinner_item, list);
        spnFilter.setAdapter(adapter);
    }

    /**
     * The key string is passed unchanged as the sort argument of listVisit.
     */
    private void loadSorts() {
        List<EKeyValuePair> list = new ArrayList<>();
        list.add(new EKeyValuePair("Asc", "Asc"));
        list.add(new EKeyValuePair("Desc", "Desc"));
        ArrayAdapter<EKeyValuePair> adapter = new ArrayAdapter<>(this, R.layout.gen_spinner_item, list);
        spnSort.setAdapter(adapter);
    }

    /**
     * Either spinner can still be without a selection while the other fires during setup; in that
     * case nothing loads. A filter key of "2" becomes byte 2.
     */
    private void loadVisit() throws Exception {
        EKeyValuePair selectedFilter = (EKeyValuePair) spnFilter.getSelectedItem();
        EKeyValuePair selectedSort = (EKeyValuePair) spnSort.getSelectedItem();
        if (selectedFilter != null && selectedSort != null) {
            loadVisits(cache.getUserId(), Byte.parseByte(selectedFilter.Key), selectedSort.Key);
        }
    }

    /**
     * Builds a new VisitAdapter on each load, with a null result replaced by an empty list, and
     * re-registers the multi-select mode, because the action-mode callbacks refer to the adapter
     * field, which is replaced here.
     */
    private void loadVisits(long userId, byte filterId, String sort) throws Exception {
        List<EMobileVisit> data = bal.listVisit(userId, filterId, sort);
        adapter = new VisitAdapter(this, lstVisit, data == null ? new ArrayList<EMobileVisit>() : data);
        lstVisit.setAdapter(adapter);
        lstVisit.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstVisit.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {
                // toggleSelection keeps the adapter's own selection set in step with the list's
                // checked state; getSelectedIds later reads that set.
                actionMode.setTitle(lstVisit.getCheckedItemCount() + " items(s) selected");
                adapter.toggleSelection(i);
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Clears the adapter's selection when the action bar closes, so the next action
                // mode starts empty.
                adapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.voucher_list_action_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
                try {
                    switch (menuItem.getItemId()) {
                        case R.id.delete:
                            // The selection is captured into `selected` before the dialog opens,
                            // because actionMode.finish below runs immediately and does not wait
                            // for the user's answer.
                            selected = adapter.getSelectedIds();
                            ListVisitActivity.this.showConfirmBox(String.format("Are you sure to delete the Visit \"MID-%s\"?", selectedMids()), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        // Computed before the loop, because selectedMids reads
                                        // each item by position and the loop removes those items
                                        // from the adapter.
                                        String mids = selectedMids();
                                        // Walks from the highest position down so that removing a
                                        // row never shifts rows not yet handled. With positions
                                        // {1, 3}, row 3 goes first and then row 1; going upward,
                                        // removing row 1 would make position 3 point at the old
                                        // row 4.
                                        for (int j = selected.size() - 1; j >= 0; j--) {

                                            if (selected.valueAt(j)) {
                                                EMobileVisit item = adapter.getItem(selected.keyAt(j));
                                                adapter.remove(item);
                                                bal.deleteVisit(cache.getUserId(), item.MID);
                                            }
                                        }
                                        ListVisitActivity.this.showMessageToast(String.format("Visit \"MID-%s\" deleted successfully.", mids));
                                    } catch (Exception ex) {
                                        LogHelper.writeLog(ex);
                                        ListVisitActivity.this.showMessageBox(ex.getMessage());
                                    }
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });
                            actionMode.finish();
                            return true;
                        case R.id.sync:
                            // Identifier 0 makes HttpAsyncTask hand off to
                            // HttpAsyncTaskForSyncing, which syncs every selected position.
                            selected = adapter.getSelectedIds();
                            HttpAsyncTask task = new HttpAsyncTask(ListVisitActivity.this, 0);
                            task.execute(null, null, null);
                            actionMode.finish();
                            return true;
                        default:
                            return false;
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    ListVisitActivity.this.showMessageBox(ex.getMessage());
                }
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the framework the menu needs no update.
                return false;
            }
        });
    }

    /**
     * Dispatches a row-menu action by menu id for the row at the given adapter position; ids other
     * than sync, delete and error are ignored.
     */
    public void adapterItemMenuClick(int itemId, int position) {
        try {
            switch (itemId) {
                case R.id.sync:
                    syncVisit(position);
                    break;
                case R.id.delete:
                    deleteVisit(position);
                    break;
                case R.id.error:
                    showError(position);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            this.showMessageBox(ex.getMessage());
        }
    }

    /**
     * The error text is shown only for status 1, the status sendDataToServer stores when a sync
     * fails; for other statuses nothing is shown.
     */
    private void showError(int position) {
        long id = adapter.getItem(position).MID;
        if (bal.getStatus(id) == 1) {
            this.showMessageBox(bal.getError(id));
        }
    }

    /**
     * Joins the MIDs of the selected rows with ", MID-". For MIDs 5 and 9 it returns "5, MID-9",
     * and the caller's format string adds the first prefix, giving "MID-5, MID-9". Positions whose
     * value is false are skipped.
     */
    private String selectedMids() {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < selected.size(); j++) {
            if (selected.valueAt(j)) {
                if (sb.length() > 0) {
                    sb.append(", MID-");
                }
                sb.append(adapter.getItem(selected.keyAt(j)).MID);
            }
        }
        return sb.toString();
    }

    private void syncVisit(int position) {
        // A single-entry selection, because HttpAsyncTaskForSyncing1 reads only index 0 of
        // `selected`.
        selected = new SparseBooleanArray();
        selected.put(position, true);
        HttpAsyncTask task = new HttpAsyncTask(this, 1);
        task.execute(null, null, null);
    }

    // Tests the connection, then syncs all selected visits (identifier 0) or a single visit (identifier 1)
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute; it is not cancelable, so the user
         * waits for the probe to finish.
         */
        ProgressDialog progressDialog;
        Context context;
        /**
         * 0 chains to HttpAsyncTaskForSyncing and 1 chains to HttpAsyncTaskForSyncing1; any other
         * value leaves a successful probe with no follow-up.
         */
        int identifier = 0;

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

        /**
         * Result Key is the reachable base URL, or empty when no usable service was found. Value
         * keeps the raw HttpResult whenever a response was parsed, so onPostExecute can show the
         * server's message, and is null when there is nothing to show. The timeout is looked up
         * once for the primary "/Test" URL and reused for the fallback.
         */
        @Override
        protected EKeyValuePairEx doInBackground(String... args) {
            EKeyValuePairEx ex = null;
            try {
                ex = new EKeyValuePairEx();
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String data = serializeData(request);
                String service = Configuration.getDataService(ListVisitActivity.this, true);
                int timeOut = Configuration.getTimeOut(context, service + "/Test");
                HttpResult res = ServiceHelper.doHttpPost(context, timeOut, service + "/Test", null, data);
                // Status 0 means the primary answered; any other status falls through to the
                // fallback service obtained with false.
                if (res.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(res.Message, TestConnectionResponse.class);
                        // A missing body is replaced by a default response so the Code comparisons
                        // below cannot dereference null.
                        if (response == null)
                            response = new TestConnectionResponse();
                        // These two codes count as unusable even though HTTP succeeded: Key stays
                        // empty and the result is kept for its message.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            ex.Key = "";
                            ex.Value = res;
                        } else {
                            ex.Key = service;
                            ex.Value = res;
                        }
                    } catch (JSONException kex) {
                        ex.Key = "";
                        ex.Value = null;
                    }

                } else {
                    service = Configuration.getDataService(ListVisitActivity.this, false);
                    res = ServiceHelper.doHttpPost(context, timeOut, service + "/Test", null, data);
                    if (res.Status == 0) {
                        TestConnectionResponse response = deserializeData(res.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            ex.Key = "";
                            ex.Value = res;
                        } else {
                            ex.Key = service;
                            ex.Value = res;
                        }
                    } else {
                        ex.Key = "";
                        ex.Value = null;
                    }
                }
            } catch (Exception e) {
                ex.Key = "";
                ex.Value = null;
            }
            return ex;
        }

        /**
         * Runs on the UI thread. An empty Key with a null Value means nothing answered. An empty
         * Key with a Value is parsed again, and for either rejection code with Status false, the
         * server's message is thrown so the catch below shows it. Other combinations with an empty
         * key show nothing.
         */
        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        ListVisitActivity.this.showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult res = (HttpResult) result.Value;
                        TestConnectionResponse response = deserializeData(res.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();
                        if (response.Status == false && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        } else if (response.Status == false && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    // The reachable base URL becomes args[0] of the sync task, which appends
                    // "/SyncVisit".
                    switch (identifier) {
                        case 0:
                            HttpAsyncTaskForSyncing subTask = new HttpAsyncTaskForSyncing(ListVisitActivity.this);
                            subTask.execute(result.Key, null, null);
                            break;
                        case 1:
                            HttpAsyncTaskForSyncing1 subTask1 = new HttpAsyncTaskForSyncing1(ListVisitActivity.this);
                            subTask1.execute(result.Key, null, null);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                ListVisitActivity.this.showMessageBox(e.getMessage());
            }
        }
    }

    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {
        ProgressDialog progressDialog;
        Context context;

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

        /**
         * Walks the selection from the highest index down and counts visits whose send reports
         * success. A visit whose load or send throws is logged and not counted, and the loop goes
         * on with the rest. Returns the number of entries in `selected` as Key and the success
         * count as Value.
         */
        @Override
        protected EKeyValuePair doInBackground(String... args) {
            int successes = 0;
            SyncData syncData = new SyncData(ListVisitActivity.this);
            for (int i = selected.size() - 1; i >= 0; i--) {
                if (selected.valueAt(i)) {
                    try {
                        EMobileVisit item = adapter.getItem(selected.keyAt(i));
                        // Reloads the full visit from SyncData by company and MID; the adapter row
                        // supplies only the two keys.
                        EMobileVisit obj = syncData.getVisit(item.CompanyID, item.MID);
                        SyncVisitRequest req = new SyncVisitRequest();
                        req.UserID = obj.UserID;
                        req.Visit = obj;
                        boolean success = sendDataToServer(args[0] + "/SyncVisit", req);
                        if (success)
                            successes += 1;
                    } catch (Exception ex) {
                        LogHelper.writeLog(ex);
                    }
                }
            }
            // Released once after the loop; each status update in sendDataToServer opens its own
            // SyncData through updateVisit.
            syncData.destroy();
            return new EKeyValuePair(String.valueOf(selected.size()), successes);
        }

        @Override
        protected void onPostExecute(EKeyValuePair pair) {
            super.onPostExecute(pair);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                // Both sides are compared as ints: for example 3 selected and 2 successes gives
                // "3" against 2, so the "with errors" message is shown.
                if (Integer.parseInt(pair.Key) == Integer.parseInt(pair.Value.toString()))
                    ListVisitActivity.this.showMessageBox("Visit(s) synced successfully.");
                else
                    ListVisitActivity.this.showMessageBox("Visit(s) synced but with errors.");
                // Reloads the list after the message because synced visits may now belong to
                // another status filter.
                loadVisit();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                ListVisitActivity.this.showMessageBox(ex.getMessage());
            }
        }
    }

    class HttpAsyncTaskForSyncing1 extends AsyncTask<String, Void, EKeyValuePair> {
        ProgressDialog progressDialog;
        Context context;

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

        /**
         * Syncs only index 0 of `selected`, which syncVisit sets to the tapped row. Returns the
         * MID with the send result, or null when that entry is false or any step throws. The
         * finally block releases SyncData on every return path.
         */
        @Override
        protected EKeyValuePair doInBackground(String... args) {
            SyncData syncData = new SyncData(ListVisitActivity.this);
            try {
                if (selected.valueAt(0)) {
                    try {
                        EMobileVisit item = adapter.getItem(selected.keyAt(0));
                        EMobileVisit obj = syncData.getVisit(item.CompanyID, item.MID);
                        SyncVisitRequest req = new SyncVisitRequest();
                        req.UserID = obj.UserID;
                        req.Visit = obj;
                        boolean success = sendDataToServer(args[0] + "/SyncVisit", req);
                        return new EKeyValuePair(String.valueOf(item.MID), success);
                    } catch (Exception ex) {
                        LogHelper.writeLog(ex);
                    }
                }
                return null;
            } finally {
                syncData.destroy();
            }
        }

        @Override
        protected void onPostExecute(EKeyValuePair pair) {
            super.onPostExecute(pair);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                // A null result means the single visit could not be loaded or sent at all.
                if (pair == null) {
                    ListVisitActivity.this.showMessageBox("Could not perform the operation.");
                } else {
                    boolean success = (boolean) pair.Value;
                    // Instead of reloading, the row is dropped from the current view: after
                    // success under filters 0 and 1 (New, Failed), after failure under filters 0
                    // and 2 (New, Synced); under the remaining filter it stays.
                    EKeyValuePair filter = (EKeyValuePair) spnFilter.getSelectedItem();
                    if (success) {
                        ListVisitActivity.this.showMessageBox(String.format("Visit(s) synced successfully.", pair.Key));
                        switch (Byte.parseByte(filter.Key)) {
                            case 0:
                            case 1:
                                adapter.remove(selected.keyAt(0));
                                break;
                            default:
                                break;
                        }
                    } else {
                        ListVisitActivity.this.showMessageBox(String.format("Visit(s) synced but with errors.", pair.Key));
                        switch (Byte.parseByte(filter.Key)) {
                            case 0:
                                adapter.remove(selected.keyAt(0));
                                break;
                            case 2:
                                adapter.remove(selected.keyAt(0));
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                ListVisitActivity.this.showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Posts one visit with an auth token built from it and records the outcome locally through
     * updateVisit. An HTTP status of -1, an unparsable body or a null parse result each become a
     * stored visit with status 1 and the raw message as error. Returns false only when the stored
     * status is 1; any other status the server sends back counts as success.
     */
    private boolean sendDataToServer(String service, SyncVisitRequest req) throws Exception {
        boolean success = true;
        String auth = buildAuthToken(req.Visit);
        String data = serializeData(req);
        int timeOut = Configuration.getTimeOut(this, service);
        HttpResult res = ServiceHelper.doHttpPost(this, timeOut, service, auth, data);
        if (res.Status == -1) {
            EMobileVisit visit = new EMobileVisit();
            visit.Status = 1;
            visit.Error = res.Message;
            visit.MID = req.Visit.MID;
            updateVisit(visit);
            // Status was set to 1 just above, so this branch always reports failure.
            success = (visit.Status == 1 ? false : success);
        } else {
            SyncVisitResponse response;
            try {
                response = deserializeData(res.Message, SyncVisitResponse.class);
                if (response == null)
                    throw new Exception(res.Message);
            } catch (Exception ex) {
                EMobileVisit visit = new EMobileVisit();
                visit.Status = 1;
                visit.Error = res.Message;
                visit.MID = req.Visit.MID;
                response = new SyncVisitResponse();
                response.Visit = visit;
            }
            // The visit returned by the server, or the synthesized failure, is written back so the
            // list filters and showError see the new status.
            updateVisit(response.Visit);
            success = (response.Visit.Status == 1 ? false : success);
        }
        return success;
    }

    /**
     * Opens a short-lived SyncData for one update and destroys it in finally even when the update
     * throws. The exception is rethrown, so a sync loop caller logs it and does not count the
     * visit as a success.
     */
    private void updateVisit(EMobileVisit visit) throws Exception {
        SyncData syncData = null;
        try {
            syncData = new SyncData(ListVisitActivity.this);
            syncData.updateVisit(visit);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (syncData != null) {
                syncData.destroy();
            }
        }
    }

    /**
     * The visit is captured before the dialog opens, so the confirm handler removes that exact
     * object even if the list changes while the dialog is showing. The row leaves the adapter
     * before the stored visit is deleted, so if the delete throws, the row stays hidden until the
     * next reload.
     */
    private void deleteVisit(int position) {
        final EMobileVisit visit = adapter.getItem(position);
        showConfirmBox(String.format("Are you sure to delete the Visit \"MID-%s\"?", visit.MID), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    adapter.remove(visit);
                    bal.deleteVisit(cache.getUserId(), visit.MID);
                    showMessageToast(String.format("Visit \"MID-%s\" deleted successfully.", visit.MID));
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    ListVisitActivity.this.showMessageBox(ex.getMessage());
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
    }
}
