/*
 * Maps a voucher's line items between the ItemLocal table and EMobileItem objects, together with
 * each item's parameters, which are kept in a separate store reached through MobileItemParameter.
 * Reads format a per-voucher query, fill one entity per returned row, then load that item's
 * parameters by its MID; listItem2 takes names from the query while listItem looks them up in
 * master data. Writes replace a voucher's items as a whole: saveItem deletes the existing items
 * and their parameters, then inserts each item and uses the row id it gets back to store its
 * parameters. Every non-constructor method works on a caller-supplied SQLiteDatabase and rethrows
 * any failure as SQLiteException carrying only the original message.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobileItem;
import entities.EMobileItemParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MobileItem extends Base {
    /**
     * Kept so that the helper stores (MobileMasterLite, MobileItemParameter) can be constructed on
     * demand inside the data methods.
     */
    Context context;

    public MobileItem(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Loads the items of one voucher, taking item and unit names and print names straight from the
     * query's columns. It returns null rather than an empty list when the voucher has no rows, so
     * callers must check for null.
     */
    public List<EMobileItem> listItem2(SQLiteDatabase sqLiteDatabase, long voucherID) {
        Cursor c = null;
        List<EMobileItem> eList = null;
        EMobileItem e = null;
        try {
            // The voucher id is formatted into the query template with Locale.US so the number is
            // written with plain ASCII digits whatever the device locale is.
            c = sqLiteDatabase.rawQuery(String.format(Locale.US, QueryHelper.listItemLocal(), voucherID), null);
            // A cursor with zero rows skips the list allocation and falls through to the null
            // return below.
            if (c != null && c.getCount() > 0) {
                eList = new ArrayList<>();
                while (c.moveToNext()) {
                    e = new EMobileItem();
                    // getColumnIndexOrThrow throws IllegalArgumentException if the query lacks a
                    // column; the catch block turns that into an SQLiteException, so every column
                    // read below must exist in the query.
                    e.MID = c.getLong(c.getColumnIndexOrThrow("MID"));
                    e.Code = c.getLong(c.getColumnIndexOrThrow("Code"));
                    e.ItemName = c.getString(c.getColumnIndexOrThrow("Name"));
                    e.ItemPrintName = c.getString(c.getColumnIndexOrThrow("Print"));
                    e.SerialNo = c.getInt(c.getColumnIndexOrThrow("SerialNo"));
                    e.Quantity = c.getDouble(c.getColumnIndexOrThrow("Quantity"));
                    e.AltQuantity = c.getDouble(c.getColumnIndexOrThrow("AltQuantity"));
                    e.PkgQuantity = c.getDouble(c.getColumnIndexOrThrow("PkgQuantity"));
                    e.Unit = c.getLong(c.getColumnIndexOrThrow("Unit"));
                    e.UnitName = c.getString(c.getColumnIndexOrThrow("UnitName"));
                    e.UnitPrintName = c.getString(c.getColumnIndexOrThrow("UnitPrint"));
                    e.AltUnit = c.getLong(c.getColumnIndexOrThrow("AltUnit"));
                    e.AltUnitName = c.getString(c.getColumnIndexOrThrow("AltUnitName"));
                    e.AltUnitPrint = c.getString(c.getColumnIndexOrThrow("AltUnitPrint"));
                    e.PkgUnit = c.getLong(c.getColumnIndexOrThrow("PkgUnit"));
                    e.PkgUnitName = c.getString(c.getColumnIndexOrThrow("PkgUnitName"));
                    // The stored "Price" column is the list price, while "EffectivePrice" further
                    // down becomes e.Price, so the column and field names cross over.
                    e.ListPrice = c.getDouble(c.getColumnIndexOrThrow("Price"));
                    e.AltPrice = c.getDouble(c.getColumnIndexOrThrow("AltPrice"));
                    e.PkgPrice = c.getDouble(c.getColumnIndexOrThrow("PkgPrice"));
                    e.MRPPrice = c.getDouble(c.getColumnIndexOrThrow("Mrp"));
                    e.DiscountValue = c.getDouble(c.getColumnIndexOrThrow("DiscountValue"));
                    e.DiscountAmount = c.getDouble(c.getColumnIndexOrThrow("DiscountAmount"));
                    e.Price = c.getDouble(c.getColumnIndexOrThrow("EffectivePrice"));
                    e.Amount = c.getDouble(c.getColumnIndexOrThrow("Amount"));
                    e.AmountWithTax = c.getDouble(c.getColumnIndexOrThrow("AmountWithTax"));
                    e.ConversionFactor = c.getDouble(c.getColumnIndexOrThrow("ConversionFactor"));
                    e.PkgConversionFactor = c.getDouble(c.getColumnIndexOrThrow("PkgConversionFactor"));
                    // The integer column is narrowed to a byte, so only values from -128 to 127
                    // survive unchanged; for example, 300 would become 44.
                    e.UnitType = (byte) c.getInt(c.getColumnIndexOrThrow("UnitType"));
                    e.TaxCategoryCode = c.getLong(c.getColumnIndexOrThrow("TaxCategoryCode"));
                    e.PriceCategoryCode = c.getInt(c.getColumnIndexOrThrow("PriceCategoryCode"));
                    e.HsnCode = c.getString(c.getColumnIndexOrThrow("HSNCode"));
                    e.Description1 = c.getString(c.getColumnIndexOrThrow("Description1"));
                    e.Description2 = c.getString(c.getColumnIndexOrThrow("Description2"));
                    e.Description3 = c.getString(c.getColumnIndexOrThrow("Description3"));
                    // Tax values are written through e.Tax, so a freshly constructed EMobileItem
                    // must already hold a non-null Tax object.
                    e.Tax.CgstRate = c.getDouble(c.getColumnIndexOrThrow("CGSTRate"));
                    e.Tax.SgstRate = c.getDouble(c.getColumnIndexOrThrow("SGSTRate"));
                    e.Tax.IgstRate = c.getDouble(c.getColumnIndexOrThrow("IGSTRate"));
                    e.Tax.CessRate = c.getDouble(c.getColumnIndexOrThrow("CessRate"));
                    e.Tax.CgstAmount = c.getDouble(c.getColumnIndexOrThrow("CGSTAmount"));
                    e.Tax.SgstAmount = c.getDouble(c.getColumnIndexOrThrow("SGSTAmount"));
                    e.Tax.IgstAmount = c.getDouble(c.getColumnIndexOrThrow("IGSTAmount"));
                    e.Tax.CessAmount = c.getDouble(c.getColumnIndexOrThrow("CessAmount"));
                    e.VoucherID = c.getLong(c.getColumnIndexOrThrow("VoucherID"));
                    // Parameters are loaded while this cursor is still open, issuing one extra
                    // query per item row against the same database.
                    e.Parameters = listParameters(sqLiteDatabase, e.MID);
                    eList.add(e);
                }
                return eList;
            }
            return null;
        } catch (Exception ex) {
            // Any exception, including a missing column or a failure while loading parameters, is
            // rethrown as SQLiteException; the stack trace of the cause is not attached.
            throw new SQLiteException(ex.getMessage());
        } finally {
            // Runs on the normal return, the null return and the exception path alike, so the
            // cursor is always released.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Same mapping as listItem2, but item and unit names come from the master data for the given
     * user and company rather than from the query. Returns null when the voucher has no rows.
     */
    public List<EMobileItem> listItem(SQLiteDatabase sqLiteDatabase, long voucherID,long userID,long companyID) {
        Cursor c = null;
        List<EMobileItem> eList = null;
        MobileMasterLite mml = null;
        EMobileItem e = null;
        try {
            // Uses a different query template from listItem2, one that does not need to supply the
            // name columns, since names are looked up below.
            c = sqLiteDatabase.rawQuery(String.format(Locale.US, QueryHelper.listItemLocal_1(), voucherID), null);
            if (c != null && c.getCount() > 0) {
                // Master-data access is created only once rows exist, and one instance is shared
                // by every row of this call.
                mml = new MobileMasterLite(context);
                eList = new ArrayList<>();
                while (c.moveToNext()) {
                    e = new EMobileItem();
                    e.MID = c.getLong(c.getColumnIndexOrThrow("MID"));
                    e.Code = c.getLong(c.getColumnIndexOrThrow("Code"));
                    // Item and unit names are resolved from the master data of the user and company
                    e.ItemName =  mml.getMasterName(userID, companyID, e.Code);
                    // Names are looked up by code once for the item and once per unit, so each row
                    // costs up to five master-data calls in addition to the parameter query.
                    e.ItemPrintName = mml.getMasterPrintName(userID, companyID, e.Code);
                    e.SerialNo = c.getInt(c.getColumnIndexOrThrow("SerialNo"));
                    e.Quantity = c.getDouble(c.getColumnIndexOrThrow("Quantity"));
                    e.AltQuantity = c.getDouble(c.getColumnIndexOrThrow("AltQuantity"));
                    e.PkgQuantity = c.getDouble(c.getColumnIndexOrThrow("PkgQuantity"));
                    e.Unit = c.getLong(c.getColumnIndexOrThrow("Unit"));
                    e.UnitName = mml.getMasterName(userID, companyID, e.Unit);
                    e.AltUnit = c.getLong(c.getColumnIndexOrThrow("AltUnit"));
                    e.AltUnitName = mml.getMasterName(userID, companyID, e.AltUnit);
                    e.PkgUnit = c.getLong(c.getColumnIndexOrThrow("PkgUnit"));
                    e.PkgUnitName = mml.getMasterName(userID, companyID, e.PkgUnit);
                    e.ListPrice = c.getDouble(c.getColumnIndexOrThrow("Price"));
                    e.AltPrice = c.getDouble(c.getColumnIndexOrThrow("AltPrice"));
                    e.PkgPrice = c.getDouble(c.getColumnIndexOrThrow("PkgPrice"));
                    e.MRPPrice = c.getDouble(c.getColumnIndexOrThrow("Mrp"));
                    e.DiscountValue = c.getDouble(c.getColumnIndexOrThrow("DiscountValue"));
                    e.DiscountAmount = c.getDouble(c.getColumnIndexOrThrow("DiscountAmount"));
                    e.Price = c.getDouble(c.getColumnIndexOrThrow("EffectivePrice"));
                    e.Amount = c.getDouble(c.getColumnIndexOrThrow("Amount"));
                    e.AmountWithTax = c.getDouble(c.getColumnIndexOrThrow("AmountWithTax"));
                    e.ConversionFactor = c.getDouble(c.getColumnIndexOrThrow("ConversionFactor"));
                    e.PkgConversionFactor = c.getDouble(c.getColumnIndexOrThrow("PkgConversionFactor"));
                    e.UnitType = (byte) c.getInt(c.getColumnIndexOrThrow("UnitType"));
                    e.TaxCategoryCode = c.getLong(c.getColumnIndexOrThrow("TaxCategoryCode"));
                    e.PriceCategoryCode = c.getInt(c.getColumnIndexOrThrow("PriceCategoryCode"));
                    e.HsnCode = c.getString(c.getColumnIndexOrThrow("HSNCode"));
                    e.Description1 = c.getString(c.getColumnIndexOrThrow("Description1"));
                    e.Description2 = c.getString(c.getColumnIndexOrThrow("Description2"));
                    e.Description3 = c.getString(c.getColumnIndexOrThrow("Description3"));
                    e.Tax.CgstRate = c.getDouble(c.getColumnIndexOrThrow("CGSTRate"));
                    e.Tax.SgstRate = c.getDouble(c.getColumnIndexOrThrow("SGSTRate"));
                    e.Tax.IgstRate = c.getDouble(c.getColumnIndexOrThrow("IGSTRate"));
                    e.Tax.CessRate = c.getDouble(c.getColumnIndexOrThrow("CessRate"));
                    e.Tax.CgstAmount = c.getDouble(c.getColumnIndexOrThrow("CGSTAmount"));
                    e.Tax.SgstAmount = c.getDouble(c.getColumnIndexOrThrow("SGSTAmount"));
                    e.Tax.IgstAmount = c.getDouble(c.getColumnIndexOrThrow("IGSTAmount"));
                    e.Tax.CessAmount = c.getDouble(c.getColumnIndexOrThrow("CessAmount"));
                    e.VoucherID = c.getLong(c.getColumnIndexOrThrow("VoucherID"));
                    e.Parameters = listParameters(sqLiteDatabase, e.MID);
                    eList.add(e);
                }
                return eList;
            }
            return null;
        } catch (Exception ex) {
            // Same wrapping as in listItem2; a failing master-data lookup also ends up here and
            // aborts the whole list.
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Inserts one item row for the given voucher and writes the new row id back into entity.MID.
     * MID itself is not put into the values, so the database assigns it. Names such as ItemName
     * and UnitName are not stored, because the read methods take them from the query or from
     * master data.
     */
    public void addItem(SQLiteDatabase sqLiteDatabase, long voucherID, EMobileItem entity) {
        ContentValues values = null;
        try {
            values = new ContentValues();
            // Column names here must match those read back in listItem2 and listItem; for example,
            // ListPrice goes to "Price" and Price goes to "EffectivePrice".
            values.put("Code", entity.Code);
            values.put("SerialNo", entity.SerialNo);
            values.put("Quantity", entity.Quantity);
            values.put("AltQuantity", entity.AltQuantity);
            values.put("PkgQuantity", entity.PkgQuantity);
            values.put("Unit", entity.Unit);
            values.put("AltUnit", entity.AltUnit);
            values.put("PkgUnit", entity.PkgUnit);
            values.put("Price", entity.ListPrice);
            values.put("AltPrice", entity.AltPrice);
            values.put("PkgPrice", entity.PkgPrice);
            values.put("Mrp", entity.MRPPrice);
            values.put("DiscountValue", entity.DiscountValue);
            values.put("DiscountAmount", entity.DiscountAmount);
            values.put("EffectivePrice", entity.Price);
            values.put("Amount", entity.Amount);
            values.put("AmountWithTax", entity.AmountWithTax);
            values.put("ConversionFactor", entity.ConversionFactor);
            values.put("PkgConversionFactor", entity.PkgConversionFactor);
            values.put("UnitType", entity.UnitType);
            values.put("TaxCategoryCode", entity.TaxCategoryCode);
            values.put("PriceCategoryCode", entity.PriceCategoryCode);
            values.put("HSNCode", entity.HsnCode);
            values.put("Description1", entity.Description1);
            values.put("Description2", entity.Description2);
            values.put("Description3", entity.Description3);
            // As in the read methods, entity.Tax must be non-null or the insert fails before
            // reaching the database.
            values.put("CGSTRate", entity.Tax.CgstRate);
            values.put("SGSTRate", entity.Tax.SgstRate);
            values.put("IGSTRate", entity.Tax.IgstRate);
            values.put("CessRate", entity.Tax.CessRate);
            values.put("CGSTAmount", entity.Tax.CgstAmount);
            values.put("SGSTAmount", entity.Tax.SgstAmount);
            values.put("IGSTAmount", entity.Tax.IgstAmount);
            values.put("CessAmount", entity.Tax.CessAmount);
            values.put("VoucherID", voucherID);
            // insertOrThrow raises an exception instead of returning -1 on failure, so a stored
            // MID is always a real row id; saveItem relies on this id to attach parameters.
            entity.MID = sqLiteDatabase.insertOrThrow("ItemLocal", null, values);

        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (values != null) {
                // The values are cleared whether the insert succeeds or fails.
                values.clear();
            }
        }
    }

    /**
     * Replaces the voucher's item set: existing items and parameters are deleted first, then the
     * items in eList are inserted in list order. Each inserted item gets a new MID, so earlier
     * MIDs are not reused. eList must not be null; by the time the loop would fail, the deletion
     * has already run.
     */
    public void saveItem(SQLiteDatabase db, long voucherID, List<EMobileItem> eList,long userID,long companyID) {
        try {
            deleteItemByVoucher(db, voucherID,userID,companyID);
            for (EMobileItem e : eList) {
                addItem(db, voucherID, e);
                // Must follow addItem, because only then does e.MID hold the new row id that the
                // parameters are linked to.
                saveParameters(db, e.MID, e.Parameters);
            }
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        }
    }

    /**
     * Deletes all items of a voucher together with their parameters. The user and company are
     * needed only because listItem resolves names while collecting the MIDs.
     */
    public void deleteItemByVoucher(SQLiteDatabase db, long voucherID,long userID,long companyID) {
        String whereClause;
        String[] whereArgs;
        List<EMobileItem> eList = null;
        try {
            // Parameters of each item are removed before the items themselves
            eList = listItem(db, voucherID,userID,companyID);
            // listItem returns null for a voucher with no items; replacing it with an empty list
            // lets the loop below do nothing and still reach the delete.
            if (eList == null) {
                eList = new ArrayList<>();
            }
            for (EMobileItem EntityItem : eList) {
                deleteParameters(db, EntityItem.MID);
            }
            whereClause = "VoucherID = ?";
            whereArgs = new String[]{String.valueOf(voucherID)};
            // The voucher id is bound as a selection argument rather than formatted into the SQL;
            // rows of every MID belonging to the voucher are removed in one statement.
            db.delete("ItemLocal", String.format(whereClause), whereArgs);

        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        }
    }

    /**
     * Returns whatever MobileItemParameter.listParameter gives for the item's row id. A new store
     * object is created for each call and closed afterwards, while the query itself runs on the
     * passed-in database.
     */
    public List<EMobileItemParameter> listParameters(SQLiteDatabase db, long itemLocalID) {
        MobileItemParameter parameterStore = null;
        List<EMobileItemParameter> eList = null;
        try {
            parameterStore = new MobileItemParameter(context);
            eList = parameterStore.listParameter(db, itemLocalID);
            return eList;
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (parameterStore != null) {
                // Closing the store in finally also releases it when listParameter throws.
                parameterStore.close();
            }
        }
    }

    /**
     * Stores the parameter list for one item row. A null or empty list is skipped without any
     * database call, but the store is still created and closed.
     */
    public void saveParameters(SQLiteDatabase db, long itemLocalID, List<EMobileItemParameter> eList) {
        MobileItemParameter parameterStore = null;
        try {
            parameterStore = new MobileItemParameter(context);
            // This guard means an item saved with no parameters leaves nothing in the parameter
            // store, which matches the state deleteItemByVoucher leaves behind.
            if (eList != null && eList.size() > 0) {
                parameterStore.saveParameter(db, itemLocalID, eList);
            }
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (parameterStore != null) {
                parameterStore.close();
            }
        }
    }

    /**
     * Removes all parameters linked to one item row id; deleteItemByVoucher calls it once per item
     * before deleting the items themselves.
     */
    public void deleteParameters(SQLiteDatabase db, long itemLocalID) {
        MobileItemParameter parameterStore = null;
        try {
            parameterStore = new MobileItemParameter(context);
            parameterStore.deleteParameterByItem(db, itemLocalID);
        } catch (Exception ex) {
            // Failures here propagate through deleteItemByVoucher and saveItem, each of which
            // wraps the message again as SQLiteException.
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (parameterStore != null) {
                parameterStore.close();
            }
        }
    }

}
