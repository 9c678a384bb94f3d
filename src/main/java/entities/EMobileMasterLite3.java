package entities;

/**
 * Item values that update an existing master row: prices, stock and a few flags.
 */
public class EMobileMasterLite3 {
    public long CompanyID;
    public long Code;
    public byte Type;
    public boolean Enabled;

    public double SalePrice;
    public double PurchasePrice;
    public double Stock;

    public boolean B20;
    public double D21;
    public double D22;
    public int I7;
    public int I8;
}
