package requests;

import entities.EMobilePartyMaster;

public class SyncPartyMasterRequest {
    public long UserID;
    public EMobilePartyMaster PartyMaster;
}
