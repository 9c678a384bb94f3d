package responses;

import entities.EMobileDebitNoteVoucher;

public class SyncDebitNoteVoucherResponse {
    public EMobileDebitNoteVoucher DebitNoteVoucher;
}
