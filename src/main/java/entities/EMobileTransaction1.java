package entities;

/**
 * A sale register row.
 */
public class EMobileTransaction1 extends EMobileTransaction {
    public String GodownName;
    public double SaleAmount;
}
