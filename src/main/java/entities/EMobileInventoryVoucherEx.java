/*
 * Flat view of an inventory voucher: type, company, series, number, date, party, sale type,
 * narration, item lines, taxes and totals.
 */
package entities;

import java.util.List;

public class EMobileInventoryVoucherEx {
    public short Type;
    public String CompanyName;
    public String TypeName;
    public long SeriesCode;

    public String SeriesName;
    public String Number;
    public String DateString;
    public long PartyCode;
    public String PartyName;
    public long SaleType;
    public String SaleTypeName;
    public String Narration;
    public double TotalAmount;

    /**
     * Items and Taxes stay null until assigned.
     */
    public List<EMobileItem> Items;
    public double ItemsTotalAmount;
    public List<EMobileVoucherTax> Taxes;
}
