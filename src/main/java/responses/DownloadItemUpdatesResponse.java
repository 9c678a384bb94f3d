package responses;

import entities.EMobileMasterConfigurations;
import entities.EMobileMasterLite3;

import java.util.List;

public class DownloadItemUpdatesResponse {
    public List<EMobileMasterLite3> ItemUpdates;
    public List<EMobileMasterConfigurations> GodownWiseStock;
}
