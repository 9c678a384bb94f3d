package entities;

/**
 * Base of the masters created on the device. Abstract, so only subclasses such as
 * EMobilePartyMaster are created.
 */
public abstract class EMobileMaster {
    public long MID;
    public long Code;
    public byte Type;

    public byte Status;
    public byte Lock;
    public String Error;

    /**
     * UserEmail and UserPassword are transient, so the credentials stay out of serialization.
     */
    public transient String UserEmail;
    public transient String UserPassword;
}
