/*
 * Loads and replaces per-user voucher configuration rows and master configuration rows, and looks
 * up a master code by alias. The lookups format a QueryHelper query with the ids and map the first
 * result row onto an entity. save and insertMasterSupport each delete the user's existing rows and
 * then insert the supplied list through one compiled statement, all inside a single transaction. A
 * failure part way therefore leaves the previous rows in place. convertToSQLiteDateTimeFast
 * rewrites each master entry's DateString from one date format to another, so it has to run before
 * insertMasterSupport for the stored dates to be in the SQLite form.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import entities.EMobileMasterConfigurations;
import entities.EMobileVoucherConfiguration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MobileVoucherConfiguration extends Base
{

    public MobileVoucherConfiguration(Context context)
    {
        super(context);
    }

    //region . Methods .

    public long getItemByAlias(long userId, long companyId, String alias)
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getReadableDatabase();
            // 6 is the master configuration subtype used for item aliases
            String quotedAlias = (alias == null) ? null : alias.replace("'", "''");
            // Doubling single quotes stops an alias such as it's from ending the SQL string
            // literal early: the alias becomes it''s before it is formatted into the query.
            String sql = String.format(Locale.US, QueryHelper.getItemByAlias(), userId,companyId,6,quotedAlias);
            cursor = db.rawQuery(sql,null);

            if(cursor != null)
            {
                if(cursor.getCount() > 0)
                {
                    cursor.moveToFirst();

                    // Only the first matching row's MasterCode is returned, even when several rows
                    // share the alias.
                    return cursor.getLong(cursor.getColumnIndexOrThrow("MasterCode"));
                }
            }

        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if(cursor != null) cursor.close();
            if(db != null) db.close();
        }

        // Reached when no row matches, so a stored MasterCode of 0 and a missing alias look the
        // same to the caller.
        return 0;
    }

    public EMobileVoucherConfiguration get(long userId, long companyId, long seriesCode, byte recordType)
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getReadableDatabase();
            String sql = String.format(Locale.US, QueryHelper.getVoucherConfiguration(), userId, companyId, seriesCode, recordType);
            cursor = db.rawQuery(sql,null);

            if(cursor != null)
            {
                if(cursor.getCount() > 0)
                {
                    // A fresh cursor sits before the first row, so moveToNext lands on the first
                    // row just as moveToFirst would. Any further rows are ignored.
                    cursor.moveToNext();

                    EMobileVoucherConfiguration config = new EMobileVoucherConfiguration();
                    config.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    config.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));

                    // A flag is true only when its column holds exactly 1; a stored 2 or -1 reads
                    // as false.
                    config.B3 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B3")) == 1);
                    config.B4 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B4")) == 1);
                    config.B7 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B7")) == 1);
                    config.B8 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B8")) == 1);
                    config.B9 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B9")) == 1);
                    config.B10 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B10")) == 1);
                    config.B11 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B11")) == 1);
                    config.B12 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B12")) == 1);
                    config.B13 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B13")) == 1);
                    config.B40 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B40")) == 1);
                    config.B41 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B41")) == 1);
                    config.B61 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B61")) == 1);
                    config.B63 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B63")) == 1);
                    config.B68 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B68")) == 1);
                    config.B102 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B102")) == 1);
                    config.B103 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B103")) == 1);
                    config.B104 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B104")) == 1);
                    config.B105 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B105")) == 1);
                    config.B106 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B106")) == 1);
                    config.B107 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B107")) == 1);
                    config.B108 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B108")) == 1);
                    config.B109 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B109")) == 1);
                    config.B110 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B110")) == 1);
                    config.B111 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B111")) == 1);
                    config.B112 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B112")) == 1);
                    config.B113 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B113")) == 1);
                    config.B115 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B115")) == 1);
                    config.B131 = ( cursor.getInt(cursor.getColumnIndexOrThrow("B131")) == 1);

                    config.D2 = cursor.getDouble(cursor.getColumnIndexOrThrow("D2"));

                    config.I1 = cursor.getInt(cursor.getColumnIndexOrThrow("I1"));
                    config.I2 = cursor.getInt(cursor.getColumnIndexOrThrow("I2"));
                    config.I3 = cursor.getInt(cursor.getColumnIndexOrThrow("I3"));
                    config.I4 = cursor.getInt(cursor.getColumnIndexOrThrow("I4"));
                    config.I5 = cursor.getInt(cursor.getColumnIndexOrThrow("I5"));
                    config.I6 = cursor.getInt(cursor.getColumnIndexOrThrow("I6"));
                    config.I8 = cursor.getInt(cursor.getColumnIndexOrThrow("I8"));
                    config.I11 = cursor.getInt(cursor.getColumnIndexOrThrow("I11"));
                    config.I16 = cursor.getInt(cursor.getColumnIndexOrThrow("I16"));
                    config.I17 = cursor.getInt(cursor.getColumnIndexOrThrow("I17"));
                    config.I19 = cursor.getInt(cursor.getColumnIndexOrThrow("I19"));
                    config.I20 = cursor.getInt(cursor.getColumnIndexOrThrow("I20"));
                    config.I21 = cursor.getInt(cursor.getColumnIndexOrThrow("I21"));
                    config.I22 = cursor.getInt(cursor.getColumnIndexOrThrow("I22"));
                    config.I23 = cursor.getInt(cursor.getColumnIndexOrThrow("I23"));
                    config.I35 = cursor.getInt(cursor.getColumnIndexOrThrow("I35"));

                    config.L2 = cursor.getLong(cursor.getColumnIndexOrThrow("L2"));
                    config.L3 = cursor.getLong(cursor.getColumnIndexOrThrow("L3"));
                    config.L4 = cursor.getLong(cursor.getColumnIndexOrThrow("L4"));
                    config.L11 = cursor.getLong(cursor.getColumnIndexOrThrow("L11"));
                    config.L12 = cursor.getLong(cursor.getColumnIndexOrThrow("L12"));
                    config.L13 = cursor.getLong(cursor.getColumnIndexOrThrow("L13"));
                    config.L14 = cursor.getLong(cursor.getColumnIndexOrThrow("L14"));
                    config.L15 = cursor.getLong(cursor.getColumnIndexOrThrow("L15"));
                    config.L16 = cursor.getLong(cursor.getColumnIndexOrThrow("L16"));
                    config.L17 = cursor.getLong(cursor.getColumnIndexOrThrow("L17"));
                    config.L18 = cursor.getLong(cursor.getColumnIndexOrThrow("L18"));

                    // If any of these column names is absent from the result,
                    // getColumnIndexOrThrow throws IllegalArgumentException, and the catch below
                    // turns it into SQLiteException.
                    config.M1 = cursor.getString(cursor.getColumnIndexOrThrow("M1"));

                    return config;
                }
            }
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if(cursor != null) cursor.close();
            if(db != null) db.close();
        }
        // null means no row matched the user, company, series and record type.
        return null;
    }

    /**
     * Replaces all configuration rows for userId with the list in one transaction. If any row
     * fails, the transaction is never marked successful, endTransaction rolls back and the old rows
     * stay.
     * An empty list leaves userId with no rows; a null list fails and rolls back the same way.
     */
    public void save(long userId, List<EMobileVoucherConfiguration> list)
    {
        SQLiteDatabase db = null;
        SQLiteStatement statement = null;

        try
        {
            // Both SQL strings are built once, before the loop; only the per-row values are bound
            // afterwards.
            String sqlDelete = String.format(Locale.US, QueryHelper.deleteVoucherConfiguration(), userId);
            String sqlInsert = String.format(Locale.US, QueryHelper.insertVoucherConfiguration(), userId);

            db = getReadableDatabase();
            // The transaction is begun non-exclusively, so it does not take the exclusive lock
            // that would block other connections from reading while the rows are replaced.
            db.beginTransactionNonExclusive();

            // The delete runs inside the same transaction as the inserts, so old and new rows for
            // the same userId never coexist once it commits.
            db.execSQL(sqlDelete);

            // Compiling the insert once and rebinding it for each entry avoids reparsing the SQL
            // for every row.
            statement = db.compileStatement(sqlInsert);

            for(int i = 0, lenght = list.size(); i < lenght; i++)
            {
                EMobileVoucherConfiguration config = list.get(i);

                // col starts at 0 and is pre-incremented before each bind, giving 1-based
                // parameter indexes 1 to 61 in this fixed order: 4 keys, 28 flags, 1 double, 16
                // ints, 11 longs and 1 text value. Adding or moving a field means changing the
                // insert SQL's column order to match.
                int col = 0;

                statement.bindLong(++col, userId);
                statement.bindLong(++col, config.CompanyID);
                statement.bindLong(++col, config.SeriesCode);
                statement.bindLong(++col, (long) config.Rectype);

                // Flags are stored as 1 or 0, which the == 1 test in get reads back.
                statement.bindLong(++col, (config.B3 ? 1 : 0));
                statement.bindLong(++col, (config.B4 ? 1 : 0));
                statement.bindLong(++col, (config.B7 ? 1 : 0));
                statement.bindLong(++col, (config.B8 ? 1 : 0));
                statement.bindLong(++col, (config.B9 ? 1 : 0));
                statement.bindLong(++col, (config.B10 ? 1 : 0));
                statement.bindLong(++col, (config.B11 ? 1 : 0));
                statement.bindLong(++col, (config.B12 ? 1 : 0));
                statement.bindLong(++col, (config.B13 ? 1 : 0));
                statement.bindLong(++col, (config.B40 ? 1 : 0));
                statement.bindLong(++col, (config.B41 ? 1 : 0));
                statement.bindLong(++col, (config.B61 ? 1 : 0));
                statement.bindLong(++col, (config.B63 ? 1 : 0));
                statement.bindLong(++col, (config.B68 ? 1 : 0));
                statement.bindLong(++col, (config.B102 ? 1 : 0));
                statement.bindLong(++col, (config.B103 ? 1 : 0));
                statement.bindLong(++col, (config.B104 ? 1 : 0));
                statement.bindLong(++col, (config.B105 ? 1 : 0));
                statement.bindLong(++col, (config.B106 ? 1 : 0));
                statement.bindLong(++col, (config.B107 ? 1 : 0));
                statement.bindLong(++col, (config.B108 ? 1 : 0));
                statement.bindLong(++col, (config.B109 ? 1 : 0));
                statement.bindLong(++col, (config.B110 ? 1 : 0));
                statement.bindLong(++col, (config.B111 ? 1 : 0));
                statement.bindLong(++col, (config.B112 ? 1 : 0));
                statement.bindLong(++col, (config.B113 ? 1 : 0));
                statement.bindLong(++col, (config.B115 ? 1 : 0));
                statement.bindLong(++col, (config.B131 ? 1 : 0));

                statement.bindDouble(++col, config.D2);

                statement.bindLong(++col, (long) config.I1);
                statement.bindLong(++col, (long) config.I2);
                statement.bindLong(++col, (long) config.I3);
                statement.bindLong(++col, (long) config.I4);
                statement.bindLong(++col, (long) config.I5);
                statement.bindLong(++col, (long) config.I6);
                statement.bindLong(++col, (long) config.I8);
                statement.bindLong(++col, (long) config.I11);
                statement.bindLong(++col, (long) config.I16);
                statement.bindLong(++col, (long) config.I17);
                statement.bindLong(++col, (long) config.I19);
                statement.bindLong(++col, (long) config.I20);
                statement.bindLong(++col, (long) config.I21);
                statement.bindLong(++col, (long) config.I22);
                statement.bindLong(++col, (long) config.I23);
                statement.bindLong(++col, (long) config.I35);

                statement.bindLong(++col, config.L2);
                statement.bindLong(++col, config.L3);
                statement.bindLong(++col, config.L4);
                statement.bindLong(++col, config.L11);
                statement.bindLong(++col, config.L12);
                statement.bindLong(++col, config.L13);
                statement.bindLong(++col, config.L14);
                statement.bindLong(++col, config.L15);
                statement.bindLong(++col, config.L16);
                statement.bindLong(++col, config.L17);
                statement.bindLong(++col, config.L18);

                // bindString rejects a null M1 with IllegalArgumentException. That aborts the loop
                // before setTransactionSuccessful, so the whole list is rolled back.
                statement.bindString(++col, config.M1);

                statement.execute();
                // Clearing resets every parameter, so no value from this entry can carry into the
                // next one.
                statement.clearBindings();
            }

            // Reached only after every entry is inserted. endTransaction in finally commits only
            // when this flag has been set, and otherwise rolls back.
            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            // The statement is closed first and the database last. endTransaction runs on both the
            // success and failure paths, so the transaction is not left open on this handle.
            if(statement != null) statement.close();
            if(db != null)
            {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Same delete-then-insert pattern as save, for the master support rows of userId, in one
     * transaction.
     */
    private void insertMasterSupport(long userId, List<EMobileMasterConfigurations> list)
    {
        SQLiteDatabase db = null;
        SQLiteStatement statement = null;

        try
        {
            // Unlike save, only the delete SQL takes userId in the format. The insert SQL is
            // formatted with no arguments, and userId reaches it as bound parameter 1.
            String sqlDelete = String.format(Locale.US, QueryHelper.deleteMasterSupport(), userId);
            String sqlInsert = String.format(Locale.US, QueryHelper.insertMasterSupport());

            db = getReadableDatabase();
            db.beginTransactionNonExclusive();

            db.execSQL(sqlDelete);

            statement = db.compileStatement(sqlInsert);

            // Each entry binds 20 parameters in order: 7 key and text values, 4 CM values, 6
            // doubles and 3 trailing longs. The insert SQL must list its columns in the same
            // order.
            for(int i = 0, lenght = list.size(); i < lenght; i++)
            {
                EMobileMasterConfigurations config = list.get(i);

                int col = 0;

                statement.bindLong(++col, userId);
                statement.bindLong(++col, config.CompanyID);
                statement.bindLong(++col, config.MasterCode);
                statement.bindLong(++col, (long) config.Type);
                statement.bindLong(++col, (long) config.SubType);
                // DateString is stored exactly as held. convertToSQLiteDateTimeFast is the step
                // that puts it into the SQLite format beforehand.
                statement.bindString(++col, config.DateString);
                statement.bindString(++col, config.C1);

                statement.bindLong(++col, config.CM1);
                statement.bindLong(++col, config.CM2);
                statement.bindLong(++col, config.CM3);
                statement.bindLong(++col, config.CM4);

                statement.bindDouble(++col, config.D1);
                statement.bindDouble(++col, config.D2);
                statement.bindDouble(++col, config.D3);
                statement.bindDouble(++col, config.D4);
                statement.bindDouble(++col, config.D5);
                statement.bindDouble(++col, config.D8);

                statement.bindLong(++col, config.I1);
                statement.bindLong(++col, config.I1);
                statement.bindLong(++col, config.I1);

                statement.execute();
                statement.clearBindings();
            }

            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }
        finally
        {
            if(statement != null) statement.close();
            if(db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Rewrites each entry's DateString in place: it parses the string with the format from
     * createCustomDateTimeFormat and reformats it with the one from createSQLiteDateTimeFormat. A
     * ParseException stops the loop and propagates. The entries before the bad one are left
     * converted and the rest are left untouched.
     */
    private void convertToSQLiteDateTimeFast(List<EMobileMasterConfigurations> list) throws ParseException
    {
        // Both formatters are created on every call, so no formatter instance is shared between
        // calls.
        SimpleDateFormat mobileDateTimeFormat = createCustomDateTimeFormat();
        SimpleDateFormat sqliteDateTimeFormat = createSQLiteDateTimeFormat();

        for(int i = 0, lenght = list.size(); i < lenght; i++)
        {
            EMobileMasterConfigurations config = list.get(i);
            Date dt = mobileDateTimeFormat.parse(config.DateString);
            String sqliteDateTime = sqliteDateTimeFormat.format(dt);

            // The entity in the list is updated directly, so the caller's list holds the converted
            // strings once the call returns.
            config.DateString = sqliteDateTime;
        }
    }

    //endregion Methods .
}
