package requests;

public class DownloadCompanyItemRequest {
    public long UserID;
    public long CompanyID;
    public int PageIndex;
    public long LastMasterCode;
    public boolean SmartDownload;
}
