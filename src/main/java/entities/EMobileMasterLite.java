package entities;

/**
 * The few master fields that a light list needs.
 */
public class EMobileMasterLite {
    public long Code;
    public byte Type;
    public String Name;
    public String Alias;
    public long Group;
    public long Stamp;
}
