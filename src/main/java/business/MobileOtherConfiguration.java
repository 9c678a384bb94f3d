/*
 * Business wrapper over a database.MobileOtherConfiguration object. Each public method passes its
 * arguments to that object and returns its result unchanged. The calls cover item price lookups,
 * the barcode structure lookup and bulk saving of configuration rows for a company.
 */
package business;

import android.content.Context;

import entities.EMobileOtherConfigurations;

import java.util.List;

public class MobileOtherConfiguration extends Base {
    /**
     * This data object is separate from the one passed to the Base constructor. Every method here
     * uses this one, and destroy closes only this one.
     */
    database.MobileOtherConfiguration dal;

    public MobileOtherConfiguration(Context context) {
        super(context, new database.MobileOtherConfiguration(context));
        dal = new database.MobileOtherConfiguration(context);
    }

    @Override
    public void destroy(){
        if (dal != null){
            dal.close();
        }
    }

    public EMobileOtherConfigurations GetItemPrice(long CompanyID, long BranchNature, long itemCode, long partyCode, byte priceType, boolean isUseBarcode, String batch)
    {
        return dal.GetItemPrice(CompanyID, BranchNature, itemCode, partyCode, priceType,isUseBarcode,batch);
    }

    public EMobileOtherConfigurations GetItemPriceByQuantity(long CompanyID, long BranchNature, long itemCode, double Quantity, boolean isUseBarcode, String batch)
    {
        return dal.GetItemPriceByQuantity(CompanyID, BranchNature, itemCode, Quantity,isUseBarcode,batch);
    }

    /**
     * Title is accepted but not forwarded; only company, MID and party reach the lookup.
     */
    public  EMobileOtherConfigurations GetItemPriceByLastSaleItemWise(String Title, long CompanyID, long MID, long PartyID)
    {
        return dal.GetItemPriceByLastSaleItemWise(CompanyID, MID, PartyID);
    }

    /**
     * As in the item-wise variant, Title is dropped, and TransactionTime is forwarded with
     * company, MID and party.
     */
    public EMobileOtherConfigurations GetItemPriceByLastSalePartyWise(String Title, long CompanyID, long MID, long PartyID, long TransactionTime)
    {
        return dal.GetItemPriceByLastSalePartyWise(CompanyID, MID, PartyID, TransactionTime);
    }

    public String getBarCodeStructureByItemGroup(long companyMID, long itemMID, long itemGroupMID){
        return dal.GetBarCodeStructureByItemGroup(companyMID, itemMID, itemGroupMID);
    }

    public void saveOtherConfiguration(long CompanyID, List<EMobileOtherConfigurations> Items){
        dal.saveOtherConfigurations(CompanyID, Items);
    }
}
