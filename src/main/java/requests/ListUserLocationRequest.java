package requests;

public class ListUserLocationRequest {
    public long UserID;
    public String FromDateString;
    public String ToDateString;
}
