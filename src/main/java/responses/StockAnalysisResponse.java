package responses;

import entities.EMobileStockAnalysis;

public class StockAnalysisResponse {
    public EMobileStockAnalysis StockAnalysis;
}
