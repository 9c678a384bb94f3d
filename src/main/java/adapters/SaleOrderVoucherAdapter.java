/*
 * Binds sale order vouchers to rows of a ListViewEx, showing date, number, MID, amount, party and
 * company, with an overflow menu per row. getView recycles rows through a ViewHolder kept in the
 * row tag and stores the row position on the menu icon for the shared click listener. Each row's
 * amount is formatted with the country code of that voucher's own company, looked up while
 * binding. Menu choices are passed to the list or search sale order activity that is the context.
 * The given list is edited in place, and selected positions are tracked separately.
 */
package adapters;

import activities.ListSaleOrderVoucherActivity;
import activities.SearchSaleOrderVoucherActivity;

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
import entities.EMobileSaleOrderVoucher;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class SaleOrderVoucherAdapter extends BaseAdapter {
    ViewHolder holder = null;
    Context context;
    ListViewEx container;
    List<EMobileSaleOrderVoucher> data;
    /**
     * Only selected positions are stored, each as true; deselecting deletes the key, so the
     * array's size is the selection count.
     */
    SparseBooleanArray selectedItemsIds;
    LayoutInflater inflater;

    public SaleOrderVoucherAdapter(Context c, ListViewEx parent, List<EMobileSaleOrderVoucher> data) {
        this.context = c;
        this.container = parent;
        this.data = data;
        selectedItemsIds = new SparseBooleanArray();
        this.inflater = LayoutInflater.from(c);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Views are looked up and the menu listener attached only when a fresh row is inflated; a
        // recycled row brings both along through its tag.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.inv_sale_order_voucher_adapter, parent, false);
            holder.itemDate = (TextView) convertView.findViewById(R.id.lblDate);
            holder.itemNumber = (TextView) convertView.findViewById(R.id.lblNumber);
            holder.itemMID = (TextView) convertView.findViewById(R.id.lblMID);
            holder.itemAmount = (TextView) convertView.findViewById(R.id.lblAmount);
            holder.itemParty = (TextView) convertView.findViewById(R.id.lblParty);
            holder.itemCompany = (TextView) convertView.findViewById(R.id.lblCompany);
            holder.itemMenu = (ImageView) convertView.findViewById(R.id.imgMenu);
            holder.itemMenu.setOnClickListener(menuClickListner);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EMobileSaleOrderVoucher sale = data.get(position);

        holder.itemDate.setText(sale.DateString);
        holder.itemNumber.setText(sale.Number);
        // The MID gets a fixed prefix, so a voucher with MID 12 shows "MID-12".
        holder.itemMID.setText("MID-" + sale.MID);

        // A new MobileCompanyFull is built for each bind, and the company is found by the
        // voucher's UserID and CompanyID, so vouchers from different companies each use their own
        // CountryCode when the amount is formatted.
        MobileCompanyFull companyFull = new MobileCompanyFull(context);
        EMobileCompanyFull company = companyFull.getCompany(sale.UserID, sale.CompanyID);
        holder.itemAmount.setText(Utility.roundOff3Decimal(company.CountryCode, sale.Amount));

        holder.itemParty.setText(sale.PartyName);
        holder.itemCompany.setText(sale.CompanyName);
        // Rewritten on every bind so a recycled icon reports its current row to the click
        // listener.
        holder.itemMenu.setTag(position);
        convertView.setTag(holder);
        return convertView;
    }


    /**
     * This adapter does not override isEnabled, and its menu listener shows the popup without
     * checking any enabled state.
     */
    @Override
    public int getCount() {
        return this.data.size();
    }

    /**
     * The position doubles as the id, so ids follow list order and change when earlier vouchers
     * are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public EMobileSaleOrderVoucher getItem(int position) {
        return this.data.get(position);
    }

    private class ViewHolder {
        private TextView itemDate = null;
        private TextView itemNumber = null;
        private TextView itemMID = null;
        private TextView itemAmount = null;
        private TextView itemParty = null;
        private TextView itemCompany = null;
        private ImageView itemMenu = null;
    }

    /*
    Remove ListView Item
     */
    public void remove(ArrayList<EMobileSaleOrderVoucher> items) {
        // removeAll drops every voucher equal to any element of items, including repeated matches.
        this.data.removeAll(items);
        notifyDataSetChanged();
    }

    public void remove(EMobileSaleOrderVoucher object) {
        this.data.remove(object);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        this.data.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Selected keys ascend, so walking i downward deletes the highest index first; selected
     * positions {0, 2, 5} are removed as 5, then 2, then 0. keyAt yields an int, which picks
     * List.remove by index.
     */
    public void remove(SparseBooleanArray selecteditems) {
        int len = selecteditems.size();
        // Remove from the highest position down so earlier removals don't shift later positions
        for(int i=len-1; i>=0; i--) {
            data.remove(selecteditems.keyAt(i));
        }
        notifyDataSetChanged();
    }
    /**
     * Hands out the live list backing the rows; edits through it need notifyDataSetChanged before
     * they appear.
     */
    public List<EMobileSaleOrderVoucher> getItemList(){
        return this.data;
    }

    /*
    Single Selection
     */
    public void toggleSelection(int position) {
        // A missing key reads as false from SparseBooleanArray.get, so toggling an untouched
        // position selects it.
        selectView(position, !selectedItemsIds.get(position));
    }
    // Remove selection after unchecked
    public void removeSelection() {
        // A fresh array replaces the old one, so a reference taken earlier from getSelectedIds
        // still holds the previous selection.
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
            // The tag set in getView is an Integer and is unboxed by the cast to int.
            final int position = (int) ((ImageView) v).getTag();
            ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu menu = new PopupMenu(ctw, v);
            MenuInflater inflater = menu.getMenuInflater();
            inflater.inflate(R.menu.voucher_list_option_menu, menu.getMenu());
            menu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The list-level option menu's item id and the row position are forwarded to
                    // the list or search sale order activity, whichever the context is; with any
                    // other context nothing happens.
                    if (context instanceof ListSaleOrderVoucherActivity) {
                        ListSaleOrderVoucherActivity activity = (ListSaleOrderVoucherActivity) context;
                        activity.adapterItemMenuClick(item.getItemId(), position);
                    } else if (context instanceof SearchSaleOrderVoucherActivity) {
                        SearchSaleOrderVoucherActivity activity = (SearchSaleOrderVoucherActivity) context;
                        activity.adapterItemMenuClick(item.getItemId(), position);
                    }
                    return false;
                }
            });
            menu.show();
        }
    };
}
