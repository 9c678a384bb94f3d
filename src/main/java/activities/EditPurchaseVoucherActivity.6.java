package activities;

import aloof.peddle.R;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextView;

import business.Configuration;
import business.MobileMasterFull;
import business.MobilePurchaseVoucher;
import business.SyncData;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.SignatureView;
import entities.EMobileAccount;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileMasterFull;
import entities.EMobilePurchaseVoucher;
import entities.EMobileVoucherTax;
import java.util.ArrayList;
import java.util.List;

import requests.SyncPurchaseVoucherRequest;

import responses.SyncPurchaseVoucherResponse;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.Utility;

public class EditPurchaseVoucherActivity extends ActivityBase  implements TabHost.OnTabChangeListener {

    // class members
    MobilePurchaseVoucher bal;
    boolean firstTimeEdit;
    EMobilePurchaseVoucher voucherInfo;
    EMobileCompanyFull companyInfo;
    List<EMobileItem> itemInfo;
    List<EMobileAccount> accInfo;
    List<EMobileVoucherTax> taxInfo;

    boolean signLocChangesSaved;

    DropDownListEx ddlCompany, ddlSeries, ddlParty, ddlPurchaseType, ddlGodown;
    DateTimePickerEx dtpDate;
    TextView itemTotal;

    // views
    SignatureView svSignature;
    TextView lblClearSignature;
    CheckBox chkIgnoreSignature;

    private double adjustItemTotal(){
        double its = 0;
        EMobileItem item;
        // SerialNo is renumbered from 1 by list position. Null slots are skipped but still use up
        // a number, so a null second item makes the third item number 3.
        int itemSize = itemInfo.size(), i;
        for (i=0; i<itemSize;i++){
            item = itemInfo.get(i);
            if(item != null){
                item.SerialNo = i+1;
                its+=item.AmountWithTax;
            }
        }
        // Once no items remain, the company can be chosen again.
        if(itemSize <= 0) {
            ddlCompany.setEnabled(true);
        }


        return its;
    }

    private double adjustTaxTotal(){
        double itt = 0;
        EMobileVoucherTax tax;
        int taxSize = taxInfo.size(), i;
        for (i=0; i<taxSize;i++){
            tax = taxInfo.get(i);
            if(tax != null){
                // TaxNature 1 adds to the total and any other value subtracts: 18 added and 5
                // deducted give 13.
                if(tax.TaxNature ==1) {
                    itt+=tax.Amount;
                }
                else{
                    itt-=tax.Amount;
                }
            }
        }

        return itt;
    }

    private void AddAccountsInfo(){
        // The entry list is rebuilt from scratch on every call, so entries loaded with the voucher
        // are replaced, not merged.
        accInfo = new ArrayList<>();
        MobileMasterFull mast = new MobileMasterFull(this);
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        EMobileMasterFull pType = null;
        if(company.TaxApplicable) {
            pType = (EMobileMasterFull) ddlPurchaseType.getSelectedItem();
        }

        // Account Entries
        EMobileAccount ca = new EMobileAccount();
        //Party
        ca.Code = voucherInfo.PartyCode;
        // The party entry must stay at index 0 and the purchase entry at index 1, because later
        // steps fold tax amounts into accInfo.get(0) and accInfo.get(1) by position.
        ca.SerialNo = accInfo.size() + 1;
        // With a tax-applicable company and a B3 purchase type, the party is charged
        // voucherInfo.Amount; otherwise it is charged PurchaseAmount.
        if(pType != null && pType.B3){
            ca.Amount = voucherInfo.Amount;
        }
        else{
            ca.Amount = voucherInfo.PurchaseAmount;
        }

        ca.AmountType = 2;
        accInfo.add(ca);

        ca = new EMobileAccount();
        //Purchase
        ca.Code = company.TaxApplicable ? voucherInfo.PurchaseAccountCode : 4;
        ca.SerialNo = accInfo.size() + 1;
        ca.Amount = voucherInfo.PurchaseAmount;
        ca.AmountType = 1;
        accInfo.add(ca);

        //Service Entries
        if(company.TaxApplicable){
            if(pType.B3) {
                // I1 of zero splits tax into CGST and SGST; any other value books it as IGST.
                if(pType.I1 ==0) {
                    double cgstTotal = 0, sgstTotal = 0, cessTotal = 0;
                    for (EMobileItem item : itemInfo) {
                        cgstTotal += item.Tax.CgstAmount;
                        sgstTotal += item.Tax.SgstAmount;
                        cessTotal += item.Tax.CessAmount;
                    }

                    // With B23 set, the GST totals are added into the purchase entry instead of
                    // getting their own lines. Otherwise CGST and SGST lines are always added,
                    // even when zero, while cess gets a line only when above zero.
                    if (pType.B23) {
                        ca = accInfo.get(1);
                        ca.Amount += (cgstTotal + sgstTotal + cessTotal);
                        accInfo.set(1, ca);
                    } else {
                        //CGST
                        ca = new EMobileAccount();
                        ca.Code = pType.CM4;
                        ca.SerialNo = accInfo.size() + 1;
                        ca.Amount = cgstTotal;
                        ca.AmountType = 1;
                        accInfo.add(ca);

                        //SGST
                        ca = new EMobileAccount();
                        ca.Code = pType.CM7;
                        ca.SerialNo = accInfo.size() + 1;
                        ca.Amount = sgstTotal;
                        ca.AmountType = 1;
                        accInfo.add(ca);

                        //Cess
                        if (cessTotal > 0) {
                            ca = new EMobileAccount();
                            ca.Code = pType.CM5;
                            ca.SerialNo = accInfo.size() + 1;
                            ca.Amount = cessTotal;
                            ca.AmountType = 1;
                            accInfo.add(ca);

                        }
                    }
                }
                else{
                    double igstTotal = 0, cessTotal = 0;
                    for (EMobileItem item : itemInfo) {
                        igstTotal += item.Tax.IgstAmount;
                        cessTotal += item.Tax.CessAmount;
                    }

                    if (pType.B23) {
                        ca = accInfo.get(1);
                        ca.Amount += (igstTotal + cessTotal);
                        accInfo.set(1, ca);
                    } else {
                        //IGST
                        ca = new EMobileAccount();
                        ca.Code = pType.CM4;
                        ca.SerialNo = accInfo.size() + 1;
                        ca.Amount = igstTotal;
                        ca.AmountType = 1;
                        accInfo.add(ca);

                        //Cess
                        if (cessTotal > 0) {
                            ca = new EMobileAccount();
                            ca.Code = pType.CM5;
                            ca.SerialNo = accInfo.size() + 1;
                            ca.Amount = cessTotal;
                            ca.AmountType = 1;
                            accInfo.add(ca);

                        }
                    }
                }
            }
        }

        //Taxes Entries
        EMobileAccount tca;
        EMobileMasterFull tax;
        double tamt;
        // Each tax posts on two sides: first against its own account or the purchase entry (index
        // 1), then against its own account or the party entry (index 0). A TaxNature other than 1
        // posts a negative amount, so 12.5 becomes -12.5 on both sides.
        for (EMobileVoucherTax vt:taxInfo) {
            tamt = vt.TaxNature == 1 ? vt.Amount : vt.Amount * -1;
            tax = mast.getMaster(voucherInfo.UserID, voucherInfo.CompanyID, vt.Code);
            // Taxes whose master has B9 set produce no account entries at all.
            if(!tax.B9){
                if(!tax.B11){
                    if(tax.CM1 > 0){
                        tca = new EMobileAccount();
                        tca.Code = tax.CM1;
                        tca.SerialNo = accInfo.size() + 1;
                        tca.Amount = tamt;
                        tca.AmountType = 1;
                        accInfo.add(tca);
                    }
                    else{
                        // With no separate account (CM1 not above zero), the tax is added into the
                        // purchase entry.
                        tca = accInfo.get(1);
                        tca.Amount += tamt;
                        accInfo.set(1, tca);
                    }
                }
                else{
                    tca = accInfo.get(1);
                    tca.Amount += tamt;
                    accInfo.set(1, tca);
                }

                if(!tax.B12) {
                    if (tax.CM3 > 0) {
                        tca = new EMobileAccount();
                        tca.Code = tax.CM3;
                        tca.SerialNo = accInfo.size() + 1;
                        tca.Amount = tamt;
                        tca.AmountType = 2;
                        accInfo.add(tca);
                    }
                    else{
                        // With no separate account (CM3 not above zero), the tax is added into the
                        // party entry.
                        tca = accInfo.get(0);
                        tca.Amount += tamt;
                        accInfo.set(0, tca);
                    }
                }
                else{
                    tca = accInfo.get(0);
                    tca.Amount += tamt;
                    accInfo.set(0, tca);
                }
            }
        }
    }

    private void preserveVoucher(boolean withSign) throws Exception {
        preserveHeader();
        // AddAccountsInfo reads PartyCode, Amount and PurchaseAmount from voucherInfo, so the
        // header is preserved before the entries are built.
        AddAccountsInfo();

        // The signature is captured only on a first-time edit. An empty pad stores an empty
        // string, and otherwise a file named from the MID is used, e.g. MID 42 gives
        // "sign-42.png".
        if(withSign && firstTimeEdit) {
            if(svSignature.isEmpty()) {
                voucherInfo.Signature = "";
            }
            else{
                String signLoc = String.format("sign-%s.png",
                        voucherInfo.MID);
                voucherInfo.Signature = svSignature.getSignature(signLoc);
            }
        }

        voucherInfo.Accounts = accInfo;
        voucherInfo.Items = itemInfo;
        voucherInfo.Taxes = taxInfo;
    }

    private void initializeVoucher() throws Exception {
        Intent intent = getIntent();
        // A missing or non-numeric MID extra throws NumberFormatException, while a missing FTE
        // parses as false.
        long mid = Long.parseLong((String) intent.getStringExtra("MID"));
        String fte = (String) intent.getStringExtra("FTE");
        firstTimeEdit = Boolean.parseBoolean(fte);

        // get purchase voucher info
        voucherInfo = bal.getVoucher(cache.getUserId(), mid, true);
        if(voucherInfo == null) {
            voucherInfo = new EMobilePurchaseVoucher();
        }

        //Items
        itemInfo = voucherInfo.Items;

        //Accounts
        accInfo = voucherInfo.Accounts;
        // Null lists become empty lists so later loops need no null checks. They are written back
        // to voucherInfo only in preserveVoucher.
        if(accInfo == null)
        {
            accInfo = new ArrayList<>();
        }

        //Items
        if(itemInfo == null)
        {
            itemInfo = new ArrayList<>();
        }

        //Taxes
        taxInfo = voucherInfo.Taxes;
        if(taxInfo == null)
        {
            taxInfo = new ArrayList<>();
        }

        // get company info
        companyInfo = getCompany(voucherInfo.CompanyID);

        populateItemList();
        populateTaxList();

        // when the voucher is not being edited for the first time, show the stored
        // signature read-only and hide the signature controls
        if (!firstTimeEdit) {
            chkIgnoreSignature.setVisibility(View.GONE);
            lblClearSignature.setVisibility(View.GONE);

            svSignature.setSignature(voucherInfo.Signature);
            svSignature.setEnabled(false);
        }

        // if voucher is already synced then disable the header and signature tabs,
        // the user must not make changes in a synced entry.
        if ((voucherInfo.Status == 2)) {
            enableDisableView(findViewById(R.id.header_tab), false);
            enableDisableView(findViewById(R.id.signature_tab), false);
        }

        // set lock
        bal.setLock(mid, (byte) 1);
    }

    private boolean validateVoucher(boolean validateSign)
    {
        // A selection whose code (or company SID) is 0 counts as no selection. The checks run in a
        // fixed order, so only the first missing field is reported.
        if(ddlCompany.getSelectedItem() == null)
        {
            showMessageBox("Company is required.");
            return false;
        }
        else {
            long id = ((EMobileCompanyFull)ddlCompany.getSelectedItem()).SID;
            if(id == 0) {
                showMessageBox("Company is required.");
                return false;
            }
        }

        if(ddlSeries.getSelectedItem() == null)
        {
            showMessageBox("Series is required.");
            return false;
        }
        else {
            long id = ((EMobileMasterFull)ddlSeries.getSelectedItem()).Code;
            if(id == 0) {
                showMessageBox("Series is required.");
                return false;
            }
        }

        if(dtpDate.getText().toString().trim().isEmpty())
        {
            showMessageBox("Date is required.");
            return false;
        }
        else if(!dtpDate.validateDate())
        {
            showMessageBox("Date is not valid.");
            return false;
        }

        if(ddlParty.getSelectedItem() == null)
        {
            showMessageBox("Party is required.");
            return false;
        }
        else {
            long id = ((EMobileMasterFull)ddlParty.getSelectedItem()).Code;
            if(id == 0) {
                showMessageBox("Party is required.");
                return false;
            }
        }

        EMobileCompanyFull company = ((EMobileCompanyFull)ddlCompany.getSelectedItem());
        // Purchase type is required only for tax-applicable companies, and godown only for
        // multi-godown ones.
        if(company.TaxApplicable){
            if(ddlPurchaseType.getSelectedItem() == null)
            {
                showMessageBox("Purchase Type is required.");
                return false;
            }
            else {
                long id = ((EMobileMasterFull)ddlPurchaseType.getSelectedItem()).Code;
                if(id == 0) {
                    showMessageBox("Purchase Type is required.");
                    return false;
                }
            }
        }

        if(company.MultiGodown){
            if(ddlGodown.getSelectedItem() == null)
            {
                showMessageBox("Godown is required.");
                return false;
            }
            else {
                long id = ((EMobileMasterFull)ddlGodown.getSelectedItem()).Code;
                if(id == 0) {
                    showMessageBox("Godown is required.");
                    return false;
                }
            }
        }

        if(itemInfo == null || itemInfo.size() <= 0)
        {
            showMessageBox("Items are required.");
            return false;
        }

        if(validateSign) {
            // A signature is enforced only on a first-time edit by a user with the
            // enforce-signature permission.
            if (firstTimeEdit && userPermissions.hasEnforceSignatureEntryPermission(cache.getUserId()) &&
                    svSignature.isEmpty()) {
                // a checked ignore-signature box lets the user proceed without a signature
                if (!chkIgnoreSignature.isChecked()) {
                    showMessageBox("Signature is required.");
                    return false;
                }
            }
        }

        return true;
    }

    private void saveVoucher() throws Exception {
        if(!validateVoucher(true)) {
            return;
        }
        preserveVoucher(true);
        // save purchase voucher info
        bal.saveVoucher(cache.getUserId(), voucherInfo);
        // Signature changes count as saved only on a first-time edit, since only then is a
        // signature captured.
        if(firstTimeEdit)
        {
            signLocChangesSaved = true;
        }
        showMessageToast("Purchase Voucher saved successfully.");
    }

    private boolean saveVoucherInterim(boolean validateSign) throws Exception {
        // A synced voucher (Status 2) is never re-saved; callers still proceed with the stored
        // data.
        if(voucherInfo.Status == 2)
        {
            return true;
        }

        if(!validateVoucher(validateSign)) {
            return false;
        }
        showMessageToast("Saving voucher changes...");

        preserveVoucher(validateSign);
        // save purchase voucher info
        bal.saveVoucher(cache.getUserId(), voucherInfo);
        if(firstTimeEdit && validateSign)
        {
            signLocChangesSaved = true;
        }
        return true;
    }

    private void optionMenuClick(int itemId)
    {
        try {
            switch (itemId) {

                case R.id.sms:
				case R.id.whatsapp:
                case R.id.whatsappb:
                    optionShare(itemId);
                    break;
                case R.id.sync:
                    syncVoucher();
                    break;
                case R.id.print:
                    printPurchaseVoucher();
                    break;
                case R.id.delete:
                    deleteVoucher();
                    break;
            }
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void optionShare( final int action) throws Exception {
        // Sharing saves without signature validation, and preserveVoucher(false) leaves the stored
        // signature untouched.
        if(!saveVoucherInterim(false)) {
            return;
        }

        // The send runs 1.5 s later on this thread's looper, after the save toast has been posted.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();

                    // A party without PS1 gets an empty recipient rather than null.
                    String toMobile = party.PS1 == null ? "" : party.PS1;

                    String msg = bal.createMessage(cache.getUserId(), voucherInfo);
                    
                    switch (action) {
                        case R.id.sms:
                            sendMessage(toMobile, msg);
                            break;
                        case R.id.email:
                            sendMessage(toMobile, msg);
                            break;
						case R.id.whatsapp:
                            sendWhatsApp(toMobile, msg);
                            break;
                        case R.id.whatsappb:
                            sendWhatsAppB(toMobile, msg);
                            break;

                    }

                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }

        }, 1500);
    }

    private void deleteVoucher(){
        String msg = String.format("Are you sure to delete the " +
                "Purchase Voucher \"MID-%s\"?", voucherInfo.MID);

        showConfirmBox(msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {

                    bal.deleteVoucher(cache.getUserId(), voucherInfo.MID, voucherInfo.CompanyID);
                    String doneMsg = String.format("Purchase Voucher\"MID-%s\" deleted successfully.",voucherInfo.MID);
                    showMessageToast(doneMsg);
                    close();
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }

        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }

        });
    }

    private void syncVoucher() throws Exception {
        // Syncing validates and captures the signature before the upload task starts 1.5 s later.
        if(!saveVoucherInterim(true)) {
            return;
        }

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpAsyncTask task = new HttpAsyncTask(EditPurchaseVoucherActivity.this);
                    task.execute(null, null, null);

                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }

        }, 1500);
    }

    private boolean sendDataToServer(String serviceUrl,
                                     SyncPurchaseVoucherRequest request) throws Exception {
        boolean status = true;
        String authToken = buildAuthToken(request.PurchaseVoucher);
        String postData = serializeData(request);

        // send request to the server
        HttpResult hResult = ServiceHelper.doHttpPost(this, Configuration.getTimeOut(this, serviceUrl),
                                                new String[]{serviceUrl, authToken, postData});
        SyncPurchaseVoucherResponse response;

        // A transport failure (Status -1) is recorded on the stored voucher as Status 1 with the
        // message as its error, and the sync reports false.
        if(hResult.Status == -1) {
            EMobilePurchaseVoucher voucher = new EMobilePurchaseVoucher();
            voucher.Status = 1;
            voucher.Error = hResult.Message;
            voucher.MID = request.PurchaseVoucher.MID;
            updateVoucher(voucher);
            status = voucher.Status == 1 ? false : true;
            return status;
        }

        // extract response from http result
        try {
            response = deserializeData(hResult.Message,
                    SyncPurchaseVoucherResponse.class);
        }
        catch (Exception ex){
            EMobilePurchaseVoucher voucher = new EMobilePurchaseVoucher();
            voucher.Status = 1;
            voucher.Error = hResult.Message;
            voucher.MID = request.PurchaseVoucher.MID;
            response = new SyncPurchaseVoucherResponse();
            response.PurchaseVoucher = voucher;
        }

        updateVoucher(response.PurchaseVoucher);
        voucherInfo.SID = response.PurchaseVoucher.Number.trim();
        // A returned Status of 1 means the server rejected the voucher.
        status = response.PurchaseVoucher.Status == 1 ? false : true;
        return status;
    }

    private void updateVoucher(EMobilePurchaseVoucher update) throws Exception {
        SyncData bal = null;
        try {
            bal = new SyncData(EditPurchaseVoucherActivity.this);
            bal.updateVoucher(update);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if(bal != null)
            {
                bal.destroy();
            }
        }
    }

    // calculate sundries and display it
    private void updateSundries() {
        EMobileVoucherTax tax;
        double sts = 0;
        // base amount of the current sundry; kept for the next one when its type sets none
        double sum = 0;
        MobileMasterFull mast = new MobileMasterFull(this);
        String subTotal = itemTotal.getText().toString();
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull ledger;

        // The sub total is read back from the displayed item total text, so that label must be
        // current before this runs.
        sts = Utility.parseDouble(subTotal);
        for( int i =0; i<=taxInfo.size() - 1; i++) {
            tax = taxInfo.get(i);

            ledger = mast.getMaster(cache.getUserId(), company.SID, tax.Code);
            // Sundries whose ledger is not found keep their current Amount.
            if (ledger == null) {
                continue;
            }

            // percentage based sundry
            if (ledger.I2 == 1) {

                // based on fixed type calculate value that will be put on sundry
                switch (ledger.I3) {

                    case 0 : // item price
                        sum = 0;
                        for( EMobileItem itm : itemInfo) {
                            sum += ledger.D1 == 0 ? itm.Price * itm.Quantity : (itm.Price * itm.Quantity / 100) * ledger.D1;
                        }
                        break;
                    case 1 : // item MRP
                        sum = 0;
                        for( EMobileItem itm : itemInfo) {
                            sum += ledger.D1 == 0 ? itm.MRPPrice * itm.Quantity :
                                    (itm.MRPPrice * itm.Quantity / 100) * ledger.D1;
                        }
                        break;
                    case 2 : // Sub Total
                        sum = sts;
                        if (ledger.D1 != 0)
                            sum = (sum / 100) * ledger.D1;
                        break;
                    // The first sundry has no previous one, so its base stays 0.
                    case 4 : // Previous
                        sum = 0;
                        if (taxInfo.size() > 0) {
                            if (i > 0) {
                                EMobileVoucherTax pTax = taxInfo.get(i - 1);
                                if (ledger.D1 == 0) {
                                    sum = pTax.Amount;
                                } else {
                                    sum = (pTax.Amount / 100) * ledger.D1;
                                }
                            }
                        }
                        break;
                    case 6 : // Taxable
                        sum = getTaxableAmount();
                        if (ledger.D1 != 0)
                            sum = (sum / 100) * ledger.D1;
                        break;
                    case 8 : // item total
                        sum = sts;
                        if (ledger.D1 != 0)
                            sum = (sum / 100) * ledger.D1;
                        break;
                }
                // A nonzero D1 first scales the base by that percentage. Example: price 200 ×
                // quantity 3 with D1 50 gives a base of 300, and a rate of 18 then gives 54.
                tax.Amount = (sum / 100) * tax.Rate;
            }
            else if (ledger.I2 == 2) {
                double qty = 0;
                for( EMobileItem itm : itemInfo) {
                    qty += itm.Quantity;
                }
                tax.Amount = qty * tax.Rate;
            }
            else if (ledger.I2 == 3) {
                double qty = 0;
                for( EMobileItem itm : itemInfo) {
                    qty += itm.AltQuantity;
                }
                tax.Amount = qty * tax.Rate;
            }
        }

    }
}
