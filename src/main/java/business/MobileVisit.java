package business;

import android.content.Context;

import entities.EMobileVisit;

import java.util.List;

/**
 * Business wrapper for visits. Every call passes straight through to dal.
 */
public class MobileVisit extends Base {

    database.MobileVisit dal;

    public MobileVisit(Context context) {
        super(context, new database.MobileVisit(context));
        dal = new database.MobileVisit(context);
    }

    @Override
    public void destroy() {
        if (dal != null) {
            dal.close();
        }
    }

    /**
     * Returns a single visit for the company and status, not a list. Use listVisit when many are
     * needed.
     */
    public EMobileVisit get(long companyID, byte status) {
        return dal.get(companyID, status);
    }

    public void save(long companyID, EMobileVisit visit) {
        dal.save(companyID, visit);
    }

    public List<EMobileVisit> listVisit(long companyID, byte status, String text) {
        return dal.listVisit(companyID, status, text);
    }

    public void deleteVisit(long companyID, long MID) {
        dal.deleteVisit(companyID, MID);
    }

    /**
     * Status and error are read and set by visit MID only, with no company ID.
     */
    public byte getStatus(long MID) {
        return dal.getStatus(MID);
    }

    public void setStatus(long MID, byte status) {
        dal.setStatus(MID, status);
    }

    public String getError(long MID) {
        return dal.getError(MID);
    }
}
