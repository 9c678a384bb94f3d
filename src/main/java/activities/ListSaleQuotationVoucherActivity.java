/*
 * Lists the user's locally stored sale quotation vouchers, filtered by sync status and sorted, and
 * lets the user open, delete or upload them to a server. Spinner changes and the refresh button go
 * through loadVouchers, which rebuilds the adapter and re-registers the list's click and
 * multi-select handlers. Uploads run as a chain of AsyncTasks: HttpAsyncTask first probes a data
 * service, then starts either the batch task or the single-voucher task with the base URL that
 * answered. Both tasks read the shared selected positions, send each voucher through
 * sendDataToServer and store the server's verdict via updateVoucher, so selected must be set
 * before HttpAsyncTask is started.
 */
package activities;

import adapters.SaleQuotationVoucherAdapter;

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
import business.MobileSaleQuotationVoucher;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileSaleQuotationVoucher;
import entities.EMobileVoucher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncSaleQuotationVoucherRequest;
import requests.TestConnectionRequest;

import responses.SyncSaleQuotationVoucherResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

public class ListSaleQuotationVoucherActivity extends ActivityBase {
    Spinner spnFilter;
    Spinner spnSort;
    ImageView btnRefresh;
    TextView lblCount;
    TextView lblTotal;
    ListViewEx lstVouchers;

    /**
     * Business object for this screen's listing, deletion, status, error and lock lookups. It is
     * created in loadData and released in onDestroy, and it stays null if onCreate fails before
     * loadData runs.
     */
    MobileSaleQuotationVoucher bal;

    /**
     * Replaced with a new instance on every loadVouchers call. The list listeners and the async
     * tasks read this field rather than a local copy, so they use the most recent adapter.
     */
    SaleQuotationVoucherAdapter adapter;
    /**
     * Maps adapter positions to a selected flag. The action-mode, row-menu and single-sync paths
     * write it on the UI thread, and the sync tasks then read it, including from their background
     * threads.
     */
    SparseBooleanArray selected;

    /**
     * Both spinners share this listener, so changing either the status filter or the sort order
     * reloads the list with the current pair of selections.
     */
    AdapterView.OnItemSelectedListener spnFilterSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {
                loadVouchers();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Refresh re-reads the vouchers from bal with the current spinner choices; nothing is cached
     * between loads.
     */
    View.OnClickListener btnRefreshClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                loadVouchers();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (bal != null) {
                bal.destroy();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    public void onBackPressed() {
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_list_sale_quotation_voucher_screen);
            super.loadAds(findViewById(R.id.adContainer), R.string.list_sale_order_voucher_ad_unit_id, AdSize.SMART_BANNER);

            this.spnFilter = (Spinner) findViewById(R.id.spnFilter);
            this.spnFilter.setOnItemSelectedListener(spnFilterSelectedListener);

            this.spnSort = (Spinner) findViewById(R.id.spnSort);
            this.spnSort.setOnItemSelectedListener(spnFilterSelectedListener);

            this.btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
            this.btnRefresh.setOnClickListener(btnRefreshClickListener);

            this.lblCount = (TextView) findViewById(R.id.lblCount);
            this.lblTotal = (TextView) findViewById(R.id.lblTotal);
            this.lstVouchers = (ListViewEx) findViewById(R.id.lstVouchers);

            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        // bal must exist before the spinners get their adapters, because their selection callbacks
        // call loadVouchers, which uses it.
        this.bal = new MobileSaleQuotationVoucher(this);
        loadFilters();
        loadSorts();
    }

    /**
     * Each key is a status code that loadVouchers parses with Byte.parseByte and passes to
     * listVoucher. HttpAsyncTaskForSyncing1 switches on the same codes, so the keys must stay the
     * bytes 0, 1 and 2.
     */
    private void loadFilters() {
        List<EKeyValuePair> filters = new ArrayList<EKeyValuePair>();
        filters.add(new EKeyValuePair(String.valueOf(0), "New Sales Quotations"));
        filters.add(new EKeyValuePair(String.valueOf(1), "Failed Sales Quotations"));
        filters.add(new EKeyValuePair(String.valueOf(2), "Synced Sales Quotations"));

        ArrayAdapter<EKeyValuePair> adapter = new ArrayAdapter<EKeyValuePair>(this, R.layout.gen_spinner_item, filters);
        this.spnFilter.setAdapter(adapter);
    }

    /**
     * The key string is passed unchanged to listVoucher as its sort argument.
     */
    private void loadSorts() {
        List<EKeyValuePair> sorts = new ArrayList<EKeyValuePair>();
        sorts.add(new EKeyValuePair("Asc", "Asc"));
        sorts.add(new EKeyValuePair("Desc", "Desc"));

        ArrayAdapter<EKeyValuePair> adapter = new ArrayAdapter<EKeyValuePair>(this, R.layout.gen_spinner_item, sorts);
        this.spnSort.setAdapter(adapter);
    }

    /**
     * Returns without loading while either spinner has no selected item, for example before its
     * adapter is set.
     */
    private void loadVouchers() throws Exception {
        EKeyValuePair filter = (EKeyValuePair) this.spnFilter.getSelectedItem();
        EKeyValuePair sort = (EKeyValuePair) this.spnSort.getSelectedItem();
        if (filter == null || sort == null)
            return;

        loadVouchers(cache.getUserId(), Byte.parseByte(filter.Key), sort.Key);
    }

    /**
     * Queries bal and treats a null result as an empty list. It then shows the count and the
     * amount total, installs a fresh adapter, and re-registers the multi-select and click
     * listeners against it.
     */
    private void loadVouchers(long userId, byte status, String sort) throws Exception {
        List<EMobileSaleQuotationVoucher> vouchers = this.bal.listVoucher(userId, status, sort);
        if (vouchers == null) {
            vouchers = new ArrayList<EMobileSaleQuotationVoucher>();
        }

        // Example: amounts 10.5 and 4.5 give a count of "2" and a total of "15.0", because
        // String.valueOf prints the double with its decimal part.
        double total = 0;
        for (EMobileSaleQuotationVoucher v : vouchers) {
            total += v.Amount;
        }
        this.lblCount.setText(String.valueOf(vouchers.size()));
        this.lblTotal.setText(String.valueOf(total));

        this.adapter = new SaleQuotationVoucherAdapter(this, this.lstVouchers, vouchers);
        this.lstVouchers.setAdapter(this.adapter);

        // In multi-choice modal mode a long press starts an action mode. Its callbacks below keep
        // the adapter's own selection record in step with the list's checked items.
        this.lstVouchers.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        this.lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title uses the list's checked count, while toggleSelection flips the same
                // position in the adapter's record, which the sync and delete actions read later.
                mode.setTitle(lstVouchers.getCheckedItemCount() + " items(s) selected");
                adapter.toggleSelection(position);
            }

            public void onDestroyActionMode(ActionMode mode) {
                // However the action mode ends, including through mode.finish() below, the
                // adapter's selection is cleared.
                adapter.removeSelection();
            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_list_action_menu, menu);
                return true;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case R.id.sync:
                            // The selection is read into the shared field before mode.finish(),
                            // which runs onDestroyActionMode and its removeSelection. Identifier 0
                            // makes HttpAsyncTask start the batch sync task.
                            selected = adapter.getSelectedIds();
                            new HttpAsyncTask(ListSaleQuotationVoucherActivity.this, 0).execute(null, null, null);
                            mode.finish();
                            return true;
                        case R.id.delete:
                            selected = adapter.getSelectedIds();
                            // The confirm box is shown and the action mode is finished at once.
                            // Deletion happens only in the positive callback, which works from the
                            // positions held in selected.
                            showConfirmBox("Are you sure to delete the selected Sale Quotations?", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                EMobileSaleQuotationVoucher ev;
                                                // Walks from the last entry down. SparseBooleanArray
                                                // keeps its keys in ascending order, so higher
                                                // positions are removed first and the lower
                                                // positions still point at the same rows; with
                                                // positions 1 and 3 selected, row 3 goes before row
                                                // 1.
                                                for (int i = (selected.size() - 1); i >= 0; i--) {
                                                    if (selected.valueAt(i)) {
                                                        ev = adapter.getItem(selected.keyAt(i));
                                                        adapter.remove(ev);
                                                        // Each row leaves the adapter before its stored
                                                        // record is deleted. An exception stops the loop:
                                                        // rows already handled stay removed, and the error
                                                        // message is shown instead of the toast.
                                                        bal.deleteVoucher(cache.getUserId(), ev.MID, ev.CompanyID);
                                                    }
                                                }
                                                showMessageToast("Selected Sale Quotations deleted successfully.");
                                            } catch (Exception ex) {
                                                LogHelper.writeLog(ex);
                                                showMessageBox(ex.getMessage());
                                            }
                                        }

                                    }
                                    , new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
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

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework that the menu needed no update.
                return false;
            }
        });

        // A plain tap opens the voucher at that position, subject to the lock check in
        // openVoucher.
        this.lstVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    EMobileSaleQuotationVoucher voucher = adapter.getItem(position);
                    openVoucher(voucher.MID);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Takes the id of a row menu item and the row's position; ids other than the three handled
     * here are ignored.
     */
    public void adapterItemMenuClick(int menuItemId, int position) {
        try {
            switch (menuItemId) {
                case R.id.error:
                    showError(position);
                    break;
                case R.id.sync:
                    syncVoucher(position);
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
     * Shows the stored error text only when the voucher's status is 1, which is the status
     * sendDataToServer writes for a failed upload; for any other status nothing happens.
     */
    private void showError(int position) {
        long voucherId;
        byte status;

        voucherId = adapter.getItem(position).MID;
        status = bal.getStatus(voucherId);
        if (status == 1)
            showMessageBox(bal.getError(voucherId));
    }

    /**
     * Replaces the shared selection with just this position at index 0, the only index
     * HttpAsyncTaskForSyncing1 reads. Identifier 1 routes the connection test to that task.
     */
    private void syncVoucher(int position) {
        selected = new SparseBooleanArray();
        selected.put(position, true);
        new HttpAsyncTask(ListSaleQuotationVoucherActivity.this, 1).execute(null, null, null);
    }

    /**
     * The voucher object is captured when the box opens, so the confirm callback removes that
     * object rather than whatever row holds the position by then.
     */
    private void deleteVoucher(int position) {
        final EMobileSaleQuotationVoucher voucher = adapter.getItem(position);
        showConfirmBox(String.format("Are you sure to delete the Sale Quotation \"MID-%s\"?", voucher.MID), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            adapter.remove(voucher);
                            bal.deleteVoucher(cache.getUserId(), voucher.MID, voucher.CompanyID);
                            showMessageToast(String.format("Sale Quotation \"MID-%s\" deleted successfully.", voucher.MID));
                        } catch (Exception ex) {
                            LogHelper.writeLog(ex);
                            showMessageBox(ex.getMessage());
                        }
                    }

                }
                , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
    }

    /**
     * A lock value of 2 blocks opening and shows a message. Any other value opens the editor,
     * passing MID and FTE as string extras, with FTE set to "false".
     */
    private void openVoucher(long voucherId) {
        byte lock;

        lock = bal.getLock(voucherId);
        if (lock == 2) {
            showMessageBox(String.format("Sale Quotation \"MID-%s\" is getting synced. Please try opening later.", voucherId));
            return;
        }

        Intent intent = new Intent(this, EditSaleQuotationVoucherActivity.class);
        intent.putExtra("MID", String.valueOf(voucherId));
        intent.putExtra("FTE", String.valueOf(false));
        navigateFromRightToLeft(intent, false);
    }

    /**
     * Posts one voucher to the SyncSaleQuotationVoucher endpoint under the given base URL. It
     * returns true only when the stored outcome has a Status other than 1, and every path that
     * gets a reply writes that outcome through updateVoucher, so a failure is recorded locally
     * with its error text.
     */
    private boolean sendDataToServer(String serviceBaseUrl, SyncSaleQuotationVoucherRequest request) throws Exception {
        String service;
        String authToken;
        String data;
        int timeout;
        HttpResult httpResult;
        SyncSaleQuotationVoucherResponse response;
        EMobileSaleQuotationVoucher voucher;

        service = serviceBaseUrl + "/SyncSaleQuotationVoucher";
        authToken = buildAuthToken(request.SaleQuotationVoucher);
        data = serializeData(request);
        timeout = Configuration.getTimeOut(this, service);
        httpResult = ServiceHelper.doHttpPost(this, timeout, service, authToken, data);
        // For an HTTP Status of -1, the voucher is stored as failed (status 1), keyed by MID, with
        // the message as its error; the return expression is then always false.
        if (httpResult.Status == -1) {
            voucher = new EMobileSaleQuotationVoucher();
            voucher.Status = 1;
            voucher.Error = httpResult.Message;
            voucher.MID = request.SaleQuotationVoucher.MID;
            updateVoucher(voucher);
            return voucher.Status != 1;
        }

        // A body that fails to parse, or parses to null, becomes a synthetic failed voucher that
        // carries the raw body as its error, so the update and return below treat both cases
        // alike.
        try {
            response = deserializeData(httpResult.Message, SyncSaleQuotationVoucherResponse.class);
            if (response == null)
                throw new Exception(httpResult.Message);
        } catch (Exception ex) {
            voucher = new EMobileSaleQuotationVoucher();
            voucher.Status = 1;
            voucher.Error = httpResult.Message;
            voucher.MID = request.SaleQuotationVoucher.MID;

            response = new SyncSaleQuotationVoucherResponse();
            response.SaleQuotationVoucher = voucher;
        }
        // Otherwise the voucher the server sent back is stored as it is, and its Status decides
        // the result: any value other than 1 returns true.
        updateVoucher(response.SaleQuotationVoucher);
        return response.SaleQuotationVoucher.Status != 1;
    }

    /**
     * Opens a SyncData instance just for this write and releases it in finally, even when
     * updateVoucher throws; the exception is rethrown to the caller.
     */
    private void updateVoucher(EMobileVoucher voucher) throws Exception {
        SyncData bal = null;
        try {
            bal = new SyncData(this);
            bal.updateVoucher(voucher);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
    }

    /**
     * Checks that a server can be reached before syncing. The result's Key is the base URL of the
     * data service that answered, or an empty string; its Value is that service's HttpResult, or
     * null when no usable answer came. The identifier decides which sync task onPostExecute
     * starts.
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

            // The dialog cannot be cancelled, so the user cannot dismiss it while the test runs;
            // onPostExecute dismisses it.
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Connecting to server. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx result;
            TestConnectionRequest request;
            TestConnectionResponse response;
            String httpDataService;
            String httpData;
            int httpTimeout;
            HttpResult httpResult;

            result = null;
            try {
                result = new EKeyValuePairEx();

                // Create test connection request
                request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                httpData = serializeData(request);

                // Test connection with the first data service
                httpDataService = Configuration.getDataService(ListSaleQuotationVoucherActivity.this, true);
                httpTimeout = Configuration.getTimeOut(this.context, httpDataService + "/Test");
                httpResult = ServiceHelper.doHttpPost(this.context, httpTimeout, httpDataService + "/Test", null, httpData);
                // Any HTTP Status 0 answer ends the test here. The invalid-identifier and
                // proxy-timeout codes give an empty Key but keep the HttpResult, so onPostExecute
                // can show the server's message; any other code accepts this service. An
                // unparseable body gives an empty Key and a null Value.
                if (httpResult.Status == 0) {
                    try {
                        response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = httpDataService;
                            result.Value = httpResult;
                        }
                    } catch (JSONException ex) {
                        result.Key = "";
                        result.Value = null;
                    }
                    return result;
                }

                // Retry with the alternate data service
                httpDataService = Configuration.getDataService(ListSaleQuotationVoucherActivity.this, false);
                httpResult = ServiceHelper.doHttpPost(this.context, httpTimeout, httpDataService + "/Test", null, httpData);
                if (httpResult.Status == 0) {
                    response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                    if (response == null) {
                        response = new TestConnectionResponse();
                    }
                    if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                        result.Key = "";
                        result.Value = httpResult;
                    } else {
                        result.Key = httpDataService;
                        result.Value = httpResult;
                    }
                } else {
                    result.Key = "";
                    result.Value = null;
                }
            } catch (Exception ex) {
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
                // An empty Key with a null Value means no service answered. An empty Key with an
                // HttpResult means the server rejected the request; for the two codes checked
                // here, throwing sends response.Message to the catch below, which logs and shows
                // it.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) result.Value;
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }
                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        }
                        if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    // A non-empty Key is the reachable base URL and becomes the sync task's first
                    // parameter: identifier 0 starts the multi-select batch task, identifier 1 the
                    // single-row task.
                    switch (this.identifier) {
                        case 0:
                            new HttpAsyncTaskForSyncing(ListSaleQuotationVoucherActivity.this).execute(result.Key, null, null);
                            break;
                        case 1:
                            new HttpAsyncTaskForSyncing1(ListSaleQuotationVoucherActivity.this).execute(result.Key, null, null);
                            break;
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Uploads every position flagged in selected to the URL in params[0], then reports how many
     * succeeded against how many entries selected holds.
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

            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Syncing the data. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            SyncData dataBal;
            int i, syncedVouchers;
            SyncSaleQuotationVoucherRequest request;
            EMobileSaleQuotationVoucher voucher;
            boolean result;

            dataBal = new SyncData(ListSaleQuotationVoucherActivity.this);
            syncedVouchers = 0;
            voucher = null;
            // Each flagged position is mapped to its MID through the current adapter, and the full
            // voucher is re-read from SyncData before sending. A failure for one voucher is logged
            // and the loop moves on, so that voucher simply counts as not synced.
            for (i = (selected.size() - 1); i >= 0; i--) {
                if (selected.valueAt(i)) {
                    try {
                        voucher = (EMobileSaleQuotationVoucher) dataBal.getVoucher(adapter.getItem(selected.keyAt(i)).MID);
                        request = new SyncSaleQuotationVoucherRequest();
                        request.UserID = voucher.UserID;
                        request.SaleQuotationVoucher = voucher;
                        result = sendDataToServer(params[0], request);
                        if (result) {
                            syncedVouchers++;
                        }
                    } catch (Exception ex) {
                        LogHelper.writeLog(ex);
                    }
                }
            }
            dataBal.destroy();
            // Key is the number of entries in selected and Value is the success count; for
            // example, three selected and two synced gives Key "3" and Value 2.
            return new EKeyValuePair(String.valueOf(selected.size()), syncedVouchers);
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }


            try {
                // Success is reported only when the two numbers match. In both cases the list is
                // then reloaded from storage with the current filter and sort.
                if (Integer.parseInt(result.Key) == Integer.parseInt(result.Value.toString())) {
                    showMessageBox("Selected Sale Quotations synced successfully.");
                } else {
                    showMessageBox("Selected Sale Quotations could not be synced.");
                }
                loadVouchers();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Single-row variant used by syncVoucher. It sends only the entry at index 0 of selected and
     * returns that voucher's MID with the boolean outcome, or null when the entry is not flagged
     * or an exception occurs.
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

            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Syncing the data. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            SyncData dataBal;
            SyncSaleQuotationVoucherRequest request;
            EKeyValuePair result = null;
            EMobileSaleQuotationVoucher voucher1;
            EMobileSaleQuotationVoucher voucher;
            boolean status;

            dataBal = new SyncData(ListSaleQuotationVoucherActivity.this);
            status = false;
            // Only index 0 is read; syncVoucher puts exactly one position there.
            if (selected.valueAt(0)) {
                try {
                    voucher1 = adapter.getItem(selected.keyAt(0));

                    voucher = (EMobileSaleQuotationVoucher) dataBal.getVoucher(voucher1.MID);
                    request = new SyncSaleQuotationVoucherRequest();
                    request.UserID = voucher.UserID;
                    request.SaleQuotationVoucher = voucher;

                    status = sendDataToServer(params[0], request);
                    result = new EKeyValuePair(String.valueOf(voucher1.MID), status);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                }
            }
            dataBal.destroy();
            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }


            try {
                // Null means the upload produced no outcome, so the list is left unchanged.
                if (result == null) {
                    showMessageBox("Could not perform the operation.");
                    return;
                }
                // Unlike the batch task, this task does not reload the list; it edits the current
                // adapter in place, based on the filter key selected now.
                boolean status = (boolean) result.Value;
                EKeyValuePair selectedItem = (EKeyValuePair) spnFilter.getSelectedItem();
                // The row is removed when its new state no longer matches the current filter.
                // After success it leaves the New (0) and Failed (1) views and stays in Synced
                // (2); after failure it leaves New (0) and Synced (2) and stays in Failed (1).
                if (status) {
                    showMessageBox(String.format("Sale Quotation \"MID-%s\" synced successfully.", result.Key));
                    switch (Byte.parseByte(selectedItem.Key)) {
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
                    showMessageBox(String.format("Sale Quotation \"MID-%s\" could not be synced.", result.Key));
                    switch (Byte.parseByte(selectedItem.Key)) {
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
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
