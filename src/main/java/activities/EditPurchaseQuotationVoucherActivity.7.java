package activities;
import adapters.PurchaseQuotationItemAdapter;

import aloof.peddle.R;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import business.Configuration;
import business.MobileMasterFull;
import business.MobilePurchaseQuotationVoucher;
import business.SyncData;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.SignatureView;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileMasterFull;
import entities.EMobilePurchaseQuotationVoucher;
import entities.EMobileVoucherTax;
import java.util.List;

import requests.SyncPurchaseQuotationVoucherRequest;

import responses.SyncPurchaseQuotationVoucherResponse;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.Utility;

/**
 * Edit screen for a purchase quotation voucher. Item, tax and header changes are held in
 * voucherInfo, itemInfo and taxInfo, and are written through bal when saved, shared or synced.
 */
public class EditPurchaseQuotationVoucherActivity extends ActivityBase
    implements TabHost.OnTabChangeListener {

    private boolean validateVoucher(boolean isSave) {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        }
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // An entry whose SID is 0 counts as no company, the same as no selection.
        if (company.SID == 0) {
            showMessageBox("Company is required.");
            return false;
        }
        if (ddlSeries.getSelectedItem() == null) {
            showMessageBox("Series is required.");
            return false;
        }
        EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();
        // A Code of 0 counts as no selection here. Party, purchase type and godown follow the same
        // rule.
        if (series.Code == 0) {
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
        EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
        if (party.Code == 0) {
            showMessageBox("Party is required.");
            return false;
        }
        company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // Purchase type is required only when the company has TaxApplicable set. Godown is
        // required only when it has MultiGodown set.
        if (company.TaxApplicable) {
            if (ddlPurchaseType.getSelectedItem() == null) {
                showMessageBox("Purchase Type is required.");
                return false;
            }
            EMobileMasterFull purchaseType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
            if (purchaseType.Code == 0) {
                showMessageBox("Purchase Type is required.");
                return false;
            }
        }
        if (company.MultiGodown) {
            if (ddlGodown.getSelectedItem() == null) {
                showMessageBox("Godown is required.");
                return false;
            }
            EMobileMasterFull gdn = (EMobileMasterFull) ddlGodown.getSelectedItem();
            if (gdn.Code == 0) {
                showMessageBox("Godown is required.");
                return false;
            }
        }
        if (itemInfo == null || itemInfo.size() <= 0) {
            showMessageBox("Items are required.");
            return false;
        }
        // The signature rule applies only when saving. Sharing calls this with false, so a missing
        // signature does not block a share.
        if (isSave) {
            if (firstTimeEdit && userPermissions.hasEnforceSignatureEntryPermission(cache.getUserId())
                    && svSignature.isEmpty() && !chkIgnoreSignature.isChecked()) {
                showMessageBox("Signature is required.");
                return false;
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
        // The flag is set only on a first-time edit. Later saves leave it as it was.
        if (firstTimeEdit)
            signLocChangesSaved = true;
        showMessageToast("Purchase Quotation saved successfully.");
    }

    private boolean saveVoucherInterim(boolean isSave) throws Exception {
        // A voucher with Status 2 is not validated or saved again. Share and sync then go ahead
        // with it unchanged.
        if (voucherInfo.Status == 2) {
            return true;
        }
        if (!validateVoucher(isSave)) {
            return false;
        }
        showMessageToast("Saving voucher changes...");
        preserveVoucher(isSave);
        bal.saveVoucher(cache.getUserId(), voucherInfo);
        if (firstTimeEdit && isSave)
            signLocChangesSaved = true;
        return true;
    }

    private void optionMenuClick(int id) {
        switch (id) {
            case R.id.delete:
                try {
                    deleteVoucher();
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
            case R.id.print:
                try {
                    printPurchaseQuotation();
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
            case R.id.sms:
                try {
                    optionShare(id);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
            case R.id.sync:
                try {
                    syncVoucher();
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
            case R.id.whatsapp:
                try {
                    optionShare(id);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
            case R.id.whatsappb:
                try {
                    optionShare(id);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
        }
    }

    private void optionShare(final int id) throws Exception {
        if (!saveVoucherInterim(false)) {
            return;
        }
        // Handler() is bound to the calling thread's looper, so the message is built and sent 1.5
        // s after the interim save, on that thread. Exceptions thrown there do not reach
        // optionMenuClick's catch, so the runnable catches its own.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
                    // A party with no PS1 is sent an empty recipient.
                    String to = party.PS1 == null ? "" : party.PS1;
                    String msg = bal.createMessage(cache.getUserId(), voucherInfo);
                    switch (id) {
                        case R.id.email:
                        case R.id.sms:
                            sendMessage(to, msg);
                            break;
                        case R.id.whatsapp:
                            sendWhatsApp(to, msg);
                            break;
                        case R.id.whatsappb:
                            sendWhatsAppB(to, msg);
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
        // The voucher is deleted and the screen closed only when the positive button is pressed.
        // The other button just cancels the dialog.
        showConfirmBox(String.format("Are you sure to delete the Purchase Quotation \"MID-%s\"?", voucherInfo.MID),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            bal.deleteVoucher(cache.getUserId(), voucherInfo.MID, voucherInfo.CompanyID);
                            showMessageToast(String.format("Purchase Quotation \"MID-%s\" deleted successfully.", voucherInfo.MID));
                            close();
                        } catch (Exception e) {
                            LogHelper.writeLog(e);
                            showMessageBox(e.getMessage());
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
    }

    private void syncVoucher() throws Exception {
        // Syncing saves with isSave true, so the signature rule must pass before anything is sent.
        if (!saveVoucherInterim(true)) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    new HttpAsyncTask(EditPurchaseQuotationVoucherActivity.this).execute(null, null, null);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        }, 1500);
    }

    private boolean sendDataToServer(String endPoint, SyncPurchaseQuotationVoucherRequest data) throws Exception {
        boolean success = true;

        // The auth header is built from the voucher being sent, not from voucherInfo.
        String authHeader = buildAuthToken(data.PurchaseQuotationVoucher);
        String parameters = serializeData(data);

        HttpResult result = ServiceHelper.doHttpPost(
                this,
                Configuration.getTimeOut(this, endPoint),
                new String[]{endPoint, authHeader, parameters});
        // A Status of -1 gets no response body to parse. The message is stored as the voucher's
        // sync error (Status 1) under the same MID, and the call returns false.
        if (result.Status == -1) {
            EMobilePurchaseQuotationVoucher voucher = new EMobilePurchaseQuotationVoucher();
            voucher.Status = 1;
            voucher.Error = result.Message;
            voucher.MID = data.PurchaseQuotationVoucher.MID;
            updateVoucher(voucher);
            if (voucher.Status == 1)
                success = false;
            return success;
        } else {
            SyncPurchaseQuotationVoucherResponse rVoucher = null;
            try {
                rVoucher = deserializeData(result.Message, SyncPurchaseQuotationVoucherResponse.class);
            } catch (Exception e) {
                // Unreadable response: record it as a sync error on the voucher
                EMobilePurchaseQuotationVoucher voucher = new EMobilePurchaseQuotationVoucher();
                voucher.Status = 1;
                voucher.Error = result.Message;
                voucher.MID = data.PurchaseQuotationVoucher.MID;
                rVoucher = new SyncPurchaseQuotationVoucherResponse();
                rVoucher.PurchaseQuotationVoucher = voucher;
            }
            updateVoucher(rVoucher.PurchaseQuotationVoucher);
            // The number returned for the voucher becomes voucherInfo.SID, with its spaces
            // trimmed.
            voucherInfo.SID = rVoucher.PurchaseQuotationVoucher.Number.trim();
            if (rVoucher.PurchaseQuotationVoucher.Status == 1)
                success = false;
            return success;
        }
    }

    private void updateVoucher(EMobilePurchaseQuotationVoucher voucher) throws Exception {
        SyncData data = null;
        try {
            data = new SyncData(this);
            data.updateVoucher(voucher);
        } finally {
            if (data != null)
                data.destroy();
        }
    }

    // Recalculates the amount of each voucher sundry from the current items and totals.
    private void updateSundries() {
        MobileMasterFull master = new MobileMasterFull(this);
        String stxRate = itemTotal.getText().toString();
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        double valueBT = Utility.parseDouble(stxRate);
        double adValueBT = 0.0;
        // A tax whose master is not found for this company keeps its old Amount.
        for (int i = 0; i <= taxInfo.size() - 1; i++) {
            EMobileVoucherTax tax = taxInfo.get(i);
            EMobileMasterFull tMaster = master.getMaster(cache.getUserId(), company.SID, tax.Code);
            if (tMaster == null) {
                continue;
            }
            // When tMaster.D1 is non-zero the base is scaled by it as a percentage. For example,
            // quantity 2 at price 50 with D1 = 40 adds 2 * 50 / 100 * 40 = 40.
            if (tMaster.I2 == 1) {
                switch (tMaster.I3) {
                    case 0:
                        for (EMobileItem item : itemInfo) {
                            if (tMaster.D1 == 0.0)
                                adValueBT += item.Price * item.Quantity;
                            else
                                adValueBT += item.Quantity * item.Price / 100.0 * tMaster.D1;
                        }
                        break;
                    case 1:
                        for (EMobileItem item : itemInfo) {
                            if (tMaster.D1 == 0.0)
                                adValueBT += item.MRPPrice * item.Quantity;
                            else
                                adValueBT += item.Quantity * item.MRPPrice / 100.0 * tMaster.D1;
                        }
                        break;
                    case 2:
                        if (tMaster.D1 != 0.0)
                            adValueBT = valueBT / 100.0 * tMaster.D1;
                        else
                            adValueBT = valueBT;
                        break;
                    case 4:
                        // The first tax in the list has no previous tax, so its base is 0.
                        if (taxInfo.size() > 0) {
                            if (i > 0) {
                                EMobileVoucherTax rTax = taxInfo.get(i - 1);
                                if (tMaster.D1 == 0.0)
                                    adValueBT = rTax.Amount;
                                else
                                    adValueBT = rTax.Amount / 100.0 * tMaster.D1;
                            } else {
                                adValueBT = 0.0;
                            }
                        }
                        break;
                    case 6:
                        adValueBT = getTaxableAmount();
                        if (tMaster.D1 != 0.0) {
                            adValueBT = adValueBT / 100.0 * tMaster.D1;
                        }
                        break;
                    case 8:
                        if (tMaster.D1 != 0.0)
                            adValueBT = valueBT / 100.0 * tMaster.D1;
                        else
                            adValueBT = valueBT;
                        break;
                }
                // The tax is a percentage of the base. A base of 200 at Rate 5 gives 10.
                tax.Amount = adValueBT / 100.0 * tax.Rate;
            } else if (tMaster.I2 == 2) {
                double totQuantity = 0;
                for (EMobileItem item : itemInfo) {
                    totQuantity += item.Quantity;
                }
                tax.Amount = totQuantity * tax.Rate;
            } else if (tMaster.I2 == 3) {
                double totAltQuantity = 0;
                for (EMobileItem item : itemInfo) {
                    totAltQuantity += item.AltQuantity;
                }
                tax.Amount = totAltQuantity * tax.Rate;
            }
        }
    }

    public void adapterItemMenuClick(int id, int index) {
        switch (id) {
            case R.id.delete:
                try {
                    // Items of a voucher with Status 2 cannot be deleted.
                    if (voucherInfo.Status != 2) {
                        // deleteItem must run first because it rewrites itemTotal. updateSundries
                        // then reads that text, and the tax list and tax total are refreshed from
                        // the new sundry amounts.
                        deleteItem(index);
                        updateSundries();
                        populateTaxList();
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        // If no company is selected in the drop-down, companyInfo is used to round
                        // the total.
                        if (company == null)
                            company = companyInfo;
                        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
            case R.id.edit:
                try {
                    editItem(index);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
        }
    }

    private void editItem(int index) throws Exception {
        EMobileItem item = adapter.getItem(index);
        openItemPopup();
        // The change listeners are detached while the fields are filled in, so the setText calls
        // below do not trigger recalculation that would overwrite the stored values. They are
        // attached again at the end.
        txtQuantity.removeTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
        txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
        txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
        txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
        // The item and its group are locked, so an edit can change quantities and prices but not
        // which item the line holds.
        ddlItemGroup.setEnabled(false);
        ddlItem.setSelectedItem("Code", item.Code);
        // The tag holds the line being edited.
        ddlItem.setTag(item);
        ddlItem.setEnabled(false);
        // UnitType 1 shows the alternate unit, quantity and price, and 0 shows the base ones. Any
        // other value shows the package ones. The price field always shows ListPrice.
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

    private void deleteItem(int index) {
        adapter.remove(index);
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (company == null)
            company = companyInfo;
        // The total is rounded using the company's CountryCode and amountDecimals.
        itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));
        // Serial numbers are renumbered after the removal so they stay continuous.
        adjustItemSerialNumberAndTotal();
    }

    EMobilePurchaseQuotationVoucher voucherInfo;
    EMobileCompanyFull companyInfo;
    MobilePurchaseQuotationVoucher bal;
    List<EMobileItem> itemInfo;
    List<EMobileVoucherTax> taxInfo;
    PurchaseQuotationItemAdapter adapter;
    boolean firstTimeEdit;
    boolean signLocChangesSaved;
    int amountDecimals;
    DateTimePickerEx dtpDate;
    DropDownListEx ddlCompany;
    DropDownListEx ddlSeries;
    DropDownListEx ddlParty;
    DropDownListEx ddlPurchaseType;
    DropDownListEx ddlGodown;
    EditText txtDescription1;
    TextView taxTotal;
    TextView itemTotal;
    DropDownListEx ddlItemGroup;
    DropDownListEx ddlItem;
    DropDownListEx ddlUnit;
    EditText txtQuantity;
    TextView txtEffectivePrice;
    EditText txtAmount;
    EditText txtDiscountValue;
    EditText txtDiscountAmount;
    EditText txtPrice;
    TextView lblTaxDetail;
    EditText txtAmountWithTax;
    TextView lblParameter;
    SignatureView svSignature;
    CheckBox chkIgnoreSignature;
}
