package utilities;

/**
 * What an AsyncTask hands from doInBackground to onPostExecute: Status 0 for success, the text to
 * show in Message, and for reports the request sent and the response received.
 */
public class TaskResult {
    public int Status;
    public String Message;
    public String Request;
    public String Response;
}
