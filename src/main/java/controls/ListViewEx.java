package controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows can be enabled or disabled together: the adapters given this list as their
 * container answer isEnabled(position) with isItemEnabled(), and ActivityBase.enableDisableView
 * switches it with setItemEnabled.
 */
public class ListViewEx extends ListView {

    private boolean itemEnabled = true;

    public ListViewEx(Context context) {
        super(context);
    }

    public ListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isItemEnabled() {
        return itemEnabled;
    }

    public void setItemEnabled(boolean enabled) {
        this.itemEnabled = enabled;

        // The rows read the flag when they are bound, so they are bound again.
        ListAdapter adapter = getAdapter();
        if (adapter instanceof BaseAdapter)
            ((BaseAdapter) adapter).notifyDataSetChanged();
    }
}
