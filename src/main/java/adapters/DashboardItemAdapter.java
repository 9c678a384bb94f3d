/*
 * Binds dashboard items to a RecyclerView. onCreateViewHolder inflates a row, MyViewHolder looks
 * up its three labels once, and onBindViewHolder fills them from the item at that position.
 * Quantities and amounts are formatted with the country code given at construction. The remove
 * overloads change the caller's list directly and then call notifyDataSetChanged, so every visible
 * row is rebound.
 */
package adapters;

import aloof.peddle.R;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import entities.EMobileDashboardItem;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class DashboardItemAdapter extends RecyclerView.Adapter<DashboardItemAdapter.MyViewHolder>
{
    Context context = null;
    int countryCode = 0;
    RecyclerView container = null;
    List<EMobileDashboardItem> data = null;
    LayoutInflater inflater = null;
    SparseBooleanArray selectedItemsIds = null;

    public DashboardItemAdapter(Context context, RecyclerView container, List<EMobileDashboardItem> data, int countryCode)
    {
        this.context= context;
        this.container = container;
        this.data = data;
        this.countryCode = countryCode;
        this.inflater  = LayoutInflater.from(context);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        private TextView dbItemName = null;
        private TextView dbItemQuantity = null;
        private TextView dbItemAmount = null;

        /**
         * Looks up the labels once per inflated row, so that later binds only set text.
         */
        public MyViewHolder(View view)
        {
            super(view);
            dbItemName = (TextView)view.findViewById(R.id.lblName);
            dbItemAmount = (TextView)view.findViewById(R.id.lblAmount);
            dbItemQuantity = (TextView)view.findViewById(R.id.lblQuantity);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = this.inflater.inflate(R.layout.list_dashboard_item_adapter, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position)
    {
        EMobileDashboardItem item = this.data.get(position);
        holder.dbItemName.setText(item.Name);
        // Only positive quantities are shown. A quantity of zero or below leaves the label blank,
        // which also clears any text left by a recycled row.
        if(item.Quantity > 0)
            holder.dbItemQuantity.setText(Utility.roundOff3Decimal(this.countryCode, item.Quantity));
        else
            holder.dbItemQuantity.setText("");
        // The sign picks the suffix and the absolute value is shown. For example, -250 gives the
        // formatted 250 followed by Dr., and an amount of 0 also takes the Dr. branch.
        if(item.Amount > 0)
            holder.dbItemAmount.setText(Utility.roundOff3Decimal(this.countryCode, Math.abs(item.Amount)) + " Cr.");
        else
            holder.dbItemAmount.setText(Utility.roundOff3Decimal(this.countryCode, Math.abs(item.Amount)) + " Dr.");
    }

    @Override
    public int getItemCount()
    {
        return this.data.size();
    }

    /**
     * Ids are positions, so an item's id changes when an earlier item is removed.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public EMobileDashboardItem getItem(int position)
    {
        return this.data.get(position);
    }

    /**
     * Removes every element equal to one in items from the caller's list, then rebinds all rows.
     */
    public void remove(ArrayList<EMobileDashboardItem> items)
    {
        this.data.removeAll(items);
        notifyDataSetChanged();
    }

    public void remove(EMobileDashboardItem item)
    {
        this.data.remove(item);
        notifyDataSetChanged();
    }

    public void remove(int position)
    {
        this.data.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Example: if keys 0 and 4 are selected, index 4 is removed first and then index 0, so the
     * second removal still hits the intended item.
     */
    public void remove(SparseBooleanArray selectedIds)
    {
        int count = selectedIds.size();
        // Highest index first so earlier removals do not shift the later ones.
        for(int i = count - 1; i >= 0; i--)
        {
            this.data.remove(selectedIds.keyAt(i));
        }
        notifyDataSetChanged();
    }
}
