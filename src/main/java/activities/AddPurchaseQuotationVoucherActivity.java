package activities;

import adapters.ParameterItemAdapter;
import adapters.PurchaseQuotationItemAdapter;
import adapters.PurchaseQuotationVoucherTaxAdapter;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobilePurchaseQuotationVoucher;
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
import entities.EMobilePurchaseQuotationVoucher;
import entities.EMobileVoucherConfiguration;
import entities.EMobileVoucherTax;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

/**
 * Screen for entering a purchase quotation voucher. Each listener below catches every exception,
 * logs it and shows its message, so a failing load never ends the activity.
 */
public class AddPurchaseQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
    DropDownListEx ddlCompany, ddlSeries, ddlParty, ddlPurchaseType, ddlGodown, ddlItemGroup, ddlItem, ddlParameter1, ddlParameter2, ddlParameter3, ddlUnit, ddlBillSundry, ddlBillSundryPartyAccount, ddlBillSundryPurchaseAccount;
    EditTextEx txtNumber;
    EditText txtQuantity, txtAmount, txtPrice, txtDescription1, txtNarration, txtMRP, txtParameter1, txtParameter2, txtParameter3, txtParameterQuantity, txtTaxNarration, txtTaxPercent, txtTaxAmount, txtAmountWithTax, txtDiscountValue, txtDiscountAmount, txtSGSTRate, txtSGSTAmount, txtCGSTRate, txtCGSTAmount, txtIGSTRate, txtIGSTAmount, txtCessRate, txtCessAmount;
    TextView lblItemMrp, lblEffectivePrice, txtEffectivePrice, lblBillSundryParty, lblSGSTRate, lblSGSTAmount, lblCGSTRate, lblCGSTAmount, lblIGSTRate, lblIGSTAmount, lblCessRate, lblCessAmount, itemTotal, lblDiscountValue, lblDiscountAmount, lblMRP, lblParameter1, lblParameter2, lblParameter3, lblParameter, lblBillSundryPurchaseAccount, lblTaxPercent, lblAmountWithTax, lblTaxDetail, lblCount, lblStock, lblOutstanding, lblGrandTotal, taxTotal;
    ImageView btnAdd, btnAddParameter, btnAddTax, btnOK;
    DateTimePickerEx dtpDate;
    ListViewEx lstItems, lstTaxes;
    ListView lstParameters;
    RelativeLayout pnlPurchaseType, pnlGodown;
    TabHost tabHost;
    PurchaseQuotationItemAdapter adapter;
    List<EMobileItem> itemInfo;
    PurchaseQuotationVoucherTaxAdapter taxAdapter;
    List<EMobileVoucherTax> taxInfo;
    ParameterItemAdapter parameterAdapter;
    List<EMobileItemParameter> parameterList;
    EMobileItemTax itemTaxDetail;
    SparseBooleanArray selected;
    EMobilePurchaseQuotationVoucher voucherInfo;
    /**
     * Decimal places used for rounding amounts on screen. Taken from the selected company and left
     * unchanged when the company selection is cleared.
     */
    int amountDecimals;
    /**
     * Price as last defaulted from the unit selection, read back from the price box.
     */
    double purchasePrice;
    MobilePurchaseQuotationVoucher bal;
    boolean IsSyncedOnline = false;


    View.OnClickListener btnAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                openItemPopup();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    View.OnClickListener btnAddTaxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The tax popup opens only once at least one item has been added to the voucher.
                if (itemInfo.size() > 0) {
                    openTaxPopup();
                } else {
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
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                // With no company, every list is loaded for company id 0 and both the purchase
                // type and godown panels are hidden.
                if (company != null) {
                    loadSeries(cache.getUserId(), company.SID);
                    loadDate(cache.getUserId(), company.SID);
                    loadNumber(cache.getUserId(), company.SID);
                    loadParties(cache.getUserId(), company.SID);
                    loadPurchaseTypes(cache.getUserId(), company.SID);
                    loadGodowns(cache.getUserId(), company.SID);
                    if (company.TaxApplicable) {
                        pnlPurchaseType.setVisibility(View.VISIBLE);
                    } else {
                        pnlPurchaseType.setVisibility(View.GONE);
                    }
                    if (company.MultiGodown) {
                        pnlGodown.setVisibility(View.VISIBLE);
                    } else {
                        pnlGodown.setVisibility(View.GONE);
                    }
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

                // The voucher is reset only after all company-dependent lists have been reloaded.
                txtNarration.setText("");
                initializeVoucher();

            } catch (Exception ex) {
                LogHelper.writeLog(ex);

                showMessageBox(ex.getMessage());

            }
        }
    };

    AdapterView.OnItemClickListener ddlPartyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileMasterFull master = (EMobileMasterFull) ddlParty.getSelectedItem();

                if (master != null) {
                    if (userPermissions.hasShowPartyOutstandingPermission(cache.getUserId())) {
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        // A negative PD1 is shown as a positive amount marked Dr., and zero or
                        // positive as Cr. For example, PD1 = -250 shows "250 Dr." and 400 shows
                        // "400 Cr.".
                        if (master.PD1 < 0) {
                            lblOutstanding.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, master.PD1 * -1) + " Dr.");
                        } else {
                            lblOutstanding.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, master.PD1) + " Cr.");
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
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();
                // Company id 0 stands in when no company is selected, so the unit load below still
                // gets an id.
                long companyId = (company == null) ? 0 : company.SID;

                if (company != null && item != null) {
                    loadUnits(cache.getUserId(), companyId, item.Code, company.PackagingUnit);
                    // The stock quantity is shown only with the permission. Otherwise only an in
                    // or out label appears, and zero or negative stock counts as out of stock.
                    if (userPermissions.hasShowStockQuantityPermission(cache.getUserId())) {
                        lblStock.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.PD1));
                    } else {
                        if (item.PD1 > 0) {
                            lblStock.setText("In Stock");
                        } else {
                            lblStock.setText("Out of Stock");
                        }
                    }

                    // Locking price editing also locks the effective price and amount, so none of
                    // the three can be typed over.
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
                    // the item's B25 flag is set.
                    if (isParameterExists(cache.getUserId(), company.SID, item.Group) && item.B25) {
                        lblParameter.setVisibility(View.VISIBLE);
                    } else {
                        lblParameter.setVisibility(View.GONE);
                    }
                } else {
                    // With no item, units load for item code 0, and packaging units count only
                    // when a company is selected.
                    loadUnits(cache.getUserId(), companyId, 0, company != null && company.PackagingUnit);
                    lblStock.setText("");
                    lblParameter.setVisibility(View.GONE);
                }

                if (company != null && series != null) {
                    MobileVoucherConfiguration voucherConfig = new MobileVoucherConfiguration(getBaseContext());
                    EMobileVoucherConfiguration configuration = voucherConfig.getSeriesConfiguration(cache.getUserId(), companyId, series.Code);

                    // These series flags only ever make fields visible here. A field shown for one
                    // series stays shown after switching to a series without the flag.
                    if (configuration.B3) {
                        lblDiscountValue.setVisibility(View.VISIBLE);
                        txtDiscountValue.setVisibility(View.VISIBLE);
                        lblDiscountAmount.setVisibility(View.VISIBLE);
                        txtDiscountAmount.setVisibility(View.VISIBLE);
                        lblEffectivePrice.setVisibility(View.VISIBLE);
                        txtEffectivePrice.setVisibility(View.VISIBLE);
                    }
                    if (configuration.B61) {
                        lblMRP.setVisibility(View.VISIBLE);
                        txtMRP.setVisibility(View.VISIBLE);

                        if (item != null) {
                            txtMRP.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.D2));
                        }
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
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull unit = (EMobileMasterFull) ddlUnit.getSelectedItem();

                if (company != null && item != null && unit != null) {
                    // The default price depends on the unit position. Position 0 clears the price.
                    // Position 1 may multiply by D1. Position 2 may divide by D1. Any other
                    // position is filled only for versions 16 and 17 with packaging units. For
                    // example, position 2 on another version with B20 false, D3 = 120 and D1 = 12
                    // gives a price of 10.
                    if (position == 0) {
                        txtPrice.setText("");
                        lblItemMrp.setText("");
                    } else if (position == 1) {
                        // With the stop-defaulting permission, the price box keeps whatever it
                        // already holds. That value is still copied into the purchase price and
                        // effective price below.
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            // Versions are compared as exact strings, so only "16" and "17" take
                            // this branch.
                            if ("16".equals(company.Version) || "17".equals(company.Version)) {
                                if (item.I7 == 1) {
                                    txtPrice.setText(String.valueOf(item.D21 * item.D1));
                                } else {
                                    txtPrice.setText(String.valueOf(item.D3));
                                }
                            } else {
                                if (item.B20) {
                                    txtPrice.setText(String.valueOf(item.D3 * item.D1));
                                } else {
                                    txtPrice.setText(String.valueOf(item.D3));
                                }
                            }
                        }
                    } else if (position == 2) {
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            if ("16".equals(company.Version) || "17".equals(company.Version)) {
                                if (item.I7 == 0) {
                                    txtPrice.setText(String.valueOf(item.D3 / item.D1));
                                } else {
                                    txtPrice.setText(String.valueOf(item.D21));
                                }
                            } else {
                                if (!item.B20) {
                                    txtPrice.setText(String.valueOf(item.D3 / item.D1));
                                } else {
                                    txtPrice.setText(String.valueOf(item.D3));
                                }
                            }
                        }
                    } else {
                        // For any other version, or without packaging units, the price from an
                        // earlier selection stays in the box.
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            if ("16".equals(company.Version) || "17".equals(company.Version)) {
                                if (company.PackagingUnit) {
                                    txtPrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.D25));
                                }
                            }
                        }
                    }

                    // The purchase price is read from the box after defaulting, so it reflects a
                    // rounded string on the packaging-unit path. The effective price restarts
                    // equal to the price.
                    purchasePrice = Utility.parseDouble(txtPrice.getText().toString());
                    txtEffectivePrice.setText(txtPrice.getText().toString());

                    if (userPermissions.hasShowItemMRPPermission(cache.getUserId())) {
                        // The MRP label shows the raw value without rounding, unlike the MRP
                        // field, which uses the company's amount decimals.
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
