package activities;

import aloof.peddle.R;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobilePurchaseVoucher;
import controls.DropDownListEx;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileMasterFull;
import entities.EMobilePurchaseVoucher;
import entities.EMobileVoucherTax;
import java.util.List;
import utilities.LogHelper;
import utilities.Utility;

/**
 * Screen for editing a purchase voucher. The tax amount and tax percent fields are kept in step
 * with each other through two mirrored text watchers.
 */
public class EditPurchaseVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

	MobilePurchaseVoucher bal;
	EMobilePurchaseVoucher voucherInfo;

	EMobileCompanyFull companyInfo;

	DropDownListEx ddlCompany;
	DropDownListEx ddlPurchaseType;

	DropDownListEx ddlBillSundry;
	TextView lblBillSundryPurchaseAccount;
	DropDownListEx ddlBillSundryPurchaseAccount;
	TextView lblBillSundryParty;
	DropDownListEx ddlBillSundryPartyAccount;
	EditText txtTaxPercent;
	EditText txtTaxAmount;

	TextView itemTotal;
	List<EMobileItem> itemInfo;
	List<EMobileVoucherTax> taxInfo;
	int amountDecimals;
	boolean signLocChangesSaved; // only for Action Edit, flag to check did user saved the signature location change
	boolean firstTimeEdit; // only for action edit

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
										EMobileVoucherTax voucher = taxInfo.get((taxInfo.size() - 1));
										if (bilSundry.D1 == 0) {
											itemAmount = voucher.Amount;
										} else {
											itemAmount = ((voucher.Amount) / 100) * bilSundry.D1;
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
										EMobileVoucherTax voucher = taxInfo.get((taxInfo.size() - 1));
										if (bilSundry.D1 == 0) {
											itemAmount = voucher.Amount;
										} else {
											itemAmount = ((voucher.Amount) / 100) * bilSundry.D1;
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
		try {
			// On a first-time edit with unsaved signature location changes, the interim save runs
			// first. If it fails, the press is consumed before the exit timer is touched.
			if (firstTimeEdit && !signLocChangesSaved) {
				if (!saveVoucherInterim(true)) {
					return;
				}
			}
			// A second press within 2000 ms releases the voucher lock and closes. Any other press
			// only shows the toast. Every press that gets this far restarts the timer.
			if (backPressed + 2000 > System.currentTimeMillis()) {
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// Status 2 gets the first action menu, and every other status gets the second.
		if (voucherInfo.Status == 2) {
			menuInflater.inflate(R.menu.voucher_action_menu_1, menu);
		} else {
			menuInflater.inflate(R.menu.voucher_action_menu_2, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Save is handled and consumed here. Other ids go to optionMenuClick and then to the
			// base class.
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
}
