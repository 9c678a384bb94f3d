/*
 * A party master created on the device, carrying its name, group, address, contact, position and
 * signature on top of the EMobileMaster fields.
 */
package entities;

import java.util.UUID;

public class EMobilePartyMaster extends EMobileMaster {
    /**
     * Every new instance draws a fresh random UID.
     */
    public String UID = UUID.randomUUID().toString();
    public long UserID;
    public long CompanyID;
    /**
     * CompanyName and CompanyPrint are text copies kept beside CompanyID; nothing here keeps them
     * matched.
     */
    public String CompanyName;
    public String CompanyPrint;
    public String DateString;

    public String Name;
    public String Alias;
    public String Print;

    public long GroupCode;
    public String GroupName;
    public String GroupPrint;

    public String AddressLine1;
    public String AddressLine2;
    public String AddressLine3;
    public String Pincode;
    public long CountryCode;
    public long StateCode;
    public String Mobile;
    public String Email;

    /**
     * Latitude and Longitude are plain doubles that stay 0 when never set.
     */
    public double Latitude;
    public double Longitude;
    public String Location;
    public String Signature;

    /**
     * Every instance starts with Type 2 on the inherited field.
     */
    public EMobilePartyMaster() {
        Type = 2;
    }
}
