/*
 * Lists the user's locally stored debit notes filtered by sync state and sorted by order, and lets
 * the user open, delete or push them to a server. The filter and sort spinners and the refresh
 * button all call loadVouchers, which asks the MobileDebitNote store for rows and rebuilds the
 * list adapter and its multi-select action mode. Syncing runs in two stages: HttpAsyncTask probes
 * a primary server and then a secondary one, and on success starts a bulk or single-item sync task
 * with the reachable base URL. The field selected carries the chosen row positions from the UI
 * thread into those background tasks, so it must be filled before the probe task is started.
 */
package activities;

import adapters.DebitNoteAdapter;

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

import business.Configuration;
import business.MobileDebitNote;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileDebitNoteVoucher;
import entities.EMobileVoucher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncDebitNoteVoucherRequest;
import requests.TestConnectionRequest;

import responses.SyncDebitNoteVoucherResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

public class ListDebitNoteActivity extends ActivityBase {
    /**
     * Reloads the list with the current filter and sort when tapped.
     */
    ImageView btnRefresh;
    ListViewEx lstVouchers;
    Spinner spnFilter, spnSort;
    /**
     * Rebuilt on every loadVouchers call, so references to it from listeners always see the latest
     * adapter.
     */
    DebitNoteAdapter adapter;
    /**
     * Debit-note store for this screen; created in loadData and released in onDestroy.
     */
    MobileDebitNote bal;
    /**
     * Row positions mapped to a checked flag; written by the action-mode handlers and syncVoucher,
     * then read by the delete dialog and the sync tasks.
     */
    SparseBooleanArray selected;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (bal != null) bal.destroy();
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState,R.layout.acc_list_debit_note_screen);
            super.loadAds(findViewById(R.id.adContainer),R.string.list_receipt_voucher_ad_unit_id,AdSize.SMART_BANNER);
            spnFilter = findViewById(R.id.spnFilter);
            spnFilter.setOnItemSelectedListener(spnFilterSelectedListener);
            spnSort = findViewById(R.id.spnSort);
            spnSort.setOnItemSelectedListener(spnFilterSelectedListener);
            btnRefresh = findViewById(R.id.btnRefresh);
            btnRefresh.setOnClickListener(btnRefreshClickListener);
            lstVouchers = findViewById(R.id.lstVouchers);
            loadData();
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * The store is created before the spinner adapters are set, because selection callbacks from
     * those spinners use bal.
     */
    private void loadData() throws Exception {
        bal = new MobileDebitNote(this);
        loadFilters();
        loadSorts();
    }

    /**
     * Keys are the numbers 0, 1 and 2 as strings; loadVouchers parses them with Byte.parseByte,
     * and HttpAsyncTaskForSyncing1 switches on the same values.
     */
    private void loadFilters() {
        List<EKeyValuePair> filters = new ArrayList<>();
        filters.add(new EKeyValuePair(String.valueOf(0),"New Debit Notes"));
        filters.add(new EKeyValuePair(String.valueOf(1),"Failed Debit Notes"));
        filters.add(new EKeyValuePair(String.valueOf(2),"Synced Debit Notes"));
        ArrayAdapter<EKeyValuePair> spnTypeAdapter = new ArrayAdapter<EKeyValuePair>(this,R.layout.gen_spinner_item,filters);
        spnFilter.setAdapter(spnTypeAdapter);
    }

    /**
     * The keys are passed unchanged to listVoucher as the sort argument.
     */
    private void loadSorts() {
        List<EKeyValuePair> filters = new ArrayList<>();
        filters.add(new EKeyValuePair("Asc","Asc"));
        filters.add(new EKeyValuePair("Desc","Desc"));
        ArrayAdapter<EKeyValuePair> spnTypeAdapter = new ArrayAdapter<EKeyValuePair>(this,R.layout.gen_spinner_item,filters);
        spnSort.setAdapter(spnTypeAdapter);
    }

    /**
     * Reads both spinners and does nothing while either has no selection. For example, a callback
     * fired while only the filter adapter is set sees a null sort item and returns. With "Failed
     * Debit Notes" and "Desc" selected, it calls loadVouchers(userId, 1, "Desc").
     */
    private void loadVouchers() throws Exception {
        EKeyValuePair type = (EKeyValuePair)spnFilter.getSelectedItem();
        EKeyValuePair sort = (EKeyValuePair)spnSort.getSelectedItem();
        if (type != null && sort != null) {
            loadVouchers(cache.getUserId(), Byte.parseByte(type.Key),sort.Key);
        }
    }

    /**
     * Replaces the adapter with a fresh one over the queried rows; a null result becomes an empty
     * list so the list still shows. The choice mode and both listeners are registered again on
     * each call.
     */
    private void loadVouchers(long userid, byte type, String sort) throws Exception
    {
        List<EMobileDebitNoteVoucher> vouchers = bal.listVoucher(userid,type,sort);

        if (vouchers == null) vouchers = new ArrayList<>();
        adapter = new DebitNoteAdapter(this,lstVouchers,vouchers);
        lstVouchers.setAdapter(adapter);
        lstVouchers.setChoiceMode(ListViewEx.CHOICE_MODE_MULTIPLE_MODAL);
        lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // The title uses the list's own checked count, while toggleSelection keeps the
                // adapter's separate selection in step for later use by getSelectedIds.
                mode.setTitle(lstVouchers.getCheckedItemCount() + " items(s) selected");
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
                // Returning false reports that the menu was not changed.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the adapter's selection whenever the action mode ends, including after
                // the mode.finish() calls below.
                adapter.removeSelection();
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            // The selection is captured before mode.finish() so the dialog
                            // callback still has the chosen positions after the action mode has
                            // ended.
                            selected = adapter.getSelectedIds();
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Walks from the highest position down, so removing a row
                                        // does not shift the positions of rows still to be
                                        // handled. For example, with rows 1 and 3 selected, row 3
                                        // is removed first and row 1 stays at index 1.
                                        for (int i = (selected.size() - 1); i >= 0; i--) {
                                            if (selected.valueAt(i)) {
                                                // The row is removed from the adapter before it is
                                                // deleted from storage; if the store throws, the
                                                // remaining rows are skipped and the error is shown.
                                                EMobileDebitNoteVoucher selecteditem = adapter.getItem(selected.keyAt(i));
                                                adapter.remove(selecteditem);
                                                bal.deleteVoucher(cache.getUserId(), selecteditem.MID);
                                            }
                                        }
                                        showMessageToast("Debit Note(s) deleted successfully.");
                                    }
                                    catch (Exception ex) {
                                        LogHelper.writeLog(ex);
                                        showMessageBox(ex.getMessage());
                                    }
                                }
                            };
                            DialogInterface.OnClickListener dialogNoClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            };
                            showConfirmBox("Are you sure to delete the selected Debit Note(s)?",dialogClickListener,dialogNoClickListener);
                            // Ends the action mode right after the dialog is shown; the deletion
                            // itself waits for the user's answer.
                            mode.finish();
                            return true;
                        case R.id.sync:
                            selected = adapter.getSelectedIds();
                            // Identifier 0 makes the probe task start the bulk sync over every
                            // checked entry in selected.
                            new HttpAsyncTask(ListDebitNoteActivity.this,0).execute(null,null,null);
                            mode.finish();
                            return true;
                        default:
                            return false;
                    }
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                    return false;
                }
            }
        });
        lstVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The cast is redundant with the adapter's type but matches the other call
                    // sites.
                    EMobileDebitNoteVoucher item = (EMobileDebitNoteVoucher)adapter.getItem(position);
                    openVoucher(item.MID);
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Posts one voucher to the given sync URL and records the outcome in local storage, returning
     * true only when the stored status is not 1. On a transport failure (Status -1), it records
     * status 1 with the transport message and returns false. Otherwise the server's reply is
     * parsed, and its returned voucher is stored as the local record.
     */
    private boolean sendDataToServer(String url, SyncDebitNoteVoucherRequest dataSyncRequest) throws Exception
    {
        // The auth token is derived from the voucher being sent, so each request carries its own
        // token.
        String token = buildAuthToken(dataSyncRequest.DebitNoteVoucher);
        String JSONData = serializeData(dataSyncRequest);
        int TimeOut = Configuration.getTimeOut(this, url);
        HttpResult result = ServiceHelper.doHttpPost(this,TimeOut,new String[]{url,token,JSONData});
        // Status -1 from doHttpPost is handled as a transport failure. A local failure record with
        // status 1 is saved, so the conditional return below always yields false here.
        if (result.Status == -1) {
            EMobileDebitNoteVoucher voucher = new EMobileDebitNoteVoucher();
            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = dataSyncRequest.DebitNoteVoucher.MID;
            updateVoucher(voucher);
            return voucher.Status == 1 ? false : true;
        }
        else {
            SyncDebitNoteVoucherResponse response = null;
            try {
                // An unparsable or empty reply falls through to the catch below and is turned into
                // a status 1 failure record that keeps the raw reply text as the error.
                response = (SyncDebitNoteVoucherResponse) deserializeData(result.Message, SyncDebitNoteVoucherResponse.class);
                if (response == null)
                    throw new Exception(result.Message);
            }
            catch (Exception ex) {
                EMobileDebitNoteVoucher voucher = new EMobileDebitNoteVoucher();
                voucher.Status = 1;
                voucher.Error = result.Message;
                voucher.MID = dataSyncRequest.DebitNoteVoucher.MID;
                response = new SyncDebitNoteVoucherResponse();
                response.DebitNoteVoucher = voucher;
            }
            // Whichever voucher ends up here, the server's or the built failure record, is saved,
            // so a later showError can show its message.
            updateVoucher(response.DebitNoteVoucher);
            return response.DebitNoteVoucher.Status == 1 ? false : true;
        }
    }

    /**
     * Uses its own short-lived SyncData instance, separate from the field bal; the finally block
     * releases it even when the update throws.
     */
    private void updateVoucher(EMobileVoucher result) throws Exception {
        SyncData bal = null;
        try {
            bal = new SyncData(this);
            bal.updateVoucher(result);
        }
        finally {
            if (bal != null) bal.destroy();
        }
    }

    /**
     * Routes a per-row menu id to delete, error display or sync for the row at index; any other id
     * is ignored. Exceptions are logged and shown instead of being thrown.
     */
    public void adapterItemMenuClick(int menuId, int index) {
        try {
            if (menuId == R.id.delete) {
                deleteVoucher(index);
            }
            else if (menuId == R.id.error) {
                showError(index);
            }
            else if (menuId == R.id.sync) {
                syncVoucher(index);
            }
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }


    /**
     * A message appears only when the stored status is 1, the value sendDataToServer writes for a
     * failed sync; for any other status nothing is shown.
     */
    private void showError(int index) {
        EMobileDebitNoteVoucher voucher = (EMobileDebitNoteVoucher)adapter.getItem(index);
        if (bal.getStatus(voucher.MID) == 1){
            showMessageBox(bal.getError(voucher.MID));
        }
    }

    /**
     * Replaces selected with a single entry for this row, and identifier 1 makes the probe task
     * start the single-item sync. For example, syncing row 4 leaves selected as {4: true}, which
     * HttpAsyncTaskForSyncing1 reads with keyAt(0).
     */
    private void syncVoucher(int index) {
            selected = new SparseBooleanArray();
            selected.put(index,true);
           new HttpAsyncTask(ListDebitNoteActivity.this,1).execute(null,null,null);
    }

    private void deleteVoucher(int index) {
        // The voucher is fetched before the dialog so the confirmation text and the delete both
        // refer to the same row object.
        final EMobileDebitNoteVoucher voucher = (EMobileDebitNoteVoucher)adapter.getItem(index);
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        adapter.remove(voucher);
                        bal.deleteVoucher(cache.getUserId(),voucher.MID);
                        showMessageToast(String.format("Debit Note \"MID-%s\" deleted successfully.",voucher.MID));
                    }
                    catch (Exception ex) {
                        LogHelper.writeLog(ex);
                        showMessageBox(ex.getMessage());
                    }
                }
            };
            DialogInterface.OnClickListener dialogNoClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            };
            showConfirmBox(String.format("Are you sure to delete the Debit Note \"MID-%s\"?",voucher.MID),dialogClickListener,dialogNoClickListener);
    }

    private void openVoucher(long mid) {
        // A lock value of 2 blocks opening and shows a message instead; any other value opens the
        // editor.
        if (bal.getLock(mid) == 2)
            showMessageBox(String.format("Debit Note \"MID-%s\" is getting synced. Please try opening later.",mid));
        else {
            Intent intent = new Intent(this, EditDebitNoteActivity.class);
            // Both extras are passed as strings, the MID as a decimal string and FTE as "false".
            intent.putExtra("MID", String.valueOf(mid));
            intent.putExtra("FTE", String.valueOf(false));
            navigateFromRightToLeft(intent, false);
        }
    }

    /************* START OF EVENT LISTENER***************************/
    AdapterView.OnItemSelectedListener spnFilterSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                loadVouchers();
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    View.OnClickListener btnRefreshClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           try{
               loadVouchers();
           }
           catch (Exception ex) {
               LogHelper.writeLog(ex);
               showMessageBox(ex.getMessage());
           }
        }
    };
    /************* END OF EVENT LISTENER***************************/

    /************* START OF SERVER REQUEST RESPONSE***************************/
    class HttpAsyncTask extends AsyncTask<String,Void, EKeyValuePairEx>
    {
        /**
         * The progress dialog is built on this context, which both call sites pass as the
         * activity.
         */
        Context context;
        ProgressDialog progressDialog;
        /**
         * Chooses the follow-up task in onPostExecute: 0 starts HttpAsyncTaskForSyncing, and 1
         * starts HttpAsyncTaskForSyncing1.
         */
        int identifier=0;

        public HttpAsyncTask(Context context,int identifier)
        {
            this.context= context;
            this.identifier=identifier;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog=new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            // The dialog cannot be cancelled by the user; only onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx keyValuePair = null;
            try {
                keyValuePair = new EKeyValuePairEx();
                TestConnectionRequest testConnectionRequest=new TestConnectionRequest();
                // The console identifier is sent in the test request; the server can reject it
                // with INVALID_IDENTIFIER_CODE.
                testConnectionRequest.ConsoleIdentifier= Configuration.getConsoleIdentifier(context);
                String JSONData= serializeData(testConnectionRequest);
                //use pri or sec server
                String server= Configuration.getDataService(ListDebitNoteActivity.this,true);
                String url = server + "/Test";
                int TimeOut= Configuration.getTimeOut(context,url);
                //call pri server
                HttpResult result= ServiceHelper.doHttpPost(context,TimeOut,new String[]{url,null,JSONData});
                //if not found then call sec server
                if (result.Status == 0) {
                    try {
                        TestConnectionResponse response = (TestConnectionResponse) deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();
                        // A reply with either of these codes keeps Key empty but keeps the result,
                        // so onPostExecute can parse it again and show the server's message.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            keyValuePair.Key = "";
                            keyValuePair.Value = result;
                        } else {
                            keyValuePair.Key = server;
                            keyValuePair.Value = result;
                        }
                    } catch (JSONException e) {
                        keyValuePair.Key = "";
                        keyValuePair.Value = null;
                    }
                } else {
                    //change server name
                    String server2= Configuration.getDataService(ListDebitNoteActivity.this,false);
                    url = server2 + "/Test";
                    //call sec server
                    result= ServiceHelper.doHttpPost(context,TimeOut,new String[]{url,null,JSONData});
                    if (result.Status == 0) {
                        // Unlike the primary branch, a parse failure here is not caught locally;
                        // it reaches the outer catch, with the same empty-key, null-value outcome.
                        TestConnectionResponse response = (TestConnectionResponse) deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            keyValuePair.Key = "";
                            keyValuePair.Value = result;
                        } else {
                            keyValuePair.Key = server2;
                            keyValuePair.Value = result;
                        }
                    } else {
                        //sec server not found
                        keyValuePair.Key = "";
                        keyValuePair.Value = null;
                    }
                }
            }
            catch (Exception ex) {
                //something went wrong
                keyValuePair.Key = "";
                keyValuePair.Value = null;
            }
            return keyValuePair;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx keyValuePair) {
            super.onPostExecute(keyValuePair);
            if (progressDialog!=null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            try {
                if (keyValuePair.Key.isEmpty()) {
                    if (keyValuePair.Value == null)
                        showMessageBox("Could not connect to server.");
                    else {
                        HttpResult result = (HttpResult) keyValuePair.Value;
                        TestConnectionResponse response = (TestConnectionResponse) deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();
                        // If the reply carries neither code or a true status, nothing is shown and
                        // no sync starts.
                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) throw new Exception(response.Message);
                        else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) throw new Exception(response.Message);
                    }
                }
                else {
                        // The URL travels as params[0] of the sync task, which appends
                        // "/SyncDebitNoteVoucher".
                        if (this.identifier == 0)
                            new HttpAsyncTaskForSyncing(ListDebitNoteActivity.this).execute(keyValuePair.Key,null,null);
                        else if (this.identifier == 1)
                            new HttpAsyncTaskForSyncing1(ListDebitNoteActivity.this).execute(keyValuePair.Key,null,null);
                }
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Bulk sync: sends each checked entry in selected to the server, then compares the success
     * count with the number of entries to choose the message.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String,Void,EKeyValuePair>
    {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForSyncing(Context context)
        {
            this.context= context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog=new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            SyncData bal = null;
            bal = new SyncData(ListDebitNoteActivity.this);
            int response = 0;
            EKeyValuePair pair = null;
            try {
            for (int i = (selected.size() - 1); i >= 0; i--) {
                if (selected.valueAt(i)) {
                    try {
                        EMobileDebitNoteVoucher selecteditem = adapter.getItem(selected.keyAt(i));
                        EMobileDebitNoteVoucher voucher = (EMobileDebitNoteVoucher) bal.getVoucher(selecteditem.MID);
                        SyncDebitNoteVoucherRequest dataSyncRequest = new SyncDebitNoteVoucherRequest();
                        dataSyncRequest.UserID = voucher.UserID;
                        dataSyncRequest.DebitNoteVoucher = voucher;
                        boolean status = sendDataToServer(params[0] + "/SyncDebitNoteVoucher", dataSyncRequest);
                        // Counts only vouchers whose stored status after the call is not 1.
                        if (status) response++;
                    }
                    catch (Exception ex) {
                        LogHelper.writeLog(ex);
                    }
                }
            }
            }
            finally {
                if (bal != null) bal.destroy();
            }
            // The total is selected.size(), which counts every entry in the array, not only the
            // checked ones. For example, with 3 entries and 2 successes, the pair becomes ("3",
            // 2).
            pair=new EKeyValuePair(String.valueOf(selected.size()),response);
            return pair;
        }

        @Override
        protected void onPostExecute(EKeyValuePair response) {
            super.onPostExecute(response);
            if (progressDialog!=null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            try {
                // Compares the entry count with the success count: ("3", 3) reports success, and
                // ("3", 2) reports errors. The list is then reloaded so rows move between filters.
                if (Integer.parseInt(response.Key) == Integer.parseInt(response.Value.toString()))
                    showMessageBox("Debit Note(s) synced successfully.");
                else
                    showMessageBox("Debit Note(s) synced but with errors.");
                loadVouchers();
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Single-item sync used by the per-row menu: reads only the first entry of selected, which
     * syncVoucher sets to a lone row position.
     */
    class HttpAsyncTaskForSyncing1 extends AsyncTask<String,Void,EKeyValuePair>
    {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForSyncing1(Context context)
        {
            this.context= context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog=new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            SyncData bal = null;
            bal = new SyncData(ListDebitNoteActivity.this);
            boolean response = false;
            try {
            // Only index 0 is checked, matching the one-entry array built by syncVoucher.
            if (selected.valueAt(0) == true) {
                try {
                    EMobileDebitNoteVoucher selecteditem = adapter.getItem(selected.keyAt(0));
                    EMobileDebitNoteVoucher voucher = (EMobileDebitNoteVoucher) bal.getVoucher(selecteditem.MID);
                    SyncDebitNoteVoucherRequest dataSyncRequest = new SyncDebitNoteVoucherRequest();
                    dataSyncRequest.UserID = voucher.UserID;
                    dataSyncRequest.DebitNoteVoucher = voucher;
                    response = sendDataToServer(params[0] + "/SyncDebitNoteVoucher", dataSyncRequest);
                    return new EKeyValuePair(String.valueOf(selecteditem.MID), response);
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                }
            }
            }
            finally {
                if (bal != null) bal.destroy();
            }
            return null;
        }

        @Override
        protected void onPostExecute(EKeyValuePair response) {
            // A null result reports failure. Otherwise the row is taken out of the current list
            // based on the outcome and the active filter, instead of reloading the whole list.
            super.onPostExecute(response);
            if (progressDialog!=null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            try {
                if (response == null)
                    showMessageBox("Could not perform the operation.");
                else {
                    boolean synced = (boolean)response.Value;
                    EKeyValuePair type = (EKeyValuePair) spnFilter.getSelectedItem();
                    // drop the item when it no longer matches the selected filter
                    if (synced) {
                        showMessageBox(String.format("Debit Note \"MID-%s\" synced successfully.",response.Key));
                        // Filter keys: 0 is new, 1 is failed and 2 is synced. A successful sync
                        // removes the row under new or failed, and keeps it under synced.
                        switch (Byte.parseByte(type.Key)) {
                            case 0:
                                adapter.remove(selected.keyAt(0));
                                break;
                            case 1:
                                adapter.remove(selected.keyAt(0));
                                break;
                        }
                    } else {
                        showMessageBox(String.format("Debit Note \"MID-%s\" could not be synced.",response.Key));
                        // A failed sync removes the row under new or synced, and keeps it under
                        // the failed filter.
                        switch (Byte.parseByte(type.Key)) {
                            case 0:
                                adapter.remove(selected.keyAt(0));
                                break;
                            case 2:
                                adapter.remove(selected.keyAt(0));
                                break;
                        }
                    }
                }
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
    /************* END OF SERVER REQUEST RESPONSE***************************/
}
