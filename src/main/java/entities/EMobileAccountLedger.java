/*
 * Serializable ledger report for one account and company over a date range, holding debit and
 * credit totals, opening and closing balances and the transaction list.
 */
package entities;

import java.io.Serializable;
import java.util.List;

public class EMobileAccountLedger implements Serializable {
    public String AccountName;
    public String AccountPrint;
    public String CompanyName;
    public String CompanyPrint;

    public String FromDateString;
    public String ToDateString;

    public double TotalDebit;
    public double TotalCredit;
    public double OpeningBalance;
    public double ClosingBalance;
    /**
     * TransactionCount is a stored field and is not computed from Transactions here.
     */
    public int TransactionCount;

    public List<EMobileTransaction> Transactions;
}
