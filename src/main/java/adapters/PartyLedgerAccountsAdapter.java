/*
 * Shows EMobileAccount rows with account name, short narration and an amount marked Dr. or Cr. by
 * its sign, formatted by Utility.roundOff3Decimal with the given country code. The adapter only
 * displays the list and has no remove or selection methods.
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

import entities.EMobileAccount;

import java.util.List;

import utilities.Utility;

public class PartyLedgerAccountsAdapter  extends BaseAdapter{

    LayoutInflater inflater;
    Context context;
    List<EMobileAccount> data;
    ViewHolder holder = null;
    /**
     * Passed unchanged to each Utility.roundOff3Decimal call.
     */
    int countryCode;

    private class ViewHolder {
        private TextView accountName = null;
        private TextView narration = null;
        private TextView amount = null;
        private TextView amountMode = null;
    }

    public PartyLedgerAccountsAdapter(Context context, List<EMobileAccount> data, int countryCode) {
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
        // Returns the position itself, boxed as an Integer, not the EMobileAccount at that
        // position.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any exception while binding is printed and swallowed, and the row is still tagged and
        // returned.
        try {
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.acc_drill_ledger_account_adapter, parent, false);
                holder.accountName = (TextView) convertView.findViewById(R.id.accountName);
                holder.narration = (TextView) convertView.findViewById(R.id.narration);
                holder.amount = (TextView) convertView.findViewById(R.id.amount);
                holder.amountMode = (TextView) convertView.findViewById(R.id.lblDr);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            EMobileAccount record = data.get(position);
            holder.accountName.setText(record.AccountName);
            holder.narration.setText(record.ShortNarration);

            // Negative amounts show their absolute value with Dr. in dark red, e.g. -120.5 is
            // passed on as 120.5; zero and positive amounts show Cr. in blue. Both branches set
            // the amount, its text and its color, so a recycled row keeps nothing of the old sign.
            if (record.Amount < 0) {
                holder.amount.setText(Utility.roundOff3Decimal(countryCode, record.Amount * -1));
                holder.amountMode.setText(" Dr.");
                holder.amountMode.setTextColor(Color.rgb(160, 0,0));
            }
            else{
                holder.amount.setText(Utility.roundOff3Decimal(countryCode, record.Amount));
                holder.amountMode.setText(" Cr.");
                holder.amountMode.setTextColor(Color.BLUE);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        convertView.setTag(holder);
        return convertView;
    }
}
