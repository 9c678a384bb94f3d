/*
 * Reads and writes credit-note vouchers in the local VoucherLocal table for one user, passing the
 * voucher type value 18 to every lookup query and to the update filter. The public read methods
 * open their own database, map cursor rows into EMobileCreditNoteVoucher objects, and close the
 * cursor and database before returning. They return null, not an empty list, when nothing matches.
 * Writes go through saveVoucher, which picks insert or update inside one transaction and then
 * stores the voucher's amount lines under its MID. Each method rethrows any caught exception as an
 * SQLiteException that carries only the original message.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobileCreditNoteVoucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MobileCreditNote extends MobileAccountingVoucher {
    public MobileCreditNote(Context context) {
        super(context);
    }

    /**
     * Fills the text-specific QueryHelper template with the user id and type 18, formatted under
     * Locale.US so the numbers are written with ASCII digits whatever the device locale. Each row
     * becomes a summary voucher with only the list fields set, and UserID is taken from the
     * argument rather than from the row.
     */
    public List<EMobileCreditNoteVoucher> searchVoucher(long UserID, String sText) {
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            db = getReadableDatabase();
            cur = db.rawQuery(String.format(Locale.US, QueryHelper.searchVoucherLocal(sText), UserID, (byte) 18), null);
            // No rows yields null rather than an empty list, so callers must null-check the result
            // before iterating it.
            if (cur == null || cur.getCount() <= 0) return null;
            List<EMobileCreditNoteVoucher> l = new ArrayList<>();

            while (cur.moveToNext()) {
                EMobileCreditNoteVoucher ent = new EMobileCreditNoteVoucher();
                ent.UserID = UserID;
                ent.CompanyID = cur.getLong(cur.getColumnIndexOrThrow("CompanyID"));
                ent.MID = cur.getLong(cur.getColumnIndexOrThrow("MID"));
                ent.UID = cur.getString(cur.getColumnIndexOrThrow("UID"));
                ent.CompanyName = cur.getString(cur.getColumnIndexOrThrow("CompanyName"));
                // Date is stored in SQLite form and converted back to the display string the
                // entity carries; addVoucher and editVoucher do the reverse conversion when
                // writing.
                ent.DateString = convertFromSQLiteDateTime(cur.getString(cur.getColumnIndexOrThrow("Date")));
                ent.Number = cur.getString(cur.getColumnIndexOrThrow("Number"));
                ent.Amount = cur.getDouble(cur.getColumnIndexOrThrow("Amount"));
                ent.Status = (byte) cur.getInt(cur.getColumnIndexOrThrow("Status"));
                l.add(ent);
            }

            return l;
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
     * Uses the same row mapping as searchVoucher, but the template also takes status and
     * sortOrder. sortOrder is formatted straight into the SQL text, so it must be a fragment that
     * is valid at whatever position the QueryHelper template gives it.
     */
    public List<EMobileCreditNoteVoucher> listVoucher(long UserID, byte status, String sortOrder) {
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            db = getReadableDatabase();
            cur = db.rawQuery(String.format(Locale.US, QueryHelper.listVoucherLocal(), UserID, (byte) 18, status, sortOrder), null);
            if (cur == null || cur.getCount() <= 0) return null;
            List<EMobileCreditNoteVoucher> l = new ArrayList<>();

            while (cur.moveToNext()) {
                EMobileCreditNoteVoucher ent = new EMobileCreditNoteVoucher();
                ent.UserID = UserID;
                ent.CompanyID = cur.getLong(cur.getColumnIndexOrThrow("CompanyID"));
                ent.MID = cur.getLong(cur.getColumnIndexOrThrow("MID"));
                ent.UID = cur.getString(cur.getColumnIndexOrThrow("UID"));
                ent.CompanyName = cur.getString(cur.getColumnIndexOrThrow("CompanyName"));
                ent.DateString = convertFromSQLiteDateTime(cur.getString(cur.getColumnIndexOrThrow("Date")));
                ent.Number = cur.getString(cur.getColumnIndexOrThrow("Number"));
                ent.Amount = cur.getDouble(cur.getColumnIndexOrThrow("Amount"));
                ent.Status = (byte) cur.getInt(cur.getColumnIndexOrThrow("Status"));
                l.add(ent);
            }

            return l;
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
     * Loads one voucher by user and MID with all stored fields, including UserID read from the row
     * itself. When loadAmounts is true, the amount lines are fetched into CreditNotes through the
     * same open db, before the finally block closes it. When it is false, CreditNotes is left as
     * the new entity has it.
     */
    public EMobileCreditNoteVoucher getVoucher(long UserID, long MID, boolean loadAmounts) {
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            db = getReadableDatabase();
            cur = db.rawQuery(String.format(Locale.US, QueryHelper.getVoucherLocal(), UserID, MID, (byte) 18), null);
            if (cur == null || cur.getCount() <= 0) {
                return null;
            }
            // Only the first row is mapped; any further matching rows are ignored.
            cur.moveToFirst();
            EMobileCreditNoteVoucher ent = new EMobileCreditNoteVoucher();
            ent.MID = cur.getLong(cur.getColumnIndexOrThrow("MID"));
            ent.UID = cur.getString(cur.getColumnIndexOrThrow("UID"));
            ent.CompanyID = cur.getLong(cur.getColumnIndexOrThrow("CompanyID"));
            ent.DateString = convertFromSQLiteDateTime(cur.getString(cur.getColumnIndexOrThrow("Date")));
            ent.Number = cur.getString(cur.getColumnIndexOrThrow("Number"));
            ent.SeriesCode = cur.getLong(cur.getColumnIndexOrThrow("SeriesCode"));
            ent.Amount = cur.getDouble(cur.getColumnIndexOrThrow("Amount"));
            ent.Narration = cur.getString(cur.getColumnIndexOrThrow("Narration"));
            ent.Latitude = cur.getDouble(cur.getColumnIndexOrThrow("Latitude"));
            ent.Longitude = cur.getDouble(cur.getColumnIndexOrThrow("Longitude"));
            ent.Location = cur.getString(cur.getColumnIndexOrThrow("Location"));
            ent.Signature = cur.getString(cur.getColumnIndexOrThrow("Signature"));
            ent.UserID = cur.getLong(cur.getColumnIndexOrThrow("UserID"));
            ent.Status = (byte) cur.getInt(cur.getColumnIndexOrThrow("Status"));
            ent.Lock = (byte) cur.getInt(cur.getColumnIndexOrThrow("Lock"));
            ent.Error = cur.getString(cur.getColumnIndexOrThrow("Error"));

            if(loadAmounts)
                ent.CreditNotes = listAmounts(db, MID);
            return ent;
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
     * Runs on the caller's database and closes only its own cursor, so it can take part in
     * saveVoucher's transaction. Returns true when the query yields at least one row.
     */
    public Boolean isVoucherExists(SQLiteDatabase db, long UserID, long MID) {
        Boolean val = false;
        Cursor cur = null;
        try {
            cur = db.rawQuery(String.format(Locale.US, QueryHelper.isVoucherLocalExists(), UserID, MID, (byte) 18), null);
            if (cur == null || cur.getCount() <= 0) return val;
            val = true;
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return val;
    }
    /**
     * Inserts a new row, taking Type from the object, and writes the generated row id back into
     * obj.MID. saveVoucher relies on that id when it then stores the amount lines. insertOrThrow
     * makes a failed insert raise an exception instead of returning -1.
     */
    public void addVoucher(SQLiteDatabase db, long UserID, EMobileCreditNoteVoucher obj) {
        ContentValues val = null;
        try {
            val = new ContentValues();
            val.put("UID", obj.UID);
            val.put("Code", obj.Code);
            val.put("Type", obj.Type);
            val.put("CompanyID", obj.CompanyID);
            val.put("Date", convertToSQLiteDateTime(obj.DateString));
            val.put("Number", obj.Number);
            val.put("SeriesCode", obj.SeriesCode);
            val.put("Amount", obj.Amount);
            val.put("Narration", obj.Narration);
            val.put("Latitude", obj.Latitude);
            val.put("Longitude", obj.Longitude);
            val.put("Location", obj.Location);
            val.put("Signature", obj.Signature);
            val.put("Status", obj.Status);
            val.put("Lock", obj.Lock);
            val.put("UserID", UserID);
            obj.MID = db.insertOrThrow("VoucherLocal", null, val);
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (val != null) {
                val.clear();
            }
        }
    }
    /**
     * Updates the row that matches the user, obj.MID and type 18, while Type and UserID themselves
     * are not rewritten. If no row matches, update changes nothing and raises no error.
     */
    public void editVoucher(SQLiteDatabase db, long UserID, EMobileCreditNoteVoucher obj) {
        ContentValues val = null;
        try {
            val = new ContentValues();
            val.put("UID", obj.UID);
            val.put("Code", obj.Code);
            val.put("CompanyID", obj.CompanyID);
            val.put("Date", convertToSQLiteDateTime(obj.DateString));
            val.put("Number", obj.Number);
            val.put("SeriesCode", obj.SeriesCode);
            val.put("Amount", obj.Amount);
            val.put("Narration", obj.Narration);
            val.put("Latitude", obj.Latitude);
            val.put("Longitude", obj.Longitude);
            val.put("Location", obj.Location);
            val.put("Signature", obj.Signature);
            val.put("Status", obj.Status);
            val.put("Lock", obj.Lock);
            db.update("VoucherLocal", val, String.format("[UserID] = ? AND [MID] = ? AND [Type] = ?"), new String[]{String.valueOf(UserID), String.valueOf(obj.MID), String.valueOf(18)});
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (val != null) {
                val.clear();
            }
        }
    }
    /**
     * Runs the existence check, the insert or update, and saveAmounts in one non-exclusive
     * transaction, so the voucher and its lines are committed together. The insert must come
     * before saveAmounts because addVoucher is what assigns obj.MID for a new voucher.
     */
    public void saveVoucher(long UserID, EMobileCreditNoteVoucher obj) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            if (isVoucherExists(db, UserID, obj.MID)) {
                editVoucher(db, UserID, obj);
            } else {
                addVoucher(db, UserID, obj);
            }
            saveAmounts(db, obj.MID, obj.CreditNotes);
            // Reached only when every step succeeded; if anything threw, the endTransaction below
            // rolls all of it back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (db != null) {
                // The inTransaction check covers a failure before the transaction began, where
                // calling endTransaction would itself throw.
                if (db.inTransaction())
                    db.endTransaction();
                db.close();
            }
        }
    }
    /**
     * Removes the voucher's amount lines first and then the VoucherLocal row, both matched by MID.
     */
    public void deleteVoucher(long UserID, long MID) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            deleteAmounts(db, MID);
            db.delete("VoucherLocal", String.format("[MID] = ?"), new String[]{String.valueOf(MID)});
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
