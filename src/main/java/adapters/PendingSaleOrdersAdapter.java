/*
 * Binds EMobileOrder records to rows showing account name, price, pending quantity and pending
 * amount. getView reuses rows through a ViewHolder kept in the row tag and sets the price view's
 * width on each bind. It shows negative pending values by their absolute value, formatted with the
 * constructor's countryCode. The order list is shared with the caller and edited in place by the
 * remove overloads, and row selection is kept as a SparseBooleanArray of positions.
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

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class PendingSaleOrdersAdapter extends BaseAdapter 
{
	ViewHolder holder = null;
	Context context;
	List<EMobileOrder> data;
	int countryCode;
	SparseBooleanArray selectedItemsIds = null;
	LayoutInflater inflater;
	
	public PendingSaleOrdersAdapter(Context context, List<EMobileOrder> data, int countryCode) {
		this.context= context;
		this.data=data;
		this.countryCode = countryCode;
		selectedItemsIds = new SparseBooleanArray();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// Only a newly inflated row needs its four TextViews found; a recycled one returns its
		// holder from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.inv_pending_sale_orders_adapter, parent, false);
			holder.orderParty			=  (TextView)convertView.findViewById(R.id.lblParty);
			holder.orderPrice		=  (TextView)convertView.findViewById(R.id.lblPrice);
			holder.orderPendingQuantity	=  (TextView)convertView.findViewById(R.id.lblPendingQuantity);
			holder.orderPendingAmount	=  (TextView)convertView.findViewById(R.id.lblPendingAmount);
			
		}
		else
			holder = (ViewHolder)convertView.getTag();
		EMobileOrder order = data.get(position);
		
		holder.orderParty.setText(order.AccountName);
		// TextView.setWidth takes pixels, so the price column is set to exactly 200 pixels on
		// every bind.
		holder.orderPrice.setWidth(200);
		holder.orderPrice.setText(Utility.roundOff3Decimal(countryCode, order.Price));
		
		// Both pending values drop their sign, so -12 is formatted from 12.
		if(order.PendingQuantity < 0)
			holder.orderPendingQuantity.setText(Utility.roundOff3Decimal(countryCode, order.PendingQuantity*-1));
		else
			holder.orderPendingQuantity.setText(Utility.roundOff3Decimal(countryCode, order.PendingQuantity));
		if(order.PendingAmount < 0)
			holder.orderPendingAmount.setText(Utility.roundOff3Decimal(countryCode, order.PendingAmount*-1));
		else
			holder.orderPendingAmount.setText(Utility.roundOff3Decimal(countryCode, order.PendingAmount));
		
		// Set on every bind so that a newly inflated row also carries its holder.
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
	public void remove(SparseBooleanArray selectedIds) {
		int cntChoice = selectedIds.size();
		
		// Removes from the highest position down, since SparseBooleanArray keys are ascending; any
		// key is removed regardless of its value.
		for (int i = cntChoice - 1; i >= 0; i--) {
			data.remove(selectedIds.keyAt(i));
			
		}
		notifyDataSetChanged();
	}
	
	public List<EMobileOrder> getItemList() {
		return data;
	}
	
	private class ViewHolder {
		private TextView orderParty= null;
		private TextView orderPrice= null;
		private TextView orderPendingQuantity= null;
		private TextView orderPendingAmount= null;
	}
	public void toggleSelection(int position){
        // SparseBooleanArray.get returns false for an absent key, so a position not yet seen
        // becomes selected.
        selectView(position, !selectedItemsIds.get(position));
    }
	public void removeSelection() {
        // Replaces the array, which leaves earlier results of getSelectedIds unchanged.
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
	  * False deletes the key instead of storing it, which keeps size() equal to the selected
	  * count.
	  */
	 public void selectView(int position, boolean value) {
	        if (value)
	            selectedItemsIds.put(position, value);
	        else
	            selectedItemsIds.delete(position);
	        notifyDataSetChanged();
	    }

}
