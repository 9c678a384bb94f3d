package utilities;

import android.util.Log;

/**
 * Writes the app's log entries to the Android log under one tag. Levels for messages: 0
 * information, 1 warning, 2 error (the callers pass 2 for failed server calls).
 */
public class LogHelper {

    private static final String TAG = "Peddle";

    public static void writeLog(Exception ex) {
        // Log refuses a null message, and many exceptions carry none.
        Log.e(TAG, String.valueOf(ex == null ? null : ex.getMessage()), ex);
    }

    public static void writeLog(String message, int level) {
        String text = String.valueOf(message);

        switch (level) {
            case 0:
                Log.i(TAG, text);
                break;
            case 1:
                Log.w(TAG, text);
                break;
            default:
                Log.e(TAG, text);
                break;
        }
    }
}
