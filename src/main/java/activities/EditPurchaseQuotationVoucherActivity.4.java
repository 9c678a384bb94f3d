package activities;

import aloof.peddle.R;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobilePurchaseQuotationVoucher;

import com.google.android.gms.ads.AdSize;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import controls.ListViewEx;
import controls.SignatureView;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileMasterFull;
import entities.EMobilePurchaseQuotationVoucher;
import entities.EMobileVoucherTax;
import java.util.ArrayList;
import java.util.List;
import utilities.LogHelper;
import utilities.Utility;

public class EditPurchaseQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
    ImageView btnAdd;
    ImageView btnAddTax;
    CheckBox chkIgnoreSignature;
    TextView lblOutstanding;
    TextView lblClearSignature;
    DateTimePickerEx dtpDate;
    EditTextEx txtNumber;
    ListViewEx lstItems;
    ListViewEx lstTaxes;
    DropDownListEx ddlCompany;
    DropDownListEx ddlSeries;
    DropDownListEx ddlParty;
    DropDownListEx ddlPurchaseType;
    DropDownListEx ddlGodown;
    DropDownListEx ddlBillSundry;
    EditText txtNarration;
    EditText txtTaxAmount;
    EditText txtTaxPercent;
    RelativeLayout pnlPurchaseType;
    RelativeLayout pnlGodown;
    TabHost tabHost;
    TextView itemTotal;
    TextView taxTotal;
    TextView lblCount;
    TextView lblGrandTotal;
    SignatureView svSignature;
    EMobilePurchaseQuotationVoucher voucherInfo;
    MobilePurchaseQuotationVoucher bal;
    boolean signLocChangesSaved;
    boolean firstTimeEdit;
    int amountDecimals;
    EMobileCompanyFull companyInfo;
    List<EMobileItem> itemInfo;
    List<EMobileVoucherTax> taxInfo;
    // Recomputes the tax percent from the entered tax amount and the selected bill sundry
    TextWatcher txtTaxAmountTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            try {
                // The percent watcher is detached so that setting the percent text here does not
                // fire it back into the amount field; it is attached again at the end of this
                // block.
                txtTaxPercent
                        .removeTextChangedListener(txtTaxPercentTextChangedListener);
                EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry
                        .getSelectedItem();
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany
                        .getSelectedItem();
                if (company == null) {
                    company = companyInfo;
                }
                String total = itemTotal.getText().toString();
                // A cleared amount resets the percent to "0.00". A blank item total leaves the
                // percent as it was.
                if (s.toString().isEmpty()) {
                    txtTaxPercent.setText("0.00");
                } else {
                    if (!total.isEmpty()) {
                        double totalNumber = Utility.parseDouble(total);
                        if (billSundry != null) {
                            // When I2 is 1, the percent is amount * 100 / base, and I3 picks the
                            // base. For example, an amount of 18 on a base of 200 gives 9.00.
                            if (billSundry.I2 == 1) {
                                switch (billSundry.I3) {
                                    // Total Amount
                                    case 0: {
                                        totalNumber = 0.0;
                                        for (EMobileItem item : itemInfo) {
                                            // A D1 of zero takes the full line value; otherwise
                                            // only D1 percent of it counts. For example, quantity
                                            // 2 at price 50 with D1 40 adds 40 to the base.
                                            if (billSundry.D1 == 0) {
                                                totalNumber += item.Price
                                                        * item.Quantity;
                                            } else {
                                                totalNumber += ((item.Quantity * item.Price) / 100.0)
                                                        * billSundry.D1;
                                            }
                                        }
                                        break;
                                    }
                                    // MRP Total
                                    case 1: {
                                        totalNumber = 0.0;
                                        for (EMobileItem item : itemInfo) {
                                            if (billSundry.D1 == 0) {
                                                totalNumber += item.MRPPrice
                                                        * item.Quantity;
                                            } else {
                                                totalNumber += ((item.Quantity * item.MRPPrice) / 100.0)
                                                        * billSundry.D1;
                                            }
                                        }
                                        break;
                                    }
                                    // Subtotal
                                    case 2: {
                                        // This case keeps the base parsed from the item total
                                        // label, scaled by D1 percent when D1 is non-zero.
                                        if (billSundry.D1 != 0) {
                                            totalNumber = (totalNumber / 100)
                                                    * billSundry.D1;
                                        }
                                        break;
                                    }
                                    // Previous Sundry
                                    case 4: {
                                        // The base comes from the most recent entry in taxInfo.
                                        // With no sundries added yet, the base is 0.
                                        if (taxInfo.size() > 0) {
                                            EMobileVoucherTax tax = taxInfo
                                                    .get(taxInfo.size() - 1);
                                            if (billSundry.D1 == 0) {
                                                totalNumber = (double) tax.Amount;
                                            } else {
                                                totalNumber = (tax.Amount / 100.0)
                                                        * billSundry.D1;
                                            }
                                        } else {
                                            totalNumber = 0;
                                        }
                                        break;
                                    }
                                    case 6: { // Taxable Amount
                                        totalNumber = getTaxableAmount();
                                        if (billSundry.D1 != 0) {
                                            totalNumber = (totalNumber / 100)
                                                    * billSundry.D1;
                                        }
                                        break;
                                    }
                                    // Case 8 uses the same base as case 2: the item total label,
                                    // scaled by D1 when D1 is non-zero.
                                    case 8: {
                                        if (billSundry.D1 != 0) {
                                            totalNumber = (totalNumber / 100)
                                                    * billSundry.D1;
                                        }
                                        break;
                                    }
                                    // Any other I3 value gives a base of 0.
                                    default: {
                                        totalNumber = 0.0;
                                    }
                                }
                                // The base is not checked for zero. In double arithmetic a zero
                                // base yields Infinity or NaN, which is passed on to
                                // roundOffDecimals.
                                double tax = Utility
                                        .parseDouble(txtTaxAmount.getText()
                                                .toString()) * 100 / totalNumber;
                                // Rounding uses the selected company's country code, or
                                // companyInfo when no company is selected.
                                txtTaxPercent.setText(Utility
                                        .roundOffDecimals(
                                                company.CountryCode,
                                                amountDecimals, tax));
                            } else if (billSundry.I2 == 2) {
                                // When I2 is 2, the field holds a per-unit rate: amount divided by
                                // the total item Quantity. For example, 30 over quantities 4 and 6
                                // gives 3.
                                double quantity = 0.0;
                                for (EMobileItem item : itemInfo) {
                                    quantity += item.Quantity;
                                }
                                double amount = Utility
                                        .parseDouble(txtTaxAmount.getText()
                                                .toString());
                                txtTaxPercent.setText(Utility
                                        .roundOffDecimals(
                                                company.CountryCode,
                                                amountDecimals,
                                                (amount / quantity)));
                            } else if (billSundry.I2 == 3) {
                                // When I2 is 3, the rate is taken over AltQuantity instead of
                                // Quantity.
                                double quantity = 0;
                                for (EMobileItem item : itemInfo) {
                                    quantity += item.AltQuantity;
                                }
                                double amount = Utility
                                        .parseDouble(txtTaxAmount.getText()
                                                .toString());
                                txtTaxPercent.setText(Utility
                                        .roundOffDecimals(
                                                company.CountryCode,
                                                amountDecimals,
                                                (amount / quantity)));
                            }
                        }
                    }
                }
                txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
    };

    @Override
    public void onDestroy() {
        try {
            // bal is null if onCreate failed before loadData created it.
            super.onDestroy();
            if (bal != null) {
                bal.destroy();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // On a first edit with unsaved changes, an interim save runs first. If it fails, the
            // screen stays open.
            if (firstTimeEdit && !signLocChangesSaved) {
                if (!saveVoucherInterim(true)) {
                    return;
                }
            }
            // Exit needs two BACK presses within 2000 ms. For example, presses at t and t+1500
            // close the screen, but t and t+2500 only show the toast again. The voucher lock is
            // cleared before closing.
            if (backPressed + 2000 > System.currentTimeMillis()) {
                bal.setLock(voucherInfo.MID, (byte) 0);
                super.close();
            } else {
                showMessageToast("Press BACK again to exit", false);
            }
            // The timestamp is updated on every press, so each press starts a new 2000 ms window.
            backPressed = System.currentTimeMillis();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // A Status of 2 selects the first action menu; every other status gets the second.
        if (voucherInfo.Status == 2) {
            inflater.inflate(R.menu.voucher_action_menu_1, menu);
        } else {
            inflater.inflate(R.menu.voucher_action_menu_2, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Save consumes the event. Other items go to optionMenuClick and then still fall
            // through to the superclass.
            if (item.getItemId() == R.id.save_menu) {
                saveVoucher();
                return true;
            } else {
                optionMenuClick(item.getItemId());
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
        return super.onOptionsItemSelected(item);
    }

    private String getSundryName(int type) {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany
                .getSelectedItem();
        // The sundry name depends on the company currently selected in ddlCompany.
        return bal.getSundryName(type, company.SID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState,
                    R.layout.inv_edit_purchase_quotation_voucher_screen, true);
            super.loadAds(findViewById(R.id.adContainer),
                    R.string.edit_sale_order_voucher_ad_unit_id, AdSize.SMART_BANNER);
            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(this);
            tabHost.setup();
            TabHost.TabSpec tabSpec = tabHost.newTabSpec("Header");
            tabSpec.setIndicator("Header");
            tabSpec.setContent(R.id.header_tab);
            TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Item");
            tabSpec2.setIndicator("Item");
            tabSpec2.setContent(R.id.item_tab);
            TabHost.TabSpec tabSpec3 = tabHost.newTabSpec("Sundries");
            tabSpec3.setIndicator("Sundries");
            tabSpec3.setContent(R.id.tax_tab);
            TabHost.TabSpec tabSpec4 = tabHost.newTabSpec("Signature");
            tabSpec4.setIndicator("Signature");
            tabSpec4.setContent(R.id.signature_tab);
            tabHost.addTab(tabSpec);
            tabHost.addTab(tabSpec2);
            tabHost.addTab(tabSpec3);
            // The Signature tab exists only for users with the enforce-signature permission.
            // Without it there are three tabs.
            if (userPermissions
                    .hasEnforceSignatureEntryPermission(cache.getUserId())) {
                tabHost.addTab(tabSpec4);
            }
            dtpDate = (DateTimePickerEx) findViewById(R.id.dtpDate);
            txtNumber = (EditTextEx) findViewById(R.id.txtNumber);
            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            ddlSeries = (DropDownListEx) findViewById(R.id.ddlSeries);
            ddlParty = (DropDownListEx) findViewById(R.id.ddlParty);
            ddlParty.setOnItemClickListener(ddlPartyClickListener);
            lblOutstanding = (TextView) findViewById(R.id.lblOutstanding);
            pnlPurchaseType = (RelativeLayout) findViewById(R.id.pnlPurchaseType);
            ddlPurchaseType = (DropDownListEx) findViewById(R.id.ddlPurchaseType);
            pnlGodown = (RelativeLayout) findViewById(R.id.pnlGodown);
            ddlGodown = (DropDownListEx) findViewById(R.id.ddlGodown);
            txtNarration = (EditText) findViewById(R.id.txtNarration);
            lstItems = (ListViewEx) findViewById(R.id.lstItems);
            btnAdd = (ImageView) findViewById(R.id.btnAdd);
            btnAdd.setOnClickListener(btnAddClickListener);
            lstTaxes = (ListViewEx) findViewById(R.id.lstTaxes);
            btnAddTax = (ImageView) findViewById(R.id.btnAddTax);
            btnAddTax.setOnClickListener(btnAddTaxClickListener);
            itemTotal = (TextView) findViewById(R.id.itemTotal);
            taxTotal = (TextView) findViewById(R.id.taxTotal);
            chkIgnoreSignature = (CheckBox) findViewById(R.id.chkIgnoreSignature);
            chkIgnoreSignature.setOnCheckedChangeListener(chkIgnoreSignCheckedListener);
            lblClearSignature = (TextView) findViewById(R.id.lblClearSignature);
            lblClearSignature.setOnClickListener(lblClearSignClickListener);
            svSignature = (SignatureView) findViewById(R.id.svSignature);
            lblCount = (TextView) findViewById(R.id.lblCount);
            lblGrandTotal = (TextView) findViewById(R.id.lblGrandTotal);
            // loadData fills the views found above, so it must run after all of them are looked
            // up.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        bal = new MobilePurchaseQuotationVoucher(this);
        // The voucher must be initialized before the lists load, because their initial selections
        // read voucherInfo fields such as CompanyID.
        initializeVoucher();
        loadCompanies(cache.getUserId());
        // The company is fixed while editing. The list is filled only to show and select the
        // voucher's company.
        ddlCompany.setEnabled(false);
        preserveHeader();
    }

    @Override
    public void onTabChanged(String tabId) {
        try {
            // The header is preserved whenever any tab other than the first becomes current.
            if (tabHost.getCurrentTab() != 0)
                preserveHeader();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private EMobileCompanyFull getCompany(long companyId) throws Exception {
        // This local shadows the activity's bal field. It is destroyed in finally whether or not
        // the lookup succeeds.
        MobileCompanyFull bal = null;
        try {
            bal = new MobileCompanyFull(this);
            return bal.getCompany(cache.getUserId(), companyId);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
    }

    private void loadCompanies(long userId) throws Exception {
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> companies;
        try {
            bal = new MobileCompanyFull(this);
            companies = bal.listCompany(userId);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
        // A null result becomes an empty list, so the default entry can still be inserted.
        if (companies == null) {
            companies = new ArrayList<EMobileCompanyFull>();
        }
        // A default entry is put at index 0, so real companies start at position 1. If no match is
        // found, the selection is left unchanged.
        companies.add(0, getDefaultCompanyDataObject());
        ArrayAdapterEx<EMobileCompanyFull> adapter = new ArrayAdapterEx<>(
                this, R.layout.gen_spinner_item, companies, null);
        ddlCompany.setAdapter(adapter, companies);
        int pos = super.getCompanyPosition(companies, voucherInfo.CompanyID);
        if (pos >= 0) {
            ddlCompany.setSelectedItem(pos);
        }
    }

    private void loadSeries(long companyId, long userId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> series;
        try {
            bal = new MobileMasterFull(this);
            series = bal.listSeries(companyId,
                    userId, voucherInfo.Type);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
        if (series == null) {
            series = new ArrayList<EMobileMasterFull>();
        }
        // Series are listed for the voucher's Type, with the same default entry at index 0 as the
        // company list.
        series.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(
                this, R.layout.gen_spinner_item, series, null);
        ddlSeries.setAdapter(adapter, series);
        int pos = super.getMasterPosition(series, voucherInfo.SeriesCode);
        if (pos >= 0) {
            ddlSeries.setSelectedItem(pos);
        }
    }

    private void loadDate(long voucherId, long mid) throws Exception {
        // Only an existing voucher (mid > 0) shows its stored date. A new one starts blank.
        if (mid > 0) {
            dtpDate.setDateString(voucherInfo.DateString);
        } else {
            dtpDate.setText("");
        }
    }

    private void loadNumber(long voucherId, long mid) throws Exception {
        // As with the date, only an existing voucher (mid > 0) shows its stored number.
        if (mid > 0) {
            txtNumber.setText(voucherInfo.Number);
        } else {
            txtNumber.setText("");
        }
    }

    private void loadParties(long companyId, long userId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> parties;
        try {
            bal = new MobileMasterFull(this);
            parties = bal.listPartyAccounts(companyId,
                    userId);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
        if (parties == null) {
            parties = new ArrayList<EMobileMasterFull>();
        }
        parties.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(
                this, R.layout.gen_spinner_item, parties, "Alias");
        ddlParty.setAdapter(adapter, parties);
        int pos = super.getMasterPosition(parties, voucherInfo.PartyCode);
        if (pos >= 0) {
            ddlParty.setSelectedItem(pos);
        }
    }

}
