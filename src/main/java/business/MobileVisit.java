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
     * Returns a single visit for the user and MID, not a list. Use listVisit when many are
     * needed.
     */
    public EMobileVisit get(long userID, byte mid) {
        return dal.get(userID, mid);
    }

    public void save(long userID, EMobileVisit visit) {
        dal.save(userID, visit);
    }

    public List<EMobileVisit> listVisit(long userID, byte status, String text) {
        return dal.listVisit(userID, status, text);
    }

    public void deleteVisit(long userID, long MID) {
        dal.deleteVisit(userID, MID);
    }

    /**
     * Status and error are read and set by visit MID only, with no user ID.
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
