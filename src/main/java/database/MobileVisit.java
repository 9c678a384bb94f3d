/*
 * Stores and queries visit records in the local SQLite database: saving a new visit, loading one
 * visit or a filtered list, deleting by MID, and reading or updating the Status and Error columns.
 * Dates pass through the inherited convertToSQLiteDateTime on the way in and
 * convertFromSQLiteDateTime on the way out, so callers work with DateString values. Single-row
 * lookups, deletes and status updates are keyed by MID, while save binds a UID. Each method opens
 * its own database handle, closes it in finally, and rethrows any failure as an SQLiteException
 * carrying only the message.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import entities.EMobileVisit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MobileVisit extends Base {

    public MobileVisit(Context context){
        super(context);
    }

    /**
     * Walks every matching row and overwrites result each time, so with several matches the last
     * row wins. Returns null when none match.
     */
    public EMobileVisit get(long userID,long mid) {

        EMobileVisit result = null;

        SQLiteDatabase db = null;

        Cursor cursor = null;

        try {

            db = getReadableDatabase();

            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getVisit(), userID,mid),
                                                                                  null);

            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {

                    // Only the columns read below are filled. CompanyID, PartyName, UserName, MID
                    // and the coordinates are not set here.
                    result = new EMobileVisit();

                    result.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));

                    // Stored SQLite date text is converted with convertFromSQLiteDateTime, the
                    // counterpart of the conversion applied in save.
                    result.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));

                    result.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));

                    result.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));

                    result.Description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));

                    // The Picture column holds what save binds from LivePhoto.
                    result.LivePhoto = cursor.getString(cursor.getColumnIndexOrThrow("Picture"));

                    result.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));

                    result.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));

                    result.Error = cursor.getString(cursor.getColumnIndexOrThrow("Error"));
                }
            }

        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {

            if (cursor != null)
                cursor.close();

            if (db !=null)
                db.close();

        }

        return result;

    }

    /**
     * Inserts one visit in its own transaction. The userID argument, not visit.UserID, is what
     * gets stored.
     */
    public void save(long userID,EMobileVisit visit){

        SQLiteDatabase db = null;
        SQLiteStatement statement = null;

        try {

                String query = String.format(Locale.US, QueryHelper.insertVisit());

                db = getReadableDatabase();

                db.beginTransactionNonExclusive();

                statement = db.compileStatement(query);

                statement.bindString(1, visit.UID);
                statement.bindLong(2, userID);
                statement.bindLong(3, visit.CompanyID);
                // A null UID, Description, Location or LivePhoto makes bindString throw, so
                // nothing is committed.
                statement.bindString(4, convertToSQLiteDateTime(visit.DateString));
                statement.bindLong(5, visit.PartyCode);
                statement.bindString(6, visit.Description);
                statement.bindDouble(7, visit.Latitude);
                statement.bindDouble(8, visit.Longitude);
                statement.bindString(9, visit.Location);
                statement.bindString(10, visit.LivePhoto);
                statement.bindLong(11, visit.Status);

                statement.execute();

                statement.clearBindings();

                // Reached only after execute succeeds; otherwise endTransaction in finally rolls
                // the insert back.
                db.setTransactionSuccessful();

        } catch (Exception ex) {

            throw new SQLiteException(ex.getMessage());

        } finally {

            if (statement != null)
                statement.close();
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    public void deleteVisit(long userID,long mid)
    {
        SQLiteDatabase db = null;

        try {

            db = getWritableDatabase();

            // MID is passed as a bound argument, so its value never enters the SQL text. An MID
            // with no row deletes nothing and raises no error.
            db.delete("Visit", String.format("[MID] = ?"),
                                                                   new String[]{String.valueOf(mid)});

        } catch (Exception e) {

            throw new SQLiteException(e.getMessage());

        } finally {

            if (db != null)
                db.close();
        }

    }

    /**
     * Returns an empty list, never null, when nothing matches. Rows come back in whatever order
     * the query template sets.
     */
    public List<EMobileVisit> listVisit(long userID,byte status,String search)
    {
        List<EMobileVisit> results = new ArrayList<>();

        Cursor cursor = null;

        SQLiteDatabase db = null;

        try {

            db = getReadableDatabase();

            // Single quotes are doubled so the search text stays inside its SQL string literal
            String safeSearch = search == null ? null : search.replace("'", "''");

            cursor = db.rawQuery(String.format(Locale.US,QueryHelper.listVisit(), userID,status,safeSearch),
                                                                                    null);

            if (cursor!=null && cursor.getCount()>0) {

                while (cursor.moveToNext()) {

                    EMobileVisit visit = new EMobileVisit();

                    visit.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));

                    visit.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));

                    visit.UserName = cursor.getString(cursor.getColumnIndexOrThrow("UserName"));

                    visit.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));

                    visit.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));

                    visit.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));

                    // The company's display name arrives in a column named Name, not CompanyName.
                    visit.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));

                    visit.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));

                    visit.PartyName       = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));

                    visit.Description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));

                    visit.LivePhoto = cursor.getString(cursor.getColumnIndexOrThrow("Picture"));

                    visit.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));

                    visit.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));

                    visit.Error = cursor.getString(cursor.getColumnIndexOrThrow("Error"));

                    // Each row becomes a fresh object, so list entries share no state.
                    results.add(visit);
                }
            }

        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {

            if (cursor != null)
                cursor.close();

            if (db !=null)
                db.close();

        }

        return results;

    }

    /**
     * Returns the stored status of the first matching row, or 0 when none matches, so a missing
     * visit and a stored status of 0 look the same to the caller.
     */
    public byte getStatus(long mid) {

        SQLiteDatabase db = null;

        Cursor cursor = null;

        try {

            db = getReadableDatabase();

            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getVisitStatus(), mid),null);

            if (cursor != null && cursor.getCount()>0) {

                    cursor.moveToFirst();

                    // Returning inside try still runs the finally block, so the cursor and
                    // database are closed before the value reaches the caller.
                    return (byte)cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
            }

        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {

            if (cursor != null)
                cursor.close();

            if (db !=null)
                db.close();

        }

        return 0;

    }

    /**
     * Updates only the Status column. An MID with no row changes nothing and raises no error,
     * since the update's row count is not checked.
     */
    public void setStatus(long mid,byte status) {

        SQLiteDatabase db = null;

        try {

           db = getWritableDatabase();

            ContentValues cv = new ContentValues();

            // The byte goes in through ContentValues, so update binds it as a parameter rather
            // than formatting it into the SQL.
            cv.put("Status", status);

            db.update("Visit", cv,
                                       String.format("[MID] = ?"),
                                       new String[]{String.valueOf(mid)});

        } catch (Exception e) {

            throw new SQLiteException(e.getMessage());

        } finally {

            if (db != null)
                db.close();
        }
    }

    /**
     * Returns null both when no visit has this MID and when its Error column is NULL.
     */
    public String getError(long mid){

        String e = null;

        SQLiteDatabase db = null;

        Cursor cursor = null;

        try {

            db = getReadableDatabase();

            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getVisitError(), mid), null);

            if (cursor!=null && cursor.getCount()>0) {

               cursor.moveToFirst();

                e = cursor.getString(cursor.getColumnIndexOrThrow("Error"));
            }

        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();

            if (db != null)
                db.close();
        }

        return e;
    }


}
