/*
 * Stock status as of a date, with per-godown rows, total quantity, item count, unit type and the
 * zero-stock flag.
 */
package entities;

import java.util.List;

public class EMobileGodownStockStatus {
    public String CompanyName;
    public String CompanyPrintName;
    public String GodownName;
    public double TotalQuantity;
    public String StatusDateString;
    public double ItemCount;
    public byte UnitType;
    public boolean IncludeZeroStock;

    public List<EMobileGodownStock> Stocks;
}
