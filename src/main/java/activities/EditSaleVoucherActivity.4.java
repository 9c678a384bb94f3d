package activities;

import aloof.peddle.R;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobileParameter;
import business.MobileSaleVoucher;

import com.google.android.gms.ads.AdSize;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import controls.ListViewEx;
import controls.SignatureView;
import entities.EMobileCompanyFull;
import entities.EMobileMasterFull;
import entities.EMobileParameter;
import entities.EMobileSalesVoucher;
import java.util.ArrayList;
import java.util.List;
import utilities.LogHelper;

/**
 * Header, item and sundries tabs sit at fixed indexes 0 to 2. Any tab that is added is always
 * added after them, so onTabChanged can treat index 0 as the header.
 */
public class EditSaleVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    TabHost tabHost;
    DateTimePickerEx dtpDate;
    EditTextEx txtNumber;
    DropDownListEx ddlCompany, ddlSeries, ddlParty, ddlSaleType, ddlGodown, ddlItemGroup, ddlItem, ddlUnit;
    TextView lblOutstanding;
    EditText txtNarration;
    RelativeLayout pnlSaleType, pnlGodown;
    ListViewEx lstItems, lstTaxes;
    ImageView btnAdd, btnAddTax;
    TextView itemTotal, taxTotal;
    CheckBox chkIgnoreSignature;
    TextView lblCount, lblGrandTotal, lblClearSignature;
    SignatureView svSignature;

    MobileSaleVoucher bal;
    EMobileSalesVoucher voucherInfo;

    /**
     * Click handlers log and show failures instead of letting an exception escape into the UI
     * callback.
     */
    View.OnClickListener lblClearSignClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                svSignature.clearSignature();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    View.OnClickListener btnAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                openItemPopup();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Any failure during setup is logged and shown, and the activity is left as far as it got,
     * with the fields after the failing step still null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_edit_sale_voucher_screen, true);
            super.loadAds(findViewById(R.id.adContainer), R.string.edit_sale_voucher_ad_unit_id, AdSize.SMART_BANNER);

            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(this);
            tabHost.setup();

            TabHost.TabSpec headerSpec = tabHost.newTabSpec("Header");
            headerSpec.setIndicator("Header");
            headerSpec.setContent(R.id.header_tab);

            TabHost.TabSpec itemSpec = tabHost.newTabSpec("Item");
            itemSpec.setIndicator("Item");
            itemSpec.setContent(R.id.item_tab);

            TabHost.TabSpec taxSpec = tabHost.newTabSpec("Sundries");
            taxSpec.setIndicator("Sundries");
            taxSpec.setContent(R.id.tax_tab);

            TabHost.TabSpec signatureSpec = tabHost.newTabSpec("Signature");
            signatureSpec.setIndicator("Signature");
            signatureSpec.setContent(R.id.signature_tab);

            // Keep the header as the first tab. onTabChanged compares against index 0, so
            // reordering these calls would make it save the header at the wrong times.
            tabHost.addTab(headerSpec);
            tabHost.addTab(itemSpec);
            tabHost.addTab(taxSpec);
            // signature tab is shown only when signature entry is enforced for the user
            if (userPermissions.hasEnforceSignatureEntryPermission(cache.getUserId()))
                tabHost.addTab(signatureSpec);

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
            chkIgnoreSignature = (CheckBox) findViewById(R.id.chkIgnoreSignature);
            chkIgnoreSignature.setOnCheckedChangeListener(chkIgnoreSignCheckedListener);
            lblClearSignature = (TextView) findViewById(R.id.lblClearSignature);
            lblClearSignature.setOnClickListener(lblClearSignClickListener);
            svSignature = (SignatureView) findViewById(R.id.svSignature);
            lblCount = (TextView) findViewById(R.id.lblCount);
            lblGrandTotal = (TextView) findViewById(R.id.lblGrandTotal);

            // Runs last because every loader writes into the views looked up above.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * initializeVoucher must run before the loaders, which read voucherInfo (CompanyID, Type and
     * the master codes) to preselect entries.
     */
    private void loadData() throws Exception {
        bal = new MobileSaleVoucher(this);
        initializeVoucher();
        loadCompanies(cache.getUserId());
        // The company is fixed once the voucher is loaded and cannot be switched from this screen.
        ddlCompany.setEnabled(false);
        // Saves the header as first loaded, so a later tab change has a baseline even if the user
        // never opens the header tab.
        preserveHeader();
    }

    @Override
    public void onTabChanged(String tabId) {
        try {
            // keep the header values when leaving the header tab
            if (tabHost.getCurrentTab() != 0)
                preserveHeader();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * The local bal shadows the voucher field, so the field is left untouched. The helper is
     * destroyed even when the lookup throws.
     */
    private EMobileCompanyFull getCompany(long companyId) throws Exception {
        EMobileCompanyFull company;
        MobileCompanyFull bal = null;
        try {
            bal = new MobileCompanyFull(this);
            company = bal.getCompany(cache.getUserId(), companyId);
        } finally {
            if (bal != null)
                bal.destroy();
        }
        return company;
    }

    private void loadCompanies(long userId) throws Exception {
        List<EMobileCompanyFull> companies;
        MobileCompanyFull bal = null;
        try {
            bal = new MobileCompanyFull(this);
            companies = bal.listCompany(userId);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        // A null result is treated as an empty list, so the dropdown always holds at least the
        // placeholder.
        if (companies == null)
            companies = new ArrayList<EMobileCompanyFull>();

        EMobileCompanyFull defaultCompanyInfo = getDefaultCompanyDataObject();
        // The placeholder takes position 0, so real companies start at position 1. For example,
        // two companies give a list of three.
        companies.add(0, defaultCompanyInfo);

        ArrayAdapterEx<EMobileCompanyFull> companyAdapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, companies, null);
        ddlCompany.setAdapter(companyAdapter, companies);
        // A negative position means the voucher's company is not in the list, and the current
        // selection is kept.
        int pos = super.getCompanyPosition(companies, voucherInfo.CompanyID);
        if (pos >= 0)
            ddlCompany.setSelectedItem(pos);
    }

    private void loadSeries(long userId, long companyId) throws Exception {
        List<EMobileMasterFull> seriesList;
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            // The series list is narrowed by the voucher type, so voucherInfo must already be set.
            seriesList = bal.listSeries(userId, companyId, voucherInfo.Type);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (seriesList == null)
            seriesList = new ArrayList<EMobileMasterFull>();

        EMobileMasterFull defaultMasterInfo = getDefaultMasterDataObject();
        seriesList.add(0, defaultMasterInfo);

        ArrayAdapterEx<EMobileMasterFull> seriesAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, seriesList, null);
        ddlSeries.setAdapter(seriesAdapter, seriesList);
        int pos = super.getMasterPosition(seriesList, voucherInfo.SeriesCode);
        if (pos >= 0)
            ddlSeries.setSelectedItem(pos);
    }

    private void loadDate(long companyId, long voucherId) throws Exception {
        // Only a voucher id above zero counts as existing. Zero or less clears the field for a new
        // entry.
        if (voucherId > 0)
            dtpDate.setDateString(voucherInfo.DateString);
        else
            dtpDate.setText("");
    }

    /**
     * Only a voucher id above zero counts as existing. Zero or less clears the field for a new
     * entry.
     */
    private void loadNumber(long companyId, long voucherId) throws Exception {
        if (voucherId > 0)
            txtNumber.setText(voucherInfo.Number);
        else
            txtNumber.setText("");
    }

    private void loadParties(long userId, long companyId) throws Exception {
        List<EMobileMasterFull> parties;
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            parties = bal.listPartyAccounts(userId, companyId);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (parties == null)
            parties = new ArrayList<EMobileMasterFull>();

        EMobileMasterFull defaultMasterInfo = getDefaultMasterDataObject();
        parties.add(0, defaultMasterInfo);

        // Unlike series, sale types and godowns, parties are given "Alias" as the adapter's last
        // argument.
        ArrayAdapterEx<EMobileMasterFull> partyAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, parties, "Alias");
        ddlParty.setAdapter(partyAdapter, parties);
        int pos = super.getMasterPosition(parties, voucherInfo.PartyCode);
        if (pos >= 0)
            ddlParty.setSelectedItem(pos);
    }

    private void loadSaleTypes(long userId, long companyId) throws Exception {
        List<EMobileMasterFull> saleTypes;
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            saleTypes = bal.listSaleTypes(userId, companyId);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (saleTypes == null)
            saleTypes = new ArrayList<EMobileMasterFull>();

        EMobileMasterFull defaultMasterInfo = getDefaultMasterDataObject();
        saleTypes.add(0, defaultMasterInfo);

        ArrayAdapterEx<EMobileMasterFull> typeAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, saleTypes, null);
        ddlSaleType.setAdapter(typeAdapter, saleTypes);
        int pos = super.getMasterPosition(saleTypes, voucherInfo.SaleTypeCode);
        if (pos >= 0)
            ddlSaleType.setSelectedItem(pos);
    }

    private void loadGodowns(long userId, long companyId) throws Exception {
        List<EMobileMasterFull> godowns;
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            godowns = bal.listGodowns(userId, companyId);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (godowns == null)
            godowns = new ArrayList<EMobileMasterFull>();

        EMobileMasterFull defaultMasterInfo = getDefaultMasterDataObject();
        godowns.add(0, defaultMasterInfo);

        ArrayAdapterEx<EMobileMasterFull> godownAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, godowns, null);
        ddlGodown.setAdapter(godownAdapter, godowns);
        int pos = super.getMasterPosition(godowns, voucherInfo.GodownCode);
        if (pos >= 0)
            ddlGodown.setSelectedItem(pos);
    }

    private void loadItemGroups(long userId, long companyId) throws Exception {
        List<EMobileMasterFull> groups;
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            groups = bal.listItemGroups(userId, companyId);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (groups == null)
            groups = new ArrayList<EMobileMasterFull>();

        EMobileMasterFull defaultMasterInfo = getDefaultMasterDataObject();
        // With a company chosen, the placeholder reads "All" and means no group filter. Without a
        // company it stays blank.
        defaultMasterInfo.Name = companyId > 0 ? "All" : "";
        groups.add(0, defaultMasterInfo);

        ArrayAdapterEx<EMobileMasterFull> groupAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, groups, "Alias");
        ddlItemGroup.setAdapter(groupAdapter, groups);
        // The placeholder is always present here, so this always resets the group to position 0.
        if (groups.size() > 0)
            ddlItemGroup.setSelectedItem(0);
    }

    private void loadItems(long userId, long companyId) throws Exception {
        List<EMobileMasterFull> items;
        MobileMasterFull bal = null;
        try {
            EMobileMasterFull selectedGroupInfo = (EMobileMasterFull) ddlItemGroup.getSelectedItem();
            bal = new MobileMasterFull(this);
            // Only a selected group with a code above zero narrows the items. A null selection or
            // a code of zero or less lists every item of the company.
            if (selectedGroupInfo != null && selectedGroupInfo.Code > 0)
                items = bal.listItems(userId, companyId, selectedGroupInfo.Code);
            else
                items = bal.listItems(userId, companyId);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (items == null)
            items = new ArrayList<EMobileMasterFull>();

        EMobileMasterFull defaultMasterInfo = getDefaultMasterDataObject();
        items.add(0, defaultMasterInfo);

        ArrayAdapterEx<EMobileMasterFull> itemAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, items, "Alias");
        ddlItem.setAdapter(itemAdapter, items);
        // auto-select when there is exactly one real item
        if (items.size() == 2)
            ddlItem.setSelectedItem(1);
    }

    private void loadUnits(long userId, long companyId, long itemId, boolean ignoreDefaulting) throws Exception {
        List<EMobileMasterFull> list;
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            list = bal.listUnits(userId, companyId, itemId, ignoreDefaulting);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (list == null)
            list = new ArrayList<EMobileMasterFull>();

        EMobileMasterFull defaultMasterInfo = getDefaultMasterDataObject();
        list.add(0, defaultMasterInfo);

        ArrayAdapterEx<EMobileMasterFull> unitAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, list, null);
        ddlUnit.setAdapter(unitAdapter, list);

        // Under this permission the unit is left on the placeholder, so the user must pick one.
        if (userPermissions.hasStopUnitDefaultingPermission(cache.getUserId()))
            return;

        // A count above 1 means at least one real unit follows the placeholder, and the first of
        // them is chosen.
        if (ddlUnit.getCount() > 1)
            ddlUnit.setSelectedItem(1);
    }

    /**
     * The helper is released in finally, whether or not the check throws.
     */
    private boolean isParameterExists(long userId, long companyId, long voucherId) throws Exception {
        boolean isRequired;
        MobileParameter bal = null;
        try {
            bal = new MobileParameter(this);
            isRequired = bal.isParameterExists(userId, companyId, voucherId);
        } finally {
            if (bal != null)
                bal.destroy();
        }
        return isRequired;
    }

    /**
     * The result is returned as is. Unlike the dropdown loaders, a null list is not replaced with
     * an empty one, so callers must handle null.
     */
    private List<EMobileParameter> loadParameters(long userId, long companyId, long voucherId) throws Exception {
        List<EMobileParameter> list;
        MobileParameter bal = null;
        try {
            bal = new MobileParameter(this);
            list = bal.listParameter(userId, companyId, voucherId);
        } finally {
            if (bal != null)
                bal.destroy();
        }
        return list;
    }

}
