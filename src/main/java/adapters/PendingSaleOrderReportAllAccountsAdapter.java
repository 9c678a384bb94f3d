/*
 * Binds EMobileDrillOrder records to rows that show, per account, its name, code, balance
 * quantity, price and balance amount. getView recycles rows through a ViewHolder kept as the row's
 * tag. It shows negative BalQuantity and BalAmount as absolute values, formatted with the
 * countryCode given at construction. The remove overloads edit the caller's list in place and
 * refresh the view. A SparseBooleanArray of row positions records the selection, which
 * toggleSelection, selectView and removeSelection change.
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
import entities.EMobileOrder;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class PendingSaleOrderReportAllAccountsAdapter extends BaseAdapter 
{
	ViewHolder holder = null;
	Context context;
	List<EMobileDrillOrder> data;
	int countryCode;
	SparseBooleanArray selectedItemsIds = null;
	LayoutInflater inflater;
	
	public PendingSaleOrderReportAllAccountsAdapter(Context context, List<EMobileDrillOrder> data, int countryCode) {
		this.context= context;
		this.data=data;
		this.countryCode = countryCode;
		selectedItemsIds = new SparseBooleanArray();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// The five TextViews are inflated and looked up only for a new row; a reused row brings
		// its holder back through its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.inv_drill_all_party_pending_order_adapter, parent, false);
			holder.partyName			=  (TextView)convertView.findViewById(R.id.lblPartyName);	
			holder.orderQuantity=  (TextView)convertView.findViewById(R.id.lblQuantity);
			holder.orderBalance	=  (TextView)convertView.findViewById(R.id.lblBalance);
			holder.orderPrice	=  (TextView)convertView.findViewById(R.id.lblPrice);
			holder.partyCode =  (TextView)convertView.findViewById(R.id.lblPartyCode);			
			
		}
		else
			holder = (ViewHolder)convertView.getTag();
		EMobileDrillOrder order = data.get(position);
		
		holder.partyName.setText(order.AccountName);		
		// The quantity column shows BalQuantity, not Quantity, without its sign.
		if(order.BalQuantity < 0)
			holder.orderQuantity.setText(String.valueOf(Utility.roundOff3Decimal(countryCode, order.BalQuantity*-1)));
		else
			holder.orderQuantity.setText(String.valueOf(Utility.roundOff3Decimal(countryCode, order.BalQuantity)));
		// left-pad the amount so the values line up on the right
		if(order.BalAmount < 0){
			String text = Utility.roundOff3Decimal(countryCode, order.BalAmount*-1);
			
        	// A space, then 30 minus the text length in padding, then the text, so a 6-character
        	// amount asks for 24 padding characters.
        	holder.orderBalance.setText(" "+ Utility.stringOfSize(30 - text.length(), ' ') +text);
		}
		else{
			String text = Utility.roundOff3Decimal(countryCode, order.BalAmount);
			
        	holder.orderBalance.setText(" "+ Utility.stringOfSize(30 - text.length(), ' ') +text);
		}
		holder.orderPrice.setText(String.valueOf(Utility.roundOff3Decimal(countryCode, order.Price)));
		// String.valueOf turns the code into a string before setText, whatever the field's type.
		holder.partyCode.setText(String.valueOf(order.AccountCode));
		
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
		return position;
	}
	
	/**
	 * Elements are matched by equals against the given list, and the view refreshes afterwards.
	 */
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
		
		// Removes from the highest position down, as keys are sorted ascending, so earlier
		// removals do not shift the positions still to be removed.
		for (int i = cntChoice - 1; i >= 0; i--) {
			data.remove(selectedIds.keyAt(i));
			
		}
		notifyDataSetChanged();
	}
	
	/**
	 * The live list, shared with the caller; edits through it do not refresh the view.
	 */
	public List<EMobileDrillOrder> getItemList() {
		return data;
	}
	
	private class ViewHolder {
		private TextView partyName= null;
		private TextView orderQuantity= null;
		private TextView partyCode= null;
		private TextView orderPrice= null;
		private TextView orderBalance= null;
		
	}
	public void toggleSelection(int position){
        selectView(position, !selectedItemsIds.get(position));
    }
	public void removeSelection() {
        // A new array is created, so arrays returned earlier by getSelectedIds keep their old
        // contents.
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
	  * Stores only true values and deletes the key otherwise, so getSelectedCount equals the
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
