package entities;

import java.io.Serializable;
import java.util.List;

/**
 * The totals and TransactionCount are stored values, and nothing here keeps them in step with
 * Transactions.
 */
public class EMobileSaleRegister implements Serializable {
    public String CompanyName;
    public String CompanyPrint;

    public String AccountName;
    public String AccountPrint;
    public String SaleTypeName;

    public String FromDateString;
    public String ToDateString;

    public double TotalAmount;
    public double TotalSaleAmount;
    public int TransactionCount;

    public List<EMobileTransaction1> Transactions;
}
