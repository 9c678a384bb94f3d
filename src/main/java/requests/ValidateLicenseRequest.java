package requests;

public class ValidateLicenseRequest {
    public boolean KeptForFuture;
}
