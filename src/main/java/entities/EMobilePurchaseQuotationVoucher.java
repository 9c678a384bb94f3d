/*
 * A purchase quotation carrying party, purchase type, godown, item lines and voucher taxes over
 * the inventory voucher fields.
 */
package entities;

import java.util.List;

public class EMobilePurchaseQuotationVoucher extends EMobileInventoryVoucher {
    public String SID;

    public long PartyCode;
    public String PartyName;
    public String PartyPrint;
    public long PartyStateCode;

    public long PurchaseTypeCode;
    public long GodownCode;

    public byte RegionType;
    public byte TaxationType;

    /**
     * Amount and PurchaseAmount are stored side by side; nothing here derives either from Items or
     * Taxes.
     */
    public double Amount;
    public double PurchaseAmount;

    public List<EMobileItem> Items;
    public List<EMobileVoucherTax> Taxes;

    /**
     * Every instance starts with Type 27 on the inherited field.
     */
    public EMobilePurchaseQuotationVoucher() {
        Type = 27;
    }
}
