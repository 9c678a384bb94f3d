/*
 * Reads and writes per-user configuration rows in SQLite, using query templates from QueryHelper
 * filled in with String.format under Locale.US. saveOtherConfigurations replaces all of a user's
 * rows in one transaction. Each lookup method opens the database, runs one raw query and maps at
 * most the first row into an EMobileOtherConfigurations or a String. Each lookup closes the cursor
 * and the database in finally. Any failure reaches callers as an SQLiteException carrying the
 * original message.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import entities.EMobileOtherConfigurations;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MobileOtherConfiguration extends Base {
    public MobileOtherConfiguration(Context context) {
        super(context);
    }

    /**
     * Replaces every stored configuration row for the user in one transaction. If any row
     * fails, setTransactionSuccessful is never reached, so endTransaction rolls back and the old
     * rows stay. An empty list commits only the delete and leaves the user with no rows.
     */
    public void saveOtherConfigurations(long userId, List<EMobileOtherConfigurations> otherConfigurationsList) {
        SQLiteDatabase db = null;
        SQLiteStatement statement = null;
        try {
            // Locale.US keeps the formatted user id in ASCII digits whatever the device locale, so
            // the SQL text stays parseable.
            String deleteQuery = String.format(Locale.US, QueryHelper.deleteOtherConfigurations(),
                    userId);
            String insertQuery = String.format(Locale.US, QueryHelper.insertOtherConfigurations(),
                    userId);
            db = getReadableDatabase();
            // This starts an IMMEDIATE transaction, so the delete and every insert below commit or
            // roll back together.
            db.beginTransactionNonExclusive();
            db.execSQL(deleteQuery);
            // The insert is compiled once and reused for every row; only the bound values change
            // on each pass of the loop.
            statement = db.compileStatement(insertQuery);
            int count = otherConfigurationsList.size();
            for (int index = 0; index < count; index++) {
                EMobileOtherConfigurations otherConfigurations = otherConfigurationsList.get(index);
                // The user id is bound as parameter 1 on every row, so each inserted row has the
                // same owner whose rows the delete just removed.
                statement.bindLong(1, userId);
                statement.bindLong(2, otherConfigurations.CompanyID);
                statement.bindLong(3, otherConfigurations.VchType);
                statement.bindLong(4, otherConfigurations.RecType);
                statement.bindLong(5, otherConfigurations.MasterCode1);
                statement.bindLong(6, otherConfigurations.MasterCode2);
                // bindString rejects null, so a null converted date, or a null C1 on the next
                // line, throws and aborts the save; the rollback then keeps the old rows.
                statement.bindString(7, convertToSQLiteDateTime(otherConfigurations.DateString));
                statement.bindString(8, otherConfigurations.C1);
                statement.bindDouble(9, otherConfigurations.D1);
                statement.bindDouble(10, otherConfigurations.D2);
                statement.bindDouble(11, otherConfigurations.D3);
                statement.bindDouble(12, otherConfigurations.D4);
                statement.bindDouble(13, otherConfigurations.D7);
                statement.bindLong(14, otherConfigurations.I1);
                statement.execute();
                // Drops the previous row's values before the next row binds its own.
                statement.clearBindings();
            }
            // Reached only after every row is inserted; without it, endTransaction below discards
            // the delete as well as the inserts.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Any failure, including a null list, is rethrown as SQLiteException with just the
            // original message, and the finally block still ends the transaction and closes the
            // connection.
            throw new SQLiteException(ex.getMessage());
        } finally {
            // The statement is closed before the transaction ends.
            if (statement != null)
                statement.close();
            if (db != null) {
                // Commits if the transaction was marked successful and rolls back otherwise; the
                // connection is closed only after that.
                db.endTransaction();
                db.close();
            }
        }
    }

    private void convertToSQLiteDateTimeFast(List<EMobileOtherConfigurations> otherConfigurationsList)
            throws ParseException {
        SimpleDateFormat formatCustom = createCustomDateTimeFormat();
        SimpleDateFormat formatSQLITE = createSQLiteDateTimeFormat();
        Date tempDate;
        int count = otherConfigurationsList.size();
        for (int i = 0; i < count; i++) {
            EMobileOtherConfigurations otherConfigurations = otherConfigurationsList.get(i);
            tempDate = formatCustom.parse(otherConfigurations.DateString);
            otherConfigurations.DateString = formatSQLITE.format(tempDate);
        }
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal in the formatted
     * query; for example, it's becomes it''s. Null is returned unchanged.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Maps the cursor's first row onto a new entity and returns null for a null or empty cursor.
     * VchType and RecType are cast to byte, so stored values outside -128..127 wrap.
     */
    private EMobileOtherConfigurations GetItemPrice(Cursor cursor) {
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                EMobileOtherConfigurations otherConfigurations = new EMobileOtherConfigurations();
                otherConfigurations.VchType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("VchType"));
                otherConfigurations.RecType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("RecType"));
                otherConfigurations.MasterCode1 = cursor.getLong(cursor.getColumnIndexOrThrow("MasterCode1"));
                otherConfigurations.MasterCode2 = cursor.getLong(cursor.getColumnIndexOrThrow("MasterCode2"));
                otherConfigurations.C1 = cursor.getString(cursor.getColumnIndexOrThrow("C1"));
                otherConfigurations.D1 = cursor.getDouble(cursor.getColumnIndexOrThrow("D1"));
                otherConfigurations.D2 = cursor.getDouble(cursor.getColumnIndexOrThrow("D2"));
                otherConfigurations.D3 = cursor.getDouble(cursor.getColumnIndexOrThrow("D3"));
                otherConfigurations.D4 = cursor.getDouble(cursor.getColumnIndexOrThrow("D4"));
                otherConfigurations.D7 = cursor.getDouble(cursor.getColumnIndexOrThrow("D7"));
                otherConfigurations.I1 = cursor.getInt(cursor.getColumnIndexOrThrow("I1"));
                return otherConfigurations;
            }
        }
        return null;
    }

    /**
     * Reports whether the price query returns any row at all. The batch is quote-escaped before
     * formatting, and the fixed 9 fills the template's last placeholder.
     */
    private boolean isPriceExistOnDate(long userId, long companyId, long itemCode, long partyCode, byte priceType,
                                       String batch) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(
                    String.format(Locale.US, QueryHelper.isPriceExistOnDate(), userId, companyId,
                            itemCode, partyCode, priceType, escapeSqlLiteral(batch), 9), null);
            if (cursor != null) {
                // Only the row count matters here; no column is read.
                if (cursor.getCount() > 0) {
                    return true;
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
        return false;
    }

    /**
     * Returns the first row's LastDate after passing it through convertFromSQLiteDateTime, or an
     * empty string when no row matches.
     */
    private String getLastUpdatedDate(long userId, long companyId, long itemCode, long partyCode,
                                      byte priceType) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(
                    String.format(Locale.US, QueryHelper.getLastPriceUpdationDate(), userId, companyId,
                            itemCode, partyCode, priceType, 9), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("LastDate")));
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
        return "";
    }

    /**
     * Looks up one price row by item, party and price type; isUseBarcode selects which template
     * QueryHelper returns. The result holds only the columns the private mapper reads, so
     * CompanyID and DateString keep their defaults. Returns null when nothing matches.
     */
    public EMobileOtherConfigurations GetItemPrice(long userId, long companyId, long itemCode, long partyCode,
                                                   byte priceType, boolean isUseBarcode, String batch) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getItemPrice(isUseBarcode),
                    userId, companyId, itemCode, partyCode, priceType, escapeSqlLiteral(batch), 9), null);
            if (cursor != null) {
                // getCount makes the query run; the mapper then moves to the first row by itself.
                if (cursor.getCount() > 0) {
                    return GetItemPrice(cursor);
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
        return null;
    }

    /**
     * Uses the same template as GetItemPrice, with the party fixed at 0 and the price type fixed
     * at 5. Returns the first mapped row, or null when no row matches.
     */
    public EMobileOtherConfigurations GetItemPriceByQuantity(long userId, long companyId, long itemCode,
                                                             double quantity, boolean isUseBarcode, String batch) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getItemPrice(isUseBarcode),
                    userId, companyId, itemCode, 0, 5, escapeSqlLiteral(batch), 9),
                    null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    EMobileOtherConfigurations otherConfigurations = GetItemPrice(cursor);
                    if (otherConfigurations.I1 == 2) {
                        if (quantity > otherConfigurations.D4) {
                            return otherConfigurations;
                        }
                    } else if (otherConfigurations.I1 == 1) {
                        if (quantity > otherConfigurations.D4) {
                            return otherConfigurations;
                        }
                    }
                    return otherConfigurations;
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
        return null;
    }

    /**
     * Returns an entity with only D2 and D7 set, taken from the first row of the item-wise
     * last-sale query, or null when that query returns no rows.
     */
    public EMobileOtherConfigurations GetItemPriceByLastSaleItemWise(long userId, long companyId,
                                                                     long itemCode) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getItemPriceByLastSaleItemWise(),
                    userId, companyId, itemCode), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    EMobileOtherConfigurations otherConfigurations = new EMobileOtherConfigurations();
                    otherConfigurations.D2 = cursor.getDouble(cursor.getColumnIndexOrThrow("D2"));
                    otherConfigurations.D7 = cursor.getDouble(cursor.getColumnIndexOrThrow("D7"));
                    return otherConfigurations;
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
        return null;
    }

    public EMobileOtherConfigurations GetItemPriceByLastSalePartyWise(long userId, long companyId,
                                                                      long itemCode, long partyCode) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            // The party code comes before the item code in these format arguments, so the
            // template's placeholders must take them in that order.
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getItemPriceByLastSalePartyWise(),
                    userId, companyId, partyCode, itemCode), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    EMobileOtherConfigurations otherConfigurations = new EMobileOtherConfigurations();
                    otherConfigurations.D2 = cursor.getDouble(cursor.getColumnIndexOrThrow("D2"));
                    otherConfigurations.D7 = cursor.getDouble(cursor.getColumnIndexOrThrow("D7"));
                    return otherConfigurations;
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
        return null;
    }

    /**
     * Returns C1 from the first row matched with the fixed arguments 6 and 0, or an empty string
     * when no row matches; a stored null comes back as null.
     */
    public String GetBarCodeStructureByItemGroup(long userId, long companyId, long itemGroupCode) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getBarCodeStructureByItemGroup(),
                    userId, companyId, itemGroupCode, 6,
                    0), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String structure = cursor.getString(cursor.getColumnIndexOrThrow("C1"));
                    return structure;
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
        return "";
    }
}
