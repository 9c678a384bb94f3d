package requests;

public class InventoryVoucherRequest {
    public long UserID;
    public long CompanyID;
    public long VoucherCode;
}
