/*
 * Builds a sale quotation voucher in a three-tab Android activity: Header, Item and Sundries.
 * Choosing a company reloads every company-scoped dropdown, sets amountDecimals and starts a fresh
 * voucherInfo with empty itemInfo and taxInfo lists. The item, item-tax, bill-sundry and parameter
 * dialogs are inflated anew on each open, rebind the shared view fields, and return results
 * through itemInfo, taxInfo, parameterList and the tags of lblParameter and lblTaxDetail. After
 * each item change, totals are refreshed in a fixed order, because updateSundries reads the
 * itemTotal label and adjustGrandTotal reads that label plus the recomputed sundry amounts. Saving
 * validates the header, may append a round-off sundry, stores the voucher through bal and opens
 * the edit screen.
 */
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
import aloof.peddle.R;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TabHost.TabSpec;
import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobileMasterSupport;
import business.MobileParameter;
import com.google.android.gms.ads.AdSize;
import controls.ArrayAdapterEx;
import entities.EMobileMasterConfigurations;
import entities.EMobileParameter;
import entities.EMobileParameterValue;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This screen builds a sale quotation voucher. Changing the company reloads every dependent list.
 * Item and unit selections set stock, price, MRP and discount fields according to user permissions
 * and the series configuration.
 *
 * Screen for one sale quotation line. Quantity, price, discount percentage, discount amount and
 * amount are kept consistent by text watchers. Each watcher detaches the watchers of the fields it
 * writes, so the updates do not bounce between fields.
 *
 * This screen adds a sale quotation voucher. It keeps the bill sundry tax percent and tax amount
 * fields in step in both directions.
 *
 * This activity builds a sale quotation voucher. Its item, item-tax and parameter popups write
 * back into the activity's fields and the tags on the labels.
 *
 * Sale quotation screen. It keeps the bill-sundry taxes in taxInfo and the item parameter rows in
 * parameterList, and refreshes the tax total and grand total whenever the tax list changes.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class AddSaleQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    boolean IsSyncedOnline = false;

    // Created in loadData and released in onDestroy. It stores the finished voucher and looks up
    // sundry names for the round-off entry.
    MobileSaleQuotationVoucher bal;
    // The voucher under construction. initializeVoucher replaces it on every company change,
    // preserveHeader fills its header fields, and preserveVoucher attaches the item and tax lists
    // just before saving.
    EMobileSaleQuotationVoucher voucherInfo;

    // Decimal count passed to every Utility.roundOffDecimals call. It is copied from the selected
    // company only when a real company is chosen, so picking the blank entry keeps the previous
    // value.
    int amountDecimals;

    TabHost tabHost;

    // Shown only for companies whose TaxApplicable flag is set; validateVoucher demands a sale
    // type under the same condition.
    RelativeLayout pnlSaleType;
    // Shown only for MultiGodown companies, and validateVoucher then requires a godown.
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
    // Fields of the item and item-tax dialogs. Each popup inflates a new view and reassigns them,
    // so they always point at the most recently opened dialog, and the watchers read whichever
    // instance is current.
    EditText txtQuantity, txtPrice, txtDiscountValue, txtDiscountAmount, txtAmount, txtSGSTRate, txtSGSTAmount, txtCGSTRate, txtCGSTAmount, txtCessRate, txtCessAmount, txtAmountWithTax;

    TextView lblOutstanding;

    EditText txtNarration;

    // Bound in openItemPopup; the unit dropdown's positions matter elsewhere, with 0 the default
    // entry, 1 the first listed unit and 2 and 3 any further units.
    DropDownListEx ddlItemGroup, ddlItem, ddlUnit;
    TextView lblStock;

    TextView lblMRP;
    TextView lblItemMrp;

    // lblParameter's tag holds the List of EMobileItemParameter rows chosen for the current item,
    // and lblTaxDetail's tag holds its EMobileItemTax; preserveItem reads both tags into the item.
    TextView lblParameter, lblTaxDetail;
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

    TextView lblDiscountValue;
    TextView lblDiscountAmount;
    TextView lblEffectivePrice;
    TextView txtEffectivePrice;

    EditText txtMRP;

    EditText txtTaxNarration;

    TextView lblTaxPercent;
    EditText txtTaxPercent;
    EditText txtTaxAmount;

    TextView lblCGSTRate;
    TextView lblCGSTAmount;

    TextView lblSGSTRate;
    TextView lblSGSTAmount;

    TextView lblIGSTRate;
    EditText txtIGSTRate;
    TextView lblIGSTAmount;
    EditText txtIGSTAmount;

    TextView lblCessRate;
    TextView lblCessAmount;

    EditText txtDescription1;
    TextView lblAmountWithTax;

    TextView lblCount;
    TextView itemTotal;
    TextView taxTotal;
    TextView lblGrandTotal;

    ImageView btnAdd;
    ImageView btnAddTax;
    ImageView btnOK;

    // Item rows for the Item tab; populateItemList builds a new adapter over itemInfo on every
    // refresh.
    ListViewEx lstItems;
    SaleQuotationItemAdapter adapter;
    List<EMobileItem> itemInfo;
    ListViewEx lstTaxes;
    SaleQuotationVoucherTaxAdapter taxAdapter;
    // Bill sundries in entry order. The order matters: case 4 of the sundry calculation takes the
    // amount of a neighbouring sundry, and getTaxableAmount stops at the first sundry of certain
    // kinds.
    List<EMobileVoucherTax> taxInfo;

    ListView lstParameters;

    ParameterItemAdapter parameterAdapter;
    // Rows being edited in the parameter popup. lblParameterClickListener rebuilds it from the
    // lblParameter tag before each open.
    List<EMobileItemParameter> parameterList;

    // Set by preserveItemTax from the item-tax dialog fields and then stored as lblTaxDetail's
    // tag.
    EMobileItemTax itemTaxDetail;

    // Checked positions from whichever list last ran a multi-select delete; both the item and the
    // tax action modes write it.
    SparseBooleanArray selected;
    // Price found in txtPrice right after a unit choice sets the default price.
    double salePrice;

    // Opens a fresh item dialog. Like every handler here, any exception is written to the log and
    // shown in a message box rather than propagated.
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
                // Sundry amounts are computed from itemInfo, so the tax dialog is refused until at
                // least one item exists.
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

    // Reloads every list that depends on the company, toggles the sale-type and godown panels, and
    // finally discards the voucher in progress.
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                // Every loader receives the current user id and the company SID, or 0 when the
                // blank entry is chosen, so the lists fall back to their default-only state.
                if (company != null) {
                    loadSeries(cache.getUserId(), company.SID);
                    loadDate(cache.getUserId(), company.SID);
                    loadNumber(cache.getUserId(), company.SID);
                    loadParties(cache.getUserId(), company.SID);
                    loadSaleTypes(cache.getUserId(), company.SID);
                    loadGodowns(cache.getUserId(), company.SID);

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

                    // Only a real company updates amountDecimals; the blank branch below leaves
                    // the earlier value in place.
                    amountDecimals = company.AmountDecimals;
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

                // Narration is cleared and initializeVoucher starts new item and tax lists, so
                // items and sundries entered under the previous company do not carry over.
                txtNarration.setText("");

                initializeVoucher();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    // Shows the chosen party's PD1 balance when the user has the outstanding permission, otherwise
    // clears the label.
    AdapterView.OnItemClickListener ddlPartyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();

                if (party != null) {
                    if (userPermissions.hasShowPartyOutstandingPermission(cache.getUserId())) {
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                        // A negative PD1 is negated and tagged Dr., and zero or positive values
                        // are tagged Cr. For example, PD1 = -250 shows the rounded 250 followed by
                        // Dr.
                        if (party.PD1 < 0) {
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

    // A group change reloads the item dropdown; loadItems reads the selected group itself and
    // filters by its Code when that is above 0.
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

    // Fills the units, stock label, price-edit locks, parameter link, and discount and MRP fields
    // for the chosen item.
    AdapterView.OnItemClickListener ddlItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();

                // companyId stays 0 without a company, so the series-configuration lookup below
                // still gets a numeric id.
                long companyId = 0;

                if (company == null) {
                    companyId = 0;
                } else {
                    companyId = company.SID;
                }

                if (company != null && item != null) {
                    // The company's PackagingUnit flag is passed as loadUnits' isSecondUnitAllowed
                    // argument.
                    loadUnits(cache.getUserId(), companyId, item.Code, company.PackagingUnit);

                    // With the permission, the stock label shows the rounded PD1 figure; without
                    // it, only In Stock for PD1 above 0, or Out of Stock for zero or less.
                    if (userPermissions.hasShowStockQuantityPermission(cache.getUserId())) {
                        lblStock.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.PD1));
                    } else {
                        if (item.PD1 > 0) {
                            lblStock.setText("In Stock");
                        } else {
                            lblStock.setText("Out of Stock");
                        }
                    }

                    // The stop-price-editing permission locks price, effective price and amount,
                    // so only quantity and discount can change the line.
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
                        // The parameter link appears only when the company and item group have
                        // parameter definitions and the item's B25 flag is set.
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
                    // Without an item, units are listed for item code 0 and the stock and
                    // parameter link are cleared.
                    loadUnits(cache.getUserId(), companyId, 0, company.PackagingUnit);
                    lblStock.setText("");
                    lblParameter.setVisibility(View.GONE);
                }

                //region Discount
                MobileVoucherConfiguration seriesConfigurationBL = new MobileVoucherConfiguration(getBaseContext());
                // Left null when no series is chosen; the block below is skipped then, because it
                // checks series before touching the configuration.
                EMobileVoucherConfiguration seriesConfiguration = series != null ? seriesConfigurationBL.getSeriesConfiguration(cache.getUserId(), companyId, series.Code) : null;

                // These branches only switch fields on. Nothing here hides them again, so a later
                // item under a different series keeps what an earlier one revealed.
                if (company != null && series != null) {
                    if (seriesConfiguration.B3) {
                        lblDiscountValue.setVisibility(View.VISIBLE);
                        txtDiscountValue.setVisibility(View.VISIBLE);
                        lblDiscountAmount.setVisibility(View.VISIBLE);
                        txtDiscountAmount.setVisibility(View.VISIBLE);
                        lblEffectivePrice.setVisibility(View.VISIBLE);
                        txtEffectivePrice.setVisibility(View.VISIBLE);
                    }

                    // When the series has B61 set, the MRP field is shown and prefilled from the
                    // item's D2.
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

    // Sets the default price for the clicked unit position. Position 0 is the blank entry added by
    // loadUnits, 1 the first listed unit and 2 the next; later positions are handled by the final
    // branch.
    AdapterView.OnItemClickListener ddlUnitClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull unit = (EMobileMasterFull) ddlUnit.getSelectedItem();

                // Without a company, item and unit the price and MRP label are cleared, in the
                // else branch below.
                if (company != null && item != null && unit != null) {
                    // Picking the blank entry clears the price.
                    if (i == 0) {
                        txtPrice.setText("");
                        lblItemMrp.setText("");
                    } else if (i == 1) {
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            if (("16".equals(company.Version)) || ("17".equals(company.Version))) {
                                if (item.I7==1) {
                                    txtPrice.setText(String.valueOf(item.D21*item.D1));
                                }else{
                                    txtPrice.setText(String.valueOf(item.D3));
                                }
                            } else {
                                if (item.B20) {
                                    txtPrice.setText(String.valueOf(item.D3*item.D1));
                                } else {
                                    txtPrice.setText(String.valueOf(item.D3));
                                }
                            }
                        }
                    } else if (i == 2) {
                        // Second listed unit, mirroring the first: for Version "16" or "17", I7 =
                        // 0 divides D3 by D1 (120 / 12 = 10), else D21 is used; other versions
                        // divide when B20 is false.
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            if (("16".equals(company.Version)) || ("17".equals(company.Version))) {
                                if (item.I7==0) {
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
                        // Any later position gets D25 only for Version "16" or "17" with
                        // PackagingUnit set; otherwise txtPrice keeps whatever it held.
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            if (("16".equals(company.Version)) || ("17".equals(company.Version))) {
                                if (company.PackagingUnit) {
                                    txtPrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.D25));
                                }
                            }
                        }
                    }

                    // Each txtPrice.setText above has already run the price watcher, which may
                    // have recomputed amount and effective price from the current quantity.
                    salePrice = Utility.parseDouble(txtPrice.getText().toString());
                    // This overwrites the effective price the price watcher just wrote, so right
                    // after a unit choice it equals the list price without discount.
                    txtEffectivePrice.setText(txtPrice.getText().toString());

                    // The item MRP label is filled only with the show-item-MRP permission;
                    // otherwise it keeps its earlier text.
                    if (userPermissions.hasShowItemMRPPermission(cache.getUserId())) {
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

    //region Fields


    //endregion

    TextWatcher txtQuantityTextChangedListener = new TextWatcher() {
        // Quantity watcher: recomputes discount amount and line amount from the new quantity and
        // the current price.
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence quantity, int start, int before, int count) {
            try {

                // The amount watcher is detached while txtAmount is rewritten, so this write does
                // not back-compute the price. txtDiscountAmount keeps its watcher, so writing it
                // below also runs txtDiscountAmountTextChangedListener.
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String rate = txtPrice.getText().toString();
                if (Utility.isNumber(quantity)) {
                    if (Utility.isNumber(rate)) {

                        double newQty = Utility.parseDouble(quantity);
                        double newRate = Utility.parseDouble(rate);
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                        // Gross line value before discount.
                        double amount = newRate * newQty;
                        // With a discount percent the amount is net of rate × percent / 100 ×
                        // quantity. Example: quantity 4, rate 50 and 10 give discount 20 and
                        // amount 180.
                        if(!txtDiscountValue.getText().toString().isEmpty()) {
                            double discountAmount = ((newRate * Double.parseDouble(txtDiscountValue.getText().toString())) / 100) * newQty;
                            txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountAmount));
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount - discountAmount));
                        }
                        else
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));

                        // Amount with tax starts equal to the plain amount; the item-tax dialog
                        // later adds the GST total.
                        txtAmountWithTax.setText(txtAmount.getText());
                    }

                } else {
                    // A non-numeric quantity forces amount to "0.00". A numeric quantity with a
                    // non-numeric price writes nothing.
                    txtAmount.setText("0.00");
                }
                // Reattached on the normal path, so user edits of the amount work again.
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    // Price watcher: same calculation as the quantity watcher, but driven by a price edit, and it
    // also derives the effective price.
    TextWatcher txtPriceTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence rate, int start, int before, int count) {
            try {

                // Detaching the amount watcher prevents the amount write from feeding back into
                // txtPrice.
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String quantity = txtQuantity.getText().toString();
                if (Utility.isNumber(rate)) {
                    if (Utility.isNumber(quantity)) {
                        double newQty = 0;
                        Utility.parseDouble(txtDiscountAmount.getText().toString());

                        if(Utility.isNumber(quantity))
                             newQty = Utility.parseDouble(quantity);

                        double newRate = Utility.parseDouble(rate);
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                        // Example: rate 50, quantity 4 and discount 10 give 200 − 20 = 180. The
                        // unrounded 180 is also used for the effective price below.
                        double amount = newRate * newQty;
                        if(!txtDiscountValue.getText().toString().isEmpty()){
                            double discountAmount = ((newRate * Double.parseDouble(txtDiscountValue.getText().toString())) / 100) * newQty;
                            amount = amount - discountAmount;
                            txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountAmount));
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));

                        }
                        else
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));

                        // Effective price is the net unit price, amount / quantity; in the
                        // example, 180 / 4 = 45.
                        txtEffectivePrice.setText(String.valueOf(amount / newQty));

                        txtAmountWithTax.setText(txtAmount.getText());
                    }

                } else {
                    // A non-numeric price resets amount to "0.00".
                    txtAmount.setText("0.00");
                }
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    // Amount watcher: works backward from a typed amount to the list and effective prices,
    // treating the current discount amount as fixed.
    TextWatcher txtAmountTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence amount, int start, int before, int count) {
            try {
                // The price watcher is detached so the price write does not recompute the amount
                // being edited.
                txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
                double newQty = 0;
                String totalAmount = txtAmount.getText().toString();
                String quantity = txtQuantity.getText().toString();
                double discount = Utility.parseDouble(txtDiscountAmount.getText().toString());
                double newAmount = Utility.parseDouble(totalAmount);
                if(Utility.isNumber(quantity))
                    newQty = Utility.parseDouble(quantity);

                // A zero or non-numeric quantity leaves price and effective price unchanged,
                // because nothing can be divided by it.
                if (newQty != 0) {
                    // List price adds the discount back before dividing: amount 180, discount 20
                    // and quantity 4 give (20 + 180) / 4 = 50.
                    txtPrice.setText(String.valueOf((discount + newAmount) / newQty));

                    // Effective price excludes the discount: 180 / 4 = 45.
                    txtEffectivePrice.setText(String.valueOf(newAmount / newQty));
                }

                txtPrice.addTextChangedListener(txtPriceTextChangedListener);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    // Discount-percent watcher: derives the per-unit discount from the list price and rewrites
    // discount amount, effective price and amount.
    TextWatcher txtDiscountValueTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence discountRate, int start, int before, int count) {
            // Both watchers are detached before the try, so writing the discount amount and the
            // amount here does not trigger their own back-calculations.
            txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
            try {
                String rate = txtPrice.getText().toString();
                // An empty price skips the calculation; the watchers are still reattached below.
                if (!rate.isEmpty()) {
                    double discountValue = 0;
                    double newRate;
                    try{
                        newRate = Utility.parseDouble(rate);
                        if(txtDiscountValue.getText().toString() != "0.0") {
                            // Per-unit discount is rate / 100 × percent, and the effective rate is
                            // the rate minus that. Example: rate 50 at 10 gives 5 off, an
                            // effective 45.
                            discountValue = newRate / 100 * Utility.parseDouble(txtDiscountValue.getText().toString());
                            newRate = newRate - discountValue;
                        }
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                        // A failed parse zeroes the effective rate, so the amount written below
                        // becomes 0.
                        newRate = 0;
                    }

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    // Discount amount scales the per-unit discount by quantity: 5 × 4 = 20.
                    txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountValue*Utility.parseDouble(txtQuantity.getText().toString())));

                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, newRate));

                    // Amount is effective rate × quantity: 45 × 4 = 180, copied to amount with tax
                    // just after.
                    txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, newRate * Utility.parseDouble(txtQuantity.getText().toString())));

                    txtAmountWithTax.setText(txtAmount.getText());


                }
                txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);

            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    // Discount-amount watcher: the inverse of the percent watcher, turning a typed total discount
    // into a percent, an effective price and an amount.
    TextWatcher txtDiscountAmountTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence discount, int start, int before, int count) {
            // The percent and amount watchers are detached so the writes below do not bounce back
            // into this field.
            txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
            try {
                String rate = txtPrice.getText().toString();
                if (!rate.isEmpty()) {
                    double discountRate = 0;
                    double newRate;

                    try{
                        newRate = Utility.parseDouble(rate);
                        if(txtDiscountAmount.getText().toString() != "0.0") {

                            // Total discount is spread over the quantity: 20 / 4 = 5 per unit.
                            double discountPerUnit = (Utility.parseDouble(txtDiscountAmount.getText().toString()) / Utility.parseDouble(txtQuantity.getText().toString()));
                            // The percent is relative to the list price: 5 × 100 / 50 = 10, and
                            // the effective rate becomes 50 − 5 = 45.
                            discountRate = ((discountPerUnit * 100) / newRate);
                            newRate = newRate - discountPerUnit;
                        }
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                        newRate = 0;
                    }

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    // The percent is written with amountDecimals places, the same rounding used
                    // for money fields.
                    txtDiscountValue.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountRate));

                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, newRate));

                    // Amount becomes effective rate × quantity (45 × 4 = 180) and is mirrored into
                    // amount with tax.
                    txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, newRate * Utility.parseDouble(txtQuantity.getText().toString())));

                    txtAmountWithTax.setText(txtAmount.getText());

                }
                txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    // Opens the parameter dialog seeded with the rows already attached to lblParameter.
    View.OnClickListener lblParameterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The tag is created as an empty list the first time, so the copy below always has
                // a source.
                if (lblParameter.getTag() == null) {
                    lblParameter.setTag(new ArrayList<EMobileItemParameter>());
                }
                // The popup edits a new list; rows added or deleted there reach the tag only when
                // its OK button copies them back. The row objects themselves are shared.
                parameterList = new ArrayList<>();
                parameterList.addAll((List<EMobileItemParameter>) lblParameter.getTag());
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                // Definitions are looked up by the company SID and the item's Group. A missing
                // company or item makes these dereferences throw, which the catch reports.
                List parameters = loadParameters(cache.getUserId(), company.SID, item.Group);
                openParameterPopup(parameters);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    // Opens the item-tax dialog for the current line after making sure lblTaxDetail carries an
    // EMobileItemTax tag.
    View.OnClickListener lblTaxDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The first open creates an empty tax tag; later opens reuse the one stored by the
                // dialog's OK button.
                if (lblTaxDetail.getTag() == null) {
                    lblTaxDetail.setTag(new EMobileItemTax());
                }

                itemTaxDetail = new EMobileItemTax();

                itemTaxDetail = (EMobileItemTax) lblTaxDetail.getTag();

                openItemTaxPopup(itemTaxDetail);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    // Recomputes the SGST amount as line amount × rate / 100 whenever the rate changes, for
    // example 180 × 9 / 100 = 16.2. An emptied rate resets the amount to "0.00".
    TextWatcher txtSGSTRateTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence source, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence source, int start, int before, int count) {
            try {
                if (source.toString().isEmpty())
                    txtSGSTAmount.setText("0.00");
                else {
                    double sgstValue = ((Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtSGSTRate.getText().toString())) / 100);
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtSGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, sgstValue));
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    // Same rule for CGST: amount × rate / 100 written to txtCGSTAmount, or "0.00" for an empty
    // rate.
    TextWatcher txtCGSTRateTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty())
                    txtCGSTAmount.setText("0.00");
                else {
                    double cgstValue = ((Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtCGSTRate.getText().toString())) / 100);
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, cgstValue));
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    // Same rule for cess: the line amount times the cess rate, divided by 100.
    TextWatcher txtCessRateTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty())
                    txtCessAmount.setText("0.00");
                else {
                    double cessValue = ((Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtCessRate.getText().toString())) / 100);
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCessAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, cessValue));
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    // Configures the sundry dialog for the chosen bill sundry: account dropdown visibility, and
    // the starting percent or amount. Nothing happens without a company.
    AdapterView.OnItemClickListener ddlBillSundryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
                if (company != null) {
                    if (billSundry != null) {
                        // Each account row is shown only when B9 is false and B11, or B12 for the
                        // party row, is set. Either branch reloads both account dropdowns, because
                        // loadBillSundryParty fills the two from one list.
                        if (!billSundry.B9 && billSundry.B11) {
                            ddlBillSundrySaleAccount.setVisibility(View.VISIBLE);
                            lblBillSundrySaleAccount.setVisibility(View.VISIBLE);
                            loadBillSundryParty(cache.getUserId(), company.SID);
                        } else {
                            ddlBillSundrySaleAccount.setVisibility(View.GONE);
                            lblBillSundrySaleAccount.setVisibility(View.GONE);
                        }
                        if (!billSundry.B9 && billSundry.B12) {
                            ddlBillSundryPartyAccount.setVisibility(View.VISIBLE);
                            lblBillSundryParty.setVisibility(View.VISIBLE);
                            loadBillSundryParty(cache.getUserId(), company.SID);
                        } else {
                            ddlBillSundryPartyAccount.setVisibility(View.GONE);
                            lblBillSundryParty.setVisibility(View.GONE);
                        }
                        // Percent defaults apply only for tax-applicable companies with a sale
                        // type selected; without a sale type, both fields keep their previous
                        // text.
                        if (company.TaxApplicable) {
                            EMobileMasterFull saletype = (EMobileMasterFull) ddlSaleType.getSelectedItem();
                            if (saletype != null) {
                                // When I2 is 0, the percent is fixed at 0.0 and disabled, and the
                                // sundry's D2 is used directly as the amount.
                                if (billSundry.I2 == 0) {
                                    txtTaxPercent.setText("0.0");
                                    txtTaxPercent.setEnabled(false);
                                    txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, billSundry.D2));
                                } else {
                                    txtTaxPercent.setEnabled(true);
                                    // Later assignments win: D2 (when above 0) is written first,
                                    // then replaced by the sale type's D4 when I5 is 51, or by its
                                    // D1 when I5 is 52, 53 or 1. Each write runs the percent
                                    // watcher, which recomputes the amount.
                                    if (billSundry.D2 > 0.0) {
                                        txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, billSundry.D2));
                                    }
                                    if (billSundry.I5 == 51) {
                                        txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, saletype.D4));
                                    }
                                    if (billSundry.I5 == 52 || billSundry.I5 == 53 || billSundry.I5 == 1) {
                                        txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, saletype.D1));
                                    }
                                }
                            }
                        } else {
                            // For companies without tax, both percent and amount restart at 0.0.
                            txtTaxPercent.setText("0.0");
                            txtTaxAmount.setText("0.0");
                        }

                    } else {
                        // Clearing the sundry selection zeroes the fields and hides both account
                        // rows.
                        txtTaxPercent.setText("0.0");
                        txtTaxAmount.setText("0.0");
                        ddlBillSundrySaleAccount.setVisibility(View.GONE);
                        lblBillSundrySaleAccount.setVisibility(View.GONE);
                        ddlBillSundryPartyAccount.setVisibility(View.GONE);
                        lblBillSundryParty.setVisibility(View.GONE);
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    // Sundry-percent watcher: computes a base from the items or earlier sundries according to the
    // sundry's I2 and I3, then writes the resulting amount.
    TextWatcher txtTaxPercentTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // detach the paired watcher so the two fields don't keep updating each other
                txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);
                // The base calculation is duplicated in the amount watcher and in updateSundries;
                // all three must change together to stay consistent.
                EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
                String amount1 = itemTotal.getText()
                        .toString();
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                double amount, taxable, tax, taxrate, taxAmount;
                // An emptied percent zeroes the amount. A blank itemTotal label skips the
                // calculation.
                if (s.toString()
                        .isEmpty()) {
                    txtTaxAmount.setText("0.00");
                } else if (!amount1.isEmpty()) {
                    amount = Utility.parseDouble(amount1);
                    if (billSundry != null) {
                        // When I2 is 1 the amount is base / 100 × percent, and the base depends on
                        // I3. Any I3 value not handled here leaves the base 0.
                        if (billSundry.I2 == 1) {
                            taxAmount = 0;
                            // When I3 is 0, the base is the sum of Price × Quantity, or D1 percent
                            // of it when D1 is not 0. Example: items 4 × 45 and 2 × 10 give 200.
                            if (billSundry.I3 == 0) {
                                for (EMobileItem item : itemInfo) {
                                    if (billSundry.D1 == 0.0) {
                                        taxAmount += item.Price * item.Quantity;
                                    } else {
                                        taxAmount += (item.Quantity * item.Price / 100.0) * billSundry.D1;
                                    }
                                }
                            } else if (billSundry.I3 == 1) {
                                // When I3 is 1, the same sum uses MRPPrice in place of Price.
                                for (EMobileItem item : itemInfo) {
                                    if (billSundry.D1 == 0.0) {
                                        taxAmount += item.MRPPrice * item.Quantity;
                                    } else {
                                        taxAmount += (item.Quantity * item.MRPPrice / 100.0) * billSundry.D1;
                                    }
                                }
                            } else if (billSundry.I3 == 2) {
                                // When I3 is 2 or 8, the base is the itemTotal label (the sum of
                                // amounts with tax), or D1 percent of it.
                                if (billSundry.D1 != 0.0) {
                                    taxAmount += (amount / 100.0) * billSundry.D1;
                                } else {
                                    taxAmount = amount;
                                }
                            } else if (billSundry.I3 == 4) {
                                // When I3 is 4, the base is the amount of the last sundry in
                                // taxInfo, which is 0 if there is none. updateSundries instead
                                // uses the sundry just before the one being recomputed.
                                if (taxInfo.size() > 0) {
                                    EMobileVoucherTax currentTax = taxInfo.get(taxInfo.size() - 1);
                                    if (billSundry.D1 == 0.0) {
                                        taxAmount += currentTax.Amount;
                                    } else {
                                        taxAmount += (currentTax.Amount / 100.0) * billSundry.D1;
                                    }
                                }
                            } else if (billSundry.I3 == 8) {
                                if (billSundry.D1 != 0.0) {
                                    taxAmount += (amount / 100.0) * billSundry.D1;
                                } else {
                                    taxAmount = amount;
                                }
                            } else if (billSundry.I3 == 6) {
                                // When I3 is 6, the base is getTaxableAmount: item value plus or
                                // minus earlier sundries, up to the first sundry of kind 51, 52,
                                // 53 or 1.
                                taxable = getTaxableAmount();
                                if (billSundry.D1 != 0.0) {
                                    taxAmount += (taxable / 100.0) * billSundry.D1;
                                } else {
                                    taxAmount = taxable;
                                }
                            }
                            taxrate = Utility.parseDouble(txtTaxPercent.getText()
                                    .toString());
                            // Example: base 200 at 5 percent gives 200 / 100 × 5 = 10.
                            tax = (taxAmount / 100.0) * taxrate;
                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, tax));
                        } else if (billSundry.I2 == 2) {
                            // When I2 is 2 the percent acts as a per-unit rate: the total quantity
                            // times the rate, so quantities 4 and 6 at 2 give 20. When I2 is 3,
                            // AltQuantity is summed instead.
                            taxAmount = 0.0;
                            for (EMobileItem item : itemInfo) {
                                taxAmount += item.Quantity;
                            }
                            taxrate = Utility.parseDouble(txtTaxPercent.getText()
                                    .toString());
                            tax = taxAmount * taxrate;
                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, tax));
                        } else if (billSundry.I2 == 3) {
                            taxAmount = 0.0;
                            for (EMobileItem item : itemInfo) {
                                taxAmount += item.AltQuantity;
                            }
                            taxrate = Utility.parseDouble(txtTaxPercent.getText()
                                    .toString());
                            tax = taxAmount * taxrate;
                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, tax));
                        }
                    }
                }
                // Reattached at the end of the normal path, so later amount edits again
                // back-compute the percent.
                txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    // Sundry-amount watcher: the inverse of the percent watcher, deriving the percent or per-unit
    // rate from a typed amount over the same base.
    TextWatcher txtTaxAmountTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // detach the paired watcher so the two fields don't keep updating each other
                txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);
                EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
                String amount2 = itemTotal.getText()
                        .toString();
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                double taxAmount, amount, taxable, tax, taxrate;
                // An emptied amount resets the percent to "0.00". The percent watcher is detached
                // at this point, so that write does not recompute an amount.
                if (s.toString()
                        .isEmpty()) {
                    txtTaxPercent.setText("0.00");
                } else if (!amount2.isEmpty()) {
                    amount = Utility.parseDouble(amount2);
                    if (billSundry != null) {
                        // The base is computed exactly as in the percent watcher, so a round trip
                        // between the two fields gives the same pair of values.
                        if (billSundry.I2 == 1) {
                            taxAmount = 0;
                            if (billSundry.I3 == 0) {
                                for (EMobileItem item : itemInfo) {
                                    if (billSundry.D1 == 0.0) {
                                        taxAmount += item.Price * item.Quantity;
                                    } else {
                                        taxAmount += (item.Quantity * item.Price / 100.0) * billSundry.D1;
                                    }
                                }
                            } else if (billSundry.I3 == 1) {
                                for (EMobileItem item : itemInfo) {
                                    if (billSundry.D1 == 0.0) {
                                        taxAmount += item.MRPPrice * item.Quantity;
                                    } else {
                                        taxAmount += (item.Quantity * item.MRPPrice / 100.0) * billSundry.D1;
                                    }
                                }
                            } else if (billSundry.I3 == 2) {
                                if (billSundry.D1 != 0.0) {
                                    taxAmount += (amount / 100.0) * billSundry.D1;
                                } else {
                                    taxAmount = amount;
                                }
                            } else if (billSundry.I3 == 4) {
                                if (taxInfo.size() > 0) {
                                    EMobileVoucherTax currentTax = taxInfo.get(taxInfo.size() - 1);
                                    if (billSundry.D1 == 0.0) {
                                        taxAmount += currentTax.Amount;
                                    } else {
                                        taxAmount += (currentTax.Amount / 100.0) * billSundry.D1;
                                    }
                                }
                            } else if (billSundry.I3 == 8) {
                                if (billSundry.D1 != 0.0) {
                                    taxAmount += (amount / 100.0) * billSundry.D1;
                                } else {
                                    taxAmount = amount;
                                }
                            } else if (billSundry.I3 == 6) {
                                taxable = getTaxableAmount();
                                if (billSundry.D1 != 0.0) {
                                    taxAmount += (taxable / 100.0) * billSundry.D1;
                                } else {
                                    taxAmount = taxable;
                                }
                            }
                            taxrate = Utility.parseDouble(txtTaxAmount.getText()
                                    .toString());
                            // Percent = amount × 100 / base; an amount of 10 on a base of 200
                            // gives 5.
                            tax = (taxrate * 100.0) / taxAmount;
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, tax));
                        } else if (billSundry.I2 == 2) {
                            taxAmount = 0.0;
                            for (EMobileItem item : itemInfo) {
                                taxAmount += item.Quantity;
                            }
                            taxrate = Utility.parseDouble(txtTaxAmount.getText()
                                    .toString());
                            // For quantity-based sundries, the rate is the amount over the total
                            // quantity: 20 / 10 = 2.
                            tax = taxrate / taxAmount;
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, tax));
                        } else if (billSundry.I2 == 3) {
                            taxAmount = 0.0;
                            for (EMobileItem item : itemInfo) {
                                taxAmount += item.AltQuantity;
                            }
                            taxrate = Utility.parseDouble(txtTaxAmount.getText()
                                    .toString());
                            tax = taxrate / taxAmount;
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, tax));
                        }
                    }
                }
                // Reattaching the percent watcher restores the two-way link after this write.
                txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    // IGST counterpart of the SGST and CGST watchers: the line amount times the rate, divided by
    // 100.
    TextWatcher txtIGSTRateTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString()
                        .isEmpty()) {
                    txtIGSTAmount.setText("0.00");
                } else {
                    double amount = Utility.parseDouble(txtAmount.getText()
                            .toString());
                    double irate = Utility.parseDouble(txtIGSTRate.getText()
                            .toString());
                    // Example: amount 180 at an IGST rate of 18 gives 32.4.
                    double iamount = (amount * irate) / 100.0;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtIGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, iamount));
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    // bal is released after the base teardown; it can be null only if onCreate failed before
    // loadData.
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (bal != null) {
                bal.destroy();
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // A second press within BACK_PRESS_DELAY milliseconds of the previous one closes the
        // screen; any other press only shows the toast.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
            super.close();
        } else {
            showMessageToast("Press BACK again to exit", false);
        }
        // The time is stored on every press, so the window is always measured from the most recent
        // press.
        backPressed = System.currentTimeMillis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.voucher_action_menu, menu);
        return true;
    }


    // Save action. It may add a round-off sundry before storing the voucher; other menu ids fall
    // through to the base handler.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.save_menu:
                    // A save refused by validation must not leave a round-off sundry behind.
                    if (!validateVoucher()) return true;

                    EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                    EMobileVoucherTax tInfo = new EMobileVoucherTax();

                    EMobileMasterFull sInfo = (EMobileMasterFull) ddlSeries.getSelectedItem();
                    MobileVoucherConfiguration vc = new MobileVoucherConfiguration(this);
                    // The series configuration decides whether and how the grand total is rounded.
                    // It is read only after validation, so a company and series are known to be
                    // chosen.
                    EMobileVoucherConfiguration configInfo = vc.getSeriesConfiguration(cache.getUserId(), companyInfo.SID, sInfo.Code);

                    // Round off the grand total with a bill sundry when the series asks for it
                    if (configInfo.B63) {
                        // The fraction is taken from the displayed grand total text by splitting
                        // at the decimal point; splitAmount[1] holds the digits after it.
                        String amount = lblGrandTotal.getText().toString();
                        String splitAmount[] = amount.split("\\.");

                        // A zero fraction, or a total shown with no point, adds no sundry.
                        if (splitAmount.length > 1 && Utility.parseDouble("0." + splitAmount[1]) != 0) {
                            // When I20 is 1 the total is rounded up: a TaxNature 1 sundry under
                            // code L12 adds the missing part. For 1234.56 it adds 1 − 0.56 = 0.44.
                            if (configInfo.I20 == 1) {
                                tInfo.SerialNo = taxInfo.size() + 1;
                                tInfo.Code = configInfo.L12;
                                tInfo.BillSundryName = getSundryName((int) configInfo.L12);
                                tInfo.TaxNature = 1;
                                tInfo.Amount = 1 - Utility.parseDouble("0." + splitAmount[1]);
                            } else if (configInfo.I20 == 2) {
                                // When I20 is 2 the total is rounded down: a TaxNature 0 sundry
                                // under code L11 removes the fraction, 0.56 for 1234.56.
                                tInfo.SerialNo = taxInfo.size() + 1;
                                tInfo.Code = configInfo.L11;
                                tInfo.TaxNature = 0;
                                tInfo.BillSundryName = getSundryName((int) configInfo.L11);
                                tInfo.Amount = Utility.parseDouble("0." + splitAmount[1]);
                            } else if (configInfo.I20 == 3) {
                                // When I20 is 3 the nearer whole value wins. The number of zeros
                                // appended after .5 comes from the digit count of amountDecimals:
                                // 2 has one digit, so the loop appends two zeros and the threshold
                                // is .500, that is 0.5.
                                int numberOfDigits = String.valueOf(amountDecimals).length();
                                StringBuilder stringZeros = new StringBuilder();

                                for (int i = 0; i <= numberOfDigits; i++) {
                                    stringZeros.append(0);
                                }

                                // The fraction is compared as a decimal: ".56" gives 0.56, which
                                // is at least 0.5, so the total is rounded up by 0.44. A fraction
                                // of .25 would be subtracted instead.
                                double remainderDivide = Utility.parseDouble("." + splitAmount[1]);
                                double ref = Utility.parseDouble(".5" + stringZeros);
                                if (remainderDivide >= ref) {
                                    tInfo.SerialNo = taxInfo.size() + 1;
                                    tInfo.Code = configInfo.L12;
                                    tInfo.TaxNature = 1;
                                    tInfo.BillSundryName = getSundryName((int) configInfo.L12);
                                    tInfo.Amount = 1 - Utility.parseDouble("0." + splitAmount[1]);
                                } else {
                                    tInfo.SerialNo = taxInfo.size() + 1;
                                    tInfo.Code = configInfo.L11;
                                    tInfo.TaxNature = 0;
                                    tInfo.BillSundryName = getSundryName((int) configInfo.L11);
                                    tInfo.Amount = Utility.parseDouble("0." + splitAmount[1]);
                                }
                            }
                        }

                        // tInfo.Code stays 0 when no branch ran (a zero fraction or another I20
                        // value), and then nothing is added.
                        if (tInfo.Code != 0) {
                            taxInfo.add(tInfo);

                            populateTaxList();

                            // The tax total is refreshed right after the new sundry is listed; the
                            // grand total is recomputed just below with it included.
                            taxTotal.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, adjustTaxTotal()));
                        }
                    }
                    // The grand total is recomputed for every save, with or without a round-off
                    // sundry.
                    adjustGrandTotal();
                    // saveVoucher validates again before storing, then leaves this screen for the
                    // edit screen.
                    saveVoucher();
                    return true;
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }

        return super.onOptionsItemSelected(item);
    }

    // Resolves a sundry name through bal for the selected company; called only while building the
    // round-off entry.
    private String getSundryName(int code) {
        EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        return bal.getSundryName(code, companyInfo.SID);
    }

    //region Events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate receives the layout id and two flags; ads load into adContainer before
        // the rest of the setup.
        try {
            super.onCreate(savedInstanceState, R.layout.inv_add_sale_quotation_voucher_screen, true, true);
            super.loadAds(findViewById(R.id.adContainer), R.string.add_sale_order_voucher_ad_unit_id, AdSize.SMART_BANNER);

            // Three tabs share one TabHost, so onTabChanged can tell by index when the user moves
            // to the Item tab.
            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(this);
            tabHost.setup();

            TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("Header");
            tabSpec1.setIndicator("Header");
            tabSpec1.setContent(R.id.header_tab);

            TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Item");
            tabSpec2.setIndicator("Item");
            tabSpec2.setContent(R.id.item_tab);

            TabHost.TabSpec tabSpec3 = tabHost.newTabSpec("Sundries");
            tabSpec3.setIndicator("Sundries");
            tabSpec3.setContent(R.id.tax_tab);

            tabHost.addTab(tabSpec1);
            tabHost.addTab(tabSpec2);
            tabHost.addTab(tabSpec3);

            dtpDate = (DateTimePickerEx) findViewById(R.id.dtpDate);

            txtNumber = (EditTextEx) findViewById(R.id.txtNumber);

            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);

            ddlSeries = (DropDownListEx) findViewById(R.id.ddlSeries);

            ddlParty = (DropDownListEx) findViewById(R.id.ddlParty);
            ddlParty.setOnItemClickListener(ddlPartyClickListener);

            lblOutstanding = (TextView) findViewById(R.id.lblOutstanding);

            pnlSaleType = (RelativeLayout) findViewById(R.id.pnlSaleType);

            ddlSaleType = (DropDownListEx) findViewById(R.id.ddlSaleType);

            pnlGodown = (RelativeLayout) findViewById(R.id.pnlGodown);

            ddlGodown = (DropDownListEx) findViewById(R.id.ddlGodown);

            txtNarration = (EditText) findViewById(R.id.txtNarration);

            lstItems = (ListViewEx) findViewById(R.id.lstItems);

            btnAdd = (ImageView) findViewById(R.id.btnAdd);
            btnAdd.setOnClickListener(btnAddClickListener);

            lstTaxes = (ListViewEx) findViewById(R.id.lstTaxes);

            btnAddTax = (ImageView) findViewById(R.id.btnAddTax);
            btnAddTax.setOnClickListener(btnAddTaxClickListener);

            itemTotal = (TextView) findViewById(R.id.itemTotal);
            taxTotal = (TextView) findViewById(R.id.taxTotal);
            lblCount = (TextView) findViewById(R.id.lblCount);
            lblGrandTotal = (TextView) findViewById(R.id.lblGrandTotal);

            // Called last, because loading companies and building the voucher use the dropdowns
            // and labels found above.
            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        try {
            // Moving to the Item tab, index 1, copies the header into voucherInfo and records the
            // chosen company, series, sale type and godown as preferences.
            if (tabHost.getCurrentTab() == 1) {
                preserveHeader();
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }
    //endregion

    //region Data Loading
    private void loadData() throws Exception {
        // bal and voucherInfo must exist before any company is chosen, because loadSeries reads
        // voucherInfo.Type and saving uses bal.
        bal = new MobileSaleQuotationVoucher(this);

        initializeVoucher();

        loadCompanies(cache.getUserId());
    }

    // Fills the company dropdown from MobileCompanyFull, closing that business object even when
    // listing fails.
    private void loadCompanies(long userId) throws Exception {
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> listObject;

        try {
            bal = new MobileCompanyFull(this);

            listObject = bal.listCompany(userId);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        // A null result becomes an empty list, so the default entry can always be inserted.
        if (listObject == null) {
            listObject = new ArrayList<>();
        }

        // Position 0 is always the default placeholder; validateVoucher treats its SID of 0 as no
        // company.
        listObject.add(0, (EMobileCompanyFull) getDefaultCompanyDataObject());

        ArrayAdapterEx<EMobileCompanyFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, listObject,
                null);
        ddlCompany.setAdapter(adapter, listObject);

        // With exactly one real company (size 2 including the placeholder), that company is
        // selected; otherwise the last saved SaleQuotationCompany preference is restored if it is
        // still listed.
        if (listObject.size() == 2) {
            ddlCompany.setSelectedItem(1);
        } else {
            // The preference is stored as text, defaulting to "0", and is parsed with
            // Long.parseLong.
            long sid = Long.parseLong(super.getPreference("SaleQuotationCompany", "0"));

            int position = super.getCompanyPosition(listObject, sid);

            if (position >= 0) {
                ddlCompany.setSelectedItem(position);
            }
        }
    }

    // Lists the series for voucherInfo.Type, inserts the default entry, and preselects a single
    // series or the last-used one.
    private void loadSeries(long sid, long userId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> listObject;

        try {
            bal = new MobileMasterFull(this);

            // Both arguments are passed through in their declared order to listSeries.
            listObject = bal.listSeries(sid, userId, voucherInfo.Type);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        if (listObject == null) {
            listObject = new ArrayList<>();
        }

        listObject.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, listObject,
                null);
        ddlSeries.setAdapter(adapter, listObject);

        if (listObject.size() == 2) {
            ddlSeries.setSelectedItem(1);
        } else {
            // The preference is keyed by the second argument, which callers pass as the company
            // SID; that matches the key preserveHeader uses when saving the series choice.
            long code = Long.parseLong(super.getPreference(userId, "SaleQuotationSeries", "0"));

            int position = super.getMasterPosition(listObject, code);

            if (position >= 0) {
                ddlSeries.setSelectedItem(position);
            }
        }
    }

    // Fills the date picker through setDate when the second argument, the company SID from
    // callers, is above 0, and clears it otherwise.
    private void loadDate(long sid, long seriesId) throws Exception {
        if (seriesId > 0) {
            dtpDate.setDate();
        } else {
            dtpDate.setText("");
        }
    }

    // A real company gets a number from Utility.getUniqueVoucherNumber for the first argument,
    // which callers pass as the user id; without a company the number is cleared.
    private void loadNumber(long userId, long code) throws Exception {
        if (code > 0) {
            txtNumber.setText(Utility.getUniqueVoucherNumber(userId));
        } else {
            txtNumber.setText("");
        }
    }

    // Party accounts are displayed by Alias, and a single party is selected automatically. No
    // preference is restored, so each voucher starts without a party unless only one exists.
    private void loadParties(long sid, long userId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> listObject;

        try {
            bal = new MobileMasterFull(this);

            listObject = bal.listPartyAccounts(sid, userId);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        if (listObject == null) {
            listObject = new ArrayList<>();
        }

        listObject.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, listObject,
                "Alias");
        ddlParty.setAdapter(adapter, listObject);

        if (listObject.size() == 2) {
            ddlParty.setSelectedItem(1);
        }
    }

    // Same pattern as the series loader, restoring the SaleQuotationSaleType preference keyed by
    // the second argument.
    private void loadSaleTypes(long sid, long userId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> listObject;

        try {
            bal = new MobileMasterFull(this);

            listObject = bal.listSaleTypes(sid, userId);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        if (listObject == null) {
            listObject = new ArrayList<>();
        }

        listObject.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, listObject,
                null);
        ddlSaleType.setAdapter(adapter, listObject);

        if (listObject.size() == 2) {
            ddlSaleType.setSelectedItem(1);
        } else {
            long code = Long.parseLong(super.getPreference(userId, "SaleQuotationSaleType", "0"));

            int position = super.getMasterPosition(listObject, code);

            if (position >= 0) {
                ddlSaleType.setSelectedItem(position);
            }
        }
    }

    // Same pattern again for godowns, restoring the SaleQuotationGodown preference.
    private void loadGodowns(long sid, long userId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> listObject;

        try {
            bal = new MobileMasterFull(this);

            listObject = bal.listGodowns(sid, userId);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        if (listObject == null) {
            listObject = new ArrayList<>();
        }

        listObject.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, listObject,
                null);
        ddlGodown.setAdapter(adapter, listObject);

        if (listObject.size() == 2) {
            ddlGodown.setSelectedItem(1);
        } else {
            long code = Long.parseLong(super.getPreference(userId, "SaleQuotationGodown", "0"));

            int position = super.getMasterPosition(listObject, code);

            if (position >= 0) {
                ddlGodown.setSelectedItem(position);
            }
        }
    }

    // Item groups always start with a placeholder and always select it, so items are first listed
    // unfiltered.
    private void loadItemGroups(long sid, long userId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> listObject;

        try {
            bal = new MobileMasterFull(this);

            listObject = bal.listItemGroups(sid, userId);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        if (listObject == null) {
            listObject = new ArrayList<>();
        }

        EMobileMasterFull MasterObject = getDefaultMasterDataObject();
        // The placeholder is named "All" when the second argument is above 0, and left blank
        // otherwise.
        MasterObject.Name = userId > 0 ? "All" : "";

        listObject.add(0, MasterObject);

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, listObject,
                "Alias");

        ddlItemGroup.setAdapter(adapter, listObject);

        // This always holds, since the placeholder was just added, so position 0 is selected every
        // time.
        if (listObject.size() > 0) {
            ddlItemGroup.setSelectedItem(0);
        }
    }

    // Lists items for the selected group, or all items when the group is missing or is the
    // placeholder with Code 0.
    private void loadItems(long sid, long userId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> listObject;

        try {
            EMobileMasterFull itemGroup = (EMobileMasterFull) ddlItemGroup.getSelectedItem();

            bal = new MobileMasterFull(this);

            if (itemGroup != null) {
                if (itemGroup.Code > 0)
                    listObject = bal.listItems(sid, userId, itemGroup.Code);
                else
                    listObject = bal.listItems(sid, userId);
            } else {
                listObject = bal.listItems(sid, userId);
            }
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        if (listObject == null) {
            listObject = new ArrayList<>();
        }

        listObject.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, listObject,
                "Alias");
        ddlItem.setAdapter(adapter, listObject);

        if (listObject.size() == 2) {
            ddlItem.setSelectedItem(1);
        }
    }

    // Units are listed in the order preserveItem relies on: placeholder, first listed unit, then
    // any further units.
    private void loadUnits(long sid, long userId, long itemId, boolean isSecondUnitAllowed) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> listObject;

        try {
            bal = new MobileMasterFull(this);

            listObject = bal.listUnits(sid, userId, itemId, isSecondUnitAllowed);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }

        if (listObject == null) {
            listObject = new ArrayList<>();
        }

        listObject.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, listObject,
                null);
        ddlUnit.setAdapter(adapter, listObject);

        // Unless the stop-unit-defaulting permission applies, the first real unit is preselected
        // whenever one exists.
        if (!userPermissions.hasStopUnitDefaultingPermission(cache.getUserId()) && (ddlUnit.getCount() > 1)) {
            ddlUnit.setSelectedItem(1);
        }
    }

    //endregion

    //region Controls
    //endregion

    //region Variables
    //endregion

    private boolean isParameterExists(long series, long item, long account) throws Exception {
        // Each lookup opens its own MobileParameter and releases it in finally, whether or not the
        // query throws.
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

    // Returns the parameter definitions that openParameterPopup lays out as up to three inputs.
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

    // Fills the bill sundry dropdown for the current popup, displayed by Alias, and selects a
    // single sundry automatically.
    private void loadBillSundry(long type, long account) throws Exception {
        MobileMasterFull objData = null;
        try {
            objData = new MobileMasterFull(this);
            List<EMobileMasterFull> lstData = objData.listBillSundry(type, account);

            if (lstData == null)
                lstData = new ArrayList<>();

            // The placeholder at position 0 has Code 0, which validateTax rejects.
            lstData.add(0, getDefaultMasterDataObject());

            ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(AddSaleQuotationVoucherActivity.this, R.layout.gen_spinner_item, lstData, "Alias");
            ddlBillSundry.setAdapter(adapter, lstData);

            if (lstData.size() == 2)
                ddlBillSundry.setSelectedItem(1);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (objData != null)
                objData.destroy();
        }
    }

    // Fills both sundry account dropdowns from non-party accounts, using one adapter for both.
    private void loadBillSundryParty(long type, long account) throws Exception {
        MobileMasterFull objData = null;
        try {
            objData = new MobileMasterFull(this);
            List<EMobileMasterFull> lstData = objData.listNonPartyAccounts(type, account);

            if (lstData == null)
                lstData = new ArrayList<>();

            lstData.add(0, getDefaultMasterDataObject());

            ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(AddSaleQuotationVoucherActivity.this, R.layout.gen_spinner_item, lstData, "Alias");
            // Because the two dropdowns share one list, an automatic selection picks the same
            // account in each.
            ddlBillSundrySaleAccount.setAdapter(adapter, lstData);
            ddlBillSundryPartyAccount.setAdapter(adapter, lstData);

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
        // Without a company, the header is left untouched.
        EMobileCompanyFull oSelectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (oSelectedCompany == null)
            return;

        voucherInfo.CompanyID = oSelectedCompany.SID;
        voucherInfo.CompanyName = oSelectedCompany.Name;
        voucherInfo.CompanyPrintName = oSelectedCompany.Print;
        // Remembered so loadCompanies can preselect this company next time.
        super.setPreference("SaleQuotationCompany", String.valueOf(oSelectedCompany.SID));

        EMobileMasterFull oSelectedSeries = (EMobileMasterFull) ddlSeries.getSelectedItem();
        if (oSelectedSeries != null) {
            voucherInfo.SeriesCode = oSelectedSeries.Code;
            // Series, sale type and godown preferences are keyed by the company SID, so each
            // company keeps its own defaults.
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
        // A sale type is stored only for tax-applicable companies; TaxationType becomes 1 when B3
        // is set, and RegionType is 0 only when I1 is 0.
        if (oSelectedSaleType != null && oSelectedCompany.TaxApplicable) {
            voucherInfo.SaleTypeCode = oSelectedSaleType.Code;
            voucherInfo.TaxationType = (byte) (oSelectedSaleType.B3 ? 1 : 0);
            voucherInfo.RegionType = (byte) (oSelectedSaleType.I1 == 0 ? 0 : 1);
            super.setPreference(oSelectedCompany.SID, "SaleQuotationSaleType", String.valueOf(oSelectedSaleType.Code));
        } else
            voucherInfo.SaleTypeCode = 0;

        EMobileMasterFull oSelectedGodown = (EMobileMasterFull) ddlGodown.getSelectedItem();
        // The godown is kept only for multi-godown companies; otherwise the code is 0.
        if (oSelectedGodown != null && oSelectedCompany.MultiGodown) {
            voucherInfo.GodownCode = oSelectedGodown.Code;
            super.setPreference(oSelectedCompany.SID, "SaleQuotationGodown", String.valueOf(oSelectedGodown.Code));
        } else
            voucherInfo.GodownCode = 0;

        // SaleAmount is the sum of line amounts before item tax.
        voucherInfo.SaleAmount = 0;
        for (EMobileItem oItem : itemInfo)
            voucherInfo.SaleAmount += oItem.Amount;

        voucherInfo.Narration = txtNarration.getText().toString();
    }

    // Turns the item dialog into an EMobileItem, either updating the row being edited or appending
    // a new one. Returns false when validation fails or no item is selected.
    private boolean preserveItem() throws ParseException {
        if (!validateItem())
            return false;

        EMobileMasterFull oSelectedItem = (EMobileMasterFull) ddlItem.getSelectedItem();
        if (oSelectedItem == null)
            return false;

        // editItem marks edit mode by tagging ddlItem with the row, so the existing object in
        // itemInfo is updated in place.
        boolean bEditItem = false;
        if (ddlItem.getTag() != null && ddlItem.getTag() instanceof EMobileItem)
            bEditItem = true;

        EMobileItem objItem;
        if (bEditItem) {
            int iIndex = itemInfo.indexOf(ddlItem.getTag());
            objItem = itemInfo.get(iIndex);
        } else {
            // New rows take the next serial number and copy identity and conversion factors from
            // the item master; edited rows keep theirs.
            objItem = new EMobileItem();

            objItem.SerialNo = itemInfo.size() + 1;
            objItem.Code = oSelectedItem.Code;
            objItem.ItemName = oSelectedItem.Name;
            objItem.ItemPrintName = oSelectedItem.Print;

            objItem.ConversionFactor = oSelectedItem.D1;
            objItem.PkgConversionFactor = oSelectedItem.D24;
        }

        EMobileMasterFull oSelectedUnit = (EMobileMasterFull) ddlUnit.getSelectedItem();

        // Compares the chosen unit with the item's CM1 and CM2 codes. ddlUnit positions matter: 1
        // is the base unit, 2 the alternate unit when the count exceeds 2, and 3 the package unit
        // after that.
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

            // Example with a conversion factor of 12: a quantity of 2 gives an AltQuantity of 24.
            // Without an alternate unit, both quantities are equal.
            objItem.Quantity = Utility.parseDouble(txtQuantity.getText().toString());
            if (bHasAltUnit)
                objItem.AltQuantity = objItem.Quantity * objItem.ConversionFactor;
            else
                objItem.AltQuantity = objItem.Quantity;

            objItem.ListPrice = Utility.parseDouble(txtPrice.getText().toString());

            // Price is the effective, after-discount price, and ListPrice keeps the typed list
            // price. Example: a Price of 120 gives an AltPrice of 10.
            objItem.Price = Utility.parseDouble(txtEffectivePrice.getText().toString());
            if (bHasAltUnit)
                objItem.AltPrice = objItem.Price / objItem.ConversionFactor;
            else
                objItem.AltPrice = objItem.Price;

            // Each parameter row is rescaled from its QuantityEntered in the same way as the line,
            // and its Amount is Quantity × Price.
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

            // When the alternate unit is chosen, quantities are entered in that unit: an
            // AltQuantity of 24 with a factor of 12 gives a Quantity of 2, and an AltPrice of 10
            // gives a Price of 120.
            objItem.AltQuantity = Utility.parseDouble(txtQuantity.getText().toString());
            objItem.Quantity = objItem.AltQuantity / objItem.ConversionFactor;

            objItem.AltPrice = Utility.parseDouble(txtEffectivePrice.getText().toString());
            objItem.Price = objItem.AltPrice * objItem.ConversionFactor;

            objItem.ListPrice = Utility.parseDouble(txtPrice.getText().toString());

            if (lblParameter.getTag() != null) {
                List<EMobileItemParameter> lstData = (List<EMobileItemParameter>) lblParameter.getTag();

                for (EMobileItemParameter objParameter : lstData) {
                    objParameter.ConversionFactor = objItem.ConversionFactor;
                    objParameter.AltQuantity = objParameter.QuantityEntered;
                    objParameter.Quantity = objParameter.AltQuantity / objParameter.ConversionFactor;
                    objParameter.AltPrice = objItem.AltPrice;
                    objParameter.Price = objParameter.AltPrice * objParameter.ConversionFactor;
                    objParameter.Amount = objParameter.Quantity * objParameter.Price;
                }

                objItem.Parameters = lstData;
            }
        } else {
            // Selected Unit is Package Unit
            EMobileMasterFull oBaseUnit = (EMobileMasterFull) ddlUnit.getItem(1);
            // Package branch: the package unit's name is read from position 3 when an alternate
            // unit exists, otherwise from position 2.
            boolean bHasAltUnit = ddlUnit.getCount() > 2;

            // The package quantity converts to base units through PkgConversionFactor: 3 packages
            // of 10 give a Quantity of 30.
            objItem.PkgQuantity = Utility.parseDouble(txtQuantity.getText().toString());
            objItem.Quantity = objItem.PkgQuantity * objItem.PkgConversionFactor;

            if (bHasAltUnit) {
                objItem.AltQuantity = objItem.Quantity * objItem.ConversionFactor;
                objItem.AltUnitName = ((EMobileMasterFull) ddlUnit.getItem(2)).Name;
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

            // The package price is the effective price; a PkgPrice of 500 with a factor of 10
            // gives a Price of 50.
            objItem.PkgPrice = Utility.parseDouble(txtEffectivePrice.getText().toString());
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
                    // Parameter rows use the package factor, and their price is the package price.
                    objParameter.ConversionFactor = objItem.PkgConversionFactor;
                    objParameter.Quantity = objParameter.QuantityEntered;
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

        // The item-tax tag comes from the tax dialog; without one, the row gets an empty
        // EMobileItemTax.
        if (lblTaxDetail.getTag() != null)
            objItem.Tax = (EMobileItemTax) lblTaxDetail.getTag();
        else
            objItem.Tax = new EMobileItemTax();

        // Amount and AmountWithTax are taken from the dialog fields as shown, not recomputed from
        // quantity and price.
        objItem.Amount = Utility.parseDouble(txtAmount.getText().toString());
        objItem.AmountWithTax = Utility.parseDouble(txtAmountWithTax.getText().toString());
        objItem.Description1 = txtDescription1.getText().toString();

        objItem.HsnCode = oSelectedItem.HsnCode;

        objItem.DiscountValue = Utility.parseDouble(txtDiscountValue.getText().toString());
        objItem.DiscountAmount = Utility.parseDouble(txtDiscountAmount.getText().toString());

        // An MRP of zero or empty falls back to the item master's D2.
        objItem.MRPPrice = Utility.parseDouble(txtMRP.getText().toString());
        if (objItem.MRPPrice == 0)
            objItem.MRPPrice = oSelectedItem.D2;

        // In edit mode the row is already in itemInfo, so it is not added a second time.
        if (!bEditItem)
            itemInfo.add(objItem);

        // Once any item is stored, the company dropdown is locked so items cannot mix companies;
        // adjustItemTotal and adjustItemSerialNumberAndTotal unlock it when the list empties.
        ddlCompany.setEnabled(false);

        return true;
    }

    // Checks item, unit, quantity and price, in that order, showing the first problem found.
    private boolean validateItem() {
        // A null selection and the placeholder with Code 0 both count as no choice.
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

        // The quantity must be present and above zero.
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
            // With the stop-below-min-price permission, the effective price must reach the item's
            // D10.
            if (Utility.parseDouble(txtEffectivePrice.getText().toString()) < ((EMobileMasterFull) ddlItem.getSelectedItem()).D10) {
                showMessageBox("Price is not allowed below min. sale price.");
                return false;
            }
        }

        return true;
    }

    // Requires a real bill sundry, a percent unless the sundry's I2 is 0, and always an amount.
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

        if (txtTaxAmount.getText().toString().isEmpty()) {
            showMessageBox("Bill Sundry Amount are required.");
            return false;
        }

        return true;
    }
    //endregion


    private void populateItemList() {
        // Rebuilds the item adapter over itemInfo and installs a multi-select action mode for
        // deleting several rows at once.
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        adapter = new SaleQuotationItemAdapter(this, lstItems, itemInfo,
                company.CountryCode);
        lstItems.setAdapter(adapter);
        // Multi-choice modal mode opens the contextual action bar with voucher_item_action_menu
        // once a row is checked.
        lstItems.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstItems.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                                  boolean checked) {
                mode.setTitle(lstItems.getCheckedItemCount() + " item(s) selected");
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                android.view.MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_item_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            // The adapter's selection is read before any removal.
                            selected = adapter.getSelectedIds();

                            // Rows are removed from the highest position down, so removing one
                            // does not shift the positions of rows still waiting to be read.
                            for (int i = selected.size() - 1; i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileItem selectedItem = adapter.getItem(  selected.keyAt(i));
                                    adapter.remove(selectedItem);
                                }
                            }

                            // itemTotal is refreshed before updateSundries, because that method
                            // reads the label to recompute percentage sundries.
                            EMobileCompanyFull company =
                                    (EMobileCompanyFull) ddlCompany.getSelectedItem();
                            itemTotal.setText(Utility.roundOffDecimals
                                    (company.CountryCode, amountDecimals, adjustItemTotal()));

                            adjustItemSerialNumberAndTotal();
                            updateSundries();
                            populateTaxList();
                            taxTotal.setText(Utility.roundOffDecimals
                                    (company.CountryCode, amountDecimals, adjustTaxTotal()));
                            // The grand total comes last, after both item and sundry figures are
                            // current.
                            adjustGrandTotal();

                            showMessageToast("Item(s) deleted successfully.");
                            mode.finish(); // Action picked, so close the CAB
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
                // Closing the action bar clears the adapter's selection.
                adapter.removeSelection();
            }
        });
    }

    // Renumbers items from 1 and writes the plain-amount total to voucherInfo.Amount and
    // lblGrandTotal. adjustGrandTotal later replaces both with the figure that includes tax and
    // sundries.
    private void adjustItemSerialNumberAndTotal() {
        int len = itemInfo.size();
        double total = 0.0;
        EMobileItem item;
        for (int i = 0; i < len; i++) {
            item = itemInfo.get(i);
            if (item != null) {
                item.SerialNo = i + 1;
                total += item.Amount;
                double num = item.Quantity;
            }
        }

        voucherInfo.Amount = total;
        lblCount.setText(String.valueOf(len));
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // Unlike adjustItemTotal, this total sums Amount without item tax.
        lblGrandTotal.setText(Utility.roundOffDecimals
                (company.CountryCode, amountDecimals, total));

        // An empty item list unlocks the company dropdown again.
        if (len <= 0)
            ddlCompany.setEnabled(true);
    }

    // Grand total = itemTotal label + sundries with TaxNature 1 − all other sundries. Example: 200
    // with +10 and −5 gives 205.
    private void adjustGrandTotal() {
        String iTotal = itemTotal.getText().toString();
        String tTotal = lblGrandTotal.getText().toString();
        // Parsing the label means the grand total uses the rounded item total as displayed.
        double total = Utility.parseDouble(iTotal);

        int len = taxInfo.size();
        EMobileVoucherTax tax;

        for (int i = 0; i < len; i++) {
            tax = taxInfo.get(i);
            if (tax != null) {
                try {
                    if (tax.TaxNature == 1) total += tax.Amount;
                    else total -= tax.Amount;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // The result also becomes voucherInfo.Amount, so the stored voucher carries the same
        // figure as the label.
        voucherInfo.Amount = total;
        lblGrandTotal.setText(Utility.roundOffDecimals(company.CountryCode,
                amountDecimals, total));
    }

    // Renumbers the items and returns the sum of AmountWithTax, which the callers display as the
    // item total.
    private double adjustItemTotal() {
        double total = 0.0;
        int len = itemInfo.size();
        EMobileItem item;
        for (int i = 0; i < len; i++) {
            item = itemInfo.get(i);
            if (item != null) {
                item.SerialNo = i + 1;
                total += item.AmountWithTax;
            }
        }

        // Unlocks the company when no items remain.
        if (len <= 0)
            ddlCompany.setEnabled(true);

        return total;
    }

    // Sums every sundry's Amount regardless of TaxNature, so deductions also raise this total; in
    // the example above, 10 and 5 give 15.
    private double adjustTaxTotal() {
        double total = 0.0;
        int len = taxInfo.size();
        EMobileVoucherTax tax;

        for (int i = 0; i < len; i++) {
            tax = taxInfo.get(i);
            if (tax != null) total += tax.Amount;
        }

        return total;
    }

    // Starts a blank voucher with Status 0 and new item and sundry lists; called on creation and
    // on every company change.
    private void initializeVoucher() {
        voucherInfo = new EMobileSaleQuotationVoucher();
        voucherInfo.Status = 0;
        itemInfo = new ArrayList<EMobileItem>();
        taxInfo = new ArrayList<EMobileVoucherTax>();
    }

    // Validates company, series, date, party, then sale type and godown when the company needs
    // them, then at least one item. Placeholders (SID or Code 0) count as missing.
    private boolean validateVoucher() {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        } else {
            EMobileCompanyFull temp = (EMobileCompanyFull) ddlCompany.getSelectedItem();
            if (temp.SID == 0) {
                showMessageBox("Company is required.");
                return false;
            }
        }

        if (ddlSeries.getSelectedItem() == null) {
            showMessageBox("Series is required.");
            return false;
        } else {
            EMobileMasterFull temp = (EMobileMasterFull) ddlSeries.getSelectedItem();
            if (temp.Code == 0) {
                showMessageBox("Series is required.");
                return false;
            }
        }

        if (dtpDate.getText().toString().trim().isEmpty()) {
            showMessageBox("Date is required.");
            return false;
        } else if (!dtpDate.validateDate()) {
            showMessageBox("Date is not valid.");
            return false;
        }

        if (ddlParty.getSelectedItem() == null) {
            showMessageBox("Party is required.");
            return false;
        } else {
            EMobileMasterFull temp = (EMobileMasterFull) ddlParty.getSelectedItem();
            if (temp.Code == 0) {
                showMessageBox("Party is required.");
                return false;
            }
        }

        // Sale type and godown are required only under the same company flags that show their
        // panels.
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (company.TaxApplicable) {
            if (ddlSaleType.getSelectedItem() == null) {
                showMessageBox("Sales Type is required.");
                return false;
            } else {
                EMobileMasterFull temp = (EMobileMasterFull) ddlSaleType.getSelectedItem();
                if (temp.Code == 0) {
                    showMessageBox("Sales Type is required.");
                    return false;
                }
            }
        }

        if (company.MultiGodown) {
            if (ddlGodown.getSelectedItem() == null) {
                showMessageBox("Godown is required.");
                return false;
            } else {
                EMobileMasterFull temp = (EMobileMasterFull) ddlGodown.getSelectedItem();
                if (temp.Code == 0) {
                    showMessageBox("Godown is required.");
                    return false;
                }
            }
        }

        if (itemInfo == null || itemInfo.size() <= 0) {
            showMessageBox("Items are required.");
            return false;
        }

        return true;
    }

    // Copies the header and attaches the current lists right before saving.
    private void preserveVoucher() throws ParseException {
        preserveHeader();
        voucherInfo.Items = itemInfo;
        voucherInfo.Taxes = taxInfo;
    }

    private void saveVoucher() throws ParseException {
        // Validation is repeated here, so this method can be called on its own without storing an
        // invalid voucher.
        if (!validateVoucher()) return;

        preserveVoucher();
        // bal stores the voucher for the current user; voucherInfo.MID is read afterward to open
        // the edit screen.
        bal.saveVoucher(cache.getUserId(), voucherInfo);

        showMessageToast("Sale Quotation saved successfully.");
        // Opens the edit screen for this voucher, passing MID and FTE as string extras.
        Intent intent = new Intent(this, EditSaleQuotationVoucherActivity.class);
        intent.putExtra("MID", String.valueOf(voucherInfo.MID));
        intent.putExtra("FTE", String.valueOf(true));
        navigateFromRightToLeft(intent, true);
    }

    // Recomputes the Amount of every stored sundry from its master definition after the items
    // change, using each sundry's stored Rate.
    private void updateSundries() {
        double amount = 0.0;
        // Opens a MobileMasterFull for the master lookups and releases it after the loop.
        MobileMasterFull _master = new MobileMasterFull(this);

        String tTotal = itemTotal.getText().toString();
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        // This is the itemTotal label, so it must already show the new item total when this runs.
        amount = Utility.parseDouble(tTotal);

        for (int i = 0; i <= taxInfo.size() - 1; i++) {
            EMobileVoucherTax taxMaster = taxInfo.get(i);
            // Each sundry's master is fetched by its Code; if no master is found, that sundry
            // keeps its old amount.
            EMobileMasterFull master = _master.getMaster(cache.getUserId(),
                    company.SID, taxMaster.Code);

            if (master != null) {
                // Same bases as the percent watcher, except case 4, which takes the sundry just
                // before this one in taxInfo and uses 0 for the first one.
                if (master.I2 == 1) {
                    amount = 0.0;
                    switch (master.I3) {
                        case 0:
                            for (EMobileItem item : itemInfo) {
                                if (master.D1 == 0)
                                    amount = amount + item.Price * item.Quantity;
                                else
                                    amount = amount +
                                            (item.Quantity *
                                                    item.Price / 100) * master.D1;
                            }
                            break;
                        case 1:
                            for (EMobileItem item : itemInfo) {
                                if (master.D1 == 0)
                                    amount = amount + item.MRPPrice * item.Quantity;
                                else
                                    amount = amount +
                                            (item.Quantity *
                                                    item.MRPPrice / 100) * master.D1;
                            }
                            break;
                        case 2:
                            if (master.D1 == 0)
                                amount = Utility.parseDouble(tTotal);
                            else
                                amount = ((Utility.parseDouble(tTotal) / 100)
                                        * master.D1);
                            break;
                        case 4:
                            // Example: a second sundry with D1 0 and Rate 10, after a first of 9,
                            // gets 9 / 100 × 10 = 0.9.
                            if (taxInfo.size() > 0) {
                                if (i > 0) {
                                    EMobileVoucherTax cTax =
                                            taxInfo.get(i - 1);
                                    if (master.D1 == 0)
                                        amount = cTax.Amount;
                                    else amount = (cTax.Amount / 100) * master.D1;
                                } else
                                    amount = 0.0;
                            }
                            break;
                        case 6:
                            // Case 6 uses getTaxableAmount, which looks masters up in
                            // ddlBillSundry and so needs the sundry dropdown from a tax dialog.
                            amount = getTaxableAmount();
                            if (master.D1 != 0)
                                amount = (amount / 100) * master.D1;
                            break;
                        case 8:
                            if (master.D1 != 0)
                                amount = ((Utility.parseDouble(tTotal) / 100)
                                        * master.D1);
                            else
                                amount = Utility.parseDouble(tTotal);
                            break;
                    }

                    // Percentage sundries get base / 100 × Rate; rows whose master has I2 of 0
                    // keep their fixed amount.
                    taxMaster.Amount = (amount / 100) * taxMaster.Rate;
                } else if (master.I2 == 2) {
                    amount = 0.0;
                    for (EMobileItem item : itemInfo) {
                        amount = amount + (item.Quantity);
                    }
                    // Quantity-based sundries multiply the summed Quantity, or the summed
                    // AltQuantity when I2 is 3, by Rate.
                    taxMaster.Amount = amount * taxMaster.Rate;
                } else if (master.I2 == 3) {
                    amount = 0.0;
                    for (EMobileItem item : itemInfo) {
                        amount = amount + (item.AltQuantity);
                    }
                    taxMaster.Amount = amount * taxMaster.Rate;
                }
            }
        }
        _master.destroy();
    }

    // Per-row menu callback taking a menu id and row position: edit reopens the item dialog, and
    // delete removes the row and refreshes every total.
    public void adapterItemMenuClick(int id, int position) {
        try {
            switch (id) {
                case R.id.edit:
                    editItem(position);
                    break;
                case R.id.delete:
                    // deleteItem refreshes the itemTotal label first, which updateSundries then
                    // reads.
                    deleteItem(position);
                    updateSundries();
                    populateTaxList();

                    EMobileCompanyFull company =
                            (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    taxTotal.setText(Utility.roundOffDecimals
                            (company.CountryCode, amountDecimals, adjustTaxTotal()));
                    adjustGrandTotal();
                    break;
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    // Opens a new item dialog and fills it from the stored row, so OK updates that row instead of
    // adding one.
    private void editItem(int position) throws Exception {
        EMobileItem info = adapter.getItem(position);

        // The popup must be opened first, because it rebinds the fields written below.
        openItemPopup();

        /* Temporarily remove listeners */
        txtQuantity.removeTextChangedListener(txtQuantityTextChangedListener);
        // With the watchers detached, writing the stored values does not recompute amounts from
        // partial input.
        txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
        txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
        txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
        txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

        // Group and item are locked, and the row is attached as ddlItem's tag, which preserveItem
        // reads to switch to edit mode.
        ddlItemGroup.setEnabled(false);
        ddlItem.setSelectedItem("Code", info.Code);
        ddlItem.setTag(info);
        ddlItem.setEnabled(false);

        // Quantity and effective price are shown in the unit the row was entered in: UnitType 1
        // for alternate, 0 for base, anything else for package.
        if (info.UnitType == 1) {
            ddlUnit.setSelectedItem("Code", info.AltUnit);
            txtQuantity.setText(String.valueOf(info.AltQuantity));
            txtPrice.setText(String.valueOf(info.ListPrice));
            txtEffectivePrice.setText(String.valueOf(info.AltPrice));
        } else if (info.UnitType == 0) {
            ddlUnit.setSelectedItem("Code", info.Unit);
            txtQuantity.setText(String.valueOf(info.Quantity));
            txtPrice.setText(String.valueOf(info.ListPrice));
            txtEffectivePrice.setText(String.valueOf(info.Price));
        } else {
            ddlUnit.setSelectedItem("Code", info.PkgUnit);
            txtQuantity.setText(String.valueOf(info.PkgQuantity));
            txtPrice.setText(String.valueOf(info.ListPrice));
            txtEffectivePrice.setText(String.valueOf(info.PkgPrice));
        }

        // Amount, discounts, parameters and item tax are restored exactly as stored, so an
        // unchanged OK keeps the same figures.
        txtAmount.setText(String.valueOf(info.Amount));
        txtDescription1.setText(info.Description1);
        txtDiscountValue.setText(String.valueOf(info.DiscountValue));
        txtDiscountAmount.setText(String.valueOf(info.DiscountAmount));
        lblParameter.setTag(info.Parameters);
        txtAmountWithTax.setText(String.valueOf(info.AmountWithTax));
        lblTaxDetail.setTag(info.Tax);

        /* Add listeners */
        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
        // Reattached in full, so later edits in the dialog behave normally.
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);
        txtAmount.addTextChangedListener(txtAmountTextChangedListener);
    }

    // Removes the row and refreshes the item total and serial numbers; the sundries and tax total
    // are refreshed by the caller.
    private void deleteItem(int position) {
        adapter.remove(position);
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        itemTotal.setText(Utility.roundOffDecimals(company.CountryCode,
                amountDecimals, adjustItemTotal()));

        // Renumbering also unlocks the company dropdown when the last item is removed.
        adjustItemSerialNumberAndTotal();
    }

	// region member properties
	// This list is shared with parameterAdapter and summed into the item quantity when the
	// parameter popup is confirmed.
	// This field is read after preserveItemTax() to set the tag and compute the amount with tax.

	// end region

	// region dialog popups

	private void openItemPopup() throws Exception {
		// Inflates a new item dialog, rebinds every item field and attaches its watchers and
		// listeners.
		LayoutInflater inflater = getLayoutInflater();
		View alertDialogView = inflater.inflate(
				R.layout.inv_sale_quotation_item_screen, null);

		ddlItemGroup = (DropDownListEx) alertDialogView
				.findViewById(R.id.ddlItemGroup);
		ddlItemGroup.setOnItemClickListener(ddlItemGroupClickListener);

		ddlItem = (DropDownListEx) alertDialogView.findViewById(R.id.ddlItem);
		ddlItem.setOnItemClickListener(ddlItemClickListener);

		lblStock = (TextView) alertDialogView.findViewById(R.id.lblStock);
		ddlUnit = (DropDownListEx) alertDialogView.findViewById(R.id.ddlUnit);
		ddlUnit.setOnItemClickListener(ddlUnitClickListener);

		txtQuantity = (EditText) alertDialogView.findViewById(R.id.txtQuantity);
		txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);

		lblParameter = (TextView) alertDialogView
				.findViewById(R.id.lblParameter);
		lblParameter.setOnClickListener(lblParameterClickListener);
		txtPrice = (EditText) alertDialogView.findViewById(R.id.txtPrice);
		txtPrice.addTextChangedListener(txtPriceTextChangedListener);
		lblItemMrp = (TextView) alertDialogView.findViewById(R.id.lblItemMrp);
		lblMRP = (TextView) alertDialogView.findViewById(R.id.lblMRP);
		txtMRP = (EditText) alertDialogView.findViewById(R.id.txtMRP);
		txtAmount = (EditText) alertDialogView.findViewById(R.id.txtAmount);
		txtAmount.addTextChangedListener(txtAmountTextChangedListener);
		lblAmountWithTax = (TextView) alertDialogView
				.findViewById(R.id.lblAmountWithTax);
		txtAmountWithTax = (EditText) alertDialogView
				.findViewById(R.id.txtAmountWithTax);
		lblTaxDetail = (TextView) alertDialogView
				.findViewById(R.id.lblTaxDetail);
		lblTaxDetail.setOnClickListener(lblTaxDetailClickListener);
		lblDiscountValue = (TextView) alertDialogView
				.findViewById(R.id.lblDiscountValue);
		txtDiscountValue = (EditText) alertDialogView
				.findViewById(R.id.txtDiscountValue);
		txtDiscountValue
				.addTextChangedListener(txtDiscountValueTextChangedListener);
		lblDiscountAmount = (TextView) alertDialogView
				.findViewById(R.id.lblDiscountAmount);
		txtDiscountAmount = (EditText) alertDialogView
				.findViewById(R.id.txtDiscountAmount);
		txtDiscountAmount
				.addTextChangedListener(txtDiscountAmountTextChangedListener);
		lblEffectivePrice = (TextView) alertDialogView
				.findViewById(R.id.lblEffectivePrice);
		txtEffectivePrice = (TextView) alertDialogView
				.findViewById(R.id.txtEffectivePrice);
		txtDescription1 = (EditText) alertDialogView
				.findViewById(R.id.txtDescription1);

		long selectedCompanyId;

		// Item groups load for the company, and the tax link and amount-with-tax fields show only
		// when the sale type has B3 or B13 set. Without a sale type, they keep their layout
		// visibility.
		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany
				.getSelectedItem();
		if (company != null) {
			selectedCompanyId = company.SID;
			loadItemGroups(cache.getUserId(), selectedCompanyId);
			EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType
					.getSelectedItem();
			if (saleType != null) {
				if (saleType.B3 || saleType.B13) {
					lblTaxDetail.setVisibility(View.VISIBLE);
					lblAmountWithTax.setVisibility(View.VISIBLE);
					txtAmountWithTax.setVisibility(View.VISIBLE);
				} else {
					lblTaxDetail.setVisibility(View.GONE);
					lblAmountWithTax.setVisibility(View.GONE);
					txtAmountWithTax.setVisibility(View.GONE);
				}
			}
		} else {
			loadItemGroups(cache.getUserId(), 0);
			lblTaxDetail.setVisibility(View.GONE);
			lblAmountWithTax.setVisibility(View.GONE);
			txtAmountWithTax.setVisibility(View.GONE);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this,
						android.R.style.Theme_Holo_Light_Dialog));
		builder.setView(alertDialogView);
		builder.setTitle("Item");
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		final android.app.AlertDialog dialog = builder.create();
		dialog.show();
		// The positive button's listener is replaced after show(), so a failed validation does not
		// dismiss the dialog.
		Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {

					// Refresh order after a stored item: list, item total, serials, sundry
					// amounts, sundry list, tax total, grand total, each step reading what the
					// previous one wrote.
					if (preserveItem()) {
						populateItemList();
						EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany
								.getSelectedItem();
						itemTotal.setText(Utility.roundOffDecimals(
								selectedCompany.CountryCode, amountDecimals,
								adjustItemTotal()));
						// This briefly puts the plain-amount total in lblGrandTotal, which
						// adjustGrandTotal replaces below.
						adjustItemSerialNumberAndTotal();
						updateSundries();
						populateTaxList();
						taxTotal.setText(Utility.roundOffDecimals(
								selectedCompany.CountryCode, amountDecimals,
								adjustTaxTotal()));
						adjustGrandTotal();
						dialog.dismiss();
					}

				} catch (Exception ex) {
					LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());
				}
			}
		});
	}

	// Inflates the item-tax dialog, prefills GST and cess rates from the item's tax category, and
	// stores the result on lblTaxDetail.
	private void openItemTaxPopup(EMobileItemTax itemTax) throws Exception {
		LayoutInflater inflater = getLayoutInflater();
		View alertDialogView = inflater.inflate(R.layout.inv_item_tax_detail,
				null);
		lblSGSTRate = (TextView) alertDialogView.findViewById(R.id.lblSGSTRate);
		txtSGSTRate = (EditText) alertDialogView.findViewById(R.id.txtSGSTRate);
		txtSGSTRate.addTextChangedListener(txtSGSTRateTextChangedListener);
		lblSGSTAmount = (TextView) alertDialogView
				.findViewById(R.id.lblSGSTAmount);
		txtSGSTAmount = (EditText) alertDialogView
				.findViewById(R.id.txtSGSTAmount);
		lblCGSTRate = (TextView) alertDialogView.findViewById(R.id.lblCGSTRate);
		txtCGSTRate = (EditText) alertDialogView.findViewById(R.id.txtCGSTRate);
		txtCGSTRate.addTextChangedListener(txtCGSTRateTextChangedListener);
		lblCGSTAmount = (TextView) alertDialogView
				.findViewById(R.id.lblCGSTAmount);
		txtCGSTAmount = (EditText) alertDialogView
				.findViewById(R.id.txtCGSTAmount);
		lblIGSTRate = (TextView) alertDialogView.findViewById(R.id.lblIGSTRate);
		txtIGSTRate = (EditText) alertDialogView.findViewById(R.id.txtIGSTRate);
		txtIGSTRate.addTextChangedListener(txtIGSTRateTextChangedListener);
		lblIGSTAmount = (TextView) alertDialogView
				.findViewById(R.id.lblIGSTAmount);
		txtIGSTAmount = (EditText) alertDialogView
				.findViewById(R.id.txtIGSTAmount);
		lblCessRate = (TextView) alertDialogView.findViewById(R.id.lblCessRate);
		txtCessRate = (EditText) alertDialogView.findViewById(R.id.txtCessRate);
		txtCessRate.addTextChangedListener(txtCessRateTextChangedListener);
		lblCessAmount = (TextView) alertDialogView
				.findViewById(R.id.lblCessAmount);
		txtCessAmount = (EditText) alertDialogView
				.findViewById(R.id.txtCessAmount);
		// The tax category is found through the item's CM8 for the selected company.
		EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany
				.getSelectedItem();

		MobileMasterSupport masterSupport = new MobileMasterSupport(this);
		EMobileMasterConfigurations masterConfiguration = masterSupport
				.GetTaxCategoryDetail(cache.getUserId(), company.SID, item.CM8);
		EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType
				.getSelectedItem();
		if (saleType != null) {
			// A sale type with I1 of 0 shows SGST and CGST, prefilled from D8 and D1; any other
			// value shows only IGST, from D2. Setting a rate fires its watcher, which fills the
			// amount from txtAmount.
			if (saleType.I1 == 0) {
				lblSGSTRate.setVisibility(View.VISIBLE);
				txtSGSTRate.setVisibility(View.VISIBLE);
				lblSGSTAmount.setVisibility(View.VISIBLE);
				txtSGSTAmount.setVisibility(View.VISIBLE);
				lblCGSTRate.setVisibility(View.VISIBLE);
				txtCGSTRate.setVisibility(View.VISIBLE);
				lblCGSTAmount.setVisibility(View.VISIBLE);
				txtCGSTAmount.setVisibility(View.VISIBLE);
				lblIGSTRate.setVisibility(View.GONE);
				txtIGSTRate.setVisibility(View.GONE);
				lblIGSTAmount.setVisibility(View.GONE);
				txtIGSTAmount.setVisibility(View.GONE);

				txtSGSTRate.setText(Utility.roundOffDecimals(
						company.CountryCode, amountDecimals,
						masterConfiguration.D8));
				txtCGSTRate.setText(Utility.roundOffDecimals(
						company.CountryCode, amountDecimals,
						masterConfiguration.D1));
			} else {
				lblSGSTRate.setVisibility(View.GONE);
				txtSGSTRate.setVisibility(View.GONE);
				lblSGSTAmount.setVisibility(View.GONE);
				txtSGSTAmount.setVisibility(View.GONE);
				lblCGSTRate.setVisibility(View.GONE);
				txtCGSTRate.setVisibility(View.GONE);
				lblCGSTAmount.setVisibility(View.GONE);
				txtCGSTAmount.setVisibility(View.GONE);
				lblIGSTRate.setVisibility(View.VISIBLE);
				txtIGSTRate.setVisibility(View.VISIBLE);
				lblIGSTAmount.setVisibility(View.VISIBLE);
				txtIGSTAmount.setVisibility(View.VISIBLE);
				txtIGSTRate.setText(Utility.roundOffDecimals(
						company.CountryCode, amountDecimals,
						masterConfiguration.D2));

			}
			// Cess fields are shown and prefilled from D4 only when the category's B4 flag is set.
			if (masterConfiguration.B4) {
				lblCessRate.setVisibility(View.VISIBLE);
				txtCessRate.setVisibility(View.VISIBLE);
				lblCessAmount.setVisibility(View.VISIBLE);
				txtCessAmount.setVisibility(View.VISIBLE);
				txtCessRate.setText(Utility.roundOffDecimals(
						company.CountryCode, amountDecimals,
						masterConfiguration.D4));
			} else {
				lblCessRate.setVisibility(View.GONE);
				txtCessRate.setVisibility(View.GONE);
				lblCessAmount.setVisibility(View.GONE);
				txtCessAmount.setVisibility(View.GONE);
			}

		}
		btnOK = (ImageView) alertDialogView.findViewById(R.id.btnOK);
		// The in-dialog OK image only records the values into itemTaxDetail; the dialog stays open
		// and the tag is untouched.
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					preserveItemTax();
				} catch (Exception ex) {
					LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());
				}

			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this,
						android.R.style.Theme_Holo_Light_Dialog));
		builder.setView(alertDialogView);
		builder.setTitle("Item wise Tax");
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		final android.app.AlertDialog dialog = builder.create();
		dialog.show();
		Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// The tax is rebuilt from the fields before tagging, so the stored tax matches
					// what is shown.
					preserveItemTax();
					lblTaxDetail.setTag(itemTaxDetail);
					double rawAmount = Utility.parseDouble(txtAmount.getText()
							.toString());
					EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany
							.getSelectedItem();
					// Amount with tax = line amount + TotalGstAmount; 180 with 16.2 SGST and 16.2
					// CGST gives 212.4.
					txtAmountWithTax.setText(Utility.roundOffDecimals(
							selectedCompany.CountryCode, amountDecimals,
							rawAmount + itemTaxDetail.TotalGstAmount));
					dialog.dismiss();
				} catch (Exception ex) {
					LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());
				}
			}
		});
	}

	// Lays out up to three parameter inputs from the definitions, collects rows into
	// parameterList, and on OK writes the total quantity back to the item.
	private void openParameterPopup(List<EMobileParameter> parameterMasters)
			throws Exception {
		LayoutInflater inflater = getLayoutInflater();
		View alertDialogView = inflater.inflate(
				R.layout.inv_item_parameter_screen, null);

		TabHost parameterTabHost = (TabHost) alertDialogView
				.findViewById(R.id.tabHost);
		parameterTabHost.setup();

		// The Add tab holds the inputs and the List tab the rows collected so far.
		TabSpec tab1 = parameterTabHost.newTabSpec("Add");
		tab1.setIndicator("Add");
		tab1.setContent(R.id.add_parameter_tab);

		TabSpec tab2 = parameterTabHost.newTabSpec("List");
		tab2.setIndicator("List");
		tab2.setContent(R.id.list_parameter_tab);

		parameterTabHost.addTab(tab1);
		parameterTabHost.addTab(tab2);

		lblParameter1 = (TextView) alertDialogView
				.findViewById(R.id.lblParameter1);
		txtParameter1 = (EditText) alertDialogView
				.findViewById(R.id.txtParameter1);
		ddlParameter1 = (DropDownListEx) alertDialogView
				.findViewById(R.id.ddlParameter1);

		lblParameter2 = (TextView) alertDialogView
				.findViewById(R.id.lblParameter2);
		txtParameter2 = (EditText) alertDialogView
				.findViewById(R.id.txtParameter2);
		ddlParameter2 = (DropDownListEx) alertDialogView
				.findViewById(R.id.ddlParameter2);

		lblParameter3 = (TextView) alertDialogView
				.findViewById(R.id.lblParameter3);
		txtParameter3 = (EditText) alertDialogView
				.findViewById(R.id.txtParameter3);
		ddlParameter3 = (DropDownListEx) alertDialogView
				.findViewById(R.id.ddlParameter3);

		txtParameterQuantity = (EditText) alertDialogView
				.findViewById(R.id.txtQuantity);
		btnAddParameter = (ImageView) alertDialogView.findViewById(R.id.btnAdd);
		btnAddParameter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					preserveParameter();
				} catch (Exception ex) {
					LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());
				}

			}
		});
		lstParameters = (ListView) alertDialogView
				.findViewById(R.id.lstParameters);
		parameterAdapter = new ParameterItemAdapter(
				AddSaleQuotationVoucherActivity.this, parameterList);
		lstParameters.setAdapter(parameterAdapter);

		int parameterCount = parameterMasters.size();

		// One or two definitions hide the unused rows; three or more fill all three inputs from
		// the first three definitions.
		if (parameterCount == 1) {
			parseParameter1(parameterMasters);
			lblParameter2.setVisibility(View.GONE);
			txtParameter2.setVisibility(View.GONE);
			ddlParameter2.setVisibility(View.GONE);
			lblParameter3.setVisibility(View.GONE);
			txtParameter3.setVisibility(View.GONE);
			ddlParameter3.setVisibility(View.GONE);
		} else if (parameterCount == 2) {
			parseParameter1(parameterMasters);
			parseParameter2(parameterMasters);
			lblParameter3.setVisibility(View.GONE);
			txtParameter3.setVisibility(View.GONE);
			ddlParameter3.setVisibility(View.GONE);
		} else {
			parseParameter1(parameterMasters);
			parseParameter2(parameterMasters);
			parseParameter3(parameterMasters);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this,
						android.R.style.Theme_Holo_Light_Dialog));
		builder.setView(alertDialogView);
		builder.setTitle("Parameters");
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		final android.app.AlertDialog dialog = builder.create();
		dialog.show();
		Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// The item quantity becomes the sum of the entered row quantities, for example
					// 3 and 5 make 8. Writing it fires the quantity watcher, which recomputes the
					// amount.
					double totalQuantity = 0;
					for (EMobileItemParameter itemParameter : parameterList) {
						totalQuantity += itemParameter.QuantityEntered;
					}
					// With no rows, txtQuantity is left as it was.
					if (parameterList.size() > 0) {
						txtQuantity.setText(String.valueOf(totalQuantity));
					}
					// The tag gets its own copy of the list, so further popup edits do not change
					// it until the next OK.
					List<EMobileItemParameter> tempList = new ArrayList<EMobileItemParameter>();
					tempList.addAll(parameterList);
					lblParameter.setTag(tempList);
					dialog.dismiss();
				} catch (Exception ex) {
					LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());
				}
			}
		});
	}
	// endregion


    public void adapterTaxMenuClick(int itemId, int position) {
        // Row menu callback for the sundry list: delete or edit by position.
        try {
            switch (itemId) {
                case R.id.delete:
                    deleteTax(position);
                    break;
                case R.id.edit:
                    editTax(position);
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    // Converts the sundry dialog into an EMobileVoucherTax, updating the edited row or appending a
    // new one.
    private boolean preserveTax() throws ParseException {
        boolean editing = false;

        if (!validateTax())
            return false;

        EMobileMasterFull item = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
        if (item == null)
            return false;

        // editTax tags ddlBillSundry with the row, which makes this an in-place edit.
        if (ddlBillSundry.getTag() != null && ddlBillSundry.getTag() instanceof EMobileVoucherTax) {
            editing = true;
        }

        EMobileVoucherTax tax;
        if (editing) {
            int ix = taxInfo.indexOf(ddlBillSundry.getTag());
            tax = taxInfo.get(ix);
        } else {
            tax = new EMobileVoucherTax();
            // New rows copy the serial, code, name, I2 and D2 from the master; edited rows keep
            // theirs.
            tax.SerialNo = taxInfo.size() + 1;
            tax.Code = item.Code;
            tax.BillSundryName = item.Name;
            tax.I2 = item.I2;
            tax.D2 = item.D2;
        }
        // TaxNature is taken from the master's I1 each time; adjustGrandTotal adds nature 1 and
        // subtracts the rest.
        tax.TaxNature = (byte) item.I1;

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // Rate is stored only when I2 is not 0, so fixed-amount sundries keep Rate at its default.
        if (item.I2 != 0) {
            double percent = Utility.parseDouble(txtTaxPercent.getText().toString());
            tax.Rate = percent;
        }

        double amount = Utility.parseDouble(txtTaxAmount.getText().toString());
        tax.Amount = amount;
        tax.Narration = txtTaxNarration.getText().toString();

        EMobileMasterFull itemSaleAccount = (EMobileMasterFull) ddlBillSundrySaleAccount.getSelectedItem();
        if (itemSaleAccount != null) {
            tax.SaleAccountCode = itemSaleAccount.Code;
            tax.SaleAccountName = itemSaleAccount.Name;
        }
        EMobileMasterFull itemPartyAccount = (EMobileMasterFull) ddlBillSundryPartyAccount.getSelectedItem();
        if (itemPartyAccount != null) {
            tax.PartyAccountCode = itemPartyAccount.Code;
            tax.PartyAccountName = itemPartyAccount.Name;
        }
        if (!editing) {
            taxInfo.add(tax);

        }

        // A stored sundry also locks the company selection.
        ddlCompany.setEnabled(false);

        return true;
    }

    // Opens a new sundry dialog and fills it from the stored row with the percent and amount
    // watchers detached.
    private void editTax(int position) throws Exception {
        final EMobileVoucherTax tax = taxAdapter.getItem(position);

        // The popup is opened first, because it rebinds ddlBillSundry and the percent and amount
        // fields.
        openTaxPopup();

        txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

        ddlBillSundry.setSelectedItem("Code", Long.valueOf(tax.Code));
        EMobileMasterFull item = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
        // The tag switches preserveTax to edit mode, and the sundry itself cannot be changed.
        ddlBillSundry.setTag(tax);
        ddlBillSundry.setEnabled(false);

        if (!item.B9 && item.B11) {
            ddlBillSundrySaleAccount.setSelectedItem("Code", Long.valueOf(tax.SaleAccountCode));
        }

        if (!item.B9 && item.B12) {
            ddlBillSundryPartyAccount.setSelectedItem("Code", Long.valueOf(tax.PartyAccountCode));
        }

        // Fixed-amount sundries (I2 of 0) show 0.0 in a disabled percent field; the others show
        // the stored Rate.
        if (item.I2 == 0) {
            txtTaxPercent.setText("0.0");
            txtTaxPercent.setEnabled(false);
        } else {
            txtTaxPercent.setEnabled(true);
            txtTaxPercent.setText(String.valueOf(tax.Rate));
        }

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        txtTaxNarration.setText(tax.Narration);
        // The amount is restored from the stored row rather than recomputed.
        txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, tax.Amount));
        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
    }

    // Removes one sundry and refreshes only the tax and grand totals; the remaining sundry amounts
    // are not recomputed.
    private void deleteTax(int position) {
        taxAdapter.remove(position);

        double totalTaxAmount;

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        totalTaxAmount = adjustTaxTotal();

        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, totalTaxAmount));
        adjustGrandTotal();
    }

    // Inflates a new sundry dialog, binds its fields and watchers, and loads the company's bill
    // sundries.
    private void openTaxPopup() throws Exception {
        View dialogView = getLayoutInflater().inflate(R.layout.inv_voucher_billsundry_screen, null);

        ddlBillSundry = (DropDownListEx) dialogView.findViewById(R.id.ddlBillSundry);
        ddlBillSundry.setOnItemClickListener(ddlBillSundryClickListener);
        lblBillSundrySaleAccount = (TextView) dialogView.findViewById(R.id.lblBillSundryAccount);
        ddlBillSundrySaleAccount = (DropDownListEx) dialogView.findViewById(R.id.ddlBillSundryAccount);

        lblBillSundryParty = (TextView) dialogView.findViewById(R.id.lblBillSundryParty);
        ddlBillSundryPartyAccount = (DropDownListEx) dialogView.findViewById(R.id.ddlBillSundryParty);
        lblTaxPercent = (TextView) dialogView.findViewById(R.id.lblTaxPercent);
        txtTaxPercent = (EditText) dialogView.findViewById(R.id.txtTaxPercent);
        // The percent and amount fields are wired to each other's watchers at creation, so editing
        // either one updates the other.
        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount = (EditText) dialogView.findViewById(R.id.txtAmount);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
        txtTaxNarration = (EditText) dialogView.findViewById(R.id.txtNarration);

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        // Without a company, sundries are listed for account 0.
        if (company != null) {
            loadBillSundry(cache.getUserId(), company.SID);
        } else {
            loadBillSundry(cache.getUserId(), 0L);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));

        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle("Tax");
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        // The dialog is closed only when the tax could be stored
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    boolean taxPreserved = preserveTax();
                    if (taxPreserved) {
                        populateTaxList();

                        double totalTaxAmount;

                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                        totalTaxAmount = adjustTaxTotal();

                        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, totalTaxAmount));
                        adjustGrandTotal();

                        dialog.dismiss();
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    // Item value plus the signed amounts of the sundries before the first one whose master I5 is
    // 51, 52, 53 or 1.
    private double getTaxableAmount() {
        double grossValue = 0;
        double amount = 0;
        double totalAmount = 0;

        // Gross value is Price × Quantity summed over all items.
        for (EMobileItem item : itemInfo) {
            amount = item.Price * item.Quantity;
            grossValue += amount;
        }

        for (EMobileVoucherTax tax : taxInfo) {
            // Each sundry's master is found by name in ddlBillSundry, so a tax dialog must have
            // been opened to load that dropdown.
            int index = ddlBillSundry.getItemIndex("Name", tax.BillSundryName);
            EMobileMasterFull mf = (EMobileMasterFull) ddlBillSundry.getItem(index);

            // Sundries after the first matching kind are ignored. Example: gross 200, +10 freight,
            // −5 discount, then a kind-51 sundry gives 205.
            if (mf.I5 == 51) break;

            if (mf.I5 == 52) break;

            if (mf.I5 == 53) break;

            if (mf.I5 == 1) break;

            // TaxNature 1 adds the amount and any other nature subtracts it.
            if (tax.TaxNature == 1)
                amount = tax.Amount;
            else
                amount = tax.Amount * -1;

            totalAmount += amount;
        }

        return (grossValue + totalAmount);

    }

    // Rebuilds the sundry adapter over taxInfo and installs multi-select deletion for sundries.
    private void populateTaxList() {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        taxAdapter = new SaleQuotationVoucherTaxAdapter(this, lstTaxes, taxInfo, company.CountryCode);
        lstTaxes.setAdapter(taxAdapter);

        lstTaxes.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstTaxes.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                mode.setTitle(lstTaxes.getCheckedItemCount() + " tax(es) selected");
                taxAdapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.voucher_tax_action_menu, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                taxAdapter.removeSelection();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            selected = taxAdapter.getSelectedIds();
                            // Removal runs from the highest position down so the remaining
                            // positions stay valid.
                            for (int i = (selected.size() - 1); i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileVoucherTax tax = taxAdapter.getItem(selected.keyAt(i));
                                    taxAdapter.remove(tax);
                                }
                            }

                            EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                            // Only totals are refreshed after a bulk delete; the remaining sundry
                            // amounts stay as they were.
                            double totalTaxAmount = adjustTaxTotal();

                            taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, totalTaxAmount));

                            adjustGrandTotal();

                            showMessageToast("Tax(es) deleted successfully.");

                            mode.finish();
                            return true;
                        default:
                            return false;
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                return false;
            }

        });
    }

    // Adds one row from the visible parameter inputs, then clears the inputs for the next entry.
    private void preserveParameter() {
        if (!validateParameter()) return;

        EMobileItemParameter sp = new EMobileItemParameter();
        // Serial numbers continue from the current row count; deleteParameter renumbers after
        // removals.
        sp.SerialNo = parameterList.size() + 1;

        // Each parameter is read only when its label is shown: from the text box if visible,
        // otherwise from the dropdown's Name and Alias.
        if (lblParameter1.isShown()) {
            sp.P1Name = lblParameter1.getText().toString();
            if (txtParameter1.isShown()) {
                sp.P1Value = txtParameter1.getText().toString();
                sp.P1Alias = "";
            } else {
                EMobileParameterValue psv = (EMobileParameterValue) ddlParameter1.getSelectedItem();
                if (psv != null) {
                    sp.P1Value = psv.Name;
                    sp.P1Alias = psv.Alias;
                }
            }
        }
        if (lblParameter2.isShown()) {
            sp.P2Name = lblParameter2.getText().toString();
            if (txtParameter2.isShown()) {
                sp.P2Value = txtParameter2.getText().toString();
                sp.P2Alias = "";
            } else {
                EMobileParameterValue psv = (EMobileParameterValue) ddlParameter2.getSelectedItem();
                if (psv != null) {
                    sp.P2Value = psv.Name;
                    sp.P2Alias = psv.Alias;
                }
            }
        }
        if (lblParameter3.isShown()) {
            sp.P3Name = lblParameter3.getText().toString();
            if (txtParameter3.isShown()) {
                sp.P3Value = txtParameter3.getText().toString();
                sp.P3Alias = "";
            } else {
                EMobileParameterValue psv = (EMobileParameterValue) ddlParameter3.getSelectedItem();
                if (psv != null) {
                    sp.P3Value = psv.Name;
                    sp.P3Alias = psv.Alias;
                }
            }
        }
        // QuantityEntered is the raw quantity; preserveItem later converts it into base and
        // alternate units.
        sp.QuantityEntered = Utility.parseDouble(txtParameterQuantity.getText().toString());

        parameterList.add(sp);

        // A new adapter is set on the list view so the added row appears.
        parameterAdapter = new ParameterItemAdapter(this, parameterList);

        lstParameters.setAdapter(parameterAdapter);

        // All inputs are cleared, including the hidden ones, so stale values cannot leak into the
        // next row.
        txtParameter1.setText("");
        ddlParameter1.setText("");
        txtParameter2.setText("");
        ddlParameter2.setText("");
        txtParameter3.setText("");
        ddlParameter3.setText("");
        txtParameterQuantity.setText("");
    }

    // Reads every rate and amount field of the item-tax dialog, including hidden ones, into a new
    // EMobileItemTax held in itemTaxDetail.
    private void preserveItemTax() {
        EMobileItemTax tax = new EMobileItemTax();

        tax.SgstRate = Utility.parseDouble(txtSGSTRate.getText().toString());
        tax.SgstAmount = Utility.parseDouble(txtSGSTAmount.getText().toString());
        tax.CgstRate = Utility.parseDouble(txtCGSTRate.getText().toString());
        tax.CgstAmount = Utility.parseDouble(txtCGSTAmount.getText().toString());
        tax.IgstRate = Utility.parseDouble(txtIGSTRate.getText().toString());
        tax.IgstAmount = Utility.parseDouble(txtIGSTAmount.getText().toString());
        tax.CessRate = Utility.parseDouble(txtCessRate.getText().toString());
        tax.CessAmount = Utility.parseDouble(txtCessAmount.getText().toString());
        // The GST total sums SGST, CGST, IGST and cess amounts: 16.2 + 16.2 + 0 + 0 = 32.4.
        tax.TotalGstAmount = tax.SgstAmount + tax.CgstAmount + tax.IgstAmount + tax.CessAmount;

        itemTaxDetail = tax;
    }

    private boolean validateParameter() {
        // Parameters count as missing only when none of the shown fields holds a value
        boolean missing = true;

        if (txtParameter1.isShown() && !txtParameter1.getText().toString().trim().isEmpty()) {
            missing = false;
        }

        if (txtParameter2.isShown() && !txtParameter2.getText().toString().trim().isEmpty()) {
            missing = false;
        }

        if (txtParameter3.isShown() && !txtParameter3.getText().toString().trim().isEmpty()) {
            missing = false;
        }

        if (ddlParameter1.isShown() && ddlParameter1.getSelectedItem() != null) {
            missing = false;
        }

        if (ddlParameter2.isShown() && ddlParameter2.getSelectedItem() != null) {
            missing = false;
        }

        if (ddlParameter3.isShown() && ddlParameter3.getSelectedItem() != null) {
            missing = false;
        }

        if (missing) {
            showMessageBox("Item parameters are required.");
            return false;
        }

        // The quantity must be present and above zero.
        if (txtParameterQuantity.getText().toString().isEmpty()) {
            showMessageBox("Quantity is required.");
            return false;
        }

        if (Utility.parseDouble(txtParameterQuantity.getText().toString()) <= 0) {
            showMessageBox("Quantity is required.");
            return false;
        }

        return true;
    }

    // Fills the first parameter row: Type 1 prefills the text box and hides the dropdown, Type 2
    // fills the dropdown from the encoded Value and hides the text box. Other types leave both
    // visible.
    private void parseParameter1(List<EMobileParameter> parameters) {
        EMobileParameter item = parameters.get(0);

        lblParameter1.setText(item.Name);

        if (item.Type == 1) {
            txtParameter1.setText(item.Value);
            ddlParameter1.setVisibility(View.GONE);
        } else if (item.Type == 2) {
            txtParameter1.setVisibility(View.GONE);
            List<EMobileParameterValue> parameterValues = parseParameterValues(item.Value);
            ArrayAdapterEx<EMobileParameterValue> ddlAdapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, parameterValues, "Alias");
            ddlParameter1.setAdapter(ddlAdapter, parameterValues);
        }
    }

    // Same layout rule for the second definition.
    private void parseParameter2(List<EMobileParameter> parameters) {
        EMobileParameter item = parameters.get(1);

        lblParameter2.setText(item.Name);

        if (item.Type == 1) {
            txtParameter2.setText(item.Value);
            ddlParameter2.setVisibility(View.GONE);
        } else if (item.Type == 2) {
            txtParameter2.setVisibility(View.GONE);
            List<EMobileParameterValue> parameterValues = parseParameterValues(item.Value);
            ArrayAdapterEx<EMobileParameterValue> ddlAdapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, parameterValues, "Alias");
            ddlParameter2.setAdapter(ddlAdapter, parameterValues);
        }
    }

    // Same layout rule for the third definition.
    private void parseParameter3(List<EMobileParameter> parameters) {
        EMobileParameter item = parameters.get(2);

        lblParameter3.setText(item.Name);

        if (item.Type == 1) {
            txtParameter3.setText(item.Value);
            ddlParameter3.setVisibility(View.GONE);
        } else if (item.Type == 2) {
            txtParameter3.setVisibility(View.GONE);
            List<EMobileParameterValue> parameterValues = parseParameterValues(item.Value);
            ArrayAdapterEx<EMobileParameterValue> ddlAdapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, parameterValues, "Alias");
            ddlParameter3.setAdapter(ddlAdapter, parameterValues);
        }
    }

    // Values are separated by char 255; name, alias and conversion factor by new lines
    private List<EMobileParameterValue> parseParameterValues(String values) {
        // Entries equal to the text "null" are skipped, and each remaining entry becomes one
        // dropdown value.
        List<EMobileParameterValue> psvList = new ArrayList<EMobileParameterValue>();

        String[] itemsArray = values.split(String.valueOf((char) 255));

        for (int i = 0; i < itemsArray.length; i++) {
            if (itemsArray[i].equals("null")) {
                continue;
            }

            // Within an entry, the first line is the Name, an optional second the Alias, and an
            // optional third the ConversionFactor; lines "Red", "R" and "2" give Name Red, Alias R
            // and factor 2.
            String[] itemArray = itemsArray[i].split(String.valueOf((char) 10));

            EMobileParameterValue psv = new EMobileParameterValue();
            psv.Name = itemArray[0];

            if (itemArray.length > 1) {
                psv.Alias = itemArray[1] == null ? "" : itemArray[1];
            }

            if (itemArray.length > 2) {
                psv.ConversionFactor = Utility.parseDouble((itemArray[2]));
            }

            psvList.add(psv);
        }

        return psvList;
    }

    // Row menu callback for the parameter list; only delete is handled.
    public void adapterParameterMenuClick(int itemId, int position) {
        try {
            switch (itemId) {
                case R.id.delete:
                    deleteParameter(position);
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void deleteParameter(int position) {
        parameterAdapter.remove(position);

        // Remaining rows are renumbered 1 to n, so deleting the second of three makes the old
        // third row number 2.
        int size = parameterList.size();
        for (int i = 0; i < size; i++) {
            EMobileItemParameter param = parameterList.get(i);
            if (param != null) param.SerialNo = i + 1;
        }
    }
}
