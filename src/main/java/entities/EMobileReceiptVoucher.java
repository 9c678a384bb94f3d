/*
 * A receipt voucher from a party, with cheque type and date and the account lines in Receipts.
 */
package entities;

import java.util.List;

public class EMobileReceiptVoucher extends EMobileAccountingVoucher {
    public String SID;

    public long PartyCode;
    public String PartyName;
    public String PartyPrint;

    public byte ChequeType;
    public String ChequeDateString;

    /**
     * Amount is stored, not summed from Receipts.
     */
    public double Amount;
    public List<EMobileAccount> Receipts;

    /**
     * Every instance starts with Type 14 on the inherited field.
     */
    public EMobileReceiptVoucher() {
        Type = 14;
    }
}
