/*
 * Stores attendance records in the Attendance table and reads them back as EMobileAttendance
 * objects. Unlike the amount helper, each method opens its own database from Base and closes it in
 * finally, so calls need no surrounding setup and share no open handle. Reads fill objects column
 * by column, converting the Date column through convertFromSQLiteDateTime, and save converts back
 * with convertToSQLiteDateTime. Status and Error are exposed separately through getStatus,
 * setStatus and getError, which look rows up by MID. Every failure is rethrown as SQLiteException
 * with only the original message.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import entities.EMobileAttendance;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MobileAttendance extends Base {

    public MobileAttendance(Context context) {
        super(context);
    }

    /**
     * Returns only the first matching row, because the loop returns on its first pass; null comes
     * back when nothing matches. MID, CompanyID, CompanyName and the coordinates are left unset in
     * the result.
     */
    public EMobileAttendance get(long companyID, long mobileAttendanceID) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getAttendance(), companyID, mobileAttendanceID), null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    EMobileAttendance attendance = new EMobileAttendance();

                    attendance.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    attendance.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    attendance.Username = cursor.getString(cursor.getColumnIndexOrThrow("UserName"));
                    attendance.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                    attendance.Description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
                    attendance.LivePhoto = cursor.getString(cursor.getColumnIndexOrThrow("Picture"));
                    attendance.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                    attendance.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                    attendance.Error = cursor.getString(cursor.getColumnIndexOrThrow("Error"));

                    return attendance;
                }
            }
        } catch (Exception e) {
            // Catching Exception here also rewraps the error from getColumnIndexOrThrow when an
            // expected column is missing from the query result.
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return null;
    }

    /**
     * Inserts one record inside a transaction. setTransactionSuccessful is reached only after
     * execute succeeds, so endTransaction in finally commits on success and rolls back on any
     * exception. The row's user comes from the userID argument, not attendance.UserID.
     */
    public void save(long userID, EMobileAttendance attendance) {

        SQLiteDatabase db = null;
        SQLiteStatement statement = null;

        try {
            String sql = String.format(Locale.US, QueryHelper.insertAttendance());

            db = this.getReadableDatabase();

            db.beginTransactionNonExclusive();
            statement = db.compileStatement(sql);
            // Bind positions start at 1 and run to 11 in the order below, which must match the
            // placeholder order of the insert query; adding a column means inserting a bind at the
            // matching position. bindString throws on a null argument, so a null UID, Username,
            // Description, Location or LivePhoto fails the save.
            int index = 1;

            statement.bindString(index++, attendance.UID);
            statement.bindLong(index++, userID);
            statement.bindLong(index++, attendance.CompanyID);
            statement.bindString(index++, convertToSQLiteDateTime(attendance.DateString));
            statement.bindString(index++, attendance.Username);
            statement.bindString(index++, attendance.Description);
            statement.bindDouble(index++, attendance.Latitude);
            statement.bindDouble(index++, attendance.Longitude);
            statement.bindString(index++, attendance.Location);
            statement.bindString(index++, attendance.LivePhoto);
            statement.bindLong(index++, attendance.Status);

            statement.execute();
            statement.clearBindings();

            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (statement != null) {
                statement.close();
            }

            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Deletes by MID alone; the userID argument takes no part in the match. Deleting a MID that
     * does not exist removes nothing and raises no error.
     */
    public void deleteAttendance(long userID, long mobileAttendanceID) {

        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();
            db.delete("Attendance", String.format("[MID] = ?"), new String[]{String.valueOf(mobileAttendanceID)});
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns an empty list, never null, when nothing matches, unlike MobileAmount.listAmount. The
     * three arguments are formatted straight into the query text, so filterString becomes part of
     * the SQL as given.
     */
    public List<EMobileAttendance> listAttendance(long userID, byte status, String filterString) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        List<EMobileAttendance> attendances = new ArrayList<>();

        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.listAttendance(), userID, status, filterString), null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    EMobileAttendance attendance = new EMobileAttendance();

                    attendance.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    attendance.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    attendance.Username = cursor.getString(cursor.getColumnIndexOrThrow("UserName"));
                    attendance.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    attendance.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                    // Unlike get, this fills MID, which getStatus, setStatus, getError and
                    // deleteAttendance take as their key, plus CompanyID and the company Name
                    // column.
                    attendance.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    attendance.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                    attendance.Description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
                    attendance.LivePhoto = cursor.getString(cursor.getColumnIndexOrThrow("Picture"));
                    attendance.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                    attendance.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                    attendance.Error = cursor.getString(cursor.getColumnIndexOrThrow("Error"));

                    attendances.add(attendance);
                }
            }
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return attendances;
    }

    /**
     * Returns 0 when no row matches, so a missing record cannot be told apart from one whose
     * status is 0. Only the first row is read.
     */
    public byte getStatus(long mobileAttendanceID) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getAttendanceStatus(), mobileAttendanceID), null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                byte status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));

                return status;
            }
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return 0;
    }

    /**
     * Updating a MID with no row changes nothing and raises no error. The status is stored as its
     * byte value, so a negative byte stays negative.
     */
    public void setStatus(long mobileAttendanceID, byte status) {
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("Status", status);

            db.update("Attendance", values, String.format("[MID] = ?"), new String[]{String.valueOf(mobileAttendanceID)});
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns null both when no row matches and when the Error column itself is NULL, so callers
     * cannot separate the two cases from the result.
     */
    public String getError(long mobileAttendanceID) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getAttendanceError(), mobileAttendanceID), null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndexOrThrow("Error"));
            }
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return null;
    }
}
