package entities;

/**
 * A master support row for a master, a type and a date. The numbered fields follow the same letters
 * as in EMobileMasterFull.
 */
public class EMobileMasterConfigurations {
    public long CompanyID;
    public long MasterCode;
    public long MasterCode1;
    public byte Type;
    public byte SubType;
    public String DateString;

    public boolean B1;
    public boolean B2;
    public boolean B3;
    public boolean B4;

    public String C1;

    public long CM1;
    public long CM2;
    public long CM3;
    public long CM4;

    public double D1;
    public double D2;
    public double D3;
    public double D4;
    public double D5;
    public double D8;

    public int I1;
    public int I2;
    public int I3;
}
