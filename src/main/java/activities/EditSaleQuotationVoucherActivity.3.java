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
import business.MobileSaleQuotationVoucher;
import controls.DropDownListEx;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileMasterFull;
import entities.EMobileSaleQuotationVoucher;
import entities.EMobileVoucherTax;
import java.util.List;
import utilities.LogHelper;
import utilities.Utility;

public class EditSaleQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    EMobileSaleQuotationVoucher voucherInfo;
    List<EMobileVoucherTax> taxInfo;
    EMobileCompanyFull companyInfo;
    List<EMobileItem> itemInfo;

    MobileSaleQuotationVoucher bal;

    TextView itemTotal;
    TextView lblBillSundrySaleAccount;
    TextView lblBillSundryParty;
    DropDownListEx ddlCompany;
    DropDownListEx ddlBillSundry;
    DropDownListEx ddlSaleType;
    DropDownListEx ddlBillSundrySaleAccount;
    DropDownListEx ddlBillSundryPartyAccount;
    EditText txtTaxAmount;
    EditText txtTaxPercent;

    boolean firstTimeEdit = false;

    int amountDecimals;

    boolean signLocChangesSaved = false;

    AdapterView.OnItemClickListener ddlBillSundryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            try {
                EMobileCompanyFull com = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                // Falls back to the voucher's own company when the company drop-down has no
                // selection.
                if (com == null)
                    com = companyInfo;

                EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

                // If neither a selected company nor companyInfo is available, nothing in the form
                // is changed.
                if (com != null) {
                    if (sundry != null) {
                        if (sundry.B9 == false && sundry.B11 == true) {
                            ddlBillSundrySaleAccount.setVisibility(View.VISIBLE);
                            lblBillSundrySaleAccount.setVisibility(View.VISIBLE);
                            // Either account flag loads the party list, so a sundry with both B11
                            // and B12 set calls loadBillSundryParty twice.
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
                        if (com.TaxApplicable) {
                            EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType.getSelectedItem();

                            // With no sale type selected, both tax fields keep their current
                            // values.
                            if (saleType != null) {
                                // When I2 is 0 the sundry is a fixed amount taken from D2, and the
                                // percent field is zeroed and locked.
                                if (sundry.I2 == 0) {
                                    txtTaxPercent.setText("0.0");
                                    txtTaxPercent.setEnabled(false);
                                    txtTaxAmount.setText(Utility.roundOffDecimals(com.CountryCode, amountDecimals, sundry.D2));
                                } else {
                                    txtTaxPercent.setEnabled(true);

                                    if (sundry.D2 > 0)
                                        txtTaxPercent.setText(Utility.roundOffDecimals(com.CountryCode, amountDecimals, sundry.D2));

                                    // These checks run after the D2 check, so a matching I5 value
                                    // overrides the D2 percent. I5 51 takes saleType.D4, while 52,
                                    // 53 and 1 take saleType.D1.
                                    if (sundry.I5 == 51)
                                        txtTaxPercent.setText(Utility.roundOffDecimals(com.CountryCode, amountDecimals, saleType.D4));

                                    if ((sundry.I5 == 52 || sundry.I5 == 53 || sundry.I5 == 1))
                                        txtTaxPercent.setText(Utility.roundOffDecimals(com.CountryCode, amountDecimals, saleType.D1));
                                }
                            }
                        } else {
                            // Companies without tax applicable always show zero for both tax
                            // fields.
                            txtTaxPercent.setText("0.0");
                            txtTaxAmount.setText("0.0");
                        }
                    } else {
                        // Clearing the sundry selection also hides both account drop-downs and
                        // their labels.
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

                // An empty percent sets the amount to "0.00". The amount watcher is detached at
                // this point, so the percent is not recomputed from it.
                if (s.toString().isEmpty()) {
                    txtTaxAmount.setText("0.00");
                } else if (!grandTotalStr.isEmpty()) {
                    total = Utility.parseDouble(grandTotalStr);

                    if (sundry != null) {
                        if (sundry.I2 == 1) {
                            switch (sundry.I3) {
                                case 0:
                                    // The item total read above is discarded, and the base is
                                    // rebuilt from the item lines. When D1 is nonzero, each line
                                    // is scaled to D1 percent. For example, price 150 and quantity
                                    // 2 with D1 80 gives 240.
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
                                    // The base is the amount of the last entry in taxInfo,
                                    // optionally scaled by D1 percent. With no entries the base is
                                    // 0.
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
                                    // The base comes from getTaxableAmount instead of the
                                    // displayed item total.
                                    total = getTaxableAmount();
                                    if (sundry.D1 != 0)
                                        total = (total / 100) * sundry.D1;
                                    break;
                                case 8:
                                    if (sundry.D1 != 0)
                                        total = (total / 100) * sundry.D1;
                                    break;
                                default:
                                    // Any other I3 value gives a base of 0, so the resulting tax
                                    // amount is 0.
                                    total = 0;
                                    break;
                            }

                            double taxRate = Utility.parseDouble(txtTaxPercent.getText().toString());

                            // The percent is applied to whatever base the switch produced. For
                            // example, a base of 1000 at 5 percent gives a tax amount of 50.
                            txtTaxAmount.setText(Utility.roundOffDecimals(com.CountryCode, amountDecimals, (total / 100) * taxRate));
                        } else if (sundry.I2 == 2) {
                            total = 0;

                            for (EMobileItem item : itemInfo) {
                                total += item.Quantity;
                            }

                            double taxRate = Utility.parseDouble(txtTaxPercent.getText().toString());

                            // For I2 == 2 the rate is applied per unit of total quantity, not as a
                            // percentage. For example, 12 units at 1.5 gives 18.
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

                // Reattached only after the amount has been written, so that setText does not run
                // the amount watcher and recompute the percent from a value this method just
                // derived. If anything above throws, the catch skips this line.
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

                // An empty amount sets the percent to "0.00" while the percent watcher is
                // detached.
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

                            // Reverse of the percent watcher: the percent is the amount as a share
                            // of the same base. For example, 18 on a base of 200 gives 9.
                            txtTaxPercent.setText(Utility.roundOffDecimals(com.CountryCode, amountDecimals, (taxAmount * 100) / total));
                        } else if (sundry.I2 == 2) {
                            total = 0;

                            for (EMobileItem item : itemInfo) {
                                total += item.Quantity;
                            }

                            double taxAmount = Utility.parseDouble(txtTaxAmount.getText().toString());

                            // Reverse of the per-unit calculation. For example, an amount of 18
                            // over 12 units gives a rate of 1.5.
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

                // Reattached only after the percent has been written. This is the mirror of the
                // percent watcher, so the two fields never update each other in a loop.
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

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            // Guards against a business object that was never created.
            if (bal != null)
                bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // On a first edit with unsaved sign or location changes, an interim save runs first.
            // If that save fails, the back press is cancelled.
            if (firstTimeEdit && !signLocChangesSaved) {
                if (!saveVoucherInterim(true))
                    return;
            }

            // A second back press within 2000 ms releases the voucher lock (0) before closing.
            // Otherwise only a hint is shown.
            if (backPressed + 2000 > System.currentTimeMillis()) {
                bal.setLock(voucherInfo.MID, (byte) 0);

                super.close();
            } else
                showMessageToast("Press BACK again to exit", false);
            // Updated on every press, so each press restarts the 2000 ms window.
            backPressed = System.currentTimeMillis();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // A voucher with Status 2 gets a different action menu.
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
            // Save is handled here. All other items go to optionMenuClick and then still reach the
            // base implementation.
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

    private String getSundryName(int sundryId) {

        EMobileCompanyFull com = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        return bal.getSundryName(sundryId, com.SID);
    }
}
