package requests;

public class MasterFullExRequest {
    public long UserID;
    public long CompanyID;
    public long MasterCode;
}
