/*
 * Backs a list view of EMobileReport records, showing only the last segment of each record's
 * FilePath and keeping a set of selected row positions. getView fills rows through a ViewHolder
 * cached in each row's tag. The remove overloads edit the caller's list directly and then refresh
 * the view. The selection methods keep only positions marked true, so getSelectedCount equals the
 * number of selected rows.
 */
package adapters;

import aloof.peddle.R;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import entities.EMobileReport;

import java.util.ArrayList;
import java.util.List;

public class OfflineReportAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;
    List<EMobileReport> data;
    /**
     * Maps row position to true for each selected row; a deselected position is deleted rather
     * than stored as false.
     */
    SparseBooleanArray selectedItemsIds;

    private class ViewHolder {
        private TextView file = null;
    }

    /**
     * Shared across getView calls and overwritten on each one, so it only points at the row
     * currently being bound.
     */
    ViewHolder holder = null;

    public OfflineReportAdapter(Context context, List<EMobileReport> data) {
        this.context = context;
        this.data = data;
        selectedItemsIds = new SparseBooleanArray();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EMobileReport getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated and its label looked up once; a recycled row reuses the holder
        // saved in its tag by an earlier call.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.gen_offline_report_adapter, parent, false);
            holder.file = (TextView) convertView.findViewById(R.id.lblFile);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // set values...
        EMobileReport record = data.get(position);
        String filePath = record.FilePath;

        // show only the file name
        if(filePath.contains("/")){
            // Example: FilePath "reports/daily/sales.pdf" becomes "  sales.pdf"; a path with no
            // slash only gets the two leading spaces.
            filePath = "  " + filePath.substring(filePath.lastIndexOf("/")+1);
        } else {
            filePath = "  " + filePath;
        }

        holder.file.setText(filePath);
        // The label's tag carries the record's FilterText, so it can be read from the view itself.
        holder.file.setTag(record.FilterText);

        // Tagging on every call, not only on inflation, keeps the holder attached to the view that
        // is returned.
        convertView.setTag(holder);
        return convertView;
    }

    public void remove(ArrayList<EMobileReport> selected) {
        // removeAll drops every element equal, by the records' equals, to any entry of selected.
        data.removeAll(selected);
        notifyDataSetChanged();
    }

    public void remove(EMobileReport invoice) {
        data.remove(invoice);
        notifyDataSetChanged();
    }

    public void remove(int location) {
        data.remove(location);
        notifyDataSetChanged();
    }

    public void remove(SparseBooleanArray checkedItemPositions) {
        int len = checkedItemPositions.size();

        // remove from the highest position down so earlier removals don't shift later ones
        for (int i = len - 1; i >= 0; i--) {
            // Example: checked keys {1, 4} remove index 4 first, then 1, since SparseBooleanArray
            // keeps its keys in ascending order.
            data.remove(checkedItemPositions.keyAt(i));
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, so changes made through it are not followed by
     * notifyDataSetChanged.
     */
    public List<EMobileReport> getItemList() {
        return data;
    }

    public void toggleSelection(int position) {
        // get returns false for a position not in the array, so the first toggle of any row
        // selects it.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        // Replaces the array instead of clearing it, so an array obtained earlier from
        // getSelectedIds keeps the old selection.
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
