/*
 * Lets the user search their stored journal vouchers by a text filter, open one for editing,
 * delete one or several, and push one or several to a remote data service. The list's multi-select
 * action bar and a per-row menu both write the `selected` position set, which the background sync
 * tasks read later. Syncing is a chain: HttpAsyncTask first probes a primary and then a fallback
 * service URL, and only when one answers does it start the bulk or single sync task with that base
 * URL. Each voucher's send result is written back to local storage, which drives the error display
 * and the open check later.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import business.Configuration;
import business.MobileJournalVoucher;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.EditTextEx;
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

/**
 * Screen for searching, opening, deleting and syncing journal vouchers; it relies on ActivityBase
 * helpers for dialogs, ads, serialization and the cached user id.
 */
public class SearchJournalVoucherActivity extends ActivityBase {

    EditTextEx txtFilter;
    ImageView btnSearch;
    ListViewEx lstVouchers;
    JournalVoucherAdapter adapter;
    /**
     * Maps list positions to checked flags. The action bar fills it from the adapter and
     * syncVoucher fills it with a single row; the delete dialog and both sync tasks read it after
     * the action mode has already finished.
     */
    SparseBooleanArray selected;
    /**
     * Local voucher store for this screen, created in onCreate through loadData and released in
     * onDestroy.
     */
    MobileJournalVoucher bal;

    View.OnClickListener btnSearchClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try
            {
                // An empty filter makes this a no-op, so the previous results stay on screen.
                loadVouchers();
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    @Override
    public void onDestroy()
    {
        try {
            super.onDestroy();

            // The guard covers the case where onCreate failed before loadData ran.
            if (bal != null)
                bal.destroy();
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Uses the base class close routine instead of the default back navigation.
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)  {

        try
        {
            super.onCreate(savedInstanceState, R.layout.acc_search_journal_voucher_screen);
            // Shows a smart banner ad in the adContainer view using this screen's ad unit id.
            super.loadAds(findViewById(R.id.adContainer), R.string.search_journal_voucher_ad_unit_id , AdSize.SMART_BANNER);

            txtFilter = (EditTextEx)findViewById(R.id.txtFilter);
            btnSearch = (ImageView)findViewById(R.id.btnSearch);
            btnSearch.setOnClickListener(btnSearchClickListener);
            lstVouchers = (ListViewEx)findViewById(R.id.lstVouchers);

            // Only the store is created here; the list stays empty until the first search.
            loadData();
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {

        bal  = new MobileJournalVoucher(this);
    }

    private void loadVouchers() throws Exception {

        String filter = txtFilter.getText().toString();

        // getText() output is checked for emptiness so a blank search does not query the store.
        if (filter != null && !filter.isEmpty()) {
            loadVouchers(cache.getUserId(), filter);
        }
    }

    private void loadVouchers(final long userID, final String filter) throws Exception {

        // Results are limited to the cached user's vouchers that match the filter.
        List<EMobileJournalVoucher> list = bal.searchVoucher(userID, filter);

        // A null result becomes an empty list, so the adapter always gets a list and a search with
        // no match clears the screen.
        if (list == null) {
            list = new ArrayList<EMobileJournalVoucher>();
        }

        // Each search builds a new adapter and registers the listeners again, so row positions
        // always refer to the latest result list.
        adapter = new JournalVoucherAdapter(this, lstVouchers, list);
        lstVouchers.setAdapter(adapter);
        // Modal multiple choice makes a long press start the contextual action bar, with the menu
        // handled in the listener below.
        lstVouchers.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int arg1, long arg2,
                                                  boolean arg3) {
                // Capture total checked items
                final int checkedCount = lstVouchers.getCheckedItemCount();
                // Set the CAB title according to total checked items
                mode.setTitle(checkedCount + " items(s) selected");
                // Calls toggleSelection method from the adapter
                adapter.toggleSelection(arg1);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the adapter's selection once the action bar closes, whether by an action
                // or by the user dismissing it.
                adapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.journal_voucher_list_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                try {

                    switch (item.getItemId()) {

                        // Deletion waits for confirmation, but the action bar is closed right
                        // after the dialog opens; the confirm handler works only from the selected
                        // field captured here.
                        case R.id.delete:
                            // Calls getSelectedIds method from the adapter
                            selected = adapter.getSelectedIds();
                            // Captures all selected ids with a loop
                            showConfirmBox("Are you sure to delete the selected Journal(s)?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    try {
                                        // SparseBooleanArray keeps its keys in ascending order, so
                                        // walking backward removes the highest positions first and
                                        // lower positions stay valid. For example, with rows 1 and
                                        // 3 checked, row 3 is removed before row 1, so row 1 still
                                        // points to the same voucher.
                                        for (int i = (selected.size() - 1); i >= 0; i--) {

                                            // Entries can be present but false, so only positions
                                            // that are still checked are deleted.
                                            if (selected.valueAt(i)) {

                                                EMobileJournalVoucher voucher;
                                                voucher = adapter.getItem(selected.keyAt(i));

                                                // Remove selected items following the ids
                                                adapter.remove(voucher);

                                                // The row is removed from the adapter first and then
                                                // from the store for the current user.
                                                bal.deleteVoucher(cache.getUserId(), voucher.MID);
                                            }
                                        }
                                        showMessageToast("Journal(s) deleted successfully.");
                                    }
                                    catch (Exception ex) {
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
                        case R.id.sync:
                            // Calls getSelectedIds method from the adapter
                            selected = adapter.getSelectedIds();
                            // Identifier 0 makes the connection check hand off to the
                            // multi-voucher sync task; the three nulls are ignored by the task.
                            new HttpAsyncTask(SearchJournalVoucherActivity.this, 0).execute(null, null, null);
                            mode.finish();
                            return true;
                        default:
                            // Menu items other than delete and sync are not handled here.
                            return false;
                    }
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }

                // Reached only when an action threw; the error has already been logged and shown.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The menu does not change after inflation, so nothing needs refreshing.
                return false;
            }
        });

        lstVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position,
                                    long arg3) {

                try {
                    EMobileJournalVoucher voucher;
                    voucher = adapter.getItem(position);
                    // A tap opens the voucher unless the store reports it locked by a running
                    // sync; see openVoucher.
                    openVoucher(voucher.MID);
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Posts one journal voucher to the given sync URL and stores the outcome locally. It returns
     * true only when the server's echoed voucher has a Status other than 1. It runs on the sync
     * tasks' background threads.
     */
    private boolean sendDataToServer(final String baseURL, final SyncJournalVoucherRequest request) throws Exception
    {
        // The auth token is built from the voucher itself and sent with the serialized request as
        // the second post argument.
        String token = buildAuthToken(request.JournalVoucher);
        String requestData = serializeData(request);
        HttpResult httpResponse;

        int timeout = Configuration.getTimeOut(this, baseURL);
        httpResponse = ServiceHelper.doHttpPost(this, new String[]{baseURL, token, requestData});

        // Status -1 from doHttpPost means the post itself failed. The voucher is marked with
        // Status 1 and the transport message as its error, so showError can display it later.
        if (httpResponse.Status == -1) {

            EMobileJournalVoucher voucher;

            voucher =  new EMobileJournalVoucher();
            voucher.Status = 1;
            voucher.Error  = httpResponse.Message;
            voucher.MID = request.JournalVoucher.MID;

            updateVoucher(voucher);

            // Status is set to 1 just above, so this branch always reports failure.
            return voucher.Status == 1 ? false : true;
        }
        else {

            SyncJournalVoucherResponse response;

            try {

                // A null or unparsable reply is treated like a server-side failure. A synthetic
                // voucher with Status 1 stores the raw reply text as the error.
                response = deserializeData(httpResponse.Message, SyncJournalVoucherResponse.class);
                if (response == null)
                    throw new Exception(httpResponse.Message);
            }
            catch (Exception ex) {

                EMobileJournalVoucher voucher;

                voucher =  new EMobileJournalVoucher();
                voucher.Status = 1;
                voucher.Error  = httpResponse.Message;
                voucher.MID = request.JournalVoucher.MID;

                response = new SyncJournalVoucherResponse();
                response.JournalVoucher = voucher;
            }

            // Whatever voucher state the server returned, or the synthetic failure, replaces the
            // local copy's status and error.
            updateVoucher(response.JournalVoucher);

            return response.JournalVoucher.Status == 1 ? false : true;
        }
    }

    /**
     * Uses its own short-lived SyncData, and the local bal hides the activity's store. The finally
     * block releases it even when the update throws.
     */
    private void updateVoucher(final EMobileVoucher voucher) throws Exception {

        SyncData bal = null;

        try {

            bal = new SyncData(this);
            bal.updateVoucher(voucher);
        }
        finally {

            if (bal != null)
            {
                bal.destroy();
            }
        }
    }

    /**
     * Checks connectivity before any sync. Its result carries the working base URL in Key, or an
     * empty Key for failure. Value holds the test HttpResult, or null when there is nothing to
     * report.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {

        ProgressDialog progressDialog;
        // 0 syncs all selected journals, 1 syncs a single journal
        int identifier = 0;
        Context context;

        public HttpAsyncTask(Context context, int identifier) {
            this.context = context;
            this.identifier = identifier;
        }

        @Override
        protected  void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            // The dialog cannot be dismissed by the user; it closes only in onPostExecute.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {

            EKeyValuePairEx eKeyValuePairEx = null;

            try
            {
                eKeyValuePairEx  = new EKeyValuePairEx();

                String requestData;
                HttpResult httpResponse;
                TestConnectionRequest	connectionRequest;
                String url;

                connectionRequest = new TestConnectionRequest();
                connectionRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);

                requestData = serializeData(connectionRequest);

                // The argument true selects the primary data service URL; false at the fallback
                // below selects the other.
                url = Configuration.getDataService(SearchJournalVoucherActivity.this, true);

                int timeout = Configuration.getTimeOut(this.context, url + "/Test");

                // Any non-zero Status from the test post causes a second attempt against the
                // fallback URL.
                httpResponse = ServiceHelper.doHttpPost(context, timeout, new String[] { url + "/Test", null, requestData });
                if (httpResponse.Status != 0) {

                    TestConnectionResponse response;

                    url   = Configuration.getDataService(SearchJournalVoucherActivity.this, false);
                    httpResponse = ServiceHelper.doHttpPost(context, timeout, new String[] { url + "/Test", null, requestData });
                    // When both URLs fail, an empty Key with a null Value leads onPostExecute to
                    // show "Could not connect to server."
                    if (httpResponse.Status != 0) {

                        eKeyValuePairEx.Key   = "";
                        eKeyValuePairEx.Value = null;

                        return eKeyValuePairEx;
                    }

                    // A JSONException here is not caught locally, so it falls through to the outer
                    // catch and gives the same empty Key and null Value.
                    response = deserializeData(httpResponse.Message, TestConnectionResponse.class);
                    if (response == null)
                        response = new TestConnectionResponse();

                    // An invalid console identifier or a proxy timeout counts as a failure even
                    // though the post went through. The HttpResult is kept so onPostExecute can
                    // show the server's message.
                    if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                        eKeyValuePairEx.Key = "";
                        eKeyValuePairEx.Value = httpResponse;
                    }
                    else {
                        eKeyValuePairEx.Key = url;
                        eKeyValuePairEx.Value = httpResponse;
                    }
                }
                else {

                    TestConnectionResponse response;

                    try {

                        response = deserializeData(httpResponse.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            eKeyValuePairEx.Key   = "";
                            eKeyValuePairEx.Value = httpResponse;
                        }
                        else {
                            eKeyValuePairEx.Key = url;
                            eKeyValuePairEx.Value = httpResponse;
                        }
                    }
                    catch (JSONException ex) {
                        // An unparsable reply from the primary URL is reported like an unreachable
                        // server.
                        eKeyValuePairEx.Key = "";
                        eKeyValuePairEx.Value = null;
                    }
                }
            }
            catch (Exception ex) {

                // This is also where a failed serialization or configuration lookup ends up.
                eKeyValuePairEx.Key   = "";
                eKeyValuePairEx.Value = null;
            }

            return eKeyValuePairEx;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {

            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {

                // An empty Key means no usable URL. A null Value means nothing was reached, and a
                // non-null Value means the server rejected the console.
                if (result.Key.isEmpty()) {

                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {

                        HttpResult httpResult;
                        httpResult = (HttpResult)result.Value;

                        TestConnectionResponse eTestConnectionResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (eTestConnectionResponse == null)
                            eTestConnectionResponse = new TestConnectionResponse();

                        // Throwing the server message sends it to the catch below, which logs it
                        // and shows it to the user.
                        if (!eTestConnectionResponse.Status && eTestConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE)
                            throw new Exception(eTestConnectionResponse.Message);
                        if (!eTestConnectionResponse.Status && eTestConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE)
                            throw new Exception(eTestConnectionResponse.Message);
                    }
                }
                else {
                    // The probed base URL becomes params[0] of the chosen sync task. Any
                    // identifier other than 0 or 1 starts nothing.
                    if (identifier == 0)
                        new HttpAsyncTaskForSyncing(SearchJournalVoucherActivity.this).execute(result.Key, null, null);
                    else if (identifier == 1)
                        new HttpAsyncTaskForSyncing1(SearchJournalVoucherActivity.this).execute(result.Key, null, null);
                }
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Syncs every checked position in selected and reports how many succeeded.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {

        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForSyncing(Context context) {
            this.context = context;
        }

        @Override
        protected  void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {

            // One store instance serves the whole loop and is released after it ends.
            SyncData bal = new SyncData(SearchJournalVoucherActivity.this);

            int counter = 0;
            for (int i = (selected.size() - 1); i >= 0; i--) {

                if (selected.valueAt(i)) {

                    try {

                        // The voucher is reloaded from the store by MID so the request carries the
                        // stored data, not only the list row's fields.
                        EMobileJournalVoucher mobileVoucher = (EMobileJournalVoucher)bal.getVoucher(adapter.getItem(selected.keyAt(i)).MID);

                        SyncJournalVoucherRequest request;

                        request = new SyncJournalVoucherRequest();
                        request.UserID = mobileVoucher.UserID;
                        request.JournalVoucher = mobileVoucher;

                        // Each failure is logged and skipped, so one bad voucher does not stop the
                        // rest.
                        if (sendDataToServer(params[0] + "/SyncJournalVoucher", request))
                            counter++;
                    }
                    catch (Exception ex) {
                        LogHelper.writeLog(ex);
                    }
                }
            }

            bal.destroy();
            // Key is the number of entries in selected and Value is the success count. For
            // example, 3 selected with 2 sent gives ("3", 2), which reports errors.
            return new EKeyValuePair(String.valueOf(selected.size()), counter);
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {

            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {

                // Both sides are parsed as integers, so the message depends only on whether the
                // success count equals the entry count.
                if (Integer.parseInt(result.Key) == Integer.parseInt(result.Value.toString()))
                    showMessageBox("Journal(s) synced successfully.");
                else
                    showMessageBox("Journal(s) synced but with errors.");
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Syncs the single voucher placed at index 0 of selected by syncVoucher.
     */
    class HttpAsyncTaskForSyncing1 extends AsyncTask<String, Void, EKeyValuePair> {

        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForSyncing1(Context context) {
            this.context = context;
        }

        @Override
        protected  void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {

            SyncData bal = new SyncData(SearchJournalVoucherActivity.this);

            try {
            // Only the first entry is read, which matches the one-entry array built in
            // syncVoucher.
            if (selected.valueAt(0)) {

                try {

                    EMobileJournalVoucher voucher = adapter.getItem(selected.keyAt(0));

                    EMobileJournalVoucher	mobileVoucher;
                    mobileVoucher = (EMobileJournalVoucher)bal.getVoucher(voucher.MID);

                    SyncJournalVoucherRequest request;

                    request = new SyncJournalVoucherRequest();
                    request.UserID = mobileVoucher.UserID;
                    request.JournalVoucher = mobileVoucher;

                    // Key is the voucher's MID for the message, and Value is the boolean result of
                    // sendDataToServer.
                    return new EKeyValuePair(String.valueOf(voucher.MID), sendDataToServer(params[0] + "/SyncJournalVoucher", request));
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                }
            }

            // Reached when the entry is unchecked or the send threw; onPostExecute turns null into
            // a generic failure message.
            return null;
            }
            finally {
                // The finally block releases the store on every exit path, including the early
                // return above.
                bal.destroy();
            }
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {

            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {

                if (result == null) {
                    showMessageBox("Could not perform the operation.");
                }
                else {

                    // Value holds a Boolean, and parsing its string form gives the send result
                    // back.
                    if (Boolean.parseBoolean(result.Value.toString()) == true)
                        showMessageBox(String.format("Journal \"MID-%s\" synced successfully.", result.Key));
                    else
                        showMessageBox(String.format("Journal \"MID-%s\" could not be synced.", result.Key));
                }
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Entry point for per-row menu actions, given a menu item id and the row's list position. Ids
     * other than delete, sync and error are ignored.
     */
    public void adapterItemMenuClick(int id, int position)
    {
        try {

            switch (id) {

                case R.id.delete:
                    deleteVoucher(position);
                    break;
                case R.id.sync:
                    syncVoucher(position);
                    break;
                case R.id.error:
                    showError(position);
                    break;
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void showError(int position)
    {
        EMobileJournalVoucher voucher = adapter.getItem(position);

        int status;
        // Status 1 is the failure mark that sendDataToServer stores. Any other status shows
        // nothing.
        status = bal.getStatus(voucher.MID);

        if (status == 1)
            showMessageBox(bal.getError(voucher.MID));
    }

    private void syncVoucher(int position)
    {
        // Replaces any earlier multi-selection with just this row, so the single-sync task finds
        // it at index 0.
        selected = new SparseBooleanArray();
        selected.put(position, true);
        // Identifier 1 routes the connection check to HttpAsyncTaskForSyncing1.
        new HttpAsyncTask(SearchJournalVoucherActivity.this, 1).execute(null, null, null);
    }

    private void deleteVoucher(int position) {
        // The voucher is read before the dialog opens and kept final, so the confirm handler
        // deletes this row even if the list changes.
        final EMobileJournalVoucher voucher = adapter.getItem(position);
        showConfirmBox(String.format("Are you sure to delete the Journal \"MID-%s\"?", voucher.MID), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                try {

                    adapter.remove(voucher);
                    // The row is removed from the adapter first and then from the store for the
                    // current user.
                    bal.deleteVoucher(cache.getUserId(), voucher.MID);

                    showMessageToast(String.format("Journal \"MID-%s\" deleted successfully.", voucher.MID));
                }
                catch (Exception ex)
                {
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

    private void openVoucher(long voucherID) {

        // A lock value of 2 blocks opening; any other value opens the editor.
        if (bal.getLock(voucherID) == 2) {
            showMessageBox(String.format("Journal \"MID-%s\" is getting synced. Please try opening later.", voucherID));
        }
        else {

            Intent intent;
            intent = new Intent(this, EditJournalVoucherActivity.class);
            // Both extras are passed as strings, so the editor receives the MID and the FTE flag
            // as text.
            intent.putExtra("MID", String.valueOf(voucherID));
            intent.putExtra("FTE", String.valueOf(false));
            navigateFromRightToLeft(intent, false);
        }
    }
}
