package responses;

import entities.EMobilePurchaseOrderVoucher;

public class SyncPurchaseOrderVoucherResponse {
    public EMobilePurchaseOrderVoucher PurchaseOrderVoucher;
}
