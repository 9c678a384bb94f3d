package entities;

import java.util.List;

/**
 * Read back from the server for display; the app does not create or save purchase returns.
 */
public class EMobilePurchaseReturnVoucher extends EMobileInventoryVoucher {
    public String SeriesName;

    public String PartyName;
    public String PartyPrintName;
    public String PurchaseTypeName;

    public double Amount;
    public double PurchaseAmount;

    public List<EMobileItem> Items;
    public List<EMobileVoucherTax> Taxes;

    /**
     * Every instance starts with Type 10 on the inherited field.
     */
    public EMobilePurchaseReturnVoucher() {
        Type = 10;
    }
}
