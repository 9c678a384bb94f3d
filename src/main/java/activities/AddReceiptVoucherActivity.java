/*
 * Runs the Android screen for entering a receipt voucher, split into a Header tab (company,
 * series, date, number, party, cheque details, narration) and an Amount tab holding account lines
 * added through a popup dialog. Picking a company reloads the series, date, number and party
 * controls and starts a fresh voucher. Moving to the Amount tab copies the header into
 * voucherInfo. Lines live in amountInfo, are shown through ReceiptItemAdapter, and are renumbered
 * and totalled after every add, edit or delete. Saving validates the screen, copies header and
 * lines into voucherInfo, stores them through the long-lived MobileReceiptVoucher and opens
 * EditReceiptVoucherActivity with the saved MID.
 */
package activities;

import adapters.ReceiptItemAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobileReceiptVoucher;
import business.MobileUserCompanySettings;

import com.google.android.gms.ads.AdSize;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import controls.ListViewEx;

import entities.EMobileAccount;
import entities.EMobileCompanyFull;
import entities.EMobileMasterFull;
import entities.EMobileReceiptVoucher;
import entities.EMobileUserCompanySettings;

import enums.ReceiptBy;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

@SuppressWarnings("unchecked")
public class AddReceiptVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    TabHost tabHost = null;
    DateTimePickerEx dtpDate = null;
    DateTimePickerEx dtpChequeDate = null;
    EditTextEx txtNumber = null;
    DropDownListEx ddlCompany = null;
    DropDownListEx ddlSeries = null;
    DropDownListEx ddlParty = null;
    /**
     * Belongs to the amount popup, not the main layout, so it stays null until openAmountPopup
     * first runs. It is rebound to a freshly inflated view on every popup, as are txtAmount and
     * txtShortNarration.
     */
    DropDownListEx ddlAccount = null;
    EditText txtAmount = null;
    EditText txtShortNarration = null;
    EditText txtNarration = null;
    Switch swChequeType = null;
    ListViewEx lstAccounts = null;
    ImageView btnAdd = null;
    TextView lblOutstanding = null;
    TextView lblCount = null;
    TextView lblGrandTotal = null;
    RelativeLayout pnlChequeType = null;
    RelativeLayout pnlChequeDate = null;

    /**
     * Created in loadData, used only by saveVoucher and released in onDestroy; each lookup method
     * instead builds and destroys its own short-lived business object.
     */
    MobileReceiptVoucher bal = null;
    /**
     * Replaced by initializeVoucher on first load and on every company change, so any header or
     * lines gathered earlier are dropped at that point.
     */
    EMobileReceiptVoucher voucherInfo = null;
    /**
     * The voucher's amount lines in display order; it is handed to ReceiptItemAdapter and assigned
     * to voucherInfo.Receipts when saving.
     */
    List<EMobileAccount> amountInfo = null;

    ReceiptItemAdapter adapter = null;
    /**
     * Holds the adapter's selection map captured during a contextual delete.
     */
    SparseBooleanArray selected = null;

    @Override
    public void onDestroy() {
        try {
            // The null check covers an onCreate that threw before loadData created bal.
            super.onDestroy();
            if (bal != null) bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Exits only when two presses fall within BACK_PRESS_DELAY of each other. Every press
        // restarts the window, so with a 2000 ms delay, presses at 1000 and 2500 ms exit, but
        // presses at 1000 and 3500 ms only show the toast again.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
            super.close();
        } else {
            showMessageToast("Press BACK again to exit", false);
        }
        backPressed = System.currentTimeMillis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies save_menu, the only item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.voucher_action_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // A failed save is logged and shown, then control falls through to the base handler
            // instead of returning true.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.acc_add_receipt_voucher_screen, true, true);
            super.loadAds(findViewById(R.id.adContainer), R.string.add_receipt_voucher_ad_unit_id, AdSize.SMART_BANNER);

            //get control reference for tab control
            tabHost = (TabHost) findViewById(R.id.tabHost);
            // onTabChanged acts only when tab index 1 is current, so tab events before or during
            // setup have no effect while the Header tab is showing.
            tabHost.setOnTabChangedListener(this);
            tabHost.setup();

            // define header tab
            TabHost.TabSpec headerTab = tabHost.newTabSpec("Header");
            headerTab.setIndicator("Header");
            headerTab.setContent(R.id.header_tab);

            // define amount tab
            TabHost.TabSpec amountTab = tabHost.newTabSpec("Amount");
            amountTab.setIndicator("Amount");
            amountTab.setContent(R.id.amount_tab);

            // add the tabs
            tabHost.addTab(headerTab);
            tabHost.addTab(amountTab);

            //get control reference for header page
            dtpDate = (DateTimePickerEx) findViewById(R.id.dtpDate);
            txtNumber = (EditTextEx) findViewById(R.id.txtNumber);
            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            // Company selection drives the reload of every dependent header control through
            // ddlCompanyClickListener.
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            ddlSeries = (DropDownListEx) findViewById(R.id.ddlSeries);
            ddlParty = (DropDownListEx) findViewById(R.id.ddlParty);
            ddlParty.setOnItemClickListener(ddlPartyClickListener);
            lblOutstanding = (TextView) findViewById(R.id.lblOutstanding);
            pnlChequeType = (RelativeLayout) findViewById(R.id.pnlChequeType);
            swChequeType = (Switch) findViewById(R.id.swChequeType);
            swChequeType.setOnCheckedChangeListener(swChequeTypeClickListener);
            pnlChequeDate = (RelativeLayout) findViewById(R.id.pnlChequeDate);
            dtpChequeDate = (DateTimePickerEx) findViewById(R.id.dtpChequeDate);
            txtNarration = (EditText) findViewById(R.id.txtNarration);

            //get control reference for amount page
            lstAccounts = (ListViewEx) findViewById(R.id.lstAccounts);
            btnAdd = (ImageView) findViewById(R.id.btnAdd);
            // The add button is the only way to open the amount popup in add mode.
            btnAdd.setOnClickListener(btnAddClickListener);
            lblCount = (TextView) findViewById(R.id.lblCount);
            lblGrandTotal = (TextView) findViewById(R.id.lblGrandTotal);

            // Must run after all views are bound, because loadCompanies fills and selects in
            // ddlCompany.
            loadData();

        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    //region Load Data
    private void loadData() throws Exception {
        // voucherInfo has to exist before any company is chosen, because loadSeries reads
        // voucherInfo.Type.
        bal = new MobileReceiptVoucher(this);
        initializeVoucher();
        loadCompanies(cache.getUserId());
    }

    @Override
    public void onTabChanged(String tabId) {
        // Leaving for the Amount tab copies the header into voucherInfo and also stores the chosen
        // company and series as preferences.
        try {
            TabHost tabHost = this.tabHost;
            if (tabHost.getCurrentTab() == 1) {
                preserveHeader();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Lists the user's companies with a placeholder inserted at index 0, so real companies start
     * at position 1. A null result becomes an empty list, which leaves only the placeholder.
     */
    private void loadCompanies(long userId) throws Exception {
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> lstCompanies;

        try {

            bal = new MobileCompanyFull(this);
            lstCompanies = bal.listCompany(userId);

        } finally {
            // Destroying in finally frees the business object even when listCompany throws; the
            // exception still propagates to the caller.
            if (bal != null) bal.destroy();
        }

        if (lstCompanies == null) lstCompanies = new ArrayList<>();
        lstCompanies.add(0, getDefaultCompanyDataObject());

        ArrayAdapterEx<EMobileCompanyFull> companiesAdapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lstCompanies, null);
        ddlCompany.setAdapter(companiesAdapter, lstCompanies);

        // A size of 2 means exactly one real company, which is selected automatically. Otherwise
        // the company saved under "ReceiptCompany" by preserveHeader is restored, and a negative
        // position leaves the selection as it is.
        if (lstCompanies.size() == 2) {
            ddlCompany.setSelectedItem(1);
        } else {
            // Long.parseLong throws NumberFormatException if the stored preference is not numeric.
            long saveCode = Long.parseLong(super.getPreference("ReceiptCompany", "0"));
            int index = super.getCompanyPosition(lstCompanies, saveCode);
            if (index >= 0) ddlCompany.setSelectedItem(index);

        }
    }

    /**
     * Series are filtered by voucherInfo.Type as well as user and company, so voucherInfo must
     * already be initialized.
     */
    private void loadSeries(long userId, long companyId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> lstSeries;

        try {

            bal = new MobileMasterFull(this);
            lstSeries = bal.listSeries(userId, companyId, voucherInfo.Type);

        } finally {
            if (bal != null) bal.destroy();
        }

        if (lstSeries == null) lstSeries = new ArrayList<>();
        lstSeries.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> seriesAdapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lstSeries, null);
        ddlSeries.setAdapter(seriesAdapter, lstSeries);

        if (lstSeries.size() == 2) {
            ddlSeries.setSelectedItem(1);
        } else {
            // The saved series is keyed per company, matching the setPreference call in
            // preserveHeader. Switching companies therefore restores that company's own last
            // series.
            long saveCode = Long.parseLong(super.getPreference(companyId, "ReceiptSeries", "0"));
            int index = super.getMasterPosition(lstSeries, saveCode);
            if (index >= 0) ddlSeries.setSelectedItem(index);
        }
    }

    /**
     * A positive company id fills the picker through setDate(); the placeholder id 0 clears it,
     * and validateVoucher then reports "Date is required."
     */
    private void loadDate(long userId, long companyId) throws Exception {
        if (companyId > 0) {
            dtpDate.setDate();
        } else {
            dtpDate.setText("");
        }
    }

    private void loadNumber(long userId, long companyId) throws Exception {
        if (companyId > 0) {
            // The suggested number depends only on the user id, not on the company or series.
            txtNumber.setText(Utility.getUniqueVoucherNumber(userId));
        } else {
            txtNumber.setText("");
        }
    }

    /**
     * Lists receipt parties with a placeholder at index 0 and shows them through the "Alias"
     * field. One real party is selected automatically; unlike company and series, no saved choice
     * is restored.
     */
    private void loadParties(long userId, long companyId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> lstParties;

        try {

            bal = new MobileMasterFull(this);
            lstParties = bal.listReceiptAccounts(userId, companyId);

        } finally {
            if (bal != null) bal.destroy();
        }

        if (lstParties == null) lstParties = new ArrayList<>();
        lstParties.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> partyAdapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lstParties, "Alias");
        ddlParty.setAdapter(partyAdapter, lstParties);

        if (lstParties.size() == 2) ddlParty.setSelectedItem(1);
    }

    /**
     * Builds the popup's account list from the user-company settings, handling cash and bank
     * accounts separately. A non-zero mode adds the single configured account; mode 0 adds every
     * cash or bank account. With no settings, only the placeholder appears. Example: a fixed cash
     * account that exists plus three listed banks gives 1 + 3 + the placeholder = 5 entries, so
     * nothing is auto-selected.
     */
    private void loadAccounts(long userId, long companyId) throws Exception {
        MobileMasterFull accountBal = null;
        List<EMobileMasterFull> lstAccounts;

        try {

            accountBal = new MobileMasterFull(this);
            lstAccounts = new ArrayList<>();

            EMobileUserCompanySettings settings = this.getReceiptPostingSettings(userId, companyId);

            if (settings != null) {
                // a non-zero mode means a fixed account code is configured
                if (settings.ReceiptCashAccountMode != 0) {
                    EMobileMasterFull cash = accountBal.getMaster(userId, companyId, settings.ReceiptCashAccountCode);
                    if (cash != null) lstAccounts.add(cash);
                } else {
                    List<EMobileMasterFull> cashAccount = accountBal.listCashAccounts(userId, companyId);
                    if (cashAccount != null) lstAccounts.addAll(cashAccount);
                }

                if (settings.ReceiptBankAccountMode != 0) {
                    EMobileMasterFull bank = accountBal.getMaster(userId, companyId, settings.ReceiptBankAccountCode);
                    if (bank != null) lstAccounts.add(bank);
                } else {
                    List<EMobileMasterFull> bankAccount = accountBal.listBankAccounts(userId, companyId);
                    if (bankAccount != null) lstAccounts.addAll(bankAccount);
                }
            }

        } finally {
            if (accountBal != null) accountBal.destroy();
        }

        // lstAccounts is assigned before anything in the try can throw after it, so it is non-null
        // here. The placeholder goes in after both groups so it stays first.
        lstAccounts.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> accountAdapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lstAccounts, "Alias");
        ddlAccount.setAdapter(accountAdapter, lstAccounts);

        if (lstAccounts.size() == 2) ddlAccount.setSelectedItem(1);
    }

    /**
     * May return null; loadAccounts treats null as "no accounts configured".
     */
    private EMobileUserCompanySettings getReceiptPostingSettings(long userId, long companyId) {
        MobileUserCompanySettings bal = null;
        EMobileUserCompanySettings result;

        try {

            bal = new MobileUserCompanySettings(this);
            result = bal.getUserCompanySettings(userId, companyId);

        } finally {
            if (bal != null) bal.destroy();
        }

        return result;
    }

    /**
     * Returns the receipt-by code that preserveAmount later stores as the line's By value. The
     * caller passes the account's Group, not its Code.
     */
    private byte getReceiptBy(long userId, long companyId, long account) {
        MobileMasterFull bal = null;
        byte result;

        try {

            bal = new MobileMasterFull(this);
            result = bal.getReceiptBy(userId, companyId, account);

        } finally {
            if (bal != null) bal.destroy();
        }

        return result;
    }

    /**
     * Copies the header controls into voucherInfo. With no company selected it returns before
     * touching anything, leaving earlier header values in place.
     */
    private void preserveHeader() throws ParseException {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (company == null) return;
        voucherInfo.CompanyID = company.SID;
        voucherInfo.CompanyName = company.Name;
        super.setPreference("ReceiptCompany", String.valueOf(company.SID));

        EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();
        if (series != null) {
            voucherInfo.SeriesCode = series.Code;
            // Any non-null series is saved, including the placeholder entry, so choosing the
            // placeholder overwrites the remembered series for that company.
            super.setPreference(company.SID, "ReceiptSeries", String.valueOf(series.Code));
        } else {
            voucherInfo.SeriesCode = 0;
        }

        voucherInfo.DateString = dtpDate.getDateString();
        voucherInfo.Number = txtNumber.getText().toString();

        EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
        if (party != null) {
            voucherInfo.PartyCode = party.Code;
            voucherInfo.PartyName = party.Name;
        } else {
            voucherInfo.PartyCode = 0;
            voucherInfo.PartyName = "";
        }

        // The switch maps to ChequeType 1 when on and 0 when off. The cheque date is copied either
        // way, and it is blank when the switch is off.
        voucherInfo.ChequeType = swChequeType.isChecked() ? (byte) 1 : (byte) 0;
        voucherInfo.ChequeDateString = dtpChequeDate.getDateString();
        voucherInfo.Narration = txtNarration.getText().toString();
    }

    /**
     * Validates the popup, then either updates an existing line or appends a new one. Edit mode is
     * detected from the EMobileAccount that editAmount stores in ddlAccount's tag. A freshly
     * opened popup has no tag, so it adds.
     */
    private boolean preserveAmount() throws ParseException {
        if (!validateAmount()) return false;
        EMobileMasterFull account = (EMobileMasterFull) ddlAccount.getSelectedItem();
        if (account == null) return false;

        boolean editMode = ddlAccount.getTag() != null && ddlAccount.getTag() instanceof EMobileAccount;
        int index = -1;
        EMobileAccount editElement = null;
        if (editMode) {
            // The line is found again with indexOf, so the tagged object must still be an element
            // of amountInfo.
            index = amountInfo.indexOf(ddlAccount.getTag());
            editElement = amountInfo.get(index);
        } else {
            editElement = new EMobileAccount();
            // A new line is numbered after the current last one: with two lines it gets SerialNo
            // 3. adjustItemSerialNumberAndTotal later renumbers all lines anyway.
            editElement.SerialNo = amountInfo.size() + 1;
            editElement.Code = account.Code;
            editElement.AccountName = account.Name;
        }

        editElement.Amount = Double.parseDouble(txtAmount.getText().toString());
        editElement.ShortNarration = txtShortNarration.getText().toString();
        // The receipt-by code comes from txtAmount's tag. It is set either by
        // ddlAccountClickListener after an account is chosen or by editAmount, and it must be set
        // before OK is pressed.
        editElement.By = Byte.parseByte(txtAmount.getTag().toString());
        editElement.ByName = ReceiptBy.getName(editElement.By);
        if (!editMode) amountInfo.add(editElement);
        // Once a line exists, the company is locked, because the lines refer to that company's
        // accounts. adjustItemSerialNumberAndTotal unlocks it when the count drops to zero.
        ddlCompany.setEnabled(false);
        return true;
    }

    /**
     * Checks run in order and stop at the first failure. The empty-text check comes before
     * parseDouble so an empty field does not reach the parser.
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

    /**
     * Builds a new adapter each time a line is added or edited, using the company's CountryCode
     * for number formatting. It also enables long-press multi-selection with a delete action.
     */
    private void populateAmountList() {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        adapter = new ReceiptItemAdapter(this, lstAccounts, amountInfo, company.CountryCode);
        lstAccounts.setAdapter(adapter);
        lstAccounts.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstAccounts.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title shows the ListView's own checked count, while the adapter keeps a
                // separate selection state through toggleSelection.
                mode.setTitle(lstAccounts.getCheckedItemCount() + " item(s) selected");
                adapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                adapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_item_action_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {

                    if (item.getItemId() == R.id.delete) {
                        selected = adapter.getSelectedIds();
                        // Walks selected positions from highest to lowest, so removing a later row
                        // does not shift the positions of rows still to be removed.
                        for (int i = (selected.size() - 1); i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                EMobileAccount selectedItem = adapter.getItem(selected.keyAt(i));
                                adapter.remove(selectedItem);
                            }
                        }

                        // Deleting changes the count and total, so lines are renumbered and totals
                        // refreshed before the mode closes.
                        adjustItemSerialNumberAndTotal();
                        showMessageToast("Amount(s) deleted successfully.");
                        mode.finish();
                        return true;
                    }

                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the action menu needs no update.
                return false;
            }
        });
    }

    private void adjustItemSerialNumberAndTotal() {
        int count = amountInfo.size();
        double total = 0;

        for (int i = 0; i < count; i++) {
            EMobileAccount line = amountInfo.get(i);
            if (line != null) {
                line.SerialNo = i + 1;
                total += line.Amount;
            }
        }

        voucherInfo.Amount = total;
        lblCount.setText(String.valueOf(count));
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // The total is formatted with the company's CountryCode, so a company must be selected
        // whenever this runs.
        lblGrandTotal.setText(Utility.roundOff3Decimal(company.CountryCode, total));
        if (count <= 0) ddlCompany.setEnabled(true);
    }

    private void preserveVoucher() throws ParseException {
        preserveHeader();
        // Assigns the list itself, not a copy, so later edits to amountInfo also show in
        // voucherInfo.Receipts.
        voucherInfo.Receipts = amountInfo;
    }

    /**
     * Starts an empty voucher with Status 0 and a new, empty line list. Lines entered earlier are
     * discarded from the model.
     */
    private void initializeVoucher() {
        voucherInfo = new EMobileReceiptVoucher();
        voucherInfo.Status = 0;
        amountInfo = new ArrayList<>();
    }
    //endregion

    //region Validation Methods
    private boolean validateVoucher() throws Exception {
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

        if (ddlParty.getSelectedItem() == null) {
            showMessageBox("Party is required.");
            return false;
        }

        if (((EMobileMasterFull) ddlParty.getSelectedItem()).Code == 0) {
            showMessageBox("Party is required.");
            return false;
        }

        if (swChequeType.isChecked()) {

            if (dtpChequeDate.getText().toString().trim().isEmpty()) {
                showMessageBox("Cheque date is required.");
                return false;
            }

            if (!dtpChequeDate.validateDate()) {
                showMessageBox("Cheque date is not valid.");
                return false;
            }

            // The cheque date must be strictly later than the voucher date: a voucher dated the
            // 10th rejects a cheque dated the 10th and accepts the 11th.
            if (!dtpChequeDate.getDate().after(dtpDate.getDate())) {
                showMessageBox("Cheque date must be after voucher date in case of PDC.");
                return false;
            }

        }

        // At least one amount line is required, which also guarantees a non-zero count for the
        // saved total.
        if (amountInfo == null || amountInfo.size() <= 0) {
            showMessageBox("Amounts are required.");
            return false;
        }

        return true;
    }

    private void saveVoucher() throws Exception {
        if (!validateVoucher()) return;
        // The header is copied again here, so controls changed after the last tab switch are still
        // captured.
        preserveVoucher();
        bal.saveVoucher(cache.getUserId(), voucherInfo);
        showMessageToast("Receipt saved successfully.");

        Intent editScreenIntent = new Intent(this, EditReceiptVoucherActivity.class);
        // MID is read after saveVoucher returns, so it carries whatever saveVoucher stored on
        // voucherInfo. Both extras are passed as strings.
        editScreenIntent.putExtra("MID", String.valueOf(voucherInfo.MID));
        editScreenIntent.putExtra("FTE", String.valueOf(true));
        navigateFromRightToLeft(editScreenIntent, true);
    }

    /**
     * Public entry point for the per-row edit and delete actions, where index is the row's
     * position in the adapter. Any other menu id is ignored.
     */
    public void adapterItemMenuClick(int menuId, int index) {
        try {
            switch (menuId) {
                case R.id.edit:
                    editAmount(index);
                    break;
                case R.id.delete:
                    deleteAmount(index);
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Opens the popup first because openAmountPopup rebinds ddlAccount, txtAmount and
     * txtShortNarration to new views. Setting values before it would fill the discarded ones.
     */
    private void editAmount(int index) throws Exception {
        EMobileAccount item = adapter.getItem(index);
        openAmountPopup();
        ddlAccount.setSelectedItem("Code", item.Code);
        // The tag switches preserveAmount into edit mode. The account is disabled so only the
        // amount, narration and receipt-by code change.
        ddlAccount.setTag(item);
        ddlAccount.setEnabled(false);
        txtAmount.setText(String.valueOf(item.Amount));
        // Restores the line's receipt-by code so preserveAmount can parse it without the account
        // being chosen again.
        txtAmount.setTag(item.By);
        txtShortNarration.setText(item.ShortNarration);
    }

    private void deleteAmount(int index) {
        // Removes a single row by position, then renumbers and re-totals the remaining lines.
        adapter.remove(index);
        adjustItemSerialNumberAndTotal();
    }

    /**
     * Inflates a new popup view each time and loads accounts for the selected company, or for id 0
     * if none is selected.
     */
    private void openAmountPopup() throws Exception {
        View promptsView = getLayoutInflater().inflate(R.layout.acc_receipt_amount_screen, null);
        ddlAccount = (DropDownListEx) promptsView.findViewById(R.id.ddlAccount);
        ddlAccount.setOnItemClickListener(ddlAccountClickListener);
        txtAmount = (EditText) promptsView.findViewById(R.id.txtAmount);
        txtShortNarration = (EditText) promptsView.findViewById(R.id.txtShortNarration);

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        if (company != null) {
            loadAccounts(cache.getUserId(), company.SID);
        } else {
            loadAccounts(cache.getUserId(), 0);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alert.setView(promptsView);
        alert.setTitle("Amount");
        // The empty handler only makes the OK button appear. Its behaviour is replaced after
        // show(), so the dialog no longer closes automatically and stays open when validation
        // fails.
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = alert.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // On success, the list is rebuilt, totals are refreshed and only then is the
                    // dialog closed. A validation failure leaves the entered values in place for
                    // correction.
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
    //endregion

    //region Event Handlers
    View.OnClickListener btnAddClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // Opens the popup with no tag on the new ddlAccount, so OK appends a new line.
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
                // Reloads every company-dependent control. The post-dated cheque panels are shown
                // only for companies with PostDatedCheque set. The cheque fields and narration are
                // then reset and the voucher starts over. Because preserveAmount disables this
                // control while lines exist, it normally runs only with an empty line list.
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company != null) {
                    loadSeries(cache.getUserId(), company.SID);
                    loadDate(cache.getUserId(), company.SID);
                    loadNumber(cache.getUserId(), company.SID);
                    loadParties(cache.getUserId(), company.SID);
                    if (company.PostDatedCheque) {
                        pnlChequeType.setVisibility(View.VISIBLE);
                        pnlChequeDate.setVisibility(View.VISIBLE);
                    } else {
                        pnlChequeType.setVisibility(View.GONE);
                        pnlChequeDate.setVisibility(View.GONE);
                    }
                } else {
                    loadSeries(cache.getUserId(), 0);
                    loadDate(cache.getUserId(), 0);
                    loadNumber(cache.getUserId(), 0);
                    loadParties(cache.getUserId(), 0);
                    pnlChequeType.setVisibility(View.GONE);
                    pnlChequeDate.setVisibility(View.GONE);
                }
                swChequeType.setChecked(false);
                dtpChequeDate.setEnabled(false);
                dtpChequeDate.setText("");
                txtNarration.setText("");

                // Starts a fresh voucher after the reload, so header values from the previous
                // company are not carried into the new one.
                initializeVoucher();

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    AdapterView.OnItemClickListener ddlPartyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
                if (party != null) {
                    // Outstanding is shown only with the permission. A negative PD1 is shown as
                    // its absolute value with " Dr.", and anything else with " Cr.". For example,
                    // PD1 = -1500 is shown as 1500 formatted for the company, followed by " Dr.".
                    if (userPermissions.hasShowPartyOutstandingPermission(cache.getUserId())) {
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        if (party.PD1 < 0)
                            lblOutstanding.setText(Utility.roundOff3Decimal(company.CountryCode, (party.PD1 * -1)) + " Dr.");
                        else
                            lblOutstanding.setText(Utility.roundOff3Decimal(company.CountryCode, party.PD1) + " Cr.");
                    } else {
                        lblOutstanding.setText("");
                    }
                } else lblOutstanding.setText("");

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    CompoundButton.OnCheckedChangeListener swChequeTypeClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The cheque date can be edited only while the switch is on, and turning it off clears
            // it, so an off switch always leaves the cheque date blank.
            dtpChequeDate.setEnabled(isChecked);
            if (!isChecked) dtpChequeDate.setText("");
        }
    };

    AdapterView.OnItemClickListener ddlAccountClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                // Looks up the chosen account's receipt-by code from its Group and parks it in
                // txtAmount's tag for preserveAmount. With no company or account selected, the tag
                // is cleared.
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull account = (EMobileMasterFull) ddlAccount.getSelectedItem();

                if (company != null && account != null) {
                    byte receiptBy = getReceiptBy(cache.getUserId(), company.SID, account.Group);
                    txtAmount.setTag(receiptBy);
                } else {
                    txtAmount.setTag(null);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    //endregion

}
