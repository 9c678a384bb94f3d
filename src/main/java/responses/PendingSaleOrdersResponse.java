package responses;

import entities.EMobilePendingSaleOrders;

public class PendingSaleOrdersResponse {
    public EMobilePendingSaleOrders PendingSaleOrders;
}
