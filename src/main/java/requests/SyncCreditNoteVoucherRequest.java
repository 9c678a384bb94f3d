package requests;

import entities.EMobileCreditNoteVoucher;

public class SyncCreditNoteVoucherRequest {
    public long UserID;
    public EMobileCreditNoteVoucher CreditNoteVoucher;
}
