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
import entities.EMobileMasterFull;
import utilities.LogHelper;
import utilities.Utility;

/**
 * Purchase quotation line editor. Quantity, price, discount percent, discount amount and amount
 * are kept consistent by text watchers, and each watcher detaches the watchers it would otherwise
 * trigger while it writes.
 */
public class EditPurchaseQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    EMobileCompanyFull companyInfo;

    DropDownListEx ddlCompany;
    DropDownListEx ddlItem;
    DropDownListEx ddlUnit;
    EditText txtQuantity;
    EditText txtPrice;
    EditText txtDiscountValue;
    EditText txtDiscountAmount;
    EditText txtAmount;

    TextView lblItemMrp;
    TextView txtEffectivePrice;

    /**
     * Decimal places passed to every rounding on this screen, including the discount percent.
     */
    int amountDecimals;

    double purchasePrice;

    /**
     * Price defaulting on unit selection. Position 0 clears price and MRP. Positions 1 and 2 use
     * different formulas for company versions "16"/"17" than for any other version. Later
     * positions set a price only for those versions with PackagingUnit on. When the user has the
     * stop-price-defaulting permission, the price text is left as it was.
     */
    AdapterView.OnItemClickListener ddlUnitClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                // With nothing picked in the company list, the screen's own company is used.
                if (company == null)
                    company = companyInfo;

                EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
                EMobileMasterFull unit = (EMobileMasterFull) ddlUnit.getSelectedItem();

                if (company == null || item == null || unit == null) {
                    txtPrice.setText("");
                    lblItemMrp.setText("");
                }
                else {
                    if (position == 0) {
                        txtPrice.setText("");
                        lblItemMrp.setText("");
                    }
                    else if (position == 1) {
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            if ("16".equals(company.Version) || "17".equals(company.Version)) {
                                if (item.I7 == 1) {
                                    txtPrice.setText(String.valueOf(item.D21 * item.D1));
                                }
                                else {
                                    txtPrice.setText(String.valueOf(item.D3));
                                }
                            }
                            else {
                                if (item.B20) {
                                    txtPrice.setText(String.valueOf(item.D3 * item.D1));
                                }
                                else {
                                    txtPrice.setText(String.valueOf(item.D3));
                                }
                            }
                        }
                    }
                    else if (position == 2) {
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            if ("16".equals(company.Version) || "17".equals(company.Version)) {
                                if (item.I7 == 0) {
                                    txtPrice.setText(String.valueOf(item.D3 / item.D1));
                                }
                                else {
                                    txtPrice.setText(String.valueOf(item.D21));
                                }
                            }
                            else {
                                if (item.B20) {
                                    txtPrice.setText(String.valueOf(item.D3));
                                }
                                else {
                                    txtPrice.setText(String.valueOf(item.D3 / item.D1));
                                }
                            }
                        }
                    }
                    else {
                        if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId())) {
                            if ("16".equals(company.Version) || "17".equals(company.Version)) {
                                if (company.PackagingUnit) {
                                    txtPrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.D25));
                                }
                            }
                        }
                    }

                    // Taken from the displayed text, so when defaulting is skipped this is
                    // whatever price was already in the field.
                    purchasePrice = Utility.parseDouble(txtPrice.getText().toString());
                    // Reset to the undiscounted price; the discount watchers lower it again after
                    // a discount is entered.
                    txtEffectivePrice.setText(txtPrice.getText().toString());

                    // Without the permission the MRP label keeps its earlier text for positions
                    // above 0.
                    if (userPermissions.hasShowItemMRPPermission(cache.getUserId())) {
                        lblItemMrp.setText(String.valueOf(item.D2));
                    }
                }
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Quantity watcher. The amount is price times quantity less the percent discount. For example,
     * price 50, quantity 4 and 10 % give gross 200, discount 20 and amount 180.
     */
    TextWatcher txtQuantityTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
            try {
                // Detached so that setting the amount here does not recompute the price
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String price = txtPrice.getText().toString();

                // A non-numeric quantity shows amount 0.00. The discount amount and amount with
                // tax keep their last values.
                if (!Utility.isNumber(p1)) {
                    txtAmount.setText("0.00");
                }
                else if (Utility.isNumber(price)) {
                    double quantity = Utility.parseDouble(p1);
                    double price1 = Utility.parseDouble(price);

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                    double amount = price1 * quantity;

                    // With no discount percent the discount amount field is not touched.
                    if (txtDiscountValue.getText().toString().isEmpty()) {
                        txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    }
                    else {
                        double disc = price1 * Double.parseDouble(txtDiscountValue.getText().toString()) / 100 * quantity;
                        txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, disc));
                        txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, (amount - disc)));
                    }

                    // Amount with tax only mirrors the amount here; no tax is added.
                    txtAmountWithTax.setText(txtAmount.getText());
                }
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);

            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
        }

        @Override
        public void afterTextChanged(Editable p1) {
        }
    };

    /**
     * Price watcher. It uses the same amount rule as the quantity watcher and also sets the
     * effective price to the net amount per unit. For example, price 50, quantity 4 and 10 % give
     * amount 180 and effective price 45.
     */
    TextWatcher txtPriceTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
            try {
                // Detached so setting the amount here does not recompute the price.
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

                String qty = txtQuantity.getText().toString();

                if (!Utility.isNumber(p1)) {
                    txtAmount.setText("0.00");
                }
                else if (Utility.isNumber(qty)) {
                    double quantity = 0;

                    Utility.parseDouble(txtDiscountAmount.getText().toString());

                    if (Utility.isNumber(qty)) {
                        quantity = Utility.parseDouble(qty);
                    }

                    double price = Utility.parseDouble(p1);

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                    if (company == null)
                        company = companyInfo;

                    double amount = price * quantity;

                    if (txtDiscountValue.getText().toString().isEmpty()) {
                        txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    }
                    else {
                        double disc = price * Double.parseDouble(txtDiscountValue.getText().toString()) / 100 * quantity;
                        amount = amount - disc;
                        txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, disc));
                        txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    }

                    // Uses the unrounded net amount, so it can differ slightly from the rounded
                    // amount divided by quantity.
                    txtEffectivePrice.setText(String.valueOf(amount / quantity));
                    txtAmountWithTax.setText(txtAmount.getText());
                }

                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
        }

        @Override
        public void afterTextChanged(Editable p1) {
        }
    };

    /**
     * Amount watcher. It works back to the unit price as (amount + discount amount) / quantity.
     * For example, amount 180 with discount 20 and quantity 4 gives price 50, and the effective
     * price is 180 / 4 = 45.
     */
    TextWatcher txtAmountTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
            try {
                // Detached so that setting the price here does not recompute the amount
                txtPrice.removeTextChangedListener(txtPriceTextChangedListener);

                double qty = 0, amount;

                String amountStr = txtAmount.getText().toString();
                String qtyStr = txtQuantity.getText().toString();
                String discAmountStr = txtDiscountAmount.getText().toString();
                double discount = Utility.parseDouble(discAmountStr);
                amount = Utility.parseDouble(amountStr);

                if (Utility.isNumber(qtyStr)) {
                    qty = Utility.parseDouble(qtyStr);
                }

                String rate = String.valueOf((amount + discount) / qty);
                txtPrice.setText(rate);
                txtEffectivePrice.setText(String.valueOf(amount / qty));

                txtPrice.addTextChangedListener(txtPriceTextChangedListener);
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
        }

        @Override
        public void afterTextChanged(Editable p1) {
        }
    };

    /**
     * Discount percent watcher. Discount per unit is price / 100 * percent, and the discount
     * amount field holds it times quantity. For example, price 50, 10 % and quantity 4 give 5 per
     * unit, discount amount 20, effective price 45 and amount 180. The discount amount and amount
     * watchers are detached so these writes do not recompute the percent or the price.
     */
    TextWatcher txtDiscountValueTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
            txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

            String rateStr;
            double price, discPer, discAmnt = 0;

            try {
                rateStr = txtPrice.getText().toString();

                // With no price entered nothing is recomputed; only the watchers are reattached.
                if (!rateStr.isEmpty()) {
                    try {
                        price = Utility.parseDouble(rateStr);

                        if (txtDiscountValue.getText().toString() != "0.0") {
                            discPer = Utility.parseDouble(txtDiscountValue.getText().toString());
                            discAmnt = price / 100 * discPer;
                            price -= discAmnt;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        price = 0;
                    }

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                    if (company == null)
                        company = companyInfo;

                    // Rounded to the amount precision, as are the effective price and amount
                    // below.
                    txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discAmnt * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, price));
                    txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, price * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtAmountWithTax.setText(txtAmount.getText());
                }

                txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
        }

        @Override
        public void afterTextChanged(Editable p1) {
        }
    };

    /**
     * Inverse of the percent watcher. It turns a total discount amount into a percent of the unit
     * price. For example, 20 over quantity 4 at price 50 is 5 per unit, which gives 10 %,
     * effective price 45 and amount 180. The percent watcher is detached so writing the percent
     * here does not rewrite the discount amount.
     */
    TextWatcher txtDiscountAmountTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
            txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

            String rateStr;
            double price, discAmnt, discPer = 0;

            try {
                rateStr = txtPrice.getText().toString();

                if (!rateStr.isEmpty()) {
                    try {
                        price = Utility.parseDouble(rateStr);

                        if (txtDiscountAmount.getText().toString() != "0.0") {
                            // Discount amount is for the whole quantity; work per unit
                            discAmnt = Utility.parseDouble(txtDiscountAmount.getText().toString()) / Utility.parseDouble(txtQuantity.getText().toString());
                            discPer = discAmnt * 100 / price;

                            price -= discAmnt;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        price = 0;
                    }

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                    txtDiscountValue.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discPer));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, price));
                    txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, price * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtAmountWithTax.setText(txtAmount.getText());
                }

                txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
        }

        @Override
        public void afterTextChanged(Editable p1) {
        }
    };

    EditText txtAmountWithTax;
    EditText txtCessRate;
    EditText txtCessAmount;

    /**
     * Cess is amount times rate / 100, so amount 180 at rate 5 gives 9.00. An empty rate shows
     * 0.00.
     */
    TextWatcher txtCessRateTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
            try {
                if (p1.toString().isEmpty()) {
                    txtCessAmount.setText("0.00");
                }
                else {
                    double cessAmount = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtCessRate.getText().toString()) / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCessAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, cessAmount));
                }
            }
            catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
        }

        @Override
        public void afterTextChanged(Editable p1) {
        }
    };
}
