package responses;

import entities.EMobilePurchaseQuotationVoucher;

public class SyncPurchaseQuotationVoucherResponse {
    public EMobilePurchaseQuotationVoucher PurchaseQuotationVoucher;
}
