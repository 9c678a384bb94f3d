/*
 * Builds and saves a sale voucher on a screen with Header, Item and Sundries tabs. Header
 * drop-downs reload for each chosen company. Item lines come from an item popup into itemInfo, and
 * bill sundries come from a tax popup into taxInfo. The item-tax and parameter popups write their
 * results onto tags of item-popup views. Text watchers keep each popup's linked fields in step,
 * detaching the partner watcher while they write. Adding, editing or deleting an item line reruns
 * one refresh chain: item total, serial numbers, sundry recalculation, tax total, grand total.
 * Saving copies the header into voucherInfo, derives ledger entries into accInfo and hands
 * everything to bal.
 */
package activities;

import adapters.ParameterItemAdapter;
import adapters.SaleItemAdapter;
import adapters.SaleVoucherTaxAdapter;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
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
 * Screen for entering a sale voucher across tabs. Each listener logs any exception and shows its
 * message to the user instead of letting it escape the UI callback.
 *
 * Sale voucher line entry screen: quantity, price, discount percentage, discount amount and amount
 * are kept in step by the text watchers below, and each tax amount follows its rate.
 *
 * Screen for entering a sale voucher across three tabs (Header, Item, Sundries). bal lives for the
 * whole activity; the other data objects are created and destroyed around each single query.
 *
 * Activity for entering a sale voucher. The item, item-tax and parameter popups are built here,
 * and each popup writes its result back into the fields of the item popup.
 *
 * Sale voucher screen: item parameters, per-item GST detail, and voucher-level taxes (bill
 * sundries) entered through a popup and kept in taxInfo.
 */
public class AddSaleVoucherActivity extends ActivityBase implements
        TabHost.OnTabChangeListener {

	/**
	 * Host for the three screen tabs; onTabChanged reads its current index and copies the header
	 * into voucherInfo when the Item tab (index 1) opens.
	 */
	TabHost tabHost;
	RelativeLayout pnlSaleType, pnlGodown;
	/**
	 * The header drop-downs (company, series, party, sale type, godown) are bound once in
	 * onCreate. The item, unit, bill-sundry, account and parameter drop-downs point at views of
	 * the latest popup and are rebound every time that popup is inflated.
	 */
	DropDownListEx ddlCompany, ddlSeries, ddlParty, ddlSaleType, ddlGodown,
			ddlItemGroup, ddlItem, ddlUnit, ddlBillSundry, ddlBillSundryPartyAccount,
			ddlBillSundrySaleAccount, ddlParameter1, ddlParameter2, ddlParameter3;
	TextView lblOutstanding, lblStock;
	DateTimePickerEx dtpDate;
    EditTextEx txtNumber;
	/**
	 * txtNarration comes from the header tab. The others belong to the item, item-tax, bill-sundry
	 * and parameter popups and are reassigned whenever the matching popup is built, so they always
	 * refer to the newest popup's views.
	 */
	EditText txtQuantity, txtPrice, txtMRP, txtDescription1, txtDiscountValue,
			txtAmount, txtDiscountAmount, txtCGSTRate, txtCGSTAmount, txtSGSTRate,
            txtSGSTAmount, txtIGSTRate, txtIGSTAmount, txtAmountWithTax, txtNarration,
            txtCessRate, txtCessAmount, txtParameter1, txtParameter2, txtParameter3,
            txtParameterQuantity, txtTaxAmount, txtTaxNarration, txtTaxPercent;
    TextView txtEffectivePrice;
	ImageView btnAdd, btnOK, btnAddParameter, btnAddTax;
    TextView lblDiscountValue, lblDiscountAmount, lblEffectivePrice, lblCount,
            lblItemMRP, lblCGSTRate, lblCGSTAmount, lblSGSTRate, lblSGSTAmount,
            lblIGSTRate, lblIGSTAmount, lblAmountWithTax, lblBillSundryParty,
            lblBillSundrySaleAccount, lblCessRate, lblCessAmount,
            lblGrandTotal, lblMRP, lblParameter, lblParameter1, lblParameter2,
            lblParameter3, lblTaxDetail, lblTaxPercent, itemTotal, taxTotal;
    /**
     * Lists on the Item and Sundries tabs; each refresh gives them a new adapter over itemInfo or
     * taxInfo.
     */
    ListViewEx lstItems, lstTaxes;
    ListView lstParameters;
    /**
     * Current adapters for the item, parameter and sundry lists; row deletes go through them, and
     * populateItemList, preserveParameter and populateTaxList replace them after entries are
     * added.
     */
    SaleItemAdapter adapter;
    ParameterItemAdapter parameterAdapter;
    SaleVoucherTaxAdapter taxAdapter;
    /**
     * Checked positions captured from an adapter when a contextual delete action runs.
     */
    SparseBooleanArray selected;
	double salePrice;
	/**
	 * Voucher being built; initializeVoucher replaces it, together with the item, sundry and
	 * account lists, whenever the company changes.
	 */
	EMobileSalesVoucher voucherInfo;
    /**
     * Item lines in entry order; the adjust methods keep each SerialNo equal to list position plus
     * one.
     */
    List<EMobileItem> itemInfo;
    /**
     * Result of the latest item-tax popup, written by preserveItemTax and stored on lblTaxDetail's
     * tag when that popup's OK is pressed.
     */
    EMobileItemTax itemTaxDetail;
    /**
     * Working copy of the parameter rows while the parameter popup is open; its OK copies the rows
     * back onto lblParameter's tag, so Cancel leaves the tag's list untouched.
     */
    List<EMobileItemParameter> parameterList;
	/**
	 * Bill sundries in entry order; order matters because the previous-sundry basis and
	 * getTaxableAmount both walk the list front to back.
	 */
	List<EMobileVoucherTax> taxInfo;
    /**
     * Ledger entries, rebuilt from scratch by AddAccountsInfo at save time.
     */
    List<EMobileAccount> accInfo;
    /**
     * Created once in loadData and released in onDestroy; used for sundry names and for the final
     * save.
     */
    MobileSaleVoucher bal;
    /**
     * Copied from the selected company and passed to every roundOffDecimals call on this screen;
     * it starts at 0 and keeps its last value when the company is cleared.
     */
    int amountDecimals;
    boolean IsSyncedOnline = false;

    /**
     * Opens the item popup for a new line; editItem opens the same popup and fills it afterwards.
     */
    View.OnClickListener btnAddClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                AddSaleVoucherActivity.this.openItemPopup();
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                AddSaleVoucherActivity.this.showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Reloads every header list for the chosen company and resets the voucher. When no company is
     * selected, each loader is called with 0 in place of the company SID.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            try {
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

				if (company != null) {
					// Each loader receives the user id first and the company SID second, whatever
					// its parameter names say. preserveHeader stores the remembered series, sale
					// type and godown under that same SID, so they read back per company.
					loadSeries(cache.getUserId(), company.SID);
					loadDate(cache.getUserId(), company.SID);
					loadNumber(cache.getUserId(), company.SID);
					loadParties(cache.getUserId(), company.SID);
					loadSaleTypes(cache.getUserId(), company.SID);
					loadGodowns(cache.getUserId(), company.SID);

					// TaxApplicable and MultiGodown decide whether the sale-type and godown panels
					// show. validateVoucher and preserveHeader test the same flags, so a hidden
					// panel is neither required nor saved.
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

				// Clearing the narration and calling initializeVoucher means no item or sundry
				// entered under the previous company survives into the new voucher.
				txtNarration.setText("");
				initializeVoucher();
            } catch (Exception e) {
                // LOG EXCEPTION.
                LogHelper.writeLog(e);

                // DISPLAY MESSAGE TO USER.
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Shows the party's ledger balance, but only to users who hold the show-outstanding
     * permission; otherwise the label is blanked.
     */
    AdapterView.OnItemClickListener ddlPartyClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            try {
				EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();

				if (party != null) {
					if (userPermissions.hasShowPartyOutstandingPermission(
							cache.getUserId())) {
						// DISPLAY LEDGER BALANCE.
						EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany
								.getSelectedItem();

						// A negative PD1 is shown as a positive Dr. amount and anything else as
						// Cr. For example, PD1 of -250 displays 250 (formatted by
						// roundOffDecimals) followed by Dr., and 0 shows as Cr.
						if (party.PD1 < 0) {
							lblOutstanding.setText(Utility.roundOffDecimals(
									company.CountryCode, amountDecimals, party.PD1 * -1) + " Dr.");
						} else {
							lblOutstanding.setText(Utility.roundOffDecimals(
									company.CountryCode, amountDecimals, party.PD1) + " Cr.");
						}
					} else {
						lblOutstanding.setText("");
					}
				} else {
					lblOutstanding.setText("");
				}
            } catch (Exception e) {
                // LOG EXCEPTION.
                LogHelper.writeLog(e);

                // DISPLAY MESSAGE TO USER.
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Picking a group refilters the item list; loadItems reads ddlItemGroup itself, so only the
     * user id and company SID are passed.
     */
    AdapterView.OnItemClickListener ddlItemGroupClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            try {
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

				if (company != null) {
					loadItems(cache.getUserId(), company.SID);
				} else {
					loadItems(cache.getUserId(), 0);
				}
            } catch (Exception e) {
                // LOG EXCEPTION.
                LogHelper.writeLog(e);

                // DISPLAY MESSAGE TO USER.
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Prepares the item popup for the chosen item. It loads the item's units, shows stock, locks
     * the price fields by permission, and reveals the parameter, discount and MRP controls that
     * the item and series allow.
     */
    AdapterView.OnItemClickListener ddlItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            try {
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				EMobileMasterFull selectedItem = (EMobileMasterFull) ddlItem.getSelectedItem();
				EMobileMasterFull selectedSeries = (EMobileMasterFull) ddlSeries.getSelectedItem();
				long companyId = 0;
				EMobileVoucherConfiguration config;

				// companyId stays 0 without a company, and that 0 is what the unit and series
				// lookups below receive.
				if (company != null) {
					companyId = company.SID;
				}

				if (company != null && selectedItem != null) {
					// Arguments follow loadUnits' order: user id, company SID, item code, then the
					// company's PackagingUnit flag as includeAll.
					loadUnits(cache.getUserId(), companyId, selectedItem.Code, company.PackagingUnit);

					// Users allowed to see stock get the PD1 figure itself; others see In Stock
					// only when PD1 is above zero, so zero or negative reads Out of Stock.
					if (userPermissions.hasShowStockQuantityPermission(cache.getUserId())) {
						lblStock.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
								selectedItem.PD1));
					} else if (selectedItem.PD1 > 0) {
						lblStock.setText("In Stock");
					} else {
						lblStock.setText("Out of Stock");
					}

					// With the stop-price-editing permission, the price, effective price and
					// amount fields are disabled, so only quantity and the discount fields can
					// still move the amount through their watchers.
					if (userPermissions.hasStopPriceEditingPermission(cache.getUserId())) {
						txtPrice.setEnabled(false);
						txtEffectivePrice.setEnabled(false);
						txtAmount.setEnabled(false);
					} else {
						txtPrice.setEnabled(true);
						txtEffectivePrice.setEnabled(true);
						txtAmount.setEnabled(true);
					}

					// The Parameters link needs both parameters defined for the item's Group and
					// the item's own B25 flag.
					if (isParameterExists(cache.getUserId(), company.SID, selectedItem.Group) && selectedItem.B25) {
						lblParameter.setVisibility(View.VISIBLE);
					} else {
						lblParameter.setVisibility(View.GONE);
					}
				} else {
					// When company or item is missing, the unit list is reloaded with item code 0
					// and the stock label and parameter link are cleared.
					loadUnits(cache.getUserId(), companyId, 0, company.PackagingUnit);

					lblStock.setText("");
					lblParameter.setVisibility(View.GONE);
				}

				// The series configuration is fetched only when a series is chosen; config is null
				// otherwise, and the block below reads it only under that same condition.
				config = selectedSeries != null ? new MobileVoucherConfiguration(getBaseContext())
						.getSeriesConfiguration(cache.getUserId(), companyId, selectedSeries.Code) : null;

				//region SHOW/HIDE DEPENDING ON SERIES CONFIGURATION
				if (company != null && selectedSeries != null) {
					// SHOW/HIDE DISCOUNT VALUE & AMOUNT.
					if (config.B3) {
						// Series flag B3 reveals the discount percentage, discount amount and
						// effective price fields. These controls are only ever made visible in
						// this listener; nothing here hides them again for a later series.
						lblDiscountValue.setVisibility(View.VISIBLE);
						txtDiscountValue.setVisibility(View.VISIBLE);
						lblDiscountAmount.setVisibility(View.VISIBLE);
						txtDiscountAmount.setVisibility(View.VISIBLE);
						lblEffectivePrice.setVisibility(View.VISIBLE);
						txtEffectivePrice.setVisibility(View.VISIBLE);
					}

					// SHOW/HIDE MRP.
					if (config.B61) {
						// Series flag B61 shows the MRP field and pre-fills it from the item's D2;
						// preserveItem also falls back to D2 when MRP is left at 0.
						lblMRP.setVisibility(View.VISIBLE);
						txtMRP.setVisibility(View.VISIBLE);

						if (selectedItem != null) {
							txtMRP.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
									selectedItem.D2));
						}
					}
                }
				//endregion
            } catch (Exception e) {
                // LOG EXCEPTION.
                LogHelper.writeLog(e);

                // DISPLAY MESSAGE TO USER.
                showMessageBox(e.getMessage());
            }
        }
    };

	/**
	 * Defaults the price from the item master according to the unit row picked. Row 0 is the
	 * placeholder; rows 1 and 2 are the first two rows from listUnits. Later rows get a price only
	 * in the final branch.
	 */
	AdapterView.OnItemClickListener ddlUnitClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			try {
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				EMobileMasterFull selectedItem = (EMobileMasterFull) ddlItem.getSelectedItem();
				EMobileMasterFull selectedUnit = (EMobileMasterFull) ddlUnit.getSelectedItem();

				// Any missing selection clears the price and MRP label instead of defaulting.
				if (company == null || selectedItem == null || selectedUnit == null) {
					txtPrice.setText("");
					lblItemMRP.setText("");
				} else {
					if (position == 0) {
						txtPrice.setText("");
						lblItemMRP.setText("");
					} else if (position == 1) {
						// Rows 1 and 2 are left untouched for users with the stop-price-defaulting
						// permission, so a typed price survives a unit change.
						if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
							// For a company Version other than 16 or 17, row 1 costs D3 times D1
							// when B20 is set, else D3. For example, D3 10 and D1 12 give 120 with
							// B20 and 10 without. Versions 16 and 17 use I7 and D21 instead.
							if (!"16".equals(company.Version) && !"17".equals(company.Version)) {
								if (selectedItem.B20) {
									txtPrice.setText(String.valueOf(selectedItem.D3 * selectedItem.D1));
								} else {
									txtPrice.setText(String.valueOf(selectedItem.D3));
								}
							} else if (selectedItem.I7 == 1) {
								txtPrice.setText(String.valueOf(selectedItem.D21 * selectedItem.D1));
							} else {
								txtPrice.setText(String.valueOf(selectedItem.D3));
							}
						}
					} else if (position == 2) {
						if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
							// Row 2 mirrors row 1. Without B20 the price is D3 divided by D1 (10
							// and 12 give about 0.833), and with B20 it is D3 unchanged. Versions
							// 16 and 17 divide D3 by D1 only when I7 is 0, else use D21.
							if (!"16".equals(company.Version) && !"17".equals(company.Version)) {
								if (!selectedItem.B20) {
									txtPrice.setText(String.valueOf(selectedItem.D3 / selectedItem.D1));
								} else {
									txtPrice.setText(String.valueOf(selectedItem.D3));
								}
							} else if (selectedItem.I7 == 0) {
								txtPrice.setText(String.valueOf(selectedItem.D3 / selectedItem.D1));
							} else {
								txtPrice.setText(String.valueOf(selectedItem.D21));
							}
						}
					} else if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId()) &&
							("16".equals(company.Version) || "17".equals(company.Version)) && company.PackagingUnit) {
						// Rows past 2 are priced from D25, rounded, only for Version 16 or 17
						// companies with packaging units and only without the
						// stop-price-defaulting permission.
						txtPrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
								selectedItem.D25));
					}

					// Writing txtPrice above has already run the price watcher, which recomputed
					// the amount from quantity. salePrice keeps the parsed default, and the
					// effective price starts equal to the list price until a discount changes it.
					salePrice = Utility.parseDouble(txtPrice.getText().toString());

					txtEffectivePrice.setText(txtPrice.getText().toString());

					// DISPLAY ITEM MRP.
					if (userPermissions.hasShowItemMRPPermission(cache.getUserId())) {
						// Item MRP is shown only with the show-MRP permission; the label is
						// cleared only in the missing-selection and placeholder cases above.
						lblItemMRP.setText(String.valueOf(selectedItem.D2));
					}
				}
			} catch (Exception e) {
				// LOG EXCEPTION.
				LogHelper.writeLog(e);

				// DISPLAY MESSAGE TO USER.
				showMessageBox(e.getMessage());
			}
		}
	};

    /**
     * Sundries are accepted only once at least one item line exists, since most bill-sundry bases
     * are computed from itemInfo.
     */
    View.OnClickListener btnAddTaxClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            try {
                if (itemInfo.size() > 0) {
                    openTaxPopup();
                } else {
                    showMessageBox("Item is required.");
                }
            } catch (Exception e) {
                // LOG EXCEPTION.
                LogHelper.writeLog(e);

                // DISPLAY MESSAGE TO USER.
                showMessageBox(e.getMessage());
            }
        }
    };


    /**
     * Recomputes the line amount when quantity changes. The amount watcher is detached while this
     * runs, so writing txtAmount does not feed back into txtPrice.
     */
    TextWatcher txtQuantityTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String price = txtPrice.getText().toString();
                // A non-numeric quantity sets the amount to 0.00; a non-numeric price leaves every
                // field as it is.
                if (Utility.isNumber(s)) {
                    if (Utility.isNumber(price)) {
                        double quantity = Utility.parseDouble(s), priceValue = Utility.parseDouble(price);
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        double amount = priceValue * quantity;

                        // The discount percentage is applied when a discount amount is present.
                        // Price 50, discount 10 and quantity 4 give a discount of (50 × 10 / 100)
                        // × 4 = 20 and an amount of 200 − 20 = 180.
                        if (!txtDiscountAmount.getText().toString().isEmpty()) {
                            double discountAmount = ((priceValue * Double.parseDouble(txtDiscountValue.getText().toString())) / 100) * quantity;
                            txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountAmount));
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount - discountAmount));
                        } else {
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                        }

                        // txtAmountWithTax is reset to the plain amount, so the item tax added by
                        // the tax-detail popup is no longer in it until that popup's OK is pressed
                        // again.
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
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Recomputes discount amount, amount and effective price when the list price changes, with the
     * amount watcher detached for the same reason as in the quantity watcher.
     */
    TextWatcher txtPriceTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

            try {
                String quantity = txtQuantity.getText().toString(), price = s.toString();
                if (Utility.isNumber(s)) {
                    if (Utility.isNumber(quantity)) {
                        double quantityValue = 0, discountValue = Utility.parseDouble(txtDiscountAmount.getText().toString());

                        if (Utility.isNumber(quantity))
                            quantityValue = Utility.parseDouble(quantity);

                        double priceValue = Utility.parseDouble(price);
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        double amount = priceValue * quantityValue;

                        // Here the test is on the discount percentage field itself. The discount
                        // is per unit times quantity: price 50 at 10 percent with quantity 4 gives
                        // discount 20, amount 180 and effective price 180 / 4 = 45.
                        if (!txtDiscountValue.getText().toString().isEmpty()) {
                            double discountAmount = ((priceValue * Double.parseDouble(txtDiscountValue.getText().toString())) / 100) * quantityValue;
                            amount -= discountAmount;
                            txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountAmount));
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                        } else {
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                        }

                        // Effective price is the discounted amount spread back over the quantity,
                        // so it always equals price minus the per-unit discount.
                        txtEffectivePrice.setText(String.valueOf(amount / quantityValue));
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
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Works backwards from a typed amount. It detaches the price watcher so the derived price does
     * not recompute the amount, then sets price and effective price.
     */
    TextWatcher txtAmountTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                txtPrice.removeTextChangedListener(txtPriceTextChangedListener);

                String amountValue = txtAmount.getText().toString(), quantity = txtQuantity.getText().toString();

                double quantityValue = 0, discountValue = Utility.parseDouble(txtDiscountAmount.getText().toString());
                double amount = Utility.parseDouble(amountValue);

                if (Utility.isNumber(quantity)) {
                    quantityValue = Utility.parseDouble(quantity);
                }

                // Price is derived back from the amount including the discount
                if (quantityValue != 0) {
                    // Amount 180, discount amount 20 and quantity 4 give price (20 + 180) / 4 = 50
                    // and effective price 180 / 4 = 45. A zero or non-numeric quantity leaves both
                    // fields untouched.
                    txtPrice.setText(String.valueOf((discountValue + amount) / quantityValue));
                    txtEffectivePrice.setText(String.valueOf(amount / quantityValue));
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
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Turns a discount percentage into discount amount, effective price and amount. The
     * discount-amount and amount watchers are detached so their reverse calculations do not run on
     * these writes.
     */
    TextWatcher txtDiscountValueTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

            try {
                String priceValue = txtPrice.getText().toString();

                // Nothing is recalculated while the price is empty, but both detached watchers are
                // still reattached below.
                if (!priceValue.isEmpty()) {
                    double amount, discount = 0.0;
                    try {
                        amount = Utility.parseDouble(priceValue);

                        if (txtDiscountValue.getText().toString() != "0.0") {
                            // Per-unit discount is price / 100 × percentage. Price 50 at 10 gives
                            // 5 off and an effective price of 45.
                            discount = (amount / 100) * Utility.parseDouble(txtDiscountValue.getText().toString());
                            amount -= discount;
                        }
                    } catch (Exception e) {
                        // A parse failure in this block zeroes the effective price rather than
                        // aborting the whole update.
                        e.printStackTrace();
                        amount = 0.0;
                    }

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    // Discount amount and amount are both per-unit values multiplied by quantity.
                    // With quantity 4 the example gives discount amount 20 and amount 180, so the
                    // two fields always add back to price × quantity.
                    txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discount * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount * Utility.parseDouble(txtQuantity.getText().toString())));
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
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Reverse of the percentage watcher: it derives the percentage from a total discount amount,
     * with the percentage and amount watchers detached.
     */
    TextWatcher txtDiscountAmountTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

            try {
                String priceValue = txtPrice.getText().toString();

                if (!priceValue.isEmpty()) {
                    double amount, discount = 0.0;
                    try {
                        amount = Utility.parseDouble(priceValue);

                        if (txtDiscountAmount.getText().toString() != "0.0") {
                            // Discount amount 20 over quantity 4 is 5 per unit. At price 50 that
                            // is 5 × 100 / 50 = 10 percent, effective price 45 and amount 45 × 4 =
                            // 180.
                            double discountPerUnit = Utility.parseDouble(txtDiscountAmount.getText().toString()) / Utility.parseDouble(txtQuantity.getText().toString());
                            discount = (discountPerUnit * 100) / amount;
                            amount -= discountPerUnit;
                        }
                    } catch (Exception e) {
                        // As in the percentage watcher, a parse failure zeroes the effective price
                        // and amount but still writes the fields.
                        e.printStackTrace();
                        amount = 0.0;
                    }

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtDiscountValue.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discount));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount * Utility.parseDouble(txtQuantity.getText().toString())));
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
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Opens the parameter popup over a fresh copy of the rows already stored on lblParameter's
     * tag, creating an empty list tag on first use.
     */
    View.OnClickListener lblParameterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (lblParameter.getTag() == null) {
                    lblParameter.setTag(new ArrayList<EMobileItemParameter>());
                }

                parameterList = new ArrayList<EMobileItemParameter>();
                parameterList.addAll((List<EMobileItemParameter>) lblParameter.getTag());

                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull master = (EMobileMasterFull) ddlItem.getSelectedItem();

                // Parameter definitions are looked up by company SID and the item's Group, the
                // same key isParameterExists used when deciding to show this link.
                List paramList = loadParameters(cache.getUserId(), company.SID, master.Group);
                openParameterPopup(paramList);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Opens the item-tax popup, creating an empty EMobileItemTax tag the first time; itemTaxDetail
     * is then pointed at the tag object.
     */
    View.OnClickListener lblTaxDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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
     * Each rate watcher turns its rate into an amount on the current line amount. Amount 1000 at
     * SGST 9 gives 90, and an empty rate gives 0.00.
     */
    TextWatcher txtSGSTRateTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty()) {
                    txtSGSTAmount.setText("0.00");
                } else {
                    // txtAmount belongs to the item popup, which lies under this popup whenever
                    // the tax-detail link can be tapped.
                    double sgstAmount = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtSGSTRate.getText().toString()) / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtSGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, sgstAmount));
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
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Same calculation as the SGST watcher: txtAmount × CGST rate / 100, rounded for the company.
     */
    TextWatcher txtCGSTRateTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty()) {
                    txtCGSTAmount.setText("0.00");
                } else {
                    double cgstAmount = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtCGSTRate.getText().toString()) / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, cgstAmount));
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
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Same calculation for cess: txtAmount × cess rate / 100; an empty rate gives 0.00.
     */
    TextWatcher txtCessRateTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty()) {
                    txtCessAmount.setText("0.00");
                } else {
                    double cessAmount = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtCessRate.getText().toString()) / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCessAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, cessAmount));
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
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Same calculation for IGST, which the item-tax popup shows instead of SGST and CGST when the
     * sale type's I1 is not 0.
     */
    TextWatcher txtIGSTRateTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty()) {
                    txtIGSTAmount.setText("0.00");
                } else {
                    double igstAmount = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtIGSTRate.getText().toString()) / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtIGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, igstAmount));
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
        public void afterTextChanged(Editable s) {
        }
    };

	// Voucher

	// Tax

	@Override
	public void onDestroy() {
		// super.onDestroy runs first, then the MobileSaleVoucher held in bal is released; an
		// exception from either is logged and shown.
		try {

			super.onDestroy();

			if (bal != null) {
				bal.destroy();
			}

		} catch (Exception ex) {
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());

		}
	}

	/**
	 * Configures the tax popup for the picked bill sundry: which account drop-downs show, whether
	 * the percentage is editable, and its default percentage or amount.
	 */
	AdapterView.OnItemClickListener ddlBillSundryClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

				EMobileMasterFull billsundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

				if (company != null) {
					if (billsundry != null) {
						// B11 without B9 shows the sale-account list, and B12 without B9 shows the
						// party-account list. Both call loadBillSundryParty, which fills both
						// drop-downs from one non-party account list.
						if (!billsundry.B9 && billsundry.B11) {

							ddlBillSundrySaleAccount.setVisibility(View.VISIBLE);
							lblBillSundrySaleAccount.setVisibility(View.VISIBLE);

							loadBillSundryParty(cache.getUserId(), company.SID);

						} else {
							ddlBillSundrySaleAccount.setVisibility(View.GONE);
							lblBillSundrySaleAccount.setVisibility(View.GONE);

						}

						if (!billsundry.B9 && billsundry.B12) {
							ddlBillSundryPartyAccount.setVisibility(View.VISIBLE);
							lblBillSundryParty.setVisibility(View.VISIBLE);

							loadBillSundryParty(cache.getUserId(), company.SID);

						} else {
							ddlBillSundryPartyAccount.setVisibility(View.GONE);
							lblBillSundryParty.setVisibility(View.GONE);
						}

						// Default rates are filled only for tax-applicable companies with a sale
						// type chosen; non-tax companies get both fields zeroed.
						if (company.TaxApplicable) {
							EMobileMasterFull saletype = (EMobileMasterFull) ddlSaleType.getSelectedItem();

							if (saletype != null) {
								// For I2 0 the percentage is locked at 0.0 and the amount comes
								// from D2. Writing the percentage fires the percentage watcher and
								// writing the amount fires the amount watcher, but neither has a
								// branch for I2 0, so D2 stands.
								if (billsundry.I2 == 0) { // Fixed Amount

									txtTaxPercent.setText("0.0");
									txtTaxPercent.setEnabled(false);

									txtTaxAmount.setText(
											Utility.roundOffDecimals(company.CountryCode, amountDecimals, billsundry.D2));

								} else {
									txtTaxPercent.setEnabled(true);

									// A positive D2 is the starting percentage. The I5 checks
									// below run after it, so a sale-type rate overrides D2: D4 for
									// I5 51, D1 for I5 52, 53 or 1. Each write also runs the
									// percentage watcher, which recomputes the amount.
									if (billsundry.D2 > 0) {
										txtTaxPercent.setText(
												Utility.roundOffDecimals(company.CountryCode, amountDecimals, billsundry.D2));
									}

									if (billsundry.I5 == 51) // Sale Type
									{
										txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, saletype.D4));
									}

									if (billsundry.I5 == 52 || billsundry.I5 == 53 || billsundry.I5 == 1)
									{
										txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, saletype.D1));
									}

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
	 * Computes the sundry amount from the percentage: first a base from the bill sundry's I3
	 * setting, then base / 100 × percentage. The amount watcher is detached meanwhile so it does
	 * not turn the result back into a percentage.
	 */
	TextWatcher txtTaxPercentTextChangedListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {

				txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

				EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

				// Nothing is computed while the item total label is empty, and an empty percentage
				// gives an amount of 0.00.
				String totalAmount = itemTotal.getText().toString();

				if (s.toString().isEmpty()) {

					txtTaxAmount.setText("0.00");

				} else if (!totalAmount.isEmpty()) {

					double txtTotal = Utility.parseDouble(totalAmount), taxAmount = 0;

					if (billSundry != null) {
						// Bases for I2 1: I3 1 sums MRP × quantity over items, 0 sums price ×
						// quantity, 2 and 8 use the item total label, 6 uses getTaxableAmount, and
						// 4 uses the last sundry already in taxInfo. A nonzero D1 takes that
						// percentage of the base.
						if (billSundry.I2 == 1) {

							switch (billSundry.I3) {
							case 1:
								for (EMobileItem eItem : itemInfo) {
									taxAmount += (billSundry.D1 == 0 ? eItem.MRPPrice * eItem.Quantity
											: ((eItem.Quantity * eItem.MRPPrice) / 100) * billSundry.D1);
								}
								break;
							case 0:
								for (EMobileItem eItem : itemInfo) {
									taxAmount += (billSundry.D1 == 0 ? eItem.Price * eItem.Quantity
											: ((eItem.Quantity * eItem.Price) / 100) * billSundry.D1);
								}
								break;
							case 2:
								taxAmount = (billSundry.D1 == 0 ? txtTotal : (txtTotal / 100) * billSundry.D1);
								break;
							case 6:
								txtTotal = getTaxableAmount();
								taxAmount = (billSundry.D1 == 0 ? txtTotal : (txtTotal / 100) * billSundry.D1);
								break;
							case 8:
								taxAmount = (billSundry.D1 == 0 ? txtTotal : (txtTotal / 100) * billSundry.D1);
								break;
							case 4: // Bill Sundry
								if (taxInfo.size() > 0) {
									EMobileVoucherTax eBillSundry = taxInfo.get(taxInfo.size() - 1);
									taxAmount = (billSundry.D1 == 0 ? eBillSundry.Amount : (eBillSundry.Amount / 100) * billSundry.D1);
								}
								break;
							}

							double taxPercent = Utility.parseDouble(txtTaxPercent.getText().toString());

							// Item total 1000 with I3 2, D1 0 and percentage 5 gives 1000 / 100 ×
							// 5 = 50. With D1 50 the base halves to 500 and the amount is 25.
							txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, (taxAmount / 100) * taxPercent));

						} else if (billSundry.I2 == 2) { // Quantity Basis

							// For I2 2 the amount is total quantity times the entered figure, so
							// 10 units at 2 gives 20. I2 3 does the same with the AltQuantity
							// total.
							double quantity = 0;

							for (EMobileItem eItem : itemInfo) {
								quantity += eItem.Quantity;
							}

							double taxPercent = Utility.parseDouble(txtTaxPercent.getText().toString());

							txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, (quantity * taxPercent)));

						} else if (billSundry.I2 == 3) {

							double altQuantity = 0;

							for (EMobileItem eItem : itemInfo) {
								altQuantity += eItem.AltQuantity;
							}

							double taxPercent = Utility.parseDouble(txtTaxPercent.getText().toString());

							txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, (altQuantity * taxPercent)));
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
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Reverse of the percentage watcher: it rebuilds the same base from I3 and sets percentage =
	 * amount × 100 / base, with the percentage watcher detached.
	 */
	TextWatcher txtTaxAmountTextChangedListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);

				EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

				String totalAmount = itemTotal.getText().toString();
				if (s.toString().isEmpty()) {
					txtTaxPercent.setText("0.00");
				} else if (!totalAmount.isEmpty()) {
					double txtTotal = Utility.parseDouble(totalAmount), taxAmount = 0;
					if (billSundry != null) {
						if (billSundry.I2 == 1) {
							switch (billSundry.I3) {
							case 0:
								for (EMobileItem eItem : itemInfo) {
									taxAmount += (billSundry.D1 == 0 ? eItem.Price * eItem.Quantity
											: ((eItem.Quantity * eItem.Price) / 100) * billSundry.D1);
								}
								break;
							case 1:
								for (EMobileItem eItem : itemInfo) {
									taxAmount += (billSundry.D1 == 0 ? eItem.MRPPrice * eItem.Quantity
											: ((eItem.Quantity * eItem.MRPPrice) / 100) * billSundry.D1);
								}
								break;
							case 2:
								taxAmount = (billSundry.D1 == 0 ? txtTotal : (txtTotal / 100) * billSundry.D1);
								break;
							case 4: // Bill Sundry
								if (taxInfo.size() > 0) {
									EMobileVoucherTax eBillSundry = taxInfo.get(taxInfo.size() - 1);
									taxAmount = (billSundry.D1 == 0 ? eBillSundry.Amount : (eBillSundry.Amount / 100) * billSundry.D1);
								}
								break;
							case 6:
								txtTotal = getTaxableAmount();
								taxAmount = (billSundry.D1 == 0 ? txtTotal : (txtTotal / 100) * billSundry.D1);
								break;
							case 8:
								taxAmount = (billSundry.D1 == 0 ? txtTotal : (txtTotal / 100) * billSundry.D1);
								break;
							}
							double taxAmt = Utility.parseDouble(txtTaxAmount.getText().toString());

							// An amount of 50 on a base of 1000 gives 50 × 100 / 1000 = 5 percent.
							taxAmount = (taxAmt * 100) / (taxAmount);
							txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));

						} else if (billSundry.I2 == 2) { // Quantity Basis
							double quantity = 0;
							for (EMobileItem eItem : itemInfo) {
								quantity += eItem.Quantity;
							}
							double taxAmt = Utility.parseDouble(txtTaxAmount.getText().toString());
							// Quantity basis divides back: an amount of 20 over 10 units gives 2
							// per unit. I2 3 divides by the AltQuantity total instead.
							taxAmt = taxAmt / quantity;
							txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmt));

						} else if (billSundry.I2 == 3) {
							double altQuantity = 0;

							for (EMobileItem eItem : itemInfo) {
								altQuantity += eItem.AltQuantity;
							}

							double taxAmt = Utility.parseDouble(txtTaxAmount.getText().toString());
							taxAmt = taxAmt / altQuantity;
							txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmt));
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
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void onBackPressed() {
		// A second BACK within BACK_PRESS_DELAY milliseconds of the previous press closes the
		// screen; otherwise a toast asks for another press. The timestamp is updated on every
		// press.
		if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
			super.close();
		} else {
			showMessageToast("Press BACK again to exit", false);
		}

		backPressed = System.currentTimeMillis();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The voucher action menu supplies the save item that onOptionsItemSelected handles.
		getMenuInflater().inflate(R.menu.voucher_action_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			int id = item.getItemId();

			// Saving validates first, then may append a round-off sundry that brings the grand
			// total to a whole number, recomputes the grand total and saves.
			if (id == R.id.save_menu) {
				// A save refused by validation must not leave a round-off sundry behind.
				if (!validateVoucher()) return true;
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				EMobileVoucherTax eTax = new EMobileVoucherTax();
				EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();

				// This local bal shadows the field of the same name; getSundryName below still
				// reads the activity-wide field.
				MobileVoucherConfiguration bal = new MobileVoucherConfiguration(this);
				EMobileVoucherConfiguration eSeries = bal.getSeriesConfiguration(cache.getUserId(), company.SID, series.Code);

				// B63 turns on round-off, and I20 picks its direction. 1 always rounds up with
				// sundry L12 at TaxNature 1; 2 always rounds down with sundry L11 at TaxNature 0;
				// 3 rounds to the nearer whole. adjustGrandTotal adds nature 1 and subtracts the
				// rest.
				if (eSeries.B63) {

					// Part [1] holds the digits after the decimal point of the displayed grand
					// total; a whole total has none.
					String[] roundAmount = lblGrandTotal.getText().toString().split("\\.");

					// A grand total shown as 1234.56 splits into 1234 and 56, so the fraction is
					// 0.56. With no decimal point, or a zero fraction, no sundry is added.
					if (roundAmount.length > 1 && Utility.parseDouble("0." + roundAmount[1]) != 0) {
						if (eSeries.I20 == 1) {
							eTax.SerialNo = taxInfo.size() + 1;
							eTax.Code = eSeries.L12;
							eTax.BillSundryName = getSundryName((int) eSeries.L12);
							eTax.TaxNature = 1;
							// Rounding up adds 1 − 0.56 = 0.44, so the grand total becomes 1235.
							eTax.Amount = 1 - Utility.parseDouble("0." + roundAmount[1]);

						} else if (eSeries.I20 == 2) {
							eTax.SerialNo = taxInfo.size() + 1;
							eTax.Code = eSeries.L11;
							eTax.TaxNature = 0;
							eTax.BillSundryName = getSundryName((int) eSeries.L11);
							// Rounding down deducts the fraction itself, 0.56, so the grand total
							// becomes 1234.
							eTax.Amount = Utility.parseDouble("0." + roundAmount[1]);

						} else if (eSeries.I20 == 3) {
							// The threshold is .5 followed by zeros. For amountDecimals 2, the
							// string "2" has length 1 and the loop appends two zeros, giving .500
							// = 0.5. A fraction of 0.56 then rounds up by 0.44; 0.49 rounds down
							// by 0.49.
							int decimals = String.valueOf(amountDecimals).length();
							StringBuilder str = new StringBuilder();

							for (int i = 0; i <= decimals; i++) {
								str.append(0);
							}

							double fivePaisa = Utility.parseDouble(".5" + str);

							if (Utility.parseDouble("." + roundAmount[1]) >= fivePaisa) {
								eTax.SerialNo = taxInfo.size() + 1;
								eTax.Code = eSeries.L12;
								eTax.TaxNature = 1;
								eTax.BillSundryName = getSundryName((int) eSeries.L12);
								eTax.Amount = 1 - Utility.parseDouble("0." + roundAmount[1]);
							} else {
								eTax.SerialNo = taxInfo.size() + 1;
								eTax.Code = eSeries.L11;
								eTax.TaxNature = 0;
								eTax.BillSundryName = getSundryName((int) eSeries.L11);
								eTax.Amount = Utility.parseDouble("0." + roundAmount[1]);
							}
						}
					}

					// Code is set only by the branches above, so a total that needs no rounding
					// adds nothing to the sundry list.
					if (eTax.Code != 0) {
						taxInfo.add(eTax);
						populateTaxList();

						taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
					}

				}

				// The grand total is recomputed whether or not a round-off sundry was added, then
				// saveVoucher validates again and stores it.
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


    /**
     * Looks up a bill-sundry name by code for the selected company through the activity-wide bal.
     */
    private String getSundryName(int sundryCode)
    {
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        return bal.getSundryName(sundryCode, company.SID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            // Inflates the screen layout through ActivityBase, then loads a banner ad into
            // adContainer.
            super.onCreate(savedInstanceState, R.layout.inv_add_sale_voucher_screen, true, true);
            super.loadAds(findViewById(R.id.adContainer), R.string.add_sale_voucher_ad_unit_id, AdSize.SMART_BANNER);

            // TabHost.setup() must run before tabs are added when the host is found by id. The
            // listener is registered first so later tab switches reach onTabChanged.
            tabHost = (TabHost)findViewById(R.id.tabHost);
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

            tabHost.addTab(headerSpec);
            tabHost.addTab(itemSpec);
            tabHost.addTab(taxSpec);

            // Only the header-tab and list views are bound here; popup views are bound when each
            // popup opens.
            dtpDate = (DateTimePickerEx)findViewById(R.id.dtpDate);
            txtNumber = (EditTextEx)findViewById(R.id.txtNumber);
            ddlCompany = (DropDownListEx)findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            ddlSeries = (DropDownListEx)findViewById(R.id.ddlSeries);
            ddlParty = (DropDownListEx)findViewById(R.id.ddlParty);
            ddlParty.setOnItemClickListener(ddlPartyClickListener);
            lblOutstanding = (TextView)findViewById(R.id.lblOutstanding);
            pnlSaleType = (RelativeLayout)findViewById(R.id.pnlSaleType);
            ddlSaleType = (DropDownListEx)findViewById(R.id.ddlSaleType);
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

            // loadData runs last because it fills ddlCompany, which must already be bound.
            loadData();
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onTabChanged(String tabId)
    {
        try
        {
            int position = tabHost.getCurrentTab();

            // Switching to the Item tab (index 1) copies the header into voucherInfo and remembers
            // the chosen company, series, sale type and godown as preferences.
            if (position == 1)
            {
                preserveHeader();
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception
    {
        // bal and a fresh voucher are created before companies load; loadSeries reads
        // voucherInfo.Type whenever a company is picked.
        bal = new MobileSaleVoucher(this);

        initializeVoucher();
        loadCompanies(cache.getUserId());
    }

    private void loadCompanies(long userId) throws Exception
    {
        // The data object lives only for this query and is destroyed in finally even if
        // listCompany throws.
        MobileCompanyFull cBal = null;
        List<EMobileCompanyFull> companyList;
        ArrayAdapterEx<EMobileCompanyFull> companyAdapter;
        try
        {
            cBal = new MobileCompanyFull(this);
            companyList = cBal.listCompany(userId);
        }
        finally
        {
            if (cBal != null) cBal.destroy();
        }

        if (companyList == null) companyList = new ArrayList<EMobileCompanyFull>();

        // A placeholder row goes to position 0. With exactly one real company (size 2) it is
        // chosen automatically. Otherwise the saved SaleVoucherCompany preference, default "0", is
        // restored when getCompanyPosition finds it.
        companyList.add(0, getDefaultCompanyDataObject());
        companyAdapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, companyList, null);
        ddlCompany.setAdapter(companyAdapter, companyList);

        if (companyList.size() == 2)
        {
            ddlCompany.setSelectedItem(1);
        }
        else
        {
            long companyId;
            int position;

            companyId = Long.parseLong(super.getPreference("SaleVoucherCompany", "0"));

            position = super.getCompanyPosition(companyList, companyId);

            if (position >= 0) ddlCompany.setSelectedItem(position);
        }
    }

    /**
     * Lists series for the type already on voucherInfo; callers pass the user id first and the
     * company SID second.
     */
    private void loadSeries(long companyId, long financialYearId) throws Exception
    {
        MobileMasterFull masterBal = null;
        List<EMobileMasterFull> seriesList;
        ArrayAdapterEx<EMobileMasterFull> seriesAdapter;

        try
        {
            masterBal = new MobileMasterFull(this);
            seriesList = masterBal.listSeries(companyId, financialYearId, voucherInfo.Type);
        }
        finally
        {
            if (masterBal != null) masterBal.destroy();
        }

        if (seriesList == null) seriesList = new ArrayList<EMobileMasterFull>();

        // Same placeholder and single-entry rule as the company list. Otherwise the series
        // remembered under SaleVoucherSeries for this company SID is restored.
        seriesList.add(0, getDefaultMasterDataObject());
        seriesAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, seriesList, null);
        ddlSeries.setAdapter(seriesAdapter, seriesList);

        if (seriesList.size() == 2)
        {
            ddlSeries.setSelectedItem(1);
        }
        else
        {
            long seriesId;
            int position;

            seriesId = Long.parseLong(super.getPreference(financialYearId, "SaleVoucherSeries", "0"));

            position = super.getMasterPosition(seriesList, seriesId);

            if (position >= 0) ddlSeries.setSelectedItem(position);
        }
    }

    /**
     * Callers pass the company SID as seriesId, so any real company sets the picker's date and the
     * no-company case clears it.
     */
    private void loadDate(long masterId, long seriesId) throws Exception
    {
        if (seriesId > 0)
        {
            dtpDate.setDate();
        }
        else
        {
            dtpDate.setText("");
        }
    }

    /**
     * Same rule: a real company gets a number from Utility.getUniqueVoucherNumber, fed with the
     * first argument (the user id as called here); otherwise the field is cleared.
     */
    private void loadNumber(long companyId, long seriesId) throws Exception
    {
        if (seriesId > 0)
        {
            txtNumber.setText(Utility.getUniqueVoucherNumber(companyId));
        }
        else
        {
            txtNumber.setText("");
        }
    }

    /**
     * Parties are listed by Alias. Unlike the other header lists, no saved choice is restored;
     * only a sole party is picked automatically.
     */
    private void loadParties(long seriesId, long financialYearId) throws Exception
    {
        MobileMasterFull masterBal = null;
        List<EMobileMasterFull> partyList;
        ArrayAdapterEx<EMobileMasterFull> partyAdapter;

        try
        {
            masterBal = new MobileMasterFull(this);
            partyList = masterBal.listPartyAccounts(seriesId, financialYearId);
        }
        finally
        {
            if (masterBal != null) masterBal.destroy();
        }

        if (partyList == null) partyList = new ArrayList<EMobileMasterFull>();

        partyList.add(0, getDefaultMasterDataObject());
        partyAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, partyList, "Alias");
        ddlParty.setAdapter(partyAdapter, partyList);

        if (partyList.size() == 2)
        {
            ddlParty.setSelectedItem(1);
        }
    }

    /**
     * Sale types follow the series pattern, restoring SaleVoucherSaleType for this company SID
     * when there is more than one.
     */
    private void loadSaleTypes(long seriesId, long financialYearId) throws Exception
    {
        MobileMasterFull masterBal = null;
        List<EMobileMasterFull> saleTypeList;
        ArrayAdapterEx<EMobileMasterFull> saleTypeAdapter;

        try
        {
            masterBal = new MobileMasterFull(this);
            saleTypeList = masterBal.listSaleTypes(seriesId, financialYearId);
        }
        finally
        {
            if (masterBal != null) masterBal.destroy();
        }

        if (saleTypeList == null) saleTypeList = new ArrayList<EMobileMasterFull>();

        saleTypeList.add(0, getDefaultMasterDataObject());
        saleTypeAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, saleTypeList, null);
        ddlSaleType.setAdapter(saleTypeAdapter, saleTypeList);

        if (saleTypeList.size() == 2)
        {
            ddlSaleType.setSelectedItem(1);
        }
        else
        {
            long saleTypeId;
            int position;

            saleTypeId = Long.parseLong(super.getPreference(financialYearId, "SaleVoucherSaleType", "0"));

            position = super.getMasterPosition(saleTypeList, saleTypeId);

            if (position >= 0) ddlSaleType.setSelectedItem(position);
        }
    }

    /**
     * Godowns follow the same pattern, restoring SaleVoucherGodown for this company SID when there
     * is more than one.
     */
    private void loadGodowns(long seriesId, long financialYearId) throws Exception
    {
        MobileMasterFull masterBal = null;
        List<EMobileMasterFull> godownList;
        ArrayAdapterEx<EMobileMasterFull> godownAdapter;

        try
        {
            masterBal = new MobileMasterFull(this);
            godownList = masterBal.listGodowns(seriesId, financialYearId);
        }
        finally
        {
            if (masterBal != null) masterBal.destroy();
        }

        if (godownList == null) godownList = new ArrayList<EMobileMasterFull>();

        godownList.add(0, getDefaultMasterDataObject());
        godownAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, godownList, null);
        ddlGodown.setAdapter(godownAdapter, godownList);

        if (godownList.size() == 2)
        {
            ddlGodown.setSelectedItem(1);
        }
        else
        {
            long godownId;
            int position;

            godownId = Long.parseLong(super.getPreference(financialYearId, "SaleVoucherGodown", "0"));

            position = super.getMasterPosition(godownList, godownId);

            if (position >= 0) ddlGodown.setSelectedItem(position);
        }
    }

    private void loadItemGroups(long seriesId, long financialYearId) throws Exception
    {
        MobileMasterFull masterBal = null;
        List<EMobileMasterFull> itemGroupList;
        ArrayAdapterEx<EMobileMasterFull> itemGroupAdapter;

        try
        {
            masterBal = new MobileMasterFull(this);
            itemGroupList = masterBal.listItemGroups(seriesId, financialYearId);
        }
        finally
        {
            if (masterBal != null) masterBal.destroy();
        }

        if (itemGroupList == null) itemGroupList = new ArrayList<EMobileMasterFull>();

        // The placeholder row is named All when a company SID is given. loadItems lists all items
        // for a group whose Code is not above 0. Position 0 is always selected.
        EMobileMasterFull allItemGroup = getDefaultMasterDataObject();
        allItemGroup.Name = financialYearId > 0 ? "All" : "";
        itemGroupList.add(0, allItemGroup);
        itemGroupAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, itemGroupList, "Alias");
        ddlItemGroup.setAdapter(itemGroupAdapter, itemGroupList);

        if (itemGroupList.size() > 0)
        {
            ddlItemGroup.setSelectedItem(0);
        }
    }

    private void loadItems(long seriesId, long financialYearId) throws Exception
    {
        MobileMasterFull masterBal = null;
        List<EMobileMasterFull> itemList;
        ArrayAdapterEx<EMobileMasterFull> itemAdapter;

        try
        {
            EMobileMasterFull itemGroup = (EMobileMasterFull)ddlItemGroup.getSelectedItem();
            masterBal = new MobileMasterFull(this);

            // Filters by the chosen group only when its Code is positive; no group, or the
            // placeholder, lists every item.
            if (itemGroup != null)
            {
                if (itemGroup.Code > 0)
                {
                    itemList = masterBal.listItems(seriesId, financialYearId, itemGroup.Code);
                }
                else
                {
                    itemList = masterBal.listItems(seriesId, financialYearId);
                }
            }
            else
            {
                itemList = masterBal.listItems(seriesId, financialYearId);
            }
        }
        finally
        {
            if (masterBal != null) masterBal.destroy();
        }

        if (itemList == null) itemList = new ArrayList<EMobileMasterFull>();

        itemList.add(0, getDefaultMasterDataObject());
        itemAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, itemList, "Alias");
        ddlItem.setAdapter(itemAdapter, itemList);

        if (itemList.size() == 2)
        {
            ddlItem.setSelectedItem(1);
        }
    }

    private void loadUnits(long masterId, long itemId, long financialYearId, boolean includeAll) throws Exception
    {
        MobileMasterFull masterBal = null;
        List<EMobileMasterFull> unitList;
        ArrayAdapterEx<EMobileMasterFull> unitAdapter;

        try
        {
            masterBal = new MobileMasterFull(this);
            unitList = masterBal.listUnits(masterId, itemId, financialYearId, includeAll);
        }
        finally
        {
            if (masterBal != null) masterBal.destroy();
        }

        if (unitList == null) unitList = new ArrayList<EMobileMasterFull>();

        // Row order matters. preserveItem and the unit listener treat row 1 as the first unit, row
        // 2 as the alternate when more than two rows exist, and the row after that as the package
        // unit.
        unitList.add(0, getDefaultMasterDataObject());
        unitAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, unitList, null);
        ddlUnit.setAdapter(unitAdapter, unitList);

        // Row 1 is preselected unless the user has the stop-unit-defaulting permission or no real
        // unit exists.
        if (!userPermissions.hasStopUnitDefaultingPermission(cache.getUserId()) && ddlUnit.getCount() > 1)
        {
            ddlUnit.setSelectedItem(1);
        }
    }

    /**
     * Opens a MobileParameter only for this query and forwards the three arguments unchanged; the
     * caller passes user id, company SID and item group.
     */
    private boolean isParameterExists(long companyId, long voucherType, long parameterCode) throws Exception
    {
        MobileParameter parameterBal = null;

        try
        {
            parameterBal = new MobileParameter(this);
            return parameterBal.isParameterExists(companyId, voucherType, parameterCode);
        }
        finally
        {
            if (parameterBal != null) parameterBal.destroy();
        }
    }

    /**
     * Same pattern as isParameterExists, returning the parameter definitions that
     * openParameterPopup lays out.
     */
    private List<EMobileParameter> loadParameters(long companyId, long voucherType, long parameterCode) throws Exception
    {
        MobileParameter parameterBal = null;

        try
        {
            parameterBal = new MobileParameter(this);
            return parameterBal.listParameter(companyId, voucherType, parameterCode);
        }
        finally
        {
            if (parameterBal != null) parameterBal.destroy();
        }
    }


	/**
	 * Fills the bill-sundry list for the tax popup, listed by Alias with a placeholder first; a
	 * sole sundry is chosen automatically. Any Throwable is rethrown unchanged through rethrow$.
	 */
	private void loadBillSundry(long companyId, long seriesCode)
			throws Exception {
		try {
			MobileMasterFull master = null;
			List<EMobileMasterFull> list = null;

			try {
				master = new MobileMasterFull(this);
				list = master.listBillSundry(companyId, seriesCode);
			} finally {
				if (master != null) {
					master.destroy();
				}
			}

			if (list == null) {
				list = new ArrayList<>();
			}

			list.add(0, this.getDefaultMasterDataObject());

			ArrayAdapterEx ddlTmpAdapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item,
					list, "Alias");
			ddlBillSundry.setAdapter(ddlTmpAdapter, list);

			if (list.size() == 2) {
				ddlBillSundry.setSelectedItem(1);
			}
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * One non-party account list backs both the sale-account and party-account drop-downs, and a
	 * sole account is preselected in both.
	 */
	private void loadBillSundryParty(long companyId, long seriesCode)
			throws Exception {
		try {
			MobileMasterFull master = null;
			List<EMobileMasterFull> list = null;

			try {
				master = new MobileMasterFull(this);
				list = master.listNonPartyAccounts(companyId, seriesCode);
			} finally {
				if (master != null) {
					master.destroy();
				}
			}

			if (list == null) {
				list = new ArrayList<>();
			}

			list.add(0, this.getDefaultMasterDataObject());

			ArrayAdapterEx ddlPartyAdapterEx = new ArrayAdapterEx<>(
					this, R.layout.gen_spinner_item, list, "Alias");
			ddlBillSundrySaleAccount.setAdapter(ddlPartyAdapterEx, list);
			ddlBillSundryPartyAccount.setAdapter(ddlPartyAdapterEx, list);
			if (list.size() == 2) {
				ddlBillSundrySaleAccount.setSelectedItem(1);
				ddlBillSundryPartyAccount.setSelectedItem(1);
			}
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * The cast to T is unchecked, so the original Throwable is thrown as is, without wrapping. The
	 * RuntimeException return type only lets callers write throw in front of the call.
	 */
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Copies the header controls into voucherInfo; without a company it returns early and leaves
	 * voucherInfo as it was. Each remembered choice is saved under the company SID, matching how
	 * the loaders read it back.
	 */
	private void preserveHeader() throws ParseException {
		EMobileMasterFull master;
		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		if (company == null) {
			return;
		}

		this.voucherInfo.CompanyID = company.SID;
		this.voucherInfo.CompanyName = company.Name;
		super.setPreference("SaleVoucherCompany",
				String.valueOf(company.SID));

		master = (EMobileMasterFull) ddlSeries.getSelectedItem();
		if (master != null) {
			this.voucherInfo.SeriesCode = master.Code;
			super.setPreference(company.SID, "SaleVoucherSeries",
					String.valueOf(master.Code));
		} else {
			this.voucherInfo.SeriesCode = 0;
		}

		this.voucherInfo.DateString = dtpDate.getDateString();
		this.voucherInfo.Number = txtNumber.getText().toString();

		master = (EMobileMasterFull) ddlParty.getSelectedItem();
		if (master != null) {
			this.voucherInfo.PartyCode = master.Code;
			this.voucherInfo.PartyName = master.Name;
			this.voucherInfo.PartyStateCode = master.PL1;
		} else {
			this.voucherInfo.PartyCode = 0;
			this.voucherInfo.PartyName = "";
		}

		master = (EMobileMasterFull) ddlSaleType.getSelectedItem();
		// Sale-type data is taken only for tax-applicable companies. B3 sets TaxationType 1, a
		// nonzero I1 sets RegionType 1, and CM1 becomes the sale account that AddAccountsInfo
		// posts to.
		if (master != null && company.TaxApplicable) {
			this.voucherInfo.SaleTypeCode = master.Code;
			this.voucherInfo.TaxationType = master.B3 ? (byte) 1 : (byte) 0;
			this.voucherInfo.RegionType = master.I1 == 0 ? (byte) 0 : (byte) 1;
			this.voucherInfo.SaleAccountCode = master.CM1;
			super.setPreference(company.SID, "SaleVoucherSaleType",
					String.valueOf(master.Code));
		} else {
			this.voucherInfo.SaleTypeCode = 0;
		}

		master = (EMobileMasterFull) ddlGodown.getSelectedItem();
		if (master != null && company.MultiGodown) {
			this.voucherInfo.GodownCode = master.Code;
			super.setPreference(company.SID, "SaleVoucherGodown",
					String.valueOf(master.Code));
		} else {
			this.voucherInfo.GodownCode = 0;
		}

		// SaleAmount is the sum of item Amount values without item tax; AddAccountsInfo uses it
		// for the sale-account entry.
		this.voucherInfo.SaleAmount = 0;
		for (EMobileItem item : this.itemInfo) {
			this.voucherInfo.SaleAmount += item.Amount;
		}

		this.voucherInfo.Narration = txtNarration.getText().toString();
	}

	/**
	 * Builds the ledger entries: a party entry with AmountType 2, a sale-account entry with
	 * AmountType 1, item-tax entries when the sale type has B3, then up to two entries per bill
	 * sundry. SerialNo follows list position.
	 */
	private void AddAccountsInfo() {
		this.accInfo = new ArrayList<>();
		double itemSgstAmount, itemCgstAmount, itemIgstAmount, itemCessAmount = 0;
		EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		// saleType stays null for non-tax companies, and each later use checks it for null or
		// checks TaxApplicable first. For tax companies, validateVoucher has already required a
		// sale type.
		EMobileMasterFull saleType = company.TaxApplicable ? (EMobileMasterFull) ddlSaleType.getSelectedItem() : null;

		EMobileAccount acc = new EMobileAccount();
		acc.Code = this.voucherInfo.PartyCode;
		acc.SerialNo = this.accInfo.size() + 1;
		// With B3 the party is charged voucherInfo.Amount, the grand total set by
		// adjustGrandTotal; otherwise it is charged SaleAmount from preserveHeader.
		if (saleType != null && saleType.B3) {
			acc.Amount = this.voucherInfo.Amount;
		} else {
			acc.Amount = this.voucherInfo.SaleAmount;
		}
		acc.AmountType = 2;
		this.accInfo.add(acc);

		acc = new EMobileAccount();
		// Non-tax companies post sales to the fixed account code 4.
		acc.Code = company.TaxApplicable ? this.voucherInfo.SaleAccountCode : 4;
		acc.SerialNo = this.accInfo.size() + 1;
		acc.Amount = this.voucherInfo.SaleAmount;
		acc.AmountType = 1;
		this.accInfo.add(acc);

		if (company.TaxApplicable && saleType.B3) {
			// I1 0 sums CGST, SGST and cess over the lines; every line has a Tax object because
			// preserveItem always sets one.
			if (saleType.I1 == 0) {
				itemCgstAmount = 0;
				itemSgstAmount = 0;
				itemCessAmount = 0;
				for (EMobileItem item : itemInfo) {
					itemCgstAmount += item.Tax.CgstAmount;
					itemSgstAmount += item.Tax.SgstAmount;
					itemCessAmount += item.Tax.CessAmount;
				}
				// acc still points at the sale-account entry here, so with B23 the summed item
				// taxes are added to that entry instead of getting their own. Otherwise CGST goes
				// to CM4, SGST to CM7, and cess to CM5 only when above 0.
				if (saleType.B23) {
					// taxes are folded into the sale account entry
					acc.Amount += itemCgstAmount + itemSgstAmount + itemCessAmount;
				} else {
					acc = new EMobileAccount();
					acc.Code = saleType.CM4;
					acc.SerialNo = this.accInfo.size() + 1;
					acc.Amount = itemCgstAmount;
					acc.AmountType = 1;
					this.accInfo.add(acc);

					acc = new EMobileAccount();
					acc.Code = saleType.CM7;
					acc.SerialNo = this.accInfo.size() + 1;
					acc.Amount = itemSgstAmount;
					acc.AmountType = 1;
					this.accInfo.add(acc);

					if (itemCessAmount > 0) {
						acc = new EMobileAccount();
						acc.Code = saleType.CM5;
						acc.SerialNo = this.accInfo.size() + 1;
						acc.Amount = itemCessAmount;
						acc.AmountType = 1;
						this.accInfo.add(acc);
					}
				}
			} else {
				// Any other I1 sums IGST and cess; IGST goes to CM4 and cess to CM5, again folded
				// into the sale entry when B23 is set.
				itemIgstAmount = 0;
				itemCessAmount = 0;
				for (EMobileItem item : itemInfo) {
					itemIgstAmount += item.Tax.IgstAmount;
					itemCessAmount += item.Tax.CessAmount;
				}
				if (saleType.B23) {
					acc.Amount += itemIgstAmount + itemCessAmount;
				} else {
					acc = new EMobileAccount();
					acc.Code = saleType.CM4;
					acc.SerialNo = this.accInfo.size() + 1;
					acc.Amount = itemIgstAmount;
					acc.AmountType = 1;
					this.accInfo.add(acc);

					if (itemCessAmount > 0) {
						acc = new EMobileAccount();
						acc.Code = saleType.CM5;
						acc.SerialNo = this.accInfo.size() + 1;
						acc.Amount = itemCessAmount;
						acc.AmountType = 1;
						this.accInfo.add(acc);
					}
				}
			}
		}

		// Sundries with TaxNature 1 keep their sign and others are negated, so a deduction of 30
		// becomes −30 on both the party and sale-account entries. Each entry is written only when
		// its account code is positive.
		for (EMobileVoucherTax billSundry : taxInfo) {
			double amount = billSundry.Amount;
			if (billSundry.TaxNature != 1) {
				amount = amount * -1;
			}

			if (billSundry.PartyAccountCode > 0) {
				acc = new EMobileAccount();
				acc.Code = billSundry.PartyAccountCode;
				acc.SerialNo = this.accInfo.size() + 1;
				acc.Amount = amount;
				acc.AmountType = 2;
				this.accInfo.add(acc);
			}

			if (billSundry.SaleAccountCode > 0) {
				acc = new EMobileAccount();
				acc.Code = billSundry.SaleAccountCode;
				acc.SerialNo = this.accInfo.size() + 1;
				acc.Amount = amount;
				acc.AmountType = 1;
				this.accInfo.add(acc);
			}
		}
	}

	/**
	 * Turns the item popup into an EMobileItem, updating the line being edited (ddlItem's tag) or
	 * appending a new one. The branch follows the chosen unit: the master's CM1 unit, its CM2
	 * unit, or any other, treated as the package unit.
	 */
	private boolean preserveItem() throws ParseException {
		if (!this.validateItem()) {
			return false;
		}

		EMobileItem item;
		EMobileMasterFull unit = null, altUnit = null, pkgUnit = null, master = (EMobileMasterFull) ddlItem.getSelectedItem();
		if (master == null) {
			return false;
		}

		boolean editMode = ddlItem.getTag() != null
				&& ddlItem.getTag() instanceof EMobileItem;

		if (editMode) {
			// indexOf finds the edited line by equals on the object editItem placed on the tag.
			int index = this.itemInfo.indexOf(ddlItem.getTag());
			item = this.itemInfo.get(index);
		} else {
			item = new EMobileItem();
			// New lines take the next serial number and copy identity and conversion factors from
			// the master; an edited line keeps the values it already has.
			item.SerialNo = this.itemInfo.size() + 1;
			item.Code = master.Code;
			item.ItemName = master.Name;
			item.ItemPrintName = master.Print;
			item.ConversionFactor = master.D1;
			item.PkgConversionFactor = master.D24;
		}

		EMobileMasterFull selectedUnit = (EMobileMasterFull) ddlUnit.getSelectedItem();
		boolean altUnitExists = false;

		// Base unit: quantity and effective price are entered per base unit. With an
		// alternate-unit row and factor 12, 5 units become AltQuantity 60, and price 120 gives
		// AltPrice 10.
		if (selectedUnit.Code == master.CM1) {
			altUnitExists = ddlUnit.getCount() > 2 ? true : false;
			unit = selectedUnit;
			item.Unit = unit.Code;
			item.UnitName = unit.Name;
			if (altUnitExists) {
				altUnit = (EMobileMasterFull) ddlUnit.getItem(2);
				item.AltUnit = altUnit.Code;
				item.AltUnitName = altUnit.Name;
			} else {
				item.AltUnit = item.Unit;
				item.AltUnitName = item.UnitName;
			}

			item.UnitType = 0;
			item.Quantity = Utility.parseDouble(txtQuantity.getText()
					.toString());
			if (altUnitExists) {
				item.AltQuantity = item.Quantity * item.ConversionFactor;
			} else {
				item.AltQuantity = item.Quantity;
			}

			item.ListPrice = Utility
					.parseDouble(txtPrice.getText().toString());
			item.Price = Utility.parseDouble(txtEffectivePrice.getText()
					.toString());
			if (altUnitExists) {
				item.AltPrice = item.Price / item.ConversionFactor;
			} else {
				item.AltPrice = item.Price;
			}

			// Parameter rows are rederived from their QuantityEntered with the line's own
			// effective price, so each row's Amount is its quantity times that price.
			if (lblParameter.getTag() != null) {
				List<EMobileItemParameter> parametersList = (List<EMobileItemParameter>) lblParameter
						.getTag();
				for (EMobileItemParameter parameter : parametersList) {
					parameter.ConversionFactor = item.ConversionFactor;
					parameter.Quantity = parameter.QuantityEntered;
					if (altUnitExists) {
						parameter.AltQuantity = parameter.Quantity
								* parameter.ConversionFactor;
					} else {
						parameter.AltQuantity = parameter.Quantity;
					}
					parameter.Price = item.Price;
					if (altUnitExists) {
						parameter.AltPrice = parameter.Price
								/ parameter.ConversionFactor;
					} else {
						parameter.AltPrice = parameter.Price;
					}
					parameter.Amount = parameter.Quantity * parameter.Price;
				}

				item.Parameters = parametersList;
			}
		} else if (selectedUnit.Code == master.CM2) {
			// Alternate unit: row 1 supplies the base unit, and UnitType 1 tells editItem to
			// restore AltQuantity and AltPrice.
			unit = (EMobileMasterFull) ddlUnit.getItem(1);
			item.AltUnit = selectedUnit.Code;
			item.AltUnitName = selectedUnit.Name;
			item.Unit = unit.Code;
			item.UnitName = unit.Name;
			item.UnitType = 1;
			item.AltQuantity = Utility.parseDouble(txtQuantity.getText()
					.toString());
			// An entered alt quantity of 24 with factor 12 gives quantity 2. The entered price is
			// AltPrice, and Price is per base unit: 10 with factor 12 gives 120.
			item.Quantity = item.AltQuantity / item.ConversionFactor;
			item.AltPrice = Utility.parseDouble(txtEffectivePrice.getText()
					.toString());
			item.Price = item.AltPrice * item.ConversionFactor;
			item.ListPrice = Utility
					.parseDouble(txtPrice.getText().toString());
			if (lblParameter.getTag() != null) {
				List<EMobileItemParameter> parametersList = (List<EMobileItemParameter>) lblParameter
						.getTag();
				// Parameter quantities are read as alternate-unit quantities here and converted
				// back the same way as the line itself.
				for (EMobileItemParameter parameter : parametersList) {
					parameter.ConversionFactor = item.ConversionFactor;
					parameter.AltQuantity = parameter.QuantityEntered;
					parameter.Quantity = parameter.AltQuantity
							/ parameter.ConversionFactor;
					parameter.AltPrice = item.AltPrice;
					parameter.Price = parameter.AltPrice * parameter.ConversionFactor;
					parameter.Amount = parameter.Quantity * parameter.Price;
				}

				item.Parameters = parametersList;
			}
		} else {
			// Package unit: quantity is entered in packages. 3 packages with PkgConversionFactor
			// 10 give Quantity 30, and an alternate unit of factor 2 makes AltQuantity 60.
			// PkgPrice 500 gives Price 50 and AltPrice 25.
			unit = (EMobileMasterFull) ddlUnit.getItem(1);
			altUnitExists = ddlUnit.getCount() > 2 ? true : false;
			item.PkgQuantity = Utility.parseDouble(txtQuantity.getText()
					.toString());
			item.Quantity = item.PkgQuantity * item.PkgConversionFactor;
			if (altUnitExists) {
				item.AltQuantity = item.Quantity * item.ConversionFactor;
				item.AltUnitName = ((EMobileMasterFull) ddlUnit.getItem(2)).Name;
				// The package row is row 3 when an alternate unit exists, else row 2.
				pkgUnit = (EMobileMasterFull) ddlUnit.getItem(3);
			} else {
				item.AltQuantity = item.Quantity;
				pkgUnit = (EMobileMasterFull) ddlUnit.getItem(2);
			}

			item.Unit = master.CM1;
			item.UnitName = unit.Name;
			item.AltUnit = master.CM2;
			item.PkgUnit = master.CM10;
			item.PkgUnitName = pkgUnit.Name;
			item.PkgPrice = Utility.parseDouble(txtEffectivePrice.getText()
					.toString());
			item.Price = item.PkgPrice / item.PkgConversionFactor;
			item.ListPrice = Utility
					.parseDouble(txtPrice.getText().toString());
			if (altUnitExists) {
				item.AltPrice = item.Price / item.ConversionFactor;
			} else {
				item.AltPrice = item.Price;
			}

			item.UnitType = 2;
			if (lblParameter.getTag() != null) {
				List<EMobileItemParameter> parametersList = (List<EMobileItemParameter>) lblParameter
						.getTag();
				for (EMobileItemParameter parameter : parametersList) {
					// Unlike the other two branches, parameter conversion here uses
					// PkgConversionFactor and the package price.
					parameter.ConversionFactor = item.PkgConversionFactor;
					parameter.Quantity = parameter.QuantityEntered;
					if (altUnitExists) {
						parameter.AltQuantity = parameter.Quantity
								* parameter.ConversionFactor;
					} else {
						parameter.AltQuantity = parameter.Quantity;
					}

					parameter.Price = item.PkgPrice;
					if (altUnitExists) {
						parameter.AltPrice = parameter.Price
								/ parameter.ConversionFactor;
					} else {
						parameter.AltPrice = parameter.Price;
					}

					parameter.Amount = parameter.Quantity * parameter.Price;
				}

				item.Parameters = parametersList;
			}
		}

		// Every line gets a Tax object, empty when no tax detail was entered, so AddAccountsInfo
		// can sum its amounts without a null check.
		if (lblTaxDetail.getTag() != null) {
			item.Tax = (EMobileItemTax) lblTaxDetail.getTag();
		} else {
			item.Tax = new EMobileItemTax();
		}

		item.Amount = Utility.parseDouble(txtAmount.getText().toString());
		item.AmountWithTax = Utility.parseDouble(txtAmountWithTax.getText()
				.toString());
		item.Description1 = txtDescription1.getText().toString();
		item.HsnCode = master.HsnCode;
		item.DiscountValue = Utility.parseDouble(txtDiscountValue.getText()
				.toString());
		item.DiscountAmount = Utility.parseDouble(txtDiscountAmount.getText()
				.toString());
		// An MRP left at 0 falls back to the master's D2; the I3 1 sundry bases multiply this
		// MRPPrice by quantity.
		item.MRPPrice = Utility.parseDouble(txtMRP.getText().toString());
		if (item.MRPPrice == 0) {
			item.MRPPrice = master.D2;
		}

		// Adding a line locks the company drop-down; adjustItemTotal and
		// adjustItemSerialNumberAndTotal unlock it once the list is empty again.
		if (!editMode) {
			this.itemInfo.add(item);
		}
		ddlCompany.setEnabled(false);
		return true;
	}

	/**
	 * Checks run in form order and stop at the first failure with its message: item, unit (Code 0
	 * counts as missing), quantity above 0, price present, and, with the matching permission, an
	 * effective price not below the item's D10.
	 */
	private boolean validateItem() {
		if (ddlItem.getSelectedItem() == null) {
			this.showMessageBox("Item is required.");
			return false;
		} else if (((EMobileMasterFull) ddlItem.getSelectedItem()).Code == 0) {
			this.showMessageBox("Item is required.");
			return false;
		}

		if (ddlUnit.getSelectedItem() == null) {
			this.showMessageBox("Unit is required.");
			return false;
		} else if (((EMobileMasterFull) ddlUnit.getSelectedItem()).Code == 0) {
			this.showMessageBox("Unit is required.");
			return false;
		}

		if (txtQuantity.getText().toString().isEmpty()) {
			this.showMessageBox("Quantity is required.");
			return false;
		} else if (Utility.parseDouble(txtQuantity.getText().toString()) <= 0) {
			this.showMessageBox("Quantity is required.");
			return false;
		}

		if (txtPrice.getText().toString().isEmpty()) {
			this.showMessageBox("Price is required.");
			return false;
		}
		if (userPermissions.hasStopBelowMinSalePricePermission(cache.getUserId())) {
			if (Utility.parseDouble(txtEffectivePrice.getText().toString()) < ((EMobileMasterFull) ddlItem
					.getSelectedItem()).D10) {
				this.showMessageBox("Price is not allowed below min. sale price.");

				return false;
			}
		}
		return true;
	}

	/**
	 * A bill sundry is required. The percentage is required only when the sundry's I2 is not 0,
	 * and the amount always.
	 */
	private boolean validateTax() {
		if (ddlBillSundry.getSelectedItem() == null) {
			this.showMessageBox("Bill Sundry is required.");
			return false;
		} else if (((EMobileMasterFull) ddlBillSundry.getSelectedItem()).Code == 0) {
			this.showMessageBox("Bill Sundry is required.");
			return false;
		}

		if (((EMobileMasterFull) ddlBillSundry.getSelectedItem()).I2 != 0 && txtTaxPercent.getText().toString().isEmpty()) {
			this.showMessageBox("Tax Percent is required.");
			return false;
		}

		if (txtTaxAmount.getText().toString().isEmpty()) {
			this.showMessageBox("Bill Sundry Amount are required.");
			return false;
		}
		return true;
	}

    //Universal Objects

    //Voucher Objects

    //Sundry Objects

    //Others

    private void populateItemList() {
        // Each call replaces the adapter with a new SaleItemAdapter over itemInfo and registers
        // the multi-select listener again with it.
        final EMobileCompanyFull cmpInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        adapter = new SaleItemAdapter(AddSaleVoucherActivity.this, lstItems, itemInfo, cmpInfo.CountryCode);
        lstItems.setAdapter(adapter);

        //Multi-Select Option
        lstItems.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        lstItems.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Here you can do something when items are selected/de-selected,
                // Such as update the title in the CAB

                mode.setTitle(lstItems.getCheckedItemCount() + " item(s) selected");

                //Toggle the state of selected view
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Respond to clicks on the actions in the CAB

                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            //Calls getSelectedIds method from the adapter
                            selected = adapter.getSelectedIds();
                            //Captures all selected ids with a loop
                            for (int i = (selected.size() - 1); i >= 0; i--) {
                                // Walking the checked positions from last to first removes higher
                                // rows before lower ones, so each remaining key still names the
                                // right row.
                                if (selected.valueAt(i)) {
                                    EMobileItem id = adapter.getItem(selected.keyAt(i));
                                    //Remove selected items following the ids
                                    adapter.remove(id);
                                }
                            }

                            //Adjust Totals
                            EMobileCompanyFull cmpInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                            // After removal, the same refresh order as the item popup's OK runs:
                            // item total, serial numbers, sundries recomputed from that total, tax
                            // list and total, then the grand total.
                            itemTotal.setText(Utility.roundOffDecimals(cmpInfo.CountryCode, amountDecimals, adjustItemTotal()));

                            //Re-Sequence itemInfo List
                            adjustItemSerialNumberAndTotal();
                            updateSundries();
                            populateTaxList();
                            taxTotal.setText(Utility.roundOffDecimals(cmpInfo.CountryCode, amountDecimals, adjustTaxTotal()));
                            adjustGrandTotal();

                            //Close CAB
                            showMessageToast("Item(s) deleted successfully.");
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
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_item_action_menu, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Here you can make any necessary updates to the activity when
                // the CAB is removed. By default, selected items are deselected/unchecked.
                adapter.removeSelection();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Here you can perform updates to the CAB due to
                // an invalidate() request
                return false;
            }
        });
    }

    /**
     * Renumbers lines from 1 and shows the line count. It sets voucherInfo.Amount and the
     * grand-total label to the sum of item Amount without tax, so adjustGrandTotal must run
     * afterwards to add the sundries.
     */
    private void adjustItemSerialNumberAndTotal() {
        int i;
        EMobileItem item;
        double totalAmt = 0.00;
        double qty = 0;

        int count = itemInfo.size();

        for (i = 0; i < count; i++) {
            item = itemInfo.get(i);
            if (item != null) {
                item.SerialNo = i + 1;
                totalAmt += item.Amount;
                qty += item.Quantity;
            }
        }

        voucherInfo.Amount = totalAmt;

        //Item Count Label
        lblCount.setText(String.valueOf(count));

        //Grand Total
        EMobileCompanyFull cmpInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        lblGrandTotal.setText(Utility.roundOffDecimals(cmpInfo.CountryCode, amountDecimals, totalAmt));

        //If no item, enable company dropdown
        if (count <= 0) ddlCompany.setEnabled(true);
    }

    /**
     * Grand total is the item total label plus sundries with TaxNature 1, minus all others. Items
     * 1000, freight 50 (nature 1) and a discount of 20 (nature 0) give 1030. The save-time
     * round-off reads the label written here.
     */
    private void adjustGrandTotal() {
        EMobileVoucherTax tax;
        double itmAmount = 0.00;

        //Items Total
        itmAmount = Utility.parseDouble(itemTotal.getText().toString());

        //Grand Total starts from the items total
        double grandTotal = itmAmount;

        int count = taxInfo.size();

        //Tax Total
        for (int i = 0; i < count; i++) {
            tax = taxInfo.get(i);
            if (tax != null) {
                try {
                    if (tax.TaxNature == 1) {
                        grandTotal += tax.Amount;
                    } else {
                        grandTotal -= tax.Amount;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        //Rounding off Totals
        EMobileCompanyFull cmpInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        voucherInfo.Amount = grandTotal;
        lblGrandTotal.setText(Utility.roundOffDecimals(cmpInfo.CountryCode, amountDecimals, grandTotal));
    }

    /**
     * Sums AmountWithTax, so the item total label includes item tax, unlike
     * adjustItemSerialNumberAndTotal. It also renumbers lines and reopens the company drop-down
     * when none remain.
     */
    private double adjustItemTotal() {
        int i;
        EMobileItem item;
        double itemTotal = 0.00;
        int count = itemInfo.size();

        for (i = 0; i < count; i++) {
            item = itemInfo.get(i);
            if (item != null) {
                item.SerialNo = i + 1;
                itemTotal += item.AmountWithTax;
            }
        }

        //If no item, enable company dropdown
        if (count <= 0) ddlCompany.setEnabled(true);

        return itemTotal;
    }

    /**
     * Plain sum of sundry amounts whatever their TaxNature: freight 50 and a discount of 20 show
     * 70 here, although the grand total adds 50 and subtracts 20.
     */
    private double adjustTaxTotal() {
        EMobileVoucherTax tax;
        double taxTotal = 0.00;

        int count = taxInfo.size();

        //Tax Total
        for (int i = 0; i < count; i++) {
            tax = taxInfo.get(i);
            if (tax != null) {
                taxTotal += tax.Amount;
            }
        }
        return taxTotal;
    }

    /**
     * preserveHeader must run before AddAccountsInfo, which reads the party, sale account and
     * SaleAmount it sets; the three lists are then attached to voucherInfo.
     */
    private void preserveVoucher() throws ParseException {
        preserveHeader();

        AddAccountsInfo();

        //Initialize Important Objects for Backup
        voucherInfo.Accounts = accInfo;
        voucherInfo.Items = itemInfo;
        voucherInfo.Taxes = taxInfo;
    }

    /**
     * Starts an empty voucher with Status 0 and new, empty item, sundry and account lists.
     */
    private void initializeVoucher() {
        voucherInfo = new EMobileSalesVoucher();
        voucherInfo.Status = 0;

        itemInfo = new ArrayList<>();

        taxInfo = new ArrayList<>();

        accInfo = new ArrayList<>();
    }

    /**
     * Header fields are checked in form order, with a placeholder (SID or Code 0) counting as
     * missing. Sale type and godown are checked only when the company uses them, and at least one
     * item line is required.
     */
    private boolean validateVoucher() {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        } else if (((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID == 0) {
            showMessageBox("Company is required.");
            return false;
        }

        if (ddlSeries.getSelectedItem() == null) {
            showMessageBox("Series is required.");
            return false;
        } else if (((EMobileMasterFull) ddlSeries.getSelectedItem()).Code == 0) {
            showMessageBox("Series is required.");
            return false;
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
        } else if (((EMobileMasterFull) ddlParty.getSelectedItem()).Code == 0) {
            showMessageBox("Party is required.");
            return false;
        }

        EMobileCompanyFull cmp = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (cmp.TaxApplicable) {
            if (ddlSaleType.getSelectedItem() == null) {
                showMessageBox("Sales Type is required.");
                return false;
            } else if (((EMobileMasterFull) ddlSaleType.getSelectedItem()).Code == 0) {
                showMessageBox("Sales Type is required.");
                return false;
            }
        }

        if (cmp.MultiGodown) {
            if (ddlGodown.getSelectedItem() == null) {
                showMessageBox("Godown is required.");
                return false;
            } else if (((EMobileMasterFull) ddlGodown.getSelectedItem()).Code == 0) {
                showMessageBox("Godown is required.");
                return false;
            }
        }

        if (itemInfo == null) {
            showMessageBox("Items are required.");
            return false;
        } else if (itemInfo.size() <= 0) {
            showMessageBox("Items are required.");
            return false;
        }

        return true;
    }

    private void saveVoucher() throws ParseException {
        // Validates again before saving. On success it opens EditSaleVoucherActivity with the MID
        // read from voucherInfo after bal.saveVoucher returns, and FTE set to true.
        if (validateVoucher()) {
            preserveVoucher();
            bal.saveVoucher(cache.getUserId(), voucherInfo);
            showMessageToast("Sales Voucher saved successfully.");

            Intent intent = new Intent(this, EditSaleVoucherActivity.class);
            intent.putExtra("MID", String.valueOf(voucherInfo.MID));
            intent.putExtra("FTE", String.valueOf(true));
            navigateFromRightToLeft(intent, true);
        }
    }

    /**
     * Recomputes each sundry's Amount from its stored Rate after the items change, using the same
     * bases as the percentage watcher but reading each sundry master through a MobileMasterFull
     * opened for this call.
     */
    private void updateSundries() {
        String itemAmtStr;
        double itmAmount = 0.00;
        double taxAmount = 0.00;

        final MobileMasterFull bal1 = new MobileMasterFull(this);
        EMobileMasterFull sundry = null;

        //Item Total Amount
        itemAmtStr = itemTotal.getText().toString();

        //Company Info
        EMobileCompanyFull cmpInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        itmAmount = Utility.parseDouble(itemAmtStr);

        EMobileVoucherTax tax;

        for (int i = 0; i <= taxInfo.size() - 1; i++) {
            tax = taxInfo.get(i);
            // A sundry whose master cannot be found keeps its old amount.
            sundry = bal1.getMaster(cache.getUserId(), cmpInfo.SID, tax.Code);
            if (sundry == null) {
                continue;
            }

            //If Automatically Calculate
            if (sundry.I2 == 1) {
                // Item total 1000 with I3 8, D1 0 and Rate 5 gives Amount 50. I3 6 bases on
                // getTaxableAmount, which looks sundries up in the tax popup's ddlBillSundry.
                switch (sundry.I3) {
                    //taxAmount = Amount x Percentage
                    case 0://On Price
                        taxAmount = 0.00;
                        for (EMobileItem item : itemInfo) {
                            if (sundry.D1 == 0) {
                                taxAmount += item.Price * item.Quantity;
                            } else {
                                taxAmount += ((item.Quantity * item.Price) / 100) * sundry.D1;
                            }
                        }
                        break;

                    //taxAmount = Amount x Percentage
                    case 1://On Mrp
                        taxAmount = 0.00;
                        for (EMobileItem item : itemInfo) {
                            if (sundry.D1 == 0) {
                                taxAmount += item.MRPPrice * item.Quantity;
                            } else {
                                taxAmount += ((item.Quantity * item.MRPPrice) / 100) * sundry.D1;
                            }
                        }
                        break;

                    //taxAmount = Amount x Percentage
                    case 8://Total
                        if (sundry.D1 != 0) {
                            taxAmount = (itmAmount / 100) * sundry.D1;
                        } else {
                            taxAmount = itmAmount;
                        }
                        break;

                    case 2: //Total + Discount

                        //Adjust Tax Based on Percentage
                        if (sundry.D1 != 0) {
                            taxAmount = (itmAmount / 100) * sundry.D1;
                        } else {
                            taxAmount = itmAmount;
                        }
                        break;

                    // Here the base is the sundry just before this one in taxInfo, whereas the
                    // percentage watcher uses the last sundry in the list; the first sundry gets
                    // 0.
                    case 4: //Previous Sundry Total

                        if (taxInfo.size() > 0) {
                            //Preserve Current Sundry Amount
                            if (i > 0) {
                                EMobileVoucherTax currentTax = taxInfo.get(i - 1);
                                if (sundry.D1 == 0) {
                                    taxAmount = currentTax.Amount;
                                } else {
                                    taxAmount = (currentTax.Amount / 100) * sundry.D1;
                                }
                            } else {
                                taxAmount = 0.00;
                            }
                        }

                        break;

                    case 6: //Taxable Amount Total
                        taxAmount = getTaxableAmount();

                        //Now get Taxable Amount on Percentage
                        if (sundry.D1 != 0) {
                            taxAmount = (taxAmount / 100) * sundry.D1;
                        }

                }

                //Apply Tax Rate
                tax.Amount = (taxAmount / 100) * tax.Rate;
            }
            //If Automatically Calculate For Qty
            else if (sundry.I2 == 2) {
                // Quantity-based sundries multiply total Quantity (I2 2) or total AltQuantity (I2
                // 3) by Rate; sundries with any other I2 keep their amount.
                double qtyAmt = 0.00;
                for (EMobileItem item : itemInfo) {
                    qtyAmt += item.Quantity;
                }

                //Apply Tax Amount
                tax.Amount = qtyAmt * tax.Rate;
            } else if (sundry.I2 == 3) {
                double qtyAmt = 0.00;
                for (EMobileItem item : itemInfo) {
                    qtyAmt += item.AltQuantity;
                }

                //Apply Tax Amount
                tax.Amount = qtyAmt * tax.Rate;
            }
        }
        // The master lookup object is released only after every sundry has been processed.
        bal1.destroy();
    }

    /**
     * Row-menu actions from SaleItemAdapter. Edit reopens the item popup filled with the line;
     * delete follows deleteItem's refresh with the sundry, tax-total and grand-total steps.
     */
    public void adapterItemMenuClick(int itemId, int position) {
        try {
            switch (itemId) {
                case R.id.edit:
                    editItem(position);
                    break;

                case R.id.delete:
                    deleteItem(position);
                    updateSundries();
                    populateTaxList();
                    EMobileCompanyFull cmpInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    taxTotal.setText(Utility.roundOffDecimals(cmpInfo.CountryCode, amountDecimals, adjustTaxTotal()));
                    adjustGrandTotal();
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Opens the item popup and fills it from the stored line. The five linked watchers are
     * detached while filling, so the stored values are not recomputed from one another, then
     * reattached.
     */
    private void editItem(int position) throws Exception {
        EMobileItem item = adapter.getItem(position);

        //Fill Item Form
        openItemPopup();

        //Remove All Events
        txtQuantity.removeTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
        txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
        txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
        txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

        ddlItemGroup.setEnabled(false);

        ddlItem.setSelectedItem("Code", Long.valueOf(item.Code));
        // The tag puts preserveItem into edit mode; item and group stay locked so the edited line
        // keeps its item.
        ddlItem.setTag(item);
        ddlItem.setEnabled(false);

        // UnitType chooses which unit, quantity and price were entered: 1 means alternate, 0 base,
        // anything else package.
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
        // The line's parameter list and Tax object go back onto their tags, where preserveItem
        // reads them again and the parameter popup starts from that list.
        lblParameter.setTag(item.Parameters);
        txtAmountWithTax.setText(String.valueOf(item.AmountWithTax));
        lblTaxDetail.setTag(item.Tax);

        //Add All Events
        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);
        txtAmount.addTextChangedListener(txtAmountTextChangedListener);
    }

    /**
     * Removes the row through the adapter, then refreshes the item total and serial numbers; the
     * caller recalculates sundries and the grand total.
     */
    private void deleteItem(int position) {
        //Remove Selected Item
        adapter.remove(position);

        //Adjust Totals
        EMobileCompanyFull cmpInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        itemTotal.setText(Utility.roundOffDecimals(cmpInfo.CountryCode, amountDecimals, adjustItemTotal()));

        //Re-Sequence itemInfo List
        adjustItemSerialNumberAndTotal();
    }

    /**
     * Inflates the item form, rebinds the item fields and their watchers to it, loads item groups
     * for the company, and shows it as a dialog.
     */
    private void openItemPopup() throws Exception {
        View addmoreView = getLayoutInflater().inflate(R.layout.inv_sale_item_screen, null);
        this.ddlItemGroup = (DropDownListEx) addmoreView.findViewById(R.id.ddlItemGroup);
        this.ddlItemGroup.setOnItemClickListener(this.ddlItemGroupClickListener);
        this.ddlItem = (DropDownListEx) addmoreView.findViewById(R.id.ddlItem);
        this.ddlItem.setOnItemClickListener(this.ddlItemClickListener);
        this.lblStock = (TextView) addmoreView.findViewById(R.id.lblStock);
        this.ddlUnit = (DropDownListEx) addmoreView.findViewById(R.id.ddlUnit);
        this.ddlUnit.setOnItemClickListener(this.ddlUnitClickListener);
        this.txtQuantity = (EditText) addmoreView.findViewById(R.id.txtQuantity);
        this.txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
        this.lblParameter = (TextView) addmoreView.findViewById(R.id.lblParameter);
        this.lblParameter.setOnClickListener(this.lblParameterClickListener);
        this.txtPrice = (EditText) addmoreView.findViewById(R.id.txtPrice);
        this.txtPrice.addTextChangedListener(txtPriceTextChangedListener);
        this.lblItemMRP = (TextView) addmoreView.findViewById(R.id.lblItemMrp);
        this.lblMRP = (TextView) addmoreView.findViewById(R.id.lblMRP);
        this.txtMRP = (EditText) addmoreView.findViewById(R.id.txtMRP);
        this.txtAmount = (EditText) addmoreView.findViewById(R.id.txtAmount);
        this.txtAmount.addTextChangedListener(txtAmountTextChangedListener);
        this.lblAmountWithTax = (TextView) addmoreView.findViewById(R.id.lblAmountWithTax);
        this.txtAmountWithTax = (EditText) addmoreView.findViewById(R.id.txtAmountWithTax);
        this.lblTaxDetail = (TextView) addmoreView.findViewById(R.id.lblTaxDetail);
        this.lblTaxDetail.setOnClickListener(this.lblTaxDetailClickListener);
        this.lblDiscountValue = (TextView) addmoreView.findViewById(R.id.lblDiscountValue);
        this.txtDiscountValue = (EditText) addmoreView.findViewById(R.id.txtDiscountValue);
        this.txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
        this.lblDiscountAmount = (TextView) addmoreView.findViewById(R.id.lblDiscountAmount);
        this.txtDiscountAmount = (EditText) addmoreView.findViewById(R.id.txtDiscountAmount);
        this.txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
        this.lblEffectivePrice = (TextView) addmoreView.findViewById(R.id.lblEffectivePrice);
        this.txtEffectivePrice = (TextView) addmoreView.findViewById(R.id.txtEffectivePrice);
        this.txtDescription1 = (EditText) addmoreView.findViewById(R.id.txtDescription1);
        // The tax-detail link and the amount-with-tax fields show only when the chosen sale type
        // has B3 or B13, and stay hidden with no company.
        final EMobileCompanyFull company = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
        if (company != null) {
            this.loadItemGroups(this.cache.getUserId(), company.SID);
            final EMobileMasterFull saleTypeDetail = (EMobileMasterFull)this.ddlSaleType.getSelectedItem();
            if (saleTypeDetail != null) {
                if (saleTypeDetail.B3 || saleTypeDetail.B13) {
                    this.lblTaxDetail.setVisibility(View.VISIBLE);
                    this.lblAmountWithTax.setVisibility(View.VISIBLE);
                    this.txtAmountWithTax.setVisibility(View.VISIBLE);
                } else {
                    this.lblTaxDetail.setVisibility(View.GONE);
                    this.lblAmountWithTax.setVisibility(View.GONE);
                    this.txtAmountWithTax.setVisibility(View.GONE);
                }
            }
        } else {
            this.loadItemGroups(this.cache.getUserId(), 0);
            this.lblTaxDetail.setVisibility(View.GONE);
            this.lblAmountWithTax.setVisibility(View.GONE);
            this.txtAmountWithTax.setVisibility(View.GONE);
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alertDialogBuilder.setView(addmoreView);
        alertDialogBuilder.setTitle("Item");
        // An OK button must exist before show(); its behaviour is then set on the button itself.
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog itemDialog = alertDialogBuilder.create();
        itemDialog.show();
        final AlertDialog loadedDialog = itemDialog;
        // Replaces the default handler so the dialog stays open when the item is not valid.
        itemDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // For a valid line the refresh runs in order: item list, item total, serial
                    // numbers and count, sundries based on the new item total, tax list and total,
                    // grand total. Only then does the dialog close.
                    if(preserveItem()) {
                        populateItemList();
                        final EMobileCompanyFull company = (EMobileCompanyFull) AddSaleVoucherActivity.this.ddlCompany.getSelectedItem();
                        itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));
                        adjustItemSerialNumberAndTotal();
                        updateSundries();
                        populateTaxList();
                        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
                        adjustGrandTotal();
                        loadedDialog.dismiss();
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }
    /**
     * Builds the item-tax form. Each rate watcher is attached before its rate is filled, so the
     * amounts appear at once, and rates are prefilled from the item's tax category.
     */
    private void openItemTaxPopup(EMobileItemTax taxDetail) throws Exception {
        View addmoreView = getLayoutInflater().inflate(R.layout.inv_item_tax_detail, null);
        this.lblSGSTRate = (TextView) addmoreView.findViewById(R.id.lblSGSTRate);
        this.txtSGSTRate = (EditText) addmoreView.findViewById(R.id.txtSGSTRate);
        this.txtSGSTRate.addTextChangedListener(txtSGSTRateTextChangedListener);
        this.lblSGSTAmount = (TextView) addmoreView.findViewById(R.id.lblSGSTAmount);
        this.txtSGSTAmount = (EditText) addmoreView.findViewById(R.id.txtSGSTAmount);
        this.lblCGSTRate = (TextView) addmoreView.findViewById(R.id.lblCGSTRate);
        this.txtCGSTRate = (EditText) addmoreView.findViewById(R.id.txtCGSTRate);
        this.txtCGSTRate.addTextChangedListener(txtCGSTRateTextChangedListener);
        this.lblCGSTAmount = (TextView) addmoreView.findViewById(R.id.lblCGSTAmount);
        this.txtCGSTAmount = (EditText) addmoreView.findViewById(R.id.txtCGSTAmount);
        this.lblIGSTRate = (TextView) addmoreView.findViewById(R.id.lblIGSTRate);
        this.txtIGSTRate = (EditText) addmoreView.findViewById(R.id.txtIGSTRate);
        this.txtIGSTRate.addTextChangedListener(txtIGSTRateTextChangedListener);
        this.lblIGSTAmount = (TextView) addmoreView.findViewById(R.id.lblIGSTAmount);
        this.txtIGSTAmount = (EditText) addmoreView.findViewById(R.id.txtIGSTAmount);
        this.lblCessRate = (TextView) addmoreView.findViewById(R.id.lblCessRate);
        this.txtCessRate = (EditText) addmoreView.findViewById(R.id.txtCessRate);
        this.txtCessRate.addTextChangedListener(txtCessRateTextChangedListener);
        this.lblCessAmount = (TextView) addmoreView.findViewById(R.id.lblCessAmount);
        this.txtCessAmount = (EditText) addmoreView.findViewById(R.id.txtCessAmount);

        final EMobileMasterFull itemItem = (EMobileMasterFull) this.ddlItem.getSelectedItem();
        final EMobileCompanyFull company = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
        MobileMasterSupport mobileMasterSupport = new MobileMasterSupport(this);
        // The tax category comes from the item's CM8 for the selected company.
        EMobileMasterConfigurations taxCategoryDetail = mobileMasterSupport.GetTaxCategoryDetail(this.cache.getUserId(), company.SID, itemItem.CM8);
        final EMobileMasterFull saleTypeDetail = (EMobileMasterFull)this.ddlSaleType.getSelectedItem();
        if (saleTypeDetail != null) {
            // I1 == 0 selects SGST/CGST, anything else IGST.
            if (saleTypeDetail.I1 == 0) {
                this.lblSGSTRate.setVisibility(View.VISIBLE);
                this.txtSGSTRate.setVisibility(View.VISIBLE);
                this.lblSGSTAmount.setVisibility(View.VISIBLE);
                this.txtSGSTAmount.setVisibility(View.VISIBLE);
                this.lblCGSTRate.setVisibility(View.VISIBLE);
                this.txtCGSTRate.setVisibility(View.VISIBLE);
                this.lblCGSTAmount.setVisibility(View.VISIBLE);
                this.txtCGSTAmount.setVisibility(View.VISIBLE);
                this.lblIGSTRate.setVisibility(View.GONE);
                this.txtIGSTRate.setVisibility(View.GONE);
                this.lblIGSTAmount.setVisibility(View.GONE);
                this.txtIGSTAmount.setVisibility(View.GONE);

                // D8 fills SGST and D1 fills CGST; the other branch fills IGST from D2, and D4
                // fills the cess rate when B4 is set.
                this.txtSGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxCategoryDetail.D8));
                this.txtCGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxCategoryDetail.D1));
            } else {
                this.lblSGSTRate.setVisibility(View.GONE);
                this.txtSGSTRate.setVisibility(View.GONE);
                this.lblSGSTAmount.setVisibility(View.GONE);
                this.txtSGSTAmount.setVisibility(View.GONE);
                this.lblCGSTRate.setVisibility(View.GONE);
                this.txtCGSTRate.setVisibility(View.GONE);
                this.lblCGSTAmount.setVisibility(View.GONE);
                this.txtCGSTAmount.setVisibility(View.GONE);
                this.lblIGSTRate.setVisibility(View.VISIBLE);
                this.txtIGSTRate.setVisibility(View.VISIBLE);
                this.lblIGSTAmount.setVisibility(View.VISIBLE);
                this.txtIGSTAmount.setVisibility(View.VISIBLE);

                this.txtIGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxCategoryDetail.D2));
            }
            if (taxCategoryDetail.B4 ) {
                this.lblCessRate.setVisibility(View.VISIBLE);
                this.txtCessRate.setVisibility(View.VISIBLE);
                this.lblCessAmount.setVisibility(View.VISIBLE);
                this.txtCessAmount.setVisibility(View.VISIBLE);

                this.txtCessRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxCategoryDetail.D4));
            } else {
                this.lblCessRate.setVisibility(View.GONE);
                this.txtCessRate.setVisibility(View.GONE);
                this.lblCessAmount.setVisibility(View.GONE);
                this.txtCessAmount.setVisibility(View.GONE);
            }
        }
        // The inner OK image only stores the rates in itemTaxDetail; the dialog's OK also puts
        // them on lblTaxDetail and updates the amount with tax.
        this.btnOK = (ImageView) addmoreView.findViewById(R.id.btnOK);
        this.btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preserveItemTax();
                } catch (Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alertDialogBuilder.setView(addmoreView);
        alertDialogBuilder.setTitle("Item wise Tax");
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog taxDialog = alertDialogBuilder.create();
        taxDialog.show();
        final AlertDialog loadedDialog = taxDialog;
        taxDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preserveItemTax();
                    lblTaxDetail.setTag(itemTaxDetail);
                    double amount = Utility.parseDouble(txtAmount.getText().toString());
                    final EMobileCompanyFull company = (EMobileCompanyFull) AddSaleVoucherActivity.this.ddlCompany.getSelectedItem();
                    // Amount with tax is the line amount plus TotalGstAmount: 1000 plus SGST 90
                    // and CGST 90 gives 1180.
                    txtAmountWithTax.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount + itemTaxDetail.TotalGstAmount));
                    loadedDialog.dismiss();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }
    /**
     * Two-tab popup: Add takes one row of up to three parameter values plus a quantity, and List
     * shows parameterList.
     */
    private void openParameterPopup(List<EMobileParameter> parameters) throws Exception {
        View addmoreView = getLayoutInflater().inflate(R.layout.inv_item_parameter_screen, null);
        TabHost host = (TabHost) addmoreView.findViewById(R.id.tabHost);
        host.setup();
        TabHost.TabSpec spec1 =host.newTabSpec("Add");
        spec1.setIndicator("Add");
        spec1.setContent(R.id.add_parameter_tab);

        TabHost.TabSpec spec2 =host.newTabSpec("List");
        spec2.setIndicator("List");
        spec2.setContent(R.id.list_parameter_tab);

        host.addTab(spec1);
        host.addTab(spec2);

        this.lblParameter1 = (TextView) addmoreView.findViewById(R.id.lblParameter1);
        this.txtParameter1 = (EditText) addmoreView.findViewById(R.id.txtParameter1);
        this.ddlParameter1 = (DropDownListEx) addmoreView.findViewById(R.id.ddlParameter1);
        this.lblParameter2 = (TextView) addmoreView.findViewById(R.id.lblParameter2);
        this.txtParameter2 = (EditText) addmoreView.findViewById(R.id.txtParameter2);
        this.ddlParameter2 = (DropDownListEx) addmoreView.findViewById(R.id.ddlParameter2);
        this.lblParameter3 = (TextView) addmoreView.findViewById(R.id.lblParameter3);
        this.txtParameter3 = (EditText) addmoreView.findViewById(R.id.txtParameter3);
        this.ddlParameter3 = (DropDownListEx) addmoreView.findViewById(R.id.ddlParameter3);
        this.txtParameterQuantity = (EditText) addmoreView.findViewById(R.id.txtQuantity);
        this.btnAddParameter = (ImageView) addmoreView.findViewById(R.id.btnAdd);
        this.btnAddParameter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preserveParameter();
                } catch (Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
        this.lstParameters = (ListView) addmoreView.findViewById(R.id.lstParameters);
        this.parameterAdapter = new ParameterItemAdapter(this, this.parameterList);
        this.lstParameters.setAdapter(this.parameterAdapter);
        // One definition hides parameters 2 and 3, two definitions hide parameter 3, and three or
        // more show all three; definitions past the third are not shown.
        int count = parameters.size();
        if (count == 1) {
            parseParameter1(parameters);
            this.lblParameter2.setVisibility(View.GONE);
            this.txtParameter2.setVisibility(View.GONE);
            this.ddlParameter2.setVisibility(View.GONE);
            this.lblParameter3.setVisibility(View.GONE);
            this.txtParameter3.setVisibility(View.GONE);
            this.ddlParameter3.setVisibility(View.GONE);
        } else if (count == 2) {
            parseParameter1(parameters);
            parseParameter2(parameters);
            this.lblParameter3.setVisibility(View.GONE);
            this.txtParameter3.setVisibility(View.GONE);
            this.ddlParameter3.setVisibility(View.GONE);
        } else {
            parseParameter1(parameters);
            parseParameter2(parameters);
            parseParameter3(parameters);
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alertDialogBuilder.setView(addmoreView);
        alertDialogBuilder.setTitle("Parameters");
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog parameterDialog = alertDialogBuilder.create();
        parameterDialog.show();
        final AlertDialog loadedDialog = parameterDialog;
        parameterDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double quantity = 0;
                try {
                    // The item quantity becomes the sum of the entered parameter quantities.
                    for (EMobileItemParameter parameter : parameterList) {
                        quantity += parameter.QuantityEntered;
                    }
                    // Rows with 2, 3 and 5 set the quantity to 10, which fires the quantity
                    // watcher; with no rows the quantity is left alone. The tag gets a copy, so
                    // the next popup starts from it.
                    if (parameterList.size() > 0) {
                        txtQuantity.setText(String.valueOf(quantity));
                    }
                    List<EMobileItemParameter> params = new ArrayList<EMobileItemParameter>();
                    params.addAll(parameterList);
                    lblParameter.setTag(params);
                    loadedDialog.dismiss();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }


    /**
     * Opens the tax popup, then fills it from the stored sundry with both watchers detached; the
     * tag makes preserveTax update that entry.
     */
    private void editTax(int position) throws Exception {
        EMobileVoucherTax tax = taxAdapter.getItem(position);

        openTaxPopup();

        txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

        ddlBillSundry.setSelectedItem("Code", Long.valueOf(tax.Code));

        EMobileMasterFull taxMaster = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
        ddlBillSundry.setTag(tax);
        ddlBillSundry.setEnabled(false);

        // Account drop-downs are preselected only for the sundry kinds whose account lists the
        // bill-sundry listener shows.
        if (!taxMaster.B9 && taxMaster.B11) {
            ddlBillSundrySaleAccount.setSelectedItem("Code", Long.valueOf(tax.SaleAccountCode));
        }

        if (!taxMaster.B9 && taxMaster.B12) {
            ddlBillSundryPartyAccount.setSelectedItem("Code", Long.valueOf(tax.PartyAccountCode));
        }

        // I2 0 keeps the percentage locked at 0.0, as the listener does; other kinds restore the
        // stored Rate.
        if (taxMaster.I2 == 0) {
            txtTaxPercent.setText("0.0");
            txtTaxPercent.setEnabled(false);
        } else {
            txtTaxPercent.setEnabled(true);
            txtTaxPercent.setText(String.valueOf(tax.Rate));
        }

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        txtTaxNarration.setText(tax.Narration);
        txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, tax.Amount));

        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
    }

    /**
     * The remaining sundries keep their amounts; only the tax total and grand total are refreshed.
     */
    private void deleteTax(int position) {
        taxAdapter.remove(position);
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
        adjustGrandTotal();
    }

    /**
     * Inflates the bill-sundry form, rebinds its fields and watchers, and loads the sundries for
     * the company SID, or 0 without a company.
     */
    private void openTaxPopup() throws Exception {
        View popupView = getLayoutInflater().inflate(R.layout.inv_voucher_billsundry_screen, null);

        ddlBillSundry = popupView.findViewById(R.id.ddlBillSundry);
        ddlBillSundry.setOnItemClickListener(ddlBillSundryClickListener);

        lblBillSundrySaleAccount = popupView.findViewById(R.id.lblBillSundryAccount);
        ddlBillSundrySaleAccount = popupView.findViewById(R.id.ddlBillSundryAccount);

        lblBillSundryParty = popupView.findViewById(R.id.lblBillSundryParty);
        ddlBillSundryPartyAccount = popupView.findViewById(R.id.ddlBillSundryParty);

        lblTaxPercent = popupView.findViewById(R.id.lblTaxPercent);
        txtTaxPercent = popupView.findViewById(R.id.txtTaxPercent);
        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);

        txtTaxAmount = popupView.findViewById(R.id.txtAmount);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);

        txtTaxNarration = popupView.findViewById(R.id.txtNarration);

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        if (company != null) {
            loadBillSundry(cache.getUserId(), company.SID);
        } else {
            loadBillSundry(cache.getUserId(), 0L);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setView(popupView);
        builder.setTitle("Tax");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View currentView) {
                try {
                    // OK adds or updates the sundry, rebuilds the list, and refreshes the tax and
                    // grand totals; an invalid sundry keeps the dialog open.
                    if (preserveTax()) {
                        populateTaxList();

                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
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

    /**
     * Writes the popup into a new sundry or the edited one. New entries copy code, name, I2 and D2
     * from the master, while TaxNature is refreshed from the master's I1 on every save.
     */
    private boolean preserveTax() throws ParseException {
        if (!validateTax()) {
            return false;
        }

        EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

        if (billSundry == null) {
            return false;
        }

        boolean isUpdate = false;

        if (ddlBillSundry.getTag() != null && ddlBillSundry.getTag() instanceof EMobileVoucherTax) {
            isUpdate = true;
        }

        EMobileVoucherTax tax;

        if (isUpdate) {
            int index = taxInfo.indexOf(ddlBillSundry.getTag());
            tax = taxInfo.get(index);
        } else {
            tax = new EMobileVoucherTax();
            tax.SerialNo = taxInfo.size() + 1;
            tax.Code = billSundry.Code;
            tax.BillSundryName = billSundry.Name;
            tax.I2 = billSundry.I2;
            tax.D2 = billSundry.D2;
        }

        tax.TaxNature = (byte) billSundry.I1;

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        // Rate is stored only for I2 other than 0; updateSundries recomputes I2 1, 2 and 3
        // sundries from this Rate.
        if (billSundry.I2 != 0) {
            tax.Rate = Utility.parseDouble(txtTaxPercent.getText().toString());
        }

        tax.Amount = Utility.parseDouble(txtTaxAmount.getText().toString());
        tax.Narration = txtTaxNarration.getText().toString();

        EMobileMasterFull saleAccount = (EMobileMasterFull) ddlBillSundrySaleAccount.getSelectedItem();

        // Account codes are copied whenever a row is selected, even from a hidden drop-down;
        // AddAccountsInfo posts only positive codes.
        if (saleAccount != null) {
            tax.SaleAccountCode = saleAccount.Code;
            tax.SaleAccountName = saleAccount.Name;
        }

        EMobileMasterFull party = (EMobileMasterFull) ddlBillSundryPartyAccount.getSelectedItem();

        if (party != null) {
            tax.PartyAccountCode = party.Code;
            tax.PartyAccountName = party.Name;
        }

        if (isUpdate == false) {
            taxInfo.add(tax);
        }

        // Adding a sundry also locks the company drop-down, as adding an item does.
        ddlCompany.setEnabled(false);
        return true;
    }

    /**
     * Row-menu actions from SaleVoucherTaxAdapter: edit refills the tax popup, delete removes the
     * sundry and refreshes the totals.
     */
    public void adapterTaxMenuClick(int actionId, int position) {
        try {
            switch (actionId) {
                case R.id.edit:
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

    /**
     * Taxable amount is price × quantity over all items plus the signed amounts of sundries before
     * the first one whose I5 is 51, 52, 53 or 1. Items 1000 and freight 50 (nature 1) followed by
     * an I5 52 sundry give 1050. Masters are found by Name in the tax popup's ddlBillSundry, so
     * that popup must have been opened.
     */
    private double getTaxableAmount() {
        double total = 0;
        double totalTax = 0;

        for (EMobileItem item : itemInfo) {
            total += item.Price * item.Quantity;
        }

        for (EMobileVoucherTax tax : taxInfo) {
            int index = ddlBillSundry.getItemIndex("Name", tax.BillSundryName);
            EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry.getItem(index);

            if (billSundry.I5 == 51 || billSundry.I5 == 52 || billSundry.I5 == 53 || billSundry.I5 == 1) {
                break;
            }

            if (tax.TaxNature == 1) {
                totalTax += tax.Amount;
            } else {
                totalTax += (tax.Amount * -1);
            }
        }

        total += totalTax;
        return total;
    }

    /**
     * Each call creates a new adapter over taxInfo, with its own multi-select delete.
     */
    private void populateTaxList() {
        final EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        taxAdapter = new SaleVoucherTaxAdapter(this, lstTaxes, taxInfo, company.CountryCode);
        lstTaxes.setAdapter(taxAdapter);

        // Allow selecting several taxes at once through the contextual action bar
        lstTaxes.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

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
                mode.getMenuInflater().inflate(R.menu.voucher_tax_action_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            selected = taxAdapter.getSelectedIds();

                            // Remove the selected taxes, from the last position backwards
                            for (int i = (selected.size() - 1); i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileVoucherTax tax = taxAdapter.getItem(selected.keyAt(i));
                                    taxAdapter.remove(tax);
                                }
                            }

                            // After deleting sundries, only the tax total and grand total are
                            // refreshed.
                            EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                            taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
                            adjustGrandTotal();
                            showMessageToast("Tax(es) deleted successfully.");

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
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });
    }

    /**
     * Adds one parameter row from the Add tab. For each parameter whose label is shown, the value
     * comes from the text field when that is shown, otherwise from the drop-down's Name and Alias.
     */
    private void preserveParameter() {
        if (!validateParameter()) {
            return;
        }

        EMobileItemParameter parameter = new EMobileItemParameter();
        parameter.SerialNo = parameterList.size() + 1;

        if (lblParameter1.isShown()) {
            parameter.P1Name = lblParameter1.getText().toString();

            if (txtParameter1.isShown()) {
                parameter.P1Value = txtParameter1.getText().toString();
                parameter.P1Alias = ""; // No alias for a text value.
            } else {
                EMobileParameterValue paramValue = (EMobileParameterValue) ddlParameter1.getSelectedItem();

                if (paramValue != null) {
                    parameter.P1Value = paramValue.Name;
                    parameter.P1Alias = paramValue.Alias;
                }
            }
        }

        if (lblParameter2.isShown()) {
            parameter.P2Name = lblParameter2.getText().toString();

            if (txtParameter2.isShown()) {
                parameter.P2Value = txtParameter2.getText().toString();
                parameter.P2Alias = ""; // No alias for a text value.
            } else {
                EMobileParameterValue paramValue = (EMobileParameterValue) ddlParameter2.getSelectedItem();

                if (paramValue != null) {
                    parameter.P2Value = paramValue.Name;
                    parameter.P2Alias = paramValue.Alias;
                }
            }
        }

        if (lblParameter3.isShown()) {
            parameter.P3Name = lblParameter3.getText().toString();

            if (txtParameter3.isShown()) {
                parameter.P3Value = txtParameter3.getText().toString();
                parameter.P3Alias = ""; // No alias for a text value.
            } else {
                EMobileParameterValue paramValue = (EMobileParameterValue) ddlParameter3.getSelectedItem();

                if (paramValue != null) {
                    parameter.P3Value = paramValue.Name;
                    parameter.P3Alias = paramValue.Alias;
                }
            }
        }

        parameter.QuantityEntered = Utility.parseDouble(txtParameterQuantity.getText().toString());

        // The list adapter is replaced so the List tab shows the new row; the inputs are then
        // cleared for the next row.
        parameterList.add(parameter);
        parameterAdapter = new ParameterItemAdapter(this, parameterList);
        lstParameters.setAdapter(parameterAdapter);

        // Reset after adding to list.
        txtParameter1.setText("");
        ddlParameter1.setText("");
        txtParameter2.setText("");
        ddlParameter2.setText("");
        txtParameter3.setText("");
        ddlParameter3.setText("");
        txtParameterQuantity.setText("");
    }

    /**
     * Reads all eight rate and amount fields, hidden ones included, and totals the four amounts
     * into TotalGstAmount: SGST 90 and CGST 90 with no IGST or cess give 180.
     */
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

        tax.TotalGstAmount = tax.SgstAmount + tax.CgstAmount + tax.IgstAmount + tax.CessAmount;

        itemTaxDetail = tax;
    }

    /**
     * result stays true only when every shown text field is blank and no shown drop-down has a
     * selection, so one filled parameter is enough. The quantity must then be present and above 0.
     */
    private boolean validateParameter() {
        boolean result;

        result = txtParameter1.isShown() && !txtParameter1.getText().toString().trim().isEmpty() ? false : true;
        result = txtParameter2.isShown() && !txtParameter2.getText().toString().trim().isEmpty() ? false : result;
        result = txtParameter3.isShown() && !txtParameter3.getText().toString().trim().isEmpty() ? false : result;

        result = ddlParameter1.isShown() && ddlParameter1.getSelectedItem() != null ? false : result;
        result = ddlParameter2.isShown() && ddlParameter2.getSelectedItem() != null ? false : result;
        result = ddlParameter3.isShown() && ddlParameter3.getSelectedItem() != null ? false : result;

        if (result) {
            showMessageBox("Item parameters are required.");
            return false;
        }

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

    /**
     * Type 1 parameters are free text prefilled with Value; Type 2 parameters are choices parsed
     * from Value into a drop-down listed by Alias.
     */
    private void parseParameter1(List<EMobileParameter> parameterList) {
        EMobileParameter param1 = parameterList.get(0);

        lblParameter1.setText(param1.Name);

        if (param1.Type == 1) {
            txtParameter1.setText(param1.Value);
            ddlParameter1.setVisibility(View.GONE);
        } else if (param1.Type == 2) {
            txtParameter1.setVisibility(View.GONE);

            List<EMobileParameterValue> list = parseParameterValues(param1.Value);
            ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, "Alias");
            ddlParameter1.setAdapter(adapter, list);
        }
    }

    /**
     * Same layout rule as parseParameter1, applied to the second definition.
     */
    private void parseParameter2(List<EMobileParameter> parameterList) {
        EMobileParameter param2 = parameterList.get(1);

        lblParameter2.setText(param2.Name);

        if (param2.Type == 1) {
            txtParameter2.setText(param2.Value);
            ddlParameter2.setVisibility(View.GONE);
        } else if (param2.Type == 2) {
            txtParameter2.setVisibility(View.GONE);

            List<EMobileParameterValue> list = parseParameterValues(param2.Value);
            ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, "Alias");
            ddlParameter2.setAdapter(adapter, list);
        }
    }

    /**
     * Same layout rule as parseParameter1, applied to the third definition.
     */
    private void parseParameter3(List<EMobileParameter> parameterList) {
        EMobileParameter param3 = parameterList.get(2);

        lblParameter3.setText(param3.Name);

        if (param3.Type == 1) {
            txtParameter3.setText(param3.Value);
            ddlParameter3.setVisibility(View.GONE);
        } else if (param3.Type == 2) {
            txtParameter3.setVisibility(View.GONE);

            List<EMobileParameterValue> list = parseParameterValues(param3.Value);
            ArrayAdapterEx adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, list, "Alias");
            ddlParameter3.setAdapter(adapter, list);
        }
    }

    /**
     * Value holds entries separated by the character with code 255, and entries equal to the text
     * null are skipped. Each other entry is split on the character with code 10 into name, an
     * optional alias and an optional conversion factor.
     */
    private List<EMobileParameterValue> parseParameterValues(String parameterValues) {
        List<EMobileParameterValue> parameterValueList = new ArrayList<>();
        String[] values = parameterValues.split(String.valueOf((char) 255));

        for (int i = 0; i <= values.length - 1; i++) {
            if (!values[i].equals("null")) {
                String[] value = values[i].split(String.valueOf((char) 10)); // value[0] = Name.
                // value[1] = Alias.
                EMobileParameterValue paramValue = new EMobileParameterValue();
                paramValue.Name = value[0];

                if (value.length > 1) {
                    paramValue.Alias = value[1] == null ? "" : value[1];
                }

                if (value.length > 2) {
                    paramValue.ConversionFactor = Utility.parseDouble(value[2]);
                }

                parameterValueList.add(paramValue);
            }
        }

        return parameterValueList;
    }

    /**
     * Only delete is handled for parameter rows; a failure is logged and shown.
     */
    public void adapterParameterMenuClick(int actionId, int position) {
        switch (actionId) {
            case R.id.delete:
                try {
                    deleteParameter(position);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                break;
        }
    }

    /**
     * Renumbers parameterList from 1 after the adapter removes the row, so serial numbers stay
     * consecutive.
     */
    private void deleteParameter(int position) {
        parameterAdapter.remove(position);

        int totalParameters = parameterList.size();

        for (int i = 0; i < totalParameters; i++) {
            EMobileItemParameter parameter = parameterList.get(i);

            if (parameter != null) {
                parameter.SerialNo = i + 1;
            }
        }
    }
}
