package entities;

import java.util.List;

/**
 * Read back from the server for display; the app does not create or save sales returns.
 */
public class EMobileSalesReturnVoucher extends EMobileInventoryVoucher {
    public String SeriesName;

    public String PartyName;
    public String PartyPrintName;
    public String SaleTypeName;

    public double Amount;
    public double SaleAmount;

    public List<EMobileItem> Items;
    public List<EMobileVoucherTax> Taxes;

    /**
     * Every instance starts with Type 3 on the inherited field.
     */
    public EMobileSalesReturnVoucher() {
        Type = 3;
    }
}
