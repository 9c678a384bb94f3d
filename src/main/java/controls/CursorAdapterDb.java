/*
 * Supplies database rows to an auto-complete drop-down and shows each row's Name column as one
 * line of text. Filtering goes through runQueryOnBackgroundThread. It uses a configured filter
 * query provider if one is set. Otherwise it asks MobileMasterLite for rows scoped by user,
 * company, master type and group code, plus the typed text.
 */
package controls;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import database.MobileMasterLite;

public class CursorAdapterDb extends CursorAdapter implements AdapterView.OnItemClickListener {

    private MobileMasterLite mDbHelper;

    private int masterType;
    private long userId;
    private long companyId;
    private long grpCode;

    public CursorAdapterDb(Context context, int resourceId, int masterType, long userId, long companyId, Cursor c, long grpCode) {
        // Passing true turns on auto-requery, so the cursor is re-run when its content changes.
        super(context, c, true);

        mDbHelper = new MobileMasterLite(context);

        this.masterType = masterType;
        this.userId = userId;
        this.companyId = companyId;
        this.grpCode = grpCode;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        if (getFilterQueryProvider() != null)
            return getFilterQueryProvider().runQuery(constraint);

        return mDbHelper.getMasterC(userId, companyId, masterType, grpCode, constraint != null ? constraint.toString() : null);
    }

    @Override
    public String convertToString(Cursor cursor) {
        // Every cursor given to this adapter must have a Name column, or getColumnIndexOrThrow
        // throws IllegalArgumentException.
        return cursor.getString(cursor.getColumnIndexOrThrow("Name"));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // This platform layout's root is a TextView, which is why bindView and onItemClick can
        // cast the view directly.
        final View view = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final String name = convertToString(cursor);
        ((TextView) view).setText(name);
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));

        ((TextView) view).setText(name);
    }
}
