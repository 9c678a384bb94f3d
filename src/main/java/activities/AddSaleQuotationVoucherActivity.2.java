package activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import controls.DropDownListEx;

import entities.EMobileCompanyFull;
import entities.EMobileItemParameter;
import entities.EMobileItemTax;
import entities.EMobileMasterFull;
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

/**
 * Screen for one sale quotation line. Quantity, price, discount percentage, discount amount and
 * amount are kept consistent by text watchers. Each watcher detaches the watchers of the fields it
 * writes, so the updates do not bounce between fields.
 */
public class AddSaleQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    //region Fields

    int amountDecimals;

    EMobileItemTax itemTaxDetail;
    List<EMobileItemParameter> parameterList;



    EditText txtQuantity, txtPrice, txtDiscountValue, txtDiscountAmount, txtAmount, txtSGSTRate, txtSGSTAmount, txtCGSTRate, txtCGSTAmount, txtCessRate, txtCessAmount, txtAmountWithTax;
    TextView txtEffectivePrice;
    TextView lblParameter;
    TextView lblTaxDetail;

    DropDownListEx ddlCompany,
            ddlItem;


    //endregion

    TextWatcher txtQuantityTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence quantity, int start, int before, int count) {
            try {

                // Detach the amount watcher while this one writes txtAmount; otherwise each write
                // would make it recompute txtPrice from the rounded amount and overwrite the
                // price.
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String rate = txtPrice.getText().toString();
                if (Utility.isNumber(quantity)) {
                    if (Utility.isNumber(rate)) {

                        double newQty = Utility.parseDouble(quantity);
                        double newRate = Utility.parseDouble(rate);
                        // The selected company supplies the country code used for rounding.
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                        double amount = newRate * newQty;
                        if(!txtDiscountValue.getText().toString().isEmpty()) {
                            // The percentage is applied to the rate and then scaled by quantity.
                            // Rate 200, 10% and quantity 3 give a discount of 60 and an amount of
                            // 600 - 60 = 540.
                            double discountAmount = ((newRate * Double.parseDouble(txtDiscountValue.getText().toString())) / 100) * newQty;
                            txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountAmount));
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount - discountAmount));
                        }
                        else
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));

                        // The amount with tax is reset to the net amount. The tax amounts are not
                        // added here.
                        txtAmountWithTax.setText(txtAmount.getText());
                    }

                } else {
                    // A non-numeric quantity clears the amount to a fixed "0.00", whatever
                    // amountDecimals is.
                    txtAmount.setText("0.00");
                }
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception e) {
                // Errors are logged and shown to the user; the edited text is left as typed.
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher txtPriceTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence rate, int start, int before, int count) {
            try {

                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String quantity = txtQuantity.getText().toString();
                if (Utility.isNumber(rate)) {
                    if (Utility.isNumber(quantity)) {
                        double newQty = 0;
                        Utility.parseDouble(txtDiscountAmount.getText().toString());

                        if(Utility.isNumber(quantity))
                             newQty = Utility.parseDouble(quantity);

                        double newRate = Utility.parseDouble(rate);
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                        double amount = newRate * newQty;
                        if(!txtDiscountValue.getText().toString().isEmpty()){
                            double discountAmount = ((newRate * Double.parseDouble(txtDiscountValue.getText().toString())) / 100) * newQty;
                            amount = amount - discountAmount;
                            txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountAmount));
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));

                        }
                        else
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));

                        // Net amount per unit, written unrounded. For example, 540 / 3 = 180.
                        txtEffectivePrice.setText(String.valueOf(amount / newQty));

                        txtAmountWithTax.setText(txtAmount.getText());
                    }

                } else {
                    txtAmount.setText("0.00");
                }
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher txtAmountTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence amount, int start, int before, int count) {
            try {
                // Detach the price watcher so that setting txtPrice here does not write txtAmount
                // again and loop back into this watcher.
                txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
                double newQty = 0;
                String totalAmount = txtAmount.getText().toString();
                String quantity = txtQuantity.getText().toString();
                double discount = Utility.parseDouble(txtDiscountAmount.getText().toString());
                double newAmount = Utility.parseDouble(totalAmount);
                if(Utility.isNumber(quantity))
                    newQty = Utility.parseDouble(quantity);

                // Rebuilds the gross unit price from the net amount plus the stored discount
                // amount. For example, amount 540, discount 60 and quantity 3 give (60 + 540) / 3
                // = 200. The discount amount stays fixed, so the percentage is not recomputed.
                txtPrice.setText(String.valueOf((discount + newAmount) / newQty));

                txtEffectivePrice.setText(String.valueOf(newAmount / newQty));

                txtPrice.addTextChangedListener(txtPriceTextChangedListener);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher txtDiscountValueTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence discountRate, int start, int before, int count) {
            // Discount percentage and discount amount each rewrite the other, so the partner
            // watcher is detached to stop a loop. The amount watcher is also detached so the price
            // is not derived again.
            txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
            try {
                String rate = txtPrice.getText().toString();
                // With an empty price nothing is recalculated, but the watchers are still
                // reattached below.
                if (!rate.isEmpty()) {
                    double discountValue = 0;
                    double newRate;
                    try{
                        newRate = Utility.parseDouble(rate);
                        if(txtDiscountValue.getText().toString() != "0.0") {
                            // Discount per unit is taken from the gross rate. For example, rate
                            // 200 at 10% gives 20 off per unit, a net rate of 180, and for
                            // quantity 3 a discount amount of 60 and an amount of 540.
                            discountValue = newRate / 100 * Utility.parseDouble(txtDiscountValue.getText().toString());
                            newRate = newRate - discountValue;
                        }
                    }catch(Exception e)
                    {
                        // If parsing fails, the net rate falls back to 0, so the effective price
                        // and the amount are written as 0.
                        e.printStackTrace();
                        newRate = 0;
                    }

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountValue*Utility.parseDouble(txtQuantity.getText().toString())));

                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, newRate));

                    txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, newRate * Utility.parseDouble(txtQuantity.getText().toString())));

                    txtAmountWithTax.setText(txtAmount.getText());


                }
                txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);

            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher txtDiscountAmountTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence discount, int start, int before, int count) {
            txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
            try {
                String rate = txtPrice.getText().toString();
                if (!rate.isEmpty()) {
                    double discountRate = 0;
                    double newRate;

                    try{
                        newRate = Utility.parseDouble(rate);
                        if(txtDiscountAmount.getText().toString() != "0.0") {

                            // Reverse of the percentage watcher. Discount amount 60 over quantity
                            // 3 is 20 per unit, and against rate 200 that is 10%.
                            double discountPerUnit = (Utility.parseDouble(txtDiscountAmount.getText().toString()) / Utility.parseDouble(txtQuantity.getText().toString()));
                            discountRate = ((discountPerUnit * 100) / newRate);
                            newRate = newRate - discountPerUnit;
                        }
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                        newRate = 0;
                    }

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtDiscountValue.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountRate));

                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, newRate));

                    txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, newRate * Utility.parseDouble(txtQuantity.getText().toString())));

                    txtAmountWithTax.setText(txtAmount.getText());

                }
                txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    View.OnClickListener lblParameterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (lblParameter.getTag() == null) {
                    lblParameter.setTag(new ArrayList<EMobileItemParameter>());
                }
                // The selected parameters live in the label's tag. They are copied into a new
                // list, so adding to or removing from parameterList does not change the list held
                // by the tag.
                parameterList = new ArrayList<>();
                parameterList.addAll((List<EMobileItemParameter>) lblParameter.getTag());
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                // Parameter choices depend on the user, the selected company's SID and the
                // selected item's Group.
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
                // The label's tag holds the item's tax detail. An empty one is created on first
                // use so the popup always receives an object.
                if (lblTaxDetail.getTag() == null) {
                    lblTaxDetail.setTag(new EMobileItemTax());
                }

                itemTaxDetail = new EMobileItemTax();

                // The popup gets the same object that is stored in the tag, so changes made to it
                // are visible through the tag.
                itemTaxDetail = (EMobileItemTax) lblTaxDetail.getTag();

                openItemTaxPopup(itemTaxDetail);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    TextWatcher txtSGSTRateTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence source, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence source, int start, int before, int count) {
            try {
                // An empty rate clears the tax amount instead of trying to parse it.
                if (source.toString().isEmpty())
                    txtSGSTAmount.setText("0.00");
                else {
                    // Tax amount = amount × rate / 100. For example, 540 at 9% gives 48.60. The
                    // amount is read when the rate changes, so a later change to the amount is not
                    // reflected by this watcher.
                    double sgstValue = ((Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtSGSTRate.getText().toString())) / 100);
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtSGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, sgstValue));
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
                if (s.toString().isEmpty())
                    txtCGSTAmount.setText("0.00");
                else {
                    // Same formula as SGST, applied to the CGST rate.
                    double cgstValue = ((Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtCGSTRate.getText().toString())) / 100);
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, cgstValue));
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
    TextWatcher txtCessRateTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty())
                    txtCessAmount.setText("0.00");
                else {
                    // Same formula as SGST, applied to the cess rate.
                    double cessValue = ((Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtCessRate.getText().toString())) / 100);
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCessAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, cessValue));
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


}
