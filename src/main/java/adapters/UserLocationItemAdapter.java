/*
 * Binds EMobileUserLocation records into list rows that show a date string, latitude, longitude
 * and address. getView inflates a row once and afterwards reuses the ViewHolder stored in the
 * row's tag. The remove overloads edit the backing list in place and call notifyDataSetChanged so
 * the list redraws. A sparse array of selected positions is also kept, and removeSelection resets
 * it.
 */
package adapters;

import aloof.peddle.R;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import controls.ListViewEx;

import entities.EMobileUserLocation;

import java.util.ArrayList;
import java.util.List;

public class UserLocationItemAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<EMobileUserLocation> data;
    SparseBooleanArray selectedItemsIds;
    ListViewEx container;
    /**
     * Scratch reference that each getView call reassigns; it holds only the row currently being
     * bound.
     */
    ViewHolder holder = null;
    private class ViewHolder {
        private TextView itemDate = null;
        private TextView itemLatitude = null;
        private TextView itemLongitude = null;
        private TextView itemAddress = null;
    }
    public UserLocationItemAdapter(Context context, ListViewEx container, List<EMobileUserLocation> data) {
        this.context = context;
        this.container = container;
        this.data = data;
        selectedItemsIds = new SparseBooleanArray();
        this.inflater = LayoutInflater.from(context);
    }
    public View getView(int pos, View view, ViewGroup parent) {
        // Child views are looked up only when a new row is inflated; recycled rows get them from
        // the holder stored in the tag.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.user_location_item_adapter, parent,false);
            holder.itemDate = (TextView) view.findViewById(R.id.lblDate);
            holder.itemLatitude = (TextView) view.findViewById(R.id.lblLatitude);
            holder.itemLongitude = (TextView) view.findViewById(R.id.lblLongitude);
            holder.itemAddress = (TextView) view.findViewById(R.id.lblAddress);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final EMobileUserLocation item = data.get(pos);
        holder.itemDate.setText(item.DateString);
        // A coordinate of exactly 0 is shown blank rather than as "0.0": 12.5 shows "12.5", and 0
        // shows nothing. The text is set in both branches, so a recycled row never keeps the
        // previous item's value.
        if (item.Latitude == 0)
            holder.itemLatitude.setText("");
        else
            holder.itemLatitude.setText(Double.toString(item.Latitude));
        if (item.Longitude == 0)
            holder.itemLongitude.setText("");
        else
            holder.itemLongitude.setText(Double.toString(item.Longitude));
        holder.itemAddress.setText(item.Address);
        // Storing the holder lets the else branch above find the child views when this row is
        // recycled.
        view.setTag(holder);
        return view;
    }
    @Override
    public int getCount() {
        return data.size();
    }
    @Override
    public EMobileUserLocation getItem(int position) {
        return data.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift after an earlier item is removed.
        return position;
    }
    public void remove(ArrayList<EMobileUserLocation> items) {
        data.removeAll(items);
        notifyDataSetChanged();
    }
    /**
     * List.remove(Object) drops only the first element equal to item, whereas the ArrayList
     * overload above removes every element equal to any of the given items.
     */
    public void remove(EMobileUserLocation item) {
        data.remove(item);
        notifyDataSetChanged();
    }
    public void remove(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }
    /**
     * Keys come back in ascending order, so walking from the last key removes the highest index
     * first. For positions {0, 2}, index 2 is removed before 0.
     */
    public void remove(SparseBooleanArray positions){
        int count = positions.size();
        // Highest position first so earlier removals don't shift later indices
        for(int i = count - 1; i >= 0; i--){
            data.remove(positions.keyAt(i));
        }
        notifyDataSetChanged();
    }
    public List<EMobileUserLocation> getItemList() {
        return data;
    }
    public void removeSelection() {
        // Replacing the array leaves any reference previously returned by getSelectedIds holding
        // the old entries.
        selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }
    public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }
    public int getSelectedCount() {
        return selectedItemsIds.size();
    }
}
