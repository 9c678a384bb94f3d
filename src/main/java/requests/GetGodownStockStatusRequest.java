package requests;

public class GetGodownStockStatusRequest {
    public long UserID;
    public long CompanyID;
    public String StatusDateString;
    public long ItemCode;
    public byte UnitType;
    public byte StockQuantity;
}
