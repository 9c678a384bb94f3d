/*
 * Serializable flat record of one item's master details: names, description, address lines, group,
 * tax category, main and alternate units with their conversion factor, sale, purchase, MRP and
 * minimum prices, tax rates, discounts and quantities.
 */
package entities;

import java.io.Serializable;

//region == class ==
public class EMobileItemFullEx implements Serializable {

    public long ItemCode;
    public String ItemName;
    public String PrintName;
    public String Description;
    public String Address1;
    public String Address2;
    public String Address3;
    public String Address4;

    public long GroupCode;
    public String GroupName;

    public String CommCode;
    public double SelfValPrice;

    public long TaxCategoryCode;
    public String TaxCategoryName;

    /**
     * Unit and alternate unit are each stored as a code with its name.
     */
    public long UnitCode;
    public String UnitName;
    public long AltUnitCode;
    public String AltUnitName;
    public double SalePrice;
    public double PurchasePrice;
    public double MRP;
    public double MinSalePrice;
    public double ServiceTaxRate;
    public double ConversionFactor;
    public double Quantity;
    public double AltQuantity;
    public double RateTaxLocal;
    public double RateTaxCentral;
    public double TaxOnMRP;
    public double CalCulatedTax;
    public double PurcDiscount;
    public double SaleDiscount;
    public String Alias;
    public double QuantityValue;

}
//endregion == class ==
