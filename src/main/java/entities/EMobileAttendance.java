/*
 * One attendance entry with company, user, date, description, status, location and coordinates,
 * photo, device and error text.
 */
package entities;

import java.util.UUID;

public class EMobileAttendance {

    /**
     * Each new instance gets its own random UUID string, so two entries built separately get
     * different ids.
     */
    public String UID = UUID.randomUUID().toString();
    public long MID, CompanyID, UserID;
    public String Username;
    public String DateString;
    public String Description;
    public byte Status;
    public String Location;
    public double Latitude;
    public double Longitude;
    public String LivePhoto;
    public String Device;
    public String Error;

    /**
     * The company and user credential fields are transient, so Java serialization and Gson by
     * default skip them.
     */
    public transient String CompanyName;
    public transient String CompanyPrint;
    public transient String UserEmail;
    public transient String UserPassword;
}
