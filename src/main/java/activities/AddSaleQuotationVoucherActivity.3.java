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
import business.MobileSaleQuotationVoucher;
import controls.DropDownListEx;

import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileMasterFull;
import entities.EMobileVoucherTax;
import java.util.Iterator;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

/**
 * This screen adds a sale quotation voucher. It keeps the bill sundry tax percent and tax amount
 * fields in step in both directions.
 */
public class AddSaleQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
    MobileSaleQuotationVoucher bal;
    DropDownListEx ddlCompany;
    DropDownListEx ddlSaleType;
    EditText txtAmount;
    EditText txtTaxPercent;
    TextView itemTotal;
    EditText txtTaxAmount;
    TextView lblBillSundrySaleAccount;
    TextView lblBillSundryParty;
    DropDownListEx ddlBillSundrySaleAccount;
    DropDownListEx ddlBillSundryPartyAccount;
    DropDownListEx ddlBillSundry;
    EditText txtIGSTRate;
    EditText txtIGSTAmount;
    /**
     * When a bill sundry is picked, this shows or hides its account dropdowns and fills the tax
     * percent for the selected company and sale type.
     */
    AdapterView.OnItemClickListener ddlBillSundryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
                // If no company is selected, nothing changes.
                if (company != null) {
                    if (billSundry != null) {
                        // The sale account dropdown is shown only when B9 is false and B11 is
                        // true. When B9 is true, both account dropdowns stay hidden.
                        if (!billSundry.B9 && billSundry.B11) {
                            ddlBillSundrySaleAccount.setVisibility(View.VISIBLE);
                            lblBillSundrySaleAccount.setVisibility(View.VISIBLE);
                            // The same loader is called in both branches, so it runs once for each
                            // account dropdown that is shown.
                            loadBillSundryParty(cache.getUserId(), company.SID);
                        } else {
                            ddlBillSundrySaleAccount.setVisibility(View.GONE);
                            lblBillSundrySaleAccount.setVisibility(View.GONE);
                        }
                        if (!billSundry.B9 && billSundry.B12) {
                            ddlBillSundryPartyAccount.setVisibility(View.VISIBLE);
                            lblBillSundryParty.setVisibility(View.VISIBLE);
                            loadBillSundryParty(cache.getUserId(), company.SID);
                        } else {
                            ddlBillSundryPartyAccount.setVisibility(View.GONE);
                            lblBillSundryParty.setVisibility(View.GONE);
                        }
                        if (company.TaxApplicable) {
                            EMobileMasterFull saletype = (EMobileMasterFull) ddlSaleType.getSelectedItem();
                            // If no sale type is selected, the tax fields are left as they were.
                            if (saletype != null) {
                                // When I2 is 0, the percent is fixed at 0.0 and the amount comes
                                // straight from D2. Neither text watcher computes anything for I2
                                // of 0, so the value written here is not overwritten by them.
                                if (billSundry.I2 == 0) {
                                    txtTaxPercent.setText("0.0");
                                    txtTaxPercent.setEnabled(false);
                                    txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, billSundry.D2));
                                } else {
                                    txtTaxPercent.setEnabled(true);
                                    if (billSundry.D2 > 0.0) {
                                        txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, billSundry.D2));
                                    }
                                    // These checks run after the D2 assignment, so for I5 of 51,
                                    // 52, 53 or 1 the rate from the sale type replaces the one
                                    // taken from D2.
                                    if (billSundry.I5 == 51) {
                                        txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, saletype.D4));
                                    }
                                    if (billSundry.I5 == 52 || billSundry.I5 == 53 || billSundry.I5 == 1) {
                                        txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, saletype.D1));
                                    }
                                }
                            }
                        } else {
                            // A company without tax applicable always gets zero percent and zero
                            // amount.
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
     * When the percent changes, this recomputes the tax amount from a base chosen by I2 and I3.
     */
    TextWatcher txtTaxPercentTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // detach the paired watcher so the two fields don't keep updating each other
                txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);
                EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
                String amount1 = itemTotal.getText()
                        .toString();
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                double amount, taxable, tax, taxrate, taxAmount;
                // Clearing the percent sets the amount to "0.00". The amount watcher is detached
                // at this point, so it does not write back.
                if (s.toString()
                        .isEmpty()) {
                    txtTaxAmount.setText("0.00");
                } else if (!amount1.isEmpty()) {
                    amount = Utility.parseDouble(amount1);
                    if (billSundry != null) {
                        if (billSundry.I2 == 1) {
                            // The base starts at 0. If I3 matches none of the branches below, the
                            // base stays 0 and the computed tax is 0.
                            taxAmount = 0;
                            if (billSundry.I3 == 0) {
                                for (EMobileItem item : itemInfo) {
                                    // A D1 of 0.0 means the full price times quantity is used as
                                    // the base, not 0% of it. For example, with quantity 4, price
                                    // 250 and D1 of 50, the base grows by 500.
                                    if (billSundry.D1 == 0.0) {
                                        taxAmount += item.Price * item.Quantity;
                                    } else {
                                        taxAmount += (item.Quantity * item.Price / 100.0) * billSundry.D1;
                                    }
                                }
                            } else if (billSundry.I3 == 1) {
                                for (EMobileItem item : itemInfo) {
                                    if (billSundry.D1 == 0.0) {
                                        taxAmount += item.MRPPrice * item.Quantity;
                                    } else {
                                        taxAmount += (item.Quantity * item.MRPPrice / 100.0) * billSundry.D1;
                                    }
                                }
                            } else if (billSundry.I3 == 2) {
                                if (billSundry.D1 != 0.0) {
                                    taxAmount += (amount / 100.0) * billSundry.D1;
                                } else {
                                    // As with the item loops, a D1 of 0.0 makes the whole item
                                    // total the base.
                                    taxAmount = amount;
                                }
                            } else if (billSundry.I3 == 4) {
                                if (taxInfo.size() > 0) {
                                    // Only the last entry in taxInfo feeds the base. If the list
                                    // is empty, the base stays 0.
                                    EMobileVoucherTax currentTax = taxInfo.get(taxInfo.size() - 1);
                                    if (billSundry.D1 == 0.0) {
                                        taxAmount += currentTax.Amount;
                                    } else {
                                        taxAmount += (currentTax.Amount / 100.0) * billSundry.D1;
                                    }
                                }
                            } else if (billSundry.I3 == 8) {
                                if (billSundry.D1 != 0.0) {
                                    taxAmount += (amount / 100.0) * billSundry.D1;
                                } else {
                                    taxAmount = amount;
                                }
                            } else if (billSundry.I3 == 6) {
                                taxable = getTaxableAmount();
                                if (billSundry.D1 != 0.0) {
                                    taxAmount += (taxable / 100.0) * billSundry.D1;
                                } else {
                                    taxAmount = taxable;
                                }
                            }
                            taxrate = Utility.parseDouble(txtTaxPercent.getText()
                                    .toString());
                            // The base is treated as a percentage base. For example, a base of
                            // 2000 at a rate of 5 gives 2000 / 100 * 5 = 100.
                            tax = (taxAmount / 100.0) * taxrate;
                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, tax));
                        } else if (billSundry.I2 == 2) {
                            taxAmount = 0.0;
                            for (EMobileItem item : itemInfo) {
                                taxAmount += item.Quantity;
                            }
                            taxrate = Utility.parseDouble(txtTaxPercent.getText()
                                    .toString());
                            // When I2 is 2, the rate is applied per unit of total quantity. For
                            // example, a quantity of 10 at a rate of 2 gives 20.
                            tax = taxAmount * taxrate;
                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, tax));
                        } else if (billSundry.I2 == 3) {
                            taxAmount = 0.0;
                            for (EMobileItem item : itemInfo) {
                                taxAmount += item.AltQuantity;
                            }
                            taxrate = Utility.parseDouble(txtTaxPercent.getText()
                                    .toString());
                            tax = taxAmount * taxrate;
                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, tax));
                        }
                    }
                }
                // The amount watcher is re-attached only after the amount text has been written,
                // so that write does not trigger the inverse calculation back into this field.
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
     * When the amount changes, this recomputes the percent by reversing the same base calculation.
     */
    TextWatcher txtTaxAmountTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // detach the paired watcher so the two fields don't keep updating each other
                txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);
                EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
                String amount2 = itemTotal.getText()
                        .toString();
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                double taxAmount, amount, taxable, tax, taxrate;
                // Clearing the amount sets the percent to "0.00" without a reverse calculation.
                if (s.toString()
                        .isEmpty()) {
                    txtTaxPercent.setText("0.00");
                } else if (!amount2.isEmpty()) {
                    amount = Utility.parseDouble(amount2);
                    if (billSundry != null) {
                        if (billSundry.I2 == 1) {
                            taxAmount = 0;
                            if (billSundry.I3 == 0) {
                                for (EMobileItem item : itemInfo) {
                                    if (billSundry.D1 == 0.0) {
                                        taxAmount += item.Price * item.Quantity;
                                    } else {
                                        taxAmount += (item.Quantity * item.Price / 100.0) * billSundry.D1;
                                    }
                                }
                            } else if (billSundry.I3 == 1) {
                                for (EMobileItem item : itemInfo) {
                                    if (billSundry.D1 == 0.0) {
                                        taxAmount += item.MRPPrice * item.Quantity;
                                    } else {
                                        taxAmount += (item.Quantity * item.MRPPrice / 100.0) * billSundry.D1;
                                    }
                                }
                            } else if (billSundry.I3 == 2) {
                                if (billSundry.D1 != 0.0) {
                                    taxAmount += (amount / 100.0) * billSundry.D1;
                                } else {
                                    taxAmount = amount;
                                }
                            } else if (billSundry.I3 == 4) {
                                if (taxInfo.size() > 0) {
                                    EMobileVoucherTax currentTax = taxInfo.get(taxInfo.size() - 1);
                                    if (billSundry.D1 == 0.0) {
                                        taxAmount += currentTax.Amount;
                                    } else {
                                        taxAmount += (currentTax.Amount / 100.0) * billSundry.D1;
                                    }
                                }
                            } else if (billSundry.I3 == 8) {
                                if (billSundry.D1 != 0.0) {
                                    taxAmount += (amount / 100.0) * billSundry.D1;
                                } else {
                                    taxAmount = amount;
                                }
                            } else if (billSundry.I3 == 6) {
                                taxable = getTaxableAmount();
                                if (billSundry.D1 != 0.0) {
                                    taxAmount += (taxable / 100.0) * billSundry.D1;
                                } else {
                                    taxAmount = taxable;
                                }
                            }
                            // This value is the tax amount as entered, read from the field that
                            // triggered this call.
                            taxrate = Utility.parseDouble(txtTaxAmount.getText()
                                    .toString());
                            // This is the inverse of the forward percent formula. For example, an
                            // entered amount of 100 on a base of 2000 gives 100 * 100 / 2000 = 5.
                            tax = (taxrate * 100.0) / taxAmount;
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, tax));
                        } else if (billSundry.I2 == 2) {
                            taxAmount = 0.0;
                            for (EMobileItem item : itemInfo) {
                                taxAmount += item.Quantity;
                            }
                            taxrate = Utility.parseDouble(txtTaxAmount.getText()
                                    .toString());
                            // This is the inverse of the per-quantity formula. For example, an
                            // amount of 20 over a total quantity of 10 gives a rate of 2.
                            tax = taxrate / taxAmount;
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, tax));
                        } else if (billSundry.I2 == 3) {
                            taxAmount = 0.0;
                            for (EMobileItem item : itemInfo) {
                                taxAmount += item.AltQuantity;
                            }
                            taxrate = Utility.parseDouble(txtTaxAmount.getText()
                                    .toString());
                            tax = taxrate / taxAmount;
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, tax));
                        }
                    }
                }
                // The percent watcher is re-attached only after the percent text has been written,
                // so the forward calculation does not run again on this change.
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
     * This is the number of decimals used to round every amount and rate shown on this screen.
     */
    int amountDecimals;
    /**
     * The watchers iterate itemInfo and read taxInfo, so both must be set before either watcher
     * fires.
     */
    List<EMobileItem> itemInfo;
    List<EMobileVoucherTax> taxInfo;
    TextWatcher txtIGSTRateTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // An empty IGST rate sets the IGST amount to "0.00". Otherwise the rate is applied
                // to txtAmount, not to the item total. For example, 1000 at 18 gives 180.
                if (s.toString()
                        .isEmpty()) {
                    txtIGSTAmount.setText("0.00");
                } else {
                    double amount = Utility.parseDouble(txtAmount.getText()
                            .toString());
                    double irate = Utility.parseDouble(txtIGSTRate.getText()
                            .toString());
                    double iamount = (amount * irate) / 100.0;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtIGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, iamount));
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

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // bal is destroyed only if it was created. Any failure here is logged and shown
            // instead of being thrown.
            if (bal != null) {
                bal.destroy();
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // A second BACK within 2000 ms closes the screen. backPressed is updated on every press,
        // so each press starts a new window.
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

}
