package requests;

import entities.EMobileSaleQuotationVoucher;

public class SyncSaleQuotationVoucherRequest {
    public long UserID;
    public EMobileSaleQuotationVoucher SaleQuotationVoucher;
}
