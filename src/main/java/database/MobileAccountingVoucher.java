/*
 * Gives voucher subclasses access to the account amount rows stored under a voucher key. Each
 * list, save or delete request is handed to a short-lived MobileAmount built from the same
 * context. That MobileAmount works on the database handle the caller passes in and is closed
 * afterwards.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobileAccount;

import java.util.List;

public abstract class MobileAccountingVoucher extends MobileVoucher {
    public MobileAccountingVoucher(Context context) {
        super(context);
    }

    public List<EMobileAccount> listAmounts(SQLiteDatabase db, long key) {
        MobileAmount amount = null;
        try {
            amount = new MobileAmount(context);
            return amount.listAmount(db, key);
        } catch (Exception ex) {
            // Any failure is rethrown as SQLiteException carrying the original message.
            throw new SQLiteException(ex.getMessage());
        } finally {
            // The null check covers a MobileAmount constructor that threw before assignment, and
            // close runs even when the delegated call fails.
            if (amount != null) {
                amount.close();
            }
        }
    }

    public void saveAmounts(SQLiteDatabase db, long key,
                            List<EMobileAccount> items) {
        MobileAmount amount = null;
        try {
            amount = new MobileAmount(context);
            amount.saveAmount(db, key, items);
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (amount != null) {
                amount.close();
            }
        }
    }

    public void deleteAmounts(SQLiteDatabase db, long key) {
        MobileAmount amount = null;
        try {
            amount = new MobileAmount(context);
            amount.deleteAmountByVoucher(db, key);
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (amount != null) {
                amount.close();
            }
        }
    }
}
