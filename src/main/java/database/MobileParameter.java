/*
 * Stores and reads per-user name/value parameters in SQLite. saveParameterFast replaces the user's
 * whole set in one transaction. listParameter and isParameterExists first query at group level and
 * fall back to the company level when the group query returns no rows. Each method opens its own
 * database and closes the cursor and the database in finally. Any failure is reported as an
 * SQLiteException carrying the original message.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import entities.EMobileParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MobileParameter extends Base {

    public MobileParameter(Context context) {
        super(context);
    }

    /**
     * Deletes the user's parameters and inserts the list in one transaction. Any failed row
     * rolls back to the previous set. An empty list leaves the user with none.
     */
    public void saveParameterFast(long userId, List<EMobileParameter> parameterList) {
        SQLiteDatabase db = null;
        SQLiteStatement statement = null;
        try {
            String deleteQuery = String.format(Locale.US, QueryHelper.deleteParameter(),
                    userId);
            // The insert query takes no format arguments; the user id goes in as bound
            // parameter 1.
            String insertQuery = String.format(Locale.US, QueryHelper.insertParameter());
            // The delete and the inserts share one transaction, so a failure on any row leaves the
            // previous parameters intact.
            db = getReadableDatabase();
            db.beginTransactionNonExclusive();
            db.execSQL(deleteQuery);
            statement = db.compileStatement(insertQuery);
            int count = parameterList.size();
            for (int index = 0; index < count; index++) {
                EMobileParameter mobileParameter = parameterList.get(index);
                statement.bindLong(1, userId);
                statement.bindLong(2, mobileParameter.CompanyID);
                statement.bindLong(3, mobileParameter.GroupCode);
                statement.bindLong(4, mobileParameter.Type);
                // bindString rejects null, so a null Name fails the whole save; a null Value is
                // stored as an empty string instead and never triggers that.
                statement.bindString(5, mobileParameter.Name);
                statement.bindString(6, mobileParameter.Value == null ? "" : mobileParameter.Value);
                statement.execute();
                statement.clearBindings();
            }
            // Reached only after every row is inserted; otherwise endTransaction rolls back both
            // the delete and the inserts.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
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
     * Returns the group's parameters, or the company-wide ones when the group has none, and
     * returns null rather than an empty list when both are empty. Only Name, Type and Value are
     * filled; Type is cast to byte, so stored values outside -128..127 wrap.
     */
    public List<EMobileParameter> listParameter(long userId, long companyId, long groupCode) {
        Cursor cursor = null;
        List<EMobileParameter> listParameter = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.listGroupParameter(), userId,
                    companyId, groupCode), null);
            // The first cursor is closed before the variable is reassigned, so it is not left
            // open.
            if (cursor == null || cursor.getCount() <= 0) {
                if (cursor != null) {
                    cursor.close();
                }
                cursor = db.rawQuery(String.format(Locale.US, QueryHelper.listCompanyParameter(),
                        userId, companyId), null);
                if (cursor == null) {
                    return null;
                } else {
                    if (cursor.getCount() <= 0) {
                        return null;
                    }
                }
            }
            listParameter = new ArrayList<>();
            // A freshly returned cursor sits before the first row, so moveToNext visits every row
            // starting with the first.
            while (cursor.moveToNext()) {
                EMobileParameter eMobileParameter = new EMobileParameter();
                eMobileParameter.Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                eMobileParameter.Type = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Type"));
                eMobileParameter.Value = cursor.getString(cursor.getColumnIndexOrThrow("Value"));
                listParameter.add(eMobileParameter);
            }

        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return listParameter;
    }

    /**
     * True when the group has parameters or, failing that, the company has any; false when both
     * queries return no rows.
     */
    public boolean isParameterExists(long userId, long companyId, long groupCode) {
        Cursor cursor = null;
        Boolean isExists = false;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.isGroupParameterExists(), userId,
                    companyId, groupCode), null);
            if (cursor != null && cursor.getCount() > 0) {
                isExists = true;
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                cursor = db.rawQuery(String.format(Locale.US, QueryHelper.isCompanyParameterExists(),
                        userId, companyId), null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        isExists = true;
                    }
                }
            }

        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }

        }
        return isExists;
    }
}
