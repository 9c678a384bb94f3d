package requests;

public class OrderOpeningInfoRequest {
    public long UserID;
    public long CompanyID;
    public long ReferenceCode;
}
