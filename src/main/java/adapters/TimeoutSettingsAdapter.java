/*
 * Feeds a ListViewEx with rows of key/value pairs. Each row shows the pair's Tag as a name, its
 * Value followed by " Seconds", and a menu icon. getView builds or reuses a row through the
 * ViewHolder kept in the row's tag, and stamps the row index on the menu icon. The shared click
 * listener reads that index back, opens a popup and passes the chosen item id and index to
 * SettingsActivity. The remove overloads edit the backing list in place, and the selection methods
 * keep a sparse set of selected indices; each of these calls notifyDataSetChanged so the list
 * redraws.
 */
package adapters;

import activities.SettingsActivity;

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

import entities.EKeyValuePairEx;

import java.util.ArrayList;
import java.util.List;

public class TimeoutSettingsAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<EKeyValuePairEx> data;
    /**
     * Only selected positions are kept as keys, because selectView deletes an entry rather than
     * storing false; size() therefore equals the number of selected rows.
     */
    SparseBooleanArray selectedItemsIds;
    ListViewEx container;
    /**
     * Scratch reference that every getView call reassigns, so it only holds the row being bound in
     * the current call.
     */
    ViewHolder holder = null;
    private class ViewHolder {
        private TextView taskName = null;
        private TextView taskTimeout = null;
        private ImageView itemMenu = null;
    }
    private View.OnClickListener menuClickListner = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag is the boxed row index set in getView and unboxed here. getView rewrites it
            // on every bind, so a recycled row reports its current index.
            final int position = (int) ((ImageView)v).getTag();
            // While the container reports items as disabled, tapping the icon opens no menu.
            if (!isEnabled(position))
                return;
            // Wrapping the context applies the custom popup style to this menu only.
            ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            final PopupMenu popup = new PopupMenu(ctw, v);
            popup.getMenuInflater().inflate(R.menu.timeout_setting_option_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (context instanceof SettingsActivity) {
                        //position is the index of the row from which the popup menu is clicked
                        ((SettingsActivity) context).adapterTimeoutMenuClick(item.getItemId(), position);
                    }
                    // Returning false reports the click as not consumed. The activity is told
                    // about the click only when the context is a SettingsActivity; in any other
                    // context the selection does nothing.
                    return false;
                }
            });
            popup.show();
        }
    };

    public TimeoutSettingsAdapter(Context context, ListViewEx container, List<EKeyValuePairEx> data) {
        this.context = context;
        this.container = container;
        this.data = data;
        selectedItemsIds = new SparseBooleanArray();
        this.inflater = LayoutInflater.from(context);
    }

    public View getView(int pos, View view, ViewGroup parent) {
        // A null view means there is no row to recycle, so a new one is inflated and its children
        // are looked up once. The listener is attached only here because recycled rows already
        // carry it.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.timeout_settings_adapter, parent,false);
            holder.taskName = (TextView) view.findViewById(R.id.lblTask);
            holder.taskTimeout = (TextView) view.findViewById(R.id.lblTimeout);
            holder.itemMenu = (ImageView) view.findViewById(R.id.imgMenu);
            holder.itemMenu.setOnClickListener(menuClickListner);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final EKeyValuePairEx item = data.get(pos);
        holder.taskName.setText(String.valueOf(item.Tag));
        // A Value of 30, for example, shows as "30 Seconds".
        holder.taskTimeout.setText(item.Value + " Seconds");
        holder.itemMenu.setTag(pos);
        // Storing the holder lets the else branch above recover the child views when this row is
        // recycled.
        view.setTag(holder);
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Without a container the BaseAdapter default applies. With one, every position is enabled
        // or disabled together by the container's single flag.
        if (container == null) {
            return super.isEnabled(position);
        } else{
            return container.isItemEnabled();
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }
    @Override
    public EKeyValuePairEx getItem(int position) {
        return data.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when an earlier item is removed.
        return position;
    }
    public void remove(ArrayList<EKeyValuePairEx> items) {
        data.removeAll(items);
        notifyDataSetChanged();
    }
    /**
     * Resolves to List.remove(Object), which drops the first element equal to item; the int
     * overload below removes by index instead.
     */
    public void remove(EKeyValuePairEx item) {
        data.remove(item);
        notifyDataSetChanged();
    }
    public void remove(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }
    /**
     * Keys come back from SparseBooleanArray in ascending order, so walking downward removes the
     * highest index first. For positions {1, 3}, index 3 is removed before 1.
     */
    public void remove(SparseBooleanArray positions){
        int count = positions.size();
        // Highest position first so earlier removals don't shift later indices
        for(int i = count - 1; i >= 0; i--){
            data.remove(positions.keyAt(i));
        }
        notifyDataSetChanged();
    }
    public List<EKeyValuePairEx> getItemList() {
        return data;
    }
    public void toggleSelection(int position) {
        // An absent key reads as false, so toggling an unselected row selects it and toggling a
        // selected row deselects it.
        selectView(position, !selectedItemsIds.get(position));
    }
    public void removeSelection() {
        // A fresh array replaces the old one, so any reference obtained earlier from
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
}
