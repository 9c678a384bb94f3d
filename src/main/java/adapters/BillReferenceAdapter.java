/*
 * Turns a list of bill reference details into list rows showing date, type name, number, voucher
 * code, type and a signed amount. Rows are recycled through a ViewHolder kept as the view's tag.
 * Each bind rewrites every field, so no value from an earlier record stays on a reused row. The
 * adapter only displays data and holds no selection state.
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

import entities.EMobileBillReferenceDetails;

import java.text.ParseException;
import java.util.List;

import utilities.Utility;

public class BillReferenceAdapter extends BaseAdapter {
    Context context = null;
    LayoutInflater inflater = null;
    List<EMobileBillReferenceDetails> data = null;
    int countryCode;
    ViewHolder holder = null;

    public BillReferenceAdapter(Context context, List<EMobileBillReferenceDetails> data, int countryCode){
        this.context = context;
        this.data = data;
        this.countryCode = countryCode;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.acc_drill_bills_receivable_adapter, parent, false);
            holder.billDate = (TextView) convertView.findViewById(R.id.lblDate);
            holder.billTypeName = (TextView) convertView.findViewById(R.id.lblType);
            holder.billNumber = (TextView) convertView.findViewById(R.id.lblNumber);
            holder.billAmount = (TextView) convertView.findViewById(R.id.amount);
            holder.billVoucherCode = (TextView) convertView.findViewById(R.id.voucherCode);
            holder.billType = (TextView) convertView.findViewById(R.id.voucherType);
            holder.sign = (TextView) convertView.findViewById(R.id.sign);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EMobileBillReferenceDetails ref = data.get(position);
        try {
            // The date is parsed with the true flag and then reformatted. A parse failure is
            // logged and clears the date text.
            holder.billDate.setText("" + Utility.convertDateToString(Utility.convertStringToDate(ref.DateString, true)));
        } catch (ParseException e) {
            holder.billDate.setText("");
            e.printStackTrace();
        }
        // The amount is shown as its absolute value with a separate sign marker. For example,
        // -250.5 displays the formatted 250.5 with a red (-), while zero and positive amounts get
        // a blue (+).
        if (ref.Amount< 0) {
            // The formatting depends on the countryCode passed to the constructor.
            holder.billAmount.setText(Utility.roundOff3Decimal(countryCode, ref.Amount* -1));
            holder.sign.setText("(-)");
            holder.sign.setTextColor(Color.parseColor("#ED1C24"));
        } else {
            holder.billAmount.setText(Utility.roundOff3Decimal(countryCode, ref.Amount));
            holder.sign.setText("(+)");
            holder.sign.setTextColor(Color.BLUE);
        }
        // Number must not be null, because it is trimmed before display.
        holder.billNumber.setText(String.valueOf(ref.Number.trim()));
        // The type name is followed by two spaces and a dash; a TypeName of Sales displays as
        // "Sales  - ".
        holder.billTypeName.setText(ref.TypeName + "  - ");
        holder.billVoucherCode.setText(String.valueOf(ref.Code));
        holder.billType.setText(String.valueOf(ref.Type));

        // On a recycled row this stores the same holder that was read from the tag.
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EMobileBillReferenceDetails getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row ID is simply the position.
        return position;
    }


    private class ViewHolder {
        private TextView billDate = null;
        private TextView billType = null;
        private TextView billNumber = null;
        private TextView billAmount = null;
        private TextView billVoucherCode = null;
        private TextView billTypeName = null;
        private TextView sign = null;

    }
}
