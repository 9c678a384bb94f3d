/*
 * Lists stock ledger transactions from a list of EMobileTransaction, one row per entry with date,
 * type, number, quantity and amount. getView reuses rows via a ViewHolder stored in the row tag
 * and renders the date through Utility's parse and format helpers. It splits quantity and amount
 * by sign into in and out columns, so each row fills only one side of each pair. Numbers are
 * formatted with Utility.roundOff3Decimal using the country code. The list is held by reference:
 * the remove overloads edit it and notifyDataSetChanged redraws, while selected positions live in
 * a SparseBooleanArray.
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

import entities.EMobileTransaction;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class StockLedgerAdapter extends BaseAdapter {
    Context context;
    List<EMobileTransaction> data;
    SparseBooleanArray selectedItemsIds;
    LayoutInflater inflater;
    /**
     * Reassigned on every getView call. It refers only to the holder of the row currently being
     * filled.
     */
    ViewHolder holder = null;
    int countryCode;

    public StockLedgerAdapter(Context context, List<EMobileTransaction> data, int countryCode) {
        this.context = context;
        this.data = data;
        this.countryCode = countryCode;
        this.selectedItemsIds = new SparseBooleanArray();
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated and its nine views are looked up once. A recycled row recovers its
        // holder from the tag written at the end of its previous bind.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.inv_stock_ledger_adapter, parent, false);
            holder.transactionDate = convertView.findViewById(R.id.lblDate);
            holder.transactionType = convertView.findViewById(R.id.lblType);
            holder.transactionNumber = convertView.findViewById(R.id.lblNumber);
            holder.transactionStockOut = convertView.findViewById(R.id.lblStockOut);
            holder.transactionStockOutLabel = convertView.findViewById(R.id.lblStockOutLabel);
            holder.transactionStockIn = convertView.findViewById(R.id.lblStockIn);
            holder.transactionStockInLabel = convertView.findViewById(R.id.lblStockInLabel);
            holder.transactionAmountIn = convertView.findViewById(R.id.lblAmountIn);
            holder.transactionAmountOut = convertView.findViewById(R.id.lblAmountOut);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        EMobileTransaction item = data.get(position);
        try
        {
            // The date string is parsed with the true flag first and, if that throws, again with
            // false. If both parses fail, the stack trace is printed and the date view is
            // cleared.
            holder.transactionDate.setText(Utility.convertDateToString(Utility.convertStringToDate(item.DateString, true)));
        }
        catch (ParseException e)
        {
            try {
                holder.transactionDate.setText(Utility.convertDateToString(Utility.convertStringToDate(item.DateString, false)));
            } catch (ParseException ex) {
                ex.printStackTrace();
                holder.transactionDate.setText("");
            }
        }

        holder.transactionType.setText(item.TypeName);

        // The trimmed number is written back into the item, so the list entry itself changes. A
        // blank number shows nothing; otherwise it gets a dash prefix, so " 42 " becomes " - 42".
        item.Number = item.Number.trim();
        if(item.Number.isEmpty())
            holder.transactionNumber.setText("");
        else
            holder.transactionNumber.setText(" - " + item.Number);

        // Negative quantities go to the out column without their sign and with a " (-)" label, so
        // -3 shows as 3. Zero and positive quantities go to the in column with " (+)". The unused
        // side gets Utility.stringOfSize(40, ' ') or an empty string, and its label is cleared, so
        // a recycled row never shows stale figures.
        if(item.Quantity < 0)
        {
            holder.transactionStockOut.setText(Utility.roundOff3Decimal(countryCode, (item.Quantity * -1)));
            holder.transactionStockOutLabel.setText(" (-)");
            holder.transactionStockOutLabel.setTextColor(Color.parseColor("#ED1C24"));

            holder.transactionStockIn.setText(Utility.stringOfSize(40, ' '));
            holder.transactionStockInLabel.setText("");
        }
        else
        {
            holder.transactionStockIn.setText(Utility.roundOff3Decimal(countryCode, item.Quantity));
            holder.transactionStockInLabel.setText(" (+)");
            holder.transactionStockInLabel.setTextColor(Color.BLUE);

            holder.transactionStockOut.setText("");
            holder.transactionStockOutLabel.setText("");
        }

        // The amount follows the same split. Below zero it appears unsigned in the out column;
        // zero or above appears in the in column; the unused side is blanked.
        if(item.Amount < 0)
        {
            holder.transactionAmountOut.setText(Utility.roundOff3Decimal(countryCode, item.Amount * -1));
            holder.transactionAmountIn.setText(Utility.stringOfSize(40, ' '));
        }
        else
        {
            holder.transactionAmountIn.setText(Utility.roundOff3Decimal(countryCode, item.Amount));
            holder.transactionAmountOut.setText("");
        }

        // Written on every bind. For a newly inflated row, this is what lets later recycled binds
        // find the holder.
        convertView.setTag(holder);

        return convertView;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EMobileTransaction getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they move whenever an earlier row is removed.
        return position;
    }

    public void remove(ArrayList<EMobileTransaction> list) {
        data.removeAll(list);
        notifyDataSetChanged();
    }

    public void remove(EMobileTransaction object)
    {
        data.remove(object);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Example: with positions 0 and 3 in the array, keyAt gives 0 and then 3. The loop removes 3
     * first, so 0 still names the right row. Keys are removed regardless of their boolean value.
     */
    public void remove(SparseBooleanArray list) {
        int size = list.size();
        // Remove from the highest position down so earlier removals don't shift later indices
        for(int i = size - 1; i >= 0; i--)
            data.remove(list.keyAt(i));

        notifyDataSetChanged();
    }

    public List<EMobileTransaction> getItemList()
    {
        return data;
    }

    public void toggleSelection(int position) {
        // A missing key reads as false, so this toggles the position in or out of the selection.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        // Replaces rather than clears the array. An array obtained earlier from getSelectedIds
        // keeps the old entries.
        selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }

    public int getSelectedCount() {
        // Only selected keys are stored, because selectView deletes on false, so this is the
        // selected count.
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
        private TextView transactionNumber = null;
        private TextView transactionType = null;
        private TextView transactionDate = null;
        private TextView transactionStockOut = null;
        private TextView transactionStockOutLabel = null;
        private TextView transactionStockIn = null;
        private TextView transactionStockInLabel = null;
        private TextView transactionAmountIn = null;
        private TextView transactionAmountOut = null;
    }
}
