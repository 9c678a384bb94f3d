package requests;

public class BillsPayableRequest {
    public long UserID;
    public long CompanyID;
    public long AccountCode;
    public String FromDateString;
    public String ToDateString;
    public String StatusDateString;
    public byte BillStatus;
}
