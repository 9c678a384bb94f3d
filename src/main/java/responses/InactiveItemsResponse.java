package responses;

import entities.EMobileInactiveitems;

public class InactiveItemsResponse {
    public EMobileInactiveitems InactiveItems;
}
