package responses;

import entities.EMobileUnapprovedMaster;

public class UnapprovedMasterResponse {
    public EMobileUnapprovedMaster UnapprovedMasters;
}
