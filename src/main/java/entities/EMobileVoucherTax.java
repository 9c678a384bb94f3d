package entities;

/**
 * One bill sundry line of a voucher. Code comes from EBaseCode and holds the bill sundry code.
 */
public class EMobileVoucherTax extends EBaseCode {
    public long MID;
    public long VoucherID;
    public int SerialNo;

    public String BillSundryName;
    public String BillSundryPrintName;
    public byte TaxNature;
    public int I2;
    public double D2;

    public double Rate;
    public double Amount;
    public String Narration;

    public long PartyAccountCode;
    public String PartyAccountName;
    public long SaleAccountCode;
    public String SaleAccountName;
    public long PurchaseAccountCode;
    public String PurchaseAccountName;
}
