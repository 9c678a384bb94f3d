package responses;

import entities.EMobileAccountFullEx;

public class AccountMasterFullExResponse {
    public EMobileAccountFullEx Master;
}
