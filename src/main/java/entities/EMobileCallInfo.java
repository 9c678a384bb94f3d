/*
 * Serializable details of one call: series, number, creation and allocation date and time as
 * strings, receipt remark, assigned executive, contact or party, next action with its date and
 * time, action remark and voucher code.
 */
package entities;

import java.io.Serializable;

public class EMobileCallInfo implements Serializable {
    public long SeriesCode;
    public String CallNo;
    public String SeriesName;
    public String CreationDateString;
    public String CreationTimeString;
    public String AllocationDateString;
    public String AllocationTimeString;
    public String ReceiptRemark;
    public long ExecutiveCode;
    public String ExecutiveName;
    public String ContactOrPartyName;
    /**
     * ContactOrParty holds the code whose display text is ContactOrPartyName.
     */
    public long ContactOrParty;
    public long NextActionCode;
    public String NextActionName;
    public String NextActionDateString, NextActionTimeString;
    public String ActionRemark;
    public long VoucherCode;
}
