package responses;

import entities.EMobileSaleQuotationVoucher;

public class SyncSaleQuotationVoucherResponse {
    public EMobileSaleQuotationVoucher SaleQuotationVoucher;
}
