package responses;

public class ApproveResponse {
    public boolean ApprovalStatus;
}
