package entities;

import java.io.Serializable;

/**
 * A master waiting for approval, as the server lists it.
 */
public class EMobileMasterEx implements Serializable {
    public long Code;
    public byte Type;
    public String TypeName;
    public String Name;
    public String DateString;

    public String CreatedBy;
    public String RejectedBy;
    public String RejectionReason;
    public String RejectionTimeString;
}
