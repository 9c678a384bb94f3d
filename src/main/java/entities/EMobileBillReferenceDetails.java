/*
 * Serializable detail row for a bill reference, carrying the document code, type, reference,
 * dates, number, and the total, adjusted, closing and line amounts.
 */
package entities;

import java.io.Serializable;

public class EMobileBillReferenceDetails implements Serializable {
    public String CompanyName;

    public long Code;
    /**
     * Type is a numeric code, and TypeName holds its display text.
     */
    public short Type;
    public String RefNo;
    public String DateString;
    public String DueDateString;
    public String TypeName;
    public String Number;
    public double TotalAmount;
    public double AmountAdjusted;
    public double ClosingAmount;
    public double Amount;
}
