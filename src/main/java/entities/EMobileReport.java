package entities;

/**
 * A report kept offline: the request and the response text, the filters it was made with and the
 * PDF path. Type tells which report it is.
 */
public class EMobileReport {
    public long MID;
    public byte Type;
    public String DateString;

    public String FilterText;
    public long FilterField1;
    public long FilterField2;
    public long FilterField3;
    public long FilterField4;
    public long FilterField5;

    public String Request;
    public String Response;
    public String FilePath;

    /**
     * Count is the number of offline reports to keep for the report type.
     */
    public int Count;
}
