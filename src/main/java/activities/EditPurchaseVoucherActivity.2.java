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
 * Unchecked is suppressed for the cast of a label's Object tag to a parameter list.
 */
@SuppressWarnings("unchecked")
public class EditPurchaseVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    /**
     * This is the number of decimals passed to Utility.roundOffDecimals for every money field on
     * this screen.
     */
    int amountDecimals;

    DropDownListEx ddlCompany, ddlItem;

    EditText txtAmount, txtPrice, txtQuantity, txtDiscountAmount, txtDiscountValue, txtAmountWithTax;
    EditText txtCGSTAmount, txtSGSTAmount, txtIGSTAmount, txtCessAmount;
    EditText txtCGSTRate, txtSGSTRate, txtIGSTRate, txtCessRate;

    TextView lblParameter, lblTaxDetail;
    TextView txtEffectivePrice;

    EMobileItemTax itemTaxDetail;
    EMobileCompanyFull companyInfo;
    List<EMobileItemParameter> parameterList;

    TextWatcher txtAmountTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            try {
                // The price watcher is detached while this writes txtPrice; otherwise the new
                // price would recompute txtAmount and re-enter this watcher. It is re-attached
                // only when no exception is thrown.
                txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
                double amount = 0.0d, quantity = 0.0d, discountAmount = 0.0d, price = 0.0d;

                String amountText = txtAmount.getText().toString();
                String quantityText = txtQuantity.getText().toString();
                discountAmount = Utility.parseDouble(txtDiscountAmount.getText().toString());
                amount = Utility.parseDouble(amountText);
                if (Utility.isNumber(quantityText))
                    quantity = Utility.parseDouble(quantityText);
                // This works back from the amount: amount 90, discount 10, quantity 4 gives price
                // 25 and effective price 22.5. A quantity that is not a number stays 0, so both
                // divisions give Infinity or NaN.
                price = discountAmount + amount;
                txtPrice.setText(String.valueOf(price / quantity));
                txtEffectivePrice.setText(String.valueOf(amount / quantity));

                txtPrice.addTextChangedListener(txtPriceTextChangedListener);
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextWatcher txtQuantityTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            try {
                // This writes txtAmount, so the amount watcher is detached to keep it from
                // recomputing txtPrice from a rounded amount.
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String priceText = txtPrice.getText().toString();
                if (Utility.isNumber(charSequence)) {
                    if (Utility.isNumber(priceText)) {
                        double quantity = Utility.parseDouble(charSequence);
                        double price = Utility.parseDouble(priceText);
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        double amount = price * quantity;
                        if (!txtDiscountValue.getText().toString().isEmpty()) {
                            // The discount is a percentage of the unit price applied to every
                            // unit: price 50, 10 percent, quantity 3 gives discount 15 and amount
                            // 135.
                            double discountAmount = price * Double.parseDouble(txtDiscountValue.getText().toString()) / 100.0 * quantity;
                            txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountAmount));
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount - discountAmount));
                        } else
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                        // The amount with tax is only a copy of the amount here; tax amounts are
                        // not added to it.
                        txtAmountWithTax.setText(txtAmount.getText());
                    }
                } else
                    txtAmount.setText("0.00");
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextWatcher txtPriceTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            try {
                // This mirrors the quantity watcher but is driven by the price. It also refreshes
                // the effective price, which is the discounted amount per unit.
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String quantityText = txtQuantity.getText().toString();
                if (Utility.isNumber(charSequence)) {
                    if (Utility.isNumber(quantityText)) {
                        double quantity = 0.0d;
                        Utility.parseDouble(txtDiscountAmount.getText()
                                .toString());
                        if (Utility.isNumber(quantityText))
                            quantity = Utility.parseDouble(quantityText);
                        double price = Utility.parseDouble(charSequence);
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        // With nothing selected in the company list, the loaded companyInfo
                        // supplies the country code for rounding.
                        if (company == null)
                            company = companyInfo;
                        double amount = price * quantity;
                        if (!txtDiscountValue.getText().toString().isEmpty()) {
                            double discountAmount = price * Double.parseDouble(txtDiscountValue.getText().toString()) / 100.0 * quantity;
                            amount -= discountAmount;
                            txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountAmount));
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                        } else
                            txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                        txtEffectivePrice.setText(String.valueOf(amount / quantity));
                        txtAmountWithTax.setText(txtAmount.getText());
                    }
                } else
                    txtAmount.setText("0.00");
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextWatcher txtDiscountValueTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This writes both txtDiscountAmount and txtAmount. Both watchers are detached so the
            // two discount fields do not keep updating each other.
            txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
            try {
                String price = txtPrice.getText().toString();
                // An empty price skips the recalculation, but the watchers are still re-attached
                // below.
                if (!price.isEmpty()) {
                    double amount = 0.0;
                    double discountValue = 0.0;
                    try {
                        amount = Utility.parseDouble(price);
                        if (txtDiscountValue.getText().toString() != "0.0") {
                            // Price 200 at 5 percent gives a discount of 10 per unit and an
                            // effective price of 190. With quantity 2, the discount amount is 20
                            // and the amount is 380.
                            discountValue = amount / 100 * Utility.parseDouble(txtDiscountValue.getText().toString());
                            amount = amount - discountValue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If parsing fails, only the price falls back to 0. Any discount already
                        // computed is kept.
                        amount = 0.0;
                    }
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (company == null)
                        company = companyInfo;
                    txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountValue * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtAmountWithTax.setText(txtAmount.getText());
                }
                txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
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
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This is the inverse of the discount-value watcher and writes the percentage field,
            // so that field's watcher is detached.
            txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
            try {
                String price = txtPrice.getText().toString();
                if (!price.isEmpty()) {
                    double amount = 0.0;
                    double discountValue = 0.0;
                    try {
                        amount = Utility.parseDouble(price);
                        if (txtDiscountAmount.getText().toString() != "0.0") {
                            // A discount amount of 20 over quantity 2 is 10 per unit. On price 200
                            // that is 5 percent, with an effective price of 190.
                            double discountPerUnit = Utility.parseDouble(txtDiscountAmount.getText().toString()) /
                                    Utility.parseDouble(txtQuantity.getText().toString());
                            discountValue = discountPerUnit * 100 / amount;
                            amount = amount - discountPerUnit;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        amount = 0.0;
                    }

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtDiscountValue.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountValue));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtAmountWithTax.setText(txtAmount.getText());
                }
                txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    View.OnClickListener lblParameterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // The label's tag holds the parameters chosen so far for the item. A missing tag
                // starts as an empty list.
                if (lblParameter.getTag() == null)
                    lblParameter.setTag(new ArrayList<EMobileItemParameter>());
                // This copies the tag's entries into a new list, so adding or removing entries in
                // parameterList does not change the list stored on the tag.
                parameterList = new ArrayList<EMobileItemParameter>();
                parameterList.addAll((List<EMobileItemParameter>) lblParameter.getTag());
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull itemRate = (EMobileMasterFull) ddlItem.getSelectedItem();
                // Parameters are looked up by user, company SID and item Group. Both lists need a
                // selection; without one, the failure is reported through the message box.
                List parameters = loadParameters(cache.getUserId(), company.SID, itemRate.Group);
                openParameterPopup(parameters);
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }
    };

    TextWatcher txtSGSTRateTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Clearing the rate shows a tax amount of zero.
                if (s.toString().isEmpty())
                    txtSGSTAmount.setText("0.00");
                else {
                    // Tax is taken on txtAmount, not on the amount with tax: amount 380 at 9
                    // percent gives 34.20 before country rounding. It is recomputed only when the
                    // rate changes, not when the amount changes.
                    double percent = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtSGSTRate.getText().toString()) / 100.0;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (company == null)
                        company = companyInfo;
                    txtSGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, percent));
                }
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextWatcher txtCGSTRateTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty())
                    txtCGSTAmount.setText("0.00");
                else {
                    double percent = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtCGSTRate.getText().toString()) / 100.0;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (company == null)
                        company = companyInfo;
                    txtCGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, percent));
                }
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextWatcher txtCessRateTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty())
                    txtCessAmount.setText("0.00");
                else {
                    double percent = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtCessRate.getText().toString()) / 100.0;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCessAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, percent));
                }
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextWatcher txtIGSTRateTextChangedListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (s.toString().isEmpty())
                    txtIGSTAmount.setText("0.00");
                else {
                    double percent = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtIGSTRate.getText().toString()) / 100.0;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (company == null)
                        company = companyInfo;
                    txtIGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, percent));
                }
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    View.OnClickListener lblTaxDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // The tag holds the item's tax detail. It starts as an empty EMobileItemTax the
                // first time the label is clicked.
                if (lblTaxDetail.getTag() == null)
                    lblTaxDetail.setTag(new EMobileItemTax());
                itemTaxDetail = new EMobileItemTax();
                // The popup receives the same instance that the tag holds, not a copy.
                itemTaxDetail = (EMobileItemTax) lblTaxDetail.getTag();
                openItemTaxPopup(itemTaxDetail);
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }
    };

    View.OnClickListener btnAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // Errors from opening the item popup are logged and shown rather than thrown.
                openItemPopup();
            } catch (Exception exception) {
                LogHelper.writeLog(exception);
                showMessageBox(exception.getMessage());
            }
        }
    };
}
