/*
 * Backs a list of account ledger transactions, one EMobileTransaction per row. getView inflates a
 * new row or recycles an old one, caches its TextViews in a ViewHolder stored as the view's tag,
 * and fills the date, type, code, number and either a debit or a credit column. The list passed to
 * the constructor is used directly, so the remove overloads change the caller's list and then call
 * notifyDataSetChanged. Selection is kept separately in a SparseBooleanArray keyed by row
 * position. Every amount is formatted through Utility.roundOff3Decimal with the countryCode field.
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

public class AccountLedgerAdapter extends BaseAdapter {

	Context context;
	List<EMobileTransaction> data;
	SparseBooleanArray selectedItemsIds;
	LayoutInflater inflater;
	int countryCode;
	/**
	 * Reassigned on every getView call, so it only carries the holder of the row currently being
	 * bound.
	 */
	ViewHolder holder = null;

	public AccountLedgerAdapter(Context context, List<EMobileTransaction> data, int countryCode) {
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
	public EMobileTransaction getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift after any remove.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		// Only a new row has its holder filled here; a recycled row already carries one as its tag
		// from an earlier pass.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.acc_ledger_adapter, parent, false);
			holder.transactionDate = (TextView) view.findViewById(R.id.lblDate);
            holder.transactionType = (TextView) view.findViewById(R.id.lblType);
            holder.transactionNumber = (TextView) view.findViewById(R.id.lblNumber);
            holder.transactionDebit = (TextView) view.findViewById(R.id.lblDebit);
            holder.transactionDr = (TextView) view.findViewById(R.id.lblDr);
            holder.transactionCredit= (TextView) view.findViewById(R.id.lblCredit);
            holder.transactionCr = (TextView) view.findViewById(R.id.lblCr);
            holder.transactionCode = (TextView) view.findViewById(R.id.Code);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		EMobileTransaction model = data.get(position);
		
		// The date string is parsed with the true flag first and, on ParseException, again with
		// false; if both fail the cell is left empty rather than showing the raw string.
		try {
			holder.transactionDate.setText(Utility.convertDateToString(Utility.convertStringToDate(model.DateString, true)));
		} catch (ParseException e) {
			try {
				holder.transactionDate.setText(Utility.convertDateToString(Utility.convertStringToDate(model.DateString, false)));
			} catch (ParseException e1) {
				holder.transactionDate.setText("");
				e1.printStackTrace();
			}
		}
		holder.transactionType.setText(model.TypeName);
		holder.transactionCode.setText(String.valueOf(model.Code));
		// The trimmed number is written back into the model, so later binds see it already
		// trimmed; an entry of "  17 " shows as " - 17" and a blank one shows nothing.
		model.Number = model.Number.trim();
		if (model.Number.isEmpty())
			holder.transactionNumber.setText("");
		else
			holder.transactionNumber.setText(" - " + model.Number);
		
		// Negative amounts go to the debit column as a positive value with a red " Dr", e.g. -250
		// is formatted from 250; zero and positive amounts go to the credit column with a blue "
		// Cr". The unused column is reset each time because a recycled row may still hold the
		// other side's text.
		if (model.Amount < 0) {
			holder.transactionDebit.setText(Utility.roundOff3Decimal(countryCode, (model.Amount * -1)));
			holder.transactionDr.setText(" Dr");
			holder.transactionDr.setTextColor(Color.parseColor("#ED1C24"));
			holder.transactionCredit.setText(Utility.stringOfSize(40, ' '));
			holder.transactionCr.setText("");
		} else {
			holder.transactionCredit.setText(Utility.roundOff3Decimal(countryCode, model.Amount));
			holder.transactionCr.setText(" Cr");
			holder.transactionCr.setTextColor(Color.BLUE);
			holder.transactionDebit.setText("");
			holder.transactionDr.setText("");
		}
		
		// Tagging after binding keeps the holder attached for the next reuse of this view.
		view.setTag(holder);
		return view;
	}

	public void remove(ArrayList<EMobileTransaction> object) {
		data.removeAll(object);
		notifyDataSetChanged();
	}
	
	public void remove(EMobileTransaction object) {
		data.remove(object);
		notifyDataSetChanged();
	}

	public void remove(int position) {
		data.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Keys are row positions, so each keyAt value is passed to List.remove(int) as an index.
	 */
	public void remove(SparseBooleanArray objects) {
		int size = objects.size();
		// Remove from the highest index down so earlier indices stay valid
		for(int i=size-1; i>=0; i--) {
			data.remove(objects.keyAt(i));
		}
		notifyDataSetChanged();
	}

	public List<EMobileTransaction> getItemList() {
		return data;
	}

	public void toggleSelection(int position) {
		// SparseBooleanArray.get returns false for an absent key, so an unselected row becomes
		// selected.
		selectView(position, !selectedItemsIds.get(position));
	}

	public void removeSelection() {
		// A fresh array replaces the old one, so a reference obtained earlier from getSelectedIds
		// keeps its old keys.
		selectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public SparseBooleanArray getSelectedIds() {
		return selectedItemsIds;
	}

	public int getSelectedCount() {
		// Only true entries are ever stored, so the size equals the number of selected rows.
		return selectedItemsIds.size();
	}

	public void selectView(int position, boolean isSelected) {
		if (isSelected)
			selectedItemsIds.put(position, isSelected);
		else
			selectedItemsIds.delete(position);
		notifyDataSetChanged();
	}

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

}
