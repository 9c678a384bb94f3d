package activities;

import aloof.peddle.R;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobileSaleQuotationVoucher;
import business.MobileVoucherConfiguration;

import com.google.android.gms.ads.AdSize;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import controls.ListViewEx;

import entities.EMobileCompanyFull;
import entities.EMobileMasterFull;
import entities.EMobileSaleQuotationVoucher;
import entities.EMobileVoucherConfiguration;
import entities.EMobileVoucherTax;
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

public class AddSaleQuotationVoucherActivity extends ActivityBase
        implements TabHost.OnTabChangeListener {

    /**
     * Voucher business object, created in loadData and used to look up sundry names.
     */
    MobileSaleQuotationVoucher bal;
    int amountDecimals;

    TabHost tabHost;
    DateTimePickerEx dtpDate;
    EditTextEx txtNumber;
    DropDownListEx ddlCompany;
    DropDownListEx ddlSeries;
    DropDownListEx ddlParty;
    TextView lblOutstanding;
    RelativeLayout pnlSaleType;
    DropDownListEx ddlSaleType;
    RelativeLayout pnlGodown;
    DropDownListEx ddlGodown;
    EditText txtNarration;

    ListViewEx lstItems;
    ImageView btnAdd;
    DropDownListEx ddlItemGroup;
    DropDownListEx ddlItem;
    DropDownListEx ddlUnit;

    ListViewEx lstTaxes;
    ImageView btnAddTax;

    TextView itemTotal;
    TextView taxTotal;
    TextView lblCount;
    TextView lblGrandTotal;

    /**
     * Sundry rows shown in the Sundries tab; saving may append one rounding row.
     */
    List<EMobileVoucherTax> taxInfo;
    EMobileSaleQuotationVoucher voucherInfo;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.save_menu:

                    EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                    EMobileVoucherTax tInfo = new EMobileVoucherTax();

                    EMobileMasterFull sInfo = (EMobileMasterFull) ddlSeries.getSelectedItem();
                    MobileVoucherConfiguration vc = new MobileVoucherConfiguration(this);
                    EMobileVoucherConfiguration configInfo = vc.getSeriesConfiguration(cache.getUserId(), companyInfo.SID, sInfo.Code);

                    // Round off the grand total with a bill sundry when the series asks for it
                    if (configInfo.B63) {
                        String amount = lblGrandTotal.getText().toString();
                        // The total text must contain a decimal point; without one, reading
                        // splitAmount[1] throws and the catch below shows the message, so nothing
                        // is saved.
                        String splitAmount[] = amount.split("\\.");

                        // A fraction written as exactly "0" adds no sundry.
                        if (!splitAmount[1].equals("0")) {
                            if (configInfo.I20 == 1) {
                                // The sundry goes to the end of the list, so its serial number is
                                // one past the current count, starting from 1.
                                tInfo.SerialNo = taxInfo.size() + 1;
                                tInfo.Code = configInfo.L12;
                                tInfo.BillSundryName = getSundryName((int) configInfo.L12);
                                tInfo.TaxNature = 1;
                                // Example: for a grand total of "123.40" with I20 = 1, this adds 1
                                // - 0.40 = 0.60 under code L12.
                                tInfo.Amount = 1 - Utility.parseDouble("0." + splitAmount[1]);
                            } else if (configInfo.I20 == 2) {
                                tInfo.SerialNo = taxInfo.size() + 1;
                                tInfo.Code = configInfo.L11;
                                tInfo.TaxNature = 0;
                                tInfo.BillSundryName = getSundryName((int) configInfo.L11);
                                // Example: for "123.40" with I20 = 2, this adds 0.40 under code
                                // L11.
                                tInfo.Amount = Utility.parseDouble("0." + splitAmount[1]);
                            } else if (configInfo.I20 == 3) {
                                // Example: with amountDecimals = 2, numberOfDigits is 1, the loop
                                // appends two zeros and the reference text is ".500", so the
                                // fraction is compared against one half.
                                int numberOfDigits = String.valueOf(amountDecimals).length();
                                StringBuilder stringZeros = new StringBuilder();

                                for (int i = 0; i <= numberOfDigits; i++) {
                                    stringZeros.append(0);
                                }

                                double remainderDivide = Utility.parseDouble("." + splitAmount[1]);
                                double ref = Utility.parseDouble(".5" + stringZeros);
                                // Example: for "123.40" the fraction 0.40 is below 0.5, so the L11
                                // sundry of 0.40 is added with TaxNature 0; for "123.60" the L12
                                // sundry of 0.40 (1 - 0.60) is added with TaxNature 1.
                                if (remainderDivide >= ref) {
                                    tInfo.SerialNo = taxInfo.size() + 1;
                                    tInfo.Code = configInfo.L12;
                                    tInfo.TaxNature = 1;
                                    tInfo.BillSundryName = getSundryName((int) configInfo.L12);
                                    tInfo.Amount = 1 - Utility.parseDouble("0." + splitAmount[1]);
                                } else {
                                    tInfo.SerialNo = taxInfo.size() + 1;
                                    tInfo.Code = configInfo.L11;
                                    tInfo.TaxNature = 0;
                                    tInfo.BillSundryName = getSundryName((int) configInfo.L11);
                                    tInfo.Amount = Utility.parseDouble("0." + splitAmount[1]);
                                }
                            }
                        }

                        // tInfo is built on every save but kept only if a branch above gave it a
                        // nonzero code; an I20 outside 1 to 3, or a zero L11 or L12 code, leaves
                        // the sundry list unchanged.
                        if (tInfo.Code != 0) {
                            taxInfo.add(tInfo);

                            populateTaxList();

                            // The tax total is recomputed after the sundry joins the list, so the
                            // grand total adjusted next includes it.
                            taxTotal.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, adjustTaxTotal()));
                        }
                    }
                    // This order keeps the sundry added above in place before the grand total is
                    // adjusted and the voucher saved.
                    adjustGrandTotal();
                    saveVoucher();
                    return true;
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }

        // Menu items other than save, and a save that threw, fall through to the base class.
        return super.onOptionsItemSelected(item);
    }

    private String getSundryName(int code) {
        EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        return bal.getSundryName(code, companyInfo.SID);
    }

    View.OnClickListener btnAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                openItemPopup();
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    //region Events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_add_sale_quotation_voucher_screen, true, true);
            super.loadAds(findViewById(R.id.adContainer), R.string.add_sale_order_voucher_ad_unit_id, AdSize.SMART_BANNER);

            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(this);
            tabHost.setup();

            TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("Header");
            tabSpec1.setIndicator("Header");
            tabSpec1.setContent(R.id.header_tab);

            TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Item");
            tabSpec2.setIndicator("Item");
            tabSpec2.setContent(R.id.item_tab);

            TabHost.TabSpec tabSpec3 = tabHost.newTabSpec("Sundries");
            tabSpec3.setIndicator("Sundries");
            tabSpec3.setContent(R.id.tax_tab);

            tabHost.addTab(tabSpec1);
            tabHost.addTab(tabSpec2);
            tabHost.addTab(tabSpec3);

            dtpDate = (DateTimePickerEx) findViewById(R.id.dtpDate);

            txtNumber = (EditTextEx) findViewById(R.id.txtNumber);

            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);

            ddlSeries = (DropDownListEx) findViewById(R.id.ddlSeries);

            ddlParty = (DropDownListEx) findViewById(R.id.ddlParty);
            ddlParty.setOnItemClickListener(ddlPartyClickListener);

            lblOutstanding = (TextView) findViewById(R.id.lblOutstanding);

            pnlSaleType = (RelativeLayout) findViewById(R.id.pnlSaleType);

            ddlSaleType = (DropDownListEx) findViewById(R.id.ddlSaleType);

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
            lblCount = (TextView) findViewById(R.id.lblCount);
            lblGrandTotal = (TextView) findViewById(R.id.lblGrandTotal);

            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        try {
            // Index 1 is the Item tab because of the addTab order below; header values are kept
            // whenever the user moves to items, and reordering the tabs changes which tab triggers
            // this.
            if (tabHost.getCurrentTab() == 1) {
                preserveHeader();
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }
    //endregion

    //region Data Loading
    private void loadData() throws Exception {
        bal = new MobileSaleQuotationVoucher(this);

        // The voucher is set up before companies load, because loadSeries reads voucherInfo.Type.
        initializeVoucher();

        loadCompanies(cache.getUserId());
    }

    private void loadCompanies(long userId) throws Exception {
        // This local shadows the field bal, so destroying it here leaves the voucher object in the
        // field untouched.
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> listObject;

        try {
            bal = new MobileCompanyFull(this);

            listObject = bal.listCompany(userId);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        // A null result becomes an empty list so the placeholder row at index 0 is still added.
        if (listObject == null) {
            listObject = new ArrayList<>();
        }

        listObject.add(0, (EMobileCompanyFull) getDefaultCompanyDataObject());

        ArrayAdapterEx<EMobileCompanyFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, listObject,
                null);
        ddlCompany.setAdapter(adapter, listObject);

        // Index 0 is always the placeholder, so a size of 2 means exactly one real company, which
        // is selected at once.
        if (listObject.size() == 2) {
            ddlCompany.setSelectedItem(1);
        } else {
            // Otherwise the last saved company is restored; a stored value that is not a number
            // makes parseLong throw to the caller.
            long sid = Long.parseLong(super.getPreference("SaleQuotationCompany", "0"));

            int position = super.getCompanyPosition(listObject, sid);

            // A company not found in the list leaves the placeholder selected.
            if (position >= 0) {
                ddlCompany.setSelectedItem(position);
            }
        }
    }

    private void loadSeries(long sid, long userId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> listObject;

        try {
            bal = new MobileMasterFull(this);

            listObject = bal.listSeries(sid, userId, voucherInfo.Type);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        if (listObject == null) {
            listObject = new ArrayList<>();
        }

        listObject.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, listObject,
                null);
        ddlSeries.setAdapter(adapter, listObject);

        // As with companies, a single real series is selected, otherwise the saved series for this
        // user is restored when it is still listed.
        if (listObject.size() == 2) {
            ddlSeries.setSelectedItem(1);
        } else {
            long code = Long.parseLong(super.getPreference(userId, "SaleQuotationSeries", "0"));

            int position = super.getMasterPosition(listObject, code);

            if (position >= 0) {
                ddlSeries.setSelectedItem(position);
            }
        }
    }

    private void loadDate(long sid, long seriesId) throws Exception {
        // Only a positive series code fills the date; any other code clears it.
        if (seriesId > 0) {
            dtpDate.setDate();
        } else {
            dtpDate.setText("");
        }
    }

    private void loadNumber(long userId, long code) throws Exception {
        // Only a positive series code gets a generated number; any other code clears the field.
        if (code > 0) {
            txtNumber.setText(Utility.getUniqueVoucherNumber(userId));
        } else {
            txtNumber.setText("");
        }
    }

    private void loadParties(long sid, long userId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> listObject;

        try {
            bal = new MobileMasterFull(this);

            listObject = bal.listPartyAccounts(sid, userId);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        if (listObject == null) {
            listObject = new ArrayList<>();
        }

        listObject.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, listObject,
                "Alias");
        ddlParty.setAdapter(adapter, listObject);

        // Parties are never restored from preferences; only a sole party is selected.
        if (listObject.size() == 2) {
            ddlParty.setSelectedItem(1);
        }
    }

    private void loadSaleTypes(long sid, long userId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> listObject;

        try {
            bal = new MobileMasterFull(this);

            listObject = bal.listSaleTypes(sid, userId);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        if (listObject == null) {
            listObject = new ArrayList<>();
        }

        listObject.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, listObject,
                null);
        ddlSaleType.setAdapter(adapter, listObject);

        if (listObject.size() == 2) {
            ddlSaleType.setSelectedItem(1);
        } else {
            long code = Long.parseLong(super.getPreference(userId, "SaleQuotationSaleType", "0"));

            int position = super.getMasterPosition(listObject, code);

            if (position >= 0) {
                ddlSaleType.setSelectedItem(position);
            }
        }
    }

    private void loadGodowns(long sid, long userId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> listObject;

        try {
            bal = new MobileMasterFull(this);

            listObject = bal.listGodowns(sid, userId);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        if (listObject == null) {
            listObject = new ArrayList<>();
        }

        listObject.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, listObject,
                null);
        ddlGodown.setAdapter(adapter, listObject);

        if (listObject.size() == 2) {
            ddlGodown.setSelectedItem(1);
        } else {
            long code = Long.parseLong(super.getPreference(userId, "SaleQuotationGodown", "0"));

            int position = super.getMasterPosition(listObject, code);

            if (position >= 0) {
                ddlGodown.setSelectedItem(position);
            }
        }
    }

    private void loadItemGroups(long sid, long userId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> listObject;

        try {
            bal = new MobileMasterFull(this);

            listObject = bal.listItemGroups(sid, userId);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        if (listObject == null) {
            listObject = new ArrayList<>();
        }

        EMobileMasterFull MasterObject = getDefaultMasterDataObject();
        // The placeholder row reads "All" for a positive user id and is blank otherwise.
        MasterObject.Name = userId > 0 ? "All" : "";

        listObject.add(0, MasterObject);

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, listObject,
                "Alias");

        ddlItemGroup.setAdapter(adapter, listObject);

        // Always true because of the placeholder, so the group list starts on the placeholder row.
        if (listObject.size() > 0) {
            ddlItemGroup.setSelectedItem(0);
        }
    }

    private void loadItems(long sid, long userId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> listObject;

        try {
            EMobileMasterFull itemGroup = (EMobileMasterFull) ddlItemGroup.getSelectedItem();

            bal = new MobileMasterFull(this);

            if (itemGroup != null) {
                // A positive group code filters items to that group; any other code, or no
                // selection, lists all items.
                if (itemGroup.Code > 0)
                    listObject = bal.listItems(sid, userId, itemGroup.Code);
                else
                    listObject = bal.listItems(sid, userId);
            } else {
                listObject = bal.listItems(sid, userId);
            }
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        if (listObject == null) {
            listObject = new ArrayList<>();
        }

        listObject.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, listObject,
                "Alias");
        ddlItem.setAdapter(adapter, listObject);

        if (listObject.size() == 2) {
            ddlItem.setSelectedItem(1);
        }
    }

    private void loadUnits(long sid, long userId, long itemId, boolean isSecondUnitAllowed) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> listObject;

        try {
            bal = new MobileMasterFull(this);

            listObject = bal.listUnits(sid, userId, itemId, isSecondUnitAllowed);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        if (listObject == null) {
            listObject = new ArrayList<>();
        }

        listObject.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, listObject,
                null);
        ddlUnit.setAdapter(adapter, listObject);

        // Unlike the other lists, any real unit counts: the first one is selected whenever at
        // least one exists, unless the user has the stop-defaulting permission.
        if (!userPermissions.hasStopUnitDefaultingPermission(cache.getUserId()) && (ddlUnit.getCount() > 1)) {
            ddlUnit.setSelectedItem(1);
        }
    }

    //endregion
}
