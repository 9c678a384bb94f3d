/*
 * Serializable ledger of one item for a company and godown over a date range, with unit, opening
 * and closing stock, stock-in and stock-out totals, transaction count and transactions.
 */
package entities;

import java.io.Serializable;
import java.util.List;

public class EMobileItemLedger implements Serializable {
    public String ItemName;
    public String CompanyName;
    public String CompanyPrint;

    public String UnitName;
    public byte UnitType;

    public String GodownName;

    public String FromDateString;
    public String ToDateString;

    public double TotalStockIn;
    public double TotalStockOut;
    public double OpeningStock;
    public double ClosingStock;
    public int TransactionCount;

    public List<EMobileTransaction> Transactions;
}
