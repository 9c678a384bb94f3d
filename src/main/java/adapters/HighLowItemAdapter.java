/*
 * Shows a list of header strings and a map from each header to its dashboard items as an
 * expandable list. The header list sets the order and number of groups. Each group's rows come
 * from the map entry stored under that header's text. Group and row views are inflated once, then
 * reused through a holder kept in the view's tag, so a rebind only sets texts.
 */
package adapters;

import aloof.peddle.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import entities.EMobileDashboardItem;

import java.util.HashMap;
import java.util.List;

import utilities.Utility;

/**
 * Expandable list adapter for the high and low performers of the dashboard. Each header is a key
 * of the child map, and its rows are shown as the overview rows of DashboardItemAdapter, with the
 * country code given at construction.
 */
public class HighLowItemAdapter extends BaseExpandableListAdapter
{
    Context context = null;
    /**
     * Passed to Utility.roundOff3Decimal for every quantity and amount shown in a row.
     */
    int countryCode = 0;
    /**
     * Fixes the group order, and the same strings are the keys looked up in children.
     */
    List<String> headers = null;
    HashMap<String, List<EMobileDashboardItem>> children = null;
    LayoutInflater inflater = null;

    public HighLowItemAdapter(Context context, List<String> headers, HashMap<String, List<EMobileDashboardItem>> children, int countryCode)
    {
        this.context = context;
        this.headers = headers;
        this.children = children;
        this.countryCode = countryCode;
        this.inflater = LayoutInflater.from(context);
    }

    private class GroupHolder
    {
        private TextView itemHeader = null;
    }

    private class ChildHolder
    {
        private TextView itemName = null;
        private TextView itemQuantity = null;
        private TextView itemAmount = null;
    }

    @Override
    public int getGroupCount()
    {
        return this.headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // A header whose list is missing shows no rows.
        List<EMobileDashboardItem> items = this.children.get(this.headers.get(groupPosition));
        if(items == null)
            return 0;
        return items.size();
    }

    @Override
    public String getGroup(int groupPosition)
    {
        return this.headers.get(groupPosition);
    }

    @Override
    public EMobileDashboardItem getChild(int groupPosition, int childPosition)
    {
        // Expects children to hold a list for the header; that holds whenever getChildrenCount
        // counted this row.
        return this.children.get(this.headers.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are plain positions and do not follow an item when the lists change, so the list is
        // told not to rely on them.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        GroupHolder holder;
        // The holder is made and tagged only on first inflation; a recycled view already carries
        // it, so the cast in the else branch finds the same label.
        if(convertView == null)
        {
            holder = new GroupHolder();
            convertView = this.inflater.inflate(R.layout.list_high_low_group_adapter, parent, false);
            holder.itemHeader = convertView.findViewById(R.id.lblHeader);
            convertView.setTag(holder);
        }
        else
        {
            holder = (GroupHolder)convertView.getTag();
        }
        // getGroup gives the header text itself, which is what the group row shows.
        holder.itemHeader.setText(getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        ChildHolder holder;
        // Same holder reuse as the group rows, with the dashboard row layout and its name, amount
        // and quantity labels.
        if(convertView == null)
        {
            holder = new ChildHolder();
            convertView = this.inflater.inflate(R.layout.list_dashboard_item_adapter, parent, false);
            holder.itemName = convertView.findViewById(R.id.lblName);
            holder.itemAmount = convertView.findViewById(R.id.lblAmount);
            holder.itemQuantity = convertView.findViewById(R.id.lblQuantity);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ChildHolder)convertView.getTag();
        }
        EMobileDashboardItem item = getChild(groupPosition, childPosition);
        holder.itemName.setText(item.Name);
        // Same display rules as the overview: no quantity when zero or less, and the amount's sign
        // picks Cr. or Dr. for its absolute value.
        if(item.Quantity > 0)
            holder.itemQuantity.setText(Utility.roundOff3Decimal(this.countryCode, item.Quantity));
        else
            holder.itemQuantity.setText("");
        // Zero falls into the Dr. branch: an Amount of -250.5 shows the rounded 250.5 followed by
        // " Dr.", and 0 shows the rounded 0 followed by " Dr.".
        if(item.Amount > 0)
            holder.itemAmount.setText(Utility.roundOff3Decimal(this.countryCode, Math.abs(item.Amount)) + " Cr.");
        else
            holder.itemAmount.setText(Utility.roundOff3Decimal(this.countryCode, Math.abs(item.Amount)) + " Dr.");
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Child rows report as not selectable, so the list treats them as disabled.
        return false;
    }
}
