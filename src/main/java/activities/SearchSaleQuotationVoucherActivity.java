/*
 * Lets the user search stored sale quotations by a text filter, then open, delete or sync them
 * with a server, singly or as a multi-selection. A search button fills the list through
 * loadVouchers, which rebuilds the adapter and the contextual action bar handlers on each run. A
 * sync always runs in two stages: HttpAsyncTask first probes the primary data service, falling
 * back to the secondary one, and only on a usable address starts HttpAsyncTaskForSyncing (bulk) or
 * HttpAsyncTaskForSyncing1 (one item). Both sync tasks read list positions from the shared
 * selected field, which must be set before the probe is started, and push each voucher through
 * sendDataToServer.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import business.Configuration;
import business.MobileSaleQuotationVoucher;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.EditTextEx;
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

public class SearchSaleQuotationVoucherActivity extends ActivityBase {
    /**
     * Probes a data service with a Test request and hands the working address to the right sync
     * task; identifier 0 starts the bulk sync task, identifier 1 starts the single-item sync task,
     * and any other value starts nothing.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog progressDialog;
        Context context;
        int identifier = 0;

        public HttpAsyncTask(Context context, int identifier) {
            this.context = context;
            this.identifier = identifier;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            // Result contract: Key is the reachable service address, or "" when none is usable;
            // Value is the HttpResult, or null when nothing could be parsed or reached.
            EKeyValuePairEx kvpProperties = null;

            try {
                kvpProperties = new EKeyValuePairEx();

                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String serializedData = serializeData(request);
                String serviceAddress = Configuration.getDataService(SearchSaleQuotationVoucherActivity.this, true);
                int timeOut = Configuration.getTimeOut(context, serviceAddress + "/Test");

                HttpResult result = ServiceHelper.doHttpPost(context, timeOut, new String[] { serviceAddress + "/Test", null, serializedData });

                // Status 0 means the primary service answered; any other status falls through to
                // the secondary service below.
                if (result.Status == 0) {
                    try {
                        TestConnectionResponse testConnectionResponse = deserializeData(result.Message, TestConnectionResponse.class);

                        // A null parse is replaced by a default response so the code checks below
                        // still run without a null check.
                        if (testConnectionResponse == null)
                            testConnectionResponse = new TestConnectionResponse();

                        // An invalid console identifier or a proxy timeout counts as unusable even
                        // though the server replied, so Key stays "" but the result is kept for
                        // onPostExecute to report.
                        if (testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            kvpProperties.Key = "";
                            kvpProperties.Value = result;
                        } else {
                            kvpProperties.Key = serviceAddress;
                            kvpProperties.Value = result;
                        }
                    }
                    catch (JSONException e) {
                        // Unparseable primary reply: treated like no connection, and the secondary
                        // service is not tried in this case.
                        kvpProperties.Key = "";
                        kvpProperties.Value = null;
                    }
                } else {
                    // Try from secondary service.
                    serviceAddress = Configuration.getDataService(SearchSaleQuotationVoucherActivity.this, false);
                    HttpResult resultFromSecondaryService = ServiceHelper.doHttpPost(context, timeOut, new String[] { serviceAddress + "/Test", null, serializedData });

                    if (resultFromSecondaryService.Status == 0) {
                        // Unlike the primary branch, a parse failure here has no inner catch; it
                        // reaches the outer catch, which yields Key "" and Value null.
                        TestConnectionResponse testConnectionResponse = deserializeData(resultFromSecondaryService.Message, TestConnectionResponse.class);

                        if (testConnectionResponse == null)
                            testConnectionResponse = new TestConnectionResponse();

                        if (testConnectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || testConnectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            kvpProperties.Key = "";
                            kvpProperties.Value = resultFromSecondaryService;
                        } else {
                            kvpProperties.Key = serviceAddress;
                            kvpProperties.Value = resultFromSecondaryService;
                        }
                    } else {
                        kvpProperties.Key = "";
                        kvpProperties.Value = null;
                    }
                }
            }
            catch (Exception ex) {
                // Every failure ends as ("", null), which onPostExecute reports as "Could not
                // connect to server."
                kvpProperties.Key = "";
                kvpProperties.Value = null;
            }

            return kvpProperties;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx kvp) {
            super.onPostExecute(kvp);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                // Three outcomes: no address and no result gives a plain connection error; no
                // address with a result gives the server's own message; a non-empty address starts
                // the sync task chosen by identifier.
                if (kvp.Key.isEmpty()) {
                    if (kvp.Value == null)
                        showMessageBox("Could not connect to server.");
                    else {
                        HttpResult result = (HttpResult) kvp.Value;
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);

                        if (response == null)
                            response = new TestConnectionResponse();

                        // Throwing routes the server's message into the catch below, which logs it
                        // and shows it. A response whose Status is true, or whose code is neither
                        // of these two, shows nothing.
                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE)
                            throw new Exception(response.Message);
                        else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE)
                            throw new Exception(response.Message);
                    }
                } else {
                    if (identifier == 0)
                        new HttpAsyncTaskForSyncing(SearchSaleQuotationVoucherActivity.this).execute(new String[] { kvp.Key, null, null });
                    else if (identifier == 1)
                        new HttpAsyncTaskForSyncing1(SearchSaleQuotationVoucherActivity.this).execute(new String[] { kvp.Key, null, null });
                }
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Syncs every checked entry of selected in one background pass and reports how many succeeded.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForSyncing(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            EKeyValuePair kvpProperties = null;
            EMobileSaleQuotationVoucher voucher;
            // The SyncData instance is used only to load each voucher by MID and is released after
            // the loop.
            SyncData dal = new SyncData(SearchSaleQuotationVoucherActivity.this);
            int successCount = 0;

            // Keys of selected are adapter positions; entries whose value is false are skipped but
            // still count in selected.size().
            for (int i = selected.size() - 1; i >= 0; i--) {
                if (!selected.valueAt(i))
                    continue;

                try {
                    EMobileSaleQuotationVoucher item = adapter.getItem(selected.keyAt(i));
                    // The adapter item supplies only the MID; the full voucher sent to the server
                    // is read from SyncData.
                    voucher = (EMobileSaleQuotationVoucher) dal.getVoucher(item.MID);

                    SyncSaleQuotationVoucherRequest request = new SyncSaleQuotationVoucherRequest();
                    request.UserID = voucher.UserID;
                    request.SaleQuotationVoucher = voucher;

                    if (sendDataToServer(params[0] + "/SyncSaleQuotationVoucher", request))
                        ++successCount;
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                }
            }

            dal.destroy();

            // Key is the number of entries in selected and Value the success count, e.g. three
            // entries with two successes gives ("3", 2).
            kvpProperties = new EKeyValuePair(String.valueOf(selected.size()), successCount);
            return kvpProperties;
        }

        @Override
        protected void onPostExecute(EKeyValuePair kvp) {
            super.onPostExecute(kvp);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                // Both parts are compared as integers; ("3", 2) from the example above shows the
                // partial-failure message.
                if (Integer.parseInt(kvp.Key) == Integer.parseInt(kvp.Value.toString()))
                    showMessageBox("Selected Sale Quotations synced successfully.");
                else
                    showMessageBox("Some of the selected Sale Quotations could not be synced.");

                // Reloads with the current filter so the rows show the statuses written by
                // sendDataToServer; an empty filter leaves the list as it is.
                loadVouchers();
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Syncs only the voucher at index 0 of selected, which syncVoucher fills with a single
     * position.
     */
    class HttpAsyncTaskForSyncing1 extends AsyncTask<String, Void, EKeyValuePair> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForSyncing1(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            EKeyValuePair kvpProperties = null;
            EMobileSaleQuotationVoucher voucher;
            SyncData dal = new SyncData(SearchSaleQuotationVoucherActivity.this);

            // An unchecked entry returns null without syncing, which onPostExecute reports as a
            // failed operation.
            if (!selected.valueAt(0)) {
                dal.destroy();
                return kvpProperties;
            }

            try {
                EMobileSaleQuotationVoucher item = adapter.getItem(selected.keyAt(0));
                voucher = (EMobileSaleQuotationVoucher) dal.getVoucher(item.MID);

                SyncSaleQuotationVoucherRequest request = new SyncSaleQuotationVoucherRequest();
                request.UserID = voucher.UserID;
                request.SaleQuotationVoucher = voucher;

                boolean result = sendDataToServer(params[0] + "/SyncSaleQuotationVoucher", request);

                // Key is the voucher's MID as text and Value is the boolean from sendDataToServer.
                kvpProperties = new EKeyValuePair(String.valueOf(item.MID), result);
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
            }
            finally {
                // The finally block releases the SyncData instance on success and on exception
                // alike.
                dal.destroy();
            }

            return kvpProperties;
        }

        @Override
        protected void onPostExecute(EKeyValuePair kvp) {
            super.onPostExecute(kvp);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                // A null result means either an unchecked entry or an exception in doInBackground.
                if (kvp == null)
                    showMessageBox("Could not perform the operation.");
                else if ((boolean) kvp.Value)
                    showMessageBox(String.format("Sale Quotation \"MID-%s\" synced successfully.", kvp.Key));
                else
                    showMessageBox(String.format("Sale Quotation \"MID-%s\" could not be synced.", kvp.Key));
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Created once in loadData during onCreate and released in onDestroy; it serves searching,
     * deleting and the status, error and lock lookups.
     */
    MobileSaleQuotationVoucher bal;

    EditTextEx txtFilter;
    ImageView btnSearch;
    ListViewEx lstVouchers;
    SaleQuotationVoucherAdapter adapter;
    /**
     * Adapter positions mapped to checked state, shared between the action handlers and the sync
     * tasks; it must be set before a sync or delete reads it.
     */
    SparseBooleanArray selected;

    View.OnClickListener btnSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // Search is the only trigger for filling the list; nothing is listed after
                // onCreate until it is pressed.
                loadVouchers();
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            // The null check covers an onCreate that failed before loadData could create bal.
            if (bal != null)
                bal.destroy();
        } catch (Exception ex) {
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
            super.onCreate(savedInstanceState, R.layout.inv_search_sale_quotation_voucher_screen);

            // The ad unit resource is the one named for sale orders and is used here as it stands.
            loadAds(findViewById(R.id.adContainer), R.string.search_sale_order_voucher_ad_unit_id, AdSize.SMART_BANNER);

            txtFilter = (EditTextEx) findViewById(R.id.txtFilter);
            btnSearch = (ImageView) findViewById(R.id.btnSearch);
            lstVouchers = (ListViewEx) findViewById(R.id.lstVouchers);

            btnSearch.setOnClickListener(btnSearchClickListener);

            // The list is not filled here; loadVouchers needs a filter from the search box.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        bal = new MobileSaleQuotationVoucher(SearchSaleQuotationVoucherActivity.this);
    }

    private void loadVouchers() throws Exception {
        String filter = txtFilter.getText().toString();

        // An empty filter returns early and leaves the current adapter and list unchanged.
        if (filter == null || filter.isEmpty())
            return;

        loadVouchers(cache.getUserId(), filter);
    }

    private void loadVouchers(long userId, String filter) throws Exception {
        // A null result is turned into an empty list so the adapter always gets a non-null
        // collection.
        List<EMobileSaleQuotationVoucher> vouchers = bal.searchVoucher(userId, filter);

        if (vouchers == null)
            vouchers = new ArrayList<EMobileSaleQuotationVoucher>();

        // Each search replaces the adapter and re-registers all list listeners, so older
        // selections do not carry over.
        adapter = new SaleQuotationVoucherAdapter(this, lstVouchers, vouchers);
        lstVouchers.setAdapter(adapter);
        // Modal multiple choice starts the contextual action bar on a long press and routes checks
        // to the listener below.
        lstVouchers.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                int checkedCount = lstVouchers.getCheckedItemCount();

                // Set the CAB title according to total checked items
                mode.setTitle(checkedCount + " items(s) selected");

                // Toggle the item's selection in the adapter
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            // The selected positions are captured before mode.finish, whose
                            // onDestroyActionMode clears the adapter's selection.
                            selected = adapter.getSelectedIds();

                            showConfirmBox(
                                    "Are you sure to delete the selected Sale Quotations?",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            try {
                                                // Walking from the highest index down removes later
                                                // positions first, so the lower positions still to
                                                // be read keep pointing at the same rows.
                                                for (int i = selected.size() - 1; i >= 0; i--) {
                                                    if (selected.valueAt(i)) {
                                                        EMobileSaleQuotationVoucher model = adapter.getItem(selected.keyAt(i));
                                                        adapter.remove(model);
                                                        // The row leaves the adapter before the stored
                                                        // voucher is deleted; if the delete throws, the row
                                                        // is already gone from the list.
                                                        bal.deleteVoucher(cache.getUserId(), model.MID, model.CompanyID);
                                                    }
                                                }

                                                showMessageToast("Selected Sale Quotations deleted successfully.");
                                            }
                                            catch (Exception ex) {
                                                LogHelper.writeLog(ex);
                                                showMessageBox(ex.getMessage());
                                            }
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            // Close CAB
                            mode.finish();
                            return true;
                        case R.id.sync:
                            selected = adapter.getSelectedIds();

                            // Identifier 0 makes the probe continue into the bulk sync task; the
                            // null parameters are not read by the probe.
                            new HttpAsyncTask(SearchSaleQuotationVoucherActivity.this, 0).execute(new String[] { null, null, null });

                            // Close CAB
                            mode.finish();
                            return true;
                        default:
                            return false;
                    }
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }

                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.voucher_list_action_menu, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Called when the user exits the action mode
                adapter.removeSelection();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu inflated in onCreateActionMode
                // needs no update.
                return false;
            }
        });
        // We also register for onItemClick
        lstVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                try {
                    EMobileSaleQuotationVoucher item = adapter.getItem(position);
                    openVoucher(item.MID);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Posts one voucher with an auth token built from it, writes the resulting status back to
     * local storage, and returns true only when the stored status is not 1.
     */
    private boolean sendDataToServer(String dataService, SyncSaleQuotationVoucherRequest request) throws Exception {
        String authToken = buildAuthToken(request.SaleQuotationVoucher);
        String serializedData = serializeData(request);
        int timeOut = Configuration.getTimeOut(SearchSaleQuotationVoucherActivity.this, dataService);
        HttpResult result = ServiceHelper.doHttpPost(SearchSaleQuotationVoucherActivity.this, timeOut, new String[] { dataService, authToken, serializedData });
        SyncSaleQuotationVoucherResponse response;

        if (result.Status == -1) {
            EMobileSaleQuotationVoucher failedVoucher = new EMobileSaleQuotationVoucher();
            failedVoucher.Status = 1;
            failedVoucher.Error = result.Message;
            failedVoucher.MID = request.SaleQuotationVoucher.MID;
            updateVoucher(failedVoucher);

            if (failedVoucher.Status == 1)
                return false;
        }
        else {
            // A reply that does not parse, or parses to null, gets a substitute failure voucher
            // with status 1 and the raw reply as its error, so the code below has one path.
            try {
                response = deserializeData(result.Message, SyncSaleQuotationVoucherResponse.class);
                if (response == null)
                    throw new Exception(result.Message);
            }
            catch (Exception ex) {
                EMobileSaleQuotationVoucher failedVoucher = new EMobileSaleQuotationVoucher();
                failedVoucher.Status = 1;
                failedVoucher.Error = result.Message;
                failedVoucher.MID = request.SaleQuotationVoucher.MID;
                response = new SyncSaleQuotationVoucherResponse();
                response.SaleQuotationVoucher = failedVoucher;
            }

            // The voucher returned by the server is what gets stored locally, so its Status
            // decides the result: 1 returns false and any other value returns true.
            updateVoucher(response.SaleQuotationVoucher);

            if (response.SaleQuotationVoucher.Status == 1)
                return false;
        }

        return true;
    }

    /**
     * Opens its own SyncData for each update and releases it in finally, even when updateVoucher
     * throws.
     */
    private void updateVoucher(EMobileVoucher model) throws Exception {
        SyncData dal = null;

        try {
            dal = new SyncData(SearchSaleQuotationVoucherActivity.this);
            dal.updateVoucher(model);
        } finally {
            if (dal != null)
                dal.destroy();
        }
    }

    /**
     * Entry point for the per-row menu, which passes a menu id and the row position; ids other
     * than error, sync and delete are ignored.
     */
    public void adapterItemMenuClick(int id, int menuPosition) {
        try {
            switch (id) {
                case R.id.error:
                    showError(menuPosition);
                    break;
                case R.id.sync:
                    syncVoucher(menuPosition);
                    break;
                case R.id.delete:
                    deleteVoucher(menuPosition);
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void showError(int position) {
        EMobileSaleQuotationVoucher item = adapter.getItem(position);
        long mid = item.MID;

        // The stored error is shown only when the voucher's status is 1, the failed state set by
        // sendDataToServer.
        if (bal.getStatus(mid) == 1)
            showMessageBox(bal.getError(mid));
    }

    private void syncVoucher(int position) {
        // A fresh one-entry array replaces any earlier selection, so HttpAsyncTaskForSyncing1
        // reads this position at index 0.
        selected = new SparseBooleanArray();
        selected.put(position, true);

        // Identifier 1 makes the probe continue into the single-item sync task.
        new HttpAsyncTask(SearchSaleQuotationVoucherActivity.this, 1).execute(new String[] { null, null, null });
    }

    private void deleteVoucher(int position) {
        // Captured as final so the confirm handler deletes this voucher even if the list changes
        // before the user answers.
        final EMobileSaleQuotationVoucher voucher = adapter.getItem(position);

        showConfirmBox(
                String.format("Are you sure to delete the Sale Quotation \"MID-%s\"?", voucher.MID),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            adapter.remove(voucher);
                            bal.deleteVoucher(cache.getUserId(), voucher.MID, voucher.CompanyID);
                            showMessageToast(String.format("Sale Quotation \"MID-%s\" deleted successfully.", voucher.MID));
                        }
                        catch (Exception ex) {
                            LogHelper.writeLog(ex);
                            showMessageBox(ex.getMessage());
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
    }

    private void openVoucher(long mid) {
        // A lock value of 2 marks a voucher being synced, and opening it is refused until that
        // ends.
        if (bal.getLock(mid) == 2) {
            showMessageBox(String.format("Sale Quotation \"MID-%s\" is getting synced. Please try opening later.", mid));
        }
        else {
            Intent intent = new Intent(SearchSaleQuotationVoucherActivity.this, EditSaleQuotationVoucherActivity.class);
            // Both extras are passed as strings, MID as its number and FTE as "false".
            intent.putExtra("MID", String.valueOf(mid));
            intent.putExtra("FTE", String.valueOf(false));
            navigateFromRightToLeft(intent, false);
        }
    }
}
