package entities;

import java.io.Serializable;
import java.util.List;

/**
 * The totals and OrderCount are stored values, and nothing here keeps them in step with Orders.
 */
public class EMobilePendingSaleOrders implements Serializable {
    public String CompanyName;
    public String CompanyPrint;
    public String AccountName;

    public String FromDateString;
    public String ToDateString;
    public String StatusDateString;
    public byte OrderStatus;

    public double TotalPendingQuantity;
    public double TotalPendingAmount;
    public int OrderCount;

    public List<EMobileOrder> Orders;
}
