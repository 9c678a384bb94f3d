package requests;

import entities.EMobileVisit;

public class SyncVisitRequest {
    public long UserID;
    public EMobileVisit Visit;
}
