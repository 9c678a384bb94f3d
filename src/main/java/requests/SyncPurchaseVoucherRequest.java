package requests;

import entities.EMobilePurchaseVoucher;

public class SyncPurchaseVoucherRequest {
    public long UserID;
    public EMobilePurchaseVoucher PurchaseVoucher;
}
