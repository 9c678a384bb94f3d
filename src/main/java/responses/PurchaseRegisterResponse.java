package responses;

import entities.EMobilePurchaseRegister;

public class PurchaseRegisterResponse {
    public EMobilePurchaseRegister PurchaseRegister;
}
