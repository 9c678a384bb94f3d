package activities;
import adapters.PurchaseItemAdapter;

import aloof.peddle.R;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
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
import entities.EMobilePurchaseVoucher;
import entities.EMobileVoucherTax;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import utilities.LogHelper;
import utilities.Utility;

public class EditPurchaseVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    EMobilePurchaseVoucher voucherInfo;
    EMobileCompanyFull companyInfo;
    List<EMobileItem> itemInfo;
    List<EMobileVoucherTax> taxInfo;

    int amountDecimals;

    DropDownListEx ddlCompany;

    DateTimePickerEx dtpDate;

    DropDownListEx ddlParty;
    DropDownListEx ddlItem;

    DropDownListEx ddlSeries;
    EditTextEx txtNumber;

    DropDownListEx ddlPurchaseType;
    DropDownListEx ddlGodown;

    DropDownListEx ddlUnit;
    EditText txtQuantity;
    EditText txtPrice;

    TextView txtEffectivePrice;
    TextView lblTaxDetail;

    TextView lblParameter;
    EditText txtAmount;
    EditText txtAmountWithTax;

    TextView lblCount;
    TextView lblGrandTotal;

    TextView itemTotal;
    TextView taxTotal;

    EditText txtNarration;
    EditText txtDescription1;

    EditText txtDiscountAmount;
    EditText txtDiscountValue;
    EditText txtMRP;

    DropDownListEx ddlBillSundry;
    DropDownListEx ddlBillSundryPurchaseAccount;
    DropDownListEx ddlBillSundryPartyAccount;
    EditText txtTaxPercent;
    EditText txtTaxAmount;

    ListViewEx lstItems;

    PurchaseItemAdapter adapter;
    SparseBooleanArray selected;

    private void preserveHeader() throws ParseException {
        EMobileMasterFull masterInfo;
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // Without a selected company nothing is copied, and the voucher and the totals keep their
        // previous values.
        if (company == null) {
            return;
        }
        voucherInfo.CompanyID = company.SID;
        voucherInfo.CompanyName = company.Name;
        voucherInfo.CompanyPrintName = company.Print;

        // Later choices are stored per company, so each company recalls its own series, purchase
        // type and godown.
        super.setPreference("PurchaseVoucherCompany", String.valueOf(company.SID));

        masterInfo = (EMobileMasterFull)ddlSeries.getSelectedItem();
        if (masterInfo != null) {
            voucherInfo.SeriesCode = masterInfo.Code;
            super.setPreference(company.SID, "PurchaseVoucherSeries", String.valueOf(masterInfo.Code));

        } else {

            voucherInfo.SeriesCode = 0;

        }
        voucherInfo.DateString = dtpDate.getDateString();
        voucherInfo.Number = txtNumber.getText().toString();
        masterInfo = (EMobileMasterFull)ddlParty.getSelectedItem();
        if (masterInfo != null) {
            voucherInfo.PartyCode = masterInfo.Code;
            voucherInfo.PartyName = masterInfo.Name;
            voucherInfo.PartyStateCode = masterInfo.PL1;
            voucherInfo.PartyPrintName = masterInfo.Print;
        } else {

            voucherInfo.PartyCode = 0;
            voucherInfo.PartyName = "";
            voucherInfo.PartyPrintName = "";

        }

        masterInfo = (EMobileMasterFull)ddlPurchaseType.getSelectedItem();
        // The purchase type is kept only for tax-applicable companies; otherwise the code is reset
        // to 0.
        if (masterInfo != null && company.TaxApplicable) {
            voucherInfo.PurchaseTypeCode = masterInfo.Code;
            // TaxationType is 1 when B3 is set, and RegionType is 0 only when I1 is 0.
            voucherInfo.TaxationType = (masterInfo.B3 ? (byte) 1 : 0);
            voucherInfo.RegionType = (masterInfo.I1 == 0 ? (byte) 0 : 1);
            voucherInfo.PurchaseAccountCode = masterInfo.CM1;

            super.setPreference(company.SID, "PurchaseVoucherPurcType", String.valueOf(masterInfo.Code));

        } else {

            voucherInfo.PurchaseTypeCode = 0;

        }

        masterInfo = (EMobileMasterFull)ddlGodown.getSelectedItem();
        // A godown is recorded only for companies with multiple godowns; otherwise the code is 0.
        if (masterInfo != null && company.MultiGodown) {
            voucherInfo.GodownCode = masterInfo.Code;

            super.setPreference(company.SID, "PurchaseVoucherGodown", String.valueOf(masterInfo.Code));

        } else {

            voucherInfo.GodownCode = 0;

        }

        voucherInfo.PurchaseAmount = 0;
        for (EMobileItem item: itemInfo) {
            voucherInfo.PurchaseAmount += item.Amount;
        }

        voucherInfo.Narration = txtNarration.getText().toString();

        // itemTotal must be written before adjustGrandTotal runs, because that method parses this
        // text back as its starting figure.
        itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));
        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));

        // adjustItemSerialNumberAndTotal sets voucherInfo.Amount and lblGrandTotal to the
        // item-only sum. adjustGrandTotal must run after it so that the bill sundries are applied
        // last.
        adjustItemSerialNumberAndTotal();
        adjustGrandTotal();
    }

    private boolean preserveItem() throws ParseException {
        boolean editing;
        EMobileItem item = null;
        List<EMobileItemParameter> parameters;

        if (validateItem() == false) return false;

        EMobileMasterFull masterInfo = (EMobileMasterFull)ddlItem.getSelectedItem();
        if (masterInfo == null) return false;

        // An item stored in the tag means an existing row is being edited
        editing = ddlItem.getTag() != null && ddlItem.getTag() instanceof EMobileItem;

        // When editing, the row already in the list is changed in place. Its code, names and
        // conversion factors keep their stored values and are not reloaded from the selected
        // master.
        if (editing) {
            int i = itemInfo.indexOf(ddlItem.getTag());
            item = itemInfo.get(i);
        } else {

            item = new EMobileItem();
            // This is a provisional serial number. adjustItemSerialNumberAndTotal renumbers every
            // row from its position in the list.
            item.SerialNo = itemInfo.size() + 1;
            item.Code = masterInfo.Code;
            item.ItemName = masterInfo.Name;
            item.ItemPrintName = masterInfo.Print;
            item.ConversionFactor = masterInfo.D1;
            item.PkgConversionFactor = masterInfo.D24;
        }

        EMobileMasterFull unit = (EMobileMasterFull)ddlUnit.getSelectedItem();
        // The unit list is read by position: entry 1 is the base unit, and entry 2 is the alt unit
        // when the list has more than two entries. The chosen unit is matched against the item's
        // CM1 (base) and CM2 (alt) codes; any other code falls to the package branch.
        if (unit.Code == masterInfo.CM1) {
            //base unit is selected

            boolean altUnit = ddlUnit.getCount() > 2;

            item.Unit = unit.Code;
            item.UnitName = unit.Name;
            if (altUnit) {
                EMobileMasterFull altUnitMasterInfo = (EMobileMasterFull)ddlUnit.getItem(2);
                item.AltUnit = altUnitMasterInfo.Code;
                item.AltUnitName = altUnitMasterInfo.Name;

            } else {
                item.AltUnit = item.Unit;
                item.AltUnitName = item.UnitName;
            }

            item.UnitType = 0;	//Base Unit

            item.Quantity = Utility.parseDouble(txtQuantity.getText().toString());

            if (altUnit) {
                // Quantities convert by multiplying and prices by dividing, so the amount stays
                // the same in both units. With ConversionFactor 12, quantity 2 and price 120 give
                // alt quantity 24 and alt price 10, and both come to 240.
                item.AltQuantity = item.Quantity * item.ConversionFactor;
            } else {
                item.AltQuantity = item.Quantity;
            }

            item.ListPrice = Utility.parseDouble(txtPrice.getText().toString());
            item.Price = Utility.parseDouble(txtEffectivePrice.getText().toString());

            if (altUnit) {
                item.AltPrice = item.Price / item.ConversionFactor;
            } else {
                item.AltPrice = item.Price;
            }

            if (lblParameter.getTag() != null) {
                parameters = (List<EMobileItemParameter>) lblParameter.getTag();
                for (EMobileItemParameter parameter : parameters) {
                    parameter.ConversionFactor = item.ConversionFactor;

                    parameter.Quantity = parameter.QuantityEntered;
                    if (altUnit) {
                        parameter.AltQuantity = parameter.Quantity * parameter.ConversionFactor;
                    } else {
                        parameter.AltQuantity = parameter.Quantity;
                    }

                    parameter.Price = item.Price;
                    if (altUnit) {
                        parameter.AltPrice = parameter.Price / parameter.ConversionFactor;
                    } else {
                        parameter.AltPrice = parameter.Price;
                    }

                    parameter.Amount = parameter.Quantity * parameter.Price;
                }

                item.Parameters = parameters;
            }

        } else if (unit.Code == masterInfo.CM2) {
            //alt unit is selected

            EMobileMasterFull baseUnitMasterInfo = (EMobileMasterFull)ddlUnit.getItem(1);

            item.AltUnit = unit.Code;
            item.AltUnitName = unit.Name;
            item.Unit = baseUnitMasterInfo.Code;
            item.UnitName = baseUnitMasterInfo.Name;
            item.UnitType = 1;	//Alt Unit

            item.AltQuantity = Utility.parseDouble(txtQuantity.getText().toString());
            // The entered figure is in the alt unit, so the base quantity is found by dividing.
            // With ConversionFactor 12, 24 entered gives quantity 2.
            item.Quantity = item.AltQuantity / item.ConversionFactor;

            item.AltPrice = Utility.parseDouble(txtEffectivePrice.getText().toString());
            item.Price = item.AltPrice;

            item.ListPrice = Utility.parseDouble(txtPrice.getText().toString());

            if (lblParameter.getTag() != null) {
                parameters = (List<EMobileItemParameter>) lblParameter.getTag();
                for (EMobileItemParameter parameter : parameters) {
                    parameter.ConversionFactor = item.ConversionFactor;

                    parameter.AltQuantity = parameter.QuantityEntered;
                    parameter.Quantity = parameter.AltQuantity / parameter.ConversionFactor;

                    parameter.AltPrice = item.AltPrice;
                    parameter.Price = parameter.AltPrice;

                    parameter.Amount = parameter.Quantity * parameter.Price;
                }

                item.Parameters = parameters;
            }

        } else {

            EMobileMasterFull baseUnitMasterInfo = (EMobileMasterFull)ddlUnit.getItem(1);
            boolean altUnit = ddlUnit.getCount() > 2;

            item.PkgQuantity = Utility.parseDouble(txtQuantity.getText().toString());
            // The package quantity is turned into base units. With PkgConversionFactor 10, 3
            // packages give quantity 30, and a package price of 50 gives a base price of 5.
            item.Quantity = item.PkgQuantity * item.PkgConversionFactor;

            EMobileMasterFull pkgUnitMasterInfo = null;
            if (altUnit) {
                item.AltQuantity = item.Quantity * item.ConversionFactor;
                EMobileMasterFull altUnitMasterInfo = (EMobileMasterFull)ddlUnit.getItem(2);
                item.AltUnitName = altUnitMasterInfo.Name;
                // The package unit sits right after the alt unit when there is one, otherwise
                // right after the base unit.
                pkgUnitMasterInfo = (EMobileMasterFull)ddlUnit.getItem(3);
            } else {
                item.AltQuantity = item.Quantity;
                pkgUnitMasterInfo = (EMobileMasterFull)ddlUnit.getItem(2);
            }

            item.Unit = masterInfo.CM1;
            item.UnitName = baseUnitMasterInfo.Name;
            item.AltUnit = masterInfo.CM2;
            item.PkgUnit = masterInfo.CM10;
            item.PkgUnitName = pkgUnitMasterInfo.Name;

            item.PkgPrice = Utility.parseDouble(txtEffectivePrice.getText().toString());
            item.Price = item.PkgPrice / item.PkgConversionFactor;
            item.ListPrice = Utility.parseDouble(txtPrice.getText().toString());
            if (altUnit) {
                item.AltPrice = item.Price / item.ConversionFactor;
            } else {
                item.AltPrice = item.Price;
            }

            item.UnitType = 2;	//Package Unit

            if (lblParameter.getTag() != null) {
                parameters = (List<EMobileItemParameter>) lblParameter.getTag();
                for (EMobileItemParameter parameter : parameters) {
                    parameter.ConversionFactor = item.PkgConversionFactor;

                    parameter.Quantity = parameter.Quantity;
                    if (altUnit) {
                        parameter.AltQuantity = parameter.Quantity * parameter.ConversionFactor;
                    } else {
                        parameter.AltQuantity = parameter.Quantity;
                    }

                    parameter.Price = item.PkgPrice;
                    if (altUnit) {
                        parameter.AltPrice = parameter.Price / parameter.ConversionFactor;
                    } else {
                        parameter.AltPrice = parameter.Price;
                    }

                    parameter.Amount = parameter.Quantity * parameter.Price;
                }

                item.Parameters = parameters;
            }
        }

        // The tax detail prepared in the tag is used as is. Without one, the item gets an empty
        // tax object.
        if (lblTaxDetail.getTag() != null) {
            item.Tax = (EMobileItemTax)lblTaxDetail.getTag();
        } else {
            item.Tax = new EMobileItemTax();
        }

        item.Amount = Utility.parseDouble(txtAmount.getText().toString());
        item.AmountWithTax = Utility.parseDouble(txtAmountWithTax.getText().toString());
        item.Description1 = txtDescription1.getText().toString();
        item.HsnCode = masterInfo.HsnCode;

        item.DiscountValue = Utility.parseDouble(txtDiscountValue.getText().toString());
        item.DiscountAmount = Utility.parseDouble(txtDiscountAmount.getText().toString());
        item.MRPPrice = Utility.parseDouble(txtMRP.getText().toString());
        // A zero MRP, whether left blank or entered as 0, falls back to the item master's D2
        // value.
        if (item.MRPPrice == 0.0) {
            item.MRPPrice = masterInfo.D2;	//Use default mrp price
        }

        // Only new rows are appended; an edited row is already in the list.
        if (!editing) {
            itemInfo.add(item);
        }

        // The company is locked once an item exists. adjustItemSerialNumberAndTotal unlocks it
        // again when the list becomes empty.
        ddlCompany.setEnabled(false);

        return true;
    }

    private boolean validateItem() {
        if (ddlItem.getSelectedItem() == null) {
            showMessageBox("Item is required.");
            return false;
        } else if (((EMobileMasterFull)ddlItem.getSelectedItem()).Code == 0) {
            showMessageBox("Item is required.");
            return false;
        }

        if (ddlUnit.getSelectedItem() == null) {
            showMessageBox("Unit is required.");
            return false;
        } else if (((EMobileMasterFull)ddlUnit.getSelectedItem()).Code == 0) {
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
        if (ddlBillSundry.getSelectedItem() == null) {
            showMessageBox("Bill Sundry is required.");
            return false;
        } else if (((EMobileMasterFull)ddlBillSundry.getSelectedItem()).Code == 0) {
            showMessageBox("Bill Sundry is required.");
            return false;
        }

        // A tax percent is required only for bill sundries whose I2 is non-zero. The amount is
        // always required.
        if (((EMobileMasterFull)ddlBillSundry.getSelectedItem()).I2 != 0) {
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

    private void populateItemList() {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        // When the dropdown has no selection, the company loaded with the activity provides the
        // country code.
        if (company == null) company = this.companyInfo;

        this.adapter = new PurchaseItemAdapter(this, lstItems, this.itemInfo, company.CountryCode);
        this.lstItems.setAdapter(adapter);
        this.lstItems.setChoiceMode(ListViewEx.CHOICE_MODE_MULTIPLE_MODAL);
        this.lstItems.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // Capture total checked items
                final int checkedCount = lstItems.getCheckedItemCount();
                // Set the CAB title according to total checked items
                mode.setTitle(checkedCount + " item(s) selected");
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                mode.getMenuInflater().inflate(R.menu.voucher_item_action_menu, menu);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework that the menu was not changed here.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case R.id.delete:

                            // Positions are taken from last to first so that removing a row never
                            // shifts the position of a selected row still waiting to be removed.
                            selected = adapter.getSelectedIds();
                            // Captures all selected ids with a loop
                            for (int i = (selected.size() - 1); i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileItem thisItem = adapter.getItem(selected.keyAt(i));
                                    // Remove selected items following the ids
                                    adapter.remove(thisItem);
                                }
                            }

                            EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                            if (company == null) company = companyInfo;

                            // Only the item total is refreshed here; the list renumbering and the
                            // count follow.
                            itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));

                            adjustItemSerialNumberAndTotal();

                            showMessageToast("Item(s) deleted successfully.");

                            // Close CAB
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
            public void onDestroyActionMode(ActionMode mode) {
                // This clears the adapter's selection whenever the action bar closes, whether
                // after a delete or after a cancel.
                adapter.removeSelection();
            }

        });
    }

    private void adjustItemSerialNumberAndTotal() {

        EMobileItem item;
        int i, count = itemInfo.size();
        double amount = 0.0;

        for (i = 0; i < count; i++) {
            item = itemInfo.get(i);
            if (item != null) {
                // Serial numbers follow list position, so a null entry still uses up a number. It
                // is also counted in lblCount.
                item.SerialNo = i + 1;

                amount += item.Amount;
                double quantity = item.Quantity;
            }
        }

        voucherInfo.Amount = amount;

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        if (company == null) company = companyInfo;

        lblCount.setText(String.valueOf(count));
        lblGrandTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));

        if (count <= 0) {
            ddlCompany.setEnabled(true);
        }
    }

    private void adjustGrandTotal() {

        String s = itemTotal.getText().toString();
        lblGrandTotal.getText().toString();
        // The total starts from the rounded display text, not from the raw item amounts. A blank
        // or unparsable label therefore gives the starting figure that Utility.parseDouble returns
        // for it.
        double total = Utility.parseDouble(s);

        EMobileVoucherTax voucherTaxInfo;
        int i, count = taxInfo.size();
        for (i = 0; i < count; i++) {
            voucherTaxInfo = taxInfo.get(i);
            if (voucherTaxInfo != null) {
                try {
                    // TaxNature 1 adds to the total and every other nature subtracts. For example,
                    // items 1000, a nature-1 sundry of 180 and another sundry of 50 give 1130.
                    if (voucherTaxInfo.TaxNature == 1) {
                        total += voucherTaxInfo.Amount;
                    } else {
                        total -= voucherTaxInfo.Amount;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        voucherInfo.Amount = total;

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        if (company == null) company = companyInfo;

        lblGrandTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, total));

    }

    private void loadBillSundry(long financialYearID, long sundryTypeCode)  throws Exception {
        MobileMasterFull masterObj = null;
        List<EMobileMasterFull> items = null;

        try {

            masterObj = new MobileMasterFull(this);

            items = masterObj.listBillSundry(financialYearID, sundryTypeCode);

        } catch (Exception ex) {
            throw ex;
        } finally {
            // The master object is released on both the success path and the failure path.
            if (masterObj != null) { masterObj.destroy(); }
        }
        if (items == null) items = new ArrayList<EMobileMasterFull>();
        // Index 0 always holds the placeholder, so a real entry starts at 1.
        items.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(
                this, R.layout.gen_spinner_item, items, "Alias");
        ddlBillSundry.setAdapter(adapter, items);

        // When exactly one real entry exists beside the placeholder, it is selected automatically.
        if (items.size() == 2) {
            ddlBillSundry.setSelectedItem(1);
        }

    }

    private  void loadBillSundryParty(long financialYearID, long sundryTypeCode)  throws Exception {
        MobileMasterFull masterObj = null;
        List<EMobileMasterFull> items = null;

        try {

            masterObj = new MobileMasterFull(this);

            items = masterObj.listNonPartyAccounts(financialYearID, sundryTypeCode);

        } catch (Exception ex) {
            throw ex;
        } finally {
            if (masterObj != null) { masterObj.destroy(); }
        }

        if (items == null) items = new ArrayList<EMobileMasterFull>();
        items.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(
                this, R.layout.gen_spinner_item, items, "Alias");
        // Both account dropdowns share one adapter and one item list.
        ddlBillSundryPurchaseAccount.setAdapter(adapter, items);
        ddlBillSundryPartyAccount.setAdapter(adapter, items);

        // With a single real account, both dropdowns preselect it.
        if (items.size() == 2) {
            ddlBillSundryPurchaseAccount.setSelectedItem(1);
            ddlBillSundryPartyAccount.setSelectedItem(1);
        }
    }


}
