/*
 * Binds a list of EMobileDrillOrder records to list-view rows, one row per order, showing item,
 * order and due dates, reference code and number, quantities, price, unit and amount. getView
 * recycles rows through a ViewHolder stored as the row's tag. It formats numbers through
 * Utility.roundOff3Decimal with the countryCode given at construction and shows negative
 * quantities and amounts as their absolute values. The order list is held by reference, so the
 * remove overloads change the caller's list and then call notifyDataSetChanged. A
 * SparseBooleanArray keyed by list position tracks selected rows; toggleSelection and selectView
 * change it and refresh, and remove(SparseBooleanArray) deletes the marked rows.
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

public class PendingSaleOrderReportAdapter extends BaseAdapter 
{
	/**
	 * Holder of the row being bound; it is reassigned on every getView call, so it only has
	 * meaning during that call.
	 */
	ViewHolder holder = null;
	Context context;
	List<EMobileDrillOrder> data;
	int countryCode;
	/**
	 * Positions of selected rows; only keys with value true are kept, because selectView deletes a
	 * key instead of storing false.
	 */
	SparseBooleanArray selectedItemsIds = null;
	LayoutInflater inflater;
	
	public PendingSaleOrderReportAdapter(Context context, List<EMobileDrillOrder> data, int countryCode) {
		this.context= context;
		this.data=data;
		this.countryCode = countryCode;
		selectedItemsIds = new SparseBooleanArray();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// A new row is inflated and its TextViews are looked up once; a recycled row brings back
		// the holder that was set as its tag at the end of this method.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.inv_drill_pending_sale_order_adapter, parent, false);
			holder.itemName		=  (TextView)convertView.findViewById(R.id.lblItemName);
			holder.orderDate	=  (TextView)convertView.findViewById(R.id.lblDate);	
			holder.orderQuantity=  (TextView)convertView.findViewById(R.id.lblQuantity);
			holder.orderDueDate	=  (TextView)convertView.findViewById(R.id.lblDueDate);
			holder.orderBalance	=  (TextView)convertView.findViewById(R.id.lblBalance);
			holder.orderPrice	=  (TextView)convertView.findViewById(R.id.lblPrice);
			holder.orderUnitName =  (TextView)convertView.findViewById(R.id.lblUnitName);
			holder.orderRefCode =  (TextView)convertView.findViewById(R.id.lblRefCode);
			holder.orderRefNo=  (TextView)convertView.findViewById(R.id.lblRefNo);
			holder.pendingQuantity	=  (TextView)convertView.findViewById(R.id.lblPendingQuantity);
			
			
		}
		else
			holder = (ViewHolder)convertView.getTag();
		EMobileDrillOrder order = data.get(position);
		
		// Parses with the true flag first and falls back to false. If both throw, the date view is
		// cleared.
		try {
			holder.orderDate.setText(Utility.convertDateToString(Utility.convertStringToDate(order.DateString, true)));
		} catch (ParseException e) {
			try {
				holder.orderDate.setText(Utility.convertDateToString(Utility.convertStringToDate(order.DateString, false)));
			} catch (ParseException e1) {
				e1.printStackTrace();
				holder.orderDate.setText("");
			}
		}
		
		// Same two-step parse for the due date; clearing on failure keeps a recycled row from
		// showing the previous order's due date.
		try {
			holder.orderDueDate.setText(Utility.convertDateToString(Utility.convertStringToDate(order.DueDateString, true)));
		} catch (ParseException e) {
			try {
				holder.orderDueDate.setText(Utility.convertDateToString(Utility.convertStringToDate(order.DueDateString, false)));
			} catch (ParseException e1) {
				e1.printStackTrace();
				holder.orderDueDate.setText("");
			}
		}
		
		// The sign is dropped, so a quantity of -4.5 is formatted from 4.5.
		if(order.Quantity < 0)
			holder.orderQuantity.setText(String.valueOf(Utility.roundOff3Decimal(countryCode, order.Quantity*-1)));
		else
			holder.orderQuantity.setText(String.valueOf(Utility.roundOff3Decimal(countryCode, order.Quantity)));	
		holder.orderRefNo.setText(order.ReferenceNumber);
		// left-pad the amount so the values line up on the right
		if(order.Amount < 0){
			String text = Utility.roundOff3Decimal(countryCode, order.Amount*-1);			
        	// The text is preceded by a space and then a run of 30 minus its length, so a
        	// formatted amount of 8 characters asks for 22 padding characters and shorter amounts
        	// get more.
        	holder.orderBalance.setText(" "+ Utility.stringOfSize(30 - text.length(), ' ') +text);
		}
		else{
			String text = Utility.roundOff3Decimal(countryCode, order.Amount);			
        	holder.orderBalance.setText(" "+ Utility.stringOfSize(30 - text.length(), ' ') +text);
		}
		holder.orderRefCode.setText(String.valueOf(order.ReferenceCode));
		holder.orderPrice.setText(String.valueOf(Utility.roundOff3Decimal(countryCode, order.Price)));
		holder.orderUnitName.setText("("+String.valueOf(order.UnitName)+")");
		holder.itemName.setText(order.ItemName);
		// Pending quantity comes from BalQuantity, again shown without its sign, while the
		// quantity column above comes from Quantity.
		if(order.BalQuantity < 0)
			holder.pendingQuantity.setText(Utility.roundOff3Decimal(countryCode, order.BalQuantity*-1));
		else
			holder.pendingQuantity.setText(Utility.roundOff3Decimal(countryCode,order.BalQuantity ));
		
		// Tagging after binding, on both paths, keeps the holder attached to the row for its next
		// reuse.
		convertView.setTag(holder);
		return convertView;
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
		// Row ids are positions, so an id does not stay with an order once rows before it are
		// removed.
		return position;
	}
	
	/**
	 * Removes every element equal to one in the given list, then refreshes the view.
	 */
	public void remove(ArrayList<EMobileDrillOrder> object) {
		data.removeAll(object);
		notifyDataSetChanged();
	}
	public void remove(EMobileDrillOrder object) {
		data.remove(object);
		notifyDataSetChanged();
	}
	
	/**
	 * Removes by index, because an int argument selects the index overload of List.remove.
	 */
	public void remove(int position) {
		data.remove(position);
		notifyDataSetChanged();
	}
	public void remove(SparseBooleanArray selectedIds) {
		int cntChoice = selectedIds.size();
		
		// SparseBooleanArray keeps keys in ascending order, so walking from the last key removes
		// the highest position first and the lower positions still point at the same orders; every
		// key is removed whatever its stored value.
		for (int i = cntChoice - 1; i >= 0; i--) {
			data.remove(selectedIds.keyAt(i));
			
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the live backing list; changes made through it are not followed by
	 * notifyDataSetChanged here.
	 */
	public List<EMobileDrillOrder> getItemList() {
		return data;
	}
	
	@SuppressWarnings("unused")
	private class ViewHolder {
		private TextView itemName= null;
		private TextView orderDate= null;
		private TextView orderQuantity= null;
		private TextView orderDueDate= null;
		private TextView orderRefCode= null;
		private TextView orderPrice= null;
		private TextView orderUnitName= null;
		private TextView orderBalance= null;
		private TextView orderRefNo= null;
		private TextView pendingQuantity= null;
		
		
	}
	public void toggleSelection(int position){
        // A missing key reads as false, so the first toggle of a position selects it.
        selectView(position, !selectedItemsIds.get(position));
    }
	public void removeSelection() {
        // Replaces the array rather than clearing it, so an array obtained earlier from
        // getSelectedIds keeps the old selection.
        selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }
	public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }
	public int getSelectedCount() {
		// Counts keys, which equals the number of selected rows because unselected positions are
		// deleted.
		return selectedItemsIds.size();
	}
	 /**
	  * Positions are stored, not orders; after any removal a stored position refers to whatever
	  * order now sits at that index.
	  */
	 public void selectView(int position, boolean value) {
	        if (value)
	            selectedItemsIds.put(position, value);
	        else
	            selectedItemsIds.delete(position);
	        notifyDataSetChanged();
	    }

}
