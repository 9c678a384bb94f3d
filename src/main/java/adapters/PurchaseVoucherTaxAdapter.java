/*
 * Binds a list of voucher tax entries to list rows, each showing a bill sundry name, a rate, a
 * narration and an amount formatted for the stored country code. getView inflates a new row or
 * reuses a recycled one, keeps its child views in a ViewHolder stored as the row tag, and writes
 * the row position onto the row's menu icon. Tapping that icon opens a popup menu, and the chosen
 * item id and the position are passed to whichever add or edit purchase voucher activity is the
 * adapter's context. The remove methods change the shared list and then call notifyDataSetChanged,
 * while a SparseBooleanArray tracks selected positions apart from the data.
 */
package adapters;

import activities.AddPurchaseVoucherActivity;
import activities.EditPurchaseVoucherActivity;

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

import entities.EMobileVoucherTax;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class PurchaseVoucherTaxAdapter extends BaseAdapter {

    Context context;
    /**
     * Optional; when null, rows use BaseAdapter's default enabled state, otherwise this container
     * decides whether rows are enabled.
     */
    ListViewEx container;
    /**
     * The caller's list is kept by reference, not copied, so removals here also change the
     * caller's list.
     */
    List<EMobileVoucherTax> data;
    int countryCode;
    /**
     * Maps selected positions to true; deselecting deletes the key, so size() is the selected
     * count.
     */
    SparseBooleanArray selectedItemsIds;
    LayoutInflater inflater;
    /**
     * Scratch reference overwritten by each getView call; the holder that belongs to a row lives
     * in that row's tag.
     */
    ViewHolder holder = null;

    public PurchaseVoucherTaxAdapter(Context context, ListViewEx container,
                                       List<EMobileVoucherTax> data, int countryCode)
    {
        this.context = context;
        this.container = container;
        this.data = data;
        this.countryCode = countryCode;
        selectedItemsIds = new SparseBooleanArray();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Caches a row's child views so that a recycled row skips findViewById.
     */
    private class ViewHolder {
        private TextView itemBillSundryName = null;
        private TextView itemTaxPercent = null;
        private TextView itemTaxNarration = null;
        private TextView itemTaxAmount = null;
        private ImageView itemMenu = null;
    }

    /**
     * A single listener instance is shared by every row and learns which row was tapped from the
     * Integer tag that getView puts on the icon.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // getView rewrites this tag on every bind, so a recycled row reports the position it
            // currently shows, not the one it was created for.
            final int position = (Integer)((ImageView)view).getTag();
            // While the container reports rows disabled, the tap opens no menu.
            if (!isEnabled(position))
                return;
            // Wrapping the context applies the custom popup style to this menu only.
            Context contextTheme = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu popup = new PopupMenu(contextTheme, view);
            popup.getMenuInflater().inflate(R.menu.voucher_item_option_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Only the two purchase voucher activities receive the callback; with any
                    // other context, picking a menu item does nothing.
                    if (context instanceof AddPurchaseVoucherActivity)
                        ((AddPurchaseVoucherActivity)context).adapterTaxMenuClick(item.getItemId(), position);
                    else if (context instanceof EditPurchaseVoucherActivity)
                        ((EditPurchaseVoucherActivity)context).adapterTaxMenuClick(item.getItemId(), position);
                    return false;
                }
            });
            popup.show();
        }
    };

    @Override
    public boolean isEnabled(int position) {
        if (container == null)
            return super.isEnabled(position);
        else{
            return container.isItemEnabled();
        }
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        // A null itemView means there is no row to recycle, so one is inflated and its views are
        // looked up once.
        if (itemView == null) {
            holder = new ViewHolder();
            itemView = inflater.inflate(R.layout.inv_voucher_billsundry_adapter, parent, false);
            holder.itemBillSundryName = itemView.findViewById(R.id.lblBillSundry);
            holder.itemTaxPercent = itemView.findViewById(R.id.lblTaxPercent);
            holder.itemTaxNarration = itemView.findViewById(R.id.lblNarration);
            holder.itemTaxAmount = itemView.findViewById(R.id.lblAmount);
            holder.itemMenu = itemView.findViewById(R.id.imgMenu);
            // The listener is attached only when the row is created; a recycled row keeps it.
            holder.itemMenu.setOnClickListener(menuClickListener);
        }
        else {
            // A recycled row carries the holder that an earlier call stored as its tag.
            holder = (ViewHolder) itemView.getTag();
        }

        EMobileVoucherTax itemTax = data.get(position);
        holder.itemBillSundryName.setText(itemTax.BillSundryName);
        // The rate is shown as plain String.valueOf text, while the amount goes through
        // Utility.roundOff3Decimal with the country code.
        holder.itemTaxPercent.setText(String.valueOf(itemTax.Rate));
        holder.itemTaxNarration.setText(itemTax.Narration);
        holder.itemTaxAmount.setText(Utility.roundOff3Decimal(countryCode, itemTax.Amount));
        holder.itemMenu.setTag(position);

        // Storing the holder here is what lets the recycle branch above find it later.
        itemView.setTag(holder);
        return itemView;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EMobileVoucherTax getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever an earlier item is removed.
        return position;
    }

    public void remove(ArrayList<EMobileVoucherTax> selectedData){

        // removeAll matches by equals and drops every matching entry, including duplicates.
        data.removeAll(selectedData);
        notifyDataSetChanged();
    }

    public void remove(EMobileVoucherTax itemTax){

        // Removes only the first entry equal to itemTax.
        data.remove(itemTax);
        notifyDataSetChanged();
    }

    public void remove(int position){

        // An int argument selects List.remove(int), so this removes by index, not by value.
        data.remove(position);
        notifyDataSetChanged();
    }

    public void remove(SparseBooleanArray selected) {
        // Highest index first, so earlier removals don't shift the remaining positions
        for (int i = selected.size() - 1; i >= 0; i--){
            // keyAt returns keys in ascending order, so counting i down from size()-1 visits the
            // highest position first; each key is removed whatever value it holds.
            data.remove(selected.keyAt(i));
        }
        notifyDataSetChanged();
    }

    public List<EMobileVoucherTax> getItemList() {
        // Returns the live list; changes made through it reach the view only after
        // notifyDataSetChanged.
        return data;
    }

    public void toggleSelection(final int position) {
        // get returns false for an absent key, so an unselected position becomes selected and a
        // selected one is cleared.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        // The array is replaced rather than cleared, so an array returned earlier by
        // getSelectedIds keeps its old entries.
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
        // Putting true and deleting on false keeps the array free of false entries, which
        // getSelectedCount relies on.
        if (value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);
        notifyDataSetChanged();
    }
}
