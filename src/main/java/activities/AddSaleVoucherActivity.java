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

/**
 * Screen for entering a sale voucher across tabs. Each listener logs any exception and shows its
 * message to the user instead of letting it escape the UI callback.
 */
public class AddSaleVoucherActivity extends ActivityBase implements
        TabHost.OnTabChangeListener {

	TabHost tabHost;
	RelativeLayout pnlSaleType, pnlGodown;
	DropDownListEx ddlCompany, ddlSeries, ddlParty, ddlSaleType, ddlGodown,
			ddlItemGroup, ddlItem, ddlUnit, ddlBillSundry, ddlBillSundryPartyAccount,
			ddlBillSundrySaleAccount, ddlParameter1, ddlParameter2, ddlParameter3;
	TextView lblOutstanding, lblStock;
	DateTimePickerEx dtpDate;
    EditTextEx txtNumber;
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
    ListViewEx lstItems, lstTaxes;
    ListView lstParameters;
    SaleItemAdapter adapter;
    ParameterItemAdapter parameterAdapter;
    SaleVoucherTaxAdapter taxAdapter;
    SparseBooleanArray selected;
	/**
	 * Unit price captured when a unit is picked, parsed from the price field.
	 */
	double salePrice;
	EMobileSalesVoucher voucherInfo;
    List<EMobileItem> itemInfo;
	EMobileItemTax itemTaxDetail;
	List<EMobileItemParameter> parameterList;
	List<EMobileVoucherTax> taxInfo;
    List<EMobileAccount> accInfo;
    MobileSaleVoucher bal;
    int amountDecimals;
    /**
     * Starts false for every new screen instance.
     */
    boolean IsSyncedOnline = false;

        View.OnClickListener btnAddClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            try {
                openItemPopup();
            } catch (Exception e) {
                // LOG EXCEPTION.
                LogHelper.writeLog(e);

                // DISPLAY MESSAGE TO USER.
                showMessageBox(e.getMessage());
            }
        }
    };

    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            try {
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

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

					// Set only when a company is chosen. With no company, the previous decimal
					// count is kept.
					amountDecimals = company.AmountDecimals;
				} else {
					// With no company, every list is loaded for company id 0, and both optional
					// panels are hidden.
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
				// The voucher is started fresh after every company change, including a change to
				// no company.
				initializeVoucher();
            } catch (Exception e) {
                // LOG EXCEPTION.
                LogHelper.writeLog(e);

                // DISPLAY MESSAGE TO USER.
                showMessageBox(e.getMessage());
            }
        }
    };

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

						// A negative PD1 is a debit balance. The sign is flipped so the label
						// shows the amount: -250 shows as 250 with " Dr.". Zero and positive
						// balances show with " Cr.".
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

    AdapterView.OnItemClickListener ddlItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            try {
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				EMobileMasterFull selectedItem = (EMobileMasterFull) ddlItem.getSelectedItem();
				EMobileMasterFull selectedSeries = (EMobileMasterFull) ddlSeries.getSelectedItem();
				// Stays 0 when no company is selected. That 0 is passed on to the unit and
				// configuration lookups.
				long companyId = 0;
				EMobileVoucherConfiguration config;

				if (company != null) {
					companyId = company.SID;
				}

				if (company != null && selectedItem != null) {
					loadUnits(cache.getUserId(), companyId, selectedItem.Code, company.PackagingUnit);

					// Users without the stock permission see only In Stock or Out of Stock. A PD1
					// of zero or below counts as out of stock.
					if (userPermissions.hasShowStockQuantityPermission(cache.getUserId())) {
						lblStock.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
								selectedItem.PD1));
					} else if (selectedItem.PD1 > 0) {
						lblStock.setText("In Stock");
					} else {
						lblStock.setText("Out of Stock");
					}

					// Price, effective price and amount are locked or unlocked together, so none
					// of them can be edited around the others.
					if (userPermissions.hasStopPriceEditingPermission(cache.getUserId())) {
						txtPrice.setEnabled(false);
						txtEffectivePrice.setEnabled(false);
						txtAmount.setEnabled(false);
					} else {
						txtPrice.setEnabled(true);
						txtEffectivePrice.setEnabled(true);
						txtAmount.setEnabled(true);
					}

					// The parameter label shows only when the item's group has parameters and the
					// item's B25 flag is set.
					if (isParameterExists(cache.getUserId(), company.SID, selectedItem.Group) && selectedItem.B25) {
						lblParameter.setVisibility(View.VISIBLE);
					} else {
						lblParameter.setVisibility(View.GONE);
					}
				} else {
					loadUnits(cache.getUserId(), companyId, 0, company.PackagingUnit);

					lblStock.setText("");
					lblParameter.setVisibility(View.GONE);
				}

				config = new MobileVoucherConfiguration(getBaseContext())
						.getSeriesConfiguration(cache.getUserId(), companyId, selectedSeries.Code);

				//region SHOW/HIDE DEPENDING ON SERIES CONFIGURATION
				if (company != null && selectedSeries != null) {
					// SHOW/HIDE DISCOUNT VALUE & AMOUNT.
					if (config.B3) {
						lblDiscountValue.setVisibility(View.VISIBLE);
						txtDiscountValue.setVisibility(View.VISIBLE);
						lblDiscountAmount.setVisibility(View.VISIBLE);
						txtDiscountAmount.setVisibility(View.VISIBLE);
						lblEffectivePrice.setVisibility(View.VISIBLE);
						txtEffectivePrice.setVisibility(View.VISIBLE);
					}

					// SHOW/HIDE MRP.
					if (config.B61) {
						lblMRP.setVisibility(View.VISIBLE);
						txtMRP.setVisibility(View.VISIBLE);

						// MRP is filled only when an item is selected. Otherwise the field keeps
						// its old text.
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

	AdapterView.OnItemClickListener ddlUnitClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			try {
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				EMobileMasterFull selectedItem = (EMobileMasterFull) ddlItem.getSelectedItem();
				EMobileMasterFull selectedUnit = (EMobileMasterFull) ddlUnit.getSelectedItem();

				if (company == null || selectedItem == null || selectedUnit == null) {
					txtPrice.setText("");
					lblItemMRP.setText("");
				} else {
					// Price defaulting goes by the unit's list position, not by the unit itself,
					// so it depends on the order loadUnits fills the list. Position 0 always
					// clears the price; positions 1 and 2 are the two units; any later position
					// gets a default only for versions 16 and 17 with packaging units on.
					if (position == 0) {
						txtPrice.setText("");
						lblItemMRP.setText("");
					} else if (position == 1) {
						if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
							// Version is compared as text. Versions other than 16 and 17 pick the
							// formula by the B20 flag; 16 and 17 pick it by I7.
							if (!"16".equals(company.Version) && !"17".equals(company.Version)) {
								if (selectedItem.B20) {
									// The D3 by D1 product is written without rounding: D3 = 10
									// and D1 = 12 give "120.0".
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
							if (!"16".equals(company.Version) && !"17".equals(company.Version)) {
								if (!selectedItem.B20) {
									// This division is also written without rounding: 10 / 12
									// shows as "0.8333333333333334". Only the later-position
									// branch passes through roundOffDecimals.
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
						txtPrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
								selectedItem.D25));
					}

					// salePrice is read back from the field, so when defaulting is stopped it
					// takes whatever price the field already held.
					salePrice = Utility.parseDouble(txtPrice.getText().toString());

					// Effective price is reset to the plain price on every unit pick, so any
					// discount shown before is overwritten.
					txtEffectivePrice.setText(txtPrice.getText().toString());

					// DISPLAY ITEM MRP.
					if (userPermissions.hasShowItemMRPPermission(cache.getUserId())) {
						// Without this permission the MRP label is left as it was, not cleared.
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

    View.OnClickListener btnAddTaxClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            try {
                // Taxes can only be added once the voucher holds at least one item.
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

}
