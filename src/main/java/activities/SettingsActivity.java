/*
 * Runs the settings screen, where server, sync, report, timeout and printer options are edited and
 * saved. onCreate builds five tabs, binds the widgets and calls loadData, which fills each spinner
 * from a fixed option list or the paired Bluetooth printers and then selects the stored value. The
 * per-task timeouts live in the timeouts list: the edit popup changes an entry in memory, and only
 * the Save button writes it through Configuration. Save checks the input, stores every setting,
 * then re-arms the sync and download alarms from the stored intervals and stops the location
 * service. The test labels post a request on a background task and report the result in a message
 * box.
 */
package activities;

import adapters.TimeoutSettingsAdapter;

import aloof.peddle.R;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import business.Configuration;

import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import requests.TestConnectionRequest;

import services.PeddleLocationService;

import utilities.BTPrintWrapper;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;

/**
 * The timeout popup and the proxy popup both write into lblTaskName and txtTimeout, so these
 * fields always point at the views of the most recently opened popup.
 */
public class SettingsActivity extends ActivityBase {

    /**
     * The five tabs are added in onCreate. Their order there is the order in which they appear.
     */
    TabHost tabHost;

    TextView lblTestPrimaryServer, lblTestSecondaryServer, lblConsoleId;
    /**
     * Set only when a popup is inflated. They stay null until the first popup opens.
     */
    TextView lblTaskName, lblTimeout;

    EditText txtPrimaryServer, txtSecondaryServer, txtPort, txtConsoleID;
    /**
     * This field belongs to the popup, not to the main layout. It is reassigned each time a popup
     * is built.
     */
    EditText txtTimeout;

    Spinner spnDownloadUpdatesInterval, spnDownloadUpdatesStatus;
    Spinner spnSyncDataInterval, spnSyncDataStatus;
    Spinner spnLocationUpdateInterval, spnOfflineReportCount;
    Spinner spnPrinterName, spnPaperSize;

    /**
     * Shows the timeouts list through the adapter. The adapter is rebuilt after every successful
     * edit.
     */
    ListViewEx lvTimeout;
    TimeoutSettingsAdapter adapter;

    Button btnSave;

    /**
     * Holds the working copy of all task timeouts in display order. Edits change it in place, and
     * savingTimeoutSettings writes every entry back when Save is pressed.
     */
    List<EKeyValuePairEx> timeouts;

    /**
     * Leaves through the base class close method instead of the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.close();
    }

    /**
     * Any failure while building the screen is logged and shown in a message box, so the activity
     * stays open even if some views were not bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.gen_settings_screen);

            tabHost = findViewById(R.id.tabHost);
            // Calling setup is required before tabs can be added to a TabHost looked up by id.
            // Without it, addTab fails.
            tabHost.setup();

            TabHost.TabSpec spec = tabHost.newTabSpec("General");
            spec.setIndicator("General");
            spec.setContent(R.id.general_tab);

            TabHost.TabSpec spec2 = tabHost.newTabSpec("Syncing");
            spec2.setIndicator("Syncing");
            spec2.setContent(R.id.syncing_tab);

            TabHost.TabSpec spec3 = tabHost.newTabSpec("Report");
            spec3.setIndicator("Report");
            spec3.setContent(R.id.report_tab);

            TabHost.TabSpec spec4 = tabHost.newTabSpec("Timeout");
            spec4.setIndicator("Timeout");
            spec4.setContent(R.id.timeout_tab);

            TabHost.TabSpec spec5 = tabHost.newTabSpec("Printer");
            spec5.setIndicator("Printer");
            spec5.setContent(R.id.printer_tab);

            tabHost.addTab(spec);
            tabHost.addTab(spec2);
            tabHost.addTab(spec3);
            tabHost.addTab(spec4);
            tabHost.addTab(spec5);

            // Each widget must be bound before loadData runs, because loadData writes straight
            // into these fields.
            txtPrimaryServer = findViewById(R.id.txtPrimaryServer);
            lblTestPrimaryServer = findViewById(R.id.lblTestPrimaryServer);
            // Tapping a test label checks the address now typed in the field, whether or not it
            // has been saved.
            lblTestPrimaryServer.setOnClickListener(onTestPrimaryServerClick);

            txtSecondaryServer = findViewById(R.id.txtSecondaryServer);
            lblTestSecondaryServer = findViewById(R.id.lblTestSecondaryServer);
            lblTestSecondaryServer.setOnClickListener(onTestSecondaryServerClick);

            txtPort = findViewById(R.id.txtPort);
            lblConsoleId = findViewById(R.id.lblConsoleID);
            // A long press on the console ID label opens the proxy server popup. That popup edits
            // the primary server field.
            lblConsoleId.setOnLongClickListener(onConsoleIdLongClick);
            txtConsoleID = findViewById(R.id.txtConsoleID);

            spnDownloadUpdatesInterval = findViewById(R.id.spnDownloadUpdatesInterval);
            spnDownloadUpdatesStatus = findViewById(R.id.spnDownloadUpdatesStatus);
            spnSyncDataInterval = findViewById(R.id.spnSyncDataInterval);
            spnSyncDataStatus = findViewById(R.id.spnSyncDataStatus);
            spnLocationUpdateInterval = findViewById(R.id.spnLocationUpdateInterval);
            spnOfflineReportCount = findViewById(R.id.spnOfflineReportCount);

            lvTimeout = findViewById(R.id.lstTimeout);

            spnPrinterName = findViewById(R.id.spnPrinterName);
            spnPaperSize = findViewById(R.id.spnPaperSize);

            btnSave = findViewById(R.id.btnSave);
            btnSave.setOnClickListener(onSaveClick);

            // Runs last because it needs every widget above to be bound.
            loadData();
        }
        catch (Exception exception) {
            LogHelper.writeLog(exception);
            showMessageBox(exception.getMessage());
        }
    }

    /**
     * Fills the spinner adapters first, because selectSpinnerItem can only select among items
     * already loaded. A spinner filled after its selection would keep its first item.
     */
    private void loadData() {
        loadDownloadUpdatesIntervalOptions();//load spnDownloadUpdatesInterval
        loadDownloadUpdatesStatuses();//load spnDownloadUpdatesStatus
        loadSyncDataIntervalOptions();//load spnSyncDataInterval
        loadLocationUpdateOptions();//load spnLocationUpdateInterval
        loadSyncDataStatuses();//load spnSyncDataStatus
        loadNumberOfOfflineReportOptions();//load spnOfflineReportCount
        loadPairedPrinters();//load spnPrinterName
        loadPaperSizeOptions();//load spnPaperSize

        String primaryServer = Configuration.getDataServer(this, true);
        // A stored value of localhost, in any case, is shown as an empty field. The user must then
        // type a real address, since validateData rejects an empty primary server.
        if (primaryServer.equalsIgnoreCase("localhost")) {
            txtPrimaryServer.setText("");
        }
        else {
            txtPrimaryServer.setText(primaryServer);
        }

        String secondaryServer = Configuration.getDataServer(this, false);
        if (secondaryServer.equalsIgnoreCase("localhost")) {
            txtSecondaryServer.setText("");
        }
        else {
            txtSecondaryServer.setText(secondaryServer);
        }

        txtPort.setText(Configuration.getDataPort(this));
        txtConsoleID.setText(Configuration.getConsoleIdentifier(this));

        // When a console ID is stored, the primary server field is masked as a password. Its value
        // can still be changed through the proxy popup opened by the long press.
        if(!txtConsoleID.getText().toString().equals("")){
            txtPrimaryServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        String downloadMasterInterval = Configuration.getDownloadMasterInterval(this);
        selectSpinnerItem(spnDownloadUpdatesInterval, downloadMasterInterval);

        // The download status and sync status are read and written per user through
        // cache.getUserId(). The intervals are not.
        String downloadMasterStatus = Configuration.getDownloadMasterStatus(this, cache.getUserId());
        selectSpinnerItem(spnDownloadUpdatesStatus, downloadMasterStatus);

        String syncDataInterval = Configuration.getSyncDataInterval(this);
        selectSpinnerItem(spnSyncDataInterval, syncDataInterval);

        String syncDataStatus = Configuration.getSyncDataStatus(this, cache.getUserId());
        selectSpinnerItem(spnSyncDataStatus, syncDataStatus);

        String locationUpdateInterval = Configuration.getLocationUpdateInterval(this);
        selectSpinnerItem(spnLocationUpdateInterval, locationUpdateInterval);

        int reportCount = Configuration.getNumberOfOfflineReports(this, cache.getUserId());
        // The stored count is an int, so it is turned into text to match the spinner keys. For
        // example, -1 becomes "-1" and selects "Keep Unlimited Reports".
        selectSpinnerItem(spnOfflineReportCount, String.valueOf(reportCount));

        loadTimeoutSettings();

        String printerName = Configuration.getPrinterName(this);
        // If no paired printer carries this key, the printer spinner keeps its default selection.
        selectSpinnerItem(spnPrinterName, printerName);

        String printerSize = Configuration.getPrinterSize(this);
        selectSpinnerItem(spnPaperSize, String.valueOf(printerSize));
    }

    /**
     * Builds a fresh list of task timeouts, one Configuration lookup per task name. The order of
     * the add calls is the order of the rows in the list.
     */
    private void loadTimeoutSettings() {
        timeouts = new ArrayList<>();
        timeouts.add(Configuration.getTaskTimeout(this, "Test"));
        timeouts.add(Configuration.getTaskTimeout(this, "ValidateLicense"));

        //Authentication
        timeouts.add(Configuration.getTaskTimeout(this, "ChangePassword"));

        //Data synchronization
        timeouts.add(Configuration.getTaskTimeout(this, "DownloadCompanyMetadata"));
        timeouts.add(Configuration.getTaskTimeout(this, "DownloadCompanyAccount"));
        timeouts.add(Configuration.getTaskTimeout(this, "DownloadCompanyItem"));
        timeouts.add(Configuration.getTaskTimeout(this, "SaveAccountDownloadStamp"));
        timeouts.add(Configuration.getTaskTimeout(this, "SaveItemDownloadStamp"));
        timeouts.add(Configuration.getTaskTimeout(this, "DownloadAccountUpdates"));
        timeouts.add(Configuration.getTaskTimeout(this, "DownloadItemUpdates"));
        timeouts.add(Configuration.getTaskTimeout(this, "DownloadItemPrice"));
        timeouts.add(Configuration.getTaskTimeout(this, "DownloadPendingBills"));
        timeouts.add(Configuration.getTaskTimeout(this, "SyncStockTransferVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "SyncSaleOrderVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "SyncSaleVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "SyncSaleReturnVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "SyncPurchaseOrderVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "SyncReceiptVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "SyncJournalVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "SyncDebitNoteVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "SyncCreditNoteVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "SyncPaymentVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "SyncContraVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "SyncPartyMaster"));
        timeouts.add(Configuration.getTaskTimeout(this, "LoadUserLocation"));
        timeouts.add(Configuration.getTaskTimeout(this, "UpdateUserLocation"));
        timeouts.add(Configuration.getTaskTimeout(this, "ListUserLocation"));
        timeouts.add(Configuration.getTaskTimeout(this, "SyncCallReportVoucher"));

        //Download Report
        timeouts.add(Configuration.getTaskTimeout(this, "StockStatusReport"));
        timeouts.add(Configuration.getTaskTimeout(this, "StockAnalysisReport"));
        timeouts.add(Configuration.getTaskTimeout(this, "ItemLedgerReport"));
        timeouts.add(Configuration.getTaskTimeout(this, "PendingSaleOrdersReport"));
        timeouts.add(Configuration.getTaskTimeout(this, "PendingPurchaseOrdersReport"));
        timeouts.add(Configuration.getTaskTimeout(this, "BillsReceivableReport"));
        timeouts.add(Configuration.getTaskTimeout(this, "BillsPayableReport"));
        timeouts.add(Configuration.getTaskTimeout(this, "AmountReceivableReport"));
        timeouts.add(Configuration.getTaskTimeout(this, "AmountPayableReport"));
        timeouts.add(Configuration.getTaskTimeout(this, "AccountLedgerReport"));
        timeouts.add(Configuration.getTaskTimeout(this, "DayBookReport"));
        timeouts.add(Configuration.getTaskTimeout(this, "SaleRegisterReport"));
        timeouts.add(Configuration.getTaskTimeout(this, "PurchaseRegisterReport"));
        timeouts.add(Configuration.getTaskTimeout(this, "AccountAmountDetailsReport"));
        timeouts.add(Configuration.getTaskTimeout(this, "InventoryStockDetailsReport"));
        timeouts.add(Configuration.getTaskTimeout(this, "BillReferenceDetails"));
        timeouts.add(Configuration.getTaskTimeout(this, "StockLedgerMcWise"));

        timeouts.add(Configuration.getTaskTimeout(this, "GetGodownStockStatus"));
        timeouts.add(Configuration.getTaskTimeout(this, "GetGodownStockAnalysis"));

        //Get Vouchers
        timeouts.add(Configuration.getTaskTimeout(this, "GetSalesVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "GetSalesReturnVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "GetPurchaseVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "GetPurchaseReturnVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "GetStockTransferVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "GetReceiptVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "GetPaymentVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "GetJournalVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "GetDebitNoteVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "GetCreditNoteVoucher"));

        //Modify Masters & Transactions
        timeouts.add(Configuration.getTaskTimeout(this, "ApproveMaster"));
        timeouts.add(Configuration.getTaskTimeout(this, "ListUnapprovedMaster"));
        timeouts.add(Configuration.getTaskTimeout(this, "ModifyAccountMaster"));
        timeouts.add(Configuration.getTaskTimeout(this, "ModifyItemMaster"));
        timeouts.add(Configuration.getTaskTimeout(this, "ListCallAllocation"));
        timeouts.add(Configuration.getTaskTimeout(this, "ListUnapprovedVoucher"));
        timeouts.add(Configuration.getTaskTimeout(this, "ApproveVoucher"));

        // The adapter is created only after the whole list is filled, so it starts with every
        // task.
        populateTimeoutList();
    }

    /**
     * Creates a new adapter over the same timeouts list on each call. This is how the list view
     * picks up an edited value after the popup closes.
     */
    private void populateTimeoutList() {
        try {
            adapter = new TimeoutSettingsAdapter(this, lvTimeout, timeouts);
            lvTimeout.setAdapter(adapter);
        }
        catch (Exception exception) {
            LogHelper.writeLog(exception);

            showMessageBox(exception.getMessage());
        }
    }

    /**
     * Only the edit menu id is handled. Any other id is ignored, and a failure while opening the
     * editor is logged and shown.
     */
    public void adapterTimeoutMenuClick(int id, int position) {
        switch (id) {
            case R.id.edit:
                try {
                    editTimeout(position);
                }
                catch (Exception exception) {
                    LogHelper.writeLog(exception);
                    showMessageBox(exception.getMessage());
                }
                break;
        }
    }

    /**
     * The popup has to be opened first, because openTimeoutPopup assigns lblTaskName and
     * txtTimeout. Filling them before that would write into an older popup, or into null on the
     * first edit.
     */
    private void editTimeout(int position) throws Exception {
        EKeyValuePairEx timeout = adapter.getItem(position);
        openTimeoutPopup();

        lblTaskName.setText(String.valueOf(timeout.Tag));
        txtTimeout.setText(String.valueOf(timeout.Value));
        // Stores the entry itself on the label so preserveTimeout can find the same entry in
        // timeouts when OK is pressed.
        lblTaskName.setTag(timeout);
    }

    /**
     * Reads the popup text as an int. Empty or non-numeric text throws NumberFormatException,
     * which the OK handler catches and shows while the popup stays open. For example, "45" is
     * accepted, while "0" or "-5" shows "Timeout is required." and returns false.
     */
    private boolean preserveTimeout() throws ParseException {
        int timeoutValue = Integer.parseInt(txtTimeout.getText().toString());

        if (timeoutValue <= 0) {
            showMessageBox("Timeout is required.");
            return false;
        }

        Object tag = lblTaskName.getTag();
        // Finds the edited entry by indexOf on the stored tag. If the tag is not found, the index
        // is -1 and the get call below throws.
        int position = timeouts.indexOf(tag);
        EKeyValuePairEx timeout = timeouts.get(position);
        timeout.Value = timeoutValue;

        // Puts the changed entry back at its position. Nothing is saved to Configuration until
        // Save is pressed.
        timeouts.set(position, timeout);
        return true;
    }

    /**
     * Builds the timeout popup with its own views and wires them into the shared fields. The popup
     * stays open until valid input arrives.
     */
    private void openTimeoutPopup() throws Exception {
        View popup = getLayoutInflater().inflate(R.layout.edit_timeout_setting_screen, null);
        lblTaskName = (TextView)popup.findViewById(R.id.lblTaskName);
        txtTimeout = (EditText)popup.findViewById(R.id.txtTimeout);

        AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        ad.setView(popup);
        ad.setTitle("Timeout Setting");

        // This placeholder listener only makes the dialog create an OK button. The real handler is
        // attached after show() so that a rejected value does not close the dialog.
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = ad.create();
        // getButton returns the OK button only after the dialog has been shown, so show() must
        // come before the lookup below.
        dialog.show();

        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replacing the button's own click listener stops the dialog from closing by itself. The
        // dialog is dismissed only when preserveTimeout accepts the value.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (preserveTimeout()) {
                        // Rebuilds the list so the new value shows before the popup closes.
                        populateTimeoutList();
                        dialog.dismiss();
                    }
                }
                catch (Exception exception) {
                    LogHelper.writeLog(exception);
                    showMessageBox(exception.getMessage());
                }
            }
        });
    }
    /**
     * Reuses the timeout popup layout to edit the primary server address. The label is blanked and
     * the caption changed, and the input type is switched to plain text so an address can be
     * typed.
     */
    private void openProxyServerPopup() throws Exception {
        View popup = getLayoutInflater().inflate(R.layout.edit_timeout_setting_screen, null);
        lblTaskName = (TextView)popup.findViewById(R.id.lblTaskName);
        lblTaskName.setText("");
        lblTimeout = (TextView)popup.findViewById(R.id.lblTimeout);
        lblTimeout.setText("Proxy Server :");
        txtTimeout = (EditText)popup.findViewById(R.id.txtTimeout);
        // Starts from the current primary server text. This lets the user see and change an
        // address that is masked in the main field.
        txtTimeout.setText(txtPrimaryServer.getText().toString());
        txtTimeout.setInputType(InputType.TYPE_CLASS_TEXT);

        AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        ad.setView(popup);
        ad.setTitle("Proxy Server");

        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = ad.create();
        dialog.show();

        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // OK only copies the text into the primary server field. The value is stored only when
        // Save is pressed and validateData passes.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    txtPrimaryServer.setText(txtTimeout.getText());
                    dialog.dismiss();

                }
                catch (Exception exception) {
                    LogHelper.writeLog(exception);
                    showMessageBox(exception.getMessage());
                }
            }
        });
    }

    /**
     * Returning false tells Android the long click was not consumed, so other click handling on
     * the label may still run.
     */
    View.OnLongClickListener onConsoleIdLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
        try {
            openProxyServerPopup();
        }
        catch (Exception exception) {
            LogHelper.writeLog(exception);

            showMessageBox(exception.getMessage());
        }

        return false;
        }
    };


    /**
     * Checks the input first, then stores each setting, then the timeouts, the printer and the
     * paper size. The alarms are re-armed last because they read their intervals back from
     * Configuration. If any step throws, the settings stored before it stay saved and the error is
     * shown.
     */
    View.OnClickListener onSaveClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if (!validateData()) {
                    return;
                }

                // The server and port text is stored exactly as typed, apart from the checks in
                // validateData.
                Configuration.saveDataServer(SettingsActivity.this, true, txtPrimaryServer.getText().toString());
                Configuration.saveDataServer(SettingsActivity.this, false, txtSecondaryServer.getText().toString());
                Configuration.saveDataPort(SettingsActivity.this, txtPort.getText().toString());
                Configuration.saveConsoleIdentifier(SettingsActivity.this, txtConsoleID.getText().toString());

                EKeyValuePair downloadUpdatesInterval = (EKeyValuePair)spnDownloadUpdatesInterval.getSelectedItem();
                Configuration.saveDownloadMasterInterval(SettingsActivity.this, downloadUpdatesInterval.Key);

                EKeyValuePair downloadUpdatesStatus = (EKeyValuePair)spnDownloadUpdatesStatus.getSelectedItem();
                Configuration.saveDownloadMasterStatus(SettingsActivity.this, cache.getUserId(), downloadUpdatesStatus.Key);

                EKeyValuePair syncDataInterval = (EKeyValuePair)spnSyncDataInterval.getSelectedItem();
                Configuration.saveSyncDataInterval(SettingsActivity.this, syncDataInterval.Key);

                EKeyValuePair locationUpdateInterval = (EKeyValuePair)spnLocationUpdateInterval.getSelectedItem();
                Configuration.saveLocationUpdateInterval(SettingsActivity.this, locationUpdateInterval.Key);

                EKeyValuePair syncDataStatus = (EKeyValuePair)spnSyncDataStatus.getSelectedItem();
                Configuration.saveSyncDataStatus(SettingsActivity.this, cache.getUserId(), syncDataStatus.Key);

                EKeyValuePair numberOfReports = (EKeyValuePair)spnOfflineReportCount.getSelectedItem();
                // The key is stored as an int. "-1" from the unlimited option is stored as -1.
                Configuration.saveNumberOfOfflineReports(SettingsActivity.this, cache.getUserId(), Integer.parseInt(numberOfReports.Key));

                // Every timeout entry is written here, including entries that were not edited.
                savingTimeoutSettings();

                EKeyValuePair printerName = (EKeyValuePair)spnPrinterName.getSelectedItem();
                // The printer spinner has no selection when no paired device was found or loading
                // failed. In that case the stored printer name is left unchanged.
                if (printerName != null) {
                    // The printer is stored by the item's Value, while loadData selects the
                    // printer by Key. The spinner's initial selection depends on how these two
                    // fields relate.
                    Configuration.savePrinterName(SettingsActivity.this, printerName.Value.toString());
                }

                EKeyValuePair paperSize = (EKeyValuePair)spnPaperSize.getSelectedItem();
                Configuration.savePrinterSize(SettingsActivity.this, paperSize.Key);

                // These calls read the intervals that were just saved, so they must run after the
                // saves above.
                scheduleDataSyncing();
                scheduleDownloadMaster();
                // The location service is stopped after saving. The code shown here does not
                // restart it.
                stopLocationService();

                showMessageToast("Settings saved successfully.");
            }
            catch (Exception exception) {
                LogHelper.writeLog(exception);

                showMessageBox(exception.getMessage());
            }
        }
    };

    /**
     * Each key is a number of minutes, which scheduleDownloadMaster later multiplies out to
     * milliseconds.
     */
    private void loadDownloadUpdatesIntervalOptions() {
        final List<EKeyValuePair> options = new ArrayList<EKeyValuePair>();
        options.add(new EKeyValuePair("30", "30 Minutes"));
        options.add(new EKeyValuePair("60", "1 Hour"));

        ArrayAdapter<EKeyValuePair> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.gen_spinner_item, options);
        spnDownloadUpdatesInterval.setAdapter(spinnerArrayAdapter);
    }

    /**
     * The keys are the text "true" and "false". These are what get stored and matched
     * case-insensitively on load.
     */
    private void loadDownloadUpdatesStatuses() {
        final List<EKeyValuePair> options = new ArrayList<EKeyValuePair>();
        options.add(new EKeyValuePair("false", "Disabled"));
        options.add(new EKeyValuePair("true", "Enabled"));

        ArrayAdapter<EKeyValuePair> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.gen_spinner_item, options);
        spnDownloadUpdatesStatus.setAdapter(spinnerArrayAdapter);
    }

    private void loadSyncDataIntervalOptions() {
        final List<EKeyValuePair> options = new ArrayList<EKeyValuePair>();
        options.add(new EKeyValuePair("10", "10 Minutes"));
        options.add(new EKeyValuePair("20", "20 Minutes"));
        options.add(new EKeyValuePair("30", "30 Minutes"));
        options.add(new EKeyValuePair("45", "45 Minutes"));
        options.add(new EKeyValuePair("60", "1 Hour"));

        ArrayAdapter<EKeyValuePair> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.gen_spinner_item, options);
        spnSyncDataInterval.setAdapter(spinnerArrayAdapter);
    }

    private void loadLocationUpdateOptions() {
        final List<EKeyValuePair> options = new ArrayList<EKeyValuePair>();
        options.add(new EKeyValuePair("5", "5 Minutes"));
        options.add(new EKeyValuePair("10", "10 Minutes"));
        options.add(new EKeyValuePair("20", "20 Minutes"));

        ArrayAdapter<EKeyValuePair> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.gen_spinner_item, options);
        spnLocationUpdateInterval.setAdapter(spinnerArrayAdapter);
    }

    private void loadSyncDataStatuses() {
        final List<EKeyValuePair> options = new ArrayList<EKeyValuePair>();
        options.add(new EKeyValuePair("false", "Disabled"));
        options.add(new EKeyValuePair("true", "Enabled"));

        ArrayAdapter<EKeyValuePair> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.gen_spinner_item, options);
        spnSyncDataStatus.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Each key is the number of reports to keep, with "-1" meaning unlimited.
     */
    private void loadNumberOfOfflineReportOptions() {
        final List<EKeyValuePair> options = new ArrayList<EKeyValuePair>();
        options.add(new EKeyValuePair("25", "Keep 25 Reports"));
        options.add(new EKeyValuePair("50", "Keep 50 Reports"));
        options.add(new EKeyValuePair("75", "Keep 75 Reports"));
        options.add(new EKeyValuePair("100", "Keep 100 Reports"));
        options.add(new EKeyValuePair("-1", "Keep Unlimited Reports"));

        ArrayAdapter<EKeyValuePair> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.gen_spinner_item, options);
        spnOfflineReportCount.setAdapter(spinnerArrayAdapter);
    }

    /**
     * The keys "2" and "3" are what is stored as the printer size.
     */
    private void loadPaperSizeOptions() {
        final List<EKeyValuePair> options = new ArrayList<EKeyValuePair>();
        options.add(new EKeyValuePair("2", "2 Inches"));
        options.add(new EKeyValuePair("3", "3 Inches"));

        ArrayAdapter<EKeyValuePair> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.gen_spinner_item, options);
        spnPaperSize.setAdapter(spinnerArrayAdapter);
    }

    /**
     * If reading the paired devices throws, the error is only logged. The spinner is then left
     * without items, and selectSpinnerItem and Save handle it as an empty spinner.
     */
    private void loadPairedPrinters() {
        try {
            BTPrintWrapper btPrintWrapper = new BTPrintWrapper(this);
            List<EKeyValuePair> options = btPrintWrapper.getPairedDevices();

            ArrayAdapter<EKeyValuePair> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.gen_spinner_item, options);
            spnPrinterName.setAdapter(spinnerArrayAdapter);
        }
        catch (Exception exception) {
            LogHelper.writeLog(exception);
        }
    }

    /**
     * Scans every item and selects the one whose Key matches the given key, ignoring case. It does
     * not stop at the first match, so the last match wins. With no match, the current selection is
     * kept. For example, key "45" on the sync interval spinner selects index 3.
     */
    private void selectSpinnerItem(Spinner spinner, String key) {
        int count = spinner.getCount();

        for (int i = 0; i < count; i++) {
            EKeyValuePair item = (EKeyValuePair)spinner.getItemAtPosition(i);
            if (item.Key.equalsIgnoreCase(key)) {
                spinner.setSelection(i);
            }
        }
    }

    /**
     * Only the primary server and port text are checked for emptiness. The secondary server may be
     * blank, and the port is not checked to be a number. The spinner checks fail only for an empty
     * key, which none of the fixed option lists contain.
     */
    private boolean validateData() {
        if(txtPrimaryServer.getText().toString().isEmpty()) {
            showMessageBox("Primary server setting is required.");
            return false;
        }

        if(txtPort.getText().toString().isEmpty()) {
            showMessageBox("Port setting is required.");
            return false;
        }

        // getSelectedItem returns null when a spinner has no items, so these checks assume the
        // option lists above were loaded.
        EKeyValuePair interval = (EKeyValuePair)spnDownloadUpdatesInterval.getSelectedItem();
        if(interval.Key.isEmpty()) {
            showMessageBox("Download updates interval setting is required.");
            return false;
        }

        EKeyValuePair onOff = (EKeyValuePair)spnDownloadUpdatesStatus.getSelectedItem();
        if(onOff.Key.isEmpty()) {
            showMessageBox("Download updates status setting is required.");
            return false;
        }

        interval = (EKeyValuePair)spnSyncDataInterval.getSelectedItem();
        if(interval.Key.isEmpty()) {
            showMessageBox("Sync data interval setting is required.");
            return false;
        }

        onOff = (EKeyValuePair)spnSyncDataStatus.getSelectedItem();
        if(onOff.Key.isEmpty()) {
            showMessageBox("Sync data status setting is required.");
            return false;
        }

        onOff = (EKeyValuePair)spnOfflineReportCount.getSelectedItem();
        if(onOff.Key.isEmpty()) {
            showMessageBox("Number of offline reports setting is required.");
            return false;
        }

        return true;
    }

    /**
     * Stops PeddleLocationService by its class. Stopping a service that is not running has no
     * effect.
     */
    private void stopLocationService() {
        Intent intent = new Intent(this, PeddleLocationService.class);
        stopService(intent);
    }

    /**
     * Re-parses each Value as an int before storing it as text. A Value that is not a whole number
     * throws NumberFormatException and stops the rest of Save.
     */
    private void savingTimeoutSettings() throws ParseException {
        for (EKeyValuePairEx timeout : timeouts) {
            int value = Integer.parseInt(String.valueOf(timeout.Value));
            Configuration.saveTaskTimeout(this, timeout.Key, String.valueOf(value));
        }
    }

    private void scheduleDataSyncing() throws Exception {
        // The interval is in minutes. For example, 30 minutes gives 30 × 60 × 1000 = 1,800,000 ms,
        // and the first alarm fires one interval from now.
        int interval = (getSyncDataInterval() * 60 * 1000);//Convert interval from minute to milliseconds

        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm does not wake the device. Because the PendingIntent is the same each time,
        // saving again replaces the earlier alarm instead of adding a second one.
        alarmManager.setInexactRepeating(
                AlarmManager.RTC, System.currentTimeMillis() + interval, interval, getDataSyncingIntent());
    }

    private PendingIntent getDataSyncingIntent() throws Exception {
        Intent intent = new Intent(this, SyncDataAlarm.class);
        // The download alarm uses the same request code, but its intent targets a different class.
        // The two PendingIntents therefore stay separate and do not overwrite each other.
        return PendingIntent.getBroadcast(this, 123456789, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private int getSyncDataInterval() throws Exception {
        String value = Configuration.getSyncDataInterval(this);
        // Reads back the saved value. A stored value that is not numeric throws here.
        return Integer.parseInt(value);
    }

    private void scheduleDownloadMaster() throws Exception {
        int interval = (getDownloadMasterInterval() * 60 * 1000);//Convert interval from minute to milliseconds

        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Armed the same way as the sync alarm, at its own interval and with its own
        // PendingIntent.
        alarmManager.setInexactRepeating(
                AlarmManager.RTC, System.currentTimeMillis() + interval, interval, getDownloadMasterIntent());
    }

    private PendingIntent getDownloadMasterIntent() throws Exception {
        Intent intent = new Intent(this, DownloadMasterAlarm.class);
        return PendingIntent.getBroadcast(this, 123456789, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private int getDownloadMasterInterval() throws Exception {
        String value = Configuration.getDownloadMasterInterval(this);
        return Integer.parseInt(value);
    }

    View.OnClickListener onTestPrimaryServerClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // The URL is built from the field text and port as typed. The console identifier
                // below, however, comes from saved configuration, not from the console ID field.
                String url = Configuration.getDataService(SettingsActivity.this, txtPrimaryServer.getText().toString(), txtPort.getText().toString())+ "/Test";

                TestConnectionRequest testRequest = new TestConnectionRequest();
                testRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(SettingsActivity.this);
                String content = serializeData(testRequest);

                // The three strings are handed as-is to ServiceHelper.doHttpPost: the URL, a null
                // second argument, and the serialized request body.
                new HttpAsyncTask(SettingsActivity.this).execute(url, null, content);
            } catch (Exception exception) {
                LogHelper.writeLog(exception);

                showMessageBox(exception.getMessage());
            }
        }
    };

    View.OnClickListener onTestSecondaryServerClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                String url = Configuration.getDataService(
                        SettingsActivity.this, txtSecondaryServer.getText().toString(), txtPort.getText().toString())+ "/Test";

                TestConnectionRequest testRequest = new TestConnectionRequest();
                testRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(SettingsActivity.this);
                String content = serializeData(testRequest);

                // Same request as the primary test, but sent to the secondary server address.
                new HttpAsyncTask(SettingsActivity.this).execute(url, null, content);
            } catch (Exception exception) {
                LogHelper.writeLog(exception);

                showMessageBox(exception.getMessage());
            }
        }
    };

    /**
     * onPreExecute shows a non-cancelable progress dialog on the UI thread. doInBackground posts
     * the request off the UI thread. onPostExecute closes the dialog and shows the outcome.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, TaskResult> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTask(Context context){
            this.context = context;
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
        protected TaskResult doInBackground(String... urls) {
            TaskResult result = null;

            try {
                result = new TaskResult();
                // The request timeout is looked up by passing the full URL to
                // Configuration.getTimeOut.
                int timeOut = Configuration.getTimeOut(context, urls[0]);
                HttpResult response = ServiceHelper.doHttpPost(context, timeOut, urls);

                // Status 0 means the server answered. The server's message is kept in Response,
                // and the user sees a fixed success text. Any other status passes the server's
                // message through.
                if (response.Status == 0) {
                    result.Status = response.Status;
                    result.Response = response.Message;
                    result.Message = "Server connected successfully.";
                } else {
                    result.Status = response.Status;
                    result.Message = response.Message;
                }
            } catch (Exception exception) {
                // An exception while posting is reported as status 1, with the exception message
                // as the text shown.
                result.Status = 1;
                result.Message = exception.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            // The dialog is closed only if it exists and is still showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // Shows the success text or the failure message produced in doInBackground.
                showMessageBox(result.Message);
            } catch (Exception exception) {
                LogHelper.writeLog(exception);

                showMessageBox(exception.getMessage());
            }
        }
    }
}
