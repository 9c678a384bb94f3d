/*
 * Reads and rewrites per-user, per-company account settings in the local SQLite database, using
 * query templates from QueryHelper that are filled in with String.format. getUserCompanySettings
 * maps at most one row onto an EMobileUserCompanySettings. saveUserCompanySettingsFast replaces
 * every stored row for a user with the given list inside one transaction. Each method opens its
 * own database handle and closes it before returning, so callers need no setup or cleanup, and any
 * failure reaches the caller as an SQLiteException carrying only the original message.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import entities.EMobileUserCompanySettings;

import java.util.List;
import java.util.Locale;

public class MobileUserCompanySettings extends Base {

    public MobileUserCompanySettings(Context context){

        super(context);
    }

    /**
     * Returns null when the query yields no row. Otherwise only the first row is read, so
     * duplicate matches for the same user and company are ignored.
     */
    public EMobileUserCompanySettings getUserCompanySettings(long userID, long companyID) {

        EMobileUserCompanySettings result = null;

        SQLiteDatabase db = null;

        Cursor cursor = null;

        try {


            db = getReadableDatabase();

            // Locale.US keeps the formatted IDs in ASCII digits whatever the device locale, so the
            // SQL text stays parseable.
            cursor = db.rawQuery(String.format(Locale.US,
                                  QueryHelper.getUserCompanySettings(),userID,companyID),null);

            if (cursor!=null && cursor.getCount()>0) {

                cursor.moveToFirst();


            result = new EMobileUserCompanySettings();

            // getColumnIndexOrThrow makes a missing column fail at once; its
            // IllegalArgumentException is caught below and rethrown as SQLiteException.
            result.SID = cursor.getLong(cursor.getColumnIndexOrThrow("SID"));

            result.Username = cursor.getString(cursor.getColumnIndexOrThrow("Username"));

            // The stored integer is narrowed to a byte, so values outside -128..127 wrap; for
            // example, 200 comes back as -56.
            result.ReceiptCashAccountMode  = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("ReceiptCashAccountMode"));
            result.ReceiptCashAccountCode  = cursor.getLong(cursor.getColumnIndexOrThrow("ReceiptCashAccountCode"));
            result.ReceiptCashAccountName  = cursor.getString(cursor.getColumnIndexOrThrow("ReceiptCashAccountName"));

            result.ReceiptBankAccountMode  = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("ReceiptBankAccountMode"));
            result.ReceiptBankAccountCode  = cursor.getLong(cursor.getColumnIndexOrThrow("ReceiptBankAccountCode"));
            result.ReceiptBankAccountName  = cursor.getString(cursor.getColumnIndexOrThrow("ReceiptBankAccountName"));

            result.PaymentCashAccountMode  = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("PaymentCashAccountMode"));
            result.PaymentCashAccountCode  = cursor.getLong(cursor.getColumnIndexOrThrow("PaymentCashAccountCode"));
            result.PaymentCashAccountName  = cursor.getString(cursor.getColumnIndexOrThrow("PaymentCashAccountName"));

            result.PaymentBankAccountMode  = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("PaymentBankAccountMode"));
            result.PaymentBankAccountCode  = cursor.getLong(cursor.getColumnIndexOrThrow("PaymentBankAccountCode"));
            result.PaymentBankAccountName  = cursor.getString(cursor.getColumnIndexOrThrow("PaymentBankAccountName"));

            }

        } catch (Exception e)
        {
            // Only the message survives here; the original exception type and stack trace are not
            // kept.
            throw new SQLiteException(e.getMessage());
        } finally {

            if (cursor!=null)
                cursor.close();

            if (db != null)
                db.close();
        }

        return result;
    }

    /**
     * Deletes the user's rows and then inserts each list item within one transaction, so the
     * stored set changes all at once. An empty list leaves the user with no rows.
     */
    public void saveUserCompanySettingsFast(long userID,List<EMobileUserCompanySettings> userCompanySettings){

        SQLiteDatabase db = null;

        SQLiteStatement statement = null;

        try {

            String deleteQuery = String.format(Locale.US, QueryHelper.deleteUserCompanySettings(),userID);

            String insertQuery = String.format(Locale.US,QueryHelper.saveUserCompanySettings());

            db = getWritableDatabase();

            // If any bind or insert throws, setTransactionSuccessful is skipped and endTransaction
            // rolls back, undoing the delete as well.
            db.beginTransactionNonExclusive();

            db.execSQL(deleteQuery);

            // The statement is compiled once and reused for every item. clearBindings after each
            // execute keeps one row's values from carrying into the next.
            statement = db.compileStatement(insertQuery);

            for(int i = 0; i < userCompanySettings.size(); i++) {

                EMobileUserCompanySettings str = userCompanySettings.get(i);

                statement.bindLong(1, str.SID);
                statement.bindLong(2, str.UserID);
                statement.bindLong(3, str.CompanyID);
                // bindString rejects null, so a null name throws and aborts the whole save.
                statement.bindString(4, str.Username);

                // The byte mode is widened to long, so a mode read back as -56 is stored as -56.
                statement.bindLong(5, str.ReceiptCashAccountMode);
                statement.bindLong(6, str.ReceiptCashAccountCode);
                statement.bindString(7, str.ReceiptCashAccountName);

                statement.bindLong(8, str.ReceiptBankAccountMode);
                statement.bindLong(9, str.ReceiptBankAccountCode);
                statement.bindString(10, str.ReceiptBankAccountName);

                statement.bindLong(11, str.PaymentCashAccountMode);
                statement.bindLong(12, str.PaymentCashAccountCode);
                statement.bindString(13, str.PaymentCashAccountName);

                statement.bindLong(14, str.PaymentBankAccountMode);
                statement.bindLong(15, str.PaymentBankAccountCode);
                statement.bindString(16, str.PaymentBankAccountName);

                statement.execute();

                statement.clearBindings();
            }

            db.setTransactionSuccessful();

        }catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }finally {

            if (statement != null)
                statement.close();

            if (db != null) {

                // endTransaction must run before close, and it commits only if
                // setTransactionSuccessful was reached.
                db.endTransaction();

                db.close();
            }
        }

    }

}
