package requests;

public class ChangePasswordRequest {
    public long UserID;
    public String OldPassword;
    public String NewPassword;
}
