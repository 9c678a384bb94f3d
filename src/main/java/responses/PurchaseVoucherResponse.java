package responses;

import entities.EMobilePurchaseVoucher;

public class PurchaseVoucherResponse {
    public EMobilePurchaseVoucher PurchaseVoucher;
}
