package utilities;

/**
 * Outcome of ServiceHelper.doHttpPost. Status 0 means the server answered with a 2xx code and
 * Message holds the answer's text. Status -1 means the request did not get an answer (no server
 * listening, unknown host, time-out, bad address) and Message holds the reason. Any other Status
 * is the HTTP code of a refused request, with the error text the server sent (or the code and
 * reason) in Message.
 */
public class HttpResult {
    public int Status;
    public String Message;
}
