/*
 * Binds a voucher's tax lines to list rows on the add or edit sale quotation screen. Each row
 * shows the bill sundry name, rate, narration and formatted amount, with a popup menu per row. All
 * amounts are formatted with one country code fixed at construction. Row views are cached in a
 * ViewHolder kept as the row's tag, and the menu icon's tag carries the row position. The menu
 * will not open while the container reports its items as disabled. Selection positions live in a
 * sparse boolean map, and the remove overloads edit the caller's list and then notify the view.
 */
package adapters;

import activities.AddSaleQuotationVoucherActivity;
import activities.EditSaleQuotationVoucherActivity;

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

public class SaleQuotationVoucherTaxAdapter extends BaseAdapter {

    Context context;
    /**
     * When set, this decides whether rows are enabled, and so whether menus can open (see
     * isEnabled). When null, the BaseAdapter default applies.
     */
    ListViewEx container;
    List<EMobileVoucherTax> data;
    /**
     * Passed to Utility.roundOff3Decimal for every tax amount, so all rows share one country code.
     */
    int countryCode;

    /**
     * Holds positions mapped only to true, because deselecting deletes the key.
     */
    SparseBooleanArray selectedItemsIds;
    LayoutInflater inflater;

    ViewHolder holder = null;

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The Integer tag written during the last bind identifies which tax line the tapped
            // icon belongs to.
            final int position = (int)((ImageView)view).getTag();

            // Returning here means no popup opens and no activity is called while the container
            // has its items disabled.
            if (!isEnabled(position))
                return;

            // The themed wrapper styles only this popup.
            Context wrapper = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu popup = new PopupMenu(wrapper, view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.voucher_item_option_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Sends the menu id and position to the add or edit activity's
                    // adapterTaxMenuClick. Any other host leaves the click unhandled.
                    if (context instanceof AddSaleQuotationVoucherActivity)
                        ((AddSaleQuotationVoucherActivity) context).adapterTaxMenuClick(item.getItemId(), position);
                    else if (context instanceof EditSaleQuotationVoucherActivity)
                        ((EditSaleQuotationVoucherActivity) context).adapterTaxMenuClick(item.getItemId(), position);
                    return false;
                }
            });
            popup.show();
        }
    };

    public SaleQuotationVoucherTaxAdapter(Context context, ListViewEx container, List<EMobileVoucherTax> data, int countryCode) {
        this.context = context;
        this.container = container;
        this.data = data;
        this.countryCode = countryCode;

        selectedItemsIds = new SparseBooleanArray();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Child views are looked up and the listener is attached only when the row is first
        // inflated. Recycled rows get their holder back from the tag.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.inv_voucher_billsundry_adapter, parent, false);

            holder.itemBillSundryName = (TextView) view.findViewById(R.id.lblBillSundry);
            holder.itemTaxPercent = (TextView) view.findViewById(R.id.lblTaxPercent);
            holder.itemTaxNarration = (TextView) view.findViewById(R.id.lblNarration);
            holder.itemTaxAmount = (TextView) view.findViewById(R.id.lblAmount);

            holder.itemMenu = (ImageView) view.findViewById(R.id.imgMenu);

            holder.itemMenu.setOnClickListener(menuClickListener);

        } else {
            holder = (ViewHolder)view.getTag();
        }

        EMobileVoucherTax voucherTax = data.get(position);
        holder.itemBillSundryName.setText(voucherTax.BillSundryName);

        // The rate is shown as plain String.valueOf text, without the country-code formatting used
        // for the amount.
        holder.itemTaxPercent.setText(String.valueOf(voucherTax.Rate));
        holder.itemTaxNarration.setText(voucherTax.Narration);
        holder.itemTaxAmount.setText(Utility.roundOff3Decimal(countryCode, voucherTax.Amount));

        // Rewritten on each bind so that a recycled row's menu reports its current position.
        holder.itemMenu.setTag(position);

        view.setTag(holder);

        return view;
    }

    /**
     * Without a container, this falls back to BaseAdapter's default of true. With one, every row
     * gets the same answer from container.isItemEnabled(), so rows cannot be enabled one by one.
     */
    @Override
    public boolean isEnabled(int position) {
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

    public void remove(ArrayList<EMobileVoucherTax> vouchers) {
        data.removeAll(vouchers);
        notifyDataSetChanged();
    }

    public void remove(EMobileVoucherTax voucher) {
        data.remove(voucher);
        notifyDataSetChanged();
    }

    /**
     * Removes by index, which shifts later lines down; the stored selection positions are not
     * adjusted.
     */
    public void remove(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }

    /**
     * The keys come back in ascending order, so walking backwards removes, for example, index 5
     * before index 2.
     */
    public void remove(SparseBooleanArray array) {
        int len = array.size();
        // highest index first, so earlier removals don't shift the remaining ones
        for (int i = len - 1; i >= 0; i--)
            data.remove(array.keyAt(i));
        notifyDataSetChanged();
    }

    public List<EMobileVoucherTax> getItemList() {
        return data;
    }

    public void toggleSelection(int position) {
        // A missing key reads as false, so the toggle alternates between putting the position and
        // deleting it.
        selectView(position, !selectedItemsIds.get(position));
    }

    /**
     * A new map replaces the old one, so a map fetched earlier through getSelectedIds keeps its
     * stale entries.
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
        // The id equals the position, so ids shift whenever earlier lines are removed.
        return position;
    }

    private class ViewHolder {
        private TextView itemBillSundryName = null;
        private TextView itemTaxPercent = null;
        private TextView itemTaxNarration = null;
        private TextView itemTaxAmount = null;
        private ImageView itemMenu = null;
    }
}
