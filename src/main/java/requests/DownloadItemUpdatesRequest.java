package requests;

public class DownloadItemUpdatesRequest {
    public long UserID;
}
