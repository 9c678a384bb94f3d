/*
 * Lists the current user's locally stored party masters and lets the user open, delete or sync
 * them. The list is filtered by sync status (new, failed, synced) and sorted ascending or
 * descending. Spinner changes and the refresh button rebuild the list through loadMasters, which
 * also wires the multi-select actions and row taps. Syncing runs in two stages: HttpAsyncTask
 * probes a primary and then a fallback data service URL, and on success starts either the bulk or
 * the single-record sync task with the working URL. The selected field carries the chosen list
 * positions from the UI thread into those tasks, and sendDataToServer writes every server outcome
 * back to local storage.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import business.Configuration;
import business.MobilePartyMaster;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileMaster;
import entities.EMobilePartyMaster;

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

public class ListPartyMasterActivity extends ActivityBase {
    /**
     * Business object for local party master storage; created in loadData and released in
     * onDestroy.
     */
    MobilePartyMaster bal;

    Spinner spnFilter;
    Spinner spnSort;
    ImageView btnRefresh;
    ListViewEx lstMasters;
    PartyMasterAdapter adapter;
    /**
     * Positions chosen for syncing or deleting, keyed by list position. It is set just before a
     * sync task starts and read later by that task, so it must not be replaced while a task is
     * running.
     */
    SparseBooleanArray selected;
    /**
     * Shared by both spinners, so a change of filter or sort rebuilds the list; onCreate never
     * calls loadMasters itself, so the list first fills when the spinners report their initial
     * selection.
     */
    AdapterView.OnItemSelectedListener spnFilterSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        loadMasters();
                    } catch (Exception ex) {
                        LogHelper.writeLog(ex);
                        showMessageBox(ex.getMessage());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            };
    /**
     * Refresh re-reads the list with the current filter and sort, discarding any row changes made
     * in place since the last load.
     */
    View.OnClickListener btnRefreshClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        loadMasters();
                    } catch (Exception ex) {
                        LogHelper.writeLog(ex);
                        showMessageBox(ex.getMessage());
                    }
                }
            };

    //region activity callback methods
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            // Guarded because onCreate may have thrown before loadData created the business
            // object.
            if (bal != null)
                bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the base class close rather than the default back handling.
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.acc_list_party_master_screen);

            //load ad
            super.loadAds(findViewById(R.id.adContainer),
                    R.string.list_party_master_ad_unit_id, AdSize.SMART_BANNER);

            // Views are looked up and listeners attached before loadData, because loadFilters and
            // loadSorts set adapters on these spinners and would fail on null references.
            spnFilter = (Spinner) findViewById(R.id.spnFilter);
            spnFilter.setOnItemSelectedListener(spnFilterSelectedListener);
            spnSort = (Spinner) findViewById(R.id.spnSort);
            spnSort.setOnItemSelectedListener(spnFilterSelectedListener);
            btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
            btnRefresh.setOnClickListener(btnRefreshClickListener);
            lstMasters = (ListViewEx) findViewById(R.id.lstMasters);

            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    //region private methods
    /*
     * loads the required data
     */
    private void loadData() throws Exception {
        // Must exist before any spinner selection fires, since loadMasters and the sync tasks use
        // it.
        bal = new MobilePartyMaster(this);

        loadFilters();
        loadSorts();
    }

    /*
     * loads the filter in spinner
     */
    private void loadFilters() {
        //initialize list
        List<EKeyValuePair> list = new ArrayList<EKeyValuePair>();
        //for new parties
        list.add(new EKeyValuePair(String.valueOf(0), "New Parties"));
        //for failed parties
        list.add(new EKeyValuePair(String.valueOf(1), "Failed Parties"));
        //for synced parties
        list.add(new EKeyValuePair(String.valueOf(2), "Synced Parties"));

        //create list array
        ArrayAdapter<EKeyValuePair> adapter = new ArrayAdapter<EKeyValuePair>
                (this, R.layout.gen_spinner_item, list);
        // The keys "0", "1" and "2" are later parsed with Byte.parseByte as the status value, so
        // they must remain small numeric strings; the same codes appear in the filter switch of
        // HttpAsyncTaskForSyncing1.
        spnFilter.setAdapter(adapter);
    }

    /*
     * loads the sorts in spinner
     */
    private void loadSorts() {
        //initialize list
        List<EKeyValuePair> list = new ArrayList<EKeyValuePair>();
        //for ascending order
        list.add(new EKeyValuePair("Asc", "Asc"));
        //for descending order
        list.add(new EKeyValuePair("Desc", "Desc"));

        //create list array
        ArrayAdapter<EKeyValuePair> adapter = new ArrayAdapter<EKeyValuePair>
                (this, R.layout.gen_spinner_item, list);
        // The key string "Asc" or "Desc" is passed unchanged to listMaster as the sort order.
        spnSort.setAdapter(adapter);
    }

    /*
     * loads the master
     */
    private void loadMasters() throws Exception {
        //get the filter value
        EKeyValuePair filterPair = (EKeyValuePair) spnFilter.getSelectedItem();
        //get the sort value
        EKeyValuePair sortPair = (EKeyValuePair) spnSort.getSelectedItem();

        // Either spinner can report no selection (for example before its adapter is set), in which
        // case nothing is loaded; otherwise a filter key like "1" becomes status byte 1.
        if (filterPair != null && sortPair != null)
            loadMasters(cache.getUserId(), Byte.parseByte(filterPair.Key), sortPair.Key);
    }

    /*
     * loads the master
     */
    private void loadMasters(long userId, byte status, String sort) throws Exception {
        //get the list
        List<EMobilePartyMaster> list = bal.listMaster(userId, status, sort);
        // A null result is turned into an empty list so the adapter and list view always receive a
        // list.
        if (list == null)
            list = new ArrayList<EMobilePartyMaster>();

        //set the data source
        adapter = new PartyMasterAdapter(this, lstMasters, list);
        lstMasters.setAdapter(adapter);

        //bind the events
        lstMasters.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstMasters.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // update the title in the CAB
                mode.setTitle(lstMasters.getCheckedItemCount() +
                        " items(s) selected");

                //this code is to mark the selected row
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {
                    int opt = item.getItemId();
                    switch (opt) {
                        case R.id.delete://delete the master
                            // The selection is taken now because the confirmation answer arrives
                            // later, after the action mode has finished.
                            selected = adapter.getSelectedIds();

                            showConfirmBox("Are you sure to delete the selected Party master(s)?",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // Walks from the last entry down; SparseBooleanArray
                                                // keeps keys in ascending order, so with positions 1
                                                // and 3 selected, the item at 3 is removed first and
                                                // position 1 still points to the same item, whereas
                                                // removing 1 first would shift the item at 3 to 2.
                                                for (int i = selected.size() - 1; i >= 0; i--) {
                                                    if (selected.valueAt(i)) {
                                                        EMobilePartyMaster master =
                                                                adapter.getItem(selected.keyAt(i));

                                                        // The row is removed from the adapter before the
                                                        // stored record is deleted, so an exception in
                                                        // deleteMaster leaves the row hidden until the next
                                                        // reload.
                                                        adapter.remove(master);

                                                        bal.deleteMaster(cache.getUserId(),
                                                                master.MID);
                                                    }
                                                }
                                                showMessageToast("Party master(s) deleted successfully.");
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

                            // Closes the action bar right away; the delete itself happens only if
                            // the user confirms.
                            mode.finish();
                            return true;
                        case R.id.sync://sync the masters
                            selected = adapter.getSelectedIds();

                            // Identifier 0 makes the connection test hand off to the bulk sync
                            // task; the array arguments are not read by doInBackground.
                            new HttpAsyncTask(ListPartyMasterActivity.this, 0)
                                    .execute(new String[]{null, null, null});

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
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                // Returning true below is what lets the contextual action bar appear with this
                // menu.
                inflater.inflate(R.menu.master_list_action_menu, menu);

                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // clear the selection when the CAB is removed
                adapter.removeSelection();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Here you can perform updates to the CAB due to
                // an invalidate() request
                return false;
            }
        });
        lstMasters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    EMobilePartyMaster master = adapter.getItem(position);
                    // Opening goes through openMaster so a record locked for syncing is not
                    // edited.
                    openMaster(master.MID);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /*
     * Sends the data to server
     */
    private boolean sendDataToServer(String url, SyncPartyMasterRequest request) throws Exception {
        // The login token and request body are built from the same request; the record's MID is
        // reused below to tag any failure.
        String login = buildAuthToken(request.PartyMaster);
        String jsonData = serializeData(request);

        //get the time out
        int timeOut = Configuration.getTimeOut(this, url);

        //call the service
        HttpResult result = ServiceHelper.doHttpPost(this, timeOut, url, login, jsonData);

        SyncPartyMasterResponse response = null;
        if (result.Status == -1) {//some error
            EMobilePartyMaster mItem = new EMobilePartyMaster();
            mItem.Status = 1;
            mItem.Error = result.Message;
            mItem.MID = request.PartyMaster.MID;

            updateMaster(mItem);

            // Returns false while the record that was written still carries failed status 1.
            if (mItem.Status == 1)
                return false;
        } else {
            try {
                // A null parse is treated like a parse exception, so both end in the catch below.
                response = deserializeData(result.Message, SyncPartyMasterResponse.class);
                if (response == null)
                    throw new Exception(result.Message);
            } catch (Exception ex) {
                // Any unreadable reply is recorded locally as a failure, using the raw reply text
                // as the error message.
                EMobilePartyMaster mItem = new EMobilePartyMaster();
                mItem.Status = 1;
                mItem.Error = result.Message;
                mItem.MID = request.PartyMaster.MID;

                response = new SyncPartyMasterResponse();
                response.PartyMaster = mItem;
            }

            updateMaster(response.PartyMaster);

            // For example, a reply whose PartyMaster has status 2 returns true, while one with
            // status 1 returns false.
            if (response.PartyMaster.Status == 1)
                return false;
        }

        return true;
    }

    /*
     * updates the master
     */
    private void updateMaster(EMobileMaster master) throws Exception {
        // A fresh SyncData is opened per update and released in finally, even when updateMaster
        // throws.
        SyncData data = null;
        try {
            data = new SyncData(this);
            data.updateMaster(master);
        } finally {
            if (data != null)
                data.destroy();
        }
    }

    //region public methods
    public void adapterItemMenuClick(int id, int position) {
        try {
            // Unknown menu ids fall through the switch and do nothing.
            switch (id) {
                case R.id.sync:
                    syncMaster(position);
                    break;
                case R.id.delete:
                    deleteMaster(position);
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

    /*
     * shows the error
     */
    private void showError(int position) {
        EMobilePartyMaster master = adapter.getItem(position);
        byte status = bal.getStatus(master.MID);
        // The stored error is shown only for records whose status is 1 (failed); for other
        // statuses nothing appears.
        if (status == 1) {
            showMessageBox(bal.getError(master.MID));
        }
    }

    /*
     * syncs the master
     */
    private void syncMaster(int position) {
        // A new single-entry selection replaces any earlier one; HttpAsyncTaskForSyncing1 reads
        // only entry 0, and its key is this tapped position.
        selected = new SparseBooleanArray();
        selected.put(position, true);

        new HttpAsyncTask(ListPartyMasterActivity.this, 1)
                .execute(new String[]{null, null, null});
    }

    /*
     * deletes the master
     */
    private void deleteMaster(int position) {
        // Captured as final so the confirmation callback deletes the row that was tapped, even if
        // positions change before the user answers.
        final EMobilePartyMaster master = adapter.getItem(position);

        showConfirmBox(String.format("Are you sure to delete the Party master \"MID-%s\"?",
                master.MID),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            adapter.remove(master);
                            bal.deleteMaster(cache.getUserId(), master.MID);
                            showMessageToast(String.format("Party master \"MID-%s\" deleted successfully.",
                                    master.MID));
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

    /*
     * opens the master
     */
    private void openMaster(long mid) {
        // A lock value of 2 means the record is being synced, so the editor is not opened.
        byte b = bal.getLock(mid);
        if (b == 2)//locked while syncing
            showMessageBox(String.format("Party master \"MID-%s\" is getting synced. Please try opening later.", mid));
        else {
            Intent destIntent = new Intent(this, EditPartyMasterActivity.class);
            // Both extras are passed as strings; "FTE" is always the string form of false here.
            destIntent.putExtra("MID", String.valueOf(mid));
            destIntent.putExtra("FTE", String.valueOf(false));

            //switch to the specific screen
            navigateFromRightToLeft(destIntent, false);
        }
    }
    //endregion
    //endregion

    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        /**
         * Selects the follow-up task in onPostExecute: 0 starts the bulk sync, 1 starts the
         * single-record sync.
         */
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

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot interact with the list while the connection test
            // runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Returns a pair whose Key is the working service URL, or an empty string on failure.
         * Value holds the HttpResult when the server answered with a rejecting code, so
         * onPostExecute can show its message, and is null when no usable answer arrived.
         */
        @Override
        protected EKeyValuePairEx doInBackground(String... args) {
            EKeyValuePairEx pair = null;
            try {
                pair = new EKeyValuePairEx();
                // get the test connection data in JSON format
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String jsonData = serializeData(request);

                //the url of the server and the service to use
                String url = Configuration.getDataService(ListPartyMasterActivity.this, true);

                //get the time out
                int timeOut = Configuration.getTimeOut(context, url + "/Test");

                HttpResult result = ServiceHelper.doHttpPost(context, timeOut,
                        url + "/Test", null, jsonData);

                //check the result
                if (result.Status == 0) {//we received successful response
                    TestConnectionResponse response = null;
                    try {
                        //parse the result
                        response = deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();

                        // Any response code other than invalid identifier or proxy timeout counts
                        // as reachable, including an empty response built from a null parse.
                        if (response.Code != Constants.INVALID_IDENTIFIER_CODE && response.Code != Constants.PROXY_TIMEOUT_CODE) {
                            pair.Key = url;
                            pair.Value = result;
                        } else {
                            // Rejected by the server: the URL is withheld but the raw result is
                            // kept for the error message.
                            pair.Key = "";
                            pair.Value = result;
                        }
                    } catch (JSONException ex) {
                        pair.Key = "";
                        pair.Value = null;
                    }
                } else {//some exception occurred
                    //the url of the server and the service to use
                    url = Configuration.getDataService(ListPartyMasterActivity.this,
                            false);

                    result = ServiceHelper.doHttpPost(context, timeOut,
                            url + "/Test", null, jsonData);

                    //check the result
                    if (result.Status == 0) {//we received successful response
                        TestConnectionResponse response =
                                deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();

                        if (response.Code != Constants.INVALID_IDENTIFIER_CODE && response.Code != Constants.PROXY_TIMEOUT_CODE) {
                            pair.Key = url;
                            pair.Value = result;
                        } else {
                            pair.Key = "";
                            pair.Value = result;
                        }
                    } else {
                        pair.Key = "";
                        pair.Value = null;
                    }
                }
            } catch (Exception ex) {
                // Any exception, including one from the fallback parse, is reported as could not
                // connect.
                pair.Key = "";
                pair.Value = null;
            }

            return pair;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            // The dialog is dismissed before anything else, so error boxes and the next task's
            // dialog appear on a clear screen.
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                if (result.Key.isEmpty()) {//could not connect to server
                    //check if some error response is received
                    if (result.Value == null)//could not connect
                        showMessageBox("Could not connect to server.");
                    else { //some error
                        //get the result from server
                        HttpResult httpResult = (HttpResult) result.Value;

                        //try parsing error message
                        TestConnectionResponse response =
                                deserializeData(httpResult.Message, TestConnectionResponse.class);

                        //if no response then define one
                        if (response == null)
                            response = new TestConnectionResponse();

                        // Only a failed status with one of the two rejecting codes raises the
                        // server's message; the catch below logs it and shows it. Any other
                        // empty-key result shows nothing.
                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE)
                            throw new Exception(response.Message);
                        else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE)
                            throw new Exception(response.Message);
                    }
                } else {
                    // The working URL travels to the sync task as args[0], which appends
                    // "/SyncPartyMaster" to it.
                    switch (identifier) {
                        case 0://for sync all
                            new HttpAsyncTaskForSyncing(ListPartyMasterActivity.this)
                                    .execute(new String[]{result.Key, null, null});
                            break;
                        case 1://for sync single master
                            new HttpAsyncTaskForSyncing1(ListPartyMasterActivity.this)
                                    .execute(new String[]{result.Key, null, null});
                            break;
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /*
    * Async class to sync all selected party masters at once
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

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Sends each selected record in turn and returns a pair of the selection size (as a
         * string) and the number of successful sends, so onPostExecute can compare them.
         */
        @Override
        protected EKeyValuePair doInBackground(String... args) {
            int success = 0;
            SyncPartyMasterRequest request = null;
            EMobilePartyMaster mItem = null;
            SyncData data = new SyncData(ListPartyMasterActivity.this);

            boolean sync;
            // Runs off the UI thread but reads the shared selection and adapter, which must not
            // change until the task ends.
            for (int i = selected.size() - 1; i >= 0; i--) {
                sync = false;
                if (selected.valueAt(i)) {
                    try {
                        mItem = adapter.getItem(selected.keyAt(i));

                        // The request carries the full stored record, not the adapter's row copy;
                        // the row supplies only the MID.
                        EMobilePartyMaster master = (EMobilePartyMaster)
                                data.getMaster(mItem.MID);
                        request = new SyncPartyMasterRequest();
                        request.UserID = master.UserID;
                        request.PartyMaster = master;

                        sync = sendDataToServer(args[0] + "/" + "SyncPartyMaster", request);

                        if (sync)
                            ++success;
                    } catch (Exception ex) {
                        LogHelper.writeLog(ex);
                    }
                }
            }

            data.destroy();

            // For example, with 3 selection entries and 2 successful sends this returns ("3", 2).
            return new EKeyValuePair(String.valueOf(selected.size()), success);
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                // Key and Value are both compared as integers; ("3", 3) reports full success and
                // ("3", 2) reports errors.
                if (Integer.parseInt(result.Key) == Integer.parseInt(result.Value.toString()))
                    showMessageBox("Party master(s) synced successfully.");
                else
                    showMessageBox("Party master(s) synced but with errors.");

                // Reloads rather than editing rows, since synced records may no longer match the
                // current filter.
                loadMasters();//refresh the data
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /*
    * Async class to sync single party master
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

        /**
         * Syncs only the record at selection entry 0 and returns a pair of its MID and the send
         * outcome. It returns null when that entry is unchecked or an exception occurs; finally
         * releases SyncData on every path, including the early return.
         */
        @Override
        protected EKeyValuePair doInBackground(String... args) {
            boolean sync;
            EMobilePartyMaster mItem = null;

            SyncData data = new SyncData(ListPartyMasterActivity.this);
            try {
                if (selected.valueAt(0)) {
                    try {
                        mItem = adapter.getItem(selected.keyAt(0));

                        EMobilePartyMaster master = (EMobilePartyMaster)
                                data.getMaster(mItem.MID);
                        SyncPartyMasterRequest request = new SyncPartyMasterRequest();
                        request.UserID = master.UserID;
                        request.PartyMaster = master;

                        sync = sendDataToServer(args[0] + "/" + "SyncPartyMaster", request);

                        return new EKeyValuePair(String.valueOf(mItem.MID), sync);
                    } catch (Exception ex) {
                        LogHelper.writeLog(ex);
                    }
                }
            } finally {
                data.destroy();
            }

            return null;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                if (result == null)
                    showMessageBox("Could not perform the operation.");
                else {
                    boolean success = (Boolean) result.Value;
                    // The filter is read again so the row can be updated in place without a full
                    // reload.
                    EKeyValuePair pair = (EKeyValuePair) spnFilter.getSelectedItem();
                    byte filterValue = Byte.parseByte(pair.Key);

                    if (success) {
                        showMessageBox(String.format("Party master \"MID-%s\" synced successfully.",
                                result.Key));

                        // On success the row is removed under the New or Failed filters and kept
                        // under Synced.
                        switch (filterValue) {
                            case 0://new parties
                                adapter.remove(selected.keyAt(0));
                                break;
                            case 1://failed parties
                                adapter.remove(selected.keyAt(0));
                                break;
                            case 2://synced parties
                                break;
                        }
                    } else {
                        showMessageBox(String.format("Party master \"MID-%s\" could not be synced.",
                                result.Key));

                        // On failure the row is removed under the New or Synced filters and kept
                        // under Failed, so the visible list follows the outcome without reloading.
                        switch (filterValue) {
                            case 0://new parties
                                adapter.remove(selected.keyAt(0));
                                break;
                            case 1://failed parties
                                break;
                            case 2://synced parties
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
    //endregion
}
