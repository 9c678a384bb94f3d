/*
 * One cost-centre allocation of an amount to an account, within a voucher line.
 */
package entities;

public class EMobileCostCentre {
    public long MID;
    public long VoucherID;
    public int SerialNo;
    public long CostCentreCode;
    public String CostCentreName;
    public long AccountCode;
    public String AccountName;
    public String ShortNarration;
    public double Amount;
}
