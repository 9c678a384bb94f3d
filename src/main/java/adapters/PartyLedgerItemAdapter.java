/*
 * Shows the EMobileItem lines of a ledger entry: name, quantity as a non-negative number, unit in
 * parentheses, and price and amount with tax, both formatted by Utility.roundOff3Decimal with the
 * given country code. It only displays the list and has no remove or selection methods.
 */
package adapters;

import aloof.peddle.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import entities.EMobileItem;

import java.util.List;

import utilities.Utility;

public class PartyLedgerItemAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;
    List<EMobileItem> data;
    /**
     * Overwritten on each getView call, so it refers only to the row being bound.
     */
    ViewHolder holder = null;
    int countryCode;

    private class ViewHolder {
        private TextView itemName = null;
        private TextView quantity = null;
        private TextView unit = null;
        private TextView price = null;
        private TextView amount = null;

    }

    public PartyLedgerItemAdapter(Context context, List<EMobileItem> data, int countryCode) {
        this.context = context;
        this.data = data;
        this.countryCode = countryCode;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, boxed, rather than the EMobileItem.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Labels are found once per inflated row; recycled rows reuse the holder from their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.inv_drill_ledger_inventory_item_adapter, parent, false);

            holder.itemName = (TextView) convertView.findViewById(R.id.itemName);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.quantity = (TextView) convertView.findViewById(R.id.quantity);
            holder.unit = (TextView) convertView.findViewById(R.id.unit);
            holder.amount = (TextView) convertView.findViewById(R.id.amount);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EMobileItem itemRecord = data.get(position);
        holder.itemName.setText(itemRecord.ItemName);
        // Shows the absolute quantity, e.g. -4 displays as 4; the sign itself is not shown
        // anywhere in the row.
        if (itemRecord.Quantity < 0)
            holder.quantity.setText(String.valueOf(itemRecord.Quantity * -1));
        else
            holder.quantity.setText(String.valueOf(itemRecord.Quantity));

        // Example: UnitName Kg shows as (Kg).
        holder.unit.setText("(" + itemRecord.UnitName + ")");
        holder.price.setText(Utility.roundOff3Decimal(countryCode, itemRecord.Price));
        // AmountWithTax is shown as stored; it is not computed from price and quantity here.
        holder.amount.setText(Utility.roundOff3Decimal(countryCode, itemRecord.AmountWithTax));

        convertView.setTag(holder);
        return convertView;
    }
}
