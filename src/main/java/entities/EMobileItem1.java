/*
 * Serializable report row with item code, names, unit, main and alternate quantity, and amount.
 */
package entities;

import java.io.Serializable;

public class EMobileItem1 extends EBaseCode implements Serializable {

    public String ItemName;
    public String ItemPrintName;
    public String UnitName;
    public double MainQuantity;
    public double AltQuantity;
    public double Amount;
}
