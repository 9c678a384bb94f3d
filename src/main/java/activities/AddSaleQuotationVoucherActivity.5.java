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
import entities.EMobileSaleQuotationVoucher;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import utilities.Utility;

public class AddSaleQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    //region Controls
    DateTimePickerEx dtpDate;
    TextView lblParameter;
    TextView lblTaxDetail;

    DropDownListEx ddlCompany;
    DropDownListEx ddlSeries;
    EditTextEx txtNumber;
    DropDownListEx ddlParty;
    DropDownListEx ddlSaleType;
    DropDownListEx ddlGodown;
    EditText txtNarration;

    DropDownListEx ddlItem;
    DropDownListEx ddlUnit;
    EditText txtQuantity;
    EditText txtPrice;
    TextView txtEffectivePrice;
    EditText txtMRP;
    EditText txtDiscountValue;
    EditText txtAmount;
    EditText txtDiscountAmount;
    EditText txtAmountWithTax;
    EditText txtDescription1;

    DropDownListEx ddlBillSundry;
    EditText txtTaxPercent;
    EditText txtTaxAmount;
    DropDownListEx ddlBillSundrySaleAccount;
    DropDownListEx ddlBillSundryPartyAccount;
    //endregion

    //region Variables
    List<EMobileItem> itemInfo;
    EMobileSaleQuotationVoucher voucherInfo;
    //endregion

    private boolean isParameterExists(long series, long item, long account) throws Exception {
        MobileParameter objData = null;
        try {
            objData = new MobileParameter(this);
            return objData.isParameterExists(series, item, account);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (objData != null)
                objData.destroy();
        }
    }

    private List<EMobileParameter> loadParameters(long series, long item, long account) throws Exception {
        MobileParameter objData = null;
        try {
            objData = new MobileParameter(this);
            return objData.listParameter(series, item, account);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (objData != null)
                objData.destroy();
        }
    }

    private void loadBillSundry(long type, long account) throws Exception {
        MobileMasterFull objData = null;
        try {
            objData = new MobileMasterFull(this);
            List<EMobileMasterFull> lstData = objData.listBillSundry(type, account);

            if (lstData == null)
                lstData = new ArrayList<>();

            // Index 0 always holds a default placeholder, even for an empty or null list;
            // validation rejects its code 0.
            lstData.add(0, getDefaultMasterDataObject());

            ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(AddSaleQuotationVoucherActivity.this, R.layout.gen_spinner_item, lstData, "Alias");
            ddlBillSundry.setAdapter(adapter, lstData);

            // A size of 2 means the placeholder plus exactly one bill sundry, which is then
            // preselected.
            if (lstData.size() == 2)
                ddlBillSundry.setSelectedItem(1);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (objData != null)
                objData.destroy();
        }
    }

    private void loadBillSundryParty(long type, long account) throws Exception {
        MobileMasterFull objData = null;
        try {
            objData = new MobileMasterFull(this);
            List<EMobileMasterFull> lstData = objData.listNonPartyAccounts(type, account);

            if (lstData == null)
                lstData = new ArrayList<>();

            lstData.add(0, getDefaultMasterDataObject());

            ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(AddSaleQuotationVoucherActivity.this, R.layout.gen_spinner_item, lstData, "Alias");
            ddlBillSundrySaleAccount.setAdapter(adapter, lstData);
            // Both account dropdowns share one adapter and list.
            ddlBillSundryPartyAccount.setAdapter(adapter, lstData);

            // When exactly one account exists it is preselected in both dropdowns.
            if (lstData.size() == 2) {
                ddlBillSundrySaleAccount.setSelectedItem(1);
                ddlBillSundryPartyAccount.setSelectedItem(1);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (objData != null)
                objData.destroy();
        }
    }

    //region Methods
    private void preserveHeader() throws ParseException {
        EMobileCompanyFull oSelectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // With no company selected the header is left untouched, series and party included.
        if (oSelectedCompany == null)
            return;

        voucherInfo.CompanyID = oSelectedCompany.SID;
        voucherInfo.CompanyName = oSelectedCompany.Name;
        voucherInfo.CompanyPrintName = oSelectedCompany.Print;
        // The company preference is global, while series, sale type and godown preferences are
        // stored per company SID.
        super.setPreference("SaleQuotationCompany", String.valueOf(oSelectedCompany.SID));

        EMobileMasterFull oSelectedSeries = (EMobileMasterFull) ddlSeries.getSelectedItem();
        if (oSelectedSeries != null) {
            voucherInfo.SeriesCode = oSelectedSeries.Code;
            super.setPreference(oSelectedCompany.SID, "SaleQuotationSeries", String.valueOf(oSelectedSeries.Code));
        } else
            voucherInfo.SeriesCode = 0;

        voucherInfo.DateString = dtpDate.getDateString();
        voucherInfo.Number = txtNumber.getText().toString();

        EMobileMasterFull oSelectedParty = (EMobileMasterFull) ddlParty.getSelectedItem();
        if (oSelectedParty != null) {
            voucherInfo.PartyCode = oSelectedParty.Code;
            voucherInfo.PartyName = oSelectedParty.Name;
            voucherInfo.PartyStateCode = oSelectedParty.PL1;
            voucherInfo.PartyPrint = oSelectedParty.Print;
        } else {
            voucherInfo.PartyCode = 0;
            voucherInfo.PartyName = "";
            voucherInfo.PartyPrint = "";
        }

        EMobileMasterFull oSelectedSaleType = (EMobileMasterFull) ddlSaleType.getSelectedItem();
        // Sale type is kept only for companies with tax applicable; otherwise the code is 0 and
        // TaxationType and RegionType stay as they were.
        if (oSelectedSaleType != null && oSelectedCompany.TaxApplicable) {
            voucherInfo.SaleTypeCode = oSelectedSaleType.Code;
            voucherInfo.TaxationType = (byte) (oSelectedSaleType.B3 ? 1 : 0);
            // Any nonzero I1 maps to region type 1.
            voucherInfo.RegionType = (byte) (oSelectedSaleType.I1 == 0 ? 0 : 1);
            super.setPreference(oSelectedCompany.SID, "SaleQuotationSaleType", String.valueOf(oSelectedSaleType.Code));
        } else
            voucherInfo.SaleTypeCode = 0;

        EMobileMasterFull oSelectedGodown = (EMobileMasterFull) ddlGodown.getSelectedItem();
        // A godown is recorded only when the company uses multiple godowns.
        if (oSelectedGodown != null && oSelectedCompany.MultiGodown) {
            voucherInfo.GodownCode = oSelectedGodown.Code;
            super.setPreference(oSelectedCompany.SID, "SaleQuotationGodown", String.valueOf(oSelectedGodown.Code));
        } else
            voucherInfo.GodownCode = 0;

        // SaleAmount is rebuilt from zero as the sum of item Amount, without tax.
        voucherInfo.SaleAmount = 0;
        for (EMobileItem oItem : itemInfo)
            voucherInfo.SaleAmount += oItem.Amount;

        voucherInfo.Narration = txtNarration.getText().toString();
    }

    private boolean preserveItem() throws ParseException {
        if (!validateItem())
            return false;

        EMobileMasterFull oSelectedItem = (EMobileMasterFull) ddlItem.getSelectedItem();
        if (oSelectedItem == null)
            return false;

        boolean bEditItem = false;
        // The item dropdown's tag holds the EMobileItem being edited. In that case the existing
        // entry is updated in place and not appended again.
        if (ddlItem.getTag() != null && ddlItem.getTag() instanceof EMobileItem)
            bEditItem = true;

        EMobileItem objItem;
        if (bEditItem) {
            int iIndex = itemInfo.indexOf(ddlItem.getTag());
            objItem = itemInfo.get(iIndex);
        } else {
            objItem = new EMobileItem();

            // Serial numbers start at 1 and come from the list size before this item is added.
            objItem.SerialNo = itemInfo.size() + 1;
            objItem.Code = oSelectedItem.Code;
            objItem.ItemName = oSelectedItem.Name;
            objItem.ItemPrintName = oSelectedItem.Print;

            objItem.ConversionFactor = oSelectedItem.D1;
            objItem.PkgConversionFactor = oSelectedItem.D24;
        }

        EMobileMasterFull oSelectedUnit = (EMobileMasterFull) ddlUnit.getSelectedItem();

        // The unit list holds a placeholder at index 0, the base unit at 1, the alternate unit at
        // 2 when the item has one, then the package unit. UnitType records the choice: 0 base, 1
        // alternate, 2 package.
        if (oSelectedUnit.Code == oSelectedItem.CM1) {
            // Selected Unit is Base Unit
            boolean bHasAltUnit = ddlUnit.getCount() > 2;

            objItem.Unit = oSelectedUnit.Code;
            objItem.UnitName = oSelectedUnit.Name;

            if (bHasAltUnit) {
                EMobileMasterFull oAltUnit = (EMobileMasterFull) ddlUnit.getItem(2);

                objItem.AltUnit = oAltUnit.Code;
                objItem.AltUnitName = oAltUnit.Name;
            } else {
                objItem.AltUnit = objItem.Unit;
                objItem.AltUnitName = objItem.UnitName;
            }

            objItem.UnitType = 0;

            objItem.Quantity = Utility.parseDouble(txtQuantity.getText().toString());
            if (bHasAltUnit)
                objItem.AltQuantity = objItem.Quantity * objItem.ConversionFactor;
            else
                objItem.AltQuantity = objItem.Quantity;

            objItem.ListPrice = Utility.parseDouble(txtPrice.getText().toString());

            objItem.Price = Utility.parseDouble(txtEffectivePrice.getText().toString());
            if (bHasAltUnit)
                objItem.AltPrice = objItem.Price / objItem.ConversionFactor;
            else
                objItem.AltPrice = objItem.Price;

            // Each parameter row takes the item's conversion factor and price, and its Amount is
            // its own Quantity times Price.
            if (lblParameter.getTag() != null) {
                List<EMobileItemParameter> lstData = (List<EMobileItemParameter>) lblParameter.getTag();

                for (EMobileItemParameter objParameter : lstData) {
                    objParameter.ConversionFactor = objItem.ConversionFactor;
                    objParameter.Quantity = objParameter.QuantityEntered;
                    if (bHasAltUnit)
                        objParameter.AltQuantity = objParameter.Quantity * objParameter.ConversionFactor;
                    else
                        objParameter.AltQuantity = objParameter.Quantity;
                    objParameter.Price = objItem.Price;
                    if (bHasAltUnit)
                        objParameter.AltPrice = objParameter.Price / objParameter.ConversionFactor;
                    else
                        objParameter.AltPrice = objParameter.Price;
                    objParameter.Amount = objParameter.Quantity * objParameter.Price;
                }

                objItem.Parameters = lstData;
            }
        } else if (oSelectedUnit.Code == oSelectedItem.CM2) {
            // Selected Unit is Alternate Unit
            EMobileMasterFull oBaseUnit = (EMobileMasterFull) ddlUnit.getItem(1);

            objItem.AltUnit = oSelectedUnit.Code;
            objItem.AltUnitName = oSelectedUnit.Name;

            objItem.Unit = oBaseUnit.Code;
            objItem.UnitName = oBaseUnit.Name;

            objItem.UnitType = 1;

            objItem.AltQuantity = Utility.parseDouble(txtQuantity.getText().toString());
            // An entry in the alternate unit converts back to base, e.g. AltQuantity 24 with
            // ConversionFactor 12 gives Quantity 2.
            objItem.Quantity = objItem.AltQuantity / objItem.ConversionFactor;

            objItem.AltPrice = Utility.parseDouble(txtEffectivePrice.getText().toString());
            objItem.Price = objItem.AltPrice;

            objItem.ListPrice = Utility.parseDouble(txtPrice.getText().toString());

            if (lblParameter.getTag() != null) {
                List<EMobileItemParameter> lstData = (List<EMobileItemParameter>) lblParameter.getTag();

                for (EMobileItemParameter objParameter : lstData) {
                    objParameter.ConversionFactor = objItem.ConversionFactor;
                    objParameter.AltQuantity = objParameter.QuantityEntered;
                    objParameter.Quantity = objParameter.AltQuantity / objParameter.ConversionFactor;
                    objParameter.AltPrice = objItem.AltPrice;
                    objParameter.Price = objParameter.AltPrice;
                    objParameter.Amount = objParameter.Quantity * objParameter.Price;
                }

                objItem.Parameters = lstData;
            }
        } else {
            // Selected Unit is Package Unit
            EMobileMasterFull oBaseUnit = (EMobileMasterFull) ddlUnit.getItem(1);
            boolean bHasAltUnit = ddlUnit.getCount() > 2;

            objItem.PkgQuantity = Utility.parseDouble(txtQuantity.getText().toString());
            // Package quantity converts to base quantity through PkgConversionFactor, e.g. 2
            // packages with a factor of 10 give Quantity 20.
            objItem.Quantity = objItem.PkgQuantity * objItem.PkgConversionFactor;

            if (bHasAltUnit) {
                objItem.AltQuantity = objItem.Quantity * objItem.ConversionFactor;
                objItem.AltUnitName = ((EMobileMasterFull) ddlUnit.getItem(2)).Name;
                // The package entry follows the base unit and, when present, the alternate unit,
                // so it sits at index 3 with an alternate unit and at 2 without; its name becomes
                // the package unit name.
                oSelectedUnit = (EMobileMasterFull) ddlUnit.getItem(3);
            } else {
                objItem.AltQuantity = objItem.Quantity;
                oSelectedUnit = (EMobileMasterFull) ddlUnit.getItem(2);
            }

            objItem.Unit = oSelectedItem.CM1;
            objItem.UnitName = oBaseUnit.Name;
            objItem.AltUnit = oSelectedItem.CM2;

            objItem.PkgUnit = oSelectedItem.CM10;
            objItem.PkgUnitName = oSelectedUnit.Name;

            objItem.PkgPrice = Utility.parseDouble(txtEffectivePrice.getText().toString());
            // Package price converts back to a base-unit price, e.g. PkgPrice 500 with a factor of
            // 10 gives Price 50.
            objItem.Price = objItem.PkgPrice / objItem.PkgConversionFactor;

            objItem.ListPrice = Utility.parseDouble(txtPrice.getText().toString());

            if (bHasAltUnit)
                objItem.AltPrice = objItem.Price / objItem.ConversionFactor;
            else
                objItem.AltPrice = objItem.Price;

            objItem.UnitType = 2;

            if (lblParameter.getTag() != null) {
                List<EMobileItemParameter> lstData = (List<EMobileItemParameter>) lblParameter.getTag();

                for (EMobileItemParameter objParameter : lstData) {
                    objParameter.ConversionFactor = objItem.PkgConversionFactor;
                    objParameter.Quantity = objParameter.Quantity;
                    if (bHasAltUnit)
                        objParameter.AltQuantity = objParameter.Quantity * objParameter.ConversionFactor;
                    else
                        objParameter.AltQuantity = objParameter.Quantity;
                    objParameter.Price = objItem.PkgPrice;
                    if (bHasAltUnit)
                        objParameter.AltPrice = objParameter.Price / objParameter.ConversionFactor;
                    else
                        objParameter.AltPrice = objParameter.Price;
                    objParameter.Amount = objParameter.Quantity * objParameter.Price;
                }

                objItem.Parameters = lstData;
            }
        }

        // Tax is never left null; without tax details an empty EMobileItemTax is stored.
        if (lblTaxDetail.getTag() != null)
            objItem.Tax = (EMobileItemTax) lblTaxDetail.getTag();
        else
            objItem.Tax = new EMobileItemTax();

        // Amount and AmountWithTax are taken from the fields as displayed and are not recomputed
        // here.
        objItem.Amount = Utility.parseDouble(txtAmount.getText().toString());
        objItem.AmountWithTax = Utility.parseDouble(txtAmountWithTax.getText().toString());
        objItem.Description1 = txtDescription1.getText().toString();

        objItem.HsnCode = oSelectedItem.HsnCode;

        objItem.DiscountValue = Utility.parseDouble(txtDiscountValue.getText().toString());
        objItem.DiscountAmount = Utility.parseDouble(txtDiscountAmount.getText().toString());

        objItem.MRPPrice = Utility.parseDouble(txtMRP.getText().toString());
        // An MRP of 0, which includes an empty field, falls back to the item master's D2.
        if (objItem.MRPPrice == 0)
            objItem.MRPPrice = oSelectedItem.D2;

        if (!bEditItem)
            itemInfo.add(objItem);

        // Company selection is disabled once an item has been preserved.
        ddlCompany.setEnabled(false);

        return true;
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
        } else if (userPermissions.hasStopBelowMinSalePricePermission(cache.getUserId())) {
            if (Utility.parseDouble(txtEffectivePrice.getText().toString()) < ((EMobileMasterFull) ddlItem.getSelectedItem()).D10) {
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
        } else if (((EMobileMasterFull) ddlBillSundry.getSelectedItem()).I2 != 0) {
            if (txtTaxPercent.getText().toString().isEmpty()) {
                showMessageBox("Tax Percent is required.");
                return false;
            }
        }

        // An amount is required for every bill sundry, whatever its type.
        if (txtTaxAmount.getText().toString().isEmpty()) {
            showMessageBox("Bill Sundry Amount are required.");
            return false;
        }

        return true;
    }
    //endregion
}
