/*
 * Caches dashboard figures per user and per ajaxType in a local table. get reads the cached rows
 * and sorts each one into one of five lists on EMobileDashboard by its item type. save replaces
 * the cached rows for the same user and ajaxType with the contents of those lists. The two must
 * agree on item type codes, since get drops any row whose type falls outside its switch.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import entities.EMobileDashboard;
import entities.EMobileDashboardItem;

import java.util.ArrayList;
import java.util.Locale;

public class MobileDashboard extends Base {
    public MobileDashboard(Context context) {
        super(context);
    }

    /**
     * Returns null when nothing is cached for this user and ajaxType, so a caller can tell a
     * missing cache from one with empty categories. Otherwise all five lists are created up front
     * and are non-null even when a category has no rows.
     */
    public EMobileDashboard get(long UserID, byte ajaxType) {
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            db = getReadableDatabase();
            cur = db.rawQuery(String.format(Locale.US, QueryHelper.listDashboardItems(), UserID, (int) ajaxType), null);
            if (cur == null || cur.getCount() <= 0) return null;
            EMobileDashboard val = new EMobileDashboard();
            val.overviewItems = new ArrayList<>();
            val.highPerformingAccounts = new ArrayList<>();
            val.lowPerformingAccounts = new ArrayList<>();
            val.highPerformingItems = new ArrayList<>();
            val.lowPerformingItems = new ArrayList<>();
            while (cur.moveToNext()) {
                EMobileDashboardItem ent = new EMobileDashboardItem();
                // ItemType is narrowed to a signed byte, so the switch sees only its low eight
                // bits; for example, a stored 287 becomes 287 - 256 = 31 and lands in case 31.
                ent.Type = (byte) cur.getLong(cur.getColumnIndexOrThrow("ItemType"));
                ent.Name = cur.getString(cur.getColumnIndexOrThrow("Name"));
                ent.Quantity = cur.getDouble(cur.getColumnIndexOrThrow("Quantity"));
                ent.Amount = cur.getDouble(cur.getColumnIndexOrThrow("Amount"));

                // Types 1-20 are overview figures; 31-34 are the performance rankings
                switch (ent.Type) {
                    // Rows whose type is 0, 21 to 30, or above 34 after narrowing match no case
                    // and are silently left out of the result.
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                        val.overviewItems.add(ent);
                        break;
                    case 31:
                        val.highPerformingAccounts.add(ent);
                        break;
                    case 32:
                        val.lowPerformingAccounts.add(ent);
                        break;
                    case 33:
                        val.highPerformingItems.add(ent);
                        break;
                    case 34:
                        val.lowPerformingItems.add(ent);
                        break;
                }
            }
            return val;
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }
    /**
     * Rewrites the cache for one user and ajaxType by deleting the old rows and inserting every
     * entry of the five lists, all inside one transaction, so a failure part-way leaves the
     * previous cache intact. val and each of its lists must be non-null; a null list throws and
     * rolls the whole save back.
     */
    public void save(long UserID, byte ajaxType, EMobileDashboard val) {
        SQLiteDatabase db = null;
        SQLiteStatement stmt = null;
        int cnt, i;
        String strDeleteRecord;
        String strInsertRecord;
        EMobileDashboardItem ent;
        try {
            // Locale.US keeps the formatted ids in ASCII digits, so the SQL text parses the same
            // on every device.
            strDeleteRecord = String.format(Locale.US, QueryHelper.deleteDashboardItem(), UserID, (int) ajaxType);
            strInsertRecord = String.format(Locale.US, QueryHelper.insertDashboardItem());
            db = getReadableDatabase();
            db.beginTransactionNonExclusive();
            db.execSQL(strDeleteRecord);
            // The insert is compiled once and reused for every row. Its six parameters are bound
            // by position and must match the placeholder order of the insert text.
            stmt = db.compileStatement(strInsertRecord);

            cnt = val.overviewItems.size();
            for (i = 0; i < cnt; i++) {
                ent = val.overviewItems.get(i);
                stmt.bindLong(1, UserID);
                stmt.bindLong(2, ajaxType);
                stmt.bindLong(3, ent.Type);
                // bindString rejects null, so an item without a Name aborts the whole save, and
                // the delete above is rolled back with it.
                stmt.bindString(4, ent.Name);
                stmt.bindDouble(5, ent.Quantity);
                stmt.bindDouble(6, ent.Amount);
                stmt.execute();
                // Bindings are cleared after each execute so that no value from one row can carry
                // into the next.
                stmt.clearBindings();
            }

            // Each later list repeats the same bind sequence. Item Type is written as stored, so
            // get sorts a row back into the same list only when its code is one the switch maps
            // there.
            cnt = val.highPerformingAccounts.size();
            for (i = 0; i < cnt; i++) {
                ent = val.highPerformingAccounts.get(i);
                stmt.bindLong(1, UserID);
                stmt.bindLong(2, ajaxType);
                stmt.bindLong(3, ent.Type);
                stmt.bindString(4, ent.Name);
                stmt.bindDouble(5, ent.Quantity);
                stmt.bindDouble(6, ent.Amount);
                stmt.execute();
                stmt.clearBindings();
            }

            cnt = val.lowPerformingAccounts.size();
            for (i = 0; i < cnt; i++) {
                ent = val.lowPerformingAccounts.get(i);
                stmt.bindLong(1, UserID);
                stmt.bindLong(2, ajaxType);
                stmt.bindLong(3, ent.Type);
                stmt.bindString(4, ent.Name);
                stmt.bindDouble(5, ent.Quantity);
                stmt.bindDouble(6, ent.Amount);
                stmt.execute();
                stmt.clearBindings();
            }

            cnt = val.highPerformingItems.size();
            for (i = 0; i < cnt; i++) {
                ent = val.highPerformingItems.get(i);
                stmt.bindLong(1, UserID);
                stmt.bindLong(2, ajaxType);
                stmt.bindLong(3, ent.Type);
                stmt.bindString(4, ent.Name);
                stmt.bindDouble(5, ent.Quantity);
                stmt.bindDouble(6, ent.Amount);
                stmt.execute();
                stmt.clearBindings();
            }

            cnt = val.lowPerformingItems.size();
            for (i = 0; i < cnt; i++) {
                ent = val.lowPerformingItems.get(i);
                stmt.bindLong(1, UserID);
                stmt.bindLong(2, ajaxType);
                stmt.bindLong(3, ent.Type);
                stmt.bindString(4, ent.Name);
                stmt.bindDouble(5, ent.Quantity);
                stmt.bindDouble(6, ent.Amount);
                stmt.execute();
                stmt.clearBindings();
            }

            // Reached only when every insert succeeded; otherwise endTransaction in finally
            // discards both the delete and the inserts.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }
}
