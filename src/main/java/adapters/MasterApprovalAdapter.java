/*
 * Shows EMobileMasterEx records as rows of name, type name, creator, added time, rejected-by,
 * rejection time and rejection reason. Both timestamps arrive as strings and are parsed and
 * reformatted through Utility on every bind, with a fallback parse mode. Selection is tracked by
 * row position in a SparseBooleanArray beside the backing list. The remove and selection methods
 * all call notifyDataSetChanged so the list redraws.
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

import entities.EMobileMasterEx;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class MasterApprovalAdapter extends BaseAdapter {

	LayoutInflater inflater;
	ViewHolder holder =null;
	List<EMobileMasterEx> data;
	/**
	 * Only true entries are kept, since selectView deletes a key on false, so size() counts the
	 * selected rows.
	 */
	SparseBooleanArray selectedItemsIds;
	
	Context context;
	
	public MasterApprovalAdapter(Context context, List<EMobileMasterEx> data) {
		this.context=context;
		this.data=data;
		selectedItemsIds = new SparseBooleanArray();
		this.inflater = LayoutInflater.from(context);
	}
	
	public void remove(ArrayList<EMobileMasterEx> selected) {
		data.removeAll(selected);
		notifyDataSetChanged();
	}

	public void remove(EMobileMasterEx selected) {
		data.remove(selected);
		notifyDataSetChanged();
	}
	
	public void remove(int selected) {
		data.remove(selected);
		notifyDataSetChanged();
	}
	
	/**
	 * Keys become indices for List.remove(int), and each key is removed whatever its value.
	 */
	public void remove(SparseBooleanArray selectedItemsIds) {
		int n = selectedItemsIds.size();
		// Remove from the end so earlier removals do not shift later positions
		for(int i = n - 1; i >= 0; i --) {
			data.remove(selectedItemsIds.keyAt(i));
		}
		notifyDataSetChanged();
	}
	
	public List<EMobileMasterEx> getItemList() {
		return data;
	}
	
	public void toggleSelection(int position) {
		// An absent key reads as false, so toggling an unselected row selects it.
		selectView(position, !selectedItemsIds.get(position));
	}

	public void removeSelection() {
		// A fresh array replaces the old one, so references from getSelectedIds still see the old
		// selection.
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
		private TextView masterName = null;
		private TextView masterType = null;
		private TextView masterAddedBy = null;
		private TextView masterAddedTime = null;
		private TextView rejectedBy = null;
		private TextView rejectionTime = null;
		private TextView rejectionReason = null;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public EMobileMasterEx getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids of later rows move after a removal.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)  {
		if (view == null) {
			view = inflater.inflate(R.layout.gen_master_approval_adapter_screen, parent, false);
			holder = new ViewHolder();
			holder.masterName=(TextView) view.findViewById(R.id.lblMasterName);
			holder.masterType=(TextView) view.findViewById(R.id.lblMasterType);
			holder.masterAddedBy=(TextView) view.findViewById(R.id.lblAddedBy);
			holder.masterAddedTime=(TextView) view.findViewById(R.id.lblAddedTime);
			holder.rejectedBy=(TextView) view.findViewById(R.id.lblRejectedBy);
			holder.rejectionTime=(TextView) view.findViewById(R.id.lblRejectionTime);
			holder.rejectionReason=(TextView) view.findViewById(R.id.lblRejectionReason);
		} else {
			// A recycled row reuses the holder stored in its tag at the end of an earlier bind.
			holder = (ViewHolder) view.getTag();
		}

		EMobileMasterEx current = data.get(position);
		
		// The date string is first parsed with the flag true, and a ParseException retries with
		// false. If that also fails, the trace is printed and the label is cleared in this bind.
		try {
			holder.masterAddedTime.setText(Utility.convertDateToString(Utility.convertStringToDate(current.DateString, true)));
		} catch (ParseException e1) {
			try {
				holder.masterAddedTime.setText(Utility.convertDateToString(Utility.convertStringToDate(current.DateString, false)));
			} catch (ParseException e) {
				e.printStackTrace();
				holder.masterAddedTime.setText("");
			}
		}
		// The rejection time goes through the same two-step parse on its own, so a bad added time
		// does not clear it.
		try {
			holder.rejectionTime.setText(Utility.convertDateToString(Utility.convertStringToDate(current.RejectionTimeString, true)));
		} catch (ParseException e1) {
			try {
				holder.rejectionTime.setText(Utility.convertDateToString(Utility.convertStringToDate(current.RejectionTimeString, false)));
			} catch (ParseException e) {
				e.printStackTrace();
				holder.rejectionTime.setText("");
			}
		}
		holder.masterType.setText(current.TypeName);
		holder.masterName.setText(current.Name);
		holder.masterAddedBy.setText(current.CreatedBy);
		holder.rejectedBy.setText(current.RejectedBy);
		holder.rejectionReason.setText(current.RejectionReason);
		
		// The holder is stored after binding so the next reuse of this view finds it.
		view.setTag(holder);
		return view;
	}
}
