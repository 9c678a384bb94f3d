package responses;

import entities.EMobilePurchaseVoucher;

public class SyncPurchaseVoucherResponse {
    public EMobilePurchaseVoucher PurchaseVoucher;
}
