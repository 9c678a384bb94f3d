package requests;

public class AmountPayableRequest {
    public long UserID;
    public long CompanyID;
    public long GroupCode;
    public String ReportDateString;
}
