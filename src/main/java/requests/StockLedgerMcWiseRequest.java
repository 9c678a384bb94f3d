package requests;

public class StockLedgerMcWiseRequest {
    public long CompanyID;
    public long StoreCode;
    public String StatusDateString;
    public long ItemCode;
    public byte UnitType;
}
