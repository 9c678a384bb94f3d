package activities;

import adapters.ParameterItemAdapter;
import adapters.SaleQuotationVoucherTaxAdapter;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobileMasterFull;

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
import entities.EMobileSaleQuotationVoucher;
import entities.EMobileVoucherTax;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.BTPrintWrapper;
import utilities.LogHelper;
import utilities.Utility;

public class EditSaleQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    BTPrintWrapper mBTWrapper;

    SaleQuotationVoucherTaxAdapter taxAdapter;
    List<EMobileVoucherTax> taxInfo;

    EditText txtSGSTRate;
    EditText txtSGSTAmount;

    EditText txtCGSTRate;
    EditText txtCGSTAmount;

    EditText txtIGSTRate;
    EditText txtIGSTAmount;

    EditText txtCessRate;
    EditText txtCessAmount;

    ParameterItemAdapter parameterAdapter;
    List<EMobileItemParameter> parameterList;

    EditText txtAmount;
    EditText txtNarration;
    EditText txtTaxPercent;
    EditText txtTaxAmount;
    EditText txtTaxNarration;
    EditText txtParameter1;
    EditText txtParameter2;
    EditText txtParameter3;
    int amountDecimals;
    DropDownListEx ddlCompany;
    DropDownListEx ddlBillSundry;
    DropDownListEx ddlBillSundrySaleAccount;
    DropDownListEx ddlBillSundryPartyAccount;
    DropDownListEx ddlParameter1;
    DropDownListEx ddlParameter2;
    DropDownListEx ddlParameter3;
    TextView lblBillSundrySaleAccount;
    TextView lblBillSundryParty;
    TextView lblParameter1;
    TextView lblParameter2;
    TextView lblParameter3;
    TextView lblTaxPercent;
    ListViewEx lstTaxes;
    TextView taxTotal;
    SparseBooleanArray selected;
    EMobileCompanyFull companyInfo;
    List<EMobileItem> itemInfo;
    EMobileSaleQuotationVoucher voucherInfo;
    EditText txtParameterQuantity;

    EMobileItemTax itemTaxDetail;


    /**
     * Passes only if at least one visible parameter field has a value and the quantity is a number
     * above zero. A quantity that is not numeric throws from parseDouble.
     */
    private boolean validateParameter() {
        // At least one visible parameter must be filled in
        boolean isValid = true;
        if ((txtParameter1.isShown() && !txtParameter1.getText().toString().trim().isEmpty()) ||
                (txtParameter2.isShown() && !txtParameter2.getText().toString().trim().isEmpty()) ||
                (txtParameter3.isShown() && !txtParameter3.getText().toString().trim().isEmpty()) ||
                (ddlParameter1.isShown() && ddlParameter1.getSelectedItem() != null) ||
                (ddlParameter2.isShown() && ddlParameter2.getSelectedItem() != null) ||
                (ddlParameter3.isShown() && ddlParameter3.getSelectedItem() != null)
                )
            isValid = false;

        if (isValid) {
            showMessageBox("Item parameters are required.");
            return false;
        }

        if (txtParameterQuantity.getText().toString().isEmpty()) {
            showMessageBox("Quantity is required.");
            return false;
        } else {
            if (Double.parseDouble(txtParameterQuantity.getText().toString()) <= 0) {
                showMessageBox("Quantity is required.");
                return false;
            }
        }

        return true;
    }



    private void parseParameter1(List<EMobileParameter> parameterList) {
        // The list must hold at least one entry; parseParameter2 needs two and parseParameter3
        // needs three.
        EMobileParameter parameter = parameterList.get(0);

        lblParameter1.setText(parameter.Name);

        // Type 1 shows free text and Type 2 shows a dropdown of parsed values. Any other type
        // leaves both views as they are.
        if (parameter.Type == 1) {
            txtParameter1.setText(parameter.Value);
            ddlParameter1.setVisibility(View.GONE);
        } else if (parameter.Type == 2) {
            txtParameter1.setVisibility(View.GONE);
            List<EMobileParameterValue> parameters = parseParameterValues(parameter.Value);
            ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<>(EditSaleQuotationVoucherActivity.this, R.layout.gen_spinner_item, parameters, "Alias");
            ddlParameter1.setAdapter(adapter, parameters);
        }

    }

    private void parseParameter2(List<EMobileParameter> parameterList) {
        EMobileParameter parameter = parameterList.get(1);
        lblParameter2.setText(parameter.Name);

        if (parameter.Type == 1) {
            txtParameter2.setText(parameter.Value);
            ddlParameter2.setVisibility(View.GONE);
        } else if (parameter.Type == 2) {
            txtParameter2.setVisibility(View.GONE);
            List<EMobileParameterValue> parameters = parseParameterValues(parameter.Value);
            ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<>(EditSaleQuotationVoucherActivity.this, R.layout.gen_spinner_item, parameters, "Alias");
            ddlParameter2.setAdapter(adapter, parameters);
        }

    }

    private void parseParameter3(List<EMobileParameter> parameterList) {
        EMobileParameter parameter = parameterList.get(2);
        lblParameter3.setText(parameter.Name);

        if (parameter.Type == 1) {
            txtParameter3.setText(parameter.Value);
            ddlParameter3.setVisibility(View.GONE);
        } else if (parameter.Type == 2) {
            txtParameter3.setVisibility(View.GONE);
            List<EMobileParameterValue> parameters = parseParameterValues(parameter.Value);
            ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<>(EditSaleQuotationVoucherActivity.this, R.layout.gen_spinner_item, parameters, "Alias");
            ddlParameter3.setAdapter(adapter, parameters);
        }

    }

    private List<EMobileParameterValue> parseParameterValues(String value) {
        List<EMobileParameterValue> parameterValues = new ArrayList<>();
        // Entries are separated by char 255; fields inside an entry by a newline
        String[] values = value.split(String.valueOf((char) 255));
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals("null"))
                continue;

            String[] nameValue = values[i].split(String.valueOf((char) 10));

            EMobileParameterValue eMobileParameterValue = new EMobileParameterValue();
            eMobileParameterValue.Name = nameValue[0];

            if (nameValue.length > 1)
                eMobileParameterValue.Alias = nameValue[1] == null ? "" : nameValue[1];

            if (nameValue.length > 2)
                eMobileParameterValue.ConversionFactor = Double.parseDouble(nameValue[2]);

            parameterValues.add(eMobileParameterValue);
        }
        return parameterValues;
    }

    public void adapterParameterMenuClick(int menuId, int position) {

        switch (menuId) {
            case R.id.delete:
                try {
                    deleteParameter(position);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
        }

    }


    private void deleteParameter(int position) {

        parameterAdapter.remove(position);
        // Serial numbers are set again from 1 in list order. A null entry is skipped but still
        // uses up its number.
        int itemCount = parameterList.size();
        for (int i = 0; i < itemCount; i++) {
            EMobileItemParameter collectionItem = parameterList.get(i);
            if (collectionItem == null)
                continue;

            collectionItem.SerialNo = i + 1;
        }
    }


    private boolean preserveTax() throws ParseException {
        if (!validateTax())
            return false;

        EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

        if (billSundry == null)
            return false;

        EMobileVoucherTax tax = null;
        // Edit mode is marked by the tag that editTax puts on the bill sundry dropdown. That tag
        // must be an entry of taxInfo, because its index is looked up there.
        boolean isEdit = (ddlBillSundry.getTag() != null && ddlBillSundry.getTag() instanceof EMobileVoucherTax);
        if (isEdit) {
            int position = taxInfo.indexOf(ddlBillSundry.getTag());
            tax = taxInfo.get(position);
        } else {
            tax = new EMobileVoucherTax();
            // A new tax is added at the end, so its serial number is the count plus one.
            tax.SerialNo = taxInfo.size() + 1;
            tax.Code = billSundry.Code;

            tax.BillSundryName = billSundry.Name;
            tax.I2 = billSundry.I2;
            tax.D2 = billSundry.D2;
        }
        // The nature is taken again from the bill sundry in both new and edit mode.
        tax.TaxNature = (byte) billSundry.I1;

        EMobileCompanyFull stateInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // When I2 is 0 the rate is not read, so a new tax keeps its default rate.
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

        if (!isEdit)
            taxInfo.add(tax);

        // Once any tax is kept, the company can no longer be changed.
        ddlCompany.setEnabled(false);

        return true;
    }


    public void adapterTaxMenuClick(int menuId, int position) {

        switch (menuId) {
            case R.id.delete:
                try {
                    deleteTax(position);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;

            case R.id.edit:
                try {
                    editTax(position);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
        }

    }

    private void editTax(int position) throws Exception {


        EMobileVoucherTax billSundryItem = taxAdapter.getItem(position);
        // This must come first, because openTaxPopup creates the views that are filled below.
        openTaxPopup();

        // The listeners are removed while the fields are filled in code, so those setText calls do
        // not start a recalculation. They are added back at the end.
        txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

        ddlBillSundry.setSelectedItem("Code", Long.valueOf(billSundryItem.Code));

        EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
        ddlBillSundry.setTag(billSundryItem);
        // In edit mode the bill sundry is fixed; only its rate, amount, accounts and narration can
        // change.
        ddlBillSundry.setEnabled(false);

        // The stored accounts are shown again only for bill sundries with B9 off and B11 or B12
        // on.
        if (!billSundry.B9 && billSundry.B11)
            ddlBillSundrySaleAccount.setSelectedItem("Code", Long.valueOf(billSundryItem.SaleAccountCode));

        if (!billSundry.B9 && billSundry.B12)
            ddlBillSundryPartyAccount.setSelectedItem("Code", Long.valueOf(billSundryItem.PartyAccountCode));

        // A bill sundry with I2 of 0 has no rate, so its percent field is locked at zero.
        if (billSundry.I2 == 0) {
            txtTaxPercent.setText("0.0");
            txtTaxPercent.setEnabled(false);
        } else {
            txtTaxPercent.setEnabled(true);
            txtTaxPercent.setText(String.valueOf(billSundryItem.Rate));
        }

        txtTaxNarration.setText(billSundryItem.Narration);

        // If no company is selected, the screen's own company supplies the country code used for
        // rounding.
        EMobileCompanyFull stateInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (stateInfo == null)
            stateInfo = companyInfo;
        txtTaxAmount.setText(Utility.roundOffDecimals(stateInfo.CountryCode, amountDecimals, billSundryItem.Amount));

        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);

    }

    private void deleteTax(int position) {
        taxAdapter.remove(position);
        EMobileCompanyFull stateInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (stateInfo == null)
            stateInfo = companyInfo;
        // After a removal the tax total and the grand total are both worked out again, so they
        // match the list.
        taxTotal.setText(Utility.roundOffDecimals(stateInfo.CountryCode, amountDecimals, adjustTaxTotal()));
        adjustGrandTotal();
    }

    private void openTaxPopup() throws Exception {
        // Each time the popup opens, new views are inflated and the fields are bound again, so
        // they always point to the most recent dialog.
        final View dialogView = this.getLayoutInflater().inflate(R.layout.inv_voucher_billsundry_screen, null);
        ddlBillSundry = dialogView.findViewById(R.id.ddlBillSundry);
        ddlBillSundry.setOnItemClickListener(ddlBillSundryClickListener);
        lblBillSundrySaleAccount = dialogView.findViewById(R.id.lblBillSundryAccount);
        ddlBillSundrySaleAccount = dialogView.findViewById(R.id.ddlBillSundryAccount);
        lblBillSundryParty = dialogView.findViewById(R.id.lblBillSundryParty);
        ddlBillSundryPartyAccount = dialogView.findViewById(R.id.ddlBillSundryParty);



        lblTaxPercent = dialogView.findViewById(R.id.lblTaxPercent);
        txtTaxPercent = dialogView.findViewById(R.id.txtTaxPercent);
        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);

        txtTaxAmount = dialogView.findViewById(R.id.txtAmount);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
        txtTaxNarration = dialogView.findViewById(R.id.txtNarration);

        EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // With no company selected, bill sundries are loaded with SID 0.
        if (selectedCompany != null)
            loadBillSundry(cache.getUserId(), selectedCompany.SID);
        else
            loadBillSundry(cache.getUserId(), 0);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setTitle("Tax");
        if (voucherInfo.Status != 2)
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int positiveButton) {
                    return;
                }
            });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int negativeButton) {
                dialog.cancel();
            }
        });


        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();


        Button alertPositiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // No OK button exists when the voucher has status 2
        if (alertPositiveButton == null)
            return;
        // The OK handler is replaced after show() so that a false result from preserveTax keeps
        // the dialog open; the builder's listener does nothing and would always close it.
        alertPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Dismiss once everything is OK.
                try {
                    if (preserveTax()) {
                        populateTaxList();

                        EMobileCompanyFull stateInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        if (stateInfo == null)
                            stateInfo = companyInfo;
                        taxTotal.setText(Utility.roundOffDecimals(stateInfo.CountryCode, amountDecimals, adjustTaxTotal()));
                        adjustGrandTotal();

                        alertDialog.dismiss();
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        });
    }

    private double getTaxableAmount() {
        MobileMasterFull fullBusiness = new MobileMasterFull(this);
        EMobileCompanyFull stateInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        double taxableAmount = 0;
        for (EMobileItem item : itemInfo) {
            taxableAmount += item.Price * item.Quantity;
        }
        double taxAmount = 0;
        for (EMobileVoucherTax tax : taxInfo) {

            EMobileMasterFull master = fullBusiness.getMaster(cache.getUserId(), stateInfo.SID, tax.Code);
            // Taxes are summed only up to the first one whose master has I5 of 1, 51, 52 or 53;
            // that one and every tax after it are left out. For example, items 2 × 50 = 100, then
            // a tax of nature 1 with amount 10, then one of another nature with amount 5, gives
            // 105.
            if (master.I5 == 51 || master.I5 == 52 || master.I5 == 53 || master.I5 == 1) {
                break;
            } else {
                // TaxNature 1 adds the amount; any other nature subtracts it.
                taxAmount += tax.TaxNature == 1 ? tax.Amount : tax.Amount * -1d;
            }
        }
        taxableAmount += taxAmount;
        return taxableAmount;
    }

    private void populateTaxList() {
        EMobileCompanyFull stateInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (stateInfo == null)
            stateInfo = companyInfo;
        // A new adapter is built on every call, so the list's selection state starts empty.
        taxAdapter = new SaleQuotationVoucherTaxAdapter(this, lstTaxes, taxInfo, stateInfo.CountryCode);
        lstTaxes.setAdapter(taxAdapter);


        lstTaxes.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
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
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_tax_action_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            selected = taxAdapter.getSelectedIds();
                            // Keys go from high to low, so positions not yet removed still point
                            // to the same rows when getItem is called.
                            for (int i = selected.size() - 1; i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileVoucherTax selectedItem = taxAdapter.getItem(selected.keyAt(i));
                                    taxAdapter.remove(selectedItem);
                                }
                            }
                            EMobileCompanyFull stateInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                            if (stateInfo == null)
                                stateInfo = companyInfo;
                            taxTotal.setText(Utility.roundOffDecimals(stateInfo.CountryCode, amountDecimals, adjustTaxTotal()));
                            adjustGrandTotal();

                            showMessageToast("Tax(es) deleted successfully.");
                            mode.finish();
                            return true;
                        default:
                            return false;
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                    return false;
                }

            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the action menu was not changed.
                return false;
            }


        });


    }

    private void preserveItemTax() {
        EMobileItemTax taxInfo = new EMobileItemTax();
        taxInfo.SgstRate = Utility.parseDouble(txtSGSTRate.getText().toString());
        taxInfo.SgstAmount = Utility.parseDouble(txtSGSTAmount.getText().toString());
        taxInfo.CgstRate = Utility.parseDouble(txtCGSTRate.getText().toString());
        taxInfo.CgstAmount = Utility.parseDouble(txtCGSTAmount.getText().toString());
        taxInfo.IgstRate = Utility.parseDouble(txtIGSTRate.getText().toString());
        taxInfo.IgstAmount = Utility.parseDouble(txtIGSTAmount.getText().toString());
        taxInfo.CessRate = Utility.parseDouble(txtCessRate.getText().toString());
        taxInfo.CessAmount = Utility.parseDouble(txtCessAmount.getText().toString());
        // The total adds up only the four amounts; the rates are not used. For example, SGST 9 +
        // CGST 9 + IGST 0 + cess 1 gives 19.
        taxInfo.TotalGstAmount = taxInfo.SgstAmount + taxInfo.CgstAmount + taxInfo.IgstAmount + taxInfo.CessAmount;
        this.itemTaxDetail = taxInfo;
    }

    private void printSaleQuotation() throws Exception {
        // The voucher is saved before printing. If the save fails, nothing is printed.
        if (!saveVoucherInterim(false)) {
            showMessageToast("Some Error has occured.");
            return;
        }

        // The wrapper is created once and reused by later prints.
        if (mBTWrapper == null) {
            mBTWrapper = new BTPrintWrapper(this);
        }
        if (!mBTWrapper.initBluetoothPrintUtilWrapper()) {
            showMessageToast("Bluetooth Printer not available.");
            return;
        }

        printVoucher();
    }

    private void printVoucher() throws IOException {
        if (mBTWrapper != null) {
            // Printer type 0 prints on 2-inch paper; any other type prints on 3-inch paper.
            if (mBTWrapper.getPrinterType() == 0) {
                printOn2Inch();
            } else {
                printOn3Inch();
            }
            // The Bluetooth device is closed after every print, so each print connects again.
            mBTWrapper.CloseBluetoothDevice();
        }
    }


}
