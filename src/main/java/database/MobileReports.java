/*
 * Keeps mobile reports for each user as a response file on disk plus a metadata row in the
 * ReportLocal table. Saving writes the file first, then replaces any row for the same user, type
 * and request, inserts the new row, and trims that user's reports of that type to the report's
 * Count. Listing reads the rows back through the QueryHelper query, and loading reads a stored
 * file by path. Each public method opens and closes its own database handle and passes it to the
 * private helpers; failures are rethrown carrying only the original message.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobileReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import utilities.Utility;

public class MobileReports extends Base {
    public MobileReports(Context ctx) {
        super(ctx);
    }

    /**
     * Returns null rather than an empty list when the user has no reports of this type; any
     * failure becomes an SQLiteException and the handle is closed either way.
     */
    public List<EMobileReport> list(long userID, byte type) throws Exception {
        List<EMobileReport> reports;
        SQLiteDatabase db = null;

        try {
           db = this.getReadableDatabase();
           reports = listReport(db, userID, type);
        }
        catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        }
        finally {
            if(db != null) db.close();
        }

        return reports;
    }
    /**
     * The file is written before the row, so saveReport runs only if writeFile did not throw; any
     * failure is rethrown as a plain Exception with the original type dropped.
     */
    public void save(long userID, long companyID, EMobileReport report) throws Exception {
        try {
            Utility.writeFile(report.FilePath, report.Response);
            saveReport(userID, companyID, report);
        }
        catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Any read failure is rethrown as an IOException carrying only the message.
     */
    public String load(String FilePath) throws Exception {
        try {
           return Utility.readFile(FilePath, false);
        }
        catch (Exception ex) {
            throw new IOException(ex.getMessage());
        }
    }

    //region PRIVATE
    private void saveReport(long userID, long companyID, EMobileReport report) {
        SQLiteDatabase db = null;

        try {
            // One writable handle is shared by the delete, insert and trim, so the trim sees the
            // row just inserted.
            db = this.getWritableDatabase();
            // Replace any earlier report for the same request, then trim to the allowed count
            deleteReport(db, userID, report.Type, report.Request);
            addReport(db, userID, companyID, report);
            // Trimming runs after the insert, so the new report counts toward the limit.
            adjustReportCount(db, userID, report.Type, report.Count);
        }
        catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        }
        finally {
            if(db != null) db.close();
        }
    }
    private List<EMobileReport> listReport(SQLiteDatabase db, long userID, byte type) throws Exception {
        List<EMobileReport> reports = null;
        Cursor cursor = null;

        try {
            // Locale.US keeps the formatted numbers in ASCII digits. The row order comes from this
            // query, and adjustReportCount keeps the first rows in that order.
            String SQL = String.format(Locale.US, QueryHelper.listReportLocal(), userID, type);
            cursor = db.rawQuery(SQL, null);

            // With no rows the result stays null, which callers must handle.
            if (cursor != null && cursor.getCount() > 0) {
                reports = new ArrayList<>();

                while (cursor.moveToNext()) {
                    EMobileReport report = new EMobileReport();
                    report.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    // Type is read as an int and narrowed to a byte, matching the byte passed to
                    // the delete and list helpers.
                    report.Type = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Type"));
                    report.DateString = super.convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    report.FilterField1 = cursor.getLong(cursor.getColumnIndexOrThrow("FilterField1"));
                    report.FilterField2 = cursor.getLong(cursor.getColumnIndexOrThrow("FilterField2"));
                    report.FilterField3 = cursor.getLong(cursor.getColumnIndexOrThrow("FilterField3"));
                    report.FilterField4 = cursor.getLong(cursor.getColumnIndexOrThrow("FilterField4"));
                    report.FilterField5 = cursor.getLong(cursor.getColumnIndexOrThrow("FilterField5"));
                    report.FilterText = cursor.getString(cursor.getColumnIndexOrThrow("FilterText"));
                    report.FilePath = cursor.getString(cursor.getColumnIndexOrThrow("FilePath"));
                    report.Request = cursor.getString(cursor.getColumnIndexOrThrow("Request"));
                    reports.add(report);
                }
            }
        }
        catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        }
        finally {
            if(cursor != null) cursor.close();
        }

        return reports;
    }
    private void addReport(SQLiteDatabase db, long userID, long companyID, EMobileReport report) {
        ContentValues values = null;

        try {
            values = new ContentValues();
            values.put("UserID", userID);
            values.put("CompanyID", companyID);
            values.put("Type", report.Type);
            // The date string is converted to the stored SQLite form here, and listReport converts
            // it back when reading.
            values.put("Date", super.convertToSQLiteDateTime(report.DateString));
            // Negative filter values are left out of the row
            if (report.FilterField1 >= 0) values.put("FilterField1", report.FilterField1);
            if (report.FilterField2 >= 0) values.put("FilterField2", report.FilterField2);
            if (report.FilterField3 >= 0) values.put("FilterField3", report.FilterField3);
            if (report.FilterField4 >= 0) values.put("FilterField4", report.FilterField4);
            if (report.FilterField5 >= 0) values.put("FilterField5", report.FilterField5);
            values.put("FilterText", report.FilterText);
            values.put("FilePath", report.FilePath);
            values.put("Request", report.Request);
            // insertOrThrow raises an error on a failed insert instead of returning -1, and that
            // error is rewrapped as an SQLiteException.
            db.insertOrThrow("ReportLocal", null, values);
        }
        catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        }
        finally {
            if (values != null) values.clear();
        }
    }
    private void deleteReport(SQLiteDatabase db, long userID, byte type, String request) {
        try {
            // The format call has no arguments, so the clause passes through unchanged; the user,
            // type and request are bound as parameters rather than spliced into the SQL.
            db.delete("ReportLocal", String.format("[UserID] = ? AND [Type] = ? AND [Request] = ?"),
                    new String[]{String.valueOf(userID), String.valueOf(type), request});
        }
        catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        }
    }
    private void deleteReport(SQLiteDatabase db, long userID, long MID) {
        try {
            // Removes the single row with this MID, limited to the given user.
            db.delete("ReportLocal", String.format("[UserID] = ? AND [MID] = ?"),
                    new String[]{String.valueOf(userID), String.valueOf(MID)});
        }
        catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        }
    }
    /**
     * Example: with count 3 and five rows listed, indexes 3 and 4 are removed, file first and then
     * row. A count of 0 removes every listed report.
     */
    private void adjustReportCount(SQLiteDatabase db, long userID, byte type, int count) throws Exception {
        // -1 means no limit on stored reports
        if (count == -1) return;

        List<EMobileReport> reports = listReport(db, userID, type);
        if (reports == null || reports.size() <= 0) return;

        int fillCount = reports.size();
        // Nothing is removed while the stored number is within the limit.
        if (fillCount <= count) return;

        // Remove every report beyond the allowed count, file and row
        for (int i = count; i < fillCount; i++) {
            EMobileReport report = reports.get(i);
            Utility.deleteFile(report.FilePath);
            deleteReport(db, userID, report.MID);
        }
    }
    //endregion
}
