package requests;

import entities.EMobileSaleOrderVoucher;

public class SyncSaleOrderVoucherRequest {
    public long UserID;
    public EMobileSaleOrderVoucher SaleOrderVoucher;
}
