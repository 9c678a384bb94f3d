/*
 * A plain settings row carrying a company, record type, voucher type, two master codes and a date,
 * with numbered values and no behaviour.
 */
package entities;

public class EMobileOtherConfigurations {
    public long CompanyID;
    public byte RecType;
    public byte VchType;
    public long MasterCode1;
    public long MasterCode2;
    public String DateString;

    public String C1;

    public double D1;
    public double D2;
    public double D3;
    public double D4;
    public double D7;

    public int I1;
}
