package requests;

public class OrderExRequest {
    public long UserID;
    public long CompanyID;
    public long ReferenceCode;
    public String DateString;
}
