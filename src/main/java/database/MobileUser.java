/*
 * Reads and writes rows of the User table as EMobileUser objects, using connections that Base
 * hands out. Each method opens its own connection and closes it, with any cursor, in its finally
 * block, so calls share no open state and can run in any order. Queries come from QueryHelper
 * templates filled in with String.format, while writes go through ContentValues keyed by SID.
 * Failures are rethrown as SQLiteException carrying only the original message, and saveUser picks
 * between insert and update while loginUser and logoutUser maintain the IsLoggedIn flag.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobileUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MobileUser extends Base {

    public MobileUser(Context context) {
        super(context);
    }

    /**
     * Returns null, not an empty list, when the query yields no rows, so callers must check for
     * null before iterating. TrackLocation is not read here, so each user keeps whatever value a
     * new EMobileUser starts with.
     */
    public List<EMobileUser> listUsers(){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try{
            db = getReadableDatabase();
            List<EMobileUser> entities = null;
            cursor = db.rawQuery(QueryHelper.listUsers(), null);
            if(cursor != null && cursor.getCount() > 0){
                entities = new ArrayList<>();
                while(cursor.moveToNext()){
                    EMobileUser user = new EMobileUser();
                    user.SID = cursor.getLong(cursor.getColumnIndexOrThrow("SID"));
                    user.Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                    user.Desc = cursor.getString(cursor.getColumnIndexOrThrow("Desc"));
                    user.Mobile = cursor.getString(cursor.getColumnIndexOrThrow("Mobile"));
                    user.Email = cursor.getString(cursor.getColumnIndexOrThrow("Email"));
                    user.Password = cursor.getString(cursor.getColumnIndexOrThrow("Password"));
                    entities.add(user);
                }
            }
            return entities;
        }catch(Exception e){
            // Wrapping keeps only the message; the original exception type and stack trace are not
            // passed on.
            throw new SQLiteException(e.getMessage());
        }finally {
            // The cursor is closed before the connection that produced it.
            if(cursor != null){
                cursor.close();
            }
            if(db != null){
                db.close();
            }
        }
    }

    public List<EMobileUser> listLoggedInUsers(boolean isLoggedIn){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try{
            db = getReadableDatabase();
            List<EMobileUser> entities = null;
            // The flag is turned into 1 or 0 before formatting, so true fills the template with 1;
            // Locale.US keeps that digit in ASCII whatever the device locale.
            cursor = db.rawQuery(String.format(Locale.US,QueryHelper.listLoggedInUsers(), isLoggedIn ? 1: 0), null);
            if(cursor != null && cursor.getCount() > 0){
                entities = new ArrayList<>();
                while(cursor.moveToNext()){
                    EMobileUser user = new EMobileUser();
                    user.SID = cursor.getLong(cursor.getColumnIndexOrThrow("SID"));
                    user.Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                    user.Desc = cursor.getString(cursor.getColumnIndexOrThrow("Desc"));
                    user.Mobile = cursor.getString(cursor.getColumnIndexOrThrow("Mobile"));
                    user.Email = cursor.getString(cursor.getColumnIndexOrThrow("Email"));
                    user.Password = cursor.getString(cursor.getColumnIndexOrThrow("Password"));
                    entities.add(user);
                }
            }
            // Null here too when no user has the requested flag value.
            return entities;
        }catch(Exception e){
            throw new SQLiteException(e.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
            if(db != null){
                db.close();
            }
        }
    }

    public EMobileUser getUser(String email){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try{
            db = getReadableDatabase();
            EMobileUser entity = null;
            // escape quotes so the e-mail cannot break out of the SQL string literal
            String safeEmail = email != null ? email.replace("'", "''") : null;
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getUserByEmail(), safeEmail), null);
            // Only the first matching row is read, so if several rows share the e-mail the rest
            // are ignored; with no match the method returns null.
            if(cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();
                entity = new EMobileUser();
                entity.SID = cursor.getLong(cursor.getColumnIndexOrThrow("SID"));
                entity.Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                entity.Desc = cursor.getString(cursor.getColumnIndexOrThrow("Desc"));
                entity.Mobile = cursor.getString(cursor.getColumnIndexOrThrow("Mobile"));
                entity.Email = cursor.getString(cursor.getColumnIndexOrThrow("Email"));
                entity.Password = cursor.getString(cursor.getColumnIndexOrThrow("Password"));
            }
            return entity;
        }catch(Exception e){
            throw new SQLiteException(e.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
            if(db != null){
                db.close();
            }
        }
    }

    public EMobileUser getUser(long SID){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try{
            db = getReadableDatabase();
            EMobileUser entity = null;
            // Formatting with Locale.US keeps the SID in plain ASCII digits regardless of the
            // device locale.
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.getUser(), SID), null);
            if(cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();
                entity = new EMobileUser();
                entity.SID = cursor.getLong(cursor.getColumnIndexOrThrow("SID"));
                entity.Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                entity.Desc = cursor.getString(cursor.getColumnIndexOrThrow("Desc"));
                entity.Mobile = cursor.getString(cursor.getColumnIndexOrThrow("Mobile"));
                entity.Email = cursor.getString(cursor.getColumnIndexOrThrow("Email"));
                entity.Password = cursor.getString(cursor.getColumnIndexOrThrow("Password"));
                // Unlike the other readers, this overload also loads TrackLocation, treating only
                // a stored 1 as true and any other value as false.
                entity.TrackLocation = cursor.getInt(cursor.getColumnIndexOrThrow("TrackLocation")) == 1;
            }
            return entity;
        }catch(Exception e){
            throw new SQLiteException(e.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
            if(db != null){
                db.close();
            }
        }
    }

    public Boolean isUserExists(long SID) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            Boolean returnValue = false;
            db = getReadableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, QueryHelper.isUserExists(), SID), null);
            // Any returned row counts as existence; the row's contents are never read.
            if (cursor != null && cursor.getCount() > 0) {
                returnValue = true;
            }
            return returnValue;
        }catch (Exception e){
            throw new SQLiteException(e.getMessage());
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
            if (db != null)
            {
                db.close();
            }
        }
    }

    public void addUser(EMobileUser entity){
        SQLiteDatabase db = null;
        ContentValues values = null;
        try{
            db = getWritableDatabase();
            values = new ContentValues();
            // SID is written explicitly, so the caller supplies the key rather than the database
            // choosing one.
            values.put("SID",entity.SID);
            values.put("Name",entity.Name);
            values.put("Desc",entity.Desc);
            values.put("Mobile",entity.Mobile);
            values.put("Email",entity.Email);
            values.put("Password",entity.Password);
            values.put("TrackLocation",entity.TrackLocation);
            // insertOrThrow raises an exception when the row is rejected, for example by a
            // constraint on the table, instead of returning -1 as insert does; the catch below
            // turns it into SQLiteException.
            db.insertOrThrow("User",null,values);
        }catch(Exception e){
            throw new SQLiteException(e.getMessage());
        }finally {
            if(values != null){
                values.clear();
            }
            if(db != null){
                db.close();
            }
        }
    }

    public void editUser(EMobileUser entity){
        SQLiteDatabase db = null;
        ContentValues values = null;
        try{
            db = getWritableDatabase();
            values = new ContentValues();
            // SID is left out of the values because it only selects the row; an entity whose SID
            // matches no row updates nothing and raises no error.
            values.put("Name",entity.Name);
            values.put("Desc",entity.Desc);
            values.put("Mobile",entity.Mobile);
            values.put("Email",entity.Email);
            values.put("Password",entity.Password);
            values.put("TrackLocation",entity.TrackLocation);
            // The format call has no arguments, so the clause stays "[SID] = ?" and the SID is
            // bound as a string parameter.
            db.update("User",values,String.format("[SID] = ?"),new String[]{String.valueOf(entity.SID)});
        }catch(Exception e){
            throw new SQLiteException(e.getMessage());
        }finally {
            if(values != null){
                values.clear();
            }
            if(db != null){
                db.close();
            }
        }
    }

    public void saveUser(EMobileUser entity){
        try{
            // The existence check and the write run on separate connections, each opened and
            // closed by its own method. An SQLiteException from either inner call is wrapped once
            // more with the same message.
            if(isUserExists(entity.SID)){
                editUser(entity);
            }
            else{
                addUser(entity);
            }
        }catch (Exception e){
            throw new SQLiteException(e.getMessage());
        }
    }

    public void loginUser(long SID) {
        SQLiteDatabase db = null;
        ContentValues values = null;
        try{
            db = getWritableDatabase();
            // only the given user stays logged in
            values = new ContentValues();
            // Clearing every other row first and then setting this one leaves at most one row
            // flagged. Example: with rows SID 1, 2 and 3, loginUser(2) sets rows 1 and 3 to 0 and
            // row 2 to 1; with an unknown SID every row ends at 0.
            values.put("IsLoggedIn", 0);
            db.update("User",values,String.format("[SID] <> ?"),new String[]{String.valueOf(SID)});

            // A fresh ContentValues is built so the second update carries only IsLoggedIn = 1.
            values = new ContentValues();
            values.put("IsLoggedIn", 1);
            db.update("User",values,String.format("[SID] = ?"),new String[]{String.valueOf(SID)});
        }catch(Exception e){
            throw new SQLiteException(e.getMessage());
        }finally {
            if(values != null){
                values.clear();
            }
            if(db != null){
                db.close();
            }
        }
    }

    public void logoutUser(long SID){
        SQLiteDatabase db = null;
        ContentValues values = null;
        try{
            db = getWritableDatabase();
            values = new ContentValues();
            values.put("IsLoggedIn", 0);
            // Both updates write 0, one to every other row and one to this SID, so after the call
            // no row has IsLoggedIn set, whatever SID is passed.
            db.update("User",values,String.format("[SID] <> ?"),new String[]{String.valueOf(SID)});

            values = new ContentValues();
            values.put("IsLoggedIn", 0);
            db.update("User",values,String.format("[SID] = ?"),new String[]{String.valueOf(SID)});
        }catch(Exception e){
            throw new SQLiteException(e.getMessage());
        }finally {
            if(values != null){
                values.clear();
            }
            if(db != null){
                db.close();
            }
        }
    }

    public void changePassword(long SID, String pass){
        SQLiteDatabase db = null;
        ContentValues values = null;
        try{
            db = getWritableDatabase();
            values = new ContentValues();
            // The password is stored exactly as given; a null pass writes NULL into the column.
            values.put("Password", pass);
            // Only the Password column of the row with this SID changes; if no row matches,
            // nothing changes and no error is raised.
            db.update("User",values,String.format("[SID] = ?"),new String[]{String.valueOf(SID)});
        }catch(Exception e){
            throw new SQLiteException(e.getMessage());
        }finally {
            if(values != null){
                values.clear();
            }
            if(db != null){
                db.close();
            }
        }
    }
}
