package responses;

import entities.EMobileSaleRegister;

public class SaleRegisterResponse {
    public EMobileSaleRegister SaleRegister;
}
