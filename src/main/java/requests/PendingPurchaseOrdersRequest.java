package requests;

public class PendingPurchaseOrdersRequest {
    public long UserID;
    public long CompanyID;
    public long AccountCode;
    public String FromDateString;
    public String ToDateString;
    public String StatusDateString;
    public byte UnitType;
    public byte OrderStatus;
}
