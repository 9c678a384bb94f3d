package responses;

import entities.EMobilePaymentVoucher;

public class SyncPaymentVoucherResponse {
    public EMobilePaymentVoucher PaymentVoucher;
}
