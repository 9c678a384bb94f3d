package responses;

import entities.EMobileCreditNoteVoucher;

public class SyncCreditNoteVoucherResponse {
    public EMobileCreditNoteVoucher CreditNoteVoucher;
}
