package requests;

public class ItemLedgerRequest {
    public long UserID;
    public long CompanyID;
    public long GodownCode;
    public long ItemCode;
    public byte UnitType;
    public String FromDateString;
    public String ToDateString;
}
