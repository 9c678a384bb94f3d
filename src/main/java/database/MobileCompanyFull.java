/*
 * Reads and writes company rows in a local SQLite table named Company, each scoped by a user ID
 * and a company SID, and maps their columns to and from EMobileCompanyFull fields. Reads build
 * their SQL by filling QueryHelper format strings with the IDs, while inserts and updates go
 * through ContentValues. Public methods without a database parameter open one through Base's
 * getReadableDatabase or getWritableDatabase, pass it to an overload that takes an open
 * SQLiteDatabase, then close it. Those overloads never close the database they are given, so
 * several calls can share one connection, as both saveCompany methods do. Every failure is
 * rethrown as SQLiteException carrying only the original message.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobileCompanyFull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MobileCompanyFull extends Base {

    /**
     * The context goes straight to Base, which supplies the database handles used by every method
     * below.
     */
    public MobileCompanyFull(Context context) {
        super(context);
    }

    /**
     * Returns null when the query yields no rows. Otherwise one object is created before the loop
     * and refilled for each row, so if several rows match, the last row's values are the ones
     * returned.
     */
    public EMobileCompanyFull getCompany(final long userID, final long companySID)
    {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        EMobileCompanyFull company = null;
        try {
            database = getReadableDatabase();
            // The QueryHelper string must take two placeholders, filled in order with userID and
            // then companySID. Locale.US keeps the formatted numbers in ASCII digits whatever the
            // device locale is, so the SQL text stays parseable.
            cursor = database.rawQuery(String.format(Locale.US, QueryHelper.getCompany(), userID, companySID), null);
            // This early return still runs the finally block, which closes both the cursor and the
            // database.
            if(cursor == null || cursor.getCount() <= 0)
                return company;

            company = new EMobileCompanyFull();
            while (cursor.moveToNext()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the result set lacks a
                // column, so the query must select every column named here. The catch below turns
                // that error into SQLiteException.
                company.SID = cursor.getLong(cursor.getColumnIndexOrThrow("SID"));
                company.Code = cursor.getString(cursor.getColumnIndexOrThrow("Code"));
                company.Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                company.Print = cursor.getString(cursor.getColumnIndexOrThrow("Print"));
                company.Version = cursor.getString(cursor.getColumnIndexOrThrow("Version"));
                company.GSTIN = cursor.getString(cursor.getColumnIndexOrThrow("GSTIN"));
                company.Email = cursor.getString(cursor.getColumnIndexOrThrow("Email"));
                company.Mobile = cursor.getString(cursor.getColumnIndexOrThrow("Mobile"));
                company.Address = cursor.getString(cursor.getColumnIndexOrThrow("Address"));
                company.CountryCode = cursor.getInt(cursor.getColumnIndexOrThrow("CountryCode"));
                company.CountryName = cursor.getString(cursor.getColumnIndexOrThrow("CountryName"));
                company.StateCode = cursor.getInt(cursor.getColumnIndexOrThrow("StateCode"));
                company.StateName = cursor.getString(cursor.getColumnIndexOrThrow("StateName"));
                // The stored integer is narrowed to a byte, so only values from -128 to 127
                // survive unchanged; for example, 300 would become 44.
                company.AmountDecimals = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("AmountDecimals"));
                // Only a stored 1 becomes true. Any other integer, such as 0 or 2, becomes false.
                // The flags below follow the same rule.
                company.PackagingUnit = (cursor.getInt(cursor.getColumnIndexOrThrow("PackagingUnit")) == 1);
                company.PostDatedCheque = (cursor.getInt(cursor.getColumnIndexOrThrow("PostDatedCheque")) == 1);
                company.BillAdjustment = (cursor.getInt(cursor.getColumnIndexOrThrow("BillAdjustment")) == 1);
                company.EnforceBillAdjustment = (cursor.getInt(cursor.getColumnIndexOrThrow("EnforceBillAdjustment")) == 1);
                company.QuantityDecimals = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("QuantityDecimals"));
                company.TaxApplicable = (cursor.getInt(cursor.getColumnIndexOrThrow("TaxApplicable")) == 1);
                company.MultiGodown = (cursor.getInt(cursor.getColumnIndexOrThrow("MultiGodown")) == 1);
                company.ItemSalePrice = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("ItemSalePrice"));
                company.CostCentre = (cursor.getInt(cursor.getColumnIndexOrThrow("CostCentre")) == 1);
                company.EnforceCostCentre = (cursor.getInt(cursor.getColumnIndexOrThrow("EnforceCostCentre")) == 1);
                company.Currency = cursor.getString(cursor.getColumnIndexOrThrow("Currency"));
                company.SubCurrency = cursor.getString(cursor.getColumnIndexOrThrow("SubCurrency"));
                company.BeginningYearString = cursor.getString(cursor.getColumnIndexOrThrow("BeginningYearString"));

            }
            // Closing here and then nulling both references makes the finally block skip a second
            // close on the success path.
            cursor.close();
            database.close();
            cursor = null;
            database = null;
            return company;
        }
        catch (Exception ex)
        {
            // Wrapping drops the original exception type and stack trace, so callers see only
            // SQLiteException and the message text.
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            // Runs after the early return and after any exception, and releases whatever was still
            // open.
            if(cursor != null)
                cursor.close();
            if(database != null)
                database.close();

            cursor = null;
            database = null;
        }
    }

    /**
     * Returns null rather than an empty list when the user has no rows, so callers must check for
     * null. Otherwise it returns one new object per row, in the order the cursor gives them.
     */
    public List<EMobileCompanyFull> listCompany(final long userID)
    {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        List<EMobileCompanyFull> companies = null;
        try {
            database = getReadableDatabase();
            // This QueryHelper string takes a single placeholder, the userID.
            cursor = database.rawQuery(String.format(Locale.US, QueryHelper.listCompany(), userID), null);
            if(cursor == null || cursor.getCount() <= 0)
                return companies;

            companies = new ArrayList<>();
            while (cursor.moveToNext()) {
                EMobileCompanyFull company = new EMobileCompanyFull();
                company.SID = cursor.getLong(cursor.getColumnIndexOrThrow("SID"));
                company.Code = cursor.getString(cursor.getColumnIndexOrThrow("Code"));
                company.Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                company.Print = cursor.getString(cursor.getColumnIndexOrThrow("Print"));
                company.Version = cursor.getString(cursor.getColumnIndexOrThrow("Version"));
                company.GSTIN = cursor.getString(cursor.getColumnIndexOrThrow("GSTIN"));
                company.Email = cursor.getString(cursor.getColumnIndexOrThrow("Email"));
                company.Mobile = cursor.getString(cursor.getColumnIndexOrThrow("Mobile"));
                company.Address = cursor.getString(cursor.getColumnIndexOrThrow("Address"));
                company.CountryCode = cursor.getInt(cursor.getColumnIndexOrThrow("CountryCode"));
                company.CountryName = cursor.getString(cursor.getColumnIndexOrThrow("CountryName"));
                company.StateCode = cursor.getInt(cursor.getColumnIndexOrThrow("StateCode"));
                company.StateName = cursor.getString(cursor.getColumnIndexOrThrow("StateName"));
                company.AmountDecimals = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("AmountDecimals"));
                company.PackagingUnit = (cursor.getInt(cursor.getColumnIndexOrThrow("PackagingUnit")) == 1);
                company.PostDatedCheque = (cursor.getInt(cursor.getColumnIndexOrThrow("PostDatedCheque")) == 1);
                company.BillAdjustment = (cursor.getInt(cursor.getColumnIndexOrThrow("BillAdjustment")) == 1);
                company.EnforceBillAdjustment = (cursor.getInt(cursor.getColumnIndexOrThrow("EnforceBillAdjustment")) == 1);
                company.QuantityDecimals = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("QuantityDecimals"));
                company.TaxApplicable = (cursor.getInt(cursor.getColumnIndexOrThrow("TaxApplicable")) == 1);
                company.MultiGodown = (cursor.getInt(cursor.getColumnIndexOrThrow("MultiGodown")) == 1);
                company.ItemSalePrice = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("ItemSalePrice"));
                company.CostCentre = (cursor.getInt(cursor.getColumnIndexOrThrow("CostCentre")) == 1);
                company.EnforceCostCentre = (cursor.getInt(cursor.getColumnIndexOrThrow("EnforceCostCentre")) == 1);
                company.Currency = cursor.getString(cursor.getColumnIndexOrThrow("Currency"));
                company.SubCurrency = cursor.getString(cursor.getColumnIndexOrThrow("SubCurrency"));
                company.BeginningYearString = cursor.getString(cursor.getColumnIndexOrThrow("BeginningYearString"));
                companies.add(company);
            }
            cursor.close();
            database.close();
            cursor = null;
            database = null;
            return companies;
        }
        catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if(cursor != null)
                cursor.close();
            if(database != null)
                database.close();

            cursor = null;
            database = null;
        }
    }

    /**
     * Opens a readable connection only for the duration of the check and closes it before
     * returning.
     */
    public Boolean isCompanyExists(final long userID, final long companySID)
    {
        SQLiteDatabase database = null;
        // The result is a boxed Boolean, but every path either returns a non-null value or throws.
        Boolean isExists = false;
        try {
            database = getReadableDatabase();
            isExists = isCompanyExists(database, userID, companySID);
            database.close();
            database = null;
            return isExists;
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if(database != null)
                database.close();

            database = null;
        }
    }

    /**
     * The caller owns this database and must close it. The company counts as existing when the
     * query returns at least one row; the row's columns are never read.
     */
    public Boolean isCompanyExists(SQLiteDatabase database, final long userID, final long companySID)
    {
        Cursor cursor = null;
        Boolean isExists = false;
        try {
            // Two placeholders, filled in order with userID and then companySID.
            cursor = database.rawQuery(String.format(Locale.US, QueryHelper.isCompanyExists(), userID, companySID), null);

            // A null cursor or zero rows both mean false. For example, a count of 1 gives true.
            isExists = !(cursor == null || cursor.getCount() <= 0);

            if(cursor != null)
                cursor.close();
            cursor = null;
            return isExists;
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if(cursor != null)
                cursor.close();

            cursor = null;
        }
    }

    /**
     * Opens a writable connection for a single insert and closes it whether the insert succeeds or
     * fails.
     */
    public void addCompany(final long userID, final EMobileCompanyFull company)
    {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            addCompany(database, userID, company);
            database.close();
            database = null;
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if(database != null)
                database.close();

            database = null;
        }
    }

    /**
     * Writes every entity field plus the owning UserID as one new row. The database stays open for
     * the caller. Boolean fields are bound as 1 or 0, which the readers above turn back into
     * booleans by testing for 1.
     */
    public void addCompany(SQLiteDatabase database, final long userID, final EMobileCompanyFull company)
    {
        ContentValues values = null;
        try {
            values = new ContentValues();
            values.put("SID", company.SID);
            values.put("Code", company.Code);
            values.put("Name", company.Name);
            values.put("Print", company.Print);
            values.put("Version", company.Version);
            values.put("GSTIN", company.GSTIN);
            values.put("Email", company.Email);
            values.put("Mobile", company.Mobile);
            values.put("Address", company.Address);
            values.put("CountryCode", company.CountryCode);
            values.put("CountryName", company.CountryName);
            values.put("StateCode", company.StateCode);
            values.put("StateName", company.StateName);
            values.put("AmountDecimals", company.AmountDecimals);
            values.put("PackagingUnit", company.PackagingUnit);
            values.put("PostDatedCheque", company.PostDatedCheque);
            values.put("BillAdjustment", company.BillAdjustment);
            values.put("EnforceBillAdjustment", company.EnforceBillAdjustment);
            values.put("QuantityDecimals", company.QuantityDecimals);
            values.put("TaxApplicable", company.TaxApplicable);
            values.put("MultiGodown", company.MultiGodown);
            values.put("ItemSalePrice", company.ItemSalePrice);
            values.put("CostCentre", company.CostCentre);
            values.put("EnforceCostCentre", company.EnforceCostCentre);
            values.put("Currency", company.Currency);
            values.put("SubCurrency", company.SubCurrency);
            values.put("BeginningYearString", company.BeginningYearString);
            // UserID comes from the parameter, not from the entity, so the same company object can
            // be stored under different users.
            values.put("UserID", userID);

            // The null column hack is never needed because the values are never empty. If the
            // insert fails, for example on a constraint the table defines, insertOrThrow throws
            // and the catch rethrows the error as SQLiteException.
            database.insertOrThrow("Company", null, values);

            values.clear();
            values = null;
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if(values != null)
                values.clear();

            values = null;
        }
    }

    /**
     * Opens a writable connection for a single update and closes it afterwards, including when the
     * update fails.
     */
    public void editCompany(final long userID, final EMobileCompanyFull company)
    {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            editCompany(database, userID, company);
            database.close();
            database = null;
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if(database != null)
                database.close();

            database = null;
        }
    }

    /**
     * Overwrites every column except SID and UserID, which serve only as the match key, so neither
     * can be changed through this path. The database is left open for the caller.
     */
    public void editCompany(SQLiteDatabase database, final long userID, final EMobileCompanyFull company)
    {
        ContentValues values = null;
        try {
            values = new ContentValues();
            values.put("Code", company.Code);
            values.put("Name", company.Name);
            values.put("Print", company.Print);
            values.put("Version", company.Version);
            values.put("GSTIN", company.GSTIN);
            values.put("Email", company.Email);
            values.put("Mobile", company.Mobile);
            values.put("Address", company.Address);
            values.put("CountryCode", company.CountryCode);
            values.put("CountryName", company.CountryName);
            values.put("StateCode", company.StateCode);
            values.put("StateName", company.StateName);
            values.put("AmountDecimals", company.AmountDecimals);
            values.put("PackagingUnit", company.PackagingUnit);
            values.put("PostDatedCheque", company.PostDatedCheque);
            values.put("BillAdjustment", company.BillAdjustment);
            values.put("EnforceBillAdjustment", company.EnforceBillAdjustment);
            values.put("QuantityDecimals", company.QuantityDecimals);
            values.put("TaxApplicable", company.TaxApplicable);
            values.put("MultiGodown", company.MultiGodown);
            values.put("ItemSalePrice", company.ItemSalePrice);
            values.put("CostCentre", company.CostCentre);
            values.put("EnforceCostCentre", company.EnforceCostCentre);
            values.put("Currency", company.Currency);
            values.put("SubCurrency", company.SubCurrency);
            values.put("BeginningYearString", company.BeginningYearString);

            // String.format with no arguments returns the text unchanged. The brackets quote the
            // column names for SQLite. The two question marks are bound in order to userID and
            // company.SID as strings. If no row matches, nothing is changed, and the affected-row
            // count is not checked.
            database.update("Company", values, String.format("[UserID] = ? AND [SID] = ?"), new String[]{String.valueOf(userID), String.valueOf(company.SID)});

            values.clear();
            values = null;
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if(values != null)
                values.clear();

            values = null;
        }
    }

    /**
     * Performs an insert-or-update on one writable connection: the existence check decides between
     * editCompany and addCompany. No transaction is opened, so the check and the write are
     * separate statements.
     */
    public void saveCompany(final long userID, final EMobileCompanyFull company)
    {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            // The check and the write share this connection because the overloads that take a
            // database do not close it.
            if(isCompanyExists(database, userID, company.SID))
                editCompany(database, userID, company);
            else
                addCompany(database, userID, company);

            database.close();
            database = null;
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if(database != null)
                database.close();

            database = null;
        }
    }

    /**
     * Saves each company in list order on one shared connection. Without a transaction, an
     * exception stops the loop but keeps the rows already written. An empty list opens and closes
     * the database without writing, and a null list fails at size() and is rethrown as
     * SQLiteException.
     */
    public void saveCompany(final long userID, final List<EMobileCompanyFull> companies)
    {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            for(int i = 0; i < companies.size(); i++)
            {
                EMobileCompanyFull company = companies.get(i);
                // Each item is checked separately, so a new company and an existing one in the
                // same list get an insert and an update respectively.
                if(isCompanyExists(database, userID, company.SID))
                    editCompany(database, userID, company);
                else
                    addCompany(database, userID, company);
            }

            database.close();
            database = null;
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if(database != null)
                database.close();

            database = null;
        }
    }

    /**
     * Returns an empty string when the user has no matching row. When rows exist, only the first
     * row's Version is read, and it can be null if that column is NULL.
     */
    public String getCompanyVersion(final long userID)
    {
        String version = "";
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = getWritableDatabase();
            cursor = database.rawQuery(String.format(Locale.US, QueryHelper.getCompanyVersion(), userID), null);
            if(cursor != null && cursor.getCount() > 0) {
                // The count check above guarantees a first row, so moveToFirst succeeds before the
                // column read.
                cursor.moveToFirst();
                version = cursor.getString(cursor.getColumnIndexOrThrow("Version"));
            }
            // Returning inside try still runs the finally block, which is the only place this
            // method closes the cursor and the database.
            return version;
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if(cursor != null)
                cursor.close();
            if(database != null)
                database.close();

            database = null;
        }
    }
}
