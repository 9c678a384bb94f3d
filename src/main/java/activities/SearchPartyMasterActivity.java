/*
 * Provides a search screen for locally stored Party masters, with sync and delete actions on the
 * results. The search button reads the filter and queries the local accessor created in onCreate,
 * then binds the matches to a multi-select list. Tapping a row opens the editor unless the row is
 * locked. Row menus and the action-mode menu sync rows, delete them, or show a row's error. A sync
 * first tests the primary and then the secondary data service in HttpAsyncTask, and on success
 * passes the chosen service URL to a bulk or single sync task. The shared `selected` field carries
 * the chosen list positions to those tasks, so it must be set before HttpAsyncTask starts.
 */
package activities;

import adapters.PartyMasterAdapter;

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
import business.MobilePartyMaster;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.EditTextEx;
import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileMaster;
import entities.EMobilePartyMaster;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncPartyMasterRequest;
import requests.TestConnectionRequest;

import responses.SyncPartyMasterResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

/**
 * Hosts the Party master search screen.
 * <p>
 * The activity collects a filter, shows matching local Party master rows, supports bulk sync/delete actions, and starts the master editor for an existing MID.
 */
public class SearchPartyMasterActivity extends ActivityBase {

    /**
     * Local accessor, created by loadData and released in onDestroy; it serves searching,
     * deleting, status, error and lock lookups.
     */
    MobilePartyMaster bal;

    ListViewEx lstMasters;

    /**
     * Replaced on every search and null until the first search completes; every row action reads
     * rows through it.
     */
    PartyMasterAdapter adapter;

    EditTextEx txtFilter;

    ImageView btnSearch;

    /**
     * Initializes the Party master search screen.
     *
     * <p>Loads banner ads, search filter, the search button, the Party master local data accessor, and results list.</p>
     *
     * @param savedInstanceState standard Android saved-instance bundle used for activity recreation
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        try {
            // The layout is set through the base class first, so the findViewById calls below can
            // resolve their views.
            super.onCreate(savedInstanceState, R.layout.acc_search_party_master_screen);

            super.loadAds(findViewById(R.id.adContainer), R.string.search_party_master_ad_unit_id, AdSize.SMART_BANNER);

            txtFilter = findViewById(R.id.txtFilter);

            btnSearch = findViewById(R.id.btnSearch);

            btnSearch.setOnClickListener(btnSearchClickListener);

            lstMasters = findViewById(R.id.lstMasters);

            // Only creates the accessor; the list stays empty until the search button runs
            // loadMasters.
            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);

            showMessageBox(e.getMessage());
        }
    }

    /**
     * Releases the Party master local data accessor when the screen is destroyed.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            // Null when onCreate failed before loadData ran.
            if (bal != null)
                bal.destroy();
        } catch (Exception e) {
            LogHelper.writeLog(e);

            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles Android's Back action by delegating to {@code super.close()}.
     */
    @Override
    public void onBackPressed() {
        super.close();
    }

    /*
     * Handles a menu item clicked on a row of the adapter.
     */
    public void adapterItemMenuClick(final int menuItemId, final int position) {
        try {
            // Menu ids other than these three are ignored.
            switch (menuItemId) {
                case R.id.sync:
                {
                    syncMaster(position);

                    break;
                }
                case R.id.delete:
                {
                    deleteMaster(position);

                    break;
                }
                case R.id.error:
                {
                    showError(position);

                    break;
                }
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);

            showMessageBox(e.getMessage());
        }
    }

    private void loadData() throws Exception {
        bal = new MobilePartyMaster(SearchPartyMasterActivity.this);
    }

    /**
     * Maps list positions to checked flags. The action mode and syncMaster write it; the sync
     * tasks read it on a background thread, and so does the bulk delete confirmation.
     */
    SparseBooleanArray selected;

    View.OnClickListener btnSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                loadMasters();
            } catch (Exception e) {
                LogHelper.writeLog(e);

                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Loads Party master rows that match the current search filter.
     *
     * <p>Does nothing when the filter is empty and delegates non-empty filters to the cached-user search overload.</p>
     *
     * @throws Exception when the filter cannot be read or the local Party master search fails
     */
    private void loadMasters() throws Exception {
        final String filter = this.txtFilter.getText().toString();

        if (filter == null || filter.isEmpty())
            return;

        // The user id comes from the base class cache, so only that user's rows are searched.
        loadMasters(this.cache.getUserId(), filter);
    }

    /**
     * Searches local Party master rows and binds matching records to the result list.
     *
     * <p>Displays an empty list when the local search returns no records. Item clicks open saved masters while multi-select mode enables synchronization and deletion actions.</p>
     *
     * @param userId signed-in user whose local Party master rows are searched
     * @param filter user-entered search text
     * @throws Exception when the local master search or list adapter setup fails
     */
    private void loadMasters(final long userId, final String filter) throws Exception {
        List<EMobilePartyMaster> lst = bal.searchMaster(userId, filter);

        // A null search result becomes an empty list, so the adapter always gets a list and the
        // old results are cleared.
        if (lst == null)
            lst = new ArrayList<>();

        // A new adapter per search drops any selection state from the previous results.
        adapter = new PartyMasterAdapter(this, lstMasters, lst);

        lstMasters.setAdapter(adapter);

        // In modal multiple choice a long press starts the action mode below instead of a plain
        // click.
        lstMasters.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        lstMasters.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title uses the list view's own checked count, while the adapter keeps its
                // own selection set through toggleSelection; both change on each callback.
                mode.setTitle(lstMasters.getCheckedItemCount() + " items(s) selected");

                adapter.toggleSelection(position);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs whenever the action mode ends, including the mode.finish() calls below, and
                // clears the adapter's selection.
                adapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.master_list_action_menu, menu);

                return true;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                try {
                    int id = item.getItemId();

                    switch (id) {
                        case R.id.sync:
                        {
                            // Read before mode.finish(), because finishing runs
                            // onDestroyActionMode, which calls removeSelection.
                            selected = adapter.getSelectedIds();

                            // Identifier 0 makes HttpAsyncTask start the bulk sync task after the
                            // connection test; the execute arguments are not read by that task.
                            new HttpAsyncTask(SearchPartyMasterActivity.this, 0).execute(null, null, null);

                            mode.finish();

                            return true;
                        }
                        case R.id.delete:
                        {
                            selected = adapter.getSelectedIds();

                            // The dialog returns at once, so mode.finish() below runs before the
                            // user answers; the callbacks work only from `selected`.
                            showConfirmBox("Are you sure to delete the selected Party master(s)?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        EMobilePartyMaster m;

                                        // Goes from the highest key down, assuming removal shifts
                                        // later rows up. With positions 1 and 3 selected, row 3
                                        // goes first, so row 1 keeps its position.
                                        for (int i = selected.size() - 1; i >= 0; i--) {
                                            // Entries set to false stay in the array and are
                                            // skipped.
                                            if (selected.valueAt(i)) {
                                                m = adapter.getItem(selected.keyAt(i));

                                                adapter.remove(m);

                                                // The row leaves the list before the local delete.
                                                // An exception here stops the loop, and the rows not
                                                // yet reached are kept.
                                                bal.deleteMaster(cache.getUserId(), m.MID);
                                            }
                                        }

                                        showMessageToast("Party master(s) deleted successfully.");
                                    } catch (Exception e) {
                                        LogHelper.writeLog(e);

                                        showMessageBox(e.getMessage());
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
                        }
                        default:
                            return false;
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);

                    showMessageBox(e.getMessage());

                    return false;
                }
            }
        });

        lstMasters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // A plain tap opens the tapped row by its MID.
                    EMobilePartyMaster m = adapter.getItem(position);

                    openMaster(m.MID);
                } catch (Exception e) {
                    LogHelper.writeLog(e);

                    showMessageBox(e.getMessage());
                }
            }
        });
    }

    /**
     * Syncs every checked row in `selected` and returns Key as selected.size() in text and Value
     * as the number of rows the server accepted.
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

            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            this.progressDialog = new ProgressDialog(this.context);

            this.progressDialog.setMessage("Syncing the data. Please wait...");
            this.progressDialog.setIndeterminate(false);

            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            // Runs on the background thread and is destroyed after the loop.
            SyncData sd = new SyncData(SearchPartyMasterActivity.this);

            EMobilePartyMaster m;

            int success = 0;

            for (int i = selected.size() - 1; i >= 0; i--) {
                if (selected.valueAt(i)) {
                    try {
                        // An exception for one row is logged and counts as a failure, and the loop
                        // goes on with the next row.
                        m = adapter.getItem(selected.keyAt(i));
                        // The row is re-read through SyncData by MID, and that record is what gets
                        // sent.
                        m = (EMobilePartyMaster) sd.getMaster(m.MID);

                        SyncPartyMasterRequest r = new SyncPartyMasterRequest();
                        r.UserID = m.UserID;
                        r.PartyMaster = m;

                        // params[0] is the service base URL chosen by HttpAsyncTask, so this posts
                        // to "<service>/SyncPartyMaster".
                        boolean status = sendDataToServer(params[0] + "/" + "SyncPartyMaster", r);

                        if (status)
                            success = success + 1;
                    } catch (Exception e) {
                        LogHelper.writeLog(e);
                    }
                }
            }

            sd.destroy();

            // Key counts every entry in `selected`. With three entries and two accepted rows, Key
            // is "3" and Value is 2, which gives the "with errors" message.
            return new EKeyValuePair(String.valueOf(selected.size()), success);
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (this.progressDialog != null && this.progressDialog.isShowing())
                this.progressDialog.dismiss();

            try {
                // Both sides are parsed to int, so the full-success message needs the accepted
                // count to equal the entry count.
                if (Integer.parseInt(result.Key) == Integer.parseInt(result.Value.toString())) {
                    showMessageBox("Party master(s) synced successfully.");
                } else {
                    showMessageBox("Party master(s) synced but with errors.");
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);

                showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Syncs one row, the one syncMaster placed at index 0 of `selected`. It returns the MID as Key
     * and the server outcome as a Boolean Value.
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

            this.progressDialog = new ProgressDialog(this.context);

            this.progressDialog.setMessage("Syncing the data. Please wait...");
            this.progressDialog.setIndeterminate(false);

            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            SyncData sd = new SyncData(SearchPartyMasterActivity.this);

            EMobilePartyMaster m;

            // Stays null when the entry is false or any step throws, and onPostExecute then
            // reports "Could not perform the operation."
            EKeyValuePair result = null;

            if (selected.valueAt(0)) {
                try {
                    EMobilePartyMaster item = adapter.getItem(selected.keyAt(0));
                    m = (EMobilePartyMaster) sd.getMaster(item.MID);

                    SyncPartyMasterRequest r = new SyncPartyMasterRequest();
                    r.UserID = m.UserID;
                    r.PartyMaster = m;

                    boolean status = sendDataToServer(params[0] + "/" + "SyncPartyMaster", r);

                    // Key is the MID in text, used in the messages below.
                    result = new EKeyValuePair(String.valueOf(item.MID), status);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                }
            }

            sd.destroy();

            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (this.progressDialog != null && this.progressDialog.isShowing())
                this.progressDialog.dismiss();

            try {
                if (result == null) {
                    showMessageBox("Could not perform the operation.");

                    return;
                }

                if ((Boolean) result.Value) {
                    showMessageBox(String.format("Party master \"MID-%s\" synced successfully.", result.Key));
                } else {
                    showMessageBox(String.format("Party master \"MID-%s\" could not be synced.", result.Key));
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);

                showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Syncs the Party master at the given list position after testing the server connection.
     *
     * @param position list position of the Party master to sync
     */
    private void syncMaster(int position) {
        // A fresh array replaces any earlier selection, so index 0 in HttpAsyncTaskForSyncing1 is
        // exactly this position.
        selected = new SparseBooleanArray();

        selected.put(position, true);

        // Identifier 1 makes HttpAsyncTask start the single-row sync after the connection test.
        new HttpAsyncTask(SearchPartyMasterActivity.this, 1).execute(null, null, null);
    }

    /**
     * Asks for confirmation, then removes the row from the list and deletes it locally. The row is
     * captured when the dialog opens.
     */
    private void deleteMaster(int position) {
        final EMobilePartyMaster m = adapter.getItem(position);

        showConfirmBox(String.format("Are you sure to delete the Party master \"MID-%s\"?", m.MID), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The row is removed from the list first, so a failing local delete still
                    // leaves it off the list and shows the error.
                    adapter.remove(m);

                    bal.deleteMaster(cache.getUserId(), m.MID);

                    showMessageToast(String.format("Party master \"MID-%s\" deleted successfully.", m.MID));
                } catch (Exception e) {
                    LogHelper.writeLog(e);

                    showMessageBox(e.getMessage());
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    private void showError(int position) {
        EMobilePartyMaster m = adapter.getItem(position);

        // Other status values show nothing.
        int status = bal.getStatus(m.MID);

        // Status 1 marks a failed sync
        if (status == 1)
            showMessageBox(bal.getError(m.MID));
    }

    /**
     * Opens the Party master editor unless the master is locked for syncing.
     *
     * @param id Party master identifier passed to the editor screen
     */
    private void openMaster(long id) {
        // The lock is read from the local accessor each time, just before opening.
        int status = bal.getLock(id);

        // Lock 2 means the master is being synced
        if (status == 2) {
            showMessageBox(String.format("Party master \"MID-%s\" is getting synced. Please try opening later.", id));

            return;
        }

        Intent i = new Intent(SearchPartyMasterActivity.this, EditPartyMasterActivity.class);
        // Both extras go as strings: the MID in decimal, and FTE as "false".
        i.putExtra("MID", String.valueOf(id));
        i.putExtra("FTE", String.valueOf(false));

        navigateFromRightToLeft(i, false);
    }

    /**
     * Opens a SyncData just for this write. finally destroys it even when updateMaster throws, and
     * the exception then goes to the caller.
     */
    private void updateMaster(EMobileMaster m) throws Exception {
        SyncData sd = null;

        try {
            sd = new SyncData(SearchPartyMasterActivity.this);

            sd.updateMaster(m);
        } finally {
            if (sd != null)
                sd.destroy();
        }
    }

    /**
     * Posts one record and stores the outcome on the local row. Returns false when the stored
     * record has Status 1, true otherwise.
     */
    private boolean sendDataToServer(String url, SyncPartyMasterRequest request) throws Exception {
        // The token is built from the record being sent.
        String token = buildAuthToken(request.PartyMaster);

        String params = serializeData(request);

        // The timeout is looked up per URL.
        int timeout = Configuration.getTimeOut(SearchPartyMasterActivity.this, url);

        HttpResult hr = ServiceHelper.doHttpPost(SearchPartyMasterActivity.this, timeout, url, token, params);

        // Status -1 from the HTTP helper is a transport failure. No response body is read; the
        // local row gets Status 1 and the helper's message as its error.
        if (hr.Status == -1) {
            EMobilePartyMaster m = new EMobilePartyMaster();
            m.Status = 1;
            m.Error = hr.Message;
            m.MID = request.PartyMaster.MID;

            updateMaster(m);

            if (m.Status == 1)
                return false;
            else
                return true;
        }

        SyncPartyMasterResponse response;

        try {
            // A body that does not parse, or parses to null, becomes a failure record with the raw
            // body as its error. The local row is still updated and showError can show that text.
            response = deserializeData(hr.Message, SyncPartyMasterResponse.class);
            if (response == null)
                throw new Exception(hr.Message);
        } catch (Exception e) {
            EMobilePartyMaster m = new EMobilePartyMaster();
            m.Status = 1;
            m.Error = hr.Message;
            m.MID = request.PartyMaster.MID;

            response = new SyncPartyMasterResponse();
            response.PartyMaster = m;
        }

        // Whatever record the server returned, or the failure record built above, is written back
        // locally; its Status decides the return value.
        updateMaster(response.PartyMaster);

        if (response.PartyMaster.Status == 1)
            return false;
        else
            return true;
    }

    /**
     * Tests Party master data-service connectivity and starts the selected sync task.
     *
     * <p>Calls the test endpoint on the primary data service and falls back to the secondary one when the first call fails.</p>
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {

        ProgressDialog progressDialog;

        Context context;

        /**
         * 0 starts HttpAsyncTaskForSyncing and 1 starts HttpAsyncTaskForSyncing1 once the test
         * passes; other values start nothing.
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

            this.progressDialog.setCancelable(false);

            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            // Result encoding: Key holds the service URL when the test passes. Otherwise Key is ""
            // and Value is the HttpResult when the server replied with a rejecting code, or null
            // when no usable reply came.
            EKeyValuePairEx result = null;

            try {
                result = new EKeyValuePairEx();

                TestConnectionRequest tcr = new TestConnectionRequest();
                // The console identifier goes in the test body, and the test posts with a null
                // token.
                tcr.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);

                String p = serializeData(tcr);

                // true asks for the primary data service; the secondary one is asked for with
                // false below.
                String service = Configuration.getDataService(SearchPartyMasterActivity.this, true);

                // Worked out for the primary URL and reused for the secondary call.
                int timeout = Configuration.getTimeOut(this.context, service + "/Test");

                HttpResult hr = ServiceHelper.doHttpPost(this.context, timeout, service + "/Test", null, p);

                // Status 0 means the HTTP call went through.
                if (hr.Status == 0) {
                    boolean processed = false;

                    try {
                        TestConnectionResponse r = deserializeData(hr.Message, TestConnectionResponse.class);

                        // A null parse becomes an empty response, so the Code checks below do not
                        // throw.
                        if (r == null) r = new TestConnectionResponse();

                        if (r.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            result.Key = "";
                            result.Value = hr;

                            processed = true;
                        }

                        if (!processed) {
                            // HTTP_CLIENT_TIMEOUT is 408, checked here as a code in the response
                            // body, not as the HTTP status.
                            if (r.Code == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                                result.Key = "";
                                result.Value = hr;

                                processed = true;
                            }
                        }
                    } catch (JSONException e) {
                        // A primary body that fails to parse as JSON is treated as no connection;
                        // there is no fallback to the secondary service in this case.
                        result.Key = "";
                        result.Value = null;

                        processed = true;
                    } catch (Exception e) {
                        throw e;
                    }

                    if (!processed) {
                        result.Key = service;
                        result.Value = hr;
                    }
                } else {
                    // The secondary service is tried only when the primary call itself failed.
                    service = Configuration.getDataService(SearchPartyMasterActivity.this, false);

                    hr = ServiceHelper.doHttpPost(this.context, timeout, service + "/Test", null, p);

                    if (hr.Status == 0) {
                        boolean processed = false;

                        try {
                            TestConnectionResponse r = deserializeData(hr.Message, TestConnectionResponse.class);

                            if (r == null) r = new TestConnectionResponse();

                            if (r.Code == Constants.INVALID_IDENTIFIER_CODE) {
                                result.Key = "";
                                result.Value = hr;

                                processed = true;
                            }

                            if (!processed) {
                                if (r.Code == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                                    result.Key = "";
                                    result.Value = hr;

                                    processed = true;
                                }
                            }
                        } catch (Exception e) {
                            // Rethrown exceptions reach the outer catch, which reports them as no
                            // connection.
                            throw e;
                        }

                        if (!processed) {
                            result.Key = service;
                            result.Value = hr;
                        }
                    } else {
                        result.Key = "";
                        result.Value = null;
                    }
                }
            } catch (Exception e) {
                // Any exception leaves Key "" and Value null, shown as "Could not connect to
                // server."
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
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult hr = (HttpResult)result.Value;

                        // The body is parsed again here to get the server's Status and Message.
                        TestConnectionResponse r = deserializeData(hr.Message, TestConnectionResponse.class);

                        if (r == null) r = new TestConnectionResponse();

                        // Thrown only so the catch below shows the server's message. When neither
                        // condition holds, nothing is shown and no sync starts.
                        if (!r.Status && r.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(r.Message);
                        }

                        if (!r.Status && r.Code == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                            throw new Exception(r.Message);
                        }
                    }
                } else {
                    // The passed service URL becomes params[0] of the sync task.
                    switch (this.identifier) {
                        case 0:
                        {
                            HttpAsyncTaskForSyncing t = new HttpAsyncTaskForSyncing(SearchPartyMasterActivity.this);

                            t.execute(result.Key, null, null);

                            break;
                        }
                        case 1:
                        {
                            HttpAsyncTaskForSyncing1 t = new HttpAsyncTaskForSyncing1(SearchPartyMasterActivity.this);

                            t.execute(result.Key, null, null);

                            break;
                        }
                    }
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);

                showMessageBox(e.getMessage());
            }
        }
    }
}
