package requests;

public class AccountingVoucherRequest {
    public long UserID;
    public long CompanyID;
    public long VoucherCode;
}
