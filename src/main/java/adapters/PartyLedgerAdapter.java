/*
 * Shows EMobileTransaction rows as a party ledger: date, type name, optional number, code, and the
 * amount in a debit or credit column chosen by its sign. getView parses each DateString with one
 * of two formats through Utility and writes the trimmed Number back into the record. The remove
 * overloads change the caller's list and refresh the view, and the selection methods keep a
 * position set holding only rows marked true.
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

public class PartyLedgerAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;
    List<EMobileTransaction> data;
    /**
     * Position to true for selected rows; deselecting deletes the entry.
     */
    SparseBooleanArray selectedItemsIds;
    /**
     * Overwritten in every getView call; it only refers to the row currently being bound.
     */
    ViewHolder holder = null;
    /**
     * Passed unchanged to Utility.roundOff3Decimal for both amount columns.
     */
    int countryCode;

    private class ViewHolder {
        private TextView transactionNumber = null;
        private TextView transactionType = null;
        private TextView transactionDate = null;
        private TextView transactionDebit = null;
        private TextView transactionDr = null;
        private TextView transactionCredit = null;
        private TextView transactionCr = null;
        private TextView transactionCode = null;

    }

    public PartyLedgerAdapter(Context context, List<EMobileTransaction> data, int countryCode) {
        this.context = context;
        this.data = data;
        this.countryCode = countryCode;
        selectedItemsIds = new SparseBooleanArray();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EMobileTransaction getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // All eight labels are looked up once per inflated row; recycled rows get the holder back
        // from their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.acc_party_ledger_adapter, parent, false);
            holder.transactionDate = (TextView) convertView.findViewById(R.id.lblDate);
            holder.transactionType = (TextView) convertView.findViewById(R.id.lblType);
            holder.transactionNumber = (TextView) convertView.findViewById(R.id.lblNumber);
            holder.transactionDebit = (TextView) convertView.findViewById(R.id.lblDebit);
            holder.transactionDr = (TextView) convertView.findViewById(R.id.lblDr);
            holder.transactionCredit = (TextView) convertView.findViewById(R.id.lblCredit);
            holder.transactionCr = (TextView) convertView.findViewById(R.id.lblCr);
            holder.transactionCode = (TextView) convertView.findViewById(R.id.Code);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // set values...
        EMobileTransaction transaction = data.get(position);

        // try one date format first, then fall back to the other
        try {
            // The boolean picks between the two formats accepted by convertStringToDate. If both
            // parses fail, the label is cleared so a recycled row does not keep an old date.
            holder.transactionDate.setText(Utility.convertDateToString(Utility.convertStringToDate(transaction.DateString, true)));
        } catch (ParseException ex) {
            try {
                holder.transactionDate.setText(Utility.convertDateToString(Utility.convertStringToDate(transaction.DateString, false)));
            } catch (ParseException exx) {
                holder.transactionDate.setText("");
                exx.printStackTrace();
            }
        }

        holder.transactionCode.setText(String.valueOf(transaction.Code));
        holder.transactionType.setText(transaction.TypeName);

        // The trimmed value is stored back in the record, so the list's data itself changes as
        // rows are drawn.
        transaction.Number = transaction.Number.trim();
        // Example: a Number of "  45 " shows " - 45"; a blank or all-space Number shows nothing,
        // so no lone dash appears.
        if(transaction.Number.isEmpty()){
            holder.transactionNumber.setText("");
        } else {
            holder.transactionNumber.setText(" - " + transaction.Number);
        }

        // Example: Amount -300 puts 300, formatted by roundOff3Decimal, in the debit column with a
        // red Dr, while the credit label gets the string from Utility.stringOfSize(40, ' ') and Cr
        // is cleared. Zero counts as credit.
        if (transaction.Amount < 0) {
            holder.transactionDebit.setText(Utility.roundOff3Decimal(countryCode, transaction.Amount * -1));
            holder.transactionDr.setText(" Dr");
            holder.transactionDr.setTextColor(Color.parseColor("#ED1C24"));
            holder.transactionCredit.setText(Utility.stringOfSize(40, ' '));
            holder.transactionCr.setText("");
        } else {
            holder.transactionCredit.setText(Utility.roundOff3Decimal(countryCode, transaction.Amount));
            holder.transactionCr.setText(" Cr");
            holder.transactionCr.setTextColor(Color.BLUE);
            // Clearing the debit pair here and the credit pair in the other branch stops a
            // recycled row from showing both sides.
            holder.transactionDebit.setText("");
            holder.transactionDr.setText("");
        }

        convertView.setTag(holder);
        return convertView;
    }

    public void remove(ArrayList<EMobileTransaction> selected) {
        // Drops every element equal to any entry of selected.
        data.removeAll(selected);
        notifyDataSetChanged();
    }

    public void remove(EMobileTransaction invoice) {
        data.remove(invoice);
        notifyDataSetChanged();
    }

    public void remove(int location) {
        data.remove(location);
        notifyDataSetChanged();
    }

    public void remove(SparseBooleanArray checkedItemPositions) {
        int len = checkedItemPositions.size();

        // remove from the highest position down so earlier removals don't shift later ones
        for (int i = len - 1; i >= 0; i--) {
            // Example: keys {2, 7} remove index 7 and then 2; keyAt returns the keys in ascending
            // order.
            data.remove(checkedItemPositions.keyAt(i));
        }

        notifyDataSetChanged();
    }

    public List<EMobileTransaction> getItemList() {
        // The live list; changes made through it do not call notifyDataSetChanged.
        return data;
    }

    public void toggleSelection(int position) {
        // An absent position reads as false, so the first toggle selects the row.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        // Swaps in a new array, so a result returned earlier by getSelectedIds keeps the old
        // entries.
        selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }

    public int getSelectedCount() {
        // Equals the number of selected rows, since false entries are never kept.
        return selectedItemsIds.size();
    }

    public void selectView(int position, boolean value) {
        if (value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);
        notifyDataSetChanged();
    }
}
