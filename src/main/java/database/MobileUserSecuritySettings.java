/*
 * Loads and replaces per-user permission settings in the local SQLite database through QueryHelper
 * query templates. getUserSecuritySettings reads the first row matching a user and permission into
 * an EMobileUserSecuritySettings holding a nested EMobilePermissionMapping.
 * saveUserSecuritySettingsFast deletes all of a user's rows and inserts the given list in one
 * transaction. Each call opens and closes its own database handle and turns any error into an
 * SQLiteException with the original message.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import entities.EMobilePermissionMapping;
import entities.EMobileUserSecuritySettings;

import java.util.List;
import java.util.Locale;

public class MobileUserSecuritySettings extends Base {

    public MobileUserSecuritySettings(Context context){

        super(context);
    }

    /**
     * Returns null when no row matches. When several rows match, only the first is read.
     */
    public EMobileUserSecuritySettings getUserSecuritySettings(long userID, long permissionID) {

        EMobileUserSecuritySettings result = null;

        SQLiteDatabase db = null;

        Cursor cursor = null;

        try {


            db = getReadableDatabase();

            cursor = db.rawQuery(String.format(Locale.US,
                                  QueryHelper.getUserSecuritySettings(),userID,permissionID),null);

            if (cursor!=null && cursor.getCount()>0) {

                cursor.moveToFirst();

                result = new EMobileUserSecuritySettings();

                result.SID = cursor.getLong(cursor.getColumnIndexOrThrow("SID"));

                // The group, role and permission columns of the same row are gathered into one
                // nested mapping object rather than flat fields.
                EMobilePermissionMapping permission = new EMobilePermissionMapping();

                permission.GroupID = cursor.getLong(cursor.getColumnIndexOrThrow("GroupID"));
                permission.GroupName = cursor.getString(cursor.getColumnIndexOrThrow("GroupName"));

                permission.RoleID = cursor.getLong(cursor.getColumnIndexOrThrow("RoleID"));
                permission.RoleName = cursor.getString(cursor.getColumnIndexOrThrow("RoleName"));

                permission.PermissionID = cursor.getLong(cursor.getColumnIndexOrThrow("PermissionID"));
                permission.PermissionName = cursor.getString(cursor.getColumnIndexOrThrow("PermissionName"));

                result.Permission = permission;

            }

        } catch (Exception e)
        {
            // Any failure, including a missing column, reaches the caller as SQLiteException
            // carrying only the message.
            throw new SQLiteException(e.getMessage());
        } finally {

            if (cursor!=null)
                cursor.close();

            if (db != null)
                db.close();
        }

        return result;
    }

    /**
     * The userID argument only scopes the delete. Each inserted row takes its UserID from the list
     * item itself.
     */
    public void saveUserSecuritySettingsFast(long userID,List<EMobileUserSecuritySettings> settings){

        SQLiteDatabase db = null;
        SQLiteStatement statement = null;

        try {

            String deleteQuery = String.format(Locale.US, QueryHelper.deleteUserSecuritySettings(),userID);

            String insertQuery = String.format(Locale.US,QueryHelper.saveUserSecuritySettings());

            db = getWritableDatabase();

            db.beginTransactionNonExclusive();

            // The delete and the inserts share the transaction begun above, so a failure on any
            // item restores the previous rows.
            db.execSQL(deleteQuery);

            statement = db.compileStatement(insertQuery);

            for(int i = 0; i < settings.size(); i++) {

                EMobileUserSecuritySettings setting = settings.get(i);

                statement.bindLong(1, setting.SID);
                statement.bindLong(2, setting.UserID);
                // A null Permission, or a null name inside it (bindString rejects null), throws
                // here and rolls the whole save back.
                statement.bindLong(3, setting.Permission.GroupID);
                statement.bindString(4, setting.Permission.GroupName);

                statement.bindLong(5, setting.Permission.RoleID);
                statement.bindString(6, setting.Permission.RoleName);

                statement.bindLong(7, setting.Permission.PermissionID);
                statement.bindString(8, setting.Permission.PermissionName);

                statement.execute();

                // Clearing the bindings after each row keeps values from one item from reaching
                // the next.
                statement.clearBindings();
            }

            db.setTransactionSuccessful();

        }catch (Exception ex)
        {
            throw new SQLiteException(ex.getMessage());
        }finally {

            if (statement != null)
                statement.close();
            if (db != null) {

                // Commits only if setTransactionSuccessful was reached; otherwise the delete and
                // the inserts are all rolled back.
                db.endTransaction();

                db.close();
            }
        }

    }

}
