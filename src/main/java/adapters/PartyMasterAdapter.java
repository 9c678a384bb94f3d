/*
 * Shows party master records as list rows (date, group, MID, mobile, name, company) and keeps a
 * multi-select set keyed by row position. getView inflates a row once and caches its views in a
 * ViewHolder stored as the row's tag, then rebinds the views on every call. Each row's menu icon
 * carries its current position as a tag, which the shared click listener reads to open a popup and
 * pass the chosen menu id and position to the host activity. The remove overloads change the
 * caller's own list object, because the constructor keeps that reference.
 */
package adapters;

import activities.ListPartyMasterActivity;
import activities.SearchPartyMasterActivity;

import aloof.peddle.R;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import controls.ListViewEx;

import entities.EMobilePartyMaster;

import java.util.ArrayList;
import java.util.List;

public class PartyMasterAdapter extends BaseAdapter {

    Context context;
    ListViewEx container;
    List<EMobilePartyMaster> data;
    SparseBooleanArray selectedItemsIds;
    /**
     * A single field reassigned on every getView call, so it only means something inside that
     * call; the holder that belongs to a row is kept in the row's tag.
     */
    ViewHolder holder = null;
    LayoutInflater inflater;

    private class ViewHolder {

        private TextView itemDate = null;
        private TextView itemGroup = null;
        private TextView itemMID = null;
        private TextView itemMobile = null;
        private TextView itemName = null;
        private TextView itemCompany = null;
        private ImageView itemMenu = null;
    }

    public PartyMasterAdapter (Context context, ListViewEx container, List<EMobilePartyMaster> data) {

        this.context = context;
        this.container = container;
        this.data = data;
        // Keys are list positions, so after a removal they point at different items unless
        // removeSelection is called.
        selectedItemsIds = new SparseBooleanArray();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {

        return data.size();
    }

    @Override
    public EMobilePartyMaster getItem(int position) {

        return data.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The id is just the position, so ids are not stable across removals.
        return position;
    }

    public void remove(ArrayList<EMobilePartyMaster> selectedItems) {

        // List.removeAll drops every element equal to one in the argument, so duplicates in the
        // list all go.
        data.removeAll(selectedItems);
        notifyDataSetChanged();
    }

    public void remove(EMobilePartyMaster object) {

        // List.remove(Object) drops only the first equal element.
        data.remove(object);
        notifyDataSetChanged();
    }

    public void remove(int position) {

        // This is the index overload, so an out-of-range position throws
        // IndexOutOfBoundsException.
        data.remove(position);
        notifyDataSetChanged();
    }

    /**
     * SparseBooleanArray keeps its keys in ascending order, which the backward loop relies on;
     * stored values are ignored, so any key present is removed. For keys 1 and 4, index 4 is
     * removed first, then index 1.
     */
    public void remove(SparseBooleanArray selectedItems) {

        // remove from the highest position down so earlier removals do not shift later ones
        for(int i = selectedItems.size() - 1; i >= 0; i--)
            data.remove(selectedItems.keyAt(i));

        notifyDataSetChanged();
    }

    public List<EMobilePartyMaster> getItemList() {

        return data;
    }

    public void toggleSelection(int position) {

        // get returns false for an absent key, so an unselected position becomes selected:
        // position 3 absent gives selectView(3, true).
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {

        // A new array is assigned instead of clearing the old one, so an array taken earlier from
        // getSelectedIds keeps its old keys.
        selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {

        // Returns the live array, not a copy.
        return selectedItemsIds;
    }

    public int getSelectedCount() {

        // Only selected positions are stored, because selectView deletes on false, so size equals
        // the number selected.
        return selectedItemsIds.size();
    }

    public void selectView(int position, boolean value) {

        if(value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);

        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.acc_party_master_adapter, parent, false);

            holder.itemDate = (TextView) convertView.findViewById(R.id.lblDate);
            holder.itemGroup = (TextView) convertView.findViewById(R.id.lblGroup);
            holder.itemMID = (TextView) convertView.findViewById(R.id.lblMID);
            holder.itemMobile = (TextView) convertView.findViewById(R.id.lblMobile);
            holder.itemName = (TextView) convertView.findViewById(R.id.lblName);
            holder.itemCompany = (TextView) convertView.findViewById(R.id.lblCompany);
            holder.itemMenu = (ImageView) convertView.findViewById(R.id.imgMenu);
            // The listener is attached only when a row is inflated; recycled rows keep it, and
            // only the position tag changes.
            holder.itemMenu.setOnClickListener(menuClickListner);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        EMobilePartyMaster item = data.get(position);

        holder.itemDate.setText(item.DateString);
        holder.itemGroup.setText(item.GroupName);
        holder.itemMID.setText("MID-" + item.MID);
        holder.itemMobile.setText(item.Mobile);
        holder.itemName.setText(item.Name);
        holder.itemCompany.setText(item.CompanyName);
        // The position tag is reset on every bind so a recycled row's menu reports the row it now
        // shows.
        holder.itemMenu.setTag(position);
        convertView.setTag(holder);
        return convertView;
    }

    private View.OnClickListener menuClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Unboxes the Integer tag that getView set on this icon.
            final int position = (Integer) ((ImageView) v).getTag();

            // Wrapping the context applies the custom popup style to the menu.
            ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu popup = new PopupMenu(wrapper, v);
            popup.getMenuInflater().inflate(R.menu.master_list_option_menu, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Only these two activity types get the callback; with any other context the
                    // menu choice does nothing.
                    if (context instanceof ListPartyMasterActivity)
                        ((ListPartyMasterActivity)context).adapterItemMenuClick(item.getItemId(), position);
                    else if (context instanceof SearchPartyMasterActivity)
                        ((SearchPartyMasterActivity)context).adapterItemMenuClick(item.getItemId(), position);

                    // Returning false tells PopupMenu the click was not consumed here.
                    return false;
                }
            });

            popup.show();
        }
    };
}
