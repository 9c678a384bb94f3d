package responses;

import entities.EMobileOrderEx;

import java.util.List;

/**
 * OrderProcessing here lists EMobileOrderEx rows, unlike EMobileOrderProcessing, whose Orders are
 * EMobileDrillOrder rows.
 */
public class OrderExResponse {
    public EMobileOrderDetails OrderProcessing;

    public static class EMobileOrderDetails {
        public int OrderCount;
        public double TotalQuantity;
        public double TotalAdjustedQuantity;
        public List<EMobileOrderEx> Orders;
    }
}
