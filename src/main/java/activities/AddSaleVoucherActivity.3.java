package activities;

import aloof.peddle.R;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobileSaleVoucher;
import business.MobileVoucherConfiguration;
import controls.DropDownListEx;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileMasterFull;
import entities.EMobileVoucherConfiguration;
import entities.EMobileVoucherTax;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

public class AddSaleVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

	// Voucher
	DropDownListEx ddlCompany;
	DropDownListEx ddlSeries, ddlSaleType;

	// Tax
	EditText txtTaxPercent, txtTaxAmount;
	DropDownListEx ddlBillSundry, ddlBillSundryPartyAccount, ddlBillSundrySaleAccount;

	TextView itemTotal, taxTotal, lblGrandTotal, lblBillSundryParty, lblBillSundrySaleAccount;
	int amountDecimals;

	List<EMobileItem> itemInfo;
	List<EMobileVoucherTax> taxInfo;

	MobileSaleVoucher bal;

	@Override
	public void onDestroy() {
		try {

			super.onDestroy();

			// bal is null if this screen never created it.
			if (bal != null) {
				bal.destroy();
			}

		} catch (Exception ex) {
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());

		}
	}

	/**
	 * Shows or hides the sale and party account pickers, then seeds the percent and amount fields
	 * for the chosen bill sundry. Nothing happens when no company is selected.
	 */
	AdapterView.OnItemClickListener ddlBillSundryClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

				EMobileMasterFull billsundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

				if (company != null) {
					if (billsundry != null) {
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

						// Companies without tax get zero percent and zero amount.
						if (company.TaxApplicable) {
							EMobileMasterFull saletype = (EMobileMasterFull) ddlSaleType.getSelectedItem();

							if (saletype != null) {
								// Fixed amount: the percent is locked at 0 and the amount is taken
								// directly from D2.
								if (billsundry.I2 == 0) { // Fixed Amount

									txtTaxPercent.setText("0.0");
									txtTaxPercent.setEnabled(false);

									txtTaxAmount.setText(
											Utility.roundOffDecimals(company.CountryCode, amountDecimals, billsundry.D2));

								} else {
									txtTaxPercent.setEnabled(true);

									if (billsundry.D2 > 0) {
										txtTaxPercent.setText(
												Utility.roundOffDecimals(company.CountryCode, amountDecimals, billsundry.D2));
									}

									// This runs after the D2 assignment, so a matching I5
									// overrides the percent taken from D2.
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
	 * Recomputes the tax amount from the percent, using the basis in I2 and the base in I3.
	 */
	TextWatcher txtTaxPercentTextChangedListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {

				// The two watchers update each other's fields, so the amount watcher is detached
				// while its text is set here and reattached at the end; otherwise each setText
				// would fire the other watcher and they would loop.
				txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

				EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

				String totalAmount = itemTotal.getText().toString();

				// An empty percent resets the amount to "0.00".
				if (s.toString().isEmpty()) {

					txtTaxAmount.setText("0.00");

				} else if (!totalAmount.isEmpty()) {

					double txtTotal = Utility.parseDouble(totalAmount), taxAmount = 0;

					if (billSundry != null) {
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
								// Case 4 takes its base from the last tax row. With no rows the
								// base stays 0.
								if (taxInfo.size() > 0) {
									EMobileVoucherTax eBillSundry = taxInfo.get(taxInfo.size() - 1);
									taxAmount = (billSundry.D1 == 0 ? eBillSundry.Amount : (eBillSundry.Amount / 100) * billSundry.D1);
								}
								break;
							}

							double taxPercent = Utility.parseDouble(txtTaxPercent.getText().toString());

							// The base from the switch is scaled by the entered percent. Example:
							// items at price 100 and quantity 10 with D1 = 50 give a base of (1000
							// / 100) * 50 = 500; a percent of 10 then gives an amount of 50.
							txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, (taxAmount / 100) * taxPercent));

						} else if (billSundry.I2 == 2) { // Quantity Basis

							double quantity = 0;

							for (EMobileItem eItem : itemInfo) {
								quantity += eItem.Quantity;
							}

							double taxPercent = Utility.parseDouble(txtTaxPercent.getText().toString());

							// Quantity basis: the amount is the total quantity times the rate.
							// Example: quantities 2, 3 and 5 at a rate of 1.5 give 15.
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
	 * Recomputes the percent or rate from an amount the user typed.
	 */
	TextWatcher txtTaxAmountTextChangedListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				// Detached for the same reason as in the percent watcher: setting the percent text
				// must not recompute the amount.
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

							// This is the inverse of the percent watcher: percent = amount * 100 /
							// base. Example: an amount of 50 on a base of 500 gives 10.
							taxAmount = (taxAmt * 100) / (taxAmount);
							txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));

						} else if (billSundry.I2 == 2) { // Quantity Basis
							double quantity = 0;
							for (EMobileItem eItem : itemInfo) {
								quantity += eItem.Quantity;
							}
							double taxAmt = Utility.parseDouble(txtTaxAmount.getText().toString());
							// The inverse of quantity basis: the rate is the amount divided by the
							// total quantity.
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
		// A second BACK press within 2000 ms closes the screen. Every press restarts the window.
		if (backPressed + 2000 > System.currentTimeMillis()) {
			super.close();
		} else {
			showMessageToast("Press BACK again to exit", false);
		}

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
			int id = item.getItemId();

			if (id == R.id.save_menu) {
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				EMobileVoucherTax eTax = new EMobileVoucherTax();
				EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();

				MobileVoucherConfiguration bal = new MobileVoucherConfiguration(this);
				EMobileVoucherConfiguration eSeries = bal.getSeriesConfiguration(cache.getUserId(), company.SID, series.Code);

				// The series setting B63 controls whether a rounding row is added before saving.
				if (eSeries.B63) {

					// Part [1] holds the digits after the decimal point of the displayed grand
					// total.
					String[] roundAmount = lblGrandTotal.getText().toString().split("\\.");

					if (!roundAmount[1].equals("0")) {
						if (eSeries.I20 == 1) {
							// The new row is numbered after the existing tax rows.
							eTax.SerialNo = taxInfo.size() + 1;
							eTax.Code = eSeries.L12;
							eTax.BillSundryName = getSundryName((int) eSeries.L12);
							eTax.TaxNature = 1;
							// Rounds up. Example: a total of 123.40 gives a fraction of 0.40 and a
							// row of 0.60 with TaxNature 1.
							eTax.Amount = 1 - Utility.parseDouble("0." + roundAmount[1]);

						} else if (eSeries.I20 == 2) {
							eTax.SerialNo = taxInfo.size() + 1;
							eTax.Code = eSeries.L11;
							eTax.TaxNature = 0;
							eTax.BillSundryName = getSundryName((int) eSeries.L11);
							// Rounds down. Example: 123.40 gives a row of 0.40 with TaxNature 0.
							eTax.Amount = Utility.parseDouble("0." + roundAmount[1]);

						} else if (eSeries.I20 == 3) {
							// When amountDecimals is 2, this gives 1 digit, so two zeros are
							// appended and the threshold becomes ".500", which is 0.5.
							int decimals = String.valueOf(amountDecimals).length();
							StringBuilder str = new StringBuilder();

							for (int i = 0; i <= decimals; i++) {
								str.append(0);
							}

							double fivePaisa = Utility.parseDouble(".5" + str);

							// A fraction of 0.5 or more rounds up; anything below rounds down.
							// Example: 123.50 adds 0.50, while 123.49 deducts 0.49.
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

					// A row is added only when a branch above assigned it a nonzero code.
					if (eTax.Code != 0) {
						taxInfo.add(eTax);
						populateTaxList();

						taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
					}

				}

				// The grand total is recomputed after any rounding row is added, so the saved
				// voucher includes that row.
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
}
