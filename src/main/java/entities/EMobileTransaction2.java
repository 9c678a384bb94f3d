/*
 * Adds godown, contact, days exceeded and purchase amount to a transaction row.
 */
package entities;

/**
 * A purchase register row.
 */
public class EMobileTransaction2 extends EMobileTransaction {
    public String GodownName;
    public String ContactNumber;
    public int ExceededDays;
    public double PurchaseAmount;
}
