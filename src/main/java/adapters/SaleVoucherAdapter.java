/*
 * Binds a list of sale vouchers to list rows, each showing the date, number, MID, formatted
 * amount, party and company, along with a popup menu. On first inflation a row's child views are
 * cached in a ViewHolder stored as the row's tag. Each bind writes the row position into the menu
 * icon's tag, and the popup forwards that position to the hosting list or search activity.
 * Multi-selection is a sparse boolean map of positions. The remove overloads modify the list
 * handed to the constructor and then notify the view.
 */
package adapters;

import activities.ListSaleVoucherActivity;
import activities.SearchSaleVoucherActivity;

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
import entities.EMobileSalesVoucher;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class SaleVoucherAdapter extends BaseAdapter {

    /**
     * Both the inflation source and the receiver of menu clicks, which only act when it is one of
     * the two sale voucher activities.
     */
    Context context;
    ListViewEx container;
    /**
     * Held by reference, so removals are visible to whoever supplied the list.
     */
    List<EMobileSalesVoucher> data;

    /**
     * Only selected positions are kept, each mapped to true; deselecting deletes the key.
     */
    SparseBooleanArray selectedItemsIds;
    LayoutInflater inflater;

    /**
     * Points to the holder of whichever row getView is currently binding.
     */
    ViewHolder holder = null;

    /**
     * One shared listener serves every row; the position comes from the tapped icon's tag, not
     * from the listener.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        public void onClick(View view) {

            // This unboxes the Integer position that getView last stored on this icon.
            final int position = (int)((ImageView)view).getTag();

            // The wrapper gives this popup the custom menu style.
            final Context wrapper = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu popup = new PopupMenu(wrapper, view);
            final MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.voucher_list_option_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Passes the menu id and row position to adapterItemMenuClick on the list or
                    // search activity. Any other context drops the click.
                    if (context instanceof ListSaleVoucherActivity)
                        ((ListSaleVoucherActivity) context).adapterItemMenuClick(item.getItemId(), position);
                    else if (context instanceof SearchSaleVoucherActivity)
                        ((SearchSaleVoucherActivity) context).adapterItemMenuClick(item.getItemId(), position);

                    // The click is reported as not consumed; the activity call has already run by
                    // this point.
                    return false;
                }
            });
            popup.show();
        }
    };

    public SaleVoucherAdapter(Context context, ListViewEx container, List<EMobileSalesVoucher> data) {
        this.context = context;
        this.container = container;
        this.data = data;

        selectedItemsIds = new SparseBooleanArray();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Without a recycled view, the layout is inflated and the child views are found and cached
        // once. Otherwise the cached holder is read back from the tag.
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

            // The listener is attached once at inflation and carries over when the row is
            // recycled.
            holder.itemMenu.setOnClickListener(menuClickListener);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        EMobileSalesVoucher voucher = data.get(position);

        holder.itemDate.setText(voucher.DateString);
        holder.itemNumber.setText(voucher.Number);

        // For example, MID 7 is shown as "MID-7".
        holder.itemMID.setText("MID-" + String.valueOf(voucher.MID));

        // The country code for the amount comes from a company lookup keyed on the voucher's user
        // and company ids, and this lookup runs on every bind.
        MobileCompanyFull mobileCompanyFull = new MobileCompanyFull(context);
        EMobileCompanyFull descCompany = mobileCompanyFull.getCompany(voucher.UserID, voucher.CompanyID);
        holder.itemAmount.setText(Utility.roundOff3Decimal(descCompany.CountryCode, voucher.Amount));

        holder.itemParty.setText(voucher.PartyName);
        holder.itemCompany.setText(voucher.CompanyName);

        // Written on each bind so that a recycled row's menu refers to the voucher currently
        // displayed.
        holder.itemMenu.setTag(position);

        view.setTag(holder);

        return view;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EMobileSalesVoucher getItem(int position) {
        return data.get(position);
    }

    /**
     * Uses removeAll, so every element equal to any entry in the given list is dropped before the
     * view is notified.
     */
    public void remove(ArrayList<EMobileSalesVoucher> vouchers) {
        data.removeAll(vouchers);
        notifyDataSetChanged();
    }

    public void remove(EMobileSalesVoucher voucher) {
        data.remove(voucher);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        // Items after the index shift down by one; stored selection positions are left unchanged.
        data.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Because SparseBooleanArray orders its keys ascending, the backwards walk removes, for
     * example, index 6 before index 2.
     */
    public void remove(SparseBooleanArray array) {
        int len = array.size();
        // highest index first, so earlier removals don't shift the remaining ones
        for (int i = len - 1; i >= 0; i--)
            data.remove(array.keyAt(i));
        notifyDataSetChanged();
    }

    public List<EMobileSalesVoucher> getItemList() {
        return data;
    }

    /**
     * An absent key reads as false, so repeated calls alternate between selecting the position and
     * deleting its key.
     */
    public void toggleSelection(int position) {
        selectView(position, !selectedItemsIds.get(position));
    }

    /**
     * The map is replaced rather than cleared, so a map obtained earlier from getSelectedIds still
     * holds the old selection.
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
