/*
 * Serializable allocation of one call to an executive within a company. It records voucher type
 * and number, call date and time, party, next action and sub-status, each given as a code with its
 * name, plus the full call detail.
 */
package entities;

import java.io.Serializable;

public class EMobileCallAllocations implements Serializable {
    public long CompanyID;
    public String CompanyName;
    public long ExecutiveCode;
    public String ExecutiveName;
    public String CallNo;
    public int Trantype;
    public String VoucherNumber;
    public int VoucherCode;
    public String DateString;
    public String TimeString;
    public long ContactOrPartyCode;
    public String ContactOrPartyName;
    public String CallNextAction;
    public long CallNextActionCode;
    public long CallSubStatus;
    public String CallSubStatusName;

    /**
     * Action date and time appear twice, as the plain fields and as the String-suffixed fields,
     * and all four are strings.
     */
    public String ActionDate;
    public String ActionTime;
    public String ActionDateString;
    public String ActionTimeString;

    public EMobileCallInfo CallDetail;
}
