package entities;

import java.util.List;

public class EMobilePaymentVoucher extends EMobileAccountingVoucher {
    public long PartyCode;
    public String PartyName;
    public String PartyPrint;

    public byte ChequeType;
    public String ChequeDateString;

    public double Amount;
    public List<EMobileAccount> Payments;

    /**
     * Every instance starts with Type 19 on the inherited field.
     */
    public EMobilePaymentVoucher() {
        Type = 19;
    }
}
