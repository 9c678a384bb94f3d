/*
 * Shows stock movements for one item as rows of EMobileStock, placing each ClosingStock value in
 * either an in column or an out column. A new row looks up its TextViews once into a ViewHolder
 * stored as the view's tag, and a recycled row reads that holder back from the tag. Quantities are
 * formatted by Utility.roundOff3Decimal using the countryCode given to the constructor. The list
 * passed in is used without copying.
 */
package adapters;

import aloof.peddle.R;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import entities.EMobileStock;

import java.util.List;

import utilities.Utility;

public class AdapterMcWise extends BaseAdapter {

	Context context;
	List<EMobileStock> data;
	LayoutInflater inflater;
	int countryCode;
	ViewHolder holder = new ViewHolder();
	
	public AdapterMcWise(Context context, List<EMobileStock> data, int countryCode) {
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
	public EMobileStock getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// Lookups for all eleven labels happen only when a row is first inflated.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.inv_drill_mc_wise_adapter, parent, false);
			holder.Date = (TextView) view.findViewById(R.id.lblDate);
			holder.Type = (TextView) view.findViewById(R.id.lblType);
			holder.Number = (TextView) view.findViewById(R.id.lblNumber);
			holder.StockOut = (TextView) view.findViewById(R.id.lblStockOut);
			holder.StockIn = (TextView) view.findViewById(R.id.lblStockIn);
			holder.AmtIn = (TextView) view.findViewById(R.id.lblAmountIn);
			holder.AmtOut = (TextView) view.findViewById(R.id.lblAmountOut);
			holder.labelStockIn = (TextView) view.findViewById(R.id.lblStockInLabel);
			holder.labelStockOut = (TextView) view.findViewById(R.id.lblStockOutLabel);
			holder.voucherCode = (TextView) view.findViewById(R.id.voucherCode);
			holder.lblTypeCode = (TextView) view.findViewById(R.id.lblTypeCode);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		EMobileStock model = data.get(position);
		
		// A negative value goes to the out column as its magnitude with a red "(-)" label, so -5
		// shows as 5 (-); zero or a positive value goes to the in column with a blue "(+)". The
		// opposite column gets the padding from Utility.stringOfSize(40, ' ') and an empty label,
		// which also clears text left over from a recycled row.
		if (model.ClosingStock < 0) {
			holder.StockOut.setText(""
					+ Utility.roundOff3Decimal(countryCode, (model.ClosingStock * -1)));
			holder.labelStockOut.setText("(-)");
			holder.labelStockOut.setTextColor(Color.parseColor("#ED1C24"));
			holder.StockIn.setText(Utility.stringOfSize(40, ' '));
			holder.labelStockIn.setText("");
		} else {
			holder.StockIn.setText(""
					+ Utility.roundOff3Decimal(countryCode, model.ClosingStock));
			holder.labelStockIn.setText("(+)");
			holder.labelStockIn.setTextColor(Color.BLUE);
			holder.StockOut.setText(Utility.stringOfSize(40, ' '));
			holder.labelStockOut.setText("");
		}

		// The holder is re-tagged after binding so the next reuse of this view finds it.
		view.setTag(holder);
		return view;
	}

	private class ViewHolder {
		private TextView Date = null;
		private TextView Type = null;
		private TextView Number = null;
		private TextView StockOut = null;
		private TextView StockIn = null;
		private TextView AmtIn = null;
		private TextView AmtOut = null;
		private TextView labelStockIn = null;
		private TextView voucherCode = null;
		private TextView labelStockOut = null;
		private TextView lblTypeCode = null;
	}
}
