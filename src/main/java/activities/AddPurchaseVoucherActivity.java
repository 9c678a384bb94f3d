package activities;

import adapters.ParameterItemAdapter;
import adapters.PurchaseItemAdapter;
import adapters.PurchaseVoucherTaxAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobileMasterSupport;
import business.MobileParameter;
import business.MobilePurchaseVoucher;
import business.MobileVoucherConfiguration;

import com.google.android.gms.ads.AdSize;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import controls.ListViewEx;

import entities.EMobileAccount;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemParameter;
import entities.EMobileItemTax;
import entities.EMobileMasterConfigurations;
import entities.EMobileMasterFull;
import entities.EMobileParameter;
import entities.EMobileParameterValue;
import entities.EMobilePurchaseVoucher;
import entities.EMobileVoucherConfiguration;
import entities.EMobileVoucherTax;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

/**
 * Entry screen for a new purchase voucher, across Header, Item and Sundries tabs. The dropdown
 * listeners cascade: company drives series, parties, purchase types and godowns, item group drives
 * items, item drives units, and unit drives the default price. Save stores the voucher locally and
 * opens EditPurchaseVoucherActivity for it.
 *
 * Unchecked is suppressed for the cast of a label's Object tag to a parameter list.
 */
@SuppressWarnings("unchecked")
public class AddPurchaseVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    /**
     * Fallback company for the shared total and popup code when the company drop-down has no
     * selection. This screen starts a new voucher and loads none, so it is never set here.
     */
    EMobileCompanyFull companyInfo;
    List<EMobileAccount> accInfo;
    List<EMobileItem> itemInfo;
    /**
     * Order matters: getTaxableAmount stops summing at the first stopping bill sundry.
     */
    List<EMobileVoucherTax> taxInfo;
    /**
     * This is the number of decimals passed to Utility.roundOffDecimals for every money field on
     * this screen.
     */
    int amountDecimals;

    DropDownListEx ddlParameter1, ddlParameter2, ddlParameter3;
    TextView lblParameter1, lblParameter2, lblParameter3;
    EditText txtParameter1, txtParameter2, txtParameter3;

    ImageView btnOK;
    TextView lblCount, itemTotal, lblGrandTotal;
    ImageView btnAdd, btnAddParameter;
    EditText txtParameterQuantity;
    /**
     * Working list for the open parameter popup. SerialNo values run 1..n in list order.
     */
    List<EMobileItemParameter> parameterList;
    ListView lstParameters;
    ParameterItemAdapter parameterAdapter;
    TextView lblParameter, lblTaxDetail;

    // ITEM TAX DETAIL
    DropDownListEx ddlCompany, ddlSeries, ddlParty, ddlPurchaseType, ddlGodown;
    RelativeLayout pnlPurchaseType;
    TextView lblTaxPercent;
    EditText txtTaxPercent, txtTaxAmount, txtTaxNarration;
    TextView lblCessRate;
    EditText txtCGSTRate, txtSGSTRate, txtIGSTRate, txtCessRate;
    TextView lblCessAmount;
    EditText txtCGSTAmount, txtSGSTAmount, txtIGSTAmount, txtCessAmount;
    TextView lblCGSTRate;
    TextView lblCGSTAmount;
    TextView lblIGSTRate;
    TextView lblIGSTAmount;
    TextView lblSGSTRate;
    TextView lblSGSTAmount;
    /**
     * Replaced as a whole by each preserveItemTax call and never merged into.
     */
    EMobileItemTax itemTaxDetail;

    // PRICE DETAIL
    TextView lblMRP;
    EditText txtMRP;
    TextView lblEffectivePrice;
    TextView txtEffectivePrice;

    // DISCOUNT DETAIL
    TextView lblDiscountValue;
    EditText txtAmount, txtPrice, txtQuantity, txtDiscountAmount, txtDiscountValue, txtAmountWithTax;
    TextView lblDiscountAmount;

    // GODOWN
    RelativeLayout pnlGodown;

    // BILL SUNDRY
    DropDownListEx ddlBillSundry, ddlBillSundryPurchaseAccount, ddlBillSundryPartyAccount;
    TextView lblBillSundryPurchaseAccount, lblBillSundryParty;
    ImageView btnAddTax;

    // COMMON
    DateTimePickerEx dtpDate;
    EditTextEx txtNumber;

    DropDownListEx ddlItemGroup;
    DropDownListEx ddlItem;
    DropDownListEx ddlUnit;
    TextView lblStock;
    TextView lblItemMrp;

    TextView lblAmountWithTax;
    ListViewEx lstItems;
    PurchaseItemAdapter adapter;
    TextView taxTotal;
    EditText txtNarration;
    EditText txtDescription1;
    TextView lblOutstanding;

    TabHost tabHost;
    ListViewEx lstTaxes;
    PurchaseVoucherTaxAdapter taxAdapter;

    MobilePurchaseVoucher bal;
    EMobilePurchaseVoucher voucherInfo;
    double purchasePrice;
    /**
     * Snapshot of the adapter's selected positions, taken when Delete is pressed.
     */
    SparseBooleanArray selected;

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

                txtNarration.setText("");
                // A company change starts a fresh voucher, so nothing entered for the previous
                // company is carried over.
                initializeVoucher();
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


    TextWatcher txtAmountTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            try {
                // The price watcher is detached while this writes txtPrice; otherwise the new
                // price would recompute txtAmount and re-enter this watcher. It is re-attached
                // only when no exception is thrown.
                txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
                double amount = 0.0d, quantity = 0.0d, discountAmount = 0.0d, price = 0.0d;

                String amountText = txtAmount.getText().toString();
                String quantityText = txtQuantity.getText().toString();
                discountAmount = Utility.parseDouble(txtDiscountAmount.getText().toString());
                amount = Utility.parseDouble(amountText);
                if (Utility.isNumber(quantityText))
                    quantity = Utility.parseDouble(quantityText);
                // This works back from the amount: amount 90, discount 10, quantity 4 gives price
                // 25 and effective price 22.5. A quantity that is not a number stays 0, and the
                // prices are then left as they are.
                price = discountAmount + amount;
                if (quantity != 0) {
                    txtPrice.setText(String.valueOf(price / quantity));
                    txtEffectivePrice.setText(String.valueOf(amount / quantity));
                }

                txtPrice.addTextChangedListener(txtPriceTextChangedListener);
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextWatcher txtQuantityTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            try {
                // This writes txtAmount, so the amount watcher is detached to keep it from
                // recomputing txtPrice from a rounded amount.
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String priceText = txtPrice.getText().toString();
                if (Utility.isNumber(charSequence)) {
                    if (Utility.isNumber(priceText)) {
                        double quantity = Utility.parseDouble(charSequence);
                        double price = Utility.parseDouble(priceText);
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        double amount = price * quantity;
                        if (!txtDiscountValue.getText().toString().isEmpty()) {
                            // The discount is a percentage of the unit price applied to every
                            // unit: price 50, 10 percent, quantity 3 gives discount 15 and amount
                            // 135.
                            double discountAmount = price * Double.parseDouble(txtDiscountValue.getText().toString()) / 100.0 * quantity;
                            txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountAmount));
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount - discountAmount));
                        } else
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                        // The amount with tax is only a copy of the amount here; tax amounts are
                        // not added to it.
                        txtAmountWithTax.setText(txtAmount.getText());
                    }
                } else
                    txtAmount.setText("0.00");
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextWatcher txtPriceTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            try {
                // This mirrors the quantity watcher but is driven by the price. It also refreshes
                // the effective price, which is the discounted amount per unit.
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String quantityText = txtQuantity.getText().toString();
                if (Utility.isNumber(charSequence)) {
                    if (Utility.isNumber(quantityText)) {
                        double quantity = 0.0d;
                        Utility.parseDouble(txtDiscountAmount.getText()
                                .toString());
                        if (Utility.isNumber(quantityText))
                            quantity = Utility.parseDouble(quantityText);
                        double price = Utility.parseDouble(charSequence);
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        // With nothing selected in the company list, the loaded companyInfo
                        // supplies the country code for rounding.
                        if (company == null)
                            company = companyInfo;
                        double amount = price * quantity;
                        if (!txtDiscountValue.getText().toString().isEmpty()) {
                            double discountAmount = price * Double.parseDouble(txtDiscountValue.getText().toString()) / 100.0 * quantity;
                            amount -= discountAmount;
                            txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountAmount));
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                        } else
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                        txtEffectivePrice.setText(String.valueOf(amount / quantity));
                        txtAmountWithTax.setText(txtAmount.getText());
                    }
                } else
                    txtAmount.setText("0.00");
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextWatcher txtDiscountValueTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This writes both txtDiscountAmount and txtAmount. Both watchers are detached so the
            // two discount fields do not keep updating each other.
            txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
            try {
                String price = txtPrice.getText().toString();
                // An empty price skips the recalculation, but the watchers are still re-attached
                // below.
                if (!price.isEmpty()) {
                    double amount = 0.0;
                    double discountValue = 0.0;
                    try {
                        amount = Utility.parseDouble(price);
                        if (txtDiscountValue.getText().toString() != "0.0") {
                            // Price 200 at 5 percent gives a discount of 10 per unit and an
                            // effective price of 190. With quantity 2, the discount amount is 20
                            // and the amount is 380.
                            discountValue = amount / 100 * Utility.parseDouble(txtDiscountValue.getText().toString());
                            amount = amount - discountValue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If parsing fails, only the price falls back to 0. Any discount already
                        // computed is kept.
                        amount = 0.0;
                    }
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (company == null)
                        company = companyInfo;
                    txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountValue * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtAmountWithTax.setText(txtAmount.getText());
                }
                txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher txtDiscountAmountTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This is the inverse of the discount-value watcher and writes the percentage field,
            // so that field's watcher is detached.
            txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
            try {
                String price = txtPrice.getText().toString();
                if (!price.isEmpty()) {
                    double amount = 0.0;
                    double discountValue = 0.0;
                    try {
                        amount = Utility.parseDouble(price);
                        if (txtDiscountAmount.getText().toString() != "0.0") {
                            // A discount amount of 20 over quantity 2 is 10 per unit. On price 200
                            // that is 5 percent, with an effective price of 190.
                            double discountPerUnit = Utility.parseDouble(txtDiscountAmount.getText().toString()) /
                                    Utility.parseDouble(txtQuantity.getText().toString());
                            discountValue = discountPerUnit * 100 / amount;
                            amount = amount - discountPerUnit;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        amount = 0.0;
                    }

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtDiscountValue.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountValue));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtAmountWithTax.setText(txtAmount.getText());
                }
                txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    View.OnClickListener lblParameterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // The label's tag holds the parameters chosen so far for the item. A missing tag
                // starts as an empty list.
                if (lblParameter.getTag() == null)
                    lblParameter.setTag(new ArrayList<EMobileItemParameter>());
                // This copies the tag's entries into a new list, so adding or removing entries in
                // parameterList does not change the list stored on the tag.
                parameterList = new ArrayList<EMobileItemParameter>();
                parameterList.addAll((List<EMobileItemParameter>) lblParameter.getTag());
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull itemRate = (EMobileMasterFull) ddlItem.getSelectedItem();
                // Parameters are looked up by user, company SID and item Group. Both lists need a
                // selection; without one, the failure is reported through the message box.
                List parameters = loadParameters(cache.getUserId(), company.SID, itemRate.Group);
                openParameterPopup(parameters);
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }
    };

    TextWatcher txtSGSTRateTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Clearing the rate shows a tax amount of zero.
                if (s.toString().isEmpty())
                    txtSGSTAmount.setText("0.00");
                else {
                    // Tax is taken on txtAmount, not on the amount with tax: amount 380 at 9
                    // percent gives 34.20 before country rounding. It is recomputed only when the
                    // rate changes, not when the amount changes.
                    double percent = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtSGSTRate.getText().toString()) / 100.0;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (company == null)
                        company = companyInfo;
                    txtSGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, percent));
                }
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextWatcher txtCGSTRateTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty())
                    txtCGSTAmount.setText("0.00");
                else {
                    double percent = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtCGSTRate.getText().toString()) / 100.0;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (company == null)
                        company = companyInfo;
                    txtCGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, percent));
                }
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextWatcher txtCessRateTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty())
                    txtCessAmount.setText("0.00");
                else {
                    double percent = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtCessRate.getText().toString()) / 100.0;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCessAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, percent));
                }
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextWatcher txtIGSTRateTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty())
                    txtIGSTAmount.setText("0.00");
                else {
                    double percent = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtIGSTRate.getText().toString()) / 100.0;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (company == null)
                        company = companyInfo;
                    txtIGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, percent));
                }
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    View.OnClickListener lblTaxDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // The tag holds the item's tax detail. It starts as an empty EMobileItemTax the
                // first time the label is clicked.
                if (lblTaxDetail.getTag() == null)
                    lblTaxDetail.setTag(new EMobileItemTax());
                itemTaxDetail = new EMobileItemTax();
                // The popup receives the same instance that the tag holds, not a copy.
                itemTaxDetail = (EMobileItemTax) lblTaxDetail.getTag();
                openItemTaxPopup(itemTaxDetail);
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }
    };

	/**
	 * Errors from the item popup are logged and shown to the user instead of escaping the click
	 * handler.
	 */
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


	private String getSundryName(int sundryType) {
		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		return bal.getSundryName(sundryType, company.SID);
	}

	AdapterView.OnItemClickListener ddlBillSundryClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
			try {
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				// Falls back to the loaded company when the drop-down has no selection. The
				// handler only stops if both are null.
				if (company == null) company = companyInfo;
				EMobileMasterFull bilSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

				if (company == null) return;

				// With no bill sundry selected, both fields are zeroed and all account pickers are
				// hidden.
				if (bilSundry == null) {
					txtTaxPercent.setText("0.0");
					txtTaxAmount.setText("0.0");
					ddlBillSundryPurchaseAccount.setVisibility(View.GONE);
					lblBillSundryPurchaseAccount.setVisibility(View.GONE);
					ddlBillSundryPartyAccount.setVisibility(View.GONE);
					lblBillSundryParty.setVisibility(View.GONE);
					return;
				}

				// The account picker is shown only when B9 is false and B11 is true. The party
				// picker below follows the same rule with B12.
				if (!bilSundry.B9 && bilSundry.B11) {
					ddlBillSundryPurchaseAccount.setVisibility(View.VISIBLE);
					lblBillSundryPurchaseAccount.setVisibility(View.VISIBLE);
					loadBillSundryParty(cache.getUserId(), company.SID);
				} else {
					ddlBillSundryPurchaseAccount.setVisibility(View.GONE);
					lblBillSundryPurchaseAccount.setVisibility(View.GONE);
				}

				if (!bilSundry.B9 && bilSundry.B12) {
					ddlBillSundryPartyAccount.setVisibility(View.VISIBLE);
					lblBillSundryParty.setVisibility(View.VISIBLE);
					loadBillSundryParty(cache.getUserId(), company.SID);
				} else {
					ddlBillSundryPartyAccount.setVisibility(View.GONE);
					lblBillSundryParty.setVisibility(View.GONE);
				}

				// Default percents are filled in only for a tax-applicable company with a purchase
				// type selected. Without a purchase type, the fields keep their current values.
				if (company.TaxApplicable) {
					EMobileMasterFull purchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();

					if (purchaseType != null) {
						// When I2 is 0, the percent is fixed at zero and disabled, and D2 goes
						// into the amount field instead.
						if (bilSundry.I2 == 0) {
							txtTaxPercent.setText("0.0");
							txtTaxPercent.setEnabled(false);
							txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, bilSundry.D2));
						} else {
							txtTaxPercent.setEnabled(true);
							// Each setText on the percent field fires its watcher, which
							// recomputes the amount. A matching I5 below therefore overrides the
							// D2 value written here.
							if (bilSundry.D2 > 0) {
								txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, bilSundry.D2));
							}

							if (bilSundry.I5 == 51) {
								txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, purchaseType.D4));
							}
							if (bilSundry.I5 == 52
									|| bilSundry.I5 == 53
									|| bilSundry.I5 == 1) {
								txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, purchaseType.D1));
							}
						}
					}
				} else {
					txtTaxPercent.setText("0.0");
					txtTaxAmount.setText("0.0");
				}
			} catch (Exception ex) {
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};

	/**
	 * Works out the percent from a typed amount. The base-amount switch must match the one in the
	 * percent watcher, or a value will not come back unchanged on a round trip.
	 */
	TextWatcher txtTaxAmountTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			try {
				// detach the peer watcher so updating the percent does not recalculate the amount
				txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);
				double percent;
				double itemAmount = 0;

				EMobileMasterFull bilSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				if (company == null) company = companyInfo;

				String strITotalAmount = itemTotal.getText().toString();
				// A cleared amount sets the percent to zero. The percent watcher is detached at
				// this point, so the amount field stays empty.
				if (charSequence.toString().isEmpty()) {
					txtTaxPercent.setText("0.00");
				} else if (!strITotalAmount.isEmpty()) {
					itemAmount = Utility.parseDouble(strITotalAmount);

					if (bilSundry != null) {
						if (bilSundry.I2 == 1) {
							switch (bilSundry.I3) {
								case 0:
									itemAmount = 0;
									for (EMobileItem itemDetail : itemInfo) {
										if (bilSundry.D1 == 0) {
											itemAmount += (itemDetail.Price * itemDetail.Quantity);
										} else {
											// When D1 is nonzero, each line adds only D1 percent
											// of quantity * price. For example, quantity 4 at
											// price 25 with D1 50 adds 50.
											itemAmount += (((itemDetail.Quantity * itemDetail.Price) / 100) * bilSundry.D1);
										}
									}
									break;
								case 1:
									itemAmount = 0;
									for (EMobileItem itemDetail : itemInfo) {
										if (bilSundry.D1 == 0) {
											itemAmount += (itemDetail.MRPPrice * itemDetail.Quantity);
										} else {
											itemAmount += (((itemDetail.Quantity * itemDetail.MRPPrice) / 100) * bilSundry.D1);
										}
									}
									break;
								case 2:
									// Cases 2 and 8 scale the displayed item total by D1 percent.
									// When D1 is 0, the full total is the base.
									if (bilSundry.D1 != 0) {
										itemAmount = (itemAmount / 100) * bilSundry.D1;
									}
									break;
								case 6:
									// This case uses getTaxableAmount() instead of the displayed
									// item total.
									itemAmount = getTaxableAmount();
									if (bilSundry.D1 != 0) {
										itemAmount = (itemAmount / 100) * bilSundry.D1;
									}
									break;
								case 8:
									if (bilSundry.D1 != 0) {
										itemAmount = (itemAmount / 100) * bilSundry.D1;
									}
									break;
								case 4:
									// This case takes the base from the last entry in taxInfo, so
									// list order matters. An empty list gives a base of 0.
									if (taxInfo.size() > 0) {
										EMobileVoucherTax prevTax = taxInfo.get((taxInfo.size() - 1));
										if (bilSundry.D1 == 0) {
											itemAmount = prevTax.Amount;
										} else {
											itemAmount = ((prevTax.Amount) / 100) * bilSundry.D1;
										}
									} else {
										itemAmount = 0;
									}
									break;
								default:
									itemAmount = 0;
									break;
							}

							// The percent is amount * 100 / base. For example, an amount of 18 on
							// a base of 200 gives 9.
							percent = (Utility.parseDouble(txtTaxAmount.getText().toString()) * 100) / itemAmount;
							txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, percent));
						} else if (bilSundry.I2 == 2) {
							itemAmount = 0;
							for (EMobileItem itemDetail : itemInfo) {
								itemAmount += itemDetail.Quantity;
							}
							percent = Utility.parseDouble(txtTaxAmount.getText().toString());
							// When I2 is 2, the percent field holds amount per unit of total
							// Quantity. For example, 30 over 12 units gives 2.5.
							percent = percent / itemAmount;
							txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, percent));
						} else if (bilSundry.I2 == 3) {
							itemAmount = 0;
							for (EMobileItem itemDetail : itemInfo) {
								itemAmount += itemDetail.AltQuantity;
							}
							percent = Utility.parseDouble(txtTaxAmount.getText().toString());
							percent = percent / itemAmount;
							txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, percent));
						}
					}
				}
				txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
			} catch (Exception ex) {
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable editable) {

		}
	};

	TextWatcher txtTaxPercentTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			try {
				// detach the peer watcher so updating the amount does not recalculate the percent
				txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);
				double amount;
				double itemAmount = 0;

				EMobileMasterFull bilSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				if (company == null) company = companyInfo;

				String strITotalAmount = itemTotal.getText().toString();

				if (charSequence.toString().isEmpty()) {
					txtTaxAmount.setText("0.00");
				} else if (!strITotalAmount.isEmpty()) {
					itemAmount = Utility.parseDouble(strITotalAmount);

					if (bilSundry != null) {
						if (bilSundry.I2 == 1) {
							switch (bilSundry.I3) {
								case 0:
									itemAmount = 0;
									for (EMobileItem itemDetail : itemInfo) {
										if (bilSundry.D1 == 0) {
											itemAmount += (itemDetail.Price * itemDetail.Quantity);
										} else {
											itemAmount += (((itemDetail.Quantity * itemDetail.Price) / 100) * bilSundry.D1);
										}
									}
									break;
								case 1:
									itemAmount = 0;
									for (EMobileItem itemDetail : itemInfo) {
										if (bilSundry.D1 == 0) {
											itemAmount += (itemDetail.MRPPrice * itemDetail.Quantity);
										} else {
											itemAmount += (((itemDetail.Quantity * itemDetail.MRPPrice) / 100) * bilSundry.D1);
										}
									}
									break;
								case 2:
									if (bilSundry.D1 != 0) {
										itemAmount = (itemAmount / 100) * bilSundry.D1;
									}
									break;
								case 6:
									itemAmount = getTaxableAmount();
									if (bilSundry.D1 != 0) {
										itemAmount = (itemAmount / 100) * bilSundry.D1;
									}
									break;
								case 8:
									if (bilSundry.D1 != 0) {
										itemAmount = (itemAmount / 100) * bilSundry.D1;
									}
									break;
								case 4:
									if (taxInfo.size() > 0) {
										EMobileVoucherTax prevTax = taxInfo.get((taxInfo.size() - 1));
										if (bilSundry.D1 == 0) {
											itemAmount = prevTax.Amount;
										} else {
											itemAmount = ((prevTax.Amount) / 100) * bilSundry.D1;
										}
									} else {
										itemAmount = 0;
									}
									break;
								default:
									itemAmount = 0;
									break;
							}

							amount = Utility.parseDouble(txtTaxPercent.getText().toString());
							// This is the inverse of the percent watcher. For example, a base of
							// 200 at 9 percent gives 18.
							amount = (itemAmount / 100) * amount;
							txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));

						} else if (bilSundry.I2 == 2) {
							itemAmount = 0;
							for (EMobileItem itemDetail : itemInfo) {
								itemAmount += itemDetail.Quantity;
							}
							amount = Utility.parseDouble(txtTaxPercent.getText().toString());
							// This multiplies back by the same Quantity total, so 2.5 * 12 = 30.
							amount = itemAmount * amount;
							txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
						} else if (bilSundry.I2 == 3) {
							itemAmount = 0;
							for (EMobileItem itemDetail : itemInfo) {
								itemAmount += itemDetail.AltQuantity;
							}
							amount = Utility.parseDouble(txtTaxPercent.getText().toString());
							amount = itemAmount * amount;
							txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
						}
					}
				}
				txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
			} catch (Exception ex) {
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}
	};

	View.OnClickListener btnAddTaxClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				// The tax popup opens only when the voucher has at least one item.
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

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// bal is released only if it was created.
			if (bal != null) bal.destroy();
		} catch (Exception ex) {
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		// A second BACK press within 2000 ms closes the screen. Every press restarts the window.
		if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
			super.close();
		} else
			showMessageToast("Press BACK again to exit", false);
		backPressed = System.currentTimeMillis();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.voucher_action_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == R.id.save_menu) {
				// A save refused by validation must not leave a round-off sundry behind.
				if (!validateVoucher()) return true;
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();
				EMobileVoucherTax roundTax = new EMobileVoucherTax();

				MobileVoucherConfiguration configuration = new MobileVoucherConfiguration(this);
				EMobileVoucherConfiguration seriesConfiguration = configuration.getSeriesConfiguration(cache.getUserId(), company.SID, series.Code);

				// The series setting B63 adds a rounding row before saving. Part [1] holds the
				// digits after the decimal point of the displayed grand total; a whole total has none.
				if (seriesConfiguration.B63) {
					String[] roundAmount = lblGrandTotal.getText().toString().split("\\.");

					if (roundAmount.length > 1 && Utility.parseDouble("0." + roundAmount[1]) != 0) {
						if (seriesConfiguration.I20 == 1) {
							// Rounds up: a total of 123.40 adds a row of 0.60 with TaxNature 1.
							roundTax.SerialNo = taxInfo.size() + 1;
							roundTax.Code = seriesConfiguration.L12;
							roundTax.BillSundryName = getSundryName((int) seriesConfiguration.L12);
							roundTax.TaxNature = 1;
							roundTax.Amount = 1 - Utility.parseDouble("0." + roundAmount[1]);
						} else if (seriesConfiguration.I20 == 2) {
							// Rounds down: 123.40 adds a row of 0.40 with TaxNature 0.
							roundTax.SerialNo = taxInfo.size() + 1;
							roundTax.Code = seriesConfiguration.L11;
							roundTax.BillSundryName = getSundryName((int) seriesConfiguration.L11);
							roundTax.TaxNature = 0;
							roundTax.Amount = Utility.parseDouble("0." + roundAmount[1]);
						} else if (seriesConfiguration.I20 == 3) {
							// Rounds to the nearest: the threshold is ".5" followed by as many
							// zeros as amountDecimals has digits plus one, e.g. ".500" for 2.
							int decimals = String.valueOf(amountDecimals).length();
							StringBuilder zeros = new StringBuilder();

							for (int i = 0; i <= decimals; i++) {
								zeros.append(0);
							}

							double half = Utility.parseDouble(".5" + zeros);

							if (Utility.parseDouble("." + roundAmount[1]) >= half) {
								roundTax.SerialNo = taxInfo.size() + 1;
								roundTax.Code = seriesConfiguration.L12;
								roundTax.BillSundryName = getSundryName((int) seriesConfiguration.L12);
								roundTax.TaxNature = 1;
								roundTax.Amount = 1 - Utility.parseDouble("0." + roundAmount[1]);
							} else {
								roundTax.SerialNo = taxInfo.size() + 1;
								roundTax.Code = seriesConfiguration.L11;
								roundTax.BillSundryName = getSundryName((int) seriesConfiguration.L11);
								roundTax.TaxNature = 0;
								roundTax.Amount = Utility.parseDouble("0." + roundAmount[1]);
							}
						}
					}

					// A row is added only when a branch above gave it a code.
					if (roundTax.Code != 0) {
						taxInfo.add(roundTax);
						populateTaxList();

						taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
					}
				}

				// The grand total is recomputed after any rounding row, so the saved voucher
				// includes it.
				adjustGrandTotal();

				saveVoucher();
				return true;
			}
		} catch (Exception ex) {
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any setup or loading failure is logged and shown in a message box, so the screen stays
		// open with whatever was bound.
		try {
			super.onCreate(savedInstanceState, R.layout.inv_add_purchase_voucher_screen, true, true);
			super.loadAds(findViewById(R.id.adContainer), R.string.add_sale_voucher_ad_unit_id, AdSize.SMART_BANNER);

			tabHost = (TabHost) findViewById(R.id.tabHost);
			tabHost.setOnTabChangedListener(this);

			tabHost.setup();
			TabHost.TabSpec tab1 = tabHost.newTabSpec("Header");
			tab1.setIndicator("Header");
			tab1.setContent(R.id.header_tab);

			TabHost.TabSpec tab2 = tabHost.newTabSpec("Item");
			tab2.setIndicator("Item");
			tab2.setContent(R.id.item_tab);

			TabHost.TabSpec tab3 = tabHost.newTabSpec("Sundries");
			tab3.setIndicator("Sundries");
			tab3.setContent(R.id.tax_tab);

			tabHost.addTab(tab1);
			tabHost.addTab(tab2);
			tabHost.addTab(tab3);

			dtpDate = (DateTimePickerEx) findViewById(R.id.dtpDate);
			txtNumber = (EditTextEx) findViewById(R.id.txtNumber);
			ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
			ddlCompany.setOnItemClickListener(ddlCompanyClickListener);

			ddlSeries = (DropDownListEx) findViewById(R.id.ddlSeries);

			ddlParty = (DropDownListEx) findViewById(R.id.ddlParty);
			ddlParty.setOnItemClickListener(ddlPartyClickListener);

			lblOutstanding = (TextView) findViewById(R.id.lblOutstanding);

			pnlPurchaseType = (RelativeLayout) findViewById(R.id.pnlPurchaseType);
			ddlPurchaseType = (DropDownListEx) findViewById(R.id.ddlPurchaseType);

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

			// This runs only after every view above is bound, since the loaders fill and select
			// those drop-downs.
			loadData();
		} catch (Exception ex) {
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
	}

	private void loadData() throws Exception {
		bal = new MobilePurchaseVoucher(this);

		// voucherInfo must exist before loadCompanies, because selecting a company loads the
		// series, which reads voucherInfo.Type.
		initializeVoucher();

		loadCompanies(cache.getUserId());
	}

	@Override
	public void onTabChanged(String arg0) {
		// Failures while storing the header are reported without blocking the tab switch.
		try {
			// Index 1 is the Item tab. Moving there copies the header into voucherInfo and stores
			// the selections as preferences.
			if (tabHost.getCurrentTab() == 1)
				preserveHeader();
		} catch (Exception ex) {
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
	}

	private void loadCompanies(long userId) throws Exception {
		MobileCompanyFull bal = null;
		List<EMobileCompanyFull> companies;

		try {
			bal = new MobileCompanyFull(this);
			companies = bal.listCompany(userId);
		} finally {
			if (bal != null)
				bal.destroy();
		}

		// Position 0 is always the placeholder, and real entries start at 1.
		if(companies == null)
			companies = new ArrayList<EMobileCompanyFull>();

		EMobileCompanyFull defaultCompany = getDefaultCompanyDataObject();
		companies.add(0, defaultCompany);

		ArrayAdapterEx arrayAdapter = new ArrayAdapterEx<EMobileCompanyFull>(this,
				R.layout.gen_spinner_item, companies, null);

		ddlCompany.setAdapter(arrayAdapter, companies);

		// A single real company is selected at once. Otherwise the company last stored by
		// preserveHeader is restored when it is still listed.
		if (companies.size() == 2) {
			ddlCompany.setSelectedItem(1);
		} else {
			int selectedPosition = super.getCompanyPosition(companies, Long.parseLong(super.getPreference("PurchaseVoucherCompany", "0")));

			if (selectedPosition >= 0)
				ddlCompany.setSelectedItem(selectedPosition);
		}
	}

	private void loadSeries(long companyId, long branchId) throws Exception {
		MobileMasterFull bal = null;
		List<EMobileMasterFull> series;

		try {
			bal = new MobileMasterFull(this);
			series = bal.listSeries(companyId, branchId, voucherInfo.Type);
		} finally {
			if (bal != null)
				bal.destroy();
		}

		if(series == null)
			series = new ArrayList<EMobileMasterFull>();

		EMobileMasterFull defaultMaster = getDefaultMasterDataObject();
		series.add(0, defaultMaster);
		ArrayAdapterEx arrayAdapter = new ArrayAdapterEx<EMobileMasterFull>(this,
				R.layout.gen_spinner_item, series, null);

		ddlSeries.setAdapter(arrayAdapter, series);

		// The stored series is kept per company, so each company restores its own last series.
		if (series.size() == 2) {
			ddlSeries.setSelectedItem(1);
		} else {
			int selectedPosition = super.getMasterPosition(series, Long.parseLong(super.getPreference(branchId, "PurchaseVoucherSeries", "0")));

			if (selectedPosition >= 0)
				ddlSeries.setSelectedItem(selectedPosition);
		}
	}

	private void loadDate(long companyId, long yearId) throws Exception {

		// Today's date is filled in once a real company is chosen; otherwise the date is cleared.
		if(yearId > 0)
			dtpDate.setDate();
		else
			dtpDate.setText("");
	}

	private void loadNumber(long companyId, long yearId) throws Exception {

		// A new unique number is generated once a real company is chosen; otherwise it is cleared.
		if(yearId > 0)
			txtNumber.setText(Utility.getUniqueVoucherNumber(companyId));
		else
			txtNumber.setText("");
	}

	private void loadParties(long companyId, long yearId) throws Exception {
		MobileMasterFull bal = null;
		List<EMobileMasterFull> parties;

		try {
			bal = new MobileMasterFull(this);
			parties = bal.listPartyAccounts(companyId, yearId);
		} finally {
			if (bal != null)
				bal.destroy();
		}

		if(parties == null)
			parties = new ArrayList<EMobileMasterFull>();

		EMobileMasterFull defaultMaster = getDefaultMasterDataObject();
		parties.add(0, defaultMaster);
		ArrayAdapterEx arrayAdapter = new ArrayAdapterEx<EMobileMasterFull>(this,
				R.layout.gen_spinner_item, parties, "Alias");
		ddlParty.setAdapter(arrayAdapter, parties);

		// A party is picked only when there is exactly one; no stored party is restored.
		if (parties.size() == 2)
			ddlParty.setSelectedItem(1);
	}

	private void loadPurchaseTypes(long companyId, long branchId) throws Exception {
		MobileMasterFull bal = null;
		List<EMobileMasterFull> purchaseTypes;

		try {
			bal = new MobileMasterFull(this);
			purchaseTypes = bal.listPurchaseTypes(companyId, branchId);
		} finally {
			if (bal != null)
				bal.destroy();
		}

		if(purchaseTypes == null)
			purchaseTypes = new ArrayList<EMobileMasterFull>();

		EMobileMasterFull defaultMaster = getDefaultMasterDataObject();
		purchaseTypes.add(0, defaultMaster);
		ArrayAdapterEx arrayAdapter = new ArrayAdapterEx<EMobileMasterFull>(this,
				R.layout.gen_spinner_item, purchaseTypes, null);
		ddlPurchaseType.setAdapter(arrayAdapter, purchaseTypes);

		if (purchaseTypes.size() == 2) {
			ddlPurchaseType.setSelectedItem(1);
		} else {
			int selectedPosition = super.getMasterPosition(purchaseTypes, Long.parseLong(super.getPreference(branchId, "PurchaseVoucherPurcType", "0")));

			if (selectedPosition >= 0)
				ddlPurchaseType.setSelectedItem(selectedPosition);
		}
	}

	private void loadGodowns(long companyId, long branchId) throws Exception {
		MobileMasterFull bal = null;
		List<EMobileMasterFull> godowns;

		try {
			bal = new MobileMasterFull(this);
			godowns = bal.listGodowns(companyId, branchId);
		} finally {
			if (bal != null)
				bal.destroy();
		}

		if(godowns == null)
			godowns = new ArrayList<EMobileMasterFull>();

		EMobileMasterFull defaultMaster = getDefaultMasterDataObject();
		godowns.add(0, defaultMaster);
		ArrayAdapterEx arrayAdapter = new ArrayAdapterEx<EMobileMasterFull>(this,
				R.layout.gen_spinner_item, godowns, null);
		ddlGodown.setAdapter(arrayAdapter, godowns);

		if (godowns.size() == 2) {
			ddlGodown.setSelectedItem(1);
		} else {
			int selectedPosition = super.getMasterPosition(godowns, Long.parseLong(super.getPreference(branchId, "PurchaseVoucherGodown", "0")));

			if (selectedPosition >= 0)
				ddlGodown.setSelectedItem(selectedPosition);
		}
	}

    private void loadItemGroups(long companyId, long yearId) throws Exception {
		MobileMasterFull bal = null;
		List<EMobileMasterFull> itemGroups;
		
		try {
			bal = new MobileMasterFull(this);
			itemGroups = bal.listItemGroups(companyId, yearId);
		} finally {
			if (bal != null)
				bal.destroy();
		}
			
		if(itemGroups == null)
			itemGroups = new ArrayList<EMobileMasterFull>();
		
		EMobileMasterFull defaultMaster = getDefaultMasterDataObject();
		// The placeholder reads "All" when a year is set, so index 0 means no group filter.
		// Without a year it is blank.
		defaultMaster.Name = yearId > 0 ? "All" : "";
		itemGroups.add(0, defaultMaster);
		ArrayAdapterEx arrayAdapter = new ArrayAdapterEx<EMobileMasterFull>(this,
				R.layout.gen_spinner_item, itemGroups, "Alias");
		ddlItemGroup.setAdapter(arrayAdapter, itemGroups);

		// The placeholder was just added, so the list always has an entry and index 0 is always
		// selected.
		if(itemGroups.size() > 0)
		   ddlItemGroup.setSelectedItem(0);
	}

    private void loadItems(long companyId, long yearId) throws Exception {
		MobileMasterFull bal = null;
		List<EMobileMasterFull> items = null;
		
		try {
			EMobileMasterFull itemGroup = (EMobileMasterFull) ddlItemGroup.getSelectedItem();
			bal = new MobileMasterFull(this);
			
			// Items are filtered only by a selected group with a positive Code. With no group, or
			// a group Code of 0 or less, every item for the company and year is listed.
			if(itemGroup != null && itemGroup.Code > 0) {
				items = bal.listItems(companyId, yearId, itemGroup.Code);
			}
			else
				items = bal.listItems(companyId, yearId);
		} finally {
			if (bal != null)
				bal.destroy();
		}

		if(items == null)
			items = new ArrayList<EMobileMasterFull>();

		EMobileMasterFull defaultMaster = getDefaultMasterDataObject();
		items.add(0, defaultMaster);
		ArrayAdapterEx arrayAdapter = new ArrayAdapterEx<EMobileMasterFull>(this,
				R.layout.gen_spinner_item, items, "Alias");
		ddlItem.setAdapter(arrayAdapter, items);
		
		// Preselect the only item when the list has just one besides the default entry
		if(items.size() == 2)
			ddlItem.setSelectedItem(1);
	}

    private void loadUnits(long companyId, long itemId, long unitGroupId, boolean isBatchWise) throws Exception {
		MobileMasterFull bal = null;
		List<EMobileMasterFull> units;
		
		try {
			bal = new MobileMasterFull(this);
			units = bal.listUnits(companyId, itemId, unitGroupId, isBatchWise);
		} finally {
			if (bal != null)
				bal.destroy();
		}
			
		if(units == null)
			units = new ArrayList<EMobileMasterFull>();

		EMobileMasterFull defaultMaster = getDefaultMasterDataObject();
		units.add(0, defaultMaster);
		ArrayAdapterEx arrayAdapter = new ArrayAdapterEx<EMobileMasterFull>(this,
				R.layout.gen_spinner_item, units, null);
		ddlUnit.setAdapter(arrayAdapter, units);
		
		// The first real unit, at index 1, is preselected only if the list holds more than the
		// placeholder. Users with the stop-defaulting permission must pick a unit themselves.
		if(!userPermissions.hasStopUnitDefaultingPermission(cache.getUserId()) && ddlUnit.getCount() > 1)
		   ddlUnit.setSelectedItem(1);
	}
	
	/**
	 * This opens and releases its own MobileParameter for each call. It reports whether parameters
	 * exist for the company, branch and year.
	 */
	private boolean isParameterExists(long companyId, long branchId, long yearId) throws Exception {
		MobileParameter bal = null;
		
		try {
			bal = new MobileParameter(this);
			return bal.isParameterExists(companyId, branchId, yearId);

		} finally {
			if (bal != null)
				bal.destroy();
		}
	}
	
	/**
	 * This returns the parameter list for the company, branch and year. The helper is destroyed
	 * before the caller uses the list.
	 */
	private List<EMobileParameter> loadParameters(long companyId, long branchId, long yearId) throws Exception {
		MobileParameter bal = null;
		
		try {
			bal = new MobileParameter(this);
			return bal.listParameter(companyId, branchId, yearId);

		} finally {
			if (bal != null)
				bal.destroy();
		}
	}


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
            item.Price = item.AltPrice * item.ConversionFactor;

            item.ListPrice = Utility.parseDouble(txtPrice.getText().toString());

            if (lblParameter.getTag() != null) {
                parameters = (List<EMobileItemParameter>) lblParameter.getTag();
                for (EMobileItemParameter parameter : parameters) {
                    parameter.ConversionFactor = item.ConversionFactor;

                    parameter.AltQuantity = parameter.QuantityEntered;
                    parameter.Quantity = parameter.AltQuantity / parameter.ConversionFactor;

                    parameter.AltPrice = item.AltPrice;
                    parameter.Price = parameter.AltPrice * parameter.ConversionFactor;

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

                    parameter.Quantity = parameter.QuantityEntered;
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
                            updateSundries();
                            populateTaxList();
                            taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
                            adjustGrandTotal();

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

    // class members

    // views

    private double adjustItemTotal(){
        double its = 0;
        EMobileItem item;
        // SerialNo is renumbered from 1 by list position. Null slots are skipped but still use up
        // a number, so a null second item makes the third item number 3.
        int itemSize = itemInfo.size(), i;
        for (i=0; i<itemSize;i++){
            item = itemInfo.get(i);
            if(item != null){
                item.SerialNo = i+1;
                its+=item.AmountWithTax;
            }
        }
        // Once no items remain, the company can be chosen again.
        if(itemSize <= 0) {
            ddlCompany.setEnabled(true);
        }


        return its;
    }

    private double adjustTaxTotal(){
        double itt = 0;
        EMobileVoucherTax tax;
        int taxSize = taxInfo.size(), i;
        for (i=0; i<taxSize;i++){
            tax = taxInfo.get(i);
            if(tax != null){
                // TaxNature 1 adds to the total and any other value subtracts: 18 added and 5
                // deducted give 13.
                if(tax.TaxNature ==1) {
                    itt+=tax.Amount;
                }
                else{
                    itt-=tax.Amount;
                }
            }
        }

        return itt;
    }

    private void AddAccountsInfo(){
        // The entry list is rebuilt from scratch on every call, so entries loaded with the voucher
        // are replaced, not merged.
        accInfo = new ArrayList<>();
        MobileMasterFull mast = new MobileMasterFull(this);
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        EMobileMasterFull pType = null;
        if(company.TaxApplicable) {
            pType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
        }

        // Account Entries
        EMobileAccount ca = new EMobileAccount();
        //Party
        ca.Code = voucherInfo.PartyCode;
        // The party entry must stay at index 0 and the purchase entry at index 1, because later
        // steps fold tax amounts into accInfo.get(0) and accInfo.get(1) by position.
        ca.SerialNo = accInfo.size() + 1;
        // With a tax-applicable company and a B3 purchase type, the party is charged
        // voucherInfo.Amount less the bill sundries, which the tax entries below add; otherwise
        // it is charged PurchaseAmount.
        if(pType != null && pType.B3){
            ca.Amount = voucherInfo.Amount - adjustTaxTotal();
        }
        else{
            ca.Amount = voucherInfo.PurchaseAmount;
        }

        ca.AmountType = 2;
        accInfo.add(ca);

        ca = new EMobileAccount();
        //Purchase
        ca.Code = company.TaxApplicable ? voucherInfo.PurchaseAccountCode : 4;
        ca.SerialNo = accInfo.size() + 1;
        ca.Amount = voucherInfo.PurchaseAmount;
        ca.AmountType = 1;
        accInfo.add(ca);

        //Service Entries
        if(company.TaxApplicable){
            if(pType.B3) {
                // I1 of zero splits tax into CGST and SGST; any other value books it as IGST.
                if(pType.I1 ==0) {
                    double cgstTotal = 0, sgstTotal = 0, cessTotal = 0;
                    for (EMobileItem item : itemInfo) {
                        cgstTotal += item.Tax.CgstAmount;
                        sgstTotal += item.Tax.SgstAmount;
                        cessTotal += item.Tax.CessAmount;
                    }

                    // With B23 set, the GST totals are added into the purchase entry instead of
                    // getting their own lines. Otherwise CGST and SGST lines are always added,
                    // even when zero, while cess gets a line only when above zero.
                    if (pType.B23) {
                        ca = accInfo.get(1);
                        ca.Amount += (cgstTotal + sgstTotal + cessTotal);
                        accInfo.set(1, ca);
                    } else {
                        //CGST
                        ca = new EMobileAccount();
                        ca.Code = pType.CM4;
                        ca.SerialNo = accInfo.size() + 1;
                        ca.Amount = cgstTotal;
                        ca.AmountType = 1;
                        accInfo.add(ca);

                        //SGST
                        ca = new EMobileAccount();
                        ca.Code = pType.CM7;
                        ca.SerialNo = accInfo.size() + 1;
                        ca.Amount = sgstTotal;
                        ca.AmountType = 1;
                        accInfo.add(ca);

                        //Cess
                        if (cessTotal > 0) {
                            ca = new EMobileAccount();
                            ca.Code = pType.CM5;
                            ca.SerialNo = accInfo.size() + 1;
                            ca.Amount = cessTotal;
                            ca.AmountType = 1;
                            accInfo.add(ca);

                        }
                    }
                }
                else{
                    double igstTotal = 0, cessTotal = 0;
                    for (EMobileItem item : itemInfo) {
                        igstTotal += item.Tax.IgstAmount;
                        cessTotal += item.Tax.CessAmount;
                    }

                    if (pType.B23) {
                        ca = accInfo.get(1);
                        ca.Amount += (igstTotal + cessTotal);
                        accInfo.set(1, ca);
                    } else {
                        //IGST
                        ca = new EMobileAccount();
                        ca.Code = pType.CM4;
                        ca.SerialNo = accInfo.size() + 1;
                        ca.Amount = igstTotal;
                        ca.AmountType = 1;
                        accInfo.add(ca);

                        //Cess
                        if (cessTotal > 0) {
                            ca = new EMobileAccount();
                            ca.Code = pType.CM5;
                            ca.SerialNo = accInfo.size() + 1;
                            ca.Amount = cessTotal;
                            ca.AmountType = 1;
                            accInfo.add(ca);

                        }
                    }
                }
            }
        }

        //Taxes Entries
        EMobileAccount tca;
        EMobileMasterFull tax;
        double tamt;
        // Each tax posts on two sides: first against its own account or the purchase entry (index
        // 1), then against its own account or the party entry (index 0). A TaxNature other than 1
        // posts a negative amount, so 12.5 becomes -12.5 on both sides.
        for (EMobileVoucherTax vt:taxInfo) {
            tamt = vt.TaxNature == 1 ? vt.Amount : vt.Amount * -1;
            tax = mast.getMaster(cache.getUserId(), voucherInfo.CompanyID, vt.Code);
            // Taxes whose master has B9 set produce no account entries at all.
            if(!tax.B9){
                if(!tax.B11){
                    if(tax.CM1 > 0){
                        tca = new EMobileAccount();
                        tca.Code = tax.CM1;
                        tca.SerialNo = accInfo.size() + 1;
                        tca.Amount = tamt;
                        tca.AmountType = 1;
                        accInfo.add(tca);
                    }
                    else{
                        // With no separate account (CM1 not above zero), the tax is added into the
                        // purchase entry.
                        tca = accInfo.get(1);
                        tca.Amount += tamt;
                        accInfo.set(1, tca);
                    }
                }
                else{
                    tca = accInfo.get(1);
                    tca.Amount += tamt;
                    accInfo.set(1, tca);
                }

                if(!tax.B12) {
                    if (tax.CM3 > 0) {
                        tca = new EMobileAccount();
                        tca.Code = tax.CM3;
                        tca.SerialNo = accInfo.size() + 1;
                        tca.Amount = tamt;
                        tca.AmountType = 2;
                        accInfo.add(tca);
                    }
                    else{
                        // With no separate account (CM3 not above zero), the tax is added into the
                        // party entry.
                        tca = accInfo.get(0);
                        tca.Amount += tamt;
                        accInfo.set(0, tca);
                    }
                }
                else{
                    tca = accInfo.get(0);
                    tca.Amount += tamt;
                    accInfo.set(0, tca);
                }
            }
        }
        mast.destroy();
    }

    private void preserveVoucher() throws ParseException {
        preserveHeader();
        // AddAccountsInfo reads PartyCode, Amount and PurchaseAmount from voucherInfo, so the
        // header is preserved before the entries are built.
        AddAccountsInfo();

        voucherInfo.Accounts = accInfo;
        voucherInfo.Items = itemInfo;
        voucherInfo.Taxes = taxInfo;
    }

    /**
     * Starts a fresh voucher with Status 0 and empty item, tax and account lists.
     */
    private void initializeVoucher() {
        voucherInfo = new EMobilePurchaseVoucher();
        voucherInfo.Status = 0;

        itemInfo = new ArrayList<>();
        taxInfo = new ArrayList<>();
        accInfo = new ArrayList<>();
    }

    private boolean validateVoucher()
    {
        // A selection whose code (or company SID) is 0 counts as no selection. The checks run in a
        // fixed order, so only the first missing field is reported.
        if(ddlCompany.getSelectedItem() == null)
        {
            showMessageBox("Company is required.");
            return false;
        }
        else {
            long id = ((EMobileCompanyFull)ddlCompany.getSelectedItem()).SID;
            if(id == 0) {
                showMessageBox("Company is required.");
                return false;
            }
        }

        if(ddlSeries.getSelectedItem() == null)
        {
            showMessageBox("Series is required.");
            return false;
        }
        else {
            long id = ((EMobileMasterFull)ddlSeries.getSelectedItem()).Code;
            if(id == 0) {
                showMessageBox("Series is required.");
                return false;
            }
        }

        if(dtpDate.getText().toString().trim().isEmpty())
        {
            showMessageBox("Date is required.");
            return false;
        }
        else if(!dtpDate.validateDate())
        {
            showMessageBox("Date is not valid.");
            return false;
        }

        if(ddlParty.getSelectedItem() == null)
        {
            showMessageBox("Party is required.");
            return false;
        }
        else {
            long id = ((EMobileMasterFull)ddlParty.getSelectedItem()).Code;
            if(id == 0) {
                showMessageBox("Party is required.");
                return false;
            }
        }

        EMobileCompanyFull company = ((EMobileCompanyFull)ddlCompany.getSelectedItem());
        // Purchase type is required only for tax-applicable companies, and godown only for
        // multi-godown ones.
        if(company.TaxApplicable){
            if(ddlPurchaseType.getSelectedItem() == null)
            {
                showMessageBox("Purchase Type is required.");
                return false;
            }
            else {
                long id = ((EMobileMasterFull)ddlPurchaseType.getSelectedItem()).Code;
                if(id == 0) {
                    showMessageBox("Purchase Type is required.");
                    return false;
                }
            }
        }

        if(company.MultiGodown){
            if(ddlGodown.getSelectedItem() == null)
            {
                showMessageBox("Godown is required.");
                return false;
            }
            else {
                long id = ((EMobileMasterFull)ddlGodown.getSelectedItem()).Code;
                if(id == 0) {
                    showMessageBox("Godown is required.");
                    return false;
                }
            }
        }

        if(itemInfo == null || itemInfo.size() <= 0)
        {
            showMessageBox("Items are required.");
            return false;
        }

        return true;
    }

    /**
     * Nothing is saved unless validation passes. After saving, the edit screen opens with
     * voucherInfo.MID as a first-time edit.
     */
    private void saveVoucher() throws ParseException {
        if(!validateVoucher()) {
            return;
        }
        preserveVoucher();
        // save purchase voucher info
        bal.saveVoucher(cache.getUserId(), voucherInfo);
        showMessageToast("Purchase Voucher saved successfully.");

        Intent intent = new Intent(this, EditPurchaseVoucherActivity.class);
        // Both extras are passed as strings, as the edit screen parses them.
        intent.putExtra("MID", String.valueOf(voucherInfo.MID));
        intent.putExtra("FTE", String.valueOf(true));
        navigateFromRightToLeft(intent, true);
    }

    // calculate sundries and display it
    private void updateSundries() {
        EMobileVoucherTax tax;
        double sts = 0;
        // base amount of the current sundry; kept for the next one when its type sets none
        double sum = 0;
        MobileMasterFull mast = new MobileMasterFull(this);
        String subTotal = itemTotal.getText().toString();
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull ledger;

        // The sub total is read back from the displayed item total text, so that label must be
        // current before this runs.
        sts = Utility.parseDouble(subTotal);
        for( int i =0; i<=taxInfo.size() - 1; i++) {
            tax = taxInfo.get(i);

            ledger = mast.getMaster(cache.getUserId(), company.SID, tax.Code);
            // Sundries whose ledger is not found keep their current Amount.
            if (ledger == null) {
                continue;
            }

            // percentage based sundry
            if (ledger.I2 == 1) {

                // based on fixed type calculate value that will be put on sundry
                switch (ledger.I3) {

                    case 0 : // item price
                        sum = 0;
                        for( EMobileItem itm : itemInfo) {
                            sum += ledger.D1 == 0 ? itm.Price * itm.Quantity : (itm.Price * itm.Quantity / 100) * ledger.D1;
                        }
                        break;
                    case 1 : // item MRP
                        sum = 0;
                        for( EMobileItem itm : itemInfo) {
                            sum += ledger.D1 == 0 ? itm.MRPPrice * itm.Quantity :
                                    (itm.MRPPrice * itm.Quantity / 100) * ledger.D1;
                        }
                        break;
                    case 2 : // Sub Total
                        sum = sts;
                        if (ledger.D1 != 0)
                            sum = (sum / 100) * ledger.D1;
                        break;
                    // The first sundry has no previous one, so its base stays 0.
                    case 4 : // Previous
                        sum = 0;
                        if (taxInfo.size() > 0) {
                            if (i > 0) {
                                EMobileVoucherTax pTax = taxInfo.get(i - 1);
                                if (ledger.D1 == 0) {
                                    sum = pTax.Amount;
                                } else {
                                    sum = (pTax.Amount / 100) * ledger.D1;
                                }
                            }
                        }
                        break;
                    case 6 : // Taxable
                        sum = getTaxableAmount();
                        if (ledger.D1 != 0)
                            sum = (sum / 100) * ledger.D1;
                        break;
                    case 8 : // item total
                        sum = sts;
                        if (ledger.D1 != 0)
                            sum = (sum / 100) * ledger.D1;
                        break;
                }
                // A nonzero D1 first scales the base by that percentage. Example: price 200 ×
                // quantity 3 with D1 50 gives a base of 300, and a rate of 18 then gives 54.
                tax.Amount = (sum / 100) * tax.Rate;
            }
            else if (ledger.I2 == 2) {
                double qty = 0;
                for( EMobileItem itm : itemInfo) {
                    qty += itm.Quantity;
                }
                tax.Amount = qty * tax.Rate;
            }
            else if (ledger.I2 == 3) {
                double qty = 0;
                for( EMobileItem itm : itemInfo) {
                    qty += itm.AltQuantity;
                }
                tax.Amount = qty * tax.Rate;
            }
        }
        mast.destroy();

    }


    /**
     * This event is triggered when user clicks a menu of an item row in the item list
     *
     * @param menuId According to the clicked menu id, the corresponding process will be done
     */
    public void adapterItemMenuClick(int menuId, int position) {
        try {
            switch (menuId) {
                case R.id.edit:
                    editItem(position);
                    break;

                case R.id.delete:
                    // A voucher with Status 2 cannot lose items here. The item popup also omits
                    // its OK button for this status.
                    if (voucherInfo.Status != 2) {
                        deleteItem(position);
                        // Sundries and taxes are rebuilt only after the row is removed, so they no
                        // longer include it.
                        updateSundries();
                        populateTaxList();
                        //Calculate and update the tax total at tab
                        EMobileCompanyFull tmpCompanyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        // Fall back to the voucher's own company when the dropdown has no
                        // selection. The same fallback is used wherever a country code is needed
                        // for rounding.
                        if (tmpCompanyInfo == null)
                            tmpCompanyInfo = companyInfo;
                        taxTotal.setText(Utility.roundOffDecimals(tmpCompanyInfo.CountryCode,
                                amountDecimals,
                                adjustTaxTotal()));
                        adjustGrandTotal();
                    }
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            // Failures are logged and shown to the user instead of leaving the handler.
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * This event is to edit the clicked item information
     */
    private void editItem(int pos) throws Exception {
        EMobileItem item = adapter.getItem(pos);

        // This must run before any field below is filled. The popup is inflated fresh and every
        // field is rebound to its views, so values set earlier would go to the previous popup.
        openItemPopup();
        //Remove text watcher events

        txtQuantity.removeTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
        txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
        txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
        txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

        // Item group and item are locked while editing, so only quantities, prices, discounts and
        // tax of the existing row can change.
        ddlItemGroup.setEnabled(false);

        ddlItem.setSelectedItem("Code", Long.valueOf(item.Code));
        // The row being edited travels on the item dropdown's tag.
        ddlItem.setTag(item);

        ddlItem.setEnabled(false);
        // UnitType 1 shows the alternate unit, quantity and price, and 0 shows the base ones. Any
        // other value falls back to the package unit. The price field always shows ListPrice,
        // while the effective price shows the price for the chosen unit.
        if (item.UnitType == 1) {
            ddlUnit.setSelectedItem("Code", Long.valueOf(item.AltUnit));
            txtQuantity.setText(String.valueOf(item.AltQuantity));
            txtPrice.setText(String.valueOf(item.ListPrice));
            txtEffectivePrice.setText(String.valueOf(item.AltPrice));
        } else if (item.UnitType == 0) {
            ddlUnit.setSelectedItem("Code", Long.valueOf(item.Unit));
            txtQuantity.setText(String.valueOf(item.Quantity));
            txtPrice.setText(String.valueOf(item.ListPrice));
            txtEffectivePrice.setText(String.valueOf(item.Price));
        } else {
            ddlUnit.setSelectedItem("Code", Long.valueOf(item.PkgUnit));
            txtQuantity.setText(String.valueOf(item.PkgQuantity));
            txtPrice.setText(String.valueOf(item.ListPrice));
            txtEffectivePrice.setText(String.valueOf(item.PkgPrice));
        }
        txtAmount.setText(String.valueOf(item.Amount));
        txtDescription1.setText(item.Description1);

        txtDiscountValue.setText(String.valueOf(item.DiscountValue));
        txtDiscountAmount.setText(String.valueOf(item.DiscountAmount));


        // Parameters and tax detail of the row are carried as tags on their labels.
        lblParameter.setTag(item.Parameters);

        txtAmountWithTax.setText(String.valueOf(item.AmountWithTax));
        lblTaxDetail.setTag(item.Tax);

        //Added the text watchers after setting the text field values
        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);
        txtAmount.addTextChangedListener(txtAmountTextChangedListener);
    }

    /**
     * This event is to remove the item from the list
     */
    private void deleteItem(int pos) {
        adapter.remove(pos);


        //Calculate and update the item total at tab
        EMobileCompanyFull tmpCompanyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (tmpCompanyInfo == null)
            tmpCompanyInfo = companyInfo;
        itemTotal.setText(Utility.roundOffDecimals(tmpCompanyInfo.CountryCode,
                amountDecimals,
                adjustItemTotal()));

        // Runs after the removal so the remaining rows are renumbered without a gap.
        adjustItemSerialNumberAndTotal();
    }

    /**
     * This method is to open item popup
     */
    private void openItemPopup() throws Exception {
        // Each call inflates a new view and reassigns all item fields, so the fields always refer
        // to the latest popup.
        final View itemView = getLayoutInflater().inflate(R.layout.inv_purchase_item_screen, null);

        ddlItemGroup = (DropDownListEx) itemView.findViewById(R.id.ddlItemGroup);
        ddlItemGroup.setOnItemClickListener(ddlItemGroupClickListener);

        ddlItem = (DropDownListEx) itemView.findViewById(R.id.ddlItem);
        ddlItem.setOnItemClickListener(ddlItemClickListener);

        lblStock = (TextView) itemView.findViewById(R.id.lblStock);

        ddlUnit = (DropDownListEx) itemView.findViewById(R.id.ddlUnit);
        ddlUnit.setOnItemClickListener(ddlUnitClickListener);


        txtQuantity = (EditText) itemView.findViewById(R.id.txtQuantity);
        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);

        lblParameter = (TextView) itemView.findViewById(R.id.lblParameter);
        lblParameter.setOnClickListener(lblParameterClickListener);

        txtPrice = (EditText) itemView.findViewById(R.id.txtPrice);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);

        lblItemMrp = (TextView) itemView.findViewById(R.id.lblItemMrp);
        lblMRP = (TextView) itemView.findViewById(R.id.lblMRP);

        txtMRP = (EditText) itemView.findViewById(R.id.txtMRP);


        txtAmount = (EditText) itemView.findViewById(R.id.txtAmount);
        txtAmount.addTextChangedListener(txtAmountTextChangedListener);

        lblAmountWithTax = (TextView) itemView.findViewById(R.id.lblAmountWithTax);
        txtAmountWithTax = (EditText) itemView.findViewById(R.id.txtAmountWithTax);
        lblTaxDetail = (TextView) itemView.findViewById(R.id.lblTaxDetail);
        lblTaxDetail.setOnClickListener(lblTaxDetailClickListener);


        lblDiscountValue = (TextView) itemView.findViewById(R.id.lblDiscountValue);
        txtDiscountValue = (EditText) itemView.findViewById(R.id.txtDiscountValue);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);

        lblDiscountAmount = (TextView) itemView.findViewById(R.id.lblDiscountAmount);
        txtDiscountAmount = (EditText) itemView.findViewById(R.id.txtDiscountAmount);
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);


        lblEffectivePrice = (TextView) itemView.findViewById(R.id.lblEffectivePrice);
        txtEffectivePrice = (TextView) itemView.findViewById(R.id.txtEffectivePrice);


        txtDescription1 = (EditText) itemView.findViewById(R.id.txtDescription1);


        EMobileCompanyFull tmpCompanyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (tmpCompanyInfo != null) {
            loadItemGroups(cache.getUserId(), tmpCompanyInfo.SID);
            EMobileMasterFull purchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
            if (purchaseType != null) {
                // Tax detail and amount-with-tax are shown only when the purchase type has B3 or
                // B13 set.
                if (purchaseType.B3 || purchaseType.B13) {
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
            // With no company selected, item groups load for SID 0 and the tax controls stay
            // hidden.
            loadItemGroups(cache.getUserId(), 0L);
            lblTaxDetail.setVisibility(View.GONE);
            lblAmountWithTax.setVisibility(View.GONE);
            txtAmountWithTax.setVisibility(View.GONE);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alertDialogBuilder.setView(itemView);
        alertDialogBuilder.setTitle("Item");
        // For Status 2 the popup has no OK button, so it can only be cancelled.
        if (voucherInfo.Status != 2) {
            alertDialogBuilder
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Handled by the button's own click listener set after show()
                                }
                            });
        }

        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog Dialog = alertDialogBuilder.create();

        Dialog.show();
        // getButton returns the button only after show(). Replacing its click listener stops the
        // automatic dismiss, so the popup stays open whenever preserveItem returns false.
        Dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (preserveItem()) {
                        // The order matters: rebuild the list, then item total and serial numbers,
                        // then sundries, then the tax list and tax total. The grand total comes
                        // last so it uses all the refreshed values.
                        populateItemList();

                        //Calculate and update the item total at tab
                        EMobileCompanyFull tmpCompanyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        if (tmpCompanyInfo == null)
                            tmpCompanyInfo = companyInfo;
                        itemTotal.setText(Utility.roundOffDecimals(tmpCompanyInfo.CountryCode,
                                amountDecimals,
                                adjustItemTotal()));

                        adjustItemSerialNumberAndTotal();
                        //Update the sundries value on every item change

                        updateSundries();

                        populateTaxList();
                        taxTotal.setText(Utility.roundOffDecimals(tmpCompanyInfo.CountryCode,
                                amountDecimals,
                                adjustTaxTotal()));

                        adjustGrandTotal();

                        Dialog.dismiss();
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }


    /**
     * This method is to open Item wise Tax popup
     */
    private void openItemTaxPopup(EMobileItemTax tmpTaxInfo) throws Exception {
        final View itemTaxView = getLayoutInflater().inflate(R.layout.inv_item_tax_detail, null);

        lblSGSTRate = (TextView) itemTaxView.findViewById(R.id.lblSGSTRate);
        txtSGSTRate = (EditText) itemTaxView.findViewById(R.id.txtSGSTRate);
        // Rate watchers are attached before the rates are filled in below, so setting a rate also
        // runs its watcher.
        txtSGSTRate.addTextChangedListener(txtSGSTRateTextChangedListener);

        lblSGSTAmount = (TextView) itemTaxView.findViewById(R.id.lblSGSTAmount);
        txtSGSTAmount = (EditText) itemTaxView.findViewById(R.id.txtSGSTAmount);

        lblCGSTRate = (TextView) itemTaxView.findViewById(R.id.lblCGSTRate);
        txtCGSTRate = (EditText) itemTaxView.findViewById(R.id.txtCGSTRate);
        txtCGSTRate.addTextChangedListener(txtCGSTRateTextChangedListener);

        lblCGSTAmount = (TextView) itemTaxView.findViewById(R.id.lblCGSTAmount);
        txtCGSTAmount = (EditText) itemTaxView.findViewById(R.id.txtCGSTAmount);

        lblIGSTRate = (TextView) itemTaxView.findViewById(R.id.lblIGSTRate);
        txtIGSTRate = (EditText) itemTaxView.findViewById(R.id.txtIGSTRate);
        txtIGSTRate.addTextChangedListener(txtIGSTRateTextChangedListener);

        lblIGSTAmount = (TextView) itemTaxView.findViewById(R.id.lblIGSTAmount);
        txtIGSTAmount = (EditText) itemTaxView.findViewById(R.id.txtIGSTAmount);

        lblCessRate = (TextView) itemTaxView.findViewById(R.id.lblCessRate);
        txtCessRate = (EditText) itemTaxView.findViewById(R.id.txtCessRate);
        txtCessRate.addTextChangedListener(txtCessRateTextChangedListener);

        lblCessAmount = (TextView) itemTaxView.findViewById(R.id.lblCessAmount);
        txtCessAmount = (EditText) itemTaxView.findViewById(R.id.txtCessAmount);


        // The selected item's CM8 picks the tax category whose rates fill this popup.
        EMobileMasterFull tmpItem = (EMobileMasterFull) ddlItem.getSelectedItem();

        EMobileCompanyFull tmpCompanyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (tmpCompanyInfo == null)
            tmpCompanyInfo = companyInfo;
        MobileMasterSupport masterSupport = new MobileMasterSupport(AddPurchaseVoucherActivity.this);
        EMobileMasterConfigurations taxDetail= masterSupport.GetTaxCategoryDetail(cache.getUserId(), tmpCompanyInfo.SID, tmpItem.CM8);
        //Enable/disable the tax fields as per the purchase type GST/Non GST
        EMobileMasterFull purchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
        if (purchaseType != null) {
            // When I1 is 0, SGST and CGST are shown with rates D8 and D1. Otherwise only IGST is
            // shown, with rate D2.
            if (purchaseType.I1 == 0) {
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

                // Rates are rounded with amountDecimals, the same precision used for amounts.
                txtSGSTRate.setText(Utility.roundOffDecimals(tmpCompanyInfo.CountryCode, amountDecimals, taxDetail.D8));
                txtCGSTRate.setText(Utility.roundOffDecimals(tmpCompanyInfo.CountryCode, amountDecimals, taxDetail.D1));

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

                txtIGSTRate.setText(Utility.roundOffDecimals(tmpCompanyInfo.CountryCode, amountDecimals, taxDetail.D2));

            }
            // Cess fields appear only when the tax category has B4 set, with rate D4.
            if (taxDetail.B4) {
                lblCessRate.setVisibility(View.VISIBLE);
                txtCessRate.setVisibility(View.VISIBLE);
                lblCessAmount.setVisibility(View.VISIBLE);
                txtCessAmount.setVisibility(View.VISIBLE);

                txtCessRate.setText(Utility.roundOffDecimals(tmpCompanyInfo.CountryCode, amountDecimals, taxDetail.D4));

            } else {
                lblCessRate.setVisibility(View.GONE);
                txtCessRate.setVisibility(View.GONE);
                lblCessAmount.setVisibility(View.GONE);
                txtCessAmount.setVisibility(View.GONE);
            }

        }


        // This in-layout button only stores the tax. It neither closes the popup nor updates the
        // amount with tax.
        btnOK = (ImageView) itemTaxView.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preserveItemTax();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alertDialogBuilder.setView(itemTaxView);
        alertDialogBuilder.setTitle("Item wise Tax");
        alertDialogBuilder
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Handled by the button's own click listener set after show()
                            }
                        });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog Dialog = alertDialogBuilder.create();

        Dialog.show();
        Dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preserveItemTax();
                    // Keep the stored tax on the label so the item popup can save it with the row.
                    lblTaxDetail.setTag(itemTaxDetail);

                    // Amount with tax is the line amount plus the total GST amount of
                    // itemTaxDetail. For example, 100 plus 18 gives 118.00 when amountDecimals is
                    // 2.
                    double taxValue = Utility.parseDouble(txtAmount.getText().toString());
                    EMobileCompanyFull tmpCompanyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (tmpCompanyInfo == null)
                        tmpCompanyInfo = companyInfo;
                    txtAmountWithTax.setText(Utility.roundOffDecimals(tmpCompanyInfo.CountryCode,
                            amountDecimals,
                            taxValue + itemTaxDetail.TotalGstAmount));


                    Dialog.dismiss();

                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    // Controls declared for the item parameterList popup
    // End for the item parameterList

    // Controls declared for the bill sundry popup
    // End for the bill sundry popup

    private void openParameterPopup(List<EMobileParameter> data) throws Exception {
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.inv_item_parameter_screen, null);

        TabHost parameterTabHost = (TabHost) alertLayout.findViewById(R.id.tabHost);
        parameterTabHost.setup();

        TabHost.TabSpec tabSpec1 = parameterTabHost.newTabSpec("Add");
        tabSpec1.setIndicator("Add");
        tabSpec1.setContent(R.id.add_parameter_tab);

        TabHost.TabSpec tabSpec2 = parameterTabHost.newTabSpec("List");
        tabSpec2.setIndicator("List");
        tabSpec2.setContent(R.id.list_parameter_tab);

        parameterTabHost.addTab(tabSpec1);
        parameterTabHost.addTab(tabSpec2);

        lblParameter1 = (TextView) alertLayout.findViewById(R.id.lblParameter1);
        txtParameter1 = (EditText) alertLayout.findViewById(R.id.txtParameter1);
        ddlParameter1 = (DropDownListEx) alertLayout.findViewById(R.id.ddlParameter1);
        lblParameter2 = (TextView) alertLayout.findViewById(R.id.lblParameter2);
        txtParameter2 = (EditText) alertLayout.findViewById(R.id.txtParameter2);
        ddlParameter2 = (DropDownListEx) alertLayout.findViewById(R.id.ddlParameter2);
        lblParameter3 = (TextView) alertLayout.findViewById(R.id.lblParameter3);
        txtParameter3 = (EditText) alertLayout.findViewById(R.id.txtParameter3);
        ddlParameter3 = (DropDownListEx) alertLayout.findViewById(R.id.ddlParameter3);

        txtParameterQuantity = (EditText) alertLayout.findViewById(R.id.txtQuantity);

        btnAddParameter = (ImageView) alertLayout.findViewById(R.id.btnAdd);
        btnAddParameter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preserveParameter();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        lstParameters = (ListView) alertLayout.findViewById(R.id.lstParameters);
        parameterAdapter = new ParameterItemAdapter(this, parameterList);
        lstParameters.setAdapter(parameterAdapter);

        // Only the first three parameters are shown. Extra entries are ignored. An empty list
        // falls to default, where data.get(0) throws, so callers must pass at least one.
        int len = data.size();
        switch (len) {
            case 1:
                parseParameter1(data);
                lblParameter2.setVisibility(View.GONE);
                txtParameter2.setVisibility(View.GONE);
                ddlParameter2.setVisibility(View.GONE);

                lblParameter3.setVisibility(View.GONE);
                txtParameter3.setVisibility(View.GONE);
                ddlParameter3.setVisibility(View.GONE);
                break;
            case 2:
                parseParameter1(data);
                parseParameter2(data);
                lblParameter3.setVisibility(View.GONE);
                txtParameter3.setVisibility(View.GONE);
                ddlParameter3.setVisibility(View.GONE);
                break;
            default:
                parseParameter1(data);
                parseParameter2(data);
                parseParameter3(data);
                break;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alert.setView(alertLayout);
        alert.setTitle("Parameters");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = alert.create();
        dialog.show();

        Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The click handler is replaced after show() because the builder's listener always
        // dismisses the dialog. getButton returns null before show(). This dialog closes only
        // through the explicit dismiss below.
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    double total = 0;
                    for (EMobileItemParameter itemParameter : parameterList) {
                        total = total + itemParameter.QuantityEntered;
                    }
                    // An empty list leaves the item quantity as it was. Otherwise quantity becomes
                    // the sum of the entered parameter quantities, for example 2 + 3.5 = 5.5.
                    if (parameterList.size() > 0)
                        txtQuantity.setText(String.valueOf(total));

                    // A new list is stored, so later adds or deletes in parameterList do not
                    // change what the label holds. The element objects are still shared.
                    List<EMobileItemParameter> param = new ArrayList<>();
                    param.addAll(parameterList);
                    lblParameter.setTag(param);

                    dialog.dismiss();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    private void preserveParameter() {
        if (!validateParameter())
            return;

        EMobileItemParameter itemParameter = new EMobileItemParameter();
        itemParameter.SerialNo = parameterList.size() + 1;
        // Hidden parameters leave their name, value and alias unset. For a parameter whose Type is
        // neither 1 nor 2, both controls stay visible and the text box wins.
        if (lblParameter1.isShown()) {
            itemParameter.P1Name = lblParameter1.getText().toString();
            if (txtParameter1.isShown()) {
                itemParameter.P1Value = txtParameter1.getText().toString();
                // Free-text values have no alias.
                itemParameter.P1Alias = "";
            } else {
                EMobileParameterValue item = (EMobileParameterValue) ddlParameter1.getSelectedItem();
                if (item != null) {
                    itemParameter.P1Value = item.Name;
                    itemParameter.P1Alias = item.Alias;
                }
            }
        }
        if (lblParameter2.isShown()) {
            itemParameter.P2Name = lblParameter2.getText().toString();
            if (txtParameter2.isShown()) {
                itemParameter.P2Value = txtParameter2.getText().toString();
                itemParameter.P2Alias = "";
            } else {
                EMobileParameterValue item = (EMobileParameterValue) ddlParameter2.getSelectedItem();
                if (item != null) {
                    itemParameter.P2Value = item.Name;
                    itemParameter.P2Alias = item.Alias;
                }
            }
        }
        if (lblParameter3.isShown()) {
            itemParameter.P3Name = lblParameter3.getText().toString();
            if (txtParameter3.isShown()) {
                itemParameter.P3Value = txtParameter3.getText().toString();
                itemParameter.P3Alias = "";
            } else {
                EMobileParameterValue item = (EMobileParameterValue) ddlParameter3.getSelectedItem();
                if (item != null) {
                    itemParameter.P3Value = item.Name;
                    itemParameter.P3Alias = item.Alias;
                }
            }
        }

        // validateParameter already required a positive number here. A non-numeric entry throws
        // inside validateParameter and is reported by the click handler.
        itemParameter.QuantityEntered = Double.parseDouble(txtParameterQuantity.getText().toString());

        parameterList.add(itemParameter);

        // The adapter is rebuilt so the list view shows the new entry.
        parameterAdapter = new ParameterItemAdapter(this, parameterList);
        lstParameters.setAdapter(parameterAdapter);

        // Inputs are cleared so the next combination starts empty.
        txtParameter1.setText("");
        ddlParameter1.setText("");
        txtParameter2.setText("");
        ddlParameter2.setText("");
        txtParameter3.setText("");
        ddlParameter3.setText("");
        txtParameterQuantity.setText("");
    }

    private boolean validateParameter() {
        // Parameters count as given as soon as any shown field holds a value
        boolean result = true;
        if (txtParameter1.isShown() && !txtParameter1.getText().toString().trim().isEmpty())
            result = false;
        if (txtParameter2.isShown() && !txtParameter2.getText().toString().trim().isEmpty())
            result = false;
        if (txtParameter3.isShown() && !txtParameter3.getText().toString().trim().isEmpty())
            result = false;
        if (ddlParameter1.isShown() && ddlParameter1.getSelectedItem() != null)
            result = false;
        if (ddlParameter2.isShown() && ddlParameter2.getSelectedItem() != null)
            result = false;
        if (ddlParameter3.isShown() && ddlParameter3.getSelectedItem() != null)
            result = false;

        if (result) {
            showMessageBox("Item parameters are required.");
            return false;
        }

        // Empty and non-positive quantities both give the same message. Non-numeric text throws
        // NumberFormatException instead.
        if (txtParameterQuantity.getText().toString().isEmpty()) {
            showMessageBox("Quantity is required.");
            return false;
        }

        if (Double.parseDouble(txtParameterQuantity.getText().toString()) <= 0) {
            showMessageBox("Quantity is required.");
            return false;
        }

        return true;
    }

    private void parseParameter1(List<EMobileParameter> data) {
        EMobileParameter parameter1 = data.get(0);
        lblParameter1.setText(parameter1.Name);
        // Type 1 shows a text box prefilled with Value. Type 2 shows a dropdown built from Value
        // by parseParameterValues and labelled by Alias.
        if (parameter1.Type == 1) {
            txtParameter1.setText(parameter1.Value);
            ddlParameter1.setVisibility(View.GONE);
        } else if (parameter1.Type == 2) {
            txtParameter1.setVisibility(View.GONE);
            List<EMobileParameterValue> paramValues = parseParameterValues(parameter1.Value);
            ArrayAdapterEx adapter = new ArrayAdapterEx(this, R.layout.gen_spinner_item, paramValues, "Alias");
            ddlParameter1.setAdapter(adapter, paramValues);
        }
    }

    private void parseParameter2(List<EMobileParameter> data) {
        EMobileParameter parameter2 = data.get(1);
        lblParameter2.setText(parameter2.Name);
        if (parameter2.Type == 1) {
            txtParameter2.setText(parameter2.Value);
            ddlParameter2.setVisibility(View.GONE);
        } else if (parameter2.Type == 2) {
            txtParameter2.setVisibility(View.GONE);
            List<EMobileParameterValue> paramValues = parseParameterValues(parameter2.Value);
            ArrayAdapterEx adapter = new ArrayAdapterEx(this, R.layout.gen_spinner_item, paramValues, "Alias");
            ddlParameter2.setAdapter(adapter, paramValues);
        }
    }

    private void parseParameter3(List<EMobileParameter> data) {
        EMobileParameter parameter3 = data.get(2);
        lblParameter3.setText(parameter3.Name);
        if (parameter3.Type == 1) {
            txtParameter3.setText(parameter3.Value);
            ddlParameter3.setVisibility(View.GONE);
        } else if (parameter3.Type == 2) {
            txtParameter3.setVisibility(View.GONE);
            List<EMobileParameterValue> paramValues = parseParameterValues(parameter3.Value);
            ArrayAdapterEx adapter = new ArrayAdapterEx(this, R.layout.gen_spinner_item, paramValues, "Alias");
            ddlParameter3.setAdapter(adapter, paramValues);
        }
    }

    private List<EMobileParameterValue> parseParameterValues(String values) {
        List<EMobileParameterValue> paramValues = new ArrayList<>();
        // Entries are separated by char 255 and the fields within an entry by char 10. For example
        // "Red\nR\n1.5" then char 255 then "null" gives one value: Name Red, Alias R,
        // ConversionFactor 1.5. A null input throws on split.
        String[] parseValues = values.split(String.valueOf((char) 255));
        for (int i = 0; i < parseValues.length; i++) {
            // The literal text "null" marks an entry that is skipped.
            if (!parseValues[i].equals("null")) {
                String[] values1 = parseValues[i].split(String.valueOf((char) 10));
                EMobileParameterValue paramValue = new EMobileParameterValue();
                paramValue.Name = values1[0];
                if (values1.length > 1)
                    paramValue.Alias = (values1[1] == null) ? "" : values1[1];
                // A third field must be numeric, otherwise parseDouble throws
                // NumberFormatException.
                if (values1.length > 2)
                    paramValue.ConversionFactor = Double.parseDouble(values1[2]);

                paramValues.add(paramValue);
            }
        }
        return paramValues;
    }


    public void adapterParameterMenuClick(int menuItem, int position) {
        if (menuItem == R.id.delete) {
            try {
                deleteParameter(position);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * After removal the remaining entries are renumbered from 1 in list order. For example,
     * deleting the second of three leaves serial numbers 1 and 2.
     */
    private void deleteParameter(int position) {
        parameterAdapter.remove(position);
        int len = parameterList.size();
        for (int i = 0; i < len; i++) {
            EMobileItemParameter parameter = parameterList.get(i);
            if (parameter != null) {
                parameter.SerialNo = i + 1;
            }
        }
    }

    private boolean preserveTax() throws ParseException {
        if (!validateTax())
            return false;

        EMobileMasterFull selectedBillSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
        if (selectedBillSundry == null)
            return false;

        // Only editTax sets the tag to an EMobileVoucherTax. A fresh popup leaves it unset, so the
        // tax is treated as new.
        boolean isModify = (ddlBillSundry.getTag() != null && ddlBillSundry.getTag() instanceof EMobileVoucherTax);

        EMobileVoucherTax tax;
        if (isModify) {
            int index = taxInfo.indexOf(ddlBillSundry.getTag());
            tax = taxInfo.get(index);
        } else {
            tax = new EMobileVoucherTax();
            // New taxes are numbered from 1 in insertion order. Code, name, I2 and D2 are copied
            // only on creation and stay unchanged on modify.
            tax.SerialNo = taxInfo.size() + 1;
            tax.Code = selectedBillSundry.Code;
            tax.BillSundryName = selectedBillSundry.Name;
            tax.I2 = selectedBillSundry.I2;
            tax.D2 = selectedBillSundry.D2;
        }

        tax.TaxNature = (byte) selectedBillSundry.I1;
        EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        // Rate is read only when I2 is non-zero, matching editTax, which fixes the percent at 0.0
        // and disables it when I2 is 0.
        if (selectedBillSundry.I2 != 0) {
            tax.Rate = Utility.parseDouble(txtTaxPercent.getText().toString());
        }
        tax.Amount = Utility.parseDouble(txtTaxAmount.getText().toString());
        tax.Narration = txtTaxNarration.getText().toString();

        EMobileMasterFull item = (EMobileMasterFull) ddlBillSundryPurchaseAccount.getSelectedItem();
        if (item != null) {
            tax.PurchaseAccountCode = item.Code;
            tax.PurchaseAccountName = item.Name;
        }

        item = (EMobileMasterFull) ddlBillSundryPartyAccount.getSelectedItem();
        if (item != null) {
            tax.PartyAccountCode = item.Code;
            tax.PartyAccountName = item.Name;
        }

        if (!isModify) {
            taxInfo.add(tax);
        }

        // After the first saved tax the company can no longer be changed. The bill sundry list is
        // loaded for the selected company's SID.
        ddlCompany.setEnabled(false);

        return true;
    }

    public void adapterTaxMenuClick(int menuItem, int position) {
        switch (menuItem) {
            case R.id.edit:
                try {
                    editTax(position);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                break;
            case R.id.delete:
                try {
                    deleteTax(position);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                break;
        }
    }

    private void editTax(int position) throws Exception {
        EMobileVoucherTax tax = taxAdapter.getItem(position);
        // Must run first: it inflates a new layout and reassigns every tax field that the lines
        // below fill.
        openTaxPopup();

        // Listeners are detached while the fields are filled from the stored tax, so that
        // programmatic setText does not trigger the percent/amount handlers. They are re-attached
        // at the end.
        txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

        ddlBillSundry.setSelectedItem("Code", tax.Code);
        EMobileMasterFull selectedBillSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
        // The tag holds the edited tax. preserveTax reads it to update that entry in place instead
        // of appending. Disabling the dropdown keeps the bill sundry fixed during an edit.
        ddlBillSundry.setTag(tax);
        ddlBillSundry.setEnabled(false);

        // Accounts are restored only under the same B9/B11/B12 conditions that control those
        // dropdowns.
        if (!selectedBillSundry.B9 && selectedBillSundry.B11)
            ddlBillSundryPurchaseAccount.setSelectedItem("Code", tax.PurchaseAccountCode);
        if (!selectedBillSundry.B9 && selectedBillSundry.B12)
            ddlBillSundryPartyAccount.setSelectedItem("Code", tax.PartyAccountCode);

        if (selectedBillSundry.I2 == 0) {
            txtTaxPercent.setText("0.0");
            txtTaxPercent.setEnabled(false);
        } else {
            txtTaxPercent.setEnabled(true);
            txtTaxPercent.setText(String.valueOf(tax.Rate));
        }

        // companyInfo stands in when no company is selected, so amounts still round with a country
        // code.
        EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (selectedCompany == null)
            selectedCompany = companyInfo;

        txtTaxNarration.setText(tax.Narration);
        txtTaxAmount.setText(Utility.roundOffDecimals(
                selectedCompany.CountryCode,
                amountDecimals,
                tax.Amount));
        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
    }

    /**
     * Removing a tax changes both the tax total and the grand total, so both are recalculated.
     */
    private void deleteTax(int position) {
        taxAdapter.remove(position);
        EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (selectedCompany == null)
            selectedCompany = companyInfo;
        taxTotal.setText(Utility.roundOffDecimals(
                selectedCompany.CountryCode,
                amountDecimals,
                adjustTaxTotal()));
        adjustGrandTotal();
    }

    private void openTaxPopup() throws Exception {
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.inv_voucher_billsundry_screen, null);

        ddlBillSundry = (DropDownListEx) alertLayout.findViewById(R.id.ddlBillSundry);
        ddlBillSundry.setOnItemClickListener(ddlBillSundryClickListener);

        lblBillSundryPurchaseAccount = (TextView) alertLayout.findViewById(R.id.lblBillSundryAccount);
        ddlBillSundryPurchaseAccount = (DropDownListEx) alertLayout.findViewById(R.id.ddlBillSundryAccount);

        lblBillSundryParty = (TextView) alertLayout.findViewById(R.id.lblBillSundryParty);
        ddlBillSundryPartyAccount = (DropDownListEx) alertLayout.findViewById(R.id.ddlBillSundryParty);

        lblTaxPercent = (TextView) alertLayout.findViewById(R.id.lblTaxPercent);

        txtTaxPercent = (EditText) alertLayout.findViewById(R.id.txtTaxPercent);
        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);

        txtTaxAmount = (EditText) alertLayout.findViewById(R.id.txtAmount);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);

        txtTaxNarration = (EditText) alertLayout.findViewById(R.id.txtNarration);

        EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // With no company selected, bill sundries are loaded for SID 0.
        if (selectedCompany != null)
            loadBillSundry(cache.getUserId(), selectedCompany.SID);
        else
            loadBillSundry(cache.getUserId(), 0);

        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alert.setView(alertLayout);
        alert.setTitle("Tax");
        // Status 2 vouchers get no OK button, so taxes can be viewed but not saved.
        if (voucherInfo.Status != 2)
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = alert.create();
        dialog.show();

        // No positive button exists when the voucher has status 2
        Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (theButton != null) {
            // Set after show() so that a failed preserveTax keeps the dialog open with the entered
            // values.
            theButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (preserveTax()) {
                            populateTaxList();
                            EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                            if (selectedCompany == null)
                                selectedCompany = companyInfo;
                            // The tax total is rounded to amountDecimals using the company's
                            // country code.
                            taxTotal.setText(Utility.roundOffDecimals(
                                    selectedCompany.CountryCode,
                                    amountDecimals,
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
    }

    /**
     * Returns the item total plus the signed bill sundry amounts that precede the first stopping
     * entry. There is no fallback to companyInfo here, so a company must be selected or reading
     * SID throws.
     */
    private double getTaxableAmount() {
        MobileMasterFull master = new MobileMasterFull(this);
        EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        double taxableAmount = 0;
        for (EMobileItem item : itemInfo) {
            taxableAmount += (item.Price * item.Quantity);
        }

        double billSundryAmount = 0;
        for (EMobileVoucherTax tax : taxInfo) {
            EMobileMasterFull billSundry = master.getMaster(cache.getUserId(), selectedCompany.SID, tax.Code);
            // Bill sundries are summed in list order and the loop stops at the first one whose I5
            // is 51, 52, 53 or 1, so only entries before it count. For example, items 2×50 and
            // 1×30 give 130, then taxes +10 (TaxNature 1), 5 (other nature), an I5 51 entry and
            // +20 give 130 + 10 − 5 = 135.
            if (billSundry.I5 == 51 || billSundry.I5 == 52 || billSundry.I5 == 53 || billSundry.I5 == 1) {
                break;
            } else {
                billSundryAmount += (tax.TaxNature == 1) ? tax.Amount : (tax.Amount * -1);
            }
        }
        master.destroy();
        return (taxableAmount + billSundryAmount);
    }

    // region "Member Variables"
    // endregion


    // region "Private Populate Methods"
    private void populateTaxList() {
        // Populate Tax List
        EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        // Use the stored company when nothing is selected, so CountryCode can still be read.
        if (companyInfo == null) {
            companyInfo = this.companyInfo;
        }

        taxAdapter = new PurchaseVoucherTaxAdapter(this, lstTaxes, taxInfo, companyInfo.CountryCode);
        lstTaxes.setAdapter(taxAdapter);
        // The modal multi-choice mode opens the contextual action bar once the first row is
        // checked.
        lstTaxes.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        lstTaxes.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Capture total checked items
                String lblTitle = lstTaxes.getCheckedItemCount() + " tax(es) selected";
                // Title shows the list's own checked count. The adapter's selection is toggled in
                // step below, and Delete reads that selection.
                mode.setTitle(lblTitle);
                taxAdapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(android.view.ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.voucher_tax_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode actionMode, Menu menu) {
                // The menu inflated in onCreateActionMode never changes, so nothing is redrawn.
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode actionMode, MenuItem menuItem) {
                try {
                    switch (menuItem.getItemId()) {
                        case R.id.delete:
                            EMobileVoucherTax cur;
                            // Walk the selection from the highest index down. Each remove shifts
                            // the rows after it, so going from the end keeps the lower positions
                            // still valid for getItem.
                            selected = taxAdapter.getSelectedIds();

                            // Capture all selected ids with a loop and remove them one by one
                            for (int i = (selected.size() - 1); i >= 0; i--) {
                                // Entries may exist with a false value after a row was toggled
                                // off, so only true entries are removed.
                                if (selected.valueAt(i)) {
                                    cur = taxAdapter.getItem(selected.keyAt(i));
                                    taxAdapter.remove(cur);
                                }
                            }

                            // Populate Tax Total
                            EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                            if (companyInfo == null) {
                                companyInfo = AddPurchaseVoucherActivity.this.companyInfo;
                            }

                            // Re-read the company here, since the drop-down may have changed since
                            // the list was filled.
                            taxTotal.setText(utilities.Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, adjustTaxTotal()));
                            adjustTaxTotal();
                            adjustGrandTotal();

                            showMessageToast("Tax(es) deleted successfully.");
                            // Finishing the mode triggers onDestroyActionMode, which clears the
                            // adapter selection.
                            actionMode.finish();
                            return true;
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }

                // Reached for any menu item other than Delete, or after an exception was logged
                // and shown.
                return false;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode actionMode) {
                // Clear the selection so stale positions do not carry into the next action mode.
                taxAdapter.removeSelection();
            }
        });
    }


    /**
     * Builds a fresh item tax from the eight rate and amount boxes. The total is the sum of the
     * four amounts. For example, SGST 9, CGST 9, IGST 0 and Cess 1 give 19.
     */
    private void preserveItemTax() {
        // This local shadows the taxInfo list field. Only itemTaxDetail is written.
        EMobileItemTax taxInfo = new EMobileItemTax();

        taxInfo.SgstRate = utilities.Utility.parseDouble(txtSGSTRate.getText().toString());
        taxInfo.SgstAmount = utilities.Utility.parseDouble(txtSGSTAmount.getText().toString());
        taxInfo.CgstRate = utilities.Utility.parseDouble(txtCGSTRate.getText().toString());
        taxInfo.CgstAmount = utilities.Utility.parseDouble(txtCGSTAmount.getText().toString());
        taxInfo.IgstRate = utilities.Utility.parseDouble(txtIGSTRate.getText().toString());
        taxInfo.IgstAmount = utilities.Utility.parseDouble(txtIGSTAmount.getText().toString());
        taxInfo.CessRate = utilities.Utility.parseDouble(txtCessRate.getText().toString());
        taxInfo.CessAmount = utilities.Utility.parseDouble(txtCessAmount.getText().toString());
        taxInfo.TotalGstAmount = taxInfo.SgstAmount + taxInfo.CgstAmount + taxInfo.IgstAmount + taxInfo.CessAmount;

        this.itemTaxDetail = taxInfo;
    }
}
