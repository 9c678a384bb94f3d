/*
 * Filters a list adapter by a case-insensitive substring match on each item's toString(), and
 * optionally on one public field read by reflection. The constructor copies the source list into
 * originalList, and every filter pass scans that copy rather than the adapter's current items.
 * performFiltering builds a new list on the filter's worker thread. publishResults then replaces
 * the adapter's items with that list and notifies observers.
 */
package controls;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ArrayAdapterEx<T> extends ArrayAdapter<T> {

    /**
     * ArrayAdapter keeps the passed list as its backing store, and publishResults clears and
     * refills that store. Without this copy, items removed by one filter could not return on the
     * next.
     */
    private List<T> originalList = null;
    private List<T> filteredList = null;

    /**
     * Public field checked when toString() does not match; null or blank turns the second check
     * off.
     */
    private String secondarySearchField;

    public ArrayAdapterEx(Context context, int resourceId, List<T> lstSource, String secondarySearchField) {
        super(context, resourceId, lstSource);

        this.secondarySearchField = secondarySearchField;

        originalList = new ArrayList<T>(lstSource);
        filteredList = new ArrayList<T>();
    }

    public String getSecondarySearchField() {
        return secondarySearchField;
    }

    public void setSecondarySearchField(String fieldName) {
        this.secondarySearchField = fieldName;
    }

    @Override
    public Filter getFilter() {
        return customFilter;
    }

    Filter customFilter = new Filter() {

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredList = (ArrayList<T>)results.values;

            clear();
            addAll(filteredList);
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            List<T> filteredList;

            if (constraint != null && constraint.length() > 0) {
                String pattern = constraint.toString().toLowerCase();
                filteredList = new ArrayList<T>();

                if (secondarySearchField != null && !secondarySearchField.trim().isEmpty()) {
                    for (T item : originalList) {
                        // toString() is tried first: for pattern "ab", an item printing "CAB"
                        // lowercases to "cab" and is kept without reading the field.
                        if (item.toString().toLowerCase().contains(pattern))
                            filteredList.add(item);
                        else {
                            String secondaryValue = getFieldValue(item, secondarySearchField);

                            if (secondaryValue.toLowerCase().contains(pattern))
                                filteredList.add(item);
                        }
                    }
                } else {
                    for (T item : originalList) {
                        if (item.toString().toLowerCase().contains(pattern))
                            filteredList.add(item);
                    }
                }
            } else {
                // A null or empty constraint restores every item from the copy, in its original
                // order.
                filteredList = new ArrayList<T>();
                filteredList.addAll(originalList);
            }

            results.values = filteredList;
            results.count = filteredList.size();

            return results;
        }
    };

    /**
     * getField finds only public fields of the object's class or its supertypes. A missing field
     * or failed read is printed and yields "", which no non-empty pattern contains, so the item is
     * dropped. Values pass through String.valueOf, so an int field holding 42 matches pattern "4".
     */
    private String getFieldValue(T object, String fieldName) {
        String r = null;
        Field f = null;
        Class cls = object.getClass();

        try {
            f = cls.getField(fieldName);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        if (f != null) {
            try {
                r = String.valueOf(f.get(object));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if ( r == null ) r = "";

        return r;
    }
}
