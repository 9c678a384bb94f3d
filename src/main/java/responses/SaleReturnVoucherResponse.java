package responses;

import entities.EMobileSalesReturnVoucher;

public class SaleReturnVoucherResponse {
    public EMobileSalesReturnVoucher SalesReturnVoucher;
}
