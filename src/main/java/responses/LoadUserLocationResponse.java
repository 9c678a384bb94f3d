package responses;

import entities.EMobileUserLocation;

import java.util.List;

public class LoadUserLocationResponse {
    public List<EMobileUserLocation> UserLocations;
}
