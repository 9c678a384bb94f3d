package responses;

import entities.EMobileItemFullEx;

public class ItemMasterFullExResponse {
    public EMobileItemFullEx Master;
}
