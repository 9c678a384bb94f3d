package responses;

import entities.EMobileSalesVoucher;

public class SyncSaleVoucherResponse {
    public EMobileSalesVoucher SaleVoucher;
}
