package responses;

import entities.EMobileCompanyFull;
import entities.EMobileMasterConfigurations;
import entities.EMobileMasterFull;
import entities.EMobileOtherConfigurations;
import entities.EMobileParameter;
import entities.EMobileVoucherConfiguration;

import java.util.List;

public class DownloadCompanyMetadataResponse {
    public List<EMobileCompanyFull> Companies;
    public List<EMobileMasterFull> Masters;
    public List<EMobileMasterConfigurations> MasterConfigurations;
    public List<EMobileVoucherConfiguration> VoucherConfigurations;
    public List<EMobileOtherConfigurations> OtherConfigurations;
    public List<EMobileParameter> Parameters;
}
