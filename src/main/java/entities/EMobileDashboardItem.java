/*
 * One named dashboard entry with a type code, amount and quantity.
 */
package entities;

public class EMobileDashboardItem {
    public String Name;
    public byte Type;
    public double Amount;
    public double Quantity;
}
