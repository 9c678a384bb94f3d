package entities;

import java.util.UUID;

public class EMobileVisit {
    /**
     * Every new instance draws a fresh random UID.
     */
    public String UID = UUID.randomUUID().toString();
    public long MID;
    public long UserID;
    public String UserName;

    public long CompanyID;
    public String CompanyName;
    public long PartyCode;
    public String PartyName;

    public String DateString;
    public String Description;
    public double Latitude;
    public double Longitude;
    public String Location;
    public String LivePhoto;

    public byte Status;
    public String Error;

    /**
     * UserEmail and UserPassword are transient, so the credentials stay out of serialization.
     */
    public transient String UserEmail;
    public transient String UserPassword;
}
