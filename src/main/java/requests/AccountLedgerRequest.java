package requests;

public class AccountLedgerRequest {
    public long UserID;
    public long CompanyID;
    public long AccountCode;
    public String FromDateString;
    public String ToDateString;
}
