package activities;

import adapters.ParameterItemAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

/**
 * The popup widget fields are reassigned every time a popup is inflated. Each field therefore
 * points at the widgets of the most recently built popup, and the listeners that read these fields
 * act on that popup.
 */
public class AddPurchaseQuotationVoucherActivity extends ActivityBase implements android.widget.TabHost.OnTabChangeListener {
    TabHost tabHost;
    EditText txtAmount;
    ImageView btnAdd;
    ImageView btnOK;
    DropDownListEx ddlCompany;
    DropDownListEx ddlPurchaseType;
    DropDownListEx ddlItemGroup;
    DropDownListEx ddlItem;
    DropDownListEx ddlUnit;
    EditText txtQuantity;
    TextView lblMRP;
    EditText txtMRP;
    TextView lblParameter;
    TextView lblTaxDetail;
    EditText txtPrice;
    TextView lblAmountWithTax;
    EditText txtAmountWithTax;
    EditText txtDescription1;
    TextView lblItemMrp;
    TextView lblDiscountValue;
    TextView itemTotal;
    TextView taxTotal;
    TextView lblStock;
    TextView lblDiscountAmount;
    TextView lblEffectivePrice;
    TextView txtEffectivePrice;
    EditText txtDiscountValue;
    EditText txtDiscountAmount;
    List<EMobileItemParameter> parameterList;
    EMobileItemTax itemTaxDetail;
    int amountDecimals;
    EditText txtSGSTRate;
    EditText txtSGSTAmount;
    EditText txtCGSTRate;
    EditText txtCGSTAmount;
    EditText txtIGSTRate;
    EditText txtIGSTAmount;
    EditText txtCessRate;
    EditText txtCessAmount;
    TextView lblSGSTRate;
    TextView lblSGSTAmount;
    TextView lblCGSTRate;
    TextView lblCGSTAmount;
    TextView lblIGSTRate;
    TextView lblIGSTAmount;
    TextView lblCessRate;
    TextView lblCessAmount;
    ListView lstParameters;
    ParameterItemAdapter parameterAdapter;
    TextView lblParameter1;
    TextView lblParameter2;
    TextView lblParameter3;
    EditText txtParameter1;
    EditText txtParameter2;
    EditText txtParameter3;
    DropDownListEx ddlParameter1;
    DropDownListEx ddlParameter2;
    DropDownListEx ddlParameter3;
    EditText txtParameterQuantity;
    ImageView btnAddParameter;

    /**
     * Builds and shows the item entry dialog, wiring each input's listener before the dialog
     * becomes visible.
     */
    private void openItemPopup() throws Exception {
        LayoutInflater layoutInflater = getLayoutInflater();
        final View view = layoutInflater.inflate(R.layout.inv_purchase_quotation_item_screen, null);

        ddlItemGroup = view.findViewById(R.id.ddlItemGroup);
        ddlItemGroup.setOnItemClickListener(ddlItemGroupClickListener);

        ddlItem = view.findViewById(R.id.ddlItem);
        ddlItem.setOnItemClickListener(ddlItemClickListener);

        lblStock = view.findViewById(R.id.lblStock);

        ddlUnit = view.findViewById(R.id.ddlUnit);
        ddlUnit.setOnItemClickListener(ddlUnitClickListener);

        txtQuantity = view.findViewById(R.id.txtQuantity);
        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);

        lblParameter = view.findViewById(R.id.lblParameter);
        lblParameter.setOnClickListener(lblParameterClickListener);

        txtPrice = view.findViewById(R.id.txtPrice);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);

        lblItemMrp = view.findViewById(R.id.lblItemMrp);

        lblMRP = view.findViewById(R.id.lblMRP);
        txtMRP = view.findViewById(R.id.txtMRP);


        txtAmount = view.findViewById(R.id.txtAmount);
        txtAmount.addTextChangedListener(txtAmountTextChangedListener);

        lblAmountWithTax = view.findViewById(R.id.lblAmountWithTax);
        txtAmountWithTax = view.findViewById(R.id.txtAmountWithTax);

        lblTaxDetail = view.findViewById(R.id.lblTaxDetail);
        lblTaxDetail.setOnClickListener(lblTaxDetailClickListener);

        lblDiscountValue = view.findViewById(R.id.lblDiscountValue);
        txtDiscountValue = view.findViewById(R.id.txtDiscountValue);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);

        lblDiscountAmount = view.findViewById(R.id.lblDiscountAmount);
        txtDiscountAmount = view.findViewById(R.id.txtDiscountAmount);
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);

        lblEffectivePrice = view.findViewById(R.id.lblEffectivePrice);
        txtEffectivePrice = view.findViewById(R.id.txtEffectivePrice);

        txtDescription1 = view.findViewById(R.id.txtDescription1);

        EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (selectedCompany != null) {
            loadItemGroups(cache.getUserId(), selectedCompany.SID);
            EMobileMasterFull purchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
            if (purchaseType != null) {
                // The tax detail and amount-with-tax fields stay visible only when B3 or B13 is
                // set on the purchase type. With no purchase type selected, their visibility is
                // left as the layout defines it.
                if (!purchaseType.B3 && !purchaseType.B13) {
                    lblTaxDetail.setVisibility(View.GONE);
                    lblAmountWithTax.setVisibility(View.GONE);
                    txtAmountWithTax.setVisibility(View.GONE);
                }
                else {
                    lblTaxDetail.setVisibility(View.VISIBLE);
                    lblAmountWithTax.setVisibility(View.VISIBLE);
                    txtAmountWithTax.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            // With no company selected, item groups load for company id 0 and all tax fields are
            // hidden.
            loadItemGroups(cache.getUserId(), 0);
            lblTaxDetail.setVisibility(View.GONE);
            lblAmountWithTax.setVisibility(View.GONE);
            txtAmountWithTax.setVisibility(View.GONE);
        }

        final AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        dialogBuilder.setView(view);
        dialogBuilder.setTitle("Item");
        // This empty listener is what makes the dialog create an OK button at all. The real
        // handler is attached after show(), so an entry that fails the check leaves the dialog
        // open.
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // getButton returns null until the dialog has been shown, so the OK handler can only be
        // attached after show(). Replacing the listener here stops the dialog from closing by
        // itself when OK is pressed.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog is dismissed only when preserveItem accepts the entry. On false,
                    // or on any exception, it stays open so the user can correct the input.
                    if (preserveItem()) {
                        populateItemList();

                        // Totals are refreshed in a fixed order: item list, item total, serial
                        // numbers and sundries, then tax list and tax total. The grand total comes
                        // last, after both totals are set.
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                        itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));
                        adjustItemSerialNumberAndTotal();
                        updateSundries();

                        populateTaxList();
                        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
                        adjustGrandTotal();

                        dialog.dismiss();
                    }
                }
                catch (Exception ex) {
                    // Any failure is logged and shown as a message, and the dialog stays open.
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * This requires a selected company and a selected item, because SID and CM8 are read without
     * null checks. The tax argument is not read in this method.
     */
    private void openItemTaxPopup(EMobileItemTax tax) throws Exception {
        LayoutInflater layoutInflater = getLayoutInflater();
        final View view = layoutInflater.inflate(R.layout.inv_item_tax_detail, null);

        lblSGSTRate = view.findViewById(R.id.lblSGSTRate);
        txtSGSTRate = view.findViewById(R.id.txtSGSTRate);
        txtSGSTRate.addTextChangedListener(txtSGSTRateTextChangedListener);

        lblSGSTAmount = view.findViewById(R.id.lblSGSTAmount);
        txtSGSTAmount = view.findViewById(R.id.txtSGSTAmount);

        lblCGSTRate = view.findViewById(R.id.lblCGSTRate);
        txtCGSTRate = view.findViewById(R.id.txtCGSTRate);
        txtCGSTRate.addTextChangedListener(txtCGSTRateTextChangedListener);

        lblCGSTAmount = view.findViewById(R.id.lblCGSTAmount);
        txtCGSTAmount = view.findViewById(R.id.txtCGSTAmount);

        lblIGSTRate = view.findViewById(R.id.lblIGSTRate);
        txtIGSTRate = view.findViewById(R.id.txtIGSTRate);
        txtIGSTRate.addTextChangedListener(txtIGSTRateTextChangedListener);

        lblIGSTAmount = view.findViewById(R.id.lblIGSTAmount);
        txtIGSTAmount = view.findViewById(R.id.txtIGSTAmount);

        lblCessRate = view.findViewById(R.id.lblCessRate);
        txtCessRate = view.findViewById(R.id.txtCessRate);
        txtCessRate.addTextChangedListener(txtCessRateTextChangedListener);

        lblCessAmount = view.findViewById(R.id.lblCessAmount);
        txtCessAmount = view.findViewById(R.id.txtCessAmount);

        EMobileMasterFull selectedItem = (EMobileMasterFull) ddlItem.getSelectedItem();
        EMobileCompanyFull selectedCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        MobileMasterSupport masterSupport = new MobileMasterSupport(this);
        EMobileMasterConfigurations configurations =
                masterSupport.GetTaxCategoryDetail(cache.getUserId(), selectedCompany.SID, selectedItem.CM8);

        EMobileMasterFull purchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
        // With no purchase type selected, no row visibility changes and no rate is filled in.
        if (purchaseType != null) {
            // When I1 is 0, the SGST and CGST rows are shown and filled from D8 and D1. Otherwise
            // only the IGST row is shown, filled from D2. Rates are rounded to amountDecimals, the
            // same as amounts.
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

                txtSGSTRate.setText(Utility.roundOffDecimals(selectedCompany.CountryCode, amountDecimals, configurations.D8));
                txtCGSTRate.setText(Utility.roundOffDecimals(selectedCompany.CountryCode, amountDecimals, configurations.D1));
            }
            else {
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

                txtIGSTRate.setText(Utility.roundOffDecimals(selectedCompany.CountryCode, amountDecimals, configurations.D2));
            }

            // The cess row appears only when B4 is set, and its rate comes from D4.
            if (configurations.B4) {
                lblCessRate.setVisibility(View.VISIBLE);
                txtCessRate.setVisibility(View.VISIBLE);
                lblCessAmount.setVisibility(View.VISIBLE);
                txtCessAmount.setVisibility(View.VISIBLE);

                txtCessRate.setText(Utility.roundOffDecimals(selectedCompany.CountryCode, amountDecimals, configurations.D4));
            }
            else {
                lblCessRate.setVisibility(View.GONE);
                txtCessRate.setVisibility(View.GONE);
                lblCessAmount.setVisibility(View.GONE);
                txtCessAmount.setVisibility(View.GONE);
            }
        }

        // This in-layout OK only stores the tax through preserveItemTax. It does not tag the
        // label, update the amount with tax, or close the dialog.
        btnOK = view.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preserveItemTax();
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        final AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        dialogBuilder.setView(view);
        dialogBuilder.setTitle("Item wise Tax");
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // The dialog's own OK is attached after show() for the same reason as in the item dialog,
        // and it closes the dialog only if nothing throws.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preserveItemTax();

                    // The label's tag carries this item's tax detail so that it is kept together
                    // with the item entry.
                    lblTaxDetail.setTag(itemTaxDetail);

                    String strAmount = txtAmount.getText().toString();
                    double amount = Utility.parseDouble(strAmount);

                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    // For example, an amount of 1000 with a TotalGstAmount of 180 gives 1180,
                    // rounded to amountDecimals for the company's country code.
                    txtAmountWithTax.setText(
                            Utility.roundOffDecimals(company.CountryCode, amountDecimals,
                                    amount + itemTaxDetail.TotalGstAmount));
                    dialog.dismiss();
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    /**
     * Shows the parameter dialog with an Add tab and a List tab. The number of visible parameter
     * slots follows the size of masterParameters.
     */
    private void openParameterPopup(List<EMobileParameter> masterParameters) throws Exception {
        LayoutInflater layoutInflater = getLayoutInflater();
        final View view = layoutInflater.inflate(R.layout.inv_item_parameter_screen, null);

        // This local variable hides the tabHost field; the field is not set here.
        TabHost tabHost = view.findViewById(R.id.tabHost);
        // setup() must run before addTab for a TabHost that is obtained through findViewById.
        tabHost.setup();

        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Add");
        tabSpec.setIndicator("Add");
        tabSpec.setContent(R.id.add_parameter_tab);

        TabHost.TabSpec tab2 = tabHost.newTabSpec("List");
        tab2.setIndicator("List");
        tab2.setContent(R.id.list_parameter_tab);

        tabHost.addTab(tabSpec);
        tabHost.addTab(tab2);

        lblParameter1 = view.findViewById(R.id.lblParameter1);
        txtParameter1 = view.findViewById(R.id.txtParameter1);
        ddlParameter1 = view.findViewById(R.id.ddlParameter1);

        lblParameter2 = view.findViewById(R.id.lblParameter2);
        txtParameter2 = view.findViewById(R.id.txtParameter2);
        ddlParameter2 = view.findViewById(R.id.ddlParameter2);

        lblParameter3 = view.findViewById(R.id.lblParameter3);
        txtParameter3 = view.findViewById(R.id.txtParameter3);
        ddlParameter3 = view.findViewById(R.id.ddlParameter3);

        // This lookup uses the id txtQuantity inside the parameter layout. It is a different
        // widget from the item dialog's txtQuantity field.
        txtParameterQuantity = view.findViewById(R.id.txtQuantity);

        btnAddParameter = view.findViewById(R.id.btnAdd);
        btnAddParameter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preserveParameter();
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        lstParameters = view.findViewById(R.id.lstParameters);
        parameterAdapter = new ParameterItemAdapter(this, parameterList);
        lstParameters.setAdapter(parameterAdapter);

        // A count of one shows only the first slot, and two shows the first two. Any other count,
        // including zero or more than three, takes the branch that parses all three slots.
        int paramCount = masterParameters.size();
        if (paramCount == 1) {
            parseParameter1(masterParameters);

            lblParameter2.setVisibility(View.GONE);
            txtParameter2.setVisibility(View.GONE);
            ddlParameter2.setVisibility(View.GONE);

            lblParameter3.setVisibility(View.GONE);
            txtParameter3.setVisibility(View.GONE);
            ddlParameter3.setVisibility(View.GONE);
        }
        else if (paramCount == 2) {
            parseParameter1(masterParameters);
            parseParameter2(masterParameters);

            lblParameter3.setVisibility(View.GONE);
            txtParameter3.setVisibility(View.GONE);
            ddlParameter3.setVisibility(View.GONE);
        }
        else {
            parseParameter1(masterParameters);
            parseParameter2(masterParameters);
            parseParameter3(masterParameters);
        }

        final AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        dialogBuilder.setView(view);
        dialogBuilder.setTitle("Parameters");
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    double qty = 0;
                    // The entered quantities are summed without rounding. For example, 2.5 and 1.5
                    // give the text "4.0" from String.valueOf.
                    for (EMobileItemParameter item : parameterList) {
                        qty += item.QuantityEntered;
                    }
                    // With an empty parameter list the item quantity keeps whatever value was
                    // typed.
                    if (parameterList.size() > 0) {
                        txtQuantity.setText(String.valueOf(qty));
                    }

                    // The tag gets a new list, so adding to or removing from parameterList later
                    // does not change which entries the tag holds. The entry objects themselves
                    // are still shared.
                    List<EMobileItemParameter> params = new ArrayList<>();
                    params.addAll(parameterList);
                    lblParameter.setTag(params);
                    dialog.dismiss();
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }
}
