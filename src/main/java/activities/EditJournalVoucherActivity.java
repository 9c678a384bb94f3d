/*
 * Lets the user edit one stored journal voucher across three tabs: a header (company, series,
 * date, number, narration), a list of debit and credit lines entered through a popup dialog, and a
 * signature pad. initializeVoucher loads the voucher named by the intent's MID extra and locks it.
 * The lock is released in onDestroy or on the confirming back press. View values move into
 * voucherInfo through preserveHeader, preserveAmount and preserveVoucher before
 * MobileJournalVoucher.saveVoucher persists it. Syncing first saves the voucher, then runs a
 * connection-test task that picks a reachable service URL and chains into a second task that posts
 * the voucher and records the server's status.
 */
package activities;

import adapters.JournalItemAdapter;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import business.Configuration;
import business.MobileCompanyFull;
import business.MobileJournalVoucher;
import business.MobileMasterFull;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import controls.ListViewEx;
import controls.SignatureView;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileAccount;
import entities.EMobileCompanyFull;
import entities.EMobileJournalVoucher;
import entities.EMobileMasterFull;
import entities.EMobileVoucher;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncJournalVoucherRequest;
import requests.TestConnectionRequest;

import responses.SyncJournalVoucherResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.Utility;

/**
 * Implements OnTabChangeListener so that moving off the header tab snapshots the header fields
 * into voucherInfo. Row-level edit and delete requests come in through the public
 * adapterItemMenuClick.
 */
public class EditJournalVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
    /**
     * Data access for the voucher. It is created in loadData and destroyed in onDestroy after the
     * lock is reset.
     */
    MobileJournalVoucher mobileJournalVoucher;
    /**
     * The in-memory voucher being edited. Status 2 marks a synced voucher (sendDataToServer notes
     * 1 as error and 2 as done), and the menu, the read-only state and saveVoucherInterim all
     * branch on it.
     */
    EMobileJournalVoucher voucherInfo;
    /**
     * The voucher's company as read by getCompany. It is used for country-code formatting whenever
     * ddlCompany has no selection.
     */
    EMobileCompanyFull companyInfo;
    /**
     * The journal lines shown in lstAccounts. preserveVoucher writes this list back into
     * voucherInfo.Journals before each save.
     */
    List<EMobileAccount> amountInfo;
    /**
     * Comes from the "FTE" intent extra. Only when it is true can a signature be drawn, enforced
     * and captured.
     */
    boolean firstTimeEdit = false;
    /**
     * Set after a final save on a first-time edit, so onBackPressed stops forcing another save.
     */
    boolean signLocChangesSaved = false;
    JournalItemAdapter adapter;
    /**
     * Selection map taken from the adapter when the contextual delete runs.
     */
    SparseBooleanArray selected;

    TabHost tabHost;
    DateTimePickerEx dtpDate;
    EditTextEx txtNumber;
    DropDownListEx ddlCompany;
    DropDownListEx ddlSeries;
    EditText txtNarration;
    CheckBox chkIgnoreSignature;
    TextView lblClearSignature;
    SignatureView svSignature;
    ListViewEx lstAccounts;
    ImageView btnAdd;
    TextView lblCreditTotal;
    TextView lblDebitTotal;

    /**
     * Controls of the most recent amount popup. openAmountPopup rebinds them each time it opens,
     * and they stay null until the first popup.
     */
    Switch mode;
    DropDownListEx ddlAccount;
    EditText txtAmount;
    TextView lblShortNarration;
    EditText txtShortNarration;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            // Resets the edit lock taken in initializeVoucher before destroying the data object.
            // The voucherInfo check covers initializeVoucher throwing before it assigned the
            // voucher, for example on an unparsable MID.
            if (mobileJournalVoucher != null) {
                if (voucherInfo != null) mobileJournalVoucher.setLock(voucherInfo.MID, (byte) 0);
                mobileJournalVoucher.destroy();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // On a first-time edit the voucher must pass a final save, including the signature
            // rule, before the screen can be left; a failed validation keeps the user here.
            if (firstTimeEdit && !signLocChangesSaved) {
                if (!saveVoucherInterim(true)) return;
            }

            // Leaving needs two presses within BACK_PRESS_DELAY ms: the first only shows the
            // toast, the second unlocks and closes. backPressed is stamped on every press, so a
            // second press that comes too late starts a new window.
            if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
                mobileJournalVoucher.setLock(voucherInfo.MID, (byte) 0);

                super.close();
            } else showMessageToast("Press BACK again to exit", false);

            backPressed = System.currentTimeMillis();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // A synced voucher (Status 2) gets a different action menu from an unsynced one.
        if (voucherInfo.Status == 2) inflater.inflate(R.menu.voucher_action_menu_1, menu);
        else inflater.inflate(R.menu.voucher_action_menu_2, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Save is handled here and every other item goes to optionMenuClick. super is reached
            // only when one of them throws.
            if (item.getItemId() == R.id.save_menu) {
                saveVoucher();

                return true;
            }

            optionMenuClick(item.getItemId());

            return true;
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The base class sets the content view, so tabs and views can only be bound after this
            // call, and all of them must be bound before loadData fills them.
            super.onCreate(savedInstanceState, R.layout.acc_edit_journal_voucher_screen, true, true);
            super.loadAds(findViewById(R.id.adContainer), R.string.edit_journal_voucher_ad_unit_id, AdSize.SMART_BANNER);

            tabHost = findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(this);
            // A TabHost found by id rather than hosted by a TabActivity needs setup() before
            // addTab.
            tabHost.setup();

            TabHost.TabSpec tabPage = tabHost.newTabSpec("Header");
            tabPage.setIndicator("Header");
            tabPage.setContent(R.id.header_tab);
            tabHost.addTab(tabPage);

            tabPage = tabHost.newTabSpec("Amount");
            tabPage.setIndicator("Amount");
            tabPage.setContent(R.id.amount_tab);
            tabHost.addTab(tabPage);

            tabPage = tabHost.newTabSpec("Signature");
            tabPage.setIndicator("Signature");
            tabPage.setContent(R.id.signature_tab);
            tabHost.addTab(tabPage);

            dtpDate = findViewById(R.id.dtpDate);

            txtNumber = findViewById(R.id.txtNumber);

            ddlCompany = findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);

            ddlSeries = findViewById(R.id.ddlSeries);

            txtNarration = findViewById(R.id.txtNarration);

            chkIgnoreSignature = findViewById(R.id.chkIgnoreSignature);
            chkIgnoreSignature.setOnCheckedChangeListener(chkIgnoreSignCheckedListener);

            lblClearSignature = findViewById(R.id.lblClearSignature);
            lblClearSignature.setOnClickListener(lblClearSignClickListener);

            svSignature = findViewById(R.id.svSignature);

            lstAccounts = findViewById(R.id.lstAccounts);

            btnAdd = findViewById(R.id.btnAdd);
            btnAdd.setOnClickListener(btnAddClickListener);

            lblDebitTotal = findViewById(R.id.lblDebitTotal);

            lblCreditTotal = findViewById(R.id.lblCreditTotal);

            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        mobileJournalVoucher = new MobileJournalVoucher(this);

        // Runs before loadCompanies because the company to select is located by
        // voucherInfo.CompanyID.
        initializeVoucher();
        loadCompanies(cache.getUserId());

        // The company of an existing voucher stays fixed until every amount row is deleted;
        // adjustItemSerialNumberAndTotal re-enables the dropdown at zero rows.
        ddlCompany.setEnabled(false);

        preserveHeader();
    }

    @Override
    public void onTabChanged(String s) {
        try {
            // getCurrentTab already reports the newly chosen tab, so the header is captured each
            // time the user moves to Amount or Signature.
            if (tabHost.getCurrentTab() != 0) preserveHeader();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Fetches the user's companies and closes the data object in finally, even on error. A default
     * entry is inserted at index 0, and the voucher's own company is selected only when
     * getCompanyPosition finds it (non-negative).
     */
    private void loadCompanies(long userId) throws Exception {
        MobileCompanyFull mobileCompanyFull = null;
        List<EMobileCompanyFull> items = null;

        try {
            mobileCompanyFull = new MobileCompanyFull(this);
            items = mobileCompanyFull.listCompany(userId);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (mobileCompanyFull != null) mobileCompanyFull.destroy();
        }

        if (items == null) items = new ArrayList<>();

        items.add(0, (EMobileCompanyFull) getDefaultCompanyDataObject());

        ArrayAdapterEx<EMobileCompanyFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, items, null);
        ddlCompany.setAdapter(adapter, items);

        int pos = super.getCompanyPosition(items, voucherInfo.CompanyID);
        if (pos >= 0) ddlCompany.setSelectedItem(pos);
    }

    /**
     * Same pattern as loadCompanies, filtered by the voucher's Type. validateVoucher treats a
     * selection whose Code is 0 as no series.
     */
    private void loadSeries(long userId, long companyId) throws Exception {
        MobileMasterFull mobileMasterFull = null;
        List<EMobileMasterFull> items = null;

        try {
            mobileMasterFull = new MobileMasterFull(this);
            items = mobileMasterFull.listSeries(userId, companyId, voucherInfo.Type);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (mobileMasterFull != null) mobileMasterFull.destroy();
        }

        if (items == null) items = new ArrayList<>();

        items.add(0, (EMobileMasterFull) getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, items, null);
        ddlSeries.setAdapter(adapter, items);

        int pos = super.getMasterPosition(items, voucherInfo.SeriesCode);
        if (pos >= 0) ddlSeries.setSelectedItem(pos);
    }

    private void loadDate(long userId, long companyId) throws Exception {
        // A positive companyId restores the stored date; 0, meaning no company, blanks the picker.
        if (companyId > 0) dtpDate.setDateString(voucherInfo.DateString);
        else dtpDate.setText("");
    }

    private void loadNumber(long userId, long companyId) throws Exception {
        // Same rule as loadDate: the stored number for a real company, an empty field otherwise.
        if (companyId > 0) txtNumber.setText(voucherInfo.Number);
        else txtNumber.setText("");
    }

    /**
     * Unlike the other loaders, a failing query is only toasted, and the dropdown still receives
     * the default entry. With "Alias" as the adapter's last argument, the account list is built
     * differently from the company and series lists.
     */
    private void loadAccounts(long userId, long companyId) throws Exception {
        MobileMasterFull mobileMasterFull = null;
        List<EMobileMasterFull> items = null;

        try {
            mobileMasterFull = new MobileMasterFull(this);
            items = mobileMasterFull.listAccounts(userId, companyId);
        } catch (Exception ex) {
            showMessageToast(ex.getMessage());
        } finally {
            if (mobileMasterFull != null) mobileMasterFull.destroy();
        }

        if (items == null) items = new ArrayList<>();

        items.add(0, (EMobileMasterFull) getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, items, "Alias");
        ddlAccount.setAdapter(adapter, items);

        // Two items means the default entry plus exactly one real account, which is then
        // preselected; a company with a single account therefore opens the popup with it chosen.
        if (items.size() == 2) ddlAccount.setSelectedItem(1);
    }

    /**
     * Returns without touching voucherInfo when no company is selected.
     */
    private void preserveHeader() throws ParseException {
        EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (companyInfo == null) return;

        voucherInfo.CompanyID = companyInfo.SID;
        voucherInfo.CompanyName = companyInfo.Name;

        // The company and series choices are also stored as preferences, with the series under a
        // per-company key. A missing series writes 0 to SeriesCode.
        setPreference("JournalCompany", String.valueOf(companyInfo.SID));

        EMobileMasterFull masterInfo = (EMobileMasterFull) ddlSeries.getSelectedItem();
        if (masterInfo != null) {
            voucherInfo.SeriesCode = masterInfo.Code;

            setPreference(companyInfo.SID, "JournalSeries", String.valueOf(masterInfo.Code));
        } else voucherInfo.SeriesCode = 0;

        voucherInfo.DateString = dtpDate.getDateString();
        voucherInfo.Number = txtNumber.getText().toString();
        voucherInfo.Narration = txtNarration.getText().toString();
    }

    /**
     * Turns the popup's fields into a journal line. editAmount tags ddlAccount with an existing
     * row, so a tagged dropdown updates that row in place, while an untagged one builds a new row
     * numbered size()+1 and appends it. Returns false on any validation failure, which leaves the
     * popup open.
     */
    private boolean preserveAmount() throws ParseException {
        if (!validateAmount()) return false;

        EMobileMasterFull masterFull = (EMobileMasterFull) ddlAccount.getSelectedItem();
        if (masterFull == null) return false;

        boolean isUpdate = ddlAccount.getTag() != null && ddlAccount.getTag() instanceof EMobileAccount;

        EMobileAccount account;

        if (isUpdate) {
            // The tag is the row handed over by editAmount. Its code and name are left as they
            // were, matching the disabled account dropdown.
            int pos = amountInfo.indexOf(ddlAccount.getTag());
            account = amountInfo.get(pos);
        } else {
            account = new EMobileAccount();
            account.SerialNo = amountInfo.size() + 1;
            account.Code = masterFull.Code;
            account.AccountName = masterFull.Name;
        }

        account.Amount = Double.parseDouble(txtAmount.getText().toString());
        account.ShortNarration = txtShortNarration.getText().toString();
        // A checked switch stores AmountType 1 and an unchecked one stores 2; validateAmounts
        // counts type 1 as debit.
        account.AmountType = mode.isChecked() ? (byte) 1 : (byte) 2;

        if (!isUpdate) amountInfo.add(account);

        // Once a row exists the company is locked, because the rows refer to accounts loaded for
        // that company.
        ddlCompany.setEnabled(false);

        return true;
    }

    /**
     * Rejects no account, an account with Code 0, a blank amount, or an amount of 0 or less. Text
     * that parseDouble cannot read, such as ".", throws instead of failing validation; the OK
     * button's handler catches the exception and shows its message.
     */
    private boolean validateAmount() {
        if (ddlAccount.getSelectedItem() == null) {
            showMessageBox("Account is required.");

            return false;
        }

        if (((EMobileMasterFull) ddlAccount.getSelectedItem()).Code == 0) {
            showMessageBox("Account is required.");

            return false;
        }

        if (txtAmount.getText().toString().isEmpty()) {
            showMessageBox("Amount is required.");

            return false;
        }

        if (Double.parseDouble(txtAmount.getText().toString()) <= 0) {
            showMessageBox("Amount is required.");

            return false;
        }

        return true;
    }

    View.OnClickListener btnAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The popup opens with an untagged ddlAccount, so its result is appended as a new
                // row.
                openAmountPopup();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                // Reloads the series, date and number for the chosen company (0 when nothing is
                // selected) and clears the narration. It then reloads the voucher from storage,
                // which replaces voucherInfo and amountInfo and takes the lock again.
                EMobileCompanyFull companyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                if (companyFull != null) {
                    loadSeries(cache.getUserId(), companyFull.SID);
                    loadDate(cache.getUserId(), companyFull.SID);
                    loadNumber(cache.getUserId(), companyFull.SID);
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

    CompoundButton.OnCheckedChangeListener chkIgnoreSignCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Checking draws the ignored image and blocks the pad and the clear link; unchecking
            // restores an empty, editable pad. validateVoucher accepts an empty pad only while
            // this box is checked.
            if (b) {
                svSignature.setSignature(R.drawable.ignored);
                svSignature.setEnabled(false);

                lblClearSignature.setEnabled(false);
            } else {
                svSignature.clearSignature();
                svSignature.setEnabled(true);

                lblClearSignature.setEnabled(true);
            }
        }
    };

    View.OnClickListener lblClearSignClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                svSignature.clearSignature();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    private void populateAmountList() {
        // Builds a fresh adapter over amountInfo on every call, formatting with the selected
        // company's country code or, when nothing is selected, with companyInfo's. A long press
        // starts multi-select with a contextual delete.
        EMobileCompanyFull companyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (companyFull == null) companyFull = companyInfo;

        adapter = new JournalItemAdapter(this, lstAccounts, amountInfo, companyFull.CountryCode);
        lstAccounts.setAdapter(adapter);

        lstAccounts.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstAccounts.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {
                // The title counts the checked rows, while the adapter keeps its own selection
                // map, which getSelectedIds returns on delete.
                actionMode.setTitle(lstAccounts.getCheckedItemCount() + " item(s) selected");

                adapter.toggleSelection(i);
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                adapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                MenuInflater inflater = actionMode.getMenuInflater();
                inflater.inflate(R.menu.voucher_action_menu, menu);

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                try {
                    switch (menuItem.getItemId()) {
                        case R.id.delete:
                            selected = adapter.getSelectedIds();

                            // Walks the selected positions from last to first, since
                            // SparseBooleanArray keys are ascending. With positions 1 and 3
                            // selected, row 3 is fetched and removed before row 1, so the earlier
                            // removal cannot shift the later position. Entries whose value is
                            // false are skipped.
                            for (int i = selected.size() - 1; i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileAccount item = adapter.getItem(selected.keyAt(i));
                                    adapter.remove(item);
                                }
                            }

                            // Renumbers and re-totals from amountInfo, and re-enables the company
                            // dropdown if no rows are left.
                            adjustItemSerialNumberAndTotal();

                            showMessageToast("Amount(s) deleted successfully.");

                            actionMode.finish();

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
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }
        });
    }

    /**
     * Rewrites SerialNo as 1..n in list order. AmountType 1 rows are summed into creditTotal and
     * all others into debitTotal, and the debit figure becomes voucherInfo.Amount. Example: rows
     * (type 1, 100), (2, 60), (2, 40) get serials 1, 2, 3, credit 100, debit 100 and Amount 100.
     */
    private void adjustItemSerialNumberAndTotal() {
        int count = amountInfo.size();
        double debitTotal = 0;
        double creditTotal = 0;

        for (int i = 0; i < count; i++) {
            EMobileAccount item = amountInfo.get(i);

            if (item.AmountType == 1) {
                item.SerialNo = i + 1;

                creditTotal += item.Amount;
            } else {
                item.SerialNo = i + 1;

                debitTotal += item.Amount;
            }
        }

        voucherInfo.Amount = debitTotal;

        EMobileCompanyFull companyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (companyFull == null) companyFull = companyInfo;

        lblCreditTotal.setText(Utility.roundOff3Decimal(companyFull.CountryCode, creditTotal));
        lblDebitTotal.setText(Utility.roundOff3Decimal(companyFull.CountryCode, debitTotal));

        // With no rows left the company may be changed again, undoing the lock set in
        // preserveAmount.
        if (count <= 0) {
            ddlCompany.setEnabled(true);
        }
    }

    /**
     * Reads one company for the current user and closes the data object in finally. The result
     * becomes companyInfo.
     */
    private EMobileCompanyFull getCompany(long companyId) throws Exception {
        EMobileCompanyFull entity = null;
        MobileCompanyFull mobileCompanyFull = null;

        try {
            mobileCompanyFull = new MobileCompanyFull(this);

            entity = mobileCompanyFull.getCompany(cache.getUserId(), companyId);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (mobileCompanyFull != null) mobileCompanyFull.destroy();
        }

        return entity;
    }

    private void initializeVoucher() throws Exception {
        // The MID extra must be a string that parses as a long, or parseLong throws. For FTE, a
        // missing extra or any text other than "true" (case ignored) gives false.
        long mid = Long.parseLong(getIntent().getStringExtra("MID"));
        this.firstTimeEdit = Boolean.parseBoolean(getIntent().getStringExtra("FTE"));

        voucherInfo = mobileJournalVoucher.getVoucher(cache.getUserId(), mid, true);
        // A missing voucher becomes a blank one and missing lines become an empty list, so
        // amountInfo is never null afterwards.
        if (voucherInfo == null) voucherInfo = new EMobileJournalVoucher();

        amountInfo = voucherInfo.Journals;
        if (amountInfo == null) amountInfo = new ArrayList<>();

        companyInfo = getCompany(voucherInfo.CompanyID);

        populateAmountList();

        txtNarration.setText(voucherInfo.Narration);

        EMobileCompanyFull companyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (companyFull == null) companyFull = companyInfo;

        // Both totals show the stored Amount rather than recomputing from the rows.
        // adjustItemSerialNumberAndTotal replaces them after the next add or delete.
        lblDebitTotal.setText(Utility.roundOff3Decimal(companyFull.CountryCode, voucherInfo.Amount));
        lblCreditTotal.setText(Utility.roundOff3Decimal(companyFull.CountryCode, voucherInfo.Amount));

        // Only a first-time edit can capture a signature. Otherwise the stored signature is shown
        // read-only with its controls hidden.
        if (!this.firstTimeEdit) {
            chkIgnoreSignature.setVisibility(View.GONE);
            lblClearSignature.setVisibility(View.GONE);

            svSignature.setSignature(voucherInfo.Signature);

            svSignature.setEnabled(false);
        }

        // A synced voucher (Status 2) opens with all three tabs disabled.
        if (voucherInfo.Status == 2) {
            enableDisableView(findViewById(R.id.header_tab), false);
            enableDisableView(findViewById(R.id.amount_tab), false);
            enableDisableView(findViewById(R.id.signature_tab), false);
        }

        // The lock is set to 1 only after loading succeeds. onDestroy and the confirming back
        // press reset it to 0, and the company listener's call back into this method sets it again
        // for the same MID.
        mobileJournalVoucher.setLock(mid, (byte) 1);
    }

    private boolean validateVoucher() {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");

            return false;
        }

        if (((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID == 0) {
            showMessageBox("Company is required.");

            return false;
        }

        if (ddlSeries.getSelectedItem() == null) {
            showMessageBox("Series is required.");

            return false;
        }

        if (((EMobileMasterFull) ddlSeries.getSelectedItem()).Code == 0) {
            showMessageBox("Series is required.");

            return false;
        }

        if (dtpDate.getText().toString().trim().isEmpty()) {
            showMessageBox("Date is required.");

            return false;
        }

        if (!dtpDate.validateDate()) {
            showMessageBox("Date is not valid.");

            return false;
        }

        if (amountInfo == null || amountInfo.size() <= 0) {
            showMessageBox("Amounts are required.");

            return false;
        }

        return true;
    }

    /**
     * Full save from the menu: the header and signature checks run first, then the debit/credit
     * balance, then the signature is captured and the voucher written. Unlike saveVoucherInterim,
     * it checks the balance and does not skip synced vouchers.
     */
    private void saveVoucher() throws Exception {
        if (!validateVoucher(true)) return;
        if (!validateAmounts()) return;

        preserveVoucher(true);

        mobileJournalVoucher.saveVoucher(cache.getUserId(), voucherInfo);

        if (firstTimeEdit) signLocChangesSaved = true;

        showMessageToast("Journal saved successfully.");
    }

    /**
     * Sums with BigDecimal.valueOf, which takes each double's shortest decimal text, and compares
     * with compareTo, which ignores scale. Debits 0.1 and 0.2 therefore sum to exactly 0.3 and
     * match a 0.3 credit, where double addition would give 0.30000000000000004. An empty list
     * gives 0 = 0 and passes here; validateVoucher rejects that case first.
     */
    private boolean validateAmounts() {
        BigDecimal debitTotal = BigDecimal.ZERO;
        BigDecimal creditTotal = BigDecimal.ZERO;

        for (EMobileAccount account : amountInfo) {
            if (account.AmountType == 1) debitTotal = debitTotal.add(BigDecimal.valueOf(account.Amount));
            else creditTotal = creditTotal.add(BigDecimal.valueOf(account.Amount));
        }

        if (debitTotal.compareTo(creditTotal) != 0) {
            showMessageBox("Debit and Credit amounts should be equal.");

            return false;
        }

        return true;
    }

    /**
     * Saves without the balance check, so sharing, syncing and leaving can store unbalanced work.
     * A synced voucher (Status 2) returns true at once without saving. For a first-time edit,
     * finalSave turns on the signature requirement and capture and marks those changes as saved.
     */
    private boolean saveVoucherInterim(boolean finalSave) throws Exception {
        if (voucherInfo.Status == 2) return true;

        if (!validateVoucher(finalSave)) return false;

        showMessageToast("Saving voucher changes...");

        preserveVoucher(finalSave);

        mobileJournalVoucher.saveVoucher(cache.getUserId(), voucherInfo);

        if (firstTimeEdit && finalSave) signLocChangesSaved = true;

        return true;
    }

    private void optionMenuClick(int id) {
        try {
            // Routes the voucher menu items, and ids not listed do nothing. All three sharing
            // targets go through optionShare, which tells them apart by id.
            switch (id) {
                case R.id.print:
                    showMessageToast("Coming soon...");
                    break;
                case R.id.whatsapp:
                case R.id.sms:
                case R.id.whatsappb:
                    optionShare(id);
                    break;
                case R.id.delete:
                    deleteVoucher();
                    break;
                case R.id.sync:
                    syncVoucher();
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Saves with finalSave false, so neither the signature rule nor the capture applies. It then
     * builds the message text 1500 ms later on the thread that created the Handler (the UI thread,
     * since this runs from a menu callback) and passes it to the SMS or one of the two WhatsApp
     * senders, each with an empty first argument.
     */
    private void optionShare(final int action) throws Exception {
        if (!saveVoucherInterim(false)) return;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String msg = mobileJournalVoucher.createMessage(cache.getUserId(), voucherInfo);

                    switch (action) {
                        case R.id.sms:
                            sendMessage("", msg);
                            break;
                        case R.id.whatsapp:
                            sendWhatsApp("", msg);
                            break;
                        case R.id.whatsappb:
                            sendWhatsAppB("", msg);
                            break;
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }, 1500);
    }

    private void deleteVoucher() {
        // Only the confirming button deletes the voucher by MID and closes the screen; the other
        // button just cancels the dialog.
        showConfirmBox(String.format("Are you sure to delete the Journal \"MID-%s\"?", voucherInfo.MID), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    mobileJournalVoucher.deleteVoucher(cache.getUserId(), voucherInfo.MID);

                    showMessageToast(String.format("Journal \"MID-%s\" deleted successfully.", voucherInfo.MID));

                    close();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
    }

    private void syncVoucher() throws Exception {
        // Sync requires a final interim save, so a first-time edit needs a signature or the ignore
        // box checked. After 1500 ms, HttpAsyncTask tests connectivity; its null parameters are
        // never read.
        if (!saveVoucherInterim(true)) return;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    new HttpAsyncTask(EditJournalVoucherActivity.this).execute(null, null, null);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }, 1500);
    }

    /**
     * Checks, in order, the company, the series, that a date is present, that the date is valid,
     * and that there is at least one amount, stopping at the first failure with its message.
     * Company SID 0 and series Code 0 count as not chosen. The signature rule is added only for a
     * final save on a first-time edit, and only if the user's permissions enforce signature entry.
     */
    private boolean validateVoucher(boolean finalSave) {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");

            return false;
        }

        if (((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID == 0) {
            showMessageBox("Company is required.");

            return false;
        }

        if (ddlSeries.getSelectedItem() == null) {
            showMessageBox("Series is required.");

            return false;
        }

        if (((EMobileMasterFull) ddlSeries.getSelectedItem()).Code == 0) {
            showMessageBox("Series is required.");

            return false;
        }

        if (dtpDate.getText().toString().trim().isEmpty()) {
            showMessageBox("Date is required.");

            return false;
        }

        if (!dtpDate.validateDate()) {
            showMessageBox("Date is not valid.");

            return false;
        }

        if (amountInfo == null || amountInfo.size() <= 0) {
            showMessageBox("Amounts are required.");

            return false;
        }

        if (finalSave && firstTimeEdit) {
            if (userPermissions.hasEnforceSignatureEntryPermission(cache.getUserId())) {
                // The ignore checkbox is the only way past an empty pad.
                if (svSignature.isEmpty() && !chkIgnoreSignature.isChecked()) {
                    showMessageBox("Signature is required.");

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Copies the header first. On a final first-time save it then stores the signature: an empty
     * pad gives "", while a drawn pad's result from getSignature is kept, called with a name built
     * from the MID (MID 42 gives sign-42.png).
     */
    private void preserveVoucher(boolean finalSave) throws Exception {
        preserveHeader();

        if (finalSave && firstTimeEdit) {
            if (svSignature.isEmpty()) voucherInfo.Signature = "";
            else {
                String fileName = String.format("sign-%s.png", voucherInfo.MID);
                voucherInfo.Signature = svSignature.getSignature(fileName);
            }
        }

        // Writes the lines back, which matters when initializeVoucher had to create a new list.
        voucherInfo.Journals = amountInfo;
    }

    /**
     * Persists a sync outcome (status and error) through a short-lived SyncData that is closed in
     * finally. The parameter shadows the voucherInfo field.
     */
    private void updateVoucher(EMobileVoucher voucherInfo) throws Exception {
        SyncData syncData = null;

        try {
            syncData = new SyncData(this);

            syncData.updateVoucher(voucherInfo);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (syncData != null) syncData.destroy();
        }
    }

    /**
     * Posts the voucher with a token built from it and returns true unless the recorded status is
     * 1 (error). A transport failure (Status -1) stores an error record holding the HTTP message.
     */
    private boolean sendDataToServer(String url, SyncJournalVoucherRequest entity) throws Exception {
        final String token = buildAuthToken(entity.JournalVoucher);
        final String data = serializeData(entity);

        final int timeOut = Configuration.getTimeOut(this, url);
        HttpResult httpResult = ServiceHelper.doHttpPost(this, timeOut, url, token, data);
        if (httpResult.Status == -1) {
            EMobileJournalVoucher journalVoucher = new EMobileJournalVoucher();
            journalVoucher.Status = 1; //1 Error, 2 Done
            journalVoucher.Error = httpResult.Message;
            journalVoucher.MID = entity.JournalVoucher.MID;

            updateVoucher(journalVoucher);

            // Always false here, since Status was just set to 1.
            return journalVoucher.Status != 1;
        }

        SyncJournalVoucherResponse output = null;

        try {
            // A body that fails to parse, or parses to null, becomes the same kind of error
            // record, with the raw body as its error text. Otherwise the voucher returned by the
            // server, with its status, is what gets stored.
            output = deserializeData(httpResult.Message, SyncJournalVoucherResponse.class);
            if (output == null)
                throw new Exception(httpResult.Message);
        } catch (Exception ex) {
            EMobileJournalVoucher journalVoucher = new EMobileJournalVoucher();
            journalVoucher.Status = 1; //1 Error, 2 Done
            journalVoucher.Error = httpResult.Message;
            journalVoucher.MID = entity.JournalVoucher.MID;

            output = new SyncJournalVoucherResponse();
            output.JournalVoucher = journalVoucher;
        }

        updateVoucher(output.JournalVoucher);

        // Any status other than 1, such as 2, counts as success.
        return output.JournalVoucher.Status != 1;
    }

    /**
     * Second stage of sync. HttpAsyncTask starts it with the chosen base URL as the first
     * parameter; it posts the stored voucher and updates the screen from the result.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForSyncing(Context ctx) {
            context = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The user cannot dismiss the dialog; onPostExecute closes it whatever the outcome.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(final String... params) {
            EMobileJournalVoucher entity = null;
            SyncData syncData = new SyncData(EditJournalVoucherActivity.this);

            try {
                // The voucher is read back through SyncData by MID rather than sending voucherInfo
                // directly.
                entity = (EMobileJournalVoucher) syncData.getVoucher(voucherInfo.MID);

                SyncJournalVoucherRequest input = new SyncJournalVoucherRequest();
                input.UserID = entity.UserID;
                input.JournalVoucher = entity;

                boolean response = sendDataToServer(params[0] + "/SyncJournalVoucher", input);

                // Key is the MID as text and Value is the success flag from sendDataToServer.
                return new EKeyValuePair(String.valueOf(voucherInfo.MID), response);
            } catch (Exception ex) {
                // Exceptions are only logged and null is returned, which onPostExecute reports as
                // a generic failure.
                LogHelper.writeLog(ex);
            } finally {
                syncData.destroy();
            }

            return null;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            try {
                if (result == null) showMessageBox("Could not perform the operation.");
                else {
                    // Success marks the in-memory voucher as synced and makes the screen
                    // read-only, as initializeVoucher does for Status 2. Failure sets Status 1, so
                    // saveVoucherInterim saves again on the next attempt.
                    if ((boolean) result.Value) {
                        showMessageBox(String.format("Journal \"MID-%s\" synced successfully.", result.Key));

                        voucherInfo.Status = 2;

                        enableDisableView(findViewById(R.id.header_tab), false);
                        enableDisableView(findViewById(R.id.amount_tab), false);
                        enableDisableView(findViewById(R.id.signature_tab), false);

                        chkIgnoreSignature.setVisibility(View.GONE);
                        lblClearSignature.setVisibility(View.GONE);

                        svSignature.setEnabled(false);
                    } else {
                        showMessageBox(String.format("Journal \"MID-%s\" could not be synced.", result.Key));

                        voucherInfo.Status = 1;
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * First stage of sync. It tests the primary data service, and the fallback only when the
     * primary returns a non-zero status, then hands a usable base URL to HttpAsyncTaskForSyncing.
     * Key holds that URL, or "" when none was found. Value keeps the HttpResult so onPostExecute
     * can show the server's message, or is null.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTask(Context ctx) {
            context = ctx;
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
        protected EKeyValuePairEx doInBackground(final String... params) {
            EKeyValuePairEx result = null;

            try {
                result = new EKeyValuePairEx();

                TestConnectionRequest input = new TestConnectionRequest();
                input.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String data = serializeData(input);

                String url = Configuration.getDataService(EditJournalVoucherActivity.this, true);
                // The timeout is worked out once from the primary URL and reused for the fallback
                // request.
                int timeOut = Configuration.getTimeOut(context, url + "/Test");

                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, url + "/Test", null, data);
                if (httpResult.Status == 0) {
                    try {
                        TestConnectionResponse primaryResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (primaryResponse == null) primaryResponse = new TestConnectionResponse();

                        // A reply with INVALID_IDENTIFIER_CODE or PROXY_TIMEOUT_CODE rejects the
                        // service without trying the fallback, and any other code accepts its URL.
                        // A null parse is replaced by a default response and tested the same way.
                        if (primaryResponse.Code != Constants.INVALID_IDENTIFIER_CODE && primaryResponse.Code != Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = url;
                            result.Value = httpResult;
                        } else {
                            result.Key = "";
                            result.Value = httpResult;
                        }
                    } catch (JSONException ex) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    // Primary service unreachable, try the fallback service
                    url = Configuration.getDataService(EditJournalVoucherActivity.this, false);

                    HttpResult fallbackResult = ServiceHelper.doHttpPost(context, timeOut, url + "/Test", null, data);
                    // Same test against the fallback. Here a parse failure reaches the outer
                    // catch, which has the same effect.
                    if (fallbackResult.Status == 0) {
                        TestConnectionResponse response = deserializeData(fallbackResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();

                        if (response.Code != Constants.INVALID_IDENTIFIER_CODE && response.Code != Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = url;
                            result.Value = fallbackResult;
                        } else {
                            result.Key = "";
                            result.Value = fallbackResult;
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

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            try {
                // An empty key means no usable service. With a stored result, the reply is parsed
                // again, and either rejection code paired with a false Status is thrown as its
                // message for the catch below to show. A non-empty key starts the sync against
                // that URL.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) showMessageBox("Could not connect to server.");
                    else {
                        HttpResult httpResult = (HttpResult) result.Value;

                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();

                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) throw new Exception(response.Message);
                        if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) throw new Exception(response.Message);
                    }
                } else
                    new HttpAsyncTaskForSyncing(EditJournalVoucherActivity.this).execute(result.Key, null, null);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Public entry for a row's own menu: edit or delete at the given list position. Other ids are
     * ignored.
     */
    public void adapterItemMenuClick(int id, int position) {
        try {
            switch (id) {
                case R.id.edit:
                    editAmount(position);
                    break;
                case R.id.delete:
                    deleteAmount(position);
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * openAmountPopup must run first, because it rebinds mode, ddlAccount, txtAmount and
     * txtShortNarration to the new dialog's views. Tagging ddlAccount with the row makes
     * preserveAmount update it instead of appending, and the account is locked so only the type,
     * amount and narration can change.
     */
    private void editAmount(int position) throws Exception {
        EMobileAccount entity = adapter.getItem(position);

        openAmountPopup();

        if (entity.AmountType == 1) mode.setChecked(true);
        else mode.setChecked(false);

        ddlAccount.setSelectedItem("Code", entity.Code);
        ddlAccount.setTag(entity);
        ddlAccount.setEnabled(false);
        // String.valueOf prints the double as Java does, so 150 becomes "150.0", which
        // validateAmount accepts.
        txtAmount.setText(String.valueOf(entity.Amount));
        txtShortNarration.setText(entity.ShortNarration);
    }

    /**
     * Removes by position, then renumbers and re-totals so the serials stay 1..n.
     */
    private void deleteAmount(int position) {
        adapter.remove(position);

        adjustItemSerialNumberAndTotal();
    }

    /**
     * Each call inflates a new dialog and points the shared popup fields at its views, so
     * preserveAmount and editAmount always act on the latest popup. Accounts come from the
     * selected company, or from company 0 when none is selected.
     */
    private void openAmountPopup() throws Exception {
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.acc_journal_amount_screen, null);

        mode = dialogView.findViewById(R.id.switch_mode);

        ddlAccount = dialogView.findViewById(R.id.ddlAccount);

        txtAmount = dialogView.findViewById(R.id.txtAmount);

        lblShortNarration = dialogView.findViewById(R.id.lblShortNarration);

        txtShortNarration = dialogView.findViewById(R.id.txtShortNarration);

        EMobileCompanyFull companyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (companyFull != null) loadAccounts(cache.getUserId(), companyFull.SID);
        else loadAccounts(cache.getUserId(), 0);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        dialogBuilder.setView(dialogView);

        dialogBuilder.setTitle("Amount");

        // Handled by the button listener below so the dialog stays open on validation errors
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // getButton returns the button only after show(), so the real listener is attached here.
        // It closes the dialog only when preserveAmount accepts the input.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (preserveAmount()) {
                        // The list adapter is rebuilt over amountInfo so the new or changed row
                        // appears, then serials and totals are recomputed.
                        populateAmountList();

                        adjustItemSerialNumberAndTotal();

                        dialog.dismiss();
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }
}
