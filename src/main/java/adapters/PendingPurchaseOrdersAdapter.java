/*
 * Binds a list of EMobileOrder rows to rows showing account name, price, pending quantity and
 * pending amount; negative pending values are shown as absolute values. getView inflates or reuses
 * a row, caches its four TextViews in a ViewHolder kept as the row's tag, and fills them from the
 * order at that position. The remove overloads edit the caller's list in place and then call
 * notifyDataSetChanged. Selection is a position-keyed SparseBooleanArray, updated through
 * selectView and toggleSelection.
 */
package adapters;

import aloof.peddle.R;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import entities.EMobileOrder;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class PendingPurchaseOrdersAdapter extends BaseAdapter {
    ViewHolder holder = null;
    Context context;
    /**
     * Held by reference, not copied; the remove methods change it and getItemList hands out this
     * same list.
     */
    List<EMobileOrder> data;
    SparseBooleanArray selectedItemsIds;
    int countryCode;
    LayoutInflater inflater;

    public PendingPurchaseOrdersAdapter(Context context, List<EMobileOrder> data, int countryCode) {
        this.context = context;
        this.data = data;
        this.selectedItemsIds = new SparseBooleanArray();
        this.countryCode=countryCode;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EMobileOrder getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so the ids of rows after a removed one drop by one.
        return position;
    }

    public void remove(ArrayList<EMobileOrder> ItemsToRemove){
        // Removes every element equal to any element of the argument, judged by the elements'
        // equals.
        data.removeAll(ItemsToRemove);
        notifyDataSetChanged();
    }


    public void remove(EMobileOrder object) {
        data.remove(object);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        // An int argument selects List.remove(int), so this removes by index.
        data.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Every key is removed whatever its value; keys ascend, so keys {0, 3} remove index 3 first.
     */
    public void remove(SparseBooleanArray positions) {
        // Highest positions first so earlier removals don't shift the remaining ones
        for (int i = positions.size() - 1; i >= 0; i--)
            data.remove(positions.keyAt(i));
        notifyDataSetChanged();
    }

    public List<EMobileOrder> getItemList() {
        return data;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // With nothing recycled, a row is inflated with attachToRoot false. Otherwise the holder
        // comes from the tag set on an earlier bind.
        if (row == null) {
            holder = new ViewHolder();
            row = inflater.inflate(R.layout.inv_pending_purchase_orders_adapter, parent, false);
            holder.orderParty = (TextView) row.findViewById(R.id.lblParty);
            holder.orderPrice = (TextView) row.findViewById(R.id.lblPrice);
            holder.orderPendingQuantity=(TextView) row.findViewById(R.id.lblPendingQuantity);
            holder.orderPendingAmount=(TextView) row.findViewById(R.id.lblPendingAmount);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        EMobileOrder order = data.get(position);
        holder.orderParty.setText(order.AccountName);
        // Fixes the price view at 200 pixels on every bind, for new and recycled rows alike.
        holder.orderPrice.setWidth(200);
        holder.orderPrice.setText(Utility.roundOff3Decimal(countryCode,order.Price));
		// For example, a PendingQuantity of -3 is shown as 3, formatted by roundOff3Decimal for
		// countryCode.
		if (order.PendingQuantity<0) {
            holder.orderPendingQuantity.setText(Utility.roundOff3Decimal(countryCode,order.PendingQuantity * -1));
        } else {
            holder.orderPendingQuantity.setText(Utility.roundOff3Decimal(countryCode,order.PendingQuantity));
        }
		if (order.PendingAmount<0) {
            holder.orderPendingAmount.setText(Utility.roundOff3Decimal(countryCode,order.PendingAmount * -1));
        } else {
            holder.orderPendingAmount.setText(Utility.roundOff3Decimal(countryCode,order.PendingAmount));
        }
		
        // The tag is set on every bind, so a recycled row always carries its holder.
        row.setTag(holder);
        return row;
    }

    public void toggleSelection(int position) {
        // An absent key reads false, so toggling selects an unselected position and deselects a
        // selected one.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        // A fresh array is created, so one returned earlier by getSelectedIds still holds the old
        // keys.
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
        // Only true entries are stored, so getSelectedCount is the number of selected positions.
        if (value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        private TextView orderParty = null;
        private TextView orderPrice = null;
        private TextView orderPendingQuantity = null;
        private TextView orderPendingAmount = null;
    }


}
