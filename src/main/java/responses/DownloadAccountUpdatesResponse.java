package responses;

import entities.EMobileMasterLite2;

import java.util.List;

public class DownloadAccountUpdatesResponse {
    public List<EMobileMasterLite2> AccountUpdates;
}
