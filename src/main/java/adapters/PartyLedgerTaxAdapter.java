/*
 * Shows EMobileVoucherTax rows: bill sundry name, narration, rate, formatted amount and a (+) or
 * (-) marker from TaxNature. The list is display-only, with no remove or selection methods.
 */
package adapters;

import aloof.peddle.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import entities.EMobileVoucherTax;

import java.util.List;

import utilities.Utility;

public class PartyLedgerTaxAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;
    List<EMobileVoucherTax> data;
    ViewHolder holder = null;
    /**
     * Passed unchanged to Utility.roundOff3Decimal when the tax amount is formatted.
     */
    int countryCode;

    private class ViewHolder {
        private TextView billSundry;
        private TextView narration;
        private TextView taxPercent;
        private TextView amount;
        private TextView taxNature;
    }

    public PartyLedgerTaxAdapter(Context context, List<EMobileVoucherTax> data, int countryCode) {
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
    public Object getItem(int i) {
        // Returns the position, boxed, not the tax record.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Views are found once per inflated row; a recycled row reuses the holder from its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.inv_drill_ledger_inventory_tax_adapter, parent, false);
            holder.billSundry = (TextView) convertView.findViewById(R.id.billSundryName);
            holder.narration = (TextView) convertView.findViewById(R.id.narration);
            holder.taxPercent = (TextView) convertView.findViewById(R.id.taxPercent);
            holder.amount = (TextView) convertView.findViewById(R.id.taxAmount);
            holder.taxNature = (TextView) convertView.findViewById(R.id.taxNature);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EMobileVoucherTax taxRecord = data.get(position);

        holder.billSundry.setText(taxRecord.BillSundryName);

        // A null narration is replaced with an empty string in the record itself, so the record no
        // longer holds null once its row is drawn.
        if (taxRecord.Narration == null)
            taxRecord.Narration = "";

        holder.narration.setText(String.valueOf(taxRecord.Narration));
        // Rate is shown through String.valueOf with no rounding, while Amount goes through
        // roundOff3Decimal with countryCode.
        holder.taxPercent.setText(String.valueOf(taxRecord.Rate));
        holder.amount.setText(Utility.roundOff3Decimal(countryCode, taxRecord.Amount));

        // nature 0 is a deduction, anything else an addition
        if (taxRecord.TaxNature == 0)
            holder.taxNature.setText("(-)");
        else
            holder.taxNature.setText("(+)");

        // Tagging on every call keeps the holder attached to whichever view is returned.
        convertView.setTag(holder);
        return convertView;
    }
}
