package entities;

/**
 * GST split of one item line. Every value is a plain double and nothing here adds them up.
 */
public class EMobileItemTax {
    public double CgstRate;
    public double CgstAmount;
    public double SgstRate;
    public double SgstAmount;
    public double IgstRate;
    public double IgstAmount;
    public double CessRate;
    public double CessAmount;

    public double TotalGstAmount;
}
