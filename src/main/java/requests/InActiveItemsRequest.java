package requests;

public class InActiveItemsRequest {
    public long UserID;
    public long CompanyID;
    public String FromDateString;
    public String ToDateString;
}
