package responses;

import entities.EMobilePurchaseReturnVoucher;

public class PurchaseReturnVoucherResponse {
    public EMobilePurchaseReturnVoucher PurchaseReturnVoucher;
}
