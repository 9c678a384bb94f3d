/*
 * Builds a debit-note voucher on two tabs: a header (company, series, date, number, narration) and
 * a list of amount lines entered through a popup dialog. Choosing a company reloads series, date
 * and number and starts a fresh voucher, and moving to the Amount tab copies the header into
 * voucherInfo and stores the chosen company and series as preferences. Each amount line is a
 * credit or a debit, depending on the mode switch, and totals and serial numbers are recomputed
 * after every add or delete, with the company dropdown locked while lines exist. Saving checks the
 * header, requires equal credit and debit totals, hands voucherInfo to bal and then opens
 * EditDebitNoteActivity with the voucher's MID.
 */
package activities;

import adapters.DebitNoteItemAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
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

import business.MobileCompanyFull;
import business.MobileDebitNote;
import business.MobileMasterFull;

import com.google.android.gms.ads.AdSize;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import controls.ListViewEx;

import entities.EMobileAccount;
import entities.EMobileCompanyFull;
import entities.EMobileDebitNoteVoucher;
import entities.EMobileMasterFull;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

public class AddDebitNoteActivity extends ActivityBase implements TabHost.OnTabChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Created in loadData and released in onDestroy; it performs the final saveVoucher call.
     */
    MobileDebitNote bal;
    /**
     * Amount lines in entry order; the list is passed to DebitNoteItemAdapter and becomes
     * voucherInfo.DebitNotes when saving.
     */
    List<EMobileAccount> amountInfo;
    /**
     * Replaced by initializeVoucher on load and again on every company selection.
     */
    EMobileDebitNoteVoucher voucherInfo;

    TabHost tabHost;

    DateTimePickerEx dtpDate;
    EditTextEx txtNumber;
    DropDownListEx ddlSeries;
    DropDownListEx ddlCompany;
    EditText txtNarration;

    ImageView btnAdd;
    ListViewEx lstAccounts;
    TextView lblDebitTotal;
    TextView lblCreditTotal;
    DebitNoteItemAdapter adapter;
    /**
     * Adapter selection captured when the multi-select delete action runs.
     */
    SparseBooleanArray selected;

    /**
     * The popup controls below are reassigned each time openAmountPopup inflates a new view, so
     * they always refer to the latest dialog.
     */
    EditText txtAmount;
    EditText txtShortNarration;
    TextView lblShortNarration;
    DropDownListEx ddlAccount;

    /**
     * Checked means a credit line (AmountType 1) drawn from all accounts; unchecked means a debit
     * line (AmountType 2) drawn from party accounts only.
     */
    Switch mode;

    /**
     * The superclass runs first, then the business object is released; a failure is logged and
     * shown rather than thrown.
     */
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

    /**
     * Closes only when the previous press was less than BACK_PRESS_DELAY milliseconds ago;
     * otherwise it shows a toast. The timestamp is updated in both cases, so the first press arms
     * the second.
     */
    @Override
    public void onBackPressed() {
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis())
            super.close();
        else
            showMessageToast("Press BACK again to exit", false);

        backPressed = System.currentTimeMillis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.voucher_action_menu, menu);
        return true;
    }

    /**
     * Validation or save failures from saveVoucher are logged and shown, and the item then falls
     * through to the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == R.id.save_menu) {
                saveVoucher();

                return true;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Views are wired before loadData, because loading fills ddlCompany and may select an entry in
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.acc_add_debit_note_screen, true, true);

            super.loadAds(findViewById(R.id.adContainer), R.string.add_receipt_voucher_ad_unit_id, AdSize.SMART_BANNER);

            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(this);
            tabHost.setup();

            // Tab 0 is Header and tab 1 is Amount; onTabChanged depends on this index order.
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
            ddlSeries = (DropDownListEx) findViewById(R.id.ddlSeries);
            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            txtNarration = (EditText) findViewById(R.id.txtNarration);

            lstAccounts = (ListViewEx) findViewById(R.id.lstAccounts);
            lblDebitTotal = (TextView) findViewById(R.id.lblDebitTotal);
            lblCreditTotal = (TextView) findViewById(R.id.lblCreditTotal);

            btnAdd = (ImageView) findViewById(R.id.btnAdd);
            btnAdd.setOnClickListener(btnAddClickListener);

            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * voucherInfo must exist before series are loaded, since loadSeries reads voucherInfo.Type.
     */
    private void loadData() throws Exception {
        bal = new MobileDebitNote(this);
        initializeVoucher();

        loadCompanies(cache.getUserId());
    }

    /**
     * Switching to the Amount tab copies the header into voucherInfo; switching back to Header
     * copies nothing.
     */
    @Override
    public void onTabChanged(String tabId) {
        try {
            if (tabHost.getCurrentTab() == 1) {
                preserveHeader();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * The local bal shadows the field. It is destroyed and set to null right after the fetch so
     * the finally block does not destroy it twice, yet it is still released if listCompany throws.
     */
    private void loadCompanies(long UserID) throws Exception {

        List companies = null;

        ArrayAdapterEx adapter = null;

        MobileCompanyFull bal = null;
        try {
            bal = new MobileCompanyFull(this);
            companies = bal.listCompany(UserID);

            bal.destroy();
            bal = null;

            if (companies == null)
                companies = new ArrayList<>();

            // Position 0 holds a default entry; validateVoucher rejects any selected company whose
            // SID is 0.
            companies.add(0, getDefaultCompanyDataObject());

            adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, companies, null);
            this.ddlCompany.setAdapter(adapter, companies);

            // Size 2 means exactly one real company, which is selected automatically. Otherwise
            // the saved "DebitCompany" SID is looked up; for example, if saved SID 5 sits at index
            // 3, index 3 is selected, and a negative index leaves the selection as it is.
            if (companies.size() == 2)
                this.ddlCompany.setSelectedItem(1);
            else {
                int index = super.getCompanyPosition(companies, Long.parseLong(super.getPreference("DebitCompany", "0")));
                if (index >= 0)
                    this.ddlCompany.setSelectedItem(index);
            }
        } finally {
            if (bal != null)
                bal.destroy();
        }
    }

    /**
     * Same pattern as loadCompanies, but the series are filtered by voucherInfo.Type and the
     * remembered series is stored per company under "DebitSeries".
     */
    private void loadSeries(long UserID, long CompanyID) throws Exception {

        List series = null;

        ArrayAdapterEx adapter = null;

        MobileMasterFull bal;

        bal = null;
        try {
            bal = new MobileMasterFull(this);
            series = bal.listSeries(UserID, CompanyID, voucherInfo.Type);
            bal.destroy();
            bal = null;

            if (series == null)
                series = new ArrayList<>();

            series.add(0, getDefaultMasterDataObject());

            adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, series, null);
            ddlSeries.setAdapter(adapter, series);

            if (series.size() == 2)
                this.ddlSeries.setSelectedItem(1);
            else {
                int index = super.getMasterPosition(series, Long.parseLong(super.getPreference(CompanyID, "DebitSeries", "0")));
                if (index >= 0)
                    this.ddlSeries.setSelectedItem(index);
            }
        } finally {
            if (bal != null)
                bal.destroy();
        }
    }

    /**
     * With no company chosen the date is blanked, which validateVoucher later rejects as "Date is
     * required."
     */
    private void loadDate(long UserID, long CompanyID) throws Exception {
        if (CompanyID > 0)
            this.dtpDate.setDate();
        else
            this.dtpDate.setText("");
    }

    /**
     * A positive company ID gets a number from Utility.getUniqueVoucherNumber for the user;
     * otherwise the field is cleared.
     */
    private void loadNumber(long UserID, long CompanyID) throws Exception {
        if (CompanyID > 0)
            this.txtNumber.setText(Utility.getUniqueVoucherNumber(UserID));
        else
            this.txtNumber.setText("");
    }

    /**
     * Fetch errors are only toasted, and the list falls back to the default entry alone, so the
     * popup still opens. Items are labelled by "Alias", a single real account is selected
     * automatically, and no saved preference is applied.
     */
    private void loadAccounts(long UserID, long CompanyID) throws Exception {
        List Accounts = null;

        ArrayAdapterEx adapter = null;

        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);

            if (mode.isChecked())
                Accounts = bal.listAccounts(UserID, CompanyID);
            else
                Accounts = bal.listPartyAccounts(UserID, CompanyID);
        } catch (Exception ex) {
            showMessageToast(ex.getMessage());
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (Accounts == null)
            Accounts = new ArrayList<>();
        Accounts.add(0, getDefaultMasterDataObject());

        adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, Accounts, "Alias");
        ddlAccount.setAdapter(adapter, Accounts);

        if (Accounts.size() == 2)
            this.ddlAccount.setSelectedItem(1);
    }

    /**
     * Reloads series, date and number for the picked company (0 when none), clears the narration
     * and discards the voucher and its amount lines. preserveAmount disables this dropdown once a
     * line is added, so this reset normally happens before any lines exist.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull objCompany;

                objCompany = (EMobileCompanyFull) AddDebitNoteActivity.this.ddlCompany.getSelectedItem();
                if (objCompany != null) {
                    loadSeries(cache.getUserId(), objCompany.SID);
                    loadDate(cache.getUserId(), objCompany.SID);
                    loadNumber(cache.getUserId(), objCompany.SID);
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

    /**
     * Returns without changes when no company is selected. Otherwise it stores company and series
     * as preferences for the next visit and copies date, number and narration as entered; a
     * missing series becomes SeriesCode 0.
     */
    private void preserveHeader() throws ParseException {
        EMobileCompanyFull company;
        EMobileMasterFull series;

        company = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
        if (company == null)
            return;
        this.voucherInfo.CompanyID = company.SID;
        this.voucherInfo.CompanyName = company.Name;
        super.setPreference("DebitCompany", String.valueOf(company.SID));

        series = (EMobileMasterFull) this.ddlSeries.getSelectedItem();
        if (series != null) {
            this.voucherInfo.SeriesCode = series.Code;
            super.setPreference(company.SID, "DebitSeries", String.valueOf(series.Code));
        } else
            this.voucherInfo.SeriesCode = 0;

        this.voucherInfo.DateString = this.dtpDate.getDateString();
        this.voucherInfo.Number = this.txtNumber.getText().toString();


        this.voucherInfo.Narration = this.txtNarration.getText().toString();
    }

    /**
     * An EMobileAccount in ddlAccount's tag, placed there by editAmount, marks an edit. A freshly
     * inflated popup has no tag, so the line is new and gets SerialNo size + 1 (for example, 3
     * when two lines exist). Edits keep account and serial number and overwrite amount, narration
     * and type.
     */
    private boolean preserveAmount() throws ParseException {
        boolean isEdit;

        EMobileAccount amountItem;
        int index;
        EMobileMasterFull objMaster;

        if (validateAmount() == false)
            return false;

        objMaster = (EMobileMasterFull) ddlAccount.getSelectedItem();
        if (objMaster == null)
            return false;

        isEdit = false;
        if (ddlAccount.getTag() != null && ddlAccount.getTag() instanceof EMobileAccount) {
            isEdit = true;
        }

        amountItem = null;
        if (isEdit) {
            index = this.amountInfo.indexOf(ddlAccount.getTag());
            amountItem = this.amountInfo.get(index);
        } else {
            amountItem = new EMobileAccount();
            amountItem.SerialNo = this.amountInfo.size() + 1;
            amountItem.Code = objMaster.Code;
            amountItem.AccountName = objMaster.Name;
        }

        amountItem.Amount = Double.parseDouble(this.txtAmount.getText().toString());
        amountItem.ShortNarration = this.txtShortNarration.getText().toString();

        // Totals count type 1 as credit and any other type as debit.
        amountItem.AmountType = (mode.isChecked() == true ? (byte) 1 : (byte) 2);

        if (isEdit == false)
            this.amountInfo.add(amountItem);

        // Locks the company once a line exists; adjustItemSerialNumberAndTotal unlocks it when the
        // list becomes empty.
        ddlCompany.setEnabled(false);

        return true;
    }

    /**
     * Rejects a missing account or one with Code 0 (the default entry), and an empty, zero or
     * negative amount; each failure shows its own message and returns false.
     */
    private boolean validateAmount() {
        if (this.ddlAccount.getSelectedItem() == null) {
            this.showMessageBox("Account is required.");
            return false;
        }

        if (((EMobileMasterFull) this.ddlAccount.getSelectedItem()).Code == 0) {
            this.showMessageBox("Account is required.");
            return false;
        }

        if (this.txtAmount.getText().toString().isEmpty()) {
            this.showMessageBox("Amount is required.");
            return false;
        }

        if (Double.parseDouble(this.txtAmount.getText().toString()) <= 0) {
            this.showMessageBox("Amount is required.");
            return false;
        }

        return true;
    }

    /**
     * A new adapter is built each time a line is accepted, using the company's CountryCode for
     * amount display, with modal multi-choice enabled for batch deletion.
     */
    private void populateAmountList() {

        EMobileCompanyFull objCompany;

        objCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        adapter = new DebitNoteItemAdapter(this, this.lstAccounts, this.amountInfo, objCompany.CountryCode);
        this.lstAccounts.setAdapter(adapter);
        this.lstAccounts.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        this.lstAccounts.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
                // Set title
                mode.setTitle(lstAccounts.getCheckedItemCount() + " item(s) selected");

                // Toggle selection
                adapter.toggleSelection(position);
            }

            // Leaving the action mode clears the adapter's selection so the next session starts
            // empty.
            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                adapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.voucher_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            // Deletion walks the selected keys from last to first and removes each item by object.
            // For selected rows 1 and 3, row 3 is removed first, so row 1 still points to the same
            // item.
            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                try {
                    if (item.getItemId() == R.id.delete) {
                        selected = adapter.getSelectedIds();

                        // Remove the selected items, starting from the last one
                        for (int i = (selected.size() - 1); i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                EMobileAccount selectedItem = adapter.getItem(selected.keyAt(i));

                                adapter.remove(selectedItem);
                            }
                        }

                        // Renumbers the remaining lines and refreshes totals before the action
                        // mode closes.
                        adjustItemSerialNumberAndTotal();

                        showMessageToast("Amount(s) deleted successfully.");

                        mode.finish();

                        return true;
                    } else
                        return false;
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }

                return false;
            }
        });
    }

    private void adjustItemSerialNumberAndTotal() {
        int count;
        int counter;
        EMobileAccount receiptItem;
        double credit, debit;
        EMobileCompanyFull objCompany;

        count = this.amountInfo.size();
        credit = 0;
        debit = 0;
        for (counter = 0; counter < count; counter++) {
            receiptItem = this.amountInfo.get(counter);

            if (receiptItem.AmountType == 1) {
                receiptItem.SerialNo = (counter + 1);
                credit += receiptItem.Amount;
            } else {
                receiptItem.SerialNo = (counter + 1);
                debit += receiptItem.Amount;
            }
        }

        this.voucherInfo.Amount = debit;

        objCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        this.lblCreditTotal.setText(Utility.roundOff3Decimal(objCompany.CountryCode, credit));
        this.lblDebitTotal.setText(Utility.roundOff3Decimal(objCompany.CountryCode, debit));

        // An empty list unlocks the company dropdown again.
        if (count <= 0)
            ddlCompany.setEnabled(true);
    }

    /**
     * The header is copied again at save time, because it may have been edited after the Amount
     * tab was last opened.
     */
    private void preserveVoucher() throws ParseException {
        preserveHeader();
        this.voucherInfo.DebitNotes = amountInfo;
    }

    /**
     * Starts an empty voucher with Status 0 and a new, empty amount list.
     */
    private void initializeVoucher() {
        this.voucherInfo = new EMobileDebitNoteVoucher();
        voucherInfo.Status = 0;

        this.amountInfo = new ArrayList<EMobileAccount>();
    }

    /**
     * Checks run in order, and the first failure shows its message and stops: company, series,
     * non-empty and valid date, then at least one amount line.
     */
    private boolean validateVoucher() {
        if (this.ddlCompany.getSelectedItem() == null) {
            this.showMessageBox("Company is required.");
            return false;
        }

        if (((EMobileCompanyFull) this.ddlCompany.getSelectedItem()).SID == 0) {
            this.showMessageBox("Company is required.");
            return false;
        }

        if (this.ddlSeries.getSelectedItem() == null) {
            this.showMessageBox("Series is required.");
            return false;
        }

        if (((EMobileMasterFull) this.ddlSeries.getSelectedItem()).Code == 0) {
            this.showMessageBox("Series is required.");
            return false;
        }

        if (this.dtpDate.getText().toString().trim().isEmpty()) {
            this.showMessageBox("Date is required.");
            return false;
        }

        if (this.dtpDate.validateDate() == false) {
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
     * BigDecimal.valueOf goes through the double's decimal text, so 0.1 plus 0.2 sums to exactly
     * 0.3, whereas double addition gives 0.30000000000000004 and would fail the comparison.
     */
    private boolean validateAmounts() {
        int count;
        int counter;
        EMobileAccount receiptItem;
        BigDecimal credit, debit;

        count = this.amountInfo.size();
        credit = BigDecimal.ZERO;
        debit = BigDecimal.ZERO;
        for (counter = 0; counter < count; counter++) {
            receiptItem = this.amountInfo.get(counter);

            if (receiptItem.AmountType == 1)
                credit = credit.add(BigDecimal.valueOf(receiptItem.Amount));
            else
                debit = debit.add(BigDecimal.valueOf(receiptItem.Amount));
        }

        // The totals are compared exactly as decimals. Credit 100 against debits 60 + 40 passes,
        // and any difference blocks the save.
        if (credit.compareTo(debit) != 0) {
            showMessageBox("Debit and Credit amounts should be equal.");
            return false;
        }

        return true;
    }

    /**
     * Header checks run before the balance check. Only after both pass is the form copied into
     * voucherInfo and saved, and the MID and "FTE" flag are then passed as strings to the edit
     * screen.
     */
    private void saveVoucher() throws ParseException {
        if (validateVoucher() == false)
            return;

        if (validateAmounts() == false)
            return;

        preserveVoucher();

        bal.saveVoucher(cache.getUserId(), voucherInfo);

        showMessageToast("Debit Note saved successfully.");

        Intent intent = new Intent(this, EditDebitNoteActivity.class);
        intent.putExtra("MID", String.valueOf(voucherInfo.MID));
        intent.putExtra("FTE", String.valueOf(true));
        super.navigateFromRightToLeft(intent, true);
    }

    /**
     * Routes a row menu choice to edit or delete at the given position; any other menu id is
     * ignored.
     */
    public void adapterItemMenuClick(int menuItem, int position) {
        try {
            switch (menuItem) {
                case R.id.edit:
                    editAmount(position);
                    break;
                case R.id.delete:
                    deleteAmount(position);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * The popup opens first because it inflates the controls filled here. setChecked may reload
     * the accounts for the line's side, so the account is selected by Code afterwards. The tag
     * marks edit mode, and the account is locked so only amount, side and narration change.
     */
    private void editAmount(int position) throws Exception {
        EMobileAccount amountItem;

        amountItem = this.adapter.getItem(position);

        openAmountPopup();

        if (amountItem.AmountType == 1)
            mode.setChecked(true);
        else
            mode.setChecked(false);

        this.ddlAccount.setSelectedItem("Code", Long.valueOf(amountItem.Code));
        this.ddlAccount.setTag(amountItem);
        this.ddlAccount.setEnabled(false);

        this.txtAmount.setText(String.valueOf(amountItem.Amount));
        this.txtShortNarration.setText(amountItem.ShortNarration);
    }

    /**
     * Removes the row at this position from the adapter, then renumbers and recomputes totals.
     */
    private void deleteAmount(int position) {
        this.adapter.remove(position);
        adjustItemSerialNumberAndTotal();
    }

    /**
     * Inflates a fresh view each time and attaches the switch listener before setting its state,
     * so a change of side reloads accounts.
     */
    private void openAmountPopup() throws Exception {
        final AlertDialog dialog;
        LayoutInflater inflater;
        View customView;
        AlertDialog.Builder builder;
        EMobileAccount amountItem;

        EMobileCompanyFull objCompany;

        inflater = getLayoutInflater();
        customView = inflater.inflate(R.layout.acc_debit_note_amount_screen, null);

        mode = (Switch) customView.findViewById(R.id.switch_mode);
        this.ddlAccount = (DropDownListEx) customView.findViewById(R.id.ddlAccount);
        this.txtAmount = (EditText) customView.findViewById(R.id.txtAmount);
        this.lblShortNarration = (TextView) customView.findViewById(R.id.lblShortNarration);
        this.txtShortNarration = (EditText) customView.findViewById(R.id.txtShortNarration);

        mode.setOnCheckedChangeListener(this);
        // Default to the opposite side of the last entered amount
        if (this.adapter != null) {
            amountItem = adapter.getItem(adapter.getCount() - 1);
            if (amountItem != null) {
                if (amountItem.AmountType == 1)
                    mode.setChecked(false);
                else
                    mode.setChecked(true);
            }
        } else
            mode.setChecked(false);

        // The explicit load covers the case where setChecked leaves the switch state unchanged, so
        // no change callback fires.
        objCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (objCompany != null)
            loadAccounts(cache.getUserId(), objCompany.SID);
        else
            loadAccounts(cache.getUserId(), 0);

        builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));

        builder.setView(customView);
        builder.setTitle("Amount");
        // The positive button must be declared for getButton to return it after show; this empty
        // handler is replaced below.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Cancelling leaves the amount list untouched, even during an edit.
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        dialog = builder.create();
        dialog.show();

        // Replace the default handler so the dialog stays open when validation fails
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean result;

                try {
                    // On success the list is rebuilt, totals are recomputed and the dialog closes;
                    // when validation fails the dialog stays open with the message already shown.
                    result = preserveAmount();

                    if (result) {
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

    /**
     * Opens an empty amount popup for a new line.
     */
    View.OnClickListener btnAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                openAmountPopup();

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Toggling the side reloads the account list to match: all accounts for credit, party accounts
     * for debit, using company 0 when none is selected.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        EMobileCompanyFull objCompany;

        objCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        try {
            loadAccounts(cache.getUserId(), objCompany != null ? objCompany.SID : 0);
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }
}
