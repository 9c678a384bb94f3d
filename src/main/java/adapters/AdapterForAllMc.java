/*
 * Lists stock per godown for one item: each row shows the godown name and its closing stock,
 * formatted by Utility.roundOff3Decimal with the adapter's countryCode. Views are recycled through
 * a ViewHolder kept as each row's tag. The list passed in is read directly, not copied.
 */
package adapters;

import aloof.peddle.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import entities.EMobileGodownStock;

import java.util.List;

import utilities.Utility;

public class AdapterForAllMc extends BaseAdapter {

	Context context;
	List<EMobileGodownStock> data;
	LayoutInflater inflater;
	int countryCode;
	/**
	 * getView either creates a new holder or reads one from the tag before using it, so this
	 * initial instance is replaced before it is ever read.
	 */
	ViewHolder holder = new ViewHolder();

	public AdapterForAllMc(Context context, List<EMobileGodownStock> data, int countryCode) {
		this.context = context;
		this.data = data;
		this.countryCode = countryCode;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public EMobileGodownStock getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.inv_drill_all_mc_adapter, parent, false);
			holder.godown = (TextView) view.findViewById(R.id.lblGodown);
			holder.quantity = (TextView) view.findViewById(R.id.lblQuantity);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		EMobileGodownStock model = data.get(position);
		holder.godown.setText(model.GodownName);

		// Both branches print a magnitude: a closing stock of -12 is shown as 12, the same as +12,
		// so no sign appears in this row.
		if (model.ClosingStock < 0) {
			holder.quantity.setText(String.valueOf(Utility.roundOff3Decimal(
					countryCode, (model.ClosingStock * -1))));
		} else {
			holder.quantity.setText(String.valueOf(Utility.roundOff3Decimal(
					countryCode, model.ClosingStock)));
		}

		view.setTag(holder);
		return view;
	}

	private class ViewHolder {
		private TextView godown = null;
		private TextView quantity = null;
	}
}
