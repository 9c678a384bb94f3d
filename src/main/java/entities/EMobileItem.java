/*
 * One item line of a voucher. It inherits the item Code from EBaseCode and holds descriptions,
 * price and quantity in main, alternate and packaging units, discount, tax category, list and MRP
 * prices, and per-item parameters and serial numbers.
 */
package entities;

import java.util.List;

public class EMobileItem extends EBaseCode {
    public long MID;
    public long VoucherID;
    public int SerialNo;
    public String Description1;
    public String Description2;
    public String Description3;

    public double Price;
    public double Quantity;
    public double AltPrice;
    public double AltQuantity;
    public double ConversionFactor;
    public double Amount;
    public double AmountWithTax;
    public String HsnCode;
    public double DiscountAmount;
    public double DiscountValue;

    /**
     * Each unit slot (main, alternate and packaging) has its own code and name fields.
     */
    public long Unit;
    public String UnitName;
    public String UnitPrintName;
    public byte UnitType;
    public long AltUnit;
    public String AltUnitName;
    /**
     * AltUnitPrint is transient, so Java serialization and Gson by default leave it out.
     */
    public transient String AltUnitPrint;


    public double PkgConversionFactor;
    public double PkgQuantity;
    public double PkgPrice;
    public long PkgUnit;
    public String PkgUnitName;

    public long TaxCategoryCode;
    public String TaxCategoryName;

    public String ItemName;
    public String ItemPrintName;
    public int PriceCategoryCode;
    public double ListPrice;
    public double MRPPrice;
    /**
     * Tax starts as a new EMobileItemTax, so a freshly built item has a non-null Tax.
     */
    public EMobileItemTax Tax = new EMobileItemTax();

    /**
     * Parameters and SerialNumbers stay null until assigned.
     */
    public List<EMobileItemParameter> Parameters;
    public List<EMobileItemSerialNo> SerialNumbers;
}
