package requests;

public class DemoRequest {
    public String DeviceID;
}
