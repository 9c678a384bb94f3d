/*
 * Reads and writes master records in a local SQLite database using SQL templates from QueryHelper,
 * filled in with String.format under Locale.US. Each public list method builds one query string
 * and passes it to the private listMaster(String), which copies the columns of every row into an
 * EMobileMasterFull object; getMaster does the same copy for a single row. Saving goes through
 * saveMasterFast: it rewrites each row's DateString into the SQLite format, deletes matching rows,
 * and then bulk-inserts with one compiled statement. Most methods catch any exception and rethrow
 * it as SQLiteException, carrying only the original message. Queries that find no rows return null
 * rather than an empty list.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import entities.EMobileMasterFull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Data access for full master records, keyed by user ID, company ID and code. Every public call
 * opens its own connection and closes it before returning.
 */
public class MobileMasterFull extends Base{

	/**
	 * The context goes to Base, which is where getReadableDatabase and the date-format helpers
	 * called below are inherited from.
	 */
	public MobileMasterFull(Context context)
	{
		super(context);
	}

	/**
	 * Runs a finished SQL string and returns one object per row, or null when the cursor has no
	 * rows, so every caller must check for null. Columns are looked up by name with
	 * getColumnIndexOrThrow. A template that omits any column read here, from Code through
	 * TaggedMaster, fails with IllegalArgumentException, which reaches the caller as
	 * SQLiteException.
	 */
	private List<EMobileMasterFull> listMaster(String query) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = this.getReadableDatabase();
			cursor = db.rawQuery(query, null);
			// Zero rows takes the else branch and returns null. An empty list is never returned.
			if (cursor != null && cursor.getCount() > 0) {
				List<EMobileMasterFull> masters = new ArrayList<EMobileMasterFull>();
				while (cursor.moveToNext()) {
					
					EMobileMasterFull master = new EMobileMasterFull();
					master.Code = cursor.getLong(cursor.getColumnIndexOrThrow("Code"));
					// Type and SubType are narrowed to byte, so a stored value above 127 wraps
					// around: 200 reads back as -56.
					master.Type = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("Type"));
					master.SubType = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("SubType"));
					// The stored SQLite-format date is turned back into the app's own format. This
					// reverses convertToSQLiteDateTimeFast, which runs on save.
					master.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
					master.Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
					master.Alias = cursor.getString(cursor.getColumnIndexOrThrow("Alias"));
					master.Print = cursor.getString(cursor.getColumnIndexOrThrow("Print"));
					master.Group = cursor.getLong(cursor.getColumnIndexOrThrow("Group"));
					// Only an exact 1 reads as true, so a stored 2 or -1 becomes false.
					// insertMasterFast writes only 1 or 0, so rows saved by this class read back
					// as they were written.
					master.Enabled = (cursor.getInt(cursor.getColumnIndexOrThrow("Enabled")) == 1);

					master.B2 = (cursor.getInt(cursor.getColumnIndexOrThrow("B2")) == 1);
					master.B3 = (cursor.getInt(cursor.getColumnIndexOrThrow("B3")) == 1);
					master.B6 = (cursor.getInt(cursor.getColumnIndexOrThrow("B6")) == 1);
					master.B9 = (cursor.getInt(cursor.getColumnIndexOrThrow("B9")) == 1);
					master.B11 = (cursor.getInt(cursor.getColumnIndexOrThrow("B11")) == 1);
					master.B12 = (cursor.getInt(cursor.getColumnIndexOrThrow("B12")) == 1);
					master.B13 = (cursor.getInt(cursor.getColumnIndexOrThrow("B13")) == 1);
					master.B16 = (cursor.getInt(cursor.getColumnIndexOrThrow("B16")) == 1);
					master.B20 = (cursor.getInt(cursor.getColumnIndexOrThrow("B20")) == 1);
					master.B22 = (cursor.getInt(cursor.getColumnIndexOrThrow("B22")) == 1);
					master.B23 = (cursor.getInt(cursor.getColumnIndexOrThrow("B23")) == 1);
					master.B25 = (cursor.getInt(cursor.getColumnIndexOrThrow("B25")) == 1);

					// insertMasterFast stores null C1 to C3 values as an empty string, so rows
					// saved here come back with "" rather than null.
					master.C1 = cursor.getString(cursor.getColumnIndexOrThrow("C1"));
					master.C2 = cursor.getString(cursor.getColumnIndexOrThrow("C2"));
					master.C3 = cursor.getString(cursor.getColumnIndexOrThrow("C3"));

					master.CM1 = cursor.getLong(cursor.getColumnIndexOrThrow("CM1"));
					master.CM2 = cursor.getLong(cursor.getColumnIndexOrThrow("CM2"));
					master.CM3 = cursor.getLong(cursor.getColumnIndexOrThrow("CM3"));
					master.CM4 = cursor.getLong(cursor.getColumnIndexOrThrow("CM4"));
					master.CM5 = cursor.getLong(cursor.getColumnIndexOrThrow("CM5"));
					master.CM6 = cursor.getLong(cursor.getColumnIndexOrThrow("CM6"));
					master.CM7 = cursor.getLong(cursor.getColumnIndexOrThrow("CM7"));
					master.CM8 = cursor.getLong(cursor.getColumnIndexOrThrow("CM8"));
					master.CM10 = cursor.getLong(cursor.getColumnIndexOrThrow("CM10"));
					master.CM11 = cursor.getLong(cursor.getColumnIndexOrThrow("CM11"));

					master.D1 = cursor.getDouble(cursor.getColumnIndexOrThrow("D1"));
					master.D2 = cursor.getDouble(cursor.getColumnIndexOrThrow("D2"));
					master.D3 = cursor.getDouble(cursor.getColumnIndexOrThrow("D3"));
					master.D4 = cursor.getDouble(cursor.getColumnIndexOrThrow("D4"));
					master.D8 = cursor.getDouble(cursor.getColumnIndexOrThrow("D8"));
					master.D10 = cursor.getDouble(cursor.getColumnIndexOrThrow("D10"));
					master.D16 = cursor.getDouble(cursor.getColumnIndexOrThrow("D16"));
					master.D21 = cursor.getDouble(cursor.getColumnIndexOrThrow("D21"));
					master.D22 = cursor.getDouble(cursor.getColumnIndexOrThrow("D22"));
					master.D24 = cursor.getDouble(cursor.getColumnIndexOrThrow("D24"));
					master.D25 = cursor.getDouble(cursor.getColumnIndexOrThrow("D25"));
					master.D26 = cursor.getDouble(cursor.getColumnIndexOrThrow("D26"));

					master.I1 = cursor.getInt(cursor.getColumnIndexOrThrow("I1"));
					master.I2 = cursor.getInt(cursor.getColumnIndexOrThrow("I2"));
					master.I3 = cursor.getInt(cursor.getColumnIndexOrThrow("I3"));
					master.I5 = cursor.getInt(cursor.getColumnIndexOrThrow("I5"));
					master.I6 = cursor.getInt(cursor.getColumnIndexOrThrow("I6"));
					master.I7 = cursor.getInt(cursor.getColumnIndexOrThrow("I7"));
					master.I8 = cursor.getInt(cursor.getColumnIndexOrThrow("I8"));
					master.I13 = cursor.getInt(cursor.getColumnIndexOrThrow("I13"));

					master.HsnCode = cursor.getString(cursor.getColumnIndexOrThrow("HSNCode"));
					master.M1 = cursor.getString(cursor.getColumnIndexOrThrow("M1"));

					master.PB1 = (cursor.getInt(cursor.getColumnIndexOrThrow("PB1")) == 1);	
					master.PB2 = (cursor.getInt(cursor.getColumnIndexOrThrow("PB2")) == 1);
					master.PB3 = (cursor.getInt(cursor.getColumnIndexOrThrow("PB3")) == 1);

					master.PD1 = cursor.getDouble(cursor.getColumnIndexOrThrow("PD1"));
					master.PD2 = cursor.getDouble(cursor.getColumnIndexOrThrow("PD2"));
					master.PD3 = cursor.getDouble(cursor.getColumnIndexOrThrow("PD3"));

					master.PI1 = cursor.getInt(cursor.getColumnIndexOrThrow("PI1"));
					master.PI2 = cursor.getInt(cursor.getColumnIndexOrThrow("PI2"));
					master.PI3 = cursor.getInt(cursor.getColumnIndexOrThrow("PI3"));

					master.PL1 = cursor.getLong(cursor.getColumnIndexOrThrow("PL1"));

					master.PS1 = cursor.getString(cursor.getColumnIndexOrThrow("PS1"));
					master.PS2 = cursor.getString(cursor.getColumnIndexOrThrow("PS2"));
					master.PS3 = cursor.getString(cursor.getColumnIndexOrThrow("PS3"));

					master.TaggedMaster = (cursor.getInt(cursor.getColumnIndexOrThrow("TaggedMaster")) == 1);

					masters.add(master);
				}
				return masters;
			} else {
				return null;
			}
		} catch (Exception ex) {
			throw new SQLiteException(ex.getMessage());
		} finally {
			// The cursor and the connection are closed even when mapping throws partway through.
			// The returned list holds only copied values, so closing here leaves it usable.
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}
	
	public List<EMobileMasterFull> listMaster(long userID, long companyID, boolean enabled)
	{
		try
		{
			// Locale.US keeps the numbers in the SQL text as ASCII digits on every device locale.
			// The template's placeholders must take userID, companyID and the 1/0 enabled flag, in
			// that order.
			return listMaster(	String.format(Locale.US, QueryHelper.listMasterFull(), 
										userID, companyID, enabled ? 1 : 0)
			);
		}
		catch(Exception ex)
		{
			throw new SQLiteException(ex.getMessage());
		}
	}

	/**
	 * Same as the five-argument overload called with an empty tag string.
	 * QueryHelper.listMasterTagged builds the template from the tags before the four values are
	 * formatted in.
	 */
	public List<EMobileMasterFull> listTaggedAccounts(long userID, long companyID, boolean enabled)
	{
		try
		{
			// The constant 2 fills the third placeholder of listMasterTagged, between companyID and
			// the enabled flag.
			return listMaster(	String.format(Locale.US, QueryHelper.listMasterTagged(""),
										userID, companyID, 2, enabled ? 1 : 0
				)
			);
		}
		catch(Exception ex)
		{
			throw new SQLiteException(ex.getMessage());
		}
	}

	public List<EMobileMasterFull> listTaggedAccounts(long userID, long companyID, int branchID, String tags, boolean enabled)
	{
		try
		{
			// The tags change only the template text. The formatted arguments are the same four as
			// in the overload above.
			return listMaster(	String.format(Locale.US, QueryHelper.listMasterTagged(tags), 
										userID, companyID, 2, enabled ? 1 : 0)
			);
		}
		catch(Exception ex)
		{
			throw new SQLiteException(ex.getMessage());
		}
	}

	/**
	 * Placeholder order is userID, companyID, type, then the enabled flag as 1 or 0.
	 */
	public List<EMobileMasterFull> listMasterByType(long userID, long companyID, int type, boolean enabled) {
		try {
			return listMaster(String.format(Locale.US, QueryHelper.listMasterFullByType(), userID, companyID, type, enabled ? 1 : 0));
		} catch (Exception ex) {
			throw new SQLiteException(ex.getMessage());
		}
	}

	public List<EMobileMasterFull> listMasterBySubType(long userID, long companyID, int type, int subType, boolean enabled) {
		try {
			// The template receives five values: userID, companyID, type, subType and the enabled
			// flag.
			return listMaster(	String.format(Locale.US, QueryHelper.listMasterFullBySubType(), 
										userID, companyID, type, subType, enabled ? 1 : 0)
			);
		} catch (Exception ex) {
			throw new SQLiteException(ex.getMessage());
		}
	}

	public List<EMobileMasterFull> listMasterByGroup(long userID, long companyID, int type, long cmGroup, boolean enabled) {
		try
		{
			// The group code is a long and fills the fourth slot, after type and before the
			// enabled flag.
			return listMaster(	String.format(Locale.US, QueryHelper.listMasterFullByGroup(), 
										userID, companyID, type, cmGroup, enabled ? 1 : 0)
			);
		}
		catch(Exception ex)
		{
			throw new SQLiteException(ex.getMessage());
		}
	}

	public List<EMobileMasterFull> listMasterByVoucher(long userID, long companyID, int type, int subType, boolean enabled)
	{
		try
		{
			// Takes the same five arguments as listMasterBySubType. Only the template differs, so
			// the filtering rule lives entirely in QueryHelper.listMasterFullByVoucher.
			return listMaster(	String.format(Locale.US, QueryHelper.listMasterFullByVoucher(), 
					userID, companyID, type, subType, enabled ? 1 : 0)
			);
		}
		catch(Exception ex)
		{
			throw new SQLiteException(ex.getMessage());
		}
	}

	/**
	 * Joins full masters of the given type and subtype with local party rows. It never returns
	 * null: the result is a list, possibly empty, with full masters first. Rows are not
	 * de-duplicated, so a code found by both queries appears twice. The two lookups open and close
	 * separate connections one after the other.
	 */
	public List<EMobileMasterFull> listPartyAccounts(long userID, long companyID, int type, int subType, boolean enabled)
	{
		List<EMobileMasterFull> masters = listMasterBySubType(userID, companyID, type, subType, enabled);
		
		if(masters == null)
		{
			// listMasterBySubType returns null when nothing matches. Replacing that with an empty
			// list lets addAll run and keeps the result non-null.
			masters = new ArrayList<EMobileMasterFull>();
		}
		List<EMobileMasterFull> localParty = listLocalPartyMasters(userID, companyID, type, subType, enabled);
		if(localParty != null && localParty.size() > 0)
		{
			masters.addAll(localParty);
		}
		return masters;
	}

	/**
	 * Fills only Code, Type, SubType, Name, Alias, Print, Group and PS1. Every other field,
	 * including DateString and Enabled, keeps the default that the EMobileMasterFull constructor
	 * gives it. Like listMaster, it returns null when no rows match.
	 */
	private List<EMobileMasterFull> listLocalPartyMasters(long userID, long companyID, int type, int subType, boolean enabled) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = this.getReadableDatabase();
			// userID, companyID and type are each passed twice because the query template takes them
			// in two places. The argument order has to match its placeholders.
			cursor = db.rawQuery(String.format(Locale.US, QueryHelper.listLocalPartyMasters(), 
					userID, companyID, type, userID, companyID, type, enabled ? 1 : 0), 
				null
			);
			if (cursor != null && cursor.getCount() > 0) {
				List<EMobileMasterFull> masters = new ArrayList<EMobileMasterFull>();
				while (cursor.moveToNext()) {
					
					EMobileMasterFull master = new EMobileMasterFull();
					master.Code = cursor.getLong(cursor.getColumnIndexOrThrow("Code"));
					master.Type = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("Type"));
					master.SubType = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("SubType"));
					
					master.Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
					master.Alias = cursor.getString(cursor.getColumnIndexOrThrow("Alias"));
					master.Print = cursor.getString(cursor.getColumnIndexOrThrow("Print"));
					master.Group = cursor.getLong(cursor.getColumnIndexOrThrow("Group"));
					// The Mobile column is stored in PS1, the same field that full masters fill
					// from their PS1 column. Callers reading PS1 from listPartyAccounts therefore
					// get mobile numbers for the local rows.
					master.PS1 = cursor.getString(cursor.getColumnIndexOrThrow("Mobile"));
					
					masters.add(master);
				}
				return masters;
			} else {
				return null;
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
		
	}

	/**
	 * Returns the first row that matches user, company and code, or null when none does. Any
	 * further rows are ignored. The column mapping repeats listMaster's, so a new column must be
	 * added here, in listMaster and in insertMasterFast.
	 */
	public EMobileMasterFull getMaster(long userID, long companyID, long code)
	{
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = this.getReadableDatabase();
			cursor = db.rawQuery(	String.format(Locale.US, QueryHelper.getMasterFull(), userID, companyID, code), 
									null
			);
			if (cursor != null && cursor.getCount() > 0) 
			{
				// A fresh cursor sits before the first row. The count check above guarantees this
				// move lands on a row.
				cursor.moveToFirst();
				EMobileMasterFull master = new EMobileMasterFull();
				
				master.Code = cursor.getLong(cursor.getColumnIndexOrThrow("Code"));
				master.Type = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("Type"));
				master.SubType = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("SubType"));
				master.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
				master.Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
				master.Alias = cursor.getString(cursor.getColumnIndexOrThrow("Alias"));
				master.Print = cursor.getString(cursor.getColumnIndexOrThrow("Print"));
				master.Group = cursor.getLong(cursor.getColumnIndexOrThrow("Group"));
				master.Enabled = (cursor.getInt(cursor.getColumnIndexOrThrow("Enabled")) == 1);

				master.B2 = (cursor.getInt(cursor.getColumnIndexOrThrow("B2")) == 1);
				master.B3 = (cursor.getInt(cursor.getColumnIndexOrThrow("B3")) == 1);
				master.B6 = (cursor.getInt(cursor.getColumnIndexOrThrow("B6")) == 1);
				master.B9 = (cursor.getInt(cursor.getColumnIndexOrThrow("B9")) == 1);
				master.B11 = (cursor.getInt(cursor.getColumnIndexOrThrow("B11")) == 1);
				master.B12 = (cursor.getInt(cursor.getColumnIndexOrThrow("B12")) == 1);
				master.B13 = (cursor.getInt(cursor.getColumnIndexOrThrow("B13")) == 1);
				master.B16 = (cursor.getInt(cursor.getColumnIndexOrThrow("B16")) == 1);
				master.B20 = (cursor.getInt(cursor.getColumnIndexOrThrow("B20")) == 1);
				master.B22 = (cursor.getInt(cursor.getColumnIndexOrThrow("B22")) == 1);
				master.B23 = (cursor.getInt(cursor.getColumnIndexOrThrow("B23")) == 1);
				master.B25 = (cursor.getInt(cursor.getColumnIndexOrThrow("B25")) == 1);

				master.C1 = cursor.getString(cursor.getColumnIndexOrThrow("C1"));
				master.C2 = cursor.getString(cursor.getColumnIndexOrThrow("C2"));
				master.C3 = cursor.getString(cursor.getColumnIndexOrThrow("C3"));
				
				master.CM1 = cursor.getLong(cursor.getColumnIndexOrThrow("CM1"));
				master.CM2 = cursor.getLong(cursor.getColumnIndexOrThrow("CM2"));
				master.CM3 = cursor.getLong(cursor.getColumnIndexOrThrow("CM3"));
				master.CM4 = cursor.getLong(cursor.getColumnIndexOrThrow("CM4"));
				master.CM5 = cursor.getLong(cursor.getColumnIndexOrThrow("CM5"));
				master.CM6 = cursor.getLong(cursor.getColumnIndexOrThrow("CM6"));
				master.CM7 = cursor.getLong(cursor.getColumnIndexOrThrow("CM7"));
				master.CM8 = cursor.getLong(cursor.getColumnIndexOrThrow("CM8"));
				master.CM10 = cursor.getLong(cursor.getColumnIndexOrThrow("CM10"));
				master.CM11 = cursor.getLong(cursor.getColumnIndexOrThrow("CM11"));
				
				master.D1 = cursor.getDouble(cursor.getColumnIndexOrThrow("D1"));
				master.D2 = cursor.getDouble(cursor.getColumnIndexOrThrow("D2"));
				master.D3 = cursor.getDouble(cursor.getColumnIndexOrThrow("D3"));
				master.D4 = cursor.getDouble(cursor.getColumnIndexOrThrow("D4"));
				master.D8 = cursor.getDouble(cursor.getColumnIndexOrThrow("D8"));
				master.D10 = cursor.getDouble(cursor.getColumnIndexOrThrow("D10"));
				master.D16 = cursor.getDouble(cursor.getColumnIndexOrThrow("D16"));
				master.D21 = cursor.getDouble(cursor.getColumnIndexOrThrow("D21"));
				master.D22 = cursor.getDouble(cursor.getColumnIndexOrThrow("D22"));
				master.D24 = cursor.getDouble(cursor.getColumnIndexOrThrow("D24"));
				master.D25 = cursor.getDouble(cursor.getColumnIndexOrThrow("D25"));
				master.D26 = cursor.getDouble(cursor.getColumnIndexOrThrow("D26"));
				
				master.I1 = cursor.getInt(cursor.getColumnIndexOrThrow("I1"));
				master.I2 = cursor.getInt(cursor.getColumnIndexOrThrow("I2"));
				master.I3 = cursor.getInt(cursor.getColumnIndexOrThrow("I3"));
				master.I5 = cursor.getInt(cursor.getColumnIndexOrThrow("I5"));
				master.I6 = cursor.getInt(cursor.getColumnIndexOrThrow("I6"));
				master.I7 = cursor.getInt(cursor.getColumnIndexOrThrow("I7"));
				master.I8 = cursor.getInt(cursor.getColumnIndexOrThrow("I8"));
				master.I13 = cursor.getInt(cursor.getColumnIndexOrThrow("I13"));
				
				master.HsnCode = cursor.getString(cursor.getColumnIndexOrThrow("HSNCode"));
				master.M1 = cursor.getString(cursor.getColumnIndexOrThrow("M1"));
				
				master.PB1 = (cursor.getInt(cursor.getColumnIndexOrThrow("PB1")) == 1);
				master.PB2 = (cursor.getInt(cursor.getColumnIndexOrThrow("PB2")) == 1);
				master.PB3 = (cursor.getInt(cursor.getColumnIndexOrThrow("PB3")) == 1);

				master.PD1 = cursor.getDouble(cursor.getColumnIndexOrThrow("PD1"));
				master.PD2 = cursor.getDouble(cursor.getColumnIndexOrThrow("PD2"));
				master.PD3 = cursor.getDouble(cursor.getColumnIndexOrThrow("PD3"));

				master.PI1 = cursor.getInt(cursor.getColumnIndexOrThrow("PI1"));
				master.PI2 = cursor.getInt(cursor.getColumnIndexOrThrow("PI2"));
				master.PI3 = cursor.getInt(cursor.getColumnIndexOrThrow("PI3"));

				master.PL1 = cursor.getLong(cursor.getColumnIndexOrThrow("PL1"));

				master.PS1 = cursor.getString(cursor.getColumnIndexOrThrow("PS1"));
				master.PS2 = cursor.getString(cursor.getColumnIndexOrThrow("PS2"));
				master.PS3 = cursor.getString(cursor.getColumnIndexOrThrow("PS3"));
				
				master.TaggedMaster = (cursor.getInt(cursor.getColumnIndexOrThrow("TaggedMaster")) == 1);

				return master;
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
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Opens and closes its own connection around the overload below. The boxed result is never
	 * null, because that overload starts from false.
	 */
	public Boolean isMasterExists(long userID, long companyID, long code) {
		SQLiteDatabase db = null;
		try {
			db = this.getReadableDatabase();
			return isMasterExists(db, userID, companyID, code);
		} catch (Exception ex) {
			throw new SQLiteException(ex.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * Lets a caller that already holds a connection, for example inside a transaction, check
	 * existence without closing it. This overload closes only its cursor; the connection stays the
	 * caller's. Any row count above zero counts as found, whatever columns the template selects.
	 */
	public Boolean isMasterExists(SQLiteDatabase db, long userID, long companyID, long code) {
		Boolean exists = false;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(String.format(Locale.US, QueryHelper.isMasterFullExists(), 
					userID, companyID, code), 
				null
			);
			if (cursor != null && cursor.getCount() > 0) {
				exists = true;
			}
		} catch (Exception ex) {
			throw new SQLiteException(ex.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exists;
	}

	public void saveMasterFast(long userID, List<EMobileMasterFull> masters) {
		try {
			// A null or empty list does nothing. Dates are converted before anything is deleted,
			// so a date that fails to parse aborts the call with no rows touched.
			if ((masters != null) && (masters.size() > 0)) {
				// Existing rows with the same user, company and code are removed first, so the
				// insert that follows cannot leave two copies of a master. The delete and the
				// insert each run in their own transaction.
				convertToSQLiteDateTimeFast(masters);
				deleteMaster(userID, masters);
				insertMasterFast(userID, masters);
			}
		} catch (Exception ex) {
			throw new SQLiteException(ex.getMessage());
		}
	}

	/**
	 * Rewrites each row's DateString in place from the app's own format to the SQLite format, so
	 * the caller's objects hold the new string afterwards. Both formatters are created once per
	 * call and reused for every row. A DateString that the custom format cannot parse throws
	 * ParseException, and a null one throws as well; saveMasterFast turns either into
	 * SQLiteException.
	 */
	private void convertToSQLiteDateTimeFast(List<EMobileMasterFull> rows) throws ParseException {
		SimpleDateFormat customSdf = createCustomDateTimeFormat();
		SimpleDateFormat sqliteSdf = createSQLiteDateTimeFormat();
		int size = rows.size();
		for (int i = 0; i < size; i++) {
			EMobileMasterFull row = rows.get(i);
			row.DateString = sqliteSdf.format(customSdf.parse(row.DateString));
		}
	}

	/**
	 * Removes every row for the user and type in one transaction. type is used twice: once to
	 * choose the template and once as its second formatted value.
	 */
	public void deleteMasterFast(long userID, int type) {
		SQLiteDatabase db = null;
		try {
			String delQry = String.format(Locale.US, QueryHelper.deleteMasterFull(type), userID, type);
			db = this.getReadableDatabase();
			db.beginTransactionNonExclusive();
			db.execSQL(delQry);
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			throw new SQLiteException(ex.getMessage());
		} finally {
			if (db != null) {
				// endTransaction commits only if setTransactionSuccessful ran. After any exception
				// the delete is rolled back.
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Issues one delete per row inside a single transaction, so either all the listed rows are
	 * removed or none are. An empty list commits a transaction that does nothing. A null list
	 * throws before the loop, and the exception is rewrapped.
	 */
	public void deleteMaster(long userID, List<EMobileMasterFull> masters) {
		SQLiteDatabase db = null;
		try {
			db = this.getReadableDatabase();
			db.beginTransactionNonExclusive();
			int mSize = masters.size();
			for (int m = 0; m < mSize; m++) {
				EMobileMasterFull row = masters.get(m);
				// Each row is matched by user, its own CompanyID and its Code, so one call can
				// delete rows across companies.
				String delQry = String.format(Locale.US, QueryHelper.deleteMaster(), userID, row.CompanyID, row.Code);
				db.execSQL(delQry);
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			throw new SQLiteException(ex.getMessage());
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Compiles the insert once, then binds, executes and clears it for each row, all in one
	 * transaction. Parameter numbers must match the column order in QueryHelper.insertMasterFull.
	 * Note that CM5 and CM6 are bound last, at 72 and 73 after Stamp, while CM7 takes slot 31.
	 */
	private void insertMasterFast(long userID, List<EMobileMasterFull> masters) {
		SQLiteDatabase db = null;
		SQLiteStatement statement = null;
		try {
			String ins = String.format(Locale.US, QueryHelper.insertMasterFull());
			db = this.getReadableDatabase();
			db.beginTransactionNonExclusive();
			statement = db.compileStatement(ins);
			int mSize = masters.size();
			for (int m = 0; m < mSize; m++) {
				EMobileMasterFull row = masters.get(m);
				// Every row is written under the single userID argument. CompanyID and Code come
				// from each row.
				statement.bindLong(1, userID);
				statement.bindLong(2, row.CompanyID);
				statement.bindLong(3, row.Code);
				// Type and SubType are bytes widened to long, so a negative byte is stored as a
				// negative number.
				statement.bindLong(4, row.Type);
				statement.bindLong(5, row.SubType);
				// Android's bindString rejects null. DateString, Name, Alias and Print are bound
				// without a fallback, so they must be non-null, or the whole batch fails and rolls
				// back.
				statement.bindString(6, row.DateString);
				statement.bindString(7, row.Name);
				statement.bindString(8, row.Alias);
				statement.bindString(9, row.Print);
				statement.bindLong(10, row.Group);
				statement.bindLong(11, row.Enabled ? 1 : 0);

				statement.bindLong(12, row.B2 ? 1 : 0);
				statement.bindLong(13, row.B3 ? 1 : 0);
				statement.bindLong(14, row.B6 ? 1 : 0);
				statement.bindLong(15, row.B9 ? 1 : 0);
				statement.bindLong(16, row.B11 ? 1 : 0);
				statement.bindLong(17, row.B12 ? 1 : 0);
				statement.bindLong(18, row.B13 ? 1 : 0);
				statement.bindLong(19, row.B16 ? 1 : 0);
				statement.bindLong(20, row.B20 ? 1 : 0);
				statement.bindLong(21, row.B22 ? 1 : 0);
				statement.bindLong(22, row.B23 ? 1 : 0);
				statement.bindLong(23, row.B25 ? 1 : 0);

				// Null C1 to C3 values are stored as an empty string, because bindString rejects
				// null.
				statement.bindString(24, (row.C1 == null ? "" :row.C1));
				statement.bindString(25, (row.C2 == null ? "" :row.C2));
				statement.bindString(26, (row.C3 == null ? "" :row.C3));

				statement.bindLong(27, row.CM1);
				statement.bindLong(28, row.CM2);
				statement.bindLong(29, row.CM3);
				statement.bindLong(30, row.CM4);
				statement.bindLong(31, row.CM7);
				statement.bindLong(32, row.CM8);
				statement.bindLong(33, row.CM10);
				statement.bindLong(34, row.CM11);

				statement.bindDouble(35, row.D1);
				statement.bindDouble(36, row.D2);
				statement.bindDouble(37, row.D3);
				statement.bindDouble(38, row.D4);
				statement.bindDouble(39, row.D8);
				statement.bindDouble(40, row.D10);
				statement.bindDouble(41, row.D16);
				statement.bindDouble(42, row.D21);
				statement.bindDouble(43, row.D22);
				statement.bindDouble(44, row.D24);
				statement.bindDouble(45, row.D25);
				statement.bindDouble(46, row.D26);

				statement.bindLong(47, row.I1);
				statement.bindLong(48, row.I2);
				statement.bindLong(49, row.I3);
				statement.bindLong(50, row.I5);
				statement.bindLong(51, row.I6);
				statement.bindLong(52, row.I7);
				statement.bindLong(53, row.I8);
				statement.bindLong(54, row.I13);

				statement.bindString(55, (row.HsnCode == null ? "" :row.HsnCode));
				statement.bindString(56, (row.M1 == null ? "" : row.M1));

				statement.bindLong(57, row.PB1 ? 1 : 0);
				statement.bindLong(58, row.PB2 ? 1 : 0);
				statement.bindLong(59, row.PB3 ? 1 : 0);

				statement.bindDouble(60, row.PD1);
				statement.bindDouble(61, row.PD2);
				statement.bindDouble(62, row.PD3);

				statement.bindLong(63, row.PI1);
				statement.bindLong(64, row.PI2);
				statement.bindLong(65, row.PI3);

				statement.bindLong(66, row.PL1);

				statement.bindString(67, (row.PS1 == null ? "" : row.PS1));
				statement.bindString(68, (row.PS2 == null ? "" : row.PS2));
				statement.bindString(69, (row.PS3 == null ? "" : row.PS3));
				
				statement.bindLong(70, row.TaggedMaster ? 1 : 0);
				// Stamp is written here but never read back by listMaster or getMaster.
				statement.bindLong(71, row.Stamp);
				statement.bindLong(72, row.CM5);
				statement.bindLong(73, row.CM6);
				statement.execute();
				// Clears every parameter so the next row starts from a blank statement. Each index
				// is bound again anyway.
				statement.clearBindings();
			}
			// The whole batch shares one transaction, so a failure on any row rolls back every
			// insert made in this call.
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			throw new SQLiteException(ex.getMessage());
		} finally {
			// The statement is closed before the transaction ends and the connection closes,
			// because it was compiled against that connection.
			if (statement != null) {
				statement.close();
			}
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}
}
