/*
 * One account line of a voucher, carrying Code from EBaseCode along with names, amount type,
 * amount and narration.
 */
package entities;

public class EMobileAccount extends EBaseCode {
    public long MID;
    public long VoucherID;
    public int SerialNo;

    public String AccountName;
    /**
     * ByName and By are transient, so Java serialization and Gson by default leave them out.
     */
    public transient String ByName;
    public transient byte By;
    public String AccountPrintName;

    public byte AmountType;
    public double Amount;
    public String ShortNarration;
}
