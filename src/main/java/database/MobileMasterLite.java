/*
 * Reads and writes master records and per-user stock configuration rows in the app's SQLite
 * database through Base, taking every SQL text from QueryHelper. The three batch writers compile
 * one statement and bind each list item's fields by position. They execute and clear the bindings
 * once per item, all inside a single non-exclusive transaction that commits only after the last
 * item succeeds. The lookups format their ids into the query with Locale.US, read the first row or
 * every row, and close the cursor and connection before returning. Exceptions inside these
 * database methods are rethrown as SQLiteException carrying only the original message.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import entities.EMobileMasterConfigurations;
import entities.EMobileMasterLite;
import entities.EMobileMasterLite2;
import entities.EMobileMasterLite3;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each method opens its own connection from Base and closes it in finally, except getMasterC,
 * which hands its open cursor to the caller and does not close the connection.
 */
public class MobileMasterLite extends Base {

    public MobileMasterLite(Context context) {
        super(context);
    }

    /**
     * Positions 1 to 5 carry the new values and 6 to 9 the row key, so the bind order must match
     * the placeholder order of QueryHelper.updateMasterLite2; an empty list still begins and
     * commits an empty transaction.
     */
    public void saveMasterLite2Fast(long userId, List<EMobileMasterLite2> masters) {
        SQLiteDatabase database = null;
        SQLiteStatement statement = null;
        try {
            // The query takes no format arguments here, so String.format only passes the text
            // through, though any literal percent sign in it would still be read as a format
            // specifier.
            String query = String.format(Locale.US, QueryHelper.updateMasterLite2());
            database = this.getWritableDatabase();

            // The whole list commits once at the end, so if execute fails on item 3 of 10, items 1
            // and 2 are rolled back too.
            database.beginTransactionNonExclusive();
            statement = database.compileStatement(query);
            int i = 0;
            for (int count = masters.size(); i < count; i++) {
                EMobileMasterLite2 item = masters.get(i);
                // SQLite has no boolean type, so the flag is stored as 1 or 0.
                statement.bindLong(1, item.Enabled ? 1 : 0);
                statement.bindDouble(2, item.Balance);
                statement.bindDouble(3, item.CreditLimit);
                statement.bindString(4, item.Mobile);
                statement.bindString(5, item.Email);

                // userId and the item's CompanyID, Code and Type select the row that the five
                // values above are written to.
                statement.bindLong(6, userId);
                statement.bindLong(7, item.CompanyID);
                statement.bindLong(8, item.Code);
                statement.bindLong(9, item.Type);
                statement.execute();
                // clearBindings sets every position back to null before the next item is bound.
                statement.clearBindings();
            }
            // Reaching this line requires every execute to have succeeded; without it
            // endTransaction in finally rolls the batch back.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // Only the message is kept; the original exception type and its stack trace are not
            // attached to the new exception.
            throw new SQLiteException(e.getMessage());
        } finally {
            if (statement != null)
                statement.close();
            if (database != null) {
                // endTransaction commits if setTransactionSuccessful was reached and rolls back
                // otherwise, for example when execute threw partway through the list.
                database.endTransaction();
                database.close();
            }
        }
    }

    /**
     * Removes the user's stock configuration rows with one statement in its own committed
     * transaction; Locale.US keeps the formatted userId in ASCII digits.
     */
    public void deleteItemMCStock(long userId) {
        SQLiteDatabase database = null;
        try {
            database = this.getReadableDatabase();
            database.beginTransactionNonExclusive();
            String query = String.format(Locale.US, QueryHelper.deleteItemMCStock(), userId);
            database.execSQL(query);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (database != null) {
                database.endTransaction();
                database.close();
            }
        }
    }

    /**
     * Replaces the user's rows with the list, so passing an empty list clears the user's rows and
     * inserts nothing.
     */
    public void saveItemMCStock(long userId, List<EMobileMasterConfigurations> lst) {
        SQLiteDatabase database = null;
        SQLiteStatement statement = null;
        try {
            // The delete runs and commits in its own transaction and closes its connection before
            // the inserts start, so if an insert fails, the user's old rows are already gone
            // and nothing new is left.
            deleteItemMCStock(userId);
            String query = String.format(Locale.US, QueryHelper.insertItemMCStock());
            database = this.getReadableDatabase();

            database.beginTransactionNonExclusive();
            statement = database.compileStatement(query);
            int i = 0;
            for (int count = lst.size(); i < count; i++) {
                EMobileMasterConfigurations item = lst.get(i);
                // Every row is stored under the userId argument as well as the item's own
                // CompanyID.
                statement.bindLong(1, userId);
                statement.bindLong(2, item.CompanyID);
                statement.bindLong(3, item.MasterCode1);
                statement.bindLong(4, item.MasterCode);
                statement.bindDouble(5, item.D1);
                statement.bindDouble(6, item.D2);
                statement.execute();
                statement.clearBindings();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (statement != null)
                statement.close();
            if (database != null) {
                database.endTransaction();
                database.close();
            }
        }
    }

    /**
     * Same pattern as saveMasterLite2Fast, with nine value positions followed by the key in
     * positions 10 to 13: userId, CompanyID, Code and Type.
     */
    public void saveMasterLite3Fast(long userId, List<EMobileMasterLite3> masters) {
        SQLiteDatabase database = null;
        SQLiteStatement statement = null;
        try {
            String query = String.format(Locale.US, QueryHelper.updateMasterLite3());
            database = this.getWritableDatabase();

            database.beginTransactionNonExclusive();
            statement = database.compileStatement(query);
            int i = 0;
            for (int count = masters.size(); i < count; i++) {
                EMobileMasterLite3 item = masters.get(i);

                statement.bindLong(1, item.Enabled ? 1 : 0);
                statement.bindDouble(2, item.Stock);
                statement.bindDouble(3, item.SalePrice);
                statement.bindDouble(4, item.PurchasePrice);
                statement.bindLong(5, item.B20 ? 1 : 0);
                statement.bindLong(6, item.I7);
                statement.bindLong(7, item.I8);
                statement.bindDouble(8, item.D21);
                statement.bindDouble(9, item.D22);

                statement.bindLong(10, userId);
                statement.bindLong(11, item.CompanyID);
                statement.bindLong(12, item.Code);
                statement.bindLong(13, item.Type);
                statement.execute();
                statement.clearBindings();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (statement != null)
                statement.close();
            if (database != null) {
                database.endTransaction();
                database.close();
            }
        }
    }

    /**
     * Returns the master name without its first two characters, so "ABWidget" becomes "Widget" and
     * a two-character name becomes empty; color is not read.
     */
    public String getSeriesName(long userId, long companyId, long code, byte color) {
        String strName = getMasterName(userId, companyId, code);
        if (!strName.isEmpty()) strName = strName.substring(2);
        return strName;
    }

    /**
     * Returns the Name column of the first matching row, or an empty string when the query matches
     * nothing.
     */
    public String getMasterName(long userId, long companyId, long code) {
        SQLiteDatabase database = null;
        Cursor cr = null;
        try {
            database = this.getReadableDatabase();
            String query = String.format(Locale.US, QueryHelper.getMasterName(), userId, companyId, code);
            cr = database.rawQuery(query, null);
            if (null != cr && cr.getCount() > 0) {
                cr.moveToFirst();
                // The return inside try still runs finally, so the cursor and connection close
                // only after getString has produced the value.
                return cr.getString(cr.getColumnIndexOrThrow("Name"));
            }
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cr != null) {
                cr.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return "";
    }

    /**
     * Same lookup as getMasterName, but it reads the Print column from the query that
     * QueryHelper.getMasterPrintName supplies.
     */
    public String getMasterPrintName(long userId, long companyId, long code) {
        SQLiteDatabase database = null;
        Cursor cr = null;
        try {
            database = this.getReadableDatabase();
            String query = String.format(Locale.US, QueryHelper.getMasterPrintName(), userId, companyId, code);
            cr = database.rawQuery(query, null);
            if (null != cr && cr.getCount() > 0) {
                cr.moveToFirst();
                return cr.getString(cr.getColumnIndexOrThrow("Print"));
            }
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cr != null) {
                cr.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return "";
    }

    /**
     * Returns a cursor already moved to its first row, or null when nothing matches, and the
     * caller is responsible for closing it; groupCode chooses the query text itself rather than
     * filling a placeholder.
     */
    public Cursor getMasterC(long userId, long companyId, int masterType, long groupCode, CharSequence search) {
        try {
            SQLiteDatabase database = this.getReadableDatabase();
            // Escape quotes so the search text cannot break out of the SQL string literal
            String safeValue = search == null ? null : search.toString().replace("'", "''");
            // The values fill the query's placeholders in the order userId, companyId, masterType,
            // then the escaped search text.
            String query = String.format(Locale.US, QueryHelper.getMasterC(groupCode), userId, companyId, masterType, safeValue);
            Cursor cr = database.rawQuery(query, null);

            if (null != cr && cr.getCount() > 0) {
                cr.moveToFirst();
                return cr;
            }
            // An empty result is closed here, so callers see null rather than an empty cursor when
            // nothing matches.
            if (cr != null) {
                cr.close();
            }
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        return null;
    }

    /**
     * Builds one EMobileMasterLite per row and returns null, not an empty list, when nothing
     * matches, so callers must check for null.
     */
    public List<EMobileMasterLite> listMasterLite(long userId, long companyId, byte masterType) {
        SQLiteDatabase database = null;
        Cursor cr = null;
        try {
            database = this.getReadableDatabase();
            String query = String.format(Locale.US, QueryHelper.listMasterLite(), userId, companyId, masterType);
            cr = database.rawQuery(query, null);
            if (null != cr && cr.getCount() > 0) {
                List<EMobileMasterLite> lst = new ArrayList<>();
                // A new cursor sits before its first row, so moveToNext reads row one first
                // without a separate moveToFirst.
                while (cr.moveToNext()) {
                    EMobileMasterLite masterLite = new EMobileMasterLite();
                    masterLite.Code = cr.getLong(cr.getColumnIndexOrThrow("Code"));
                    // The stored value is read as int and narrowed to byte, so anything outside
                    // -128 to 127 wraps; 200 becomes -56.
                    masterLite.Type = (byte) cr.getInt(cr.getColumnIndexOrThrow("Type"));
                    masterLite.Name = cr.getString(cr.getColumnIndexOrThrow("Name"));
                    masterLite.Alias = cr.getString(cr.getColumnIndexOrThrow("Alias"));
                    masterLite.Group = cr.getLong(cr.getColumnIndexOrThrow("Group"));
                    masterLite.Stamp = cr.getLong(cr.getColumnIndexOrThrow("Stamp"));
                    lst.add(masterLite);
                }
                return lst;
            }
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cr != null) {
                cr.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return null;
    }
}
