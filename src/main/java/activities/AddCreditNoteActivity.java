/*
 * Records a credit note voucher across two tabs: a header tab (company, series, date, number,
 * narration) and an amount tab that lists account rows entered through a popup dialog. Picking a
 * company reloads series, date and number and starts a fresh voucher, discarding entered rows.
 * Moving to the second tab copies the header into voucherInfo and stores the chosen company and
 * series as preferences. Each OK in the popup adds or updates a row in amountInfo, rebuilds the
 * list and recomputes serial numbers and totals. Saving validates the header, requires the type 1
 * total to equal the total of all other rows, writes the voucher through bal and opens the edit
 * screen with the saved MID.
 */
package activities;

import adapters.CreditNoteItemAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import business.MobileCompanyFull;
import business.MobileCreditNote;
import business.MobileMasterFull;

import com.google.android.gms.ads.AdSize;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import controls.ListViewEx;

import entities.EMobileAccount;
import entities.EMobileCompanyFull;
import entities.EMobileCreditNoteVoucher;
import entities.EMobileMasterFull;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

public class AddCreditNoteActivity extends ActivityBase implements TabHost.OnTabChangeListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Created in loadData and released in onDestroy.
     */
    MobileCreditNote bal;
    TabHost tabHost;
    ListViewEx lstAccounts;
    EditTextEx txtNumber;
    DropDownListEx ddlCompany;
    DropDownListEx ddlSeries;
    DateTimePickerEx dtpDate;
    TextView lblDebitTotal;
    TextView lblCreditTotal;
    EditText txtNarration;
    ImageView btnAdd;
    /**
     * Replaced together with amountInfo by initializeVoucher, so both always describe the same
     * voucher.
     */
    EMobileCreditNoteVoucher voucherInfo;
    List<EMobileAccount> amountInfo;
    DropDownListEx ddlAccount;
    EditText txtAmount;
    EditText txtShortNarration;
    TextView lblShortNarration;
    /**
     * This field and the other popup fields below it are reassigned by every openAmountPopup call
     * and stay null until the popup has been opened once.
     */
    Switch mode;
    /**
     * Null until the first successful OK in the popup; openAmountPopup checks for null to decide
     * the default side of the switch.
     */
    CreditNoteItemAdapter adapter;
    SparseBooleanArray selected;

    @Override
    public void onDestroy() {
        try {
            // The base class is torn down before bal is released; a failure in either step is
            // logged and shown rather than thrown.
            super.onDestroy();
            if (bal != null)
                bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            this.showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // backPressed is updated on every press, so the delay is measured from the previous press,
        // not from the first one.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
            super.close();
        } else {
            showMessageToast("Press BACK again to exit", false);
        }
        backPressed = System.currentTimeMillis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The same menu resource is inflated again for the list's selection action mode.
        inflater.inflate(R.menu.voucher_action_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.save_menu:
                    // Any exception from saving, such as a ParseException from the date, is logged
                    // and shown, and the item then falls through to the base handler.
                    this.saveVoucher();
                    return true;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            this.showMessageBox(ex.getMessage());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The two true flags and the ad unit are handled by the base class.
            super.onCreate(savedInstanceState, R.layout.acc_add_credit_note_screen, true, true);

            super.loadAds(findViewById(R.id.adContainer), R.string.add_receipt_voucher_ad_unit_id, AdSize.SMART_BANNER);

            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(this);
            tabHost.setup();

            TabHost.TabSpec headerTab = tabHost.newTabSpec("Header");
            headerTab.setIndicator("Header");
            headerTab.setContent(R.id.header_tab);

            TabHost.TabSpec amountTab = tabHost.newTabSpec("Amount");
            amountTab.setIndicator("Amount");
            amountTab.setContent(R.id.amount_tab);

            // Tab order matters: onTabChanged treats index 1 as the Amount tab.
            tabHost.addTab(headerTab);
            tabHost.addTab(amountTab);

            dtpDate = (DateTimePickerEx) findViewById(R.id.dtpDate);
            txtNumber = (EditTextEx) findViewById(R.id.txtNumber);
            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            ddlSeries = (DropDownListEx) findViewById(R.id.ddlSeries);
            txtNarration = (EditText) findViewById(R.id.txtNarration);
            lstAccounts = (ListViewEx) findViewById(R.id.lstAccounts);
            lblDebitTotal = (TextView) findViewById(R.id.lblDebitTotal);
            lblCreditTotal = (TextView) findViewById(R.id.lblCreditTotal);
            btnAdd = (ImageView) findViewById(R.id.btnAdd);
            btnAdd.setOnClickListener(btnAddClickListener);

            // Runs last because it fills the views found above.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            this.showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        // bal must exist and initializeVoucher must run before loadCompanies, since a company
        // selection leads to loadSeries reading voucherInfo.Type.
        bal = new MobileCreditNote(this);
        initializeVoucher();
        loadCompanies(cache.getUserId());
    }

    @Override
    public void onTabChanged(String tabId) {
        try {
            if (tabHost.getCurrentTab() == 1) {
                preserveHeader();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            this.showMessageBox(ex.getMessage());
        }
    }

    private void loadCompanies(long userId) throws Exception {
        MobileCompanyFull cls = null;
        List<EMobileCompanyFull> list;

        try {
            // The finally block releases cls even when listCompany throws; the exception still
            // reaches the caller.
            cls = new MobileCompanyFull(this);
            list = cls.listCompany(userId);
        } finally {
            if (cls != null)
                cls.destroy();
        }

        if (list == null)
            list = new ArrayList<>();
        // Index 0 holds a placeholder object, which validateVoucher rejects through its SID of 0.
        list.add(0, this.getDefaultCompanyDataObject());

        ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, null);
        ddlCompany.setAdapter(adapter, list);

        // Size 2 means exactly one real company beside the placeholder, so it is picked at once;
        // otherwise the last company saved by preserveHeader is restored, and a position below 0
        // leaves the selection untouched.
        if (list.size() == 2) {
            ddlCompany.setSelectedItem(1);
        } else {
            int pos = super.getCompanyPosition(list, Long.parseLong(super.getPreference("CreditCompany", "0")));
            if (pos >= 0) {
                ddlCompany.setSelectedItem(pos);
            }
        }
    }

    private void loadSeries(long userId, long companyId) throws Exception {
        MobileMasterFull cls = null;
        List<EMobileMasterFull> list;

        try {
            cls = new MobileMasterFull(this);

            // Series are filtered by the voucher type of the current voucherInfo, so voucherInfo
            // must already exist.
            list = cls.listSeries(userId, companyId, voucherInfo.Type);
        } finally {
            if (cls != null)
                cls.destroy();
        }

        if (list == null)
            list = new ArrayList<EMobileMasterFull>();
        list.add(0, this.getDefaultMasterDataObject());

        ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, null);
        ddlSeries.setAdapter(adapter, list);

        if (list.size() == 2) {
            ddlSeries.setSelectedItem(1);
        } else {
            // The series preference is stored per company, so each company restores its own last
            // series; with no saved value "0" is parsed.
            int pos = super.getMasterPosition(list, Long.parseLong(super.getPreference(companyId, "CreditSeries", "0")));
            if (pos >= 0) {
                ddlSeries.setSelectedItem(pos);
            }
        }
    }

    private void loadDate(long userId, long companyId) throws Exception {
        // A real company fills in the current date; the placeholder (0) clears the field, which
        // makes validateVoucher report a missing date.
        if (companyId > 0)
            dtpDate.setDate();
        else
            dtpDate.setText("");
    }

    private void loadNumber(long userId, long companyId) throws Exception {
        // The number comes from Utility.getUniqueVoucherNumber for the user, not from the selected
        // series.
        if (companyId > 0)
            txtNumber.setText(Utility.getUniqueVoucherNumber(userId));
        else
            txtNumber.setText("");
    }

    private void loadAccounts(long userId, long companyId) throws Exception {
        MobileMasterFull cls = null;

        List<EMobileMasterFull> list = null;

        try {
            cls = new MobileMasterFull(this);

            // When switched on, only party accounts are listed; otherwise the general account list
            // is used.
            if (mode.isChecked())
                list = cls.listPartyAccounts(userId, companyId);
            else
                list = cls.listAccounts(userId, companyId);
        } catch (Exception ex) {
            // Unlike loadCompanies and loadSeries, a load failure here is only toasted, leaving
            // list null so the dropdown holds just the placeholder.
            showMessageToast(ex.getMessage());
        } finally {
            if (cls != null)
                cls.destroy();
        }

        if (list == null)
            list = new ArrayList<EMobileMasterFull>();
        list.add(0, this.getDefaultMasterDataObject());

        // Unlike the company and series lists, this adapter is given the "Alias" field.
        ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, "Alias");
        ddlAccount.setAdapter(adapter, list);

        // As with the other dropdowns, a single real account is selected automatically.
        if (list.size() == 2) {
            ddlAccount.setSelectedItem(1);
        }
    }

    private void preserveHeader() throws ParseException {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // With no company selected, voucherInfo and the preferences are left unchanged.
        if (company == null)
            return;

        voucherInfo.CompanyID = company.SID;
        voucherInfo.CompanyName = company.Name;
        // Stored so loadCompanies can restore this company on the next visit.
        super.setPreference("CreditCompany", String.valueOf(company.SID));

        EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();
        if (series != null) {
            voucherInfo.SeriesCode = series.Code;
            super.setPreference(company.SID, "CreditSeries", String.valueOf(series.Code));
        } else {
            // No series selection is recorded as code 0, the same code the placeholder carries.
            voucherInfo.SeriesCode = 0;
        }

        voucherInfo.DateString = dtpDate.getDateString();
        voucherInfo.Number = txtNumber.getText().toString();
        voucherInfo.Narration = txtNarration.getText().toString();
    }

    private boolean preserveAmount() throws ParseException {
        // Validation shows its own message, so a false return only keeps the dialog open.
        if (!validateAmount()) {
            return false;
        }

        EMobileMasterFull details = (EMobileMasterFull) ddlAccount.getSelectedItem();
        if (details == null) {
            return false;
        }

        // A tagged account means an existing row is being edited
        boolean isUpdate = (ddlAccount.getTag() != null && ddlAccount.getTag() instanceof EMobileAccount);

        EMobileAccount ledger = null;
        if (isUpdate) {
            // Locates the edited row in amountInfo by the tagged object set in editAmount; on an
            // update Code and AccountName are kept, since the account dropdown is disabled while
            // editing.
            int pos = amountInfo.indexOf(ddlAccount.getTag());
            ledger = amountInfo.get(pos);
        } else {
            ledger = new EMobileAccount();
            // New rows are numbered one past the current count; adjustItemSerialNumberAndTotal
            // renumbers all rows afterwards.
            ledger.SerialNo = amountInfo.size() + 1;
            ledger.Code = details.Code;
            ledger.AccountName = details.Name;
        }

        // The text passed validateAmount, so it parses as a positive number.
        ledger.Amount = Double.parseDouble(txtAmount.getText().toString());
        ledger.ShortNarration = txtShortNarration.getText().toString();
        // 1 = credit, 2 = debit
        ledger.AmountType = mode.isChecked() ? (byte) 1 : (byte) 2;

        if (!isUpdate) {
            amountInfo.add(ledger);
        }

        // Locked once a row exists so rows cannot be mixed across companies;
        // adjustItemSerialNumberAndTotal unlocks it when the list empties.
        ddlCompany.setEnabled(false);
        return true;
    }

    private boolean validateAmount() {
        if (ddlAccount.getSelectedItem() == null) {
            showMessageBox("Account is required.");
            return false;
        }
        // The placeholder at index 0 has Code 0, so leaving the dropdown on it counts as no
        // account.
        if (((EMobileMasterFull) ddlAccount.getSelectedItem()).Code == 0) {
            showMessageBox("Account is required.");
            return false;
        }
        if (txtAmount.getText().toString().isEmpty()) {
            showMessageBox("Amount is required.");
            return false;
        }
        // Zero and negative amounts are rejected; text that is not a number makes parseDouble
        // throw a NumberFormatException, which the OK handler logs and shows.
        if (Double.parseDouble(txtAmount.getText().toString()) <= 0) {
            showMessageBox("Amount is required.");
            return false;
        }
        return true;
    }

    private void populateAmountList() {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // A new adapter is built on every call over amountInfo; the selected company must not be
        // null, since its CountryCode is read for formatting.
        adapter = new CreditNoteItemAdapter(this, lstAccounts, amountInfo, company.CountryCode);
        lstAccounts.setAdapter(adapter);

        lstAccounts.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstAccounts.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                mode.setTitle(lstAccounts.getCheckedItemCount() + " item(s) selected");
                // The adapter keeps its own selection set, which the delete action reads back.
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the action menu did not change.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            selected = adapter.getSelectedIds();
                            // Walks selections from the last key down so removing a row does not
                            // shift the positions of rows still to be removed.
                            for (int i = (selected.size() - 1); i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileAccount selectedItem = adapter.getItem(selected.keyAt(i));
                                    adapter.remove(selectedItem);
                                }
                            }

                            // Renumbers the remaining rows and refreshes both totals after the
                            // bulk delete.
                            adjustItemSerialNumberAndTotal();

                            showMessageToast("Amount(s) deleted successfully.");
                            mode.finish();

                            return true;
                        default:
                            return false;
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the adapter's selection set whenever the action mode ends, by delete or
                // by cancel.
                adapter.removeSelection();
            }
        });
    }

    private void adjustItemSerialNumberAndTotal() {
        // Renumbers rows 1..n in list order and sums type 1 rows into one total and all other rows
        // into the other. Example: rows [type 1, 100], [type 2, 60], [type 2, 40] get serials 1,
        // 2, 3, with a credit total of 100 and a debit total of 100.
        int acCount = amountInfo.size();

        double acAmountTotal = 0;
        double adAmountTotal = 0;
        for (int i = 0; i < acCount; i++) {
            EMobileAccount ledger = amountInfo.get(i);

            if (ledger.AmountType == 1) {
                ledger.SerialNo = i + 1;
                acAmountTotal += ledger.Amount;
            } else {
                ledger.SerialNo = i + 1;
                adAmountTotal += ledger.Amount;
            }
        }

        // The voucher amount is taken from the non-type-1 total only.
        voucherInfo.Amount = adAmountTotal;

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        // Both totals are formatted by Utility.roundOff3Decimal using the company's country code,
        // so a company must be selected.
        lblCreditTotal.setText(Utility.roundOff3Decimal(company.CountryCode, acAmountTotal));
        lblDebitTotal.setText(Utility.roundOff3Decimal(company.CountryCode, adAmountTotal));

        if (acCount <= 0) {
            ddlCompany.setEnabled(true);
        }
    }

    private void preserveVoucher() throws ParseException {
        // The header is re-read at save time, so edits made after leaving the Header tab are still
        // captured.
        preserveHeader();

        // Assigns the same list object, not a copy, so later changes to amountInfo appear in the
        // voucher.
        voucherInfo.CreditNotes = amountInfo;
    }

    private void initializeVoucher() {
        voucherInfo = new EMobileCreditNoteVoucher();
        // Every voucher starts with Status 0 and an empty row list.
        voucherInfo.Status = 0;
        amountInfo = new ArrayList<>();
    }

    private boolean validateVoucher() {
        // Checks run in a fixed order and only the first failure is shown; placeholder entries
        // count as missing through their 0 SID or Code.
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
        // At least one amount row is required before the totals are compared.
        if (amountInfo == null || amountInfo.size() <= 0) {
            showMessageBox("Amounts are required.");
            return false;
        }

        return true;
    }

    private void saveVoucher() throws ParseException {
        if (!validateVoucher()) {
            return;
        }

        // Balancing is checked only after the header passes validation.
        if (!validateAmounts()) {
            return;
        }

        preserveVoucher();

        // Saves under the current user's id.
        bal.saveVoucher(cache.getUserId(), voucherInfo);

        showMessageToast("Credit Note saved successfully.");

        Intent credit_Note_activity = new Intent(this, EditCreditNoteActivity.class);
        // voucherInfo.MID is read after the save call and passed as a string extra together with
        // "FTE" set to "true".
        credit_Note_activity.putExtra("MID", String.valueOf(voucherInfo.MID));
        credit_Note_activity.putExtra("FTE", String.valueOf(true));
        this.navigateFromRightToLeft(credit_Note_activity, true);
    }

    private boolean validateAmounts() {
        double acAmountTotal = 0;
        double adAmountTotal = 0;
        for (EMobileAccount ledger : amountInfo) {
            // Type 1 rows go to one total and every other type to the other. The two totals must
            // be equal to three decimal places.
            if (ledger.AmountType == 1) {
                acAmountTotal += ledger.Amount;
            } else {
                adAmountTotal += ledger.Amount;
            }
        }
        // Comparing rounded thousandths absorbs double rounding: 0.1 + 0.2 is stored as
        // 0.30000000000000004, which times 1000 rounds to 300, the same as 0.3 times 1000.
        if (Math.round(acAmountTotal * 1000) != Math.round(adAmountTotal * 1000)) {
            showMessageBox("Debit and Credit amounts should be equal.");
            return false;
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    public void adapterItemMenuClick(int id, int pos) {
        try {
            switch (id) {
                case R.id.edit:
                    editAmount(pos);
                    break;
                case R.id.delete:
                    deleteAmount(pos);
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            this.showMessageBox(ex.getMessage());
        }
    }

    @SuppressWarnings("deprecation")
    private void editAmount(int position) throws Exception {
        // The row is fetched before the popup is built so its values can be loaded into the new
        // views.
        EMobileAccount ledger = adapter.getItem(position);

        // Must come first because it creates the switch, dropdown and text fields that the lines
        // below fill in.
        openAmountPopup();

        if (ledger.AmountType == 1) {
            // A change in the switch fires onCheckedChanged, which reloads the account list, so
            // the account is selected only after this step.
            mode.setChecked(true);
        } else {
            mode.setChecked(false);
        }

        ddlAccount.setSelectedItem("Code", Long.valueOf(ledger.Code));
        // The tag marks the popup as an edit, so preserveAmount updates this row instead of
        // appending a new one.
        ddlAccount.setTag(ledger);
        // Locked so an edit can change amount, side and narration but not the account.
        ddlAccount.setEnabled(false);

        txtAmount.setText(String.valueOf(ledger.Amount));
        txtShortNarration.setText(ledger.ShortNarration);
    }

    private void deleteAmount(int position) {
        // Removes by list position, then renumbers and re-totals the remaining rows.
        adapter.remove(position);
        adjustItemSerialNumberAndTotal();
    }

    @SuppressWarnings("deprecation")
    private void openAmountPopup() throws Exception {
        LayoutInflater inflater = getLayoutInflater();
        // A fresh view is inflated on every call, and the popup fields are pointed at its
        // children, replacing those of any earlier dialog.
        View dialogView = inflater.inflate(R.layout.acc_credit_note_amount_screen, null);

        mode = (Switch) dialogView.findViewById(R.id.switch_mode);
        ddlAccount = (DropDownListEx) dialogView.findViewById(R.id.ddlAccount);
        txtAmount = (EditText) dialogView.findViewById(R.id.txtAmount);
        lblShortNarration = (TextView) dialogView.findViewById(R.id.lblShortNarration);
        txtShortNarration = (EditText) dialogView.findViewById(R.id.txtShortNarration);

        // Set before the switch state below, so a change there already reloads the account list
        // through onCheckedChanged.
        mode.setOnCheckedChangeListener(this);

        // Default to the opposite side of the last entered amount
        if (adapter != null) {
            EMobileAccount ledger = adapter.getItem(adapter.getCount() - 1);
            if (ledger != null) {
                if (ledger.AmountType == 1) {
                    mode.setChecked(false);
                } else {
                    mode.setChecked(true);
                }
            }
        } else {
            // Before any row exists the switch starts on, which preserveAmount records as type 1.
            mode.setChecked(true);
        }

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (company != null) {
            // Loaded explicitly as well, since setChecked fires no listener when the state does
            // not change.
            loadAccounts(cache.getUserId(), company.SID);
        } else {
            loadAccounts(cache.getUserId(), 0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setView(dialogView);
        builder.setTitle("Amount");
        // The empty listener still makes the dialog create the OK button, which is replaced after
        // show.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        // Cancel closes the dialog without touching amountInfo.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Replaced after show() so the dialog stays open when validation fails
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // On success the list is rebuilt, totals are refreshed and the dialog closes;
                    // on failure it stays open with the entered values.
                    if (preserveAmount()) {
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
     * Reloads series, date and number for the chosen company, clears the narration and starts a
     * new voucher, which discards any rows entered so far.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company != null) {
                    loadSeries(cache.getUserId(), company.SID);
                    loadDate(cache.getUserId(), company.SID);
                    loadNumber(cache.getUserId(), company.SID);
                } else {
                    // With no company, each loader is passed 0, which clears the date and number
                    // fields.
                    loadSeries(cache.getUserId(), 0);
                    loadDate(cache.getUserId(), 0);
                    loadNumber(cache.getUserId(), 0);
                }

                txtNarration.setText("");
                // Runs after loadSeries, so the series list was filtered by the voucher type of
                // the voucher being replaced.
                initializeVoucher();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Opens the amount popup to add a new row; a load or inflation failure is logged and shown.
     */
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

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Read before the try block, so a null company falls back to 0 in the call below.
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        try {
            // Keeps the account list in line with the switch. A failure is logged and shown.
            loadAccounts(cache.getUserId(), company != null ? company.SID : 0);
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }
}
