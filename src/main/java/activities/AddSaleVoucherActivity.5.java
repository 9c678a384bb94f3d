package activities;

import aloof.peddle.R;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobileMasterFull;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;

import entities.EMobileAccount;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemParameter;
import entities.EMobileItemTax;
import entities.EMobileMasterFull;
import entities.EMobileSalesVoucher;
import entities.EMobileVoucherTax;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import utilities.Utility;

public class AddSaleVoucherActivity extends ActivityBase implements
		TabHost.OnTabChangeListener {

	DateTimePickerEx dtpDate;
	EditTextEx txtNumber;
	DropDownListEx ddlParty;
	EditText txtAmount, txtNarration;
	DropDownListEx ddlSeries, ddlCompany, ddlSaleType, ddlGodown, ddlBillSundrySaleAccount, ddlBillSundryPartyAccount;
	DropDownListEx ddlBillSundry;
	EditText txtTaxPercent, txtTaxAmount;

	DropDownListEx ddlItem;
	EditText txtQuantity, txtAmountWithTax, txtDescription1,
			txtPrice, txtDiscountValue, txtDiscountAmount;
	EditText txtMRP;
	DropDownListEx ddlUnit;
	TextView lblParameter, lblTaxDetail, txtEffectivePrice;

	EMobileSalesVoucher voucherInfo;
	List<EMobileItem> itemInfo;
	List<EMobileVoucherTax> taxInfo;
	List<EMobileAccount> accInfo;

	private void loadBillSundry(long companyId, long seriesCode)
			throws Exception {
		try {
			MobileMasterFull master = null;
			List<EMobileMasterFull> list = null;

			try {
				master = new MobileMasterFull(this);
				list = master.listBillSundry(companyId, seriesCode);
			} finally {
				if (master != null) {
					master.destroy();
				}
			}

			if (list == null) {
				list = new ArrayList<>();
			}

			// Index 0 always holds the default placeholder, so a size of 2 below means exactly one
			// real entry, which is then selected automatically.
			list.add(0, this.getDefaultMasterDataObject());

			ArrayAdapterEx ddlTmpAdapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item,
					list, "Alias");
			ddlBillSundry.setAdapter(ddlTmpAdapter, list);

			if (list.size() == 2) {
				ddlBillSundry.setSelectedItem(1);
			}
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	private void loadBillSundryParty(long companyId, long seriesCode)
			throws Exception {
		try {
			MobileMasterFull master = null;
			List<EMobileMasterFull> list = null;

			try {
				master = new MobileMasterFull(this);
				list = master.listNonPartyAccounts(companyId, seriesCode);
			} finally {
				if (master != null) {
					master.destroy();
				}
			}

			if (list == null) {
				list = new ArrayList<>();
			}

			list.add(0, this.getDefaultMasterDataObject());

			ArrayAdapterEx ddlPartyAdapterEx = new ArrayAdapterEx<>(
					this, R.layout.gen_spinner_item, list, "Alias");
			// Both dropdowns share one adapter and one list, so they always offer the same
			// accounts.
			ddlBillSundrySaleAccount.setAdapter(ddlPartyAdapterEx, list);
			ddlBillSundryPartyAccount.setAdapter(ddlPartyAdapterEx, list);
			if (list.size() == 2) {
				ddlBillSundrySaleAccount.setSelectedItem(1);
				ddlBillSundryPartyAccount.setSelectedItem(1);
			}
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	private void preserveHeader() throws ParseException {
		EMobileMasterFull master;
		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		// With no company selected, voucherInfo is left untouched.
		if (company == null) {
			return;
		}

		this.voucherInfo.CompanyID = company.SID;
		this.voucherInfo.CompanyName = company.Name;
		// The company is stored as a plain preference, while series, sale type and godown are
		// stored per company SID.
		super.setPreference("SaleVoucherCompany",
				String.valueOf(company.SID));

		master = (EMobileMasterFull) ddlSeries.getSelectedItem();
		if (master != null) {
			this.voucherInfo.SeriesCode = master.Code;
			super.setPreference(company.SID, "SaleVoucherSeries",
					String.valueOf(master.Code));
		} else {
			this.voucherInfo.SeriesCode = 0;
		}

		this.voucherInfo.DateString = dtpDate.getDateString();
		this.voucherInfo.Number = txtNumber.getText().toString();

		master = (EMobileMasterFull) ddlParty.getSelectedItem();
		if (master != null) {
			this.voucherInfo.PartyCode = master.Code;
			this.voucherInfo.PartyName = master.Name;
			this.voucherInfo.PartyStateCode = master.PL1;
		} else {
			this.voucherInfo.PartyCode = 0;
			this.voucherInfo.PartyName = "";
		}

		master = (EMobileMasterFull) ddlSaleType.getSelectedItem();
		// Sale type and godown are recorded only when the company has tax or multiple godowns
		// enabled. Otherwise their codes are 0.
		if (master != null && company.TaxApplicable) {
			this.voucherInfo.SaleTypeCode = master.Code;
			this.voucherInfo.TaxationType = master.B3 ? (byte) 1 : (byte) 0;
			this.voucherInfo.RegionType = master.I1 == 0 ? (byte) 0 : (byte) 1;
			super.setPreference(company.SID, "SaleVoucherSaleType",
					String.valueOf(master.Code));
		} else {
			this.voucherInfo.SaleTypeCode = 0;
		}

		master = (EMobileMasterFull) ddlGodown.getSelectedItem();
		if (master != null && company.MultiGodown) {
			this.voucherInfo.GodownCode = master.Code;
			super.setPreference(company.SID, "SaleVoucherGodown",
					String.valueOf(master.Code));
		} else {
			this.voucherInfo.GodownCode = 0;
		}

		// The total is recomputed from scratch on each call. For example, items of 100 and 50 give
		// 150.
		this.voucherInfo.SaleAmount = 0;
		for (EMobileItem item : this.itemInfo) {
			this.voucherInfo.SaleAmount += item.Amount;
		}

		this.voucherInfo.Narration = txtNarration.getText().toString();
	}

	private void AddAccountsInfo() {
		this.accInfo = new ArrayList<>();
		double itemSgstAmount, itemCgstAmount, itemIgstAmount, itemCessAmount = 0;
		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		EMobileMasterFull saleType = company.TaxApplicable ? (EMobileMasterFull) ddlSaleType.getSelectedItem() : null;

		EMobileAccount acc = new EMobileAccount();
		acc.Code = this.voucherInfo.PartyCode;
		// SerialNo is always one more than the current list size, so entries are numbered 1, 2, 3
		// and so on in the order they are added.
		acc.SerialNo = this.accInfo.size() + 1;
		// With B3 set the party gets voucherInfo.Amount. Otherwise it gets the plain sum of item
		// amounts.
		if (saleType != null && saleType.B3) {
			acc.Amount = this.voucherInfo.Amount;
		} else {
			acc.Amount = this.voucherInfo.SaleAmount;
		}
		// The party is posted as AmountType 2 and the sale account as AmountType 1. Tax and bill
		// sundry entries follow the same sides.
		acc.AmountType = 2;
		this.accInfo.add(acc);

		acc = new EMobileAccount();
		acc.Code = company.TaxApplicable ? this.voucherInfo.SaleAccountCode : 4;
		acc.SerialNo = this.accInfo.size() + 1;
		acc.Amount = this.voucherInfo.SaleAmount;
		acc.AmountType = 1;
		this.accInfo.add(acc);

		// acc still refers to the sale account entry here, so the folding below adds tax to that
		// entry. Any entry added between it and this point would receive the tax instead.
		if (company.TaxApplicable && saleType.B3) {
			// An I1 of 0 splits tax into CGST and SGST entries, and any other value posts a single
			// IGST entry. Cess gets its own entry only when its total is above 0.
			if (saleType.I1 == 0) {
				itemCgstAmount = 0;
				itemSgstAmount = 0;
				itemCessAmount = 0;
				for (EMobileItem item : itemInfo) {
					itemCgstAmount += item.Tax.CgstAmount;
					itemSgstAmount += item.Tax.SgstAmount;
					itemCessAmount += item.Tax.CessAmount;
				}
				if (saleType.B23) {
					// taxes are folded into the sale account entry
					acc.Amount += itemCgstAmount + itemSgstAmount + itemCessAmount;
				} else {
					acc = new EMobileAccount();
					acc.Code = saleType.CM4;
					acc.SerialNo = this.accInfo.size() + 1;
					acc.Amount = itemCgstAmount;
					acc.AmountType = 1;
					this.accInfo.add(acc);

					acc = new EMobileAccount();
					acc.Code = saleType.CM7;
					acc.SerialNo = this.accInfo.size() + 1;
					acc.Amount = itemSgstAmount;
					acc.AmountType = 1;
					this.accInfo.add(acc);

					if (itemCessAmount > 0) {
						acc = new EMobileAccount();
						acc.Code = saleType.CM5;
						acc.SerialNo = this.accInfo.size() + 1;
						acc.Amount = itemCessAmount;
						acc.AmountType = 1;
						this.accInfo.add(acc);
					}
				}
			} else {
				itemIgstAmount = 0;
				itemCessAmount = 0;
				for (EMobileItem item : itemInfo) {
					itemIgstAmount += item.Tax.IgstAmount;
					itemCessAmount += item.Tax.CessAmount;
				}
				if (saleType.B23) {
					acc.Amount += itemIgstAmount + itemCessAmount;
				} else {
					acc = new EMobileAccount();
					acc.Code = saleType.CM4;
					acc.SerialNo = this.accInfo.size() + 1;
					acc.Amount = itemIgstAmount;
					acc.AmountType = 1;
					this.accInfo.add(acc);

					if (itemCessAmount > 0) {
						acc = new EMobileAccount();
						acc.Code = saleType.CM5;
						acc.SerialNo = this.accInfo.size() + 1;
						acc.Amount = itemCessAmount;
						acc.AmountType = 1;
						this.accInfo.add(acc);
					}
				}
			}
		}

		for (EMobileVoucherTax billSundry : taxInfo) {
			double amount = billSundry.Amount;
			// Every nature other than 1 is posted as a negative amount. For example, a bill sundry
			// of 20 becomes -20 on both sides.
			if (billSundry.TaxNature != 1) {
				amount = amount * -1;
			}

			// Each side is posted only when its account code is positive, so a bill sundry with
			// neither code adds no entries.
			if (billSundry.PartyAccountCode > 0) {
				acc = new EMobileAccount();
				acc.Code = billSundry.PartyAccountCode;
				acc.SerialNo = this.accInfo.size() + 1;
				acc.Amount = amount;
				acc.AmountType = 2;
				this.accInfo.add(acc);
			}

			if (billSundry.SaleAccountCode > 0) {
				acc = new EMobileAccount();
				acc.Code = billSundry.SaleAccountCode;
				acc.SerialNo = this.accInfo.size() + 1;
				acc.Amount = amount;
				acc.AmountType = 1;
				this.accInfo.add(acc);
			}
		}
	}

	private boolean preserveItem() throws ParseException {
		if (!this.validateItem()) {
			return false;
		}

		EMobileItem item;
		EMobileMasterFull unit = null, altUnit = null, pkgUnit = null, master = (EMobileMasterFull) ddlItem.getSelectedItem();
		if (master == null) {
			return false;
		}

		// Edit mode requires the tag to be the very item held in itemInfo. indexOf returns -1 for
		// anything else, and get would then throw.
		boolean editMode = ddlItem.getTag() != null
				&& ddlItem.getTag() instanceof EMobileItem;

		if (editMode) {
			int index = this.itemInfo.indexOf(ddlItem.getTag());
			item = this.itemInfo.get(index);
		} else {
			item = new EMobileItem();
			// Code, names and conversion factors are set only for new items, so an edited item
			// keeps its original ones.
			item.SerialNo = this.itemInfo.size() + 1;
			item.Code = master.Code;
			item.ItemName = master.Name;
			item.ItemPrintName = master.Print;
			item.ConversionFactor = master.D1;
			item.PkgConversionFactor = master.D24;
		}

		EMobileMasterFull selectedUnit = (EMobileMasterFull) ddlUnit.getSelectedItem();
		boolean altUnitExists = false;

		// The unit list holds the main unit at index 1 and the alternate unit at 2 when there are
		// more than 2 entries, with the package unit after them. Choosing the main unit gives
		// UnitType 0, the alternate gives 1 and the package gives 2.
		if (selectedUnit.Code == master.CM1) {
			altUnitExists = ddlUnit.getCount() > 2 ? true : false;
			unit = selectedUnit;
			item.Unit = unit.Code;
			item.UnitName = unit.Name;
			if (altUnitExists) {
				altUnit = (EMobileMasterFull) ddlUnit.getItem(2);
				item.AltUnit = altUnit.Code;
				item.AltUnitName = altUnit.Name;
			} else {
				item.AltUnit = item.Unit;
				item.AltUnitName = item.UnitName;
			}

			item.UnitType = 0;
			item.Quantity = Utility.parseDouble(txtQuantity.getText()
					.toString());
			if (altUnitExists) {
				// For example, quantity 2 with ConversionFactor 12 gives AltQuantity 24, and price
				// 120 gives AltPrice 10. These are doubles, so a zero factor yields Infinity or
				// NaN rather than an exception.
				item.AltQuantity = item.Quantity * item.ConversionFactor;
			} else {
				item.AltQuantity = item.Quantity;
			}

			item.ListPrice = Utility
					.parseDouble(txtPrice.getText().toString());
			item.Price = Utility.parseDouble(txtEffectivePrice.getText()
					.toString());
			if (altUnitExists) {
				item.AltPrice = item.Price / item.ConversionFactor;
			} else {
				item.AltPrice = item.Price;
			}

			if (lblParameter.getTag() != null) {
				List<EMobileItemParameter> parametersList = (List<EMobileItemParameter>) lblParameter
						.getTag();
				for (EMobileItemParameter parameter : parametersList) {
					parameter.ConversionFactor = item.ConversionFactor;
					parameter.Quantity = parameter.QuantityEntered;
					if (altUnitExists) {
						parameter.AltQuantity = parameter.Quantity
								* parameter.ConversionFactor;
					} else {
						parameter.AltQuantity = parameter.Quantity;
					}
					parameter.Price = item.Price;
					if (altUnitExists) {
						parameter.AltPrice = parameter.Price
								/ parameter.ConversionFactor;
					} else {
						parameter.AltPrice = parameter.Price;
					}
					parameter.Amount = parameter.Quantity * parameter.Price;
				}

				item.Parameters = parametersList;
			}
		} else if (selectedUnit.Code == master.CM2) {
			unit = (EMobileMasterFull) ddlUnit.getItem(1);
			item.AltUnit = selectedUnit.Code;
			item.AltUnitName = selectedUnit.Name;
			item.Unit = unit.Code;
			item.UnitName = unit.Name;
			item.UnitType = 1;
			item.AltQuantity = Utility.parseDouble(txtQuantity.getText()
					.toString());
			// An entered alt quantity of 24 with factor 12 gives quantity 2. The entered price is
			// stored unchanged as both AltPrice and Price.
			item.Quantity = item.AltQuantity / item.ConversionFactor;
			item.AltPrice = Utility.parseDouble(txtEffectivePrice.getText()
					.toString());
			item.Price = item.AltPrice;
			item.ListPrice = Utility
					.parseDouble(txtPrice.getText().toString());
			if (lblParameter.getTag() != null) {
				List<EMobileItemParameter> parametersList = (List<EMobileItemParameter>) lblParameter
						.getTag();
				for (EMobileItemParameter parameter : parametersList) {
					parameter.ConversionFactor = item.ConversionFactor;
					parameter.AltQuantity = parameter.QuantityEntered;
					parameter.Quantity = parameter.AltQuantity
							/ parameter.ConversionFactor;
					parameter.AltPrice = item.AltPrice;
					parameter.Price = parameter.AltPrice;
					parameter.Amount = parameter.Quantity * parameter.Price;
				}

				item.Parameters = parametersList;
			}
		} else {
			unit = (EMobileMasterFull) ddlUnit.getItem(1);
			altUnitExists = ddlUnit.getCount() > 2 ? true : false;
			item.PkgQuantity = Utility.parseDouble(txtQuantity.getText()
					.toString());
			// For example, 3 packages with PkgConversionFactor 10 give quantity 30, and a PkgPrice
			// of 500 gives Price 50.
			item.Quantity = item.PkgQuantity * item.PkgConversionFactor;
			if (altUnitExists) {
				item.AltQuantity = item.Quantity * item.ConversionFactor;
				item.AltUnitName = ((EMobileMasterFull) ddlUnit.getItem(2)).Name;
				pkgUnit = (EMobileMasterFull) ddlUnit.getItem(3);
			} else {
				item.AltQuantity = item.Quantity;
				pkgUnit = (EMobileMasterFull) ddlUnit.getItem(2);
			}

			item.Unit = master.CM1;
			item.UnitName = unit.Name;
			item.AltUnit = master.CM2;
			item.PkgUnit = master.CM10;
			item.PkgUnitName = pkgUnit.Name;
			item.PkgPrice = Utility.parseDouble(txtEffectivePrice.getText()
					.toString());
			item.Price = item.PkgPrice / item.PkgConversionFactor;
			item.ListPrice = Utility
					.parseDouble(txtPrice.getText().toString());
			if (altUnitExists) {
				item.AltPrice = item.Price / item.ConversionFactor;
			} else {
				item.AltPrice = item.Price;
			}

			item.UnitType = 2;
			if (lblParameter.getTag() != null) {
				List<EMobileItemParameter> parametersList = (List<EMobileItemParameter>) lblParameter
						.getTag();
				for (EMobileItemParameter parameter : parametersList) {
					parameter.ConversionFactor = item.PkgConversionFactor;
					parameter.Quantity = parameter.Quantity;
					if (altUnitExists) {
						parameter.AltQuantity = parameter.Quantity
								* parameter.ConversionFactor;
					} else {
						parameter.AltQuantity = parameter.Quantity;
					}

					parameter.Price = item.PkgPrice;
					if (altUnitExists) {
						parameter.AltPrice = parameter.Price
								/ parameter.ConversionFactor;
					} else {
						parameter.AltPrice = parameter.Price;
					}

					parameter.Amount = parameter.Quantity * parameter.Price;
				}

				item.Parameters = parametersList;
			}
		}

		// An empty tax object is used when none is attached, so the tax sums over itemInfo never
		// meet a null Tax.
		if (lblTaxDetail.getTag() != null) {
			item.Tax = (EMobileItemTax) lblTaxDetail.getTag();
		} else {
			item.Tax = new EMobileItemTax();
		}

		item.Amount = Utility.parseDouble(txtAmount.getText().toString());
		item.AmountWithTax = Utility.parseDouble(txtAmountWithTax.getText()
				.toString());
		item.Description1 = txtDescription1.getText().toString();
		item.HsnCode = master.HsnCode;
		item.DiscountValue = Utility.parseDouble(txtDiscountValue.getText()
				.toString());
		item.DiscountAmount = Utility.parseDouble(txtDiscountAmount.getText()
				.toString());
		item.MRPPrice = Utility.parseDouble(txtMRP.getText().toString());
		// An MRP of 0 falls back to the item master's D2.
		if (item.MRPPrice == 0) {
			item.MRPPrice = master.D2;
		}

		if (!editMode) {
			this.itemInfo.add(item);
		}
		// The company is locked once an item is saved, so all items belong to one company.
		ddlCompany.setEnabled(false);
		return true;
	}

	private boolean validateItem() {
		// A Code of 0 counts as no selection, which rejects the placeholder row.
		if (ddlItem.getSelectedItem() == null) {
			this.showMessageBox("Item is required.");
			return false;
		} else if (((EMobileMasterFull) ddlItem.getSelectedItem()).Code == 0) {
			this.showMessageBox("Item is required.");
			return false;
		}

		if (ddlUnit.getSelectedItem() == null) {
			this.showMessageBox("Unit is required.");
			return false;
		} else if (((EMobileMasterFull) ddlUnit.getSelectedItem()).Code == 0) {
			this.showMessageBox("Unit is required.");
			return false;
		}

		if (txtQuantity.getText().toString().isEmpty()) {
			this.showMessageBox("Quantity is required.");
			return false;
		} else if (Utility.parseDouble(txtQuantity.getText().toString()) <= 0) {
			this.showMessageBox("Quantity is required.");
			return false;
		}

		if (txtPrice.getText().toString().isEmpty()) {
			this.showMessageBox("Price is required.");
			return false;
		}
		// The min-price check runs only for users with this permission. It compares the effective
		// price, not the list price, against the item's D10.
		if (userPermissions.hasStopBelowMinSalePricePermission(cache.getUserId())) {
			if (Utility.parseDouble(txtEffectivePrice.getText().toString()) < ((EMobileMasterFull) ddlItem
					.getSelectedItem()).D10) {
				this.showMessageBox("Price is not allowed below min. sale price.");

				return false;
			}
		}
		return true;
	}

	private boolean validateTax() {
		if (ddlBillSundry.getSelectedItem() == null) {
			this.showMessageBox("Bill Sundry is required.");
			return false;
		} else if (((EMobileMasterFull) ddlBillSundry.getSelectedItem()).Code == 0) {
			this.showMessageBox("Bill Sundry is required.");
			return false;
		}

		// Tax percent is required only when the bill sundry's I2 is nonzero, while the amount is
		// always required.
		if (((EMobileMasterFull) ddlBillSundry.getSelectedItem()).I2 != 0 && txtTaxPercent.getText().toString().isEmpty()) {
			this.showMessageBox("Tax Percent is required.");
			return false;
		}

		if (txtTaxAmount.getText().toString().isEmpty()) {
			this.showMessageBox("Bill Sundry Amount are required.");
			return false;
		}
		return true;
	}

}
