package responses;

import entities.EMobileOrderProcessing;

public class OrderProcessingResponse {
    public EMobileOrderProcessing OrderProcessing;
}
