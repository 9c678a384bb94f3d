package activities;

import adapters.PurchaseVoucherAdapter;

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
import android.widget.TextView;

import business.Configuration;
import business.MobilePurchaseVoucher;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobilePurchaseVoucher;
import entities.EMobilePurchaseVoucherTemp;
import entities.EMobileVoucher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncPurchaseVoucherRequest;
import requests.TestConnectionRequest;

import responses.SyncPurchaseVoucherResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

public class ListPurchaseVoucherActivity extends ActivityBase {
    MobilePurchaseVoucher bal;
    Spinner spnFilter;
    Spinner spnSort;
    TextView lblCount;
    TextView lblTotal;
    ImageView btnRefresh;
    ListViewEx lstVouchers;
    PurchaseVoucherAdapter adapter;
    SparseBooleanArray selected;

     AdapterView.OnItemSelectedListener spnFilterSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            try {
                // Load the Purchase Vouchers for the Device.
                loadVouchers();
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

     View.OnClickListener btnRefreshClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            try {
                loadVouchers();
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Releases the business logic object once the activity goes away. It may be null if onCreate
     * failed before loadData.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            if (bal != null) {
                bal.destroy();
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_list_purchase_voucher_screen);
            super.loadAds(findViewById(R.id.adContainer), R.string.list_sale_voucher_ad_unit_id, AdSize.SMART_BANNER);

            // Bind the controls from Layout XML.
            spnFilter = (Spinner) findViewById(R.id.spnFilter);
            // Setting an adapter on a Spinner reports its first item as selected. This listener
            // therefore performs the initial load, not loadData.
            spnFilter.setOnItemSelectedListener(spnFilterSelectedListener);
            spnSort = (Spinner) findViewById(R.id.spnSort);
            // The sort spinner shares the filter listener, so changing either one reloads the
            // list.
            spnSort.setOnItemSelectedListener(spnFilterSelectedListener);
            btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
            btnRefresh.setOnClickListener(btnRefreshClickListener);
            lblCount = (TextView) findViewById(R.id.lblCount);
            lblTotal = (TextView) findViewById(R.id.lblTotal);
            lstVouchers = (ListViewEx) findViewById(R.id.lstVouchers);

            // Load the controls on the screen.
            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * bal must exist before the spinners get adapters, because the selection listener calls
     * loadVouchers, which uses bal.
     */
    private void loadData() throws Exception {
        // Initialize the required Business Logic classes.
        bal = new MobilePurchaseVoucher(this);

        // Load the Purchase Vouchers Filters on the screen.
        loadFilters();

        // Load the Sorting Dropdowns on the screen.
        loadSorts();
    }

    private void loadFilters() {
        List<EKeyValuePair> filters = new ArrayList<EKeyValuePair>();
        // Keys must parse as a byte. loadVouchers passes them as the status to list, and the sync
        // tasks switch on the same 0, 1, 2 values.
        filters.add(new EKeyValuePair(String.valueOf(0), "New Purchase"));
        filters.add(new EKeyValuePair(String.valueOf(1), "Failed Purchase"));
        filters.add(new EKeyValuePair(String.valueOf(2), "Synced Purchase"));

        ArrayAdapter<EKeyValuePair> spnFilterAdapter = new ArrayAdapter<EKeyValuePair>(this, R.layout.gen_spinner_item, filters);
        spnFilter.setAdapter(spnFilterAdapter);
    }

    private void loadSorts() {
        List<EKeyValuePair> filters = new ArrayList<EKeyValuePair>();
        // These keys are passed unchanged to listVoucher as the sort argument.
        filters.add(new EKeyValuePair("Asc", "Asc"));
        filters.add(new EKeyValuePair("Desc", "Desc"));

        ArrayAdapter<EKeyValuePair> spnSortAdapter = new ArrayAdapter<EKeyValuePair>(this, R.layout.gen_spinner_item, filters);
        spnSort.setAdapter(spnSortAdapter);
    }

    private void loadVouchers() throws Exception {
        // Fetch the selected Filter and sort from the dropdowns.
        EKeyValuePair filter = (EKeyValuePair) spnFilter.getSelectedItem();
        EKeyValuePair sort = (EKeyValuePair) spnSort.getSelectedItem();

        // Nothing loads until both spinners have a selection, for example before both adapters are
        // set.
        if (filter != null && sort != null) {
            // Load the Purchase Vouchers.
            loadVouchers(cache.getUserId(), Byte.parseByte(filter.Key), sort.Key);
        }
    }

    private void loadVouchers(long userId, byte status, String sort) throws Exception {
        // Load the Purchase Vouchers.
        List<EMobilePurchaseVoucher> vouchers = bal.listVoucher(userId, status, sort);

        // A null result is treated as an empty list, so the labels show a count of 0 and a total
        // of 0.0.
        if (vouchers == null) {
            vouchers = new ArrayList<EMobilePurchaseVoucher>();
        }

        // Initialize the Total Amount variable.
        double amount = 0;
        // The total is the plain sum of Amount, for example 10.5 + 4.5 shown as "15.0".
        for (EMobilePurchaseVoucher voucher : vouchers) {
            amount = amount + voucher.Amount;
        }

        // Load the Total Count and Amount.
        lblCount.setText(String.valueOf(vouchers.size()));
        lblTotal.setText(String.valueOf(amount));

        // Load the Purchase Vouchers to the List.
        adapter = new PurchaseVoucherAdapter(this, lstVouchers, vouchers);
        lstVouchers.setAdapter(adapter);

        // Configure the List for Row Selection.
        lstVouchers.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Refresh the Title of the Action Mode.
                mode.setTitle(lstVouchers.getCheckedItemCount() + " items(s) selected");

                adapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // Show the Menu for Action.
                MenuInflater inflater = actionMode.getMenuInflater();
                inflater.inflate(R.menu.voucher_list_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
                try {
                    // Process the selected action.
                    switch (menuItem.getItemId()) {
                        case R.id.sync:
                            // Initialize the required data elements that need to be copied.
                            selected = adapter.getSelectedIds();

                            // Check for Internet Connectivity and send the data
                            // to the server in One or more Asynchronously requests.
                            new HttpAsyncTask(ListPurchaseVoucherActivity.this, 0).execute(null, null, null);

                            // Close the Action Mode.
                            actionMode.finish();
                            return true;
                        case R.id.delete:
                            // Initialize the Selected Items.
                            selected = adapter.getSelectedIds();

                            // Get the confirmation from the user before deleting
                            // the Purchase Voucher(s).
                            showConfirmBox("Are you sure to delete the selected Purchase Voucher(s)?",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // Loop through the checked items and delete them from
                                                // Database and Listview (in the reverse order to avoid problems).
                                                EMobilePurchaseVoucher voucher;
                                                // Walks from the highest list position down.
                                                // Removing a row shifts only the rows after it, so
                                                // the lower positions still to be visited stay
                                                // valid.
                                                for (int i = (selected.size() - 1); i >= 0; i--) {
                                                    if (selected.valueAt(i)) {
                                                        // Fetch the Purchase Voucher and Delete it.
                                                        voucher = adapter.getItem(selected.keyAt(i));

                                                        adapter.remove(voucher);
                                                        bal.deleteVoucher(cache.getUserId(), voucher.MID, voucher.CompanyID);
                                                    }
                                                }

                                                showMessageToast("Purchase Voucher(s) deleted successfully.");
                                            } catch (Exception e) {
                                                LogHelper.writeLog(e);
                                                showMessageBox(e.getMessage());
                                            }
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                            // Close the Action Mode.
                            actionMode.finish();
                            return true;
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }

                // Reached for unhandled menu items and after an exception, leaving the action mode
                // open.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Clears the adapter's own selection state whenever the action mode ends,
                // including after finish() above.
                adapter.removeSelection();
            }
        });

        // Open the voucher when a row is clicked.
        lstVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Fetch the Purchase Voucher and open it.
                    EMobilePurchaseVoucher voucher = adapter.getItem(position);
                    openVoucher(voucher.MID);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        });
    }

    /**
     * Returns whether the server or the local failure record left the voucher with a status other
     * than 1. The outcome is always written to storage first.
     */
    private boolean sendDataToServer(String serviceConnection, SyncPurchaseVoucherRequest request) throws Exception {
        // Every path below overwrites this default.
        boolean synced = true;

        // Generate the Credential to be passed to the server.
        String credential = buildAuthToken(request.PurchaseVoucher);

        // Create the Data to be Serialized.
        String data = serializeData(request);

        // Get the Timeout (in milliseconds).
        int timeout = Configuration.getTimeOut(this, serviceConnection);

        // Sync the data with server.
        HttpResult result = ServiceHelper.doHttpPost(this, timeout, new String[]{serviceConnection, credential, data});
        // A Status of -1 takes the transport-failure path. The voucher is stored with Status 1,
        // the value the "Failed Purchase" filter lists, and the HTTP message is stored as its
        // error.
        if (result.Status == -1) {
            // Capture the error and mark the status as failed.
            EMobilePurchaseVoucherTemp voucher = new EMobilePurchaseVoucherTemp();
            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = request.PurchaseVoucher.MID;

            // Update the Voucher.
            updateVoucher(voucher);

            // The voucher is synced only if its status is not failed.
            synced = (voucher.Status != 1);
        } else {
            // Create the Response.
            SyncPurchaseVoucherResponse response;

            // Process the response and track any errors in the operation.
            try {
                // Deserialize the response from server.
                response = deserializeData(result.Message, SyncPurchaseVoucherResponse.class);
                if (response == null)
                    throw new Exception(result.Message);
            } catch (Exception e) {
                // The response is not of the required type.
                // Capture the response as an Exception.
                EMobilePurchaseVoucher voucher = new EMobilePurchaseVoucher();
                voucher.Status = 1;
                voucher.Error = result.Message;
                voucher.MID = request.PurchaseVoucher.MID;

                response = new SyncPurchaseVoucherResponse();
                response.PurchaseVoucher = voucher;
            }

            // Update the Voucher.
            updateVoucher(response.PurchaseVoucher);

            // The voucher is synced only if its status is not failed.
            synced = (response.PurchaseVoucher.Status != 1);
        }

        return synced;
    }

    /**
     * Each update uses its own SyncData, which is destroyed in finally even when the update
     * throws. The exception still propagates to the caller.
     */
    private void updateVoucher(EMobileVoucher voucher) throws Exception {
        SyncData subLogic = null;
        try {
            // Instantiate the Lower Level Business Logic Classes.
            subLogic = new SyncData(this);

            // Update the Voucher.
            subLogic.updateVoucher(voucher);
        } catch (Exception e) {
            throw e;
        } finally {
            if (subLogic != null) {
                subLogic.destroy();
            }
        }
    }

    /**
     * Dispatches per-row menu actions. Position indexes the adapter's current rows, and unknown
     * ids are ignored.
     */
    public void adapterItemMenuClick(int subMenuId, int position) {
        try {
            switch (subMenuId) {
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
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void showError(int position) {
        // Fetch the selected voucher.
        EMobilePurchaseVoucher voucher = adapter.getItem(position);

        // Fetch the status of the voucher.
        byte status = bal.getStatus(voucher.MID);

        // Fetch the message from the database and display to the user.
        if (status == 1) {
            // Fetch the Error.
            String error = bal.getError(voucher.MID);

            // Show the error to user.
            showMessageBox(error);
        }
    }

    private void syncVoucher(int position) {
        // Initialize the required data elements that need to be copied.
        selected = new SparseBooleanArray();
        selected.put(position, true);

        // Check for Internet Connectivity and send the data
        // to the server in One or more Asynchronously requests.
        new HttpAsyncTask(this, 1).execute(null, null, null);
    }

    private void deleteVoucher(int position) {
        // Initialize the selected voucher.
        final EMobilePurchaseVoucher voucher = adapter.getItem(position);

        // Get the confirmation from the user before deleting the Purchase Voucher.
        showConfirmBox(String.format("Are you sure to delete the Purchase Voucher \"MID-%s\"?", voucher.MID),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Remove the voucher from listview.
                            adapter.remove(voucher);

                            // Remove the voucher from database.
                            bal.deleteVoucher(cache.getUserId(), voucher.MID, voucher.CompanyID);

                            showMessageToast(String.format("Purchase Voucher\"MID-%s\" deleted successfully.", voucher.MID));
                        } catch (Exception e) {
                            LogHelper.writeLog(e);
                            showMessageBox(e.getMessage());
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
    }

    private void openVoucher(long mid) {
        // Fetch the Locked status of the Voucher.
        byte locked = bal.getLock(mid);

        // A lock value of 2 blocks opening while the voucher is being synced. Any other value
        // opens the editor.
        if (locked == 2) {
            showMessageBox(String.format("Purchase Voucher \"MID-%s\" is getting synced. Please try opening later.", mid));
        } else {
            Intent intent = new Intent(this, EditPurchaseVoucherActivity.class);
            // Both extras are passed as strings.
            intent.putExtra("MID", String.valueOf(mid));
            intent.putExtra("FTE", String.valueOf(false));
            navigateFromRightToLeft(intent, false);
        }
    }

    /**
     * Tests the local data service first, then the remote one. The reachable base URL goes to the
     * sync task chosen by identifier through pair.Key.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        Context context;
        ProgressDialog progressDialog;
        int identifier = 0;

        public HttpAsyncTask(Context context, int identifier) {
            // Set the Class Level Objects.
            this.context = context;
            this.identifier = identifier;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show a Progress Window (Spinner or Progress Bar) to
            // inform the user about the transaction.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot act on the list while the connection test runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx pair = null;

            try {
                // Initialize the result pair.
                pair = new EKeyValuePairEx();

                // Generate the Test Message.
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                // Create the Test Data to be Serialized.
                String data = serializeData(request);

                // Fetch the Local Address.
                String service = Configuration.getDataService(ListPurchaseVoucherActivity.this, true);

                // Get the Timeout (in milliseconds).
                int timeout = Configuration.getTimeOut(context, service + "/Test");

                // Check if server is online locally.
                HttpResult result = ServiceHelper.doHttpPost(context, timeout, new String[]{service + "/Test", null, data});
                // Check if the service is connected.
                if (result.Status != 0) {
                    // Set the service to the remote connection.
                    service = Configuration.getDataService(ListPurchaseVoucherActivity.this, false);

                    result = ServiceHelper.doHttpPost(context, timeout, new String[]{service + "/Test", null, data});
                    // Check if the service is connected.
                    if (result.Status != 0) {
                        // Reset the Pair to baseline values.
                        pair.Key = "";
                        pair.Value = null;
                    } else {
                        // Process the result and check the status.
                        try {
                            // Deserialize the response from server.
                            TestConnectionResponse testResponse = deserializeData(result.Message, TestConnectionResponse.class);
                            if (testResponse == null) {
                                testResponse = new TestConnectionResponse();
                            }

                            // A 403 or 408 code clears the Key but keeps the result in Value.
                            // onPostExecute then shows the server's message instead of the generic
                            // connection error.
                            if (testResponse.Code == Constants.INVALID_IDENTIFIER_CODE || testResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                                // Reset the Pair to baseline values.
                                pair.Key = "";
                            } else {
                                pair.Key = service;
                            }

                            pair.Value = result;
                        } catch (Exception e) {
                            // The response is not of the required type.
                            pair.Key = "";
                            pair.Value = null;
                        }
                    }
                } else {
                    // Process the result and check the status.
                    try {
                        // Deserialize the response from server.
                        TestConnectionResponse testResponse = deserializeData(result.Message, TestConnectionResponse.class);
                        if (testResponse == null) {
                            testResponse = new TestConnectionResponse();
                        }

                        if (testResponse.Code == Constants.INVALID_IDENTIFIER_CODE || testResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            // Reset the Pair to baseline values.
                            pair.Key = "";
                        } else {
                            pair.Key = service;
                        }

                        pair.Value = result;
                    } catch (JSONException e) {
                        // The response is not of the required type.
                        pair.Key = "";
                        pair.Value = null;
                    }
                }
            } catch (Exception e) {
                // Reset the Pair to baseline values.
                pair.Key = "";
                pair.Value = null;
            }

            return pair;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx pair) {
            super.onPostExecute(pair);

            // Dismiss the progress dialog, if still open.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // Process the result and check the status.
                if (pair.Key.isEmpty()) {
                    if (pair.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult result = (HttpResult) pair.Value;

                        // Deserialize the response from server.
                        TestConnectionResponse testResponse = deserializeData(result.Message, TestConnectionResponse.class);
                        if (testResponse == null) {
                            testResponse = new TestConnectionResponse();
                        }

                        // Throwing sends the server's message to the catch below, which shows it.
                        // Any other code or a true Status shows nothing.
                        if (!testResponse.Status && testResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(testResponse.Message);
                        } else if (!testResponse.Status && testResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(testResponse.Message);
                        }
                    }
                } else {
                    switch (identifier) {
                        case 0:
                            // pair.Key is the base service URL. The sync tasks read it as
                            // params[0] and append the endpoint.
                            new HttpAsyncTaskForSyncing(ListPurchaseVoucherActivity.this).execute(pair.Key, null, null);
                            break;
                        case 1:
                            new HttpAsyncTaskForSyncing1(ListPurchaseVoucherActivity.this).execute(pair.Key, null, null);
                            break;
                    }
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Syncs the one voucher placed in `selected` by syncVoucher and updates only that row, without
     * reloading the list.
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

            // Show a Progress Window (Spinner or Progress Bar) to
            // inform the user about the transaction.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            // Stays null when the entry is unchecked or the sync throws. onPostExecute then
            // reports "Could not perform the operation."
            EKeyValuePair result = null;

            // Instantiate the Lower Level Business Logic Classes.
            SyncData subLogic = new SyncData(ListPurchaseVoucherActivity.this);

            // Sync the single selected item.
            if (selected.valueAt(0)) {
                try {
                    // Retrieve the Current Purchase Voucher.
                    EMobilePurchaseVoucher currentVoucher = adapter.getItem(selected.keyAt(0));

                    // Retrieve the stored Purchase Voucher.
                    EMobilePurchaseVoucher voucher = (EMobilePurchaseVoucher) subLogic.getVoucher(currentVoucher.MID);

                    // Process the sync.
                    SyncPurchaseVoucherRequest request = new SyncPurchaseVoucherRequest();
                    request.UserID = voucher.UserID;
                    request.PurchaseVoucher = voucher;

                    boolean synced = sendDataToServer(params[0] + "/SyncPurchaseVoucher", request);

                    // Key is the MID used in messages. Value is a boxed boolean, cast back in
                    // onPostExecute.
                    result = new EKeyValuePair(String.valueOf(currentVoucher.MID), synced);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                }
            }

            subLogic.destroy();

            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePair pair) {
            super.onPostExecute(pair);

            // Dismiss the progress dialog, if still open.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // Process the result and check the status.
                if (pair == null) {
                    showMessageBox("Could not perform the operation.");
                } else {
                    boolean status = (boolean) pair.Value;
                    EKeyValuePair filter = (EKeyValuePair) spnFilter.getSelectedItem();
                    if (status) {
                        showMessageBox(String.format("Purchase Voucher \"MID-%s\" synced successfully.", pair.Key));

                        // Only rows that no longer match the current filter are dropped. After a
                        // success the row leaves New (0) and Failed (1) and stays under Synced
                        // (2).
                        switch (Byte.parseByte(filter.Key)) {
                            case 0:
                                adapter.remove(selected.keyAt(0));
                                break;
                            case 1:
                                adapter.remove(selected.keyAt(0));
                                break;
                            case 2:
                                break;
                        }
                    } else {
                        showMessageBox(String.format("Purchase Voucher \"MID-%s\" could not be synced.", pair.Key));

                        // After a failure the row leaves New (0) and Synced (2) and stays under
                        // Failed (1).
                        switch (Byte.parseByte(filter.Key)) {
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
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Sends one request per checked voucher in turn. A voucher that throws is logged and counted
     * as not synced, and the loop continues.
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

            // Show a Progress Window (Spinner or Progress Bar) to
            // inform the user about the transaction.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            int success = 0;

            // Instantiate the Lower Level Business Logic Classes.
            SyncData subLogic = new SyncData(ListPurchaseVoucherActivity.this);

            // Loop through the checked items (in the reverse order to avoid problems).
            for (int i = selected.size() - 1; i >= 0; i--) {
                if (selected.valueAt(i)) {
                    try {
                        // Retrieve the Current Purchase Voucher.
                        EMobilePurchaseVoucher currentVoucher = adapter.getItem(selected.keyAt(i));

                        // Retrieve the stored Purchase Voucher.
                        EMobilePurchaseVoucher voucher = (EMobilePurchaseVoucher) subLogic.getVoucher(currentVoucher.MID);

                        // Process the sync.
                        SyncPurchaseVoucherRequest request = new SyncPurchaseVoucherRequest();
                        request.UserID = voucher.UserID;
                        request.PurchaseVoucher = voucher;

                        boolean synced = sendDataToServer(params[0] + "/SyncPurchaseVoucher", request);

                        // Count the vouchers synced successfully.
                        if (synced) {
                            success++;
                        }
                    } catch (Exception e) {
                        LogHelper.writeLog(e);
                    }
                }
            }

            subLogic.destroy();

            // Key counts every entry in `selected`, checked or not, and Value counts successes.
            // For example, 3 selected with 2 synced gives "3" and 2, which reports "synced but
            // with errors".
            return new EKeyValuePair(String.valueOf(selected.size()), success);
        }

        @Override
        protected void onPostExecute(EKeyValuePair pair) {
            super.onPostExecute(pair);

            // Dismiss the progress dialog, if still open.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // Process the result and check the status.
                if (Integer.parseInt(pair.Key) == Integer.parseInt(pair.Value.toString())) {
                    showMessageBox("Purchase Voucher(s) synced successfully.");
                } else {
                    showMessageBox("Purchase Voucher(s) synced but with errors.");
                }

                // Refresh the list.
                loadVouchers();
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }
}
