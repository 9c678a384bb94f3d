/*
 * Renders the lines of a purchase quotation, one EMobileItem per row, with name, quantity, unit,
 * price and taxed amount. getView binds each row and writes its position into the menu icon's tag.
 * A shared listener reads that tag to show the item option popup and hands the chosen id and
 * position to the add or edit quotation activity. Multi-selection is a position-keyed
 * SparseBooleanArray, and the remove overloads edit the caller's list directly, then refresh the
 * view.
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

import entities.EMobileItem;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class PurchaseQuotationItemAdapter extends BaseAdapter
{
    LayoutInflater inflater;
    List<EMobileItem> data;
    int countryCode;

    Context context;
    /**
     * Contains only selected positions, because deselecting deletes the key; its size() is the
     * selection count.
     */
    SparseBooleanArray selectedItemsIds;
    ViewHolder holder = null;
    ListViewEx container;

    /**
     * Attached to every row's menu icon; which row it acts on is decided by the tapped icon's tag.
     */
    private View.OnClickListener menuClickListner = new View.OnClickListener() 
    {
        @Override
        public void onClick(View view) 
        {
            // getView rewrites this tag on each bind, so recycled rows report their current
            // position.
            final int position = (Integer) ((ImageView) view).getTag();
         
            // If the container marks items disabled, no popup is shown.
            if (!isEnabled(position))
                return;

            // The popup gets the custom menu style through this wrapper, while the activity
            // context underneath stays as it is.
            Context wrapper = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu menu = new PopupMenu(wrapper, view);
            MenuInflater menuInflater = menu.getMenuInflater();
            menuInflater.inflate(R.menu.voucher_item_option_menu,menu.getMenu());
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
            {
                @Override
                public boolean onMenuItemClick(MenuItem item) 
                {
                    // Only the add and edit purchase quotation activities receive the selected menu
                    // id. Under any other context the click has no effect.
                    if (context instanceof AddPurchaseQuotationVoucherActivity)
                        ((AddPurchaseQuotationVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);
                    else if (context instanceof EditPurchaseQuotationVoucherActivity)
                        ((EditPurchaseQuotationVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);
                    
                    return false;
                }
            });
            menu.show();
        }
    };

    /**
     * The list is not copied; removals through this adapter also change the caller's list.
     */
    public PurchaseQuotationItemAdapter(Context context, ListViewEx container, List<EMobileItem> data, int countryCode)
    {
        this.context = context;
        this.container = container;
        this.data = data;
        this.countryCode = countryCode;
        this.selectedItemsIds = new SparseBooleanArray();
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row looks up its views and gets the listener once; a recycled row reuses the
        // holder saved as its tag.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.inv_sale_quotation_item_adapter, parent, false);
            holder.itemName = (TextView) convertView.findViewById(R.id.lblItem);
            holder.itemQuantity = (TextView) convertView.findViewById(R.id.lblQuantity);
            holder.itemUnit = (TextView) convertView.findViewById(R.id.lblUnit);
            holder.itemPrice = (TextView) convertView.findViewById(R.id.lblPrice);
            holder.itemAmount = (TextView) convertView.findViewById(R.id.lblAmount);
            holder.itemMenu = (ImageView) convertView.findViewById(R.id.imgMenu);
            holder.itemMenu.setOnClickListener(menuClickListner);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        EMobileItem item = data.get(position);
        holder.itemName.setText(item.ItemName);
        
        // UnitType 1 switches the row to the alternate unit's quantity, name and price; every
        // other value uses the base unit. Two spaces sit before the unit name.
        if (item.UnitType == 1)
        {
            holder.itemQuantity.setText(item.AltQuantity + "");
            holder.itemUnit.setText("  " + item.AltUnitName);
            holder.itemPrice.setText(item.AltPrice + "");
        }
        else 
        {
            holder.itemQuantity.setText(item.Quantity + "");
            holder.itemUnit.setText("  " + item.UnitName);
            holder.itemPrice.setText(item.Price + "");
        }
        
        // The tax-inclusive amount is formatted by Utility.roundOff3Decimal with the country code
        // passed to the constructor.
        holder.itemAmount.setText(Utility.roundOff3Decimal(countryCode, item.AmountWithTax));

        holder.itemMenu.setTag(position);
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * BaseAdapter's default, which enables every row, applies without a container; with one, its
     * single flag decides for all rows.
     */
    @Override
    public boolean isEnabled(int position)
    {
        if (container == null)
            return super.isEnabled(position);

        return container.isItemEnabled();
    }

    public int getCount()
    {
        return data.size();
    }

    public EMobileItem getItem(int position)
    {
        return data.get(position);
    }

    public long getItemId(int position)
    {
        // The id is the position and so changes after earlier rows are removed.
        return position;
    }

    /**
     * Removes all elements equal to any in items, according to EMobileItem's equals.
     */
    public void remove(ArrayList<EMobileItem> items)
    {
        data.removeAll(items);
        notifyDataSetChanged();
    }
    
    /**
     * Removes only the first equal element and refreshes the view even if nothing matched.
     */
    public void remove(EMobileItem item)
    {
        data.remove(item);
        notifyDataSetChanged();
    }

    /**
     * A position outside the list throws IndexOutOfBoundsException.
     */
    public void remove(int position)
    {
        data.remove(position);
        notifyDataSetChanged();
    }
    
    public void remove(SparseBooleanArray positions)
    {
        int count = positions.size();
        // Remove from the highest position down so earlier removals don't shift later ones
        for (int i = count - 1; i >= 0; i--)
        {
            // Because keyAt is ascending, the downward loop removes the highest index first. The
            // int key makes this a removal by index. Example: keys 2 and 5 in a list of 6 remove
            // index 5, then index 2.
            data.remove(positions.keyAt(i));
        }
        notifyDataSetChanged();
    }
    
    /**
     * The list the rows are drawn from, not a copy; notifyDataSetChanged is needed after changing
     * it.
     */
    public List<EMobileItem> getItemList()
    {
        return data;
    }

    public void toggleSelection(int position)
    {
        // A position that is not stored reads as false, so the first toggle selects it.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection()
    {
        // A new array replaces the old one, so earlier results of getSelectedIds keep their keys.
        selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds()
    {
        return selectedItemsIds;
    }

    public int getSelectedCount()
    {
        return selectedItemsIds.size();
    }

    /**
     * Selection is tied to raw positions and is not adjusted by the remove methods.
     */
    public void selectView(int position, boolean value)
    {
        if (value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);

        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views so that a recycled row can be refilled without new lookups.
     */
    private class ViewHolder
    {
        private TextView itemName = null;
        private TextView itemQuantity = null;
        private TextView itemUnit = null;
        private TextView itemPrice = null;
        private TextView itemAmount = null;
        private ImageView itemMenu = null;
    }
}
