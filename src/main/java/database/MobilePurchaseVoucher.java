package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobilePurchaseVoucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MobilePurchaseVoucher extends MobileInventoryVoucher
{
    public MobilePurchaseVoucher(Context context)
    {
        super(context);
    }

    /// <summary>
    /// ** Gets all Purchase Voucher Local from database which matches with the passed
    ///   search string
    /// </summary>
    /// <param name="sSearchString">String to be matched in the database.</param>
    /// <returns>List of EMobilePurchaseVoucher</returns>
    public List<EMobilePurchaseVoucher> searchVoucher(long _userID, String sSearchString)
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<EMobilePurchaseVoucher> _voucherList;

        try
        {
            db = getReadableDatabase();
            // Voucher type 2 = Purchase Voucher
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.searchVoucherLocal(sSearchString),
                    _userID, (byte) 2), null);

            if (cursor != null && cursor.getCount() > 0)
            {
                _voucherList = new ArrayList<>();
                while (cursor.moveToNext())
                {
                    EMobilePurchaseVoucher _voucher = new EMobilePurchaseVoucher();
                    _voucher.UserID = _userID;
                    _voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    _voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    _voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    _voucher.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    _voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    _voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                    _voucher.PartyName = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));
                    _voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                    _voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));

                    _voucherList.add(_voucher);
                }
            }
            else
            {
                return null;
            }

            return _voucherList;
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if (cursor != null)
                cursor.close();

            if (db != null)
                db.close();
        }
    }

    /// <summary>
    /// ** Gets all Purchase Voucher Local from database according to Status
    /// </summary>
    /// <param name="bStatus">Status of the Voucher.</param>
    /// <param name="sCondition">Extra condition filter.</param>
    /// <returns>List of EMobilePurchaseVoucher</returns>
    public List<EMobilePurchaseVoucher> listVoucher(long _userID, byte bStatus, String sCondition)
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<EMobilePurchaseVoucher> _voucherList;

        try
        {
            db = getReadableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.listVoucherLocal(), _userID,
                            (byte) 2, bStatus, sCondition), null);

            if (cursor != null && cursor.getCount() > 0)
            {
                _voucherList = new ArrayList<>();
                while (cursor.moveToNext())
                {
                    EMobilePurchaseVoucher _voucher = new EMobilePurchaseVoucher();
                    _voucher.UserID = _userID;
                    _voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    _voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    _voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    _voucher.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    _voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    _voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                    _voucher.PartyName = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));
                    _voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                    _voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));

                    _voucherList.add(_voucher);
                }
            }
            else
            {
                return null;
            }

            return _voucherList;
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if (cursor != null)
                cursor.close();

            if (db != null)
                db.close();
        }
    }

    /// <summary>
    /// ** Gets Purchase Voucher Local from database by its MID number
    /// </summary>
    /// <param name="MID">MID Number of the voucher</param>
    /// <param name="bAll">Flag for All Sub lists are needed or not.</param>
    /// <returns>EMobilePurchaseVoucher</returns>
    public EMobilePurchaseVoucher getVoucher(long _userID, long MID, boolean bAll)
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        EMobilePurchaseVoucher _voucher;

        try
        {
            db = getReadableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getVoucherLocal(), _userID,
                    MID, (byte) 2), null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                _voucher = new EMobilePurchaseVoucher();

                _voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                _voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                _voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                _voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                _voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                _voucher.SID = cursor.getString(cursor.getColumnIndexOrThrow("SID"));
                _voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                _voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                _voucher.PurchaseTypeCode = cursor.getLong(cursor.getColumnIndexOrThrow("TaxCode"));
                _voucher.GodownCode = cursor.getLong(cursor.getColumnIndexOrThrow("GodownCode"));
                _voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                _voucher.PurchaseAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("SaleAmount"));
                _voucher.RegionType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("RegionType"));
                _voucher.TaxationType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("TaxationType"));
                _voucher.PartyStateCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyStateCode"));
                _voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                _voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                _voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                _voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                _voucher.Signature = cursor.getString(cursor.getColumnIndexOrThrow("Signature"));
                _voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                _voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                _voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                _voucher.Error = cursor.getString(cursor.getColumnIndexOrThrow("Error"));

                if (bAll)
                {
                    _voucher.Accounts = listAccounts(db, MID);
                    _voucher.Items = listItems(db, MID, _userID, _voucher.CompanyID);
                    _voucher.Taxes = listTaxes(db, MID);
                }

                return _voucher;
            }

            return null;
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if (cursor != null)
                cursor.close();

            if (db != null)
                db.close();
        }
    }

    /// <summary>
    /// ** Checks whether the Voucher is already added or it is new.
    /// </summary>
    /// <param name="MID">MID of the current selected Voucher.</param>
    /// <returns>True or False</returns>
    public Boolean isVoucherExists(long _userID, long MID)
    {
        Boolean bVoucherExists = false;

        SQLiteDatabase db = null;
        try
        {
            db = getReadableDatabase();
            bVoucherExists = isVoucherExists(db, _userID, MID);
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if (db != null)
                db.close();
        }

        return bVoucherExists;
    }

    /// <summary>
    /// ** Checks whether the Voucher is already added or it is new.
    ///   Gets SQLiteDatabase object from the calling function, so that class can avoid
    ///   unnecessary opening and closing of the database.
    /// </summary>
    /// <param name="db">Database Object</param>
    /// <param name="MID">MID of the current selected Voucher.</param>
    /// <returns>True or False</returns>
    public Boolean isVoucherExists(SQLiteDatabase db, long _userID, long MID)
    {
        Boolean bVoucherExists = false;
        Cursor cursor = null;

        try
        {
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.isVoucherLocalExists(),
                    _userID, MID, (byte) 2), null);

            if (cursor != null && cursor.getCount() > 0)
            {
                bVoucherExists = true;
            }
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return bVoucherExists;
    }

    /// <summary>
    /// ** Adds/Inserts a new Purchase Voucher Local to the database and sets back the new Voucher MID.
    /// </summary>
    /// <param name="_voucher">EMobilePurchaseVoucher which is to added.</param>
    public void addVoucher(long _userID, EMobilePurchaseVoucher _voucher)
    {
        SQLiteDatabase db = null;
        try
        {
            db = getWritableDatabase();
            addVoucher(db, _userID, _voucher);
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if (db != null)
                db.close();
        }
    }

    /// <summary>
    /// ** Adds/Inserts a new Purchase Voucher Local to the database and sets back the new Voucher MID.
    ///   Gets SQLiteDatabase object from the calling function, so that class can avoid
    ///   unnecessary opening and closing of the database.
    /// </summary>
    /// <param name="db">Database Object</param>
    /// <param name="_voucher">EMobilePurchaseVoucher which is to added.</param>
    public void addVoucher(SQLiteDatabase db, long _userID, EMobilePurchaseVoucher _voucher)
    {
        ContentValues _content = null;
        try
        {
            _content = new ContentValues();
            _content.put("UID", _voucher.UID);
            _content.put("Code", _voucher.Code);
            _content.put("Type", _voucher.Type);
            _content.put("CompanyID", _voucher.CompanyID);
            _content.put("Date", convertToSQLiteDateTime(_voucher.DateString));
            _content.put("Number", _voucher.Number);
            _content.put("SeriesCode", _voucher.SeriesCode);
            _content.put("PartyCode", _voucher.PartyCode);
            _content.put("TaxCode", _voucher.PurchaseTypeCode);
            _content.put("GodownCode", _voucher.GodownCode);
            _content.put("Amount", _voucher.Amount);
            _content.put("SaleAmount", _voucher.PurchaseAmount);
            _content.put("RegionType", _voucher.RegionType);
            _content.put("TaxationType", _voucher.TaxationType);
            _content.put("PartyStateCode", _voucher.PartyStateCode);
            _content.put("Narration", _voucher.Narration);
            _content.put("Latitude", _voucher.Latitude);
            _content.put("Longitude", _voucher.Longitude);
            _content.put("Location", _voucher.Location);
            _content.put("Signature", _voucher.Signature);
            _content.put("Status", _voucher.Status);
            _content.put("Lock", _voucher.Lock);
            _content.put("UserID", _userID);

            _voucher.MID = db.insertOrThrow("VoucherLocal", null, _content);
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if (_content != null)
                _content.clear();
        }
    }

    /// <summary>
    /// ** Updates an existing Purchase Voucher Local in the database by its MID.
    /// </summary>
    /// <param name="_voucher">EMobilePurchaseVoucher which is to edit/update.</param>
    public void editVoucher(long _userID, EMobilePurchaseVoucher _voucher)
    {
        SQLiteDatabase db = null;
        try
        {
            db = getWritableDatabase();
            editVoucher(db, _userID, _voucher);
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if (db != null)
                db.close();
        }
    }

    /// <summary>
    /// ** Updates an existing Purchase Voucher Local in the database by its MID.
    ///   Gets SQLiteDatabase object from the calling function, so that class can avoid
    ///   unnecessary opening and closing of the database.
    /// </summary>
    /// <param name="db">Database Object</param>
    /// <param name="_voucher">EMobilePurchaseVoucher which is to edit/update.</param>
    public void editVoucher(SQLiteDatabase db, long _userID, EMobilePurchaseVoucher _voucher)
    {
        ContentValues _content = null;
        try
        {
            _content = new ContentValues();
            _content.put("UID", _voucher.UID);
            _content.put("Code", _voucher.Code);
            _content.put("CompanyID", _voucher.CompanyID);
            _content.put("Date", convertToSQLiteDateTime(_voucher.DateString));
            _content.put("Number", _voucher.Number);
            _content.put("SeriesCode", _voucher.SeriesCode);
            _content.put("PartyCode", _voucher.PartyCode);
            _content.put("TaxCode", _voucher.PurchaseTypeCode);
            _content.put("GodownCode", _voucher.GodownCode);
            _content.put("Amount", _voucher.Amount);
            _content.put("SaleAmount", _voucher.PurchaseAmount);
            _content.put("RegionType", _voucher.RegionType);
            _content.put("TaxationType", _voucher.TaxationType);
            _content.put("PartyStateCode", _voucher.PartyStateCode);
            _content.put("Narration", _voucher.Narration);
            _content.put("Latitude", _voucher.Latitude);
            _content.put("Longitude", _voucher.Longitude);
            _content.put("Location", _voucher.Location);
            _content.put("Signature", _voucher.Signature);
            _content.put("Status", _voucher.Status);
            _content.put("Lock", _voucher.Lock);

            db.update("VoucherLocal", _content, String.format("[UserID] = ? AND [MID] = ? AND [Type] = ?"),
                    new String[]{String.valueOf(_userID), String.valueOf(_voucher.MID), String.valueOf(2)});
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if (_content != null)
                _content.clear();
        }
    }

    /// <summary>
    /// ** Updates an existing Purchase Voucher Information as its sub lists in the database by its MID.
    /// </summary>
    /// <param name="_voucher">EMobilePurchaseVoucher which is to edit/update.</param>
    public void saveVoucher(long _userID, EMobilePurchaseVoucher _voucher)
    {
        SQLiteDatabase db = null;
        try
        {
            db = getWritableDatabase();
            db.beginTransactionNonExclusive();

            if (isVoucherExists(db, _userID, _voucher.MID))
            {
                editVoucher(db, _userID, _voucher);
            }
            else
            {
                addVoucher(db, _userID, _voucher);
            }

            saveAccounts(db, _voucher.MID, _voucher.Accounts);
            saveItems(db, _voucher.MID, _voucher.Items, _userID, _voucher.CompanyID);

            saveTaxes(db, _voucher.MID, _voucher.Taxes);
            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if (db != null)
            {
                if (db.inTransaction())
                    db.endTransaction();
                db.close();
            }
        }
    }

    /// <summary>
    /// ** Deletes an existing Purchase Voucher Local by its MID.
    /// </summary>
    /// <param name="MID">MID of the current selected Voucher.</param>
    public void deleteVoucher(long _userID, long MID, long CompanyID)
    {
        SQLiteDatabase db = null;
        try
        {
            db = getWritableDatabase();

            // Delete all the Accounts details related to the current voucher.
            deleteAccounts(db, MID);

            // Delete all the Items details related to the current voucher.
            deleteItems(db, MID, _userID, CompanyID);

            // Delete all the Taxes details related to the current voucher.
            deleteTaxes(db, MID);

            // Finally delete the current voucher.
            db.delete("VoucherLocal", String.format("[MID] = ?"),
                    new String[]{String.valueOf(MID)});
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if (db != null)
                db.close();
        }
    }

    /// <summary>
    /// ** Gets the Nature of Tax of a Bill Sundry.
    /// </summary>
    /// <param name="sundryCode">Code of the Bill Sundry.</param>
    /// <returns>Value of the I1 column of the last matching row, or 0 if none.</returns>
    public int getTaxNature(long companyID, long sundryCode)
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int iNatureOfTax = 0;
        try
        {
            db = getReadableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getTaxNature(),
                    companyID, sundryCode, 9), null);

            if (cursor != null && cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    iNatureOfTax = cursor.getInt(cursor.getColumnIndexOrThrow("I1"));
                }
            }
            else
            {
                return 0;
            }
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if (cursor != null)
                cursor.close();

            if (db != null)
                db.close();
        }

        return iNatureOfTax;
    }

    /// <summary>
    /// ** Gets the Bill Sundry Name by its Code.
    /// </summary>
    /// <param name="sundryCode">Code of the Bill Sundry.</param>
    /// <returns>string</returns>
    public String getSundryName(int sundryCode, long companyID)
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String sName = null;
        try
        {
            db = getReadableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getItemName(),
                    sundryCode, companyID, 9), null);

            if (cursor != null && cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    sName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                }
            }
            else
            {
                return null;
            }
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if (cursor != null)
                cursor.close();

            if (db != null)
                db.close();
        }

        return sName;
    }
}
