/*
 * Binds a list of attendance records to list rows, one row per record, showing a decoded photo,
 * date, user, description, an MID label and company. getView inflates a row only when no recycled
 * view is passed in, and keeps its child views in a ViewHolder stored as the row's tag. Each row's
 * menu icon opens a popup, and the chosen item is passed back with the row position to a hosting
 * ListAttendanceActivity. The adapter also keeps a set of selected positions and several remove
 * methods, and each change ends in notifyDataSetChanged so the list redraws.
 */
package adapters;

import activities.ListAttendanceActivity;

import aloof.peddle.R;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import controls.ListViewEx;

import entities.EMobileAttendance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class AttendanceAdapter extends BaseAdapter {
    Context context = null;
    LayoutInflater inflater = null;
    List<EMobileAttendance> data = null;
    ListViewEx container = null;
    /**
     * Holds only selected positions, each mapped to true, because selectView deletes a position
     * instead of storing false; its size is therefore the number of selected rows.
     */
    SparseBooleanArray selectedItemsIds = null;
    ViewHolder holder = null;

    public AttendanceAdapter(Context context, ListViewEx container, List<EMobileAttendance> data){
        this.context = context;
        this.container = container;
        this.data = data;
        this.selectedItemsIds = new SparseBooleanArray();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_attendance_adapter, parent, false);
            holder.itemLivePhoto = (ImageView) convertView.findViewById(R.id.imgLivePhoto);
            holder.itemDate = (TextView) convertView.findViewById(R.id.lblDate);
            holder.itemName = (TextView) convertView.findViewById(R.id.lblName);
            holder.itemDescription = (TextView) convertView.findViewById(R.id.lblDescription);
            holder.itemMID = (TextView) convertView.findViewById(R.id.lblMID);
            holder.itemCompany = (TextView) convertView.findViewById(R.id.lblCompany);
            holder.itemMenu = (ImageView) convertView.findViewById(R.id.imgMenu);
            // The listener is attached once per inflated row. It finds the current record through
            // the tag that each bind sets on the icon.
            holder.itemMenu.setOnClickListener(menuClickListener);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EMobileAttendance attendance = data.get(position);

        try {
            // Utility.stringToImage may throw IOException. The catch clears the image so that a
            // recycled row does not keep the previous record's photo.
            holder.itemLivePhoto.setImageBitmap(Utility.stringToImage(attendance.LivePhoto));
        } catch (IOException e) {
            holder.itemLivePhoto.setImageBitmap(null);
            e.printStackTrace();
        }
        holder.itemDate.setText(attendance.DateString);
        holder.itemName.setText(attendance.Username);
        holder.itemDescription.setText(attendance.Description);
        // For example, an MID of 42 shows as MID-42.
        holder.itemMID.setText("MID-" + attendance.MID);
        holder.itemCompany.setText(attendance.CompanyName);

        // Set again on every bind because a recycled row may still carry an earlier position, and
        // the menu listener reads it back.
        holder.itemMenu.setTag(position);

        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EMobileAttendance getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the list position, so it changes when records before it are removed.
        return position;
    }

    public void remove(ArrayList<EMobileAttendance> listOfCalls) {
        // removeAll drops every element equal to any of the given records, not only the first
        // match.
        data.removeAll(listOfCalls);
        notifyDataSetChanged();
    }

    public void remove(EMobileAttendance call) {
        // Removes only the first element equal to call. With an int argument, the overload below
        // removes by index instead.
        data.remove(call);
        notifyDataSetChanged();
    }

    public void remove(int pos) {
        data.remove(pos);
        notifyDataSetChanged();
    }

    public void remove(SparseBooleanArray calls) {
        // Remove from the highest position down so earlier removals don't shift later ones.
        for(int i = calls.size() - 1;i >= 0;i--){
            // SparseBooleanArray keys are kept in ascending order, so selected positions 1 and 3
            // are removed as 3, then 1. Going upward would remove 1 and then the record that was
            // originally at 4.
            data.remove(calls.keyAt(i));
        }
        notifyDataSetChanged();
    }

    public List<EMobileAttendance> getItemList(){
        // Returns the adapter's own list. Changes made through it are not shown until
        // notifyDataSetChanged is called.
        return data;
    }

    public void toggleSelection(int position) {
        // get returns false for a position that is not in the array, so toggling an unselected
        // position selects it.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        // Assigns a new array instead of clearing the old one, so a reference taken earlier from
        // getSelectedIds keeps the old selection.
        selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }

    public int getSelectedCount() {
        return selectedItemsIds.size();
    }

    public void selectView(int position, boolean value) {
        if (value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);

        notifyDataSetChanged();
    }

    // Programmatic onClick listener.
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view)
        {
            // Reads the position that getView stored on the icon; the cast requires that tag to be
            // an Integer.
            final int position = (Integer) ((ImageView) view).getTag();
            // The popup is built on a themed wrapper of the context so the custom popup style
            // applies to it.
            ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu popup = new PopupMenu(ctw, view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.voucher_list_option_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Only a ListAttendanceActivity host receives the choice; in any other context
                    // the click does nothing.
                    if (context instanceof ListAttendanceActivity) {
                        ((ListAttendanceActivity) context).adapterItemMenuClick(item.getItemId(), position);
                    }
                    // Returning false reports the menu click as not consumed.
                    return false;
                }
            });
            popup.show();
        }
    };

    private class ViewHolder {
        private ImageView itemLivePhoto = null;
        private TextView itemDate = null;
        private TextView itemName = null;
        private TextView itemDescription = null;
        private TextView itemMID = null;
        private TextView itemCompany = null;
        private ImageView itemMenu = null;
    }
}
