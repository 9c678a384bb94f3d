package requests;

import entities.EMobilePurchaseQuotationVoucher;

public class SyncPurchaseQuotationVoucherRequest {
    public long UserID;
    public EMobilePurchaseQuotationVoucher PurchaseQuotationVoucher;
}
