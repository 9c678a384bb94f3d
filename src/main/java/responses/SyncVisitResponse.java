package responses;

import entities.EMobileVisit;

public class SyncVisitResponse {
    public EMobileVisit Visit;
}
