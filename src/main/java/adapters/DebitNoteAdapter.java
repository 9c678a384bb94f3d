package adapters;

import activities.ListDebitNoteActivity;
import activities.SearchDebitNoteActivity;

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

import business.MobileCompanyFull;

import controls.ListViewEx;

import entities.EMobileCompanyFull;
import entities.EMobileDebitNoteVoucher;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

/**
 * List adapter for debit note vouchers. It keeps the list passed in, not a copy, so every remove
 * call changes the caller's list, and getItemList returns that same list. Row positions serve as
 * item ids and as selection keys.
 */
public class DebitNoteAdapter extends BaseAdapter
{
    Context context = null;
    ListViewEx container = null;
    List<EMobileDebitNoteVoucher> data = null;
    LayoutInflater inflater = null;
    /**
     * Holds only selected positions. selectView deletes an entry rather than storing false, so
     * size() is the number of selected rows.
     */
    SparseBooleanArray selectedItemsIds = null;
    ViewHolder holder = null;

    public DebitNoteAdapter(Context context, ListViewEx container, List<EMobileDebitNoteVoucher> data)
    {
        this.context = context;
        this.container = container;
        this.data = data;
        this.selectedItemsIds = new SparseBooleanArray();
        this.inflater  = LayoutInflater.from(context);
    }

    private class ViewHolder
    {
        private TextView itemDate = null;
        private TextView itemNumber = null;
        private TextView itemMID = null;
        private TextView itemAmount = null;
        private TextView itemCompany = null;
        private ImageView itemMenu = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row builds its holder and attaches the menu listener once. A recycled row already
        // has both, and its holder is read back from the tag set at the end of this method.
        if(convertView == null)
        {
            this.holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.acc_credit_note_adapter, parent, false);
            this.holder.itemDate = convertView.findViewById(R.id.lblDate);
            this.holder.itemNumber = convertView.findViewById(R.id.lblNumber);
            this.holder.itemMID = convertView.findViewById(R.id.lblMID);
            this.holder.itemAmount = convertView.findViewById(R.id.lblAmount);
            this.holder.itemCompany = convertView.findViewById(R.id.lblCompany);
            this.holder.itemMenu = convertView.findViewById(R.id.imgMenu);
            this.holder.itemMenu.setOnClickListener(this.menuClickListener);
        }
        else
        {
            this.holder = (ViewHolder)convertView.getTag();
        }
        EMobileDebitNoteVoucher item = this.data.get(position);
        this.holder.itemDate.setText(item.DateString);
        this.holder.itemNumber.setText(item.Number);
        this.holder.itemMID.setText("MID-" + item.MID);
        // Each row looks up its own company, so the amount is formatted with that company's
        // country code. This lookup runs on every bind.
        EMobileCompanyFull company = new MobileCompanyFull(this.context).getCompany(item.UserID, item.CompanyID);
        this.holder.itemAmount.setText(Utility.roundOff3Decimal(company.CountryCode, item.Amount));
        this.holder.itemCompany.setText(item.CompanyName);
        // The position is rewritten on every bind because a recycled row may now show another
        // item. The menu click reads it back from this tag.
        this.holder.itemMenu.setTag(position);
        convertView.setTag(this.holder);
        return convertView;
    }

    @Override
    public int getCount()
    {
        return this.data.size();
    }

    @Override
    public EMobileDebitNoteVoucher getItem(int position)
    {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public void remove(ArrayList<EMobileDebitNoteVoucher> items)
    {
        this.data.removeAll(items);
        notifyDataSetChanged();
    }

    public void remove(EMobileDebitNoteVoucher item)
    {
        this.data.remove(item);
        notifyDataSetChanged();
    }

    public void remove(int position)
    {
        this.data.remove(position);
        notifyDataSetChanged();
    }

    public void remove(SparseBooleanArray selectedIds)
    {
        int count = selectedIds.size();
        // Highest index first so earlier removals do not shift the later ones.
        for(int i = count - 1; i >= 0; i--)
        {
            // keyAt returns an int, so List.remove(int) removes by index, not by object. Keys come
            // back in ascending order, so counting i down visits the highest position first.
            this.data.remove(selectedIds.keyAt(i));
        }
        notifyDataSetChanged();
    }

    public List<EMobileDebitNoteVoucher> getItemList()
    {
        return this.data;
    }

    public void toggleSelection(int position)
    {
        // get returns false for a position never selected, so the first toggle selects it.
        selectView(position, !this.selectedItemsIds.get(position));
    }

    public void removeSelection()
    {
        // Replacing the map instead of clearing it leaves an array obtained earlier from
        // getSelectedIds unchanged.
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
            // The tag is the Integer set in getView, and the cast unboxes it.
            final int position = (int)(((ImageView)view).getTag());
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu popup = new PopupMenu(contextThemeWrapper, view);
            popup.getMenuInflater().inflate(R.menu.voucher_list_option_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // A choice is forwarded only when the adapter was built with one of these two
                    // activities as its context. With any other context the click does nothing.
                    if(context instanceof ListDebitNoteActivity)
                    {
                        ((ListDebitNoteActivity)context).adapterItemMenuClick(item.getItemId(), position);
                    }
                    else if(context instanceof SearchDebitNoteActivity)
                    {
                        ((SearchDebitNoteActivity)context).adapterItemMenuClick(item.getItemId(), position);
                    }
                    return false;
                }
            });
            popup.show();
        }
    };
}
