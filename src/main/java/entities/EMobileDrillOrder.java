/*
 * Serializable order row for one account and item, giving reference, dates, type, price, unit, and
 * both the full and the balance quantity and amount.
 */
package entities;

import java.io.Serializable;

public class EMobileDrillOrder implements Serializable {
    public long AccountCode;
    public String AccountName;

    public String DateString;
    public long VoucherCode;
    public long ReferenceCode;
    public String ReferenceNumber;
    public String DueDateString;
    public short Type;
    public String TypeName;
    public double Price;
    public String UnitName;
    public double Quantity;
    /**
     * The balance fields are stored beside Quantity and Amount; nothing here derives one from the
     * other.
     */
    public double BalQuantity;
    public double Amount;
    public double BalAmount;
    public String ItemName;
}
