/*
 * Credit note voucher with note lines, party, bill references and cost-centre lines.
 */
package entities;

import java.util.List;

public class EMobileCreditNoteVoucher extends EMobileAccountingVoucher {
    public double Amount;
    public List<EMobileAccount> CreditNotes;
    public long PartyCode;
    public String PartyName;
    public transient String PartyPrint;
    public List<EMobileAccountReference> AccountReferences;
    public List<EMobileCostCentre> CostCentre;

    /**
     * Every new instance starts with the inherited Type set to 18.
     */
    public EMobileCreditNoteVoucher() {
        Type = 18;
    }
}
