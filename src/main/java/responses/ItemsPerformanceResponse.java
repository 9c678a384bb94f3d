package responses;

import entities.EMobileItemsPerformance;

public class ItemsPerformanceResponse {
    public EMobileItemsPerformance ItemsPerformance;
}
