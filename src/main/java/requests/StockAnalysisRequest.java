package requests;

import java.util.List;

public class StockAnalysisRequest {
    public long UserID;
    public long CompanyID;
    public long GodownCode;
    public List<Long> Items;
    public byte UnitType;
    public String FromDateString;
    public String ToDateString;
}
