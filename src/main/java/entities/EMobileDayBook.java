/*
 * Serializable day book for a company over a date range, with debit and credit totals, the
 * transaction count and the transactions.
 */
package entities;

import java.io.Serializable;
import java.util.List;

public class EMobileDayBook implements Serializable {
    public String CompanyName;
    public String CompanyPrint;

    public String FromDateString;
    public String ToDateString;

    public double TotalDebit;
    public double TotalCredit;
    public int TransactionCount;

    public List<EMobileTransaction> Transactions;
}
