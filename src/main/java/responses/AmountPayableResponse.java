package responses;

import entities.EMobileAmountPayable;

public class AmountPayableResponse {
    public EMobileAmountPayable AmountPayable;
}
