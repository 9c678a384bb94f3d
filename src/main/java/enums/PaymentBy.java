package enums;

/**
 * How a payment amount is made. The ordinal is the byte that business.MobileMasterFull.getPaymentBy
 * returns and EMobileAccount.By stores: 1 for an account under the cash group, 2 for one under the
 * bank group, 0 for any other account.
 */
public enum PaymentBy {
    Other,
    Cash,
    Bank;

    /**
     * The name of the constant for a stored By value. Any value other than 1 or 2 gives "Other".
     */
    public static String getName(byte by) {
        switch (by) {
            case 1:
                return Cash.name();
            case 2:
                return Bank.name();
            default:
                return Other.name();
        }
    }
}
