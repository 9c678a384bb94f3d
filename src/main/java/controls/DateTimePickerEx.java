/*
 * An editable text field that holds a date, or a date and time. A calendar icon on the left opens
 * picker dialogs, and a clear icon on the right empties the text. allowDateTime picks the format
 * for every conversion through Utility and decides whether a time picker follows the date picker.
 * Picked values pass through raiseOnDateTimeChanged, which writes the formatted text. It calls the
 * registered listener only when the value differs from what the text held.
 */
package controls;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import utilities.Utility;

public class DateTimePickerEx extends EditText {

    private Drawable drawableLeft;
    private Drawable drawableRight;

    private int actionX, actionY;

    /**
     * Receives the new Date after a picker changes the value; while null, no one is notified.
     */
    OnDateTimeChangedListener _onDateTimeChangedListener;

    public boolean allowDateTime;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public DateTimePickerEx(Context context, AttributeSet attrs) {
        super(context, attrs);

        setCompoundDrawablePadding(15);
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.calendar, 0, android.R.drawable.presence_offline, 0);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(true);

        TypedArray a = null;
        try{
            // allowDateTime comes from attribute index 0 of the DatePickerEx styleable. It falls
            // back to false when the attribute is absent or reading it throws.
            a = context.obtainStyledAttributes(attrs, R.styleable.DatePickerEx);
            allowDateTime = a.getBoolean(0, false);
        }
        catch(Exception e){
            allowDateTime = false;
        }
        finally{
            if(a != null)
                a.recycle();
        }

        try {
            // The field starts out holding the current moment, formatted the same way later
            // parsing expects.
            String sCurrentDateTime = Utility.convertDateToString(Calendar.getInstance().getTime(), allowDateTime);
            setText(sCurrentDateTime);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Caches the left and right icons for hit testing in onTouchEvent. A null argument keeps the
     * icon cached earlier rather than clearing it.
     */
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
                // Slack of 13 dp converted to pixels and rounded; at density 2.0 this is 26.5,
                // cast to 26.
                int fudgeFactor = (int) (13f * getResources().getDisplayMetrics().density + 0.5);

                int x = actionX;
                int y = actionY;

                // widen the hit area around the left icon
                if (!bounds.contains(x, y)) {
                    // A miss is retried with the touch shifted up and left by the slack, then y is
                    // capped at x. A touch at (60, 40) with slack 26 tests (34, 14). Bounds set by
                    // setCompoundDrawablesWithIntrinsicBounds start at (0, 0), so the test uses
                    // the icon's own coordinates.
                    x = actionX - fudgeFactor > 0 ? actionX - fudgeFactor : actionX;
                    y = actionY - fudgeFactor > 0 ? actionY - fudgeFactor : actionY;

                    y = x < y ? x : y;
                }

                if (bounds.contains(x, y) && isEnabled()) {
                    showDateTimePopup();
                    // The event is marked cancelled and false is returned without calling the base
                    // handler, so the tap only opens the popup.
                    event.setAction(MotionEvent.ACTION_CANCEL);

                    return false;
                }
            }

            if (drawableRight != null) {
                Rect bounds = drawableRight.getBounds();
                int fudgeFactor = 13;
                // Distance is measured from the right edge, less 13 pixels. On a 500-pixel-wide
                // view, a touch at x 480 gives 7, and a result of zero or less gets the 13 added
                // back.
                int x = getWidth() - (actionX + fudgeFactor);
                int y = actionY - fudgeFactor;

                x = x > 0 ? x : x + fudgeFactor;
                y = y > 0 ? y : actionY;

                if (bounds.contains(x, y) && isEnabled()) {
                    setText("");
                    event.setAction(MotionEvent.ACTION_CANCEL);

                    return false;
                } else
                    return super.onTouchEvent(event);
            }
        }

        return super.onTouchEvent(event);
    }

    private void showDateTimePopup() {

        try {
            String sExistingDateTime = getText().toString().trim();
            // An empty field opens the dialogs at the current date instead of failing to parse.
            if (sExistingDateTime.isEmpty())
                sExistingDateTime = Utility.getCurrentDate(allowDateTime);

            // Text that fails validation shows a message and opens no picker, so the user must
            // correct or clear it first.
            if (!Utility.validateDate(sExistingDateTime, allowDateTime)) {
                showMessageBox(prepareMessage());
                return;
            }

            Date existingDateTime = Utility.convertStringToDate(sExistingDateTime, allowDateTime);

            final Calendar cal = Calendar.getInstance();
            cal.setTime(existingDateTime);

            DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH, day);

                    if (!allowDateTime) {
                        raiseOnDateTimeChanged(cal.getTime());

                        return;
                    }

                    TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            cal.set(Calendar.HOUR_OF_DAY, hour);
                            cal.set(Calendar.MINUTE, minute);

                            raiseOnDateTimeChanged(cal.getTime());
                        }
                    };

                    // Passing true shows the time picker in 24-hour mode, seeded from the existing
                    // value's hour and minute.
                    final TimePickerDialog timePicker = new TimePickerDialog(getContext(), onTimeSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
                    // Dismissing the time dialog also commits, so a chosen date is kept with the
                    // earlier time even if the time step is abandoned. After onTimeSet, the same
                    // value is raised a second time, and the equality check in
                    // raiseOnDateTimeChanged decides whether the listener hears it again.
                    timePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            raiseOnDateTimeChanged(cal.getTime());
                        }
                    });
                    timePicker.show();
                }
            };

            DatePickerDialog dp = new DatePickerDialog(getContext(), onDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
            dp.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The old text is parsed before it is overwritten, so the listener hears only real changes. An
     * empty field leaves existingDateTime null, and then any value notifies a registered listener.
     */
    private void raiseOnDateTimeChanged(Date dateTime) {
        try {
            Date existingDateTime = null;

            String existingDate = getText().toString().trim();
            if (!existingDate.isEmpty())
                existingDateTime = Utility.convertStringToDate(existingDate, allowDateTime);

            String updatedDateTime = Utility.convertDateToString(dateTime, allowDateTime);
            setText(updatedDateTime);

            if ((dateTime.equals(existingDateTime) == false) && _onDateTimeChangedListener != null)
                _onDateTimeChangedListener.onDateChanged(dateTime);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String prepareMessage() {
        // Yields "Invalid date time format." or "Invalid date format." for the validation dialog
        // and the exceptions thrown by the validating accessors.
        return String.format("Invalid %s format.", new Object[] { allowDateTime ? "date time" : "date"});
    }

    private void showMessageBox(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle("Validation");
        dialog.setMessage(message);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int buttonId) {
                dlg.cancel();
            }
        });

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    public boolean validateDate() {
        String date = getText().toString().trim();

        return Utility.validateDate(date, allowDateTime);
    }

    public boolean validateDate(String date) {
        return Utility.validateDate(date, allowDateTime);
    }

    public String getDateString() {
        return getText().toString().trim();
    }

    /**
     * With validate true, text that fails Utility.validateDate throws a plain Exception carrying
     * prepareMessage's text. With false, the trimmed text returns unchecked.
     */
    public String getDateString(boolean validate) throws Exception {
        String date = getText().toString().trim();

        if (validate)
            if (!validateDate(date))
                throw new Exception(prepareMessage());

        return date;
    }

    public void setDateString(String date) {
        setText(date.trim());
    }

    /**
     * Trims before validating so surrounding spaces never cause a rejection; a rejected string
     * leaves the current text as it was.
     */
    public void setDateString(String date, boolean validate) throws Exception {
        date = date.trim();

        if (validate)
            if (!validateDate(date))
                throw new Exception(prepareMessage());

        setText(date);
    }

    /**
     * Parses the trimmed text in the current format; parse failures from Utility pass to the
     * caller.
     */
    public Date getDate() throws Exception {
        String date = getText().toString().trim();

        return Utility.convertStringToDate(date, allowDateTime);
    }

    public void setDate() throws ParseException {
        setText(Utility.getCurrentDate(allowDateTime));
    }

    public void setDate(Date dateTime) throws ParseException {
        String updatedDateTime = Utility.convertDateToString(dateTime, allowDateTime);

        setText(updatedDateTime);
    }

    public void setDateChangedListener(OnDateTimeChangedListener onDateChangedListener) {
        _onDateTimeChangedListener = onDateChangedListener;
    }

    @Override
    protected void finalize() throws Throwable {
        drawableRight = null;
        drawableLeft = null;

        super.finalize();
    }
}
