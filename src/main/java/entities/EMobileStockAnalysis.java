package entities;

import java.io.Serializable;
import java.util.List;

/**
 * TotalQuantity and ItemCount are stored, not worked out from Stocks.
 */
public class EMobileStockAnalysis implements Serializable {
    public String CompanyName;
    public String CompanyPrintName;
    public String GodownName;
    public String FromDateString;
    public String ToDateString;

    public byte UnitType;
    public double TotalQuantity;
    public int ItemCount;

    public List<EMobileStock1> Stocks;
}
