package activities;

import adapters.ParameterItemAdapter;
import adapters.SaleOrderVoucherTaxAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
 * The type Add sale order voucher activity.
 */
public class AddSaleOrderVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    int amountDecimals;
    List<EMobileVoucherTax> taxInfo;
    List<EMobileItemParameter> parameterList;
    List<EMobileItem> itemInfo;

    TextView lblBillSundryParty;
    TextView lblBillSundrySaleAccount;
    TextView lblParameter1,lblParameter2,lblParameter3;
    TextView lblTaxPercent;
    TextView taxTotal;

    DropDownListEx ddlBillSundry;
    DropDownListEx ddlBillSundryPartyAccount;
    DropDownListEx ddlBillSundrySaleAccount;
    DropDownListEx ddlCompany;
    DropDownListEx ddlParameter1,ddlParameter2,ddlParameter3;

    ListView lstParameters;
    ListViewEx lstTaxes;

    EditText txtAmount;
    EditText txtCGSTAmount;
    EditText txtCGSTRate;
    EditText txtCessAmount;
    EditText txtCessRate;
    EditText txtIGSTAmount;
    EditText txtIGSTRate;
    EditText txtNarration;
    EditText txtParameter1;
    EditText txtParameter2;
    EditText txtParameter3;
    EditText txtParameterQuantity;
    EditText txtSGSTAmount;
    EditText txtSGSTRate;
    EditText txtTaxAmount;
    EditText txtTaxNarration;
    EditText txtTaxPercent;

    SparseBooleanArray selected;

    SaleOrderVoucherTaxAdapter taxAdapter;
    ParameterItemAdapter parameterAdapter;

    EMobileItemTax itemTaxDetail;

    private void preserveParameter() {
        if (!validateParameter())
            return;
        EMobileItemParameter o = new EMobileItemParameter();
        // Serial numbers run from 1 in the order the rows are added.
        o.SerialNo = parameterList.size() + 1;
        // A parameter is recorded only while its label is visible. Free text gets an empty alias,
        // and a dropdown without a selection leaves value and alias unset.
        if (lblParameter1.isShown()) {
            o.P1Name = lblParameter1.getText().toString();
            if (txtParameter1.isShown()) {
                o.P1Value = txtParameter1.getText().toString();
                o.P1Alias = "";
            } else {
                EMobileParameterValue parameter  = (EMobileParameterValue) ddlParameter1.getSelectedItem();
                if (parameter != null){
                    o.P1Value = parameter.Name;
                    o.P1Alias = parameter.Alias;
                }
            }
        }
        if (lblParameter2.isShown()) {
            o.P2Name = lblParameter2.getText().toString();
            if (txtParameter2.isShown()) {
                o.P2Value = txtParameter2.getText().toString();
                o.P2Alias = "";
            } else {
                EMobileParameterValue parameter  = (EMobileParameterValue) ddlParameter2.getSelectedItem();
                if (parameter != null){
                    o.P2Value = parameter.Name;
                    o.P2Alias = parameter.Alias;
                }
            }
        }
        if (lblParameter3.isShown()) {
            o.P3Name = lblParameter3.getText().toString();
            if (txtParameter3.isShown()) {
                o.P3Value = txtParameter3.getText().toString();
                o.P3Alias = "";
            } else {
                EMobileParameterValue parameter  = (EMobileParameterValue) ddlParameter3.getSelectedItem();
                if (parameter != null){
                    o.P3Value = parameter.Name;
                    o.P3Alias = parameter.Alias;
                }
            }
        }
        o.QuantityEntered = Utility.parseDouble(txtParameterQuantity.getText().toString());
        parameterList.add(o);
        // The adapter is rebuilt over the list, and the inputs are then cleared for the next
        // entry.
        parameterAdapter = new ParameterItemAdapter(this, parameterList);
        lstParameters.setAdapter(parameterAdapter);
        txtParameter1.setText("");
        ddlParameter1.setText("");
        txtParameter2.setText("");
        ddlParameter2.setText("");
        txtParameter3.setText("");
        ddlParameter3.setText("");
        txtParameterQuantity.setText("");
    }

    private void preserveItemTax() {
        EMobileItemTax o = new EMobileItemTax();
        o.SgstRate = Utility.parseDouble(txtSGSTRate.getText().toString());
        o.SgstAmount = Utility.parseDouble(txtSGSTAmount.getText().toString());
        o.CgstRate = Utility.parseDouble(txtCGSTRate.getText().toString());
        o.CgstAmount = Utility.parseDouble(txtCGSTAmount.getText().toString());
        o.IgstRate = Utility.parseDouble(txtIGSTRate.getText().toString());
        o.IgstAmount = Utility.parseDouble(txtIGSTAmount.getText().toString());
        o.CessRate = Utility.parseDouble(txtCessRate.getText().toString());
        o.CessAmount = Utility.parseDouble(txtCessAmount.getText().toString());
        // TotalGstAmount is the sum of the four amounts. For example, SGST 9 + CGST 9 + IGST 0 +
        // cess 2 gives 20.
        o.TotalGstAmount = o.SgstAmount + o.CgstAmount + o.IgstAmount + o.CessAmount;
        itemTaxDetail = o;
    }

    private boolean validateParameter() {
        boolean error = true;

        // At least one visible parameter must have a value: non-blank text in a text box, or a
        // selection in a dropdown.
        if (txtParameter1.isShown() && !txtParameter1.getText().toString().trim().isEmpty()) {
            error = false;
        }
        if (txtParameter2.isShown() && !txtParameter2.getText().toString().trim().isEmpty()) {
            error = false;
        }
        if (txtParameter3.isShown() && !txtParameter3.getText().toString().trim().isEmpty()) {
            error = false;
        }
        if (ddlParameter1.isShown() && ddlParameter1.getSelectedItem() != null) {
            error = false;
        }
        if (ddlParameter2.isShown() && ddlParameter2.getSelectedItem() != null) {
            error = false;
        }
        if (ddlParameter3.isShown() && ddlParameter3.getSelectedItem() != null) {
            error = false;
        }

        if (error) {
            showMessageBox("Item parameters are required.");
            return false;
        }

        // Quantity must be present and parse to more than zero. Both failures show the same
        // message.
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

    private void parseParameter1(List<EMobileParameter> systemParameters) {
        // Reads index 0; parseParameter2 and parseParameter3 read indexes 1 and 2, so the list
        // needs that many entries.
        EMobileParameter parameter1 = systemParameters.get(0);
        lblParameter1.setText(parameter1.Name);
        // Type 1 shows a text box prefilled with Value. Type 2 shows a dropdown of the values
        // parsed from Value, displayed by Alias. Any other type hides neither control.
        if (parameter1.Type == 1) {
            txtParameter1.setText(parameter1.Value);
            ddlParameter1.setVisibility(View.GONE);
        } else if (parameter1.Type == 2) {
            txtParameter1.setVisibility(View.GONE);
            List<EMobileParameterValue> parameterValues = parseParameterValues(parameter1.Value);
            ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, parameterValues,"Alias");
            ddlParameter1.setAdapter(adapter, parameterValues);
        }
    }

    private void parseParameter2(List<EMobileParameter> systemParameters) {
        EMobileParameter parameter2 = systemParameters.get(1);
        lblParameter2.setText(parameter2.Name);
        if (parameter2.Type == 1) {
            txtParameter2.setText(parameter2.Value);
            ddlParameter2.setVisibility(View.GONE);
        } else if (parameter2.Type == 2) {
            txtParameter2.setVisibility(View.GONE);
            List<EMobileParameterValue> parameterValues = parseParameterValues(parameter2.Value);
            ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, parameterValues,"Alias");
            ddlParameter2.setAdapter(adapter, parameterValues);
        }
    }

    private void parseParameter3(List<EMobileParameter> systemParameters) {
        EMobileParameter parameter3 = systemParameters.get(2);
        lblParameter3.setText(parameter3.Name);
        if (parameter3.Type == 1) {
            txtParameter3.setText(parameter3.Value);
            ddlParameter3.setVisibility(View.GONE);
        } else if (parameter3.Type == 2) {
            txtParameter3.setVisibility(View.GONE);
            List<EMobileParameterValue> parameterValues = parseParameterValues(parameter3.Value);
            ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, parameterValues,"Alias");
            ddlParameter3.setAdapter(adapter, parameterValues);
        }
    }

    private List<EMobileParameterValue> parseParameterValues(String values) {
        List<EMobileParameterValue> parameterValues = new ArrayList<>();
        String[] temp = values.split(String.valueOf('\u00ff'));
        String[] parts;
        for (int i = 0; i < temp.length; i++) {
            // An entry holding the literal text "null" is skipped and adds no dropdown option.
            if (temp[i].equals("null")) {
                continue;
            }
            parts = temp[i].split(String.valueOf('\n'));

            EMobileParameterValue v = new EMobileParameterValue();
            v.Name = parts[0];
            // With only a name present, Alias and ConversionFactor keep the defaults of a new
            // EMobileParameterValue.
            if (parts.length > 1){
                v.Alias = parts[1] == null ? "" : parts[1];
            }
            if (parts.length > 2){
                v.ConversionFactor = Utility.parseDouble(parts[2]);
            }
            parameterValues.add(v);
        }
        return parameterValues;
    }

    public void adapterParameterMenuClick(int itemId, int position){
        // Only the delete command is handled. Errors are logged and shown to the user instead of
        // propagating.
        if (itemId == R.id.delete){
            try {
                deleteParameter(position);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }

    private void deleteParameter(int position) {
        parameterAdapter.remove(position);
        int size = parameterList.size();
        EMobileItemParameter parameter;
        // Serial numbers are renumbered 1..n after a removal so they stay contiguous.
        for (int i = 0; i < size; i++) {
            parameter =  parameterList.get(i);
            if (parameter != null)
                parameter.SerialNo = (i + 1);
        }
    }

    private boolean preserveTax() throws ParseException {

        if (!validateTax())
            return false;

        EMobileMasterFull billSundry =  (EMobileMasterFull) ddlBillSundry.getSelectedItem();
        if (billSundry == null)
            return false;

        boolean edit;
        // An EMobileVoucherTax in the dropdown tag means the dialog was opened by editTax, so the
        // existing row is updated in place rather than appended.
        if (ddlBillSundry.getTag() != null && ddlBillSundry.getTag() instanceof EMobileVoucherTax) {
            edit = true;
        } else {
            edit = false;
        }
        EMobileVoucherTax t;

        int index;
        if (edit) {
            index = taxInfo.indexOf(ddlBillSundry.getTag());
            t = taxInfo.get(index);
        } else {
            t = new EMobileVoucherTax();
            t.SerialNo = (taxInfo.size() + 1);
            t.Code = billSundry.Code;
            t.BillSundryName = billSundry.Name;
            t.I2 = billSundry.I2;
            t.D2 = billSundry.D2;
        }
        t.TaxNature = (byte) billSundry.I1;
        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // The rate is only taken when the bill sundry has a nonzero I2. Otherwise a new tax keeps
        // its default rate and an edited tax keeps its previous one.
        if (billSundry.I2 != 0) {
            t.Rate = Utility.parseDouble(txtTaxPercent.getText().toString());
        }
        t.Amount = Utility.parseDouble(txtTaxAmount.getText().toString());
        t.Narration = txtTaxNarration.getText().toString();
        EMobileMasterFull account = (EMobileMasterFull) ddlBillSundrySaleAccount.getSelectedItem();
        if (account != null) {
            t.SaleAccountCode = account.Code;
            t.SaleAccountName = account.Name;
        }
        EMobileMasterFull party = (EMobileMasterFull) ddlBillSundryPartyAccount.getSelectedItem();
        if (party != null) {
            t.PartyAccountCode = party.Code;
            t.PartyAccountName = party.Name;
        }
        if (!edit) {
            taxInfo.add(t);
        }
        // Once any tax has been stored, the company can no longer be changed.
        ddlCompany.setEnabled(false);
        return true;
    }

    public void adapterTaxMenuClick(int itemId, int position) {
        try {
            // Errors from deleting or editing are logged and shown rather than thrown to the
            // adapter.
            if (itemId == R.id.delete) {
                deleteTax(position);
            } else if (itemId == R.id.edit) {
                editTax(position);
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void editTax(int index) throws Exception {

        EMobileVoucherTax t = taxAdapter.getItem(index);
        openTaxPopup();
        // The listeners are detached while the stored values are written into the fields, so
        // filling them does not fire the percent/amount handlers. They are re-attached at the end,
        // leaving one of each as openTaxPopup set up.
        txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

        // The dropdown is selected by Code and then locked, so an edit cannot switch the tax to a
        // different bill sundry.
        ddlBillSundry.setSelectedItem("Code", t.Code);
        EMobileMasterFull master = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
        ddlBillSundry.setTag(t);
        ddlBillSundry.setEnabled(false);

        // Accounts are only restored when B9 is false and the matching B11/B12 flag is set.
        if (!master.B9 && master.B11)
            ddlBillSundrySaleAccount.setSelectedItem("Code",t.SaleAccountCode);
        if (!master.B9 && master.B12)
            ddlBillSundryPartyAccount.setSelectedItem("Code",t.PartyAccountCode);
        // When I2 is zero the percent field is forced to 0.0 and disabled.
        if (master.I2 == 0) {
            txtTaxPercent.setText("0.0");
            txtTaxPercent.setEnabled(false);
        } else {
            txtTaxPercent.setEnabled(true);
            txtTaxPercent.setText(String.valueOf(t.Rate));
        }

        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        txtTaxNarration.setText(t.Narration);
        txtTaxAmount.setText(Utility.roundOffDecimals(currentCompany.CountryCode, amountDecimals, t.Amount));
        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
    }

    private void deleteTax(int position) {
        taxAdapter.remove(position);
        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // After a removal, the tax total is reformatted using the company's country code and
        // amountDecimals, and the grand total is recomputed.
        taxTotal.setText(Utility.roundOffDecimals(currentCompany.CountryCode, amountDecimals, adjustTaxTotal()));
        adjustGrandTotal();
    }

    private void openTaxPopup() throws Exception {
        LayoutInflater inflater = getLayoutInflater();
        // Each call inflates a new layout and reassigns the dialog fields, so they always refer to
        // the latest dialog.
        View dialogLayout = inflater.inflate(R.layout.inv_voucher_billsundry_screen, null);
        ddlBillSundry = dialogLayout.findViewById(R.id.ddlBillSundry);
        ddlBillSundry.setOnItemClickListener(ddlBillSundryClickListener);
        lblBillSundrySaleAccount = dialogLayout.findViewById(R.id.lblBillSundryAccount);
        ddlBillSundrySaleAccount = dialogLayout.findViewById(R.id.ddlBillSundryAccount);
        lblBillSundryParty = dialogLayout.findViewById(R.id.lblBillSundryParty);
        ddlBillSundryPartyAccount = dialogLayout.findViewById(R.id.ddlBillSundryParty);
        lblTaxPercent = dialogLayout.findViewById(R.id.lblTaxPercent);
        txtTaxPercent = dialogLayout.findViewById(R.id.txtTaxPercent);
        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount = dialogLayout.findViewById(R.id.txtAmount);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
        txtTaxNarration = dialogLayout.findViewById(R.id.txtNarration);
        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (currentCompany != null) {
            loadBillSundry(cache.getUserId(), currentCompany.SID);
        }else{
            loadBillSundry(cache.getUserId(), 0);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setView(dialogLayout);
        builder.setTitle("Tax");
        // Click handling is attached after show() so the dialog stays open on validation failure
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id){
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The dialog closes only after the tax is stored; on a validation failure it
                    // stays open with the entered values.
                    if (preserveTax()){
                        populateTaxList();
                        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        taxTotal.setText(Utility.roundOffDecimals(currentCompany.CountryCode, amountDecimals, adjustTaxTotal()));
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

    private double getTaxableAmount() {
        double itemAmount = 0;
        double taxableAmount = 0;
        for (EMobileItem i : itemInfo) {
            itemAmount = itemAmount + (i.Price * i.Quantity);
        }
        for (EMobileVoucherTax t : taxInfo) {
            // Bill sundries are matched by name against the dropdown from the most recently opened
            // tax dialog.
            int index = ddlBillSundry.getItemIndex("Name", t.BillSundryName);
            EMobileMasterFull m = (EMobileMasterFull) ddlBillSundry.getItem(index);
            // Only taxes listed before the first one whose bill sundry has I5 of 51, 52, 53 or 1
            // count toward the taxable amount; the loop stops there, and later taxes are ignored
            // even if their codes differ.
            if (m.I5 == 51 || m.I5 == 52 || m.I5 == 53 || m.I5 == 1) {
                break;
            }
            // A TaxNature of 1 adds the amount and any other nature subtracts it. For example,
            // items 2 × 50 = 100, a nature-1 tax of 10 and another tax of 5 give 100 + 10 − 5 =
            // 105.
            taxableAmount = taxableAmount + (t.TaxNature == 1 ? t.Amount : t.Amount * -1);
        }
        return itemAmount + taxableAmount;
    }

    private void populateTaxList() {
        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // The adapter is recreated over taxInfo on each call, using the current company's country
        // code for amount formatting.
        taxAdapter = new SaleOrderVoucherTaxAdapter(this, lstTaxes, taxInfo, currentCompany.CountryCode);
        lstTaxes.setAdapter(taxAdapter);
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
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_tax_action_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                EMobileVoucherTax t;
                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            selected = taxAdapter.getSelectedIds();
                            // Selected keys come back in ascending position order, so walking them
                            // from the end removes higher positions first. Earlier positions still
                            // to be read therefore do not shift.
                            for (int i = (selected.size() - 1); i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    t = taxAdapter.getItem(selected.keyAt(i));
                                    taxAdapter.remove(t);
                                }
                            }
                            EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                            taxTotal.setText(Utility.roundOffDecimals(currentCompany.CountryCode, amountDecimals, adjustTaxTotal()));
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
                // Returning false reports that the action menu was not changed.
                return false;
            }
        });
    }
}
