/*
 * Binds account amounts to report rows and keeps a selection of row positions beside the list.
 * Every selection change or removal calls notifyDataSetChanged. The selection is keyed by position
 * and removals do not update it, so it is cleared with removeSelection after rows go.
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

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

/**
 * Shows one row per inactive account with its amount, and tracks a multi-selection keyed by list
 * position. The row layout is the one of the accounts performance report.
 */
public class InActiveAccountsAdapter extends BaseAdapter {

	Context context;
	List<EMobileAmount1> data;
	SparseBooleanArray selectedItemsIds;
	LayoutInflater inflater;
	int countryCode;
	/**
	 * Shared across getView calls; it only holds the holder of the row being bound at that moment.
	 */
	ViewHolder holder = null;

	public InActiveAccountsAdapter(Context context, List<EMobileAmount1> data, int countryCode) {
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
		// The id is the position, so ids shift when an earlier row is removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.acc_account_performance_adapter, parent, false);
			holder.accountName = (TextView) view.findViewById(R.id.lblAccount);
			holder.totalAmount = (TextView) view.findViewById(R.id.lblTotalAmount);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		EMobileAmount1 model = data.get(position);
		holder.accountName.setText(model.AccountName);
		holder.totalAmount.setText(Utility.roundOff3Decimal(countryCode, model.Amount));

		// Tagging after every bind, and not only on inflation, keeps each recycled view carrying
		// its holder for the else branch above.
		view.setTag(holder);
		return view;
	}

	public void remove(ArrayList<EMobileAmount1> object) {
		// removeAll drops every element equal to one in object, repeats included.
		data.removeAll(object);
		notifyDataSetChanged();
	}

	public void remove(EMobileAmount1 object) {
		data.remove(object);
		notifyDataSetChanged();
	}

	public void remove(int position) {
		data.remove(position);
		notifyDataSetChanged();
	}

	public void remove(SparseBooleanArray objects) {
		// keyAt gives keys in ascending order, so with positions 1 and 3 selected, 3 is removed
		// first, then 1.
		int size = objects.size();
		// Remove from the highest index down so earlier indices stay valid
		for(int i=size-1; i>=0; i--) {
			data.remove(objects.keyAt(i));
		}
		notifyDataSetChanged();
	}

	public List<EMobileAmount1> getItemList() {
		// The backing list itself, so changes through it skip notifyDataSetChanged.
		return data;
	}

	public void toggleSelection(int position) {
		// SparseBooleanArray.get returns false for an absent key, so an unselected row becomes
		// selected.
		selectView(position, !selectedItemsIds.get(position));
	}

	public void removeSelection() {
		// A new array rather than clear(), so an array obtained earlier from getSelectedIds keeps
		// its old entries.
		selectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public SparseBooleanArray getSelectedIds() {
		return selectedItemsIds;
	}

	public int getSelectedCount() {
		// Counting keys works because selectView deletes a key instead of storing false.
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

		private TextView accountName = null;
		private TextView totalAmount = null;

	}

}
