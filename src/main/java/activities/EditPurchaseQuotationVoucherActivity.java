/*
 * Loads one purchase quotation voucher by the MID string extra, sets its lock on opening and
 * clears it when the screen closes. The user can change the header, item lines, bill sundries and
 * signature, then save, share, print or sync. Item, item-tax, parameter and sundry entry each run
 * in an AlertDialog whose widgets are re-bound to this activity's fields on every open, so the
 * listeners act on the newest dialog. After an item is kept or deleted, totals refresh in a fixed
 * order: item total, serial numbers, sundry amounts, tax total, grand total. Syncing saves first,
 * tests a data service on one background task and posts the stored voucher on a second.
 */
package activities;

import adapters.ParameterItemAdapter;
import adapters.PurchaseQuotationItemAdapter;
import adapters.PurchaseQuotationVoucherTaxAdapter;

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
import business.MobilePurchaseQuotationVoucher;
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
import entities.EMobilePurchaseQuotationVoucher;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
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
import requests.SyncPurchaseQuotationVoucherRequest;
import requests.TestConnectionRequest;
import responses.SyncPurchaseQuotationVoucherResponse;
import responses.TestConnectionResponse;
import utilities.HttpResult;
import utilities.ServiceHelper;

/**
 * Purchase quotation line editor. Quantity, price, discount percent, discount amount and amount
 * are kept consistent by text watchers, and each watcher detaches the watchers it would otherwise
 * trigger while it writes.
 *
 * Screen for editing a purchase quotation voucher. Each load method fills one drop-down from
 * master data, and preserveHeader copies the header controls back into voucherInfo.
 *
 * Edit screen for a purchase quotation voucher. Item, tax and header changes are held in
 * voucherInfo, itemInfo and taxInfo, and are written through bal when saved, shared or synced.
 *
 * Edits a purchase quotation voucher. Items, item-wise tax and item parameters are each entered
 * through their own popup dialog.
 */
@SuppressWarnings("deprecation")
public class EditPurchaseQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

	/**
	 * Main tab host with Header, Item, Sundries and, for users with the enforce-signature
	 * permission, Signature; onTabChanged copies the header controls into voucherInfo whenever any
	 * tab other than the first becomes current.
	 */
	TabHost tabHost;

	/**
	 * Series list for the selected company; preserveHeader copies its Code into
	 * voucherInfo.SeriesCode and stores it as a per-company preference.
	 */
	DropDownListEx ddlSeries;
	DateTimePickerEx dtpDate;
	/**
	 * Voucher number box, filled from voucherInfo.Number only when a company with SID above zero
	 * is chosen.
	 */
	EditTextEx txtNumber;
    /**
     * ddlCompany is disabled after loading and after any item or sundry is kept, and only
     * adjustItemSerialNumberAndTotal and adjustItemTotal enable it again, when the item list
     * becomes empty; the sundry and item lists are bound afresh each time their dialog opens.
     */
    DropDownListEx ddlCompany, ddlBillSundry, ddlBillSundryPartyAccount, ddlBillSundryPurchaseAccount,
            ddlPurchaseType, ddlItem;
	/**
	 * Shown only when the selected company has TaxApplicable set, and preserveHeader ignores the
	 * purchase type in the same case.
	 */
	RelativeLayout pnlPurchaseType;
	/**
	 * Shown only when the selected company has MultiGodown set; preserveHeader keeps the godown
	 * code only in that case.
	 */
	RelativeLayout pnlGodown;
	DropDownListEx ddlGodown;
	DropDownListEx ddlParty;
	/**
	 * Outstanding text for the chosen party, built from party.PD1 and shown only with the
	 * show-party-outstanding permission.
	 */
	TextView lblOutstanding;
    /**
     * itemTotal holds the formatted sum of AmountWithTax over all items; the sundry watchers,
     * updateSundries and adjustGrandTotal read it back as text, so it must be refreshed before
     * they run.
     */
    TextView itemTotal, lblTaxDetail, lblParameter, lblBillSundryParty, lblBillSundryPurchaseAccount;
	ListViewEx lstItems;
	ListViewEx lstTaxes;
	TextView taxTotal;
    /**
     * lblGrandTotal is first written with the plain Amount sum by adjustItemSerialNumberAndTotal
     * and then overwritten by adjustGrandTotal; lblCount shows the number of item lines.
     */
    TextView lblGrandTotal, lblCount;
	EditText txtNarration;
	/**
	 * Signature pad; read-only when firstTimeEdit is false, and read by preserveVoucher only on a
	 * saving first-time edit.
	 */
	SignatureView svSignature;
	/**
	 * While checked, validateVoucher does not demand a signature even with the enforce-signature
	 * permission.
	 */
	CheckBox chkIgnoreSignature;

	/**
	 * Add-item button on the Item tab; opens a fresh item dialog on each press.
	 */
	ImageView btnAdd;
	/**
	 * OK image in the item-tax dialog; it stores the entered tax into itemTaxDetail without
	 * closing the dialog.
	 */
	ImageView btnOK;

	/**
	 * Item group list in the item dialog; row 0 is the All or blank row, which loadItems treats as
	 * no filter.
	 */
	DropDownListEx ddlItemGroup;
	/**
	 * Up to three parameter pickers, used when a parameter's Type is 2; each is bound when the
	 * parameter dialog opens.
	 */
	DropDownListEx ddlParameter1, ddlParameter2, ddlParameter3;
	TextView lblStock;
	/**
	 * Free-text parameter boxes for Type 1 parameters, the parameter quantity box, and the sundry
	 * narration box of the tax dialog.
	 */
	EditText txtParameter1, txtParameter2, txtParameter3, txtParameterQuantity,
			txtTaxNarration;
	ImageView btnAddParameter;
	TextView lblParameter1, lblParameter2, lblParameter3, lblTaxPercent;
	/**
	 * Quantity in the selected unit; its watcher rewrites the amount from price and discount.
	 */
	EditText txtQuantity;
	/**
	 * Unit list of the item dialog; ddlUnitClickListener picks a default price from the clicked
	 * position and preserveItem reads neighbouring rows by index.
	 */
	DropDownListEx ddlUnit;
	/**
	 * List price per selected unit; stored as ListPrice and used as the base for discounts.
	 */
	EditText txtPrice;
	EditText txtMRP;
	/**
	 * Effective price after discount per selected unit; preserveItem stores it as Price, AltPrice
	 * or PkgPrice depending on which unit row is chosen.
	 */
	TextView txtEffectivePrice;
    /**
     * Item amount boxes plus the SGST, CGST and IGST rate and amount boxes of the item-tax dialog;
     * each rate box derives its amount from txtAmount.
     */
    EditText txtAmount, txtTaxPercent, txtTaxAmount, txtSGSTRate, txtSGSTAmount, txtCGSTRate,
            txtCGSTAmount, txtIGSTRate, txtIGSTAmount;
	/**
	 * Discount percent and discount amount fields stay hidden until the series configuration has
	 * B3 set.
	 */
	TextView lblDiscountValue;
	EditText txtDiscountValue;
	TextView lblDiscountAmount;
	EditText txtDiscountAmount;
	EditText txtDescription1;
	TextView lblMRP;
	TextView lblEffectivePrice;

	ImageView btnAddTax;
	/**
	 * Line amount plus item tax; reset to the plain amount whenever quantity, price or discount
	 * changes, and raised again only by confirming the item-tax dialog.
	 */
	EditText txtAmountWithTax;
	TextView lblAmountWithTax;

	/**
	 * List of parameter rows entered in the open parameter dialog.
	 */
	ListView lstParameters;
    TextView lblClearSignature;

	/**
	 * Shows item.D2 for users with the show-item-MRP permission.
	 */
	TextView lblItemMrp;
	/**
	 * Cess rate and amount; the amount is the line amount times the rate over 100.
	 */
	EditText txtCessRate, txtCessAmount;

	TextView lblIGSTRate;
	TextView lblCGSTRate;
	TextView lblSGSTRate;
	TextView lblCessRate;

	TextView lblIGSTAmount;
	TextView lblCGSTAmount;
	TextView lblSGSTAmount;
	TextView lblCessAmount;

	/**
	 * Created on the first print and reused afterwards; printVoucher closes the device after every
	 * print.
	 */
	BTPrintWrapper mBTWrapper;

	/**
	 * Parsed from the FTE extra with Boolean.parseBoolean, so any value other than true, in any
	 * case, gives false; when false the signature is never captured again.
	 */
	boolean firstTimeEdit;
	/**
	 * Working copy edited inside the parameter dialog; each open copies lblParameter's tag into
	 * it, and OK stores a new copy back, so Cancel leaves the tag as it was.
	 */
	List<EMobileItemParameter> parameterList;
	ParameterItemAdapter parameterAdapter;
	/**
	 * Set after a first-time edit is saved with its signature, which lets onBackPressed skip the
	 * interim save.
	 */
	boolean signLocChangesSaved;
	/**
	 * Positions checked in the item or sundry list's multi-select mode, read when Delete is
	 * picked.
	 */
	SparseBooleanArray selected;

	/**
	 * The voucher being edited; initializeVoucher substitutes a new empty voucher when the store
	 * returns null, so later code does not check it for null.
	 */
	EMobilePurchaseQuotationVoucher voucherInfo;
	/**
	 * Voucher business object created in loadData; all loads, saves, deletes, locks and messages
	 * go through it, and onDestroy destroys it.
	 */
	MobilePurchaseQuotationVoucher bal;
	/**
	 * Company read by voucherInfo.CompanyID at start; used wherever ddlCompany has no selection.
	 */
	EMobileCompanyFull companyInfo;
	/**
	 * Item tax last stored by preserveItemTax, or the tag object when the tax dialog is opened.
	 */
	EMobileItemTax itemTaxDetail;
	/**
	 * Item lines; when voucherInfo.Items was non-null this is that same list, and preserveVoucher
	 * assigns it back before saving.
	 */
	List<EMobileItem> itemInfo;

	/**
	 * Sundries in entry order; the order matters because I3 value 4 bases a sundry on the one
	 * before it.
	 */
	List<EMobileVoucherTax> taxInfo;
	PurchaseQuotationItemAdapter adapter;
	PurchaseQuotationVoucherTaxAdapter taxAdapter;
	/**
	 * Price from txtPrice at the last unit selection.
	 */
	double purchasePrice;
	/**
	 * Decimal places passed to Utility.roundOffDecimals; starts at 0 and changes only when a real
	 * company is picked in ddlCompanyClickListener.
	 */
	int amountDecimals = 0;
	boolean IsSyncedOnline = false;

	View.OnClickListener btnAddClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			try {

				openItemPopup();
			} catch (Exception e) {
				LogHelper.writeLog(e);
				showMessageBox(e.getMessage());
			}
		}
	};

	View.OnClickListener btnAddTaxClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			try {
				// Sundries are computed from item totals, so the tax dialog is refused while no
				// item exists.
				if (itemInfo.size() > 0)

					openTaxPopup();
				else
					showMessageBox("Item is required.");
			} catch (Exception e) {
				LogHelper.writeLog(e);
				showMessageBox(e.getMessage());
			}
		}
	};

	CompoundButton.OnCheckedChangeListener chkIgnoreSignCheckedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checking shows a fixed drawable in the pad and disables it and the clear label so
			// the drawable cannot be drawn over.
			if (isChecked) {
				svSignature.setSignature(R.drawable.ignored);
				svSignature.setEnabled(false);
				lblClearSignature.setEnabled(false);
			} else {
				// Unchecking clears the drawable first so it is not taken as the user's signature
				// later.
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
				// Clears only the drawn strokes; the ignore checkbox keeps its state.
				svSignature.clearSignature();
			} catch (Exception e) {
				LogHelper.writeLog(e);
				showMessageBox(e.getMessage());
			}
		}
	};

	AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {

				// Reloads every header list that depends on the company, using company 0 when
				// nothing is selected.
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

				if (company != null) {
					// Each loader is called with the user id first and the company SID second.
					loadSeries(cache.getUserId(), company.SID);
					loadDate(cache.getUserId(), company.SID);
					loadNumber(cache.getUserId(), company.SID);

					loadParties(cache.getUserId(), company.SID);
					loadPurchaseTypes(cache.getUserId(), company.SID);
					loadGodowns(cache.getUserId(), company.SID);

					// Purchase type and godown panels follow the company's TaxApplicable and
					// MultiGodown flags.
					if (company.TaxApplicable)
						pnlPurchaseType.setVisibility(View.VISIBLE);
					else
						pnlPurchaseType.setVisibility(View.GONE);

					if (company.MultiGodown)
						pnlGodown.setVisibility(View.VISIBLE);
					else
						pnlGodown.setVisibility(View.GONE);

					// Only a real company changes the decimals; the no-company branch keeps the
					// previous value.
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

				// Puts back the narration last copied into voucherInfo, dropping unsaved typing in
				// the box.
				txtNarration.setText(voucherInfo.Narration);
			} catch (Exception e) {
				LogHelper.writeLog(e);
				showMessageBox(e.getMessage());
			}
		}
	};

	AdapterView.OnItemClickListener ddlPartyClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// Outstanding is read from the chosen party row's PD1, so no extra lookup is made.
				EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();

				if (party != null) {
					if (userPermissions.hasShowPartyOutstandingPermission(cache.getUserId())) {
						EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
						// Falls back to companyInfo because the company only supplies CountryCode
						// for formatting.
						if (company == null)
							company = companyInfo;

						// A negative PD1 is shown as its absolute value with Dr., for example -250
						// shows 250 Dr.; zero or more shows Cr.
						if (party.PD1 < 0)
							lblOutstanding.setText(
									Utility.roundOffDecimals(company.CountryCode, amountDecimals, party.PD1 * -1) + " Dr.");
						else
							lblOutstanding.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, party.PD1) + " Cr.");
					} else
						lblOutstanding.setText("");
				} else {
					lblOutstanding.setText("");
				}

			} catch (Exception e) {
				LogHelper.writeLog(e);
				showMessageBox(e.getMessage());
			}
		}
	};

	AdapterView.OnItemClickListener ddlItemGroupClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// loadItems reads the group from ddlItemGroup itself, so only the company is
				// passed here.
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

				if (company != null) {
					loadItems(cache.getUserId(), company.SID);
				} else {
					loadItems(cache.getUserId(), 0);
				}
			} catch (Exception e) {
				LogHelper.writeLog(e);
				showMessageBox(e.getMessage());
			}

		}

	};

	AdapterView.OnItemClickListener ddlItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// companyId stays 0 when neither the selection nor companyInfo gives a company.
				long companyId = 0;

				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				if (company == null)
					company = companyInfo;

				EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
				EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();

				if (company == null)
					companyId = 0;
				else
					companyId = company.SID;

				if (company != null && item != null) {
					// Units are loaded for the item Code, with company.PackagingUnit passed as the
					// last flag of listUnits.
					loadUnits(cache.getUserId(), company.SID, item.Code, company.PackagingUnit);

					// With the show-stock permission the exact stock item.PD1 is shown; otherwise
					// only In Stock for a positive PD1 and Out of Stock for zero or less.
					if (userPermissions.hasShowStockQuantityPermission(cache.getUserId()))
						lblStock.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.PD1));
					else {
						if (item.PD1 > 0)
							lblStock.setText("In Stock");
						else
							lblStock.setText("Out of Stock");
					}

					// The stop-price-editing permission locks price, effective price and amount
					// together, so the amount cannot be used to back-solve a new price.
					if (userPermissions.hasStopPriceEditingPermission(cache.getUserId())) {
						txtPrice.setEnabled(false);
						txtEffectivePrice.setEnabled(false);
						txtAmount.setEnabled(false);
					} else {
						txtPrice.setEnabled(true);
						txtEffectivePrice.setEnabled(true);
						txtAmount.setEnabled(true);
					}

					// The parameter link appears only when parameters exist for the item's Group
					// and the item row has B25 set.
					if (isParameterExists(cache.getUserId(), company.SID, item.Group) && item.B25)
						lblParameter.setVisibility(View.VISIBLE);
					else
						lblParameter.setVisibility(View.GONE);
				} else {
					// With no item chosen the unit list is reloaded with item code 0 and stock and
					// parameter link are cleared.
					loadUnits(cache.getUserId(), companyId, 0, company.PackagingUnit);
					lblStock.setText("");
					lblParameter.setVisibility(View.GONE);

				}

				// Series configuration is read per company and series Code on every item pick.
				if (company != null && series != null) {
					MobileVoucherConfiguration mvc = new MobileVoucherConfiguration(getBaseContext());
					EMobileVoucherConfiguration config = mvc.getSeriesConfiguration(cache.getUserId(), companyId, series.Code);

					// B3 only ever shows the discount and effective price fields; nothing in this
					// dialog hides them again.
					if (config.B3) {
						lblDiscountValue.setVisibility(View.VISIBLE);
						txtDiscountValue.setVisibility(View.VISIBLE);
						lblDiscountAmount.setVisibility(View.VISIBLE);
						txtDiscountAmount.setVisibility(View.VISIBLE);
						lblEffectivePrice.setVisibility(View.VISIBLE);
						txtEffectivePrice.setVisibility(View.VISIBLE);

					}
					// B61 shows the MRP box and fills it from item.D2 when an item is chosen.
					if (config.B61) {
						lblMRP.setVisibility(View.VISIBLE);
						txtMRP.setVisibility(View.VISIBLE);
						if (item != null)
							txtMRP.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.D2));
					}
				}

			} catch (Exception e) {
				LogHelper.writeLog(e);
				showMessageBox(e.getMessage());
			}
		}
	};


    AdapterView.OnItemClickListener ddlUnitClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Company falls back to companyInfo because only CountryCode and Version are read.
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                if (company == null)
                    company = companyInfo;

                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull unit = (EMobileMasterFull) ddlUnit.getSelectedItem();

                // Any missing selection clears the price and MRP label without touching the other
                // boxes.
                if (company == null || item == null || unit == null) {
                    txtPrice.setText("");
                    lblItemMrp.setText("");
                }
                else {
                    // Position 0 is the blank row that loadUnits puts first, so it clears the
                    // price.
                    if (position == 0) {
                        txtPrice.setText("");
                        lblItemMrp.setText("");
                    }
                    else if (position == 1) {
                        // Positions 1 and 2 fill a default price only when the user lacks the
                        // stop-price-defaulting permission.
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            // Company Version is compared with the two literal strings shown;
                            // other values take the B20 branch below.
                            if ("16".equals(company.Version) || "17".equals(company.Version)) {
                                if (item.I7 == 1) {
                                    // For those versions, I7 equal to 1 gives D21 times D1, for
                                    // example D21 4 and D1 12 give 48; otherwise D3 is used as it
                                    // is.
                                    txtPrice.setText(String.valueOf(item.D21 * item.D1));
                                }
                                else {
                                    txtPrice.setText(String.valueOf(item.D3));
                                }
                            }
                            else {
                                // For other versions, B20 scales D3 by D1, for example 5 times 12
                                // gives 60; otherwise D3 as it is.
                                if (item.B20) {
                                    txtPrice.setText(String.valueOf(item.D3 * item.D1));
                                }
                                else {
                                    txtPrice.setText(String.valueOf(item.D3));
                                }
                            }
                        }
                    }
                    else if (position == 2) {
                        // Position 2 is the reverse of position 1: for the listed versions D3 over
                        // D1 when I7 is 0, for example 60 over 12 gives 5, otherwise D21.
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            if ("16".equals(company.Version) || "17".equals(company.Version)) {
                                if (item.I7 == 0) {
                                    txtPrice.setText(String.valueOf(item.D3 / item.D1));
                                }
                                else {
                                    txtPrice.setText(String.valueOf(item.D21));
                                }
                            }
                            else {
                                // For other versions B20 keeps D3 unchanged and otherwise divides
                                // it by D1.
                                if (item.B20) {
                                    txtPrice.setText(String.valueOf(item.D3));
                                }
                                else {
                                    txtPrice.setText(String.valueOf(item.D3 / item.D1));
                                }
                            }
                        }
                    }
                    else {
                        // Any later position fills D25 only for the listed versions and only when
                        // the company uses PackagingUnit.
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            if ("16".equals(company.Version) || "17".equals(company.Version)) {
                                if (company.PackagingUnit) {
                                    txtPrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.D25));
                                }
                            }
                        }
                    }

                    // Setting txtPrice above has already run the price watcher, which wrote amount
                    // and effective price; the effective price is then replaced by the list price
                    // here.
                    purchasePrice = Utility.parseDouble(txtPrice.getText().toString());
                    txtEffectivePrice.setText(txtPrice.getText().toString());

                    // The MRP label shows the raw item.D2 without rounding.
                    if (userPermissions.hasShowItemMRPPermission(cache.getUserId())) {
                        lblItemMrp.setText(String.valueOf(item.D2));
                    }
                }
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    TextWatcher txtQuantityTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
            try {
                // Detached so that setting the amount here does not recompute the price
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String price = txtPrice.getText().toString();

                // A non-numeric quantity sets the amount to 0.00 but leaves amount with tax
                // unchanged.
                if (!Utility.isNumber(p1)) {
                    txtAmount.setText("0.00");
                }
                else if (Utility.isNumber(price)) {
                    double quantity = Utility.parseDouble(p1);
                    double price1 = Utility.parseDouble(price);

                    // Only the drop-down selection is read here, with no fallback to companyInfo.
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                    double amount = price1 * quantity;

                    // With no discount percent entered the amount is simply price times quantity.
                    if (txtDiscountValue.getText().toString().isEmpty()) {
                        txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    }
                    else {
                        // Discount is a percent of price taken per unit and multiplied by
                        // quantity: price 50, discount 10 and quantity 3 give discount 15 and
                        // amount 135.
                        double disc = price1 * Double.parseDouble(txtDiscountValue.getText().toString()) / 100 * quantity;
                        txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, disc));
                        txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, (amount - disc)));
                    }

                    // Amount with tax is reset to the plain amount, so any item tax must be
                    // confirmed again in the tax dialog.
                    txtAmountWithTax.setText(txtAmount.getText());
                }
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);

            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
        }

        @Override
        public void afterTextChanged(Editable p1) {
        }
    };

    TextWatcher txtPriceTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
            try {
                // Detached so the amount written below is not turned back into a new price.
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String qty = txtQuantity.getText().toString();

                // A non-numeric price sets the amount to 0.00; a non-numeric quantity leaves every
                // box as it was.
                if (!Utility.isNumber(p1)) {
                    txtAmount.setText("0.00");
                }
                else if (Utility.isNumber(qty)) {
                    double quantity = 0;

                    Utility.parseDouble(txtDiscountAmount.getText().toString());

                    if (Utility.isNumber(qty)) {
                        quantity = Utility.parseDouble(qty);
                    }

                    double price = Utility.parseDouble(p1);

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                    // Company falls back to companyInfo for CountryCode.
                    if (company == null)
                        company = companyInfo;

                    double amount = price * quantity;

                    if (txtDiscountValue.getText().toString().isEmpty()) {
                        txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    }
                    else {
                        // Same per-unit discount rule as the quantity watcher: price 50 at 10
                        // percent over 3 units gives 15 discount and 135 amount.
                        double disc = price * Double.parseDouble(txtDiscountValue.getText().toString()) / 100 * quantity;
                        amount = amount - disc;
                        txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, disc));
                        txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    }

                    // Effective price is the net amount per unit, for example 135 over 3 gives 45;
                    // it is written without rounding.
                    txtEffectivePrice.setText(String.valueOf(amount / quantity));
                    // Amount with tax again restarts from the plain amount.
                    txtAmountWithTax.setText(txtAmount.getText());
                }

                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
        }

        @Override
        public void afterTextChanged(Editable p1) {
        }
    };

    TextWatcher txtAmountTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
            try {
                // Detached so that setting the price here does not recompute the amount
                txtPrice.removeTextChangedListener(txtPriceTextChangedListener);

                // qty stays 0 when the quantity box is not a number, which skips the back-solve
                // below.
                double qty = 0, amount;

                String amountStr = txtAmount.getText().toString();
                String qtyStr = txtQuantity.getText().toString();
                String discAmountStr = txtDiscountAmount.getText().toString();
                // The discount amount box holds the discount for the whole line, not per unit.
                double discount = Utility.parseDouble(discAmountStr);
                amount = Utility.parseDouble(amountStr);

                if (Utility.isNumber(qtyStr)) {
                    qty = Utility.parseDouble(qtyStr);
                }

                // Back-solves prices from a typed amount: amount 135, discount 15 and quantity 3
                // give list price 50 and effective price 45.
                if (qty != 0) {
                    String rate = String.valueOf((amount + discount) / qty);
                    txtPrice.setText(rate);
                    txtEffectivePrice.setText(String.valueOf(amount / qty));
                }

                txtPrice.addTextChangedListener(txtPriceTextChangedListener);
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
        }

        @Override
        public void afterTextChanged(Editable p1) {
        }
    };

    TextWatcher txtDiscountValueTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
            // Both watchers it writes to are detached so the discount amount and amount do not
            // recompute the percent or the price.
            txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

            String rateStr;
            double price, discPer, discAmnt = 0;

            try {
                rateStr = txtPrice.getText().toString();

                // With an empty price nothing is recomputed, but the watchers are still attached
                // again below.
                if (!rateStr.isEmpty()) {
                    try {
                        price = Utility.parseDouble(rateStr);

                        if (txtDiscountValue.getText().toString() != "0.0") {
                            discPer = Utility.parseDouble(txtDiscountValue.getText().toString());
                            // Per-unit discount: price 80 at 5 percent gives 4, so the effective
                            // price is 76.
                            discAmnt = price / 100 * discPer;
                            price -= discAmnt;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        price = 0;
                    }

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                    if (company == null)
                        company = companyInfo;

                    // The line discount is the per-unit discount times quantity, for example 4
                    // times 3 gives 12, and the amount is 76 times 3, which is 228.
                    txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discAmnt * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, price));
                    txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, price * Utility.parseDouble(txtQuantity.getText().toString())));
                    // Amount with tax restarts from the new amount.
                    txtAmountWithTax.setText(txtAmount.getText());
                }

                txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
        }

        @Override
        public void afterTextChanged(Editable p1) {
        }
    };

    TextWatcher txtDiscountAmountTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
            // Detaches the percent and amount watchers so the values written below do not feed
            // back into this box.
            txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

            String rateStr;
            double price, discAmnt, discPer = 0;

            try {
                rateStr = txtPrice.getText().toString();

                if (!rateStr.isEmpty()) {
                    try {
                        price = Utility.parseDouble(rateStr);

                        if (txtDiscountAmount.getText().toString() != "0.0") {
                            // Discount amount is for the whole quantity; work per unit
                            discAmnt = Utility.parseDouble(txtDiscountAmount.getText().toString()) / Utility.parseDouble(txtQuantity.getText().toString());
                            // Percent from the per-unit discount: a line discount of 12 over
                            // quantity 3 is 4 per unit, and 4 times 100 over 80 gives 5 percent.
                            discPer = discAmnt * 100 / price;

                            // The effective price is list price minus the per-unit discount, for
                            // example 80 minus 4 gives 76.
                            price -= discAmnt;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        price = 0;
                    }

                    // The company is read from the drop-down only, with no fallback to
                    // companyInfo.
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                    txtDiscountValue.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discPer));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, price));
                    // Amount is the effective price times quantity, for example 76 times 3 gives
                    // 228.
                    txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, price * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtAmountWithTax.setText(txtAmount.getText());
                }

                txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
        }

        @Override
        public void afterTextChanged(Editable p1) {
        }
    };

    TextWatcher txtCessRateTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
            try {
                // An empty cess rate shows a cess amount of 0.00.
                if (p1.toString().isEmpty()) {
                    txtCessAmount.setText("0.00");
                }
                else {
                    // Cess is the line amount times the rate over 100, for example 228 at 1
                    // percent gives 2.28.
                    double cessAmount = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtCessRate.getText().toString()) / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCessAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, cessAmount));
                }
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
        }

        @Override
        public void afterTextChanged(Editable p1) {
        }
    };


    /*region Event Handlers*/
    View.OnClickListener lblParameterClickListener = new View.OnClickListener() {
        // Opens the parameter dialog over a working copy of the item's parameter rows, so Cancel
        // leaves the stored rows unchanged.
        @Override
        public void onClick(View v) {
            try {
                // The tag is created lazily so a new item starts with an empty parameter list.
                if (lblParameter.getTag() == null)
                    lblParameter.setTag(new ArrayList<EMobileItemParameter>());

                // A new list each time, so rows added in the dialog do not appear in the tag until
                // OK copies them back.
                parameterList = new ArrayList<EMobileItemParameter>();
                parameterList.addAll((List<EMobileItemParameter>)lblParameter.getTag());

                EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
                EMobileMasterFull item = (EMobileMasterFull)ddlItem.getSelectedItem();

                // Parameter definitions are looked up by the selected company's SID and the item's
                // Group.
                List parameters = loadParameters(cache.getUserId(), company.SID, item.Group);

                openParameterPopup(parameters);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    View.OnClickListener lblTaxDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // A new item gets an empty EMobileItemTax in the tag on first open.
                if (lblTaxDetail.getTag() == null)
                    lblTaxDetail.setTag(new EMobileItemTax());

                itemTaxDetail = new EMobileItemTax();
                // itemTaxDetail now refers to the tag object itself, so the tax dialog starts from
                // the values already stored for this item.
                itemTaxDetail = (EMobileItemTax)lblTaxDetail.getTag();

                openItemTaxPopup(itemTaxDetail);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    TextWatcher txtSGSTRateTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // An empty rate shows an SGST amount of 0.00.
                if (s.toString().isEmpty()) {
                    txtSGSTAmount.setText("0.00");
                } else {
                    double aTaxAmt, aTaxRate;

                    // aTaxRate is read from the line amount and aTaxAmt from the rate box; their
                    // product over 100 is the SGST amount, for example 200 at 9 percent gives 18.
                    aTaxRate = Utility.parseDouble(txtAmount.getText().toString());
                    aTaxAmt = Utility.parseDouble(txtSGSTRate.getText().toString());
                    aTaxAmt = (aTaxRate * aTaxAmt) / 100;

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    // Company falls back to companyInfo for CountryCode.
                    if (company == null)
                        company = companyInfo;

                    txtSGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, aTaxAmt));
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

    TextWatcher txtCGSTRateTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // An empty rate shows a CGST amount of 0.00.
                if (s.toString().isEmpty()) {
                    txtCGSTAmount.setText("0.00");
                } else {
                    double aTaxAmt, aTaxRate;

                    // As for SGST, the line amount times the CGST rate over 100, for example 200
                    // at 9 percent gives 18.
                    aTaxRate = Utility.parseDouble(txtAmount.getText().toString());
                    aTaxAmt = Utility.parseDouble(txtCGSTRate.getText().toString());
                    aTaxAmt = (aTaxRate * aTaxAmt) / 100;

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (company == null)
                        company = companyInfo;

                    txtCGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, aTaxAmt));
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

    TextWatcher txtIGSTRateTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // An empty rate shows an IGST amount of 0.00.
                if (s.toString().isEmpty()) {
                    txtIGSTAmount.setText("0.00");
                } else {
                    double aTaxAmt, aTaxRate;

                    // The line amount times the IGST rate over 100, for example 200 at 18 percent
                    // gives 36.
                    aTaxRate = Utility.parseDouble(txtAmount.getText().toString());
                    aTaxAmt = Utility.parseDouble(txtIGSTRate.getText().toString());
                    aTaxAmt = (aTaxRate * aTaxAmt) / 100;

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (company == null)
                        company = companyInfo;

                    txtIGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, aTaxAmt));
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

    AdapterView.OnItemClickListener ddlBillSundryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company == null)
                    company = companyInfo;

                // Everything below adapts the sundry dialog to the chosen row: account pickers
                // from B9, B11 and B12, and the rate or fixed amount.
                EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
                if (company != null) {
                    if (billSundry != null) {
                        // The purchase-account picker shows only when B9 is false and B11 true; it
                        // shares one account list with the party picker.
                        if (!billSundry.B9 && billSundry.B11) {
                            ddlBillSundryPurchaseAccount.setVisibility(View.VISIBLE);
                            lblBillSundryPurchaseAccount.setVisibility(View.VISIBLE);

                            loadBillSundryParty(cache.getUserId(), company.SID);
                        } else {
                            ddlBillSundryPurchaseAccount.setVisibility(View.GONE);
                            lblBillSundryPurchaseAccount.setVisibility(View.GONE);
                        }

                        // The party-account picker shows only when B9 is false and B12 true; when
                        // both show, the shared list is loaded twice.
                        if (!billSundry.B9 && billSundry.B12) {
                            ddlBillSundryPartyAccount.setVisibility(View.VISIBLE);
                            lblBillSundryParty.setVisibility(View.VISIBLE);

                            loadBillSundryParty(cache.getUserId(), company.SID);
                        } else {
                            ddlBillSundryPartyAccount.setVisibility(View.GONE);
                            lblBillSundryParty.setVisibility(View.GONE);
                        }

                        // Rates are filled only for a tax-applicable company and only once a
                        // purchase type is chosen.
                        if (company.TaxApplicable) {
                            EMobileMasterFull purchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
                            if (purchaseType != null) {
                                // For I2 equal to 0 the percent is locked at 0.0 and the sundry
                                // amount comes straight from billSundry.D2.
                                if (billSundry.I2 == 0) {
                                    txtTaxPercent.setText("0.0");
                                    txtTaxPercent.setEnabled(false);
                                    txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, billSundry.D2));
                                } else {
                                    txtTaxPercent.setEnabled(true);
                                    // A positive D2 prefills the percent; the I5 checks below may
                                    // overwrite it.
                                    if (billSundry.D2 > 0)
                                        txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, billSundry.D2));

                                    // I5 equal to 51 takes the purchase type's D4, and 52, 53 or 1
                                    // take its D1; these run after the D2 prefill, so they win.
                                    if (billSundry.I5 == 51)
                                        txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, purchaseType.D4));

                                    if (billSundry.I5 == 52 || billSundry.I5 == 53 || billSundry.I5 == 1)
                                        txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, purchaseType.D1));
                                }
                            }
                        } else {
                            // A company without TaxApplicable shows zero percent and zero amount.
                            txtTaxPercent.setText("0.0");
                            txtTaxAmount.setText("0.0");
                        }
                    } else {
                        // No sundry chosen resets both boxes and hides both account pickers.
                        txtTaxPercent.setText("0.0");
                        txtTaxAmount.setText("0.0");

                        ddlBillSundryPurchaseAccount.setVisibility(View.GONE);
                        lblBillSundryPurchaseAccount.setVisibility(View.GONE);

                        ddlBillSundryPartyAccount.setVisibility(View.GONE);
                        lblBillSundryParty.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    TextWatcher txtTaxPercentTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            double aTotal, aTaxPer;
            double nMRPPrice;

            try {
                // Detached so the amount written here is not turned back into a new percent.
                txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

                EMobileMasterFull billSundry = (EMobileMasterFull)ddlBillSundry.getSelectedItem();
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company == null)
                    company = companyInfo;

                // itemTotal text is the base for I3 values 2 and 8.
                String taxableAmt = itemTotal.getText().toString();

                // An empty percent shows a sundry amount of 0.00; a blank itemTotal leaves the
                // amount as it was.
                if (s.toString().isEmpty())
                    txtTaxAmount.setText("0.00");
                else if (taxableAmt.isEmpty() == false) {
                    if (billSundry != null)
                    {
                        // I2 equal to 1 takes a percent of a base chosen by I3; 2 and 3 apply the
                        // entry as a rate per unit of quantity or alternate quantity.
                        if (billSundry.I2 == 1)
                        {
                            // I3 values 0 and 1 total over the items below; the others read a
                            // single base.
                            if (billSundry.I3 != 0 && billSundry.I3 != 1) {
                                // With D1 of 0 the whole itemTotal is the base, otherwise D1
                                // percent of it; for example 1000 at D1 50 gives 500.
                                if (billSundry.I3 == 2)
                                    aTotal = (billSundry.D1 == 0 ? Utility.parseDouble(taxableAmt) : (Utility.parseDouble(taxableAmt) / 100) * billSundry.D1);
                                else if (billSundry.I3 == 4) {
                                    // Uses the last sundry already in taxInfo, which while adding
                                    // a new one is the sundry entered just before it.
                                    if (taxInfo.size() > 0) {
                                        EMobileVoucherTax prevTax = taxInfo.get(taxInfo.size() - 1);
                                        aTotal = (billSundry.D1 == 0 ? prevTax.Amount : (prevTax.Amount / 100) * billSundry.D1);
                                    } else
                                        aTotal = 0;
                                } else if (billSundry.I3 == 6)
                                    aTotal = (billSundry.D1 == 0 ? getTaxableAmount() : (getTaxableAmount() / 100) * billSundry.D1);
                                else if (billSundry.I3 == 8)
                                    aTotal = (billSundry.D1 == 0 ? Utility.parseDouble(taxableAmt) : (Utility.parseDouble(taxableAmt) / 100) * billSundry.D1);
                                else
                                    aTotal = 0;
                            } else {
                                // I3 == 0 works on the item price, I3 == 1 on the MRP
                                aTotal = 0;
                                // D1 of 0 takes full price times quantity, otherwise D1 percent of
                                // it; items 10 by 3 and 20 by 1 give 50, or 25 at D1 50.
                                for (EMobileItem oItem : itemInfo) {
                                    nMRPPrice = billSundry.I3 == 0 ? oItem.Price : oItem.MRPPrice;

                                    if (billSundry.D1 == 0)
                                        aTotal += nMRPPrice * oItem.Quantity;
                                    else
                                        aTotal += (oItem.Quantity * nMRPPrice / 100) * billSundry.D1;
                                }
                            }

                            aTaxPer = Utility.parseDouble(txtTaxPercent.getText().toString());
                            // Amount is base over 100 times percent, for example base 500 at 18
                            // percent gives 90.
                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, (aTotal / 100) * aTaxPer));
                        } else if (billSundry.I2 == 2) {
                            // For I2 equal to 2 the percent box is a rate per unit of total
                            // quantity: 5 units at 2 give 10.
                            aTotal = 0;
                            for (EMobileItem oItem : itemInfo) {
                                aTotal += oItem.Quantity;
                            }

                            aTaxPer = Utility.parseDouble(txtTaxPercent.getText().toString());
                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, aTotal * aTaxPer));
                        } else if (billSundry.I2 == 3) {
                            // For I2 equal to 3 the same per-unit rate is applied to the summed
                            // AltQuantity.
                            aTotal = 0;
                            for (EMobileItem oItem : itemInfo) {
                                aTotal += oItem.AltQuantity;
                            }

                            aTaxPer = Utility.parseDouble(txtTaxPercent.getText().toString());
                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, aTotal * aTaxPer));
                        }
                    }
                }

                // Re-attached on every path that does not throw, including the empty and no-sundry
                // cases.
                txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /*endregion Event Handlers*/

    /*region Variables*/
    /*endregion Variables*/

    // Recomputes the tax percent from the entered tax amount and the selected bill sundry
    TextWatcher txtTaxAmountTextChangedListener = new TextWatcher() {
        // Inverse of txtTaxPercentTextChangedListener: the same base is rebuilt for each I3 value,
        // and the percent becomes amount times 100 over that base.
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            try {
                // Detached so the percent written here does not recompute the amount.
                txtTaxPercent
                        .removeTextChangedListener(txtTaxPercentTextChangedListener);
                EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry
                        .getSelectedItem();
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany
                        .getSelectedItem();
                if (company == null) {
                    company = companyInfo;
                }
                String total = itemTotal.getText().toString();
                // An empty amount shows a percent of 0.00; a blank itemTotal leaves the percent
                // unchanged.
                if (s.toString().isEmpty()) {
                    txtTaxPercent.setText("0.00");
                } else {
                    if (!total.isEmpty()) {
                        double totalNumber = Utility.parseDouble(total);
                        if (billSundry != null) {
                            if (billSundry.I2 == 1) {
                                switch (billSundry.I3) {
                                    // Total Amount
                                    case 0: {
                                        // Case 0 rebuilds the base from item price times quantity,
                                        // or D1 percent of it.
                                        totalNumber = 0.0;
                                        for (EMobileItem item : itemInfo) {
                                            if (billSundry.D1 == 0) {
                                                totalNumber += item.Price
                                                        * item.Quantity;
                                            } else {
                                                totalNumber += ((item.Quantity * item.Price) / 100.0)
                                                        * billSundry.D1;
                                            }
                                        }
                                        break;
                                    }
                                    // MRP Total
                                    case 1: {
                                        // Case 1 rebuilds the base the same way from MRPPrice.
                                        totalNumber = 0.0;
                                        for (EMobileItem item : itemInfo) {
                                            if (billSundry.D1 == 0) {
                                                totalNumber += item.MRPPrice
                                                        * item.Quantity;
                                            } else {
                                                totalNumber += ((item.Quantity * item.MRPPrice) / 100.0)
                                                        * billSundry.D1;
                                            }
                                        }
                                        break;
                                    }
                                    // Subtotal
                                    case 2: {
                                        // Case 2 keeps itemTotal, or D1 percent of it when D1 is
                                        // not 0.
                                        if (billSundry.D1 != 0) {
                                            totalNumber = (totalNumber / 100)
                                                    * billSundry.D1;
                                        }
                                        break;
                                    }
                                    // Previous Sundry
                                    case 4: {
                                        // Case 4 uses the last sundry in the list; with none the
                                        // base is 0.
                                        if (taxInfo.size() > 0) {
                                            EMobileVoucherTax tax = taxInfo
                                                    .get(taxInfo.size() - 1);
                                            if (billSundry.D1 == 0) {
                                                totalNumber = tax.Amount;
                                            } else {
                                                totalNumber = (tax.Amount / 100.0)
                                                        * billSundry.D1;
                                            }
                                        } else {
                                            totalNumber = 0;
                                        }
                                        break;
                                    }
                                    case 6: { // Taxable Amount
                                        // Case 6 uses getTaxableAmount, which also looks up each
                                        // earlier sundry's master.
                                        totalNumber = getTaxableAmount();
                                        if (billSundry.D1 != 0) {
                                            totalNumber = (totalNumber / 100)
                                                    * billSundry.D1;
                                        }
                                        break;
                                    }
                                    case 8: {
                                        // Case 8 works like case 2 on itemTotal.
                                        if (billSundry.D1 != 0) {
                                            totalNumber = (totalNumber / 100)
                                                    * billSundry.D1;
                                        }
                                        break;
                                    }
                                    default: {
                                        // Any other I3 gives a base of 0.
                                        totalNumber = 0.0;
                                    }
                                }
                                // Percent is amount times 100 over base, for example 90 over 500
                                // gives 18.
                                double tax = Utility
                                        .parseDouble(txtTaxAmount.getText()
                                                .toString()) * 100 / totalNumber;
                                txtTaxPercent.setText(Utility
                                        .roundOffDecimals(
                                                company.CountryCode,
                                                amountDecimals, tax));
                            } else if (billSundry.I2 == 2) {
                                // For I2 equal to 2 the rate is amount over total quantity, for
                                // example 10 over 5 units gives 2.
                                double quantity = 0.0;
                                for (EMobileItem item : itemInfo) {
                                    quantity += item.Quantity;
                                }
                                double amount = Utility
                                        .parseDouble(txtTaxAmount.getText()
                                                .toString());
                                txtTaxPercent.setText(Utility
                                        .roundOffDecimals(
                                                company.CountryCode,
                                                amountDecimals,
                                                (amount / quantity)));
                            } else if (billSundry.I2 == 3) {
                                // For I2 equal to 3 the rate is amount over total AltQuantity.
                                double quantity = 0;
                                for (EMobileItem item : itemInfo) {
                                    quantity += item.AltQuantity;
                                }
                                double amount = Utility
                                        .parseDouble(txtTaxAmount.getText()
                                                .toString());
                                txtTaxPercent.setText(Utility
                                        .roundOffDecimals(
                                                company.CountryCode,
                                                amountDecimals,
                                                (amount / quantity)));
                            }
                        }
                    }
                }
                // Re-attached on every path that does not throw.
                txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
    };

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // Clears the lock set in initializeVoucher before the business object is released.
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

    @Override
    public void onBackPressed() {
        try {
            // On a first-time edit not yet saved with its signature, leaving requires an interim
            // save that passes full validation; a failed save keeps the screen open.
            if (firstTimeEdit && !signLocChangesSaved) {
                if (!saveVoucherInterim(true)) {
                    return;
                }
            }
            // A second press within BACK_PRESS_DELAY milliseconds clears the lock and closes; the
            // first only shows a toast.
            if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
                bal.setLock(voucherInfo.MID, (byte) 0);
                super.close();
            } else {
                showMessageToast("Press BACK again to exit", false);
            }
            // The time is stored on every press, so the delay counts from the latest press.
            backPressed = System.currentTimeMillis();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Status 2 chooses voucher_action_menu_1 and any other status menu_2; a successful sync
        // sets Status 2 and calls invalidateOptionsMenu, so the menu is rebuilt.
        if (voucherInfo.Status == 2) {
            inflater.inflate(R.menu.voucher_action_menu_1, menu);
        } else {
            inflater.inflate(R.menu.voucher_action_menu_2, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Save returns true at once; every other id goes through optionMenuClick and then to
            // the base class.
            if (item.getItemId() == R.id.save_menu) {
                saveVoucher();
                return true;
            } else {
                optionMenuClick(item.getItemId());
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
        return super.onOptionsItemSelected(item);
    }

    private String getSundryName(int type) {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany
                .getSelectedItem();
        // Looks up the name for the given type in the selected company; no fallback to companyInfo
        // is used here.
        return bal.getSundryName(type, company.SID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The base onCreate takes the layout and a flag; ads load into adContainer before the
            // tabs are set up.
            super.onCreate(savedInstanceState,
                    R.layout.inv_edit_purchase_quotation_voucher_screen, true);
            super.loadAds(findViewById(R.id.adContainer),
                    R.string.edit_sale_order_voucher_ad_unit_id, AdSize.SMART_BANNER);
            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(this);
            tabHost.setup();
            TabHost.TabSpec tabSpec = tabHost.newTabSpec("Header");
            tabSpec.setIndicator("Header");
            tabSpec.setContent(R.id.header_tab);
            TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Item");
            tabSpec2.setIndicator("Item");
            tabSpec2.setContent(R.id.item_tab);
            TabHost.TabSpec tabSpec3 = tabHost.newTabSpec("Sundries");
            tabSpec3.setIndicator("Sundries");
            tabSpec3.setContent(R.id.tax_tab);
            TabHost.TabSpec tabSpec4 = tabHost.newTabSpec("Signature");
            tabSpec4.setIndicator("Signature");
            tabSpec4.setContent(R.id.signature_tab);
            tabHost.addTab(tabSpec);
            tabHost.addTab(tabSpec2);
            tabHost.addTab(tabSpec3);
            // The Signature tab exists only for users with the enforce-signature permission; the
            // pad view is still bound below either way.
            if (userPermissions
                    .hasEnforceSignatureEntryPermission(cache.getUserId())) {
                tabHost.addTab(tabSpec4);
            }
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
            chkIgnoreSignature = (CheckBox) findViewById(R.id.chkIgnoreSignature);
            chkIgnoreSignature.setOnCheckedChangeListener(chkIgnoreSignCheckedListener);
            lblClearSignature = (TextView) findViewById(R.id.lblClearSignature);
            lblClearSignature.setOnClickListener(lblClearSignClickListener);
            svSignature = (SignatureView) findViewById(R.id.svSignature);
            lblCount = (TextView) findViewById(R.id.lblCount);
            lblGrandTotal = (TextView) findViewById(R.id.lblGrandTotal);
            // loadData runs last because it touches the header, item-list, signature and total
            // views bound above.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        // bal must exist before initializeVoucher reads the voucher, and voucherInfo must exist
        // before loadCompanies looks up its CompanyID.
        bal = new MobilePurchaseQuotationVoucher(this);
        initializeVoucher();
        loadCompanies(cache.getUserId());
        // The company stays locked after loading, so items and sundries keep the company they were
        // entered for.
        ddlCompany.setEnabled(false);
        // Copies the loaded header back into voucherInfo and fills the totals for the first time.
        preserveHeader();
    }

    @Override
    public void onTabChanged(String tabId) {
        try {
            // Leaving for any tab other than index 0 stores the header and refreshes every total.
            if (tabHost.getCurrentTab() != 0)
                preserveHeader();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private EMobileCompanyFull getCompany(long companyId) throws Exception {
        MobileCompanyFull bal = null;
        try {
            // A new MobileCompanyFull is used per call and destroyed in finally, even when the
            // read throws.
            bal = new MobileCompanyFull(this);
            return bal.getCompany(cache.getUserId(), companyId);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
    }

    private void loadCompanies(long userId) throws Exception {
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> companies;
        try {
            bal = new MobileCompanyFull(this);
            companies = bal.listCompany(userId);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
        // A null result is treated as an empty list so the blank row can still be added.
        if (companies == null) {
            companies = new ArrayList<EMobileCompanyFull>();
        }
        // A blank default row sits at position 0 of every drop-down loaded here.
        companies.add(0, getDefaultCompanyDataObject());
        ArrayAdapterEx<EMobileCompanyFull> adapter = new ArrayAdapterEx<>(
                this, R.layout.gen_spinner_item, companies, null);
        ddlCompany.setAdapter(adapter, companies);
        // A negative position means the stored company was not found, and nothing is selected.
        int pos = super.getCompanyPosition(companies, voucherInfo.CompanyID);
        if (pos >= 0) {
            ddlCompany.setSelectedItem(pos);
        }
    }

    private void loadSeries(long companyId, long userId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> series;
        try {
            bal = new MobileMasterFull(this);
            // The two arguments are passed in order to listSeries together with voucherInfo.Type.
            series = bal.listSeries(companyId,
                    userId, voucherInfo.Type);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
        if (series == null) {
            series = new ArrayList<EMobileMasterFull>();
        }
        series.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(
                this, R.layout.gen_spinner_item, series, null);
        ddlSeries.setAdapter(adapter, series);
        // Selects the stored series code when it is in the list.
        int pos = super.getMasterPosition(series, voucherInfo.SeriesCode);
        if (pos >= 0) {
            ddlSeries.setSelectedItem(pos);
        }
    }

    private void loadDate(long voucherId, long mid) throws Exception {
        // Only the second argument, the company SID as called, matters: above 0 the stored date
        // string is shown, otherwise the box is cleared.
        if (mid > 0) {
            dtpDate.setDateString(voucherInfo.DateString);
        } else {
            dtpDate.setText("");
        }
    }

    private void loadNumber(long voucherId, long mid) throws Exception {
        // Same rule as loadDate, for the voucher number.
        if (mid > 0) {
            txtNumber.setText(voucherInfo.Number);
        } else {
            txtNumber.setText("");
        }
    }

    private void loadParties(long companyId, long userId) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> parties;
        try {
            bal = new MobileMasterFull(this);
            parties = bal.listPartyAccounts(companyId,
                    userId);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
        if (parties == null) {
            parties = new ArrayList<EMobileMasterFull>();
        }
        parties.add(0, getDefaultMasterDataObject());
        // Parties show by their Alias column, per the last adapter argument.
        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(
                this, R.layout.gen_spinner_item, parties, "Alias");
        ddlParty.setAdapter(adapter, parties);
        // Selects the stored party code when it is in the list.
        int pos = super.getMasterPosition(parties, voucherInfo.PartyCode);
        if (pos >= 0) {
            ddlParty.setSelectedItem(pos);
        }
    }


	private void loadPurchaseTypes(long partyAccountCode, long partyStateCode) throws Exception {
		MobileMasterFull masterFull = null;
		List<EMobileMasterFull> entityList;

		try {
			masterFull = new MobileMasterFull(this);
			entityList = masterFull.listPurchaseTypes(partyAccountCode, partyStateCode);
		}
		finally {
			if(masterFull != null) masterFull.destroy();
		}

		// A null result becomes an empty list before the blank row is added.
		if(entityList == null)
			entityList = new ArrayList<>();

		entityList.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this,
				R.layout.gen_spinner_item, entityList, null);

		ddlPurchaseType.setAdapter(adapter, entityList);

		//  Select item if code specified
		int iSelectedIndex = super.getMasterPosition(entityList, this.voucherInfo.PurchaseTypeCode);

		if(iSelectedIndex >= 0) ddlPurchaseType.setSelectedItem(iSelectedIndex);
	}
	
	private void loadGodowns(long companyAccountCode, long partyAccountCode) throws Exception {
		MobileMasterFull masterFull = null;
		List<EMobileMasterFull> entityList;

		try {
			masterFull = new MobileMasterFull(this);
			entityList = masterFull.listGodowns(companyAccountCode, partyAccountCode);
		}
		finally {
			if(masterFull != null) masterFull.destroy();
		}

		if(entityList == null)
			entityList = new ArrayList<>();

		entityList.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this,
				R.layout.gen_spinner_item, entityList, null);

		// Godowns use the same blank-row pattern as the other header lists.
		ddlGodown.setAdapter(adapter, entityList);

		//  Select item if code specified
		int selectedIndex = super.getMasterPosition(entityList, this.voucherInfo.GodownCode);

		if(selectedIndex >= 0) ddlGodown.setSelectedItem(selectedIndex);
	}

	private void loadItemGroups(long companyAccountCode, long partyAccountCode) throws Exception {
		MobileMasterFull masterFull = null;
		List<EMobileMasterFull> entityList;

		try {
			masterFull = new MobileMasterFull(this);
			entityList = masterFull.listItemGroups(companyAccountCode, partyAccountCode);
		}
		finally {
			if(masterFull != null) masterFull.destroy();
		}

		if(entityList == null)
			entityList = new ArrayList<>();

		// The blank row is named All when a company SID above zero is passed, otherwise it is left
		// with an empty name.
		EMobileMasterFull tempMaster = getDefaultMasterDataObject();
		tempMaster.Name = partyAccountCode > 0 ? "All" : "";
		entityList.add(0, tempMaster);

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this,
				R.layout.gen_spinner_item, entityList, "Alias");

		ddlItemGroup.setAdapter(adapter, entityList);
		
		// The list always holds the blank row, so row 0 is always selected and items start
		// unfiltered.
		if(entityList.size() > 0) ddlItemGroup.setSelectedItem(0);
	}
	
	private void loadItems(long companyAccountCode, long partyAccountCode) throws Exception {
		MobileMasterFull masterFull = null;
		List<EMobileMasterFull> entityList;

		try {
			EMobileMasterFull selectedItem = (EMobileMasterFull) ddlItemGroup.getSelectedItem();
			
			masterFull = new MobileMasterFull(this);
			
			// A group row with Code above 0 filters items by that group; the blank All row or no
			// selection lists all items.
			if(selectedItem != null) {
				if(selectedItem.Code > 0) {
					entityList = masterFull.listItems(companyAccountCode, partyAccountCode, selectedItem.Code);
				}
				else {
					entityList = masterFull.listItems(companyAccountCode, partyAccountCode);
				}
			}
			else {
				entityList = masterFull.listItems(companyAccountCode, partyAccountCode);				
			}
		}
		finally {
			if(masterFull != null) masterFull.destroy();
		}
			
		if(entityList == null)
			entityList = new ArrayList<>();

		entityList.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this,
				R.layout.gen_spinner_item, entityList, "Alias");

		ddlItem.setAdapter(adapter, entityList);

		// Exactly one real item, plus the blank row, is preselected.
		if(entityList.size() == 2) ddlItem.setSelectedItem(1);
	}

	private void loadUnits(long partyAccountCode, long selectedCode,
					 long itemCode, boolean loadPrimary) throws Exception {
		MobileMasterFull masterFull = null;
		List<EMobileMasterFull> entityList;

		try {
			masterFull = new MobileMasterFull(this);
			entityList = masterFull.listUnits(partyAccountCode, selectedCode, itemCode, loadPrimary);
		}
		finally {
			if(masterFull != null) masterFull.destroy();
		}

		if(entityList == null)
			entityList = new ArrayList<>();

		// The blank row keeps real units from position 1 onward, which the unit listener and
		// preserveItem count on.
		entityList.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this,
				R.layout.gen_spinner_item, entityList, null);

		ddlUnit.setAdapter(adapter, entityList);
		
		// Preselects the first real unit unless the user has the stop-unit-defaulting permission,
		// and only when at least one real unit exists.
		if(!this.userPermissions.hasStopUnitDefaultingPermission(this.cache.getUserId())
			&& ddlUnit.getCount() > 1) {
			ddlUnit.setSelectedItem(1);
		}
	}
	
	private boolean isParameterExists(long controlAccountCode, long partyAccountCode, long stateCode) throws Exception {
		MobileParameter parameter = null;
		boolean parameterExists;

		try {
			// A MobileParameter instance per call, destroyed in finally.
			parameter = new MobileParameter(this);
			parameterExists = parameter.isParameterExists(controlAccountCode, partyAccountCode, stateCode);

		}
		finally {
			if(parameter != null) parameter.destroy();
		}

		return parameterExists;
	}

	private List<EMobileParameter> loadParameters(long controlAccountCode, long partyAccountCode, long stateCode) throws Exception {
		MobileParameter parameter = null;
		List<EMobileParameter> entityList;
		
		try {
			parameter = new MobileParameter(this);
			// The returned list is handed back unchanged.
			entityList = parameter.listParameter(controlAccountCode, partyAccountCode, stateCode);
		}
		finally {
			if(parameter != null) parameter.destroy();
		}
		
		return entityList;
	}

	private void loadBillSundry(long controlAccountCode, long billSundryTypeCode) throws Exception {
		MobileMasterFull masterFull = null;
		List<EMobileMasterFull> entityList;

		try {
			masterFull = new MobileMasterFull(this);
			entityList = masterFull.listBillSundry(controlAccountCode, billSundryTypeCode);
		}
		finally {
			if(masterFull != null) masterFull.destroy();
		}

		if(entityList == null)
			entityList = new ArrayList<>();

		entityList.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this,
				R.layout.gen_spinner_item, entityList, "Alias");

		ddlBillSundry.setAdapter(adapter, entityList);

		// A single sundry, plus the blank row, is preselected.
		if(entityList.size() == 2) ddlBillSundry.setSelectedItem(1);
	}

	private void loadBillSundryParty(long controlAccountCode, long partyAccountCode) throws Exception {
		MobileMasterFull masterFull = null;
		List<EMobileMasterFull> entityList;

		try {
			masterFull = new MobileMasterFull(this);
			entityList = masterFull.listNonPartyAccounts(controlAccountCode, partyAccountCode);
		}
		finally {
			if(masterFull != null) masterFull.destroy();
		}

		if(entityList == null)
			entityList = new ArrayList<>();

		entityList.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<>(this,
				R.layout.gen_spinner_item, entityList, "Alias");

		// The same adapter and list feed both account pickers, so they offer the same accounts.
		ddlBillSundryPurchaseAccount.setAdapter(adapter, entityList);
		ddlBillSundryPartyAccount.setAdapter(adapter, entityList);

		// When only one account exists it is preselected in both pickers.
		if(entityList.size() == 2) {
			ddlBillSundryPurchaseAccount.setSelectedItem(1);
			ddlBillSundryPartyAccount.setSelectedItem(1);
		}
	}

	private void preserveHeader() throws ParseException {
		// Nothing is copied when no company is selected, and the totals are then not refreshed
		// either.
		EMobileCompanyFull companyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();

		if(companyFull == null) {
			return;
		}

		this.voucherInfo.CompanyID = companyFull.SID;
		this.voucherInfo.CompanyName = companyFull.Name;
		this.voucherInfo.CompanyPrintName = companyFull.Print;

		// Company, series, purchase type and godown are stored as preferences, the last three per
		// company SID.
		super.setPreference("PurchaseQuotationCompany", String.valueOf(companyFull.SID));

		EMobileMasterFull selectedEntity = (EMobileMasterFull) ddlSeries.getSelectedItem();

		if(selectedEntity != null) {
			this.voucherInfo.SeriesCode = selectedEntity.Code;
			super.setPreference(companyFull.SID, "PurchaseQuotationSeries", String.valueOf(selectedEntity.Code));
		}
		else {
			// No series selected stores 0.
			this.voucherInfo.SeriesCode = 0;
		}

		this.voucherInfo.DateString = this.dtpDate.getDateString();
		this.voucherInfo.Number = this.txtNumber.getText().toString();

		selectedEntity = (EMobileMasterFull) ddlParty.getSelectedItem();

		if(selectedEntity != null) {
			this.voucherInfo.PartyCode = selectedEntity.Code;
			this.voucherInfo.PartyName = selectedEntity.Name;
			this.voucherInfo.PartyStateCode = selectedEntity.PL1;
			this.voucherInfo.PartyPrint = selectedEntity.Print;
		}
		else {
			// No party selected clears code, name and print name but keeps the previous
			// PartyStateCode.
			this.voucherInfo.PartyCode = 0;
			this.voucherInfo.PartyName = "";
			this.voucherInfo.PartyPrint = "";
		}

		selectedEntity = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();

		// Purchase type is kept only for a tax-applicable company: TaxationType is 1 when B3 is
		// set, and RegionType is 0 only when I1 is 0.
		if(selectedEntity != null && companyFull.TaxApplicable) {
			this.voucherInfo.PurchaseTypeCode = selectedEntity.Code;
			this.voucherInfo.TaxationType = selectedEntity.B3 ? (byte)1 : (byte)0;
			this.voucherInfo.RegionType = selectedEntity.I1 == 0 ? (byte)0 : (byte)1;

			super.setPreference(companyFull.SID, "PurchaseQuotationPurchaseType", String.valueOf(selectedEntity.Code));
		}
		else {
			this.voucherInfo.PurchaseTypeCode = 0;
		}

		selectedEntity = (EMobileMasterFull) ddlGodown.getSelectedItem();

		// The godown is kept only for a MultiGodown company; otherwise it is 0.
		if(selectedEntity != null && companyFull.MultiGodown) {
			this.voucherInfo.GodownCode = selectedEntity.Code;

			super.setPreference(companyFull.SID, "PurchaseQuotationGodown", String.valueOf(selectedEntity.Code));
		}
		else {
			this.voucherInfo.GodownCode = 0;
		}

		// PurchaseAmount is the sum of the plain Amount of each item, without item tax.
		this.voucherInfo.PurchaseAmount = 0;

		for(EMobileItem item : this.itemInfo) {
			this.voucherInfo.PurchaseAmount += item.Amount;
		}

		this.voucherInfo.Narration = this.txtNarration.getText().toString();

		// itemTotal uses AmountWithTax and taxTotal the signed sundry sum.
		this.itemTotal.setText(Utility.roundOffDecimals(companyFull.CountryCode, amountDecimals, adjustItemTotal()));
		this.taxTotal.setText(Utility.roundOffDecimals(companyFull.CountryCode, amountDecimals, adjustTaxTotal()));


		// adjustItemSerialNumberAndTotal writes a provisional total from item Amount, and
		// adjustGrandTotal then overwrites it with itemTotal plus or minus the sundries, so it
		// must run last.
		adjustItemSerialNumberAndTotal();
		adjustGrandTotal();
	}


    /**
     * Returns false when validation fails or no item is chosen; otherwise writes the dialog into a
     * new EMobileItem, or into the one in ddlItem's tag when editing.
     */
    private boolean preserveItem() throws ParseException {
        boolean result = false;

        if (!validateItem())
            return result;
        EMobileMasterFull ItemRow = ((EMobileMasterFull) ddlItem.getSelectedItem());
        if (ItemRow == null)
            return result;
        boolean isEdited = false;
        EMobileItem newItem;
        int pos;
        // editItem puts the item being edited in the tag; a new dialog has no tag.
        if (ddlItem.getTag() != null) {
            if (ddlItem.getTag() instanceof EMobileItem) {
                isEdited = true;
                // The edited item is found in itemInfo by indexOf, so an edit changes the stored
                // object in place.
                pos = itemInfo.indexOf((EMobileItem) ddlItem.getTag());
                newItem = itemInfo.get(pos);
            } else {
                newItem = new EMobileItem();
            }
        } else {
            newItem = new EMobileItem();
        }
        EMobileMasterFull unitRow = ((EMobileMasterFull) ddlUnit.getSelectedItem());
        // The unit list holds the base unit at position 1, then the alternate unit (if any), then the package unit
        boolean includeAltUnit = ddlUnit.getCount() > 2;
        // The base unit branch stores the entered quantity and effective price per base unit, with
        // UnitType 0.
        if (unitRow.Code == ItemRow.CM1) {
            double quantity = Utility.parseDouble(txtQuantity.getText().toString());
            double price = Utility.parseDouble(txtEffectivePrice.getText().toString());
            // Serial, code, names and conversion factors are set only for a new item, so an edit
            // keeps them.
            if (!isEdited) {
                newItem.SerialNo = itemInfo.size() + 1;
                newItem.Code = ItemRow.Code;
                newItem.ItemName = ItemRow.Name;
                newItem.ItemPrintName = ItemRow.Print;
                newItem.ConversionFactor = ItemRow.D1;
                newItem.PkgConversionFactor = ItemRow.D24;
            }
            newItem.Unit = unitRow.Code;
            newItem.UnitName = unitRow.Name;
            newItem.UnitType = 0;
            newItem.Quantity = quantity;
            newItem.ListPrice = Utility.parseDouble(txtPrice.getText().toString());
            newItem.Price = price;
            if (includeAltUnit) {
                EMobileMasterFull altUnitRow = (EMobileMasterFull) ddlUnit.getItem(2);
                newItem.AltUnit = altUnitRow.Code;
                newItem.AltUnitName = altUnitRow.Name;
                // With an alternate unit: quantity 2 at factor 12 gives AltQuantity 24, and price
                // 60 gives AltPrice 5.
                newItem.AltQuantity = newItem.Quantity * newItem.ConversionFactor;
                newItem.AltPrice = newItem.Price / newItem.ConversionFactor;
            } else {
                //If there are no alternate units, bring the value of base unit to alt units for the sake of calculation.
                newItem.AltUnit = newItem.Unit;
                newItem.AltUnitName = newItem.UnitName;
                newItem.AltQuantity = newItem.Quantity;
                newItem.AltPrice = newItem.Price;
            }
            if (lblParameter.getTag() != null) {
                List<EMobileItemParameter> parameters = (List<EMobileItemParameter>) lblParameter.getTag();
                for (EMobileItemParameter p : parameters) {
                    p.ConversionFactor = newItem.ConversionFactor;
                    p.Quantity = p.QuantityEntered;
                    // Each parameter row repeats the item's conversion, with its own entered
                    // quantity as base quantity.
                    p.AltQuantity = includeAltUnit ? p.Quantity * p.ConversionFactor : p.Quantity;
                    p.Price = newItem.Price;
                    p.AltPrice = includeAltUnit ? p.Price / p.ConversionFactor : p.Price;
                    // A parameter row's amount is its quantity times the item price, for example 3
                    // at 60 gives 180.
                    p.Amount = p.Quantity * p.Price;
                }
                newItem.Parameters = parameters;
            }
        } else if (unitRow.Code == ItemRow.CM2) {
            // The base unit row at position 1 supplies Unit and UnitName while the chosen row
            // becomes AltUnit.
            EMobileMasterFull baseUnitRow = (EMobileMasterFull) ddlUnit.getItem(1);
            double quantity = Utility.parseDouble(txtQuantity.getText().toString());
            double price = Utility.parseDouble(txtEffectivePrice.getText().toString());
            if (!isEdited) {
                newItem.SerialNo = itemInfo.size() + 1;
                newItem.Code = ItemRow.Code;
                newItem.ItemName = ItemRow.Name;
                newItem.ItemPrintName = ItemRow.Print;
                newItem.ConversionFactor = ItemRow.D1;
                newItem.PkgConversionFactor = ItemRow.D24;
            }
            newItem.AltUnit = unitRow.Code;
            newItem.AltUnitName = unitRow.Name;
            newItem.Unit = baseUnitRow.Code;
            newItem.UnitName = baseUnitRow.Name;
            newItem.UnitType = 1;
            // Here the entered quantity counts alternate units, so the base Quantity is derived.
            // For example, 24 at factor 12 gives Quantity 2, and the entered price 5 is AltPrice
            // with Price 60 per base unit.
            newItem.AltQuantity = quantity;
            newItem.AltPrice = price;
            newItem.Price = newItem.AltPrice * newItem.ConversionFactor;
            newItem.Quantity = newItem.AltQuantity / newItem.ConversionFactor;
            newItem.ListPrice = Utility.parseDouble(txtPrice.getText().toString());
            if (lblParameter.getTag() != null) {
                List<EMobileItemParameter> parameters = (List<EMobileItemParameter>) lblParameter.getTag();
                for (EMobileItemParameter p : parameters) {
                    p.ConversionFactor = newItem.ConversionFactor;
                    p.AltQuantity = p.QuantityEntered;
                    // A parameter's entered quantity counts alternate units, so its base quantity
                    // is divided by the factor, for example 24 at 12 gives 2.
                    p.Quantity = p.AltQuantity / p.ConversionFactor;
                    p.AltPrice = newItem.AltPrice;
                    p.Price = p.AltPrice * p.ConversionFactor;
                    p.Amount = p.Quantity * p.Price;
                }
                newItem.Parameters = parameters;
            }
        } else {
            //Package Unit Entry
            unitRow = (EMobileMasterFull) ddlUnit.getItem(1);
            if (!isEdited) {
                newItem.SerialNo = itemInfo.size() + 1;
                newItem.Code = ItemRow.Code;
                newItem.ItemName = ItemRow.Name;
                newItem.ItemPrintName = ItemRow.Print;
                newItem.ConversionFactor = ItemRow.D1;
                newItem.PkgConversionFactor = ItemRow.D24;
            }

            // The quantity counts packages: 3 packages of 10 give Quantity 30, and with alternate
            // factor 12 AltQuantity 360.
            newItem.PkgQuantity = Utility.parseDouble(txtQuantity.getText().toString());
            newItem.Quantity = newItem.PkgQuantity * newItem.PkgConversionFactor;

            EMobileMasterFull pkgUnitRow;
            if (includeAltUnit) {
                EMobileMasterFull altUnitRow = (EMobileMasterFull) ddlUnit.getItem(2);
                newItem.AltQuantity = newItem.Quantity * newItem.ConversionFactor;
                newItem.AltUnitName = altUnitRow.Name;
                // The package unit row is at position 3 when an alternate unit exists, otherwise
                // at 2.
                pkgUnitRow = (EMobileMasterFull) ddlUnit.getItem(3);
            } else {
                //If there are no alternate units, bring the value of base unit to alt units for the sake of calculation.
                newItem.AltQuantity = newItem.Quantity;
                pkgUnitRow = (EMobileMasterFull) ddlUnit.getItem(2);
            }

            // Unit codes come from the item row's CM1, CM2 and CM10, while the base unit name
            // comes from row 1.
            newItem.Unit = ItemRow.CM1;
            newItem.UnitName = unitRow.Name;
            newItem.AltUnit = ItemRow.CM2;
            newItem.PkgUnit = ItemRow.CM10;
            newItem.PkgUnitName = pkgUnitRow.Name;
            // The effective price is per package: 120 for a package of 10 gives Price 12 per base
            // unit and, at alternate factor 12, AltPrice 1.
            newItem.PkgPrice = Utility.parseDouble(txtEffectivePrice.getText().toString());
            newItem.Price = newItem.PkgPrice / newItem.PkgConversionFactor;
            newItem.ListPrice = Utility.parseDouble(txtPrice.getText().toString());
            if (includeAltUnit)
                newItem.AltPrice = newItem.Price / newItem.ConversionFactor;
            else
                newItem.AltPrice = newItem.Price;
            newItem.UnitType = 2;
            if (lblParameter.getTag() != null) {
                List<EMobileItemParameter> parameters = (List<EMobileItemParameter>) lblParameter.getTag();
                for (EMobileItemParameter p : parameters) {
                    // For package entry, parameter rows use the package factor as their
                    // ConversionFactor and the package price as their price.
                    p.ConversionFactor = newItem.PkgConversionFactor;
                    p.Quantity = p.QuantityEntered;
                    p.AltQuantity = includeAltUnit ? p.Quantity * p.ConversionFactor : p.Quantity;
                    p.Price = newItem.PkgPrice;
                    p.AltPrice = includeAltUnit ? p.Price / p.ConversionFactor : p.Price;
                    p.Amount = p.Quantity * p.Price;
                }
                newItem.Parameters = parameters;
            }
        }
        // The item keeps the tax in lblTaxDetail's tag, or an empty tax when the tax dialog was
        // never confirmed.
        if (lblTaxDetail.getTag() != null) {
            newItem.Tax = (EMobileItemTax) lblTaxDetail.getTag();
        } else {
            newItem.Tax = new EMobileItemTax();
        }
        // Amount, amount with tax and the discount fields are taken from their boxes as shown, not
        // recomputed.
        newItem.Amount = Utility.parseDouble(txtAmount.getText().toString());
        newItem.AmountWithTax = Utility.parseDouble(txtAmountWithTax.getText().toString());
        newItem.Description1 = txtDescription1.getText().toString();
        newItem.HsnCode = ItemRow.HsnCode;
        newItem.DiscountValue = Utility.parseDouble(txtDiscountValue.getText().toString());
        newItem.DiscountAmount = Utility.parseDouble(txtDiscountAmount.getText().toString());
        newItem.MRPPrice = Utility.parseDouble(txtMRP.getText().toString());

        // An MRP of 0 falls back to the item's D2.
        if (newItem.MRPPrice == 0d)
            newItem.MRPPrice = ItemRow.D2;

        // Only a new item is appended; an edited one is already in the list.
        if (!isEdited) {
            itemInfo.add(newItem);
        }
        // Keeping an item locks the company so all lines share it.
        ddlCompany.setEnabled(false);
        result= true;

        return result;
    }

    private boolean validateItem() {
        // A missing selection or a row with Code 0, the blank row, both count as no item; the same
        // goes for unit.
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

        boolean result = false;

        // Checks run in order and only the first failure is shown.
        if (ddlBillSundry.getSelectedItem() == null) {
            showMessageBox("Bill Sundry is required.");
        }
        else if (((EMobileMasterFull) ddlBillSundry.getSelectedItem()).Code == 0) {
            showMessageBox("Bill Sundry is required.");
        }
        else if (((EMobileMasterFull) ddlBillSundry.getSelectedItem()).I2 != 0 && txtTaxPercent.getText().toString().isEmpty()) {
            showMessageBox("Tax Percent is required.");
        }
        else if (txtTaxAmount.getText().toString().isEmpty()) {
            showMessageBox("Bill Sundry Amount are required.");
        }
        else
            result = true;

        return result;
    }

    private void populateItemList() {
        EMobileCompanyFull ThisCompany = ((EMobileCompanyFull) ddlCompany.getSelectedItem());
        if (ThisCompany == null) ThisCompany = companyInfo;
        // A new adapter over the same itemInfo list is made on every call, so adapter removals
        // change itemInfo directly.
        adapter = new PurchaseQuotationItemAdapter(this, lstItems, itemInfo, ThisCompany.CountryCode);
        lstItems.setAdapter(adapter);
        lstItems.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstItems.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                actionMode.setTitle(lstItems.getCheckedItemCount() + " item(s) selected");
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                MenuInflater inflater = actionMode.getMenuInflater();
                inflater.inflate(R.menu.voucher_item_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                try {
                    int id = menuItem.getItemId();

                    switch (id) {
                        case R.id.delete:
                            // Checked rows are removed from the last index down so each removal
                            // leaves the remaining indexes valid.
                            selected = adapter.getSelectedIds();
                            for (int i = selected.size() - 1; i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileItem currentItem = adapter.getItem(selected.keyAt(i));
                                    adapter.remove(currentItem);
                                }
                            }
                            EMobileCompanyFull ThisCompany = ((EMobileCompanyFull) ddlCompany.getSelectedItem());
                            if (ThisCompany == null) ThisCompany = companyInfo;
                            // Totals refresh in the same order as after adding: item total,
                            // serials, sundry amounts, sundry list, tax total, grand total.
                            itemTotal.setText(Utility.roundOffDecimals(ThisCompany.CountryCode, amountDecimals, adjustItemTotal()));
                            adjustItemSerialNumberAndTotal();
                            updateSundries();
                            populateTaxList();
                            taxTotal.setText(Utility.roundOffDecimals(ThisCompany.CountryCode, amountDecimals, adjustTaxTotal()));
                            adjustGrandTotal();
                            showMessageToast("Item(s) deleted successfully.");
                            actionMode.finish();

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
            public void onDestroyActionMode(ActionMode actionMode) {
                // Clears the adapter's selection whenever the action mode ends.
                adapter.removeSelection();
            }
        });
    }

    private void adjustItemSerialNumberAndTotal() {
        int itemCount = itemInfo.size();
        EMobileItem item;
        double total = 0d, tax = 0d;
        for (int i = 0; i < itemCount; i++) {
            item = itemInfo.get(i);
            if (item == null) continue;
            // Serial numbers are rewritten from 1 in list order, skipping null rows.
            item.SerialNo = i + 1;
            total += item.Amount;
            tax += item.Quantity;
        }
        // voucherInfo.Amount gets the plain Amount sum here and is replaced by adjustGrandTotal
        // afterwards.
        voucherInfo.Amount = total;
        lblCount.setText(String.valueOf(itemCount));
        EMobileCompanyFull ThisCompany = ((EMobileCompanyFull) ddlCompany.getSelectedItem());
        if (ThisCompany == null) ThisCompany = companyInfo;
        lblGrandTotal.setText(Utility.roundOffDecimals(ThisCompany.CountryCode, amountDecimals, total));
        // An empty item list enables the company picker again.
        if (itemCount <= 0) ddlCompany.setEnabled(true);
    }

    private void adjustGrandTotal() {
        String itemtotal = itemTotal.getText().toString();
        lblGrandTotal.getText().toString();
        // The grand total starts from itemTotal's formatted text, so it carries that rounding.
        double grandtotal = Utility.parseDouble(itemtotal);
        int taxCount = taxInfo.size();

        for (int i = 0; i < taxCount; i++) {
            EMobileVoucherTax tax = taxInfo.get(i);
            if (tax == null) continue;
            try {
                // TaxNature 1 adds the sundry and any other value subtracts it: 1000 with +90 and
                // -50 gives 1040.
                if (tax.TaxNature == 1) {   //add
                    grandtotal += tax.Amount;
                } else {                    //subtract
                    grandtotal -= tax.Amount;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The grand total replaces voucherInfo.Amount and the grand total label.
        voucherInfo.Amount = grandtotal;
        EMobileCompanyFull ThisCompany = ((EMobileCompanyFull) ddlCompany.getSelectedItem());
        if (ThisCompany == null) ThisCompany = companyInfo;
        lblGrandTotal.setText(Utility.roundOffDecimals(ThisCompany.CountryCode, amountDecimals, grandtotal));
    }

    private double adjustItemTotal() {
        double total = 0.0;
        int itemCount = itemInfo.size();

        for (int i = 0; i < itemCount; i++) {
            EMobileItem item = itemInfo.get(i);
            if (item == null) continue;
            // Also renumbers the items, like adjustItemSerialNumberAndTotal.
            item.SerialNo = i + 1;
            // The item total includes each line's item tax.
            total += item.AmountWithTax;
        }
        if (itemCount <= 0) ddlCompany.setEnabled(true);
        return total;
    }

    private double adjustTaxTotal() {
        int taxCount = taxInfo.size();
        double total = 0d;

        for (int i = 0; i < taxCount; i++) {
            EMobileVoucherTax tax = taxInfo.get(i);
            if (tax == null) continue;
            // Signed like adjustGrandTotal: TaxNature 1 adds, anything else subtracts.
            if (tax.TaxNature == 1) {   //add
                total += tax.Amount;
            } else {                    //subtract
                total -= tax.Amount;
            }
        }
        return total;
    }

    private void preserveVoucher(boolean saveSignature) throws Exception {
        preserveHeader();
        // The signature is captured only when saving on a first-time edit; an empty pad stores an
        // empty string.
        if (saveSignature && firstTimeEdit) {
            if (svSignature.isEmpty()) {
                voucherInfo.Signature = "";
            } else {
                // The image is named after the voucher MID, as sign-MID.png.
                String path = String.format("sign-%s.png", voucherInfo.MID);
                voucherInfo.Signature = svSignature.getSignature(path);
            }
        }
        // The working lists are attached just before bal.saveVoucher reads voucherInfo.
        voucherInfo.Items = itemInfo;
        voucherInfo.Taxes = taxInfo;
    }

    private void initializeVoucher() throws Exception {
        // The MID extra is parsed as a long; a missing or non-numeric value throws, and onCreate
        // shows the message.
        long mID = Long.parseLong(getIntent().getStringExtra("MID"));
        firstTimeEdit = Boolean.parseBoolean(getIntent().getStringExtra("FTE"));
        // The last argument of getVoucher is passed as true.
        voucherInfo = bal.getVoucher(cache.getUserId(), mID, true);
        if (voucherInfo == null) {
            voucherInfo = new EMobilePurchaseQuotationVoucher();
        }

        itemInfo = voucherInfo.Items;
        // Missing item or sundry lists become new empty lists, not attached to voucherInfo until
        // preserveVoucher.
        if (itemInfo == null) itemInfo = new ArrayList<>();
        taxInfo = voucherInfo.Taxes;
        if (taxInfo == null) taxInfo = new ArrayList<>();
        // The company of the voucher is read once and kept as the fallback for every formatting
        // call.
        companyInfo = getCompany(voucherInfo.CompanyID);

        // The lists are built before the company list is loaded, so they take CountryCode from
        // companyInfo.
        populateItemList();
        populateTaxList();

        // For a voucher opened again, the stored signature is shown and the pad is locked.
        if (!firstTimeEdit) {
            chkIgnoreSignature.setVisibility(View.GONE);
            lblClearSignature.setVisibility(View.GONE);
            svSignature.setSignature(voucherInfo.Signature);
            svSignature.setEnabled(false);
        }

        // A Status 2 voucher gets its header and signature tabs disabled; item and sundry dialogs
        // then open without an OK button.
        if (voucherInfo.Status == 2) {
            enableDisableView(findViewById(R.id.header_tab), false);
            enableDisableView(findViewById(R.id.signature_tab), false);
        }

        // The lock is set only after loading succeeds; onDestroy and a closing back press clear
        // it.
        bal.setLock(mID, (byte) 1);
    }


    private boolean validateVoucher(boolean isSave) {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        }
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // A selected row with SID 0 is the blank company row.
        if (company.SID == 0) {
            showMessageBox("Company is required.");
            return false;
        }
        if (ddlSeries.getSelectedItem() == null) {
            showMessageBox("Series is required.");
            return false;
        }
        EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();
        if (series.Code == 0) {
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
        EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
        if (party.Code == 0) {
            showMessageBox("Party is required.");
            return false;
        }
        company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // Purchase type is required only for a tax-applicable company, and godown only for a
        // MultiGodown one.
        if (company.TaxApplicable) {
            if (ddlPurchaseType.getSelectedItem() == null) {
                showMessageBox("Purchase Type is required.");
                return false;
            }
            EMobileMasterFull purchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
            if (purchaseType.Code == 0) {
                showMessageBox("Purchase Type is required.");
                return false;
            }
        }
        if (company.MultiGodown) {
            if (ddlGodown.getSelectedItem() == null) {
                showMessageBox("Godown is required.");
                return false;
            }
            EMobileMasterFull gdn = (EMobileMasterFull) ddlGodown.getSelectedItem();
            if (gdn.Code == 0) {
                showMessageBox("Godown is required.");
                return false;
            }
        }
        // At least one item line is required.
        if (itemInfo == null || itemInfo.size() <= 0) {
            showMessageBox("Items are required.");
            return false;
        }
        // The signature is demanded only on saves, not for share or print, and only on a
        // first-time edit with the enforce-signature permission.
        if (isSave) {
            if (firstTimeEdit && userPermissions.hasEnforceSignatureEntryPermission(cache.getUserId())
                    && svSignature.isEmpty() && !chkIgnoreSignature.isChecked()) {
                showMessageBox("Signature is required.");
                return false;
            }
        }
        return true;
    }

    private void saveVoucher() throws Exception {
        if (!validateVoucher(true)) {
            return;
        }
        // The signature is captured before bal.saveVoucher writes the voucher.
        preserveVoucher(true);
        bal.saveVoucher(cache.getUserId(), voucherInfo);
        // Marks the first-time edit as saved so leaving does not ask to save again.
        if (firstTimeEdit)
            signLocChangesSaved = true;
        showMessageToast("Purchase Quotation saved successfully.");
    }

    private boolean saveVoucherInterim(boolean isSave) throws Exception {
        // A Status 2 voucher is not saved again but reports success, so print, share and sync
        // still run.
        if (voucherInfo.Status == 2) {
            return true;
        }
        if (!validateVoucher(isSave)) {
            return false;
        }
        showMessageToast("Saving voucher changes...");
        // isSave decides both the signature rule in validation and whether the signature is
        // captured.
        preserveVoucher(isSave);
        bal.saveVoucher(cache.getUserId(), voucherInfo);
        // Only a save that captured the signature marks the first-time edit as saved.
        if (firstTimeEdit && isSave)
            signLocChangesSaved = true;
        return true;
    }

    private void optionMenuClick(int id) {
        switch (id) {
            case R.id.delete:
                try {
                    // Every option runs in its own try block, so one failing action only logs and
                    // shows its message.
                    deleteVoucher();
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
            case R.id.print:
                try {
                    printPurchaseQuotation();
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
            case R.id.sms:
                try {
                    // The sms, whatsapp and whatsappb ids share optionShare, which branches on the
                    // id.
                    optionShare(id);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
            case R.id.sync:
                try {
                    syncVoucher();
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
            case R.id.whatsapp:
                try {
                    optionShare(id);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
            case R.id.whatsappb:
                try {
                    optionShare(id);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
        }
    }

    private void optionShare(final int id) throws Exception {
        // Saves without demanding a signature before building the message.
        if (!saveVoucherInterim(false)) {
            return;
        }
        // Runs 1.5 seconds after the save on the UI thread, then sends the built message to the
        // party's PS1, or to an empty recipient when PS1 is null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
                    String to = party.PS1 == null ? "" : party.PS1;
                    String msg = bal.createMessage(cache.getUserId(), voucherInfo);
                    switch (id) {
                        case R.id.email:
                        case R.id.sms:
                            sendMessage(to, msg);
                            break;
                        case R.id.whatsapp:
                            sendWhatsApp(to, msg);
                            break;
                        case R.id.whatsappb:
                            sendWhatsAppB(to, msg);
                            break;
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        }, 1500);
    }

    private void deleteVoucher() {
        // Deletion happens only after the user confirms.
        showConfirmBox(String.format("Are you sure to delete the Purchase Quotation \"MID-%s\"?", voucherInfo.MID),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Deletes by MID and company, then closes the screen.
                            bal.deleteVoucher(cache.getUserId(), voucherInfo.MID, voucherInfo.CompanyID);
                            showMessageToast(String.format("Purchase Quotation \"MID-%s\" deleted successfully.", voucherInfo.MID));
                            close();
                        } catch (Exception e) {
                            LogHelper.writeLog(e);
                            showMessageBox(e.getMessage());
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
    }

    private void syncVoucher() throws Exception {
        // Sync saves with the signature rule, so a first-time edit must satisfy it before syncing.
        if (!saveVoucherInterim(true)) {
            return;
        }
        // Starts the connection test 1.5 seconds after the save.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    new HttpAsyncTask(EditPurchaseQuotationVoucherActivity.this).execute(null, null, null);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        }, 1500);
    }

    private boolean sendDataToServer(String endPoint, SyncPurchaseQuotationVoucherRequest data) throws Exception {
        boolean success = true;

        // The auth header is built from the voucher being sent.
        String authHeader = buildAuthToken(data.PurchaseQuotationVoucher);
        String parameters = serializeData(data);

        // The endpoint, auth header and JSON body are passed together as one string array.
        HttpResult result = ServiceHelper.doHttpPost(
                this,
                Configuration.getTimeOut(this, endPoint),
                new String[]{endPoint, authHeader, parameters});
        // Status -1 from the post is stored as a sync error: a voucher with only MID, Status 1 and
        // the message is written through updateVoucher, and false is returned.
        if (result.Status == -1) {
            EMobilePurchaseQuotationVoucher voucher = new EMobilePurchaseQuotationVoucher();
            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = data.PurchaseQuotationVoucher.MID;
            updateVoucher(voucher);
            if (voucher.Status == 1)
                success = false;
            return success;
        } else {
            SyncPurchaseQuotationVoucherResponse rVoucher = null;
            try {
                // A body that cannot be read, or reads as null, is turned into the same Status 1
                // error voucher.
                rVoucher = deserializeData(result.Message, SyncPurchaseQuotationVoucherResponse.class);
                if (rVoucher == null)
                    throw new Exception(result.Message);
            } catch (Exception e) {
                // Unreadable response: record it as a sync error on the voucher
                EMobilePurchaseQuotationVoucher voucher = new EMobilePurchaseQuotationVoucher();
                voucher.Status = 1;
                voucher.Error = result.Message;
                voucher.MID = data.PurchaseQuotationVoucher.MID;
                rVoucher = new SyncPurchaseQuotationVoucherResponse();
                rVoucher.PurchaseQuotationVoucher = voucher;
            }
            // The returned voucher is written locally whether it reports success or not.
            updateVoucher(rVoucher.PurchaseQuotationVoucher);
            // The returned Number, trimmed, becomes voucherInfo.SID, which the print headers show
            // in brackets.
            voucherInfo.SID = rVoucher.PurchaseQuotationVoucher.Number.trim();
            // Success is reported unless the returned voucher has Status 1.
            if (rVoucher.PurchaseQuotationVoucher.Status == 1)
                success = false;
            return success;
        }
    }

    private void updateVoucher(EMobilePurchaseQuotationVoucher voucher) throws Exception {
        SyncData data = null;
        try {
            data = new SyncData(this);
            // SyncData is destroyed in finally even when the update throws.
            data.updateVoucher(voucher);
        } finally {
            if (data != null)
                data.destroy();
        }
    }

    // Recalculates the amount of each voucher sundry from the current items and totals.
    private void updateSundries() {
        // Uses the same bases as the percent watcher, except that case 4 reads the sundry just
        // before this one, so walking the list in order makes each amount ready before the next
        // uses it.
        MobileMasterFull master = new MobileMasterFull(this);
        String stxRate = itemTotal.getText().toString();
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        double valueBT = Utility.parseDouble(stxRate);
        double adValueBT = 0.0;
        for (int i = 0; i <= taxInfo.size() - 1; i++) {
            EMobileVoucherTax tax = taxInfo.get(i);
            adValueBT = 0.0;
            // A sundry whose master cannot be found keeps its old amount.
            EMobileMasterFull tMaster = master.getMaster(cache.getUserId(), company.SID, tax.Code);
            if (tMaster == null) {
                continue;
            }
            if (tMaster.I2 == 1) {
                switch (tMaster.I3) {
                    case 0:
                        for (EMobileItem item : itemInfo) {
                            if (tMaster.D1 == 0.0)
                                adValueBT += item.Price * item.Quantity;
                            else
                                adValueBT += item.Quantity * item.Price / 100.0 * tMaster.D1;
                        }
                        break;
                    case 1:
                        for (EMobileItem item : itemInfo) {
                            if (tMaster.D1 == 0.0)
                                adValueBT += item.MRPPrice * item.Quantity;
                            else
                                adValueBT += item.Quantity * item.MRPPrice / 100.0 * tMaster.D1;
                        }
                        break;
                    case 2:
                        if (tMaster.D1 != 0.0)
                            adValueBT = valueBT / 100.0 * tMaster.D1;
                        else
                            adValueBT = valueBT;
                        break;
                    case 4:
                        if (taxInfo.size() > 0) {
                            if (i > 0) {
                                EMobileVoucherTax rTax = taxInfo.get(i - 1);
                                if (tMaster.D1 == 0.0)
                                    adValueBT = rTax.Amount;
                                else
                                    adValueBT = rTax.Amount / 100.0 * tMaster.D1;
                            } else {
                                adValueBT = 0.0;
                            }
                        }
                        break;
                    case 6:
                        adValueBT = getTaxableAmount();
                        if (tMaster.D1 != 0.0) {
                            adValueBT = adValueBT / 100.0 * tMaster.D1;
                        }
                        break;
                    case 8:
                        if (tMaster.D1 != 0.0)
                            adValueBT = valueBT / 100.0 * tMaster.D1;
                        else
                            adValueBT = valueBT;
                        break;
                }
                // Amount is base over 100 times the stored rate, for example 500 at 18 gives 90.
                tax.Amount = adValueBT / 100.0 * tax.Rate;
            } else if (tMaster.I2 == 2) {
                double totQuantity = 0;
                for (EMobileItem item : itemInfo) {
                    totQuantity += item.Quantity;
                }
                // For I2 equal to 2 the rate applies per unit of total quantity, for example 5
                // units at 2 give 10.
                tax.Amount = totQuantity * tax.Rate;
            } else if (tMaster.I2 == 3) {
                double totAltQuantity = 0;
                for (EMobileItem item : itemInfo) {
                    totAltQuantity += item.AltQuantity;
                }
                // For I2 equal to 3 the rate applies per unit of total AltQuantity.
                tax.Amount = totAltQuantity * tax.Rate;
            }
        }
        // The master lookup object is released after all sundries are walked.
        master.destroy();
    }

    public void adapterItemMenuClick(int id, int index) {
        switch (id) {
            case R.id.delete:
                try {
                    // A Status 2 voucher cannot lose items, but its items can still be opened for
                    // viewing.
                    if (voucherInfo.Status != 2) {
                        deleteItem(index);
                        // Sundries are recomputed after the delete because several bases depend on
                        // the items.
                        updateSundries();
                        populateTaxList();
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        if (company == null)
                            company = companyInfo;
                        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
                        adjustGrandTotal();
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
            case R.id.edit:
                try {
                    editItem(index);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
        }
    }

    private void editItem(int index) throws Exception {
        EMobileItem item = adapter.getItem(index);
        // The dialog is opened first so the fields below refer to its new widgets.
        openItemPopup();
        // The watchers are detached so the stored values are not recomputed from each other while
        // they are filled in.
        txtQuantity.removeTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
        txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
        txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
        txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
        ddlItemGroup.setEnabled(false);
        ddlItem.setSelectedItem("Code", item.Code);
        // The tag tells preserveItem to update this object instead of adding a new one.
        ddlItem.setTag(item);
        ddlItem.setEnabled(false);
        // UnitType picks which stored unit, quantity and price go back into the boxes: 1
        // alternate, 0 base, anything else package.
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
        txtAmount.setText(String.valueOf(item.Amount));
        txtDescription1.setText(item.Description1);
        txtDiscountValue.setText(String.valueOf(item.DiscountValue));
        txtDiscountAmount.setText(String.valueOf(item.DiscountAmount));
        // Parameters and item tax go back into the tags that preserveItem reads.
        lblParameter.setTag(item.Parameters);
        txtAmountWithTax.setText(String.valueOf(item.AmountWithTax));
        lblTaxDetail.setTag(item.Tax);
        // The watchers are re-attached after every box is filled.
        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);
        txtAmount.addTextChangedListener(txtAmountTextChangedListener);
    }

    private void deleteItem(int index) {
        // Removes through the adapter, which holds the same itemInfo list.
        adapter.remove(index);
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (company == null)
            company = companyInfo;
        // Item total and serial numbers refresh here; the caller refreshes sundries and the grand
        // total.
        itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));
        adjustItemSerialNumberAndTotal();
    }


    /**
     * Builds a new item dialog every time and points the activity's item fields at its widgets, so
     * the watchers and listeners act on this dialog.
     */
    private void openItemPopup() throws Exception {
        // Initialize voucher/item screen
        View dialogView = getLayoutInflater().inflate(R.layout.inv_purchase_quotation_item_screen, null);

        // Row 1: Item Group
        ddlItemGroup = (DropDownListEx) dialogView.findViewById(R.id.ddlItemGroup);
        ddlItemGroup.setOnItemClickListener(ddlItemGroupClickListener);

        // Row 2: Item
        ddlItem = (DropDownListEx) dialogView.findViewById(R.id.ddlItem);
        ddlItem.setOnItemClickListener(ddlItemClickListener);
        lblStock = (TextView) dialogView.findViewById(R.id.lblStock);

        // Row 3: Unit, Quantity
        ddlUnit = (DropDownListEx) dialogView.findViewById(R.id.ddlUnit);
        ddlUnit.setOnItemClickListener(ddlUnitClickListener);
        txtQuantity = (EditText) dialogView.findViewById(R.id.txtQuantity);
        // Watchers are attached while the boxes are empty, so filling them later recomputes linked
        // values.
        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
        
        // Row 4: Parameter
        lblParameter = (TextView) dialogView.findViewById(R.id.lblParameter);
        lblParameter.setOnClickListener(lblParameterClickListener);
        
        // Row 5: Price, MRP
        txtPrice = (EditText) dialogView.findViewById(R.id.txtPrice);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);
        lblItemMrp = (TextView) dialogView.findViewById(R.id.lblItemMrp);
        lblMRP = (TextView) dialogView.findViewById(R.id.lblMRP);
        txtMRP = (EditText) dialogView.findViewById(R.id.txtMRP);
        
        // Row 6: Amount, Amount with Tax
        txtAmount = (EditText) dialogView.findViewById(R.id.txtAmount);
        txtAmount.addTextChangedListener(txtAmountTextChangedListener);
        lblAmountWithTax = (TextView) dialogView.findViewById(R.id.lblAmountWithTax);
        txtAmountWithTax = (EditText) dialogView.findViewById(R.id.txtAmountWithTax);

        // Row 7: Tax Detail
        lblTaxDetail = (TextView) dialogView.findViewById(R.id.lblTaxDetail);
        lblTaxDetail.setOnClickListener(lblTaxDetailClickListener);

        // Row 8: Discount Value, Discount Amount
        lblDiscountValue = (TextView) dialogView.findViewById(R.id.lblDiscountValue);
        txtDiscountValue = (EditText) dialogView.findViewById(R.id.txtDiscountValue);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
        lblDiscountAmount = (TextView) dialogView.findViewById(R.id.lblDiscountAmount);
        txtDiscountAmount = (EditText) dialogView.findViewById(R.id.txtDiscountAmount);
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);

        // Row 9: Effective Price
        lblEffectivePrice = (TextView) dialogView.findViewById(R.id.lblEffectivePrice);
        txtEffectivePrice = (TextView) dialogView.findViewById(R.id.txtEffectivePrice);

        // Row 10: Description 1
        txtDescription1 = (EditText) dialogView.findViewById(R.id.txtDescription1);

        // Load the item groups for the selected company and show tax fields per purchase type
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (company != null) {
            // Item groups load for the chosen company, and the tax fields follow the purchase
            // type.
            loadItemGroups(cache.getUserId(), company.SID);

            EMobileMasterFull purchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
            if (purchaseType != null) {
                // Item tax and amount with tax show when the purchase type has B3 or B13 set.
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
            // With no company the groups load for company 0 and all tax fields are hidden.
            loadItemGroups(cache.getUserId(), 0L);
            lblTaxDetail.setVisibility(View.GONE);
            lblAmountWithTax.setVisibility(View.GONE);
            txtAmountWithTax.setVisibility(View.GONE);
        }

        // Initialize the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setView(dialogView);
        builder.setTitle("Item");
        // A Status 2 voucher gets only Cancel, so nothing can be kept.
        if (voucherInfo.Status != 2) {
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) { }
            });
        }
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The positive button is rewired so the dialog stays open when the item is not preserved
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // On success the list is rebuilt and totals refresh in order: itemTotal first
                    // because updateSundries reads it, sundry amounts before taxTotal, grand total
                    // last; a failed validation leaves the dialog open.
                    boolean success = preserveItem();
                    if (success) {
                        populateItemList();
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        if (company == null) company = companyInfo;
                        itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
                            adjustItemTotal()));
                        adjustItemSerialNumberAndTotal();
                        updateSundries();
                        populateTaxList();
                        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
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

    private void openItemTaxPopup(EMobileItemTax taxDetail) throws Exception {
        // Rebuilt on every open, so the tax fields always refer to the newest dialog.
        View view = getLayoutInflater().inflate(R.layout.inv_item_tax_detail, null);
        lblSGSTRate = (TextView) view.findViewById(R.id.lblSGSTRate);
        txtSGSTRate = (EditText) view.findViewById(R.id.txtSGSTRate);
        // Each rate watcher is attached before the rate is filled, so filling it computes the
        // matching amount from txtAmount.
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

        // Retrieve the item details
        EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (company == null) company = companyInfo;
        MobileMasterSupport support = new MobileMasterSupport(this);
        // Rates come from the tax category in the chosen item's CM8 for the selected company.
        EMobileMasterConfigurations detail = support.GetTaxCategoryDetail(cache.getUserId(),
                company.SID, item.CM8);

        EMobileMasterFull purchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
        if (purchaseType != null) {
            // A purchase type with I1 equal to 0 shows SGST and CGST filled from D8 and D1; any
            // other shows only IGST from D2.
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
                txtSGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
                    detail.D8));
                txtCGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
                    detail.D1));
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
                    detail.D2));
            }

            // Cess shows and is filled from D4 only when the category's B4 is set.
            if (detail.B4) {
                lblCessRate.setVisibility(View.VISIBLE);
                txtCessRate.setVisibility(View.VISIBLE);
                lblCessAmount.setVisibility(View.VISIBLE);
                txtCessAmount.setVisibility(View.VISIBLE);
                txtCessRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
                    detail.D4));
            } else {
                lblCessRate.setVisibility(View.GONE);
                txtCessRate.setVisibility(View.GONE);
                lblCessAmount.setVisibility(View.GONE);
                txtCessAmount.setVisibility(View.GONE);
            }
        }

        btnOK = (ImageView) view.findViewById(R.id.btnOK);
        // This button stores the entered tax in itemTaxDetail without updating the tag or closing
        // the dialog.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    preserveItemTax();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setView(view);
        builder.setTitle("Item wise Tax");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) { }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // OK stores the tax, puts it in lblTaxDetail's tag and sets amount with tax to amount plus
        // total tax, for example 200 plus 36 gives 236.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    preserveItemTax();
                    lblTaxDetail.setTag(itemTaxDetail);
                    double amount = Utility.parseDouble(txtAmount.getText().toString());
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (company == null) company = companyInfo;
                    txtAmountWithTax.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
                        amount + itemTaxDetail.TotalGstAmount));
                    dialog.dismiss();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    private void openParameterPopup(List<EMobileParameter> parameters) throws Exception {
        // Initialize and setup the tabs
        View view = getLayoutInflater().inflate(R.layout.inv_item_parameter_screen, null);
        TabHost tabHost = (TabHost) view.findViewById(R.id.tabHost);
        tabHost.setup();

        // Initialize an instance of the tab spec to perform customization
        TabHost.TabSpec spec = tabHost.newTabSpec("Add");
        spec.setIndicator("Add");
        spec.setContent(R.id.add_parameter_tab);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("List");
        spec.setIndicator("List");
        spec.setContent(R.id.list_parameter_tab);
        tabHost.addTab(spec);

        // Row 1: Parameter 1
        lblParameter1 = (TextView) view.findViewById(R.id.lblParameter1);
        txtParameter1 = (EditText) view.findViewById(R.id.txtParameter1);
        ddlParameter1 = (DropDownListEx) view.findViewById(R.id.ddlParameter1);

        // Row 2: Parameter 2
        lblParameter2 = (TextView) view.findViewById(R.id.lblParameter2);
        txtParameter2 = (EditText) view.findViewById(R.id.txtParameter2);
        ddlParameter2 = (DropDownListEx) view.findViewById(R.id.ddlParameter2);

        // Row 3: Parameter 3
        lblParameter3 = (TextView) view.findViewById(R.id.lblParameter3);
        txtParameter3 = (EditText) view.findViewById(R.id.txtParameter3);
        ddlParameter3 = (DropDownListEx) view.findViewById(R.id.ddlParameter3);

        // Row 4: Quantity
        txtParameterQuantity = (EditText) view.findViewById(R.id.txtQuantity);
        btnAddParameter = (ImageView) view.findViewById(R.id.btnAdd);
        btnAddParameter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    preserveParameter();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        // Initialize the parameter list
        lstParameters = (ListView) view.findViewById(R.id.lstParameters);
        // The list shows the working copy parameterList, not the tag.
        parameterAdapter = new ParameterItemAdapter(this, parameterList);
        lstParameters.setAdapter(parameterAdapter);

        // Parse and load the parameter data into the parameter dropdown lists
        int parameterCount = parameters.size();
        // Rows show for the first one, two or three definitions; an empty list still parses the
        // first definition, and only the first three are used.
        if (parameterCount == 1) {
            parseParameter1(parameters);
            lblParameter2.setVisibility(View.GONE);
            txtParameter2.setVisibility(View.GONE);
            ddlParameter2.setVisibility(View.GONE);
            lblParameter3.setVisibility(View.GONE);
            txtParameter3.setVisibility(View.GONE);
            ddlParameter3.setVisibility(View.GONE);
        } else if (parameterCount == 2) {
            parseParameter1(parameters);
            parseParameter2(parameters);
            lblParameter3.setVisibility(View.GONE);
            txtParameter3.setVisibility(View.GONE);
            ddlParameter3.setVisibility(View.GONE);
        } else {
            parseParameter1(parameters);
            parseParameter2(parameters);
            parseParameter3(parameters);
        }

        // Initialize the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setView(view);
        builder.setTitle("Parameters");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) { }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calculate the quantity based on the parameters entered
                double quantity = 0;
                try {
                    // The item quantity becomes the sum of the entered parameter quantities, for
                    // example 4 and 6 give 10.
                    for (EMobileItemParameter parameter : parameterList) {
                        quantity += parameter.QuantityEntered;
                    }

                    // Set the calculated quantity in the item screen
                    if (parameterList.size() > 0) {
                        txtQuantity.setText(String.valueOf(quantity));
                    }

                    // Clone the parameter list and store in the parameter label tag
                    List<EMobileItemParameter> clonedList = new ArrayList<EMobileItemParameter>();
                    // A copy goes into the tag, so later changes to parameterList do not reach the
                    // stored rows.
                    clonedList.addAll(parameterList);
                    lblParameter.setTag(clonedList);
                    dialog.dismiss();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }


	private void preserveParameter() {
		// Nothing is added unless some value and a positive quantity are entered.
		if (!validateParameter())
			return;

		EMobileItemParameter itemParam;
		EMobileParameterValue value;

		itemParam = new EMobileItemParameter();
		// Serial numbers follow the list size; deleteParameter renumbers after removals.
		itemParam.SerialNo = parameterList.size() + 1;
		// Only fields on screen are read, so rows hidden for fewer definitions stay null.
		if (lblParameter1.isShown()) {
			itemParam.P1Name = lblParameter1.getText().toString();
			if (txtParameter1.isShown()) {
				itemParam.P1Value = txtParameter1.getText().toString();
				itemParam.P1Alias = "";
			} else {
				// A drop-down parameter stores the value's Name and Alias; a text parameter stores
				// the text with an empty alias.
				value = (EMobileParameterValue) ddlParameter1.getSelectedItem();
				if (value != null) {
					itemParam.P1Value = value.Name;
					itemParam.P1Alias = value.Alias;
				}
			}
		}

		if (lblParameter2.isShown()) {
			itemParam.P2Name = lblParameter2.getText().toString();
			if (txtParameter2.isShown()) {
				itemParam.P2Value = txtParameter2.getText().toString();
				itemParam.P2Alias = "";
			} else {
				value = (EMobileParameterValue) ddlParameter2.getSelectedItem();
				if (value != null) {
					itemParam.P2Value = value.Name;
					itemParam.P2Alias = value.Alias;
				}
			}
		}

		if (lblParameter3.isShown()) {
			itemParam.P3Name = lblParameter3.getText().toString();
			if (txtParameter3.isShown()) {
				itemParam.P3Value = txtParameter3.getText().toString();
				itemParam.P3Alias = "";
			} else {
				value = (EMobileParameterValue) ddlParameter3.getSelectedItem();
				if (value != null) {
					itemParam.P3Value = value.Name;
					itemParam.P3Alias = value.Alias;
				}
			}
		}

		// The quantity has passed validateParameter, so it is positive.
		itemParam.QuantityEntered = Double.parseDouble(txtParameterQuantity
				.getText().toString());

		parameterList.add(itemParam);

		// A new adapter is set after each add so the list shows the new row.
		parameterAdapter = new ParameterItemAdapter(this, parameterList);
		lstParameters.setAdapter(parameterAdapter);

		// Every entry box is cleared for the next row.
		txtParameter1.setText("");
		ddlParameter1.setText("");
		txtParameter2.setText("");
		ddlParameter2.setText("");
		txtParameter3.setText("");
		ddlParameter3.setText("");
		txtParameterQuantity.setText("");
	}

	private boolean validateParameter() {
		// An error is raised only when no shown parameter field has a value
		boolean hasError = true;

		// The first shown field with a value clears the error; one value is enough.
		if ((txtParameter1.isShown()) && (!txtParameter1.getText().toString().trim().isEmpty())) {
			hasError = false;
		}
		if ((txtParameter2.isShown()) && (!txtParameter2.getText().toString().trim().isEmpty())) {
			hasError = false;
		}
		if ((txtParameter3.isShown()) && (!txtParameter3.getText().toString().trim().isEmpty())) {
			hasError = false;
		}
		if ((ddlParameter1.isShown()) && (ddlParameter1.getSelectedItem() != null)) {
			hasError = false;
		}
		if ((ddlParameter2.isShown()) && (ddlParameter2.getSelectedItem() != null)) {
			hasError = false;
		}
		if ((ddlParameter3.isShown()) && (ddlParameter3.getSelectedItem() != null)) {
			hasError = false;
		}

		if (hasError) {
			showMessageBox("Item parameters are required.");
			return false;
		}

		// Quantity must be present and parse above 0.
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

	private void parseParameter1(final List<EMobileParameter> parameters) {
		EMobileParameter param;

		param = parameters.get(0);
		lblParameter1.setText(param.Name);

		// Type 1 shows a text box prefilled with the definition's Value; Type 2 shows a drop-down
		// of values parsed from it.
		if (param.Type == 1) {
			txtParameter1.setText(param.Value);
			ddlParameter1.setVisibility(View.GONE);
		} else if (param.Type == 2) {
			txtParameter1.setVisibility(View.GONE);

			List<EMobileParameterValue> parameterValues = parseParameterValues(param.Value);
			ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<EMobileParameterValue>(
					this, R.layout.gen_spinner_item, parameterValues, "Alias");
			ddlParameter1.setAdapter(adapter, parameterValues);
		}
	}

	private void parseParameter2(final List<EMobileParameter> parameters) {
		EMobileParameter param;

		param = parameters.get(1);
		lblParameter2.setText(param.Name);

		// Same rule as parseParameter1, for the second definition.
		if (param.Type == 1) {
			txtParameter2.setText(param.Value);
			ddlParameter2.setVisibility(View.GONE);
		} else if (param.Type == 2) {
			txtParameter2.setVisibility(View.GONE);

			List<EMobileParameterValue> parameterValues = parseParameterValues(param.Value);
			ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<EMobileParameterValue>(
					this, R.layout.gen_spinner_item, parameterValues, "Alias");
			ddlParameter2.setAdapter(adapter, parameterValues);
		}
	}

	private void parseParameter3(final List<EMobileParameter> parameters) {
		EMobileParameter param;

		param = parameters.get(2);
		lblParameter3.setText(param.Name);

		// Same rule as parseParameter1, for the third definition.
		if (param.Type == 1) {
			txtParameter3.setText(param.Value);
			ddlParameter3.setVisibility(View.GONE);
		} else if (param.Type == 2) {
			txtParameter3.setVisibility(View.GONE);

			List<EMobileParameterValue> parameterValues = parseParameterValues(param.Value);
			ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<EMobileParameterValue>(
					this, R.layout.gen_spinner_item, parameterValues, "Alias");
			ddlParameter3.setAdapter(adapter, parameterValues);
		}
	}

	// Rows are separated by char 255, columns within a row by a newline
	private List<EMobileParameterValue> parseParameterValues(String value) {
		EMobileParameterValue parameterValue;
		List<EMobileParameterValue> parameterValues;
		String[] rows, columns;

		// Rows equal to the text null are skipped; in each row column 0 is the name, column 1 the
		// alias and column 2 a conversion factor parsed as a double.
		parameterValues = new ArrayList<EMobileParameterValue>();
		rows = value.split(String.valueOf((char) 255));
		for (int i = 0; i < rows.length; i++) {
			if (!rows[i].equals("null")) {
				columns = rows[i].split(String.valueOf((char) 10));
				parameterValue = new EMobileParameterValue();
				parameterValue.Name = columns[0];
				if (columns.length > 1) {
					parameterValue.Alias = ((columns[1] == null) ? ""
							: columns[1]);
				}
				if (columns.length > 2) {
					parameterValue.ConversionFactor = Double
							.parseDouble(columns[2]);
				}
				parameterValues.add(parameterValue);
			}
		}

		return parameterValues;
	}

	public void adapterParameterMenuClick(int id, int position) {
		switch (id) {
		case R.id.delete:
			try {
				// Only Delete is handled here.
				deleteParameter(position);
			} catch (Exception ex) {
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
			break;
		}
	}

	private void deleteParameter(int position) {
		EMobileItemParameter itemParam;
		int count;

		// Removal goes through the parameter adapter.
		parameterAdapter.remove(position);

		count = parameterList.size();
		// Remaining rows of parameterList are renumbered from 1, skipping nulls.
		for (int i = 0; i < count; i++) {
			itemParam = parameterList.get(i);
			if (itemParam != null) {
				itemParam.SerialNo = i + 1;
			}
		}
	}

	private boolean preserveTax() throws ParseException {
		// Returns false when validation fails or no sundry is chosen.
		if (!validateTax())
			return false;

		EMobileMasterFull itemMaster;
		EMobileCompanyFull company;
		EMobileVoucherTax billSundry;
		boolean isUpdate;

		itemMaster = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
		if (itemMaster == null)
			return false;

		// editTax puts the stored sundry in the tag; a tagged sundry is updated in place.
		isUpdate = ddlBillSundry.getTag() != null
				&& ddlBillSundry.getTag() instanceof EMobileVoucherTax;
		if (isUpdate) {
			int index = taxInfo.indexOf(ddlBillSundry.getTag());
			billSundry = taxInfo.get(index);
		} else {
			billSundry = new EMobileVoucherTax();
			// A new sundry gets its serial, code, name, I2 and D2 from the chosen master; an edit
			// keeps those.
			billSundry.SerialNo = taxInfo.size() + 1;
			billSundry.Code = itemMaster.Code;
			billSundry.BillSundryName = itemMaster.Name;
			billSundry.I2 = itemMaster.I2;
			billSundry.D2 = itemMaster.D2;
		}
		// TaxNature is refreshed from the master's I1 on every save, and adjustTaxTotal adds only
		// when it is 1.
		billSundry.TaxNature = (byte) itemMaster.I1;

		company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		// The rate is stored only for I2 not 0; otherwise the entered amount stands alone.
		if (itemMaster.I2 != 0) {
			billSundry.Rate = Utility.parseDouble(txtTaxPercent.getText()
					.toString());
		}
		billSundry.Amount = Utility.parseDouble(txtTaxAmount.getText()
				.toString());
		billSundry.Narration = txtTaxNarration.getText().toString();
		// Both accounts are read from their pickers even when hidden; a null selection leaves the
		// stored account unchanged.
		itemMaster = (EMobileMasterFull) ddlBillSundryPurchaseAccount
				.getSelectedItem();
		if (itemMaster != null) {
			billSundry.PurchaseAccountCode = itemMaster.Code;
			billSundry.PurchaseAccountName = itemMaster.Name;
		}
		itemMaster = (EMobileMasterFull) ddlBillSundryPartyAccount
				.getSelectedItem();
		if (itemMaster != null) {
			billSundry.PartyAccountCode = itemMaster.Code;
			billSundry.PartyAccountName = itemMaster.Name;
		}
		if (!isUpdate)
			taxInfo.add(billSundry);

		// Keeping a sundry locks the company, as keeping an item does.
		ddlCompany.setEnabled(false);

		return true;
	}

	public void adapterTaxMenuClick(int id, int position) {
		try {
			switch (id) {
			case R.id.edit:
				// Edit and Delete both work by list position.
				editTax(position);
				break;
			case R.id.delete:
				deleteTax(position);
				break;
			}
		} catch (Exception ex) {
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
	}

	private void editTax(int position) throws Exception {
		EMobileVoucherTax billSundry;
		EMobileMasterFull itemMaster;

		billSundry = taxAdapter.getItem(position);

		// The dialog is opened first so the fields below refer to its widgets.
		openTaxPopup();
		// Both watchers are detached so the stored rate and amount are filled without recomputing
		// each other.
		txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);
		txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

		ddlBillSundry.setSelectedItem("Code", billSundry.Code);
		itemMaster = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
		ddlBillSundry.setTag(billSundry);
		// The tag marks the sundry being edited and the picker is locked.
		ddlBillSundry.setEnabled(false);

		// Account pickers get their stored codes under the same B9, B11 and B12 rules that show
		// them.
		if (!itemMaster.B9 && itemMaster.B11) {
			ddlBillSundryPurchaseAccount.setSelectedItem("Code",
					billSundry.PurchaseAccountCode);
		}

		if (!itemMaster.B9 && itemMaster.B12) {
			ddlBillSundryPartyAccount.setSelectedItem("Code",
					billSundry.PartyAccountCode);
		}

		// I2 equal to 0 locks the percent at 0.0, as the sundry listener does.
		if (itemMaster.I2 == 0) {
			txtTaxPercent.setText("0.0");
			txtTaxPercent.setEnabled(false);
		} else {
			txtTaxPercent.setEnabled(true);
			txtTaxPercent.setText(String.valueOf(billSundry.Rate));
		}

		txtTaxNarration.setText(billSundry.Narration);

		EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany
				.getSelectedItem();
		if (selectedCompany == null)
			selectedCompany = companyInfo;

		txtTaxAmount.setText(Utility.roundOffDecimals(
				selectedCompany.CountryCode, amountDecimals, billSundry.Amount));

		// The watchers are re-attached after both boxes are filled.
		txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
		txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
	}

	private void deleteTax(int position) {
		EMobileCompanyFull selectedCompany;

		// Removes through the adapter, which holds taxInfo.
		taxAdapter.remove(position);
		selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		if (selectedCompany == null)
			selectedCompany = companyInfo;
		// Only tax total and grand total are refreshed; the other sundries keep their amounts.
		taxTotal.setText(Utility.roundOffDecimals(
				selectedCompany.CountryCode, amountDecimals, adjustTaxTotal()));

		adjustGrandTotal();
	} 

	private void openTaxPopup() throws Exception {
		AlertDialog.Builder dialogBuilder;
		AlertDialog dialog;
		View viewLayout;

		// Rebuilt on every open, so the sundry fields refer to the newest dialog.
		viewLayout = getLayoutInflater().inflate(R.layout.inv_voucher_billsundry_screen, null);

		ddlBillSundry = (DropDownListEx) viewLayout.findViewById(R.id.ddlBillSundry);
		ddlBillSundry.setOnItemClickListener(ddlBillSundryClickListener);

		lblBillSundryPurchaseAccount = (TextView) viewLayout.findViewById(R.id.lblBillSundryAccount);
		ddlBillSundryPurchaseAccount = (DropDownListEx) viewLayout.findViewById(R.id.ddlBillSundryAccount);
		lblBillSundryParty = (TextView) viewLayout.findViewById(R.id.lblBillSundryParty);
		ddlBillSundryPartyAccount = (DropDownListEx) viewLayout.findViewById(R.id.ddlBillSundryParty);
		lblTaxPercent = (TextView) viewLayout.findViewById(R.id.lblTaxPercent);
		txtTaxPercent = (EditText) viewLayout.findViewById(R.id.txtTaxPercent);
		// Rate and amount watchers are attached before the sundries load, so a preselected sundry
		// can fill them.
		txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
		txtTaxAmount = (EditText) viewLayout.findViewById(R.id.txtAmount);
		txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
		txtTaxNarration = (EditText) viewLayout.findViewById(R.id.txtNarration);

		EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany
				.getSelectedItem();
		if (selectedCompany != null) {
			// Sundries load for the chosen company, or company 0 when none is selected.
			loadBillSundry(cache.getUserId(), selectedCompany.SID);
		} else {
			loadBillSundry(cache.getUserId(), 0);
		}

		// Inflate and set the layout for the dialog Pass null as the parent
		// view because its going in the dialog layout

		dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
		dialogBuilder.setView(viewLayout);
		dialogBuilder.setTitle("Tax");

		// Add action buttons
		if (voucherInfo.Status != 2)
			dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {}
			});

		dialogBuilder.setNegativeButton("Cancel",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		dialog = dialogBuilder.create();
		dialog.show();

		// This is done to prevent closing of dialog on action
		if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View viewOK) {
				try {
					// A kept sundry refreshes the list, tax total and grand total; updateSundries
					// is not run, so other sundries keep their amounts.
					if (preserveTax()) {
						populateTaxList();

						EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany
								.getSelectedItem();
						if (selectedCompany == null)
							selectedCompany = companyInfo;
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

	private double getTaxableAmount() {
		EMobileCompanyFull selectedCompany;
		EMobileMasterFull itemMaster;
		MobileMasterFull master = new MobileMasterFull(this);
		double amount;
		double taxAmount;

		selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();

		amount = 0;
		// Base is price times quantity over all items.
		for (EMobileItem item : itemInfo) {
			amount += item.Price * item.Quantity;
		}

		taxAmount = 0;
		// Adds signed sundry amounts in list order up to the first sundry whose master I5 is 51,
		// 52, 53 or 1; items worth 1000 with a -50 sundry before such one give 950.
		for (EMobileVoucherTax tax : taxInfo) {
			itemMaster = master.getMaster(cache.getUserId(),
											selectedCompany.SID, tax.Code);
			if ((itemMaster.I5 == 51) || (itemMaster.I5 == 52)
					|| (itemMaster.I5 == 53) || (itemMaster.I5 == 1)) {
				break;
			}
			taxAmount += (tax.TaxNature == 1) ? tax.Amount : tax.Amount * -1;
		}
		// The master lookup object is released before returning.
		master.destroy();
		amount += taxAmount;

		return amount;
	}

	private void populateTaxList() {
		EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany
				.getSelectedItem();
		if (selectedCompany == null)
			selectedCompany = companyInfo;

		// A new adapter over the same taxInfo list is made on every call.
		taxAdapter = new PurchaseQuotationVoucherTaxAdapter(this, lstTaxes,
				taxInfo, selectedCompany.CountryCode);
		lstTaxes.setAdapter(taxAdapter);

		lstTaxes.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		lstTaxes
				.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
					@Override
					public void onItemCheckedStateChanged(ActionMode mode,
							int position, long id, boolean checked) {
						mode.setTitle(lstTaxes.getCheckedItemCount()
								+ " tax(es) selected");
						taxAdapter.toggleSelection(position);
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
						taxAdapter.removeSelection();
					}

					@Override
					public boolean onCreateActionMode(ActionMode mode,
							Menu menu) {
						// Inflate the menu for the CAB
						MenuInflater inflater = mode.getMenuInflater();
						inflater.inflate(R.menu.voucher_tax_action_menu, menu);
						return true;
					}

					@Override
					public boolean onActionItemClicked(ActionMode mode,
							MenuItem item) {
						try {
							switch (item.getItemId()) {
							case R.id.delete:
								EMobileVoucherTax tax;
								selected = taxAdapter.getSelectedIds();
								// Checked sundries are removed from the last index down so earlier
								// indexes stay valid.
								for (int i = selected.size() - 1; i >= 0; i--) {
									if (selected.valueAt(i)) {
										tax = taxAdapter.getItem(selected
												.keyAt(i));
										taxAdapter.remove(tax);
									}
								}

								EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany
										.getSelectedItem();
								if (selectedCompany == null)
									selectedCompany = companyInfo;
								// Only tax total and grand total are refreshed after deleting
								// sundries.
								taxTotal.setText(Utility.roundOffDecimals(
										selectedCompany.CountryCode,
										amountDecimals, adjustTaxTotal()));

								adjustGrandTotal();
								showMessageToast("Tax(es) deleted successfully.");

								mode.finish(); // Action picked, so close the CAB
								return true;
							}
						} catch (Exception ex) {
							LogHelper.writeLog(ex);
							showMessageBox(ex.getMessage());
							return false;
						}
						return false;
					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode,
							Menu menu) {
						return false;
					}
				});
	}


	private void preserveItemTax() {
		EMobileItemTax itemTax = new EMobileItemTax();
		// Reads all boxes, hidden ones included, so hidden rates and amounts still count.
		itemTax.SgstRate = Utility.parseDouble(txtSGSTRate.getText().toString());
		itemTax.SgstAmount = Utility.parseDouble(txtSGSTAmount.getText().toString());
		itemTax.CgstRate = Utility.parseDouble(txtCGSTRate.getText().toString());
		itemTax.CgstAmount = Utility.parseDouble(txtCGSTAmount.getText().toString());
		itemTax.IgstRate = Utility.parseDouble(txtIGSTRate.getText().toString());
		itemTax.IgstAmount = Utility.parseDouble(txtIGSTAmount.getText().toString());
		itemTax.CessRate = Utility.parseDouble(txtCessRate.getText().toString());
		itemTax.CessAmount = Utility.parseDouble(txtCessAmount.getText().toString());
		// Total tax is the sum of the four amounts, for example 9 plus 9 plus 0 plus 2 gives 20.
		itemTax.TotalGstAmount = itemTax.SgstAmount + itemTax.CgstAmount + itemTax.IgstAmount + itemTax.CessAmount;

		// Replaces itemTaxDetail with a new object; the caller puts it into the tag.
		itemTaxDetail = itemTax;
	}

	private void printPurchaseQuotation() throws Exception {
		// Print saves first without demanding a signature, so the printout matches the stored
		// voucher.
		boolean done = saveVoucherInterim(false);
		if (!done) {
			showMessageToast("Some Error has occured.");
			return;
		}
		if (mBTWrapper == null)
			mBTWrapper = new BTPrintWrapper(this);

		// A false result shows a toast and nothing is printed.
		done = mBTWrapper.initBluetoothPrintUtilWrapper();

		if (!done)
			showMessageToast("Bluetooth Printer not available.");
		else
			printVoucher();
	}

	private void printVoucher() throws IOException {
		// The printer type picks the layout, and the device is closed in finally even when
		// printing throws.
		if (mBTWrapper != null) {
			try {
				// printer type 0 is the 2 inch printer
				if (mBTWrapper.getPrinterType() == 0)
					printOn2Inch();
				else
					printOn3Inch();
			} finally {
				mBTWrapper.CloseBluetoothDevice();
			}
		}
	}

	private void printOn3Inch() throws IOException {
		// Company falls back to companyInfo when none is selected.
		EMobileCompanyFull cInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		if (cInfo == null)
			cInfo = companyInfo;

		// The company print name, address, contact and GSTIN go first, each centred; the empty
		// ones are skipped.
		mBTWrapper.WriteStringToPrinter(cInfo.Print, (byte) 4, TextAlignment.CENTER_ALLIGN, true);

		if (!cInfo.Address.isEmpty())
			mBTWrapper.WriteStringToPrinter(cInfo.Address, (byte) 1, TextAlignment.CENTER_ALLIGN, true);
		
		if (!cInfo.Mobile.isEmpty())
			mBTWrapper.WriteStringToPrinter("Contact No: " + cInfo.Mobile, (byte) 1, TextAlignment.CENTER_ALLIGN, true);
		
		if (!cInfo.GSTIN.isEmpty())
			mBTWrapper.WriteStringToPrinter("GSTIN: " + cInfo.GSTIN, (byte) 2, TextAlignment.CENTER_ALLIGN, true);

		mBTWrapper.WriteSeparatorToPrinter();
		mBTWrapper.WriteStringToPrinter("PURCHASE QUOTATION", (byte) 2, TextAlignment.CENTER_ALLIGN, true);
		mBTWrapper.WriteSeparatorToPrinter();

		// Date, number, party and narration are printed only when non-empty; an empty narration
		// still leaves one blank line.
		if (!voucherInfo.DateString.isEmpty())
			mBTWrapper.WriteStringToPrinter("Date: " + voucherInfo.DateString, (byte) 0, TextAlignment.LEFT_ALLIGN, true);

		if (!voucherInfo.Number.isEmpty()) {
			String voucherNumber;
			// A synced voucher shows the server number in brackets after the local number.
			if (voucherInfo.SID != null && !voucherInfo.SID.isEmpty())
				voucherNumber = getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number +" [" + voucherInfo.SID + "]";
			else
				voucherNumber = getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number;

			mBTWrapper.WriteStringToPrinter(voucherNumber, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
		}

		if (!voucherInfo.PartyName.isEmpty()) {
			String voucherNumber;
			voucherNumber = getResources().getString(R.string.voucher_party_label) +" " + voucherInfo.PartyName;

			mBTWrapper.WriteStringToPrinter(voucherNumber, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
		}

		if(!voucherInfo.Narration.isEmpty()){
			mBTWrapper.InsertEmptyLines(1);
			mBTWrapper.WriteStringToPrinter(voucherInfo.Narration, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
		}
		else{
			mBTWrapper.InsertEmptyLines(1);
		}

		mBTWrapper.getPaddedStringLength();
		// The second-line padding indents the second row of each item.
		int secondPadding = mBTWrapper.getSecondLineStartPadding();

		int itemCount = voucherInfo.Items.size(), itemSerialNo;
		int thirdLinePadding = secondPadding;
		double totalGST=0,totalSavings=0;
		EMobileItemTax totalItemTax;
		List<EMobileItemTax> totalItemTaxes = new ArrayList<EMobileItemTax>();

		// Each item takes two rows: serial, name, price, discount and amount, then quantity, HSN
		// code, GST rate and GST amount.
		if (itemCount != 0) {
			mBTWrapper.WriteSeparatorToPrinter();

			// Column widths on the first row are 4, 25, 10, 9 and 12 characters.
			mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(getResources().getString(R.string.print_Sno_label) + " ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(getResources().getString(R.string.print_itemName_label), 25), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_price_label), 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Disc.", 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_amount_label), 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

			mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(" ", thirdLinePadding), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_quantity_label), 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("HSN Code", 15), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST(%)", 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST Amt.", 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

			mBTWrapper.WriteSeparatorToPrinter();

			for (int i = 0; i < itemCount; i++) {
				EMobileItem itemInfo = voucherInfo.Items.get(i);
				itemSerialNo = i + 1;
				String sl = Integer.toString(itemSerialNo);
				mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(sl + ". ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
				mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(itemInfo.ItemPrintName, 25), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
				String numStr = Double.toString(itemInfo.Price);
				mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

				if (itemInfo.DiscountAmount > 0) {
					numStr = Double.toString(itemInfo.DiscountAmount);
					mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
				} else {
					numStr = " ";
					mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
				}

				// The amount is rounded to three decimals for the company's country code.
				numStr = Utility.roundOff3Decimal(cInfo.CountryCode, itemInfo.Amount);
				mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

				mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(" ", thirdLinePadding), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
				numStr = Double.toString(itemInfo.Quantity);
				mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

				if (itemInfo.HsnCode != null) {
					numStr = itemInfo.HsnCode;
					mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 15), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
				} else {
					numStr = " ";
					mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 15), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
				}

				// An item with no tax object prints blank tax columns and is left out of the
				// summary.
				if (itemInfo.Tax != null) {
					// IgstRate of 0 prints CGST plus SGST as the rate; otherwise IGST, each with
					// the cess rate added as text when positive.
					if (itemInfo.Tax.IgstRate == 0) {
						if (itemInfo.Tax.CessRate > 0) {
							numStr = Double.toString(itemInfo.Tax.CgstRate + itemInfo.Tax.SgstRate) + " + " + Double.toString(itemInfo.Tax.CessRate);
							mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
						} else {
							numStr = Double.toString(itemInfo.Tax.CgstRate + itemInfo.Tax.SgstRate);
							mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
						}

						numStr = Utility.roundOff3Decimal(cInfo.CountryCode, itemInfo.Tax.CgstAmount + itemInfo.Tax.SgstAmount + itemInfo.Tax.CessAmount);

						mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
					} else {
						if (itemInfo.Tax.CessRate > 0) {
							numStr = Double.toString(itemInfo.Tax.IgstRate) + " + " + Double.toString(itemInfo.Tax.CessRate);
							mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
						} else {
							numStr = Double.toString(itemInfo.Tax.IgstRate);
							mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
						}

						numStr = Utility.roundOff3Decimal(cInfo.CountryCode, itemInfo.Tax.IgstAmount + itemInfo.Tax.CessAmount);

						mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

					}

					// A copy, so the writes below leave itemInfo.Tax as entered.
					totalItemTax = itemInfo.Tax.copy();

					// The copy's CgstRate becomes the combined rate used for grouping, and for
					// IGST the IGST amount is moved into CgstAmount.
					if (totalItemTax.IgstRate == 0) {
						totalItemTax.CgstRate = totalItemTax.CgstRate + totalItemTax.SgstRate;
						totalItemTax.TotalGstAmount = totalItemTax.CgstAmount + totalItemTax.SgstAmount + totalItemTax.CessAmount;
					} else {
						totalItemTax.CgstRate = totalItemTax.IgstRate;
						totalItemTax.TotalGstAmount = totalItemTax.IgstAmount + totalItemTax.CessAmount;
						totalItemTax.CgstAmount = totalItemTax.IgstAmount;
					}
					// Total GST is the sum of each taxed item's combined tax amount.
					totalGST += totalItemTax.TotalGstAmount;

					// merge into the per-rate GST summary
					boolean present = false;

					// Rows are grouped by exact double equality of the combined rate. The first
					// item seen at a rate starts the summary row, and later items at that rate
					// add their amounts into it.
					for (EMobileItemTax e : totalItemTaxes) {
						if (e.CgstRate == totalItemTax.CgstRate) {
							e.CessAmount += totalItemTax.CessAmount;
							e.CgstAmount += totalItemTax.CgstAmount;
							e.SgstAmount += totalItemTax.SgstAmount;
							e.TotalGstAmount += totalItemTax.TotalGstAmount;
							present = true;
						}
					}

					// A rate of 0 never starts a summary row.
					if (!present) {
						if (totalItemTax.CgstRate > 0) {
							totalItemTaxes.add(totalItemTax);
						}
					}

				} else {
					numStr = " ";
					mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
					mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
				}

				// A blank line separates items.
				mBTWrapper.InsertEmptyLines(1);

				// Savings sum every item's DiscountAmount.
				totalSavings +=itemInfo.DiscountAmount;
			}

			mBTWrapper.WriteSeparatorToPrinter();
		}

		// The item count comes from lblCount.
		String totalStr = getResources().getString(R.string.print_item_count) + " " + lblCount.getText().toString();
		mBTWrapper.WriteStringToPrinter(totalStr, (byte) 0, TextAlignment.LEFT_ALLIGN, true);

		int totalTaxes = 0;
		
		if(voucherInfo.Taxes!=null)
			totalTaxes = voucherInfo.Taxes.size();
		
		// With sundries, the net total, each sundry as name @ rate% = amount, and then the grand
		// total are printed; without them a single total line.
		if (totalTaxes != 0) {
			totalStr = "   " + getResources().getString(R.string.print_net_total_label) + itemTotal.getText().toString();
			mBTWrapper.WriteStringToPrinter(totalStr, (byte) 2, TextAlignment.RIGHT_ALLIGN, true);

			// Built here and printed after the sundry lines.
			totalStr = "   " + getResources().getString(R.string.print_grand_total_label) + lblGrandTotal.getText().toString();

			for (int i = 0; i < totalTaxes; i++) {
				EMobileVoucherTax tax = voucherInfo.Taxes.get(i);
				String billSundryString = tax.BillSundryName + " @ " + Double.toString(tax.Rate) + "% = " + Double.toString(tax.Amount);
				mBTWrapper.WriteStringToPrinter(billSundryString, (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
			}
		} else {
			totalStr = "   " + getResources().getString(R.string.print_total_label) + lblGrandTotal.getText().toString();
		}

		mBTWrapper.WriteStringToPrinter(totalStr, (byte) 2, TextAlignment.RIGHT_ALLIGN, true);

		// The per-rate GST summary prints only when some taxed item had a positive combined rate.
		int uniqueTaxes = totalItemTaxes.size();

		if (uniqueTaxes > 0) {
			mBTWrapper.WriteSeparatorToPrinter();

			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST %", 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("CGST", 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("SGST", 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Cess", 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Total GST", 12), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

			mBTWrapper.WriteSeparatorToPrinter();

			for (EMobileItemTax e : totalItemTaxes) {
				mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);

				if (e.CessRate > 0) {
					mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(e.CgstRate) + " + " + Double.toString(e.CessRate), 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
				} else {
					mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(e.CgstRate), 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
				}

				mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(e.CgstAmount), 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
				mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(e.SgstAmount), 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
				mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(e.CessAmount), 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
				mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(e.TotalGstAmount), 12), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

			}
		}
		mBTWrapper.WriteSeparatorToPrinter();

		// Total GST, savings from discounts, and the grand total as net payable close the receipt.
		totalStr = "Total GST      : " + Double.toString(totalGST);
		mBTWrapper.WriteStringToPrinter(totalStr, (byte) 2, TextAlignment.LEFT_ALLIGN, true);

		totalStr = "Total Savings  : " + Double.toString(totalSavings);
		mBTWrapper.WriteStringToPrinter(totalStr, (byte) 2, TextAlignment.LEFT_ALLIGN, true);

		totalStr = "Net Payable    : " + lblGrandTotal.getText().toString();
		mBTWrapper.WriteStringToPrinter(totalStr, (byte) 2, TextAlignment.LEFT_ALLIGN, true);

		mBTWrapper.WriteSeparatorToPrinter();

		mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.print_footer_String), (byte) 0, TextAlignment.LEFT_ALLIGN, false);

		// Four blank lines feed the paper out.
		mBTWrapper.InsertEmptyLines(4);
	}



    private void printOn2Inch() throws IOException {
        // Same content as printOn3Inch in narrower columns, with totals left-padded to 32
        // characters.
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // in case the company is not selected from the drop down then take the company details of the user
        if (company == null) company = companyInfo;

        //Print Company Details such as Company Name, Address, Number
        mBTWrapper.WriteStringToPrinter(company.Print, (byte) 4, TextAlignment.CENTER_ALLIGN, true);
        if (!company.Address.isEmpty())
            mBTWrapper.WriteStringToPrinter(company.Address, (byte) 1, TextAlignment.CENTER_ALLIGN, true);
        if (!company.Mobile.isEmpty())
            mBTWrapper.WriteStringToPrinter("Contact No: " + company.Mobile, (byte) 1, TextAlignment.CENTER_ALLIGN, true);
        if (!company.GSTIN.isEmpty())
            mBTWrapper.WriteStringToPrinter("GSTIN: " + company.GSTIN, (byte) 2, TextAlignment.CENTER_ALLIGN, true);

        mBTWrapper.WriteSeparatorToPrinter();
        //Voucher Name
        mBTWrapper.WriteStringToPrinter("PURCHASE QUOTATION", (byte) 2, TextAlignment.CENTER_ALLIGN, true);
        mBTWrapper.WriteSeparatorToPrinter();

        //Voucher Date
        if (!voucherInfo.DateString.isEmpty())
            mBTWrapper.WriteStringToPrinter("Date: " + voucherInfo.DateString, (byte) 0, TextAlignment.LEFT_ALLIGN, true);

        //Voucher Number & Serial Number
        if (!voucherInfo.Number.isEmpty()) {
            if (voucherInfo.SID != null && !voucherInfo.SID.isEmpty()) {
                mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number + " [" + voucherInfo.SID + "]", (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            } else {
                mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            }
        }
        //Party Name
        if (!voucherInfo.PartyName.isEmpty())
            mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_party_label) + " " + voucherInfo.PartyName, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
        //Narration
        if (!voucherInfo.Narration.isEmpty()) {
            mBTWrapper.InsertEmptyLines(1);
            mBTWrapper.WriteStringToPrinter(voucherInfo.Narration, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
        } else {
            mBTWrapper.InsertEmptyLines(1);
        }

        mBTWrapper.getPaddedStringLength();
        mBTWrapper.getSecondLineStartPadding();

        //Table Header
        int itemCount = 1;
        // Savings and total GST build up over the item loop.
        double totalSavings = 0;
        double totalGst = 0;

        // Item rows print only when items exist; the footer prints either way.
        int itemSize = voucherInfo.Items.size();
        List<EMobileItemTax> taxList = new ArrayList<>();

        if (itemSize != 0) {
            mBTWrapper.WriteSeparatorToPrinter();
            //Start Headings
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_Sno_label) + " ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(getResources().getString(R.string.print_itemName_label), 20), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_price_label), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Disc.", 7), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_amount_label), 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_quantity_label), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("HSN Code", 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST(%)", 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST Amt.", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

            //End Headings
            mBTWrapper.WriteSeparatorToPrinter();

            //Start of Items List
            for (EMobileItem item : voucherInfo.Items) {

                // The serial counts from 1 in list order.
                String serialNo = Integer.toString(itemCount++);
                //serial number
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(serialNo + ". ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                //item print name
                mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(item.ItemPrintName, 20), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                //item price
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(item.Price), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

                //item discount amount
                if (item.DiscountAmount > 0) {
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(item.DiscountAmount), 7), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                } else {
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 7), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                }
                //item amount
                String amountString = Utility.roundOff3Decimal(company.CountryCode, item.Amount);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(amountString, 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                //item quantity
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(item.Quantity), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, true);


                //hsn code of the item
                if (item.HsnCode != null) {
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(item.HsnCode, 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                } else {
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                }

                //Tax of the item
                if (item.Tax != null) {
                    //IgstRate == 0 means CGST and SGST are applied instead of IGST.
                    if (item.Tax.IgstRate == 0) {
                        if (item.Tax.CessRate > 0) {
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString((Double.toString(item.Tax.CgstRate + item.Tax.SgstRate) + " + " + Double.toString(item.Tax.CessRate)), 8), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        } else {
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(item.Tax.CgstRate + item.Tax.SgstRate), 8), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        }
                        String itemTaxAmountString = Utility.roundOff3Decimal(company.CountryCode, item.Tax.CgstAmount + item.Tax.SgstAmount + item.Tax.CessAmount);
                        mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(itemTaxAmountString, 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
                    } else {
                        if (item.Tax.CessRate > 0) {
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString((Double.toString(item.Tax.IgstRate) + " + " + Double.toString(item.Tax.CessRate)), 8), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        } else {
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(item.Tax.IgstRate), 8), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        }

                        String itemTaxAmountString = Utility.roundOff3Decimal(company.CountryCode, (item.Tax.IgstAmount + item.Tax.CessAmount));
                        mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(itemTaxAmountString, 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
                    }

                    // item_taxInfo is a copy, so the lines below leave item.Tax as entered.
                    EMobileItemTax item_taxInfo = item.Tax.copy();
                    // Merging follows the 3-inch layout: combined rate in CgstRate, with IGST
                    // moved into CgstAmount.
                    if (item.Tax.IgstRate == 0) {
                        item_taxInfo.CgstRate = item_taxInfo.CgstRate + item_taxInfo.SgstRate;
                        item_taxInfo.TotalGstAmount = item_taxInfo.CgstAmount + item_taxInfo.SgstAmount + item_taxInfo.CessAmount;
                    } else {
                        item_taxInfo.CgstRate = item_taxInfo.IgstRate;
                        item_taxInfo.TotalGstAmount = item_taxInfo.IgstAmount + item_taxInfo.CessAmount;
                        item_taxInfo.CgstAmount = item_taxInfo.IgstAmount;
                    }
                    // Total GST is the sum of each taxed item's combined tax amount.
                    totalGst = totalGst + item_taxInfo.TotalGstAmount;

                    boolean taxAlreadyExists = false;
                    for (EMobileItemTax temp : taxList) {
                        // Rows are grouped by exact equality of the combined rate.
                        if (temp.CgstRate == item_taxInfo.CgstRate) {
                            temp.CessAmount = temp.CessAmount + item_taxInfo.CessAmount;
                            temp.CgstAmount = temp.CgstAmount + item_taxInfo.CgstAmount;
                            temp.SgstAmount = temp.SgstAmount + item_taxInfo.SgstAmount;
                            temp.TotalGstAmount = temp.TotalGstAmount + item_taxInfo.TotalGstAmount;
                            taxAlreadyExists = true;
                        }
                    }

                    // A new rate adds this item's copy to the list, and later items with the same
                    // rate add into it. Rate 0 is never listed.
                    if (!taxAlreadyExists && item_taxInfo.CgstRate > 0) {
                        taxList.add(item_taxInfo);
                    }
                } else {
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

                }


                // A blank line separates items.
                mBTWrapper.InsertEmptyLines(1);
                totalSavings = totalSavings + item.DiscountAmount;

            }
            mBTWrapper.WriteSeparatorToPrinter();
        }
        //End of Items List

        //Page Footer
        String temp = getResources().getString(R.string.print_item_count) + lblCount.getText().toString();
        // The item count comes from lblCount.
        mBTWrapper.WriteStringToPrinter(temp, (byte) 0, TextAlignment.LEFT_ALLIGN, true);


        // A null sundry list counts as no sundries.
        int billSundryListSize = voucherInfo.Taxes != null ? voucherInfo.Taxes.size() : 0;
        if (billSundryListSize != 0) {
            temp = "   " + getResources().getString(R.string.print_net_total_label) + itemTotal.getText().toString();
            // Totals and sundry lines are left-padded to 32 characters.
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(temp, 32), (byte) 2, TextAlignment.RIGHT_ALLIGN, true);
            // Built here and printed after the sundry lines.
            temp = "   " + getResources().getString(R.string.print_grand_total_label) + lblGrandTotal.getText().toString();
            for (int i = 0; i < billSundryListSize; i++) {
                EMobileVoucherTax bs = voucherInfo.Taxes.get(i);
                String billSundryName = bs.BillSundryName;
                String billSundryRate = Double.toString(bs.Rate);
                String BillSundryAmount = Double.toString(bs.Amount);

                String billSundryString = billSundryName + " @ " + billSundryRate + "% = " + BillSundryAmount;
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(billSundryString, 32), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
            }
        } else {
            temp = "   " + getResources().getString(R.string.print_total_label) + lblGrandTotal.getText().toString();
        }

        // The grand total, or the single total when there are no sundries.
        mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(temp, 32), (byte) 2, TextAlignment.RIGHT_ALLIGN, true);

        //Display the GST summary per rate if any taxed item was collected.
        if (taxList.size() > 0) {
            // The per-rate summary uses the same columns as the 3-inch layout at width 8 or 9.
            mBTWrapper.WriteSeparatorToPrinter();
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST %", 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("CGST", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("SGST", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Cess", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Total GST", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

            mBTWrapper.WriteSeparatorToPrinter();
            for (EMobileItemTax tempTax : taxList) {
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                if (tempTax.CessRate > 0) {
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tempTax.CgstRate) + " + " + Double.toString(tempTax.CessRate), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                } else {
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tempTax.CgstRate), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                }

                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tempTax.CgstAmount), 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tempTax.SgstAmount), 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tempTax.CessAmount), 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tempTax.TotalGstAmount), 9), (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            }
        }

        // Display Total GST, Savings and Net Payable
        mBTWrapper.WriteSeparatorToPrinter();

        // Total GST, savings and net payable close the receipt.
        mBTWrapper.WriteStringToPrinter("Total GST      : " + Double.toString(totalGst), (byte) 2, TextAlignment.LEFT_ALLIGN, true);
        mBTWrapper.WriteStringToPrinter("Total Savings  : " + Double.toString(totalSavings), (byte) 2, TextAlignment.LEFT_ALLIGN, true);
        mBTWrapper.WriteStringToPrinter("Net Payable    : " + lblGrandTotal.getText().toString(), (byte) 2, TextAlignment.LEFT_ALLIGN, true);

        mBTWrapper.WriteSeparatorToPrinter();
        mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.print_footer_String), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
        // Four blank lines feed the paper out.
        mBTWrapper.InsertEmptyLines(4);
    }


    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        // The cast to the type parameter is unchecked, so the given Throwable is thrown as it is,
        // checked or not.
        throw (T) t;
    }

    /**
     * Second background task: reads the stored voucher by MID through SyncData, posts it to the
     * service base URL given as the first argument, and updates the screen from the result.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {
        ProgressDialog pdia;
        Context context;

        public HttpAsyncTaskForSyncing(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog cannot be cancelled, so the user waits for the post to finish.
            pdia = new ProgressDialog(context);
            pdia.setMessage("Syncing the data. Please wait...");
            pdia.setIndeterminate(false);
            pdia.setCancelable(false);
            pdia.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... strings) {
            SyncData syncDataBusiness = new SyncData(EditPurchaseQuotationVoucherActivity.this);
            EKeyValuePair kv = null;
            try {
                // The stored voucher, not voucherInfo, is what gets posted.
                EMobilePurchaseQuotationVoucher voucher = (EMobilePurchaseQuotationVoucher) syncDataBusiness.getVoucher(voucherInfo.MID);
                SyncPurchaseQuotationVoucherRequest request = new SyncPurchaseQuotationVoucherRequest();

                request.UserID = voucher.UserID;
                request.PurchaseQuotationVoucher = voucher;
                // The endpoint is the base URL plus /SyncPurchaseQuotationVoucher.
                boolean returnValue = sendDataToServer(strings[0] + "/SyncPurchaseQuotationVoucher", request);
                // The result pairs the MID text with the success flag.
                kv = new EKeyValuePair(String.valueOf(voucherInfo.MID), Boolean.valueOf(returnValue));
            } catch (Exception e) {
                // Any exception leaves kv null, which onPostExecute reports as could not perform.
                LogHelper.writeLog(e);
            } finally {
                // SyncData is destroyed in finally either way.
                syncDataBusiness.destroy();
            }
            return kv;
        }

        @Override
        protected void onPostExecute(EKeyValuePair aBoolean) {
            super.onPostExecute(aBoolean);
            if (pdia != null && pdia.isShowing()) {
                pdia.dismiss();
            }
            try {
                if (aBoolean == null) {
                    showMessageBox("Could not perform the operation.");
                } else {
                    // Success sets Status 2, locks the header and signature and rebuilds the
                    // options menu; failure sets Status 1.
                    if ((Boolean) aBoolean.Value) {
                        showMessageBox(String.format("Purchase Quotation \"MID-%s\" synced successfully.", aBoolean.Key));
                        voucherInfo.Status = 2;
                        enableDisableView(findViewById(R.id.header_tab), false);
                        enableDisableView(findViewById(R.id.signature_tab), false);
                        chkIgnoreSignature.setVisibility(View.GONE);
                        lblClearSignature.setVisibility(View.GONE);
                        svSignature.setEnabled(false);
                        invalidateOptionsMenu();
                    } else {
                        showMessageBox(String.format("Purchase Quotation \"MID-%s\" could not be synced.", aBoolean.Key));
                        voucherInfo.Status = 1;
                    }
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }


    // Tests the server connection, picks a data service, and starts syncing against it.
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        /**
         * First background task: finds a reachable data service and hands it to
         * HttpAsyncTaskForSyncing.
         */
        ProgressDialog myProgress;
        Context context;

        public HttpAsyncTask(Context context){
            this.context=context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgress = new ProgressDialog(this.context);
            myProgress.setMessage("Connecting to server. Please wait...");
            myProgress.setIndeterminate(false);
            myProgress.setCancelable(false);
            myProgress.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... p) {
            // The result Key holds the service base URL on success and an empty string on failure;
            // Value holds the HTTP result for reporting.
            EKeyValuePairEx result1=null;
            try{
                result1=new EKeyValuePairEx();
                TestConnectionRequest taskRequest = new TestConnectionRequest();
                taskRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                String jsonRequest = EditPurchaseQuotationVoucherActivity.this.serializeData(taskRequest);

                // Data service chosen with the true flag is tried first, at the timeout configured
                // for its Test endpoint.
                String prodWebService = Configuration.getDataService(EditPurchaseQuotationVoucherActivity.this, true);
                int timeout = Configuration.getTimeOut(this.context, prodWebService + "/Test");
                // The test post carries no auth header.
                HttpResult result2 = ServiceHelper.doHttpPost(this.context, timeout, new String[]{prodWebService + "/Test", null, jsonRequest});
                if (result2.Status == 0) {
                    try {
                        TestConnectionResponse taskResponse1 = EditPurchaseQuotationVoucherActivity.this.deserializeData(result2.Message, TestConnectionResponse.class);
                        if (taskResponse1 == null)
                            taskResponse1 = new TestConnectionResponse();
                        // A reply with the invalid-identifier or proxy-timeout code is treated as
                        // failure, with the result kept for onPostExecute.
                        if (taskResponse1.Code == Constants.INVALID_IDENTIFIER_CODE || taskResponse1.Code==Constants.PROXY_TIMEOUT_CODE) {
                            result1.Key="";
                            result1.Value=result2;
                        } else{
                            result1.Key=prodWebService;
                            result1.Value=result2;
                        }
                    } catch (JSONException ex1) {
                        result1.Key="";
                        result1.Value=null;
                    }
                } else {
                    // Fall back to the alternate data service
                    String testWebService = Configuration.getDataService(EditPurchaseQuotationVoucherActivity.this, false);
                    // The fallback service reuses the timeout computed for the first service.
                    HttpResult result3 = ServiceHelper.doHttpPost(this.context, timeout, new String[]{testWebService + "/Test", null, jsonRequest});
                    if (result3.Status == 0) {
                        TestConnectionResponse taskResponse1 = EditPurchaseQuotationVoucherActivity.this.deserializeData(result3.Message, TestConnectionResponse.class);
                        if (taskResponse1 == null)
                            taskResponse1 = new TestConnectionResponse();
                        if (taskResponse1.Code == Constants.INVALID_IDENTIFIER_CODE || taskResponse1.Code==Constants.PROXY_TIMEOUT_CODE) {
                            result1.Key="";
                            result1.Value=result3;
                        } else{
                            result1.Key=testWebService;
                            result1.Value=result3;
                        }
                    } else {
                        // Both posts failing gives the plain could-not-connect message.
                        result1.Key="";
                        result1.Value=null;
                    }
                }
            }
            catch(Exception e){
                // Any other exception also counts as no connection.
                result1.Key="";
                result1.Value=null;
            }
            return result1;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);
            if (myProgress != null && myProgress.isShowing()) {
                myProgress.dismiss();
            }
            try {
                // An empty Key means failure: a null Value shows a generic message, otherwise the
                // server's message is shown when its Status is false and its code is one of the
                // two checked.
                if(result.Key.isEmpty()) {
                    if(result.Value==null)
                        showMessageBox("Could not connect to server.");
                    else {
                        HttpResult result2=(HttpResult)result.Value;
                        TestConnectionResponse taskResponse1 = EditPurchaseQuotationVoucherActivity.this.deserializeData(result2.Message, TestConnectionResponse.class);
                        if (taskResponse1 == null)
                            taskResponse1 = new TestConnectionResponse();
                        if (!taskResponse1.Status && taskResponse1.Code == Constants.INVALID_IDENTIFIER_CODE)
                            throw new Exception(taskResponse1.Message);
                        else if (!taskResponse1.Status && taskResponse1.Code == Constants.PROXY_TIMEOUT_CODE)
                            throw new Exception(taskResponse1.Message);
                    }
                } else{
                    // A found service starts the sync task with its base URL as the first
                    // argument.
                    HttpAsyncTaskForSyncing taskForSyncing=new HttpAsyncTaskForSyncing(EditPurchaseQuotationVoucherActivity.this);
                    taskForSyncing.execute(new String[]{result.Key,null,null});
                }
            }catch(Exception ex){
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
