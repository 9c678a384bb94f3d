package activities;

import adapters.ParameterItemAdapter;
import adapters.SaleQuotationItemAdapter;
import adapters.SaleQuotationVoucherTaxAdapter;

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
import business.MobileSaleQuotationVoucher;
import business.MobileVoucherConfiguration;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import controls.ListViewEx;
import controls.SignatureView;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemParameter;
import entities.EMobileItemTax;
import entities.EMobileMasterFull;
import entities.EMobileSaleQuotationVoucher;
import entities.EMobileVoucherConfiguration;
import entities.EMobileVoucherTax;
import java.util.List;

import utilities.BTPrintWrapper;
import utilities.LogHelper;
import utilities.Utility;

/**
 * Activity for editing a sale quotation voucher across tabs. Each listener below logs any
 * exception and shows its message instead of letting it leave the UI callback.
 */
public class EditSaleQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener{

    TabHost tabHost;
    boolean firstTimeEdit;
    MobileSaleQuotationVoucher bal;
    EMobileCompanyFull companyInfo;
    EMobileSaleQuotationVoucher voucherInfo;
    List<EMobileItem> itemInfo;
    List<EMobileVoucherTax> taxInfo;
    SaleQuotationItemAdapter adapter;
    SaleQuotationVoucherTaxAdapter taxAdapter;
    ParameterItemAdapter parameterAdapter;
    List<EMobileItemParameter> parameterList;
    EMobileItemTax itemTaxDetail;
    double salePrice;
    /**
     * Decimal places used when rounding shown amounts, taken from the selected company.
     */
    int amountDecimals;
    boolean IsSyncedOnline = false;
    SparseBooleanArray selected;
    BTPrintWrapper mBTWrapper;
    boolean signLocChangesSaved;

    ImageView btnAdd;
    ImageView btnAddParameter;
    ImageView btnAddTax;
    ImageView btnOK;
    CheckBox chkIgnoreSignature;
    DropDownListEx ddlBillSundry;
    DropDownListEx ddlBillSundryPartyAccount;
    DropDownListEx ddlBillSundrySaleAccount;
    DropDownListEx ddlCompany;
    DropDownListEx ddlGodown;
    DropDownListEx ddlItem;
    DropDownListEx ddlItemGroup;
    DropDownListEx ddlParameter1;
    DropDownListEx ddlParameter2;
    DropDownListEx ddlParameter3;
    DropDownListEx ddlParty;
    DropDownListEx ddlSaleType;
    DropDownListEx ddlSeries;
    DropDownListEx ddlUnit;
    DateTimePickerEx dtpDate;
    TextView itemTotal;
    TextView lblAmountWithTax;
    TextView lblBillSundryParty;
    TextView lblBillSundrySaleAccount;
    TextView lblCGSTAmount;
    TextView lblCGSTRate;
    TextView lblCessAmount;
    TextView lblCessRate;
    TextView lblClearSignature;
    TextView lblCount;
    TextView lblDiscountAmount;
    TextView lblDiscountValue;
    TextView lblEffectivePrice;
    TextView lblGrandTotal;
    TextView lblIGSTAmount;
    TextView lblIGSTRate;
    TextView lblItemMrp;
    TextView lblMRP;
    TextView lblOutstanding;
    TextView lblParameter;
    TextView lblParameter1;
    TextView lblParameter2;
    TextView lblParameter3;
    TextView lblSGSTAmount;
    TextView lblSGSTRate;
    TextView lblStock;
    TextView lblTaxDetail;
    TextView lblTaxPercent;
    ListViewEx lstItems;
    ListView lstParameters;
    ListViewEx lstTaxes;
    RelativeLayout pnlGodown;
    RelativeLayout pnlSaleType;
    SignatureView svSignature;
    TextView taxTotal;
    EditText txtAmount;
    EditText txtAmountWithTax;
    EditText txtCGSTAmount;
    EditText txtCGSTRate;
    EditText txtCessAmount;
    EditText txtCessRate;
    EditText txtDescription1;
    EditText txtDiscountAmount;
    EditText txtDiscountValue;
    TextView txtEffectivePrice;
    EditText txtIGSTAmount;
    EditText txtIGSTRate;
    EditText txtMRP;
    EditText txtNarration;
    EditTextEx txtNumber;
    EditText txtParameter1;
    EditText txtParameter2;
    EditText txtParameter3;
    EditText txtParameterQuantity;
    EditText txtPrice;
    EditText txtQuantity;
    EditText txtSGSTAmount;
    EditText txtSGSTRate;
    EditText txtTaxAmount;
    EditText txtTaxNarration;
    EditText txtTaxPercent;

    View.OnClickListener btnAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                openItemPopup();
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    View.OnClickListener btnAddTaxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Taxes can only be added once the voucher has at least one item.
                if(itemInfo.size() > 0)
                    openTaxPopup();
                else
                    showMessageBox("Item is required.");
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    CompoundButton.OnCheckedChangeListener chkIgnoreSignCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // When checked, the pad shows the ignored image and can't be drawn on or cleared.
            // Unchecking clears that image so it isn't kept as the signature.
            if (isChecked) {
                svSignature.setSignature(R.drawable.ignored);
                svSignature.setEnabled(false);
                lblClearSignature.setEnabled(false);
            }
            else {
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
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company != null) {
                    loadSeries(cache.getUserId(), company.SID);
                    loadDate(cache.getUserId(), company.SID);
                    loadNumber(cache.getUserId(), company.SID);
                    loadParties(cache.getUserId(), company.SID);
                    loadSaleTypes(cache.getUserId(), company.SID);
                    loadGodowns(cache.getUserId(), company.SID);

                    if (company.TaxApplicable)
                        pnlSaleType.setVisibility(View.VISIBLE);
                    else
                        pnlSaleType.setVisibility(View.GONE);

                    if(company.MultiGodown)
                        pnlGodown.setVisibility(View.VISIBLE);
                    else
                        pnlGodown.setVisibility(View.GONE);

                    // This is only updated when a company is selected. With no company the
                    // previous decimal count stays in use.
                    amountDecimals = company.AmountDecimals;
                }
                else {
                    // With no company, every dependent list is reloaded for company id 0 and the
                    // sale type and godown panels are hidden.
                    loadSeries(cache.getUserId(), 0);
                    loadDate(cache.getUserId(), 0);
                    loadNumber(cache.getUserId(), 0);
                    loadParties(cache.getUserId(), 0);
                    loadSaleTypes(cache.getUserId(), 0);
                    loadGodowns(cache.getUserId(), 0);
                    pnlSaleType.setVisibility(View.GONE);
                    pnlGodown.setVisibility(View.GONE);
                }
                // The narration is put back from voucherInfo after the lists reload, whichever
                // company was picked.
                txtNarration.setText(voucherInfo.Narration);
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    AdapterView.OnItemClickListener ddlPartyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
                if (party != null) {
                    if(userPermissions.hasShowPartyOutstandingPermission(cache.getUserId())) {
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        // Falls back to companyInfo when nothing is selected in the company list.
                        if (company == null)
                            company = companyInfo;

                        // A negative PD1 is shown as a positive debit, e.g. -250 gives "250 Dr."
                        // after rounding to amountDecimals. Zero and positive values show as
                        // credit.
                        if (party.PD1 < 0)
                            lblOutstanding.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, party.PD1 * -1) + " Dr.");
                        else
                            lblOutstanding.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, party.PD1) + " Cr.");
                    }
                    else
                        lblOutstanding.setText("");
                }
                else
                    lblOutstanding.setText("");
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    AdapterView.OnItemClickListener ddlItemGroupClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                // This uses only the company list selection, without the companyInfo fallback the
                // other listeners use, so no selection loads items for company id 0.
                if (company != null)
                    loadItems(cache.getUserId(), company.SID);
                else
                    loadItems(cache.getUserId(), 0);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    AdapterView.OnItemClickListener ddlItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company == null)
                    company = companyInfo;

                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();

                long companyId = company == null ? 0 : company.SID;
                if (company != null && item != null) {
                    loadUnits(cache.getUserId(), company.SID, item.Code, company.PackagingUnit);
                    if(userPermissions.hasShowStockQuantityPermission(cache.getUserId()))
                        lblStock.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.PD1));
                    else {
                        // Without the stock-quantity permission only presence is shown, and a PD1
                        // of zero or below reads as out of stock.
                        if(item.PD1 > 0)
                            lblStock.setText("In Stock");
                        else
                            lblStock.setText("Out of Stock");
                    }
                    // With the stop-price-editing permission, price, effective price and amount
                    // are locked for the chosen item.
                    if(userPermissions.hasStopPriceEditingPermission(cache.getUserId())) {
                        txtPrice.setEnabled(false);
                        txtEffectivePrice.setEnabled(false);
                        txtAmount.setEnabled(false);
                    }
                    else {
                        txtPrice.setEnabled(true);
                        txtEffectivePrice.setEnabled(true);
                        txtAmount.setEnabled(true);
                    }

                    // The parameter link shows only when the item group has parameters and the
                    // item's B25 flag is set.
                    if (isParameterExists(cache.getUserId(), company.SID, item.Group) && item.B25)
                        lblParameter.setVisibility(View.VISIBLE);
                    else
                        lblParameter.setVisibility(View.GONE);
                } else {
                    // With no item, units are loaded for item code 0. The company id and
                    // PackagingUnit fall back to 0 and false when there is no company at all.
                    loadUnits(cache.getUserId(), companyId, 0, company != null && company.PackagingUnit);
                    lblStock.setText("");
                    lblParameter.setVisibility(View.GONE);
                }

                // Without both a company and a series no configuration is read, so the discount
                // and MRP fields keep their current visibility.
                if (company == null || series == null)
                    return;

                MobileVoucherConfiguration configuration = new MobileVoucherConfiguration(getBaseContext());
                EMobileVoucherConfiguration voucherConfig = configuration.getSeriesConfiguration(cache.getUserId(), companyId, series.Code);

                // This listener only makes these fields visible and never hides them, so a field
                // shown for one series stays shown after switching to another.
                if (voucherConfig.B3) {
                    lblDiscountValue.setVisibility(View.VISIBLE);
                    txtDiscountValue.setVisibility(View.VISIBLE);
                    lblDiscountAmount.setVisibility(View.VISIBLE);
                    txtDiscountAmount.setVisibility(View.VISIBLE);
                    lblEffectivePrice.setVisibility(View.VISIBLE);
                    txtEffectivePrice.setVisibility(View.VISIBLE);
                }
                if (voucherConfig.B61) {
                    lblMRP.setVisibility(View.VISIBLE);
                    txtMRP.setVisibility(View.VISIBLE);
                    if (item != null)
                        txtMRP.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.D2));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    AdapterView.OnItemClickListener ddlUnitClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company == null)
                    company = companyInfo;

                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull unit = (EMobileMasterFull) ddlUnit.getSelectedItem();
                // A missing company, item or unit clears the price and MRP label but leaves
                // salePrice and the effective price as they were.
                if (company == null || item == null || unit == null) {
                    txtPrice.setText("");
                    lblItemMrp.setText("");
                    return;
                }
                else {
                    // Position 0 clears the price and the MRP label, then still reaches the
                    // salePrice and effective price update below.
                    if (position == 0) {
                        txtPrice.setText("");
                        lblItemMrp.setText("");
                    } else if (position == 1) {
                        if(!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            // Version is compared from the literal side, so a null Version falls
                            // to the B20 branch instead of throwing.
                            if ("16".equals(company.Version) || "17".equals(company.Version)) {
                                // For versions "16" and "17" the I7 flag picks the price. I7 == 1
                                // gives D21 * D1, and any other value gives D3 unchanged. With D21
                                // = 10 and D1 = 12 the price becomes 120.0.
                                if (item.I7 == 1)
                                    txtPrice.setText(String.valueOf(item.D21 * item.D1));
                                else
                                    txtPrice.setText(String.valueOf(item.D3));
                            } else {
                                // For other versions B20 decides. When set, D3 is multiplied by
                                // D1, e.g. D3 = 100 and D1 = 12 give 1200.0. When clear, D3 is
                                // used as is.
                                if (item.B20)
                                    txtPrice.setText(String.valueOf(item.D3 * item.D1));
                                else
                                    txtPrice.setText(String.valueOf(item.D3));
                            }
                        }
                    } else if (position == 2) {
                        if(!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            if ("16".equals(company.Version) || "17".equals(company.Version)) {
                                // Position 2 mirrors position 1: where position 1 multiplies, this
                                // divides. D3 = 100 and D1 = 12 give 8.333333333333334. A zero D1
                                // does not throw here; double division yields Infinity or NaN, and
                                // that is written to the field as text.
                                if (item.I7 == 0)
                                    txtPrice.setText(String.valueOf(item.D3 / item.D1));
                                else
                                    txtPrice.setText(String.valueOf(item.D21));
                            } else {
                                if (!item.B20)
                                    txtPrice.setText(String.valueOf(item.D3 / item.D1));
                                else
                                    txtPrice.setText(String.valueOf(item.D3));
                            }
                        }
                    } else {
                        // Positions above 2 only get a price for versions "16" and "17" with
                        // PackagingUnit on. In every other case the price field keeps its earlier
                        // text.
                        if(!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId()))
                            if (("16".equals(company.Version) || "17".equals(company.Version)) && company.PackagingUnit)
                                txtPrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.D25));
                    }
                    // salePrice and the effective price follow whatever text the price field
                    // holds. This includes text left untouched when price defaulting is blocked by
                    // permission, and the empty text from position 0.
                    salePrice = Utility.parseDouble(txtPrice.getText().toString());
                    txtEffectivePrice.setText(txtPrice.getText().toString());
                    if(userPermissions.hasShowItemMRPPermission(cache.getUserId())) {
                        lblItemMrp.setText(String.valueOf(item.D2));
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
}
