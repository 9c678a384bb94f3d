/*
 * Company settings read through Gson: identity, feature switches for tax, bill adjustment, cost
 * centres, godowns, packaging and post-dated cheques, address, country and state, GSTIN, sale
 * price and discount modes, decimal places, and currencies.
 */
package entities;

import com.google.gson.annotations.SerializedName;

public class EMobileCompanyFull {
    /**
     * Gson maps the JSON name "ID" onto SID.
     */
    @SerializedName("ID")
    public long SID;
    public String Code;
    public String Name;
    public String Print;
    public boolean TaxApplicable;
    public boolean BillAdjustment;
    public boolean EnforceBillAdjustment;
    public boolean CostCentre;
    public boolean EnforceCostCentre;
    public boolean MultiGodown;
    public boolean PackagingUnit;
    public boolean PostDatedCheque;
    public String BeginningYearString;
    public String Address;
    public int CountryCode;
    public String CountryName;
    public int StateCode;
    public String StateName;
    public String GSTIN;
    public byte ItemSalePrice;
    public byte DiscountType;
    public String Mobile;
    public String Email;
    public byte AmountDecimals;
    public byte QuantityDecimals;
    public String Currency;
    public String SubCurrency;
    public String Version;

    /**
     * String conversion shows Name, and returns null when Name is unset.
     */
    @Override
    public String toString() {
        return Name;
    }
}
