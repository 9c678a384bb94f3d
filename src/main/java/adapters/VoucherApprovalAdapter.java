/*
 * Lists vouchers for approval. Each row shows the date, type, series, number, narration, an amount
 * formatted with the country code given at construction, creator, creation time and rejection
 * details. getView fills rows through a ViewHolder kept in the row's tag and stores the row index
 * on the menu icon. The shared click listener turns that index and the chosen menu item id into a
 * call on VoucherApprovalDataActivity. The remove overloads edit the backing list in place, and
 * selected indices live in a sparse array; every change calls notifyDataSetChanged so the list
 * redraws.
 */
package adapters;

import activities.VoucherApprovalDataActivity;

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

import controls.ListViewEx;

import entities.EMobileVoucherEx;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class VoucherApprovalAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<EMobileVoucherEx> data;
    /**
     * Keys are selected positions only, because selectView deletes a key rather than storing
     * false.
     */
    SparseBooleanArray selectedItemsIds;
    ListViewEx container;
    /**
     * Passed with each amount to Utility.roundOff3Decimal when a row is bound.
     */
    int countryCode;
    /**
     * Scratch reference reassigned by every getView call; it holds only the row being bound.
     */
    ViewHolder holder = null;
    private class ViewHolder {
        private TextView vchDate = null;
        private TextView vchType = null;
        private TextView seriesName = null;
        private TextView vchNo = null;
        private TextView amount = null;
        private TextView shortNarration = null;
        private TextView vchAddedBy = null;
        private TextView vchAddedTime = null;
        private TextView rejectedBy = null;
        private TextView rejectionTime = null;
        private TextView rejectionReason = null;
        private ImageView itemMenu = null;
    }
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The boxed row index that getView writes on every bind, unboxed here so a recycled
            // row reports its current position.
            final int position = (int) ((ImageView)v).getTag();
            // Wrapping the context applies the custom popup style to this menu.
            ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            final PopupMenu popup = new PopupMenu(ctw, v);
            // The ids of this menu's items are what adapterItemMenuClick receives.
            popup.getMenuInflater().inflate(R.menu.master_approval_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (context instanceof VoucherApprovalDataActivity) {
                        //position is the index of the row from which the popup menu is clicked
                        ((VoucherApprovalDataActivity) context).adapterItemMenuClick(item.getItemId(), position);
                    }
                    // Returning false reports the click as not consumed. The activity is notified
                    // only when the context is a VoucherApprovalDataActivity.
                    return false;
                }
            });
            popup.show();
        }
    };
    public VoucherApprovalAdapter(Context context, ListViewEx container, List<EMobileVoucherEx> data, int countryCode){
        this.context = context;
        this.container = container;
        this.data = data;
        this.countryCode = countryCode;
        this.selectedItemsIds = new SparseBooleanArray();
        this.inflater = LayoutInflater.from(context);
    }
    public View getView(int pos, View view, ViewGroup parent) {
        // Inflation, child lookups and the listener hookup happen only for a new row. A recycled
        // row gets its children from the holder stored in its tag.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.gen_voucher_approval_adapter_screen, parent,false);
            holder.vchDate = (TextView) view.findViewById(R.id.lblDate);
            holder.vchType = (TextView) view.findViewById(R.id.lblType);
            holder.seriesName = (TextView) view.findViewById(R.id.lblSeriesName);
            holder.vchNo = (TextView) view.findViewById(R.id.lblVchNo);
            holder.shortNarration = (TextView) view.findViewById(R.id.lblShortNarration);
            holder.amount = (TextView) view.findViewById(R.id.lblAmount);
            holder.vchAddedBy = (TextView) view.findViewById(R.id.lblAddedBy);
            holder.vchAddedTime = (TextView) view.findViewById(R.id.lblAddedTime);
            holder.rejectedBy = (TextView) view.findViewById(R.id.lblRejectedBy);
            holder.rejectionTime = (TextView) view.findViewById(R.id.lblRejectionTime);
            holder.rejectionReason =(TextView) view.findViewById(R.id.lblRejectionReason);
            holder.itemMenu = (ImageView) view.findViewById(R.id.imgMenu);
            holder.itemMenu.setOnClickListener(menuClickListener);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final EMobileVoucherEx item = data.get(pos);
        holder.vchDate.setText(item.DateString);
        holder.vchAddedTime.setText(item.CreationTimeString);

        try {
            // A rejection time is shown only when it parses to a date later than
            // Utility.getDefaultDate(). A time equal to or before that date, or one that fails to
            // parse, is shown as a single space. Every branch sets the text, so a recycled row
            // never keeps the previous voucher's time.
            if (Utility.convertStringToDate(item.RejectionTimeString).after(Utility.getDefaultDate())) {
                holder.rejectionTime.setText(item.RejectionTimeString);
            } else {
                holder.rejectionTime.setText(" ");
            }
        } catch (ParseException e) {
            holder.rejectionTime.setText(" ");
        }
        holder.vchType.setText(item.TypeName);
        holder.seriesName.setText(item.Series);
        holder.vchNo.setText(item.Number);
        holder.shortNarration.setText(item.Narration);
        // The amount text comes from Utility.roundOff3Decimal using the country code supplied to
        // the constructor.
        holder.amount.setText(Utility.roundOff3Decimal(countryCode, item.Amount));
        holder.vchAddedBy.setText(item.CreatedBy);
        holder.rejectedBy.setText(item.RejectedBy);
        holder.rejectionReason.setText(item.RejectionReason);
        holder.itemMenu.setTag(pos);
        // Storing the holder is what lets the else branch above recover the child views on
        // recycling.
        view.setTag(holder);
        return view;
    }
    @Override
    public int getCount() {
        return data.size();
    }
    @Override
    public EMobileVoucherEx getItem(int position) {
        return data.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id shifts when an earlier item is removed.
        return position;
    }
    public void remove(ArrayList<EMobileVoucherEx> items) {
        data.removeAll(items);
        notifyDataSetChanged();
    }
    public void remove(EMobileVoucherEx item) {
        // Resolves to List.remove(Object) and removes the first element equal to item; remove(int)
        // below removes by index.
        data.remove(item);
        notifyDataSetChanged();
    }
    public void remove(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }
    /**
     * Keys come back in ascending order, so the backward walk deletes the highest index first. For
     * positions {1, 4}, index 4 goes before 1, and index 1 still names the same voucher.
     */
    public void remove(SparseBooleanArray positions){
        int count = positions.size();
        // Highest position first so earlier removals don't shift later indices
        for(int i = count - 1; i >= 0; i--){
            data.remove(positions.keyAt(i));
        }
        notifyDataSetChanged();
    }
    public List<EMobileVoucherEx> getItemList() {
        return data;
    }
    public void toggleSelection(int position) {
        // An absent key reads as false, so toggling an unselected row selects it and toggling a
        // selected row clears it.
        selectView(position, !selectedItemsIds.get(position));
    }
    public void removeSelection() {
        // A fresh array replaces the old one, so a reference obtained earlier from getSelectedIds
        // keeps the previous entries.
        selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }
    public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }
    public int getSelectedCount() {
        return selectedItemsIds.size();
    }
    /**
     * Deselecting removes the key instead of storing false. This keeps getSelectedCount equal to
     * the number of selected rows and keeps remove(SparseBooleanArray) limited to selected
     * indices.
     */
    public void selectView(int position, boolean value) {
        if (value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);
        notifyDataSetChanged();
    }
}
