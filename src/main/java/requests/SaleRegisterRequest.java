package requests;

public class SaleRegisterRequest {
    public long UserID;
    public long CompanyID;
    public long AccountCode;
    public long SaleTypeCode;
    public String FromDateString;
    public String ToDateString;
}
