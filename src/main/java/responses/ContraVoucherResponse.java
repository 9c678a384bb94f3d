package responses;

import entities.EMobileContraVoucher;

public class ContraVoucherResponse {
    public EMobileContraVoucher ContraVoucher;
}
