/*
 * Binds receipt voucher account lines to list rows, showing the account name, the mode name, an
 * amount formatted for the stored country code and a short narration. getView creates or recycles
 * each row, with a ViewHolder kept as the row tag and the row position kept as the tag of its menu
 * icon. A tap on that icon opens a popup menu, and the chosen item id and the position are
 * forwarded to the add or edit receipt voucher activity that is the adapter's context. The removal
 * methods change the list passed to the constructor and then notify observers, and selected
 * positions are tracked in a SparseBooleanArray.
 */
package adapters;

import activities.AddReceiptVoucherActivity;
import activities.EditReceiptVoucherActivity;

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

import entities.EMobileAccount;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class ReceiptItemAdapter extends BaseAdapter {

    Context context;
    /**
     * When null, isEnabled falls back to BaseAdapter; otherwise the container's flag governs every
     * row.
     */
    ListViewEx container;
    /**
     * Held by reference, so this adapter and its creator see the same list.
     */
    List<EMobileAccount> data;
    int countryCode;
    /**
     * Only selected positions are stored, each with the value true.
     */
    SparseBooleanArray selectedItemsIds;
    LayoutInflater inflater;
    ViewHolder holder = null;

    public ReceiptItemAdapter(Context context, ListViewEx container,
                                List<EMobileAccount> data, int countryCode)
    {
        this.context = context;
        this.container = container;
        this.data = data;
        this.countryCode = countryCode;
        selectedItemsIds = new SparseBooleanArray();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Holds a row's looked-up child views so that a recycled row reuses them.
     */
    private class ViewHolder {
        private TextView itemAccount = null;
        private TextView itemMode = null;
        private TextView itemAmount = null;
        private TextView itemDesc = null;
        private ImageView itemMenu = null;
    }

    /**
     * Shared by every row; the row is identified by the Integer tag that getView sets on the
     * tapped icon.
     */
    private View.OnClickListener menuClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is reset on each bind, so it always matches the data the row currently
            // shows.
            final int position = (Integer)((ImageView)view).getTag();
            // While rows are disabled, a tap is ignored.
            if (!isEnabled(position))
                return;
            // The themed wrapper gives the popup the custom menu style.
            Context contextTheme = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu popup = new PopupMenu(contextTheme, view);
            popup.getMenuInflater().inflate(R.menu.voucher_item_option_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The callback reaches only the two receipt voucher activities; any other
                    // context ignores the chosen item.
                    if (context instanceof AddReceiptVoucherActivity)
                        ((AddReceiptVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);
                    else if (context instanceof EditReceiptVoucherActivity)
                        ((EditReceiptVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);
                    return false;
                }
            });
            popup.show();
        }
    };

    @Override
    public boolean isEnabled(int position) {
        // A set container overrides the per-position answer with one flag shared by all rows.
        if (container == null)
            return super.isEnabled(position);
        else{
            return container.isItemEnabled();
        }
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        // No view to recycle, so a row is inflated and its views are found once and cached.
        if (itemView == null) {
            holder = new ViewHolder();
            itemView = inflater.inflate(R.layout.acc_receipt_item_adapter, parent, false);
            holder.itemAccount = itemView.findViewById(R.id.lblAccount);
            holder.itemMode = itemView.findViewById(R.id.lblMode);
            holder.itemAmount = itemView.findViewById(R.id.lblAmount);
            holder.itemDesc = itemView.findViewById(R.id.lblDesc);
            holder.itemMenu = itemView.findViewById(R.id.imgMenu);
            // Attached once at creation; recycled rows already have the listener.
            holder.itemMenu.setOnClickListener(menuClickListner);
        }
        else {
            // Reuses the holder stored by the setTag call below on an earlier bind.
            holder = (ViewHolder) itemView.getTag();
        }

        EMobileAccount itemAccount = data.get(position);
        holder.itemAccount.setText(itemAccount.AccountName);
        holder.itemMode.setText(itemAccount.ByName);
        // Only the amount goes through Utility.roundOff3Decimal with the country code; the other
        // fields are set as stored.
        holder.itemAmount.setText(Utility.roundOff3Decimal(countryCode, itemAccount.Amount));
        holder.itemDesc.setText(itemAccount.ShortNarration);
        holder.itemMenu.setTag(position);

        // This tag is what the recycle branch reads back.
        itemView.setTag(holder);
        return itemView;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EMobileAccount getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable after removals.
        return position;
    }

    public void remove(ArrayList<EMobileAccount> selectedData){

        // Every entry equal to one in selectedData is dropped.
        data.removeAll(selectedData);
        notifyDataSetChanged();
    }

    public void remove(EMobileAccount itemAccount){

        // Drops only the first entry equal to itemAccount.
        data.remove(itemAccount);
        notifyDataSetChanged();
    }

    public void remove(int position){

        // With an int argument this calls List.remove(int) and removes by index.
        data.remove(position);
        notifyDataSetChanged();
    }

    public void remove(SparseBooleanArray selected) {
        // Highest index first, so earlier removals don't shift the remaining positions
        for (int i = selected.size() - 1; i >= 0; i--){
            // Keys come back from keyAt in ascending order, so the downward loop removes the
            // highest position first; keys are removed regardless of their stored value.
            data.remove(selected.keyAt(i));
        }
        notifyDataSetChanged();
    }

    public List<EMobileAccount> getItemList() {
        // The live list is returned; edits made through it need notifyDataSetChanged.
        return data;
    }

    public void toggleSelection(final int position) {
        // An absent key reads as false, so toggling selects an unselected row and deselects a
        // selected one.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        // A new array replaces the old one, so a reference taken earlier from getSelectedIds keeps
        // the old selection.
        selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }

    public int getSelectedCount() {
        // Equals the number of selected rows because deselected keys are deleted.
        return selectedItemsIds.size();
    }

    public void selectView(int position, boolean value) {
        // false is never stored; the key is deleted instead.
        if (value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);
        notifyDataSetChanged();
    }
}
