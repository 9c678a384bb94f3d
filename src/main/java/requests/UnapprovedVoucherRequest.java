package requests;

public class UnapprovedVoucherRequest {
    public long UserID;
    public long CompanyID;
    public byte VoucherType;
    public long SeriesCode;
    public String FromDateString;
    public String ToDateString;
    public boolean IncludeRejected;
}
