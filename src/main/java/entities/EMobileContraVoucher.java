/*
 * Contra voucher with amount lines, party, bill references, cost-centre lines, and cheque type and
 * date.
 */
package entities;

import java.util.List;

public class EMobileContraVoucher extends EMobileAccountingVoucher {
    public double Amount;
    public List<EMobileAccount> Amounts;
    public long PartyCode;
    public String PartyName;
    public transient String PartyPrint;
    public List<EMobileAccountReference> AccountReferences;
    public List<EMobileCostCentre> CostCentre;
    public byte ChequeType;
    public String ChequeDateString;

    /**
     * Every new instance starts with the inherited Type set to 15.
     */
    public EMobileContraVoucher() {
        Type = 15;
    }
}
