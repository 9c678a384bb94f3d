/*
 * Binds a list of EMobileDrillOrder rows to report row views. Each row shows the item name, order
 * and due dates, quantity with its unit, price, amount, pending balance quantity, and reference
 * code and number. getView inflates a new row or reuses a recycled one, caches its TextViews in a
 * ViewHolder kept as the row's tag, and fills them from the order at that position. The remove
 * overloads change the list passed to the constructor and then call notifyDataSetChanged.
 * Selection is tracked apart from the data, in a SparseBooleanArray keyed by position.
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

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class PendingPurchaseOrderReportAdapter extends BaseAdapter {
	/**
	 * Reassigned on every getView call, so it only refers to the holder of the row being bound at
	 * that moment.
	 */
	ViewHolder holder = null;
	int countryCode;
	Context context;
	/**
	 * The caller's list is stored by reference, so the remove methods change that same list, and
	 * outside changes only show after notifyDataSetChanged.
	 */
	List<EMobileDrillOrder> data;
	/**
	 * Holds only true entries keyed by list position, because selectView deletes a key instead of
	 * storing false.
	 */
	SparseBooleanArray selectedItemsIds;
	LayoutInflater inflater;

	public PendingPurchaseOrderReportAdapter(Context context, List<EMobileDrillOrder> data, int countryCode) {
		this.context = context;
		this.data = data;
		this.countryCode = countryCode;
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
		// The position doubles as the id, so ids are not stable: after a removal, each later row's
		// id drops by one.
		return position;
	}
	
	public void remove(ArrayList<EMobileDrillOrder> ItemsToRemove){
		// removeAll drops every element equal to any element of the argument, judged by the
		// elements' equals.
		data.removeAll(ItemsToRemove);
		notifyDataSetChanged();
	}

	public void remove(EMobileDrillOrder object) {
		data.remove(object);
		notifyDataSetChanged();
	}

	public void remove(int position) {
        // An int argument selects List.remove(int), so this removes by index and throws
        // IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
        data.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Every key is removed whatever its stored value; SparseBooleanArray keeps keys ascending, so
	 * keys {1, 4} remove index 4 and then index 1.
	 */
	public void remove(SparseBooleanArray positions) {
		// Highest positions first so earlier removals don't shift the remaining ones
		for (int i = positions.size() - 1; i >= 0; i--)
			data.remove(positions.keyAt(i));
		notifyDataSetChanged();
	}

	public List<EMobileDrillOrder> getItemList() {
		// Returns the live backing list, the same one getView reads.
		return data;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// With no recycled row, a new one is inflated with attachToRoot false, leaving the parent
		// to add it. Otherwise the holder saved as the tag on an earlier bind is reused.
		if (row == null) {
			holder = new ViewHolder();
            row = inflater.inflate(R.layout.inv_drill_pending_purchase_order_adapter, parent, false);
			holder.itemName = (TextView) row.findViewById(R.id.lblItemName);
			holder.orderDate = (TextView) row.findViewById(R.id.lblDate);
			holder.orderQuantity = (TextView) row.findViewById(R.id.lblQuantity);
			holder.orderDueDate=(TextView)row.findViewById(R.id.lblDueDate);
			holder.orderAmount=(TextView)row.findViewById(R.id.lblBalance);
			holder.orderPrice=(TextView)row.findViewById(R.id.lblPrice);
			holder.orderUnitName=(TextView)row.findViewById(R.id.lblUnitName);
			holder.orderRefCode=(TextView)row.findViewById(R.id.lblRefCode);
			holder.orderRefNo=(TextView)row.findViewById(R.id.lblRefNo);
			holder.pendingQuantity=(TextView)row.findViewById(R.id.lblPendingQuantity);
		} else {
			holder = (ViewHolder) row.getTag();
		}


        EMobileDrillOrder order = data.get(position);
        // The date is parsed with the flag set and, on a ParseException, again with it cleared. If
        // both fail, the stack trace is printed and the field is cleared.
        try{
			holder.orderDate.setText(Utility.convertDateToString(Utility.convertStringToDate(order.DateString,true)));
		}catch(ParseException ex){
			try {
				holder.orderDate.setText(Utility.convertDateToString(Utility.convertStringToDate(order.DateString,false)));
			} catch (ParseException e) {
				e.printStackTrace();
				holder.orderDate.setText("");
			}
		}
		// The due date is parsed on its own, so a failure here leaves the order date already set.
		// Only ParseException is caught; any other exception leaves getView.
		try{
			holder.orderDueDate.setText(Utility.convertDateToString(Utility.convertStringToDate(order.DueDateString,true)));
		}catch(ParseException ex){
			try {
				holder.orderDueDate.setText(Utility.convertDateToString(Utility.convertStringToDate(order.DueDateString,false)));
			} catch (ParseException e) {
				e.printStackTrace();
				holder.orderDueDate.setText("");
			}
		}
		// Negative quantities are shown as their absolute value, e.g. -2.5 is formatted as 2.5 by
		// roundOff3Decimal for countryCode.
		if (order.Quantity<0) {
            holder.orderQuantity.setText(String.valueOf(Utility.roundOff3Decimal(countryCode,order.Quantity*-1)));
        } else {
            holder.orderQuantity.setText(String.valueOf(Utility.roundOff3Decimal(countryCode,order.Quantity)));
        }
        holder.orderRefNo.setText(order.ReferenceNumber);
		// Right-align the amount by left-padding it to a fixed width
		if (order.Amount<0) {
			String i=Utility.roundOff3Decimal(countryCode,order.Amount*-1);
			// The pad count is 30 minus the formatted length, so a 9-character figure gets 30 - 9
			// = 21 pad characters after the leading space.
			holder.orderAmount.setText(" "+Utility.stringOfSize(30-i.length(),' ')+i);
		} else {
			String i=Utility.roundOff3Decimal(countryCode,order.Amount);
            holder.orderAmount.setText(" "+Utility.stringOfSize(30-i.length(),' ')+i);
		}
		holder.orderRefCode.setText(String.valueOf(order.ReferenceCode));
        holder.orderPrice.setText(String.valueOf(Utility.roundOff3Decimal(countryCode,order.Price)));
        // The unit name is wrapped in parentheses, e.g. Kg becomes (Kg).
        holder.orderUnitName.setText("("+order.UnitName+")");
		holder.itemName.setText(order.ItemName);
		if (order.BalQuantity<0) {
            holder.pendingQuantity.setText(Utility.roundOff3Decimal(countryCode,order.BalQuantity* -1));
        } else {
            holder.pendingQuantity.setText(Utility.roundOff3Decimal(countryCode,order.BalQuantity));
        }
		
        // The tag is set on both new and recycled rows, so the next reuse of this row finds its
        // holder.
        row.setTag(holder);
        return row;
	}
	
	public void toggleSelection(int position) {
		// SparseBooleanArray.get returns false for an absent key, so toggling an unselected
		// position selects it.
		selectView(position, !selectedItemsIds.get(position));
	}

	public void removeSelection() {
		// The array is replaced rather than cleared, so an array obtained earlier from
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
	
	
	
	 /**
	  * Keys are positions at the time of selection; removing rows shifts later positions, so a key
	  * then refers to whatever row sits there.
	  */
	 public void selectView(int position, boolean value) {
			if (value)
				selectedItemsIds.put(position, value);
			else
				selectedItemsIds.delete(position);
			notifyDataSetChanged();
		}
	
	/**
	 * Caches the TextViews found once per inflated row, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private TextView itemName = null;
		private TextView orderDate = null;
		private TextView orderQuantity = null;
		private TextView orderDueDate = null;
		private TextView orderRefCode = null;
		private TextView orderPrice = null;
		private TextView orderUnitName = null;
		private TextView orderAmount = null;
		private TextView orderRefNo = null;
		private TextView pendingQuantity = null;
	}

}
