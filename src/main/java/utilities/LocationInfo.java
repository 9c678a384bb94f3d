package utilities;

/**
 * A recorded location: coordinates and the address found for them.
 */
public class LocationInfo {
    public double Latitude;
    public double Longitude;
    public String Address;
}
