package entities;

/**
 * The default cash and bank accounts of one user in one company, for receipts and for payments.
 */
public class EMobileUserCompanySettings {
    public long SID;
    public long UserID;
    public String Username;
    public long CompanyID;

    public long ReceiptCashAccountCode;
    public String ReceiptCashAccountName;
    public byte ReceiptCashAccountMode;
    public long ReceiptBankAccountCode;
    public String ReceiptBankAccountName;
    public byte ReceiptBankAccountMode;

    public long PaymentCashAccountCode;
    public String PaymentCashAccountName;
    public byte PaymentCashAccountMode;
    public long PaymentBankAccountCode;
    public String PaymentBankAccountName;
    public byte PaymentBankAccountMode;
}
