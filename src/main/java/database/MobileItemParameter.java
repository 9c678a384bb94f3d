/*
 * Reads and replaces the parameter rows stored in table ItemParameterLocal for one item ID.
 * listParameter formats the QueryHelper query with that ID and maps each cursor row into an
 * EMobileItemParameter. saveParameter deletes every row for the ID and then inserts each entry
 * through addParameter, which writes the database-assigned row ID back into the entry's MID. Each
 * method works on an open SQLiteDatabase supplied by the caller and rethrows any failure as
 * SQLiteException.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobileItemParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MobileItemParameter extends Base {
    // region Fields
    Context context;
    // endregion

    // region Constructor
    public MobileItemParameter(Context context) {
        super(context);
        this.context = context;
    }
    // endregion

    // region Public Methods
    public List<EMobileItemParameter> listParameter(SQLiteDatabase db, long itemID) {
        Cursor cur = null;
        List<EMobileItemParameter> list = null;
        try {
            // The item ID is formatted with Locale.US so it is written with plain ASCII digits
            // whatever the device locale is. The query text comes from
            // QueryHelper.listParameterLocal, and its placeholder receives itemID.
            cur = db.rawQuery(String.format(Locale.US, QueryHelper.listParameterLocal(), itemID), null);
            // When the query returns no rows, list stays null, so callers get null rather than an
            // empty list and must check for it.
            if (cur != null && cur.getCount() > 0) {
                list = new ArrayList<>();
                while (cur.moveToNext()) {
                    EMobileItemParameter row = new EMobileItemParameter();
                    // getColumnIndexOrThrow throws IllegalArgumentException if the result lacks a
                    // named column, and the catch below turns that into SQLiteException.
                    row.MID = cur.getLong(cur.getColumnIndexOrThrow("MID"));
                    row.SerialNo = cur.getInt(cur.getColumnIndexOrThrow("SerialNo"));
                    row.P1Name = cur.getString(cur.getColumnIndexOrThrow("P1Name"));
                    row.P1Alias = cur.getString(cur.getColumnIndexOrThrow("P1Alias"));
                    row.P1Value = cur.getString(cur.getColumnIndexOrThrow("P1Value"));
                    row.P2Name = cur.getString(cur.getColumnIndexOrThrow("P2Name"));
                    row.P2Alias = cur.getString(cur.getColumnIndexOrThrow("P2Alias"));
                    row.P2Value = cur.getString(cur.getColumnIndexOrThrow("P2Value"));
                    row.P3Name = cur.getString(cur.getColumnIndexOrThrow("P3Name"));
                    row.P3Alias = cur.getString(cur.getColumnIndexOrThrow("P3Alias"));
                    row.P3Value = cur.getString(cur.getColumnIndexOrThrow("P3Value"));
                    row.QuantityEntered = cur.getDouble(cur.getColumnIndexOrThrow("QuantityEntered"));
                    row.Quantity = cur.getDouble(cur.getColumnIndexOrThrow("Quantity"));
                    row.AltQuantity = cur.getDouble(cur.getColumnIndexOrThrow("AltQuantity"));
                    row.Price = cur.getDouble(cur.getColumnIndexOrThrow("Price"));
                    row.AltPrice = cur.getDouble(cur.getColumnIndexOrThrow("AltPrice"));
                    row.ConversionFactor = cur.getDouble(cur.getColumnIndexOrThrow("ConversionFactor"));
                    row.Amount = cur.getDouble(cur.getColumnIndexOrThrow("Amount"));
                    row.ItemID = cur.getLong(cur.getColumnIndexOrThrow("ItemID"));
                    list.add(row);
                }
            }
        } catch (Exception ex) {
            // Any failure, including a missing column, reaches the caller as SQLiteException
            // carrying only the original message text.
            throw new SQLiteException(ex.getMessage());
        } finally {
            // The cursor is closed on both the success and the failure path.
            if (cur != null) cur.close();
        }
        return list;
    }

    public void saveParameter(SQLiteDatabase db, long itemID, List<EMobileItemParameter> list) {
        try {
            // This replaces rather than merges: all existing rows for itemID are removed first, so
            // an empty list leaves the item with no parameters. A null list throws
            // NullPointerException after the delete has already run, and that exception is
            // rethrown as SQLiteException.
            deleteParameterByItem(db, itemID);
            for (int i = 0; i < list.size(); i++) {
                // Each insert sets a new MID on the passed entry, so afterwards the caller's
                // objects hold the stored row IDs.
                addParameter(db, itemID, list.get(i));
            }
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void deleteParameterByItem(SQLiteDatabase db, long itemID) {
        try {
            // itemID is bound as a selection argument; for example, 42 is passed as the string
            // "42".
            db.delete("ItemParameterLocal", String.format("ItemID = ?"), new String[]{String.valueOf(itemID)});
        } catch (Exception ex) {
            throw new SQLiteException(ex.getMessage());
        }
    }
    // endregion

    // region Private Methods
    private void addParameter(SQLiteDatabase db, long itemID, EMobileItemParameter row) {
        ContentValues rowValues = null;
        try {
            rowValues = new ContentValues();

            rowValues.put("SerialNo", row.SerialNo);
            rowValues.put("P1Name", row.P1Name);
            rowValues.put("P1Alias", row.P1Alias);
            rowValues.put("P1Value", row.P1Value);
            rowValues.put("P2Name", row.P2Name);
            rowValues.put("P2Alias", row.P2Alias);
            rowValues.put("P2Value", row.P2Value);
            rowValues.put("P3Name", row.P3Name);
            rowValues.put("P3Alias", row.P3Alias);
            rowValues.put("P3Value", row.P3Value);
            rowValues.put("QuantityEntered", row.QuantityEntered);
            rowValues.put("Quantity", row.Quantity);
            rowValues.put("AltQuantity", row.AltQuantity);
            rowValues.put("Price", row.Price);
            rowValues.put("AltPrice", row.AltPrice);
            rowValues.put("ConversionFactor", row.ConversionFactor);
            rowValues.put("Amount", row.Amount);
            // ItemID is taken from the method argument, not from row.ItemID, so every row is
            // stored under the item being saved. MID is not put, so the database assigns it.
            rowValues.put("ItemID", itemID);

            // insertOrThrow returns the new row ID and throws SQLException on a constraint
            // failure, instead of returning -1.
            row.MID = db.insertOrThrow("ItemParameterLocal", null, rowValues);
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        } finally {
            if (rowValues != null) rowValues.clear();
        }
    }
    // endregion
}
