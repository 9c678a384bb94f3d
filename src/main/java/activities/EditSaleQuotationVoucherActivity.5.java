package activities;
import adapters.SaleQuotationItemAdapter;

import aloof.peddle.R;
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

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import controls.ListViewEx;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemParameter;
import entities.EMobileItemTax;
import entities.EMobileMasterFull;
import entities.EMobileSaleQuotationVoucher;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import utilities.LogHelper;
import utilities.Utility;

/**
 * Screen for editing a sale quotation voucher. The header lives in voucherInfo and the item rows
 * in itemInfo, which is the same list the item adapter displays.
 */
public class EditSaleQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    int amountDecimals;
    EMobileCompanyFull companyInfo;
    DropDownListEx ddlCompany;
    DropDownListEx ddlSeries;
    DropDownListEx ddlParty;
    DropDownListEx ddlSaleType;
    DropDownListEx ddlGodown;

    DropDownListEx ddlItem;
    DropDownListEx ddlBillSundry;
    DropDownListEx ddlBillSundrySaleAccount;
    DropDownListEx ddlBillSundryPartyAccount;
    TextView lblParameter;
    EditText txtQuantity;
    EditText txtPrice;
    TextView txtEffectivePrice;
    EditText txtAmount;
    DropDownListEx ddlUnit;
    TextView lblTaxDetail;
    EditText txtAmountWithTax;
    EditText txtDescription1;
    EditText txtDiscountValue;
    EditText txtDiscountAmount;
    EditText txtMRP;

    EditText txtTaxAmount;
    TextView itemTotal;
    TextView taxTotal;
    TextView lblGrandTotal;
    SparseBooleanArray selected;
    SaleQuotationItemAdapter adapter;
    TextView lblCount;
    ListViewEx lstItems;
    EditText txtNarration;

    EditTextEx txtNumber;
    EditText txtTaxPercent;

    DateTimePickerEx dtpDate;
    EMobileSaleQuotationVoucher voucherInfo;
    List<EMobileItem> itemInfo;
    /**
     * Rebuilds the bill sundry drop-down for the company and party. Position 0 always holds the
     * default placeholder, so real entries start at 1.
     */
    private void loadBillSundry(long companyCode, long partyCode) throws Exception {
        MobileMasterFull helper = null;
        List<EMobileMasterFull> list;

        try {
            helper = new MobileMasterFull(this);
            list = helper.listBillSundry(companyCode, partyCode);
        } finally {
            // The helper is released even when listing throws, so the exception leaves without
            // leaking it.
            if (helper != null) helper.destroy();
        }

        // A null result becomes an empty list, so the drop-down still gets the placeholder.
        if (list == null)
            list = new ArrayList<>();

        list.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, "Alias");
        ddlBillSundry.setAdapter(adapter, list);

        // If only one item exists in the drop down other than default object, then select it.
        if (list.size() == 2)
            ddlBillSundry.setSelectedItem(1);
    }

    /**
     * Fills the sale and party account drop-downs from one list and one adapter. Both show
     * identical entries, and position 1 is the same account in each.
     */
    private void loadBillSundryParty(long companyCode, long partyCode) throws Exception {
        MobileMasterFull helper = null;
        List<EMobileMasterFull> list;
        try {
            helper = new MobileMasterFull(this);
            list = helper.listNonPartyAccounts(companyCode, partyCode);
        } finally {
            if (helper != null) helper.destroy();
        }

        if (list == null)
            list = new ArrayList<>();

        list.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, "Alias");
        ddlBillSundrySaleAccount.setAdapter(adapter, list);
        ddlBillSundryPartyAccount.setAdapter(adapter, list);

        // If only one item exists in the drop down other than default object, then select it.
        if (list.size() == 2) {
            ddlBillSundrySaleAccount.setSelectedItem(1);
            ddlBillSundryPartyAccount.setSelectedItem(1);
        }
    }

    /**
     * Copies the on-screen header into voucherInfo and stores the choices as preferences. With no
     * company selected it returns at once, leaving voucherInfo and the totals untouched.
     */
    private void preserveHeader() throws ParseException {
        // Company
        EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        if (companyInfo == null) {
            return;
        }

        voucherInfo.CompanyID = companyInfo.SID;
        voucherInfo.CompanyName = companyInfo.Name;
        voucherInfo.CompanyPrintName = companyInfo.Print;

        // The company preference is global. Series, sale type and godown preferences below are
        // keyed by company SID, so each company keeps its own defaults.
        super.setPreference("SaleQuotationCompany", String.valueOf(companyInfo.SID));

        // Series
        EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();

        if (series != null) {
            voucherInfo.SeriesCode = series.Code;

            super.setPreference(companyInfo.SID, "SaleQuotationSeries", String.valueOf(series.Code));
        } else {
            voucherInfo.SeriesCode = 0;
        }

        // Date
        voucherInfo.DateString = dtpDate.getDateString();

        // Number
        voucherInfo.Number = txtNumber.getText().toString();

        // Party Account
        EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();

        if (party != null) {
            voucherInfo.PartyCode = party.Code;
            voucherInfo.PartyName = party.Name;
            voucherInfo.PartyStateCode = party.PL1;
            voucherInfo.PartyPrint = party.Print;
        } else {
            voucherInfo.PartyCode = 0l;
            voucherInfo.PartyName = "";
            voucherInfo.PartyPrint = "";
        }

        // Sale Type
        EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType.getSelectedItem();

        // Sale type is recorded only for tax-applicable companies; otherwise the code is forced to
        // 0. TaxationType is 1 when B3 is set, and RegionType is 1 whenever I1 is non-zero.
        if (saleType != null && companyInfo.TaxApplicable) {
            voucherInfo.SaleTypeCode = saleType.Code;
            voucherInfo.TaxationType = saleType.B3 ? (byte) 1 : 0;
            voucherInfo.RegionType = (saleType.I1 == 0) ? 0 : (byte) 1;

            super.setPreference(companyInfo.SID, "SaleQuotationSaleType", String.valueOf(saleType.Code));
        } else {
            voucherInfo.SaleTypeCode = 0l;
        }

        // Godown
        EMobileMasterFull godown = (EMobileMasterFull) ddlGodown.getSelectedItem();

        if (godown != null && companyInfo.MultiGodown) {
            voucherInfo.GodownCode = godown.Code;

            super.setPreference(companyInfo.SID, "SaleQuotationGodown", String.valueOf(godown.Code));
        } else {
            voucherInfo.GodownCode = 0l;
        }

        // Reset before summing so repeated calls do not add onto the previous total.
        voucherInfo.SaleAmount = 0d;

        for (EMobileItem item : itemInfo)
            voucherInfo.SaleAmount += item.Amount;

        // Narration
        voucherInfo.Narration = txtNarration.getText().toString();

        // Totals are refreshed before renumbering. adjustItemSerialNumberAndTotal then rewrites
        // voucherInfo.Amount and lblGrandTotal from the item amounts, and adjustGrandTotal runs
        // last.
        itemTotal.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, adjustItemTotal()));
        taxTotal.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, adjustTaxTotal()));

        adjustItemSerialNumberAndTotal();
        adjustGrandTotal();
    }
    /**
     * Writes the item form into a new or existing row. It returns false without changing the list
     * when validation fails or no item is selected.
     */
    private boolean preserveItem() throws ParseException {
        if (!validateItem()) {
            return false;
        }

        // Item
        EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();

        if (item == null) {
            return false;
        }

        // get item
        boolean isEdit = (ddlItem.getTag() != null && ddlItem.getTag() instanceof EMobileItem);
        EMobileItem itemInfo;

        if (isEdit) {
            int index = this.itemInfo.indexOf(ddlItem.getTag());
            itemInfo = this.itemInfo.get(index);
        } else {
            itemInfo = new EMobileItem();
            // Provisional serial number; adjustItemSerialNumberAndTotal renumbers all rows from 1.
            itemInfo.SerialNo = this.itemInfo.size() + 1;
            itemInfo.Code = item.Code;
            itemInfo.ItemName = item.Name;
            itemInfo.ItemPrintName = item.Print;
            itemInfo.ConversionFactor = item.D1;
            itemInfo.PkgConversionFactor = item.D24;
        }

        // Unit
        EMobileMasterFull unit = (EMobileMasterFull) ddlUnit.getSelectedItem();

        // Three unit modes follow: base unit (CM1), alternate unit (CM2), and otherwise the
        // package unit. The unit list has the base unit at 1, the alternate at 2 when present,
        // then the package unit.
        if (unit.Code == item.CM1) {
            // Base unit quantity and price
            boolean isAltUnitSelected = ddlUnit.getCount() > 2;

            itemInfo.Unit = unit.Code;
            itemInfo.UnitName = unit.Name;

            if (isAltUnitSelected) {
                unit = (EMobileMasterFull) ddlUnit.getItem(2);

                itemInfo.AltUnit = unit.Code;
                itemInfo.AltUnitName = unit.Name;
            } else {
                itemInfo.AltUnit = itemInfo.Unit;
                itemInfo.AltUnitName = itemInfo.UnitName;
            }

            itemInfo.UnitType = 0;

            itemInfo.Quantity = Utility.parseDouble(txtQuantity.getText().toString());

            // Example: quantity 2 with ConversionFactor 12 gives AltQuantity 24. Price 120 gives
            // AltPrice 10. A zero factor makes the price division yield Infinity or NaN rather
            // than throw.
            if (isAltUnitSelected)
                itemInfo.AltQuantity = itemInfo.Quantity * itemInfo.ConversionFactor;
            else
                itemInfo.AltQuantity = itemInfo.Quantity;

            itemInfo.ListPrice = Utility.parseDouble(txtPrice.getText().toString());

            itemInfo.Price = Utility.parseDouble(txtEffectivePrice.getText().toString());

            if (isAltUnitSelected)
                itemInfo.AltPrice = itemInfo.Price / itemInfo.ConversionFactor;
            else
                itemInfo.AltPrice = itemInfo.Price;

            // Recalculate the entered parameters for the selected unit
            if (lblParameter.getTag() != null) {
                @SuppressWarnings("unchecked")
                List<EMobileItemParameter> parameters = (List<EMobileItemParameter>) lblParameter.getTag();

                // Each parameter row is rebuilt from QuantityEntered, so switching units
                // recalculates it from what the user typed. Amount is Quantity times Price.
                for (EMobileItemParameter parameter : parameters) {
                    parameter.ConversionFactor = itemInfo.ConversionFactor;
                    parameter.Quantity = parameter.QuantityEntered;

                    if (isAltUnitSelected)
                        parameter.AltQuantity = parameter.Quantity * parameter.ConversionFactor;
                    else
                        parameter.AltQuantity = parameter.Quantity;

                    parameter.Price = itemInfo.Price;

                    if (isAltUnitSelected)
                        parameter.AltPrice = parameter.Price / parameter.ConversionFactor;
                    else
                        parameter.AltPrice = parameter.Price;

                    parameter.Amount = parameter.Quantity * parameter.Price;
                }

                itemInfo.Parameters = parameters;
            }
        } else if (unit.Code == item.CM2) {
            // Alternate unit quantity and price
            EMobileMasterFull unit1 = (EMobileMasterFull) ddlUnit.getItem(1);

            itemInfo.AltUnit = unit.Code;
            itemInfo.AltUnitName = unit.Name;

            itemInfo.Unit = unit1.Code;
            itemInfo.UnitName = unit1.Name;

            itemInfo.UnitType = 1;

            itemInfo.AltQuantity = Utility.parseDouble(txtQuantity.getText().toString());
            itemInfo.Quantity = itemInfo.AltQuantity / itemInfo.ConversionFactor;

            itemInfo.AltPrice = Utility.parseDouble(txtEffectivePrice.getText().toString());
            itemInfo.Price = itemInfo.AltPrice;

            itemInfo.ListPrice = Utility.parseDouble(txtPrice.getText().toString());

            // Recalculate the entered parameters for the selected unit
            if (lblParameter.getTag() != null) {
                @SuppressWarnings("unchecked")
                List<EMobileItemParameter> parameters = (List<EMobileItemParameter>) lblParameter.getTag();

                for (EMobileItemParameter parameter : parameters) {
                    parameter.ConversionFactor = itemInfo.ConversionFactor;
                    parameter.AltQuantity = parameter.QuantityEntered;
                    parameter.Quantity = parameter.AltQuantity / parameter.ConversionFactor;
                    parameter.AltPrice = itemInfo.AltPrice;
                    parameter.Price = parameter.AltPrice;
                    parameter.Amount = parameter.Quantity * parameter.Price;
                }

                itemInfo.Parameters = parameters;
            }
        } else {
            // Package quantity and price
            EMobileMasterFull unit1 = (EMobileMasterFull) ddlUnit.getItem(1);
            boolean isAltUnitSelected = ddlUnit.getCount() > 2;

            itemInfo.PkgQuantity = Utility.parseDouble(txtQuantity.getText().toString());
            itemInfo.Quantity = itemInfo.PkgQuantity * itemInfo.PkgConversionFactor;

            if (isAltUnitSelected) {
                itemInfo.AltQuantity = itemInfo.Quantity * itemInfo.ConversionFactor;

                EMobileMasterFull unit2 = (EMobileMasterFull) ddlUnit.getItem(2);
                itemInfo.AltUnitName = unit2.Name;

                // The package unit sits at position 3 when an alternate unit exists, otherwise at
                // 2.
                unit = (EMobileMasterFull) ddlUnit.getItem(3);
            } else {
                itemInfo.AltQuantity = itemInfo.Quantity;
                unit = (EMobileMasterFull) ddlUnit.getItem(2);
            }

            itemInfo.Unit = item.CM1;
            itemInfo.UnitName = unit1.Name;
            itemInfo.AltUnit = item.CM2;
            itemInfo.PkgUnit = item.CM10;
            itemInfo.PkgUnitName = unit.Name;
            itemInfo.PkgPrice = Utility.parseDouble(txtEffectivePrice.getText().toString());
            itemInfo.Price = itemInfo.PkgPrice / itemInfo.PkgConversionFactor;
            itemInfo.ListPrice = Utility.parseDouble(txtPrice.getText().toString());

            if (isAltUnitSelected)
                itemInfo.AltPrice = itemInfo.Price / itemInfo.ConversionFactor;
            else
                itemInfo.AltPrice = itemInfo.Price;

            itemInfo.UnitType = 2;

            // Recalculate the entered parameters for the selected unit
            if (lblParameter.getTag() != null) {
                @SuppressWarnings("unchecked")
                List<EMobileItemParameter> parameters = (List<EMobileItemParameter>) lblParameter.getTag();

                for (EMobileItemParameter parameter : parameters) {
                    // Package mode scales parameters by PkgConversionFactor rather than
                    // ConversionFactor.
                    parameter.ConversionFactor = itemInfo.PkgConversionFactor;
                    parameter.Quantity = parameter.Quantity;

                    if (isAltUnitSelected)
                        parameter.AltQuantity = parameter.Quantity * parameter.ConversionFactor;
                    else
                        parameter.AltQuantity = parameter.Quantity;

                    parameter.Price = itemInfo.PkgPrice;

                    if (isAltUnitSelected)
                        parameter.AltPrice = parameter.Price / parameter.ConversionFactor;
                    else
                        parameter.AltPrice = parameter.Price;

                    parameter.Amount = parameter.Quantity * parameter.Price;
                }

                itemInfo.Parameters = parameters;
            }
        }

        // Amount
        if (lblTaxDetail.getTag() != null)
            itemInfo.Tax = (EMobileItemTax) lblTaxDetail.getTag();
        else
            itemInfo.Tax = new EMobileItemTax();

        // Amounts are taken from the form as displayed, not recomputed from quantity and price
        // here.
        itemInfo.Amount = Utility.parseDouble(txtAmount.getText().toString());
        itemInfo.AmountWithTax = Utility.parseDouble(txtAmountWithTax.getText().toString());

        itemInfo.Description1 = txtDescription1.getText().toString();
        itemInfo.HsnCode = item.HsnCode;
        itemInfo.DiscountValue = Utility.parseDouble(txtDiscountValue.getText().toString());
        itemInfo.DiscountAmount = Utility.parseDouble(txtDiscountAmount.getText().toString());
        itemInfo.MRPPrice = Utility.parseDouble(txtMRP.getText().toString());

        // An MRP of 0 falls back to the item master's D2 value.
        if (itemInfo.MRPPrice == 0d) {
            itemInfo.MRPPrice = item.D2;
        }

        // if add then add to list
        if (!isEdit) this.itemInfo.add(itemInfo);

        // Lock the company selection while the list holds items
        ddlCompany.setEnabled(false);

        return true;
    }

    /**
     * Checks run in order, and only the first failure is shown. A selection with Code 0 counts as
     * no selection.
     */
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
        } else if (Utility.parseDouble(txtQuantity.getText().toString()) <= 0d) {
            showMessageBox("Quantity is required.");
            return false;
        }

        if (txtPrice.getText().toString().isEmpty()) {
            showMessageBox("Price is required.");
            return false;
        } else if (userPermissions.hasStopBelowMinSalePricePermission(cache.getUserId())) {
            double price = Utility.parseDouble(txtEffectivePrice.getText().toString());
            double minSalePrice = ((EMobileMasterFull) ddlItem.getSelectedItem()).D10;

            if (price < minSalePrice) {
                showMessageBox("Price is not allowed below min. sale price.");
                return false;
            }
        }

        return true;
    }

    private boolean validateTax() {
        if (ddlBillSundry.getSelectedItem() == null) {
            showMessageBox("Bill Sundry is required.");
            return false;
        } else if (((EMobileMasterFull) ddlBillSundry.getSelectedItem()).Code == 0) {
            showMessageBox("Bill Sundry is required.");
            return false;
        }

        // A tax percent is demanded only when the selected bill sundry has a non-zero I2.
        if (((EMobileMasterFull) ddlBillSundry.getSelectedItem()).I2 != 0) {
            // Check tax percent
            if (txtTaxPercent.getText().toString().isEmpty()) {
                showMessageBox("Tax Percent is required.");
                return false;
            }
        }

        if (txtTaxAmount.getText().toString().isEmpty()) {
            showMessageBox("Bill Sundry Amount are required.");
            return false;
        }

        return true;
    }
    /**
     * Binds itemInfo to the list and enables multi-select deletion. It uses the stored companyInfo
     * for the country code when no company is selected.
     */
    private void populateItemList() {
        // get company info
        EMobileCompanyFull info = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (info == null) info = companyInfo;

        adapter = new SaleQuotationItemAdapter(this, lstItems, itemInfo, info.CountryCode);
        lstItems.setAdapter(adapter);
        lstItems.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstItems.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode,
                                                  int position, long id, boolean checked) {
                actionMode.setTitle(lstItems.getCheckedItemCount() + " item(s) selected");
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                try {
                    switch (menuItem.getItemId()) {
                        case R.id.delete:
                            selected = adapter.getSelectedIds();

                            int count = selected.size();

                            // Positions are removed from the highest key down, so each removal
                            // leaves the positions still pending unchanged.
                            for (int i = (count - 1); i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileItem item = adapter.getItem(selected.keyAt(i));
                                    adapter.remove(item);
                                }
                            }

                            EMobileCompanyFull info = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                            if (info == null) info = companyInfo;

                            // The item total is refreshed before renumbering so the labels reflect
                            // the shortened list.
                            itemTotal.setText(Utility.roundOffDecimals(info.CountryCode, amountDecimals, adjustItemTotal()));

                            adjustItemSerialNumberAndTotal();

                            showMessageToast("Item(s) deleted successfully.");

                            actionMode.finish();

                            return true;
                        default:
                            return false;
                    }
                } catch (Exception exc) {
                    LogHelper.writeLog(exc);
                    showMessageBox(exc.getMessage());
                    return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                MenuInflater inflater = actionMode.getMenuInflater();
                inflater.inflate(R.menu.voucher_item_action_menu, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                adapter.removeSelection();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // The menu is never changed after creation.
                return false;
            }
        });
    }

    /**
     * Renumbers rows from 1 and sums their amounts into voucherInfo.Amount and the grand total
     * label. Null entries are skipped but still counted and still take a serial position.
     */
    private void adjustItemSerialNumberAndTotal() {
        int count = itemInfo.size();
        double amount = 0;

        for (int i = 0; i < count; i++) {
            EMobileItem item = itemInfo.get(i);
            if (item == null) continue;

            item.SerialNo = i + 1;
            amount += item.Amount;
            double qty = item.Quantity;
        }

        voucherInfo.Amount = amount;

        lblCount.setText(String.valueOf(count));

        EMobileCompanyFull info = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        if (info == null) info = companyInfo;

        lblGrandTotal.setText(Utility.roundOffDecimals(info.CountryCode, amountDecimals, amount));

        // If there are no more items then enable company spinner
        if (count <= 0) {
            ddlCompany.setEnabled(true);
        }
    }

}
