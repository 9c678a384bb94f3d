package controls;

import aloof.peddle.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * AutoCompleteTextView over a list of objects, the ArrayAdapterEx counterpart of DropDownListDb:
 * typing filters the list, the left icon opens the whole drop-down and the right icon clears the
 * text and the selection. The selection is kept as a position in the list given to setAdapter
 * (-1 for none), and every change of it, by a tap in the drop-down or by setSelectedItem, is
 * reported to the OnItemClickListener with that position.
 */
public class DropDownListEx extends AutoCompleteTextView {

    private List<Object> items = new ArrayList<Object>();
    private int selectedIndex = -1;

    AdapterView.OnItemClickListener _wrappedOnItemClickListener;

    public DropDownListEx(Context context, AttributeSet attrs) {
        super(context, attrs);

        setCompoundDrawablePadding(15);
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.search, 0, android.R.drawable.presence_offline, 0);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(true);

        String imeOption = attrs == null ? null : attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "imeOptions");
        if (imeOption == null || imeOption.isEmpty())
            setImeOptions(EditorInfo.IME_ACTION_NEXT);

        // A tap in the drop-down gives a position in the filtered rows; it is turned into the
        // item's position in the whole list.
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                setSelectedIndex(items.indexOf(item), parent, view);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && isEnabled()) {
            Drawable[] drawables = getCompoundDrawables();
            Drawable drawableLeft = drawables[0];
            Drawable drawableRight = drawables[2];
            int x = (int) event.getX();

            if (drawableLeft != null && x <= getPaddingLeft() + drawableLeft.getBounds().width()) {
                // The whole list, whatever was typed before.
                performFiltering("", 0);
                showDropDown();
                event.setAction(MotionEvent.ACTION_CANCEL);

                return false;
            }

            if (drawableRight != null && x >= getWidth() - getPaddingRight() - drawableRight.getBounds().width()) {
                setSelectedItem(-1);
                event.setAction(MotionEvent.ACTION_CANCEL);

                return false;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Any text filters, even none: emptying the field, or the left icon, lists every item.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    /**
     * list is the one the adapter was built from; positions refer to it. A copy is kept, since
     * filtering the adapter empties and refills that list. Nothing is selected afterwards.
     */
    public <T> void setAdapter(ArrayAdapterEx<T> adapter, List<T> list) {
        super.setAdapter(adapter);

        items = new ArrayList<Object>();
        if (list != null)
            items.addAll(list);

        selectedIndex = -1;
        setText("", false);
    }

    /**
     * Selects the item at position, showing its text; -1 clears the selection. The listener is
     * called with null views and the position as position and id.
     */
    public void setSelectedItem(int position) {
        setSelectedIndex(position, null, null);
    }

    /**
     * Selects the first item whose public field fieldName has the value's text; nothing matching
     * clears the selection.
     */
    public void setSelectedItem(String fieldName, Object value) {
        setSelectedItem(getItemIndex(fieldName, value));
    }

    /**
     * The selected item, or null when nothing is selected.
     */
    public Object getSelectedItem() {
        return selectedIndex >= 0 && selectedIndex < items.size() ? items.get(selectedIndex) : null;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Position of the first item whose public field fieldName has the value's text, or -1.
     */
    public int getItemIndex(String fieldName, Object value) {
        String text = String.valueOf(value);

        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            try {
                Field field = item.getClass().getField(fieldName);
                if (String.valueOf(field.get(item)).equals(text))
                    return i;
            } catch (NoSuchFieldException | IllegalAccessException e) {
                return -1;
            }
        }

        return -1;
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        _wrappedOnItemClickListener = itemClickListener;
    }

    private void setSelectedIndex(int position, AdapterView<?> parent, View view) {
        selectedIndex = position >= 0 && position < items.size() ? position : -1;

        Object item = getSelectedItem();
        // Showing the text must not filter the list again.
        setText(item == null ? "" : item.toString(), false);
        if (item != null)
            setSelection(getText().length());

        if (_wrappedOnItemClickListener != null)
            _wrappedOnItemClickListener.onItemClick(parent, view, selectedIndex, selectedIndex);
    }
}
