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
import business.MobileSaleVoucher;
import controls.DropDownListEx;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileMasterFull;
import entities.EMobileSalesVoucher;
import entities.EMobileVoucherTax;
import java.util.List;
import utilities.LogHelper;
import utilities.Utility;

/**
 * Edit screen for a sale voucher. It keeps the bill sundry tax percent and tax amount fields in
 * step, and holds the voucher lock until the user leaves with a double BACK press.
 */
public class EditSaleVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener
{
    int amountDecimals;
    boolean firstTimeEdit, signLocChangesSaved;
    MobileSaleVoucher bal;
    DropDownListEx ddlCompany, ddlSaleType, ddlBillSundry, ddlBillSundrySaleAccount, ddlBillSundryPartyAccount;
    EMobileCompanyFull companyInfo;
    TextView itemTotal, lblBillSundrySaleAccount, lblBillSundryParty;
    EditText txtTaxPercent, txtTaxAmount;
    List<EMobileItem> itemInfo;
    List<EMobileVoucherTax> taxInfo;
    EMobileSalesVoucher voucherInfo;

    @Override
    public void onDestroy()
    {
        try
        {
            super.onDestroy();
            // bal can still be null here if the activity is destroyed before it is created.
            if (bal != null) bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            // On a first-time edit with unsaved sign/location changes, the voucher is saved in
            // interim mode first. If that save fails, the method returns before the exit check, so
            // BACK does nothing.
            if (firstTimeEdit && !signLocChangesSaved && !saveVoucherInterim(true)) return;
            //If voucher failed to save in interim mode, then don't let user exit
            if (backPressed + 2000 > System.currentTimeMillis())
            {
                // The voucher lock is set to 0 before closing so the voucher is not left locked
                // after this screen ends.
                bal.setLock(voucherInfo.MID, (byte) 0);
                super.close();
            } else showMessageToast("Press BACK again to exit", false);
            //Save back-button press time
            backPressed = System.currentTimeMillis();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    //----------------------------OPTIONS MENU----------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        // Status 2 gets the first menu; every other status gets the second.
        if (voucherInfo.Status == 2)
        {
            menuInflater.inflate(R.menu.voucher_action_menu_1, menu);
        } else {
            menuInflater.inflate(R.menu.voucher_action_menu_2, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            // Save is handled and consumed here. Any other item goes to optionMenuClick and then
            // also to the base handler.
            if (item.getItemId() == R.id.save_menu)
            {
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

    //----------------------------OTHER METHODS----------------------------
    private String getSundryName(int sundryId)
    {
        // This local shadows the companyInfo field. The sundry name is looked up under the company
        // currently selected in the drop-down.
        EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        return bal.getSundryName(sundryId, companyInfo.SID);
    }

    //----------------------------EVENTS----------------------------
    AdapterView.OnItemClickListener ddlBillSundryClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
        {
            try
            {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                // With no company selected in the drop-down, the company loaded for the voucher is
                // used instead.
                if (company == null) company = companyInfo;

                EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

                if (company == null) return;

                // With no sundry selected, the tax fields are zeroed and both account pickers are
                // hidden before returning.
                if (sundry == null) //No sundry selected: reset values and hide accounts
                {
                    txtTaxPercent.setText("0.0");
                    txtTaxAmount.setText("0.0");
                    ddlBillSundrySaleAccount.setVisibility(View.GONE);
                    lblBillSundrySaleAccount.setVisibility(View.GONE);
                    ddlBillSundryPartyAccount.setVisibility(View.GONE);
                    lblBillSundryParty.setVisibility(View.GONE);
                    return;
                }

                // The sale account picker is shown only when B9 is false and B11 is set. Both this
                // branch and the party branch load the same party list.
                if (!sundry.B9 && sundry.B11) //Sale Account
                {
                    ddlBillSundrySaleAccount.setVisibility(View.VISIBLE);
                    lblBillSundrySaleAccount.setVisibility(View.VISIBLE);
                    loadBillSundryParty(cache.getUserId(), company.SID);
                } else {
                    ddlBillSundrySaleAccount.setVisibility(View.GONE);
                    lblBillSundrySaleAccount.setVisibility(View.GONE);
                }
                if (!sundry.B9 && sundry.B12) //Party Account
                {
                    ddlBillSundryPartyAccount.setVisibility(View.VISIBLE);
                    lblBillSundryParty.setVisibility(View.VISIBLE);
                    loadBillSundryParty(cache.getUserId(), company.SID);
                } else {
                    ddlBillSundryPartyAccount.setVisibility(View.GONE);
                    lblBillSundryParty.setVisibility(View.GONE);
                }

                if (company.TaxApplicable)
                {
                    EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType.getSelectedItem();
                    // With no sale type selected, the method returns after the account pickers are
                    // updated, leaving the tax fields unchanged.
                    if (saleType == null) return;

                    if (sundry.I2 == 0) //Fixed amount
                    {
                        // Setting the percent fires the percent watcher, which rewrites the
                        // amount. The amount is set afterwards so that D2 is the value that
                        // remains.
                        txtTaxPercent.setText("0.0");
                        txtTaxPercent.setEnabled(false);
                        txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, sundry.D2));
                    } else {
                        txtTaxPercent.setEnabled(true);
                        // The checks below run in order and the last match wins. A positive D2 is
                        // replaced by the sale type's D4 when I5 is 51, or by its D1 when I5 is
                        // 52, 53 or 1.
                        if (sundry.D2 > 0)
                        {
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, sundry.D2));
                        }
                        if (sundry.I5 == 51)
                        {
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, saleType.D4));
                        }
                        if (sundry.I5 == 52 || sundry.I5 == 53 ||
                                sundry.I5 == 1)
                        {
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, saleType.D1));
                        }
                    }
                } else //TaxApplicable is NO
                {
                    // When tax does not apply to the company, both fields are zeroed. Sundry
                    // accounts stay as set above.
                    txtTaxPercent.setText("0.0");
                    txtTaxAmount.setText("0.0");
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    TextWatcher txtTaxAmountTextChangedListener = new TextWatcher()
    {
        @Override
        public void afterTextChanged(Editable s) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            try
            {
                // The percent watcher is detached while this handler writes the percent field, so
                // that write does not recompute the amount and fire this handler again. It is
                // attached again at the end of the try block.
                txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);

                EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company == null) company = companyInfo;

                String strTotal = itemTotal.getText().toString();
                // A cleared amount sets the percent to 0.00. With an empty item total, nothing is
                // computed and the percent keeps its value.
                if (s.toString().isEmpty())
                {
                    txtTaxPercent.setText("0.00");
                } else if (!strTotal.isEmpty())
                {
                    double total = Utility.parseDouble(strTotal);

                    if (sundry != null)
                    {
                        // The percent is derived from the entered amount over a base chosen by I3.
                        // With a base of 500 and an amount of 25, the percent is 100 * 25 / 500 =
                        // 5.
                        if (sundry.I2 == 1) //Percentage
                        {
                            switch (sundry.I3) //Argument Type
                            {
                                case 0: //Rate
                                    double itemRateTotal = 0;
                                    for (EMobileItem item : itemInfo)
                                    {
                                        //Rate on item basic amount. If D1 is 0 then complete amount, else calculate percentage
                                        itemRateTotal = itemRateTotal + (sundry.D1 == 0 ? item.Price * item.Quantity :
                                                (item.Price * item.Quantity / 100) * sundry.D1);
                                    }
                                    total = itemRateTotal;
                                    break;
                                case 1: //MRP
                                    double itemMRPTotal = 0;
                                    for (EMobileItem item : itemInfo)
                                    {
                                        itemMRPTotal = itemMRPTotal + (sundry.D1 == 0 ? item.MRPPrice * item.Quantity :
                                                (item.MRPPrice * item.Quantity / 100) * sundry.D1);
                                    }
                                    total = itemMRPTotal;
                                    break;
                                case 2: //Amount
                                    total = sundry.D1 == 0 ? total : (total / 100) * sundry.D1; //Calculate percentage
                                    break;
                                case 4: //Last Sundry
                                    // The base is the amount of the last row in taxInfo. With no
                                    // rows, the base is 0.
                                    if (taxInfo.size() > 0) //Previous tax in grid
                                    {
                                        EMobileVoucherTax prevTax = taxInfo.get(taxInfo.size() - 1);
                                        total = sundry.D1 == 0 ? prevTax.Amount : (prevTax.Amount / 100) * sundry.D1;
                                    } else total = 0;
                                    break;
                                case 6: //Taxable amount
                                    total = getTaxableAmount();
                                    total = sundry.D1 == 0 ? total : (total / 100) * sundry.D1;
                                    break;
                                case 8:
                                    total = sundry.D1 == 0 ? total : (total / 100) * sundry.D1;
                                    break;
                                default:
                                    // I3 values not listed here give a base of 0.
                                    total = 0;
                            }

                            double localTaxAmount = Utility.parseDouble(txtTaxAmount.getText().toString());
                            // A base of 0 makes this double division give Infinity or NaN rather
                            // than throw an exception.
                            double percentage = 100 * localTaxAmount / total;
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, percentage));
                        } else if (sundry.I2 == 2) //Unit
                        {
                            double qty = 0;
                            for (EMobileItem item : itemInfo)
                            {
                                qty = qty + item.Quantity;
                            }
                            double localTaxAmount = Utility.parseDouble(txtTaxAmount.getText().toString());
                            double perValue = localTaxAmount / qty;
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, perValue));
                        } else if (sundry.I2 == 3) //Alt Unit
                        {
                            double qty = 0;
                            for (EMobileItem item : itemInfo)
                            {
                                qty = qty + item.AltQuantity;
                            }
                            double localTaxAmount = Utility.parseDouble(txtTaxAmount.getText().toString());
                            double perValue = localTaxAmount / qty;
                            txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, perValue));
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

    TextWatcher txtTaxPercentTextChangedListener = new TextWatcher()
    {
        @Override
        public void afterTextChanged(Editable s) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            try
            {
                // The amount watcher is detached while this handler writes the amount field, so
                // the two watchers do not trigger each other. It is attached again at the end of
                // the try block.
                txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

                EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company == null) company = companyInfo;

                String strTotal = itemTotal.getText().toString();
                // A cleared percent sets the amount to 0.00. With an empty item total, nothing is
                // computed.
                if (s.toString().isEmpty())
                {
                    txtTaxAmount.setText("0.00");
                } else if (!strTotal.isEmpty())
                {
                    double total = Utility.parseDouble(strTotal);

                    if (sundry != null)
                    {
                        // This is the inverse of the amount watcher: amount = base / 100 ×
                        // percent. A base of 500 at 5 gives 25. The base is chosen by I3 exactly
                        // as in the amount watcher, so the two switches must change together.
                        if (sundry.I2 == 1) //Percentage
                        {
                            switch (sundry.I3) //Argument Type
                            {
                                case 0: //Rate
                                    double itemRateTotal = 0;
                                    for (EMobileItem item : itemInfo)
                                    {
                                        itemRateTotal += (sundry.D1 == 0 ? item.Price * item.Quantity :
                                                (item.Price * item.Quantity / 100) * sundry.D1);
                                    }
                                    total = itemRateTotal;
                                    break;
                                case 1: //MRP
                                    double itemMRPTotal = 0;
                                    for (EMobileItem item : itemInfo)
                                    {
                                        itemMRPTotal = itemMRPTotal + (sundry.D1 == 0 ? item.MRPPrice * item.Quantity :
                                                (item.MRPPrice * item.Quantity / 100) * sundry.D1);
                                    }
                                    total = itemMRPTotal;
                                    break;
                                case 2: //Amount
                                    total = sundry.D1 == 0 ? total : (total / 100) * sundry.D1; //Calculate percentage
                                    break;
                                case 4: //Last Sundry
                                    if (taxInfo.size() > 0) //Previous tax in grid
                                    {
                                        EMobileVoucherTax prevTax = taxInfo.get(taxInfo.size() - 1);
                                        total = sundry.D1 == 0 ? prevTax.Amount : (prevTax.Amount / 100) * sundry.D1;
                                    } else total = 0;
                                    break;
                                case 6: //Taxable amount
                                    total = getTaxableAmount();
                                    total = sundry.D1 == 0 ? total : (total / 100) * sundry.D1;
                                    break;
                                case 8:
                                    total = sundry.D1 == 0 ? total : (total / 100) * sundry.D1;
                                    break;
                                default:
                                    total = 0;
                            }

                            double localTaxPercentage = Utility.parseDouble(txtTaxPercent.getText().toString());
                            double taxAmount = (total / 100) * localTaxPercentage;
                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
                        } else if (sundry.I2 == 2) //Unit
                        {
                            double qty = 0;
                            for (EMobileItem item : itemInfo)
                            {
                                qty += item.Quantity;
                            }
                            double localTaxPercentage = Utility.parseDouble(txtTaxPercent.getText().toString());
                            // For Unit, the percent field holds a per-unit value: 10 units at 3
                            // gives 30.
                            double taxAmount = qty * localTaxPercentage;
                            txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
                        } else if (sundry.I2 == 3) //Alt Unit
                        {
                            double qty = 0;
                            for (EMobileItem item : itemInfo)
                            {
                                qty += item.AltQuantity;
                            }
                            double localTaxPercentage = Utility.parseDouble(txtTaxPercent.getText().toString());
                            double taxAmount = qty * localTaxPercentage;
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

    View.OnClickListener btnAddTaxClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                // The tax popup opens only when the voucher has at least one item.
                if (itemInfo.size() > 0)
                {
                    openTaxPopup();
                } else showMessageBox("Item is required.");
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
}
