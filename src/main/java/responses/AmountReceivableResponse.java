package responses;

import entities.EMobileAmountReceivable;

public class AmountReceivableResponse {
    public EMobileAmountReceivable AmountReceivable;
}
