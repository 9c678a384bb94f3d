package activities;
import adapters.SaleQuotationItemAdapter;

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
import business.MobileSaleQuotationVoucher;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.ListViewEx;

import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileMasterFull;
import entities.EMobileSaleQuotationVoucher;
import entities.EMobileVoucherTax;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

public class AddSaleQuotationVoucherActivity extends ActivityBase
        implements TabHost.OnTabChangeListener {

    MobileSaleQuotationVoucher bal;
    DateTimePickerEx dtpDate;

    DropDownListEx ddlCompany;
    DropDownListEx ddlSeries;
    EditText txtDescription1;

    DropDownListEx ddlParty;
    DropDownListEx ddlSaleType;
    DropDownListEx ddlGodown;

    int amountDecimals;
    List<EMobileItem> itemInfo;
    List<EMobileVoucherTax> taxInfo;
    EMobileSaleQuotationVoucher voucherInfo;

    DropDownListEx ddlItemGroup, ddlItem, ddlUnit;
    EditText txtQuantity, txtPrice, txtAmount;

    EditText txtDiscountValue, txtDiscountAmount;
    TextView lblParameter, lblTaxDetail;

    EditText txtAmountWithTax;
    TextView txtEffectivePrice;

    ListViewEx lstItems;
    SaleQuotationItemAdapter adapter;
    SparseBooleanArray selected;

    TextView lblCount;
    TextView itemTotal;
    TextView taxTotal;
    TextView lblGrandTotal;

    private void populateItemList() {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        adapter = new SaleQuotationItemAdapter(this, lstItems, itemInfo,
                company.CountryCode);
        lstItems.setAdapter(adapter);
        lstItems.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstItems.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                                  boolean checked) {
                // The title counts the list's own checked items, while the adapter keeps the
                // separate selection that delete reads.
                mode.setTitle(lstItems.getCheckedItemCount() + " item(s) selected");
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                android.view.MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_item_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            selected = adapter.getSelectedIds();

                            // Walk the selection from the end so each removal cannot shift the
                            // positions of entries not yet read.
                            for (int i = selected.size() - 1; i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileItem selectedItem = adapter.getItem(  selected.keyAt(i));
                                    adapter.remove(selectedItem);
                                }
                            }

                            EMobileCompanyFull company =
                                    (EMobileCompanyFull) ddlCompany.getSelectedItem();
                            itemTotal.setText(Utility.roundOffDecimals
                                    (company.CountryCode, amountDecimals, adjustItemTotal()));

                            // This overwrites lblGrandTotal and voucherInfo.Amount with the sum of
                            // Amount, while itemTotal above holds the sum of AmountWithTax.
                            adjustItemSerialNumberAndTotal();

                            showMessageToast("Item(s) deleted successfully.");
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
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing here ensures the next action mode starts with nothing selected.
                adapter.removeSelection();
            }
        });
    }

    /**
     * Renumbers lines from 1 in list order and totals Amount, without tax; a null entry keeps its
     * slot in the numbering and in the count but adds nothing.
     */
    private void adjustItemSerialNumberAndTotal() {
        int len = itemInfo.size();
        double total = 0.0;
        EMobileItem item;
        for (int i = 0; i < len; i++) {
            item = itemInfo.get(i);
            if (item != null) {
                item.SerialNo = i + 1;
                total += item.Amount;
                double num = item.Quantity;
            }
        }

        voucherInfo.Amount = total;
        lblCount.setText(String.valueOf(len));
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        lblGrandTotal.setText(Utility.roundOffDecimals
                (company.CountryCode, amountDecimals, total));

        // The company can be changed again only once the list is empty.
        if (len <= 0)
            ddlCompany.setEnabled(true);
    }

    private void adjustGrandTotal() {
        String iTotal = itemTotal.getText().toString();
        String tTotal = lblGrandTotal.getText().toString();
        double total = Utility.parseDouble(iTotal);

        int len = taxInfo.size();
        EMobileVoucherTax tax;

        for (int i = 0; i < len; i++) {
            tax = taxInfo.get(i);
            if (tax != null) {
                try {
                    // TaxNature 1 adds to the item total and every other value subtracts; 1000
                    // with 180 added and 50 subtracted gives 1130.
                    if (tax.TaxNature == 1) total += tax.Amount;
                    else total -= tax.Amount;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        voucherInfo.Amount = total;
        lblGrandTotal.setText(Utility.roundOffDecimals(company.CountryCode,
                amountDecimals, total));
    }

    /**
     * Sums AmountWithTax and also renumbers lines from 1.
     */
    private double adjustItemTotal() {
        double total = 0.0;
        int len = itemInfo.size();
        EMobileItem item;
        for (int i = 0; i < len; i++) {
            item = itemInfo.get(i);
            if (item != null) {
                item.SerialNo = i + 1;
                total += item.AmountWithTax;
            }
        }

        if (len <= 0)
            ddlCompany.setEnabled(true);

        return total;
    }

    /**
     * Adds every tax Amount regardless of TaxNature, unlike adjustGrandTotal.
     */
    private double adjustTaxTotal() {
        double total = 0.0;
        int len = taxInfo.size();
        EMobileVoucherTax tax;

        for (int i = 0; i < len; i++) {
            tax = taxInfo.get(i);
            if (tax != null) total += tax.Amount;
        }

        return total;
    }

    private void initializeVoucher() {
        // Each call replaces the voucher and both lists, discarding any unsaved lines.
        voucherInfo = new EMobileSaleQuotationVoucher();
        voucherInfo.Status = 0;
        itemInfo = new ArrayList<EMobileItem>();
        taxInfo = new ArrayList<EMobileVoucherTax>();
    }

    private boolean validateVoucher() {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        } else {
            EMobileCompanyFull temp = (EMobileCompanyFull) ddlCompany.getSelectedItem();
            // SID 0, like Code 0 below, is treated the same as no selection.
            if (temp.SID == 0) {
                showMessageBox("Company is required.");
                return false;
            }
        }

        if (ddlSeries.getSelectedItem() == null) {
            showMessageBox("Series is required.");
            return false;
        } else {
            EMobileMasterFull temp = (EMobileMasterFull) ddlSeries.getSelectedItem();
            if (temp.Code == 0) {
                showMessageBox("Series is required.");
                return false;
            }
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
        } else {
            EMobileMasterFull temp = (EMobileMasterFull) ddlParty.getSelectedItem();
            if (temp.Code == 0) {
                showMessageBox("Party is required.");
                return false;
            }
        }

        // Sales type is required only when the company applies tax, and godown only for
        // multi-godown companies.
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (company.TaxApplicable) {
            if (ddlSaleType.getSelectedItem() == null) {
                showMessageBox("Sales Type is required.");
                return false;
            } else {
                EMobileMasterFull temp = (EMobileMasterFull) ddlSaleType.getSelectedItem();
                if (temp.Code == 0) {
                    showMessageBox("Sales Type is required.");
                    return false;
                }
            }
        }

        if (company.MultiGodown) {
            if (ddlGodown.getSelectedItem() == null) {
                showMessageBox("Godown is required.");
                return false;
            } else {
                EMobileMasterFull temp = (EMobileMasterFull) ddlGodown.getSelectedItem();
                if (temp.Code == 0) {
                    showMessageBox("Godown is required.");
                    return false;
                }
            }
        }

        if (itemInfo == null || itemInfo.size() <= 0) {
            showMessageBox("Items are required.");
            return false;
        }

        return true;
    }

    private void preserveVoucher() throws ParseException {
        preserveHeader();
        // The voucher shares these list objects, so later changes to itemInfo or taxInfo are
        // visible through voucherInfo.
        voucherInfo.Items = itemInfo;
        voucherInfo.Taxes = taxInfo;
    }

    private void saveVoucher() throws ParseException {
        // Nothing is copied into voucherInfo or saved unless every check passes.
        if (!validateVoucher()) return;

        preserveVoucher();
        bal.saveVoucher(cache.getUserId(), voucherInfo);

        showMessageToast("Sale Quotation saved successfully.");
        Intent intent = new Intent(this, EditSaleQuotationVoucherActivity.class);
        // MID is read after saveVoucher, so the edit screen receives whatever id the save left on
        // voucherInfo; both extras are passed as strings.
        intent.putExtra("MID", String.valueOf(voucherInfo.MID));
        intent.putExtra("FTE", String.valueOf(true));
        navigateFromRightToLeft(intent, true);
    }

    /**
     * Recomputes every tax row's Amount in place from the current items; it does not refresh any
     * label.
     */
    private void updateSundries() {
        double amount = 0.0;
        MobileMasterFull _master = new MobileMasterFull(this);

        // The base comes from the itemTotal label text, so that label must already be refreshed
        // before this runs.
        String tTotal = itemTotal.getText().toString();
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        amount = Utility.parseDouble(tTotal);

        for (int i = 0; i <= taxInfo.size() - 1; i++) {
            EMobileVoucherTax taxMaster = taxInfo.get(i);
            EMobileMasterFull master = _master.getMaster(cache.getUserId(),
                    company.SID, taxMaster.Code);

            // A tax with no matching master keeps its previous Amount.
            if (master != null) {
                if (master.I2 == 1) {
                    // The base is reset before the switch, so an I3 value with no case here leaves
                    // a base of 0 and a tax Amount of 0.
                    amount = 0.0;
                    switch (master.I3) {
                        case 0:
                            for (EMobileItem item : itemInfo) {
                                if (master.D1 == 0)
                                    amount = amount + item.Price * item.Quantity;
                                else
                                    amount = amount +
                                            (item.Quantity *
                                                    item.Price / 100) * master.D1;
                            }
                            break;
                        case 1:
                            for (EMobileItem item : itemInfo) {
                                if (master.D1 == 0)
                                    amount = amount + item.MRPPrice * item.Quantity;
                                else
                                    amount = amount +
                                            (item.Quantity *
                                                    item.MRPPrice / 100) * master.D1;
                            }
                            break;
                        case 2:
                            if (master.D1 == 0)
                                amount = Utility.parseDouble(tTotal);
                            else
                                amount = ((Utility.parseDouble(tTotal) / 100)
                                        * master.D1);
                            break;
                        case 4:
                            // Rows are updated in list order, so taxInfo.get(i - 1) already holds
                            // its new Amount from this same pass; the first row has no predecessor
                            // and gets 0.
                            if (taxInfo.size() > 0) {
                                if (i > 0) {
                                    EMobileVoucherTax cTax =
                                            taxInfo.get(i - 1);
                                    if (master.D1 == 0)
                                        amount = cTax.Amount;
                                    else amount = (cTax.Amount / 100) * master.D1;
                                } else
                                    amount = 0.0;
                            }
                            break;
                        case 6:
                            amount = getTaxableAmount();
                            if (master.D1 != 0)
                                amount = (amount / 100) * master.D1;
                            break;
                        case 8:
                            if (master.D1 != 0)
                                amount = ((Utility.parseDouble(tTotal) / 100)
                                        * master.D1);
                            else
                                amount = Utility.parseDouble(tTotal);
                            break;
                    }

                    // With I2 equal to 1, the base worked out above is taken as a percentage by
                    // Rate; a base of 500 at Rate 18 gives 90.
                    taxMaster.Amount = (amount / 100) * taxMaster.Rate;
                } else if (master.I2 == 2) {
                    amount = 0.0;
                    for (EMobileItem item : itemInfo) {
                        amount = amount + (item.Quantity);
                    }
                    // Here Rate applies per unit of total Quantity, not as a percentage;
                    // quantities 3 and 2 at Rate 4 give 20.
                    taxMaster.Amount = amount * taxMaster.Rate;
                } else if (master.I2 == 3) {
                    amount = 0.0;
                    for (EMobileItem item : itemInfo) {
                        amount = amount + (item.AltQuantity);
                    }
                    taxMaster.Amount = amount * taxMaster.Rate;
                }
            }
        }
    }

    public void adapterItemMenuClick(int id, int position) {
        try {
            switch (id) {
                case R.id.edit:
                    editItem(position);
                    break;
                case R.id.delete:
                    deleteItem(position);
                    // Must follow deleteItem, which rewrites itemTotal, because updateSundries
                    // reads that label as its base.
                    updateSundries();
                    populateTaxList();

                    EMobileCompanyFull company =
                            (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    taxTotal.setText(Utility.roundOffDecimals
                            (company.CountryCode, amountDecimals, adjustTaxTotal()));
                    break;
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void editItem(int position) throws Exception {
        EMobileItem info = adapter.getItem(position);

        openItemPopup();

        /* Temporarily remove listeners */
        txtQuantity.removeTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
        txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
        txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
        txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

        // Group and item are locked, so an edit can change quantities and prices but not which
        // item the line is.
        ddlItemGroup.setEnabled(false);
        ddlItem.setSelectedItem("Code", info.Code);
        ddlItem.setTag(info);
        ddlItem.setEnabled(false);

        // UnitType 1 shows the alternate unit figures, 0 the base unit, and any other value the
        // package unit; the list price is the same in every case.
        if (info.UnitType == 1) {
            ddlUnit.setSelectedItem("Code", info.AltUnit);
            txtQuantity.setText(String.valueOf(info.AltQuantity));
            txtPrice.setText(String.valueOf(info.ListPrice));
            txtEffectivePrice.setText(String.valueOf(info.AltPrice));
        } else if (info.UnitType == 0) {
            ddlUnit.setSelectedItem("Code", info.Unit);
            txtQuantity.setText(String.valueOf(info.Quantity));
            txtPrice.setText(String.valueOf(info.ListPrice));
            txtEffectivePrice.setText(String.valueOf(info.Price));
        } else {
            ddlUnit.setSelectedItem("Code", info.PkgUnit);
            txtQuantity.setText(String.valueOf(info.PkgQuantity));
            txtPrice.setText(String.valueOf(info.ListPrice));
            txtEffectivePrice.setText(String.valueOf(info.PkgPrice));
        }

        txtAmount.setText(String.valueOf(info.Amount));
        txtDescription1.setText(info.Description1);
        txtDiscountValue.setText(String.valueOf(info.DiscountValue));
        txtDiscountAmount.setText(String.valueOf(info.DiscountAmount));
        lblParameter.setTag(info.Parameters);
        txtAmountWithTax.setText(String.valueOf(info.AmountWithTax));
        lblTaxDetail.setTag(info.Tax);

        /* Add listeners */
        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);
        txtAmount.addTextChangedListener(txtAmountTextChangedListener);
    }

    private void deleteItem(int position) {
        adapter.remove(position);
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        itemTotal.setText(Utility.roundOffDecimals(company.CountryCode,
                amountDecimals, adjustItemTotal()));

        adjustItemSerialNumberAndTotal();
    }
}
