/*
 * Summary of one bill reference, with its total, adjusted and closing amounts and the list of
 * detail rows behind it.
 */
package entities;

import java.util.List;

public class EMobileBillReference {
    public String CompanyName;
    public String RefNo;
    public double TotalAmount;
    public double AmountAdjusted;
    public double ClosingAmount;

    public List<EMobileBillReferenceDetails> bills;
}
