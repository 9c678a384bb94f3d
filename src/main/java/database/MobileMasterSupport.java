/*
 * Reads and replaces per-user master configuration rows in the app's SQLite database and maps each
 * row to EMobileMasterConfigurations. Each query is built by filling a QueryHelper format string
 * through String.format and is run with rawQuery. Text arguments have their single quotes doubled
 * first. The reader methods take the first matching row, or one chosen row, and close their cursor
 * and database in finally. Saving goes through saveMasterSupport, which rewrites each DateString
 * into SQLite form before insertMasterSupport replaces the user's rows in one transaction.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import entities.EMobileMasterConfigurations;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Relies on Base for getReadableDatabase and the date format helpers. Every method opens and
 * closes its own database handle, except the isMasterSupportExists overload that is handed one.
 */
public class MobileMasterSupport extends Base {

	public MobileMasterSupport(Context context) {
		super(context);
	}
	
	// Get the last updated date of the master support records
	private String getLastUpdatedDate(long userId, long companyId, long masterCode) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = this.getReadableDatabase();
			// Locale.US keeps the formatted numbers in ASCII digits whatever the device locale is,
			// so the SQL text stays valid.
			String sql = String.format(
					Locale.US,
					QueryHelper.getMasterSupportLastUpdationDate(),
					userId,companyId,masterCode,
					6);

			cursor = db.rawQuery(sql, null);

			if (cursor != null && cursor.getCount() > 0) {
				// The loop body returns on its first pass, so only the first row is read. An empty
				// result falls through to the empty-string return.
				while (cursor.moveToFirst()) {
					return convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("lastDate")));
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing lastDate column, is rethrown as SQLiteException
			// carrying only the message. The finally block still closes the cursor and the
			// database.
			throw new SQLiteException(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return "";
	}
	
	// Check whether master support records exist
	public Boolean isMasterSupportExists(long userId, long companyId, long code, String ItemCodes) {
		Boolean retVal = false;
		SQLiteDatabase db = null;
		try {
			db = this.getReadableDatabase();
			// Delegates to the overload below, then closes the database opened here, whether that
			// call returns or throws.
			return isMasterSupportExists(db, userId, companyId, code, ItemCodes);
		} catch (Exception e) {
			throw new SQLiteException(e.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	// Check whether master support records exist using an open database
	public Boolean isMasterSupportExists(SQLiteDatabase db,long userId, long companyId, long code, String ItemCodes) {
		Boolean retVal = false;
		Cursor cursor = null;
		try {
			String sql = String.format(
					Locale.US,
					QueryHelper.isMasterFullExists(),
					userId,companyId,code,
					6,escapeQuotes(ItemCodes));

			cursor = db.rawQuery(sql, null);

			if (cursor != null && cursor.getCount() > 0) {
				// Any row at all yields true. An empty result returns false.
				while (cursor.moveToFirst()) {
					return true;
				}
			}
		} catch (Exception e) {
			throw new SQLiteException(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return retVal;
	}
	
	/**
	 * Returns the first row matching user, company, master code and type, or null when none
	 * matches. C1 is not filled in by this method.
	 */
	public EMobileMasterConfigurations getMasterSupportByType(long userId,long companyId, long masterCode, int type) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = this.getReadableDatabase();
			String sql = String.format(
					Locale.US,
					QueryHelper.getMasterSupportByType(),
					userId, companyId, masterCode, type);
		    cursor = db.rawQuery(sql, null);
			
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToFirst()) {
					EMobileMasterConfigurations obj = new EMobileMasterConfigurations();
					obj.CM1  = cursor.getLong(cursor.getColumnIndexOrThrow("CM1"));
					obj.CM2 = cursor.getLong(cursor.getColumnIndexOrThrow("CM2"));
					obj.CM3 = cursor.getLong(cursor.getColumnIndexOrThrow("CM3"));
					obj.CM4 = cursor.getLong(cursor.getColumnIndexOrThrow("CM4"));
					obj.D1  = cursor.getDouble(cursor.getColumnIndexOrThrow("D1"));
					obj.D2 = cursor.getDouble(cursor.getColumnIndexOrThrow("D2"));
					obj.D3 = cursor.getDouble(cursor.getColumnIndexOrThrow("D3"));
					obj.D4 = cursor.getDouble(cursor.getColumnIndexOrThrow("D4"));
					obj.D5 = cursor.getDouble(cursor.getColumnIndexOrThrow("D5"));
					obj.D8 = cursor.getDouble(cursor.getColumnIndexOrThrow("D8"));
					// Flags are stored as integers. Only 1 maps to true and any other value maps
					// to false, which matches the 1 or 0 written by insertMasterSupport.
					obj.B1 = cursor.getInt(cursor.getColumnIndexOrThrow("B1")) == 1;
					obj.B2 = cursor.getInt(cursor.getColumnIndexOrThrow("B2")) == 1;
					obj.B3 = cursor.getInt(cursor.getColumnIndexOrThrow("B3")) == 1;
					obj.B4 = cursor.getInt(cursor.getColumnIndexOrThrow("B4")) == 1;
					return obj;
				}
			}
		} catch (Exception e) {
		throw new SQLiteException(e.getMessage());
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
	 * Uses the same mapping as getMasterSupportByType plus C1. The selected date is quote-escaped
	 * into the query, and the method returns null when no row matches.
	 */
	public EMobileMasterConfigurations getMasterSupportByDate(long userId,long companyId, long masterCode, int type, String selectedDate) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = this.getReadableDatabase();
			String sql = String.format(
					Locale.US,
					QueryHelper.getMasterSupportByDate(),
					userId, companyId, masterCode, type, escapeQuotes(selectedDate));
		    cursor = db.rawQuery(sql, null);
			
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToFirst()) {
					EMobileMasterConfigurations obj = new EMobileMasterConfigurations();
					obj.C1  = cursor.getString(cursor.getColumnIndexOrThrow("C1"));
					obj.CM1  = cursor.getLong(cursor.getColumnIndexOrThrow("CM1"));
					obj.CM2 = cursor.getLong(cursor.getColumnIndexOrThrow("CM2"));
					obj.CM3 = cursor.getLong(cursor.getColumnIndexOrThrow("CM3"));
					obj.CM4 = cursor.getLong(cursor.getColumnIndexOrThrow("CM4"));
					obj.D1  = cursor.getDouble(cursor.getColumnIndexOrThrow("D1"));
					obj.D2 = cursor.getDouble(cursor.getColumnIndexOrThrow("D2"));
					obj.D3 = cursor.getDouble(cursor.getColumnIndexOrThrow("D3"));
					obj.D4 = cursor.getDouble(cursor.getColumnIndexOrThrow("D4"));
					obj.D5 = cursor.getDouble(cursor.getColumnIndexOrThrow("D5"));
					obj.D8 = cursor.getDouble(cursor.getColumnIndexOrThrow("D8"));
					obj.B1 = cursor.getInt(cursor.getColumnIndexOrThrow("B1")) == 1;
					obj.B2 = cursor.getInt(cursor.getColumnIndexOrThrow("B2")) == 1;
					obj.B3 = cursor.getInt(cursor.getColumnIndexOrThrow("B3")) == 1;
					obj.B4 = cursor.getInt(cursor.getColumnIndexOrThrow("B4")) == 1;
					return obj;
				}
			}
		} catch (Exception e) {
		throw new SQLiteException(e.getMessage());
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
	 * PriceCategorySequence is 1-based. With three rows, sequence 2 returns the second row and
	 * sequence 4 returns null. The row order comes from the query that listMasterSupport builds,
	 * whose text depends on isNewDiscountScheme.
	 */
	public EMobileMasterConfigurations getMasterSupportByPriceCategory(long userId,long companyId, long masterCode, int PriceCategorySequence, boolean isNewDiscountScheme, String selectedDate) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = this.getReadableDatabase();
			String sql = String.format(
			Locale.US,
			QueryHelper.listMasterSupport(isNewDiscountScheme),
			userId, companyId, masterCode, 6, escapeQuotes(selectedDate));
		
			cursor = db.rawQuery(sql, null);

			if (cursor != null && cursor.getCount() > 0) {
				List<EMobileMasterConfigurations> listMasterSupport = new ArrayList<>();
					// looping through all rows and adding to list
					while (cursor.moveToNext()) {
						EMobileMasterConfigurations obj = new EMobileMasterConfigurations();
						obj.C1 = cursor.getString(cursor.getColumnIndexOrThrow("C1"));
						obj.D1 = cursor.getDouble(cursor.getColumnIndexOrThrow("D1"));
						obj.D2 = cursor.getDouble(cursor.getColumnIndexOrThrow("D2"));
						obj.D3 = cursor.getDouble(cursor.getColumnIndexOrThrow("D3"));
						obj.D4 = cursor.getDouble(cursor.getColumnIndexOrThrow("D4"));
						obj.D5 = cursor.getDouble(cursor.getColumnIndexOrThrow("D5"));
						obj.D8 = cursor.getDouble(cursor.getColumnIndexOrThrow("D8"));
						obj.B1 = cursor.getInt(cursor.getColumnIndexOrThrow("B1")) == 1;
						obj.B2 = cursor.getInt(cursor.getColumnIndexOrThrow("B2")) == 1;
						obj.B3 = cursor.getInt(cursor.getColumnIndexOrThrow("B3")) == 1;
						obj.B4 = cursor.getInt(cursor.getColumnIndexOrThrow("B4")) == 1;

						listMasterSupport.add(obj);
					}
					// Checks that the list reaches the 1-based position. A sequence below 1 would
					// give a negative index, so the sequence must be at least 1.
					if (listMasterSupport.size() > PriceCategorySequence - 1) {
						return listMasterSupport.get(PriceCategorySequence - 1);
					}
				}
		} catch (Exception e) {
		throw new SQLiteException(e.getMessage());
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
	 * Returns CM1 of the first row, or 0 when nothing matches. With isCheckWithInvoiceDate set, a
	 * 0 from the date-bound query triggers a second query by the latest date; that 0 can mean no
	 * row, or a row whose CM1 is 0. Without the flag, 0 is returned as it is.
	 */
	public long getDiscountStructureCode(long userId,long companyId, long masterCode, boolean isCheckWithInvoiceDate, String selectedDate) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = this.getReadableDatabase();
			String sql = String.format(
			Locale.US,
			QueryHelper.getDiscountStructureCode(isCheckWithInvoiceDate),
			userId, companyId, masterCode, escapeQuotes(selectedDate));

			cursor = db.rawQuery(sql, null);
			
			long discountStructureCode = 0;
			
			if (cursor != null && cursor.getCount() > 0) {
				// take the first row
				cursor.moveToNext();
				discountStructureCode = cursor.getLong(cursor.getColumnIndexOrThrow("CM1"));
			}
			// Closed here because the variable is reused for the fallback query, and finally
			// closes only the cursor it last holds.
			cursor.close();
			// fall back to the structure of the latest date
			if (discountStructureCode == 0 && isCheckWithInvoiceDate) {
				sql = String.format(
    			Locale.US,
    			QueryHelper.getDiscountStructureCodeByMAXDate(),
    			userId, companyId, masterCode);
    			cursor = db.rawQuery(sql, null);
    			
    			if (cursor != null && cursor.getCount() > 0) {
    				cursor.moveToNext();
    				discountStructureCode = cursor.getLong(cursor.getColumnIndexOrThrow("CM1"));
    			}
			}
			return discountStructureCode;
		} catch (Exception e) {
		throw new SQLiteException(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}
	
	// Save master support records to Database
	public void saveMasterSupport(long userId, List<EMobileMasterConfigurations> list) {
		try {
			// A null or empty list leaves the user's existing rows untouched.
			if (list == null || list.size() <= 0) {
				return;
			}
			
		    // Convert string date to SQLite Expected Date Fomrat
			convertToSQLiteDateTimeFast(list);
			// Dates are converted before anything is deleted, so an unparsable date fails the save
			// and the user's stored rows stay as they were. The conversion rewrites DateString on
			// the caller's own objects.
			this.insertMasterSupport(userId,list);

		} catch (Exception e) {
			throw new SQLiteException(e.getMessage());
		}
	}
	
	// Convert String dates to SQLite Expected string dates Fast
	private void convertToSQLiteDateTimeFast(List<EMobileMasterConfigurations> p) throws ParseException {
		// Both formatters are built once per call and reused for every row. Being local, they are
		// not shared between threads.
		SimpleDateFormat customFormat = createCustomDateTimeFormat();
		SimpleDateFormat sqliteFormat = createSQLiteDateTimeFormat();

		// looping through all rows
		for (int i = 0, length = p.size(); i < length; i++) {
			EMobileMasterConfigurations obj = p.get(i);
			// A DateString that does not match the custom format throws ParseException and ends
			// the loop. Rows before it have already been rewritten.
			obj.DateString  = sqliteFormat.format(customFormat.parse(obj.DateString));
		}
	}

	// Insert discount Details to Database
	private void insertMasterSupport(long userId, List<EMobileMasterConfigurations> discountList) {
		SQLiteDatabase db = null;
		SQLiteStatement statement = null;
		try {
			// The delete is formatted with userId alone, while each inserted row carries its own
			// CompanyID.
			String sqlDelete = String.format(Locale.US, QueryHelper.deleteMasterSupport(), userId);
			String sql = String.format(Locale.US, QueryHelper.insertMasterSupport());
			db = this.getReadableDatabase();
			// The delete and every insert share one transaction. If any row fails, endTransaction
			// in finally runs without setTransactionSuccessful, so the user keeps the previous
			// rows.
			db.beginTransactionNonExclusive();

			// Delete the user's existing records
			db.execSQL(sqlDelete);
			// Compiled once and rebound for each row.
			statement = db.compileStatement(sql);
			
			for (int i = 0, length = discountList.size(); i < length; i++) {
				EMobileMasterConfigurations obj = discountList.get(i);
				// Positions 1 to 24 must line up with the placeholders in the insert statement
				// from QueryHelper.
				statement.bindLong(1, userId);
				statement.bindLong(2, obj.CompanyID);
				statement.bindLong(3, obj.MasterCode);
				statement.bindLong(4, obj.Type);
				statement.bindLong(5, obj.SubType);
				statement.bindString(6, obj.DateString);
				// bindString throws on null, so a null DateString or C1 aborts the batch and the
				// transaction is not marked successful.
				statement.bindString(7, obj.C1);
				
				statement.bindLong(8, obj.CM1);
				statement.bindLong(9,  obj.CM2);
				statement.bindLong(10,  obj.CM3);
				statement.bindLong(11, obj.CM4);
				
				statement.bindDouble(12, obj.D1);
				statement.bindDouble(13,  obj.D2);
				statement.bindDouble(14,  obj.D3);
				statement.bindDouble(15, obj.D4);
				statement.bindDouble(16, obj.D5);
				statement.bindDouble(17, obj.D8);
				
				statement.bindLong(18, obj.I1);
				statement.bindLong(19, obj.I2);
				statement.bindLong(20, obj.I3);
				
				statement.bindLong(21, obj.B1 ? 1 : 0);
				statement.bindLong(22, obj.B2 ? 1 : 0);
				statement.bindLong(23, obj.B3 ? 1 : 0);
				statement.bindLong(24, obj.B4 ? 1 : 0);
				statement.execute();
				// Clears the values so nothing from this row stays bound when the next row
				// executes.
				statement.clearBindings();
			}
			db.setTransactionSuccessful();

		} catch (Exception e) {
		throw new SQLiteException(e.getMessage());
		} finally {
			if (statement != null) {
				statement.close();
			}
			if (db != null) {
				// endTransaction runs before close so the transaction is finished on the
				// still-open handle.
				db.endTransaction();
				db.close();
			}
		}
	}
	
	// Get Item Code By alias
	public long getItemByAlias(long userId, long companyId, String barcode) {
		long itemCode = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = this.getReadableDatabase();
			// escape quotes so the alias cannot alter the query
			String safeBarcode = barcode == null ? null : barcode.replace("'", "''");
			String sql = String.format(Locale.US, QueryHelper.getItemByAlias(), userId, companyId,
					6, safeBarcode);

			cursor = db.rawQuery(sql, null);

			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToFirst()) {
					itemCode = cursor.getLong(cursor.getColumnIndexOrThrow("MasterCode"));
					return itemCode;
				}
			}
		} catch (Exception e) {
		throw new SQLiteException(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return itemCode;
	}

	// Double single quotes so a value cannot end its SQL string literal
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
}
