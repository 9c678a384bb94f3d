package activities;
import adapters.SaleItemAdapter;

import aloof.peddle.R;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobileMasterFull;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import controls.ListViewEx;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemParameter;
import entities.EMobileItemTax;
import entities.EMobileMasterFull;
import entities.EMobileSalesVoucher;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import utilities.LogHelper;
import utilities.Utility;

public class EditSaleVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
	EMobileSalesVoucher voucherInfo;
	EMobileCompanyFull companyInfo;
	List<EMobileItem> itemInfo;

	//region Header
	DropDownListEx ddlCompany;
	DropDownListEx ddlSeries;
	DateTimePickerEx dtpDate;
	EditTextEx txtNumber;
	DropDownListEx ddlParty;
	DropDownListEx ddlSaleType;
	DropDownListEx ddlGodown;
	EditText txtNarration;
	//endregion

	//region Items
	DropDownListEx ddlItem;
	DropDownListEx ddlUnit;
	EditText txtQuantity;
	EditText txtPrice;
	TextView txtEffectivePrice;
	TextView lblParameter;
	TextView lblTaxDetail;
	EditText txtAmount;
	EditText txtTaxPercent;
	EditText txtTaxAmount;
	EditText txtAmountWithTax;
	EditText txtDescription1;
	EditText txtDiscountValue;
	EditText txtDiscountAmount;
	EditText txtMRP;
	//endregion

	//region Tax
	DropDownListEx ddlBillSundry;
	DropDownListEx ddlBillSundrySaleAccount;
	DropDownListEx ddlBillSundryPartyAccount;
	//endregion

	ListViewEx lstItems;
	TextView itemTotal;
	TextView taxTotal;
	TextView lblGrandTotal;
	TextView lblCount;
	SaleItemAdapter adapter;
	SparseBooleanArray selected;
	int amountDecimals;

	private void loadBillSundry(long companySid, long voucherType) throws Exception {
		MobileMasterFull bll = null;
		List<EMobileMasterFull> billSundry;

		try {
			bll = new MobileMasterFull(this);

			billSundry = bll.listBillSundry(companySid, voucherType);
		} finally {
			if (bll != null)
				bll.destroy();
		}

		if (billSundry == null)
			billSundry = new ArrayList<>();

		// The entry from getDefaultMasterDataObject is kept at index 0, so a list of size 2 has
		// exactly one real choice.
		billSundry.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, billSundry, "Alias");
		ddlBillSundry.setAdapter(adapter, billSundry);

		// With a single real choice it is selected so the user need not pick it.
		if (billSundry.size() == 2)
			ddlBillSundry.setSelectedItem(1);
	}

	private void loadBillSundryParty(long companySid, long voucherType) throws Exception {
		MobileMasterFull bll = null;
		List<EMobileMasterFull> funds;

		try {
			bll = new MobileMasterFull(this);

			funds = bll.listNonPartyAccounts(companySid, voucherType);
		} finally {
			if (bll != null)
				bll.destroy();
		}

		if (funds == null)
			funds = new ArrayList<>();

		funds.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, funds, "Alias");
		// Both dropdowns share one adapter and one list, so they always offer the same accounts.
		ddlBillSundrySaleAccount.setAdapter(adapter, funds);
		ddlBillSundryPartyAccount.setAdapter(adapter, funds);

		if (funds.size() == 2) {
			ddlBillSundrySaleAccount.setSelectedItem(1);
			ddlBillSundryPartyAccount.setSelectedItem(1);
		}
	}

	private void preserveHeader() throws ParseException {
		EMobileCompanyFull selectedCompany = (EMobileCompanyFull)ddlCompany.getSelectedItem();
		// Without a selected company nothing is copied to the voucher and no totals are refreshed.
		if (selectedCompany == null)
			return;

		voucherInfo.CompanyID = selectedCompany.SID;
		voucherInfo.CompanyName = selectedCompany.Name;
		voucherInfo.CompanyPrintName = selectedCompany.Print;
		super.setPreference("SaleVoucherCompany", String.valueOf(selectedCompany.SID));

		EMobileMasterFull selectedSeries = (EMobileMasterFull)ddlSeries.getSelectedItem();
		if (selectedSeries != null) {
			voucherInfo.SeriesCode = selectedSeries.Code;

			// Series, sale type and godown preferences are stored per company SID, so each company
			// remembers its own choices.
			super.setPreference(selectedCompany.SID, "SaleVoucherSeries", String.valueOf(selectedSeries.Code));
		} else
			voucherInfo.SeriesCode =0;

		voucherInfo.DateString = dtpDate.getDateString();
		voucherInfo.Number = txtNumber.getText().toString();

		EMobileMasterFull selectedParty = (EMobileMasterFull)ddlParty.getSelectedItem();
		if (selectedParty != null) {
			voucherInfo.PartyCode = selectedParty.Code;
			voucherInfo.PartyName = selectedParty.Name;
			voucherInfo.PartyStateCode = selectedParty.PL1;
			voucherInfo.PartyPrintName = selectedParty.Print;
		} else {
			voucherInfo.PartyCode = 0;
			voucherInfo.PartyName = "";
			voucherInfo.PartyPrintName = "";
		}

		EMobileMasterFull selectedSaleType = (EMobileMasterFull)ddlSaleType.getSelectedItem();
		// The sale type is kept only for companies with TaxApplicable; otherwise its code is reset
		// to 0.
		if (selectedSaleType != null && selectedCompany.TaxApplicable) {
			voucherInfo.SaleTypeCode = selectedSaleType.Code;
			voucherInfo.TaxationType = selectedSaleType.B3 ? (byte)1 : (byte) 0;
			voucherInfo.RegionType = selectedSaleType.I1 == 0 ? (byte) 0 : (byte) 1;
			voucherInfo.SaleAccountCode = selectedSaleType.CM1;

			super.setPreference(selectedCompany.SID, "SaleVoucherSaleType", String.valueOf(selectedSaleType.Code));
		} else
			voucherInfo.SaleTypeCode = 0;

		EMobileMasterFull selectedGodown = (EMobileMasterFull)ddlGodown.getSelectedItem();
		// The godown is kept only for MultiGodown companies; otherwise its code is reset to 0.
		if(selectedGodown != null && selectedCompany.MultiGodown) {
			voucherInfo.GodownCode = selectedGodown.Code;

			super.setPreference(selectedCompany.SID, "SaleVoucherGodown", String.valueOf(selectedGodown.Code));
		} else
			voucherInfo.GodownCode = 0;

		// Reset before summing so repeated calls do not add to an earlier total.
		voucherInfo.SaleAmount = 0;

		for(EMobileItem item : itemInfo)
			voucherInfo.SaleAmount += item.Amount;

		voucherInfo.Narration = txtNarration.getText().toString();

		itemTotal.setText(Utility.roundOffDecimals(selectedCompany.CountryCode, amountDecimals, adjustItemTotal()));
		taxTotal.setText(Utility.roundOffDecimals(selectedCompany.CountryCode, amountDecimals, adjustTaxTotal()));

		adjustItemSerialNumberAndTotal();
		adjustGrandTotal();
	}

	private boolean preserveItem() throws ParseException {
		if (!validateItem())
			return false;

		EMobileMasterFull selectedItem = (EMobileMasterFull)ddlItem.getSelectedItem();
		if (selectedItem == null)
			return false;

		// A tag holding an EMobileItem means an existing row is being edited: it is changed in
		// place and not appended again.
		boolean isUpdate = (ddlItem.getTag() != null && ddlItem.getTag() instanceof EMobileItem);
		EMobileItem item;

		if (isUpdate) {
			// Update.
			int index = itemInfo.indexOf(ddlItem.getTag());
			item = itemInfo.get(index);
		} else {
			// Insert.
			item = new EMobileItem();
			// New rows get the next serial number; adjustItemSerialNumberAndTotal renumbers all
			// rows 1..n after any deletion.
			item.SerialNo = itemInfo.size() + 1;
			item.Code = selectedItem.Code;
			item.ItemName = selectedItem.Name;
			item.ItemPrintName = selectedItem.Print;
			item.ConversionFactor = selectedItem.D1;
			item.PkgConversionFactor = selectedItem.D24;
		}

		EMobileMasterFull selectedUnit = (EMobileMasterFull)ddlUnit.getSelectedItem();

		if (selectedUnit.Code == selectedItem.CM1) {
			// Base Unit
			boolean hasAltUnit = (ddlUnit.getCount() > 2);

			item.Unit = selectedUnit.Code;
			item.UnitName = selectedUnit.Name;

			if (hasAltUnit) {
				EMobileMasterFull adjUnit = (EMobileMasterFull)ddlUnit.getItem(2);
				item.AltUnit = adjUnit.Code;
				item.AltUnitName = adjUnit.Name;
			}
			else {
				item.AltUnit = item.Unit;
				item.AltUnitName = item.UnitName;
			}

			item.UnitType = 0;
			item.Quantity = Utility.parseDouble(txtQuantity.getText().toString());
			// E.g. quantity 5 with ConversionFactor 12 gives AltQuantity 60; a price of 120 gives
			// AltPrice 10.
			item.AltQuantity = (!hasAltUnit) ? item.Quantity : item.Quantity * item.ConversionFactor;
			item.ListPrice = Utility.parseDouble(txtPrice.getText().toString());
			item.Price = Utility.parseDouble(txtEffectivePrice.getText().toString());
			item.AltPrice = (!hasAltUnit) ? item.Price : item.Price / item.ConversionFactor;

			if (lblParameter.getTag() != null) {
				List<EMobileItemParameter> parameters = (List<EMobileItemParameter>)lblParameter.getTag();

				for (EMobileItemParameter size : parameters) {
					size.ConversionFactor = item.ConversionFactor;
					size.Quantity = size.QuantityEntered;
					size.AltQuantity = (!hasAltUnit) ? size.Quantity : size.Quantity * size.ConversionFactor;
					size.Price = item.Price;
					size.AltPrice = (!hasAltUnit) ? size.Price : size.Price / size.ConversionFactor;
					// Each size's amount comes from its own quantity and the item's price, not
					// from the item's amount.
					size.Amount = size.Quantity * size.Price;
				}

				item.Parameters = parameters;
			}

		} else if (selectedUnit.Code == selectedItem.CM2) {
			// Alt Unit
			EMobileMasterFull baseUnit = (EMobileMasterFull)ddlUnit.getItem(1);

			item.AltUnit = selectedUnit.Code;
			item.AltUnitName = selectedUnit.Name;

			item.Unit = baseUnit.Code;
			item.UnitName = baseUnit.Name;

			item.UnitType = 1;
			item.AltQuantity = Utility.parseDouble(txtQuantity.getText().toString());
			// Entered in the alternate unit, so the base quantity is derived, e.g. 24 / 12 = 2.
			item.Quantity = item.AltQuantity / item.ConversionFactor;
			item.AltPrice = Utility.parseDouble(txtEffectivePrice.getText().toString());
			item.Price = item.AltPrice;
			item.ListPrice = Utility.parseDouble(txtPrice.getText().toString());

			if (lblParameter.getTag() != null) {
				List<EMobileItemParameter> parameters = (List<EMobileItemParameter>)lblParameter.getTag();

				for (EMobileItemParameter size : parameters) {
					size.ConversionFactor = item.ConversionFactor;
					size.AltQuantity = size.QuantityEntered;
					size.Quantity = size.AltQuantity / size.ConversionFactor;
					size.AltPrice = item.AltPrice;
					size.Price = size.AltPrice;
					size.Amount = size.Quantity * size.Price;
				}

				item.Parameters = parameters;
			}
		} else {
			// Package
			EMobileMasterFull baseUnit = (EMobileMasterFull)ddlUnit.getItem(1);
			boolean hasAltUnit = (ddlUnit.getCount() > 2);
			EMobileMasterFull packageUnit;

			item.PkgQuantity = Utility.parseDouble(txtQuantity.getText().toString());
			// E.g. 3 packages with PkgConversionFactor 10 give Quantity 30, and a PkgPrice of 500
			// gives Price 50.
			item.Quantity = item.PkgQuantity * item.PkgConversionFactor;

			if (hasAltUnit) {
				item.AltQuantity = item.Quantity * item.ConversionFactor;
				item.AltUnitName = ((EMobileMasterFull)ddlUnit.getItem(2)).Name;

				// The package unit follows the alternate unit, so it sits at index 3 with an
				// alternate unit and at index 2 without one.
				packageUnit = (EMobileMasterFull)ddlUnit.getItem(3);
			} else {
				item.AltQuantity = item.Quantity;
				packageUnit = (EMobileMasterFull)ddlUnit.getItem(2);
			}

			item.Unit = selectedItem.CM1;
			item.UnitName = baseUnit.Name;

			item.AltUnit = selectedItem.CM2;

			item.PkgUnit = selectedItem.CM10;
			item.PkgUnitName = packageUnit.Name;
			item.PkgPrice = Utility.parseDouble(txtEffectivePrice.getText().toString());
			item.Price = item.PkgPrice / item.PkgConversionFactor;
			item.ListPrice = Utility.parseDouble(txtPrice.getText().toString());
			item.AltPrice = (!hasAltUnit) ? item.Price : item.Price / item.ConversionFactor;
			item.UnitType = 2;

			if (lblParameter.getTag() != null) {
				List<EMobileItemParameter> parameters = (List<EMobileItemParameter>)lblParameter.getTag();

				for (EMobileItemParameter size : parameters) {
					size.ConversionFactor = item.PkgConversionFactor;
					size.Quantity = size.Quantity;
					size.AltQuantity = (!hasAltUnit) ? size.Quantity : size.Quantity * size.ConversionFactor;
					size.Price = item.PkgPrice;
					size.AltPrice = (!hasAltUnit) ? size.Price : size.Price / size.ConversionFactor;
					size.Amount = size.Quantity * size.Price;
				}

				item.Parameters = parameters;
			}
		}

		if (lblTaxDetail.getTag() != null)
			item.Tax = (EMobileItemTax)lblTaxDetail.getTag();
		else
			item.Tax = new EMobileItemTax();

		item.Amount = Utility.parseDouble(txtAmount.getText().toString());
		item.AmountWithTax = Utility.parseDouble(txtAmountWithTax.getText().toString());
		item.Description1 = txtDescription1.getText().toString();
		item.HsnCode = selectedItem.HsnCode;
		item.DiscountValue = Utility.parseDouble(txtDiscountValue.getText().toString());
		item.DiscountAmount = Utility.parseDouble(txtDiscountAmount.getText().toString());
		item.MRPPrice = Utility.parseDouble(txtMRP.getText().toString());
		// An MRP of 0 counts as not entered and falls back to the item's D2.
		if (item.MRPPrice == 0)
			item.MRPPrice = selectedItem.D2;

		if (!isUpdate)
			itemInfo.add(item);

		// Once a row exists the company is locked, so every row belongs to one company; it is
		// unlocked again only when the list becomes empty.
		ddlCompany.setEnabled(false);
		return true;
	}

	private boolean validateItem() {
		if (ddlItem.getSelectedItem() == null) {
			showMessageBox("Item is required.");
			return false;
		}

		// The check rejects a selection whose Code is 0 as well as no selection at all.
		if(((EMobileMasterFull)ddlItem.getSelectedItem()).Code == 0) {
			showMessageBox("Item is required.");
			return false;
		}

		if (ddlUnit.getSelectedItem() == null) {
			showMessageBox("Unit is required.");
			return false;
		}

		if(((EMobileMasterFull)ddlUnit.getSelectedItem()).Code == 0) {
			showMessageBox("Unit is required.");
			return false;
		}

		if (txtQuantity.getText().toString().isEmpty()) {
			showMessageBox("Quantity is required.");
			return false;
		}

		// A quantity that parses to zero or below is rejected with the same message as an empty
		// one.
		if (Utility.parseDouble(txtQuantity.getText().toString()) <= 0) {
			showMessageBox("Quantity is required.");
			return false;
		}

		if (txtPrice.getText().toString().isEmpty()) {
			showMessageBox("Price is required.");
			return false;
		}

		// The minimum price check runs only for users with this permission, and compares the
		// effective price against the item's D10.
		if ( userPermissions.hasStopBelowMinSalePricePermission(cache.getUserId()) && Utility.parseDouble(txtEffectivePrice.getText().toString()) <
				((EMobileMasterFull)ddlItem.getSelectedItem()).D10) {
			showMessageBox("Price is not allowed below min. sale price.");
			return false;
		}

		return true;
	}

	private boolean validateTax() {
		if (ddlBillSundry.getSelectedItem() == null) {
			showMessageBox("Bill Sundry is required.");
			return false;
		}

		if(((EMobileMasterFull)ddlBillSundry.getSelectedItem()).Code == 0) {
			showMessageBox("Bill Sundry is required.");
			return false;
		}

		// A tax percent is required only when the selected bill sundry has a nonzero I2; an amount
		// is always required.
		if(((EMobileMasterFull)ddlBillSundry.getSelectedItem()).I2 != 0)
			if (txtTaxPercent.getText().toString().isEmpty()) {
				showMessageBox("Tax Percent is required.");
				return false;
			}

		if (txtTaxAmount.getText().toString().isEmpty()) {
			showMessageBox("Bill Sundry Amount are required.");
			return false;
		}


		return true;
	}

	private void populateItemList() {
		EMobileCompanyFull selectedCompany = (EMobileCompanyFull)ddlCompany.getSelectedItem();
		// Falls back to companyInfo when no company is selected, so a country code is always
		// available for formatting.
		EMobileCompanyFull activeCompany = (selectedCompany == null) ? companyInfo : selectedCompany;

		adapter = new SaleItemAdapter(EditSaleVoucherActivity.this, lstItems, itemInfo, activeCompany.CountryCode);
		lstItems.setAdapter(adapter);

		lstItems.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		lstItems.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				mode.setTitle(lstItems.getCheckedItemCount() + " item(s) selected");
				adapter.toggleSelection(position);
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(R.menu.voucher_item_action_menu, menu);
				return true;

			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false leaves the action menu as inflated by onCreateActionMode.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				try {
					if (item.getItemId() == R.id.delete) {
						selected = adapter.getSelectedIds();

						// Walk the checked positions from the highest down, so removing one row
						// never shifts the index of a row still waiting to be removed.
						for (int i = (selected.size() - 1); i >= 0; i--) {
							if (selected.valueAt(i)) {
								EMobileItem iteration = adapter.getItem(selected.keyAt(i));
								adapter.remove(iteration);
							}
						}

						EMobileCompanyFull selectedCompany = (EMobileCompanyFull)ddlCompany.getSelectedItem();
						EMobileCompanyFull activeCompany = (selectedCompany == null) ? companyInfo : selectedCompany;

						itemTotal.setText(Utility.roundOffDecimals(activeCompany.CountryCode, amountDecimals, adjustItemTotal()));

						adjustItemSerialNumberAndTotal();

						showMessageToast("Item(s) deleted successfully.");

						mode.finish();
						return true;
					} else return false;
				} catch (Exception ex) {
					LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());
				}
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Clears the adapter's selection when the action mode closes, whether or not
				// anything was deleted.
				adapter.removeSelection();
			}
		});
	}

	private void adjustItemSerialNumberAndTotal() {
		double amount = 0, quantity;
		int total = itemInfo.size();

		for (int i = 0; i < total; i++) {
			EMobileItem iteration = itemInfo.get(i);

			// Null rows add nothing to the amount but still count toward the row total and use up
			// a serial number.
			if (iteration == null)
				continue;

			iteration.SerialNo = i + 1;

			amount += iteration.Amount;
			quantity = iteration.Quantity;
		}

		voucherInfo.Amount = amount;

		EMobileCompanyFull selectedCompany = (EMobileCompanyFull)ddlCompany.getSelectedItem();
		EMobileCompanyFull activeCompany = (selectedCompany == null) ? companyInfo : selectedCompany;

		lblCount.setText(String.valueOf(total));
		lblGrandTotal.setText(Utility.roundOffDecimals(activeCompany.CountryCode, amountDecimals, amount));

		// An empty list lets the user choose a company again.
		if (total <= 0)
			ddlCompany.setEnabled(true);
	}

}
