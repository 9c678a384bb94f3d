/*
 * Binds EMobileOrder records to rows showing item, order and due dates, reference number, pending
 * quantity with unit, and pending amount. getView reuses rows through a ViewHolder stored as the
 * row tag. It parses each date string with a fallback and clears the view if neither parse works.
 * Negative pending values are shown by their absolute value, formatted with the constructor's
 * countryCode. The list is held by reference: the remove overloads change the caller's list and
 * refresh the view, and selection is a SparseBooleanArray of row positions changed through
 * toggleSelection and selectView.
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

import entities.EMobileOrder;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class PendingSaleOrdersAdapter1 extends BaseAdapter 
{
	/**
	 * Reassigned on every getView call; it only holds the row currently being bound.
	 */
	ViewHolder holder = null;
	Context context;
	List<EMobileOrder> data;
	int countryCode;
	SparseBooleanArray selectedItemsIds = null;
	LayoutInflater inflater;
	
	public PendingSaleOrdersAdapter1(Context context, List<EMobileOrder> data, int countryCode) {
		this.context= context;
		this.data=data;
		this.countryCode = countryCode;
		selectedItemsIds = new SparseBooleanArray();
		inflater = LayoutInflater.from(context);
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// A null convertView means a new row, so the layout is inflated and its six TextViews are
		// looked up once.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.inv_pending_sale_orders_adapter1, parent, false);
			holder.orderItem			=  (TextView)convertView.findViewById(R.id.lblItem);
			holder.orderDate		=  (TextView)convertView.findViewById(R.id.lblDate);
			holder.orderDueDate		=  (TextView)convertView.findViewById(R.id.lblDueDate);
			holder.orderReferenceNumber		=  (TextView)convertView.findViewById(R.id.lblReferenceNumber);
			holder.orderPendingQuantity	=  (TextView)convertView.findViewById(R.id.lblPendingQuantity);
			holder.orderPendingAmount	=  (TextView)convertView.findViewById(R.id.lblPendingAmount);
			
		}
		else
			holder = (ViewHolder)convertView.getTag();
		EMobileOrder order = data.get(position);
		
		holder.orderItem.setText(order.ItemName);
		// Parses with the true flag first and falls back to false. If both throw, the date view is
		// cleared, so a recycled row shows no old date.
		try {
			holder.orderDate.setText(Utility.convertDateToString(Utility.convertStringToDate(order.DateString, true)));
		} catch (ParseException e) {
			try {
				holder.orderDate.setText(Utility.convertDateToString(Utility.convertStringToDate(order.DateString, false)));
			} catch (ParseException e1) {
				holder.orderDate.setText("");
				e1.printStackTrace();
			}
		}
		// The due date takes the same two-step parse as the order date above.
		try {
			holder.orderDueDate.setText(Utility.convertDateToString(Utility.convertStringToDate(order.DueDateString, true)));
		} catch (ParseException e) {
			try {
				holder.orderDueDate.setText(Utility.convertDateToString(Utility.convertStringToDate(order.DueDateString, false)));
			} catch (ParseException e1) {
				holder.orderDueDate.setText("");
				e1.printStackTrace();
			}
		}
		// left-pad quantity and unit so the values line up on the right
		if(order.PendingQuantity < 0){
        	// The unit name is appended after a space before padding, so its length counts: a
        	// 5-character number with unit "kg" gives 8 characters and a request for 32 padding
        	// characters after the leading space.
        	String text = Utility.roundOff3Decimal(countryCode, order.PendingQuantity*-1) + " " + order.UnitName;
        	holder.orderPendingQuantity.setText(" "+ Utility.stringOfSize(40 - text.length(), ' ') +text);
		}
		else{
			String text = Utility.roundOff3Decimal(countryCode, order.PendingQuantity) + " " + order.UnitName;
        	holder.orderPendingQuantity.setText(" "+ Utility.stringOfSize(40 - text.length(), ' ') +text);
		}
		// Pending amount is shown without its sign and without padding.
		if(order.PendingAmount < 0)
			holder.orderPendingAmount.setText(Utility.roundOff3Decimal(countryCode, order.PendingAmount*-1));
		else
			holder.orderPendingAmount.setText(Utility.roundOff3Decimal(countryCode, order.PendingAmount));
		
		holder.orderReferenceNumber.setText(order.ReferenceNumber);
		
		// Tagging on every bind means a newly inflated row carries its holder when it is recycled.
		convertView.setTag(holder);
		return convertView;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public EMobileOrder getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when rows are removed.
		return position;
	}
	
	public void remove(ArrayList<EMobileOrder> object) {
		data.removeAll(object);
		notifyDataSetChanged();
	}
	public void remove(EMobileOrder object) {
		data.remove(object);
		notifyDataSetChanged();
	}
	
	public void remove(int position) {
		data.remove(position);
		notifyDataSetChanged();
	}
	/**
	 * Keys are walked from last to first, which is highest position first, so each removal leaves
	 * the smaller positions still to remove in place; every key is removed whatever its stored
	 * value.
	 */
	public void remove(SparseBooleanArray selectedIds) {
		int cntChoice = selectedIds.size();
		
		for (int i = cntChoice - 1; i >= 0; i--) {
			data.remove(selectedIds.keyAt(i));
			
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the list itself; edits through it do not call notifyDataSetChanged.
	 */
	public List<EMobileOrder> getItemList() {
		return data;
	}
	
	/**
	 * Holds the row's six TextViews so that binding avoids repeated findViewById calls.
	 */
	private class ViewHolder {
		private TextView orderItem= null;
		private TextView orderDate= null;
		private TextView orderDueDate= null;
		private TextView orderReferenceNumber= null;
		private TextView orderPendingQuantity= null;
		private TextView orderPendingAmount= null;
	}
	public void toggleSelection(int position){
        selectView(position, !selectedItemsIds.get(position));
    }
	public void removeSelection() {
        // A new array replaces the old one, so callers holding the old array from getSelectedIds
        // still see the former selection.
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
	  * Only true is stored, and false deletes the key, keeping getSelectedCount equal to the
	  * number of selected positions.
	  */
	 public void selectView(int position, boolean value) {
	        if (value)
	            selectedItemsIds.put(position, value);
	        else
	            selectedItemsIds.delete(position);
	        notifyDataSetChanged();
	    }

}
