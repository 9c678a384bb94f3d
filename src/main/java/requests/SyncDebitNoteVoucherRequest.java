package requests;

import entities.EMobileDebitNoteVoucher;

public class SyncDebitNoteVoucherRequest {
    public long UserID;
    public EMobileDebitNoteVoucher DebitNoteVoucher;
}
