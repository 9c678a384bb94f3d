/*
 * Stores and reads sale-order vouchers, voucher type 12, in the local VoucherLocal table, using
 * SQL text from QueryHelper filled in with String.format under Locale.US. Each public method
 * without a database parameter opens its own connection and closes it in finally. The overloads
 * that take an SQLiteDatabase run on the caller's connection and leave it open, which lets
 * saveVoucher run the existence check, the header write and the item and tax saves in one
 * transaction. Dates are converted to storage form on write and back on read through the
 * superclass converters. Two lookups fetch a sundry's tax nature and name with type 9.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobileSaleOrderVoucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds on MobileInventoryVoucher, which supplies the database handles, the date converters and
 * the item and tax helpers used below.
 */
public class MobileSaleOrderVoucher extends MobileInventoryVoucher {
    public MobileSaleOrderVoucher(Context context) {
        super(context);
    }

    /**
     * Runs the search SQL that QueryHelper builds around searchText, for this user and type 12.
     * Returns null rather than an empty list when nothing matches, so callers must check for null.
     */
    public List<EMobileSaleOrderVoucher> searchVoucher(long userID, String searchText) {
        SQLiteDatabase sqliteDatabase = null;
        Cursor cursor = null;
        List<EMobileSaleOrderVoucher> vouchers;

        try {

            String sql;
            sqliteDatabase = this.getReadableDatabase();
            sql = QueryHelper.searchVoucherLocal(searchText);
            // 12 is the voucher type of these vouchers
            cursor = sqliteDatabase.rawQuery(String.format(Locale.US, sql, userID, (byte) 12), null);
            // This early return still runs the finally block, so the cursor and database are
            // closed.
            if (cursor == null || cursor.getCount() <= 0)
                return null;

            vouchers = new ArrayList<>();
            EMobileSaleOrderVoucher voucherModel;
            while (cursor.moveToNext()) {
                voucherModel = new EMobileSaleOrderVoucher();
                // UserID comes from the argument, not from a column, because the result columns
                // read here do not include it.
                voucherModel.UserID = userID;
                voucherModel.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                voucherModel.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                voucherModel.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                voucherModel.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                // Dates are stored in SQLite form and converted to display form for each row.
                voucherModel.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                voucherModel.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                voucherModel.PartyName = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));
                voucherModel.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                voucherModel.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                vouchers.add(voucherModel);
            }
        } catch (Exception ex) {
            // Any failure, including a missing column from getColumnIndexOrThrow, becomes an
            // SQLiteException that keeps only the message, not the original type or stack.
            throw new SQLiteException(ex.getMessage());
        } finally {
            // The cursor is closed before its database, both on normal exit and on error.
            if (cursor != null)
                cursor.close();
            if (sqliteDatabase != null)
                sqliteDatabase.close();
        }
        return vouchers;
    }

    /**
     * Lists this user's type-12 vouchers with the given status. sortOrder is inserted as text into
     * the SQL, so it must be an ORDER BY fragment the query accepts. Like searchVoucher, it
     * returns null when there are no rows.
     */
    public List<EMobileSaleOrderVoucher> listVoucher(long userID, byte status, String sortOrder) {
        SQLiteDatabase sqliteDatabase = null;
        Cursor cursor = null;
        List<EMobileSaleOrderVoucher> vouchers;

        try {

            String sql;
            sqliteDatabase = this.getReadableDatabase();
            sql = QueryHelper.listVoucherLocal();
            // Locale.US keeps numbers in ASCII digits whatever the device locale is. The byte
            // arguments are formatted as plain decimals, so type 12 becomes 12.
            cursor = sqliteDatabase.rawQuery(String.format(Locale.US, sql, userID, (byte) 12, status, sortOrder), null);
            if (cursor == null || cursor.getCount() <= 0)
                return null;

            vouchers = new ArrayList<>();
            EMobileSaleOrderVoucher voucherModel;
            while (cursor.moveToNext()) {
                voucherModel = new EMobileSaleOrderVoucher();
                voucherModel.UserID = userID;
                voucherModel.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                voucherModel.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                voucherModel.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                voucherModel.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                voucherModel.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                voucherModel.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                voucherModel.PartyName = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));
                voucherModel.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                voucherModel.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                vouchers.add(voucherModel);
            }
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            if (sqliteDatabase != null)
                sqliteDatabase.close();
        }
        return vouchers;
    }

    /**
     * Loads one voucher by user, MID and type 12 and returns null if no row matches. Only the
     * first row is read. With includeDetails, items and taxes are loaded on the same open
     * connection before finally closes it.
     */
    public EMobileSaleOrderVoucher getVoucher(long userID, long mID, boolean includeDetails) {
        EMobileSaleOrderVoucher model = null;
        SQLiteDatabase sqliteDatabase = null;
        Cursor cursor = null;
        try {
            sqliteDatabase = this.getReadableDatabase();
            String sql = QueryHelper.getVoucherLocal();
            cursor = sqliteDatabase.rawQuery(String.format(Locale.US, sql, userID, mID, (byte) 12), null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                model = new EMobileSaleOrderVoucher();
                model.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                model.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                model.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                model.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                model.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                model.SID = cursor.getString(cursor.getColumnIndexOrThrow("SID"));
                model.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                model.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                // The TaxCode column holds SaleTypeCode. addVoucher and editVoucher write it under
                // the same column name.
                model.SaleTypeCode = cursor.getLong(cursor.getColumnIndexOrThrow("TaxCode"));
                model.GodownCode = cursor.getLong(cursor.getColumnIndexOrThrow("GodownCode"));
                model.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                model.SaleAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("SaleAmount"));
                model.RegionType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("RegionType"));
                model.TaxationType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("TaxationType"));
                model.PartyStateCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyStateCode"));
                model.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                model.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                model.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                model.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                model.Signature = cursor.getString(cursor.getColumnIndexOrThrow("Signature"));
                model.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                model.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                model.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                model.Error = cursor.getString(cursor.getColumnIndexOrThrow("Error"));

                if (includeDetails) {
                    // Items are looked up with the CompanyID read from the row just loaded, so
                    // that field must be set before this call.
                    model.Items = listItems(sqliteDatabase, mID, userID, model.CompanyID);
                    model.Taxes = listTaxes(sqliteDatabase, mID);
                }
            }
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            if (sqliteDatabase != null)
                sqliteDatabase.close();
        }
        return model;
    }
    /**
     * Opens a readable connection, delegates to the overload below and always closes the
     * connection afterwards.
     */
    public Boolean isVoucherExists(long userID, long mID) {
        Boolean result = false;
        SQLiteDatabase sqliteDatabase = null;
        try {
            sqliteDatabase = this.getReadableDatabase();
            return isVoucherExists(sqliteDatabase, userID, mID);
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (sqliteDatabase != null)
                sqliteDatabase.close();
        }
    }
    /**
     * Returns true when the query yields at least one row for this user, MID and type 12. The
     * caller owns sqliteDatabase, so only the cursor is closed here.
     */
    public Boolean isVoucherExists(SQLiteDatabase sqliteDatabase, long userID, long mID) {
        Boolean result = false;
        Cursor cursor = null;
        try {
            String sql = QueryHelper.isVoucherLocalExists();
            cursor = sqliteDatabase.rawQuery(String.format(Locale.US, sql, userID, mID, (byte) 12), null);
            if (cursor != null && cursor.getCount() > 0)
                result = true;
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }
    /**
     * Opens a writable connection just for this insert. Use saveVoucher when items and taxes must
     * be stored with the header.
     */
    public void addVoucher(long userID, EMobileSaleOrderVoucher voucherModel){
        SQLiteDatabase sqliteDatabase = null;
        try {
            sqliteDatabase = this.getWritableDatabase();
            addVoucher(sqliteDatabase, userID, voucherModel);
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (sqliteDatabase != null)
                sqliteDatabase.close();
        }
    }
    /**
     * Inserts a new header row on the caller's connection. The row ID that insertOrThrow returns
     * becomes voucherModel.MID, so the model carries the new key once the call returns.
     */
    public void addVoucher(SQLiteDatabase sqliteDatabase, long userID, EMobileSaleOrderVoucher voucherModel) {
        ContentValues contentValues = null;
        try {
            contentValues = new ContentValues();

            contentValues.put("UID", voucherModel.UID);
            contentValues.put("Code", voucherModel.Code);
            // Type is written from the model, while every read here filters on type 12, so a row
            // is visible to those reads only if Type is 12.
            contentValues.put("Type", voucherModel.Type);
            contentValues.put("CompanyID", voucherModel.CompanyID);
            contentValues.put("Date", convertToSQLiteDateTime(voucherModel.DateString));
            contentValues.put("Number", voucherModel.Number);
            contentValues.put("SeriesCode", voucherModel.SeriesCode);
            contentValues.put("PartyCode", voucherModel.PartyCode);
            contentValues.put("TaxCode", voucherModel.SaleTypeCode);
            contentValues.put("GodownCode", voucherModel.GodownCode);
            contentValues.put("Amount", voucherModel.Amount);
            contentValues.put("SaleAmount", voucherModel.SaleAmount);
            contentValues.put("RegionType", voucherModel.RegionType);
            contentValues.put("TaxationType", voucherModel.TaxationType);
            contentValues.put("PartyStateCode", voucherModel.PartyStateCode);
            contentValues.put("Narration", voucherModel.Narration);
            contentValues.put("Latitude", voucherModel.Latitude);
            contentValues.put("Longitude", voucherModel.Longitude);
            contentValues.put("Location", voucherModel.Location);
            contentValues.put("Signature", voucherModel.Signature);
            contentValues.put("Status", voucherModel.Status);
            contentValues.put("Lock", voucherModel.Lock);
            // The owner is the userID argument, not a field of the model.
            contentValues.put("UserID", userID);

            // insertOrThrow throws on a failed insert rather than returning -1, so MID is set only
            // for a row that was actually added.
            voucherModel.MID = sqliteDatabase.insertOrThrow("VoucherLocal", null, contentValues);
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (contentValues != null)
                contentValues.clear();
        }
    }

    public void editVoucher(long userID, EMobileSaleOrderVoucher voucherModel) {
        SQLiteDatabase sqliteDatabase = null;
        try {
            sqliteDatabase = this.getWritableDatabase();
            editVoucher(sqliteDatabase, userID, voucherModel);
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (sqliteDatabase != null)
                sqliteDatabase.close();
        }
    }
    /**
     * Updates the row for this user, MID and type 12. Type and UserID are not in the set values,
     * so they never change. If no row matches, the update affects nothing and raises no error.
     */
    public void editVoucher(SQLiteDatabase sqliteDatabase, long userID, EMobileSaleOrderVoucher voucherModel) {
        ContentValues contentValues = null;
        try {
            contentValues = new ContentValues();

            contentValues.put("UID", voucherModel.UID);
            contentValues.put("Code", voucherModel.Code);
            contentValues.put("CompanyID", voucherModel.CompanyID);
            contentValues.put("Date", convertToSQLiteDateTime(voucherModel.DateString));
            contentValues.put("Number", voucherModel.Number);
            contentValues.put("SeriesCode", voucherModel.SeriesCode);
            contentValues.put("PartyCode", voucherModel.PartyCode);
            contentValues.put("TaxCode", voucherModel.SaleTypeCode);
            contentValues.put("GodownCode", voucherModel.GodownCode);
            contentValues.put("Amount", voucherModel.Amount);
            contentValues.put("SaleAmount", voucherModel.SaleAmount);
            contentValues.put("RegionType", voucherModel.RegionType);
            contentValues.put("TaxationType", voucherModel.TaxationType);
            contentValues.put("PartyStateCode", voucherModel.PartyStateCode);
            contentValues.put("Narration", voucherModel.Narration);
            contentValues.put("Latitude", voucherModel.Latitude);
            contentValues.put("Longitude", voucherModel.Longitude);
            contentValues.put("Location", voucherModel.Location);
            contentValues.put("Signature", voucherModel.Signature);
            contentValues.put("Status", voucherModel.Status);
            contentValues.put("Lock", voucherModel.Lock);

            // The ? placeholders are bound from selectionArgs in the same order: user, MID, then
            // 12.
            String selection = String.format("[UserID] = ? AND [MID] = ? AND [Type] = ?");
            String[] selectionArgs = new String[]{String.valueOf(userID), String.valueOf(voucherModel.MID), String.valueOf(12)};
            sqliteDatabase.update("VoucherLocal", contentValues, selection, selectionArgs);
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (contentValues != null)
                contentValues.clear();
        }
    }
    /**
     * Saves a voucher with its items and taxes as one unit. It edits the header when the MID
     * exists and inserts it otherwise. Items and taxes are then saved under voucherModel.MID.
     */
    public void saveVoucher(long userID, EMobileSaleOrderVoucher voucherModel) {
        SQLiteDatabase sqliteDatabase = null;
        try {
            sqliteDatabase = this.getWritableDatabase();
            // A non-exclusive transaction lets other connections keep reading while this save
            // runs.
            sqliteDatabase.beginTransactionNonExclusive();
            // Order matters here. When the voucher is new, addVoucher sets voucherModel.MID, and
            // the item and tax saves that follow depend on that key.
            if (isVoucherExists(sqliteDatabase, userID, voucherModel.MID))
                editVoucher(sqliteDatabase, userID, voucherModel);
            else
                addVoucher(sqliteDatabase, userID, voucherModel);

            saveItems(sqliteDatabase, voucherModel.MID, voucherModel.Items, userID, voucherModel.CompanyID);
            saveTaxes(sqliteDatabase, voucherModel.MID, voucherModel.Taxes);
            // This line is reached only if every step succeeded. Otherwise endTransaction in
            // finally rolls back all the writes.
            sqliteDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (sqliteDatabase != null) {
                // The transaction must end before the connection is closed. The inTransaction
                // check covers a failure that happened before beginTransactionNonExclusive took
                // effect.
                if (sqliteDatabase.inTransaction())
                    sqliteDatabase.endTransaction();
                sqliteDatabase.close();
            }
        }
    }

    /**
     * Deletes items, then taxes, then the header. The steps are not wrapped in a transaction, so
     * each one commits on its own. The header delete matches on MID alone, whatever the user or
     * type.
     */
    public void deleteVoucher(long userID, long mID, long companyID) {
        SQLiteDatabase sqliteDatabase = null;
        try {
            sqliteDatabase = this.getWritableDatabase();
            deleteItems(sqliteDatabase, mID, userID, companyID);
            deleteTaxes(sqliteDatabase, mID);
            String selection = String.format("[MID] = ?");
            String[] selectionArgs = new String[]{String.valueOf(mID)};
            sqliteDatabase.delete("VoucherLocal", selection, selectionArgs);
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (sqliteDatabase != null)
                sqliteDatabase.close();
        }
    }

    /**
     * Returns the I1 column for this company and sundry code, queried with type 9, or 0 when no
     * row matches.
     */
    public int getTaxNature(long companyID, long sundryCode) {
        int i1 = 0;
        Cursor cursor = null;
        SQLiteDatabase sqliteDatabase = null;
        try {
            sqliteDatabase = this.getReadableDatabase();

            String sql = QueryHelper.getTaxNature();
            // The arguments go in as companyID, sundryCode and 9, and this order must match the
            // placeholders in QueryHelper.getTaxNature.
            cursor = sqliteDatabase.rawQuery(String.format(Locale.US, sql, companyID, sundryCode, 9), null);
            if (cursor != null && cursor.getCount() > 0) {
                // the last row wins
                while (cursor.moveToNext()) {
                    i1 = cursor.getInt(cursor.getColumnIndexOrThrow("I1"));
                }
            }
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            if (sqliteDatabase != null)
                sqliteDatabase.close();
        }
        return  i1;
    }

    /**
     * Returns the Name column for a sundry, or null when there is no row, using the SQL from
     * QueryHelper.getItemName with type 9.
     */
    public String getSundryName(int sundryCode, long companyID) {
        String name = null;
        Cursor cursor = null;
        SQLiteDatabase sqliteDatabase = null;
        try {
            sqliteDatabase = this.getReadableDatabase();

            String sql = QueryHelper.getItemName();
            // The arguments go in as sundryCode and then companyID, the reverse of getTaxNature,
            // because this order has to match the placeholders of getItemName.
            cursor = sqliteDatabase.rawQuery(String.format(Locale.US, sql, sundryCode, companyID, 9), null);
            if (cursor != null && cursor.getCount() > 0) {
                // the last row wins
                while (cursor.moveToNext()) {
                    name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                }
            }
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            if (sqliteDatabase != null)
                sqliteDatabase.close();
        }
        return  name;
    }
}
