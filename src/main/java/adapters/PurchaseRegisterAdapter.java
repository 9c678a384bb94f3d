/*
 * Displays purchase register transactions, one EMobileTransaction2 per row, with both amounts
 * formatted for a single country code passed in. getView reuses rows through a ViewHolder held in
 * the row's tag, normalizes the date through a two-attempt parse and trims the transaction number
 * before showing it. Rows have no menu; selection lives in a position-keyed SparseBooleanArray,
 * and removals edit the backing list directly, each followed by notifyDataSetChanged.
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
import entities.EMobileTransaction2;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class PurchaseRegisterAdapter extends BaseAdapter {
    Context context;
    List<EMobileTransaction2> data;
    /**
     * Keeps only selected positions, since deselecting deletes the key; size() is therefore the
     * selected count.
     */
    SparseBooleanArray selectedItemsIds;
    LayoutInflater inflater;
    int countryCode;
    
    public PurchaseRegisterAdapter(Context context, List<EMobileTransaction2> data, int countryCode) {
        super();
        
        this.context = context;
        this.data = data;
        this.countryCode = countryCode;
        selectedItemsIds = new SparseBooleanArray();
        
        inflater = LayoutInflater.from(this.context);
    }
    
    /**
     * Reassigned by every getView call; it only refers to the row being bound.
     */
    ViewHolder holder = null;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Views are looked up only for a freshly inflated row; a recycled row brings back the
        // holder stored by the setTag at the end of this method.
        if (v == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.inv_purchase_register_adapter, parent, false);
            holder.transactionDate = (TextView) v.findViewById(R.id.lblDate);
            holder.transactionAmount = (TextView) v.findViewById(R.id.lblAmount);
            holder.transactionPurchaseAmount = (TextView) v.findViewById(R.id.lblPurchaseAmount);
            holder.transactionAccount = (TextView) v.findViewById(R.id.lblAccount);
            holder.transactionNumber = (TextView) v.findViewById(R.id.lblNumber);
            holder.transactionGodown = (TextView) v.findViewById(R.id.lblGodown);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        EMobileTransaction2 item = data.get(position);
        try {
            // The date is parsed first with the flag true, then again with false if that fails. If
            // both fail, the label is cleared.
            holder.transactionDate.setText(Utility.convertDateToString(Utility.convertStringToDate(item.DateString, true)));
        } catch (ParseException e) {
            // If the second attempt also throws, the label is left empty rather than showing the
            // raw DateString.
            try {
                holder.transactionDate.setText(Utility.convertDateToString(Utility.convertStringToDate(item.DateString, false)));
            } catch (ParseException e1) {
                holder.transactionDate.setText("");
                e1.printStackTrace();
            }
        }
        holder.transactionGodown.setText(item.GodownName);
        // Writes the trimmed value back into the list item, and Number must not be null or trim
        // throws. For example "  12 " becomes "12" and is shown as " - 12", while an all-blank
        // number shows nothing.
        item.Number = item.Number.trim();
        if (item.Number.isEmpty()) {
            holder.transactionNumber.setText("");
        } else {
            holder.transactionNumber.setText(" - " + item.Number);
        }
        // Both amounts use the same country code, fixed at construction rather than looked up per
        // row.
        holder.transactionAmount.setText(Utility.roundOff3Decimal(countryCode, item.Amount));
        holder.transactionPurchaseAmount.setText(Utility.roundOff3Decimal(countryCode, item.PurchaseAmount));
        holder.transactionAccount.setText(item.AccountName);
        
        v.setTag(holder);
        return v;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EMobileTransaction2 getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when earlier rows are removed.
        return position;
    }
    
    private class ViewHolder {
        private TextView  transactionNumber = null;
        private TextView  transactionGodown = null;
        private TextView  transactionDate = null;
        private TextView  transactionAmount = null;
        private TextView  transactionPurchaseAmount = null;
        private TextView  transactionAccount = null;
    }
    
    public void remove(ArrayList<EMobileTransaction1> removeList) {
        data.removeAll(removeList);
        notifyDataSetChanged();
    }
    
    public void remove(EMobileTransaction1 object) {
        data.remove(object);
        notifyDataSetChanged();
    }
    
    public void remove(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }
    
    /**
     * Ascending keys walked from the end: for keys 2 and 4 in a six-item list, position 4 goes
     * first, then 2, so the remaining items are the original 0, 1, 3 and 5.
     */
    public void remove(SparseBooleanArray array) {
        int arrayCount = array.size();

        // Remove from the highest position down so earlier removals don't shift later ones
        for (int i = arrayCount - 1; i >= 0; i--) {
            int rowpos = array.keyAt(i);
            data.remove(rowpos);

        }

        notifyDataSetChanged();
    }
    
    public List<EMobileTransaction2> getItemList(){
        return data;
    }
    
    /**
     * An absent key reads as false, so a first toggle selects and a second deselects by deleting
     * the key.
     */
    public void toggleSelection(int position) {
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        // Swaps in a new array, leaving any reference earlier obtained from getSelectedIds holding
        // the old selection.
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
}
