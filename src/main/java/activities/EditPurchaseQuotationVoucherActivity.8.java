package activities;

import adapters.ParameterItemAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobileMasterSupport;
import controls.DropDownListEx;
import entities.EMobileCompanyFull;
import entities.EMobileItemParameter;
import entities.EMobileItemTax;
import entities.EMobileMasterConfigurations;
import entities.EMobileMasterFull;
import entities.EMobileParameter;
import entities.EMobilePurchaseQuotationVoucher;
import java.util.ArrayList;
import java.util.List;
import utilities.LogHelper;
import utilities.Utility;

/**
 * Edits a purchase quotation voucher. Items, item-wise tax and item parameters are each entered
 * through their own popup dialog.
 */
public class EditPurchaseQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
    /**
     * Sets the number of decimal places used when rounding amounts and tax rates for display.
     */
    int amountDecimals;
    ImageView btnAdd;
    ImageView btnAddParameter;
    ImageView btnOK;
    EMobileCompanyFull companyInfo;
    DropDownListEx ddlCompany;
    DropDownListEx ddlItem;
    DropDownListEx ddlItemGroup;
    DropDownListEx ddlParameter1;
    DropDownListEx ddlParameter2;
    DropDownListEx ddlParameter3;
    DropDownListEx ddlPurchaseType;
    DropDownListEx ddlUnit;
    EMobileItemTax itemTaxDetail;
    TextView itemTotal;
    TextView lblAmountWithTax;
    TextView lblCGSTAmount;
    TextView lblCGSTRate;
    TextView lblCessAmount;
    TextView lblCessRate;
    TextView lblDiscountAmount;
    TextView lblDiscountValue;
    TextView lblEffectivePrice;
    TextView lblIGSTAmount;
    TextView lblIGSTRate;
    TextView lblItemMrp;
    TextView lblMRP;
    TextView lblParameter;
    TextView lblParameter1;
    TextView lblParameter2;
    TextView lblParameter3;
    TextView lblSGSTAmount;
    TextView lblSGSTRate;
    TextView lblStock;
    TextView lblTaxDetail;
    ListView lstParameters;
    ParameterItemAdapter parameterAdapter;
    List<EMobileItemParameter> parameterList;
    TabHost tabHost;
    TextView taxTotal;
    EditText txtAmount;
    EditText txtAmountWithTax;
    EditText txtCGSTAmount;
    EditText txtCGSTRate;
    EditText txtCessAmount;
    EditText txtCessRate;
    EditText txtDescription1;
    EditText txtDiscountAmount;
    EditText txtDiscountValue;
    TextView txtEffectivePrice;
    EditText txtIGSTAmount;
    EditText txtIGSTRate;
    EditText txtMRP;
    EditText txtParameter1;
    EditText txtParameter2;
    EditText txtParameter3;
    EditText txtParameterQuantity;
    EditText txtPrice;
    EditText txtQuantity;
    EditText txtSGSTAmount;
    EditText txtSGSTRate;
    EMobilePurchaseQuotationVoucher voucherInfo;

    /**
     * Builds and shows the item entry dialog. Its views are stored in fields so the listeners and
     * preserveItem can read them. A company and purchase type should already be chosen for the tax
     * rows to apply.
     */
    private void openItemPopup() throws Exception {
        // Initialize voucher/item screen
        View dialogView = getLayoutInflater().inflate(R.layout.inv_purchase_quotation_item_screen, null);

        // Row 1: Item Group
        ddlItemGroup = (DropDownListEx) dialogView.findViewById(R.id.ddlItemGroup);
        ddlItemGroup.setOnItemClickListener(ddlItemGroupClickListener);

        // Row 2: Item
        ddlItem = (DropDownListEx) dialogView.findViewById(R.id.ddlItem);
        ddlItem.setOnItemClickListener(ddlItemClickListener);
        lblStock = (TextView) dialogView.findViewById(R.id.lblStock);

        // Row 3: Unit, Quantity
        ddlUnit = (DropDownListEx) dialogView.findViewById(R.id.ddlUnit);
        ddlUnit.setOnItemClickListener(ddlUnitClickListener);
        txtQuantity = (EditText) dialogView.findViewById(R.id.txtQuantity);
        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
        
        // Row 4: Parameter
        lblParameter = (TextView) dialogView.findViewById(R.id.lblParameter);
        lblParameter.setOnClickListener(lblParameterClickListener);
        
        // Row 5: Price, MRP
        txtPrice = (EditText) dialogView.findViewById(R.id.txtPrice);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);
        lblItemMrp = (TextView) dialogView.findViewById(R.id.lblItemMrp);
        lblMRP = (TextView) dialogView.findViewById(R.id.lblMRP);
        txtMRP = (EditText) dialogView.findViewById(R.id.txtMRP);
        
        // Row 6: Amount, Amount with Tax
        txtAmount = (EditText) dialogView.findViewById(R.id.txtAmount);
        txtAmount.addTextChangedListener(txtAmountTextChangedListener);
        lblAmountWithTax = (TextView) dialogView.findViewById(R.id.lblAmountWithTax);
        txtAmountWithTax = (EditText) dialogView.findViewById(R.id.txtAmountWithTax);

        // Row 7: Tax Detail
        lblTaxDetail = (TextView) dialogView.findViewById(R.id.lblTaxDetail);
        lblTaxDetail.setOnClickListener(lblTaxDetailClickListener);

        // Row 8: Discount Value, Discount Amount
        lblDiscountValue = (TextView) dialogView.findViewById(R.id.lblDiscountValue);
        txtDiscountValue = (EditText) dialogView.findViewById(R.id.txtDiscountValue);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
        lblDiscountAmount = (TextView) dialogView.findViewById(R.id.lblDiscountAmount);
        txtDiscountAmount = (EditText) dialogView.findViewById(R.id.txtDiscountAmount);
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);

        // Row 9: Effective Price
        lblEffectivePrice = (TextView) dialogView.findViewById(R.id.lblEffectivePrice);
        txtEffectivePrice = (TextView) dialogView.findViewById(R.id.txtEffectivePrice);

        // Row 10: Description 1
        txtDescription1 = (EditText) dialogView.findViewById(R.id.txtDescription1);

        // Load the item groups for the selected company and show tax fields per purchase type
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (company != null) {
            loadItemGroups(cache.getUserId(), company.SID);

            EMobileMasterFull purchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
            if (purchaseType != null) {
                // The tax detail link and the amount-with-tax row are shown only when B3 or B13 is
                // set on the purchase type. If no purchase type is selected, they keep the
                // layout's visibility.
                if (purchaseType.B3 || purchaseType.B13) {
                    lblTaxDetail.setVisibility(View.VISIBLE);
                    lblAmountWithTax.setVisibility(View.VISIBLE);
                    txtAmountWithTax.setVisibility(View.VISIBLE);
                } else {
                    lblTaxDetail.setVisibility(View.GONE);
                    lblAmountWithTax.setVisibility(View.GONE);
                    txtAmountWithTax.setVisibility(View.GONE);
                }
            }
        } else {
            // With no company selected, item groups are loaded for company id 0 and all tax fields
            // stay hidden.
            loadItemGroups(cache.getUserId(), 0L);
            lblTaxDetail.setVisibility(View.GONE);
            lblAmountWithTax.setVisibility(View.GONE);
            txtAmountWithTax.setVisibility(View.GONE);
        }

        // Initialize the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setView(dialogView);
        builder.setTitle("Item");
        // The OK button is added only when voucherInfo.Status is not 2. Otherwise the dialog
        // offers Cancel alone.
        if (voucherInfo.Status != 2) {
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) { }
            });
        }
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        // getButton only returns the dialog's buttons after show(), so show() must run before the
        // positive button is rewired below.
        dialog.show();
        // The positive button is rewired so the dialog stays open when the item is not preserved
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    boolean success = preserveItem();
                    if (success) {
                        populateItemList();
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        // If no company is selected, companyInfo supplies the country code used
                        // for rounding.
                        if (company == null) company = companyInfo;
                        itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
                            adjustItemTotal()));
                        // The steps run in this order: the item list and item total first, then
                        // serials, sundries and the tax list and total. The grand total is
                        // adjusted last, after both totals are set.
                        adjustItemSerialNumberAndTotal();
                        updateSundries();
                        populateTaxList();
                        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
                            adjustTaxTotal()));
                        adjustGrandTotal();
                        dialog.dismiss();
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Shows the item-wise tax dialog for the selected item and company. Which rows appear and
     * which rates are prefilled depend on the purchase type and the tax category detail.
     */
    private void openItemTaxPopup(EMobileItemTax taxDetail) throws Exception {
        View view = getLayoutInflater().inflate(R.layout.inv_item_tax_detail, null);
        lblSGSTRate = (TextView) view.findViewById(R.id.lblSGSTRate);
        txtSGSTRate = (EditText) view.findViewById(R.id.txtSGSTRate);
        // The rate listeners are attached before the rates are prefilled below, so each setText on
        // a rate field fires its listener.
        txtSGSTRate.addTextChangedListener(txtSGSTRateTextChangedListener);
        lblSGSTAmount = (TextView) view.findViewById(R.id.lblSGSTAmount);
        txtSGSTAmount = (EditText) view.findViewById(R.id.txtSGSTAmount);
        lblCGSTRate = (TextView) view.findViewById(R.id.lblCGSTRate);
        txtCGSTRate = (EditText) view.findViewById(R.id.txtCGSTRate);
        txtCGSTRate.addTextChangedListener(txtCGSTRateTextChangedListener);
        lblCGSTAmount = (TextView) view.findViewById(R.id.lblCGSTAmount);
        txtCGSTAmount = (EditText) view.findViewById(R.id.txtCGSTAmount);
        lblIGSTRate = (TextView) view.findViewById(R.id.lblIGSTRate);
        txtIGSTRate = (EditText) view.findViewById(R.id.txtIGSTRate);
        txtIGSTRate.addTextChangedListener(txtIGSTRateTextChangedListener);
        lblIGSTAmount = (TextView) view.findViewById(R.id.lblIGSTAmount);
        txtIGSTAmount = (EditText) view.findViewById(R.id.txtIGSTAmount);
        lblCessRate = (TextView) view.findViewById(R.id.lblCessRate);
        txtCessRate = (EditText) view.findViewById(R.id.txtCessRate);
        txtCessRate.addTextChangedListener(txtCessRateTextChangedListener);
        lblCessAmount = (TextView) view.findViewById(R.id.lblCessAmount);
        txtCessAmount = (EditText) view.findViewById(R.id.txtCessAmount);

        // Retrieve the item details
        EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (company == null) company = companyInfo;
        MobileMasterSupport support = new MobileMasterSupport(this);
        // An item must be selected. item.CM8 is read without a null check, and the resulting
        // exception reaches the caller.
        EMobileMasterConfigurations detail = support.GetTaxCategoryDetail(cache.getUserId(),
                company.SID, item.CM8);

        EMobileMasterFull purchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
        // With no purchase type, no rate is prefilled and each field keeps the visibility set in
        // the layout.
        if (purchaseType != null) {
            // When I1 is 0, the SGST and CGST rows are shown and prefilled from D8 and D1.
            // Otherwise only the IGST row is shown, prefilled from D2.
            if (purchaseType.I1 == 0) {
                lblSGSTRate.setVisibility(View.VISIBLE);
                txtSGSTRate.setVisibility(View.VISIBLE);
                lblSGSTAmount.setVisibility(View.VISIBLE);
                txtSGSTAmount.setVisibility(View.VISIBLE);
                lblCGSTRate.setVisibility(View.VISIBLE);
                txtCGSTRate.setVisibility(View.VISIBLE);
                lblCGSTAmount.setVisibility(View.VISIBLE);
                txtCGSTAmount.setVisibility(View.VISIBLE);
                lblIGSTRate.setVisibility(View.GONE);
                txtIGSTRate.setVisibility(View.GONE);
                lblIGSTAmount.setVisibility(View.GONE);
                txtIGSTAmount.setVisibility(View.GONE);
                txtSGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
                    detail.D8));
                txtCGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
                    detail.D1));
            } else {
                lblSGSTRate.setVisibility(View.GONE);
                txtSGSTRate.setVisibility(View.GONE);
                lblSGSTAmount.setVisibility(View.GONE);
                txtSGSTAmount.setVisibility(View.GONE);
                lblCGSTRate.setVisibility(View.GONE);
                txtCGSTRate.setVisibility(View.GONE);
                lblCGSTAmount.setVisibility(View.GONE);
                txtCGSTAmount.setVisibility(View.GONE);
                lblIGSTRate.setVisibility(View.VISIBLE);
                txtIGSTRate.setVisibility(View.VISIBLE);
                lblIGSTAmount.setVisibility(View.VISIBLE);
                txtIGSTAmount.setVisibility(View.VISIBLE);
                txtIGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
                    detail.D2));
            }

            // The cess row is shown and prefilled from D4 only when B4 is set.
            if (detail.B4) {
                lblCessRate.setVisibility(View.VISIBLE);
                txtCessRate.setVisibility(View.VISIBLE);
                lblCessAmount.setVisibility(View.VISIBLE);
                txtCessAmount.setVisibility(View.VISIBLE);
                txtCessRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
                    detail.D4));
            } else {
                lblCessRate.setVisibility(View.GONE);
                txtCessRate.setVisibility(View.GONE);
                lblCessAmount.setVisibility(View.GONE);
                txtCessAmount.setVisibility(View.GONE);
            }
        }

        // The in-layout OK button only preserves the tax. Unlike the dialog's OK button, it
        // neither stores the tag, updates the amount with tax, nor closes the dialog.
        btnOK = (ImageView) view.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    preserveItemTax();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setView(view);
        builder.setTitle("Item wise Tax");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) { }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Replacing the button's click listener after show() removes the builder's automatic
        // dismiss. The dialog closes only once the tax is preserved and no exception is thrown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    preserveItemTax();
                    // The tag holds the accepted tax detail so it travels with the item screen.
                    lblTaxDetail.setTag(itemTaxDetail);
                    double amount = Utility.parseDouble(txtAmount.getText().toString());
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (company == null) company = companyInfo;
                    // The amount with tax is the typed amount plus the preserved total GST,
                    // rounded to amountDecimals. For example, 1000 plus 180 gives 1180.
                    txtAmountWithTax.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
                        amount + itemTaxDetail.TotalGstAmount));
                    dialog.dismiss();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Shows the parameter dialog with Add and List tabs. On OK, the summed parameter quantity is
     * copied into the item quantity.
     */
    private void openParameterPopup(List<EMobileParameter> parameters) throws Exception {
        // Initialize and setup the tabs
        View view = getLayoutInflater().inflate(R.layout.inv_item_parameter_screen, null);
        // This local tabHost is separate from the field of the same name, which is not set here.
        TabHost tabHost = (TabHost) view.findViewById(R.id.tabHost);
        // setup() must be called before addTab when the TabHost is found with findViewById rather
        // than hosted by a TabActivity.
        tabHost.setup();

        // Initialize an instance of the tab spec to perform customization
        TabHost.TabSpec spec = tabHost.newTabSpec("Add");
        spec.setIndicator("Add");
        spec.setContent(R.id.add_parameter_tab);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("List");
        spec.setIndicator("List");
        spec.setContent(R.id.list_parameter_tab);
        tabHost.addTab(spec);

        // Row 1: Parameter 1
        lblParameter1 = (TextView) view.findViewById(R.id.lblParameter1);
        txtParameter1 = (EditText) view.findViewById(R.id.txtParameter1);
        ddlParameter1 = (DropDownListEx) view.findViewById(R.id.ddlParameter1);

        // Row 2: Parameter 2
        lblParameter2 = (TextView) view.findViewById(R.id.lblParameter2);
        txtParameter2 = (EditText) view.findViewById(R.id.txtParameter2);
        ddlParameter2 = (DropDownListEx) view.findViewById(R.id.ddlParameter2);

        // Row 3: Parameter 3
        lblParameter3 = (TextView) view.findViewById(R.id.lblParameter3);
        txtParameter3 = (EditText) view.findViewById(R.id.txtParameter3);
        ddlParameter3 = (DropDownListEx) view.findViewById(R.id.ddlParameter3);

        // Row 4: Quantity
        txtParameterQuantity = (EditText) view.findViewById(R.id.txtQuantity);
        btnAddParameter = (ImageView) view.findViewById(R.id.btnAdd);
        btnAddParameter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    preserveParameter();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        // Initialize the parameter list
        lstParameters = (ListView) view.findViewById(R.id.lstParameters);
        // The adapter is built over the parameterList field, the same list that the OK handler
        // sums and copies.
        parameterAdapter = new ParameterItemAdapter(this, parameterList);
        lstParameters.setAdapter(parameterAdapter);

        // Parse and load the parameter data into the parameter dropdown lists
        int parameterCount = parameters.size();
        // One parameter hides rows 2 and 3, and two parameters hide row 3. Any other count,
        // including zero or more than three, runs all three parsers.
        if (parameterCount == 1) {
            parseParameter1(parameters);
            lblParameter2.setVisibility(View.GONE);
            txtParameter2.setVisibility(View.GONE);
            ddlParameter2.setVisibility(View.GONE);
            lblParameter3.setVisibility(View.GONE);
            txtParameter3.setVisibility(View.GONE);
            ddlParameter3.setVisibility(View.GONE);
        } else if (parameterCount == 2) {
            parseParameter1(parameters);
            parseParameter2(parameters);
            lblParameter3.setVisibility(View.GONE);
            txtParameter3.setVisibility(View.GONE);
            ddlParameter3.setVisibility(View.GONE);
        } else {
            parseParameter1(parameters);
            parseParameter2(parameters);
            parseParameter3(parameters);
        }

        // Initialize the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setView(view);
        builder.setTitle("Parameters");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) { }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calculate the quantity based on the parameters entered
                double quantity = 0;
                try {
                    for (EMobileItemParameter parameter : parameterList) {
                        quantity += parameter.QuantityEntered;
                    }

                    // Set the calculated quantity in the item screen
                    if (parameterList.size() > 0) {
                        // String.valueOf keeps the double form. For example, entries of 2 and 3.5
                        // give "5.5", and 2 and 3 give "5.0".
                        txtQuantity.setText(String.valueOf(quantity));
                    }

                    // Clone the parameter list and store in the parameter label tag
                    List<EMobileItemParameter> clonedList = new ArrayList<EMobileItemParameter>();
                    // The tag gets its own list, so later adds or removes on parameterList do not
                    // change what was accepted here. The element objects themselves are still
                    // shared with parameterList.
                    clonedList.addAll(parameterList);
                    lblParameter.setTag(clonedList);
                    dialog.dismiss();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

}
