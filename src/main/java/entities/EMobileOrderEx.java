/*
 * A serializable record with no behaviour, holding its dates as text.
 */
package entities;

import java.io.Serializable;

/**
 * One voucher that adjusted a pending order.
 */
public class EMobileOrderEx implements Serializable {
    public long VoucherCode;
    public long ReferenceCode;
    public short Type;
    public String TypeName;

    public String DateString;
    public String DueDateString;
    public String Narration;
    /**
     * Quantity and AdjustQuantity are independent doubles; nothing here checks one against the
     * other.
     */
    public double Quantity;
    public double AdjustQuantity;
}
