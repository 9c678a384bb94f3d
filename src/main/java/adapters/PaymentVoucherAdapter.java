/*
 * Shows payment vouchers as list rows (date, number, MID, amount, party, company) and keeps a
 * position-keyed multi-select set for bulk actions. Each getView reuses or inflates a row through
 * a ViewHolder kept in the row's tag. While binding, it looks up the voucher's company to get the
 * country code used to format the amount. The menu icon's position tag drives a popup whose choice
 * goes to the list or search payment voucher activity, and the remove overloads change the
 * caller's list, which the adapter holds by reference.
 */
package adapters;

import activities.ListPaymentVoucherActivity;
import activities.SearchPaymentVoucherActivity;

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
import entities.EMobilePaymentVoucher;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class PaymentVoucherAdapter extends BaseAdapter {

    Context context;
    ListViewEx container;
    List<EMobilePaymentVoucher> data;
    SparseBooleanArray selectedItemsIds;
    /**
     * Shared and reassigned on each getView call; a row's own holder lives in its tag.
     */
    ViewHolder holder = null;
    LayoutInflater inflater;

    private class ViewHolder {

        private TextView itemDate = null;
        private TextView itemNumber = null;
        private TextView itemMID = null;
        private TextView itemAmount = null;
        private TextView itemParty = null;
        private TextView itemCompany = null;
        private ImageView itemMenu = null;
    }

    public PaymentVoucherAdapter (Context context, ListViewEx container, List<EMobilePaymentVoucher> data) {

        this.context = context;
        this.container = container;
        this.data = data;
        // Keys are positions, so removing items shifts which voucher a stored key refers to.
        selectedItemsIds = new SparseBooleanArray();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {

        return data.size();
    }

    @Override
    public EMobilePaymentVoucher getItem(int position) {

        return data.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Positional ids are not stable after removals.
        return position;
    }

    public void remove(ArrayList<EMobilePaymentVoucher> selectedItems) {

        // Removes every list element equal to any element of selectedItems.
        data.removeAll(selectedItems);
        notifyDataSetChanged();
    }

    public void remove(EMobilePaymentVoucher object) {

        // Only the first equal element is removed.
        data.remove(object);
        notifyDataSetChanged();
    }

    public void remove(int position) {

        // Index overload; throws IndexOutOfBoundsException for a bad position.
        data.remove(position);
        notifyDataSetChanged();
    }

    /**
     * keyAt returns keys in ascending order, so the backward loop removes from the highest index;
     * stored true or false values are not checked.
     */
    public void remove(SparseBooleanArray selectedItems) {

        // remove from the highest position down so earlier removals do not shift later ones
        for(int i = selectedItems.size() - 1; i >= 0; i--)
            data.remove(selectedItems.keyAt(i));

        notifyDataSetChanged();
    }

    public List<EMobilePaymentVoucher> getItemList() {

        return data;
    }

    public void toggleSelection(int position) {

        // Absent keys read as false, so the toggle selects a position that is not yet stored.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {

        // Assigns a new array instead of clearing, so arrays already returned by getSelectedIds
        // still hold the old keys.
        selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {

        // The live array is returned, not a copy.
        return selectedItemsIds;
    }

    public int getSelectedCount() {

        return selectedItemsIds.size();
    }

    public void selectView(int position, boolean value) {

        // Only true entries are kept, so size() is the selected count.
        if(value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);

        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.acc_payment_voucher_adapter, parent, false);

            holder.itemDate = (TextView) convertView.findViewById(R.id.lblDate);
            holder.itemNumber = (TextView) convertView.findViewById(R.id.lblNumber);
            holder.itemMID = (TextView) convertView.findViewById(R.id.lblMID);
            holder.itemAmount = (TextView) convertView.findViewById(R.id.lblAmount);
            holder.itemParty = (TextView) convertView.findViewById(R.id.lblParty);
            holder.itemCompany = (TextView) convertView.findViewById(R.id.lblCompany);
            holder.itemMenu = (ImageView) convertView.findViewById(R.id.imgMenu);
            // Attached once at inflation; one listener serves all rows and reads the position from
            // the icon tag.
            holder.itemMenu.setOnClickListener(menuClickListner);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        EMobilePaymentVoucher item = data.get(position);

        holder.itemDate.setText(item.DateString);
        holder.itemNumber.setText(item.Number);
        // A voucher with MID 7 shows as "MID-7".
        holder.itemMID.setText("MID-" + item.MID);
        // A new MobileCompanyFull is built on every bind, and the company is looked up by the
        // voucher's UserID and CompanyID, so vouchers from different companies can format their
        // amounts with different country codes.
        EMobileCompanyFull company = new MobileCompanyFull(context).getCompany(item.UserID, item.CompanyID);
        // Uses the looked-up company's CountryCode, unlike the other adapters, which take a fixed
        // code in their constructor.
        holder.itemAmount.setText(Utility.roundOff3Decimal(company.CountryCode, item.Amount));
        holder.itemParty.setText(item.PartyName);
        holder.itemCompany.setText(item.CompanyName);
        // Reset every bind so a recycled row's menu reports its current position.
        holder.itemMenu.setTag(position);
        convertView.setTag(holder);
        return convertView;
    }

    private View.OnClickListener menuClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Reads back the Integer position set in getView.
            final int position = (Integer) ((ImageView) v).getTag();

            // The theme wrapper gives the popup the custom menu style.
            ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu popup = new PopupMenu(wrapper, v);
            popup.getMenuInflater().inflate(R.menu.voucher_list_option_menu, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Only list and search payment voucher activities receive the choice; any
                    // other context ignores it.
                    if (context instanceof ListPaymentVoucherActivity)
                        ((ListPaymentVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);
                    else if (context instanceof SearchPaymentVoucherActivity)
                        ((SearchPaymentVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);

                    // False marks the click as not consumed here.
                    return false;
                }
            });

            popup.show();
        }
    };
}
