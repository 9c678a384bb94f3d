/*
 * Reads and replaces the tax rows stored in table TaxLocal, where the VoucherID column holds the
 * item ID. listTaxes maps the Name, Nature and Percent columns onto BillSundryName, TaxNature and
 * Rate. saveTaxes deletes all rows for the ID, then inserts each entry through addTax, which
 * writes the assigned row ID back into MID. Failures are rethrown as SQLiteException.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobileVoucherTax;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MobileItemTax extends Base {
    // region Fields
    Context context;
    // endregion

    // region Constructor
    public MobileItemTax(Context context) {
        super(context);
        this.context = context;
    }
    // endregion

    // region Public Methods
    public List<EMobileVoucherTax> listTaxes(SQLiteDatabase db, long itemID) {
        Cursor cur = null;
        List<EMobileVoucherTax> list = null;
        try {
            // The ID is formatted with Locale.US so its digits stay ASCII whatever the device
            // locale is.
            cur = db.rawQuery(String.format(Locale.US, QueryHelper.listTaxLocal(), itemID), null);
            // When there are no rows, null is returned instead of an empty list.
            if (cur != null && cur.getCount() > 0) {
                list = new ArrayList<>();
                while (cur.moveToNext()) {
                    EMobileVoucherTax row = new EMobileVoucherTax();
                    row.MID = cur.getLong(cur.getColumnIndexOrThrow("MID"));
                    row.SerialNo = cur.getInt(cur.getColumnIndexOrThrow("SerialNo"));
                    row.Code = cur.getLong(cur.getColumnIndexOrThrow("Code"));
                    row.BillSundryName = cur.getString(cur.getColumnIndexOrThrow("Name"));
                    row.Amount = cur.getDouble(cur.getColumnIndexOrThrow("Amount"));
                    // Nature is read as an int and narrowed to a byte, so only values from -128 to
                    // 127 survive unchanged; for example, 300 becomes 44.
                    row.TaxNature = (byte) cur.getInt(cur.getColumnIndexOrThrow("Nature"));
                    row.Narration = cur.getString(cur.getColumnIndexOrThrow("Narration"));
                    row.Rate = cur.getDouble(cur.getColumnIndexOrThrow("Percent"));
                    list.add(row);
                }
            }
        } catch (Exception ex) {
            // Errors such as a missing column surface as SQLiteException with the original
            // message.
            throw new SQLiteException(ex.getMessage());
        } finally {
            if (cur != null) cur.close();
        }

        return list;
    }

    public void saveTaxes(SQLiteDatabase db, long itemID, List<EMobileVoucherTax> list) {
        try {
            deleteTaxesByItem(db, itemID);
            // Replace semantics apply: the item's old taxes are removed first, so an empty list
            // clears them. A null list fails after the delete and is rethrown as SQLiteException.
            for (int i = 0; i < list.size(); i++) addTax(db, itemID, list.get(i));
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void deleteTaxesByItem(SQLiteDatabase db, long itemID) {
        try {
            // The match is on VoucherID, the column that addTax fills with itemID.
            db.delete("TaxLocal", String.format("VoucherID = ?"), new String[]{String.valueOf(itemID)});
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        }
    }
    // endregion

    // region Private Methods
    private void addTax(SQLiteDatabase db, long itemID, EMobileVoucherTax row) {
        ContentValues rowValues = null;
        try {
            rowValues = new ContentValues();

            rowValues.put("SerialNo", row.SerialNo);
            rowValues.put("Code", row.Code);
            rowValues.put("Name", row.BillSundryName);
            rowValues.put("Narration", row.Narration);
            rowValues.put("Amount", row.Amount);
            // The byte is stored through the ContentValues byte overload and comes back as an int
            // in listTaxes.
            rowValues.put("Nature", row.TaxNature);
            rowValues.put("Percent", row.Rate);
            rowValues.put("Narration", row.Narration);
            // The link column gets the method's itemID, not any value from the row.
            rowValues.put("VoucherID", itemID);

            // The new row ID from insertOrThrow is written into the caller's entry; a constraint
            // failure throws instead of returning -1.
            row.MID = db.insertOrThrow("TaxLocal", null, rowValues);
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (rowValues != null) rowValues.clear();
        }
    }
    // endregion
}
