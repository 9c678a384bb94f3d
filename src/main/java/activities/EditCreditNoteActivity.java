/*
 * Edits one stored credit-note voucher, picked by the "MID" intent extra, across a Header tab and
 * an Amount tab, and can save, share, delete or sync it with a remote data service. onCreate wires
 * the views and calls loadData, which loads the voucher through MobileCreditNote, sets its lock,
 * fills the company list and copies the header back into voucherInfo. Amount lines live in
 * amountInfo; the amount popup writes into it, then the list adapter is rebuilt and serial numbers
 * and debit/credit totals are recomputed. Saving copies header fields and amountInfo into
 * voucherInfo first. Syncing chains two AsyncTasks: a connection test that picks a reachable
 * service URL, then the upload whose response updates the stored status.
 */
package activities;

import adapters.CreditNoteItemAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import business.Configuration;
import business.MobileCompanyFull;
import business.MobileCreditNote;
import business.MobileMasterFull;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileAccount;
import entities.EMobileCompanyFull;
import entities.EMobileCreditNoteVoucher;
import entities.EMobileMasterFull;
import entities.EMobileVoucher;

import java.math.BigDecimal;
import java.text.ParseException;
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
import utilities.Utility;

/**
 * Screen for one credit-note voucher; voucherInfo holds the header and amountInfo the lines, and
 * both are written back through bal on save. The voucher stays locked (setLock 1) from
 * initializeVoucher until back-exit or onDestroy sets the lock to 0.
 */
public class EditCreditNoteActivity extends ActivityBase implements TabHost.OnTabChangeListener, CompoundButton.OnCheckedChangeListener {
    TabHost tabHost;
    DateTimePickerEx dtpDate;
    EditTextEx txtNumber;
    DropDownListEx ddlCompany;
    DropDownListEx ddlSeries;
    EditText txtNarration;
    ListViewEx lstAccounts;
    ImageView btnAdd;
    TextView lblDebitTotal;
    TextView lblCreditTotal;
    /**
     * Data-access object for credit notes, created in loadData and destroyed in onDestroy; it also
     * sets and clears the voucher lock.
     */
    MobileCreditNote bal;
    /**
     * Voucher being edited; its Status value 2 means synced, which switches to the read-only menu
     * and disables both tabs.
     */
    EMobileCreditNoteVoucher voucherInfo;
    EMobileCompanyFull companyInfo;
    /**
     * Amount lines shown in lstAccounts; when the loaded voucher has CreditNotes this is that same
     * list, and preserveVoucher assigns it back before saving.
     */
    List<EMobileAccount> amountInfo;
    /**
     * Read from the "FTE" extra; when true, leaving by back first saves the voucher and stays on
     * screen if validation fails.
     */
    boolean firstTimeEdit;
    CreditNoteItemAdapter adapter;
    /**
     * Checked positions from the adapter at the moment the multi-select delete action runs.
     */
    SparseBooleanArray selected;
    /**
     * Popup switch, rebound on each openAmountPopup: checked means party accounts and AmountType 1
     * (credit), unchecked means all accounts and AmountType 2 (debit).
     */
    Switch mode;
    /**
     * Popup account list; its tag holds the EMobileAccount being edited, which is how
     * preserveAmount tells an edit from a new line.
     */
    DropDownListEx ddlAccount;
    EditText txtAmount;
    TextView lblShortNarration;
    EditText txtShortNarration;
    /**
     * Opens the amount popup for a new line; the popup's controls are freshly inflated, so the
     * account tag is empty and preserveAmount adds rather than edits.
     */
    View.OnClickListener btnAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                openAmountPopup();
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

            // bal is null if onCreate failed before loadData, so the lock release and cleanup are
            // skipped then.
            if (bal != null) {
                if (voucherInfo != null) bal.setLock(voucherInfo.MID, (byte) 0);
                bal.destroy();
            }
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // A first-time edit is saved before exit; if validation fails the user stays on the
            // screen with the validation message.
            if (this.firstTimeEdit) {
                if (!this.saveVoucherInterim(true)) return;
            }

            // Exit needs two presses within BACK_PRESS_DELAY ms; backPressed is refreshed on every
            // press, so a slow second press only shows the toast again.
            if (this.backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
                this.bal.setLock(this.voucherInfo.MID, (byte) 0);
                super.close();
            }
            else {
                this.showMessageToast("Press BACK again to exit", false);
            }

            this.backPressed = System.currentTimeMillis();
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        // Status 2 (synced) uses a different menu resource than an editable voucher.
        if (this.voucherInfo.Status == 2)
            inflater.inflate(R.menu.voucher_action_menu_1, menu);
        else
            inflater.inflate(R.menu.voucher_action_menu_2, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Save runs full validation including debit/credit balance; other items go through
            // optionMenuClick.
            if (item.getItemId() == R.id.save_menu)
                this.saveVoucher();
            else
                this.optionMenuClick(item.getItemId());

            return true;
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }

        // Reached only when an exception was caught above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Tab setup must come before the view lookups' use by loadData, because
            // initializeVoucher may disable the tab contents by id.
            super.onCreate(savedInstanceState, R.layout.acc_edit_credit_note_screen, true, true);
            super.loadAds(this.findViewById(R.id.adContainer), R.string.edit_journal_voucher_ad_unit_id, AdSize.SMART_BANNER);

            this.tabHost = (TabHost)this.findViewById(R.id.tabHost);
            this.tabHost.setOnTabChangedListener(this);
            // setup() has to run before tabs are added; the Header tab is index 0 and Amount is
            // index 1.
            this.tabHost.setup();
            TabHost.TabSpec specs = this.tabHost.newTabSpec("Header");
            specs.setIndicator("Header");
            specs.setContent(R.id.header_tab);
            TabHost.TabSpec amountSpecs = this.tabHost.newTabSpec("Amount");
            amountSpecs.setIndicator("Amount");
            amountSpecs.setContent(R.id.amount_tab);
            this.tabHost.addTab(specs);
            this.tabHost.addTab(amountSpecs);

            this.dtpDate = (DateTimePickerEx)this.findViewById(R.id.dtpDate);
            this.txtNumber = (EditTextEx)this.findViewById(R.id.txtNumber);
            this.ddlCompany = (DropDownListEx)this.findViewById(R.id.ddlCompany);
            this.ddlCompany.setOnItemClickListener(this.ddlCompanyClickListener);
            this.ddlSeries = (DropDownListEx) this.findViewById(R.id.ddlSeries);
            this.txtNarration = (EditText)this.findViewById(R.id.txtNarration);
            this.lstAccounts = (ListViewEx)this.findViewById(R.id.lstAccounts);
            this.btnAdd = (ImageView)this.findViewById(R.id.btnAdd);
            this.btnAdd.setOnClickListener(this.btnAddClickListener);
            this.lblDebitTotal = (TextView)this.findViewById(R.id.lblDebitTotal);
            this.lblCreditTotal = (TextView)this.findViewById(R.id.lblCreditTotal);

            // Errors anywhere in loading are logged and shown, leaving the screen partly filled.
            this.loadData();
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Order matters: initializeVoucher sets voucherInfo, which loadCompanies reads to pick the
     * voucher's company, and preserveHeader then copies that selection back.
     */
    private void loadData() throws Exception {
        this.bal = new MobileCreditNote(this);
        this.initializeVoucher();
        this.loadCompanies(this.cache.getUserId());
        // The company cannot be changed once loaded; adjustItemSerialNumberAndTotal re-enables it
        // only when the amount list becomes empty.
        this.ddlCompany.setEnabled(false);
        this.preserveHeader();
    }

    @Override
    public void onTabChanged(String s) {
        try {
            // Moving to the Amount tab (index 1) copies the header fields into voucherInfo so
            // later saves and totals use the current company.
            if (this.tabHost.getCurrentTab() == 1)
                this.preserveHeader();
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Fills the company list with a default entry at index 0 followed by the user's companies,
     * then selects the voucher's company if found.
     */
    private void loadCompanies(long userID) throws Exception {
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> companies = null;

        try {
            bal = new MobileCompanyFull(this);
            companies = bal.listCompany(userID);
        }
        catch (Exception ex) {
            // Exceptions propagate; the finally block still destroys the data-access object.
            throw ex;
        }
        finally {
            if (bal != null) bal.destroy();
        }

        // A null result is treated as an empty list so the default entry can still be inserted.
        if (companies == null) companies = new ArrayList<EMobileCompanyFull>();
        companies.add(0, (EMobileCompanyFull)this.getDefaultCompanyDataObject());
        ArrayAdapterEx<EMobileCompanyFull> list = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, companies, null);
        this.ddlCompany.setAdapter(list, companies);
        int pos = super.getCompanyPosition(companies, this.voucherInfo.CompanyID);
        // A negative position means the voucher's company is not in the list, and the selection is
        // left as it is.
        if (pos >= 0) this.ddlCompany.setSelectedItem(pos);
    }

    /**
     * Same pattern as loadCompanies, but lists series for the company filtered by the voucher's
     * Type and selects the voucher's SeriesCode.
     */
    private void loadSeries(long userID, long companyID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> series = null;

        try {
            bal = new MobileMasterFull(this);
            series = bal.listSeries(userID, companyID, this.voucherInfo.Type);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }

        if (series == null) series = new ArrayList<EMobileMasterFull>();
        series.add(0, (EMobileMasterFull)this.getDefaultMasterDataObject());
        ArrayAdapterEx<EMobileMasterFull> list = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, series, null);
        this.ddlSeries.setAdapter(list, series);
        int pos = super.getMasterPosition(series, this.voucherInfo.SeriesCode);
        if (pos >= 0) this.ddlSeries.setSelectedItem(pos);
    }

    private void loadDate(long userID, long companyID) throws Exception {
        // A company id of 0 or less is the default entry, so the date is blanked instead of
        // showing the voucher's date.
        if (companyID > 0)
            this.dtpDate.setDateString(this.voucherInfo.DateString);
        else
            this.dtpDate.setText("");
    }

    /**
     * Same rule as loadDate: a non-positive company id clears the number.
     */
    private void loadNumber(long userID, long companyID) throws Exception {
        if (companyID > 0)
            this.txtNumber.setText(this.voucherInfo.Number);
        else
            this.txtNumber.setText("");
    }

    /**
     * Fills the popup's account list according to the switch: party accounts when checked, all
     * accounts otherwise.
     */
    private void loadAccounts(long userID, long companyID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> data = null;

        try {
            bal = new MobileMasterFull(this);
            data = this.mode.isChecked() ? bal.listPartyAccounts(userID, companyID) : bal.listAccounts(userID, companyID);
        } catch (Exception ex) {
            // Unlike the other loaders, a lookup failure is only toasted and the list falls back
            // to just the default entry.
            this.showMessageToast(ex.getMessage());
        }
        finally {
            if (bal != null) bal.destroy();
        }

        if (data == null) data = new ArrayList<EMobileMasterFull>();
        data.add(0, (EMobileMasterFull)this.getDefaultMasterDataObject());
        ArrayAdapterEx<EMobileMasterFull> list = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, data, "Alias");
        this.ddlAccount.setAdapter(list, data);
        // With exactly one real account (size 2 counting the default at index 0) that account is
        // selected automatically.
        if (data.size() == 2) this.ddlAccount.setSelectedItem(1);
    }

    /**
     * Copies the header controls into voucherInfo and stores the chosen company and series as
     * preferences.
     */
    private void preserveHeader() throws ParseException {
        EMobileCompanyFull selectedCompany = (EMobileCompanyFull)this.ddlCompany.getSelectedItem();
        // With no company selected nothing is copied, so date, number and narration also keep
        // their previous values.
        if (selectedCompany == null) return;
        this.voucherInfo.CompanyID = selectedCompany.SID;
        this.voucherInfo.CompanyName = selectedCompany.Name;
        super.setPreference("CreditCompany", String.valueOf(selectedCompany.SID));

        EMobileMasterFull selectedSeries = (EMobileMasterFull)this.ddlSeries.getSelectedItem();

        if (selectedSeries != null) {
            this.voucherInfo.SeriesCode = selectedSeries.Code;
            // The series preference is stored per company id, so each company remembers its own
            // series.
            super.setPreference(selectedCompany.SID, "CreditSeries", String.valueOf(selectedSeries.Code));
        }
        else {
            // Without a selection the series code becomes 0, which validateVoucher rejects as the
            // default entry.
            this.voucherInfo.SeriesCode = 0;
        }

        this.voucherInfo.DateString = this.dtpDate.getDateString();
        this.voucherInfo.Number = this.txtNumber.getText().toString();
        this.voucherInfo.Narration = this.txtNarration.getText().toString();
    }

    /**
     * Applies the popup to amountInfo; returns false, keeping the dialog open, if validation fails
     * or no account is selected.
     */
    private boolean preserveAmount() throws ParseException {
        if (!this.validateAmount()) return false;

        EMobileMasterFull selectedAccount = (EMobileMasterFull)this.ddlAccount.getSelectedItem();
        if (selectedAccount == null) return false;

        EMobileAccount item = null;
        boolean isEdit = false;

        if (this.ddlAccount.getTag() != null && this.ddlAccount.getTag() instanceof EMobileAccount)
            isEdit = true;

        if (isEdit) {
            // indexOf finds the tagged line itself, which is the object taken from the adapter in
            // editAmount.
            int amountIndex = this.amountInfo.indexOf(this.ddlAccount.getTag());
            item = this.amountInfo.get(amountIndex);
        }
        else {
            item = new EMobileAccount();
            // New lines are numbered after the current count, e.g. with 3 lines the new one gets
            // SerialNo 4; adjustItemSerialNumberAndTotal renumbers afterwards anyway.
            item.SerialNo = this.amountInfo.size() + 1;
            // Code and name are set only for new lines; an edit keeps the original account because
            // editAmount disables the account list.
            item.Code = selectedAccount.Code;
            item.AccountName = selectedAccount.Name;
        }

        // txtAmount was already checked by validateAmount, so this parse succeeds here.
        item.Amount = Double.parseDouble(this.txtAmount.getText().toString());
        item.ShortNarration = this.txtShortNarration.getText().toString();
        // The switch decides the side: checked gives 1 (credit), unchecked gives 2 (debit).
        item.AmountType = this.mode.isChecked() ? (byte) 1 : (byte) 2;

        if (!isEdit) this.amountInfo.add(item);
        // Once a line exists the company is locked so accounts stay consistent with it.
        this.ddlCompany.setEnabled(false);

        return true;
    }

    private boolean validateAmount() {
        if (this.ddlAccount.getSelectedItem() == null) {
            this.showMessageBox("Account is required.");
            return false;
        }
        // Code 0 is the default entry inserted at index 0 by loadAccounts.
        if (((EMobileMasterFull)this.ddlAccount.getSelectedItem()).Code == 0) {
            this.showMessageBox("Account is required.");
            return false;
        }

        if (this.txtAmount.getText().toString().isEmpty()) {
            this.showMessageBox("Amount is required.");
            return false;
        }

        // A non-numeric amount makes parseDouble throw; the popup's OK handler logs and shows that
        // error and keeps the dialog open. Zero and negative values are rejected here.
        if (Double.parseDouble(this.txtAmount.getText().toString()) <= 0) {
            this.showMessageBox("Amount is required.");
            return false;
        }

        return true;
    }

    /**
     * Rebuilds the adapter over amountInfo and sets up long-press multi-select with a delete
     * action.
     */
    private void populateAmountList() {
        EMobileCompanyFull companyToConsider = (EMobileCompanyFull)this.ddlCompany.getSelectedItem();
        // Before companies are loaded the list has no selection, so the company fetched in
        // initializeVoucher supplies the country code for number formatting.
        if (companyToConsider == null) companyToConsider = this.companyInfo;
        this.adapter = new CreditNoteItemAdapter(this, this.lstAccounts, this.amountInfo, companyToConsider.CountryCode);
        this.lstAccounts.setAdapter(this.adapter);

        this.lstAccounts.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        this.lstAccounts.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                actionMode.setTitle(String.format("%s item(s) selected", lstAccounts.getCheckedItemCount()));
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                MenuInflater menuInflater = actionMode.getMenuInflater();
                menuInflater.inflate(R.menu.voucher_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                try {
                    switch (menuItem.getItemId()) {
                        case R.id.delete:
                            selected = adapter.getSelectedIds();
                            EMobileAccount car;

                            // Captures all selected ids with a loop
                            for (int i = (selected.size() - 1); i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    // Remove selected Acccounts from the list
                                    car = adapter.getItem(selected.keyAt(i));
                                    adapter.remove(car);
                                }
                            }

                            // Renumbers and re-totals after deletion, and re-enables the company
                            // if the list is now empty.
                            adjustItemSerialNumberAndTotal();
                            showMessageToast("Amount(s) deleted successfully.");
                            actionMode.finish();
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
            public void onDestroyActionMode(ActionMode actionMode) {
                // Clears the adapter's selection when the action mode ends, whether by delete or
                // by cancel.
                adapter.removeSelection();
            }
        });
    }

    private void adjustItemSerialNumberAndTotal() {
        int counter = this.amountInfo.size();
        double totalCreditAmount = 0.0;
        double totalDebitAmount = 0.0;

        for (int i = 0; i < counter; i++) {
            EMobileAccount item = this.amountInfo.get(i);
            if (item.AmountType == 1) {
                item.SerialNo = i + 1;
                totalCreditAmount = totalCreditAmount + item.Amount;
            }
            else {
                item.SerialNo = i + 1;
                totalDebitAmount = totalDebitAmount + item.Amount;
            }
        }

        // The voucher's stored Amount is the debit total only.
        this.voucherInfo.Amount = totalDebitAmount;
        EMobileCompanyFull companyToConsider = (EMobileCompanyFull)this.ddlCompany.getSelectedItem();
        if (companyToConsider == null) companyToConsider = this.companyInfo;
        this.lblCreditTotal.setText(Utility.roundOff3Decimal(companyToConsider.CountryCode, totalCreditAmount));
        this.lblDebitTotal.setText(Utility.roundOff3Decimal(companyToConsider.CountryCode, totalDebitAmount));
        // With no lines left the company may be changed again.
        if (counter <= 0) this.ddlCompany.setEnabled(true);
    }

    /**
     * Looks up one company for the current user; exceptions propagate after the data-access object
     * is destroyed.
     */
    private EMobileCompanyFull getCompany(long companyID) throws Exception {
        MobileCompanyFull bal = null;
        EMobileCompanyFull masterData;

        try {
            bal = new MobileCompanyFull(this);
            masterData = bal.getCompany(this.cache.getUserId(), companyID);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }

        return masterData;
    }

    /**
     * Loads the voucher named by the "MID" extra, fills the amount list and totals, and takes the
     * edit lock. A missing MID extra makes parseLong throw; a missing "FTE" extra parses as false.
     */
    private void initializeVoucher() throws Exception {
        long masterID = Long.parseLong(this.getIntent().getStringExtra("MID"));
        this.firstTimeEdit = Boolean.parseBoolean(this.getIntent().getStringExtra("FTE"));
        this.voucherInfo = this.bal.getVoucher(this.cache.getUserId(), masterID, true);
        // An unknown id yields an empty voucher rather than failing.
        if (this.voucherInfo == null) this.voucherInfo = new EMobileCreditNoteVoucher();
        this.amountInfo = this.voucherInfo.CreditNotes;
        if (this.amountInfo == null) this.amountInfo = new ArrayList<EMobileAccount>();

        // Fetched here because the company list is not loaded yet when the totals below need a
        // country code.
        this.companyInfo = this.getCompany(this.voucherInfo.CompanyID);

        // Populate list
        this.populateAmountList();

        // Load total value
        EMobileCompanyFull companyToConsider = (EMobileCompanyFull)this.ddlCompany.getSelectedItem();
        if (companyToConsider == null) companyToConsider = this.companyInfo;
        // Both labels start from the stored Amount; the split into credit and debit is recomputed
        // only after a line is added or removed.
        this.lblDebitTotal.setText(Utility.roundOff3Decimal(companyToConsider.CountryCode, this.voucherInfo.Amount));
        this.lblCreditTotal.setText(Utility.roundOff3Decimal(companyToConsider.CountryCode, this.voucherInfo.Amount));
        this.txtNarration.setText(this.voucherInfo.Narration);

        // If synced, show it readonly
        if (this.voucherInfo.Status == 2) {
            this.enableDisableView(this.findViewById(R.id.header_tab), false);
            this.enableDisableView(this.findViewById(R.id.amount_tab), false);
        }

        // Locks the id from the intent, which onDestroy and onBackPressed release through
        // voucherInfo.MID.
        this.bal.setLock(masterID, (byte) 1);
    }

    /**
     * Header and amount checks in order, stopping at the first failure with a message; each
     * default entry (id or code 0) counts as missing.
     */
    private boolean validateVoucher() {
        if (this.ddlCompany.getSelectedItem() == null) {
            this.showMessageBox("Company is required.");
            return false;
        }
        if (((EMobileCompanyFull)this.ddlCompany.getSelectedItem()).SID == 0) {
            this.showMessageBox("Company is required.");
            return false;
        }

        if (this.ddlSeries.getSelectedItem() == null) {
            this.showMessageBox("Series is required.");
            return false;
        }
        if (((EMobileMasterFull)this.ddlSeries.getSelectedItem()).Code == 0) {
            this.showMessageBox("Series is required.");
            return false;
        }

        if (this.dtpDate.getText().toString().trim().isEmpty()) {
            this.showMessageBox("Date is required.");
            return false;
        }

        if (!this.dtpDate.validateDate()) {
            this.showMessageBox("Date is not valid.");
            return false;
        }

        if (this.amountInfo == null || this.amountInfo.size() <= 0) {
            this.showMessageBox("Amounts are required.");
            return false;
        }

        return true;
    }

    /**
     * Full save: header and line checks, then credit and debit totals must match, then voucherInfo
     * is refreshed from the controls and written.
     */
    private void saveVoucher() throws Exception {
        if (!this.validateVoucher(true)) return;
        if (!this.validateAmounts()) return;
        this.preserveVoucher(true);
        this.bal.saveVoucher(this.cache.getUserId(), this.voucherInfo);
        this.showMessageToast("Credit Note saved successfully.");
    }

    /**
     * Sums in BigDecimal from each double's decimal form, so e.g. credit 0.3 against debits 0.1
     * and 0.2 compares equal, while the double sum 0.1 + 0.2 is 0.30000000000000004.
     */
    private boolean validateAmounts() {
        BigDecimal creditAmount = BigDecimal.ZERO, debitAmount = BigDecimal.ZERO;
        for (EMobileAccount account : this.amountInfo) {
            if (account.AmountType == 1)
                creditAmount = creditAmount.add(BigDecimal.valueOf(account.Amount));
            else
                debitAmount = debitAmount.add(BigDecimal.valueOf(account.Amount));
        }

        // compareTo ignores scale, so 0.30 and 0.3 are equal.
        if (creditAmount.compareTo(debitAmount) != 0) {
            this.showMessageBox("Debit and Credit amounts should be equal.");
            return false;
        }

        return true;
    }

    /**
     * Saves without the balance check, used before exit, share and sync. A synced voucher (Status
     * 2) is left untouched and reported as success.
     */
    private boolean saveVoucherInterim(boolean validateCurrent) throws Exception {
        if (this.voucherInfo.Status == 2) return true;
        if (!this.validateVoucher(validateCurrent)) return false;

        this.showMessageToast("Saving voucher changes...");
        this.preserveVoucher(validateCurrent);
        this.bal.saveVoucher(this.cache.getUserId(), this.voucherInfo);

        return true;
    }

    /**
     * Routes the action-bar items other than save; failures are logged and shown.
     */
    private void optionMenuClick(final int menuId) {
        try {
            switch (menuId) {
                case R.id.print:
                    showMessageToast("Coming soon...");
                    break;
                case R.id.whatsapp:
                case R.id.whatsappb:
                case R.id.sms:
                    this.optionShare(menuId);
                    break;
                case R.id.delete:
                    this.deleteVoucher();
                    break;
                case R.id.sync:
                    this.syncVoucher();
                    break;
            }
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Saves first so the message is built from the current data, then after 1.5 s builds the text
     * and opens the chosen channel with no recipient.
     */
    private void optionShare(final int channelID) throws Exception {
        if (!this.saveVoucherInterim(false)) return;

        // The Handler is created on the UI thread, so the delayed runnable runs there too.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String voucherMessage = bal.createMessage(cache.getUserId(), voucherInfo);

                    switch (channelID) {
                        case R.id.whatsapp:
                            sendWhatsApp("", voucherMessage);
                            break;
                        case R.id.whatsappb:
                            sendWhatsAppB("", voucherMessage);
                            break;
                        case R.id.sms:
                            sendMessage("", voucherMessage);
                            break;
                    }
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }, 1500);
    }

    /**
     * Asks for confirmation; on yes the voucher is deleted by its MID and the screen closes, on no
     * the dialog is cancelled.
     */
    private void deleteVoucher() {
        this.showConfirmBox(String.format("Are you sure to delete the Credit Note \"MID-%s\"?", this.voucherInfo.MID), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            bal.deleteVoucher(cache.getUserId(), voucherInfo.MID);
                            showMessageToast(String.format("Credit Note \"MID-%s\" deleted successfully.", voucherInfo.MID));
                            close();
                        }
                        catch (Exception ex) {
                            LogHelper.writeLog(ex);
                            showMessageBox(ex.getMessage());
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
    }

    /**
     * Saves first, because the sync task reads the voucher back from storage by MID, then after
     * 1.5 s starts the connection test, which launches the upload on success.
     */
    private void syncVoucher() throws Exception {
        if (!this.saveVoucherInterim(true)) return;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    //check server credentials, if exist then sync or else error message
                    HttpAsyncTask task = new HttpAsyncTask(EditCreditNoteActivity.this);
                    task.execute(null, null, null);
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }, 1500);
    }

    /**
     * Same checks in the same order as the no-argument overload; saveVoucher and
     * saveVoucherInterim call this one.
     */
    private boolean validateVoucher(boolean validateAmounts) {
        if (this.ddlCompany.getSelectedItem() == null) {
            this.showMessageBox("Company is required.");
            return false;
        }
        if (((EMobileCompanyFull)this.ddlCompany.getSelectedItem()).SID == 0) {
            this.showMessageBox("Company is required.");
            return false;
        }

        if (this.ddlSeries.getSelectedItem() == null) {
            this.showMessageBox("Series is required.");
            return false;
        }
        if (((EMobileMasterFull)this.ddlSeries.getSelectedItem()).Code == 0) {
            this.showMessageBox("Series is required.");
            return false;
        }

        if (this.dtpDate.getText().toString().trim().isEmpty()) {
            this.showMessageBox("Date is required.");
            return false;
        }

        if (!this.dtpDate.validateDate()) {
            this.showMessageBox("Date is not valid.");
            return false;
        }

        if (this.amountInfo == null || this.amountInfo.size() <= 0) {
            this.showMessageBox("Amounts are required.");
            return false;
        }

        return true;
    }

    /**
     * Copies the header controls into voucherInfo and attaches the current amount list.
     */
    private void preserveVoucher(boolean validateAmounts) throws Exception {
        this.preserveHeader();
        this.voucherInfo.CreditNotes = this.amountInfo;
    }

    /**
     * Second stage of sync: uploads the stored voucher to the base URL passed as urls[0] and
     * reports the MID and whether the server accepted it.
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

            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Runs off the UI thread; returns null on any exception, which onPostExecute reports as a
         * failed operation.
         */
        @Override
        protected EKeyValuePair doInBackground(String... urls) {
            SyncData bal = new SyncData(EditCreditNoteActivity.this);

            try {
                // Reads the voucher from storage by MID rather than using the in-memory copy.
                EMobileCreditNoteVoucher voucherInfo = (EMobileCreditNoteVoucher)bal.getVoucher(EditCreditNoteActivity.this.voucherInfo.MID);

                SyncCreditNoteVoucherRequest request = new SyncCreditNoteVoucherRequest();
                request.UserID = voucherInfo.UserID;
                request.CreditNoteVoucher = voucherInfo;

                // The result key is the MID string and the value is the boolean from
                // sendDataToServer.
                return new EKeyValuePair(String.valueOf(EditCreditNoteActivity.this.voucherInfo.MID), sendDataToServer(urls[0] + "/SyncCreditNoteVoucher", request));
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                return null;
            }
            finally {
                bal.destroy();
            }
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);
            if (this.progressDialog != null && this.progressDialog.isShowing())
                this.progressDialog.dismiss();

            try {
                if (result == null)
                    showMessageBox("Could not perform the operation.");
                else {
                    // Success marks the voucher synced (2) and disables both tabs; failure marks
                    // it 1, matching what sendDataToServer wrote to storage.
                    if ((boolean)result.Value) {
                        showMessageBox(String.format("Credit Note \"MID-%s\" synced successfully.", result.Key));
                        EditCreditNoteActivity.this.voucherInfo.Status = 2;
                        EditCreditNoteActivity.this.enableDisableView(EditCreditNoteActivity.this.findViewById(R.id.header_tab), false);
                        EditCreditNoteActivity.this.enableDisableView(EditCreditNoteActivity.this.findViewById(R.id.amount_tab), false);
                    }
                    else {
                        showMessageBox(String.format("Credit Note \"MID-%s\" could not be synced.", result.Key));
                        EditCreditNoteActivity.this.voucherInfo.Status = 1;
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
     * First stage of sync: tests the primary data service, then the alternate, and returns the URL
     * that answered in Key, or an empty Key when none is usable.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Key gets the URL only when a service replied and its code is neither invalid-identifier
         * nor proxy-timeout; for those two codes Key is empty and Value keeps the reply; when
         * nothing answered or the reply cannot be parsed both are empty or null.
         */
        @Override
        protected EKeyValuePairEx doInBackground(String... urls) {
            EKeyValuePairEx data = null;

            try {
                data = new EKeyValuePairEx();
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                String postData = serializeData(request);

                String url = Configuration.getDataService(EditCreditNoteActivity.this, true);
                // The timeout is looked up for the primary URL and reused for the alternate one.
                int timeOut = Configuration.getTimeOut(this.context, url + "/Test");

                HttpResult result = ServiceHelper.doHttpPost(this.context, timeOut, url + "/Test", null, postData);
                if (result.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            data.Key = "";
                            data.Value = result;
                        } else {
                            data.Key = url;
                            data.Value = result;
                        }
                    }
                    catch (JSONException ex) {
                        data.Key = "";
                        data.Value = null;
                    }
                }
                else {
                    // Fall back to the alternate data service
                    url = Configuration.getDataService(EditCreditNoteActivity.this, false);
                    result = ServiceHelper.doHttpPost(this.context, timeOut, url + "/Test", null, postData);
                    if (result.Status == 0) {
                        // A parse failure here is not caught locally; the outer catch turns it
                        // into an empty result.
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            data.Key = "";
                            data.Value = result;
                        } else {
                            data.Key = url;
                            data.Value = result;
                        }
                    }
                    else {
                        data.Key = "";
                        data.Value = null;
                    }
                }
            }
            catch (Exception ex) {
                data.Key = "";
                data.Value = null;
            }

            return data;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);
            if (this.progressDialog != null && this.progressDialog.isShowing())
                this.progressDialog.dismiss();

            try {
                // An empty Key means no usable server; a stored reply with one of the two error
                // codes and a false Status is raised so the catch shows the server's message.
                if (result.Key.isEmpty()) {
                    if (result.Value == null)
                        showMessageBox("Could not connect to server.");
                    else {
                        HttpResult httpResult = (HttpResult)result.Value;
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();

                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE)
                            throw new Exception(response.Message);
                        else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE)
                            throw new Exception(response.Message);
                    }
                }
                else {
                    // A usable URL starts the upload stage with that URL as its only argument.
                    HttpAsyncTaskForSyncing task = new HttpAsyncTaskForSyncing(EditCreditNoteActivity.this);
                    task.execute(result.Key, null, null);
                }
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Posts the voucher with an auth token built from it, writes the outcome to storage, and
     * returns false when the resulting status is 1, true for any other status.
     */
    private boolean sendDataToServer(String url, SyncCreditNoteVoucherRequest requestMessage) throws Exception {
        boolean status = true;
        String authData = this.buildAuthToken(requestMessage.CreditNoteVoucher);
        String postData = this.serializeData(requestMessage);
        int timeOut = Configuration.getTimeOut(EditCreditNoteActivity.this, url);
        HttpResult result = ServiceHelper.doHttpPost(this, timeOut, url, authData, postData);

        // Status -1 from the HTTP helper is recorded as a failed sync (status 1) with the helper's
        // message as the error.
        if (result.Status == -1) {
            EMobileCreditNoteVoucher voucher = new EMobileCreditNoteVoucher();
            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = requestMessage.CreditNoteVoucher.MID;
            this.updateVoucher(voucher);
            status = voucher.Status == 1 ? false : true;
            return status;
        }

        SyncCreditNoteVoucherResponse response;

        try {
            response = deserializeData(result.Message, SyncCreditNoteVoucherResponse.class);
            if (response == null)
                throw new Exception(result.Message);
        }
        catch (Exception ex) {
            EMobileCreditNoteVoucher voucher = new EMobileCreditNoteVoucher();
            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = requestMessage.CreditNoteVoucher.MID;

            response = new SyncCreditNoteVoucherResponse();
            response.CreditNoteVoucher = voucher;
        }

        this.updateVoucher(response.CreditNoteVoucher);
        status = response.CreditNoteVoucher.Status == 1 ? false : true;

        return status;
    }

    /**
     * Writes the sync outcome for one voucher to storage; exceptions propagate after the
     * data-access object is destroyed.
     */
    private void updateVoucher(EMobileVoucher voucherInfo) throws Exception {
        SyncData bal = null;

        try {
            bal = new SyncData(this);
            bal.updateVoucher(voucherInfo);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
    }

    /**
     * Dispatches a row's edit or delete menu choice for the given list position; errors are logged
     * and shown.
     */
    public void adapterItemMenuClick(int menuId, int position) {
        try {
            switch (menuId) {
                case R.id.edit:
                    this.editAmount(position);
                    break;
                case R.id.delete:
                    this.deleteAmount(position);
                    break;
            }
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Opens the popup first, because it creates fresh controls, then fills them from the line. The
     * switch is set before the account is selected since a change of the switch reloads the
     * account list.
     */
    private void editAmount(int position) throws Exception {
        EMobileAccount amountInfo = this.adapter.getItem(position);
        this.openAmountPopup();
        if (amountInfo.AmountType == 1)
            this.mode.setChecked(true);
        else
            this.mode.setChecked(false);
        this.ddlAccount.setSelectedItem("Code", amountInfo.Code);
        // The tag marks edit mode for preserveAmount, and disabling the list keeps the line's
        // account fixed.
        this.ddlAccount.setTag(amountInfo);
        this.ddlAccount.setEnabled(false);
        this.txtAmount.setText(String.valueOf(amountInfo.Amount));
        this.txtShortNarration.setText(amountInfo.ShortNarration);
    }

    /**
     * Removes the row by position through the adapter, then renumbers and re-totals.
     */
    private void deleteAmount(int position) {
        this.adapter.remove(position);
        this.adjustItemSerialNumberAndTotal();
    }

    private void openAmountPopup() throws Exception {
        // inflate amount view
        View accountView = this.getLayoutInflater().inflate(R.layout.acc_credit_note_amount_screen, null);
        this.mode = (Switch)accountView.findViewById(R.id.switch_mode);
        this.ddlAccount = (DropDownListEx)accountView.findViewById(R.id.ddlAccount);
        this.txtAmount = (EditText)accountView.findViewById(R.id.txtAmount);
        this.lblShortNarration = (TextView)accountView.findViewById(R.id.lblShortNarration);
        this.txtShortNarration = (EditText)accountView.findViewById(R.id.txtShortNarration);
        // The listener is attached before loadAccounts, which reads the switch state to pick party
        // or all accounts.
        this.mode.setOnCheckedChangeListener(this);
        EMobileCompanyFull companyToConsider = (EMobileCompanyFull)this.ddlCompany.getSelectedItem();
        // Without a selected company, company id 0 is passed.
        if (companyToConsider != null) {
            this.loadAccounts(this.cache.getUserId(), companyToConsider.SID);
        } else {
            this.loadAccounts(this.cache.getUserId(), 0);
        }

        // Build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setView(accountView);
        builder.setTitle("Amount");
        // The empty listener only creates the button; its click handling is replaced after show.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int whichButton) {
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Handle OK here so the dialog stays open when validation fails
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // On success the adapter is rebuilt over amountInfo, totals and serials
                    // recomputed, and only then is the dialog closed.
                    if (EditCreditNoteActivity.this.preserveAmount()) {
                        populateAmountList();
                        adjustItemSerialNumberAndTotal();
                        dialog.dismiss();
                    }
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Flipping the popup switch reloads the account list for the new mode, which resets the
     * account selection.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        EMobileCompanyFull companyToConsider = (EMobileCompanyFull)this.ddlCompany.getSelectedItem();
        try {
            this.loadAccounts(this.cache.getUserId(), companyToConsider != null ? companyToConsider.SID : 0);
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * On a company choice, reloads series, date and number for it, clears the narration, and then
     * reloads the voucher from storage through initializeVoucher, which refills the list, totals
     * and narration and takes the lock again.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull companyToConsider = (EMobileCompanyFull)EditCreditNoteActivity.this.ddlCompany.getSelectedItem();
                // No selection is handled as company 0, which blanks date and number.
                if (companyToConsider != null) {
                    EditCreditNoteActivity.this.loadSeries(EditCreditNoteActivity.this.cache.getUserId(), companyToConsider.SID);
                    EditCreditNoteActivity.this.loadDate(EditCreditNoteActivity.this.cache.getUserId(), companyToConsider.SID);
                    EditCreditNoteActivity.this.loadNumber(EditCreditNoteActivity.this.cache.getUserId(), companyToConsider.SID);
                } else {
                    EditCreditNoteActivity.this.loadSeries(EditCreditNoteActivity.this.cache.getUserId(), 0);
                    EditCreditNoteActivity.this.loadDate(EditCreditNoteActivity.this.cache.getUserId(), 0);
                    EditCreditNoteActivity.this.loadNumber(EditCreditNoteActivity.this.cache.getUserId(), 0);
                }
                EditCreditNoteActivity.this.txtNarration.setText("");
                EditCreditNoteActivity.this.initializeVoucher();
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                EditCreditNoteActivity.this.showMessageBox(ex.getMessage());
            }
        }
    };
}
