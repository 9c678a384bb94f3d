package entities;

/**
 * One row of a ledger, day book or register. Type is the voucher type (for example 9 sale, 2
 * purchase) and Code the voucher code.
 */
public class EMobileTransaction extends EMobileTransactionBase {
    public long Code;
    public short Type;
    public String Number;
    public String AccountName;
    public String Desc;

    public double Quantity;
    public double Amount;
    public double Balance;
}
