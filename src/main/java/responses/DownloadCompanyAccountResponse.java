package responses;

import entities.EMobileMasterFull;

import java.util.List;

/**
 * A NextPageIndex of -1 marks the last page.
 */
public class DownloadCompanyAccountResponse {
    public List<EMobileMasterFull> Accounts;
    public int NextPageIndex;
    public long LastMasterCode;
}
