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
 * Unchecked is suppressed for the cast of the parameter label's tag to a typed list in the
 * parameter click handler.
 */
@SuppressWarnings("unchecked")
public class AddSaleOrderVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    /**
     * Number of decimal places passed with the company's country code whenever a money value is
     * rounded for display.
     */
    int amountDecimals;

    DropDownListEx ddlCompany;
    DropDownListEx ddlItem;

    EditText txtQuantity;
    EditText txtPrice;
    EditText txtAmount;
    EditText txtDiscountValue;
    EditText txtDiscountAmount;
    EditText txtAmountWithTax;
    TextView lblParameter;
    TextView txtEffectivePrice;
    List<EMobileItemParameter> parameterList;

    EditText txtCGSTRate;
    EditText txtSGSTRate;
    EditText txtCessRate;
    EditText txtCGSTAmount;
    EditText txtSGSTAmount;
    EditText txtCessAmount;
    TextView lblTaxDetail;
    EMobileItemTax itemTaxDetail;

    /**
     * Amount = price × quantity, less price × discount% / 100 × quantity. Price 200, quantity 3
     * and discount 10 give discount 60 and amount 540.
     */
    TextWatcher txtQuantityTextChangedListener = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // The amount watcher writes back into price. It is detached while amount is set
                // here so that change does not echo into price and then back into amount again. It
                // is reattached at the end.
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
                String priceString = txtPrice.getText().toString();
                if ( !Utility.isNumber(s)) {
                    txtAmount.setText("0.00");
                } else if (Utility.isNumber(priceString)) {
                    double quantity = Utility.parseDouble(s);
                    double price = Utility.parseDouble(priceString);
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    double amount = price * quantity;
                    if ( ! txtDiscountValue.getText().toString().isEmpty()) {
                        // The percent is applied per unit and then scaled by quantity. The result
                        // must match the discount amount that the amount watcher adds back.
                        double discount = ((price * Double.parseDouble(txtDiscountValue.getText().toString()) / 100) * quantity);
                        txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discount));
                        txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount-discount));
                    } else {
                        txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    }
                    // The amount with tax starts as a copy of the rounded amount text.
                    txtAmountWithTax.setText(txtAmount.getText());
                }
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Same formula as the quantity watcher, driven by the new price. It also shows the per-unit
     * effective price: 540 / 3 = 180.
     */
    TextWatcher txtPriceTextChangedListener = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Detached before the try block so that setting the amount cannot re-enter this
            // watcher through price.
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
            try {
                String quantityString = txtQuantity.getText().toString();
                if (!Utility.isNumber(s)) {
                    txtAmount.setText("0.00");
                } else if (Utility.isNumber(quantityString)) {
                    double quantity = 0;
                    double discount = Utility.parseDouble(txtDiscountAmount.getText().toString());
                    if (Utility.isNumber(quantityString))
                        quantity = Utility.parseDouble(quantityString);
                    double price = Utility.parseDouble(s);
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                    double amount = price * quantity;
                    if ( ! txtDiscountValue.getText().toString().isEmpty()) {
                        double discountAmount = ((price * Double.parseDouble(txtDiscountValue.getText().toString()) / 100) * quantity);
                        amount = amount - discountAmount;
                        txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountAmount));
                        txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    } else {
                        txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    }
                    txtEffectivePrice.setText(String.valueOf(amount / quantity));
                    txtAmountWithTax.setText(txtAmount.getText());
                }
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Works backwards from a typed amount. Price = (discount amount + amount) / quantity, so 540
     * with discount 60 and quantity 3 gives price 200 and effective price 180.
     */
    TextWatcher txtAmountTextChangedListener = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // The price watcher is detached while price is set. Otherwise it would recompute
                // and rewrite the amount being typed.
                txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
                double quantity = 0;
                String amountString = txtAmount.getText().toString();
                String quantityString = txtQuantity.getText().toString();
                // The shown discount amount is added back so that the price stays the undiscounted
                // unit price.
                double removeDiscount = Utility.parseDouble(txtDiscountAmount.getText().toString());
                double amount = Utility.parseDouble(amountString);
                if(Utility.isNumber(quantityString))
                    quantity = Utility.parseDouble(quantityString);
                txtPrice.setText(String.valueOf((removeDiscount + amount) / quantity));
                txtEffectivePrice.setText(String.valueOf(amount / quantity));
                txtPrice.addTextChangedListener(txtPriceTextChangedListener);
            }  catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Percent to amount. The per-unit discount is price / 100 × percent, and the discount amount
     * is that value × quantity. Price 200 at 10% gives 20 per unit, 60 for 3 units and amount 540.
     */
    TextWatcher txtDiscountValueTextChangedListener = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Both the discount amount watcher and the amount watcher are detached because both
            // fields are rewritten here. This stops discount amount from recomputing the percent
            // and amount from recomputing the price.
            txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
            try {
                double amount = 0;
                double discountValue = 0;
                String priceString = txtPrice.getText().toString();
                // With no price there is nothing to derive, so the other fields keep their current
                // values.
                if ( priceString.isEmpty()){

                }else{
                    try {
                        amount = Utility.parseDouble(priceString);
                        if (txtDiscountValue.getText().toString() != "0.0") {
                            discountValue=amount/100 * Utility.parseDouble(txtDiscountValue.getText().toString());
                            amount = amount - discountValue;
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                        // A value that cannot be parsed shows as zero effective price and zero
                        // amount instead of stopping the update.
                        amount = 0;
                    }
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountValue * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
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
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Amount to percent. The per-unit discount is discount amount / quantity, and the percent is
     * that value × 100 / price. 60 over 3 units at price 200 gives 20 per unit and 10%.
     */
    TextWatcher txtDiscountAmountTextChangedListener = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The percent field is rewritten below. Its watcher is detached so the percent does
            // not recompute the discount amount being typed.
            txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
            try {
                double amount = 0;
                double discountPercent = 0;
                String priceString = txtPrice.getText().toString();
                if (priceString.isEmpty()){

                }else{
                    try {
                        amount = Utility.parseDouble(priceString);
                        if (txtDiscountAmount.getText().toString() != "0.0") {
                            discountPercent = (Utility.parseDouble(txtDiscountAmount.getText().toString()) / Utility.parseDouble(txtQuantity.getText().toString())) * 100 / amount;
                            double discount = (Utility.parseDouble(txtDiscountAmount.getText().toString()) / Utility.parseDouble(txtQuantity.getText().toString()));
                            amount = amount - discount;
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                        amount = 0;
                    }
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtDiscountValue.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountPercent));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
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
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Opens the parameter popup for the selected item's group. The list stored in the label's tag
     * is kept as the current selection.
     */
    View.OnClickListener lblParameterClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // An empty list goes into the tag first so that the copy below always has a list
                // to read from.
                if (lblParameter.getTag() == null)
                    lblParameter.setTag(new ArrayList<EMobileItemParameter>());

                // parameterList is a new list holding the same element objects as the tag's list.
                // Adding or removing entries in it leaves the tag's list unchanged.
                parameterList = new ArrayList<EMobileItemParameter>();
                parameterList.addAll((List<EMobileItemParameter>) lblParameter.getTag());

                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull master = (EMobileMasterFull) ddlItem.getSelectedItem();
                List list = loadParameters(cache.getUserId(), company.SID, master.Group);
                openParameterPopup(list);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Opens the tax popup on the object held in the label's tag. A blank tax object is created
     * there on first use.
     */
    View.OnClickListener lblTaxDetailClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                if (lblTaxDetail.getTag() == null)
                    lblTaxDetail.setTag(new EMobileItemTax());

                itemTaxDetail = new EMobileItemTax();
                // itemTaxDetail refers to the same object as the tag, so the object created on the
                // line before is not used. Changes made through itemTaxDetail are visible through
                // the tag.
                itemTaxDetail = (EMobileItemTax) lblTaxDetail.getTag();
                openItemTaxPopup(itemTaxDetail);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Tax amount = amount × rate / 100, rounded for the company. Amount 540 at rate 9 gives 48.60.
     * An empty rate shows 0.00.
     */
    TextWatcher txtSGSTRateTextChangedListener = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if ( s.toString().isEmpty()){
                    txtSGSTAmount.setText("0.00");
                }else {
                    // The rate is read from the field. The amount is whatever txtAmount shows at
                    // the moment the rate is edited.
                    double amount = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtSGSTRate.getText().toString()) / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtSGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount ));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Same calculation as SGST, applied to the CGST rate.
     */
    TextWatcher txtCGSTRateTextChangedListener = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if ( s.toString().isEmpty()){
                    txtCGSTAmount.setText("0.00");
                }else {
                    double amount = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtCGSTRate.getText().toString()) / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Same calculation as SGST, applied to the cess rate.
     */
    TextWatcher txtCessRateTextChangedListener = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if ( s.toString().isEmpty()){
                    txtCessAmount.setText("0.00");
                }else {
                    double amount = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtCessRate.getText().toString()) / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCessAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        public void afterTextChanged(Editable s) {

        }
    };
}
