/*
 * Passes master lookups and bulk saves straight through to database.MobileMasterLite: each method
 * hands its arguments unchanged to the dal field and returns its result. The save methods write
 * lite2, lite3 and item stock configuration rows per company. The lookups return a series or
 * master name for a code, or the lite master list of one type. Call destroy afterwards to close
 * the dal connection.
 */
package business;

import android.content.Context;

import entities.EMobileMasterConfigurations;
import entities.EMobileMasterLite;
import entities.EMobileMasterLite2;
import entities.EMobileMasterLite3;

import java.util.List;

public class MobileMasterLite extends Base {
    database.MobileMasterLite dal;

    public MobileMasterLite(Context context)
    {
        super(context, new database.MobileMasterLite(context));
        dal = new database.MobileMasterLite(context);
    }

    @Override
    public void destroy() {
        if (dal != null)
            dal.close();
    }

    public void saveMaterLite2Fast(long CompanyCode, List<EMobileMasterLite2> data){
        dal.saveMasterLite2Fast(CompanyCode, data);
    }

    public void saveMaterLite3Fast(long CompanyCode, List<EMobileMasterLite3> data){
        dal.saveMasterLite3Fast(CompanyCode, data);
    }

    public void saveItemMCStock(long CompanyCode,List<EMobileMasterConfigurations> data){
        dal.saveItemMCStock(CompanyCode,data);
    }

    public String getSeriesName(long CompanyCode, long YearCode, long Code, byte VoucherType){
        return dal.getSeriesName(CompanyCode,YearCode,Code,VoucherType);
    }

    public String getMasterName(long CompanyCode, long YearCode, long Code){
        return dal.getMasterName(CompanyCode,YearCode,Code);
    }

    public List<EMobileMasterLite> listMasterLite(long CompanyCode, long YearCode, byte MasterType){
        return dal.listMasterLite(CompanyCode,YearCode,MasterType);
    }
}
