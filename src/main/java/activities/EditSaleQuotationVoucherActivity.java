/*
 * Edits one stored sale quotation voucher. initializeVoucher loads it by the MID intent extra and
 * locks it; the header pickers and three kinds of popup then edit the shared voucherInfo, itemInfo
 * and taxInfo, and save, share, print and sync write it back before acting. Each item or bill
 * sundry popup is inflated afresh, validated and copied into a row on OK. An item OK then reruns
 * item total, serial numbers, sundry amounts, tax list, tax total and grand total, while a bill
 * sundry OK reruns the last three. Text watchers inside the popups keep quantity, price, discount,
 * amount and tax fields in step, detaching one another while they write. Sync saves locally, tests
 * the primary and then the secondary data service in HttpAsyncTask, and uploads in
 * HttpAsyncTaskForSyncing, whose result sets Status to 2 or 1; the edit lock is released in
 * onDestroy and on the double back press that closes the screen.
 */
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
import requests.SyncSaleQuotationVoucherRequest;
import requests.TestConnectionRequest;
import responses.SyncSaleQuotationVoucherResponse;
import responses.TestConnectionResponse;
import utilities.HttpResult;
import utilities.ServiceHelper;

/**
 * Activity for editing a sale quotation voucher across tabs. Each listener below logs any
 * exception and shows its message instead of letting it leave the UI callback.
 *
 * Edits one line of a sale quotation. Quantity, price, discount, amount and tax fields recompute
 * each other through text watchers. A watcher that writes into a field with its own watcher
 * detaches that watcher first, so the two do not keep triggering each other.
 *
 * Screen for editing a sale quotation voucher, split into Header, Item, Sundries and optional
 * Signature tabs.
 *
 * Screen for editing a sale quotation voucher. The header lives in voucherInfo and the item rows
 * in itemInfo, which is the same list the item adapter displays.
 *
 * Screen for editing a sale quotation voucher. Item, item tax and parameter entry each open as a
 * popup dialog built on demand.
 *
 * Activity for editing a sale quotation voucher. It also prints the voucher through a Bluetooth
 * printer wrapper.
 *
 * Edits a sale quotation voucher, prints it on a 2-inch Bluetooth printer and syncs it to the
 * server.
 */
public class EditSaleQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener{

    /**
     * Main tab host. onTabChanged reads its current index, and index 0 is the Header tab because
     * onCreate adds that tab first.
     */
    TabHost tabHost;
    /**
     * Read from the "FTE" intent extra. Only when it is true is the signature captured on save,
     * are the ignore and clear signature controls kept visible, and does back press force an
     * interim save.
     */
    boolean firstTimeEdit = false;
    /**
     * Voucher business object created in loadData. It reads, saves, deletes and locks the voucher
     * and builds the share message; onDestroy releases the lock through it and then destroys it.
     */
    MobileSaleQuotationVoucher bal;
    /**
     * Company of the loaded voucher, fetched by its CompanyID in initializeVoucher. Most handlers
     * use it when the company picker has no selection, mainly for the country code passed to the
     * rounding calls.
     */
    EMobileCompanyFull companyInfo;
    /**
     * Voucher being edited. preserveHeader and preserveVoucher copy the screen into it before each
     * save, and sync updates its SID and Status.
     */
    EMobileSaleQuotationVoucher voucherInfo;
    /**
     * Item rows. initializeVoucher takes voucherInfo.Items, or a new empty list when that is null,
     * and preserveVoucher assigns this list back to voucherInfo.Items.
     */
    List<EMobileItem> itemInfo;
    /**
     * Bill sundry rows, taken from and written back to voucherInfo.Taxes the same way as itemInfo.
     * Their order matters: updateSundries lets a sundry whose master has I3 4 use the row before
     * it, and getTaxableAmount stops at a certain kind of row.
     */
    List<EMobileVoucherTax> taxInfo;
    SaleQuotationItemAdapter adapter;
    SaleQuotationVoucherTaxAdapter taxAdapter;
    /**
     * Adapter for the List tab of the parameter popup; it is recreated each time an entry is
     * added.
     */
    ParameterItemAdapter parameterAdapter;
    /**
     * Working copy of the current item's parameters while the parameter popup is open.
     * lblParameter's tag only receives a copy of it when that popup's OK is pressed.
     */
    List<EMobileItemParameter> parameterList;
    /**
     * Last item tax built by preserveItemTax. The item tax popup's OK stores it in lblTaxDetail's
     * tag, which preserveItem reads into the row.
     */
    EMobileItemTax itemTaxDetail;
    double salePrice;
    /**
     * Decimal places passed to every roundOffDecimals call. Only the company picker's click
     * listener assigns it, from the chosen company's AmountDecimals.
     */
    int amountDecimals;
    boolean IsSyncedOnline = false;
    /**
     * Checked positions taken from an adapter's getSelectedIds when multi-select delete runs on
     * the item or tax list.
     */
    SparseBooleanArray selected;
    /**
     * Bluetooth print wrapper, created on the first print and reused afterwards; printVoucher
     * closes the device after each print.
     */
    BTPrintWrapper mBTWrapper;
    /**
     * Set once a first-time edit has been saved with its signature, so onBackPressed stops forcing
     * an interim save on every press.
     */
    boolean signLocChangesSaved = false;

    ImageView btnAdd;
    ImageView btnAddParameter;
    ImageView btnAddTax;
    ImageView btnOK;
    CheckBox chkIgnoreSignature;
    DropDownListEx ddlBillSundry;
    DropDownListEx ddlBillSundryPartyAccount;
    DropDownListEx ddlBillSundrySaleAccount;
    DropDownListEx ddlSeries, ddlParty, ddlCompany, ddlSaleType, ddlGodown, ddlItemGroup, ddlItem, ddlUnit;
    DropDownListEx ddlParameter1;
    DropDownListEx ddlParameter2;
    DropDownListEx ddlParameter3;
    DateTimePickerEx dtpDate;
    TextView itemTotal,taxTotal,lblGrandTotal,lblParameter,lblTaxDetail;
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
    TextView lblIGSTAmount;
    TextView lblIGSTRate;
    TextView lblItemMrp;
    TextView lblMRP;
    TextView lblOutstanding;
    TextView lblParameter1;
    TextView lblParameter2;
    TextView lblParameter3;
    TextView lblSGSTAmount;
    TextView lblSGSTRate;
    TextView lblStock;
    TextView lblTaxPercent;
    ListViewEx lstItems;
    ListView lstParameters;
    ListViewEx lstTaxes;
    RelativeLayout pnlGodown;
    RelativeLayout pnlSaleType;
    SignatureView svSignature;
	EditText txtQuantity, txtPrice, txtDiscountValue, txtDiscountAmount, txtAmount, txtAmountWithTax, txtSGSTRate, txtSGSTAmount, txtCGSTRate, txtCGSTAmount, txtIGSTRate, txtIGSTAmount, txtCessRate, txtCessAmount;
    EditText txtDescription1;
	TextView txtEffectivePrice;
    EditText txtMRP;
    EditText txtNarration;
    EditTextEx txtNumber;
    EditText txtParameter1;
    EditText txtParameter2;
    EditText txtParameter3;
    EditText txtParameterQuantity;
    EditText txtTaxAmount;
    EditText txtTaxNarration;
    EditText txtTaxPercent;

    /**
     * Opens a fresh item popup in add mode. Every popup inflates new views, so ddlItem's tag
     * starts empty and preserveItem appends a new row instead of editing one.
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
     * A bill sundry can only be added once the voucher has at least one item, because the popup's
     * amount calculations are built from the item rows.
     */
    View.OnClickListener btnAddTaxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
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
    /**
     * Checking the box puts a placeholder drawable in the signature pad and disables both the pad
     * and the clear link; unchecking wipes the pad and re-enables them. validateVoucher accepts an
     * empty pad while the box is checked.
     */
    CompoundButton.OnCheckedChangeListener chkIgnoreSignCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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
    /**
     * Wipes the pad so the signature can be drawn again; validateVoucher then sees an empty pad
     * unless the ignore box is checked.
     */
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
    /**
     * Reloads every company-dependent list for the chosen company. Each loader receives the user
     * id first and the company SID second; loadDate and loadNumber only test whether that second
     * value is above 0, so with a company they restore the voucher's date and number.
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
                    loadSaleTypes(cache.getUserId(), company.SID);
                    loadGodowns(cache.getUserId(), company.SID);

                    // Sale type and godown pickers appear only for companies with TaxApplicable
                    // and MultiGodown set, matching validateVoucher, which requires those fields
                    // only under the same flags.
                    if (company.TaxApplicable)
                        pnlSaleType.setVisibility(View.VISIBLE);
                    else
                        pnlSaleType.setVisibility(View.GONE);

                    if(company.MultiGodown)
                        pnlGodown.setVisibility(View.VISIBLE);
                    else
                        pnlGodown.setVisibility(View.GONE);

                    amountDecimals = company.AmountDecimals;
                }
                else {
                    // Without a company every loader gets 0 as the second argument, so date and
                    // number are cleared and both optional panels are hidden.
                    loadSeries(cache.getUserId(), 0);
                    loadDate(cache.getUserId(), 0);
                    loadNumber(cache.getUserId(), 0);
                    loadParties(cache.getUserId(), 0);
                    loadSaleTypes(cache.getUserId(), 0);
                    loadGodowns(cache.getUserId(), 0);
                    pnlSaleType.setVisibility(View.GONE);
                    pnlGodown.setVisibility(View.GONE);
                }
                // Resets the narration box to the narration stored on the voucher, in both
                // branches.
                txtNarration.setText(voucherInfo.Narration);
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    /**
     * Shows the party's PD1 as an outstanding balance when the user may see it. A negative PD1 is
     * printed as its absolute value followed by Dr., anything else followed by Cr.; for example
     * PD1 of -250 shows the rounded 250 with Dr.
     */
    AdapterView.OnItemClickListener ddlPartyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
                if (party != null) {
                    if(userPermissions.hasShowPartyOutstandingPermission(cache.getUserId())) {
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        // Falls back to the voucher's company only to get the country code for the
                        // rounding call.
                        if (company == null)
                            company = companyInfo;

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
    /**
     * Re-lists items under the newly chosen group; loadItems reads the group selection itself, so
     * only the company SID, or 0 without a company, is passed.
     */
    AdapterView.OnItemClickListener ddlItemGroupClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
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
    /**
     * Prepares the item popup for the chosen item: loads its units, shows stock, locks the price,
     * effective price and amount fields when the user may not edit prices, and shows the parameter
     * link when parameters exist for the item's Group and item.B25 is set.
     */
    AdapterView.OnItemClickListener ddlItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                // Falls back to the voucher's company so units, stock and the series configuration
                // still load when the picker has no selection.
                if (company == null)
                    company = companyInfo;

                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();

                // companyId is 0 without a company; the else branch still reloads units, for item
                // code 0, and clears stock and the parameter link.
                long companyId = company == null ? 0 : company.SID;
                if (company != null && item != null) {
                    loadUnits(cache.getUserId(), company.SID, item.Code, company.PackagingUnit);
                    // With the stock permission the PD1 value is shown as a rounded number;
                    // otherwise only whether it is above zero is shown as In Stock or Out of
                    // Stock.
                    if(userPermissions.hasShowStockQuantityPermission(cache.getUserId()))
                        lblStock.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.PD1));
                    else {
                        if(item.PD1 > 0)
                            lblStock.setText("In Stock");
                        else
                            lblStock.setText("Out of Stock");
                    }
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

                    // Uses the same company SID and item Group key that loadParameters later uses
                    // when the link is clicked.
                    if (isParameterExists(cache.getUserId(), company.SID, item.Group) && item.B25)
                        lblParameter.setVisibility(View.VISIBLE);
                    else
                        lblParameter.setVisibility(View.GONE);
                } else {
                    loadUnits(cache.getUserId(), companyId, 0, company != null && company.PackagingUnit);
                    lblStock.setText("");
                    lblParameter.setVisibility(View.GONE);
                }

                // Discount and MRP visibility come from the series configuration, so nothing more
                // is done without both a company and a series.
                if (company == null || series == null)
                    return;

                // The configuration is looked up by user, company SID and series Code.
                MobileVoucherConfiguration configuration = new MobileVoucherConfiguration(getBaseContext());
                EMobileVoucherConfiguration voucherConfig = configuration.getSeriesConfiguration(cache.getUserId(), companyId, series.Code);

                // B3 only ever makes the discount and effective price fields visible here; this
                // listener never hides them again.
                if (voucherConfig.B3) {
                    lblDiscountValue.setVisibility(View.VISIBLE);
                    txtDiscountValue.setVisibility(View.VISIBLE);
                    lblDiscountAmount.setVisibility(View.VISIBLE);
                    txtDiscountAmount.setVisibility(View.VISIBLE);
                    lblEffectivePrice.setVisibility(View.VISIBLE);
                    txtEffectivePrice.setVisibility(View.VISIBLE);
                }
                // With B61 the MRP field is shown and prefilled with item.D2 rounded to
                // amountDecimals; preserveItem falls back to D2 when this field parses to 0.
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
    /**
     * Defaults the price for the chosen unit. Positions follow the list built by loadUnits: 0 is
     * the placeholder, 1 and 2 the first two units listed, and any later position the package
     * price. Defaulting is skipped whenever the user has the stop-price-defaulting permission,
     * leaving the typed price.
     */
    AdapterView.OnItemClickListener ddlUnitClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company == null)
                    company = companyInfo;

                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull unit = (EMobileMasterFull) ddlUnit.getSelectedItem();
                // A missing company, item or unit clears the price and the MRP label and stops
                // before any price is defaulted.
                if (company == null || item == null || unit == null) {
                    txtPrice.setText("");
                    lblItemMrp.setText("");
                    return;
                }
                else {
                    if (position == 0) {
                        txtPrice.setText("");
                        lblItemMrp.setText("");
                    } else if (position == 1) {
                        if(!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            // For company Version 16 or 17 the item's I7 chooses between D21 and
                            // D3; for other versions B20 chooses whether D3 is scaled by D1. For
                            // example, with B20 set, D3 of 100 and D1 of 12, position 1 gives
                            // 1200.
                            if ("16".equals(company.Version) || "17".equals(company.Version)) {
                                if (item.I7 == 1)
                                    txtPrice.setText(String.valueOf(item.D21 * item.D1));
                                else
                                    txtPrice.setText(String.valueOf(item.D3));
                            } else {
                                if (item.B20)
                                    txtPrice.setText(String.valueOf(item.D3 * item.D1));
                                else
                                    txtPrice.setText(String.valueOf(item.D3));
                            }
                        }
                    } else if (position == 2) {
                        if(!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            if ("16".equals(company.Version) || "17".equals(company.Version)) {
                                if (item.I7 == 0)
                                    txtPrice.setText(String.valueOf(item.D3 / item.D1));
                                else
                                    txtPrice.setText(String.valueOf(item.D21));
                            } else {
                                // For other versions position 2 divides D3 by D1 when B20 is
                                // clear; with D3 of 100 and D1 of 12 that is about 8.333, written
                                // unrounded because String.valueOf is used.
                                if (!item.B20)
                                    txtPrice.setText(String.valueOf(item.D3 / item.D1));
                                else
                                    txtPrice.setText(String.valueOf(item.D3));
                            }
                        }
                    } else {
                        // A package price from D25 is only defaulted for Version 16 or 17
                        // companies that have PackagingUnit set; otherwise the price field is left
                        // as it was.
                        if(!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId()))
                            if (("16".equals(company.Version) || "17".equals(company.Version)) && company.PackagingUnit)
                                txtPrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.D25));
                    }
                    // Writing txtPrice above runs the price watcher, which sets an effective price
                    // net of any discount; the next line then overwrites it with the list price.
                    salePrice = Utility.parseDouble(txtPrice.getText().toString());
                    txtEffectivePrice.setText(txtPrice.getText().toString());
                    // lblItemMrp shows D2 only for users with the MRP permission; without it the
                    // label keeps its previous text, which only position 0 clears.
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


	/**
	 * Recomputes discount amount, amount and amount with tax when the quantity changes, using the
	 * discount percentage in txtDiscountValue. For example quantity 3, price 50 and a 10% discount
	 * give a discount amount of 15 and an amount of 135.
	 */
	TextWatcher txtQuantityTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try{
				// detach the amount listener so setting the amount does not recompute the price
				txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
				String strPrice = txtPrice.getText().toString();
				// Both quantity and price must be numbers. A non-numeric price leaves every field
				// as it was, while a non-numeric quantity sets the amount to 0.00.
				if(Utility.isNumber(s)){
					if(Utility.isNumber(strPrice)) {
						double quantity = Utility.parseDouble(s);
						double price = Utility.parseDouble(strPrice);
						double amount,discountVal,discountAmount;
						EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
						amount = quantity * price;
						// The discount amount is written while its own watcher is attached, so
						// that watcher runs inside this call and recomputes the percentage,
						// effective price and amount from it.
						if (!txtDiscountValue.getText().toString().isEmpty()) {
							discountVal = Double.parseDouble(txtDiscountValue.getText().toString());
							discountAmount = (price * discountVal / 100) * quantity;

							txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountAmount));
							txtAmount.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, (amount - discountAmount)));
						}
						else{
							txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
						}
						// Amount with tax is reset to the plain amount; item tax is only added
						// back when the item tax popup's OK is pressed.
						txtAmountWithTax.setText(txtAmount.getText());
					}
				}
				else{
					txtAmount.setText("0.00");
				}
				txtAmount.addTextChangedListener(txtAmountTextChangedListener);
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Recomputes amount and effective price when the list price changes, applying the percentage
	 * in txtDiscountValue. For example price 50, quantity 3 and 10% give a discount amount of 15,
	 * an amount of 135 and an effective price of 45.
	 */
	TextWatcher txtPriceTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try{
				txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
				String strQuantity = txtQuantity.getText().toString();
				if(Utility.isNumber(s)){
					if(Utility.isNumber(strQuantity)) {
						double quantity=0;
						double oldDiscount = Utility.parseDouble(txtDiscountAmount.getText().toString());
						if(Utility.isNumber(strQuantity)){
							quantity = Utility.parseDouble(strQuantity);
						}
						double price = Utility.parseDouble(s),amount, discountVal, discountAmount;
						EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
						// Falls back to the voucher's company so the rounding calls have a country
						// code.
						if(company==null)
							company = companyInfo;

						amount = price * quantity;

						// With an empty percentage the amount is simply price times quantity and
						// the discount amount is left as it was.
						if (!txtDiscountValue.getText().toString().isEmpty()) {
							discountVal = Double.parseDouble(txtDiscountValue.getText().toString());
							discountAmount = (price * discountVal / 100 * quantity);
							amount-=discountAmount;

							txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, discountAmount));
							txtAmount.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, amount));
						}
						else
							txtAmount.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, amount));

						// Effective price is the net amount per unit, written unrounded through
						// String.valueOf.
						txtEffectivePrice.setText(String.valueOf(amount/quantity));
						txtAmountWithTax.setText(txtAmount.getText());
					}
				}
				else{
					txtAmount.setText("0.00");
				}
				txtAmount.addTextChangedListener(txtAmountTextChangedListener);
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};



	/**
	 * The cess amount is the percentage typed here applied to the current amount; for example 12
	 * on an amount of 1000 gives 120, rounded to amountDecimals. An empty rate writes 0.00.
	 */
	TextWatcher txtCessRateTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				if(s.toString().isEmpty()){
					 txtCessAmount.setText("0.00");
				}
				else {
					double taxRate = Utility.parseDouble(s.toString()), taxAmount, grossAmount = Utility.parseDouble(txtAmount.getText().toString());
					EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
					taxAmount = grossAmount * taxRate / 100;

					txtCessAmount.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, taxAmount));
				}
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	/**
	 * Turns a discount percentage into a per-unit discount and recomputes the rest. For example
	 * price 200, 5% and quantity 4 give 10 off per unit, an effective price of 190, a discount
	 * amount of 40 and an amount of 760.
	 */
	TextWatcher txtDiscountValueTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Both dependent watchers are detached so that writing the discount amount and the
			// amount does not recompute this percentage or the price in turn; they are reattached
			// after the writes.
			txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
			txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
			try{
				String strPrice = txtPrice.getText().toString();
				// Without a list price nothing is recomputed, but the watchers are still
				// reattached below.
				if(!strPrice.isEmpty()){
					double price, dis=0;
					try{
						price = Utility.parseDouble(strPrice);
						if (txtDiscountValue.getText().toString() != "0.0") {
							dis = Utility.parseDouble(txtDiscountValue.getText().toString());
							dis = price / 100 * dis;
							price= price - dis;
						}

					}catch (Exception ex){
						// If parsing throws, both the price and the per-unit discount stay 0, so
						// the discount amount, effective price and amount all show 0.
						ex.printStackTrace();
						price=0;
					}
					EMobileCompanyFull company= (EMobileCompanyFull)ddlCompany.getSelectedItem();
					if(company==null)
						company = companyInfo;
					txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, dis * Utility.parseDouble(txtQuantity.getText().toString())));
					txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, price));
					txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, price * Utility.parseDouble(txtQuantity.getText().toString())));
					txtAmountWithTax.setText(txtAmount.getText());
				}
				txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
				txtAmount.addTextChangedListener(txtAmountTextChangedListener);
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * Reverse of the percentage watcher: a typed discount amount sets the percentage, effective
	 * price and amount. For example a discount of 40 on quantity 4 at price 200 gives 5%, an
	 * effective price of 190 and an amount of 760.
	 */
	TextWatcher txtDiscountAmountTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Detaches the percentage and amount watchers for the same reason the percentage
			// watcher does, and reattaches both once the fields are written.
			txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
			txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
			try{
				String strPrice = txtPrice.getText().toString();
				if(!strPrice.isEmpty()){
					double price=0, dis=0;
					try{
						price = Utility.parseDouble(strPrice);
						if (txtDiscountAmount.getText().toString() != "0.0") {
							// discount per unit, then as a percentage of the undiscounted price
							double disPerUnit = Utility.parseDouble(txtDiscountAmount.getText().toString())/Utility.parseDouble(txtQuantity.getText().toString());
							dis = disPerUnit * 100 / price;
							price=price-disPerUnit;
						}

					}catch (Exception ex){
						// A parse failure leaves the percentage at 0 and sets the effective price
						// and the amount to 0.
						ex.printStackTrace();
						price=0;
					}
					EMobileCompanyFull comp = (EMobileCompanyFull)ddlCompany.getSelectedItem();
					txtDiscountValue.setText(Utility.roundOffDecimals(comp.CountryCode,amountDecimals, dis));
					txtEffectivePrice.setText(Utility.roundOffDecimals(comp.CountryCode,amountDecimals, price));
					txtAmount.setText(Utility.roundOffDecimals(comp.CountryCode,amountDecimals, price * Utility.parseDouble(txtQuantity.getText().toString())));
					txtAmountWithTax.setText(txtAmount.getText());
				}
				txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
				txtAmount.addTextChangedListener(txtAmountTextChangedListener);
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * Works backwards from a typed amount: price becomes (discount amount + amount) / quantity and
	 * effective price becomes amount / quantity. For example amount 760, discount 40 and quantity
	 * 4 give price 200 and effective price 190.
	 */
	TextWatcher txtAmountTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try{
				// detach the price listener so setting the price does not recompute the amount
				txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
				double price,dis=0,quantity=0;
				String amt = txtAmount.getText().toString();
				String qnt = txtQuantity.getText().toString();

				dis = Utility.parseDouble(txtDiscountAmount.getText().toString());
				price = Utility.parseDouble(amt);
				if(Utility.isNumber(qnt))
					quantity = Utility.parseDouble(qnt);

				// With a non-numeric or zero quantity neither price is changed, which also keeps
				// the divisions below from running with a divisor of 0.
				if(quantity != 0) {
					txtPrice.setText(String.valueOf((dis + price) / quantity));
					txtEffectivePrice.setText(String.valueOf(price / quantity));
				}
				txtPrice.addTextChangedListener(txtPriceTextChangedListener);
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Opens the parameter popup for the selected item. The list kept in lblParameter's tag is
	 * copied into parameterList, so additions and deletions in the popup touch only the copy until
	 * its OK replaces the tag.
	 */
	View.OnClickListener lblParameterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{
				// The first click creates an empty tag list so the copy below always has a list to
				// read.
				if(lblParameter.getTag()==null)
				{
					lblParameter.setTag(new ArrayList<EMobileItemParameter>());
				}
				parameterList = new ArrayList<EMobileItemParameter>();
				parameterList.addAll((List<EMobileItemParameter>)lblParameter.getTag());
				EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
				EMobileMasterFull item = (EMobileMasterFull)ddlItem.getSelectedItem();
				// Parameters are looked up by the selected company's SID and the item's Group, the
				// same key isParameterExists used to decide whether this link is shown.
				long userId = cache.getUserId(), masterId = company.SID, masterGroupId = item.Group;
				List<EMobileParameter> parameterInfoList=loadParameters(userId,masterId,masterGroupId);
				openParameterPopup(parameterInfoList);
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};


	/**
	 * Opens the item tax popup for the tax kept in lblTaxDetail's tag, creating an empty
	 * EMobileItemTax there the first time; editItem puts the edited row's own tax in that tag.
	 */
	View.OnClickListener lblTaxDetailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{
				if(lblTaxDetail.getTag()==null)
				{
					lblTaxDetail.setTag(new EMobileItemTax());
				}
				itemTaxDetail = new EMobileItemTax();
				itemTaxDetail = (EMobileItemTax)lblTaxDetail.getTag();
				openItemTaxPopup(itemTaxDetail);
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};

	//region Tax amount changed events
	TextWatcher txtSGSTRateTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		// The SGST amount is the rate applied to the current amount; for example 9 on 1000 gives
		// 90, rounded to amountDecimals. An empty rate writes 0.00.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				if(s.toString().isEmpty())
					txtSGSTAmount.setText("0.00");
				else {
					double taxRate = Utility.parseDouble(s.toString()), taxAmount, grossAmount = Utility.parseDouble(txtAmount.getText().toString());
					EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
					if(company==null)
						company = companyInfo;
					taxAmount = grossAmount * taxRate / 100;

					txtSGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, taxAmount));
				}
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	TextWatcher txtCGSTRateTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		// Same calculation as the SGST watcher, writing txtCGSTAmount; the popup's prefilled rate
		// runs it as soon as the item tax popup opens.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				if(s.toString().isEmpty())
					txtCGSTAmount.setText("0.00");
				else {
					double taxRate = Utility.parseDouble(s.toString()), taxAmount, grossAmount = Utility.parseDouble(txtAmount.getText().toString());
					EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
					if(company==null)
						company = companyInfo;
					taxAmount = grossAmount * taxRate / 100;

					txtCGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, taxAmount));
				}
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	TextWatcher txtIGSTRateTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		// Same calculation for IGST; the IGST fields are only shown when the sale type's I1 is not
		// 0.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				if(s.toString().isEmpty())
					txtIGSTAmount.setText("0.00");
				else {
					double taxRate = Utility.parseDouble(s.toString()), taxAmount, grossAmount = Utility.parseDouble(txtAmount.getText().toString());
					EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
					if(company==null)
						company = companyInfo;
					taxAmount = grossAmount * taxRate / 100;

					txtIGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, taxAmount));
				}
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};


    /**
     * Sets up the tax popup for the chosen bill sundry. The sale account and party account pickers
     * appear when B9 is clear and B11 or B12 is set; both are filled by loadBillSundryParty, which
     * loads one shared list into both.
     */
    AdapterView.OnItemClickListener ddlBillSundryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            try {
                EMobileCompanyFull com = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                if (com == null)
                    com = companyInfo;

                EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

                // Nothing happens without a company, since companyInfo is the only fallback.
                if (com != null) {
                    if (sundry != null) {
                        if (sundry.B9 == false && sundry.B11 == true) {
                            ddlBillSundrySaleAccount.setVisibility(View.VISIBLE);
                            lblBillSundrySaleAccount.setVisibility(View.VISIBLE);
                            loadBillSundryParty(cache.getUserId(), com.SID);
                        } else {
                            ddlBillSundrySaleAccount.setVisibility(View.GONE);
                            lblBillSundrySaleAccount.setVisibility(View.GONE);
                        }
                        if (sundry.B9 == false && sundry.B12 == true) {
                            ddlBillSundryPartyAccount.setVisibility(View.VISIBLE);
                            lblBillSundryParty.setVisibility(View.VISIBLE);
                            loadBillSundryParty(cache.getUserId(), com.SID);
                        } else {
                            ddlBillSundryPartyAccount.setVisibility(View.GONE);
                            lblBillSundryParty.setVisibility(View.GONE);
                        }
                        // For tax-applicable companies the percentage depends on the sundry: with
                        // I2 of 0 it is fixed at 0.0 and disabled and the amount is D2; otherwise
                        // it is enabled and prefilled. Later assignments win, so an I5 of 51, 52,
                        // 53 or 1 overrides a positive D2 with the sale type's D4 or D1.
                        if (com.TaxApplicable) {
                            EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType.getSelectedItem();

                            // Without a sale type the percentage and amount are left as they were.
                            if (saleType != null) {
                                if (sundry.I2 == 0) {
                                    txtTaxPercent.setText("0.0");
                                    txtTaxPercent.setEnabled(false);
                                    txtTaxAmount.setText(Utility.roundOffDecimals(com.CountryCode, amountDecimals, sundry.D2));
                                } else {
                                    // Each write to txtTaxPercent below runs its watcher, which
                                    // recomputes the amount from the new percentage.
                                    txtTaxPercent.setEnabled(true);

                                    if (sundry.D2 > 0)
                                        txtTaxPercent.setText(Utility.roundOffDecimals(com.CountryCode, amountDecimals, sundry.D2));

                                    if (sundry.I5 == 51)
                                        txtTaxPercent.setText(Utility.roundOffDecimals(com.CountryCode, amountDecimals, saleType.D4));

                                    if ((sundry.I5 == 52 || sundry.I5 == 53 || sundry.I5 == 1))
                                        txtTaxPercent.setText(Utility.roundOffDecimals(com.CountryCode, amountDecimals, saleType.D1));
                                }
                            }
                        } else {
                            txtTaxPercent.setText("0.0");
                            txtTaxAmount.setText("0.0");
                        }
                    } else {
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

    /**
     * Computes the bill sundry amount from the percentage. The sundry's I2 chooses the method: 1
     * applies the rate as a percentage of a base, 2 multiplies it by the total item Quantity, and
     * 3 by the total AltQuantity; any other I2 leaves the amount alone. For example I2 of 2,
     * quantities 3 and 2 and a rate of 4 give 20.
     */
    TextWatcher txtTaxPercentTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            try {
                // Detach the amount watcher so updating the amount does not recalculate the percent
                txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

                EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

                double total = 0.0;

                EMobileCompanyFull com = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                if (com == null)
                    com = companyInfo;

                String grandTotalStr = itemTotal.getText().toString();

                // An empty percentage writes 0.00, and an empty item total label skips the
                // calculation entirely.
                if (s.toString().isEmpty()) {
                    txtTaxAmount.setText("0.00");
                } else if (!grandTotalStr.isEmpty()) {
                    total = Utility.parseDouble(grandTotalStr);

                    if (sundry != null) {
                        if (sundry.I2 == 1) {
                            // For I2 of 1, I3 picks the base: 0 sums price times quantity, 1 sums
                            // MRP times quantity, 2 and 8 use the item total label, 4 the amount
                            // of the last bill sundry in taxInfo, and 6 getTaxableAmount. A
                            // non-zero D1 then takes that percentage of the base, and any other I3
                            // gives a base of 0.
                            switch (sundry.I3) {
                                case 0:
                                    total = 0;
                                    for (EMobileItem item : itemInfo) {
                                        if (sundry.D1 == 0)
                                            total += item.Price * item.Quantity;
                                        else
                                            total += (item.Quantity * item.Price / 100) * sundry.D1;
                                    }
                                    break;
                                case 1:
                                    total = 0;
                                    for (EMobileItem item : itemInfo) {
                                        if (sundry.D1 == 0)
                                            total += item.MRPPrice * item.Quantity;
                                        else
                                            total += (item.Quantity * item.MRPPrice / 100) * sundry.D1;
                                    }
                                    break;
                                case 2:
                                    if (sundry.D1 != 0)
                                        total = (total / 100) * sundry.D1;
                                    break;
                                case 4:
                                    if (taxInfo.size() > 0) {
                                        EMobileVoucherTax tax = taxInfo.get(taxInfo.size() - 1);

                                        if (sundry.D1 == 0)
                                            total = tax.Amount;
                                        else
                                            total = (tax.Amount / 100) * sundry.D1;
                                    } else
                                        total = 0;
                                    break;
                                case 6:
                                    total = getTaxableAmount();
                                    if (sundry.D1 != 0)
                                        total = (total / 100) * sundry.D1;
                                    break;
                                case 8:
                                    if (sundry.D1 != 0)
                                        total = (total / 100) * sundry.D1;
                                    break;
                                default:
                                    total = 0;
                                    break;
                            }

                            // Example: I3 of 0 with D1 of 0 and items of 2 at 100 and 1 at 50 give
                            // a base of 250, and a rate of 18 then gives 45.
                            double taxRate = Utility.parseDouble(txtTaxPercent.getText().toString());

                            txtTaxAmount.setText(Utility.roundOffDecimals(com.CountryCode, amountDecimals, (total / 100) * taxRate));
                        } else if (sundry.I2 == 2) {
                            total = 0;

                            for (EMobileItem item : itemInfo) {
                                total += item.Quantity;
                            }

                            double taxRate = Utility.parseDouble(txtTaxPercent.getText().toString());

                            txtTaxAmount.setText(Utility.roundOffDecimals(com.CountryCode, amountDecimals, total * taxRate));
                        } else if (sundry.I2 == 3) {
                            total = 0;

                            for (EMobileItem item : itemInfo) {
                                total += item.AltQuantity;
                            }

                            double taxRate = Utility.parseDouble(txtTaxPercent.getText().toString());

                            txtTaxAmount.setText(Utility.roundOffDecimals(com.CountryCode, amountDecimals, total * taxRate));
                        }
                    }
                }

                // The amount watcher is reattached even when no branch above wrote the amount.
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

    /**
     * Inverse of the percentage watcher: it recomputes the percentage from a typed amount using
     * the same base rules. For I2 of 1 the percentage is amount × 100 / base, so 45 on a base of
     * 250 gives 18; for I2 of 2 and 3 it is the amount divided by the summed quantity.
     */
    TextWatcher txtTaxAmountTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            try {
                // Detach the percent watcher so updating the percent does not recalculate the amount
                txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);

                EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

                double total = 0.0;

                EMobileCompanyFull com = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                if (com == null)
                    com = companyInfo;

                String grandTotalStr = itemTotal.getText().toString();

                // An empty amount writes 0.00 into the percentage, and an empty item total label
                // skips the calculation.
                if (s.toString().isEmpty()) {
                    txtTaxPercent.setText("0.00");
                } else if (!grandTotalStr.isEmpty()) {
                    total = Utility.parseDouble(grandTotalStr);

                    if (sundry != null) {
                        if (sundry.I2 == 1) {
                            switch (sundry.I3) {
                                case 0:
                                    total = 0;
                                    for (EMobileItem item : itemInfo) {
                                        if (sundry.D1 == 0)
                                            total += item.Price * item.Quantity;
                                        else
                                            total += (item.Quantity * item.Price / 100) * sundry.D1;
                                    }
                                    break;
                                case 1:
                                    total = 0;
                                    for (EMobileItem item : itemInfo) {
                                        if (sundry.D1 == 0)
                                            total += item.MRPPrice * item.Quantity;
                                        else
                                            total += (item.Quantity * item.MRPPrice / 100) * sundry.D1;
                                    }
                                    break;
                                case 2:
                                    if (sundry.D1 != 0)
                                        total = (total / 100) * sundry.D1;
                                    break;
                                case 4:
                                    if (taxInfo.size() > 0) {
                                        EMobileVoucherTax tax = taxInfo.get(taxInfo.size() - 1);

                                        if (sundry.D1 == 0)
                                            total = tax.Amount;
                                        else
                                            total = (tax.Amount / 100) * sundry.D1;
                                    } else
                                        total = 0;
                                    break;
                                case 6:
                                    total = getTaxableAmount();
                                    if (sundry.D1 != 0)
                                        total = (total / 100) * sundry.D1;
                                    break;
                                case 8:
                                    if (sundry.D1 != 0)
                                        total = (total / 100) * sundry.D1;
                                    break;
                                default:
                                    total = 0;
                                    break;
                            }

                            double taxAmount = Utility.parseDouble(txtTaxAmount.getText().toString());

                            txtTaxPercent.setText(Utility.roundOffDecimals(com.CountryCode, amountDecimals, (taxAmount * 100) / total));
                        } else if (sundry.I2 == 2) {
                            total = 0;

                            for (EMobileItem item : itemInfo) {
                                total += item.Quantity;
                            }

                            double taxAmount = Utility.parseDouble(txtTaxAmount.getText().toString());

                            // Example: an amount of 20 over quantities summing to 5 gives a
                            // per-unit rate of 4.
                            txtTaxPercent.setText(Utility.roundOffDecimals(com.CountryCode, amountDecimals, taxAmount / total));
                        } else if (sundry.I2 == 3) {
                            total = 0;

                            for (EMobileItem item : itemInfo) {
                                total += item.AltQuantity;
                            }

                            double taxAmount = Utility.parseDouble(txtTaxAmount.getText().toString());

                            txtTaxPercent.setText(Utility.roundOffDecimals(com.CountryCode, amountDecimals, taxAmount / total));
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
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Releases the edit lock taken in initializeVoucher and destroys the business object; the lock
     * is only released when a voucher object exists.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            if (bal != null) {
                if (voucherInfo != null)
                    bal.setLock(voucherInfo.MID, (byte) 0);
                bal.destroy();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Leaving needs two back presses within BACK_PRESS_DELAY milliseconds, and each press records
     * its time in backPressed. On a first-time edit not yet saved with its signature, every press
     * first tries an interim save, and a failed validation keeps the user on the screen.
     */
    @Override
    public void onBackPressed() {
        try {
            if (firstTimeEdit && !signLocChangesSaved) {
                if (!saveVoucherInterim(true))
                    return;
            }

            if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
                // Unlocks the voucher before closing, in addition to the release in onDestroy.
                bal.setLock(voucherInfo.MID, (byte) 0);

                super.close();
            } else
                showMessageToast("Press BACK again to exit", false);
            backPressed = System.currentTimeMillis();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Vouchers with Status 2, the status set after a successful sync, get menu 1 and all others
     * menu 2; invalidateOptionsMenu after that sync rebuilds the menu under the new status.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        if (voucherInfo.Status == 2) {
            inflater.inflate(R.menu.voucher_action_menu_1, menu);
        } else {
            inflater.inflate(R.menu.voucher_action_menu_2, menu);
        }

        return true;
    }

    /**
     * Save is handled directly; every other id goes to optionMenuClick and then on to the base
     * class, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == R.id.save_menu) {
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

    /**
     * Looks up a bill sundry name for the selected company; unlike most lookups here it has no
     * companyInfo fallback, so a company must be selected.
     */
    private String getSundryName(int sundryId) {

        EMobileCompanyFull com = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        return bal.getSundryName(sundryId, com.SID);
    }

    /**
     * Builds the tabs, binds the header and list views and attaches their listeners, then loads
     * data; loadData comes last because it fills these views. The Signature tab is only added for
     * users who must enter a signature, though its views are bound either way.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_edit_sale_quotation_voucher_screen, true);
            super.loadAds(findViewById(R.id.adContainer), R.string.edit_sale_order_voucher_ad_unit_id, AdSize.SMART_BANNER);
            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(this);
            tabHost.setup();
            TabHost.TabSpec headerTabSpec = tabHost.newTabSpec("Header");
            headerTabSpec.setIndicator("Header");
            headerTabSpec.setContent(R.id.header_tab);
            TabHost.TabSpec itemTabSpec = tabHost.newTabSpec("Item");
            itemTabSpec.setIndicator("Item");
            itemTabSpec.setContent(R.id.item_tab);
            TabHost.TabSpec sundriesTabSpec = tabHost.newTabSpec("Sundries");
            sundriesTabSpec.setIndicator("Sundries");
            sundriesTabSpec.setContent(R.id.tax_tab);
            TabHost.TabSpec signatureTabSpec = tabHost.newTabSpec("Signature");
            signatureTabSpec.setIndicator("Signature");
            signatureTabSpec.setContent(R.id.signature_tab);
            tabHost.addTab(headerTabSpec);
            tabHost.addTab(itemTabSpec);
            tabHost.addTab(sundriesTabSpec);
            if(userPermissions.hasEnforceSignatureEntryPermission(cache.getUserId()))
                tabHost.addTab(signatureTabSpec);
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
     * Order matters: the business object must exist before initializeVoucher reads the voucher,
     * and voucherInfo must be loaded before loadCompanies preselects its company. The company
     * picker is then disabled and preserveHeader computes the first totals.
     */
    private void loadData() throws Exception {
        this.bal = new MobileSaleQuotationVoucher(this);
        initializeVoucher();
        loadCompanies(cache.getUserId());
        ddlCompany.setEnabled(false);
        preserveHeader();
    }

    /**
     * Moving to any tab but Header, index 0, copies the header into voucherInfo and refreshes the
     * totals.
     */
    @Override
    public void onTabChanged(String tabId) {
        try {
            if (tabHost.getCurrentTab() != 0)
                preserveHeader();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Opens a short-lived MobileCompanyFull, reads one company for the current user and destroys
     * the helper in finally even when the read throws; the exception is rethrown to the caller.
     */
    private EMobileCompanyFull getCompany(long id) throws Exception {
        MobileCompanyFull bal = null;
        EMobileCompanyFull obj = null;
        try {
            bal = new MobileCompanyFull(this);
            obj = bal.getCompany(cache.getUserId(), id);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        return obj;
    }

    /**
     * Fills the company picker with a placeholder at index 0 ahead of the user's companies and
     * selects the voucher's CompanyID when it is found; a negative position leaves the selection
     * unchanged. The loaders below follow the same placeholder-then-preselect pattern with a
     * helper destroyed in finally.
     */
    private void loadCompanies(long userId) throws Exception {
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> list = null;
        try {
            bal = new MobileCompanyFull(this);
            list = bal.listCompany(userId);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        if (list == null) list = new ArrayList<>();
        list.add(0, getDefaultCompanyDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, null);
        ddlCompany.setAdapter(adapter, list);
        final int position = super.getCompanyPosition(list, voucherInfo.CompanyID);
        if (position >= 0)
            ddlCompany.setSelectedItem(position);
    }

    /**
     * Lists series for the voucher's Type; as called from the company listener, the first argument
     * is the user id and the second the company SID. The voucher's SeriesCode is preselected.
     */
    private void loadSeries(long companyID, long employeeID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> list = null;
        try {
            bal = new MobileMasterFull(this);
            list = bal.listSeries(companyID, employeeID, voucherInfo.Type);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        if (list == null) list = new ArrayList<>();
        list.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, null);
        ddlSeries.setAdapter(adapter, list);
        final int position = super.getMasterPosition(list, voucherInfo.SeriesCode);
        if (position >= 0) ddlSeries.setSelectedItem(position);
    }

    /**
     * Only whether the second argument is above 0 matters: then the voucher's date string is
     * restored, otherwise the picker is cleared. The first argument is not used.
     */
    private void loadDate(long companyId, long voucherID) throws Exception {
        if (voucherID > 0) dtpDate.setDateString(voucherInfo.DateString);
        else dtpDate.setText("");
    }

    /**
     * Same rule as loadDate, applied to the voucher number.
     */
    private void loadNumber(long companyId, long voucherID) throws Exception {
        if (voucherID > 0) txtNumber.setText(voucherInfo.Number);
        else txtNumber.setText("");
    }

    /**
     * The party list is displayed through its Alias field and preselects the voucher's PartyCode,
     * which is what makes its outstanding balance available to the party listener.
     */
    private void loadParties(long companyID, long employeeID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> list = null;
        try {
            bal = new MobileMasterFull(this);
            list = bal.listPartyAccounts(companyID, employeeID);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        if (list == null) list = new ArrayList<>();
        list.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, "Alias");
        ddlParty.setAdapter(adapter, list);
        final int position = super.getMasterPosition(list, voucherInfo.PartyCode);
        if (position >= 0)
            ddlParty.setSelectedItem(position);
    }

    /**
     * Preselects the voucher's SaleTypeCode; preserveHeader later reads the selection back
     * together with the sale type's B3 and I1.
     */
    private void loadSaleTypes(long companyID, long employeeID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> list = null;
        try {
            bal = new MobileMasterFull(this);
            list = bal.listSaleTypes(companyID, employeeID);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        if (list == null) list = new ArrayList<>();
        list.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, null);
        ddlSaleType.setAdapter(adapter, list);
        final int position = super.getMasterPosition(list, voucherInfo.SaleTypeCode);
        if (position >= 0)
            ddlSaleType.setSelectedItem(position);
    }

    /**
     * Preselects the voucher's GodownCode; the picker is only shown and required for MultiGodown
     * companies.
     */
    private void loadGodowns(long companyID, long employeeID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> list = null;
        try {
            bal = new MobileMasterFull(this);
            list = bal.listGodowns(companyID, employeeID);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        if (list == null) list = new ArrayList<>();
        list.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, null);
        ddlGodown.setAdapter(adapter, list);
        final int position = super.getMasterPosition(list, voucherInfo.GodownCode);
        if (position >= 0)
            ddlGodown.setSelectedItem(position);
    }

    /**
     * Selects index 0, the placeholder, so loadItems first lists items across all groups.
     */
    private void loadItemGroups(long companyId, long allFlag) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> list = null;
        try {
            bal = new MobileMasterFull(this);
            list = bal.listItemGroups(companyId, allFlag);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        if (list == null) list = new ArrayList<>();
        // The leading placeholder entry reads "All" when the second argument is positive
        EMobileMasterFull obj = getDefaultMasterDataObject();
        obj.Name = allFlag > 0 ? "All" : "";
        list.add(0, obj);
        ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, "Alias");
        ddlItemGroup.setAdapter(adapter, list);
        if (list.size() > 0) ddlItemGroup.setSelectedItem(0);
    }

    /**
     * Filters by the selected group only when its Code is above 0, so the placeholder lists every
     * item. When exactly one real item comes back the list has two entries and that item is
     * selected.
     */
    private void loadItems(long companyID, long employeeID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> list = null;
        try {
            EMobileMasterFull obj = (EMobileMasterFull) ddlItemGroup.getSelectedItem();
            bal = new MobileMasterFull(this);
            if (obj != null && obj.Code > 0)
                list = bal.listItems(companyID, employeeID, obj.Code);
            else
                list = bal.listItems(companyID, employeeID);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        if (list == null) list = new ArrayList<>();
        list.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, "Alias");
        ddlItem.setAdapter(adapter, list);
        if (list.size() == 2) ddlItem.setSelectedItem(1);
    }

    /**
     * The unit list order is what preserveItem and the unit listener rely on: the placeholder,
     * then the entries returned by listUnits. Unless unit defaulting is stopped by permission, the
     * first real unit is selected whenever the picker holds more than the placeholder.
     */
    private void loadUnits(long companyID, long employeeID, long itemID, boolean ignorePopup) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> list = null;
        try {
            bal = new MobileMasterFull(this);
            list = bal.listUnits(companyID, employeeID, itemID, ignorePopup);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        if (list == null) list = new ArrayList<>();
        list.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, null);
        ddlUnit.setAdapter(adapter, list);
        if (!userPermissions.hasStopUnitDefaultingPermission(cache.getUserId()) && ddlUnit.getCount() > 1)
            ddlUnit.setSelectedItem(1);
    }

    /**
     * Asks MobileParameter whether the company and item group have parameters; the helper is
     * destroyed in finally and any failure is rethrown.
     */
    private boolean isParameterExists(long userId, long seriesCode, long summaryCode) throws Exception {
        MobileParameter bal = null;
        boolean flag = false;
        try {
            bal = new MobileParameter(this);
            flag = bal.isParameterExists(userId, seriesCode, summaryCode);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        return flag;
    }

    /**
     * Returns the parameter definitions for the company and item group in listed order;
     * openParameterPopup uses at most the first three.
     */
    private List<EMobileParameter> loadParameters(long userId, long seriesCode, long summaryCode) throws Exception {
        MobileParameter bal = null;
        List<EMobileParameter> list = null;
        try {
            bal = new MobileParameter(this);
            list = bal.listParameter(userId, seriesCode, summaryCode);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) bal.destroy();
        }
        return list;
    }

    /**
     * Lists bill sundries; openTaxPopup passes the user id first and the company SID second. There
     * is no catch, so a failure propagates after the helper is destroyed.
     */
    private void loadBillSundry(long companyCode, long partyCode) throws Exception {
        MobileMasterFull helper = null;
        List<EMobileMasterFull> list;

        try {
            helper = new MobileMasterFull(this);
            list = helper.listBillSundry(companyCode, partyCode);
        } finally {
            if (helper != null) helper.destroy();
        }

        if (list == null)
            list = new ArrayList<>();

        list.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, "Alias");
        ddlBillSundry.setAdapter(adapter, list);

        // If only one item exists in the drop down other than default object, then select it.
        if (list.size() == 2)
            ddlBillSundry.setSelectedItem(1);
    }

    /**
     * Loads the non-party account list once and shares the same adapter and list between the sale
     * account and party account pickers.
     */
    private void loadBillSundryParty(long companyCode, long partyCode) throws Exception {
        MobileMasterFull helper = null;
        List<EMobileMasterFull> list;
        try {
            helper = new MobileMasterFull(this);
            list = helper.listNonPartyAccounts(companyCode, partyCode);
        } finally {
            if (helper != null) helper.destroy();
        }

        if (list == null)
            list = new ArrayList<>();

        list.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, "Alias");
        ddlBillSundrySaleAccount.setAdapter(adapter, list);
        ddlBillSundryPartyAccount.setAdapter(adapter, list);

        // If only one item exists in the drop down other than default object, then select it.
        if (list.size() == 2) {
            ddlBillSundrySaleAccount.setSelectedItem(1);
            ddlBillSundryPartyAccount.setSelectedItem(1);
        }
    }

    /**
     * Copies the header pickers and fields into voucherInfo, stores the chosen company, series,
     * sale type and godown as preferences, and refreshes every total. Without a selected company
     * it returns at once and changes nothing.
     */
    private void preserveHeader() throws ParseException {
        // Company
        EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        if (companyInfo == null) {
            return;
        }

        voucherInfo.CompanyID = companyInfo.SID;
        voucherInfo.CompanyName = companyInfo.Name;
        voucherInfo.CompanyPrintName = companyInfo.Print;

        // The company is stored as a plain preference, while series, sale type and godown are
        // stored per company SID.
        super.setPreference("SaleQuotationCompany", String.valueOf(companyInfo.SID));

        // Series
        EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();

        // A missing series stores code 0, which validateVoucher rejects.
        if (series != null) {
            voucherInfo.SeriesCode = series.Code;

            super.setPreference(companyInfo.SID, "SaleQuotationSeries", String.valueOf(series.Code));
        } else {
            voucherInfo.SeriesCode = 0;
        }

        // Date
        voucherInfo.DateString = dtpDate.getDateString();

        // Number
        voucherInfo.Number = txtNumber.getText().toString();

        // Party Account
        EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();

        // Without a party, PartyStateCode keeps its previous value while the code, name and print
        // name are cleared.
        if (party != null) {
            voucherInfo.PartyCode = party.Code;
            voucherInfo.PartyName = party.Name;
            voucherInfo.PartyStateCode = party.PL1;
            voucherInfo.PartyPrint = party.Print;
        } else {
            voucherInfo.PartyCode = 0l;
            voucherInfo.PartyName = "";
            voucherInfo.PartyPrint = "";
        }

        // Sale Type
        EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType.getSelectedItem();

        // Sale type is kept only for tax-applicable companies; TaxationType is 1 when the sale
        // type's B3 is set, and RegionType is 1 when its I1 is non-zero.
        if (saleType != null && companyInfo.TaxApplicable) {
            voucherInfo.SaleTypeCode = saleType.Code;
            voucherInfo.TaxationType = saleType.B3 ? (byte) 1 : 0;
            voucherInfo.RegionType = (saleType.I1 == 0) ? 0 : (byte) 1;

            super.setPreference(companyInfo.SID, "SaleQuotationSaleType", String.valueOf(saleType.Code));
        } else {
            voucherInfo.SaleTypeCode = 0l;
        }

        // Godown
        EMobileMasterFull godown = (EMobileMasterFull) ddlGodown.getSelectedItem();

        // Godown is kept only for MultiGodown companies; otherwise code 0 is stored.
        if (godown != null && companyInfo.MultiGodown) {
            voucherInfo.GodownCode = godown.Code;

            super.setPreference(companyInfo.SID, "SaleQuotationGodown", String.valueOf(godown.Code));
        } else {
            voucherInfo.GodownCode = 0l;
        }

        // SaleAmount is the plain sum of item Amount, before item tax and bill sundries.
        voucherInfo.SaleAmount = 0d;

        for (EMobileItem item : itemInfo)
            voucherInfo.SaleAmount += item.Amount;

        // Narration
        voucherInfo.Narration = txtNarration.getText().toString();

        // The totals run in this order because adjustGrandTotal reads itemTotal's text and must
        // run after adjustItemSerialNumberAndTotal, whose provisional lblGrandTotal and
        // voucherInfo.Amount it overwrites.
        itemTotal.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, adjustItemTotal()));
        taxTotal.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, adjustTaxTotal()));

        adjustItemSerialNumberAndTotal();
        adjustGrandTotal();
    }
    /**
     * Turns the item popup into an EMobileItem. Quantity and effective price are read in the
     * selected unit and converted to base, alternate and package units, parameters are
     * recalculated the same way, and a new row is appended only when not editing. Returns false
     * when validation fails.
     */
    private boolean preserveItem() throws ParseException {
        if (!validateItem()) {
            return false;
        }

        // Item
        EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();

        if (item == null) {
            return false;
        }

        // get item
        boolean isEdit = (ddlItem.getTag() != null && ddlItem.getTag() instanceof EMobileItem);
        EMobileItem itemInfo;

        // editItem puts the row being edited in ddlItem's tag, so an edit updates that same object
        // in place; a new row is numbered one past the current count and takes its code, names and
        // factors from the item master.
        if (isEdit) {
            int index = this.itemInfo.indexOf(ddlItem.getTag());
            itemInfo = this.itemInfo.get(index);
        } else {
            itemInfo = new EMobileItem();
            itemInfo.SerialNo = this.itemInfo.size() + 1;
            itemInfo.Code = item.Code;
            itemInfo.ItemName = item.Name;
            itemInfo.ItemPrintName = item.Print;
            itemInfo.ConversionFactor = item.D1;
            itemInfo.PkgConversionFactor = item.D24;
        }

        // Unit
        EMobileMasterFull unit = (EMobileMasterFull) ddlUnit.getSelectedItem();

        // Unit codes CM1 and CM2 mark the base and alternate unit; any other code is treated as
        // the package unit.
        if (unit.Code == item.CM1) {
            // Base unit quantity and price
            boolean isAltUnitSelected = ddlUnit.getCount() > 2;

            itemInfo.Unit = unit.Code;
            itemInfo.UnitName = unit.Name;

            // Index 2 holds the alternate unit whenever the unit list has more than two entries.
            if (isAltUnitSelected) {
                unit = (EMobileMasterFull) ddlUnit.getItem(2);

                itemInfo.AltUnit = unit.Code;
                itemInfo.AltUnitName = unit.Name;
            } else {
                // With no alternate unit listed, the alternate fields mirror the base unit.
                itemInfo.AltUnit = itemInfo.Unit;
                itemInfo.AltUnitName = itemInfo.UnitName;
            }

            itemInfo.UnitType = 0;

            itemInfo.Quantity = Utility.parseDouble(txtQuantity.getText().toString());

            // Example: 2 base units with a ConversionFactor of 12 give AltQuantity 24, and an
            // effective price of 120 gives AltPrice 10.
            if (isAltUnitSelected)
                itemInfo.AltQuantity = itemInfo.Quantity * itemInfo.ConversionFactor;
            else
                itemInfo.AltQuantity = itemInfo.Quantity;

            // ListPrice keeps the typed list price, while Price is the effective price net of
            // discount.
            itemInfo.ListPrice = Utility.parseDouble(txtPrice.getText().toString());

            itemInfo.Price = Utility.parseDouble(txtEffectivePrice.getText().toString());

            if (isAltUnitSelected)
                itemInfo.AltPrice = itemInfo.Price / itemInfo.ConversionFactor;
            else
                itemInfo.AltPrice = itemInfo.Price;

            // Recalculate the entered parameters for the selected unit
            if (lblParameter.getTag() != null) {
                @SuppressWarnings("unchecked")
                List<EMobileItemParameter> parameters = (List<EMobileItemParameter>) lblParameter.getTag();

                // Each parameter's QuantityEntered is taken in the selected unit and converted
                // with the item's factor; its Price is the item's effective price, so Amount is
                // Quantity × Price.
                for (EMobileItemParameter parameter : parameters) {
                    parameter.ConversionFactor = itemInfo.ConversionFactor;
                    parameter.Quantity = parameter.QuantityEntered;

                    if (isAltUnitSelected)
                        parameter.AltQuantity = parameter.Quantity * parameter.ConversionFactor;
                    else
                        parameter.AltQuantity = parameter.Quantity;

                    parameter.Price = itemInfo.Price;

                    if (isAltUnitSelected)
                        parameter.AltPrice = parameter.Price / parameter.ConversionFactor;
                    else
                        parameter.AltPrice = parameter.Price;

                    parameter.Amount = parameter.Quantity * parameter.Price;
                }

                itemInfo.Parameters = parameters;
            }
        } else if (unit.Code == item.CM2) {
            // Alternate unit quantity and price
            EMobileMasterFull unit1 = (EMobileMasterFull) ddlUnit.getItem(1);

            // In the alternate unit the typed figures are alternate ones and base values are
            // derived; index 1 of the unit list supplies the base unit. Example: 24 at an
            // alternate price of 10 with factor 12 gives Quantity 2 and Price 120.
            itemInfo.AltUnit = unit.Code;
            itemInfo.AltUnitName = unit.Name;

            itemInfo.Unit = unit1.Code;
            itemInfo.UnitName = unit1.Name;

            itemInfo.UnitType = 1;

            itemInfo.AltQuantity = Utility.parseDouble(txtQuantity.getText().toString());
            itemInfo.Quantity = itemInfo.AltQuantity / itemInfo.ConversionFactor;

            itemInfo.AltPrice = Utility.parseDouble(txtEffectivePrice.getText().toString());
            itemInfo.Price = itemInfo.AltPrice * itemInfo.ConversionFactor;

            itemInfo.ListPrice = Utility.parseDouble(txtPrice.getText().toString());

            // Recalculate the entered parameters for the selected unit
            if (lblParameter.getTag() != null) {
                @SuppressWarnings("unchecked")
                List<EMobileItemParameter> parameters = (List<EMobileItemParameter>) lblParameter.getTag();

                for (EMobileItemParameter parameter : parameters) {
                    parameter.ConversionFactor = itemInfo.ConversionFactor;
                    parameter.AltQuantity = parameter.QuantityEntered;
                    parameter.Quantity = parameter.AltQuantity / parameter.ConversionFactor;
                    parameter.AltPrice = itemInfo.AltPrice;
                    parameter.Price = parameter.AltPrice * parameter.ConversionFactor;
                    parameter.Amount = parameter.Quantity * parameter.Price;
                }

                itemInfo.Parameters = parameters;
            }
        } else {
            // Package quantity and price
            EMobileMasterFull unit1 = (EMobileMasterFull) ddlUnit.getItem(1);
            boolean isAltUnitSelected = ddlUnit.getCount() > 2;

            // The package branch reads unit names by position: index 1 is the base unit, 2 the
            // alternate unit when the list has more than two entries, and the next index the
            // package unit. Example: 3 packages with PkgConversionFactor 10 give Quantity 30, and
            // a package price of 500 gives Price 50.
            itemInfo.PkgQuantity = Utility.parseDouble(txtQuantity.getText().toString());
            itemInfo.Quantity = itemInfo.PkgQuantity * itemInfo.PkgConversionFactor;

            if (isAltUnitSelected) {
                itemInfo.AltQuantity = itemInfo.Quantity * itemInfo.ConversionFactor;

                EMobileMasterFull unit2 = (EMobileMasterFull) ddlUnit.getItem(2);
                itemInfo.AltUnitName = unit2.Name;

                unit = (EMobileMasterFull) ddlUnit.getItem(3);
            } else {
                itemInfo.AltQuantity = itemInfo.Quantity;
                unit = (EMobileMasterFull) ddlUnit.getItem(2);
            }

            itemInfo.Unit = item.CM1;
            itemInfo.UnitName = unit1.Name;
            itemInfo.AltUnit = item.CM2;
            itemInfo.PkgUnit = item.CM10;
            itemInfo.PkgUnitName = unit.Name;
            itemInfo.PkgPrice = Utility.parseDouble(txtEffectivePrice.getText().toString());
            itemInfo.Price = itemInfo.PkgPrice / itemInfo.PkgConversionFactor;
            itemInfo.ListPrice = Utility.parseDouble(txtPrice.getText().toString());

            if (isAltUnitSelected)
                itemInfo.AltPrice = itemInfo.Price / itemInfo.ConversionFactor;
            else
                itemInfo.AltPrice = itemInfo.Price;

            itemInfo.UnitType = 2;

            // Recalculate the entered parameters for the selected unit
            if (lblParameter.getTag() != null) {
                @SuppressWarnings("unchecked")
                List<EMobileItemParameter> parameters = (List<EMobileItemParameter>) lblParameter.getTag();

                for (EMobileItemParameter parameter : parameters) {
                    // For packages the parameter conversion uses PkgConversionFactor and the
                    // package price instead of the base unit figures.
                    parameter.ConversionFactor = itemInfo.PkgConversionFactor;
                    parameter.Quantity = parameter.QuantityEntered;

                    if (isAltUnitSelected)
                        parameter.AltQuantity = parameter.Quantity * parameter.ConversionFactor;
                    else
                        parameter.AltQuantity = parameter.Quantity;

                    parameter.Price = itemInfo.PkgPrice;

                    if (isAltUnitSelected)
                        parameter.AltPrice = parameter.Price / parameter.ConversionFactor;
                    else
                        parameter.AltPrice = parameter.Price;

                    parameter.Amount = parameter.Quantity * parameter.Price;
                }

                itemInfo.Parameters = parameters;
            }
        }

        // Amount
        if (lblTaxDetail.getTag() != null)
            itemInfo.Tax = (EMobileItemTax) lblTaxDetail.getTag();
        else
            itemInfo.Tax = new EMobileItemTax();

        // Amount and amount with tax are stored as shown in the popup, not recomputed from
        // quantity and price.
        itemInfo.Amount = Utility.parseDouble(txtAmount.getText().toString());
        itemInfo.AmountWithTax = Utility.parseDouble(txtAmountWithTax.getText().toString());

        itemInfo.Description1 = txtDescription1.getText().toString();
        itemInfo.HsnCode = item.HsnCode;
        itemInfo.DiscountValue = Utility.parseDouble(txtDiscountValue.getText().toString());
        itemInfo.DiscountAmount = Utility.parseDouble(txtDiscountAmount.getText().toString());
        itemInfo.MRPPrice = Utility.parseDouble(txtMRP.getText().toString());

        // An MRP of 0 falls back to the item master's D2.
        if (itemInfo.MRPPrice == 0d) {
            itemInfo.MRPPrice = item.D2;
        }

        // if add then add to list
        if (!isEdit) this.itemInfo.add(itemInfo);

        // Lock the company selection while the list holds items
        ddlCompany.setEnabled(false);

        return true;
    }

    /**
     * Checks, in order, item, unit, a quantity above 0 and a price, showing the first failure.
     * With the minimum-price permission the effective price, not the list price, must reach the
     * item's D10; for example 90 against a D10 of 95 is rejected.
     */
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
        } else if (Utility.parseDouble(txtQuantity.getText().toString()) <= 0d) {
            showMessageBox("Quantity is required.");
            return false;
        }

        if (txtPrice.getText().toString().isEmpty()) {
            showMessageBox("Price is required.");
            return false;
        } else if (userPermissions.hasStopBelowMinSalePricePermission(cache.getUserId())) {
            double price = Utility.parseDouble(txtEffectivePrice.getText().toString());
            double minSalePrice = ((EMobileMasterFull) ddlItem.getSelectedItem()).D10;

            if (price < minSalePrice) {
                showMessageBox("Price is not allowed below min. sale price.");
                return false;
            }
        }

        return true;
    }

    /**
     * Requires a real bill sundry and an amount; the percentage is only required when the sundry's
     * I2 is not 0, matching the popup, which disables the percentage for I2 of 0.
     */
    private boolean validateTax() {
        if (ddlBillSundry.getSelectedItem() == null) {
            showMessageBox("Bill Sundry is required.");
            return false;
        } else if (((EMobileMasterFull) ddlBillSundry.getSelectedItem()).Code == 0) {
            showMessageBox("Bill Sundry is required.");
            return false;
        }

        if (((EMobileMasterFull) ddlBillSundry.getSelectedItem()).I2 != 0) {
            // Check tax percent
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
    /**
     * Rebuilds the item adapter over itemInfo and sets up multi-select delete; it runs after each
     * item OK so the list view is rebuilt from the current rows.
     */
    private void populateItemList() {
        // get company info
        EMobileCompanyFull info = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (info == null) info = companyInfo;

        adapter = new SaleQuotationItemAdapter(this, lstItems, itemInfo, info.CountryCode);
        lstItems.setAdapter(adapter);
        lstItems.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstItems.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode,
                                                  int position, long id, boolean checked) {
                actionMode.setTitle(lstItems.getCheckedItemCount() + " item(s) selected");
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                try {
                    switch (menuItem.getItemId()) {
                        case R.id.delete:
                            selected = adapter.getSelectedIds();

                            int count = selected.size();

                            // Walks the checked positions from last to first, so removing a later
                            // row does not shift the position of an earlier one still to be
                            // removed.
                            for (int i = (count - 1); i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileItem item = adapter.getItem(selected.keyAt(i));
                                    adapter.remove(item);
                                }
                            }

                            EMobileCompanyFull info = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                            if (info == null) info = companyInfo;

                            // After deleting, totals are refreshed in dependency order: item total
                            // first, since bill sundries with I3 of 2 or 8 read it, then sundry
                            // amounts, the tax list and its total, and finally the grand total.
                            itemTotal.setText(Utility.roundOffDecimals(info.CountryCode, amountDecimals, adjustItemTotal()));

                            adjustItemSerialNumberAndTotal();
                            updateSundries();
                            populateTaxList();
                            taxTotal.setText(Utility.roundOffDecimals(info.CountryCode, amountDecimals, adjustTaxTotal()));
                            adjustGrandTotal();

                            showMessageToast("Item(s) deleted successfully.");

                            actionMode.finish();

                            return true;
                        default:
                            return false;
                    }
                } catch (Exception exc) {
                    LogHelper.writeLog(exc);
                    showMessageBox(exc.getMessage());
                    return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                MenuInflater inflater = actionMode.getMenuInflater();
                inflater.inflate(R.menu.voucher_item_action_menu, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                adapter.removeSelection();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the framework the action menu did not change.
                return false;
            }
        });
    }

    /**
     * Renumbers rows from 1, sets voucherInfo.Amount and lblGrandTotal to the sum of item Amount
     * and shows the row count; adjustGrandTotal normally replaces both afterwards. An empty list
     * re-enables the company picker.
     */
    private void adjustItemSerialNumberAndTotal() {
        int count = itemInfo.size();
        double amount = 0;

        for (int i = 0; i < count; i++) {
            EMobileItem item = itemInfo.get(i);
            if (item == null) continue;

            item.SerialNo = i + 1;
            amount += item.Amount;
            double qty = item.Quantity;
        }

        voucherInfo.Amount = amount;

        lblCount.setText(String.valueOf(count));

        EMobileCompanyFull info = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        if (info == null) info = companyInfo;

        lblGrandTotal.setText(Utility.roundOffDecimals(info.CountryCode, amountDecimals, amount));

        // If there are no more items then enable company spinner
        if (count <= 0) {
            ddlCompany.setEnabled(true);
        }
    }


    /**
     * The grand total is the item total label plus each bill sundry with TaxNature 1 and minus
     * every other one. For example an item total of 1000, a 180 addition and a 50 deduction give
     * 1130. It starts from the rounded label text, not from the item rows.
     */
    private void adjustGrandTotal() {
        String sItemTotal = itemTotal.getText().toString();
        String sTaxTotal = lblGrandTotal.getText().toString();

        double dItemTotal = Utility.parseDouble(sItemTotal);

        double grandTotal = dItemTotal;

        EMobileVoucherTax tax;
        int taxCount = taxInfo.size();

        for (int i = 0; i < taxCount; i++) {
            tax = taxInfo.get(i);
            if (tax != null) {
                try {
                    if (tax.TaxNature == 1) {
                        grandTotal += tax.Amount;
                    } else {
                        grandTotal -= tax.Amount;
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // voucherInfo.Amount ends as this grand total, replacing the item-only sum set by
        // adjustItemSerialNumberAndTotal.
        voucherInfo.Amount = grandTotal;

        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        if (currentCompany == null) {
            currentCompany = companyInfo;
        }

        lblGrandTotal.setText(Utility.roundOffDecimals(currentCompany.CountryCode, amountDecimals, grandTotal));
    }

    /**
     * The item total sums AmountWithTax, so it includes item-level tax; it also renumbers rows and
     * re-enables the company picker when there are none.
     */
    private double adjustItemTotal() {
        int itemCount = itemInfo.size();
        EMobileItem item;
        double itemTotal = 0;

        for (int i = 0; i < itemCount; i++) {
            item = itemInfo.get(i);
            if (item != null) {
                item.SerialNo = i + 1;
                itemTotal += item.AmountWithTax;
            }
        }

        if (itemCount <= 0) {
            ddlCompany.setEnabled(true);
        }

        return itemTotal;
    }

    /**
     * Signed sum of bill sundry amounts by the same TaxNature rule as the grand total; 180 added
     * and 50 deducted give 130.
     */
    private double adjustTaxTotal() {
        double taxTotal = 0;

        int taxCount = taxInfo.size();
        EMobileVoucherTax tax;

        for (int i = 0; i < taxCount; i++) {
            tax = taxInfo.get(i);
            if (tax != null) {
                if (tax.TaxNature == 1) {
                    taxTotal += tax.Amount;
                } else {
                    taxTotal -= tax.Amount;
                }
            }
        }

        return taxTotal;
    }

    /**
     * Prepares voucherInfo for saving. A signature is captured only on a first-time edit when
     * asked: an empty pad stores an empty string, otherwise the pad is saved under sign-<MID>.png
     * and the returned value is stored.
     */
    private void preserveVoucher(boolean saveSignature) throws Exception {
        preserveHeader();

        if (saveSignature && firstTimeEdit) {
            if (svSignature.isEmpty()) {
                voucherInfo.Signature = "";
            } else {
                String fileName = String.format("sign-%s.png", voucherInfo.MID);
                voucherInfo.Signature = svSignature.getSignature(fileName);
            }
        }

        // The shared lists themselves are assigned, so later edits to itemInfo and taxInfo also
        // show in voucherInfo.
        voucherInfo.Items = itemInfo;
        voucherInfo.Taxes = taxInfo;
    }

    /**
     * Loads the voucher named by the "MID" extra, falling back to a blank voucher and empty lists
     * when nothing is stored, then fetches its company and builds both lists. A missing or
     * non-numeric MID makes Long.parseLong throw, which onCreate catches; a missing FTE extra
     * parses as false.
     */
    private void initializeVoucher() throws Exception {
        long id = Long.parseLong(getIntent().getStringExtra("MID"));
        firstTimeEdit = Boolean.parseBoolean(getIntent().getStringExtra("FTE"));

        voucherInfo = bal.getVoucher(cache.getUserId(), id, true);
        if (voucherInfo == null) {
            voucherInfo = new EMobileSaleQuotationVoucher();
        }

        itemInfo = voucherInfo.Items;
        if (itemInfo == null) {
            itemInfo = new ArrayList<>();
        }

        taxInfo = voucherInfo.Taxes;
        if (taxInfo == null) {
            taxInfo = new ArrayList<>();
        }

        // companyInfo must be fetched before the lists are built, because both adapters fall back
        // to it for the country code.
        companyInfo = getCompany(voucherInfo.CompanyID);

        populateItemList();
        populateTaxList();

        // Outside a first-time edit the stored signature is only displayed, with the pad disabled
        // and its controls hidden.
        if (!firstTimeEdit) {
            chkIgnoreSignature.setVisibility(View.GONE);
            lblClearSignature.setVisibility(View.GONE);

            svSignature.setSignature(voucherInfo.Signature);
            svSignature.setEnabled(false);
        }

        // Status 2 disables the header and signature tabs; adding and deleting items and sundries
        // are blocked separately by their own status checks.
        if (voucherInfo.Status == 2) {
            enableDisableView(findViewById(R.id.header_tab), false);
            enableDisableView(findViewById(R.id.signature_tab), false);
        }

        // lock the voucher while it is being edited...
        bal.setLock(id, (byte) 1);
    }

    /**
     * Checks the header in screen order and stops at the first failure with its message. Sale type
     * and godown are required only under the company's TaxApplicable and MultiGodown flags, and
     * the signature only when asked, on a first-time edit, for users who must sign and have not
     * checked the ignore box.
     */
    private boolean validateVoucher(boolean validateSignature) {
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
        EMobileCompanyFull voucherCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        if(voucherCompany.TaxApplicable){
            if (ddlSaleType.getSelectedItem() == null) {
                showMessageBox("Sales Type is required.");
                return false;
            }

            if (((EMobileMasterFull) ddlSaleType.getSelectedItem()).Code == 0) {
                showMessageBox("Sales Type is required.");
                return false;
            }
        }

        if (voucherCompany.MultiGodown) {
            if (ddlGodown.getSelectedItem() == null) {
                showMessageBox("Godown is required.");
                return false;
            }

            if (((EMobileMasterFull) ddlGodown.getSelectedItem()).Code == 0) {
                showMessageBox("Godown is required.");
                return false;
            }
        }

        // At least one item is required before any save.
        if (itemInfo == null || itemInfo.size() <= 0) {
            showMessageBox("Items are required.");
            return false;
        }

        if (validateSignature && firstTimeEdit) {
            if (userPermissions.hasEnforceSignatureEntryPermission(cache.getUserId())) {
                if (svSignature.isEmpty() && !chkIgnoreSignature.isChecked()) {
                    showMessageBox("Signature is required.");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Full save from the Save menu: validates including the signature, copies the screen into
     * voucherInfo, saves it and marks a first-time edit as saved with its signature.
     */
    private void saveVoucher() throws Exception {
        if (!validateVoucher(true)) {
            return;
        }

        preserveVoucher(true);
        bal.saveVoucher(cache.getUserId(), voucherInfo);
        if (firstTimeEdit) {
            signLocChangesSaved = true;
        }

        showMessageToast("Sale Quotation saved successfully.");
    }

    /**
     * Save used before back, share, sync and print. It returns true for Status 2 vouchers without
     * saving, so those actions still go ahead, and false when validation fails. saveSignature
     * controls both the signature check and whether the signature is stored.
     */
    private boolean saveVoucherInterim(boolean saveSignature) throws Exception {
        if (voucherInfo.Status == 2) {
            // vouchers in this status are not saved again...
            return true;
        }

        if (!validateVoucher(saveSignature)) {
            return false;
        }

        // The toast is shown before the save runs on this thread.
        showMessageToast("Saving voucher changes...");

        preserveVoucher(saveSignature);
        bal.saveVoucher(cache.getUserId(), voucherInfo);
        if (firstTimeEdit && saveSignature) {
            signLocChangesSaved = true;
        }

        return true;
    }

    /**
     * Dispatches the remaining menu actions; sms and both whatsapp ids share one path that differs
     * only in the id passed on.
     */
    private void optionMenuClick(int itemId) {
        try {
            switch (itemId) {
                case R.id.delete:
                    deleteVoucher();
                    break;
                case R.id.print:
                    printSaleQuotation();
                    break;
                case R.id.sms:
                    optionShare(itemId);
                    break;
                case R.id.sync:
                    syncVoucher();
                    break;
                case R.id.whatsapp:
                    optionShare(itemId);
                    break;
                case R.id.whatsappb:
                    optionShare(itemId);
                    break;
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Saves without requiring a signature, then builds the message 1.5 seconds later and sends it
     * to the party's PS1 number, or to an empty number when PS1 is null. itemId is final so the
     * delayed Runnable can read it.
     */
    private void optionShare(final int itemId) throws Exception {
        if (!saveVoucherInterim(false)) {
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
                    String sPhoneNumber = "";
                    if (party.PS1 != null) {
                        sPhoneNumber = party.PS1;
                    }

                    String sWhatsAppMessage = bal.createMessage(cache.getUserId(), voucherInfo);

                    switch (itemId) {
                        case R.id.email:
                        case R.id.sms:
                            sendMessage(sPhoneNumber, sWhatsAppMessage);
                            break;
                        case R.id.whatsapp:
                            sendWhatsApp(sPhoneNumber, sWhatsAppMessage);
                            break;
                        case R.id.whatsappb:
                            sendWhatsAppB(sPhoneNumber, sWhatsAppMessage);
                            break;
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        }, 1500);
    }

    /**
     * Asks for confirmation, then deletes by MID and CompanyID and closes the screen; the negative
     * button only cancels the dialog.
     */
    private void deleteVoucher() {
        showConfirmBox(String.format("Are you sure to delete the Sale Quotation \"MID-%s\"?", voucherInfo.MID), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    bal.deleteVoucher(cache.getUserId(), voucherInfo.MID, voucherInfo.CompanyID);
                    showMessageToast(String.format("Sale Quotation \"MID-%s\" deleted successfully.", voucherInfo.MID));
                    close();
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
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
     * Sync runs in three steps: an interim save with signature, a connection test in HttpAsyncTask
     * started 1.5 seconds later, and, when a service answers, the upload in
     * HttpAsyncTaskForSyncing. A failed save stops it before any network call.
     */
    private void syncVoucher() throws Exception {
        if (!saveVoucherInterim(true)) {
            return;
        }

        /* Note:
         * ---------------------------------------------------------------------------------------
         * Interim voucher save is made synchronous and
         * server call wrt this voucher is made asynchronous...
         * ---------------------------------------------------------------------------------------
         */

        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        try {
                            new HttpAsyncTask(EditSaleQuotationVoucherActivity.this).execute(null, null, null);
                        } catch (Exception e) {
                            LogHelper.writeLog(e);
                            showMessageBox(e.getMessage());
                        }
                    }
                },
                1500);
    }

    /**
     * Posts the sync request and records the outcome locally through updateVoucher. It returns
     * false when the post fails or the returned voucher has Status 1. It runs on the syncing
     * task's background thread.
     */
    private boolean sendDataToServer(String url, SyncSaleQuotationVoucherRequest request) throws Exception {
        boolean isSuccess = true;
        HttpResult httpResult;
        SyncSaleQuotationVoucherResponse response;

        // The auth token is built from the voucher being sent and passed along with the serialized
        // body and the per-URL timeout.
        final String authToken = buildAuthToken(request.SaleQuotationVoucher);
        String data = serializeData(request);
        int timeOut = Configuration.getTimeOut(EditSaleQuotationVoucherActivity.this, url);
        httpResult = ServiceHelper.doHttpPost(EditSaleQuotationVoucherActivity.this, timeOut, new String[]{url, authToken, data});

        // A Status of -1 means the post itself failed: the error text is stored on a stub voucher
        // with Status 1 and the call returns false at once.
        if (httpResult.Status != -1) {

            // A body that cannot be read as a response, or reads as null, becomes a stub response
            // with Status 1 and the raw body as Error, so it is stored like a server-side failure.
            try {
                response = deserializeData(httpResult.Message, SyncSaleQuotationVoucherResponse.class);
                if (response == null)
                    throw new Exception(httpResult.Message);
            } catch (Exception e) {
                EMobileSaleQuotationVoucher voucherInfo = new EMobileSaleQuotationVoucher();
                voucherInfo.Status = 1;
                voucherInfo.Error = httpResult.Message;
                voucherInfo.MID = request.SaleQuotationVoucher.MID;

                response = new SyncSaleQuotationVoucherResponse();
                response.SaleQuotationVoucher = voucherInfo;
            }
        } else {
            EMobileSaleQuotationVoucher voucherInfo = new EMobileSaleQuotationVoucher();
            voucherInfo.Status = 1;
            voucherInfo.Error = httpResult.Message;
            voucherInfo.MID = request.SaleQuotationVoucher.MID;
            updateVoucher(voucherInfo);
            if (voucherInfo.Status == 1) {
                isSuccess = false;
            }
            return isSuccess;
        }

        // The server's voucher is stored and its trimmed Number becomes the local SID, which the
        // printouts show in brackets after the voucher number.
        updateVoucher(response.SaleQuotationVoucher);

        voucherInfo.SID = response.SaleQuotationVoucher.Number.trim();

        if (response.SaleQuotationVoucher.Status == 1) {
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Writes a sync result through a short-lived SyncData that is destroyed in finally.
     */
    private void updateVoucher(EMobileSaleQuotationVoucher voucherInfo) throws Exception {
        SyncData syncData = null;

        try {
            syncData = new SyncData(EditSaleQuotationVoucherActivity.this);
            syncData.updateVoucher(voucherInfo);
        } finally {
            if (syncData != null) {
                syncData.destroy();
            }
        }
    }

    /**
     * Recomputes every bill sundry amount from the current items, using each sundry's master
     * looked up by its Code. The rules match the percentage watcher except for I3 of 4, which here
     * uses the row before it. Sundries without a master, or with an I2 other than 1, 2 or 3, keep
     * their amount.
     */
    private void updateSundries() {
        MobileMasterFull bal = new MobileMasterFull(EditSaleQuotationVoucherActivity.this);

        String sItemTotal = itemTotal.getText().toString();
        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        double iAmount = Utility.parseDouble(sItemTotal), dTotal;

        EMobileMasterFull master;
        EMobileItem item;
        EMobileVoucherTax tax;

        for (int i = 0; i <= taxInfo.size() - 1; i++) {
            dTotal = 0;
            tax = taxInfo.get(i);
            master = bal.getMaster(cache.getUserId(), currentCompany.SID, tax.Code);
            if (master == null) {
                continue;
            }

            // Example for I3 of 2 with D1 of 0: an item total of 1000 and a Rate of 5 give 50;
            // with D1 of 40 the base is 400 and the amount 20.
            if (master.I2 == 1) {
                switch (master.I3) {
                    case 0: // on item price x quantity
                        for (int j = 0; j <= itemInfo.size() - 1; j++) {
                            item = itemInfo.get(j);
                            if (master.D1 == 0) {
                                dTotal += item.Price * item.Quantity;
                            } else {
                                dTotal += ((item.Quantity * item.Price) / 100) * master.D1;
                            }
                        }
                        break;
                    case 1: // on item MRP x quantity
                        for (int j = 0; j <= itemInfo.size() - 1; j++) {
                            item = itemInfo.get(j);
                            if (master.D1 == 0) {
                                dTotal += item.MRPPrice * item.Quantity;
                            } else {
                                dTotal += ((item.Quantity * item.MRPPrice) / 100) * master.D1;
                            }
                        }
                        break;
                    case 2: // on item total
                        if (master.D1 == 0) {
                            dTotal = iAmount;
                        } else {
                            dTotal = iAmount / 100 * master.D1;
                        }
                        break;
                    case 4: // on previous sundry
                        if (taxInfo.size() > 0) {
                            // Rows are recomputed in order, so the previous row already holds its
                            // new amount; the first row has no predecessor and gets a base of 0.
                            if (i > 0) {
                                EMobileVoucherTax prevSundry = taxInfo.get(i - 1);
                                if (master.D1 == 0) {
                                    dTotal = prevSundry.Amount;
                                } else {
                                    dTotal = prevSundry.Amount / 100 * master.D1;
                                }
                            } else {
                                dTotal = 0;
                            }
                        }
                        break;
                    case 6: // on taxable amount
                        dTotal = getTaxableAmount();
                        if (master.D1 != 0) {
                            dTotal = dTotal / 100 * master.D1;
                        }
                        break;
                    case 8: // on item total
                        if (master.D1 == 0) {
                            dTotal = iAmount;
                        } else {
                            dTotal = iAmount / 100 * master.D1;
                        }
                        break;
                }
                // An I3 not listed leaves dTotal at 0 and so sets the amount to 0.
                tax.Amount = dTotal / 100 * tax.Rate;
            } else if (master.I2 == 2) {
                dTotal = 0;
                for (int j = 0; j <= itemInfo.size() - 1; j++) {
                    item = itemInfo.get(j);
                    dTotal += item.Quantity;
                }
                // For I2 of 2 and 3 the Rate is charged per unit of quantity; 5 units at a rate of
                // 4 give 20.
                tax.Amount = dTotal * tax.Rate;
            } else if (master.I2 == 3) {
                dTotal = 0;
                for (int j = 0; j <= itemInfo.size() - 1; j++) {
                    item = itemInfo.get(j);
                    dTotal += item.AltQuantity;
                }
                tax.Amount = dTotal * tax.Rate;
            }
        }
        bal.destroy();
    }

    /**
     * Handles a row menu choice for the item at position. Deletion is refused for Status 2
     * vouchers and is followed by recomputing sundries, the tax list, the tax total and the grand
     * total; edit opens the item popup prefilled with the row.
     */
    public void adapterItemMenuClick(int itemId, int position) {
        try {
            switch (itemId) {
                case R.id.delete:
                    if (voucherInfo.Status != 2) {
                        deleteItem(position);
                        updateSundries();
                        populateTaxList();

                        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        if (currentCompany == null) {
                            currentCompany = companyInfo;
                        }

                        taxTotal.setText(Utility.roundOffDecimals(currentCompany.CountryCode, amountDecimals, adjustTaxTotal()));
                        adjustGrandTotal();
                    }
                    break;
                case R.id.edit:
                    editItem(position);
                    break;
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Opens a new item popup and fills it from the row. The amount watchers are detached while
     * filling so the stored price, discount and amount are shown as saved rather than recomputed,
     * then reattached. The row goes into ddlItem's tag, which puts preserveItem in edit mode, and
     * item and group are disabled.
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
        ddlItem.setSelectedItem("Code", item.Code);
        ddlItem.setTag(item);
        ddlItem.setEnabled(false);

        // UnitType records which unit the row was entered in: 1 shows the alternate quantity and
        // price, 0 the base ones, anything else the package ones.
        if (item.UnitType == 1) {
            ddlUnit.setSelectedItem("Code", item.AltUnit);
            txtQuantity.setText(String.valueOf(item.AltQuantity));
            txtPrice.setText(String.valueOf(item.ListPrice));
            txtEffectivePrice.setText(String.valueOf(item.AltPrice));
        } else if (item.UnitType == 0) {
            ddlUnit.setSelectedItem("Code", item.Unit);
            txtQuantity.setText(String.valueOf(item.Quantity));
            txtPrice.setText(String.valueOf(item.ListPrice));
            txtEffectivePrice.setText(String.valueOf(item.Price));
        } else {
            ddlUnit.setSelectedItem("Code", item.PkgUnit);
            txtQuantity.setText(String.valueOf(item.PkgQuantity));
            txtPrice.setText(String.valueOf(item.ListPrice));
            txtEffectivePrice.setText(String.valueOf(item.PkgPrice));
        }

        // txtEffectivePrice is a TextView with no watcher, so the effective price written above
        // stays as stored.
        txtAmount.setText(String.valueOf(item.Amount));
        txtDescription1.setText(item.Description1);
        txtDiscountValue.setText(String.valueOf(item.DiscountValue));
        txtDiscountAmount.setText(String.valueOf(item.DiscountAmount));
        // Parameters and tax go into the tags the parameter and tax popups read, so they open with
        // this row's data.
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
     * Removes the row at position and refreshes the item total and serial numbers;
     * adapterItemMenuClick then updates sundries and the grand total.
     */
    private void deleteItem(int position) {
        adapter.remove(position);
        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (currentCompany == null) {
            currentCompany = companyInfo;
        }
        itemTotal.setText(Utility.roundOffDecimals(currentCompany.CountryCode, amountDecimals, adjustItemTotal()));
        adjustItemSerialNumberAndTotal();
    }

	// Popup fields - Item

	// Popup fields - Item Tax

	// Popup fields - parameter

	// Current Document

	// Current Item

	// 2.Item
	private void openItemPopup() throws Exception {
		// Each call inflates a new item layout and rebinds every item field to it, so the watchers
		// are attached to fresh views and earlier popup state, including ddlItem's tag, is gone.
		LayoutInflater layoutInflate = getLayoutInflater();
		View layout = layoutInflate.inflate(R.layout.inv_sale_quotation_item_screen, null);

		ddlItemGroup = (DropDownListEx) layout.findViewById(R.id.ddlItemGroup);
		ddlItemGroup.setOnItemClickListener(ddlItemGroupClickListener);

		ddlItem = (DropDownListEx) layout.findViewById(R.id.ddlItem);
		ddlItem.setOnItemClickListener(ddlItemClickListener);

		lblStock = (TextView) layout.findViewById(R.id.lblStock);

		ddlUnit = (DropDownListEx) layout.findViewById(R.id.ddlUnit);
		ddlUnit.setOnItemClickListener(ddlUnitClickListener);

		txtQuantity = (EditText) layout.findViewById(R.id.txtQuantity);
		txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);

		lblParameter = (TextView) layout.findViewById(R.id.lblParameter);
		lblParameter.setOnClickListener(lblParameterClickListener);

		txtPrice = (EditText) layout.findViewById(R.id.txtPrice);
		txtPrice.addTextChangedListener(txtPriceTextChangedListener);

		lblItemMrp = (TextView) layout.findViewById(R.id.lblItemMrp);

		lblMRP = (TextView) layout.findViewById(R.id.lblMRP);
		txtMRP = (EditText) layout.findViewById(R.id.txtMRP);

		txtAmount = (EditText) layout.findViewById(R.id.txtAmount);
		txtAmount.addTextChangedListener(txtAmountTextChangedListener);

		lblAmountWithTax = (TextView) layout.findViewById(R.id.lblAmountWithTax);
		txtAmountWithTax = (EditText) layout.findViewById(R.id.txtAmountWithTax);

		lblTaxDetail = (TextView) layout.findViewById(R.id.lblTaxDetail);
		lblTaxDetail.setOnClickListener(lblTaxDetailClickListener);

		lblDiscountValue = (TextView) layout.findViewById(R.id.lblDiscountValue);
		txtDiscountValue = (EditText) layout.findViewById(R.id.txtDiscountValue);
		txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);

		lblDiscountAmount = (TextView) layout.findViewById(R.id.lblDiscountAmount);
		txtDiscountAmount = (EditText) layout.findViewById(R.id.txtDiscountAmount);
		txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);

		lblEffectivePrice = (TextView) layout.findViewById(R.id.lblEffectivePrice);
		txtEffectivePrice = (TextView) layout.findViewById(R.id.txtEffectivePrice);
		txtDescription1 = (EditText) layout.findViewById(R.id.txtDescription1);

		// Tax fields are shown only for sale types with B3 or B13 set
		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		// Item groups are loaded for the selected company, or for SID 0 without one, in which case
		// the tax fields are hidden.
		if (company != null) {
			loadItemGroups(cache.getUserId(), company.SID);

			// With a company but no sale type, the tax fields keep their layout visibility.
			EMobileMasterFull voucherType = (EMobileMasterFull) ddlSaleType.getSelectedItem();
			if (voucherType != null) {
				if (voucherType.B3 || voucherType.B13) {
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
			loadItemGroups(cache.getUserId(), 0L);

			lblTaxDetail.setVisibility(View.GONE);
			lblAmountWithTax.setVisibility(View.GONE);
			txtAmountWithTax.setVisibility(View.GONE);
		}

		android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_Holo_Light_Dialog));
		dialogBuilder.setView(layout);
		dialogBuilder.setTitle("Item");

		// The OK button is only added while the voucher's Status is not 2.
		if (voucherInfo.Status != 2)
			dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { }
			});

		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}});

		// Create the dialog.
		final android.app.AlertDialog dialog = dialogBuilder.create();
		dialog.show();

		// OK's click handler is replaced after show so the dialog stays open when preserveItem
		// rejects the input; it is dismissed only after the item is stored and every total
		// refreshed.
		Button btnOK = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (preserveItem()) {
						populateItemList();

						EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
						if (company == null)
							company = companyInfo;

						itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));
						adjustItemSerialNumberAndTotal();
						updateSundries();
						populateTaxList();
						taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
						adjustGrandTotal();

						dialog.dismiss();
					}
				}
				catch (Exception e) {
					LogHelper.writeLog(e);
					showMessageBox(e.getMessage());
				}
			}
		});
	}

	// 3.Item Tax
	private void openItemTaxPopup(EMobileItemTax taxDetail) throws Exception {
		// Inflates the item tax layout, attaches the rate watchers, and prefills rates from the
		// tax category of the item's CM8, which the watchers immediately turn into amounts.
		LayoutInflater layoutInflate = getLayoutInflater();
		View layout = layoutInflate.inflate(R.layout.inv_item_tax_detail, null);

		lblSGSTRate = (TextView) layout.findViewById(R.id.lblSGSTRate);
		txtSGSTRate = (EditText) layout.findViewById(R.id.txtSGSTRate);
		txtSGSTRate.addTextChangedListener(txtSGSTRateTextChangedListener);

		lblSGSTAmount = (TextView) layout.findViewById(R.id.lblSGSTAmount);
		txtSGSTAmount = (EditText) layout.findViewById(R.id.txtSGSTAmount);

		lblCGSTRate = (TextView) layout.findViewById(R.id.lblCGSTRate);
		txtCGSTRate = (EditText) layout.findViewById(R.id.txtCGSTRate);
		txtCGSTRate.addTextChangedListener(txtCGSTRateTextChangedListener);

		lblCGSTAmount = (TextView) layout.findViewById(R.id.lblCGSTAmount);
		txtCGSTAmount = (EditText) layout.findViewById(R.id.txtCGSTAmount);

		lblIGSTRate = (TextView) layout.findViewById(R.id.lblIGSTRate);
		txtIGSTRate = (EditText) layout.findViewById(R.id.txtIGSTRate);
		txtIGSTRate.addTextChangedListener(txtIGSTRateTextChangedListener);

		lblIGSTAmount = (TextView) layout.findViewById(R.id.lblIGSTAmount);
		txtIGSTAmount = (EditText) layout.findViewById(R.id.txtIGSTAmount);

		lblCessRate = (TextView) layout.findViewById(R.id.lblCessRate);
		txtCessRate = (EditText) layout.findViewById(R.id.txtCessRate);
		txtCessRate.addTextChangedListener(txtCessRateTextChangedListener);

		lblCessAmount = (TextView) layout.findViewById(R.id.lblCessAmount);
		txtCessAmount = (EditText) layout.findViewById(R.id.txtCessAmount);

		EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();

		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		if (company == null)
			company = companyInfo;

		MobileMasterSupport masterSpt = new MobileMasterSupport(this);
		// The tax category is read for the selected company, or the voucher's company, and the
		// selected item.
		EMobileMasterConfigurations taxCategory = masterSpt.GetTaxCategoryDetail(cache.getUserId(), company.SID, item.CM8);

		// With no sale type every field keeps its layout visibility and nothing is prefilled.
		EMobileMasterFull voucherType = (EMobileMasterFull) ddlSaleType.getSelectedItem();
		if (voucherType != null) {
			// An I1 of 0 shows SGST and CGST prefilled from the category's D8 and D1; any other I1
			// shows IGST prefilled from D2.
			if (voucherType.I1 == 0) {
				// Show SGST and CGST only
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

				txtSGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxCategory.D8));
				txtCGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxCategory.D1));
			} else {
				// Show IGST only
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

				txtIGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxCategory.D2));
			}

			// Cess fields depend on the tax category
			if (taxCategory.B4) {
				// Cess is shown and prefilled from the category's D4 only when its B4 is set.
				lblCessRate.setVisibility(View.VISIBLE);
				txtCessRate.setVisibility(View.VISIBLE);
				lblCessAmount.setVisibility(View.VISIBLE);
				txtCessAmount.setVisibility(View.VISIBLE);

				txtCessRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxCategory.D4));
			} else {
				lblCessRate.setVisibility(View.GONE);
				txtCessRate.setVisibility(View.GONE);
				lblCessAmount.setVisibility(View.GONE);
				txtCessAmount.setVisibility(View.GONE);
			}
		}

		// The layout's own OK image only stores the entered tax in itemTaxDetail; it does not
		// update the tag or the amount with tax.
		btnOK = (ImageView) layout.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					preserveItemTax();
				}
				catch (Exception e) {
					LogHelper.writeLog(e);
					showMessageBox(e.getMessage());
				}
			}
		});

		 android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this,
		 		android.R.style.Theme_Holo_Light_Dialog));
		 dialogBuilder.setView(layout);
		 dialogBuilder.setTitle("Item wise Tax");
		 dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		 			public void onClick(DialogInterface dialog, int whichButton) {
		 			}
		 		});

		 dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		 			public void onClick(DialogInterface dialog, int id) {
		 				dialog.cancel();
		 			}
		 });

		final android.app.AlertDialog dialog = dialogBuilder.create();
		dialog.show();

		// The dialog's OK stores the tax, puts it in lblTaxDetail's tag and sets amount with tax
		// to amount plus TotalGstAmount; for example 1000 with 90 SGST and 90 CGST gives 1180.
		Button okButton = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Preserve Item Tax Detail
					preserveItemTax();
					lblTaxDetail.setTag(itemTaxDetail);

					// Adjust Amount with Tax
					double amount = Utility.parseDouble(txtAmount.getText().toString());

					EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
					if (company == null)
						company = companyInfo;

					txtAmountWithTax.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount + itemTaxDetail.TotalGstAmount));

					dialog.dismiss();
				}
				catch (Exception e) {
					LogHelper.writeLog(e);
					showMessageBox(e.getMessage());
				}
			}
		});
	}

	// 4.Parameter
	private void openParameterPopup(List<EMobileParameter> parameters) throws Exception {
		// Builds a two-tab popup: Add for entering one parameter combination with a quantity, and
		// List for the entries in parameterList.
		LayoutInflater layoutInflate = getLayoutInflater();
		View layout = layoutInflate.inflate(R.layout.inv_item_parameter_screen, null);

		TabHost tabHost = (TabHost) layout.findViewById(R.id.tabHost);
		tabHost.setup();

		TabHost.TabSpec tabSpec = tabHost.newTabSpec("Add");
		tabSpec.setIndicator("Add");
		tabSpec.setContent(R.id.add_parameter_tab);
		TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("List");
		tabSpec2.setIndicator("List");
		tabSpec2.setContent(R.id.list_parameter_tab);

		tabHost.addTab(tabSpec);
		tabHost.addTab(tabSpec2);

		// Add Parameters layout fields
		lblParameter1 = (TextView) layout.findViewById(R.id.lblParameter1);
		txtParameter1 = (EditText) layout.findViewById(R.id.txtParameter1);
		ddlParameter1 = (DropDownListEx) layout.findViewById(R.id.ddlParameter1);

		lblParameter2 = (TextView) layout.findViewById(R.id.lblParameter2);
		txtParameter2 = (EditText) layout.findViewById(R.id.txtParameter2);
		ddlParameter2 = (DropDownListEx) layout.findViewById(R.id.ddlParameter2);

		lblParameter3 = (TextView) layout.findViewById(R.id.lblParameter3);
		txtParameter3 = (EditText) layout.findViewById(R.id.txtParameter3);
		ddlParameter3 = (DropDownListEx) layout.findViewById(R.id.ddlParameter3);

		txtParameterQuantity = (EditText) layout.findViewById(R.id.txtQuantity);
		btnAddParameter = (ImageView) layout.findViewById(R.id.btnAdd);
		btnAddParameter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					preserveParameter();
				}
				catch (Exception e) {
					LogHelper.writeLog(e);
					showMessageBox(e.getMessage());
				}
			}
		});

		// List Parameters layout fields
		lstParameters = (ListView) layout.findViewById(R.id.lstParameters);

		// The adapter shows parameterList, the working copy made by the parameter link's click
		// handler.
		parameterAdapter = new ParameterItemAdapter(this, parameterList);
		lstParameters.setAdapter(parameterAdapter);

		int parameterCount = parameters.size();
		// The number of definitions decides which of the three inputs show: one hides the second
		// and third, two hides the third, and three or more fill all three from the first three
		// definitions.
		switch (parameterCount) {
			case 1:
				parseParameter1(parameters);

				lblParameter2.setVisibility(View.GONE);
				txtParameter2.setVisibility(View.GONE);
				ddlParameter2.setVisibility(View.GONE);
				lblParameter3.setVisibility(View.GONE);
				txtParameter3.setVisibility(View.GONE);
				ddlParameter3.setVisibility(View.GONE);
				break;

			case 2:
				parseParameter1(parameters);
				parseParameter2(parameters);

				lblParameter3.setVisibility(View.GONE);
				txtParameter3.setVisibility(View.GONE);
				ddlParameter3.setVisibility(View.GONE);
				break;

			default:
				parseParameter1(parameters);
				parseParameter2(parameters);
				parseParameter3(parameters);
				break;
		}

		 android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this,
		 		android.R.style.Theme_Holo_Light_Dialog));
		 dialogBuilder.setView(layout);
		 dialogBuilder.setTitle("Parameters");
		 dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		 			public void onClick(DialogInterface dialog, int whichButton) {
		 			}
		 		});

		 dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		 			public void onClick(DialogInterface dialog, int id) {
		 				dialog.cancel();
		 			}
		 });

		// Create the dialog.
		final android.app.AlertDialog dialog = dialogBuilder.create();
		dialog.show();

		// OK writes the sum of QuantityEntered into the item's quantity, which runs the quantity
		// watcher; entries of 2 and 3.5 give 5.5. An empty list leaves the quantity as typed.
		Button btnOK = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Update Quantity
					double totalQuantity = 0;
					for (EMobileItemParameter parameter : parameterList) {
						totalQuantity += parameter.QuantityEntered;
					}

					if (parameterList.size() > 0)
						txtQuantity.setText(String.valueOf(totalQuantity));

					// Pass list by value
					List<EMobileItemParameter> tagList = new ArrayList<EMobileItemParameter>();
					// The tag gets a new list holding the same entries, so later changes to
					// parameterList do not change the list in the tag.
					tagList.addAll(parameterList);
					lblParameter.setTag(tagList);

					dialog.dismiss();
				}
				catch (Exception e) {
					LogHelper.writeLog(e);
					showMessageBox(e.getMessage());
				}
			}
		});
	}

	// 4.Parameter
	private void preserveParameter() {
		// Adds one parameter entry from the Add tab. isShown decides which control holds each
		// value: a visible text box is read as free text with an empty alias, otherwise the
		// drop-down's Name and Alias are used.
		if (!validateParameter())
			return;

		EMobileItemParameter parameter = new EMobileItemParameter();
		// Serial numbers continue from the current count; deleteParameter renumbers after a
		// removal.
		parameter.SerialNo = parameterList.size() + 1;

		// Parameter 1
		if (lblParameter1.isShown()) {
			parameter.P1Name = lblParameter1.getText().toString();
			if (txtParameter1.isShown()) {
				parameter.P1Value = txtParameter1.getText().toString();
				parameter.P1Alias = "";
			} else {
				EMobileParameterValue value = (EMobileParameterValue) ddlParameter1.getSelectedItem();
				if (value != null) {
					parameter.P1Value = value.Name;
					parameter.P1Alias = value.Alias;
				}
			}
		}

		// Parameter 2
		if (lblParameter2.isShown()) {
			parameter.P2Name = lblParameter2.getText().toString();
			if (txtParameter2.isShown()) {
				parameter.P2Value = txtParameter2.getText().toString();
				parameter.P2Alias = "";
			} else {
				EMobileParameterValue value = (EMobileParameterValue) ddlParameter2.getSelectedItem();
				if (value != null) {
					parameter.P2Value = value.Name;
					parameter.P2Alias = value.Alias;
				}
			}
		}

		// Parameter 3
		if (lblParameter3.isShown()) {
			parameter.P3Name = lblParameter3.getText().toString();
			if (txtParameter3.isShown()) {
				parameter.P3Value = txtParameter3.getText().toString();
				parameter.P3Alias = "";
			} else {
				EMobileParameterValue value = (EMobileParameterValue) ddlParameter3.getSelectedItem();
				if (value != null) {
					parameter.P3Value = value.Name;
					parameter.P3Alias = value.Alias;
				}
			}
		}
		// Double.parseDouble is used directly; validateParameter has already checked this text is
		// present and above 0.
		parameter.QuantityEntered = Double.parseDouble(txtParameterQuantity.getText().toString());

		parameterList.add(parameter);

		// The adapter is recreated so the List tab shows the new entry, then the inputs are
		// cleared for the next one.
		parameterAdapter = new ParameterItemAdapter(this, parameterList);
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
     * isValid ends up true only when no visible input holds a value, and that case is rejected.
     * The quantity must then be present and above 0.
     */
    private boolean validateParameter() {
        // At least one visible parameter must be filled in
        boolean isValid = true;
        if ((txtParameter1.isShown() && !txtParameter1.getText().toString().trim().isEmpty()) ||
                (txtParameter2.isShown() && !txtParameter2.getText().toString().trim().isEmpty()) ||
                (txtParameter3.isShown() && !txtParameter3.getText().toString().trim().isEmpty()) ||
                (ddlParameter1.isShown() && ddlParameter1.getSelectedItem() != null) ||
                (ddlParameter2.isShown() && ddlParameter2.getSelectedItem() != null) ||
                (ddlParameter3.isShown() && ddlParameter3.getSelectedItem() != null)
                )
            isValid = false;

        if (isValid) {
            showMessageBox("Item parameters are required.");
            return false;
        }

        if (txtParameterQuantity.getText().toString().isEmpty()) {
            showMessageBox("Quantity is required.");
            return false;
        } else {
            if (Double.parseDouble(txtParameterQuantity.getText().toString()) <= 0) {
                showMessageBox("Quantity is required.");
                return false;
            }
        }

        return true;
    }



    /**
     * Sets up the first input from definition 0. Type 1 is free text prefilled with Value; type 2
     * is a drop-down of values parsed from Value; for any other type both controls stay visible
     * and preserveParameter reads the text box.
     */
    private void parseParameter1(List<EMobileParameter> parameterList) {
        EMobileParameter parameter = parameterList.get(0);

        lblParameter1.setText(parameter.Name);

        if (parameter.Type == 1) {
            txtParameter1.setText(parameter.Value);
            ddlParameter1.setVisibility(View.GONE);
        } else if (parameter.Type == 2) {
            txtParameter1.setVisibility(View.GONE);
            List<EMobileParameterValue> parameters = parseParameterValues(parameter.Value);
            ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<>(EditSaleQuotationVoucherActivity.this, R.layout.gen_spinner_item, parameters, "Alias");
            ddlParameter1.setAdapter(adapter, parameters);
        }

    }

    /**
     * Same setup as parseParameter1, for definition 1.
     */
    private void parseParameter2(List<EMobileParameter> parameterList) {
        EMobileParameter parameter = parameterList.get(1);
        lblParameter2.setText(parameter.Name);

        if (parameter.Type == 1) {
            txtParameter2.setText(parameter.Value);
            ddlParameter2.setVisibility(View.GONE);
        } else if (parameter.Type == 2) {
            txtParameter2.setVisibility(View.GONE);
            List<EMobileParameterValue> parameters = parseParameterValues(parameter.Value);
            ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<>(EditSaleQuotationVoucherActivity.this, R.layout.gen_spinner_item, parameters, "Alias");
            ddlParameter2.setAdapter(adapter, parameters);
        }

    }

    /**
     * Same setup as parseParameter1, for definition 2.
     */
    private void parseParameter3(List<EMobileParameter> parameterList) {
        EMobileParameter parameter = parameterList.get(2);
        lblParameter3.setText(parameter.Name);

        if (parameter.Type == 1) {
            txtParameter3.setText(parameter.Value);
            ddlParameter3.setVisibility(View.GONE);
        } else if (parameter.Type == 2) {
            txtParameter3.setVisibility(View.GONE);
            List<EMobileParameterValue> parameters = parseParameterValues(parameter.Value);
            ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<>(EditSaleQuotationVoucherActivity.this, R.layout.gen_spinner_item, parameters, "Alias");
            ddlParameter3.setAdapter(adapter, parameters);
        }

    }

    /**
     * Splits a stored value list into drop-down entries: an entry of exactly null is skipped, the
     * first field is the Name, a second field the Alias and a third the ConversionFactor. For
     * example an entry with fields Red, R and 2 gives Name Red, Alias R and factor 2.
     */
    private List<EMobileParameterValue> parseParameterValues(String value) {
        List<EMobileParameterValue> parameterValues = new ArrayList<>();
        // Entries are separated by char 255; fields inside an entry by a newline
        String[] values = value.split(String.valueOf((char) 255));
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals("null"))
                continue;

            String[] nameValue = values[i].split(String.valueOf((char) 10));

            EMobileParameterValue eMobileParameterValue = new EMobileParameterValue();
            eMobileParameterValue.Name = nameValue[0];

            if (nameValue.length > 1)
                eMobileParameterValue.Alias = nameValue[1] == null ? "" : nameValue[1];

            if (nameValue.length > 2)
                eMobileParameterValue.ConversionFactor = Double.parseDouble(nameValue[2]);

            parameterValues.add(eMobileParameterValue);
        }
        return parameterValues;
    }

    /**
     * Only delete is handled for parameter rows; any failure is logged and shown.
     */
    public void adapterParameterMenuClick(int menuId, int position) {

        switch (menuId) {
            case R.id.delete:
                try {
                    deleteParameter(position);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
        }

    }


    /**
     * Removes the entry at position through the adapter, then renumbers the entries left in
     * parameterList from 1.
     */
    private void deleteParameter(int position) {

        parameterAdapter.remove(position);
        int itemCount = parameterList.size();
        for (int i = 0; i < itemCount; i++) {
            EMobileItemParameter collectionItem = parameterList.get(i);
            if (collectionItem == null)
                continue;

            collectionItem.SerialNo = i + 1;
        }
    }


    /**
     * Turns the tax popup into an EMobileVoucherTax. editTax puts the row in ddlBillSundry's tag,
     * so an edit updates it in place; otherwise a new row is built and appended.
     */
    private boolean preserveTax() throws ParseException {
        if (!validateTax())
            return false;

        EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

        if (billSundry == null)
            return false;

        EMobileVoucherTax tax = null;
        boolean isEdit = (ddlBillSundry.getTag() != null && ddlBillSundry.getTag() instanceof EMobileVoucherTax);
        if (isEdit) {
            int position = taxInfo.indexOf(ddlBillSundry.getTag());
            tax = taxInfo.get(position);
        } else {
            tax = new EMobileVoucherTax();
            // A new row copies the sundry's Code, name, I2 and D2 and is numbered one past the
            // current count.
            tax.SerialNo = taxInfo.size() + 1;
            tax.Code = billSundry.Code;

            tax.BillSundryName = billSundry.Name;
            tax.I2 = billSundry.I2;
            tax.D2 = billSundry.D2;
        }
        // TaxNature comes from the sundry's I1 on every save; the grand and tax totals add rows
        // with 1 and subtract the rest.
        tax.TaxNature = (byte) billSundry.I1;

        EMobileCompanyFull stateInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // Rate is only taken when I2 is not 0, since the percentage is disabled for those
        // sundries.
        if (billSundry.I2 != 0) {
            tax.Rate = Utility.parseDouble(txtTaxPercent.getText().toString());
        }
        tax.Amount = Utility.parseDouble(txtTaxAmount.getText().toString());

        tax.Narration = txtTaxNarration.getText().toString();

        // Account codes are copied only when the picker has a selection.
        EMobileMasterFull saleAccount = (EMobileMasterFull) ddlBillSundrySaleAccount.getSelectedItem();
        if (saleAccount != null) {
            tax.SaleAccountCode = saleAccount.Code;
            tax.SaleAccountName = saleAccount.Name;
        }

        EMobileMasterFull party = (EMobileMasterFull) ddlBillSundryPartyAccount.getSelectedItem();
        if (party != null) {
            tax.PartyAccountCode = party.Code;
            tax.PartyAccountName = party.Name;
        }

        if (!isEdit)
            taxInfo.add(tax);

        // Disables the company picker while the voucher holds bill sundries.
        ddlCompany.setEnabled(false);

        return true;
    }


    /**
     * Routes delete and edit for a bill sundry row, logging and showing any failure.
     */
    public void adapterTaxMenuClick(int menuId, int position) {

        switch (menuId) {
            case R.id.delete:
                try {
                    deleteTax(position);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;

            case R.id.edit:
                try {
                    editTax(position);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
        }

    }

    /**
     * Opens the tax popup and fills it from the row with both amount watchers detached, so the
     * stored rate and amount are shown unchanged. The sundry picker is disabled and its tag marks
     * edit mode for preserveTax.
     */
    private void editTax(int position) throws Exception {


        EMobileVoucherTax billSundryItem = taxAdapter.getItem(position);
        openTaxPopup();

        txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

        ddlBillSundry.setSelectedItem("Code", Long.valueOf(billSundryItem.Code));

        EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
        ddlBillSundry.setTag(billSundryItem);
        ddlBillSundry.setEnabled(false);

        // The account pickers are restored under the same B9, B11 and B12 rules that show them.
        if (!billSundry.B9 && billSundry.B11)
            ddlBillSundrySaleAccount.setSelectedItem("Code", Long.valueOf(billSundryItem.SaleAccountCode));

        if (!billSundry.B9 && billSundry.B12)
            ddlBillSundryPartyAccount.setSelectedItem("Code", Long.valueOf(billSundryItem.PartyAccountCode));

        // The percentage stays fixed at 0.0 and disabled for I2 of 0, as in the bill sundry
        // listener.
        if (billSundry.I2 == 0) {
            txtTaxPercent.setText("0.0");
            txtTaxPercent.setEnabled(false);
        } else {
            txtTaxPercent.setEnabled(true);
            txtTaxPercent.setText(String.valueOf(billSundryItem.Rate));
        }

        txtTaxNarration.setText(billSundryItem.Narration);

        EMobileCompanyFull stateInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (stateInfo == null)
            stateInfo = companyInfo;
        txtTaxAmount.setText(Utility.roundOffDecimals(stateInfo.CountryCode, amountDecimals, billSundryItem.Amount));

        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);

    }

    /**
     * Removes the row at position and refreshes the tax and grand totals.
     */
    private void deleteTax(int position) {
        taxAdapter.remove(position);
        EMobileCompanyFull stateInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (stateInfo == null)
            stateInfo = companyInfo;
        taxTotal.setText(Utility.roundOffDecimals(stateInfo.CountryCode, amountDecimals, adjustTaxTotal()));
        adjustGrandTotal();
    }

    /**
     * Inflates a fresh bill sundry layout, binds its fields and the percentage and amount
     * watchers, and lists bill sundries for the selected company or SID 0.
     */
    private void openTaxPopup() throws Exception {
        final View dialogView = this.getLayoutInflater().inflate(R.layout.inv_voucher_billsundry_screen, null);
        ddlBillSundry = dialogView.findViewById(R.id.ddlBillSundry);
        ddlBillSundry.setOnItemClickListener(ddlBillSundryClickListener);
        lblBillSundrySaleAccount = dialogView.findViewById(R.id.lblBillSundryAccount);
        ddlBillSundrySaleAccount = dialogView.findViewById(R.id.ddlBillSundryAccount);
        lblBillSundryParty = dialogView.findViewById(R.id.lblBillSundryParty);
        ddlBillSundryPartyAccount = dialogView.findViewById(R.id.ddlBillSundryParty);



        lblTaxPercent = dialogView.findViewById(R.id.lblTaxPercent);
        txtTaxPercent = dialogView.findViewById(R.id.txtTaxPercent);
        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);

        txtTaxAmount = dialogView.findViewById(R.id.txtAmount);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
        txtTaxNarration = dialogView.findViewById(R.id.txtNarration);

        EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (selectedCompany != null)
            loadBillSundry(cache.getUserId(), selectedCompany.SID);
        else
            loadBillSundry(cache.getUserId(), 0);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setTitle("Tax");
        // The OK button only exists while Status is not 2.
        if (voucherInfo.Status != 2)
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int positiveButton) {
                    return;
                }
            });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int negativeButton) {
                dialog.cancel();
            }
        });


        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();


        Button alertPositiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // No OK button exists when the voucher has status 2
        if (alertPositiveButton == null)
            return;
        // As in the item popup, OK is replaced after show so the dialog stays open until
        // preserveTax accepts the input; then the tax list and the tax and grand totals are
        // refreshed.
        alertPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Dismiss once everything is OK.
                try {
                    if (preserveTax()) {
                        populateTaxList();

                        EMobileCompanyFull stateInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        if (stateInfo == null)
                            stateInfo = companyInfo;
                        taxTotal.setText(Utility.roundOffDecimals(stateInfo.CountryCode, amountDecimals, adjustTaxTotal()));
                        adjustGrandTotal();

                        alertDialog.dismiss();
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        });
    }

    /**
     * The taxable amount is the sum of item price × quantity plus the signed bill sundries that
     * come before the first sundry whose master I5 is 51, 52, 53 or 1. For example items worth
     * 1000, an added 100 and then a sundry with I5 of 51 give 1100.
     */
    private double getTaxableAmount() {
        MobileMasterFull fullBusiness = new MobileMasterFull(this);
        EMobileCompanyFull stateInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        double taxableAmount = 0;
        for (EMobileItem item : itemInfo) {
            taxableAmount += item.Price * item.Quantity;
        }
        double taxAmount = 0;
        for (EMobileVoucherTax tax : taxInfo) {

            EMobileMasterFull master = fullBusiness.getMaster(cache.getUserId(), stateInfo.SID, tax.Code);
            if (master.I5 == 51 || master.I5 == 52 || master.I5 == 53 || master.I5 == 1) {
                break;
            } else {
                taxAmount += tax.TaxNature == 1 ? tax.Amount : tax.Amount * -1d;
            }
        }
        taxableAmount += taxAmount;
        fullBusiness.destroy();
        return taxableAmount;
    }

    /**
     * Rebuilds the tax adapter over taxInfo and sets up multi-select delete. Checked rows are
     * removed from last to first, as in the item list, before the tax and grand totals are
     * refreshed.
     */
    private void populateTaxList() {
        EMobileCompanyFull stateInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (stateInfo == null)
            stateInfo = companyInfo;
        taxAdapter = new SaleQuotationVoucherTaxAdapter(this, lstTaxes, taxInfo, stateInfo.CountryCode);
        lstTaxes.setAdapter(taxAdapter);


        lstTaxes.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstTaxes.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                mode.setTitle(lstTaxes.getCheckedItemCount() + " tax(es) selected");
                taxAdapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                taxAdapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_tax_action_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            selected = taxAdapter.getSelectedIds();
                            for (int i = selected.size() - 1; i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileVoucherTax selectedItem = taxAdapter.getItem(selected.keyAt(i));
                                    taxAdapter.remove(selectedItem);
                                }
                            }
                            EMobileCompanyFull stateInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                            if (stateInfo == null)
                                stateInfo = companyInfo;
                            taxTotal.setText(Utility.roundOffDecimals(stateInfo.CountryCode, amountDecimals, adjustTaxTotal()));
                            adjustGrandTotal();

                            showMessageToast("Tax(es) deleted successfully.");
                            mode.finish();
                            return true;
                        default:
                            return false;
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                    return false;
                }

            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }


        });


    }

    /**
     * Reads all eight rate and amount fields, hidden ones included, into a new EMobileItemTax and
     * stores it in itemTaxDetail. TotalGstAmount is the sum of the four amounts; for example 90
     * SGST, 90 CGST and 0 cess give 180.
     */
    private void preserveItemTax() {
        EMobileItemTax taxInfo = new EMobileItemTax();
        taxInfo.SgstRate = Utility.parseDouble(txtSGSTRate.getText().toString());
        taxInfo.SgstAmount = Utility.parseDouble(txtSGSTAmount.getText().toString());
        taxInfo.CgstRate = Utility.parseDouble(txtCGSTRate.getText().toString());
        taxInfo.CgstAmount = Utility.parseDouble(txtCGSTAmount.getText().toString());
        taxInfo.IgstRate = Utility.parseDouble(txtIGSTRate.getText().toString());
        taxInfo.IgstAmount = Utility.parseDouble(txtIGSTAmount.getText().toString());
        taxInfo.CessRate = Utility.parseDouble(txtCessRate.getText().toString());
        taxInfo.CessAmount = Utility.parseDouble(txtCessAmount.getText().toString());
        taxInfo.TotalGstAmount = taxInfo.SgstAmount + taxInfo.CgstAmount + taxInfo.IgstAmount + taxInfo.CessAmount;
        this.itemTaxDetail = taxInfo;
    }

    /**
     * Prints after an interim save without a signature check. The wrapper is created once and
     * reused, and printing stops with a toast when the Bluetooth printer cannot be initialised.
     */
    private void printSaleQuotation() throws Exception {
        if (!saveVoucherInterim(false)) {
            showMessageToast("Some Error has occured.");
            return;
        }

        if (mBTWrapper == null) {
            mBTWrapper = new BTPrintWrapper(this);
        }
        if (!mBTWrapper.initBluetoothPrintUtilWrapper()) {
            showMessageToast("Bluetooth Printer not available.");
            return;
        }

        printVoucher();
    }

    /**
     * Printer type 0 selects the 2-inch layout and any other type the 3-inch one; the device is
     * closed in finally, even when a write throws.
     */
    private void printVoucher() throws IOException {
        if (mBTWrapper != null) {
            try {
                if (mBTWrapper.getPrinterType() == 0) {
                    printOn2Inch();
                } else {
                    printOn3Inch();
                }
            } finally {
                mBTWrapper.CloseBluetoothDevice();
            }
        }
    }


    /**
     * Prints the 3-inch layout: company header, voucher details, a two-line row per item, item
     * count, totals with one line per bill sundry, a GST summary grouped by rate and the closing
     * totals.
     */
    private void printOn3Inch() throws IOException {

        EMobileCompanyFull companyInfoToUse = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (companyInfoToUse == null) {
            companyInfoToUse = companyInfo;
        }

        this.mBTWrapper.WriteStringToPrinter(companyInfoToUse.Print, (byte) 4, TextAlignment.CENTER_ALLIGN, true);
        if (!companyInfoToUse.Address.isEmpty())
            this.mBTWrapper.WriteStringToPrinter(companyInfoToUse.Address, (byte) 1, TextAlignment.CENTER_ALLIGN, true);
        if (!companyInfoToUse.Mobile.isEmpty())
            this.mBTWrapper.WriteStringToPrinter("Contact No: " + companyInfoToUse.Mobile, (byte) 1, TextAlignment.CENTER_ALLIGN, true);
        if (!companyInfoToUse.GSTIN.isEmpty())
            this.mBTWrapper.WriteStringToPrinter("GSTIN: " + companyInfoToUse.GSTIN, (byte) 2, TextAlignment.CENTER_ALLIGN, true);

        this.mBTWrapper.WriteSeparatorToPrinter();

        this.mBTWrapper.WriteStringToPrinter("SALE QUOTATION", (byte) 2, TextAlignment.CENTER_ALLIGN, true);
        this.mBTWrapper.WriteSeparatorToPrinter();

        if (!voucherInfo.DateString.isEmpty())
            this.mBTWrapper.WriteStringToPrinter("Date: " + voucherInfo.DateString, (byte) 0, TextAlignment.LEFT_ALLIGN, true);

        // The number line is printed only when a number exists, with the server SID in brackets
        // once a sync has set it.
        if (!voucherInfo.Number.isEmpty()) {
            if (voucherInfo.SID != null && !voucherInfo.SID.isEmpty()) {
                this.mBTWrapper.WriteStringToPrinter(this.getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number + " [" + voucherInfo.SID + "]", (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            } else {
                this.mBTWrapper.WriteStringToPrinter(this.getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            }
        }

        if (!voucherInfo.PartyName.isEmpty())
            this.mBTWrapper.WriteStringToPrinter(this.getResources().getString(R.string.voucher_party_label) + " " + voucherInfo.PartyName, (byte) 0, TextAlignment.LEFT_ALLIGN, true);

        if (!voucherInfo.Narration.isEmpty()) {
            this.mBTWrapper.InsertEmptyLines(1);
            this.mBTWrapper.WriteStringToPrinter(voucherInfo.Narration, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
        } else {
            this.mBTWrapper.InsertEmptyLines(1);
        }

        this.mBTWrapper.getPaddedStringLength();
        int secondLineStartPadding = this.mBTWrapper.getSecondLineStartPadding();
        // Each item uses two lines: serial 4, name 25, price 10, discount 9 and amount 12 columns
        // on the first, then quantity 10, HSN 15, GST rate 10 and GST amount 12 after the start
        // padding on the second.
        int numItems = this.voucherInfo.Items.size();

        List<EMobileItemTax> gstTaxes = new ArrayList<>();

        String strItemInfo;
        double total_gst_amount = 0;
        double total_savings_amount = 0;

        if (numItems != 0) {

            this.mBTWrapper.WriteSeparatorToPrinter();

            this.mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(this.getResources().getString(R.string.print_Sno_label) + " ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(this.getResources().getString(R.string.print_itemName_label), 25), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(this.getResources().getString(R.string.print_price_label), 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Disc." , 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(this.getResources().getString(R.string.print_amount_label), 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

            this.mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(" ", secondLineStartPadding), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(this.getResources().getString(R.string.print_quantity_label), 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("HSN Code", 15), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST(%)", 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST Amt." , 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

            this.mBTWrapper.WriteSeparatorToPrinter();

            EMobileItem item;

            for (int i = 0; i < numItems; i++) {

                item = this.voucherInfo.Items.get(i);

                strItemInfo = Integer.toString(i + 1);
                this.mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(strItemInfo + ". ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);

                strItemInfo = item.ItemPrintName;
                this.mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(strItemInfo, 25), (byte) 0, TextAlignment.LEFT_ALLIGN, false);

                strItemInfo = Double.toString(item.Price);
                this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

                if (item.DiscountAmount > 0) {
                    strItemInfo = Double.toString(item.DiscountAmount);
                    this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                } else {
                    this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                }

                strItemInfo = Utility.roundOff3Decimal(companyInfoToUse.CountryCode, item.Amount);
                this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

                this.mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(" ", secondLineStartPadding), (byte) 0, TextAlignment.LEFT_ALLIGN, false);

                strItemInfo = Double.toString(item.Quantity);
                this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

                if (item.HsnCode != null) {
                    strItemInfo = item.HsnCode;
                    this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 15), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                } else {
                    this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 15), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                }

                if (item.Tax != null) {

                    // An IgstRate of 0 is printed as the SGST plus CGST rate, with cess after a
                    // plus sign when above 0; otherwise the IGST rate is printed the same way.
                    if (item.Tax.IgstRate == 0) {

                        if (item.Tax.CessRate > 0) {
                            strItemInfo = Double.toString(item.Tax.CgstRate + item.Tax.SgstRate) + " + " + Double.toString(item.Tax.CessRate);
                            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        } else {
                            strItemInfo = Double.toString(item.Tax.CgstRate + item.Tax.SgstRate);
                            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        }

                        strItemInfo = Utility.roundOff3Decimal(companyInfoToUse.CountryCode, item.Tax.CgstAmount + item.Tax.SgstAmount + item.Tax.CessAmount);
                        this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

                    } else {
                        if (item.Tax.CessRate > 0) {
                            strItemInfo = Double.toString(item.Tax.IgstRate) + " + " + Double.toString(item.Tax.CessRate);
                            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        } else {
                            strItemInfo = Double.toString(item.Tax.IgstRate);
                            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        }

                        strItemInfo = Utility.roundOff3Decimal(companyInfoToUse.CountryCode, item.Tax.IgstAmount + item.Tax.CessAmount);
                        this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

                    }

                    //save the tax information in a copy, so item.Tax stays as entered...
                    EMobileItemTax taxInfo = item.Tax.copy();
                    if (item.Tax.IgstRate == 0) {
                        taxInfo.CgstRate = taxInfo.CgstRate + taxInfo.SgstRate;
                        taxInfo.TotalGstAmount = taxInfo.CgstAmount + taxInfo.SgstAmount + taxInfo.CessAmount;
                    } else {
                        taxInfo.CgstRate = taxInfo.IgstRate;
                        taxInfo.TotalGstAmount = taxInfo.IgstAmount + taxInfo.CessAmount;
                        taxInfo.CgstAmount = taxInfo.IgstAmount;
                    }
                    total_gst_amount += taxInfo.TotalGstAmount;

                    // Summary rows are keyed by the folded rate; a CGST 9 plus SGST 9 item and an
                    // IGST 18 item both land on the 18 row, the IGST amount going into its CGST
                    // column. Items whose folded rate is 0 count towards total GST but get no row.
                    boolean first_item_tax = true;
                    for (EMobileItemTax taxInfoLoop : gstTaxes) {
                        if (taxInfoLoop.CgstRate == taxInfo.CgstRate) {
                            taxInfoLoop.CessAmount += taxInfo.CessAmount;
                            taxInfoLoop.CgstAmount += taxInfo.CgstAmount;
                            taxInfoLoop.SgstAmount += taxInfo.SgstAmount;
                            taxInfoLoop.TotalGstAmount += taxInfo.TotalGstAmount;
                            first_item_tax = false;
                        }
                    }

                    if (first_item_tax && taxInfo.CgstRate > 0) {
                        gstTaxes.add(taxInfo);
                    }

                } else {
                    this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                    this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
                }

                this.mBTWrapper.InsertEmptyLines(1);

                // Total savings is the sum of the items' discount amounts.
                total_savings_amount += item.DiscountAmount;
            }

            this.mBTWrapper.WriteSeparatorToPrinter();
        }

        this.mBTWrapper.WriteStringToPrinter(this.getResources().getString(R.string.print_item_count) + " " + lblCount.getText().toString(), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

        int numTaxes = 0;
        if (this.voucherInfo.Taxes != null)
            numTaxes = this.voucherInfo.Taxes.size();

        EMobileVoucherTax tax;

        String strTotal;
        // With bill sundries the net total comes first, then one line per sundry, then the grand
        // total; without any, only the total line is printed.
        if (numTaxes != 0) {
            strTotal = "   " + this.getResources().getString(R.string.print_net_total_label) + itemTotal.getText().toString();
            this.mBTWrapper.WriteStringToPrinter(strTotal, (byte) 2, TextAlignment.RIGHT_ALLIGN, true);
            strTotal = "   " + this.getResources().getString(R.string.print_grand_total_label) + lblGrandTotal.getText().toString();

            for (int i = 0; i < numTaxes; i++) {
                tax = this.voucherInfo.Taxes.get(i);
                strItemInfo = tax.BillSundryName + " @ " + Double.toString(tax.Rate) + "% = " + Double.toString(tax.Amount);
                this.mBTWrapper.WriteStringToPrinter(strItemInfo, (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
            }
        } else {
            strTotal = "   " + this.getResources().getString(R.string.print_total_label) + lblGrandTotal.getText().toString();
        }


        this.mBTWrapper.WriteStringToPrinter(strTotal, (byte) 2, TextAlignment.RIGHT_ALLIGN, true);

        //gst summary...
        if (gstTaxes.size() > 0) {

            this.mBTWrapper.WriteSeparatorToPrinter();
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST %", 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("CGST", 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("SGST", 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Cess", 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Total GST", 12), (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            this.mBTWrapper.WriteSeparatorToPrinter();

            for (EMobileItemTax taxInfo : gstTaxes) {
                this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                if (taxInfo.CessRate > 0) {
                    this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(taxInfo.CgstRate) + " + " + Double.toString(taxInfo.CessRate), 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                } else {
                    this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(taxInfo.CgstRate), 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                }

                this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(taxInfo.CgstAmount), 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(taxInfo.SgstAmount), 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(taxInfo.CessAmount), 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(taxInfo.TotalGstAmount), 12), (byte) 0, TextAlignment.LEFT_ALLIGN, true);


            }

        }


        this.mBTWrapper.WriteSeparatorToPrinter();

        // Total GST and total savings are printed unrounded through Double.toString, while net
        // payable repeats the grand total label.
        this.mBTWrapper.WriteStringToPrinter("Total GST      : " + Double.toString(total_gst_amount), (byte) 2, TextAlignment.LEFT_ALLIGN, true);
        this.mBTWrapper.WriteStringToPrinter("Total Savings  : " + Double.toString(total_savings_amount), (byte) 2, TextAlignment.LEFT_ALLIGN, true);
        this.mBTWrapper.WriteStringToPrinter("Net Payable    : " + lblGrandTotal.getText().toString(), (byte) 2, TextAlignment.LEFT_ALLIGN, true);

        this.mBTWrapper.WriteSeparatorToPrinter();

        this.mBTWrapper.WriteStringToPrinter(this.getResources().getString(R.string.print_footer_String), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
        this.mBTWrapper.InsertEmptyLines(4);
    }


    /**
     * Same content as the 3-inch layout, narrowed for a 2-inch printer. Each item takes three
     * lines: serial 4, name 20 and price 8; then discount 7, amount 9 and quantity 8; then HSN 10,
     * GST rate 8 and GST amount 9. Totals are padded to 32 characters.
     */
    private void printOn2Inch() throws IOException {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (company == null) {
            company = companyInfo;
        }

        byte fontSizeSmall = (byte) 4;
        byte fontSizeNormal = (byte) 0;
        byte fontSizeMedium = (byte) 2;

        TextAlignment centerAlignment = TextAlignment.CENTER_ALLIGN;
        TextAlignment leftAlignment = TextAlignment.LEFT_ALLIGN;
        TextAlignment rightAlignment = TextAlignment.RIGHT_ALLIGN;

        // Print heading
        String heading = company.Print;
        mBTWrapper.WriteStringToPrinter(heading, fontSizeSmall, centerAlignment,true);

        String address = company.Address;
        if (!address.isEmpty()) {
            mBTWrapper.WriteStringToPrinter(address, (byte) 1, centerAlignment,true);
        }

        String mobile = company.Mobile;
        if (!mobile.isEmpty()) {
            mBTWrapper.WriteStringToPrinter("Contact No: " + mobile, (byte) 1, centerAlignment,true);
        }

        // GSTIN
        String gstIn = company.GSTIN;
        if (!gstIn.isEmpty()) {
            mBTWrapper.WriteStringToPrinter("GSTIN: " + gstIn, (byte) 2, centerAlignment,true);
        }

        // Separator
        mBTWrapper.WriteSeparatorToPrinter();

        // Voucher Type
        mBTWrapper.WriteStringToPrinter("SALE QUOTATION", (byte) 2, centerAlignment,true);

        // Separator
        mBTWrapper.WriteSeparatorToPrinter();

        // Date
        String Date = voucherInfo.DateString;
        if (!Date.isEmpty()) {
            mBTWrapper.WriteStringToPrinter("Date: " + Date, (byte) 0, leftAlignment ,true);
        }

        // Number
        String number = voucherInfo.Number;
        // As in the 3-inch layout, the server SID follows the number in brackets once set.
        if (!number.isEmpty()) {
            String SID = voucherInfo.SID;
            if ((SID != null) && !SID.isEmpty()) {
                mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_number_label) + " " + number + " [" + SID + "]", (byte) 0, leftAlignment ,true);
            } else {
                mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_number_label) + " " + number, (byte) 0, leftAlignment ,true);
            }
        }

        String partyName = voucherInfo.PartyName;
        if (!partyName.isEmpty()) {
            mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_party_label) + " " + partyName, (byte) 0, leftAlignment ,true);
        }

        String narration = voucherInfo.Narration;
        if (!narration.isEmpty()) {
            mBTWrapper.InsertEmptyLines(1);
            mBTWrapper.WriteStringToPrinter(narration, (byte) 0, leftAlignment ,true);
        } else {
            mBTWrapper.InsertEmptyLines(1);
        }

        mBTWrapper.getPaddedStringLength();
        mBTWrapper.getSecondLineStartPadding();


        int itemsCount = 0;
        double totalGst = 0.0;
        double totalSavings = 0.0;
        List<EMobileItemTax> items = new ArrayList<>();
        String text;

        if (voucherInfo.Items.size() != 0) {

            mBTWrapper.WriteSeparatorToPrinter();

            String SNo = getResources().getString(R.string.print_Sno_label);
            text = Utility.getLeftPaddedString(SNo + " ", 4);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

            text = getResources().getString(R.string.print_itemName_label);
            text = Utility.getRightPaddedString(text, 20);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

            text = getResources().getString(R.string.print_price_label);
            text = Utility.getLeftPaddedString(text, 8);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, true);

            text = Utility.getLeftPaddedString("Disc.", 7);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

            text = getResources().getString(R.string.print_amount_label);
            text = Utility.getLeftPaddedString(text, 9);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

            text = getResources().getString(R.string.print_quantity_label);
            text = Utility.getLeftPaddedString(text, 8);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, true);


            text = Utility.getLeftPaddedString("HSN Code", 10);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

            text = Utility.getLeftPaddedString("GST(%)", 8);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

            text = Utility.getLeftPaddedString("GST Amt.", 9);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, true);

            mBTWrapper.WriteSeparatorToPrinter();

            for (EMobileItem item : voucherInfo.Items) {

                itemsCount++;


                String number2 = Integer.toString(itemsCount);
                text = Utility.getLeftPaddedString(number2 + ". ", 4);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

                text = Utility.getRightPaddedString(item.ItemPrintName, 20);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

                text = Double.toString(item.Price);
                text = Utility.getLeftPaddedString(text, 8);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, true);

                if (item.DiscountAmount > 0) {
                    text = Double.toString(item.DiscountAmount);
                    text = Utility.getLeftPaddedString(text, 7);
                } else {
                    text = Utility.getLeftPaddedString(" ", 7);
                }

                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);


                text = Utility.roundOff3Decimal(company.CountryCode, item.Amount);
                text = Utility.getLeftPaddedString(text, 9);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

                text = Double.toString(item.Quantity);
                text = Utility.getLeftPaddedString(text, 8);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, true);

                if (item.HsnCode != null) {
                    text = Utility.getLeftPaddedString(item.HsnCode, 10);
                    mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);
                } else {
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 10), fontSizeNormal, leftAlignment, false);
                }

                if (item.Tax != null) {
                    // taxableAmount here holds the item's summed tax amounts for the GST amount
                    // column.
                    double taxableAmount = 0.0;

                    if (item.Tax.IgstRate == 0.0) {
                        if (item.Tax.CessRate > 0.0) {
                            text = Double.toString(item.Tax.CgstRate + item.Tax.SgstRate) + " + " + Double.toString(item.Tax.CessRate);
                            text = Utility.getLeftPaddedString(text, 8);
                            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, rightAlignment, false);
                        } else {
                            text = Double.toString(item.Tax.CgstRate + item.Tax.SgstRate);
                            text = Utility.getLeftPaddedString(text, 8);
                            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, rightAlignment, false);
                        }

                        taxableAmount = item.Tax.CgstAmount + item.Tax.SgstAmount + item.Tax.CessAmount;

                        text = Utility.roundOff3Decimal(company.CountryCode, taxableAmount);
                        text = Utility.getLeftPaddedString(text, 9);
                        mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, rightAlignment, true);

                    } else {
                        if (item.Tax.CessRate > 0.0) {
                            text = Double.toString(item.Tax.IgstRate) + " + " + Double.toString(item.Tax.CessRate);
                            text = Utility.getLeftPaddedString(text, 8);
                            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, rightAlignment, false);
                        } else {
                            text = Double.toString(item.Tax.IgstRate);
                            text = Utility.getLeftPaddedString(text, 8);
                            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, rightAlignment, false);
                        }

                        taxableAmount = item.Tax.IgstAmount + item.Tax.CessAmount;

                        text = Utility.roundOff3Decimal(company.CountryCode, taxableAmount);
                        text = Utility.getLeftPaddedString(text, 9);
                        mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, rightAlignment, true);
                    }

                    // A copy, so the folding below leaves the voucher's own tax as entered.
                    // Afterwards CgstRate holds the combined rate, and for IGST items CgstAmount
                    // holds the IGST amount.
                    EMobileItemTax taxItem = item.Tax.copy();

                    // Fold the tax into one rate for the GST summary table
                    if (item.Tax.IgstRate == 0.0) {
                        taxItem.CgstRate = taxItem.CgstRate + taxItem.SgstRate;
                        taxItem.TotalGstAmount = taxItem.CgstAmount + taxItem.SgstAmount + taxItem.CessAmount;
                    } else {
                        taxItem.CgstRate = taxItem.IgstRate;
                        taxItem.TotalGstAmount = taxItem.IgstAmount + taxItem.CessAmount;
                        taxItem.CgstAmount = taxItem.IgstAmount;
                    }
                    totalGst += taxItem.TotalGstAmount;

                    boolean newRateFound = true;

                    // Groups summary rows by the folded rate, using exact double equality. The
                    // first item's copy becomes the row, and later items with the same rate add
                    // their amounts into it.
                    for (EMobileItemTax summaryTax : items) {
                        if (summaryTax.CgstRate == taxItem.CgstRate) {
                            newRateFound = false;
                            summaryTax.CessAmount += taxItem.CessAmount;
                            summaryTax.CgstAmount += taxItem.CgstAmount;
                            summaryTax.SgstAmount += taxItem.SgstAmount;
                            summaryTax.TotalGstAmount += taxItem.TotalGstAmount;
                        }

                    }


                    if (newRateFound && (taxItem.CgstRate > 0.0)) {
                        items.add(taxItem);
                    }


                } else {
                    text = Utility.getLeftPaddedString(" ", 8);
                    mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

                    text = Utility.getLeftPaddedString(" ", 9);
                    mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, true);
                }
                
                mBTWrapper.InsertEmptyLines(1);

                // Savings accumulate the discount amount of every item.
                totalSavings += item.DiscountAmount;

            }

            mBTWrapper.WriteSeparatorToPrinter();
        }

        // No of line items
        text = getResources().getString(R.string.print_item_count) + lblCount.getText().toString();
        mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, true);

        int taxCount = 0;

        if (voucherInfo.Taxes != null) {
            taxCount = voucherInfo.Taxes.size();
        }

        // Bill sundry lines print between the net and grand totals, as in the 3-inch layout.
        if (taxCount != 0) {
            // Total
            text = "   " + getResources().getString(R.string.print_net_total_label) + itemTotal.getText().toString();
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(text, 32), fontSizeMedium, rightAlignment, true);

            //Grand Total
            text = "   " + getResources().getString(R.string.print_grand_total_label) + lblGrandTotal.getText().toString();


            EMobileVoucherTax voucherTax;
            for (int i = 0; i < taxCount; i++) {

                voucherTax = voucherInfo.Taxes.get(i);
                String taxText = voucherTax.BillSundryName + " @ " + Double.toString(voucherTax.Rate) + "% = " + Double.toString(voucherTax.Amount);

                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(taxText, 32), fontSizeNormal, rightAlignment, true);

            }
        } else {
            text = "   " + getResources().getString(R.string.print_total_label) + lblGrandTotal.getText().toString();
        }

        mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(text, 32), fontSizeMedium, rightAlignment, true);

        // items here is the GST summary list built in the loop above, one row per folded rate.
        if (items.size() > 0) {
            mBTWrapper.WriteSeparatorToPrinter();

            text = Utility.getLeftPaddedString(" ", 4);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);
            text = Utility.getLeftPaddedString("GST %", 8);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);
            text = Utility.getLeftPaddedString("CGST", 9);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);
            text = Utility.getLeftPaddedString("SGST", 9);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);
            text = Utility.getLeftPaddedString("Cess", 9);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);
            text = Utility.getLeftPaddedString("Total GST", 9);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, true);

            mBTWrapper.WriteSeparatorToPrinter();

            for (EMobileItemTax item : items) {

                text = Utility.getLeftPaddedString(" ", 4);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

                if (item.CessRate > 0.0) {
                    text = Double.toString(item.CgstRate) + " + " + Double.toString(item.CessRate);
                    text = Utility.getLeftPaddedString(text, 8);
                    mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);
                } else {
                    text = Utility.getLeftPaddedString(Double.toString(item.CgstRate), 8);
                    mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);
                }


                text = Utility.getLeftPaddedString(Double.toString(item.CgstAmount), 9);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

                text = Utility.getLeftPaddedString(Double.toString(item.SgstAmount), 9);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

                text = Utility.getLeftPaddedString(Double.toString(item.CessAmount), 9);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

                text = Utility.getLeftPaddedString(Double.toString(item.TotalGstAmount), 9);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, true);

            }

        }

        mBTWrapper.WriteSeparatorToPrinter();

        text = "Total GST      : " + Double.toString(totalGst);
        mBTWrapper.WriteStringToPrinter(text, fontSizeMedium, leftAlignment, true);

        text = "Total Savings  : " + Double.toString(totalSavings);
        mBTWrapper.WriteStringToPrinter(text, fontSizeMedium, leftAlignment, true);

        text = "Net Payable    : " + lblGrandTotal.getText().toString();
        mBTWrapper.WriteStringToPrinter(text, fontSizeMedium, leftAlignment, true);
        mBTWrapper.WriteSeparatorToPrinter();

        // Print Footer Text
        String footerString = getResources().getString(R.string.print_footer_String);
        mBTWrapper.WriteStringToPrinter(footerString, fontSizeNormal, leftAlignment, false);

        mBTWrapper.InsertEmptyLines(4);

    }


    /**
     * Uploads the voucher in the background behind a non-cancelable progress dialog and applies
     * the outcome on the UI thread.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {

        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForSyncing(Context parentContext) {
            super();              
            context = parentContext;          
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();         
                        
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Reads the voucher back through SyncData by MID and posts it to the service URL passed as
         * the first parameter plus /SyncSaleQuotationVoucher. Any exception is logged and yields a
         * null result.
         */
        @Override
        protected EKeyValuePair doInBackground(String... params) {

            EKeyValuePair result;

            SyncData sd = new SyncData(EditSaleQuotationVoucherActivity.this);

            try {

                EMobileSaleQuotationVoucher voucherInfo = (EMobileSaleQuotationVoucher) sd.getVoucher(EditSaleQuotationVoucherActivity.this.voucherInfo.MID);
                SyncSaleQuotationVoucherRequest request = new SyncSaleQuotationVoucherRequest();

                request.UserID = voucherInfo.UserID;
                request.SaleQuotationVoucher = voucherInfo;

                String url = params[0] + "/SyncSaleQuotationVoucher";

                boolean success = sendDataToServer(url, request);

                // The result pairs the MID with the success flag for the messages shown
                // afterwards.
                result = new EKeyValuePair(String.valueOf(EditSaleQuotationVoucherActivity.this.voucherInfo.MID), Boolean.valueOf(success));

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                result = null;
            } finally {
                sd.destroy();
            }

            return result;
        }

        /**
         * Success sets Status to 2, disables the header, signature tab and signature controls, and
         * rebuilds the menu; failure sets Status 1. Only the in-memory status changes here, since
         * sendDataToServer already stored the outcome.
         */
        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {

                if (result == null) {

                    showMessageBox("Could not perform the operation.");

                } else {

                    boolean success = (Boolean) result.Value;

                    if (success) {

                        showMessageBox(String.format("Sale Quotation \"MID-%s\" synced successfully.", result.Key));
                        voucherInfo.Status = 2;

                        enableDisableView(findViewById(R.id.header_tab), false);
                        enableDisableView(findViewById(R.id.signature_tab), false);

                        chkIgnoreSignature.setVisibility(View.GONE);
                        lblClearSignature.setVisibility(View.GONE);
                        svSignature.setEnabled(false);

                        invalidateOptionsMenu();

                    } else {

                        showMessageBox(String.format("Sale Quotation \"MID-%s\" could not be synced.", result.Key));
                        voucherInfo.Status = 1;

                    }

                }

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }

        }

    }


    /*
     * Tests the connection to the primary data service, falling back to the secondary one,
     * and starts syncing against whichever service answered.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTask(Context _context) {
            context = _context;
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

        /**
         * Result encoding: Key holds the URL that answered; an empty Key with an HttpResult means
         * a service answered with the invalid identifier or proxy timeout code; an empty Key with
         * a null Value means neither service could be reached or read.
         */
        @Override
        protected EKeyValuePairEx doInBackground(String... urls) {
            EKeyValuePairEx result = null;
            try {
                result = new EKeyValuePairEx();

                TestConnectionRequest obj = new TestConnectionRequest();
                obj.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String data = serializeData(obj);
                String url = Configuration.getDataService(EditSaleQuotationVoucherActivity.this, true);

                // The timeout is looked up for the primary URL and reused for the secondary one.
                int timeOut = Configuration.getTimeOut(context, url + "/Test");

                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{url + "/Test", null, data});
                // Status 0 means the test post got a reply; a reply that is not valid JSON counts
                // as no connection.
                if (httpResult.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = url;
                            result.Value = httpResult;
                        }
                    } catch (JSONException ex) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    // Primary service unreachable: try the secondary one
                    url = Configuration.getDataService(EditSaleQuotationVoucherActivity.this, false);
                    // The secondary service is tried only when the primary post did not return
                    // Status 0, and its reply is judged by the same codes.
                    httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{url + "/Test", null, data});
                    if (httpResult.Status == 0) {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();

                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResult;
                        } else {
                            result.Key = url;
                            result.Value = httpResult;
                        }
                    } else {
                        result.Key = "";
                        result.Value = null;
                    }
                }
            } catch (Exception ex) {
                result.Key = "";
                result.Value = null;
            }

            return result;
        }

        /**
         * A refused test throws the server's Message when Status is false with either code, so the
         * catch below shows it. A reachable service starts the upload with its URL as the first
         * parameter.
         */
        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) result.Value;

                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();

                        if (!response.Status) {
                            if (response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                                throw new Exception(response.Message);
                            } else if (response.Code == Constants.PROXY_TIMEOUT_CODE) {
                                throw new Exception(response.Message);
                            }
                        }
                    }
                } else {
                    new HttpAsyncTaskForSyncing(EditSaleQuotationVoucherActivity.this).execute(new String[]{result.Key, null, null});
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
