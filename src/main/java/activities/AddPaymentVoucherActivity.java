/*
 * Runs a two-tab screen for entering a payment voucher: the Header tab holds company, series,
 * date, number, party, optional post-dated cheque details and narration, and the Amount tab holds
 * a list of account rows added or edited through a pop-up dialog. Choosing a company reloads
 * series, date, number and parties and resets the voucher being built. Header fields are copied
 * into voucherInfo when the Amount tab opens and again at save, while each confirmed dialog adds
 * or updates a row in amountInfo and recomputes the serial numbers and grand total. Saving
 * validates the header and rows, stores voucherInfo through mobilePaymentVoucher, and then moves
 * on to the edit screen for the new voucher.
 */
package activities;

import adapters.PaymentItemAdapter;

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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobilePaymentVoucher;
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
import entities.EMobilePaymentVoucher;
import entities.EMobileUserCompanySettings;

import enums.PaymentBy;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

/**
 * Tab index 0 is the Header tab and index 1 is the Amount tab, in the order they are added in
 * onCreate. onTabChanged relies on that order.
 */
public class AddPaymentVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener
{
    TabHost tabHost;

    DateTimePickerEx dtpDate;
    EditTextEx txtNumber;
    DropDownListEx ddlCompany;
    DropDownListEx ddlSeries;
    DropDownListEx ddlParty;
    TextView lblOutstanding;
    RelativeLayout pnlChequeType;
    Switch swChequeType;
    RelativeLayout pnlChequeDate;
    DateTimePickerEx dtpChequeDate;
    EditText txtNarration;

    /**
     * Rows added through the amount dialog are listed here. Its adapter is rebuilt by
     * populateAmountList each time a row is confirmed.
     */
    ListViewEx lstAccounts;
    ImageView btnAdd;
    TextView lblCount;
    TextView lblGrandTotal;

    /**
     * The next three views live in the amount dialog's layout, not in the screen. openAmountPopup
     * rebinds them to freshly inflated views on every call, so they refer to whichever dialog was
     * opened last.
     */
    DropDownListEx ddlAccount;
    EditText txtAmount;
    EditText txtShortNarration;

    /**
     * The voucher being built. It is replaced by initializeVoucher on start and on every company
     * change, and filled from the header by preserveHeader.
     */
    EMobilePaymentVoucher voucherInfo;
    /**
     * Account rows of the voucher, in display order. It is the same list handed to
     * PaymentItemAdapter and assigned to voucherInfo.Payments at save.
     */
    List<EMobileAccount> amountInfo;

    MobilePaymentVoucher mobilePaymentVoucher;

    PaymentItemAdapter adapter;
    /**
     * Row positions checked in the list's multi-select mode, captured when the delete action runs.
     */
    SparseBooleanArray selected;

    /**
     * Releases the voucher business object created in loadData. Any failure is logged and shown
     * instead of being thrown.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            super.onDestroy();

            if(mobilePaymentVoucher != null)
                mobilePaymentVoucher.destroy();
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Exits only on a second BACK press within BACK_PRESS_DELAY milliseconds of the previous one.
     * The first press shows a toast. backPressed is updated on every press, so each press restarts
     * the window.
     */
    @Override
    public void onBackPressed()
    {
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis())
            super.close();
        else
            showMessageToast("Press BACK again to exit", false);

        backPressed = System.currentTimeMillis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.voucher_action_menu, menu);
        return true;
    }

    /**
     * Only the save item is handled here. An exception from saveVoucher is logged and shown, and
     * control then falls through to the base class handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            int itemId = item.getItemId();
            switch (itemId)
            {
                case R.id.save_menu:
                    saveVoucher();
                    return true;
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires the views and listeners before loadData runs, because loading the companies fills
     * ddlCompany and may select an entry.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState, R.layout.acc_add_payment_voucher_screen, true, true);

            super.loadAds(findViewById(R.id.adContainer), R.string.add_payment_voucher_ad_unit_id, AdSize.SMART_BANNER);

            tabHost = findViewById(R.id.tabHost);
            // The listener is registered before any tab is added. onTabChanged only acts when the
            // current tab is index 1.
            tabHost.setOnTabChangedListener(this);
            tabHost.setup();

            TabHost.TabSpec headerTab = tabHost.newTabSpec("Header");
            headerTab.setIndicator("Header");
            headerTab.setContent(R.id.header_tab);

            TabHost.TabSpec amountTab = tabHost.newTabSpec("Amount");
            amountTab.setIndicator("Amount");
            amountTab.setContent(R.id.amount_tab);

            tabHost.addTab(headerTab);
            tabHost.addTab(amountTab);

            dtpDate = findViewById(R.id.dtpDate);
            txtNumber = findViewById(R.id.txtNumber);
            ddlCompany = findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            ddlSeries = findViewById(R.id.ddlSeries);
            ddlParty = findViewById(R.id.ddlParty);
            ddlParty.setOnItemClickListener(ddlPartyClickListener);
            lblOutstanding = findViewById(R.id.lblOutstanding);
            pnlChequeType = findViewById(R.id.pnlChequeType);
            swChequeType = findViewById(R.id.swChequeType);
            swChequeType.setOnCheckedChangeListener(swChequeTypeClickListener);
            pnlChequeDate = findViewById(R.id.pnlChequeDate);
            dtpChequeDate = findViewById(R.id.dtpChequeDate);
            txtNarration = findViewById(R.id.txtNarration);

            lstAccounts = findViewById(R.id.lstAccounts);
            btnAdd = findViewById(R.id.btnAdd);
            btnAdd.setOnClickListener(btnAddClickListener);
            lblCount = findViewById(R.id.lblCount);
            lblGrandTotal = findViewById(R.id.lblGrandTotal);

            loadData();
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * initializeVoucher must run before any company is loaded. loadSeries reads voucherInfo.Type,
     * and the company listener also rebuilds the voucher.
     */
    private void loadData() throws Exception
    {
        mobilePaymentVoucher = new MobilePaymentVoucher(this);
        initializeVoucher();
        loadCompanies(cache.getUserId());
    }

    /**
     * Switching to the Amount tab copies the header into voucherInfo, which also stores the chosen
     * company and series as preferences for the next visit.
     */
    @Override
    public void onTabChanged(String tabTag)
    {
        try
        {
            if (tabHost.getCurrentTab() == 1)
                preserveHeader();
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * The list gets a placeholder at index 0, so a size of 2 means exactly one real company. For
     * example, [placeholder, A] selects A at index 1. With more companies, the code stored in the
     * "PaymentCompany" preference is looked up, and the selection is left alone when the returned
     * position is negative.
     */
    private void loadCompanies(long userId) throws Exception
    {
        MobileCompanyFull mobileCompanyFull = null;

        try
        {
            mobileCompanyFull = new MobileCompanyFull(this);
            List<EMobileCompanyFull> lstCompanies = mobileCompanyFull.listCompany(userId);

            // A null result is turned into an empty list, so the placeholder is still added and
            // the drop-down is never left without an adapter.
            if(lstCompanies == null)
                lstCompanies = new ArrayList<>();

            lstCompanies.add(0, getDefaultCompanyDataObject());

            ArrayAdapterEx<EMobileCompanyFull> companyAdapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lstCompanies, null);
            ddlCompany.setAdapter(companyAdapter, lstCompanies);

            if (lstCompanies.size() == 2)
                ddlCompany.setSelectedItem(1);
            else
            {
                long defaultCompanyCode = Long.parseLong(getPreference("PaymentCompany", "0"));
                int companySelectedIndex = getCompanyPosition(lstCompanies, defaultCompanyCode);
                if (companySelectedIndex >= 0)
                    ddlCompany.setSelectedItem(companySelectedIndex);
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            if (mobileCompanyFull != null)
                mobileCompanyFull.destroy();
        }
    }

    /**
     * Lists series for the company and the voucher type. Like companies, a single real entry is
     * auto-selected, and otherwise the series saved per company under "PaymentSeries" is restored.
     * With companyId 0 (the placeholder company) only whatever listSeries returns for 0 plus the
     * placeholder is shown.
     */
    private void loadSeries(long userId, long companyId) throws Exception
    {
        MobileMasterFull mobileMasterFull = null;

        try
        {
            mobileMasterFull = new MobileMasterFull(this);
            List<EMobileMasterFull> lstSeries = mobileMasterFull.listSeries(userId, companyId, voucherInfo.Type);

            if(lstSeries == null)
                lstSeries = new ArrayList<>();

            lstSeries.add(0, getDefaultMasterDataObject());

            ArrayAdapterEx<EMobileMasterFull> seriesAdapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lstSeries, null);
            ddlSeries.setAdapter(seriesAdapter, lstSeries);

            if (lstSeries.size() == 2)
                ddlSeries.setSelectedItem(1);
            else
            {
                long defaultSeriesId = Long.parseLong(getPreference(companyId, "PaymentSeries", "0"));
                int seriesSelectedIndex = getMasterPosition(lstSeries, defaultSeriesId);
                if (seriesSelectedIndex >= 0)
                    ddlSeries.setSelectedItem(seriesSelectedIndex);
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            if (mobileMasterFull != null)
                mobileMasterFull.destroy();
        }
    }

    /**
     * A real company (id above 0) sets the picker to the current date. The placeholder company
     * clears it, which later fails the "Date is required." check.
     */
    private void loadDate(long userId, long companyId) throws Exception
    {
        if(companyId > 0)
            dtpDate.setDate();
        else
            dtpDate.setText("");
    }

    /**
     * For a real company, a fresh number comes from Utility.getUniqueVoucherNumber for the user.
     * The placeholder company clears the field.
     */
    private void loadNumber(long userId, long companyId) throws Exception
    {
        if(companyId > 0)
            txtNumber.setText(Utility.getUniqueVoucherNumber(userId));
        else
            txtNumber.setText("");
    }

    /**
     * Lists payment parties for the company, with a placeholder at index 0. Only a single real
     * party is auto-selected, since no saved party is restored.
     */
    private void loadParties(long userId, long companyId) throws Exception
    {
        MobileMasterFull mobileMasterFull = null;

        try
        {
            mobileMasterFull = new MobileMasterFull(this);
            List<EMobileMasterFull> lstParties = mobileMasterFull.listPaymentAccounts(userId, companyId);

            if(lstParties == null)
                lstParties = new ArrayList<>();

            lstParties.add(0, getDefaultMasterDataObject());

            ArrayAdapterEx<EMobileMasterFull> partyAdapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lstParties, "Alias");
            ddlParty.setAdapter(partyAdapter, lstParties);

            if (lstParties.size() == 2)
                ddlParty.setSelectedItem(1);
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            if (mobileMasterFull != null)
                mobileMasterFull.destroy();
        }
    }

    /**
     * Builds the dialog's account list from the user's company posting settings. Cash and bank
     * accounts are each handled separately: a non-zero mode adds just the one configured account,
     * while mode 0 adds every cash or bank account. For example, cash mode 1 and bank mode 0 with
     * three bank accounts gives placeholder, cash account and three bank accounts, five entries in
     * all. When no settings are found, only the placeholder remains.
     */
    private void loadAccounts(long userId, long companyId) throws Exception
    {
        MobileMasterFull mobileMasterFull = null;

        try
        {
            mobileMasterFull = new MobileMasterFull(this);
            List<EMobileMasterFull> lstAccounts = new ArrayList<>();

            EMobileUserCompanySettings paymentPostingSettings = getPaymentPostingSettings(userId, companyId);
            if (paymentPostingSettings != null)
            {
                if (paymentPostingSettings.PaymentCashAccountMode != 0)
                {
                    // A configured code that matches no master returns null, and then no cash
                    // account is added at all.
                    EMobileMasterFull cashAccount = mobileMasterFull.getMaster(userId, companyId, paymentPostingSettings.PaymentCashAccountCode);
                    if (cashAccount != null)
                        lstAccounts.add(cashAccount);
                }
                else
                {
                    List<EMobileMasterFull> lstCashAccounts = mobileMasterFull.listCashAccounts(userId, companyId);
                    if (lstCashAccounts != null)
                        lstAccounts.addAll(lstCashAccounts);
                }

                if (paymentPostingSettings.PaymentBankAccountMode != 0)
                {
                    EMobileMasterFull bankAccount = mobileMasterFull.getMaster(userId, companyId, paymentPostingSettings.PaymentBankAccountCode);
                    if (bankAccount != null)
                        lstAccounts.add(bankAccount);
                }
                else
                {
                    List<EMobileMasterFull> lstBankAccounts = mobileMasterFull.listBankAccounts(userId, companyId);
                    if (lstBankAccounts != null)
                        lstAccounts.addAll(lstBankAccounts);
                }
            }

            // The placeholder is added last at index 0, so a size of 2 again means one real
            // account, which is auto-selected.
            lstAccounts.add(0, getDefaultMasterDataObject());

            ArrayAdapterEx<EMobileMasterFull> accountAdapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lstAccounts, "Alias");
            ddlAccount.setAdapter(accountAdapter, lstAccounts);

            if (lstAccounts.size() == 2)
                ddlAccount.setSelectedItem(1);
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            if (mobileMasterFull != null)
                mobileMasterFull.destroy();
        }
    }

    /**
     * Has no catch block, so a failure in the settings lookup reaches the caller after the
     * business object is released.
     */
    private EMobileUserCompanySettings getPaymentPostingSettings(long userId, long companyId)
    {
        MobileUserCompanySettings mobileUserCompanySettings = null;

        try
        {
            mobileUserCompanySettings = new MobileUserCompanySettings(this);
            return mobileUserCompanySettings.getUserCompanySettings(userId, companyId);
        }
        finally
        {
            if (mobileUserCompanySettings != null)
                mobileUserCompanySettings.destroy();
        }
    }

    /**
     * Looks up the payment method byte for an account group. The account listener stores it as the
     * tag of txtAmount, and preserveAmount reads it back from there.
     */
    private byte getPaymentBy(long userId, long companyId, long accountGroup)
    {
        MobileMasterFull mobileMasterFull = null;

        try
        {
            mobileMasterFull = new MobileMasterFull(this);
            return mobileMasterFull.getPaymentBy(userId, companyId, accountGroup);
        }
        finally
        {
            if (mobileMasterFull != null)
                mobileMasterFull.destroy();
        }
    }

    /**
     * Any company change reloads every company-dependent header field and resets the cheque fields
     * and narration. It then starts a new voucher, dropping any amount rows held in amountInfo.
     * ddlCompany is disabled while rows exist, which keeps those rows tied to the company they
     * were entered under.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            try
            {
                EMobileCompanyFull currCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (currCompany != null)
                {
                    loadSeries(cache.getUserId(), currCompany.SID);
                    loadDate(cache.getUserId(), currCompany.SID);
                    loadNumber(cache.getUserId(), currCompany.SID);
                    loadParties(cache.getUserId(), currCompany.SID);

                    // Cheque type and cheque date are shown only for companies with post-dated
                    // cheques enabled.
                    if (currCompany.PostDatedCheque)
                    {
                        pnlChequeType.setVisibility(View.VISIBLE);
                        pnlChequeDate.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        pnlChequeType.setVisibility(View.GONE);
                        pnlChequeDate.setVisibility(View.GONE);
                    }
                }
                else
                {
                    loadSeries(cache.getUserId(), 0);
                    loadDate(cache.getUserId(), 0);
                    loadNumber(cache.getUserId(), 0);
                    loadParties(cache.getUserId(), 0);

                    pnlChequeType.setVisibility(View.GONE);
                    pnlChequeDate.setVisibility(View.GONE);
                }

                // The cheque date is disabled and cleared together with the switch, matching the
                // state that swChequeTypeClickListener keeps.
                swChequeType.setChecked(false);
                dtpChequeDate.setEnabled(false);
                dtpChequeDate.setText("");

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
     * Shows the chosen party's PD1 balance only for users with the outstanding permission. A
     * negative PD1 is shown as its absolute value with " Dr." and any other value with " Cr.", so
     * -1500 becomes 1500 Dr. and 800 becomes 800 Cr., each formatted by roundOff3Decimal for the
     * company's country.
     */
    AdapterView.OnItemClickListener ddlPartyClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            try
            {
                EMobileMasterFull currParty = (EMobileMasterFull) ddlParty.getSelectedItem();
                if (currParty != null)
                {
                    if(userPermissions.hasShowPartyOutstandingPermission(cache.getUserId()))
                    {
                        EMobileCompanyFull currCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                        if(currParty.PD1 < 0)
                            lblOutstanding.setText(Utility.roundOff3Decimal(currCompany.CountryCode, currParty.PD1 * -1) + " Dr.");
                        else
                            lblOutstanding.setText(Utility.roundOff3Decimal(currCompany.CountryCode, currParty.PD1) + " Cr.");
                    }
                    else
                        lblOutstanding.setText("");
                }
                else
                    lblOutstanding.setText("");
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * The cheque date is editable only while the switch is on. Turning the switch off also clears
     * the date, so no old cheque date is kept in the field.
     */
    CompoundButton.OnCheckedChangeListener swChequeTypeClickListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b)
        {
            dtpChequeDate.setEnabled(b);

            if (!b)
                dtpChequeDate.setText("");
        }
    };

    /**
     * Opens the amount dialog for a new row. A freshly inflated dialog has no EMobileAccount tag
     * on ddlAccount, so preserveAmount treats it as an addition.
     */
    View.OnClickListener btnAddClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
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
     * Stores the payment method for the chosen account's group on txtAmount, or clears it when no
     * company or account is selected. preserveAmount parses this tag to set the row's By and
     * ByName.
     */
    AdapterView.OnItemClickListener ddlAccountClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            try
            {
                EMobileCompanyFull currCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull currAccount = (EMobileMasterFull) ddlAccount.getSelectedItem();
                if (currCompany != null && currAccount != null)
                {
                    byte at = getPaymentBy(cache.getUserId(), currCompany.SID, currAccount.Group);
                    txtAmount.setTag(at);
                }
                else
                    txtAmount.setTag(null);
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Copies header fields into voucherInfo and remembers the company, plus the series per
     * company, as preferences. It returns without changes when no company is selected. A missing
     * series or party stores 0 and, for the party, an empty name.
     */
    private void preserveHeader() throws ParseException
    {
        EMobileCompanyFull currCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (currCompany == null)
            return;

        voucherInfo.CompanyID = currCompany.SID;
        voucherInfo.CompanyName = currCompany.Name;
        super.setPreference("PaymentCompany", String.valueOf(currCompany.SID));

        EMobileMasterFull currSeries = (EMobileMasterFull) ddlSeries.getSelectedItem();
        if (currSeries != null)
        {
            voucherInfo.SeriesCode = currSeries.Code;
            super.setPreference(currCompany.SID, "PaymentSeries", String.valueOf(currSeries.Code));
        }
        else
            voucherInfo.SeriesCode = 0;

        voucherInfo.DateString = dtpDate.getDateString();
        voucherInfo.Number = txtNumber.getText().toString();

        EMobileMasterFull currParty = (EMobileMasterFull) ddlParty.getSelectedItem();
        if(currParty != null)
        {
            voucherInfo.PartyCode = currParty.Code;
            voucherInfo.PartyName = currParty.Name;
        }
        else
        {
            voucherInfo.PartyCode = 0;
            voucherInfo.PartyName = "";
        }

        // Cheque type is 1 when the post-dated switch is on and 0 otherwise. The cheque date
        // string is copied in both cases.
        voucherInfo.ChequeType = swChequeType.isChecked() ? (byte) 1 : (byte) 0;
        voucherInfo.ChequeDateString = dtpChequeDate.getDateString();
        voucherInfo.Narration = txtNarration.getText().toString();
    }

    /**
     * Returns false, keeping the dialog open, when validation fails or no account is selected. On
     * success it either updates the row being edited or appends a new one, then locks the company
     * drop-down.
     */
    private boolean preserveAmount() throws ParseException
    {
        if(!validateAmount())
            return false;

        EMobileMasterFull currAccount = (EMobileMasterFull) ddlAccount.getSelectedItem();
        if(currAccount == null)
            return false;

        boolean isEdit;
        EMobileAccount itemInfo;

        // A tag holding an EMobileAccount marks edit mode. editAmount sets that tag, and the row
        // is found in amountInfo by indexOf on that same object.
        if (ddlAccount.getTag() != null && ddlAccount.getTag() instanceof EMobileAccount)
        {
            isEdit = true;

            int itemIndex = amountInfo.indexOf(ddlAccount.getTag());
            itemInfo = amountInfo.get(itemIndex);
        }
        else
        {
            isEdit = false;

            itemInfo = new EMobileAccount();
            // New rows are numbered after the current count, so with two rows the new one gets
            // SerialNo 3. adjustItemSerialNumberAndTotal renumbers every row afterwards anyway.
            itemInfo.SerialNo = amountInfo.size() + 1;
            itemInfo.Code = currAccount.Code;
            itemInfo.AccountName = currAccount.Name;
        }

        itemInfo.Amount = Double.parseDouble(txtAmount.getText().toString());
        itemInfo.ShortNarration = txtShortNarration.getText().toString();

        // The tag was set by the account listener or by editAmount, and its text form is parsed
        // back into the payment method byte.
        byte at = Byte.parseByte(txtAmount.getTag().toString());
        itemInfo.By = at;
        itemInfo.ByName = PaymentBy.getName(at);

        if (!isEdit)
            amountInfo.add(itemInfo);

        ddlCompany.setEnabled(false);

        return true;
    }

    /**
     * Checks run in order and stop at the first failure. Code 0 is the placeholder account. A
     * non-numeric amount makes parseDouble throw, and the dialog's OK handler then logs it and
     * shows the message.
     */
    private boolean validateAmount()
    {
        if(ddlAccount.getSelectedItem() == null)
        {
            showMessageBox("Account is required.");
            return false;
        }
        else if(((EMobileMasterFull) ddlAccount.getSelectedItem()).Code == 0)
        {
            showMessageBox("Account is required.");
            return false;
        }
        else if(txtAmount.getText().toString().isEmpty())
        {
            showMessageBox("Amount is required.");
            return false;
        }
        else if(Double.parseDouble(txtAmount.getText().toString()) <= 0)
        {
            showMessageBox("Amount is required.");
            return false;
        }
        else
            return true;
    }

    /**
     * Replaces the list adapter with a new one over amountInfo, using the company's country code
     * for formatting, and turns on multi-select with a delete action.
     */
    private void populateAmountList()
    {
        EMobileCompanyFull currCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        adapter = new PaymentItemAdapter(this, lstAccounts, amountInfo, currCompany.CountryCode);
        lstAccounts.setAdapter(adapter);

        lstAccounts.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstAccounts.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
        {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
            {
                // The title uses the list's own checked count, while the adapter tracks the same
                // toggles so that getSelectedIds can report them on delete.
                mode.setTitle(lstAccounts.getCheckedItemCount() + " item(s) selected");
                adapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
                adapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_item_action_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem)
            {
                try
                {
                    switch (menuItem.getItemId())
                    {
                        case R.id.delete:
                            selected = adapter.getSelectedIds();
                            Integer key;
                            EMobileAccount item;
                            // Walks the checked positions from last to first, because
                            // SparseBooleanArray keys are in ascending order. Removing higher
                            // positions first keeps the lower ones pointing at the same items.
                            for (int i = (selected.size() - 1); i >= 0; i--)
                            {
                                if (selected.valueAt(i))
                                {
                                    key = selected.keyAt(i);
                                    item = adapter.getItem(key);

                                    adapter.remove(item);
                                }
                            }

                            // Renumbers the rows and recomputes the total from amountInfo, and
                            // unlocks the company when no rows are left.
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
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                // Returning false signals that the action menu needs no refresh.
                return false;
            }
        });
    }

    /**
     * Renumbers rows from 1 in list order and sums their amounts into voucherInfo.Amount and the
     * footer labels. For example, amounts 100 and 250.5 get serials 1 and 2 and a total of 350.5.
     * When the list becomes empty, the company can be changed again.
     */
    private void adjustItemSerialNumberAndTotal()
    {
        int i = 0;
        int count = amountInfo.size();

        double amount = 0;

        EMobileAccount itemInfo;
        for (i = 0; i < count; i++)
        {
            itemInfo = amountInfo.get(i);
            if (itemInfo != null)
            {
                itemInfo.SerialNo = (i + 1);

                amount += itemInfo.Amount;
            }
        }

        voucherInfo.Amount = amount;

        EMobileCompanyFull currCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        lblCount.setText(String.valueOf(count));
        lblGrandTotal.setText(Utility.roundOff3Decimal(currCompany.CountryCode, amount));

        if(count <= 0)
            ddlCompany.setEnabled(true);
    }

    /**
     * Runs at save time so that header edits made after leaving the Header tab are still captured.
     * The rows list itself is attached, not a copy.
     */
    private void preserveVoucher() throws ParseException
    {
        preserveHeader();
        voucherInfo.Payments = amountInfo;
    }

    /**
     * Status starts at 0 and the rows list starts empty. Callers rely on this to discard earlier
     * rows when the company changes.
     */
    private void initializeVoucher()
    {
        voucherInfo = new EMobilePaymentVoucher();
        voucherInfo.Status = 0;
        amountInfo = new ArrayList<>();
    }

    /**
     * Checks header fields in screen order and stops at the first failure. The cheque date checks
     * apply only while the post-dated switch is on, and the cheque date must be strictly after the
     * voucher date, so an equal date fails. Rows are checked last.
     */
    private boolean validateVoucher() throws Exception
    {
        if (ddlCompany.getSelectedItem() == null)
        {
            showMessageBox("Company is required.");
            return false;
        }
        else if (((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID == 0)
        {
            showMessageBox("Company is required.");
            return false;
        }
        else if (ddlSeries.getSelectedItem() == null)
        {
            showMessageBox("Series is required.");
            return false;
        }
        else if (((EMobileMasterFull) ddlSeries.getSelectedItem()).Code == 0)
        {
            showMessageBox("Series is required.");
            return false;
        }
        else if (dtpDate.getText().toString().trim().isEmpty())
        {
            showMessageBox("Date is required.");
            return false;
        }
        else if (!dtpDate.validateDate())
        {
            showMessageBox("Date is not valid.");
            return false;
        }
        else if (ddlParty.getSelectedItem() == null)
        {
            showMessageBox("Party is required.");
            return false;
        }
        else if (((EMobileMasterFull) ddlParty.getSelectedItem()).Code == 0)
        {
            showMessageBox("Party is required.");
            return false;
        }
        else if (swChequeType.isChecked())
        {
            if (dtpChequeDate.getText().toString().trim().isEmpty())
            {
                showMessageBox("Cheque date is required.");
                return false;
            }
            else if (!dtpChequeDate.validateDate())
            {
                showMessageBox("Cheque date is not valid.");
                return false;
            }
            else if (!dtpChequeDate.getDate().after(dtpDate.getDate()))
            {
                showMessageBox("Cheque date must be after voucher date in case of PDC.");
                return false;
            }
        }

        if(amountInfo == null || amountInfo.size() <= 0)
        {
            showMessageBox("Amounts are required.");
            return false;
        }

        return true;
    }

    /**
     * Validation runs first, so nothing is copied or stored for an incomplete voucher. After
     * storing, the screen opens the edit screen and passes voucherInfo.MID as held after
     * saveVoucher returns, along with FTE set to "true", both as strings.
     */
    private void saveVoucher() throws Exception
    {
        if(!validateVoucher())
            return;

        preserveVoucher();
        mobilePaymentVoucher.saveVoucher(cache.getUserId(), voucherInfo);

        showMessageToast("Payment saved successfully.");

        Intent viewVoucher = new Intent(this, EditPaymentVoucherActivity.class);
        viewVoucher.putExtra("MID", String.valueOf(voucherInfo.MID));
        viewVoucher.putExtra("FTE", String.valueOf(true));

        super.navigateFromRightToLeft(viewVoucher, true);
    }

    /**
     * Entry point for per-row menu actions, given the menu item id and the row index. Unknown ids
     * are ignored, and errors are logged and shown.
     */
    public void adapterItemMenuClick(int menuItemId, int itemIndex)
    {
        try
        {
            switch (menuItemId)
            {
                case R.id.edit:
                    editAmount(itemIndex);
                    break;
                case R.id.delete:
                    deleteAmount(itemIndex);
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
     * The popup must be opened before the fields are filled, because openAmountPopup rebinds
     * ddlAccount, txtAmount and txtShortNarration to new views. The EMobileAccount tag switches
     * preserveAmount into edit mode, and the account is locked so that only amount, method and
     * narration change.
     */
    private void editAmount(int itemIndex) throws Exception
    {
        EMobileAccount acc = adapter.getItem(itemIndex);
        openAmountPopup();

        ddlAccount.setSelectedItem("Code", acc.Code);
        ddlAccount.setTag(acc);
        ddlAccount.setEnabled(false);

        txtAmount.setText(String.valueOf(acc.Amount));
        // Restores the row's payment method as the tag, so preserveAmount can parse it even though
        // the account listener does not fire.
        txtAmount.setTag(acc.By);
        txtShortNarration.setText(acc.ShortNarration);
    }

    /**
     * Removes the row by position through the adapter and then renumbers the rows and recomputes
     * the total from amountInfo.
     */
    private void deleteAmount(int itemIndex)
    {
        adapter.remove(itemIndex);

        adjustItemSerialNumberAndTotal();
    }

    /**
     * Inflates a new dialog layout on every call and loads its accounts for the selected company,
     * or for 0 when none is selected.
     */
    private void openAmountPopup() throws Exception
    {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.acc_payment_amount_screen, null);

        ddlAccount = layout.findViewById(R.id.ddlAccount);
        ddlAccount.setOnItemClickListener(ddlAccountClickListener);
        txtAmount = layout.findViewById(R.id.txtAmount);
        txtShortNarration = layout.findViewById(R.id.txtShortNarration);

        EMobileCompanyFull currCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (currCompany != null)
            loadAccounts(cache.getUserId(), currCompany.SID);
        else
            loadAccounts(cache.getUserId(), 0);

        // The OK listener given here is empty because the button's click handler is replaced after
        // show. Cancel simply closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setView(layout);
        builder.setTitle("Amount");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // Replaces the default handler so the dialog stays open when validation fails
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // On success the row list and totals are refreshed before the dialog closes. On failure
        // the dialog stays open with the user's input.
        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if (preserveAmount())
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
}
