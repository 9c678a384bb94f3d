/*
 * Loads one voucher configuration for a company, login and voucher type, and saves a list of
 * configurations for a company. The three getters call the same database get and differ only in
 * the final byte argument they pass. A separate database object is given to Base, and destroy
 * closes the one kept in dal.
 */
package business;

import android.content.Context;

import entities.EMobileVoucherConfiguration;

import java.util.List;

public class MobileVoucherConfiguration extends Base {

    database.MobileVoucherConfiguration dal;

    public MobileVoucherConfiguration(Context context) {
        super(context, new database.MobileVoucherConfiguration(context));
        dal = new database.MobileVoucherConfiguration(context);
    }

    @Override
    public void destroy() {
        if (dal != null) {
            dal.close();
        }
    }

    /**
     * Passes byte 0x01 as the last argument to get.
     */
    public EMobileVoucherConfiguration getSeriesConfiguration(long companyID, long loginID,
                                                              long voucherTypeID) {
        return dal.get(companyID, loginID, voucherTypeID, (byte)0x01);
    }

    /**
     * Same lookup as the series getter, but with byte 0x1b as the last argument.
     */
    public EMobileVoucherConfiguration getPOSConfiguration(long companyID, long loginID,
                                                           long voucherTypeID) {
        return dal.get(companyID, loginID, voucherTypeID, (byte)0x1b);
    }

    /**
     * Same lookup again, with byte 0x54.
     */
    public EMobileVoucherConfiguration getOtherConfiguration(long companyID, long loginID,
                                                             long voucherTypeID) {
        return dal.get(companyID, loginID, voucherTypeID, (byte)0x54);
    }

    /**
     * The whole list is saved in one call under a single company ID.
     */
    public void saveVoucherConfigurations(long companyID,
                                          List<EMobileVoucherConfiguration> vConfigs) {
        dal.save(companyID, vConfigs);
    }
}
