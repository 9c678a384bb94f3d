package entities;

import java.io.Serializable;
import java.util.List;

/**
 * The totals and OrderCount are stored values, and nothing here keeps them in step with Orders.
 */
public class EMobileOrderProcessing implements Serializable {
    public String CompanyName;
    public String AccountName;

    public String FromDateString;
    public String ToDateString;
    public String StatusDateString;
    public byte OrderStatus;
    public byte UnitType;

    public double TotalQuantity;
    public double TotalBalQuantity;
    public double TotalAmount;
    public double TotalBalance;
    public int OrderCount;

    public List<EMobileDrillOrder> Orders;
}
