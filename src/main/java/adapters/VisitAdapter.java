/*
 * Shows visits as list rows, each with a live photo decoded from the visit's string, the party,
 * date, description, an MID label, the company and a menu icon. getView builds or reuses each row
 * through a ViewHolder stored in the row's tag, and records the row index on the menu icon. The
 * shared click listener reads that index back, opens a popup and passes the chosen menu item id
 * and index to ListVisitActivity. Removal overloads edit the backing list in place, and selection
 * state is a sparse array of selected indices; each change calls notifyDataSetChanged.
 */
package adapters;

import activities.ListVisitActivity;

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

import entities.EMobileVisit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class VisitAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<EMobileVisit> data;
    /**
     * Holds only selected positions, because selectView deletes a key instead of storing false.
     */
    SparseBooleanArray selectedItemsIds;
    ListViewEx container;
    /**
     * Scratch reference that getView reassigns on every call.
     */
    ViewHolder holder = null;
    private class ViewHolder {
        private ImageView itemLivePhoto = null;
        private TextView itemDate = null;
        private TextView itemParty = null;
        private TextView itemDescription = null;
        private TextView itemMID = null;
        private TextView itemCompany = null;
        private ImageView itemMenu = null;
    }

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The boxed row index written in getView on every bind; reading it here keeps recycled
            // rows reporting their current position.
            final int position = (int) ((ImageView)v).getTag();
            // Wrapping the context applies the custom popup style to this menu.
            ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            final PopupMenu popup = new PopupMenu(ctw, v);
            // The menu's item ids are what adapterItemMenuClick receives as its first argument.
            popup.getMenuInflater().inflate(R.menu.voucher_list_option_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (context instanceof ListVisitActivity) {
                        //position is the index of the row from which the popup menu is clicked
                        ((ListVisitActivity) context).adapterItemMenuClick(item.getItemId(), position);
                    }
                    // Returning false reports the click as not consumed. The selection reaches the
                    // activity only when the context is a ListVisitActivity.
                    return false;
                }
            });
            popup.show();
        }
    };
    public VisitAdapter(Context context, ListViewEx container, List<EMobileVisit> data) {
        this.context = context;
        this.container = container;
        this.data = data;
        selectedItemsIds = new SparseBooleanArray();
        this.inflater = LayoutInflater.from(context);
    }
    public View getView(int pos, View view, ViewGroup parent) {
        // A new row is inflated only when none is offered for recycling. Child lookups and the
        // listener hookup happen once per row view.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_visit_adapter, parent,false);
            holder.itemLivePhoto = (ImageView) view.findViewById(R.id.imgLivePhoto);
            holder.itemParty = (TextView) view.findViewById(R.id.lblParty);
            holder.itemDate = (TextView) view.findViewById(R.id.lblDate);
            holder.itemDescription = (TextView) view.findViewById(R.id.lblDescription);
            holder.itemMID = (TextView) view.findViewById(R.id.lblMID);
            holder.itemCompany = (TextView) view.findViewById(R.id.lblCompany);
            holder.itemMenu = (ImageView) view.findViewById(R.id.imgMenu);
            holder.itemMenu.setOnClickListener(menuClickListener);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final EMobileVisit item = data.get(pos);
        // Utility.stringToImage can throw IOException. On failure the stack trace is printed and
        // the photo is cleared, so a recycled row does not keep the previous visit's image.
        try {
            holder.itemLivePhoto.setImageBitmap(Utility.stringToImage(item.LivePhoto));
        } catch (IOException e) {
            e.printStackTrace();
            holder.itemLivePhoto.setImageBitmap(null);
        }
        holder.itemParty.setText(item.PartyName);
        holder.itemDate.setText(item.DateString);
        holder.itemDescription.setText(item.Description);
        // An MID of 42, for example, shows as "MID-42".
        holder.itemMID.setText("MID-"+item.MID);
        holder.itemCompany.setText(item.CompanyName);
        // Rewritten on every bind because recycled rows would otherwise report the index they were
        // first bound to.
        holder.itemMenu.setTag(pos);
        view.setTag(holder);
        return view;
    }
    @Override
    public int getCount() {
        return data.size();
    }
    @Override
    public EMobileVisit getItem(int position) {
        return data.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes after an earlier item is removed.
        return position;
    }
    public void remove(ArrayList<EMobileVisit> items) {
        data.removeAll(items);
        notifyDataSetChanged();
    }
    /**
     * Resolves to List.remove(Object) and drops the first equal element; remove(int) below removes
     * by index.
     */
    public void remove(EMobileVisit item) {
        data.remove(item);
        notifyDataSetChanged();
    }
    public void remove(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }
    /**
     * Keys come back in ascending order, so walking backward deletes the highest index first. For
     * positions {2, 5}, index 5 goes before 2.
     */
    public void remove(SparseBooleanArray positions){
        int count = positions.size();
        // Highest position first so earlier removals don't shift later indices
        for(int i = count - 1; i >= 0; i--){
            data.remove(positions.keyAt(i));
        }
        notifyDataSetChanged();
    }
    public List<EMobileVisit> getItemList() {
        return data;
    }
    public void toggleSelection(int position) {
        // A missing key reads as false, so the first toggle selects the row and the second
        // deselects it.
        selectView(position, !selectedItemsIds.get(position));
    }
    public void removeSelection() {
        // A fresh array replaces the old one; a reference obtained earlier from getSelectedIds
        // still holds the old selection.
        selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }
    public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }
    public int getSelectedCount() {
        return selectedItemsIds.size();
    }
    /**
     * Deleting instead of storing false keeps getSelectedCount equal to the number of selected
     * rows. It also limits remove(SparseBooleanArray) to selected indices.
     */
    public void selectView(int position, boolean value) {
        if (value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);
        notifyDataSetChanged();
    }
}
