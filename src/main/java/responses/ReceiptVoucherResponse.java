package responses;

import entities.EMobileReceiptVoucher;

public class ReceiptVoucherResponse {
    public EMobileReceiptVoucher ReceiptVoucher;
}
