package activities;

import adapters.ParameterItemAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import business.MobileMasterSupport;
import controls.DropDownListEx;

import entities.EMobileCompanyFull;
import entities.EMobileItemParameter;
import entities.EMobileItemTax;
import entities.EMobileMasterConfigurations;
import entities.EMobileMasterFull;
import entities.EMobileParameter;
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

/**
 * This activity builds a sale quotation voucher. Its item, item-tax and parameter popups write
 * back into the activity's fields and the tags on the labels.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class AddSaleQuotationVoucherActivity extends ActivityBase implements
		TabHost.OnTabChangeListener {

	// region member properties
	DropDownListEx ddlSaleType;
	DropDownListEx ddlCompany;
	TabHost tabHost;

	TextView itemTotal;
	TextView taxTotal;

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

	// This is the number of decimals used when rounding amounts and tax rates for display.
	int amountDecimals;

	ImageView btnAdd;

	EditText txtParameter1;
	TextView lblParameter1;
	DropDownListEx ddlParameter1;
	EditText txtParameter2;
	TextView lblParameter2;
	DropDownListEx ddlParameter2;
	EditText txtParameter3;
	TextView lblParameter3;
	DropDownListEx ddlParameter3;
	EditText txtParameterQuantity;
	ImageView btnAddParameter;
	ListView lstParameters;
	ImageView btnOK;
	// This list is shared with parameterAdapter and summed into the item quantity when the
	// parameter popup is confirmed.
	List<EMobileItemParameter> parameterList;
	ParameterItemAdapter parameterAdapter;

	TextView lblCGSTRate;
	EditText txtCGSTRate;
	TextView lblCGSTAmount;
	EditText txtCGSTAmount;
	TextView lblSGSTRate;
	EditText txtSGSTRate;
	TextView lblSGSTAmount;
	EditText txtSGSTAmount;
	TextView lblIGSTRate;
	EditText txtIGSTRate;
	TextView lblIGSTAmount;
	EditText txtIGSTAmount;
	TextView lblCessRate;
	EditText txtCessRate;
	TextView lblCessAmount;
	EditText txtCessAmount;
	// This field is read after preserveItemTax() to set the tag and compute the amount with tax.
	EMobileItemTax itemTaxDetail;

	// end region

	// region dialog popups

	private void openItemPopup() throws Exception {
		// Each opening inflates a new view and rebinds the member fields, so they always point at
		// the most recently opened dialog.
		LayoutInflater inflater = getLayoutInflater();
		View alertDialogView = inflater.inflate(
				R.layout.inv_sale_quotation_item_screen, null);

		ddlItemGroup = (DropDownListEx) alertDialogView
				.findViewById(R.id.ddlItemGroup);
		ddlItemGroup.setOnItemClickListener(ddlItemGroupClickListener);

		ddlItem = (DropDownListEx) alertDialogView.findViewById(R.id.ddlItem);
		ddlItem.setOnItemClickListener(ddlItemClickListener);

		lblStock = (TextView) alertDialogView.findViewById(R.id.lblStock);
		ddlUnit = (DropDownListEx) alertDialogView.findViewById(R.id.ddlUnit);
		ddlUnit.setOnItemClickListener(ddlUnitClickListener);

		txtQuantity = (EditText) alertDialogView.findViewById(R.id.txtQuantity);
		txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);

		lblParameter = (TextView) alertDialogView
				.findViewById(R.id.lblParameter);
		lblParameter.setOnClickListener(lblParameterClickListener);
		txtPrice = (EditText) alertDialogView.findViewById(R.id.txtPrice);
		txtPrice.addTextChangedListener(txtPriceTextChangedListener);
		lblItemMrp = (TextView) alertDialogView.findViewById(R.id.lblItemMrp);
		lblMRP = (TextView) alertDialogView.findViewById(R.id.lblMRP);
		txtMRP = (EditText) alertDialogView.findViewById(R.id.txtMRP);
		txtAmount = (EditText) alertDialogView.findViewById(R.id.txtAmount);
		txtAmount.addTextChangedListener(txtAmountTextChangedListener);
		lblAmountWithTax = (TextView) alertDialogView
				.findViewById(R.id.lblAmountWithTax);
		txtAmountWithTax = (EditText) alertDialogView
				.findViewById(R.id.txtAmountWithTax);
		lblTaxDetail = (TextView) alertDialogView
				.findViewById(R.id.lblTaxDetail);
		lblTaxDetail.setOnClickListener(lblTaxDetailClickListener);
		lblDiscountValue = (TextView) alertDialogView
				.findViewById(R.id.lblDiscountValue);
		txtDiscountValue = (EditText) alertDialogView
				.findViewById(R.id.txtDiscountValue);
		txtDiscountValue
				.addTextChangedListener(txtDiscountValueTextChangedListener);
		lblDiscountAmount = (TextView) alertDialogView
				.findViewById(R.id.lblDiscountAmount);
		txtDiscountAmount = (EditText) alertDialogView
				.findViewById(R.id.txtDiscountAmount);
		txtDiscountAmount
				.addTextChangedListener(txtDiscountAmountTextChangedListener);
		lblEffectivePrice = (TextView) alertDialogView
				.findViewById(R.id.lblEffectivePrice);
		txtEffectivePrice = (TextView) alertDialogView
				.findViewById(R.id.txtEffectivePrice);
		txtDescription1 = (EditText) alertDialogView
				.findViewById(R.id.txtDescription1);

		long selectedCompanyId;

		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany
				.getSelectedItem();
		// With no company selected, item groups load for company id 0 and all tax-related fields
		// are hidden.
		if (company != null) {
			selectedCompanyId = company.SID;
			loadItemGroups(cache.getUserId(), selectedCompanyId);
			EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType
					.getSelectedItem();
			// With no sale type selected, the tax fields keep the visibility set in the layout.
			if (saleType != null) {
				// The tax detail and amount-with-tax fields are shown only when the sale type has
				// B3 or B13 set.
				if (saleType.B3 || saleType.B13) {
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
			loadItemGroups(cache.getUserId(), 0);
			lblTaxDetail.setVisibility(View.GONE);
			lblAmountWithTax.setVisibility(View.GONE);
			txtAmountWithTax.setVisibility(View.GONE);
		}
		// The Holo light dialog theme is applied through a wrapper context, so the popup uses it
		// whatever the activity's own theme is.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this,
						android.R.style.Theme_Holo_Light_Dialog));
		builder.setView(alertDialogView);
		builder.setTitle("Item");
		// This empty listener is still needed because it makes the builder create the positive
		// button, which is then taken over below.
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		final android.app.AlertDialog dialog = builder.create();
		dialog.show();
		// The click listener is replaced only after show(), because getButton() returns null
		// before then. Overriding it here stops the dialog from closing by itself, so it stays
		// open with the entered values whenever preserveItem() returns false.
		Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {

					// The steps run in a fixed order: item list, item total, serial numbers and
					// total, sundries, tax list, tax total. The grand total comes last so it
					// follows both refreshed totals. The dialog is dismissed only after every step
					// succeeds.
					if (preserveItem()) {
						populateItemList();
						EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany
								.getSelectedItem();
						itemTotal.setText(Utility.roundOffDecimals(
								selectedCompany.CountryCode, amountDecimals,
								adjustItemTotal()));
						adjustItemSerialNumberAndTotal();
						updateSundries();
						populateTaxList();
						taxTotal.setText(Utility.roundOffDecimals(
								selectedCompany.CountryCode, amountDecimals,
								adjustTaxTotal()));
						adjustGrandTotal();
						dialog.dismiss();
					}

				} catch (Exception ex) {
					LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());
				}
			}
		});
	}

	// The itemTax argument is not read here. The rates are reloaded from the tax category every
	// time the popup opens.
	private void openItemTaxPopup(EMobileItemTax itemTax) throws Exception {
		LayoutInflater inflater = getLayoutInflater();
		View alertDialogView = inflater.inflate(R.layout.inv_item_tax_detail,
				null);
		lblSGSTRate = (TextView) alertDialogView.findViewById(R.id.lblSGSTRate);
		txtSGSTRate = (EditText) alertDialogView.findViewById(R.id.txtSGSTRate);
		txtSGSTRate.addTextChangedListener(txtSGSTRateTextChangedListener);
		lblSGSTAmount = (TextView) alertDialogView
				.findViewById(R.id.lblSGSTAmount);
		txtSGSTAmount = (EditText) alertDialogView
				.findViewById(R.id.txtSGSTAmount);
		lblCGSTRate = (TextView) alertDialogView.findViewById(R.id.lblCGSTRate);
		txtCGSTRate = (EditText) alertDialogView.findViewById(R.id.txtCGSTRate);
		txtCGSTRate.addTextChangedListener(txtCGSTRateTextChangedListener);
		lblCGSTAmount = (TextView) alertDialogView
				.findViewById(R.id.lblCGSTAmount);
		txtCGSTAmount = (EditText) alertDialogView
				.findViewById(R.id.txtCGSTAmount);
		lblIGSTRate = (TextView) alertDialogView.findViewById(R.id.lblIGSTRate);
		txtIGSTRate = (EditText) alertDialogView.findViewById(R.id.txtIGSTRate);
		txtIGSTRate.addTextChangedListener(txtIGSTRateTextChangedListener);
		lblIGSTAmount = (TextView) alertDialogView
				.findViewById(R.id.lblIGSTAmount);
		txtIGSTAmount = (EditText) alertDialogView
				.findViewById(R.id.txtIGSTAmount);
		lblCessRate = (TextView) alertDialogView.findViewById(R.id.lblCessRate);
		txtCessRate = (EditText) alertDialogView.findViewById(R.id.txtCessRate);
		txtCessRate.addTextChangedListener(txtCessRateTextChangedListener);
		lblCessAmount = (TextView) alertDialogView
				.findViewById(R.id.lblCessAmount);
		txtCessAmount = (EditText) alertDialogView
				.findViewById(R.id.txtCessAmount);
		EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany
				.getSelectedItem();

		MobileMasterSupport masterSupport = new MobileMasterSupport(this);
		// The tax rates come from the tax category configuration for the user, the selected
		// company and the item's CM8.
		EMobileMasterConfigurations masterConfiguration = masterSupport
				.GetTaxCategoryDetail(cache.getUserId(), company.SID, item.CM8);
		EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType
				.getSelectedItem();
		// With no sale type selected, no rates are filled in and field visibility stays as the
		// layout defines it.
		if (saleType != null) {
			// When I1 is 0, the SGST and CGST fields are shown, filled from D8 and D1, and IGST is
			// hidden. Any other value shows only IGST, filled from D2.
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

				txtSGSTRate.setText(Utility.roundOffDecimals(
						company.CountryCode, amountDecimals,
						masterConfiguration.D8));
				txtCGSTRate.setText(Utility.roundOffDecimals(
						company.CountryCode, amountDecimals,
						masterConfiguration.D1));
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
				txtIGSTRate.setText(Utility.roundOffDecimals(
						company.CountryCode, amountDecimals,
						masterConfiguration.D2));

			}
			// The cess fields appear only when the tax category has B4 set, and they are filled
			// from D4.
			if (masterConfiguration.B4) {
				lblCessRate.setVisibility(View.VISIBLE);
				txtCessRate.setVisibility(View.VISIBLE);
				lblCessAmount.setVisibility(View.VISIBLE);
				txtCessAmount.setVisibility(View.VISIBLE);
				txtCessRate.setText(Utility.roundOffDecimals(
						company.CountryCode, amountDecimals,
						masterConfiguration.D4));
			} else {
				lblCessRate.setVisibility(View.GONE);
				txtCessRate.setVisibility(View.GONE);
				lblCessAmount.setVisibility(View.GONE);
				txtCessAmount.setVisibility(View.GONE);
			}

		}
		// The in-layout OK button only saves the tax. Unlike the dialog's OK button, it does not
		// set the tag, update the amount with tax, or close the dialog.
		btnOK = (ImageView) alertDialogView.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					preserveItemTax();
				} catch (Exception ex) {
					LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());
				}

			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this,
						android.R.style.Theme_Holo_Light_Dialog));
		builder.setView(alertDialogView);
		builder.setTitle("Item wise Tax");
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		final android.app.AlertDialog dialog = builder.create();
		dialog.show();
		Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

		// The same post-show override is used here, so an exception while saving the tax keeps the
		// dialog open and shows the message.
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					preserveItemTax();
					// The tag on lblTaxDetail carries the saved tax detail back to the item popup.
					lblTaxDetail.setTag(itemTaxDetail);
					double rawAmount = Utility.parseDouble(txtAmount.getText()
							.toString());
					EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany
							.getSelectedItem();
					// The amount with tax is the raw amount plus the saved total GST, rounded to
					// amountDecimals. For example, 100 + 18 gives 118 at two decimals.
					txtAmountWithTax.setText(Utility.roundOffDecimals(
							selectedCompany.CountryCode, amountDecimals,
							rawAmount + itemTaxDetail.TotalGstAmount));
					dialog.dismiss();
				} catch (Exception ex) {
					LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());
				}
			}
		});
	}

	private void openParameterPopup(List<EMobileParameter> parameterMasters)
			throws Exception {
		LayoutInflater inflater = getLayoutInflater();
		View alertDialogView = inflater.inflate(
				R.layout.inv_item_parameter_screen, null);

		TabHost parameterTabHost = (TabHost) alertDialogView
				.findViewById(R.id.tabHost);
		// setup() must be called before adding tabs, because this TabHost is found inside an
		// inflated view and not hosted by a TabActivity.
		parameterTabHost.setup();

		TabSpec tab1 = parameterTabHost.newTabSpec("Add");
		tab1.setIndicator("Add");
		tab1.setContent(R.id.add_parameter_tab);

		TabSpec tab2 = parameterTabHost.newTabSpec("List");
		tab2.setIndicator("List");
		tab2.setContent(R.id.list_parameter_tab);

		parameterTabHost.addTab(tab1);
		parameterTabHost.addTab(tab2);

		lblParameter1 = (TextView) alertDialogView
				.findViewById(R.id.lblParameter1);
		txtParameter1 = (EditText) alertDialogView
				.findViewById(R.id.txtParameter1);
		ddlParameter1 = (DropDownListEx) alertDialogView
				.findViewById(R.id.ddlParameter1);

		lblParameter2 = (TextView) alertDialogView
				.findViewById(R.id.lblParameter2);
		txtParameter2 = (EditText) alertDialogView
				.findViewById(R.id.txtParameter2);
		ddlParameter2 = (DropDownListEx) alertDialogView
				.findViewById(R.id.ddlParameter2);

		lblParameter3 = (TextView) alertDialogView
				.findViewById(R.id.lblParameter3);
		txtParameter3 = (EditText) alertDialogView
				.findViewById(R.id.txtParameter3);
		ddlParameter3 = (DropDownListEx) alertDialogView
				.findViewById(R.id.ddlParameter3);

		// This quantity field belongs to the parameter layout. It is separate from txtQuantity on
		// the item screen, which receives the total.
		txtParameterQuantity = (EditText) alertDialogView
				.findViewById(R.id.txtQuantity);
		btnAddParameter = (ImageView) alertDialogView.findViewById(R.id.btnAdd);
		btnAddParameter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					preserveParameter();
				} catch (Exception ex) {
					LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());
				}

			}
		});
		lstParameters = (ListView) alertDialogView
				.findViewById(R.id.lstParameters);
		// The adapter wraps the shared parameterList field, so entries stay in the list across
		// openings of this popup.
		parameterAdapter = new ParameterItemAdapter(
				AddSaleQuotationVoucherActivity.this, parameterList);
		lstParameters.setAdapter(parameterAdapter);

		int parameterCount = parameterMasters.size();

		// Any count other than 1 or 2, including 0 and more than 3, takes the three-parameter
		// path.
		if (parameterCount == 1) {
			parseParameter1(parameterMasters);
			lblParameter2.setVisibility(View.GONE);
			txtParameter2.setVisibility(View.GONE);
			ddlParameter2.setVisibility(View.GONE);
			lblParameter3.setVisibility(View.GONE);
			txtParameter3.setVisibility(View.GONE);
			ddlParameter3.setVisibility(View.GONE);
		} else if (parameterCount == 2) {
			parseParameter1(parameterMasters);
			parseParameter2(parameterMasters);
			lblParameter3.setVisibility(View.GONE);
			txtParameter3.setVisibility(View.GONE);
			ddlParameter3.setVisibility(View.GONE);
		} else {
			parseParameter1(parameterMasters);
			parseParameter2(parameterMasters);
			parseParameter3(parameterMasters);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this,
						android.R.style.Theme_Holo_Light_Dialog));
		builder.setView(alertDialogView);
		builder.setTitle("Parameters");
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		final android.app.AlertDialog dialog = builder.create();
		dialog.show();
		Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// The parameter quantities are summed into the item quantity. For example, 2.5
					// and 1.5 give "4.0". An empty list leaves the quantity the user typed
					// unchanged.
					double totalQuantity = 0;
					for (EMobileItemParameter itemParameter : parameterList) {
						totalQuantity += itemParameter.QuantityEntered;
					}
					// Only a non-empty list overwrites the quantity; the count check is separate
					// from the sum.
					if (parameterList.size() > 0) {
						txtQuantity.setText(String.valueOf(totalQuantity));
					}
					// The tag gets a copy of the list, so later adds to parameterList do not
					// change what was tagged. The elements themselves are still shared.
					List<EMobileItemParameter> tempList = new ArrayList<EMobileItemParameter>();
					tempList.addAll(parameterList);
					lblParameter.setTag(tempList);
					dialog.dismiss();
				} catch (Exception ex) {
					LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());
				}
			}
		});
	}
	// endregion
}
