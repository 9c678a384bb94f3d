package enums;

/**
 * Type of EMobileBillingDetails.DealerType. No code names a constant of it, so it declares none.
 */
public enum DealerType {
}
