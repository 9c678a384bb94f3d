package responses;

import entities.EMobileInactiveAccount;

public class InactiveAccountResponse {
    public EMobileInactiveAccount InactiveAccount;
}
