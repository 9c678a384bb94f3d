/*
 * Searches locally stored sale order vouchers by an entered number, lists them, and lets the user
 * open, delete or send them to a server. A search runs only for a non-empty filter and builds a
 * new adapter each time. The list offers multi-select delete and sync actions, and per-row menu
 * actions arrive through adapterItemMenuClick. Syncing has two stages: HttpAsyncTask posts a test
 * request to the primary data service, or to the secondary one if the primary's status is not 0,
 * then hands the reachable service address to a bulk (identifier 0) or single-item (identifier 1)
 * sync task. Both sync tasks read the shared `selected` field, which must be filled before the
 * test task starts, and each voucher's result is written back locally through updateVoucher.
 */
package activities;

import adapters.SaleOrderVoucherAdapter;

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
import business.MobileSaleOrderVoucher;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.EditTextEx;
import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileSaleOrderVoucher;
import entities.EMobileVoucher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncSaleOrderVoucherRequest;
import requests.TestConnectionRequest;

import responses.SyncSaleOrderVoucherResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

public class SearchSaleOrderVoucherActivity extends ActivityBase {

    ImageView btnSearch;

    ListViewEx lstVouchers;

    EditTextEx txtFilter;

    /**
     * Created by loadData during onCreate and released in onDestroy; used for search, delete,
     * status, error and lock lookups.
     */
    MobileSaleOrderVoucher bal;
    /**
     * Keys are list positions and values are checked flags. It is filled by the action mode or by
     * syncVoucher and later read on the background thread of the sync tasks.
     */
    SparseBooleanArray selected;
    /**
     * Replaced on every search, so selections and positions always refer to the latest result
     * list.
     */
    SaleOrderVoucherAdapter adapter;

    View.OnClickListener btnSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // Does nothing when the filter is empty, leaving the previous results on screen.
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
            // Guarded because onCreate can fail before loadData runs, leaving bal null.
            if(bal != null) bal.destroy();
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
            super.onCreate(savedInstanceState, R.layout.inv_search_sale_order_voucher_screen);
            super.loadAds(findViewById(R.id.adContainer), R.string.search_sale_order_voucher_ad_unit_id, AdSize.SMART_BANNER);
            txtFilter = (EditTextEx) findViewById(R.id.txtFilter);
            btnSearch = (ImageView) findViewById(R.id.btnSearch);
            btnSearch.setOnClickListener(btnSearchClickListener);
            lstVouchers = (ListViewEx) findViewById(R.id.lstVouchers);
            // Runs after all view lookups, so if any lookup throws, bal stays unset.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        bal = new MobileSaleOrderVoucher(this);
    }

    private void loadVouchers() throws Exception {
        String SONumber = txtFilter.getText().toString();
        // An empty filter skips the search entirely rather than listing every voucher.
        if (SONumber != null && !SONumber.isEmpty()) {
            loadVouchers(cache.getUserId(), SONumber);
        }
    }

    private void loadVouchers(long userId, String SONumber) throws Exception {
        // A null result becomes an empty list, so the adapter always receives a list and a search
        // with no matches clears the screen.
        List<EMobileSaleOrderVoucher> SOVouchers = bal.searchVoucher(userId, SONumber);
        if (SOVouchers == null) SOVouchers = new ArrayList<EMobileSaleOrderVoucher>();

        adapter = new SaleOrderVoucherAdapter(this, lstVouchers, SOVouchers);
        lstVouchers.setAdapter(adapter);
        // Modal multiple choice starts an action mode on long press; the adapter keeps its own
        // selection in step through toggleSelection.
        lstVouchers.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The checked count already includes this change, so the title shows the new
                // total.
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
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            // The selection is captured here because the action mode is finished
                            // right after the dialog is shown, not after the user answers, and
                            // finishing it clears the adapter's selection.
                            selected = adapter.getSelectedIds();
                            showConfirmBox("Are you sure to delete the selected Sales Order(s)?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Positions are walked from highest to lowest so each
                                        // removal leaves earlier positions pointing at the same
                                        // items. For example, with positions 1 and 3 selected,
                                        // removing 3 first keeps position 1 valid; going upward,
                                        // removing 1 would shift the old item 3 to position 2.
                                        for (int i = (selected.size() - 1); i >= 0; i--) {
                                            if (selected.valueAt(i)) {
                                                EMobileSaleOrderVoucher item = adapter.getItem(selected.keyAt(i));

                                                adapter.remove(item);
                                                // The row is removed from the adapter before the
                                                // stored record is deleted, so a failed delete still
                                                // hides the row until the next search.
                                                bal.deleteVoucher(cache.getUserId(), item.MID, item.CompanyID);
                                            }
                                        }
                                        showMessageToast("Sales Order(s) deleted successfully.");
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
                            mode.finish();
                            return true;
                        case R.id.sync:
                            selected = adapter.getSelectedIds();
                            // Identifier 0 chooses the bulk sync task once the connection test
                            // succeeds; the service address comes from that test, so no parameters
                            // are passed here.
                            new HttpAsyncTask(SearchSaleOrderVoucherActivity.this, 0).execute(null, null, null);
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

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs whenever the action mode ends, including right after delete or sync,
                // clearing the adapter's selection.
                adapter.removeSelection();
            }
        });
        lstVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    EMobileSaleOrderVoucher item = adapter.getItem(position);
                    openVoucher(item.MID);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Returns true only when the voucher that comes back has a status other than 1. An HTTP status
     * of -1, an unreadable body or a null parse all build a failed voucher with status 1 and the
     * raw message as its error, and that is stored so showError can display it later.
     */
    private boolean sendDataToServer(String url, SyncSaleOrderVoucherRequest request) throws Exception {
        String authToken = buildAuthToken(request.SaleOrderVoucher);
        String requestData = serializeData(request);
        // The array holds the URL, the auth token built from the voucher, and the serialized body,
        // in that order.
        HttpResult result = ServiceHelper.doHttpPost(this, Configuration.getTimeOut(this, url), new String[]{url, authToken, requestData});
        if (result.Status != -1) {
            SyncSaleOrderVoucherResponse response;

            try {
                response = deserializeData(result.Message, SyncSaleOrderVoucherResponse.class);
                if (response == null)
                    throw new Exception(result.Message);
            } catch (Exception ex) {
                // unreadable response is recorded as a failed sync
                EMobileSaleOrderVoucher SO = new EMobileSaleOrderVoucher();
                SO.Status = 1;
                SO.Error = result.Message;
                SO.MID = request.SaleOrderVoucher.MID;

                response = new SyncSaleOrderVoucherResponse();
                response.SaleOrderVoucher = SO;
            }

            // Whatever the server returned, or the failure record built above, replaces the local
            // voucher's sync state.
            updateVoucher(response.SaleOrderVoucher);
            return response.SaleOrderVoucher.Status != 1;
        } else {
            EMobileSaleOrderVoucher SO = new EMobileSaleOrderVoucher();
            SO.Status = 1;
            SO.Error = result.Message;
            SO.MID = request.SaleOrderVoucher.MID;

            updateVoucher(SO);
            return SO.Status != 1;
        }
    }

    /**
     * Opens a fresh SyncData for each call and always destroys it in finally, even when the update
     * throws; the exception still reaches the caller.
     */
    private void updateVoucher(EMobileVoucher voucher) throws Exception {
        SyncData syncData = null;
        try {
            syncData = new SyncData(this);
            syncData.updateVoucher(voucher);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (syncData != null) syncData.destroy();
        }
    }

    /**
     * Invoked from the adapter's per-row menu; position is the row's index in the current adapter.
     */
    public void adapterItemMenuClick(int id, int position) {
        try {
            switch (id) {
                case R.id.sync:
                    syncVoucher(position);
                    break;
                case R.id.error:
                    showError(position);
                    break;
                case R.id.delete:
                    deleteVoucher(position);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void showError(int position) {
        EMobileSaleOrderVoucher item = adapter.getItem(position);

        // An error is shown only when the stored status is 1; for any other status nothing
        // happens.
        int status = bal.getStatus(item.MID);
        if (status == 1) {
            showMessageBox(bal.getError(item.MID));
        }
    }

    private void syncVoucher(int position) {
        // Replaces any earlier selection with a single checked entry at this position; identifier
        // 1 then chooses the single-item sync task.
        selected = new SparseBooleanArray();
        selected.put(position, true);

        new HttpAsyncTask(SearchSaleOrderVoucherActivity.this, 1).execute(null, null, null);
    }

    private void deleteVoucher(int position) {
        // Final so the confirm listener can reach it after this method returns.
        final EMobileSaleOrderVoucher voucher = adapter.getItem(position);

        showConfirmBox(String.format("Are you sure to delete the Sales Order \"MID-%s\"?", voucher.MID), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    adapter.remove(voucher);
                    bal.deleteVoucher(cache.getUserId(), voucher.MID, voucher.CompanyID);
                    showMessageToast(String.format("Sales Order \"MID-%s\" deleted successfully.", voucher.MID));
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
    }

    private void openVoucher(long mid) {
        // A lock value of 2 blocks opening while a sync is running; any other value opens the
        // editor.
        int lock = bal.getLock(mid);
        if (lock == 2) {
            showMessageBox(String.format("Sales Order \"MID-%s\" is getting synced. Please try opening later.", mid));
        } else {
            Intent intent = new Intent(SearchSaleOrderVoucherActivity.this, EditSaleOrderVoucherActivity.class);
            // Both extras are passed as strings, so the editor receives the MID as text and FTE as
            // "false".
            intent.putExtra("MID", String.valueOf(mid));
            intent.putExtra("FTE", String.valueOf(false));
            navigateFromRightToLeft(intent, false);
        }
    }

    /**
     * Tests which data service is reachable and reports the outcome as a key/value pair. The Key
     * is the service address when it answered with any code other than invalid identifier or proxy
     * timeout. The Key is empty with the HttpResult as Value when the server answered with one of
     * those two codes. The Key is empty with a null Value when no service was reachable or the
     * reply could not be read.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog progressDialog = null;
        /**
         * 0 leads to the bulk sync task and 1 to the single-item task; any other value runs no
         * sync.
         */
        int identifier = 0;
        Context context;

        public HttpAsyncTask(Context context, int identifier) {
            this.context = context;
            this.identifier = identifier;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            // The dialog cannot be dismissed, so the screen stays blocked until onPostExecute
            // closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... urls) {
            EKeyValuePairEx result = null;
            try {
                result = new EKeyValuePairEx();
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String data = serializeData(request);

                // true selects the primary data service; the fallback below passes false for the
                // secondary.
                String service = Configuration.getDataService(SearchSaleOrderVoucherActivity.this, true);
                // The timeout is worked out once from the primary test URL and reused for the
                // secondary attempt.
                int dataServiceTimeOut = Configuration.getTimeOut(context, service + "/Test");
                // The token slot is null, so the test request is sent without authentication.
                HttpResult httpResult = ServiceHelper.doHttpPost(context, dataServiceTimeOut, new String[]{service + "/Test", null, data});

                if (httpResult.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = service;
                            result.Value = httpResult;
                        }
                    } catch (JSONException ex) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    // fall back to the secondary data service
                    service = Configuration.getDataService(SearchSaleOrderVoucherActivity.this, false);
                    httpResult = ServiceHelper.doHttpPost(context, dataServiceTimeOut, new String[]{service + "/Test", null, data});

                    // On this path a parse exception falls to the outer catch, which also reports
                    // the service as unreachable.
                    if (httpResult.Status == 0) {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = service;
                            result.Value = httpResult;
                        }
                    } else {
                        result.Key = "";
                        result.Value = null;
                    }
                }
            }
            catch(Exception ex) {
                // Any failure during the test, including serialization, is reported as
                // unreachable.
                result.Key = "";
                result.Value = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // An empty Key means no usable service, and Value tells apart no answer from a
                // rejected answer.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) result.Value;
                        // The stored reply is parsed again so its message can be shown; a
                        // rejection is thrown and surfaces through the catch below.
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();

                        // A reply whose Status is true, or that has any other code, shows nothing.
                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        } else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    // The reachable service address is the sync task's only parameter and is used
                    // as the base of the sync URL.
                    switch (identifier) {
                        case 0:
                                new HttpAsyncTaskForSyncing(SearchSaleOrderVoucherActivity.this).execute(result.Key, null, null);
                            break;
                        case 1:
                                new HttpAsyncTaskForSyncing1(SearchSaleOrderVoucherActivity.this).execute(result.Key, null, null);
                            break;
                    }
                }
            } catch(Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Sends every checked voucher to the service and counts how many succeed.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {
        ProgressDialog progressDialog = null;
        Context context;

        public HttpAsyncTaskForSyncing(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... urls) {
            int success = 0;
            SyncData syncData = new SyncData(SearchSaleOrderVoucherActivity.this);

            // Walks the selection from the end like delete does. Each voucher is reloaded from
            // local storage by the MID found at its list position, and a failing voucher is logged
            // and not counted.
            for (int i = (selected.size() - 1); i >= 0; i--) {
                if (selected.valueAt(i)) {
                    try {
                        EMobileSaleOrderVoucher voucher = (EMobileSaleOrderVoucher) syncData.getVoucher(adapter.getItem(selected.keyAt(i)).MID);

                        SyncSaleOrderVoucherRequest request = new SyncSaleOrderVoucherRequest();
                        request.UserID = voucher.UserID;
                        request.SaleOrderVoucher = voucher;

                        if (sendDataToServer(urls[0] + "/SyncSaleOrderVoucher", request)) success++;
                    } catch (Exception ex) {
                        LogHelper.writeLog(ex);
                    }
                }
            }

            syncData.destroy();
            // Key is the number of entries in the selection and Value the success count; for
            // example, 3 entries with 2 successes gives "3" and 2.
            return new EKeyValuePair(String.valueOf(selected.size()), success);
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // Both counts are parsed back to ints; any difference reports errors.
                if (Integer.parseInt(result.Key) == Integer.parseInt(result.Value.toString())) {
                    showMessageBox("Sales Order(s) synced successfully.");
                } else {
                    showMessageBox("Sales Order(s) synced but with errors.");
                }
                // Reloads the list with the current filter so the rows show the new sync statuses.
                loadVouchers();
            } catch(Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Sends only the first selection entry, which syncVoucher sets as the only one, and reports
     * that voucher's MID and result.
     */
    class HttpAsyncTaskForSyncing1 extends AsyncTask<String, Void, EKeyValuePair> {
        ProgressDialog progressDialog = null;
        Context context;

        public HttpAsyncTaskForSyncing1(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... urls) {
            SyncData syncData = new SyncData(SearchSaleOrderVoucherActivity.this);

            // syncVoucher always stores true, so this check passes for selections it builds.
            if (selected.valueAt(0)) {
                try {
                    EMobileSaleOrderVoucher item = adapter.getItem(selected.keyAt(0));

                    EMobileSaleOrderVoucher voucher = (EMobileSaleOrderVoucher) syncData.getVoucher(item.MID);

                    SyncSaleOrderVoucherRequest request = new SyncSaleOrderVoucherRequest();
                    request.UserID = voucher.UserID;
                    request.SaleOrderVoucher = voucher;

                    boolean success = sendDataToServer(urls[0] + "/SyncSaleOrderVoucher", request);
                    // Key is the voucher's MID as text and Value the boolean result of
                    // sendDataToServer.
                    return new EKeyValuePair(String.valueOf(item.MID), success);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                } finally {
                    // The finally block runs before the return above takes effect, so SyncData is
                    // released on both success and exception.
                    syncData.destroy();
                }
            }
            // Reached after an exception or an unchecked entry; onPostExecute reports null as
            // "Could not perform the operation."
            return null;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                if (result == null) {
                    showMessageBox("Could not perform the operation.");
                } else if ((Boolean) result.Value) {
                    showMessageBox(String.format("Sales Order \"MID-%s\" synced successfully.", result.Key));
                } else {
                    showMessageBox(String.format("Sales Order \"MID-%s\" could not be synced.", result.Key));
                }
            } catch(Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

}
