package adapters;

import aloof.peddle.R;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import entities.EMobileItem1;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

/**
 * Lists inactive items with their main quantity and amount, and keeps a set of selected row
 * positions for multi-select. The row layout is the one of the items performance report.
 */
public class InactiveItemAdapter extends BaseAdapter {

	LayoutInflater inflater;
	ViewHolder holder =null;
	Context context;
	int countryCode;
	List<EMobileItem1> data;
	SparseBooleanArray selectedItemsIds;

	public InactiveItemAdapter(Context context, List<EMobileItem1> data, int companyCountryCode) {
		this.context=context;
		this.data=data;
		countryCode = companyCountryCode;
		selectedItemsIds = new SparseBooleanArray();
		this.inflater = LayoutInflater.from(context);
	}

	public void remove(ArrayList<EMobileItem1> selected) {
		data.removeAll(selected);
		notifyDataSetChanged();
	}

	public void remove(EMobileItem1 selected) {
		data.remove(selected);
		notifyDataSetChanged();
	}

	public void remove(int selected) {
		data.remove(selected);
		notifyDataSetChanged();
	}

	public void remove(SparseBooleanArray selectedItemsIds) {
		int n = selectedItemsIds.size();
		// Remove from the end so earlier removals do not shift later positions
		for(int i = n - 1; i >= 0; i --) {
			data.remove(selectedItemsIds.keyAt(i));
		}
		notifyDataSetChanged();
	}

	public List<EMobileItem1> getItemList() {
		return data;
	}

	public void toggleSelection(int position) {
		selectView(position, !selectedItemsIds.get(position));
	}

	public void removeSelection() {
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

	private class ViewHolder {
		private TextView ItemName = null;
		private TextView Quantity = null;
		private TextView Amount = null;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public EMobileItem1 getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift after any removal.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)  {
		if (view == null) {
			view = inflater.inflate(R.layout.inv_items_performance_adapter, parent, false);
			holder = new ViewHolder();
			holder.ItemName=(TextView) view.findViewById(R.id.lblItemName);
			holder.Quantity=(TextView) view.findViewById(R.id.lblQuantity);
			holder.Amount=(TextView) view.findViewById(R.id.lblAmount);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		EMobileItem1 current = data.get(position);
		holder.ItemName.setText(current.ItemName);
		// Quantity and amount are rounded with the company's country code, as in the report PDF.
		holder.Quantity.setText(Utility.roundOff3Decimal(countryCode, current.MainQuantity));
		holder.Amount.setText(Utility.roundOff3Decimal(countryCode, current.Amount));
		view.setTag(holder);
		return view;
	}
}
