package requests;

import entities.EMobileReceiptVoucher;

public class SyncReceiptVoucherRequest {
    public long UserID;
    public EMobileReceiptVoucher ReceiptVoucher;
}
