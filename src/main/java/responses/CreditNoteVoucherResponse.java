package responses;

import entities.EMobileCreditNoteVoucher;

public class CreditNoteVoucherResponse {
    public EMobileCreditNoteVoucher CreditNoteVoucher;
}
