package requests;

public class AmountReceivableRequest {
    public long UserID;
    public long CompanyID;
    public long GroupCode;
    public String ReportDateString;
}
