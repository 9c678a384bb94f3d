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
 * Sale voucher editing screen. Its watchers keep quantity, price, discount, amount and tax fields
 * consistent as the user types, and each catches its own errors, logs them and shows the message.
 */
public class EditSaleVoucherActivity extends ActivityBase
        implements TabHost.OnTabChangeListener {

    DropDownListEx ddlCompany,ddlItem;
    EditText txtQuantity, txtAmount, txtPrice, txtDiscountValue, txtDiscountAmount, txtCGSTRate, txtCGSTAmount, txtSGSTRate, txtSGSTAmount,
            txtIGSTRate, txtIGSTAmount, txtCessRate, txtCessAmount, txtAmountWithTax;
    TextView lblTaxDetail, txtEffectivePrice, lblParameter;
    EMobileItemTax itemTaxDetail;
    /**
     * Number of decimals passed to every roundOffDecimals call for amount fields.
     */
    int amountDecimals;
    /**
     * Fallback company for rounding when the company drop-down has no selection.
     */
    EMobileCompanyFull companyInfo;
    /**
     * Working list of parameters, refilled from lblParameter's tag on each click.
     */
    List<EMobileItemParameter> parameterList;

    TextWatcher txtQuantityTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Detach the amount watcher while this handler writes txtAmount, so the write does
                // not trigger it and recompute back into the fields. It is re-attached at the end.
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String price = txtPrice.getText().toString();

                String currentQuantity = s.toString();

                if (Utility.isNumber(currentQuantity)) {

                    if (Utility.isNumber(price)) {

                        double quantityValue = Utility.parseDouble(currentQuantity);
                        double priceValue = Utility.parseDouble(price);

                        EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        double totalAmount = quantityValue * priceValue;

                        if (!txtDiscountValue.getText().toString().isEmpty()) {
                            // The discount value is a percentage of the unit price, applied per
                            // unit. For example, price 50, discount 10 and quantity 3 give 5 per
                            // unit, a discount amount of 15 and an amount of 150 - 15 = 135.
                            double discountAmount = priceValue * Double.parseDouble(txtDiscountValue.getText().toString()) / 100;
                            discountAmount = discountAmount * quantityValue;
                            txtDiscountAmount.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals,
                                    discountAmount));
                            totalAmount = totalAmount - discountAmount;
                            txtAmount.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, totalAmount));
                        } else {
                            txtAmount.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, totalAmount));
                        }

                        // The amount with tax is reset to the pre-tax amount here; no tax is added
                        // in this handler.
                        txtAmountWithTax.setText(txtAmount.getText());
                    }
                } else {
                    // A non-numeric quantity zeroes the amount. A numeric quantity with a
                    // non-numeric price leaves every field as it was.
                    txtAmount.setText("0.00");
                }

                txtAmount.addTextChangedListener(txtAmountTextChangedListener);

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextWatcher txtPriceTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Same detach and re-attach around the amount write as in the quantity watcher.
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String quantity = txtQuantity.getText().toString();

                String currentPrice = s.toString();

                if (Utility.isNumber(currentPrice)) {
                    if (Utility.isNumber(quantity)) {
                        double amount = 0.0;
                        Utility.parseDouble(txtDiscountAmount.getText().toString());
                        if (Utility.isNumber(quantity)) {
                            amount = Utility.parseDouble(quantity);
                        }

                        double priceValue = Utility.parseDouble(currentPrice);
                        EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        // With no company selected, fall back to the activity's companyInfo. The
                        // country code is still needed for rounding.
                        if (companyInfo == null) {
                            companyInfo = EditSaleVoucherActivity.this.companyInfo;
                        }
                        double newAmount = priceValue * amount;
                        if (!txtDiscountValue.getText().toString().isEmpty()) {
                            double pricePercentage = priceValue * Double.parseDouble(txtDiscountValue.getText().toString()) / 100;
                            pricePercentage = pricePercentage * amount;
                            newAmount = newAmount - pricePercentage;
                            txtDiscountAmount.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals,
                                    pricePercentage));
                            txtAmount.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, newAmount));
                        } else {
                            txtAmount.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, newAmount));
                        }

                        // Effective price is the discounted amount per unit, written unrounded:
                        // 135 / 3 = 45.0.
                        txtEffectivePrice.setText(String.valueOf(newAmount / amount));
                        txtAmountWithTax.setText(txtAmount.getText());
                    }
                } else {
                    txtAmount.setText("0.00");
                }

                txtAmount.addTextChangedListener(txtAmountTextChangedListener);

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };


    TextWatcher txtDiscountValueTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Discount value and discount amount each derive the other. Each watcher detaches the
            // other's listener, so setting one does not fire the other in a loop.
            txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);


            try {
                String price = txtPrice.getText().toString();
                // With an empty price nothing is recalculated, but both listeners are still
                // re-attached below.
                if (!price.isEmpty()) {
                    double pricePercentage = 0.0;
                    double priceValue = 0.0;
                    // A parse failure here zeroes the price instead of aborting, so the fields
                    // below are still written, showing a zero effective price and amount.
                    try {
                        priceValue = Utility.parseDouble(price);
                        if ((txtDiscountValue.getText().toString()) != "0.0") {
                            // Percentage of the unit price, as in the quantity watcher. Price 50
                            // at 10 gives 5 off, so the effective price is 45.
                            pricePercentage = priceValue / 100 * Utility.parseDouble(txtDiscountValue.getText().toString());
                            priceValue = priceValue - pricePercentage;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        priceValue = 0.0;
                    }
                    EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (companyInfo == null){
                        companyInfo = EditSaleVoucherActivity.this.companyInfo;
                    }
                    // The quantity is parsed outside the inner try, so a non-numeric quantity goes
                    // to the outer catch and the fields keep their old values.
                    txtDiscountAmount.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, pricePercentage
                            * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, priceValue));
                    txtAmount.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, priceValue
                            * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtAmountWithTax.setText(txtAmount.getText());
                }
                txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextWatcher txtDiscountAmountTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Mirror of the discount value watcher: detach the value and amount listeners before
            // writing into them.
            txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);


            try {
                String price = txtPrice.getText().toString();
                if (!price.isEmpty()) {
                    double pricePercentage = 0.0;
                    double priceValue = 0.0;
                    try {
                        priceValue = Utility.parseDouble(price);
                        if ((txtDiscountAmount.getText().toString()) != "0.0") {
                            // Derive the percentage back from a total discount. For example,
                            // amount 15, quantity 3 and price 50 give 5 per unit, 5 * 100 / 50 =
                            // 10 percent, effective price 45 and amount 135.
                            double discountPerUnit = Utility.parseDouble(txtDiscountAmount.getText().toString())
                                    / Utility.parseDouble(txtQuantity.getText().toString());
                            pricePercentage = discountPerUnit * 100 / priceValue;
                            priceValue = priceValue - discountPerUnit;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        priceValue = 0.0;
                    }
                    EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtDiscountValue.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, pricePercentage));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, priceValue));
                    txtAmount.setText(Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, priceValue
                            * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtAmountWithTax.setText(txtAmount.getText());
                }
                txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    View.OnClickListener lblParameterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {

                // The label's tag holds the parameters chosen so far; it starts as an empty list
                // the first time.
                if (lblParameter.getTag() == null) {
                    lblParameter.setTag(new ArrayList<EMobileItemParameter>());
                }
                // parameterList is a new list holding the same elements as the tag's list. Adding
                // to or removing from it leaves the tag's list as it was, but edits to an element
                // show through both.
                parameterList = new ArrayList<>();
                parameterList.addAll((List<EMobileItemParameter>) lblParameter.getTag());

                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                // Parameters offered are looked up by user, by the selected company's SID and by
                // the selected item's Group.
                List parameters = loadParameters(cache.getUserId(), company.SID, item.Group);
                openParameterPopup(parameters);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    TextWatcher txtSGSTRateTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                double taxAmount = 0.0;
                String value = s.toString();
                // An empty rate shows a zero tax amount instead of failing to parse.
                if (value.isEmpty()) {
                    txtSGSTAmount.setText("0.00");
                } else {

                    double grossAmount = Utility.parseDouble(txtAmount.getText().toString());
                    double taxRate = Utility.parseDouble(txtSGSTRate.getText().toString());

                    // Tax is a percentage of the current amount. For example, amount 135 at rate 9
                    // gives 12.15 before rounding.
                    taxAmount = grossAmount * taxRate / 100;

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (company == null) {
                        company = companyInfo;
                    }
                    txtSGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextWatcher txtCGSTRateTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                double taxAmount = 0.0;
                String value = s.toString();
                if (value.isEmpty()) {
                    txtCGSTAmount.setText("0.00");
                } else {
                    double grossAmount = Utility.parseDouble(txtAmount.getText().toString());
                    double taxRate = Utility.parseDouble(txtCGSTRate.getText().toString());
                    // Same percentage of the current amount as the SGST watcher, e.g. 135 at 9
                    // gives 12.15.
                    taxAmount = grossAmount * taxRate / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (company == null) {
                        company = companyInfo;
                    }
                    txtCGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextWatcher txtCessRateTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                double taxAmount = 0.0;
                String value = s.toString();
                if (value.isEmpty()) {
                    txtCessAmount.setText("0.00");
                } else {
                    double grossAmount = Utility.parseDouble(txtAmount.getText().toString());
                    double taxRate = Utility.parseDouble(txtCessRate.getText().toString());
                    // Same percentage calculation as the other rate watchers.
                    taxAmount = grossAmount * taxRate / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCessAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextWatcher txtIGSTRateTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                double taxAmount = 0.0;
                String value = s.toString();
                if (value.isEmpty()) {
                    txtIGSTAmount.setText("0.00");
                } else {
                    double grossAmount = Utility.parseDouble(txtAmount.getText().toString());
                    double taxRate = Utility.parseDouble(txtIGSTRate.getText().toString());
                    // Same percentage calculation as the other rate watchers.
                    taxAmount = grossAmount * taxRate / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (company == null) {
                        company = companyInfo;
                    }
                    txtIGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    View.OnClickListener lblTaxDetailClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                // The tag holds the item's tax detail; an empty EMobileItemTax is created the
                // first time.
                if (lblTaxDetail.getTag() == null) {
                    lblTaxDetail.setTag(new EMobileItemTax());
                }
                itemTaxDetail = new EMobileItemTax();
                // This is the same object stored in the tag, not a copy, so any change made to it
                // is a change to the tag's object.
                itemTaxDetail = (EMobileItemTax) lblTaxDetail.getTag();

                openItemTaxPopup(itemTaxDetail);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    View.OnClickListener btnAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            try {
                openItemPopup();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

}
