/*
 * Business wrapper for journal vouchers. It passes search, list, load, save and delete to
 * database.MobileJournalVoucher and builds a plain-text summary of a voucher. The data-access
 * object is the one passed to MobileAccountingVoucher, and destroy closes it.
 */
package business;

import android.content.Context;

import entities.EMobileAccount;
import entities.EMobileJournalVoucher;

import java.util.List;

public class MobileJournalVoucher extends MobileAccountingVoucher {
	database.MobileJournalVoucher dal;
	public MobileJournalVoucher(Context context) {
		super(context, new database.MobileJournalVoucher(context));
		// Casting super.dal recovers the concrete type of the object created just above, so this
		// field and the superclass field share one instance.
		dal = (database.MobileJournalVoucher) super.dal;
	}
	
	@Override
	public void destroy() {
		if (dal != null) dal.close();
	}
	
	public List<EMobileJournalVoucher> searchVoucher(long userID, String searchText) {
		return dal.searchVoucher(userID, searchText);
	}

	public List<EMobileJournalVoucher> listVoucher(long userID, byte type, String sortOrder) {
		return dal.listVoucher(userID, type, sortOrder);
	}

	public EMobileJournalVoucher getVoucher(long userID, long MID,
			boolean loadAmounts) {
		return dal.getVoucher(userID, MID, loadAmounts);
	}

	public void saveVoucher(long userID, EMobileJournalVoucher voucher) {
		dal.saveVoucher(userID, voucher);
	}

	public void deleteVoucher(long userID, long MID) {
		dal.deleteVoucher(userID, MID);
	}

	/**
	 * Builds a header with MID, Number and DateString, one block per line item, debit and credit
	 * totals, and a footer with the company print name.
	 */
	public String createMessage(long userID, EMobileJournalVoucher voucher) {
		String details = String.format("          ***** JOURNAL *****       \n\n" +
				"Please find below the transaction details for your reference.\n\n" +
				"MID: %s\nNumber: %s\nDate: %s\n\n", 
				voucher.MID, voucher.Number, voucher.DateString);
		
		String accounts = "";
		double totalDr = 0, totalCr = 0;
		List<EMobileAccount> mobileAccount = voucher.Journals;
		// Journals must be non-null; with no entries, no line blocks are written and both totals
		// stay 0.0.
		for (int i = 0, count = mobileAccount.size(); i < count; i++) {
			EMobileAccount account2 = mobileAccount.get(i);
			// AmountType 1 marks credit; any other value falls to debit.
			String type = account2.AmountType == 1 ? "Cr." : "Dr.";
			
			if(account2.AmountType == 1) totalCr += account2.Amount;
			else totalDr += account2.Amount;
			
			// Amounts go through %s, so 1250.5 prints as 1250.5 and 10000000 prints as 1.0E7.
			accounts += String.format("%s                  %s  %s\n%s\n\n", account2.AccountPrintName, account2.Amount, 
					type, account2.ShortNarration);
		}
		// Two lines of 500 Dr and 200 Cr yield Total Debit : 500.0 and Total Credit : 200.0.
		details = String.format("%s%s%s", details, accounts, 
				String.format("--------------------------------------------\n" +
						"Total Debit : %s               \n" +
								"Total Credit : %s\n" +
								"--------------------------------------------\n\n%s", 
								totalDr, totalCr, getPrintName(voucher.CompanyName, voucher.CompanyPrintName))); 
		return details;
	}
}
