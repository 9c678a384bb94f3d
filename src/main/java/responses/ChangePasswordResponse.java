package responses;

public class ChangePasswordResponse {
    public boolean Status;
}
