package requests;

public class SaveMasterStampRequest {
    public long UserID;
    public long CompanyID;
}
