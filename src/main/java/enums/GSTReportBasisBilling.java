package enums;

/**
 * Type of EMobileBillingDetails.GstReportBasis. No code names a constant of it, so it declares
 * none.
 */
public enum GSTReportBasisBilling {
}
