/*
 * Binds a list of EMobileOrder rows to rows showing item name, order and due dates, reference
 * number, pending quantity with its unit, and pending amount. getView inflates or recycles a row
 * and caches its TextViews in a ViewHolder stored as the row's tag. It then parses and reformats
 * both dates through Utility, with a second parse mode as fallback. Negative pending values appear
 * as absolute values, and the quantity text is left-padded to a fixed width. The remove overloads
 * edit the caller's list in place and call notifyDataSetChanged, and selection is a
 * SparseBooleanArray keyed by position.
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

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class PendingPurchaseOrdersAdapter1 extends BaseAdapter {
    /**
     * Holds the holder of whichever row getView bound last; each call reassigns it.
     */
    ViewHolder holder = null;
    Context context;
    /**
     * The caller's list, kept by reference, so removals here change it too.
     */
    List<EMobileOrder> data;
    SparseBooleanArray selectedItemsIds;
    int countryCode;
    LayoutInflater inflater;

    public PendingPurchaseOrdersAdapter1(Context context, List<EMobileOrder> data, int countryCode) {
        this.context = context;
        this.data = data;
        this.countryCode = countryCode;
        this.selectedItemsIds = new SparseBooleanArray();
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
        // Ids are positions, so they shift after any removal.
        return position;
    }

    public void remove(ArrayList<EMobileOrder> ItemsToRemove){
        data.removeAll(ItemsToRemove);
        notifyDataSetChanged();
    }


    public void remove(EMobileOrder object) {
        data.remove(object);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        // Removes by index, since an int argument picks List.remove(int); an out-of-range position
        // throws IndexOutOfBoundsException.
        data.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Keys ascend, so keys {0, 3} remove index 3 and then index 0.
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
        // When nothing is recycled, the row is inflated without attaching it to the parent.
        // Otherwise the holder comes from the tag set on an earlier bind.
        if (row == null) {
            holder = new ViewHolder();
            row = inflater.inflate(R.layout.inv_pending_purchase_orders_adapter1, parent, false);
            holder.orderItem = (TextView) row.findViewById(R.id.lblItem);
            holder.orderDate = (TextView) row.findViewById(R.id.lblDate);
            holder.orderDueDate = (TextView) row.findViewById(R.id.lblDueDate);
            holder.orderReferenceNumber = (TextView) row.findViewById(R.id.lblReferenceNumber);
            holder.orderPendingQuantity=(TextView) row.findViewById(R.id.lblPendingQuantity);
            holder.orderPendingAmount=(TextView) row.findViewById(R.id.lblPendingAmount);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        EMobileOrder order = data.get(position);

        holder.orderItem.setText(order.ItemName);
        // The date is parsed with the flag set, then with it cleared. If both fail, the stack
        // trace is printed and the field is cleared.
        try{
            holder.orderDate.setText(Utility.convertDateToString(Utility.convertStringToDate(order.DateString,true)));
        }catch(ParseException ex){
            try {
                holder.orderDate.setText(Utility.convertDateToString(Utility.convertStringToDate(order.DateString,false)));
            } catch (ParseException e) {
                e.printStackTrace();
                holder.orderDate.setText("");
            }
        }
        // The due date is parsed on its own, so a failure here leaves the order date already set.
        // Only ParseException is caught; other exceptions leave getView.
        try{
            holder.orderDueDate.setText(Utility.convertDateToString(Utility.convertStringToDate(order.DueDateString,true)));
        }catch(ParseException ex){
            try {
                holder.orderDueDate.setText(Utility.convertDateToString(Utility.convertStringToDate(order.DueDateString,false)));
            } catch (ParseException e) {
                e.printStackTrace();
                holder.orderDueDate.setText("");
            }
        }
        // Right-align quantity and unit by left-padding to a fixed width
        if (order.PendingQuantity<0) {
            // The unit name is joined to the figure before padding, so the width of 40 covers
            // both. A 9-character result gets 40 - 9 = 31 pad characters after the leading space.
            String i=Utility.roundOff3Decimal(countryCode,order.PendingQuantity * -1)+" "+order.UnitName;
            holder.orderPendingQuantity.setText(" "+Utility.stringOfSize(40-i.length(), ' ')+i);
        } else {
            String i=Utility.roundOff3Decimal(countryCode,order.PendingQuantity)+" "+order.UnitName;
            holder.orderPendingQuantity.setText(" "+Utility.stringOfSize(40-i.length(), ' ')+i);
        }
        // The pending amount is not padded and is shown as an absolute value, so -150 is shown as
        // 150 after formatting.
        if (order.PendingAmount<0) {
            holder.orderPendingAmount.setText(Utility.roundOff3Decimal(countryCode,order.PendingAmount * -1));
        } else {
            holder.orderPendingAmount.setText(Utility.roundOff3Decimal(countryCode,order.PendingAmount));
        }
        holder.orderReferenceNumber.setText(order.ReferenceNumber);
        // The tag is set on every bind, so a recycled row carries its holder.
        row.setTag(holder);
        return row;
    }

    public void toggleSelection(int position) {
        // Absent keys read false, so toggling an unselected position selects it.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        // The array is replaced rather than cleared, so an array from an earlier getSelectedIds
        // call keeps its entries.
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
        // Only true is stored, and false deletes the key, so getSelectedCount equals the number of
        // selected positions.
        if (value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    /**
     * Caches the six TextViews found once per inflated row, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private TextView orderItem = null;
        private TextView orderDate = null;
        private TextView orderDueDate = null;
        private TextView orderReferenceNumber = null;
        private TextView orderPendingQuantity = null;
        private TextView orderPendingAmount = null;
    }

}
