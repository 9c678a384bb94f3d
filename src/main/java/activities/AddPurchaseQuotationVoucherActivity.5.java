package activities;

import aloof.peddle.R;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobileMasterFull;
import business.MobileParameter;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;

import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemParameter;
import entities.EMobileItemTax;
import entities.EMobileMasterFull;
import entities.EMobileParameter;
import entities.EMobilePurchaseQuotationVoucher;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import utilities.Utility;

/**
 * Screen for entering a purchase quotation voucher. It keeps a header in voucherInfo and the item
 * lines in itemInfo.
 */
public class AddPurchaseQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
    //region Fields
    DropDownListEx ddlBillSundry;
    DropDownListEx ddlBillSundryPartyAccount;
    DropDownListEx ddlBillSundryPurchaseAccount;
    DropDownListEx ddlCompany;
    DropDownListEx ddlGodown;
    DropDownListEx ddlItem;
    DropDownListEx ddlParty;
    DropDownListEx ddlPurchaseType;
    DropDownListEx ddlSeries;
    DropDownListEx ddlUnit;
    DateTimePickerEx dtpDate;

    TextView lblParameter;
    TextView lblTaxDetail;

    EditText txtAmount;
    EditText txtAmountWithTax;
    EditText txtDescription1;
    EditText txtDiscountAmount;
    EditText txtDiscountValue;
    TextView txtEffectivePrice;
    EditText txtMRP;
    EditText txtNarration;
    EditTextEx txtNumber;
    EditText txtPrice;
    EditText txtQuantity;
    EditText txtTaxAmount;
    EditText txtTaxPercent;

    //endregion

    EMobilePurchaseQuotationVoucher voucherInfo;
    List<EMobileItem> itemInfo;

    /**
     * A new MobileParameter helper is opened for each call and always destroyed in finally, even
     * when the lookup throws. The exception is passed on unchanged.
     */
    private boolean isParameterExists(long companyID, long itemCode, long unitCode) throws Exception {
        MobileParameter helper = null;
        boolean returnValue = false;
        try {
            helper = new MobileParameter(this);
            returnValue = helper.isParameterExists(companyID, itemCode, unitCode);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (helper != null) helper.destroy();
        }
        return returnValue;
    }

    /**
     * Same helper lifecycle as isParameterExists. The returned list comes straight from the helper
     * and may be null.
     */
    private List<EMobileParameter> loadParameters(long companyID, long itemCode, long unitCode) throws Exception {
        MobileParameter helper = null;
        List<EMobileParameter> parameterInfo = null;
        try {
            helper = new MobileParameter(this);
            parameterInfo = helper.listParameter(companyID, itemCode, unitCode);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (helper != null) helper.destroy();
        }
        return parameterInfo;
    }

    /**
     * A null result becomes an empty list, so the placeholder entry is still shown.
     */
    private void loadBillSundry(long companyID, long voucherType) throws Exception {
        MobileMasterFull helper = null;
        List<EMobileMasterFull> billSundryInfo = null;
        try {
            helper = new MobileMasterFull(this);
            billSundryInfo = helper.listBillSundry(companyID, voucherType);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (helper != null) helper.destroy();
        }
        if (billSundryInfo == null) {
            billSundryInfo = new ArrayList<>();
        }
        // Index 0 is always the default placeholder entry. Real bill sundries start at index 1.
        billSundryInfo.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx(this, R.layout.gen_spinner_item, billSundryInfo, "Alias");
        ddlBillSundry.setAdapter(adapter, billSundryInfo);
        // If there is exactly one real entry besides the placeholder, it is preselected.
        if (billSundryInfo.size() == 2) {
            ddlBillSundry.setSelectedItem(1);
        }
    }

    /**
     * The same list and adapter back both account dropdowns, so they always offer identical
     * choices.
     */
    private void loadBillSundryParty(long companyID, long voucherType) throws Exception {
        MobileMasterFull helper = null;
        List<EMobileMasterFull> billSundryInfo = null;
        try {
            helper = new MobileMasterFull(this);
            billSundryInfo = helper.listNonPartyAccounts(companyID, voucherType);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (helper != null) helper.destroy();
        }
        if (billSundryInfo == null) {
            billSundryInfo = new ArrayList<>();
        }
        billSundryInfo.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx(this, R.layout.gen_spinner_item, billSundryInfo, "Alias");
        ddlBillSundryPurchaseAccount.setAdapter(adapter, billSundryInfo);
        ddlBillSundryPartyAccount.setAdapter(adapter, billSundryInfo);

        if (billSundryInfo.size() == 2) {
            ddlBillSundryPurchaseAccount.setSelectedItem(1);
            ddlBillSundryPartyAccount.setSelectedItem(1);
        }
    }

    /**
     * Copies the header controls into voucherInfo and stores the chosen series, purchase type and
     * godown as per-company preferences. With no company selected it returns early and leaves
     * voucherInfo as it was.
     */
    private void preserveHeader() throws ParseException  {
        EMobileMasterFull selectedMasterInfo;
        EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (companyInfo == null) return;
        voucherInfo.CompanyID = companyInfo.SID;
        voucherInfo.CompanyName = companyInfo.Name;
        voucherInfo.CompanyPrintName = companyInfo.Print;
        setPreference("PurchaseQuotationCompany", String.valueOf(companyInfo.SID));

        selectedMasterInfo = (EMobileMasterFull) ddlSeries.getSelectedItem();
        if (selectedMasterInfo != null) {
            voucherInfo.SeriesCode = selectedMasterInfo.Code;
            setPreference(companyInfo.SID, "PurchaseQuotationSeries", String.valueOf(selectedMasterInfo.Code));
        } else {
            voucherInfo.SeriesCode = 0;
        }
        voucherInfo.DateString = dtpDate.getDateString();
        voucherInfo.Number = txtNumber.getText().toString();
        selectedMasterInfo = (EMobileMasterFull) ddlParty.getSelectedItem();
        if (selectedMasterInfo != null) {
            voucherInfo.PartyCode = selectedMasterInfo.Code;
            voucherInfo.PartyName = selectedMasterInfo.Name;
            voucherInfo.PartyStateCode = selectedMasterInfo.PL1;
            voucherInfo.PartyPrint = selectedMasterInfo.Print;
        } else {
            voucherInfo.PartyCode = 0;
            voucherInfo.PartyName = "";
            voucherInfo.PartyPrint = "";
        }

        selectedMasterInfo = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
        // Purchase type is kept only for tax-applicable companies. TaxationType is 1 when B3 is
        // set, else 0. RegionType is 0 when I1 is 0, else 1.
        if (selectedMasterInfo != null && companyInfo.TaxApplicable) {
            voucherInfo.PurchaseTypeCode = selectedMasterInfo.Code;
            voucherInfo.TaxationType = (selectedMasterInfo.B3) ? (byte) 1 : 0;
            voucherInfo.RegionType = selectedMasterInfo.I1 == 0 ? (byte) 0 : (byte) 1;
            setPreference(companyInfo.SID, "PurchaseQuotationPurchaseType", String.valueOf(selectedMasterInfo.Code));
        } else {
            voucherInfo.PurchaseTypeCode = 0;
        }
        selectedMasterInfo = (EMobileMasterFull) ddlGodown.getSelectedItem();
        // A godown is recorded only when the company uses multiple godowns. Otherwise GodownCode
        // is 0.
        if (selectedMasterInfo != null && companyInfo.MultiGodown) {
            voucherInfo.GodownCode = selectedMasterInfo.Code;
            setPreference(companyInfo.SID, "PurchaseQuotationGodown", String.valueOf(selectedMasterInfo.Code));
        } else {
            voucherInfo.GodownCode = 0;
        }
        // Reset before summing so repeated calls don't add up. For example, items of 100 and 250
        // give 350.
        voucherInfo.PurchaseAmount = 0;
        for (EMobileItem item : itemInfo) {
            voucherInfo.PurchaseAmount += item.Amount;
        }
        voucherInfo.Narration = txtNarration.getText().toString();
    }

    /**
     * Stores the item form into a new or existing EMobileItem. Returns false when validation fails
     * or no item is selected.
     */
    private boolean preserveItem() throws ParseException {
        if (!validateItem())  return false;
        EMobileMasterFull masterInfo = (EMobileMasterFull) ddlItem.getSelectedItem();
        if (masterInfo == null) return false;
        // An EMobileItem held in the item dropdown's tag marks edit mode. That item is looked up
        // in the list and changed in place.
        boolean isEdit = ddlItem.getTag() != null && ddlItem.getTag() instanceof EMobileItem;
        EMobileItem itemInfo;
        if (isEdit) {
            int itemIndex = this.itemInfo.indexOf(ddlItem.getTag());
            itemInfo = this.itemInfo.get(itemIndex);
        } else {
            itemInfo= new EMobileItem();
            // Serial numbers are 1-based and follow the current line count, e.g. the third line
            // gets 3.
            itemInfo.SerialNo = this.itemInfo.size() + 1;
            itemInfo.Code = masterInfo.Code;
            itemInfo.ItemName = masterInfo.Name;
            itemInfo.ItemPrintName = masterInfo.Print;
            itemInfo.ConversionFactor = masterInfo.D1;
            itemInfo.PkgConversionFactor = masterInfo.D24;
        }
        // Unit list layout: index 1 is the main unit, index 2 the alternate unit when present, and
        // the package unit comes after them. UnitType records what was entered: 0 main, 1
        // alternate, 2 package.
        EMobileMasterFull unitInfo = (EMobileMasterFull) ddlUnit.getSelectedItem();
        if (unitInfo.Code == masterInfo.CM1) {
            // More than two entries is taken to mean an alternate unit sits at index 2.
            boolean isAltRequired = ddlUnit.getCount() > 2;

            itemInfo.Unit = unitInfo.Code;
            itemInfo.UnitName = unitInfo.Name;
            if (isAltRequired) {
                EMobileMasterFull altUnitInfo = (EMobileMasterFull) ddlUnit.getItem(2);
                itemInfo.AltUnit = altUnitInfo.Code;
                itemInfo.AltUnitName = altUnitInfo.Name;
            } else {
                itemInfo.AltUnit = itemInfo.Unit;
                itemInfo.AltUnitName = itemInfo.UnitName;
            }
            itemInfo.UnitType = 0;
            itemInfo.Quantity = Utility.parseDouble(txtQuantity.getText().toString());
            if (isAltRequired){
                // Main-unit entry, e.g. quantity 5 with factor 12 gives AltQuantity 60. A price of
                // 24 gives AltPrice 2.
                itemInfo.AltQuantity = itemInfo.Quantity * itemInfo.ConversionFactor;
            } else {
                itemInfo.AltQuantity = itemInfo.Quantity;
            }
            itemInfo.ListPrice = Utility.parseDouble(txtPrice.getText().toString());
            itemInfo.Price = Utility.parseDouble(txtEffectivePrice.getText().toString());
            if (isAltRequired){
                itemInfo.AltPrice = itemInfo.Price / itemInfo.ConversionFactor;
            } else {
                itemInfo.AltPrice = itemInfo.Price;
            }
            if (lblParameter.getTag() != null) {
                List<EMobileItemParameter> parameterInfo = (List<EMobileItemParameter>) lblParameter.getTag();
                for(EMobileItemParameter param : parameterInfo) {
                    param.ConversionFactor = itemInfo.ConversionFactor;
                    param.Quantity = param.QuantityEntered;
                    if (isAltRequired){
                        param.AltQuantity = param.Quantity * param.ConversionFactor;
                    } else {
                        param.AltQuantity = param.Quantity;
                    }
                    param.Price = itemInfo.Price;
                    if (isAltRequired){
                        param.AltPrice = param.Price / param.ConversionFactor;
                    } else {
                        param.AltPrice = param.Price;
                    }
                    param.Amount = param.Quantity * param.Price;
                }
                itemInfo.Parameters = parameterInfo;
            }
        } else if (unitInfo.Code == masterInfo.CM2) {
            EMobileMasterFull mainUnitInfo = (EMobileMasterFull) ddlUnit.getItem(1);
            itemInfo.AltUnit = unitInfo.Code;
            itemInfo.AltUnitName = unitInfo.Name;
            itemInfo.Unit = mainUnitInfo.Code;
            itemInfo.UnitName = mainUnitInfo.Name;
            itemInfo.UnitType = 1;
            itemInfo.AltQuantity = Utility.parseDouble(txtQuantity.getText().toString());
            itemInfo.Quantity = itemInfo.AltQuantity / itemInfo.ConversionFactor;
            itemInfo.AltPrice = Utility.parseDouble(txtEffectivePrice.getText().toString());
            itemInfo.Price = itemInfo.AltPrice;
            itemInfo.ListPrice = Utility.parseDouble(txtPrice.getText().toString());

            if (lblParameter.getTag() != null) {
                List<EMobileItemParameter> parameterInfo = (List<EMobileItemParameter>) lblParameter.getTag();
                for(EMobileItemParameter param : parameterInfo) {
                    param.ConversionFactor = itemInfo.ConversionFactor;
                    param.AltQuantity = param.QuantityEntered;
                    param.Quantity = param.AltQuantity / param.ConversionFactor;
                    param.AltPrice = itemInfo.AltPrice;
                    param.Price = param.AltPrice;
                    param.Amount = param.Quantity * param.Price;
                }
                itemInfo.Parameters = parameterInfo;
            }
        } else {
            EMobileMasterFull mainUnitInfo = (EMobileMasterFull) ddlUnit.getItem(1);
            boolean isAltRequired = ddlUnit.getCount() > 2;
            EMobileMasterFull pkgUnitInfo;
            itemInfo.PkgQuantity = Utility.parseDouble(txtQuantity.getText().toString());
            itemInfo.Quantity = itemInfo.PkgQuantity * itemInfo.PkgConversionFactor;
            if (isAltRequired) {
                itemInfo.AltQuantity = itemInfo.Quantity * itemInfo.ConversionFactor;
                itemInfo.AltUnitName = ((EMobileMasterFull) ddlUnit.getItem(2)).Name;
                // With an alternate unit present the package unit moves from index 2 to index 3.
                pkgUnitInfo = (EMobileMasterFull) ddlUnit.getItem(3);
            } else {
                itemInfo.AltQuantity = itemInfo.Quantity;
                pkgUnitInfo = (EMobileMasterFull) ddlUnit.getItem(2);
            }
            itemInfo.Unit = masterInfo.CM1;
            itemInfo.UnitName = mainUnitInfo.Name;
            itemInfo.AltUnit = masterInfo.CM2;
            itemInfo.PkgUnit = masterInfo.CM10;
            itemInfo.PkgUnitName = pkgUnitInfo.Name;
            itemInfo.PkgPrice = Utility.parseDouble(txtEffectivePrice.getText().toString());
            itemInfo.Price = itemInfo.PkgPrice / itemInfo.PkgConversionFactor;
            itemInfo.ListPrice = Utility.parseDouble(txtPrice.getText().toString());
            if (isAltRequired) {
                itemInfo.AltPrice = itemInfo.Price / itemInfo.ConversionFactor;
            } else {
                itemInfo.AltPrice = itemInfo.Price;
            }
            itemInfo.UnitType = 2;
            if (lblParameter.getTag() != null) {
                List<EMobileItemParameter> parameterInfo = (List<EMobileItemParameter>) lblParameter.getTag();
                for(EMobileItemParameter param : parameterInfo) {
                    param.ConversionFactor = itemInfo.PkgConversionFactor;
                    param.Quantity = param.Quantity;
                    if(isAltRequired) {
                        param.AltQuantity = param.Quantity * param.ConversionFactor;
                    } else {
                        param.AltQuantity = param.Quantity;
                    }
                    param.Price = itemInfo.PkgPrice;
                    if (isAltRequired){
                        param.AltPrice = param.Price / param.ConversionFactor;
                    } else {
                        param.AltPrice = param.Price;
                    }
                    param.Amount = param.Quantity * param.Price;
                }
                itemInfo.Parameters = parameterInfo;
            }
        }
        // Tax is never left null. Without a tax detail tag an empty EMobileItemTax is stored.
        if (lblTaxDetail.getTag() != null) {
            itemInfo.Tax = (EMobileItemTax) lblTaxDetail.getTag();
        } else {
            itemInfo.Tax = new EMobileItemTax();
        }
        itemInfo.Amount = Utility.parseDouble(txtAmount.getText().toString());
        itemInfo.AmountWithTax = Utility.parseDouble(txtAmountWithTax.getText().toString());
        itemInfo.Description1 = txtDescription1.getText().toString();
        itemInfo.HsnCode = masterInfo.HsnCode;
        itemInfo.DiscountValue = Utility.parseDouble(txtDiscountValue.getText().toString());
        itemInfo.DiscountAmount = Utility.parseDouble(txtDiscountAmount.getText().toString());
        itemInfo.MRPPrice = Utility.parseDouble(txtMRP.getText().toString());
        // An MRP of 0 or empty falls back to the item master's D2 value.
        if (itemInfo.MRPPrice == 0) {
            itemInfo.MRPPrice = masterInfo.D2;
        }
        // Only new items are appended. Edited items are already in the list.
        if (!isEdit) this.itemInfo.add(itemInfo);
        // Once an item is stored, the company can no longer be changed from this dropdown.
        ddlCompany.setEnabled(false);
        return true;
    }
    /**
     * Checks run in order and stop at the first failure, showing one message. The null checks must
     * precede the casts. Code 0 is the placeholder entry.
     */
    private boolean validateItem() {
        if (ddlItem.getSelectedItem() == null) { showMessageBox("Item is required.");return false; }
        if (((EMobileMasterFull) ddlItem.getSelectedItem()).Code == 0) { showMessageBox("Item is required.");return false; }
        if (ddlUnit.getSelectedItem() == null) { showMessageBox("Unit is required.");return false; }
        if (((EMobileMasterFull) ddlUnit.getSelectedItem()).Code == 0) { showMessageBox("Unit is required.");return false; }
        if (txtQuantity.getText().toString().isEmpty()) { showMessageBox("Quantity is required.");return false; }

        // Quantity must parse to a value above zero. Price is only checked for being non-empty, so
        // a price of 0 passes.
        if (Utility.parseDouble(txtQuantity.getText().toString()) <= 0) { showMessageBox("Quantity is required."); return false; }
        if (txtPrice.getText().toString().isEmpty()) { showMessageBox("Price is required.");return false; }
        return true;
    }
    private boolean validateTax() {
        if (ddlBillSundry.getSelectedItem() == null) { showMessageBox("Bill Sundry is required.");return false; }
        if (((EMobileMasterFull) ddlBillSundry.getSelectedItem()).Code == 0) { showMessageBox("Bill Sundry is required.");return false; }
        // A tax percent is demanded only for bill sundries whose I2 is nonzero. An amount is
        // always required.
        if (((EMobileMasterFull) ddlBillSundry.getSelectedItem()).I2 != 0) {
            if(txtTaxPercent.getText().toString().isEmpty()) { showMessageBox("Tax Percent is required.");return false; }
        }
        if (txtTaxAmount.getText().toString().isEmpty()) { showMessageBox("Bill Sundry Amount are required.");return false; }
        return true;
    }
}
