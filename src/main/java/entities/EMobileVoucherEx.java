package entities;

import java.io.Serializable;

/**
 * A voucher waiting for approval, as the server lists it.
 */
public class EMobileVoucherEx implements Serializable {
    public long Code;
    public byte Type;
    public String TypeName;

    public String Series;
    public String Number;
    public String DateString;
    public String Narration;
    public double Amount;

    public String CreatedBy;
    public String CreationTimeString;
    public String RejectedBy;
    public String RejectionReason;
    public String RejectionTimeString;
}
