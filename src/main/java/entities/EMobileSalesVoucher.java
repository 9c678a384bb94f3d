/*
 * A sale voucher that carries, beyond the inventory voucher fields, the party and its state, the
 * sale type and account, the godown, and lists of account lines, item lines and voucher taxes.
 */
package entities;

import java.util.List;

public class EMobileSalesVoucher extends EMobileInventoryVoucher {
    public String SID;
    public String SeriesName;

    public long PartyCode;
    public String PartyName;
    public String PartyPrintName;
    public long PartyStateCode;

    public long SaleTypeCode;
    public String SaleTypeName;
    public long SaleAccountCode;
    public long GodownCode;

    public byte RegionType;
    public byte TaxationType;

    /**
     * Amount and SaleAmount are stored, not summed here.
     */
    public double Amount;
    public double SaleAmount;

    public List<EMobileAccount> Accounts;
    public List<EMobileItem> Items;
    public List<EMobileVoucherTax> Taxes;

    /**
     * Every instance starts with Type 9 on the inherited field.
     */
    public EMobileSalesVoucher() {
        Type = 9;
    }
}
