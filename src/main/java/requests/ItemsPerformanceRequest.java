package requests;

public class ItemsPerformanceRequest {
    public long UserID;
    public long CompanyID;
    public long GroupCode;
    public String FromDateString;
    public String ToDateString;
}
