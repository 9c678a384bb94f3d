package business;

import android.content.Context;

import entities.EMobileAccount;
import entities.EMobileDebitNoteVoucher;

import java.util.List;

public class MobileDebitNote extends MobileAccountingVoucher {
	database.MobileDebitNote dal;
	public MobileDebitNote(Context context) {
		super(context, new database.MobileDebitNote(context));
		dal = (database.MobileDebitNote) super.dal;
	}
	
	@Override
	public void destroy() {
		if (dal != null) dal.close();
	}
	
	public List<EMobileDebitNoteVoucher> searchVoucher(long date, String patternToSearch) {
		return dal.searchVoucher(date, patternToSearch);
	}

	public List<EMobileDebitNoteVoucher> listVoucher(long date, byte type, String patternToSearch) {
		return dal.listVoucher(date, type, patternToSearch);
	}

	public EMobileDebitNoteVoucher getVoucher(long account, long date,
			boolean isDebitNote) {
		return dal.getVoucher(account, date, isDebitNote);
	}

	public void saveVoucher(long account, EMobileDebitNoteVoucher disburseVoucher) {
		dal.saveVoucher(account, disburseVoucher);
	}

	public void deleteVoucher(long account, long date) {
		dal.deleteVoucher(account, date);
	}

	/**
	 * Builds the plain-text debit note: header, one block per account line, totals, then the
	 * company print name (CompanyName when the print name is blank). DebitNotes must not be null;
	 * an empty list gives both totals as 0.0.
	 */
	public String createMessage(long account, EMobileDebitNoteVoucher receiptVoucher) {
		String details = String.format("          ***** DEBIT NOTE *****       \n\n" +
				"Please find below the transaction details for your reference.\n\n" +
				"MID: %s\nNumber: %s\nDate: %s\n\n", 
				receiptVoucher.MID, receiptVoucher.Number, receiptVoucher.DateString);
		
		String accounts = "";
		double totalDr = 0, totalCr = 0;
		List<EMobileAccount> mobileAccount = receiptVoucher.DebitNotes;
		for (int i = 0, count = mobileAccount.size(); i < count; i++) {
			EMobileAccount account2 = mobileAccount.get(i);
			// AmountType 1 means credit. Any other value, including 0, is labelled and totalled as
			// debit.
			String type = account2.AmountType == 1 ? "Cr." : "Dr.";
			
			if(account2.AmountType == 1) totalCr += account2.Amount;
			else totalDr += account2.Amount;
			
			accounts += String.format("%s                  %s  %s\n%s\n\n", account2.AccountPrintName, account2.Amount, 
					type, account2.ShortNarration);
		}
		// Totals are doubles printed with %s, so 150 shows as 150.0 and ten million as 1.0E7.
		details = String.format("%s%s%s", details, accounts, 
				String.format("--------------------------------------------\n" +
						"Total Debit : %s               \n" +
								"Total Credit : %s\n" +
								"--------------------------------------------\n\n%s", 
								totalDr, totalCr, getPrintName(receiptVoucher.CompanyName, receiptVoucher.CompanyPrintName))); 
		return details;
	}
}
