package entities;

/**
 * Account values that update an existing master row: balance, limit and contact.
 */
public class EMobileMasterLite2 {
    public long CompanyID;
    public long Code;
    public byte Type;
    public boolean Enabled;

    public double Balance;
    public double CreditLimit;
    public String Mobile;
    public String Email;
}
