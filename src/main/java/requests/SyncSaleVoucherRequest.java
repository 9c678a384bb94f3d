package requests;

import entities.EMobileSalesVoucher;

public class SyncSaleVoucherRequest {
    public long UserID;
    public EMobileSalesVoucher SaleVoucher;
}
