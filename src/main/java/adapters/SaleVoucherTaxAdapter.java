/*
 * Binds a list of EMobileVoucherTax rows to inv_voucher_billsundry_adapter views, showing each
 * row's bill sundry name, rate, narration and formatted amount. getView inflates or reuses a row,
 * keeps its views in a ViewHolder stored as the row tag, and stamps the row position on the menu
 * icon so one shared click listener can open a popup for the right row. A menu choice goes back to
 * the hosting sale voucher activity with the menu item id and position. The list is held by
 * reference, so the remove overloads change the caller's list, and selection is tracked by
 * position.
 */
package adapters;

import activities.AddSaleVoucherActivity;
import activities.EditSaleVoucherActivity;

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

import entities.EMobileVoucherTax;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class SaleVoucherTaxAdapter extends BaseAdapter {
    Context context;
    List<EMobileVoucherTax> data;
    /**
     * Holds only selected positions, each mapped to true. Deselecting deletes the key, so the
     * array's size equals the selected count.
     */
    SparseBooleanArray selectedItemsIds;
    LayoutInflater inflater;
    /**
     * Shared across getView calls and overwritten on each one. It only points at the holder of the
     * row currently being bound.
     */
    ViewHolder holder = null;
    /**
     * May be null. In that case isEnabled falls back to BaseAdapter's default instead of asking
     * the list.
     */
    ListViewEx container = null;
    int countryCode;

    public SaleVoucherTaxAdapter(Context context, ListViewEx container, List<EMobileVoucherTax> data, int countryCode) {
        this.context = context;
        this.container = container;
        this.data = data;
        this.countryCode = countryCode;
        this.selectedItemsIds = new SparseBooleanArray();
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated and its views are looked up once. A recycled row gets its holder
        // back from the tag set at the end of the previous bind.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.inv_voucher_billsundry_adapter, parent, false);
            holder.itemBillSundryName = convertView.findViewById(R.id.lblBillSundry);
            holder.itemTaxPercent = convertView.findViewById(R.id.lblTaxPercent);
            holder.itemTaxNarration = convertView.findViewById(R.id.lblNarration);
            holder.itemTaxAmount = convertView.findViewById(R.id.lblAmount);
            holder.itemMenu = convertView.findViewById(R.id.imgMenu);
            // Attached only at inflation, because a recycled row keeps its listener. The row it
            // acts on comes from the tag refreshed below.
            holder.itemMenu.setOnClickListener(menuClickListener);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        EMobileVoucherTax item = data.get(position);

        holder.itemBillSundryName.setText(item.BillSundryName);
        holder.itemTaxPercent.setText(String.valueOf(item.Rate));
        holder.itemTaxNarration.setText(item.Narration);
        holder.itemTaxAmount.setText(Utility.roundOff3Decimal(countryCode, item.Amount));
        // Reset on every bind, because a recycled row's icon may still carry the position of the
        // row it showed before.
        holder.itemMenu.setTag(Integer.valueOf(position));
        convertView.setTag(holder);

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        if(container == null)
            return super.isEnabled(position);

        return container.isItemEnabled();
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
        // Ids are just positions, so they shift after any removal.
        return position;
    }

    public void remove(ArrayList<EMobileVoucherTax> list) {
        data.removeAll(list);
        notifyDataSetChanged();
    }

    public void remove(EMobileVoucherTax object)
    {
        data.remove(object);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }

    public void remove(SparseBooleanArray list) {
        // With positions 2 and 5 in the array, keyAt yields them in ascending order. The loop
        // therefore removes 5 first, and 2 still names the intended row. Keys are removed whether
        // they map to true or false.
        int size = list.size();
        // Remove from the highest position down so earlier removals don't shift later indices
        for(int i = size - 1; i >= 0; i--)
            data.remove(list.keyAt(i));

        notifyDataSetChanged();
    }

    public List<EMobileVoucherTax> getItemList()
    {
        return data;
    }

    public void toggleSelection(int position) {
        // SparseBooleanArray.get returns false for a missing key. An unselected position therefore
        // becomes selected, and a selected one is deleted.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        // A fresh array replaces the old one. Any array already obtained from getSelectedIds keeps
        // its old entries.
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

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reads back the boxed position stored by getView. When isEnabled reports false, for
            // example because the container says items are disabled, no popup is shown.
            final int position = (int)((ImageView)view).getTag();
            if(!isEnabled(position))
                return;

            Context pm = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu popup = new PopupMenu(pm, view);
            MenuInflater menuInflater = popup.getMenuInflater();
            menuInflater.inflate(R.menu.voucher_item_option_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Only the two sale voucher activities receive the choice; with any other
                    // context it is ignored. The method returns false in every case, so the event
                    // is not marked as consumed.
                    if(context instanceof AddSaleVoucherActivity)
                    {
                        ((AddSaleVoucherActivity)context).adapterTaxMenuClick(menuItem.getItemId(), position);
                    }
                    else if(context instanceof EditSaleVoucherActivity)
                    {
                        ((EditSaleVoucherActivity)context).adapterTaxMenuClick(menuItem.getItemId(), position);
                    }

                    return false;
                }
            });
            popup.show();
        }
    };

    private class ViewHolder
    {
        private TextView itemBillSundryName = null;
        private TextView itemTaxPercent = null;
        private TextView itemTaxNarration = null;
        private TextView itemTaxAmount = null;
        private ImageView itemMenu = null;
    }

}
