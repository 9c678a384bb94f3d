/*
 * Searches locally stored debit note vouchers by a text filter, lists the matches, and lets the
 * user open, delete or sync them with a server. A search click reads the filter, asks
 * MobileDebitNote for the matching vouchers and binds them to a new DebitNoteAdapter. Syncing runs
 * in two stages. HttpAsyncTask first posts a test request to the primary data service, or to the
 * secondary one if the primary does not answer. On success it starts one of two syncing tasks,
 * which post each voucher through sendDataToServer and save the server's result locally through
 * updateVoucher. The shared selected field must be filled before HttpAsyncTask runs, because both
 * syncing tasks read adapter positions from it.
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
import android.widget.ImageView;

import business.Configuration;
import business.MobileDebitNote;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.EditTextEx;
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

public class SearchDebitNoteActivity extends ActivityBase
{
    /**
     * Holds the search text; loadVouchers does nothing while it is empty.
     */
    EditTextEx txtFilter;
    ImageView btnSearch;

    ListViewEx lstVouchers;

    /**
     * Replaced on every search; the list listeners and the async tasks all look vouchers up by
     * list position through whichever adapter is current.
     */
    DebitNoteAdapter adapter;
    /**
     * Created by loadData during onCreate and released in onDestroy; used for searching, deleting
     * and reading a voucher's status, error and lock.
     */
    MobileDebitNote mobileDebitNote;

    @Override
    public void onDestroy()
    {
        try
        {
            super.onDestroy();

            // The null check covers an onCreate that threw before loadData assigned this field.
            if (this.mobileDebitNote != null)
                this.mobileDebitNote.destroy();
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            super.showMessageBox(ex.getMessage());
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
            // Must run before the findViewById calls below, which look up views in this layout.
            super.onCreate(savedInstanceState, R.layout.acc_search_debit_note_screen);

            super.loadAds(findViewById(R.id.adContainer), R.string.search_journal_voucher_ad_unit_id, AdSize.SMART_BANNER);

            this.txtFilter = (EditTextEx) findViewById(R.id.txtFilter);

            this.btnSearch = (ImageView) findViewById(R.id.btnSearch);
            this.btnSearch.setOnClickListener(this.btnSearchClickListener);

            this.lstVouchers = (ListViewEx) findViewById(R.id.lstVouchers);

            // Nothing is listed yet; the list stays empty until the search button is pressed.
            this.loadData();
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            super.showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception
    {
        this.mobileDebitNote = new MobileDebitNote(this);
    }

    /**
     * Any exception from a search is logged and shown in a message box rather than escaping the
     * click handler.
     */
    View.OnClickListener btnSearchClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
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

    private void loadVouchers() throws Exception
    {
        String filterName = this.txtFilter.getText().toString();
        // Empty filter text returns without searching, so the previous results stay on screen.
        if ((filterName != null) && ((!filterName.isEmpty()))) {
            // Results are scoped to the user id kept in the base class cache.
            loadVouchers(this.cache.getUserId(), filterName);
        }
    }

    private void loadVouchers(long userId, String filterName)
            throws Exception
    {
        List<EMobileDebitNoteVoucher> vouchers = this.mobileDebitNote.searchVoucher(userId, filterName);
        // A null result becomes an empty list, so a search with no hits still replaces the old
        // rows with an empty adapter.
        if (vouchers == null) {
            vouchers = new ArrayList();
        }
        this.adapter = new DebitNoteAdapter(this, this.lstVouchers, vouchers);
        this.lstVouchers.setAdapter(this.adapter);

        // Modal multiple choice lets a long press start an action mode in which rows can be
        // checked; the listener below runs that mode.
        this.lstVouchers.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        this.lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
        {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
            {
                // The title tracks the list's own checked count, for example "3 items(s) selected"
                // after three rows are checked.
                mode.setTitle(lstVouchers.getCheckedItemCount() + " items(s) selected");

                // The adapter keeps its own selection keyed by row position, which getSelectedIds
                // later returns for sync and delete.
                adapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
                // Runs when mode.finish is called below, so the selection is read into selected
                // before the mode is closed.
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
                        case R.id.sync:
                            // Identifier 0 tells HttpAsyncTask to start the bulk syncing task,
                            // which sends every checked entry in selected.
                            selected = adapter.getSelectedIds();

                            // call the http async task request
                            new HttpAsyncTask(SearchDebitNoteActivity.this, 0).execute(new String[]{null, null, null});

                            // close selection mode
                            mode.finish();
                            return true;
                        case R.id.delete:
                            selected = adapter.getSelectedIds();
                            // Deletion waits for the positive button; the action mode is finished
                            // right away, before the user answers.
                            showConfirmBox("Are you sure to delete the selected Debit Note(s)?", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    try
                                    {
                                        // SparseBooleanArray keys are sorted ascending, so walking
                                        // from the last index removes the highest positions first.
                                        // For positions 2 and 5, row 5 goes first and position 2
                                        // still points at the same voucher; walking upward would
                                        // shift it.
                                        for (int i = (selected.size() -1); i >= 0; i--)
                                        {
                                            // Entries whose value is false are unchecked rows and
                                            // are skipped.
                                            if (selected.valueAt(i))
                                            {
                                                EMobileDebitNoteVoucher voucher = adapter.getItem(selected.keyAt(i));

                                                adapter.remove(voucher);

                                                // The row is removed from the adapter first, then
                                                // the voucher is deleted from local storage by its
                                                // MID for the current user.
                                                mobileDebitNote.deleteVoucher(cache.getUserId(), voucher.MID);
                                            }
                                        }

                                        showMessageToast("Debit Note(s) deleted successfully.");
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

                            // close selection mode
                            mode.finish();
                            return true;
                        default:
                            break;
                    }
                }
                catch (Exception ex)
                {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }

                // Reached for any unhandled item and after an exception; returning false reports
                // the click as not handled.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                // False tells the framework that the menu was not changed.
                return false;
            }
        });

        this.lstVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    EMobileDebitNoteVoucher voucher = adapter.getItem(position);

                    // openVoucher refuses to open a voucher whose lock marks it as being synced.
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
     * Shared between the action mode, syncVoucher and the syncing tasks: keys are adapter
     * positions and values are checked states.
     */
    SparseBooleanArray selected;

    /**
     * Tests the connection before syncing; identifier 0 leads to the bulk syncing task and 1 leads
     * to the single-voucher task.
     */
    class HttpAsyncTask extends android.os.AsyncTask <String, Void, EKeyValuePairEx>
    {
        ProgressDialog progressDialog;
        Context context;
        int identifier = 0;

        public HttpAsyncTask(Context context, int identifier)
        {
            this.context = context;
            this.identifier = identifier;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The dialog is built on the UI thread before the background work starts and cannot be
            // cancelled, so it stays until onPostExecute dismisses it.
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Connecting to server. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params)
        {
            // Result convention: Key holds the working service URL, or is empty when none is
            // usable. Value holds the HttpResult when the server replied, or null on failure.
            EKeyValuePairEx pair = null;

            try
            {
                pair = new EKeyValuePairEx();

                TestConnectionRequest testConnectionRequest = new TestConnectionRequest();
                // The console identifier is sent so the server can reject an unknown client with
                // INVALID_IDENTIFIER_CODE.
                testConnectionRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);

                String data = serializeData(testConnectionRequest);

                String dataServiceUrl = null;
                HttpResult res = null;

                // True selects the primary data service; the fallback branch below passes false.
                dataServiceUrl = Configuration.getDataService(SearchDebitNoteActivity.this, true);

                // The timeout is looked up for the primary test URL and reused unchanged for the
                // fallback request.
                int timeout = Configuration.getTimeOut(this.context, dataServiceUrl + "/Test");
                res = ServiceHelper.doHttpPost(this.context, timeout, new String[] {dataServiceUrl + "/Test", null, data});

                // Status 0 means the post got a reply; any other status sends control to the
                // secondary service.
                if (res.Status == 0)
                {
                    try
                    {
                        TestConnectionResponse response = deserializeData(res.Message, TestConnectionResponse.class);
                        if (response == null)
                        {
                            response = new TestConnectionResponse();
                        }

                        // These two codes mean the server answered but refused. Key stays empty
                        // while Value keeps the reply, so onPostExecute can show the server's own
                        // message.
                        if ((response.Code == Constants.INVALID_IDENTIFIER_CODE) || (response.Code == Constants.PROXY_TIMEOUT_CODE))
                        {
                            pair.Key = "";
                            pair.Value = res;
                        }
                        else
                        {
                            // Any other code, including a reply that parsed to null, counts as a
                            // working connection.
                            pair.Key = dataServiceUrl;
                            pair.Value = res;
                        }
                    }
                    catch (JSONException e)
                    {
                        // A reply that is not valid JSON is treated like no connection.
                        pair.Key = "";
                        pair.Value = null;
                    }
                }
                else
                {
                    // fall back to the secondary data service
                    dataServiceUrl = Configuration.getDataService(SearchDebitNoteActivity.this, false);

                    // Unlike the primary branch, a JSON parse failure here has no inner catch; it
                    // reaches the outer catch, which gives the same empty Key and null Value.
                    res = ServiceHelper.doHttpPost(this.context, timeout, new String[]{dataServiceUrl + "/Test", null, data});
                    if (res.Status == 0)
                    {
                        TestConnectionResponse response = deserializeData(res.Message, TestConnectionResponse.class);
                        if (response == null)
                        {
                            response = new TestConnectionResponse();
                        }

                        if ((response.Code == Constants.INVALID_IDENTIFIER_CODE) || (response.Code == Constants.PROXY_TIMEOUT_CODE))
                        {
                            pair.Key = "";
                            pair.Value = res;
                        }
                        else
                        {
                            pair.Key = dataServiceUrl;
                            pair.Value = res;
                        }
                    }
                    else
                    {
                        // Both services failed at the transport level.
                        pair.Key = "";
                        pair.Value = null;
                    }
                }
            }
            catch (Exception ex)
            {
                // Any exception in the background work reports "Could not connect to server." in
                // onPostExecute.
                pair.Key = "";
                pair.Value = null;
            }

            return pair;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx response)
        {
            super.onPostExecute(response);

            // The dialog is dismissed before any message box or follow-up task appears.
            ProgressDialog progressDialog = this.progressDialog;
            if ((progressDialog != null) && (progressDialog.isShowing()))
            {
                progressDialog.dismiss();
            }

            try
            {
                // A non-empty Key is the URL that answered; it becomes params[0] of the syncing
                // task.
                if (!response.Key.isEmpty())
                {
                    if (this.identifier == 0)
                    {
                        new HttpAsyncTaskForSyncing(SearchDebitNoteActivity.this).execute(new String[]{response.Key, null, null});
                    }
                    else if (this.identifier == 1)
                    {
                        new HttpAsyncTaskForSyncing1(SearchDebitNoteActivity.this).execute(new String[]{response.Key, null, null});
                    }
                }
                else
                {
                    // A null Value means no reply at all, as opposed to a refusal from the server.
                    if (response.Value == null)
                    {
                        showMessageBox("Could not connect to server.");
                    }
                    else
                    {
                        HttpResult res = (HttpResult) response.Value;
                        // The stored reply is parsed again. When Status is false with either
                        // refusal code, the exception below carries the server's message to the
                        // catch, which shows it. Other cases show nothing.
                        TestConnectionResponse testConnectionResponse = deserializeData(res.Message, TestConnectionResponse.class);
                        if (testConnectionResponse == null)
                        {
                            testConnectionResponse = new TestConnectionResponse();
                        }

                        if ((testConnectionResponse.Status == false) && (testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE))
                        {
                            throw new Exception(testConnectionResponse.Message);
                        }
                        else if ((testConnectionResponse.Status == false) && (testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE))
                        {
                            throw new Exception(testConnectionResponse.Message);
                        }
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
     * Bulk sync started after a successful connection test with identifier 0; sends each checked
     * voucher in selected.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask <String, Void, EKeyValuePair>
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

            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Syncing the data. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params)
        {
            // Counts only vouchers whose server result did not mark them with Status 1.
            int recordCount = 0;
            // One SyncData instance serves the whole loop and is released after it.
            SyncData syncData = new SyncData(SearchDebitNoteActivity.this);

            // Runs from the last entry like the delete loop; here the order only changes the
            // sequence of requests.
            for (int i = (selected.size() -1); i >= 0; i--)
            {
                if (selected.valueAt(i))
                {
                    try
                    {
                        EMobileDebitNoteVoucher voucher = adapter.getItem(selected.keyAt(i));

                        // The list row only supplies the MID; the full voucher is read again
                        // through SyncData before it is sent.
                        voucher = (EMobileDebitNoteVoucher) syncData.getVoucher(voucher.MID);

                        SyncDebitNoteVoucherRequest request = new SyncDebitNoteVoucherRequest();
                        request.UserID = voucher.UserID;
                        request.DebitNoteVoucher = voucher;

                        // params[0] is the service URL confirmed by HttpAsyncTask. A voucher that
                        // throws is logged and simply not counted.
                        boolean isSuccess = sendDataToServer(params[0] + "/SyncDebitNoteVoucher", request);
                        if (isSuccess)
                        {
                            recordCount++;
                        }
                    }
                    catch (Exception ex)
                    {
                        LogHelper.writeLog(ex);
                    }
                }
            }

            syncData.destroy();
            // Key is the number of entries in selected and Value is the success count. For
            // example, with 3 entries of which 2 sync, the result is Key "3" and Value 2, which
            // onPostExecute reports as synced with errors.
            return new EKeyValuePair(String.valueOf(selected.size()), Integer.valueOf(recordCount));
        }

        @Override
        protected void onPostExecute(EKeyValuePair response)
        {
            super.onPostExecute(response);

            ProgressDialog progressDialog = this.progressDialog;
            if ((progressDialog != null) && (progressDialog.isShowing()))
            {
                progressDialog.dismiss();
            }

            try
            {
                // The counts round-trip through strings; the success message appears only when
                // they are equal.
                int totalRecord = Integer.parseInt(response.Key);
                int totalSyncedRecord = Integer.parseInt(response.Value.toString());

                if (totalRecord == totalSyncedRecord)
                {
                    showMessageBox("Debit Note(s) synced successfully.");
                }
                else
                {
                    showMessageBox("Debit Note(s) synced but with errors.");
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
     * Single-voucher sync started from the row menu through syncVoucher, with identifier 1.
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

            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Syncing the data. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params)
        {
            SyncData syncData = new SyncData(SearchDebitNoteActivity.this);

            // syncVoucher puts exactly one entry in selected, so index 0 is the requested row.
            if (selected.valueAt(0))
            {
                try
                {
                    EMobileDebitNoteVoucher item = adapter.getItem(selected.keyAt(0));
                    EMobileDebitNoteVoucher voucher = (EMobileDebitNoteVoucher) syncData.getVoucher(item.MID);

                    SyncDebitNoteVoucherRequest syncDebitNoteVoucherRequest = new SyncDebitNoteVoucherRequest();
                    syncDebitNoteVoucherRequest.UserID = voucher.UserID;
                    syncDebitNoteVoucherRequest.DebitNoteVoucher = voucher;

                    boolean isSuccess = sendDataToServer(params[0] + "/SyncDebitNoteVoucher", syncDebitNoteVoucherRequest);

                    // Returns the MID with the success flag; the finally block still releases
                    // SyncData after this value is built.
                    return new EKeyValuePair(String.valueOf(item.MID), Boolean.valueOf(isSuccess));
                }
                catch (Exception ex)
                {
                    LogHelper.writeLog(ex);
                }
                finally
                {
                    syncData.destroy();
                }
            }
            else
                syncData.destroy();

            // Null means the entry was unchecked or an exception occurred; onPostExecute then
            // shows "Could not perform the operation."
            return null;
        }

        @Override
        protected void onPostExecute(EKeyValuePair response)
        {
            super.onPostExecute(response);

            ProgressDialog progressDialog = this.progressDialog;
            if ((progressDialog != null) && (progressDialog.isShowing()))
            {
                progressDialog.dismiss();
            }

            try
            {
                if (response == null)
                {
                    showMessageBox("Could not perform the operation.");
                    return;
                }

                // Value is the Boolean set in doInBackground.
                if (((Boolean) response.Value) == true)
                {
                    // For MID 42 this reads: Debit Note "MID-42" synced successfully.
                    showMessageBox(String.format("Debit Note \"MID-%s\" synced successfully.", response.Key));
                }
                else
                {
                    showMessageBox(String.format("Debit Note \"MID-%s\" could not be synced.", response.Key));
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
     * Builds an auth token from the voucher, posts the serialized request, and saves the outcome
     * locally. Returns false when the saved voucher has Status 1, and true otherwise.
     */
    private boolean sendDataToServer(String serviceUrl, SyncDebitNoteVoucherRequest request) throws Exception
    {
        String encodedString = buildAuthToken(request.DebitNoteVoucher);
        String data = serializeData(request);

        int timeout = Configuration.getTimeOut(SearchDebitNoteActivity.this, serviceUrl);
        HttpResult res = ServiceHelper.doHttpPost(this, timeout, new String[]{serviceUrl, encodedString, data});
        // Status -1 is a transport failure. The voucher is saved with Status 1 and the transport
        // message as its error, so this branch always returns false.
        if (res.Status == -1)
        {
            EMobileDebitNoteVoucher voucher = new EMobileDebitNoteVoucher();
            voucher.Status = 1;
            voucher.Error = res.Message;
            voucher.MID = request.DebitNoteVoucher.MID;

            this.updateVoucher(voucher);

            return (voucher.Status == 1) ? false : true;
        }
        else
        {
            SyncDebitNoteVoucherResponse response = null;

            try
            {
                response = deserializeData(res.Message, SyncDebitNoteVoucherResponse.class);
                // A null parse is thrown into the catch below, so it is handled the same way as a
                // malformed reply.
                if (response == null)
                    throw new Exception(res.Message);
            }
            catch (Exception ex)
            {
                EMobileDebitNoteVoucher voucher = new EMobileDebitNoteVoucher();
                voucher.Status = 1;
                voucher.Error = res.Message;
                voucher.MID = request.DebitNoteVoucher.MID;

                response = new SyncDebitNoteVoucherResponse();
                response.DebitNoteVoucher = voucher;
            }

            this.updateVoucher(response.DebitNoteVoucher);

            return (response.DebitNoteVoucher.Status == 1) ? false : true;
        }
    }

    /**
     * Opens its own SyncData and releases it in finally even when the update throws; the exception
     * still reaches the caller.
     */
    private void updateVoucher(EMobileVoucher voucher)
            throws Exception
    {
        SyncData syncData = null;
        try
        {
            syncData = new SyncData(this);
            syncData.updateVoucher(voucher);
        }
        finally
        {
            if (syncData != null)
                syncData.destroy();
        }
    }

    /**
     * Called with the id of the tapped row menu view and the row index; ids other than the three
     * below are ignored.
     */
    public void adapterItemMenuClick(int viewId, int index)
    {
        try
        {
            switch (viewId)
            {
                case R.id.delete:
                {
                    deleteVoucher(index);
                    break;
                }

                case R.id.error:
                {
                    showError(index);
                    break;
                }

                case R.id.sync:
                {
                    syncVoucher(index);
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

    private void showError(int index)
    {
        EMobileDebitNoteVoucher voucher = adapter.getItem(index);

        // The stored error is shown only when the status is 1, which sendDataToServer writes on
        // failure; otherwise the tap does nothing.
        int status = mobileDebitNote.getStatus(voucher.MID);
        if (status == 1)
        {
            String error = mobileDebitNote.getError(voucher.MID);

            showMessageBox(error);
        }
    }

    private void syncVoucher(int index)
    {
        // Replaces any earlier selection with a single checked entry at this row, which
        // HttpAsyncTaskForSyncing1 reads at index 0.
        this.selected = new SparseBooleanArray();

        this.selected.put(index, true);

        // call the http async task request
        new HttpAsyncTask(SearchDebitNoteActivity.this, 1).execute(new String[]{null, null, null});
    }

    private void deleteVoucher(final int index)
    {
        // The voucher is captured before the dialog opens, so the confirm callback deletes that
        // object even if the list changes meanwhile.
        final EMobileDebitNoteVoucher voucher = adapter.getItem(index);
        showConfirmBox(String.format("Are you sure to delete the Debit Note \"MID-%s\"?", voucher.MID), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    adapter.remove(voucher);

                    mobileDebitNote.deleteVoucher(cache.getUserId(), voucher.MID);

                    showMessageToast(String.format("Debit Note \"MID-%s\" deleted successfully.", voucher.MID));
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

    private void openVoucher(long voucherMID)
    {
        // Lock value 2 blocks opening, with a message that the voucher is being synced.
        if (mobileDebitNote.getLock(voucherMID) == 2)
        {
            showMessageBox(String.format("Debit Note \"MID-%s\" is getting synced. Please try opening later.", voucherMID));
        }
        else
        {
            Intent intent = new Intent(SearchDebitNoteActivity.this, EditDebitNoteActivity.class);
            // MID is passed as a string, and FTE as the string "false".
            intent.putExtra("MID", String.valueOf(voucherMID));
            intent.putExtra("FTE", String.valueOf(false));

            navigateFromRightToLeft(intent, false);
        }
    }
}
