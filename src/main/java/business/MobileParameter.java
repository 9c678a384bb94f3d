/*
 * Forwards parameter listing, existence checks and bulk saves to its own database.MobileParameter
 * object. destroy closes that object, so any call made after destroy reaches a closed data object.
 */
package business;

import android.content.Context;

import entities.EMobileParameter;

import java.util.List;

public class MobileParameter extends Base {
    /**
     * This object is distinct from the one handed to Base; every method and destroy use this one.
     */
    database.MobileParameter dal;

    public MobileParameter(Context context) {
        super(context, new database.MobileParameter(context));
        dal = new database.MobileParameter(context);
    }

    @Override
    public void destroy(){
        if (dal != null){
            dal.close();
        }
    }

    public List<EMobileParameter> listParameter(long CompanyID, long BranchID, long ItemID){
        return dal.listParameter(CompanyID, BranchID, ItemID);
    }

    public boolean isParameterExists(long CompanyID, long BranchNature, long ItemID){
        return dal.isParameterExists(CompanyID, BranchNature, ItemID);
    }

    public void saveParameterFast(long CompanyID, List<EMobileParameter> Items){
         dal.saveParameterFast(CompanyID, Items);
    }

}
