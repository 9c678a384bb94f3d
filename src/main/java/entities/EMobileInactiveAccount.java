/*
 * Serializable list of inactive accounts for a company over a date range, with their total amount.
 */
package entities;

import java.io.Serializable;
import java.util.List;

public class EMobileInactiveAccount implements Serializable {
    public String CompanyName;
    public String CompanyPrintName;

    public String FromDateString;
    public String ToDateString;

    public double TotalAmount;
    public List<EMobileAmount1> Accounts;
}
