/*
 * Shows LocationInfo entries as rows of latitude, longitude and address, with a parallel set of
 * selected row positions. The remove overloads edit the backing list, and the selection methods
 * edit a SparseBooleanArray keyed by position. Both paths call notifyDataSetChanged. getView
 * reuses row views through a ViewHolder stored in each view's tag.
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

import java.util.ArrayList;
import java.util.List;

import utilities.LocationInfo;
import utilities.Utility;

public class LocationItemAdapter extends BaseAdapter {

	LayoutInflater inflater;
	ViewHolder holder =null;
	Context context;
	List<LocationInfo> data;
	/**
	 * Holds only selected positions, because selectView deletes a key instead of storing false, so
	 * size() is the selected count.
	 */
	SparseBooleanArray selectedItemsIds;
	
	public LocationItemAdapter(Context context, List<LocationInfo> data) {
		this.context=context;
		this.data=data;
		selectedItemsIds = new SparseBooleanArray();
		this.inflater = LayoutInflater.from(context);
	}
	
	public void remove(ArrayList<LocationInfo> selected) {
		data.removeAll(selected);
		notifyDataSetChanged();
	}

	public void remove(LocationInfo selected) {
		data.remove(selected);
		notifyDataSetChanged();
	}
	
	public void remove(int selected) {
		data.remove(selected);
		notifyDataSetChanged();
	}
	
	/**
	 * Keys act as list indices through List.remove(int), and every key is removed regardless of
	 * its value.
	 */
	public void remove(SparseBooleanArray selectedItemsIds) {
		int n = selectedItemsIds.size();
		// Remove from the end so earlier removals do not shift later positions
		for(int i = n - 1; i >= 0; i --) {
			data.remove(selectedItemsIds.keyAt(i));
		}
		notifyDataSetChanged();
	}
	
	public List<LocationInfo> getItemList() {
		return data;
	}
	
	public void toggleSelection(int position) {
		selectView(position, !selectedItemsIds.get(position));
	}

	public void removeSelection() {
		// The array is replaced rather than cleared, so an array returned earlier by
		// getSelectedIds keeps its old entries.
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
		private TextView itemLatitude = null;
		private TextView itemLongitude = null;
		private TextView itemAddress = null;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public LocationInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)  {
		if (view == null) {
			view = inflater.inflate(R.layout.gen_location_item_adapter, parent, false);
			holder = new ViewHolder();
			holder.itemLatitude = (TextView) view.findViewById(R.id.lblLatitude);
			holder.itemLongitude = (TextView) view.findViewById(R.id.lblLongitude);
			holder.itemAddress = (TextView) view.findViewById(R.id.lblAddress);
		} else {
			// A recycled view already carries the holder stored in its tag at the end of an
			// earlier bind.
			holder = (ViewHolder) view.getTag();
		}

		LocationInfo current = data.get(position);
		// The coordinates are formatted by Utility.roundOff6Decimal instead of showing the raw
		// double text.
		holder.itemLatitude.setText(Utility.roundOff6Decimal(current.Latitude));
		holder.itemLongitude.setText(Utility.roundOff6Decimal(current.Longitude));
		holder.itemAddress.setText(current.Address);

		view.setTag(holder);
		return view;
	}
}
