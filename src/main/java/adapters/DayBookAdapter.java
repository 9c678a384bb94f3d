/*
 * Fills a day book list with one row per EMobileTransaction, showing the date, type name, number,
 * account, and the amount in either a debit or a credit column according to its sign. Rows are
 * recycled through a ViewHolder kept in each row's tag, so every bind sets all labels, including
 * those it leaves empty. The date string is reformatted through Utility, and a second parse mode
 * is tried when the first fails. The remove overloads edit the caller's list in place, and
 * selected positions are tracked in a SparseBooleanArray.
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

public class DayBookAdapter extends BaseAdapter
{
    Context context = null;
    int countryCode = 0;
    List<EMobileTransaction> data = null;
    LayoutInflater inflater = null;
    /**
     * Keeps only selected positions, each mapped to true. selectView deletes a key rather than
     * storing false, so the array's size is the selected count.
     */
    SparseBooleanArray selectedItemsIds = null;
    /**
     * Overwritten on each getView call. The holder for a particular row is the one stored in that
     * row's tag.
     */
    ViewHolder holder = null;

    public DayBookAdapter(Context context, List<EMobileTransaction> data, int countryCode)
    {
        this.context = context;
        this.data = data;
        this.countryCode = countryCode;
        this.selectedItemsIds = new SparseBooleanArray();
        this.inflater  = LayoutInflater.from(context);
    }

    private class ViewHolder
    {
        private TextView transactionNumber = null;
        private TextView transactionType = null;
        private TextView transactionDate = null;
        private TextView transactionDebit = null;
        private TextView transactionDr = null;
        private TextView transactionCredit = null;
        private TextView transactionCr = null;
        private TextView transactionAccount = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Inflation and the view lookups happen only for a new row. A recycled row reuses the
        // holder tagged at the end of its earlier bind.
        if(convertView == null)
        {
            this.holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.acc_day_book_adapter, parent, false);
            this.holder.transactionDate = convertView.findViewById(R.id.lblDate);
            this.holder.transactionType = convertView.findViewById(R.id.lblType);
            this.holder.transactionNumber = convertView.findViewById(R.id.lblNumber);
            this.holder.transactionDebit = convertView.findViewById(R.id.lblDebit);
            this.holder.transactionDr = convertView.findViewById(R.id.lblDr);
            this.holder.transactionCredit = convertView.findViewById(R.id.lblCredit);
            this.holder.transactionCr = convertView.findViewById(R.id.lblCr);
            this.holder.transactionAccount = convertView.findViewById(R.id.lblAccount);
        }
        else
        {
            this.holder = (ViewHolder)convertView.getTag();
        }
        EMobileTransaction item = this.data.get(position);
        // The date string is parsed with the flag true first, then retried with false. If both
        // fail, the date text is cleared and the stack trace is printed.
        try
        {
            this.holder.transactionDate.setText(Utility.convertDateToString(Utility.convertStringToDate(item.DateString, true)));
        }
        catch (ParseException e)
        {
            try
            {
                this.holder.transactionDate.setText(Utility.convertDateToString(Utility.convertStringToDate(item.DateString, false)));
            }
            catch (ParseException ex)
            {
                this.holder.transactionDate.setText("");
                ex.printStackTrace();
            }
        }
        this.holder.transactionType.setText(item.TypeName);
        // The trimmed Number is written back into the item, so the list entry itself changes. A
        // blank number also hides the separator.
        item.Number = item.Number.trim();
        if(item.Number.isEmpty())
        {
            this.holder.transactionNumber.setText("");
        }
        else
        {
            // Example: a Number of " 17 " is trimmed to "17" and shown as " - 17".
            this.holder.transactionNumber.setText(" - " + item.Number);
        }
        // Negative amounts go to the debit column as their positive value. Zero and positive
        // amounts go to the credit column, so an amount of 0 is shown with Cr.
        if(item.Amount < 0)
        {
            this.holder.transactionDebit.setText(Utility.roundOff3Decimal(this.countryCode, (item.Amount * -1)));
            this.holder.transactionDr.setText(" Dr");
            this.holder.transactionDr.setTextColor(Color.parseColor("#ED1C24"));
            // The credit text is set from Utility.stringOfSize(40, ' ') rather than emptied,
            // unlike the debit text in the other branch.
            this.holder.transactionCredit.setText(Utility.stringOfSize(40, ' '));
            this.holder.transactionCr.setText("");
        }
        else
        {
            this.holder.transactionCredit.setText(Utility.roundOff3Decimal(this.countryCode, item.Amount));
            this.holder.transactionCr.setText(" Cr");
            this.holder.transactionCr.setTextColor(Color.BLUE);
            // Each branch clears the opposite column's labels because a recycled row may still
            // show the previous transaction's amount and suffix.
            this.holder.transactionDebit.setText("");
            this.holder.transactionDr.setText("");
        }
        this.holder.transactionAccount.setText(item.AccountName);
        convertView.setTag(this.holder);
        return convertView;
    }

    @Override
    public int getCount()
    {
        return this.data.size();
    }

    @Override
    public EMobileTransaction getItem(int position)
    {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Removes every element equal to one in items from the caller's list. Selected positions are
     * not adjusted.
     */
    public void remove(ArrayList<EMobileTransaction> items)
    {
        this.data.removeAll(items);
        notifyDataSetChanged();
    }

    public void remove(EMobileTransaction item)
    {
        this.data.remove(item);
        notifyDataSetChanged();
    }

    public void remove(int position)
    {
        this.data.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Example: if keys 2 and 6 are selected, index 6 is removed first and then index 2.
     */
    public void remove(SparseBooleanArray selectedIds)
    {
        int count = selectedIds.size();
        // Highest index first so earlier removals do not shift the later ones.
        for(int i = count - 1; i >= 0; i--)
        {
            this.data.remove(selectedIds.keyAt(i));
        }
        notifyDataSetChanged();
    }

    public List<EMobileTransaction> getItemList()
    {
        return this.data;
    }

    public void toggleSelection(int position)
    {
        // An absent key reads as false, so this call flips the position between selected and not
        // selected.
        selectView(position, !this.selectedItemsIds.get(position));
    }

    public void removeSelection()
    {
        // A fresh array is assigned, so one previously returned by getSelectedIds keeps its
        // entries.
        this.selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds()
    {
        return this.selectedItemsIds;
    }

    public int getSelectedCount()
    {
        return this.selectedItemsIds.size();
    }

    public void selectView(int position, boolean value)
    {
        // Only true values are stored. Passing false removes the key, which keeps getSelectedCount
        // equal to the number of selected rows.
        if(value)
        {
            this.selectedItemsIds.put(position, value);
        }
        else
        {
            this.selectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }
}
