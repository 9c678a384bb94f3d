package entities;

/**
 * A concrete voucher with no fields of its own. A failed sync fills only MID, Status and Error on
 * it before the voucher row is updated.
 */
public class EMobilePurchaseVoucherTemp extends EMobileVoucher {
}
