package responses;

import entities.EMobileSalesVoucher;

public class SaleVoucherResponse {
    public EMobileSalesVoucher SalesVoucher;
}
