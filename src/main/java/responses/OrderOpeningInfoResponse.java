package responses;

/**
 * No class in entities has the OpeningInfo shape, so it is declared here.
 */
public class OrderOpeningInfoResponse {
    public EMobileOpeningInfo OpeningInfo;

    public static class EMobileOpeningInfo {
        public String DateString;
        public String McName;
        public double Quantity;
        public double Price;
        public double Amount;
    }
}
