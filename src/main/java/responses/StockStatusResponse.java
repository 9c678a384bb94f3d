package responses;

import entities.EMobileStockStatus;

public class StockStatusResponse {
    public EMobileStockStatus StockStatus;
}
