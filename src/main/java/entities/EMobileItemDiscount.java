/*
 * Discount entry for an item line, with prices, price difference, discount, its text value and a
 * type code.
 */
package entities;

public class EMobileItemDiscount extends EBaseCode {
    public long MID;
    public long ItemID;
    public double Price, AltPrice;
    public double DiffPrice;
    public double Discount;
    public String Value;
    public byte DiscType;
}
