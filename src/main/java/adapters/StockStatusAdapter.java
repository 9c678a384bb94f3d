/*
 * Shows a stock status list from EMobileStock entries, one row per item with group, name, unit,
 * code and closing quantity. getView reuses rows through a ViewHolder kept in the row tag. It
 * formats the quantity with Utility.roundOff3Decimal and the country code and colors it by sign.
 * The list is held by reference, so the remove overloads change the caller's list before
 * notifyDataSetChanged redraws it. Selected positions are kept in a SparseBooleanArray that holds
 * only selected keys.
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

import entities.EMobileStock;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class StockStatusAdapter extends BaseAdapter {
    Context context;
    List<EMobileStock> data;
    SparseBooleanArray selectedItemsIds;
    LayoutInflater inflater;
    /**
     * Reassigned on every bind. It refers only to the holder of the row being filled at that
     * moment.
     */
    ViewHolder holder = null;
    int countryCode;

    public StockStatusAdapter(Context context, List<EMobileStock> data, int countryCode) {
        this.context = context;
        this.data = data;
        this.countryCode = countryCode;
        this.selectedItemsIds = new SparseBooleanArray();
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated and its views are found once. A recycled row gets its holder back
        // from the tag set at the end of its previous bind.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.inv_stock_status_adapter, parent, false);
            holder.groupName = convertView.findViewById(R.id.lblGroupName);
            holder.itemName = convertView.findViewById(R.id.lblItemName);
            holder.itemUnit = convertView.findViewById(R.id.lblItemUnit);
            holder.itemQuantity = convertView.findViewById(R.id.lblItemQuantity);
            holder.itemCode = convertView.findViewById(R.id.lblCode);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        EMobileStock item = data.get(position);

        holder.groupName.setText(item.GroupName);
        holder.itemName.setText(item.ItemName);
        holder.itemUnit.setText(item.UnitName);
        // The code is numeric on the item and converted to text here.
        holder.itemCode.setText(String.valueOf(item.ItemCode));
        // Three colors by sign: one fixed color below zero, a different one at exactly zero, and
        // blue above zero. Each branch sets a color, so a recycled row never keeps the last row's
        // color.
        if(item.ClosingStock < 0)
        {
            holder.itemQuantity.setText(Utility.roundOff3Decimal(countryCode, item.ClosingStock));
            holder.itemQuantity.setTextColor(Color.parseColor("#754C29"));
        }
        else if(item.ClosingStock == 0)
        {
            holder.itemQuantity.setText(Utility.roundOff3Decimal(countryCode, item.ClosingStock));
            holder.itemQuantity.setTextColor(Color.parseColor("#ED1C24"));
        }
        else
        {
            holder.itemQuantity.setText(Utility.roundOff3Decimal(countryCode, item.ClosingStock));
            holder.itemQuantity.setTextColor(Color.BLUE);
        }
        convertView.setTag(holder);

        return convertView;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EMobileStock getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions and shift after any removal.
        return position;
    }

    public void remove(ArrayList<EMobileStock> list) {
        data.removeAll(list);
        notifyDataSetChanged();
    }

    public void remove(EMobileStock object)
    {
        data.remove(object);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }

    public void remove(SparseBooleanArray list) {
        // Example: with positions 2 and 6 in the array, keyAt returns 2 then 6, so 6 is removed
        // first. Entries are removed whether their value is true or false.
        int size = list.size();
        // Remove from the highest position down so earlier removals don't shift later indices
        for(int i = size - 1; i >= 0; i--)
            data.remove(list.keyAt(i));

        notifyDataSetChanged();
    }

    public List<EMobileStock> getItemList()
    {
        return data;
    }

    public void toggleSelection(int position) {
        // A missing key reads as false, so this flips the position's selection.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        // Replaces the array rather than clearing it. An array taken earlier from getSelectedIds
        // keeps the previous selection.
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

    private class ViewHolder
    {
        private TextView groupName = null;
        private TextView itemName = null;
        private TextView itemUnit = null;
        private TextView itemQuantity = null;
        private TextView itemCode = null;
    }
}
