/*
 * Parameter row of an item line, holding up to three parameters, each with a name, alias and
 * value, plus price, quantity, conversion factor and amount.
 */
package entities;

public class EMobileItemParameter {
    public long MID;
    public long ItemID;
    public int SerialNo;
    public String P1Name;
    public String P2Name;
    public String P3Name;

    public String P1Alias;
    public String P2Alias;
    public String P3Alias;

    public String P1Value;
    public String P2Value;
    public String P3Value;

    public double Price;
    public double AltPrice;
    public double Quantity;
    public double AltQuantity;
    public double ConversionFactor;
    public double Amount;

    /**
     * QuantityEntered is transient, so Gson by default leaves it out.
     */
    public transient double QuantityEntered;
}
