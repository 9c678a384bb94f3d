package responses;

import entities.EMobileReceiptVoucher;

public class SyncReceiptVoucherResponse {
    public EMobileReceiptVoucher ReceiptVoucher;
}
