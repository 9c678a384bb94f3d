package responses;

import entities.EMobileBillsReceivable;

public class BillsReceivableResponse {
    public EMobileBillsReceivable BillsReceivable;
}
