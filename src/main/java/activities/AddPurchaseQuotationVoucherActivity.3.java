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
import business.MobilePurchaseQuotationVoucher;
import controls.DropDownListEx;

import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileMasterFull;
import entities.EMobileVoucherTax;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

/**
 * Screen for entering a purchase quotation voucher. It keeps the bill sundry tax percent and tax
 * amount fields in step with each other, and the IGST amount in step with its rate.
 */
public class AddPurchaseQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    int amountDecimals;

    MobilePurchaseQuotationVoucher bal;

    EditText txtAmount;

    List<EMobileItem> itemInfo;
    List<EMobileVoucherTax> taxInfo;

    EditText txtTaxPercent;
    EditText txtTaxAmount;

    EditText txtIGSTRate;
    EditText txtIGSTAmount;

    TextView itemTotal;

    DropDownListEx ddlCompany;
    DropDownListEx ddlPurchaseType;

    DropDownListEx ddlBillSundry;
    DropDownListEx ddlBillSundryPurchaseAccount;
    DropDownListEx ddlBillSundryPartyAccount;

    TextView lblBillSundryPurchaseAccount;
    TextView lblBillSundryParty;

    TextWatcher txtIGSTRateTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            try{

                // An emptied rate shows a zero amount instead of parsing an empty string.
                if(s.toString().isEmpty())
                {
                    txtIGSTAmount.setText("0.00");
                }
                else {

                    // IGST amount = amount * rate / 100. For example, 2000 at 18 gives 360,
                    // rounded to the company's country rules and amountDecimals.
                    double amount = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtIGSTRate.getText().toString()) / 100;

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                    txtIGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                }

            }
            catch (Exception e)
            {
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
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            try{

                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

                // With no company selected, nothing is changed.
                if(company != null)
                {
                    if(sundry != null) {

                        // Purchase Account
                        if (!sundry.B9 && sundry.B11) {
                            ddlBillSundryPurchaseAccount.setVisibility(View.VISIBLE);
                            lblBillSundryPurchaseAccount.setVisibility(View.VISIBLE);

                            // Party data is loaded in both the purchase and party branches, so it
                            // loads twice when both are shown.
                            loadBillSundryParty(cache.getUserId(), company.SID);
                        } else {
                            ddlBillSundryPurchaseAccount.setVisibility(View.GONE);
                            lblBillSundryPurchaseAccount.setVisibility(View.GONE);
                        }

                        // Party Account
                        if (!sundry.B9 && sundry.B12) {
                            ddlBillSundryPartyAccount.setVisibility(View.VISIBLE);
                            lblBillSundryParty.setVisibility(View.VISIBLE);

                            loadBillSundryParty(cache.getUserId(), company.SID);
                        } else {
                            ddlBillSundryPartyAccount.setVisibility(View.GONE);
                            lblBillSundryParty.setVisibility(View.GONE);
                        }

                        // Tax Percent & Amount
                        if (company.TaxApplicable) {

                            EMobileMasterFull purchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();

                            if (purchaseType != null) {

                                // With I2 == 0 the sundry carries a fixed amount D2, so the
                                // percent is locked at zero.
                                if (sundry.I2 == 0) {
                                    txtTaxPercent.setText("0.0");
                                    txtTaxPercent.setEnabled(false);
                                    txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, sundry.D2));
                                } else {
                                    txtTaxPercent.setEnabled(true);

                                    // These assignments run in order and the last one wins. An I5
                                    // of 51, 52, 53 or 1 overrides the D2 default with a rate from
                                    // the purchase type.
                                    if (sundry.D2 > 0) {
                                        // Each write to the percent field fires the percent
                                        // watcher if it is attached, which recomputes the amount.
                                        txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, sundry.D2));
                                    }

                                    if(sundry.I5 == 51)
                                    {
                                        txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, purchaseType.D4));
                                    }

                                    if(sundry.I5 == 52 || sundry.I5 == 53 || sundry.I5 == 1)
                                    {
                                        txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, purchaseType.D1));
                                    }

                                }

                            }

                        } else {
                            txtTaxPercent.setText("0.0");
                            txtTaxAmount.setText("0.0");
                        }
                    }
                    else {
                        txtTaxPercent.setText("0.0");
                        txtTaxAmount.setText("0.0");

                        ddlBillSundryPurchaseAccount.setVisibility(View.GONE);
                        lblBillSundryPurchaseAccount.setVisibility(View.GONE);

                        ddlBillSundryPartyAccount.setVisibility(View.GONE);
                        lblBillSundryParty.setVisibility(View.GONE);
                    }

                }

            }
            catch (Exception e)
            {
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

            try{

                // Detach the amount watcher first: setting the amount below would otherwise fire
                // it, and it rewrites this percent field, so the two fields would keep triggering
                // each other.
                txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

                EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                String strTotalAmount = itemTotal.getText().toString();

                // An emptied percent forces the amount to zero. With no item total yet, the amount
                // is left unchanged.
                if(s.toString().isEmpty())
                {
                    txtTaxAmount.setText("0.00");
                }
                else if(!strTotalAmount.isEmpty())
                {
                    double cessablePurchaseAmount = Utility.parseDouble(strTotalAmount);
                    double taxAmount =  0.0;

                    if(sundry != null)
                    {
                        // With I2 == 1 the entry is percent based. I3 picks the base, and D1, when
                        // non-zero, takes only that percent of the base. With a base of 1000 and
                        // D1 = 50, the base becomes 500.
                        if (sundry.I2 == 1) {

                            // An I3 value not listed here leaves the base at 0, so the computed
                            // amount is 0.
                            switch (sundry.I3) {

                                case 0:

                                    for (EMobileItem item : itemInfo) {
                                        taxAmount += sundry.D1 == 0 ? item.Price * item.Quantity : ((item.Quantity * item.Price) / 100) * sundry.D1;
                                    }

                                    break;

                                case 1:

                                    for (EMobileItem item : itemInfo) {
                                        taxAmount += sundry.D1 == 0 ? item.MRPPrice * item.Quantity : ((item.Quantity * item.MRPPrice) / 100) * sundry.D1;
                                    }

                                    break;

                                case 2:

                                    taxAmount = sundry.D1 == 0 ? cessablePurchaseAmount : (cessablePurchaseAmount / 100) * sundry.D1;

                                    break;

                                case 4:

                                    // The base is the amount of the last entry in taxInfo. With an
                                    // empty list, the base stays 0.
                                    if (taxInfo.size() > 0) {
                                        taxAmount = sundry.D1 == 0 ? taxInfo.get(taxInfo.size() - 1).Amount : (taxInfo.get(taxInfo.size() - 1).Amount / 100) * sundry.D1;
                                    }

                                    break;

                                case 6:

                                    // Here the base comes from getTaxableAmount() instead of the
                                    // item total shown on screen.
                                    cessablePurchaseAmount = getTaxableAmount();

                                    taxAmount = sundry.D1 == 0 ? cessablePurchaseAmount : (cessablePurchaseAmount / 100) * sundry.D1;

                                    break;

                                case 8:

                                    taxAmount = sundry.D1 == 0 ? cessablePurchaseAmount : (cessablePurchaseAmount / 100) * sundry.D1;

                                    break;

                            }

                            // The base picked by the switch times the entered percent. With a base
                            // of 1000 and 18 entered, the amount is 1000 / 100 * 18 = 180.
                            double taxPercent = (taxAmount / 100) * Utility.parseDouble(txtTaxPercent.getText().toString());

                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxPercent));
                        }
                        else if (sundry.I2 == 2) {

                            double totalQty = 0;

                            for (EMobileItem item : itemInfo) {
                                totalQty += item.Quantity;
                            }

                            double taxAmt = Utility.parseDouble(txtTaxPercent.getText().toString());
                            double totalTax = totalQty * taxAmt;

                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, totalTax));

                        } else if (sundry.I2 == 3) {

                            double totalAltQty = 0;

                            for (EMobileItem item : itemInfo) {
                                totalAltQty += item.AltQuantity;
                            }

                            double taxAmt = Utility.parseDouble(txtTaxPercent.getText().toString());
                            double totalTax = totalAltQty * taxAmt;

                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, totalTax));

                        }
                    }
                }

                // Re-attached even when nothing was recomputed (empty total or no sundry), so the
                // amount field keeps reacting to user edits.
                txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);

            }
            catch (Exception e)
            {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher txtTaxAmountTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            try{

                // Detach the percent watcher while this one writes the percent field, for the same
                // reason as the amount watcher: the two would otherwise keep rewriting each other.
                txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);

                EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

                String strTotalAmount = itemTotal.getText().toString();

                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                // An emptied amount forces the percent to zero. With no item total yet, the
                // percent is left unchanged.
                if(s.toString().isEmpty())
                {
                    txtTaxPercent.setText("0.00");
                }
                else if(!strTotalAmount.isEmpty())
                {
                    double cessablePurchaseAmount = Utility.parseDouble(strTotalAmount);
                    double taxAmount =  0.0;

                    if(sundry != null)
                    {
                        if (sundry.I2 == 1) {

                            switch (sundry.I3) {

                                case 0:

                                    for (EMobileItem item : itemInfo) {
                                        taxAmount += sundry.D1 == 0 ? item.Price * item.Quantity : ((item.Quantity * item.Price) / 100) * sundry.D1;
                                    }

                                    break;

                                case 1:

                                    for (EMobileItem item : itemInfo) {
                                        taxAmount += sundry.D1 == 0 ? item.MRPPrice * item.Quantity : ((item.Quantity * item.MRPPrice) / 100) * sundry.D1;
                                    }

                                    break;

                                case 2:

                                    taxAmount = sundry.D1 == 0 ? cessablePurchaseAmount : (cessablePurchaseAmount / 100) * sundry.D1;

                                    break;

                                case 4:

                                    if (taxInfo.size() > 0) {
                                        taxAmount = sundry.D1 == 0 ? taxInfo.get(taxInfo.size() - 1).Amount : (taxInfo.get(taxInfo.size() - 1).Amount / 100) * sundry.D1;
                                    }

                                    break;

                                case 6:

                                    cessablePurchaseAmount = getTaxableAmount();

                                    taxAmount = sundry.D1 == 0 ? cessablePurchaseAmount : (cessablePurchaseAmount / 100) * sundry.D1;

                                    break;

                                case 8:

                                    taxAmount = sundry.D1 == 0 ? cessablePurchaseAmount : (cessablePurchaseAmount / 100) * sundry.D1;

                                    break;

                            }

                            // This reverses the percent watcher: percent = amount * 100 / base. An
                            // amount of 180 on a base of 1000 gives 18.
                            double taxPercent = (Utility.parseDouble(txtTaxAmount.getText().toString()) * 100) / taxAmount;

                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxPercent));

                        }
                        else if (sundry.I2 == 2) {

                            double totalQty = 0;

                            for (EMobileItem item : itemInfo) {
                                totalQty += item.Quantity;
                            }

                            double taxAmt = Utility.parseDouble(txtTaxAmount.getText().toString());

                            // Inverse of the per-unit rule: an amount of 50 over 10 units gives a
                            // rate of 5.
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmt / totalQty));

                        } else if (sundry.I2 == 3) {

                            double totalAltQty = 0;

                            for (EMobileItem item : itemInfo) {
                                totalAltQty += item.AltQuantity;
                            }

                            double taxAmt = Utility.parseDouble(txtTaxAmount.getText().toString());

                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmt / totalAltQty));

                        }
                    }

                }

                // Re-attached on every non-throwing path so later user edits of the percent still
                // recompute the amount.
                txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);

            }
            catch (Exception e)
            {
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

        try
        {
            super.onDestroy();

            // bal may still be null when the screen is destroyed before it was created.
            if(bal != null)
                bal.destroy();
        }
        catch (Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    // Code to implement Back press double click to close application

    @Override
    public void onBackPressed() {

        // A second back press within 2000 ms closes the screen. Otherwise only a hint is shown.
        if (backPressed + 2000L > System.currentTimeMillis()) {
            super.close();
        } else{
            showMessageToast("Press BACK again to exit",false);
        }

        // Recorded on every press, so the 2000 ms window is always measured from the latest press.
        backPressed = System.currentTimeMillis();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.voucher_action_menu, menu);

        // Returning true makes the inflated menu show.
        return true;
    }


}
