package responses;

import entities.EMobileJournalVoucher;

public class JournalVoucherResponse {
    public EMobileJournalVoucher JournalVoucher;
}
