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
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

/**
 * Activity for entering a sale voucher. The item, item-tax and parameter popups are built here,
 * and each popup writes its result back into the fields of the item popup.
 */
public class AddSaleVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
    /**
     * The number of decimal places used to display every amount, rate and total on this screen.
     */
    int amountDecimals;
    TabHost tabHost;
    DropDownListEx ddlCompany;
    DropDownListEx ddlSaleType;
    DropDownListEx ddlItemGroup;
    DropDownListEx ddlItem;
    TextView lblStock;
    DropDownListEx ddlUnit;
    EditText txtQuantity;
    TextView lblParameter;
    EditText txtPrice;
    TextView lblItemMRP, lblMRP;
    EditText txtMRP;
    EditText txtAmount;
    TextView lblAmountWithTax;
    EditText txtAmountWithTax;
    TextView lblTaxDetail;
    TextView lblDiscountValue;
    EditText txtDiscountValue;
    TextView lblDiscountAmount;
    EditText txtDiscountAmount;
    TextView lblEffectivePrice;
    TextView txtEffectivePrice;
    EditText txtDescription1;
    /**
     * Backs the parameter list view and is summed into the item quantity when the parameter dialog
     * is confirmed.
     */
    List<EMobileItemParameter> parameterList;
    ParameterItemAdapter parameterAdapter;
    TextView itemTotal;
    TextView taxTotal;
    DropDownListEx ddlParameter1;
    DropDownListEx ddlParameter2;
    DropDownListEx ddlParameter3;
    /**
     * Holds the tax breakdown for the current item. It is stored as the tag of lblTaxDetail and
     * supplies TotalGstAmount for the amount with tax.
     */
    EMobileItemTax itemTaxDetail;
    ImageView btnAdd;
    ImageView btnOK;
    /**
     * Each call inflates a new item layout and reassigns every widget field, so listeners and
     * later popups always work on the views of the most recently opened item dialog.
     */
    private void openItemPopup() throws Exception {
        View addmoreView = getLayoutInflater().inflate(R.layout.inv_sale_item_screen, null);
        this.ddlItemGroup = (DropDownListEx) addmoreView.findViewById(R.id.ddlItemGroup);
        this.ddlItemGroup.setOnItemClickListener(this.ddlItemGroupClickListener);
        this.ddlItem = (DropDownListEx) addmoreView.findViewById(R.id.ddlItem);
        this.ddlItem.setOnItemClickListener(this.ddlItemClickListener);
        this.lblStock = (TextView) addmoreView.findViewById(R.id.lblStock);
        this.ddlUnit = (DropDownListEx) addmoreView.findViewById(R.id.ddlUnit);
        this.ddlUnit.setOnItemClickListener(this.ddlUnitClickListener);
        this.txtQuantity = (EditText) addmoreView.findViewById(R.id.txtQuantity);
        this.txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
        this.lblParameter = (TextView) addmoreView.findViewById(R.id.lblParameter);
        this.lblParameter.setOnClickListener(this.lblParameterClickListener);
        this.txtPrice = (EditText) addmoreView.findViewById(R.id.txtPrice);
        this.txtPrice.addTextChangedListener(txtPriceTextChangedListener);
        this.lblItemMRP = (TextView) addmoreView.findViewById(R.id.lblItemMrp);
        this.lblMRP = (TextView) addmoreView.findViewById(R.id.lblMRP);
        this.txtMRP = (EditText) addmoreView.findViewById(R.id.txtMRP);
        this.txtAmount = (EditText) addmoreView.findViewById(R.id.txtAmount);
        this.txtAmount.addTextChangedListener(txtAmountTextChangedListener);
        this.lblAmountWithTax = (TextView) addmoreView.findViewById(R.id.lblAmountWithTax);
        this.txtAmountWithTax = (EditText) addmoreView.findViewById(R.id.txtAmountWithTax);
        this.lblTaxDetail = (TextView) addmoreView.findViewById(R.id.lblTaxDetail);
        this.lblTaxDetail.setOnClickListener(this.lblTaxDetailClickListener);
        this.lblDiscountValue = (TextView) addmoreView.findViewById(R.id.lblDiscountValue);
        this.txtDiscountValue = (EditText) addmoreView.findViewById(R.id.txtDiscountValue);
        this.txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
        this.lblDiscountAmount = (TextView) addmoreView.findViewById(R.id.lblDiscountAmount);
        this.txtDiscountAmount = (EditText) addmoreView.findViewById(R.id.txtDiscountAmount);
        this.txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
        this.lblEffectivePrice = (TextView) addmoreView.findViewById(R.id.lblEffectivePrice);
        this.txtEffectivePrice = (TextView) addmoreView.findViewById(R.id.txtEffectivePrice);
        this.txtDescription1 = (EditText) addmoreView.findViewById(R.id.txtDescription1);
        // The tax fields are shown only when the selected sale type has B3 or B13 set. With no
        // company, item groups load for company SID 0 and the tax fields are hidden. With a
        // company but no sale type, the fields keep the visibility set in the layout.
        final EMobileCompanyFull company = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
        if (company != null) {
            this.loadItemGroups(this.cache.getUserId(), company.SID);
            final EMobileMasterFull saleTypeDetail = (EMobileMasterFull)this.ddlSaleType.getSelectedItem();
            if (saleTypeDetail != null) {
                if (saleTypeDetail.B3 || saleTypeDetail.B13) {
                    this.lblTaxDetail.setVisibility(View.VISIBLE);
                    this.lblAmountWithTax.setVisibility(View.VISIBLE);
                    this.txtAmountWithTax.setVisibility(View.VISIBLE);
                } else {
                    this.lblTaxDetail.setVisibility(View.GONE);
                    this.lblAmountWithTax.setVisibility(View.GONE);
                    this.txtAmountWithTax.setVisibility(View.GONE);
                }
            }
        } else {
            this.loadItemGroups(this.cache.getUserId(), 0);
            this.lblTaxDetail.setVisibility(View.GONE);
            this.lblAmountWithTax.setVisibility(View.GONE);
            this.txtAmountWithTax.setVisibility(View.GONE);
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alertDialogBuilder.setView(addmoreView);
        alertDialogBuilder.setTitle("Item");
        // This empty listener is still needed because it creates the positive button. Its real
        // handler is attached after show().
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // getButton() only returns the buttons once the dialog has been shown, so show() must come
        // before the handler is replaced.
        AlertDialog itemDialog = alertDialogBuilder.create();
        itemDialog.show();
        final AlertDialog loadedDialog = itemDialog;
        // Replaces the default handler so the dialog stays open when the item is not valid.
        itemDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Nothing is updated unless preserveItem() accepts the item. After that, the
                    // item list, item total, serial numbers, sundries, tax list, tax total and
                    // grand total are refreshed in that order. The dialog is dismissed only once
                    // every step has finished.
                    if(preserveItem()) {
                        populateItemList();
                        // The company is read again at click time, so the totals use the current
                        // selection, not the one from when the dialog opened.
                        final EMobileCompanyFull company = (EMobileCompanyFull) AddSaleVoucherActivity.this.ddlCompany.getSelectedItem();
                        itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));
                        adjustItemSerialNumberAndTotal();
                        updateSundries();
                        populateTaxList();
                        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
                        adjustGrandTotal();
                        loadedDialog.dismiss();
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    EditText txtSGSTRate;
    EditText txtCGSTRate;
    EditText txtIGSTRate;
    EditText txtCessRate;
    EditText txtSGSTAmount;
    EditText txtCGSTAmount;
    EditText txtIGSTAmount;
    EditText txtCessAmount;
    TextView lblSGSTRate;
    TextView lblCGSTRate;
    TextView lblIGSTRate;
    TextView lblCessRate;
    TextView lblSGSTAmount;
    TextView lblCGSTAmount;
    TextView lblIGSTAmount;
    TextView lblCessAmount;
    /**
     * Expects an item and a company to be selected, since both are dereferenced before any check.
     * The rates are taken from the tax category named by the item's CM8.
     */
    private void openItemTaxPopup(EMobileItemTax taxDetail) throws Exception {
        View addmoreView = getLayoutInflater().inflate(R.layout.inv_item_tax_detail, null);
        this.lblSGSTRate = (TextView) addmoreView.findViewById(R.id.lblSGSTRate);
        this.txtSGSTRate = (EditText) addmoreView.findViewById(R.id.txtSGSTRate);
        this.txtSGSTRate.addTextChangedListener(txtSGSTRateTextChangedListener);
        this.lblSGSTAmount = (TextView) addmoreView.findViewById(R.id.lblSGSTAmount);
        this.txtSGSTAmount = (EditText) addmoreView.findViewById(R.id.txtSGSTAmount);
        this.lblCGSTRate = (TextView) addmoreView.findViewById(R.id.lblCGSTRate);
        this.txtCGSTRate = (EditText) addmoreView.findViewById(R.id.txtCGSTRate);
        this.txtCGSTRate.addTextChangedListener(txtCGSTRateTextChangedListener);
        this.lblCGSTAmount = (TextView) addmoreView.findViewById(R.id.lblCGSTAmount);
        this.txtCGSTAmount = (EditText) addmoreView.findViewById(R.id.txtCGSTAmount);
        this.lblIGSTRate = (TextView) addmoreView.findViewById(R.id.lblIGSTRate);
        this.txtIGSTRate = (EditText) addmoreView.findViewById(R.id.txtIGSTRate);
        this.txtIGSTRate.addTextChangedListener(txtIGSTRateTextChangedListener);
        this.lblIGSTAmount = (TextView) addmoreView.findViewById(R.id.lblIGSTAmount);
        this.txtIGSTAmount = (EditText) addmoreView.findViewById(R.id.txtIGSTAmount);
        this.lblCessRate = (TextView) addmoreView.findViewById(R.id.lblCessRate);
        this.txtCessRate = (EditText) addmoreView.findViewById(R.id.txtCessRate);
        this.txtCessRate.addTextChangedListener(txtCessRateTextChangedListener);
        this.lblCessAmount = (TextView) addmoreView.findViewById(R.id.lblCessAmount);
        this.txtCessAmount = (EditText) addmoreView.findViewById(R.id.txtCessAmount);

        final EMobileMasterFull itemItem = (EMobileMasterFull) this.ddlItem.getSelectedItem();
        final EMobileCompanyFull company = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
        MobileMasterSupport mobileMasterSupport = new MobileMasterSupport(this);
        EMobileMasterConfigurations taxCategoryDetail = mobileMasterSupport.GetTaxCategoryDetail(this.cache.getUserId(), company.SID, itemItem.CM8);
        final EMobileMasterFull saleTypeDetail = (EMobileMasterFull)this.ddlSaleType.getSelectedItem();
        // With no sale type selected, the rate fields keep the layout's visibility and no rates
        // are filled in.
        if (saleTypeDetail != null) {
            // I1 == 0 selects SGST/CGST, anything else IGST.
            if (saleTypeDetail.I1 == 0) {
                this.lblSGSTRate.setVisibility(View.VISIBLE);
                this.txtSGSTRate.setVisibility(View.VISIBLE);
                this.lblSGSTAmount.setVisibility(View.VISIBLE);
                this.txtSGSTAmount.setVisibility(View.VISIBLE);
                this.lblCGSTRate.setVisibility(View.VISIBLE);
                this.txtCGSTRate.setVisibility(View.VISIBLE);
                this.lblCGSTAmount.setVisibility(View.VISIBLE);
                this.txtCGSTAmount.setVisibility(View.VISIBLE);
                this.lblIGSTRate.setVisibility(View.GONE);
                this.txtIGSTRate.setVisibility(View.GONE);
                this.lblIGSTAmount.setVisibility(View.GONE);
                this.txtIGSTAmount.setVisibility(View.GONE);

                this.txtSGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxCategoryDetail.D8));
                this.txtCGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxCategoryDetail.D1));
            } else {
                this.lblSGSTRate.setVisibility(View.GONE);
                this.txtSGSTRate.setVisibility(View.GONE);
                this.lblSGSTAmount.setVisibility(View.GONE);
                this.txtSGSTAmount.setVisibility(View.GONE);
                this.lblCGSTRate.setVisibility(View.GONE);
                this.txtCGSTRate.setVisibility(View.GONE);
                this.lblCGSTAmount.setVisibility(View.GONE);
                this.txtCGSTAmount.setVisibility(View.GONE);
                this.lblIGSTRate.setVisibility(View.VISIBLE);
                this.txtIGSTRate.setVisibility(View.VISIBLE);
                this.lblIGSTAmount.setVisibility(View.VISIBLE);
                this.txtIGSTAmount.setVisibility(View.VISIBLE);

                // In this branch only the D2 rate goes into the IGST field.
                this.txtIGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxCategoryDetail.D2));
            }
            // Cess rows appear only when the tax category has B4 set. Otherwise the cess rate
            // field is left empty.
            if (taxCategoryDetail.B4 ) {
                this.lblCessRate.setVisibility(View.VISIBLE);
                this.txtCessRate.setVisibility(View.VISIBLE);
                this.lblCessAmount.setVisibility(View.VISIBLE);
                this.txtCessAmount.setVisibility(View.VISIBLE);

                this.txtCessRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxCategoryDetail.D4));
            } else {
                this.lblCessRate.setVisibility(View.GONE);
                this.txtCessRate.setVisibility(View.GONE);
                this.lblCessAmount.setVisibility(View.GONE);
                this.txtCessAmount.setVisibility(View.GONE);
            }
        }
        // This in-layout button only runs preserveItemTax(). Unlike the dialog's OK button, it
        // does not dismiss the dialog, tag the label or update the amount with tax.
        this.btnOK = (ImageView) addmoreView.findViewById(R.id.btnOK);
        this.btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preserveItemTax();
                } catch (Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alertDialogBuilder.setView(addmoreView);
        alertDialogBuilder.setTitle("Item wise Tax");
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog taxDialog = alertDialogBuilder.create();
        taxDialog.show();
        final AlertDialog loadedDialog = taxDialog;
        // After preserveItemTax(), both the tag on lblTaxDetail and the displayed total use
        // itemTaxDetail.
        taxDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preserveItemTax();
                    lblTaxDetail.setTag(itemTaxDetail);
                    double amount = Utility.parseDouble(txtAmount.getText().toString());
                    final EMobileCompanyFull company = (EMobileCompanyFull) AddSaleVoucherActivity.this.ddlCompany.getSelectedItem();
                    // Amount with tax is the line amount plus TotalGstAmount. For example, 1000 +
                    // 180 shows as 1180 with amountDecimals places.
                    txtAmountWithTax.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount + itemTaxDetail.TotalGstAmount));
                    loadedDialog.dismiss();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    TextView lblParameter1;
    EditText txtParameter1;
    TextView lblParameter2;
    EditText txtParameter2;
    TextView lblParameter3;
    EditText txtParameter3;
    EditText txtParameterQuantity;
    ImageView btnAddParameter;
    ListView lstParameters;
    /**
     * Shows an Add tab for entering parameter values and a List tab for the rows entered so far. A
     * count of 1 hides rows 2 and 3, and a count of 2 hides row 3. Any other count, including zero
     * or more than three, fills all three rows.
     */
    private void openParameterPopup(List<EMobileParameter> parameters) throws Exception {
        View addmoreView = getLayoutInflater().inflate(R.layout.inv_item_parameter_screen, null);
        TabHost host = (TabHost) addmoreView.findViewById(R.id.tabHost);
        host.setup();
        TabHost.TabSpec spec1 =host.newTabSpec("Add");
        spec1.setIndicator("Add");
        spec1.setContent(R.id.add_parameter_tab);

        TabHost.TabSpec spec2 =host.newTabSpec("List");
        spec2.setIndicator("List");
        spec2.setContent(R.id.list_parameter_tab);

        host.addTab(spec1);
        host.addTab(spec2);

        this.lblParameter1 = (TextView) addmoreView.findViewById(R.id.lblParameter1);
        this.txtParameter1 = (EditText) addmoreView.findViewById(R.id.txtParameter1);
        this.ddlParameter1 = (DropDownListEx) addmoreView.findViewById(R.id.ddlParameter1);
        this.lblParameter2 = (TextView) addmoreView.findViewById(R.id.lblParameter2);
        this.txtParameter2 = (EditText) addmoreView.findViewById(R.id.txtParameter2);
        this.ddlParameter2 = (DropDownListEx) addmoreView.findViewById(R.id.ddlParameter2);
        this.lblParameter3 = (TextView) addmoreView.findViewById(R.id.lblParameter3);
        this.txtParameter3 = (EditText) addmoreView.findViewById(R.id.txtParameter3);
        this.ddlParameter3 = (DropDownListEx) addmoreView.findViewById(R.id.ddlParameter3);
        // This is the quantity field of the parameter layout. It is separate from the item
        // dialog's txtQuantity, which the OK handler writes to.
        this.txtParameterQuantity = (EditText) addmoreView.findViewById(R.id.txtQuantity);
        this.btnAddParameter = (ImageView) addmoreView.findViewById(R.id.btnAdd);
        this.btnAddParameter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preserveParameter();
                } catch (Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
        this.lstParameters = (ListView) addmoreView.findViewById(R.id.lstParameters);
        // The adapter is given parameterList itself, so rows added to that list are what the List
        // tab displays.
        this.parameterAdapter = new ParameterItemAdapter(this, this.parameterList);
        this.lstParameters.setAdapter(this.parameterAdapter);
        int count = parameters.size();
        if (count == 1) {
            parseParameter1(parameters);
            this.lblParameter2.setVisibility(View.GONE);
            this.txtParameter2.setVisibility(View.GONE);
            this.ddlParameter2.setVisibility(View.GONE);
            this.lblParameter3.setVisibility(View.GONE);
            this.txtParameter3.setVisibility(View.GONE);
            this.ddlParameter3.setVisibility(View.GONE);
        } else if (count == 2) {
            parseParameter1(parameters);
            parseParameter2(parameters);
            this.lblParameter3.setVisibility(View.GONE);
            this.txtParameter3.setVisibility(View.GONE);
            this.ddlParameter3.setVisibility(View.GONE);
        } else {
            parseParameter1(parameters);
            parseParameter2(parameters);
            parseParameter3(parameters);
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alertDialogBuilder.setView(addmoreView);
        alertDialogBuilder.setTitle("Parameters");
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog parameterDialog = alertDialogBuilder.create();
        parameterDialog.show();
        final AlertDialog loadedDialog = parameterDialog;
        parameterDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double quantity = 0;
                try {
                    // The item quantity becomes the sum of the entered parameter quantities.
                    for (EMobileItemParameter parameter : parameterList) {
                        quantity += parameter.QuantityEntered;
                    }
                    // An empty list leaves any quantity typed by hand untouched. Otherwise the sum
                    // is written without rounding. For example, 2.5 + 3 gives "5.5", and 2 + 3
                    // gives "5.0".
                    if (parameterList.size() > 0) {
                        txtQuantity.setText(String.valueOf(quantity));
                    }
                    // The tag gets its own list, so later adds to or removals from parameterList
                    // do not change it. The parameter objects themselves are still shared.
                    List<EMobileItemParameter> params = new ArrayList<EMobileItemParameter>();
                    params.addAll(parameterList);
                    lblParameter.setTag(params);
                    loadedDialog.dismiss();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }
}
