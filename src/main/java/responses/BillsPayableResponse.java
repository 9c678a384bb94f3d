package responses;

import entities.EMobileBillsPayable;

public class BillsPayableResponse {
    public EMobileBillsPayable BillsPayable;
}
