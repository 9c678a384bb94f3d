package activities;

import aloof.peddle.R;
import android.os.Bundle;
import android.view.View;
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
import entities.EMobileCompanyFull;
import entities.EMobileMasterFull;
import entities.EMobileParameter;
import entities.EMobileSalesVoucher;
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

/**
 * Screen for entering a sale voucher across three tabs (Header, Item, Sundries). bal lives for the
 * whole activity; the other data objects are created and destroyed around each single query.
 */
public class AddSaleVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener
{
    MobileSaleVoucher bal;
    ImageView btnAdd;
    ImageView btnAddTax;
    DropDownListEx ddlCompany;
    DropDownListEx ddlGodown;
    DropDownListEx ddlItem;
    DropDownListEx ddlItemGroup;
    DropDownListEx ddlParty;
    DropDownListEx ddlSaleType;
    DropDownListEx ddlSeries;
    DropDownListEx ddlUnit;
    DateTimePickerEx dtpDate;
    TextView itemTotal;
    TextView lblCount;
    TextView lblGrandTotal;
    TextView lblOutstanding;
    ListViewEx lstItems;
    ListViewEx lstTaxes;
    RelativeLayout pnlGodown;
    RelativeLayout pnlSaleType;
    TabHost tabHost;
    TextView taxTotal;
    EditText txtNarration;
    EditTextEx txtNumber;
    EMobileSalesVoucher voucherInfo;

    View.OnClickListener btnAddClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Errors from opening the popup are logged and shown in a message box rather than left
            // to escape the click handler.
            try
            {
                AddSaleVoucherActivity.this.openItemPopup();
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                AddSaleVoucherActivity.this.showMessageBox(ex.getMessage());
            }
        }
    };

    private String getSundryName(int sundryCode)
    {
        // This assumes a company is selected. A null selection would throw on company.SID.
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        return bal.getSundryName(sundryCode, company.SID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Any failure while building the screen or loading data ends up here. The user sees the
        // message and the activity stays open with whatever was loaded.
        try
        {
            super.onCreate(savedInstanceState, R.layout.inv_add_sale_voucher_screen, true, true);
            super.loadAds(findViewById(R.id.adContainer), R.string.add_sale_voucher_ad_unit_id, AdSize.SMART_BANNER);

            tabHost = (TabHost)findViewById(R.id.tabHost);
            // The listener is attached before setup and addTab, so it can also run while the tabs
            // are being built. At that point the current tab is 0 and nothing is saved.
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

            tabHost.addTab(headerSpec);
            tabHost.addTab(itemSpec);
            tabHost.addTab(taxSpec);

            dtpDate = (DateTimePickerEx)findViewById(R.id.dtpDate);
            txtNumber = (EditTextEx)findViewById(R.id.txtNumber);
            ddlCompany = (DropDownListEx)findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            ddlSeries = (DropDownListEx)findViewById(R.id.ddlSeries);
            ddlParty = (DropDownListEx)findViewById(R.id.ddlParty);
            ddlParty.setOnItemClickListener(ddlPartyClickListener);
            lblOutstanding = (TextView)findViewById(R.id.lblOutstanding);
            pnlSaleType = (RelativeLayout)findViewById(R.id.pnlSaleType);
            ddlSaleType = (DropDownListEx)findViewById(R.id.ddlSaleType);
            pnlGodown = (RelativeLayout)findViewById(R.id.pnlGodown);
            ddlGodown = (DropDownListEx)findViewById(R.id.ddlGodown);
            txtNarration = (EditText)findViewById(R.id.txtNarration);
            lstItems = (ListViewEx)findViewById(R.id.lstItems);
            btnAdd = (ImageView)findViewById(R.id.btnAdd);
            btnAdd.setOnClickListener(btnAddClickListener);
            lstTaxes = (ListViewEx)findViewById(R.id.lstTaxes);
            btnAddTax = (ImageView)findViewById(R.id.btnAddTax);
            btnAddTax.setOnClickListener(btnAddTaxClickListener);
            itemTotal = (TextView)findViewById(R.id.itemTotal);
            taxTotal = (TextView)findViewById(R.id.taxTotal);
            lblCount = (TextView)findViewById(R.id.lblCount);
            lblGrandTotal = (TextView)findViewById(R.id.lblGrandTotal);

            loadData();
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onTabChanged(String tabId)
    {
        try
        {
            int position = tabHost.getCurrentTab();

            // Index 1 is the Item tab, because tabs are added in the order Header, Item, Sundries.
            // Header values are saved when moving to items, so reordering the addTab calls changes
            // which tab triggers this.
            if (position == 1)
            {
                preserveHeader();
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception
    {
        bal = new MobileSaleVoucher(this);

        initializeVoucher();
        // initializeVoucher must run before anything loads series, because loadSeries reads
        // voucherInfo.Type.
        loadCompanies(cache.getUserId());
    }

    private void loadCompanies(long userId) throws Exception
    {
        MobileCompanyFull cBal = null;
        List<EMobileCompanyFull> companyList;
        ArrayAdapterEx<EMobileCompanyFull> companyAdapter;
        try
        {
            cBal = new MobileCompanyFull(this);
            companyList = cBal.listCompany(userId);
        }
        finally
        {
            // The null check covers a constructor that throws before cBal is assigned. destroy
            // still runs when listCompany throws.
            if (cBal != null) cBal.destroy();
        }

        if (companyList == null) companyList = new ArrayList<EMobileCompanyFull>();

        // Every dropdown list gets a placeholder at index 0, so real entries start at 1. A null
        // result from the query becomes an empty list first, so the placeholder is always present.
        companyList.add(0, getDefaultCompanyDataObject());
        companyAdapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, companyList, null);
        ddlCompany.setAdapter(companyAdapter, companyList);

        // A size of 2 means exactly one real company, for example [placeholder, Main], so it is
        // picked at once. Otherwise the last saved choice is restored.
        if (companyList.size() == 2)
        {
            ddlCompany.setSelectedItem(1);
        }
        else
        {
            long companyId;
            int position;

            // The stored preference is parsed as a long. A non-numeric value throws
            // NumberFormatException, which is logged and shown by the handler in onCreate.
            companyId = Long.parseLong(super.getPreference("SaleVoucherCompany", "0"));

            position = super.getCompanyPosition(companyList, companyId);

            // A saved id that is no longer in the list gives a negative position, and the current
            // selection is left as it is.
            if (position >= 0) ddlCompany.setSelectedItem(position);
        }
    }

    private void loadSeries(long companyId, long financialYearId) throws Exception
    {
        MobileMasterFull masterBal = null;
        List<EMobileMasterFull> seriesList;
        ArrayAdapterEx<EMobileMasterFull> seriesAdapter;

        try
        {
            masterBal = new MobileMasterFull(this);
            seriesList = masterBal.listSeries(companyId, financialYearId, voucherInfo.Type);
        }
        finally
        {
            if (masterBal != null) masterBal.destroy();
        }

        if (seriesList == null) seriesList = new ArrayList<EMobileMasterFull>();

        seriesList.add(0, getDefaultMasterDataObject());
        seriesAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, seriesList, null);
        ddlSeries.setAdapter(seriesAdapter, seriesList);

        if (seriesList.size() == 2)
        {
            ddlSeries.setSelectedItem(1);
        }
        else
        {
            long seriesId;
            int position;

            // Unlike the company, the saved series is keyed by financial year, so each year
            // remembers its own series.
            seriesId = Long.parseLong(super.getPreference(financialYearId, "SaleVoucherSeries", "0"));

            position = super.getMasterPosition(seriesList, seriesId);

            if (position >= 0) ddlSeries.setSelectedItem(position);
        }
    }

    private void loadDate(long masterId, long seriesId) throws Exception
    {
        // A date is filled in only once a real series (id > 0) is chosen. Otherwise the field is
        // cleared.
        if (seriesId > 0)
        {
            dtpDate.setDate();
        }
        else
        {
            dtpDate.setText("");
        }
    }

    private void loadNumber(long companyId, long seriesId) throws Exception
    {
        // The number comes from the company id and is only set for a real series. Otherwise the
        // field is blank.
        if (seriesId > 0)
        {
            txtNumber.setText(Utility.getUniqueVoucherNumber(companyId));
        }
        else
        {
            txtNumber.setText("");
        }
    }

    private void loadParties(long seriesId, long financialYearId) throws Exception
    {
        MobileMasterFull masterBal = null;
        List<EMobileMasterFull> partyList;
        ArrayAdapterEx<EMobileMasterFull> partyAdapter;

        try
        {
            masterBal = new MobileMasterFull(this);
            partyList = masterBal.listPartyAccounts(seriesId, financialYearId);
        }
        finally
        {
            if (masterBal != null) masterBal.destroy();
        }

        if (partyList == null) partyList = new ArrayList<EMobileMasterFull>();

        partyList.add(0, getDefaultMasterDataObject());
        partyAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, partyList, "Alias");
        ddlParty.setAdapter(partyAdapter, partyList);

        // Parties are only auto-picked when there is exactly one. No saved party is restored.
        if (partyList.size() == 2)
        {
            ddlParty.setSelectedItem(1);
        }
    }

    private void loadSaleTypes(long seriesId, long financialYearId) throws Exception
    {
        MobileMasterFull masterBal = null;
        List<EMobileMasterFull> saleTypeList;
        ArrayAdapterEx<EMobileMasterFull> saleTypeAdapter;

        try
        {
            masterBal = new MobileMasterFull(this);
            saleTypeList = masterBal.listSaleTypes(seriesId, financialYearId);
        }
        finally
        {
            if (masterBal != null) masterBal.destroy();
        }

        if (saleTypeList == null) saleTypeList = new ArrayList<EMobileMasterFull>();

        saleTypeList.add(0, getDefaultMasterDataObject());
        saleTypeAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, saleTypeList, null);
        ddlSaleType.setAdapter(saleTypeAdapter, saleTypeList);

        if (saleTypeList.size() == 2)
        {
            ddlSaleType.setSelectedItem(1);
        }
        else
        {
            long saleTypeId;
            int position;

            saleTypeId = Long.parseLong(super.getPreference(financialYearId, "SaleVoucherSaleType", "0"));

            position = super.getMasterPosition(saleTypeList, saleTypeId);

            if (position >= 0) ddlSaleType.setSelectedItem(position);
        }
    }

    private void loadGodowns(long seriesId, long financialYearId) throws Exception
    {
        MobileMasterFull masterBal = null;
        List<EMobileMasterFull> godownList;
        ArrayAdapterEx<EMobileMasterFull> godownAdapter;

        try
        {
            masterBal = new MobileMasterFull(this);
            godownList = masterBal.listGodowns(seriesId, financialYearId);
        }
        finally
        {
            if (masterBal != null) masterBal.destroy();
        }

        if (godownList == null) godownList = new ArrayList<EMobileMasterFull>();

        godownList.add(0, getDefaultMasterDataObject());
        godownAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, godownList, null);
        ddlGodown.setAdapter(godownAdapter, godownList);

        if (godownList.size() == 2)
        {
            ddlGodown.setSelectedItem(1);
        }
        else
        {
            long godownId;
            int position;

            godownId = Long.parseLong(super.getPreference(financialYearId, "SaleVoucherGodown", "0"));

            position = super.getMasterPosition(godownList, godownId);

            if (position >= 0) ddlGodown.setSelectedItem(position);
        }
    }

    private void loadItemGroups(long seriesId, long financialYearId) throws Exception
    {
        MobileMasterFull masterBal = null;
        List<EMobileMasterFull> itemGroupList;
        ArrayAdapterEx<EMobileMasterFull> itemGroupAdapter;

        try
        {
            masterBal = new MobileMasterFull(this);
            itemGroupList = masterBal.listItemGroups(seriesId, financialYearId);
        }
        finally
        {
            if (masterBal != null) masterBal.destroy();
        }

        if (itemGroupList == null) itemGroupList = new ArrayList<EMobileMasterFull>();

        // The group placeholder reads "All" only when a financial year is given, and blank
        // otherwise.
        EMobileMasterFull allItemGroup = getDefaultMasterDataObject();
        allItemGroup.Name = financialYearId > 0 ? "All" : "";
        itemGroupList.add(0, allItemGroup);
        itemGroupAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, itemGroupList, "Alias");
        ddlItemGroup.setAdapter(itemGroupAdapter, itemGroupList);

        // After the placeholder is added the list has at least one entry, so index 0 (the "All"
        // row) is always selected and items start unfiltered.
        if (itemGroupList.size() > 0)
        {
            ddlItemGroup.setSelectedItem(0);
        }
    }

    private void loadItems(long seriesId, long financialYearId) throws Exception
    {
        MobileMasterFull masterBal = null;
        List<EMobileMasterFull> itemList;
        ArrayAdapterEx<EMobileMasterFull> itemAdapter;

        try
        {
            EMobileMasterFull itemGroup = (EMobileMasterFull)ddlItemGroup.getSelectedItem();
            masterBal = new MobileMasterFull(this);

            // A missing group or a group whose Code is 0 or below lists every item. Only a
            // positive Code narrows the list to that group.
            if (itemGroup != null)
            {
                if (itemGroup.Code > 0)
                {
                    itemList = masterBal.listItems(seriesId, financialYearId, itemGroup.Code);
                }
                else
                {
                    itemList = masterBal.listItems(seriesId, financialYearId);
                }
            }
            else
            {
                itemList = masterBal.listItems(seriesId, financialYearId);
            }
        }
        finally
        {
            if (masterBal != null) masterBal.destroy();
        }

        if (itemList == null) itemList = new ArrayList<EMobileMasterFull>();

        itemList.add(0, getDefaultMasterDataObject());
        itemAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, itemList, "Alias");
        ddlItem.setAdapter(itemAdapter, itemList);

        if (itemList.size() == 2)
        {
            ddlItem.setSelectedItem(1);
        }
    }

    private void loadUnits(long masterId, long itemId, long financialYearId, boolean includeAll) throws Exception
    {
        MobileMasterFull masterBal = null;
        List<EMobileMasterFull> unitList;
        ArrayAdapterEx<EMobileMasterFull> unitAdapter;

        try
        {
            masterBal = new MobileMasterFull(this);
            unitList = masterBal.listUnits(masterId, itemId, financialYearId, includeAll);
        }
        finally
        {
            if (masterBal != null) masterBal.destroy();
        }

        if (unitList == null) unitList = new ArrayList<EMobileMasterFull>();

        unitList.add(0, getDefaultMasterDataObject());
        unitAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, unitList, null);
        ddlUnit.setAdapter(unitAdapter, unitList);

        // Defaults to the first real unit (index 1) unless the user holds the stop-unit-defaulting
        // permission. getCount() > 1 means at least one unit exists beyond the placeholder.
        if (!userPermissions.hasStopUnitDefaultingPermission(cache.getUserId()) && ddlUnit.getCount() > 1)
        {
            ddlUnit.setSelectedItem(1);
        }
    }

    private boolean isParameterExists(long companyId, long voucherType, long parameterCode) throws Exception
    {
        MobileParameter parameterBal = null;

        try
        {
            parameterBal = new MobileParameter(this);
            // The data object is destroyed in finally, even after the result has been computed for
            // return, so no connection outlives the call.
            return parameterBal.isParameterExists(companyId, voucherType, parameterCode);
        }
        finally
        {
            if (parameterBal != null) parameterBal.destroy();
        }
    }

    private List<EMobileParameter> loadParameters(long companyId, long voucherType, long parameterCode) throws Exception
    {
        MobileParameter parameterBal = null;

        try
        {
            parameterBal = new MobileParameter(this);
            return parameterBal.listParameter(companyId, voucherType, parameterCode);
        }
        finally
        {
            if (parameterBal != null) parameterBal.destroy();
        }
    }
}
