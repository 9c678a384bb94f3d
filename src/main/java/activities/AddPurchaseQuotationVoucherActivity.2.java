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

/**
 * Entry screen for a purchase quotation line. Quantity, price, discount percent, discount amount
 * and amount update one another through text watchers, and each watcher detaches the ones it would
 * otherwise retrigger while it writes.
 */
public class AddPurchaseQuotationVoucherActivity extends ActivityBase
        implements TabHost.OnTabChangeListener {

    EditText txtQuantity;

    EditText txtPrice;

    TextView txtEffectivePrice;

    EditText txtAmount;

    EditText txtDiscountAmount;

    EditText txtAmountWithTax;

    EditText txtSGSTRate;

    EditText txtSGSTAmount;

    EditText txtCGSTRate;

    EditText txtCGSTAmount;

    EditText txtCessRate;

    EditText txtCessAmount;

    DropDownListEx ddlCompany;

    DropDownListEx ddlItem;

    TextView lblParameter;

    EditText txtDiscountValue;

    TextView lblTaxDetail;

    int amountDecimals;

    List<EMobileItemParameter> parameterList;

    EMobileItemTax itemTaxDetail;

    /**
     * Recomputes the line amount when quantity changes. The amount watcher is detached meanwhile,
     * because it back-solves the price from the amount and would overwrite what the user typed.
     */
    TextWatcher txtQuantityTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                /*
                To prevent the amount text changed listener to execute
                */
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String price = txtPrice.getText().toString();

                if (utilities.Utility.isNumber(s)) {
                    if (utilities.Utility.isNumber(price)) {
                        double quantity = utilities.Utility.parseDouble(s);
                        double unitPrice = utilities.Utility.parseDouble(price);
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        double amount = unitPrice * quantity;

                        if (!txtDiscountAmount.getText().toString().isEmpty()) {
                            // Discount is a percentage of the unit price, applied per unit. Price
                            // 200, 10% and quantity 3 give 200 * 10 / 100 * 3 = 60, so the amount
                            // becomes 600 - 60 = 540.
                            double discount = unitPrice * Double.parseDouble(txtDiscountValue.getText().toString()) / 100 * quantity;
                            txtDiscountAmount.setText(utilities.Utility
                                    .roundOffDecimals(
                                            company.CountryCode,
                                            amountDecimals,
                                            discount));
                            txtAmount.setText(utilities.Utility
                                    .roundOffDecimals(
                                            company.CountryCode,
                                            amountDecimals,
                                            amount - discount));
                        } else {
                            txtAmount.setText(utilities.Utility
                                    .roundOffDecimals(
                                            company.CountryCode,
                                            amountDecimals,
                                            amount));
                        }
                        // Amount with tax is seeded with the pre-tax amount; the tax fields are
                        // not added here.
                        txtAmountWithTax.setText(txtAmount.getText());
                    }
                } else
                    txtAmount.setText("0.00");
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
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Recomputes discount, amount and effective price when the unit price changes. The amount
     * watcher is detached so the price is not back-solved from the amount written here.
     */
    TextWatcher txtPriceTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String quantity = txtQuantity.getText().toString();

                if (utilities.Utility.isNumber(s)) {
                    if (utilities.Utility.isNumber(quantity)) {

                        double totalQuantity = 0;
                        double discount = utilities.Utility.parseDouble(txtDiscountAmount.getText().toString());

                        if (utilities.Utility.isNumber(quantity))
                            totalQuantity = utilities.Utility.parseDouble(quantity);

                        double unitPrice = utilities.Utility.parseDouble(s);
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        double amount = unitPrice * totalQuantity;

                        if (!txtDiscountValue.getText().toString().isEmpty()) {
                            // The discount is recalculated from the percentage and replaces the
                            // value read from the discount amount field.
                            discount = unitPrice * Double.parseDouble(txtDiscountValue.getText().toString()) / 100 * totalQuantity;
                            amount -= discount;
                            txtDiscountAmount.setText(utilities.Utility
                                    .roundOffDecimals(
                                            company.CountryCode,
                                            amountDecimals,
                                            discount));
                            txtAmount.setText(utilities.Utility
                                    .roundOffDecimals(
                                            company.CountryCode,
                                            amountDecimals,
                                            amount));
                        } else {
                            txtAmount.setText(utilities.Utility
                                    .roundOffDecimals(
                                            company.CountryCode,
                                            amountDecimals,
                                            amount));
                        }

                        // The effective price is the post-discount amount per unit and is not
                        // rounded here, unlike in the discount watchers. With a quantity of zero
                        // this gives NaN or Infinity.
                        txtEffectivePrice.setText(String.valueOf(amount / totalQuantity));
                        txtAmountWithTax.setText(txtAmount.getText());
                    }
                } else
                    txtAmount.setText("0.00");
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
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Reverse calculation when the amount is typed: unit price = (amount + discount amount) /
     * quantity, effective price = amount / quantity. With amount 540, discount 60 and quantity 3,
     * price becomes 200 and effective price 180.
     */
    TextWatcher txtAmountTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // The price watcher is detached so writing the back-solved price does not
                // recompute the amount and feed back into this watcher.
                txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
                double totalQuantity = 0;
                String amount = txtAmount.getText().toString();
                String quantity = txtQuantity.getText().toString();
                double discount = utilities.Utility.parseDouble(txtDiscountAmount.getText().toString());
                double totalAmount = utilities.Utility.parseDouble(amount) + discount;

                // A missing or non-numeric quantity leaves the divisor at 0, and double division
                // then shows Infinity or NaN instead of throwing.
                if (utilities.Utility.isNumber(quantity))
                    totalQuantity = utilities.Utility.parseDouble(quantity);

                txtPrice.setText(String.valueOf(totalAmount / totalQuantity));
                txtEffectivePrice.setText(String.valueOf(utilities.Utility.parseDouble(amount) / totalQuantity));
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
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Applies a discount percentage to the unit price and derives the discount amount, effective
     * price and line amount. The discount amount and amount watchers are detached first so these
     * writes do not trigger their reverse calculations.
     */
    TextWatcher txtDiscountValueTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
            try {
                String unitPrice = txtPrice.getText().toString();
                if (!unitPrice.isEmpty()) {
                    double price = 0;
                    double discountAmount = 0;
                    try {
                        price = utilities.Utility.parseDouble(unitPrice);
                        if (txtDiscountValue.getText().toString() != "0.0") {
                            discountAmount = price / 100 * utilities.Utility.parseDouble(txtDiscountValue.getText().toString());
                            price = price - discountAmount;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If any parse fails, the effective price and amount are shown as zero
                        // rather than the undiscounted price.
                        price = 0;
                    }

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                    // Per-unit discount times quantity. Price 200 at 10% gives 20 per unit, and
                    // with quantity 3 the discount amount is 60 and the amount is 180 * 3 = 540.
                    txtDiscountAmount.setText(utilities.Utility
                            .roundOffDecimals(
                                    company.CountryCode,
                                    amountDecimals,
                                    discountAmount * utilities.Utility.parseDouble(txtQuantity.getText().toString()))
                    );

                    txtEffectivePrice.setText(utilities.Utility
                            .roundOffDecimals(
                                    company.CountryCode,
                                    amountDecimals,
                                    price));

                    txtAmount.setText(utilities.Utility
                            .roundOffDecimals(
                                    company.CountryCode,
                                    amountDecimals,
                                    price * utilities.Utility.parseDouble(txtQuantity.getText().toString())));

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
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Reverse of the discount-percent watcher: a typed discount amount is turned back into a
     * percentage. The percent and amount watchers detach each other so they do not loop.
     */
    TextWatcher txtDiscountAmountTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
            try {
                String unitPrice = txtPrice.getText().toString();
                if (!unitPrice.isEmpty()) {
                    double price = 0;
                    double discountValue = 0;
                    try {
                        price = utilities.Utility.parseDouble(unitPrice);
                        if (txtDiscountAmount.getText().toString() != "0.0") {
                            // The discount amount covers the whole quantity, so it is divided by
                            // quantity to get a per-unit figure. With amount 60 and quantity 3
                            // that is 20; at price 200 the percentage is 20 * 100 / 200 = 10 and
                            // the effective price is 180.
                            double discountAmount = utilities.Utility.parseDouble(txtDiscountAmount.getText().toString()) / utilities.Utility.parseDouble(txtQuantity.getText().toString());
                            discountValue = discountAmount * 100 / price;
                            price = price - discountAmount;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        price = 0;
                    }

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                    txtDiscountValue.setText(utilities.Utility
                            .roundOffDecimals(
                                    company.CountryCode,
                                    amountDecimals,
                                    discountValue));

                    txtEffectivePrice.setText(utilities.Utility
                            .roundOffDecimals(
                                    company.CountryCode,
                                    amountDecimals,
                                    price));

                    txtAmount.setText(utilities.Utility
                            .roundOffDecimals(
                                    company.CountryCode,
                                    amountDecimals,
                                    price * utilities.Utility.parseDouble(txtQuantity.getText().toString())));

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
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Opens the parameter popup with a fresh copy of the list stored in the label's tag, so adding
     * or removing entries in parameterList does not change the tag's list.
     */
    View.OnClickListener lblParameterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // The tag starts as an empty list so the copy below never reads null.
                if (lblParameter.getTag() == null)
                    lblParameter.setTag(new ArrayList<EMobileItemParameter>());
                parameterList = new ArrayList<>();
                parameterList.addAll((List<EMobileItemParameter>) lblParameter.getTag());
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                List parameters = loadParameters(cache.getUserId(), company.SID, item.Group);
                openParameterPopup(parameters);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Opens the tax popup with the tax detail stored in the label's tag, creating an empty one the
     * first time.
     */
    View.OnClickListener lblTaxDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if (lblTaxDetail.getTag() == null)
                    lblTaxDetail.setTag(new EMobileItemTax());
                itemTaxDetail = new EMobileItemTax();
                itemTaxDetail = (EMobileItemTax) lblTaxDetail.getTag();
                openItemTaxPopup(itemTaxDetail);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * The SGST amount is the current line amount times the rate / 100, for example 540 * 9 / 100 =
     * 48.6, rounded to the company's amount decimals. An empty rate shows 0.00.
     */
    TextWatcher txtSGSTRateTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty())
                    txtSGSTAmount.setText("0.00");
                else {
                    double taxAmount = (utilities.Utility.parseDouble(txtAmount.getText().toString())
                            * utilities.Utility.parseDouble(txtSGSTRate.getText().toString())
                            / 100);
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtSGSTAmount.setText(utilities.Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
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
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Same rule as SGST, applied to the CGST rate and amount.
     */
    TextWatcher txtCGSTRateTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty())
                    txtCGSTAmount.setText("0.00");
                else {
                    double taxAmount = (utilities.Utility.parseDouble(txtAmount.getText().toString())
                            * utilities.Utility.parseDouble(txtCGSTRate.getText().toString())
                            / 100);
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCGSTAmount.setText(utilities.Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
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
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Same rule as SGST, applied to the cess rate and amount.
     */
    TextWatcher txtCessRateTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty())
                    txtCessAmount.setText("0.00");
                else {
                    double taxAmount = (utilities.Utility.parseDouble(txtAmount.getText().toString())
                            * utilities.Utility.parseDouble(txtCessRate.getText().toString())
                            / 100);
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCessAmount.setText(utilities.Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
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
        public void afterTextChanged(Editable editable) {

        }
    };

}
