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
 * Sale voucher line entry screen: quantity, price, discount percentage, discount amount and amount
 * are kept in step by the text watchers below, and each tax amount follows its rate.
 */
public class AddSaleVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
    EditText txtQuantity, txtPrice, txtDiscountValue, txtDiscountAmount, txtAmount, txtCGSTRate, txtSGSTRate, txtIGSTRate, txtCessRate, txtCGSTAmount, txtSGSTAmount, txtIGSTAmount, txtCessAmount, txtAmountWithTax;
    TextView txtEffectivePrice, lblParameter, lblTaxDetail;
    List<EMobileItemParameter> parameterList;
    DropDownListEx ddlCompany, ddlItem;
    EMobileItemTax itemTaxDetail;

    /**
     * Number of decimals passed to Utility.roundOffDecimals for every amount written back to a
     * field.
     */
    int amountDecimals;

    TextWatcher txtQuantityTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Detached while this watcher writes txtAmount, so the amount watcher does not
                // recompute txtPrice from the rounded result.
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String price = txtPrice.getText().toString();
                if (Utility.isNumber(s)) {
                    if (Utility.isNumber(price)) {
                        double quantity = Utility.parseDouble(s), priceValue = Utility.parseDouble(price);
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        double amount = priceValue * quantity;

                        if (!txtDiscountAmount.getText().toString().isEmpty()) {
                            // Total discount for the line, e.g. price 25, discount 10 %, quantity
                            // 4: (25 * 10 / 100) * 4 = 10, giving amount 100 - 10 = 90.
                            double discountAmount = ((priceValue * Double.parseDouble(txtDiscountValue.getText().toString())) / 100) * quantity;
                            txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountAmount));
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount - discountAmount));
                        } else {
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                        }

                        // Starts as a pre-tax copy of the amount just written.
                        txtAmountWithTax.setText(txtAmount.getText());
                    }
                } else {
                    // A non-numeric quantity zeroes the amount. The amount watcher is detached, so
                    // price is left as it is.
                    txtAmount.setText("0.00");
                }

                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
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

    TextWatcher txtPriceTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Detached before any write to txtAmount. The amount watcher sets txtPrice, and with
            // it attached the two watchers would keep triggering each other.
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

            try {
                String quantity = txtQuantity.getText().toString(), price = s.toString();
                if (Utility.isNumber(s)) {
                    if (Utility.isNumber(quantity)) {
                        double quantityValue = 0, discountValue = Utility.parseDouble(txtDiscountAmount.getText().toString());

                        if (Utility.isNumber(quantity))
                            quantityValue = Utility.parseDouble(quantity);

                        double priceValue = Utility.parseDouble(price);
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        double amount = priceValue * quantityValue;

                        if (!txtDiscountValue.getText().toString().isEmpty()) {
                            // Same formula as the quantity watcher: 25 * 10 / 100 * 4 = 10 off,
                            // amount 90.
                            double discountAmount = ((priceValue * Double.parseDouble(txtDiscountValue.getText().toString())) / 100) * quantityValue;
                            amount -= discountAmount;
                            txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountAmount));
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                        } else {
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                        }

                        // Per-unit price after discount, not rounded: 90 / 4 = 22.5.
                        txtEffectivePrice.setText(String.valueOf(amount / quantityValue));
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
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    TextWatcher txtAmountTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Detached so setting txtPrice here does not run the price watcher, which would
                // rewrite txtAmount while it is being edited.
                txtPrice.removeTextChangedListener(txtPriceTextChangedListener);

                String amountValue = txtAmount.getText().toString(), quantity = txtQuantity.getText().toString();

                double quantityValue = 0, discountValue = Utility.parseDouble(txtDiscountAmount.getText().toString());
                double amount = Utility.parseDouble(amountValue);

                if (Utility.isNumber(quantity)) {
                    quantityValue = Utility.parseDouble(quantity);
                }

                // Price is derived back from the amount including the discount
                txtPrice.setText(String.valueOf((discountValue + amount) / quantityValue));
                txtEffectivePrice.setText(String.valueOf(amount / quantityValue));

                txtPrice.addTextChangedListener(txtPriceTextChangedListener);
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

    TextWatcher txtDiscountValueTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Both partner watchers are detached. This one writes the discount amount and the
            // amount, and neither may recompute the percentage or the price in turn.
            txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

            try {
                String priceValue = txtPrice.getText().toString();

                if (!priceValue.isEmpty()) {
                    double amount, discount = 0.0;
                    try {
                        amount = Utility.parseDouble(priceValue);

                        if (txtDiscountValue.getText().toString() != "0.0") {
                            // Per-unit discount, e.g. price 25 at 10 %: 25 / 100 * 10 = 2.5,
                            // leaving an effective price of 22.5.
                            discount = (amount / 100) * Utility.parseDouble(txtDiscountValue.getText().toString());
                            amount -= discount;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If parsing fails, the effective price and amount are written as 0.
                        amount = 0.0;
                    }

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    // Per-unit discount times quantity, e.g. 2.5 * 4 = 10.
                    txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discount * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    // Effective price times quantity, e.g. 22.5 * 4 = 90.
                    txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount * Utility.parseDouble(txtQuantity.getText().toString())));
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
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    TextWatcher txtDiscountAmountTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Mirror of the percentage watcher. The percentage is detached so writing it here does
            // not recompute the discount amount being typed.
            txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

            try {
                String priceValue = txtPrice.getText().toString();

                if (!priceValue.isEmpty()) {
                    double amount, discount = 0.0;
                    try {
                        amount = Utility.parseDouble(priceValue);

                        if (txtDiscountAmount.getText().toString() != "0.0") {
                            // Total discount spread per unit, e.g. 10 / 4 = 2.5. The percentage is
                            // then 2.5 * 100 / 25 = 10 for price 25.
                            double discountPerUnit = Utility.parseDouble(txtDiscountAmount.getText().toString()) / Utility.parseDouble(txtQuantity.getText().toString());
                            discount = (discountPerUnit * 100) / amount;
                            amount -= discountPerUnit;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        amount = 0.0;
                    }

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtDiscountValue.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discount));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    // Amount is the discounted unit price times quantity, e.g. 22.5 * 4 = 90.
                    txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount * Utility.parseDouble(txtQuantity.getText().toString())));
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
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    View.OnClickListener lblParameterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The tag holds the parameters chosen for this line. It starts as an empty list
                // the first time the label is clicked.
                if (lblParameter.getTag() == null) {
                    lblParameter.setTag(new ArrayList<EMobileItemParameter>());
                }

                // A new list, so adding or removing entries during the popup leaves the tag's list
                // unchanged. The entries themselves are shared.
                parameterList = new ArrayList<EMobileItemParameter>();
                parameterList.addAll((List<EMobileItemParameter>) lblParameter.getTag());

                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull master = (EMobileMasterFull) ddlItem.getSelectedItem();

                // Needs both a company and an item selected. Parameters are loaded for the user,
                // the company SID and the item's Group.
                List paramList = loadParameters(cache.getUserId(), company.SID, master.Group);
                openParameterPopup(paramList);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    View.OnClickListener lblTaxDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The tag holds this line's tax detail. An empty one is created on first click.
                if (lblTaxDetail.getTag() == null) {
                    lblTaxDetail.setTag(new EMobileItemTax());
                }

                itemTaxDetail = new EMobileItemTax();
                // itemTaxDetail ends up as the same object stored in the tag, so popup changes
                // made through it are visible in the tag as well.
                itemTaxDetail = (EMobileItemTax) lblTaxDetail.getTag();
                openItemTaxPopup(itemTaxDetail);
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
                // An empty rate shows a zero tax amount without parsing anything.
                if (s.toString().isEmpty()) {
                    txtSGSTAmount.setText("0.00");
                } else {
                    // Tax is taken on the current amount, which is after discount, e.g. 90 * 9 /
                    // 100 = 8.1.
                    double sgstAmount = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtSGSTRate.getText().toString()) / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtSGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, sgstAmount));
                }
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

    TextWatcher txtCGSTRateTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty()) {
                    txtCGSTAmount.setText("0.00");
                } else {
                    // Same rule as SGST: amount * rate / 100, rounded with the company's country
                    // code.
                    double cgstAmount = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtCGSTRate.getText().toString()) / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, cgstAmount));
                }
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

    TextWatcher txtCessRateTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty()) {
                    txtCessAmount.setText("0.00");
                } else {
                    // Same rule as the GST rates: amount * rate / 100, e.g. 90 * 1 / 100 = 0.9.
                    double cessAmount = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtCessRate.getText().toString()) / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCessAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, cessAmount));
                }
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

    TextWatcher txtIGSTRateTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty()) {
                    txtIGSTAmount.setText("0.00");
                } else {
                    // Same rule as SGST and CGST: amount * rate / 100.
                    double igstAmount = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtIGSTRate.getText().toString()) / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtIGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, igstAmount));
                }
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

}
