/*
 * Reads and writes receipt vouchers in the local SQLite table VoucherLocal, turning cursor rows
 * into EMobileReceiptVoucher objects and back. The read methods fill a QueryHelper SQL template
 * through String.format with the user ID and the fixed type code, then copy each column by name.
 * Each write comes as a pair: a public overload that opens and closes its own database, and an
 * overload that takes an open SQLiteDatabase. The second form lets saveVoucher run the existence
 * check, the insert or update, and saveAmounts inside one transaction. Failures are rethrown as
 * SQLiteException carrying only the original message.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobileReceiptVoucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The database handles, the date converters and listAmounts, saveAmounts and deleteAmounts are all
 * inherited. Every method here opens, uses and closes a handle, or borrows one the caller passes
 * in.
 */
public class MobileReceiptVoucher extends MobileAccountingVoucher {
    public MobileReceiptVoucher(Context c) {
        super(c);
    }

    /**
     * Returns null, not an empty list, when nothing matches, so callers must check for null. The
     * filter shapes the template itself, and the user ID and type code are then formatted into it
     * with Locale.US, so the numbers come out in plain ASCII digits.
     */
    public List<EMobileReceiptVoucher> searchVoucher(long userID, String filter) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<EMobileReceiptVoucher> results = null;
        try {
            db = getReadableDatabase();

            // 14 is the receipt voucher type
            String sql = String.format(
                    Locale.US,
                    QueryHelper.searchVoucherLocal(filter),
                    userID, (byte) 14);

            // No bind arguments are passed, because every value is already part of the SQL text.
            cursor = db.rawQuery(sql, null);
            // With zero rows, results is never created and the method returns null.
            if (cursor != null && cursor.getCount() > 0) {
                results = new ArrayList<EMobileReceiptVoucher>();
                while (cursor.moveToNext()) {
                    EMobileReceiptVoucher eobjVocher = new EMobileReceiptVoucher();
                    // UserID comes from the argument rather than a column, because the summary
                    // query is not read for it.
                    eobjVocher.UserID = userID;
                    eobjVocher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    eobjVocher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    eobjVocher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    eobjVocher.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    // Date is stored in SQLite datetime form and turned back into the display
                    // string here.
                    eobjVocher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    eobjVocher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                    eobjVocher.PartyName = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));
                    eobjVocher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                    // Status is read as an int and narrowed to a byte, so a stored 200 would come
                    // back as -56.
                    eobjVocher.Status = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                    results.add(eobjVocher);
                }
            }
        } catch (Exception e) {
            // Any error is rewrapped with only its message kept, including the
            // IllegalArgumentException that getColumnIndexOrThrow raises for a missing column.
            throw new SQLiteException(e.getMessage());
        } finally {
            // Runs on success and on failure alike, closing the cursor before the database it came
            // from.
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return results;
    }

    /**
     * The template takes four values in this order: user ID, type code, statusCode, then
     * sortOrder, which is formatted in as text. Like searchVoucher, it returns null when no rows
     * come back.
     */
    public List<EMobileReceiptVoucher> listVoucher(long userID, byte statusCode, String sortOrder) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<EMobileReceiptVoucher> results = null;
        try {
            db = getReadableDatabase();

            String sql = String.format(
                    Locale.US,
                    QueryHelper.listVoucherLocal(),
                    userID, (byte) 14, statusCode, sortOrder);

            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                results = new ArrayList<EMobileReceiptVoucher>();
                while (cursor.moveToNext()) {
                    EMobileReceiptVoucher eobjVocher = new EMobileReceiptVoucher();
                    eobjVocher.UserID = userID;
                    eobjVocher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    eobjVocher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    eobjVocher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    eobjVocher.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    eobjVocher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    eobjVocher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                    eobjVocher.PartyName = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));
                    eobjVocher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                    eobjVocher.Status = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                    results.add(eobjVocher);
                }
            }
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return results;
    }

    /**
     * Loads one voucher with all its detail columns. Returns null when no row matches, and reads
     * only the first row if several do.
     */
    public EMobileReceiptVoucher getVoucher(long userID, long voucherID, boolean withReceipts) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        EMobileReceiptVoucher eobjVoucher = null;
        try {
            db = getReadableDatabase();

            String sql = String.format(
                    Locale.US,
                    QueryHelper.getVoucherLocal(),
                    userID, voucherID, (byte) 14);

            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                // moveToFirst is needed because a new cursor starts before its first row.
                cursor.moveToFirst();

                eobjVoucher = new EMobileReceiptVoucher();
                eobjVoucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                eobjVoucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                eobjVoucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                eobjVoucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                eobjVoucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                eobjVoucher.SID = cursor.getString(cursor.getColumnIndexOrThrow("SID"));
                eobjVoucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                eobjVoucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                eobjVoucher.ChequeType = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("ChequeType"));
                // ChequeDate goes through the date-only converter, while Date uses the datetime
                // one.
                eobjVoucher.ChequeDateString = convertFromSQLiteDate(cursor.getString(cursor.getColumnIndexOrThrow("ChequeDate")));
                eobjVoucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                eobjVoucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                eobjVoucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                eobjVoucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                eobjVoucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                eobjVoucher.Signature = cursor.getString(cursor.getColumnIndexOrThrow("Signature"));
                // Unlike the list methods, UserID is read from the stored row here.
                eobjVoucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                eobjVoucher.Status = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                eobjVoucher.Lock = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                eobjVoucher.Error = cursor.getString(cursor.getColumnIndexOrThrow("Error"));

                if (withReceipts) {
                    // This must run before the finally block closes db, because listAmounts reads
                    // through the same handle. When withReceipts is false, Receipts is left unset.
                    eobjVoucher.Receipts = listAmounts(db, voucherID);
                }
            }
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return eobjVoucher;
    }

    /**
     * Opens its own readable handle, delegates the check to the overload below, and closes the
     * handle afterwards.
     */
    public Boolean isVoucherExists(long userID, long voucherID) {
        SQLiteDatabase db = null;
        Boolean isExists = false;
        try {
            db = getReadableDatabase();
            isExists = isVoucherExists(db, userID, voucherID);
        }
        catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
            if (db != null)
                db.close();
        }
        return isExists;
    }

    /**
     * Uses the caller's handle and leaves it open, closing only its cursor. Returns true when the
     * query yields at least one row.
     */
    public Boolean isVoucherExists(SQLiteDatabase db, long userID, long voucherID) {
        Boolean isExists = false;
        Cursor cursor = null;
        try {
            String sql = String.format(
                    Locale.US,
                    QueryHelper.isVoucherLocalExists(),
                    userID, voucherID, (byte) 14);
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                isExists = true;
            }
        }
        catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return isExists;
    }

    /**
     * Wraps the insert in its own writable handle, with no transaction and no child amounts.
     */
    public void addVoucher(long userID, EMobileReceiptVoucher eobjVoucher) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            addVoucher(db, userID, eobjVoucher);
        }
        catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Writes the Type column from eobjVoucher.Type and the UserID column from the argument. The
     * insert runs on the caller's handle.
     */
    public void addVoucher(SQLiteDatabase db, long userID, EMobileReceiptVoucher eobjVoucher) {
        ContentValues values = null;
        try {
            values = new ContentValues();
            values.put("UID", eobjVoucher.UID);
            values.put("Code", eobjVoucher.Code);
            values.put("Type", eobjVoucher.Type);
            values.put("CompanyID", eobjVoucher.CompanyID);
            values.put("Date", convertToSQLiteDateTime(eobjVoucher.DateString));
            values.put("Number", eobjVoucher.Number);
            values.put("SeriesCode", eobjVoucher.SeriesCode);
            values.put("PartyCode", eobjVoucher.PartyCode);
            values.put("ChequeType", eobjVoucher.ChequeType);
            values.put("ChequeDate", convertToSQLiteDate(eobjVoucher.ChequeDateString));
            values.put("Amount", eobjVoucher.Amount);
            values.put("Narration", eobjVoucher.Narration);
            values.put("Latitude", eobjVoucher.Latitude);
            values.put("Longitude", eobjVoucher.Longitude);
            values.put("Location", eobjVoucher.Location);
            values.put("Signature", eobjVoucher.Signature);
            values.put("Status", eobjVoucher.Status);
            values.put("Lock", eobjVoucher.Lock);
            values.put("UserID", userID);

            // insertOrThrow throws on failure instead of returning -1. The new row ID it returns
            // is stored in MID, so later calls such as saveAmounts can refer to the row.
            eobjVoucher.MID = db.insertOrThrow("VoucherLocal", null, values);
        }
        catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
            // Clears the values in the finally block so they are emptied even when the insert
            // throws.
            if (values != null)
                values.clear();
        }
    }

    public void editVoucher(long userID, EMobileReceiptVoucher eobjVoucher) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            editVoucher(db, userID, eobjVoucher);
        }
        catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Type and UserID are left out of the values, so an update never changes them. They act only
     * as match keys.
     */
    public void editVoucher(SQLiteDatabase db, long userID, EMobileReceiptVoucher eobjVoucher) {
        ContentValues values = null;
        try {
            values = new ContentValues();
            values.put("UID", eobjVoucher.UID);
            values.put("Code", eobjVoucher.Code);
            values.put("CompanyID", eobjVoucher.CompanyID);
            values.put("Date", convertToSQLiteDateTime(eobjVoucher.DateString));
            values.put("Number", eobjVoucher.Number);
            values.put("SeriesCode", eobjVoucher.SeriesCode);
            values.put("PartyCode", eobjVoucher.PartyCode);
            values.put("ChequeType", eobjVoucher.ChequeType);
            values.put("ChequeDate", convertToSQLiteDate(eobjVoucher.ChequeDateString));
            values.put("Amount", eobjVoucher.Amount);
            values.put("Narration", eobjVoucher.Narration);
            values.put("Latitude", eobjVoucher.Latitude);
            values.put("Longitude", eobjVoucher.Longitude);
            values.put("Location", eobjVoucher.Location);
            values.put("Signature", eobjVoucher.Signature);
            values.put("Status", eobjVoucher.Status);
            values.put("Lock", eobjVoucher.Lock);

            // String.format with no arguments returns the clause unchanged. The three placeholders
            // are bound in order to the user ID, MID and type code. If no row matches, nothing
            // changes and no error is raised.
            db.update("VoucherLocal", values,
                    String.format("[UserID] = ? AND [MID] = ? AND [Type] = ?"),
                    new String[] {
                            String.valueOf(userID),
                            String.valueOf(eobjVoucher.MID),
                            String.valueOf(14)
                    });
        }
        catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
            if (values != null)
                values.clear();
        }
    }

    /**
     * MID decides between update and insert. For example, a MID with no stored row is inserted,
     * insertOrThrow sets MID to the new ID, say 57, and saveAmounts then links the receipts to 57.
     * All steps share one non-exclusive transaction.
     */
    public void saveVoucher(long userID, EMobileReceiptVoucher eobjVoucher) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            if (isVoucherExists(db, userID, eobjVoucher.MID)) {
                editVoucher(db, userID, eobjVoucher);
            }
            else {
                addVoucher(db, userID, eobjVoucher);
            }
            saveAmounts(db, eobjVoucher.MID, eobjVoucher.Receipts);
            // Reached only if every step above succeeded. Otherwise endTransaction in the finally
            // block rolls back the voucher and its amounts together.
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
            if (db != null) {
                // The inTransaction check skips endTransaction when the failure happened before
                // the transaction began. The transaction must end before close.
                if (db.inTransaction())
                    db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Deletes the child amounts first and then the voucher row matched by MID alone. Each delete
     * runs on the same handle, with no transaction.
     */
    public void deleteVoucher(long userID, long voucherID) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            deleteAmounts(db, voucherID);
            db.delete("VoucherLocal",
                    String.format("[MID] = ?"),
                    new String[]{ String.valueOf(voucherID) });
        }
        catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
            if (db != null)
                db.close();
        }
    }
}
