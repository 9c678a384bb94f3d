/*
 * Abstract voucher base that adds a series code and series name to EMobileVoucher.
 */
package entities;

public abstract class EMobileAccountingVoucher extends EMobileVoucher {
    public long SeriesCode;
    public String SeriesName;
}
