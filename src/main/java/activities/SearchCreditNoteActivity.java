/*
 * Lists the credit note vouchers that match a typed filter, and lets the user open, delete or sync
 * them with the server. The search button calls loadVouchers, which fills a new CreditNoteAdapter
 * from bal. A multi-select action bar, or adapterItemMenuClick for a single item, writes the
 * shared `selected` map and starts HttpAsyncTask. That task tests the primary host, then the
 * secondary host, and passes the working base URL to HttpAsyncTaskForSyncing (many vouchers) or
 * HttpAsyncTaskForSyncing1 (one voucher). Both of those call sendDataToServer for each voucher,
 * which records the outcome through updateVoucher. bal must exist (set in onCreate) before any
 * search, delete or status lookup.
 */
package activities;

import adapters.CreditNoteAdapter;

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
import business.MobileCreditNote;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.EditTextEx;
import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileCreditNoteVoucher;
import entities.EMobileVoucher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncCreditNoteVoucherRequest;
import requests.TestConnectionRequest;

import responses.SyncCreditNoteVoucherResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

public class SearchCreditNoteActivity extends ActivityBase {
    EditTextEx txtFilter;
    ImageView btnSearch;
    ListViewEx lstVouchers;
    CreditNoteAdapter adapter;
    /**
     * Data access for credit notes. It is created by loadData during onCreate and released in
     * onDestroy, and every search, delete, status, error and lock lookup in this activity goes
     * through it.
     */
    MobileCreditNote bal;
    /**
     * Maps adapter positions to checked flags. The action bar or syncVoucher writes it on the UI
     * thread, and the sync tasks read it later on a background thread. A new search resets the
     * list, so positions only make sense for the adapter that was current when this map was
     * filled.
     */
    SparseBooleanArray selected;

    @Override
    public void onDestroy() {
        // The base class is destroyed first, then bal. The null check covers the case where
        // onCreate failed before loadData assigned bal.
        try {
            super.onDestroy();

            // deallocate all resources
            if (bal != null) bal.destroy();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            super.showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation goes to the base class close method instead of the default back
        // handling.
        super.close();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle instance) {
        try {
            // The base onCreate receives the layout, so the findViewById lookups below must come
            // after it.
            super.onCreate(instance, R.layout.acc_search_credit_note_screen);
            super.loadAds(findViewById(R.id.adContainer), R.string.search_journal_voucher_ad_unit_id, AdSize.SMART_BANNER);
            txtFilter = findViewById(R.id.txtFilter);
            btnSearch = findViewById(R.id.btnSearch);
            btnSearch.setOnClickListener(btnSearchClickListener);

            // The list gets no adapter here; one is attached only when the first non-empty search
            // runs.
            lstVouchers = findViewById(R.id.lstVouchers);

            // If anything above throws, the catch logs it and shows it, and bal may stay null.
            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            super.showMessageBox(e.getMessage());
        }
    }

    /**
     * Wraps loadVouchers so that a search failure is logged and shown in a message box instead of
     * propagating out of the click handler.
     */
    private View.OnClickListener btnSearchClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                loadVouchers();
            } catch (Exception e) {
                LogHelper.writeLog(e);
                SearchCreditNoteActivity.super.showMessageBox(e.getMessage());
            }
        }
    };

    private void loadData() throws Exception {
        bal = new MobileCreditNote(SearchCreditNoteActivity.this);
    }

    private void loadVouchers() throws Exception {
        String filter = txtFilter.getText().toString();

        // An empty filter returns early and leaves the current list and adapter as they are.
        if (filter == null || filter.isEmpty()) return;

        // The user ID comes from the base class cache, so each search is scoped to the current
        // user.
        loadVouchers(super.cache.getUserId(), filter);
    }

    private void loadVouchers(long userID, String filter) throws Exception {
        List<EMobileCreditNoteVoucher> vouchers = bal.searchVoucher(userID, filter);

        // A null result becomes an empty list, so a search with no hits clears the list instead of
        // leaving the old results.
        if (vouchers == null) vouchers = new ArrayList<>();

        // Each search builds a new adapter, which replaces the previous adapter and its selection
        // state.
        adapter = new CreditNoteAdapter(this, lstVouchers, vouchers);
        lstVouchers.setAdapter(adapter);

        // Modal multi-choice mode starts the contextual action bar when an item is long-pressed.
        // These listeners are registered again on every search.
        lstVouchers.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Update the title in the CAB and track the selection
                mode.setTitle(lstVouchers.getCheckedItemCount() + " items(s) selected");
                // The list's checked count gives the title, while the adapter keeps its own
                // selection record, which the action handlers read through getSelectedIds.
                adapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // The CAB is removed, so clear the selection
                adapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_list_option_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                // Respond to clicks on the actions in the CAB
                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            // Read before mode.finish() below, because ending the action mode
                            // calls onDestroyActionMode, which clears the adapter's selection.
                            selected = adapter.getSelectedIds();

                            // Deletion happens only in the positive callback. The negative
                            // callback just cancels the dialog.
                            SearchCreditNoteActivity.this.showConfirmBox("Are you sure to delete the selected Credit Note(s)?", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        EMobileCreditNoteVoucher voucher;

                                        // Keys in a SparseBooleanArray are sorted ascending, so
                                        // walking the indexes downward removes higher positions
                                        // first. For example, with positions {1, 3}, position 3 is
                                        // removed first, and position 1 still points to the same
                                        // voucher. Walking upward would shift the old position 4
                                        // into position 3.
                                        for (int index = selected.size() - 1; index >= 0; index--) {
                                            // Entries whose flag is false are skipped.
                                            if (selected.valueAt(index)) {
                                                voucher = adapter.getItem(selected.keyAt(index));
                                                adapter.remove(voucher);
                                                // The item leaves the list before the stored record
                                                // is deleted. An exception stops the loop and skips
                                                // the success toast.
                                                bal.deleteVoucher(cache.getUserId(), voucher.MID);
                                            }
                                        }

                                        showMessageToast("Credit Note(s) deleted successfully.");
                                    } catch (Exception e) {
                                        LogHelper.writeLog(e);
                                        SearchCreditNoteActivity.super.showMessageBox(e.getMessage());
                                    }
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            // Action picked, so close the CAB
                            mode.finish();
                            return true;
                        case R.id.sync:
                            selected = adapter.getSelectedIds();

                            // Identifier 0 makes the connection test continue with the bulk sync
                            // task over all of `selected`.
                            SearchCreditNoteActivity.HttpAsyncTask httpAsyncTask = new SearchCreditNoteActivity.HttpAsyncTask(SearchCreditNoteActivity.this, 0);

                            // doInBackground of HttpAsyncTask never reads its arguments, so nulls
                            // are passed.
                            httpAsyncTask.execute(null, null, null);

                            // Action picked, so close the CAB
                            mode.finish();
                            return true;
                        default:
                            return false;
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    SearchCreditNoteActivity.super.showMessageBox(e.getMessage());
                }
                // Reached only after an exception was caught and shown.
                return false;
            }
        });

        lstVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                try {
                    // The click parameter named adapter hides the field, so the field is reached
                    // through the outer instance.
                    EMobileCreditNoteVoucher voucher = SearchCreditNoteActivity.this.adapter.getItem(position);

                    openVoucher(voucher.MID);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    SearchCreditNoteActivity.super.showMessageBox(e.getMessage());
                }
            }
        });
    }

    /**
     * Posts one voucher to serviceURL with an auth token built from the voucher and a timeout
     * configured for that URL. It returns true only when the outcome recorded for the voucher has
     * a Status other than 1. Status 1 marks a failure, and the message stored in Error is what
     * showError displays later. It runs on the sync tasks' background threads.
     */
    private boolean sendDataToServer(String serviceURL, SyncCreditNoteVoucherRequest request) throws Exception {
        String authToken = super.buildAuthToken(request.CreditNoteVoucher);
        String jsonData = super.serializeData(request);

        HttpResult result = null;
        int timeOut = Configuration.getTimeOut(SearchCreditNoteActivity.this, serviceURL);


        result = ServiceHelper.doHttpPost(SearchCreditNoteActivity.this, timeOut, serviceURL, authToken, jsonData);

        // An HttpResult Status of -1 gives no server reply to parse. A local voucher carrying only
        // the MID, Status 1 and the HTTP message is stored instead.
        if (result.Status == -1) {
            EMobileCreditNoteVoucher voucher = new EMobileCreditNoteVoucher();
            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = request.CreditNoteVoucher.MID;

            updateVoucher(voucher);

            // This is always false on this path, because Status was just set to 1.
            return !(voucher.Status == 1);
        } else {
            SyncCreditNoteVoucherResponse response;

            try {
                // A null or unparsable reply is treated like the -1 case: the raw message becomes
                // the voucher's Error, with Status 1.
                response = deserializeData(result.Message, SyncCreditNoteVoucherResponse.class);
                if (response == null)
                    throw new Exception(result.Message);
            } catch (Exception e) {
                EMobileCreditNoteVoucher voucher = new EMobileCreditNoteVoucher();
                voucher.Status = 1;
                voucher.Error = result.Message;
                voucher.MID = request.CreditNoteVoucher.MID;

                response = new SyncCreditNoteVoucherResponse();
                response.CreditNoteVoucher = voucher;
            }

            updateVoucher(response.CreditNoteVoucher);

            // A server-reported Status of 1 gives false; any other status gives true.
            return !(response.CreditNoteVoucher.Status == 1);
        }
    }

    /**
     * Opens a SyncData for this one update and releases it in finally, on success or failure. Any
     * exception is rethrown to sendDataToServer's caller.
     */
    private void updateVoucher(EMobileVoucher voucher) throws Exception {
        SyncData syncData = null;
        try {
            syncData = new SyncData(this);
            syncData.updateVoucher(voucher);
        } catch (Exception e) {
            throw e;
        } finally {
            if (syncData != null) syncData.destroy();
        }
    }

    /**
     * Tests server reachability before any syncing. The identifier picks the follow-up task: 0 for
     * bulk sync, 1 for single-voucher sync.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        Context context;
        ProgressDialog progressDialog;
        int identifier = 0;

        public HttpAsyncTask(Context context, int identifier) {
            this.context = context;
            this.identifier = identifier;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //show dialog
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            // A non-cancelable dialog blocks the UI until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... urls) {
            // The result Key is the base URL of the host that answered, or empty when none is
            // usable. The Value is the test HttpResult, or null when nothing useful came back.
            EKeyValuePairEx pairEx = null;

            try {
                pairEx = new EKeyValuePairEx();

                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String jsonData = SearchCreditNoteActivity.this.serializeData(request);

                // Try connecting the host
                String dataService = Configuration.getDataService(SearchCreditNoteActivity.this, true);

                // The timeout is looked up for the primary test URL and is reused for the
                // secondary post as well.
                int timeOut = Configuration.getTimeOut(context, dataService + "/Test");

                // The test request is sent with no auth token.
                HttpResult result = ServiceHelper.doHttpPost(context, timeOut, dataService + "/Test", null, jsonData);

                if (result.Status == 0) {
                    try {
                        TestConnectionResponse operationResult = deserializeData(result.Message, TestConnectionResponse.class);

                        // A null parse result becomes an empty response, so the Code checks below
                        // still run.
                        if (operationResult == null)
                            operationResult = new TestConnectionResponse();

                        // An invalid-identifier or proxy-timeout code leaves Key empty but keeps
                        // the result, so onPostExecute can show the server's own message.
                        if (operationResult.Code == Constants.INVALID_IDENTIFIER_CODE || operationResult.Code == Constants.PROXY_TIMEOUT_CODE) {
                            pairEx.Key = "";
                            pairEx.Value = result;
                        } else {
                            pairEx.Key = dataService;
                            pairEx.Value = result;
                        }
                    } catch (JSONException e) {
                        // Unparsable JSON from the primary host is treated the same as no
                        // connection.
                        pairEx.Key = "";
                        pairEx.Value = null;
                    }
                } else {
                    // Try connecting the secondary host
                    dataService = Configuration.getDataService(SearchCreditNoteActivity.this, false);

                    HttpResult secondaryResult = ServiceHelper.doHttpPost(context, timeOut, dataService + "/Test", null, jsonData);

                    if (secondaryResult.Status == 0) {
                        // Unlike the primary branch, a parse failure here falls to the outer
                        // catch, which gives the same empty Key and null Value.
                        TestConnectionResponse operationResult = deserializeData(secondaryResult.Message, TestConnectionResponse.class);

                        if (operationResult == null)
                            operationResult = new TestConnectionResponse();

                        if (operationResult.Code == Constants.INVALID_IDENTIFIER_CODE || operationResult.Code == Constants.PROXY_TIMEOUT_CODE) {
                            pairEx.Key = "";
                            pairEx.Value = secondaryResult;
                        } else {
                            pairEx.Key = dataService;
                            pairEx.Value = secondaryResult;
                        }
                    } else {
                        pairEx.Key = "";
                        pairEx.Value = null;
                    }
                }
            } catch (Exception e) {
                // Any failure during the test ends as "could not connect" in onPostExecute.
                pairEx.Key = "";
                pairEx.Value = null;
            }

            return pairEx;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx pairEx) {
            super.onPostExecute(pairEx);

            // dismiss the dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // An empty Key means no usable host. A null Value gives the generic message.
                // Otherwise the response is parsed again, and an invalid-identifier or
                // proxy-timeout message is thrown so the catch below shows it.
                if (pairEx.Key.isEmpty()) {
                    if (pairEx.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) pairEx.Value;
                        TestConnectionResponse operationResult = deserializeData(httpResult.Message, TestConnectionResponse.class);

                        if (operationResult == null)
                            operationResult = new TestConnectionResponse();

                        if (!operationResult.Status && operationResult.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(operationResult.Message);
                        } else if (!operationResult.Status && operationResult.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(operationResult.Message);
                        }
                    }
                } else {
                    // Now sync the data
                    switch (identifier) {
                        case 0:
                            SearchCreditNoteActivity.HttpAsyncTaskForSyncing httpAsyncTaskForSyncing = new SearchCreditNoteActivity.HttpAsyncTaskForSyncing(SearchCreditNoteActivity.this);
                            // The reachable base URL becomes urls[0] for the sync task.
                            httpAsyncTaskForSyncing.execute(pairEx.Key, null, null);
                            break;
                        case 1:
                            SearchCreditNoteActivity.HttpAsyncTaskForSyncing1 httpAsyncTaskForSyncing1 = new SearchCreditNoteActivity.HttpAsyncTaskForSyncing1(SearchCreditNoteActivity.this);
                            httpAsyncTaskForSyncing1.execute(pairEx.Key, null, null);
                            break;
                    }
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                SearchCreditNoteActivity.super.showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Syncs every checked entry of `selected` and reports how many succeeded against the selection
     * size.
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

            //show dialog
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... urls) {
            SyncCreditNoteVoucherRequest request;
            EMobileCreditNoteVoucher voucher;
            // A single SyncData serves the whole loop and is released after it.
            SyncData syncData = new SyncData(SearchCreditNoteActivity.this);
            int success = 0;

            // Descending order matches the delete loop. Each voucher is fetched again from storage
            // by MID, so the request carries the stored record and not the list row. A failure for
            // one voucher is logged and counted as not synced, and the loop moves on.
            for (int index = selected.size() - 1; index >= 0; index--) {
                if (selected.valueAt(index)) {
                    try {
                        voucher = adapter.getItem(selected.keyAt(index));

                        // Now, read the voucher
                        voucher = (EMobileCreditNoteVoucher) syncData.getVoucher(voucher.MID);

                        request = new SyncCreditNoteVoucherRequest();
                        request.UserID = voucher.UserID;
                        request.CreditNoteVoucher = voucher;

                        if (sendDataToServer(urls[0] + "/SyncCreditNoteVoucher", request)) {
                            success++;
                        }
                    } catch (Exception e) {
                        LogHelper.writeLog(e);
                    }
                }
            }

            syncData.destroy();

            // Key is the selection size as a string and Value is the success count. For example, 3
            // selected and 2 sent give ("3", 2), which shows "synced but with errors".
            return new EKeyValuePair(String.valueOf(selected.size()), success);
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            // dismiss the dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // Both counts are parsed back to int, and all-succeeded is the only case that
                // gives the success message.
                if (Integer.parseInt(result.Key) == Integer.parseInt(result.Value.toString())) {
                    showMessageBox("Credit Note(s) synced successfully.");
                } else {
                    showMessageBox("Credit Note(s) synced but with errors.");
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                SearchCreditNoteActivity.super.showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Syncs a single voucher. It reads only index 0 of `selected`, which syncVoucher fills with
     * exactly one position.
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

            //show dialog
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... urls) {
            SyncCreditNoteVoucherRequest request;
            EMobileCreditNoteVoucher voucher;
            // The SyncData is released on both exit paths: before the successful return, and
            // before the null return after an exception.
            SyncData syncData = new SyncData(SearchCreditNoteActivity.this);

            if (selected.valueAt(0)) {
                try {
                    voucher = adapter.getItem(selected.keyAt(0));

                    // Now, read the voucher
                    voucher = (EMobileCreditNoteVoucher) syncData.getVoucher(voucher.MID);

                    request = new SyncCreditNoteVoucherRequest();
                    request.UserID = voucher.UserID;
                    request.CreditNoteVoucher = voucher;

                    boolean status = sendDataToServer(urls[0] + "/SyncCreditNoteVoucher", request);

                    syncData.destroy();
                    // Key is the voucher MID and Value is the boolean from sendDataToServer, both
                    // used in the result message.
                    return new EKeyValuePair(String.valueOf(voucher.MID), status);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                }
            }

            syncData.destroy();
            // Null tells onPostExecute the operation could not run at all, which differs from a
            // sync the server rejected.
            return null;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            // dismiss the dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                if (result == null) {
                    showMessageBox("Could not perform the operation.");
                } else if (Boolean.valueOf(result.Value.toString()) == true) {
                    showMessageBox(String.format("Credit Note \"MID-%s\" synced successfully.", result.Key));
                } else {
                    showMessageBox(String.format("Credit Note \"MID-%s\" could not be synced.", result.Key));
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                SearchCreditNoteActivity.super.showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Dispatches a per-item menu choice, by menu ID, for the voucher at the given adapter
     * position. Each action logs and shows its own failure, and unknown IDs are ignored.
     */
    public void adapterItemMenuClick(int menuID, int position) {
        switch (menuID) {
            case R.id.sync:
                try {
                    syncVoucher(position);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    super.showMessageBox(e.getMessage());
                }
                break;
            case R.id.error:
                try {
                    showError(position);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    super.showMessageBox(e.getMessage());
                }
                break;
            case R.id.delete:
                try {
                    deleteVoucher(position);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    super.showMessageBox(e.getMessage());
                }
                break;
        }
    }

    /**
     * Shows the stored error only when bal reports status 1, the failure status that
     * sendDataToServer records. Any other status shows nothing.
     */
    private void showError(int position) {
        EMobileCreditNoteVoucher voucher = this.adapter.getItem(position);

        int status = this.bal.getStatus(voucher.MID);

        if (status == 1) {
            super.showMessageBox(this.bal.getError(voucher.MID));
        }
    }

    /**
     * Replaces the shared selection with the single entry (position, true). Identifier 1 then
     * routes to HttpAsyncTaskForSyncing1, which reads index 0.
     */
    private void syncVoucher(int position) {
        selected = new SparseBooleanArray();
        selected.put(position, true);

        SearchCreditNoteActivity.HttpAsyncTask httpAsyncTask = new SearchCreditNoteActivity.HttpAsyncTask(SearchCreditNoteActivity.this, 1);
        httpAsyncTask.execute(null, null, null);
    }

    /**
     * Asks for confirmation naming the voucher's MID. The confirmed callback removes the row and
     * then deletes the stored record for the current user.
     */
    private void deleteVoucher(int position) {
        EMobileCreditNoteVoucher voucher = this.adapter.getItem(position);

        super.showConfirmBox(String.format("Are you sure to delete the Credit Note \"MID-%s\"?", voucher.MID), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    adapter.remove(voucher);
                    bal.deleteVoucher(cache.getUserId(), voucher.MID);
                    showMessageToast(String.format("Credit Note \"MID-%s\" deleted successfully.", voucher.MID));
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    SearchCreditNoteActivity.super.showMessageBox(e.getMessage());
                }
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    /**
     * A lock status of 2 means the voucher is being synced, so opening is refused. Otherwise the
     * edit screen gets the MID, and "FTE" set to false, as string extras.
     */
    private void openVoucher(long mid) {
        int status = this.bal.getLock(mid);

        if (status == 2) {
            super.showMessageBox(String.format("Credit Note \"MID-%s\" is getting synced. Please try opening later.", mid));
        } else {
            Intent intent = new Intent(this, EditCreditNoteActivity.class);

            intent.putExtra("MID", String.valueOf(mid));
            intent.putExtra("FTE", String.valueOf(false));
            navigateFromRightToLeft(intent, false);
        }
    }
}
