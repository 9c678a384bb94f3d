package activities;

import adapters.ParameterItemAdapter;

import aloof.peddle.R;

import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobileMasterSupport;
import controls.DropDownListEx;
import entities.EMobileCompanyFull;
import entities.EMobileItemParameter;
import entities.EMobileItemTax;
import entities.EMobileMasterConfigurations;
import entities.EMobileMasterFull;
import entities.EMobileParameter;
import entities.EMobileParameterValue;
import entities.EMobileSaleQuotationVoucher;
import java.util.ArrayList;
import java.util.List;
import utilities.LogHelper;
import utilities.Utility;

/**
 * Screen for editing a sale quotation voucher. Item, item tax and parameter entry each open as a
 * popup dialog built on demand.
 */
public class EditSaleQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener  {
	DropDownListEx ddlCompany;
	DropDownListEx ddlSaleType;
	ImageView btnAdd;
	TextView itemTotal;
	TextView taxTotal;

	// Popup fields - Item
	DropDownListEx ddlItemGroup;
	DropDownListEx ddlItem;
	TextView lblStock;
	DropDownListEx ddlUnit;
	EditText txtQuantity;
	TextView lblParameter;
	EditText txtPrice;
	TextView lblItemMrp;
	TextView lblMRP;
	EditText txtMRP;
	EditText txtAmount;
	TextView lblAmountWithTax;
	EditText txtAmountWithTax;
	TextView lblTaxDetail;
	TextView lblDiscountValue;
	EditText txtDiscountValue;
	TextView lblDiscountAmount;
	EditText txtDiscountAmount;
	TextView lblEffectivePrice;
	TextView txtEffectivePrice;
	EditText txtDescription1;

	// Popup fields - Item Tax
	TextView lblSGSTRate;
	EditText txtSGSTRate;
	TextView lblSGSTAmount;
	EditText txtSGSTAmount;
	TextView lblCGSTRate;
	EditText txtCGSTRate;
	TextView lblCGSTAmount;
	EditText txtCGSTAmount;
	TextView lblIGSTRate;
	EditText txtIGSTRate;
	TextView lblIGSTAmount;
	EditText txtIGSTAmount;
	TextView lblCessRate;
	EditText txtCessRate;
	TextView lblCessAmount;
	EditText txtCessAmount;
	ImageView btnOK;

	// Popup fields - parameter
	TabHost tabHost;
	TextView lblParameter1;
	EditText txtParameter1;
	DropDownListEx ddlParameter1;
	TextView lblParameter2;
	EditText txtParameter2;
	DropDownListEx ddlParameter2;
	TextView lblParameter3;
	EditText txtParameter3;
	DropDownListEx ddlParameter3;
	EditText txtParameterQuantity;
	ImageView btnAddParameter;
	ListView lstParameters;

	ParameterItemAdapter parameterAdapter;

	// Current Document
	EMobileSaleQuotationVoucher voucherInfo;
	EMobileCompanyFull companyInfo;
	int amountDecimals;

	// Current Item
	EMobileItemTax itemTaxDetail;
	List<EMobileItemParameter> parameterList;

	// 2.Item
	private void openItemPopup() throws Exception {
		// Builds and shows the item popup. The view fields are rebound to a freshly inflated
		// layout on every opening, so handlers always read the current popup.
		LayoutInflater layoutInflate = getLayoutInflater();
		View layout = layoutInflate.inflate(R.layout.inv_sale_quotation_item_screen, null);

		ddlItemGroup = (DropDownListEx) layout.findViewById(R.id.ddlItemGroup);
		ddlItemGroup.setOnItemClickListener(ddlItemGroupClickListener);

		ddlItem = (DropDownListEx) layout.findViewById(R.id.ddlItem);
		ddlItem.setOnItemClickListener(ddlItemClickListener);

		lblStock = (TextView) layout.findViewById(R.id.lblStock);

		ddlUnit = (DropDownListEx) layout.findViewById(R.id.ddlUnit);
		ddlUnit.setOnItemClickListener(ddlUnitClickListener);

		txtQuantity = (EditText) layout.findViewById(R.id.txtQuantity);
		txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);

		lblParameter = (TextView) layout.findViewById(R.id.lblParameter);
		lblParameter.setOnClickListener(lblParameterClickListener);

		txtPrice = (EditText) layout.findViewById(R.id.txtPrice);
		txtPrice.addTextChangedListener(txtPriceTextChangedListener);

		lblItemMrp = (TextView) layout.findViewById(R.id.lblItemMrp);

		lblMRP = (TextView) layout.findViewById(R.id.lblMRP);
		txtMRP = (EditText) layout.findViewById(R.id.txtMRP);

		txtAmount = (EditText) layout.findViewById(R.id.txtAmount);
		txtAmount.addTextChangedListener(txtAmountTextChangedListener);

		lblAmountWithTax = (TextView) layout.findViewById(R.id.lblAmountWithTax);
		txtAmountWithTax = (EditText) layout.findViewById(R.id.txtAmountWithTax);

		lblTaxDetail = (TextView) layout.findViewById(R.id.lblTaxDetail);
		lblTaxDetail.setOnClickListener(lblTaxDetailClickListener);

		lblDiscountValue = (TextView) layout.findViewById(R.id.lblDiscountValue);
		txtDiscountValue = (EditText) layout.findViewById(R.id.txtDiscountValue);
		txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);

		lblDiscountAmount = (TextView) layout.findViewById(R.id.lblDiscountAmount);
		txtDiscountAmount = (EditText) layout.findViewById(R.id.txtDiscountAmount);
		txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);

		lblEffectivePrice = (TextView) layout.findViewById(R.id.lblEffectivePrice);
		txtEffectivePrice = (TextView) layout.findViewById(R.id.txtEffectivePrice);
		txtDescription1 = (EditText) layout.findViewById(R.id.txtDescription1);

		// Tax fields are shown only for sale types with B3 or B13 set
		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		// Without a company, item groups load for company 0 and the tax fields stay hidden.
		if (company != null) {
			loadItemGroups(cache.getUserId(), company.SID);

			EMobileMasterFull voucherType = (EMobileMasterFull) ddlSaleType.getSelectedItem();
			// With no sale type selected, the tax fields keep their layout visibility.
			if (voucherType != null) {
				if (voucherType.B3 || voucherType.B13) {
					lblTaxDetail.setVisibility(View.VISIBLE);
					lblAmountWithTax.setVisibility(View.VISIBLE);
					txtAmountWithTax.setVisibility(View.VISIBLE);
				} else {
					lblTaxDetail.setVisibility(View.GONE);
					lblAmountWithTax.setVisibility(View.GONE);
					txtAmountWithTax.setVisibility(View.GONE);
				}
			}
		} else {
			loadItemGroups(cache.getUserId(), 0L);

			lblTaxDetail.setVisibility(View.GONE);
			lblAmountWithTax.setVisibility(View.GONE);
			txtAmountWithTax.setVisibility(View.GONE);
		}

		android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_Holo_Light_Dialog));
		dialogBuilder.setView(layout);
		dialogBuilder.setTitle("Item");

		// The OK button is added only when Status is not 2. Otherwise the dialog offers Cancel
		// alone.
		if (voucherInfo.Status != 2)
			dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { }
			});

		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}});

		// Create the dialog.
		final android.app.AlertDialog dialog = dialogBuilder.create();
		dialog.show();

		Button btnOK = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
		// The positive button's listener is replaced after show() so the dialog stays open when
		// preserveItem() returns false. The builder's handler would always dismiss it, and
		// getButton() returns null before show().
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (preserveItem()) {
						populateItemList();

						// When no company is selected, rounding falls back to companyInfo's
						// country code.
						EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
						if (company == null)
							company = companyInfo;

						// Totals are refreshed in this order so the grand total is computed only
						// after the item total and tax total have both been set.
						itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));
						adjustItemSerialNumberAndTotal();
						updateSundries();
						populateTaxList();
						taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
						adjustGrandTotal();

						dialog.dismiss();
					}
				}
				catch (Exception e) {
					LogHelper.writeLog(e);
					showMessageBox(e.getMessage());
				}
			}
		});
	}

	// 3.Item Tax
	private void openItemTaxPopup(EMobileItemTax taxDetail) throws Exception {
		// Builds the item-wise tax popup. Visible fields follow the sale type and tax category,
		// and rates are prefilled from the category rounded to amountDecimals.
		LayoutInflater layoutInflate = getLayoutInflater();
		View layout = layoutInflate.inflate(R.layout.inv_item_tax_detail, null);

		lblSGSTRate = (TextView) layout.findViewById(R.id.lblSGSTRate);
		txtSGSTRate = (EditText) layout.findViewById(R.id.txtSGSTRate);
		txtSGSTRate.addTextChangedListener(txtSGSTRateTextChangedListener);

		lblSGSTAmount = (TextView) layout.findViewById(R.id.lblSGSTAmount);
		txtSGSTAmount = (EditText) layout.findViewById(R.id.txtSGSTAmount);

		lblCGSTRate = (TextView) layout.findViewById(R.id.lblCGSTRate);
		txtCGSTRate = (EditText) layout.findViewById(R.id.txtCGSTRate);
		txtCGSTRate.addTextChangedListener(txtCGSTRateTextChangedListener);

		lblCGSTAmount = (TextView) layout.findViewById(R.id.lblCGSTAmount);
		txtCGSTAmount = (EditText) layout.findViewById(R.id.txtCGSTAmount);

		lblIGSTRate = (TextView) layout.findViewById(R.id.lblIGSTRate);
		txtIGSTRate = (EditText) layout.findViewById(R.id.txtIGSTRate);
		txtIGSTRate.addTextChangedListener(txtIGSTRateTextChangedListener);

		lblIGSTAmount = (TextView) layout.findViewById(R.id.lblIGSTAmount);
		txtIGSTAmount = (EditText) layout.findViewById(R.id.txtIGSTAmount);

		lblCessRate = (TextView) layout.findViewById(R.id.lblCessRate);
		txtCessRate = (EditText) layout.findViewById(R.id.txtCessRate);
		txtCessRate.addTextChangedListener(txtCessRateTextChangedListener);

		lblCessAmount = (TextView) layout.findViewById(R.id.lblCessAmount);
		txtCessAmount = (EditText) layout.findViewById(R.id.txtCessAmount);

		EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();

		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		if (company == null)
			company = companyInfo;

		MobileMasterSupport masterSpt = new MobileMasterSupport(this);
		// The tax category is looked up for this company and the selected item's CM8.
		EMobileMasterConfigurations taxCategory = masterSpt.GetTaxCategoryDetail(cache.getUserId(), company.SID, item.CM8);

		EMobileMasterFull voucherType = (EMobileMasterFull) ddlSaleType.getSelectedItem();
		// With no sale type selected, every tax field keeps its layout visibility and no rate is
		// prefilled.
		if (voucherType != null) {
			// I1 == 0 selects the SGST and CGST pair; any other value selects IGST alone. Rates
			// come from D8 and D1, or from D2.
			if (voucherType.I1 == 0) {
				// Show SGST and CGST only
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

				txtSGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxCategory.D8));
				txtCGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxCategory.D1));
			} else {
				// Show IGST only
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

				txtIGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxCategory.D2));
			}

			// Cess fields depend on the tax category
			if (taxCategory.B4) {
				lblCessRate.setVisibility(View.VISIBLE);
				txtCessRate.setVisibility(View.VISIBLE);
				lblCessAmount.setVisibility(View.VISIBLE);
				txtCessAmount.setVisibility(View.VISIBLE);

				txtCessRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxCategory.D4));
			} else {
				lblCessRate.setVisibility(View.GONE);
				txtCessRate.setVisibility(View.GONE);
				lblCessAmount.setVisibility(View.GONE);
				txtCessAmount.setVisibility(View.GONE);
			}
		}

		btnOK = (ImageView) layout.findViewById(R.id.btnOK);
		// This in-layout OK only stores the tax detail. It neither sets the tag, updates the
		// amount with tax nor closes the dialog.
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					preserveItemTax();
				}
				catch (Exception e) {
					LogHelper.writeLog(e);
					showMessageBox(e.getMessage());
				}
			}
		});

		 android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this,
		 		android.R.style.Theme_Holo_Light_Dialog));
		 dialogBuilder.setView(layout);
		 dialogBuilder.setTitle("Item wise Tax");
		 dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		 			public void onClick(DialogInterface dialog, int whichButton) {
		 			}
		 		});

		 dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		 			public void onClick(DialogInterface dialog, int id) {
		 				dialog.cancel();
		 			}
		 });

		final android.app.AlertDialog dialog = dialogBuilder.create();
		dialog.show();

		Button okButton = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
		// Same pattern as the item popup: the dialog is dismissed only after preserveItemTax()
		// succeeds, and any exception keeps it open and shows its message.
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Preserve Item Tax Detail
					preserveItemTax();
					// The tax detail is kept on lblTaxDetail's tag so it stays with the item popup
					// after this dialog closes.
					lblTaxDetail.setTag(itemTaxDetail);

					// Adjust Amount with Tax
					double amount = Utility.parseDouble(txtAmount.getText().toString());

					EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
					if (company == null)
						company = companyInfo;

					// Amount with tax is the entered amount plus TotalGstAmount, rounded to
					// amountDecimals. For example, 1000 + 180 gives "1180.00" when amountDecimals
					// is 2.
					txtAmountWithTax.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount + itemTaxDetail.TotalGstAmount));

					dialog.dismiss();
				}
				catch (Exception e) {
					LogHelper.writeLog(e);
					showMessageBox(e.getMessage());
				}
			}
		});
	}

	// 4.Parameter
	private void openParameterPopup(List<EMobileParameter> parameters) throws Exception {
		// Builds the parameter popup with an Add tab for entering values and a List tab for
		// entries collected so far. OK sums the entry quantities into the item quantity.
		LayoutInflater layoutInflate = getLayoutInflater();
		View layout = layoutInflate.inflate(R.layout.inv_item_parameter_screen, null);

		// This local TabHost shadows the tabHost field, which is not assigned here.
		TabHost tabHost = (TabHost) layout.findViewById(R.id.tabHost);
		tabHost.setup();

		TabHost.TabSpec tabSpec = tabHost.newTabSpec("Add");
		tabSpec.setIndicator("Add");
		tabSpec.setContent(R.id.add_parameter_tab);
		TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("List");
		tabSpec2.setIndicator("List");
		tabSpec2.setContent(R.id.list_parameter_tab);

		tabHost.addTab(tabSpec);
		tabHost.addTab(tabSpec2);

		// Add Parameters layout fields
		lblParameter1 = (TextView) layout.findViewById(R.id.lblParameter1);
		txtParameter1 = (EditText) layout.findViewById(R.id.txtParameter1);
		ddlParameter1 = (DropDownListEx) layout.findViewById(R.id.ddlParameter1);

		lblParameter2 = (TextView) layout.findViewById(R.id.lblParameter2);
		txtParameter2 = (EditText) layout.findViewById(R.id.txtParameter2);
		ddlParameter2 = (DropDownListEx) layout.findViewById(R.id.ddlParameter2);

		lblParameter3 = (TextView) layout.findViewById(R.id.lblParameter3);
		txtParameter3 = (EditText) layout.findViewById(R.id.txtParameter3);
		ddlParameter3 = (DropDownListEx) layout.findViewById(R.id.ddlParameter3);

		// This is the parameter layout's own txtQuantity. It is separate from the item popup's
		// txtQuantity field.
		txtParameterQuantity = (EditText) layout.findViewById(R.id.txtQuantity);
		btnAddParameter = (ImageView) layout.findViewById(R.id.btnAdd);
		btnAddParameter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					preserveParameter();
				}
				catch (Exception e) {
					LogHelper.writeLog(e);
					showMessageBox(e.getMessage());
				}
			}
		});

		// List Parameters layout fields
		lstParameters = (ListView) layout.findViewById(R.id.lstParameters);

		// The adapter wraps the shared parameterList, so entries added in an earlier opening of
		// this popup appear on the List tab.
		parameterAdapter = new ParameterItemAdapter(this, parameterList);
		lstParameters.setAdapter(parameterAdapter);

		// One parameter shows only row 1, and two show rows 1 and 2. Any other count takes the
		// default branch and fills all three rows.
		int parameterCount = parameters.size();
		switch (parameterCount) {
			case 1:
				parseParameter1(parameters);

				lblParameter2.setVisibility(View.GONE);
				txtParameter2.setVisibility(View.GONE);
				ddlParameter2.setVisibility(View.GONE);
				lblParameter3.setVisibility(View.GONE);
				txtParameter3.setVisibility(View.GONE);
				ddlParameter3.setVisibility(View.GONE);
				break;

			case 2:
				parseParameter1(parameters);
				parseParameter2(parameters);

				lblParameter3.setVisibility(View.GONE);
				txtParameter3.setVisibility(View.GONE);
				ddlParameter3.setVisibility(View.GONE);
				break;

			default:
				parseParameter1(parameters);
				parseParameter2(parameters);
				parseParameter3(parameters);
				break;
		}

		 android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this,
		 		android.R.style.Theme_Holo_Light_Dialog));
		 dialogBuilder.setView(layout);
		 dialogBuilder.setTitle("Parameters");
		 dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		 			public void onClick(DialogInterface dialog, int whichButton) {
		 			}
		 		});

		 dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		 			public void onClick(DialogInterface dialog, int id) {
		 				dialog.cancel();
		 			}
		 });

		// Create the dialog.
		final android.app.AlertDialog dialog = dialogBuilder.create();
		dialog.show();

		Button btnOK = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Update Quantity
					double totalQuantity = 0;
					for (EMobileItemParameter parameter : parameterList) {
						totalQuantity += parameter.QuantityEntered;
					}

					if (parameterList.size() > 0)
						txtQuantity.setText(String.valueOf(totalQuantity));

					// Pass list by value
					List<EMobileItemParameter> tagList = new ArrayList<EMobileItemParameter>();
					tagList.addAll(parameterList);
					lblParameter.setTag(tagList);

					dialog.dismiss();
				}
				catch (Exception e) {
					LogHelper.writeLog(e);
					showMessageBox(e.getMessage());
				}
			}
		});
	}

	// 4.Parameter
	private void preserveParameter() {
		// Appends one parameter entry from the Add tab's shown rows, then clears the inputs.
		// Nothing is added when validation fails.
		if (!validateParameter())
			return;

		EMobileItemParameter parameter = new EMobileItemParameter();
		// SerialNo is 1-based and follows the current list length. With two entries already
		// present, the new one gets 3.
		parameter.SerialNo = parameterList.size() + 1;

		// Parameter 1
		if (lblParameter1.isShown()) {
			parameter.P1Name = lblParameter1.getText().toString();
			// Free-text entry has no alias, so alias is stored as empty. With the dropdown and
			// nothing selected, value and alias stay null.
			if (txtParameter1.isShown()) {
				parameter.P1Value = txtParameter1.getText().toString();
				parameter.P1Alias = "";
			} else {
				EMobileParameterValue value = (EMobileParameterValue) ddlParameter1.getSelectedItem();
				if (value != null) {
					parameter.P1Value = value.Name;
					parameter.P1Alias = value.Alias;
				}
			}
		}

		// Parameter 2
		if (lblParameter2.isShown()) {
			parameter.P2Name = lblParameter2.getText().toString();
			if (txtParameter2.isShown()) {
				parameter.P2Value = txtParameter2.getText().toString();
				parameter.P2Alias = "";
			} else {
				EMobileParameterValue value = (EMobileParameterValue) ddlParameter2.getSelectedItem();
				if (value != null) {
					parameter.P2Value = value.Name;
					parameter.P2Alias = value.Alias;
				}
			}
		}

		// Parameter 3
		if (lblParameter3.isShown()) {
			parameter.P3Name = lblParameter3.getText().toString();
			if (txtParameter3.isShown()) {
				parameter.P3Value = txtParameter3.getText().toString();
				parameter.P3Alias = "";
			} else {
				EMobileParameterValue value = (EMobileParameterValue) ddlParameter3.getSelectedItem();
				if (value != null) {
					parameter.P3Value = value.Name;
					parameter.P3Alias = value.Alias;
				}
			}
		}
		// An empty or non-numeric quantity throws NumberFormatException. The add button's handler
		// logs it and shows the message, and nothing is appended.
		parameter.QuantityEntered = Double.parseDouble(txtParameterQuantity.getText().toString());

		parameterList.add(parameter);

		// The adapter is rebuilt so the list tab shows the new entry.
		parameterAdapter = new ParameterItemAdapter(this, parameterList);
		lstParameters.setAdapter(parameterAdapter);

		// All inputs, including quantity, are cleared so the next entry starts blank.
		txtParameter1.setText("");
		ddlParameter1.setText("");
		txtParameter2.setText("");
		ddlParameter2.setText("");
		txtParameter3.setText("");
		ddlParameter3.setText("");
		txtParameterQuantity.setText("");
	}
}
