/*
 * Reads master, voucher, attendance, visit and call report rows from local SQLite tables into
 * entity objects, and writes sync results such as Status, Lock, Error and Code back onto the same
 * rows, matched by MID. Each public method opens its own database handle and closes it in finally.
 * The child list helpers borrow the caller's open handle to fill item, parameter, tax and account
 * lists. Empty results come back as null rather than as empty lists, and any failure is rethrown
 * as SQLiteException with the original message. updateMaster also rewrites PartyCode on local
 * vouchers, so vouchers read before it still carry the party's local MID there.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobileAccount;
import entities.EMobileAttendance;
import entities.EMobileCallReportVoucher;
import entities.EMobileCreditNoteVoucher;
import entities.EMobileDebitNoteVoucher;
import entities.EMobileItem;
import entities.EMobileItemParameter;
import entities.EMobileJournalVoucher;
import entities.EMobileMaster;
import entities.EMobilePartyMaster;
import entities.EMobilePaymentVoucher;
import entities.EMobilePurchaseOrderVoucher;
import entities.EMobilePurchaseQuotationVoucher;
import entities.EMobilePurchaseVoucher;
import entities.EMobileReceiptVoucher;
import entities.EMobileSaleOrderVoucher;
import entities.EMobileSaleQuotationVoucher;
import entities.EMobileSalesVoucher;
import entities.EMobileVisit;
import entities.EMobileVoucher;
import entities.EMobileVoucherTax;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Inherits the database handles and the date and image conversion helpers from Base and keeps no
 * fields of its own, so all state lives in the database between calls, and any method can be
 * called on its own without setup.
 */
public class SyncData extends Base {

    /**
     * Hands the context to Base; this is the only setup the class does.
     */
    public SyncData(Context context) {
        super(context);
    }

    //List Master to Sync
    public List<EMobileMaster> listMaster(int intervalMinutes) {
        // Lists masters not synced yet that are at least intervalMinutes old. The interval is
        // written into the query text through String.format. Returns null when the query yields
        // no rows.
        SQLiteDatabase database = null;
        // Only rows whose Type is 2 become EMobilePartyMaster objects. Rows of any other type are
        // read past and dropped, so a cursor holding only non-party rows yields an empty list
        // rather than null.
        Cursor cursor = null;
        // The catch turns any exception into SQLiteException carrying only the message, including
        // the IllegalArgumentException that getColumnIndexOrThrow raises for a missing column. The
        // finally block closes the cursor first and then the database.
        try {
            //Getting Readable and Writable Database
            database = this.getReadableDatabase();

            //Defining Query
            String query = String.format(Locale.US, QueryHelper.listMasterToSync(), intervalMinutes);
            // Locale.US in the format call keeps the interval in plain ASCII digits whatever the
            // device locale, so SQLite parses it as a number. Because the value is already in the
            // SQL text, no selection arguments are passed.
            cursor = database.rawQuery(query, null);

            //Getting Master Sync List
            if (cursor != null && cursor.getCount() > 0) {
                // The list is created only after the count check, so a caller can tell "no pending
                // rows" (null) from "pending rows, but none of type 2" (an empty list).
                List<EMobileMaster> lstMaster = new ArrayList<>();
                // A fresh cursor sits before its first row, so moveToNext visits every row
                // starting with the first and returns false after the last.
                while (cursor.moveToNext()) {
                    // Type is narrowed to byte before the comparison, so stored values must fit in
                    // -128..127. For example, a stored 258 would narrow to 2 and be treated as a
                    // party.
                    EMobilePartyMaster party = null;
                    //Party (Type 2)
                    if ((byte) cursor.getInt(cursor.getColumnIndexOrThrow("Type")) == 2) {
                        party = new EMobilePartyMaster();
                        //Basic
                        party.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                        party.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                        party.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                        party.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                        // Date passes through the inherited SQLite date-time conversion and is
                        // stored as DateString; the raw column text is not kept on the object.
                        party.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                        //Header
                        party.Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                        party.Alias = cursor.getString(cursor.getColumnIndexOrThrow("Alias"));
                        party.Print = cursor.getString(cursor.getColumnIndexOrThrow("Print"));
                        party.GroupCode = cursor.getLong(cursor.getColumnIndexOrThrow("GroupCode"));
                        party.CountryCode = cursor.getLong(cursor.getColumnIndexOrThrow("CountryCode"));
                        party.StateCode = cursor.getLong(cursor.getColumnIndexOrThrow("StateCode"));
                        party.AddressLine1 = cursor.getString(cursor.getColumnIndexOrThrow("AddressLine1"));
                        party.AddressLine2 = cursor.getString(cursor.getColumnIndexOrThrow("AddressLine2"));
                        party.AddressLine3 = cursor.getString(cursor.getColumnIndexOrThrow("AddressLine3"));
                        party.Pincode = cursor.getString(cursor.getColumnIndexOrThrow("Pincode"));
                        party.Mobile = cursor.getString(cursor.getColumnIndexOrThrow("Mobile"));
                        party.Email = cursor.getString(cursor.getColumnIndexOrThrow("Email"));
                        //Tracking
                        party.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                        party.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                        party.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                        // Signature holds whatever convertImageToString returns for the stored
                        // column value, so the object carries the converted form and not the raw
                        // stored text.
                        party.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                        //Other
                        party.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                        // Lock is narrowed to byte the same way as Status. setMasterLock writes
                        // this column, and getMasterLock reads it on its own without building the
                        // whole master.
                        party.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                        // UserEmail and UserPassword are read for each row, so masters saved by
                        // different users each carry that user's stored values.
                        party.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                        party.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));

                        //List to Return
                        lstMaster.add(party);
                    }
                }
                // This list can be empty when every pending row had a Type other than 2.
                return lstMaster;
            } else {
                // The result is null, not an empty list, when the query matched nothing, so
                // callers must check for null before iterating.
                return null;
            }
        } catch (Exception exception) {
            // Wrapping drops the original exception type and cause; only the message text reaches
            // the caller.
            throw new SQLiteException(exception.getMessage());
        } finally {
            // The cursor is closed before the database that produced it. Both null checks allow
            // for a failure before either object was assigned.
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    //Get Master Details
    public EMobileMaster getMaster(long mid) {
        // Builds the single master with the given MID from the first row of the query. The result
        // is null both when no row matches and when that row's Type is not 2, so a null result
        // alone does not say which case occurred.
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            //Getting Readable and Writable Database
            database = this.getReadableDatabase();

            //Defining Query
            String query = String.format(Locale.US, QueryHelper.getMasterToSync(), mid);
            // mid is formatted into the SQL with Locale.US, so no bind arguments are needed.
            cursor = database.rawQuery(query, null);

            //Getting Master
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first row is read, and any further rows the query returns are ignored.
                cursor.moveToFirst();
                EMobilePartyMaster party = null;
                //Party (Type 2)
                if ((byte) cursor.getInt(cursor.getColumnIndexOrThrow("Type")) == 2) {
                    // The fields mirror listMaster one for one. A column added to one method must
                    // also be added to the other, or the two paths will return differently filled
                    // objects.
                    party = new EMobilePartyMaster();
                    //Basic
                    party.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    party.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    party.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                    party.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    // Date uses the same inherited date-time conversion as in listMaster.
                    party.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    //Header
                    party.Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                    party.Alias = cursor.getString(cursor.getColumnIndexOrThrow("Alias"));
                    party.Print = cursor.getString(cursor.getColumnIndexOrThrow("Print"));
                    party.GroupCode = cursor.getLong(cursor.getColumnIndexOrThrow("GroupCode"));
                    party.CountryCode = cursor.getLong(cursor.getColumnIndexOrThrow("CountryCode"));
                    party.StateCode = cursor.getLong(cursor.getColumnIndexOrThrow("StateCode"));
                    party.AddressLine1 = cursor.getString(cursor.getColumnIndexOrThrow("AddressLine1"));
                    party.AddressLine2 = cursor.getString(cursor.getColumnIndexOrThrow("AddressLine2"));
                    party.AddressLine3 = cursor.getString(cursor.getColumnIndexOrThrow("AddressLine3"));
                    party.Pincode = cursor.getString(cursor.getColumnIndexOrThrow("Pincode"));
                    party.Mobile = cursor.getString(cursor.getColumnIndexOrThrow("Mobile"));
                    party.Email = cursor.getString(cursor.getColumnIndexOrThrow("Email"));
                    //Tracking
                    party.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                    party.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                    party.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                    // As in listMaster, Signature passes through convertImageToString before it is
                    // stored.
                    party.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                    //Other
                    party.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                    party.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                    party.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                    party.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                }

                // party is still null here when Type was not 2, because it is assigned only inside
                // that branch.
                return party;
            } else {
                // Null when no MasterLocal row matched this MID.
                return null;
            }
        } catch (Exception exception) {
            throw new SQLiteException(exception.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    //Update Master
    public void updateMaster(EMobileMaster master) {
        // Writes the outcome for one master: Status, Lock, Error and Code go into the MasterLocal
        // row whose MID matches master.MID. When Status is 2 and Code is positive, vouchers that
        // still hold that MID in PartyCode are switched to the new Code. For example, MID 15 with
        // Code 4021 turns every VoucherLocal row with PartyCode 15 into 4021; with Code 0 those
        // rows keep 15.
        SQLiteDatabase database = null;
        ContentValues values = null;
        try {
            //Setting Values
            values = new ContentValues();
            values.put("Status", master.Status);
            values.put("Lock", master.Lock);
            values.put("Error", master.Error);
            values.put("Code", master.Code);

            //Updating Local Table
            String whereClause = String.format("[MID] = ?");
            // MID is bound as an argument to the ? placeholder rather than formatted into the SQL
            // text.
            String[] whereArgs = new String[]{String.valueOf(master.MID)};
            // The writable handle is opened only after the values are built, so a failure while
            // building them leaves no database to close.
            database = this.getWritableDatabase();
            // The row count returned by update is not checked, so an unknown MID changes nothing
            // and raises no error.
            database.update("MasterLocal", values, whereClause, whereArgs);

            //Updating All Vouchers once the master is synced (Status 2)
            if (master.Status == 2 && master.Code > 0) {
                // A fresh ContentValues replaces the first one, so the voucher update writes only
                // PartyCode and none of the master's Status, Lock, Error or Code.
                values = new ContentValues();
                values.put("PartyCode", master.Code);
                whereClause = String.format("[PartyCode] = ?");
                // The match uses the master's local MID, not its Code. A voucher saved while the
                // party existed only locally holds that MID in PartyCode until this update runs.
                whereArgs = new String[]{String.valueOf(master.MID)};
                // This update runs on the same open handle right after the MasterLocal update. If
                // it throws, the master row has already been changed.
                database.update("VoucherLocal", values, whereClause, whereArgs);
            }
        } catch (Exception exception) {
            throw new SQLiteException(exception.getMessage());
        } finally {
            // Clearing only empties the map; closing the database afterwards is what releases the
            // handle.
            if (values != null) {
                values.clear();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    //Get Master Lock
    public byte getMasterLock(long mid) {
        // Reads only the Lock column of the master with this MID. A missing row returns 0, the
        // same as a stored lock of 0, so the result cannot tell the two apart.
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            //Getting Readable and Writable Database
            database = this.getReadableDatabase();

            //Defining Query
            String query = String.format(Locale.US, QueryHelper.getMasterLock(), mid);
            cursor = database.rawQuery(query, null);

            //Getting Master Lock
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Lock is narrowed to byte, so values outside -128..127 wrap. For example, a
                // stored 300 reads as 44.
                return (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
            } else {
                return 0;
            }
        } catch (Exception exception) {
            throw new SQLiteException(exception.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    //Set Master Lock
    public void setMasterLock(long mid, byte lock) {
        // Writes only the Lock column of the MasterLocal row with this MID, leaving Status, Error
        // and Code untouched. An unknown MID updates nothing. updateMaster also writes Lock, so
        // whichever call runs later decides the stored value.
        SQLiteDatabase database = null;
        ContentValues values = null;
        try {
            //Setting Values
            values = new ContentValues();
            // The byte is stored as a number, which getMasterLock later narrows back to a byte.
            values.put("Lock", lock);

            //Updating Local Table
            String whereClause = String.format("[MID] = ?");
            String[] whereArgs = new String[]{String.valueOf(mid)};
            database = this.getWritableDatabase();
            database.update("MasterLocal", values, whereClause, whereArgs);
        } catch (Exception exception) {
            throw new SQLiteException(exception.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    //List All Voucher to Sync
    public List<EMobileVoucher> listVoucher(int intervalMinutes) {
        // Lists vouchers not synced yet that are at least intervalMinutes old, with their child
        // lines attached. Returns null when the query yields no rows.
        SQLiteDatabase database = null;
        // Each row's Type selects the entity to build and the child lists to attach, which can be
        // items, taxes, accounts or a mix. Types 17 and 18, which getVoucher handles, fall to the
        // default branch here along with any other type and are skipped, so the returned list can
        // be empty.
        Cursor cursor = null;
        try {
            //Getting Readable and Writable Database
            database = this.getReadableDatabase();

            //Defining Query
            String query = String.format(Locale.US, QueryHelper.listVoucherToSync(), intervalMinutes);
            // Locale.US keeps the interval in ASCII digits within the SQL text, the same as for
            // masters and reports.
            cursor = database.rawQuery(query, null);

            //Getting Voucher Sync List
            if (cursor != null && cursor.getCount() > 0) {
                List<EMobileVoucher> lstVoucher = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // The switch narrows Type to byte, so each case label is a byte constant. A
                    // stored type outside -128..127 would wrap before matching; for example, 265
                    // would match case 9.
                    switch ((byte) cursor.getInt(cursor.getColumnIndexOrThrow("Type"))) {
                        // Type 26 builds a voucher with sale header fields, items and taxes, but
                        // no account lines.
                        case 26: {
                            //Sale Quotation Voucher
                            EMobileSaleQuotationVoucher voucher = new EMobileSaleQuotationVoucher();
                            //Basic
                            voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                            voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                            voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                            voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                            // Date goes through the inherited date-time conversion, as it does for
                            // every voucher type here.
                            voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                            //Header
                            voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                            voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                            voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                            // SaleTypeCode is filled from the TaxCode column; the table keeps this
                            // value under that column name for every type that reads it.
                            voucher.SaleTypeCode = cursor.getLong(cursor.getColumnIndexOrThrow("TaxCode"));
                            voucher.GodownCode = cursor.getLong(cursor.getColumnIndexOrThrow("GodownCode"));
                            voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                            // Amount and SaleAmount come from separate columns and are copied as
                            // stored; neither value is recomputed from the item lines attached
                            // later.
                            voucher.SaleAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("SaleAmount"));
                            // RegionType and TaxationType are narrowed to byte in the same way as
                            // Type and Status.
                            voucher.RegionType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("RegionType"));
                            voucher.TaxationType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("TaxationType"));
                            voucher.PartyStateCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyStateCode"));
                            voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                            //Tracking
                            voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                            voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                            voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                            // Signature passes through convertImageToString, as it does for
                            // masters.
                            voucher.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                            //Other
                            voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                            voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                            voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                            // Each voucher carries the stored UserEmail and UserPassword of its
                            // own row.
                            voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                            //List Item
                            voucher.Items = this.listItemToSync(database, voucher.MID);
                            //List Tax
                            voucher.Taxes = this.listTaxToSync(database, voucher.MID);

                            // Items and Taxes were filled on the same open handle while this outer
                            // cursor stays on its row. Either list may be null when the voucher
                            // has no such lines, because the helpers return null on an empty
                            // result.
                            lstVoucher.add(voucher);
                            break;
                        }
                        // Type 12 reads the same columns as type 26 and attaches the same items
                        // and taxes; only the entity class differs.
                        case 12: {
                            //Sale Order Voucher
                            EMobileSaleOrderVoucher voucher = new EMobileSaleOrderVoucher();
                            //Basic
                            voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                            voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                            voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                            voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                            voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                            //Header
                            voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                            voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                            voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                            // TaxCode again feeds SaleTypeCode.
                            voucher.SaleTypeCode = cursor.getLong(cursor.getColumnIndexOrThrow("TaxCode"));
                            voucher.GodownCode = cursor.getLong(cursor.getColumnIndexOrThrow("GodownCode"));
                            voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                            voucher.SaleAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("SaleAmount"));
                            voucher.RegionType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("RegionType"));
                            voucher.TaxationType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("TaxationType"));
                            voucher.PartyStateCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyStateCode"));
                            voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                            //Tracking
                            voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                            voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                            voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                            voucher.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                            //Other
                            voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                            voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                            voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                            voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                            //List Item
                            voucher.Items = this.listItemToSync(database, voucher.MID);
                            //List Tax
                            voucher.Taxes = this.listTaxToSync(database, voucher.MID);

                            // As with type 26, Items and Taxes may each be null.
                            lstVoucher.add(voucher);
                            break;
                        }
                        // Type 27 builds a purchase quotation from the same columns as the sale
                        // types. TaxCode maps to PurchaseTypeCode and SaleAmount maps to
                        // PurchaseAmount.
                        case 27: {
                            //Purchase Quotation Voucher
                            EMobilePurchaseQuotationVoucher voucher = new EMobilePurchaseQuotationVoucher();
                            //Basic
                            voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                            voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                            voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                            voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                            voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                            //Header
                            voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                            voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                            voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                            voucher.PurchaseTypeCode = cursor.getLong(cursor.getColumnIndexOrThrow("TaxCode"));
                            voucher.GodownCode = cursor.getLong(cursor.getColumnIndexOrThrow("GodownCode"));
                            voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                            // The purchase amount is read from the SaleAmount column, because the
                            // table uses one column for both sale and purchase amounts.
                            voucher.PurchaseAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("SaleAmount"));
                            voucher.RegionType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("RegionType"));
                            voucher.TaxationType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("TaxationType"));
                            voucher.PartyStateCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyStateCode"));
                            voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                            //Tracking
                            voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                            voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                            voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                            voucher.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                            //Other
                            voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                            voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                            voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                            voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                            //List Item
                            voucher.Items = this.listItemToSync(database, voucher.MID);
                            //List Tax
                            voucher.Taxes = this.listTaxToSync(database, voucher.MID);

                            // Items and Taxes are attached exactly as for the sale quotation.
                            lstVoucher.add(voucher);
                            break;
                        }
                        // Type 13 reads Quantity and Amount but not SaleAmount, RegionType,
                        // TaxationType or PartyStateCode. It attaches items only, with no tax
                        // list.
                        case 13: {
                            //Purchase Order Voucher
                            EMobilePurchaseOrderVoucher voucher = new EMobilePurchaseOrderVoucher();
                            //Basic
                            voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                            voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                            voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                            voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                            voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                            //Header
                            voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                            voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                            voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                            voucher.PurchaseTypeCode = cursor.getLong(cursor.getColumnIndexOrThrow("TaxCode"));
                            voucher.GodownCode = cursor.getLong(cursor.getColumnIndexOrThrow("GodownCode"));
                            // Among the types handled in this method, only this one reads the
                            // header Quantity column.
                            voucher.Quantity = cursor.getDouble(cursor.getColumnIndexOrThrow("Quantity"));
                            voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                            voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                            //Tracking
                            voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                            voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                            voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                            voucher.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                            //Other
                            voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                            voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                            voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                            voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                            //List Item
                            voucher.Items = this.listItemToSync(database, voucher.MID);

                            // No listTaxToSync call is made for this type, so Taxes is not
                            // assigned here.
                            lstVoucher.add(voucher);
                            break;
                        }
                        // Type 9 is the fullest case. Besides the header, it attaches account
                        // lines, items and taxes, in that order, each from its own query on the
                        // shared handle.
                        case 9: {
                            //Sales Voucher
                            EMobileSalesVoucher voucher = new EMobileSalesVoucher();
                            //Basic
                            voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                            voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                            voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                            voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                            voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                            //Header
                            voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                            voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                            voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                            voucher.SaleTypeCode = cursor.getLong(cursor.getColumnIndexOrThrow("TaxCode"));
                            voucher.GodownCode = cursor.getLong(cursor.getColumnIndexOrThrow("GodownCode"));
                            voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                            voucher.SaleAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("SaleAmount"));
                            voucher.RegionType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("RegionType"));
                            voucher.TaxationType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("TaxationType"));
                            voucher.PartyStateCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyStateCode"));
                            // Narration is copied as stored.
                            voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                            //Tracking
                            voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                            voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                            voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                            voucher.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                            //Other
                            voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                            voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                            voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                            voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                            //List Account
                            voucher.Accounts = this.listAmountToSync(database, voucher.MID);
                            //List Item
                            voucher.Items = this.listItemToSync(database, voucher.MID);
                            //List Tax
                            voucher.Taxes = this.listTaxToSync(database, voucher.MID);

                            // Accounts come from listAmountToSync, so any line with AmountType 2
                            // arrives with its amount already negated.
                            lstVoucher.add(voucher);
                            break;
                        }
                        // Type 2 has the same shape as type 9, with the sale columns mapped onto
                        // purchase fields. It also reads SID.
                        case 2: {
                            //Purchase Voucher
                            EMobilePurchaseVoucher voucher = new EMobilePurchaseVoucher();
                            //Basic
                            voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                            voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                            voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                            voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                            voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                            //Header
                            voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                            // SID is the column that updateVoucher fills from the trimmed voucher
                            // Number; here it is read back onto the entity.
                            voucher.SID = cursor.getString(cursor.getColumnIndexOrThrow("SID"));
                            voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                            voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                            voucher.PurchaseTypeCode = cursor.getLong(cursor.getColumnIndexOrThrow("TaxCode"));
                            voucher.GodownCode = cursor.getLong(cursor.getColumnIndexOrThrow("GodownCode"));
                            voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                            // As with type 27, PurchaseAmount is read from the SaleAmount column.
                            voucher.PurchaseAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("SaleAmount"));
                            voucher.RegionType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("RegionType"));
                            voucher.TaxationType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("TaxationType"));
                            voucher.PartyStateCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyStateCode"));
                            voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                            //Tracking
                            voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                            voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                            voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                            voucher.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                            //Other
                            voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                            voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                            voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                            voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                            //List Account
                            voucher.Accounts = this.listAmountToSync(database, voucher.MID);
                            //List Item
                            voucher.Items = this.listItemToSync(database, voucher.MID);
                            //List Tax
                            voucher.Taxes = this.listTaxToSync(database, voucher.MID);

                            // Accounts, Items and Taxes were all attached before the voucher was
                            // added.
                            lstVoucher.add(voucher);
                            break;
                        }
                        // Type 14 carries cheque details and a single account list, stored in
                        // Receipts. It has no items or taxes.
                        case 14: {
                            //Receipt Voucher
                            EMobileReceiptVoucher voucher = new EMobileReceiptVoucher();
                            //Basic
                            voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                            voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                            voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                            voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                            voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                            //Header
                            voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                            voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                            voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                            voucher.ChequeType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("ChequeType"));
                            // ChequeDate goes through the date-only conversion, while Date uses
                            // the date-time one, so the two strings can differ in form.
                            voucher.ChequeDateString = convertFromSQLiteDate(cursor.getString(cursor.getColumnIndexOrThrow("ChequeDate")));
                            voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                            voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                            //Tracking
                            voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                            voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                            voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                            voucher.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                            //Other
                            voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                            voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                            voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                            voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                            //List Account
                            voucher.Receipts = this.listAmountToSync(database, voucher.MID);

                            // Receipts is the only child list here. It comes from the same account
                            // query that sales and purchases use, so the AmountType 2 sign flip
                            // applies.
                            lstVoucher.add(voucher);
                            break;
                        }
                        // Type 19 has the same shape as type 14, with the account lines stored in
                        // Payments.
                        case 19: {
                            //Payment Voucher
                            EMobilePaymentVoucher voucher = new EMobilePaymentVoucher();
                            //Basic
                            voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                            voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                            voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                            voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                            voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                            //Header
                            voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                            voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                            voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                            voucher.ChequeType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("ChequeType"));
                            // The cheque date uses the date-only conversion, as in type 14.
                            voucher.ChequeDateString = convertFromSQLiteDate(cursor.getString(cursor.getColumnIndexOrThrow("ChequeDate")));
                            voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                            voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                            //Tracking
                            voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                            voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                            voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                            voucher.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                            //Other
                            voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                            voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                            voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                            voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                            //List Account
                            voucher.Payments = this.listAmountToSync(database, voucher.MID);

                            // Payments may be null when the voucher has no account rows.
                            lstVoucher.add(voucher);
                            break;
                        }
                        // Type 16 reads PartyCode, Amount and Narration, with account lines stored
                        // in Journals. It reads no cheque, tax or item data.
                        case 16: {
                            //Journal Voucher
                            EMobileJournalVoucher voucher = new EMobileJournalVoucher();
                            //Basic
                            voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                            voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                            voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                            voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                            voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                            //Header
                            voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                            voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                            voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                            voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                            voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                            //Tracking
                            voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                            voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                            voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                            voucher.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                            //Other
                            voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                            voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                            voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                            voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                            //List Account
                            voucher.Journals = this.listAmountToSync(database, voucher.MID);

                            // Journals may be null when the voucher has no account rows.
                            lstVoucher.add(voucher);
                            break;
                        }
                        default:
                            //Other voucher types are not synced from here
                            break;
                    }
                }
                // Rows whose type hit the default branch add nothing, so the list can be shorter
                // than the cursor's row count.
                return lstVoucher;
            } else {
                // Null when the query matched no voucher rows at all.
                return null;
            }
        } catch (Exception exception) {
            // An exception from any child helper is also caught here and rethrown with the same
            // message.
            throw new SQLiteException(exception.getMessage());
        } finally {
            // Every child helper has already closed its own cursor; only this outer cursor and the
            // database remain to close.
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    //Get Voucher by MID
    public EMobileVoucher getVoucher(long mid) {
        // Builds one voucher by MID from the first row, choosing the entity by Type the same way
        // listVoucher does, and also handles types 17 and 18. It returns null when no row matches
        // or when the type has no case, so the result alone does not tell the two apart.
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            //Getting Readable Database
            database = this.getReadableDatabase();

            //Defining Query
            String query = String.format(Locale.US, QueryHelper.getVoucherToSync(), mid);
            // mid goes into the SQL text through the Locale.US format call, with no bind
            // arguments.
            cursor = database.rawQuery(query, null);

            //Getting Voucher
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first row is used. Each case returns its voucher directly, and the
                // finally block still runs after the child lists have been read, so the handle is
                // closed only once they are complete.
                cursor.moveToFirst();

                // Type is narrowed to byte, as in listVoucher, before the cases are matched.
                switch ((byte) cursor.getInt(cursor.getColumnIndexOrThrow("Type"))) {
                    // Type 26 attaches items and taxes, as in listVoucher.
                    case 26: {
                        //Sale Quotation Voucher
                        EMobileSaleQuotationVoucher voucher = new EMobileSaleQuotationVoucher();
                        //Basic
                        voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                        voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                        voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                        voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                        voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                        //Header
                        voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                        voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                        voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                        voucher.SaleTypeCode = cursor.getLong(cursor.getColumnIndexOrThrow("TaxCode"));
                        voucher.GodownCode = cursor.getLong(cursor.getColumnIndexOrThrow("GodownCode"));
                        voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                        voucher.SaleAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("SaleAmount"));
                        voucher.RegionType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("RegionType"));
                        voucher.TaxationType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("TaxationType"));
                        voucher.PartyStateCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyStateCode"));
                        voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                        //Tracking
                        voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                        voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                        voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                        voucher.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                        //Other
                        voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                        voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                        voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                        voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                        //List Item
                        voucher.Items = this.listItemToSync(database, voucher.MID);
                        //List Tax
                        voucher.Taxes = this.listTaxToSync(database, voucher.MID);

                        // Returning from inside the try block still runs finally, which closes the
                        // cursor and database after Items and Taxes have been read.
                        return voucher;
                    }
                    // Type 12 reads the same columns and child lists as type 26.
                    case 12: {
                        //Sale Order Voucher
                        EMobileSaleOrderVoucher voucher = new EMobileSaleOrderVoucher();
                        //Basic
                        voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                        voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                        voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                        voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                        voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                        //Header
                        voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                        voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                        voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                        voucher.SaleTypeCode = cursor.getLong(cursor.getColumnIndexOrThrow("TaxCode"));
                        voucher.GodownCode = cursor.getLong(cursor.getColumnIndexOrThrow("GodownCode"));
                        voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                        voucher.SaleAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("SaleAmount"));
                        voucher.RegionType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("RegionType"));
                        voucher.TaxationType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("TaxationType"));
                        voucher.PartyStateCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyStateCode"));
                        voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                        //Tracking
                        voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                        voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                        voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                        voucher.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                        //Other
                        voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                        voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                        voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                        voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                        //List Item
                        voucher.Items = this.listItemToSync(database, voucher.MID);
                        //List Tax
                        voucher.Taxes = this.listTaxToSync(database, voucher.MID);

                        return voucher;
                    }
                    // Type 27 maps TaxCode to PurchaseTypeCode and SaleAmount to PurchaseAmount,
                    // as in listVoucher.
                    case 27: {
                        //Purchase Quotation Voucher
                        EMobilePurchaseQuotationVoucher voucher = new EMobilePurchaseQuotationVoucher();
                        //Basic
                        voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                        voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                        voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                        voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                        voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                        //Header
                        voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                        voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                        voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                        voucher.PurchaseTypeCode = cursor.getLong(cursor.getColumnIndexOrThrow("TaxCode"));
                        voucher.GodownCode = cursor.getLong(cursor.getColumnIndexOrThrow("GodownCode"));
                        voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                        voucher.PurchaseAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("SaleAmount"));
                        voucher.RegionType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("RegionType"));
                        voucher.TaxationType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("TaxationType"));
                        voucher.PartyStateCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyStateCode"));
                        voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                        //Tracking
                        voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                        voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                        voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                        voucher.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                        //Other
                        voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                        voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                        voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                        voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                        //List Item
                        voucher.Items = this.listItemToSync(database, voucher.MID);
                        //List Tax
                        voucher.Taxes = this.listTaxToSync(database, voucher.MID);

                        return voucher;
                    }
                    // Type 13 reads Quantity, attaches items only, and assigns no Taxes.
                    case 13: {
                        //Purchase Order Voucher
                        EMobilePurchaseOrderVoucher voucher = new EMobilePurchaseOrderVoucher();
                        //Basic
                        voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                        voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                        voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                        voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                        voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                        //Header
                        voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                        voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                        voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                        voucher.PurchaseTypeCode = cursor.getLong(cursor.getColumnIndexOrThrow("TaxCode"));
                        voucher.GodownCode = cursor.getLong(cursor.getColumnIndexOrThrow("GodownCode"));
                        voucher.Quantity = cursor.getDouble(cursor.getColumnIndexOrThrow("Quantity"));
                        voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                        voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                        //Tracking
                        voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                        voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                        voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                        voucher.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                        //Other
                        voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                        voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                        voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                        voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                        //List Item
                        voucher.Items = this.listItemToSync(database, voucher.MID);

                        return voucher;
                    }
                    // Type 9 attaches accounts, items and taxes, and this path also reads the SID
                    // column.
                    case 9: {
                        //Sales Voucher
                        EMobileSalesVoucher voucher = new EMobileSalesVoucher();
                        //Basic
                        voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                        voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                        voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                        voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                        voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                        //Header
                        voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                        // SID holds the trimmed Number that updateVoucher stored for this MID.
                        voucher.SID = cursor.getString(cursor.getColumnIndexOrThrow("SID"));
                        voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                        voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                        voucher.SaleTypeCode = cursor.getLong(cursor.getColumnIndexOrThrow("TaxCode"));
                        voucher.GodownCode = cursor.getLong(cursor.getColumnIndexOrThrow("GodownCode"));
                        voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                        voucher.SaleAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("SaleAmount"));
                        voucher.RegionType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("RegionType"));
                        voucher.TaxationType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("TaxationType"));
                        voucher.PartyStateCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyStateCode"));
                        voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                        //Tracking
                        voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                        voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                        voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                        voucher.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                        //Other
                        voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                        voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                        voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                        voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                        //List Account
                        voucher.Accounts = this.listAmountToSync(database, voucher.MID);
                        //List Item
                        voucher.Items = this.listItemToSync(database, voucher.MID);
                        //List Tax
                        voucher.Taxes = this.listTaxToSync(database, voucher.MID);

                        return voucher;
                    }
                    // Type 2 reads SID and maps the sale-named columns onto the purchase fields.
                    case 2: {
                        //Purchase Voucher
                        EMobilePurchaseVoucher voucher = new EMobilePurchaseVoucher();
                        //Basic
                        voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                        voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                        voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                        voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                        voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                        //Header
                        voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                        voucher.SID = cursor.getString(cursor.getColumnIndexOrThrow("SID"));
                        voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                        voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                        voucher.PurchaseTypeCode = cursor.getLong(cursor.getColumnIndexOrThrow("TaxCode"));
                        voucher.GodownCode = cursor.getLong(cursor.getColumnIndexOrThrow("GodownCode"));
                        voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                        // PurchaseAmount again comes from the SaleAmount column.
                        voucher.PurchaseAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("SaleAmount"));
                        voucher.RegionType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("RegionType"));
                        voucher.TaxationType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("TaxationType"));
                        voucher.PartyStateCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyStateCode"));
                        voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                        //Tracking
                        voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                        voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                        voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                        voucher.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                        //Other
                        voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                        voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                        voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                        voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                        //List Account
                        voucher.Accounts = this.listAmountToSync(database, voucher.MID);
                        //List Item
                        voucher.Items = this.listItemToSync(database, voucher.MID);
                        //List Tax
                        voucher.Taxes = this.listTaxToSync(database, voucher.MID);

                        return voucher;
                    }
                    // Type 14 carries cheque details, with account lines in Receipts.
                    case 14: {
                        //Receipt Voucher
                        EMobileReceiptVoucher voucher = new EMobileReceiptVoucher();
                        //Basic
                        voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                        voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                        voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                        voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                        voucher.DateString = this.convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                        //Header
                        voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                        voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                        voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                        voucher.ChequeType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("ChequeType"));
                        // The cheque date uses the date-only conversion, while Date uses the
                        // date-time one.
                        voucher.ChequeDateString = this.convertFromSQLiteDate(cursor.getString(cursor.getColumnIndexOrThrow("ChequeDate")));
                        voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                        voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                        //Tracking
                        voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                        voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                        voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                        voucher.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                        //Other
                        voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                        voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                        voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                        voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                        //List Account
                        voucher.Receipts = this.listAmountToSync(database, voucher.MID);

                        return voucher;
                    }
                    // Type 19 has the same shape as type 14, with account lines in Payments.
                    case 19: {
                        //Payment Voucher
                        EMobilePaymentVoucher voucher = new EMobilePaymentVoucher();
                        //Basic
                        voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                        voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                        voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                        voucher.DateString = this.convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                        //Header
                        voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                        voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                        voucher.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                        voucher.ChequeType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("ChequeType"));
                        voucher.ChequeDateString = this.convertFromSQLiteDate(cursor.getString(cursor.getColumnIndexOrThrow("ChequeDate")));
                        voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                        voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                        //Tracking
                        voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                        voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                        voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                        voucher.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                        //Other
                        voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                        voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                        // UserID is assigned here, after Lock, rather than with the other basic
                        // fields. The order has no effect on the result, because every value comes
                        // from the same cursor row.
                        voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                        voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                        voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                        //List Account
                        voucher.Payments = this.listAmountToSync(database, voucher.MID);

                        return voucher;
                    }
                    // Type 16 stores its account lines in Journals.
                    case 16: {
                        //Journal Voucher
                        EMobileJournalVoucher voucher = new EMobileJournalVoucher();
                        //Basic
                        voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                        voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                        voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                        voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                        voucher.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                        //Header
                        voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                        voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                        voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                        voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                        //Tracking
                        voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                        voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                        voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                        voucher.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                        //Other
                        voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                        voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                        voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                        voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                        //List Account
                        voucher.Journals = listAmountToSync(database, voucher.MID);

                        return voucher;
                    }
                    // Types 17 and 18 are reachable only through this method, because listVoucher
                    // skips them in its default branch. Each carries header fields and an account
                    // list, stored here in DebitNotes.
                    case 17: {
                        //Debit Note Voucher
                        EMobileDebitNoteVoucher voucher = new EMobileDebitNoteVoucher();
                        //Basic
                        voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                        voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                        voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                        voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                        voucher.DateString = this.convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                        //Header
                        voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                        voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                        voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                        voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                        //Tracking
                        voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                        voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                        voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                        voucher.Signature = this.convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                        //Other
                        voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                        voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                        voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                        voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                        //List Account
                        voucher.DebitNotes = this.listAmountToSync(database, voucher.MID);

                        return voucher;
                    }
                    // Credit notes follow the same shape as debit notes, with account lines stored
                    // in CreditNotes.
                    case 18: {
                        //Credit Note Voucher
                        EMobileCreditNoteVoucher voucher = new EMobileCreditNoteVoucher();
                        //Basic
                        voucher.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                        voucher.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                        voucher.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                        voucher.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                        voucher.DateString = this.convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                        //Header
                        voucher.Number = cursor.getString(cursor.getColumnIndexOrThrow("Number"));
                        voucher.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));
                        voucher.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                        voucher.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                        //Tracking
                        voucher.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                        voucher.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                        voucher.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                        voucher.Signature = convertImageToString(cursor.getString(cursor.getColumnIndexOrThrow("Signature")));
                        //Other
                        voucher.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                        voucher.Lock = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
                        voucher.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                        voucher.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                        //List Account
                        voucher.CreditNotes = this.listAmountToSync(database, voucher.MID);

                        return voucher;
                    }
                    // Any type without a case returns null, so an unhandled type looks the same to
                    // the caller as a missing MID.
                    default:
                        return null;
                }
            } else {
                // Null when no VoucherLocal row matched this MID.
                return null;
            }
        } catch (Exception exception) {
            // Exceptions from the child helpers arrive here already wrapped and are wrapped again
            // with the same message.
            throw new SQLiteException(exception.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    //Private - List All Items of Voucher to Sync
    private List<EMobileItem> listItemToSync(SQLiteDatabase database, long id) {
        // Builds the item lines of one voucher on the caller's open handle and never closes that
        // handle, so it must finish before the caller's finally block runs. Each item gets its own
        // parameter query, so a voucher with n items runs n + 1 queries. Returns null, not an
        // empty list, when the voucher has no item rows.
        Cursor cursor = null;
        try {
            //Defining Query
            String query = String.format(Locale.US, QueryHelper.listItemToSync(), id);
            // id is the voucher's MID, formatted into the SQL with Locale.US.
            cursor = database.rawQuery(query, null);

            //Getting Items
            if (cursor != null && cursor.getCount() > 0) {
                List<EMobileItem> lstItem = new ArrayList<>();
                while (cursor.moveToNext()) {
                    EMobileItem item = new EMobileItem();

                    // MID here is the item row's own MID. listParameterToSync uses it later to
                    // find this item's parameters, and VoucherID links the item back to its
                    // voucher.
                    item.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    item.Code = cursor.getLong(cursor.getColumnIndexOrThrow("Code"));
                    item.SerialNo = cursor.getInt(cursor.getColumnIndexOrThrow("SerialNo"));
                    item.Quantity = cursor.getDouble(cursor.getColumnIndexOrThrow("Quantity"));
                    item.AltQuantity = cursor.getDouble(cursor.getColumnIndexOrThrow("AltQuantity"));
                    item.PkgQuantity = cursor.getDouble(cursor.getColumnIndexOrThrow("PkgQuantity"));
                    item.Unit = cursor.getLong(cursor.getColumnIndexOrThrow("Unit"));
                    item.AltUnit = cursor.getLong(cursor.getColumnIndexOrThrow("AltUnit"));
                    item.PkgUnit = cursor.getLong(cursor.getColumnIndexOrThrow("PkgUnit"));
                    // Column names differ from field names here: Price feeds ListPrice, Mrp feeds
                    // MRPPrice, and EffectivePrice feeds Price. A rename on either side must keep
                    // this mapping intact.
                    item.ListPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("Price"));
                    item.AltPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("AltPrice"));
                    item.PkgPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("PkgPrice"));
                    item.MRPPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("Mrp"));
                    item.DiscountValue = cursor.getDouble(cursor.getColumnIndexOrThrow("DiscountValue"));
                    item.DiscountAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("DiscountAmount"));
                    item.Price = cursor.getDouble(cursor.getColumnIndexOrThrow("EffectivePrice"));
                    item.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                    item.AmountWithTax = cursor.getDouble(cursor.getColumnIndexOrThrow("AmountWithTax"));
                    item.ConversionFactor = cursor.getDouble(cursor.getColumnIndexOrThrow("ConversionFactor"));
                    item.PkgConversionFactor = cursor.getDouble(cursor.getColumnIndexOrThrow("PkgConversionFactor"));
                    // UnitType is narrowed to byte, while the unit codes themselves are read as
                    // longs.
                    item.UnitType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("UnitType"));
                    item.TaxCategoryCode = cursor.getLong(cursor.getColumnIndexOrThrow("TaxCategoryCode"));
                    item.PriceCategoryCode = cursor.getInt(cursor.getColumnIndexOrThrow("PriceCategoryCode"));
                    // The column is HSNCode and the field is HsnCode; only the capitalisation
                    // differs.
                    item.HsnCode = cursor.getString(cursor.getColumnIndexOrThrow("HSNCode"));
                    item.Description1 = cursor.getString(cursor.getColumnIndexOrThrow("Description1"));
                    item.Description2 = cursor.getString(cursor.getColumnIndexOrThrow("Description2"));
                    item.Description3 = cursor.getString(cursor.getColumnIndexOrThrow("Description3"));
                    // The four rates and four amounts are written into item.Tax rather than
                    // assigned to it, so a freshly built EMobileItem must already hold a Tax
                    // object.
                    item.Tax.CgstRate = cursor.getDouble(cursor.getColumnIndexOrThrow("CGSTRate"));
                    item.Tax.SgstRate = cursor.getDouble(cursor.getColumnIndexOrThrow("SGSTRate"));
                    item.Tax.IgstRate = cursor.getDouble(cursor.getColumnIndexOrThrow("IGSTRate"));
                    item.Tax.CessRate = cursor.getDouble(cursor.getColumnIndexOrThrow("CessRate"));
                    item.Tax.CgstAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("CGSTAmount"));
                    item.Tax.SgstAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("SGSTAmount"));
                    item.Tax.IgstAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("IGSTAmount"));
                    item.Tax.CessAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("CessAmount"));
                    // VoucherID is read from the row, not copied from the id argument.
                    item.VoucherID = cursor.getLong(cursor.getColumnIndexOrThrow("VoucherID"));

                    // This runs while the item cursor is still open. The parameter query opens and
                    // closes its own cursor, so the item cursor's position is left where it was.
                    item.Parameters = this.listParameterToSync(database, item.MID);

                    //List to Return
                    lstItem.add(item);
                }
                // Every item row produced one entry, each with its own parameter list or null.
                return lstItem;
            } else {
                // Null when the voucher has no item rows, so voucher.Items can be null.
                return null;
            }
        } catch (Exception exception) {
            // An exception from the parameter query also lands here and is wrapped again; the
            // message text passes through unchanged.
            throw new SQLiteException(exception.getMessage());
        } finally {
            // Only the cursor is closed here, because the database belongs to the caller.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    //List All Taxes of Voucher to Sync
    public List<EMobileVoucherTax> listTaxToSync(SQLiteDatabase database, long id) {
        // Reads the tax lines of one voucher on the caller's open handle. The method is public,
        // but it neither opens nor closes a database, so a caller must pass a handle that stays
        // open until the list is returned.
        Cursor cursor = null;
        try {
            //Defining Query
            String query = String.format(Locale.US, QueryHelper.listTaxToSync(), id);
            // id is the voucher MID, formatted into the SQL with Locale.US.
            cursor = database.rawQuery(query, null);

            //Getting Taxes from DB
            if (cursor != null && cursor.getCount() > 0) {
                List<EMobileVoucherTax> lstTax = new ArrayList<>();
                while (cursor.moveToNext()) {
                    EMobileVoucherTax tax = new EMobileVoucherTax();

                    tax.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    tax.Code = cursor.getLong(cursor.getColumnIndexOrThrow("Code"));
                    tax.SerialNo = cursor.getInt(cursor.getColumnIndexOrThrow("SerialNo"));
                    tax.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                    // The Nature column becomes TaxNature and the Percent column becomes Rate, so
                    // the column and field names differ. Nature is also narrowed to byte.
                    tax.TaxNature = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Nature"));
                    tax.Rate = cursor.getDouble(cursor.getColumnIndexOrThrow("Percent"));
                    tax.Narration = cursor.getString(cursor.getColumnIndexOrThrow("Narration"));
                    // VoucherID is read from the row, not copied from the id argument.
                    tax.VoucherID = cursor.getLong(cursor.getColumnIndexOrThrow("VoucherID"));

                    //List to Return
                    lstTax.add(tax);
                }

                //Returning All Taxes
                return lstTax;
            } else {
                // Null when the voucher has no tax rows, so voucher.Taxes can be null.
                return null;
            }
        } catch (Exception exception) {
            throw new SQLiteException(exception.getMessage());
        } finally {
            // Only the cursor is closed; the caller's handle stays open.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    //Private - List All Parameters of Item to Sync
    private List<EMobileItemParameter> listParameterToSync(SQLiteDatabase database, long id) {
        // Reads the parameter rows of one item on the caller's open handle, matched by the item
        // row's MID passed in as id. Returns null when the item has no parameter rows, so
        // item.Parameters can be null.
        Cursor cursor = null;
        try {
            //Defining Query
            String query = String.format(Locale.US, QueryHelper.listParameterToSync(), id);
            // The item MID goes into the SQL text through the Locale.US format call.
            cursor = database.rawQuery(query, null);

            //Getting Parameter
            if (cursor != null && cursor.getCount() > 0) {
                List<EMobileItemParameter> lstParameter = new ArrayList<>();
                while (cursor.moveToNext()) {
                    EMobileItemParameter parameter = new EMobileItemParameter();

                    parameter.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    parameter.SerialNo = cursor.getInt(cursor.getColumnIndexOrThrow("SerialNo"));
                    // Each row holds up to three name, alias and value groups, all copied as
                    // strings without checks.
                    parameter.P1Name = cursor.getString(cursor.getColumnIndexOrThrow("P1Name"));
                    parameter.P1Alias = cursor.getString(cursor.getColumnIndexOrThrow("P1Alias"));
                    parameter.P1Value = cursor.getString(cursor.getColumnIndexOrThrow("P1Value"));
                    parameter.P2Name = cursor.getString(cursor.getColumnIndexOrThrow("P2Name"));
                    parameter.P2Alias = cursor.getString(cursor.getColumnIndexOrThrow("P2Alias"));
                    parameter.P2Value = cursor.getString(cursor.getColumnIndexOrThrow("P2Value"));
                    parameter.P3Name = cursor.getString(cursor.getColumnIndexOrThrow("P3Name"));
                    parameter.P3Alias = cursor.getString(cursor.getColumnIndexOrThrow("P3Alias"));
                    parameter.P3Value = cursor.getString(cursor.getColumnIndexOrThrow("P3Value"));
                    parameter.Quantity = cursor.getDouble(cursor.getColumnIndexOrThrow("Quantity"));
                    parameter.AltQuantity = cursor.getDouble(cursor.getColumnIndexOrThrow("AltQuantity"));
                    // Price, AltPrice and ConversionFactor are copied as stored and are not
                    // recomputed from the quantities.
                    parameter.Price = cursor.getDouble(cursor.getColumnIndexOrThrow("Price"));
                    parameter.AltPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("AltPrice"));
                    parameter.ConversionFactor = cursor.getDouble(cursor.getColumnIndexOrThrow("ConversionFactor"));
                    parameter.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Amount"));
                    // ItemID links the row back to its item.
                    parameter.ItemID = cursor.getLong(cursor.getColumnIndexOrThrow("ItemID"));

                    //List to Return
                    lstParameter.add(parameter);
                }

                //Returning All Parameters
                return lstParameter;
            } else {
                return null;
            }
        } catch (Exception exception) {
            throw new SQLiteException(exception.getMessage());
        } finally {
            // Only the cursor is closed; the database stays open for the caller's next query.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    //List All Accounts of Voucher to Sync
    public List<EMobileAccount> listAmountToSync(SQLiteDatabase database, long id) {
        // Reads the account lines of one voucher on the caller's open handle. Sales and purchases
        // store them as Accounts, while receipts, payments, journals, debit notes and credit notes
        // each use their own field, but all of these rows come from this one query. Returns null
        // when there are none.
        Cursor cursor = null;
        try {
            //Defining Query
            String query = String.format(Locale.US, QueryHelper.listAmountToSync(), id);
            // id is the voucher MID, formatted into the SQL with Locale.US.
            cursor = database.rawQuery(query, null);

            //Getting Accounts
            if (cursor != null && cursor.getCount() > 0) {
                List<EMobileAccount> lstAccount = new ArrayList<>();
                while (cursor.moveToNext()) {
                    EMobileAccount account = new EMobileAccount();

                    account.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    account.Code = cursor.getLong(cursor.getColumnIndexOrThrow("Code"));
                    account.SerialNo = cursor.getInt(cursor.getColumnIndexOrThrow("SerialNo"));
                    // The amount is read from the Value column.
                    account.Amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Value"));
                    // AmountType is narrowed to byte before the sign check.
                    account.AmountType = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("AmountType"));
                    account.ShortNarration = cursor.getString(cursor.getColumnIndexOrThrow("ShortNarration"));
                    account.VoucherID = cursor.getLong(cursor.getColumnIndexOrThrow("VoucherID"));

                    //Negating Amount for Amount Type 2
                    if (account.AmountType == 2) {
                        // Only AmountType 2 flips the sign: a stored Value of 150.0 with
                        // AmountType 2 comes back as -150.0, while any other type keeps 150.0. The
                        // stored row is not changed, so the flip happens again on every read.
                        account.Amount *= -1;
                    }

                    //List to Return
                    lstAccount.add(account);
                }

                //Returning All Accounts
                return lstAccount;
            } else {
                // Null when the voucher has no account rows.
                return null;
            }
        } catch (Exception exception) {
            throw new SQLiteException(exception.getMessage());
        } finally {
            if (cursor != null) {
                // Only the cursor is closed here.
                cursor.close();
            }
        }
    }

    //Update Voucher
    public void updateVoucher(EMobileVoucher voucher) {
        // Writes the result for one voucher onto the VoucherLocal row with its MID: Status, Lock,
        // Error, Code and SID. The child item, tax and account rows are left as they are.
        SQLiteDatabase database = null;
        ContentValues values = null;
        try {
            //Setting Values
            values = new ContentValues();
            values.put("Status", voucher.Status);
            // Lock is overwritten with the entity's value, so a lock set earlier through
            // setVoucherLock is replaced by whatever this voucher holds.
            values.put("Lock", voucher.Lock);
            values.put("Error", voucher.Error);
            values.put("Code", voucher.Code);
            // SID is set from the trimmed voucher Number; a failed sync carries none.
            values.put("SID", voucher.Number == null ? null : voucher.Number.trim());

            //Updating Local Table
            String whereClause = String.format("[MID] = ?");
            // MID is bound through the ? placeholder rather than formatted into the SQL.
            String[] whereArgs = new String[]{String.valueOf(voucher.MID)};
            database = this.getWritableDatabase();
            // An unmatched MID updates no row and raises no error.
            database.update("VoucherLocal", values, whereClause, whereArgs);
        } catch (Exception exception) {
            throw new SQLiteException(exception.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
            // The values map was cleared first, then the database is closed.
            if (database != null) {
                database.close();
            }
        }
    }

    //Get Attendance
    public EMobileAttendance getAttendance(long companyID, long mid) {
        // Builds the attendance record for one company and MID. Returns null when no row matches.
        SQLiteDatabase database = null;
        // Both companyID and mid go into the query text through Locale.US formatting. companyID is
        // also copied onto the result rather than read from a column.
        Cursor cursor = null;
        try {
            //Getting Readable and Writable Database
            database = this.getReadableDatabase();

            //Defining Query
            String query = String.format(Locale.US, QueryHelper.getAttendance(), companyID, mid);
            cursor = database.rawQuery(query, null);

            //Creating Attendance
            EMobileAttendance attendance = null;
            if (cursor != null && cursor.getCount() > 0) {
                // If several rows match, each pass replaces the object, so the last row read is
                // the one returned.
                while (cursor.moveToNext()) {
                    attendance = new EMobileAttendance();
                    attendance.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    attendance.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    attendance.Username = cursor.getString(cursor.getColumnIndexOrThrow("UserName"));
                    attendance.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                    // CompanyID comes from the argument in the same way as MID does.
                    attendance.CompanyID = companyID;
                    // MID is taken from the mid argument, not from a column. updateAttendance
                    // later matches Attendance rows on [MID] with this same value, so the two must
                    // stay in step.
                    attendance.MID = mid;
                    attendance.Description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
                    // The Picture column is stored as LivePhoto without the image conversion used
                    // for master and voucher signatures.
                    attendance.LivePhoto = cursor.getString(cursor.getColumnIndexOrThrow("Picture"));
                    attendance.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                    attendance.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                    attendance.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                    // Status is narrowed to byte, and updateAttendance later writes it back
                    // together with Error.
                    attendance.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                    attendance.Error = cursor.getString(cursor.getColumnIndexOrThrow("Error"));
                    attendance.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                    attendance.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                }
            }
            // Null when the cursor was empty, because attendance is assigned only inside the loop.
            return attendance;
        } catch (Exception exception) {
            throw new SQLiteException(exception.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    //Update Attendance
    public void updateAttendance(EMobileAttendance attendance) {
        // Writes only Status and Error. The row is found by attendance.MID, which getAttendance
        // fills with its mid argument.
        SQLiteDatabase database = null;
        ContentValues values = null;
        try {
            //Setting Values
            values = new ContentValues();
            values.put("Status", attendance.Status);
            values.put("Error", attendance.Error);

            //Updating Local Table
            String whereClause = String.format("[MID] = ?");
            // Unlike the master and voucher updates, Lock and Code are not written here.
            String[] whereArgs = new String[]{String.valueOf(attendance.MID)};
            database = this.getWritableDatabase();
            // An unmatched MID changes no row and raises no error.
            database.update("Attendance", values, whereClause, whereArgs);
        } catch (Exception exception) {
            throw new SQLiteException(exception.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    //Get Visit
    public EMobileVisit getVisit(long companyID, long mid) {
        // Builds the visit for one company and MID in the same way as getAttendance: MID and
        // CompanyID come from the arguments and every other field from the row. Returns null when
        // nothing matches.
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            //Getting Readable and Writable Database
            database = this.getReadableDatabase();

            //Defining Query
            String query = String.format(Locale.US, QueryHelper.getVisit(), companyID, mid);
            cursor = database.rawQuery(query, null);

            //Creating Visit
            EMobileVisit visit = null;
            if (cursor != null && cursor.getCount() > 0) {
                // Later rows replace earlier ones, so the last matching row wins.
                while (cursor.moveToNext()) {
                    visit = new EMobileVisit();
                    // MID is set from the argument so that updateVisit, which matches Visit rows
                    // on [MID], targets this same row.
                    visit.MID = mid;
                    visit.UID = cursor.getString(cursor.getColumnIndexOrThrow("UID"));
                    visit.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    visit.UserName = cursor.getString(cursor.getColumnIndexOrThrow("UserName"));
                    visit.CompanyID = companyID;
                    visit.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                    // PartyCode is read as stored. This class rewrites PartyCode only in
                    // VoucherLocal, never in Visit.
                    visit.PartyCode = cursor.getLong(cursor.getColumnIndexOrThrow("PartyCode"));
                    visit.Description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
                    // Picture is stored as LivePhoto without any conversion.
                    visit.LivePhoto = cursor.getString(cursor.getColumnIndexOrThrow("Picture"));
                    visit.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                    visit.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                    visit.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                    visit.Status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                    visit.Error = cursor.getString(cursor.getColumnIndexOrThrow("Error"));
                    visit.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                    visit.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                }
            }
            // Null when the cursor was empty.
            return visit;
        } catch (Exception exception) {
            throw new SQLiteException(exception.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    //Update Visit
    public void updateVisit(EMobileVisit visit) {
        // Writes only Status and Error to the Visit row whose MID matches; all other columns keep
        // their values.
        SQLiteDatabase database = null;
        ContentValues values = null;
        try {
            //Setting Values
            values = new ContentValues();
            values.put("Status", visit.Status);
            values.put("Error", visit.Error);

            //Updating Local Table
            String whereClause = String.format("[MID] = ?");
            String[] whereArgs = new String[]{String.valueOf(visit.MID)};
            database = this.getWritableDatabase();
            // The update's row count is not checked, so an unknown MID is silently ignored.
            database.update("Visit", values, whereClause, whereArgs);
        } catch (Exception exception) {
            throw new SQLiteException(exception.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    //Get Voucher Lock
    public byte getVoucherLock(long mid) {
        // Reads only the Lock of the voucher with this MID. A missing row gives 0, the same as a
        // stored 0.
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            //Getting Readable and Writable Database
            database = this.getReadableDatabase();

            //Defining Query
            String query = String.format(Locale.US, QueryHelper.getVoucherLock(), mid);
            cursor = database.rawQuery(query, null);

            //Getting Voucher Lock
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Lock is narrowed to byte, so a stored 300 would read as 44.
                return (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Lock"));
            } else {
                return 0;
            }
        } catch (Exception exception) {
            throw new SQLiteException(exception.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    //Set Voucher Lock
    public void setVoucherLock(long mid, byte lock) {
        // Sets only Lock on the VoucherLocal row with this MID. updateVoucher also writes Lock, so
        // the later of the two calls decides the stored value.
        SQLiteDatabase database = null;
        ContentValues values = null;
        try {
            //Setting Values
            values = new ContentValues();
            values.put("Lock", lock);

            //Updating Local Table
            String whereClause = String.format("[MID] = ?");
            String[] whereArgs = new String[]{String.valueOf(mid)};
            database = this.getWritableDatabase();
            database.update("VoucherLocal", values, whereClause, whereArgs);
        } catch (Exception exception) {
            throw new SQLiteException(exception.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    //Update Report
    public void updateReportToSync(EMobileCallReportVoucher report) {
        // Writes Status and SyncError to the CallReport row with the report's MID, and writes DSID
        // only when it is positive. A DSID of 0 or below leaves the stored DSID as it was, so an
        // update with 0 never clears it.
        SQLiteDatabase database = null;
        try {
            //Setting Values
            ContentValues values = new ContentValues();
            values.put("Status", report.Status);
            values.put("SyncError", report.SyncError);
            // For example, a DSID of 57 is written, while a DSID of 0 leaves the column unchanged.
            if (report.DSID > 0) {
                values.put("DSID", report.DSID);
            }

            //Updating Local Table
            String whereClause = String.format("[MID] = ?");
            String[] whereArgs = new String[]{String.valueOf(report.MID)};
            database = this.getWritableDatabase();
            // CallReport is matched on MID, the same value that listReportsToSync reads from the
            // MID column.
            database.update("CallReport", values, whereClause, whereArgs);
        } catch (Exception exception) {
            throw new SQLiteException(exception.getMessage());
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    //Get List All Reports to Sync
    public List<EMobileCallReportVoucher> listReportsToSync(int intervalMinutes) {
        // Lists call reports not synced yet that were saved at least intervalMinutes ago.
        // Returns null when the query yields no rows.
        SQLiteDatabase database = null;
        // Each row becomes one EMobileCallReportVoucher with no child lists. Unlike masters and
        // vouchers, no row is filtered out by Type.
        Cursor cursor = null;
        try {
            //Getting Readable Database
            database = this.getReadableDatabase();

            //Defining Query
            String query = String.format(Locale.US, QueryHelper.listReportToSync(), intervalMinutes);
            // The interval is formatted into the SQL with Locale.US, so no bind arguments are
            // needed.
            cursor = database.rawQuery(query, null);

            //Getting Report List
            if (cursor != null && cursor.getCount() > 0) {
                List<EMobileCallReportVoucher> lstReports = new ArrayList<>();
                while (cursor.moveToNext()) {
                    EMobileCallReportVoucher report = new EMobileCallReportVoucher();

                    //Basic
                    report.CallNo = cursor.getString(cursor.getColumnIndexOrThrow("ReportCallNo"));
                    report.UserID = cursor.getLong(cursor.getColumnIndexOrThrow("UserID"));
                    report.ClosureRemarks = cursor.getString(cursor.getColumnIndexOrThrow("ClosureRemark"));
                    report.ActionTakenRemarks = cursor.getString(cursor.getColumnIndexOrThrow("ActionTakenRemark"));
                    // Three separate columns feed three date fields: CreationDateTime becomes
                    // DateString, DateTime becomes ActionDateString, and CurrentDateTime becomes
                    // CurrentDateString.
                    report.DateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("CreationDateTime")));
                    // DateTime is checked for null before conversion, so a report with no action
                    // time gets a null ActionDateString instead of a converted value.
                    if (cursor.getString(cursor.getColumnIndexOrThrow("DateTime")) != null) {
                        report.ActionDateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("DateTime")));
                    } else {
                        report.ActionDateString = null;
                    }

                    report.Code = cursor.getLong(cursor.getColumnIndexOrThrow("Code"));
                    report.Location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
                    report.Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                    report.Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                    // CallSubStatus is read as an int and CallStatus is narrowed to byte, both
                    // taken from columns whose names end in Name.
                    report.CallSubStatus = cursor.getInt(cursor.getColumnIndexOrThrow("CallSubStatusName"));
                    report.CallStatus = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("CallStatusName"));
                    report.CompanyID = cursor.getLong(cursor.getColumnIndexOrThrow("CompanyID"));
                    report.Username = cursor.getString(cursor.getColumnIndexOrThrow("Username"));
                    // NextAction is read into CallNextAction as a long.
                    report.CallNextAction = cursor.getLong(cursor.getColumnIndexOrThrow("NextAction"));

                    // This MID is the key that updateReportToSync later uses to find the row.
                    report.MID = cursor.getLong(cursor.getColumnIndexOrThrow("MID"));
                    // TranType and Type are both narrowed to byte.
                    report.Trantype = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("TranType"));
                    report.CurrentDateString = convertFromSQLiteDateTime(cursor.getString(cursor.getColumnIndexOrThrow("CurrentDateTime")));
                    report.Type = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("Type"));
                    report.UserEmail = cursor.getString(cursor.getColumnIndexOrThrow("UserEmail"));
                    report.UserPassword = cursor.getString(cursor.getColumnIndexOrThrow("UserPassword"));
                    report.SeriesCode = cursor.getLong(cursor.getColumnIndexOrThrow("SeriesCode"));

                    lstReports.add(report);
                }
                // One report per cursor row, since no row is skipped.
                return lstReports;
            } else {
                // Null when no report rows matched the interval.
                return null;
            }
        } catch (Exception exception) {
            throw new SQLiteException(exception.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }
}
