package entities;

import java.io.Serializable;

/**
 * A stock row with the movement over a period as well as the closing stock.
 */
public class EMobileStock1 implements Serializable {
    public long ItemCode;
    public String ItemName;
    public String GroupName;
    public String UnitName;

    public double OpeningStock;
    public double IncomingStock;
    public double OutgoingStock;
    public double ClosingStock;
}
