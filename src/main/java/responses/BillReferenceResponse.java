package responses;

import entities.EMobileBillReference;

public class BillReferenceResponse {
    public EMobileBillReference Bills;
}
