/*
 * Stores and reads app settings and call records in a local SQLite database through handles
 * obtained from Base. System settings live in SystemConfiguration, and user settings in
 * UserConfiguration fall back to the system value when the user has no row of their own. Call
 * allocations are written in two passes, first CallInfo and then CallDetail, and call reports go
 * to CallReport; each write checks whether a row exists and then updates it or inserts one,
 * matching on a call number, a code and the user ID. Most methods open a handle, do one job and
 * close it in finally. Several private helpers close the handle they are passed, so callers fetch
 * a fresh one for the next step. Failures are rethrown as SQLiteException carrying only the
 * original message, so the original exception type and stack trace are lost.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EKeyValuePairEx;
import entities.EMobileCallAllocations;
import entities.EMobileCallInfo;
import entities.EMobileCallReportVoucher;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import utilities.Cache;

/**
 * Data access for settings, calls and reports, built on Base, which supplies the database handles
 * and the convertTo/convertFrom SQLite date helpers used throughout. The class holds no handle
 * between calls; the only instance state is the cache used to stamp report rows with a username.
 */
public class Configuration extends Base {

    /**
     * Read by editReport and addReport to fill the Username column, so report rows carry whatever
     * name the cache holds at the moment of the write, not a value passed in by the caller.
     */
    Cache cache = new Cache();

    public Configuration(Context context) {
        super(context);
    }

    /**
     * Opens a writable handle and closes it at once, so any work that happens on open runs now
     * instead of on the first real query. The method returns nothing; a failure to open comes back
     * as SQLiteException.
     */
    public void prepareDatabase() {

        SQLiteDatabase db = null;

        try {

            db = this.getWritableDatabase();

        } catch (Exception ex) {

            // Only the message is carried over, so callers catching SQLiteException see neither
            // the original exception type nor its cause.
            throw new SQLiteException(ex.getMessage());
        } finally {

            // db stays null when getWritableDatabase itself throws, and this check keeps close
            // from being called on nothing.
            if (db != null)
                db.close();
        }

    }

    /**
     * Deletes old rows from six tables using a single cutoff: the date is converted with
     * convertToSQLiteDateTime and formatted into each delete template from QueryHelper. The six
     * deletes share one transaction, so either all of them take effect or none do.
     */
    public void purgeDatabase(String date) {

        SQLiteDatabase db = null;

        try {

            db = this.getWritableDatabase();
            // Starts a transaction that is committed only when setTransactionSuccessful is
            // reached; a failure in any of the statements below leaves the tables as they were.
            db.beginTransactionNonExclusive();
            // The same converted cutoff goes into every template. Locale.US fixes how
            // String.format renders numbers, so the text does not change with the device language.
            db.execSQL(String.format(Locale.US, QueryHelper.deleteMasters(),convertToSQLiteDateTime(date)));

            db.execSQL(String.format(Locale.US, QueryHelper.deleteParameters(),convertToSQLiteDateTime(date)));

            db.execSQL(String.format(Locale.US, QueryHelper.deleteItems(),convertToSQLiteDateTime(date)));

            db.execSQL(String.format(Locale.US, QueryHelper.deleteAmounts(),convertToSQLiteDateTime(date)));

            db.execSQL(String.format(Locale.US, QueryHelper.deleteVouchers(),convertToSQLiteDateTime(date)));

            db.execSQL(String.format(Locale.US, QueryHelper.deleteReports(),convertToSQLiteDateTime(date)));

            // Reached only when all six statements succeeded. If any execSQL throws, control jumps
            // to catch and then finally, and endTransaction without this mark rolls the whole
            // purge back.
            db.setTransactionSuccessful();

        } catch (Exception ex) {

            throw new SQLiteException(ex.getMessage());
        } finally {

            if (db != null) {
                // endTransaction must come before close; it either commits or rolls back depending
                // on whether the success mark was set.
                db.endTransaction();
                db.close();
            }
        }

    }

    /**
     * Looks up one SystemConfiguration row by key and returns its value together with its Desc
     * column as Tag. When no row matches, all three fields of the returned pair stay empty, Key
     * included, so callers can tell a miss from a hit by checking Key as well as Value.
     */
    public EKeyValuePairEx getSystemConfigurationEx(String key) {

        // The default that is returned on a miss. It is never null, so callers need no null check.
        EKeyValuePairEx keyValuePair = new EKeyValuePairEx("", "","");
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {

            db = this.getReadableDatabase();

            // The key is placed into the query text by String.format rather than passed as a
            // selection argument.
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getSystemConfiguration(), key), null);

            // Only the first row is read. If the query template matches more than one row for the
            // key, the rest are ignored.
            if (cursor != null && cursor.getCount() > 0) {

                cursor.moveToFirst();

                keyValuePair.Key = key;
                keyValuePair.Value = cursor.getString(cursor.getColumnIndexOrThrow("Value"));
                // Tag takes its text from the Desc column, not from a column named Tag.
                keyValuePair.Tag = cursor.getString(cursor.getColumnIndexOrThrow("Desc"));

            }

        } catch (Exception e) {

            throw new SQLiteException(e.getMessage());
        }finally {

            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }

        }

        return keyValuePair;
    }

    /**
     * Returns the Value column of the first SystemConfiguration row matching key, or the empty
     * string when no row matches. getUserConfiguration and the AsDate and AsDateTime readers all
     * reach the table through this method.
     */
    public String getSystemConfiguration(String key) {

        // Stays empty on a miss, so an absent setting and a stored empty value look the same to
        // the caller.
        String value = "";
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {

            db = this.getReadableDatabase();

            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getSystemConfiguration(), key), null);

            if (cursor != null && cursor.getCount() > 0) {

                cursor.moveToFirst();
                value = cursor.getString(cursor.getColumnIndexOrThrow("Value"));

            }

        } catch (Exception e) {

            throw new SQLiteException(e.getMessage());
        }finally {

            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }

        }

        return value;
    }

    /**
     * Overwrites Value in the SystemConfiguration row whose Key equals key. This only changes an
     * existing row: when no row has that key, update affects zero rows and nothing is stored,
     * because no insert follows.
     */
    public void saveSystemConfiguration(String key, String value) {

        SQLiteDatabase db = null;
        ContentValues contentValues = null;

        try {

            db = this.getWritableDatabase();

            contentValues = new ContentValues();
            contentValues.put("Value", value);

            // The brackets around Key quote the column name for SQLite, and the key itself is
            // bound through the ? placeholder. The count of changed rows that update returns is
            // not used.
            db.update("SystemConfiguration", contentValues, String.format("[Key] = ?"), new String[]{key});

        } catch (Exception ex) {

            throw new SQLiteException(ex.getMessage());
        }finally {

            if (contentValues != null) {
                // Clears the values after the write; the object is local and not reused.
                contentValues.clear();
            }
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Reads the stored text and turns it back into the app's date form with Base's
     * convertFromSQLiteDate. A missing key reaches the converter as the empty string, and a
     * ParseException from the converter goes to the caller unwrapped.
     */
    public String getSystemConfigurationAsDate(String key) throws ParseException {
        String value = getSystemConfiguration(key);
        return convertFromSQLiteDate(value);
    }

    /**
     * Same as the date reader above, but it converts with convertFromSQLiteDateTime, so the two
     * must be paired with the matching save method.
     */
    public String getSystemConfigurationAsDateTime(String key) throws ParseException {
        String value = getSystemConfiguration(key);
        return convertFromSQLiteDateTime((value));
    }

    /**
     * Converts the app's date text into the stored form before saving, so the value must parse or
     * a ParseException stops the write. Like saveSystemConfiguration, it changes only an existing
     * key.
     */
    public void saveSystemConfigurationAsDate(String key, String value) throws ParseException {
        value = convertToSQLiteDate(value);
        saveSystemConfiguration(key, value);
    }

    /**
     * Stores a date-time through convertToSQLiteDateTime. Read it back with
     * getSystemConfigurationAsDateTime, not the date-only reader.
     */
    public void saveSystemConfigurationAsDateTime(String key, String value) throws ParseException {
        value = convertToSQLiteDateTime(value);
        saveSystemConfiguration(key, value);
    }

    /**
     * Returns the user's own value for key. When the user has no row, it falls back to the
     * system-wide value. For example, with user 7 and key X: if UserConfiguration has no row for
     * (7, X), the result is whatever getSystemConfiguration(X) returns, and that is the empty
     * string when neither table has X.
     */
    public String getUserConfiguration(long userID, String key) {

        String value = "";
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {

            db = this.getReadableDatabase();

            // The user ID and key are both formatted into the query text; Locale.US keeps the
            // digits of the ID in plain ASCII.
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getUserConfiguration(), userID, key), null);

            if (cursor != null && cursor.getCount() > 0) {

                cursor.moveToFirst();
                value = cursor.getString(cursor.getColumnIndexOrThrow("Value"));
            } else {
                // The fallback opens its own handle through getSystemConfiguration while this
                // method's cursor and handle are still open.
                value = getSystemConfiguration(key);
            }

        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }finally {

            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }

        }

        return value;
    }

    /**
     * Checks whether a configuration entry exists for the user.
     *
     * @param userID
     * @param Key
     * @return true if the entry exists
     */
    public Boolean isUserConfigurationExists(long userID, String Key) {

        Boolean isExists = false;
        SQLiteDatabase db = null;

        try {
            db = this.getReadableDatabase();
            isExists = isUserConfigurationExists(db, userID, Key);
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }finally {

            if (db != null) {
                db.close();
            }

        }

        return isExists;
    }

    /**
     * Overload for callers that already hold a handle. It closes its cursor but leaves db open;
     * the caller owns the handle and closes it. A true result means at least one row matched.
     */
    public Boolean isUserConfigurationExists(SQLiteDatabase db, long userID, String Key) {

        Boolean isExists = false;
        Cursor cursor = null;

        try {

            // The ID and key are formatted into QueryHelper's template, not bound as arguments.
            String query = String.format(Locale.US, QueryHelper.isUserConfigurationExists(), userID, Key);
            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.getCount() > 0) {
                isExists = true;
            }

        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }finally {

            if (cursor != null) {
                cursor.close();
            }

        }

        return isExists;
    }

    /**
     * Inserts one new UserConfiguration row on a handle that this method opens and closes itself.
     * It does not check for an existing row first; saveUserConfiguration does that check.
     */
    public void addUserConfiguration(long userID, String key, String value) {

        SQLiteDatabase db = null;

        try {

            db = this.getWritableDatabase();
            addUserConfiguration(db, userID, key, value);

        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }finally {

            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Inserts (UserID, Key, Value) on the caller's handle and leaves the handle open, so it can
     * run between other steps on the same connection.
     */
    public void addUserConfiguration(SQLiteDatabase db, long userID, String key, String value) {

        ContentValues contentValues = null;

        try {

            contentValues = new ContentValues();
            contentValues.put("UserID", userID);
            contentValues.put("Key", key);
            contentValues.put("Value", value);

            // insertOrThrow raises an exception when the insert fails, for example on a constraint
            // violation. That exception becomes SQLiteException here, so no -1 row ID ever reaches
            // the caller.
            db.insertOrThrow("UserConfiguration", null, contentValues);

        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }finally {

            if (contentValues != null) {
                contentValues.clear();
            }
        }
    }

    /**
     * Updates the value of an existing (user, key) row on a handle it opens and closes. When no
     * such row exists, nothing changes.
     */
    public void editUserConfiguration(long userID, String key, String value) {

        SQLiteDatabase db = null;

        try {

            db = this.getWritableDatabase();
            editUserConfiguration(db, userID, key, value);

        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }finally {

            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Changes only the Value column of rows matching both the user ID and the key, on the caller's
     * handle, and leaves that handle open.
     */
    public void editUserConfiguration(SQLiteDatabase db, long userID, String key, String value) {

        ContentValues contentValues = null;

        try {

            contentValues = new ContentValues();
            contentValues.put("Value", value);

            // The user ID is passed as text because selection arguments are strings; SQLite
            // compares it against the stored UserID using the column's type affinity.
            db.update("UserConfiguration", contentValues,
                    String.format("[UserID] = ? AND [Key] = ?"),
                    new String[]{String.valueOf(userID), key});

        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        }finally {

            if (contentValues != null) {
                contentValues.clear();
            }
        }
    }

    /**
     * Writes a user setting whether or not it already exists. It checks, then updates or inserts,
     * all on one handle, and none of the helpers it calls close that handle. The steps are not
     * wrapped in a transaction.
     */
    public void saveUserConfiguration(long userID, String key, String value) {

        SQLiteDatabase db = null;

        try {

            db = this.getWritableDatabase();

            // The db overload is used here so the check and the write share the open handle; the
            // single-argument overload would close it.
            if (isUserConfigurationExists(db, userID, key)) {
                // Entry already exists, update its value
                editUserConfiguration(db, userID, key, value);
            } else {
                // No entry yet, insert a new one
                addUserConfiguration(db, userID, key, value);
            }
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        }finally {

            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Reads through getUserConfiguration, so the system value is used when the user has none, then
     * converts it with the date-only converter.
     */
    public String getUserConfigurationAsDate(long userID, String key) throws ParseException {
        String value = getUserConfiguration(userID, key);
        return convertFromSQLiteDate(value);
    }

    /**
     * Date-time counterpart of getUserConfigurationAsDate, including the same fallback to the
     * system value.
     */
    public String getUserConfigurationAsDateTime(long userID, String key) throws ParseException {
        String value = getUserConfiguration(userID, key);
        return convertFromSQLiteDateTime(value);
    }

    /**
     * Converts before any database work, so text that fails to parse throws ParseException and
     * nothing is written.
     */
    public void saveUserConfigurationAsDate(long userID, String key, String value) throws ParseException{
        value = convertToSQLiteDate(value);
        saveUserConfiguration(userID, key, value);
    }

    /**
     * Stores the value through convertToSQLiteDateTime and then saveUserConfiguration, which
     * updates or inserts as needed.
     */
    public void saveUserConfigurationAsDateTime(long userID, String key, String value) throws ParseException{
        value = convertToSQLiteDateTime(value);
        saveUserConfiguration(userID, key, value);
    }

    /**
     * Writes every allocation in two passes: the first updates or inserts CallInfo rows, the
     * second updates or inserts CallDetail rows from each item's CallDetail. The passes run one
     * after the other with no enclosing transaction, so rows written before a failure stay in
     * place. An empty list does nothing. A null list fails on iterator(), and that failure comes
     * back as SQLiteException.
     */
    public void saveCallInfo(long userID, List<EMobileCallAllocations> mobileCallAllocations) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            Iterator<EMobileCallAllocations> it = mobileCallAllocations.iterator();

            while (it.hasNext()) {
                EMobileCallAllocations e = it.next();
                // isCallExists and editCallInfo close the handle they receive, so each call is
                // handed a newly fetched one instead of a shared handle.
                if (isCallExists(this.getWritableDatabase(), userID, e)) {
                    editCallInfo(this.getWritableDatabase(), userID, e);
                } else {
                    // db is reassigned before each insert so that the finally block below has a
                    // handle to close.
                    db = this.getWritableDatabase();
                    addCallInfo(db, userID, e);
                }
            }
        } catch (Exception e) {
            if (db != null) {
                db.close();
            }
            throw new SQLiteException(e.getMessage());
        }
        // The second pass starts only after the first has finished for all items. A failure in the
        // first pass closes db and throws, so no CallDetail rows are written.
        try {
            Iterator<EMobileCallAllocations> it = mobileCallAllocations.iterator();

            while (it.hasNext()) {
                EMobileCallAllocations allocations = it.next();
                // The existence check runs against CallDetail and matches on the item's
                // CallDetail.CallNo, not the top-level CallNo.
                if (isCallDetailsExists(this.getWritableDatabase(), userID, allocations)) {
                    editCallDetails(db, userID, allocations);
                } else {
                    db = this.getWritableDatabase();
                    addCallDetails(db, userID, allocations);
                }
            }

        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        }finally {

            if (db != null) {
                db.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Reports whether CallInfo already has a row for this call number, voucher code and user. The
     * call number is trimmed, matching how editCallInfo and addCallInfo store it, so " C1 " finds
     * a row stored as "C1". The handle passed in is closed before returning.
     */
    private boolean isCallExists(SQLiteDatabase db, long userID, EMobileCallAllocations e) {

        Boolean isExists = false;
        Cursor cursor = null;

        try {

            // The values are bound as selection arguments; passing null as the column list selects
            // every column, though only the row count is used.
            cursor = db.query("CallInfo", null,
                    "[CallNo] = ? AND [VoucherCode] = ? AND [UserID] = ?",
                    new String[]{e.CallNo.trim(), String.valueOf(e.VoucherCode), String.valueOf(userID)},
                    null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                isExists = true;
            }

        } catch (Exception ex) {

            throw new SQLiteException(ex.getMessage());
        }finally {

            if (cursor != null) {
                cursor.close();
            }
            // Closing here ends the caller's handle, which is why callers fetch a new one for each
            // later step.
            if (db != null) {
                db.close();
            }
        }

        return isExists;
    }

    /**
     * Rewrites all stored fields of the matching CallInfo row from the allocation, and keeps the
     * row's key columns equal to the values used to find it. The handle passed in is closed when
     * the method ends.
     */
    private void editCallInfo(SQLiteDatabase db, long userID, EMobileCallAllocations e) {

        ContentValues contentValues = null;

        try {

            contentValues = new ContentValues();
            // The stored status columns take the allocation's sub-status values: CallSubStatusName
            // goes to CallStatusName and CallSubStatus goes to CallStatus.
            contentValues.put("CallStatusName", e.CallSubStatusName);
            contentValues.put("CallStatus", e.CallSubStatus);
            // Dates go through convertToSQLiteDateTime, so a DateString that fails to parse aborts
            // the update and is rethrown as SQLiteException.
            contentValues.put("Date", convertToSQLiteDateTime(e.DateString));
            contentValues.put("Time", e.TimeString);
            contentValues.put("ActionDate", convertToSQLiteDateTime(e.ActionDateString));
            contentValues.put("ActionTime ", e.ActionTimeString);
            contentValues.put("CompanyCode", e.CompanyID);
            contentValues.put("CompanyName", e.CompanyName);
            contentValues.put("PartyName", e.ContactOrPartyName);
            contentValues.put("PartyCode", e.ContactOrPartyCode);
            contentValues.put("VoucherCode", e.VoucherCode);
            // Both VoucherNumber and CallNo are trimmed before storage, so they must be non-null
            // or the update fails here.
            contentValues.put("VoucherNo", e.VoucherNumber.trim());
            contentValues.put("CallNo", e.CallNo.trim());
            contentValues.put("TranType", e.Trantype);
            contentValues.put("ExecutiveCode", e.ExecutiveCode);
            contentValues.put("ExecutiveName", e.ExecutiveName);
            contentValues.put("UserID", userID);

            // Same three-part match as isCallExists, with CallNo trimmed in the same way, so a row
            // that the check found is the row this update changes.
            db.update("CallInfo", contentValues,
                    String.format("[CallNo] = ? AND [VoucherCode] = ? AND [UserID] = ?"),
                    new String[]{String.valueOf(e.CallNo.trim()), String.valueOf(e.VoucherCode), String.valueOf(userID)});

        } catch (Exception ex) {

            throw new SQLiteException(ex.getMessage());
        }finally {

            if (contentValues != null) {
                contentValues.clear();
            }
            if (db != null) {
                db.close();
            }

        }
    }

    /**
     * Inserts a new CallInfo row built from the same column set that editCallInfo writes, through
     * a handle it opens for itself and closes in finally. Because insertOrThrow is used, a failed
     * insert turns into SQLiteException instead of a silent -1.
     */
    public void addCallInfo(SQLiteDatabase db, long userID, EMobileCallAllocations e) {

        ContentValues contentValues = null;
        SQLiteDatabase db1 = getReadableDatabase();

        try {
            contentValues = new ContentValues();
            contentValues.put("CallStatusName", e.CallSubStatusName);
            contentValues.put("CallStatus", e.CallSubStatus);
            contentValues.put("Date", convertToSQLiteDateTime(e.DateString));
            contentValues.put("Time", e.TimeString);
            contentValues.put("ActionDate", convertToSQLiteDateTime(e.ActionDateString));
            contentValues.put("ActionTime ", e.ActionTimeString);
            contentValues.put("CompanyCode", e.CompanyID);
            contentValues.put("CompanyName", e.CompanyName);
            contentValues.put("PartyName", e.ContactOrPartyName);
            contentValues.put("PartyCode", e.ContactOrPartyCode);
            contentValues.put("VoucherCode", e.VoucherCode);
            contentValues.put("VoucherNo", e.VoucherNumber.trim());
            contentValues.put("CallNo", e.CallNo.trim());
            contentValues.put("TranType", e.Trantype);
            contentValues.put("ExecutiveCode", e.ExecutiveCode);
            contentValues.put("ExecutiveName", e.ExecutiveName);
            contentValues.put("UserID", userID);

            // The row ID returned by the insert is not kept.
            db1.insertOrThrow("CallInfo", null, contentValues);

        } catch (Exception ex) {

            throw new SQLiteException(ex.getMessage());
        }finally {

            if (contentValues != null) {
                contentValues.clear();
            }

            if (db1 != null) {
                db1.close();
            }

        }
    }

    /**
     * Reports whether CallDetail has a row for the item's detail call number, its voucher code and
     * the user. e.CallDetail must be non-null, since its CallNo is trimmed here. The handle passed
     * in is closed before returning.
     */
    private boolean isCallDetailsExists(SQLiteDatabase db, long userID, EMobileCallAllocations e) {

        Boolean isExists = false;
        Cursor cursor = null;

        try {

            // The key uses CallDetail.CallNo, not the allocation's own CallNo; editCallDetails and
            // addCallDetails use the same value.
            cursor = db.query("CallDetail", null,
                    "[CallNo] = ? AND [VoucherCode] = ? AND [UserID] = ?",
                    new String[]{e.CallDetail.CallNo.trim(), String.valueOf(e.VoucherCode), String.valueOf(userID)},
                    null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                isExists = true;
            }

        } catch (Exception ex) {

            throw new SQLiteException(ex.getMessage());
        }finally {

            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return isExists;
    }

    /**
     * Rewrites the matching CallDetail row from the allocation's nested CallDetail, through a
     * handle it opens for itself and closes in finally.
     */
    private void editCallDetails(SQLiteDatabase db, long userID, EMobileCallAllocations e) {

        ContentValues contentValues = null;
        SQLiteDatabase db1 = getReadableDatabase();

        try {

            contentValues = new ContentValues();
            // The creation, next-action and allocation dates all go through
            // convertToSQLiteDateTime, so any of them that fails to parse aborts the update.
            contentValues.put("CreationDate", convertToSQLiteDateTime(e.CallDetail.CreationDateString));
            contentValues.put("CreationTime", e.CallDetail.CreationTimeString);
            contentValues.put("ReceiptRemark", e.CallDetail.ReceiptRemark);
            contentValues.put("SeriesName", e.CallDetail.SeriesName);
            contentValues.put("ActionRemark", e.CallDetail.ActionRemark);
            contentValues.put("PartyName", e.CallDetail.ContactOrPartyName);
            contentValues.put("PartyCode", e.CallDetail.ContactOrParty);
            // VoucherCode and CallStatusName come from the outer allocation; every other field
            // comes from e.CallDetail.
            contentValues.put("VoucherCode", e.VoucherCode);
            contentValues.put("NextActionCode", e.CallDetail.NextActionCode);
            contentValues.put("NextAction", e.CallDetail.NextActionName);
            contentValues.put("SeriesCode", e.CallDetail.SeriesCode);
            contentValues.put("NextActionDate", convertToSQLiteDateTime(e.CallDetail.NextActionDateString));
            contentValues.put("NextActionTime", e.CallDetail.NextActionTimeString);
            contentValues.put("AllocationDate", convertToSQLiteDateTime(e.CallDetail.AllocationDateString));
            contentValues.put("AllocationTime", e.CallDetail.AllocationTimeString);
            contentValues.put("ExecutiveCode", e.CallDetail.ExecutiveCode);
            contentValues.put("CallStatusName", e.CallSubStatusName);
            contentValues.put("ExecutiveName", e.CallDetail.ExecutiveName);
            contentValues.put("CallNo", e.CallDetail.CallNo.trim());
            contentValues.put("UserID", userID);

            // Matches on the trimmed detail call number, the voucher code and the user, the same
            // key used by isCallDetailsExists.
            db1.update("CallDetail", contentValues, String.format("[CallNo] = ? AND [VoucherCode] = ? AND [UserID] = ?"), new String[]{String.valueOf(e.CallDetail.CallNo.trim()), String.valueOf(e.VoucherCode), String.valueOf(userID)});

        } catch (Exception ex) {

            throw new SQLiteException(ex.getMessage());
        } finally {

            if (contentValues != null) {
                contentValues.clear();
            }
            if (db1 != null) {
                db1.close();
            }
        }
    }

    /**
     * Inserts a CallDetail row with the same columns that editCallDetails writes, so a detail row
     * looks the same whether it was created or updated.
     */
    public void addCallDetails(SQLiteDatabase db, long userID, EMobileCallAllocations e) {

        ContentValues contentValues = null;
        SQLiteDatabase db1 = getReadableDatabase();

        try {
            contentValues = new ContentValues();
            contentValues.put("CreationDate", convertToSQLiteDateTime(e.CallDetail.CreationDateString));
            contentValues.put("CreationTime", e.CallDetail.CreationTimeString);
            contentValues.put("ReceiptRemark", e.CallDetail.ReceiptRemark);
            contentValues.put("SeriesName", e.CallDetail.SeriesName);
            contentValues.put("ActionRemark", e.CallDetail.ActionRemark);
            contentValues.put("PartyName", e.CallDetail.ContactOrPartyName);
            contentValues.put("PartyCode", e.CallDetail.ContactOrParty);
            contentValues.put("VoucherCode", e.VoucherCode);
            contentValues.put("NextActionCode", e.CallDetail.NextActionCode);
            contentValues.put("NextAction", e.CallDetail.NextActionName);
            contentValues.put("SeriesCode", e.CallDetail.SeriesCode);
            contentValues.put("NextActionDate", convertToSQLiteDateTime(e.CallDetail.NextActionDateString));
            contentValues.put("NextActionTime", e.CallDetail.NextActionTimeString);
            contentValues.put("AllocationDate", convertToSQLiteDateTime(e.CallDetail.AllocationDateString));
            contentValues.put("AllocationTime", e.CallDetail.AllocationTimeString);
            contentValues.put("ExecutiveCode", e.CallDetail.ExecutiveCode);
            contentValues.put("CallStatusName", e.CallSubStatusName);
            contentValues.put("ExecutiveName", e.CallDetail.ExecutiveName);
            contentValues.put("CallNo", e.CallDetail.CallNo.trim());
            contentValues.put("UserID", userID);

            // insertOrThrow turns a failed insert into an exception, which is rewrapped below; the
            // new row ID is not kept.
            db1.insertOrThrow("CallDetail", null, contentValues);
        } catch (Exception ex) {

            throw new SQLiteException(ex.getMessage());
        } finally {

            if (contentValues != null) {
                contentValues.clear();
            }
            if (db1 != null) {
                db1.close();
            }

        }
    }

    /**
     * Entry point for listing calls in a date range; it delegates to getData unchanged.
     */
    public List<EMobileCallAllocations> getCallInfo(long userID, String fromDate, String toDate) {
        return getData(userID, fromDate, toDate);
    }

    /**
     * Runs QueryHelper.listCalls for the user between fromDate and toDate and maps each row into a
     * new EMobileCallAllocations. Returns null, not an empty list, when no rows match, so callers
     * must check for null before iterating.
     */
    public List<EMobileCallAllocations> getData(long userID, String fromDate, String toDate) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String query;
        EMobileCallAllocations e = null;
        List<EMobileCallAllocations> list = null;
        try {

            db = this.getReadableDatabase();

            // fromDate and toDate are formatted into the query text as given, so they must already
            // be in the form the stored Date column is compared against.
            query = String.format(Locale.US, QueryHelper.listCalls(), userID, fromDate, toDate);

            cursor = db.rawQuery(query, null);

            // The list is created only when rows exist; with zero rows the method returns null.
            if (cursor != null && cursor.getCount() > 0) {

                list = new ArrayList<>();

                // A fresh cursor sits before the first row, so moveToNext visits every row
                // starting with the first and returns false after the last.
                while (cursor.moveToNext()) {

                    e = new EMobileCallAllocations();

                    // Stored dates come back through convertFromSQLiteDate. ActionDate and
                    // ActionTime receive the action values, while the write path filled
                    // ActionDateString and ActionTimeString.
                    e.DateString = convertFromSQLiteDate(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    e.TimeString = cursor.getString(cursor.getColumnIndexOrThrow("Time"));
                    e.ActionDate = convertFromSQLiteDate(cursor.getString(cursor.getColumnIndexOrThrow("ActionDate")));
                    e.ActionTime = cursor.getString(cursor.getColumnIndexOrThrow("ActionTime"));
                    // Column and field names differ in places: CompanyCode goes to CompanyID,
                    // PartyCode to ContactOrPartyCode, and CallStatus to CallSubStatus, mirroring
                    // how editCallInfo stores them.
                    e.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyCode"));
                    e.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    e.ContactOrPartyName = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));

                    e.ContactOrPartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                    e.VoucherNumber = cursor.getString(cursor.getColumnIndexOrThrow("VoucherNo"));
                    // VoucherCode and TranType are read as int, while the other codes here are
                    // read as long.
                    e.VoucherCode = cursor.getInt(cursor.getColumnIndexOrThrow("VoucherCode"));
                    e.CallNo = cursor.getString(cursor.getColumnIndexOrThrow("CallNo"));
                    e.CallSubStatus = cursor.getLong(cursor.getColumnIndexOrThrow("CallStatus"));
                    e.CallSubStatusName = cursor.getString(cursor.getColumnIndexOrThrow("CallStatusName"));
                    e.ExecutiveCode = cursor.getLong(cursor.getColumnIndexOrThrow("ExecutiveCode"));
                    e.ExecutiveName = cursor.getString(cursor.getColumnIndexOrThrow("ExecutiveName"));
                    e.Trantype = cursor.getInt(cursor.getColumnIndexOrThrow("TranType"));

                    list.add(e);
                }
            }
        } catch (Exception ex) {

            throw new SQLiteException(ex.getMessage());
        } finally {

            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }

        }

        return list;
    }

    /**
     * Builds the detail view for one call from QueryHelper.getReportData, reading only the first
     * row. Returns null when the user has no matching call, so callers must handle null.
     */
    public EMobileCallInfo getReportData(long userID, String callNo) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        EMobileCallInfo eMobileCallInfo = null;
        try {

            db = this.getReadableDatabase();

            // The call number is formatted into the query text as given, so callers should pass it
            // trimmed to match the values stored by the CallDetail writes.
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getReportData(), userID, callNo), null);

            if (cursor != null && cursor.getCount() > 0) {

                cursor.moveToFirst();

                eMobileCallInfo = new EMobileCallInfo();

                // The three dates are converted with the date-only converter; the matching time
                // columns are read as plain text.
                eMobileCallInfo.CreationDateString = convertFromSQLiteDate(cursor.getString(cursor.getColumnIndexOrThrow("CreationDate")));
                eMobileCallInfo.CreationTimeString = cursor.getString(cursor.getColumnIndexOrThrow("CreationTime"));
                eMobileCallInfo.ReceiptRemark = cursor.getString(cursor.getColumnIndexOrThrow("ReceiptRemark"));
                eMobileCallInfo.SeriesName = cursor.getString(cursor.getColumnIndexOrThrow("SeriesName"));
                eMobileCallInfo.ActionRemark = cursor.getString(cursor.getColumnIndexOrThrow("ActionRemark"));
                eMobileCallInfo.ContactOrPartyName = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));

                eMobileCallInfo.ContactOrParty = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                eMobileCallInfo.VoucherCode = cursor.getLong(cursor.getColumnIndexOrThrow("VoucherCode"));
                eMobileCallInfo.NextActionCode = cursor.getLong(cursor.getColumnIndexOrThrow("NextActionCode"));
                eMobileCallInfo.NextActionName = cursor.getString(cursor.getColumnIndexOrThrow("NextAction"));
                eMobileCallInfo.NextActionDateString = convertFromSQLiteDate(cursor.getString(cursor.getColumnIndexOrThrow("NextActionDate")));
                eMobileCallInfo.NextActionTimeString = cursor.getString(cursor.getColumnIndexOrThrow("NextActionTime"));

                eMobileCallInfo.AllocationDateString = convertFromSQLiteDate(cursor.getString(cursor.getColumnIndexOrThrow("AllocationDate")));
                eMobileCallInfo.AllocationTimeString = cursor.getString(cursor.getColumnIndexOrThrow("AllocationTime"));
                eMobileCallInfo.ExecutiveCode = cursor.getLong(cursor.getColumnIndexOrThrow("ExecutiveCode"));
                eMobileCallInfo.ExecutiveName = cursor.getString(cursor.getColumnIndexOrThrow("ExecutiveName"));
                eMobileCallInfo.CallNo = cursor.getString(cursor.getColumnIndexOrThrow("CallNo"));
                eMobileCallInfo.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
            }
        } catch (Exception ex) {

            throw new SQLiteException(ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }

        }

        return eMobileCallInfo;
    }

    /**
     * Saves one call report, updating the row that matches its CallNo, Code and the user when one
     * exists, and inserting otherwise. The check and the write use separate handles, with no
     * transaction between them.
     */
    public void saveReport(long userID, EMobileCallReportVoucher mobileCallReportVoucher) {

        SQLiteDatabase db = null;

        try {

            // isCallReportExists closes the handle it is given, so the report is written through
            // a fresh one.
            boolean exists = isCallReportExists(this.getWritableDatabase(), userID, mobileCallReportVoucher);
            db = this.getWritableDatabase();
            if (exists) {
                // Report already exists, update it
                editReport(db, userID, mobileCallReportVoucher.CallNo, mobileCallReportVoucher.Code, mobileCallReportVoucher);
            } else {
                // No report yet, insert a new one
                addReport(db, userID, mobileCallReportVoucher);
            }
        } catch (Exception ex) {

            throw new SQLiteException(ex.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }

        }

    }

    /**
     * Rewrites every column of the CallReport row that matches callNo, voucherCode and userID,
     * including Username from the cache. It closes the handle it is given.
     */
    private void editReport(SQLiteDatabase db, long userID, String callNo, long voucherCode, EMobileCallReportVoucher e) {

        ContentValues contentValues = null;
        try {
            contentValues = new ContentValues();
            contentValues.put("ClosureRemark", e.ClosureRemarks);
            contentValues.put("ActionTakenRemark", e.ActionTakenRemarks);
            contentValues.put("DateTime", convertToSQLiteDateTime(e.ActionDateString));
            contentValues.put("CurrentDateTime", convertToSQLiteDateTime(e.CurrentDateString));
            contentValues.put("Code", e.Code);
            contentValues.put("ReportCallNo", e.CallNo);
            contentValues.put("Location", e.Location);
            contentValues.put("Type", e.Type);
            // Both status values are stored as text through String.valueOf, so a numeric status 3
            // is stored as "3".
            contentValues.put("CallSubStatusName", String.valueOf(e.CallSubStatus));
            contentValues.put("CallStatusName", String.valueOf(e.CallStatus));
            contentValues.put("Status", e.Status);
            contentValues.put("NextAction", e.CallNextAction);
            contentValues.put("Latitude", e.Latitude);
            contentValues.put("Longitude", e.Longitude);
            contentValues.put("UserID", userID);
            contentValues.put("TranType", e.Trantype);
            contentValues.put("ExecutiveCode", e.ExecutiveCode);
            contentValues.put("CompanyID", e.CompanyID);
            contentValues.put("SeriesCode", e.SeriesCode);
            contentValues.put("CreationDateTime", convertToSQLiteDateTime(e.DateString));
            // The username comes from the shared cache at write time, not from the report object.
            contentValues.put("Username", cache.getUserName());

            // saveReport passes the report's own CallNo and Code as callNo and voucherCode, so
            // this match is the same one isCallReportExists tested.
            db.update("CallReport", contentValues, String.format("[ReportCallNo] = ? AND [Code] = ? AND [UserID] = ?"), new String[]{String.valueOf(callNo), String.valueOf(voucherCode), String.valueOf(userID)});

        } catch (Exception ex) {

            throw new SQLiteException(ex.getMessage());
        }finally {

            if (contentValues != null) {
                contentValues.clear();
            }
            if (db != null) {
                db.close();
            }

        }
    }

    /**
     * Reports whether CallReport holds a row with this report's CallNo, Code and the user.
     * String.valueOf turns a null CallNo into the text "null", so such a report is matched against
     * that text.
     */
    private boolean isCallReportExists(SQLiteDatabase db, long userID, EMobileCallReportVoucher e) {

        Boolean isExists = false;
        Cursor cursor = null;

        try {

            cursor = db.query("CallReport", null,
                    "[ReportCallNo] = ? AND [Code] = ? AND [UserID] = ?",
                    new String[]{String.valueOf(e.CallNo), String.valueOf(e.Code), String.valueOf(userID)},
                    null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                isExists = true;
            }

        } catch (Exception ex) {

            throw new SQLiteException(ex.getMessage());
        }finally {

            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return isExists;
    }

    /**
     * Inserts a new CallReport row with the same column set that editReport writes and stores the
     * new row ID on the report object. It closes the handle it is given.
     */
    public void addReport(SQLiteDatabase db, long userID, EMobileCallReportVoucher e) {

        ContentValues contentValues = null;

        try {
            contentValues = new ContentValues();
            contentValues.put("ClosureRemark", e.ClosureRemarks);
            contentValues.put("ActionTakenRemark", e.ActionTakenRemarks);
            contentValues.put("DateTime", convertToSQLiteDateTime(e.ActionDateString));
            contentValues.put("Code", e.Code);
            contentValues.put("ReportCallNo", e.CallNo);
            contentValues.put("Location", e.Location);
            contentValues.put("CallSubStatusName", String.valueOf(e.CallSubStatus));
            contentValues.put("CallStatusName", String.valueOf(e.CallStatus));
            contentValues.put("Status", e.Status);
            contentValues.put("Type", e.Type);
            contentValues.put("NextAction", e.CallNextAction);
            // Username is taken from the cache at insert time, just as editReport does.
            contentValues.put("Username", cache.getUserName());
            contentValues.put("Latitude", e.Latitude);
            contentValues.put("Longitude", e.Longitude);
            contentValues.put("TranType", e.Trantype);
            contentValues.put("ExecutiveCode", e.ExecutiveCode);
            contentValues.put("UserID", userID);
            contentValues.put("SeriesCode", e.SeriesCode);
            contentValues.put("CreationDateTime", convertToSQLiteDateTime(e.DateString));
            contentValues.put("CurrentDateTime", convertToSQLiteDateTime(e.CurrentDateString));
            contentValues.put("CompanyID", e.CompanyID);

            // insertOrThrow returns the new row's ID, so after a successful save by insert the
            // caller's report object carries its database ID in MID. The update path does not set
            // MID.
            e.MID = db.insertOrThrow("CallReport", null, contentValues);
        } catch (Exception ex) {

            throw new SQLiteException(ex.getMessage());
        } finally {

            if (contentValues != null) {
                contentValues.clear();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Entry point for pending calls on a single date; it delegates to getPendingCallData.
     */
    public List<EMobileCallAllocations> getPendingCallInfo(long userID, String date){
        return getPendingCallData(userID, date);
    }

    /**
     * Lists the user's pending calls for one date using QueryHelper.listPendingCalls and the same
     * row mapping as getData. Returns null when nothing matches.
     */
    public List<EMobileCallAllocations> getPendingCallData(long userID, String date) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String query;
        EMobileCallAllocations e = null;
        List<EMobileCallAllocations> list = null;
        try {

            db = this.getReadableDatabase();

            // Only the user ID and one date are formatted in here; the two-date overload uses a
            // different template.
            query = String.format(Locale.US, QueryHelper.listPendingCalls(), userID, date);

            cursor = db.rawQuery(query, null);

            // With no rows the list is never created, so the method returns null.
            if (cursor != null && cursor.getCount() > 0) {

                list = new ArrayList<>();

                while (cursor.moveToNext()) {

                    e = new EMobileCallAllocations();

                    e.DateString = convertFromSQLiteDate(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    e.TimeString = cursor.getString(cursor.getColumnIndexOrThrow("Time"));
                    e.ActionDate = convertFromSQLiteDate(cursor.getString(cursor.getColumnIndexOrThrow("ActionDate")));
                    e.ActionTime = cursor.getString(cursor.getColumnIndexOrThrow("ActionTime"));
                    e.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyCode"));
                    e.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    e.ContactOrPartyName = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));

                    e.ContactOrPartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                    e.VoucherNumber = cursor.getString(cursor.getColumnIndexOrThrow("VoucherNo"));
                    e.VoucherCode = cursor.getInt(cursor.getColumnIndexOrThrow("VoucherCode"));
                    e.CallNo = cursor.getString(cursor.getColumnIndexOrThrow("CallNo"));
                    e.CallSubStatus = cursor.getLong(cursor.getColumnIndexOrThrow("CallStatus"));
                    e.CallSubStatusName = cursor.getString(cursor.getColumnIndexOrThrow("CallStatusName"));
                    e.ExecutiveCode = cursor.getLong(cursor.getColumnIndexOrThrow("ExecutiveCode"));
                    e.ExecutiveName = cursor.getString(cursor.getColumnIndexOrThrow("ExecutiveName"));
                    e.Trantype = cursor.getInt(cursor.getColumnIndexOrThrow("TranType"));

                    list.add(e);
                }
            }
        } catch (Exception ex) {

            throw new SQLiteException(ex.getMessage());
        } finally {

            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }

        }

        return list;
    }

    /**
     * Entry point for pending calls between two dates; it delegates to the three-argument
     * getPendingCallData.
     */
    public List<EMobileCallAllocations> getPendingCallInfo(long userID, String fromDate, String toDate) {
        return getPendingCallData(userID, fromDate, toDate);
    }

    /**
     * Lists the user's pending calls between fromDate and toDate using
     * QueryHelper.listPendingCallsDateWise, mapping rows the same way as getData. Returns null
     * when nothing matches.
     */
    public List<EMobileCallAllocations> getPendingCallData(long userID, String fromDate, String toDate) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String query;
        EMobileCallAllocations e = null;
        List<EMobileCallAllocations> list = null;
        try {

            db = this.getReadableDatabase();

            // The two dates are inserted as text in the order fromDate, then toDate; what the
            // template does with them is decided by QueryHelper.
            query = String.format(Locale.US, QueryHelper.listPendingCallsDateWise(), userID, fromDate, toDate);

            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.getCount() > 0) {

                list = new ArrayList<>();

                while (cursor.moveToNext()) {

                    e = new EMobileCallAllocations();

                    e.DateString = convertFromSQLiteDate(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    e.TimeString = cursor.getString(cursor.getColumnIndexOrThrow("Time"));
                    e.ActionDate = convertFromSQLiteDate(cursor.getString(cursor.getColumnIndexOrThrow("ActionDate")));
                    e.ActionTime = cursor.getString(cursor.getColumnIndexOrThrow("ActionTime"));
                    e.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyCode"));
                    e.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    e.ContactOrPartyName = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));

                    e.ContactOrPartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                    e.VoucherNumber = cursor.getString(cursor.getColumnIndexOrThrow("VoucherNo"));
                    e.VoucherCode = cursor.getInt(cursor.getColumnIndexOrThrow("VoucherCode"));
                    e.CallNo = cursor.getString(cursor.getColumnIndexOrThrow("CallNo"));
                    e.CallSubStatus = cursor.getLong(cursor.getColumnIndexOrThrow("CallStatus"));
                    e.CallSubStatusName = cursor.getString(cursor.getColumnIndexOrThrow("CallStatusName"));
                    e.ExecutiveCode = cursor.getLong(cursor.getColumnIndexOrThrow("ExecutiveCode"));
                    e.ExecutiveName = cursor.getString(cursor.getColumnIndexOrThrow("ExecutiveName"));
                    e.Trantype = cursor.getInt(cursor.getColumnIndexOrThrow("TranType"));

                    list.add(e);
                }
            }
        } catch (Exception ex) {

            throw new SQLiteException(ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }

        }

        return list;
    }

    /**
     * Entry point for closed calls on a single date; it delegates to getClosedCallData.
     */
    public List<EMobileCallAllocations> getClosedCallInfo(long userID, String date){
        return getClosedCallData(userID, date);
    }

    /**
     * Lists the user's closed calls for one date using QueryHelper.listClosedCalls, with the same
     * mapping as getData and the same null result on no rows.
     */
    public List<EMobileCallAllocations> getClosedCallData(long userID, String date) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String query;
        EMobileCallAllocations e = null;
        List<EMobileCallAllocations> list = null;
        try {

            db = this.getReadableDatabase();

            // The single-date and two-date closed-call readers differ only in the template they
            // format and the arguments passed to it.
            query = String.format(Locale.US, QueryHelper.listClosedCalls(), userID, date);

            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.getCount() > 0) {

                list = new ArrayList<>();

                while (cursor.moveToNext()) {

                    e = new EMobileCallAllocations();

                    e.DateString = convertFromSQLiteDate(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    e.TimeString = cursor.getString(cursor.getColumnIndexOrThrow("Time"));
                    e.ActionDate = convertFromSQLiteDate(cursor.getString(cursor.getColumnIndexOrThrow("ActionDate")));
                    e.ActionTime = cursor.getString(cursor.getColumnIndexOrThrow("ActionTime"));
                    e.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyCode"));
                    e.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    e.ContactOrPartyName = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));

                    e.ContactOrPartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                    e.VoucherNumber = cursor.getString(cursor.getColumnIndexOrThrow("VoucherNo"));
                    e.VoucherCode = cursor.getInt(cursor.getColumnIndexOrThrow("VoucherCode"));
                    e.CallNo = cursor.getString(cursor.getColumnIndexOrThrow("CallNo"));
                    e.CallSubStatus = cursor.getLong(cursor.getColumnIndexOrThrow("CallStatus"));
                    e.CallSubStatusName = cursor.getString(cursor.getColumnIndexOrThrow("CallStatusName"));
                    e.ExecutiveCode = cursor.getLong(cursor.getColumnIndexOrThrow("ExecutiveCode"));
                    e.ExecutiveName = cursor.getString(cursor.getColumnIndexOrThrow("ExecutiveName"));
                    e.Trantype = cursor.getInt(cursor.getColumnIndexOrThrow("TranType"));

                    list.add(e);

                }
            }
        } catch (Exception ex) {

            throw new SQLiteException(ex.getMessage());
        } finally {

            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }

        }

        return list;
    }

    /**
     * Entry point for closed calls between two dates; it delegates to the three-argument
     * getClosedCallData.
     */
    public List<EMobileCallAllocations> getClosedCallInfo(long userID, String fromDate, String toDate) {
        return getClosedCallData(userID, fromDate, toDate);
    }

    /**
     * Lists the user's closed calls between fromDate and toDate using
     * QueryHelper.listClosedCallsDateWise. Rows are mapped as in getData, and null is returned
     * when none match.
     */
    public List<EMobileCallAllocations> getClosedCallData(long userID, String fromDate, String toDate) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String query;
        EMobileCallAllocations e = null;
        List<EMobileCallAllocations> list = null;
        try {

            db = this.getReadableDatabase();

            // The user ID and both dates are formatted into the query text, so the dates must
            // match the stored date form for the range to select any rows.
            query = String.format(Locale.US, QueryHelper.listClosedCallsDateWise(), userID, fromDate, toDate);

            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.getCount() > 0) {

                list = new ArrayList<>();

                while (cursor.moveToNext()) {

                    e = new EMobileCallAllocations();

                    e.DateString = convertFromSQLiteDate(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    e.TimeString = cursor.getString(cursor.getColumnIndexOrThrow("Time"));
                    e.ActionDate = convertFromSQLiteDate(cursor.getString(cursor.getColumnIndexOrThrow("ActionDate")));
                    e.ActionTime = cursor.getString(cursor.getColumnIndexOrThrow("ActionTime"));
                    e.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyCode"));
                    e.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    e.ContactOrPartyName = cursor.getString(cursor.getColumnIndexOrThrow("PartyName"));

                    e.ContactOrPartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                    e.VoucherNumber = cursor.getString(cursor.getColumnIndexOrThrow("VoucherNo"));
                    e.VoucherCode = cursor.getInt(cursor.getColumnIndexOrThrow("VoucherCode"));
                    e.CallNo = cursor.getString(cursor.getColumnIndexOrThrow("CallNo"));
                    e.CallSubStatus = cursor.getLong(cursor.getColumnIndexOrThrow("CallStatus"));
                    e.CallSubStatusName = cursor.getString(cursor.getColumnIndexOrThrow("CallStatusName"));
                    e.ExecutiveCode = cursor.getLong(cursor.getColumnIndexOrThrow("ExecutiveCode"));
                    e.ExecutiveName = cursor.getString(cursor.getColumnIndexOrThrow("ExecutiveName"));
                    e.Trantype = cursor.getInt(cursor.getColumnIndexOrThrow("TranType"));

                    list.add(e);
                }
            }
        } catch (Exception ex) {

            throw new SQLiteException(ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }

        }

        // Null when the query returned no rows; otherwise one object per row, in cursor order.
        return list;
    }
}
