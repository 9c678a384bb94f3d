/*
 * Serializable bill row that adds total and pending amounts, due date, reference number, exceeded
 * days and contact number to the fields of EMobileTransactionBase.
 */
package entities;

import java.io.Serializable;

public class EMobileBill extends EMobileTransactionBase implements Serializable {
    public double TotalAmount;
    public double PendingAmount;
    public String DueDateString;
    public String ReferenceNumber;
    public int ExceededDays;
    public String ContactNumber;
}
