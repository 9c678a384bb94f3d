package responses;

import entities.EMobileDebitNoteVoucher;

public class DebitNoteVoucherResponse {
    public EMobileDebitNoteVoucher DebitNoteVoucher;
}
