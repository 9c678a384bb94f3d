package requests;

public class DayBookRequest {
    public long UserID;
    public long CompanyID;
    public String FromDateString;
    public String ToDateString;
}
