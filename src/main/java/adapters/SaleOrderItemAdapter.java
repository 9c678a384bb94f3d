/*
 * Binds a list of EMobileItem sale order lines to rows of a ListViewEx, each showing the item
 * name, quantity, unit, price and taxed amount, plus an overflow menu icon. getView inflates a row
 * or reuses one, keeps its child views in a ViewHolder stored as the row's tag, and writes the row
 * position onto the menu icon so one shared click listener can tell which row was tapped. Menu
 * choices go to the add or edit sale order activity that is the context. The list passed in is
 * edited in place, and the selected positions are kept in a separate array.
 */
package adapters;

import activities.AddSaleOrderVoucherActivity;
import activities.EditSaleOrderVoucherActivity;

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

import entities.EMobileItem;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class SaleOrderItemAdapter extends BaseAdapter {
    ViewHolder holder = null;
    Context context;
    ListViewEx container;
    List<EMobileItem> data;
    int countryCode;
    /**
     * Holds only selected positions, each mapped to true; deselected positions are deleted rather
     * than stored as false, so size() equals the number of selected rows.
     */
    SparseBooleanArray selectedItemsIds;
    LayoutInflater inflater;

    public SaleOrderItemAdapter(Context c, ListViewEx parent, List<EMobileItem> data, int countryCode) {
        this.context = c;
        this.container = parent;
        this.data = data;
        this.countryCode = countryCode;
        selectedItemsIds = new SparseBooleanArray();
        this.inflater = LayoutInflater.from(c);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null convertView means there is no row to recycle, so the layout is inflated and its
        // views looked up once; the menu listener is attached only here because recycled rows keep
        // it.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.inv_sale_order_item_adapter, parent, false);
            holder.itemName = (TextView) convertView.findViewById(R.id.lblItem);
            holder.itemQuantity = (TextView) convertView.findViewById(R.id.lblQuantity);
            holder.itemUnit = (TextView) convertView.findViewById(R.id.lblUnit);
            holder.itemPrice = (TextView) convertView.findViewById(R.id.lblPrice);
            holder.itemAmount = (TextView) convertView.findViewById(R.id.lblAmount);
            holder.itemMenu = (ImageView) convertView.findViewById(R.id.imgMenu);
            holder.itemMenu.setOnClickListener(menuClickListner);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EMobileItem sale = data.get(position);
        holder.itemName.setText(sale.ItemName);

        // UnitType 1 picks the alternate unit: an item with AltQuantity 2 and AltPrice 120 shows 2
        // and 120 with AltUnitName; any other UnitType shows Quantity, UnitName and Price.
        if (sale.UnitType == 1) {
            holder.itemQuantity.setText("" + sale.AltQuantity);
            holder.itemUnit.setText("  " + sale.AltUnitName);
            holder.itemPrice.setText("" + sale.AltPrice);
        } else {
            holder.itemQuantity.setText("" + sale.Quantity);
            holder.itemUnit.setText("  " + sale.UnitName);
            holder.itemPrice.setText("" + sale.Price);
        }
        // The amount column shows AmountWithTax, formatted by Utility.roundOff3Decimal with the
        // adapter's fixed country code, in both unit branches.
        holder.itemAmount.setText(Utility.roundOff3Decimal(countryCode, sale.AmountWithTax));
        // The position is rewritten on every bind so a recycled menu icon reports the row it now
        // shows, not the row it was first inflated for.
        holder.itemMenu.setTag(position);
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Every position gets the same answer: the container's isItemEnabled flag, or BaseAdapter's
     * default of true when no container was given.
     */
    @Override
    public boolean isEnabled(int position) {
        if (container == null)
            return super.isEnabled(position);
        return container.isItemEnabled();
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    /**
     * Ids are plain positions, so after a removal shifts the list the same id points to a
     * different item.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public EMobileItem getItem(int position) {
        return this.data.get(position);
    }

    private class ViewHolder {
        private TextView itemName = null;
        private TextView itemQuantity = null;
        private TextView itemUnit = null;
        private TextView itemPrice = null;
        private TextView itemAmount = null;
        private ImageView itemMenu = null;
    }

    /*
    Remove ListView Item
     */
    public void remove(ArrayList<EMobileItem> items) {
        this.data.removeAll(items);
        notifyDataSetChanged();
    }

    public void remove(EMobileItem object) {
        this.data.remove(object);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        this.data.remove(position);
        notifyDataSetChanged();
    }

    public void remove(SparseBooleanArray selecteditems) {
        // Keys come back in ascending order, and keyAt returns an int, so data.remove uses the
        // index overload; selected positions {1, 4} remove index 4 first, then 1. The array passed
        // in is not cleared.
        int len = selecteditems.size();
        // Remove from the highest position down so earlier removals don't shift later positions
        for(int i=len-1; i>=0; i--) {
            data.remove(selecteditems.keyAt(i));
        }
        notifyDataSetChanged();
    }
    /**
     * Returns the adapter's own list rather than a copy; changes made through it appear only after
     * notifyDataSetChanged.
     */
    public List<EMobileItem> getItemList(){
        return this.data;
    }

    /*
    Single Selection
     */
    public void toggleSelection(int position) {
        selectView(position, !selectedItemsIds.get(position));
    }
    // Remove selection after unchecked
    public void removeSelection() {
        // The array is replaced rather than cleared, so an array obtained earlier from
        // getSelectedIds keeps its old contents.
        selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }
    // Get selected ids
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

    private View.OnClickListener menuClickListner = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final int position = (int) ((ImageView) v).getTag();
            // While the container has items disabled, tapping the icon shows no menu at all.
            if (!isEnabled(position))
                return;
            ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu menu = new PopupMenu(ctw, v);
            MenuInflater inflater = menu.getMenuInflater();
            inflater.inflate(R.menu.voucher_item_option_menu, menu.getMenu());
            menu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The menu id and row position go to whichever of the add or edit sale order
                    // activities is the context; with any other context the choice is ignored, and
                    // false is returned either way.
                    if (context instanceof AddSaleOrderVoucherActivity) {
                        AddSaleOrderVoucherActivity activity = (AddSaleOrderVoucherActivity) context;
                        activity.adapterItemMenuClick(item.getItemId(), position);
                    } else if (context instanceof EditSaleOrderVoucherActivity) {
                        EditSaleOrderVoucherActivity activity = (EditSaleOrderVoucherActivity) context;
                        activity.adapterItemMenuClick(item.getItemId(), position);
                    }
                    return false;
                }
            });
            menu.show();
        }
    };
}
