package requests;

public class CallAllocationListRequest {
    public long UserID;
    public String FromDateString;
    public String ToDateString;
}
