package requests;

public class UnapprovedMasterRequest {
    public long UserID;
    public long CompanyID;
    public byte Type;
    public String FromDateString;
    public String ToDateString;
    public boolean IncludeRejected;
}
