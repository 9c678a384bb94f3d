package responses;

import entities.EMobileSaleOrderVoucher;

public class SyncSaleOrderVoucherResponse {
    public EMobileSaleOrderVoucher SaleOrderVoucher;
}
