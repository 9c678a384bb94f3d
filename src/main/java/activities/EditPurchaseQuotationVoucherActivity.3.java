package activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import controls.DropDownListEx;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemParameter;
import entities.EMobileItemTax;
import entities.EMobileMasterFull;
import entities.EMobileVoucherTax;
import java.util.ArrayList;
import java.util.List;
import utilities.LogHelper;
import utilities.Utility;

public class EditPurchaseQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    /*region Event Handlers*/
    View.OnClickListener lblParameterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The tag is set to an empty list on first use, so the cast and addAll below
                // always receive a list.
                if (lblParameter.getTag() == null)
                    lblParameter.setTag(new ArrayList<EMobileItemParameter>());

                // parameterList is a new list holding the tag's entries. Adding or removing
                // entries in it does not change the list stored in the tag.
                parameterList = new ArrayList<EMobileItemParameter>();
                parameterList.addAll((List<EMobileItemParameter>)lblParameter.getTag());

                EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
                EMobileMasterFull item = (EMobileMasterFull)ddlItem.getSelectedItem();

                // A missing company or item selection makes this line throw, and the catch below
                // reports it to the user.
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
                // The tag gets an empty EMobileItemTax on first use, so the popup never receives
                // null.
                if (lblTaxDetail.getTag() == null)
                    lblTaxDetail.setTag(new EMobileItemTax());

                itemTaxDetail = new EMobileItemTax();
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
                // Only an empty rate resets the amount to "0.00". Text that is not empty goes to
                // Utility.parseDouble as is.
                if (s.toString().isEmpty()) {
                    txtSGSTAmount.setText("0.00");
                } else {
                    double aTaxAmt, aTaxRate;

                    aTaxRate = Utility.parseDouble(txtAmount.getText().toString());
                    aTaxAmt = Utility.parseDouble(txtSGSTRate.getText().toString());
                    // aTaxRate holds the amount and aTaxAmt first holds the rate. The result is
                    // amount × rate / 100, so 1000 at 9 gives 90.
                    aTaxAmt = (aTaxRate * aTaxAmt) / 100;

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    // When no company is selected in the drop-down, companyInfo supplies the
                    // country code used for rounding.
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
                if (s.toString().isEmpty()) {
                    txtCGSTAmount.setText("0.00");
                } else {
                    double aTaxAmt, aTaxRate;

                    aTaxRate = Utility.parseDouble(txtAmount.getText().toString());
                    aTaxAmt = Utility.parseDouble(txtCGSTRate.getText().toString());
                    // Same calculation as the SGST amount: amount × rate / 100.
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
                if (s.toString().isEmpty()) {
                    txtIGSTAmount.setText("0.00");
                } else {
                    double aTaxAmt, aTaxRate;

                    aTaxRate = Utility.parseDouble(txtAmount.getText().toString());
                    aTaxAmt = Utility.parseDouble(txtIGSTRate.getText().toString());
                    // Same calculation as the SGST amount: amount × rate / 100.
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

                EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
                // If neither a selected company nor companyInfo exists, nothing is changed.
                if (company != null) {
                    if (billSundry != null) {
                        // The purchase account and party account rows are shown only when B9 is
                        // false, each by its own flag. Both rows load the same party list.
                        if (!billSundry.B9 && billSundry.B11) {
                            ddlBillSundryPurchaseAccount.setVisibility(View.VISIBLE);
                            lblBillSundryPurchaseAccount.setVisibility(View.VISIBLE);

                            loadBillSundryParty(cache.getUserId(), company.SID);
                        } else {
                            ddlBillSundryPurchaseAccount.setVisibility(View.GONE);
                            lblBillSundryPurchaseAccount.setVisibility(View.GONE);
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
                            EMobileMasterFull purchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
                            // With no purchase type selected, the tax fields keep their current
                            // values.
                            if (purchaseType != null) {
                                // When I2 is 0 the percent is fixed at 0 and locked, and D2 is
                                // shown directly as the amount. Otherwise D2 is only a default
                                // percent.
                                if (billSundry.I2 == 0) {
                                    txtTaxPercent.setText("0.0");
                                    txtTaxPercent.setEnabled(false);
                                    txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, billSundry.D2));
                                } else {
                                    txtTaxPercent.setEnabled(true);
                                    if (billSundry.D2 > 0)
                                        txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, billSundry.D2));

                                    // Later checks overwrite the percent set above. I5 == 51 takes
                                    // D4 from the purchase type, and 52, 53 or 1 take D1 from it.
                                    if (billSundry.I5 == 51)
                                        txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, purchaseType.D4));

                                    if (billSundry.I5 == 52 || billSundry.I5 == 53 || billSundry.I5 == 1)
                                        txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, purchaseType.D1));
                                }
                            }
                        } else {
                            txtTaxPercent.setText("0.0");
                            txtTaxAmount.setText("0.0");
                        }
                    } else {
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
                // The tax amount watcher is detached while this handler writes txtTaxAmount, so
                // the programmatic setText calls below do not fire
                // txtTaxAmountTextChangedListener. It is attached again only at the end of the try
                // block.
                txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

                EMobileMasterFull billSundry = (EMobileMasterFull)ddlBillSundry.getSelectedItem();
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company == null)
                    company = companyInfo;

                String taxableAmt = itemTotal.getText().toString();

                // An empty percent clears the amount to "0.00". An empty itemTotal leaves the
                // amount unchanged.
                if (s.toString().isEmpty())
                    txtTaxAmount.setText("0.00");
                else if (taxableAmt.isEmpty() == false) {
                    if (billSundry != null)
                    {
                        // I2 == 1 takes a percentage of a base chosen by I3. A nonzero D1 first
                        // scales the base to D1 percent of itself. Taxable 500 with D1 = 50 gives
                        // a base of 250, and a percent of 10 then gives 25.
                        if (billSundry.I2 == 1)
                        {
                            if (billSundry.I3 != 0 && billSundry.I3 != 1) {
                                if (billSundry.I3 == 2)
                                    aTotal = (billSundry.D1 == 0 ? Utility.parseDouble(taxableAmt) : (Utility.parseDouble(taxableAmt) / 100) * billSundry.D1);
                                else if (billSundry.I3 == 4) {
                                    // I3 == 4 takes its base from the Amount of the last taxInfo
                                    // entry. An empty taxInfo gives a base of 0.
                                    if (taxInfo.size() > 0) {
                                        EMobileVoucherTax VR = taxInfo.get(taxInfo.size() - 1);
                                        aTotal = (billSundry.D1 == 0 ? VR.Amount : (VR.Amount / 100) * billSundry.D1);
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
                                // Sums price times quantity over every item. With D1 nonzero each
                                // line adds only D1 percent of that product.
                                for (EMobileItem oItem : itemInfo) {
                                    nMRPPrice = billSundry.I3 == 0 ? oItem.Price : oItem.MRPPrice;

                                    if (billSundry.D1 == 0)
                                        aTotal += nMRPPrice * oItem.Quantity;
                                    else
                                        aTotal += (oItem.Quantity * nMRPPrice / 100) * billSundry.D1;
                                }
                            }

                            aTaxPer = Utility.parseDouble(txtTaxPercent.getText().toString());
                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, (aTotal / 100) * aTaxPer));
                        } else if (billSundry.I2 == 2) {
                            aTotal = 0;
                            for (EMobileItem oItem : itemInfo) {
                                aTotal += oItem.Quantity;
                            }

                            aTaxPer = Utility.parseDouble(txtTaxPercent.getText().toString());
                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, aTotal * aTaxPer));
                        } else if (billSundry.I2 == 3) {
                            aTotal = 0;
                            for (EMobileItem oItem : itemInfo) {
                                aTotal += oItem.AltQuantity;
                            }

                            aTaxPer = Utility.parseDouble(txtTaxPercent.getText().toString());
                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, aTotal * aTaxPer));
                        }
                    }
                }

                // Re-attached only after every branch has finished writing, so user edits to the
                // tax amount are watched again.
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
    EMobileCompanyFull companyInfo;
    List<EMobileItem> itemInfo;
    EMobileItemTax itemTaxDetail;
    List<EMobileItemParameter> parameterList;
    List<EMobileVoucherTax> taxInfo;

    DropDownListEx ddlCompany, ddlBillSundry, ddlBillSundryPartyAccount, ddlBillSundryPurchaseAccount,
            ddlPurchaseType, ddlItem;
    EditText txtAmount, txtTaxPercent, txtTaxAmount, txtSGSTRate, txtSGSTAmount, txtCGSTRate,
            txtCGSTAmount, txtIGSTRate, txtIGSTAmount;
    TextView itemTotal, lblTaxDetail, lblParameter, lblBillSundryParty, lblBillSundryPurchaseAccount;

    /**
     * Decimal places passed to Utility.roundOffDecimals for every amount and percent shown.
     */
    int amountDecimals;
    /*endregion Variables*/
}
