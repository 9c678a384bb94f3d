/*
 * Lists accounts with an amount receivable, using the same row layout and bindings as
 * AmountPayableAdapter: the account name, the mobile number and an Amount passed through
 * Utility.roundOff3Decimal with the constructor's countryCode. Rows are recycled through a
 * ViewHolder stored in each view's tag. The remove overloads modify the caller's list directly and
 * then call notifyDataSetChanged. Row selection is a position-keyed SparseBooleanArray.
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

import entities.EMobileAmount1;
import entities.EMobileBill;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class AmountReceivableAdapter extends BaseAdapter {

	Context context;
	List<EMobileAmount1> data;
	SparseBooleanArray selectedItemsIds;
	LayoutInflater inflater;
	int countryCode;
	ViewHolder holder = null;
	
	public AmountReceivableAdapter(Context context, List<EMobileAmount1> data, int countryCode) {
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
	public EMobileAmount1 getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		if (view == null) {
			holder = new ViewHolder();
			// Uses the acc_amount_payable_adapter layout, so the lblAccount, lblMobile and
			// lblTotalAmount ids must exist there.
			view = inflater.inflate(R.layout.acc_amount_payable_adapter, parent, false);
			holder.accountName = (TextView) view.findViewById(R.id.lblAccount);
		    holder.mobileNo = (TextView) view.findViewById(R.id.lblMobile);
            holder.totalAmount = (TextView) view.findViewById(R.id.lblTotalAmount);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		EMobileAmount1 model = data.get(position);
		holder.accountName.setText(model.AccountName);
		holder.mobileNo.setText(model.MobileNo);
		holder.totalAmount.setText(Utility.roundOff3Decimal(countryCode, model.Amount));
		
		// Re-tagging after each bind keeps the holder attached for later reuse of this row view.
		view.setTag(holder);
		return view;
	}

	public void remove(ArrayList<EMobileBill> object) {
		data.removeAll(object);
		notifyDataSetChanged();
	}

	public void remove(EMobileBill object) {
		data.remove(object);
		notifyDataSetChanged();
	}

	public void remove(int position) {
		data.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Each key is a row index for List.remove(int); removing the largest first, e.g. 4 before 2,
	 * keeps index 2 pointing at the same element.
	 */
	public void remove(SparseBooleanArray objects) {
		int size = objects.size();
		// Remove from the highest index down so earlier indices stay valid
		for(int i=size-1; i>=0; i--) {
			data.remove(objects.keyAt(i));
		}
		notifyDataSetChanged();
	}

	public List<EMobileAmount1> getItemList() {
		return data;
	}

	public void toggleSelection(int position) {
		// An unselected position reads as false from the array, so it is flipped to selected.
		selectView(position, !selectedItemsIds.get(position));
	}

	public void removeSelection() {
		// A new array is assigned, so callers still holding the old one from getSelectedIds see
		// the previous selection.
		selectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public SparseBooleanArray getSelectedIds() {
		return selectedItemsIds;
	}

	public int getSelectedCount() {
		return selectedItemsIds.size();
	}

	public void selectView(int position, boolean isSelected) {
		if (isSelected)
			selectedItemsIds.put(position, isSelected);
		else
			selectedItemsIds.delete(position);
		// Every selection change, whether adding or deleting a key, triggers a redraw of the list.
		notifyDataSetChanged();
	}

	private class ViewHolder {

		private TextView accountName = null;
        private TextView mobileNo = null;
        private TextView totalAmount = null;

	}
	
}
