package responses;

public class DemoResponse {
    public String Email;
    public String Password;
}
