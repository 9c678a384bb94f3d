/*
 * Binds the tax and bill sundry lines of a sale order voucher (EMobileVoucherTax) to rows of a
 * ListViewEx, showing the bill sundry name, rate, narration and amount, with a menu icon on each
 * row. getView reuses rows through a ViewHolder stored in the row tag and puts the row position on
 * the icon for the shared listener. Tapping the icon, when the container allows it, opens a popup
 * menu whose choice goes to the add or edit sale order activity's adapterTaxMenuClick. Removals
 * edit the given list in place, and selection is held as a set of positions.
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

import entities.EMobileVoucherTax;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class SaleOrderVoucherTaxAdapter extends BaseAdapter {
    ViewHolder holder = null;
    Context context;
    ListViewEx container;
    List<EMobileVoucherTax> data;
    int countryCode;
    /**
     * Selected positions map to true; deselected ones are deleted, never stored as false, so
     * getSelectedCount can return size() directly.
     */
    SparseBooleanArray selectedItemsIds;
    LayoutInflater inflater;

    public SaleOrderVoucherTaxAdapter(Context c, ListViewEx parent, List<EMobileVoucherTax> data, int countryCode) {
        this.context = c;
        this.container = parent;
        this.data = data;
        this.countryCode = countryCode;
        selectedItemsIds = new SparseBooleanArray();
        this.inflater = LayoutInflater.from(c);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflation, view lookup and listener wiring happen only for a new row; a recycled row
        // already holds its holder in the tag.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.inv_voucher_billsundry_adapter, parent, false);
            holder.itemBillSundryName = (TextView) convertView.findViewById(R.id.lblBillSundry);
            holder.itemTaxPercent = (TextView) convertView.findViewById(R.id.lblTaxPercent);
            holder.itemTaxNarration = (TextView) convertView.findViewById(R.id.lblNarration);
            holder.itemTaxAmount = (TextView) convertView.findViewById(R.id.lblAmount);
            holder.itemMenu = (ImageView) convertView.findViewById(R.id.imgMenu);
            holder.itemMenu.setOnClickListener(menuClickListener);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EMobileVoucherTax sale = data.get(position);
        holder.itemBillSundryName.setText(sale.BillSundryName);
        // The Rate is shown with String.valueOf, without the country-code formatting used for the
        // amount.
        holder.itemTaxPercent.setText(String.valueOf(sale.Rate));
        holder.itemTaxNarration.setText(sale.Narration);
        // Only Amount goes through Utility.roundOff3Decimal, using the country code fixed when the
        // adapter was built.
        holder.itemTaxAmount.setText(Utility.roundOff3Decimal(countryCode, sale.Amount));
        // Set on every bind so a recycled icon reports the row it currently shows.
        holder.itemMenu.setTag(position);
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * The answer does not depend on position: it is the container's isItemEnabled flag, or true
     * from BaseAdapter when there is no container.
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

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public EMobileVoucherTax getItem(int position) {
        return this.data.get(position);
    }

    private class ViewHolder {
        private TextView itemBillSundryName = null;
        private TextView itemTaxPercent = null;
        private TextView itemTaxNarration = null;
        private TextView itemTaxAmount = null;
        private ImageView itemMenu = null;
    }

    /*
    Remove ListView Item
     */
    public void remove(ArrayList<EMobileVoucherTax> items) {
        this.data.removeAll(items);
        notifyDataSetChanged();
    }

    public void remove(EMobileVoucherTax object) {
        this.data.remove(object);
        notifyDataSetChanged();
    }

    /**
     * Removal by index shifts every later row up by one, so their positions, and ids, drop by one.
     */
    public void remove(int position) {
        this.data.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Iterating keys from last to first removes the highest index first; selected positions {2, 3}
     * remove 3 and then 2. Since keyAt returns an int, the index overload of List.remove is used.
     */
    public void remove(SparseBooleanArray selecteditems) {
        int len = selecteditems.size();
        // Remove from the highest position down so earlier removals don't shift later positions
        for(int i=len-1; i>=0; i--) {
            data.remove(selecteditems.keyAt(i));
        }
        notifyDataSetChanged();
    }
    public List<EMobileVoucherTax> getItemList(){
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
        // A new array is assigned rather than clearing the old one, so an array held from
        // getSelectedIds keeps its old entries.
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
    /**
     * Deletes the key on false instead of storing false, which keeps the size equal to the count
     * of selected rows.
     */
    public void selectView(int position, boolean value) {
        if(value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final int position = (int) ((ImageView) v).getTag();
            // When the container has items disabled, the tap is ignored and no popup is created.
            if (!isEnabled(position))
                return;
            ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu menu = new PopupMenu(ctw, v);
            MenuInflater inflater = menu.getMenuInflater();
            inflater.inflate(R.menu.voucher_item_option_menu, menu.getMenu());
            menu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // This uses the same item option menu as the item adapter, but the choice goes
                    // to adapterTaxMenuClick on the add or edit activity, whichever the context
                    // is; other contexts ignore it, and false is returned either way.
                    if (context instanceof AddSaleOrderVoucherActivity) {
                        AddSaleOrderVoucherActivity activity = (AddSaleOrderVoucherActivity) context;
                        activity.adapterTaxMenuClick(item.getItemId(), position);
                    } else if (context instanceof EditSaleOrderVoucherActivity) {
                        EditSaleOrderVoucherActivity activity = (EditSaleOrderVoucherActivity) context;
                        activity.adapterTaxMenuClick(item.getItemId(), position);
                    }
                    return false;
                }
            });
            menu.show();
        }
    };
}
