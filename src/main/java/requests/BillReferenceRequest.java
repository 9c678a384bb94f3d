package requests;

public class BillReferenceRequest {
    public long CompanyID;
    public String StatusDateString;
    public long RefCode;
}
