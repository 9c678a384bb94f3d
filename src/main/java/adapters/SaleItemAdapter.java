/*
 * Binds sale voucher line items to list rows, showing the item name, a quantity, a unit name, a
 * price and an amount including tax formatted for the stored country code. For each row getView
 * chooses between the alternate unit's quantity, unit name and price and the main unit's, based on
 * UnitType. Rows are created or recycled with a ViewHolder stored as the row tag, and each menu
 * icon carries its row position as a tag. Tapping the icon opens a popup menu whose chosen item id
 * and position are forwarded to the add or edit sale voucher activity that is the context. The
 * remove methods change the shared list and then notify, and a SparseBooleanArray records selected
 * positions.
 */
package adapters;

import activities.AddSaleVoucherActivity;
import activities.EditSaleVoucherActivity;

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

import entities.EMobileItem;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class SaleItemAdapter extends BaseAdapter {

    Context context;
    /**
     * When null, rows use BaseAdapter's default enabled state; otherwise the container's flag
     * applies to every row.
     */
    ListViewEx container;
    /**
     * Kept by reference, so the caller sees every removal made here.
     */
    List<EMobileItem> data;
    int countryCode;
    /**
     * Maps selected positions to true; deselected positions are deleted, never stored as false.
     */
    SparseBooleanArray selectedItemsIds;
    LayoutInflater inflater;
    /**
     * Overwritten on each getView call; the row's own holder is kept in its tag.
     */
    ViewHolder holder = null;

    public SaleItemAdapter(Context context, ListViewEx container, List<EMobileItem> data, int countryCode)
    {
        this.context = context;
        this.container = container;
        this.data = data;
        this.countryCode = countryCode;
        selectedItemsIds = new SparseBooleanArray();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Caches a row's child views for reuse when the row is recycled.
     */
    private class ViewHolder {
        private TextView itemName = null;
        private TextView itemQuantity = null;
        private TextView itemUnit = null;
        private TextView itemPrice = null;
        private TextView itemAmount = null;
        private ImageView itemMenu = null;
    }

    /**
     * One listener is shared by every row and reads the tapped row from the icon's Integer tag.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // getView resets this tag on each bind, so a recycled row gives its current position.
            final int position = (Integer)((ImageView)view).getTag();
            // When the container reports rows disabled, no menu appears.
            if (!isEnabled(position))
                return;
            // Wrapping the context applies the custom popup style to this menu.
            Context contextTheme = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu popup = new PopupMenu(contextTheme, view);
            popup.getMenuInflater().inflate(R.menu.voucher_item_option_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Only the add and edit sale voucher activities receive the choice; any other
                    // context ignores it.
                    if (context instanceof AddSaleVoucherActivity)
                        ((AddSaleVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);
                    else if (context instanceof EditSaleVoucherActivity)
                        ((EditSaleVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);
                    return false;
                }
            });
            popup.show();
        }
    };

    @Override
    public boolean isEnabled(int position) {
        // With a container set, the position is ignored and all rows share one enabled flag.
        if (container == null)
            return super.isEnabled(position);
        else{
            return container.isItemEnabled();
        }
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        // With no row to recycle, one is inflated and its views are found once.
        if (itemView == null) {
            holder = new ViewHolder();
            itemView = inflater.inflate(R.layout.inv_sale_item_adapter, parent, false);
            holder.itemName = itemView.findViewById(R.id.lblItem);
            holder.itemQuantity = itemView.findViewById(R.id.lblQuantity);
            holder.itemUnit = itemView.findViewById(R.id.lblUnit);
            holder.itemPrice = itemView.findViewById(R.id.lblPrice);
            holder.itemAmount = itemView.findViewById(R.id.lblAmount);
            holder.itemMenu = itemView.findViewById(R.id.imgMenu);
            // Attached at creation only; recycled rows keep it.
            holder.itemMenu.setOnClickListener(menuClickListener);
        }
        else {
            holder = (ViewHolder) itemView.getTag();
        }

        EMobileItem itemVoucher = data.get(position);
        holder.itemName.setText(itemVoucher.ItemName);

        // A UnitType of 1 shows the alternate unit's quantity, unit name and price; any other
        // value, including 0, shows the main unit's.
        if (itemVoucher.UnitType == 1) {
            // Concatenating with an empty string turns the numeric value into text for setText.
            holder.itemQuantity.setText("" + itemVoucher.AltQuantity);
            // The two leading spaces keep the unit name apart from the quantity text.
            holder.itemUnit.setText("  " + itemVoucher.AltUnitName);
            holder.itemPrice.setText("" + itemVoucher.AltPrice);
        }
        else {
            holder.itemQuantity.setText("" + itemVoucher.Quantity);
            holder.itemUnit.setText("  " + itemVoucher.UnitName);
            holder.itemPrice.setText("" + itemVoucher.Price);
        }

        // The amount shown includes tax and alone goes through Utility.roundOff3Decimal; quantity
        // and price are shown as plain concatenated values.
        holder.itemAmount.setText(Utility.roundOff3Decimal(countryCode, itemVoucher.AmountWithTax));
        holder.itemMenu.setTag(position);

        // The recycle branch above reads this holder back from the tag.
        itemView.setTag(holder);
        return itemView;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EMobileItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change after removals.
        return position;
    }

    public void remove(ArrayList<EMobileItem> selectedData){

        // Drops every entry equal to any element of selectedData.
        data.removeAll(selectedData);
        notifyDataSetChanged();
    }

    public void remove(EMobileItem itemAccount){

        // Removes only the first entry equal to itemAccount.
        data.remove(itemAccount);
        notifyDataSetChanged();
    }

    public void remove(int position){

        // The int argument selects List.remove(int), so this removes by index.
        data.remove(position);
        notifyDataSetChanged();
    }

    public void remove(SparseBooleanArray selected) {
        // Highest index first, so earlier removals don't shift the remaining positions
        for (int i = selected.size() - 1; i >= 0; i--){
            // keyAt returns keys in ascending order, so counting down removes the highest position
            // first; each key is removed regardless of its value.
            data.remove(selected.keyAt(i));
        }
        notifyDataSetChanged();
    }

    public List<EMobileItem> getItemList() {
        // The live list is returned; edits made through it need notifyDataSetChanged to show.
        return data;
    }

    public void toggleSelection(final int position) {
        // get returns false for an absent key, so toggling an unselected row selects it.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        // Replacing the array leaves any array returned earlier by getSelectedIds holding the old
        // selection.
        selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }

    public int getSelectedCount() {
        // Counts selected rows only, since selectView deletes deselected keys.
        return selectedItemsIds.size();
    }

    public void selectView(int position, boolean value) {
        // Storing true and deleting otherwise keeps size() equal to the number of selected rows.
        if (value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);
        notifyDataSetChanged();
    }
}
