package requests;

public class DownloadCompanyAccountRequest {
    public long UserID;
    public long CompanyID;
    public int PageIndex;
    public long LastMasterCode;
    public boolean SmartDownload;
}
