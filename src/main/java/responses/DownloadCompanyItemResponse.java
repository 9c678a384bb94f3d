package responses;

import entities.EMobileMasterFull;

import java.util.List;

/**
 * A NextPageIndex of -1 marks the last page.
 */
public class DownloadCompanyItemResponse {
    public List<EMobileMasterFull> Items;
    public int NextPageIndex;
    public long LastMasterCode;
}
