/*
 * Reads and writes payment vouchers in the local VoucherLocal table for one user, always matching
 * on voucher type 19 in queries, existence checks and updates. Each public method that takes no
 * database opens its own handle from the parent class and closes it in finally. The overloads that
 * take an SQLiteDatabase leave it open, so saveVoucher can run the existence check, the insert or
 * update, and saveAmounts inside one transaction. Every failure is rethrown as an SQLiteException
 * that carries only the original message.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobilePaymentVoucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Row mapping and date conversion rely on helpers inherited from MobileAccountingVoucher:
 * convertFromSQLiteDateTime, convertToSQLiteDate, listAmounts, saveAmounts and deleteAmounts.
 */
public class MobilePaymentVoucher extends MobileAccountingVoucher {
    /**
     * constructor
    **/
    public MobilePaymentVoucher(Context context) {
        // The parent class receives the context and supplies getReadableDatabase and
        // getWritableDatabase to the methods below.
        super(context);
    }

    // <editor-fold defaultstate="collapsed" desc="Search / List / Get">
    public List<EMobilePaymentVoucher> searchVoucher(long UserID, String SearchText) {
        // Stays null unless the query returns rows, so callers get null rather than an empty list
        // when nothing matches.
        List<EMobilePaymentVoucher> List = null;
        SQLiteDatabase database = null;
        Cursor Cursor = null;
        try {
            database = this.getReadableDatabase();
            // type 19: payment voucher
            Cursor = database.rawQuery(String.format(Locale.US,
                    QueryHelper.searchVoucherLocal(SearchText), UserID, (byte) 19), null);
            // The count check means no list is allocated for an empty result; the loop below then
            // adds one entity per row.
            if (Cursor != null && Cursor.getCount() > 0) {
                // entity list--------------------------------------------------
                List = new ArrayList<>();
                while (Cursor.moveToNext()) {
                    EMobilePaymentVoucher Voucher = new EMobilePaymentVoucher();
                    // UserID is copied from the argument rather than read from the row, so every
                    // entity in the list carries the caller's id.
                    Voucher.UserID = UserID;
                    Voucher.CompanyID = Cursor.getLong(Cursor.getColumnIndexOrThrow("CompanyID"));
                    Voucher.MID = Cursor.getLong(Cursor.getColumnIndexOrThrow("MID"));
                    Voucher.UID = Cursor.getString(Cursor.getColumnIndexOrThrow("UID"));
                    Voucher.CompanyName = Cursor.getString(Cursor.getColumnIndexOrThrow("CompanyName"));
                    // Date is stored with a time part and converted by the date-time helper;
                    // getVoucher reads ChequeDate with the date-only helper instead.
                    Voucher.DateString = convertFromSQLiteDateTime(Cursor.getString(Cursor.getColumnIndexOrThrow("Date")));
                    Voucher.Number = Cursor.getString(Cursor.getColumnIndexOrThrow("Number"));
                    Voucher.PartyName = Cursor.getString(Cursor.getColumnIndexOrThrow("PartyName"));
                    Voucher.Amount = Cursor.getDouble(Cursor.getColumnIndexOrThrow("Amount"));
                    Voucher.Status = (byte) Cursor.getInt(Cursor.getColumnIndexOrThrow("Status"));
                    List.add(Voucher);
                }//end------------------------------------------------------
            }//end if Vouchers-----------------------------------------------
        } catch (Exception ex) {
            // Any failure, including a missing column from getColumnIndexOrThrow, becomes an
            // SQLiteException; the original exception type and stack trace are not kept.
            throw new SQLiteException(ex.getMessage());
        } finally {
            // The cursor is closed before its database, and both run even when the mapping throws
            // partway through.
            if (Cursor != null) Cursor.close();
            if (database != null) database.close();
        }
        return List;
    }//END searchVoucher

    /**
     * Same row mapping as searchVoucher. The format arguments go into the template in the order
     * UserID, type 19, Status, Filter, and Filter is inserted as text into the SQL.
     */
    public List<EMobilePaymentVoucher> listVoucher(long UserID, byte Status, String Filter) {
        List<EMobilePaymentVoucher> List = null;
        SQLiteDatabase database = null;
        Cursor Cursor = null;
        try {
            database = this.getReadableDatabase();
            Cursor = database.rawQuery(String.format(Locale.US,
                    QueryHelper.listVoucherLocal(), UserID, (byte) 19, Status, Filter), null);
            if (Cursor != null && Cursor.getCount() > 0) {
                // entity list--------------------------------------------------
                List = new ArrayList<>();
                while (Cursor.moveToNext()) {
                    EMobilePaymentVoucher Voucher = new EMobilePaymentVoucher();
                    Voucher.UserID = UserID;
                    Voucher.CompanyID = Cursor.getLong(Cursor.getColumnIndexOrThrow("CompanyID"));
                    Voucher.MID = Cursor.getLong(Cursor.getColumnIndexOrThrow("MID"));
                    Voucher.UID = Cursor.getString(Cursor.getColumnIndexOrThrow("UID"));
                    Voucher.CompanyName = Cursor.getString(Cursor.getColumnIndexOrThrow("CompanyName"));
                    Voucher.DateString = convertFromSQLiteDateTime(Cursor.getString(Cursor.getColumnIndexOrThrow("Date")));
                    Voucher.Number = Cursor.getString(Cursor.getColumnIndexOrThrow("Number"));
                    Voucher.PartyName = Cursor.getString(Cursor.getColumnIndexOrThrow("PartyName"));
                    Voucher.Amount = Cursor.getDouble(Cursor.getColumnIndexOrThrow("Amount"));
                    Voucher.Status = (byte) Cursor.getInt(Cursor.getColumnIndexOrThrow("Status"));
                    List.add(Voucher);
                }//end------------------------------------------------------
            }//end if Vouchers-----------------------------------------------
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (Cursor != null) Cursor.close();
            if (database != null) database.close();
        }
        return List;
    }//END listVoucher

    /**
     * Loads the full voucher with every stored column. When isAmountList is true it also attaches
     * the payment lines, and it returns null if no row matches.
     */
    public EMobilePaymentVoucher getVoucher(long UserID, long MID, boolean isAmountList) {
        EMobilePaymentVoucher Voucher = null;
        SQLiteDatabase database = null;
        Cursor Cursor = null;
        try {
            database = this.getReadableDatabase();
            Cursor = database.rawQuery(String.format(Locale.US,
                    QueryHelper.getVoucherLocal(), UserID, MID, (byte) 19), null);
            if (Cursor != null && Cursor.getCount() > 0) {
                // Only the first row is read; any further rows matching the same UserID, MID and
                // type are ignored.
                Cursor.moveToFirst();
                // entity--------------------------------------------------
                Voucher = new EMobilePaymentVoucher();
                Voucher.MID = Cursor.getLong(Cursor.getColumnIndexOrThrow("MID"));
                Voucher.UID = Cursor.getString(Cursor.getColumnIndexOrThrow("UID"));
                Voucher.CompanyID = Cursor.getLong(Cursor.getColumnIndexOrThrow("CompanyID"));
                Voucher.DateString = convertFromSQLiteDateTime(Cursor.getString(Cursor.getColumnIndexOrThrow("Date")));
                Voucher.Number = Cursor.getString(Cursor.getColumnIndexOrThrow("Number"));
                Voucher.SeriesCode = Cursor.getLong(Cursor.getColumnIndexOrThrow("SeriesCode"));
                Voucher.PartyCode = Cursor.getLong(Cursor.getColumnIndexOrThrow("PartyCode"));
                Voucher.ChequeType = (byte) Cursor.getInt(Cursor.getColumnIndexOrThrow("ChequeType"));
                Voucher.ChequeDateString = convertFromSQLiteDate(Cursor.getString(Cursor.getColumnIndexOrThrow("ChequeDate")));
                Voucher.Amount = Cursor.getDouble(Cursor.getColumnIndexOrThrow("Amount"));
                Voucher.Narration = Cursor.getString(Cursor.getColumnIndexOrThrow("Narration"));
                Voucher.Latitude = Cursor.getDouble(Cursor.getColumnIndexOrThrow("Latitude"));
                Voucher.Longitude = Cursor.getDouble(Cursor.getColumnIndexOrThrow("Longitude"));
                Voucher.Location = Cursor.getString(Cursor.getColumnIndexOrThrow("Location"));
                Voucher.Signature = Cursor.getString(Cursor.getColumnIndexOrThrow("Signature"));
                // Unlike the list methods, UserID here comes from the stored row.
                Voucher.UserID = Cursor.getLong(Cursor.getColumnIndexOrThrow("UserID"));
                Voucher.Status = (byte) Cursor.getInt(Cursor.getColumnIndexOrThrow("Status"));
                Voucher.Lock = (byte) Cursor.getInt(Cursor.getColumnIndexOrThrow("Lock"));
                Voucher.Error = Cursor.getString(Cursor.getColumnIndexOrThrow("Error"));
                // listAmounts reuses the open database, so it has to run here, before the finally
                // block closes that handle.
                if (isAmountList) Voucher.Payments = listAmounts(database, MID);
                //-----------------------------------------------------------
            }//end if Voucher
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (Cursor != null) Cursor.close();
            if (database != null) database.close();
        }
        return Voucher;
    }//END getVoucher
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Manipulations">
    public Boolean isVoucherExists(long UserID, long MID) {
        Boolean IsExists = false;
        SQLiteDatabase database = null;
        try {
            database = this.getReadableDatabase();
            IsExists = isVoucherExists(database, UserID, MID);
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return IsExists;
    }//END isVoucherExists

    /**
     * Leaves the supplied database open so it can run inside saveVoucher's transaction. Only the
     * cursor is closed here.
     */
    public Boolean isVoucherExists(SQLiteDatabase database, long UserID, long MID) {
        Boolean IsExists = false;
        Cursor Cursor = null;
        try {
            Cursor = database.rawQuery(String.format(Locale.US,
                    QueryHelper.isVoucherLocalExists(), UserID, MID, (byte) 19), null);
            // The result is true when at least one row matches, so duplicates also count as
            // existing.
            if (Cursor != null && Cursor.getCount() > 0) {
                IsExists = true;
            }//end if
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (Cursor != null) {
                Cursor.close();
            }
        }
        return IsExists;
    }//END isVoucherExists

    /**
     * Opens a writable database, inserts, then closes it. This runs without a transaction and
     * without payment lines; saveVoucher adds both.
     */
    public void addVoucher(long UserID, EMobilePaymentVoucher Voucher) {
        SQLiteDatabase database = null;
        try {
            database = this.getWritableDatabase();
            addVoucher(database, UserID, Voucher);
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }//end addVoucher

    /**
     * insertOrThrow returns the new row id, and it overwrites Voucher.MID with that id, so after a
     * save the caller's object holds the stored key. A failed insert throws instead of returning
     * -1. UserID comes from the argument, not from the entity.
     */
    public void addVoucher(SQLiteDatabase database, long UserID, EMobilePaymentVoucher Voucher) {
        ContentValues CValues = null;
        try {
            // Create ContentValues to add key "column"/value
            CValues = new ContentValues();
            CValues.put("UID", Voucher.UID);
            CValues.put("Code", Voucher.Code);
            CValues.put("Type", Voucher.Type);
            CValues.put("CompanyID", Voucher.CompanyID);
            // Both dates are turned back into SQLite text form, the mirror of the conversions used
            // when reading.
            CValues.put("Date", convertToSQLiteDateTime(Voucher.DateString));
            CValues.put("Number", Voucher.Number);
            CValues.put("SeriesCode", Voucher.SeriesCode);
            CValues.put("PartyCode", Voucher.PartyCode);
            CValues.put("ChequeType", Voucher.ChequeType);
            CValues.put("ChequeDate", convertToSQLiteDate(Voucher.ChequeDateString));
            CValues.put("Amount", Voucher.Amount);
            CValues.put("Narration", Voucher.Narration);
            CValues.put("Latitude", Voucher.Latitude);
            CValues.put("Longitude", Voucher.Longitude);
            CValues.put("Location", Voucher.Location);
            CValues.put("Signature", Voucher.Signature);
            CValues.put("Status", Voucher.Status);
            CValues.put("Lock", Voucher.Lock);
            CValues.put("UserID", UserID);

            // Insert row
            Voucher.MID = database.insertOrThrow("VoucherLocal", null, CValues);
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (CValues != null) {
                // Clearing the values only empties this local map; the insert has already
                // completed or thrown by this point.
                CValues.clear();
            }
        }
    }//end addVoucher

    /**
     * Single-call update with its own connection; like addVoucher, it does not touch the payment
     * lines.
     */
    public void editVoucher(long UserID, EMobilePaymentVoucher Voucher) {
        SQLiteDatabase database = null;
        try {
            database = this.getWritableDatabase();
            editVoucher(database, UserID, Voucher);
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }//END editVoucher

    /**
     * Writes every column except UserID and MID. The update matches rows on the UserID argument,
     * Voucher.MID and type 19 as bound parameters; if no row matches, nothing changes and no error
     * is raised.
     */
    public void editVoucher(SQLiteDatabase database, long UserID, EMobilePaymentVoucher Voucher) {
        ContentValues CValues = null;
        try {
            // Create ContentValues to add key "column"/value
            CValues = new ContentValues();
            CValues.put("UID", Voucher.UID);
            CValues.put("Code", Voucher.Code);
            CValues.put("Type", Voucher.Type);
            CValues.put("CompanyID", Voucher.CompanyID);
            CValues.put("Date", convertToSQLiteDateTime(Voucher.DateString));
            CValues.put("Number", Voucher.Number);
            CValues.put("SeriesCode", Voucher.SeriesCode);
            CValues.put("PartyCode", Voucher.PartyCode);
            CValues.put("ChequeType", Voucher.ChequeType);
            CValues.put("ChequeDate", convertToSQLiteDate(Voucher.ChequeDateString));
            CValues.put("Amount", Voucher.Amount);
            CValues.put("Narration", Voucher.Narration);
            CValues.put("Latitude", Voucher.Latitude);
            CValues.put("Longitude", Voucher.Longitude);
            CValues.put("Location", Voucher.Location);
            CValues.put("Signature", Voucher.Signature);
            CValues.put("Status", Voucher.Status);
            CValues.put("Lock", Voucher.Lock);
            // updating row
            database.update("VoucherLocal", CValues, String.format("[UserID] = ? AND [MID] = ? AND [Type] = ?"),
                    new String[]{String.valueOf(UserID), String.valueOf(Voucher.MID), String.valueOf(19)});
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (CValues != null) {
                CValues.clear();
            }
        }
    }//END editVoucher

    /**
     * The check, the write and the amounts all share one database handle and one transaction, so a
     * failure in any of them leaves the table as it was.
     */
    public void saveVoucher(long UserID, EMobilePaymentVoucher Voucher) {
        SQLiteDatabase database = null;
        try {
            database = this.getWritableDatabase();
            // A non-exclusive transaction lets other connections keep reading while this one
            // writes.
            database.beginTransactionNonExclusive();
            // The voucher is looked up by the MID it already carries. An MID with no matching row,
            // such as an unsaved voucher, leads to an insert.
            if (isVoucherExists(database, UserID, Voucher.MID)) {
                editVoucher(database, UserID, Voucher);
            }
            else {
                addVoucher(database, UserID, Voucher);
            }
            // Runs after the insert on purpose: for a new voucher, addVoucher has just set
            // Voucher.MID, so the amounts are saved against the new row id. Calling it earlier
            // would use the old MID.
            saveAmounts(database, Voucher.MID, Voucher.Payments);
            // Reached only when every step succeeded. If anything throws, endTransaction below
            // rolls the whole save back.
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (database != null) {
                // inTransaction guards against calling endTransaction when
                // beginTransactionNonExclusive itself failed, so the handle is still closed in
                // that case.
                if (database.inTransaction())
                    database.endTransaction();
                database.close();
            }
        }
    }//end saveVoucher

    /**
     * Removes the payment lines first and then the voucher row. The row delete matches on MID
     * alone, so UserID and the type are not used, and the two deletes run without a transaction.
     */
    public void deleteVoucher(long UserID, long MID) {
        SQLiteDatabase database = null;
        try {
            // The amounts are deleted before the row while the same writable handle is open; both
            // use the MID argument.
            database = this.getWritableDatabase();
            //delete voucher amounts--------------------------
            deleteAmounts(database, MID);
            //--------------------------------------------------
            // Deleting Row
            database.delete("VoucherLocal", String.format("[MID] = ?"), new String[]{String.valueOf(MID)});
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }//END deleteVoucher
    // </editor-fold>
}
