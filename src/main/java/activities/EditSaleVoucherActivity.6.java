package activities;

import aloof.peddle.R;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextView;

import business.Configuration;
import business.MobileMasterFull;
import business.MobileSaleVoucher;
import business.SyncData;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.SignatureView;
import entities.EMobileAccount;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileMasterFull;
import entities.EMobileSalesVoucher;
import entities.EMobileVoucherTax;
import java.util.ArrayList;
import java.util.List;

import requests.SyncSaleVoucherRequest;

import responses.SyncSaleVoucherResponse;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.Utility;

public class EditSaleVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
    EMobileSalesVoucher voucherInfo;
    List<EMobileItem> itemInfo;
    List<EMobileAccount> accInfo;
    List<EMobileVoucherTax> taxInfo;
    EMobileCompanyFull companyInfo;

    MobileSaleVoucher bal;

    boolean firstTimeEdit;
    boolean signLocChangesSaved;

    int amountDecimals;

    TextView itemTotal;
    TextView lblGrandTotal;

    //header controls
    DropDownListEx ddlCompany;
    DropDownListEx ddlSeries;
    DropDownListEx ddlParty;
    DropDownListEx ddlSaleType;
    DropDownListEx ddlGodown;

    DateTimePickerEx dtpDate;

    //signature controls
    CheckBox chkIgnoreSignature;
    TextView lblClearSignature;
    SignatureView svSignature;

    private void adjustGrandTotal() {
        String itemTotalStr = itemTotal.getText().toString();
        lblGrandTotal.getText().toString();

        double itemTtl = Utility.parseDouble(itemTotalStr);

        int taxCount = taxInfo.size();
        for (int i = 0; i < taxCount; i++) {
            EMobileVoucherTax vd = taxInfo.get(i);
            if (vd == null) continue;

            try {
                // Nature 1 adds to the item total and any other nature subtracts. For example,
                // items 1000, a nature-1 tax of 50 and a nature-2 tax of 20 give 1030.
                if (vd.TaxNature == 1) {
                    itemTtl += vd.Amount;
                } else {
                    itemTtl -= vd.Amount;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The net total is stored on the voucher before rounding. Only the label shows the rounded
        // value.
        voucherInfo.Amount = itemTtl;

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // Falls back to the voucher's loaded company when nothing is selected.
        if (company == null) company = companyInfo;

        String netTax = Utility.roundOffDecimals(company.CountryCode, amountDecimals, itemTtl);
        lblGrandTotal.setText(netTax);
    }

    private double adjustItemTotal() {
        double amount = 0;
        int itemCount = itemInfo.size();
        for (int i = 0; i < itemCount; i++) {
            EMobileItem vd = itemInfo.get(i);
            if (vd == null) continue;

            // Serial numbers follow list position. A null entry keeps its slot, so numbering can
            // skip.
            vd.SerialNo = i + 1;

            amount += vd.AmountWithTax;
        }

        // The company can be changed again once no items remain.
        if (itemCount <= 0) {
            ddlCompany.setEnabled(true);
        }

        return amount;
    }

    /**
     * Same sign rule as the grand total, returning only the net of the tax rows.
     */
    private double adjustTaxTotal() {
        double amount = 0;
        int taxCount = taxInfo.size();
        for (int i = 0; i < taxCount; i++) {
            EMobileVoucherTax vd = taxInfo.get(i);
            if (vd == null) continue;

            if (vd.TaxNature == 1) {
                amount += vd.Amount;
            } else {
                amount -= vd.Amount;
            }
        }

        return amount;
    }

    private void AddAccountsInfo() {
        // The list is rebuilt on every call, so repeated interim saves never stack duplicate
        // account rows. Index 0 is always the party row and index 1 the sale row; the GST and tax
        // steps below update them with get(0) and get(1), so nothing may be inserted ahead of
        // them.
        accInfo = new ArrayList<EMobileAccount>();

        MobileMasterFull balMaster = new MobileMasterFull(this);
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        EMobileMasterFull saleType = null;
        if (company.TaxApplicable) {
            saleType = (EMobileMasterFull) ddlSaleType.getSelectedItem();
        }

        //auto add the accounts...
        EMobileAccount accDebit = new EMobileAccount();
        accDebit.Code = voucherInfo.PartyCode;
        // SerialNo is 1-based and taken before the add, so it matches the row's position plus one.
        accDebit.SerialNo = accInfo.size() + 1;
        // Without a sale type, or when B3 is off, the party is charged SaleAmount. Otherwise it is
        // charged the full voucher Amount.
        if (saleType == null || !saleType.B3) {
            accDebit.Amount = voucherInfo.SaleAmount;
        } else {
            accDebit.Amount = voucherInfo.Amount;
        }
        accDebit.AmountType = 2;
        accInfo.add(accDebit);

        EMobileAccount accCredit = new EMobileAccount();
        accCredit.Code = company.TaxApplicable ? voucherInfo.SaleAccountCode : 4L;
        accCredit.SerialNo = accInfo.size() + 1;
        accCredit.Amount = voucherInfo.SaleAmount;
        accCredit.AmountType = 1;
        accInfo.add(accCredit);

        //Auto GST Calculation start
        if (company.TaxApplicable && saleType.B3) {
            //items
            if (saleType.I1 == 0) {
                double cgstAmount = 0;
                double sgstAmount = 0;
                double cessAmount = 0;

                for (EMobileItem aii : itemInfo) {
                    cgstAmount += aii.Tax.CgstAmount;
                    sgstAmount += aii.Tax.SgstAmount;
                    cessAmount += aii.Tax.CessAmount;
                }

                if (saleType.B23) {
                    EMobileAccount accSale = accInfo.get(1);

                    accSale.Amount += (cgstAmount + sgstAmount + cessAmount);
                    accInfo.set(1, accSale);
                } else {
                    EMobileAccount accCgstTax = new EMobileAccount();
                    accCgstTax.Code = saleType.CM4;
                    accCgstTax.SerialNo = accInfo.size() + 1;
                    accCgstTax.Amount = cgstAmount;
                    accCgstTax.AmountType = 1;
                    accInfo.add(accCgstTax);

                    EMobileAccount accSgstTax = new EMobileAccount();
                    accSgstTax.Code = saleType.CM7;
                    accSgstTax.SerialNo = accInfo.size() + 1;
                    accSgstTax.Amount = sgstAmount;
                    accSgstTax.AmountType = 1;
                    accInfo.add(accSgstTax);

                    if (cessAmount > 0) {
                        EMobileAccount accCessTax = new EMobileAccount();
                        accCessTax.Code = saleType.CM5;
                        accCessTax.SerialNo = accInfo.size() + 1;
                        accCessTax.Amount = cessAmount;
                        accCessTax.AmountType = 1;
                        accInfo.add(accCessTax);
                    }
                }
            } else {
                double igstAmount = 0;
                double cessAmount = 0;

                for (EMobileItem aii : this.itemInfo) {
                    igstAmount += aii.Tax.IgstAmount;
                    cessAmount += aii.Tax.CessAmount;
                }

                if (saleType.B23) {
                    EMobileAccount accSale = this.accInfo.get(1);

                    accSale.Amount += (igstAmount + cessAmount);
                    accInfo.set(1, accSale);
                } else {
                    EMobileAccount accIgstTax = new EMobileAccount();
                    accIgstTax.Code = saleType.CM4;
                    accIgstTax.SerialNo = accInfo.size() + 1;
                    accIgstTax.Amount = igstAmount;
                    accIgstTax.AmountType = 1;
                    accInfo.add(accIgstTax);

                    if (cessAmount > 0) {
                        EMobileAccount accCessTax = new EMobileAccount();
                        accCessTax.Code = saleType.CM5;
                        accCessTax.SerialNo = accInfo.size() + 1;
                        accCessTax.Amount = cessAmount;
                        accCessTax.AmountType = 1;
                        accInfo.add(accCessTax);
                    }
                }
            }
        }
        //Auto GST Calculation end

        //taxes
        for (EMobileVoucherTax adi : taxInfo) {
            double amount = 0;

            if (adi.TaxNature == 1) {
                amount = adi.Amount;
            } else {
                amount = adi.Amount * -1;
            }

            EMobileMasterFull taxMaster = balMaster.getMaster(voucherInfo.UserID, voucherInfo.CompanyID, adi.Code);
            if (taxMaster.B9) //tax calculation
                continue;

            // The credit side goes into the sale row when B11 is set or CM1 is not positive.
            // Otherwise it becomes its own row under code CM1.
            if (!taxMaster.B11) { //adjust sales amount
                if (taxMaster.CM1 <= 0) {
                    EMobileAccount accSale = accInfo.get(1);

                    accSale.Amount += amount;
                    accInfo.set(1, accSale);
                } else {
                    EMobileAccount accOtherC = new EMobileAccount();
                    accOtherC.Code = taxMaster.CM1;
                    accOtherC.SerialNo = accInfo.size() + 1;
                    accOtherC.Amount = amount;
                    accOtherC.AmountType = 1;
                    accInfo.add(accOtherC);
                }
            } else {
                EMobileAccount accSale = accInfo.get(1);

                accSale.Amount += amount;
                accInfo.set(1, accSale);
            }


            // The party side goes into the party row when B12 is set or CM3 is not positive.
            // Otherwise it becomes its own AmountType 2 row under code CM3.
            if (taxMaster.B12) { //adjust party account
                EMobileAccount accSale = accInfo.get(0);

                accSale.Amount += amount;
                accInfo.set(0, accSale);
            } else {
                if (taxMaster.CM3 <= 0) {
                    EMobileAccount accSale = accInfo.get(0);

                    accSale.Amount += amount;
                    accInfo.set(0, accSale);
                } else {
                    EMobileAccount accOtherP = new EMobileAccount();
                    accOtherP.Code = taxMaster.CM3;
                    accOtherP.SerialNo = accInfo.size() + 1;
                    accOtherP.Amount = amount;
                    accOtherP.AmountType = 2;
                    accInfo.add(accOtherP);
                }
            }
        }
    }

    /**
     * AddAccountsInfo builds its rows from voucherInfo fields, so preserveHeader must run first.
     * The account, item and tax lists are attached last so the saved voucher carries the rows just
     * rebuilt.
     */
    private void preserveVoucher(boolean createSignImage) throws Exception {
        preserveHeader();

        //auto add accounts
        AddAccountsInfo();

        //signature image
        if (createSignImage && firstTimeEdit) {
            if (svSignature.isEmpty()) {
                voucherInfo.Signature = "";
            } else {
                String fileName = String.format("sign-%s.png", voucherInfo.MID);
                voucherInfo.Signature = svSignature.getSignature(fileName);
            }
        }

        voucherInfo.Accounts = accInfo;
        voucherInfo.Items = itemInfo;
        voucherInfo.Taxes = taxInfo;
    }

    private void initializeVoucher() throws Exception {
        // parseLong throws if the "MID" extra is missing or not numeric. parseBoolean yields false
        // for anything other than "true" (any case), including null.
        long mid = Long.parseLong(getIntent().getStringExtra("MID"));
        firstTimeEdit = Boolean.parseBoolean(getIntent().getStringExtra("FTE"));

        //logic to fetch and populate the voucher information in their respective controls/container
        voucherInfo = bal.getVoucher(cache.getUserId(), mid, true);
        // An unknown MID falls back to an empty voucher, and null lists become empty ones, so the
        // later size() and iteration calls never see null.
        if (voucherInfo == null) {
            voucherInfo = new EMobileSalesVoucher();
        }

        itemInfo = voucherInfo.Items;
        accInfo = voucherInfo.Accounts;
        if (accInfo == null) accInfo = new ArrayList<EMobileAccount>();
        if (itemInfo == null) itemInfo = new ArrayList<EMobileItem>();

        taxInfo = voucherInfo.Taxes;
        if (taxInfo == null) taxInfo = new ArrayList<EMobileVoucherTax>();

        companyInfo = this.getCompany(voucherInfo.CompanyID);
        populateItemList();

        populateTaxList();

        // Vouchers that are not first-time edits show the stored signature as read-only, with no
        // ignore or clear controls.
        if (!firstTimeEdit) {
            chkIgnoreSignature.setVisibility(View.GONE);
            lblClearSignature.setVisibility(View.GONE);

            svSignature.setSignature(voucherInfo.Signature);
            svSignature.setEnabled(false);
        }

        // Status 2 vouchers get their header and signature tabs disabled.
        if (voucherInfo.Status == 2) {
            View header = findViewById(R.id.header_tab);
            enableDisableView(header, false);

            View signature = findViewById(R.id.signature_tab);
            enableDisableView(signature, false);
        }

        //lock this voucher
        bal.setLock(mid, (byte) 1);
    }

    private boolean validateVoucher(boolean validateSign) {
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        //validate header
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        }

        // An SID or Code of 0 counts as no selection, the same as null.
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

        // Sales Type is checked only for tax-applicable companies, and Godown only for
        // multi-godown ones.
        if (company.TaxApplicable) {
            if (ddlSaleType.getSelectedItem() == null) {
                showMessageBox("Sales Type is required.");
                return false;
            }

            if (((EMobileMasterFull) ddlSaleType.getSelectedItem()).Code == 0) {
                showMessageBox("Sales Type is required.");
                return false;
            }
        }

        if (company.MultiGodown) {
            if (ddlGodown.getSelectedItem() == null) {
                showMessageBox("Godown is required.");
                return false;
            }

            if (((EMobileMasterFull) ddlGodown.getSelectedItem()).Code == 0) {
                showMessageBox("Godown is required.");
                return false;
            }
        }

        //validate items info
        if (itemInfo == null || itemInfo.size() <= 0) {
            showMessageBox("Items are required.");
            return false;
        }

        //signature
        if (validateSign && firstTimeEdit && userPermissions.hasEnforceSignatureEntryPermission(cache.getUserId())) {
            if (svSignature.isEmpty() && !chkIgnoreSignature.isChecked()) {
                showMessageBox("Signature is required.");
                return false;
            }
        }

        return true;
    }

    private void saveVoucher() throws Exception {
        //validate
        if (!validateVoucher(true)) return;

        preserveVoucher(true);

        bal.saveVoucher(cache.getUserId(), voucherInfo);

        if (firstTimeEdit) signLocChangesSaved = true;

        showMessageToast("Sales saved successfully.");
    }

    private boolean saveVoucherInterim(boolean validateSign) throws Exception {
        // Status 2 vouchers are neither validated nor saved here, yet the result is true so share
        // and sync still go ahead.
        if (voucherInfo.Status == 2) return true;

        //validate
        if (!validateVoucher(validateSign)) return false;

        showMessageToast("Saving voucher changes...");

        preserveVoucher(validateSign);

        bal.saveVoucher(cache.getUserId(), voucherInfo);
        // The flag is set only when the signature was validated and written. A share-only save
        // leaves it unchanged.
        if (firstTimeEdit && validateSign) signLocChangesSaved = true;

        return true;
    }

    private void optionMenuClick(int menuId) {
        try {
            switch (menuId) {
                case R.id.sync:
                    syncVoucher();
                    break;
                case R.id.delete:
                    deleteVoucher();
                    break;
                case R.id.print:
                    printSaleVoucher();
                    break;
                case R.id.sms:
                case R.id.whatsapp:
                case R.id.whatsappb:
                    optionShare(menuId);
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void optionShare(final int menuId) throws Exception {
        if (!saveVoucherInterim(false)) return;

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
                    String to = party.PS1 == null ? "" : party.PS1;

                    String message = bal.createMessage(cache.getUserId(), voucherInfo);

                    switch (menuId) {
                        case R.id.email:
                            sendMessage(to, message);
                            break;
                        case R.id.whatsapp:
                            sendWhatsApp(to, message);
                            break;
                        case R.id.whatsappb:
                            sendWhatsAppB(to, message);
                            break;
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }, 1500);
    }

    private void deleteVoucher() {
        String message = String.format("Are you sure to delete the Sales Voucher \"MID-%s\"?", voucherInfo.MID);
        showConfirmBox(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    bal.deleteVoucher(cache.getUserId(), voucherInfo.MID, voucherInfo.CompanyID);

                    String doneMessage = String.format("Sales Voucher\"MID-%s\" deleted successfully.", voucherInfo.MID);
                    showMessageToast(doneMessage);

                    // The screen closes only after the delete succeeds. On failure it stays open
                    // with the error shown.
                    close();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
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
        if (!saveVoucherInterim(true)) return;

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    new HttpAsyncTask(EditSaleVoucherActivity.this).execute(null, null, null);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }, 1500);
    }

    private boolean sendDataToServer(String apiUrl, SyncSaleVoucherRequest requestJson) throws Exception {
        String creds = buildAuthToken(requestJson.SaleVoucher);
        String data = serializeData(requestJson);

        int timeout = Configuration.getTimeOut(this, apiUrl);

        HttpResult result = ServiceHelper.doHttpPost(this, timeout, new String[]{apiUrl, creds, data});
        SyncSaleVoucherResponse response;

        // Status -1 means the POST itself failed. The error text is stored with Status 1, so this
        // branch always returns false.
        if (result.Status == -1) {
            EMobileSalesVoucher upi = new EMobileSalesVoucher();
            upi.Status = 1;
            upi.Error = result.Message;
            upi.MID = requestJson.SaleVoucher.MID;
            updateVoucher(upi);

            return upi.Status != 1;
        }

        try {
            response = deserializeData(result.Message, SyncSaleVoucherResponse.class);
        } catch (Exception ex) {
            EMobileSalesVoucher upi = new EMobileSalesVoucher();
            upi.Status = 1;
            upi.Error = result.Message;
            upi.MID = requestJson.SaleVoucher.MID;

            response = new SyncSaleVoucherResponse();
            response.SaleVoucher = upi;
        }

        updateVoucher(response.SaleVoucher);

        //refresh voucher info
        voucherInfo.SID = response.SaleVoucher.Number.trim();

        // Only a response whose status is not 1 counts as a successful sync.
        return response.SaleVoucher.Status != 1;
    }

    private void updateVoucher(EMobileSalesVoucher jvi) throws Exception {
        SyncData se = null;

        // The store is destroyed even when updateVoucher throws. The null check covers a failure
        // in the constructor.
        try {
            se = new SyncData(this);
            se.updateVoucher(jvi);
        } finally {
            if (se != null) se.destroy();
        }
    }
}
