package requests;

public class DashboardRequest {
    public long UserID;
    public long CompanyID;
    public byte Type;
    public String FromDateString;
    public String ToDateString;
}
