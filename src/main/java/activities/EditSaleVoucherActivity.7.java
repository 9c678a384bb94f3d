package activities;
import adapters.SaleItemAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobileMasterFull;
import business.MobileMasterSupport;
import controls.DropDownListEx;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemTax;
import entities.EMobileMasterConfigurations;
import entities.EMobileMasterFull;
import entities.EMobileSalesVoucher;
import entities.EMobileVoucherTax;
import java.util.List;
import utilities.LogHelper;
import utilities.Utility;

public class EditSaleVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
	
	int amountDecimals;
	EMobileSalesVoucher voucherInfo;
	List<EMobileItem> itemInfo;
	List<EMobileVoucherTax> taxInfo;
	SaleItemAdapter adapter;
	EMobileCompanyFull companyInfo;
	
	DropDownListEx ddlCompany;
	DropDownListEx ddlSaleType;
	TextView lblStock;
	DropDownListEx ddlItemGroup;
	DropDownListEx ddlItem;
	DropDownListEx ddlUnit;
	EditText txtQuantity;
	EditText txtPrice;
	TextView txtEffectivePrice;
	EditText txtAmount;
	EditText txtDescription1;
	TextView lblItemMrp;
	TextView lblMRP;
	EditText txtMRP;
	TextView lblParameter;
	EditText txtAmountWithTax;
	TextView lblTaxDetail;
	EditText txtDiscountValue;
	EditText txtDiscountAmount;
	TextView lblDiscountValue;
	TextView lblDiscountAmount;
	TextView lblEffectivePrice;
	TextView lblAmountWithTax;
	EMobileItemTax itemTaxDetail;
	TextView lblSGSTRate;
	TextView lblSGSTAmount;
	EditText txtSGSTAmount;
	EditText txtSGSTRate;
	TextView lblCGSTRate;
	TextView lblCGSTAmount;
	EditText txtCGSTAmount;
	EditText txtCGSTRate;
	TextView lblIGSTRate;
	TextView lblIGSTAmount;
	EditText txtIGSTAmount;
	EditText txtIGSTRate;
	TextView lblCessRate;
	TextView lblCessAmount;
	EditText txtCessAmount;
	EditText txtCessRate;
	ImageView btnOK;
	TextView itemTotal;
	TextView taxTotal;
	
	// Recalculates the amount of every voucher sundry from its master definition
	private void updateSundries() {
		MobileMasterFull masterFull = new MobileMasterFull(this);
		String itemTotalText = itemTotal.getText().toString();
		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		// This reads the item total from the label rather than from the items, so callers must
		// refresh itemTotal before calling this method.
		double itemTotalAmount = Utility.parseDouble(itemTotalText);
		double baseAmount = 0.0;
		// Sundries are handled in list order, so a sundry based on the previous one sees that
		// sundry's freshly recalculated amount.
		for (int i = 0; i <= taxInfo.size() - 1; i++) {
			EMobileVoucherTax tax = taxInfo.get(i);
			EMobileMasterFull master = masterFull.getMaster(cache.getUserId(), company.SID, tax.Code);
			// A code with no master in the current company leaves that sundry's amount as it was.
			if (master != null) {
				if (master.I2 == 1) {
					// percentage based sundry; I3 tells what the percentage applies to
					int calculationBase = master.I3;
					if (calculationBase == 0) {
						baseAmount = 0.0;
						for (EMobileItem item : itemInfo) {
							if (master.D1 == 0.0) {
								baseAmount += item.Price * item.Quantity;
							} else {
								// When D1 is set, only D1 percent of each line's price times
								// quantity counts toward the base. For example, quantity 3 at
								// price 200 with D1 of 50 adds 300; with D1 of 0 the full 600 is
								// added.
								baseAmount += (item.Quantity * item.Price / 100.0) * master.D1;
							}
						}
					} else if (calculationBase == 1) {
						baseAmount = 0.0;
						for (EMobileItem item : itemInfo) {
							if (master.D1 == 0.0) {
								baseAmount += item.MRPPrice * item.Quantity;
							} else {
								baseAmount += (item.Quantity * item.MRPPrice / 100.0) * master.D1;
							}
						}
					} else if (calculationBase == 2) {
						if (master.D1 != 0.0) {
							baseAmount = itemTotalAmount / 100.0 * master.D1;
						} else {
							baseAmount = itemTotalAmount;
						}
					} else if (calculationBase == 4) {
						// based on the previous sundry's amount
						if (taxInfo.size() > 0) {
							// The first sundry has no predecessor, so its base is zero and its
							// amount comes out as zero.
							if (i > 0) {
								EMobileVoucherTax previousTax = taxInfo.get(i - 1);
								baseAmount = master.D1 == 0.0 ? previousTax.Amount : previousTax.Amount / 100.0 * master.D1;
							} else {
								baseAmount = 0.0;
							}
						}
					} else if (calculationBase == 6) {
						baseAmount = getTaxableAmount();
						if (master.D1 != 0.0) {
							baseAmount = baseAmount / 100.0 * master.D1;
						}
					} else if (calculationBase == 8) {
						if (master.D1 != 0.0) {
							baseAmount = itemTotalAmount / 100.0 * master.D1;
						} else {
							baseAmount = itemTotalAmount;
						}
					}
					// The base is scaled by the sundry's own rate. For example, a base of 300 at
					// rate 10 gives 30.
					tax.Amount = baseAmount / 100.0 * tax.Rate;
				} else if (master.I2 == 2) {
					// per main quantity
					double totalQuantity = 0.0;
					for (EMobileItem item : itemInfo) {
						totalQuantity += item.Quantity;
					}
					// The rate is applied per unit, with no percentage. For example, quantities of
					// 3 and 2 at rate 1.5 give 7.5.
					tax.Amount = totalQuantity * tax.Rate;
				} else if (master.I2 == 3) {
					// per alternate quantity
					double totalAltQuantity = 0.0;
					for (EMobileItem item : itemInfo) {
						totalAltQuantity += item.AltQuantity;
					}
					tax.Amount = totalAltQuantity * tax.Rate;
				}
			}
		}
	}
	
	public void adapterItemMenuClick(int menuId, int position) {
		try {
			if (menuId == R.id.delete) {
				// A voucher with status 2 cannot lose items, but its items can still be opened
				// read-only through edit.
				if (voucherInfo.Status != 2) {
					deleteItem(position);
					// Sundries are recalculated only after deleteItem has refreshed the item total
					// they read.
					updateSundries();
					populateTaxList();
					EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
					if (company == null) company = companyInfo;
					taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
				}
			} else if (menuId == R.id.edit) {
				editItem(position);
			}
		} catch (Exception e) {
			LogHelper.writeLog(e);
			showMessageBox(e.getMessage());
		}
	}
	
	private void editItem(int position) throws Exception {
		EMobileItem item = adapter.getItem(position);
		openItemPopup();
		// fill the popup without triggering the recalculation listeners
		txtQuantity.removeTextChangedListener(txtQuantityTextChangedListener);
		txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
		txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
		txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
		txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
		// The group and item are locked while editing, so only the quantity, price, discount and
		// text of the existing line can change.
		ddlItemGroup.setEnabled(false);
		ddlItem.setSelectedItem("Code", Long.valueOf(item.Code));
		ddlItem.setTag(item);
		ddlItem.setEnabled(false);
		// UnitType 1 shows the alternate unit, 0 the main unit, and any other value the package
		// unit. The list price is shown the same way for all three.
		if (item.UnitType == 1) {
			ddlUnit.setSelectedItem("Code", Long.valueOf(item.AltUnit));
			txtQuantity.setText(String.valueOf(item.AltQuantity));
			txtPrice.setText(String.valueOf(item.ListPrice));
			txtEffectivePrice.setText(String.valueOf(item.AltPrice));
		} else if (item.UnitType == 0) {
			ddlUnit.setSelectedItem("Code", Long.valueOf(item.Unit));
			txtQuantity.setText(String.valueOf(item.Quantity));
			txtPrice.setText(String.valueOf(item.ListPrice));
			txtEffectivePrice.setText(String.valueOf(item.Price));
		} else {
			ddlUnit.setSelectedItem("Code", Long.valueOf(item.PkgUnit));
			txtQuantity.setText(String.valueOf(item.PkgQuantity));
			txtPrice.setText(String.valueOf(item.ListPrice));
			txtEffectivePrice.setText(String.valueOf(item.PkgPrice));
		}
		txtAmount.setText(String.valueOf(item.Amount));
		txtDescription1.setText(item.Description1);
		txtDiscountValue.setText(String.valueOf(item.DiscountValue));
		txtDiscountAmount.setText(String.valueOf(item.DiscountAmount));
		lblParameter.setTag(item.Parameters);
		txtAmountWithTax.setText(String.valueOf(item.AmountWithTax));
		lblTaxDetail.setTag(item.Tax);
		txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
		txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
		txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
		txtPrice.addTextChangedListener(txtPriceTextChangedListener);
		txtAmount.addTextChangedListener(txtAmountTextChangedListener);
	}
	
	private void deleteItem(int position) {
		// The row must be removed before the total is recomputed so that the deleted amount drops
		// out.
		adapter.remove(position);
		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		// An empty company selection falls back to companyInfo, which here only supplies the
		// country code for rounding.
		if (company == null) company = companyInfo;
		itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));
		adjustItemSerialNumberAndTotal();
	}
	
	private void openItemPopup() throws Exception {
		// Each popup inflates fresh views and rebinds the shared fields, so the fields always
		// point at the most recent popup.
		View view = getLayoutInflater().inflate(R.layout.inv_sale_item_screen, null);
		ddlItemGroup = (DropDownListEx) view.findViewById(R.id.ddlItemGroup);
		ddlItemGroup.setOnItemClickListener(ddlItemGroupClickListener);
		ddlItem = (DropDownListEx) view.findViewById(R.id.ddlItem);
		ddlItem.setOnItemClickListener(ddlItemClickListener);
		lblStock = (TextView) view.findViewById(R.id.lblStock);
		ddlUnit = (DropDownListEx) view.findViewById(R.id.ddlUnit);
		ddlUnit.setOnItemClickListener(ddlUnitClickListener);
		txtQuantity = (EditText) view.findViewById(R.id.txtQuantity);
		txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
		lblParameter = (TextView) view.findViewById(R.id.lblParameter);
		lblParameter.setOnClickListener(lblParameterClickListener);
		txtPrice = (EditText) view.findViewById(R.id.txtPrice);
		txtPrice.addTextChangedListener(txtPriceTextChangedListener);
		lblItemMrp = (TextView) view.findViewById(R.id.lblItemMrp);
		lblMRP = (TextView) view.findViewById(R.id.lblMRP);
		txtMRP = (EditText) view.findViewById(R.id.txtMRP);
		txtAmount = (EditText) view.findViewById(R.id.txtAmount);
		txtAmount.addTextChangedListener(txtAmountTextChangedListener);
		lblAmountWithTax = (TextView) view.findViewById(R.id.lblAmountWithTax);
		txtAmountWithTax = (EditText) view.findViewById(R.id.txtAmountWithTax);
		lblTaxDetail = (TextView) view.findViewById(R.id.lblTaxDetail);
		lblTaxDetail.setOnClickListener(lblTaxDetailClickListener);
		lblDiscountValue = (TextView) view.findViewById(R.id.lblDiscountValue);
		txtDiscountValue = (EditText) view.findViewById(R.id.txtDiscountValue);
		txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
		lblDiscountAmount = (TextView) view.findViewById(R.id.lblDiscountAmount);
		txtDiscountAmount = (EditText) view.findViewById(R.id.txtDiscountAmount);
		txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
		lblEffectivePrice = (TextView) view.findViewById(R.id.lblEffectivePrice);
		txtEffectivePrice = (TextView) view.findViewById(R.id.txtEffectivePrice);
		txtDescription1 = (EditText) view.findViewById(R.id.txtDescription1);
		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		if (company != null) {
			loadItemGroups(cache.getUserId(), company.SID);
			EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType.getSelectedItem();
			if (saleType != null) {
				// tax fields are shown only for taxable sale types
				if (!saleType.B3 && !saleType.B13) {
					lblTaxDetail.setVisibility(View.GONE);
					lblAmountWithTax.setVisibility(View.GONE);
					txtAmountWithTax.setVisibility(View.GONE);
				} else {
					lblTaxDetail.setVisibility(View.VISIBLE);
					lblAmountWithTax.setVisibility(View.VISIBLE);
					txtAmountWithTax.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// Without a selected company, item groups are loaded for SID 0 and the tax fields stay
			// hidden.
			loadItemGroups(cache.getUserId(), 0L);
			lblTaxDetail.setVisibility(View.GONE);
			lblAmountWithTax.setVisibility(View.GONE);
			txtAmountWithTax.setVisibility(View.GONE);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_Holo_Light_Dialog));
		builder.setView(view);
		builder.setTitle("Item");
		// Without this button, the popup of a status 2 voucher can only be cancelled.
		if (voucherInfo.Status != 2) {
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {}
			});
		}
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.cancel();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
		// the positive button does not exist when the voucher cannot be edited
		if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
			// overriding the click keeps the dialog open when validation fails
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					try {
						// These steps must run in this order. The item list and item total are
						// refreshed first, because updateSundries reads the item total text. The
						// tax total must be set before the grand total is adjusted.
						if (preserveItem()) {
							populateItemList();
							EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
							if (selectedCompany == null) {
								selectedCompany = companyInfo;
							}
							itemTotal.setText(Utility.roundOffDecimals(selectedCompany.CountryCode,
									amountDecimals,
									adjustItemTotal()));
							adjustItemSerialNumberAndTotal();
							updateSundries();
							populateTaxList();
							taxTotal.setText(Utility.roundOffDecimals(selectedCompany.CountryCode,
									amountDecimals,
									adjustTaxTotal()));
							adjustGrandTotal();
							dialog.dismiss();
						}
					} catch (Exception e) {
						LogHelper.writeLog(e);
						showMessageBox(e.getMessage());
					}
				}
			});
		}
	}
	
	private void openItemTaxPopup(EMobileItemTax tax) throws Exception {
		View view = getLayoutInflater().inflate(R.layout.inv_item_tax_detail, null);
		lblSGSTRate = (TextView) view.findViewById(R.id.lblSGSTRate);
		txtSGSTRate = (EditText) view.findViewById(R.id.txtSGSTRate);
		txtSGSTRate.addTextChangedListener(txtSGSTRateTextChangedListener);
		lblSGSTAmount = (TextView) view.findViewById(R.id.lblSGSTAmount);
		txtSGSTAmount = (EditText) view.findViewById(R.id.txtSGSTAmount);
		lblCGSTRate = (TextView) view.findViewById(R.id.lblCGSTRate);
		txtCGSTRate = (EditText) view.findViewById(R.id.txtCGSTRate);
		txtCGSTRate.addTextChangedListener(txtCGSTRateTextChangedListener);
		lblCGSTAmount = (TextView) view.findViewById(R.id.lblCGSTAmount);
		txtCGSTAmount = (EditText) view.findViewById(R.id.txtCGSTAmount);
		lblIGSTRate = (TextView) view.findViewById(R.id.lblIGSTRate);
		txtIGSTRate = (EditText) view.findViewById(R.id.txtIGSTRate);
		txtIGSTRate.addTextChangedListener(txtIGSTRateTextChangedListener);
		lblIGSTAmount = (TextView) view.findViewById(R.id.lblIGSTAmount);
		txtIGSTAmount = (EditText) view.findViewById(R.id.txtIGSTAmount);
		lblCessRate = (TextView) view.findViewById(R.id.lblCessRate);
		txtCessRate = (EditText) view.findViewById(R.id.txtCessRate);
		txtCessRate.addTextChangedListener(txtCessRateTextChangedListener);
		lblCessAmount = (TextView) view.findViewById(R.id.lblCessAmount);
		txtCessAmount = (EditText) view.findViewById(R.id.txtCessAmount);
		// The item dropdown holds master entries, and their CM8 selects the tax category whose
		// rates fill this popup.
		EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		if (company == null) {
			company = companyInfo;
		}
		EMobileMasterConfigurations configurations = new MobileMasterSupport(this)
				.GetTaxCategoryDetail(cache.getUserId(), company.SID, item.CM8);
		EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType.getSelectedItem();
		// With no sale type selected, no rates are filled in and every row keeps its layout
		// visibility.
		if (saleType != null) {
			// local sale: SGST + CGST, otherwise IGST
			if (saleType.I1 == 0) {
				lblSGSTRate.setVisibility(View.VISIBLE);
				txtSGSTRate.setVisibility(View.VISIBLE);
				lblSGSTAmount.setVisibility(View.VISIBLE);
				txtSGSTAmount.setVisibility(View.VISIBLE);
				lblCGSTRate.setVisibility(View.VISIBLE);
				txtCGSTRate.setVisibility(View.VISIBLE);
				lblCGSTAmount.setVisibility(View.VISIBLE);
				txtCGSTAmount.setVisibility(View.VISIBLE);
				lblIGSTRate.setVisibility(View.GONE);
				txtIGSTRate.setVisibility(View.GONE);
				lblIGSTAmount.setVisibility(View.GONE);
				txtIGSTAmount.setVisibility(View.GONE);
				// Local rates come from D8 for SGST and D1 for CGST, and the interstate rate from
				// D2. All are rounded to the amount decimals.
				txtSGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
						configurations.D8));
				txtCGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
						configurations.D1));
			} else {
				lblSGSTRate.setVisibility(View.GONE);
				txtSGSTRate.setVisibility(View.GONE);
				lblSGSTAmount.setVisibility(View.GONE);
				txtSGSTAmount.setVisibility(View.GONE);
				lblCGSTRate.setVisibility(View.GONE);
				txtCGSTRate.setVisibility(View.GONE);
				lblCGSTAmount.setVisibility(View.GONE);
				txtCGSTAmount.setVisibility(View.GONE);
				lblIGSTRate.setVisibility(View.VISIBLE);
				txtIGSTRate.setVisibility(View.VISIBLE);
				lblIGSTAmount.setVisibility(View.VISIBLE);
				txtIGSTAmount.setVisibility(View.VISIBLE);
				txtIGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
						configurations.D2));
			}
			// The cess row appears only when the category's B4 is set, and its rate comes from D4.
			if (configurations.B4) {
				lblCessRate.setVisibility(View.VISIBLE);
				txtCessRate.setVisibility(View.VISIBLE);
				lblCessAmount.setVisibility(View.VISIBLE);
				txtCessAmount.setVisibility(View.VISIBLE);
				txtCessRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
						configurations.D4));
			} else {
				lblCessRate.setVisibility(View.GONE);
				txtCessRate.setVisibility(View.GONE);
				lblCessAmount.setVisibility(View.GONE);
				txtCessAmount.setVisibility(View.GONE);
			}
		}
		btnOK = (ImageView) view.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				try {
					// This button keeps the popup open and does not update the tax tag or the
					// amount with tax. Only the positive button does both.
					preserveItemTax();
				} catch (Exception e) {
					LogHelper.writeLog(e);
					showMessageBox(e.getMessage());
				}
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_Holo_Light_Dialog));
		builder.setView(view);
		builder.setTitle("Item wise Tax");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.cancel();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				try {
					// This must run first, because the tag and the total below read itemTaxDetail
					// afterwards.
					preserveItemTax();
					lblTaxDetail.setTag(itemTaxDetail);
					double amount = Utility.parseDouble(txtAmount.getText().toString());
					EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
					EMobileCompanyFull companyForFormat = selectedCompany == null ? companyInfo
							: selectedCompany;
					// The amount with tax is the line amount plus the total GST. For example, 1000
					// plus 180 gives 1180.
					txtAmountWithTax.setText(Utility.roundOffDecimals(companyForFormat.CountryCode,
							amountDecimals,
							amount + itemTaxDetail.TotalGstAmount));
					dialog.dismiss();
				} catch (Exception e) {
					LogHelper.writeLog(e);
					showMessageBox(e.getMessage());
				}
			}
		});
	}
	
}
