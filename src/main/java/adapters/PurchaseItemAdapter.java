/*
 * Backs a ListViewEx of purchase voucher lines, one row per EMobileItem, showing name, quantity,
 * unit, price and taxed amount. getView fills a new or recycled row and tags its menu icon with
 * the row position. The shared click listener reads that tag to open a popup and passes the chosen
 * menu id and position back to the hosting activity. A position-keyed SparseBooleanArray tracks
 * multi-selection, and the remove overloads change the caller's list in place before
 * notifyDataSetChanged.
 */
package adapters;

import activities.AddPurchaseVoucherActivity;
import activities.EditPurchaseVoucherActivity;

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

public class PurchaseItemAdapter extends BaseAdapter
{
    LayoutInflater inflater;
    List<EMobileItem> data;
    int countryCode;

    Context context;
    /**
     * Holds only selected positions, because selectView deletes a key instead of storing false;
     * size() is therefore the selected count.
     */
    SparseBooleanArray selectedItemsIds;
    ViewHolder holder = null;
    ListViewEx container;

    /**
     * This one listener is attached to every row's menu icon, so the row it acts on comes from the
     * icon's tag.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View view) 
        {
            // getView refreshes the tag on each bind, so a recycled row reports its current
            // position rather than the one it was first inflated for.
            final int position = (Integer) ((ImageView) view).getTag();
            
            // While the container disables items, a tap on the icon opens no popup.
            if (!isEnabled(position))
                return;

            Context wrapper = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu menu = new PopupMenu(wrapper, view);
            MenuInflater menuInflater = menu.getMenuInflater();
            menuInflater.inflate(R.menu.voucher_item_option_menu,menu.getMenu());
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
            {
                @Override
                public boolean onMenuItemClick(MenuItem item) 
                {
                    // Only the add and edit purchase voucher activities receive the choice. Under any
                    // other context the click does nothing.
                    if (context instanceof AddPurchaseVoucherActivity)
                        ((AddPurchaseVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);
                    else if (context instanceof EditPurchaseVoucherActivity)
                        ((EditPurchaseVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);
                    
                    return false;
                }
            });
            menu.show();
        }
    };

    /**
     * The list is kept by reference, not copied, so the remove methods also change the caller's
     * list.
     */
    public PurchaseItemAdapter(Context context, ListViewEx container, List<EMobileItem> data, int countryCode)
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
        // Only a freshly inflated row needs its views looked up and its listener attached; a
        // recycled row already has both.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.inv_sale_item_adapter, parent, false);
            holder.itemName = (TextView) convertView.findViewById(R.id.lblItem);
            holder.itemQuantity = (TextView) convertView.findViewById(R.id.lblQuantity);
            holder.itemUnit = (TextView) convertView.findViewById(R.id.lblUnit);
            holder.itemPrice = (TextView) convertView.findViewById(R.id.lblPrice);
            holder.itemAmount = (TextView) convertView.findViewById(R.id.lblAmount);
            holder.itemMenu = (ImageView) convertView.findViewById(R.id.imgMenu);
            holder.itemMenu.setOnClickListener(menuClickListener);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        EMobileItem item = data.get(position);
        holder.itemName.setText(item.ItemName);
        
        // UnitType 1 selects the alternate unit's quantity, name and price; any other value shows
        // the base unit fields. The two leading spaces separate the unit from the quantity.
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
        
        // Shows the amount with tax, formatted by Utility.roundOff3Decimal with the country code
        // given at construction.
        holder.itemAmount.setText(Utility.roundOff3Decimal(countryCode, item.AmountWithTax));

        holder.itemMenu.setTag(position);
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * With no container, BaseAdapter's default enables every row. With a container, every row
     * follows the container's single flag whatever its position.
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

    /**
     * The id is the position, so it shifts when an earlier row is removed.
     */
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Removes every element equal to one in items, so the result depends on EMobileItem's equals.
     */
    public void remove(ArrayList<EMobileItem> items)
    {
        data.removeAll(items);
        notifyDataSetChanged();
    }
    
    /**
     * Removes only the first equal element; if nothing matches, the list is unchanged but the view
     * is still refreshed.
     */
    public void remove(EMobileItem item)
    {
        data.remove(item);
        notifyDataSetChanged();
    }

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
            // keyAt returns keys in ascending order, so counting i down visits the highest index
            // first. The int key selects List.remove(int), so rows are removed by index. Example:
            // keys 1 and 3 in a list of 5 remove index 3 and then index 1.
            data.remove(positions.keyAt(i));
        }
        notifyDataSetChanged();
    }
    
    /**
     * Returns the live list; changes made through it reach the view only after
     * notifyDataSetChanged.
     */
    public List<EMobileItem> getItemList()
    {
        return data;
    }

    /**
     * A position that is not stored reads as false, so the first toggle selects it.
     */
    public void toggleSelection(int position)
    {
        selectView(position, !selectedItemsIds.get(position));
    }

    /**
     * Replaces the array instead of clearing it, so an array fetched earlier from getSelectedIds
     * keeps its old keys.
     */
    public void removeSelection()
    {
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
     * Selection is stored by position only, and the remove methods leave it untouched.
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
     * Caches a row's child views so that a recycled row can be refilled without findViewById.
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
