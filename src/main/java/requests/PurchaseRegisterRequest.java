package requests;

public class PurchaseRegisterRequest {
    public long UserID;
    public long CompanyID;
    public long AccountCode;
    public long PurchaseTypeCode;
    public String FromDateString;
    public String ToDateString;
}
