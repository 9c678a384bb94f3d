package activities;

import adapters.ParameterItemAdapter;
import adapters.PurchaseQuotationVoucherTaxAdapter;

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
 * Screen for entering a purchase quotation voucher: it collects bill sundry taxes through a popup,
 * item parameters and per-item GST amounts, and keeps the totals up to date.
 */
public class AddPurchaseQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener
{
    //region Fields

    List<EMobileVoucherTax> taxInfo;
    /**
     * Selection from the multi-choice delete mode, keyed by row position.
     */
    SparseBooleanArray selected;
    //region EditText

    EditText txtCGSTRate, txtCGSTAmount, txtSGSTRate, txtSGSTAmount, txtIGSTRate, txtIGSTAmount, txtCessRate, txtCessAmount;
    EditText txtTaxPercent, txtTaxAmount, txtTaxNarration;
    EditText txtAmount, txtNarration;
    EditText txtParameter1, txtParameter2, txtParameter3, txtParameterQuantity;

    //endregion
    //region DropDownList

    DropDownListEx ddlBillSundry, ddlBillSundryPurchaseAccount, ddlBillSundryPartyAccount;
    DropDownListEx ddlCompany;
    DropDownListEx ddlParameter1, ddlParameter2, ddlParameter3;

    //endregion
    //region TextView

    TextView lblBillSundryParty, lblTaxPercent, lblBillSundryPurchaseAccount;
    TextView taxTotal, lblParameter1, lblParameter2, lblParameter3;

    //endregion
    //region ListView

    ListViewEx lstTaxes;
    ListView lstParameters;

    //endregion
    //region Adapter

    ParameterItemAdapter parameterAdapter;
    PurchaseQuotationVoucherTaxAdapter taxAdapter;

    //endregion
    //region Entities

    EMobileItemTax itemTaxDetail;

    List<EMobileItem> itemInfo;
    List<EMobileItemParameter> parameterList;

    //endregion

    //region Others

    int amountDecimals;

    //endregion

    //endregion

    //region Click Events - Tax

    public void adapterTaxMenuClick(int itemId, int position)
    {
        // Any failure is logged and shown to the user so a menu action cannot crash the screen.
        try
        {
            switch(itemId)
            {
                case R.id.edit:
                    editTax(position);
                    break;
                case R.id.delete:
                    deleteTax(position);
                    break;
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void editTax(int position) throws Exception
    {
        EMobileVoucherTax tax = taxAdapter.getItem(position);

        // Must run first: the popup inflates new views and reassigns every tax field used below.
        openTaxPopup();

        // Detached while the fields are filled, so setting the percent and the amount does not
        // make either listener recalculate the other. They are attached again at the end.
        txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

        ddlBillSundry.setSelectedItem("Code", tax.Code);
        EMobileMasterFull billSundry = (EMobileMasterFull)ddlBillSundry.getSelectedItem();

        // The tag marks edit mode for preserveTax. Disabling the dropdown keeps the bill sundry of
        // an edited tax fixed.
        ddlBillSundry.setTag(tax);
        ddlBillSundry.setEnabled(false);

        if(!billSundry.B9)
        {
            if(billSundry.B11)
                ddlBillSundryPurchaseAccount.setSelectedItem("Code", tax.PurchaseAccountCode);
        }

        if(!billSundry.B9)
        {
            if(billSundry.B12)
                ddlBillSundryPartyAccount.setSelectedItem("Code", tax.PartyAccountCode);
        }

        // A sundry with I2 == 0 takes no rate, so the percent is forced to 0 and locked.
        if(billSundry.I2 == 0)
        {
            txtTaxPercent.setText("0.0");
            txtTaxPercent.setEnabled(false);
        }
        else
        {
            txtTaxPercent.setEnabled(true);
            txtTaxPercent.setText(String.valueOf(tax.Rate));
        }

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        txtTaxNarration.setText(tax.Narration);
        txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals,tax.Amount));

        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
    }

    private void deleteTax(int position)
    {
        taxAdapter.remove(position);

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        // The tax total and the grand total are recomputed after every removal.
        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals,adjustTaxTotal()));

        adjustGrandTotal();
    }


    //endregion
    //region Tax Methods

    private boolean preserveTax() throws ParseException
    {
        if(!validateTax())
            return false;

        EMobileMasterFull billSundry = (EMobileMasterFull)ddlBillSundry.getSelectedItem();
        if(billSundry == null)
            return false;

        // A voucher tax stored in the dropdown's tag means edit mode; editTax sets it. Each popup
        // inflates a fresh dropdown with no tag, so a new popup starts in add mode.
        boolean isEdit = !(ddlBillSundry.getTag() == null || !(ddlBillSundry.getTag() instanceof EMobileVoucherTax));
        EMobileVoucherTax tax;

        if(isEdit)
        {
            // In edit mode the existing object is changed in place and not re-added, so its
            // SerialNo and Code stay as they were.
            int index = taxInfo.indexOf(ddlBillSundry.getTag());
            tax = taxInfo.get(index);
        }
        else
        {
            tax = new EMobileVoucherTax();

            // New taxes are numbered after the current count, so numbering starts at 1.
            tax.SerialNo = taxInfo.size() + 1;
            tax.Code = billSundry.Code;
            tax.BillSundryName = billSundry.Name;
            tax.I2 = billSundry.I2;
            tax.D2 = billSundry.D2;
        }

        tax.TaxNature = (byte)billSundry.I1;

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        // When the sundry's I2 is 0 the rate is not read, so an edited tax keeps its earlier Rate.
        if(billSundry.I2 != 0)
            tax.Rate = Utility.parseDouble(txtTaxPercent.getText().toString());
        tax.Amount = Utility.parseDouble(txtTaxAmount.getText().toString());
        tax.Narration = txtTaxNarration.getText().toString();

        EMobileMasterFull billSundryAccount = (EMobileMasterFull)ddlBillSundryPurchaseAccount.getSelectedItem();

        // Account codes are only overwritten when an account is selected, so clearing the dropdown
        // keeps the old codes.
        if(billSundryAccount != null)
        {
            tax.PurchaseAccountCode = billSundryAccount.Code;
            tax.PurchaseAccountName = billSundryAccount.Name;
        }

        billSundryAccount = (EMobileMasterFull)ddlBillSundryPartyAccount.getSelectedItem();

        if(billSundryAccount != null)
        {
            tax.PartyAccountCode = billSundryAccount.Code;
            tax.PartyAccountName = billSundryAccount.Name;
        }

        if(!isEdit)
            taxInfo.add(tax);

        // Locks the company once a tax exists, because the bill sundries were loaded for that
        // company's SID.
        ddlCompany.setEnabled(false);

        return true;
    }

    private void openTaxPopup() throws Exception
    {
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.inv_voucher_billsundry_screen, null);

        ddlBillSundry = (DropDownListEx)view.findViewById(R.id.ddlBillSundry);
        ddlBillSundry.setOnItemClickListener(ddlBillSundryClickListener);

        lblBillSundryPurchaseAccount = (TextView)view.findViewById(R.id.lblBillSundryAccount);
        ddlBillSundryPurchaseAccount = (DropDownListEx) view.findViewById(R.id.ddlBillSundryAccount);

        lblBillSundryParty = (TextView)view.findViewById(R.id.lblBillSundryParty);
        ddlBillSundryPartyAccount = (DropDownListEx) view.findViewById(R.id.ddlBillSundryParty);

        lblTaxPercent = (TextView)view.findViewById(R.id.lblTaxPercent);
        txtTaxPercent = (EditText)view.findViewById(R.id.txtTaxPercent);
        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);

        txtTaxAmount = (EditText)view.findViewById(R.id.txtAmount);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);

        txtTaxNarration = (EditText)view.findViewById(R.id.txtNarration);

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        // With no company selected, sundries are loaded for SID 0.
        if(company != null)
            loadBillSundry(cache.getUserId(),company.SID);
        else
            loadBillSundry(cache.getUserId(),0L);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setView(view);
        builder.setTitle("Tax");
        // An empty listener is still needed so the dialog creates the positive button that is
        // replaced below.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {}
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // Replaces the default listener so the dialog stays open when validation fails
        Button btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if(preserveTax())
                    {
                        populateTaxList();
                        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
                        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals,adjustTaxTotal()));
                        adjustGrandTotal();
                        dialog.dismiss();
                    }
                }
                catch(Exception e)
                {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        });
    }

    private double getTaxableAmount()
    {
        double amount = 0.0;

        for(EMobileItem item : itemInfo)
        {
            amount += item.Price * item.Quantity;
        }

        double taxAmount = 0.0;

        for(EMobileVoucherTax tax : taxInfo)
        {
            // Looks the sundry up by name in the dropdown, so the bill sundry list must already be
            // loaded for the selected company.
            int index = ddlBillSundry.getItemIndex("Name", tax.BillSundryName);
            EMobileMasterFull billSundry = (EMobileMasterFull)ddlBillSundry.getItem(index);

            // This is a break, not a continue. Summing stops at the first bill sundry with one of
            // these I5 codes, so sundries listed after it never count, whatever their type.
            if(billSundry.I5 == 51 || billSundry.I5 == 52 || billSundry.I5 == 53 || billSundry.I5 == 1)
                break;

            // TaxNature 1 adds the amount and any other nature subtracts it. For example, items 2
            // x 50 = 100, plus a nature-1 sundry of 10, minus another of 5, gives 105.
            taxAmount += tax.TaxNature == 1 ? tax.Amount : tax.Amount * -1;
        }

        return amount + taxAmount;
    }

    private void populateTaxList()
    {
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        taxAdapter = new PurchaseQuotationVoucherTaxAdapter(this, lstTaxes, taxInfo, company.CountryCode);
        lstTaxes.setAdapter(taxAdapter);

        lstTaxes.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstTaxes.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
        {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
            {
                // The title counts the checked rows, and the adapter keeps its own selection in
                // step with them.
                mode.setTitle(lstTaxes.getCheckedItemCount() + " tax(es) selected");
                taxAdapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
                // Leaving the action mode clears the adapter's selection.
                taxAdapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_tax_action_menu, menu);

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                try
                {
                    switch(item.getItemId())
                    {
                        case R.id.delete:
                            EMobileVoucherTax tax;
                            selected = taxAdapter.getSelectedIds();
                            // Walks from the last selected key down to the first, so removing a
                            // row cannot shift the positions of rows still waiting to be removed.
                            for(int i = (selected.size() - 1); i >= 0; i--) {
                                if(selected.valueAt(i)) {
                                    tax = taxAdapter.getItem(selected.keyAt(i));
                                    taxAdapter.remove(tax);
                                }
                            }
                            EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
                            taxTotal.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals,adjustTaxTotal()));
                            adjustGrandTotal();
                            showMessageToast("Tax(es) deleted successfully.");
                            mode.finish();
                            return true;
                        default:
                            return false;
                    }
                }
                catch(Exception e)
                {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                    return false;
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                // Returning false leaves the menu as created.
                return false;
            }
        });
    }

    //endregion
    //region Parameter Method

    private void preserveParameter()
    {
        if(!validateParameter())
            return;

        EMobileItemParameter itemParameter = new EMobileItemParameter();

        // Numbered after the current count. deleteParameter renumbers the rest so the numbers stay
        // contiguous.
        itemParameter.SerialNo = parameterList.size() + 1;

        // Only shown parameters are recorded. A free-text value gets an empty alias, and an empty
        // dropdown leaves both value and alias unset.
        if(lblParameter1.isShown())
        {
            itemParameter.P1Name = lblParameter1.getText().toString();

            if(txtParameter1.isShown())
            {
                itemParameter.P1Value = txtParameter1.getText().toString();
                itemParameter.P1Alias = "";
            }
            else
            {
                EMobileParameterValue value = (EMobileParameterValue)ddlParameter1.getSelectedItem();

                if(value != null)
                {
                    itemParameter.P1Value = value.Name;
                    itemParameter.P1Alias = value.Alias;
                }
            }
        }

        if(lblParameter2.isShown())
        {
            itemParameter.P2Name = lblParameter2.getText().toString();

            if(txtParameter2.isShown())
            {
                itemParameter.P2Value = txtParameter2.getText().toString();
                itemParameter.P2Alias = "";
            }
            else
            {
                EMobileParameterValue value = (EMobileParameterValue)ddlParameter2.getSelectedItem();

                if(value != null)
                {
                    itemParameter.P2Value = value.Name;
                    itemParameter.P2Alias = value.Alias;
                }
            }
        }

        if(lblParameter3.isShown())
        {
            itemParameter.P3Name = lblParameter3.getText().toString();

            if(txtParameter3.isShown())
            {
                itemParameter.P3Value = txtParameter3.getText().toString();
                itemParameter.P3Alias = "";
            }
            else
            {
                EMobileParameterValue value = (EMobileParameterValue)ddlParameter3.getSelectedItem();

                if(value != null)
                {
                    itemParameter.P3Value = value.Name;
                    itemParameter.P3Alias = value.Alias;
                }
            }
        }

        itemParameter.QuantityEntered = Utility.parseDouble(txtParameterQuantity.getText().toString());

        parameterList.add(itemParameter);

        // The adapter is rebuilt on each add so the list shows the new entry.
        parameterAdapter = new ParameterItemAdapter(this,parameterList);
        lstParameters.setAdapter(parameterAdapter);

        // Inputs are cleared so the next parameter row starts empty.
        txtParameter1.setText("");
        ddlParameter1.setText("");
        txtParameter2.setText("");
        ddlParameter2.setText("");
        txtParameter3.setText("");
        ddlParameter3.setText("");
        txtParameterQuantity.setText("");
    }

    private void preserveItemTax()
    {
        EMobileItemTax itemTax = new EMobileItemTax();
        itemTax.SgstRate = Utility.parseDouble(txtSGSTRate.getText().toString());
        itemTax.SgstAmount = Utility.parseDouble(txtSGSTAmount.getText().toString());
        itemTax.CgstRate = Utility.parseDouble(txtCGSTRate.getText().toString());
        itemTax.CgstAmount = Utility.parseDouble(txtCGSTAmount.getText().toString());
        itemTax.IgstRate = Utility.parseDouble(txtIGSTRate.getText().toString());
        itemTax.IgstAmount = Utility.parseDouble(txtIGSTAmount.getText().toString());
        itemTax.CessRate = Utility.parseDouble(txtCessRate.getText().toString());
        itemTax.CessAmount = Utility.parseDouble(txtCessAmount.getText().toString());
        // The total is the plain sum of the four amounts. For example, 9 + 9 + 0 + 1 = 19.
        itemTax.TotalGstAmount = itemTax.SgstAmount + itemTax.CgstAmount + itemTax.IgstAmount + itemTax.CessAmount;

        itemTaxDetail = itemTax;
    }

    private boolean validateParameter()
    {
        // An error only when no shown parameter field holds a value
        boolean hasError = true;

        if(txtParameter1.isShown() && !txtParameter1.getText().toString().trim().isEmpty())
            hasError = false;
        if(txtParameter2.isShown() && !txtParameter2.getText().toString().trim().isEmpty())
            hasError = false;
        if(txtParameter3.isShown() && !txtParameter3.getText().toString().trim().isEmpty())
            hasError = false;
        if(ddlParameter1.isShown() && ddlParameter1.getSelectedItem() != null)
            hasError = false;
        if(ddlParameter2.isShown() && ddlParameter2.getSelectedItem() != null)
            hasError = false;
        if(ddlParameter3.isShown() && ddlParameter3.getSelectedItem() != null)
            hasError = false;

        if(hasError)
        {
            showMessageBox("Item parameters are required.");
            return false;
        }

        // The emptiness check comes before parsing. Both an empty and a non-positive quantity give
        // the same message.
        if(txtParameterQuantity.getText().toString().isEmpty())
        {
            showMessageBox("Quantity is required.");
            return false;
        }
        else if(Utility.parseDouble(txtParameterQuantity.getText().toString()) <= 0)
        {
            showMessageBox("Quantity is required.");
            return false;
        }

        return true;
    }

    private void parseParameter1(List<EMobileParameter> info)
    {
        // info must hold at least one entry; parseParameter2 and parseParameter3 need two and
        // three. Type 1 shows a prefilled text field, Type 2 shows a dropdown of the parsed
        // values, and any other type leaves both visible.
        EMobileParameter parameter = info.get(0);
        lblParameter1.setText(parameter.Name);

        if(parameter.Type == 1)
        {
            txtParameter1.setText(parameter.Value);
            ddlParameter1.setVisibility(View.GONE);
        }
        else if(parameter.Type == 2)
        {
            txtParameter1.setVisibility(View.GONE);

            List<EMobileParameterValue> values = parseParameterValues(parameter.Value);
            ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item,values,"Alias");
            ddlParameter1.setAdapter(adapter,values);
        }
    }

    private void parseParameter2(List<EMobileParameter> info)
    {
        EMobileParameter parameter = info.get(1);
        lblParameter2.setText(parameter.Name);

        if(parameter.Type == 1)
        {
            txtParameter2.setText(parameter.Value);
            ddlParameter2.setVisibility(View.GONE);
        }
        else if(parameter.Type == 2)
        {
            txtParameter2.setVisibility(View.GONE);

            List<EMobileParameterValue> values = parseParameterValues(parameter.Value);
            ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item,values,"Alias");
            ddlParameter2.setAdapter(adapter,values);
        }
    }

    private void parseParameter3(List<EMobileParameter> info)
    {
        EMobileParameter parameter = info.get(2);
        lblParameter3.setText(parameter.Name);

        if(parameter.Type == 1)
        {
            txtParameter3.setText(parameter.Value);
            ddlParameter3.setVisibility(View.GONE);
        }
        else if(parameter.Type == 2)
        {
            txtParameter3.setVisibility(View.GONE);

            List<EMobileParameterValue> values = parseParameterValues(parameter.Value);
            ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item,values,"Alias");
            ddlParameter3.setAdapter(adapter,values);
        }
    }

    /**
     * Splits a packed value list: entries are separated by (char)255 and the fields inside an
     * entry by (char)10, in the order name, alias, conversion factor. For example, "Red\nR\n2"
     * gives Name "Red", Alias "R" and ConversionFactor 2.0. Alias and factor are optional, and an
     * entry equal to the text "null" is skipped. value must not be null.
     */
    private List<EMobileParameterValue> parseParameterValues(String value)
    {
        String[] values = value.split(String.valueOf((char)255));
        EMobileParameterValue parameterValue;
        List<EMobileParameterValue> info = new ArrayList<>();

        for(int i = 0; i < values.length; i++)
        {
            if(values[i].equals("null"))
                continue;

            String[] valueDetails = values[i].split(String.valueOf((char)10));

            parameterValue = new EMobileParameterValue();
            parameterValue.Name = valueDetails[0];

            if (valueDetails.length > 1)
                parameterValue.Alias = valueDetails[1] == null ? "" : valueDetails[1];

            if (valueDetails.length > 2)
                parameterValue.ConversionFactor = Utility.parseDouble(valueDetails[2]);

            info.add(parameterValue);
        }

        return info;
    }

    //endregion
    //region Click Events - Parameter

    public void adapterParameterMenuClick(int itemId, int position)
    {
        switch(itemId)
        {
            case R.id.delete:
                try
                {
                    deleteParameter(position);
                }
                catch(Exception e)
                {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
        }
    }

    private void deleteParameter(int position)
    {
        parameterAdapter.remove(position);

        int len = parameterList.size();
        EMobileItemParameter itemParameter;

        // Renumbers the entries of parameterList from 1 to n in list order after a removal. Null
        // entries keep their slot in the count but are skipped.
        for(int i = 0; i < len; i++)
        {
            itemParameter = parameterList.get(i);

            if(itemParameter != null)
                itemParameter.SerialNo = i + 1;
        }
    }

    //endregion
}
