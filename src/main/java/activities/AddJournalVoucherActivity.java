/*
 * Builds a new journal voucher on two tabs: a header tab for company, series, date, number and
 * narration, and an amount tab listing debit and credit lines. Picking a company loads its series,
 * date and number and resets the voucher, and moving to the Amount tab copies the header fields
 * into voucherInfo. Lines are added or edited in a dialog that writes into amountInfo, which the
 * list adapter shows and from which serial numbers and totals are recomputed. Saving checks the
 * header, requires debits to equal credits, copies everything into voucherInfo, stores it through
 * bal and opens the edit screen for the stored voucher.
 */
package activities;

import adapters.JournalItemAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import business.MobileCompanyFull;
import business.MobileJournalVoucher;
import business.MobileMasterFull;

import com.google.android.gms.ads.AdSize;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import controls.ListViewEx;

import entities.EMobileAccount;
import entities.EMobileCompanyFull;
import entities.EMobileJournalVoucher;
import entities.EMobileMasterFull;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

public class AddJournalVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    /**
     * Created in loadData and released in onDestroy; it performs the final save.
     */
    MobileJournalVoucher bal;

    TabHost tabHost;
    DropDownListEx ddlCompany;
    DropDownListEx ddlSeries;
    /**
     * This and the amount fields below are rebound each time openAmountPopup inflates a fresh
     * dialog layout, so they point at the most recent dialog and stay null until the first one
     * opens.
     */
    DropDownListEx ddlAccount;
    DateTimePickerEx dtpDate;
    EditTextEx txtNumber;
    EditText txtNarration;
    EditText txtAmount;
    EditText txtShortNarration;
    TextView lblDebitTotal;
    TextView lblCreditTotal;
    ListViewEx lstAccounts;
    ImageView btnAdd;
    /**
     * Checked marks a credit line and unchecked a debit line, matching the AmountType values.
     */
    Switch mode;
    /**
     * Filled from the adapter's selection only while the contextual delete runs.
     */
    SparseBooleanArray selected;
    TextView lblShortNarration;

    /**
     * Replaced, together with amountInfo, by initializeVoucher at load and on every company pick;
     * amountInfo is the list handed to the adapter and becomes voucherInfo.Journals at save.
     */
    EMobileJournalVoucher voucherInfo;
    List<EMobileAccount> amountInfo;
    JournalItemAdapter adapter;

    @Override
    public void onDestroy() {
        try
        {
            super.onDestroy();

            // bal stays null if onCreate failed before loadData ran.
            if (bal != null) bal.destroy();
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Closes only when the second press comes within BACK_PRESS_DELAY ms of the previous one;
        // the timestamp is refreshed on every press, so each slow press only shows the toast
        // again.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) super.close();
        else showMessageToast("Press BACK again to exit", false);
        backPressed = System.currentTimeMillis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The same menu resource is inflated for the list's contextual action mode.
        getMenuInflater().inflate(R.menu.voucher_action_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try
        {
            // If saveVoucher throws, the error is shown and the call falls through to the base
            // handler instead of returning true.
            if (item.getItemId() == R.id.save_menu) { saveVoucher(); return true; }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try
        {
            super.onCreate(savedInstanceState, R.layout.acc_add_journal_voucher_screen, true, true);
            super.loadAds(findViewById(R.id.adContainer), R.string.add_journal_voucher_ad_unit_id, AdSize.SMART_BANNER);

            tabHost = (TabHost) findViewById(R.id.tabHost);
            // onTabChanged acts only when tab index 1, the Amount tab, is current, so the order of
            // addTab below matters.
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
            // A company pick drives the loading of series, date and number.
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            ddlSeries = (DropDownListEx) findViewById(R.id.ddlSeries);
            txtNarration = (EditText) findViewById(R.id.txtNarration);
            lstAccounts = (ListViewEx) findViewById(R.id.lstAccounts);
            lblDebitTotal = (TextView) findViewById(R.id.lblDebitTotal);
            lblCreditTotal = (TextView) findViewById(R.id.lblCreditTotal);
            btnAdd = (ImageView) findViewById(R.id.btnAdd);
            btnAdd.setOnClickListener(btnAddClickListener);

            // Runs after every view is bound, because loading companies sets the selection on
            // ddlCompany.
            loadData();
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    View.OnClickListener btnAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try
            {
                openAmountPopup();
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * initializeVoucher runs before companies load so voucherInfo exists before loadSeries reads
     * voucherInfo.Type.
     */
    private void loadData() throws Exception {
        bal = new MobileJournalVoucher(this);
        initializeVoucher();
        loadCompanies(cache.getUserId());
    }

    @Override
    public void onTabChanged(String tabId) {
        try
        {
            // Copies the header into voucherInfo whenever the user moves to the amount lines;
            // saving copies it again.
            if (tabHost.getCurrentTab() == 1)  preserveHeader();
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Errors from the lookup are rethrown after the finally block releases com. A placeholder goes
     * in at index 0; with exactly one real company, as in [placeholder, A], index 1 is chosen,
     * otherwise the SID stored under "JournalCompany" is looked up and selected when found.
     */
    private void loadCompanies(long memberId) throws Exception {
        MobileCompanyFull com = null;
        List<EMobileCompanyFull> companies;

        try
        {
            com = new MobileCompanyFull(this);
            companies = com.listCompany(memberId);
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            if (com != null) com.destroy();
        }

        // A null result is treated as empty so the placeholder still appears.
        if (companies == null) companies = new ArrayList<>();
        companies.add(0, getDefaultCompanyDataObject());

        ArrayAdapterEx<EMobileCompanyFull> arrayAdapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, companies, null);
        ddlCompany.setAdapter(arrayAdapter, companies);

        if (companies.size() == 2)
        {
            ddlCompany.setSelectedItem(1);
        }
        else
        {
            // The preference holds the SID written by preserveHeader; a negative position means no
            // match and leaves the selection alone.
            int companyPosition = super.getCompanyPosition(companies, Long.parseLong(super.getPreference("JournalCompany", "0")));
            if (companyPosition >= 0) ddlCompany.setSelectedItem(companyPosition);
        }
    }

    /**
     * Follows the loadCompanies pattern, filtering series by voucherInfo.Type and restoring the
     * series Code stored per company under "JournalSeries".
     */
    private void loadSeries(long memberId, long companyId) throws Exception {
        MobileMasterFull mas = null;
        List<EMobileMasterFull> Series;

        try
        {
            mas = new MobileMasterFull(this);
            Series = mas.listSeries(memberId, companyId, voucherInfo.Type);
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            if (mas != null) mas.destroy();
        }

        if (Series == null) Series = new ArrayList<>();
        Series.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> arrayAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, Series, null);
        ddlSeries.setAdapter(arrayAdapter, Series);

        if (Series.size() == 2)
        {
            ddlSeries.setSelectedItem(1);
        }
        else
        {
            int masterPosition = super.getMasterPosition(Series, Long.parseLong(super.getPreference(companyId,"JournalSeries", "0")));
            if (masterPosition >= 0) ddlSeries.setSelectedItem(masterPosition);
        }
    }

    /**
     * A real company, SID above zero, gets a date from setDate(); the placeholder clears the
     * field.
     */
    private void loadDate(long memberId, long companyId) throws Exception {
        if (companyId > 0)
            dtpDate.setDate();
        else
            dtpDate.setText("");
    }

    /**
     * A real company gets a number from Utility.getUniqueVoucherNumber; the placeholder clears it.
     */
    private void loadNumber(long memberId, long companyId) throws Exception {
        if (companyId > 0)
            txtNumber.setText(Utility.getUniqueVoucherNumber(memberId));
        else
            txtNumber.setText("");
    }

    /**
     * Unlike the other loaders, a lookup failure is only toasted and the list continues with the
     * placeholder alone. ddlAccount must already be bound by openAmountPopup; items display their
     * "Alias", and a single real account is preselected.
     */
    private void loadAccounts(long memberId, long companyId) throws Exception {
        MobileMasterFull mas = null;
        List<EMobileMasterFull> accounts = null;

        try
        {
            mas = new MobileMasterFull(this);
            accounts = mas.listAccounts(memberId, companyId);
        }
        catch (Exception ex)
        {
            showMessageToast(ex.getMessage());
        }
        finally
        {
            if (mas != null) mas.destroy();
        }

        if (accounts == null) accounts = new ArrayList<>();
        accounts.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> arrayAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, accounts, "Alias");
        ddlAccount.setAdapter(arrayAdapter, accounts);

        if (accounts.size() == 2) ddlAccount.setSelectedItem(1);
    }

    /**
     * Returns without touching voucherInfo when no company is selected; otherwise it also stores
     * the company and series choices as preferences for the next voucher, using 0 when no series
     * is selected.
     */
    private void preserveHeader() throws ParseException {
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        if (company == null) return;

        voucherInfo.CompanyID = company.SID;
        voucherInfo.CompanyName = company.Name;
        super.setPreference("JournalCompany", String.valueOf(company.SID));

        EMobileMasterFull series = (EMobileMasterFull)ddlSeries.getSelectedItem();
        if (series != null)
        {
            voucherInfo.SeriesCode = series.Code;
            super.setPreference(company.SID,"JournalSeries", String.valueOf(series.Code));
        }
        else
        {
            voucherInfo.SeriesCode = 0;
        }

        voucherInfo.DateString = dtpDate.getDateString();
        voucherInfo.Number = txtNumber.getText().toString();
        voucherInfo.Narration = txtNarration.getText().toString();
    }

    /**
     * Edit mode is signalled by an EMobileAccount in ddlAccount's tag, set only by editAmount; a
     * freshly inflated dropdown has no tag, so plain adds create a new line.
     */
    private boolean preserveAmount() throws ParseException {
        EMobileAccount account;
        boolean edit = false;

        if (!validateAmount()) return false;

        EMobileMasterFull master = (EMobileMasterFull)ddlAccount.getSelectedItem();
        if (master == null) return false;

        if (ddlAccount.getTag() != null && ddlAccount.getTag() instanceof EMobileAccount) edit = true;

        if (edit)
        {
            // Found by indexOf and updated in place, so the edited line keeps its original code,
            // name and position.
            int position = amountInfo.indexOf(ddlAccount.getTag());
            account = amountInfo.get(position);
        }
        else
        {
            account = new EMobileAccount();
            // With two lines already present the new line gets SerialNo 3;
            // adjustItemSerialNumberAndTotal renumbers all lines afterwards anyway.
            account.SerialNo = amountInfo.size() + 1;
            account.Code = master.Code;
            account.AccountName = master.Name;
        }

        // validateAmount has already parsed this same text, so the parse succeeds here.
        account.Amount = Double.parseDouble(txtAmount.getText().toString());
        account.ShortNarration = txtShortNarration.getText().toString();
        // 1 = credit, 2 = debit
        account.AmountType = mode.isChecked() ? (byte) 1 : (byte) 2;

        if (!edit) amountInfo.add(account);
        // Once a line exists the company is locked because the accounts come from it;
        // adjustItemSerialNumberAndTotal unlocks it when the list becomes empty.
        ddlCompany.setEnabled(false);
        return true;
    }

    /**
     * The placeholder account has Code 0 and is rejected like no selection. Non-numeric text makes
     * parseDouble throw, which the dialog's OK handler catches and shows; zero or negative amounts
     * are refused.
     */
    private boolean validateAmount() {
        if (ddlAccount.getSelectedItem() == null) { showMessageBox("Account is required."); return false; }
        if (((EMobileMasterFull)ddlAccount.getSelectedItem()).Code == 0) { showMessageBox("Account is required."); return false; }
        if (txtAmount.getText().toString().isEmpty()) { showMessageBox("Amount is required."); return false; }
        if (Double.parseDouble(txtAmount.getText().toString()) <= 0) { showMessageBox("Amount is required."); return false; }
        return true;
    }

    /**
     * Builds a new adapter over amountInfo on every call, formatting with the selected company's
     * CountryCode, and enables multi-select with a contextual delete action.
     */
    private void populateAmountList() {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        adapter = new JournalItemAdapter(this, lstAccounts, amountInfo, company.CountryCode);
        lstAccounts.setAdapter(adapter);

        lstAccounts.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstAccounts.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                mode.setTitle(lstAccounts.getCheckedItemCount() + " item(s) selected");
                // The adapter keeps its own selection, which the delete action reads back.
                adapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                adapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.voucher_action_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                EMobileAccount accountData;

                try
                {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            selected = adapter.getSelectedIds();
                            // Walks selected positions from highest to lowest so earlier removals
                            // never shift rows still to be removed; with positions 1 and 3,
                            // removing 3 first leaves 1 pointing at the same row.
                            for (int i = (selected.size() - 1); i >= 0; i--)
                            {
                                if (selected.valueAt(i)) {
                                    accountData = adapter.getItem(selected.keyAt(i));
                                    adapter.remove(accountData);
                                }
                            }

                            // Renumbers the remaining lines and refreshes the totals after the
                            // removals.
                            adjustItemSerialNumberAndTotal();
                            showMessageToast("Amount(s) deleted successfully.");
                            mode.finish();
                            return true;
                        default:
                            return false;
                    }
                }
                catch (Exception ex)
                {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                    return false;
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Nothing in the action menu changes after creation, so no update is reported.
                return false;
            }
        });
    }

    /**
     * Receives a row's menu choice with its position; ids other than edit and delete are ignored.
     */
    public void adapterItemMenuClick(int menuItemId, int position)
    {
        try
        {
            switch (menuItemId)
            {
                case R.id.edit:
                    editAmount(position);
                    break;
                case R.id.delete:
                    deleteAmount(position);
                    break;
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * The dialog is opened first because it inflates the fresh views that the following lines fill
     * in.
     */
    private void editAmount(int position) throws Exception {
        EMobileAccount account = adapter.getItem(position);

        openAmountPopup();

        ddlAccount.setSelectedItem("Code", Long.valueOf(account.Code));
        // The tag switches preserveAmount into edit mode, and disabling the dropdown keeps the
        // line's account fixed.
        ddlAccount.setTag(account);
        ddlAccount.setEnabled(false);

        if (account.AmountType == 1)
            mode.setChecked(true);
        else
            mode.setChecked(false);

        txtAmount.setText(String.valueOf(account.Amount));
        txtShortNarration.setText(account.ShortNarration);
    }

    /**
     * Removes by position, then renumbers and re-totals the rest.
     */
    private void deleteAmount(int position)
    {
        adapter.remove(position);
        adjustItemSerialNumberAndTotal();
    }

    private void openAmountPopup() throws Exception {
        View layout = getLayoutInflater().inflate(R.layout.acc_journal_amount_screen,null);

        mode = (Switch) layout.findViewById(R.id.switch_mode);
        ddlAccount = (DropDownListEx) layout.findViewById(R.id.ddlAccount);
        txtAmount = (EditText) layout.findViewById(R.id.txtAmount);
        lblShortNarration = (TextView) layout.findViewById(R.id.lblShortNarration);
        txtShortNarration = (EditText) layout.findViewById(R.id.txtShortNarration);

        // A new line defaults to the opposite side of the last line: after a debit (type 2) the
        // switch starts checked for a credit, after a credit it starts unchecked. Before any
        // adapter exists it starts on debit.
        if (adapter != null)
        {
            EMobileAccount lastRow = adapter.getItem(adapter.getCount() - 1);
            if (lastRow != null)
            {
                if (lastRow.AmountType == 1)
                    mode.setChecked(false);
                else
                    mode.setChecked(true);
            }
        }
        else
        {
            mode.setChecked(false);
        }

        // Accounts are reloaded for the selected company each time the dialog opens; with no
        // company, 0 is passed.
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        if (company != null)
            loadAccounts(cache.getUserId(), company.SID);
        else
            loadAccounts(cache.getUserId(), 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,android.R.style.Theme_Holo_Light_Dialog));
        builder.setView(layout);
        builder.setTitle("Amount");
        // The empty listener only makes the OK button exist; its real handler is attached after
        // show so the dialog can stay open when input is rejected.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //No implementation here. It will be overridden later.
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the button only after show, and replacing its click listener stops the
        // automatic dismiss.
        Button btnOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // On success the list is rebuilt, serials and totals refreshed and the dialog
                    // closed; on failure it stays open with the message shown.
                    boolean result = preserveAmount();
                    if (result)
                    {
                        populateAmountList();
                        adjustItemSerialNumberAndTotal();
                        dialog.dismiss();
                    }
                }
                catch (Exception ex)
                {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * With no company selected, every loader receives 0, which clears date and number. The
     * narration is cleared and the voucher reset, discarding the header copy and the amount list
     * held so far.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            try
            {
                EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
                if (company != null) {
                    loadSeries(cache.getUserId(), company.SID);
                    loadDate(cache.getUserId(), company.SID);
                    loadNumber(cache.getUserId(), company.SID);
                } else {
                    loadSeries(cache.getUserId(), 0);
                    loadDate(cache.getUserId(), 0);
                    loadNumber(cache.getUserId(), 0);
                }

                txtNarration.setText("");
                initializeVoucher();
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Every line gets SerialNo equal to its position plus one whatever its type, while amounts are
     * summed by side. For [credit 100, debit 60, debit 40] the serials are 1, 2, 3, both totals
     * are 100, and voucherInfo.Amount becomes the debit total, 100.
     */
    private void adjustItemSerialNumberAndTotal()
    {
        EMobileAccount _item;
        double _DebitTotal = 0;
        double _CreditTotal = 0;
        int size = amountInfo.size();

        for (int n = 0; n < size; n++)
        {
            _item = amountInfo.get(n);

            if (_item.AmountType == 1)
            {
                _item.SerialNo = n + 1;
                _CreditTotal += _item.Amount;
            }
            else
            {
                _item.SerialNo = n + 1;
                _DebitTotal += _item.Amount;
            }
        }

        voucherInfo.Amount = _DebitTotal;
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        // Both totals are formatted for the selected company's CountryCode.
        lblCreditTotal.setText(Utility.roundOff3Decimal(company.CountryCode, _CreditTotal));
        lblDebitTotal.setText(Utility.roundOff3Decimal(company.CountryCode, _DebitTotal));

        // Only an empty list unlocks the company again.
        if (size <= 0)
        {
            ddlCompany.setEnabled(true);
        }
    }

    /**
     * Completes the voucher just before saving by copying the header and attaching the line list.
     */
    private void preserveVoucher() throws ParseException {
        preserveHeader();
        voucherInfo.Journals = amountInfo;
    }

    private void initializeVoucher()
    {
        // A new voucher starts with Status 0 and an empty line list.
        voucherInfo = new EMobileJournalVoucher();
        voucherInfo.Status = 0;
        amountInfo = new ArrayList<>();
    }

    /**
     * Placeholder entries, SID 0 or Code 0, count as missing; the date must be present and valid,
     * and at least one amount line is required.
     */
    private boolean validateVoucher()
    {
        if (ddlCompany.getSelectedItem() == null) { showMessageBox("Company is required."); return false; }
        if (((EMobileCompanyFull)ddlCompany.getSelectedItem()).SID == 0) { showMessageBox("Company is required."); return false; }
        if (ddlSeries.getSelectedItem() == null) { showMessageBox("Series is required."); return false; }
        if (((EMobileMasterFull)ddlSeries.getSelectedItem()).Code == 0) { showMessageBox("Series is required."); return false; }
        if (dtpDate.getText().toString().trim().isEmpty()) { showMessageBox("Date is required."); return false; }
        if (!dtpDate.validateDate()) { showMessageBox("Date is not valid."); return false; }
        if (amountInfo == null || amountInfo.size() <= 0) { showMessageBox("Amounts are required."); return false; }
        return true;
    }

    /**
     * Validation comes first, then the balance check, so nothing is copied or saved for a rejected
     * voucher. voucherInfo.MID is read after bal.saveVoucher returns and passed as a string extra,
     * with "FTE" set to "true", when opening the edit screen.
     */
    private void saveVoucher() throws ParseException {
        if (!validateVoucher()) return;
        if (!validateAmounts()) return;
        preserveVoucher();
        bal.saveVoucher(cache.getUserId(), voucherInfo);
        showMessageToast("Journal saved successfully.");
        Intent editVoucherScreen = new Intent(this, EditJournalVoucherActivity.class);
        editVoucherScreen.putExtra("MID", String.valueOf(voucherInfo.MID));
        editVoucherScreen.putExtra("FTE", String.valueOf(true));
        super.navigateFromRightToLeft(editVoucherScreen, true);
    }

    /**
     * Sums with BigDecimal.valueOf, which takes each double's shortest decimal string, so credits
     * 0.1 and 0.2 total exactly 0.3 and match a debit of 0.3, while plain double addition would
     * give 0.30000000000000004 and fail; compareTo also ignores scale, so 0.30 equals 0.3.
     */
    private boolean validateAmounts()
    {
        BigDecimal _DebitTotal = BigDecimal.ZERO;
        BigDecimal _CreditTotal = BigDecimal.ZERO;

        for (EMobileAccount item : amountInfo)
        {
            if (item.AmountType == 1) _CreditTotal = _CreditTotal.add(BigDecimal.valueOf(item.Amount)); else _DebitTotal = _DebitTotal.add(BigDecimal.valueOf(item.Amount));
        }

        if (_DebitTotal.compareTo(_CreditTotal) != 0) { showMessageBox("Debit and Credit amounts should be equal."); return false; }

        return true;
    }
}
