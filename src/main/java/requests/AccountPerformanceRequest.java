package requests;

public class AccountPerformanceRequest {
    public long UserID;
    public long CompanyID;
    public long GroupCode;
    public String FromDateString;
    public String ToDateString;
}
