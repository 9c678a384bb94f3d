package responses;

import entities.EMobileItemLedger;

public class ItemLedgerResponse {
    public EMobileItemLedger ItemLedger;
}
