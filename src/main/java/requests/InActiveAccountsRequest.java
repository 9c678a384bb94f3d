package requests;

public class InActiveAccountsRequest {
    public long UserID;
    public long CompanyID;
    public String FromDateString;
    public String ToDateString;
}
