/*
 * Reads one company setting record per company and user, and saves a batch of them through the
 * database layer's fast save. As in the other wrappers, the object given to Base and the one kept
 * in dal are separate instances, and destroy closes the kept one.
 */
package business;

import android.content.Context;

import entities.EMobileUserCompanySettings;

import java.util.List;

public class MobileUserCompanySettings extends Base {

    database.MobileUserCompanySettings dal;

    public MobileUserCompanySettings(Context context) {
        super(context, new database.MobileUserCompanySettings(context));
        dal = new database.MobileUserCompanySettings(context);
    }

    @Override
    public void destroy() {
        if (dal != null) {
            dal.close();
        }
    }

    public EMobileUserCompanySettings getUserCompanySettings(long companyID, long userID) {
        return dal.getUserCompanySettings(companyID, userID);
    }

    /**
     * Saving goes through saveUserCompanySettingsFast; the whole list is passed in one call.
     */
    public void saveUserCompanySettings(long userID, List<EMobileUserCompanySettings> items) {
        dal.saveUserCompanySettingsFast(userID, items);
    }
}
