/*
 * Shows the account lines of a payment voucher (account, mode, amount, short narration) as list
 * rows and keeps a position-keyed multi-select set. Amounts are formatted with the country code
 * passed to the constructor. Whether rows are enabled comes from the ListViewEx container when one
 * is given, and the row menu does nothing on a disabled row. Otherwise a menu choice is passed
 * with the row position to the add or edit payment voucher activity, and the remove overloads
 * change the caller's list in place.
 */
package adapters;

import activities.AddPaymentVoucherActivity;
import activities.EditPaymentVoucherActivity;

import aloof.peddle.R;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import controls.ListViewEx;

import entities.EMobileAccount;

import java.util.ArrayList;
import java.util.List;

import utilities.Utility;

public class PaymentItemAdapter extends BaseAdapter {

    Context context;
    ListViewEx container;
    List<EMobileAccount> data;
    SparseBooleanArray selectedItemsIds;
    ViewHolder holder = null;
    LayoutInflater inflater;
    /**
     * Passed to Utility.roundOff3Decimal for every amount and fixed for the adapter's lifetime.
     */
    int countryCode;

    private class ViewHolder {

        private TextView itemAccount = null;
        private TextView itemMode = null;
        private TextView itemAmount = null;
        private TextView itemDesc = null;
        private ImageView itemMenu = null;
    }

    public PaymentItemAdapter(Context context, ListViewEx container, List<EMobileAccount> data, int countryCode) {

        this.context = context;
        this.container = container;
        this.data = data;
        this.countryCode = countryCode;
        selectedItemsIds = new SparseBooleanArray();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public boolean isEnabled(int position) {

        // With no container the BaseAdapter default is used; otherwise every row shares the single
        // flag from container.isItemEnabled, whatever the position.
        if (container == null)
            return super.isEnabled(position);
        else
            return container.isItemEnabled();
    }

    @Override
    public int getCount() {

        return data.size();
    }

    @Override
    public EMobileAccount getItem(int position) {

        return data.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The id is the position, so it changes when rows above are removed.
        return position;
    }

    public void remove(ArrayList<EMobileAccount> selectedItems) {

        // Removes every element equal to any element of the argument.
        data.removeAll(selectedItems);
        notifyDataSetChanged();
    }

    public void remove(EMobileAccount object) {

        data.remove(object);
        notifyDataSetChanged();
    }

    public void remove(int position) {

        // Index overload; a bad position throws IndexOutOfBoundsException.
        data.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Keys come back ascending from keyAt, so walking backward removes the highest index first;
     * for keys 0 and 2, index 2 goes before index 0 and both hit the intended items.
     */
    public void remove(SparseBooleanArray selectedItems) {

        // remove from the highest position down so earlier removals do not shift later ones
        for(int i = selectedItems.size() - 1; i >= 0; i--)
            data.remove(selectedItems.keyAt(i));

        notifyDataSetChanged();
    }

    public List<EMobileAccount> getItemList() {

        return data;
    }

    public void toggleSelection(int position) {

        // An absent key reads as false, so the first toggle selects and the next deselects.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {

        // A new array is assigned rather than clearing the old one, so references from
        // getSelectedIds keep the old keys.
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

        // Deleting on false instead of storing false keeps getSelectedCount equal to the number of
        // selected rows.
        if(value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);

        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            holder = new ViewHolder();
            // The layout is inflated only when no recycled row is supplied.
            convertView = inflater.inflate(R.layout.acc_payment_item_adapter, parent, false);

            holder.itemAccount = (TextView) convertView.findViewById(R.id.lblAccount);
            holder.itemMode = (TextView) convertView.findViewById(R.id.lblMode);
            holder.itemAmount = (TextView) convertView.findViewById(R.id.lblAmount);
            holder.itemDesc = (TextView) convertView.findViewById(R.id.lblDesc);
            holder.itemMenu = (ImageView) convertView.findViewById(R.id.imgMenu);
            // The same listener instance serves every row; it tells rows apart by the icon's tag.
            holder.itemMenu.setOnClickListener(menuClickListner);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        EMobileAccount item = data.get(position);

        holder.itemAccount.setText(item.AccountName);
        holder.itemMode.setText(item.ByName);
        // Formatting depends on countryCode as well as the amount, so the same value may display
        // differently for different countries.
        holder.itemAmount.setText(Utility.roundOff3Decimal(countryCode, item.Amount));
        holder.itemDesc.setText(item.ShortNarration);
        // Refreshed on each bind so a recycled icon carries its current position.
        holder.itemMenu.setTag(position);
        convertView.setTag(holder);
        return convertView;
    }

    private View.OnClickListener menuClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final int position = (Integer) ((ImageView) v).getTag();
            // Checked when clicked, so a row disabled after it was drawn still shows no popup.
            if (isEnabled(position) == false)
                return;

            ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.custom_popup_menu_style);
            PopupMenu popup = new PopupMenu(wrapper, v);
            popup.getMenuInflater().inflate(R.menu.voucher_item_option_menu, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Only the add and edit payment voucher activities get the choice; any other
                    // context makes it a no-op.
                    if (context instanceof AddPaymentVoucherActivity)
                        ((AddPaymentVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);
                    else if (context instanceof EditPaymentVoucherActivity)
                        ((EditPaymentVoucherActivity)context).adapterItemMenuClick(item.getItemId(), position);

                    // False leaves the click unconsumed by this listener.
                    return false;
                }
            });

            popup.show();
        }
    };
}
