package responses;

import entities.EMobileAccountLedger;

public class AccountLedgerResponse {
    public EMobileAccountLedger AccountLedger;
}
