/*
 * One bill-reference line of a voucher, tying an account to a reference number, due date and
 * amount.
 */
package entities;

public class EMobileAccountReference {
    public long MID;
    public long VoucherID;
    public int SerialNo;
    public long AccountCode;
    public String AccountName;
    public String RefNumber;
    public String DueDateString;
    public double Amount;
    public short AdjustmentMethodType;
    public long ReferenceCode;
}
