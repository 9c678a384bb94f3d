/*
 * Shows the account lines of a credit note being added or edited, one EMobileAccount per row. Each
 * row has a Cr./Dr. label, an amount formatted with the country code fixed at construction, and a
 * short narration. Rows are recycled through a ViewHolder stored in each row's tag. Whether rows
 * and their menus respond depends on isEnabled, which defers to the ListViewEx when one is given.
 * The menu popup forwards the chosen item id and row position to the add or edit activity. The
 * remove and selection methods work on the caller's list and on a SparseBooleanArray keyed by
 * position.
 */
package adapters;

import activities.AddCreditNoteActivity;
import activities.EditCreditNoteActivity;

import aloof.peddle.R;

import android.content.Context;
import android.graphics.Color;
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

public class CreditNoteItemAdapter extends BaseAdapter
{
    Context context = null;
    /**
     * Used to format every row's amount. It is set once in the constructor and is not looked up
     * per item.
     */
    int countryCode = 0;
    /**
     * May be null, in which case isEnabled falls back to the BaseAdapter default.
     */
    ListViewEx container = null;
    List<EMobileAccount> data = null;
    LayoutInflater inflater = null;
    /**
     * Holds only positions mapped to true, because deselection deletes the key, so its size equals
     * the number of selected rows.
     */
    SparseBooleanArray selectedItemsIds = null;
    ViewHolder holder = null;

    public CreditNoteItemAdapter(Context context, ListViewEx container, List<EMobileAccount> data, int countryCode)
    {
        this.context = context;
        this.container = container;
        this.data = data;
        this.countryCode = countryCode;
        this.selectedItemsIds = new SparseBooleanArray();
        this.inflater  = LayoutInflater.from(context);
    }

    private class ViewHolder
    {
        private TextView itemAccount = null;
        private TextView itemMode = null;
        private TextView itemAmount = null;
        private TextView itemDesc = null;
        private ImageView itemMenu = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A row is inflated and its views are looked up only when no recycled view is offered. The
        // shared menu listener is attached here once per row view.
        if(convertView == null)
        {
            this.holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.acc_credit_note_item_adapter, parent, false);
            this.holder.itemAccount = convertView.findViewById(R.id.lblAccount);
            this.holder.itemMode = convertView.findViewById(R.id.lblMode);
            this.holder.itemAmount = convertView.findViewById(R.id.lblAmount);
            this.holder.itemDesc = convertView.findViewById(R.id.lblDesc);
            this.holder.itemMenu = convertView.findViewById(R.id.imgMenu);
            this.holder.itemMenu.setOnClickListener(this.menuClickListener);
        }
        else
        {
            this.holder = (ViewHolder)convertView.getTag();
        }
        EMobileAccount item = this.data.get(position);
        this.holder.itemAccount.setText(item.AccountName);
        // An AmountType of 1 shows Cr. in blue, and any other value, including 0, shows Dr. in
        // red. Both branches set the color so that a recycled row does not keep the previous one.
        if(item.AmountType == 1)
        {
            this.holder.itemMode.setText("Cr.");
            this.holder.itemMode.setTextColor(Color.BLUE);
        }
        else
        {
            this.holder.itemMode.setText("Dr.");
            this.holder.itemMode.setTextColor(Color.RED);
        }
        this.holder.itemAmount.setText(Utility.roundOff3Decimal(countryCode, item.Amount));
        this.holder.itemDesc.setText(item.ShortNarration);
        // Stored on every bind because a recycled row may now stand for a different position, and
        // menuClickListener reads it back.
        this.holder.itemMenu.setTag(position);
        convertView.setTag(this.holder);
        return convertView;
    }

    // Items follow the enabled state of the containing list, when there is one.
    @Override
    public boolean isEnabled(int position)
    {
        if(this.container == null)
            return super.isEnabled(position);
        else
            return this.container.isItemEnabled();
    }

    @Override
    public int getCount()
    {
        return this.data.size();
    }

    @Override
    public EMobileAccount getItem(int position)
    {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public void remove(ArrayList<EMobileAccount> items)
    {
        this.data.removeAll(items);
        notifyDataSetChanged();
    }

    public void remove(EMobileAccount item)
    {
        this.data.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Removes by index. Positions already held in selectedItemsIds for later rows are not
     * adjusted.
     */
    public void remove(int position)
    {
        this.data.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Example: if keys 1 and 3 are selected, index 3 is removed first and then index 1. The keys
     * are stored in ascending order, so walking downward visits the largest first.
     */
    public void remove(SparseBooleanArray selectedIds)
    {
        int count = selectedIds.size();
        // Highest index first so earlier removals do not shift the later ones.
        for(int i = count - 1; i >= 0; i--)
        {
            this.data.remove(selectedIds.keyAt(i));
        }
        notifyDataSetChanged();
    }

    public List<EMobileAccount> getItemList()
    {
        return this.data;
    }

    public void toggleSelection(int position)
    {
        // An absent position reads as false, so this call selects an unselected row and deselects
        // a selected one.
        selectView(position, !this.selectedItemsIds.get(position));
    }

    public void removeSelection()
    {
        // Replaces the array instead of clearing it, so an array obtained earlier from
        // getSelectedIds still holds the old positions.
        this.selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds()
    {
        return this.selectedItemsIds;
    }

    public int getSelectedCount()
    {
        return this.selectedItemsIds.size();
    }

    public void selectView(int position, boolean value)
    {
        // Passing false for a position that is not selected leaves the array unchanged but still
        // refreshes the list.
        if(value)
        {
            this.selectedItemsIds.put(position, value);
        }
        else
        {
            this.selectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }

    private View.OnClickListener menuClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            final int position = (int)(((ImageView)view).getTag());
            // When the containing list has its items disabled, the tap is ignored and no popup
            // opens.
            if(!isEnabled(position))
                return;
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu popup = new PopupMenu(contextThemeWrapper, view);
            popup.getMenuInflater().inflate(R.menu.voucher_item_option_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Only the add and edit activities receive the chosen menu id and position,
                    // and any other context ignores it. Returning false reports the click as not
                    // consumed.
                    if(context instanceof AddCreditNoteActivity)
                    {
                        ((AddCreditNoteActivity)context).adapterItemMenuClick(item.getItemId(), position);
                    }
                    else if (context instanceof EditCreditNoteActivity)
                    {
                        ((EditCreditNoteActivity)context).adapterItemMenuClick(item.getItemId(), position);
                    }
                    return false;
                }
            });
            popup.show();
        }
    };
}
