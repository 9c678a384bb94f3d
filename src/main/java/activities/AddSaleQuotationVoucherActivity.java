package activities;

import adapters.ParameterItemAdapter;
import adapters.SaleQuotationItemAdapter;
import adapters.SaleQuotationVoucherTaxAdapter;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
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

import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemParameter;
import entities.EMobileItemTax;
import entities.EMobileMasterFull;
import entities.EMobileSaleQuotationVoucher;
import entities.EMobileVoucherConfiguration;
import entities.EMobileVoucherTax;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

/**
 * This screen builds a sale quotation voucher. Changing the company reloads every dependent list.
 * Item and unit selections set stock, price, MRP and discount fields according to user permissions
 * and the series configuration.
 */
public class AddSaleQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    boolean IsSyncedOnline = false;

    MobileSaleQuotationVoucher bal;
    EMobileSaleQuotationVoucher voucherInfo;

    int amountDecimals;

    TabHost tabHost;

    RelativeLayout pnlSaleType;
    RelativeLayout pnlGodown;

    EditTextEx txtNumber;
    DateTimePickerEx dtpDate;
    DropDownListEx ddlSeries;
    DropDownListEx ddlCompany;
    DropDownListEx ddlParty;
    DropDownListEx ddlSaleType;
    DropDownListEx ddlGodown;

    DropDownListEx ddlBillSundry;
    DropDownListEx ddlBillSundrySaleAccount;
    DropDownListEx ddlBillSundryPartyAccount;
    TextView lblBillSundrySaleAccount;
    TextView lblBillSundryParty;
    EditText txtAmountWithTax;

    TextView lblOutstanding;

    EditText txtNarration;

    DropDownListEx ddlItemGroup;
    DropDownListEx ddlItem;
    DropDownListEx ddlUnit;
    TextView lblStock;

    TextView lblMRP;
    TextView lblItemMrp;

    TextView lblParameter;
    TextView lblParameter1;
    EditText txtParameter1;
    DropDownListEx ddlParameter1;
    TextView lblParameter2;
    EditText txtParameter2;
    DropDownListEx ddlParameter2;
    TextView lblParameter3;
    EditText txtParameter3;
    DropDownListEx ddlParameter3;
    EditText txtParameterQuantity;
    ImageView btnAddParameter;

    EditText txtQuantity;
    EditText txtPrice;
    EditText txtAmount;

    TextView lblDiscountValue;
    EditText txtDiscountValue;
    TextView lblDiscountAmount;
    EditText txtDiscountAmount;
    TextView lblEffectivePrice;
    TextView txtEffectivePrice;

    EditText txtMRP;

    EditText txtTaxNarration;

    TextView lblTaxPercent;
    TextView lblTaxDetail;
    EditText txtTaxPercent;
    EditText txtTaxAmount;

    TextView lblCGSTRate;
    EditText txtCGSTRate;
    TextView lblCGSTAmount;
    EditText txtCGSTAmount;

    TextView lblSGSTRate;
    EditText txtSGSTRate;
    TextView lblSGSTAmount;
    EditText txtSGSTAmount;

    TextView lblIGSTRate;
    EditText txtIGSTRate;
    TextView lblIGSTAmount;
    EditText txtIGSTAmount;

    TextView lblCessRate;
    EditText txtCessRate;
    TextView lblCessAmount;
    EditText txtCessAmount;

    EditText txtDescription1;
    TextView lblAmountWithTax;

    TextView lblCount;
    TextView itemTotal;
    TextView taxTotal;
    TextView lblGrandTotal;

    ImageView btnAdd;
    ImageView btnAddTax;
    ImageView btnOK;

    ListViewEx lstItems;
    SaleQuotationItemAdapter adapter;
    List<EMobileItem> itemInfo;
    ListViewEx lstTaxes;
    SaleQuotationVoucherTaxAdapter taxAdapter;
    List<EMobileVoucherTax> taxInfo;

    ListView lstParameters;

    ParameterItemAdapter parameterAdapter;
    List<EMobileItemParameter> parameterList;

    EMobileItemTax itemTaxDetail;

    SparseBooleanArray selected;
    double salePrice;

    /**
     * Every listener here catches all exceptions, logs them and shows the message, so a failed
     * load is reported instead of ending the activity.
     */
    View.OnClickListener btnAddClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try{
                openItemPopup();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    View.OnClickListener btnAddTaxClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view){
            try {
                // A tax line needs at least one item line on the voucher first.
                if(itemInfo.size()>0) {
                    openTaxPopup();
                }else{
                    showMessageBox("Item is required.");
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                if (company != null) {
                    loadSeries(cache.getUserId(), company.SID);
                    loadDate(cache.getUserId(), company.SID);
                    loadNumber(cache.getUserId(), company.SID);
                    loadParties(cache.getUserId(), company.SID);
                    loadSaleTypes(cache.getUserId(), company.SID);
                    loadGodowns(cache.getUserId(), company.SID);

                    // The sale-type panel applies only to tax-applicable companies, and the godown
                    // panel only to multi-godown ones.
                    if (company.TaxApplicable) {
                        pnlSaleType.setVisibility(View.VISIBLE);
                    } else {
                        pnlSaleType.setVisibility(View.GONE);
                    }

                    if (company.MultiGodown) {
                        pnlGodown.setVisibility(View.VISIBLE);
                    } else {
                        pnlGodown.setVisibility(View.GONE);
                    }

                    // amountDecimals changes only when a company is chosen. With no company it
                    // keeps its previous value.
                    amountDecimals = company.AmountDecimals;
                } else {
                    // Reloading with 0 keeps every list consistent with having no company, instead
                    // of leaving the previous company's entries in place.
                    loadSeries(cache.getUserId(), 0);
                    loadDate(cache.getUserId(), 0);
                    loadNumber(cache.getUserId(), 0);
                    loadParties(cache.getUserId(), 0);
                    loadSaleTypes(cache.getUserId(), 0);
                    loadGodowns(cache.getUserId(), 0);
                    pnlSaleType.setVisibility(View.GONE);
                    pnlGodown.setVisibility(View.GONE);
                }

                txtNarration.setText("");

                // This runs last, after every list has been reloaded for the new company, so the
                // voucher starts from the new selection.
                initializeVoucher();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    AdapterView.OnItemClickListener ddlPartyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();

                if (party != null) {
                    // The outstanding balance is shown only to users with that permission.
                    // Otherwise the label is cleared.
                    if (userPermissions.hasShowPartyOutstandingPermission(cache.getUserId())) {
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                        if (party.PD1 < 0) {
                            // A negative PD1 is shown as a positive amount marked Dr., and zero or
                            // positive is shown as Cr. For example, PD1 = -250 shows as 250 Dr.
                            lblOutstanding.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, party.PD1 * -1) + " Dr.");
                        } else {
                            lblOutstanding.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, party.PD1) + " Cr.");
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

    AdapterView.OnItemClickListener ddlItemGroupClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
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
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();

                // A companyId of 0 stands for "no company" in every loader call.
                long companyId = 0;

                if (company == null) {
                    companyId = 0;
                } else {
                    companyId = company.SID;
                }

                if (company != null && item != null) {
                    loadUnits(cache.getUserId(), companyId, item.Code, company.PackagingUnit);

                    if (userPermissions.hasShowStockQuantityPermission(cache.getUserId())) {
                        lblStock.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.PD1));
                    } else {
                        // Without the stock-quantity permission only a status is shown. A PD1 of
                        // zero or below counts as out of stock.
                        if (item.PD1 > 0) {
                            lblStock.setText("In Stock");
                        } else {
                            lblStock.setText("Out of Stock");
                        }
                    }

                    // Price, effective price and amount are locked together, so the price cannot
                    // be changed indirectly through another field.
                    if (userPermissions.hasStopPriceEditingPermission(cache.getUserId())) {
                        txtPrice.setEnabled(false);
                        txtEffectivePrice.setEnabled(false);
                        txtAmount.setEnabled(false);
                    } else {
                        txtPrice.setEnabled(true);
                        txtEffectivePrice.setEnabled(true);
                        txtAmount.setEnabled(true);
                    }

                    //region Parameter
                    if (isParameterExists(cache.getUserId(), company.SID, item.Group)) {
                        if (item.B25) {
                            lblParameter.setVisibility(View.VISIBLE);
                        } else {
                            lblParameter.setVisibility(View.GONE);
                        }
                    } else {
                        lblParameter.setVisibility(View.GONE);
                    }
                    //endregion Parameter

                } else {
                    loadUnits(cache.getUserId(), companyId, 0, company.PackagingUnit);
                    lblStock.setText("");
                    lblParameter.setVisibility(View.GONE);
                }

                //region Discount
                MobileVoucherConfiguration seriesConfigurationBL = new MobileVoucherConfiguration(getBaseContext());
                EMobileVoucherConfiguration seriesConfiguration = seriesConfigurationBL.getSeriesConfiguration(cache.getUserId(), companyId, series.Code);

                if (company != null && series != null) {
                    // The listener only turns these fields visible; nothing in it hides them
                    // again. Their visibility after a series change therefore depends on earlier
                    // selections.
                    if (seriesConfiguration.B3) {
                        lblDiscountValue.setVisibility(View.VISIBLE);
                        txtDiscountValue.setVisibility(View.VISIBLE);
                        lblDiscountAmount.setVisibility(View.VISIBLE);
                        txtDiscountAmount.setVisibility(View.VISIBLE);
                        lblEffectivePrice.setVisibility(View.VISIBLE);
                        txtEffectivePrice.setVisibility(View.VISIBLE);
                    }

                    if (seriesConfiguration.B61) {
                        lblMRP.setVisibility(View.VISIBLE);
                        txtMRP.setVisibility(View.VISIBLE);
                        if (item != null) {
                            txtMRP.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.D2));
                        }
                    }
                }
                //endregion Discount
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    AdapterView.OnItemClickListener ddlUnitClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull unit = (EMobileMasterFull) ddlUnit.getSelectedItem();

                if (company != null && item != null && unit != null) {
                    // The unit's position in the list decides the default price. Position 0 clears
                    // the price, positions 1 and 2 derive it from the item's D-fields, and any
                    // later position sets a price only for packaging-unit companies.
                    if (i == 0) {
                        txtPrice.setText("");
                        lblItemMrp.setText("");
                    } else if (i == 1) {
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            // Putting the literal first makes a null Version compare as false
                            // instead of throwing. Only "16" and "17" take the I7/D21 rules, and
                            // only they can default a price past position 2.
                            if (("16".equals(company.Version)) || ("17".equals(company.Version))) {
                                if (item.I7==1) {
                                    // When I7 is 1, the price is D21 scaled by D1. For example,
                                    // D21 = 5 and D1 = 12 gives 60. Otherwise D3 is used
                                    // unchanged.
                                    txtPrice.setText(String.valueOf(item.D21*item.D1));
                                }else{
                                    txtPrice.setText(String.valueOf(item.D3));
                                }
                            } else {
                                if (item.B20) {
                                    // For other versions, B20 alone decides whether D3 is
                                    // multiplied by D1 here, or divided by D1 at position 2.
                                    txtPrice.setText(String.valueOf(item.D3*item.D1));
                                } else {
                                    txtPrice.setText(String.valueOf(item.D3));
                                }
                            }
                        }
                    } else if (i == 2) {
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            if (("16".equals(company.Version)) || ("17".equals(company.Version))) {
                                if (item.I7==0) {
                                    // This is the inverse of the position-1 rule. When I7 is 0, D3
                                    // is divided by D1, so D3 = 60 and D1 = 12 gives 5. Otherwise
                                    // D21 is used as is.
                                    txtPrice.setText(String.valueOf(item.D3/item.D1));
                                }else{
                                    txtPrice.setText(String.valueOf(item.D21));
                                }
                            } else {
                                if (!item.B20) {
                                    txtPrice.setText(String.valueOf(item.D3/item.D1));
                                } else {
                                    txtPrice.setText(String.valueOf(item.D3));
                                }
                            }
                        }
                    } else {
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            if (("16".equals(company.Version)) || ("17".equals(company.Version))) {
                                if (company.PackagingUnit) {
                                    // Only this branch rounds to the company's amountDecimals. The
                                    // other branches write the raw double text.
                                    txtPrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.D25));
                                }
                            }
                        }
                    }

                    // This runs after any defaulting, so salePrice holds whatever txtPrice now
                    // shows. That includes a price the user typed when defaulting is blocked, or
                    // an empty entry after position 0. The effective price is reset to match, so
                    // any earlier discount is no longer reflected in it.
                    salePrice = Utility.parseDouble(txtPrice.getText().toString());
                    txtEffectivePrice.setText(txtPrice.getText().toString());

                    if (userPermissions.hasShowItemMRPPermission(cache.getUserId())) {
                        // The MRP label is filled only with the show-MRP permission. Without it,
                        // the label keeps its earlier text unless position 0 cleared it.
                        lblItemMrp.setText(String.valueOf(item.D2));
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
}
