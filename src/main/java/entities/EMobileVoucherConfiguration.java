/*
 * Plain data with no behaviour, identified by CompanyID, SeriesCode and Rectype. Only the numbered
 * settings declared here exist, so numbers missing from the sequence (for example B5 or I7) are
 * not held by this class.
 */
package entities;

/**
 * Settings of one voucher series. The numbered fields follow the same letters as in
 * EMobileMasterFull.
 */
public class EMobileVoucherConfiguration {
    public long CompanyID;
    public long SeriesCode;
    public byte Rectype;

    /**
     * Every flag defaults to false until set.
     */
    public boolean B3;
    public boolean B4;
    public boolean B7;
    public boolean B8;
    public boolean B9;
    public boolean B10;
    public boolean B11;
    public boolean B12;
    public boolean B13;
    public boolean B40;
    public boolean B41;
    public boolean B61;
    public boolean B63;
    public boolean B68;
    public boolean B102;
    public boolean B103;
    public boolean B104;
    public boolean B105;
    public boolean B106;
    public boolean B107;
    public boolean B108;
    public boolean B109;
    public boolean B110;
    public boolean B111;
    public boolean B112;
    public boolean B113;
    public boolean B115;
    public boolean B131;

    public double D2;

    /**
     * The int settings default to 0 until set.
     */
    public int I1;
    public int I2;
    public int I3;
    public int I4;
    public int I5;
    public int I6;
    public int I8;
    public int I11;
    public int I16;
    public int I17;
    public int I19;
    public int I20;
    public int I21;
    public int I22;
    public int I23;
    public int I35;

    /**
     * The L settings are long codes and default to 0 until set.
     */
    public long L2;
    public long L3;
    public long L4;
    public long L11;
    public long L12;
    public long L13;
    public long L14;
    public long L15;
    public long L16;
    public long L17;
    public long L18;

    /**
     * M1 is text and stays null until set.
     */
    public String M1;
}
