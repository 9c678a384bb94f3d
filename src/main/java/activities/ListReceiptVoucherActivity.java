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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import business.Configuration;
import business.MobileReceiptVoucher;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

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

public class ListReceiptVoucherActivity extends ActivityBase {

    Spinner spnFilter, spnSort;
    ImageView btnRefresh;
    TextView lblCount, lblTotal;
    ListViewEx lstVouchers;
    ReceiptVoucherAdapter adapter;
    MobileReceiptVoucher bal;
    SparseBooleanArray selected;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            // bal is still null if onCreate failed before loadData ran.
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
            // The payment list screen has the same controls, so its layout is shared.
            super.onCreate(savedInstanceState, R.layout.acc_list_payment_voucher_screen);
            super.loadAds(findViewById(R.id.adContainer), R.string.list_receipt_voucher_ad_unit_id, AdSize.SMART_BANNER);
            spnFilter = (Spinner) findViewById(R.id.spnFilter);
            spnFilter.setOnItemSelectedListener(spnFilterSelectedListener);
            spnSort = (Spinner) findViewById(R.id.spnSort);
            // Both spinners share one listener, so changing either the filter or the sort order
            // reloads the list.
            spnSort.setOnItemSelectedListener(spnFilterSelectedListener);
            btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
            btnRefresh.setOnClickListener(btnRefreshClickListener);
            lblCount = (TextView) findViewById(R.id.lblCount);
            lblTotal = (TextView) findViewById(R.id.lblTotal);
            lstVouchers = (ListViewEx) findViewById(R.id.lstVouchers);
            loadData();

        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    AdapterView.OnItemSelectedListener spnFilterSelectedListener = new AdapterView.OnItemSelectedListener() {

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

    private void loadData() throws Exception {

        // bal must exist before the spinner adapters are set, since their selection callbacks
        // reload the list through bal.listVoucher.
        bal = new MobileReceiptVoucher(this);
        loadFilters();
        loadSorts();
    }

    private void loadFilters() {

        // Keys are voucher statuses: 0 = new, 1 = failed, 2 = synced
        List<EKeyValuePair> filters = new ArrayList<>();
        filters.add(new EKeyValuePair(String.valueOf(0), "New Receipts"));
        filters.add(new EKeyValuePair(String.valueOf(1), "Failed Receipts"));
        filters.add(new EKeyValuePair(String.valueOf(2), "Synced Receipts"));

        ArrayAdapter adapter = new ArrayAdapter<EKeyValuePair>(this,
                R.layout.gen_spinner_item, filters);

        spnFilter.setAdapter(adapter);
    }

    private void loadSorts() {

        List<EKeyValuePair> sorts = new ArrayList<>();
        // The key is passed unchanged to listVoucher as the sort order.
        sorts.add(new EKeyValuePair("Asc", "Asc"));
        sorts.add(new EKeyValuePair("Desc", "Desc"));

        ArrayAdapter adapter = new ArrayAdapter<EKeyValuePair>(this,
                R.layout.gen_spinner_item, sorts);

        spnSort.setAdapter(adapter);
    }

    /**
     * Returns without loading while either spinner has no selection. The filter key is parsed as a
     * byte, so it must stay a numeric status.
     */
    private void loadVouchers() throws Exception {

        EKeyValuePair item1 = (EKeyValuePair) spnFilter.getSelectedItem();
        EKeyValuePair item2 = (EKeyValuePair) spnSort.getSelectedItem();

        if (item1 == null || item2 == null)
            return;

        loadVouchers(cache.getUserId(), Byte.parseByte(item1.Key), item2.Key);
    }

    /**
     * A null list from listVoucher is treated as empty, showing count 0 and total 0.0. The total
     * is a double sum, e.g. 10.5 and 4.5 show as "15.0".
     */
    private void loadVouchers(long userId, byte status, String sortBy) throws Exception {

        List<EMobileReceiptVoucher> vouchers = bal.listVoucher(userId, status, sortBy);
        if (vouchers == null)
            vouchers = new ArrayList<>();

        double lExpenseTotal = 0;
        for (EMobileReceiptVoucher voucher : vouchers) {
            lExpenseTotal += voucher.Amount;
        }

        lblCount.setText(String.valueOf(vouchers.size()));
        lblTotal.setText(String.valueOf(lExpenseTotal));

        // The adapter and all list listeners are rebuilt on every reload; the callbacks below read
        // the adapter field, so they always act on the latest one.
        adapter = new ReceiptVoucherAdapter(this, lstVouchers, vouchers);
        lstVouchers.setAdapter(adapter);
        lstVouchers.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstVouchers.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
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
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                try {
                    int itemId = item.getItemId();
                    switch (itemId) {
                        case R.id.delete:
                            // The selection is read before mode.finish() below, which runs
                            // onDestroyActionMode and so adapter.removeSelection().
                            selected = adapter.getSelectedIds();
                            showConfirmBox("Are you sure to delete the selected Receipt(s)?", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // Positions come from the SparseBooleanArray keys, which
                                        // are sorted ascending, so walking from the last index
                                        // removes higher positions first and positions still to be
                                        // visited do not shift.
                                        for (int i = selected.size() - 1; i >= 0; i--) {

                                            if (selected.valueAt(i)) {
                                                EMobileReceiptVoucher item = adapter.getItem(selected.keyAt(i));
                                                adapter.remove(item);
                                                bal.deleteVoucher(cache.getUserId(), item.MID);
                                            }
                                        }

                                        showMessageToast("Receipt(s) deleted successfully.");

                                    } catch (Exception ex) {
                                        LogHelper.writeLog(ex);
                                        showMessageBox(ex.getMessage());
                                    }
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            // The action mode ends at once while the confirm box is still open;
                            // the deletion runs later in the confirm callback and works from the
                            // selection captured in the field.
                            mode.finish();
                            return true;

                        case R.id.sync:
                            selected = adapter.getSelectedIds();

                            String params[] = {null, null, null};
                            // The parameters are not read by HttpAsyncTask; identifier 0 selects
                            // the bulk sync after the connection test.
                            new HttpAsyncTask(ListReceiptVoucherActivity.this, 0).execute(params);

                            mode.finish();
                            return true;

                        default:
                            return false;
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }

                // Reached only after an exception was shown.
                return false;
            }
        });

        lstVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    EMobileReceiptVoucher voucher = adapter.getItem(position);
                    openVoucher(voucher.MID);

                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * This method sync the object with the given URL
     *
     * @param serviceUrl
     * @param request
     * @return Returns true, if all goes well; Otherwise, it returns false
     */
    private boolean sendDataToServer(String serviceUrl, SyncReceiptVoucherRequest request) throws Exception {

        String authToken = buildAuthToken(request.ReceiptVoucher);
        String requestData = serializeData(request);
        int timeOut = Configuration.getTimeOut(this, serviceUrl);

        HttpResult data = ServiceHelper.doHttpPost(this, timeOut, new String[]{serviceUrl, authToken, requestData});
        // Status -1 from doHttpPost is treated as a transport failure: the voucher is stored as
        // failed (Status 1) with the message as its error, and false is returned.
        if (data.Status == -1) {
            EMobileReceiptVoucher error = new EMobileReceiptVoucher();
            error.Status = 1;
            error.Error = data.Message;
            error.MID = request.ReceiptVoucher.MID;
            updateVoucher(error);
            if (error.Status == 1)
                return false;
            else
                return true;
        }

        SyncReceiptVoucherResponse response;
        try {
            // An unparsable reply becomes a failed response carrying the raw body as error text,
            // so the stored voucher is still updated.
            response = deserializeData(data.Message, SyncReceiptVoucherResponse.class);
            if (response == null)
                throw new Exception(data.Message);

        } catch (Exception ex) {
            // If deserialization fails, simply consider response as Error
            EMobileReceiptVoucher error = new EMobileReceiptVoucher();
            error.Status = 1;
            error.Error = data.Message;
            error.MID = request.ReceiptVoucher.MID;

            response = new SyncReceiptVoucherResponse();
            response.ReceiptVoucher = error;
        }

        updateVoucher(response.ReceiptVoucher);

        // Only Status 1 counts as failure; any other status returned by the server counts as
        // success.
        if (response.ReceiptVoucher.Status == 1)
            return false;
        else
            return true;
    }

    /**
     * Opens its own SyncData for one update and destroys it in finally, even when the update
     * throws.
     */
    private void updateVoucher(EMobileVoucher voucher) throws Exception {

        SyncData bal = null;

        try {
            bal = new SyncData(this);
            bal.updateVoucher(voucher);

        } finally {
            if (bal != null)
                bal.destroy();
        }
    }

    /**
     * Entry point for the per-row menu; any exception from the chosen action is logged and shown.
     */
    public void adapterItemMenuClick(int itemId, int position) {
        try {
            switch (itemId) {
                case R.id.error:
                    showError(position);
                    break;

                case R.id.sync:
                    syncVoucher(position);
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
        EMobileReceiptVoucher voucher = adapter.getItem(position);
        // An error is shown only for a voucher whose stored status is 1 (failed); otherwise the
        // click does nothing.
        if (bal.getStatus(voucher.MID) == 1)
            showMessageBox(bal.getError(voucher.MID));
    }

    /**
     * A one-entry selection lets the single-voucher task reuse the same field the bulk sync reads.
     */
    private void syncVoucher(int position) {
        selected = new SparseBooleanArray();
        selected.put(position, true);

        String params[] = {null, null, null};
        new HttpAsyncTask(this, 1).execute(params);
    }

    private void deleteVoucher(int position) {
        final EMobileReceiptVoucher voucher = adapter.getItem(position);

        showConfirmBox(String.format("Are you sure to delete the Receipt \"MID-%s\"?", voucher.MID), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {

                    // The row leaves the list before the stored voucher is deleted; if the delete
                    // throws, the row stays hidden until the next reload.
                    adapter.remove(voucher);
                    bal.deleteVoucher(cache.getUserId(), voucher.MID);
                    showMessageToast(String.format("Receipt \"MID-%s\" deleted successfully.", voucher.MID));

                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
    }

    private void openVoucher(long masterId) {

        // Lock value 2 means the voucher is being synced
        if (bal.getLock(masterId) == 2) {
            showMessageBox(String.format("Receipt \"MID-%s\" is getting synced. Please try opening later.", masterId));
            return;
        }

        Intent i = new Intent(this, EditReceiptVoucherActivity.class);
        // Extras are passed as strings, including the boolean "FTE" flag.
        i.putExtra("MID", String.valueOf(masterId));
        i.putExtra("FTE", String.valueOf(false));
        navigateFromRightToLeft(i, false);
    }

    /**
     * Tests the primary data service and, only if that post fails, the secondary one, then starts
     * the sync task chosen by identifier with the working URL. An empty result key means no URL is
     * usable; the value keeps the HttpResult when the server answered with 403 or 408, and is null
     * when nothing was reached.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {

        ProgressDialog progressDialog;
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
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... urls1) {
            EKeyValuePairEx result = null;

            try {
                result = new EKeyValuePairEx();

                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String requestData = serializeData(request);

                String serviceUrl1, serviceUrl2;
                serviceUrl1 = Configuration.getDataService(ListReceiptVoucherActivity.this, true);
                // The timeout is looked up for the primary test URL and reused for the secondary
                // one.
                int timeOut = Configuration.getTimeOut(context, serviceUrl1 + "/Test");
                HttpResult data = ServiceHelper.doHttpPost(context, timeOut, new String[]{serviceUrl1 + "/Test", null, requestData});
                if (data.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(data.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();
                        // A reachable server answering 403 or 408 still rules the URL out; the
                        // reply is kept so its message can be shown.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = data;
                        } else {
                            result.Key = serviceUrl1;
                            result.Value = data;
                        }

                    } catch (JSONException e) {
                        result.Key = "";
                        result.Value = null;
                    }

                } else {
                    serviceUrl2 = Configuration.getDataService(ListReceiptVoucherActivity.this, false);
                    HttpResult data2 = ServiceHelper.doHttpPost(context, timeOut, new String[]{serviceUrl2 + "/Test", null, requestData});
                    if (data2.Status == 0) {
                        // Unlike the primary branch, a parse failure here falls to the outer
                        // catch, which gives the same empty key and null value.
                        TestConnectionResponse response = deserializeData(data2.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = data2;
                        } else {
                            result.Key = serviceUrl2;
                            result.Value = data2;
                        }

                    } else {
                        result.Key = "";
                        result.Value = null;
                    }
                }

            } catch (Exception ex) {
                result.Key = "";
                result.Value = null;
            }

            return result;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(EKeyValuePairEx result) {

            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                if (result.Key.isEmpty()) {

                    // We don't know which is correct URL
                    if (result.Value == null)
                        showMessageBox("Could not connect to server.");
                    else {

                        HttpResult data = (HttpResult) result.Value;
                        TestConnectionResponse response = deserializeData(data.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();

                        // Only a false status with code 403 or 408 turns the server message into
                        // an error box; the reply is parsed again from the kept HttpResult.
                        if (response.Status == false && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        } else if (response.Status == false && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }

                    }

                } else {

                    // Identifier 1 syncs the single voucher from syncVoucher, 0 the checked list
                    // from the action mode; other values start nothing.
                    switch (identifier) {
                        case 1:
                            new HttpAsyncTaskForSyncing1(ListReceiptVoucherActivity.this).execute(new String[]{result.Key, null, null});
                            break;

                        case 0:
                            new HttpAsyncTaskForSyncing(ListReceiptVoucherActivity.this).execute(new String[]{result.Key, null, null});
                            break;

                        default:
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
     * Syncs every checked position, last to first. A voucher that throws is logged and counted as
     * unsuccessful so the rest still go out. The result key is the selection size and the value
     * the success count, e.g. 3 selected and 2 sent gives "synced but with errors".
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
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... urls) {

            SyncData bal = new SyncData(ListReceiptVoucherActivity.this);
            EMobileReceiptVoucher record;
            int successful = 0;

            for (int i = selected.size() - 1; i >= 0; i--) {
                if (selected.valueAt(i)) {

                    try {
                        record = adapter.getItem(selected.keyAt(i));
                        // The row is reloaded by MID so the request carries the stored voucher
                        // rather than the list copy.
                        record = (EMobileReceiptVoucher) bal.getVoucher(record.MID);

                        SyncReceiptVoucherRequest o = new SyncReceiptVoucherRequest();
                        o.UserID = record.UserID;
                        o.ReceiptVoucher = record;
                        if (sendDataToServer(urls[0] + "/SyncReceiptVoucher", o))
                            successful += 1;

                    } catch (Exception ex) {
                        LogHelper.writeLog(ex);
                    }
                }
            }

            bal.destroy();

            // The success count is boxed into the value and read back through toString in
            // onPostExecute.
            return new EKeyValuePair(String.valueOf(selected.size()), successful);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(EKeyValuePair result) {

            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                int selected = Integer.parseInt(result.Key);
                int successful = Integer.parseInt(result.Value.toString());
                if (selected == successful)
                    showMessageBox("Receipt(s) synced successfully.");
                else
                    showMessageBox("Receipt(s) synced but with errors.");

                // Reloading applies the new statuses to the current filter and refreshes the count
                // and total labels.
                loadVouchers();

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    class HttpAsyncTaskForSyncing1 extends AsyncTask<String, Void, EKeyValuePair> {

        ProgressDialog progressDialog;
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

            SyncData bal = new SyncData(ListReceiptVoucherActivity.this);
            EMobileReceiptVoucher record;

            // Only index 0 is read; syncVoucher fills the selection with exactly one position. If
            // that entry is false or anything throws, null is returned and the user sees a generic
            // message.
            if (selected.valueAt(0)) {

                try {
                    record = adapter.getItem(selected.keyAt(0));
                    record = (EMobileReceiptVoucher) bal.getVoucher(record.MID);

                    SyncReceiptVoucherRequest o = new SyncReceiptVoucherRequest();
                    o.UserID = record.UserID;
                    o.ReceiptVoucher = record;
                    boolean output = sendDataToServer(urls[0] + "/SyncReceiptVoucher", o);

                    return new EKeyValuePair(String.valueOf(record.MID), output);

                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                } finally {
                    bal.destroy();
                }
                return null;
            }

            bal.destroy();
            return null;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(EKeyValuePair result) {

            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                if (result == null) {
                    showMessageBox("Could not perform the operation.");

                } else {
                    // The value is the boxed boolean returned by sendDataToServer, and the key the
                    // voucher MID.
                    boolean isSuccessful = (boolean) result.Value;
                    EKeyValuePair item = (EKeyValuePair) spnFilter.getSelectedItem();

                    if (isSuccessful) {
                        showMessageBox(String.format("Receipt \"MID-%s\" synced successfully.", result.Key));
                        // After a successful sync the voucher no longer belongs in the New (0) or
                        // Failed (1) list, so its row is dropped; on the Synced (2) list it stays.
                        switch (Byte.parseByte(item.Key)) {
                            case 0:
                                adapter.remove(selected.keyAt(0));
                                break;
                            case 1:
                                adapter.remove(selected.keyAt(0));
                                break;
                            default:
                                break;
                        }

                    } else {
                        showMessageBox(String.format("Receipt \"MID-%s\" could not be synced.", result.Key));
                        // After a failed sync the voucher is stored as failed, so its row leaves
                        // the New (0) and Synced (2) lists and stays on the Failed (1) list.
                        switch (Byte.parseByte(item.Key)) {
                            case 0:
                                adapter.remove(selected.keyAt(0));
                                break;
                            case 2:
                                adapter.remove(selected.keyAt(0));
                                break;
                            default:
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
}
