/*
 * Forwards the reads, updates and lock changes used when syncing masters, vouchers, attendance,
 * visits and call reports. Masters and vouchers each have their own lock pair, read and set by
 * MID. The constructor makes two database.SyncData objects, one for Base and one kept in dal;
 * destroy closes the kept one.
 */
package business;

import android.content.Context;

import entities.EMobileAttendance;
import entities.EMobileCallReportVoucher;
import entities.EMobileMaster;
import entities.EMobileVisit;
import entities.EMobileVoucher;

import java.util.List;

public class SyncData extends Base {

    database.SyncData dal;

    public SyncData(Context context) {
        super(context, new database.SyncData(context));
        dal = new database.SyncData(context);
    }

    @Override
    public void destroy() {
        if (dal != null) {
            dal.close();
        }
    }

    /**
     * masterType and status are ints here, while other wrappers pass voucher status as a byte.
     */
    public List<EMobileMaster> listMaster(int masterType) {
        return dal.listMaster(masterType);
    }

    public EMobileMaster getMaster(long MID) {
        return dal.getMaster(MID);
    }

    public void updateMaster(EMobileMaster master) {
        dal.updateMaster(master);
    }

    public byte getMasterLock(long MID) {
        return dal.getMasterLock(MID);
    }

    public void setMasterLock(long MID, byte locked) {
        dal.setMasterLock(MID, locked);
    }

    public List<EMobileVoucher> listVoucher(int status) {
        return dal.listVoucher(status);
    }

    public EMobileVoucher getVoucher(long MID) {
        return dal.getVoucher(MID);
    }

    public void updateVoucher(EMobileVoucher voucher) {
        dal.updateVoucher(voucher);
    }

    /**
     * Attendance and visit reads need the company ID as well as the MID, unlike master and voucher
     * reads.
     */
    public EMobileAttendance getAttendance(long companyID, long MID) {
        return dal.getAttendance(companyID, MID);
    }

    public void updateAttendance(EMobileAttendance attendance) {
        dal.updateAttendance(attendance);
    }

    public EMobileVisit getVisit(long companyID, long MID) {
        return dal.getVisit(companyID, MID);
    }

    public void updateVisit(EMobileVisit visit) {
        dal.updateVisit(visit);
    }

    /**
     * Voucher lock is kept apart from the master lock above; both are bytes passed through
     * unchanged.
     */
    public byte getVoucherLock(long MID) {
        return dal.getVoucherLock(MID);
    }

    public void setVoucherLock(long MID, byte locked) {
        dal.setVoucherLock(MID, locked);
    }

    //CRM Report
    public void updateReportToSync(EMobileCallReportVoucher report) {
        // Call reports are updated and listed by status through their own database calls, not
        // through the voucher calls.
        dal.updateReportToSync(report);
    }

    public List<EMobileCallReportVoucher> listReportsToSync(
            int status) {
        return dal.listReportsToSync(status);
    }

}
