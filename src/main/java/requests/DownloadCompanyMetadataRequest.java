package requests;

public class DownloadCompanyMetadataRequest {
    public long UserID;
}
