/*
 * Shows the order lines behind a pending order as read-only rows (dates, type, voucher code,
 * quantities, narration), with no selection or row menu. getView reformats the order and due dates
 * from their stored strings and shows both quantities without their minus sign, formatted with the
 * country code given to the constructor.
 */
package adapters;

import aloof.peddle.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import entities.EMobileOrderEx;

import java.text.ParseException;
import java.util.List;

import utilities.Utility;

public class PendingOrderDetailsAdapter extends BaseAdapter {

    LayoutInflater inflater;
    /**
     * Shared across getView calls; each row's own holder is kept in its tag.
     */
    ViewHolder holder = null;
    Context context;
    List<EMobileOrderEx> data;
    int countryCode;

    public PendingOrderDetailsAdapter(Context context, List<EMobileOrderEx> data,int countryCode) {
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
    public EMobileOrderEx getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {

            holder = new ViewHolder();
            // Inflated only when no recycled row is passed; a reused row skips the findViewById
            // lookups.
            convertView = inflater.inflate(R.layout.inv_drill_order_details_adapter, parent, false);
            holder.orderDate = (TextView) convertView.findViewById(R.id.orderDate);
            holder.orderDueDate = (TextView) convertView.findViewById(R.id.dueDate);
            holder.orderTypeName = (TextView) convertView.findViewById(R.id.lblType);
            holder.orderVoucherCode = (TextView) convertView.findViewById(R.id.voucherCode);
            holder.orderType = (TextView) convertView.findViewById(R.id.typeCode);
            holder.orderTotalQuantity = (TextView) convertView.findViewById(R.id.totalQuantity);
            holder.orderQuantityAdjusted = (TextView) convertView.findViewById(R.id.qtyAdjusted);
            holder.orderNarration = (TextView) convertView.findViewById(R.id.orderNarration);


        }
        else
            holder = (ViewHolder) convertView.getTag();

            EMobileOrderEx order = data.get(position);

            // On ParseException the stack trace is printed and the label is cleared, so a recycled
            // row does not keep the previous order's date.
            try {
                // The stored string is parsed into a date and then turned back into text, so the
                // row shows the reformatted date rather than the raw string.
                holder.orderDate.setText("" + Utility.convertDateToString(Utility.convertStringToDate(order.DateString,true)));
            } catch (ParseException e) {
                e.printStackTrace();
                holder.orderDate.setText("");
            }
            try {
                holder.orderDueDate.setText("" + Utility.convertDateToString(Utility.convertStringToDate(order.DueDateString,true)));
            } catch (ParseException e) {
                e.printStackTrace();
                holder.orderDueDate.setText("");
            }
            // Negative adjusted quantities are flipped before formatting, so -2.5 and 2.5 both
            // display as the formatted 2.5.
            if (order.AdjustQuantity < 0) {
                holder.orderQuantityAdjusted.setText(Utility.roundOff3Decimal(countryCode, order.AdjustQuantity * -1));
            } else {
                holder.orderQuantityAdjusted.setText(Utility.roundOff3Decimal(countryCode, order.AdjustQuantity));
            }

            // Same sign handling for the total quantity: only the size is shown.
            if (order.Quantity < 0)
                holder.orderTotalQuantity.setText(Utility.roundOff3Decimal(countryCode, order.Quantity * -1));
            else
                holder.orderTotalQuantity.setText(Utility.roundOff3Decimal(countryCode, order.Quantity));

            // String.valueOf turns the code into text, and trim removes surrounding whitespace
            // before it is shown.
            holder.orderVoucherCode.setText(String.valueOf(order.VoucherCode).trim());
            holder.orderTypeName.setText(order.TypeName);
            holder.orderType.setText(String.valueOf(order.Type));
            holder.orderNarration.setText(order.Narration);

            // Set after binding so the holder can be found when this row is recycled.
            convertView.setTag(holder);

        return convertView;
    }

    private class ViewHolder {

        private TextView orderDate = null;
        private TextView orderDueDate = null;
        private TextView orderType = null;
        private TextView orderTotalQuantity = null;
        private TextView orderQuantityAdjusted = null;
        private TextView orderVoucherCode = null;
        private TextView orderTypeName = null;
        private TextView orderNarration = null;
    }
}
