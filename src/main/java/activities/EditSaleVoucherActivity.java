package activities;

import adapters.ParameterItemAdapter;
import adapters.SaleItemAdapter;
import adapters.SaleVoucherTaxAdapter;

import aloof.peddle.R;
import android.text.Editable;
import android.text.TextWatcher;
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
import business.MobileSaleVoucher;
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
import entities.EMobileSalesVoucher;
import entities.EMobileVoucherConfiguration;
import entities.EMobileVoucherTax;
import java.util.List;

import utilities.BTPrintWrapper;
import utilities.LogHelper;
import utilities.Utility;

/**
 * Screen for editing a sale voucher. Dropdown selections cascade: the company reloads series,
 * date, number, parties, sale types and godowns; the item group reloads items; the item reloads
 * units; the unit defaults the price. Every handler logs and shows any exception rather than
 * letting it escape.
 */
public class EditSaleVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
    SaleItemAdapter adapter;
    EditTextEx txtNumber;
    DateTimePickerEx dtpDate;
    EditText txtNarration;
    EMobileSalesVoucher voucherInfo;
    MobileSaleVoucher bal;
    EditText txtDescription1;
    EditText txtQuantity;
    EditText txtPrice;
    EditText txtAmount;
    EditText txtMRP;
    TextView txtEffectivePrice;
    EditText txtDiscountValue;
    EditText txtDiscountAmount;
    TextView taxTotal;
    TextView itemTotal;
    TextView lblGrandTotal;
    TextView lblOutstanding;
    TextView lblStock;
    TextView lblAmountWithTax;
    TextView lblParameter;
    TextView lblParameter1;
    TextView lblParameter2;
    TextView lblParameter3;
    TextView lblItemMrp;
    TextView lblMRP;
    TextView lblEffectivePrice;
    TextView lblDiscountValue;
    TextView lblDiscountAmount;
    TextView lblTaxDetail;
    EditText txtTaxPercent;
    EditText txtTaxAmount;
    EditText txtTaxNarration;
    DropDownListEx ddlParameter1;
    DropDownListEx ddlParameter2;
    DropDownListEx ddlParameter3;
    DropDownListEx ddlItemGroup;
    DropDownListEx ddlItem;
    DropDownListEx ddlUnit;
    ImageView btnAdd;
    ImageView btnOK;
    ImageView btnAddParameter;
    ListViewEx lstItems;
    ListViewEx lstTaxes;
    TabHost tabHost;
    DropDownListEx ddlCompany;
    DropDownListEx ddlSeries;
    DropDownListEx ddlParty;
    DropDownListEx ddlSaleType;
    DropDownListEx ddlGodown;
    EditText txtParameterQuantity;
    EditText txtParameter1;
    EditText txtParameter2;
    EditText txtParameter3;
    EditText txtAmountWithTax;
    ImageView btnAddTax;
    TextView lblCount;
    EditText txtIGSTAmount, txtIGSTRate, txtSGSTRate, txtSGSTAmount, txtCGSTAmount, txtCGSTRate, txtCessAmount, txtCessRate;
    TextView lblIGSTRate, lblIGSTAmount, lblSGSTRate, lblSGSTAmount, lblCGSTRate, lblCGSTAmount, lblCessRate, lblCessAmount;
    boolean firstTimeEdit;
    /**
     * Price as it stood right after the last unit selection, parsed from the price field.
     */
    double salePrice;
    ListView lstParameters;
    SparseBooleanArray selected;
    /**
     * Set only when a company is selected, so clearing the company keeps the previous precision.
     */
    int amountDecimals;
    ParameterItemAdapter parameterAdapter;
    SaleVoucherTaxAdapter taxAdapter;
    EMobileItemTax itemTaxDetail;
    EMobileCompanyFull companyInfo;
    RelativeLayout pnlSaleType;
    RelativeLayout pnlGodown;
    TextView lblBillSundrySaleAccount, lblBillSundryParty;
    DropDownListEx ddlBillSundry;
    DropDownListEx ddlBillSundrySaleAccount;
    DropDownListEx ddlBillSundryPartyAccount;
    TextView lblTaxPercent;
    List<EMobileVoucherTax> taxInfo;
    List<EMobileAccount> accInfo;
    CheckBox chkIgnoreSignature;
    TextView lblClearSignature;
    SignatureView svSignature;

    boolean signLocChangesSaved;
    boolean IsSyncedOnline = false;

    List<EMobileItem> itemInfo;
    List<EMobileItemParameter> parameterList;
    BTPrintWrapper mBTWrapper;

    /**
     * Checking shows the "ignored" image in place of a signature and locks the pad. Unchecking
     * clears that image so it can't remain as if it were a drawn signature.
     */
    CompoundButton.OnCheckedChangeListener chkIgnoreSignCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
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
        public void onClick(View v) {
            try {
                svSignature.clearSignature();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Company id 0 is passed to every loader when no company is selected.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull obj = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (obj != null) {
                    loadSeries(cache.getUserId(), obj.SID);
                    loadDate(cache.getUserId(), obj.SID);
                    loadNumber(cache.getUserId(), obj.SID);
                    loadParties(cache.getUserId(), obj.SID);
                    loadSaleTypes(cache.getUserId(), obj.SID);
                    loadGodowns(cache.getUserId(), obj.SID);

                    if (obj.TaxApplicable)
                        pnlSaleType.setVisibility(View.VISIBLE);
                    else
                        pnlSaleType.setVisibility(View.GONE);

                    if (obj.MultiGodown)
                        pnlGodown.setVisibility(View.VISIBLE);
                    else
                        pnlGodown.setVisibility(View.GONE);

                    amountDecimals = obj.AmountDecimals;
                } else {
                    loadSeries(cache.getUserId(), 0);
                    loadDate(cache.getUserId(), 0);
                    loadNumber(cache.getUserId(), 0);
                    loadParties(cache.getUserId(), 0);
                    loadSaleTypes(cache.getUserId(), 0);
                    loadGodowns(cache.getUserId(), 0);

                    pnlSaleType.setVisibility(View.GONE);
                    pnlGodown.setVisibility(View.GONE);
                }

                // The dependent lists have just been reloaded, so the narration is restored from
                // the voucher being edited.
                txtNarration.setText(voucherInfo.Narration);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    AdapterView.OnItemClickListener ddlPartyClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileMasterFull obj = (EMobileMasterFull) ddlParty.getSelectedItem();
                if (obj != null) {
                    if (userPermissions.hasShowPartyOutstandingPermission(cache.getUserId())) {
                        EMobileCompanyFull cmObj = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        // Falls back to the activity's company when the dropdown has nothing
                        // selected.
                        if (cmObj == null)
                            cmObj = companyInfo;

                        // A negative balance is shown as a positive debit, e.g. -1500 gives "1500
                        // Dr." (with the company's rounding). Zero or positive shows as credit.
                        if (obj.PD1 < 0)
                            lblOutstanding.setText(Utility.roundOffDecimals(cmObj.CountryCode, amountDecimals, obj.PD1 * -1) + " Dr.");
                        else
                            lblOutstanding.setText(Utility.roundOffDecimals(cmObj.CountryCode, amountDecimals, obj.PD1) + " Cr.");
                    } else {
                        // Without the permission the outstanding label is blanked rather than left
                        // showing a previous party's balance.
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

    AdapterView.OnItemClickListener ddlItemGroupClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull cmObj = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (cmObj != null) {
                    loadItems(cache.getUserId(), cmObj.SID);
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
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull cmObj = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (cmObj == null)
                    cmObj = companyInfo;

                EMobileMasterFull productObj = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull seriesObj = (EMobileMasterFull) ddlSeries.getSelectedItem();

                // 0 stands for "no company" in the loaders and the series configuration lookup.
                long DefaultCompany = 0;
                if (cmObj == null)
                    DefaultCompany = 0;
                else if (cmObj != null)
                    DefaultCompany = cmObj.SID;

                if (cmObj != null && productObj != null) {
                    loadUnits(cache.getUserId(), DefaultCompany, productObj.Code, cmObj.PackagingUnit);

                    // Users without the stock permission see only in or out of stock. A zero or
                    // negative stock counts as out of stock.
                    if (userPermissions.hasShowStockQuantityPermission(cache.getUserId()))
                        lblStock.setText(Utility.roundOffDecimals(cmObj.CountryCode, amountDecimals, productObj.PD1));
                    else if (productObj.PD1 > 0)
                        lblStock.setText("In Stock");
                    else
                        lblStock.setText("Out of Stock");

                    // Price, effective price and amount are locked or unlocked together on every
                    // item change.
                    if (userPermissions.hasStopPriceEditingPermission(cache.getUserId())) {
                        txtPrice.setEnabled(false);
                        txtEffectivePrice.setEnabled(false);
                        txtAmount.setEnabled(false);
                    } else {
                        txtPrice.setEnabled(true);
                        txtEffectivePrice.setEnabled(true);
                        txtAmount.setEnabled(true);
                    }

                    // The parameter label needs both a parameter defined for the item's group and
                    // the item's own B25 flag.
                    if (isParameterExists(cache.getUserId(), cmObj.SID, productObj.Group))
                        if (productObj.B25)
                            lblParameter.setVisibility(View.VISIBLE);
                        else
                            lblParameter.setVisibility(View.GONE);
                    else
                        lblParameter.setVisibility(View.GONE);

                } else {
                    loadUnits(cache.getUserId(), DefaultCompany, 0, cmObj.PackagingUnit);
                    lblStock.setText("");

                    lblParameter.setVisibility(View.GONE);
                }

                MobileVoucherConfiguration bl = new MobileVoucherConfiguration(getBaseContext());
                EMobileVoucherConfiguration infoVC = bl.getSeriesConfiguration(cache.getUserId(), DefaultCompany, seriesObj.Code);

                // These controls are only ever made visible here, never hidden, so once a series
                // enables them they stay shown for later selections.
                if (cmObj != null && seriesObj != null) {
                    if (infoVC.B3) {
                        lblDiscountValue.setVisibility(View.VISIBLE);
                        txtDiscountValue.setVisibility(View.VISIBLE);
                        lblDiscountAmount.setVisibility(View.VISIBLE);
                        txtDiscountAmount.setVisibility(View.VISIBLE);
                        lblEffectivePrice.setVisibility(View.VISIBLE);
                        txtEffectivePrice.setVisibility(View.VISIBLE);
                    }

                    if (infoVC.B61) {
                        lblMRP.setVisibility(View.VISIBLE);
                        txtMRP.setVisibility(View.VISIBLE);
                        if (productObj != null)
                            txtMRP.setText(Utility.roundOffDecimals(cmObj.CountryCode, amountDecimals, productObj.D2));
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    AdapterView.OnItemClickListener ddlUnitClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull cmObj = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (cmObj == null)
                    cmObj = companyInfo;

                EMobileMasterFull productObj = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull unitObj = (EMobileMasterFull) ddlUnit.getSelectedItem();

                if (cmObj != null && productObj != null && unitObj != null) {
                    // Position 0 clears the price. Positions 1 and 2 each get their own defaulting
                    // rule. Any later position only gets a price for versions "16"/"17" with
                    // packaging units on.
                    if (position == 0) {
                        txtPrice.setText("");
                        lblItemMrp.setText("");
                    } else {
                        if (position == 1) {
                            // When defaulting is stopped, the price field keeps whatever it
                            // already held.
                            if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                                // Versions "16" and "17" choose by I7; other versions choose by
                                // B20.
                                if ("16".equals(cmObj.Version) || "17".equals(cmObj.Version)) {
                                    if (productObj.I7 == 1)
                                        txtPrice.setText(String.valueOf(productObj.D21 * productObj.D1));
                                    else
                                        txtPrice.setText(String.valueOf(productObj.D3));
                                } else if (productObj.B20)
                                    txtPrice.setText(String.valueOf(productObj.D3 * productObj.D1));
                                else
                                    txtPrice.setText(String.valueOf(productObj.D3));
                            }
                        } else if (position == 2) {
                            if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                                if ("16".equals(cmObj.Version) || "17".equals(cmObj.Version)) {
                                    if (productObj.I7 == 0)
                                        txtPrice.setText(String.valueOf(productObj.D3 / productObj.D1));
                                    else
                                        txtPrice.setText(String.valueOf(productObj.D21));
                                } else if (!productObj.B20)
                                    txtPrice.setText(String.valueOf(productObj.D3 / productObj.D1));
                                else
                                    txtPrice.setText(String.valueOf(productObj.D3));
                            }
                        } else {
                            if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                                if (("16".equals(cmObj.Version) || "17".equals(cmObj.Version)) && cmObj.PackagingUnit) {
                                    txtPrice.setText(Utility.roundOffDecimals(cmObj.CountryCode, amountDecimals, productObj.D25));
                                }
                            }
                        }
                    }

                    // Read back from the field, so salePrice matches what the user sees, whether
                    // it was defaulted or left as it was.
                    salePrice = Utility.parseDouble(txtPrice.getText().toString());
                    // Effective price starts equal to the price. Any discount is applied
                    // elsewhere.
                    txtEffectivePrice.setText(txtPrice.getText().toString());
                    if (userPermissions.hasShowItemMRPPermission(cache.getUserId())) {
                        // Only set with the permission. Otherwise the MRP label keeps its previous
                        // text.
                        lblItemMrp.setText(String.valueOf(productObj.D2));
                    }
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

    TextWatcher txtAmountTextChangedListener = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1,
                                  int i2) {
            try {
                // The price watcher is detached so the price written below doesn't set off that
                // watcher's own handling. It is attached again at the end.
                txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
                double quantity = 0;

                String itemAmount = txtAmount.getText().toString();
                String itemQuantity = txtQuantity.getText().toString();

                double itemDiscount = Utility.parseDouble(txtDiscountAmount.getText().toString());
                double itemTotal = Utility.parseDouble(itemAmount);
                // A quantity that isn't numeric is taken as 0.
                if (Utility.isNumber(itemQuantity))
                    quantity = Utility.parseDouble(itemQuantity);

                // The price is derived before discount: entered amount 90 plus discount 10 over
                // quantity 4 gives price 25. The effective price is the amount alone over
                // quantity, 90 / 4 = 22.5.
                double amt = itemDiscount + itemTotal;

                txtPrice.setText(String.valueOf(amt / quantity));
                txtEffectivePrice.setText(String.valueOf(itemTotal / quantity));

                txtPrice.addTextChangedListener(txtPriceTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

}
