/*
 * Shows a list of purchase order vouchers, one row each with date, number, MID, amount, party and
 * company. The amount's country code comes from the voucher's company, looked up through
 * MobileCompanyFull on every bind. The row's menu icon carries its position as a tag. One listener
 * opens the voucher list popup and passes the chosen id and position to the list or search
 * activity. Position-keyed selection and the remove overloads work on the list passed in, and each
 * change calls notifyDataSetChanged.
 */
package adapters;

import activities.ListPurchaseOrderVoucherActivity;
import activities.SearchPurchaseOrderVoucherActivity;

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

import business.MobileCompanyFull;

import controls.ListViewEx;

import entities.EMobileCompanyFull;
import entities.EMobilePurchaseOrderVoucher;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class PurchaseOrderVoucherAdapter extends BaseAdapter
{
    LayoutInflater inflater;
    List<EMobilePurchaseOrderVoucher> data;

    Context context;
    /**
     * Only selected positions are present, because selectView deletes rather than stores false;
     * size() is the selection count.
     */
    SparseBooleanArray selectedItemsIds;
    ViewHolder holder = null;
    ListViewEx container;

    /**
     * One instance serves every row; the position is taken from the icon's tag when tapped.
     */
    private View.OnClickListener menuClickListner = new View.OnClickListener() 
    {
        @Override
        public void onClick(View view)
        {
            // Unlike the item adapters, this listener makes no enabled check, so the popup opens
            // for any row.
            final int position = (Integer) ((ImageView) view).getTag();
            
            Context wrapper = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu menu = new PopupMenu(wrapper, view);
            MenuInflater menuInflater = menu.getMenuInflater();
            menuInflater.inflate(R.menu.voucher_list_option_menu,menu.getMenu()); 
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
            {
                @Override
                public boolean onMenuItemClick(MenuItem item) 
                {
                    // Only the list and search purchase order activities receive the chosen id;
                    // under another context the click does nothing.
                    if (context instanceof ListPurchaseOrderVoucherActivity)
                        ((ListPurchaseOrderVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);
                    else if (context instanceof SearchPurchaseOrderVoucherActivity)
                        ((SearchPurchaseOrderVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);
                    
                    return false;
                }
            });
            menu.show();
        }
    };

    /**
     * The voucher list is stored by reference, so removals here also change the caller's list.
     */
    public PurchaseOrderVoucherAdapter(Context context, ListViewEx container, List<EMobilePurchaseOrderVoucher> items)
    {
        this.context = context;
        this.container = container;
        this.data = items;
        this.selectedItemsIds = new SparseBooleanArray();
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Only new rows look up their views and attach the listener; recycled rows reuse the
        // holder stored in their tag.
        if (convertView == null)
        {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.inv_purchase_order_voucher_adapter, parent, false);

            holder.itemDate = (TextView) convertView.findViewById(R.id.lblDate);
            holder.itemNumber = (TextView) convertView.findViewById(R.id.lblNumber);
            holder.itemMID = (TextView) convertView.findViewById(R.id.lblMID);
            holder.itemAmount = (TextView) convertView.findViewById(R.id.lblAmount);
            holder.itemParty = (TextView) convertView.findViewById(R.id.lblParty);
            holder.itemCompany = (TextView) convertView.findViewById(R.id.lblCompany);
            holder.itemMenu = (ImageView) convertView.findViewById(R.id.imgMenu);

            holder.itemMenu.setOnClickListener(menuClickListner);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        EMobilePurchaseOrderVoucher item = data.get(position);

        holder.itemDate.setText(item.DateString);
        holder.itemNumber.setText(item.Number);
        // Prefixes the MID, so an MID of 42 shows as MID-42.
        holder.itemMID.setText("MID-" + item.MID);

        // A new MobileCompanyFull is built and queried with the voucher's UserID and CompanyID on
        // each bind. Vouchers from different companies are therefore formatted with their own
        // country codes.
        MobileCompanyFull company = new MobileCompanyFull(context);
        EMobileCompanyFull info = company.getCompany(item.UserID, item.CompanyID);
        
        // Utility.roundOff3Decimal formats the amount using the company's country code rather than
        // a single adapter-wide one.
        holder.itemAmount.setText(Utility.roundOff3Decimal(info.CountryCode, item.Amount));
        holder.itemParty.setText(item.PartyName);
        holder.itemCompany.setText(item.CompanyName);

        // Refreshed on every bind so that the listener sees the row's current position after
        // recycling.
        holder.itemMenu.setTag(position);
        convertView.setTag(holder);
        return convertView;
    }

    public int getCount()
    {
        return data.size();
    }

    public EMobilePurchaseOrderVoucher getItem(int position)
    {
        return data.get(position);
    }

    public long getItemId(int position)
    {
        // Uses the position as the id, which shifts when earlier rows are removed.
        return position;
    }

    /**
     * Removes every voucher equal to one in items, as defined by the entity's equals.
     */
    public void remove(ArrayList<EMobilePurchaseOrderVoucher> items)
    {
        data.removeAll(items);
        notifyDataSetChanged();
    }

    public void remove(EMobilePurchaseOrderVoucher item)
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
        for(int i=count-1;i>=0;i--)
        {
            // keyAt is ascending, so walking i downward removes higher indexes first and keeps
            // lower ones valid. The int key selects removal by index; for example, keys 1 and 4
            // remove index 4 and then index 1.
            data.remove(positions.keyAt(i));
        }

        notifyDataSetChanged();
    }

    /**
     * The live list the rows are built from.
     */
    public List<EMobilePurchaseOrderVoucher> getItemList()
    {
        return data;
    }

    public void toggleSelection(int position)
    {
        // A missing key reads as false, so the first toggle selects the row.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection()
    {
        // Builds a new array, leaving any array fetched earlier from getSelectedIds unchanged.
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
     * Keys are row positions, and the remove methods do not shift them.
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
     * Holds a row's child views for reuse when the row is recycled.
     */
    private class ViewHolder
    {
        private TextView itemDate = null;
        private TextView itemNumber = null;
        private TextView itemMID = null;
        private TextView itemAmount = null;
        private TextView itemParty = null;
        private TextView itemCompany = null;
        private ImageView itemMenu = null;
    }
}
