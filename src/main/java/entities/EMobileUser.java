/*
 * A user's name, contact, password, description and location-tracking flag, with SID.
 */
package entities;

public class EMobileUser {
    public long SID;
    public String Name;
    public String Email;
    public String Mobile;
    public String Password;
    public String Desc;
    public boolean TrackLocation;
}
