/*
 * Party master business object whose search, list, get, save, delete and alias checks go straight
 * to the party data object held by MobileMaster. createMessage builds a registration text from the
 * party, its parent group and its company. The parent group is read through a temporary
 * MobileMasterFull that is created and destroyed within each call.
 */
package business;

import android.content.Context;

import entities.EMobileMasterFull;
import entities.EMobilePartyMaster;

import java.util.List;

public class MobilePartyMaster extends MobileMaster {
    database.MobilePartyMaster dal;

    public MobilePartyMaster(Context context) {
        super(context, new database.MobilePartyMaster(context));
        // This reuses the instance the superclass holds, cast to the party type. This field and
        // super.dal are therefore one object, and destroy closes it.
        dal = (database.MobilePartyMaster) super.dal;
    }

    @Override
    public void destroy(){
        if (dal != null){
            dal.close();
        }
    }
    public List<EMobilePartyMaster> searchMaster(long CompanyID, String SearchString){
        return dal.searchMaster(CompanyID, SearchString);
    }

    public List<EMobilePartyMaster> listMaster(long CompanyID, byte MasterType, String Ledger){
        return dal.listMaster(CompanyID, MasterType, Ledger);
    }

    public EMobilePartyMaster getMaster(long CompanyID, long MID) {
        return dal.getMaster(CompanyID, MID);
    }

    public void saveMaster(long CompanyID, EMobilePartyMaster Item){
        dal.saveMaster(CompanyID, Item);
    }

    public void deleteMaster(long CompanyID, long MID){
        dal.deleteMaster(CompanyID, MID);
    }

    public Boolean isMasterAliasExists(long AliasID, long MID, long CompanyID, String Name){
        return dal.isMasterAliasExists(AliasID, MID, CompanyID, Name);
    }

    public String createMessage(long CompanyID, EMobilePartyMaster master){
        // master.CompanyID goes in the RegionCode position and master.GroupCode goes in as MID.
        // The group's Name and Print fill the "registered as" text, so a null group throws here.
        EMobileMasterFull mobileMasterFullMasterGroup = getParentGroup(CompanyID, master.CompanyID, master.GroupCode, true);
        String message = String.format("          *****REGISTRATION*****       \n\nDear %s,\n\nYou have successfully registered with us as %s on %s.\n\n", getPrintName(master.Name, master.Print), getPrintName(mobileMasterFullMasterGroup.Name, mobileMasterFullMasterGroup.Print), master.DateString);
        String companyNames = String.format("%s", getPrintName(master.CompanyName, master.CompanyPrint));
        // The middle argument is an empty builder, so the result is the greeting followed directly
        // by the company name.
        message = String.format("%s%s%s", message, new StringBuilder(), companyNames);
        return message;
    }

    private EMobileMasterFull getParentGroup(long CompanyID, long RegionCode, long MID, boolean incHierarchy) {
        MobileMasterFull dal = null;
        EMobileMasterFull item;
        try {
            dal = new MobileMasterFull(context);
            item = dal.getParentGroup(CompanyID, RegionCode, MID, incHierarchy);
        } finally {
            if (dal != null)
                dal.destroy();
        }
        return item;
    }

}
