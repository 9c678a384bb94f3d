/*
 * Abstract base for voucher wrappers that keeps the database object handed in by a subclass and
 * forwards status, lock and error reads and writes for one voucher MID. The same object is also
 * passed to Base, so both layers use one instance.
 */
package business;

import android.content.Context;

public abstract class MobileVoucher extends Base {

    database.MobileVoucher dal;

    public MobileVoucher(Context context, database.MobileVoucher dal) {
        super(context, dal);
        this.dal = dal;
    }

    public byte getStatus(long MID) {
        return dal.getStatus(MID);
    }

    public void setStatus(long MID, byte status) {
        dal.setStatus(MID, status);
    }

    /**
     * Lock is read and written as a byte, by MID alone, with no company ID.
     */
    public byte getLock(long MID) {
        return dal.getLock(MID);
    }

    public void setLock(long MID, byte locked) {
        dal.setLock(MID, locked);
    }

    public String getError(long MID) {
        return dal.getError(MID);
    }
}
