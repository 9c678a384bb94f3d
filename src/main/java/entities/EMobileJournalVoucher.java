package entities;

import java.util.List;

public class EMobileJournalVoucher extends EMobileAccountingVoucher {
    public long PartyCode;
    public double Amount;
    public List<EMobileAccount> Journals;

    /**
     * Every instance starts with Type 16 on the inherited field.
     */
    public EMobileJournalVoucher() {
        Type = 16;
    }
}
