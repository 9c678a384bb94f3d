/*
 * Fills list rows with call allocation records: call number, party name, sub-status, voucher code,
 * company name and ID, transaction type, and a combined action date and time. A ViewHolder stored
 * as the row's tag lets recycled rows skip the findViewById lookups. Every field is rewritten on
 * each bind. The adapter holds no selection state and has no remove methods.
 */
package adapters;

import aloof.peddle.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import entities.EMobileCallAllocations;

import java.util.List;

public class CallAllocationAdapter extends BaseAdapter {
    Context context = null;
    LayoutInflater inflater = null;
    List<EMobileCallAllocations> data = null;
    ViewHolder holder = null;

    public CallAllocationAdapter(Context context,
                                 List<EMobileCallAllocations> data) {
        this.context = context;
        this.data = data;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Views are looked up only when a new row is inflated; recycled rows reuse the holder from
        // their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(
                    R.layout.crm_allocation_list_layout, parent, false);
            holder.callAllocationCallNo = (TextView) convertView
                    .findViewById(R.id.callNo);
            holder.callAllocationActionDateTime = (TextView) convertView
                    .findViewById(R.id.actionDateTime);
            holder.callAllocationPartyName = (TextView) convertView
                    .findViewById(R.id.partyName);
            holder.callAllocationSubStatus = (TextView) convertView
                    .findViewById(R.id.subStatus);
            holder.callAllocationVoucherNo = (TextView) convertView
                    .findViewById(R.id.voucherNo);
            holder.callAllocationCompanyName = (TextView) convertView
                    .findViewById(R.id.companyName);
            holder.callAllocationCompanyID = (TextView) convertView
                    .findViewById(R.id.companyID);
            holder.callAllocationTranType = (TextView) convertView
                    .findViewById(R.id.tranType);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EMobileCallAllocations callAllocations = data.get(position);

        holder.callAllocationVoucherNo.setText(String
                .valueOf(callAllocations.VoucherCode));
        holder.callAllocationSubStatus.setText(callAllocations.CallSubStatusName);
        holder.callAllocationPartyName.setText(callAllocations.ContactOrPartyName);
        // CallNo must not be null, because it is trimmed before display.
        holder.callAllocationCallNo.setText(callAllocations.CallNo.trim());
        holder.callAllocationCompanyName.setText(callAllocations.CompanyName);
        holder.callAllocationCompanyID.setText(String.valueOf(callAllocations.CompanyID));
        holder.callAllocationTranType.setText(String.valueOf(callAllocations.Trantype));

        String time1 = callAllocations.ActionTime;
        // Drops the first 13 characters of ActionTime and keeps the rest; an 18-character value
        // keeps its last 5. A value shorter than 13 characters makes substring throw
        // StringIndexOutOfBoundsException.
        String time2 = time1.substring(13, time1.length());
         // The date and the kept part of the time are joined with a single space.
         holder.callAllocationActionDateTime.setText(callAllocations.ActionDate+" "+time2);
        // Stores the holder so the next reuse of this view can skip the lookups.
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Caches the child views of one inflated row.
     */
    private class ViewHolder {
        private TextView callAllocationCallNo = null;
        private TextView callAllocationPartyName = null;
        private TextView callAllocationSubStatus = null;
        private TextView callAllocationActionDateTime = null;
        private TextView callAllocationVoucherNo = null;

        private TextView callAllocationCompanyName = null;
        private TextView callAllocationCompanyID = null;
        private TextView callAllocationTranType = null;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EMobileCallAllocations getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row ID is just the position.
        return position;
    }
}
