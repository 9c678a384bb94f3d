/*
 * Reads and replaces a user's stored preference rows in the local SQLite database, using SQL text
 * from QueryHelper and the connections inherited from Base. loadPreferences opens a readable
 * database, maps each row to an EUserPreference, and closes the cursor and the database before
 * returning. savePreferences deletes all of the user's rows and inserts the given list inside one
 * transaction. A failure after the transaction starts therefore rolls back the delete as well.
 * Both methods rethrow any failure as SQLiteException, carrying only the original message.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import entities.EUserPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Preferences extends Base {
    public Preferences(Context context) {
        super(context);
    }

    /**
     * The user id is formatted into the query with Locale.US, so its digits stay ASCII whatever
     * the device locale is.
     */
    public List<EUserPreference> loadPreferences(long userId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.loadUserPreferences(), userId), null);
            // An empty result returns null rather than an empty list, so callers must check for
            // null.
            if (cursor != null && cursor.getCount() > 0) {
                List<EUserPreference> items = new ArrayList<>();
                while (cursor.moveToNext()) {
                    EUserPreference item = new EUserPreference();

                    // Columns are found by name. A missing column makes getColumnIndexOrThrow
                    // throw, and that surfaces to the caller as SQLiteException.
                    item.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    item.Key = cursor.getString(cursor.getColumnIndexOrThrow("Key"));
                    item.Value = cursor.getString(cursor.getColumnIndexOrThrow("Value"));

                    items.add(item);
                }
                return items;
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            // This runs on the return paths and on the throw path, so the cursor and the database
            // are closed before the caller sees the list or the error.
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }

    public void savePreferences(long userId, List<EUserPreference> items) {
        SQLiteDatabase db = null;
        SQLiteStatement insertStatement = null;
        try {
            String deleteQuery = String.format(Locale.US, QueryHelper.deleteUserPreferences(), userId);
            String insertQuery = String.format(Locale.US, QueryHelper.saveUserPreferences());
            db = getWritableDatabase();
            // The delete and every insert share this transaction. endTransaction in finally
            // commits only if setTransactionSuccessful was reached; otherwise the delete is rolled
            // back and the old rows remain.
            db.beginTransactionNonExclusive();
            db.execSQL(deleteQuery);

            // One compiled statement is reused for every row. clearBindings after each execute
            // keeps a later row from inheriting earlier values.
            insertStatement = db.compileStatement(insertQuery);
            for (int i = 0; i < items.size(); i++) {
                EUserPreference item = items.get(i);
                // Items with a null or empty Key are skipped without error, so fewer rows can be
                // stored than were passed in.
                if (item.Key != null && !item.Key.isEmpty()) {
                    insertStatement.bindLong(1, userId);
                    insertStatement.bindLong(2, item.CompanyID);
                    insertStatement.bindString(3, item.Key);
                    insertStatement.bindString(4, item.Value);

                    insertStatement.execute();
                    insertStatement.clearBindings();
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (insertStatement != null)
                insertStatement.close();
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }
}
