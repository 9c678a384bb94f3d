/*
 * Shows per-item stock movement rows from a list of EMobileStock1: group, item name, unit and
 * code, followed by opening, incoming, outgoing and closing quantities. Each quantity is passed
 * through Utility.roundOff3Decimal with the adapter's country code. getView reuses rows through a
 * ViewHolder kept in the row tag and colors the opening and closing figures by sign. The list is
 * held by reference, so the remove overloads edit the caller's list and then call
 * notifyDataSetChanged to redraw. Selection is tracked by position in a SparseBooleanArray that
 * holds only selected keys.
 */
package adapters;

import aloof.peddle.R;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import entities.EMobileStock1;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class StockAnalysisAdapter extends BaseAdapter {
    Context context;
    List<EMobileStock1> data;
    SparseBooleanArray selectedItemsIds;
    LayoutInflater inflater;
    /**
     * Shared across getView calls and reassigned on each bind. It refers only to the holder of the
     * row being bound at that moment.
     */
    ViewHolder holder = null;
    int countryCode;

    public StockAnalysisAdapter(Context context, List<EMobileStock1> data, int countryCode) {
        this.context = context;
        this.data = data;
        this.countryCode = countryCode;
        this.selectedItemsIds = new SparseBooleanArray();
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated and its views are found once. A recycled row recovers its holder
        // from the tag written at the end of the previous bind.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.inv_stock_analysis_adapter, parent, false);
            holder.groupName = convertView.findViewById(R.id.lblGroupName);
            holder.itemName = convertView.findViewById(R.id.lblItemName);
            holder.itemUnit = convertView.findViewById(R.id.lblItemUnit);
            holder.itemOpeningQuantity = convertView.findViewById(R.id.lblItemOpeningQuantity);
            holder.itemIncomingQuantity = convertView.findViewById(R.id.lblItemInQuantity);
            holder.itemOutgoingQuantity = convertView.findViewById(R.id.lblItemOutQuantity);
            holder.itemClosingQuantity = convertView.findViewById(R.id.lblItemClosingQuantity);
            holder.itemCode = convertView.findViewById(R.id.lblCode);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        EMobileStock1 item = data.get(position);

        holder.groupName.setText(item.GroupName);
        holder.itemName.setText(item.ItemName);
        holder.itemUnit.setText(item.UnitName);
        holder.itemCode.setText(String.valueOf(item.ItemCode));
        // Picks one of three colors: one fixed color below zero, a different one at exactly zero,
        // and blue above zero. Every branch sets a color, so a recycled row never keeps the
        // previous row's color.
        if(item.OpeningStock < 0)
        {
            holder.itemOpeningQuantity.setText(Utility.roundOff3Decimal(countryCode, item.OpeningStock));
            holder.itemOpeningQuantity.setTextColor(Color.parseColor("#754C29"));
        }
        else if(item.OpeningStock == 0)
        {
            holder.itemOpeningQuantity.setText(Utility.roundOff3Decimal(countryCode, item.OpeningStock));
            holder.itemOpeningQuantity.setTextColor(Color.parseColor("#ED1C24"));
        }
        else
        {
            holder.itemOpeningQuantity.setText(Utility.roundOff3Decimal(countryCode, item.OpeningStock));
            holder.itemOpeningQuantity.setTextColor(Color.BLUE);
        }

        // Incoming stock is shown as stored, with no sign handling and no color change.
        holder.itemIncomingQuantity.setText(Utility.roundOff3Decimal(countryCode, item.IncomingStock));
        // Outgoing stock is always shown without its sign. For example, -12.5 and 12.5 both reach
        // roundOff3Decimal as 12.5. Its text color is never set here.
        if(item.OutgoingStock < 0)
        {
            holder.itemOutgoingQuantity.setText(Utility.roundOff3Decimal(countryCode, item.OutgoingStock * -1));
        }
        else
        {
            holder.itemOutgoingQuantity.setText(Utility.roundOff3Decimal(countryCode, item.OutgoingStock));
        }

        // Uses the same three-way coloring as the opening figure, so a negative, zero and positive
        // closing balance are each told apart at a glance.
        if(item.ClosingStock < 0)
        {
            holder.itemClosingQuantity.setText(Utility.roundOff3Decimal(countryCode, item.ClosingStock));
            holder.itemClosingQuantity.setTextColor(Color.parseColor("#754C29"));
        }
        else if(item.ClosingStock == 0)
        {
            holder.itemClosingQuantity.setText(Utility.roundOff3Decimal(countryCode, item.ClosingStock));
            holder.itemClosingQuantity.setTextColor(Color.parseColor("#ED1C24"));
        }
        else
        {
            holder.itemClosingQuantity.setText(Utility.roundOff3Decimal(countryCode, item.ClosingStock));
            holder.itemClosingQuantity.setTextColor(Color.BLUE);
        }

        convertView.setTag(holder);

        return convertView;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EMobileStock1 getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so the same item's id changes once an earlier row is removed.
        return position;
    }

    public void remove(ArrayList<EMobileStock1> list) {
        data.removeAll(list);
        notifyDataSetChanged();
    }

    public void remove(EMobileStock1 object)
    {
        data.remove(object);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Example: with positions 1 and 4 in the array, keyAt returns them in ascending order, so the
     * loop removes 4 before 1. Keys are removed whether their value is true or false.
     */
    public void remove(SparseBooleanArray list) {
        int size = list.size();
        // Remove from the highest position down so earlier removals don't shift later indices
        for(int i = size - 1; i >= 0; i--)
            data.remove(list.keyAt(i));

        notifyDataSetChanged();
    }

    public List<EMobileStock1> getItemList()
    {
        return data;
    }

    public void toggleSelection(int position) {
        // A missing key reads as false, so this flips the position into or out of the selected
        // set.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        // Swaps in a new empty array instead of clearing the old one. An array a caller took
        // earlier from getSelectedIds still holds the previous selection.
        selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }

    public int getSelectedCount() {
        // Counts only selected positions, because selectView deletes a key rather than storing
        // false.
        return selectedItemsIds.size();
    }

    public void selectView(int position, boolean value) {
        // Every change triggers notifyDataSetChanged, so the list is redrawn once per call.
        if (value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    private class ViewHolder
    {
        private TextView groupName = null;
        private TextView itemName = null;
        private TextView itemUnit = null;
        private TextView itemOpeningQuantity = null;
        private TextView itemIncomingQuantity = null;
        private TextView itemOutgoingQuantity = null;
        private TextView itemClosingQuantity = null;
        private TextView itemCode = null;
    }
}
