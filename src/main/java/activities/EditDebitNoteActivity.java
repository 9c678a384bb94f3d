/*
 * Lets the user edit one stored debit note voucher: a header tab (company, series, date, number,
 * narration) and an amount tab listing account lines, each added or edited through a popup dialog.
 * Start-up loads the voucher whose MID arrives as an intent extra, marks it locked through
 * MobileDebitNote, and fills the drop-downs from the voucher's values. The lock is cleared when
 * the user leaves by pressing BACK twice and again in onDestroy. Saving copies the widgets back
 * into voucherInfo and writes it through the same MobileDebitNote object. Syncing first saves,
 * then tests the primary and fallback services and posts the stored voucher to whichever one
 * answered.
 */
package activities;

import adapters.DebitNoteItemAdapter;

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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import business.Configuration;
import business.MobileCompanyFull;
import business.MobileDebitNote;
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
import entities.EMobileDebitNoteVoucher;
import entities.EMobileMasterFull;
import entities.EMobileVoucher;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncDebitNoteVoucherRequest;
import requests.TestConnectionRequest;

import responses.SyncDebitNoteVoucherResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.Utility;

public class EditDebitNoteActivity extends ActivityBase implements TabHost.OnTabChangeListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * The voucher being edited, loaded by MID in initializeVoucher; an empty voucher is used when
     * none is found. Its Status is read to choose the menu and to skip interim saves, and it
     * becomes 2 after a successful sync.
     */
    EMobileDebitNoteVoucher voucherInfo;
    /**
     * Working list of amount lines, shared with the list adapter and with voucherInfo.DebitNotes.
     * preserveVoucher assigns it back to the voucher before each save.
     */
    List<EMobileAccount> amountInfo;
    /**
     * Company of the loaded voucher; the amount list and the totals fall back to it while
     * ddlCompany has no selection.
     */
    EMobileCompanyFull companyInfo;
    TabHost tabHost;
    DateTimePickerEx dtpDate;
    EditTextEx txtNumber;
    DropDownListEx ddlCompany;
    DropDownListEx ddlSeries;
    EditText txtNarration;
    ListViewEx lstAccounts;
    ImageView btnAdd;
    DropDownListEx ddlAccount;
    /**
     * Switch in the amount popup. When checked, a line gets AmountType 1 and the account list
     * holds all accounts; when unchecked, it gets AmountType 2 and only party accounts.
     */
    Switch mode;
    EditText txtAmount;
    EditText txtShortNarration;
    TextView lblShortNarration;
    TextView lblDebitTotal;
    TextView lblCreditTotal;
    /**
     * Positions marked in the list's multi-select mode, captured when the delete action runs.
     */
    SparseBooleanArray selected;
    DebitNoteItemAdapter adapter;
    /**
     * Parsed from the "FTE" intent extra; when true, pressing BACK must first pass a strict
     * interim save.
     */
    boolean firstTimeEdit;
    /**
     * Data-layer object created in loadData and kept until onDestroy; used for loading, saving,
     * locking, deleting and building share text.
     */
    MobileDebitNote bal;
    /**
     * Set to true only by a strict interim save made while firstTimeEdit is true.
     */
    boolean signLocChangesSaved;


    /**
     * Clears the voucher lock before releasing bal, because the lock must be cleared while bal is
     * still usable. If onCreate failed before bal was made, bal is null and this step is skipped.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (bal != null) {
                if (this.voucherInfo != null)
                    bal.setLock(this.voucherInfo.MID, (byte) 0);
                bal.destroy();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            super.showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // A first-time edit is saved before the exit check; if validation fails, the method
            // returns and the activity stays open, so an invalid new voucher cannot be left by
            // pressing BACK.
            if (firstTimeEdit) {
                if (!this.saveVoucherInterim(true))
                    return;
            }
            // Exit needs two BACK presses within 2000 ms. The lock taken in initializeVoucher is
            // released on this path and again in onDestroy.
            if (super.backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
                bal.setLock(this.voucherInfo.MID, (byte) 0);
                super.close();
            } else {
                super.showMessageToast("Press BACK again to exit", false);
            }
            // The time is recorded on every press, so the second press must land within
            // BACK_PRESS_DELAY of the first one.
            super.backPressed = System.currentTimeMillis();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            super.showMessageBox(ex.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Status 2, which the sync task sets after the server accepts the voucher, selects the
        // first menu variant; every other status gets the second one.
        if (this.voucherInfo.Status == 2)
            menuInflater.inflate(R.menu.voucher_action_menu_1, menu);
        else
            menuInflater.inflate(R.menu.voucher_action_menu_2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Save is handled here directly; delete, print, share and sync go through
            // optionMenuClick.
            if (item.getItemId() == R.id.save_menu) {
                this.saveVoucher();
            } else {
                this.optionMenuClick(item.getItemId());
            }
            return true;
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            super.showMessageBox(ex.getMessage());
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {

            // Each view is looked up before loadData runs, because loading fills those views and
            // reads their selections.
            super.onCreate(savedInstanceState
                    , R.layout.acc_edit_debit_note_screen
                    , true, true);
            super.loadAds(findViewById(R.id.adContainer)
                    , R.string.edit_journal_voucher_ad_unit_id
                    , AdSize.SMART_BANNER);

            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(this);
            tabHost.setup();

            TabHost.TabSpec spec1 = tabHost.newTabSpec("Header");
            spec1.setIndicator("Header");
            spec1.setContent(R.id.header_tab);

            TabHost.TabSpec spec2 = tabHost.newTabSpec("Amount");
            spec2.setIndicator("Amount");
            spec2.setContent(R.id.amount_tab);

            tabHost.addTab(spec1);
            tabHost.addTab(spec2);

            dtpDate = (DateTimePickerEx) findViewById(R.id.dtpDate);
            txtNumber = (EditTextEx) findViewById(R.id.txtNumber);
            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            ddlSeries = (DropDownListEx) findViewById(R.id.ddlSeries);
            txtNarration = (EditText) findViewById(R.id.txtNarration);
            lstAccounts = (ListViewEx) findViewById(R.id.lstAccounts);
            btnAdd = (ImageView) findViewById(R.id.btnAdd);
            btnAdd.setOnClickListener(this.btnAddClickListener);
            lblDebitTotal = (TextView) findViewById(R.id.lblDebitTotal);
            lblCreditTotal = (TextView) findViewById(R.id.lblCreditTotal);

            // Must stay last: initializeVoucher, loadCompanies and preserveHeader all use the
            // views bound above.
            this.loadData();

        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            super.showMessageBox(ex.getMessage());
        }
    }

    /**
     * The order matters: bal must exist before initializeVoucher reads the voucher, and
     * voucherInfo must exist before loadCompanies selects its CompanyID. The company list is then
     * locked, and preserveHeader copies the selected company and series back into voucherInfo and
     * the saved preferences.
     */
    private void loadData() throws Exception {
        bal = new MobileDebitNote(this);
        this.initializeVoucher();
        loadCompanies(cache.getUserId());
        this.ddlCompany.setEnabled(false);
        this.preserveHeader();
    }

    View.OnClickListener btnAddClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                openAmountPopup();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Changing the company reloads the series list and resets the date and number from
     * voucherInfo, or blanks them when the placeholder (SID 0) is picked. It then runs
     * initializeVoucher again, which reloads the stored voucher and its amount lines and takes the
     * lock again.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                EMobileCompanyFull selectedItem = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (selectedItem != null) {
                    loadSeries(cache.getUserId(), selectedItem.SID);
                    loadDate(cache.getUserId(), selectedItem.SID);
                    loadNumber(cache.getUserId(), selectedItem.SID);
                } else {
                    loadSeries(cache.getUserId(), 0);
                    loadDate(cache.getUserId(), 0);
                    loadNumber(cache.getUserId(), 0);
                }
                txtNarration.setText("");
                initializeVoucher();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    @Override
    public void onTabChanged(String tabId) {
        try {
            // Tab index 1 is the Amount tab; leaving the header copies the header fields into
            // voucherInfo, so the share and save paths see current values.
            if (tabHost.getCurrentTab() == 1) {
                this.preserveHeader();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            super.showMessageBox(ex.getMessage());
        }
    }

    /**
     * Fills ddlCompany with the user's companies after a placeholder at index 0 and selects the
     * voucher's company. The MobileCompanyFull object is released in finally, whether or not
     * loading failed.
     */
    private void loadCompanies(long userId) throws Exception {
        MobileCompanyFull bal = null;
        try {
            try {
                bal = new MobileCompanyFull(this);
                List<EMobileCompanyFull> list = bal.listCompany(userId);
                if (list == null)
                    list = new ArrayList<>();
                // The placeholder sits at index 0, so a real company is never at position 0;
                // validateVoucher rejects a selection whose SID is 0.
                list.add(0, getDefaultCompanyDataObject());
                ArrayAdapterEx adapter = new ArrayAdapterEx<EMobileCompanyFull>(this
                        , R.layout.gen_spinner_item, list, null);
                this.ddlCompany.setAdapter(adapter, list);
                // A negative index means the voucher's CompanyID is not in the list, and the
                // drop-down keeps its default selection.
                int ndx = super.getCompanyPosition(list, this.voucherInfo.CompanyID);
                if (ndx >= 0) {
                    this.ddlCompany.setSelectedItem(ndx);
                }
            } catch (Exception ex) {
                throw ex;
            }
        } finally {
            if (bal != null)
                bal.destroy();
        }
    }

    /**
     * Same pattern as loadCompanies, for series of the voucher's Type within one company; the
     * voucher's SeriesCode is preselected when found.
     */
    private void loadSeries(long userId, long companyId) throws Exception {
        MobileMasterFull bal = null;
        try {
            try {
                bal = new MobileMasterFull(this);
                List<EMobileMasterFull> list = bal.listSeries(userId, companyId, this.voucherInfo.Type);
                if (list == null)
                    list = new ArrayList<>();
                list.add(0, getDefaultMasterDataObject());
                ArrayAdapterEx adapter = new ArrayAdapterEx<EMobileMasterFull>(this
                        , R.layout.gen_spinner_item, list, null);
                this.ddlSeries.setAdapter(adapter, list);
                int ndx = super.getMasterPosition(list, this.voucherInfo.SeriesCode);
                if (ndx >= 0) {
                    this.ddlSeries.setSelectedItem(ndx);
                }
            } catch (Exception ex) {
                throw ex;
            }
        } finally {
            if (bal != null)
                bal.destroy();
        }
    }

    /**
     * The date is only shown for a real company (id > 0); choosing the placeholder company clears
     * it, and validateVoucher then reports "Date is required.".
     */
    private void loadDate(long userId, long companyId) throws Exception {
        if (companyId > 0) {
            this.dtpDate.setDateString(this.voucherInfo.DateString);
        } else {
            this.dtpDate.setText("");
        }
    }

    /**
     * Same rule as loadDate, applied to the voucher number.
     */
    private void loadNumber(long userId, long companyId) throws Exception {
        if (companyId > 0) {
            this.txtNumber.setText(this.voucherInfo.Number);
        } else {
            this.txtNumber.setText("");
        }
    }

    /**
     * Rebuilds the account drop-down for the popup: all accounts when the mode switch is on, party
     * accounts when it is off.
     */
    private void loadAccounts(long userId, long companyId) throws Exception {
        MobileMasterFull bal = null;
        try {
            List<EMobileMasterFull> list = null;
            try {
                bal = new MobileMasterFull(this);
                if (mode.isChecked())
                    list = bal.listAccounts(userId, companyId);
                else
                    list = bal.listPartyAccounts(userId, companyId);
            } catch (Exception ex) {
                showMessageToast(ex.getMessage());
            }
            if (list == null)
                list = new ArrayList<>();
            list.add(0, getDefaultMasterDataObject());
            ArrayAdapterEx adapter = new ArrayAdapterEx<EMobileMasterFull>(this
                    , R.layout.gen_spinner_item, list, "Alias");
            this.ddlAccount.setAdapter(adapter, list);
            // A size of 2 means a single real account after the placeholder, and that account is
            // preselected. For example, one party account gives [placeholder, account], and index
            // 1 is chosen.
            if (list.size() == 2)
                this.ddlAccount.setSelectedItem(1);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null)
                bal.destroy();
        }
    }

    /**
     * Copies the header widgets into voucherInfo. With no company selected it returns before
     * touching anything, so series, date, number and narration are left unchanged too.
     */
    private void preserveHeader() throws ParseException {
        EMobileCompanyFull companyObj = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
        if (companyObj == null) {
            return;
        }
        this.voucherInfo.CompanyID = companyObj.SID;
        this.voucherInfo.CompanyName = companyObj.Name;
        // The chosen company is stored as a global preference and the series under a per-company
        // key; these two preferences are the only persistence outside the voucher itself.
        super.setPreference("DebitCompany", String.valueOf(companyObj.SID));

        EMobileMasterFull seriesObj = (EMobileMasterFull) this.ddlSeries.getSelectedItem();
        if (seriesObj != null) {
            this.voucherInfo.SeriesCode = seriesObj.Code;
            // A missing series selection writes SeriesCode 0 into the voucher but leaves the
            // stored preference as it was.
            super.setPreference(companyObj.SID, "DebitSeries", String.valueOf(seriesObj.Code));
        } else {
            this.voucherInfo.SeriesCode = 0;
        }

        this.voucherInfo.DateString = this.dtpDate.getDateString();
        this.voucherInfo.Number = this.txtNumber.getText().toString();
        this.voucherInfo.Narration = this.txtNarration.getText().toString();
    }

    /**
     * Applies the popup's fields to amountInfo and returns true on success. When editAmount has
     * stored an existing line in the account drop-down's tag, that line is updated in place;
     * otherwise a new line is appended. Returning false keeps the dialog open.
     */
    private boolean preserveAmount() throws ParseException {
        if (!validateAmount())
            return false;

        EMobileMasterFull accountObj = (EMobileMasterFull) this.ddlAccount.getSelectedItem();
        if (accountObj == null)
            return false;

        // Each popup inflates a fresh ddlAccount with no tag, so only an edit started by
        // editAmount is treated as an update.
        boolean edit = this.ddlAccount.getTag() != null && this.ddlAccount.getTag() instanceof EMobileAccount;
        EMobileAccount account;

        if (edit) {
            // The tag holds the line object that was taken from the adapter, so indexOf finds it
            // in the shared amountInfo list.
            int ndx = this.amountInfo.indexOf(this.ddlAccount.getTag());
            account = this.amountInfo.get(ndx);
        } else {
            account = new EMobileAccount();
            // A new line is numbered after the existing ones (3 when two lines exist);
            // adjustItemSerialNumberAndTotal renumbers all lines afterwards anyway.
            account.SerialNo = this.amountInfo.size() + 1;
            account.Code = accountObj.Code;
            account.AccountName = accountObj.Name;
        }
        account.Amount = Double.parseDouble(this.txtAmount.getText().toString());
        account.ShortNarration = this.txtShortNarration.getText().toString();
        // Switch on gives AmountType 1 and off gives 2. The totals and the balance check split
        // lines on this value.
        account.AmountType = mode.isChecked() ? (byte) 1 : (byte) 2;
        if (!edit)
            this.amountInfo.add(account);
        // Once any line exists the company cannot be changed; adjustItemSerialNumberAndTotal
        // unlocks it again only when the list becomes empty.
        this.ddlCompany.setEnabled(false);
        return true;
    }

    /**
     * Shows the first failing message and returns false. The placeholder account (Code 0) counts
     * as no account, and an amount of "0" or "-5" gets the same "Amount is required." as an empty
     * field.
     */
    private boolean validateAmount() {
        if (this.ddlAccount.getSelectedItem() == null) {
            super.showMessageBox("Account is required.");
            return false;
        }
        EMobileMasterFull accountObj = (EMobileMasterFull) this.ddlAccount.getSelectedItem();
        if (accountObj.Code == 0) {
            super.showMessageBox("Account is required.");
            return false;
        }
        if (this.txtAmount.getText().toString().isEmpty()) {
            super.showMessageBox("Amount is required.");
            return false;
        }
        // Text that is not a number makes parseDouble throw here; the OK handler in
        // openAmountPopup catches it and shows the exception message.
        if (Double.parseDouble(this.txtAmount.getText().toString()) <= 0) {
            super.showMessageBox("Amount is required.");
            return false;
        }
        return true;
    }

    /**
     * Builds a new adapter over amountInfo each time the lines change and turns on multi-select
     * with a contextual delete action. Amounts are formatted with the selected company's
     * CountryCode, or with companyInfo's when nothing is selected yet.
     */
    private void populateAmountList() {
        EMobileCompanyFull companyObj = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
        if (companyObj == null) {
            companyObj = companyInfo;
        }
        this.adapter = new DebitNoteItemAdapter(this, this.lstAccounts
                , this.amountInfo, companyObj.CountryCode);
        this.lstAccounts.setAdapter(this.adapter);
        this.lstAccounts.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        this.lstAccounts.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int i
                    , long l, boolean b) {
                // The title counts checked rows, and the adapter keeps its own selection set,
                // which the delete action reads.
                actionMode.setTitle(lstAccounts.getCheckedItemCount()
                        + " item(s) selected");
                adapter.toggleSelection(i);
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode
                    , Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.voucher_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the framework the action menu did not change.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode
                    , MenuItem menuItem) {
                try {
                    switch (menuItem.getItemId()) {
                        case R.id.delete:
                            selected = adapter.getSelectedIds();
                            // Positions are removed from the highest key down, so each removal
                            // leaves the positions still to be removed unshifted. For example,
                            // with rows 1 and 3 checked, row 3 goes first and row 1 is still at
                            // index 1.
                            for (int i = selected.size() - 1; i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileAccount selectedItem = adapter.getItem(selected.keyAt(i));
                                    adapter.remove(selectedItem);
                                }
                            }
                            adjustItemSerialNumberAndTotal();
                            showMessageToast("Amount(s) deleted successfully.");
                            actionMode.finish();
                            return true;
                    }
                } catch (Exception ex) {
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
        int ctr = 0;
        double debitTotal = 0;
        double creditTotal = 0;
        int ln = this.amountInfo.size();
        for (int itr = 0; itr < ln; itr++) {
            EMobileAccount itm = this.amountInfo.get(itr);
            if (itm.AmountType == 1) {
                // Both branches advance the same counter, so serial numbers run across both kinds
                // of line rather than per kind.
                itm.SerialNo = ctr + 1;
                creditTotal = creditTotal + itm.Amount;
                ctr++;
            } else {
                itm.SerialNo = ctr + 1;
                debitTotal = debitTotal + itm.Amount;
                ctr++;
            }
        }
        this.voucherInfo.Amount = debitTotal;
        EMobileCompanyFull companyObj = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
        if (companyObj == null) {
            companyObj = companyInfo;
        }
        this.lblCreditTotal.setText(Utility.roundOff3Decimal(companyObj.CountryCode, creditTotal));
        this.lblDebitTotal.setText(Utility.roundOff3Decimal(companyObj.CountryCode, debitTotal));
        // An empty list unlocks the company drop-down, the opposite of the lock set in
        // preserveAmount.
        if (ln <= 0) {
            this.ddlCompany.setEnabled(true);
        }
    }

    /**
     * Reads one company for the current user. The data object is released in finally, even when
     * the lookup throws.
     */
    private EMobileCompanyFull getCompany(long companyId) throws Exception {
        MobileCompanyFull bal = null;
        try {
            try {
                bal = new MobileCompanyFull(this);
                return bal.getCompany(this.cache.getUserId(), companyId);
            } catch (Exception ex) {
                throw ex;
            }
        } finally {
            if (bal != null)
                bal.destroy();
        }
    }

    private void initializeVoucher() throws Exception {
        // The MID arrives as a string extra; a missing or non-numeric value makes Long.parseLong
        // throw, and onCreate then shows the error.
        long mid = Long.parseLong(getIntent().getStringExtra("MID"));
        // parseBoolean treats a missing extra as false.
        this.firstTimeEdit = Boolean.parseBoolean(getIntent().getStringExtra("FTE"));
        // A null result is replaced by a new empty voucher, so later code can dereference
        // voucherInfo without a null check.
        this.voucherInfo = this.bal.getVoucher(this.cache.getUserId(), mid, true);
        if (this.voucherInfo == null) {
            this.voucherInfo = new EMobileDebitNoteVoucher();
        }
        this.amountInfo = this.voucherInfo.DebitNotes;
        if (this.amountInfo == null) {
            this.amountInfo = new ArrayList<>();
        }
        // companyInfo is loaded before populateAmountList, because the list and the labels fall
        // back to it while ddlCompany has no selection.
        companyInfo = getCompany(this.voucherInfo.CompanyID);
        this.populateAmountList();
        EMobileCompanyFull companyObj = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
        if (companyObj == null) {
            companyObj = companyInfo;
        }
        // Both labels start at the stored voucher Amount; they are recomputed separately only
        // after the next add, edit or delete.
        this.lblDebitTotal.setText(Utility.roundOff3Decimal(companyObj.CountryCode, this.voucherInfo.Amount));
        this.lblCreditTotal.setText(Utility.roundOff3Decimal(companyObj.CountryCode, this.voucherInfo.Amount));
        this.txtNarration.setText(this.voucherInfo.Narration);
        // A voucher with Status 2 is shown read-only by disabling every view in both tabs.
        if (this.voucherInfo.Status == 2) {
            super.enableDisableView(findViewById(R.id.header_tab), false);
            super.enableDisableView(findViewById(R.id.amount_tab), false);
        }
        // The lock is taken last, after all loading has succeeded.
        this.bal.setLock(mid, (byte) 1);
    }

    private boolean validateVoucher() {
        if (this.ddlCompany.getSelectedItem() == null) {
            super.showMessageBox("Company is required.");
            return false;
        }
        EMobileCompanyFull companyObj = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
        if (companyObj.SID == 0) {
            super.showMessageBox("Company is required.");
            return false;
        }
        if (this.ddlSeries.getSelectedItem() == null) {
            super.showMessageBox("Series is required.");
            return false;
        }
        EMobileMasterFull seriesObj = (EMobileMasterFull) this.ddlSeries.getSelectedItem();
        if (seriesObj.Code == 0) {
            super.showMessageBox("Series is required.");
            return false;
        }
        if (this.dtpDate.getText().toString().trim().isEmpty()) {
            super.showMessageBox("Date is required.");
            return false;
        }
        if (!this.dtpDate.validateDate()) {
            super.showMessageBox("Date is not valid.");
            return false;
        }
        if (this.amountInfo == null || this.amountInfo.size() <= 0) {
            super.showMessageBox("Amounts are required.");
            return false;
        }
        return true;
    }

    /**
     * Full save from the menu: header checks, then the balance check, then the copy into
     * voucherInfo and the write. Any failed check shows its message and stops before anything is
     * written.
     */
    private void saveVoucher() throws Exception {
        if (!this.validateVoucher(true))
            return;
        if (!this.validateAmounts())
            return;
        this.preserveVoucher(true);
        this.bal.saveVoucher(this.cache.getUserId(), this.voucherInfo);
        super.showMessageToast("Debit Note saved successfully.");
    }

    /**
     * Sums AmountType 1 lines on one side and all other lines on the other, and passes only when
     * the two sums are equal.
     */
    private boolean validateAmounts() {

        BigDecimal debitTotal = BigDecimal.ZERO;
        BigDecimal creditTotal = BigDecimal.ZERO;
        for (EMobileAccount itm : this.amountInfo) {
            if (itm.AmountType == 1) {
                debitTotal = debitTotal.add(BigDecimal.valueOf(itm.Amount));
            } else {
                creditTotal = creditTotal.add(BigDecimal.valueOf(itm.Amount));
            }
        }
        // Totals are summed as decimals, so 0.1 + 0.2 on one side equals 0.3 on the other.
        if (debitTotal.compareTo(creditTotal) != 0) {
            super.showMessageBox("Debit and Credit amounts should be equal.");
            return false;
        }
        return true;
    }

    /**
     * Save used before leaving, sharing or syncing. It returns true straight away for a Status 2
     * voucher, so those actions continue without a write. Unlike saveVoucher, it does not check
     * that the two sides balance.
     */
    private boolean saveVoucherInterim(boolean strict) throws Exception {
        if (this.voucherInfo.Status == 2)
            return true;

        if (!this.validateVoucher(strict))
            return false;
        super.showMessageToast("Saving voucher changes...");
        this.preserveVoucher(strict);
        this.bal.saveVoucher(this.cache.getUserId(), this.voucherInfo);
        // Only a strict save during a first-time edit sets signLocChangesSaved; the non-strict
        // save used by sharing never does.
        if (this.firstTimeEdit && strict)
            this.signLocChangesSaved = true;
        return true;
    }

    /**
     * Routes menu items other than save; print only shows a toast. Errors are logged and shown
     * here, so callers never see them.
     */
    private void optionMenuClick(int menuItemId) {
        try {
            switch (menuItemId) {
                case R.id.delete:
                    this.deleteVoucher();
                    break;
                case R.id.print:
                    super.showMessageToast("Coming soon...");
                    break;
                case R.id.sms:
                case R.id.whatsapp:
                case R.id.whatsappb:
                    this.optionShare(menuItemId);
                    break;
                case R.id.sync:
                    this.syncVoucher();
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Saves first, without the strict flag, so the shared text reflects the current screen. The
     * text is built and sent 1.5 s later on the main thread; the handling of the action id happens
     * inside that delayed runnable.
     */
    private void optionShare(final int action) throws Exception {
        if (!this.saveVoucherInterim(false))
            return;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    String data = bal.createMessage(cache.getUserId()
                            , voucherInfo);
                    switch (action) {
                        case R.id.sms:
                        case R.id.email:
                            // The recipient is passed as an empty string for every share target.
                            sendMessage("", data);
                            break;
                        case R.id.whatsapp:
                            sendWhatsApp("", data);
                            break;
                        case R.id.whatsappb:
                            sendWhatsAppB("", data);
                            break;
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }, 1500);
    }

    /**
     * Deletes only after the user confirms. On success, a toast is shown and the screen closes;
     * the negative button only dismisses the dialog.
     */
    private void deleteVoucher() {
        showConfirmBox(String.format("Are you sure to delete the Debit Note \"MID-%s\"?"
                , this.voucherInfo.MID), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    bal.deleteVoucher(cache.getUserId(), voucherInfo.MID);
                    showMessageToast(String.format("Debit Note \"MID-%s\" deleted successfully."
                            , voucherInfo.MID));
                    close();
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

    /**
     * Sync starts only after a strict interim save succeeds. The 1.5 s delay lets the "Saving
     * voucher changes..." toast appear before the progress dialog of the connection test.
     */
    private void syncVoucher() throws Exception {
        if (!this.saveVoucherInterim(true))
            return;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    // No URL is passed; HttpAsyncTask finds the working service itself and hands
                    // it to HttpAsyncTaskForSyncing.
                    new HttpAsyncTask(EditDebitNoteActivity.this).execute(null, null, null);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }, 1500);
    }

    /**
     * Checks company, series, date (present and valid) and at least one amount line, in that
     * order, and shows only the first failure. The same checks apply whatever the value of strict.
     */
    private boolean validateVoucher(boolean strict) {
        if (this.ddlCompany.getSelectedItem() == null) {
            super.showMessageBox("Company is required.");
            return false;
        }
        EMobileCompanyFull companyObj = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
        if (companyObj.SID == 0) {
            super.showMessageBox("Company is required.");
            return false;
        }
        if (this.ddlSeries.getSelectedItem() == null) {
            super.showMessageBox("Series is required.");
            return false;
        }
        EMobileMasterFull seriesObj = (EMobileMasterFull) this.ddlSeries.getSelectedItem();
        if (seriesObj.Code == 0) {
            super.showMessageBox("Series is required.");
            return false;
        }
        if (this.dtpDate.getText().toString().trim().isEmpty()) {
            super.showMessageBox("Date is required.");
            return false;
        }

        if (!this.dtpDate.validateDate()) {
            super.showMessageBox("Date is not valid.");
            return false;
        }

        if (this.amountInfo == null || this.amountInfo.size() <= 0) {
            super.showMessageBox("Amounts are required.");
            return false;
        }
        return true;
    }

    /**
     * Header fields go in through preserveHeader, and the working list is reattached so the save
     * writes the current lines.
     */
    private void preserveVoucher(boolean strict) throws Exception {
        this.preserveHeader();
        this.voucherInfo.DebitNotes = this.amountInfo;
    }

    /**
     * Posts the voucher to url with an auth header built from it, using the timeout configured for
     * that url. The result is recorded locally through updateVoucher. Returns true unless the
     * recorded voucher has Status 1.
     */
    private boolean sendDataToServer(String url, SyncDebitNoteVoucherRequest requestParam) throws Exception {
        String authHeaderValue = buildAuthToken(requestParam.DebitNoteVoucher);
        String jsonRequest = serializeData(requestParam);
        int timeoutInSeconds = Configuration.getTimeOut(this, url);
        HttpResult result = ServiceHelper.doHttpPost(this, timeoutInSeconds, url
                , authHeaderValue, jsonRequest);
        // A transport failure (Status -1) is stored as a Status 1 voucher carrying the message;
        // the expression below is therefore always false.
        if (result.Status == -1) {
            EMobileDebitNoteVoucher voucher = new EMobileDebitNoteVoucher();
            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = requestParam.DebitNoteVoucher.MID;
            this.updateVoucher(voucher);
            return !(voucher.Status == 1);
        }
        SyncDebitNoteVoucherResponse response;
        try {
            response = deserializeData(result.Message
                    , SyncDebitNoteVoucherResponse.class);
            if (response == null)
                throw new Exception(result.Message);
        } catch (Exception ex) {
            EMobileDebitNoteVoucher voucher = new EMobileDebitNoteVoucher();
            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = requestParam.DebitNoteVoucher.MID;
            response = new SyncDebitNoteVoucherResponse();
            response.DebitNoteVoucher = voucher;
        }
        this.updateVoucher(response.DebitNoteVoucher);
        // A parsed reply counts as success unless it reports Status 1 itself.
        return !(response.DebitNoteVoucher.Status == 1);
    }

    /**
     * Writes sync status and error for one voucher through SyncData, which is released in finally
     * even when the update throws.
     */
    private void updateVoucher(EMobileVoucher voucher) throws Exception {
        SyncData dal = null;
        try {
            try {
                dal = new SyncData(this);
                dal.updateVoucher(voucher);
            } catch (Exception ex) {
                throw ex;
            }
        } finally {
            if (dal != null)
                dal.destroy();
        }
    }

    /**
     * Routes a row's edit or delete by adapter position; each branch logs and shows its own
     * errors, so the caller gets no exceptions.
     */
    public void adapterItemMenuClick(int menuItemId, int position) {
        switch (menuItemId) {
            case R.id.edit:
                try {
                    this.editAmount(position);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                break;
            case R.id.delete:
                try {
                    this.deleteAmount(position);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                break;
        }
    }

    /**
     * Opens a fresh popup and then fills it with the line's values. The account is selected by
     * Code and locked, and the line is stored in the drop-down's tag, so preserveAmount updates
     * this line instead of adding a new one.
     */
    private void editAmount(int position) throws Exception {
        EMobileAccount item = this.adapter.getItem(position);
        this.openAmountPopup();
        // This comes before the account is selected: if setChecked changes the switch,
        // onCheckedChanged reloads the account list for that mode, and the line's Code must then
        // be found in the reloaded list.
        if (item.AmountType == 1) {
            this.mode.setChecked(true);
        } else {
            this.mode.setChecked(false);
        }
        this.ddlAccount.setSelectedItem("Code", item.Code);
        this.ddlAccount.setTag(item);
        this.ddlAccount.setEnabled(false);
        this.txtAmount.setText(String.valueOf(item.Amount));
        this.txtShortNarration.setText(item.ShortNarration);
    }

    /**
     * Removes the row by position, then renumbers and retotals, which can unlock the company when
     * the last line is gone.
     */
    private void deleteAmount(int position) {
        this.adapter.remove(position);
        this.adjustItemSerialNumberAndTotal();
    }

    /**
     * Inflates a new amount view each time and points the popup fields at it. mode, ddlAccount,
     * txtAmount and txtShortNarration therefore always refer to the most recently opened dialog.
     */
    private void openAmountPopup() throws Exception {
        View view = getLayoutInflater().inflate(R.layout.acc_debit_note_amount_screen, null);
        this.mode = (Switch) view.findViewById(R.id.switch_mode);
        this.ddlAccount = (DropDownListEx) view.findViewById(R.id.ddlAccount);
        this.txtAmount = (EditText) view.findViewById(R.id.txtAmount);
        this.lblShortNarration = (TextView) view.findViewById(R.id.lblShortNarration);
        this.txtShortNarration = (EditText) view.findViewById(R.id.txtShortNarration);
        // The listener is attached before the first loadAccounts, so later toggles reload the list
        // with the right kind of accounts.
        this.mode.setOnCheckedChangeListener(this);
        EMobileCompanyFull companyObj = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
        if (companyObj != null) {
            loadAccounts(cache.getUserId(), companyObj.SID);
        } else {
            loadAccounts(cache.getUserId(), 0);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this
                , android.R.style.Theme_Holo_Light_Dialog));
        builder.setView(view);
        builder.setTitle("Amount");
        // An empty handler is enough here, because the button's click handler is replaced after
        // show().
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Replaced after show() so the dialog stays open when validation fails
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    boolean saved = preserveAmount();
                    if (saved) {
                        populateAmountList();
                        adjustItemSerialNumberAndTotal();
                        // The dialog closes only after the line is stored and the list and totals
                        // are refreshed.
                        dialog.dismiss();
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Reloads the popup's account list whenever the mode switch changes, using SID 0 when no
     * company is selected.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        EMobileCompanyFull item = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
        try {
            this.loadAccounts(this.cache.getUserId(), item != null ? item.SID : 0);
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Second stage of sync. It reads the stored copy of the voucher by MID, posts it to url[0] +
     * "/SyncDebitNoteVoucher", and updates the screen from the outcome. The dialog cannot be
     * cancelled, so the screen stays blocked until onPostExecute.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {

        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForSyncing(Context mainActivity) {
            this.context = mainActivity;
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
        protected EKeyValuePair doInBackground(String... url) {
            EKeyValuePair result = null;
            // Reads the voucher from SyncData rather than voucherInfo, so the copy just written by
            // the interim save is the one sent.
            SyncData dal = new SyncData(EditDebitNoteActivity.this);
            try {
                EMobileDebitNoteVoucher voucher = (EMobileDebitNoteVoucher) dal.getVoucher(voucherInfo.MID);
                SyncDebitNoteVoucherRequest requestParam = new SyncDebitNoteVoucherRequest();
                requestParam.UserID = voucher.UserID;
                requestParam.DebitNoteVoucher = voucher;

                boolean status = sendDataToServer(url[0] + "/SyncDebitNoteVoucher", requestParam);
                // Key is the MID as text and Value the success flag; any exception leaves the
                // result null, which onPostExecute reports as a general failure.
                result = new EKeyValuePair(String.valueOf(voucherInfo.MID), status);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
            } finally {
                dal.destroy();
            }
            return result;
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
                    showMessageBox(String.format("Debit Note \"MID-%s\" synced successfully.", result.Key));
                    // Success marks the voucher with Status 2 and makes both tabs read-only, the
                    // same state initializeVoucher gives a Status 2 voucher.
                    voucherInfo.Status = 2;
                    enableDisableView(findViewById(R.id.header_tab), false);
                    enableDisableView(findViewById(R.id.amount_tab), false);
                } else {
                    showMessageBox(String.format("Debit Note \"MID-%s\" could not be synced.", result.Key));
                    // Failure leaves the voucher editable with Status 1.
                    voucherInfo.Status = 1;
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * First stage of sync. It posts a connection test to the primary data service and, if that
     * fails, to the fallback service. Key carries the base URL of the service that answered, or an
     * empty string; Value carries the raw HTTP result, or null when no service answered.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTask(Context mainActivity) {
            this.context = mainActivity;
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

        @Override
        protected EKeyValuePairEx doInBackground(String... url) {
            EKeyValuePairEx result = null;
            try {
                result = new EKeyValuePairEx();
                TestConnectionRequest requestParam = new TestConnectionRequest();
                // The test request carries only the console identifier, and no auth header is
                // sent.
                requestParam.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String jsonRequest = serializeData(requestParam);
                String service = Configuration.getDataService(EditDebitNoteActivity.this, true);
                // The timeout is read for the primary service's test URL and is reused for the
                // fallback request.
                int timeoutInSeconds = Configuration.getTimeOut(this.context, service + "/Test");
                HttpResult response = ServiceHelper.doHttpPost(this.context
                        , timeoutInSeconds, service + "/Test", null, jsonRequest);
                if (response.Status == 0) {
                    try {
                        TestConnectionResponse res = deserializeData(response.Message
                                , TestConnectionResponse.class);
                        if (res == null)
                            res = new TestConnectionResponse();
                        // A reply reporting an invalid identifier or a proxy timeout counts as no
                        // usable service: Key stays empty, but the response is kept so
                        // onPostExecute can show its message.
                        if (res.Code == Constants.INVALID_IDENTIFIER_CODE || res.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = response;
                        } else {
                            result.Key = service;
                            result.Value = response;
                        }
                    } catch (JSONException jex) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    // First service unreachable, fall back to the other one
                    service = Configuration.getDataService(EditDebitNoteActivity.this, false);
                    response = ServiceHelper.doHttpPost(this.context
                            , timeoutInSeconds, service + "/Test", null, jsonRequest);
                    if (response.Status == 0) {
                        TestConnectionResponse res = deserializeData(response.Message
                                , TestConnectionResponse.class);
                        if (res == null)
                            res = new TestConnectionResponse();
                        if (res.Code == Constants.INVALID_IDENTIFIER_CODE || res.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = response;
                        } else {
                            result.Key = service;
                            result.Value = response;
                        }
                    } else {
                        result.Key = "";
                        result.Value = null;
                    }
                }
            } catch (Exception ex) {
                // Any other failure, including an unreadable fallback reply, ends as "could not
                // connect".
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
                // An empty Key with a null Value means no service answered. An empty Key with a
                // response is parsed again, and its message is thrown so the catch below shows it.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResponse = (HttpResult) result.Value;
                        TestConnectionResponse res = deserializeData(httpResponse.Message
                                , TestConnectionResponse.class);
                        if (res == null)
                            res = new TestConnectionResponse();
                        if (!res.Status && res.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(res.Message);
                        } else if (!res.Status && res.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(res.Message);
                        }
                    }
                } else {
                    // The working service's base URL becomes url[0] of the sync task, which
                    // appends the sync path.
                    new HttpAsyncTaskForSyncing(EditDebitNoteActivity.this)
                            .execute(result.Key, null, null);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

}
