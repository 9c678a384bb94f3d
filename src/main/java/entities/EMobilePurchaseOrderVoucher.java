package entities;

import java.util.List;

/**
 * No taxes and no SID: only the items travel with a purchase order.
 */
public class EMobilePurchaseOrderVoucher extends EMobileInventoryVoucher {
    public long PartyCode;
    public String PartyName;
    public String PartyPrint;

    public long PurchaseTypeCode;
    public long GodownCode;

    public double Amount;
    public double Quantity;

    public List<EMobileItem> Items;

    /**
     * Every instance starts with Type 13 on the inherited field.
     */
    public EMobilePurchaseOrderVoucher() {
        Type = 13;
    }
}
