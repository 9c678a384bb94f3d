package activities;
import adapters.PurchaseQuotationItemAdapter;

import aloof.peddle.R;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobilePurchaseQuotationVoucher;
import controls.DropDownListEx;
import controls.ListViewEx;
import controls.SignatureView;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemParameter;
import entities.EMobileItemTax;
import entities.EMobileMasterFull;
import entities.EMobilePurchaseQuotationVoucher;
import entities.EMobileVoucherTax;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import utilities.LogHelper;
import utilities.Utility;

public class EditPurchaseQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    SparseBooleanArray selected;
    PurchaseQuotationItemAdapter adapter;
    MobilePurchaseQuotationVoucher bal;
    EMobileCompanyFull companyInfo;
    EMobilePurchaseQuotationVoucher voucherInfo;
    List<EMobileItem> itemInfo;
    List<EMobileVoucherTax> taxInfo;
    boolean firstTimeEdit;

    int amountDecimals;

    DropDownListEx ddlCompany;
    EditText txtDescription1;
    EditText txtQuantity;
    EditText txtPrice;
    TextView txtEffectivePrice;
    EditText txtDiscountValue;
    EditText txtDiscountAmount;
    EditText txtMRP;
    EditText txtAmount;
    EditText txtAmountWithTax;
    DropDownListEx ddlItem;
    DropDownListEx ddlUnit;
    TextView itemTotal, lblGrandTotal, lblCount;
    TextView lblParameter;
    EditText txtTaxAmount, txtTaxPercent;
    ListViewEx lstItems;
    SignatureView svSignature;
    CheckBox chkIgnoreSignature;
    TextView lblClearSignature, lblTaxDetail;
    DropDownListEx ddlBillSundry;

    /**
     * Writes the item form into itemInfo, as a new entry or by updating the tagged one. Returns
     * false only when validation fails or no item row is selected.
     */
    private boolean preserveItem() throws ParseException {
        boolean result = false;

        if (!validateItem())
            return result;
        EMobileMasterFull ItemRow = ((EMobileMasterFull) ddlItem.getSelectedItem());
        if (ItemRow == null)
            return result;
        boolean isEdited = false;
        EMobileItem newItem;
        int pos;
        if (ddlItem.getTag() != null) {
            if (ddlItem.getTag() instanceof EMobileItem) {
                isEdited = true;
                // The tag must still be an element of itemInfo; indexOf matches by equals, and a
                // result of -1 would make get throw.
                pos = itemInfo.indexOf((EMobileItem) ddlItem.getTag());
                newItem = itemInfo.get(pos);
            } else {
                newItem = new EMobileItem();
            }
        } else {
            newItem = new EMobileItem();
        }
        EMobileMasterFull unitRow = ((EMobileMasterFull) ddlUnit.getSelectedItem());
        // The unit list holds the base unit at position 1, then the alternate unit (if any), then the package unit
        boolean includeAltUnit = ddlUnit.getCount() > 2;
        if (unitRow.Code == ItemRow.CM1) {
            double quantity = Utility.parseDouble(txtQuantity.getText().toString());
            double price = Utility.parseDouble(txtEffectivePrice.getText().toString());
            // On edit, SerialNo, Code, names and both conversion factors stay as first saved, even
            // if another item is now selected; only unit, quantities, prices and amounts are
            // rewritten.
            if (!isEdited) {
                newItem.SerialNo = itemInfo.size() + 1;
                newItem.Code = ItemRow.Code;
                newItem.ItemName = ItemRow.Name;
                newItem.ItemPrintName = ItemRow.Print;
                newItem.ConversionFactor = ItemRow.D1;
                newItem.PkgConversionFactor = ItemRow.D24;
            }
            newItem.Unit = unitRow.Code;
            newItem.UnitName = unitRow.Name;
            newItem.UnitType = 0;
            newItem.Quantity = quantity;
            newItem.ListPrice = Utility.parseDouble(txtPrice.getText().toString());
            newItem.Price = price;
            if (includeAltUnit) {
                EMobileMasterFull altUnitRow = (EMobileMasterFull) ddlUnit.getItem(2);
                newItem.AltUnit = altUnitRow.Code;
                newItem.AltUnitName = altUnitRow.Name;
                // For example, Quantity 2 with ConversionFactor 12 gives AltQuantity 24, and Price
                // 60 gives AltPrice 5.
                newItem.AltQuantity = newItem.Quantity * newItem.ConversionFactor;
                newItem.AltPrice = newItem.Price / (double) newItem.ConversionFactor;
            } else {
                //If there are no alternate units, bring the value of base unit to alt units for the sake of calculation.
                newItem.AltUnit = newItem.Unit;
                newItem.AltUnitName = newItem.UnitName;
                newItem.AltQuantity = newItem.Quantity;
                newItem.AltPrice = newItem.Price;
            }
            // Each parameter row is recomputed from the item's factor and price, so its Amount is
            // always Quantity * Price at the moment the item is saved.
            if (lblParameter.getTag() != null) {
                List<EMobileItemParameter> parameters = (List<EMobileItemParameter>) lblParameter.getTag();
                for (EMobileItemParameter p : parameters) {
                    p.ConversionFactor = newItem.ConversionFactor;
                    p.Quantity = p.QuantityEntered;
                    p.AltQuantity = includeAltUnit ? p.Quantity * p.ConversionFactor : p.Quantity;
                    p.Price = newItem.Price;
                    p.AltPrice = includeAltUnit ? p.Price / p.ConversionFactor : p.Price;
                    p.Amount = p.Quantity * p.Price;
                }
                newItem.Parameters = parameters;
            }
        } else if (unitRow.Code == ItemRow.CM2) {
            EMobileMasterFull baseUnitRow = (EMobileMasterFull) ddlUnit.getItem(1);
            double quantity = Utility.parseDouble(txtQuantity.getText().toString());
            double price = Utility.parseDouble(txtEffectivePrice.getText().toString());
            if (!isEdited) {
                newItem.SerialNo = itemInfo.size() + 1;
                newItem.Code = ItemRow.Code;
                newItem.ItemName = ItemRow.Name;
                newItem.ItemPrintName = ItemRow.Print;
                newItem.ConversionFactor = ItemRow.D1;
                newItem.PkgConversionFactor = ItemRow.D24;
            }
            newItem.AltUnit = unitRow.Code;
            newItem.AltUnitName = unitRow.Name;
            newItem.Unit = baseUnitRow.Code;
            newItem.UnitName = baseUnitRow.Name;
            newItem.UnitType = 1;
            // Here the entered quantity counts alternate units, so the base Quantity is derived.
            // For example, 24 at factor 12 gives Quantity 2, and Price and AltPrice both hold the
            // entered price.
            newItem.AltQuantity = quantity;
            newItem.Price = price;
            newItem.AltPrice = newItem.Price;
            newItem.Quantity = newItem.AltQuantity / newItem.ConversionFactor;
            newItem.ListPrice = Utility.parseDouble(txtPrice.getText().toString());
            if (lblParameter.getTag() != null) {
                List<EMobileItemParameter> parameters = (List<EMobileItemParameter>) lblParameter.getTag();
                for (EMobileItemParameter p : parameters) {
                    p.ConversionFactor = newItem.ConversionFactor;
                    p.AltQuantity = p.QuantityEntered;
                    p.Quantity = p.AltQuantity / p.ConversionFactor;
                    p.Price = newItem.Price;
                    p.AltPrice = p.Price;
                    p.Amount = p.Quantity * p.Price;
                }
                newItem.Parameters = parameters;
            }
        } else {
            //Package Unit Entry
            unitRow = (EMobileMasterFull) ddlUnit.getItem(1);
            if (!isEdited) {
                newItem.SerialNo = itemInfo.size() + 1;
                newItem.Code = ItemRow.Code;
                newItem.ItemName = ItemRow.Name;
                newItem.ItemPrintName = ItemRow.Print;
                newItem.ConversionFactor = ItemRow.D1;
                newItem.PkgConversionFactor = ItemRow.D24;
            }

            newItem.PkgQuantity = Utility.parseDouble(txtQuantity.getText().toString());
            // For example, PkgQuantity 3 with PkgConversionFactor 10 gives Quantity 30; with
            // ConversionFactor 12 that becomes AltQuantity 360.
            newItem.Quantity = newItem.PkgQuantity * newItem.PkgConversionFactor;

            EMobileMasterFull pkgUnitRow;
            // The package unit follows the alternate unit when there is one, so its index shifts
            // from 2 to 3.
            if (includeAltUnit) {
                EMobileMasterFull altUnitRow = (EMobileMasterFull) ddlUnit.getItem(2);
                newItem.AltQuantity = newItem.Quantity * newItem.ConversionFactor;
                newItem.AltUnitName = altUnitRow.Name;
                pkgUnitRow = (EMobileMasterFull) ddlUnit.getItem(3);
            } else {
                //If there are no alternate units, bring the value of base unit to alt units for the sake of calculation.
                newItem.AltQuantity = newItem.Quantity;
                pkgUnitRow = (EMobileMasterFull) ddlUnit.getItem(2);
            }

            newItem.Unit = ItemRow.CM1;
            newItem.UnitName = unitRow.Name;
            newItem.AltUnit = ItemRow.CM2;
            newItem.PkgUnit = ItemRow.CM10;
            newItem.PkgUnitName = pkgUnitRow.Name;
            newItem.PkgPrice = Utility.parseDouble(txtEffectivePrice.getText().toString());
            // For example, PkgPrice 500 over PkgConversionFactor 10 gives Price 50. The double
            // cast keeps the fraction, and a zero factor yields Infinity or NaN rather than an
            // exception.
            newItem.Price = newItem.PkgPrice / (double) newItem.PkgConversionFactor;
            newItem.ListPrice = Utility.parseDouble(txtPrice.getText().toString());
            if (includeAltUnit)
                newItem.AltPrice = newItem.Price / (double) newItem.ConversionFactor;
            else
                newItem.AltPrice = newItem.Price;
            newItem.UnitType = 2;
            if (lblParameter.getTag() != null) {
                List<EMobileItemParameter> parameters = (List<EMobileItemParameter>) lblParameter.getTag();
                for (EMobileItemParameter p : parameters) {
                    // In the package branch parameters use the package factor and package price,
                    // not the base ones.
                    p.ConversionFactor = newItem.PkgConversionFactor;
                    p.Quantity = p.Quantity;
                    p.AltQuantity = includeAltUnit ? p.Quantity * p.ConversionFactor : p.Quantity;
                    p.Price = newItem.PkgPrice;
                    p.AltPrice = includeAltUnit ? p.Price / p.ConversionFactor : p.Price;
                    p.Amount = p.Quantity * p.Price;
                }
                newItem.Parameters = parameters;
            }
        }
        // After this Tax is never null, so later totals can read it without a check.
        if (lblTaxDetail.getTag() != null) {
            newItem.Tax = (EMobileItemTax) lblTaxDetail.getTag();
        } else {
            newItem.Tax = new EMobileItemTax();
        }
        // Amounts are taken as already shown on screen and are not recomputed here.
        newItem.Amount = Utility.parseDouble(txtAmount.getText().toString());
        newItem.AmountWithTax = Utility.parseDouble(txtAmountWithTax.getText().toString());
        newItem.Description1 = txtDescription1.getText().toString();
        newItem.HsnCode = ItemRow.HsnCode;
        newItem.DiscountValue = Utility.parseDouble(txtDiscountValue.getText().toString());
        newItem.DiscountAmount = Utility.parseDouble(txtDiscountAmount.getText().toString());
        newItem.MRPPrice = Utility.parseDouble(txtMRP.getText().toString());

        // An MRP of exactly zero falls back to the item master's D2 value.
        if (newItem.MRPPrice == 0d)
            newItem.MRPPrice = ItemRow.D2;

        // Only new entries are appended; an edited entry was changed in place inside itemInfo.
        if (!isEdited) {
            itemInfo.add(newItem);
        }
        // The company stays locked while the voucher has items; the total routines unlock it once
        // the list is empty.
        ddlCompany.setEnabled(false);
        result= true;

        return result;
    }

    private boolean validateItem() {
        if (ddlItem.getSelectedItem() == null) {
            showMessageBox("Item is required.");
            return false;
        } else if (((EMobileMasterFull) ddlItem.getSelectedItem()).Code == 0) {
            showMessageBox("Item is required.");
            return false;
        }
        if (ddlUnit.getSelectedItem() == null) {
            showMessageBox("Unit is required.");
            return false;
        } else if (((EMobileMasterFull) ddlUnit.getSelectedItem()).Code == 0) {
            showMessageBox("Unit is required.");
            return false;
        }
        if (txtQuantity.getText().toString().isEmpty()) {
            showMessageBox("Quantity is required.");
            return false;
        } else if (Utility.parseDouble(txtQuantity.getText().toString()) <= 0) {
            showMessageBox("Quantity is required.");
            return false;
        }
        if (txtPrice.getText().toString().isEmpty()) {
            showMessageBox("Price is required.");
            return false;
        }
        return true;
    }

    private boolean validateTax() {

        boolean result = false;

        if (ddlBillSundry.getSelectedItem() == null) {
            showMessageBox("Bill Sundry is required.");
        }
        else if (((EMobileMasterFull) ddlBillSundry.getSelectedItem()).Code == 0) {
            showMessageBox("Bill Sundry is required.");
        }
        else if (((EMobileMasterFull) ddlBillSundry.getSelectedItem()).I2 != 0 && txtTaxPercent.getText().toString().isEmpty()) {
            showMessageBox("Tax Percent is required.");
        }
        else if (txtTaxAmount.getText().toString().isEmpty()) {
            showMessageBox("Bill Sundry Amount are required.");
        }
        else
            result = true;

        return result;
    }

    private void populateItemList() {
        // With no company selected, the voucher's own company supplies the country code used for
        // formatting.
        EMobileCompanyFull ThisCompany = ((EMobileCompanyFull) ddlCompany.getSelectedItem());
        if (ThisCompany == null) ThisCompany = companyInfo;
        adapter = new PurchaseQuotationItemAdapter(this, lstItems, itemInfo, ThisCompany.CountryCode);
        lstItems.setAdapter(adapter);
        lstItems.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstItems.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                actionMode.setTitle(lstItems.getCheckedItemCount() + " item(s) selected");
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                MenuInflater inflater = actionMode.getMenuInflater();
                inflater.inflate(R.menu.voucher_item_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false reports that the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                try {
                    int id = menuItem.getItemId();

                    switch (id) {
                        case R.id.delete:
                            selected = adapter.getSelectedIds();
                            // Positions are removed from highest to lowest, so each removal leaves
                            // the lower positions still pointing at the same rows.
                            for (int i = selected.size() - 1; i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileItem currentItem = adapter.getItem(selected.keyAt(i));
                                    adapter.remove(currentItem);
                                }
                            }
                            EMobileCompanyFull ThisCompany = ((EMobileCompanyFull) ddlCompany.getSelectedItem());
                            if (ThisCompany == null) ThisCompany = companyInfo;
                            // The item total sums AmountWithTax, while the call below puts the
                            // plain Amount sum into voucherInfo and the grand total label.
                            itemTotal.setText(Utility.roundOffDecimals(ThisCompany.CountryCode, amountDecimals, adjustItemTotal()));
                            // Renumbering after removal keeps SerialNo running 1..n with no gaps.
                            adjustItemSerialNumberAndTotal();
                            showMessageToast("Item(s) deleted successfully.");
                            actionMode.finish();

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
            public void onDestroyActionMode(ActionMode actionMode) {
                adapter.removeSelection();
            }
        });
    }

    private void adjustItemSerialNumberAndTotal() {
        int itemCount = itemInfo.size();
        EMobileItem item;
        double total = 0d, tax = 0d;
        for (int i = 0; i < itemCount; i++) {
            item = itemInfo.get(i);
            if (item == null) continue;
            item.SerialNo = i + 1;
            total += item.Amount;
            tax += item.Quantity;
        }
        voucherInfo.Amount = total;
        lblCount.setText(String.valueOf(itemCount));
        EMobileCompanyFull ThisCompany = ((EMobileCompanyFull) ddlCompany.getSelectedItem());
        if (ThisCompany == null) ThisCompany = companyInfo;
        lblGrandTotal.setText(Utility.roundOffDecimals(ThisCompany.CountryCode, amountDecimals, total));
        if (itemCount <= 0) ddlCompany.setEnabled(true);
    }

    private void adjustGrandTotal() {
        String itemtotal = itemTotal.getText().toString();
        lblGrandTotal.getText().toString();
        // The grand total starts from the formatted item-total text, so that text must stay
        // parseable by Utility.parseDouble.
        double grandtotal = Utility.parseDouble(itemtotal);
        int taxCount = taxInfo.size();

        for (int i = 0; i < taxCount; i++) {
            EMobileVoucherTax tax = taxInfo.get(i);
            if (tax == null) continue;
            try {
                // TaxNature 1 adds; any other value, including 0, subtracts.
                if (tax.TaxNature == 1) {   //add
                    grandtotal += tax.Amount;
                } else {                    //subtract
                    grandtotal -= tax.Amount;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        voucherInfo.Amount = grandtotal;
        EMobileCompanyFull ThisCompany = ((EMobileCompanyFull) ddlCompany.getSelectedItem());
        if (ThisCompany == null) ThisCompany = companyInfo;
        lblGrandTotal.setText(Utility.roundOffDecimals(ThisCompany.CountryCode, amountDecimals, grandtotal));
    }

    private double adjustItemTotal() {
        double total = 0.0;
        int itemCount = itemInfo.size();

        for (int i = 0; i < itemCount; i++) {
            EMobileItem item = itemInfo.get(i);
            if (item == null) continue;
            item.SerialNo = i + 1;
            total += item.AmountWithTax;
        }
        // Renumbering here matches adjustItemSerialNumberAndTotal, so either call leaves SerialNo
        // consistent.
        if (itemCount <= 0) ddlCompany.setEnabled(true);
        return total;
    }

    private double adjustTaxTotal() {
        int taxCount = taxInfo.size();
        double total = 0d;

        for (int i = 0; i < taxCount; i++) {
            EMobileVoucherTax tax = taxInfo.get(i);
            if (tax == null) continue;
            // Same sign rule as the grand total; an empty list gives 0.
            if (tax.TaxNature == 1) {   //add
                total += tax.Amount;
            } else {                    //subtract
                total -= tax.Amount;
            }
        }
        return total;
    }

    /**
     * Header fields are stored before the signature and the lists. voucherInfo then holds the very
     * same list objects, so later edits to itemInfo or taxInfo show up in it.
     */
    private void preserveVoucher(boolean saveSignature) throws Exception {
        preserveHeader();
        // The signature is captured only on the first edit; later edits keep the stored one.
        if (saveSignature && firstTimeEdit) {
            // An empty pad stores an empty string rather than writing an image file.
            if (svSignature.isEmpty()) {
                voucherInfo.Signature = "";
            } else {
                // File name is "sign-" plus the voucher MID and ".png", so each voucher has one
                // signature file.
                String path = String.format("sign-%s.png", voucherInfo.MID);
                voucherInfo.Signature = svSignature.getSignature(path);
            }
        }
        voucherInfo.Items = itemInfo;
        voucherInfo.Taxes = taxInfo;
    }

    private void initializeVoucher() throws Exception {
        // MID must be a numeric string or parseLong throws. For FTE, any value other than "true"
        // in any case, including a missing one, means false.
        long mID = Long.parseLong(getIntent().getStringExtra("MID"));
        firstTimeEdit = Boolean.parseBoolean(getIntent().getStringExtra("FTE"));
        voucherInfo = bal.getVoucher(cache.getUserId(), mID, true);
        // A missing voucher is replaced by an empty one, so the screen still opens.
        if (voucherInfo == null) {
            voucherInfo = new EMobilePurchaseQuotationVoucher();
        }

        itemInfo = voucherInfo.Items;
        // Empty lists stand in for null ones, so size() and the adapter never see null.
        if (itemInfo == null) itemInfo = new ArrayList<>();
        taxInfo = voucherInfo.Taxes;
        if (taxInfo == null) taxInfo = new ArrayList<>();
        companyInfo = getCompany(voucherInfo.CompanyID);

        // The lists must be set before this call because the adapter binds to itemInfo directly.
        populateItemList();
        populateTaxList();

        // On later edits the stored signature is shown read-only and its controls are hidden.
        if (!firstTimeEdit) {
            chkIgnoreSignature.setVisibility(View.GONE);
            lblClearSignature.setVisibility(View.GONE);
            svSignature.setSignature(voucherInfo.Signature);
            svSignature.setEnabled(false);
        }

        // A voucher with Status 2 has its header and signature tabs disabled, while items stay
        // editable.
        if (voucherInfo.Status == 2) {
            enableDisableView(findViewById(R.id.header_tab), false);
            enableDisableView(findViewById(R.id.signature_tab), false);
        }

        // The lock is set last, so it is taken only if loading got this far without throwing.
        bal.setLock(mID, (byte) 1);
    }
}
