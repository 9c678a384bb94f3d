package responses;

import entities.EMobileStock;

import java.util.List;

/**
 * No class in entities has the StockLedger shape, so it is declared here.
 */
public class StockLedgerMcWiseResponse {
    public EMobileStockLedger StockLedger;

    public static class EMobileStockLedger {
        public String StoreName;
        public String UnitName;
        public double OpeningStock;
        public double ClosingStock;
        public double TotalAmountIn;
        public double TotalAmountOut;
        public List<EMobileStock> Stocks;
    }
}
