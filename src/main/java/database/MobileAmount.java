/*
 * Reads and writes the amount rows of one voucher in the AmountLocal table, always on a database
 * handle the caller supplies and never closes. listAmount maps query rows into EMobileAccount
 * objects. saveAmount replaces a voucher's rows by calling deleteAmountByVoucher and then
 * addAmount once per item. Every method rethrows any failure as SQLiteException carrying only the
 * original message.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobileAccount;

import enums.ReceiptBy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MobileAmount extends Base {

    Context context;

    public MobileAmount(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Returns null, not an empty list, when the query yields no rows. The cursor is closed here,
     * but db stays open for the caller. Locale.US keeps the formatted voucherID in ASCII digits.
     */
    public List<EMobileAccount> listAmount(SQLiteDatabase db, long voucherID) {

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.listAmountLocal(), voucherID), null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    List<EMobileAccount> amounts = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        EMobileAccount amount = new EMobileAccount();

                        amount.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                        amount.Code = cursor.getLong(cursor.getColumnIndexOrThrow("Code"));
                        amount.AccountName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                        amount.AccountPrintName = cursor.getString(cursor.getColumnIndexOrThrow("Print"));
                        amount.SerialNo = cursor.getInt(cursor.getColumnIndexOrThrow("SerialNo"));
                        amount.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Value"));
                        // By and AmountType are narrowed to byte, so a stored 200 would read back
                        // as -56; ByName is then derived from the narrowed By.
                        amount.By = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("By"));
                        amount.AmountType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("AmountType"));
                        amount.ByName = ReceiptBy.getName(amount.By);
                        amount.ShortNarration = cursor.getString(cursor.getColumnIndexOrThrow("ShortNarration"));
                        amount.VoucherID = cursor.getLong(cursor.getColumnIndexOrThrow("VoucherID"));

                        amounts.add(amount);
                    }

                    return amounts;
                } else
                    return null;
            } else
                return null;
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Stores the row under the voucherID argument, ignoring account.VoucherID, and writes the new
     * row id back into account.MID. AccountName and AccountPrintName are not written here.
     */
    public void addAmount(SQLiteDatabase db, long voucherID, EMobileAccount account) {

        ContentValues cv = null;

        try {
            cv = new ContentValues();
            cv.put("Code", account.Code);
            cv.put("SerialNo", account.SerialNo);
            cv.put("Value", account.Amount);
            cv.put("By", account.By);
            cv.put("AmountType", account.AmountType);
            cv.put("ShortNarration", account.ShortNarration);
            cv.put("VoucherID", voucherID);
            account.MID = db.insertOrThrow("AmountLocal", null, cv);
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cv != null)
                cv.clear();
        }
    }

    /**
     * Replaces rather than merges: all rows of the voucher are deleted first, so an empty list
     * leaves the voucher with no amounts. No transaction is begun here, so a failure after the
     * delete leaves only the rows inserted so far unless the caller holds one.
     */
    public void saveAmount(SQLiteDatabase db, long voucherID, List<EMobileAccount> amounts) {

        try {
            deleteAmountByVoucher(db, voucherID);

            for (int i = 0; i < amounts.size(); i++) {
                addAmount(db, voucherID, amounts.get(i));
            }
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void deleteAmountByVoucher(SQLiteDatabase db, long voucherID) {
        try {
            db.delete("AmountLocal", String.format("VoucherID = ?"), new String[]{String.valueOf(voucherID)});
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        }
    }
}
