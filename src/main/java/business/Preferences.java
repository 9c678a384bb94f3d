/*
 * Static helpers that load and save a user's preferences, each opening its own
 * database.Preferences object and closing it in a finally block. No object is kept between calls,
 * so nothing needs to be destroyed by the caller.
 */
package business;

import android.content.Context;

import entities.EUserPreference;

import java.util.ArrayList;
import java.util.List;

public class Preferences {

    /**
     * Never returns null: a null result from the database layer becomes an empty list. If the
     * constructor throws, dal stays null and the finally block skips close.
     */
    public static List<EUserPreference> loadPreferences(Context context, long userID) {
        database.Preferences dal = null;
        try {
            dal = new database.Preferences(context);
            List<EUserPreference> preferences = dal.loadPreferences(userID);
            if (preferences == null) preferences = new ArrayList<EUserPreference>();
            return preferences;
        } finally {
            if (dal != null) {
                dal.close();
            }
        }
    }

    /**
     * The database object is closed whether or not savePreferences throws.
     */
    public static void savePreferences(Context context, long userID, List<EUserPreference> preferences) {
        database.Preferences dal = null;
        try {
            dal = new database.Preferences(context);
            dal.savePreferences(userID, preferences);
        } finally {
            if (dal != null) {
                dal.close();
            }
        }
    }
}
