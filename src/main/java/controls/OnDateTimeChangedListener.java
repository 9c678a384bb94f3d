package controls;

import java.util.Date;

/**
 * Receives the new value of a DateTimePickerEx when the user picks a different date (and time).
 */
public interface OnDateTimeChangedListener {
    void onDateChanged(Date dateTime);
}
