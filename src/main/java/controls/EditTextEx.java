package controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with the same clear icon on the right as DateTimePickerEx and DropDownListDb; a tap on
 * it empties the text.
 */
public class EditTextEx extends EditText {

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);

        setCompoundDrawablePadding(15);
        setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.presence_offline, 0);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable drawableRight = getCompoundDrawables()[2];

        if (event.getAction() == MotionEvent.ACTION_DOWN && drawableRight != null && isEnabled()) {
            // The icon's area: from its left edge to the view's right edge, the full height.
            int iconLeft = getWidth() - getPaddingRight() - drawableRight.getBounds().width();

            if (event.getX() >= iconLeft) {
                setText("");
                event.setAction(MotionEvent.ACTION_CANCEL);

                return false;
            }
        }

        return super.onTouchEvent(event);
    }
}
