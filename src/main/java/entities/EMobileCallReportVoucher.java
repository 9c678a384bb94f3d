/*
 * Report on one call by an executive, with type, remarks, sub-status, next action, series, status,
 * location and coordinates, and sync error, plus user credentials that are kept out of serialized
 * output.
 */
package entities;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class EMobileCallReportVoucher {
    /**
     * Each new instance gets its own random UUID string.
     */
    public String UID = UUID.randomUUID().toString();
    public long MID, Code, CompanyID, ExecutiveCode;
    /**
     * Gson reads and writes DSID under the JSON name "ID".
     */
    @SerializedName("ID")
    public long DSID;

    public byte Type;
    public int Trantype;
    public String Username;
    public String DateString;
    public String ActionTakenRemarks;
    public String ClosureRemarks;
    public long CallSubStatus;
    public long CallNextAction;
    public String CallNo;
    public String ActionDateString;
    public long SeriesCode;

    public byte Status;
    public String Location;
    public double Latitude;
    public double Longitude;
    public String SyncError;

    public String CurrentDateString;
    /**
     * The credential and user id fields are transient, so Gson skips them by default.
     */
    public transient String UserEmail;
    public transient String UserPassword;
    public transient long UserID;

    public byte CallStatus;
}
