/*
 * Opens the app's SQLite database through Android's open helper and builds or upgrades its schema
 * by running numbered SQL scripts read from the app assets, one after another. The create and
 * upgrade callbacks both go through the same switch, so a new install replays the whole chain of
 * scripts from the first one. Subclasses also inherit helpers that escape quotes for SQL text,
 * convert dates between a display form and the SQLite text form, and turn an image file into a
 * string.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import utilities.LogHelper;
import utilities.Utility;

public abstract class Base extends SQLiteOpenHelper {
    private static String DB_NAME = "PeddleDatabase.db";
    /**
     * Stored schema version given to the helper; onUpgrade runs when the stored version is lower.
     * Each script is numbered by the version it upgrades from, so raising this to 84 also needs a
     * case 83 appended at the end of the switch.
     */
    private static int DB_VERSION = 83;
    /**
     * Asset name pattern for one script; version 21 gives DatabaseScriptForUpgrade_21.db.
     */
    private String DB_UPGRADE = "DatabaseScriptForUpgrade_%d.db";
    protected final Context context;

    public Base(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /** This method is called to create database initially */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database enters at the first case, so every script from 10 through 82 runs in
        // order and it ends with the same schema as a fully upgraded one.
        PrepareDatabase(db, 10);
    }

    /** This method is called when database upgrade is detected */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Resumes the script chain at the stored version; newVersion is not read.
        PrepareDatabase(db, oldVersion);
    }

    /** This method prepares database by running multiple script */
    @SuppressWarnings("fallthrough")
    private void PrepareDatabase(SQLiteDatabase db, int oldVersion) {
        try {
            // Cases have no break, so execution falls through from the matching case to the end.
            // An old version of 48 runs scripts 48, 49, 51 and every later one through 82, while a
            // value with no case, such as 50, runs none.
            switch (oldVersion) {
                case 10:
                    runDatabaseScript(db, getDatabaseScript(10));

                case 11:
                    runDatabaseScript(db, getDatabaseScript(11));

                case 21:
                    runDatabaseScript(db, getDatabaseScript(21));

                case 31:
                    runDatabaseScript(db, getDatabaseScript(31));

                case 32:
                    runDatabaseScript(db, getDatabaseScript(32));

                case 33:
                    runDatabaseScript(db, getDatabaseScript(33));

                case 35:
                    runDatabaseScript(db, getDatabaseScript(35));

                case 36:
                    runDatabaseScript(db, getDatabaseScript(36));

                case 37:
                    runDatabaseScript(db, getDatabaseScript(37));

                case 38:
                    runDatabaseScript(db, getDatabaseScript(38));

                case 39:
                    runDatabaseScript(db, getDatabaseScript(39));

                case 41:
                    runDatabaseScript(db, getDatabaseScript(41));

                case 42:
                    runDatabaseScript(db, getDatabaseScript(42));

                case 43:
                    runDatabaseScript(db, getDatabaseScript(43));

                case 44:
                    runDatabaseScript(db, getDatabaseScript(44));

                case 45:
                    runDatabaseScript(db, getDatabaseScript(45));

                case 46:
                    runDatabaseScript(db, getDatabaseScript(46));

                case 47:
                    runDatabaseScript(db, getDatabaseScript(47));

                case 48:
                    runDatabaseScript(db, getDatabaseScript(48));

                case 49:
                    runDatabaseScript(db, getDatabaseScript(49));

                case 51:
                    runDatabaseScript(db, getDatabaseScript(51));

                case 52:
                    runDatabaseScript(db, getDatabaseScript(52));

                case 53:
                    runDatabaseScript(db, getDatabaseScript(53));

                case 54:
                    runDatabaseScript(db, getDatabaseScript(54));

                case 61:
                    runDatabaseScript(db, getDatabaseScript(61));

                case 62:
                    runDatabaseScript(db, getDatabaseScript(62));

                case 63:
                    runDatabaseScript(db, getDatabaseScript(63));

                case 64:
                    runDatabaseScript(db, getDatabaseScript(64));

                case 68:
                    runDatabaseScript(db, getDatabaseScript(68));

                case 69:
                    runDatabaseScript(db, getDatabaseScript(69));

                case 71:
                    runDatabaseScript(db, getDatabaseScript(71));

                case 72:
                    runDatabaseScript(db, getDatabaseScript(72));

                case 73:
                    runDatabaseScript(db, getDatabaseScript(73));

                case 74:
                    runDatabaseScript(db, getDatabaseScript(74));

                case 75:
                    runDatabaseScript(db, getDatabaseScript(75));

                case 76:
                    runDatabaseScript(db, getDatabaseScript(76));

                case 77:
                    runDatabaseScript(db, getDatabaseScript(77));

                case 78:
                    runDatabaseScript(db, getDatabaseScript(78));

                case 79:
                    runDatabaseScript(db, getDatabaseScript(79));

                case 81:
                    runDatabaseScript(db, getDatabaseScript(81));

                case 82:
                    runDatabaseScript(db, getDatabaseScript(82));
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            // Any failure, including a missing asset, is logged and rethrown as SQLiteException.
            // Since the helper runs onCreate and onUpgrade inside a transaction, the throw rolls
            // back the scripts already run and leaves the stored version unchanged.
            throw new SQLiteException(ex.getMessage());
        }
    }

    /** This method reads database script from assets */
    private String getDatabaseScript(int version) throws IOException {
        // Reads the whole script text for one version; an IOException here reaches the catch in
        // PrepareDatabase.
        return Utility.readFileFromAsset(
                context, String.format(DB_UPGRADE, version), false);
    }

    /** This method runs database script */
    private void runDatabaseScript(SQLiteDatabase db, String dbScript) {
        // execSQL takes a single statement, so the script is cut at each semicolon and the pieces
        // run in file order.
        String[] statements = dbScript.split(";");
        for (int index = 0; index < statements.length; index++) {
            String statement = statements[index].trim();
            // Skips whitespace-only pieces, such as the text after the final semicolon.
            if (!statement.isEmpty()) {
                db.execSQL(statement);
            }
        }
    }

    /** This method escapes the quote of the string */
    protected String escapeQuote(String source) {
        // Doubles each single quote for use inside a SQL string literal, so it's becomes it''s;
        // null and empty input come back unchanged.
        return source != null && !source.isEmpty() ?
                source.replaceAll("'", "''") : source;
    }

    /** This method creates custom date format */
    protected SimpleDateFormat createCustomDateFormat() {
        // Month abbreviation, two-digit day and four-digit year. Each call builds a new instance
        // because SimpleDateFormat keeps mutable state and is not thread-safe.
        return new SimpleDateFormat("MMM dd, yyyy",
                Utility.getDefaultLocale());
    }

    /** This method creates custom date time format */
    protected SimpleDateFormat createCustomDateTimeFormat() {
        // Display pattern plus a 24-hour time with seconds.
        return new SimpleDateFormat("MMM dd, yyyy HH:mm:ss",
                Utility.getDefaultLocale());
    }

    /** This method creates SQLite date format */
    protected SimpleDateFormat createSQLiteDateFormat() {
        // Zero-padded year-month-day text, the form SQLite date functions read.
        return new SimpleDateFormat("yyyy-MM-dd",
                Utility.getDefaultLocale());
    }

    /** This method creates SQLite date time format */
    protected SimpleDateFormat createSQLiteDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Utility.getDefaultLocale());
    }

    /** This method converts custom date format to SQLite date format */
    protected String convertToSQLiteDate(String date) throws ParseException {
        // Null, empty or blank input yields an empty string, not null. Other text must match the
        // display pattern or parse throws ParseException. Parsing to a Date and formatting again
        // reorders the fields, so the 5th of March becomes year-03-05.
        if (date != null && !date.trim().isEmpty()) {
            SimpleDateFormat dateFormat = createCustomDateFormat();
            SimpleDateFormat toDateFormat = createSQLiteDateFormat();
            return toDateFormat.format(dateFormat.parse(date));
        }
        return "";
    }

    /** This method converts SQLite date format to custom date format */
    protected String convertFromSQLiteDate(String date) throws ParseException {
        // Reverse of convertToSQLiteDate, with the same empty-string rule for blank input.
        if (date != null && !date.trim().isEmpty()) {
            SimpleDateFormat dateFormat = createSQLiteDateFormat();
            SimpleDateFormat toDateFormat = createCustomDateFormat();
            return toDateFormat.format(dateFormat.parse(date));
        }
        return "";
    }

    /** This method converts custom date time format to SQLite date time format */
    protected String convertToSQLiteDateTime(String date) throws ParseException {
        // Same as convertToSQLiteDate but keeps the time of day, so both sides carry HH:mm:ss.
        if (date != null && !date.trim().isEmpty()) {
            SimpleDateFormat dateFormat = createCustomDateTimeFormat();
            SimpleDateFormat toDateFormat = createSQLiteDateTimeFormat();
            return toDateFormat.format(dateFormat.parse(date));
        }
        return "";
    }

    /** This method converts SQLite date time format to custom date time format */
    protected String convertFromSQLiteDateTime(String date) throws ParseException {
        // Reverse of convertToSQLiteDateTime; a stored value without the time part fails to parse.
        if (date != null && !date.trim().isEmpty()) {
            SimpleDateFormat dateFormat = createSQLiteDateTimeFormat();
            SimpleDateFormat toDateFormat = createCustomDateTimeFormat();
            return toDateFormat.format(dateFormat.parse(date));
        }
        return "";
    }

    /** This method converts file path image to string */
    protected String convertImageToString(String filePath) throws IOException {
        // A blank path and a path to no existing file both return an empty string. Only an
        // existing file reaches Utility.imageToString, whose IOException propagates to the caller.
        if (filePath != null && !filePath.trim().isEmpty()) {
            File imageFile = new File(filePath);
            if (!imageFile.exists()) {
                return "";
            }
            return Utility.imageToString(imageFile);
        }
        return "";
    }
}
