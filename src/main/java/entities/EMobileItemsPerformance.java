package entities;

import java.io.Serializable;
import java.util.List;

/**
 * TotalAmount is stored, not summed here. Items stays null until set.
 */
public class EMobileItemsPerformance implements Serializable {
    public String CompanyName;
    public String CompanyPrintName;
    public String ItemGroupName;
    public String ItemGroupPrintName;
    public String FromDateString;
    public String ToDateString;
    public double TotalAmount;

    public List<EMobileItem1> Items;
}
