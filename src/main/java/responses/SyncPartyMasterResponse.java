package responses;

import entities.EMobilePartyMaster;

public class SyncPartyMasterResponse {
    public EMobilePartyMaster PartyMaster;
}
