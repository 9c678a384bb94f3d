/*
 * Reads and writes journal vouchers in the local VoucherLocal table, using inherited date
 * conversion and the journal-line helpers listAmounts, saveAmounts and deleteAmounts. Each read
 * query is built by formatting a QueryHelper template with the user ID and the fixed type value
 * 16, so results are limited to one user and that type. The read methods open and close their own
 * database. isVoucherExists, addVoucher and editVoucher instead take an open database, so
 * saveVoucher can run them with saveAmounts in one transaction. Failures are rethrown as
 * SQLiteException carrying only the original message.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobileJournalVoucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MobileJournalVoucher extends MobileAccountingVoucher {

    /***************
     * constructor *
     ***************/

    public MobileJournalVoucher(Context context) {
        super(context);
    }

    /********************
     * global functions *
     ********************/

    public List<EMobileJournalVoucher> searchVoucher(long userID, String expression) {
        // Returns summary rows matching expression, or null rather than an empty list when nothing
        // matches, so callers must check for null. QueryHelper.searchVoucherLocal(expression)
        // supplies the template, and Locale.US keeps the numeric arguments in ASCII digits
        // whatever the device locale. Only list fields are filled; Narration, location, signature,
        // Lock and the journal lines stay unset.
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            cursor = database.rawQuery(
                    String.format(Locale.US, QueryHelper.searchVoucherLocal(expression), userID,
                            (byte) 16), null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                List<EMobileJournalVoucher> vouchers = new ArrayList<>();
                EMobileJournalVoucher eMobileJournalVoucher;
                while (cursor.moveToNext()) {
                    eMobileJournalVoucher = new EMobileJournalVoucher();
                    // UserID comes from the argument, not from a cursor column.
                    eMobileJournalVoucher.UserID = userID;
                    eMobileJournalVoucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    eMobileJournalVoucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    eMobileJournalVoucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    eMobileJournalVoucher.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    // Date is stored in SQLite form and converted back to the string form
                    // DateString holds; addVoucher and editVoucher apply the reverse conversion
                    // before writing.
                    eMobileJournalVoucher.DateString = convertFromSQLiteDateTime(
                            cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    eMobileJournalVoucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                    eMobileJournalVoucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                    // The int is narrowed to byte, so a stored value outside -128..127 would wrap,
                    // e.g. 200 becomes -56.
                    eMobileJournalVoucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                    vouchers.add(eMobileJournalVoucher);
                }
                return vouchers;
            } else {
                return null;
            }
        } catch (Exception e) {
            // Also catches a missing column from getColumnIndexOrThrow; callers see only an
            // SQLiteException with the message, without the original exception attached as cause.
            throw new SQLiteException(e.getMessage());
        } finally {
            // The cursor is closed before its database, and both closes run on a normal return, on
            // the null return and after the rethrow.
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Same row mapping and null-on-empty rule as searchVoucher, but the template from
     * QueryHelper.listVoucherLocal receives four arguments in this order: userID, 16, status, then
     * sortOrder. sortOrder is formatted into the SQL text as given, so it must be a fragment the
     * template can hold.
     */
    public List<EMobileJournalVoucher> listVoucher(long userID, byte status, String sortOrder) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            cursor = database.rawQuery(String.format(Locale.US, QueryHelper.listVoucherLocal(),
                    userID, (byte) 16, status, sortOrder), null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                List<EMobileJournalVoucher> vouchers = new ArrayList<>();
                EMobileJournalVoucher eMobileJournalVoucher;
                while (cursor.moveToNext()) {
                    eMobileJournalVoucher = new EMobileJournalVoucher();
                    eMobileJournalVoucher.UserID = userID;
                    eMobileJournalVoucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    eMobileJournalVoucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    eMobileJournalVoucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    eMobileJournalVoucher.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    eMobileJournalVoucher.DateString = convertFromSQLiteDateTime(
                            cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    eMobileJournalVoucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                    eMobileJournalVoucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                    eMobileJournalVoucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                    vouchers.add(eMobileJournalVoucher);
                }
                return vouchers;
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

    /**
     * Loads every stored field of one voucher, reading only the first row if several match, and
     * returns null when none do. Unlike the list methods, UserID here is read from the row.
     * Journals is filled only when needAmounts is true; otherwise it keeps whatever a new
     * EMobileJournalVoucher starts with.
     */
    public EMobileJournalVoucher getVoucher(long userID, long MID, boolean needAmounts) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            cursor = database.rawQuery(String.format(Locale.US, QueryHelper.getVoucherLocal(), userID,
                    MID, (byte) 16), null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                // A fresh cursor sits before its first row; without this move every getter below
                // would throw.
                cursor.moveToFirst();
                EMobileJournalVoucher voucher = new EMobileJournalVoucher();
                voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                voucher.Signature = cursor.getString(cursor.getColumnIndexOrThrow("Signature"));
                voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                voucher.Error = cursor.getString(cursor.getColumnIndexOrThrow("Error"));
                if (needAmounts) {
                    // Must run here, inside try, on the still-open database, because the finally
                    // block closes it.
                    voucher.Journals = this.listAmounts(database, MID);
                }
                return voucher;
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

    /**
     * Uses the caller's database and leaves it open so it can run inside saveVoucher's
     * transaction; only the cursor is closed here. True when at least one row matches userID, MID
     * and type 16. Although declared Boolean, it never returns null: it returns a primitive result
     * or throws.
     */
    public Boolean isVoucherExists(SQLiteDatabase database, long userID, long MID) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(
                    String.format(Locale.US, QueryHelper.isVoucherLocalExists(), userID, MID,
                            (byte) 16), null);
            boolean isExists = (cursor != null) && (cursor.getCount() > 0);
            return isExists;
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts a new row without an MID value and writes the generated row ID back into
     * voucher.MID, which saveVoucher then passes to saveAmounts. Type is stored from voucher.Type
     * as given, while the lookups and editVoucher match rows on type 16.
     */
    public void addVoucher(SQLiteDatabase database, long userID, EMobileJournalVoucher voucher) {
        ContentValues values = null;
        try {
            values = new ContentValues();
            values.put("UID", voucher.UID);
            values.put("Code", voucher.Code);
            values.put("Type", voucher.Type);
            values.put("CompanyID", voucher.CompanyID);
            values.put("Date", convertToSQLiteDateTime(voucher.DateString));
            values.put("Number", voucher.Number);
            values.put("SeriesCode", voucher.SeriesCode);
            values.put("Amount", voucher.Amount);
            values.put("Narration", voucher.Narration);
            values.put("Latitude", voucher.Latitude);
            values.put("Longitude", voucher.Longitude);
            values.put("Location", voucher.Location);
            values.put("Signature", voucher.Signature);
            values.put("Status", voucher.Status);
            values.put("Lock", voucher.Lock);
            values.put("UserID", userID);
            // insertOrThrow throws on a constraint failure instead of returning -1, so MID is only
            // ever set to a real row ID.
            voucher.MID = database.insertOrThrow("VoucherLocal", null, values);
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
        }
    }

    /**
     * Updates the row matched by userID, voucher.MID and type 16; Type and UserID are not in
     * values, so they keep their stored values. If no row matches, nothing changes and no error is
     * raised. The format call has no specifiers and returns the clause unchanged, and the three
     * values bind as string arguments.
     */
    public void editVoucher(SQLiteDatabase database, long userID, EMobileJournalVoucher voucher) {
        ContentValues values = null;
        try {
            values = new ContentValues();
            values.put("UID", voucher.UID);
            values.put("Code", voucher.Code);
            values.put("CompanyID", voucher.CompanyID);
            values.put("Date", convertToSQLiteDateTime(voucher.DateString));
            values.put("Number", voucher.Number);
            values.put("SeriesCode", voucher.SeriesCode);
            values.put("Amount", voucher.Amount);
            values.put("Narration", voucher.Narration);
            values.put("Latitude", voucher.Latitude);
            values.put("Longitude", voucher.Longitude);
            values.put("Location", voucher.Location);
            values.put("Signature", voucher.Signature);
            values.put("Status", voucher.Status);
            values.put("Lock", voucher.Lock);
            database.update("VoucherLocal", values, String.format("[UserID] = ? AND [MID] = ? AND [Type] = ?"),
                    new String[]{String.valueOf(userID), String.valueOf(voucher.MID),
                            String.valueOf(16)});
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
        }
    }

    /********************
     * public functions *
     ********************/

    public void saveVoucher(long userID, EMobileJournalVoucher voucher) {
        // Upserts the voucher and its journal lines atomically: the existence check, the insert or
        // update and saveAmounts share one connection and one transaction. The order matters,
        // because addVoucher sets voucher.MID for a new row before saveAmounts needs it. A voucher
        // whose MID has no row for this user and type 16 is inserted, and its MID is replaced by
        // the new row ID.
        SQLiteDatabase database = null;
        try {
            database = this.getWritableDatabase();
            // Starts the transaction in IMMEDIATE rather than EXCLUSIVE mode.
            database.beginTransactionNonExclusive();
            if (isVoucherExists(database, userID, voucher.MID)) {
                editVoucher(database, userID, voucher);
            } else {
                addVoucher(database, userID, voucher);
            }
            this.saveAmounts(database, voucher.MID, voucher.Journals);
            // Reached only if every step above succeeded; if anything throws, endTransaction in
            // finally rolls back all of it, including a just-inserted row.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (database != null) {
                // Guards endTransaction for the case where beginTransactionNonExclusive threw
                // before any transaction began.
                if (database.inTransaction())
                    database.endTransaction();
                database.close();
            }
        }
    }

    /**
     * Deletes the journal lines through deleteAmounts first, then the VoucherLocal row with that
     * MID, on one connection and without a transaction. If deleteAmounts throws, the voucher row
     * is left in place.
     */
    public void deleteVoucher(long userID, long MID) {
        SQLiteDatabase database = null;
        try {
            database = this.getWritableDatabase();
            this.deleteAmounts(database, MID);
            database.delete("VoucherLocal", String.format("[MID] = ?"), new String[]{String.valueOf(MID)});
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }
}
