/*
 * A serializable pending order line, listed by the pending sale and purchase order reports, with
 * its dates kept as text and its amounts as plain doubles.
 */
package entities;

import java.io.Serializable;

/**
 * One pending order line.
 */
public class EMobileOrder implements Serializable {
    public String AccountName;
    public String ItemName;
    public String UnitName;
    public String ReferenceNumber;
    public String DateString;
    public String DueDateString;

    public double Price;
    public double Quantity;
    public double Amount;
    public double PendingQuantity;
    public double PendingAmount;
}
