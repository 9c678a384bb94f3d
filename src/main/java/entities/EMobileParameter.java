/*
 * A named text value of one type under a group in a company.
 */
package entities;

public class EMobileParameter {
    public long CompanyID;
    public long GroupCode;
    public byte Type;
    public String Name;
    public String Value;
}
