/*
 * An auto-complete text field that queries a CursorAdapterDb as the user types. A search icon on
 * the left opens the suggestion list, and a clear icon on the right empties the text. setAdapter
 * must be called before typed text has any effect. After that, each text change re-runs the
 * adapter's query and swaps its cursor. Item taps go through an internal listener, which records
 * the position in selectedIndex before calling the listener the caller supplied.
 */
package controls;

import aloof.peddle.R;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

public class DropDownListDb extends AutoCompleteTextView {

    private Drawable drawableLeft;
    private Drawable drawableRight;

    private int actionX, actionY;

    private CursorAdapterDb mCursorAdapter;
    private Cursor mItemCursor;

    AdapterView.OnItemClickListener _wrappedOnItemClickListener;
    /**
     * Position of the last tapped suggestion, or -1 until one is tapped.
     */
    int selectedIndex = -1;

    public DropDownListDb(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A threshold of 1 offers suggestions after the first typed character.
        setThreshold(1);

        setCompoundDrawablePadding(15);
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.search, 0, android.R.drawable.presence_offline, 0);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(true);

        // Only an imeOptions value written in the layout's android namespace counts. When it is
        // absent, the keyboard action becomes Next so focus moves to the following field.
        String imeOption = getAttributeValue(attrs, "imeOptions");
        if (imeOption == null || imeOption.isEmpty())
            setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }

    private String getAttributeValue(AttributeSet attrs, String name) {
        String androidns = "http://schemas.android.com/apk/res/android";

        return attrs.getAttributeValue(androidns, name);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if (left != null)
            drawableLeft = left;

        if (right != null)
            drawableRight = right;

        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            actionX = (int) event.getX();
            actionY = (int) event.getY();

            if (drawableLeft != null) {
                Rect bounds = drawableLeft.getBounds();
                // Left-icon hits use 13 dp of rounded slack, and a miss is retried shifted up and
                // left with y capped at x. A hit shows the list from the adapter's current cursor
                // without running a new query.
                int fudgeFactor = (int) (13f * getResources().getDisplayMetrics().density + 0.5);

                int x = actionX;
                int y = actionY;

                // widen the hit area around the left icon
                if (!bounds.contains(x, y)) {
                    x = actionX - fudgeFactor > 0 ? actionX - fudgeFactor : actionX;
                    y = actionY - fudgeFactor > 0 ? actionY - fudgeFactor : actionY;

                    y = x < y ? x : y;
                }

                if (bounds.contains(x, y) && isEnabled()) {
                    showDropDown();
                    event.setAction(MotionEvent.ACTION_CANCEL);

                    return false;
                }
            }

            if (drawableRight != null) {
                Rect bounds = drawableRight.getBounds();
                int fudgeFactor = 13;
                int x = getWidth() - (actionX + fudgeFactor);
                int y = actionY - fudgeFactor;

                x = x > 0 ? x : x + fudgeFactor;
                y = y > 0 ? y : actionY;

                if (bounds.contains(x, y) && isEnabled()) {
                    // Clearing the text through setText fires onTextChanged, which re-queries the
                    // adapter with an empty constraint.
                    setText("");
                    event.setAction(MotionEvent.ACTION_CANCEL);

                    return false;
                } else
                    return super.onTouchEvent(event);
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String constraint = s.toString();
        // Every text change runs the query on the calling thread and swaps in the new cursor;
        // changes made before setAdapter runs are ignored.
        if (mCursorAdapter == null)
            return;
        mItemCursor = mCursorAdapter.runQueryOnBackgroundThread(constraint);
        // changeCursor closes the adapter's previous cursor, while mItemCursor keeps a reference
        // to the newest one.
        mCursorAdapter.changeCursor(mItemCursor);
    }

    /**
     * The caller's listener gets null for both parent and view, and the position again in place of
     * the row id, so it must work from the position alone.
     */
    private void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;

        if (_wrappedOnItemClickListener != null)
            _wrappedOnItemClickListener.onItemClick(null, null, selectedIndex, selectedIndex);
    }

    public void setAdapter(CursorAdapterDb adapter, Cursor cursor) {
        super.setAdapter(adapter);

        mCursorAdapter = adapter;
        mItemCursor = cursor;
        // Clearing the text after the fields are stored fires onTextChanged with an empty
        // constraint. The adapter is re-queried at once, and mItemCursor is replaced by that
        // result instead of the cursor passed in.
        super.setText("");
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        // The listener is kept here; drop-down item taps reach it through setSelectedIndex.
        _wrappedOnItemClickListener = itemClickListener;
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                setSelectedIndex(position);
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        drawableRight = null;
        drawableLeft = null;

        super.finalize();
    }
}
