/*
 * Serializable list of inactive items for a company over a date range, with the total amount and
 * total quantity.
 */
package entities;

import java.io.Serializable;
import java.util.List;

public class EMobileInactiveitems implements Serializable {
    public String CompanyName;
    public String CompanyPrint;

    public String FromDateString;
    public String ToDateString;

    public double TotalAmount;
    public double TotalQuanitity;
    public List<EMobileItem1> Items;
}
