/*
 * Binds sale register transactions to list rows that show the date, number, godown, account,
 * amount and sale amount; there is no row menu. Each date string is parsed in one of two forms and
 * rendered again. Numbers are trimmed and prefixed with " - ", and both amounts are formatted with
 * the country code given at construction. Row views are cached in a ViewHolder held in the row's
 * tag. Selected positions live in a sparse boolean map, and the remove overloads edit the caller's
 * list and then notify the view.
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

import entities.EMobileTransaction1;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import utilities.Utility;

public class SaleRegisterAdapter extends BaseAdapter {

    Context context;
    /**
     * The caller's list, held by reference; the remove methods and the number trimming in getView
     * both change it.
     */
    List<EMobileTransaction1> data;
    /**
     * The same code is used for formatting both the amount and the sale amount in every row.
     */
    int countryCode;

    /**
     * Stores only true entries, because deselecting deletes the key.
     */
    SparseBooleanArray selectedItemsIds;
    LayoutInflater inflater;

    /**
     * Reassigned on each getView call to the holder of the row being bound.
     */
    ViewHolder holder = null;

    public SaleRegisterAdapter(Context context, List<EMobileTransaction1> data, int countryCode) {
        this.context = context;
        this.data = data;
        this.countryCode = countryCode;

        selectedItemsIds = new SparseBooleanArray();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Child views are looked up only when a row is first inflated; a recycled row takes its
        // holder from its tag.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.inv_sale_register_adapter, parent, false);

            holder.transactionDate = (TextView) view.findViewById(R.id.lblDate);
            holder.transactionAmount = (TextView) view.findViewById(R.id.lblAmount);
            holder.transactionSaleAmount = (TextView) view.findViewById(R.id.lblSaleAmount);
            holder.transactionAccount = (TextView) view.findViewById(R.id.lblAccount);
            holder.transactionNumber = (TextView) view.findViewById(R.id.lblNumber);
            holder.transactionGodown = (TextView) view.findViewById(R.id.lblGodown);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        EMobileTransaction1 descTransaction = data.get(position);
        try {
            // The date is parsed with the flag set to true first, and the false form is tried only
            // if that throws. If both forms fail, the date label is cleared.
            Date date = Utility.convertStringToDate(descTransaction.DateString, true);
            holder.transactionDate.setText(Utility.convertDateToString(date));
        } catch (ParseException ex) {
            try {
                Date date = Utility.convertStringToDate(descTransaction.DateString, false);
                holder.transactionDate.setText(Utility.convertDateToString(date));
            } catch (ParseException ex1) {
                // Clearing the label keeps a recycled row from showing the date of the transaction
                // it displayed before.
                holder.transactionDate.setText("");
                ex1.printStackTrace();
            }
        }

        holder.transactionGodown.setText(descTransaction.GodownName);

        // The trimmed value is written back into the entity, so the list item itself changes. For
        // example, "  A12 " becomes "A12" and is shown as " - A12".
        descTransaction.Number = descTransaction.Number.trim();
        // An empty label also overwrites any number left over from a recycled row.
        if (descTransaction.Number.isEmpty())
            holder.transactionNumber.setText("");
        else
            holder.transactionNumber.setText(" - " + descTransaction.Number);

        holder.transactionAmount.setText(Utility.roundOff3Decimal(countryCode, descTransaction.Amount));
        // The sale amount goes through the same formatter and country code as the amount above.
        holder.transactionSaleAmount.setText(Utility.roundOff3Decimal(countryCode, descTransaction.SaleAmount));

        holder.transactionAccount.setText(descTransaction.AccountName);

        // Stores the holder so the next reuse of this view skips the findViewById calls.
        view.setTag(holder);

        return view;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EMobileTransaction1 getItem(int position) {
        return data.get(position);
    }

    public void remove(ArrayList<EMobileTransaction1> transactions) {
        data.removeAll(transactions);
        notifyDataSetChanged();
    }

    public void remove(EMobileTransaction1 transaction) {
        data.remove(transaction);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }

    /**
     * SparseBooleanArray returns its keys in ascending order, so for keys 0, 3 and 7 the loop
     * removes 7, then 3, then 0.
     */
    public void remove(SparseBooleanArray array) {
        int len = array.size();
        // highest index first, so earlier removals don't shift the remaining ones
        for (int i = len - 1; i >= 0; i--)
            data.remove(array.keyAt(i));
        notifyDataSetChanged();
    }

    public List<EMobileTransaction1> getItemList() {
        return data;
    }

    /**
     * An unset position reads as false, so the first call selects it and the next call removes the
     * key.
     */
    public void toggleSelection(int position) {
        selectView(position, !selectedItemsIds.get(position));
    }

    /**
     * A fresh map replaces the old one, which leaves any map previously returned by getSelectedIds
     * unchanged.
     */
    public void removeSelection() {
        selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }

    public int getSelectedCount() {
        // This counts the selected rows, because only true values are ever stored.
        return selectedItemsIds.size();
    }

    public void selectView(int position, boolean value) {
        if (value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        private TextView transactionNumber = null;
        private TextView transactionGodown = null;
        private TextView transactionDate = null;
        private TextView transactionAmount = null;
        private TextView transactionSaleAmount = null;
        private TextView transactionAccount = null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
