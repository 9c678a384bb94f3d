package requests;

import entities.EMobilePaymentVoucher;

public class SyncPaymentVoucherRequest {
    public long UserID;
    public EMobilePaymentVoucher PaymentVoucher;
}
