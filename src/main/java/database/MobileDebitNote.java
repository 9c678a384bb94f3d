/*
 * Reads and writes debit note vouchers in the local SQLite voucher table, returning them as
 * EMobileDebitNoteVoucher objects. Each query builds its SQL by formatting a QueryHelper template
 * with the user ID and type 17, then copies the matching columns into entities. The read methods
 * and saveVoucher/deleteVoucher open their own database and close it when done. isVoucherExists,
 * addVoucher and editVoucher take a caller-supplied database so that saveVoucher can run them,
 * plus the inherited amount helpers, inside a single transaction. Any failure is rethrown as
 * SQLiteException carrying only the original message.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobileDebitNoteVoucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Debit notes are stored in the local voucher table with voucher type 17.
public class MobileDebitNote extends MobileAccountingVoucher {
    public MobileDebitNote(Context context) {
        super(context);
    }

    /**
     * Returns a summary row for each voucher of this user and type that matches the search text,
     * without the narration, location or amount lines. When no row matches, it returns null rather
     * than an empty list, so callers must null-check.
     */
    public List<EMobileDebitNoteVoucher> searchVoucher(long userID, String searchText) {
        List<EMobileDebitNoteVoucher> vouchers = null;
        SQLiteDatabase dbRead = null;
        Cursor cursor = null;

        try {
            dbRead = getReadableDatabase();
            // Locale.US keeps the formatted numbers in ASCII digits whatever the device locale is.
            // The argument order (user ID, then type 17) must match the placeholders in the
            // QueryHelper template.
            cursor = dbRead.rawQuery(String.format(Locale.US, QueryHelper.searchVoucherLocal(searchText), userID, (byte) 17), null);
            if (cursor != null && cursor.getCount() > 0) {
                vouchers = new ArrayList<>();
                while (cursor.moveToNext()) {
                    EMobileDebitNoteVoucher voucher = new EMobileDebitNoteVoucher();
                    // The user ID comes from the argument rather than a column, so the search
                    // query need not select it.
                    voucher.UserID = userID;
                    voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    voucher.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    // Stored dates are converted back from the SQLite date-time form that
                    // addVoucher and editVoucher write with convertToSQLiteDateTime.
                    voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                    voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                    voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                    vouchers.add(voucher);
                }
            }
        } catch (Exception e) {
            // Catching Exception also wraps column lookup errors from getColumnIndexOrThrow, so
            // callers only ever see SQLiteException.
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            if (dbRead != null)
                dbRead.close();
        }

        return vouchers;
    }

    /**
     * Fills the same summary fields as searchVoucher, but filters by status and applies the given
     * sort order through the template. It also returns null when nothing matches.
     */
    public List<EMobileDebitNoteVoucher> listVoucher(long userID, byte voucherStatus, String sortOrder) {
        List<EMobileDebitNoteVoucher> vouchers = null;
        SQLiteDatabase dbRead = null;
        Cursor cursor = null;

        try {
            dbRead = getReadableDatabase();
            // Four values fill the template in this order: user ID, type 17, status, then the sort
            // order string.
            cursor = dbRead.rawQuery(String.format(Locale.US, QueryHelper.listVoucherLocal(), userID, (byte) 17, voucherStatus, sortOrder), null);
            if (cursor != null && cursor.getCount() > 0) {
                vouchers = new ArrayList<>();
                while (cursor.moveToNext()) {
                    EMobileDebitNoteVoucher voucher = new EMobileDebitNoteVoucher();
                    voucher.UserID = userID;
                    voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    voucher.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                    voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                    voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                    vouchers.add(voucher);
                }
            }
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            if (dbRead != null)
                dbRead.close();
        }

        return vouchers;
    }

    /**
     * Loads the full header of one voucher, or returns null when the user, MID and type 17 do not
     * match a row. The amount lines are loaded only when fillAmount is true.
     */
    public EMobileDebitNoteVoucher getVoucher(long userID, long voucherMID, boolean fillAmount) {
        EMobileDebitNoteVoucher voucher = null;
        SQLiteDatabase dbRead = null;
        Cursor cursor = null;

        try {
            dbRead = getReadableDatabase();
            cursor = dbRead.rawQuery(String.format(Locale.US, QueryHelper.getVoucherLocal(), userID, voucherMID, (byte) 17), null);
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first row is read, because MID identifies a single voucher.
                cursor.moveToFirst();

                voucher = new EMobileDebitNoteVoucher();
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
                // Unlike the list methods, UserID here is read from the stored row.
                voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                voucher.Error = cursor.getString(cursor.getColumnIndexOrThrow("Error"));

                // listAmounts reuses dbRead, so it has to run here, before the finally block
                // closes the database.
                if (fillAmount)
                    voucher.DebitNotes = listAmounts(dbRead, voucherMID);
            }
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            if (dbRead != null)
                dbRead.close();
        }

        return voucher;
    }

    /**
     * Takes the caller's open database and leaves it open, closing only its own cursor. This lets
     * saveVoucher run the check inside its transaction.
     */
    public Boolean isVoucherExists(SQLiteDatabase database, long userID, long voucherMID) {
        Boolean isExists = false;
        Cursor cursor = null;

        try {
            // A match needs the user ID, the MID and type 17 together, so a row of another type
            // with the same MID counts as absent.
            cursor = database.rawQuery(String.format(Locale.US, QueryHelper.isVoucherLocalExists(), userID, voucherMID, (byte) 17), null);
            if (cursor != null && cursor.getCount() > 0)
                isExists = true;
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return isExists;
    }

    /**
     * Inserts a new header row under the given user. The database-assigned row ID is written back
     * into voucher.MID.
     */
    public void addVoucher(SQLiteDatabase database, long userID, EMobileDebitNoteVoucher voucher) {
        ContentValues values = null;

        try {
            values = new ContentValues();
            values.put("UID", voucher.UID);
            values.put("Code", voucher.Code);
            // The stored type is taken from voucher.Type, so later lookups that filter on 17 find
            // this row only when the caller set Type to 17.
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
            // Storing the new row ID in voucher.MID is what lets saveVoucher link the amount lines
            // to this header right after the insert.
            voucher.MID = database.insertOrThrow("VoucherLocal", null, values);
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (values != null)
                values.clear();
        }
    }

    /**
     * Overwrites the header fields of an existing row. Type and UserID are left as stored, because
     * the WHERE clause matches on them.
     */
    public void editVoucher(SQLiteDatabase database, long userID, EMobileDebitNoteVoucher voucher) {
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
            // Each WHERE argument is bound as text. With user 5 and MID 42 the arguments are "5",
            // "42" and "17".
            database.update("VoucherLocal", values, String.format("[UserID] = ? AND [MID] = ? AND [Type] = ?"),
                    new String[]{String.valueOf(userID), String.valueOf(voucher.MID), String.valueOf(17)});
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (values != null)
                values.clear();
        }
    }

    /**
     * Inserts or updates the header and then saves its amount lines, all in one transaction, so an
     * error leaves neither part changed.
     */
    public void saveVoucher(long userID, EMobileDebitNoteVoucher voucher) {
        SQLiteDatabase db = null;

        try {
            db = getWritableDatabase();
            // The non-exclusive transaction still blocks other writers, while readers can keep
            // reading in write-ahead-log mode.
            db.beginTransactionNonExclusive();
            // A MID with no matching row, such as a new voucher's unset ID, leads to the insert
            // path.
            if (isVoucherExists(db, userID, voucher.MID))
                editVoucher(db, userID, voucher);
            else
                addVoucher(db, userID, voucher);
            // This runs after the insert or update, so voucher.MID already holds the header's row
            // ID.
            saveAmounts(db, voucher.MID, voucher.DebitNotes);
            // If any step above throws, this line is skipped, and endTransaction in the finally
            // block rolls everything back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (db != null) {
                // This check covers the case where beginTransactionNonExclusive itself failed, so
                // endTransaction is never called without an open transaction.
                if (db.inTransaction())
                    db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Removes the voucher's amount lines first and then its header row.
     */
    public void deleteVoucher(long userID, long voucherMID) {
        SQLiteDatabase db = null;

        try {
            db = getWritableDatabase();
            // The amount lines are deleted before the header, using the same MID.
            deleteAmounts(db, voucherMID);
            db.delete("VoucherLocal", String.format("[MID] = ?"), new String[]{String.valueOf(voucherMID)});
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }
}
