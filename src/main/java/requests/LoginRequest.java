package requests;

public class LoginRequest {
    public String Email;
    public String Password;
    public String DeviceID;
    public String ConsoleIdentifier;
    public byte DeviceType;
}
