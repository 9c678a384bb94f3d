/*
 * Serializable receivable summary for one company and account group as of a report date, listing
 * the amount per account and the total.
 */
package entities;

import java.io.Serializable;
import java.util.List;

public class EMobileAmountReceivable implements Serializable {
    public String CompanyName;
    public String CompanyPrint;

    public String AccountGroupName;
    public String AccountGroupPrintName;

    public String ReportDateString;
    public double TotalAmount;
    public List<EMobileAmount1> Amounts;
}
