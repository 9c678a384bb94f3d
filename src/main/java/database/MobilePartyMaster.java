/*
 * Reads and writes party master records in the local MasterLocal SQLite table, with every query
 * scoped to a user and to the master type value 2. Each public method that takes no database
 * handle opens its own connection, wraps any failure in an SQLiteException carrying only the
 * original message, and closes the cursor and connection in finally. The overloads that take an
 * SQLiteDatabase leave the handle open. This lets saveMaster run its existence check and its
 * insert or update on one connection. Query text comes from QueryHelper templates filled in with
 * String.format.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobilePartyMaster;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MobilePartyMaster extends MobileMaster {

    public MobilePartyMaster(Context context) { super(context); }

    /**
     * Returns one summary entity per matching row, with fewer columns than getMaster. It returns
     * null, not an empty list, when nothing matches, so callers must null-check.
     */
    public List<EMobilePartyMaster> searchMaster(long userID, String search) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = this.getReadableDatabase();
            // Single quotes are doubled so the text stays inside an SQL string literal. The
            // QueryHelper result is then used as the format pattern itself, so every % must also
            // be doubled to survive String.format as one %. For example, 50% O'Neil becomes 50%
            // O''Neil, then 50%% O''Neil, and format turns that back into 50% O''Neil in the SQL.
            String searchText = search == null ? null : escapeLiteralText(search).replace("%", "%%");
            // Locale.US keeps the numeric arguments in plain ASCII digits, so the SQL parses on
            // devices with other default locales. The trailing 2 is the type value every query in
            // this class filters on.
            cursor = db.rawQuery(String.format(Locale.US,QueryHelper.searchMasterLocal(searchText), userID, 2), null);
            // An empty result skips the loop, falls through the finally block and reaches the null
            // return below.
            if (cursor != null && cursor.getCount() > 0) {
                List<EMobilePartyMaster> list = new ArrayList<EMobilePartyMaster>();
                while (cursor.moveToNext()) {
                    EMobilePartyMaster _E = new EMobilePartyMaster();
                    _E.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    _E.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    // The stored Date text is turned into the display string by the inherited
                    // helper. The reverse conversion is applied when saving.
                    _E.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    _E.Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                    _E.GroupName = cursor.getString(cursor.getColumnIndexOrThrow("GroupName"));
                    _E.Mobile = cursor.getString(cursor.getColumnIndexOrThrow("Mobile"));
                    // Status is narrowed to a byte, so only the low 8 bits of the stored integer
                    // are kept.
                    _E.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                    list.add(_E);
                }
                return list;
            }
        }
        catch (Exception ex)
        {
            // Every failure is rethrown as SQLiteException, including a missing column from
            // getColumnIndexOrThrow. Only the message is carried over.
            throw new SQLiteException(ex.getMessage());
        }
        finally {
            // The cursor is closed before the connection that produced it. Both are null-checked
            // because either may be unassigned if getReadableDatabase or rawQuery threw.
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return null;
    }

    /**
     * Same row mapping as searchMaster, but filtered by status. sortOrder is formatted straight
     * into the query text as given.
     */
    public List<EMobilePartyMaster> listMaster(long userID, byte status, String sortOrder) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.listMasterLocal(), userID, 2, status, sortOrder), null);
            if (cursor != null && cursor.getCount() > 0) {
                List<EMobilePartyMaster> list = new ArrayList<EMobilePartyMaster>();
                while (cursor.moveToNext()) {
                    EMobilePartyMaster _E = new EMobilePartyMaster();
                    _E.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    _E.CompanyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
                    _E.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    _E.Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                    _E.GroupName = cursor.getString(cursor.getColumnIndexOrThrow("GroupName"));
                    _E.Mobile = cursor.getString(cursor.getColumnIndexOrThrow("Mobile"));
                    _E.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                    list.add(_E);
                }
                return list;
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
        return null;
    }

    /**
     * Maps the full record, including address, location and lock fields, for a single MID. Only
     * the first row is read if several match. Null is returned when none match.
     */
    public EMobilePartyMaster getMaster(long userID, long MID) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getMasterLocal(), userID, MID, 2), null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                EMobilePartyMaster _E = new EMobilePartyMaster();
                _E.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                _E.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                _E.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                _E.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                _E.Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                _E.Alias = cursor.getString(cursor.getColumnIndexOrThrow("Alias"));
                _E.Print = cursor.getString(cursor.getColumnIndexOrThrow("Print"));
                _E.GroupCode = cursor.getLong(cursor.getColumnIndexOrThrow("GroupCode"));
                _E.CountryCode = cursor.getLong(cursor.getColumnIndexOrThrow("CountryCode"));
                _E.StateCode = cursor.getLong(cursor.getColumnIndexOrThrow("StateCode"));
                _E.AddressLine1 = cursor.getString(cursor.getColumnIndexOrThrow("AddressLine1"));
                _E.AddressLine2 = cursor.getString(cursor.getColumnIndexOrThrow("AddressLine2"));
                _E.AddressLine3 = cursor.getString(cursor.getColumnIndexOrThrow("AddressLine3"));
                _E.Pincode = cursor.getString(cursor.getColumnIndexOrThrow("Pincode"));
                _E.Mobile = cursor.getString(cursor.getColumnIndexOrThrow("Mobile"));
                _E.Email = cursor.getString(cursor.getColumnIndexOrThrow("Email"));
                // Latitude and Longitude are read as doubles. A NULL column comes back from
                // getDouble as 0.0, not as a missing value.
                _E.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                _E.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                _E.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                _E.Signature = cursor.getString(cursor.getColumnIndexOrThrow("Signature"));
                _E.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                _E.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                _E.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                _E.Error = cursor.getString(cursor.getColumnIndexOrThrow("Error"));
                return _E;
            }
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return null;
    }

    /**
     * Convenience overload that opens its own readable connection and closes it after delegating
     * to the handle-taking version.
     */
    public Boolean isMasterExists(long userID, long MID) {
        Boolean isExists = false;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            return this.isMasterExists(db, userID, MID);
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Existence is decided only by whether the query returned at least one row. The caller's db
     * stays open; only the cursor is closed here.
     */
    public Boolean isMasterExists(SQLiteDatabase db, long userID, long MID) {
        Boolean isExists = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.isMasterLocalExists(), userID, MID, 2), null);
            isExists = cursor != null && cursor.getCount() > 0;
            return isExists;
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Opens a writable connection just for this insert. Use the handle-taking overload to share a
     * connection.
     */
    public void addMaster(long userID, EMobilePartyMaster masterEntity) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            this.addMaster(db, userID, masterEntity);
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Builds a full column set and inserts it. UserID comes from the argument, not from the
     * entity. Type is taken from the entity as is.
     */
    public void addMaster(SQLiteDatabase db, long userID, EMobilePartyMaster masterEntity) {
        ContentValues contentValues = null;
        try {
            contentValues = new ContentValues();
            contentValues.put("UID", masterEntity.UID);
            contentValues.put("UserID", userID);
            contentValues.put("CompanyID", masterEntity.CompanyID);
            contentValues.put("Code", masterEntity.Code);
            contentValues.put("Type", masterEntity.Type);
            contentValues.put("Date", convertToSQLiteDateTime(masterEntity.DateString));
            contentValues.put("Name", masterEntity.Name);
            contentValues.put("Alias", masterEntity.Alias);
            contentValues.put("Print", masterEntity.Print);
            contentValues.put("GroupCode", masterEntity.GroupCode);
            contentValues.put("CountryCode", masterEntity.CountryCode);
            contentValues.put("StateCode", masterEntity.StateCode);
            contentValues.put("AddressLine1", masterEntity.AddressLine1);
            contentValues.put("AddressLine2", masterEntity.AddressLine2);
            contentValues.put("AddressLine3", masterEntity.AddressLine3);
            contentValues.put("Pincode", masterEntity.Pincode);
            contentValues.put("Mobile", masterEntity.Mobile);
            contentValues.put("Email", masterEntity.Email);
            contentValues.put("Latitude", masterEntity.Latitude);
            contentValues.put("Longitude", masterEntity.Longitude);
            contentValues.put("Location", masterEntity.Location);
            contentValues.put("Signature", masterEntity.Signature);
            contentValues.put("Status", masterEntity.Status);
            contentValues.put("Lock", masterEntity.Lock);
            // insertOrThrow returns the new row id, which is written back into the caller's
            // entity. After a successful add, masterEntity.MID identifies the stored row.
            masterEntity.MID = db.insertOrThrow("MasterLocal", null, contentValues);
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (contentValues != null) {
                // Clearing only empties this local ContentValues; it has no effect on the inserted
                // row.
                contentValues.clear();
            }
        }
    }

    public void editMaster(long userID, EMobilePartyMaster masterEntity) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            this.editMaster(db, userID, masterEntity);
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Overwrites the editable columns of an existing row. UserID and Type are not in the value
     * set, so they keep their stored values.
     */
    public void editMaster(SQLiteDatabase db, long userID, EMobilePartyMaster masterEntity) {
        ContentValues contentValues = null;
        try {
            contentValues = new ContentValues();
            contentValues.put("UID", masterEntity.UID);
            contentValues.put("Code", masterEntity.Code);
            contentValues.put("CompanyID", masterEntity.CompanyID);
            contentValues.put("Date", convertToSQLiteDateTime(masterEntity.DateString));
            contentValues.put("Name", masterEntity.Name);
            contentValues.put("Alias", masterEntity.Alias);
            contentValues.put("Print", masterEntity.Print);
            contentValues.put("GroupCode", masterEntity.GroupCode);
            contentValues.put("CountryCode", masterEntity.CountryCode);
            contentValues.put("StateCode", masterEntity.StateCode);
            contentValues.put("AddressLine1", masterEntity.AddressLine1);
            contentValues.put("AddressLine2", masterEntity.AddressLine2);
            contentValues.put("AddressLine3", masterEntity.AddressLine3);
            contentValues.put("Pincode", masterEntity.Pincode);
            contentValues.put("Mobile", masterEntity.Mobile);
            contentValues.put("Email", masterEntity.Email);
            contentValues.put("Latitude", masterEntity.Latitude);
            contentValues.put("Longitude", masterEntity.Longitude);
            contentValues.put("Location", masterEntity.Location);
            contentValues.put("Signature", masterEntity.Signature);
            contentValues.put("Status", masterEntity.Status);
            contentValues.put("Lock", masterEntity.Lock);
            // The row is matched on user, MID and Type 2 through bound arguments. If no row
            // matches, update changes nothing and no error is raised.
            db.update("MasterLocal", contentValues, String.format("[UserID] = ? AND [MID] = ? AND [Type] = ?"), new String[]{String.valueOf(userID), String.valueOf(masterEntity.MID), String.valueOf(2)});
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (contentValues != null) {
                contentValues.clear();
            }
        }
    }

    /**
     * Acts as an upsert keyed on masterEntity.MID. If a row with that MID exists for this user and
     * type it is edited; otherwise a new row is inserted. The insert then replaces MID with the
     * generated id.
     */
    public void saveMaster(long userID, EMobilePartyMaster masterEntity) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            // The check and the write share one connection, so only one open/close happens per
            // save.
            if (this.isMasterExists(db, userID, masterEntity.MID))
                this.editMaster(db, userID, masterEntity);
            else
                this.addMaster(db, userID, masterEntity);
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    public void deleteMaster(long userID, long MID) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            // Rows are matched on MID alone; the returned count of deleted rows is discarded.
            db.delete("MasterLocal", String.format("[MID] = ?"), new String[]{String.valueOf(MID)});
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Opens a readable connection and delegates. Whether an alias clashes is decided entirely by
     * the QueryHelper template.
     */
    public Boolean isMasterAliasExists(long userID, long CompanyID, long MID, String Alias) {
        Boolean isExists = false;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            return this.isMasterAliasExists(db, userID, CompanyID, MID, Alias);
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    public Boolean isMasterAliasExists(SQLiteDatabase db, long userID, long CompanyID, long MID, String Alias) {
        Boolean isExists = false;
        Cursor cursor = null;
        try {
            // Only Alias needs quote escaping here. It is passed as a format argument, not
            // embedded in the pattern, so its % characters need no doubling. For example, O'Brien
            // is sent as O''Brien.
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.isMasterLocalAliasExists(), userID, CompanyID, MID, escapeLiteralText(Alias), 2), null);
            isExists = cursor != null && cursor.getCount() > 0;
            return isExists;
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Doubles each single quote, following SQL string literal rules. Null passes through
     * unchanged.
     */
    private static String escapeLiteralText(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
