/*
 * Lists the current user's sale vouchers, filtered by sync state (new, failed, synced) and sorted
 * ascending or descending, and shows their count and total amount. From the list the user can
 * open, delete or sync vouchers. Changing either spinner or pressing refresh reloads the list
 * through loadVouchers. Syncing runs in two stages: HttpAsyncTask first tests a primary data
 * service and then a fallback one. On success it starts HttpAsyncTaskForSyncing for a batch chosen
 * in action mode, or HttpAsyncTaskForSyncing1 for one row chosen from its menu. Each voucher is
 * posted through sendDataToServer, which stores the result through SyncData. The shared selected
 * field must be filled before HttpAsyncTask starts, because the sync tasks read it on the
 * background thread.
 */
package activities;

import adapters.SaleVoucherAdapter;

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
import business.MobileSaleVoucher;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileSaleVoucherTemp;
import entities.EMobileSalesVoucher;
import entities.EMobileVoucher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncSaleVoucherRequest;
import requests.TestConnectionRequest;

import responses.SyncSaleVoucherResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

/**
 * Helpers used unqualified here, such as cache, showMessageBox, showConfirmBox, serializeData,
 * deserializeData and buildAuthToken, are not defined in this class and come from ActivityBase.
 */
public class ListSaleVoucherActivity extends ActivityBase {
    /**
     * Created in loadData and used for listing, deleting and the status, error and lock lookups;
     * released in onDestroy. The SyncData locals also named bal in updateVoucher and the sync
     * tasks shadow this field.
     */
    MobileSaleVoucher bal;
    Spinner spnFilter, spnSort;
    ImageView btnRefresh;
    TextView lblCount, lblTotal;
    SaleVoucherAdapter adapter;
    /**
     * Keys are list positions and values are true for checked rows. It is written on the UI thread
     * by the action menu or syncVoucher, and read later by the sync tasks, both in doInBackground
     * and in onPostExecute.
     */
    SparseBooleanArray selected;
    ListViewEx lstVouchers;

    @Override
    public void onDestroy() {
        // The null check covers the case where onCreate failed before loadData created bal, so
        // destroy is only called on an object that exists.
        try {
            super.onDestroy();

            if (bal != null)
                bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation goes through close() from the base class instead of the default back
        // handling.
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The base onCreate receives the layout id; every findViewById below depends on that
            // layout, so this call must stay first.
            super.onCreate(savedInstanceState, R.layout.inv_list_sale_voucher_screen);

            // Load Ad
            super.loadAds(this.findViewById(R.id.adContainer), R.string.list_sale_voucher_ad_unit_id, AdSize.SMART_BANNER);

            spnFilter = (Spinner)findViewById(R.id.spnFilter);
            // Both spinners share one listener, so changing either the filter or the sort order
            // reloads the list with the current value of both.
            spnFilter.setOnItemSelectedListener(spnFilterSelectedListener);

            spnSort = (Spinner)findViewById(R.id.spnSort);
            spnSort.setOnItemSelectedListener(spnFilterSelectedListener);

            btnRefresh = (ImageView)findViewById(R.id.btnRefresh);
            btnRefresh.setOnClickListener(btnRefreshClickListener);

            lblCount = (TextView)findViewById(R.id.lblCount);
            lblTotal = (TextView)findViewById(R.id.lblTotal);

            lstVouchers = (ListViewEx) findViewById(R.id.lstVouchers);

            // No list is loaded directly here: setting the spinner adapters makes each spinner
            // report its initial selection, and that callback calls loadVouchers.
            loadData();
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        // bal must exist before the spinners get adapters, because their selection callbacks reach
        // loadVouchers, which uses bal.
        bal = new MobileSaleVoucher(this);
        loadFilters();
        loadSorts();
    }

    private void loadFilters() {
        List<EKeyValuePair> dataSource = new ArrayList<>();

        // The keys are parsed with Byte.parseByte as the status passed to listVoucher, and
        // HttpAsyncTaskForSyncing1 compares them again; for example, "Failed Sales" gives status
        // 1.
        dataSource.add(new EKeyValuePair(String.valueOf(0), "New Sales"));
        dataSource.add(new EKeyValuePair(String.valueOf(1), "Failed Sales"));
        dataSource.add(new EKeyValuePair(String.valueOf(2), "Synced Sales"));

        ArrayAdapter<EKeyValuePair> adapter = new ArrayAdapter<>(this, R.layout.gen_spinner_item, dataSource);
        spnFilter.setAdapter(adapter);
    }

    private void loadSorts() {
        List<EKeyValuePair> dataSource = new ArrayList<>();

        // The sort key is passed unchanged as the sort string to listVoucher.
        dataSource.add(new EKeyValuePair("Asc", "Asc"));
        dataSource.add(new EKeyValuePair("Desc", "Desc"));

        ArrayAdapter<EKeyValuePair> adapter = new ArrayAdapter<>(this, R.layout.gen_spinner_item, dataSource);
        spnSort.setAdapter(adapter);
    }

    private void loadVouchers() throws Exception {
        // getSelectedItem returns null while a spinner has no adapter or no items; in that case
        // the guard below skips the load instead of failing on filter.Key.
        EKeyValuePair filter = (EKeyValuePair) spnFilter.getSelectedItem();
        EKeyValuePair sort = (EKeyValuePair) spnSort.getSelectedItem();

        if ((filter != null) && (sort != null))
            loadVouchers(cache.getUserId(), Byte.parseByte(filter.Key), sort.Key);
    }

    /**
     * Builds a fresh SaleVoucherAdapter on every call, so any earlier selection state is dropped.
     * It also rewires the multi-choice and item-click listeners each time, and those listeners
     * read the adapter field, which always points at the newest adapter.
     */
    private void loadVouchers(long userId, byte status, String sort) throws Exception {
        // Variables
        List<EMobileSalesVoucher> vouchers;
        double total;

        // A null result is treated as an empty list, so the labels then show "0" and "0.0".
        vouchers = bal.listVoucher(userId, status, sort);

        if (vouchers == null)
            vouchers = new ArrayList<>();

        // Summary
        total = 0;

        // Plain double summation of Amount; for example, amounts 10.5 and 4.5 give count "2" and
        // total "15.0".
        for (EMobileSalesVoucher voucher : vouchers)
            total += voucher.Amount;

        lblCount.setText(String.valueOf(vouchers.size()));
        lblTotal.setText(String.valueOf(total));
        // Summary

        adapter = new SaleVoucherAdapter(this, lstVouchers, vouchers);
        lstVouchers.setAdapter(adapter);

        // In modal multiple-choice mode a long press starts an action mode; each check change is
        // mirrored into the adapter's own selection through toggleSelection.
        lstVouchers.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title uses the list view's checked count, while the adapter keeps its own
                // selection, which removeSelection clears when the mode ends.
                mode.setTitle(lstVouchers.getCheckedItemCount() + " items(s) selected");
                adapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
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
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            // Getting selected entities
                            selected = adapter.getSelectedIds();
                            // Getting selected entities

                            showConfirmBox("Are you sure to delete the selected Sales Voucher(s)?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        EMobileSalesVoucher voucher;

                                        // SparseBooleanArray keeps its keys in ascending order, so
                                        // walking from the end removes the highest positions first
                                        // and lower positions still point at the same rows. For
                                        // example, with rows 1 and 3 checked, row 3 goes first and
                                        // row 1 is unaffected; in ascending order the old row 3
                                        // would shift to position 2.
                                        for (int i = selected.size() - 1; i >= 0; i--) {
                                            if (selected.valueAt(i)) {
                                                // Getting selected item
                                                voucher = adapter.getItem(selected.keyAt(i));
                                                // Getting selected item

                                                // Deleting data
                                                adapter.remove(voucher);

                                                // The row leaves the adapter before the stored
                                                // record is deleted. If a delete throws, the loop
                                                // stops, rows already handled stay deleted, and the
                                                // error is shown.
                                                bal.deleteVoucher(cache.getUserId(), voucher.MID, voucher.CompanyID);
                                                // Deleting data
                                            }
                                        }

                                        showMessageToast("Sales Voucher(s) deleted successfully.");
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

                            // Ends the action mode, which runs onDestroyActionMode and clears the
                            // adapter selection.
                            mode.finish();
                            return true;
                        case R.id.sync:
                            // Getting selected entities
                            selected = adapter.getSelectedIds();
                            // Getting selected entities

                            new HttpAsyncTask(ListSaleVoucherActivity.this, 0).execute(new String[] {null, null, null});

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

        // A tap outside action mode opens the tapped voucher, unless openVoucher finds it locked.
        lstVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    EMobileSalesVoucher voucher;

                    // Getting selected item
                    voucher = adapter.getItem(position);
                    // Getting selected item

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
     * Runs on the background thread of a sync task and returns true unless the stored status ends
     * up as 1. A transport failure (HTTP status -1) is recorded as a temporary record with status
     * 1 and the HTTP message as the error. A body that cannot be parsed, or parses to null,
     * becomes a voucher with status 1 and the raw body as the error. In every path updateVoucher
     * stores the result before the method returns.
     */
    private boolean sendDataToServer(String url, SyncSaleVoucherRequest request) throws Exception {
        // Variables
        HttpResult httpResult;
        byte status;

        String auth;
        String data;
        SyncSaleVoucherResponse response;
        EMobileSalesVoucher voucher;
        EMobileSaleVoucherTemp temp;

        int timeOut;

        // The auth token is built from the voucher being sent, so each request carries its own
        // token.
        auth = buildAuthToken(request.SaleVoucher);
        data = serializeData(request);

        // The timeout is looked up for this exact URL, including the SyncSaleVoucher suffix.
        timeOut = Configuration.getTimeOut(this, url);

        httpResult = ServiceHelper.doHttpPost(this, timeOut, url, auth, data);

        // Error
        if (httpResult.Status == -1) {
            // Variables
            temp = new EMobileSaleVoucherTemp();
            temp.Status = 1;
            temp.Error = httpResult.Message;
            temp.MID = request.SaleVoucher.MID;
            // Variables

            // Synced Data
            updateVoucher(temp);
            // Synced Data

            status = temp.Status;
        }
        else {
            try {
                response = deserializeData(httpResult.Message, SyncSaleVoucherResponse.class);
                if (response == null)
                    throw new Exception(httpResult.Message);
            }
            catch (Exception ex) {
                voucher = new EMobileSalesVoucher();
                voucher.Status = 1;
                voucher.Error = httpResult.Message;
                voucher.MID = request.SaleVoucher.MID;

                response = new SyncSaleVoucherResponse();
                response.SaleVoucher = voucher;
            }

            // Synced Data
            updateVoucher(response.SaleVoucher);
            // Synced Data

            status = response.SaleVoucher.Status;
        }

        // Only status 1 counts as failure, the same value as the "Failed Sales" filter key; any
        // other status returned by the server counts as synced.
        return status != 1;
    }

    /**
     * Opens a separate SyncData for each call and destroys it in finally, so it is released even
     * when updateVoucher throws.
     */
    private void updateVoucher(EMobileVoucher voucher) throws Exception {
        SyncData bal = null;

        try {
            bal = new SyncData(this);
            bal.updateVoucher(voucher);
        }
        finally {
            if (bal != null)
                bal.destroy();
        }
    }

    /**
     * Handles an option from a row's own menu, given the menu item id and the row position; ids
     * other than error, sync and delete are ignored.
     */
    public void adapterItemMenuClick(int optionId, int position) {
        try {
            switch (optionId) {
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
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Shows the stored error only when the stored status is 1; for any other status nothing is
     * shown.
     */
    private void showError(int position) {
        // Variables
        EMobileSalesVoucher voucher;
        // Variables

        // Getting selected voucher
        voucher = adapter.getItem(position);
        // Getting selected voucher

        if (bal.getStatus(voucher.MID) == 1)
            showMessageBox(bal.getError(voucher.MID));
    }

    /**
     * Builds a one-entry selection so the sync tasks can read the position from the shared field.
     * Identifier 1 routes to HttpAsyncTaskForSyncing1, which reads only index 0.
     */
    private void syncVoucher(int position) {
        // Variables
        selected = new SparseBooleanArray();
        selected.put(position, true);
        // Variables

        new HttpAsyncTask(this, 1).execute(new String[] {null, null, null});
    }

    /**
     * The voucher is looked up before the dialog opens and held as final, so the confirm callback
     * acts on that same object.
     */
    private void deleteVoucher(final int position) {
        // Variables
        final EMobileSalesVoucher voucher;
        // Variables

        // Getting selected voucher
        voucher = adapter.getItem(position);
        // Getting selected voucher

        // Asking for confirmation
        showConfirmBox(String.format("Are you sure to delete the Sales Voucher \"MID-%s\"?", voucher.MID), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Deleting data
                    adapter.remove(voucher);
                    // As in the batch delete, the adapter row is removed before the stored record
                    // is deleted.
                    bal.deleteVoucher(cache.getUserId(), voucher.MID, voucher.CompanyID);
                    // Deleting data

                    showMessageToast(String.format("Sales Voucher\"MID-%s\" deleted successfully.", voucher.MID));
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
        // Asking for confirmation
    }

    /**
     * A lock value of 2 blocks opening with a message; any other lock value opens the editor with
     * the MID and FTE passed as string extras, FTE always "false".
     */
    private void openVoucher(long voucherMID) {
        // Variables
        Intent intent;
        // Variables

        if (bal.getLock(voucherMID) == 2) {
            showMessageBox(String.format("Sales Voucher \"MID-%s\" is getting synced. Please try opening later.", voucherMID));
        }
        else {
            // Opening page
            intent = new Intent(ListSaleVoucherActivity.this, EditSaleVoucherActivity.class);

            intent.putExtra("MID", String.valueOf(voucherMID));
            intent.putExtra("FTE", String.valueOf(false));

            navigateFromRightToLeft(intent, false);
            // Opening page
        }
    }

    /**
     * Reloads with whatever the two spinners currently show; a failure is logged and shown.
     */
    View.OnClickListener btnRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                loadVouchers();
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    AdapterView.OnItemSelectedListener spnFilterSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {
                loadVouchers();
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        // With nothing selected, the list is left as it is.
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Tests which data service answers, then chains to a sync task. The result Key holds the
     * working base URL, or "" on failure; Value holds the HttpResult when the server replied, or
     * null otherwise. The identifier set in the constructor picks the next task: 0 for the batch
     * and 1 for a single voucher.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        Context context;
        ProgressDialog progressDialog;
        int identifier = 0;

        public HttpAsyncTask(Context androidContext, int identifier) {
            context = androidContext;
            this.identifier = identifier;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Showing progress dialog
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            // The dialog cannot be cancelled, so the user is blocked until onPostExecute dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Showing progress dialog
        }

        /**
         * Tries the primary service (getDataService with true) first, and the fallback (false)
         * only when the primary's HTTP status is not 0. A reply whose code is
         * INVALID_IDENTIFIER_CODE or PROXY_TIMEOUT_CODE gives Key "" but keeps the HttpResult, so
         * onPostExecute can show the server's message.
         */
        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            // Variable
            EKeyValuePairEx response = null;
            HttpResult httpResult;

            String url;
            int timeOut;
            // Variable

            // Testing connection
            try {
                // Variables
                String data;

                // response is created before anything in the try that can throw, so the outer
                // catch can always fill it.
                response = new EKeyValuePairEx();
                // Variables

                // Preparing web service request
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                // Preparing web service request

                data = serializeData(request);
                // Testing the first data service
                url = Configuration.getDataService(ListSaleVoucherActivity.this, true);

                // The timeout is taken for the primary Test URL and reused for the fallback
                // request.
                timeOut = Configuration.getTimeOut(context, url + "/Test");

                httpResult = ServiceHelper.doHttpPost(context, timeOut, url + "/Test", null, data);

                // Status 0 is the only HTTP status treated as a reply worth parsing.
                if (httpResult.Status == 0) {
                    try {
                        // Response received
                        TestConnectionResponse webResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        // Response received

                        if (webResponse == null)
                            webResponse = new TestConnectionResponse();

                        if ((webResponse.Code == Constants.INVALID_IDENTIFIER_CODE) || (webResponse.Code == Constants.PROXY_TIMEOUT_CODE)) {
                            response.Key = "";
                            response.Value = httpResult;
                        }
                        else {
                            response.Key = url;
                            response.Value = httpResult;
                        }
                    }
                    catch (JSONException ignored) {
                        response.Key = "";
                        response.Value = null;
                    }
                }
                else {
                    // Falling back to the other data service
                    url = Configuration.getDataService(ListSaleVoucherActivity.this, false);

                    httpResult = ServiceHelper.doHttpPost(context, timeOut, url + "/Test", null, data);

                    if (httpResult.Status == 0) {
                        // Response received
                        TestConnectionResponse webResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        // Response received

                        if (webResponse == null)
                            webResponse = new TestConnectionResponse();

                        if ((webResponse.Code == Constants.INVALID_IDENTIFIER_CODE) || (webResponse.Code == Constants.PROXY_TIMEOUT_CODE)) {
                            response.Key = "";
                            response.Value = httpResult;
                        }
                        else {
                            response.Key = url;
                            response.Value = httpResult;
                        }
                    }
                    else {
                        response.Key = "";
                        response.Value = null;
                    }
                }
            } catch (Exception ex) {
                response.Key = "";
                response.Value = null;
            }
            // Testing connection

            return response;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx serviceDetail) {
            super.onPostExecute(serviceDetail);

            // Closing progress dialog
            if ((progressDialog != null) && (progressDialog.isShowing()))
                progressDialog.dismiss();
            // Closing progress dialog

            try {
                // Errors have occurred
                if (serviceDetail.Key.isEmpty()) {
                    if (serviceDetail.Value == null) {
                        showMessageBox("Could not connect to server.");
                    }
                    else {
                        // Variables
                        HttpResult result;
                        TestConnectionResponse response;
                        // Variables

                        // Reading the http error
                        result = (HttpResult)serviceDetail.Value;
                        // Reading the http error

                        // Response received
                        response = deserializeData(result.Message, TestConnectionResponse.class);
                        // Response received

                        if (response == null)
                            response = new TestConnectionResponse();

                        if (!response.Status && (response.Code== Constants.INVALID_IDENTIFIER_CODE)) {
                            throw new Exception(response.Message);
                        }
                        else if (!response.Status && (response.Code== Constants.PROXY_TIMEOUT_CODE)) {
                            throw new Exception(response.Message);
                        }
                    }
                }
                // No Errors have occurred
                else {
                    // serviceDetail.Key is the working base URL; the sync tasks receive it as
                    // params[0] and append "/SyncSaleVoucher".
                    switch (identifier) {
                        case 0:
                            // Syncing data
                            new HttpAsyncTaskForSyncing(ListSaleVoucherActivity.this).execute(new String[]{serviceDetail.Key, null, null});
                            break;
                        case 1:
                            // Syncing data
                            new HttpAsyncTaskForSyncing1(ListSaleVoucherActivity.this).execute(new String[]{serviceDetail.Key, null, null});
                            break;
                    }
                }
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Syncs every checked position in selected. The result Key is the number of entries as a
     * string, and Value is the number that sendDataToServer reported as synced.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForSyncing(Context androidContext) {
            context = androidContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Showing progress dialog
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Showing progress dialog
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            // Variable
            EKeyValuePair response = null;
            SyncData bal;
            // Variable

            // Syncing entity
            bal = new SyncData(ListSaleVoucherActivity.this);

            // A failure on one voucher is logged and not counted, and the loop moves on to the
            // next entry.
            int synced = 0;

            for (int i = selected.size() - 1; i >= 0; i--) {
                if (selected.valueAt(i)) {
                    try {
                        // Variables
                        EMobileSalesVoucher voucher, vch;
                        SyncSaleVoucherRequest request;
                        // Variables

                        // Getting selected item
                        vch = adapter.getItem(selected.keyAt(i));
                        // Getting selected item

                        // Getting voucher
                        voucher = (EMobileSalesVoucher)bal.getVoucher(vch.MID);
                        // Getting voucher

                        // Preparing data
                        request = new SyncSaleVoucherRequest();
                        request.UserID = voucher.UserID;
                        request.SaleVoucher = voucher;
                        // Preparing data

                        // Synced Data
                        boolean status = sendDataToServer(params[0] + "/SyncSaleVoucher", request);

                        if (status)
                            synced++;
                        // Synced Data
                    }
                    catch (Exception ex) {
                        LogHelper.writeLog(ex);
                    }
                }
            }

            // selected.size() counts every entry, checked or not. For example, three entries with
            // two synced gives Key "3" and Value 2, so the outcome is reported as synced with
            // errors.
            response = new EKeyValuePair(String.valueOf(selected.size()), synced);
            // Syncing entity

            bal.destroy();

            return response;
        }

        @Override
        protected void onPostExecute(EKeyValuePair objectEKeyValuePair) {
            super.onPostExecute(objectEKeyValuePair);

            // Closing progress dialog
            if ((progressDialog != null) && (progressDialog.isShowing()))
                progressDialog.dismiss();
            // Closing progress dialog

            try {
                // Equal counts give the success message, and anything else gives the errors
                // message; either way the list is reloaded so rows appear under their new status.
                int total = Integer.parseInt(objectEKeyValuePair.Key);
                int synced = Integer.parseInt(objectEKeyValuePair.Value.toString());

                if (total == synced)
                    showMessageBox("Sales Voucher(s) synced successfully.");
                else
                    showMessageBox("Sales Voucher(s) synced but with errors.");

                // Reloading all vouchers
                loadVouchers();
                // Reloading all vouchers
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Syncs the single position that syncVoucher put at index 0 of selected. The result is null if
     * that entry is false or the sync throws; otherwise Key is the MID as a string and Value is
     * the Boolean result of sendDataToServer.
     */
    class HttpAsyncTaskForSyncing1 extends AsyncTask<String, Void, EKeyValuePair> {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForSyncing1(Context androidContext) {
            context = androidContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Showing progress dialog
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Showing progress dialog
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            // Variable
            EKeyValuePair response = null;
            SyncData bal;

            boolean status = false;
            // Variable

            // Syncing entity
            bal = new SyncData(ListSaleVoucherActivity.this);

            // Only index 0 is read, matching the one-entry array built by syncVoucher.
            if (selected.valueAt(0)) {
                try {
                    // Variables
                    EMobileSalesVoucher voucher, vch;
                    SyncSaleVoucherRequest request;
                    // Variables

                    // Getting selected item
                    vch = adapter.getItem(selected.keyAt(0));
                    // Getting selected item

                    // Getting voucher
                    voucher = (EMobileSalesVoucher)bal.getVoucher(vch.MID);
                    // Getting voucher

                    // Preparing data
                    request = new SyncSaleVoucherRequest();
                    request.UserID = voucher.UserID;
                    request.SaleVoucher = voucher;
                    // Preparing data

                    // Synced Data
                    status = sendDataToServer(params[0] + "/SyncSaleVoucher", request);
                    // Synced Data

                    response = new EKeyValuePair(String.valueOf(vch.MID), status);
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                }
            }
            // Syncing entity

            bal.destroy();

            return response;
        }

        @Override
        protected void onPostExecute(EKeyValuePair objectEKeyValuePair) {
            super.onPostExecute(objectEKeyValuePair);

            // Closing progress dialog
            if ((progressDialog != null) && (progressDialog.isShowing()))
                progressDialog.dismiss();
            // Closing progress dialog

            try {
                // A null result means the sync did not complete, so a generic failure is shown.
                if (objectEKeyValuePair == null) {
                    showMessageBox("Could not perform the operation.");
                }
                else {
                    // Variables
                    Object status = objectEKeyValuePair.Value;
                    EKeyValuePair filter;
                    // Variables

                    filter = (EKeyValuePair) spnFilter.getSelectedItem();

                    // The row is removed or kept according to the current filter, matching the
                    // status that sendDataToServer stored. On success the row leaves the New (0)
                    // and Failed (1) views and stays in Synced (2). On failure, status 1 is
                    // stored, so the row stays in Failed (1) and leaves New (0) and Synced (2).
                    // For example, a failed retry in the Failed Sales view keeps the row.
                    if ((Boolean)status == true) {
                        showMessageBox(String.format("Sales Voucher \"MID-%s\" synced successfully.", objectEKeyValuePair.Key));

                        // Reloading data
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
                        // Reloading data
                    }
                    else {
                        // The failure message carries only the MID; the stored error text can be
                        // read later from the row's error option.
                        showMessageBox(String.format("Sales Voucher \"MID-%s\" could not be synced.", objectEKeyValuePair.Key));

                        // Reloading data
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
                        // Reloading data
                    }
                }
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
