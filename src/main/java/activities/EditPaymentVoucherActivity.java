/*
 * Edits one stored payment voucher, picked by the "MID" intent extra, across a header tab, an
 * amount-lines tab and a signature tab that is added only with the enforce-signature permission.
 * onCreate binds the views and then calls loadData, which creates the voucher helper, reads and
 * locks the voucher, fills the company drop-down and copies the header widgets back into
 * voucherInfo. The company drop-down's click listener loads the series, date, number and party
 * fields for the chosen company. Amount lines are kept in amountInfo, and each OK in the amount
 * popup adds or edits a line, rebuilds the list adapter and recomputes the count and total.
 * Saving, sharing and syncing all validate and copy widget state into voucherInfo before writing
 * it through the helper. Syncing chains two background tasks: a connection test against the
 * primary and then the secondary data service, followed by a post of the stored voucher whose
 * reply is written back locally.
 */
package activities;

import adapters.PaymentItemAdapter;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import business.Configuration;
import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobilePaymentVoucher;
import business.MobileUserCompanySettings;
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
import entities.EMobileMasterFull;
import entities.EMobilePaymentVoucher;
import entities.EMobileUserCompanySettings;
import entities.EMobileVoucher;

import enums.PaymentBy;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncPaymentVoucherRequest;
import requests.TestConnectionRequest;

import responses.SyncPaymentVoucherResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.Utility;

/**
 * Screen for one payment voucher; it implements the tab listener so that leaving the header tab
 * copies the header fields into voucherInfo.
 */
public class EditPaymentVoucherActivity  extends ActivityBase implements TabHost.OnTabChangeListener {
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
    ListViewEx lstAccounts;
    ImageView btnAdd;
    CheckBox chkIgnoreSignature;
    TextView lblClearSignature;
    SignatureView svSignature;
    TextView lblCount;
    TextView lblGrandTotal;

    TabHost tabHost;

    /**
     * Voucher data helper created in loadData; it reads, saves, locks, deletes and builds share
     * messages for the voucher, and onDestroy destroys it.
     */
    MobilePaymentVoucher bal;
    /**
     * Working copy of the voucher; widget values are copied into it by preserveHeader and
     * preserveVoucher, and it is what saveVoucher writes.
     */
    EMobilePaymentVoucher voucherInfo;
    /**
     * Parsed from the "FTE" intent extra; when true the signature pad is editable and leaving with
     * BACK forces a save first.
     */
    boolean firstTimeEdit;
    /**
     * Set after a save that validated the signature during a first-time edit; while it is false,
     * BACK tries saveVoucherInterim(true) before it allows exit.
     */
    boolean signLocChangesSaved;

    /**
     * Company stored on the voucher, read once in initializeVoucher; used for its country code
     * whenever the company drop-down returns no selection.
     */
    EMobileCompanyFull companyInfo;
    /**
     * Amount lines of the voucher; the same list is passed to the item adapter and assigned to
     * voucherInfo.Payments when saving.
     */
    List<EMobileAccount> amountInfo;

    /**
     * Releases the edit lock (value 0) only when a voucher was loaded, then destroys the helper;
     * failures are logged and shown.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (bal != null) {
                if (voucherInfo != null)
                    bal.setLock(voucherInfo.MID, (byte) 0);
                bal.destroy();
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * On a first-time edit with no signed save yet, BACK saves with signature validation first,
     * and a failed validation keeps the user on the screen.
     */
    @Override
    public void onBackPressed() {
        try {
            if (firstTimeEdit && !signLocChangesSaved) {
                if (! saveVoucherInterim(true))
                    return;
            }

            // A second BACK press within two seconds releases the lock and closes the screen
            if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
                bal.setLock(voucherInfo.MID, (byte) 0);

                super.close();
            } else
                showMessageToast("Press BACK again to exit", false);

            // Stored on every press, so the exit window is measured from the most recent press.
            backPressed = System.currentTimeMillis();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Status 2 marks a synced voucher, which gets menu 1; every other status gets menu 2.
     * invalidateOptionsMenu after a successful sync rebuilds the menu through this method.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        if (!(voucherInfo.Status == 2))
            inflater.inflate(R.menu.voucher_action_menu_2, menu);
        else
            inflater.inflate(R.menu.voucher_action_menu_1, menu);

        return true;
    }

    /**
     * Save goes to saveVoucher and every other item goes to optionMenuClick; super is reached only
     * when one of those throws.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() != R.id.save_menu)
                optionMenuClick(item.getItemId());
            else
                saveVoucher();

            return true;
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Passes the layout to the base class, then loads a banner ad into the ad container.
            super.onCreate(savedInstanceState, R.layout.acc_edit_payment_voucher_screen, true);
            super.loadAds(findViewById(R.id.adContainer), R.string.edit_payment_voucher_ad_unit_id, AdSize.SMART_BANNER);

            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(this);
            tabHost.setup();

            TabHost.TabSpec tabSpec;

            tabSpec = tabHost.newTabSpec("Header");
            tabSpec.setIndicator("Header");
            tabSpec.setContent(R.id.header_tab);

            TabHost.TabSpec tabSpec1;

            tabSpec1 = tabHost.newTabSpec("Amount");
            tabSpec1.setIndicator("Amount");
            tabSpec1.setContent(R.id.amount_tab);

            TabHost.TabSpec tabSpec2;

            tabSpec2 = tabHost.newTabSpec("Signature");
            tabSpec2.setIndicator("Signature");
            tabSpec2.setContent(R.id.signature_tab);

            tabHost.addTab(tabSpec);
            tabHost.addTab(tabSpec1);

            // Without this permission the signature tab is not added, but its views are still
            // found and read by the save code.
            if (userPermissions.hasEnforceSignatureEntryPermission(cache.getUserId())) {
                tabHost.addTab(tabSpec2);
            }

            // Binds every widget and its listener before loadData, because loading reads and
            // writes these views.
            dtpDate = (DateTimePickerEx) findViewById(R.id.dtpDate);
            txtNumber = (EditTextEx) findViewById(R.id.txtNumber);
            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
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
            lstAccounts = (ListViewEx) findViewById(R.id.lstAccounts);

            btnAdd = (ImageView) findViewById(R.id.btnAdd);
            btnAdd.setOnClickListener(btnAddClickListener);

            chkIgnoreSignature = (CheckBox) findViewById(R.id.chkIgnoreSignature);
            chkIgnoreSignature.setOnCheckedChangeListener(chkIgnoreSignCheckedListener);

            lblClearSignature = (TextView) findViewById(R.id.lblClearSignature);
            lblClearSignature.setOnClickListener(lblClearSignClickListener);

            svSignature = (SignatureView) findViewById(R.id.svSignature);
            lblCount = (TextView) findViewById(R.id.lblCount);
            lblGrandTotal = (TextView) findViewById(R.id.lblGrandTotal);

            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Order matters: initializeVoucher needs bal, loadCompanies needs voucherInfo.CompanyID to
     * select the company, and preserveHeader then copies what is shown back into voucherInfo. The
     * company stays disabled because the voucher's lines belong to it.
     */
    private void loadData() throws Exception{
        bal = new MobilePaymentVoucher(this);
        initializeVoucher();
        loadCompanies(cache.getUserId());
        ddlCompany.setEnabled(false);
        preserveHeader();
    }

    /**
     * Moving to the amount or signature tab (any index other than 0) copies the header into
     * voucherInfo, so later steps see the current header values.
     */
    @Override
    public void onTabChanged(String tabId) {
        try {
            if (tabHost.getCurrentTab() != 0) {
                preserveHeader();
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * The add icon opens the amount popup with no line attached, so its OK adds a new line.
     */
    View.OnClickListener btnAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                openAmountPopup();
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Checking draws the ignored placeholder into the pad and locks the pad and clear link.
     * Unchecking wipes the pad and unlocks both. validateVoucher accepts an empty pad only while
     * this box is checked.
     */
    CompoundButton.OnCheckedChangeListener chkIgnoreSignCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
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
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * A real company reloads series, date, number and parties for its SID, and its PostDatedCheque
     * flag decides whether the cheque panels show. The placeholder or no selection reloads them
     * with ID 0 and hides the panels.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long itemId) {
            try {
                EMobileCompanyFull companyObject = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                if (companyObject != null) {
                    loadSeries(cache.getUserId(), companyObject.SID);
                    loadDate(cache.getUserId(), companyObject.SID);
                    loadNumber(cache.getUserId(), companyObject.SID);
                    loadParties(cache.getUserId(), companyObject.SID);

                    if (companyObject.PostDatedCheque) {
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

                // Cheque type, cheque date and narration are restored from voucherInfo rather than
                // kept from the widgets, so switching company shows the last preserved values.
                swChequeType.setChecked(voucherInfo.ChequeType == 1);
                dtpChequeDate.setEnabled(voucherInfo.ChequeType == 1);
                dtpChequeDate.setText(voucherInfo.ChequeDateString);
                txtNarration.setText(voucherInfo.Narration);
            } catch(Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Shows the party's outstanding balance only when the user has the outstanding permission. A
     * negative PD1 is shown as its positive value with Dr., zero or positive with Cr. For example,
     * PD1 of -250 shows the rounded 250 followed by Dr.
     */
    AdapterView.OnItemClickListener ddlPartyClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long itemId) {
            try {
                final EMobileMasterFull masterInfo = (EMobileMasterFull) ddlParty.getSelectedItem();

                if (masterInfo != null) {
                    if (userPermissions.hasShowPartyOutstandingPermission(cache.getUserId())) {
                        EMobileCompanyFull EMobileCompanyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                        // Falls back to the voucher's stored company so a country code is still
                        // available for rounding.
                        if (EMobileCompanyFull == null)
                            EMobileCompanyFull = companyInfo;

                        final StringBuilder outstandingText = new StringBuilder();

                        if (masterInfo.PD1 < 0)
                            outstandingText.append(Utility.roundOff3Decimal(EMobileCompanyFull.CountryCode, masterInfo.PD1 * -1)).append(" Dr.");
                        else
                            outstandingText.append(Utility.roundOff3Decimal(EMobileCompanyFull.CountryCode, masterInfo.PD1)).append(" Cr.");

                        lblOutstanding.setText(outstandingText.toString());
                    } else
                        lblOutstanding.setText("");
                } else
                    lblOutstanding.setText("");
            } catch(Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Only the PDC switch enables the cheque date. Turning it off clears the date, so
     * preserveHeader stores an empty cheque date.
     */
    CompoundButton.OnCheckedChangeListener swChequeTypeClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            dtpChequeDate.setEnabled(isChecked);

            if (!isChecked) {
                dtpChequeDate.setText("");
            }
        }
    };

    /**
     * For a real company and account, looks up the payment mode byte for the account's group and
     * keeps it as the amount field's tag. preserveAmount later parses that tag into the line's By
     * value. A missing selection clears the tag.
     */
    AdapterView.OnItemClickListener ddlAccountClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long itemId) {
            try {
                EMobileCompanyFull companyObject = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull accountObject = (EMobileMasterFull) ddlAccount.getSelectedItem();

                if (companyObject != null && accountObject != null) {
                    byte paymentBy = getPaymentBy(cache.getUserId(), companyObject.SID, accountObject.Group);
                    txtAmount.setTag(paymentBy);
                } else
                    txtAmount.setTag(null);
            } catch(Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Lists the user's companies through a short-lived helper that is destroyed in finally even
     * when listing fails. A null list becomes empty, the placeholder goes in at index 0, and the
     * voucher's company is selected when getCompanyPosition finds it.
     */
    private void loadCompanies(long userID) throws Exception {
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> data;

        try {
            bal = new MobileCompanyFull(this);
            data = bal.listCompany(userID);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (data == null)
            data = new ArrayList<>();

        data.add(0, getDefaultCompanyDataObject());

        ArrayAdapterEx adapter = new ArrayAdapterEx<>(EditPaymentVoucherActivity.this, R.layout.gen_spinner_item, data, null);
        ddlCompany.setAdapter(adapter, data);

        int position = getCompanyPosition(data, voucherInfo.CompanyID);

        if (position >= 0) {
            ddlCompany.setSelectedItem(position);
        }
    }

    /**
     * Series are filtered by user, company and the voucher's Type. The list gets the placeholder
     * at index 0, and the voucher's series is selected when found.
     */
    private void loadSeries(long userID, long companyID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> data;

        try {
            bal = new MobileMasterFull(this);
            data = bal.listSeries(userID, companyID, voucherInfo.Type);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (data == null)
            data = new ArrayList<>();

        data.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx adapter = new ArrayAdapterEx<>(EditPaymentVoucherActivity.this, R.layout.gen_spinner_item, data, null);
        ddlSeries.setAdapter(adapter, data);

        int position = getMasterPosition(data, voucherInfo.SeriesCode);

        if (position >= 0) {
            ddlSeries.setSelectedItem(position);
        }
    }

    /**
     * Only a real company (ID above 0) shows the voucher's date; the placeholder company blanks
     * the field.
     */
    private void loadDate(long userID, long companyID) throws Exception {
        if (companyID > 0)
            dtpDate.setDateString(voucherInfo.DateString);
        else
            dtpDate.setText("");
    }

    /**
     * Same rule as the date: the stored number shows only for a real company ID.
     */
    private void loadNumber(long userID, long companyID) throws Exception {
        if (companyID > 0)
            txtNumber.setText(voucherInfo.Number);
        else
            txtNumber.setText("");
    }

    /**
     * Loads the payment party accounts for the company with the placeholder first, passing "Alias"
     * to the adapter, and reselects the voucher's party when its code is found.
     */
    private void loadParties(long userID, long companyID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> data;

        try {
            bal = new MobileMasterFull(this);
            data = bal.listPaymentAccounts(userID, companyID);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (data == null)
            data = new ArrayList<>();

        data.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx adapter = new ArrayAdapterEx<>(EditPaymentVoucherActivity.this, R.layout.gen_spinner_item, data, "Alias");
        ddlParty.setAdapter(adapter, data);

        int position = getMasterPosition(data, voucherInfo.PartyCode);

        if (position >= 0) {
            ddlParty.setSelectedItem(position);
        }
    }

    /**
     * Builds the account choices from the user's posting settings, cash accounts first and then
     * bank. A non-zero mode adds only the configured account; mode 0 adds the full cash or bank
     * list. Without settings, only the placeholder remains.
     */
    private void loadAccounts(long userID, long companyID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> data;

        try {
            bal = new MobileMasterFull(this);

            data = new ArrayList<>();
            EMobileUserCompanySettings EMobileUserCompanySettings = getPaymentPostingSettings(userID, companyID);

            if (EMobileUserCompanySettings != null) {
                // A non-zero mode restricts the list to the configured account
                if (EMobileUserCompanySettings.PaymentCashAccountMode != 0) {
                    EMobileMasterFull masterInfo = bal.getMaster(userID, companyID, EMobileUserCompanySettings.PaymentCashAccountCode);

                    if (masterInfo != null)
                        data.add(masterInfo);
                } else {
                    List<EMobileMasterFull> list = bal.listCashAccounts(userID, companyID);

                    if (list != null)
                        data.addAll(list);
                }

                if (EMobileUserCompanySettings.PaymentBankAccountMode != 0) {
                    EMobileMasterFull masterInfo = bal.getMaster(userID, companyID, EMobileUserCompanySettings.PaymentBankAccountCode);

                    if (masterInfo != null)
                        data.add(masterInfo);
                } else {
                    List<EMobileMasterFull> list = bal.listBankAccounts(userID, companyID);

                    if (list != null)
                        data.addAll(list);
                }
            }
        } finally {
            if (bal != null)
                bal.destroy();
        }

        // The placeholder is inserted at index 0 after the real accounts are collected, so real
        // accounts start at index 1.
        data.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx adapter = new ArrayAdapterEx<>(EditPaymentVoucherActivity.this, R.layout.gen_spinner_item, data, "Alias");
        ddlAccount.setAdapter(adapter, data);

        // A size of 2 means exactly one real account, which is preselected. For example, one
        // configured cash account and bank mode 0 with three banks gives 5 entries and no
        // preselection.
        if (data.size() == 2)
            ddlAccount.setSelectedItem(1);
    }

    /**
     * Reads the user's settings for this company through a helper that is destroyed in finally;
     * the result can be null, which loadAccounts handles.
     */
    private EMobileUserCompanySettings getPaymentPostingSettings(long userID, long companyID) {
        MobileUserCompanySettings bal = null;
        EMobileUserCompanySettings data;

        try {
            bal = new MobileUserCompanySettings(this);
            data = bal.getUserCompanySettings(userID, companyID);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        return data;
    }

    /**
     * Returns the payment mode byte the helper maps to an account group; the helper is destroyed
     * even when the lookup throws.
     */
    private byte getPaymentBy(long userID, long companyID, long groupCode) {
        MobileMasterFull bal = null;
        byte data;

        try {
            bal = new MobileMasterFull(this);
            data = bal.getPaymentBy(userID, companyID, groupCode);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        return data;
    }

    /**
     * Copies the header widgets into voucherInfo. It does nothing when no company is selected. It
     * also writes the chosen company and that company's chosen series to preferences.
     */
    private void preserveHeader() throws ParseException {
        final EMobileCompanyFull companyObject = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        if (companyObject == null)
            return;

        voucherInfo.CompanyID = companyObject.SID;
        voucherInfo.CompanyName = companyObject.Name;
        voucherInfo.CompanyPrintName = companyObject.Print;

        setPreference("PaymentCompany", String.valueOf(companyObject.SID));

        final EMobileMasterFull seriesObject = (EMobileMasterFull) ddlSeries.getSelectedItem();

        if (seriesObject != null) {
            voucherInfo.SeriesCode = seriesObject.Code;

            setPreference(companyObject.SID, "PaymentSeries", String.valueOf(seriesObject.Code));
        } else {
            // No series selection is stored as code 0, which validateVoucher rejects as missing.
            voucherInfo.SeriesCode = 0;
        }

        voucherInfo.DateString = dtpDate.getDateString();
        voucherInfo.Number = txtNumber.getText().toString();

        final EMobileMasterFull masterInfo = (EMobileMasterFull) ddlParty.getSelectedItem();

        if (masterInfo != null) {
            voucherInfo.PartyCode = masterInfo.Code;
            voucherInfo.PartyName = masterInfo.Name;
            voucherInfo.PartyPrint = masterInfo.Print;
        } else {
            voucherInfo.PartyCode = 0;
            voucherInfo.PartyName = "";
            voucherInfo.PartyPrint = "";
        }

        // The switch maps to 1 for PDC and 0 otherwise; the company listener reads the value back
        // the same way.
        voucherInfo.ChequeType = swChequeType.isChecked() ? (byte) 1 : (byte) 0;

        voucherInfo.ChequeDateString = dtpChequeDate.getDateString();
        voucherInfo.Narration = txtNarration.getText().toString();
    }

    /**
     * Adds or updates one amount line from the popup and returns false when validation fails or no
     * account is chosen. openAmountPopup inflates a new drop-down each time, so the tag that marks
     * an edit is present only when editAmount set it.
     */
    private boolean preserveAmount() throws ParseException {
        if (!validateAmount())
            return false;

        EMobileMasterFull masterInfo = (EMobileMasterFull) ddlAccount.getSelectedItem();

        if (masterInfo == null)
            return false;

        boolean editMode = false;

        // The account drop-down carries the edited amount as its tag
        if (ddlAccount.getTag() != null && ddlAccount.getTag() instanceof EMobileAccount) {
            editMode = true;
        }

        EMobileAccount amountObject;

        // An edit updates the existing line in place and keeps its serial, code and account name.
        // Only amount, narration and mode change, because the account drop-down is disabled during
        // an edit.
        if (editMode) {
            int position = amountInfo.indexOf(ddlAccount.getTag());

            amountObject = amountInfo.get(position);
        } else {
            amountObject = new EMobileAccount();
            // A new line is numbered after the existing ones; with two lines present it gets
            // SerialNo 3.
            amountObject.SerialNo = amountInfo.size() + 1;
            amountObject.Code = masterInfo.Code;
            amountObject.AccountName = masterInfo.Name;
        }

        amountObject.Amount = Double.parseDouble(txtAmount.getText().toString());
        amountObject.ShortNarration = txtShortNarration.getText().toString();
        amountObject.By = Byte.parseByte(txtAmount.getTag().toString());
        amountObject.ByName = PaymentBy.getName(amountObject.By);

        if (!editMode)
            amountInfo.add(amountObject);

        // Once a line exists the company is locked, because the lines use that company's accounts;
        // adjustItemSerialNumberAndTotal unlocks it when the list empties.
        ddlCompany.setEnabled(false);

        return true;
    }

    /**
     * Rejects a missing account or the placeholder (Code 0), and an empty amount or one that is
     * not above zero. Text that does not parse as a number throws, and the popup's OK handler
     * shows that exception.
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
     * Item adapter for the amount list; populateAmountList replaces it each time the list is
     * rebuilt.
     */
    PaymentItemAdapter adapter;
    /**
     * Selection snapshot taken when the multi-select delete runs.
     */
    SparseBooleanArray selected;

    /**
     * Builds a new adapter over amountInfo, using the selected company's country code or the
     * voucher's stored company when nothing is selected. It turns on modal multi-select, so a long
     * press opens an action bar with a delete item.
     */
    private void populateAmountList() {
        EMobileCompanyFull companyObject = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        if (companyObject == null)
            companyObject = companyInfo;

        adapter = new PaymentItemAdapter(this, lstAccounts, amountInfo, companyObject.CountryCode);
        lstAccounts.setAdapter(adapter);
        lstAccounts.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstAccounts.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title shows how many rows are checked after this change; the adapter keeps
                // its own selection in step.
                final int checkedCount = lstAccounts.getCheckedItemCount();
                mode.setTitle(checkedCount + " item(s) selected");
                adapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                adapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.voucher_item_action_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {
                    if (item.getItemId() == R.id.delete) {
                        // Keys of the selection array are adapter positions, and only entries
                        // whose value is true are removed.
                        selected = adapter.getSelectedIds();

                        // Remove from the end so the remaining positions stay valid
                        for (int i = (selected.size() - 1); i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                final EMobileAccount amountObject = adapter.getItem(selected.keyAt(i));
                                adapter.remove(amountObject);
                            }
                        }

                        // Renumbers the remaining lines and recomputes the total after the batch
                        // delete.
                        adjustItemSerialNumberAndTotal();
                        showMessageToast("Amount(s) deleted successfully.");

                        mode.finish();
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                    return false;
                }

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });
    }

    private void adjustItemSerialNumberAndTotal() {
        final int itemCount = amountInfo.size();

        double total = 0;
        EMobileAccount amountObject;

        for (int i = 0; i < itemCount; i++) {
            amountObject = amountInfo.get(i);

            if (amountObject != null) {
                amountObject.SerialNo = i + 1;

                total += amountObject.Amount;
            }
        }

        voucherInfo.Amount = total;

        lblCount.setText(String.valueOf(itemCount));

        EMobileCompanyFull companyObject = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        if (companyObject == null)
            companyObject = companyInfo;

        lblGrandTotal.setText(Utility.roundOff3Decimal(companyObject.CountryCode, total));

        // An empty list re-enables the company, since no line depends on it any more.
        if (itemCount <= 0)
            ddlCompany.setEnabled(true);
    }

    /**
     * Copies the header and the amount list into voucherInfo. The signature is captured only when
     * validateSignature is true on a first-time edit; sharing passes false, which leaves the
     * loaded signature untouched.
     */
    private void preserveVoucher(boolean validateSignature) throws Exception {
        preserveHeader();

        if (validateSignature) {
            if (firstTimeEdit) {
                if (svSignature.isEmpty())
                    voucherInfo.Signature = "";
                else {
                    // For example, MID 42 gives "sign-42.png"; the string returned by getSignature
                    // is stored as the signature.
                    String fileName = String.format("sign-%s.png", voucherInfo.MID);
                    voucherInfo.Signature = svSignature.getSignature(fileName);
                }
            }
        }

        // Assigns the list itself, so later edits to amountInfo also show in voucherInfo.Payments.
        voucherInfo.Payments = amountInfo;
    }

    /**
     * Reads one company for the current user through a helper that is destroyed in finally.
     */
    private EMobileCompanyFull getCompany(long companyID) throws Exception {
        MobileCompanyFull bal = null;
        EMobileCompanyFull data;

        try {
            bal = new MobileCompanyFull(this);
            data = bal.getCompany(cache.getUserId(), companyID);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        return data;
    }

    /**
     * Loads the voucher named by the "MID" extra. A value that is not numeric throws
     * NumberFormatException. Boolean.parseBoolean makes FTE true only for "true" in any case; a
     * missing extra gives false. An unknown MID falls back to a new empty voucher with an empty
     * line list.
     */
    private void initializeVoucher() throws Exception {
        long mid = Long.parseLong(getIntent().getStringExtra("MID"));
        firstTimeEdit = Boolean.parseBoolean(getIntent().getStringExtra("FTE"));

        voucherInfo = bal.getVoucher(cache.getUserId(), mid, true);

        if (voucherInfo == null)
            voucherInfo = new EMobilePaymentVoucher();

        amountInfo = voucherInfo.Payments;

        if (amountInfo == null)
            amountInfo = new ArrayList<>();

        companyInfo = getCompany(voucherInfo.CompanyID);

        populateAmountList();

        lblCount.setText(String.valueOf(amountInfo.size()));

        // When the drop-down yields no company, the voucher's stored company supplies the country
        // code for the total.
        EMobileCompanyFull companyObject = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        if (companyObject == null)
            companyObject = companyInfo;

        lblGrandTotal.setText(Utility.roundOff3Decimal(companyObject.CountryCode, voucherInfo.Amount));

        // After the first edit, the stored signature is shown read-only and its ignore and clear
        // controls are hidden.
        if (!firstTimeEdit) {
            chkIgnoreSignature.setVisibility(View.GONE);
            lblClearSignature.setVisibility(View.GONE);
            svSignature.setSignature(voucherInfo.Signature);
            svSignature.setEnabled(false);
        }

        // Synced vouchers are read-only
        if (voucherInfo.Status == 2) {
            enableDisableView(findViewById(R.id.header_tab), false);
            enableDisableView(findViewById(R.id.amount_tab), false);
            enableDisableView(findViewById(R.id.signature_tab), false);
        }

        // The lock is taken last; onBackPressed and onDestroy release it with 0.
        bal.setLock(mid, (byte) 1);
    }

    /**
     * Checks fields in screen order and shows only the first failure. Placeholder entries (SID or
     * Code 0) count as missing. Cheque date rules apply only while the PDC switch is on.
     */
    private boolean validateVoucher(boolean validateSignature) throws Exception {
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

            // The cheque date must be strictly later: a voucher on the 10th with a cheque on the
            // 10th fails, and the 11th passes.
            if (! dtpChequeDate.getDate().after(dtpDate.getDate())) {
                showMessageBox("Cheque date must be after voucher date in case of PDC.");
                return false;
            }
        }

        if (!(amountInfo != null && amountInfo.size() > 0)) {
            showMessageBox("Amounts are required.");
            return false;
        }

        // A signature is demanded only on a first-time edit, with the enforce permission, when the
        // pad is empty and the ignore box is unchecked.
        if (validateSignature) {
            if (firstTimeEdit) {
                if (userPermissions.hasEnforceSignatureEntryPermission(cache.getUserId())) {
                    if (svSignature.isEmpty() && !chkIgnoreSignature.isChecked()) {
                        showMessageBox("Signature is required.");
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Full save from the menu: validates including the signature, copies state and writes it. A
     * first-time edit is then marked saved, so BACK no longer forces a save.
     */
    private void saveVoucher() throws Exception {
        if (! validateVoucher(true))
            return;

        preserveVoucher(true);
        bal.saveVoucher(cache.getUserId(), voucherInfo);

        if (firstTimeEdit)
            signLocChangesSaved = true;

        showMessageToast("Payment saved successfully.");
    }

    /**
     * Save used before back, share and sync. A synced voucher (Status 2) is not saved and reports
     * success, so those actions still proceed. The signed-save flag is set only when the signature
     * was validated.
     */
    private boolean saveVoucherInterim(boolean validateSignature) throws Exception {
        if (voucherInfo.Status == 2)
            return true;

        if (! validateVoucher(validateSignature))
            return false;

        showMessageToast("Saving voucher changes...");

        preserveVoucher(validateSignature);
        bal.saveVoucher(cache.getUserId(), voucherInfo);

        if (firstTimeEdit && validateSignature)
            signLocChangesSaved = true;

        return true;
    }

    /**
     * Routes menu items to delete, share (SMS and both WhatsApp items) or sync; each case logs and
     * shows its own exception, so one failure does not reach the caller.
     */
    private void optionMenuClick(int itemId) {
        switch (itemId) {
            case R.id.delete:
                try {
                    deleteVoucher();
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }

                break;
            case R.id.print:
                try {
                    showMessageToast("Coming soon...");
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }

                break;
            case R.id.sms:
                try {
                    optionShare(itemId);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }

                break;
            case R.id.whatsapp:
                try {
                    optionShare(itemId);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }

                break;
            case R.id.whatsappb:
                try {
                    optionShare(itemId);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }

                break;
            case R.id.sync:
                try {
                    syncVoucher();
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }

                break;
        }
    }

    /**
     * Saves without signature validation, then runs 1500 ms later on this thread's Handler. The
     * party's PS1 is used as the contact numbers, or an empty string when null, and the helper
     * builds the message text from the voucher.
     */
    private void optionShare(final int menuID) throws Exception {
        if (! saveVoucherInterim(false))
            return;

        final Handler postDelayedHandler = new Handler();
        postDelayedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    EMobileMasterFull masterInfo = (EMobileMasterFull) ddlParty.getSelectedItem();
                    String contactNumbers = (masterInfo.PS1 == null) ? "" : masterInfo.PS1;

                    String content = bal.createMessage(cache.getUserId(), voucherInfo);

                    switch (menuID) {
                        case R.id.sms:
                            sendMessage(contactNumbers, content);
                            break;
                        case R.id.whatsapp:
                            sendWhatsApp(contactNumbers, content);
                            break;
                        case R.id.whatsappb:
                            sendWhatsAppB(contactNumbers, content);
                            break;
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        }, 1500);
    }

    /**
     * Asks for confirmation first; only Yes deletes the voucher by MID and closes the screen, and
     * Cancel just dismisses the dialog.
     */
    private void deleteVoucher() {
        String message = String.format("Are you sure to delete the Payment \"MID-%s\"?", voucherInfo.MID);
        showConfirmBox(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int id) {
                try {
                    bal.deleteVoucher(cache.getUserId(), voucherInfo.MID);

                    showMessageToast(String.format("Payment \"MID-%s\" deleted successfully.", voucherInfo.MID));

                    close();
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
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
     * Saves with signature validation, then starts the connection test 1500 ms later; a failed
     * validation stops the sync.
     */
    private void syncVoucher() throws Exception {
        if (! saveVoucherInterim(true))
            return;

        final Handler postDelayedHandler = new Handler();
        postDelayedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    new HttpAsyncTask(EditPaymentVoucherActivity.this).execute(null, null, null);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        }, 1500);
    }

    /**
     * First stage of a sync. It returns the URL of a reachable data service as Key, or an empty
     * Key on failure. Value holds the HTTP result so that onPostExecute can show the server's
     * message.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        Context context;
        ProgressDialog pd;

        public HttpAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A modal, non-cancelable progress dialog stays up until onPostExecute dismisses it.
            pd = new ProgressDialog(this.context);
            pd.setMessage("Connecting to server. Please wait...");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... param) {
            EKeyValuePairEx result = null;

            try {
                result = new EKeyValuePairEx();

                TestConnectionRequest request = new TestConnectionRequest();
                // The test request carries only this device's console identifier.
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                String requestData = serializeData(request);

                String url = Configuration.getDataService(EditPaymentVoucherActivity.this, true);
                // The timeout is looked up for the primary test URL and reused for the secondary
                // attempt.
                int timeOut = Configuration.getTimeOut(this.context, url + "/Test");

                HttpResult httpResult = ServiceHelper.doHttpPost(this.context, timeOut, new String[]{url + "/Test", null, requestData});

                // An empty key means no usable server; the value keeps the reply for the error message
                if (httpResult.Status == 0) {
                    TestConnectionResponse response;

                    try {
                        response = deserializeData(httpResult.Message, TestConnectionResponse.class);

                        if (response == null)
                            response = new TestConnectionResponse();

                        // Invalid-identifier and proxy-timeout replies count as failures but keep
                        // the HTTP result, so their message can be shown.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE
                                || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = url;
                            result.Value = httpResult;
                        }
                    } catch (JSONException e) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    // Fall back to the secondary data service
                    url = Configuration.getDataService(EditPaymentVoucherActivity.this, false);
                    httpResult = ServiceHelper.doHttpPost(this.context, timeOut, new String[]{url + "/Test", null, requestData});

                    if (httpResult.Status == 0) {
                        TestConnectionResponse response;

                        // Here a JSONException is not caught locally; the outer catch turns it
                        // into an empty Key and null Value.
                        response = deserializeData(httpResult.Message, TestConnectionResponse.class);

                        if (response == null)
                            response = new TestConnectionResponse();

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE
                                || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = url;
                            result.Value = httpResult;
                        }
                    } else {
                        result.Key = "";
                        result.Value = null;
                    }
                }
            } catch (Exception e) {
                result.Key = "";
                result.Value = null;
            }

            return result;
        }

        /**
         * An empty Key with no Value shows a generic connection error. An empty Key with a Value
         * re-reads the reply and throws its message for the two failure codes, and the catch shows
         * it. A non-empty Key starts the upload task with that URL.
         */
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            if(pd != null && pd.isShowing()){
                pd.dismiss();
            }

            try {
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult)result.Value;
                        TestConnectionResponse response;

                        response = deserializeData(httpResult.Message, TestConnectionResponse.class);

                        if (response == null)
                            response = new TestConnectionResponse();

                        if (!response.Status) {
                            if (response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                                throw new Exception(response.Message);
                            } else if (response.Code == Constants.PROXY_TIMEOUT_CODE) {
                                throw new Exception(response.Message);
                            }
                        }
                    }
                } else {
                    new HttpAsyncTaskForSyncing(EditPaymentVoucherActivity.this).execute(result.Key, null, null);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Second stage of a sync: posts the voucher to the URL found by the test task and reports the
     * MID and whether the server accepted it. The result is null when anything throws.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {
        Context context;
        ProgressDialog pd;

        public HttpAsyncTaskForSyncing(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            pd = new ProgressDialog(this.context);
            pd.setMessage("Syncing the data. Please wait...");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... param) {
            EKeyValuePair result = null;
            SyncData syncData = new SyncData(EditPaymentVoucherActivity.this);

            try {
                // Reloads the voucher from local storage by MID, so the post sends what the
                // interim save wrote; this local variable shadows the activity's field.
                EMobilePaymentVoucher voucherInfo = (EMobilePaymentVoucher) syncData.getVoucher(EditPaymentVoucherActivity.this.voucherInfo.MID);

                SyncPaymentVoucherRequest request = new SyncPaymentVoucherRequest();
                request.UserID = voucherInfo.UserID;
                request.PaymentVoucher = voucherInfo;

                boolean isSynced = sendDataToServer(param[0] + "/SyncPaymentVoucher", request);
                result = new EKeyValuePair(String.valueOf(EditPaymentVoucherActivity.this.voucherInfo.MID), isSynced);
            } catch (Exception e) {
                LogHelper.writeLog(e);
            } finally {
                // The sync data helper is destroyed whether or not the post succeeded.
                syncData.destroy();
            }

            return result;
        }

        /**
         * On success, marks the in-memory voucher as synced (2), disables all three tabs, hides
         * the signature controls and rebuilds the menu. On failure, the status becomes 1 and the
         * screen stays editable.
         */
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            try {
                if (result == null) {
                    showMessageBox("Could not perform the operation.");
                } else {
                    if ((boolean)result.Value) {
                        showMessageBox(String.format("Payment \"MID-%s\" synced successfully.", result.Key));

                        EditPaymentVoucherActivity.this.voucherInfo.Status = 2;

                        enableDisableView(findViewById(R.id.header_tab), false);
                        enableDisableView(findViewById(R.id.amount_tab), false);
                        enableDisableView(findViewById(R.id.signature_tab), false);

                        chkIgnoreSignature.setVisibility(View.GONE);
                        lblClearSignature.setVisibility(View.GONE);
                        svSignature.setEnabled(false);

                        invalidateOptionsMenu();
                    } else {
                        showMessageBox(String.format("Payment \"MID-%s\" could not be synced.", result.Key));

                        EditPaymentVoucherActivity.this.voucherInfo.Status = 1;
                    }
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Posts the request with an auth token built from the voucher and returns true only when the
     * voucher returned by the server does not have Status 1. The returned voucher is written to
     * local storage in every path.
     */
    private boolean sendDataToServer(String url, SyncPaymentVoucherRequest requestObject) throws Exception {
        String authToken = buildAuthToken(requestObject.PaymentVoucher);

        String requestData = serializeData(requestObject);

        int timeOut = Configuration.getTimeOut(this, url);

        HttpResult httpResult = ServiceHelper.doHttpPost(this, timeOut, new String[]{url, authToken, requestData});

        // An HTTP status of -1 is recorded locally as a sync error carrying the HTTP message.
        // Status was just set to 1, so this path returns false.
        if (httpResult.Status == -1) {
            EMobilePaymentVoucher objectReturned = new EMobilePaymentVoucher();
            objectReturned.Status = 1;
            objectReturned.Error = httpResult.Message;
            objectReturned.MID = requestObject.PaymentVoucher.MID;

            updateVoucher(objectReturned);

            return (! (objectReturned.Status == 1));
        }

        SyncPaymentVoucherResponse responseObject;

        try {
            responseObject = deserializeData(httpResult.Message, SyncPaymentVoucherResponse.class);
            if (responseObject == null)
                throw new Exception(httpResult.Message);
        } catch (Exception e) {
            // An unreadable reply is recorded as a sync error with the raw message
            EMobilePaymentVoucher objectReturned = new EMobilePaymentVoucher();
            objectReturned.Status = 1;
            objectReturned.Error = httpResult.Message;
            objectReturned.MID = requestObject.PaymentVoucher.MID;

            responseObject = new SyncPaymentVoucherResponse();
            responseObject.PaymentVoucher = objectReturned;
        }

        updateVoucher(responseObject.PaymentVoucher);

        return (! (responseObject.PaymentVoucher.Status == 1));
    }

    /**
     * Writes a voucher returned by the server through a short-lived sync helper that is destroyed
     * in finally.
     */
    private void updateVoucher(EMobileVoucher returnedVoucher) throws Exception {
        SyncData syncData = null;

        try {
            syncData = new SyncData(this);
            syncData.updateVoucher(returnedVoucher);
        } finally {
            if (syncData != null)
                syncData.destroy();
        }
    }

    /**
     * Public entry point for the per-line edit and delete menu; itemPosition is the line's
     * position in the adapter. Each action logs and shows its own exception.
     */
    public void adapterItemMenuClick(int itemId, final int itemPosition) {
        switch (itemId) {
            case R.id.edit:
                try {
                    editAmount(itemPosition);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }

                break;
            case R.id.delete:
                try {
                    deleteAmount(itemPosition);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }

                break;
        }
    }

    /**
     * The popup must be opened first, because it creates the fields filled here. Tagging the
     * drop-down with the line makes preserveAmount update that line in place. The account is
     * fixed, and the line's mode byte is restored onto the amount field.
     */
    private void editAmount(int itemPosition) throws Exception {
        EMobileAccount amountObject = adapter.getItem(itemPosition);
        openAmountPopup();

        ddlAccount.setSelectedItem("Code", Long.valueOf(amountObject.Code));
        ddlAccount.setTag(amountObject);
        ddlAccount.setEnabled(false);
        txtAmount.setText(String.valueOf(amountObject.Amount));
        txtAmount.setTag(amountObject.By);
        txtShortNarration.setText(amountObject.ShortNarration);
    }

    /**
     * Removes one line through the adapter, then renumbers the rest and recomputes the total.
     */
    private void deleteAmount(int itemPosition) {
        adapter.remove(itemPosition);
        adjustItemSerialNumberAndTotal();
    }

    /**
     * Popup fields, replaced each time openAmountPopup inflates a new layout; they are valid only
     * for the current popup.
     */
    EditText txtAmount;
    EditText txtShortNarration;
    DropDownListEx ddlAccount;

    /**
     * Inflates a fresh amount form and fills its accounts for the selected company, or company 0
     * when none is selected. The OK button gets an empty listener so that it is created; its real
     * handler is set after show.
     */
    private void openAmountPopup() throws Exception {
        View view = getLayoutInflater().inflate(R.layout.acc_payment_amount_screen, null);

        ddlAccount = (DropDownListEx) view.findViewById(R.id.ddlAccount);
        ddlAccount.setOnItemClickListener(ddlAccountClickListener);

        txtAmount = (EditText) view.findViewById(R.id.txtAmount);
        txtShortNarration = (EditText) view.findViewById(R.id.txtShortNarration);

        EMobileCompanyFull companyObject = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        if (companyObject != null) {
            loadAccounts(cache.getUserId(), companyObject.SID);
        } else {
            loadAccounts(cache.getUserId(), 0);
        }

        AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        ad.setView(view);
        ad.setTitle("Amount");
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int id) {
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

        // Replaced after show() so the dialog stays open when validation fails
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A valid entry rebuilds the list, renumbers the lines, updates the total and
                    // closes the popup. An invalid one leaves the popup open with the message from
                    // validateAmount.
                    if (preserveAmount()) {
                        populateAmountList();
                        adjustItemSerialNumberAndTotal();
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        });
    }
}
