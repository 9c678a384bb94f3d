package responses;

import entities.EMobileGodownStockStatus;

public class GetGodownStockStatusResponse {
    public EMobileGodownStockStatus StockStatus;
}
