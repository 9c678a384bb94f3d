/*
 * Reads and writes master configuration rows through database.MobileMasterSupport. The two private
 * lookups take a type number, and the public helpers fix it: GetTaxCategoryDetail uses type 25 and
 * GetItemPriceDateWise type 6, with its date string passed to the query unchanged. Price-category,
 * discount-structure and barcode lookups and the bulk save are forwarded directly. destroy closes
 * the dal field's connection.
 */
package business;

import android.content.Context;

import entities.EMobileMasterConfigurations;

import java.util.List;

public class MobileMasterSupport extends Base {
    database.MobileMasterSupport dal;

    public MobileMasterSupport(Context context)
    {
        super(context, new database.MobileMasterSupport(context));
        // A second DAL object, separate from the one given to Base, backs every call in this
        // class.
        dal = new database.MobileMasterSupport(context);
    }

    @Override
    public void destroy() {
        if (dal != null)
            dal.close();
    }

    private EMobileMasterConfigurations GetMasterSupportByType(long CompanyCode,long YearCode,long MasterCode, int Type) {
        return dal.getMasterSupportByType(CompanyCode,YearCode,MasterCode, Type);
    }

    private EMobileMasterConfigurations GetMasterSupportByDate(long CompanyCode, long YearCode, long MasterCode, int Type,String Date){
        return dal.getMasterSupportByDate(CompanyCode,YearCode,MasterCode,Type,Date);
    }

    /**
     * UseSettings and PriceCategory reach the query exactly as given; this layer adds no defaults
     * or checks.
     */
    public EMobileMasterConfigurations GetMasterSupportByPriceCategory(long CompanyCode,long YearCode,long MasterCode, int Type,boolean UseSettings,String PriceCategory) {
        return dal.getMasterSupportByPriceCategory(CompanyCode,YearCode,MasterCode, Type, UseSettings, PriceCategory);
    }

    public long GetDiscountStructureCode(long CompanyCode, long YearCode, long MasterCode, boolean SalesVoucher, String PriceCategory){
        return dal.getDiscountStructureCode(CompanyCode,YearCode,MasterCode, SalesVoucher,PriceCategory);
    }

    public EMobileMasterConfigurations GetTaxCategoryDetail(long CompanyCode, long YearCode, long TaxCategoryCode) {
        return GetMasterSupportByType(CompanyCode, YearCode, TaxCategoryCode, 25);
    }

    public EMobileMasterConfigurations GetItemPriceDateWise(long CompanyCode, long YearCode, long ItemCode, String Date){
        return GetMasterSupportByDate(CompanyCode,YearCode,ItemCode,6,Date);
    }

    /**
     * Returns the item code found for the barcode as a long; the value for no match is whatever
     * the query returns.
     */
    public long GetItemByAlias(long CompanyCode, long YearCode, String Barcode){
        return dal.getItemByAlias(CompanyCode,YearCode,Barcode);
    }

    public void saveMasterSupport(long CompanyCode,List<EMobileMasterConfigurations> data) {
        dal.saveMasterSupport(CompanyCode, data);
    }
}
