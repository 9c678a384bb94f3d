/*
 * Gives the rest of the app one place to read and write settings kept by database.Configuration,
 * plus fixed pick lists for call status, sub-status and next action. Most static methods open a
 * fresh database.Configuration from the given context, make one get or save call against a named
 * key, and close it in a finally block. The finally block closes the helper even when the call
 * throws. Keys stored system-wide are looked up by name alone, while per-user keys also take a
 * userID. A few readers turn the stored text into ints, booleans or millisecond timeouts. The
 * call-info readers catch failures and return a default instead of throwing.
 */
package business;

import android.content.Context;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileCallAllocations;
import entities.EMobileCallInfo;
import entities.EMobileCallReportVoucher;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class Configuration {
    /**
     * Context kept for the instance methods saveReport and saveCallInfo, which open their own
     * connection from it rather than taking a context parameter.
     */
    Context context;
    database.Configuration dal;

    /**
     * Stores the context and builds dal from it.
     */
    public Configuration(Context _context) {
        context = _context;
        dal = new database.Configuration(context);
    }

    /**
     * Static so it can run before any Configuration instance exists; the database layer does the
     * actual preparation and the helper is closed even if that throws.
     */
    public static void prepareDatabase(Context _context)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.prepareDatabase();
        }
        finally
        {
            // The null check matters when the database.Configuration constructor itself throws:
            // _dal is then still null, and calling close would raise a second exception that hides
            // the first.
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * resetDescription is passed straight through to the database layer's purge; this class
     * neither checks it nor gives it any meaning.
     */
    public static void purgeDatabase(Context _context, String resetDescription)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.purgeDatabase(resetDescription);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Builds the data-service address from three connections: this one reads the DataService
     * template, while getDataServer and getDataPort each open and close their own connection while
     * this one is still open.
     */
    public static String getDataService(Context _context, boolean usePrimary)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            String temp = _dal.getSystemConfiguration("DataService");
            // The stored template is used as a String.format pattern, filled with the server first
            // and the port second; usePrimary picks the DataServerPrimary or DataServerSecondary
            // entry, and a template with fewer placeholders than the two arguments simply ignores
            // the extra ones.
            return String.format(temp,getDataServer(_context,usePrimary), getDataPort(_context));
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Uses the same stored template as the overload above, but the server and port come from the
     * caller, so values that are not yet saved can be formatted without writing them first.
     */
    public static String getDataService(Context _context,String dataServer,String dataPort)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            String temp = _dal.getSystemConfiguration("DataService");
            return String.format(temp,dataServer, dataPort);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Returned as raw text; any conversion to a number is left to the caller.
     */
    public static String getSyncCallInterval(Context _context)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            return _dal.getSystemConfiguration("SyncCallInterval");
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    public static void saveSyncCallInterval(Context _context,String syncCallInterval)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.saveSystemConfiguration("SyncCallInterval",syncCallInterval);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * True unless the chosen server entry equals localhost, compared without case, so LOCALHOST or
     * Localhost also count as no server configured; the empty finally block has no effect.
     */
    public static Boolean isDataServerExists(Context _context,boolean usePrimary)
    {
        try
        {
            return !getDataServer(_context,usePrimary).equalsIgnoreCase("localhost");
        }
        finally
        {
        }
    }

    /**
     * The two keys are independent, so saving the primary server never changes the secondary one
     * and each can hold a different host.
     */
    public static String getDataServer(Context _context,boolean usePrimary)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            if (usePrimary)
                return _dal.getSystemConfiguration("DataServerPrimary");
            else
                return _dal.getSystemConfiguration("DataServerSecondary");
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Mirrors getDataServer: the same usePrimary flag must be passed to read back what was written
     * here.
     */
    public static void saveDataServer(Context _context, boolean usePrimary, String dataServer)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            if (usePrimary)
                _dal.saveSystemConfiguration("DataServerPrimary", dataServer);
            else
                _dal.saveSystemConfiguration("DataServerSecondary", dataServer);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Returns a timeout in milliseconds for a service operation, read from the setting whose key
     * is the operation's last path segment.
     */
    public static int getTimeOut(Context _context, String operation)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            // the last path segment of the operation is the configuration key
            String[] tempValues = operation.split("/");
            // An operation with no slash uses the whole string as the key. Integer.parseInt throws
            // NumberFormatException if the stored text is not a whole number, and the finally
            // block still closes the connection.
            int timeout = Integer.parseInt(_dal.getSystemConfiguration(tempValues[tempValues.length - 1]));
            // A stored 0 falls back to 30 seconds. For example, a key holding 0 gives 30 * 1000 =
            // 30000, while one holding 45 gives 45000; negative values pass through unchanged.
            if (timeout == 0)
                timeout = 30;
            return timeout * 1000;
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Unlike getTimeOut, the value stays in seconds and the whole pair from
     * getSystemConfigurationEx is returned, with moduleID used directly as the key.
     */
    public static EKeyValuePairEx getTaskTimeout(Context _context, String moduleID)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            EKeyValuePairEx pairEx = _dal.getSystemConfigurationEx(moduleID);
            // Value is converted through its string form, so any stored type whose text is a whole
            // number works. A stored 0 becomes 30, and that number overwrites Value on the
            // returned pair.
            int timeout = Integer.parseInt(String.valueOf(pairEx.Value));
            if (timeout == 0)
                timeout = 30;
            pairEx.Value = timeout;
            return pairEx;
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * The timeout is written exactly as given; a later getTaskTimeout throws NumberFormatException
     * if it is not a whole number.
     */
    public static void saveTaskTimeout(Context _context, String moduleID,String timeout)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.saveSystemConfiguration(moduleID,timeout);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * System-wide value, not tied to any userID.
     */
    public static String getConsoleIdentifier(Context _context)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            return _dal.getSystemConfiguration("ConsoleIdentifier");
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    public static void saveConsoleIdentifier(Context _context,String consoleIdentifier)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.saveSystemConfiguration("ConsoleIdentifier", consoleIdentifier);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Kept as text so it can go into the DataService template without conversion.
     */
    public static String getDataPort(Context _context)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            return _dal.getSystemConfiguration("DataPort");
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    public static void saveDataPort(Context _context,String dataPort)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.saveSystemConfiguration("DataPort",dataPort);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Returned unparsed like the other interval settings.
     */
    public static String getDownloadMasterInterval(Context _context)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            return _dal.getSystemConfiguration("DownloadMasterInterval");
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    public static void saveDownloadMasterInterval(Context _context,String downloadMasterInterval)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.saveSystemConfiguration("DownloadMasterInterval",downloadMasterInterval);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * DownloadMasterStatus is kept per user, unlike DownloadMasterInterval above, so each userID
     * has its own status.
     */
    public static String getDownloadMasterStatus(Context _context, long userID)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            return _dal.getUserConfiguration(userID, "DownloadMasterStatus");
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    public static void saveDownloadMasterStatus(Context _context, long userID,String downloadMasterStatus)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.saveUserConfiguration(userID, "DownloadMasterStatus",downloadMasterStatus);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * System-wide interval; the matching SyncDataStatus below is per user.
     */
    public static String getSyncDataInterval(Context _context)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            return _dal.getSystemConfiguration("SyncDataInterval");
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    public static void saveSyncDataInterval(Context _context,String syncDataInterval)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.saveSystemConfiguration("SyncDataInterval",syncDataInterval);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    public static String getLocationUpdateInterval(Context _context)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            return _dal.getSystemConfiguration("LocationUpdateInterval");
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    public static void saveLocationUpdateInterval(Context _context,String locationUpdateInterval)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.saveSystemConfiguration("LocationUpdateInterval",locationUpdateInterval);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Read per userID through getUserConfiguration, so statuses for different users never
     * overwrite each other.
     */
    public static String getSyncDataStatus(Context _context, long userID)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            return _dal.getUserConfiguration(userID, "SyncDataStatus");
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    public static void saveSyncDataStatus(Context _context, long userID,String syncDataStatus)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.saveUserConfiguration(userID, "SyncDataStatus",syncDataStatus);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * PrinterName and PrinterSize are single system-wide values, not per user.
     */
    public static String getPrinterName(Context _context)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            return _dal.getSystemConfiguration("PrinterName");
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    public static void savePrinterName(Context _context,String printerName)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.saveSystemConfiguration("PrinterName",printerName);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    public static String getPrinterSize(Context _context)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            return _dal.getSystemConfiguration("PrinterSize");
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    public static void savePrinterSize(Context _context,String printerSize)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.saveSystemConfiguration("PrinterSize",printerSize);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * A single system-wide value rather than one per userID, so saving a new email replaces the
     * previous one for all callers.
     */
    public static String getLoginEmail(Context _context)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            return _dal.getSystemConfiguration("LoginEmail");
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    public static void saveLoginEmail(Context _context,String loginEmail)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.saveSystemConfiguration("LoginEmail",loginEmail);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Goes through getUserConfigurationAsDate, which declares ParseException; it is not caught
     * here, so it reaches the caller after the connection is closed.
     */
    public static String getLicenseValidationDate(Context _context, long userID)
            throws ParseException
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            return _dal.getUserConfigurationAsDate(userID, "LicenseValidationDate");
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * The date arrives as text and is handed to the database layer's date-aware save, whose
     * parsing may throw ParseException.
     */
    public static void saveLicenseValidationDate(Context _context, long userID,String licenseValidationDate)
            throws ParseException
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.saveUserConfigurationAsDate(userID, "LicenseValidationDate",licenseValidationDate);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Only a stored value equal to true, ignoring case, gives true; any other text, such as 1 or
     * yes, gives false.
     */
    public static boolean getAppConfigurationFlag(Context _context, long userID)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            String flagTemp = _dal.getUserConfiguration(userID, "IsAppConfigured");
            boolean flag;

            if (flagTemp.equalsIgnoreCase("true"))
                flag = true;
            else
                flag = false;

            return flag;
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Writes lowercase true or false, which getAppConfigurationFlag reads back as the same
     * boolean.
     */
    public static void saveAppConfigurationFlag(Context _context, long userID,boolean flag)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            String value =  flag ? "true" :"false";
            _dal.saveUserConfiguration(userID, "IsAppConfigured",value);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Same rule as getAppConfigurationFlag: true only for the text true in any case.
     */
    public static boolean getAccountDownloadedFlag(Context _context, long userID)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            String flagTemp = _dal.getUserConfiguration(userID, "AccountsDownloaded");
            boolean flag;

            if (flagTemp.equalsIgnoreCase("true"))
                flag = true;
            else
                flag = false;

            return flag;
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * The stored text round-trips with getAccountDownloadedFlag.
     */
    public static void saveAccountDownloadedFlag(Context _context, long userID,boolean flag)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            String value =  flag ? "true" :"false";
            _dal.saveUserConfiguration(userID, "AccountsDownloaded",value);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Reads the ItemsDownloaded key with the same case-insensitive true test as the other flags.
     */
    public static boolean getItemDownloadedFlag(Context _context, long userID)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            String flagTemp = _dal.getUserConfiguration(userID, "ItemsDownloaded");
            boolean flag;

            if (flagTemp.equalsIgnoreCase("true"))
                flag = true;
            else
                flag = false;

            return flag;
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    public static void saveItemDownloadedFlag(Context _context, long userID,boolean flag)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            String value =  flag ? "true" :"false";
            _dal.saveUserConfiguration(userID, "ItemsDownloaded",value);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Goes through the date-time read, not the date-only read used for LicenseValidationDate;
     * ParseException propagates to the caller.
     */
    public static String getCompanyMetadataDownloadDateTime(Context _context, long userID)
            throws ParseException
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            return _dal.getUserConfigurationAsDateTime(userID, "CompanyMetadataDownloadDateTime");
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * The value is stored under CompanyMetadataDownloadDateTime whatever the parameter is called,
     * and it goes through the date-time save.
     */
    public static void saveCompanyMetadataDownloadDateTime(Context _context, long userID,String licenseValidationDate)
            throws ParseException
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.saveUserConfigurationAsDateTime(userID, "CompanyMetadataDownloadDateTime",licenseValidationDate);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    public static String getCompanyAccountDownloadDateTime(Context _context, long userID) throws ParseException
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            return _dal.getUserConfigurationAsDateTime(userID, "CompanyAccountDownloadDateTime");
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Pairs with getCompanyAccountDownloadDateTime under the same key and date-time format.
     */
    public static void saveCompanyAccountDownloadDateTime(Context _context, long userID,String dateTime) throws ParseException
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.saveUserConfigurationAsDateTime(userID, "CompanyAccountDownloadDateTime",dateTime);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    public static String getCompanyItemDownloadDateTime(Context _context, long userID) throws ParseException
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            return _dal.getUserConfigurationAsDateTime(userID, "CompanyItemDownloadDateTime");
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Stored under CompanyItemDownloadDateTime despite the parameter name, using the date-time
     * save.
     */
    public static void saveCompanyItemDownloadDateTime(Context _context, long userID,String licenseValidationDate) throws ParseException
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.saveUserConfigurationAsDateTime(userID, "CompanyItemDownloadDateTime",licenseValidationDate);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    public static String getAccountUpdatesDownloadDateTime(Context _context, long userID) throws ParseException
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            return _dal.getUserConfigurationAsDateTime(userID, "AccountUpdatesDownloadDateTime");
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Pairs with getAccountUpdatesDownloadDateTime; ParseException from the database layer is not
     * caught.
     */
    public static void saveAccountUpdatesDownloadDateTime(Context _context, long userID,String dateTime) throws ParseException
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.saveUserConfigurationAsDateTime(userID, "AccountUpdatesDownloadDateTime",dateTime);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    public static String getItemUpdatesDownloadDateTime(Context _context, long userID) throws ParseException
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            return _dal.getUserConfigurationAsDateTime(userID, "ItemUpdatesDownloadDateTime");
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Stored under ItemUpdatesDownloadDateTime regardless of the parameter's name.
     */
    public static void saveItemUpdatesDownloadDateTime(Context _context, long userID,String licenseValidationDate) throws ParseException
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.saveUserConfigurationAsDateTime(userID, "ItemUpdatesDownloadDateTime",licenseValidationDate);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * saveNumberOfOfflineReports writes String.valueOf, so a saved 3 reads back as 3; stored text
     * that is not a whole number throws NumberFormatException.
     */
    public static int getNumberOfOfflineReports(Context _context, long userID)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            return Integer.parseInt(_dal.getUserConfiguration(userID, "NumberOfOfflineReports"));
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Builds a fresh two-entry list each call, Open with code 0 and Closed with code 1. accountID
     * is only checked to be positive, and zero or less yields null rather than an empty list, so
     * callers must check for null.
     */
    public List<EKeyValuePair> LoadCallStatus(long accountID)
    {
        List<EKeyValuePair> outputStatuses = null;
        if (accountID > 0)
        {
            outputStatuses = new ArrayList<EKeyValuePair>();
            // Keys are codes turned into strings, so callers compare them as text, for example "0"
            // and not 0.
            EKeyValuePair status1 = new EKeyValuePair(String.valueOf(0), "Open");
            EKeyValuePair status2 = new EKeyValuePair(String.valueOf(1), "Closed");

            outputStatuses.add(status1);
            outputStatuses.add(status2);
        }
        return outputStatuses;
    }

    /**
     * Three entries for a closed call, in the order Cancelled, Successful, Unsuccessful. The list
     * is ordered by this insertion, not by code; a non-positive accountID returns null.
     */
    public List<EKeyValuePair> LoadCallSubStatusForClosedCall(long accountID)
    {
        List<EKeyValuePair> outputSubStatuses = null;
        if (accountID > 0)
        {
            outputSubStatuses = new ArrayList<EKeyValuePair>();
            EKeyValuePair status1 = new EKeyValuePair(String.valueOf(1201), "Cancelled");
            EKeyValuePair status2 = new EKeyValuePair(String.valueOf(308), "Successful");
            EKeyValuePair status3 = new EKeyValuePair(String.valueOf(1200), "Unsuccessful");

            outputSubStatuses.add(status1);
            outputSubStatuses.add(status2);
            outputSubStatuses.add(status3);
        }
        return outputSubStatuses;
    }

    /**
     * Active, Hold and Under Process, in that order, for an open call; null when accountID is zero
     * or less.
     */
    public List<EKeyValuePair> LoadCallSubStatusForOpenCall(long accountID)
    {
        List<EKeyValuePair> outputSubStatuses = null;
        if (accountID > 0)
        {
            outputSubStatuses = new ArrayList<EKeyValuePair>();
            EKeyValuePair status1 = new EKeyValuePair(String.valueOf(309), "Active");
            EKeyValuePair status2 = new EKeyValuePair(String.valueOf(1202), "Hold");
            EKeyValuePair status3 = new EKeyValuePair(String.valueOf(1203), "Under Process");

            outputSubStatuses.add(status1);
            outputSubStatuses.add(status2);
            outputSubStatuses.add(status3);
        }
        return outputSubStatuses;
    }

    /**
     * Five next actions in insertion order, ending with Visit; like the other pick lists, a new
     * mutable list each call, or null for a non-positive accountID.
     */
    public List<EKeyValuePair> LoadCallNextAction(long accountID)
    {
        List<EKeyValuePair> outputSubStatuses = null;
        if (accountID > 0)
        {
            outputSubStatuses = new ArrayList<EKeyValuePair>();
            EKeyValuePair nextAction1 = new EKeyValuePair(String.valueOf(1209), "Call");
            EKeyValuePair nextAction2 = new EKeyValuePair(String.valueOf(1211), "E-Mail");
            EKeyValuePair nextAction3 = new EKeyValuePair(String.valueOf(1210), "SMS");
            EKeyValuePair nextAction4 = new EKeyValuePair(String.valueOf(351), "Specify Later");
            EKeyValuePair nextAction5 = new EKeyValuePair(String.valueOf(1212), "Visit");

            outputSubStatuses.add(nextAction1);
            outputSubStatuses.add(nextAction2);
            outputSubStatuses.add(nextAction3);
            outputSubStatuses.add(nextAction4);
            outputSubStatuses.add(nextAction5);
        }
        return outputSubStatuses;
    }

    /**
     * String.valueOf writes the plain decimal form, which getNumberOfOfflineReports parses back
     * with Integer.parseInt.
     */
    public static void saveNumberOfOfflineReports(Context _context, long userID, int numberOfOfflineReports)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            _dal.saveUserConfiguration(userID, "NumberOfOfflineReports", String.valueOf(numberOfOfflineReports));
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Starts with an empty EMobileCallInfo so a failure returns that object instead of null. Any
     * exception from opening the connection or reading is printed and swallowed, so callers cannot
     * tell a failure from an empty result.
     */
    public EMobileCallInfo getReportData(Context _context, long userID, String reportDataKey)
    {

        EMobileCallInfo callInfoReports = new EMobileCallInfo();
        database.Configuration _dal = null;

        try
        {
            _dal = new database.Configuration(_context);
            // If the database layer returns null, that null replaces the default object.
            callInfoReports = _dal.getReportData(userID, reportDataKey);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
        return callInfoReports;
    }

    /**
     * Uses the instance's stored context; nothing is caught, so a failure in the save reaches the
     * caller after the connection closes.
     */
    public void saveReport(long userID, EMobileCallReportVoucher reportVoucher)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(context);
            _dal.saveReport(userID, reportVoucher);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Returns null when anything throws, unlike getReportData, which returns an empty object.
     * fromDate and toDate go to the database layer as text without any check here.
     */
    public List<EMobileCallAllocations> getPendingCallInfo(Context _context, long userID, String fromDate, String toDate)
    {

        List<EMobileCallAllocations> callInfoPendingCall = null;
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            callInfoPendingCall = _dal.getPendingCallInfo(userID, fromDate, toDate);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
        return callInfoPendingCall;
    }

    /**
     * Same handling as getPendingCallInfo: the list from the database layer on success, null after
     * a printed exception.
     */
    public List<EMobileCallAllocations> getClosedCallInfo(Context _context, long userID, String fromDate, String toDate)
    {

        List<EMobileCallAllocations> callInfo = null;
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            callInfo = _dal.getClosedCallInfo(userID, fromDate, toDate);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
        return callInfo;
    }

    /**
     * Uses the stored context like saveReport, and exceptions are left to propagate after close.
     */
    public void saveCallInfo(long userID, List<EMobileCallAllocations> mobileCallAllocation)
    {
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(context);
            _dal.saveCallInfo(userID, mobileCallAllocation);
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
    }

    /**
     * Reads call allocations in the given date range from the database layer; any exception is
     * printed and the method returns null.
     */
    public List<EMobileCallAllocations> getCallInfo(Context _context, long userID, String fromDate,String toDate)
    {

        List<EMobileCallAllocations> callInfo = null;
        database.Configuration _dal = null;
        try
        {
            _dal = new database.Configuration(_context);
            callInfo = _dal.getCallInfo(userID, fromDate,toDate);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (_dal != null)
                _dal.close();
        }
        return callInfo;
    }
}
