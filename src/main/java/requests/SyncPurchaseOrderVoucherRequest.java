package requests;

import entities.EMobilePurchaseOrderVoucher;

public class SyncPurchaseOrderVoucherRequest {
    public long UserID;
    public EMobilePurchaseOrderVoucher PurchaseOrderVoucher;
}
