package activities;

import adapters.ParameterItemAdapter;
import adapters.SaleVoucherTaxAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import controls.ArrayAdapterEx;
import controls.DropDownListEx;
import controls.ListViewEx;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemParameter;
import entities.EMobileItemTax;
import entities.EMobileMasterFull;
import entities.EMobileParameter;
import entities.EMobileParameterValue;
import entities.EMobileVoucherTax;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

/**
 * Sale voucher screen: item parameters, per-item GST detail, and voucher-level taxes (bill
 * sundries) entered through a popup and kept in taxInfo.
 */
public class AddSaleVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
    int amountDecimals;
    TextView lblBillSundryParty, lblBillSundrySaleAccount, lblTaxPercent, taxTotal;
    EditText txtAmount, txtNarration, txtTaxPercent, txtTaxAmount, txtTaxNarration;
    DropDownListEx ddlCompany, ddlBillSundry, ddlBillSundrySaleAccount, ddlBillSundryPartyAccount;
    ParameterItemAdapter parameterAdapter;
    SaleVoucherTaxAdapter taxAdapter;
    List<EMobileItem> itemInfo;
    EMobileItemTax itemTaxDetail;
    List<EMobileItemParameter> parameterList;
    SparseBooleanArray selected;
    List<EMobileVoucherTax> taxInfo;
    ListView lstParameters;
    ListViewEx lstTaxes;
    TextView lblParameter1, lblParameter2, lblParameter3;
    EditText txtParameterQuantity, txtParameter1, txtParameter2, txtParameter3;
    DropDownListEx ddlParameter1, ddlParameter2, ddlParameter3;
    EditText txtSGSTRate, txtSGSTAmount, txtIGSTRate, txtIGSTAmount, txtCGSTRate, txtCGSTAmount;
    EditText txtCessRate, txtCessAmount;

    private void editTax(int position) throws Exception {
        EMobileVoucherTax tax = taxAdapter.getItem(position);

        openTaxPopup();

        // The popup views are new, so openTaxPopup must run first. The watchers come off while
        // percent and amount are filled in, so these setText calls do not set off recalculation
        // between the two fields. They go back on at the end.
        txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

        ddlBillSundry.setSelectedItem("Code", Long.valueOf(tax.Code));

        EMobileMasterFull taxMaster = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
        // The tag marks edit mode; preserveTax then updates this tax object in place instead of
        // appending a new one.
        ddlBillSundry.setTag(tax);
        // The bill sundry cannot be changed while editing, because the rest of the tax is tied to
        // it.
        ddlBillSundry.setEnabled(false);

        if (!taxMaster.B9 && taxMaster.B11) {
            ddlBillSundrySaleAccount.setSelectedItem("Code", Long.valueOf(tax.SaleAccountCode));
        }

        if (!taxMaster.B9 && taxMaster.B12) {
            ddlBillSundryPartyAccount.setSelectedItem("Code", Long.valueOf(tax.PartyAccountCode));
        }

        // When I2 is 0 the rate does not apply, so the percent is fixed at zero and preserveTax
        // leaves tax.Rate as it was.
        if (taxMaster.I2 == 0) {
            txtTaxPercent.setText("0.0");
            txtTaxPercent.setEnabled(false);
        } else {
            txtTaxPercent.setEnabled(true);
            txtTaxPercent.setText(String.valueOf(tax.Rate));
        }

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        txtTaxNarration.setText(tax.Narration);
        txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, tax.Amount));

        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
    }

    /**
     * The tax total and grand total are recomputed right after removal so the totals match the
     * list.
     */
    private void deleteTax(int position) {
        taxAdapter.remove(position);
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
        adjustGrandTotal();
    }

    private void openTaxPopup() throws Exception {
        View popupView = getLayoutInflater().inflate(R.layout.inv_voucher_billsundry_screen, null);

        ddlBillSundry = popupView.findViewById(R.id.ddlBillSundry);
        ddlBillSundry.setOnItemClickListener(ddlBillSundryClickListener);

        lblBillSundrySaleAccount = popupView.findViewById(R.id.lblBillSundryAccount);
        ddlBillSundrySaleAccount = popupView.findViewById(R.id.ddlBillSundryAccount);

        lblBillSundryParty = popupView.findViewById(R.id.lblBillSundryParty);
        ddlBillSundryPartyAccount = popupView.findViewById(R.id.ddlBillSundryParty);

        lblTaxPercent = popupView.findViewById(R.id.lblTaxPercent);
        txtTaxPercent = popupView.findViewById(R.id.txtTaxPercent);
        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);

        txtTaxAmount = popupView.findViewById(R.id.txtAmount);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);

        txtTaxNarration = popupView.findViewById(R.id.txtNarration);

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        // Without a selected company, bill sundries are loaded with company id 0.
        if (company != null) {
            loadBillSundry(cache.getUserId(), company.SID);
        } else {
            loadBillSundry(cache.getUserId(), 0L);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setView(popupView);
        builder.setTitle("Tax");

        // The empty listener is still needed so that the builder creates the OK button, whose
        // click handling is replaced below.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // The handler is replaced after show() because getButton returns null before then.
        // Replacing it keeps the dialog open when preserveTax fails validation, since the
        // builder's default click would always dismiss it.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View currentView) {
                try {
                    if (preserveTax()) {
                        populateTaxList();

                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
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

    /**
     * Returns true only when a tax was added or updated. On true, the caller refreshes the list
     * and totals and closes the dialog.
     */
    private boolean preserveTax() throws ParseException {
        if (!validateTax()) {
            return false;
        }

        EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

        // Returns false without a message, so the dialog simply stays open.
        if (billSundry == null) {
            return false;
        }

        boolean isUpdate = false;

        if (ddlBillSundry.getTag() != null && ddlBillSundry.getTag() instanceof EMobileVoucherTax) {
            isUpdate = true;
        }

        EMobileVoucherTax tax;

        if (isUpdate) {
            // The tag holds the same object that came from the adapter, so indexOf finds it in
            // taxInfo.
            int index = taxInfo.indexOf(ddlBillSundry.getTag());
            tax = taxInfo.get(index);
        } else {
            tax = new EMobileVoucherTax();
            // Serial numbers are 1-based; the third tax added gets 3.
            tax.SerialNo = taxInfo.size() + 1;
            tax.Code = billSundry.Code;
            tax.BillSundryName = billSundry.Name;
            tax.I2 = billSundry.I2;
            tax.D2 = billSundry.D2;
        }

        tax.TaxNature = (byte) billSundry.I1;

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        // The rate is read only when the bill sundry uses one, which matches the disabled percent
        // field in editTax.
        if (billSundry.I2 != 0) {
            tax.Rate = Utility.parseDouble(txtTaxPercent.getText().toString());
        }

        tax.Amount = Utility.parseDouble(txtTaxAmount.getText().toString());
        tax.Narration = txtTaxNarration.getText().toString();

        EMobileMasterFull saleAccount = (EMobileMasterFull) ddlBillSundrySaleAccount.getSelectedItem();

        if (saleAccount != null) {
            tax.SaleAccountCode = saleAccount.Code;
            tax.SaleAccountName = saleAccount.Name;
        }

        EMobileMasterFull party = (EMobileMasterFull) ddlBillSundryPartyAccount.getSelectedItem();

        if (party != null) {
            tax.PartyAccountCode = party.Code;
            tax.PartyAccountName = party.Name;
        }

        if (isUpdate == false) {
            taxInfo.add(tax);
        }

        // Once any tax is saved the company is locked, so later taxes use the same company's bill
        // sundries and country rounding.
        ddlCompany.setEnabled(false);
        return true;
    }

    /**
     * Errors are logged and shown to the user instead of being thrown back to the adapter.
     */
    public void adapterTaxMenuClick(int actionId, int position) {
        try {
            switch (actionId) {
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

    /**
     * Sums price times quantity over all items, then adds taxes with TaxNature 1 and subtracts all
     * others. For example, items totalling 100 with a nature-1 tax of 10 and another tax of 5 give
     * 105.
     */
    private double getTaxableAmount() {
        double total = 0;
        double totalTax = 0;

        for (EMobileItem item : itemInfo) {
            total += item.Price * item.Quantity;
        }

        for (EMobileVoucherTax tax : taxInfo) {
            // Bill sundries are looked up by name in ddlBillSundry, so that list must already be
            // loaded by openTaxPopup.
            int index = ddlBillSundry.getItemIndex("Name", tax.BillSundryName);
            EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry.getItem(index);

            // The loop stops at the first tax whose bill sundry has I5 of 51, 52, 53 or 1, so
            // neither that tax nor any tax after it in the list is added to the taxable amount.
            if (billSundry.I5 == 51 || billSundry.I5 == 52 || billSundry.I5 == 53 || billSundry.I5 == 1) {
                break;
            }

            if (tax.TaxNature == 1) {
                totalTax += tax.Amount;
            } else {
                totalTax += (tax.Amount * -1);
            }
        }

        total += totalTax;
        return total;
    }

    private void populateTaxList() {
        final EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // A new adapter is built on every call, so any selection state from the previous adapter
        // is dropped.
        taxAdapter = new SaleVoucherTaxAdapter(this, lstTaxes, taxInfo, company.CountryCode);
        lstTaxes.setAdapter(taxAdapter);

        // Allow selecting several taxes at once through the contextual action bar
        lstTaxes.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        lstTaxes.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                mode.setTitle(lstTaxes.getCheckedItemCount() + " tax(es) selected");
                taxAdapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                taxAdapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.voucher_tax_action_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            selected = taxAdapter.getSelectedIds();

                            // Remove the selected taxes, from the last position backwards
                            for (int i = (selected.size() - 1); i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileVoucherTax tax = taxAdapter.getItem(selected.keyAt(i));
                                    taxAdapter.remove(tax);
                                }
                            }

                            EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                            taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
                            adjustGrandTotal();
                            showMessageToast("Tax(es) deleted successfully.");

                            mode.finish(); // Action picked, so close the CAB
                            return true;
                        default:
                            return false;
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                    return false;
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu needs no refresh.
                return false;
            }
        });
    }

    private void preserveParameter() {
        if (!validateParameter()) {
            return;
        }

        EMobileItemParameter parameter = new EMobileItemParameter();
        parameter.SerialNo = parameterList.size() + 1;

        // Only parameters whose label is visible are recorded. A visible text field takes priority
        // over the dropdown for the same slot.
        if (lblParameter1.isShown()) {
            parameter.P1Name = lblParameter1.getText().toString();

            if (txtParameter1.isShown()) {
                parameter.P1Value = txtParameter1.getText().toString();
                parameter.P1Alias = ""; // No alias for a text value.
            } else {
                EMobileParameterValue paramValue = (EMobileParameterValue) ddlParameter1.getSelectedItem();

                // With no dropdown selection, the value and alias stay unset for that slot.
                if (paramValue != null) {
                    parameter.P1Value = paramValue.Name;
                    parameter.P1Alias = paramValue.Alias;
                }
            }
        }

        if (lblParameter2.isShown()) {
            parameter.P2Name = lblParameter2.getText().toString();

            if (txtParameter2.isShown()) {
                parameter.P2Value = txtParameter2.getText().toString();
                parameter.P2Alias = ""; // No alias for a text value.
            } else {
                EMobileParameterValue paramValue = (EMobileParameterValue) ddlParameter2.getSelectedItem();

                if (paramValue != null) {
                    parameter.P2Value = paramValue.Name;
                    parameter.P2Alias = paramValue.Alias;
                }
            }
        }

        if (lblParameter3.isShown()) {
            parameter.P3Name = lblParameter3.getText().toString();

            if (txtParameter3.isShown()) {
                parameter.P3Value = txtParameter3.getText().toString();
                parameter.P3Alias = ""; // No alias for a text value.
            } else {
                EMobileParameterValue paramValue = (EMobileParameterValue) ddlParameter3.getSelectedItem();

                if (paramValue != null) {
                    parameter.P3Value = paramValue.Name;
                    parameter.P3Alias = paramValue.Alias;
                }
            }
        }

        parameter.QuantityEntered = Utility.parseDouble(txtParameterQuantity.getText().toString());

        parameterList.add(parameter);
        // The adapter is rebuilt so the new row shows. Only the field contents are cleared below;
        // which fields are visible stays the same for the next entry.
        parameterAdapter = new ParameterItemAdapter(this, parameterList);
        lstParameters.setAdapter(parameterAdapter);

        // Reset after adding to list.
        txtParameter1.setText("");
        ddlParameter1.setText("");
        txtParameter2.setText("");
        ddlParameter2.setText("");
        txtParameter3.setText("");
        ddlParameter3.setText("");
        txtParameterQuantity.setText("");
    }

    private void preserveItemTax() {
        EMobileItemTax tax = new EMobileItemTax();

        tax.SgstRate = Utility.parseDouble(txtSGSTRate.getText().toString());
        tax.SgstAmount = Utility.parseDouble(txtSGSTAmount.getText().toString());
        tax.CgstRate = Utility.parseDouble(txtCGSTRate.getText().toString());
        tax.CgstAmount = Utility.parseDouble(txtCGSTAmount.getText().toString());
        tax.IgstRate = Utility.parseDouble(txtIGSTRate.getText().toString());
        tax.IgstAmount = Utility.parseDouble(txtIGSTAmount.getText().toString());
        tax.CessRate = Utility.parseDouble(txtCessRate.getText().toString());
        tax.CessAmount = Utility.parseDouble(txtCessAmount.getText().toString());

        // The total adds only the four amounts; rates do not enter it. For example, SGST 9, CGST
        // 9, IGST 0 and cess 1 give 19.
        tax.TotalGstAmount = tax.SgstAmount + tax.CgstAmount + tax.IgstAmount + tax.CessAmount;

        itemTaxDetail = tax;
    }

    private boolean validateParameter() {
        boolean result;

        // result stays true only while no shown text field has text and no shown dropdown has a
        // selection, so true here means no parameter was entered at all.
        result = txtParameter1.isShown() && !txtParameter1.getText().toString().trim().isEmpty() ? false : true;
        result = txtParameter2.isShown() && !txtParameter2.getText().toString().trim().isEmpty() ? false : result;
        result = txtParameter3.isShown() && !txtParameter3.getText().toString().trim().isEmpty() ? false : result;

        result = ddlParameter1.isShown() && ddlParameter1.getSelectedItem() != null ? false : result;
        result = ddlParameter2.isShown() && ddlParameter2.getSelectedItem() != null ? false : result;
        result = ddlParameter3.isShown() && ddlParameter3.getSelectedItem() != null ? false : result;

        if (result) {
            showMessageBox("Item parameters are required.");
            return false;
        }

        if (txtParameterQuantity.getText().toString().isEmpty()) {
            showMessageBox("Quantity is required.");
            return false;
        }

        // Quantity must parse to a value above zero, so "0" and negative entries are rejected with
        // the same message as an empty field.
        if (Utility.parseDouble(txtParameterQuantity.getText().toString()) <= 0) {
            showMessageBox("Quantity is required.");
            return false;
        }

        return true;
    }

    /**
     * Expects at least one entry in parameterList. Type 1 fills the text field with the default
     * value and hides the dropdown. Type 2 hides the text field and lists the values by alias. Any
     * other type leaves both visible.
     */
    private void parseParameter1(List<EMobileParameter> parameterList) {
        EMobileParameter param1 = parameterList.get(0);

        lblParameter1.setText(param1.Name);

        if (param1.Type == 1) {
            txtParameter1.setText(param1.Value);
            ddlParameter1.setVisibility(View.GONE);
        } else if (param1.Type == 2) {
            txtParameter1.setVisibility(View.GONE);

            List<EMobileParameterValue> list = parseParameterValues(param1.Value);
            ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, "Alias");
            ddlParameter1.setAdapter(adapter, list);
        }
    }

    /**
     * Same as parseParameter1 for the second entry; needs at least two entries.
     */
    private void parseParameter2(List<EMobileParameter> parameterList) {
        EMobileParameter param2 = parameterList.get(1);

        lblParameter2.setText(param2.Name);

        if (param2.Type == 1) {
            txtParameter2.setText(param2.Value);
            ddlParameter2.setVisibility(View.GONE);
        } else if (param2.Type == 2) {
            txtParameter2.setVisibility(View.GONE);

            List<EMobileParameterValue> list = parseParameterValues(param2.Value);
            ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, "Alias");
            ddlParameter2.setAdapter(adapter, list);
        }
    }

    /**
     * Same as parseParameter1 for the third entry; needs at least three entries.
     */
    private void parseParameter3(List<EMobileParameter> parameterList) {
        EMobileParameter param3 = parameterList.get(2);

        lblParameter3.setText(param3.Name);

        if (param3.Type == 1) {
            txtParameter3.setText(param3.Value);
            ddlParameter3.setVisibility(View.GONE);
        } else if (param3.Type == 2) {
            txtParameter3.setVisibility(View.GONE);

            List<EMobileParameterValue> list = parseParameterValues(param3.Value);
            ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, "Alias");
            ddlParameter3.setAdapter(adapter, list);
        }
    }

    private List<EMobileParameterValue> parseParameterValues(String parameterValues) {
        List<EMobileParameterValue> parameterValueList = new ArrayList<>();
        // Entries are separated by char 255. Within an entry, char 10 separates name, alias and an
        // optional conversion factor. Entries equal to the text "null" are skipped.
        String[] values = parameterValues.split(String.valueOf((char) 255));

        for (int i = 0; i <= values.length - 1; i++) {
            if (!values[i].equals("null")) {
                String[] value = values[i].split(String.valueOf((char) 10)); // value[0] = Name.
                // value[1] = Alias.
                EMobileParameterValue paramValue = new EMobileParameterValue();
                paramValue.Name = value[0];

                // A missing alias or factor leaves the field at its default value.
                if (value.length > 1) {
                    paramValue.Alias = value[1] == null ? "" : value[1];
                }

                if (value.length > 2) {
                    paramValue.ConversionFactor = Utility.parseDouble(value[2]);
                }

                parameterValueList.add(paramValue);
            }
        }

        return parameterValueList;
    }

    public void adapterParameterMenuClick(int actionId, int position) {
        switch (actionId) {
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

    /**
     * After removal, the remaining rows are renumbered 1..n so serial numbers stay consecutive.
     * Deleting the second of three turns 1, 3 into 1, 2.
     */
    private void deleteParameter(int position) {
        parameterAdapter.remove(position);

        int totalParameters = parameterList.size();

        for (int i = 0; i < totalParameters; i++) {
            EMobileItemParameter parameter = parameterList.get(i);

            if (parameter != null) {
                parameter.SerialNo = i + 1;
            }
        }
    }
}
