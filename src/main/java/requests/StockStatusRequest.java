package requests;

import java.util.List;

public class StockStatusRequest {
    public long UserID;
    public long CompanyID;
    public long GodownCode;
    public List<Long> Items;
    public byte UnitType;
    public byte StockQuantity;
    public String StatusDateString;
}
