package responses;

public class ValidateLicenseResponse {
    public boolean Status;
    public String Message;
}
