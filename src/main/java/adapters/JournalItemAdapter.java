/*
 * Lists journal voucher lines (EMobileAccount) with account name, credit or debit mode, amount and
 * short narration, plus a menu icon on each row. Tapping the icon opens a themed PopupMenu. The
 * chosen item id and the row position go to adapterItemMenuClick on the context when it is an
 * AddJournalVoucherActivity or EditJournalVoucherActivity. Whether rows are enabled follows the
 * ListViewEx container when one is given. A SparseBooleanArray of selected positions sits beside
 * the backing list, and every mutator calls notifyDataSetChanged.
 */
package adapters;

import activities.AddJournalVoucherActivity;
import activities.EditJournalVoucherActivity;

import aloof.peddle.R;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import controls.ListViewEx;

import entities.EMobileAccount;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class JournalItemAdapter extends BaseAdapter {
	
	Context context;
	ListViewEx container;
	LayoutInflater inflater;
	/**
	 * Country code passed to Utility.roundOff3Decimal when each row's amount is formatted.
	 */
	int countryCode;
	List<EMobileAccount> data;
	SparseBooleanArray selectedItemsIds;
	ViewHolder holder = null;
	
	public JournalItemAdapter(Context context, ListViewEx container, List<EMobileAccount> data, int companyCountryCode) {
		this.context = context;
		this.container = container;
		this.data = data;
		this.countryCode = companyCountryCode;
		selectedItemsIds = new SparseBooleanArray();
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * A single listener instance is shared by every row's menu icon, and it learns which row was
	 * tapped from the icon's tag, which getView sets to the current position.
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final int position = (int)((ImageView)v).getTag();
			// When the row is disabled the tap is ignored and no menu appears.
			if (!isEnabled(position))
				return;
				
			ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
			PopupMenu popup = new PopupMenu(ctw, v);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.voucher_item_option_menu, popup.getMenu());
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (context instanceof AddJournalVoucherActivity)
						((AddJournalVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);
					else
					if (context instanceof EditJournalVoucherActivity)
						((EditJournalVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);
					// The activity handler above has already run, and returning false tells
					// PopupMenu the click was not consumed by this listener.
					return false;
				}
			});
			popup.show();
		}
		
	};
	
	@Override
	public View getView(int position, View view, ViewGroup parent)  {
		if (view == null) {
			view = inflater.inflate(R.layout.acc_journal_item_adapter, parent, false);
			holder = new ViewHolder();
			holder.itemAccount = (TextView) view.findViewById(R.id.lblAccount);
			holder.itemMode = (TextView) view.findViewById(R.id.lblMode);
			holder.itemAmount = (TextView) view.findViewById(R.id.lblAmount);
			holder.itemDesc = (TextView) view.findViewById(R.id.lblDesc);
			holder.itemMenu = (ImageView) view.findViewById(R.id.imgMenu);
			// The listener is attached only when the row view is first inflated, and recycled
			// views keep it.
			holder.itemMenu.setOnClickListener(menuClickListener);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		EMobileAccount current = data.get(position);
		holder.itemAccount.setText(current.AccountName);
		// AmountType 1 shows "Cr." in blue, and any other value, such as 0 or 2, shows "Dr." in
		// red.
		if (current.AmountType == 1) {
			holder.itemMode.setText("Cr.");
			holder.itemMode.setTextColor(Color.BLUE);
		} else {
			holder.itemMode.setText("Dr.");
			holder.itemMode.setTextColor(Color.RED);
		}
		holder.itemAmount.setText(Utility.roundOff3Decimal(countryCode, current.Amount));
		holder.itemDesc.setText(current.ShortNarration);
		
		// This tag is set again on every bind because a recycled view may now show a different
		// position, and the menu listener reads it.
		holder.itemMenu.setTag(position);
		view.setTag(holder);
		return view;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Without a container the default BaseAdapter rule applies. With one, every row shares the
		// container's single enabled flag.
		if (container == null)
			return super.isEnabled(position);
		return container.isItemEnabled();
	}
	
	private class ViewHolder {
		private TextView itemAccount = null;
		private TextView itemMode = null;
		private TextView itemAmount = null;
		private TextView itemDesc = null;
		private ImageView itemMenu = null;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public EMobileAccount getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void remove(ArrayList<EMobileAccount> selected) {
		data.removeAll(selected);
		notifyDataSetChanged();
	}
	
	public void remove(EMobileAccount selected) {
		data.remove(selected);
		notifyDataSetChanged();
	}
	
	public void remove(int selected) {
		data.remove(selected);
		notifyDataSetChanged();
	}
	
	/**
	 * Keys are used as indices through List.remove(int), and every key is removed whatever its
	 * stored value.
	 */
	public void remove(SparseBooleanArray selectedItemsIds) {
		int n = selectedItemsIds.size();
		// Remove from the end so earlier removals do not shift later positions
		for(int i = n - 1; i >= 0; i --) {
			data.remove(selectedItemsIds.keyAt(i));
		}
		notifyDataSetChanged();
	}
	
	public List<EMobileAccount> getItemList() {
		return data;
	}
	
	public void toggleSelection(int position) {
		// An absent key reads as false, so toggling an unselected row selects it.
		selectView(position, !selectedItemsIds.get(position));
	}

	public void removeSelection() {
		// The old array is replaced rather than cleared, so an array returned earlier by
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
}
