/*
 * Binds a list of EMobileDrillOrder rows to per-account rows. Each row shows the account name and
 * code, pending balance quantity, price and balance amount. getView inflates or recycles a row,
 * caches its TextViews in a ViewHolder stored as the row's tag, and fills them from the order at
 * that position. The remove overloads change the caller's list in place and call
 * notifyDataSetChanged. Row selection is kept in a SparseBooleanArray keyed by position and
 * changed through selectView.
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

import entities.EMobileDrillOrder;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class PendingPurchaseOrderReportAllAccountsAdapter extends BaseAdapter {
	/**
	 * Overwritten by each getView call, so it refers only to the row currently being bound.
	 */
	ViewHolder holder = null;
	int countryCode;
	Context context;
	/**
	 * Kept by reference, so removals here also change the caller's list.
	 */
	List<EMobileDrillOrder> data;
	SparseBooleanArray selectedItemsIds;
	LayoutInflater inflater;

	public PendingPurchaseOrderReportAllAccountsAdapter(Context context, List<EMobileDrillOrder> data, int countryCode) {
		this.context = context;
		this.data = data;
		this.countryCode=countryCode;
		this.selectedItemsIds = new SparseBooleanArray();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public EMobileDrillOrder getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so they drop by one for every row after a removed one.
		return position;
	}
	
	public void remove(ArrayList<EMobileDrillOrder> ItemsToRemove){
		data.removeAll(ItemsToRemove);
		notifyDataSetChanged();
	}

	public void remove(EMobileDrillOrder object) {
		data.remove(object);
		notifyDataSetChanged();
	}

	public void remove(int position) {
        // An int argument removes by index; a position outside the list throws
        // IndexOutOfBoundsException.
        data.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Keys are stored in ascending order, so keys {2, 5} remove index 5 and then index 2, and the
	 * second removal is unaffected by the first.
	 */
	public void remove(SparseBooleanArray positions) {
		// Highest positions first so earlier removals don't shift the remaining ones
		for (int i = positions.size() - 1; i >= 0; i--)
			data.remove(positions.keyAt(i));
		notifyDataSetChanged();
	}

	public List<EMobileDrillOrder> getItemList() {
		return data;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// When nothing is recycled, the row is inflated without attaching it to the parent. A
		// recycled row brings the holder set as its tag below.
		if (row == null) {
			holder = new ViewHolder();
            row = inflater.inflate(R.layout.inv_drill_all_party_pending_order_adapter, parent, false);
			holder.partyName = (TextView) row.findViewById(R.id.lblPartyName);
			holder.orderQuantity = (TextView) row.findViewById(R.id.lblQuantity);
			holder.orderBalance = (TextView) row.findViewById(R.id.lblBalance);
			holder.orderPrice=(TextView)row.findViewById(R.id.lblPrice);
			holder.partyCode=(TextView)row.findViewById(R.id.lblPartyCode);

		} else {
			holder = (ViewHolder) row.getTag();
		}


        EMobileDrillOrder order = data.get(position);
		holder.partyName.setText(order.AccountName);
		// The quantity view shows BalQuantity as an absolute value, so -4 is shown as 4 after
		// formatting.
		if (order.BalQuantity<0) {
            holder.orderQuantity.setText(String.valueOf(Utility.roundOff3Decimal(countryCode,order.BalQuantity*-1)));
        } else {
            holder.orderQuantity.setText(String.valueOf(Utility.roundOff3Decimal(countryCode,order.BalQuantity)));
        }
		// Right-align the balance by left-padding it to a fixed width
		if (order.BalAmount<0) {
			String i=Utility.roundOff3Decimal(countryCode,order.BalAmount*-1);
			// A 12-character figure gets a pad count of 30 - 12 = 18, after one leading space.
			holder.orderBalance.setText(" "+Utility.stringOfSize(30-i.length(), ' ')+i);
		} else {
			String i=Utility.roundOff3Decimal(countryCode,order.BalAmount);
            holder.orderBalance.setText(" "+Utility.stringOfSize(30-i.length(), ' ')+i);
		}
		holder.orderPrice.setText(String.valueOf(Utility.roundOff3Decimal(countryCode,order.Price)));
        holder.partyCode.setText(String.valueOf(order.AccountCode));
        // The tag is set on both paths, so a later recycle of this row can read the holder back.
        row.setTag(holder);
        return row;
	}
	
	public void toggleSelection(int position) {
		// Absent keys read as false, so toggling an unselected position selects it.
		selectView(position, !selectedItemsIds.get(position));
	}

	public void removeSelection() {
		// The array is replaced rather than cleared, so arrays returned earlier by getSelectedIds
		// keep their entries.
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
			// Only true is stored, and false deletes the key, so getSelectedCount equals the
			// number of selected positions.
			if (value)
				selectedItemsIds.put(position, value);
			else
				selectedItemsIds.delete(position);
			notifyDataSetChanged();
		}
	
	private class ViewHolder {
		private TextView partyName = null;
		private TextView orderQuantity = null;
		private TextView partyCode = null;
		private TextView orderPrice = null;
		private TextView orderBalance = null;
	}

}
