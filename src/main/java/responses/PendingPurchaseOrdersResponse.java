package responses;

import entities.EMobilePendingPurchaseOrders;

public class PendingPurchaseOrdersResponse {
    public EMobilePendingPurchaseOrders PendingPurchaseOrders;
}
