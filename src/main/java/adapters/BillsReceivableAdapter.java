/*
 * Shows receivable bills as list rows with date, due date, type name, total and pending amounts,
 * overdue days, a reference code and a reference number. Rows are recycled through a ViewHolder
 * tag. On first inflation, the holder saves the default text colours of the overdue-days and
 * pending-amount views, and every bind starts from those colours. Overdue bills, meaning more than
 * zero exceeded days, get red day text and a blue pending amount. Selection is kept as a
 * SparseBooleanArray of positions. Each selection change and each removal calls
 * notifyDataSetChanged.
 */
package adapters;

import aloof.peddle.R;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import entities.EMobileBill;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class BillsReceivableAdapter extends BaseAdapter {
    Context context = null;
    LayoutInflater inflater = null;
    List<EMobileBill> data = null;
    int countryCode;
    SparseBooleanArray selectedItemsIds = null;
    ViewHolder holder = null;

    public BillsReceivableAdapter(Context context, List<EMobileBill> data, int countryCode){
        this.context = context;
        this.data = data;
        this.countryCode = countryCode;
        this.selectedItemsIds = new SparseBooleanArray();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.acc_bills_receivable_adapter, parent, false);
            holder.transactionDate = (TextView) convertView.findViewById(R.id.lblDate);
            holder.transactionType = (TextView) convertView.findViewById(R.id.lblType);
            holder.transactionDueDate = (TextView) convertView.findViewById(R.id.lblDueDate);
            holder.transactionTotalAmount = (TextView) convertView.findViewById(R.id.lblTotalAmount);
            holder.transactionPendingAmount = (TextView) convertView.findViewById(R.id.lblPendingAmount);
            holder.transactionExceededDays = (TextView) convertView.findViewById(R.id.lblExceededDays);
            holder.transactionReferenceNumber = (TextView) convertView.findViewById(R.id.lblReferenceNumber);
            holder.transactionRefCode = (TextView) convertView.findViewById(R.id.lblCode);
            // Read before any bind changes them, so these are the colours the layout defines;
            // bills that are not overdue are shown in them again.
            holder.defaultExceededDaysColor = holder.transactionExceededDays.getTextColors();
            holder.defaultPendingAmountColor = holder.transactionPendingAmount.getTextColors();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EMobileBill bill = data.get(position);
        // Each date is parsed with the true flag first and with false if that fails. Only when
        // both fail is the error logged, and the text is then cleared.
        try {
            holder.transactionDate.setText(Utility.convertDateToString(Utility.convertStringToDate(bill.DateString, true)));
        } catch (ParseException e) {
            try {
                holder.transactionDate.setText(Utility.convertDateToString(Utility.convertStringToDate(bill.DateString, false)));
            } catch (ParseException e1) {
                holder.transactionDate.setText("");
                e1.printStackTrace();
            }
        }

        try {
            holder.transactionDueDate.setText(Utility.convertDateToString(Utility.convertStringToDate(bill.DueDateString, true)));
        } catch (ParseException e) {
            try {
                holder.transactionDueDate.setText(Utility.convertDateToString(Utility.convertStringToDate(bill.DueDateString, false)));
            } catch (ParseException e1) {
                holder.transactionDueDate.setText("");
                e1.printStackTrace();
            }
        }
        // Both this field and transactionReferenceNumber are filled from ReferenceNumber; this one
        // goes through String.valueOf first.
        holder.transactionRefCode.setText(String.valueOf(bill.ReferenceNumber));
        // The padding string from Utility.stringOfSize(8, ' ') is put in front of the type name.
        holder.transactionType.setText(Utility.stringOfSize(8, ' ') + bill.TypeName);

       // Negative totals lose their sign on screen; a total of -75 is formatted as 75 using
       // countryCode.
       if(bill.TotalAmount<0) {
            holder.transactionTotalAmount.setText(Utility.roundOff3Decimal(countryCode, bill.TotalAmount* -1));
       } else {
           holder.transactionTotalAmount.setText(Utility.roundOff3Decimal(countryCode, bill.TotalAmount));
       }
       // The test is strictly greater than zero: a bill exactly on its due count of 0 keeps the
       // default colour.
       if(bill.ExceededDays>0){
            holder.transactionExceededDays.setText(Utility.stringOfSize(8, ' ') + String.valueOf(bill.ExceededDays));
            holder.transactionExceededDays.setTextColor(Color.parseColor("#ED1C24"));

        }
        else{
            holder.transactionExceededDays.setText(Utility.stringOfSize(8, ' ') + String.valueOf(bill.ExceededDays));
            // Restores the saved colour, because a recycled row may still be red from an overdue
            // bill.
            holder.transactionExceededDays.setTextColor(holder.defaultExceededDaysColor);
        }

          // Reset before the overdue check so that only overdue bills end up blue.
          holder.transactionPendingAmount.setTextColor(holder.defaultPendingAmountColor);
          // The sign decides only the displayed value, which is always the absolute amount; the
          // blue colour depends solely on ExceededDays being above zero.
          if(bill.PendingAmount<0) {
           holder.transactionPendingAmount.setText(Utility.roundOff3Decimal(countryCode, bill.PendingAmount* -1));
           if(bill.ExceededDays>0) {
               holder.transactionPendingAmount.setTextColor(Color.BLUE);
           }
        } else {
              holder.transactionPendingAmount.setText(Utility.roundOff3Decimal(countryCode, bill.PendingAmount));
              if(bill.ExceededDays>0) {
                 holder.transactionPendingAmount.setTextColor(Color.BLUE);
              }
        }


        holder.transactionReferenceNumber.setText(bill.ReferenceNumber );

        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EMobileBill getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row ID.
        return position;
    }

    public void remove(ArrayList<EMobileBill> listOfCalls) {
        // Drops all elements equal to any bill in the given list.
        data.removeAll(listOfCalls);
        notifyDataSetChanged();
    }

    public void remove(EMobileBill call) {
        data.remove(call);
        notifyDataSetChanged();
    }

    public void remove(int pos) {
        // Removes by index, since an int argument selects List.remove(int).
        data.remove(pos);
        notifyDataSetChanged();
    }

    public void remove(SparseBooleanArray calls) {
        // Remove from the highest position down so earlier removals don't shift later ones.
        for(int i = calls.size() - 1;i >= 0;i--){
            // Keys are sorted ascending, so walking down removes, for example, position 4 before
            // position 1, and the lower index is still valid when its turn comes.
            data.remove(calls.keyAt(i));
        }
        notifyDataSetChanged();
    }

    public List<EMobileBill> getItemList(){
        // Returns the list the adapter displays, not a copy.
        return data;
    }

    public void toggleSelection(int position) {
        // get yields false for unselected positions, so the toggle selects them and deselects
        // selected ones.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        // Replaces the array, so an array obtained earlier from getSelectedIds still holds the old
        // selection.
        selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }

    public int getSelectedCount() {
        // Counts only selected rows, because deselection deletes the key.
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
        private TextView transactionType = null;
        private TextView transactionDate = null;
        private TextView transactionTotalAmount = null;
        private TextView transactionPendingAmount = null;
        private TextView transactionDueDate = null;
        private TextView transactionExceededDays = null;
        private TextView transactionReferenceNumber = null;
        private TextView transactionRefCode = null;
        /**
         * Colour lists taken from the freshly inflated views and used to undo overdue colouring on
         * reused rows.
         */
        private ColorStateList defaultExceededDaysColor = null;
        private ColorStateList defaultPendingAmountColor = null;
    }
}
