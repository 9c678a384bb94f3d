package entities;

import java.io.Serializable;
import java.util.List;

/**
 * TotalQuantity and ItemCount are stored, not worked out from Stocks. StockQuantity is the stock
 * filter the report was made with.
 */
public class EMobileStockStatus implements Serializable {
    public String CompanyName;
    public String CompanyPrintName;
    public String GodownName;
    public String StatusDateString;

    public byte UnitType;
    public byte StockQuantity;
    public double TotalQuantity;
    public int ItemCount;

    public List<EMobileStock> Stocks;
}
