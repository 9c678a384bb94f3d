package utilities;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts JSON to the data service. The parameters come positionally: params[0] the URL,
 * params[1] the credential (the serialized LoginRequest of the user, or null where none is
 * sent, e.g. /Test), params[2] the JSON body. The credential travels in the "Authorization"
 * request header, as the JSON text itself.
 */
public class ServiceHelper {

    /**
     * Used by the overload without a timeout; the same 30 seconds Configuration.getTimeOut falls
     * back to.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    public static HttpResult doHttpPost(Context context, String... params) {
        return doHttpPost(context, DEFAULT_TIMEOUT, params);
    }

    /**
     * timeout is in milliseconds and applies to connecting and to reading the answer each.
     */
    public static HttpResult doHttpPost(Context context, int timeout, String... params) {
        HttpResult result = new HttpResult();
        HttpURLConnection connection = null;

        try {
            String url = params[0];
            String credential = params.length > 1 ? params[1] : null;
            String body = params.length > 2 && params[2] != null ? params[2] : "";

            byte[] data = body.getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            if (credential != null && !credential.isEmpty())
                connection.setRequestProperty("Authorization", credential);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(data);
                out.flush();
            } finally {
                out.close();
            }

            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                result.Status = 0;
                result.Message = readText(connection.getInputStream());
            } else {
                // The server answered but refused: Status is the HTTP code, Message what it said.
                String error = readText(connection.getErrorStream());
                result.Status = code;
                result.Message = error.isEmpty()
                        ? String.format("HTTP %d %s", code, String.valueOf(connection.getResponseMessage()))
                        : error;
            }
        } catch (SocketTimeoutException ex) {
            result.Status = -1;
            result.Message = "Connection timed out.";
        } catch (Exception ex) {
            // No answer at all: nothing listening, unknown host, malformed address ...
            result.Status = -1;
            result.Message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        return result;
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null)
            return "";

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int count;
            while ((count = in.read(chunk)) != -1)
                buffer.write(chunk, 0, count);
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
