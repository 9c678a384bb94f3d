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
import business.MobileSaleQuotationVoucher;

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
import entities.EMobileSaleQuotationVoucher;
import java.util.ArrayList;
import java.util.List;
import utilities.LogHelper;

/**
 * Screen for editing a sale quotation voucher, split into Header, Item, Sundries and optional
 * Signature tabs.
 */
public class EditSaleQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener{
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
    DropDownListEx ddlItemGroup;
    DropDownListEx ddlItem;
    DropDownListEx ddlUnit;
    EditText txtNarration;
    ListViewEx lstItems;
    ImageView btnAdd;
    ListViewEx lstTaxes;
    ImageView btnAddTax;
    TextView itemTotal;
    TextView taxTotal;
    CheckBox chkIgnoreSignature;
    TextView lblClearSignature;
    SignatureView svSignature;
    TextView lblCount;
    TextView lblGrandTotal;
    MobileSaleQuotationVoucher bal;
    EMobileSaleQuotationVoucher voucherInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_edit_sale_quotation_voucher_screen, true);
            super.loadAds(findViewById(R.id.adContainer), R.string.edit_sale_order_voucher_ad_unit_id, AdSize.SMART_BANNER);
            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(this);
            // setup() has to run before any addTab call, because this TabHost comes from
            // findViewById rather than a TabActivity.
            tabHost.setup();
            TabHost.TabSpec headerTabSpec = tabHost.newTabSpec("Header");
            headerTabSpec.setIndicator("Header");
            headerTabSpec.setContent(R.id.header_tab);
            TabHost.TabSpec itemTabSpec = tabHost.newTabSpec("Item");
            itemTabSpec.setIndicator("Item");
            itemTabSpec.setContent(R.id.item_tab);
            TabHost.TabSpec sundriesTabSpec = tabHost.newTabSpec("Sundries");
            sundriesTabSpec.setIndicator("Sundries");
            sundriesTabSpec.setContent(R.id.tax_tab);
            TabHost.TabSpec signatureTabSpec = tabHost.newTabSpec("Signature");
            signatureTabSpec.setIndicator("Signature");
            signatureTabSpec.setContent(R.id.signature_tab);
            tabHost.addTab(headerTabSpec);
            tabHost.addTab(itemTabSpec);
            tabHost.addTab(sundriesTabSpec);
            // The signature tab exists only for users with the enforce-signature permission.
            // Otherwise there are just three tabs, and index 3 is never reached.
            if(userPermissions.hasEnforceSignatureEntryPermission(cache.getUserId()))
                tabHost.addTab(signatureTabSpec);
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
            // Loading runs last, after every view field above has been looked up and its listener
            // attached.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        this.bal = new MobileSaleQuotationVoucher(this);
        // This must run before loadCompanies, which reads voucherInfo.CompanyID to preselect the
        // company.
        initializeVoucher();
        loadCompanies(cache.getUserId());
        // The company stays fixed once loaded, so the lists tied to it are not reloaded under the
        // voucher.
        ddlCompany.setEnabled(false);
        preserveHeader();
    }

    @Override
    public void onTabChanged(String tabId) {
        try {
            // Index 0 is the Header tab, so the header is captured whenever the user moves to the
            // Item, Sundries or Signature tab.
            if (tabHost.getCurrentTab() != 0)
                preserveHeader();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * The helper is destroyed in finally, whether the lookup succeeds or throws. The exception is
     * rethrown unchanged to the caller.
     */
    private EMobileCompanyFull getCompany(long id) throws Exception {
        MobileCompanyFull bal = null;
        EMobileCompanyFull obj = null;
        try {
            bal = new MobileCompanyFull(this);
            obj = bal.getCompany(cache.getUserId(), id);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        return obj;
    }

    private void loadCompanies(long userId) throws Exception {
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> list = null;
        try {
            bal = new MobileCompanyFull(this);
            list = bal.listCompany(userId);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        // A null result is treated as an empty list, so the dropdown always holds at least the
        // placeholder.
        if (list == null) list = new ArrayList<>();
        // The placeholder takes index 0, so real companies start at index 1 and positions are
        // looked up in this shifted list.
        list.add(0, getDefaultCompanyDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, null);
        ddlCompany.setAdapter(adapter, list);
        // A negative position means the voucher's company is not in the list, and the selection is
        // left unchanged.
        final int position = super.getCompanyPosition(list, voucherInfo.CompanyID);
        if (position >= 0)
            ddlCompany.setSelectedItem(position);
    }

    private void loadSeries(long companyID, long employeeID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> list = null;
        try {
            bal = new MobileMasterFull(this);
            // Series are filtered by the voucher's Type as well as company and employee.
            list = bal.listSeries(companyID, employeeID, voucherInfo.Type);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        if (list == null) list = new ArrayList<>();
        list.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, null);
        ddlSeries.setAdapter(adapter, list);
        final int position = super.getMasterPosition(list, voucherInfo.SeriesCode);
        if (position >= 0) ddlSeries.setSelectedItem(position);
    }

    private void loadDate(long companyId, long voucherID) throws Exception {
        // A positive id means an existing voucher whose stored date is shown. Zero or less gives a
        // blank date.
        if (voucherID > 0) dtpDate.setDateString(voucherInfo.DateString);
        else dtpDate.setText("");
    }

    private void loadNumber(long companyId, long voucherID) throws Exception {
        // As with the date, only an existing voucher (id greater than 0) has its number filled in.
        if (voucherID > 0) txtNumber.setText(voucherInfo.Number);
        else txtNumber.setText("");
    }

    private void loadParties(long companyID, long employeeID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> list = null;
        try {
            bal = new MobileMasterFull(this);
            list = bal.listPartyAccounts(companyID, employeeID);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        if (list == null) list = new ArrayList<>();
        list.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, "Alias");
        ddlParty.setAdapter(adapter, list);
        // The party is preselected by the voucher's PartyCode. A code not in the list leaves the
        // placeholder as it was.
        final int position = super.getMasterPosition(list, voucherInfo.PartyCode);
        if (position >= 0)
            ddlParty.setSelectedItem(position);
    }

    private void loadSaleTypes(long companyID, long employeeID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> list = null;
        try {
            bal = new MobileMasterFull(this);
            list = bal.listSaleTypes(companyID, employeeID);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        if (list == null) list = new ArrayList<>();
        list.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, null);
        ddlSaleType.setAdapter(adapter, list);
        final int position = super.getMasterPosition(list, voucherInfo.SaleTypeCode);
        if (position >= 0)
            ddlSaleType.setSelectedItem(position);
    }

    private void loadGodowns(long companyID, long employeeID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> list = null;
        try {
            bal = new MobileMasterFull(this);
            list = bal.listGodowns(companyID, employeeID);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        if (list == null) list = new ArrayList<>();
        list.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, null);
        ddlGodown.setAdapter(adapter, list);
        final int position = super.getMasterPosition(list, voucherInfo.GodownCode);
        if (position >= 0)
            ddlGodown.setSelectedItem(position);
    }

    private void loadItemGroups(long companyId, long allFlag) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> list = null;
        try {
            bal = new MobileMasterFull(this);
            list = bal.listItemGroups(companyId, allFlag);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        if (list == null) list = new ArrayList<>();
        // The leading placeholder entry reads "All" when the second argument is positive
        EMobileMasterFull obj = getDefaultMasterDataObject();
        obj.Name = allFlag > 0 ? "All" : "";
        list.add(0, obj);
        ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, "Alias");
        ddlItemGroup.setAdapter(adapter, list);
        // Item groups always reset to the leading placeholder rather than a stored group.
        if (list.size() > 0) ddlItemGroup.setSelectedItem(0);
    }

    private void loadItems(long companyID, long employeeID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> list = null;
        try {
            EMobileMasterFull obj = (EMobileMasterFull) ddlItemGroup.getSelectedItem();
            bal = new MobileMasterFull(this);
            // Only a selected group with a positive Code narrows the items. No selection, or a
            // Code of zero or less, lists items from every group.
            if (obj != null && obj.Code > 0)
                list = bal.listItems(companyID, employeeID, obj.Code);
            else
                list = bal.listItems(companyID, employeeID);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        if (list == null) list = new ArrayList<>();
        list.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, "Alias");
        ddlItem.setAdapter(adapter, list);
        // A size of 2 means exactly one real item after the placeholder, so it is picked
        // automatically. With 0 or 2+ real items nothing is selected.
        if (list.size() == 2) ddlItem.setSelectedItem(1);
    }

    private void loadUnits(long companyID, long employeeID, long itemID, boolean ignorePopup) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> list = null;
        try {
            bal = new MobileMasterFull(this);
            list = bal.listUnits(companyID, employeeID, itemID, ignorePopup);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        if (list == null) list = new ArrayList<>();
        list.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, null);
        ddlUnit.setAdapter(adapter, list);
        // The first real unit (index 1) is preselected unless the user has the
        // stop-unit-defaulting permission. A count of 1 means only the placeholder exists, so
        // nothing is selected.
        if (!userPermissions.hasStopUnitDefaultingPermission(cache.getUserId()) && ddlUnit.getCount() > 1)
            ddlUnit.setSelectedItem(1);
    }

    /**
     * Opens and destroys its own MobileParameter for each check. Errors propagate after cleanup.
     */
    private boolean isParameterExists(long userId, long seriesCode, long summaryCode) throws Exception {
        MobileParameter bal = null;
        boolean flag = false;
        try {
            bal = new MobileParameter(this);
            flag = bal.isParameterExists(userId, seriesCode, summaryCode);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        return flag;
    }

    /**
     * Unlike the dropdown loaders, this returns the result as given without replacing null with an
     * empty list, so callers must handle null.
     */
    private List<EMobileParameter> loadParameters(long userId, long seriesCode, long summaryCode) throws Exception {
        MobileParameter bal = null;
        List<EMobileParameter> list = null;
        try {
            bal = new MobileParameter(this);
            list = bal.listParameter(userId, seriesCode, summaryCode);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        return list;
    }

    /**
     * The add button opens the item popup. Any failure is logged and shown rather than closing the
     * screen.
     */
    View.OnClickListener btnAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                openItemPopup();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
}
