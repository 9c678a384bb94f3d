package entities;

/**
 * GST split of one item line. Every value is a plain double and nothing here adds them up.
 */
public class EMobileItemTax implements Cloneable {
    public double CgstRate;
    public double CgstAmount;
    public double SgstRate;
    public double SgstAmount;
    public double IgstRate;
    public double IgstAmount;
    public double CessRate;
    public double CessAmount;

    public double TotalGstAmount;

    /** A field-for-field copy, for sums (such as a print's GST summary) that must leave this tax as entered. */
    public EMobileItemTax copy() {
        try {
            return (EMobileItemTax) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
