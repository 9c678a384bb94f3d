/*
 * Stores purchase quotation vouchers as rows of the local SQLite table VoucherLocal and maps them
 * to and from EMobilePurchaseQuotationVoucher objects, tagging reads and updates with the user ID
 * and the type value 27. Each public method without an SQLiteDatabase parameter opens its own
 * handle and closes it in finally. The overloads that take a database reuse the caller's handle,
 * which lets saveVoucher run the existence check, the insert or update, and the item and tax
 * writes inside one transaction. Item and tax rows go through the inherited listItems, saveItems,
 * deleteItems, listTaxes, saveTaxes and deleteTaxes. Any exception is rethrown as an
 * SQLiteException that carries only the original message.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobilePurchaseQuotationVoucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Gets its database handles, date conversion and item and tax child-row methods from
 * MobileInventoryVoucher, and adds only the quotation-specific column mapping.
 */
public class MobilePurchaseQuotationVoucher extends MobileInventoryVoucher{
    public MobilePurchaseQuotationVoucher(Context context) {
        super(context);
    }

    /* Specific Functions */
    public List<EMobilePurchaseQuotationVoucher> searchVoucher(long userId,String search) {
        // Returns null, not an empty list, when nothing matches, so callers must check for null.
        // The search text is put into the query template by QueryHelper.searchVoucherLocal, and
        // String.format then fills in userId and 27.
        List<EMobilePurchaseQuotationVoucher> lstObject = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            // Locale.US keeps the numeric format arguments in ASCII digits whatever the device
            // locale is; the argument order must match the placeholder order in the template.
            cursor = database.rawQuery(String.format(Locale.US,QueryHelper.searchVoucherLocal(search),userId,(byte) 27), null);
            if (cursor != null && cursor.getCount() > 0) {
                lstObject = new ArrayList<EMobilePurchaseQuotationVoucher>();
                while (cursor.moveToNext()) {
                    EMobilePurchaseQuotationVoucher dataObject = new EMobilePurchaseQuotationVoucher();
                    // UserID is copied from the argument rather than read from a result column.
                    dataObject.UserID = userId;
                    dataObject.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    dataObject.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    dataObject.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    dataObject.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    // Date is stored in SQLite date-time form and converted to the display string
                    // here; addVoucher and editVoucher do the reverse conversion.
                    dataObject.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    dataObject.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                    dataObject.PartyName = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));
                    dataObject.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                    // The int is narrowed to byte, so a stored 200 would read back as -56.
                    dataObject.Status = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                    lstObject.add(dataObject);
                }
            }
            return lstObject;
        }catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }finally {
            // The cursor is closed before its database, and this finally block also runs on the
            // normal return; the list is already fully built by then, so closing does not affect
            // it.
            if (cursor != null) {
                cursor.close();
            }if (database != null) {
                database.close();
            }
        }
    }
    /**
     * Same row mapping as searchVoucher, but the template gets userId, 27, status and sortOrder in
     * that order, and sortOrder is inserted as raw text through %s. Returns null when no rows
     * match.
     */
    public List<EMobilePurchaseQuotationVoucher> listVoucher(long userId, byte status, String sortOrder) {
        List<EMobilePurchaseQuotationVoucher> lstObject = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            cursor = database.rawQuery(String.format(Locale.US,QueryHelper.listVoucherLocal(),userId,(byte) 27,status,sortOrder), null);
            if (cursor != null && cursor.getCount() > 0) {
                lstObject = new ArrayList<EMobilePurchaseQuotationVoucher>();
                while (cursor.moveToNext()) {
                    EMobilePurchaseQuotationVoucher dataObject = new EMobilePurchaseQuotationVoucher();
                    dataObject.UserID = userId;
                    dataObject.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    dataObject.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    dataObject.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    dataObject.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    dataObject.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    dataObject.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                    dataObject.PartyName = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));
                    dataObject.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                    dataObject.Status = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                    lstObject.add(dataObject);
                }
            }
            return lstObject;
        }catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }finally {
            if (cursor != null) {
                cursor.close();
            }if (database != null) {
                database.close();
            }
        }
    }
    /**
     * Loads one voucher's full header, matched on userId, voucherMID and 27, or returns null when
     * none is found. When loadAll is true, it also loads items and taxes on the same open handle
     * before finally closes it.
     */
    public EMobilePurchaseQuotationVoucher getVoucher(long userId,long voucherMID, boolean loadAll)  {
        EMobilePurchaseQuotationVoucher dataObject = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            cursor = database.rawQuery(String.format(Locale.US,QueryHelper.getVoucherLocal(),userId,voucherMID,(byte) 27), null);
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first row is read; any further matching rows are ignored.
                cursor.moveToFirst();
                dataObject = new EMobilePurchaseQuotationVoucher();
                dataObject.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                dataObject.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                dataObject.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                dataObject.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                dataObject.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                dataObject.SID = cursor.getString(cursor.getColumnIndexOrThrow("SID"));
                dataObject.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                dataObject.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                // PurchaseTypeCode lives in the TaxCode column and PurchaseAmount in the
                // SaleAmount column, so this mapping must stay in step with addVoucher and
                // editVoucher.
                dataObject.PurchaseTypeCode = cursor.getLong(cursor.getColumnIndexOrThrow("TaxCode"));
                dataObject.GodownCode = cursor.getLong(cursor.getColumnIndexOrThrow("GodownCode"));
                dataObject.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                dataObject.PurchaseAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("SaleAmount"));
                dataObject.RegionType = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("RegionType"));
                dataObject.TaxationType = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("TaxationType"));
                dataObject.PartyStateCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyStateCode"));
                dataObject.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                dataObject.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                dataObject.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                dataObject.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                dataObject.Signature = cursor.getString(cursor.getColumnIndexOrThrow("Signature"));
                // Unlike the list methods, UserID is taken from the stored row here.
                dataObject.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                dataObject.Status = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                dataObject.Lock = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                dataObject.Error = cursor.getString(cursor.getColumnIndexOrThrow("Error"));
                if(loadAll){
                    // listItems needs the CompanyID, so this call has to come after CompanyID is
                    // read from the row.
                    dataObject.Items = listItems(database,voucherMID,userId,dataObject.CompanyID);
                    dataObject.Taxes = listTaxes(database,voucherMID);
                }

            }
            return dataObject;
        }catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }
    /**
     * Opens and closes its own readable handle. The result is never null because it comes from the
     * overload below.
     */
    public Boolean isVoucherExists(long userId,long voucherMID) {
        Boolean status = false;
        SQLiteDatabase database = null;
        try {
            database = this.getReadableDatabase();
            status = this.isVoucherExists(database, userId, voucherMID);
            return status;
        }  catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }finally {
            if (database != null) {
                database.close();
            }
        }
    }
    /**
     * Uses the caller's handle and leaves it open, closing only the cursor; it returns true as
     * soon as the query yields at least one row.
     */
    public Boolean isVoucherExists(SQLiteDatabase database,long userId,long voucherMID) {
        Boolean status = false;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(String.format(Locale.US,QueryHelper.isVoucherLocalExists(),userId,voucherMID,(byte) 27), null);
            if (cursor != null && cursor.getCount() > 0) {
                status = true;
            }
            return status;
        }  catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Opens a writable handle without a transaction, so the insert commits on its own.
     */
    public void addVoucher(long userId,EMobilePurchaseQuotationVoucher dataObject) {
        SQLiteDatabase database = null;
        try{
            database = getWritableDatabase();
            addVoucher(database,userId,dataObject);
        }catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }finally {
            if (database != null) {
                database.close();
            }
        }
    }
    /**
     * MID is not written because SQLite assigns the row ID. Type comes from dataObject.Type rather
     * than the literal 27, so the read methods, which filter on 27, find this row only if the
     * caller set Type to 27.
     */
    public void addVoucher(SQLiteDatabase database,long userId,EMobilePurchaseQuotationVoucher dataObject) {
        ContentValues values = null;
        try{
            values = new ContentValues();
            values.put("UID",dataObject.UID);
            values.put("Code",dataObject.Code);
            values.put("Type",dataObject.Type);
            values.put("CompanyID",dataObject.CompanyID);
            values.put("Date",convertToSQLiteDateTime(dataObject.DateString));
            values.put("Number",dataObject.Number);
            values.put("SeriesCode",dataObject.SeriesCode);
            values.put("PartyCode",dataObject.PartyCode);
            values.put("TaxCode",dataObject.PurchaseTypeCode);
            values.put("GodownCode",dataObject.GodownCode);
            values.put("Amount",dataObject.Amount);
            values.put("SaleAmount",dataObject.PurchaseAmount);
            values.put("RegionType",dataObject.RegionType);
            values.put("TaxationType",dataObject.TaxationType);
            values.put("PartyStateCode",dataObject.PartyStateCode);
            values.put("Narration",dataObject.Narration);
            values.put("Latitude",dataObject.Latitude);
            values.put("Longitude",dataObject.Longitude);
            values.put("Location",dataObject.Location);
            values.put("Signature",dataObject.Signature);
            values.put("Status",dataObject.Status);
            values.put("Lock",dataObject.Lock);
            values.put("UserID",userId);
            // insertOrThrow throws on failure instead of returning -1. The new row ID is stored
            // back into dataObject.MID, and saveVoucher then uses it for the items and taxes.
            dataObject.MID = database.insertOrThrow("VoucherLocal", null, values);
        }catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }finally {
            if (values != null) {
                // Clearing in finally empties the map whether or not the insert succeeded.
                values.clear();
            }
        }
    }
    public void editVoucher(long userId,EMobilePurchaseQuotationVoucher dataObject) {
        SQLiteDatabase database = null;
        try{
            database = getWritableDatabase();
            editVoucher(database,userId,dataObject);
        }  catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }finally {
            if (database != null) {
                database.close();
            }
        }
    }
    /**
     * Writes the same columns as addVoucher except Type and UserID, which stay as stored. If no
     * row matches UserID, MID and Type 27, the update changes 0 rows and the ignored count is the
     * only trace.
     */
    public void editVoucher(SQLiteDatabase database,long userId,EMobilePurchaseQuotationVoucher dataObject){
        ContentValues values = null;
        try{
            values = new ContentValues();
            values.put("UID",dataObject.UID);
            values.put("Code",dataObject.Code);
            values.put("CompanyID",dataObject.CompanyID);
            values.put("Date",convertToSQLiteDateTime(dataObject.DateString));
            values.put("Number",dataObject.Number);
            values.put("SeriesCode",dataObject.SeriesCode);
            values.put("PartyCode",dataObject.PartyCode);
            values.put("TaxCode",dataObject.PurchaseTypeCode);
            values.put("GodownCode",dataObject.GodownCode);
            values.put("Amount",dataObject.Amount);
            values.put("SaleAmount",dataObject.PurchaseAmount);
            values.put("RegionType",dataObject.RegionType);
            values.put("TaxationType",dataObject.TaxationType);
            values.put("PartyStateCode",dataObject.PartyStateCode);
            values.put("Narration",dataObject.Narration);
            values.put("Latitude",dataObject.Latitude);
            values.put("Longitude",dataObject.Longitude);
            values.put("Location",dataObject.Location);
            values.put("Signature",dataObject.Signature);
            values.put("Status",dataObject.Status);
            values.put("Lock",dataObject.Lock);
            database.update("VoucherLocal", values,
                    String.format(  "[UserID] = ? AND [MID] = ? AND [Type] = ?"),
                    new String[]{String.valueOf(userId),String.valueOf(dataObject.MID),String.valueOf(27)});
        }catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }finally {
            if (values != null) {
                values.clear();
            }
        }
    }

    /**
     * Upserts the header, then replaces its items and taxes in one transaction. The order matters:
     * for a new voucher whose MID is, for example, still 0 and matches no row, addVoucher sets MID
     * to the inserted row ID, say 15, and saveItems and saveTaxes then use 15.
     */
    public void saveVoucher(long userId,EMobilePurchaseQuotationVoucher dataObject){
        SQLiteDatabase database = null;
        try{
            database = getWritableDatabase();
            // Non-exclusive begin uses SQLite IMMEDIATE mode, which takes the write lock at once
            // but still lets readers proceed under write-ahead logging.
            database.beginTransactionNonExclusive();
            if(isVoucherExists(database,userId,dataObject.MID)){
                editVoucher(database,userId,dataObject);
            }else{
                addVoucher(database,userId,dataObject);
            }
            saveItems(database,dataObject.MID,dataObject.Items,userId,dataObject.CompanyID);
            saveTaxes(database,dataObject.MID,dataObject.Taxes);
            // This is reached only if every step succeeded; without it, endTransaction rolls all
            // of them back.
            database.setTransactionSuccessful();
        }catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }finally {
            if (database != null) {
                // inTransaction guards against a failure in beginTransactionNonExclusive, which
                // would leave no transaction to end.
                if (database.inTransaction())
                    database.endTransaction();
                database.close();
            }
        }
    }
    /**
     * Deletes the child items and taxes first and the header last. There is no transaction, so
     * each delete commits separately, and the header delete matches on MID alone.
     */
    public void deleteVoucher(long userId,long voucherMID,long companyId){
        SQLiteDatabase database = null;
        try{
            database = getWritableDatabase();
            deleteItems(database,voucherMID,userId,companyId);
            deleteTaxes(database,voucherMID);
            database.delete("VoucherLocal", String.format( "[MID] = ?"), new String[]{String.valueOf(voucherMID)});
        }catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /* Utility Functions */
    public int getTaxNature(long companyId,long sundryCode) {
        // Runs QueryHelper.getTaxNature with companyId, sundryCode and 9, keeps column I1 from the
        // last row read, and returns 0 when no rows come back; the return comes after finally has
        // closed the cursor and database.
        int taxNature = 0;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            cursor = database.rawQuery(String.format(Locale.US,QueryHelper.getTaxNature(), companyId, sundryCode, 9), null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    taxNature = cursor.getInt(cursor.getColumnIndexOrThrow("I1"));
                }
            }
        }catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return taxNature;
    }
    /**
     * Uses the getItemName template with sundryCode before companyId, the reverse of
     * getTaxNature's order, then 9. It keeps the Name from the last row, or returns null when
     * there are no rows.
     */
    public String getSundryName(int sundryCode, long companyId) {
        String sundryName = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            cursor = database.rawQuery(String.format(Locale.US,QueryHelper.getItemName(), sundryCode, companyId, 9), null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    sundryName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                }
            }
        }catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return sundryName;
    }
}
