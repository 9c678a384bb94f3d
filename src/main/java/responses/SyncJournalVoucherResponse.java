package responses;

import entities.EMobileJournalVoucher;

public class SyncJournalVoucherResponse {
    public EMobileJournalVoucher JournalVoucher;
}
