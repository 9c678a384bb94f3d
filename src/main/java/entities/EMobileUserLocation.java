/*
 * One recorded position of a user, with its date and address text.
 */
package entities;

public class EMobileUserLocation {
    public long UserID;
    public String Username;
    public String DateString;
    public String Address;
    public double Latitude;
    public double Longitude;
}
