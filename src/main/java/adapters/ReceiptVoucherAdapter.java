/*
 * Binds receipt vouchers to list rows, showing the date, number, a MID label, the amount, the
 * party and the company name. For each bind getView looks up the voucher's company through
 * MobileCompanyFull to get the country code used to format the amount, so formatting can differ
 * from row to row. Rows are created or recycled with a ViewHolder kept in the row tag, and the
 * menu icon's tag holds the row position. A tap on the icon opens the voucher list menu, and the
 * chosen item id and the position go to the list or search receipt voucher activity that is the
 * context. The remove and selection methods work on the shared list and on a SparseBooleanArray of
 * selected positions.
 */
package adapters;

import activities.ListReceiptVoucherActivity;
import activities.SearchReceiptVoucherActivity;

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
import entities.EMobileReceiptVoucher;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class ReceiptVoucherAdapter extends BaseAdapter {

    Context context;
    ListViewEx container;
    /**
     * Held by reference; removals here also change the caller's list.
     */
    List<EMobileReceiptVoucher> data;
    /**
     * Stores only selected positions, each mapped to true.
     */
    SparseBooleanArray selectedItemsIds;
    LayoutInflater inflater;
    /**
     * Overwritten by each getView call; each row's own holder is kept in its tag.
     */
    ViewHolder holder = null;

    public ReceiptVoucherAdapter(Context context, ListViewEx container, List<EMobileReceiptVoucher> data)
    {
        this.context = context;
        this.container = container;
        this.data = data;
        selectedItemsIds = new SparseBooleanArray();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps a row's child views so that a recycled row avoids repeated lookups.
     */
    private class ViewHolder {
        private TextView itemDate = null;
        private TextView itemNumber = null;
        private TextView itemMID = null;
        private TextView itemAmount = null;
        private TextView itemParty = null;
        private TextView itemCompany = null;
        private ImageView itemMenu = null;
    }

    /**
     * One listener serves every row and reads the tapped row's position from the icon's Integer
     * tag.
     */
    private View.OnClickListener menuClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // No enabled check comes before the menu here, so it opens on every tap.
            final int position = (Integer)((ImageView)view).getTag();
            // The themed wrapper gives this popup the custom menu style.
            Context contextTheme = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu popup = new PopupMenu(contextTheme, view);
            // Uses the voucher list menu, not the menu used for a voucher's line items.
            popup.getMenuInflater().inflate(R.menu.voucher_list_option_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Only the list and search receipt voucher activities get the callback; with
                    // any other context the choice does nothing.
                    if (context instanceof ListReceiptVoucherActivity)
                        ((ListReceiptVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);
                    else if (context instanceof SearchReceiptVoucherActivity)
                        ((SearchReceiptVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);
                    return false;
                }
            });
            popup.show();
        }
    };

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EMobileReceiptVoucher getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so they shift after removals.
        return position;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        // With nothing to recycle, a row is inflated and its seven views are looked up once.
        if (itemView == null) {
            holder = new ViewHolder();
            itemView = inflater.inflate(R.layout.acc_receipt_voucher_adapter, parent, false);
            holder.itemDate = itemView.findViewById(R.id.lblDate);
            holder.itemNumber = itemView.findViewById(R.id.lblNumber);
            holder.itemMID = itemView.findViewById(R.id.lblMID);
            holder.itemAmount = itemView.findViewById(R.id.lblAmount);
            holder.itemParty = itemView.findViewById(R.id.lblParty);
            holder.itemCompany = itemView.findViewById(R.id.lblCompany);
            holder.itemMenu = itemView.findViewById(R.id.imgMenu);
            // Set once when the row is created; a recycled row keeps it.
            holder.itemMenu.setOnClickListener(menuClickListner);
        }
        else {
            // A recycled row's holder was stored as its tag by an earlier call.
            holder = (ViewHolder) itemView.getTag();
        }

        EMobileReceiptVoucher itemVoucher = data.get(position);
        // A company is looked up on every bind, keyed by the voucher's UserID and CompanyID, to
        // supply the country code for the amount.
        EMobileCompanyFull company = new MobileCompanyFull(context).
                getCompany(itemVoucher.UserID, itemVoucher.CompanyID);

        holder.itemDate.setText(itemVoucher.DateString);
        holder.itemNumber.setText(itemVoucher.Number);
        // Prefixes the MID with the literal text MID-, so a MID of 42 shows as MID-42.
        holder.itemMID.setText("MID-" + itemVoucher.MID);
        // The amount is formatted with the company's CountryCode, so vouchers of different
        // companies may be formatted differently.
        holder.itemAmount.setText(Utility.roundOff3Decimal(company.CountryCode, itemVoucher.Amount));
        holder.itemParty.setText(itemVoucher.PartyName);
        holder.itemCompany.setText(itemVoucher.CompanyName);
        // Refreshed on each bind, so the shared listener reads the position this row currently
        // shows.
        holder.itemMenu.setTag(position);

        // Lets the recycle branch retrieve this holder later.
        itemView.setTag(holder);
        return itemView;
    }

    public void remove(ArrayList<EMobileReceiptVoucher> selectedData){

        // removeAll drops every entry equal to any element of selectedData.
        data.removeAll(selectedData);
        notifyDataSetChanged();
    }

    public void remove(EMobileReceiptVoucher itemVoucher){

        // Removes the first entry equal to itemVoucher.
        data.remove(itemVoucher);
        notifyDataSetChanged();
    }

    public void remove(int position){

        // An int argument resolves to List.remove(int), removing by index.
        data.remove(position);
        notifyDataSetChanged();
    }

    public void remove(SparseBooleanArray selected) {
        // Highest index first, so earlier removals don't shift the remaining positions
        for (int i = selected.size() - 1; i >= 0; i--){
            // keyAt returns keys in ascending order, so the loop starts at the highest position;
            // each key is removed whatever its value.
            data.remove(selected.keyAt(i));
        }
        notifyDataSetChanged();
    }

    public List<EMobileReceiptVoucher> getItemList() {
        // Returns the list itself; changes made through it reach the view only after
        // notifyDataSetChanged.
        return data;
    }

    public void toggleSelection(final int position) {
        // An absent key reads as false, so a position not yet selected becomes selected.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        // A fresh array is created, so any array taken earlier from getSelectedIds keeps the old
        // selection.
        selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }

    public int getSelectedCount() {
        // Matches the number of selected rows, as deselection deletes the key.
        return selectedItemsIds.size();
    }

    public void selectView(int position, boolean value) {
        // Putting true and deleting on false keeps the array free of false entries.
        if (value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);
        notifyDataSetChanged();
    }
}
