/*
 * Receipt voucher business object whose data calls go to the receipt-specific data object shared
 * with MobileAccountingVoucher. createMessage produces a text receipt with a header (plus a cheque
 * date when relevant), one block per receipt line, and a footer with the stored total and company
 * name.
 */
package business;

import android.content.Context;

import entities.EMobileAccount;
import entities.EMobileReceiptVoucher;

import java.util.List;

public class MobileReceiptVoucher extends MobileAccountingVoucher {
    database.MobileReceiptVoucher dal;

    public MobileReceiptVoucher(Context context) {
        super(context, new database.MobileReceiptVoucher(context));
        // This is the same instance as super.dal, cast to the receipt type, and destroy closes it.
        dal = (database.MobileReceiptVoucher) super.dal;
    }

    @Override
    public void destroy(){
        if (dal != null){
            dal.close();
        }
    }

    public List<EMobileReceiptVoucher> searchVoucher(long CompanyID, String SearchString){
        return dal.searchVoucher(CompanyID, SearchString);
    }

    public List<EMobileReceiptVoucher> listVoucher(long CompanyID, byte VoucherType, String VoucherNo) {
        return dal.listVoucher(CompanyID, VoucherType, VoucherNo);
    }

    public EMobileReceiptVoucher getVoucher(long CompanyID, long MID, boolean incPCS) {
        return dal.getVoucher(CompanyID, MID, incPCS);
    }

    public void saveVoucher(long CompanyID, EMobileReceiptVoucher Item){
        dal.saveVoucher(CompanyID, Item);
    }

    public void deleteVoucher(long CompanyID, long MID){
        dal.deleteVoucher(CompanyID, MID);
    }

    public String createMessage(long CompanyID, EMobileReceiptVoucher voucher) {
        // The empty starting value is always overwritten by the header format below.
        String message = "";
        StringBuilder accounts = new StringBuilder();
        String dts = "";
        // Only ChequeType 1 fills dts. Otherwise the header has an empty line where the cheque
        // date would be.
        if (voucher.ChequeType == 1){
            dts = String.format("Cheque Date: %s", voucher.ChequeDateString);
        }
        message = String.format("          ***** RECEIPT *****       \n\nDear %s,\n\nThank you for making the payment. Please find below the transaction details for your reference.\n\nMID: %s\nNumber: %s\nDate: %s\n%s\n\n", getPrintName(voucher.PartyName, voucher.PartyPrint), voucher.MID, voucher.Number, voucher.DateString, dts);
        // The total comes from voucher.Amount, not from adding the receipt lines.
        String footer = String.format("--------------------------------------------\nTotal: %s\n--------------------------------------------\n\n%s", voucher.Amount, getPrintName(voucher.CompanyName, voucher.CompanyPrintName));
        // Receipts must be non-null. An empty list leaves header and footer adjacent.
        List<EMobileAccount> items1 = voucher.Receipts;
        int length = items1.size();
        for (int i = 0; i < length; i++) {
            EMobileAccount mobileAccount = items1.get(i);
            // Each block shows the account print name and amount, with the short narration on the
            // next line.
            accounts.append(String.format("%s                  %s\n%s\n\n", mobileAccount.AccountPrintName, mobileAccount.Amount, mobileAccount.ShortNarration));
        }
        // The parts are joined as header, then account blocks, then footer.
        message = String.format("%s%s%s", message, accounts, footer);
        return message;
    }
}
