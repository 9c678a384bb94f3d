package activities;

import adapters.ParameterItemAdapter;
import adapters.PurchaseQuotationVoucherTaxAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobileMasterFull;

import controls.ArrayAdapterEx;
import controls.DropDownListEx;
import controls.ListViewEx;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemParameter;
import entities.EMobileMasterFull;
import entities.EMobileParameter;
import entities.EMobileParameterValue;
import entities.EMobilePurchaseQuotationVoucher;
import entities.EMobileVoucherTax;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import utilities.LogHelper;
import utilities.Utility;

public class EditPurchaseQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
	TextView lblParameter1, lblParameter2, lblParameter3, lblTaxPercent;
	EditText txtParameter1, txtParameter2, txtParameter3, txtParameterQuantity,
			txtTaxPercent, txtTaxAmount, txtTaxNarration;
	EditText txtAmount, txtNarration;
	DropDownListEx ddlParameter1, ddlParameter2, ddlParameter3;
	DropDownListEx ddlBillSundry, ddlBillSundryPurchaseAccount,
			ddlBillSundryPartyAccount;
	DropDownListEx ddlCompany;
	ListViewEx lstTaxes;
	ListView lstParameters;
	TextView lblBillSundryPurchaseAccount, lblBillSundryParty, taxTotal;

	PurchaseQuotationVoucherTaxAdapter taxAdapter;
	ParameterItemAdapter parameterAdapter;
	List<EMobileVoucherTax> taxInfo;
	List<EMobileItemParameter> parameterList;

	SparseBooleanArray selected;
	List<EMobileItem> itemInfo;

	EMobilePurchaseQuotationVoucher voucherInfo;
	int amountDecimals;
	EMobileCompanyFull companyInfo;

	private void preserveParameter() {
		if (!validateParameter())
			return;

		EMobileItemParameter itemParam;
		EMobileParameterValue value;

		itemParam = new EMobileItemParameter();
		// SerialNo is 1-based and follows the current count. deleteParameter renumbers entries to
		// keep it contiguous.
		itemParam.SerialNo = parameterList.size() + 1;
		// A parameter is recorded only if its label is visible. Text or dropdown is chosen by
		// whichever control parseParameter left shown.
		if (lblParameter1.isShown()) {
			itemParam.P1Name = lblParameter1.getText().toString();
			if (txtParameter1.isShown()) {
				itemParam.P1Value = txtParameter1.getText().toString();
				// Typed values carry an empty alias.
				itemParam.P1Alias = "";
			} else {
				value = (EMobileParameterValue) ddlParameter1.getSelectedItem();
				// With no dropdown selection, this parameter's value and alias stay unset.
				if (value != null) {
					itemParam.P1Value = value.Name;
					itemParam.P1Alias = value.Alias;
				}
			}
		}

		if (lblParameter2.isShown()) {
			itemParam.P2Name = lblParameter2.getText().toString();
			if (txtParameter2.isShown()) {
				itemParam.P2Value = txtParameter2.getText().toString();
				itemParam.P2Alias = "";
			} else {
				value = (EMobileParameterValue) ddlParameter2.getSelectedItem();
				if (value != null) {
					itemParam.P2Value = value.Name;
					itemParam.P2Alias = value.Alias;
				}
			}
		}

		if (lblParameter3.isShown()) {
			itemParam.P3Name = lblParameter3.getText().toString();
			if (txtParameter3.isShown()) {
				itemParam.P3Value = txtParameter3.getText().toString();
				itemParam.P3Alias = "";
			} else {
				value = (EMobileParameterValue) ddlParameter3.getSelectedItem();
				if (value != null) {
					itemParam.P3Value = value.Name;
					itemParam.P3Alias = value.Alias;
				}
			}
		}

		itemParam.QuantityEntered = Double.parseDouble(txtParameterQuantity
				.getText().toString());

		parameterList.add(itemParam);

		parameterAdapter = new ParameterItemAdapter(this, parameterList);
		lstParameters.setAdapter(parameterAdapter);

		// The entry fields are cleared for the next parameter row.
		txtParameter1.setText("");
		ddlParameter1.setText("");
		txtParameter2.setText("");
		ddlParameter2.setText("");
		txtParameter3.setText("");
		ddlParameter3.setText("");
		txtParameterQuantity.setText("");
	}

	private boolean validateParameter() {
		// An error is raised only when no shown parameter field has a value
		boolean hasError = true;

		if ((txtParameter1.isShown()) && (!txtParameter1.getText().toString().trim().isEmpty())) {
			hasError = false;
		}
		if ((txtParameter2.isShown()) && (!txtParameter2.getText().toString().trim().isEmpty())) {
			hasError = false;
		}
		if ((txtParameter3.isShown()) && (!txtParameter3.getText().toString().trim().isEmpty())) {
			hasError = false;
		}
		if ((ddlParameter1.isShown()) && (ddlParameter1.getSelectedItem() != null)) {
			hasError = false;
		}
		if ((ddlParameter2.isShown()) && (ddlParameter2.getSelectedItem() != null)) {
			hasError = false;
		}
		if ((ddlParameter3.isShown()) && (ddlParameter3.getSelectedItem() != null)) {
			hasError = false;
		}

		if (hasError) {
			showMessageBox("Item parameters are required.");
			return false;
		}

		// The empty case is checked first because parseDouble throws on empty text. Non-numeric
		// text still throws.
		if (txtParameterQuantity.getText().toString().isEmpty()) {
			showMessageBox("Quantity is required.");
			return false;
		}

		// Zero and negative quantities are rejected with the same message as an empty one.
		if (Double.parseDouble(txtParameterQuantity.getText().toString()) <= 0) {
			showMessageBox("Quantity is required.");
			return false;
		}

		return true;
	}

	private void parseParameter1(final List<EMobileParameter> parameters) {
		EMobileParameter param;

		// parameters must hold at least one entry, and parseParameter2 and parseParameter3 need
		// two and three. Otherwise get throws.
		param = parameters.get(0);
		lblParameter1.setText(param.Name);

		// Type 1 is free text prefilled with Value, and Type 2 is a dropdown built from Value. Any
		// other type hides neither control.
		if (param.Type == 1) {
			txtParameter1.setText(param.Value);
			ddlParameter1.setVisibility(View.GONE);
		} else if (param.Type == 2) {
			txtParameter1.setVisibility(View.GONE);

			List<EMobileParameterValue> parameterValues = parseParameterValues(param.Value);
			// The dropdown displays each value's Alias.
			ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<EMobileParameterValue>(
					this, R.layout.gen_spinner_item, parameterValues, "Alias");
			ddlParameter1.setAdapter(adapter, parameterValues);
		}
	}

	private void parseParameter2(final List<EMobileParameter> parameters) {
		EMobileParameter param;

		param = parameters.get(1);
		lblParameter2.setText(param.Name);

		if (param.Type == 1) {
			txtParameter2.setText(param.Value);
			ddlParameter2.setVisibility(View.GONE);
		} else if (param.Type == 2) {
			txtParameter2.setVisibility(View.GONE);

			List<EMobileParameterValue> parameterValues = parseParameterValues(param.Value);
			ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<EMobileParameterValue>(
					this, R.layout.gen_spinner_item, parameterValues, "Alias");
			ddlParameter2.setAdapter(adapter, parameterValues);
		}
	}

	private void parseParameter3(final List<EMobileParameter> parameters) {
		EMobileParameter param;

		param = parameters.get(2);
		lblParameter3.setText(param.Name);

		if (param.Type == 1) {
			txtParameter3.setText(param.Value);
			ddlParameter3.setVisibility(View.GONE);
		} else if (param.Type == 2) {
			txtParameter3.setVisibility(View.GONE);

			List<EMobileParameterValue> parameterValues = parseParameterValues(param.Value);
			ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<EMobileParameterValue>(
					this, R.layout.gen_spinner_item, parameterValues, "Alias");
			ddlParameter3.setAdapter(adapter, parameterValues);
		}
	}

	// Rows are separated by char 255, columns within a row by a newline
	private List<EMobileParameterValue> parseParameterValues(String value) {
		EMobileParameterValue parameterValue;
		List<EMobileParameterValue> parameterValues;
		String[] rows, columns;

		parameterValues = new ArrayList<EMobileParameterValue>();
		rows = value.split(String.valueOf((char) 255));
		for (int i = 0; i < rows.length; i++) {
			// A row holding the literal text "null" is skipped.
			if (!rows[i].equals("null")) {
				columns = rows[i].split(String.valueOf((char) 10));
				parameterValue = new EMobileParameterValue();
				parameterValue.Name = columns[0];
				if (columns.length > 1) {
					parameterValue.Alias = ((columns[1] == null) ? ""
							: columns[1]);
				}
				// The optional third column must be numeric, or parseDouble throws. For example,
				// "Red\nR\n1.5" gives Name Red, Alias R and ConversionFactor 1.5.
				if (columns.length > 2) {
					parameterValue.ConversionFactor = Double
							.parseDouble(columns[2]);
				}
				parameterValues.add(parameterValue);
			}
		}

		return parameterValues;
	}

	public void adapterParameterMenuClick(int id, int position) {
		switch (id) {
		case R.id.delete:
			try {
				deleteParameter(position);
			} catch (Exception ex) {
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
			break;
		}
	}

	private void deleteParameter(int position) {
		EMobileItemParameter itemParam;
		int count;

		parameterAdapter.remove(position);

		count = parameterList.size();
		// Remaining entries are renumbered from 1 so SerialNo has no gaps.
		for (int i = 0; i < count; i++) {
			itemParam = parameterList.get(i);
			if (itemParam != null) {
				itemParam.SerialNo = i + 1;
			}
		}
	}

	private boolean preserveTax() throws ParseException {
		if (!validateTax())
			return false;

		EMobileMasterFull itemMaster;
		EMobileCompanyFull company;
		EMobileVoucherTax billSundry;
		boolean isUpdate;

		itemMaster = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
		if (itemMaster == null)
			return false;

		// Only editTax sets this tag, and each popup inflates a fresh dropdown, so a new entry
		// always starts with no tag.
		isUpdate = ddlBillSundry.getTag() != null
				&& ddlBillSundry.getTag() instanceof EMobileVoucherTax;
		if (isUpdate) {
			// The tagged object must still be in taxInfo. Otherwise indexOf returns -1 and get
			// throws.
			int index = taxInfo.indexOf(ddlBillSundry.getTag());
			billSundry = taxInfo.get(index);
		} else {
			billSundry = new EMobileVoucherTax();
			billSundry.SerialNo = taxInfo.size() + 1;
			billSundry.Code = itemMaster.Code;
			billSundry.BillSundryName = itemMaster.Name;
			billSundry.I2 = itemMaster.I2;
			billSundry.D2 = itemMaster.D2;
		}
		// TaxNature is refreshed from the master on both add and update.
		billSundry.TaxNature = (byte) itemMaster.I1;

		company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		// When I2 is 0 the rate is not read from the field and stays unchanged. This matches
		// editTax disabling the percent field.
		if (itemMaster.I2 != 0) {
			billSundry.Rate = Utility.parseDouble(txtTaxPercent.getText()
					.toString());
		}
		billSundry.Amount = Utility.parseDouble(txtTaxAmount.getText()
				.toString());
		billSundry.Narration = txtTaxNarration.getText().toString();
		itemMaster = (EMobileMasterFull) ddlBillSundryPurchaseAccount
				.getSelectedItem();
		if (itemMaster != null) {
			billSundry.PurchaseAccountCode = itemMaster.Code;
			billSundry.PurchaseAccountName = itemMaster.Name;
		}
		itemMaster = (EMobileMasterFull) ddlBillSundryPartyAccount
				.getSelectedItem();
		if (itemMaster != null) {
			billSundry.PartyAccountCode = itemMaster.Code;
			billSundry.PartyAccountName = itemMaster.Name;
		}
		// An updated entry is already in taxInfo, so only a new one is appended.
		if (!isUpdate)
			taxInfo.add(billSundry);

		// After the first tax is kept the company can no longer change, because the bill sundries
		// were loaded for that company's SID.
		ddlCompany.setEnabled(false);

		return true;
	}

	public void adapterTaxMenuClick(int id, int position) {
		try {
			switch (id) {
			case R.id.edit:
				editTax(position);
				break;
			case R.id.delete:
				deleteTax(position);
				break;
			}
		} catch (Exception ex) {
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
	}

	private void editTax(int position) throws Exception {
		EMobileVoucherTax billSundry;
		EMobileMasterFull itemMaster;

		billSundry = taxAdapter.getItem(position);

		openTaxPopup();
		// The listeners added in openTaxPopup are detached while the fields are filled, so these
		// setText calls do not trigger the percent/amount recalculation. They are reattached at
		// the end.
		txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);
		txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

		ddlBillSundry.setSelectedItem("Code", billSundry.Code);
		itemMaster = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
		// This tag marks the popup as editing this row, and preserveTax reads it to update in
		// place.
		ddlBillSundry.setTag(billSundry);
		// An existing tax cannot be switched to another bill sundry.
		ddlBillSundry.setEnabled(false);

		// Saved accounts are restored only when B9 is false and B11 (purchase) or B12 (party) is
		// true.
		if (!itemMaster.B9 && itemMaster.B11) {
			ddlBillSundryPurchaseAccount.setSelectedItem("Code",
					billSundry.PurchaseAccountCode);
		}

		if (!itemMaster.B9 && itemMaster.B12) {
			ddlBillSundryPartyAccount.setSelectedItem("Code",
					billSundry.PartyAccountCode);
		}

		// I2 of 0 means no percentage applies, so the field is fixed at 0.0.
		if (itemMaster.I2 == 0) {
			txtTaxPercent.setText("0.0");
			txtTaxPercent.setEnabled(false);
		} else {
			txtTaxPercent.setEnabled(true);
			txtTaxPercent.setText(String.valueOf(billSundry.Rate));
		}

		txtTaxNarration.setText(billSundry.Narration);

		EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany
				.getSelectedItem();
		// When no company is selected, companyInfo supplies the country code used for rounding.
		if (selectedCompany == null)
			selectedCompany = companyInfo;

		txtTaxAmount.setText(Utility.roundOffDecimals(
				selectedCompany.CountryCode, amountDecimals, billSundry.Amount));

		txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
		txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
	}

	private void deleteTax(int position) {
		EMobileCompanyFull selectedCompany;

		// After removal, the tax total and grand total are recomputed.
		taxAdapter.remove(position);
		selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		if (selectedCompany == null)
			selectedCompany = companyInfo;
		taxTotal.setText(Utility.roundOffDecimals(
				selectedCompany.CountryCode, amountDecimals, adjustTaxTotal()));

		adjustGrandTotal();
	} 

	private void openTaxPopup() throws Exception {
		AlertDialog.Builder dialogBuilder;
		AlertDialog dialog;
		View viewLayout;

		viewLayout = getLayoutInflater().inflate(R.layout.inv_voucher_billsundry_screen, null);

		ddlBillSundry = (DropDownListEx) viewLayout.findViewById(R.id.ddlBillSundry);
		ddlBillSundry.setOnItemClickListener(ddlBillSundryClickListener);

		lblBillSundryPurchaseAccount = (TextView) viewLayout.findViewById(R.id.lblBillSundryAccount);
		ddlBillSundryPurchaseAccount = (DropDownListEx) viewLayout.findViewById(R.id.ddlBillSundryAccount);
		lblBillSundryParty = (TextView) viewLayout.findViewById(R.id.lblBillSundryParty);
		ddlBillSundryPartyAccount = (DropDownListEx) viewLayout.findViewById(R.id.ddlBillSundryParty);
		lblTaxPercent = (TextView) viewLayout.findViewById(R.id.lblTaxPercent);
		txtTaxPercent = (EditText) viewLayout.findViewById(R.id.txtTaxPercent);
		txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
		txtTaxAmount = (EditText) viewLayout.findViewById(R.id.txtAmount);
		txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
		txtTaxNarration = (EditText) viewLayout.findViewById(R.id.txtNarration);

		EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany
				.getSelectedItem();
		if (selectedCompany != null) {
			// With no company selected, bill sundries are loaded for SID 0.
			loadBillSundry(cache.getUserId(), selectedCompany.SID);
		} else {
			loadBillSundry(cache.getUserId(), 0);
		}

		// Inflate and set the layout for the dialog Pass null as the parent
		// view because its going in the dialog layout

		dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
		dialogBuilder.setView(viewLayout);
		dialogBuilder.setTitle("Tax");

		// Add action buttons
		if (voucherInfo.Status != 2)
			dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {}
			});

		dialogBuilder.setNegativeButton("Cancel",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		dialog = dialogBuilder.create();
		dialog.show();

		// This is done to prevent closing of dialog on action
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View viewOK) {
				try {
					if (preserveTax()) {
						populateTaxList();

						EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany
								.getSelectedItem();
						if (selectedCompany == null)
							selectedCompany = companyInfo;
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

	private double getTaxableAmount() {
		EMobileCompanyFull selectedCompany;
		EMobileMasterFull itemMaster;
		MobileMasterFull master = new MobileMasterFull(this);
		double amount;
		double taxAmount;

		selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();

		amount = 0;
		for (EMobileItem item : itemInfo) {
			amount += item.Price * item.Quantity;
		}

		taxAmount = 0;
		for (EMobileVoucherTax tax : taxInfo) {
			itemMaster = master.getMaster(cache.getUserId(),
											selectedCompany.SID, tax.Code);
			// The loop stops at the first tax whose master has I5 of 51, 52, 53 or 1, so taxes
			// after it are never counted and the order of taxInfo matters.
			if ((itemMaster.I5 == 51) || (itemMaster.I5 == 52)
					|| (itemMaster.I5 == 53) || (itemMaster.I5 == 1)) {
				break;
			}
			// TaxNature 1 adds the amount and any other nature subtracts it. For example, items 50
			// x 2 = 100, a nature-1 tax of 10 and another tax of 5 give 100 + 10 - 5 = 105.
			taxAmount += (tax.TaxNature == 1) ? tax.Amount : tax.Amount * -1;
		}
		amount += taxAmount;

		return amount;
	}

	private void populateTaxList() {
		EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany
				.getSelectedItem();
		if (selectedCompany == null)
			selectedCompany = companyInfo;

		taxAdapter = new PurchaseQuotationVoucherTaxAdapter(this, lstTaxes,
				taxInfo, selectedCompany.CountryCode);
		lstTaxes.setAdapter(taxAdapter);

		lstTaxes.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		lstTaxes
				.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
					@Override
					public void onItemCheckedStateChanged(ActionMode mode,
							int position, long id, boolean checked) {
						mode.setTitle(lstTaxes.getCheckedItemCount()
								+ " tax(es) selected");
						taxAdapter.toggleSelection(position);
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
						taxAdapter.removeSelection();
					}

					@Override
					public boolean onCreateActionMode(ActionMode mode,
							Menu menu) {
						// Inflate the menu for the CAB
						MenuInflater inflater = mode.getMenuInflater();
						inflater.inflate(R.menu.voucher_tax_action_menu, menu);
						return true;
					}

					@Override
					public boolean onActionItemClicked(ActionMode mode,
							MenuItem item) {
						try {
							switch (item.getItemId()) {
							case R.id.delete:
								EMobileVoucherTax tax;
								selected = taxAdapter.getSelectedIds();
								// Walk the selection from the highest index down so that removing
								// one row does not shift the positions of rows still to be
								// removed.
								for (int i = selected.size() - 1; i >= 0; i--) {
									if (selected.valueAt(i)) {
										tax = taxAdapter.getItem(selected
												.keyAt(i));
										taxAdapter.remove(tax);
									}
								}

								EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany
										.getSelectedItem();
								if (selectedCompany == null)
									selectedCompany = companyInfo;
								taxTotal.setText(Utility.roundOffDecimals(
										selectedCompany.CountryCode,
										amountDecimals, adjustTaxTotal()));

								adjustGrandTotal();
								showMessageToast("Tax(es) deleted successfully.");

								// Finishing the mode triggers onDestroyActionMode, which clears
								// the adapter's selection.
								mode.finish(); // Action picked, so close the CAB
								return true;
							}
						} catch (Exception ex) {
							LogHelper.writeLog(ex);
							showMessageBox(ex.getMessage());
							return false;
						}
						return false;
					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode,
							Menu menu) {
						// Returning false tells the framework the menu needs no update.
						return false;
					}
				});
	}

}
