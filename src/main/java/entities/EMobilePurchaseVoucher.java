/*
 * A purchase voucher that carries, beyond the inventory voucher fields, the party and its state,
 * the purchase type and account, the godown, and three lists: account lines, item lines and
 * voucher taxes.
 */
package entities;

import java.util.List;

public class EMobilePurchaseVoucher extends EMobileInventoryVoucher {
    public String SID;
    public String SeriesName;

    public long PartyCode;
    public String PartyName;
    public String PartyPrintName;
    public long PartyStateCode;

    public long PurchaseTypeCode;
    public String PurchaseTypeName;
    public long PurchaseAccountCode;
    public long GodownCode;

    public byte RegionType;
    public byte TaxationType;

    public double Amount;
    public double PurchaseAmount;

    /**
     * The three lists stay null until set.
     */
    public List<EMobileAccount> Accounts;
    public List<EMobileItem> Items;
    public List<EMobileVoucherTax> Taxes;

    /**
     * Every instance starts with Type 2 on the inherited field.
     */
    public EMobilePurchaseVoucher() {
        Type = 2;
    }
}
