package activities;
import adapters.PurchaseItemAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobileMasterSupport;
import controls.DropDownListEx;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemTax;
import entities.EMobileMasterConfigurations;
import entities.EMobileMasterFull;
import entities.EMobilePurchaseVoucher;
import utilities.LogHelper;
import utilities.Utility;

/**
 * Screen for editing a purchase voucher: the item popup edits one row, the tax popup edits that
 * row's tax, and each change refreshes the tab totals. The tab-change listener interface is
 * declared here.
 */
public class EditPurchaseVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    ImageView btnOK;

    EMobilePurchaseVoucher voucherInfo;
    EMobileCompanyFull companyInfo;

    DropDownListEx ddlCompany;
    DropDownListEx ddlPurchaseType;
    TextView lblParameter;


    DropDownListEx ddlItemGroup;
    DropDownListEx ddlItem;
    TextView lblStock;
    DropDownListEx ddlUnit;

    EditText txtQuantity;
    EditText txtPrice;
    TextView lblItemMrp;
    TextView lblMRP;
    EditText txtMRP;

    EditText txtAmount;

    TextView lblAmountWithTax;
    EditText txtAmountWithTax;
    TextView lblTaxDetail;
    EMobileItemTax itemTaxDetail;

    TextView lblDiscountValue;
    EditText txtDiscountValue;
    TextView lblDiscountAmount;
    EditText txtDiscountAmount;

    TextView lblEffectivePrice;
    TextView txtEffectivePrice;

    EditText txtDescription1;

    TextView itemTotal;

    PurchaseItemAdapter adapter;

    TextView taxTotal;

    TextView lblSGSTRate;
    EditText txtSGSTRate;
    TextView lblSGSTAmount;
    EditText txtSGSTAmount;
    TextView lblCGSTRate;
    EditText txtCGSTRate;
    TextView lblCGSTAmount;
    EditText txtCGSTAmount;
    TextView lblIGSTRate;
    EditText txtIGSTRate;
    TextView lblIGSTAmount;
    EditText txtIGSTAmount;
    TextView lblCessRate;
    EditText txtCessRate;
    TextView lblCessAmount;
    EditText txtCessAmount;

    /**
     * Decimal places used when rounding every displayed total and tax rate.
     */
    int amountDecimals;

    /**
     * This event is triggered when user clicks a menu of an item row in the item list
     *
     * @param menuId According to the clicked menu id, the corresponding process will be done
     */
    public void adapterItemMenuClick(int menuId, int position) {
        try {
            switch (menuId) {
                case R.id.edit:
                    editItem(position);
                    break;

                case R.id.delete:
                    // A voucher with Status 2 cannot lose items here. The item popup also omits
                    // its OK button for this status.
                    if (voucherInfo.Status != 2) {
                        deleteItem(position);
                        // Sundries and taxes are rebuilt only after the row is removed, so they no
                        // longer include it.
                        updateSundries();
                        populateTaxList();
                        //Calculate and update the tax total at tab
                        EMobileCompanyFull tmpCompanyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        // Fall back to the voucher's own company when the dropdown has no
                        // selection. The same fallback is used wherever a country code is needed
                        // for rounding.
                        if (tmpCompanyInfo == null)
                            tmpCompanyInfo = companyInfo;
                        taxTotal.setText(Utility.roundOffDecimals(tmpCompanyInfo.CountryCode,
                                amountDecimals,
                                adjustTaxTotal()));
                    }
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            // Failures are logged and shown to the user instead of leaving the handler.
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * This event is to edit the clicked item information
     */
    private void editItem(int pos) throws Exception {
        EMobileItem item = adapter.getItem(pos);

        // This must run before any field below is filled. The popup is inflated fresh and every
        // field is rebound to its views, so values set earlier would go to the previous popup.
        openItemPopup();
        //Remove text watcher events

        txtQuantity.removeTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
        txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
        txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
        txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

        // Item group and item are locked while editing, so only quantities, prices, discounts and
        // tax of the existing row can change.
        ddlItemGroup.setEnabled(false);

        ddlItem.setSelectedItem("Code", Long.valueOf(item.Code));
        // The row being edited travels on the item dropdown's tag.
        ddlItem.setTag(item);

        ddlItem.setEnabled(false);
        // UnitType 1 shows the alternate unit, quantity and price, and 0 shows the base ones. Any
        // other value falls back to the package unit. The price field always shows ListPrice,
        // while the effective price shows the price for the chosen unit.
        if (item.UnitType == 1) {
            ddlUnit.setSelectedItem("Code", Long.valueOf(item.AltUnit));
            txtQuantity.setText(String.valueOf(item.AltQuantity));
            txtPrice.setText(String.valueOf(item.ListPrice));
            txtEffectivePrice.setText(String.valueOf(item.AltPrice));
        } else if (item.UnitType == 0) {
            ddlUnit.setSelectedItem("Code", Long.valueOf(item.Unit));
            txtQuantity.setText(String.valueOf(item.Quantity));
            txtPrice.setText(String.valueOf(item.ListPrice));
            txtEffectivePrice.setText(String.valueOf(item.Price));
        } else {
            ddlUnit.setSelectedItem("Code", Long.valueOf(item.PkgUnit));
            txtQuantity.setText(String.valueOf(item.PkgQuantity));
            txtPrice.setText(String.valueOf(item.ListPrice));
            txtEffectivePrice.setText(String.valueOf(item.PkgPrice));
        }
        txtAmount.setText(String.valueOf(item.Amount));
        txtDescription1.setText(item.Description1);

        txtDiscountValue.setText(String.valueOf(item.DiscountValue));
        txtDiscountAmount.setText(String.valueOf(item.DiscountAmount));


        // Parameters and tax detail of the row are carried as tags on their labels.
        lblParameter.setTag(item.Parameters);

        txtAmountWithTax.setText(String.valueOf(item.AmountWithTax));
        lblTaxDetail.setTag(item.Tax);

        //Added the text watchers after setting the text field values
        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);
        txtAmount.addTextChangedListener(txtAmountTextChangedListener);
    }

    /**
     * This event is to remove the item from the list
     */
    private void deleteItem(int pos) {
        adapter.remove(pos);


        //Calculate and update the item total at tab
        EMobileCompanyFull tmpCompanyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (tmpCompanyInfo == null)
            tmpCompanyInfo = companyInfo;
        itemTotal.setText(Utility.roundOffDecimals(tmpCompanyInfo.CountryCode,
                amountDecimals,
                adjustItemTotal()));

        // Runs after the removal so the remaining rows are renumbered without a gap.
        adjustItemSerialNumberAndTotal();
    }

    /**
     * This method is to open item popup
     */
    private void openItemPopup() throws Exception {
        // Each call inflates a new view and reassigns all item fields, so the fields always refer
        // to the latest popup.
        final View itemView = getLayoutInflater().inflate(R.layout.inv_purchase_item_screen, null);

        ddlItemGroup = (DropDownListEx) itemView.findViewById(R.id.ddlItemGroup);
        ddlItemGroup.setOnItemClickListener(ddlItemGroupClickListener);

        ddlItem = (DropDownListEx) itemView.findViewById(R.id.ddlItem);
        ddlItem.setOnItemClickListener(ddlItemClickListener);

        lblStock = (TextView) itemView.findViewById(R.id.lblStock);

        ddlUnit = (DropDownListEx) itemView.findViewById(R.id.ddlUnit);
        ddlUnit.setOnItemClickListener(ddlUnitClickListener);


        txtQuantity = (EditText) itemView.findViewById(R.id.txtQuantity);
        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);

        lblParameter = (TextView) itemView.findViewById(R.id.lblParameter);
        lblParameter.setOnClickListener(lblParameterClickListener);

        txtPrice = (EditText) itemView.findViewById(R.id.txtPrice);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);

        lblItemMrp = (TextView) itemView.findViewById(R.id.lblItemMrp);
        lblMRP = (TextView) itemView.findViewById(R.id.lblMRP);

        txtMRP = (EditText) itemView.findViewById(R.id.txtMRP);


        txtAmount = (EditText) itemView.findViewById(R.id.txtAmount);
        txtAmount.addTextChangedListener(txtAmountTextChangedListener);

        lblAmountWithTax = (TextView) itemView.findViewById(R.id.lblAmountWithTax);
        txtAmountWithTax = (EditText) itemView.findViewById(R.id.txtAmountWithTax);
        lblTaxDetail = (TextView) itemView.findViewById(R.id.lblTaxDetail);
        lblTaxDetail.setOnClickListener(lblTaxDetailClickListener);


        lblDiscountValue = (TextView) itemView.findViewById(R.id.lblDiscountValue);
        txtDiscountValue = (EditText) itemView.findViewById(R.id.txtDiscountValue);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);

        lblDiscountAmount = (TextView) itemView.findViewById(R.id.lblDiscountAmount);
        txtDiscountAmount = (EditText) itemView.findViewById(R.id.txtDiscountAmount);
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);


        lblEffectivePrice = (TextView) itemView.findViewById(R.id.lblEffectivePrice);
        txtEffectivePrice = (TextView) itemView.findViewById(R.id.txtEffectivePrice);


        txtDescription1 = (EditText) itemView.findViewById(R.id.txtDescription1);


        EMobileCompanyFull tmpCompanyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (tmpCompanyInfo != null) {
            loadItemGroups(cache.getUserId(), tmpCompanyInfo.SID);
            EMobileMasterFull purchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
            if (purchaseType != null) {
                // Tax detail and amount-with-tax are shown only when the purchase type has B3 or
                // B13 set.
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
            // With no company selected, item groups load for SID 0 and the tax controls stay
            // hidden.
            loadItemGroups(cache.getUserId(), 0L);
            lblTaxDetail.setVisibility(View.GONE);
            lblAmountWithTax.setVisibility(View.GONE);
            txtAmountWithTax.setVisibility(View.GONE);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alertDialogBuilder.setView(itemView);
        alertDialogBuilder.setTitle("Item");
        // For Status 2 the popup has no OK button, so it can only be cancelled.
        if (voucherInfo.Status != 2) {
            alertDialogBuilder
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Handled by the button's own click listener set after show()
                                }
                            });
        }

        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog Dialog = alertDialogBuilder.create();

        Dialog.show();
        // getButton returns the button only after show(). Replacing its click listener stops the
        // automatic dismiss, so the popup stays open whenever preserveItem returns false.
        Dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (preserveItem()) {
                        // The order matters: rebuild the list, then item total and serial numbers,
                        // then sundries, then the tax list and tax total. The grand total comes
                        // last so it uses all the refreshed values.
                        populateItemList();

                        //Calculate and update the item total at tab
                        EMobileCompanyFull tmpCompanyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        if (tmpCompanyInfo == null)
                            tmpCompanyInfo = companyInfo;
                        itemTotal.setText(Utility.roundOffDecimals(tmpCompanyInfo.CountryCode,
                                amountDecimals,
                                adjustItemTotal()));

                        adjustItemSerialNumberAndTotal();
                        //Update the sundries value on every item change

                        updateSundries();

                        populateTaxList();
                        taxTotal.setText(Utility.roundOffDecimals(tmpCompanyInfo.CountryCode,
                                amountDecimals,
                                adjustTaxTotal()));

                        adjustGrandTotal();

                        Dialog.dismiss();
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }


    /**
     * This method is to open Item wise Tax popup
     */
    private void openItemTaxPopup(EMobileItemTax tmpTaxInfo) throws Exception {
        final View itemTaxView = getLayoutInflater().inflate(R.layout.inv_item_tax_detail, null);

        lblSGSTRate = (TextView) itemTaxView.findViewById(R.id.lblSGSTRate);
        txtSGSTRate = (EditText) itemTaxView.findViewById(R.id.txtSGSTRate);
        // Rate watchers are attached before the rates are filled in below, so setting a rate also
        // runs its watcher.
        txtSGSTRate.addTextChangedListener(txtSGSTRateTextChangedListener);

        lblSGSTAmount = (TextView) itemTaxView.findViewById(R.id.lblSGSTAmount);
        txtSGSTAmount = (EditText) itemTaxView.findViewById(R.id.txtSGSTAmount);

        lblCGSTRate = (TextView) itemTaxView.findViewById(R.id.lblCGSTRate);
        txtCGSTRate = (EditText) itemTaxView.findViewById(R.id.txtCGSTRate);
        txtCGSTRate.addTextChangedListener(txtCGSTRateTextChangedListener);

        lblCGSTAmount = (TextView) itemTaxView.findViewById(R.id.lblCGSTAmount);
        txtCGSTAmount = (EditText) itemTaxView.findViewById(R.id.txtCGSTAmount);

        lblIGSTRate = (TextView) itemTaxView.findViewById(R.id.lblIGSTRate);
        txtIGSTRate = (EditText) itemTaxView.findViewById(R.id.txtIGSTRate);
        txtIGSTRate.addTextChangedListener(txtIGSTRateTextChangedListener);

        lblIGSTAmount = (TextView) itemTaxView.findViewById(R.id.lblIGSTAmount);
        txtIGSTAmount = (EditText) itemTaxView.findViewById(R.id.txtIGSTAmount);

        lblCessRate = (TextView) itemTaxView.findViewById(R.id.lblCessRate);
        txtCessRate = (EditText) itemTaxView.findViewById(R.id.txtCessRate);
        txtCessRate.addTextChangedListener(txtCessRateTextChangedListener);

        lblCessAmount = (TextView) itemTaxView.findViewById(R.id.lblCessAmount);
        txtCessAmount = (EditText) itemTaxView.findViewById(R.id.txtCessAmount);


        // The selected item's CM8 picks the tax category whose rates fill this popup.
        EMobileMasterFull tmpItem = (EMobileMasterFull) ddlItem.getSelectedItem();

        EMobileCompanyFull tmpCompanyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (tmpCompanyInfo == null)
            tmpCompanyInfo = companyInfo;
        MobileMasterSupport masterSupport = new MobileMasterSupport(EditPurchaseVoucherActivity.this);
        EMobileMasterConfigurations taxDetail= masterSupport.GetTaxCategoryDetail(cache.getUserId(), tmpCompanyInfo.SID, tmpItem.CM8);
        //Enable/disable the tax fields as per the purchase type GST/Non GST
        EMobileMasterFull purchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
        if (purchaseType != null) {
            // When I1 is 0, SGST and CGST are shown with rates D8 and D1. Otherwise only IGST is
            // shown, with rate D2.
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

                // Rates are rounded with amountDecimals, the same precision used for amounts.
                txtSGSTRate.setText(Utility.roundOffDecimals(tmpCompanyInfo.CountryCode, amountDecimals, taxDetail.D8));
                txtCGSTRate.setText(Utility.roundOffDecimals(tmpCompanyInfo.CountryCode, amountDecimals, taxDetail.D1));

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

                txtIGSTRate.setText(Utility.roundOffDecimals(tmpCompanyInfo.CountryCode, amountDecimals, taxDetail.D2));

            }
            // Cess fields appear only when the tax category has B4 set, with rate D4.
            if (taxDetail.B4) {
                lblCessRate.setVisibility(View.VISIBLE);
                txtCessRate.setVisibility(View.VISIBLE);
                lblCessAmount.setVisibility(View.VISIBLE);
                txtCessAmount.setVisibility(View.VISIBLE);

                txtCessRate.setText(Utility.roundOffDecimals(tmpCompanyInfo.CountryCode, amountDecimals, taxDetail.D4));

            } else {
                lblCessRate.setVisibility(View.GONE);
                txtCessRate.setVisibility(View.GONE);
                lblCessAmount.setVisibility(View.GONE);
                txtCessAmount.setVisibility(View.GONE);
            }

        }


        // This in-layout button only stores the tax. It neither closes the popup nor updates the
        // amount with tax.
        btnOK = (ImageView) itemTaxView.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preserveItemTax();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alertDialogBuilder.setView(itemTaxView);
        alertDialogBuilder.setTitle("Item wise Tax");
        alertDialogBuilder
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Handled by the button's own click listener set after show()
                            }
                        });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog Dialog = alertDialogBuilder.create();

        Dialog.show();
        Dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preserveItemTax();
                    // Keep the stored tax on the label so the item popup can save it with the row.
                    lblTaxDetail.setTag(itemTaxDetail);

                    // Amount with tax is the line amount plus the total GST amount of
                    // itemTaxDetail. For example, 100 plus 18 gives 118.00 when amountDecimals is
                    // 2.
                    double taxValue = Utility.parseDouble(txtAmount.getText().toString());
                    EMobileCompanyFull tmpCompanyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    if (tmpCompanyInfo == null)
                        tmpCompanyInfo = companyInfo;
                    txtAmountWithTax.setText(Utility.roundOffDecimals(tmpCompanyInfo.CountryCode,
                            amountDecimals,
                            taxValue + itemTaxDetail.TotalGstAmount));


                    Dialog.dismiss();

                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }


}
