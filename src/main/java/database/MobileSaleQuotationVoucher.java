/*
 * Reads and writes sale quotation vouchers kept in the local VoucherLocal table, each row tied to
 * a user and to the voucher type code 26 that the read queries and the update filter receive. Read
 * methods build SQL text from QueryHelper templates with String.format and map each row into an
 * EMobileSaleQuotationVoucher, turning stored dates back into display strings through
 * convertFromSQLiteDateTime. Write methods come in pairs: a public overload opens and closes its
 * own database, while the overload taking a SQLiteDatabase works on the caller's connection and
 * leaves it open. saveVoucher relies on those shared-connection overloads to run the existence
 * check, the header write and the item and tax saves inside one transaction. Any exception is
 * rethrown as SQLiteException carrying only the original message.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobileSaleQuotationVoucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Relies on inherited members (getReadableDatabase, getWritableDatabase, the date converters and
 * the item and tax helpers), so header rows are handled here while item and tax rows go through
 * those helpers.
 */
public class MobileSaleQuotationVoucher extends MobileInventoryVoucher {

    public MobileSaleQuotationVoucher(Context context) {
        super(context);
    }

    /**
     * Returns summary rows only (company, number, party, amount, status), not the full header that
     * getVoucher reads. UserID is copied from the argument rather than read from a column. The
     * result is null, not an empty list, when nothing matches.
     */
    public List<EMobileSaleQuotationVoucher> searchVoucher(long userID, String SearchText) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();

            // Placeholders in the searchVoucherLocal template are filled with userID and then 26,
            // in that order. Locale.US keeps the digits formatted the same whatever the device
            // locale is.
            cursor = db.rawQuery(
                    String.format(Locale.US, QueryHelper.searchVoucherLocal(SearchText), userID, (byte) 26),
                    null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    List<EMobileSaleQuotationVoucher> vouchers = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        EMobileSaleQuotationVoucher voucher = new EMobileSaleQuotationVoucher();
                        voucher.UserID = userID;
                        voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                        voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                        voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                        voucher.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                        // The stored Date value is converted back to the display form that
                        // addVoucher and editVoucher convert from with convertToSQLiteDateTime.
                        voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                        voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                        voucher.PartyName = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));
                        voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                        voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                        vouchers.add(voucher);
                    }
                    return vouchers;
                }
            }

            // Reached both when the cursor is null and when it has zero rows, so callers must
            // check for null before iterating.
            return null;
        } catch (Exception e) {
            // A column missing from the query result makes getColumnIndexOrThrow throw, and that
            // also surfaces here as SQLiteException with only its message.
            throw new SQLiteException(e.getMessage());
        } finally {
            // The cursor is closed before the database, and the database is closed on every path,
            // so the returned list holds no open resources.
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }
    /**
     * Fills the same summary fields as searchVoucher but filters by Status. The format arguments
     * are userID, 26, Status and then sortOrder, so sortOrder becomes part of the SQL text in the
     * fourth position. The result is null when no rows match.
     */
    public List<EMobileSaleQuotationVoucher> listVoucher(long userID, byte Status, String sortOrder) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();

            cursor = db.rawQuery(
                    String.format(Locale.US, QueryHelper.listVoucherLocal(), userID, (byte) 26, Status, sortOrder),
                    null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    List<EMobileSaleQuotationVoucher> vouchers = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        EMobileSaleQuotationVoucher voucher = new EMobileSaleQuotationVoucher();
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
                        vouchers.add(voucher);
                    }
                    return vouchers;
                }
            }

            return null;
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }

    /**
     * Reads only the first row of the result into a full header. When loadItemAndTax is true, it
     * also attaches the voucher's items and taxes. The result is null when no row matches userID,
     * mid and type 26.
     */
    public EMobileSaleQuotationVoucher getVoucher(long userID, long mid, boolean loadItemAndTax) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();

            cursor = db.rawQuery(
                    String.format(Locale.US, QueryHelper.getVoucherLocal(), userID, mid, (byte) 26),
                    null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    EMobileSaleQuotationVoucher voucher = new EMobileSaleQuotationVoucher();
                    voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                    voucher.SID = cursor.getString(cursor.getColumnIndexOrThrow("SID"));
                    voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                    voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                    // The TaxCode column is stored in SaleTypeCode; addVoucher and editVoucher
                    // write it back under the same column name, so the mapping is symmetric.
                    voucher.SaleTypeCode = cursor.getLong(cursor.getColumnIndexOrThrow("TaxCode"));
                    voucher.GodownCode = cursor.getLong(cursor.getColumnIndexOrThrow("GodownCode"));
                    voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                    voucher.SaleAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("SaleAmount"));
                    voucher.RegionType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("RegionType"));
                    voucher.TaxationType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("TaxationType"));
                    voucher.PartyStateCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyStateCode"));
                    voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                    voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                    voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                    voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                    voucher.Signature = cursor.getString(cursor.getColumnIndexOrThrow("Signature"));
                    // Here UserID comes from the stored column, unlike the list methods, which
                    // copy it from the argument.
                    voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                    voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                    voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                    voucher.Error = cursor.getString(cursor.getColumnIndexOrThrow("Error"));

                    // Items and taxes are read on the same still-open connection before finally
                    // closes it. They are keyed by the mid argument, and items also by userID and
                    // the CompanyID just read from the header.
                    if (loadItemAndTax) {
                        voucher.Items = listItems(db, mid, userID, voucher.CompanyID);
                        voucher.Taxes = listTaxes(db, mid);
                    }
                    return voucher;
                }
            }

            return null;
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }

    /**
     * Convenience overload that opens its own readable connection, delegates to the
     * shared-connection overload and always closes the connection, including when the check
     * throws.
     */
    public Boolean isVoucherExists(long userID, long mid) {
        boolean isExists = false;
        SQLiteDatabase db = null;

        try {
            db = this.getReadableDatabase();
            isExists = isVoucherExists(db, userID, mid);
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
        return isExists;
    }

    /**
     * Reports true when the existence query returns at least one row for userID, mid and type 26.
     * The caller owns db, and only the cursor is closed here, so the overload is usable inside
     * saveVoucher's transaction.
     */
    public Boolean isVoucherExists(SQLiteDatabase db, long userID, long mid) {
        boolean isExists = false;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(
                    String.format(Locale.US, QueryHelper.isVoucherLocalExists(), userID, mid, (byte) 26),
                    null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    isExists = true;
                }
            }
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return isExists;
    }

    /**
     * Opens a writable connection for a single insert with no transaction of its own, then closes
     * it even on failure.
     */
    public void addVoucher(long userID, EMobileSaleQuotationVoucher voucher) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            addVoucher(db, userID, voucher);
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Inserts a header row whose Type comes from voucher.Type rather than the constant 26.
     * editVoucher matches only rows with Type 26, so the caller must set Type to 26 for this row
     * to be updatable later. UserID comes from the argument, not from the voucher object.
     */
    public void addVoucher(SQLiteDatabase db, long userID, EMobileSaleQuotationVoucher voucher) {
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
            values.put("PartyCode", voucher.PartyCode);
            values.put("TaxCode", voucher.SaleTypeCode);
            values.put("GodownCode", voucher.GodownCode);
            values.put("Amount", voucher.Amount);
            values.put("SaleAmount", voucher.SaleAmount);
            values.put("RegionType", voucher.RegionType);
            values.put("TaxationType", voucher.TaxationType);
            values.put("PartyStateCode", voucher.PartyStateCode);
            values.put("Narration", voucher.Narration);
            values.put("Latitude", voucher.Latitude);
            values.put("Longitude", voucher.Longitude);
            values.put("Location", voucher.Location);
            values.put("Signature", voucher.Signature);
            values.put("Status", voucher.Status);
            values.put("Lock", voucher.Lock);
            values.put("UserID", userID);

            // Overwrites voucher.MID with the row ID returned by the insert. saveVoucher depends
            // on this to key items and taxes to the new row; a failed insert throws instead of
            // returning -1.
            voucher.MID = db.insertOrThrow("VoucherLocal", null, values);
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            // Only empties the local ContentValues map; it has no effect on what was written.
            if (values != null)
                values.clear();
        }
    }

    /**
     * Opens a writable connection for a single update with no transaction, then closes it even on
     * failure.
     */
    public void editVoucher(long userID, EMobileSaleQuotationVoucher voucher) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            editVoucher(db, userID, voucher);
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Rewrites every header column except Type and UserID, which the WHERE clause uses to match
     * the row along with voucher.MID. The update's returned row count is ignored, so a voucher
     * with no matching row is left unchanged without an error.
     */
    public void editVoucher(SQLiteDatabase db, long userID, EMobileSaleQuotationVoucher voucher) {
        ContentValues values = null;
        try {
            values = new ContentValues();
            values.put("UID", voucher.UID);
            values.put("Code", voucher.Code);
            values.put("CompanyID", voucher.CompanyID);
            values.put("Date", convertToSQLiteDateTime(voucher.DateString));
            values.put("Number", voucher.Number);
            values.put("SeriesCode", voucher.SeriesCode);
            values.put("PartyCode", voucher.PartyCode);
            values.put("TaxCode", voucher.SaleTypeCode);
            values.put("GodownCode", voucher.GodownCode);
            values.put("Amount", voucher.Amount);
            values.put("SaleAmount", voucher.SaleAmount);
            values.put("RegionType", voucher.RegionType);
            values.put("TaxationType", voucher.TaxationType);
            values.put("PartyStateCode", voucher.PartyStateCode);
            values.put("Narration", voucher.Narration);
            values.put("Latitude", voucher.Latitude);
            values.put("Longitude", voucher.Longitude);
            values.put("Location", voucher.Location);
            values.put("Signature", voucher.Signature);
            values.put("Status", voucher.Status);
            values.put("Lock", voucher.Lock);

            db.update(
                    "VoucherLocal", values,
                    String.format("[UserID] = ? AND [MID] = ? AND [Type] = ?"),
                    new String[]{String.valueOf(userID), String.valueOf(voucher.MID), String.valueOf(26)});

        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (values != null)
                values.clear();
        }
    }

    /**
     * Upserts a voucher in one non-exclusive transaction. Example: if no row exists for the
     * incoming MID, addVoucher inserts one and sets voucher.MID to the new row ID, say 15, and
     * saveItems and saveTaxes then write under 15. The existence check and the header write must
     * therefore run before the item and tax saves.
     */
    public void saveVoucher(long userID, EMobileSaleQuotationVoucher voucher) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransactionNonExclusive();
            if (isVoucherExists(db, userID, voucher.MID)) {
                editVoucher(db, userID, voucher);
            } else {
                addVoucher(db, userID, voucher);
            }
            saveItems(db, voucher.MID, voucher.Items, userID, voucher.CompanyID);

            saveTaxes(db, voucher.MID, voucher.Taxes);
            // Marked successful only after all four steps return; any exception skips this line,
            // so endTransaction in finally rolls back every write made in this call.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (db != null) {
                // The inTransaction check covers a failure before beginTransactionNonExclusive
                // took effect. Ending the transaction before close keeps the connection from being
                // closed while a transaction is open.
                if (db.inTransaction())
                    db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Removes items and taxes before the header row, each as a separate write with no enclosing
     * transaction. userID and companyID are passed only to deleteItems; the header delete matches
     * on MID alone.
     */
    public void deleteVoucher(long userID, long mid, long companyID) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            deleteItems(db, mid, userID, companyID);
            deleteTaxes(db, mid);

            db.delete(
                    "VoucherLocal",
                    String.format("[MID] = ?"),
                    new String[]{String.valueOf(mid)});
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Runs the getTaxNature query with companyID, sundryCode and the constant 9, then reads column
     * I1. If several rows come back, the last one read wins. The result is 0 when there are no
     * rows or the cursor is null.
     */
    public int getTaxNature(long companyID, long sundryCode) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int TaxNature = 0;

        try {
            db = this.getReadableDatabase();

            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getTaxNature(), companyID, sundryCode, 9), null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        TaxNature = cursor.getInt(cursor.getColumnIndexOrThrow("I1"));
                    }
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
        return TaxNature;
    }

    /**
     * Formats QueryHelper.getItemName with sundryCode, companyID and 9, in that order, and returns
     * the Name column of the last row read. The result is null when the query returns no rows.
     */
    public String getSundryName (int sundryCode, long companyID) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String SundryName = null;

        try {
            db = this.getReadableDatabase();

            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getItemName(), sundryCode, companyID, 9), null);
            if(cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()){
                        SundryName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                    }
                } else {
                    // Returning from inside try still runs the finally block, so the cursor and
                    // database are closed on this path as well.
                    return null;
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
        return SundryName;
    }
}
