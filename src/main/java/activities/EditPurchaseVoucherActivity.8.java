package activities;

import adapters.ParameterItemAdapter;
import adapters.PurchaseVoucherTaxAdapter;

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
import android.widget.TextView;
import business.MobileMasterFull;

import controls.ArrayAdapterEx;
import controls.DropDownListEx;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemParameter;
import entities.EMobileMasterFull;
import entities.EMobileParameter;
import entities.EMobileParameterValue;
import entities.EMobilePurchaseVoucher;
import entities.EMobileVoucherTax;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import utilities.LogHelper;
import utilities.Utility;

/**
 * Edits a purchase voucher: items, per-item parameters (up to three per line) and bill sundry
 * taxes. Each sub-editor runs in its own dialog.
 */
public class EditPurchaseVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
    int amountDecimals;
    EMobileCompanyFull companyInfo;
    DropDownListEx ddlCompany;
    List<EMobileItem> itemInfo;
    /**
     * Order matters: getTaxableAmount stops summing at the first stopping bill sundry.
     */
    List<EMobileVoucherTax> taxInfo;
    EMobilePurchaseVoucher voucherInfo;
    EditText txtAmount, txtNarration, txtQuantity;
    TextView lblParameter;

    // Controls declared for the item parameterList popup
    TextView lblParameter1, lblParameter2, lblParameter3;
    EditText txtParameter1, txtParameter2, txtParameter3;
    DropDownListEx ddlParameter1, ddlParameter2, ddlParameter3;
    EditText txtParameterQuantity;
    ListView lstParameters;
    ParameterItemAdapter parameterAdapter;
    ImageView btnAdd, btnAddParameter;
    /**
     * Working list for the open parameter popup. SerialNo values run 1..n in list order.
     */
    List<EMobileItemParameter> parameterList;
    // End for the item parameterList

    // Controls declared for the bill sundry popup
    DropDownListEx ddlBillSundry, ddlBillSundryPurchaseAccount, ddlBillSundryPartyAccount;
    TextView lblBillSundryPurchaseAccount, lblBillSundryParty;
    EditText txtTaxPercent, txtTaxAmount, txtTaxNarration;
    TextView taxTotal;
    PurchaseVoucherTaxAdapter taxAdapter;
    TextView lblTaxPercent;
    // End for the bill sundry popup

    TabHost tabHost;

    private void openParameterPopup(List<EMobileParameter> data) throws Exception {
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.inv_item_parameter_screen, null);

        TabHost parameterTabHost = (TabHost) alertLayout.findViewById(R.id.tabHost);
        parameterTabHost.setup();

        TabHost.TabSpec tabSpec1 = parameterTabHost.newTabSpec("Add");
        tabSpec1.setIndicator("Add");
        tabSpec1.setContent(R.id.add_parameter_tab);

        TabHost.TabSpec tabSpec2 = parameterTabHost.newTabSpec("List");
        tabSpec2.setIndicator("List");
        tabSpec2.setContent(R.id.list_parameter_tab);

        parameterTabHost.addTab(tabSpec1);
        parameterTabHost.addTab(tabSpec2);

        lblParameter1 = (TextView) alertLayout.findViewById(R.id.lblParameter1);
        txtParameter1 = (EditText) alertLayout.findViewById(R.id.txtParameter1);
        ddlParameter1 = (DropDownListEx) alertLayout.findViewById(R.id.ddlParameter1);
        lblParameter2 = (TextView) alertLayout.findViewById(R.id.lblParameter2);
        txtParameter2 = (EditText) alertLayout.findViewById(R.id.txtParameter2);
        ddlParameter2 = (DropDownListEx) alertLayout.findViewById(R.id.ddlParameter2);
        lblParameter3 = (TextView) alertLayout.findViewById(R.id.lblParameter3);
        txtParameter3 = (EditText) alertLayout.findViewById(R.id.txtParameter3);
        ddlParameter3 = (DropDownListEx) alertLayout.findViewById(R.id.ddlParameter3);

        txtParameterQuantity = (EditText) alertLayout.findViewById(R.id.txtQuantity);

        btnAddParameter = (ImageView) alertLayout.findViewById(R.id.btnAdd);
        btnAddParameter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preserveParameter();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        lstParameters = (ListView) alertLayout.findViewById(R.id.lstParameters);
        parameterAdapter = new ParameterItemAdapter(this, parameterList);
        lstParameters.setAdapter(parameterAdapter);

        // Only the first three parameters are shown. Extra entries are ignored. An empty list
        // falls to default, where data.get(0) throws, so callers must pass at least one.
        int len = data.size();
        switch (len) {
            case 1:
                parseParameter1(data);
                lblParameter2.setVisibility(View.GONE);
                txtParameter2.setVisibility(View.GONE);
                ddlParameter2.setVisibility(View.GONE);

                lblParameter3.setVisibility(View.GONE);
                txtParameter3.setVisibility(View.GONE);
                ddlParameter3.setVisibility(View.GONE);
                break;
            case 2:
                parseParameter1(data);
                parseParameter2(data);
                lblParameter3.setVisibility(View.GONE);
                txtParameter3.setVisibility(View.GONE);
                ddlParameter3.setVisibility(View.GONE);
                break;
            default:
                parseParameter1(data);
                parseParameter2(data);
                parseParameter3(data);
                break;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alert.setView(alertLayout);
        alert.setTitle("Parameters");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = alert.create();
        dialog.show();

        Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The click handler is replaced after show() because the builder's listener always
        // dismisses the dialog. getButton returns null before show(). This dialog closes only
        // through the explicit dismiss below.
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    double total = 0;
                    for (EMobileItemParameter itemParameter : parameterList) {
                        total = total + itemParameter.QuantityEntered;
                    }
                    // An empty list leaves the item quantity as it was. Otherwise quantity becomes
                    // the sum of the entered parameter quantities, for example 2 + 3.5 = 5.5.
                    if (parameterList.size() > 0)
                        txtQuantity.setText(String.valueOf(total));

                    // A new list is stored, so later adds or deletes in parameterList do not
                    // change what the label holds. The element objects are still shared.
                    List<EMobileItemParameter> param = new ArrayList<>();
                    param.addAll(parameterList);
                    lblParameter.setTag(param);

                    dialog.dismiss();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    private void preserveParameter() {
        if (!validateParameter())
            return;

        EMobileItemParameter itemParameter = new EMobileItemParameter();
        itemParameter.SerialNo = parameterList.size() + 1;
        // Hidden parameters leave their name, value and alias unset. For a parameter whose Type is
        // neither 1 nor 2, both controls stay visible and the text box wins.
        if (lblParameter1.isShown()) {
            itemParameter.P1Name = lblParameter1.getText().toString();
            if (txtParameter1.isShown()) {
                itemParameter.P1Value = txtParameter1.getText().toString();
                // Free-text values have no alias.
                itemParameter.P1Alias = "";
            } else {
                EMobileParameterValue item = (EMobileParameterValue) ddlParameter1.getSelectedItem();
                if (item != null) {
                    itemParameter.P1Value = item.Name;
                    itemParameter.P1Alias = item.Alias;
                }
            }
        }
        if (lblParameter2.isShown()) {
            itemParameter.P2Name = lblParameter2.getText().toString();
            if (txtParameter2.isShown()) {
                itemParameter.P2Value = txtParameter2.getText().toString();
                itemParameter.P2Alias = "";
            } else {
                EMobileParameterValue item = (EMobileParameterValue) ddlParameter2.getSelectedItem();
                if (item != null) {
                    itemParameter.P2Value = item.Name;
                    itemParameter.P2Alias = item.Alias;
                }
            }
        }
        if (lblParameter3.isShown()) {
            itemParameter.P3Name = lblParameter3.getText().toString();
            if (txtParameter3.isShown()) {
                itemParameter.P3Value = txtParameter3.getText().toString();
                itemParameter.P3Alias = "";
            } else {
                EMobileParameterValue item = (EMobileParameterValue) ddlParameter3.getSelectedItem();
                if (item != null) {
                    itemParameter.P3Value = item.Name;
                    itemParameter.P3Alias = item.Alias;
                }
            }
        }

        // validateParameter already required a positive number here. A non-numeric entry throws
        // inside validateParameter and is reported by the click handler.
        itemParameter.QuantityEntered = Double.parseDouble(txtParameterQuantity.getText().toString());

        parameterList.add(itemParameter);

        // The adapter is rebuilt so the list view shows the new entry.
        parameterAdapter = new ParameterItemAdapter(this, parameterList);
        lstParameters.setAdapter(parameterAdapter);

        // Inputs are cleared so the next combination starts empty.
        txtParameter1.setText("");
        ddlParameter1.setText("");
        txtParameter2.setText("");
        ddlParameter2.setText("");
        txtParameter3.setText("");
        ddlParameter3.setText("");
        txtParameterQuantity.setText("");
    }

    private boolean validateParameter() {
        // Parameters count as given as soon as any shown field holds a value
        boolean result = true;
        if (txtParameter1.isShown() && !txtParameter1.getText().toString().trim().isEmpty())
            result = false;
        if (txtParameter2.isShown() && !txtParameter2.getText().toString().trim().isEmpty())
            result = false;
        if (txtParameter3.isShown() && !txtParameter3.getText().toString().trim().isEmpty())
            result = false;
        if (ddlParameter1.isShown() && ddlParameter1.getSelectedItem() != null)
            result = false;
        if (ddlParameter2.isShown() && ddlParameter2.getSelectedItem() != null)
            result = false;
        if (ddlParameter3.isShown() && ddlParameter3.getSelectedItem() != null)
            result = false;

        if (result) {
            showMessageBox("Item parameters are required.");
            return false;
        }

        // Empty and non-positive quantities both give the same message. Non-numeric text throws
        // NumberFormatException instead.
        if (txtParameterQuantity.getText().toString().isEmpty()) {
            showMessageBox("Quantity is required.");
            return false;
        }

        if (Double.parseDouble(txtParameterQuantity.getText().toString()) <= 0) {
            showMessageBox("Quantity is required.");
            return false;
        }

        return true;
    }

    private void parseParameter1(List<EMobileParameter> data) {
        EMobileParameter parameter1 = data.get(0);
        lblParameter1.setText(parameter1.Name);
        // Type 1 shows a text box prefilled with Value. Type 2 shows a dropdown built from Value
        // by parseParameterValues and labelled by Alias.
        if (parameter1.Type == 1) {
            txtParameter1.setText(parameter1.Value);
            ddlParameter1.setVisibility(View.GONE);
        } else if (parameter1.Type == 2) {
            txtParameter1.setVisibility(View.GONE);
            List<EMobileParameterValue> paramValues = parseParameterValues(parameter1.Value);
            ArrayAdapterEx adapter = new ArrayAdapterEx(this, R.layout.gen_spinner_item, paramValues, "Alias");
            ddlParameter1.setAdapter(adapter, paramValues);
        }
    }

    private void parseParameter2(List<EMobileParameter> data) {
        EMobileParameter parameter2 = data.get(1);
        lblParameter2.setText(parameter2.Name);
        if (parameter2.Type == 1) {
            txtParameter2.setText(parameter2.Value);
            ddlParameter2.setVisibility(View.GONE);
        } else if (parameter2.Type == 2) {
            txtParameter2.setVisibility(View.GONE);
            List<EMobileParameterValue> paramValues = parseParameterValues(parameter2.Value);
            ArrayAdapterEx adapter = new ArrayAdapterEx(this, R.layout.gen_spinner_item, paramValues, "Alias");
            ddlParameter2.setAdapter(adapter, paramValues);
        }
    }

    private void parseParameter3(List<EMobileParameter> data) {
        EMobileParameter parameter3 = data.get(2);
        lblParameter3.setText(parameter3.Name);
        if (parameter3.Type == 1) {
            txtParameter3.setText(parameter3.Value);
            ddlParameter3.setVisibility(View.GONE);
        } else if (parameter3.Type == 2) {
            txtParameter3.setVisibility(View.GONE);
            List<EMobileParameterValue> paramValues = parseParameterValues(parameter3.Value);
            ArrayAdapterEx adapter = new ArrayAdapterEx(this, R.layout.gen_spinner_item, paramValues, "Alias");
            ddlParameter3.setAdapter(adapter, paramValues);
        }
    }

    private List<EMobileParameterValue> parseParameterValues(String values) {
        List<EMobileParameterValue> paramValues = new ArrayList<>();
        // Entries are separated by char 255 and the fields within an entry by char 10. For example
        // "Red\nR\n1.5" then char 255 then "null" gives one value: Name Red, Alias R,
        // ConversionFactor 1.5. A null input throws on split.
        String[] parseValues = values.split(String.valueOf((char) 255));
        for (int i = 0; i < parseValues.length; i++) {
            // The literal text "null" marks an entry that is skipped.
            if (!parseValues[i].equals("null")) {
                String[] values1 = parseValues[i].split(String.valueOf((char) 10));
                EMobileParameterValue paramValue = new EMobileParameterValue();
                paramValue.Name = values1[0];
                if (values1.length > 1)
                    paramValue.Alias = (values1[1] == null) ? "" : values1[1];
                // A third field must be numeric, otherwise parseDouble throws
                // NumberFormatException.
                if (values1.length > 2)
                    paramValue.ConversionFactor = Double.parseDouble(values1[2]);

                paramValues.add(paramValue);
            }
        }
        return paramValues;
    }


    public void adapterParameterMenuClick(int menuItem, int position) {
        if (menuItem == R.id.delete) {
            try {
                deleteParameter(position);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * After removal the remaining entries are renumbered from 1 in list order. For example,
     * deleting the second of three leaves serial numbers 1 and 2.
     */
    private void deleteParameter(int position) {
        parameterAdapter.remove(position);
        int len = parameterList.size();
        for (int i = 0; i < len; i++) {
            EMobileItemParameter parameter = parameterList.get(i);
            if (parameter != null) {
                parameter.SerialNo = i + 1;
            }
        }
    }

    private boolean preserveTax() throws ParseException {
        if (!validateTax())
            return false;

        EMobileMasterFull selectedBillSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
        if (selectedBillSundry == null)
            return false;

        // Only editTax sets the tag to an EMobileVoucherTax. A fresh popup leaves it unset, so the
        // tax is treated as new.
        boolean isModify = (ddlBillSundry.getTag() != null && ddlBillSundry.getTag() instanceof EMobileVoucherTax);

        EMobileVoucherTax tax;
        if (isModify) {
            int index = taxInfo.indexOf(ddlBillSundry.getTag());
            tax = taxInfo.get(index);
        } else {
            tax = new EMobileVoucherTax();
            // New taxes are numbered from 1 in insertion order. Code, name, I2 and D2 are copied
            // only on creation and stay unchanged on modify.
            tax.SerialNo = taxInfo.size() + 1;
            tax.Code = selectedBillSundry.Code;
            tax.BillSundryName = selectedBillSundry.Name;
            tax.I2 = selectedBillSundry.I2;
            tax.D2 = selectedBillSundry.D2;
        }

        tax.TaxNature = (byte) selectedBillSundry.I1;
        EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        // Rate is read only when I2 is non-zero, matching editTax, which fixes the percent at 0.0
        // and disables it when I2 is 0.
        if (selectedBillSundry.I2 != 0) {
            tax.Rate = Utility.parseDouble(txtTaxPercent.getText().toString());
        }
        tax.Amount = Utility.parseDouble(txtTaxAmount.getText().toString());
        tax.Narration = txtTaxNarration.getText().toString();

        EMobileMasterFull item = (EMobileMasterFull) ddlBillSundryPurchaseAccount.getSelectedItem();
        if (item != null) {
            tax.PurchaseAccountCode = item.Code;
            tax.PurchaseAccountName = item.Name;
        }

        item = (EMobileMasterFull) ddlBillSundryPartyAccount.getSelectedItem();
        if (item != null) {
            tax.PartyAccountCode = item.Code;
            tax.PartyAccountName = item.Name;
        }

        if (!isModify) {
            taxInfo.add(tax);
        }

        // After the first saved tax the company can no longer be changed. The bill sundry list is
        // loaded for the selected company's SID.
        ddlCompany.setEnabled(false);

        return true;
    }

    public void adapterTaxMenuClick(int menuItem, int position) {
        switch (menuItem) {
            case R.id.edit:
                try {
                    editTax(position);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                break;
            case R.id.delete:
                try {
                    deleteTax(position);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                break;
        }
    }

    private void editTax(int position) throws Exception {
        EMobileVoucherTax tax = taxAdapter.getItem(position);
        // Must run first: it inflates a new layout and reassigns every tax field that the lines
        // below fill.
        openTaxPopup();

        // Listeners are detached while the fields are filled from the stored tax, so that
        // programmatic setText does not trigger the percent/amount handlers. They are re-attached
        // at the end.
        txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

        ddlBillSundry.setSelectedItem("Code", tax.Code);
        EMobileMasterFull selectedBillSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
        // The tag holds the edited tax. preserveTax reads it to update that entry in place instead
        // of appending. Disabling the dropdown keeps the bill sundry fixed during an edit.
        ddlBillSundry.setTag(tax);
        ddlBillSundry.setEnabled(false);

        // Accounts are restored only under the same B9/B11/B12 conditions that control those
        // dropdowns.
        if (!selectedBillSundry.B9 && selectedBillSundry.B11)
            ddlBillSundryPurchaseAccount.setSelectedItem("Code", tax.PurchaseAccountCode);
        if (!selectedBillSundry.B9 && selectedBillSundry.B12)
            ddlBillSundryPartyAccount.setSelectedItem("Code", tax.PartyAccountCode);

        if (selectedBillSundry.I2 == 0) {
            txtTaxPercent.setText("0.0");
            txtTaxPercent.setEnabled(false);
        } else {
            txtTaxPercent.setEnabled(true);
            txtTaxPercent.setText(String.valueOf(tax.Rate));
        }

        // companyInfo stands in when no company is selected, so amounts still round with a country
        // code.
        EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (selectedCompany == null)
            selectedCompany = companyInfo;

        txtTaxNarration.setText(tax.Narration);
        txtTaxAmount.setText(Utility.roundOffDecimals(
                selectedCompany.CountryCode,
                amountDecimals,
                tax.Amount));
        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
    }

    /**
     * Removing a tax changes both the tax total and the grand total, so both are recalculated.
     */
    private void deleteTax(int position) {
        taxAdapter.remove(position);
        EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (selectedCompany == null)
            selectedCompany = companyInfo;
        taxTotal.setText(Utility.roundOffDecimals(
                selectedCompany.CountryCode,
                amountDecimals,
                adjustTaxTotal()));
        adjustGrandTotal();
    }

    private void openTaxPopup() throws Exception {
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.inv_voucher_billsundry_screen, null);

        ddlBillSundry = (DropDownListEx) alertLayout.findViewById(R.id.ddlBillSundry);
        ddlBillSundry.setOnItemClickListener(ddlBillSundryClickListener);

        lblBillSundryPurchaseAccount = (TextView) alertLayout.findViewById(R.id.lblBillSundryAccount);
        ddlBillSundryPurchaseAccount = (DropDownListEx) alertLayout.findViewById(R.id.ddlBillSundryAccount);

        lblBillSundryParty = (TextView) alertLayout.findViewById(R.id.lblBillSundryParty);
        ddlBillSundryPartyAccount = (DropDownListEx) alertLayout.findViewById(R.id.ddlBillSundryParty);

        lblTaxPercent = (TextView) alertLayout.findViewById(R.id.lblTaxPercent);

        txtTaxPercent = (EditText) alertLayout.findViewById(R.id.txtTaxPercent);
        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);

        txtTaxAmount = (EditText) alertLayout.findViewById(R.id.txtAmount);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);

        txtTaxNarration = (EditText) alertLayout.findViewById(R.id.txtNarration);

        EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // With no company selected, bill sundries are loaded for SID 0.
        if (selectedCompany != null)
            loadBillSundry(cache.getUserId(), selectedCompany.SID);
        else
            loadBillSundry(cache.getUserId(), 0);

        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alert.setView(alertLayout);
        alert.setTitle("Tax");
        // Status 2 vouchers get no OK button, so taxes can be viewed but not saved.
        if (voucherInfo.Status != 2)
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = alert.create();
        dialog.show();

        // No positive button exists when the voucher has status 2
        Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (theButton != null) {
            // Set after show() so that a failed preserveTax keeps the dialog open with the entered
            // values.
            theButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (preserveTax()) {
                            populateTaxList();
                            EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                            if (selectedCompany == null)
                                selectedCompany = companyInfo;
                            // The tax total is rounded to amountDecimals using the company's
                            // country code.
                            taxTotal.setText(Utility.roundOffDecimals(
                                    selectedCompany.CountryCode,
                                    amountDecimals,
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
    }

    /**
     * Returns the item total plus the signed bill sundry amounts that precede the first stopping
     * entry. There is no fallback to companyInfo here, so a company must be selected or reading
     * SID throws.
     */
    private double getTaxableAmount() {
        MobileMasterFull master = new MobileMasterFull(this);
        EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        double taxableAmount = 0;
        for (EMobileItem item : itemInfo) {
            taxableAmount += (item.Price * item.Quantity);
        }

        double billSundryAmount = 0;
        for (EMobileVoucherTax tax : taxInfo) {
            EMobileMasterFull billSundry = master.getMaster(cache.getUserId(), selectedCompany.SID, tax.Code);
            // Bill sundries are summed in list order and the loop stops at the first one whose I5
            // is 51, 52, 53 or 1, so only entries before it count. For example, items 2×50 and
            // 1×30 give 130, then taxes +10 (TaxNature 1), 5 (other nature), an I5 51 entry and
            // +20 give 130 + 10 − 5 = 135.
            if (billSundry.I5 == 51 || billSundry.I5 == 52 || billSundry.I5 == 53 || billSundry.I5 == 1) {
                break;
            } else {
                billSundryAmount += (tax.TaxNature == 1) ? tax.Amount : (tax.Amount * -1);
            }
        }
        return (taxableAmount + billSundryAmount);
    }
}
