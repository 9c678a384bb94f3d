package activities;
import adapters.SaleOrderItemAdapter;

import aloof.peddle.R;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobileMasterFull;
import business.MobileSaleOrderVoucher;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.ListViewEx;

import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileMasterFull;
import entities.EMobileSaleOrderVoucher;
import entities.EMobileVoucherTax;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

public class AddSaleOrderVoucherActivity extends ActivityBase implements  TabHost.OnTabChangeListener {
    EditText txtQuantity;
    EditText txtPrice;
    EditText txtAmount;
    EditText txtAmountWithTax;
    EditText txtDescription1;
    EditText txtDiscountValue;
    EditText txtDiscountAmount;

    DropDownListEx ddlSeries;
    DropDownListEx ddlParty;
    DropDownListEx ddlSaleType;
    DropDownListEx ddlGodown;


    EMobileSaleOrderVoucher voucherInfo;

    DropDownListEx ddlCompany;

    DateTimePickerEx dtpDate;

    SaleOrderItemAdapter adapter;
    TextView lblParameter;
    TextView itemTotal;

    TextView lblTaxDetail;
    TextView taxTotal;
    TextView txtEffectivePrice;


    DropDownListEx ddlItemGroup;

    DropDownListEx ddlUnit;

    MobileSaleOrderVoucher bal;
    int amountDecimals;
    SparseBooleanArray selected;

    List<EMobileItem> itemInfo;
    List<EMobileVoucherTax> taxInfo;

    TextView lblCount;
    TextView lblGrandTotal;
    ListViewEx lstItems;

    DropDownListEx ddlItem;


    private void populateItemList()
    {
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        adapter =new SaleOrderItemAdapter(this, lstItems,itemInfo,company.CountryCode);
        lstItems.setAdapter(adapter);

        lstItems.setChoiceMode(ListViewEx.CHOICE_MODE_MULTIPLE_MODAL);
        //Initiate action mode.
        lstItems.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // Set title
                mode.setTitle(lstItems.getCheckedItemCount() + " item(s) selected");

                // Calls toggleSelection method from the adapter
                adapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                adapter.removeSelection();

            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_item_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed, so it is not
                // redrawn.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            // Calls getSelectedIds method from the adapter
                            selected = adapter.getSelectedIds();
                            // Captures all selected ids with a loop
                            for (int i = (selected.size() - 1); i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileItem selectedItem = adapter
                                            .getItem(selected.keyAt(i));
                                    // Remove selected items following the ids
                                    adapter.remove(selectedItem);
                                }
                            }

                            EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
                            //Total
                            itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));

                            //adjust serial number and grand total
                            adjustItemSerialNumberAndTotal();

                            showMessageToast("Item(s) deleted successfully.");

                            // Close CAB
                            mode.finish();
                            return true;
                    }
                }
                catch (Exception ex)
                {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                return false;
            }
        });

    }

    /**
     * Sums Amount, not AmountWithTax, into voucherInfo.Amount and the grand total label. Null
     * entries get no serial number but are still counted in lblCount.
     */
    private void adjustItemSerialNumberAndTotal()
    {
        int itemCount=itemInfo.size();
        double amount=0;
        for(int i=0; i<itemCount;i++)
        {
            EMobileItem obj=itemInfo.get(i);
            if(obj!=null)
            {
                obj.SerialNo=i+1;
                amount+=obj.Amount;
            }
        }

        voucherInfo.Amount=amount;


        lblCount.setText(String.valueOf(itemCount));
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        lblGrandTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));

        // With no items left, the company may be changed again.
        if(itemCount<=0)
        {
            ddlCompany.setEnabled(true);
        }

    }

    /**
     * Builds the grand total from the rounded item total text. TaxNature 1 adds the tax and any
     * other nature subtracts it. For example, 1000 with a nature-1 tax of 180 and a nature-2 tax
     * of 50 gives 1130.
     */
    private void adjustGrandTotal()
    {


        double amount, itemAmount;

        itemAmount = Utility.parseDouble(itemTotal.getText().toString());
        amount=itemAmount;
        int taxCount = taxInfo.size();
        for (int i = 0; i < taxCount; i++) {
            EMobileVoucherTax tax = taxInfo.get(i);
            if (tax != null) {

                try
                {

                    if(tax.TaxNature==1)
                        amount += tax.Amount;
                    else
                        amount -= tax.Amount;

                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }


        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        voucherInfo.Amount = amount;
        lblGrandTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
    }

    /**
     * Sums AmountWithTax. It also renumbers SerialNo from 1 in list order as a side effect.
     */
    private double adjustItemTotal() {
        int itemCount = itemInfo.size();
        double amount = 0;
        for (int i = 0; i < itemCount; i++)
        {
            EMobileItem obj = itemInfo.get(i);
            if (obj != null) {
                obj.SerialNo = i + 1;
                amount += obj.AmountWithTax;
            }
        }

        if (itemCount <= 0)
        {
            ddlCompany.setEnabled(true);
        }

        return amount;
    }

    private double adjustTaxTotal() {
        int taxCount = taxInfo.size();
        double amount = 0;

        for (int i = 0; i < taxCount; i++) {
            EMobileVoucherTax tax = taxInfo.get(i);
            if (tax != null) {

                amount += tax.Amount;
            }
        }



        return amount;
    }



    /**
     * The voucher takes the same list objects, not copies, so later edits to itemInfo or taxInfo
     * show in voucherInfo.
     */
    private void preserveVoucher() throws ParseException {
        preserveHeader();

        voucherInfo.Items = itemInfo;
        voucherInfo.Taxes = taxInfo;

    }

    /**
     * A new voucher starts with Status 0 and empty item and tax lists.
     */
    private void initializeVoucher()
    {
        voucherInfo = new EMobileSaleOrderVoucher();
        voucherInfo.Status=0;
        itemInfo=new ArrayList<>();
        taxInfo=new ArrayList<>();
    }

    /**
     * A Code or SID of 0 is treated the same as no selection.
     */
    private boolean validateVoucher() {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        }

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (company.SID == 0) {
            showMessageBox("Company is required.");
            return false;
        }

        if (ddlSeries.getSelectedItem() == null) {
            showMessageBox("Series is required.");
            return false;
        }
        EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();
        if (series.Code == 0) {
            showMessageBox("Series is required.");
            return false;
        }

        if (dtpDate.getText().toString().trim().isEmpty()) {
            showMessageBox("Date is required.");
            return false;
        }

        if (!dtpDate.validateDate()) {
            showMessageBox("Date is not valid.");
            return false;
        }


        if (ddlParty.getSelectedItem() == null) {
            showMessageBox("Party is required.");
            return false;
        }

        EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
        if (party.Code == 0) {
            showMessageBox("Party is required.");
            return false;
        }

        // Sales Type is required only for companies where tax applies, and Godown only for
        // multi-godown companies.
        if (company.TaxApplicable) {
            if (ddlSaleType.getSelectedItem() == null) {
                showMessageBox("Sales Type is required.");
                return false;
            }
            EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType.getSelectedItem();
            if (saleType.Code == 0) {
                showMessageBox("Sales Type is required.");
                return false;
            }
        }

        if (company.MultiGodown) {

            if (ddlGodown.getSelectedItem() == null) {
                showMessageBox("Godown is required.");
                return false;
            }

            EMobileMasterFull godown = (EMobileMasterFull) ddlGodown.getSelectedItem();
            if (godown.Code == 0) {
                showMessageBox("Godown is required.");
                return false;
            }
        }


        if (itemInfo == null || itemInfo.size() <= 0) {
            showMessageBox("Items are required.");
            return false;
        }


        return true;
    }

    private void saveVoucher() throws ParseException {
        // Nothing is preserved or saved unless every check passes.
        if (!validateVoucher()) return;

        preserveVoucher();

        bal.saveVoucher(cache.getUserId(), voucherInfo);

        showMessageToast("Sales Order saved successfully.");
        Intent intent = new Intent(this, EditSaleOrderVoucherActivity.class);

        // Extras are passed as strings, and MID is read after saveVoucher has run.
        intent.putExtra("MID", String.valueOf(voucherInfo.MID));
        intent.putExtra("FTE", String.valueOf(true));
        navigateFromRightToLeft(intent, true);
    }

    /**
     * Recomputes each tax row's Amount from the current items. I2 picks the method: 1 is a
     * percentage of a base chosen by I3, 2 is Rate per unit of Quantity, 3 is Rate per unit of
     * AltQuantity. Rows whose master is not found, or whose I2 is any other value, keep their
     * previous Amount.
     */
    private void updateSundries()
    {
        MobileMasterFull masterBal=new MobileMasterFull(this);

        // The base for cases 2 and 8 is the rounded text in itemTotal, so callers must set
        // itemTotal before calling this.
        String tx = itemTotal.getText().toString();

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        double amount = Utility.parseDouble(tx);
        double calamount = 0;
        EMobileVoucherTax tax;
        EMobileMasterFull taxItem;

        for(int i=0; i<=taxInfo.size()-1; i++)
        {
            tax=taxInfo.get(i);
            taxItem=masterBal.getMaster(cache.getUserId(),company.SID,tax.Code);


            if(taxItem!=null)
            {
                if(taxItem.I2==1)
                {
                    // An I3 value with no matching case leaves the base at 0, so that row's Amount
                    // becomes 0.
                    calamount=0;
                    // I3 selects the base amount the rate is applied to
                    switch (taxItem.I3)
                    {
                        case 0:
                            for(EMobileItem item:itemInfo)
                            {
                                // A D1 of 0 means the full base; otherwise D1 is the percentage of
                                // the base used. For example, Price 50 and Quantity 4 give 200;
                                // with D1 50 the base is 100.
                                if(taxItem.D1==0)
                                    calamount +=item.Price * item.Quantity;
                                else
                                calamount +=(item.Quantity*item.Price/100)*taxItem.D1;
                            }
                            break;
                        case 1:

                                for(EMobileItem item:itemInfo)
                                {
                                    if(taxItem.D1==0)
                                    calamount +=item.MRPPrice * item.Quantity;
                                    else
                                        calamount +=(item.Quantity*item.MRPPrice/100)*taxItem.D1;
                                }

                            break;
                        case 2:

                            if (taxItem.D1 != 0)
                                calamount = (amount / 100) * taxItem.D1;
                            else
                                calamount = amount;
                            break;
                        // Chains on the row just before this one, whose Amount was already
                        // recomputed earlier in this loop, so the order of taxInfo matters. The
                        // first row has no predecessor and gets 0.
                        case 4:
                            if (taxInfo.size() > 0) {
                                if (i > 0) {
                                    EMobileVoucherTax mobileVoucherTax = taxInfo.get(i - 1);
                                    if (taxItem.D1 != 0) {
                                        calamount = (mobileVoucherTax.Amount / 100) * taxItem.D1;
                                    } else {
                                        calamount = mobileVoucherTax.Amount;
                                    }

                                }
                                else
                                {
                                    calamount=0;
                                }
                            }
                            break;

                        case 6:

                            calamount=getTaxableAmount();
                            if (taxItem.D1 != 0) {
                                calamount = (calamount / 100) * taxItem.D1;

                            }
                            break;
                        case 8:
                            if (taxItem.D1 != 0)
                                calamount = (amount / 100) * taxItem.D1;
                            else
                                calamount = amount;
                            break;

                    }
                    // Rate is a percentage of the base. For example, a base of 200 at Rate 18
                    // gives 36.
                    tax.Amount=(calamount/100)*tax.Rate;

                }
                else if(taxItem.I2==2)
                {
                    double quantity=0;
                    for(EMobileItem item:itemInfo)
                    {
                        quantity +=item.Quantity;
                    }
                    // For example, items with quantities 3 and 2 at Rate 5 give 25.
                    tax.Amount=quantity*tax.Rate;
                }
                else if(taxItem.I2==3)
                {
                    double altQuantity=0;
                    for(EMobileItem item:itemInfo)
                    {
                        altQuantity +=item.AltQuantity;
                    }
                    tax.Amount=altQuantity*tax.Rate;
                }
            }

        }
    }

    /**
     * Removes the row by position, then refreshes the item total text before renumbering.
     */
    private void deleteItem(int position)
    {
        adapter.remove(position);
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));

        //adjust serial number and grand total
        adjustItemSerialNumberAndTotal();
    }

    public void adapterItemMenuClick(int id, int position)
    {


        try {
            switch (id) {
                case R.id.delete:
                    deleteItem(position);

                    // Order matters here. deleteItem must have updated itemTotal, because
                    // updateSundries reads it. The tax list is redrawn only after the amounts are
                    // recomputed, and the tax total is summed last.
                    updateSundries();

                    populateTaxList();
                    EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
                    taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
                    break;
                case R.id.edit:
                    editItem(position);
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void editItem(int position) throws Exception {


        EMobileItem obj = adapter.getItem(position);
        openItemPopup();

        // Listeners are detached so the setText calls below do not start the quantity, price and
        // amount recalculations with partly loaded values. They are attached again at the end.
        txtQuantity.removeTextChangedListener(txtQuantityTextChangedListener);

        txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
        txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);

        txtPrice.removeTextChangedListener(txtPriceTextChangedListener);

        txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

        // While editing, the item and its group are locked. The tag holds the row being edited.
        ddlItemGroup.setEnabled(false);

        ddlItem.setSelectedItem("Code",Long.valueOf(obj.Code));
        ddlItem.setTag(obj);

        ddlItem.setEnabled(false);




        // UnitType 1 loads the alternate unit's quantity and price, 0 loads the main unit's, and
        // any other value loads the package unit's. The list price is the same in all three cases.
        if(obj.UnitType==1)
        {
            ddlUnit.setSelectedItem("Code",Long.valueOf(obj.AltUnit));
            txtQuantity.setText(String.valueOf(obj.AltQuantity));
            txtPrice.setText(String.valueOf(obj.ListPrice));
            txtEffectivePrice.setText(String.valueOf(obj.AltPrice));
        }
        else if(obj.UnitType==0)
        {
            ddlUnit.setSelectedItem("Code",Long.valueOf(obj.Unit));
            txtQuantity.setText(String.valueOf(obj.Quantity));
            txtPrice.setText(String.valueOf(obj.ListPrice));
            txtEffectivePrice.setText(String.valueOf(obj.Price));
        }
        else
        {
            ddlUnit.setSelectedItem("Code",Long.valueOf(obj.PkgUnit));
            txtQuantity.setText(String.valueOf(obj.PkgQuantity));
            txtPrice.setText(String.valueOf(obj.ListPrice));
            txtEffectivePrice.setText(String.valueOf(obj.PkgPrice));
        }


        txtAmount.setText(String.valueOf(obj.Amount));
        txtDescription1.setText(obj.Description1);
        txtDiscountValue.setText(String.valueOf(obj.DiscountValue));
        txtDiscountAmount.setText(String.valueOf(obj.DiscountAmount));

        // Parameters and tax detail are kept as tags, not as displayed text.
        lblParameter.setTag(obj.Parameters);

        txtAmountWithTax.setText(String.valueOf(obj.AmountWithTax));
        lblTaxDetail.setTag(obj.Tax);
        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);

        txtAmount.addTextChangedListener(txtAmountTextChangedListener);
    }


}
