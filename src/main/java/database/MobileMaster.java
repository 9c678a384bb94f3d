/*
 * Reads the Status, Lock and Error of a master record by MID through QueryHelper templates, and
 * updates Status and Lock in MasterLocal. Each call opens and closes its own database. Lookups
 * return 0 or null when no row comes back, so a missing record reads the same as a stored zero or
 * NULL. The Load methods build fixed key/label choice lists for call status, sub-status and next
 * action without touching the database.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EKeyValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MobileMaster extends Base {

    /***************
     * constructor *
     ***************/

    public MobileMaster(Context context) {
        super(context);
    }

    /********************
     * global functions *
     ********************/
    public byte getStatus(long MID) {
        // Returns the first row's Status narrowed to byte, or 0 when the query returns nothing, so
        // a missing record cannot be told apart from status 0. Locale.US keeps MID formatted as
        // ASCII digits.
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            cursor = database.rawQuery(String.format(Locale.US, QueryHelper.getMasterStatus(), MID), null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                return (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
            } else {
                return 0;
            }
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Updates Status on every MasterLocal row with this MID, binding MID as a string argument; if
     * no row matches, nothing is written and no error is raised.
     */
    public void setStatus(long MID, byte status) {
        SQLiteDatabase database = null;
        try {
            database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Status", status);
            database.update("MasterLocal", values, String.format("[MID] = ?"), new String[]{String.valueOf(MID)});
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Same pattern as getStatus for the Lock column, including 0 when no row is found.
     */
    public byte getLock(long MID) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            cursor = database.rawQuery(String.format(Locale.US, QueryHelper.getMasterLock(), MID), null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                return (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
            } else {
                return 0;
            }
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Writes Lock the same way setStatus writes Status: a single update on rows with this MID,
     * silently doing nothing if none exist.
     */
    public void setLock(long MID, byte lock) {
        SQLiteDatabase database = null;
        try {
            database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Lock", lock);
            database.update("MasterLocal", values, String.format("[MID] = ?"), new String[]{String.valueOf(MID)});
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Returns null both when no row matches and when the stored Error is NULL, since
     * Cursor.getString returns null for a NULL column.
     */
    public String getError(long MID) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            cursor = database.rawQuery(String.format(Locale.US, QueryHelper.getMasterError(), MID), null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndexOrThrow("Error"));
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    /******************
     * public function *
     ******************/

    public List<EKeyValuePair> LoadCallStatus(long userID) {

        // Returns a new mutable list for any positive userID and null for zero or negative;
        // callers may change the list without affecting later calls. Keys are numeric codes
        // written as strings.
        if (userID > 0) {
            List<EKeyValuePair> keyValuePairs = new ArrayList<>();
            keyValuePairs.add(new EKeyValuePair(String.valueOf(0), "Open"));
            keyValuePairs.add(new EKeyValuePair(String.valueOf(1), "Closed"));
            return keyValuePairs;
        }
        return null;
    }

    public List<EKeyValuePair> LoadCallSubStatusForClosedCall(long userID) {
        // Same positive-userID gate. Keys come from String.valueOf(long), e.g. 1201L gives the key
        // "1201"; the list keeps insertion order, not key order.
        if (userID > 0) {
            List<EKeyValuePair> dataList = new ArrayList<>();
            dataList.add(new EKeyValuePair(String.valueOf(1201L), "Cancelled"));
            dataList.add(new EKeyValuePair(String.valueOf(308L), "Successful"));
            dataList.add(new EKeyValuePair(String.valueOf(1200L), "Unsuccessful"));
            return dataList;
        }
        return null;
    }

    public List<EKeyValuePair> LoadCallSubStatusForOpenCall(long userID) {
        // Same gate and null result as the closed-call list, with three open-call choices.
        if (userID > 0) {
            List<EKeyValuePair> keyValuePairs = new ArrayList<>();
            keyValuePairs.add(new EKeyValuePair(String.valueOf(309L), "Active"));
            keyValuePairs.add(new EKeyValuePair(String.valueOf(1202L), "Hold"));
            keyValuePairs.add(new EKeyValuePair(String.valueOf(1203L), "Under Process"));
            return keyValuePairs;
        }
        return null;
    }

    public List<EKeyValuePair> LoadCallNextAction(long userID) {
        // Same gate; the five entries are ordered alphabetically by label, not by key.
        if (userID > 0) {
            List<EKeyValuePair> keyValuePairs = new ArrayList<>();
            keyValuePairs.add(new EKeyValuePair(String.valueOf(1209L), "Call"));
            keyValuePairs.add(new EKeyValuePair(String.valueOf(1211L), "E-Mail"));
            keyValuePairs.add(new EKeyValuePair(String.valueOf(1210L), "SMS"));
            keyValuePairs.add(new EKeyValuePair(String.valueOf(351L), "Specify Later"));
            keyValuePairs.add(new EKeyValuePair(String.valueOf(1212L), "Visit"));
            return keyValuePairs;
        }
        return null;
    }
}
