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
import business.MobilePurchaseVoucher;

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
import entities.EMobilePurchaseVoucher;
import java.util.ArrayList;
import java.util.List;
import utilities.LogHelper;

/**
 * EditPurchaseVoucherActivity- Mobile application to create/edit purchase voucher.
 */
public class EditPurchaseVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

	EMobilePurchaseVoucher voucherInfo;

	MobilePurchaseVoucher bal;

	TabHost tabHost;
	DateTimePickerEx dtpDate;
	EditTextEx txtNumber;
	DropDownListEx ddlCompany;
	DropDownListEx ddlSeries;

	DropDownListEx ddlParty;
	TextView lblOutstanding;
	RelativeLayout pnlPurchaseType;
	DropDownListEx ddlPurchaseType;
	RelativeLayout pnlGodown;
	DropDownListEx ddlGodown;

	EditText txtNarration;
	
	DropDownListEx ddlItemGroup;
	DropDownListEx ddlItem;
	DropDownListEx ddlUnit;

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

	/**
	 * Errors from the item popup are logged and shown to the user instead of escaping the click
	 * handler.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any setup or loading failure is logged and shown in a message box, so the screen stays
		// open with whatever was bound.
		try {
			super.onCreate(savedInstanceState, R.layout.inv_edit_purchase_voucher_screen, true);
			super.loadAds(findViewById(R.id.adContainer), R.string.edit_sale_voucher_ad_unit_id, AdSize.SMART_BANNER);
			
			tabHost = (TabHost) findViewById(R.id.tabHost);
			tabHost.setOnTabChangedListener(this);

			tabHost.setup();
			TabHost.TabSpec tab1 = tabHost.newTabSpec("Header");
			tab1.setIndicator("Header");
			tab1.setContent(R.id.header_tab);

			TabHost.TabSpec tab2 = tabHost.newTabSpec("Item");
			tab2.setIndicator("Item");
			tab2.setContent(R.id.item_tab);
			
			TabHost.TabSpec tab3 = tabHost.newTabSpec("Sundries");
			tab3.setIndicator("Sundries");
			tab3.setContent(R.id.tax_tab);
			
			TabHost.TabSpec tab4 = tabHost.newTabSpec("Signature");
			tab4.setIndicator("Signature");
			tab4.setContent(R.id.signature_tab);

			tabHost.addTab(tab1);
			tabHost.addTab(tab2);
			tabHost.addTab(tab3);
			
            // The Signature tab is added only for users with the enforce-signature permission;
            // otherwise tab4 is built but never shown.
            if(userPermissions.hasEnforceSignatureEntryPermission(cache.getUserId()))
            	tabHost.addTab(tab4);
			
			dtpDate = (DateTimePickerEx) findViewById(R.id.dtpDate);
			txtNumber = (EditTextEx) findViewById(R.id.txtNumber);
			ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
			ddlCompany.setOnItemClickListener(ddlCompanyClickListener);

			ddlSeries = (DropDownListEx) findViewById(R.id.ddlSeries);

			ddlParty = (DropDownListEx) findViewById(R.id.ddlParty);
			ddlParty.setOnItemClickListener(ddlPartyClickListener);
		     
            lblOutstanding = (TextView)findViewById(R.id.lblOutstanding);

			pnlPurchaseType = (RelativeLayout)findViewById(R.id.pnlPurchaseType);
			ddlPurchaseType = (DropDownListEx) findViewById(R.id.ddlPurchaseType);

			pnlGodown = (RelativeLayout)findViewById(R.id.pnlGodown);
			ddlGodown = (DropDownListEx) findViewById(R.id.ddlGodown);
			
			txtNarration = (EditText) findViewById(R.id.txtNarration);
			lstItems = (ListViewEx)findViewById(R.id.lstItems);

            btnAdd = (ImageView)findViewById(R.id.btnAdd);
            btnAdd.setOnClickListener(btnAddClickListener);

            lstTaxes = (ListViewEx)findViewById(R.id.lstTaxes);

            btnAddTax = (ImageView)findViewById(R.id.btnAddTax);
            btnAddTax.setOnClickListener(btnAddTaxClickListener);
            
            itemTotal = (TextView)findViewById(R.id.itemTotal);
            taxTotal = (TextView)findViewById(R.id.taxTotal);
            
            chkIgnoreSignature = (CheckBox)findViewById(R.id.chkIgnoreSignature);
            chkIgnoreSignature.setOnCheckedChangeListener(chkIgnoreSignCheckedListener);
            
            lblClearSignature = (TextView)findViewById(R.id.lblClearSignature);
            lblClearSignature.setOnClickListener(lblClearSignClickListener);
            
            svSignature = (SignatureView)findViewById(R.id.svSignature);

            lblCount = (TextView)findViewById(R.id.lblCount);
            lblGrandTotal = (TextView)findViewById(R.id.lblGrandTotal);
    		
    		// This runs only after every view above is bound, since the loaders fill and select
    		// those drop-downs.
    		loadData();
		} catch (Exception ex) {
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
	}

	private void loadData() throws Exception {
		
		// This must run before initializeVoucher and the loaders, because preserveHeader uses it.
		// voucherInfo must be set before loadCompanies, which reads its CompanyID.
		bal = new MobilePurchaseVoucher(this);
		
		initializeVoucher();
		
		loadCompanies(cache.getUserId());
		// The company cannot be changed here. Its selection comes only from voucherInfo.CompanyID.
		ddlCompany.setEnabled(false);
        
		preserveHeader();
	}

	@Override
	public void onTabChanged(String arg0) {
		// Failures while storing the header are reported without blocking the tab switch.
		try {
			int tabIndex = tabHost.getCurrentTab();
			
			// Index 0 is the Header tab because it is added first. Moving to any other tab stores
			// the header fields, so the other tabs see the latest header input.
			if(tabIndex!=0)
				preserveHeader();
		} catch (Exception ex) {
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
	}

	private EMobileCompanyFull getCompany(long companyId) throws Exception {
		// Each helper creates its own MobileCompanyFull and always destroys it in finally, even
		// when the lookup throws. The null check covers a constructor that throws.
		MobileCompanyFull bal = null;
		
		try {
			bal = new MobileCompanyFull(this);
			return bal.getCompany(cache.getUserId(), companyId);
			
		} finally {
			if (bal != null)
				bal.destroy();
		}
	}

	private void loadCompanies(long userId) throws Exception {
		// The list is read inside try so the helper is destroyed before the adapter is built. Any
		// exception still releases it.
		MobileCompanyFull bal = null;
		List<EMobileCompanyFull> companies;
		
		try {
			bal = new MobileCompanyFull(this);
			companies = bal.listCompany(userId);
		} finally {
			if (bal != null)
				bal.destroy();
		}
			
		// A null result becomes an empty list, so a placeholder can still be put at position 0.
		// Position 0 is always the placeholder, and real entries start at 1.
		if(companies == null)
			companies = new ArrayList<EMobileCompanyFull>();
		
		EMobileCompanyFull defaultCompany = getDefaultCompanyDataObject();
		companies.add(0, defaultCompany);
		
		ArrayAdapterEx arrayAdapter = new ArrayAdapterEx<EMobileCompanyFull>(this,
				R.layout.gen_spinner_item, companies, null);

		ddlCompany.setAdapter(arrayAdapter, companies);

		// The company is selected only if its ID is in the list; otherwise the drop-down keeps its
		// default selection.
		int selectedPosition = super.getCompanyPosition(companies, voucherInfo.CompanyID);
		
		if (selectedPosition >= 0)
			ddlCompany.setSelectedItem(selectedPosition);
	}

	private void loadSeries(long companyId, long branchId) throws Exception {
		MobileMasterFull bal = null;
		List<EMobileMasterFull> series;
		
		try {
			bal = new MobileMasterFull(this);
			series = bal.listSeries(companyId, branchId, voucherInfo.Type);
		} finally {
			if (bal != null)
				bal.destroy();
		}
			
		if(series == null)
			series = new ArrayList<EMobileMasterFull>();
		
		EMobileMasterFull defaultMaster = getDefaultMasterDataObject();
		series.add(0, defaultMaster);
		ArrayAdapterEx arrayAdapter = new ArrayAdapterEx<EMobileMasterFull>(this,
				R.layout.gen_spinner_item, series, null);
		
		ddlSeries.setAdapter(arrayAdapter, series);

		// A series code that is not in the list leaves the selection unchanged rather than
		// failing.
		int selectedPosition = super.getMasterPosition(series, voucherInfo.SeriesCode);
		
		if (selectedPosition >= 0)
			ddlSeries.setSelectedItem(selectedPosition);
	}
	
	private void loadDate(long companyId, long yearId) throws Exception {
		
		// Without a positive year the date is cleared, whatever the voucher holds.
		if(yearId > 0)
			dtpDate.setDateString(voucherInfo.DateString);
		else
			dtpDate.setText("");
	}
	
	private void loadNumber(long companyId, long yearId) throws Exception {
		
		// Without a positive year the number is cleared, as with the date.
		if(yearId > 0)
			txtNumber.setText(voucherInfo.Number);
		else
			txtNumber.setText("");
	}

	private void loadParties(long companyId, long yearId) throws Exception {
		MobileMasterFull bal = null;
		List<EMobileMasterFull> parties;
		
		try {
			bal = new MobileMasterFull(this);
			parties = bal.listPartyAccounts(companyId, yearId);
		} finally {
			if (bal != null)
				bal.destroy();
		}
			
		if(parties == null)
			parties = new ArrayList<EMobileMasterFull>();
		
		EMobileMasterFull defaultMaster = getDefaultMasterDataObject();
		parties.add(0, defaultMaster);
		ArrayAdapterEx arrayAdapter = new ArrayAdapterEx<EMobileMasterFull>(this,
				R.layout.gen_spinner_item, parties, "Alias");
		ddlParty.setAdapter(arrayAdapter, parties);

		int selectedPosition = super.getMasterPosition(parties, voucherInfo.PartyCode);
		
		if (selectedPosition >= 0)
			ddlParty.setSelectedItem(selectedPosition);
	}
	
	private void loadPurchaseTypes(long companyId, long branchId) throws Exception {
		MobileMasterFull bal = null;
		List<EMobileMasterFull> purchaseTypes;
		
		try {
			bal = new MobileMasterFull(this);
			purchaseTypes = bal.listPurchaseTypes(companyId, branchId);
		} finally {
			if (bal != null)
				bal.destroy();
		}
			
		if(purchaseTypes == null)
			purchaseTypes = new ArrayList<EMobileMasterFull>();
		
		EMobileMasterFull defaultMaster = getDefaultMasterDataObject();
		purchaseTypes.add(0, defaultMaster);
		ArrayAdapterEx arrayAdapter = new ArrayAdapterEx<EMobileMasterFull>(this,
				R.layout.gen_spinner_item, purchaseTypes, null);
		ddlPurchaseType.setAdapter(arrayAdapter, purchaseTypes);

		int selectedPosition = super.getMasterPosition(purchaseTypes, voucherInfo.PurchaseTypeCode);
		
		if (selectedPosition >= 0) 
			ddlPurchaseType.setSelectedItem(selectedPosition);
	}

	private void loadGodowns(long companyId, long branchId) throws Exception {
		MobileMasterFull bal = null;
		List<EMobileMasterFull> godowns;
		
		try {
			bal = new MobileMasterFull(this);
			godowns = bal.listGodowns(companyId, branchId);
		} finally {
			if (bal != null)
				bal.destroy();
		}
			
		if(godowns == null)
			godowns = new ArrayList<EMobileMasterFull>();
		
		EMobileMasterFull defaultMaster = getDefaultMasterDataObject();
		godowns.add(0, defaultMaster);
		ArrayAdapterEx arrayAdapter = new ArrayAdapterEx<EMobileMasterFull>(this,
				R.layout.gen_spinner_item, godowns, null);
		ddlGodown.setAdapter(arrayAdapter, godowns);

		int selectedPosition = super.getMasterPosition(godowns, voucherInfo.GodownCode);
		
		if (selectedPosition >= 0)
			ddlGodown.setSelectedItem(selectedPosition);
	}

    private void loadItemGroups(long companyId, long yearId) throws Exception {
		MobileMasterFull bal = null;
		List<EMobileMasterFull> itemGroups;
		
		try {
			bal = new MobileMasterFull(this);
			itemGroups = bal.listItemGroups(companyId, yearId);
		} finally {
			if (bal != null)
				bal.destroy();
		}
			
		if(itemGroups == null)
			itemGroups = new ArrayList<EMobileMasterFull>();
		
		EMobileMasterFull defaultMaster = getDefaultMasterDataObject();
		// The placeholder reads "All" when a year is set, so index 0 means no group filter.
		// Without a year it is blank.
		defaultMaster.Name = yearId > 0 ? "All" : "";
		itemGroups.add(0, defaultMaster);
		ArrayAdapterEx arrayAdapter = new ArrayAdapterEx<EMobileMasterFull>(this,
				R.layout.gen_spinner_item, itemGroups, "Alias");
		ddlItemGroup.setAdapter(arrayAdapter, itemGroups);

		// The placeholder was just added, so the list always has an entry and index 0 is always
		// selected.
		if(itemGroups.size() > 0)
		   ddlItemGroup.setSelectedItem(0);
	}

    private void loadItems(long companyId, long yearId) throws Exception {
		MobileMasterFull bal = null;
		List<EMobileMasterFull> items = null;
		
		try {
			EMobileMasterFull itemGroup = (EMobileMasterFull) ddlItemGroup.getSelectedItem();
			bal = new MobileMasterFull(this);
			
			// Items are filtered only by a selected group with a positive Code. With no group, or
			// a group Code of 0 or less, every item for the company and year is listed.
			if(itemGroup != null && itemGroup.Code > 0) {
				items = bal.listItems(companyId, yearId, itemGroup.Code);
			}
			else
				items = bal.listItems(companyId, yearId);
		} finally {
			if (bal != null)
				bal.destroy();
		}

		if(items == null)
			items = new ArrayList<EMobileMasterFull>();

		EMobileMasterFull defaultMaster = getDefaultMasterDataObject();
		items.add(0, defaultMaster);
		ArrayAdapterEx arrayAdapter = new ArrayAdapterEx<EMobileMasterFull>(this,
				R.layout.gen_spinner_item, items, "Alias");
		ddlItem.setAdapter(arrayAdapter, items);
		
		// Preselect the only item when the list has just one besides the default entry
		if(items.size() == 2)
			ddlItem.setSelectedItem(1);
	}

    private void loadUnits(long companyId, long itemId, long unitGroupId, boolean isBatchWise) throws Exception {
		MobileMasterFull bal = null;
		List<EMobileMasterFull> units;
		
		try {
			bal = new MobileMasterFull(this);
			units = bal.listUnits(companyId, itemId, unitGroupId, isBatchWise);
		} finally {
			if (bal != null)
				bal.destroy();
		}
			
		if(units == null)
			units = new ArrayList<EMobileMasterFull>();

		EMobileMasterFull defaultMaster = getDefaultMasterDataObject();
		units.add(0, defaultMaster);
		ArrayAdapterEx arrayAdapter = new ArrayAdapterEx<EMobileMasterFull>(this,
				R.layout.gen_spinner_item, units, null);
		ddlUnit.setAdapter(arrayAdapter, units);
		
		// The first real unit, at index 1, is preselected only if the list holds more than the
		// placeholder. Users with the stop-defaulting permission must pick a unit themselves.
		if(!userPermissions.hasStopUnitDefaultingPermission(cache.getUserId()) && ddlUnit.getCount() > 1)
		   ddlUnit.setSelectedItem(1);
	}
	
	/**
	 * This opens and releases its own MobileParameter for each call. It reports whether parameters
	 * exist for the company, branch and year.
	 */
	private boolean isParameterExists(long companyId, long branchId, long yearId) throws Exception {
		MobileParameter bal = null;
		
		try {
			bal = new MobileParameter(this);
			return bal.isParameterExists(companyId, branchId, yearId);

		} finally {
			if (bal != null)
				bal.destroy();
		}
	}
	
	/**
	 * This returns the parameter list for the company, branch and year. The helper is destroyed
	 * before the caller uses the list.
	 */
	private List<EMobileParameter> loadParameters(long companyId, long branchId, long yearId) throws Exception {
		MobileParameter bal = null;
		
		try {
			bal = new MobileParameter(this);
			return bal.listParameter(companyId, branchId, yearId);

		} finally {
			if (bal != null)
				bal.destroy();
		}
	}
}
