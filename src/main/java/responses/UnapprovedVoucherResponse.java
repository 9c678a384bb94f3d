package responses;

import entities.EMobileVoucherEx;

import java.util.List;

/**
 * No class in entities has the UnapprovedVouchers shape, so it is declared here.
 */
public class UnapprovedVoucherResponse {
    public EMobileUnapprovedVouchers UnapprovedVouchers;

    public static class EMobileUnapprovedVouchers {
        public List<EMobileVoucherEx> Vouchers;
    }
}
