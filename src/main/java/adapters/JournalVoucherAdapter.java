/*
 * Lists journal vouchers (EMobileJournalVoucher) with date, number, an MID label, amount and
 * company name, plus a menu icon on each row. The icon opens a PopupMenu built from
 * voucher_list_option_menu. The chosen item id and the row position go to adapterItemMenuClick on
 * the context when it is a ListJournalVoucherActivity or SearchJournalVoucherActivity. Each row's
 * amount is formatted with the country code of the company looked up for that voucher's user and
 * company ids. A SparseBooleanArray of selected positions is kept beside the list, and every
 * mutator calls notifyDataSetChanged.
 */
package adapters;

import activities.ListJournalVoucherActivity;
import activities.SearchJournalVoucherActivity;

import aloof.peddle.R;

import android.content.Context;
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

import business.MobileCompanyFull;

import controls.ListViewEx;

import entities.EMobileCompanyFull;
import entities.EMobileJournalVoucher;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class JournalVoucherAdapter extends BaseAdapter {
	
	Context context;
	ListViewEx container;
	LayoutInflater inflater;
	List<EMobileJournalVoucher> data;
	SparseBooleanArray selectedItemsIds;
	ViewHolder holder = null;
	
	public JournalVoucherAdapter(Context context, ListViewEx container, List<EMobileJournalVoucher> data) {
		this.context = context;
		this.container = container;
		this.data = data;
		selectedItemsIds = new SparseBooleanArray();
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Shared by every row's menu icon, it reads the row from the icon's tag, which getView
	 * refreshes on each bind. No enabled check is made before the menu opens.
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final int position = (int)((ImageView)v).getTag();
				
			ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
			PopupMenu popup = new PopupMenu(ctw, v);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.voucher_list_option_menu, popup.getMenu());
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (context instanceof ListJournalVoucherActivity)
						((ListJournalVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);
					else
					if (context instanceof SearchJournalVoucherActivity)
						((SearchJournalVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);
					// If the context is neither activity, the choice is dropped. Returning false
					// tells PopupMenu the click was not consumed here.
					return false;
				}
			});
			popup.show();
		}
		
	};
	
	@Override
	public View getView(int position, View view, ViewGroup parent)  {
		if (view == null) {
			view = inflater.inflate(R.layout.acc_journal_voucher_adapter, parent, false);
			holder = new ViewHolder();
			holder.itemDate = (TextView) view.findViewById(R.id.lblDate);
			holder.itemNumber = (TextView) view.findViewById(R.id.lblNumber);
			holder.itemMID = (TextView) view.findViewById(R.id.lblMID);
			holder.itemAmount = (TextView) view.findViewById(R.id.lblAmount);
			holder.itemCompany = (TextView) view.findViewById(R.id.lblCompany);
			holder.itemMenu = (ImageView) view.findViewById(R.id.imgMenu);
			// The listener is attached once, when the row is inflated, and recycled rows keep it.
			holder.itemMenu.setOnClickListener(menuClickListener);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		EMobileJournalVoucher current = data.get(position);
		holder.itemDate.setText(current.DateString);
		holder.itemNumber.setText(current.Number);
		// The MID is shown with a fixed prefix, e.g. MID 42 becomes "MID-42".
		holder.itemMID.setText("MID-" + current.MID);
		// A company lookup runs on every bind, so each row formats its amount with its own
		// company's country code rather than one code for the whole list.
		MobileCompanyFull MC = new MobileCompanyFull(context);
		EMobileCompanyFull Company = MC.getCompany(current.UserID, current.CompanyID);
		holder.itemAmount.setText(Utility.roundOff3Decimal(Company.CountryCode, current.Amount));
		holder.itemCompany.setText(current.CompanyName);
		
		// This tag is updated on every bind since the recycled icon may now stand for another
		// position.
		holder.itemMenu.setTag(position);
		view.setTag(holder);
		return view;
	}
	
	private class ViewHolder {
		private TextView itemDate = null;
		private TextView itemNumber = null;
		private TextView itemMID = null;
		private TextView itemAmount = null;
		private TextView itemCompany = null;
		private ImageView itemMenu = null;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public EMobileJournalVoucher getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift after a removal.
		return position;
	}
	
	public void remove(ArrayList<EMobileJournalVoucher> selected) {
		data.removeAll(selected);
		notifyDataSetChanged();
	}
	
	public void remove(EMobileJournalVoucher selected) {
		data.remove(selected);
		notifyDataSetChanged();
	}
	
	public void remove(int selected) {
		data.remove(selected);
		notifyDataSetChanged();
	}
	
	/**
	 * Each key is passed to List.remove(int) as an index, whatever its stored value.
	 */
	public void remove(SparseBooleanArray selectedItemsIds) {
		int n = selectedItemsIds.size();
		// Remove from the end so earlier removals do not shift later positions
		for(int i = n - 1; i >= 0; i --) {
			data.remove(selectedItemsIds.keyAt(i));
		}
		notifyDataSetChanged();
	}
	
	public List<EMobileJournalVoucher> getItemList() {
		return data;
	}
	
	public void toggleSelection(int position) {
		// A missing key reads as false, so the first toggle selects the row.
		selectView(position, !selectedItemsIds.get(position));
	}

	public void removeSelection() {
		// A fresh array replaces the old one, so references obtained from getSelectedIds still see
		// the previous selection.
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
