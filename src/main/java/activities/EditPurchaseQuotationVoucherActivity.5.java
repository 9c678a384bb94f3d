package activities;

import aloof.peddle.R;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobileMasterFull;
import business.MobileParameter;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileMasterFull;
import entities.EMobileParameter;
import entities.EMobilePurchaseQuotationVoucher;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import utilities.Utility;

/**
 * Screen for editing a purchase quotation voucher. Each load method fills one drop-down from
 * master data, and preserveHeader copies the header controls back into voucherInfo.
 */
public class EditPurchaseQuotationVoucherActivity extends ActivityBase
		implements TabHost.OnTabChangeListener {

	EMobilePurchaseQuotationVoucher voucherInfo;
	List<EMobileItem> itemInfo;

	DropDownListEx ddlCompany;
	DropDownListEx ddlSeries;
	DateTimePickerEx dtpDate;
	EditTextEx txtNumber;
	DropDownListEx ddlParty;
	DropDownListEx ddlPurchaseType;
	DropDownListEx ddlGodown;

	DropDownListEx ddlItemGroup;
	DropDownListEx ddlItem;
	DropDownListEx ddlUnit;

	DropDownListEx ddlBillSundry;
	DropDownListEx ddlBillSundryPurchaseAccount;
	DropDownListEx ddlBillSundryPartyAccount;

	EditText txtNarration;
	TextView itemTotal;
	TextView taxTotal;

	int amountDecimals;

	/**
	 * Fills the purchase types for a party account and state, then reselects the voucher's saved
	 * purchase type if it is still in the list.
	 */
	private void loadPurchaseTypes(long partyAccountCode, long partyStateCode) throws Exception {
		MobileMasterFull masterFull = null;
		List<EMobileMasterFull> entityList;

		try {
			masterFull = new MobileMasterFull(this);
			entityList = masterFull.listPurchaseTypes(partyAccountCode, partyStateCode);
		}
		finally {
			// The data helper is released even when the query throws; the exception still
			// propagates and the drop-down is left unchanged.
			if(masterFull != null) masterFull.destroy();
		}

		if(entityList == null)
			entityList = new ArrayList<>();

		// The default entry always takes position 0, so real entries start at index 1 and the list
		// is never empty, even when the query returns null.
		entityList.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this,
				R.layout.gen_spinner_item, entityList, null);

		ddlPurchaseType.setAdapter(adapter, entityList);

		//  Select item if code specified
		int iSelectedIndex = super.getMasterPosition(entityList, this.voucherInfo.PurchaseTypeCode);

		// A negative position means the saved code is not in this list, so the selection is left
		// as the adapter sets it.
		if(iSelectedIndex >= 0) ddlPurchaseType.setSelectedItem(iSelectedIndex);
	}
	
	private void loadGodowns(long companyAccountCode, long partyAccountCode) throws Exception {
		MobileMasterFull masterFull = null;
		List<EMobileMasterFull> entityList;

		try {
			masterFull = new MobileMasterFull(this);
			entityList = masterFull.listGodowns(companyAccountCode, partyAccountCode);
		}
		finally {
			if(masterFull != null) masterFull.destroy();
		}

		if(entityList == null)
			entityList = new ArrayList<>();

		entityList.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this,
				R.layout.gen_spinner_item, entityList, null);

		ddlGodown.setAdapter(adapter, entityList);

		//  Select item if code specified
		int selectedIndex = super.getMasterPosition(entityList, this.voucherInfo.GodownCode);

		if(selectedIndex >= 0) ddlGodown.setSelectedItem(selectedIndex);
	}

	private void loadItemGroups(long companyAccountCode, long partyAccountCode) throws Exception {
		MobileMasterFull masterFull = null;
		List<EMobileMasterFull> entityList;

		try {
			masterFull = new MobileMasterFull(this);
			entityList = masterFull.listItemGroups(companyAccountCode, partyAccountCode);
		}
		finally {
			if(masterFull != null) masterFull.destroy();
		}

		if(entityList == null)
			entityList = new ArrayList<>();

		// The placeholder reads "All" only when a party is given (code above zero); otherwise it
		// shows an empty name.
		EMobileMasterFull tempMaster = getDefaultMasterDataObject();
		tempMaster.Name = partyAccountCode > 0 ? "All" : "";
		entityList.add(0, tempMaster);

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this,
				R.layout.gen_spinner_item, entityList, "Alias");

		ddlItemGroup.setAdapter(adapter, entityList);
		
		// Always true because of the placeholder, so the group selection resets to the first entry
		// on every reload.
		if(entityList.size() > 0) ddlItemGroup.setSelectedItem(0);
	}
	
	/**
	 * Lists items for the group chosen in ddlItemGroup, so loadItemGroups must run first for the
	 * filter to apply.
	 */
	private void loadItems(long companyAccountCode, long partyAccountCode) throws Exception {
		MobileMasterFull masterFull = null;
		List<EMobileMasterFull> entityList;

		try {
			EMobileMasterFull selectedItem = (EMobileMasterFull) ddlItemGroup.getSelectedItem();
			
			masterFull = new MobileMasterFull(this);
			
			if(selectedItem != null) {
				// A missing group selection, or a group code of zero or less, lists all items
				// without a group filter.
				if(selectedItem.Code > 0) {
					entityList = masterFull.listItems(companyAccountCode, partyAccountCode, selectedItem.Code);
				}
				else {
					entityList = masterFull.listItems(companyAccountCode, partyAccountCode);
				}
			}
			else {
				entityList = masterFull.listItems(companyAccountCode, partyAccountCode);				
			}
		}
		finally {
			if(masterFull != null) masterFull.destroy();
		}
			
		if(entityList == null)
			entityList = new ArrayList<>();

		entityList.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this,
				R.layout.gen_spinner_item, entityList, "Alias");

		ddlItem.setAdapter(adapter, entityList);

		// A size of 2 means the placeholder plus exactly one real item, so that single item is
		// picked automatically.
		if(entityList.size() == 2) ddlItem.setSelectedItem(1);
	}

	private void loadUnits(long partyAccountCode, long selectedCode,
					 long itemCode, boolean loadPrimary) throws Exception {
		MobileMasterFull masterFull = null;
		List<EMobileMasterFull> entityList;

		try {
			masterFull = new MobileMasterFull(this);
			entityList = masterFull.listUnits(partyAccountCode, selectedCode, itemCode, loadPrimary);
		}
		finally {
			if(masterFull != null) masterFull.destroy();
		}

		if(entityList == null)
			entityList = new ArrayList<>();

		entityList.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this,
				R.layout.gen_spinner_item, entityList, null);

		ddlUnit.setAdapter(adapter, entityList);
		
		// The first real unit is preselected unless the user holds the stop-unit-defaulting
		// permission. A count above 1 ensures such a unit exists.
		if(!this.userPermissions.hasStopUnitDefaultingPermission(this.cache.getUserId())
			&& ddlUnit.getCount() > 1) {
			ddlUnit.setSelectedItem(1);
		}
	}
	
	private boolean isParameterExists(long controlAccountCode, long partyAccountCode, long stateCode) throws Exception {
		MobileParameter parameter = null;
		boolean parameterExists;

		try {
			parameter = new MobileParameter(this);
			parameterExists = parameter.isParameterExists(controlAccountCode, partyAccountCode, stateCode);

		}
		finally {
			if(parameter != null) parameter.destroy();
		}

		return parameterExists;
	}

	private List<EMobileParameter> loadParameters(long controlAccountCode, long partyAccountCode, long stateCode) throws Exception {
		MobileParameter parameter = null;
		List<EMobileParameter> entityList;
		
		try {
			parameter = new MobileParameter(this);
			entityList = parameter.listParameter(controlAccountCode, partyAccountCode, stateCode);
		}
		finally {
			if(parameter != null) parameter.destroy();
		}
		
		return entityList;
	}

	private void loadBillSundry(long controlAccountCode, long billSundryTypeCode) throws Exception {
		MobileMasterFull masterFull = null;
		List<EMobileMasterFull> entityList;

		try {
			masterFull = new MobileMasterFull(this);
			entityList = masterFull.listBillSundry(controlAccountCode, billSundryTypeCode);
		}
		finally {
			if(masterFull != null) masterFull.destroy();
		}

		if(entityList == null)
			entityList = new ArrayList<>();

		entityList.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this,
				R.layout.gen_spinner_item, entityList, "Alias");

		ddlBillSundry.setAdapter(adapter, entityList);

		if(entityList.size() == 2) ddlBillSundry.setSelectedItem(1);
	}

	private void loadBillSundryParty(long controlAccountCode, long partyAccountCode) throws Exception {
		MobileMasterFull masterFull = null;
		List<EMobileMasterFull> entityList;

		try {
			masterFull = new MobileMasterFull(this);
			entityList = masterFull.listNonPartyAccounts(controlAccountCode, partyAccountCode);
		}
		finally {
			if(masterFull != null) masterFull.destroy();
		}

		if(entityList == null)
			entityList = new ArrayList<>();

		entityList.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this,
				R.layout.gen_spinner_item, entityList, "Alias");

		// Both account drop-downs share one adapter and list, so they always show the same
		// entries.
		ddlBillSundryPurchaseAccount.setAdapter(adapter, entityList);
		ddlBillSundryPartyAccount.setAdapter(adapter, entityList);

		if(entityList.size() == 2) {
			ddlBillSundryPurchaseAccount.setSelectedItem(1);
			ddlBillSundryPartyAccount.setSelectedItem(1);
		}
	}

	/**
	 * Copies the header controls into voucherInfo and stores the chosen company, series, purchase
	 * type and godown as preferences. Series, purchase type and godown are stored per company SID.
	 */
	private void preserveHeader() throws ParseException {
		EMobileCompanyFull companyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();

		// With no company selected, nothing is copied and voucherInfo keeps its earlier values.
		if(companyFull == null) {
			return;
		}

		this.voucherInfo.CompanyID = companyFull.SID;
		this.voucherInfo.CompanyName = companyFull.Name;
		this.voucherInfo.CompanyPrintName = companyFull.Print;

		super.setPreference("PurchaseQuotationCompany", String.valueOf(companyFull.SID));

		EMobileMasterFull selectedEntity = (EMobileMasterFull) ddlSeries.getSelectedItem();

		if(selectedEntity != null) {
			this.voucherInfo.SeriesCode = selectedEntity.Code;
			super.setPreference(companyFull.SID, "PurchaseQuotationSeries", String.valueOf(selectedEntity.Code));
		}
		else {
			this.voucherInfo.SeriesCode = 0;
		}

		this.voucherInfo.DateString = this.dtpDate.getDateString();
		this.voucherInfo.Number = this.txtNumber.getText().toString();

		selectedEntity = (EMobileMasterFull) ddlParty.getSelectedItem();

		if(selectedEntity != null) {
			this.voucherInfo.PartyCode = selectedEntity.Code;
			this.voucherInfo.PartyName = selectedEntity.Name;
			this.voucherInfo.PartyStateCode = selectedEntity.PL1;
			this.voucherInfo.PartyPrint = selectedEntity.Print;
		}
		else {
			this.voucherInfo.PartyCode = 0;
			this.voucherInfo.PartyName = "";
			this.voucherInfo.PartyPrint = "";
		}

		selectedEntity = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();

		// The purchase type is kept only for tax-applicable companies. Otherwise it is cleared and
		// TaxationType and RegionType keep their earlier values.
		if(selectedEntity != null && companyFull.TaxApplicable) {
			this.voucherInfo.PurchaseTypeCode = selectedEntity.Code;
			this.voucherInfo.TaxationType = selectedEntity.B3 ? (byte)1 : (byte)0;
			// Any nonzero I1 maps to RegionType 1; for example, I1 = 3 gives 1.
			this.voucherInfo.RegionType = selectedEntity.I1 == 0 ? (byte)0 : (byte)1;

			super.setPreference(companyFull.SID, "PurchaseQuotationPurchaseType", String.valueOf(selectedEntity.Code));
		}
		else {
			this.voucherInfo.PurchaseTypeCode = 0;
		}

		selectedEntity = (EMobileMasterFull) ddlGodown.getSelectedItem();

		// The godown is kept only when the company uses multiple godowns; otherwise it is stored
		// as 0.
		if(selectedEntity != null && companyFull.MultiGodown) {
			this.voucherInfo.GodownCode = selectedEntity.Code;

			super.setPreference(companyFull.SID, "PurchaseQuotationGodown", String.valueOf(selectedEntity.Code));
		}
		else {
			this.voucherInfo.GodownCode = 0;
		}

		// The sum is reset before adding so repeated calls do not accumulate. For example, item
		// amounts 100 and 50.5 give 150.5, and an empty item list gives 0.
		this.voucherInfo.PurchaseAmount = 0;

		for(EMobileItem item : this.itemInfo) {
			this.voucherInfo.PurchaseAmount += item.Amount;
		}

		this.voucherInfo.Narration = this.txtNarration.getText().toString();

		// Totals are rounded to amountDecimals using the company's country code before display.
		this.itemTotal.setText(Utility.roundOffDecimals(companyFull.CountryCode, amountDecimals, adjustItemTotal()));
		this.taxTotal.setText(Utility.roundOffDecimals(companyFull.CountryCode, amountDecimals, adjustTaxTotal()));


		adjustItemSerialNumberAndTotal();
		adjustGrandTotal();
	}

}
