/*
 * Dashboard data as five lists of items: an overview, plus high- and low-performing items and
 * accounts.
 */
package entities;

import java.util.List;

public class EMobileDashboard {
    public List<EMobileDashboardItem> overviewItems;
    public List<EMobileDashboardItem> highPerformingItems;
    public List<EMobileDashboardItem> lowPerformingItems;
    public List<EMobileDashboardItem> highPerformingAccounts;
    public List<EMobileDashboardItem> lowPerformingAccounts;
}
