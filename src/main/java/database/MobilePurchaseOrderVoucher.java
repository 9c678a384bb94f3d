/*
 * Stores and reads purchase order vouchers in the local SQLite table VoucherLocal, using voucher
 * type 13 in the read, existence and update queries. Each public method that takes no database
 * argument opens its own connection, hands it to an overload that accepts an open SQLiteDatabase,
 * and closes it in finally. Those overloads let saveVoucher run the existence check, the insert or
 * update, and the item save inside one transaction. Failures are rethrown as SQLiteException
 * carrying only the original message. Dates pass through the inherited convertToSQLiteDateTime and
 * convertFromSQLiteDateTime, and item rows go through the inherited listItems, saveItems and
 * deleteItems.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobilePurchaseOrderVoucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Purchase-order data access built on MobileInventoryVoucher, from which it takes the
 * getReadableDatabase and getWritableDatabase connection methods and the date and item helpers.
 */
public class MobilePurchaseOrderVoucher  extends MobileInventoryVoucher {
    public MobilePurchaseOrderVoucher(Context context) {
        super(context);
    }

    /**
     * Returns summary rows for the user that QueryHelper's search template selects for the key, or
     * null rather than an empty list when nothing matches, so callers must check for null.
     */
    public List<EMobilePurchaseOrderVoucher> searchVoucher(long userID, String key) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            // Locale.US keeps the formatted numbers independent of the device locale; the
            // arguments follow the template's placeholder order, user ID then type 13.
            String query = String.format(Locale.US, QueryHelper.searchVoucherLocal(key), userID, (byte) 13);
            cursor = database.rawQuery(query, null);
            // A zero count goes to the null branch, so an empty list is never returned.
            if (cursor != null && cursor.getCount() > 0) {
                List<EMobilePurchaseOrderVoucher> list = new ArrayList<>();
                while (cursor.moveToNext()) {
                    EMobilePurchaseOrderVoucher voucher = new EMobilePurchaseOrderVoucher();
                    // UserID comes from the argument rather than a column, since only the summary
                    // columns below are read from each row.
                    voucher.UserID = userID;
                    voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    voucher.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    // Dates are stored in SQLite form and converted back to the display string the
                    // entity carries.
                    voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                    voucher.PartyName = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));
                    voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                    // Status is read as an int and narrowed to a byte, so a stored value outside
                    // -128..127 wraps, for example 200 becomes -56.
                    voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                    list.add(voucher);
                }
                return list;
            } else {
                return null;
            }
        } catch (Exception e) {
            // Any failure, including a missing column reported by getColumnIndexOrThrow, surfaces
            // as SQLiteException with only the message of the original exception.
            throw new SQLiteException(e.getMessage());
        } finally {
            // The cursor is closed before the database on both the return path and the exception
            // path.
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Lists the user's vouchers with the given status in the given order, mapping each row exactly
     * as searchVoucher does and returning null when no row matches.
     */
    public List<EMobilePurchaseOrderVoucher> listVoucher(long userID, byte status, String sortOrder) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            // The argument order must match the template: user ID, type 13, status, then
            // sortOrder, which is formatted straight into the query text.
            String query = String.format(Locale.US, QueryHelper.listVoucherLocal(), userID, (byte) 13, status, sortOrder);

            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0) {
                List<EMobilePurchaseOrderVoucher> list = new ArrayList<>();
                while (cursor.moveToNext()) {
                    EMobilePurchaseOrderVoucher voucher = new EMobilePurchaseOrderVoucher();
                    voucher.UserID = userID;
                    voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    voucher.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                    voucher.PartyName = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));
                    voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                    voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                    list.add(voucher);
                }
                return list;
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
     * Loads one voucher with every stored column, or returns null when no row matches the user, ID
     * and type 13; withItems also loads its item rows.
     */
    public EMobilePurchaseOrderVoucher getVoucher(long userID, long voucherID, boolean withItems) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            String query = String.format(Locale.US, QueryHelper.getVoucherLocal(), userID, voucherID, (byte) 13);
            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first row is read, even if the query returns several.
                cursor.moveToFirst();
                EMobilePurchaseOrderVoucher voucher = new EMobilePurchaseOrderVoucher();
                voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                // The TaxCode column holds PurchaseTypeCode; addVoucher and editVoucher write the
                // same mapping.
                voucher.PurchaseTypeCode = cursor.getLong(cursor.getColumnIndexOrThrow("TaxCode"));
                voucher.GodownCode = cursor.getLong(cursor.getColumnIndexOrThrow("GodownCode"));
                voucher.Quantity = cursor.getDouble(cursor.getColumnIndexOrThrow("Quantity"));
                voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                voucher.Signature = cursor.getString(cursor.getColumnIndexOrThrow("Signature"));
                // Unlike the list methods, UserID is read from the row here.
                voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                voucher.Error = cursor.getString(cursor.getColumnIndexOrThrow("Error"));
                // Items are read on the same open connection, which must happen before finally
                // closes it; they are looked up with the CompanyID just read from the row.
                if (withItems)
                    voucher.Items = listItems(database, voucherID, userID, voucher.CompanyID);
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
     * Opens a readable connection only for the check and closes it afterwards.
     */
    public Boolean isVoucherExists(long userID, long voucherID) {
        Boolean exists = false;
        SQLiteDatabase database = null;
        try {
            database = this.getReadableDatabase();
            exists = isVoucherExists(database, userID, voucherID);
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return exists;
    }

    /**
     * Uses the caller's connection and leaves it open, closing only its cursor; it returns true
     * when the query yields at least one row.
     */
    public Boolean isVoucherExists(SQLiteDatabase database, long userID, long voucherID) {
        Boolean exists = false;
        Cursor cursor = null;
        try {
            String query = String.format(Locale.US, QueryHelper.isVoucherLocalExists(), userID, voucherID, (byte) 13);
            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            } else {
                return exists;
            }
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts a single voucher on its own connection, without a transaction and without saving
     * items.
     */
    public void addVoucher(long userID, EMobilePurchaseOrderVoucher voucher) {
        SQLiteDatabase database = null;
        try {
            database = this.getWritableDatabase();
            addVoucher(database, userID, voucher);
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Writes every column, including Type taken from the voucher, and stores the new row ID in
     * voucher.MID so later steps such as saveItems can refer to it.
     */
    public void addVoucher(SQLiteDatabase database, long userID, EMobilePurchaseOrderVoucher voucher) {
        ContentValues contentValues = null;
        try {
            contentValues = new ContentValues();
            contentValues.put("UID", voucher.UID);
            contentValues.put("Code", voucher.Code);
            contentValues.put("Type", voucher.Type);
            contentValues.put("CompanyID", voucher.CompanyID);
            contentValues.put("Date", convertToSQLiteDateTime(voucher.DateString));
            contentValues.put("Number", voucher.Number);
            contentValues.put("SeriesCode", voucher.SeriesCode);
            contentValues.put("PartyCode", voucher.PartyCode);
            contentValues.put("TaxCode", voucher.PurchaseTypeCode);
            contentValues.put("GodownCode", voucher.GodownCode);
            contentValues.put("Quantity", voucher.Quantity);
            contentValues.put("Amount", voucher.Amount);
            contentValues.put("Narration", voucher.Narration);
            contentValues.put("Latitude", voucher.Latitude);
            contentValues.put("Longitude", voucher.Longitude);
            contentValues.put("Location", voucher.Location);
            contentValues.put("Signature", voucher.Signature);
            contentValues.put("Status", voucher.Status);
            contentValues.put("Lock", voucher.Lock);
            contentValues.put("UserID", userID);
            // insertOrThrow throws on failure instead of returning -1, so MID is only assigned a
            // real row ID.
            voucher.MID = database.insertOrThrow("VoucherLocal", null, contentValues);
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            // The values are cleared whether the insert succeeds or fails.
            if (contentValues != null)
                contentValues.clear();
        }
    }

    /**
     * Updates one voucher on its own connection, without a transaction and without touching items.
     */
    public void editVoucher(long userID, EMobilePurchaseOrderVoucher voucher) {
        SQLiteDatabase database = null;
        try {
            database = this.getWritableDatabase();
            editVoucher(database, userID, voucher);
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Writes the same columns as addVoucher except Type, which stays as stored; the row is matched
     * by user ID, voucher.MID and type 13.
     */
    public void editVoucher(SQLiteDatabase database, long userID, EMobilePurchaseOrderVoucher voucher) {
        ContentValues contentValues = null;
        try {
            contentValues = new ContentValues();
            contentValues.put("UID", voucher.UID);
            contentValues.put("Code", voucher.Code);
            contentValues.put("CompanyID", voucher.CompanyID);
            contentValues.put("Date", convertToSQLiteDateTime(voucher.DateString));
            contentValues.put("Number", voucher.Number);
            contentValues.put("SeriesCode", voucher.SeriesCode);
            contentValues.put("PartyCode", voucher.PartyCode);
            contentValues.put("TaxCode", voucher.PurchaseTypeCode);
            contentValues.put("GodownCode", voucher.GodownCode);
            contentValues.put("Quantity", voucher.Quantity);
            contentValues.put("Amount", voucher.Amount);
            contentValues.put("Narration", voucher.Narration);
            contentValues.put("Latitude", voucher.Latitude);
            contentValues.put("Longitude", voucher.Longitude);
            contentValues.put("Location", voucher.Location);
            contentValues.put("Signature", voucher.Signature);
            contentValues.put("Status", voucher.Status);
            contentValues.put("Lock", voucher.Lock);
            // String.format with no arguments returns the clause unchanged; the three bind values
            // are passed as strings, and if no row matches nothing is updated and no error is
            // raised.
            database.update("VoucherLocal", contentValues, String.format("[UserID] = ? AND [MID] = ? AND [Type] = ?"), new String[]{String.valueOf(userID), String.valueOf(voucher.MID), String.valueOf(13)});
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (contentValues != null)
                contentValues.clear();
        }
    }

    /**
     * Inserts or updates the voucher and then saves its items, all inside one transaction, so that
     * either every step is committed or none is.
     */
    public void saveVoucher(long userID, EMobilePurchaseOrderVoucher voucher) {
        SQLiteDatabase database = null;
        try {
            database = this.getWritableDatabase();
            database.beginTransactionNonExclusive();

            // For a voucher whose MID matches no stored row, addVoucher inserts it and sets MID to
            // the new row ID, for example 42, and the items below are saved against 42.
            if (isVoucherExists(database, userID, voucher.MID))
                editVoucher(database, userID, voucher);
            else addVoucher(database, userID, voucher);
            saveItems(database, voucher.MID, voucher.Items, userID, voucher.CompanyID);
            // Only reached if every step succeeded; otherwise endTransaction in finally rolls the
            // work back.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (database != null) {
                // The inTransaction check avoids calling endTransaction when
                // beginTransactionNonExclusive was never reached or did not start one.
                if (database.inTransaction())
                    database.endTransaction();
                database.close();
            }
        }
    }

    /**
     * Deletes the voucher's items first and then its VoucherLocal row; the two deletes run without
     * a transaction, so an exception from the second leaves the first in effect.
     */
    public void deleteVoucher(long userID, long voucherID, long companyID) {
        SQLiteDatabase database = null;
        try {
            database = this.getWritableDatabase();
            deleteItems(database, voucherID, userID, companyID);
            // The voucher row is matched on MID alone, with no user or type condition.
            database.delete("VoucherLocal", String.format("[MID] = ?"), new String[]{String.valueOf(voucherID)});
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }
}
