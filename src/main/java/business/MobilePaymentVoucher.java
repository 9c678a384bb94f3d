/*
 * Payment voucher business object whose data calls go to the payment-specific data object shared
 * with MobileAccountingVoucher. createMessage turns a loaded voucher into a plain-text payment
 * notice. The notice has a header, one block per payment line, and a footer with the total and
 * company name.
 */
package business;

import android.content.Context;

import entities.EMobileAccount;
import entities.EMobilePaymentVoucher;

import java.util.List;

public class MobilePaymentVoucher extends MobileAccountingVoucher {
    database.MobilePaymentVoucher dal;

    public MobilePaymentVoucher(Context context) {
        super(context, new database.MobilePaymentVoucher(context));
        // This is the same object as super.dal under its payment type, and destroy closes it.
        dal = (database.MobilePaymentVoucher) super.dal;
    }

    @Override
    public void destroy(){
        if (dal != null){
            dal.close();
        }
    }

    public List<EMobilePaymentVoucher> searchVoucher(long CompanyID, String SearchString){
        return dal.searchVoucher(CompanyID, SearchString);
    }

    public List<EMobilePaymentVoucher> listVoucher(long CompanyID, byte VoucherType, String VoucherNo) {
        return dal.listVoucher(CompanyID, VoucherType, VoucherNo);
    }

    public EMobilePaymentVoucher getVoucher(long CompanyID, long MID, boolean incPCS) {
        return dal.getVoucher(CompanyID, MID, incPCS);
    }

    public void saveVoucher(long CompanyID, EMobilePaymentVoucher Item){
        dal.saveVoucher(CompanyID, Item);
    }

    public void deleteVoucher(long CompanyID, long MID){
        dal.deleteVoucher(CompanyID, MID);
    }

    public String createMessage(long CompanyID, EMobilePaymentVoucher voucher) {
        StringBuilder accounts = new StringBuilder();

        String dts = "";
        // Only ChequeType 1 adds a cheque date line. For any other value dts stays empty, and the
        // header simply gains an extra blank line.
        if (voucher.ChequeType == 1){
            dts = String.format("Cheque Date: %s", voucher.ChequeDateString);
        }
        String message = String.format("          ***** PAYMENT *****       \n\nDear %s,\n\nThe payment has been made. Please find below the transaction details for your reference.\n\nMID: %s\nNumber: %s\nDate: %s\n%s\n\n", getPrintName(voucher.PartyName, voucher.PartyPrint), voucher.MID, voucher.Number, voucher.DateString, dts);
        // The total is voucher.Amount as stored; it is not summed from the payment lines below.
        String footer = String.format("--------------------------------------------\nTotal: %s\n--------------------------------------------\n\n%s", voucher.Amount, getPrintName(voucher.CompanyName, voucher.CompanyPrintName));

        // Payments must be non-null. An empty list gives a notice with no account blocks between
        // header and footer.
        List<EMobileAccount> items = voucher.Payments;
        int length = items.size();
        for (int i = 0; i < length; i++) {
            EMobileAccount mobileAccount = items.get(i);
            // Each block holds the account print name and amount on one line, with the short
            // narration beneath.
            accounts.append(String.format("%s                  %s\n%s\n\n", mobileAccount.AccountPrintName, mobileAccount.Amount, mobileAccount.ShortNarration));
        }
        // The parts are joined as header, then account blocks, then footer.
        message = String.format("%s%s%s", message, accounts, footer);
        return message;
    }
}
