/*
 * A sale quotation holding the same party, sale type, godown, item and tax fields as a sale order.
 */
package entities;

import java.util.List;

public class EMobileSaleQuotationVoucher extends EMobileInventoryVoucher {
    public String SID;

    public long PartyCode;
    public String PartyName;
    public String PartyPrint;
    public long PartyStateCode;

    public long SaleTypeCode;
    public long GodownCode;

    public byte RegionType;
    public byte TaxationType;

    public double Amount;
    public double SaleAmount;

    /**
     * Items and Taxes stay null until set, and no total here is kept in step with them.
     */
    public List<EMobileItem> Items;
    public List<EMobileVoucherTax> Taxes;

    /**
     * Every instance starts with Type 26 on the inherited field.
     */
    public EMobileSaleQuotationVoucher() {
        Type = 26;
    }
}
