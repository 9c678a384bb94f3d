/*
 * Record of one approval action: who acted, from which device, when, whether it was approved, and
 * remarks.
 */
package entities;

public class EMobileApprovalInfo {
    public long Code;
    public long CompanyID;
    public byte Type;
    public String ActionTimeString;
    public boolean Approved;
    public String UserName;
    public String Device;
    public String Remarks;
}
