package activities;
import adapters.SaleItemAdapter;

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
import business.MobileSaleVoucher;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.ListViewEx;

import entities.EMobileAccount;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileMasterFull;
import entities.EMobileSalesVoucher;
import entities.EMobileVoucherTax;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

public class AddSaleVoucherActivity extends ActivityBase
        implements TabHost.OnTabChangeListener {
    //Universal Objects
    MobileSaleVoucher bal;
    EMobileSalesVoucher voucherInfo;
    SaleItemAdapter adapter;
    SparseBooleanArray selected;

    //Voucher Objects
    DropDownListEx ddlCompany;
    DropDownListEx ddlSeries;
    DateTimePickerEx dtpDate;
    TextView lblCount;
    TextView itemTotal;
    TextView taxTotal;
    TextView lblGrandTotal;
    TextView lblTaxDetail;
    DropDownListEx ddlSaleType;

    //Sundry Objects
    DropDownListEx ddlItemGroup, ddlItem, ddlUnit;
    TextView lblParameter;
    TextView txtEffectivePrice;
    EditText txtPrice;
    EditText txtQuantity;
    EditText txtDiscountAmount;
    EditText txtDiscountValue;
    EditText txtAmount;
    EditText txtAmountWithTax;
    ListViewEx lstItems;
    DropDownListEx ddlParty;
    EditText txtDescription1;

    //Others
    DropDownListEx ddlGodown;
    int amountDecimals;

    List<EMobileItem> itemInfo;
    List<EMobileVoucherTax> taxInfo;
    List<EMobileAccount> accInfo;

    private void populateItemList() {
        final EMobileCompanyFull cmpInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        // Expects a company to be selected, because its CountryCode is read directly.
        adapter = new SaleItemAdapter(AddSaleVoucherActivity.this, lstItems, itemInfo, cmpInfo.CountryCode);
        lstItems.setAdapter(adapter);

        //Multi-Select Option
        lstItems.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        lstItems.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Here you can do something when items are selected/de-selected,
                // Such as update the title in the CAB

                mode.setTitle(lstItems.getCheckedItemCount() + " item(s) selected");

                //Toggle the state of selected view
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Respond to clicks on the actions in the CAB

                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            //Calls getSelectedIds method from the adapter
                            selected = adapter.getSelectedIds();
                            //Captures all selected ids with a loop
                            for (int i = (selected.size() - 1); i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileItem id = adapter.getItem(selected.keyAt(i));
                                    //Remove selected items following the ids
                                    adapter.remove(id);
                                }
                            }

                            //Adjust Totals
                            EMobileCompanyFull cmpInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                            // The item total label sums AmountWithTax. adjustItemTotal also
                            // renumbers SerialNo as a side effect, before the re-sequence below
                            // runs.
                            itemTotal.setText(Utility.roundOffDecimals(cmpInfo.CountryCode, amountDecimals, adjustItemTotal()));

                            //Re-Sequence itemInfo List
                            adjustItemSerialNumberAndTotal();

                            //Close CAB
                            showMessageToast("Item(s) deleted successfully.");
                            mode.finish();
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
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_item_action_menu, menu);
                return true;
            }

            // Clears the adapter's own selection so that no item stays marked after the action bar
            // closes.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Here you can make any necessary updates to the activity when
                // the CAB is removed. By default, selected items are deselected/unchecked.
                adapter.removeSelection();
            }

            // Returning false tells the framework the menu was not changed.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Here you can perform updates to the CAB due to
                // an invalidate() request
                return false;
            }
        });
    }

    /**
     * Serial numbers are 1-based and follow list order, e.g. three items become 1, 2, 3. A null
     * entry is skipped but still uses up its number and counts toward the item count.
     */
    private void adjustItemSerialNumberAndTotal() {
        int i;
        EMobileItem item;
        double totalAmt = 0.00;
        double qty = 0;

        int count = itemInfo.size();

        for (i = 0; i < count; i++) {
            item = itemInfo.get(i);
            if (item != null) {
                item.SerialNo = i + 1;
                totalAmt += item.Amount;
                qty += item.Quantity;
            }
        }

        // Sums Amount, not AmountWithTax, and overwrites both voucherInfo.Amount and the grand
        // total label.
        voucherInfo.Amount = totalAmt;

        //Item Count Label
        lblCount.setText(String.valueOf(count));

        //Grand Total
        EMobileCompanyFull cmpInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        lblGrandTotal.setText(Utility.roundOffDecimals(cmpInfo.CountryCode, amountDecimals, totalAmt));

        //If no item, enable company dropdown
        if (count <= 0) ddlCompany.setEnabled(true);
    }

    /**
     * Grand total = items total, plus taxes whose TaxNature is 1, minus every other tax. For
     * example, items 1000, an added tax of 50 and a deducted one of 20 give 1030.
     */
    private void adjustGrandTotal() {
        EMobileVoucherTax tax;
        double itmAmount = 0.00;

        //Items Total
        itmAmount = Utility.parseDouble(itemTotal.getText().toString());

        //Grand Total starts from the items total
        double grandTotal = itmAmount;

        int count = taxInfo.size();

        //Tax Total
        for (int i = 0; i < count; i++) {
            tax = taxInfo.get(i);
            if (tax != null) {
                try {
                    if (tax.TaxNature == 1) {
                        grandTotal += tax.Amount;
                    } else {
                        grandTotal -= tax.Amount;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        //Rounding off Totals
        EMobileCompanyFull cmpInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        voucherInfo.Amount = grandTotal;
        lblGrandTotal.setText(Utility.roundOffDecimals(cmpInfo.CountryCode, amountDecimals, grandTotal));
    }

    /**
     * Returns the sum of AmountWithTax over non-null items and renumbers SerialNo. An empty list
     * returns 0 and unlocks the company.
     */
    private double adjustItemTotal() {
        int i;
        EMobileItem item;
        double itemTotal = 0.00;
        int count = itemInfo.size();

        for (i = 0; i < count; i++) {
            item = itemInfo.get(i);
            if (item != null) {
                item.SerialNo = i + 1;
                itemTotal += item.AmountWithTax;
            }
        }

        //If no item, enable company dropdown
        if (count <= 0) ddlCompany.setEnabled(true);

        return itemTotal;
    }

    /**
     * Adds every tax Amount whatever its TaxNature, so deducted taxes raise this total too.
     */
    private double adjustTaxTotal() {
        EMobileVoucherTax tax;
        double taxTotal = 0.00;

        int count = taxInfo.size();

        //Tax Total
        for (int i = 0; i < count; i++) {
            tax = taxInfo.get(i);
            if (tax != null) {
                taxTotal += tax.Amount;
            }
        }
        return taxTotal;
    }

    /**
     * The header is preserved first and accounts are added next. The lists are then attached by
     * reference, so the voucher carries whatever they hold at save time.
     */
    private void preserveVoucher() throws ParseException {
        preserveHeader();

        AddAccountsInfo();

        //Initialize Important Objects for Backup
        voucherInfo.Accounts = accInfo;
        voucherInfo.Items = itemInfo;
        voucherInfo.Taxes = taxInfo;
    }

    /**
     * Starts a fresh voucher with Status 0 and empty item, tax and account lists.
     */
    private void initializeVoucher() {
        voucherInfo = new EMobileSalesVoucher();
        voucherInfo.Status = 0;

        itemInfo = new ArrayList<>();

        taxInfo = new ArrayList<>();

        accInfo = new ArrayList<>();
    }

    /**
     * Checks run in a fixed order. The first failure shows its message and returns false. An SID
     * or Code of 0 is treated the same as no selection.
     */
    private boolean validateVoucher() {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        } else if (((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID == 0) {
            showMessageBox("Company is required.");
            return false;
        }

        if (ddlSeries.getSelectedItem() == null) {
            showMessageBox("Series is required.");
            return false;
        } else if (((EMobileMasterFull) ddlSeries.getSelectedItem()).Code == 0) {
            showMessageBox("Series is required.");
            return false;
        }

        if (dtpDate.getText().toString().trim().isEmpty()) {
            showMessageBox("Date is required.");
            return false;
        } else if (!dtpDate.validateDate()) {
            showMessageBox("Date is not valid.");
            return false;
        }

        if (ddlParty.getSelectedItem() == null) {
            showMessageBox("Party is required.");
            return false;
        } else if (((EMobileMasterFull) ddlParty.getSelectedItem()).Code == 0) {
            showMessageBox("Party is required.");
            return false;
        }

        EMobileCompanyFull cmp = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // Sales type is only required when the company has TaxApplicable set.
        if (cmp.TaxApplicable) {
            if (ddlSaleType.getSelectedItem() == null) {
                showMessageBox("Sales Type is required.");
                return false;
            } else if (((EMobileMasterFull) ddlSaleType.getSelectedItem()).Code == 0) {
                showMessageBox("Sales Type is required.");
                return false;
            }
        }

        // Godown is only required when the company has MultiGodown set.
        if (cmp.MultiGodown) {
            if (ddlGodown.getSelectedItem() == null) {
                showMessageBox("Godown is required.");
                return false;
            } else if (((EMobileMasterFull) ddlGodown.getSelectedItem()).Code == 0) {
                showMessageBox("Godown is required.");
                return false;
            }
        }

        // A voucher with no items is rejected.
        if (itemInfo == null) {
            showMessageBox("Items are required.");
            return false;
        } else if (itemInfo.size() <= 0) {
            showMessageBox("Items are required.");
            return false;
        }

        return true;
    }

    /**
     * Nothing is saved unless validation passes. After saving, the edit screen opens with
     * voucherInfo.MID.
     */
    private void saveVoucher() throws ParseException {
        if (validateVoucher()) {
            preserveVoucher();
            bal.saveVoucher(cache.getUserId(), voucherInfo);
            showMessageToast("Sales Voucher saved successfully.");

            Intent intent = new Intent(this, EditSaleVoucherActivity.class);
            // Both extras are passed as strings, so the receiving screen has to parse them.
            intent.putExtra("MID", String.valueOf(voucherInfo.MID));
            intent.putExtra("FTE", String.valueOf(true));
            navigateFromRightToLeft(intent, true);
        }
    }

    /**
     * Recomputes each tax line's Amount in list order. It reads the items total from the itemTotal
     * label, so that label must be current before this runs. Lines whose master is not found keep
     * their old Amount.
     */
    private void updateSundries() {
        String itemAmtStr;
        double itmAmount = 0.00;
        double taxAmount = 0.00;

        final MobileMasterFull bal1 = new MobileMasterFull(this);
        EMobileMasterFull sundry = null;

        //Item Total Amount
        itemAmtStr = itemTotal.getText().toString();

        //Company Info
        EMobileCompanyFull cmpInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        itmAmount = Utility.parseDouble(itemAmtStr);

        EMobileVoucherTax tax;

        for (int i = 0; i <= taxInfo.size() - 1; i++) {
            tax = taxInfo.get(i);
            // Each tax line needs a lookup on its Code. A missing master skips the line instead of
            // failing.
            sundry = bal1.getMaster(cache.getUserId(), cmpInfo.SID, tax.Code);
            if (sundry == null) {
                continue;
            }

            //If Automatically Calculate
            if (sundry.I2 == 1) {
                switch (sundry.I3) {
                    //taxAmount = Amount x Percentage
                    case 0://On Price
                        taxAmount = 0.00;
                        // With D1 of 0 the base is the full Price x Quantity sum. Otherwise it is
                        // D1 percent of it.
                        for (EMobileItem item : itemInfo) {
                            if (sundry.D1 == 0) {
                                taxAmount += item.Price * item.Quantity;
                            } else {
                                taxAmount += ((item.Quantity * item.Price) / 100) * sundry.D1;
                            }
                        }
                        break;

                    //taxAmount = Amount x Percentage
                    case 1://On Mrp
                        taxAmount = 0.00;
                        for (EMobileItem item : itemInfo) {
                            if (sundry.D1 == 0) {
                                taxAmount += item.MRPPrice * item.Quantity;
                            } else {
                                taxAmount += ((item.Quantity * item.MRPPrice) / 100) * sundry.D1;
                            }
                        }
                        break;

                    //taxAmount = Amount x Percentage
                    case 8://Total
                        if (sundry.D1 != 0) {
                            taxAmount = (itmAmount / 100) * sundry.D1;
                        } else {
                            taxAmount = itmAmount;
                        }
                        break;

                    case 2: //Total + Discount

                        //Adjust Tax Based on Percentage
                        if (sundry.D1 != 0) {
                            taxAmount = (itmAmount / 100) * sundry.D1;
                        } else {
                            taxAmount = itmAmount;
                        }
                        break;

                    case 4: //Previous Sundry Total

                        // Uses the Amount of the entry just before this one, which this same loop
                        // has already recomputed, so the order of taxInfo matters. The first entry
                        // always gets 0.
                        if (taxInfo.size() > 0) {
                            //Preserve Current Sundry Amount
                            if (i > 0) {
                                EMobileVoucherTax currentTax = taxInfo.get(i - 1);
                                if (sundry.D1 == 0) {
                                    taxAmount = currentTax.Amount;
                                } else {
                                    taxAmount = (currentTax.Amount / 100) * sundry.D1;
                                }
                            } else {
                                taxAmount = 0.00;
                            }
                        }

                        break;

                    case 6: //Taxable Amount Total
                        taxAmount = getTaxableAmount();

                        //Now get Taxable Amount on Percentage
                        if (sundry.D1 != 0) {
                            taxAmount = (taxAmount / 100) * sundry.D1;
                        }

                }

                //Apply Tax Rate
                tax.Amount = (taxAmount / 100) * tax.Rate;
            }
            //If Automatically Calculate For Qty
            else if (sundry.I2 == 2) {
                double qtyAmt = 0.00;
                for (EMobileItem item : itemInfo) {
                    qtyAmt += item.Quantity;
                }

                //Apply Tax Amount
                tax.Amount = qtyAmt * tax.Rate;
            } else if (sundry.I2 == 3) {
                double qtyAmt = 0.00;
                for (EMobileItem item : itemInfo) {
                    qtyAmt += item.AltQuantity;
                }

                //Apply Tax Amount
                tax.Amount = qtyAmt * tax.Rate;
            }
        }
    }

    public void adapterItemMenuClick(int itemId, int position) {
        try {
            switch (itemId) {
                case R.id.edit:
                    editItem(position);
                    break;

                // Order matters: deleteItem refreshes the itemTotal label, updateSundries reads
                // that label, and only then are the tax list and tax total redrawn.
                case R.id.delete:
                    deleteItem(position);
                    updateSundries();
                    populateTaxList();
                    EMobileCompanyFull cmpInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    taxTotal.setText(Utility.roundOffDecimals(cmpInfo.CountryCode, amountDecimals, adjustTaxTotal()));
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Fills the item form from the chosen entry. The text listeners are detached first so that
     * setting the fields does not set off their recalculation, then attached again at the end.
     */
    private void editItem(int position) throws Exception {
        EMobileItem id = adapter.getItem(position);

        //Fill Item Form
        openItemPopup();

        //Remove All Events
        txtQuantity.removeTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
        txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
        txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
        txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

        // Item and group are locked while editing. The tag keeps the entry being edited.
        ddlItemGroup.setEnabled(false);

        ddlItem.setSelectedItem("Code", Long.valueOf(id.Code));
        ddlItem.setTag(id);
        ddlItem.setEnabled(false);

        // UnitType 1 shows the alternate unit and quantity, 0 the main unit, and any other value
        // the package unit. The price field always shows ListPrice.
        if (id.UnitType == 1) {
            ddlUnit.setSelectedItem("Code", Long.valueOf(id.AltUnit));
            txtQuantity.setText(String.valueOf(id.AltQuantity));
            txtPrice.setText(String.valueOf(id.ListPrice));
            txtEffectivePrice.setText(String.valueOf(id.AltPrice));
        } else if (id.UnitType == 0) {
            ddlUnit.setSelectedItem("Code", Long.valueOf(id.Unit));
            txtQuantity.setText(String.valueOf(id.Quantity));
            txtPrice.setText(String.valueOf(id.ListPrice));
            txtEffectivePrice.setText(String.valueOf(id.Price));
        } else {
            ddlUnit.setSelectedItem("Code", Long.valueOf(id.PkgUnit));
            txtQuantity.setText(String.valueOf(id.PkgQuantity));
            txtPrice.setText(String.valueOf(id.ListPrice));
            txtEffectivePrice.setText(String.valueOf(id.PkgPrice));
        }
        txtAmount.setText(String.valueOf(id.Amount));
        txtDescription1.setText(id.Description1);
        txtDiscountValue.setText(String.valueOf(id.DiscountValue));
        txtDiscountAmount.setText(String.valueOf(id.DiscountAmount));
        lblParameter.setTag(id.Parameters);
        txtAmountWithTax.setText(String.valueOf(id.AmountWithTax));
        lblTaxDetail.setTag(id.Tax);

        //Add All Events
        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);
        txtAmount.addTextChangedListener(txtAmountTextChangedListener);
    }

    /**
     * Removes by position, then refreshes the item total label before re-sequencing, so later tax
     * recalculation sees the new total.
     */
    private void deleteItem(int position) {
        //Remove Selected Item
        adapter.remove(position);

        //Adjust Totals
        EMobileCompanyFull cmpInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        itemTotal.setText(Utility.roundOffDecimals(cmpInfo.CountryCode, amountDecimals, adjustItemTotal()));

        //Re-Sequence itemInfo List
        adjustItemSerialNumberAndTotal();
    }
}
