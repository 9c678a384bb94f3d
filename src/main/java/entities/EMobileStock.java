/*
 * A serializable stock row giving one item's closing stock with its group and unit.
 */
package entities;

import java.io.Serializable;

public class EMobileStock implements Serializable {
    public long ItemCode;
    public String ItemName;
    public String GroupName;
    public String UnitName;
    public double ClosingStock;
}
