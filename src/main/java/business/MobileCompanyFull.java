/*
 * Business wrapper for company records that passes list, get, save and version lookups to
 * database.MobileCompanyFull unchanged. destroy closes the data-access object held in this class.
 */
package business;

import android.content.Context;

import entities.EMobileCompanyFull;

import java.util.List;

public class MobileCompanyFull extends Base {
	database.MobileCompanyFull dal;

	public MobileCompanyFull(Context context) {
		super(context, new database.MobileCompanyFull(context));
		// Hides Base.dal with a second, separately constructed instance; destroy closes this one.
		dal = new database.MobileCompanyFull(context);
	}

	@Override
	public void destroy() {
		if (dal != null) dal.close();
	}

	public List<EMobileCompanyFull> listCompany(long id) {
		return dal.listCompany(id);
	}

	public EMobileCompanyFull getCompany(long mid, long profileMid) {
		return dal.getCompany(mid, profileMid);
	}

	public void saveCompany(long mid, List<EMobileCompanyFull> companies) {
		dal.saveCompany(mid, companies);
	}

	public String getCompanyVersion(long id) {
		return dal.getCompanyVersion(id);
	}

}
