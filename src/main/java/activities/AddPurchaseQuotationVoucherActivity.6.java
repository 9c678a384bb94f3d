package activities;
import adapters.PurchaseQuotationItemAdapter;

import aloof.peddle.R;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobileMasterFull;
import business.MobilePurchaseQuotationVoucher;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.ListViewEx;

import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileMasterFull;
import entities.EMobilePurchaseQuotationVoucher;
import entities.EMobileVoucherTax;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

public class AddPurchaseQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
    DateTimePickerEx dtpDate;
    DropDownListEx ddlPurchaseType,ddlSeries, ddlCompany, ddlParty, ddlItem, ddlItemGroup, ddlUnit, ddlGodown;
    EditText txtDescription1, txtQuantity, txtDiscountValue, txtDiscountAmount, txtPrice, txtAmount, txtAmountWithTax;
    TextView taxTotal, itemTotal,lblParameter,lblTaxDetail, lblCount, lblGrandTotal,txtEffectivePrice;

    MobilePurchaseQuotationVoucher bal;
    List<EMobileItem> itemInfo;
    PurchaseQuotationItemAdapter adapter;
    List<EMobileVoucherTax> taxInfo;
    ListViewEx lstItems;
    EMobilePurchaseQuotationVoucher voucherInfo;
    SparseBooleanArray selected;
    int amountDecimals;

    private void populateItemList() {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        adapter = new PurchaseQuotationItemAdapter(this, lstItems, itemInfo,company.CountryCode);
        lstItems.setAdapter(adapter);
        lstItems.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstItems.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // The title uses the ListView's checked count, while the adapter tracks its own
                // selection for deletion.
                mode.setTitle(lstItems.getCheckedItemCount() + " item(s) selected");
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.voucher_item_action_menu, menu);
                return true;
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
                            selected = adapter.getSelectedIds();
                            // SparseBooleanArray keys are ascending, so walking from the last key
                            // down means each removal shifts only rows that were already handled.
                            for (int i = (selected.size() - 1); i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileItem selectedItem = adapter.getItem(selected.keyAt(i));
                                    adapter.remove(selectedItem);
                                }
                            }

                            EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                            // itemTotal is the sum of AmountWithTax. The next call overwrites
                            // lblGrandTotal and voucherInfo.Amount with the sum of Amount without
                            // tax.
                            itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));
                            adjustItemSerialNumberAndTotal();
                            showMessageToast("Item(s) deleted successfully.");
                            mode.finish(); // Action picked, so close the CAB
                            return true;
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }

                // Unknown actions, or a failed delete, leave the action mode open.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the adapter's selection whenever the contextual bar closes, including
                // after mode.finish() on delete.
                adapter.removeSelection();
            }
        });
    }

    private void adjustItemSerialNumberAndTotal() {
        int i = 0;
        int count = itemInfo.size();
        EMobileItem item;
        double totalAmount = 0;
        double itemQuantity = 0;

        while (i < count) {
            item = itemInfo.get(i);
            if (item != null) {
                // Serial numbers follow list position, so a null entry leaves a gap and is still
                // counted in lblCount.
                item.SerialNo = (i + 1);
                totalAmount = totalAmount + item.Amount;
                itemQuantity =itemQuantity+item.Quantity;
            }
            i = i + 1;
        }
        voucherInfo.Amount = totalAmount;

        lblCount.setText(String.valueOf(count));
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        lblGrandTotal.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, totalAmount));

        // Company can be changed again only once no items remain.
        if (count <= 0)
            ddlCompany.setEnabled(true);
    }

    private void adjustGrandTotal() {
        // Starts from the displayed, already rounded item total rather than summing the items
        // again.
        double grandTotal = Utility.parseDouble(itemTotal.getText().toString());

        int i = 0;
        int count = taxInfo.size();
        EMobileVoucherTax tax;

        while (i < count) {
            tax = taxInfo.get(i);
            if (tax != null) {
                try {
                // tax nature 1 adds to the total, any other nature subtracts
                if (tax.TaxNature == 1) {
                    grandTotal += tax.Amount;
                } else {
                    grandTotal -= tax.Amount;
                }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            i = i + 1;
        }

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        voucherInfo.Amount = grandTotal;
        lblGrandTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, grandTotal));
    }

    private double adjustItemTotal() {
        int i = 0;
        int count = itemInfo.size();
        EMobileItem item;
        double totalAmount = 0;

        while (i < count) {
            item = itemInfo.get(i);
            if (item != null) {
                item.SerialNo = (i + 1);
                totalAmount = totalAmount + item.AmountWithTax;
            }

            i = i + 1;
        }

        if (count <= 0)
            ddlCompany.setEnabled(true);

        return totalAmount;
    }

    private double adjustTaxTotal() {
        int i = 0;
        int count = taxInfo.size();
        EMobileVoucherTax tax;
        double totalAmount = 0;

        // Plain sum of every tax Amount regardless of nature, so 180 and 50 give 230 here even
        // though the grand total subtracts the 50.
        while (i < count) {
            tax = taxInfo.get(i);
            if (tax != null) {
                totalAmount = totalAmount + tax.Amount;
            }

            i = i + 1;
        }

        return totalAmount;
    }

    private void preserveVoucher() throws ParseException {
        preserveHeader();
        // The lists are assigned by reference, so later edits to itemInfo or taxInfo also show in
        // the voucher.
        voucherInfo.Items = itemInfo;
        voucherInfo.Taxes = taxInfo;
    }

    private void initializeVoucher() {
        voucherInfo = new EMobilePurchaseQuotationVoucher();

        // A new voucher starts with status 0 and empty item and tax lists.
        voucherInfo.Status = 0;
        itemInfo = new ArrayList<EMobileItem>();
        taxInfo = new ArrayList<EMobileVoucherTax>();
    }

    private boolean validateVoucher() {
        // A selection whose SID or Code is 0 counts as nothing chosen. Checks run in order and
        // only the first failure is shown.
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        } else if (((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID == 0) {
            showMessageBox("Company is required.");
            return false;
        } else if (ddlSeries.getSelectedItem() == null) {
            showMessageBox("Series is required.");
            return false;
        } else if (((EMobileMasterFull) ddlSeries.getSelectedItem()).Code == 0) {
            showMessageBox("Series is required.");
            return false;

        } else if (dtpDate.getText().toString().trim().isEmpty()) {
            showMessageBox("Date is required.");
            return false;
        } else if (!dtpDate.validateDate()) {
            showMessageBox("Date is not valid.");
            return false;
        } else if (ddlParty.getSelectedItem() == null) {
            showMessageBox("Party is required.");
            return false;
        } else if (((EMobileMasterFull) ddlParty.getSelectedItem()).Code == 0) {
            showMessageBox("Party is required.");
            return false;
        } else {
            EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

            // Purchase type is required only when the company applies tax, and godown only when it
            // uses multiple godowns.
            if (company.TaxApplicable) {
                if (ddlPurchaseType.getSelectedItem() == null) {
                    showMessageBox("Purchase Type is required.");
                    return false;
                } else if (((EMobileMasterFull) ddlPurchaseType.getSelectedItem()).Code == 0) {
                    showMessageBox("Purchase Type is required.");
                    return false;
                }
            }

            if (company.MultiGodown) {
                if (ddlGodown.getSelectedItem() == null) {
                    showMessageBox("Godown is required.");
                    return false;
                } else if (((EMobileMasterFull) ddlGodown.getSelectedItem()).Code == 0) {
                    showMessageBox("Godown is required.");
                    return false;
                }
            }

            if (itemInfo != null && itemInfo.size() > 0) {
                return true;
            } else {
                showMessageBox("Items are required.");
                return false;
            }
        }
    }

    private void saveVoucher() throws ParseException {
        if (!validateVoucher()) {
            return;
        }

        preserveVoucher();
        bal.saveVoucher(cache.getUserId(), voucherInfo);
        // Any exception from the save propagates to the caller before the toast or navigation.
        showMessageToast("Purchase Quotation saved successfully.");

        Intent editVoucher = new Intent(this, EditPurchaseQuotationVoucherActivity.class);
        // MID is read only after the save call. Both extras are sent as strings, so the edit
        // screen must parse them.
        editVoucher.putExtra("MID", String.valueOf(voucherInfo.MID));
        editVoucher.putExtra("FTE", String.valueOf(true));
        navigateFromRightToLeft(editVoucher, true);
    }

    private void updateSundries() {
        MobileMasterFull master = new MobileMasterFull(this);
        String gTotal = itemTotal.getText().toString();
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // The base is parsed back from the item total text, so itemTotal must be refreshed before
        // this runs, as deleteItem does.
        double voucherTotal = Utility.parseDouble(gTotal);
        int i = 0;
        double counter = 0;
        // kept from the previous sundry when the calculation base is not recognised
        double baseAmount = 0;
        EMobileMasterFull sundry;
        EMobileVoucherTax calculationSundry;

        // Taxes are recomputed in list order, so a case 4 sundry reads the Amount its predecessor
        // got in this same pass. Reordering taxInfo changes the results.
        while (i <= (taxInfo.size() - 1)) {
            EMobileVoucherTax voucherTax = taxInfo.get(i);
            sundry = master.getMaster(cache.getUserId(), company.SID,voucherTax.Code);

            if (sundry != null) {
                // I2 1 is a percentage of a base picked by I3, I2 2 is a rate per unit of total
                // Quantity, I2 3 a rate per unit of total AltQuantity. Any other I2, or a code
                // with no master, leaves the tax Amount unchanged.
                if (sundry.I2 == 1) {
                    switch (sundry.I3) {
                        case 0:
                            baseAmount = 0;
                            for (EMobileItem item : itemInfo) {
                                if (sundry.D1== 0)
                                    baseAmount = baseAmount + (item.Quantity * item.Price);
                                else
                                    baseAmount = baseAmount + (((item.Quantity * item.Price) / 100) * sundry.D1);

                            }
                            break;

                        case 1:
                            baseAmount = 0;
                            for (EMobileItem item : itemInfo) {
                                if (sundry.D1== 0)
                                    baseAmount = baseAmount + (item.Quantity * item.MRPPrice);
                                else
                                    baseAmount = baseAmount + (((item.Quantity * item.MRPPrice) / 100) * sundry.D1);

                            }
                            break;

                        case 2:
                            if (sundry.D1 == 0)
                                baseAmount = voucherTotal;
                            else
                                baseAmount = (voucherTotal / 100) * sundry.D1;

                            break;

                        case 4:
                            // Always true here, since the loop runs only while taxInfo has
                            // entries.
                            if (taxInfo.size() > 0) {
                                // The first tax has no predecessor, so its base is 0 and its
                                // Amount becomes 0.
                                if (i > 0) {
                                    calculationSundry = taxInfo.get(i - 1);

                                    if (sundry.D1 == 0) {
                                        baseAmount = calculationSundry.Amount;
                                    } else {
                                        baseAmount = (calculationSundry.Amount / 100) * sundry.D1;
                                    }
                                } else {
                                    baseAmount = 0;
                                }
                            }

                            break;

                        case 6:
                            baseAmount = getTaxableAmount();

                            if (sundry.D1 != 0)
                                baseAmount = (baseAmount / 100) * sundry.D1;

                            break;

                        case 8:
                            if (sundry.D1 == 0)
                                baseAmount = voucherTotal;
                            else
                                baseAmount = (voucherTotal / 100) * sundry.D1;

                            break;
                    }

                    // Worked example: I3 = 2, item total 1000, D1 = 50, Rate = 18 gives base 500
                    // and Amount 90. A nonzero D1 first scales the base to D1 percent.
                    voucherTax.Amount = (baseAmount / 100) * voucherTax.Rate;

                } else if (sundry.I2 == 2) {
                    counter = 0;
                    for (EMobileItem item : itemInfo) {
                        counter = counter + item.Quantity;
                    }

                    voucherTax.Amount = counter * voucherTax.Rate;
                } else if (sundry.I2 == 3) {
                    counter = 0;

                    for (EMobileItem item : itemInfo) {
                        counter = counter + item.AltQuantity;
                    }

                    voucherTax.Amount = counter * voucherTax.Rate;
                }
            }

            i = i + 1;
        }
    }

    public void adapterItemMenuClick(int action, int position) {
        try {
            switch (action) {
                case R.id.edit:
                    editItem(position);
                    break;
                case R.id.delete:
                    // Order matters: deleteItem refreshes itemTotal, which updateSundries parses,
                    // and the tax list is redrawn only after the amounts are recomputed.
                    deleteItem(position);
                    updateSundries();
                    populateTaxList();
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));

                    break;
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void editItem(int position) throws Exception {
        EMobileItem item = adapter.getItem(position);
        openItemPopup();

        // Listeners are detached while the fields are filled so the setText calls don't trigger
        // recalculation, and they are reattached after every field is set.
        txtQuantity.removeTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
        txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
        txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
        txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

        ddlItemGroup.setEnabled(false);
        ddlItem.setSelectedItem("Code", Long.valueOf(item.Code));
        // The tag carries the item being edited, and item and group are locked so only its values
        // can change.
        ddlItem.setTag(item);
        ddlItem.setEnabled(false);

        // unit type 1 is the alternate unit, 0 the default unit, anything else the package unit
        if (item.UnitType == 1) {
            ddlUnit.setSelectedItem("Code", Long.valueOf(item.AltUnit));
            txtQuantity.setText(String.valueOf(item.AltQuantity));
            txtPrice.setText(String.valueOf(item.ListPrice));
            txtEffectivePrice.setText(String.valueOf(item.AltPrice));
        } else if (item.UnitType == 0) {
            ddlUnit.setSelectedItem("Code", Long.valueOf(item.Unit));
            txtQuantity.setText(String.valueOf(item.Quantity));
            txtPrice.setText(String.valueOf(item.ListPrice));
            txtEffectivePrice.setText(String.valueOf(item.Price));
        } else {
            ddlUnit.setSelectedItem("Code", Long.valueOf(item.PkgUnit));
            txtQuantity.setText(String.valueOf(item.PkgQuantity));
            txtPrice.setText(String.valueOf(item.ListPrice));
            txtEffectivePrice.setText(String.valueOf(item.PkgPrice));
        }

        txtAmount.setText(String.valueOf(item.Amount));
        txtDescription1.setText(item.Description1);
        txtDiscountValue.setText(String.valueOf(item.DiscountValue));
        txtDiscountAmount.setText(String.valueOf(item.DiscountAmount));
        lblParameter.setTag(item.Parameters);
        txtAmountWithTax.setText(String.valueOf(item.AmountWithTax));
        lblTaxDetail.setTag(item.Tax);

        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);
        txtAmount.addTextChangedListener(txtAmountTextChangedListener);
    }

    private void deleteItem(int position) {
        adapter.remove(position);
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));
        adjustItemSerialNumberAndTotal();
    }
}
