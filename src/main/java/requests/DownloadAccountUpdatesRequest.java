package requests;

public class DownloadAccountUpdatesRequest {
    public long UserID;
}
