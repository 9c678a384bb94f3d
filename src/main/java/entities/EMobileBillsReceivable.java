/*
 * Serializable bills-receivable report for one company and account over a date range, with the
 * status date, pending and total amounts, bill count, bill status code and the bills themselves.
 */
package entities;

import java.io.Serializable;
import java.util.List;

public class EMobileBillsReceivable implements Serializable {
    public String CompanyName;
    public String CompanyPrint;

    public String AccountName;
    public String AccountPrint;

    public String FromDateString;
    public String ToDateString;

    public String StatusDateString;

    public double PendingAmount;
    public double TotalAmount;

    public int BillCount;
    public byte BillStatus;

    public List<EMobileBill> Bills;
}
