package responses;

import entities.EMobilePaymentVoucher;

public class PaymentVoucherResponse {
    public EMobilePaymentVoucher PaymentVoucher;
}
