/*
 * Business wrapper for attendance records. Each method passes its arguments straight to a
 * database.MobileAttendance object and returns its result, so lookup, sorting and status storage
 * all happen there. Call destroy when done to close that object.
 */
package business;

import android.content.Context;

import entities.EMobileAttendance;

import java.util.List;

public class MobileAttendance extends Base {
	database.MobileAttendance dal;

	public MobileAttendance(Context context) {
		super(context, new database.MobileAttendance(context));
		// This field hides Base.dal and gets its own instance, separate from the one passed to
		// super; destroy closes this one.
		dal = new database.MobileAttendance(context);
	}

	@Override
	public void destroy() {
		if (dal != null) dal.close();
	}

	public EMobileAttendance get(long date, byte available) {
		return dal.get(date, available);
	}

	public void save(long employee, EMobileAttendance attendance) {
		dal.save(employee, attendance);
	}

	public List<EMobileAttendance> listAttendance(long employee, byte status,
			String sortOrder) {
		return dal.listAttendance(employee, status, sortOrder);
	}

	public void deleteAttendance(long employee, long mid) {
		dal.deleteAttendance(employee, mid);
	}

	public byte getStatus(long id) {
		return dal.getStatus(id);
	}

	public void setStatus(long id, byte status) {
		dal.setStatus(id, status);
	}

	public String getError(long id) {
		return dal.getError(id);
	}
}
