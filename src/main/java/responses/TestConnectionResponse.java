package responses;

/**
 * Callers treat Code 403 or 408 as a refusal and show Message.
 */
public class TestConnectionResponse {
    public boolean Status;
    public int Code;
    public String Message;
}
