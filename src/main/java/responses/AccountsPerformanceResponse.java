package responses;

import entities.EMobileAccountsPerformance;

public class AccountsPerformanceResponse {
    public EMobileAccountsPerformance AccountsPerformance;
}
