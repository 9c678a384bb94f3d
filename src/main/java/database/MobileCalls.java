/*
 * Stores and reads call allocations, their detail records and call reports in local SQLite tables,
 * always scoped to one user ID. Writes follow an upsert path: saveCallInfo runs a CallInfo pass
 * and then a CallDetail pass over a list, and saveReport handles one report; each runs an
 * existence query before choosing an update or an insert. Reads fill a QueryHelper format string
 * with the user ID and quote-doubled text, run it as raw SQL, and map each cursor row onto a new
 * entity. The helpers close the handle they end up using in their finally blocks, so a handle
 * passed into one of them can't be reused afterwards. Exceptions raised inside each method's try
 * block are rethrown as SQLiteException carrying only the original message.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobileCallAllocations;
import entities.EMobileCallInfo;
import entities.EMobileCallReportVoucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import utilities.Cache;

/**
 * All database handles used here come from the inherited getReadableDatabase and
 * getWritableDatabase.
 */
public class MobileCalls extends Base {

    /**
     * Created once in the constructor and read only by editReport and addReport, which store
     * cache.getUserName() in the Username column of each report row.
     */
    Cache cache;

    /**
     * Passes the context to Base and creates the Cache that later supplies report user names.
     */
    public MobileCalls(Context context) {
        super(context);
        cache = new Cache();
    }

    /**
     * Doubles each single quote so that text placed inside a single-quoted SQL literal keeps its
     * quotes as data, e.g. it's becomes it''s. A null value passes through as null, and
     * String.format then writes it as the four letters null.
     */
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Upserts each allocation into CallInfo, then, in a second loop over the same list, its
     * CallDetail record; both loops key rows on a trimmed call number, VoucherCode and UserID. No
     * transaction spans the loops, so rows written before a failure stay written, and a failure in
     * the first loop skips the second entirely. An empty list writes nothing; a null list, or a
     * null CallNo or CallDetail in an element, raises a NullPointerException that is rewrapped as
     * SQLiteException.
     */
    public void saveCallInfo(long UserID, List<EMobileCallAllocations> calls) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // insert or update call info
            for (EMobileCallAllocations mc : calls) {
                // Each helper called in this loop closes the database it receives, so each is
                // given a freshly opened handle.
                if (isCallExists(getWritableDatabase(), UserID, mc)) {
                    editCallInfo(getWritableDatabase(), UserID, mc);
                    continue;
                }
                // db now holds the latest handle opened in this method, and the finally block
                // closes whatever db last held; addCallInfo itself replaces this argument with its
                // own handle.
                db = getWritableDatabase();
                addCallInfo(db, UserID, mc);
            }
        } catch (Exception e) {
            // Only the message survives the rewrap; the original exception type and stack trace
            // are not carried over.
            throw new android.database.sqlite.SQLiteException(e.getMessage());
        }

        // Runs only after every CallInfo row in the list was written, and visits the allocations
        // in the same order.
        try {
            for (EMobileCallAllocations mc : calls) {
                // The detail check keys on mc.CallDetail.CallNo, which need not equal the
                // allocation's own CallNo used in the first pass.
                if (isCallDetailsExists(getWritableDatabase(), UserID, mc)) {
                    // editCallDetails opens its own handle, so the db passed here is never used
                    // for the update, even if it is already closed.
                    editCallDetails(db, UserID, mc);
                    continue;
                }
                db = getWritableDatabase();
                // addCallDetails also replaces this argument with its own readable handle before
                // inserting.
                addCallDetails(db, UserID, mc);
            }
        } catch (Exception ex) {
            throw new android.database.sqlite.SQLiteException(ex.getMessage());
        } finally {
            // Closes the handle db last held; with an empty list that is the handle opened at the
            // start of the method, since no helper ran.
            if (db != null)
                db.close();
            if (db != null)
                db.close();
        }
    }

    /**
     * Returns true when the QueryHelper.isCallExists query, filled with the quote-doubled trimmed
     * CallNo, UserID and VoucherCode in that order, yields at least one row. It closes both the
     * cursor and the handle it was given.
     */
    private boolean isCallExists(SQLiteDatabase db, long UserID, EMobileCallAllocations mc) {
        Cursor c = null;
        try {
            // Locale.US keeps numbers in plain ASCII digits whatever the device locale, so UserID
            // 42 is written as 42 in the SQL text.
            String sql = String.format(Locale.US, QueryHelper.isCallExists(), escapeQuotes(mc.CallNo.trim()), UserID, mc.VoucherCode);
            c = db.rawQuery(sql, null);
            // A null cursor is treated the same as an empty result, meaning not found.
            return (c != null && c.getCount() > 0);
        } catch (Exception e) {
            throw new android.database.sqlite.SQLiteException(e.getMessage());
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }
    }

    /**
     * Overwrites every CallInfo column of the row matching the trimmed CallNo, VoucherCode and
     * UserID, including those three keys, which get the same values back. If no row matches,
     * update changes nothing and raises no error. The passed handle is closed afterwards.
     */
    private void editCallInfo(SQLiteDatabase db, long UserID, EMobileCallAllocations mc) {
        ContentValues values = null;
        String whereClause = "";
        try {
            values = new ContentValues();
            values.put("CallStatusName", mc.CallSubStatusName);
            values.put("CallStatus", mc.CallSubStatus);
            values.put("Date", mc.DateString);
            values.put("Time", mc.TimeString);
            values.put("ActionDate", mc.ActionDateString);
            values.put("ActionTime ", mc.ActionTimeString);
            values.put("CompanyCode", mc.CompanyID);
            values.put("CompanyName", mc.CompanyName);
            values.put("PartyName", mc.ContactOrPartyName);
            values.put("PartyCode", mc.ContactOrPartyCode);
            values.put("VoucherCode", mc.VoucherCode);
            // VoucherNo and CallNo are stored trimmed, so a value saved as " A1 " is found later
            // as "A1"; a null VoucherNumber or CallNo throws here and is rewrapped.
            values.put("VoucherNo", mc.VoucherNumber.trim());
            values.put("CallNo", mc.CallNo.trim());
            values.put("TranType", mc.Trantype);
            values.put("ExecutiveCode", mc.ExecutiveCode);
            values.put("ExecutiveName", mc.ExecutiveName);
            values.put("UserID", UserID);
            // String.format has no arguments here and returns the text unchanged; the three ?
            // parameters are bound as strings, so these values need no quote escaping.
            whereClause = String.format("[CallNo] = ? AND [VoucherCode] = ? AND [UserID] = ?");
            // The bound CallNo is trimmed the same way as the stored value, so the match agrees
            // with what addCallInfo writes.
            db.update("CallInfo", values, whereClause, new String[]{String.valueOf(mc.CallNo.trim()), String.valueOf(mc.VoucherCode), String.valueOf(UserID)});
        } catch (Exception e) {
            throw new android.database.sqlite.SQLiteException(e.getMessage());
        } finally {
            if (values != null)
                values.clear();
            if (db != null)
                db.close();
        }
    }

    /**
     * Inserts one CallInfo row with the same columns editCallInfo sets. The db argument is
     * overwritten by a handle from getReadableDatabase before use, and that handle is closed in
     * the finally block. insertOrThrow raises on a constraint failure, such as a duplicate key if
     * the table declares one, and that becomes an SQLiteException.
     */
    public void addCallInfo(SQLiteDatabase db, long UserID, EMobileCallAllocations mc) {
        ContentValues values = null;
        db = getReadableDatabase();
        try {
            values = new ContentValues();
            values.put("CallStatusName", mc.CallSubStatusName);
            values.put("CallStatus", mc.CallSubStatus);
            values.put("Date", mc.DateString);
            values.put("Time", mc.TimeString);
            values.put("ActionDate", mc.ActionDateString);
            values.put("ActionTime ", mc.ActionTimeString);
            values.put("CompanyCode", mc.CompanyID);
            values.put("CompanyName", mc.CompanyName);
            values.put("PartyName", mc.ContactOrPartyName);
            values.put("PartyCode", mc.ContactOrPartyCode);
            values.put("VoucherCode", mc.VoucherCode);
            values.put("VoucherNo", mc.VoucherNumber.trim());
            values.put("CallNo", mc.CallNo.trim());
            values.put("TranType", mc.Trantype);
            values.put("ExecutiveCode", mc.ExecutiveCode);
            values.put("ExecutiveName", mc.ExecutiveName);
            values.put("UserID", UserID);

            db.insertOrThrow("CallInfo", null, values);
        } catch (Exception e) {
            throw new android.database.sqlite.SQLiteException(e.getMessage());
        } finally {
            if (values != null)
                values.clear();
            if (db != null)
                db.close();
        }
    }

    /**
     * Same pattern as isCallExists, but runs the QueryHelper.isCallDetailsExists query keyed on
     * the detail's own trimmed CallNo, then UserID and VoucherCode; it closes the cursor and the
     * passed handle.
     */
    private boolean isCallDetailsExists(SQLiteDatabase db, long UserID, EMobileCallAllocations mc) {
        Cursor c = null;
        try {
            String sql = String.format(Locale.US, QueryHelper.isCallDetailsExists(), escapeQuotes(mc.CallDetail.CallNo.trim()), UserID, mc.VoucherCode);
            c = db.rawQuery(sql, null);
            return (c != null && c.getCount() > 0);
        } catch (Exception e) {
            throw new android.database.sqlite.SQLiteException(e.getMessage());
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }
    }

    /**
     * Updates the CallDetail row matching the detail's trimmed CallNo, the allocation's
     * VoucherCode and UserID, writing every detail column. The db argument is replaced by a new
     * readable handle before use, and only that handle is closed.
     */
    private void editCallDetails(SQLiteDatabase db, long UserID, EMobileCallAllocations mc) {
        ContentValues values = null;
        String whereClause = "";
        db = getReadableDatabase();
        try {
            values = new ContentValues();
            values.put("CreationDate", mc.CallDetail.CreationDateString);
            values.put("CreationTime", mc.CallDetail.CreationTimeString);
            values.put("ReceiptRemark", mc.CallDetail.ReceiptRemark);
            values.put("SeriesName", mc.CallDetail.SeriesName);
            values.put("ActionRemark", mc.CallDetail.ActionRemark);
            values.put("PartyName", mc.CallDetail.ContactOrPartyName);
            values.put("PartyCode", mc.CallDetail.ContactOrParty);
            // VoucherCode comes from the allocation rather than from CallDetail, which keeps the
            // detail row keyed the same way as its CallInfo row.
            values.put("VoucherCode", mc.VoucherCode);
            values.put("NextActionCode", mc.CallDetail.NextActionCode);
            values.put("NextAction", mc.CallDetail.NextActionName);
            values.put("SeriesCode", mc.CallDetail.SeriesCode);
            values.put("NextActionDate", mc.CallDetail.NextActionDateString);
            values.put("NextActionTime", mc.CallDetail.NextActionTimeString);
            values.put("AllocationDate", mc.CallDetail.AllocationDateString);
            values.put("AllocationTime", mc.CallDetail.AllocationTimeString);
            values.put("ExecutiveCode", mc.CallDetail.ExecutiveCode);
            // CallStatusName is also taken from the allocation, so after a save both tables carry
            // the same status name.
            values.put("CallStatusName", mc.CallSubStatusName);
            values.put("ExecutiveName", mc.CallDetail.ExecutiveName);
            values.put("CallNo", mc.CallDetail.CallNo.trim());
            values.put("UserID", UserID);
            whereClause = String.format("[CallNo] = ? AND [VoucherCode] = ? AND [UserID] = ?");
            db.update("CallDetail", values, whereClause, new String[]{String.valueOf(mc.CallDetail.CallNo.trim()), String.valueOf(mc.VoucherCode), String.valueOf(UserID)});

        } catch (Exception e) {
            throw new android.database.sqlite.SQLiteException(e.getMessage());
        } finally {
            if (values != null)
                values.clear();
            if (db != null)
                db.close();
        }
    }

    /**
     * Inserts the CallDetail row built exactly as in editCallDetails, through a handle it opens
     * itself; the argument is ignored and the handle opened here is closed in finally.
     */
    public void addCallDetails(SQLiteDatabase db, long UserID, EMobileCallAllocations mc) {
        ContentValues values = null;
        db = getReadableDatabase();
        try {
            values = new ContentValues();
            values.put("CreationDate", mc.CallDetail.CreationDateString);
            values.put("CreationTime", mc.CallDetail.CreationTimeString);
            values.put("ReceiptRemark", mc.CallDetail.ReceiptRemark);
            values.put("SeriesName", mc.CallDetail.SeriesName);
            values.put("ActionRemark", mc.CallDetail.ActionRemark);
            values.put("PartyName", mc.CallDetail.ContactOrPartyName);
            values.put("PartyCode", mc.CallDetail.ContactOrParty);
            values.put("VoucherCode", mc.VoucherCode);
            values.put("NextActionCode", mc.CallDetail.NextActionCode);
            values.put("NextAction", mc.CallDetail.NextActionName);
            values.put("SeriesCode", mc.CallDetail.SeriesCode);
            values.put("NextActionDate", mc.CallDetail.NextActionDateString);
            values.put("NextActionTime", mc.CallDetail.NextActionTimeString);
            values.put("AllocationDate", mc.CallDetail.AllocationDateString);
            values.put("AllocationTime", mc.CallDetail.AllocationTimeString);
            values.put("ExecutiveCode", mc.CallDetail.ExecutiveCode);
            values.put("CallStatusName", mc.CallSubStatusName);
            values.put("ExecutiveName", mc.CallDetail.ExecutiveName);
            values.put("CallNo", mc.CallDetail.CallNo.trim());
            values.put("UserID", UserID);
            db.insertOrThrow("CallDetail", null, values);

        } catch (Exception e) {
            throw new android.database.sqlite.SQLiteException(e.getMessage());
        } finally {
            if (values != null)
                values.clear();
            if (db != null)
                db.close();
        }
    }

    /**
     * fromDate is used as the start of the range and toDate as its end.
     */
    public List<EMobileCallAllocations> getCallInfo(long UserID, String fromDate, String toDate) {
        // Delegates unchanged to getData.
        return getData(UserID, fromDate, toDate);
    }

    /**
     * Lists rows carrying the CallInfo columns for the user between two date strings, which are
     * passed as text, so the range works only as far as their format matches what the query
     * compares against. Returns null, not an empty list, when nothing matches, so callers must
     * check for null.
     */
    public List<EMobileCallAllocations> getData(long UserID, String fromDate, String toDate) {
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = getReadableDatabase();
            // Argument order must match the template's placeholders: UserID first, then fromDate
            // and toDate.
            String sql = String.format(Locale.US, QueryHelper.listCalls(), UserID, escapeQuotes(fromDate), escapeQuotes(toDate));
            c = db.rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                List<EMobileCallAllocations> callinfo = new ArrayList<>();
                // A fresh cursor sits before its first row, so moveToNext visits each row exactly
                // once, starting with the first.
                while (c.moveToNext()) {
                    EMobileCallAllocations ci = new EMobileCallAllocations();
                    // getColumnIndexOrThrow throws if the query omits a column, and that failure
                    // is rewrapped like any other.
                    ci.DateString = c.getString(c.getColumnIndexOrThrow("Date"));
                    ci.TimeString = c.getString(c.getColumnIndexOrThrow("Time"));
                    // Reads fill ActionDate and ActionTime, while the writers store from
                    // ActionDateString and ActionTimeString; code that uses a loaded allocation
                    // must read the first pair.
                    ci.ActionDate = c.getString(c.getColumnIndexOrThrow("ActionDate"));
                    ci.ActionTime = c.getString(c.getColumnIndexOrThrow("ActionTime"));
                    ci.CompanyID = c.getLong(c.getColumnIndexOrThrow("CompanyCode"));
                    ci.CompanyName = c.getString(c.getColumnIndexOrThrow("CompanyName"));
                    ci.ContactOrPartyName = c.getString(c.getColumnIndexOrThrow("PartyName"));
                    ci.ContactOrPartyCode = c.getLong(c.getColumnIndexOrThrow("PartyCode"));
                    ci.VoucherNumber = c.getString(c.getColumnIndexOrThrow("VoucherNo"));
                    ci.VoucherCode = c.getInt(c.getColumnIndexOrThrow("VoucherCode"));
                    ci.CallNo = c.getString(c.getColumnIndexOrThrow("CallNo"));
                    ci.CallSubStatus = c.getLong(c.getColumnIndexOrThrow("CallStatus"));
                    ci.CallSubStatusName = c.getString(c.getColumnIndexOrThrow("CallStatusName"));
                    ci.ExecutiveCode = c.getLong(c.getColumnIndexOrThrow("ExecutiveCode"));
                    ci.ExecutiveName = c.getString(c.getColumnIndexOrThrow("ExecutiveName"));
                    ci.Trantype = c.getInt(c.getColumnIndexOrThrow("TranType"));
                    callinfo.add(ci);
                }
                return callinfo;
            }
        } catch (Exception e) {
            throw new android.database.sqlite.SQLiteException(e.getMessage());
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }
        // Reached only when the cursor is null or has no rows.
        return null;
    }

    /**
     * Loads the first row of the QueryHelper.getReportData query for the user and call number into
     * an EMobileCallInfo, or returns null when no row matches.
     */
    public EMobileCallInfo getReportData(long UserID, String CallNo) {
        SQLiteDatabase db = null;
        Cursor c = null;
        EMobileCallInfo eci = null;
        try {
            db = getReadableDatabase();
            // Placeholders are UserID, then the quote-doubled CallNo; unlike the existence checks,
            // CallNo is not trimmed here.
            String sql = String.format(Locale.US, QueryHelper.getReportData(), UserID, escapeQuotes(CallNo));
            c = db.rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                // Only the first row is mapped; any further matching rows are ignored.
                c.moveToFirst();
                eci = new EMobileCallInfo();
                eci.CreationDateString = c.getString(c.getColumnIndexOrThrow("CreationDate"));
                eci.CreationTimeString = c.getString(c.getColumnIndexOrThrow("CreationTime"));
                eci.ReceiptRemark = c.getString(c.getColumnIndexOrThrow("ReceiptRemark"));
                eci.SeriesName = c.getString(c.getColumnIndexOrThrow("SeriesName"));
                eci.ActionRemark = c.getString(c.getColumnIndexOrThrow("ActionRemark"));
                eci.ContactOrPartyName = c.getString(c.getColumnIndexOrThrow("PartyName"));
                eci.ContactOrParty = c.getLong(c.getColumnIndexOrThrow("PartyCode"));
                eci.VoucherCode = c.getLong(c.getColumnIndexOrThrow("VoucherCode"));
                eci.NextActionCode = c.getLong(c.getColumnIndexOrThrow("NextActionCode"));
                eci.NextActionName = c.getString(c.getColumnIndexOrThrow("NextAction"));
                eci.NextActionDateString = c.getString(c.getColumnIndexOrThrow("NextActionDate"));
                eci.NextActionTimeString = c.getString(c.getColumnIndexOrThrow("NextActionTime"));
                eci.AllocationDateString = c.getString(c.getColumnIndexOrThrow("AllocationDate"));
                eci.AllocationTimeString = c.getString(c.getColumnIndexOrThrow("AllocationTime"));
                eci.ExecutiveCode = c.getLong(c.getColumnIndexOrThrow("ExecutiveCode"));
                eci.ExecutiveName = c.getString(c.getColumnIndexOrThrow("ExecutiveName"));
                eci.CallNo = c.getString(c.getColumnIndexOrThrow("CallNo"));
                eci.SeriesCode = c.getLong(c.getColumnIndexOrThrow("SeriesCode"));
            }
        } catch (Exception e) {
            throw new android.database.sqlite.SQLiteException(e.getMessage());
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }
        return eci;
    }

    /**
     * Upserts one report keyed on its CallNo, Code and UserID. The existence check closes the
     * handle it is given, so the update or insert each receives a new one, and the finally block
     * closes whatever db holds. After an insert callReport.MID holds the new row ID; after an
     * update MID keeps its old value.
     */
    public void saveReport(long UserID, EMobileCallReportVoucher callReport) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            if (isCallReportExists(db, UserID, callReport)) {
                // Keys come from the report itself, and editReport writes the same CallNo and Code
                // back, so an edit never moves a row to a different key.
                editReport(getWritableDatabase(), UserID, callReport.CallNo, callReport.Code, callReport);
                return;
            }
            addReport(getWritableDatabase(), UserID, callReport);
        } catch (Exception ex) {
            throw new android.database.sqlite.SQLiteException(ex.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Rewrites every CallReport column of the row matching ReportCallNo, Code and UserID, then
     * closes the passed handle. CallNo is bound untrimmed, unlike in the call tables, so it must
     * match the stored text exactly.
     */
    private void editReport(SQLiteDatabase db, long UserID, String CallNo, long Code, EMobileCallReportVoucher report) {
        ContentValues values = null;
        String whereClause = "";
        try {
            values = new ContentValues();
            values.put("ClosureRemark", report.ClosureRemarks);
            values.put("ActionTakenRemark", report.ActionTakenRemarks);
            values.put("DateTime", report.ActionDateString);
            values.put("CurrentDateTime", report.CurrentDateString);
            values.put("Code", report.Code);
            values.put("ReportCallNo", report.CallNo);
            values.put("Location", report.Location);
            values.put("Type", report.Type);
            // Both status name columns receive the String.valueOf text of the report's status
            // fields rather than a separate name field.
            values.put("CallSubStatusName", String.valueOf(report.CallSubStatus));
            values.put("CallStatusName", String.valueOf(report.CallStatus));
            values.put("Status", report.Status);
            values.put("NextAction", report.CallNextAction);
            values.put("Latitude", report.Latitude);
            values.put("Longitude", report.Longitude);
            values.put("UserID", UserID);
            values.put("TranType", report.Trantype);
            values.put("ExecutiveCode", report.ExecutiveCode);
            values.put("CompanyID", report.CompanyID);
            values.put("SeriesCode", report.SeriesCode);
            values.put("CreationDateTime", report.DateString);
            values.put("UID", report.UID);
            // Username is taken from the Cache at save time, not from the report, so it reflects
            // the user cached when the save runs.
            values.put("Username", cache.getUserName());
            // All three keys are bound as strings; CallNo here is the method argument, which
            // saveReport takes from the same report.
            whereClause = String.format("[ReportCallNo] = ? AND [Code] = ? AND [UserID] = ?");
            db.update("CallReport", values, whereClause, new String[]{String.valueOf(CallNo), String.valueOf(Code), String.valueOf(UserID)});
        } catch (Exception ex) {
            throw new android.database.sqlite.SQLiteException(ex.getMessage());
        } finally {
            if (values != null)
                values.clear();
            if (db != null)
                db.close();
        }
    }

    /**
     * True when the QueryHelper.isReportExists query, filled with the quote-doubled CallNo, UserID
     * and Code in that order, returns a row. CallNo is not trimmed, matching how editReport binds
     * it. It closes the cursor and the passed handle.
     */
    private boolean isCallReportExists(SQLiteDatabase db, long UserID, EMobileCallReportVoucher report) {
        Cursor c = null;
        try {
            String sql = String.format(Locale.US, QueryHelper.isReportExists(), escapeQuotes(report.CallNo), UserID, report.Code);
            c = db.rawQuery(sql, null);
            return (c != null && c.getCount() > 0);
        } catch (Exception ex) {
            throw new android.database.sqlite.SQLiteException(ex.getMessage());
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }
    }

    /**
     * Inserts one CallReport row with the same columns editReport writes, then closes the passed
     * handle.
     */
    public void addReport(SQLiteDatabase db, long UserID, EMobileCallReportVoucher report) {
        ContentValues values = null;
        try {
            values = new ContentValues();
            values.put("ClosureRemark", report.ClosureRemarks);
            values.put("ActionTakenRemark", report.ActionTakenRemarks);
            values.put("DateTime", report.ActionDateString);
            values.put("Code", report.Code);
            values.put("ReportCallNo", report.CallNo);
            values.put("Location", report.Location);
            values.put("CallSubStatusName", String.valueOf(report.CallSubStatus));
            values.put("CallStatusName", String.valueOf(report.CallStatus));
            values.put("Status", report.Status);
            values.put("Type", report.Type);
            values.put("NextAction", report.CallNextAction);
            values.put("Username", cache.getUserName());
            values.put("Latitude", report.Latitude);
            values.put("Longitude", report.Longitude);
            values.put("TranType", report.Trantype);
            values.put("ExecutiveCode", report.ExecutiveCode);
            values.put("UserID", UserID);
            values.put("SeriesCode", report.SeriesCode);
            values.put("CreationDateTime", report.DateString);
            values.put("CurrentDateTime", report.CurrentDateString);
            values.put("UID", report.UID);
            values.put("CompanyID", report.CompanyID);

            // insertOrThrow returns the new row ID, which is written back into the report; on
            // failure it throws before MID is assigned, so MID keeps its previous value.
            report.MID = db.insertOrThrow("CallReport", null, values);
        } catch (Exception ex) {
            throw new android.database.sqlite.SQLiteException(ex.getMessage());
        } finally {
            if (values != null)
                values.clear();
            if (db != null)
                db.close();
        }
    }

    /**
     * Single-date variant; forwards to getPendingCallData with the one date.
     */
    public List<EMobileCallAllocations> getPendingCallInfo(long UserID, String fromDate) {
        return getPendingCallData(UserID, fromDate);
    }

    /**
     * Same row mapping as getData, but runs QueryHelper.listPendingCalls with a single date;
     * returns null when nothing matches.
     */
    public List<EMobileCallAllocations> getPendingCallData(long UserID, String date) {
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = getReadableDatabase();
            // Placeholders are UserID, then the quote-doubled date.
            String sql = String.format(Locale.US, QueryHelper.listPendingCalls(), UserID, escapeQuotes(date));
            c = db.rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                List<EMobileCallAllocations> callinfo = new ArrayList<>();
                while (c.moveToNext()) {
                    EMobileCallAllocations ci = new EMobileCallAllocations();
                    ci.DateString = c.getString(c.getColumnIndexOrThrow("Date"));
                    ci.TimeString = c.getString(c.getColumnIndexOrThrow("Time"));
                    ci.ActionDate = c.getString(c.getColumnIndexOrThrow("ActionDate"));
                    ci.ActionTime = c.getString(c.getColumnIndexOrThrow("ActionTime"));
                    ci.CompanyID = c.getLong(c.getColumnIndexOrThrow("CompanyCode"));
                    ci.CompanyName = c.getString(c.getColumnIndexOrThrow("CompanyName"));
                    ci.ContactOrPartyName = c.getString(c.getColumnIndexOrThrow("PartyName"));
                    ci.ContactOrPartyCode = c.getLong(c.getColumnIndexOrThrow("PartyCode"));
                    ci.VoucherNumber = c.getString(c.getColumnIndexOrThrow("VoucherNo"));
                    ci.VoucherCode = c.getInt(c.getColumnIndexOrThrow("VoucherCode"));
                    ci.CallNo = c.getString(c.getColumnIndexOrThrow("CallNo"));
                    ci.CallSubStatus = c.getLong(c.getColumnIndexOrThrow("CallStatus"));
                    ci.CallSubStatusName = c.getString(c.getColumnIndexOrThrow("CallStatusName"));
                    ci.ExecutiveCode = c.getLong(c.getColumnIndexOrThrow("ExecutiveCode"));
                    ci.ExecutiveName = c.getString(c.getColumnIndexOrThrow("ExecutiveName"));
                    ci.Trantype = c.getInt(c.getColumnIndexOrThrow("TranType"));
                    callinfo.add(ci);
                }
                return callinfo;
            }
        } catch (Exception e) {
            throw new android.database.sqlite.SQLiteException(e.getMessage());
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }
        // Null, not an empty list, signals that no pending call matched.
        return null;
    }

    /**
     * Range variant of getPendingCallInfo; both dates are forwarded unchanged.
     */
    public List<EMobileCallAllocations> getPendingCallInfo(long UserID, String fromDate, String toDate) {
        return getPendingCallData(UserID, fromDate, toDate);
    }

    /**
     * Same row mapping as getData, using QueryHelper.listPendingCallsDateWise filled with UserID,
     * fromDate and toDate in that order; returns null when no row matches.
     */
    public List<EMobileCallAllocations> getPendingCallData(long UserID, String fromDate, String toDate) {
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = getReadableDatabase();
            String sql = String.format(Locale.US, QueryHelper.listPendingCallsDateWise(), UserID, escapeQuotes(fromDate), escapeQuotes(toDate));
            c = db.rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                List<EMobileCallAllocations> callinfo = new ArrayList<>();
                while (c.moveToNext()) {
                    EMobileCallAllocations ci = new EMobileCallAllocations();
                    ci.DateString = c.getString(c.getColumnIndexOrThrow("Date"));
                    ci.TimeString = c.getString(c.getColumnIndexOrThrow("Time"));
                    ci.ActionDate = c.getString(c.getColumnIndexOrThrow("ActionDate"));
                    ci.ActionTime = c.getString(c.getColumnIndexOrThrow("ActionTime"));
                    ci.CompanyID = c.getLong(c.getColumnIndexOrThrow("CompanyCode"));
                    ci.CompanyName = c.getString(c.getColumnIndexOrThrow("CompanyName"));
                    ci.ContactOrPartyName = c.getString(c.getColumnIndexOrThrow("PartyName"));
                    ci.ContactOrPartyCode = c.getLong(c.getColumnIndexOrThrow("PartyCode"));
                    ci.VoucherNumber = c.getString(c.getColumnIndexOrThrow("VoucherNo"));
                    ci.VoucherCode = c.getInt(c.getColumnIndexOrThrow("VoucherCode"));
                    ci.CallNo = c.getString(c.getColumnIndexOrThrow("CallNo"));
                    ci.CallSubStatus = c.getLong(c.getColumnIndexOrThrow("CallStatus"));
                    ci.CallSubStatusName = c.getString(c.getColumnIndexOrThrow("CallStatusName"));
                    ci.ExecutiveCode = c.getLong(c.getColumnIndexOrThrow("ExecutiveCode"));
                    ci.ExecutiveName = c.getString(c.getColumnIndexOrThrow("ExecutiveName"));
                    ci.Trantype = c.getInt(c.getColumnIndexOrThrow("TranType"));
                    callinfo.add(ci);
                }
                return callinfo;
            }
        } catch (Exception e) {
            throw new android.database.sqlite.SQLiteException(e.getMessage());
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }
        // Reached only when the cursor is null or empty.
        return null;
    }

    /**
     * Single-date variant for closed calls; forwards to getClosedCallData.
     */
    public List<EMobileCallAllocations> getClosedCallInfo(long UserID, String date) {
        return getClosedCallData(UserID, date);
    }

    /**
     * Same row mapping as getData, but runs QueryHelper.listClosedCalls with UserID and one
     * quote-doubled date; returns null when nothing matches.
     */
    public List<EMobileCallAllocations> getClosedCallData(long UserID, String date) {
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = getReadableDatabase();
            String sql = String.format(Locale.US, QueryHelper.listClosedCalls(), UserID, escapeQuotes(date));
            c = db.rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                List<EMobileCallAllocations> callinfo = new ArrayList<>();
                while (c.moveToNext()) {
                    EMobileCallAllocations ci = new EMobileCallAllocations();
                    ci.DateString = c.getString(c.getColumnIndexOrThrow("Date"));
                    ci.TimeString = c.getString(c.getColumnIndexOrThrow("Time"));
                    ci.ActionDate = c.getString(c.getColumnIndexOrThrow("ActionDate"));
                    ci.ActionTime = c.getString(c.getColumnIndexOrThrow("ActionTime"));
                    ci.CompanyID = c.getLong(c.getColumnIndexOrThrow("CompanyCode"));
                    ci.CompanyName = c.getString(c.getColumnIndexOrThrow("CompanyName"));
                    ci.ContactOrPartyName = c.getString(c.getColumnIndexOrThrow("PartyName"));
                    ci.ContactOrPartyCode = c.getLong(c.getColumnIndexOrThrow("PartyCode"));
                    ci.VoucherNumber = c.getString(c.getColumnIndexOrThrow("VoucherNo"));
                    ci.VoucherCode = c.getInt(c.getColumnIndexOrThrow("VoucherCode"));
                    ci.CallNo = c.getString(c.getColumnIndexOrThrow("CallNo"));
                    ci.CallSubStatus = c.getLong(c.getColumnIndexOrThrow("CallStatus"));
                    ci.CallSubStatusName = c.getString(c.getColumnIndexOrThrow("CallStatusName"));
                    ci.ExecutiveCode = c.getLong(c.getColumnIndexOrThrow("ExecutiveCode"));
                    ci.ExecutiveName = c.getString(c.getColumnIndexOrThrow("ExecutiveName"));
                    ci.Trantype = c.getInt(c.getColumnIndexOrThrow("TranType"));
                    callinfo.add(ci);
                }
                return callinfo;
            }
        } catch (Exception e) {
            throw new android.database.sqlite.SQLiteException(e.getMessage());
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }
        // Null, not an empty list, signals that no closed call matched.
        return null;
    }

    /**
     * Range variant for closed calls; forwards both dates unchanged.
     */
    public List<EMobileCallAllocations> getClosedCallInfo(long UserID, String fromDate, String toDate) {
        return getClosedCallData(UserID, fromDate, toDate);
    }

    /**
     * Same row mapping as getData, using QueryHelper.listClosedCallsDateWise filled with UserID,
     * fromDate and toDate in that order; returns null when no row matches.
     */
    public List<EMobileCallAllocations> getClosedCallData(long UserID, String fromDate, String toDate) {
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = getReadableDatabase();
            String sql = String.format(Locale.US, QueryHelper.listClosedCallsDateWise(), UserID, escapeQuotes(fromDate), escapeQuotes(toDate));
            c = db.rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                List<EMobileCallAllocations> callinfo = new ArrayList<>();
                while (c.moveToNext()) {
                    EMobileCallAllocations ci = new EMobileCallAllocations();
                    ci.DateString = c.getString(c.getColumnIndexOrThrow("Date"));
                    ci.TimeString = c.getString(c.getColumnIndexOrThrow("Time"));
                    ci.ActionDate = c.getString(c.getColumnIndexOrThrow("ActionDate"));
                    ci.ActionTime = c.getString(c.getColumnIndexOrThrow("ActionTime"));
                    ci.CompanyID = c.getLong(c.getColumnIndexOrThrow("CompanyCode"));
                    ci.CompanyName = c.getString(c.getColumnIndexOrThrow("CompanyName"));
                    ci.ContactOrPartyName = c.getString(c.getColumnIndexOrThrow("PartyName"));
                    ci.ContactOrPartyCode = c.getLong(c.getColumnIndexOrThrow("PartyCode"));
                    ci.VoucherNumber = c.getString(c.getColumnIndexOrThrow("VoucherNo"));
                    ci.VoucherCode = c.getInt(c.getColumnIndexOrThrow("VoucherCode"));
                    ci.CallNo = c.getString(c.getColumnIndexOrThrow("CallNo"));
                    ci.CallSubStatus = c.getLong(c.getColumnIndexOrThrow("CallStatus"));
                    ci.CallSubStatusName = c.getString(c.getColumnIndexOrThrow("CallStatusName"));
                    ci.ExecutiveCode = c.getLong(c.getColumnIndexOrThrow("ExecutiveCode"));
                    ci.ExecutiveName = c.getString(c.getColumnIndexOrThrow("ExecutiveName"));
                    ci.Trantype = c.getInt(c.getColumnIndexOrThrow("TranType"));
                    callinfo.add(ci);
                }
                return callinfo;
            }
        } catch (Exception e) {
            throw new android.database.sqlite.SQLiteException(e.getMessage());
        } finally {
            if (c != null)
                c.close();
            if (db != null)
                db.close();
        }
        // Reached only when the cursor is null or has no rows.
        return null;
    }
}
