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
import entities.EMobileItemParameter;
import entities.EMobileItemTax;
import entities.EMobileMasterFull;
import entities.EMobileParameter;
import entities.EMobileSaleOrderVoucher;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import utilities.Utility;

@SuppressWarnings("unchecked")
public class AddSaleOrderVoucherActivity extends ActivityBase implements
		TabHost.OnTabChangeListener {

	EMobileSaleOrderVoucher voucherInfo;
	java.util.List<EMobileItem> itemInfo;

	DropDownListEx ddlCompany;
	EditTextEx txtNumber;
	DropDownListEx ddlSeries;
	DateTimePickerEx dtpDate;
	DropDownListEx ddlParty;
	DropDownListEx ddlSaleType;
	DropDownListEx ddlGodown;
	EditText txtNarration;

	DropDownListEx ddlItem;
	DropDownListEx ddlUnit;
	EditText txtQuantity;
	EditText txtPrice;
	TextView txtEffectivePrice;
	TextView lblParameter;
	EditText txtDiscountValue;
	EditText txtDiscountAmount;
	EditText txtAmount;
	TextView lblTaxDetail;
	EditText txtAmountWithTax;
	EditText txtDescription1;
	EditText txtMRP;

	DropDownListEx ddlBillSundry;
	DropDownListEx ddlBillSundryPartyAccount;
	EditText txtTaxPercent;
	EditText txtTaxAmount;
	DropDownListEx ddlBillSundrySaleAccount;

	private List<EMobileParameter> loadParameters(long companyCode,
			long groupCode, long SID) throws Exception {
		// The helper is destroyed in finally so it is released even when the query throws.
		MobileParameter mobileParameter = null;
		try {
			mobileParameter = new MobileParameter(this);
			return mobileParameter.listParameter(companyCode, groupCode, SID);
		} finally {
			if (mobileParameter != null) {
				mobileParameter.destroy();
				mobileParameter = null;
			}
		}
	}

	private boolean isParameterExists(long companyCode, long groupCode,
			long SID) throws Exception {
		MobileParameter mobileParameter = null;
		try {
			mobileParameter = new MobileParameter(this);
			return mobileParameter.isParameterExists(companyCode, groupCode,
					SID);
		} finally {
			if (mobileParameter != null) {
				mobileParameter.destroy();
				mobileParameter = null;
			}
		}
	}

	/**
	 * Fills the bill sundry dropdown for the company and financial year. An empty or null result
	 * still leaves the blank entry.
	 */
	private void loadBillSundry(long companyCode, long fySID) throws Exception {
		java.util.List<EMobileMasterFull> data = null;

		MobileMasterFull mobileMasterFull = null;
		try {
			mobileMasterFull = new MobileMasterFull(this);
			data = mobileMasterFull.listBillSundry(companyCode, fySID);
		} finally {
			if (mobileMasterFull != null) {
				mobileMasterFull.destroy();
				mobileMasterFull = null;
			}
		}

		if (data == null)
			data = new ArrayList<EMobileMasterFull>();

		// A blank default entry always sits at index 0. A size of 2 therefore means exactly one
		// real record, which is preselected.
		data.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(
				this, R.layout.gen_spinner_item, data, "Alias");
		ddlBillSundry.setAdapter(adapter, data);

		// Select blank item and if any one exists then select it
		if (data.size() == 2)
			ddlBillSundry.setSelectedItem(1);
	}

	private void loadBillSundryParty(long companyCode, long fySID)
			throws Exception {
		java.util.List<EMobileMasterFull> data = null;

		MobileMasterFull mobileMasterFull = null;
		try {
			mobileMasterFull = new MobileMasterFull(this);
			data = mobileMasterFull.listNonPartyAccounts(companyCode, fySID);
		} finally {
			if (mobileMasterFull != null) {
				mobileMasterFull.destroy();
				mobileMasterFull = null;
			}
		}

		if (data == null)
			data = new ArrayList<EMobileMasterFull>();

		data.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(
				this, R.layout.gen_spinner_item, data, "Alias");
		// Both account dropdowns share one adapter and one list, so they always offer the same
		// accounts.
		ddlBillSundrySaleAccount.setAdapter(adapter, data);
		ddlBillSundryPartyAccount.setAdapter(adapter, data);

		// Select blank item and if any one exists then select it
		if (data.size() == 2) {
			ddlBillSundrySaleAccount.setSelectedItem(1);
			ddlBillSundryPartyAccount.setSelectedItem(1);
		}
	}

	/**
	 * Copies the header controls into voucherInfo and remembers the choices as preferences.
	 */
	private void preserveHeader() throws ParseException {
		EMobileCompanyFull itemCompany = (EMobileCompanyFull) ddlCompany
				.getSelectedItem();
		// With no company selected the voucher is left untouched.
		if (itemCompany == null)
			return;

		voucherInfo.CompanyID = itemCompany.SID;
		voucherInfo.CompanyName = itemCompany.Name;
		voucherInfo.CompanyPrintName = itemCompany.Print;

		// The company preference is global. Series, sale type and godown preferences are stored
		// per company SID.
		super.setPreference("SaleOrderCompany", String.valueOf(itemCompany.SID));

		EMobileMasterFull itemMaster = (EMobileMasterFull) ddlSeries
				.getSelectedItem();
		if (itemMaster != null) {
			voucherInfo.SeriesCode = itemMaster.Code;
			super.setPreference(itemCompany.SID, "SaleOrderSeries",
					String.valueOf(itemMaster.Code));
		} else {
			voucherInfo.SeriesCode = 0L;
		}

		voucherInfo.DateString = dtpDate.getDateString();
		voucherInfo.Number = txtNumber.getText().toString();

		itemMaster = (EMobileMasterFull) ddlParty.getSelectedItem();
		if (itemMaster != null) {
			voucherInfo.PartyCode = itemMaster.Code;
			voucherInfo.PartyName = itemMaster.Name;
			voucherInfo.PartyStateCode = itemMaster.PL1;
			voucherInfo.PartyPrint = itemMaster.Print;
		} else {
			voucherInfo.PartyCode = 0L;
			voucherInfo.PartyName = "";
			voucherInfo.PartyPrint = "";
		}

		itemMaster = (EMobileMasterFull) ddlSaleType.getSelectedItem();
		// The sale type is kept only for tax-applicable companies. TaxationType is 1 when B3 is
		// set, and RegionType is 0 only when I1 is 0.
		if (itemMaster != null && itemCompany.TaxApplicable == true) {
			voucherInfo.SaleTypeCode = itemMaster.Code;
			voucherInfo.TaxationType = itemMaster.B3 == true ? (byte) 1
					: (byte) 0;
			voucherInfo.RegionType = itemMaster.I1 == 0 ? (byte) 0 : (byte) 1;

			super.setPreference(itemCompany.SID, "SaleOrderSaleType",
					String.valueOf(itemMaster.Code));
		} else {
			voucherInfo.SaleTypeCode = 0L;
		}

		itemMaster = (EMobileMasterFull) ddlGodown.getSelectedItem();
		// The godown is kept only when the company uses multiple godowns. Otherwise it is stored
		// as 0.
		if (itemMaster != null && itemCompany.MultiGodown == true) {
			voucherInfo.GodownCode = itemMaster.Code;

			super.setPreference(itemCompany.SID, "SaleOrderGodown",
					String.valueOf(itemMaster.Code));
		} else {
			voucherInfo.GodownCode = 0L;
		}

		// The total is reset before summing, so repeated calls do not accumulate. It uses each
		// row's Amount, not AmountWithTax.
		voucherInfo.SaleAmount = 0;
		for (EMobileItem itemListInfo : itemInfo) {
			voucherInfo.SaleAmount += itemListInfo.Amount;
		}

		voucherInfo.Narration = txtNarration.getText().toString();
	}

	/**
	 * Saves the item tab into a new row or into the row being edited. Returns false if validation
	 * fails or no item is selected.
	 */
	private boolean preserveItem() throws ParseException {
		// Validate Item Tab
		if (validateItem() == false)
			return false;

		EMobileMasterFull itemMaster = (EMobileMasterFull) ddlItem
				.getSelectedItem();
		if (itemMaster == null)
			return false;

		// Check If Updating Previous Object or creating new object
		boolean isEdit = false;
		if (ddlItem.getTag() != null && ddlItem.getTag() instanceof EMobileItem)
			isEdit = true;

		// Create Object
		EMobileItem itemListInfo = null;
		if (isEdit == true) {
			// The tag must still be an element of itemInfo, matched through equals. If indexOf
			// returns -1, get throws.
			int index = itemInfo.indexOf(ddlItem.getTag());
			itemListInfo = itemInfo.get(index);

		} else {
			itemListInfo = new EMobileItem();
			// SerialNo is 1-based. It is taken from the size before this row is appended.
			itemListInfo.SerialNo = itemInfo.size() + 1;

			itemListInfo.Code = itemMaster.Code;
			itemListInfo.ItemName = itemMaster.Name;
			itemListInfo.ItemPrintName = itemMaster.Print;

			itemListInfo.ConversionFactor = itemMaster.D1;
			itemListInfo.PkgConversionFactor = itemMaster.D24;
		}

		boolean hasMultiUnit = false;

		EMobileMasterFull itemUnit = (EMobileMasterFull) ddlUnit
				.getSelectedItem();
		// The selected unit decides how quantity and price are stored. Base unit (CM1) gives
		// UnitType 0, alternate unit (CM2) gives UnitType 1, and anything else is treated as a
		// package (UnitType 2). Index 1 of ddlUnit is read as the base unit, and index 2 as the
		// alternate unit when the list has more than two entries.
		if (itemUnit.Code == itemMaster.CM1) {
			hasMultiUnit = ddlUnit.getCount() > 2;

			itemListInfo.Unit = itemUnit.Code;
			itemListInfo.UnitName = itemUnit.Name;

			if (hasMultiUnit) {
				itemUnit = (EMobileMasterFull) ddlUnit.getItem(2);
				itemListInfo.AltUnit = itemUnit.Code;
				itemListInfo.AltUnitName = itemUnit.Name;
			} else {
				itemListInfo.AltUnit = itemListInfo.Unit;
				itemListInfo.AltUnitName = itemListInfo.UnitName;
			}

			itemListInfo.UnitType = 0;
			itemListInfo.Quantity = Utility.parseDouble(txtQuantity.getText()
					.toString());

			if (hasMultiUnit)
				itemListInfo.AltQuantity = itemListInfo.Quantity
						* itemListInfo.ConversionFactor;
			else
				itemListInfo.AltQuantity = itemListInfo.Quantity;

			itemListInfo.ListPrice = Utility.parseDouble(txtPrice.getText()
					.toString());
			itemListInfo.Price = Utility.parseDouble(txtEffectivePrice.getText()
					.toString());

			if (hasMultiUnit)
				itemListInfo.AltPrice = itemListInfo.Price
						/ itemListInfo.ConversionFactor;
			else
				itemListInfo.AltPrice = itemListInfo.Price;

			if (lblParameter.getTag() != null) {
				// The parameter list held in the tag is updated in place and attached to the row.
				// Each entry's Amount is Quantity times Price.
				List<EMobileItemParameter> itemParameters = (List<EMobileItemParameter>) lblParameter
						.getTag();
				for (EMobileItemParameter itemParameter : itemParameters) {
					itemParameter.ConversionFactor = itemListInfo.ConversionFactor;
					itemParameter.Quantity = itemParameter.QuantityEntered;

					if (hasMultiUnit)
						itemParameter.AltQuantity = itemParameter.Quantity
								* itemParameter.ConversionFactor;
					else
						itemParameter.AltQuantity = itemParameter.Quantity;

					itemParameter.Price = itemListInfo.Price;
					if (hasMultiUnit)
						itemParameter.AltPrice = itemParameter.Price
								/ itemParameter.ConversionFactor;
					else
						itemParameter.AltPrice = itemParameter.Price;

					itemParameter.Amount = itemParameter.Quantity
							* itemParameter.Price;
				}
				itemListInfo.Parameters = itemParameters;
			}

		} else if (itemUnit.Code == itemMaster.CM2) {
			EMobileMasterFull baseUnit = (EMobileMasterFull) ddlUnit.getItem(1); // Base Unit

			itemListInfo.AltUnit = itemUnit.Code;
			itemListInfo.AltUnitName = itemUnit.Name;

			itemListInfo.Unit = baseUnit.Code;
			itemListInfo.UnitName = baseUnit.Name;

			itemListInfo.UnitType = 1;
			itemListInfo.AltQuantity = Utility.parseDouble(txtQuantity
					.getText().toString());
			// For example, 24 entered in the alternate unit with ConversionFactor 12 gives
			// Quantity 2. These are doubles, so a zero factor yields Infinity or NaN rather than
			// an exception.
			itemListInfo.Quantity = itemListInfo.AltQuantity
					/ itemListInfo.ConversionFactor;

			itemListInfo.AltPrice = Utility.parseDouble(txtEffectivePrice
					.getText().toString());
			itemListInfo.Price = itemListInfo.AltPrice;
			itemListInfo.ListPrice = Utility.parseDouble(txtPrice.getText()
					.toString());

			if (lblParameter.getTag() != null) {
				List<EMobileItemParameter> itemParameters = (List<EMobileItemParameter>) lblParameter
						.getTag();
				for (EMobileItemParameter itemParameter : itemParameters) {
					itemParameter.ConversionFactor = itemListInfo.ConversionFactor;
					itemParameter.AltQuantity = itemParameter.QuantityEntered;
					itemParameter.Quantity = itemParameter.AltQuantity
							/ itemParameter.ConversionFactor;
					itemParameter.AltPrice = itemListInfo.AltPrice;
					itemParameter.Price = itemParameter.AltPrice;
					itemParameter.Amount = itemParameter.Quantity
							* itemParameter.Price;
				}
				itemListInfo.Parameters = itemParameters;
			}

		} else {
			// Package
			EMobileMasterFull baseUnit = (EMobileMasterFull) ddlUnit.getItem(1); // Base Unit
			hasMultiUnit = ddlUnit.getCount() > 2;

			itemListInfo.PkgQuantity = Utility.parseDouble(txtQuantity
					.getText().toString());
			// For example, 3 packages with PkgConversionFactor 10 give Quantity 30. A package
			// price of 500 then gives Price 50.
			itemListInfo.Quantity = itemListInfo.PkgQuantity
					* itemListInfo.PkgConversionFactor;

			if (hasMultiUnit) {
				itemListInfo.AltQuantity = itemListInfo.Quantity
						* itemListInfo.ConversionFactor;

				itemListInfo.AltUnitName = ((EMobileMasterFull) ddlUnit
						.getItem(2)).Name;
				itemUnit = (EMobileMasterFull) ddlUnit.getItem(3);
			} else {
				itemListInfo.AltQuantity = itemListInfo.Quantity;

				itemUnit = (EMobileMasterFull) ddlUnit.getItem(2);
			}

			itemListInfo.Unit = itemMaster.CM1;
			itemListInfo.UnitName = baseUnit.Name;

			itemListInfo.AltUnit = itemMaster.CM2;
			itemListInfo.PkgUnit = itemMaster.CM10;
			itemListInfo.PkgUnitName = itemUnit.Name;

			itemListInfo.PkgPrice = Utility.parseDouble(txtEffectivePrice
					.getText().toString());
			itemListInfo.Price = itemListInfo.PkgPrice
					/ itemListInfo.PkgConversionFactor;

			itemListInfo.ListPrice = Utility.parseDouble(txtPrice.getText()
					.toString());

			if (hasMultiUnit)
				itemListInfo.AltPrice = itemListInfo.Price
						/ itemListInfo.ConversionFactor;
			else
				itemListInfo.AltPrice = itemListInfo.Price;

			itemListInfo.UnitType = 2;

			if (lblParameter.getTag() != null) {
				List<EMobileItemParameter> itemParameters = (List<EMobileItemParameter>) lblParameter
						.getTag();
				for (EMobileItemParameter itemParameter : itemParameters) {
					itemParameter.ConversionFactor = itemListInfo.PkgConversionFactor;
					itemParameter.Quantity = itemParameter.Quantity;

					if (hasMultiUnit)
						itemParameter.AltQuantity = itemParameter.Quantity
								* itemParameter.ConversionFactor;
					else
						itemParameter.AltQuantity = itemParameter.Quantity;

					itemParameter.Price = itemListInfo.PkgPrice;
					if (hasMultiUnit)
						itemParameter.AltPrice = itemParameter.Price
								/ itemParameter.ConversionFactor;
					else
						itemParameter.AltPrice = itemParameter.Price;

					itemParameter.Amount = itemParameter.Quantity
							* itemParameter.Price;
				}
				itemListInfo.Parameters = itemParameters;
			}
		}

		// Without tax details in the tag, the row gets an empty tax object rather than null.
		if (lblTaxDetail.getTag() != null)
			itemListInfo.Tax = (EMobileItemTax) lblTaxDetail.getTag();
		else
			itemListInfo.Tax = new EMobileItemTax();
		itemListInfo.Amount = Utility.parseDouble(txtAmount.getText()
				.toString());
		itemListInfo.AmountWithTax = Utility.parseDouble(txtAmountWithTax
				.getText().toString());
		itemListInfo.Description1 = txtDescription1.getText().toString();
		itemListInfo.HsnCode = itemMaster.HsnCode;

		itemListInfo.DiscountValue = Utility.parseDouble(txtDiscountValue
				.getText().toString());
		itemListInfo.DiscountAmount = Utility.parseDouble(txtDiscountAmount
				.getText().toString());

		itemListInfo.MRPPrice = Utility.parseDouble(txtMRP.getText()
				.toString());
		// When the entered MRP parses to 0, the item master's D2 is used instead.
		if (itemListInfo.MRPPrice == 0) {
			itemListInfo.MRPPrice = itemMaster.D2;
		}

		// When editing, the existing row was changed in place, so only new rows are appended.
		if (isEdit == false)
			itemInfo.add(itemListInfo);

		// Once any item is saved the company can no longer be changed, so all rows stay under one
		// company.
		ddlCompany.setEnabled(false);
		return true;
	}

	/**
	 * Validates the item tab. It shows a message for the first missing or invalid field and
	 * returns false.
	 */
	private boolean validateItem() {
		if (ddlItem.getSelectedItem() == null) {
			showMessageBox("Item is required.");
			return false;
		}

		EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
		if (item.Code == 0L) {
			showMessageBox("Item is required.");
			return false;
		}

		if (ddlUnit.getSelectedItem() == null) {
			showMessageBox("Unit is required.");
			return false;
		}

		EMobileMasterFull unit = (EMobileMasterFull) ddlUnit.getSelectedItem();
		if (unit.Code == 0L) {
			showMessageBox("Unit is required.");
			return false;
		}

		if (txtQuantity.getText().toString().isEmpty()) {
			showMessageBox("Quantity is required.");
			return false;
		} else if (Utility.parseDouble(txtQuantity.getText().toString()) <= 0) {
			showMessageBox("Quantity is required.");
			return false;
		}

		if (txtPrice.getText().toString().isEmpty()) {
			showMessageBox("Price is required.");
			return false;
		}

		// The minimum price (D10) is enforced only for users with this permission. It is checked
		// against the effective price, not the list price.
		if (userPermissions.hasStopBelowMinSalePricePermission(cache
				.getUserId())) {
			if (Utility.parseDouble(txtEffectivePrice.getText().toString()) < item.D10) {
				showMessageBox("Price is not allowed below min. sale price.");
				return false;
			}
		}

		return true;
	}

	/**
	 * Validates the bill sundry entry. The amount is always required.
	 */
	private boolean validateTax() {
		if (ddlBillSundry.getSelectedItem() == null) {
			showMessageBox("Bill Sundry is required.");
			return false;
		}

		EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry
				.getSelectedItem();
		if (billSundry.Code == 0L) {
			showMessageBox("Bill Sundry is required.");
			return false;
		}

		// A tax percent is required only when the bill sundry's I2 is non-zero.
		if (billSundry.I2 != 0) {
			if (txtTaxPercent.getText().toString().isEmpty()) {
				showMessageBox("Tax Percent is required.");
				return false;
			}
		}
		if (txtTaxAmount.getText().toString().isEmpty()) {
			showMessageBox("Bill Sundry Amount are required.");
			return false;
		}

		return true;
	}

}
