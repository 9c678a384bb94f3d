package activities;

import aloof.peddle.R;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobileSaleOrderVoucher;
import controls.DropDownListEx;

import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileMasterFull;
import entities.EMobileVoucherTax;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

public class AddSaleOrderVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

	MobileSaleOrderVoucher bal;

	EditText txtTaxPercent, txtTaxAmount, txtAmount;
	EditText txtIGSTRate, txtIGSTAmount;
	TextView itemTotal;
	TextView lblBillSundryParty, lblBillSundrySaleAccount;

	DropDownListEx ddlCompany, ddlSaleType;
	DropDownListEx ddlBillSundry, ddlBillSundryPartyAccount, ddlBillSundrySaleAccount;
	/**
	 * Decimal places passed to roundOffDecimals for every amount and percent written to the form.
	 */
	int amountDecimals;

	List<EMobileItem> itemInfo;
	List<EMobileVoucherTax> taxInfo;

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// bal may still be null if the activity is destroyed before it was created.
			if(bal != null) {
				bal.destroy();
			}
		} catch(Exception ex) {
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		long t = System.currentTimeMillis();
		// A second BACK within 2000 ms closes the screen. backPressed is updated on every press,
		// so the window counts from the most recent press.
		if (backPressed + 2000 > t) {
			super.close();
		} else {
			showMessageToast("Press BACK again to exit", false);
		}
		backPressed = t;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.voucher_action_menu, menu);
		return true;
	}

	/**
	 * Recomputes the tax amount from the percent and the base selected by the bill sundry's
	 * I2/I3/D1.
	 */
	TextWatcher txtTaxPercentTextChangedListener = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				// Detach the amount watcher while the amount is written, or the amount watcher
				// would rewrite this percent field and the two would keep triggering each other.
				// It is re-attached at the end.
				txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);
				EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
				String itemTotalAmount = itemTotal.getText().toString();
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				// An empty percent sets the amount to 0.00. The other watcher is detached, so the
				// percent stays empty.
				if (s.toString().isEmpty()) {
					txtTaxAmount.setText("0.00");
				} else if (itemTotalAmount.isEmpty()) {

				} else {
					double percent, itemTotal = 0,qtyTotal = 0, taxAmount;
					// The shown item total is the default base. It is kept as-is for I3 8 and 2
					// when D1 is 0. This local shadows the itemTotal TextView field.
					itemTotal = Utility.parseDouble(itemTotalAmount);
					if (sundry != null) {
						if (sundry.I2 == 1) {
							if (sundry.I3 == 0) {
								itemTotal = 0;
								for (EMobileItem itm : itemInfo) {
									if (sundry.D1 == 0) {
										itemTotal += itm.Price * itm.Quantity;
									} else {
										// A non-zero D1 counts only D1 percent of each line. For
										// example, Price 50, Quantity 4 and D1 50 add 100 rather
										// than 200.
										itemTotal += (itm.Price * itm.Quantity / 100) * (sundry.D1);
									}
								}
							} else if (sundry.I3 == 1) {
								itemTotal = 0;
								for (EMobileItem itm : itemInfo) {
									if (sundry.D1 == 0) {
										itemTotal += itm.MRPPrice * itm.Quantity;
									} else {
										itemTotal += (itm.MRPPrice * itm.Quantity / 100) * (sundry.D1);
									}
								}
							} else if (sundry.I3 == 6) {
								itemTotal = getTaxableAmount();
								if (sundry.D1 != 0) {
									itemTotal = (itemTotal/100) * (sundry.D1);
								}
							} else if (sundry.I3 == 8) {
								if (sundry.D1 != 0) {
									itemTotal = (itemTotal/100) * (sundry.D1);
								}
							} else if (sundry.I3 == 4) {
								if (taxInfo.size() > 0) {
									// Only the last tax entry is used. With no entries the base is
									// 0.
									EMobileVoucherTax vt = taxInfo.get(taxInfo.size() - 1);
									if (sundry.D1 == 0) {
										itemTotal = vt.Amount;
									} else {
										itemTotal = (vt.Amount/100) * (sundry.D1);
									}
								} else {
									itemTotal = 0;
								}
							} else if (sundry.I3 == 2) {
								if (sundry.D1 != 0) {
									itemTotal = (itemTotal/100) * (sundry.D1);
								}
							} else {
								// Any other I3 value gives a base of 0, so the amount comes out 0.
								itemTotal = 0;
							}
							percent = Utility.parseDouble(txtTaxPercent.getText().toString());
							// The amount is a percentage of the chosen base. For example, a base
							// of 200 at 9 percent gives 18.
							taxAmount = (itemTotal / 100) * percent;
							txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
						} else if (sundry.I2 == 2) {
							for (EMobileItem itm: itemInfo) {
								qtyTotal += itm.Quantity;
							}
							percent = Utility.parseDouble(txtTaxPercent.getText().toString());
							// When sundry.I2 is 2, the percent field acts as a per-unit rate on
							// the summed Quantity. For example, 10 units at 2.5 give 25.
							taxAmount = qtyTotal * percent;
							txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
						} else if (sundry.I2 == 3) {
							for (EMobileItem itm: itemInfo) {
								// When sundry.I2 is 3, the rate applies to AltQuantity instead of
								// Quantity.
								qtyTotal += itm.AltQuantity;
							}
							percent = Utility.parseDouble(txtTaxPercent.getText().toString());
							taxAmount = qtyTotal * percent;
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
	 * Recomputes the percent from a typed tax amount using the same base as the percent watcher.
	 */
	TextWatcher txtTaxAmountTextChangedListener = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				// Mirror of the percent watcher: detach it so writing the percent here does not
				// recompute the amount.
				txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);
				EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
				String itemTotalAmount = itemTotal.getText().toString();
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				if (s.toString().isEmpty()) {
					txtTaxPercent.setText("0.00");
				} else if (itemTotalAmount.isEmpty()) {

				} else {
					double percent,itemTotal = 0,qtyTotal = 0, taxAmount;
					itemTotal = Utility.parseDouble(itemTotalAmount);
					if (sundry != null) {
						if (sundry.I2 == 1) {
							if (sundry.I3 == 0) {
								itemTotal = 0;
								for (EMobileItem itm : itemInfo) {
									if (sundry.D1 == 0) {
										itemTotal += itm.Price * itm.Quantity;
									} else {
										itemTotal += (itm.Price * itm.Quantity / 100) * (sundry.D1);
									}
								}
							} else if (sundry.I3 == 1) {
								itemTotal = 0;
								for (EMobileItem itm : itemInfo) {
									if (sundry.D1 == 0) {
										itemTotal += itm.MRPPrice * itm.Quantity;
									} else {
										itemTotal += (itm.MRPPrice * itm.Quantity / 100) * (sundry.D1);
									}
								}
							} else if (sundry.I3 == 6) {
								itemTotal = getTaxableAmount();
								if (sundry.D1 != 0) {
									itemTotal = (itemTotal/100) * (sundry.D1);
								}
							} else if (sundry.I3 == 8) {
								if (sundry.D1 != 0) {
									itemTotal = (itemTotal/100) * (sundry.D1);
								}
							} else if (sundry.I3 == 4) {
								if (taxInfo.size() > 0) {
									EMobileVoucherTax vt = taxInfo.get(taxInfo.size() - 1);
									if (sundry.D1 == 0) {
										itemTotal = vt.Amount;
									} else {
										itemTotal = (vt.Amount/100) * (sundry.D1);
									}
								} else {
									itemTotal = 0;
								}
							} else if (sundry.I3 == 2) {
								if (sundry.D1 != 0) {
									itemTotal = (itemTotal/100) * (sundry.D1);
								}
							} else {
								itemTotal = 0;
							}
							// Reverse of the percent-to-amount formula. For example, an amount of
							// 18 on a base of 200 gives 100 * 18 / 200 = 9.
							percent = 100 * Utility.parseDouble(txtTaxAmount.getText().toString()) / itemTotal;
							txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode,
									amountDecimals, percent));
						} else if (sundry.I2 == 2) {
							for (EMobileItem itm: itemInfo) {
								qtyTotal += itm.Quantity;
							}
							taxAmount = Utility.parseDouble(txtTaxAmount.getText().toString());
							percent = taxAmount / qtyTotal;
							txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, percent));
						} else if (sundry.I2 == 3) {
							for (EMobileItem itm: itemInfo) {
								qtyTotal += itm.AltQuantity;
							}
							taxAmount = Utility.parseDouble(txtTaxAmount.getText().toString());
							percent = taxAmount / qtyTotal;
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
	};

	TextWatcher txtIGSTRateTextChangedListener = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				if (s.toString().isEmpty()) {
					txtIGSTAmount.setText("0.00");
				} else {
					double amount, percent;
					amount = Utility.parseDouble(txtAmount.getText().toString());
					percent = Utility.parseDouble(txtIGSTRate.getText().toString());
					// IGST amount is a plain percentage of txtAmount. For example, 1000 at 18
					// gives 180.
					amount = amount * percent / 100;
					EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
					txtIGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
				}
			} catch (Exception ex) {
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};

	AdapterView.OnItemClickListener ddlBillSundryClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int itemId, long arg3) {
			try {
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				EMobileMasterFull data = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
				// With no company selected, nothing is changed.
				if (company != null)  {
					if (data != null) {
						// Both account dropdowns are loaded through loadBillSundryParty. When B11
						// and B12 are both true, it runs twice.
						if (!data.B9 && data.B11) {
							ddlBillSundrySaleAccount.setVisibility(View.VISIBLE);
							lblBillSundrySaleAccount.setVisibility(View.VISIBLE);
							loadBillSundryParty(cache.getUserId(), company.SID);
						} else {
							ddlBillSundrySaleAccount.setVisibility(View.GONE);
							lblBillSundrySaleAccount.setVisibility(View.GONE);
						}
						if (!data.B9 && data.B12) {
							ddlBillSundryPartyAccount.setVisibility(View.VISIBLE);
							lblBillSundryParty.setVisibility(View.VISIBLE);
							loadBillSundryParty(cache.getUserId(), company.SID);
						} else {
							ddlBillSundryPartyAccount.setVisibility(View.GONE);
							lblBillSundryParty.setVisibility(View.GONE);
						}

						if (company.TaxApplicable) {
							EMobileMasterFull saleType = ((EMobileMasterFull)ddlSaleType.getSelectedItem());
							// With no sale type selected, the tax fields are left untouched.
							if (saleType != null) {
								if (data.I2 == 0)  {
									// setText fires the percent watcher, which recomputes the
									// amount. The amount is therefore written after it so D2 is
									// the value that remains.
									txtTaxPercent.setText("0.0");
									txtTaxPercent.setEnabled(false);
									txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode,
											amountDecimals,
											data.D2));
								} else {
									txtTaxPercent.setEnabled(true);
									if (data.D2 > 0) {
										txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
												data.D2));
									}
									// These checks run after the D2 check, so a matching I5
									// overrides the percent taken from D2. Each setText also
									// recomputes the amount through the percent watcher.
									if(data.I5 == 51){
										txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode,
												amountDecimals,
												saleType.D4));
									}
									if(data.I5 == 52 || data.I5 == 53 || data.I5 == 1){
										txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode,
												amountDecimals,
												saleType.D1));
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
}
