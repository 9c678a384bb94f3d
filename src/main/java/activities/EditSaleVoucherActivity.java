/*
 * Lets a user edit one stored sale voucher. The header is edited on the first tab, item lines and
 * bill sundry lines through popups, and an optional signature on its own tab; from the menu the
 * voucher can then be saved, deleted, shared, printed over Bluetooth or synced to a server. The
 * voucher loaded in initializeVoucher is the shared state, with its Items, Taxes and Accounts
 * lists held in itemInfo, taxInfo and accInfo, which every popup, watcher and total routine reads
 * or changes. After an item change the totals are recomputed in a fixed order (item total label,
 * serial numbers, sundry amounts, sundry list, tax total, grand total) because each later step
 * reads a label an earlier one writes. Saving copies the header into voucherInfo and rebuilds the
 * debit and credit accounts from items and sundries. The voucher is locked when loaded and
 * unlocked on exit or destruction; syncing first tests a primary and then a secondary service
 * before posting the voucher.
 */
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
import utilities.Constants;
import utilities.LogHelper;
import utilities.Utility;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.Button;
import business.Configuration;
import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobileMasterSupport;
import business.MobileParameter;
import business.SyncData;
import com.google.android.gms.ads.AdSize;
import controls.ArrayAdapterEx;
import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileMasterConfigurations;
import entities.EMobileParameter;
import entities.EMobileParameterValue;
import enums.TextAlignment;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import org.json.JSONException;
import requests.SyncSaleVoucherRequest;
import requests.TestConnectionRequest;
import responses.SyncSaleVoucherResponse;
import responses.TestConnectionResponse;
import utilities.HttpResult;
import utilities.ServiceHelper;

/**
 * Screen for editing a sale voucher. Dropdown selections cascade: the company reloads series,
 * date, number, parties, sale types and godowns; the item group reloads items; the item reloads
 * units; the unit defaults the price. Every handler logs and shows any exception rather than
 * letting it escape.
 *
 * Sale voucher editing screen. Its watchers keep quantity, price, discount, amount and tax fields
 * consistent as the user types, and each catches its own errors, logs them and shows the message.
 *
 * Edit screen for a sale voucher. It keeps the bill sundry tax percent and tax amount fields in
 * step, and holds the voucher lock until the user leaves with a double BACK press.
 *
 * Header, item and sundries tabs sit at fixed indexes 0 to 2. Any tab that is added is always
 * added after them, so onTabChanged can treat index 0 as the header.
 *
 * Edits a sale voucher's item parameters and its tax (bill sundry) lines, and keeps the tax and
 * grand totals in step.
 */
public class EditSaleVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
    /**
     * Item list adapter, rebuilt over itemInfo by every populateItemList call; the item delete
     * action and editItem read rows through it, so it must be rebuilt whenever itemInfo gains a
     * row.
     */
    SaleItemAdapter adapter;
    /**
     * Header number and date controls; loadNumber and loadDate fill them from voucherInfo, and
     * preserveHeader copies them back before totals or saving.
     */
    EditTextEx txtNumber;
    DateTimePickerEx dtpDate;
    /**
     * txtTaxAmount, txtTaxPercent and txtTaxNarration are bound only when openTaxPopup inflates
     * the sundry popup, and the txtParameter fields only in openParameterPopup; the watchers and
     * preserve methods that use them rely on that popup having been opened.
     */
    EditText txtNarration,txtTaxAmount,txtTaxPercent,txtTaxNarration,txtParameter1,txtParameter2,txtParameter3;
    /**
     * The voucher being edited, loaded once in initializeVoucher, or a new empty one when the
     * store returns none; preserveHeader and preserveVoucher write the screen back into it before
     * any save, share, print or sync.
     */
    EMobileSalesVoucher voucherInfo;
    /**
     * Sale voucher business object created in loadData and kept for the activity's whole life; it
     * reads, locks, unlocks, saves and deletes the voucher and builds share messages, and
     * onDestroy releases it.
     */
    MobileSaleVoucher bal;
    EditText txtDescription1;
    /**
     * Item popup fields, rebound by every openItemPopup call; the rate and amount fields for GST
     * and cess are bound instead in openItemTaxPopup. The text watchers below read and write
     * these, so they only work once an item popup has been built.
     */
    EditText txtQuantity, txtAmount, txtPrice, txtDiscountValue, txtDiscountAmount, txtCGSTRate, txtCGSTAmount, txtSGSTRate, txtSGSTAmount,
            txtIGSTRate, txtIGSTAmount, txtCessRate, txtCessAmount, txtAmountWithTax;
    EditText txtMRP;
    TextView lblTaxDetail, txtEffectivePrice;
    TextView taxTotal;
    TextView itemTotal, lblBillSundrySaleAccount, lblBillSundryParty;
    TextView lblCount, lblGrandTotal, lblClearSignature;
    TextView lblOutstanding;
    TextView lblStock;
    TextView lblAmountWithTax;
    TextView lblTaxPercent,lblParameter,lblParameter1,lblParameter2,lblParameter3;
    TextView lblItemMrp;
    TextView lblMRP;
    TextView lblEffectivePrice;
    TextView lblDiscountValue;
    TextView lblDiscountAmount;
    DropDownListEx ddlParameter1,ddlParameter2,ddlParameter3;
    DropDownListEx ddlCompany, ddlSeries, ddlParty, ddlSaleType, ddlGodown, ddlItemGroup, ddlItem, ddlUnit;
    ImageView btnAddParameter;
    ImageView btnOK;
    ListViewEx lstItems, lstTaxes;
    TabHost tabHost;
    EditText txtParameterQuantity;
    ImageView btnAdd, btnAddTax;
    TextView lblIGSTRate, lblIGSTAmount, lblSGSTRate, lblSGSTAmount, lblCGSTRate, lblCGSTAmount, lblCessRate, lblCessAmount;
    /**
     * firstTimeEdit comes from the FTE intent extra and enables signature capture and signature
     * checks; signLocChangesSaved turns true after a save that included the signature, after which
     * BACK no longer runs an interim save.
     */
    boolean firstTimeEdit, signLocChangesSaved;
    /**
     * Set from the price field each time a unit is picked in the item popup.
     */
    double salePrice;
    ListView lstParameters;
    /**
     * Checked positions taken from whichever list action mode ran its delete last; the item list
     * and the tax list share it.
     */
    SparseBooleanArray selected;
    /**
     * Decimal places for every formatted amount on this screen; it is assigned only in the company
     * click handler, and until then holds the int default of 0.
     */
    int amountDecimals;
    ParameterItemAdapter parameterAdapter;
    SaleVoucherTaxAdapter taxAdapter;
    /**
     * Result of the last preserveItemTax call; the item tax popup's OK button copies it onto
     * lblTaxDetail's tag, from where preserveItem stores it on the item.
     */
    EMobileItemTax itemTaxDetail;
    /**
     * Company of the stored voucher, read in initializeVoucher; most formatting code falls back to
     * it whenever ddlCompany has no selection.
     */
    EMobileCompanyFull companyInfo;
    RelativeLayout pnlSaleType, pnlGodown;
    DropDownListEx ddlBillSundry, ddlBillSundrySaleAccount, ddlBillSundryPartyAccount;
    /**
     * Voucher bill sundry rows; the same list object as voucherInfo.Taxes unless that was null,
     * and the list taxAdapter is built over, so adapter removals change it directly.
     */
    List<EMobileVoucherTax> taxInfo;
    /**
     * Debit and credit account rows; AddAccountsInfo replaces this list with a fresh one on every
     * preserveVoucher, so rows loaded with the voucher are not kept.
     */
    List<EMobileAccount> accInfo;
    CheckBox chkIgnoreSignature;
    SignatureView svSignature;
    boolean IsSyncedOnline = false;

    /**
     * Voucher item rows; the same list object as voucherInfo.Items unless that was null, shared
     * with the item adapter and read by every total and sundry calculation.
     */
    List<EMobileItem> itemInfo;
    /**
     * Working copy of the item's parameter rows while the parameter popup is open; the popup's OK
     * copies it onto lblParameter's tag.
     */
    List<EMobileItemParameter> parameterList;
/**
 * Bluetooth printer wrapper, created on the first print and reused; printVoucher closes the device
 * after each print.
 */
BTPrintWrapper mBTWrapper = null;

    /**
     * Checking Ignore Signature fills the pad with the ignored drawable and locks the pad and the
     * clear link; unchecking wipes the pad and unlocks both. validateVoucher accepts an empty pad
     * only while this box is checked.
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
     * Reloads every company-dependent header list for the selected company, or with company 0 when
     * nothing is selected, and shows the sale type and godown panels only for companies that use
     * tax or several godowns. Each loader reselects the voucher's stored code when it is in the
     * new list, so a company change keeps series, party, sale type and godown where they still
     * exist.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull obj = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (obj != null) {
                    // loadDate and loadNumber only check that their second argument is positive,
                    // so passing the company SID shows the stored voucher date and number.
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

                    // Every amount formatted afterwards on this screen uses this decimal count.
                    amountDecimals = obj.AmountDecimals;
                } else {
                    // With no company the lists are loaded for company 0 and the date and number
                    // fields are cleared, because loadDate and loadNumber see a non-positive
                    // argument.
                    loadSeries(cache.getUserId(), 0);
                    loadDate(cache.getUserId(), 0);
                    loadNumber(cache.getUserId(), 0);
                    loadParties(cache.getUserId(), 0);
                    loadSaleTypes(cache.getUserId(), 0);
                    loadGodowns(cache.getUserId(), 0);

                    pnlSaleType.setVisibility(View.GONE);
                    pnlGodown.setVisibility(View.GONE);
                }

                // Restores the narration from voucherInfo, which preserveHeader keeps current on
                // each tab change.
                txtNarration.setText(voucherInfo.Narration);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Shows the party's outstanding balance only when the user has the show-outstanding
     * permission. A negative PD1 is printed as a positive figure followed by Dr., anything else as
     * it is followed by Cr.; for example PD1 of -250 shows 250, formatted with amountDecimals,
     * then Dr.
     */
    AdapterView.OnItemClickListener ddlPartyClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileMasterFull obj = (EMobileMasterFull) ddlParty.getSelectedItem();
                if (obj != null) {
                    if (userPermissions.hasShowPartyOutstandingPermission(cache.getUserId())) {
                        EMobileCompanyFull cmObj = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        // Falls back to the voucher's own company so a CountryCode is available
                        // for formatting.
                        if (cmObj == null)
                            cmObj = companyInfo;

                        if (obj.PD1 < 0)
                            lblOutstanding.setText(Utility.roundOffDecimals(cmObj.CountryCode, amountDecimals, obj.PD1 * -1) + " Dr.");
                        else
                            lblOutstanding.setText(Utility.roundOffDecimals(cmObj.CountryCode, amountDecimals, obj.PD1) + " Cr.");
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
     * Picking an item group reloads the item dropdown; loadItems reads the group back from
     * ddlItemGroup and lists every item of the company when the group code is not above zero, as
     * with the placeholder.
     */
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

    /**
     * On item selection: reloads the units, shows stock as a number with the stock permission or
     * as In Stock / Out of Stock by PD1 otherwise, locks or unlocks price editing by permission,
     * decides whether the parameter link shows, and reveals discount and MRP fields when the
     * selected series configuration asks for them.
     */
    AdapterView.OnItemClickListener ddlItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull cmObj = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (cmObj == null)
                    cmObj = companyInfo;

                EMobileMasterFull productObj = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull seriesObj = (EMobileMasterFull) ddlSeries.getSelectedItem();

                // DefaultCompany is the company SID, or 0 when no company object is available; it
                // is used for the unit list and the series configuration lookup.
                long DefaultCompany = 0;
                if (cmObj == null)
                    DefaultCompany = 0;
                else if (cmObj != null)
                    DefaultCompany = cmObj.SID;

                if (cmObj != null && productObj != null) {
                    // The company's PackagingUnit flag is passed as loadUnits' fourth argument,
                    // which hands it to listUnits.
                    loadUnits(cache.getUserId(), DefaultCompany, productObj.Code, cmObj.PackagingUnit);

                    if (userPermissions.hasShowStockQuantityPermission(cache.getUserId()))
                        lblStock.setText(Utility.roundOffDecimals(cmObj.CountryCode, amountDecimals, productObj.PD1));
                    else if (productObj.PD1 > 0)
                        lblStock.setText("In Stock");
                    else
                        lblStock.setText("Out of Stock");

                    // With the stop-price-editing permission the user cannot type a price,
                    // effective price or amount, so only defaulted prices and the quantity and
                    // discount fields drive the line.
                    if (userPermissions.hasStopPriceEditingPermission(cache.getUserId())) {
                        txtPrice.setEnabled(false);
                        txtEffectivePrice.setEnabled(false);
                        txtAmount.setEnabled(false);
                    } else {
                        txtPrice.setEnabled(true);
                        txtEffectivePrice.setEnabled(true);
                        txtAmount.setEnabled(true);
                    }

                    // The parameter link appears only when the item's group has parameters and the
                    // item's B25 flag is set; in every other case it is hidden.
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
                // The series configuration is fetched only when a series is selected; without one
                // the discount and MRP checks below are skipped.
                EMobileVoucherConfiguration infoVC = seriesObj != null ? bl.getSeriesConfiguration(cache.getUserId(), DefaultCompany, seriesObj.Code) : null;

                // These checks only make fields visible and never hide them; a newly inflated
                // popup starts from the layout's own visibility.
                if (cmObj != null && seriesObj != null) {
                    if (infoVC.B3) {
                        lblDiscountValue.setVisibility(View.VISIBLE);
                        txtDiscountValue.setVisibility(View.VISIBLE);
                        lblDiscountAmount.setVisibility(View.VISIBLE);
                        txtDiscountAmount.setVisibility(View.VISIBLE);
                        lblEffectivePrice.setVisibility(View.VISIBLE);
                        txtEffectivePrice.setVisibility(View.VISIBLE);
                    }

                    // With B61 set the MRP field is shown and prefilled from the item's D2, which
                    // preserveItem later stores as MRPPrice.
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

    /**
     * Defaults the price from the unit's position in the dropdown: 0 is the placeholder and clears
     * price and MRP, 1 is the base unit, 2 the next unit and later positions the package.
     * Defaulting is skipped with the stop-price-defaulting permission, but the effective price is
     * still copied from whatever the price field then holds.
     */
    AdapterView.OnItemClickListener ddlUnitClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull cmObj = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (cmObj == null)
                    cmObj = companyInfo;

                EMobileMasterFull productObj = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull unitObj = (EMobileMasterFull) ddlUnit.getSelectedItem();

                if (cmObj != null && productObj != null && unitObj != null) {
                    if (position == 0) {
                        txtPrice.setText("");
                        lblItemMrp.setText("");
                    } else {
                        if (position == 1) {
                            if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                                // For company Version 16 or 17 the base-unit price is D21 times D1
                                // when I7 is 1, otherwise D3; for other versions it is D3 times D1
                                // when B20 is set, otherwise D3. Example for other versions: D3
                                // 120 and D1 12 give 1440 with B20 set and 120 without.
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
                            // Position 2 reverses the conversion: for other versions with B20
                            // clear, D3 120 and D1 12 give 10, while with B20 set the price stays
                            // 120; for Version 16 or 17 it is D3 / D1 when I7 is 0, else D21.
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
                            // Later positions get a price only for Version 16 or 17 companies with
                            // PackagingUnit set, taken from D25 and formatted with amountDecimals.
                            if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                                if (("16".equals(cmObj.Version) || "17".equals(cmObj.Version)) && cmObj.PackagingUnit) {
                                    txtPrice.setText(Utility.roundOffDecimals(cmObj.CountryCode, amountDecimals, productObj.D25));
                                }
                            }
                        }
                    }

                    // Records the price and starts the effective price equal to it; the discount
                    // watchers lower the effective price afterwards. Setting the price also fires
                    // the price watcher, which recomputes the amount.
                    salePrice = Utility.parseDouble(txtPrice.getText().toString());
                    txtEffectivePrice.setText(txtPrice.getText().toString());
                    // The item's D2 is shown beside the price only with the show-MRP permission.
                    if (userPermissions.hasShowItemMRPPermission(cache.getUserId())) {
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

    /**
     * Works backward from a typed amount: price becomes (amount + discount amount) / quantity and
     * effective price becomes amount / quantity. Example: amount 90, discount amount 10 and
     * quantity 4 give price 25 and effective price 22.5. Nothing changes while the quantity is
     * zero or not a number.
     */
    TextWatcher txtAmountTextChangedListener = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1,
                                  int i2) {
            try {
                // The price watcher is detached while the price is written here; otherwise it
                // would recompute the amount from the new price and overwrite the amount being
                // typed.
                txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
                double quantity = 0;

                String itemAmount = txtAmount.getText().toString();
                String itemQuantity = txtQuantity.getText().toString();

                double itemDiscount = Utility.parseDouble(txtDiscountAmount.getText().toString());
                double itemTotal = Utility.parseDouble(itemAmount);
                if (Utility.isNumber(itemQuantity))
                    quantity = Utility.parseDouble(itemQuantity);

                double amt = itemDiscount + itemTotal;

                if (quantity != 0) {
                    txtPrice.setText(String.valueOf(amt / quantity));
                    txtEffectivePrice.setText(String.valueOf(itemTotal / quantity));
                }

                txtPrice.addTextChangedListener(txtPriceTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };


    /**
     * Recomputes the line amount from quantity, price and discount percent: amount = quantity ×
     * price − quantity × price × percent / 100. Example: quantity 4, price 25 and 10 percent give
     * a discount amount of 10 and an amount of 90. A quantity that is not a number sets the amount
     * to 0.00; a price that is not a number leaves it alone.
     */
    TextWatcher txtQuantityTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Detaching the amount watcher stops the amount written below from being turned
                // back into a new price.
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String price = txtPrice.getText().toString();

                String currentQuantity = s.toString();

                if (Utility.isNumber(currentQuantity)) {

                    if (Utility.isNumber(price)) {

                        double quantityValue = Utility.parseDouble(currentQuantity);
                        double priceValue = Utility.parseDouble(price);

                        EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        double totalAmount = quantityValue * priceValue;

                        // An empty discount percent means no discount, so the amount is plain
                        // quantity × price.
                        if (!txtDiscountValue.getText().toString().isEmpty()) {
                            double discountAmount = priceValue * Double.parseDouble(txtDiscountValue.getText().toString()) / 100;
                            discountAmount = discountAmount * quantityValue;
                            txtDiscountAmount.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals,
                                    discountAmount));
                            totalAmount = totalAmount - discountAmount;
                            txtAmount.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, totalAmount));
                        } else {
                            txtAmount.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, totalAmount));
                        }

                        // The amount with tax starts equal to the plain amount; the item tax popup
                        // adds GST to it later.
                        txtAmountWithTax.setText(txtAmount.getText());
                    }
                } else {
                    txtAmount.setText("0.00");
                }

                txtAmount.addTextChangedListener(txtAmountTextChangedListener);

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * The same calculation as the quantity watcher, driven by the price, and it also sets the
     * effective price to the net amount divided by quantity. Example: price 25, quantity 4 and 10
     * percent give amount 90 and effective price 22.5. A price that is not a number sets the
     * amount to 0.00; an empty or non-numeric quantity changes nothing.
     */
    TextWatcher txtPriceTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // The amount watcher is detached so the amount written here is not turned back
                // into a price, which would re-enter this watcher.
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String quantity = txtQuantity.getText().toString();

                String currentPrice = s.toString();

                if (Utility.isNumber(currentPrice)) {
                    if (Utility.isNumber(quantity)) {
                        double amount = 0.0;
                        Utility.parseDouble(txtDiscountAmount.getText().toString());
                        if (Utility.isNumber(quantity)) {
                            amount = Utility.parseDouble(quantity);
                        }

                        double priceValue = Utility.parseDouble(currentPrice);
                        EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        if (companyInfo == null) {
                            companyInfo = EditSaleVoucherActivity.this.companyInfo;
                        }
                        double newAmount = priceValue * amount;
                        if (!txtDiscountValue.getText().toString().isEmpty()) {
                            double pricePercentage = priceValue * Double.parseDouble(txtDiscountValue.getText().toString()) / 100;
                            pricePercentage = pricePercentage * amount;
                            newAmount = newAmount - pricePercentage;
                            txtDiscountAmount.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals,
                                    pricePercentage));
                            txtAmount.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, newAmount));
                        } else {
                            txtAmount.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, newAmount));
                        }

                        // Effective price is the per-unit amount after discount, 90 / 4 = 22.5 in
                        // the example above.
                        txtEffectivePrice.setText(String.valueOf(newAmount / amount));
                        txtAmountWithTax.setText(txtAmount.getText());
                    }
                } else {
                    txtAmount.setText("0.00");
                }

                txtAmount.addTextChangedListener(txtAmountTextChangedListener);

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };


    /**
     * Turns a discount percent into the per-unit discount, effective price and line amount.
     * Example: price 25 and 10 percent give a per-unit discount of 2.5 and effective price 22.5;
     * with quantity 4 the discount amount is 10 and the amount 90. Nothing is recalculated while
     * the price field is empty.
     */
    TextWatcher txtDiscountValueTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Both the discount amount watcher and the amount watcher are detached so the writes
            // below do not feed back into the percent or into the price.
            txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);


            try {
                String price = txtPrice.getText().toString();
                if (!price.isEmpty()) {
                    double pricePercentage = 0.0;
                    double priceValue = 0.0;
                    try {
                        priceValue = Utility.parseDouble(price);
                        if ((txtDiscountValue.getText().toString()) != "0.0") {
                            pricePercentage = priceValue / 100 * Utility.parseDouble(txtDiscountValue.getText().toString());
                            priceValue = priceValue - pricePercentage;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // On a failed parse the effective price becomes zero, so the effective
                        // price and amount are written as zero instead of stopping the update.
                        priceValue = 0.0;
                    }
                    EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (companyInfo == null){
                        companyInfo = EditSaleVoucherActivity.this.companyInfo;
                    }
                    txtDiscountAmount.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, pricePercentage
                            * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, priceValue));
                    txtAmount.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, priceValue
                            * Utility.parseDouble(txtQuantity.getText().toString())));
                    // The amount with tax is reset to the plain amount, so any GST added earlier
                    // must be entered again through the tax popup.
                    txtAmountWithTax.setText(txtAmount.getText());
                }
                // Watchers are reattached only after a normal run; an exception escapes past these
                // lines to the outer catch.
                txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * The reverse of the percent watcher: discount amount / quantity gives the per-unit discount,
     * which is expressed as a percent of the price. Example: discount 10, quantity 4 and price 25
     * give 2.5 per unit, 10 percent and effective price 22.5, hence amount 90.
     */
    TextWatcher txtDiscountAmountTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Detaches the percent and amount watchers while they are written here, so neither can
            // recompute the discount amount being typed.
            txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);


            try {
                String price = txtPrice.getText().toString();
                if (!price.isEmpty()) {
                    double pricePercentage = 0.0;
                    double priceValue = 0.0;
                    try {
                        priceValue = Utility.parseDouble(price);
                        if ((txtDiscountAmount.getText().toString()) != "0.0") {
                            double discountPerUnit = Utility.parseDouble(txtDiscountAmount.getText().toString())
                                    / Utility.parseDouble(txtQuantity.getText().toString());
                            pricePercentage = discountPerUnit * 100 / priceValue;
                            priceValue = priceValue - discountPerUnit;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        priceValue = 0.0;
                    }
                    EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtDiscountValue.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, pricePercentage));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, priceValue));
                    txtAmount.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, priceValue
                            * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtAmountWithTax.setText(txtAmount.getText());
                }
                // As in the percent watcher, reattachment happens only when the calculation
                // finishes without an exception.
                txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Opens the parameter popup for the selected item's group. The rows already on lblParameter's
     * tag are copied into a fresh parameterList, so rows added or deleted in the popup reach the
     * tag only when its OK button copies them back; Cancel leaves the tag as it was.
     */
    View.OnClickListener lblParameterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {

                if (lblParameter.getTag() == null) {
                    lblParameter.setTag(new ArrayList<EMobileItemParameter>());
                }
                parameterList = new ArrayList<>();
                parameterList.addAll((List<EMobileItemParameter>) lblParameter.getTag());

                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                // The item's Group is passed as loadParameters' third argument, which forwards it
                // to listParameter.
                List parameters = loadParameters(cache.getUserId(), company.SID, item.Group);
                openParameterPopup(parameters);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Each rate watcher sets its amount to the item amount times the rate over 100; for example an
     * amount of 90 and an SGST rate of 9 give 8.1, formatted with amountDecimals. An empty rate
     * writes 0.00.
     */
    TextWatcher txtSGSTRateTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                double taxAmount = 0.0;
                String value = s.toString();
                if (value.isEmpty()) {
                    txtSGSTAmount.setText("0.00");
                } else {

                    double grossAmount = Utility.parseDouble(txtAmount.getText().toString());
                    double taxRate = Utility.parseDouble(txtSGSTRate.getText().toString());

                    taxAmount = grossAmount * taxRate / 100;

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (company == null) {
                        company = companyInfo;
                    }
                    txtSGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Same rule for the CGST rate and amount pair, reading the item amount from the item popup.
     */
    TextWatcher txtCGSTRateTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                double taxAmount = 0.0;
                String value = s.toString();
                if (value.isEmpty()) {
                    txtCGSTAmount.setText("0.00");
                } else {
                    double grossAmount = Utility.parseDouble(txtAmount.getText().toString());
                    double taxRate = Utility.parseDouble(txtCGSTRate.getText().toString());
                    taxAmount = grossAmount * taxRate / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (company == null) {
                        company = companyInfo;
                    }
                    txtCGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Same rule for the cess rate and amount pair.
     */
    TextWatcher txtCessRateTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                double taxAmount = 0.0;
                String value = s.toString();
                if (value.isEmpty()) {
                    txtCessAmount.setText("0.00");
                } else {
                    double grossAmount = Utility.parseDouble(txtAmount.getText().toString());
                    double taxRate = Utility.parseDouble(txtCessRate.getText().toString());
                    taxAmount = grossAmount * taxRate / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCessAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Same rule for the IGST rate and amount pair, which openItemTaxPopup shows instead of SGST
     * and CGST when the sale type's I1 is not 0.
     */
    TextWatcher txtIGSTRateTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                double taxAmount = 0.0;
                String value = s.toString();
                if (value.isEmpty()) {
                    txtIGSTAmount.setText("0.00");
                } else {
                    double grossAmount = Utility.parseDouble(txtAmount.getText().toString());
                    double taxRate = Utility.parseDouble(txtIGSTRate.getText().toString());
                    taxAmount = grossAmount * taxRate / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (company == null) {
                        company = companyInfo;
                    }
                    txtIGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Opens the item tax popup for the current line. lblTaxDetail's tag holds the line's
     * EMobileItemTax; an empty one is tagged the first time so there is always an object to pass.
     */
    View.OnClickListener lblTaxDetailClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                if (lblTaxDetail.getTag() == null) {
                    lblTaxDetail.setTag(new EMobileItemTax());
                }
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
     * Opens an empty item popup; its freshly inflated ddlItem has no tag, so preserveItem treats
     * its OK as an insert.
     */
    View.OnClickListener btnAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            try {
                openItemPopup();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };


    /**
     * Clears the voucher lock set in initializeVoucher and releases the business object, so the
     * voucher is unlocked even when the activity ends without BACK.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            super.onDestroy();
            if (bal != null) {
                if (voucherInfo != null) bal.setLock(voucherInfo.MID, (byte) 0);
                bal.destroy();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * BACK needs two presses within BACK_PRESS_DELAY milliseconds to close. On a first-time edit
     * whose signature has not been saved yet, each press first runs an interim save with signature
     * validation, and a failed validation keeps the user on the screen without recording the
     * press.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            if (firstTimeEdit && !signLocChangesSaved && !saveVoucherInterim(true)) return;
            //If voucher failed to save in interim mode, then don't let user exit
            if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis())
            {
                // Releases the lock before closing; onDestroy clears it again.
                bal.setLock(voucherInfo.MID, (byte) 0);
                super.close();
            } else showMessageToast("Press BACK again to exit", false);
            //Save back-button press time
            backPressed = System.currentTimeMillis();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    //----------------------------OPTIONS MENU----------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        // Status 2 selects voucher_action_menu_1 and every other status voucher_action_menu_2;
        // invalidateOptionsMenu after a successful sync rebuilds the menu under the new status.
        if (voucherInfo.Status == 2)
        {
            menuInflater.inflate(R.menu.voucher_action_menu_1, menu);
        } else {
            menuInflater.inflate(R.menu.voucher_action_menu_2, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            // Save is handled here; every other item goes through optionMenuClick and then still
            // reaches the base handler.
            if (item.getItemId() == R.id.save_menu)
            {
                saveVoucher();
                return true;
            }
            optionMenuClick(item.getItemId());
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
        return super.onOptionsItemSelected(item);
    }

    //----------------------------OTHER METHODS----------------------------
    private String getSundryName(int sundryId)
    {
        // Needs a selected company, since its SID scopes the sundry lookup.
        EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        return bal.getSundryName(sundryId, companyInfo.SID);
    }

    //----------------------------EVENTS----------------------------
    AdapterView.OnItemClickListener ddlBillSundryClickListener = new AdapterView.OnItemClickListener()
    {
        // Sets up the sundry popup for the chosen sundry: shows the sale and party account
        // dropdowns by B9, B11 and B12, then prefills percent and amount. When I2 is 0 the percent
        // is locked at 0.0 and the amount comes from D2; otherwise a D2 above zero becomes the
        // percent, and I5 values of 51, 52, 53 or 1 replace it with the sale type's D4 or D1.
        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
        {
            try
            {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company == null) company = companyInfo;

                EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

                // Nothing is set up without a company, because the amounts need its CountryCode.
                if (company == null) return;

                if (sundry == null) //No sundry selected: reset values and hide accounts
                {
                    txtTaxPercent.setText("0.0");
                    txtTaxAmount.setText("0.0");
                    ddlBillSundrySaleAccount.setVisibility(View.GONE);
                    lblBillSundrySaleAccount.setVisibility(View.GONE);
                    ddlBillSundryPartyAccount.setVisibility(View.GONE);
                    lblBillSundryParty.setVisibility(View.GONE);
                    return;
                }

                if (!sundry.B9 && sundry.B11) //Sale Account
                {
                    ddlBillSundrySaleAccount.setVisibility(View.VISIBLE);
                    lblBillSundrySaleAccount.setVisibility(View.VISIBLE);
                    // Both account dropdowns are filled by the same loader, so whichever is
                    // visible lists the same accounts.
                    loadBillSundryParty(cache.getUserId(), company.SID);
                } else {
                    ddlBillSundrySaleAccount.setVisibility(View.GONE);
                    lblBillSundrySaleAccount.setVisibility(View.GONE);
                }
                if (!sundry.B9 && sundry.B12) //Party Account
                {
                    ddlBillSundryPartyAccount.setVisibility(View.VISIBLE);
                    lblBillSundryParty.setVisibility(View.VISIBLE);
                    loadBillSundryParty(cache.getUserId(), company.SID);
                } else {
                    ddlBillSundryPartyAccount.setVisibility(View.GONE);
                    lblBillSundryParty.setVisibility(View.GONE);
                }

                if (company.TaxApplicable)
                {
                    EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType.getSelectedItem();
                    // With tax applicable but no sale type chosen, the percent and amount keep
                    // their previous values.
                    if (saleType == null) return;

                    if (sundry.I2 == 0) //Fixed amount
                    {
                        txtTaxPercent.setText("0.0");
                        txtTaxPercent.setEnabled(false);
                        txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, sundry.D2));
                    } else {
                        txtTaxPercent.setEnabled(true);
                        if (sundry.D2 > 0)
                        {
                            // Setting the percent fires the percent watcher, which turns it into
                            // an amount.
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, sundry.D2));
                        }
                        if (sundry.I5 == 51)
                        {
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, saleType.D4));
                        }
                        if (sundry.I5 == 52 || sundry.I5 == 53 ||
                                sundry.I5 == 1)
                        {
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, saleType.D1));
                        }
                    }
                } else //TaxApplicable is NO
                {
                    // Companies without tax get zero percent and amount whatever sundry is chosen.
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
     * Works back from a typed sundry amount to its percent or per-unit rate. The base is chosen by
     * the sundry's I3 exactly as in the percent watcher, and the percent is 100 × amount / base;
     * base 1000 and amount 50 give 5. For I2 of 2 or 3 the rate is the amount over the summed
     * quantity or alternate quantity, so 36 over 12 units gives 3.
     */
    TextWatcher txtTaxAmountTextChangedListener = new TextWatcher()
    {
        @Override
        public void afterTextChanged(Editable s) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            try
            {
                // Detaching the percent watcher stops the percent written here from recomputing
                // the amount being typed.
                txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);

                EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company == null) company = companyInfo;

                // itemTotal is the label set from adjustItemTotal; when it is empty the percent is
                // left untouched.
                String strTotal = itemTotal.getText().toString();
                if (s.toString().isEmpty())
                {
                    txtTaxPercent.setText("0.00");
                } else if (!strTotal.isEmpty())
                {
                    double total = Utility.parseDouble(strTotal);

                    if (sundry != null)
                    {
                        if (sundry.I2 == 1) //Percentage
                        {
                            switch (sundry.I3) //Argument Type
                            {
                                case 0: //Rate
                                    double itemRateTotal = 0;
                                    for (EMobileItem item : itemInfo)
                                    {
                                        //Rate on item basic amount. If D1 is 0 then complete amount, else calculate percentage
                                        itemRateTotal = itemRateTotal + (sundry.D1 == 0 ? item.Price * item.Quantity :
                                                (item.Price * item.Quantity / 100) * sundry.D1);
                                    }
                                    total = itemRateTotal;
                                    break;
                                case 1: //MRP
                                    double itemMRPTotal = 0;
                                    for (EMobileItem item : itemInfo)
                                    {
                                        itemMRPTotal = itemMRPTotal + (sundry.D1 == 0 ? item.MRPPrice * item.Quantity :
                                                (item.MRPPrice * item.Quantity / 100) * sundry.D1);
                                    }
                                    total = itemMRPTotal;
                                    break;
                                case 2: //Amount
                                    total = sundry.D1 == 0 ? total : (total / 100) * sundry.D1; //Calculate percentage
                                    break;
                                case 4: //Last Sundry
                                    // Uses the last row already in taxInfo, which for a new sundry
                                    // is the row directly above it in the list.
                                    if (taxInfo.size() > 0) //Previous tax in grid
                                    {
                                        EMobileVoucherTax prevTax = taxInfo.get(taxInfo.size() - 1);
                                        total = sundry.D1 == 0 ? prevTax.Amount : (prevTax.Amount / 100) * sundry.D1;
                                    } else total = 0;
                                    break;
                                case 6: //Taxable amount
                                    // getTaxableAmount adds signed sundry amounts to the items'
                                    // price × quantity.
                                    total = getTaxableAmount();
                                    total = sundry.D1 == 0 ? total : (total / 100) * sundry.D1;
                                    break;
                                case 8:
                                    total = sundry.D1 == 0 ? total : (total / 100) * sundry.D1;
                                    break;
                                default:
                                    // Any other I3 gives a base of zero.
                                    total = 0;
                            }

                            double localTaxAmount = Utility.parseDouble(txtTaxAmount.getText().toString());
                            double percentage = 100 * localTaxAmount / total;
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, percentage));
                        } else if (sundry.I2 == 2) //Unit
                        {
                            double qty = 0;
                            for (EMobileItem item : itemInfo)
                            {
                                qty = qty + item.Quantity;
                            }
                            // For I2 of 2 the typed amount is spread over the summed main quantity
                            // of all items.
                            double localTaxAmount = Utility.parseDouble(txtTaxAmount.getText().toString());
                            double perValue = localTaxAmount / qty;
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, perValue));
                        } else if (sundry.I2 == 3) //Alt Unit
                        {
                            double qty = 0;
                            for (EMobileItem item : itemInfo)
                            {
                                qty = qty + item.AltQuantity;
                            }
                            double localTaxAmount = Utility.parseDouble(txtTaxAmount.getText().toString());
                            double perValue = localTaxAmount / qty;
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, perValue));
                        }
                    }
                }
                txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Turns a typed percent or per-unit rate into the sundry amount. The base follows I3: 0 sums
     * price × quantity, 1 sums MRP × quantity, 2 and 8 take the item total label, 4 the last row's
     * amount and 6 the taxable amount, and a non-zero D1 first cuts the base to D1 percent of
     * itself. Example: item total 1000, D1 60 and 5 percent give base 600 and amount 30.
     */
    TextWatcher txtTaxPercentTextChangedListener = new TextWatcher()
    {
        @Override
        public void afterTextChanged(Editable s) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            try
            {
                // Detaching the amount watcher stops the amount written here from recomputing the
                // percent being typed.
                txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

                EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company == null) company = companyInfo;

                String strTotal = itemTotal.getText().toString();
                if (s.toString().isEmpty())
                {
                    txtTaxAmount.setText("0.00");
                } else if (!strTotal.isEmpty())
                {
                    double total = Utility.parseDouble(strTotal);

                    if (sundry != null)
                    {
                        if (sundry.I2 == 1) //Percentage
                        {
                            switch (sundry.I3) //Argument Type
                            {
                                case 0: //Rate
                                    double itemRateTotal = 0;
                                    for (EMobileItem item : itemInfo)
                                    {
                                        itemRateTotal += (sundry.D1 == 0 ? item.Price * item.Quantity :
                                                (item.Price * item.Quantity / 100) * sundry.D1);
                                    }
                                    total = itemRateTotal;
                                    break;
                                case 1: //MRP
                                    double itemMRPTotal = 0;
                                    for (EMobileItem item : itemInfo)
                                    {
                                        itemMRPTotal = itemMRPTotal + (sundry.D1 == 0 ? item.MRPPrice * item.Quantity :
                                                (item.MRPPrice * item.Quantity / 100) * sundry.D1);
                                    }
                                    total = itemMRPTotal;
                                    break;
                                case 2: //Amount
                                    total = sundry.D1 == 0 ? total : (total / 100) * sundry.D1; //Calculate percentage
                                    break;
                                case 4: //Last Sundry
                                    if (taxInfo.size() > 0) //Previous tax in grid
                                    {
                                        EMobileVoucherTax prevTax = taxInfo.get(taxInfo.size() - 1);
                                        total = sundry.D1 == 0 ? prevTax.Amount : (prevTax.Amount / 100) * sundry.D1;
                                    } else total = 0;
                                    break;
                                case 6: //Taxable amount
                                    total = getTaxableAmount();
                                    total = sundry.D1 == 0 ? total : (total / 100) * sundry.D1;
                                    break;
                                case 8:
                                    total = sundry.D1 == 0 ? total : (total / 100) * sundry.D1;
                                    break;
                                default:
                                    total = 0;
                            }

                            double localTaxPercentage = Utility.parseDouble(txtTaxPercent.getText().toString());
                            // The amount is base / 100 × percent; with D1 0 an item total of 1000
                            // and 5 percent give 50.
                            double taxAmount = (total / 100) * localTaxPercentage;
                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
                        } else if (sundry.I2 == 2) //Unit
                        {
                            double qty = 0;
                            for (EMobileItem item : itemInfo)
                            {
                                qty += item.Quantity;
                            }
                            double localTaxPercentage = Utility.parseDouble(txtTaxPercent.getText().toString());
                            // For per-unit sundries the amount is the summed quantity times the
                            // rate, e.g. 12 × 3 = 36.
                            double taxAmount = qty * localTaxPercentage;
                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
                        } else if (sundry.I2 == 3) //Alt Unit
                        {
                            double qty = 0;
                            for (EMobileItem item : itemInfo)
                            {
                                qty += item.AltQuantity;
                            }
                            double localTaxPercentage = Utility.parseDouble(txtTaxPercent.getText().toString());
                            double taxAmount = qty * localTaxPercentage;
                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
                        }
                    }
                }
                txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Sundries can be added only once the voucher has at least one item, since each sundry base is
     * computed from the items.
     */
    View.OnClickListener btnAddTaxClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                if (itemInfo.size() > 0)
                {
                    openTaxPopup();
                } else showMessageBox("Item is required.");
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };


    /**
     * Builds the tabs, binds the header and list controls and then loads the voucher; loadData has
     * to run after the bindings, because initializeVoucher and loadCompanies write into these
     * controls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_edit_sale_voucher_screen, true);
            super.loadAds(findViewById(R.id.adContainer), R.string.edit_sale_voucher_ad_unit_id, AdSize.SMART_BANNER);

            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(this);
            tabHost.setup();

            TabHost.TabSpec headerSpec = tabHost.newTabSpec("Header");
            headerSpec.setIndicator("Header");
            headerSpec.setContent(R.id.header_tab);

            TabHost.TabSpec itemSpec = tabHost.newTabSpec("Item");
            itemSpec.setIndicator("Item");
            itemSpec.setContent(R.id.item_tab);

            TabHost.TabSpec taxSpec = tabHost.newTabSpec("Sundries");
            taxSpec.setIndicator("Sundries");
            taxSpec.setContent(R.id.tax_tab);

            TabHost.TabSpec signatureSpec = tabHost.newTabSpec("Signature");
            signatureSpec.setIndicator("Signature");
            signatureSpec.setContent(R.id.signature_tab);

            tabHost.addTab(headerSpec);
            tabHost.addTab(itemSpec);
            tabHost.addTab(taxSpec);
            // signature tab is shown only when signature entry is enforced for the user
            if (userPermissions.hasEnforceSignatureEntryPermission(cache.getUserId()))
                tabHost.addTab(signatureSpec);

            dtpDate = (DateTimePickerEx) findViewById(R.id.dtpDate);
            txtNumber = (EditTextEx) findViewById(R.id.txtNumber);
            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            // Only the company and party dropdowns get listeners here; item, unit and sundry
            // dropdowns are wired each time their popup is inflated.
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
            chkIgnoreSignature = (CheckBox) findViewById(R.id.chkIgnoreSignature);
            chkIgnoreSignature.setOnCheckedChangeListener(chkIgnoreSignCheckedListener);
            lblClearSignature = (TextView) findViewById(R.id.lblClearSignature);
            lblClearSignature.setOnClickListener(lblClearSignClickListener);
            svSignature = (SignatureView) findViewById(R.id.svSignature);
            lblCount = (TextView) findViewById(R.id.lblCount);
            lblGrandTotal = (TextView) findViewById(R.id.lblGrandTotal);

            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Order matters: the business object must exist before initializeVoucher reads and locks the
     * voucher, and voucherInfo must be loaded before loadCompanies can select its company. The
     * company dropdown starts disabled, and adjustItemTotal or adjustItemSerialNumberAndTotal
     * re-enable it only when no items remain; preserveHeader then fills the totals.
     */
    private void loadData() throws Exception {
        bal = new MobileSaleVoucher(this);
        initializeVoucher();
        loadCompanies(cache.getUserId());
        ddlCompany.setEnabled(false);
        preserveHeader();
    }

    @Override
    public void onTabChanged(String tabId) {
        try {
            // keep the header values when leaving the header tab
            if (tabHost.getCurrentTab() != 0)
                preserveHeader();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Opens a company business object for one lookup and releases it in finally, even when the
     * lookup throws; the list loaders below follow the same pattern.
     */
    private EMobileCompanyFull getCompany(long companyId) throws Exception {
        EMobileCompanyFull company;
        MobileCompanyFull bal = null;
        try {
            bal = new MobileCompanyFull(this);
            company = bal.getCompany(cache.getUserId(), companyId);
        } finally {
            if (bal != null)
                bal.destroy();
        }
        return company;
    }

    /**
     * Puts a placeholder at index 0, as every dropdown loader here does, so a code or SID of 0
     * means nothing chosen and the validators reject it. The voucher's stored company is then
     * selected when it is in the list.
     */
    private void loadCompanies(long userId) throws Exception {
        List<EMobileCompanyFull> companies;
        MobileCompanyFull bal = null;
        try {
            bal = new MobileCompanyFull(this);
            companies = bal.listCompany(userId);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        // A null result becomes an empty list so the placeholder can still be added.
        if (companies == null)
            companies = new ArrayList<EMobileCompanyFull>();

        EMobileCompanyFull defaultCompanyInfo = getDefaultCompanyDataObject();
        companies.add(0, defaultCompanyInfo);

        ArrayAdapterEx<EMobileCompanyFull> companyAdapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, companies, null);
        ddlCompany.setAdapter(companyAdapter, companies);
        int pos = super.getCompanyPosition(companies, voucherInfo.CompanyID);
        if (pos >= 0)
            ddlCompany.setSelectedItem(pos);
    }

    /**
     * Lists the series for the voucher's Type and reselects voucherInfo.SeriesCode when present.
     */
    private void loadSeries(long userId, long companyId) throws Exception {
        List<EMobileMasterFull> seriesList;
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            seriesList = bal.listSeries(userId, companyId, voucherInfo.Type);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (seriesList == null)
            seriesList = new ArrayList<EMobileMasterFull>();

        EMobileMasterFull defaultMasterInfo = getDefaultMasterDataObject();
        seriesList.add(0, defaultMasterInfo);

        ArrayAdapterEx<EMobileMasterFull> seriesAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, seriesList, null);
        ddlSeries.setAdapter(seriesAdapter, seriesList);
        int pos = super.getMasterPosition(seriesList, voucherInfo.SeriesCode);
        if (pos >= 0)
            ddlSeries.setSelectedItem(pos);
    }

    /**
     * Only the sign of the second argument matters: positive shows the stored date string,
     * anything else clears the picker. The company handler passes the company SID there.
     */
    private void loadDate(long companyId, long voucherId) throws Exception {
        if (voucherId > 0)
            dtpDate.setDateString(voucherInfo.DateString);
        else
            dtpDate.setText("");
    }

    /**
     * Same rule as loadDate for the voucher number.
     */
    private void loadNumber(long companyId, long voucherId) throws Exception {
        if (voucherId > 0)
            txtNumber.setText(voucherInfo.Number);
        else
            txtNumber.setText("");
    }

    /**
     * Lists the party accounts and reselects the voucher's PartyCode when present; the party click
     * handler then shows its outstanding balance.
     */
    private void loadParties(long userId, long companyId) throws Exception {
        List<EMobileMasterFull> parties;
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            parties = bal.listPartyAccounts(userId, companyId);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (parties == null)
            parties = new ArrayList<EMobileMasterFull>();

        EMobileMasterFull defaultMasterInfo = getDefaultMasterDataObject();
        parties.add(0, defaultMasterInfo);

        ArrayAdapterEx<EMobileMasterFull> partyAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, parties, "Alias");
        ddlParty.setAdapter(partyAdapter, parties);
        int pos = super.getMasterPosition(parties, voucherInfo.PartyCode);
        if (pos >= 0)
            ddlParty.setSelectedItem(pos);
    }

    /**
     * Lists sale types and reselects the voucher's SaleTypeCode; preserveHeader reads
     * TaxationType, RegionType and the sale account from the selected one.
     */
    private void loadSaleTypes(long userId, long companyId) throws Exception {
        List<EMobileMasterFull> saleTypes;
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            saleTypes = bal.listSaleTypes(userId, companyId);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (saleTypes == null)
            saleTypes = new ArrayList<EMobileMasterFull>();

        EMobileMasterFull defaultMasterInfo = getDefaultMasterDataObject();
        saleTypes.add(0, defaultMasterInfo);

        ArrayAdapterEx<EMobileMasterFull> typeAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, saleTypes, null);
        ddlSaleType.setAdapter(typeAdapter, saleTypes);
        int pos = super.getMasterPosition(saleTypes, voucherInfo.SaleTypeCode);
        if (pos >= 0)
            ddlSaleType.setSelectedItem(pos);
    }

    /**
     * Lists godowns and reselects the voucher's GodownCode; the godown panel is visible only for
     * companies with MultiGodown.
     */
    private void loadGodowns(long userId, long companyId) throws Exception {
        List<EMobileMasterFull> godowns;
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            godowns = bal.listGodowns(userId, companyId);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (godowns == null)
            godowns = new ArrayList<EMobileMasterFull>();

        EMobileMasterFull defaultMasterInfo = getDefaultMasterDataObject();
        godowns.add(0, defaultMasterInfo);

        ArrayAdapterEx<EMobileMasterFull> godownAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, godowns, null);
        ddlGodown.setAdapter(godownAdapter, godowns);
        int pos = super.getMasterPosition(godowns, voucherInfo.GodownCode);
        if (pos >= 0)
            ddlGodown.setSelectedItem(pos);
    }

    /**
     * The placeholder is labelled All when a company is given, so leaving it selected lists every
     * item; index 0 is selected after loading.
     */
    private void loadItemGroups(long userId, long companyId) throws Exception {
        List<EMobileMasterFull> groups;
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            groups = bal.listItemGroups(userId, companyId);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (groups == null)
            groups = new ArrayList<EMobileMasterFull>();

        EMobileMasterFull defaultMasterInfo = getDefaultMasterDataObject();
        defaultMasterInfo.Name = companyId > 0 ? "All" : "";
        groups.add(0, defaultMasterInfo);

        ArrayAdapterEx<EMobileMasterFull> groupAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, groups, "Alias");
        ddlItemGroup.setAdapter(groupAdapter, groups);
        if (groups.size() > 0)
            ddlItemGroup.setSelectedItem(0);
    }

    /**
     * Filters by the selected group when its code is above zero, otherwise lists every item of the
     * company.
     */
    private void loadItems(long userId, long companyId) throws Exception {
        List<EMobileMasterFull> items;
        MobileMasterFull bal = null;
        try {
            EMobileMasterFull selectedGroupInfo = (EMobileMasterFull) ddlItemGroup.getSelectedItem();
            bal = new MobileMasterFull(this);
            if (selectedGroupInfo != null && selectedGroupInfo.Code > 0)
                items = bal.listItems(userId, companyId, selectedGroupInfo.Code);
            else
                items = bal.listItems(userId, companyId);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (items == null)
            items = new ArrayList<EMobileMasterFull>();

        EMobileMasterFull defaultMasterInfo = getDefaultMasterDataObject();
        items.add(0, defaultMasterInfo);

        ArrayAdapterEx<EMobileMasterFull> itemAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, items, "Alias");
        ddlItem.setAdapter(itemAdapter, items);
        // auto-select when there is exactly one real item
        if (items.size() == 2)
            ddlItem.setSelectedItem(1);
    }

    /**
     * Unit positions after the placeholder are relied on elsewhere: the unit click handler and
     * preserveItem read position 1 as the base unit and positions 2 and 3 as the others. The base
     * unit is preselected unless the user has the stop-unit-defaulting permission or only the
     * placeholder is listed.
     */
    private void loadUnits(long userId, long companyId, long itemId, boolean ignoreDefaulting) throws Exception {
        List<EMobileMasterFull> list;
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            list = bal.listUnits(userId, companyId, itemId, ignoreDefaulting);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (list == null)
            list = new ArrayList<EMobileMasterFull>();

        EMobileMasterFull defaultMasterInfo = getDefaultMasterDataObject();
        list.add(0, defaultMasterInfo);

        ArrayAdapterEx<EMobileMasterFull> unitAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, list, null);
        ddlUnit.setAdapter(unitAdapter, list);

        if (userPermissions.hasStopUnitDefaultingPermission(cache.getUserId()))
            return;

        if (ddlUnit.getCount() > 1)
            ddlUnit.setSelectedItem(1);
    }

    /**
     * Asks the parameter store whether parameters exist for the given third argument; the item
     * handler passes the item's Group there.
     */
    private boolean isParameterExists(long userId, long companyId, long voucherId) throws Exception {
        boolean isRequired;
        MobileParameter bal = null;
        try {
            bal = new MobileParameter(this);
            isRequired = bal.isParameterExists(userId, companyId, voucherId);
        } finally {
            if (bal != null)
                bal.destroy();
        }
        return isRequired;
    }

    /**
     * Returns the parameter definitions, possibly null, for the third argument; the parameter link
     * passes the item's Group.
     */
    private List<EMobileParameter> loadParameters(long userId, long companyId, long voucherId) throws Exception {
        List<EMobileParameter> list;
        MobileParameter bal = null;
        try {
            bal = new MobileParameter(this);
            list = bal.listParameter(userId, companyId, voucherId);
        } finally {
            if (bal != null)
                bal.destroy();
        }
        return list;
    }

	//region Header
	//endregion

	//region Items
	//endregion

	//region Tax
	//endregion

	private void loadBillSundry(long companySid, long voucherType) throws Exception {
		// Lists the bill sundries with a placeholder first and preselects the only real sundry
		// when there is exactly one.
		MobileMasterFull bll = null;
		List<EMobileMasterFull> billSundry;

		try {
			bll = new MobileMasterFull(this);

			billSundry = bll.listBillSundry(companySid, voucherType);
		} finally {
			if (bll != null)
				bll.destroy();
		}

		if (billSundry == null)
			billSundry = new ArrayList<>();

		billSundry.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, billSundry, "Alias");
		ddlBillSundry.setAdapter(adapter, billSundry);

		if (billSundry.size() == 2)
			ddlBillSundry.setSelectedItem(1);
	}

	/**
	 * Fills both the sale account and the party account dropdowns from one listNonPartyAccounts
	 * result and one shared adapter; with exactly one real account both are preselected.
	 */
	private void loadBillSundryParty(long companySid, long voucherType) throws Exception {
		MobileMasterFull bll = null;
		List<EMobileMasterFull> funds;

		try {
			bll = new MobileMasterFull(this);

			funds = bll.listNonPartyAccounts(companySid, voucherType);
		} finally {
			if (bll != null)
				bll.destroy();
		}

		if (funds == null)
			funds = new ArrayList<>();

		funds.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, funds, "Alias");
		ddlBillSundrySaleAccount.setAdapter(adapter, funds);
		ddlBillSundryPartyAccount.setAdapter(adapter, funds);

		if (funds.size() == 2) {
			ddlBillSundrySaleAccount.setSelectedItem(1);
			ddlBillSundryPartyAccount.setSelectedItem(1);
		}
	}

	/**
	 * Copies the header tab into voucherInfo, stores the chosen company, series, sale type and
	 * godown as preferences, and refreshes every total. Nothing happens until a company is
	 * selected. Sale type and godown are kept only for companies that use tax or several godowns;
	 * otherwise their codes are zeroed.
	 */
	private void preserveHeader() throws ParseException {
		EMobileCompanyFull selectedCompany = (EMobileCompanyFull)ddlCompany.getSelectedItem();
		if (selectedCompany == null)
			return;

		voucherInfo.CompanyID = selectedCompany.SID;
		voucherInfo.CompanyName = selectedCompany.Name;
		voucherInfo.CompanyPrintName = selectedCompany.Print;
		super.setPreference("SaleVoucherCompany", String.valueOf(selectedCompany.SID));

		EMobileMasterFull selectedSeries = (EMobileMasterFull)ddlSeries.getSelectedItem();
		if (selectedSeries != null) {
			voucherInfo.SeriesCode = selectedSeries.Code;

			super.setPreference(selectedCompany.SID, "SaleVoucherSeries", String.valueOf(selectedSeries.Code));
		} else
			voucherInfo.SeriesCode =0;

		voucherInfo.DateString = dtpDate.getDateString();
		voucherInfo.Number = txtNumber.getText().toString();

		EMobileMasterFull selectedParty = (EMobileMasterFull)ddlParty.getSelectedItem();
		if (selectedParty != null) {
			voucherInfo.PartyCode = selectedParty.Code;
			voucherInfo.PartyName = selectedParty.Name;
			voucherInfo.PartyStateCode = selectedParty.PL1;
			voucherInfo.PartyPrintName = selectedParty.Print;
		} else {
			voucherInfo.PartyCode = 0;
			voucherInfo.PartyName = "";
			voucherInfo.PartyPrintName = "";
		}

		EMobileMasterFull selectedSaleType = (EMobileMasterFull)ddlSaleType.getSelectedItem();
		if (selectedSaleType != null && selectedCompany.TaxApplicable) {
			voucherInfo.SaleTypeCode = selectedSaleType.Code;
			// TaxationType is 1 when the sale type's B3 is set, and RegionType is 1 whenever its
			// I1 is not 0.
			voucherInfo.TaxationType = selectedSaleType.B3 ? (byte)1 : (byte) 0;
			voucherInfo.RegionType = selectedSaleType.I1 == 0 ? (byte) 0 : (byte) 1;
			voucherInfo.SaleAccountCode = selectedSaleType.CM1;

			super.setPreference(selectedCompany.SID, "SaleVoucherSaleType", String.valueOf(selectedSaleType.Code));
		} else
			voucherInfo.SaleTypeCode = 0;

		EMobileMasterFull selectedGodown = (EMobileMasterFull)ddlGodown.getSelectedItem();
		if(selectedGodown != null && selectedCompany.MultiGodown) {
			voucherInfo.GodownCode = selectedGodown.Code;

			super.setPreference(selectedCompany.SID, "SaleVoucherGodown", String.valueOf(selectedGodown.Code));
		} else
			voucherInfo.GodownCode = 0;

		// SaleAmount sums the item amounts before tax, while the itemTotal label below sums
		// AmountWithTax; items of 100 and 200 carrying 18 and 36 of GST give SaleAmount 300 and a
		// label of 354.
		voucherInfo.SaleAmount = 0;

		for(EMobileItem item : itemInfo)
			voucherInfo.SaleAmount += item.Amount;

		voucherInfo.Narration = txtNarration.getText().toString();

		itemTotal.setText(Utility.roundOffDecimals(selectedCompany.CountryCode, amountDecimals, adjustItemTotal()));
		taxTotal.setText(Utility.roundOffDecimals(selectedCompany.CountryCode, amountDecimals, adjustTaxTotal()));

		// adjustItemSerialNumberAndTotal writes lblGrandTotal from item amounts alone, so
		// adjustGrandTotal must follow to add the sundries.
		adjustItemSerialNumberAndTotal();
		adjustGrandTotal();
	}

	/**
	 * Builds or updates one EMobileItem from the item popup. A ddlItem tag holding an EMobileItem
	 * marks an edit of that row; otherwise a new row is appended with the next serial number. The
	 * selected unit decides what the user typed: the base unit gives Quantity and Price, the unit
	 * matching CM2 gives AltQuantity and AltPrice, anything else is a package giving PkgQuantity
	 * and PkgPrice, and the rest is derived through the conversion factors.
	 */
	private boolean preserveItem() throws ParseException {
		if (!validateItem())
			return false;

		EMobileMasterFull selectedItem = (EMobileMasterFull)ddlItem.getSelectedItem();
		if (selectedItem == null)
			return false;

		boolean isUpdate = (ddlItem.getTag() != null && ddlItem.getTag() instanceof EMobileItem);
		EMobileItem item;

		if (isUpdate) {
			// Update.
			int index = itemInfo.indexOf(ddlItem.getTag());
			// The tagged row is looked up in itemInfo, so edits change the existing object in
			// place.
			item = itemInfo.get(index);
		} else {
			// Insert.
			item = new EMobileItem();
			item.SerialNo = itemInfo.size() + 1;
			item.Code = selectedItem.Code;
			item.ItemName = selectedItem.Name;
			item.ItemPrintName = selectedItem.Print;
			// Conversion factors are copied from the item master only for new rows; an edited row
			// keeps the factors it was created with.
			item.ConversionFactor = selectedItem.D1;
			item.PkgConversionFactor = selectedItem.D24;
		}

		EMobileMasterFull selectedUnit = (EMobileMasterFull)ddlUnit.getSelectedItem();

		// Base unit: with a further unit at position 2, AltQuantity = Quantity × ConversionFactor
		// and AltPrice = Price / ConversionFactor, so factor 12, quantity 2 and price 120 give 24
		// and 10. Without one, both alternate figures equal the base ones.
		if (selectedUnit.Code == selectedItem.CM1) {
			// Base Unit
			boolean hasAltUnit = (ddlUnit.getCount() > 2);

			item.Unit = selectedUnit.Code;
			item.UnitName = selectedUnit.Name;

			if (hasAltUnit) {
				EMobileMasterFull adjUnit = (EMobileMasterFull)ddlUnit.getItem(2);
				item.AltUnit = adjUnit.Code;
				item.AltUnitName = adjUnit.Name;
			}
			else {
				item.AltUnit = item.Unit;
				item.AltUnitName = item.UnitName;
			}

			item.UnitType = 0;
			item.Quantity = Utility.parseDouble(txtQuantity.getText().toString());
			item.AltQuantity = (!hasAltUnit) ? item.Quantity : item.Quantity * item.ConversionFactor;
			// ListPrice keeps the price before discount and Price the effective price after it.
			item.ListPrice = Utility.parseDouble(txtPrice.getText().toString());
			item.Price = Utility.parseDouble(txtEffectivePrice.getText().toString());
			item.AltPrice = (!hasAltUnit) ? item.Price : item.Price / item.ConversionFactor;

			if (lblParameter.getTag() != null) {
				List<EMobileItemParameter> parameters = (List<EMobileItemParameter>)lblParameter.getTag();

				// Each parameter row is priced like the item, and its Amount is its own quantity
				// times the item's price.
				for (EMobileItemParameter size : parameters) {
					size.ConversionFactor = item.ConversionFactor;
					size.Quantity = size.QuantityEntered;
					size.AltQuantity = (!hasAltUnit) ? size.Quantity : size.Quantity * size.ConversionFactor;
					size.Price = item.Price;
					size.AltPrice = (!hasAltUnit) ? size.Price : size.Price / size.ConversionFactor;
					size.Amount = size.Quantity * size.Price;
				}

				item.Parameters = parameters;
			}

		} else if (selectedUnit.Code == selectedItem.CM2) {
			// Alt Unit
			EMobileMasterFull baseUnit = (EMobileMasterFull)ddlUnit.getItem(1);

			item.AltUnit = selectedUnit.Code;
			item.AltUnitName = selectedUnit.Name;

			item.Unit = baseUnit.Code;
			item.UnitName = baseUnit.Name;

			// Alternate unit: the typed quantity and effective price are in that unit, so Quantity
			// = AltQuantity / ConversionFactor and Price = AltPrice × ConversionFactor; factor 12
			// with 24 typed at 10 each gives 2 at 120.
			item.UnitType = 1;
			item.AltQuantity = Utility.parseDouble(txtQuantity.getText().toString());
			item.Quantity = item.AltQuantity / item.ConversionFactor;
			item.AltPrice = Utility.parseDouble(txtEffectivePrice.getText().toString());
			item.Price = item.AltPrice * item.ConversionFactor;
			item.ListPrice = Utility.parseDouble(txtPrice.getText().toString());

			if (lblParameter.getTag() != null) {
				List<EMobileItemParameter> parameters = (List<EMobileItemParameter>)lblParameter.getTag();

				for (EMobileItemParameter size : parameters) {
					size.ConversionFactor = item.ConversionFactor;
					size.AltQuantity = size.QuantityEntered;
					size.Quantity = size.AltQuantity / size.ConversionFactor;
					size.AltPrice = item.AltPrice;
					size.Price = size.AltPrice * size.ConversionFactor;
					size.Amount = size.Quantity * size.Price;
				}

				item.Parameters = parameters;
			}
		} else {
			// Package
			EMobileMasterFull baseUnit = (EMobileMasterFull)ddlUnit.getItem(1);
			boolean hasAltUnit = (ddlUnit.getCount() > 2);
			EMobileMasterFull packageUnit;

			// Package: Quantity = PkgQuantity × PkgConversionFactor and Price = PkgPrice /
			// PkgConversionFactor, so 3 packages of 10 at 500 give 30 at 50.
			item.PkgQuantity = Utility.parseDouble(txtQuantity.getText().toString());
			item.Quantity = item.PkgQuantity * item.PkgConversionFactor;

			// With an alternate unit the package sits at position 3 and the alternate at 2;
			// without one the package sits at position 2.
			if (hasAltUnit) {
				item.AltQuantity = item.Quantity * item.ConversionFactor;
				item.AltUnitName = ((EMobileMasterFull)ddlUnit.getItem(2)).Name;

				packageUnit = (EMobileMasterFull)ddlUnit.getItem(3);
			} else {
				item.AltQuantity = item.Quantity;
				packageUnit = (EMobileMasterFull)ddlUnit.getItem(2);
			}

			item.Unit = selectedItem.CM1;
			item.UnitName = baseUnit.Name;

			item.AltUnit = selectedItem.CM2;

			item.PkgUnit = selectedItem.CM10;
			item.PkgUnitName = packageUnit.Name;
			item.PkgPrice = Utility.parseDouble(txtEffectivePrice.getText().toString());
			item.Price = item.PkgPrice / item.PkgConversionFactor;
			item.ListPrice = Utility.parseDouble(txtPrice.getText().toString());
			item.AltPrice = (!hasAltUnit) ? item.Price : item.Price / item.ConversionFactor;
			item.UnitType = 2;

			if (lblParameter.getTag() != null) {
				List<EMobileItemParameter> parameters = (List<EMobileItemParameter>)lblParameter.getTag();

				for (EMobileItemParameter size : parameters) {
					// Package parameter rows use PkgConversionFactor and the package price, so
					// their quantities stay in packages.
					size.ConversionFactor = item.PkgConversionFactor;
					size.Quantity = size.QuantityEntered;
					size.AltQuantity = (!hasAltUnit) ? size.Quantity : size.Quantity * size.ConversionFactor;
					size.Price = item.PkgPrice;
					size.AltPrice = (!hasAltUnit) ? size.Price : size.Price / size.ConversionFactor;
					size.Amount = size.Quantity * size.Price;
				}

				item.Parameters = parameters;
			}
		}

		// A missing tax tag stores an empty EMobileItemTax, so account and print code that reads
		// item.Tax finds an object.
		if (lblTaxDetail.getTag() != null)
			item.Tax = (EMobileItemTax)lblTaxDetail.getTag();
		else
			item.Tax = new EMobileItemTax();

		// The line's own amounts and discounts are read from the popup for inserts and edits
		// alike.
		item.Amount = Utility.parseDouble(txtAmount.getText().toString());
		item.AmountWithTax = Utility.parseDouble(txtAmountWithTax.getText().toString());
		item.Description1 = txtDescription1.getText().toString();
		item.HsnCode = selectedItem.HsnCode;
		item.DiscountValue = Utility.parseDouble(txtDiscountValue.getText().toString());
		item.DiscountAmount = Utility.parseDouble(txtDiscountAmount.getText().toString());
		// An MRP left blank or zero falls back to the item master's D2.
		item.MRPPrice = Utility.parseDouble(txtMRP.getText().toString());
		if (item.MRPPrice == 0)
			item.MRPPrice = selectedItem.D2;

		// Edited rows are already in itemInfo, so only new rows are added.
		if (!isUpdate)
			itemInfo.add(item);

		// Once an item exists the company can no longer change; the total routines re-enable the
		// dropdown when the list empties.
		ddlCompany.setEnabled(false);
		return true;
	}

	/**
	 * Checks the item popup in order and shows the first failure: item and unit must be real
	 * entries with a code other than 0, quantity above zero, price not empty and, with the
	 * stop-below-min permission, an effective price not below the item's D10.
	 */
	private boolean validateItem() {
		if (ddlItem.getSelectedItem() == null) {
			showMessageBox("Item is required.");
			return false;
		}

		if(((EMobileMasterFull)ddlItem.getSelectedItem()).Code == 0) {
			showMessageBox("Item is required.");
			return false;
		}

		if (ddlUnit.getSelectedItem() == null) {
			showMessageBox("Unit is required.");
			return false;
		}

		if(((EMobileMasterFull)ddlUnit.getSelectedItem()).Code == 0) {
			showMessageBox("Unit is required.");
			return false;
		}

		if (txtQuantity.getText().toString().isEmpty()) {
			showMessageBox("Quantity is required.");
			return false;
		}

		if (Utility.parseDouble(txtQuantity.getText().toString()) <= 0) {
			showMessageBox("Quantity is required.");
			return false;
		}

		if (txtPrice.getText().toString().isEmpty()) {
			showMessageBox("Price is required.");
			return false;
		}

		if ( userPermissions.hasStopBelowMinSalePricePermission(cache.getUserId()) && Utility.parseDouble(txtEffectivePrice.getText().toString()) <
				((EMobileMasterFull)ddlItem.getSelectedItem()).D10) {
			showMessageBox("Price is not allowed below min. sale price.");
			return false;
		}

		return true;
	}

	/**
	 * A real sundry must be chosen; a percent is required unless the sundry's I2 is 0, and an
	 * amount is always required.
	 */
	private boolean validateTax() {
		if (ddlBillSundry.getSelectedItem() == null) {
			showMessageBox("Bill Sundry is required.");
			return false;
		}

		if(((EMobileMasterFull)ddlBillSundry.getSelectedItem()).Code == 0) {
			showMessageBox("Bill Sundry is required.");
			return false;
		}

		if(((EMobileMasterFull)ddlBillSundry.getSelectedItem()).I2 != 0)
			if (txtTaxPercent.getText().toString().isEmpty()) {
				showMessageBox("Tax Percent is required.");
				return false;
			}

		if (txtTaxAmount.getText().toString().isEmpty()) {
			showMessageBox("Bill Sundry Amount are required.");
			return false;
		}


		return true;
	}

	/**
	 * Rebuilds the item adapter over itemInfo and wires multi-select deletion. Formatting uses the
	 * selected company or, when none is selected, the voucher's own company.
	 */
	private void populateItemList() {
		EMobileCompanyFull selectedCompany = (EMobileCompanyFull)ddlCompany.getSelectedItem();
		EMobileCompanyFull activeCompany = (selectedCompany == null) ? companyInfo : selectedCompany;

		adapter = new SaleItemAdapter(EditSaleVoucherActivity.this, lstItems, itemInfo, activeCompany.CountryCode);
		lstItems.setAdapter(adapter);

		lstItems.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		lstItems.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// The title counts checked rows, while the adapter keeps its own selection map,
				// which delete reads.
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
				// Returning false tells the framework that the action menu needed no update.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				try {
					if (item.getItemId() == R.id.delete) {
						selected = adapter.getSelectedIds();

						// Walks selected positions from last to first, so removing a row does not
						// shift the positions still to be removed.
						for (int i = (selected.size() - 1); i >= 0; i--) {
							if (selected.valueAt(i)) {
								EMobileItem iteration = adapter.getItem(selected.keyAt(i));
								adapter.remove(iteration);
							}
						}

						EMobileCompanyFull selectedCompany = (EMobileCompanyFull)ddlCompany.getSelectedItem();
						EMobileCompanyFull activeCompany = (selectedCompany == null) ? companyInfo : selectedCompany;

						// Recalculation order after deleting: the item total label first, because
						// updateSundries reads it, then serial numbers, sundry amounts, the sundry
						// list, the tax total and last the grand total.
						itemTotal.setText(Utility.roundOffDecimals(activeCompany.CountryCode, amountDecimals, adjustItemTotal()));

						adjustItemSerialNumberAndTotal();

						updateSundries();
						populateTaxList();
						taxTotal.setText(Utility.roundOffDecimals(activeCompany.CountryCode, amountDecimals, adjustTaxTotal()));
						adjustGrandTotal();

						showMessageToast("Item(s) deleted successfully.");

						mode.finish();
						return true;
					} else return false;
				} catch (Exception ex) {
					LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());
				}
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Clears the adapter's marks whether or not delete ran.
				adapter.removeSelection();
			}
		});
	}

	/**
	 * Renumbers rows from 1 in list order, sets voucherInfo.Amount and lblGrandTotal to the item
	 * amounts before tax, shows the row count and re-enables the company dropdown when no items
	 * remain. Callers here follow it with adjustGrandTotal, which overwrites both with the figure
	 * including sundries.
	 */
	private void adjustItemSerialNumberAndTotal() {
		double amount = 0, quantity;
		int total = itemInfo.size();

		for (int i = 0; i < total; i++) {
			EMobileItem iteration = itemInfo.get(i);

			// Null entries are skipped but still take up a serial position.
			if (iteration == null)
				continue;

			iteration.SerialNo = i + 1;

			amount += iteration.Amount;
			quantity = iteration.Quantity;
		}

		voucherInfo.Amount = amount;

		EMobileCompanyFull selectedCompany = (EMobileCompanyFull)ddlCompany.getSelectedItem();
		EMobileCompanyFull activeCompany = (selectedCompany == null) ? companyInfo : selectedCompany;

		lblCount.setText(String.valueOf(total));
		lblGrandTotal.setText(Utility.roundOffDecimals(activeCompany.CountryCode, amountDecimals, amount));

		if (total <= 0)
			ddlCompany.setEnabled(true);
	}

    //header controls

    //signature controls

    private void adjustGrandTotal() {
        // Grand total is the itemTotal label plus sundries of TaxNature 1 minus all others, so 354
        // + 20 − 10 = 364. The result goes to voucherInfo.Amount and lblGrandTotal, so the
        // itemTotal label must already be current.
        String itemTotalStr = itemTotal.getText().toString();

        double itemTtl = Utility.parseDouble(itemTotalStr);

        int taxCount = taxInfo.size();
        for (int i = 0; i < taxCount; i++) {
            EMobileVoucherTax tax = taxInfo.get(i);
            if (tax == null) continue;

            try {
                if (tax.TaxNature == 1) {
                    itemTtl += tax.Amount;
                } else {
                    itemTtl -= tax.Amount;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        voucherInfo.Amount = itemTtl;

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (company == null) company = companyInfo;

        String grandTotal = Utility.roundOffDecimals(company.CountryCode, amountDecimals, itemTtl);
        lblGrandTotal.setText(grandTotal);
    }

    /**
     * Sums AmountWithTax over every row, renumbering as it goes, and re-enables the company
     * dropdown when there are no items. Callers write the result into the itemTotal label, which
     * the sundry and grand total code read back.
     */
    private double adjustItemTotal() {
        double amount = 0;
        int itemCount = itemInfo.size();
        for (int i = 0; i < itemCount; i++) {
            EMobileItem item = itemInfo.get(i);
            if (item == null) continue;

            item.SerialNo = i + 1;

            amount += item.AmountWithTax;
        }

        if (itemCount <= 0) {
            ddlCompany.setEnabled(true);
        }

        return amount;
    }

    /**
     * Signed sum of the sundries: TaxNature 1 adds and every other value subtracts, so 20 and a
     * deduction of 10 give 10.
     */
    private double adjustTaxTotal() {
        double amount = 0;
        int taxCount = taxInfo.size();
        for (int i = 0; i < taxCount; i++) {
            EMobileVoucherTax tax = taxInfo.get(i);
            if (tax == null) continue;

            if (tax.TaxNature == 1) {
                amount += tax.Amount;
            } else {
                amount -= tax.Amount;
            }
        }

        return amount;
    }

    /**
     * Rebuilds the account rows. Row 0 is the party (AmountType 2) and row 1 the sale account
     * (AmountType 1); later steps add item GST and sundries to these two positions or append rows.
     * With a tax company whose sale type has B3 set, item GST goes into the sale row when B23 is
     * set, otherwise into separate rows: CGST, SGST and cess when I1 is 0, IGST and cess
     * otherwise.
     */
    private void AddAccountsInfo() {
        accInfo = new ArrayList<EMobileAccount>();

        // This master lookup object serves the sundry loop at the end and is released there.
        MobileMasterFull balMaster = new MobileMasterFull(this);
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        EMobileMasterFull saleType = null;
        if (company.TaxApplicable) {
            saleType = (EMobileMasterFull) ddlSaleType.getSelectedItem();
        }

        //auto add the accounts...
        EMobileAccount accDebit = new EMobileAccount();
        accDebit.Code = voucherInfo.PartyCode;
        accDebit.SerialNo = accInfo.size() + 1;
        // Without a sale type, or when B3 is off, the party is charged SaleAmount. Otherwise it is
        // charged the voucher Amount less the bill sundries, which the tax loop below adds.
        if (saleType == null || !saleType.B3) {
            accDebit.Amount = voucherInfo.SaleAmount;
        } else {
            accDebit.Amount = voucherInfo.Amount - adjustTaxTotal();
        }
        // AmountType 2 marks the party row and 1 the credit rows added below, apart from
        // party-side sundry rows, which also use 2.
        accDebit.AmountType = 2;
        accInfo.add(accDebit);

        EMobileAccount accCredit = new EMobileAccount();
        // The credit account comes from the sale type's account only for tax companies; others
        // post to a fixed account code.
        accCredit.Code = company.TaxApplicable ? voucherInfo.SaleAccountCode : 4L;
        accCredit.SerialNo = accInfo.size() + 1;
        accCredit.Amount = voucherInfo.SaleAmount;
        accCredit.AmountType = 1;
        accInfo.add(accCredit);

        //Auto GST Calculation start
        if (company.TaxApplicable && saleType.B3) {
            //items
            if (saleType.I1 == 0) {
                double cgstAmount = 0;
                double sgstAmount = 0;
                double cessAmount = 0;

                for (EMobileItem item : itemInfo) {
                    cgstAmount += item.Tax.CgstAmount;
                    sgstAmount += item.Tax.SgstAmount;
                    cessAmount += item.Tax.CessAmount;
                }

                // With B23 set, all GST is folded into the sale row instead of getting tax account
                // rows.
                if (saleType.B23) {
                    EMobileAccount accSale = accInfo.get(1);

                    accSale.Amount += (cgstAmount + sgstAmount + cessAmount);
                    accInfo.set(1, accSale);
                } else {
                    EMobileAccount accCgstTax = new EMobileAccount();
                    accCgstTax.Code = saleType.CM4;
                    accCgstTax.SerialNo = accInfo.size() + 1;
                    accCgstTax.Amount = cgstAmount;
                    accCgstTax.AmountType = 1;
                    accInfo.add(accCgstTax);

                    EMobileAccount accSgstTax = new EMobileAccount();
                    accSgstTax.Code = saleType.CM7;
                    accSgstTax.SerialNo = accInfo.size() + 1;
                    accSgstTax.Amount = sgstAmount;
                    accSgstTax.AmountType = 1;
                    accInfo.add(accSgstTax);

                    // A cess row is added only when there is cess to post.
                    if (cessAmount > 0) {
                        EMobileAccount accCessTax = new EMobileAccount();
                        accCessTax.Code = saleType.CM5;
                        accCessTax.SerialNo = accInfo.size() + 1;
                        accCessTax.Amount = cessAmount;
                        accCessTax.AmountType = 1;
                        accInfo.add(accCessTax);
                    }
                }
            } else {
                double igstAmount = 0;
                double cessAmount = 0;

                for (EMobileItem item : this.itemInfo) {
                    igstAmount += item.Tax.IgstAmount;
                    cessAmount += item.Tax.CessAmount;
                }

                if (saleType.B23) {
                    EMobileAccount accSale = this.accInfo.get(1);

                    accSale.Amount += (igstAmount + cessAmount);
                    accInfo.set(1, accSale);
                } else {
                    EMobileAccount accIgstTax = new EMobileAccount();
                    accIgstTax.Code = saleType.CM4;
                    accIgstTax.SerialNo = accInfo.size() + 1;
                    accIgstTax.Amount = igstAmount;
                    accIgstTax.AmountType = 1;
                    accInfo.add(accIgstTax);

                    if (cessAmount > 0) {
                        EMobileAccount accCessTax = new EMobileAccount();
                        accCessTax.Code = saleType.CM5;
                        accCessTax.SerialNo = accInfo.size() + 1;
                        accCessTax.Amount = cessAmount;
                        accCessTax.AmountType = 1;
                        accInfo.add(accCessTax);
                    }
                }
            }
        }
        //Auto GST Calculation end

        //taxes
        for (EMobileVoucherTax tax : taxInfo) {
            // Each sundry is posted with the sign from TaxNature, and sundries whose master has B9
            // set are skipped. Without B11 the amount goes to a new row for master CM1, or into
            // the sale row when CM1 is not above zero; with B11 it goes into the sale row. On the
            // party side it goes to row 0 with B12 or when CM3 is not above zero, else to a new
            // CM3 row.
            double amount = 0;

            if (tax.TaxNature == 1) {
                amount = tax.Amount;
            } else {
                amount = tax.Amount * -1;
            }

            EMobileMasterFull taxMaster = balMaster.getMaster(voucherInfo.UserID, voucherInfo.CompanyID, tax.Code);
            if (taxMaster.B9) //tax calculation
                continue;

            if (!taxMaster.B11) { //adjust sales amount
                if (taxMaster.CM1 <= 0) {
                    EMobileAccount accSale = accInfo.get(1);

                    accSale.Amount += amount;
                    accInfo.set(1, accSale);
                } else {
                    EMobileAccount accOtherC = new EMobileAccount();
                    accOtherC.Code = taxMaster.CM1;
                    accOtherC.SerialNo = accInfo.size() + 1;
                    accOtherC.Amount = amount;
                    accOtherC.AmountType = 1;
                    accInfo.add(accOtherC);
                }
            } else {
                EMobileAccount accSale = accInfo.get(1);

                accSale.Amount += amount;
                accInfo.set(1, accSale);
            }


            if (taxMaster.B12) { //adjust party account
                EMobileAccount accSale = accInfo.get(0);

                accSale.Amount += amount;
                accInfo.set(0, accSale);
            } else {
                if (taxMaster.CM3 <= 0) {
                    EMobileAccount accSale = accInfo.get(0);

                    accSale.Amount += amount;
                    accInfo.set(0, accSale);
                } else {
                    EMobileAccount accOtherP = new EMobileAccount();
                    accOtherP.Code = taxMaster.CM3;
                    accOtherP.SerialNo = accInfo.size() + 1;
                    accOtherP.Amount = amount;
                    accOtherP.AmountType = 2;
                    accInfo.add(accOtherP);
                }
            }
        }
        balMaster.destroy();
    }

    /**
     * Prepares voucherInfo for saving: the header first, since AddAccountsInfo reads PartyCode,
     * SaleAmount and Amount from it, then the accounts, then, on a first-time edit, the signature
     * image, and finally the three lists linked into the voucher.
     */
    private void preserveVoucher(boolean createSignImage) throws Exception {
        preserveHeader();

        //auto add accounts
        AddAccountsInfo();

        //signature image
        if (createSignImage && firstTimeEdit) {
            if (svSignature.isEmpty()) {
                voucherInfo.Signature = "";
            } else {
                // The signature is stored under sign-<MID>.png, and an empty pad stores an empty
                // string.
                String fileName = String.format("sign-%s.png", voucherInfo.MID);
                voucherInfo.Signature = svSignature.getSignature(fileName);
            }
        }

        voucherInfo.Accounts = accInfo;
        voucherInfo.Items = itemInfo;
        voucherInfo.Taxes = taxInfo;
    }

    /**
     * Reads MID and FTE from the intent, loads the voucher and its lists (empty lists for missing
     * ones), builds both list adapters and locks the voucher. Outside a first-time edit the stored
     * signature is shown read-only; status 2 also disables the header and signature tabs.
     */
    private void initializeVoucher() throws Exception {
        // MID arrives as a string extra; a missing or non-numeric value throws, and onCreate shows
        // the error.
        long mid = Long.parseLong(getIntent().getStringExtra("MID"));
        // Boolean.parseBoolean gives false for a missing extra, so only the text true, in any
        // letter case, starts a first-time edit.
        firstTimeEdit = Boolean.parseBoolean(getIntent().getStringExtra("FTE"));

        //logic to fetch and populate the voucher information in their respective controls/container
        voucherInfo = bal.getVoucher(cache.getUserId(), mid, true);
        if (voucherInfo == null) {
            voucherInfo = new EMobileSalesVoucher();
        }

        itemInfo = voucherInfo.Items;
        accInfo = voucherInfo.Accounts;
        if (accInfo == null) accInfo = new ArrayList<EMobileAccount>();
        if (itemInfo == null) itemInfo = new ArrayList<EMobileItem>();

        taxInfo = voucherInfo.Taxes;
        if (taxInfo == null) taxInfo = new ArrayList<EMobileVoucherTax>();

        // companyInfo has to be read before the adapters are built, because they format with its
        // country code when no company is selected yet.
        companyInfo = this.getCompany(voucherInfo.CompanyID);
        populateItemList();

        populateTaxList();

        if (!firstTimeEdit) {
            chkIgnoreSignature.setVisibility(View.GONE);
            lblClearSignature.setVisibility(View.GONE);

            svSignature.setSignature(voucherInfo.Signature);
            svSignature.setEnabled(false);
        }

        if (voucherInfo.Status == 2) {
            View header = findViewById(R.id.header_tab);
            enableDisableView(header, false);

            View signature = findViewById(R.id.signature_tab);
            enableDisableView(signature, false);
        }

        //lock this voucher
        bal.setLock(mid, (byte) 1);
    }

    /**
     * Checks header, items and optionally the signature, showing the first problem found. Sale
     * type and godown are required only for companies that use them; a signature is required only
     * when validateSign is set, this is a first-time edit, the user has the enforce-signature
     * permission and Ignore Signature is unchecked.
     */
    private boolean validateVoucher(boolean validateSign) {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        //validate header
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        }

        if (((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID == 0) {
            showMessageBox("Company is required.");
            return false;
        }

        if (ddlSeries.getSelectedItem() == null) {
            showMessageBox("Series is required.");
            return false;
        }

        if (((EMobileMasterFull) ddlSeries.getSelectedItem()).Code == 0) {
            showMessageBox("Series is required.");
            return false;
        }

        if (dtpDate.getText().toString().trim().isEmpty()) {
            showMessageBox("Date is required.");
            return false;
        }

        if (!dtpDate.validateDate()) {
            showMessageBox("Date is not valid.");
            return false;
        }

        if (ddlParty.getSelectedItem() == null) {
            showMessageBox("Party is required.");
            return false;
        }

        if (((EMobileMasterFull) ddlParty.getSelectedItem()).Code == 0) {
            showMessageBox("Party is required.");
            return false;
        }

        if (company.TaxApplicable) {
            if (ddlSaleType.getSelectedItem() == null) {
                showMessageBox("Sales Type is required.");
                return false;
            }

            if (((EMobileMasterFull) ddlSaleType.getSelectedItem()).Code == 0) {
                showMessageBox("Sales Type is required.");
                return false;
            }
        }

        if (company.MultiGodown) {
            if (ddlGodown.getSelectedItem() == null) {
                showMessageBox("Godown is required.");
                return false;
            }

            if (((EMobileMasterFull) ddlGodown.getSelectedItem()).Code == 0) {
                showMessageBox("Godown is required.");
                return false;
            }
        }

        //validate items info
        if (itemInfo == null || itemInfo.size() <= 0) {
            showMessageBox("Items are required.");
            return false;
        }

        //signature
        if (validateSign && firstTimeEdit && userPermissions.hasEnforceSignatureEntryPermission(cache.getUserId())) {
            if (svSignature.isEmpty() && !chkIgnoreSignature.isChecked()) {
                showMessageBox("Signature is required.");
                return false;
            }
        }

        return true;
    }

    /**
     * Full save from the menu: validates including the signature, prepares the voucher with its
     * signature image and stores it; a first-time edit is then marked as having its signature
     * saved.
     */
    private void saveVoucher() throws Exception {
        //validate
        if (!validateVoucher(true)) return;

        preserveVoucher(true);

        bal.saveVoucher(cache.getUserId(), voucherInfo);

        if (firstTimeEdit) signLocChangesSaved = true;

        showMessageToast("Sales saved successfully.");
    }

    /**
     * Save run before share, print, sync and BACK. A status 2 voucher is not saved again and
     * counts as success. validateSign controls both signature validation and whether the signature
     * image is written.
     */
    private boolean saveVoucherInterim(boolean validateSign) throws Exception {
        if (voucherInfo.Status == 2) return true;

        //validate
        if (!validateVoucher(validateSign)) return false;

        showMessageToast("Saving voucher changes...");

        preserveVoucher(validateSign);

        bal.saveVoucher(cache.getUserId(), voucherInfo);
        if (firstTimeEdit && validateSign) signLocChangesSaved = true;

        return true;
    }

    /**
     * Routes the remaining menu items; SMS and both WhatsApp items share optionShare.
     */
    private void optionMenuClick(int menuId) {
        try {
            switch (menuId) {
                case R.id.sync:
                    syncVoucher();
                    break;
                case R.id.delete:
                    deleteVoucher();
                    break;
                case R.id.print:
                    printSaleVoucher();
                    break;
                case R.id.sms:
                case R.id.whatsapp:
                case R.id.whatsappb:
                    optionShare(menuId);
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Saves without signature checks, then 1.5 seconds later on the main thread builds the voucher
     * message and sends it to the party's PS1 (empty when null) through the chosen channel.
     */
    private void optionShare(final int menuId) throws Exception {
        if (!saveVoucherInterim(false)) return;

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
                    String to = party.PS1 == null ? "" : party.PS1;

                    String message = bal.createMessage(cache.getUserId(), voucherInfo);

                    switch (menuId) {
                        case R.id.email:
                        case R.id.sms:
                            sendMessage(to, message);
                            break;
                        case R.id.whatsapp:
                            sendWhatsApp(to, message);
                            break;
                        case R.id.whatsappb:
                            sendWhatsAppB(to, message);
                            break;
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }, 1500);
    }

    /**
     * Asks for confirmation; on yes the voucher is deleted for its company and the screen closes.
     */
    private void deleteVoucher() {
        String message = String.format("Are you sure to delete the Sales Voucher \"MID-%s\"?", voucherInfo.MID);
        showConfirmBox(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    bal.deleteVoucher(cache.getUserId(), voucherInfo.MID, voucherInfo.CompanyID);

                    String doneMessage = String.format("Sales Voucher\"MID-%s\" deleted successfully.", voucherInfo.MID);
                    showMessageToast(doneMessage);

                    close();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    /**
     * Saves with signature validation, then 1.5 seconds later starts HttpAsyncTask, which tests
     * the server and chains the sync task.
     */
    private void syncVoucher() throws Exception {
        if (!saveVoucherInterim(true)) return;

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    new HttpAsyncTask(EditSaleVoucherActivity.this).execute(null, null, null);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }, 1500);
    }

    /**
     * Posts the voucher with an auth token built from it and returns true when the stored result's
     * status is not 1. A transport failure (status -1) records status 1 with the message as the
     * voucher's error and returns false; an unreadable reply is turned into the same kind of error
     * record before being stored.
     */
    private boolean sendDataToServer(String apiUrl, SyncSaleVoucherRequest requestJson) throws Exception {
        String creds = buildAuthToken(requestJson.SaleVoucher);
        String data = serializeData(requestJson);

        int timeout = Configuration.getTimeOut(this, apiUrl);

        HttpResult result = ServiceHelper.doHttpPost(this, timeout, new String[]{apiUrl, creds, data});
        SyncSaleVoucherResponse response;

        if (result.Status == -1) {
            EMobileSalesVoucher voucher = new EMobileSalesVoucher();
            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = requestJson.SaleVoucher.MID;
            updateVoucher(voucher);

            return voucher.Status != 1;
        }

        try {
            response = deserializeData(result.Message, SyncSaleVoucherResponse.class);
            if (response == null)
                throw new Exception(result.Message);
        } catch (Exception ex) {
            EMobileSalesVoucher voucher = new EMobileSalesVoucher();
            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = requestJson.SaleVoucher.MID;

            response = new SyncSaleVoucherResponse();
            response.SaleVoucher = voucher;
        }

        // The server's copy is stored locally, and its Number becomes voucherInfo.SID, which the
        // printouts show in brackets after the voucher number.
        updateVoucher(response.SaleVoucher);

        //refresh voucher info
        voucherInfo.SID = response.SaleVoucher.Number.trim();

        return response.SaleVoucher.Status != 1;
    }

    /**
     * Writes the sync result into local storage through a short-lived SyncData object, released
     * even when the update throws.
     */
    private void updateVoucher(EMobileSalesVoucher voucher) throws Exception {
        SyncData se = null;

        try {
            se = new SyncData(this);
            se.updateVoucher(voucher);
        } finally {
            if (se != null) se.destroy();
        }
    }

	
	// Recalculates the amount of every voucher sundry from its master definition
	private void updateSundries() {
		// Recomputes each saved sundry's Amount from its stored Rate after the items change, using
		// the same bases as the popup watchers, except that base 4 takes the row just before this
		// one (zero for the first row) where the popup takes the last row. The itemTotal label
		// must be current before this runs, because bases 2 and 8 read it.
		MobileMasterFull masterFull = new MobileMasterFull(this);
		String itemTotalText = itemTotal.getText().toString();
		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		double itemTotalAmount = Utility.parseDouble(itemTotalText);
		double baseAmount = 0.0;
		for (int i = 0; i <= taxInfo.size() - 1; i++) {
			EMobileVoucherTax tax = taxInfo.get(i);
			EMobileMasterFull master = masterFull.getMaster(cache.getUserId(), company.SID, tax.Code);
			// A sundry whose master is not found keeps its old amount.
			if (master != null) {
				if (master.I2 == 1) {
					// percentage based sundry; I3 tells what the percentage applies to
					int calculationBase = master.I3;
					if (calculationBase == 0) {
						baseAmount = 0.0;
						for (EMobileItem item : itemInfo) {
							if (master.D1 == 0.0) {
								baseAmount += item.Price * item.Quantity;
							} else {
								baseAmount += (item.Quantity * item.Price / 100.0) * master.D1;
							}
						}
					} else if (calculationBase == 1) {
						baseAmount = 0.0;
						for (EMobileItem item : itemInfo) {
							if (master.D1 == 0.0) {
								baseAmount += item.MRPPrice * item.Quantity;
							} else {
								baseAmount += (item.Quantity * item.MRPPrice / 100.0) * master.D1;
							}
						}
					} else if (calculationBase == 2) {
						if (master.D1 != 0.0) {
							baseAmount = itemTotalAmount / 100.0 * master.D1;
						} else {
							baseAmount = itemTotalAmount;
						}
					} else if (calculationBase == 4) {
						// based on the previous sundry's amount
						if (taxInfo.size() > 0) {
							if (i > 0) {
								EMobileVoucherTax previousTax = taxInfo.get(i - 1);
								baseAmount = master.D1 == 0.0 ? previousTax.Amount : previousTax.Amount / 100.0 * master.D1;
							} else {
								baseAmount = 0.0;
							}
						}
					} else if (calculationBase == 6) {
						baseAmount = getTaxableAmount();
						if (master.D1 != 0.0) {
							baseAmount = baseAmount / 100.0 * master.D1;
						}
					} else if (calculationBase == 8) {
						if (master.D1 != 0.0) {
							baseAmount = itemTotalAmount / 100.0 * master.D1;
						} else {
							baseAmount = itemTotalAmount;
						}
					}
					// Percentage sundry: amount is base / 100 × Rate, so base 600 and rate 5 give
					// 30.
					tax.Amount = baseAmount / 100.0 * tax.Rate;
				} else if (master.I2 == 2) {
					// per main quantity
					double totalQuantity = 0.0;
					for (EMobileItem item : itemInfo) {
						totalQuantity += item.Quantity;
					}
					// Per-quantity sundry: 12 units at rate 3 give 36.
					tax.Amount = totalQuantity * tax.Rate;
				} else if (master.I2 == 3) {
					// per alternate quantity
					double totalAltQuantity = 0.0;
					for (EMobileItem item : itemInfo) {
						totalAltQuantity += item.AltQuantity;
					}
					tax.Amount = totalAltQuantity * tax.Rate;
				}
			}
		}
		masterFull.destroy();
	}
	
	/**
	 * Row menu from the item adapter. Delete is ignored on a status 2 voucher; after a delete the
	 * sundries, sundry list and totals are recomputed.
	 */
	public void adapterItemMenuClick(int menuId, int position) {
		try {
			if (menuId == R.id.delete) {
				if (voucherInfo.Status != 2) {
					deleteItem(position);
					updateSundries();
					populateTaxList();
					EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
					if (company == null) company = companyInfo;
					taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
					adjustGrandTotal();
				}
			} else if (menuId == R.id.edit) {
				editItem(position);
			}
		} catch (Exception e) {
			LogHelper.writeLog(e);
			showMessageBox(e.getMessage());
		}
	}
	
	/**
	 * Opens the item popup and fills it from the chosen row. The watchers are detached while
	 * filling so the stored amounts are not recalculated, and ddlItem is tagged with the row so
	 * preserveItem updates it in place. Quantity and prices are shown in the unit the row was
	 * entered in: UnitType 1 alternate, 0 base, otherwise package.
	 */
	private void editItem(int position) throws Exception {
		EMobileItem item = adapter.getItem(position);
		openItemPopup();
		// fill the popup without triggering the recalculation listeners
		txtQuantity.removeTextChangedListener(txtQuantityTextChangedListener);
		txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
		txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
		txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
		txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
		// Group and item are locked so the edit stays on the same item.
		ddlItemGroup.setEnabled(false);
		ddlItem.setSelectedItem("Code", Long.valueOf(item.Code));
		ddlItem.setTag(item);
		ddlItem.setEnabled(false);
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
		// Parameters and tax detail are put back on their tags, so reopening either popup starts
		// from the stored rows.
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
	 * Removes the row through the adapter and refreshes the item total label and serial numbers;
	 * the caller recomputes sundries and the grand total.
	 */
	private void deleteItem(int position) {
		adapter.remove(position);
		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		if (company == null) company = companyInfo;
		itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));
		adjustItemSerialNumberAndTotal();
	}
	
	/**
	 * Inflates a new item popup and rebinds every item field and watcher to it, so later code
	 * works on this popup's controls. Tax fields show only when the sale type has B3 or B13 set.
	 * The OK button is replaced after show() so a failed preserveItem keeps the dialog open; on
	 * success lists and totals are refreshed in the same order as after a delete.
	 */
	private void openItemPopup() throws Exception {
		View view = getLayoutInflater().inflate(R.layout.inv_sale_item_screen, null);
		ddlItemGroup = (DropDownListEx) view.findViewById(R.id.ddlItemGroup);
		ddlItemGroup.setOnItemClickListener(ddlItemGroupClickListener);
		ddlItem = (DropDownListEx) view.findViewById(R.id.ddlItem);
		ddlItem.setOnItemClickListener(ddlItemClickListener);
		lblStock = (TextView) view.findViewById(R.id.lblStock);
		ddlUnit = (DropDownListEx) view.findViewById(R.id.ddlUnit);
		ddlUnit.setOnItemClickListener(ddlUnitClickListener);
		txtQuantity = (EditText) view.findViewById(R.id.txtQuantity);
		txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
		lblParameter = (TextView) view.findViewById(R.id.lblParameter);
		lblParameter.setOnClickListener(lblParameterClickListener);
		txtPrice = (EditText) view.findViewById(R.id.txtPrice);
		txtPrice.addTextChangedListener(txtPriceTextChangedListener);
		lblItemMrp = (TextView) view.findViewById(R.id.lblItemMrp);
		lblMRP = (TextView) view.findViewById(R.id.lblMRP);
		txtMRP = (EditText) view.findViewById(R.id.txtMRP);
		txtAmount = (EditText) view.findViewById(R.id.txtAmount);
		txtAmount.addTextChangedListener(txtAmountTextChangedListener);
		lblAmountWithTax = (TextView) view.findViewById(R.id.lblAmountWithTax);
		txtAmountWithTax = (EditText) view.findViewById(R.id.txtAmountWithTax);
		lblTaxDetail = (TextView) view.findViewById(R.id.lblTaxDetail);
		lblTaxDetail.setOnClickListener(lblTaxDetailClickListener);
		lblDiscountValue = (TextView) view.findViewById(R.id.lblDiscountValue);
		txtDiscountValue = (EditText) view.findViewById(R.id.txtDiscountValue);
		txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
		lblDiscountAmount = (TextView) view.findViewById(R.id.lblDiscountAmount);
		txtDiscountAmount = (EditText) view.findViewById(R.id.txtDiscountAmount);
		txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
		lblEffectivePrice = (TextView) view.findViewById(R.id.lblEffectivePrice);
		txtEffectivePrice = (TextView) view.findViewById(R.id.txtEffectivePrice);
		txtDescription1 = (EditText) view.findViewById(R.id.txtDescription1);
		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		if (company != null) {
			loadItemGroups(cache.getUserId(), company.SID);
			EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType.getSelectedItem();
			if (saleType != null) {
				// tax fields are shown only for taxable sale types
				if (!saleType.B3 && !saleType.B13) {
					lblTaxDetail.setVisibility(View.GONE);
					lblAmountWithTax.setVisibility(View.GONE);
					txtAmountWithTax.setVisibility(View.GONE);
				} else {
					lblTaxDetail.setVisibility(View.VISIBLE);
					lblAmountWithTax.setVisibility(View.VISIBLE);
					txtAmountWithTax.setVisibility(View.VISIBLE);
				}
			}
		} else {
			loadItemGroups(cache.getUserId(), 0L);
			lblTaxDetail.setVisibility(View.GONE);
			lblAmountWithTax.setVisibility(View.GONE);
			txtAmountWithTax.setVisibility(View.GONE);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_Holo_Light_Dialog));
		builder.setView(view);
		builder.setTitle("Item");
		// A status 2 voucher gets no OK button, so the popup is view only.
		if (voucherInfo.Status != 2) {
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {}
			});
		}
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.cancel();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
		// the positive button does not exist when the voucher cannot be edited
		if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
			// overriding the click keeps the dialog open when validation fails
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					try {
						if (preserveItem()) {
							populateItemList();
							EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
							if (selectedCompany == null) {
								selectedCompany = companyInfo;
							}
							itemTotal.setText(Utility.roundOffDecimals(selectedCompany.CountryCode,
									amountDecimals,
									adjustItemTotal()));
							adjustItemSerialNumberAndTotal();
							updateSundries();
							populateTaxList();
							taxTotal.setText(Utility.roundOffDecimals(selectedCompany.CountryCode,
									amountDecimals,
									adjustTaxTotal()));
							adjustGrandTotal();
							dialog.dismiss();
						}
					} catch (Exception e) {
						LogHelper.writeLog(e);
						showMessageBox(e.getMessage());
					}
				}
			});
		}
	}
	
	/**
	 * Builds the item tax popup with rates from the item's tax category: SGST and CGST when the
	 * sale type's I1 is 0, IGST otherwise, and cess when the category's B4 is set. Setting a rate
	 * fires its watcher, which fills the matching amount from the item amount.
	 */
	private void openItemTaxPopup(EMobileItemTax tax) throws Exception {
		View view = getLayoutInflater().inflate(R.layout.inv_item_tax_detail, null);
		lblSGSTRate = (TextView) view.findViewById(R.id.lblSGSTRate);
		txtSGSTRate = (EditText) view.findViewById(R.id.txtSGSTRate);
		txtSGSTRate.addTextChangedListener(txtSGSTRateTextChangedListener);
		lblSGSTAmount = (TextView) view.findViewById(R.id.lblSGSTAmount);
		txtSGSTAmount = (EditText) view.findViewById(R.id.txtSGSTAmount);
		lblCGSTRate = (TextView) view.findViewById(R.id.lblCGSTRate);
		txtCGSTRate = (EditText) view.findViewById(R.id.txtCGSTRate);
		txtCGSTRate.addTextChangedListener(txtCGSTRateTextChangedListener);
		lblCGSTAmount = (TextView) view.findViewById(R.id.lblCGSTAmount);
		txtCGSTAmount = (EditText) view.findViewById(R.id.txtCGSTAmount);
		lblIGSTRate = (TextView) view.findViewById(R.id.lblIGSTRate);
		txtIGSTRate = (EditText) view.findViewById(R.id.txtIGSTRate);
		txtIGSTRate.addTextChangedListener(txtIGSTRateTextChangedListener);
		lblIGSTAmount = (TextView) view.findViewById(R.id.lblIGSTAmount);
		txtIGSTAmount = (EditText) view.findViewById(R.id.txtIGSTAmount);
		lblCessRate = (TextView) view.findViewById(R.id.lblCessRate);
		txtCessRate = (EditText) view.findViewById(R.id.txtCessRate);
		txtCessRate.addTextChangedListener(txtCessRateTextChangedListener);
		lblCessAmount = (TextView) view.findViewById(R.id.lblCessAmount);
		txtCessAmount = (EditText) view.findViewById(R.id.txtCessAmount);
		EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		if (company == null) {
			company = companyInfo;
		}
		// The item's CM8 selects the tax category, so an item must be selected before this popup
		// opens.
		EMobileMasterConfigurations configurations = new MobileMasterSupport(this)
				.GetTaxCategoryDetail(cache.getUserId(), company.SID, item.CM8);
		EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType.getSelectedItem();
		if (saleType != null) {
			// local sale: SGST + CGST, otherwise IGST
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
				txtSGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
						configurations.D8));
				txtCGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
						configurations.D1));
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
				txtIGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
						configurations.D2));
			}
			if (configurations.B4) {
				lblCessRate.setVisibility(View.VISIBLE);
				txtCessRate.setVisibility(View.VISIBLE);
				lblCessAmount.setVisibility(View.VISIBLE);
				txtCessAmount.setVisibility(View.VISIBLE);
				txtCessRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
						configurations.D4));
			} else {
				lblCessRate.setVisibility(View.GONE);
				txtCessRate.setVisibility(View.GONE);
				lblCessAmount.setVisibility(View.GONE);
				txtCessAmount.setVisibility(View.GONE);
			}
		}
		btnOK = (ImageView) view.findViewById(R.id.btnOK);
		// The in-layout OK only refreshes itemTaxDetail; the dialog's own OK also stores it on
		// lblTaxDetail and updates the amount with tax.
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				try {
					preserveItemTax();
				} catch (Exception e) {
					LogHelper.writeLog(e);
					showMessageBox(e.getMessage());
				}
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_Holo_Light_Dialog));
		builder.setView(view);
		builder.setTitle("Item wise Tax");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.cancel();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
		// Amount with tax = item amount + TotalGstAmount, so 90 with CGST and SGST of 4.05 each
		// gives 98.10.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				try {
					preserveItemTax();
					lblTaxDetail.setTag(itemTaxDetail);
					double amount = Utility.parseDouble(txtAmount.getText().toString());
					EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
					EMobileCompanyFull companyForFormat = selectedCompany == null ? companyInfo
							: selectedCompany;
					txtAmountWithTax.setText(Utility.roundOffDecimals(companyForFormat.CountryCode,
							amountDecimals,
							amount + itemTaxDetail.TotalGstAmount));
					dialog.dismiss();
				} catch (Exception e) {
					LogHelper.writeLog(e);
					showMessageBox(e.getMessage());
				}
			}
		});
	}

    // region Fields

    // endregion

    // region Parameter

    private void openParameterPopup(List<EMobileParameter> parameters) throws Exception{
        // Builds the parameter popup with Add and List tabs. Up to three parameter rows are shown,
        // each as a text field (Type 1) or a dropdown (Type 2), and the List tab shows
        // parameterList. OK sums the entered quantities into the item quantity and stores a copy
        // of the rows on lblParameter.
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.inv_item_parameter_screen, null);

        TabHost host = (TabHost)dialogView.findViewById(R.id.tabHost);

        host.setup();

        TabHost.TabSpec spec1 = host.newTabSpec("Add");
        spec1.setIndicator("Add");
        spec1.setContent(R.id.add_parameter_tab);

        TabHost.TabSpec spec2 = host.newTabSpec("List");
        spec2.setIndicator("List");
        spec2.setContent(R.id.list_parameter_tab);

        host.addTab(spec1);
        host.addTab(spec2);

        lblParameter1 = (TextView)dialogView.findViewById(R.id.lblParameter1);
        txtParameter1 = (EditText) dialogView.findViewById(R.id.txtParameter1);
        ddlParameter1 = (DropDownListEx) dialogView.findViewById(R.id.ddlParameter1);

        lblParameter2 = (TextView)dialogView.findViewById(R.id.lblParameter2);
        txtParameter2 = (EditText) dialogView.findViewById(R.id.txtParameter2);
        ddlParameter2 = (DropDownListEx) dialogView.findViewById(R.id.ddlParameter2);

        lblParameter3 = (TextView)dialogView.findViewById(R.id.lblParameter3);
        txtParameter3 = (EditText) dialogView.findViewById(R.id.txtParameter3);
        ddlParameter3 = (DropDownListEx) dialogView.findViewById(R.id.ddlParameter3);

        txtParameterQuantity = (EditText)dialogView.findViewById(R.id.txtQuantity);

        this.btnAddParameter = (ImageView)dialogView.findViewById(R.id.btnAdd);

        btnAddParameter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    preserveParameter();

                }catch(Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        this.lstParameters = (ListView)dialogView.findViewById(R.id.lstParameters);

        parameterAdapter = new ParameterItemAdapter(this, parameterList);

        this.lstParameters.setAdapter(parameterAdapter);

        int no = parameters.size();

        // One or two parameters hide the unused rows; any other count fills all three rows from
        // the first three entries.
        if(no == 1){
            parseParameter1(parameters);

            lblParameter2.setVisibility(View.GONE);
            txtParameter2.setVisibility(View.GONE);
            ddlParameter2.setVisibility(View.GONE);

            lblParameter3.setVisibility(View.GONE);
            txtParameter3.setVisibility(View.GONE);
            ddlParameter3.setVisibility(View.GONE);
        }
        else if(no == 2){
            parseParameter1(parameters);

            parseParameter2(parameters);

            lblParameter3.setVisibility(View.GONE);
            txtParameter3.setVisibility(View.GONE);
            ddlParameter3.setVisibility(View.GONE);
        }
        else{
            parseParameter1(parameters);

            parseParameter2(parameters);

            parseParameter3(parameters);
        }

        AlertDialog.Builder builder =  new AlertDialog.Builder(new ContextThemeWrapper(this,android.R.style.Theme_Holo_Light_Dialog));

        builder.setView(dialogView);
        builder.setTitle("Parameters");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Overridden after show() so the dialog stays open until the input is handled.
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final android.app.AlertDialog dialog = builder.create();

        dialog.show();

        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        btnPositive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try{
                    double quantity = 0.0D;

                    // Each row's QuantityEntered counts once toward the item quantity.
                    for(EMobileItemParameter p: parameterList){
                        quantity += p.QuantityEntered;
                    }

                    // The item quantity is overwritten only when rows exist; rows of 2, 3 and 5
                    // give 10.0, and the quantity watcher then recomputes the amount.
                    if(parameterList.size() > 0)
                        txtQuantity.setText(String.valueOf(quantity));

                    //Save parameter list.
                    List<EMobileItemParameter> dataList = new ArrayList<>();

                    dataList.addAll(parameterList);

                    lblParameter.setTag(dataList);

                    //Close dialog.
                    dialog.dismiss();
                }catch(Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }


    /**
     * Adds one row from the Add tab. Only parameters whose label is on screen are read, and the
     * visible control decides the source: typed text gets an empty alias, a dropdown supplies the
     * value's name and alias. The list view gets a new adapter and the inputs are cleared for the
     * next row.
     */
    private void preserveParameter() {
        if(!validateParameter())
            return;

        EMobileItemParameter newList = new EMobileItemParameter();

        // Serial numbers continue from the current row count; deleteParameter renumbers after
        // removals.
        newList.SerialNo = parameterList.size()+1;

        if(lblParameter1.isShown()){
            newList.P1Name = lblParameter1.getText().toString();
            if(txtParameter1.isShown()){
                newList.P1Value = txtParameter1.getText().toString();
                newList.P1Alias = "";
            }
            else{
                EMobileParameterValue selectedItem = (EMobileParameterValue) ddlParameter1.getSelectedItem();
                if (selectedItem != null) {
                    newList.P1Value = selectedItem.Name;
                    newList.P1Alias = selectedItem.Alias;
                }
            }
        }

        if(lblParameter2.isShown()){
            newList.P2Name = lblParameter2.getText().toString();
            if(txtParameter2.isShown()){
                newList.P2Value = txtParameter2.getText().toString();
                newList.P2Alias = "";
            }
            else{
                EMobileParameterValue selectedItem = (EMobileParameterValue) ddlParameter2.getSelectedItem();
                if (selectedItem != null) {
                    newList.P2Value = selectedItem.Name;
                    newList.P2Alias = selectedItem.Alias;
                }
            }
        }

        if(lblParameter3.isShown()){
            newList.P3Name = lblParameter3.getText().toString();
            if(txtParameter3.isShown()){
                newList.P3Value = txtParameter3.getText().toString();
                newList.P3Alias = "";
            }
            else{
                EMobileParameterValue selectedItem = (EMobileParameterValue) ddlParameter3.getSelectedItem();
                if (selectedItem != null) {
                    newList.P3Value = selectedItem.Name;
                    newList.P3Alias = selectedItem.Alias;
                }
            }
        }

        newList.QuantityEntered = Double.parseDouble(txtParameterQuantity.getText().toString());

        this.parameterList.add(newList);

        this.parameterAdapter = new ParameterItemAdapter(EditSaleVoucherActivity.this, this.parameterList);

        this.lstParameters.setAdapter(this.parameterAdapter);

        //Reset.
        txtParameter1.setText("");
        ddlParameter1.setText("");

        txtParameter2.setText("");
        ddlParameter2.setText("");

        txtParameter3.setText("");
        ddlParameter3.setText("");

        txtParameterQuantity.setText("");
    }

    /**
     * At least one visible parameter must be filled or selected, and the quantity must be present
     * and above zero.
     */
    private boolean validateParameter() {
        boolean error = true;

        //Any shown and filled parameter field clears the error.
        if(txtParameter1.isShown() && !txtParameter1.getText().toString().trim().isEmpty())
            error = false;

        if(txtParameter2.isShown() && !txtParameter2.getText().toString().trim().isEmpty())
            error = false;

        if(txtParameter3.isShown() && !txtParameter3.getText().toString().trim().isEmpty())
            error = false;

        if(ddlParameter1.isShown() && ddlParameter1.getSelectedItem() != null)
            error = false;

        if(ddlParameter2.isShown() && ddlParameter2.getSelectedItem() != null)
            error = false;

        if(ddlParameter3.isShown() && ddlParameter3.getSelectedItem() != null)
            error = false;


        if(error){
            showMessageBox("Item parameters are required.");
            return false;
        }
        else if(txtParameterQuantity.getText().toString().isEmpty()){
            showMessageBox("Quantity is required.");
            return false;
        }
        else if(Double.parseDouble(txtParameterQuantity.getText().toString()) <= 0d){
            showMessageBox("Quantity is required.");
            return false;
        }


        return true;
    }


    /**
     * Type 1 puts the parameter's Value into the text field and hides the dropdown; Type 2 hides
     * the text field and fills the dropdown from the encoded Value. Any other Type leaves both
     * controls showing.
     */
    private void parseParameter1(List<EMobileParameter> parameters){
        EMobileParameter parameter1 = parameters.get(0);

        lblParameter1.setText(parameter1.Name);

        if(parameter1.Type == 1){
            txtParameter1.setText(parameter1.Value);
            ddlParameter1.setVisibility(View.GONE);
        }
        else if(parameter1.Type == 2){
            txtParameter1.setVisibility(View.GONE);
            //Populate list.
            List<EMobileParameterValue> values = parseParameterValues(parameter1.Value);

            ArrayAdapterEx adapter = new ArrayAdapterEx(this,R.layout.gen_spinner_item,values,"Alias");

            ddlParameter1.setAdapter(adapter,values);
        }
    }

    /**
     * Same as parseParameter1 for the second entry.
     */
    private void parseParameter2(List<EMobileParameter> parameters){
        EMobileParameter parameter2 = parameters.get(1);

        lblParameter2.setText(parameter2.Name);

        if(parameter2.Type == 1){
            txtParameter2.setText(parameter2.Value);
            ddlParameter2.setVisibility(View.GONE);
        }
        else if(parameter2.Type == 2){
            txtParameter2.setVisibility(View.GONE);
            //Populate list.
            List<EMobileParameterValue> values = parseParameterValues(parameter2.Value);

            ArrayAdapterEx adapter = new ArrayAdapterEx(this,R.layout.gen_spinner_item,values,"Alias");

            ddlParameter2.setAdapter(adapter,values);
        }
    }

    /**
     * Same as parseParameter1 for the third entry.
     */
    private void parseParameter3(List<EMobileParameter> parameters){
        EMobileParameter parameter3 = parameters.get(2);

        lblParameter3.setText(parameter3.Name);

        if(parameter3.Type == 1){
            txtParameter3.setText(parameter3.Value);
            ddlParameter3.setVisibility(View.GONE);
        }
        else if(parameter3.Type == 2){
            txtParameter3.setVisibility(View.GONE);
            //Populate list.
            List<EMobileParameterValue> values = parseParameterValues(parameter3.Value);

            ArrayAdapterEx adapter = new ArrayAdapterEx(this,R.layout.gen_spinner_item,values,"Alias");

            ddlParameter3.setAdapter(adapter,values);
        }
    }

    /**
     * Splits the encoded list into values: entries are separated by the character with code 255
     * and fields within an entry by a newline, giving a name, an optional alias and an optional
     * conversion factor. Entries equal to the text null are skipped.
     */
    private List<EMobileParameterValue> parseParameterValues(String params){
        List<EMobileParameterValue> values = new ArrayList();

        EMobileParameterValue value = null;

        char c1 = 255, c2 = '\n';

        String[] items = params.split(String.valueOf(c1));

        String[] subItem;

        for(int i = 0; i < items.length; i++){
            if(items[i].equals("null") == false){
                subItem = items[i].split(String.valueOf(c2));

                value = new EMobileParameterValue();

                value.Name = subItem[0];

                if(subItem.length > 1)
                    value.Alias = subItem[1] == null ? "" : subItem[1];

                if(subItem.length > 2)
                    value.ConversionFactor = Double.parseDouble(subItem[2]);

                values.add(value);
            }
        }

        return values;
    }

    /**
     * Only delete is handled; other row menu items do nothing.
     */
    public void adapterParameterMenuClick(int itemId, int position){
        switch(itemId) {
            case R.id.delete:
                try{
                    deleteParameter(position);
                }catch(Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                break;
        }
    }

    /**
     * After the adapter removes the row, parameterList is renumbered from 1.
     */
    private void deleteParameter(int position){
        this.parameterAdapter.remove(position);

        int no = parameterList.size();

        //Adjust serial number.//
        EMobileItemParameter p = null;

        for(int i = 0; i < no; i++){
            p = parameterList.get(i);

            if(p != null){
                p.SerialNo = i+1;
            }
        }
    }

    // endregion

    // region Tax

    private boolean preserveTax() throws ParseException {
        // Builds or updates one sundry row from the tax popup. A ddlBillSundry tag holding an
        // EMobileVoucherTax marks an edit; otherwise a new row gets the next serial number and the
        // sundry's code, name, I2 and D2. TaxNature, amount, narration and accounts are written in
        // both cases, the rate only when I2 is not 0.
        boolean isValid = validateTax();

        if(isValid == false)
            return false;

        // This local taxInfo shadows the field and is reused below for the account selections;
        // this.taxInfo is the voucher's list.
        EMobileMasterFull taxInfo = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

        if(taxInfo == null){
            return false;
        }

        //If the view is tagged, then treat this as a modification.
        boolean isModified = ddlBillSundry.getTag() != null && ddlBillSundry.getTag() instanceof EMobileVoucherTax;

        EMobileVoucherTax voucherTax = null;

        if(isModified){
            int index = this.taxInfo.indexOf(ddlBillSundry.getTag());

            voucherTax = this.taxInfo.get(index);
        }
        else{
            voucherTax = new EMobileVoucherTax();

            voucherTax.SerialNo = this.taxInfo.size()+1;

            voucherTax.Code = taxInfo.Code;

            voucherTax.BillSundryName = taxInfo.Name;

            voucherTax.I2 = taxInfo.I2;

            voucherTax.D2 = taxInfo.D2;
        }

        voucherTax.TaxNature = (byte)taxInfo.I1;

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        if(taxInfo.I2 != 0)
            voucherTax.Rate = Utility.parseDouble(txtTaxPercent.getText().toString());

        voucherTax.Amount = Utility.parseDouble(txtTaxAmount.getText().toString());

        voucherTax.Narration = txtTaxNarration.getText().toString();

        //Sale Account.
        taxInfo = (EMobileMasterFull) ddlBillSundrySaleAccount.getSelectedItem();

        if(taxInfo != null){
            voucherTax.SaleAccountCode = taxInfo.Code;

            voucherTax.SaleAccountName = taxInfo.Name;
        }

        //Party Account.
        taxInfo = (EMobileMasterFull) ddlBillSundryPartyAccount.getSelectedItem();

        if(taxInfo != null){
            voucherTax.PartyAccountCode = taxInfo.Code;

            voucherTax.PartyAccountName = taxInfo.Name;
        }

        // Edited rows are already in the list.
        if(isModified == false)
            this.taxInfo.add(voucherTax);

        // As with items, the company is locked once a sundry exists.
        ddlCompany.setEnabled(false);

        return true;
    }

    /**
     * Row menu from the tax adapter: edit reopens the popup with the row, delete removes it.
     */
    public void adapterTaxMenuClick(int itemId, int position){
        switch(itemId) {
            case R.id.edit:
                try{
                    editTax(position);
                }catch(Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                break;
            case R.id.delete:
                try{
                    deleteTax(position);
                }catch(Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                break;
        }
    }

    /**
     * Opens the tax popup and fills it from the row with both watchers detached, so the stored
     * rate and amount appear as saved. Tagging ddlBillSundry makes preserveTax update this row,
     * and the sundry is locked so the row keeps its code.
     */
    private void editTax(int position) throws Exception{
        EMobileVoucherTax voucherTax = this.taxAdapter.getItem(position);

        openTaxPopup();

        txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);

        txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

        ddlBillSundry.setSelectedItem("Code", voucherTax.Code);

        EMobileMasterFull billSundry = (EMobileMasterFull)ddlBillSundry.getSelectedItem();

        ddlBillSundry.setTag(voucherTax);//Tag is used to check if it is an update.

        ddlBillSundry.setEnabled(false);

        if(!billSundry.B9 && billSundry.B11)//Sale Account
            ddlBillSundrySaleAccount.setSelectedItem("Code", voucherTax.SaleAccountCode);

        if(!billSundry.B9 && billSundry.B12)//Party Account
            ddlBillSundryPartyAccount.setSelectedItem("Code", voucherTax.PartyAccountCode);

        if(billSundry.I2 == 0){//Amount
            txtTaxPercent.setText("0.0");
            txtTaxPercent.setEnabled(false);
        }
        else{//Percentage
            txtTaxPercent.setEnabled(true);
            txtTaxPercent.setText(String.valueOf(voucherTax.Rate));
        }

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        if(company == null)
            company = companyInfo;

        txtTaxNarration.setText(voucherTax.Narration);

        txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, voucherTax.Amount));

        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);

        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
    }

    /**
     * Removes the row and refreshes the tax and grand totals.
     */
    private void deleteTax(int position){
        this.taxAdapter.remove(position);

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        if(company == null)
            company = companyInfo;

        this.taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));

        //Adjust grand total.
        adjustGrandTotal();
    }

    /**
     * Inflates a new sundry popup, rebinds the sundry fields and their watchers and loads the
     * sundries for the selected company. As in the item popup, OK is replaced after show() so
     * invalid input keeps the dialog open, and a status 2 voucher gets no OK.
     */
    private void openTaxPopup() throws Exception{
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.inv_voucher_billsundry_screen, null);

        ddlBillSundry = (DropDownListEx) dialogView.findViewById(R.id.ddlBillSundry);

        ddlBillSundry.setOnItemClickListener(ddlBillSundryClickListener);

        lblBillSundrySaleAccount = (TextView) dialogView.findViewById(R.id.lblBillSundryAccount);

        ddlBillSundrySaleAccount = (DropDownListEx) dialogView.findViewById(R.id.ddlBillSundryAccount);

        lblBillSundryParty = (TextView) dialogView.findViewById(R.id.lblBillSundryParty);

        ddlBillSundryPartyAccount = (DropDownListEx) dialogView.findViewById(R.id.ddlBillSundryParty);

        lblTaxPercent = (TextView) dialogView.findViewById(R.id.lblTaxPercent);

        txtTaxPercent = (EditText) dialogView.findViewById(R.id.txtTaxPercent);

        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);

        txtTaxAmount = (EditText) dialogView.findViewById(R.id.txtAmount);

        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);

        txtTaxNarration = (EditText) dialogView.findViewById(R.id.txtNarration);

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        if(company != null)
            this.loadBillSundry(cache.getUserId(), company.SID);
        else
            this.loadBillSundry(cache.getUserId(), 0L);

        AlertDialog.Builder builder =  new AlertDialog.Builder(new ContextThemeWrapper(this,android.R.style.Theme_Holo_Light_Dialog));

        builder.setView(dialogView);
        builder.setTitle("Tax");

        if(voucherInfo.Status != 2) {
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Overridden after show() so the dialog stays open until the input is saved.
                }
            });
        }

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final android.app.AlertDialog dialog = builder.create();

        dialog.show();

        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // Null when the voucher is status 2 and no OK was added.
        if (btnPositive != null)
        btnPositive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try{
                    boolean isSaved = preserveTax();

                    if(isSaved){
                        populateTaxList();

                        //Adjust Tax Total.
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                        if (company == null)
                            company = companyInfo;

                        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));

                        //Adjust grand total.
                        adjustGrandTotal();

                        //Close dialog.
                        dialog.dismiss();
                    }
                }catch(Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

    }

    /**
     * Item value price × quantity plus signed sundries in list order, stopping at the first sundry
     * whose master I5 is 51, 52, 53 or 1. Example: items worth 1000 with sundries of +50 and −20
     * before such a stop give 1030.
     */
    private double getTaxableAmount(){
        MobileMasterFull sqLiteData = new MobileMasterFull(this);

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        EMobileMasterFull billSundry;

        double taxable = 0D;

        for(EMobileItem i : this.itemInfo){
            taxable += i.Price * i.Quantity;
        }

        double sundry = 0D;

        for(EMobileVoucherTax t: this.taxInfo){
            billSundry = sqLiteData.getMaster(cache.getUserId(), company.SID, t.Code);

            if(billSundry.I5 == 51 || billSundry.I5 == 52 || billSundry.I5 == 53 || billSundry.I5 == 1)//Terminate
                break;

            sundry += t.TaxNature == 1 ? t.Amount : (t.Amount * -1D);
        }

        sqLiteData.destroy();

        return taxable + sundry;
    }

    // endregion

// section: Instance fields
// endsection: Instance fields

// section: Tax list builder
private void populateTaxList()
{
	// Rebuilds the tax adapter over taxInfo and wires multi-select deletion; deleted rows go from
	// last to first, and the tax and grand totals are refreshed afterwards.
	EMobileCompanyFull cf = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
	if (cf == null)
	{
		cf = this.companyInfo;
	}

	this.taxAdapter = new SaleVoucherTaxAdapter(this, this.lstTaxes, this.taxInfo, cf.CountryCode);
	this.lstTaxes.setAdapter(this.taxAdapter);
	this.lstTaxes.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

	this.lstTaxes.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
	{
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
		{
			final int checkedCount = lstTaxes.getCheckedItemCount();
			switch (checkedCount)
			{
				default:
					mode.setTitle(checkedCount + " tax(es) selected");
					break;
			}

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
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			try
			{
				switch (item.getItemId())
				{
					case R.id.delete:

						selected = taxAdapter.getSelectedIds();
						EMobileVoucherTax vt;

						// Removing from the highest position down keeps the remaining selected
						// positions valid.
						for (int i = (selected.size() - 1); i >= 0; i--)
						{
							if (selected.valueAt(i))
							{
								vt = taxAdapter.getItem(selected.keyAt(i));
								taxAdapter.remove(vt);
							}
						}

						EMobileCompanyFull cf = (EMobileCompanyFull) ddlCompany.getSelectedItem();
						if (cf == null)
						{
							cf = companyInfo;
						}

						taxTotal.setText(Utility.roundOffDecimals(cf.CountryCode, amountDecimals, adjustTaxTotal()));
						adjustTaxTotal();
						adjustGrandTotal();

						showMessageToast("Tax(es) deleted successfully.");
						mode.finish(); // Action picked, so close the CAB
						break;

					default:
						return false;
				}

				return true;
			}
			catch (Exception excp)
			{
				LogHelper.writeLog(excp);
				showMessageBox(excp.getMessage());
				return false;
			}
		}
	});
}
// endsection: Tax list builder

// section: UI-state preserver
private void preserveItemTax()
{
	// Reads all four rate and amount pairs, including those hidden in the popup, into a new
	// EMobileItemTax. TotalGstAmount sums the SGST, CGST, IGST and cess amounts, e.g. 4.05 + 4.05
	// + 0 + 0 = 8.10.
	EMobileItemTax itTax = new EMobileItemTax();
	itTax.SgstRate = Utility.parseDouble(txtSGSTRate.getText().toString());
	itTax.SgstAmount = Utility.parseDouble(txtSGSTAmount.getText().toString());

	itTax.CgstRate = Utility.parseDouble(txtCGSTRate.getText().toString());
	itTax.CgstAmount = Utility.parseDouble(txtCGSTAmount.getText().toString());

	itTax.IgstRate = Utility.parseDouble(txtIGSTRate.getText().toString());
	itTax.IgstAmount = Utility.parseDouble(txtIGSTAmount.getText().toString());

	itTax.CessRate = Utility.parseDouble(txtCessRate.getText().toString());
	itTax.CessAmount = Utility.parseDouble(txtCessAmount.getText().toString());

	itTax.TotalGstAmount = itTax.SgstAmount + itTax.CgstAmount + itTax.IgstAmount + itTax.CessAmount;

	this.itemTaxDetail = itTax;
}

// endsection: UI-state preserver

// section: Print voucher
private void printSaleVoucher() throws Exception
{
	// Printing saves first without signature checks and stops with a toast if that save fails. The
	// wrapper is created once and initialised on every print.
	if (!saveVoucherInterim(false))
	{
		showMessageToast("Some Error has occured.");
		return;
	}

	if (this.mBTWrapper == null)
	{
		this.mBTWrapper = new BTPrintWrapper(this);
	}

	boolean success = this.mBTWrapper.initBluetoothPrintUtilWrapper();
	if (!success)
	{
		showMessageToast("Bluetooth Printer not available.");
		return;
	}

	this.printVoucher();
}

private void printVoucher() throws IOException
{
	// The Bluetooth device is closed in finally, even when a print step throws.
	if (this.mBTWrapper != null)
	{
		try
		{
			// printer type 0 is the 2 inch printer
			if (this.mBTWrapper.getPrinterType() == 0)
			{
				printOn2Inch();
			}
			else
			{
				printOn3Inch();
			}
		}
		finally
		{
			mBTWrapper.CloseBluetoothDevice();
		}
	}
}

private void printOn3Inch() throws IOException
{
	// Prints the 3 inch receipt: company header, invoice title, date, number (with the server SID
	// in brackets once synced), party and narration, then two lines per item, the count and
	// totals, a GST summary per rate and the closing totals. The first item line uses widths 4,
	// 25, 10, 9 and 12, and the second starts at the wrapper's second-line padding.
	EMobileCompanyFull cf = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
	if (cf == null)
	{
		cf = this.companyInfo;
	}

	this.mBTWrapper.WriteStringToPrinter(
			cf.Print,
			(byte) 4,
			TextAlignment.CENTER_ALLIGN,
			true);

	if (!cf.Address.isEmpty())
	{
		this.mBTWrapper.WriteStringToPrinter(
				cf.Address,
				(byte) 1,
				TextAlignment.CENTER_ALLIGN,
				true);
	}

	if (!cf.Mobile.isEmpty())
	{
		this.mBTWrapper.WriteStringToPrinter(
				"Contact No: " + cf.Mobile,
				(byte) 1,
				TextAlignment.CENTER_ALLIGN,
				true);
	}

	if (!cf.GSTIN.isEmpty())
	{
		this.mBTWrapper.WriteStringToPrinter(
				"GSTIN: " + cf.GSTIN,
				(byte) 2,
				TextAlignment.CENTER_ALLIGN,
				true);
	}

	this.mBTWrapper.WriteSeparatorToPrinter();

	this.mBTWrapper.WriteStringToPrinter(
			"TAX INVOICE",
			(byte) 2,
			TextAlignment.CENTER_ALLIGN,
			true);

	this.mBTWrapper.WriteSeparatorToPrinter();

	if (!voucherInfo.DateString.isEmpty())
	{
		this.mBTWrapper.WriteStringToPrinter(
				"Date: " + voucherInfo.DateString,
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				true);
	}

	if (!voucherInfo.Number.isEmpty())
	{
		if ((voucherInfo.SID != null) && (!voucherInfo.SID.isEmpty()))
		{
			this.mBTWrapper.WriteStringToPrinter(((getResources().getString(R.string.voucher_number_label))
					+ " " + voucherInfo.Number) + " ["
					+ voucherInfo.SID + "]",
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					true);
		}
		else
		{
			this.mBTWrapper.WriteStringToPrinter(
					((getResources().getString(R.string.voucher_number_label)) + " " + voucherInfo.Number),
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					true);
		}
	}

	if (!voucherInfo.PartyName.isEmpty())
	{
		this.mBTWrapper.WriteStringToPrinter(
				((getResources().getString(R.string.voucher_party_label)) + " " + voucherInfo.PartyName),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				true);
	}

	if (!voucherInfo.Narration.isEmpty())
	{
		this.mBTWrapper.InsertEmptyLines(1);
		this.mBTWrapper.WriteStringToPrinter(
				voucherInfo.Narration,
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				true);
	}
	else
	{
		this.mBTWrapper.InsertEmptyLines(1);
	}


	mBTWrapper.getPaddedStringLength();
	int secondLineStartPadding = mBTWrapper.getSecondLineStartPadding();

	double totalDiscount = 0d;
	double totalGST = 0d;
	int index = 0;
	List<EMobileItemTax> gstItems = new ArrayList<>();

	if (voucherInfo.Items.size() != 0)
	{
		this.mBTWrapper.WriteSeparatorToPrinter();

		this.mBTWrapper.WriteStringToPrinter(
				Utility.getRightPaddedString((getResources().getString(R.string.print_Sno_label)) + " ", 4),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getRightPaddedString((getResources().getString(R.string.print_itemName_label)), 25),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString((getResources().getString(R.string.print_price_label)), 10),
				(byte) 0,
				TextAlignment.RIGHT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString("Disc.", 9),
				(byte) 0,
				TextAlignment.RIGHT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString((getResources().getString(R.string.print_amount_label)), 12),
				(byte) 0,
				TextAlignment.RIGHT_ALLIGN,
				true);


		this.mBTWrapper.WriteStringToPrinter(
				Utility.getRightPaddedString(" ", secondLineStartPadding),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString((getResources().getString(R.string.print_quantity_label)), 10),
				(byte) 0,
				TextAlignment.RIGHT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString("HSN Code", 15),
				(byte) 0,
				TextAlignment.RIGHT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString("GST(%)", 10),
				(byte) 0,
				TextAlignment.RIGHT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString("GST Amt.", 12),
				(byte) 0,
				TextAlignment.RIGHT_ALLIGN,
				true);


		this.mBTWrapper.WriteSeparatorToPrinter();

		double amount;
		String amountStr, gstStr;


		for (EMobileItem item : voucherInfo.Items)
		{
			// Serial numbers are counted here in print order, not taken from item.SerialNo.
			index = index + 1;
			this.mBTWrapper.WriteStringToPrinter(
					Utility.getRightPaddedString(Integer.toString(index) + ". ", 4),
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					false);

			String rightPaddedString = Utility.getRightPaddedString(item.ItemPrintName, 25);

			this.mBTWrapper.WriteStringToPrinter(
					rightPaddedString,
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					false);

			this.mBTWrapper.WriteStringToPrinter(
					Utility.getLeftPaddedString(Double.toString(item.Price), 10),
					(byte) 0,
					TextAlignment.RIGHT_ALLIGN,
					false);

			if (item.DiscountAmount > 0)
			{
				this.mBTWrapper.WriteStringToPrinter(
						Utility.getLeftPaddedString(Double.toString(item.DiscountAmount), 9),
						(byte) 0,
						TextAlignment.RIGHT_ALLIGN,
						false);
			}
			else
			{
				this.mBTWrapper.WriteStringToPrinter(
						Utility.getLeftPaddedString(" ", 9),
						(byte) 0,
						TextAlignment.RIGHT_ALLIGN,
						false);
			}

			amount = item.Amount;

			amountStr = Utility.roundOff3Decimal(cf.CountryCode, amount);
			this.mBTWrapper.WriteStringToPrinter(
					Utility.getLeftPaddedString(amountStr, 12),
					(byte) 0,
					TextAlignment.RIGHT_ALLIGN,
					true);

			this.mBTWrapper.WriteStringToPrinter(
					Utility.getRightPaddedString(" ", secondLineStartPadding),
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					false);

			this.mBTWrapper.WriteStringToPrinter(
					Utility.getLeftPaddedString(Double.toString(item.Quantity), 10),
					(byte) 0,
					TextAlignment.RIGHT_ALLIGN,
					false);

			if (item.HsnCode != null)
			{
				this.mBTWrapper.WriteStringToPrinter(
						Utility.getLeftPaddedString(item.HsnCode, 15),
						(byte) 0,
						TextAlignment.RIGHT_ALLIGN,
						false);
			}
			else
			{
				this.mBTWrapper.WriteStringToPrinter(
						Utility.getLeftPaddedString(" ", 15),
						(byte) 0,
						TextAlignment.RIGHT_ALLIGN,
						false);
			}

			// If IGST is 0, print CGST + SGST; otherwise print IGST (cess is added in both cases)
			if (item.Tax != null)
			{
				double totGSTRate, totgstAmount;

				if (item.Tax.IgstRate == 0.0)
				{
					if (item.Tax.CessRate > 0.0)
					{
						totGSTRate = item.Tax.CgstRate + item.Tax.SgstRate;
						gstStr = Double.toString(totGSTRate) + " + " + Double.toString(item.Tax.CessRate);
					}
					else
					{
						totGSTRate = item.Tax.CgstRate + item.Tax.SgstRate;
						gstStr = Double.toString(totGSTRate);
					}
					this.mBTWrapper.WriteStringToPrinter(
							Utility.getLeftPaddedString(gstStr, 10),
							(byte) 0,
							TextAlignment.RIGHT_ALLIGN,
							false);

					totgstAmount = item.Tax.CgstAmount + item.Tax.SgstAmount + item.Tax.CessAmount;
					gstStr = Utility.roundOff3Decimal(cf.CountryCode, totgstAmount);
					this.mBTWrapper.WriteStringToPrinter(
							Utility.getLeftPaddedString(gstStr, 12),
							(byte) 0,
							TextAlignment.RIGHT_ALLIGN,
							true);
				}
				else
				{
					if (item.Tax.CessRate > 0.0)
					{
						totGSTRate = item.Tax.IgstRate;
						gstStr = Double.toString(totGSTRate) + " + " + Double.toString(item.Tax.CessRate);
					}
					else
					{
						totGSTRate = item.Tax.IgstRate;
						gstStr = Double.toString(totGSTRate);
					}
					this.mBTWrapper.WriteStringToPrinter(
							Utility.getLeftPaddedString(gstStr, 10),
							(byte) 0,
							TextAlignment.RIGHT_ALLIGN,
							false);

					totgstAmount = item.Tax.IgstAmount + item.Tax.CessAmount;
					gstStr = Utility.roundOff3Decimal(cf.CountryCode, totgstAmount);
					this.mBTWrapper.WriteStringToPrinter(
							Utility.getLeftPaddedString(gstStr, 12),
							(byte) 0,
							TextAlignment.RIGHT_ALLIGN,
							true);
				}

				EMobileItemTax gstObj;
				boolean taxFound = false;
				// A copy, so the folding below and later items of the same slab leave item.Tax as
				// entered.
				EMobileItemTax objTax = item.Tax.copy();

				// Fold the total GST rate into CgstRate so items can be grouped by slab;
				// IGST amounts are moved into CgstAmount.
				if (item.Tax.IgstRate == 0.0)
				{
					objTax.CgstRate = objTax.CgstRate + objTax.SgstRate;
					objTax.TotalGstAmount = objTax.CgstAmount + objTax.SgstAmount + objTax.CessAmount;
				}
				else
				{
					objTax.CgstRate = objTax.IgstRate;
					objTax.TotalGstAmount = objTax.IgstAmount + objTax.CessAmount;
					objTax.CgstAmount = objTax.IgstAmount;
				}
				// Total GST adds every taxed item's GST, zero-rated ones included.
				totalGST += objTax.TotalGstAmount;

				// Matching compares the folded rate exactly, so 18 from CGST 9 + SGST 9 and 18
				// from IGST share one row, with the IGST amount counted under CGST.
				for (EMobileItemTax itemTax : gstItems)
				{
					gstObj = itemTax;
					if (gstObj.CgstRate == objTax.CgstRate)
					{
						taxFound = true;
						gstObj.CessAmount += objTax.CessAmount;
						gstObj.CgstAmount += objTax.CgstAmount;
						gstObj.SgstAmount += objTax.SgstAmount;

						gstObj.TotalGstAmount += objTax.TotalGstAmount;
					}
				}

				if (taxFound == false)
				{
					// zero gst rate item not required to print in the billing
					if (objTax.CgstRate > 0)
					{
						gstItems.add(objTax);
					}
				}
			}
			else
			{
				this.mBTWrapper.WriteStringToPrinter(
						Utility.getLeftPaddedString(" ", 10),
						(byte) 0,
						TextAlignment.RIGHT_ALLIGN,
						false);
				this.mBTWrapper.WriteStringToPrinter(
						Utility.getLeftPaddedString(" ", 12),
						(byte) 0,
						TextAlignment.RIGHT_ALLIGN,
						true);
			}
			
			this.mBTWrapper.InsertEmptyLines(1);
			totalDiscount += item.DiscountAmount;
		}
		this.mBTWrapper.WriteSeparatorToPrinter();
	}

	String label, labelWithValue;

	label = (getResources().getString(R.string.print_item_count));
	labelWithValue = label + " " + lblCount.getText().toString();

	this.mBTWrapper.WriteStringToPrinter(
			labelWithValue,
			(byte) 0,
			TextAlignment.LEFT_ALLIGN,
			true);

	int taxesCount = 0;
	if (voucherInfo.Taxes != null)
	{
		taxesCount = voucherInfo.Taxes.size();
	}


	if (taxesCount != 0)
	{

		label = (getResources().getString(R.string.print_net_total_label));
		labelWithValue = "   " + label + itemTotal.getText().toString();
		this.mBTWrapper.WriteStringToPrinter(
				labelWithValue,
				(byte) 2,
				TextAlignment.RIGHT_ALLIGN,
				true);

		// The grand total line is built here but printed after the sundry lines, giving net total,
		// each sundry, then grand total.
		labelWithValue = "   " + (getResources().getString(R.string.print_grand_total_label)) + lblGrandTotal.getText().toString();

		for (int i = 0; i < taxesCount; i++)
		{
			EMobileVoucherTax taxItem = voucherInfo.Taxes.get(i);
			// Each sundry line reads name @ rate% = amount from the raw double values.
			String taxLine = taxItem.BillSundryName + " @ " + Double.toString(taxItem.Rate) + "% = " + Double.toString(taxItem.Amount);
			this.mBTWrapper.WriteStringToPrinter(
					taxLine,
					(byte) 0,
					TextAlignment.RIGHT_ALLIGN,
					true);
		}
	}
	else
	{
		// Without sundries a single total line is printed.
		labelWithValue = "   " + (getResources().getString(R.string.print_total_label)) + lblGrandTotal.getText().toString();
	}

	this.mBTWrapper.WriteStringToPrinter(
			labelWithValue,
			(byte) 2,
			TextAlignment.RIGHT_ALLIGN,
			true);

	String gstSlab;
	String cgst, sgst, cess, totalGst;
	if (gstItems.size() > 0)
	{

		this.mBTWrapper.WriteSeparatorToPrinter();
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString(" ", 4),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString("GST %", 10),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString("CGST", 12),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString("SGST", 12),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString("Cess", 12),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString("Total GST", 12),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				true);
		this.mBTWrapper.WriteSeparatorToPrinter();

		for (EMobileItemTax gstObj : gstItems)
		{
			this.mBTWrapper.WriteStringToPrinter(
					Utility.getLeftPaddedString(" ", 4),
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					false);

			if (gstObj.CessRate > 0.0)
			{
				gstSlab = Double.toString(gstObj.CgstRate) + " + " + Double.toString(gstObj.CessRate);
			}
			else
			{
				gstSlab = Double.toString(gstObj.CgstRate);
			}
			this.mBTWrapper.WriteStringToPrinter(
					Utility.getLeftPaddedString(gstSlab, 10),
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					false);

			cgst = Double.toString(gstObj.CgstAmount);
			this.mBTWrapper.WriteStringToPrinter(
					Utility.getLeftPaddedString(cgst, 12),
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					false);

			sgst = Double.toString(gstObj.SgstAmount);
			this.mBTWrapper.WriteStringToPrinter(
					Utility.getLeftPaddedString(sgst, 12),
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					false);

			cess = Double.toString(gstObj.CessAmount);

			this.mBTWrapper.WriteStringToPrinter(
					Utility.getLeftPaddedString(cess, 12),
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					false);

			totalGst = Double.toString(gstObj.TotalGstAmount);
			this.mBTWrapper.WriteStringToPrinter(
					Utility.getLeftPaddedString(totalGst, 12),
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					true);
		}
	}
	// Total GST and savings are printed as raw doubles, not through roundOff3Decimal.
	String gst = Double.toString(totalGST);
	String discount = Double.toString(totalDiscount);
	String grandtotal = lblGrandTotal.getText().toString();

	this.mBTWrapper.WriteSeparatorToPrinter();
	labelWithValue = "Total GST      : " + gst;

	this.mBTWrapper.WriteStringToPrinter(
			labelWithValue,
			(byte) 2,
			TextAlignment.LEFT_ALLIGN,
			true);

	labelWithValue = "Total Savings  : " + discount;

	this.mBTWrapper.WriteStringToPrinter(
			labelWithValue,
			(byte) 2,
			TextAlignment.LEFT_ALLIGN,
			true);

	labelWithValue = "Net Payable    : " + grandtotal;

	this.mBTWrapper.WriteStringToPrinter(
			labelWithValue,
			(byte) 2,
			TextAlignment.LEFT_ALLIGN,
			true);

	this.mBTWrapper.WriteSeparatorToPrinter();

	label = getResources().getString(R.string.print_footer_String);

	this.mBTWrapper.WriteStringToPrinter(
			label,
			(byte) 0,
			TextAlignment.LEFT_ALLIGN,
			false);

	this.mBTWrapper.InsertEmptyLines(4);

}

// endsection: Print voucher

    // Controls.

    // BT stuff.

    // Data objects.
    private void printOn2Inch() throws IOException {
        // Get the company.
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        // Same content as the 3 inch receipt laid out for a narrower printer: each item takes
        // three printed lines (serial, name and price; discount, amount and quantity; HSN, GST
        // rate and GST amount), and the total lines go through getLeftPaddedString with width 32.
        if(company == null)
            company = companyInfo;

        // Print header.
        mBTWrapper.WriteStringToPrinter(company.Print, (byte) 4, TextAlignment.CENTER_ALLIGN, true);

        if(! company.Address.isEmpty())
            mBTWrapper.WriteStringToPrinter(company.Address, (byte) 1, TextAlignment.CENTER_ALLIGN, true);

        if(! company.Mobile.isEmpty())
            mBTWrapper.WriteStringToPrinter("Contact No: " + company.Mobile, (byte) 1, TextAlignment.CENTER_ALLIGN, true);

        if(! company.GSTIN.isEmpty())
            mBTWrapper.WriteStringToPrinter("GSTIN: " + company.GSTIN, (byte) 2, TextAlignment.CENTER_ALLIGN, true);

        // Tax Invoice.
        mBTWrapper.WriteSeparatorToPrinter();
        mBTWrapper.WriteStringToPrinter("TAX INVOICE", (byte) 2, TextAlignment.CENTER_ALLIGN, true);
        mBTWrapper.WriteSeparatorToPrinter();

        // Voucher date and number.
        if(! voucherInfo.DateString.isEmpty())
            mBTWrapper.WriteStringToPrinter("Date: " + voucherInfo.DateString, (byte) 0, TextAlignment.LEFT_ALLIGN, true);

        if(! voucherInfo.Number.isEmpty()) {
            if (voucherInfo.SID != null && !voucherInfo.SID.isEmpty())
                mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number + " [" + voucherInfo.SID + "]", (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            else
                mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
        }

        // Voucher party.
        if(! voucherInfo.PartyName.isEmpty())
            mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_party_label) + " " + voucherInfo.PartyName, (byte) 0, TextAlignment.LEFT_ALLIGN, true);

        // Narration.
        if(! voucherInfo.Narration.isEmpty()) {
            mBTWrapper.InsertEmptyLines(1);
            mBTWrapper.WriteStringToPrinter(voucherInfo.Narration, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
        }
        else
            mBTWrapper.InsertEmptyLines(1);

        // Padding values are queried but the layout below uses fixed widths.
        mBTWrapper.getPaddedStringLength();
        mBTWrapper.getSecondLineStartPadding();

        // Items.
        double totalGst = 0;
        double totalSavings = 0;

        int itemCount = voucherInfo.Items.size();
        List<EMobileItemTax> taxes = new ArrayList<EMobileItemTax>();
        if(itemCount != 0) {
            // Write the table header.
            mBTWrapper.WriteSeparatorToPrinter();
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_Sno_label) + " ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(getResources().getString(R.string.print_itemName_label), 20), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_price_label), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Disc.", 7), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_amount_label), 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_quantity_label), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("HSN Code", 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST(%)", 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST Amt.", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

            mBTWrapper.WriteSeparatorToPrinter();

            for (int i = 0; i < itemCount; i++)
            {
                // get the item.
                EMobileItem itemInfo = voucherInfo.Items.get(i);
                String sno = Integer.toString(i + 1);

                // set the serial and item name.
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(sno + ". ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(itemInfo.ItemPrintName, 20), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(itemInfo.Price), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

                // determine if discount data.
                if(itemInfo.DiscountAmount > 0)
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(itemInfo.DiscountAmount), 7), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                else
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 7), (byte) 0, TextAlignment.LEFT_ALLIGN, false);


                String roundedAmount = Utility.roundOff3Decimal(company.CountryCode, itemInfo.Amount);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(roundedAmount, 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(itemInfo.Quantity), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

                // print the HSN code and tax rate if any.
                if(itemInfo.HsnCode != null)
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(itemInfo.HsnCode, 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                else
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);

                if(itemInfo.Tax != null) {

                    if (itemInfo.Tax.IgstRate == 0) {
                        if(itemInfo.Tax.CessRate > 0)
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(itemInfo.Tax.CgstRate + itemInfo.Tax.SgstRate) + " + " + Double.toString(itemInfo.Tax.CessRate), 8), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        else
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(itemInfo.Tax.CgstRate + itemInfo.Tax.SgstRate), 8), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

                        roundedAmount = Utility.roundOff3Decimal(company.CountryCode, itemInfo.Tax.CgstAmount + itemInfo.Tax.SgstAmount + itemInfo.Tax.CessAmount);
                        mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(roundedAmount, 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
                    } else {
                        if(itemInfo.Tax.CessRate > 0)
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(itemInfo.Tax.IgstRate) + " + " + Double.toString(itemInfo.Tax.CessRate), 8), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        else
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(itemInfo.Tax.IgstRate), 8), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

                        roundedAmount = Utility.roundOff3Decimal(company.CountryCode, itemInfo.Tax.IgstAmount + itemInfo.Tax.CessAmount);
                        mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(roundedAmount, 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
                    }

                    // tax summary data collection.
                    EMobileItemTax itemTax = itemInfo.Tax.copy();
                    if(itemInfo.Tax.IgstRate == 0)
                    {
                        // itemTax is a copy, so itemInfo.Tax stays as entered. CgstRate now holds
                        // the combined rate, e.g. CGST 9 + SGST 9 becomes 18.0.
                        itemTax.CgstRate = itemTax.CgstRate + itemTax.SgstRate;
                        itemTax.TotalGstAmount = itemTax.CgstAmount + itemTax.SgstAmount + itemTax.CessAmount;
                    }
                    else
                    {
                        itemTax.CgstRate = itemTax.IgstRate;
                        itemTax.TotalGstAmount = itemTax.IgstAmount + itemTax.CessAmount;
                        itemTax.CgstAmount = itemTax.IgstAmount;
                    }
                    totalGst += itemTax.TotalGstAmount;

                    boolean exists = false;
                    for(EMobileItemTax oldTax : taxes)
                    {
                        if(oldTax.CgstRate == itemTax.CgstRate)
                        {
                            exists = true;
                            oldTax.CessAmount = oldTax.CessAmount + itemTax.CessAmount;
                            oldTax.CgstAmount = oldTax.CgstAmount + itemTax.CgstAmount;
                            oldTax.SgstAmount = oldTax.SgstAmount + itemTax.SgstAmount;
                            oldTax.TotalGstAmount = oldTax.TotalGstAmount + itemTax.TotalGstAmount;
                        }
                    }

                    // The first item at a rate starts its row, and later items at that rate add
                    // their sums into it. Zero-rate items never get a summary row.
                    if(!exists && itemTax.CgstRate > 0)
                        taxes.add(itemTax);
                }
                else
                {
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, true);
                }

                mBTWrapper.InsertEmptyLines(1);

                totalSavings += itemInfo.DiscountAmount;
            }

            mBTWrapper.WriteSeparatorToPrinter();
        }

        // Set the total.
        String totalDescription = getResources().getString(R.string.print_item_count) + this.lblCount.getText().toString();
        // Unlike the 3 inch layout, no space separates the count label from the count.
        mBTWrapper.WriteStringToPrinter(totalDescription, (byte) 0, TextAlignment.LEFT_ALLIGN, true);

        // get the taxes in the voucher.
        int taxLength = 0;
        if(voucherInfo.Taxes != null)
            taxLength = voucherInfo.Taxes.size();

        // Display total.
        if(taxLength != 0)
        {
            totalDescription = "   " + getResources().getString(R.string.print_net_total_label) + this.itemTotal.getText().toString();
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(totalDescription, 32), (byte) 2, TextAlignment.RIGHT_ALLIGN, true);

            // Built before the sundry loop and printed after it, as in the 3 inch layout.
            totalDescription = "   " + getResources().getString(R.string.print_grand_total_label) + this.lblGrandTotal.getText().toString();

            for (int t = 0; t < taxLength; t++) {
                EMobileVoucherTax tax = voucherInfo.Taxes.get(t);
                String taxDescription = tax.BillSundryName + " @ " + Double.toString(tax.Rate) + "% = " + Double.toString(tax.Amount);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(taxDescription, 32), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
            }
        }
        else {
            totalDescription = "   " + getResources().getString(R.string.print_total_label) + this.lblGrandTotal.getText().toString();
        }

        mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(totalDescription, 32), (byte) 2, TextAlignment.RIGHT_ALLIGN, true);

        // Tax Summary.
        if(taxes.size() > 0)
        {
            mBTWrapper.WriteSeparatorToPrinter();
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" " , 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST %" , 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("CGST" , 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("SGST", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Cess", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Total GST", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            mBTWrapper.WriteSeparatorToPrinter();

            for(EMobileItemTax tax : taxes)
            {
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                if(tax.CessRate > 0)
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tax.CgstRate) + " + " + Double.toString(tax.CessRate), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                else
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tax.CgstRate), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);

                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tax.CgstAmount) , 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tax.SgstAmount), 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tax.CessAmount), 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tax.TotalGstAmount), 9), (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            }
        }

        mBTWrapper.WriteSeparatorToPrinter();
        mBTWrapper.WriteStringToPrinter("Total GST      : " + Double.toString(totalGst) , (byte) 2, TextAlignment.LEFT_ALLIGN, true);
        mBTWrapper.WriteStringToPrinter("Total Savings  : " + Double.toString(totalSavings) , (byte) 2, TextAlignment.LEFT_ALLIGN, true);
        mBTWrapper.WriteStringToPrinter("Net Payable    : " + this.lblGrandTotal.getText().toString()  , (byte) 2, TextAlignment.LEFT_ALLIGN, true);

        mBTWrapper.WriteSeparatorToPrinter();
        mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.print_footer_String), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
        mBTWrapper.InsertEmptyLines(4);
    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Second step of syncing, started by HttpAsyncTask with the reachable service URL as its first
     * argument. In the background it reads the stored voucher, posts it to that URL plus
     * /SyncSaleVoucher and returns the MID with the success flag; any exception gives null. On
     * success the screen switches to status 2 and locks header and signature; otherwise status
     * returns to 1.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForSyncing(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable dialog blocks the screen until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected EKeyValuePair  doInBackground(String... urls) {

            EKeyValuePair result = null;
            SyncData syncData = new SyncData(EditSaleVoucherActivity.this);
            EMobileSalesVoucher salesVoucher = null;
            try {
                // The voucher is read back from storage, so the copy just written by
                // saveVoucherInterim is the one sent.
                salesVoucher = (EMobileSalesVoucher) syncData.getVoucher(voucherInfo.MID);

                SyncSaleVoucherRequest request = new SyncSaleVoucherRequest();
                request.UserID = salesVoucher.UserID;
                request.SaleVoucher = salesVoucher;

                boolean reply = sendDataToServer(urls[0] + "/SyncSaleVoucher", request);
                result = new EKeyValuePair(String.valueOf(voucherInfo.MID), reply);
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
            }
            finally
            {
                syncData.destroy();
            }

            return result;
        }
        @Override
        protected void onPostExecute(EKeyValuePair result) {

            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                if(result == null)
                    showMessageBox("Could not perform the operation.");
                else if((Boolean)result.Value)
                {
                    showMessageBox(String.format("Sales Voucher \"MID-%s\" synced successfully.", result.Key));
                    voucherInfo.Status = 2;
                    enableDisableView(findViewById(R.id.header_tab), false);
                    enableDisableView(findViewById(R.id.signature_tab), false);
                    chkIgnoreSignature.setVisibility(View.GONE);
                    lblClearSignature.setVisibility(View.GONE);
                    svSignature.setEnabled(false);
                    // Rebuilds the options menu so the status 2 menu is shown.
                    invalidateOptionsMenu();
                }
                else
                {
                    showMessageBox(String.format("Sales \"MID-%s\" could not be synced.", result.Key));
                    voucherInfo.Status = 1;
                }
            }
            catch(Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }


    /**
     * First step of syncing: posts a connection test to the primary data service and, if that post
     * fails, to the secondary one. The result Key is the answering service URL, or empty when
     * neither answered or the reply carries the invalid-identifier or proxy-timeout code; Value
     * keeps the HTTP result for those codes so onPostExecute can show the server's message.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {

        ProgressDialog progressDialog;

        Context context;

        public HttpAsyncTask(Context pContext) {
            context = pContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx response = null;
            String requestString = "";
            try {
                response = new EKeyValuePairEx();
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                requestString = serializeData(request);
                String serviceName = Configuration.getDataService(EditSaleVoucherActivity.this, true);
                int timeOut = Configuration.getTimeOut(context, serviceName + "/Test");
                HttpResult result;
                result = ServiceHelper.doHttpPost(context, timeOut, new String[]{serviceName + "/Test", null, requestString});
                // Status 0 is treated as a completed post; the reply is still checked for the two
                // rejection codes.
                if (result.Status == 0)
                {
                    try {
                        TestConnectionResponse httpResponse = deserializeData(result.Message, TestConnectionResponse.class);
                        if (httpResponse == null) {
                            httpResponse = new TestConnectionResponse();
                        }
                        if (httpResponse.Code == Constants.INVALID_IDENTIFIER_CODE || httpResponse.Code == Constants.PROXY_TIMEOUT_CODE){
                            response.Key = "";
                            response.Value = result;
                        } else {
                            response.Key = serviceName;
                            response.Value = result;
                        }
                    } catch (JSONException e) {
                        // An unparseable reply from the primary service counts as no connection,
                        // with no attempt on the secondary.
                        response.Key = "";
                        response.Value = null;
                    }
                } else {
                    // The primary data service is unreachable, so the secondary one is tried.
                    serviceName = Configuration.getDataService(EditSaleVoucherActivity.this, false);
                    result = ServiceHelper.doHttpPost(context, timeOut, new String[]{serviceName + "/Test", null, requestString});
                    if (result.Status == 0) {
                        TestConnectionResponse httpResponse = deserializeData(result.Message, TestConnectionResponse.class);
                        if (httpResponse == null) {
                            httpResponse = new TestConnectionResponse();
                        }
                        if (httpResponse.Code == Constants.INVALID_IDENTIFIER_CODE || httpResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            response.Key = "";
                            response.Value = result;
                        } else {
                            response.Key = serviceName;
                            response.Value = result;
                        }
                    } else {
                        response.Key = "";
                        response.Value = null;
                    }
                }
            } catch (Exception e) {
                response.Key = "";
                response.Value = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            try {
                // An empty Key means the test failed: with no result the generic connection
                // message is shown; with a result, the server's message for either rejection code
                // is thrown and shown by the catch below.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) result.Value;
                        TestConnectionResponse httpResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (httpResponse == null) {
                            httpResponse = new TestConnectionResponse();
                        }
                        if (!httpResponse.Status && httpResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(httpResponse.Message);
                        }
                        if (!httpResponse.Status && httpResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(httpResponse.Message);
                        }
                    }
                } else {
                    // A non-empty Key is the working service URL, passed on as the sync task's
                    // first argument.
                    new HttpAsyncTaskForSyncing(EditSaleVoucherActivity.this).execute(new String[]{result.Key, null, null});
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());

            }
        }
    }
}
