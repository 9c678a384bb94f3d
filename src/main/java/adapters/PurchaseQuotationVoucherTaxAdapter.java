/*
 * Lists the tax lines of a purchase quotation voucher, formatting each amount with the single
 * country code given at construction. getView binds each EMobileVoucherTax through a ViewHolder
 * stored in the row's tag and stamps the row's menu icon with its position. When the container
 * reports its items disabled, isEnabled returns false and the menu listener returns early, so no
 * popup opens. Otherwise the chosen menu item and row position go to adapterTaxMenuClick on the
 * add or edit activity behind the context. Selection and removal share a position-keyed
 * SparseBooleanArray and the backing list, each change followed by notifyDataSetChanged.
 */
package adapters;

import activities.AddPurchaseQuotationVoucherActivity;
import activities.EditPurchaseQuotationVoucherActivity;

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

public class PurchaseQuotationVoucherTaxAdapter extends BaseAdapter {
    Context context;
    ListViewEx container;
    List<EMobileVoucherTax> data;
    SparseBooleanArray selectedItemsIds;
    LayoutInflater inflater;
    /**
     * Fixed for the adapter's lifetime; unlike the voucher list adapters, no per-row company
     * lookup is made.
     */
    int countryCode;
    
    public PurchaseQuotationVoucherTaxAdapter(Context context, ListViewEx listView, List<EMobileVoucherTax> data, int countryCode) {
        super();
        this.context = context;
        this.container = listView;
        this.data = data;
        this.countryCode = countryCode;
        
        selectedItemsIds = new SparseBooleanArray();
        
        inflater = LayoutInflater.from(this.context);
    }
    
    
    /**
     * Reassigned on every getView call and only meaningful for the row currently being bound.
     */
    ViewHolder holder = null;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        
        // Inflate and look up views only when no recycled row is given; otherwise the holder saved
        // by the setTag below is reused.
        if (v == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.inv_voucher_billsundry_adapter, parent, false);
            holder.itemBillSundryName = (TextView) v.findViewById(R.id.lblBillSundry);
            holder.itemTaxPercent = (TextView) v.findViewById(R.id.lblTaxPercent);
            holder.itemTaxNarration = (TextView) v.findViewById(R.id.lblNarration);
            holder.itemTaxAmount = (TextView) v.findViewById(R.id.lblAmount);
            holder.itemMenu = (ImageView) v.findViewById(R.id.imgMenu);
            holder.itemMenu.setOnClickListener(menuClickListener);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        EMobileVoucherTax tax = data.get(position);
        holder.itemBillSundryName.setText(tax.BillSundryName);
        // The rate is shown as String.valueOf gives it, without the country-based rounding used
        // for the amount.
        holder.itemTaxPercent.setText(String.valueOf(tax.Rate));
        holder.itemTaxNarration.setText(tax.Narration);
        holder.itemTaxAmount.setText(Utility.roundOff3Decimal(countryCode, tax.Amount));
        // Refreshed on each bind because a recycled row may now stand for another position.
        holder.itemMenu.setTag(position);
        v.setTag(holder);
        return v;
    }
    @Override
    public boolean isEnabled(int position) {
        // Without a container BaseAdapter's default applies, which treats every item as enabled;
        // with one, a single container flag enables or disables all rows together.
        if (container == null)
            return super.isEnabled(position);
        else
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
        return position;
    }
    
    private  View.OnClickListener menuClickListener = new  View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            final int position = (int) ((ImageView) view).getTag();
            // The icon's own click listener is not governed by the list's item enablement, so the
            // check is repeated here and a disabled list opens no popup.
            if (!isEnabled(position)) {
                return;
            }
            Context wrapper = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu popup = new PopupMenu(wrapper, view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.voucher_item_option_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Only the add and edit activities receive the choice; any other context makes
                    // the selection a no-op.
                    if (context instanceof AddPurchaseQuotationVoucherActivity) {
                        ((AddPurchaseQuotationVoucherActivity)context).adapterTaxMenuClick(menuItem.getItemId(), position);
                    } else if (context instanceof EditPurchaseQuotationVoucherActivity) {
                        ((EditPurchaseQuotationVoucherActivity)context).adapterTaxMenuClick(menuItem.getItemId(), position);
                    }
                    
                    return false;
                }
            });
            popup.show();
        }
    };
    
    private class ViewHolder {
        private TextView itemBillSundryName = null;
        private TextView itemTaxPercent = null;
        private TextView itemTaxNarration = null;
        private TextView itemTaxAmount = null;
        private ImageView itemMenu = null;
    }
    
    public void remove(ArrayList<EMobileVoucherTax> removeList) {
        data.removeAll(removeList);
        notifyDataSetChanged();
    }
    
    public void remove(EMobileVoucherTax object) {
        data.remove(object);
        notifyDataSetChanged();
    }
    
    public void remove(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }
    
    /**
     * Keys are ascending, so with keys 0 and 2 in a three-item list position 2 is removed first
     * and then 0, leaving the original item 1.
     */
    public void remove(SparseBooleanArray array) {
        int arrayCount = array.size();

        // Remove from the highest position down so earlier removals don't shift later ones
        for (int i = arrayCount - 1; i >= 0; i--) {
            int rowpos = array.keyAt(i);
            data.remove(rowpos);

        }

        notifyDataSetChanged();
    }
    
    public List<EMobileVoucherTax> getItemList(){
        return data;
    }
    
    /**
     * An absent key reads as false, so toggling alternates between put and delete.
     */
    public void toggleSelection(int position) {
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        // Replaces the array, so earlier references from getSelectedIds still see the previous
        // selection.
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
