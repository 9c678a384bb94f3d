/*
 * Backs a list view of EMobileItemParameter rows, each showing three name/value parameter pairs,
 * an entered quantity and a menu icon. getView binds the labels and stores the row position in the
 * icon's tag. One shared click listener reads that tag, shows a popup menu and hands the chosen
 * menu id and position to whichever voucher activity is the adapter's context. The remove
 * overloads change the caller's list and refresh the view, and the selection methods keep only
 * positions marked true.
 */
package adapters;

import activities.AddPurchaseOrderVoucherActivity;
import activities.AddPurchaseQuotationVoucherActivity;
import activities.AddPurchaseVoucherActivity;
import activities.AddSaleOrderVoucherActivity;
import activities.AddSaleQuotationVoucherActivity;
import activities.AddSaleVoucherActivity;
import activities.EditPurchaseOrderVoucherActivity;
import activities.EditPurchaseQuotationVoucherActivity;
import activities.EditPurchaseVoucherActivity;
import activities.EditSaleOrderVoucherActivity;
import activities.EditSaleQuotationVoucherActivity;
import activities.EditSaleVoucherActivity;

import aloof.peddle.R;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import entities.EMobileItemParameter;

import java.util.ArrayList;
import java.util.List;

public class ParameterItemAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;
    /**
     * The caller's list, held by reference; the positions sent to the hosting activity from the
     * menu are indexes into it.
     */
    List<EMobileItemParameter> data;
    /**
     * Position to true for each selected row; deselected positions are deleted, not stored as
     * false.
     */
    SparseBooleanArray selectedItemsIds;
    /**
     * Reassigned on each getView call, so it refers only to the row being bound at that moment.
     */
    ViewHolder holder = null;

    private class ViewHolder {
        private TextView parameter1Name = null;
        private TextView parameter1Value = null;
        private TextView parameter2Name = null;
        private TextView parameter2Value = null;
        private TextView parameter3Name = null;
        private TextView parameter3Value = null;
        private TextView parameterQuantity = null;
        private ImageView parameterMenu = null;

    }

    public ParameterItemAdapter(Context context, List<EMobileItemParameter> data) {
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
    public EMobileItemParameter getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are looked up only when a row is inflated; a recycled row gets its holder back
        // from the tag set at the end of an earlier call.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.inv_item_parameter_adapter, parent, false);
            holder.parameter1Name = (TextView) convertView.findViewById(R.id.lblParameter1Name);
            holder.parameter1Value = (TextView) convertView.findViewById(R.id.lblParameter1Value);
            holder.parameter2Name = (TextView) convertView.findViewById(R.id.lblParameter2Name);
            holder.parameter2Value = (TextView) convertView.findViewById(R.id.lblParameter2Value);
            holder.parameter3Name = (TextView) convertView.findViewById(R.id.lblParameter3Name);
            holder.parameter3Value = (TextView) convertView.findViewById(R.id.lblParameter3Value);
            holder.parameterQuantity = (TextView) convertView.findViewById(R.id.lblQuantity);
            holder.parameterMenu = (ImageView) convertView.findViewById(R.id.imgMenu);
            // The listener is attached once per inflated row and finds its row through the icon's
            // tag, so a recycled view needs no new listener. The field is set by its initializer
            // before the constructor body runs, so it is never null here.
            holder.parameterMenu.setOnClickListener(menuClickListner);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // set values
        EMobileItemParameter itemParameter = data.get(position);
        holder.parameter1Name.setText(itemParameter.P1Name);
        holder.parameter1Value.setText(itemParameter.P1Value);
        holder.parameter2Name.setText(itemParameter.P2Name);
        holder.parameter2Value.setText(itemParameter.P2Value);
        holder.parameter3Name.setText(itemParameter.P3Name);
        holder.parameter3Value.setText(itemParameter.P3Value);
        // Converted with String.valueOf, so the label receives the quantity as text.
        holder.parameterQuantity.setText(String.valueOf(itemParameter.QuantityEntered));
        // Refreshed on every bind, so a recycled icon reports the position it shows now; the int
        // is autoboxed to an Integer in the tag.
        holder.parameterMenu.setTag(position);

        convertView.setTag(holder);
        return convertView;
    }

    public void remove(ArrayList<EMobileItemParameter> selected) {
        // Drops each element equal to any entry of selected.
        data.removeAll(selected);
        notifyDataSetChanged();
    }

    public void remove(EMobileItemParameter invoice) {
        data.remove(invoice);
        notifyDataSetChanged();
    }

    public void remove(int location) {
        // Rows after location each move down one index.
        data.remove(location);
        notifyDataSetChanged();
    }

    public void remove(SparseBooleanArray checkedItemPositions) {
        int len = checkedItemPositions.size();

        // remove from the highest position down so earlier removals don't shift later ones
        for (int i = len - 1; i >= 0; i--) {
            // Example: checked keys {0, 2, 5} remove index 5, then 2, then 0, since
            // SparseBooleanArray keeps its keys ascending.
            data.remove(checkedItemPositions.keyAt(i));
        }

        notifyDataSetChanged();
    }

    public List<EMobileItemParameter> getItemList() {
        // Returns the live list; edits made through it are not followed by notifyDataSetChanged.
        return data;
    }

    public void toggleSelection(int position) {
        // get returns false for an absent position, so toggling an unselected row selects it.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        // A new array rather than a clear, so an array returned earlier by getSelectedIds still
        // holds the old selection.
        selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }

    public int getSelectedCount() {
        // Counts only selected rows, because selectView deletes positions set to false.
        return selectedItemsIds.size();
    }

    public void selectView(int position, boolean value) {
        if (value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    // opens the row's popup menu and forwards the chosen action to the hosting voucher activity
    private View.OnClickListener menuClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The icon's tag holds the Integer set in getView; the cast unboxes it to the row
            // position, captured as final for the menu callback.
            final int position = (int)((ImageView)view).getTag();
            // Wrapping the context with custom_popup_menu_style makes the popup use that style
            // instead of the plain context theme.
            final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu popupMenu = new PopupMenu(contextThemeWrapper, view);
            MenuInflater inflater = popupMenu.getMenuInflater();
            // The menu items come from voucher_item_parameter_menu, and their ids are what the
            // activity receives.
            inflater.inflate(R.menu.voucher_item_parameter_menu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The hosting context must be one of these voucher activities, and the first
                    // match receives the menu id and position. With any other context the
                    // choice does nothing.
                    if(context instanceof AddSaleOrderVoucherActivity)
                        ((AddSaleOrderVoucherActivity)context).adapterParameterMenuClick(menuItem.getItemId(), position);
                    else if(context instanceof EditSaleOrderVoucherActivity)
                        ((EditSaleOrderVoucherActivity)context).adapterParameterMenuClick(menuItem.getItemId(), position);
                    else if(context instanceof AddPurchaseOrderVoucherActivity)
                        ((AddPurchaseOrderVoucherActivity)context).adapterParameterMenuClick(menuItem.getItemId(), position);
                    else if(context instanceof EditPurchaseOrderVoucherActivity)
                        ((EditPurchaseOrderVoucherActivity)context).adapterParameterMenuClick(menuItem.getItemId(), position);
                    else if(context instanceof AddSaleVoucherActivity)
                        ((AddSaleVoucherActivity)context).adapterParameterMenuClick(menuItem.getItemId(), position);
                    else if(context instanceof EditSaleVoucherActivity)
                        ((EditSaleVoucherActivity)context).adapterParameterMenuClick(menuItem.getItemId(), position);
                    else if(context instanceof AddSaleQuotationVoucherActivity)
                        ((AddSaleQuotationVoucherActivity)context).adapterParameterMenuClick(menuItem.getItemId(), position);
                    else if(context instanceof EditSaleQuotationVoucherActivity)
                        ((EditSaleQuotationVoucherActivity)context).adapterParameterMenuClick(menuItem.getItemId(), position);
                    else if(context instanceof AddPurchaseVoucherActivity)
                        ((AddPurchaseVoucherActivity)context).adapterParameterMenuClick(menuItem.getItemId(), position);
                    else if(context instanceof EditPurchaseVoucherActivity)
                        ((EditPurchaseVoucherActivity)context).adapterParameterMenuClick(menuItem.getItemId(), position);
                    else if(context instanceof AddPurchaseQuotationVoucherActivity)
                        ((AddPurchaseQuotationVoucherActivity)context).adapterParameterMenuClick(menuItem.getItemId(), position);
                    else if(context instanceof EditPurchaseQuotationVoucherActivity)
                        ((EditPurchaseQuotationVoucherActivity)context).adapterParameterMenuClick(menuItem.getItemId(), position);
                    // Returning false reports the click as not consumed, whether or not an
                    // activity was called.
                    return false;
                }
            });
            // The popup is anchored to the tapped icon.
            popupMenu.show();
        }
    };
}
