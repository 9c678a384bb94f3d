package activities;

import adapters.ParameterItemAdapter;
import adapters.PurchaseItemAdapter;
import adapters.PurchaseVoucherTaxAdapter;

import aloof.peddle.R;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobilePurchaseVoucher;
import business.MobileVoucherConfiguration;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import controls.ListViewEx;
import controls.SignatureView;
import entities.EMobileAccount;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemParameter;
import entities.EMobileItemTax;
import entities.EMobileMasterFull;
import entities.EMobilePurchaseVoucher;
import entities.EMobileVoucherConfiguration;
import entities.EMobileVoucherTax;
import java.util.List;

import utilities.BTPrintWrapper;
import utilities.LogHelper;
import utilities.Utility;

/**
 * Edit screen for an existing purchase voucher. The dropdown listeners cascade: company drives
 * series, parties and godowns, item group drives items, item drives units, and unit drives the
 * default price.
 */
public class EditPurchaseVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    EMobileCompanyFull companyInfo;
    List<EMobileAccount> accInfo;
    List<EMobileItem> itemInfo;
    List<EMobileVoucherTax> taxInfo;
    int amountDecimals;

    DropDownListEx ddlParameter1;
    DropDownListEx ddlParameter2;
    DropDownListEx ddlParameter3;
    TextView lblParameter1;
    TextView lblParameter2;
    TextView lblParameter3;
    EditText txtParameter1;
    EditText txtParameter2;
    EditText txtParameter3;

    ImageView btnOK;
    TextView lblCount;
    ImageView btnAddParameter;
    EditText txtParameterQuantity;
    List<EMobileItemParameter> parameterList;
    ListView lstParameters;
    ParameterItemAdapter parameterAdapter;
    TextView lblParameter;

    CheckBox chkIgnoreSignature;
    SignatureView svSignature;
    TextView lblClearSignature;
    boolean signLocChangesSaved;

    // ITEM TAX DETAIL
    DropDownListEx ddlPurchaseType;
    RelativeLayout pnlPurchaseType;
    TextView lblTaxDetail;
    TextView lblTaxPercent;
    EditText txtTaxPercent;
    TextView lblCessRate;
    EditText txtCessRate;
    TextView lblCessAmount;
    EditText txtCessAmount;
    TextView lblCGSTRate;
    EditText txtCGSTRate;
    TextView lblCGSTAmount;
    EditText txtCGSTAmount;
    TextView lblIGSTRate;
    EditText txtIGSTRate;
    TextView lblIGSTAmount;
    EditText txtIGSTAmount;
    TextView lblSGSTRate;
    EditText txtSGSTRate;
    TextView lblSGSTAmount;
    EditText txtSGSTAmount;
    EMobileItemTax itemTaxDetail;

    // PRICE DETAIL
    TextView lblMRP;
    EditText txtMRP;
    TextView lblEffectivePrice;
    TextView txtEffectivePrice;

    // DISCOUNT DETAIL
    TextView lblDiscountValue;
    EditText txtDiscountValue;
    TextView lblDiscountAmount;
    EditText txtDiscountAmount;

    // GODOWN
    DropDownListEx ddlGodown;
    RelativeLayout pnlGodown;

    // BILL SUNDRY
    DropDownListEx ddlBillSundry;
    TextView lblBillSundryPurchaseAccount;
    DropDownListEx ddlBillSundryPurchaseAccount;
    TextView lblBillSundryParty;
    DropDownListEx ddlBillSundryPartyAccount;
    EditText txtTaxAmount;
    EditText txtTaxNarration;
    ImageView btnAddTax;

    // COMMON
    DateTimePickerEx dtpDate;
    DropDownListEx ddlParty;
    DropDownListEx ddlSeries;
    EditTextEx txtNumber;
    DropDownListEx ddlCompany;

    DropDownListEx ddlItemGroup;
    DropDownListEx ddlItem;
    DropDownListEx ddlUnit;
    TextView lblStock;
    EditText txtQuantity;
    EditText txtPrice;
    EditText txtAmount;
    TextView lblItemMrp;

    TextView lblAmountWithTax;
    EditText txtAmountWithTax;
    ImageView btnAdd;
    ListViewEx lstItems;
    PurchaseItemAdapter adapter;

    TextView itemTotal;
    TextView taxTotal;
    TextView lblGrandTotal;
    EditText txtNarration;
    EditText txtDescription1;
    TextView lblOutstanding;

    TabHost tabHost;
    ListViewEx lstTaxes;
    PurchaseVoucherTaxAdapter taxAdapter;

    BTPrintWrapper mBTWrapper;

    MobilePurchaseVoucher bal;
    EMobilePurchaseVoucher voucherInfo;

    boolean firstTimeEdit;
    double purchasePrice;
    SparseBooleanArray selected;

    boolean IsSyncedOnline = false;

    /**
     * Checking stamps the "ignored" image onto the pad and locks it. Unchecking clears the pad
     * rather than restoring an earlier signature.
     */
    CompoundButton.OnCheckedChangeListener chkIgnoreSignCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean blnChecked) {

            if (blnChecked) {
                svSignature.setSignature(R.drawable.ignored);
                svSignature.setEnabled(false);
                lblClearSignature.setEnabled(false);
            } else {
                svSignature.clearSignature();
                svSignature.setEnabled(true);
                lblClearSignature.setEnabled(true);
            }
        }
    };

    View.OnClickListener lblClearSignClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            try {
                svSignature.clearSignature();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    /**
     * Changing the company reloads every company-dependent list. With no company, the lists are
     * loaded for id 0 and both optional panels are hidden.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                if (company != null) {
                    loadSeries(cache.getUserId(), company.SID);
                    loadDate(cache.getUserId(), company.SID);
                    loadNumber(cache.getUserId(), company.SID);
                    loadParties(cache.getUserId(), company.SID);

                    loadPurchaseTypes(cache.getUserId(), company.SID);
                    loadGodowns(cache.getUserId(), company.SID);

                    // IF TAX APPLICABLE FOR SELECTED COMPANY, SHOW PURCHASE TYPE PANEL ELSE HIDE
                    if (company.TaxApplicable == true) {
                        pnlPurchaseType.setVisibility(View.VISIBLE);
                    } else {
                        pnlPurchaseType.setVisibility(View.GONE);
                    }

                    // IF MULTI GODOWN FOR SELECTED COMPANY, SHOW GODOWN PANEL ELSE HIDE
                    if (company.MultiGodown == true) {
                        pnlGodown.setVisibility(View.VISIBLE);
                    } else {
                        pnlGodown.setVisibility(View.GONE);
                    }

                    // amountDecimals only changes when a company is selected. With no company it
                    // keeps the value from the previous selection.
                    amountDecimals = company.AmountDecimals;
                } else {
                    loadSeries(cache.getUserId(), 0);
                    loadDate(cache.getUserId(), 0);
                    loadNumber(cache.getUserId(), 0);
                    loadParties(cache.getUserId(), 0);

                    loadPurchaseTypes(cache.getUserId(), 0);
                    loadGodowns(cache.getUserId(), 0);

                    pnlPurchaseType.setVisibility(View.GONE);
                    pnlGodown.setVisibility(View.GONE);
                }
                // Every company change rewrites the narration with the voucher's stored value, so
                // text typed before switching company is replaced.
                txtNarration.setText(voucherInfo.Narration);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    AdapterView.OnItemClickListener ddlPartyClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

            try {
                EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
                if (party != null) {
                    if (userPermissions.hasShowPartyOutstandingPermission(cache.getUserId())) {
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        // Falls back to companyInfo when nothing is selected, so the country code
                        // used for formatting still comes from a company.
                        if (company == null) company = companyInfo;

                        // A negative PD1 is shown as its positive amount with "Dr.", and zero or
                        // positive as "Cr.". For example, -250 with two decimals reads "250.00
                        // Dr." if roundOffDecimals pads to amountDecimals.
                        if (party.PD1 < 0) {
                            lblOutstanding.setText(Utility.roundOffDecimals(company.CountryCode,
                                    amountDecimals, party.PD1 * -1) + " Dr.");
                        } else {
                            lblOutstanding.setText(Utility.roundOffDecimals(company.CountryCode,
                                    amountDecimals, party.PD1) + " Cr.");
                        }
                    } else {
                        lblOutstanding.setText("");
                    }
                } else {
                    lblOutstanding.setText("");
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }

        }
    };

    /**
     * Changing the item group reloads the item list for the selected company, or for id 0 when
     * there is none.
     */
    AdapterView.OnItemClickListener ddlItemGroupClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                if (company != null) {
                    loadItems(cache.getUserId(), company.SID);
                } else {
                    loadItems(cache.getUserId(), 0);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    AdapterView.OnItemClickListener ddlItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company == null) company = companyInfo;
                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();

                // A company id of 0 stands for no company when loading units and the series
                // configuration.
                long connCompanyId = company == null ? 0 : company.SID;

                if (company != null && item != null) {
                    loadUnits(cache.getUserId(), connCompanyId, item.Code, company.PackagingUnit);

                    if (userPermissions.hasShowStockQuantityPermission(cache.getUserId())) {
                        lblStock.setText(Utility.roundOffDecimals(company.CountryCode,
                                amountDecimals, item.PD1));
                    } else {
                        // Without the stock-quantity permission, only the sign is revealed: a PD1
                        // of zero or less reads as out of stock.
                        if (item.PD1 > 0) {
                            lblStock.setText("In Stock");
                        } else {
                            lblStock.setText("Out of Stock");
                        }
                    }


                    // Both branches set the enabled state explicitly, so moving to another item
                    // never carries over the previous lock.
                    if (userPermissions.hasStopPriceEditingPermission(cache.getUserId())) {
                        txtPrice.setEnabled(false);
                        txtEffectivePrice.setEnabled(false);
                        txtAmount.setEnabled(false);
                    } else {
                        txtPrice.setEnabled(true);
                        txtEffectivePrice.setEnabled(true);
                        txtAmount.setEnabled(true);
                    }

                    // The parameter label appears only when the item's group has parameters and
                    // the item's own B25 flag is set.
                    if (isParameterExists(cache.getUserId(), company.SID, item.Group) == true && item.B25 == true)
                        lblParameter.setVisibility(View.VISIBLE);
                    else
                        lblParameter.setVisibility(View.GONE);
                } else {
                    // With no item selected, units are loaded for item code 0, and the stock and
                    // parameter displays are reset.
                    loadUnits(cache.getUserId(), connCompanyId, 0, company.PackagingUnit);
                    lblStock.setText("");

                    lblParameter.setVisibility(View.GONE);
                }

                if (company != null && series != null) {
                    EMobileVoucherConfiguration voucherConfiguration = new MobileVoucherConfiguration(getBaseContext())
                            .getSeriesConfiguration(cache.getUserId(), connCompanyId, series.Code);
                    // These discount and effective-price fields are only ever made visible here. A
                    // series whose B3 is false leaves them as they were.
                    if (voucherConfiguration.B3 == true) {
                        lblDiscountValue.setVisibility(View.VISIBLE);
                        txtDiscountValue.setVisibility(View.VISIBLE);
                        lblDiscountAmount.setVisibility(View.VISIBLE);
                        txtDiscountAmount.setVisibility(View.VISIBLE);
                        lblEffectivePrice.setVisibility(View.VISIBLE);
                        txtEffectivePrice.setVisibility(View.VISIBLE);
                    }

                    // The MRP field is filled from the item's D2 only when an item is selected.
                    // Otherwise it keeps its current text.
                    if (voucherConfiguration.B61 == true) {
                        lblMRP.setVisibility(View.VISIBLE);
                        txtMRP.setVisibility(View.VISIBLE);
                        if (item != null)
                            txtMRP.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.D2));
                    }
                }

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    AdapterView.OnItemClickListener ddlUnitClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company == null) company = companyInfo;
                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull unit = (EMobileMasterFull) ddlUnit.getSelectedItem();

                if (company != null && item != null && unit != null) {
                    // the default price depends on the position of the selected unit
                    if (arg2 == 0)
                    {
                        txtPrice.setText("");
                        lblItemMrp.setText("");
                    } else if (arg2 == 1)
                    {
                        // With the stop-price-defaulting permission, txtPrice keeps whatever text
                        // it already had, and that text still feeds purchasePrice below.
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            // Versions "16" and "17" price through I7 and D21; every other version
                            // uses B20 and D3. For example, in version 16 with I7 = 1, D21 = 5 and
                            // D1 = 12, the first unit defaults to 60.
                            if (("16".equals(company.Version) || "17".equals(company.Version))) {
                                if (item.I7 == 1)
                                    txtPrice.setText(String.valueOf(item.D21 * item.D1));
                                else
                                    txtPrice.setText(String.valueOf(item.D3));
                            } else {
                                if (item.B20 == true)
                                    txtPrice.setText(String.valueOf(item.D3 * item.D1));
                                else
                                    txtPrice.setText(String.valueOf(item.D3));
                            }
                        }
                    } else if (arg2 == 2)
                    {
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            if (("16".equals(company.Version) || "17".equals(company.Version))) {
                                if (item.I7 == 0)
                                    txtPrice.setText(String.valueOf(item.D3 / item.D1));
                                else
                                    txtPrice.setText(String.valueOf(item.D21));
                            } else {
                                if (item.B20 == false)
                                    txtPrice.setText(String.valueOf(item.D3 / item.D1));
                                else
                                    txtPrice.setText(String.valueOf(item.D3));
                            }
                        }
                    } else {
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            if (("16".equals(company.Version) || "17".equals(company.Version))) {
                                // Positions above 2 only get a default price in versions 16 and 17
                                // with packaging units. In every other case the previous price
                                // text is left unchanged.
                                if (company.PackagingUnit == true)
                                    txtPrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.D25));
                            }
                        }
                    }

                    // This runs after the defaulting so that purchasePrice and the effective price
                    // both reflect the final text in txtPrice, whether it was defaulted, kept or
                    // cleared.
                    purchasePrice = Utility.parseDouble(txtPrice.getText().toString());
                    txtEffectivePrice.setText(txtPrice.getText().toString());


                    // Without the MRP permission the label is not touched here, so it keeps its
                    // earlier value unless position 0 cleared it.
                    if (userPermissions.hasShowItemMRPPermission(cache.getUserId()))
                        lblItemMrp.setText(String.valueOf(item.D2));
                } else {
                    txtPrice.setText("");
                    lblItemMrp.setText("");
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

}
