package requests;

public class LoadUserLocationRequest {
    public long UserID;
    public String DateString;
}
