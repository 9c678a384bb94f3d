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
 * Sale quotation screen. It keeps the bill-sundry taxes in taxInfo and the item parameter rows in
 * parameterList, and refreshes the tax total and grand total whenever the tax list changes.
 */
public class AddSaleQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    EditText txtTaxNarration;
    EditText txtAmount;
    EditText txtNarration;
    EditText txtTaxAmount;
    EditText txtTaxPercent;
    DropDownListEx ddlParameter1;
    TextView lblParameter1;
    EditText txtParameter1;
    TextView lblParameter2;
    DropDownListEx ddlParameter2;
    EditText txtParameter2;
    TextView lblParameter3;
    DropDownListEx ddlParameter3;
    EditText txtParameter3;
    EditText txtParameterQuantity;
    EditText txtSGSTRate;
    EditText txtSGSTAmount;
    EditText txtCGSTRate;
    EditText txtCGSTAmount;
    EditText txtIGSTRate;
    EditText txtIGSTAmount;
    EditText txtCessRate;
    EditText txtCessAmount;
    EMobileItemTax itemTaxDetail;
    int amountDecimals;
    SaleQuotationVoucherTaxAdapter taxAdapter;
    ListViewEx lstTaxes;
    TextView taxTotal;
    List<EMobileVoucherTax> taxInfo;
    DropDownListEx ddlCompany;
    SparseBooleanArray selected;
    List<EMobileItem> itemInfo;
    ParameterItemAdapter parameterAdapter;
    ListView lstParameters;
    List<EMobileItemParameter> parameterList;
    DropDownListEx ddlBillSundryPartyAccount;
    TextView lblBillSundryParty;
    TextView lblBillSundrySaleAccount;
    DropDownListEx ddlBillSundrySaleAccount;
    DropDownListEx ddlBillSundry;
    TextView lblTaxPercent;

    /**
     * Errors from the tax row menu are logged and shown in a message box, so a failed edit or
     * delete does not close the screen.
     */
    public void adapterTaxMenuClick(int itemId, int position) {
        try {
            switch (itemId) {
                case R.id.delete:
                    deleteTax(position);
                    break;
                case R.id.edit:
                    editTax(position);
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Returns false without changing taxInfo when validation fails or no bill sundry is selected.
     * Only a new tax is appended. An edited tax is changed in place, so its SerialNo, Code, name,
     * I2 and D2 stay as first stored.
     */
    private boolean preserveTax() throws ParseException {
        boolean editing = false;

        if (!validateTax())
            return false;

        EMobileMasterFull item = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
        if (item == null)
            return false;

        // editTax puts the tax being edited in the tag, so an EMobileVoucherTax tag means edit
        // mode.
        if (ddlBillSundry.getTag() != null && ddlBillSundry.getTag() instanceof EMobileVoucherTax) {
            editing = true;
        }

        EMobileVoucherTax tax;
        if (editing) {
            int ix = taxInfo.indexOf(ddlBillSundry.getTag());
            tax = taxInfo.get(ix);
        } else {
            tax = new EMobileVoucherTax();
            // Serial numbers start at 1. With three taxes already stored, the new one gets 4.
            tax.SerialNo = taxInfo.size() + 1;
            tax.Code = item.Code;
            tax.BillSundryName = item.Name;
            tax.I2 = item.I2;
            tax.D2 = item.D2;
        }
        // TaxNature is read from the selected bill sundry on every save, including edits.
        tax.TaxNature = (byte) item.I1;

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // When I2 is 0 the rate is not written, so the tax keeps the rate it already had.
        if (item.I2 != 0) {
            double percent = Utility.parseDouble(txtTaxPercent.getText().toString());
            tax.Rate = percent;
        }

        double amount = Utility.parseDouble(txtTaxAmount.getText().toString());
        tax.Amount = amount;
        tax.Narration = txtTaxNarration.getText().toString();

        EMobileMasterFull itemSaleAccount = (EMobileMasterFull) ddlBillSundrySaleAccount.getSelectedItem();
        if (itemSaleAccount != null) {
            tax.SaleAccountCode = itemSaleAccount.Code;
            tax.SaleAccountName = itemSaleAccount.Name;
        }
        EMobileMasterFull itemPartyAccount = (EMobileMasterFull) ddlBillSundryPartyAccount.getSelectedItem();
        if (itemPartyAccount != null) {
            tax.PartyAccountCode = itemPartyAccount.Code;
            tax.PartyAccountName = itemPartyAccount.Name;
        }
        if (!editing) {
            taxInfo.add(tax);

        }

        // After the first tax is stored the company can no longer be changed, so all taxes share
        // one company and country code for rounding.
        ddlCompany.setEnabled(false);

        return true;
    }

    /**
     * The popup is opened first because it recreates the fields and loads the bill sundries that
     * are selected below.
     */
    private void editTax(int position) throws Exception {
        final EMobileVoucherTax tax = taxAdapter.getItem(position);

        openTaxPopup();

        // Listeners come off while the stored values are written back, so these writes do not
        // trigger the percent and amount recalculation. They are added again at the end.
        txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

        ddlBillSundry.setSelectedItem("Code", Long.valueOf(tax.Code));
        EMobileMasterFull item = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
        // The tag marks edit mode for preserveTax. The bill sundry is locked so the edited tax
        // cannot switch to another one.
        ddlBillSundry.setTag(tax);
        ddlBillSundry.setEnabled(false);

        // Stored accounts are restored only for bill sundries that show those account fields.
        if (!item.B9 && item.B11) {
            ddlBillSundrySaleAccount.setSelectedItem("Code", Long.valueOf(tax.SaleAccountCode));
        }

        if (!item.B9 && item.B12) {
            ddlBillSundryPartyAccount.setSelectedItem("Code", Long.valueOf(tax.PartyAccountCode));
        }

        // A bill sundry with I2 of 0 takes no rate, so the percent is fixed at 0.0.
        if (item.I2 == 0) {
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
     * After the removal the total is recomputed from the remaining taxes, and then the grand total
     * is refreshed.
     */
    private void deleteTax(int position) {
        taxAdapter.remove(position);

        double totalTaxAmount;

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        totalTaxAmount = adjustTaxTotal();

        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, totalTaxAmount));
        adjustGrandTotal();
    }

    /**
     * Every call builds a new view and reassigns the tax fields and dropdowns. Older references
     * then point at the previous dialog.
     */
    private void openTaxPopup() throws Exception {
        View dialogView = getLayoutInflater().inflate(R.layout.inv_voucher_billsundry_screen, null);

        ddlBillSundry = (DropDownListEx) dialogView.findViewById(R.id.ddlBillSundry);
        ddlBillSundry.setOnItemClickListener(ddlBillSundryClickListener);
        lblBillSundrySaleAccount = (TextView) dialogView.findViewById(R.id.lblBillSundryAccount);
        ddlBillSundrySaleAccount = (DropDownListEx) dialogView.findViewById(R.id.ddlBillSundryAccount);

        lblBillSundryParty = (TextView) dialogView.findViewById(R.id.lblBillSundryParty);
        ddlBillSundryPartyAccount = (DropDownListEx) dialogView.findViewById(R.id.ddlBillSundryParty);
        lblTaxPercent = (TextView) dialogView.findViewById(R.id.lblTaxPercent);
        txtTaxPercent = (EditText) dialogView.findViewById(R.id.txtTaxPercent);
        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount = (EditText) dialogView.findViewById(R.id.txtAmount);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
        txtTaxNarration = (EditText) dialogView.findViewById(R.id.txtNarration);

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        if (company != null) {
            // When no company is selected, bill sundries are loaded with SID 0.
            loadBillSundry(cache.getUserId(), company.SID);
        } else {
            loadBillSundry(cache.getUserId(), 0L);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));

        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle("Tax");
        // This empty listener only makes the button appear. Its click is replaced after show(), so
        // the dialog does not close by itself when the tax fails validation.
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = dialogBuilder.create();
        // getButton returns the button only once the dialog is shown, so the listener is replaced
        // after this call.
        dialog.show();
        // The dialog is closed only when the tax could be stored
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    boolean taxPreserved = preserveTax();
                    if (taxPreserved) {
                        populateTaxList();

                        double totalTaxAmount;

                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                        totalTaxAmount = adjustTaxTotal();

                        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, totalTaxAmount));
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
     * Adds the item amounts to the signed tax amounts. With items 2 × 50 and 1 × 30, a tax of
     * nature 1 for 10 and a tax of another nature for 5, the result is 130 + 10 − 5 = 135.
     */
    private double getTaxableAmount() {
        double grossValue = 0;
        double amount = 0;
        double totalAmount = 0;

        for (EMobileItem item : itemInfo) {
            amount = item.Price * item.Quantity;
            grossValue += amount;
        }

        for (EMobileVoucherTax tax : taxInfo) {
            // Each tax's bill sundry is found by name among those loaded into ddlBillSundry, so
            // the popup must have been opened before this runs.
            int index = ddlBillSundry.getItemIndex("Name", tax.BillSundryName);
            EMobileMasterFull mf = (EMobileMasterFull) ddlBillSundry.getItem(index);

            // The loop stops at the first tax whose bill sundry has I5 of 51, 52, 53 or 1. Taxes
            // later in the list are not added.
            if (mf.I5 == 51) break;

            if (mf.I5 == 52) break;

            if (mf.I5 == 53) break;

            if (mf.I5 == 1) break;

            // Nature 1 adds the amount and every other nature subtracts it.
            if (tax.TaxNature == 1)
                amount = tax.Amount;
            else
                amount = tax.Amount * -1;

            totalAmount += amount;
        }

        return (grossValue + totalAmount);

    }

    /**
     * A new adapter is built on every refresh, with the company's country code used for display.
     */
    private void populateTaxList() {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        taxAdapter = new SaleQuotationVoucherTaxAdapter(this, lstTaxes, taxInfo, company.CountryCode);
        lstTaxes.setAdapter(taxAdapter);

        lstTaxes.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstTaxes.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                mode.setTitle(lstTaxes.getCheckedItemCount() + " tax(es) selected");
                taxAdapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.voucher_tax_action_menu, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                taxAdapter.removeSelection();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            selected = taxAdapter.getSelectedIds();
                            // Rows are removed from the highest position down, so the positions
                            // still to be removed keep pointing at the same rows.
                            for (int i = (selected.size() - 1); i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileVoucherTax tax = taxAdapter.getItem(selected.keyAt(i));
                                    taxAdapter.remove(tax);
                                }
                            }

                            EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                            double totalTaxAmount = adjustTaxTotal();

                            taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, totalTaxAmount));

                            adjustGrandTotal();

                            showMessageToast("Tax(es) deleted successfully.");

                            // Finishing the mode runs onDestroyActionMode, which clears the
                            // adapter's selection.
                            mode.finish();
                            return true;
                        default:
                            return false;
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                return false;
            }

        });
    }

    /**
     * Only the parameters whose label is shown are recorded. A text field value gets an empty
     * alias. A dropdown with nothing selected leaves that value and alias unset.
     */
    private void preserveParameter() {
        if (!validateParameter()) return;

        EMobileItemParameter sp = new EMobileItemParameter();
        sp.SerialNo = parameterList.size() + 1;

        if (lblParameter1.isShown()) {
            sp.P1Name = lblParameter1.getText().toString();
            if (txtParameter1.isShown()) {
                sp.P1Value = txtParameter1.getText().toString();
                sp.P1Alias = "";
            } else {
                EMobileParameterValue psv = (EMobileParameterValue) ddlParameter1.getSelectedItem();
                if (psv != null) {
                    sp.P1Value = psv.Name;
                    sp.P1Alias = psv.Alias;
                }
            }
        }
        if (lblParameter2.isShown()) {
            sp.P2Name = lblParameter2.getText().toString();
            if (txtParameter2.isShown()) {
                sp.P2Value = txtParameter2.getText().toString();
                sp.P2Alias = "";
            } else {
                EMobileParameterValue psv = (EMobileParameterValue) ddlParameter2.getSelectedItem();
                if (psv != null) {
                    sp.P2Value = psv.Name;
                    sp.P2Alias = psv.Alias;
                }
            }
        }
        if (lblParameter3.isShown()) {
            sp.P3Name = lblParameter3.getText().toString();
            if (txtParameter3.isShown()) {
                sp.P3Value = txtParameter3.getText().toString();
                sp.P3Alias = "";
            } else {
                EMobileParameterValue psv = (EMobileParameterValue) ddlParameter3.getSelectedItem();
                if (psv != null) {
                    sp.P3Value = psv.Name;
                    sp.P3Alias = psv.Alias;
                }
            }
        }
        sp.QuantityEntered = Utility.parseDouble(txtParameterQuantity.getText().toString());

        parameterList.add(sp);

        parameterAdapter = new ParameterItemAdapter(this, parameterList);

        lstParameters.setAdapter(parameterAdapter);

        // The inputs are cleared only after the row is stored, ready for the next entry.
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
        // Example: SGST 9 + CGST 9 + IGST 0 + Cess 1 gives 19.
        tax.TotalGstAmount = tax.SgstAmount + tax.CgstAmount + tax.IgstAmount + tax.CessAmount;

        itemTaxDetail = tax;
    }

    /**
     * At least one shown parameter must hold a value, and the quantity must parse to more than 0.
     * An empty quantity and "0" get the same message.
     */
    private boolean validateParameter() {
        // Parameters count as missing only when none of the shown fields holds a value
        boolean missing = true;

        if (txtParameter1.isShown() && !txtParameter1.getText().toString().trim().isEmpty()) {
            missing = false;
        }

        if (txtParameter2.isShown() && !txtParameter2.getText().toString().trim().isEmpty()) {
            missing = false;
        }

        if (txtParameter3.isShown() && !txtParameter3.getText().toString().trim().isEmpty()) {
            missing = false;
        }

        if (ddlParameter1.isShown() && ddlParameter1.getSelectedItem() != null) {
            missing = false;
        }

        if (ddlParameter2.isShown() && ddlParameter2.getSelectedItem() != null) {
            missing = false;
        }

        if (ddlParameter3.isShown() && ddlParameter3.getSelectedItem() != null) {
            missing = false;
        }

        if (missing) {
            showMessageBox("Item parameters are required.");
            return false;
        }

        if (txtParameterQuantity.getText().toString().isEmpty()) {
            showMessageBox("Quantity is required.");
            return false;
        }

        if (Utility.parseDouble(txtParameterQuantity.getText().toString()) <= 0) {
            showMessageBox("Quantity is required.");
            return false;
        }

        return true;
    }

    /**
     * Needs at least one parameter. Type 1 shows a text field preset to Value, type 2 shows a
     * dropdown that lists the parsed values by Alias, and any other type leaves both controls
     * visible.
     */
    private void parseParameter1(List<EMobileParameter> parameters) {
        EMobileParameter item = parameters.get(0);

        lblParameter1.setText(item.Name);

        if (item.Type == 1) {
            txtParameter1.setText(item.Value);
            ddlParameter1.setVisibility(View.GONE);
        } else if (item.Type == 2) {
            txtParameter1.setVisibility(View.GONE);
            List<EMobileParameterValue> parameterValues = parseParameterValues(item.Value);
            ArrayAdapterEx<EMobileParameterValue> ddlAdapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, parameterValues, "Alias");
            ddlParameter1.setAdapter(ddlAdapter, parameterValues);
        }
    }

    /**
     * Same as parseParameter1 for the second parameter, so the list needs at least two entries.
     */
    private void parseParameter2(List<EMobileParameter> parameters) {
        EMobileParameter item = parameters.get(1);

        lblParameter2.setText(item.Name);

        if (item.Type == 1) {
            txtParameter2.setText(item.Value);
            ddlParameter2.setVisibility(View.GONE);
        } else if (item.Type == 2) {
            txtParameter2.setVisibility(View.GONE);
            List<EMobileParameterValue> parameterValues = parseParameterValues(item.Value);
            ArrayAdapterEx<EMobileParameterValue> ddlAdapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, parameterValues, "Alias");
            ddlParameter2.setAdapter(ddlAdapter, parameterValues);
        }
    }

    /**
     * Same as parseParameter1 for the third parameter, so the list needs at least three entries.
     */
    private void parseParameter3(List<EMobileParameter> parameters) {
        EMobileParameter item = parameters.get(2);

        lblParameter3.setText(item.Name);

        if (item.Type == 1) {
            txtParameter3.setText(item.Value);
            ddlParameter3.setVisibility(View.GONE);
        } else if (item.Type == 2) {
            txtParameter3.setVisibility(View.GONE);
            List<EMobileParameterValue> parameterValues = parseParameterValues(item.Value);
            ArrayAdapterEx<EMobileParameterValue> ddlAdapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, parameterValues, "Alias");
            ddlParameter3.setAdapter(ddlAdapter, parameterValues);
        }
    }

    // Values are separated by char 255; name, alias and conversion factor by new lines
    private List<EMobileParameterValue> parseParameterValues(String values) {
        List<EMobileParameterValue> psvList = new ArrayList<EMobileParameterValue>();

        String[] itemsArray = values.split(String.valueOf((char) 255));

        for (int i = 0; i < itemsArray.length; i++) {
            // Entries that are the literal text "null" are skipped.
            if (itemsArray[i].equals("null")) {
                continue;
            }

            // Example: "Red\nR\n2" gives Name Red, Alias R and ConversionFactor 2. split drops
            // trailing empty parts, so "Red\n" yields only a name and leaves Alias unset.
            String[] itemArray = itemsArray[i].split(String.valueOf((char) 10));

            EMobileParameterValue psv = new EMobileParameterValue();
            psv.Name = itemArray[0];

            if (itemArray.length > 1) {
                psv.Alias = itemArray[1] == null ? "" : itemArray[1];
            }

            if (itemArray.length > 2) {
                psv.ConversionFactor = Utility.parseDouble((itemArray[2]));
            }

            psvList.add(psv);
        }

        return psvList;
    }

    public void adapterParameterMenuClick(int itemId, int position) {
        try {
            switch (itemId) {
                case R.id.delete:
                    deleteParameter(position);
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Serial numbers in parameterList are rewritten as 1..n after the removal. Deleting the second
     * of three rows makes the old third row number 2.
     */
    private void deleteParameter(int position) {
        parameterAdapter.remove(position);

        int size = parameterList.size();
        for (int i = 0; i < size; i++) {
            EMobileItemParameter param = parameterList.get(i);
            if (param != null) param.SerialNo = i + 1;
        }
    }

}
