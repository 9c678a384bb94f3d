package entities;

import java.util.UUID;

/**
 * Base of every voucher. Abstract, so only subclasses are created; each concrete voucher sets its
 * own Type in its constructor.
 */
public abstract class EMobileVoucher {
    /**
     * Every new instance draws a fresh random UID.
     */
    public String UID = UUID.randomUUID().toString();
    public long MID;
    public long Code;
    public byte Type;

    public long UserID;
    /**
     * UserEmail and UserPassword are transient, so the credentials stay out of serialization.
     */
    public transient String UserEmail;
    public transient String UserPassword;

    public long CompanyID;
    public String CompanyName;
    public String CompanyPrintName;

    public String Number;
    public String DateString;
    public String Narration;

    public double Latitude;
    public double Longitude;
    public String Location;
    public String Signature;

    public byte Status;
    public byte Lock;
    public String Error;
}
