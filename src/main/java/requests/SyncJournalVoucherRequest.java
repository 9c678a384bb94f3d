package requests;

import entities.EMobileJournalVoucher;

public class SyncJournalVoucherRequest {
    public long UserID;
    public EMobileJournalVoucher JournalVoucher;
}
