/*
 * Stores and reads sale vouchers (type 9) in the local SQLite table VoucherLocal, using header and
 * child-row helpers inherited from MobileInventoryVoucher. Read methods fill QueryHelper SQL
 * templates with String.format and map each row to an EMobileSalesVoucher, while write methods
 * copy entity fields into ContentValues. Public methods without a database argument open their own
 * connection and close it in finally; the overloads that take a db use the caller's connection and
 * leave it open. saveVoucher wraps the header upsert and the child saves in one transaction.
 * Failures are rethrown as SQLiteException carrying only the original message.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobileSalesVoucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MobileSaleVoucher extends MobileInventoryVoucher
{
    public MobileSaleVoucher(Context context)
    {
        super(context);
    }

    /************************** VoucherMaster (Sale) ***********************************/
    public List<EMobileSalesVoucher> searchVoucher(long userID, String key)throws SQLiteException
    {
        // Searches one user's sale vouchers. The search key is built into the query text by
        // QueryHelper, then userID and the sale type fill the template. Each row becomes a summary
        // voucher with company, date, number, party, amount and status. Returns null, not an empty
        // list, when nothing matches, so callers must check for null.
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try
        {
            db = this.getReadableDatabase();

            // 9 is the sale voucher type
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.searchVoucherLocal(key), userID, (byte) 9), null);

            // Rows are read only when the cursor has any; otherwise control falls to the null
            // return below, and finally still closes the cursor and the database.
            if (cursor != null && cursor.getCount() > 0) {
                EMobileSalesVoucher tableVoucher;
                List<EMobileSalesVoucher> result = new ArrayList<>();
                while (cursor.moveToNext()) {
                    tableVoucher = new EMobileSalesVoucher();
                    // UserID is copied from the argument, not read from the row, because the query
                    // is already limited to that user.
                    tableVoucher.UserID = userID;
                    tableVoucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    tableVoucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    tableVoucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    tableVoucher.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    // Date is stored in SQLite form and turned back into the display string by the
                    // inherited helper; addVoucher and editVoucher do the reverse conversion.
                    tableVoucher.DateString = this.convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    tableVoucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                    tableVoucher.PartyName = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));
                    tableVoucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                    // Status is read as an int and narrowed to byte, so a stored 200 would come
                    // back as -56; stored values have to fit in a byte.
                    tableVoucher.Status = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("Status"));

                    result.add(tableVoucher);
                }
                return result;
            }
            return null;
        }
        catch (Exception e)
        {
            // Any failure, including a missing column from getColumnIndexOrThrow, is rethrown as
            // SQLiteException with only the original message.
            throw new SQLiteException(e.getMessage());
        }
        finally
        {
            // The cursor is closed before the database it was read from, and both closes run
            // whether the method returns or throws.
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }

    /**
     * Lists a user's sale vouchers with one status. sortOrder is formatted straight into the query
     * text along with userID, type 9 and status. Locale.US keeps the numbers in ASCII digits
     * whatever the device language. It fills the same summary fields as searchVoucher and returns
     * null when no row matches.
     */
    public List<EMobileSalesVoucher> listVoucher(long userID, byte status, String sortOrder)throws SQLiteException
    {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try
        {
            db = this.getReadableDatabase();

            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.listVoucherLocal(), userID, (byte) 9, status, sortOrder), null);

            if (cursor != null && cursor.getCount() > 0) {
                EMobileSalesVoucher tableVoucher;
                List<EMobileSalesVoucher> result = new ArrayList<>();
                while (cursor.moveToNext())
                {
                    tableVoucher = new EMobileSalesVoucher();
                    tableVoucher.UserID = userID;
                    tableVoucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    tableVoucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    tableVoucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    tableVoucher.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    tableVoucher.DateString = this.convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    tableVoucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                    tableVoucher.PartyName = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));
                    tableVoucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                    tableVoucher.Status = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("Status"));

                    result.add(tableVoucher);
                }
                return result;
            }
            return null;
        }
        catch (Exception e)
        {
            throw new SQLiteException(e.getMessage());
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }

    /**
     * Loads one sale voucher by user and MID with every header column; the child accounts, items
     * and taxes are read only when getDetail is true. Returns null if no row matches. Unlike the
     * list methods, UserID comes from the row and CompanyName is not filled.
     */
    public EMobileSalesVoucher getVoucher(long userID, long MID, boolean getDetail)throws SQLiteException
    {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try
        {
            db = this.getReadableDatabase();

            // String.format fills placeholders by position, so userID, MID and the type must stay
            // in the order the template expects.
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getVoucherLocal(), userID, MID, (byte) 9), null);

            if (cursor != null && cursor.getCount() > 0) {

                // Only the first row is read; the query is keyed by user, MID and type, so at most
                // one row is expected.
                cursor.moveToFirst();

                EMobileSalesVoucher tableVoucher = new EMobileSalesVoucher();
                tableVoucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                tableVoucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                tableVoucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                tableVoucher.DateString = this.convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                tableVoucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                tableVoucher.SID = cursor.getString(cursor.getColumnIndexOrThrow("SID"));
                tableVoucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                tableVoucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                // The TaxCode column holds the sale type code; addVoucher and editVoucher write
                // SaleTypeCode back to the same column.
                tableVoucher.SaleTypeCode = cursor.getLong(cursor.getColumnIndexOrThrow("TaxCode"));
                tableVoucher.GodownCode = cursor.getLong(cursor.getColumnIndexOrThrow("GodownCode"));
                tableVoucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                tableVoucher.SaleAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("SaleAmount"));
                tableVoucher.RegionType = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("RegionType"));
                tableVoucher.TaxationType = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("TaxationType"));
                tableVoucher.PartyStateCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyStateCode"));
                tableVoucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                tableVoucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                tableVoucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                tableVoucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                tableVoucher.Signature = cursor.getString(cursor.getColumnIndexOrThrow("Signature"));
                tableVoucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                tableVoucher.Status = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                tableVoucher.Lock = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                tableVoucher.Error = cursor.getString(cursor.getColumnIndexOrThrow("Error"));

                // The detail lists are read through the same open db before finally closes it.
                // listItems needs the CompanyID read from the row above, so that field must be set
                // first.
                if(getDetail){
                    tableVoucher.Accounts = this.listAccounts(db, MID);
                    tableVoucher.Items = this.listItems(db, MID, userID, tableVoucher.CompanyID);
                    tableVoucher.Taxes = this.listTaxes(db, MID);
                }

                return tableVoucher;
            }
            return null;
        }
        catch (Exception e)
        {
            throw new SQLiteException(e.getMessage());
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }

    /**
     * Opens its own readable database, delegates to the overload below, and closes the database
     * even if the check throws.
     */
    public Boolean isVoucherExists(long userID, long MID)throws SQLiteException
    {
        Boolean result = false;
        SQLiteDatabase db = null;
        try
        {
            db = this.getReadableDatabase();
            result = this.isVoucherExists(db, userID, MID);
            return result;
        }
        catch (Exception e)
        {
            throw new SQLiteException(e.getMessage());
        }
        finally
        {
            if (db != null)
                db.close();
        }
    }
    /**
     * Uses the caller's database and leaves it open, so it can run inside saveVoucher's
     * transaction. Returns true when at least one sale row exists for this user and MID.
     */
    public Boolean isVoucherExists(SQLiteDatabase db, long userID, long MID)throws SQLiteException
    {
        Boolean result = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.isVoucherLocalExists(), userID, MID, (byte) 9), null);

            if (cursor != null && cursor.getCount() > 0) {
                result = true;
            }
            return result;
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Opens a writable database just for this insert; the overload does the work and the
     * connection is closed even on failure.
     */
    public void addVoucher(long userID, EMobileSalesVoucher es)throws SQLiteException
    {
        SQLiteDatabase db = null;
        try
        {
            db = this.getWritableDatabase();
            this.addVoucher(db, userID, es);
        }
        catch (Exception e)
        {
            throw new SQLiteException(e.getMessage());
        }
        finally
        {
            if (db != null)
                db.close();
        }
    }

    /**
     * Inserts a header row into VoucherLocal from the entity. Type is taken from es.Type and is
     * not forced to the sale type, so callers must set it. insertOrThrow raises on a failed insert
     * instead of returning -1. The new row ID is written back into es.MID so child rows can refer
     * to it.
     */
    public void addVoucher(SQLiteDatabase db, long userID, EMobileSalesVoucher es)throws SQLiteException
    {
        ContentValues values = null;
        try
        {
            values = new ContentValues();
            values.put("UID", es.UID);
            values.put("Code", es.Code);
            values.put("Type", es.Type);
            values.put("CompanyID", es.CompanyID);
            values.put("Date", this.convertToSQLiteDateTime(es.DateString));
            values.put("Number", es.Number);
            values.put("SeriesCode", es.SeriesCode);
            values.put("PartyCode", es.PartyCode);
            values.put("TaxCode", es.SaleTypeCode);
            values.put("GodownCode", es.GodownCode);
            values.put("Amount", es.Amount);
            values.put("SaleAmount", es.SaleAmount);
            values.put("RegionType", es.RegionType);
            values.put("TaxationType", es.TaxationType);
            values.put("PartyStateCode", es.PartyStateCode);
            values.put("Narration", es.Narration);
            values.put("Latitude", es.Latitude);
            values.put("Longitude", es.Longitude);
            values.put("Location", es.Location);
            values.put("Signature", es.Signature);
            values.put("Status", es.Status);
            values.put("Lock", es.Lock);
            values.put("UserID", userID);

            // For example, if SQLite assigns row ID 42, es.MID becomes 42, and saveVoucher then
            // stores the voucher's accounts, items and taxes under 42.
            es.MID = db.insertOrThrow("VoucherLocal", null, values);

        }
        catch (Exception e)
        {
            throw new SQLiteException(e.getMessage());
        }
        finally
        {
            // Clearing only empties the value map; the database belongs to the caller and is not
            // closed here.
            if (values != null)
                values.clear();
        }
    }

    /**
     * Opens a writable database for a single header update, delegates to the overload, and always
     * closes the connection.
     */
    public void editVoucher(long userID, EMobileSalesVoucher es)throws SQLiteException
    {
        SQLiteDatabase db = null;
        try
        {
            db = this.getWritableDatabase();
            this.editVoucher(db, userID, es);
        }
        catch (Exception e)
        {
            throw new SQLiteException(e.getMessage());
        }
        finally
        {
            if (db != null)
                db.close();
        }
    }

    /**
     * Updates the header row that matches userID, es.MID and type 9. Type and UserID are left out
     * of the values, so the row keeps its identity. If no row matches, update changes nothing and
     * no error is raised, because its row count is ignored.
     */
    public void editVoucher(SQLiteDatabase db, long userID, EMobileSalesVoucher es)throws SQLiteException
    {
        ContentValues values = null;
        try
        {
            values = new ContentValues();
            values.put("UID", es.UID);
            values.put("Code", es.Code);
            values.put("CompanyID", es.CompanyID);
            values.put("Date", this.convertToSQLiteDateTime(es.DateString));
            values.put("Number", es.Number);
            values.put("SeriesCode", es.SeriesCode);
            values.put("PartyCode", es.PartyCode);
            values.put("TaxCode", es.SaleTypeCode);
            values.put("GodownCode", es.GodownCode);
            values.put("Amount", es.Amount);
            values.put("SaleAmount", es.SaleAmount);
            values.put("RegionType", es.RegionType);
            values.put("TaxationType", es.TaxationType);
            values.put("PartyStateCode", es.PartyStateCode);
            values.put("Narration", es.Narration);
            values.put("Latitude", es.Latitude);
            values.put("Longitude", es.Longitude);
            values.put("Location", es.Location);
            values.put("Signature", es.Signature);
            values.put("Status", es.Status);
            values.put("Lock", es.Lock);

            // The filter uses bound parameters, so userID, MID and the type are passed as strings,
            // with the type as "9".
            db.update("VoucherLocal", values, String.format("[UserID] = ? AND [MID] = ? AND [Type] = ?"), new String[]{String.valueOf(userID), String.valueOf(es.MID), String.valueOf(9)});

        }
        catch (Exception e)
        {
            throw new SQLiteException(e.getMessage());
        }
        finally
        {
            if (values != null)
                values.clear();
        }
    }

    /**
     * Saves a whole sale voucher at once. One non-exclusive transaction covers the header insert
     * or update and the three child saves, all sharing db.
     */
    public void saveVoucher(long userID, EMobileSalesVoucher es)throws SQLiteException
    {
        SQLiteDatabase db = null;
        try
        {
            db = this.getWritableDatabase();
            db.beginTransactionNonExclusive();

            // The existence check chooses update or insert. On insert, es.MID is replaced by the
            // new row ID, and the child saves below depend on it, so this step must come first.
            if (this.isVoucherExists(db, userID, es.MID))
                this.editVoucher(db, userID, es);
            else
                this.addVoucher(db, userID, es);

            // save accounts
            this.saveAccounts(db, es.MID, es.Accounts);

            // save items
            this.saveItems(db, es.MID, es.Items, userID, es.CompanyID);

            // save taxes
            this.saveTaxes(db, es.MID, es.Taxes);

            // Marks the transaction to commit. If any step above throws, this line is skipped and
            // endTransaction rolls everything back, so no partial voucher remains.
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            throw new SQLiteException(e.getMessage());
        }
        finally
        {
            if (db != null)
            {
                // endTransaction runs only if beginTransactionNonExclusive actually opened a
                // transaction; the database is closed either way.
                if (db.inTransaction())
                    db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Removes a voucher's child accounts, items and taxes, then its header row, which is matched
     * by MID alone. Each delete runs on its own on the shared connection with no enclosing
     * transaction, so deletes already done stay done if a later step throws.
     */
    public void deleteVoucher(long userID, long MID, long companyID)throws SQLiteException
    {
        SQLiteDatabase db = null;
        try
        {
            db = this.getWritableDatabase();

            // delete accounts
            this.deleteAccounts(db, MID);
            // delete items
            this.deleteItems(db, MID, userID, companyID);
            // delete taxes
            this.deleteTaxes(db, MID);

            // delete voucher
            db.delete("VoucherLocal", String.format("[MID] = ?"), new String[]{ String.valueOf(MID)});

        }
        catch (Exception e)
        {
            throw new SQLiteException(e.getMessage());
        }
        finally
        {
            if (db != null)
                db.close();
        }
    }

    /**
     * Returns the I1 column of the tax-nature query for a company and sundry code. If several rows
     * come back, the last one wins; 0 is returned when there are none.
     */
    public int getTaxNature(long companyID, long sundryCode)throws SQLiteException {

        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {

            int result = 0;

            db = this.getReadableDatabase();
            // The sale type is passed here as an int rather than a byte; %d formats both the same
            // way.
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getTaxNature(), companyID, sundryCode, 9), null);
            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    result = cursor.getInt(cursor.getColumnIndexOrThrow("I1"));
                }
            }

            return result;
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
     * Looks up a name through QueryHelper.getItemName using sundryCode, companyID and the sale
     * type. The last row's Name is returned, or null when no row matches.
     */
    public String getSundryName(int sundryCode, long companyID)throws SQLiteException {

        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            String result = null;

            db = this.getReadableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getItemName(), sundryCode, companyID, 9), null);
            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    result = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                }
            }

            return result;

        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }
}
