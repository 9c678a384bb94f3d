/*
 * Lets the user search their stored receipt vouchers by a text filter, list the matches, open one
 * for editing, delete them, and send them to the server. A search builds a fresh adapter and wires
 * a multi-select action mode and item clicks onto the list. Chosen positions go into the shared
 * selected field, which the delete confirmation and both sync tasks read later. Syncing runs in
 * two stages: HttpAsyncTask posts a test request to the primary and then the secondary data
 * service, and on success starts HttpAsyncTaskForSyncing for several rows or
 * HttpAsyncTaskForSyncing1 for one, passing the base URL that answered. Each sync posts one
 * voucher through sendDataToServer, which writes the server's outcome back to local storage
 * through SyncData.
 */
package activities;

import adapters.ReceiptVoucherAdapter;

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
import business.MobileReceiptVoucher;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.EditTextEx;
import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileReceiptVoucher;
import entities.EMobileVoucher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncReceiptVoucherRequest;
import requests.TestConnectionRequest;

import responses.SyncReceiptVoucherResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

public class SearchReceiptVoucherActivity extends ActivityBase
{
    EditTextEx txtFilter;
    ImageView btnSearch;
    ListViewEx lstVouchers;
    /**
     * Rebuilt on every search. The action-mode callbacks, the row menu handlers and the sync tasks
     * all read rows by position from whichever adapter is current.
     */
    ReceiptVoucherAdapter adapter;
    /**
     * Data-access object created by loadData and released in onDestroy. Searches, deletes and the
     * status, error and lock lookups all go through it.
     */
    MobileReceiptVoucher bal;
    /**
     * List positions picked for the next delete or sync, with true for a checked row. Each action
     * sets it first, and the delete dialog and the background sync work read it later, so it must
     * be filled before they run.
     */
    SparseBooleanArray selected;

    /**
     * Releases the data-access object after the base teardown. A failure is logged and shown, not
     * thrown.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            super.onDestroy();

            // bal is still null if onCreate threw before loadData ran.
            if (bal != null)
                bal.destroy();
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed()
    {
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState, R.layout.acc_search_receipt_voucher_screen);

            loadAds(findViewById(R.id.adContainer), R.string.search_receipt_voucher_ad_unit_id, AdSize.SMART_BANNER);

            txtFilter = findViewById(R.id.txtFilter);
            btnSearch = findViewById(R.id.btnSearch);
            btnSearch.setOnClickListener(btnSearchClickListener);
            lstVouchers = findViewById(R.id.lstVouchers);

            // No rows are shown on open; the list fills only after a search.
            loadData();
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Runs the search on the UI thread when the button is tapped. Any exception is logged and
     * shown in a message box.
     */
    View.OnClickListener btnSearchClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                loadVouchers();
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    private void loadData() throws Exception
    {
        bal = new MobileReceiptVoucher(this);
    }

    /**
     * Reads the filter box and searches for the cached user id. An empty filter returns early, so
     * the previous results stay on screen.
     */
    private void loadVouchers() throws Exception
    {
        String filter = txtFilter.getText().toString();

        if (filter == null || filter.isEmpty())
            return;

        loadVouchers(cache.getUserId(), filter);
    }

    /**
     * Runs the search, then replaces the list's adapter, choice mode and both listeners. A null
     * result becomes an empty list, so the adapter always gets a list.
     */
    private void loadVouchers(long userId, String filter) throws Exception
    {
        List<EMobileReceiptVoucher> vouchers = bal.searchVoucher(userId, filter);

        if (vouchers == null)
            vouchers = new ArrayList<>();

        adapter = new ReceiptVoucherAdapter(this, lstVouchers, vouchers);
        lstVouchers.setAdapter(adapter);
        // In multiple-choice modal mode a long press opens the contextual action bar, and later
        // taps toggle rows until it closes.
        lstVouchers.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
        {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
            {
                // The title comes from the list's own checked count. The adapter's selection is
                // toggled at the same position, and getSelectedIds later reads it for delete and
                // sync.
                mode.setTitle(lstVouchers.getCheckedItemCount() + " items(s) selected");
                adapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
                // Clears the adapter's selection when the action bar closes. The delete and sync
                // cases store it in selected before mode.finish runs, so their rows are kept.
                adapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_list_action_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                try
                {
                    switch (item.getItemId())
                    {
                        case R.id.delete:
                            // The confirm box does not block: mode.finish runs at once, and rows
                            // are removed only if the user confirms, using the positions kept in
                            // selected.
                            selected = adapter.getSelectedIds();
                            showConfirmBox("Are you sure to delete the selected Receipt(s)?", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    try
                                    {
                                        // Walks from the highest position down, so removing a row
                                        // does not shift rows still to be removed. With rows 2 and
                                        // 5 checked, row 5 goes first and row 2 keeps its index.
                                        for (int i = selected.size() - 1; i >= 0; i--)
                                        {
                                            if (selected.valueAt(i))
                                            {
                                                EMobileReceiptVoucher voucher = adapter.getItem(selected.keyAt(i));

                                                // The row leaves the list first and is then deleted
                                                // from storage for the cached user id.
                                                adapter.remove(voucher);
                                                bal.deleteVoucher(cache.getUserId(), voucher.MID);
                                            }
                                        }

                                        showMessageToast("Receipt(s) deleted successfully.");
                                    }
                                    catch (Exception ex)
                                    {
                                        LogHelper.writeLog(ex);
                                        showMessageBox(ex.getMessage());
                                    }
                                }
                            }, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.cancel();
                                }
                            });
                            mode.finish();
                            return true;
                        case R.id.sync:
                            selected = adapter.getSelectedIds();
                            // Starts only the connection test. The sync itself begins from that
                            // task's onPostExecute, and only when a server answers.
                            new HttpAsyncTask(SearchReceiptVoucherActivity.this, HttpAsyncTask.VOUCHER_SYNC).execute(null, null, null);
                            mode.finish();
                            return true;
                        default:
                            return false;
                    }
                }
                catch (Exception ex)
                {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }

                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                // Returning false tells the framework the menu was not changed.
                return false;
            }
        });
        lstVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    EMobileReceiptVoucher voucher = adapter.getItem(position);
                    // Only the MID is passed on; openVoucher checks the lock before it opens the
                    // editor.
                    openVoucher(voucher.MID);
                }
                catch (Exception ex)
                {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Posts one voucher to the given URL, signed with a token built from the voucher, and saves
     * the outcome on the local record through updateVoucher. Returns true only when the saved
     * status is not 1. Status 1 is written, with the post's message as the error, when the post
     * fails or the reply cannot be read.
     */
    private boolean sendDataToServer(String serviceLocation, SyncReceiptVoucherRequest request) throws Exception
    {
        String signature = buildAuthToken(request.ReceiptVoucher);
        String data = serializeData(request);
        int timeout = Configuration.getTimeOut(this, serviceLocation);
        HttpResult result = ServiceHelper.doHttpPost(this, timeout, serviceLocation, signature, data);

        // A post status of -1 counts as a failed post. A record holding only the MID, status 1 and
        // the message is saved, so this branch returns false.
        if (result.Status == -1)
        {
            EMobileReceiptVoucher voucher = new EMobileReceiptVoucher();
            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = request.ReceiptVoucher.MID;
            updateVoucher(voucher);
            return voucher.Status == 1 ? false : true;
        }

        SyncReceiptVoucherResponse response;

        // An empty or unreadable reply becomes the same kind of failure record. The raw message is
        // stored as the error, where showError can later display it.
        try
        {
            response = deserializeData(result.Message, SyncReceiptVoucherResponse.class);
            if (response == null)
                throw new Exception(result.Message);
        }
        catch (Exception ex)
        {
            EMobileReceiptVoucher voucher = new EMobileReceiptVoucher();
            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = request.ReceiptVoucher.MID;
            response = new SyncReceiptVoucherResponse();
            response.ReceiptVoucher = voucher;
        }

        // Saves either the voucher record the server sent back or the failure record built above.
        updateVoucher(response.ReceiptVoucher);
        return response.ReceiptVoucher.Status == 1 ? false : true;
    }

    /**
     * Opens a short-lived SyncData for one write and destroys it in finally, even when the update
     * throws. The exception still reaches the caller.
     */
    private void updateVoucher(EMobileVoucher voucher) throws Exception
    {
        SyncData db = null;

        try
        {
            db = new SyncData(this);
            db.updateVoucher(voucher);
        }
        finally
        {
            if (db != null)
                db.destroy();
        }
    }

    /**
     * Dispatches a row menu choice by id. Ids other than sync, error and delete are ignored, and
     * any exception is logged and shown here.
     */
    public void adapterItemMenuClick(int id, int position)
    {
        try
        {
            switch (id)
            {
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
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Shows the stored error only when the voucher's stored status is 1, the value
     * sendDataToServer writes on a failed sync. Any other status shows nothing.
     */
    private void showError(int position)
    {
        EMobileReceiptVoucher voucher = adapter.getItem(position);
        long midCopy = voucher.MID;

        int lock = bal.getStatus(midCopy);

        if (lock == 1)
        {
            String error = bal.getError(midCopy);
            showMessageBox(error);
        }
    }

    /**
     * Replaces any earlier selection with a single entry, so HttpAsyncTaskForSyncing1 reads it at
     * index 0. For position 3 the entry is key 3, value true.
     */
    private void syncVoucher(int position)
    {
        selected = new SparseBooleanArray();
        selected.put(position, true);
        new HttpAsyncTask(SearchReceiptVoucherActivity.this, HttpAsyncTask.VOUCHER_SYNC_SINGLE).execute(null, null, null);
    }

    /**
     * The voucher is fetched when the menu is used and captured by the dialog. Confirming removes
     * that same object from the list and from storage.
     */
    private void deleteVoucher(int position)
    {
        EMobileReceiptVoucher voucher = adapter.getItem(position);

        showConfirmBox(String.format("Are you sure to delete the Receipt \"MID-%s\"?", voucher.MID), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    adapter.remove(voucher);
                    bal.deleteVoucher(cache.getUserId(), voucher.MID);
                    showMessageToast(String.format("Receipt \"MID-%s\" deleted successfully.", voucher.MID));
                }
                catch (Exception ex)
                {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
    }

    /**
     * A lock value of 2 blocks opening, and the message says the receipt is being synced. Any
     * other value opens the editor, with both extras sent as strings.
     */
    private void openVoucher(long MID)
    {
        int lock = bal.getLock(MID);

        if (lock == 2)
        {
            showMessageBox(String.format("Receipt \"MID-%s\" is getting synced. Please try opening later.", MID));
        }
        else
        {
            Intent intent = new Intent(this, EditReceiptVoucherActivity.class);
            intent.putExtra("MID", String.valueOf(MID));
            intent.putExtra("FTE", String.valueOf(false));
            navigateFromRightToLeft(intent, false);
        }
    }

    /**
     * Tests the connection before a sync and picks a server. The result's Key holds the base URL
     * that answered, or an empty string. Value holds the HttpResult when its reply must be shown,
     * or null when nothing usable came back.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx>
    {
        ProgressDialog progressDialog;
        Context context;
        /**
         * Chooses the follow-up task: VOUCHER_SYNC or VOUCHER_SYNC_SINGLE. Any other value starts
         * nothing.
         */
        int identifier = 0;

        public static final int VOUCHER_SYNC = 0;
        public static final int VOUCHER_SYNC_SINGLE = 1;

        public HttpAsyncTask(Context context, int identifier)
        {
            this.context = context;
            this.identifier = identifier;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params)
        {
            EKeyValuePairEx result = null;

            try
            {
                result = new EKeyValuePairEx();

                // The same serialized test request is posted to both services, with no signature.
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String url;
                String data = serializeData(request);
                String serviceUrl;
                HttpResult httpResult;
                TestConnectionResponse response = null;

                url = Configuration.getDataService(SearchReceiptVoucherActivity.this, true);
                serviceUrl = url + "/Test";
                // The timeout is looked up for the primary test URL and reused for the secondary
                // attempt.
                int timeout = Configuration.getTimeOut(context, serviceUrl);

                httpResult = ServiceHelper.doHttpPost(context, timeout, serviceUrl, null, data);

                // Status 0 means the post went through. The reply's Code then decides whether this
                // service is used.
                if (httpResult.Status == 0)
                {
                    try
                    {
                        response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        // A null parse result becomes an empty response, so the Code check below
                        // does not dereference null.
                        if (response == null) response = new TestConnectionResponse();

                        // An invalid-identifier or proxy-timeout code keeps the HttpResult but
                        // leaves the Key empty. onPostExecute then reads the reply again and shows
                        // its message instead of syncing.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE)
                        {
                            result.Key = "";
                            result.Value = httpResult;
                        }
                        else
                        {
                            result.Key = url;
                            result.Value = httpResult;
                        }
                    }
                    catch (JSONException jsonEx)
                    {
                        // An unreadable reply from the primary ends the test here; the secondary
                        // is tried only when the primary post itself fails.
                        result.Key = "";
                        result.Value = null;
                    }
                }
                else
                {
                    // Primary data service unreachable, try the secondary one
                    url = Configuration.getDataService(SearchReceiptVoucherActivity.this, false);
                    serviceUrl = url + "/Test";

                    httpResult = ServiceHelper.doHttpPost(context, timeout, serviceUrl, null, data);

                    if (httpResult.Status == 0)
                    {
                        // A parse error here is not caught locally. It reaches the outer catch and
                        // ends as an empty key with no value.
                        response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE)
                        {
                            result.Key = "";
                            result.Value = httpResult;
                        }
                        else
                        {
                            result.Key = url;
                            result.Value = httpResult;
                        }
                    }
                    else
                    {
                        result.Key = "";
                        result.Value = null;
                    }
                }
            }
            catch (Exception ignored)
            {
                // Any exception leaves an empty key and a null value, which onPostExecute reports
                // as "Could not connect to server."
                result.Key = "";
                result.Value = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result)
        {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try
            {
                // An empty key means no sync. Either nothing answered, or the reply carried one of
                // the two blocking codes, whose message is thrown so the catch below logs and
                // shows it.
                if (result.Key.isEmpty())
                {
                    if (result.Value == null)
                        showMessageBox("Could not connect to server.");
                    else
                    {
                        // Value is a plain object in the pair; here it is the HttpResult stored by
                        // doInBackground.
                        HttpResult httpResult = (HttpResult) result.Value;

                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();

                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE)
                        {
                            throw new Exception(response.Message);
                        }
                        else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE)
                        {
                            throw new Exception(response.Message);
                        }
                    }
                }
                else
                {
                    // VOUCHER_SYNC syncs every selected row; VOUCHER_SYNC_SINGLE syncs the single row put
                    // into selected by syncVoucher. The key is passed on as the base URL.
                    switch (identifier)
                    {
                        case VOUCHER_SYNC:
                            new HttpAsyncTaskForSyncing(SearchReceiptVoucherActivity.this).execute(result.Key, null, null);
                            break;
                        case VOUCHER_SYNC_SINGLE:
                            new HttpAsyncTaskForSyncing1(SearchReceiptVoucherActivity.this).execute(result.Key, null, null);
                            break;
                    }
                }
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Syncs the single row that syncVoucher put into selected, posting to the base URL given as
     * the first parameter, and reports the result by MID. Returns null when that entry is not
     * checked or the sync throws, and onPostExecute shows null as a general failure.
     */
    class HttpAsyncTaskForSyncing1 extends AsyncTask<String, Void, EKeyValuePair>
    {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForSyncing1(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... param)
        {
            // Destroyed on both paths: in finally when the entry is checked, and in the else
            // branch when it is not.
            SyncData db = new SyncData(SearchReceiptVoucherActivity.this);

            // Index 0 is the only entry syncVoucher places in selected.
            if (selected.valueAt(0))
            {
                try
                {
                    EMobileReceiptVoucher orVoucher = adapter.getItem(selected.keyAt(0));
                    // The request is built from the stored record looked up by MID, not from the
                    // adapter's row, so it sends what is saved locally.
                    EMobileReceiptVoucher receiptVoucher = (EMobileReceiptVoucher) db.getVoucher(orVoucher.MID);
                    SyncReceiptVoucherRequest request = new SyncReceiptVoucherRequest();
                    request.UserID = receiptVoucher.UserID;
                    request.ReceiptVoucher = receiptVoucher;
                    // param[0] is the base URL chosen by HttpAsyncTask.
                    boolean status = sendDataToServer(param[0] + "/SyncReceiptVoucher", request);
                    return new EKeyValuePair(String.valueOf(orVoucher.MID), status);
                }
                catch (Exception ex)
                {
                    LogHelper.writeLog(ex);
                }
                finally
                {
                    db.destroy();
                }
            }
            else
                db.destroy();

            return null;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result)
        {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try
            {
                if (result == null)
                    showMessageBox("Could not perform the operation.");
                else
                {
                    // Value holds the boolean returned by sendDataToServer, boxed inside the pair.
                    boolean status = (boolean) result.Value;
                    if (status)
                        showMessageBox(String.format("Receipt \"MID-%s\" synced successfully.", result.Key));
                    else
                        showMessageBox(String.format("Receipt \"MID-%s\" could not be synced.", result.Key));
                }
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Syncs each checked entry in selected one after another and counts the successes. A row that
     * throws is logged, and the loop goes on to the next one.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair>
    {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForSyncing(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... param)
        {
            SyncData db = new SyncData(SearchReceiptVoucherActivity.this);
            int status = 0;

            // Visits entries from last to first. Unchecked entries are skipped but still count
            // toward the total returned below.
            for (int i = selected.size() - 1; i >= 0; i--)
            {
                if (selected.valueAt(i))
                {
                    try
                    {
                        EMobileReceiptVoucher orVoucher = adapter.getItem(selected.keyAt(i));
                        EMobileReceiptVoucher receiptVoucher = (EMobileReceiptVoucher) db.getVoucher(orVoucher.MID);
                        SyncReceiptVoucherRequest request = new SyncReceiptVoucherRequest();
                        request.UserID = receiptVoucher.UserID;
                        request.ReceiptVoucher = receiptVoucher;
                        if (sendDataToServer(param[0] + "/SyncReceiptVoucher", request))
                            status++;
                    }
                    catch (Exception ex)
                    {
                        LogHelper.writeLog(ex);
                    }
                }
            }

            // Per-row exceptions are caught inside the loop, so this single destroy is reached
            // after all rows.
            db.destroy();

            // Key is the number of entries in selected and Value the number synced. Three entries
            // with one unchecked and two synced give 3 and 2, reported as synced with errors.
            return new EKeyValuePair(String.valueOf(selected.size()), status);
        }

        @Override
        protected void onPostExecute(EKeyValuePair result)
        {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try
            {
                // The counts come back as a string and a boxed int and are parsed here. Only equal
                // counts report full success.
                int selectedCount = Integer.parseInt(result.Key);
                int syncedCount = Integer.parseInt(result.Value.toString());

                if (selectedCount == syncedCount)
                    showMessageBox("Receipt(s) synced successfully.");
                else
                    showMessageBox("Receipt(s) synced but with errors.");
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
