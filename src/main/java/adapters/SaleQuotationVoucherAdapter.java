/*
 * Binds a list of sale quotation vouchers to list rows, one row per voucher, and gives each row a
 * popup menu. A row shows the date, number, MID, formatted amount, party and company. Each row's
 * child views are looked up once and cached in a ViewHolder stored as the row's tag. The menu
 * icon's tag carries the row position, which the popup passes back to the hosting list or search
 * activity. Selected positions are kept in a sparse boolean map, and the remove overloads edit the
 * caller's list and then notify the view to redraw.
 */
package adapters;

import activities.ListSaleQuotationVoucherActivity;
import activities.SearchSaleQuotationVoucherActivity;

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
import entities.EMobileSaleQuotationVoucher;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class SaleQuotationVoucherAdapter extends BaseAdapter {

    /**
     * Hosting context, and also the target for menu clicks. Clicks only take effect when it is one
     * of the two quotation voucher activities.
     */
    Context context;
    ListViewEx container;
    /**
     * Held by reference, so every remove call also changes the list the caller passed in.
     */
    List<EMobileSaleQuotationVoucher> data;

    /**
     * Only true values are ever stored, because deselecting deletes the key. Its size therefore
     * equals the number of selected rows.
     */
    SparseBooleanArray selectedItemsIds;
    LayoutInflater inflater;

    /**
     * Reassigned on every getView call, so it only refers to the holder of the row currently being
     * bound.
     */
    ViewHolder holder = null;

    /**
     * One listener is shared by every row's menu icon. The row is identified by the position
     * stored in the icon's tag during the last bind.
     */
    private View.OnClickListener menuClickListner = new View.OnClickListener() {
        public void onClick(View view) {

            // The tag is the Integer set in getView, and unboxing it gives the position the row
            // showed when it was last bound.
            final int position = (int)((ImageView)view).getTag();

            // Wrapping the context applies the custom popup style to this menu without changing
            // the activity's theme.
            final Context wrapper = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu popup = new PopupMenu(wrapper, view);
            final MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.voucher_list_option_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Forwards the chosen menu id and the row position to whichever activity hosts
                    // the list. Any other host ignores the click.
                    if (context instanceof ListSaleQuotationVoucherActivity)
                        ((ListSaleQuotationVoucherActivity) context).adapterItemMenuClick(item.getItemId(), position);
                    else if (context instanceof SearchSaleQuotationVoucherActivity)
                        ((SearchSaleQuotationVoucherActivity) context).adapterItemMenuClick(item.getItemId(), position);

                    return false;
                }
            });
            popup.show();
        }
    };

    public SaleQuotationVoucherAdapter(Context context, ListViewEx container, List<EMobileSaleQuotationVoucher> data) {
        this.context = context;
        this.container = container;
        this.data = data;

        selectedItemsIds = new SparseBooleanArray();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A null view means there is no recycled row, so the layout is inflated and its children
        // are found once. A recycled row instead reuses the holder from its tag.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.inv_sale_order_voucher_adapter, parent, false);

            holder.itemDate = (TextView) view.findViewById(R.id.lblDate);
            holder.itemNumber = (TextView) view.findViewById(R.id.lblNumber);
            holder.itemMID = (TextView) view.findViewById(R.id.lblMID);
            holder.itemAmount = (TextView) view.findViewById(R.id.lblAmount);
            holder.itemParty = (TextView) view.findViewById(R.id.lblParty);
            holder.itemCompany = (TextView) view.findViewById(R.id.lblCompany);
            holder.itemMenu = (ImageView) view.findViewById(R.id.imgMenu);

            // The listener is attached only when the row is inflated and survives recycling. Only
            // the icon's tag needs refreshing on each bind.
            holder.itemMenu.setOnClickListener(menuClickListner);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        EMobileSaleQuotationVoucher voucher = data.get(position);

        holder.itemDate.setText(voucher.DateString);
        holder.itemNumber.setText(voucher.Number);

        // For example, MID 42 is shown as "MID-42".
        holder.itemMID.setText("MID-" + String.valueOf(voucher.MID));

        // The country code is looked up for each voucher from its user and company ids, so rows
        // belonging to different companies can format their amounts differently.
        MobileCompanyFull mobileCompanyFull = new MobileCompanyFull(context);
        EMobileCompanyFull descCompany = mobileCompanyFull.getCompany(voucher.UserID, voucher.CompanyID);
        holder.itemAmount.setText(Utility.roundOff3Decimal(descCompany.CountryCode, voucher.Amount));

        holder.itemParty.setText(voucher.PartyName);
        holder.itemCompany.setText(voucher.CompanyName);

        // Refreshed on every bind so that a recycled row's menu reports the row it now shows, not
        // the row it was first created for.
        holder.itemMenu.setTag(position);

        view.setTag(holder);

        return view;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EMobileSaleQuotationVoucher getItem(int position) {
        return data.get(position);
    }

    public void remove(ArrayList<EMobileSaleQuotationVoucher> vouchers) {
        data.removeAll(vouchers);
        notifyDataSetChanged();
    }

    public void remove(EMobileSaleQuotationVoucher voucher) {
        data.remove(voucher);
        notifyDataSetChanged();
    }

    /**
     * Later items shift down by one index, while the selected positions stay as they were.
     */
    public void remove(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }

    /**
     * SparseBooleanArray keeps its keys in ascending order, which the reverse walk depends on. For
     * example, keys 1 and 4 remove index 4 and then index 1.
     */
    public void remove(SparseBooleanArray array) {
        int len = array.size();
        // highest index first, so earlier removals don't shift the remaining ones
        for (int i = len - 1; i >= 0; i--)
            data.remove(array.keyAt(i));
        notifyDataSetChanged();
    }

    public List<EMobileSaleQuotationVoucher> getItemList() {
        return data;
    }

    /**
     * An absent position reads as false, so the first toggle selects the row and a second toggle
     * deletes the key.
     */
    public void toggleSelection(int position) {
        selectView(position, !selectedItemsIds.get(position));
    }

    /**
     * The old map is replaced with a new one rather than cleared, so a map obtained earlier from
     * getSelectedIds keeps its old contents.
     */
    public void removeSelection() {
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

    /**
     * The id is the position itself, so an item's id changes once any item before it is removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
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
}
