package activities;

import adapters.ParameterItemAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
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
 * The sale order voucher screen. Items, their taxes and their parameters are entered through modal
 * popups whose OK handlers update the voucher totals.
 */
public class AddSaleOrderVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    DropDownListEx ddlCompany;
    DropDownListEx ddlSaleType;
    
    DropDownListEx ddlItemGroup;
    DropDownListEx ddlItem;
    DropDownListEx ddlUnit;
    DropDownListEx ddlParameter1;
    DropDownListEx ddlParameter2;
    DropDownListEx ddlParameter3;
    TabHost tabHost;
    TextView lblStock;
    TextView lblParameter1;
    TextView lblParameter2;
    TextView lblParameter3;
    TextView lblParameter;
    TextView lblTaxDetail;
    TextView lblDiscountValue;
    TextView lblDiscountAmount;
    ImageView btnOK;
    ImageView btnAdd;
    ImageView btnAddParameter;
    TextView lblItemMrp;
    TextView lblMRP;
    TextView lblEffectivePrice;
    TextView txtEffectivePrice;
    TextView lblAmountWithTax;
    EditText txtParameter1;
    EditText txtParameter2;
    EditText txtParameter3;
    EditText txtParameterQuantity;
    EditText txtQuantity;
    EditText txtPrice;
    EditText txtMRP;
    EditText txtDiscountValue;
    EditText txtDiscountAmount;
    EditText txtAmount;
    EditText txtAmountWithTax;
	EditText txtDescription1;
    TextView itemTotal;
    
    TextView lblSGSTRate;
    EditText txtSGSTRate;
    TextView lblSGSTAmount;
    EditText txtSGSTAmount;
    TextView lblCGSTRate;
    EditText txtCGSTRate;
    TextView lblCGSTAmount;
    EditText txtCGSTAmount;
    TextView lblCessRate;
    EditText txtCessRate;
    TextView lblCessAmount;
    EditText txtCessAmount;
    TextView lblIGSTRate;
    EditText txtIGSTRate;
    TextView lblIGSTAmount;
    EditText txtIGSTAmount;
    TextView taxTotal;

    List<EMobileItemParameter> parameterList;
    ListView lstParameters;
    ParameterItemAdapter parameterAdapter;
    EMobileItemTax itemTaxDetail;
    /**
     * This is the number of decimal places used for every rounding on this screen, always passed
     * together with the company's CountryCode.
     */
    int amountDecimals;

    /**
     * Builds and shows the item entry dialog, wiring the watchers that keep quantity, price,
     * discount and amount fields in step. On OK the item is preserved and the voucher totals are
     * rebuilt.
     */
    private void openItemPopup() throws Exception {

        LayoutInflater li = getLayoutInflater();
        View promptsView = li.inflate(R.layout.inv_sale_order_item_screen, null);

        // The views are looked up again on every open, so these fields always point at the most
        // recently inflated popup.
        ddlItemGroup = (DropDownListEx)promptsView.findViewById(R.id.ddlItemGroup);
        ddlItemGroup.setOnItemClickListener(ddlItemGroupClickListener);
        ddlItem = (DropDownListEx)promptsView.findViewById(R.id.ddlItem);
        ddlItem.setOnItemClickListener(ddlItemClickListener);
        lblStock = (TextView) promptsView.findViewById(R.id.lblStock);
        ddlUnit= (DropDownListEx)promptsView.findViewById(R.id.ddlUnit);
        ddlUnit.setOnItemClickListener(ddlUnitClickListener);
        txtQuantity= (EditText)promptsView.findViewById(R.id.txtQuantity);
        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
        lblParameter = (TextView) promptsView.findViewById(R.id.lblParameter);
        lblParameter.setOnClickListener(lblParameterClickListener);
        txtPrice= (EditText)promptsView.findViewById(R.id.txtPrice);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);
        lblItemMrp = (TextView)promptsView.findViewById(R.id.lblItemMrp);
        lblMRP = (TextView)promptsView.findViewById(R.id.lblMRP);
        txtMRP = (EditText)promptsView.findViewById(R.id.txtMRP);
        txtAmount = (EditText)promptsView.findViewById(R.id.txtAmount);
        txtAmount.addTextChangedListener(txtAmountTextChangedListener);
        lblAmountWithTax = (TextView)promptsView.findViewById(R.id.lblAmountWithTax);
        txtAmountWithTax = (EditText)promptsView.findViewById(R.id.txtAmountWithTax);
        lblTaxDetail = (TextView) promptsView.findViewById(R.id.lblTaxDetail);
        lblTaxDetail.setOnClickListener(lblTaxDetailClickListener);
        lblDiscountValue= (TextView)promptsView.findViewById(R.id.lblDiscountValue);
        txtDiscountValue= (EditText)promptsView.findViewById(R.id.txtDiscountValue);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
        lblDiscountAmount= (TextView)promptsView.findViewById(R.id.lblDiscountAmount);
        txtDiscountAmount= (EditText)promptsView.findViewById(R.id.txtDiscountAmount);
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
        lblEffectivePrice = (TextView)promptsView.findViewById(R.id.lblEffectivePrice);
        txtEffectivePrice = (TextView)promptsView.findViewById(R.id.txtEffectivePrice);
		txtDescription1= (EditText)promptsView.findViewById(R.id.txtDescription1);

        EMobileCompanyFull company =(EMobileCompanyFull) ddlCompany.getSelectedItem();
        if(company != null) {
            loadItemGroups(cache.getUserId(), company.SID);

            EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType.getSelectedItem();
            // If a company is chosen but no sale type is, these three controls keep the visibility
            // set by the layout.
            if (saleType != null) {
                // Tax detail and the amount with tax are offered only when the sale type has B3 or
                // B13 set.
                if (saleType.B3 || saleType.B13) {
                    lblTaxDetail.setVisibility(View.VISIBLE);
                    lblAmountWithTax.setVisibility(View.VISIBLE);
                    txtAmountWithTax.setVisibility(View.VISIBLE);
                } else {
                    lblTaxDetail.setVisibility(View.GONE);
                    lblAmountWithTax.setVisibility(View.GONE);
                    txtAmountWithTax.setVisibility(View.GONE);
                }
            }
        }
        else {
            // Without a company, item groups are loaded for company 0 and tax entry is hidden.
            loadItemGroups(cache.getUserId(),0);
            lblTaxDetail.setVisibility(View.GONE);
            lblAmountWithTax.setVisibility(View.GONE);
            txtAmountWithTax.setVisibility(View.GONE);
        }



        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle("Item");

        // This empty listener makes the builder create the OK button. The real handler is attached
        // after show() on the button view itself, so a failed save leaves the dialog open.
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog,int id) {
                   
			   }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel closes the dialog without preserving anything entered.
                dialog.cancel();
            }
        });


        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // The buttons only exist once the dialog is shown, so getButton must come after show().
        // Before that it returns null and the listener below could not be attached.
        alertDialog.show();

        //prevent dialog being dismissed when form fails validation

        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                        if (preserveItem()) {
                            populateItemList();

                            //Adjust the total of Items and show it as the Item total
                            EMobileCompanyFull company =(EMobileCompanyFull) ddlCompany.getSelectedItem();
                            itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));
                            adjustItemSerialNumberAndTotal();
                            updateSundries();
                            populateTaxList();
                            taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));

                            //Update End user total
                            adjustGrandTotal();

                            // Dismiss comes last so that the item list, serial numbers, sundries,
                            // tax list and all three totals are refreshed before the popup closes.
                            alertDialog.dismiss();
                        }
                    }
                    catch(Exception ex){
                        // Any exception from the save steps lands here before dismiss() runs, so
                        // the item dialog stays open and shows the message.
                        LogHelper.writeLog(ex);
                        showMessageBox(ex.getMessage());
                    }
            }
        });
    }

    /**
     * Shows the per-item tax dialog, with GST rows chosen by the sale type's I1 and cess rows by
     * the tax category's B4. The confirmed result is stored on lblTaxDetail.
     */
    private void openItemTaxPopup(EMobileItemTax itemTax) throws Exception {

        LayoutInflater li = getLayoutInflater();
        View promptsView = li.inflate(R.layout.inv_item_tax_detail, null);
        lblSGSTRate = (TextView) promptsView.findViewById(R.id.lblSGSTRate);
        txtSGSTRate = (EditText) promptsView.findViewById(R.id.txtSGSTRate);
        txtSGSTRate.addTextChangedListener(txtSGSTRateTextChangedListener);
        lblSGSTAmount = (TextView) promptsView.findViewById(R.id.lblSGSTAmount);
        txtSGSTAmount = (EditText) promptsView.findViewById(R.id.txtSGSTAmount);
        lblCGSTRate = (TextView) promptsView.findViewById(R.id.lblCGSTRate);
        txtCGSTRate = (EditText) promptsView.findViewById(R.id.txtCGSTRate);
        txtCGSTRate.addTextChangedListener(txtCGSTRateTextChangedListener);
        lblCGSTAmount = (TextView) promptsView.findViewById(R.id.lblCGSTAmount);
        txtCGSTAmount = (EditText) promptsView.findViewById(R.id.txtCGSTAmount);
        lblIGSTRate = (TextView) promptsView.findViewById(R.id.lblIGSTRate);
        txtIGSTRate = (EditText) promptsView.findViewById(R.id.txtIGSTRate);
        txtIGSTRate.addTextChangedListener(txtIGSTRateTextChangedListener);
        lblIGSTAmount = (TextView) promptsView.findViewById(R.id.lblIGSTAmount);
        txtIGSTAmount = (EditText) promptsView.findViewById(R.id.txtIGSTAmount);
        lblCessRate = (TextView) promptsView.findViewById(R.id.lblCessRate);
        txtCessRate = (EditText) promptsView.findViewById(R.id.txtCessRate);
        txtCessRate.addTextChangedListener(txtCessRateTextChangedListener);
        lblCessAmount = (TextView) promptsView.findViewById(R.id.lblCessAmount);
        txtCessAmount = (EditText) promptsView.findViewById(R.id.txtCessAmount);

        EMobileMasterFull item =(EMobileMasterFull) ddlItem.getSelectedItem();
        EMobileCompanyFull company =(EMobileCompanyFull) ddlCompany.getSelectedItem();
        MobileMasterSupport masterSupport = new MobileMasterSupport(this);
        // The tax category comes from the selected item's CM8 for the selected company and user.
        // It supplies the rates D8, D1, D2 and D4 and the cess flag B4.
        EMobileMasterConfigurations configurations = masterSupport.GetTaxCategoryDetail(cache.getUserId(),company.SID,item.CM8);

        //Apply to controls
        EMobileMasterFull saleType =(EMobileMasterFull) ddlSaleType.getSelectedItem();
        // With no sale type selected, no visibility is changed and no rate is filled, so the
        // layout defaults stand.
        if (saleType != null){

            //I1 == 0 shows SGST and CGST, otherwise only IGST
            if(saleType.I1 == 0) {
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

                // The rate watchers are attached above, so these setText calls fire them. SGST
                // comes from D8 and CGST from D1, both rounded like amounts.
                txtSGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,configurations.D8));
                txtCGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,configurations.D1));
            }
            else{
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

                // In the IGST case only the IGST rate is filled, from D2. The SGST and CGST boxes
                // keep the layout's text.
                txtIGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,configurations.D2));
            }

            // Cess depends only on B4, independent of I1, so it can appear alongside either
            // SGST/CGST or IGST.
            if(configurations.B4) {
                lblCessRate.setVisibility(View.VISIBLE);
                txtCessRate.setVisibility(View.VISIBLE);
                lblCessAmount.setVisibility(View.VISIBLE);
                txtCessAmount.setVisibility(View.VISIBLE);

                txtCessRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,configurations.D4));
            }
            else {
                lblCessRate.setVisibility(View.GONE);
                txtCessRate.setVisibility(View.GONE);
                lblCessAmount.setVisibility(View.GONE);
                txtCessAmount.setVisibility(View.GONE);
            }
        }

        btnOK =(ImageView) promptsView.findViewById(R.id.btnOK);
        // This in-layout button only runs preserveItemTax. It neither stores the tag nor updates
        // the amount with tax; only the dialog's OK does that.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    preserveItemTax();
                }
                catch(Exception ex)
                {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle("Item wise Tax");

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });


        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        //prevent dialog being dismissed when form fails validation

        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                        preserveItemTax();
                        // The tax detail travels with the item on lblTaxDetail's tag. Each
                        // confirmed tax popup replaces the previous value.
                        lblTaxDetail.setTag(itemTaxDetail);

                        double itemAmount = Utility.parseDouble(txtAmount.getText().toString());
                        EMobileCompanyFull company =(EMobileCompanyFull) ddlCompany.getSelectedItem();
                        // The amount with tax is the item amount plus TotalGstAmount. For example,
                        // 1000 + 180 gives 1180, rounded to amountDecimals.
                        txtAmountWithTax.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, itemAmount + itemTaxDetail.TotalGstAmount));

                        alertDialog.dismiss();
                }
                catch(Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

    }

    /**
     * Shows the Add/List parameter dialog with one to three parameter rows. On OK the quantity is
     * set from the entered rows and a copy of the list is stored on lblParameter's tag.
     */
    private void openParameterPopup(List<EMobileParameter> parameters) throws Exception {


        LayoutInflater li = getLayoutInflater();
        View promptsView = li.inflate(R.layout.inv_item_parameter_screen, null);

        TabHost tabHost = (TabHost) promptsView.findViewById(R.id.tabHost);
        // setup() must run before addTab when the TabHost is not hosted by a TabActivity.
        tabHost.setup();
        TabHost.TabSpec addParameterTab = tabHost.newTabSpec("Add");
        addParameterTab.setIndicator("Add");
        addParameterTab.setContent(R.id.add_parameter_tab);

        TabHost.TabSpec listParameterTab = tabHost.newTabSpec("List");
        listParameterTab.setIndicator("List");
        listParameterTab.setContent(R.id.list_parameter_tab);

        tabHost.addTab(addParameterTab);
        tabHost.addTab(listParameterTab);

        lblParameter1 = (TextView)promptsView.findViewById(R.id.lblParameter1);
        txtParameter1 = (EditText) promptsView.findViewById(R.id.txtParameter1);
        ddlParameter1 = (DropDownListEx) promptsView.findViewById(R.id.ddlParameter1);
        lblParameter2 = (TextView)promptsView.findViewById(R.id.lblParameter2);
        txtParameter2 = (EditText) promptsView.findViewById(R.id.txtParameter2);
        ddlParameter2 = (DropDownListEx) promptsView.findViewById(R.id.ddlParameter2);
        lblParameter3 = (TextView)promptsView.findViewById(R.id.lblParameter3);
        txtParameter3 = (EditText) promptsView.findViewById(R.id.txtParameter3);
        ddlParameter3 = (DropDownListEx) promptsView.findViewById(R.id.ddlParameter3);
        // This is the txtQuantity id inside the parameter layout. It is held apart from the item
        // popup's txtQuantity field, which the OK handler writes the total into.
        txtParameterQuantity = (EditText) promptsView.findViewById(R.id.txtQuantity);

        btnAddParameter =(ImageView) promptsView.findViewById(R.id.btnAdd);

        btnAddParameter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    preserveParameter();
                }
                catch(Exception ex)
                {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        lstParameters = (ListView) promptsView.findViewById(R.id.lstParameters);
        // The adapter is bound to the same parameterList instance that the OK handler sums, so the
        // List tab and the quantity total always read one list.
        parameterAdapter = new ParameterItemAdapter(this, parameterList);
        lstParameters.setAdapter(parameterAdapter);

        // Exactly 1 shows only the first parameter row, and exactly 2 shows the first two.
        int parameterCount = parameters.size();

        if (parameterCount == 1) {
            parseParameter1(parameters);

            lblParameter2.setVisibility(View.GONE);
            txtParameter2.setVisibility(View.GONE);
            ddlParameter2.setVisibility(View.GONE);
            lblParameter3.setVisibility(View.GONE);
            txtParameter3.setVisibility(View.GONE);
            ddlParameter3.setVisibility(View.GONE);
        }
        else if (parameterCount == 2) {
            parseParameter1(parameters);
            parseParameter2(parameters);

            lblParameter3.setVisibility(View.GONE);
            txtParameter3.setVisibility(View.GONE);
            ddlParameter3.setVisibility(View.GONE);
        }
        else {
            parseParameter1(parameters);
            parseParameter2(parameters);
            parseParameter3(parameters);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle("Parameters");

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });


        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        //prevent dialog being dismissed when form fails validation

        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // The entered quantities are summed, for example 2.5 + 3 gives 5.5. Because
                    // the sum is a double, whole totals are written as "5.0".
                    double totalParameterQuantity=0;
                    for(EMobileItemParameter itemParameter:parameterList)
                    {
                        totalParameterQuantity=totalParameterQuantity+itemParameter.QuantityEntered;
                    }

                        // With no parameter rows, the quantity typed in the item popup is kept and
                        // not overwritten with zero.
                        if(parameterList.size() > 0) {
                            txtQuantity.setText(String.valueOf(totalParameterQuantity));
                        }

                        // The tag gets its own ArrayList, so later adds to or removals from
                        // parameterList do not change what was saved. The list is shallow, though:
                        // the EMobileItemParameter objects themselves are still shared.
                        List<EMobileItemParameter> parameters = new ArrayList<EMobileItemParameter>();
                        parameters.addAll(parameterList);
                        lblParameter.setTag(parameters);

                        alertDialog.dismiss();
                }
                catch(Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }
}
