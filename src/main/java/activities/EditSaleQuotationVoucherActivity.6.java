package activities;
import adapters.SaleQuotationItemAdapter;

import aloof.peddle.R;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import business.Configuration;
import business.MobileMasterFull;
import business.MobileSaleQuotationVoucher;
import business.SyncData;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.SignatureView;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileMasterFull;
import entities.EMobileSaleQuotationVoucher;
import entities.EMobileVoucherTax;
import java.util.ArrayList;
import java.util.List;

import requests.SyncSaleQuotationVoucherRequest;

import responses.SyncSaleQuotationVoucherResponse;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.Utility;

public class EditSaleQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
    int amountDecimals;
    EMobileSaleQuotationVoucher voucherInfo;
    List<EMobileItem> itemInfo;
    List<EMobileVoucherTax> taxInfo;
    MobileSaleQuotationVoucher bal;

    EMobileCompanyFull companyInfo;

    SaleQuotationItemAdapter adapter;

    DropDownListEx ddlSeries, ddlParty, ddlCompany, ddlSaleType, ddlGodown, ddlItemGroup, ddlItem, ddlUnit;

    boolean firstTimeEdit;

    EditText txtQuantity, txtPrice, txtAmount, txtDescription1, txtDiscountValue, txtDiscountAmount, txtAmountWithTax;
    TextView txtEffectivePrice,lblClearSignature;
    TextView itemTotal,taxTotal,lblGrandTotal,lblParameter,lblTaxDetail;
    DateTimePickerEx dtpDate;
    SignatureView svSignature;
    CheckBox chkIgnoreSignature;
    boolean signLocChangesSaved;

    /**
     * The grand total is the item total plus sundries with TaxNature 1, minus all others. For
     * example, items 1000, a charge of 180 and a deduction of 50 give 1130. The item total label
     * must be current before this runs.
     */
    private void adjustGrandTotal() {
        String sItemTotal = itemTotal.getText().toString();
        String sTaxTotal = lblGrandTotal.getText().toString();

        double dItemTotal = Utility.parseDouble(sItemTotal);

        double grandTotal = dItemTotal;

        EMobileVoucherTax tax;
        int taxCount = taxInfo.size();

        for (int i = 0; i < taxCount; i++) {
            tax = taxInfo.get(i);
            if (tax != null) {
                try {
                    if (tax.TaxNature == 1) {
                        grandTotal += tax.Amount;
                    } else {
                        grandTotal -= tax.Amount;
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        voucherInfo.Amount = grandTotal;

        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        if (currentCompany == null) {
            currentCompany = companyInfo;
        }

        lblGrandTotal.setText(Utility.roundOffDecimals(currentCompany.CountryCode, amountDecimals, grandTotal));
    }

    private double adjustItemTotal() {
        int itemCount = itemInfo.size();
        EMobileItem item;
        double itemTotal = 0;

        // Serial numbers follow list position from 1, and a null entry still uses up its number.
        for (int i = 0; i < itemCount; i++) {
            item = itemInfo.get(i);
            if (item != null) {
                item.SerialNo = i + 1;
                itemTotal += item.AmountWithTax;
            }
        }

        // The company can be chosen again only once no items remain.
        if (itemCount <= 0) {
            ddlCompany.setEnabled(true);
        }

        return itemTotal;
    }

    /**
     * Uses the same sign rule as adjustGrandTotal, with TaxNature 1 added and others subtracted.
     */
    private double adjustTaxTotal() {
        double taxTotal = 0;

        int taxCount = taxInfo.size();
        EMobileVoucherTax tax;

        for (int i = 0; i < taxCount; i++) {
            tax = taxInfo.get(i);
            if (tax != null) {
                if (tax.TaxNature == 1) {
                    taxTotal += tax.Amount;
                } else {
                    taxTotal -= tax.Amount;
                }
            }
        }

        return taxTotal;
    }

    private void preserveVoucher(boolean saveSignature) throws Exception {
        preserveHeader();

        // The signature is captured only on a first edit and only when requested. An empty pad
        // stores an empty string. Otherwise it is saved under sign-<MID>.png.
        if (saveSignature && firstTimeEdit) {
            if (svSignature.isEmpty()) {
                voucherInfo.Signature = "";
            } else {
                String fileName = String.format("sign-%s.png", voucherInfo.MID);
                voucherInfo.Signature = svSignature.getSignature(fileName);
            }
        }

        // The voucher holds the same list objects that the screen edits.
        voucherInfo.Items = itemInfo;
        voucherInfo.Taxes = taxInfo;
    }

    private void initializeVoucher() throws Exception {
        // Long.parseLong throws when the MID extra is missing or not numeric. Boolean.parseBoolean
        // yields false for a missing FTE, so the voucher then opens as a later edit.
        long id = Long.parseLong(getIntent().getStringExtra("MID"));
        firstTimeEdit = Boolean.parseBoolean(getIntent().getStringExtra("FTE"));

        voucherInfo = bal.getVoucher(cache.getUserId(), id, true);
        // An unknown MID gives an empty voucher, and missing item or tax lists become empty lists.
        // This lets the later code rely on non-null lists.
        if (voucherInfo == null) {
            voucherInfo = new EMobileSaleQuotationVoucher();
        }

        itemInfo = voucherInfo.Items;
        if (itemInfo == null) {
            itemInfo = new ArrayList<>();
        }

        taxInfo = voucherInfo.Taxes;
        if (taxInfo == null) {
            taxInfo = new ArrayList<>();
        }

        companyInfo = getCompany(voucherInfo.CompanyID);

        // These lists are populated only after itemInfo and taxInfo are guaranteed non-null.
        populateItemList();
        populateTaxList();

        // After the first edit the stored signature is shown read-only and cannot be cleared or
        // waived.
        if (!firstTimeEdit) {
            chkIgnoreSignature.setVisibility(View.GONE);
            lblClearSignature.setVisibility(View.GONE);

            svSignature.setSignature(voucherInfo.Signature);
            svSignature.setEnabled(false);
        }

        // A voucher with Status 2 has its header and signature tabs disabled.
        if (voucherInfo.Status == 2) {
            enableDisableView(findViewById(R.id.header_tab), false);
            enableDisableView(findViewById(R.id.signature_tab), false);
        }

        // lock the voucher while it is being edited...
        bal.setLock(id, (byte) 1);
    }

    /**
     * The checks run in order and stop at the first failure with a message. A Code or SID of 0
     * counts as nothing selected.
     */
    private boolean validateVoucher(boolean validateSignature) {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        }

        if (((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID == 0) {
            showMessageBox("Company is required.");
            return false;
        }

        if (ddlSeries.getSelectedItem() == null) {
            showMessageBox("Series is required.");
            return false;
        }

        if (((EMobileMasterFull) ddlSeries.getSelectedItem()).Code == 0) {
            showMessageBox("Series is required.");
            return false;
        }

        if (dtpDate.getText().toString().trim().isEmpty()) {
            showMessageBox("Date is required.");
            return false;
        }

        if (!dtpDate.validateDate()) {
            showMessageBox("Date is not valid.");
            return false;
        }

        if (ddlParty.getSelectedItem() == null) {
            showMessageBox("Party is required.");
            return false;
        }

        if (((EMobileMasterFull) ddlParty.getSelectedItem()).Code == 0) {
            showMessageBox("Party is required.");
            return false;
        }
        EMobileCompanyFull voucherCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        // Sales type is required only for companies with TaxApplicable. Godown is required only
        // for MultiGodown companies.
        if(voucherCompany.TaxApplicable){
            if (ddlSaleType.getSelectedItem() == null) {
                showMessageBox("Sales Type is required.");
                return false;
            }

            if (((EMobileMasterFull) ddlSaleType.getSelectedItem()).Code == 0) {
                showMessageBox("Sales Type is required.");
                return false;
            }
        }

        if (voucherCompany.MultiGodown) {
            if (ddlGodown.getSelectedItem() == null) {
                showMessageBox("Godown is required.");
                return false;
            }

            if (((EMobileMasterFull) ddlGodown.getSelectedItem()).Code == 0) {
                showMessageBox("Godown is required.");
                return false;
            }
        }

        if (itemInfo == null || itemInfo.size() <= 0) {
            showMessageBox("Items are required.");
            return false;
        }

        // The signature is enforced only on a first edit for users with the enforce permission,
        // and ticking the ignore box waives it.
        if (validateSignature && firstTimeEdit) {
            if (userPermissions.hasEnforceSignatureEntryPermission(cache.getUserId())) {
                if (svSignature.isEmpty() && !chkIgnoreSignature.isChecked()) {
                    showMessageBox("Signature is required.");
                    return false;
                }
            }
        }

        return true;
    }

    private void saveVoucher() throws Exception {
        if (!validateVoucher(true)) {
            return;
        }

        preserveVoucher(true);
        bal.saveVoucher(cache.getUserId(), voucherInfo);
        // Later edits never touch the signature, so only a first edit marks the signature as
        // saved.
        if (firstTimeEdit) {
            signLocChangesSaved = true;
        }

        showMessageToast("Sale Quotation saved successfully.");
    }

    private boolean saveVoucherInterim(boolean saveSignature) throws Exception {
        // No validation or save happens for Status 2, and true is returned, so share and sync
        // still go ahead.
        if (voucherInfo.Status == 2) {
            // vouchers in this status are not saved again...
            return true;
        }

        // Share passes false here, so the signature is neither enforced nor captured on that path.
        if (!validateVoucher(saveSignature)) {
            return false;
        }

        showMessageToast("Saving voucher changes...");

        preserveVoucher(saveSignature);
        bal.saveVoucher(cache.getUserId(), voucherInfo);
        // signLocChangesSaved is set only when the signature was actually saved on a first edit.
        if (firstTimeEdit && saveSignature) {
            signLocChangesSaved = true;
        }

        return true;
    }

    private void optionMenuClick(int itemId) {
        try {
            switch (itemId) {
                case R.id.delete:
                    deleteVoucher();
                    break;
                case R.id.print:
                    printSaleQuotation();
                    break;
                case R.id.sms:
                    optionShare(itemId);
                    break;
                case R.id.sync:
                    syncVoucher();
                    break;
                case R.id.whatsapp:
                    optionShare(itemId);
                    break;
                case R.id.whatsappb:
                    optionShare(itemId);
                    break;
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void optionShare(final int itemId) throws Exception {
        if (!saveVoucherInterim(false)) {
            return;
        }

        // The message is built 1.5 seconds after the save, on the thread that created this
        // Handler. A party without PS1 gets an empty phone number.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
                    String sPhoneNumber = "";
                    if (party.PS1 != null) {
                        sPhoneNumber = party.PS1;
                    }

                    String sWhatsAppMessage = bal.createMessage(cache.getUserId(), voucherInfo);

                    switch (itemId) {
                        case R.id.email:
                            sendMessage(sPhoneNumber, sWhatsAppMessage);
                            break;
                        case R.id.whatsapp:
                            sendWhatsApp(sPhoneNumber, sWhatsAppMessage);
                            break;
                        case R.id.whatsappb:
                            sendWhatsAppB(sPhoneNumber, sWhatsAppMessage);
                            break;
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        }, 1500);
    }

    private void deleteVoucher() {
        showConfirmBox(String.format("Are you sure to delete the Sale Quotation \"MID-%s\"?", voucherInfo.MID), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    bal.deleteVoucher(cache.getUserId(), voucherInfo.MID, voucherInfo.CompanyID);
                    showMessageToast(String.format("Sale Quotation \"MID-%s\" deleted successfully.", voucherInfo.MID));
                    // The screen closes only after the delete succeeds. A failure keeps it open
                    // and shows the error.
                    close();
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    private void syncVoucher() throws Exception {
        if (!saveVoucherInterim(true)) {
            return;
        }

        /* Note:
         * ---------------------------------------------------------------------------------------
         * Interim voucher save is made synchronous and
         * server call wrt this voucher is made asynchronous...
         * ---------------------------------------------------------------------------------------
         */

        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        try {
                            new HttpAsyncTask(EditSaleQuotationVoucherActivity.this).execute(null, null, null);
                        } catch (Exception e) {
                            LogHelper.writeLog(e);
                            showMessageBox(e.getMessage());
                        }
                    }
                },
                1500);
    }

    private boolean sendDataToServer(String url, SyncSaleQuotationVoucherRequest request) throws Exception {
        boolean isSuccess = true;
        HttpResult httpResult;
        SyncSaleQuotationVoucherResponse response;

        final String authToken = buildAuthToken(request.SaleQuotationVoucher);
        String data = serializeData(request);
        int timeOut = Configuration.getTimeOut(EditSaleQuotationVoucherActivity.this, url);
        httpResult = ServiceHelper.doHttpPost(EditSaleQuotationVoucherActivity.this, timeOut, new String[]{url, authToken, data});

        // A Status of -1 means the request itself failed. The voucher is then marked with Status 1
        // and the transport message, stored locally, and false is returned.
        if (httpResult.Status != -1) {

            try {
                response = deserializeData(httpResult.Message, SyncSaleQuotationVoucherResponse.class);
            } catch (Exception e) {
                // This local voucherInfo hides the field, so the open voucher is not replaced.
                EMobileSaleQuotationVoucher voucherInfo = new EMobileSaleQuotationVoucher();
                voucherInfo.Status = 1;
                voucherInfo.Error = httpResult.Message;
                voucherInfo.MID = request.SaleQuotationVoucher.MID;

                response = new SyncSaleQuotationVoucherResponse();
                response.SaleQuotationVoucher = voucherInfo;
            }
        } else {
            EMobileSaleQuotationVoucher voucherInfo = new EMobileSaleQuotationVoucher();
            voucherInfo.Status = 1;
            voucherInfo.Error = httpResult.Message;
            voucherInfo.MID = request.SaleQuotationVoucher.MID;
            updateVoucher(voucherInfo);
            if (voucherInfo.Status == 1) {
                isSuccess = false;
            }
            return isSuccess;
        }

        updateVoucher(response.SaleQuotationVoucher);

        // The number assigned on the server becomes the voucher's SID.
        voucherInfo.SID = response.SaleQuotationVoucher.Number.trim();

        // Only a Status of 1 in the response counts as failure.
        if (response.SaleQuotationVoucher.Status == 1) {
            isSuccess = false;
        }

        return isSuccess;
    }

    private void updateVoucher(EMobileSaleQuotationVoucher voucherInfo) throws Exception {
        SyncData syncData = null;

        // SyncData is destroyed even when the update throws. The null check covers a constructor
        // that throws.
        try {
            syncData = new SyncData(EditSaleQuotationVoucherActivity.this);
            syncData.updateVoucher(voucherInfo);
        } finally {
            if (syncData != null) {
                syncData.destroy();
            }
        }
    }

    /**
     * Recomputes every sundry Amount in list order from the current items. The local bal hides the
     * voucher field of the same name.
     */
    private void updateSundries() {
        MobileMasterFull bal = new MobileMasterFull(EditSaleQuotationVoucherActivity.this);

        String sItemTotal = itemTotal.getText().toString();
        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // The item total is parsed back from the on-screen label, so that label must be refreshed
        // before this runs.
        double iAmount = Utility.parseDouble(sItemTotal), dTotal;

        EMobileMasterFull master;
        EMobileItem item;
        EMobileVoucherTax tax;

        for (int i = 0; i <= taxInfo.size() - 1; i++) {
            dTotal = 0;
            tax = taxInfo.get(i);
            master = bal.getMaster(cache.getUserId(), currentCompany.SID, tax.Code);
            // A sundry whose master is not found for the selected company keeps its previous
            // Amount.
            if (master == null) {
                continue;
            }

            // D1 set to zero means the full base is used. Any other D1 means only D1 percent of
            // the base is used, so quantity 2 at price 50 with D1 = 10 contributes 10.
            if (master.I2 == 1) {
                switch (master.I3) {
                    case 0: // on item price x quantity
                        for (int j = 0; j <= itemInfo.size() - 1; j++) {
                            item = itemInfo.get(j);
                            if (master.D1 == 0) {
                                dTotal += item.Price * item.Quantity;
                            } else {
                                dTotal += ((item.Quantity * item.Price) / 100) * master.D1;
                            }
                        }
                        break;
                    case 1: // on item MRP x quantity
                        for (int j = 0; j <= itemInfo.size() - 1; j++) {
                            item = itemInfo.get(j);
                            if (master.D1 == 0) {
                                dTotal += item.MRPPrice * item.Quantity;
                            } else {
                                dTotal += ((item.Quantity * item.MRPPrice) / 100) * master.D1;
                            }
                        }
                        break;
                    case 2: // on item total
                        if (master.D1 == 0) {
                            dTotal = iAmount;
                        } else {
                            dTotal = iAmount / 100 * master.D1;
                        }
                        break;
                    // This base uses the Amount of the sundry just before it, which this same loop
                    // has already recalculated. Reordering taxInfo therefore changes results, and
                    // the first sundry always gets 0 here.
                    case 4: // on previous sundry
                        if (taxInfo.size() > 0) {
                            if (i > 0) {
                                EMobileVoucherTax prevSundry = taxInfo.get(i - 1);
                                if (master.D1 == 0) {
                                    dTotal = prevSundry.Amount;
                                } else {
                                    dTotal = prevSundry.Amount / 100 * master.D1;
                                }
                            } else {
                                dTotal = 0;
                            }
                        }
                        break;
                    case 6: // on taxable amount
                        dTotal = getTaxableAmount();
                        if (master.D1 != 0) {
                            dTotal = dTotal / 100 * master.D1;
                        }
                        break;
                    case 8: // on item total
                        if (master.D1 == 0) {
                            dTotal = iAmount;
                        } else {
                            dTotal = iAmount / 100 * master.D1;
                        }
                        break;
                }
                // For I2 == 1 the base is treated as a percentage amount: the sundry is Rate
                // percent of it. For example, I3 = 2 with item total 1000, D1 = 50 and Rate 18
                // gives a base of 500 and an amount of 90. An I3 value not listed below leaves the
                // base at 0, so the amount becomes 0.
                tax.Amount = dTotal / 100 * tax.Rate;
            } else if (master.I2 == 2) {
                dTotal = 0;
                for (int j = 0; j <= itemInfo.size() - 1; j++) {
                    item = itemInfo.get(j);
                    dTotal += item.Quantity;
                }
                // I2 == 2 charges Rate per unit of main quantity. For example, quantities 3 and 2
                // at Rate 10 give 50.
                tax.Amount = dTotal * tax.Rate;
            } else if (master.I2 == 3) {
                dTotal = 0;
                for (int j = 0; j <= itemInfo.size() - 1; j++) {
                    item = itemInfo.get(j);
                    dTotal += item.AltQuantity;
                }
                // I2 == 3 charges the same way on the alternate quantity.
                tax.Amount = dTotal * tax.Rate;
            }
        }
    }

    public void adapterItemMenuClick(int itemId, int position) {
        try {
            switch (itemId) {
                case R.id.delete:
                    // Items of a voucher with Status 2 cannot be deleted. The edit action is still
                    // allowed.
                    if (voucherInfo.Status != 2) {
                        deleteItem(position);
                        // Order matters: deleteItem refreshes the item total label that
                        // updateSundries reads, and the tax list is repopulated only after the
                        // amounts change.
                        updateSundries();
                        populateTaxList();

                        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        if (currentCompany == null) {
                            currentCompany = companyInfo;
                        }

                        taxTotal.setText(Utility.roundOffDecimals(currentCompany.CountryCode, amountDecimals, adjustTaxTotal()));
                    }
                    break;
                case R.id.edit:
                    editItem(position);
                    break;
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void editItem(int position) throws Exception {
        EMobileItem item = adapter.getItem(position);

        openItemPopup();

        // Listeners are detached so the programmatic setText calls below do not trigger price or
        // amount recalculation. They are reattached once every field holds the stored values.
        txtQuantity.removeTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
        txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
        txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
        txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

        ddlItemGroup.setEnabled(false);
        ddlItem.setSelectedItem("Code", item.Code);
        // The item cannot be changed while editing. The tag carries the row being edited.
        ddlItem.setTag(item);
        ddlItem.setEnabled(false);

        // UnitType 1 shows the alternate unit, 0 the main unit, and any other value the package
        // unit. The list price field is the same in every case.
        if (item.UnitType == 1) {
            ddlUnit.setSelectedItem("Code", item.AltUnit);
            txtQuantity.setText(String.valueOf(item.AltQuantity));
            txtPrice.setText(String.valueOf(item.ListPrice));
            txtEffectivePrice.setText(String.valueOf(item.AltPrice));
        } else if (item.UnitType == 0) {
            ddlUnit.setSelectedItem("Code", item.Unit);
            txtQuantity.setText(String.valueOf(item.Quantity));
            txtPrice.setText(String.valueOf(item.ListPrice));
            txtEffectivePrice.setText(String.valueOf(item.Price));
        } else {
            ddlUnit.setSelectedItem("Code", item.PkgUnit);
            txtQuantity.setText(String.valueOf(item.PkgQuantity));
            txtPrice.setText(String.valueOf(item.ListPrice));
            txtEffectivePrice.setText(String.valueOf(item.PkgPrice));
        }

        txtAmount.setText(String.valueOf(item.Amount));
        txtDescription1.setText(item.Description1);
        txtDiscountValue.setText(String.valueOf(item.DiscountValue));
        txtDiscountAmount.setText(String.valueOf(item.DiscountAmount));
        lblParameter.setTag(item.Parameters);
        txtAmountWithTax.setText(String.valueOf(item.AmountWithTax));
        lblTaxDetail.setTag(item.Tax);

        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);
        txtAmount.addTextChangedListener(txtAmountTextChangedListener);
    }

    private void deleteItem(int position) {
        // Removing the row is followed by recomputing the total, which also renumbers SerialNo.
        adapter.remove(position);
        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (currentCompany == null) {
            currentCompany = companyInfo;
        }
        itemTotal.setText(Utility.roundOffDecimals(currentCompany.CountryCode, amountDecimals, adjustItemTotal()));
        adjustItemSerialNumberAndTotal();
    }
}
