/*
 * Feeds a ListViewEx with purchase quotation voucher rows and lets the owning screen act on each
 * row through a popup menu. getView binds one voucher per row, reusing recycled rows through a
 * ViewHolder kept in the row's tag, and looks up the voucher's company on every bind to format the
 * amount. The menu icon carries its row position as a tag, so one shared click listener can
 * forward the chosen menu item and position to the list or search activity behind the context.
 * Selection is a position-keyed SparseBooleanArray, and every mutating method ends with
 * notifyDataSetChanged so the list redraws.
 */
package adapters;

import activities.ListPurchaseQuotationVoucherActivity;
import activities.SearchPurchaseQuotationVoucherActivity;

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
import entities.EMobilePurchaseQuotationVoucher;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class PurchaseQuotationVoucherAdapter extends BaseAdapter {
    Context context;
    ListViewEx container;
    List<EMobilePurchaseQuotationVoucher> data;
    /**
     * Holds only selected positions; deselecting deletes the key instead of storing false, so
     * size() is the selected count.
     */
    SparseBooleanArray selectedItemsIds;
    LayoutInflater inflater;
    
    public PurchaseQuotationVoucherAdapter(Context context, ListViewEx container, List<EMobilePurchaseQuotationVoucher> data) {
        super();
        
        this.context = context;
        this.container = container;
        this.data = data;
        selectedItemsIds = new SparseBooleanArray();
        
        inflater = LayoutInflater.from(this.context);
    }
    
    /**
     * Reassigned on every getView call; it only refers to the row being bound right now.
     */
    ViewHolder holder = null;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        
        // A null convertView means no recycled row exists, so the layout is inflated and its views
        // are looked up once; a recycled row already carries its holder from the setTag at the end
        // of an earlier bind.
        if (v == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.inv_purchase_quotation_voucher_adapter, parent, false);
            holder.itemDate = (TextView) v.findViewById(R.id.lblDate);
            holder.itemNumber = (TextView) v.findViewById(R.id.lblNumber);
            holder.itemMID = (TextView) v.findViewById(R.id.lblMID);
            holder.itemAmount = (TextView) v.findViewById(R.id.lblAmount);
            holder.itemParty = (TextView) v.findViewById(R.id.lblParty);
            holder.itemCompany = (TextView) v.findViewById(R.id.lblCompany);
            holder.itemMenu = (ImageView) v.findViewById(R.id.imgMenu);
            // One listener serves every row and tells rows apart only through the position tag set
            // further down.
            holder.itemMenu.setOnClickListener(menuClickListner);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        
        EMobilePurchaseQuotationVoucher item = data.get(position);
        holder.itemDate.setText(item.DateString);
        holder.itemNumber.setText(item.Number);
        holder.itemMID.setText("MID-" + item.MID);
        // Fetched per bind because each voucher names its own user and company, and that company's
        // CountryCode decides how the amount is rounded and shown.
        MobileCompanyFull companyFull = new MobileCompanyFull(context);
        EMobileCompanyFull company = companyFull.getCompany(item.UserID, item.CompanyID);
        holder.itemAmount.setText(Utility.roundOff3Decimal(company.CountryCode, item.Amount));
        holder.itemParty.setText(item.PartyName);
        holder.itemCompany.setText(item.CompanyName);
        
        // Set on every bind, not just on inflation, because a recycled row may now show a
        // different position.
        holder.itemMenu.setTag(position);
        v.setTag(holder);
        return v;
    }
    
    @Override
    public int getCount() {
        return data.size();
    }
    
    @Override
    public EMobilePurchaseQuotationVoucher getItem(int position) {
        return data.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when rows are removed and do not follow a
        // particular voucher.
        return position;
    }
    
    private View.OnClickListener menuClickListner = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Unboxes the Integer tag set in getView, giving the row's position as of its last
            // bind.
            final int position = (int) ((ImageView) view).getTag();
            Context wrapper = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu popup = new PopupMenu(wrapper, view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.voucher_list_option_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Only these two activities receive the choice; with any other context the
                    // menu selection does nothing.
                    if (context instanceof ListPurchaseQuotationVoucherActivity) {
                        ((ListPurchaseQuotationVoucherActivity)context).adapterItemMenuClick(menuItem.getItemId(), position);
                    } else if (context instanceof SearchPurchaseQuotationVoucherActivity) {
                        ((SearchPurchaseQuotationVoucherActivity)context).adapterItemMenuClick(menuItem.getItemId(), position);
                    }
                    
                    return false;
                }
            });

            popup.show();
        }
    };
    
    private class ViewHolder {
        private TextView itemDate = null;
        private TextView itemNumber = null;
        private TextView itemMID = null;
        private TextView itemAmount = null;
        private TextView itemParty = null;
        private TextView itemCompany = null;
        private ImageView itemMenu = null;
    }
    
    public void remove(ArrayList<EMobilePurchaseQuotationVoucher> removeList) {
        data.removeAll(removeList);
        notifyDataSetChanged();
    }
    
    public void remove(EMobilePurchaseQuotationVoucher object) {
        data.remove(object);
        notifyDataSetChanged();
    }
    
    public void remove(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }
    
    /**
     * Keys come back in ascending order, so for keys 1 and 3 in a five-item list position 3 goes
     * first, then 1, leaving the original items 0, 2 and 4.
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
    
    public List<EMobilePurchaseQuotationVoucher> getItemList(){
        return data;
    }
    
    /**
     * A missing key reads as false, so the first toggle selects the row and the second deletes it
     * again.
     */
    public void toggleSelection(int position) {
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        // A new array is made instead of clearing the old one, so a reference taken earlier from
        // getSelectedIds keeps the old selection.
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
