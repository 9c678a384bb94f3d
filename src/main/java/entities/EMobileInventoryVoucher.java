/*
 * Abstract voucher base that adds only a series code to EMobileVoucher.
 */
package entities;

public abstract class EMobileInventoryVoucher extends EMobileVoucher {
    public long SeriesCode;
}
