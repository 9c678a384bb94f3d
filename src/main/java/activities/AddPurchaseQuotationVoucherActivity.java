/*
 * Builds a purchase quotation voucher in memory and hands it to MobilePurchaseQuotationVoucher for
 * saving. Header dropdowns are filled per company from MobileMasterFull. Item lines are entered in
 * an inflated dialog and stored by preserveItem into itemInfo, and bill sundries are entered in a
 * second dialog and stored by preserveTax into taxInfo. After each item or sundry change a fixed
 * chain refreshes itemTotal, serial numbers, the stored sundry amounts, taxTotal and
 * lblGrandTotal, and later steps read label text that earlier steps wrote. Changing the company
 * replaces voucherInfo and both lists with empty ones. Saving validates, may add a round-off
 * sundry, copies the header from the widgets and then opens the edit screen.
 */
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.Button;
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

/**
 * Screen for entering a purchase quotation voucher. Each listener below catches every exception,
 * logs it and shows its message, so a failing load never ends the activity.
 *
 * Entry screen for a purchase quotation line. Quantity, price, discount percent, discount amount
 * and amount update one another through text watchers, and each watcher detaches the ones it would
 * otherwise retrigger while it writes.
 *
 * Screen for entering a purchase quotation voucher. It keeps the bill sundry tax percent and tax
 * amount fields in step with each other, and the IGST amount in step with its rate.
 *
 * Screen for entering a purchase quotation voucher across Header, Item and Sundries tabs. Every
 * dropdown it fills gets a placeholder entry at position 0, so real entries start at 1.
 *
 * Screen for entering a purchase quotation voucher. It keeps a header in voucherInfo and the item
 * lines in itemInfo.
 *
 * The popup widget fields are reassigned every time a popup is inflated. Each field therefore
 * points at the widgets of the most recently built popup, and the listeners that read these fields
 * act on that popup.
 *
 * Screen for entering a purchase quotation voucher: it collects bill sundry taxes through a popup,
 * item parameters and per-item GST amounts, and keeps the totals up to date.
 */
public class AddPurchaseQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
    /**
     * Dropdowns of the header tab and of the item, parameter and sundry popups. The popup ones
     * stay null until their popup is first built, so code that reads them, such as
     * getTaxableAmount reading ddlBillSundry, depends on that popup having been opened at least
     * once.
     */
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
    /**
     * Item lines of the voucher in entry order. SerialNo is rewritten from list position by
     * adjustItemTotal and adjustItemSerialNumberAndTotal, and preserveVoucher hands this same list
     * object to voucherInfo.Items.
     */
    List<EMobileItem> itemInfo;
    PurchaseQuotationVoucherTaxAdapter taxAdapter;
    /**
     * Bill sundry lines in entry order. The order matters: updateSundries takes the base of an I3
     * 4 sundry from the line just before it, and getTaxableAmount sums lines only up to the first
     * one whose master has I5 51, 52, 53 or 1.
     */
    List<EMobileVoucherTax> taxInfo;
    ParameterItemAdapter parameterAdapter;
    /**
     * Working copy of the parameter rows for the item being entered, filled from lblParameter's
     * tag when the parameter popup opens. It goes back to the tag only as a fresh copy when that
     * popup's OK is pressed, so Cancel leaves the tag as it was.
     */
    List<EMobileItemParameter> parameterList;
    /**
     * Tax result of the last item tax popup, built by preserveItemTax and put into lblTaxDetail's
     * tag on the popup's OK, from where preserveItem copies it into the line.
     */
    EMobileItemTax itemTaxDetail;
    /**
     * Checked positions of whichever list last ran its delete action; the item list and the sundry
     * list both reuse this one field.
     */
    SparseBooleanArray selected;
    EMobilePurchaseQuotationVoucher voucherInfo;
    /**
     * Decimal places for every rounded amount on the screen, copied from the chosen company;
     * choosing the placeholder company leaves the previous value in place.
     */
    int amountDecimals;
    double purchasePrice;
    /**
     * Created in loadData and released in onDestroy; it stores the voucher and resolves sundry
     * names.
     */
    MobilePurchaseQuotationVoucher bal;
    boolean IsSyncedOnline = false;


    /**
     * Opens the item dialog for a new line; a line is only added when the dialog's OK passes
     * preserveItem.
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

    /**
     * The sundry dialog needs at least one item line, because sundry amounts are computed from the
     * item lines and the item total.
     */
    View.OnClickListener btnAddTaxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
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

    /**
     * Reloads every header list for the chosen company. The load methods receive the user id first
     * and the company SID second, and loadDate and loadNumber fill their field only when that
     * second value is above zero, so the placeholder company clears date and number. The closing
     * initializeVoucher discards entered items and sundries, so nothing entered under the previous
     * company carries over.
     */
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
                    loadPurchaseTypes(cache.getUserId(), company.SID);
                    loadGodowns(cache.getUserId(), company.SID);
                    // These panels follow the company flags, and preserveHeader and
                    // validateVoucher read the same flags, so a hidden panel's selection is
                    // neither stored nor required.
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

                txtNarration.setText("");
                initializeVoucher();

            } catch (Exception ex) {
                LogHelper.writeLog(ex);

                showMessageBox(ex.getMessage());

            }
        }
    };

    /**
     * Shows the party's PD1 balance as a positive figure with a side marker: a value of -250
     * becomes the rounded 250 followed by Dr., while zero or a positive value is marked Cr.
     * Without the show-outstanding permission, or with the placeholder party, the label is
     * cleared.
     */
    AdapterView.OnItemClickListener ddlPartyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileMasterFull master = (EMobileMasterFull) ddlParty.getSelectedItem();

                if (master != null) {
                    if (userPermissions.hasShowPartyOutstandingPermission(cache.getUserId())) {
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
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

    /**
     * Choosing a group refills the item dropdown; loadItems reads the selected group itself and
     * lists every item when the placeholder group with Code 0 is chosen.
     */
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

    /**
     * Prepares the item dialog for the chosen item: reloads its units, shows stock, locks the
     * price fields under the stop-price-editing permission and shows the parameter link only when
     * the item's group has parameters and item.B25 is set.
     */
    AdapterView.OnItemClickListener ddlItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();
                long companyId = (company == null) ? 0 : company.SID;

                if (company != null && item != null) {
                    loadUnits(cache.getUserId(), companyId, item.Code, company.PackagingUnit);
                    if (userPermissions.hasShowStockQuantityPermission(cache.getUserId())) {
                        // With the permission the exact PD1 stock figure is shown; without it only
                        // a yes/no text, where a stock of zero or less counts as out of stock.
                        lblStock.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.PD1));
                    } else {
                        if (item.PD1 > 0) {
                            lblStock.setText("In Stock");
                        } else {
                            lblStock.setText("Out of Stock");
                        }
                    }

                    if (userPermissions.hasStopPriceEditingPermission(cache.getUserId())) {
                        txtPrice.setEnabled(false);
                        txtEffectivePrice.setEnabled(false);
                        txtAmount.setEnabled(false);
                    } else {
                        txtPrice.setEnabled(true);
                        txtEffectivePrice.setEnabled(true);
                        txtAmount.setEnabled(true);
                    }

                    if (isParameterExists(cache.getUserId(), company.SID, item.Group) && item.B25) {
                        lblParameter.setVisibility(View.VISIBLE);
                    } else {
                        lblParameter.setVisibility(View.GONE);
                    }
                } else {
                    // Without an item the unit list is loaded for item 0, still passing the
                    // packaging flag of a chosen company, so the dropdown holds only what that
                    // lookup returns after the placeholder.
                    loadUnits(cache.getUserId(), companyId, 0, company != null && company.PackagingUnit);
                    lblStock.setText("");
                    lblParameter.setVisibility(View.GONE);
                }

                // The series configuration only turns the discount, effective price and MRP fields
                // on; this listener does not hide them when a flag is off.
                if (company != null && series != null) {
                    MobileVoucherConfiguration voucherConfig = new MobileVoucherConfiguration(getBaseContext());
                    EMobileVoucherConfiguration configuration = voucherConfig.getSeriesConfiguration(cache.getUserId(), companyId, series.Code);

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

    /**
     * Fills the default price for the chosen unit position: 0 is the placeholder, 1 the main unit,
     * 2 the alternate unit and later positions the package unit, the same order preserveItem reads
     * through getItem. Nothing is filled under the stop-price-defaulting permission. Writing
     * txtPrice fires its watcher, which recomputes amount and effective price.
     */
    AdapterView.OnItemClickListener ddlUnitClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull unit = (EMobileMasterFull) ddlUnit.getSelectedItem();

                if (company != null && item != null && unit != null) {
                    if (position == 0) {
                        txtPrice.setText("");
                        lblItemMrp.setText("");
                    } else if (position == 1) {
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            // For company Version "16" or "17", I7 chooses between D21 times D1
                            // and D3 as it stands; other versions use B20 to choose between D3
                            // times D1 and D3. Example: I7 1, D21 10 and D1 12 give a price of
                            // 120.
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
                        // The alternate-unit price divides by D1 where the main-unit branch
                        // multiplied: D3 120 and D1 12 give 10.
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
                        // A package unit gets the rounded D25 price only for Version "16" or "17"
                        // with packaging units on; otherwise txtPrice keeps its current text.
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            if ("16".equals(company.Version) || "17".equals(company.Version)) {
                                if (company.PackagingUnit) {
                                    txtPrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.D25));
                                }
                            }
                        }
                    }

                    // The effective price starts equal to the list price; the discount watchers
                    // lower it afterwards.
                    purchasePrice = Utility.parseDouble(txtPrice.getText().toString());
                    txtEffectivePrice.setText(txtPrice.getText().toString());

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


    /**
     * Recomputes the line amount as quantity times price less any discount. Example: quantity 10,
     * price 50 and a 10 percent discount give a discount of 50 * 10 / 100 * 10 = 50 and an amount
     * of 450. A non-numeric quantity sets the amount to 0.00, while a non-numeric price leaves the
     * amount as it is.
     */
    TextWatcher txtQuantityTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                /*
                To prevent the amount text changed listener to execute
                */
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String price = txtPrice.getText().toString();

                if (utilities.Utility.isNumber(s)) {
                    if (utilities.Utility.isNumber(price)) {
                        double quantity = utilities.Utility.parseDouble(s);
                        double unitPrice = utilities.Utility.parseDouble(price);
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        double amount = unitPrice * quantity;

                        // The discount is rebuilt from the percent in txtDiscountValue and written
                        // back as an amount, so both discount fields follow the new quantity.
                        if (!txtDiscountAmount.getText().toString().isEmpty()) {
                            double discount = unitPrice * Double.parseDouble(txtDiscountValue.getText().toString()) / 100 * quantity;
                            txtDiscountAmount.setText(utilities.Utility
                                    .roundOffDecimals(
                                            company.CountryCode,
                                            amountDecimals,
                                            discount));
                            txtAmount.setText(utilities.Utility
                                    .roundOffDecimals(
                                            company.CountryCode,
                                            amountDecimals,
                                            amount - discount));
                        } else {
                            txtAmount.setText(utilities.Utility
                                    .roundOffDecimals(
                                            company.CountryCode,
                                            amountDecimals,
                                            amount));
                        }
                        // Amount with tax is reset to the bare amount; item tax is added back only
                        // when the item tax popup's OK runs again.
                        txtAmountWithTax.setText(txtAmount.getText());
                    }
                } else
                    txtAmount.setText("0.00");
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Same calculation driven by price, which also refreshes the effective price. Example: price
     * 50, quantity 10 and a 10 percent discount give a discount of 50, an amount of 450 and an
     * effective price of 450 / 10 = 45. The amount watcher is detached so writing the amount does
     * not recompute the price being typed.
     */
    TextWatcher txtPriceTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String quantity = txtQuantity.getText().toString();

                if (utilities.Utility.isNumber(s)) {
                    if (utilities.Utility.isNumber(quantity)) {

                        double totalQuantity = 0;
                        // Starting value for the discount, replaced below when a percent is
                        // present; in the branch without a percent it does not enter the amount.
                        double discount = utilities.Utility.parseDouble(txtDiscountAmount.getText().toString());

                        if (utilities.Utility.isNumber(quantity))
                            totalQuantity = utilities.Utility.parseDouble(quantity);

                        double unitPrice = utilities.Utility.parseDouble(s);
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        double amount = unitPrice * totalQuantity;

                        if (!txtDiscountValue.getText().toString().isEmpty()) {
                            discount = unitPrice * Double.parseDouble(txtDiscountValue.getText().toString()) / 100 * totalQuantity;
                            amount -= discount;
                            txtDiscountAmount.setText(utilities.Utility
                                    .roundOffDecimals(
                                            company.CountryCode,
                                            amountDecimals,
                                            discount));
                            txtAmount.setText(utilities.Utility
                                    .roundOffDecimals(
                                            company.CountryCode,
                                            amountDecimals,
                                            amount));
                        } else {
                            txtAmount.setText(utilities.Utility
                                    .roundOffDecimals(
                                            company.CountryCode,
                                            amountDecimals,
                                            amount));
                        }

                        // The effective price is the discounted per-unit amount and, unlike the
                        // other fields here, is written without rounding.
                        txtEffectivePrice.setText(String.valueOf(amount / totalQuantity));
                        txtAmountWithTax.setText(txtAmount.getText());
                    }
                } else
                    txtAmount.setText("0.00");
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Works backwards from a typed amount: price = (amount + discount amount) / quantity and
     * effective price = amount / quantity. Example: amount 450, discount 50 and quantity 10 give a
     * price of 50 and an effective price of 45. The price watcher is detached so the new price
     * does not recompute the amount being typed.
     */
    TextWatcher txtAmountTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
                double totalQuantity = 0;
                String amount = txtAmount.getText().toString();
                String quantity = txtQuantity.getText().toString();
                double discount = utilities.Utility.parseDouble(txtDiscountAmount.getText().toString());
                double totalAmount = utilities.Utility.parseDouble(amount) + discount;

                // A missing or non-numeric quantity leaves the divisor at 0, and the prices are
                // then left as they are.
                if (utilities.Utility.isNumber(quantity))
                    totalQuantity = utilities.Utility.parseDouble(quantity);

                if (totalQuantity != 0) {
                    txtPrice.setText(String.valueOf(totalAmount / totalQuantity));
                    txtEffectivePrice.setText(String.valueOf(utilities.Utility.parseDouble(amount) / totalQuantity));
                }
                txtPrice.addTextChangedListener(txtPriceTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Turns a discount percent into the discount amount, effective price and amount. Example:
     * price 50, 10 percent and quantity 10 give 5 per unit, a discount amount of 50, an effective
     * price of 45 and an amount of 450. The discount-amount and amount watchers are detached so
     * these writes neither loop back into this watcher nor recompute the price.
     */
    TextWatcher txtDiscountValueTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
            try {
                String unitPrice = txtPrice.getText().toString();
                if (!unitPrice.isEmpty()) {
                    double price = 0;
                    double discountAmount = 0;
                    try {
                        price = utilities.Utility.parseDouble(unitPrice);
                        if (txtDiscountValue.getText().toString() != "0.0") {
                            discountAmount = price / 100 * utilities.Utility.parseDouble(txtDiscountValue.getText().toString());
                            price = price - discountAmount;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        price = 0;
                    }

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                    txtDiscountAmount.setText(utilities.Utility
                            .roundOffDecimals(
                                    company.CountryCode,
                                    amountDecimals,
                                    discountAmount * utilities.Utility.parseDouble(txtQuantity.getText().toString()))
                    );

                    txtEffectivePrice.setText(utilities.Utility
                            .roundOffDecimals(
                                    company.CountryCode,
                                    amountDecimals,
                                    price));

                    txtAmount.setText(utilities.Utility
                            .roundOffDecimals(
                                    company.CountryCode,
                                    amountDecimals,
                                    price * utilities.Utility.parseDouble(txtQuantity.getText().toString())));

                    txtAmountWithTax.setText(txtAmount.getText());
                }
                txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Inverse of the percent watcher: the typed total discount is spread over the quantity and
     * expressed as a percent of price. Example: a discount of 50 on quantity 10 at price 50 gives
     * 5 per unit, 5 * 100 / 50 = 10 percent, an effective price of 45 and an amount of 450. The
     * percent and amount watchers are detached while these fields are written.
     */
    TextWatcher txtDiscountAmountTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
            try {
                String unitPrice = txtPrice.getText().toString();
                if (!unitPrice.isEmpty()) {
                    double price = 0;
                    double discountValue = 0;
                    try {
                        price = utilities.Utility.parseDouble(unitPrice);
                        if (txtDiscountAmount.getText().toString() != "0.0") {
                            double discountAmount = utilities.Utility.parseDouble(txtDiscountAmount.getText().toString()) / utilities.Utility.parseDouble(txtQuantity.getText().toString());
                            discountValue = discountAmount * 100 / price;
                            price = price - discountAmount;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        price = 0;
                    }

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                    txtDiscountValue.setText(utilities.Utility
                            .roundOffDecimals(
                                    company.CountryCode,
                                    amountDecimals,
                                    discountValue));

                    txtEffectivePrice.setText(utilities.Utility
                            .roundOffDecimals(
                                    company.CountryCode,
                                    amountDecimals,
                                    price));

                    txtAmount.setText(utilities.Utility
                            .roundOffDecimals(
                                    company.CountryCode,
                                    amountDecimals,
                                    price * utilities.Utility.parseDouble(txtQuantity.getText().toString())));

                    txtAmountWithTax.setText(txtAmount.getText());
                }
                txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Opens the parameter popup on a copy of the rows in lblParameter's tag, putting an empty list
     * into the tag first so the copy always has a source. The definitions come from loadParameters
     * with the user id, company SID and item group, the same arguments isParameterExists got when
     * the link was shown.
     */
    View.OnClickListener lblParameterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if (lblParameter.getTag() == null)
                    lblParameter.setTag(new ArrayList<EMobileItemParameter>());
                parameterList = new ArrayList<>();
                parameterList.addAll((List<EMobileItemParameter>) lblParameter.getTag());
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                List parameters = loadParameters(cache.getUserId(), company.SID, item.Group);
                openParameterPopup(parameters);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Opens the item tax popup for the current line; an empty EMobileItemTax is put into the tag
     * first so a line without tax still carries an object.
     */
    View.OnClickListener lblTaxDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if (lblTaxDetail.getTag() == null)
                    lblTaxDetail.setTag(new EMobileItemTax());
                itemTaxDetail = new EMobileItemTax();
                itemTaxDetail = (EMobileItemTax) lblTaxDetail.getTag();
                openItemTaxPopup(itemTaxDetail);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Keeps the SGST amount at rate percent of the line amount, rounded: amount 1000 at rate 9
     * gives 90. Emptying the rate shows 0.00. The line amount is read when the rate changes, so a
     * later change to the line amount does not update this field.
     */
    TextWatcher txtSGSTRateTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty())
                    txtSGSTAmount.setText("0.00");
                else {
                    double taxAmount = (utilities.Utility.parseDouble(txtAmount.getText().toString())
                            * utilities.Utility.parseDouble(txtSGSTRate.getText().toString())
                            / 100);
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtSGSTAmount.setText(utilities.Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * CGST follows the same rule as SGST: amount 1000 at rate 9 gives 90, and an empty rate gives
     * 0.00.
     */
    TextWatcher txtCGSTRateTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty())
                    txtCGSTAmount.setText("0.00");
                else {
                    double taxAmount = (utilities.Utility.parseDouble(txtAmount.getText().toString())
                            * utilities.Utility.parseDouble(txtCGSTRate.getText().toString())
                            / 100);
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCGSTAmount.setText(utilities.Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Cess follows the same rule: amount 1000 at rate 1 gives 10, and an empty rate gives 0.00.
     */
    TextWatcher txtCessRateTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty())
                    txtCessAmount.setText("0.00");
                else {
                    double taxAmount = (utilities.Utility.parseDouble(txtAmount.getText().toString())
                            * utilities.Utility.parseDouble(txtCessRate.getText().toString())
                            / 100);
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCessAmount.setText(utilities.Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };


    /**
     * IGST follows the same rule: amount 1000 at rate 18 gives 180, and an empty rate gives 0.00.
     */
    TextWatcher txtIGSTRateTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            try{

                if(s.toString().isEmpty())
                {
                    txtIGSTAmount.setText("0.00");
                }
                else {

                    double amount = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtIGSTRate.getText().toString()) / 100;

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                    txtIGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                }

            }
            catch (Exception e)
            {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Prepares the sundry dialog for the chosen sundry. With B9 off, B11 shows the purchase
     * account dropdown and B12 the party account dropdown, each reloading the shared account list.
     * With taxes applicable and a purchase type chosen, I2 0 means a fixed amount taken from D2
     * with the percent locked at 0.0, and other I2 values unlock and prefill the percent. The
     * placeholder sundry resets both fields and hides both account dropdowns; with no company
     * nothing changes.
     */
    AdapterView.OnItemClickListener ddlBillSundryClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            try{

                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

                if(company != null)
                {
                    if(sundry != null) {

                        // Purchase Account
                        if (!sundry.B9 && sundry.B11) {
                            ddlBillSundryPurchaseAccount.setVisibility(View.VISIBLE);
                            lblBillSundryPurchaseAccount.setVisibility(View.VISIBLE);

                            loadBillSundryParty(cache.getUserId(), company.SID);
                        } else {
                            ddlBillSundryPurchaseAccount.setVisibility(View.GONE);
                            lblBillSundryPurchaseAccount.setVisibility(View.GONE);
                        }

                        // Party Account
                        if (!sundry.B9 && sundry.B12) {
                            ddlBillSundryPartyAccount.setVisibility(View.VISIBLE);
                            lblBillSundryParty.setVisibility(View.VISIBLE);

                            loadBillSundryParty(cache.getUserId(), company.SID);
                        } else {
                            ddlBillSundryPartyAccount.setVisibility(View.GONE);
                            lblBillSundryParty.setVisibility(View.GONE);
                        }

                        // Tax Percent & Amount
                        if (company.TaxApplicable) {

                            // Without a purchase type nothing is prefilled; for a company without
                            // tax both fields are set to 0.0 whatever the sundry.
                            EMobileMasterFull purchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();

                            if (purchaseType != null) {

                                // Writing the percent fires the percent watcher, which recomputes
                                // txtTaxAmount from it; in this fixed branch the amount written
                                // after the percent is the one that remains.
                                if (sundry.I2 == 0) {
                                    txtTaxPercent.setText("0.0");
                                    txtTaxPercent.setEnabled(false);
                                    txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, sundry.D2));
                                } else {
                                    txtTaxPercent.setEnabled(true);

                                    // The prefills run in order, so a later one wins: D2 when
                                    // positive, then purchaseType.D4 when I5 is 51, then
                                    // purchaseType.D1 when I5 is 52, 53 or 1.
                                    if (sundry.D2 > 0) {
                                        txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, sundry.D2));
                                    }

                                    if(sundry.I5 == 51)
                                    {
                                        txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, purchaseType.D4));
                                    }

                                    if(sundry.I5 == 52 || sundry.I5 == 53 || sundry.I5 == 1)
                                    {
                                        txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, purchaseType.D1));
                                    }

                                }

                            }

                        } else {
                            txtTaxPercent.setText("0.0");
                            txtTaxAmount.setText("0.0");
                        }
                    }
                    else {
                        txtTaxPercent.setText("0.0");
                        txtTaxAmount.setText("0.0");

                        ddlBillSundryPurchaseAccount.setVisibility(View.GONE);
                        lblBillSundryPurchaseAccount.setVisibility(View.GONE);

                        ddlBillSundryPartyAccount.setVisibility(View.GONE);
                        lblBillSundryParty.setVisibility(View.GONE);
                    }

                }

            }
            catch (Exception e)
            {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

    };

    /**
     * Computes the sundry amount from the percent. For I2 1 a base is picked by I3, taken whole
     * when D1 is 0 and otherwise as D1 percent of itself, and the amount is percent of that base;
     * I2 2 and 3 charge the typed value per unit of total quantity or total alternate quantity.
     * The amount watcher is detached during the write. Nothing is computed while itemTotal is
     * empty or no sundry is chosen.
     */
    TextWatcher txtTaxPercentTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            try{

                txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

                EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                String strTotalAmount = itemTotal.getText().toString();

                if(s.toString().isEmpty())
                {
                    txtTaxAmount.setText("0.00");
                }
                else if(!strTotalAmount.isEmpty())
                {
                    double cessablePurchaseAmount = Utility.parseDouble(strTotalAmount);
                    double taxAmount =  0.0;

                    if(sundry != null)
                    {
                        if (sundry.I2 == 1) {

                            // I3 bases: 0 sums price times quantity, 1 sums MRP times quantity, 2
                            // and 8 use the item total label, 4 uses the last sundry already in
                            // taxInfo and 6 uses getTaxableAmount; any other I3 leaves the base at
                            // 0.
                            switch (sundry.I3) {

                                case 0:

                                    for (EMobileItem item : itemInfo) {
                                        taxAmount += sundry.D1 == 0 ? item.Price * item.Quantity : ((item.Quantity * item.Price) / 100) * sundry.D1;
                                    }

                                    break;

                                case 1:

                                    for (EMobileItem item : itemInfo) {
                                        taxAmount += sundry.D1 == 0 ? item.MRPPrice * item.Quantity : ((item.Quantity * item.MRPPrice) / 100) * sundry.D1;
                                    }

                                    break;

                                case 2:

                                    taxAmount = sundry.D1 == 0 ? cessablePurchaseAmount : (cessablePurchaseAmount / 100) * sundry.D1;

                                    break;

                                case 4:

                                    // With no sundries stored yet the base stays 0, so the amount
                                    // becomes 0.
                                    if (taxInfo.size() > 0) {
                                        taxAmount = sundry.D1 == 0 ? taxInfo.get(taxInfo.size() - 1).Amount : (taxInfo.get(taxInfo.size() - 1).Amount / 100) * sundry.D1;
                                    }

                                    break;

                                case 6:

                                    cessablePurchaseAmount = getTaxableAmount();

                                    taxAmount = sundry.D1 == 0 ? cessablePurchaseAmount : (cessablePurchaseAmount / 100) * sundry.D1;

                                    break;

                                case 8:

                                    taxAmount = sundry.D1 == 0 ? cessablePurchaseAmount : (cessablePurchaseAmount / 100) * sundry.D1;

                                    break;

                            }

                            // Example: items worth 2000 with I3 0, D1 0 and a percent of 5 give
                            // (2000 / 100) * 5 = 100; with D1 50 the base becomes 1000 and the
                            // amount 50.
                            double taxPercent = (taxAmount / 100) * Utility.parseDouble(txtTaxPercent.getText().toString());

                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxPercent));
                        }
                        else if (sundry.I2 == 2) {

                            // Example: lines of 10 and 20 units with a typed value of 2 give 30 *
                            // 2 = 60.
                            double totalQty = 0;

                            for (EMobileItem item : itemInfo) {
                                totalQty += item.Quantity;
                            }

                            double taxAmt = Utility.parseDouble(txtTaxPercent.getText().toString());
                            double totalTax = totalQty * taxAmt;

                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, totalTax));

                        } else if (sundry.I2 == 3) {

                            double totalAltQty = 0;

                            for (EMobileItem item : itemInfo) {
                                totalAltQty += item.AltQuantity;
                            }

                            double taxAmt = Utility.parseDouble(txtTaxPercent.getText().toString());
                            double totalTax = totalAltQty * taxAmt;

                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, totalTax));

                        }
                    }
                }

                txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);

            }
            catch (Exception e)
            {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Inverse of the percent watcher: it rebuilds the same base and writes percent = amount * 100
     * / base, or the amount divided by total quantity or total alternate quantity for I2 2 and 3.
     * The percent watcher is detached while writing, and an empty amount shows 0.00 as the
     * percent.
     */
    TextWatcher txtTaxAmountTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            try{

                txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);

                EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

                String strTotalAmount = itemTotal.getText().toString();

                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                if(s.toString().isEmpty())
                {
                    txtTaxPercent.setText("0.00");
                }
                else if(!strTotalAmount.isEmpty())
                {
                    double cessablePurchaseAmount = Utility.parseDouble(strTotalAmount);
                    double taxAmount =  0.0;

                    if(sundry != null)
                    {
                        if (sundry.I2 == 1) {

                            switch (sundry.I3) {

                                case 0:

                                    for (EMobileItem item : itemInfo) {
                                        taxAmount += sundry.D1 == 0 ? item.Price * item.Quantity : ((item.Quantity * item.Price) / 100) * sundry.D1;
                                    }

                                    break;

                                case 1:

                                    for (EMobileItem item : itemInfo) {
                                        taxAmount += sundry.D1 == 0 ? item.MRPPrice * item.Quantity : ((item.Quantity * item.MRPPrice) / 100) * sundry.D1;
                                    }

                                    break;

                                case 2:

                                    taxAmount = sundry.D1 == 0 ? cessablePurchaseAmount : (cessablePurchaseAmount / 100) * sundry.D1;

                                    break;

                                case 4:

                                    if (taxInfo.size() > 0) {
                                        taxAmount = sundry.D1 == 0 ? taxInfo.get(taxInfo.size() - 1).Amount : (taxInfo.get(taxInfo.size() - 1).Amount / 100) * sundry.D1;
                                    }

                                    break;

                                case 6:

                                    cessablePurchaseAmount = getTaxableAmount();

                                    taxAmount = sundry.D1 == 0 ? cessablePurchaseAmount : (cessablePurchaseAmount / 100) * sundry.D1;

                                    break;

                                case 8:

                                    taxAmount = sundry.D1 == 0 ? cessablePurchaseAmount : (cessablePurchaseAmount / 100) * sundry.D1;

                                    break;

                            }

                            // Example: an amount of 100 on a base of 2000 gives 100 * 100 / 2000 =
                            // 5 percent.
                            double taxPercent = (Utility.parseDouble(txtTaxAmount.getText().toString()) * 100) / taxAmount;

                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxPercent));

                        }
                        else if (sundry.I2 == 2) {

                            double totalQty = 0;

                            for (EMobileItem item : itemInfo) {
                                totalQty += item.Quantity;
                            }

                            double taxAmt = Utility.parseDouble(txtTaxAmount.getText().toString());

                            // Example: an amount of 60 over 30 units gives 2 per unit.
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmt / totalQty));

                        } else if (sundry.I2 == 3) {

                            double totalAltQty = 0;

                            for (EMobileItem item : itemInfo) {
                                totalAltQty += item.AltQuantity;
                            }

                            double taxAmt = Utility.parseDouble(txtTaxAmount.getText().toString());

                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmt / totalAltQty));

                        }
                    }

                }

                txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);

            }
            catch (Exception e)
            {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Releases the voucher helper created in loadData; it is null when onCreate failed before
     * creating it.
     */
    @Override
    public void onDestroy() {

        try
        {
            super.onDestroy();

            if(bal != null)
                bal.destroy();
        }
        catch (Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    // Code to implement Back press double click to close application

    @Override
    public void onBackPressed() {

        // backPressed and BACK_PRESS_DELAY come from the base class; the screen closes only when a
        // press comes within that delay of the previous one, and every press restarts the window.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
            super.close();
        } else{
            showMessageToast("Press BACK again to exit",false);
        }

        backPressed = System.currentTimeMillis();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.voucher_action_menu, menu);

        return true;
    }

	
	/**
	 * Handles Save. Validation runs before any round-off sundry is built, then the grand total is
	 * recomputed with that sundry included, and saveVoucher validates again before storing. Other
	 * menu items go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == R.id.save_menu) {
				// A save refused by validation must not leave a round-off sundry behind.
				if (!validateVoucher()) return true;
				EMobileCompanyFull cmp = (EMobileCompanyFull)ddlCompany.getSelectedItem();
				EMobileVoucherTax tax = new EMobileVoucherTax();
				EMobileMasterFull series = (EMobileMasterFull)ddlSeries.getSelectedItem();
				// The series configuration supplies the round-off switch B63, the mode I20 and the
				// two sundry codes L11 and L12 used below.
				EMobileVoucherConfiguration vc = new MobileVoucherConfiguration(this).getSeriesConfiguration(cache.getUserId(), cmp.SID, series.Code);
				
				// With B63 set, saving first adds one sundry that absorbs the fractional part of
				// the grand total. The fraction digits are read from index 1; a total shown with
				// no point has no fraction.
				if (vc.B63) {
					String[] arrDecimalAmount = lblGrandTotal.getText().toString().split("\\.");
					
					// A zero or missing fraction needs no adjustment, so no sundry is built.
					if (arrDecimalAmount.length > 1 && Utility.parseDouble("0." + arrDecimalAmount[1]) != 0) {
						// I20 1 rounds up with sundry L12 added, I20 2 rounds down with sundry L11
						// subtracted, and I20 3 picks by the size of the fraction. Example: a
						// grand total of 1234.67 under mode 1 gets 0.33 added to reach 1235, under
						// mode 2 gets 0.67 subtracted to reach 1234.
						if (vc.I20 == 1) {
							tax.SerialNo = taxInfo.size() + 1;
							tax.Code = vc.L12;
							tax.BillSundryName = getSundryName((int)vc.L12);
							tax.TaxNature = 1;
							tax.Amount = 1 - Utility.parseDouble("0." + arrDecimalAmount[1]);
						} else if (vc.I20 == 2) {
							tax.SerialNo = taxInfo.size() + 1;	
							tax.Code = vc.L11;
							tax.TaxNature = 0;
							tax.BillSundryName = getSundryName((int)vc.L11);
							tax.Amount = Utility.parseDouble("0." + arrDecimalAmount[1]);
						} else if (vc.I20 == 3) {
							// The padding length comes from the digit count of amountDecimals: 2
							// has one digit, the loop runs for i 0 and 1, and the threshold text
							// becomes .500, one half. A total ending in .67 is then rounded up by
							// 0.33 and one ending in .40 down by 0.40.
							int decimal = String.valueOf(amountDecimals).length();
							StringBuilder zeroes = new StringBuilder();
							
							for (int i=0; i<= decimal; i++) {
								zeroes = zeroes.append(0);
							}
							
							// A fraction of exactly one half counts as rounding up, because the
							// comparison is greater than or equal.
							if (Utility.parseDouble("." + arrDecimalAmount[1]) >= Utility.parseDouble(".5" + zeroes)) {
								tax.SerialNo = taxInfo.size() + 1;
								tax.Code = vc.L12;
								tax.TaxNature = 1;
								tax.BillSundryName = getSundryName((int)vc.L12);
								tax.Amount = 1 - Utility.parseDouble("0." + arrDecimalAmount[1]);
							} else {
								tax.SerialNo = taxInfo.size() + 1;
								tax.Code = vc.L11;
								tax.TaxNature = 0;
								tax.BillSundryName = getSundryName((int)vc.L11);
								tax.Amount = Utility.parseDouble("0." + arrDecimalAmount[1]);
							}
						}
					}
					
					// tax.Code stays 0 when no branch above filled it, as with a zero fraction or
					// an I20 outside 1 to 3, and then nothing is added.
					if (tax.Code != 0) {
						taxInfo.add(tax);
						populateTaxList();
						taxTotal.setText(Utility.roundOffDecimals(cmp.CountryCode, amountDecimals, adjustTaxTotal()));
					}
				}
				
				// Runs after the possible round-off sundry so voucherInfo.Amount and the label
				// include it.
				adjustGrandTotal();
				saveVoucher();
				return true;
			}
		} catch (Exception e) {
			LogHelper.writeLog(e);
			showMessageBox(e.getMessage());
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Resolves a sundry code to its name through bal for the selected company; callers narrow the
	 * long code to int.
	 */
	private String getSundryName(int serialNo) {
		EMobileCompanyFull cmp = (EMobileCompanyFull)ddlCompany.getSelectedItem();
		return bal.getSundryName(serialNo, cmp.SID);
	}
	
	/**
	 * Builds the tabs in the order Header, Item, Sundries, which is why onTabChanged treats index
	 * 1 as the item tab. Only header and list widgets are looked up here; item, tax and parameter
	 * widgets are found when their dialogs are inflated.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		try{	
			super.onCreate(savedInstanceState, R.layout.inv_add_purchase_quotation_voucher_screen, true, true);
			super.loadAds(findViewById(R.id.adContainer), R.string.add_sale_order_voucher_ad_unit_id, AdSize.SMART_BANNER);
			
			tabHost = (TabHost)findViewById(R.id.tabHost);
			tabHost.setOnTabChangedListener(this);
			tabHost.setup();
			
			TabHost.TabSpec header = tabHost.newTabSpec("Header");
			header.setIndicator("Header");
			header.setContent(R.id.header_tab);
			TabHost.TabSpec item = tabHost.newTabSpec("Item");
			item.setIndicator("Item");
			item.setContent(R.id.item_tab);
			TabHost.TabSpec sundries = tabHost.newTabSpec("Sundries");
			sundries.setIndicator("Sundries");
			sundries.setContent(R.id.tax_tab);
			
			tabHost.addTab(header);
			tabHost.addTab(item);
			tabHost.addTab(sundries);
			
			dtpDate = (DateTimePickerEx)findViewById(R.id.dtpDate);
			txtNumber = (EditTextEx)findViewById(R.id.txtNumber);
			ddlCompany = (DropDownListEx)findViewById(R.id.ddlCompany);
			ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
			ddlSeries = (DropDownListEx)findViewById(R.id.ddlSeries);
			ddlParty = (DropDownListEx)findViewById(R.id.ddlParty);
			ddlParty.setOnItemClickListener(ddlPartyClickListener);
			lblOutstanding = (TextView)findViewById(R.id.lblOutstanding);
			pnlPurchaseType = (RelativeLayout)findViewById(R.id.pnlPurchaseType);
			ddlPurchaseType = (DropDownListEx)findViewById(R.id.ddlPurchaseType);
			pnlGodown = (RelativeLayout)findViewById(R.id.pnlGodown);
			ddlGodown = (DropDownListEx)findViewById(R.id.ddlGodown);
			txtNarration = (EditText)findViewById(R.id.txtNarration);
			lstItems = (ListViewEx)findViewById(R.id.lstItems);
			btnAdd = (ImageView)findViewById(R.id.btnAdd);
			btnAdd.setOnClickListener(btnAddClickListener);
			lstTaxes = (ListViewEx)findViewById(R.id.lstTaxes);
			btnAddTax = (ImageView)findViewById(R.id.btnAddTax);
			btnAddTax.setOnClickListener(btnAddTaxClickListener);
			itemTotal = (TextView)findViewById(R.id.itemTotal);
			taxTotal = (TextView)findViewById(R.id.taxTotal);
			lblCount = (TextView)findViewById(R.id.lblCount);
			lblGrandTotal = (TextView)findViewById(R.id.lblGrandTotal);
			
			loadData();
		} catch (Exception e) {
			LogHelper.writeLog(e);
			showMessageBox(e.getMessage());
		}
	}
	
	/**
	 * initializeVoucher runs before loadCompanies so that voucherInfo exists whenever a series
	 * load reads voucherInfo.Type.
	 */
	private void loadData() throws Exception {
		bal = new MobilePurchaseQuotationVoucher(this);
		initializeVoucher();
		loadCompanies(cache.getUserId());
	}
	
	/**
	 * Entering the item tab copies the header into voucherInfo and saves the header choices as
	 * preferences, which the default selections of the load methods read later.
	 */
	@Override
	public void onTabChanged(String tabId) {
		try {
			if(tabHost.getCurrentTab() == 1) {
				preserveHeader();
			}
		} catch(Exception e) {
			LogHelper.writeLog(e);
			showMessageBox(e.getMessage());
		}
	}
	
	/**
	 * Lists the user's companies after a placeholder at position 0. With exactly one real company
	 * it is selected; otherwise the company saved under PurchaseQuotationCompany by preserveHeader
	 * is selected when getCompanyPosition finds it, and a negative position leaves the selection
	 * alone. A null list from the helper is treated as empty.
	 */
	private void loadCompanies(long salesmanId) throws Exception {
		MobileCompanyFull companyBAL = null;
		List<EMobileCompanyFull> companyList;
		ArrayAdapterEx<EMobileCompanyFull> companyAdapter;
		
		try {
			companyBAL = new MobileCompanyFull(this);
			companyList = companyBAL.listCompany(salesmanId);
		} catch(Exception ex) {
			throw ex;
		} finally {
			if(companyBAL != null) {
				companyBAL.destroy();
			}
		}
		
		if(companyList == null) {
			companyList = new ArrayList<EMobileCompanyFull>();
		}
		
		companyList.add(0, getDefaultCompanyDataObject());

		companyAdapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, companyList, null);
		ddlCompany.setAdapter(companyAdapter, companyList);
		
		if(companyList.size() == 2) {
			ddlCompany.setSelectedItem(1);
		} else {
			int defaultCompanyPosition = getCompanyPosition(companyList, Long.parseLong(super.getPreference("PurchaseQuotationCompany", "0")));
			
			if(defaultCompanyPosition >= 0) {
				ddlCompany.setSelectedItem(defaultCompanyPosition);
			}
		}
	}
	
	/**
	 * Series are filtered by voucherInfo.Type. Callers pass the user id first and the company SID
	 * second, and the saved series is read under that second value, the company SID under which
	 * preserveHeader stores it. The helper is destroyed in finally even when listing throws.
	 */
	private void loadSeries(long companyId, long salesmanId) throws Exception {
		MobileMasterFull seriesBAL = null;
		List<EMobileMasterFull> seriesList;
		ArrayAdapterEx<EMobileMasterFull> seriesAdapter;
		
		try {
			seriesBAL = new MobileMasterFull(this);
			seriesList = seriesBAL.listSeries(companyId, salesmanId, voucherInfo.Type);
		} catch(Exception ex) {
			throw ex;
		} finally {
			if(seriesBAL != null) {
				seriesBAL.destroy();
			}
		}
		
		if(seriesList == null) {
			seriesList = new ArrayList<EMobileMasterFull>();
		}
		
		seriesList.add(0, getDefaultMasterDataObject());

		seriesAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, seriesList, null);
		ddlSeries.setAdapter(seriesAdapter, seriesList);
		
		if(seriesList.size() == 2) {
			ddlSeries.setSelectedItem(1);
		} else {
			int defaultSeriesPosition = getMasterPosition(seriesList, Long.parseLong(super.getPreference(salesmanId, "PurchaseQuotationSeries", "0")));
			
			if(defaultSeriesPosition >= 0) {
				ddlSeries.setSelectedItem(defaultSeriesPosition);
			}
		}
	}
	
	/**
	 * Calls dtpDate.setDate only for a real company, where the second argument is above zero, and
	 * clears the field for the placeholder.
	 */
	private void loadDate(long companyId, long salesmanId) throws Exception {
		if(salesmanId > 0) {
			dtpDate.setDate();
		} else {
			dtpDate.setText("");
		}
	}
	
    /**
     * The new number comes from Utility.getUniqueVoucherNumber given the first argument, which
     * callers fill with the user id; the placeholder company clears the field.
     */
    private void loadNumber(long companyId, long salesmanId) throws Exception {
    	if(salesmanId > 0) {
    		txtNumber.setText(Utility.getUniqueVoucherNumber(companyId));
		} else {
			txtNumber.setText("");
		}
    }
    
	/**
	 * Parties are shown by alias, and only a single real party is preselected; there is no saved
	 * default for the party.
	 */
	private void loadParties(long companyId, long salesmanId) throws Exception {
		MobileMasterFull partyBAL = null;
		List<EMobileMasterFull> partyList;
		ArrayAdapterEx<EMobileMasterFull> partyAdapter;
		
		try {
			partyBAL = new MobileMasterFull(this);
			partyList = partyBAL.listPartyAccounts(companyId, salesmanId);
		} catch(Exception ex) {
			throw ex;
		} finally {
			if(partyBAL != null) {
				partyBAL.destroy();
			}
		}
		
		if(partyList == null) {
			partyList = new ArrayList<EMobileMasterFull>();
		}
		
		partyList.add(0, getDefaultMasterDataObject());

		partyAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, partyList, "Alias");
		ddlParty.setAdapter(partyAdapter, partyList);
		
		if(partyList.size() == 2) {
			ddlParty.setSelectedItem(1);
		}
	}
	
	/**
	 * Same pattern as loadSeries, with the saved purchase type read under
	 * PurchaseQuotationPurchaseType for the company.
	 */
	private void loadPurchaseTypes(long companyId, long salesmanId) throws Exception {
		MobileMasterFull purchaseTypeBAL = null;
		List<EMobileMasterFull> purchaseTypeList;
		ArrayAdapterEx<EMobileMasterFull> purchaseTypeAdapter;
		
		try {
			purchaseTypeBAL = new MobileMasterFull(this);
			purchaseTypeList = purchaseTypeBAL.listPurchaseTypes(companyId, salesmanId);
		} catch(Exception ex) {
			throw ex;
		} finally {
			if(purchaseTypeBAL != null) {
				purchaseTypeBAL.destroy();
			}
		}
		
		if(purchaseTypeList == null) {
			purchaseTypeList = new ArrayList<EMobileMasterFull>();
		}
		
		purchaseTypeList.add(0, getDefaultMasterDataObject());
		
		purchaseTypeAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, purchaseTypeList, null);
		ddlPurchaseType.setAdapter(purchaseTypeAdapter, purchaseTypeList);
		
		if(purchaseTypeList.size() == 2) {
			ddlPurchaseType.setSelectedItem(1);
		} else {
			int defaultPurchaseTypePosition = getMasterPosition(purchaseTypeList, Long.parseLong(super.getPreference(salesmanId, "PurchaseQuotationPurchaseType", "0")));
			
			if(defaultPurchaseTypePosition >= 0) {
				ddlPurchaseType.setSelectedItem(defaultPurchaseTypePosition);
			}
		}
	}
	
	/**
	 * Same pattern for godowns, with the saved choice read under PurchaseQuotationGodown for the
	 * company.
	 */
	private void loadGodowns(long companyId, long salesmanId) throws Exception {
		MobileMasterFull godownBAL = null;
		List<EMobileMasterFull> godownList;
		ArrayAdapterEx<EMobileMasterFull> godownAdapter;
		
		try {
			godownBAL = new MobileMasterFull(this);
			godownList = godownBAL.listGodowns(companyId, salesmanId);
		} catch(Exception ex) {
			throw ex;
		} finally {
			if(godownBAL != null) {
				godownBAL.destroy();
			}
		}
		
		if(godownList == null) {
			godownList = new ArrayList<EMobileMasterFull>();
		}
		
		godownList.add(0, getDefaultMasterDataObject());

		godownAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, godownList, null);
		ddlGodown.setAdapter(godownAdapter, godownList);
		
		if(godownList.size() == 2) {
			ddlGodown.setSelectedItem(1);
		} else {
			int defaultGodownPosition = getMasterPosition(godownList, Long.parseLong(super.getPreference(salesmanId, "PurchaseQuotationGodown", "0")));
			
			if(defaultGodownPosition >= 0) {
				ddlGodown.setSelectedItem(defaultGodownPosition);
			}
		}
	}
	
	/**
	 * The placeholder group is named All for a real company and blank otherwise; its Code 0 makes
	 * loadItems list every item. The size check holds after the insert, so position 0 is selected
	 * each time.
	 */
	private void loadItemGroups(long companyId, long salesmanId) throws Exception {
		MobileMasterFull itemGroupBAL = null;
		List<EMobileMasterFull> itemGroupList;
		ArrayAdapterEx<EMobileMasterFull> itemGroupAdapter;
		
		try {
			itemGroupBAL = new MobileMasterFull(this);
			itemGroupList = itemGroupBAL.listItemGroups(companyId, salesmanId);
		} catch(Exception ex) {
			throw ex;
		} finally {
			if(itemGroupBAL != null) {
				itemGroupBAL.destroy();
			}
		}
		
		if(itemGroupList == null) {
			itemGroupList = new ArrayList<EMobileMasterFull>();
		}
		
		EMobileMasterFull defaultItemBean = getDefaultMasterDataObject();
		defaultItemBean.Name = (salesmanId > 0) ? "All" : "";
		itemGroupList.add(0, defaultItemBean);
		
		itemGroupAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, itemGroupList, "Alias");
		ddlItemGroup.setAdapter(itemGroupAdapter, itemGroupList);
		
		if(itemGroupList.size() > 0) {
			ddlItemGroup.setSelectedItem(0);
		}
	}
	
	/**
	 * A chosen group with Code above 0 narrows the list, while the placeholder lists all items; a
	 * single real item is preselected.
	 */
	private void loadItems(long companyId, long salesmanId) throws Exception {
		MobileMasterFull itemBAL = null;
		List<EMobileMasterFull> itemList;
		EMobileMasterFull selItemGroupBean;
		ArrayAdapterEx<EMobileMasterFull> itemAdapter;
		
		try {
			selItemGroupBean = (EMobileMasterFull)ddlItemGroup.getSelectedItem();
			itemBAL = new MobileMasterFull(this);
			
			if(selItemGroupBean != null && selItemGroupBean.Code > 0) {
				itemList = itemBAL.listItems(companyId, salesmanId, selItemGroupBean.Code);
			} else {
				itemList = itemBAL.listItems(companyId, salesmanId);
			}
		} catch(Exception ex) {
			throw ex;
		} finally {
			if(itemBAL != null) {
				itemBAL.destroy();
			}
		}
		
		if(itemList == null) {
			itemList = new ArrayList<EMobileMasterFull>();
		}
		
		itemList.add(0, getDefaultMasterDataObject());

		itemAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, itemList, "Alias");
		ddlItem.setAdapter(itemAdapter, itemList);
		
		if(itemList.size() == 2) {
			ddlItem.setSelectedItem(1);
		}
	}
	
	/**
	 * Lists the item's units; isStock carries the company's packaging flag. Position 1 is
	 * preselected when it exists and the user lacks the stop-unit-defaulting permission.
	 */
	private void loadUnits(long companyId, long salesmanId, long itemId, boolean isStock) throws Exception {
		MobileMasterFull unitBAL = null;
		List<EMobileMasterFull> unitList;
		ArrayAdapterEx<EMobileMasterFull> UnitAdapter;
		
		try {
			unitBAL = new MobileMasterFull(this);
			unitList = unitBAL.listUnits(companyId, salesmanId, itemId, isStock);
		} catch(Exception ex) {
			throw ex;
		} finally {
			if(unitBAL != null) {
				unitBAL.destroy();
			}
		}
		
		if(unitList == null) {
			unitList = new ArrayList<EMobileMasterFull>();
		}
		
		unitList.add(0, getDefaultMasterDataObject());

		UnitAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, unitList, null);
		ddlUnit.setAdapter(UnitAdapter, unitList);
		
		if(!this.userPermissions.hasStopUnitDefaultingPermission(this.cache.getUserId()) && ddlUnit.getCount() > 1) {
			ddlUnit.setSelectedItem(1);
		}
	}

    //region Fields

    //endregion

    private boolean isParameterExists(long companyID, long itemCode, long unitCode) throws Exception {
        // Wrapper around MobileParameter: the helper is opened per call and destroyed in finally
        // even when the lookup throws, and the exception is passed on to the caller.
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
     * Returns the helper's list as it comes back; openParameterPopup reads its size to decide how
     * many slots to show.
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
     * Fills the sundry dropdown after a placeholder and selects a single real sundry. Selecting
     * here does not set edit mode; only editTax puts a tag on the dropdown.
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
        billSundryInfo.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx(this, R.layout.gen_spinner_item, billSundryInfo, "Alias");
        ddlBillSundry.setAdapter(adapter, billSundryInfo);
        if (billSundryInfo.size() == 2) {
            ddlBillSundry.setSelectedItem(1);
        }
    }

    /**
     * Both account dropdowns share one adapter over one list from listNonPartyAccounts; when both
     * are relevant the sundry listener calls this twice, and the second call rebinds the same
     * data.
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
     * Copies the header widgets into voucherInfo and saves company, series, purchase type and
     * godown as preferences, the last three keyed by company SID. Without a company it returns at
     * once and leaves voucherInfo untouched. Purchase type and godown are kept only when the
     * company flags allow them; otherwise their code is 0.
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
        if (selectedMasterInfo != null && companyInfo.TaxApplicable) {
            voucherInfo.PurchaseTypeCode = selectedMasterInfo.Code;
            voucherInfo.TaxationType = (selectedMasterInfo.B3) ? (byte) 1 : 0;
            // TaxationType is 1 when the purchase type's B3 is set, and RegionType is 1 for any
            // non-zero I1.
            voucherInfo.RegionType = selectedMasterInfo.I1 == 0 ? (byte) 0 : (byte) 1;
            setPreference(companyInfo.SID, "PurchaseQuotationPurchaseType", String.valueOf(selectedMasterInfo.Code));
        } else {
            voucherInfo.PurchaseTypeCode = 0;
        }
        selectedMasterInfo = (EMobileMasterFull) ddlGodown.getSelectedItem();
        if (selectedMasterInfo != null && companyInfo.MultiGodown) {
            voucherInfo.GodownCode = selectedMasterInfo.Code;
            setPreference(companyInfo.SID, "PurchaseQuotationGodown", String.valueOf(selectedMasterInfo.Code));
        } else {
            voucherInfo.GodownCode = 0;
        }
        // PurchaseAmount is rebuilt from zero on each call as the sum of line amounts before item
        // tax, so repeated calls do not accumulate.
        voucherInfo.PurchaseAmount = 0;
        for (EMobileItem item : itemInfo) {
            voucherInfo.PurchaseAmount += item.Amount;
        }
        voucherInfo.Narration = txtNarration.getText().toString();
    }

    /**
     * Builds or updates one EMobileItem from the item dialog. A tag on ddlItem, set by editItem,
     * marks edit mode and points at the stored line, which is updated in place; a new line takes
     * the next serial number and the master's name, conversion factor D1 and package factor D24.
     * The chosen unit decides which quantity and price the typed values mean. Saving a line locks
     * the company dropdown.
     */
    private boolean preserveItem() throws ParseException {
        if (!validateItem())  return false;
        EMobileMasterFull masterInfo = (EMobileMasterFull) ddlItem.getSelectedItem();
        if (masterInfo == null) return false;
        boolean isEdit = ddlItem.getTag() != null && ddlItem.getTag() instanceof EMobileItem;
        EMobileItem itemInfo;
        if (isEdit) {
            int itemIndex = this.itemInfo.indexOf(ddlItem.getTag());
            itemInfo = this.itemInfo.get(itemIndex);
        } else {
            itemInfo= new EMobileItem();
            itemInfo.SerialNo = this.itemInfo.size() + 1;
            itemInfo.Code = masterInfo.Code;
            itemInfo.ItemName = masterInfo.Name;
            itemInfo.ItemPrintName = masterInfo.Print;
            itemInfo.ConversionFactor = masterInfo.D1;
            itemInfo.PkgConversionFactor = masterInfo.D24;
        }
        EMobileMasterFull unitInfo = (EMobileMasterFull) ddlUnit.getSelectedItem();
        // Main unit chosen: typed values are main-unit values. With an alternate unit listed the
        // alternate figures use the conversion factor, so factor 12, quantity 2 and price 60 give
        // alternate quantity 24 and alternate price 5; without one they equal the main figures.
        if (unitInfo.Code == masterInfo.CM1) {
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
            // Parameter rows take the line's factor and price, and each row amount is its quantity
            // times that price.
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
            // Alternate unit chosen: typed values are alternate-unit values and the main ones are
            // derived, so factor 12, quantity 24 and price 5 give quantity 2 and price 60. The
            // main unit is read from position 1 of the unit list.
            EMobileMasterFull mainUnitInfo = (EMobileMasterFull) ddlUnit.getItem(1);
            itemInfo.AltUnit = unitInfo.Code;
            itemInfo.AltUnitName = unitInfo.Name;
            itemInfo.Unit = mainUnitInfo.Code;
            itemInfo.UnitName = mainUnitInfo.Name;
            itemInfo.UnitType = 1;
            itemInfo.AltQuantity = Utility.parseDouble(txtQuantity.getText().toString());
            itemInfo.Quantity = itemInfo.AltQuantity / itemInfo.ConversionFactor;
            itemInfo.AltPrice = Utility.parseDouble(txtEffectivePrice.getText().toString());
            itemInfo.Price = itemInfo.AltPrice * itemInfo.ConversionFactor;
            itemInfo.ListPrice = Utility.parseDouble(txtPrice.getText().toString());

            if (lblParameter.getTag() != null) {
                List<EMobileItemParameter> parameterInfo = (List<EMobileItemParameter>) lblParameter.getTag();
                for(EMobileItemParameter param : parameterInfo) {
                    param.ConversionFactor = itemInfo.ConversionFactor;
                    param.AltQuantity = param.QuantityEntered;
                    param.Quantity = param.AltQuantity / param.ConversionFactor;
                    param.AltPrice = itemInfo.AltPrice;
                    param.Price = param.AltPrice * param.ConversionFactor;
                    param.Amount = param.Quantity * param.Price;
                }
                itemInfo.Parameters = parameterInfo;
            }
        } else {
            // Package unit chosen: quantity and price are per package and are turned into
            // main-unit figures with the package factor, so factor 10 and 3 packages at 500 give
            // quantity 30 and price 50. Position 3 holds the package unit when an alternate unit
            // is listed, position 2 otherwise.
            EMobileMasterFull mainUnitInfo = (EMobileMasterFull) ddlUnit.getItem(1);
            boolean isAltRequired = ddlUnit.getCount() > 2;
            EMobileMasterFull pkgUnitInfo;
            itemInfo.PkgQuantity = Utility.parseDouble(txtQuantity.getText().toString());
            itemInfo.Quantity = itemInfo.PkgQuantity * itemInfo.PkgConversionFactor;
            if (isAltRequired) {
                itemInfo.AltQuantity = itemInfo.Quantity * itemInfo.ConversionFactor;
                itemInfo.AltUnitName = ((EMobileMasterFull) ddlUnit.getItem(2)).Name;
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
                    param.Quantity = param.QuantityEntered;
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
        // The line keeps whatever tax object the item tax popup left in the tag, or a new empty
        // one when there is none.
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
        // A blank or zero MRP field falls back to the master's D2.
        if (itemInfo.MRPPrice == 0) {
            itemInfo.MRPPrice = masterInfo.D2;
        }
        if (!isEdit) this.itemInfo.add(itemInfo);
        ddlCompany.setEnabled(false);
        return true;
    }
    /**
     * Checks run in order and stop at the first failure with its message; a quantity that parses
     * to 0 or less is refused like an empty one.
     */
    private boolean validateItem() {
        if (ddlItem.getSelectedItem() == null) { showMessageBox("Item is required.");return false; }
        if (((EMobileMasterFull) ddlItem.getSelectedItem()).Code == 0) { showMessageBox("Item is required.");return false; }
        if (ddlUnit.getSelectedItem() == null) { showMessageBox("Unit is required.");return false; }
        if (((EMobileMasterFull) ddlUnit.getSelectedItem()).Code == 0) { showMessageBox("Unit is required.");return false; }
        if (txtQuantity.getText().toString().isEmpty()) { showMessageBox("Quantity is required.");return false; }

        if (Utility.parseDouble(txtQuantity.getText().toString()) <= 0) { showMessageBox("Quantity is required."); return false; }
        if (txtPrice.getText().toString().isEmpty()) { showMessageBox("Price is required.");return false; }
        return true;
    }
    /**
     * A percent is required only for sundries whose I2 is not 0, since I2 0 sundries carry a fixed
     * amount with the percent locked.
     */
    private boolean validateTax() {
        if (ddlBillSundry.getSelectedItem() == null) { showMessageBox("Bill Sundry is required.");return false; }
        if (((EMobileMasterFull) ddlBillSundry.getSelectedItem()).Code == 0) { showMessageBox("Bill Sundry is required.");return false; }
        if (((EMobileMasterFull) ddlBillSundry.getSelectedItem()).I2 != 0) {
            if(txtTaxPercent.getText().toString().isEmpty()) { showMessageBox("Tax Percent is required.");return false; }
        }
        if (txtTaxAmount.getText().toString().isEmpty()) { showMessageBox("Bill Sundry Amount are required.");return false; }
        return true;
    }


    /**
     * Rebinds the item list to a new adapter over itemInfo on each call and installs multi-select
     * delete, so the adapter and the voucher share one list.
     */
    private void populateItemList() {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        adapter = new PurchaseQuotationItemAdapter(this, lstItems, itemInfo,company.CountryCode);
        lstItems.setAdapter(adapter);
        lstItems.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstItems.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                mode.setTitle(lstItems.getCheckedItemCount() + " item(s) selected");
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.voucher_item_action_menu, menu);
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
                            selected = adapter.getSelectedIds();
                            // Selections are removed from the highest position down, so each
                            // removal leaves the positions still to be read unchanged.
                            for (int i = (selected.size() - 1); i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileItem selectedItem = adapter.getItem(selected.keyAt(i));
                                    adapter.remove(selectedItem);
                                }
                            }

                            EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                            // The order matters: itemTotal must be written before updateSundries,
                            // which reads it as the voucher total, and adjustGrandTotal then reads
                            // both itemTotal and the updated sundries.
                            itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));
                            adjustItemSerialNumberAndTotal();
                            updateSundries();
                            populateTaxList();
                            taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
                            adjustGrandTotal();
                            showMessageToast("Item(s) deleted successfully.");
                            mode.finish(); // Action picked, so close the CAB
                            return true;
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                adapter.removeSelection();
            }
        });
    }

    /**
     * Renumbers the lines, shows their count and puts the sum of line amounts before item tax into
     * lblGrandTotal and voucherInfo.Amount; callers then run adjustGrandTotal, which overwrites
     * both with the full total. An empty list unlocks the company dropdown.
     */
    private void adjustItemSerialNumberAndTotal() {
        int i = 0;
        int count = itemInfo.size();
        EMobileItem item;
        double totalAmount = 0;
        double itemQuantity = 0;

        while (i < count) {
            item = itemInfo.get(i);
            if (item != null) {
                item.SerialNo = (i + 1);
                totalAmount = totalAmount + item.Amount;
                itemQuantity =itemQuantity+item.Quantity;
            }
            i = i + 1;
        }
        voucherInfo.Amount = totalAmount;

        lblCount.setText(String.valueOf(count));
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        lblGrandTotal.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, totalAmount));

        if (count <= 0)
            ddlCompany.setEnabled(true);
    }

    /**
     * Grand total = itemTotal label, which holds line amounts with item tax, plus sundries of
     * nature 1 minus the others. Example: items 1180, freight 50 of nature 1 and a discount of 30
     * of nature 0 give 1200. The result goes to voucherInfo.Amount and lblGrandTotal.
     */
    private void adjustGrandTotal() {
        double grandTotal = Utility.parseDouble(itemTotal.getText().toString());

        int i = 0;
        int count = taxInfo.size();
        EMobileVoucherTax tax;

        while (i < count) {
            tax = taxInfo.get(i);
            if (tax != null) {
                try {
                // tax nature 1 adds to the total, any other nature subtracts
                if (tax.TaxNature == 1) {
                    grandTotal += tax.Amount;
                } else {
                    grandTotal -= tax.Amount;
                }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            i = i + 1;
        }

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        voucherInfo.Amount = grandTotal;
        lblGrandTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, grandTotal));
    }

    /**
     * Returns the sum of AmountWithTax over all lines, renumbering serials on the way; this is the
     * figure itemTotal shows.
     */
    private double adjustItemTotal() {
        int i = 0;
        int count = itemInfo.size();
        EMobileItem item;
        double totalAmount = 0;

        while (i < count) {
            item = itemInfo.get(i);
            if (item != null) {
                item.SerialNo = (i + 1);
                totalAmount = totalAmount + item.AmountWithTax;
            }

            i = i + 1;
        }

        if (count <= 0)
            ddlCompany.setEnabled(true);

        return totalAmount;
    }

    /**
     * Adds every sundry amount regardless of TaxNature; the signs are applied only in
     * adjustGrandTotal.
     */
    private double adjustTaxTotal() {
        int i = 0;
        int count = taxInfo.size();
        EMobileVoucherTax tax;
        double totalAmount = 0;

        while (i < count) {
            tax = taxInfo.get(i);
            if (tax != null) {
                totalAmount = totalAmount + tax.Amount;
            }

            i = i + 1;
        }

        return totalAmount;
    }

    /**
     * Header fields are read fresh from the widgets, and the item and sundry lists are handed over
     * as the same list objects.
     */
    private void preserveVoucher() throws ParseException {
        preserveHeader();
        voucherInfo.Items = itemInfo;
        voucherInfo.Taxes = taxInfo;
    }

    /**
     * Starts an empty voucher with Status 0 and new item and sundry lists.
     */
    private void initializeVoucher() {
        voucherInfo = new EMobilePurchaseQuotationVoucher();

        voucherInfo.Status = 0;
        itemInfo = new ArrayList<EMobileItem>();
        taxInfo = new ArrayList<EMobileVoucherTax>();
    }

    /**
     * Checks company, series, date and party, then purchase type and godown only when the company
     * flags require them, then at least one item; the first failure shows its message and returns
     * false. Placeholders count as missing because their SID or Code is 0.
     */
    private boolean validateVoucher() {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        } else if (((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID == 0) {
            showMessageBox("Company is required.");
            return false;
        } else if (ddlSeries.getSelectedItem() == null) {
            showMessageBox("Series is required.");
            return false;
        } else if (((EMobileMasterFull) ddlSeries.getSelectedItem()).Code == 0) {
            showMessageBox("Series is required.");
            return false;

        } else if (dtpDate.getText().toString().trim().isEmpty()) {
            showMessageBox("Date is required.");
            return false;
        } else if (!dtpDate.validateDate()) {
            showMessageBox("Date is not valid.");
            return false;
        } else if (ddlParty.getSelectedItem() == null) {
            showMessageBox("Party is required.");
            return false;
        } else if (((EMobileMasterFull) ddlParty.getSelectedItem()).Code == 0) {
            showMessageBox("Party is required.");
            return false;
        } else {
            EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

            if (company.TaxApplicable) {
                if (ddlPurchaseType.getSelectedItem() == null) {
                    showMessageBox("Purchase Type is required.");
                    return false;
                } else if (((EMobileMasterFull) ddlPurchaseType.getSelectedItem()).Code == 0) {
                    showMessageBox("Purchase Type is required.");
                    return false;
                }
            }

            if (company.MultiGodown) {
                if (ddlGodown.getSelectedItem() == null) {
                    showMessageBox("Godown is required.");
                    return false;
                } else if (((EMobileMasterFull) ddlGodown.getSelectedItem()).Code == 0) {
                    showMessageBox("Godown is required.");
                    return false;
                }
            }

            if (itemInfo != null && itemInfo.size() > 0) {
                return true;
            } else {
                showMessageBox("Items are required.");
                return false;
            }
        }
    }

    /**
     * Validates again, copies header and lists into voucherInfo, stores it through bal and opens
     * the edit screen with the voucher's MID and an FTE value of true, both as string extras.
     */
    private void saveVoucher() throws ParseException {
        if (!validateVoucher()) {
            return;
        }

        preserveVoucher();
        bal.saveVoucher(cache.getUserId(), voucherInfo);
        showMessageToast("Purchase Quotation saved successfully.");

        Intent editVoucher = new Intent(this, EditPurchaseQuotationVoucherActivity.class);
        editVoucher.putExtra("MID", String.valueOf(voucherInfo.MID));
        editVoucher.putExtra("FTE", String.valueOf(true));
        navigateFromRightToLeft(editVoucher, true);
    }

    /**
     * Recomputes the Amount of each stored sundry from its Rate after the items change, with the
     * same bases as the percent watcher: I2 1 takes Rate percent of a base picked by I3, while I2
     * 2 and 3 multiply Rate by total quantity or total alternate quantity. Sundries with another
     * I2, or whose master is not found, keep their amount. The helper is opened for the loop and
     * destroyed after it.
     */
    private void updateSundries() {
        MobileMasterFull master = new MobileMasterFull(this);
        String gTotal = itemTotal.getText().toString();
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        double voucherTotal = Utility.parseDouble(gTotal);
        int i = 0;
        double counter = 0;
        // kept from the previous sundry when the calculation base is not recognised
        double baseAmount = 0;
        EMobileMasterFull sundry;
        EMobileVoucherTax calculationSundry;

        while (i <= (taxInfo.size() - 1)) {
            EMobileVoucherTax voucherTax = taxInfo.get(i);
            // Each sundry's master is fetched by Code on every recalculation, so its current I2,
            // I3 and D1 are the ones applied.
            sundry = master.getMaster(cache.getUserId(), company.SID,voucherTax.Code);

            if (sundry != null) {
                if (sundry.I2 == 1) {
                    switch (sundry.I3) {
                        case 0:
                            baseAmount = 0;
                            for (EMobileItem item : itemInfo) {
                                if (sundry.D1== 0)
                                    baseAmount = baseAmount + (item.Quantity * item.Price);
                                else
                                    baseAmount = baseAmount + (((item.Quantity * item.Price) / 100) * sundry.D1);

                            }
                            break;

                        case 1:
                            baseAmount = 0;
                            for (EMobileItem item : itemInfo) {
                                if (sundry.D1== 0)
                                    baseAmount = baseAmount + (item.Quantity * item.MRPPrice);
                                else
                                    baseAmount = baseAmount + (((item.Quantity * item.MRPPrice) / 100) * sundry.D1);

                            }
                            break;

                        case 2:
                            if (sundry.D1 == 0)
                                baseAmount = voucherTotal;
                            else
                                baseAmount = (voucherTotal / 100) * sundry.D1;

                            break;

                        // This base uses the sundry just before the current one, while the popup
                        // watchers use the last one in the list; the first sundry gets a base of
                        // 0. Example: a previous sundry of 200 with D1 0 and Rate 10 gives 20.
                        case 4:
                            if (taxInfo.size() > 0) {
                                if (i > 0) {
                                    calculationSundry = taxInfo.get(i - 1);

                                    if (sundry.D1 == 0) {
                                        baseAmount = calculationSundry.Amount;
                                    } else {
                                        baseAmount = (calculationSundry.Amount / 100) * sundry.D1;
                                    }
                                } else {
                                    baseAmount = 0;
                                }
                            }

                            break;

                        case 6:
                            baseAmount = getTaxableAmount();

                            if (sundry.D1 != 0)
                                baseAmount = (baseAmount / 100) * sundry.D1;

                            break;

                        case 8:
                            if (sundry.D1 == 0)
                                baseAmount = voucherTotal;
                            else
                                baseAmount = (voucherTotal / 100) * sundry.D1;

                            break;
                    }

                    // Example: a base of 2000 at Rate 5 gives 100.
                    voucherTax.Amount = (baseAmount / 100) * voucherTax.Rate;

                } else if (sundry.I2 == 2) {
                    counter = 0;
                    for (EMobileItem item : itemInfo) {
                        counter = counter + item.Quantity;
                    }

                    // Example: 30 units at Rate 2 give 60.
                    voucherTax.Amount = counter * voucherTax.Rate;
                } else if (sundry.I2 == 3) {
                    counter = 0;

                    for (EMobileItem item : itemInfo) {
                        counter = counter + item.AltQuantity;
                    }

                    voucherTax.Amount = counter * voucherTax.Rate;
                }
            }

            i = i + 1;
        }
        master.destroy();
    }

    /**
     * Row menu actions for the item list. Edit reopens the item dialog on that line; delete
     * removes it and then refreshes the sundries, their list and the totals in the same order as
     * the add path.
     */
    public void adapterItemMenuClick(int action, int position) {
        try {
            switch (action) {
                case R.id.edit:
                    editItem(position);
                    break;
                case R.id.delete:
                    deleteItem(position);
                    updateSundries();
                    populateTaxList();
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
                    adjustGrandTotal();

                    break;
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Opens the item dialog and fills it from the stored line. The five amount watchers are
     * detached while the stored values are written, so the fields show what was saved instead of
     * recomputed figures, and reattached at the end. The ddlItem tag makes preserveItem update
     * this line in place; item and group dropdowns are locked.
     */
    private void editItem(int position) throws Exception {
        EMobileItem item = adapter.getItem(position);
        openItemPopup();

        txtQuantity.removeTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
        txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
        txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
        txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

        ddlItemGroup.setEnabled(false);
        // Selecting by Code needs the stored item to be present in ddlItem's current list.
        ddlItem.setSelectedItem("Code", Long.valueOf(item.Code));
        ddlItem.setTag(item);
        ddlItem.setEnabled(false);

        // unit type 1 is the alternate unit, 0 the default unit, anything else the package unit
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

        // Amount and discounts are written while the watchers are off, so they show the saved
        // figures rather than values recomputed from price and quantity.
        txtAmount.setText(String.valueOf(item.Amount));
        txtDescription1.setText(item.Description1);
        txtDiscountValue.setText(String.valueOf(item.DiscountValue));
        txtDiscountAmount.setText(String.valueOf(item.DiscountAmount));
        lblParameter.setTag(item.Parameters);
        txtAmountWithTax.setText(String.valueOf(item.AmountWithTax));
        lblTaxDetail.setTag(item.Tax);

        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);
        txtAmount.addTextChangedListener(txtAmountTextChangedListener);
    }

    /**
     * Removes by position through the adapter, then refreshes itemTotal and the serials; callers
     * refresh sundries and the grand total afterwards.
     */
    private void deleteItem(int position) {
        adapter.remove(position);
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));
        adjustItemSerialNumberAndTotal();
    }


    /**
     * Inflates a fresh item dialog, points the shared widget fields at it and attaches each
     * listener. Tax detail and amount-with-tax fields are shown only when the chosen purchase type
     * has B3 or B13 set.
     */
    private void openItemPopup() throws Exception {
        LayoutInflater layoutInflater = getLayoutInflater();
        final View view = layoutInflater.inflate(R.layout.inv_purchase_quotation_item_screen, null);

        ddlItemGroup = view.findViewById(R.id.ddlItemGroup);
        ddlItemGroup.setOnItemClickListener(ddlItemGroupClickListener);

        ddlItem = view.findViewById(R.id.ddlItem);
        ddlItem.setOnItemClickListener(ddlItemClickListener);

        lblStock = view.findViewById(R.id.lblStock);

        ddlUnit = view.findViewById(R.id.ddlUnit);
        ddlUnit.setOnItemClickListener(ddlUnitClickListener);

        txtQuantity = view.findViewById(R.id.txtQuantity);
        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);

        lblParameter = view.findViewById(R.id.lblParameter);
        lblParameter.setOnClickListener(lblParameterClickListener);

        txtPrice = view.findViewById(R.id.txtPrice);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);

        lblItemMrp = view.findViewById(R.id.lblItemMrp);

        lblMRP = view.findViewById(R.id.lblMRP);
        txtMRP = view.findViewById(R.id.txtMRP);


        txtAmount = view.findViewById(R.id.txtAmount);
        txtAmount.addTextChangedListener(txtAmountTextChangedListener);

        lblAmountWithTax = view.findViewById(R.id.lblAmountWithTax);
        txtAmountWithTax = view.findViewById(R.id.txtAmountWithTax);

        lblTaxDetail = view.findViewById(R.id.lblTaxDetail);
        lblTaxDetail.setOnClickListener(lblTaxDetailClickListener);

        lblDiscountValue = view.findViewById(R.id.lblDiscountValue);
        txtDiscountValue = view.findViewById(R.id.txtDiscountValue);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);

        lblDiscountAmount = view.findViewById(R.id.lblDiscountAmount);
        txtDiscountAmount = view.findViewById(R.id.txtDiscountAmount);
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);

        lblEffectivePrice = view.findViewById(R.id.lblEffectivePrice);
        txtEffectivePrice = view.findViewById(R.id.txtEffectivePrice);

        txtDescription1 = view.findViewById(R.id.txtDescription1);

        EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // Without a company the groups load for 0 and the tax fields are hidden; with a company
        // but no purchase type the tax fields are left as they are.
        if (selectedCompany != null) {
            loadItemGroups(cache.getUserId(), selectedCompany.SID);
            EMobileMasterFull purchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
            if (purchaseType != null) {
                if (!purchaseType.B3 && !purchaseType.B13) {
                    lblTaxDetail.setVisibility(View.GONE);
                    lblAmountWithTax.setVisibility(View.GONE);
                    txtAmountWithTax.setVisibility(View.GONE);
                }
                else {
                    lblTaxDetail.setVisibility(View.VISIBLE);
                    lblAmountWithTax.setVisibility(View.VISIBLE);
                    txtAmountWithTax.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            loadItemGroups(cache.getUserId(), 0);
            lblTaxDetail.setVisibility(View.GONE);
            lblAmountWithTax.setVisibility(View.GONE);
            txtAmountWithTax.setVisibility(View.GONE);
        }

        final AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        dialogBuilder.setView(view);
        dialogBuilder.setTitle("Item");
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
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

        // The positive button exists only after show, so its listener is replaced here; the dialog
        // then closes only when preserveItem succeeds, and a failed check keeps it open with its
        // message.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // On success the list and every total are refreshed in dependency order before
                    // the dialog closes.
                    if (preserveItem()) {
                        populateItemList();

                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                        itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));
                        adjustItemSerialNumberAndTotal();
                        updateSundries();

                        populateTaxList();
                        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
                        adjustGrandTotal();

                        dialog.dismiss();
                    }
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Inflates the item tax popup and prefills rates from the item's tax category, looked up by
     * item.CM8. Purchase type I1 0 shows SGST and CGST with rates D8 and D1, any other I1 shows
     * IGST with rate D2, and B4 turns on cess with rate D4.
     */
    private void openItemTaxPopup(EMobileItemTax tax) throws Exception {
        LayoutInflater layoutInflater = getLayoutInflater();
        final View view = layoutInflater.inflate(R.layout.inv_item_tax_detail, null);

        lblSGSTRate = view.findViewById(R.id.lblSGSTRate);
        txtSGSTRate = view.findViewById(R.id.txtSGSTRate);
        txtSGSTRate.addTextChangedListener(txtSGSTRateTextChangedListener);

        lblSGSTAmount = view.findViewById(R.id.lblSGSTAmount);
        txtSGSTAmount = view.findViewById(R.id.txtSGSTAmount);

        lblCGSTRate = view.findViewById(R.id.lblCGSTRate);
        txtCGSTRate = view.findViewById(R.id.txtCGSTRate);
        txtCGSTRate.addTextChangedListener(txtCGSTRateTextChangedListener);

        lblCGSTAmount = view.findViewById(R.id.lblCGSTAmount);
        txtCGSTAmount = view.findViewById(R.id.txtCGSTAmount);

        lblIGSTRate = view.findViewById(R.id.lblIGSTRate);
        txtIGSTRate = view.findViewById(R.id.txtIGSTRate);
        txtIGSTRate.addTextChangedListener(txtIGSTRateTextChangedListener);

        lblIGSTAmount = view.findViewById(R.id.lblIGSTAmount);
        txtIGSTAmount = view.findViewById(R.id.txtIGSTAmount);

        lblCessRate = view.findViewById(R.id.lblCessRate);
        txtCessRate = view.findViewById(R.id.txtCessRate);
        txtCessRate.addTextChangedListener(txtCessRateTextChangedListener);

        lblCessAmount = view.findViewById(R.id.lblCessAmount);
        txtCessAmount = view.findViewById(R.id.txtCessAmount);

        EMobileMasterFull selectedItem = (EMobileMasterFull) ddlItem.getSelectedItem();
        EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        MobileMasterSupport masterSupport = new MobileMasterSupport(this);
        EMobileMasterConfigurations configurations =
                masterSupport.GetTaxCategoryDetail(cache.getUserId(), selectedCompany.SID, selectedItem.CM8);

        EMobileMasterFull purchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
        if (purchaseType != null) {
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

                // Rates are rounded to amountDecimals before being written, and each write fires
                // the matching watcher, which fills the amount from the current line amount.
                txtSGSTRate.setText(Utility.roundOffDecimals(selectedCompany.CountryCode, amountDecimals, configurations.D8));
                txtCGSTRate.setText(Utility.roundOffDecimals(selectedCompany.CountryCode, amountDecimals, configurations.D1));
            }
            else {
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

                txtIGSTRate.setText(Utility.roundOffDecimals(selectedCompany.CountryCode, amountDecimals, configurations.D2));
            }

            if (configurations.B4) {
                lblCessRate.setVisibility(View.VISIBLE);
                txtCessRate.setVisibility(View.VISIBLE);
                lblCessAmount.setVisibility(View.VISIBLE);
                txtCessAmount.setVisibility(View.VISIBLE);

                txtCessRate.setText(Utility.roundOffDecimals(selectedCompany.CountryCode, amountDecimals, configurations.D4));
            }
            else {
                lblCessRate.setVisibility(View.GONE);
                txtCessRate.setVisibility(View.GONE);
                lblCessAmount.setVisibility(View.GONE);
                txtCessAmount.setVisibility(View.GONE);
            }
        }

        // btnOK only rebuilds itemTaxDetail; the tag and the amount with tax change only through
        // the dialog's OK below.
        btnOK = view.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preserveItemTax();
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        final AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        dialogBuilder.setView(view);
        dialogBuilder.setTitle("Item wise Tax");
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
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

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // OK stores the taxes and sets amount with tax to the line amount plus all GST and cess
        // amounts, so 1000 + 90 + 90 gives 1180.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preserveItemTax();

                    lblTaxDetail.setTag(itemTaxDetail);

                    String strAmount = txtAmount.getText().toString();
                    double amount = Utility.parseDouble(strAmount);

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtAmountWithTax.setText(
                            Utility.roundOffDecimals(company.CountryCode, amountDecimals,
                                    amount + itemTaxDetail.TotalGstAmount));
                    dialog.dismiss();
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Inflates the parameter popup with Add and List tabs over parameterList. Slots beyond the
     * number of definitions are hidden, and with three or more only the first three are used. OK
     * sets the item quantity to the sum of the rows' entered quantities when there are rows and
     * stores a copy of the rows in lblParameter's tag.
     */
    private void openParameterPopup(List<EMobileParameter> masterParameters) throws Exception {
        LayoutInflater layoutInflater = getLayoutInflater();
        final View view = layoutInflater.inflate(R.layout.inv_item_parameter_screen, null);

        TabHost tabHost = view.findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Add");
        tabSpec.setIndicator("Add");
        tabSpec.setContent(R.id.add_parameter_tab);

        TabHost.TabSpec tab2 = tabHost.newTabSpec("List");
        tab2.setIndicator("List");
        tab2.setContent(R.id.list_parameter_tab);

        tabHost.addTab(tabSpec);
        tabHost.addTab(tab2);

        lblParameter1 = view.findViewById(R.id.lblParameter1);
        txtParameter1 = view.findViewById(R.id.txtParameter1);
        ddlParameter1 = view.findViewById(R.id.ddlParameter1);

        lblParameter2 = view.findViewById(R.id.lblParameter2);
        txtParameter2 = view.findViewById(R.id.txtParameter2);
        ddlParameter2 = view.findViewById(R.id.ddlParameter2);

        lblParameter3 = view.findViewById(R.id.lblParameter3);
        txtParameter3 = view.findViewById(R.id.txtParameter3);
        ddlParameter3 = view.findViewById(R.id.ddlParameter3);

        txtParameterQuantity = view.findViewById(R.id.txtQuantity);

        btnAddParameter = view.findViewById(R.id.btnAdd);
        btnAddParameter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preserveParameter();
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        lstParameters = view.findViewById(R.id.lstParameters);
        parameterAdapter = new ParameterItemAdapter(this, parameterList);
        lstParameters.setAdapter(parameterAdapter);

        int paramCount = masterParameters.size();
        if (paramCount == 1) {
            parseParameter1(masterParameters);

            lblParameter2.setVisibility(View.GONE);
            txtParameter2.setVisibility(View.GONE);
            ddlParameter2.setVisibility(View.GONE);

            lblParameter3.setVisibility(View.GONE);
            txtParameter3.setVisibility(View.GONE);
            ddlParameter3.setVisibility(View.GONE);
        }
        else if (paramCount == 2) {
            parseParameter1(masterParameters);
            parseParameter2(masterParameters);

            lblParameter3.setVisibility(View.GONE);
            txtParameter3.setVisibility(View.GONE);
            ddlParameter3.setVisibility(View.GONE);
        }
        else {
            parseParameter1(masterParameters);
            parseParameter2(masterParameters);
            parseParameter3(masterParameters);
        }

        final AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        dialogBuilder.setView(view);
        dialogBuilder.setTitle("Parameters");
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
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

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    double qty = 0;
                    for (EMobileItemParameter item : parameterList) {
                        qty += item.QuantityEntered;
                    }
                    // Example: rows of 4 and 6 give a quantity of 10.0; with no rows the quantity
                    // field is left as typed.
                    if (parameterList.size() > 0) {
                        txtQuantity.setText(String.valueOf(qty));
                    }

                    List<EMobileItemParameter> params = new ArrayList<>();
                    params.addAll(parameterList);
                    lblParameter.setTag(params);
                    dialog.dismiss();
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    //region Fields
    //region EditText

    //endregion
    //region DropDownList

    //endregion
    //region TextView

    //endregion
    //region ListView

    //endregion
    //region Adapter

    //endregion
    //region Entities

    //endregion

    //region Others

    //endregion

    //endregion

    //region Click Events - Tax

    public void adapterTaxMenuClick(int itemId, int position)
    {
        // Row menu actions for the sundry list: edit reopens the dialog on that sundry, delete
        // removes it and refreshes the totals.
        try
        {
            switch(itemId)
            {
                case R.id.edit:
                    editTax(position);
                    break;
                case R.id.delete:
                    deleteTax(position);
                    break;
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Opens the sundry dialog and fills it from a stored sundry with both watchers detached, so
     * the saved percent and amount appear unchanged. The tag on ddlBillSundry makes preserveTax
     * update this sundry in place, and the sundry choice is locked. Account dropdowns are set only
     * when the sundry's flags make them relevant.
     */
    private void editTax(int position) throws Exception
    {
        EMobileVoucherTax tax = taxAdapter.getItem(position);

        openTaxPopup();

        txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

        ddlBillSundry.setSelectedItem("Code", tax.Code);
        EMobileMasterFull billSundry = (EMobileMasterFull)ddlBillSundry.getSelectedItem();

        ddlBillSundry.setTag(tax);
        ddlBillSundry.setEnabled(false);

        if(!billSundry.B9)
        {
            if(billSundry.B11)
                ddlBillSundryPurchaseAccount.setSelectedItem("Code", tax.PurchaseAccountCode);
        }

        if(!billSundry.B9)
        {
            if(billSundry.B12)
                ddlBillSundryPartyAccount.setSelectedItem("Code", tax.PartyAccountCode);
        }

        if(billSundry.I2 == 0)
        {
            txtTaxPercent.setText("0.0");
            txtTaxPercent.setEnabled(false);
        }
        else
        {
            txtTaxPercent.setEnabled(true);
            txtTaxPercent.setText(String.valueOf(tax.Rate));
        }

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        txtTaxNarration.setText(tax.Narration);
        txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals,tax.Amount));

        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
    }

    /**
     * Only taxTotal and the grand total are refreshed; the remaining sundries keep their serial
     * numbers and amounts.
     */
    private void deleteTax(int position)
    {
        taxAdapter.remove(position);

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals,adjustTaxTotal()));

        adjustGrandTotal();
    }


    //endregion
    //region Tax Methods

    private boolean preserveTax() throws ParseException
    {
        // Builds or updates one EMobileVoucherTax from the sundry dialog. New sundries take the
        // next serial and copy Code, name, I2 and D2 from the master; TaxNature comes from the
        // master's I1 on each save and sets the sign in adjustGrandTotal. Rate is stored only for
        // I2 other than 0. Account codes come from whichever account dropdown has a selection.
        if(!validateTax())
            return false;

        EMobileMasterFull billSundry = (EMobileMasterFull)ddlBillSundry.getSelectedItem();
        if(billSundry == null)
            return false;

        // Edit mode needs the tag to be an EMobileVoucherTax, which only editTax sets; indexOf
        // then finds the stored sundry so it is changed in place.
        boolean isEdit = !(ddlBillSundry.getTag() == null || !(ddlBillSundry.getTag() instanceof EMobileVoucherTax));
        EMobileVoucherTax tax;

        if(isEdit)
        {
            int index = taxInfo.indexOf(ddlBillSundry.getTag());
            tax = taxInfo.get(index);
        }
        else
        {
            tax = new EMobileVoucherTax();

            tax.SerialNo = taxInfo.size() + 1;
            tax.Code = billSundry.Code;
            tax.BillSundryName = billSundry.Name;
            tax.I2 = billSundry.I2;
            tax.D2 = billSundry.D2;
        }

        tax.TaxNature = (byte)billSundry.I1;

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        if(billSundry.I2 != 0)
            tax.Rate = Utility.parseDouble(txtTaxPercent.getText().toString());
        tax.Amount = Utility.parseDouble(txtTaxAmount.getText().toString());
        tax.Narration = txtTaxNarration.getText().toString();

        EMobileMasterFull billSundryAccount = (EMobileMasterFull)ddlBillSundryPurchaseAccount.getSelectedItem();

        if(billSundryAccount != null)
        {
            tax.PurchaseAccountCode = billSundryAccount.Code;
            tax.PurchaseAccountName = billSundryAccount.Name;
        }

        billSundryAccount = (EMobileMasterFull)ddlBillSundryPartyAccount.getSelectedItem();

        if(billSundryAccount != null)
        {
            tax.PartyAccountCode = billSundryAccount.Code;
            tax.PartyAccountName = billSundryAccount.Name;
        }

        if(!isEdit)
            taxInfo.add(tax);

        ddlCompany.setEnabled(false);

        return true;
    }

    /**
     * Inflates the sundry dialog, points the shared sundry fields at it, attaches the two watchers
     * and loads the company's sundries, or those for 0 without a company.
     */
    private void openTaxPopup() throws Exception
    {
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.inv_voucher_billsundry_screen, null);

        ddlBillSundry = (DropDownListEx)view.findViewById(R.id.ddlBillSundry);
        ddlBillSundry.setOnItemClickListener(ddlBillSundryClickListener);

        lblBillSundryPurchaseAccount = (TextView)view.findViewById(R.id.lblBillSundryAccount);
        ddlBillSundryPurchaseAccount = (DropDownListEx) view.findViewById(R.id.ddlBillSundryAccount);

        lblBillSundryParty = (TextView)view.findViewById(R.id.lblBillSundryParty);
        ddlBillSundryPartyAccount = (DropDownListEx) view.findViewById(R.id.ddlBillSundryParty);

        lblTaxPercent = (TextView)view.findViewById(R.id.lblTaxPercent);
        txtTaxPercent = (EditText)view.findViewById(R.id.txtTaxPercent);
        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);

        txtTaxAmount = (EditText)view.findViewById(R.id.txtAmount);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);

        txtTaxNarration = (EditText)view.findViewById(R.id.txtNarration);

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        if(company != null)
            loadBillSundry(cache.getUserId(),company.SID);
        else
            loadBillSundry(cache.getUserId(),0L);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setView(view);
        builder.setTitle("Tax");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {}
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // Replaces the default listener so the dialog stays open when validation fails
        Button btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if(preserveTax())
                    {
                        populateTaxList();
                        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
                        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals,adjustTaxTotal()));
                        adjustGrandTotal();
                        dialog.dismiss();
                    }
                }
                catch(Exception e)
                {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        });
    }

    /**
     * Base for sundries with I3 6: price times quantity over all lines plus the signed amounts of
     * the sundries before the first one whose master has I5 51, 52, 53 or 1. Example: lines worth
     * 1000, then +50 and -20, then such a sundry give 1030. Each sundry is found in ddlBillSundry
     * by name, so that dropdown must already hold the company's sundries.
     */
    private double getTaxableAmount()
    {
        double amount = 0.0;

        for(EMobileItem item : itemInfo)
        {
            amount += item.Price * item.Quantity;
        }

        double taxAmount = 0.0;

        for(EMobileVoucherTax tax : taxInfo)
        {
            int index = ddlBillSundry.getItemIndex("Name", tax.BillSundryName);
            EMobileMasterFull billSundry = (EMobileMasterFull)ddlBillSundry.getItem(index);

            if(billSundry.I5 == 51 || billSundry.I5 == 52 || billSundry.I5 == 53 || billSundry.I5 == 1)
                break;

            taxAmount += tax.TaxNature == 1 ? tax.Amount : tax.Amount * -1;
        }

        return amount + taxAmount;
    }

    /**
     * Rebinds the sundry list to a new adapter over taxInfo and installs multi-select delete,
     * which removes from the highest selected position down and refreshes taxTotal and the grand
     * total.
     */
    private void populateTaxList()
    {
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        taxAdapter = new PurchaseQuotationVoucherTaxAdapter(this, lstTaxes, taxInfo, company.CountryCode);
        lstTaxes.setAdapter(taxAdapter);

        lstTaxes.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstTaxes.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
        {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
            {
                mode.setTitle(lstTaxes.getCheckedItemCount() + " tax(es) selected");
                taxAdapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
                taxAdapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_tax_action_menu, menu);

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                try
                {
                    switch(item.getItemId())
                    {
                        case R.id.delete:
                            EMobileVoucherTax tax;
                            selected = taxAdapter.getSelectedIds();
                            for(int i = (selected.size() - 1); i >= 0; i--) {
                                if(selected.valueAt(i)) {
                                    tax = taxAdapter.getItem(selected.keyAt(i));
                                    taxAdapter.remove(tax);
                                }
                            }
                            EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
                            taxTotal.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals,adjustTaxTotal()));
                            adjustGrandTotal();
                            showMessageToast("Tax(es) deleted successfully.");
                            mode.finish();
                            return true;
                        default:
                            return false;
                    }
                }
                catch(Exception e)
                {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                    return false;
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                return false;
            }
        });
    }

    //endregion
    //region Parameter Method

    private void preserveParameter()
    {
        // Adds one parameter row from the Add tab. Each shown slot contributes its name and either
        // the typed text with an empty alias or the chosen dropdown value with its alias; hidden
        // slots are skipped. The list adapter is rebuilt and the inputs cleared for the next row.
        if(!validateParameter())
            return;

        EMobileItemParameter itemParameter = new EMobileItemParameter();

        itemParameter.SerialNo = parameterList.size() + 1;

        // isShown is true only when the view and all its parents are visible, so these checks
        // depend on the dialog being on screen when Add is pressed.
        if(lblParameter1.isShown())
        {
            itemParameter.P1Name = lblParameter1.getText().toString();

            if(txtParameter1.isShown())
            {
                itemParameter.P1Value = txtParameter1.getText().toString();
                itemParameter.P1Alias = "";
            }
            else
            {
                EMobileParameterValue value = (EMobileParameterValue)ddlParameter1.getSelectedItem();

                if(value != null)
                {
                    itemParameter.P1Value = value.Name;
                    itemParameter.P1Alias = value.Alias;
                }
            }
        }

        if(lblParameter2.isShown())
        {
            itemParameter.P2Name = lblParameter2.getText().toString();

            if(txtParameter2.isShown())
            {
                itemParameter.P2Value = txtParameter2.getText().toString();
                itemParameter.P2Alias = "";
            }
            else
            {
                EMobileParameterValue value = (EMobileParameterValue)ddlParameter2.getSelectedItem();

                if(value != null)
                {
                    itemParameter.P2Value = value.Name;
                    itemParameter.P2Alias = value.Alias;
                }
            }
        }

        if(lblParameter3.isShown())
        {
            itemParameter.P3Name = lblParameter3.getText().toString();

            if(txtParameter3.isShown())
            {
                itemParameter.P3Value = txtParameter3.getText().toString();
                itemParameter.P3Alias = "";
            }
            else
            {
                EMobileParameterValue value = (EMobileParameterValue)ddlParameter3.getSelectedItem();

                if(value != null)
                {
                    itemParameter.P3Value = value.Name;
                    itemParameter.P3Alias = value.Alias;
                }
            }
        }

        // Rows keep only the entered quantity here; preserveItem later derives their quantity,
        // price and amount from the line's unit.
        itemParameter.QuantityEntered = Utility.parseDouble(txtParameterQuantity.getText().toString());

        parameterList.add(itemParameter);

        parameterAdapter = new ParameterItemAdapter(this,parameterList);
        lstParameters.setAdapter(parameterAdapter);

        txtParameter1.setText("");
        ddlParameter1.setText("");
        txtParameter2.setText("");
        ddlParameter2.setText("");
        txtParameter3.setText("");
        ddlParameter3.setText("");
        txtParameterQuantity.setText("");
    }

    /**
     * Reads all eight rate and amount fields whether shown or not and totals the four amounts into
     * TotalGstAmount: SGST 90 and CGST 90 give 180.
     */
    private void preserveItemTax()
    {
        EMobileItemTax itemTax = new EMobileItemTax();
        itemTax.SgstRate = Utility.parseDouble(txtSGSTRate.getText().toString());
        itemTax.SgstAmount = Utility.parseDouble(txtSGSTAmount.getText().toString());
        itemTax.CgstRate = Utility.parseDouble(txtCGSTRate.getText().toString());
        itemTax.CgstAmount = Utility.parseDouble(txtCGSTAmount.getText().toString());
        itemTax.IgstRate = Utility.parseDouble(txtIGSTRate.getText().toString());
        itemTax.IgstAmount = Utility.parseDouble(txtIGSTAmount.getText().toString());
        itemTax.CessRate = Utility.parseDouble(txtCessRate.getText().toString());
        itemTax.CessAmount = Utility.parseDouble(txtCessAmount.getText().toString());
        itemTax.TotalGstAmount = itemTax.SgstAmount + itemTax.CgstAmount + itemTax.IgstAmount + itemTax.CessAmount;

        itemTaxDetail = itemTax;
    }

    private boolean validateParameter()
    {
        // An error only when no shown parameter field holds a value
        boolean hasError = true;

        if(txtParameter1.isShown() && !txtParameter1.getText().toString().trim().isEmpty())
            hasError = false;
        if(txtParameter2.isShown() && !txtParameter2.getText().toString().trim().isEmpty())
            hasError = false;
        if(txtParameter3.isShown() && !txtParameter3.getText().toString().trim().isEmpty())
            hasError = false;
        if(ddlParameter1.isShown() && ddlParameter1.getSelectedItem() != null)
            hasError = false;
        if(ddlParameter2.isShown() && ddlParameter2.getSelectedItem() != null)
            hasError = false;
        if(ddlParameter3.isShown() && ddlParameter3.getSelectedItem() != null)
            hasError = false;

        if(hasError)
        {
            showMessageBox("Item parameters are required.");
            return false;
        }

        // A parameter quantity must be present and parse above 0.
        if(txtParameterQuantity.getText().toString().isEmpty())
        {
            showMessageBox("Quantity is required.");
            return false;
        }
        else if(Utility.parseDouble(txtParameterQuantity.getText().toString()) <= 0)
        {
            showMessageBox("Quantity is required.");
            return false;
        }

        return true;
    }

    /**
     * Sets up slot 1 from the first definition: Type 1 shows a text field prefilled with Value,
     * Type 2 a dropdown of values parsed from Value. The next two methods do the same for the
     * second and third definitions.
     */
    private void parseParameter1(List<EMobileParameter> info)
    {
        EMobileParameter parameter = info.get(0);
        lblParameter1.setText(parameter.Name);

        if(parameter.Type == 1)
        {
            txtParameter1.setText(parameter.Value);
            ddlParameter1.setVisibility(View.GONE);
        }
        else if(parameter.Type == 2)
        {
            txtParameter1.setVisibility(View.GONE);

            List<EMobileParameterValue> values = parseParameterValues(parameter.Value);
            ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item,values,"Alias");
            ddlParameter1.setAdapter(adapter,values);
        }
    }

    private void parseParameter2(List<EMobileParameter> info)
    {
        EMobileParameter parameter = info.get(1);
        lblParameter2.setText(parameter.Name);

        if(parameter.Type == 1)
        {
            txtParameter2.setText(parameter.Value);
            ddlParameter2.setVisibility(View.GONE);
        }
        else if(parameter.Type == 2)
        {
            txtParameter2.setVisibility(View.GONE);

            List<EMobileParameterValue> values = parseParameterValues(parameter.Value);
            ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item,values,"Alias");
            ddlParameter2.setAdapter(adapter,values);
        }
    }

    private void parseParameter3(List<EMobileParameter> info)
    {
        EMobileParameter parameter = info.get(2);
        lblParameter3.setText(parameter.Name);

        if(parameter.Type == 1)
        {
            txtParameter3.setText(parameter.Value);
            ddlParameter3.setVisibility(View.GONE);
        }
        else if(parameter.Type == 2)
        {
            txtParameter3.setVisibility(View.GONE);

            List<EMobileParameterValue> values = parseParameterValues(parameter.Value);
            ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item,values,"Alias");
            ddlParameter3.setAdapter(adapter,values);
        }
    }

    /**
     * Splits the stored value text into entries on one separator character, skips entries that
     * read "null", and splits each entry on newline into name, optional alias and optional
     * conversion factor. Example: Red, newline, R, newline, 2 gives Name Red, Alias R and factor
     * 2.
     */
    private List<EMobileParameterValue> parseParameterValues(String value)
    {
        String[] values = value.split(String.valueOf((char)255));
        EMobileParameterValue parameterValue;
        List<EMobileParameterValue> info = new ArrayList<>();

        for(int i = 0; i < values.length; i++)
        {
            if(values[i].equals("null"))
                continue;

            String[] valueDetails = values[i].split(String.valueOf((char)10));

            parameterValue = new EMobileParameterValue();
            parameterValue.Name = valueDetails[0];

            // A missing alias or factor leaves that field of the new object at its default.
            if (valueDetails.length > 1)
                parameterValue.Alias = valueDetails[1] == null ? "" : valueDetails[1];

            if (valueDetails.length > 2)
                parameterValue.ConversionFactor = Utility.parseDouble(valueDetails[2]);

            info.add(parameterValue);
        }

        return info;
    }

    //endregion
    //region Click Events - Parameter

    public void adapterParameterMenuClick(int itemId, int position)
    {
        // Only delete is handled; other menu ids do nothing.
        switch(itemId)
        {
            case R.id.delete:
                try
                {
                    deleteParameter(position);
                }
                catch(Exception e)
                {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
        }
    }

    /**
     * Removes the row through the adapter, then renumbers whatever parameterList holds from 1.
     */
    private void deleteParameter(int position)
    {
        parameterAdapter.remove(position);

        int len = parameterList.size();
        EMobileItemParameter itemParameter;

        for(int i = 0; i < len; i++)
        {
            itemParameter = parameterList.get(i);

            if(itemParameter != null)
                itemParameter.SerialNo = i + 1;
        }
    }

    //endregion
}
