package responses;

import entities.EMobileDashboard;

public class DashboardResponse {
    public EMobileDashboard Dashboard;
}
