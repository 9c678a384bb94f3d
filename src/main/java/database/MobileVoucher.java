/*
 * Reads and writes the Status, Lock and Error values of a voucher row, keyed by MID, through the
 * database helper supplied by Base. Each getter formats a QueryHelper query with the MID and reads
 * one named column from the first result row. When no row matches, the getter returns 0 or null.
 * Each setter updates the VoucherLocal row whose MID equals the argument. Every call opens its own
 * database handle and closes it, with any cursor, in finally, so calls share no state and can come
 * in any order. Any failure is rethrown as SQLiteException carrying only the original message.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.Locale;

public abstract class MobileVoucher extends Base
{

    public MobileVoucher(Context context)
    {
        super(context);
    }

    //region . Status .

    public byte getStatus(long mid)
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getReadableDatabase();
            // Locale.US keeps the MID formatted with ASCII digits whatever the device locale, so
            // the SQL text stays parseable.
            String sql = String.format(Locale.US,QueryHelper.getVoucherStatus(), mid);
            cursor = db.rawQuery(sql,null);

            if(cursor != null)
            {
                if(cursor.getCount() > 0)
                {
                    cursor.moveToFirst();

                    int index = cursor.getColumnIndexOrThrow("Status");

                    // Returning here still runs the finally block, so the cursor and database
                    // close before the value reaches the caller. The byte cast keeps only the low
                    // 8 bits: a stored 300 comes back as 44.
                    return (byte) cursor.getInt(index);
                }
            }
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if(cursor != null) cursor.close();
            if(db != null) db.close();
        }

        // Reached only when the query yields no row, so a caller cannot tell a missing voucher
        // from a stored status of 0.
        return 0;
    }

    public void setStatus(long mid, byte status)
    {
        SQLiteDatabase db = null;

        try
        {
            db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("Status", status);

            // The MID is bound as a parameter, not formatted into the SQL. If no row has that MID,
            // nothing changes and no error is raised.
            db.update("VoucherLocal", values, String.format("[MID] = ?"), new String[] { String.valueOf(mid) });
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if(db != null) db.close();
        }
    }

    //endregion Status .

    //region . Lock .

    public byte getLock(long mid)
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getReadableDatabase();
            String sql = String.format(Locale.US, QueryHelper.getVoucherLock(), mid);
            cursor = db.rawQuery(sql,null);

            if(cursor != null)
            {
                if(cursor.getCount() > 0)
                {
                    cursor.moveToFirst();

                    int index = cursor.getColumnIndexOrThrow("Lock");

                    return (byte) cursor.getInt(index);
                }
            }
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if(cursor != null) cursor.close();
            if(db != null) db.close();
        }

        // As in getStatus, no matching row gives 0 and values above 127 wrap when cast to byte.
        return 0;
    }

    public void setLock(long mid, byte lock)
    {
        SQLiteDatabase db = null;

        try
        {
            db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("Lock", lock);

            db.update("VoucherLocal", values, String.format("[MID] = ?"), new String[] { String.valueOf(mid) });
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if(db != null) db.close();
        }
    }

    //endregion Lock .

    //region . Error .

    public String getError(long mid)
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getReadableDatabase();
            String sql = String.format(Locale.US, QueryHelper.getVoucherError(), mid);
            cursor = db.rawQuery(sql,null);

            if(cursor != null)
            {
                if(cursor.getCount() > 0)
                {
                    cursor.moveToFirst();

                    int index = cursor.getColumnIndexOrThrow("Error");

                    return cursor.getString(index);
                }
            }
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if(cursor != null) cursor.close();
            if(db != null) db.close();
        }

        // null here means no row matched the MID.
        return null;
    }

    //endregion Error .
}
