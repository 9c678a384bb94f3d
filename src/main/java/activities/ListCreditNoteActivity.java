/*
 * Lists the current user's credit note vouchers, filtered by sync state (new, failed or synced)
 * and sorted ascending or descending, and lets the user open, delete or sync them. Changing either
 * spinner or tapping refresh calls loadVouchers, which rebuilds the CreditNoteAdapter from
 * MobileCreditNote.listVoucher. Syncing runs in two steps: HttpAsyncTask first tests the primary
 * data service and falls back to the secondary one. On success it starts HttpAsyncTaskForSyncing
 * (identifier 0, several rows) or HttpAsyncTaskForSyncing1 (identifier 1, one row), and each posts
 * through sendDataToServer, which records the outcome with updateVoucher. The field selected must
 * be filled before a sync or bulk delete starts, because the background tasks and the confirm
 * handler read it later.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import business.Configuration;
import business.MobileCreditNote;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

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

/**
 * Screen state is held in fields because the listeners and the nested async tasks all reach back
 * into the same bal, adapter, spinners and selected set.
 */
public class ListCreditNoteActivity extends ActivityBase {

    /**
     * Data-access object for credit notes. It is created in loadData and released in onDestroy.
     */
    MobileCreditNote bal;
    /**
     * Replaced on every loadVouchers call, so older rows and selection state are discarded on each
     * reload.
     */
    CreditNoteAdapter adapter;

    Spinner spnFilter;
    Spinner spnSort;
    ImageView btnRefresh;
    ListViewEx lstVouchers;

    /**
     * Adapter positions mapped to a checked flag. It is set from the action mode, or built with
     * one entry by syncVoucher, and read by the delete confirm handler and both sync tasks.
     */
    SparseBooleanArray selected;

    /**
     * The super call runs before bal is released. bal can still be null if onCreate failed before
     * loadData, hence the null check.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            if (bal != null)
                bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Delegates to the base class close routine instead of the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        super.close();
    }

    /**
     * The layout id is handed to the ActivityBase overload, which is expected to inflate it before
     * the findViewById calls below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.acc_list_credit_note_screen);

            //Load the banner ad
            loadAds(findViewById(R.id.adContainer), R.string.list_receipt_voucher_ad_unit_id, AdSize.SMART_BANNER);

            spnFilter = findViewById(R.id.spnFilter);
            spnFilter.setOnItemSelectedListener(spnFilterSelectedListener);

            spnSort = findViewById(R.id.spnSort);
            // The sort spinner deliberately shares the filter listener, since both only trigger a
            // full reload that reads both spinners.
            spnSort.setOnItemSelectedListener(spnFilterSelectedListener);

            btnRefresh = findViewById(R.id.btnRefresh);
            btnRefresh.setOnClickListener(btnRefreshClickListener);

            lstVouchers = findViewById(R.id.lstVouchers);

            // loadData creates bal before the spinners get adapters. Android reports an initial
            // selection once a spinner has an adapter, and that callback runs loadVouchers, which
            // needs bal.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * bal must be assigned first, because filling the spinners can lead straight to a voucher
     * query.
     */
    private void loadData() throws Exception {
        bal = new MobileCreditNote(this);

        loadFilters();
        loadSorts();
    }

    /**
     * The keys "0", "1" and "2" are parsed as bytes later. loadVouchers passes them to
     * listVoucher, and HttpAsyncTaskForSyncing1 switches on them to decide which rows leave the
     * view after a single sync.
     */
    private void loadFilters() {
        List<EKeyValuePair> items = new ArrayList<EKeyValuePair>();

        items.add(new EKeyValuePair(String.valueOf(0),
                "New Credit Notes"));
        items.add(new EKeyValuePair(String.valueOf(1),
                "Failed Credit Notes"));
        items.add(new EKeyValuePair(String.valueOf(2),
                "Synced Credit Notes"));

        ArrayAdapter<EKeyValuePair> adapter = new ArrayAdapter<EKeyValuePair>(this,
                R.layout.gen_spinner_item, items);
        spnFilter.setAdapter(adapter);
    }

    /**
     * The key string ("Asc" or "Desc") is passed unchanged as the sort argument of listVoucher.
     */
    private void loadSorts() {
        List<EKeyValuePair> items = new ArrayList<EKeyValuePair>();

        items.add(new EKeyValuePair("Asc", "Asc"));
        items.add(new EKeyValuePair("Desc", "Desc"));

        ArrayAdapter<EKeyValuePair> adapter = new ArrayAdapter<EKeyValuePair>(this,
                R.layout.gen_spinner_item, items);
        spnSort.setAdapter(adapter);
    }

    //region "Filter Event Handlers"
    AdapterView.OnItemSelectedListener spnFilterSelectedListener = new AdapterView.OnItemSelectedListener() {
        // The position is ignored; loadVouchers re-reads the current item of both spinners.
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

    /**
     * Refresh runs the same query as a spinner change, picking up status changes made elsewhere.
     */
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
    //endregion

    private void loadVouchers() throws Exception {
        // Either spinner can still have no item while the other is being filled; in that case
        // nothing is loaded. For example, "Failed Credit Notes" with "Desc" becomes
        // loadVouchers(userId, (byte) 1, "Desc").
        EKeyValuePair filter = (EKeyValuePair) spnFilter.getSelectedItem();
        EKeyValuePair sort = (EKeyValuePair) spnSort.getSelectedItem();

        if (filter != null && sort != null)
            loadVouchers(cache.getUserId(), Byte.parseByte(filter.Key), sort.Key);
    }

    /**
     * Builds a new adapter and re-attaches the multi-select and click listeners each time. Any
     * open selection is lost, which is why the sync tasks reload when done.
     */
    private void loadVouchers(long userId, byte filter, String sort) throws Exception {
        List<EMobileCreditNoteVoucher> vouchers;

        vouchers = bal.listVoucher(userId, filter, sort);

        // A null result is turned into an empty list so the adapter and list view still get a
        // valid, empty data set.
        if (vouchers == null) vouchers = new ArrayList<EMobileCreditNoteVoucher>();

        //Populate the list view
        adapter = new CreditNoteAdapter(this, lstVouchers, vouchers);
        // Setting a new adapter replaces the row views; the choice mode and listeners below are
        // then set again on the same list view.
        lstVouchers.setAdapter(adapter);

        //Set contextual action mode
        lstVouchers.setChoiceMode(ListViewEx.CHOICE_MODE_MULTIPLE_MODAL);
        // Long-press multi-select: the adapter mirrors the checked rows so getSelectedIds can
        // report them to the sync and delete actions.
        lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // The title uses the list view's own checked count, while toggleSelection keeps the
            // adapter's copy in step for getSelectedIds.
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                //Display number of items selected
                mode.setTitle(lstVouchers.getCheckedItemCount() + " items(s) selected");

                // Toggling rather than setting assumes every callback flips the row's state once,
                // so the adapter and list view stay in agreement.
                adapter.toggleSelection(position);
            }

            // Runs when mode.finish is called in onActionItemClicked, so the selection must
            // already be captured in selected by then.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                //Remove all selections
                adapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_list_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            // Returns true when the item was handled. A thrown exception is logged and shown, and
            // the method then returns false.
            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        // selected is captured before mode.finish, because finishing the mode
                        // clears the adapter's selection through onDestroyActionMode.
                        case R.id.sync:
                            //Get selected voucher information that the user clicked on
                            selected = adapter.getSelectedIds();

                            //Sync the vouchers
                            new HttpAsyncTask(ListCreditNoteActivity.this, 0).
                                    execute(null, null, null);

                            //Finish the action mode
                            mode.finish();

                            return true;
                        // The confirm dialog is shown and the mode finished right away; the
                        // deletion itself happens later in the positive handler, which reads the
                        // captured selected.
                        case R.id.delete:
                            //Get selected voucher information that the user clicked on
                            selected = adapter.getSelectedIds();

                            showConfirmBox("Are you sure to delete the selected Credit Note(s)?",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            try {
                                                EMobileCreditNoteVoucher voucher;

                                                //Delete the vouchers from list view and disk
                                                for (int i = selected.size() - 1; i >= 0; i--) {
                                                    // The walk goes from the highest key down, so
                                                    // removing a row never shifts a row still to be
                                                    // handled. For example, with positions 2 and 5, row
                                                    // 5 goes first; removing row 2 first would move row
                                                    // 5 to position 4.
                                                    if (selected.valueAt(i)) {
                                                        voucher = adapter.getItem(selected.keyAt(i));

                                                        adapter.remove(voucher);

                                                        // The row leaves the list before the stored voucher
                                                        // is deleted. If the delete throws, the remaining
                                                        // rows stay, and the catch shows the message instead
                                                        // of the toast.
                                                        bal.deleteVoucher(cache.getUserId(), voucher.MID);
                                                    }
                                                }

                                                showMessageToast("Credit Note(s) deleted successfully.");
                                            } catch (Exception ex) {
                                                LogHelper.writeLog(ex);
                                                showMessageBox(ex.getMessage());
                                            }
                                        }
                                    },
                                    //Do nothing
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            //Finish the action mode
                            mode.finish();

                            return true;
                        default:
                            return false;
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }

                return false;
            }
        });

        // A plain tap opens the voucher, subject to the lock check in openVoucher.
        lstVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EMobileCreditNoteVoucher voucher;

                try {
                    voucher = adapter.getItem(position);

                    openVoucher(voucher.MID);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Posts one credit note to serviceUrl and stores the server's verdict locally. Returns false
     * when the stored status is 1 (error), true otherwise. Connection failures and unreadable
     * replies are both turned into an error voucher carrying the raw message.
     */
    private boolean sendDataToServer(String serviceUrl, SyncCreditNoteVoucherRequest syncRequest)
            throws Exception {
        HttpResult httpResult;
        SyncCreditNoteVoucherResponse syncResponse;

        int timeOut;
        // The auth token is built from the voucher being sent, and the payload from the whole
        // request.
        String authToken = buildAuthToken(syncRequest.CreditNoteVoucher);
        String data = serializeData(syncRequest);

        //Post the data to server
        timeOut = Configuration.getTimeOut(this, serviceUrl);
        // The timeout is looked up per URL through Configuration before the POST.
        httpResult = ServiceHelper.doHttpPost(this, timeOut, serviceUrl, authToken, data);

        //If connection or timeout error then update the credit note voucher with the error
        if (httpResult.Status == -1) {
            // A result status of -1 means no usable reply. A voucher with only MID, Status 1 and
            // the error text is stored so the row shows up as failed.
            EMobileCreditNoteVoucher voucher = new EMobileCreditNoteVoucher();
            voucher.Status = 1;
            voucher.Error = httpResult.Message;
            voucher.MID = syncRequest.CreditNoteVoucher.MID;

            updateVoucher(voucher);

            // Status was just set to 1, so this path returns false.
            if (voucher.Status == 1)
                return false;
            return true;
        }

        //Convert the result from json string to object
        try {
            // A null result or any parse failure falls into the catch, which builds an error
            // response from the raw reply. Every path therefore reaches updateVoucher with a
            // voucher.
            syncResponse = deserializeData(httpResult.Message, SyncCreditNoteVoucherResponse.class);
            if (syncResponse == null)
                throw new Exception(httpResult.Message);
        } catch (Exception ex) {
            EMobileCreditNoteVoucher voucher = new EMobileCreditNoteVoucher();
            voucher.Status = 1;
            voucher.Error = httpResult.Message;
            voucher.MID = syncRequest.CreditNoteVoucher.MID;

            syncResponse = new SyncCreditNoteVoucherResponse();
            syncResponse.CreditNoteVoucher = voucher;
        }

        //Update the credit note voucher status
        updateVoucher(syncResponse.CreditNoteVoucher);

        //If status is error return false
        if (syncResponse.CreditNoteVoucher.Status == 1)
            return false;

        // Any status other than 1 counts as synced for the caller's success count.
        return true;
    }

    /**
     * Opens a short-lived SyncData for a single update. It is destroyed in finally even when
     * updateVoucher throws, and the exception still reaches the caller.
     */
    private void updateVoucher(EMobileVoucher voucher) throws Exception {
        SyncData bal = null;

        try {
            bal = new SyncData(this);
            bal.updateVoucher(voucher);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null)
                bal.destroy();
        }
    }

    /**
     * Handles a row-level menu action by item id and row position. Ids other than sync, error and
     * delete are ignored, and failures are logged and shown.
     */
    public void adapterItemMenuClick(int itemId, int position) {
        try {
            switch (itemId) {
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
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Shows the stored error text only when the stored status of that voucher is 1; otherwise
     * nothing appears.
     */
    private void showError(int position) {
        long voucherId;

        voucherId = adapter.getItem(position).MID;

        if (bal.getStatus(voucherId) == 1)
            showMessageBox(bal.getError(voucherId));
    }

    /**
     * Builds a one-entry selection keyed by the row position, so HttpAsyncTaskForSyncing1 can read
     * it through keyAt(0) and valueAt(0). Identifier 1 picks that single-row task.
     */
    private void syncVoucher(int position) {
        selected = new SparseBooleanArray();
        selected.put(position, true);

        //Sync the vouchers
        new HttpAsyncTask(this, 1).
                execute(null, null, null);
    }

    /**
     * The voucher is fixed before the dialog opens, so the confirm handler removes that object
     * even if rows move in between.
     */
    private void deleteVoucher(int position) {
        final EMobileCreditNoteVoucher voucher = adapter.getItem(position);

        showConfirmBox(String.format("Are you sure to delete the Credit Note \"MID-%s\"?", voucher.MID),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            adapter.remove(voucher);

                            // The row leaves the adapter first, then the stored voucher is deleted
                            // for the current user.
                            bal.deleteVoucher(cache.getUserId(), voucher.MID);

                            showMessageToast(String.format("Credit Note \"MID-%s\" deleted successfully.", voucher.MID));
                        } catch (Exception ex) {
                            LogHelper.writeLog(ex);
                            showMessageBox(ex.getMessage());
                        }
                    }
                },
                //Do nothing
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
    }

    /**
     * Vouchers whose lock value is 2 are refused with a "getting synced" message. Otherwise the
     * edit screen gets MID and FTE as strings, with FTE always "false" from here.
     */
    private void openVoucher(long voucherId) {
        if (bal.getLock(voucherId) == 2)
            showMessageBox(String.format("Credit Note \"MID-%s\" is getting synced. Please try opening later.",
                    voucherId));
        else {
            Intent intent = new Intent(this, EditCreditNoteActivity.class);
            intent.putExtra("MID", String.valueOf(voucherId));
            intent.putExtra("FTE", String.valueOf(false));

            navigateFromRightToLeft(intent, false);
        }
    }

    //region "HttpAsyncTask Class to Sync Vouchers"
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        /**
         * Used both as the progress dialog's context and for Configuration and ServiceHelper calls
         * on the background thread.
         */
        Context context;

        /**
         * 0 chains into the multi-voucher sync task, 1 into the single-voucher one; other values
         * start nothing after a successful test.
         */
        int identifier = 0;
        ProgressDialog progressDialog;

        public HttpAsyncTask(Context context, int identifier) {
            this.context = context;

            this.identifier = identifier;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Show the progress dialog
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            HttpResult httpResult;
            TestConnectionRequest request;
            TestConnectionResponse response;

            EKeyValuePairEx testResponse = null;

            try {
                testResponse = new EKeyValuePairEx();

                //Build the test connection request
                request = new TestConnectionRequest();
                // The console identifier goes to the server in the test request, and the reply
                // code reports whether it is valid.
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);

                //Convert the json object into a json string to post it to the server
                String data = serializeData(request);

                //Try the connection through the first data service
                String serviceUrl = Configuration.getDataService(ListCreditNoteActivity.this, true);
                // The timeout is looked up for the primary /Test URL and reused unchanged for the
                // fallback service.
                int timeOut = Configuration.getTimeOut(this.context, serviceUrl + "/Test");
                httpResult = ServiceHelper.doHttpPost(this.context, timeOut, serviceUrl + "/Test",
                        null, data);

                //If the test connection succeed then it is okay to fetch the data
                if (httpResult.Status == 0) {
                    //Check if access to the service
                    try {
                        //Convert the result from json string to object
                        response = deserializeData(httpResult.Message, TestConnectionResponse.class);

                        // An empty reply body gives a default response, whose Code is then
                        // compared with the two refusal codes.
                        if (response == null)
                            response = new TestConnectionResponse();

                        //If access to the service is not available return an empty key
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            // The server answered but refused: an invalid identifier or proxy
                            // timeout gives an empty key and keeps the HttpResult, so
                            // onPostExecute can show the server's message.
                            testResponse.Key = "";
                            testResponse.Value = httpResult;
                        } else {
                            testResponse.Key = serviceUrl;
                            testResponse.Value = httpResult;
                        }
                    } catch (JSONException ex) {
                        // An unreadable reply from the primary service is treated like no
                        // connection, without trying the fallback.
                        testResponse.Key = "";
                        testResponse.Value = null;
                    }
                }
                //If the test connection did not work then try the other data service
                else {
                    // Only a non-zero status from the primary service leads to the secondary one;
                    // the same refusal checks apply to its reply.
                    serviceUrl = Configuration.getDataService(ListCreditNoteActivity.this, false);
                    httpResult = ServiceHelper.doHttpPost(this.context, timeOut, serviceUrl + "/Test",
                            null, data);

                    if (httpResult.Status == 0) {
                        //Check if access to the service
                        //Convert the result from json string to object
                        response = deserializeData(httpResult.Message, TestConnectionResponse.class);

                        if (response == null)
                            response = new TestConnectionResponse();

                        //If access to the service is not available return an empty key
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            testResponse.Key = "";
                            testResponse.Value = httpResult;
                        } else {
                            testResponse.Key = serviceUrl;
                            testResponse.Value = httpResult;
                        }
                    } else {
                        testResponse.Key = "";
                        testResponse.Value = null;
                    }
                }
            } catch (Exception ex) {
                // testResponse is created before anything that can throw, so this catch can always
                // fill in the "could not connect" result.
                testResponse.Key = "";
                testResponse.Value = null;
            }

            return testResponse;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                //If could not connect to the live server then return
                if (result.Key.isEmpty()) {
                    // A null Value means nothing could be reached. Otherwise the stored reply is
                    // parsed again, and a refusal with Status false is thrown and shown by the
                    // catch below; a refusal with Status true shows nothing.
                    if (result.Value == null)
                        showMessageBox("Could not connect to server.");
                    else {
                        TestConnectionResponse response;

                        HttpResult connectionResult = (HttpResult) result.Value;

                        //Convert the result from json string to object
                        response = deserializeData(connectionResult.Message, TestConnectionResponse.class);

                        if (response == null)
                            response = new TestConnectionResponse();

                        //If access to the service is not available throw an exception
                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE)
                            throw new Exception(response.Message);
                        else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE)
                            throw new Exception(response.Message);
                    }
                } else {
                    // The reachable base URL is passed as params[0], and the chained task appends
                    // "/SyncCreditNoteVoucher" to it.
                    switch (this.identifier) {
                        case 0:
                            //Sync the selected credit note vouchers
                            new HttpAsyncTaskForSyncing(ListCreditNoteActivity.this).
                                    execute(result.Key, null, null);
                            break;
                        case 1:
                            //Sync the single credit note voucher
                            new HttpAsyncTaskForSyncing1(ListCreditNoteActivity.this).
                                    execute(result.Key, null, null);
                            break;
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
    //endregion

    //region "HttpAsyncTaskForSyncing Class to Sync Multiple Vouchers Given Ids"
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {
        /**
         * Context for the progress dialog; the background work itself uses the outer activity.
         */
        Context context;

        ProgressDialog progressDialog;

        public HttpAsyncTaskForSyncing(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Show the progress dialog
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            SyncData bal;

            int total = 0;
            EMobileCreditNoteVoucher voucher;
            EMobileCreditNoteVoucher creditNoteVoucher;
            SyncCreditNoteVoucherRequest syncRequest;

            EKeyValuePair result = null;

            // One SyncData serves the whole loop and is released after it.
            bal = new SyncData(ListCreditNoteActivity.this);

            //Sync the vouchers
            for (int i = selected.size() - 1; i >= 0; i--) {
                if (selected.valueAt(i)) {
                    try {
                        //Get the voucher data
                        voucher = adapter.getItem(selected.keyAt(i));
                        // The full voucher is reloaded from storage by MID, because the adapter
                        // row only supplies the id.
                        creditNoteVoucher = (EMobileCreditNoteVoucher) bal.getVoucher(voucher.MID);

                        //Build the request object that sends the credit note voucher to server
                        syncRequest = new SyncCreditNoteVoucherRequest();
                        // The request carries the stored voucher and the user id read from it.
                        syncRequest.UserID = creditNoteVoucher.UserID;
                        syncRequest.CreditNoteVoucher = creditNoteVoucher;

                        //Send the credit note to the server.
                        if(sendDataToServer(params[0] + "/SyncCreditNoteVoucher", syncRequest))
                            total++;
                    } catch (Exception ex) {
                        LogHelper.writeLog(ex);
                    }
                }
            }

            bal.destroy();

            // Key is the entry count as a string and Value the boxed success count; onPostExecute
            // compares the two as integers.
            result = new EKeyValuePair(String.valueOf(selected.size()), total);

            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                // For example, 3 entries with 2 accepted compares 3 with 2 and reports "synced but
                // with errors". The list is reloaded either way, so rows move into the view that
                // matches their new status.
                if (Integer.parseInt(result.Key) == Integer.parseInt(result.Value.toString()))
                    showMessageBox("Credit Note(s) synced successfully.");
                else
                    showMessageBox("Credit Note(s) synced but with errors.");

                //Load the vouchers again, this is important to reset the ids sent for the sync
                loadVouchers();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
    //endregion

    //region "HttpAsyncTaskForSyncing Class to Sync Individual Voucher"
    class HttpAsyncTaskForSyncing1 extends AsyncTask<String, Void, EKeyValuePair> {
        /**
         * Context for the progress dialog, the same as in the multi-voucher task.
         */
        Context context;

        ProgressDialog progressDialog;

        public HttpAsyncTaskForSyncing1(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Show the progress dialog
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            SyncData bal;

            boolean result;

            EMobileCreditNoteVoucher voucher;
            EMobileCreditNoteVoucher creditNoteVoucher;
            SyncCreditNoteVoucherRequest syncRequest;

            EKeyValuePair response = null;

            bal = new SyncData(ListCreditNoteActivity.this);

            // syncVoucher always puts true, so this check only matters if selected was changed in
            // between.
            if(selected.valueAt(0)) {
                try {
                    //Get the voucher data
                    voucher = adapter.getItem(selected.keyAt(0));
                    creditNoteVoucher = (EMobileCreditNoteVoucher) bal.getVoucher(voucher.MID);

                    //Build the request object that sends the credit note voucher to server
                    syncRequest = new SyncCreditNoteVoucherRequest();
                    syncRequest.UserID = creditNoteVoucher.UserID;
                    syncRequest.CreditNoteVoucher = creditNoteVoucher;

                    //Send the credit note voucher to the server.
                    result = sendDataToServer(params[0] + "/SyncCreditNoteVoucher", syncRequest);

                    // Key is the voucher MID as text for the messages, Value the boolean result of
                    // sendDataToServer.
                    response = new EKeyValuePair(String.valueOf(voucher.MID), result);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                }
            }

            bal.destroy();

            return response;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                if (result == null)
                    showMessageBox("Could not perform the operation.");
                else {
                    // Value is boxed as a Boolean in doInBackground, so the cast unboxes the sync
                    // result.
                    if ((boolean) result.Value) {
                        showMessageBox(String.format("Credit Note \"MID-%s\" synced successfully.",
                                result.Key));

                        // After a successful sync the row is removed from the New (0) and Failed
                        // (1) views but kept in the Synced (2) view, without reloading the list.
                        switch (Byte.parseByte(((EKeyValuePair) spnFilter.getSelectedItem()).Key)) {
                            case 0:
                                adapter.remove(selected.keyAt(0));
                                break;
                            case 1:
                                adapter.remove(selected.keyAt(0));
                                break;
                            case 2:
                                break;
                        }
                    }
                    else {
                        showMessageBox(String.format("Credit Note \"MID-%s\" could not be synced.",
                                result.Key));

                        // After a failed sync the row is kept only in the Failed (1) view, where
                        // the voucher now belongs, and removed from New (0) and Synced (2).
                        switch (Byte.parseByte(((EKeyValuePair) spnFilter.getSelectedItem()).Key)) {
                            case 0:
                                adapter.remove(selected.keyAt(0));
                                break;
                            case 1:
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
    //endregion
}
