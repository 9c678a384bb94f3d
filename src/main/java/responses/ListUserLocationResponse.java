package responses;

import entities.EMobileUserLocation;

import java.util.List;

public class ListUserLocationResponse {
    public List<EMobileUserLocation> UserLocations;
}
