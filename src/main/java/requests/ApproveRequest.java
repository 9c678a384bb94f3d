package requests;

import entities.EMobileApprovalInfo;

public class ApproveRequest {
    public long UserID;
    public EMobileApprovalInfo ApprovalInfo;
}
