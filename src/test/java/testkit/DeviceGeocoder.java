package testkit;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder for tests that need an address for a position (Robolectric's own answers
 * with none): every position is at ADDRESS. Use with @Config(shadows = DeviceGeocoder.class).
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    public static final String ADDRESS = "MI Road, Jaipur";

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, ADDRESS);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        List<Address> addresses = new ArrayList<>();
        addresses.add(address);
        return addresses;
    }
}
