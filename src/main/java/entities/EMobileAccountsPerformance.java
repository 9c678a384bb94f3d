/*
 * Serializable report of amounts per account within one account group over a date range, with
 * their total.
 */
package entities;

import java.io.Serializable;
import java.util.ArrayList;

public class EMobileAccountsPerformance implements Serializable {
    public String CompanyName;
    public String CompanyPrintName;
    public String AccountGroupName;
    public String AccountGroupPrintName;
    public String FromDateString;
    public String ToDateString;
    public double TotalAmount;

    /**
     * Each entry carries the account code, names, mobile number and amount.
     */
    public ArrayList<EMobileAmount1> Accounts;
}
