/*
 * Checks two helpers against real conditions rather than mocks: ServiceHelper.doHttpPost is run
 * against a JDK HttpServer on the loopback address and against a port where nothing listens, and
 * Cache values are read back through a second instance. Robolectric supplies the application
 * context both helpers take. Each server test stops its server in a finally block, so a failed
 * assertion does not leave it bound.
 */
package utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HTTP post every online job goes through, and the values kept between screens. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static HttpServer serve(int code, String answer, AtomicReference<String> seen) throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs do not clash; the tests read
        // the chosen port back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Authorization header and body are joined with a bar so that one assertion checks
            // both; a missing header appears as the text null.
            seen.set(exchange.getRequestHeaders().getFirst("Authorization") + "|" + body);
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            // The exact byte count is sent as the length, so the client reads the whole answer and
            // nothing more.
            exchange.sendResponseHeaders(code, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void postSendsBodyAndCredentialAndReadsTheAnswer() throws Exception {
        AtomicReference<String> seen = new AtomicReference<>();
        HttpServer server = serve(200, "{\"Code\":200}", seen);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/DataService/Test";
            HttpResult result = ServiceHelper.doHttpPost(context, 5000, url, "{\"Email\":\"a\"}", "{\"X\":1}");
            // A 200 answer is reported as Status 0, while the next test expects a failing HTTP
            // code to come back as the Status itself.
            assertEquals(0, result.Status);
            assertEquals("{\"Code\":200}", result.Message);
            // The fourth argument of doHttpPost arrives as the Authorization header and the fifth
            // as the request body.
            assertEquals("{\"Email\":\"a\"}|{\"X\":1}", seen.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void postReportsServerErrorsAndSilence() throws Exception {
        AtomicReference<String> seen = new AtomicReference<>();
        HttpServer server = serve(500, "broken", seen);
        try {
            HttpResult result = ServiceHelper.doHttpPost(context, 5000,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/DataService/Test", null, "{}");
            assertEquals(500, result.Status);
            assertEquals("broken", result.Message);
        } finally {
            server.stop(0);
        }

        // The socket only reserves a free port and is closed at once, so the post below finds
        // nothing listening and must report a non-zero Status with some message.
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        HttpResult none = ServiceHelper.doHttpPost(context, 2000, "http://127.0.0.1:" + freePort + "/DataService/Test", null, "{}");
        assertNotEquals(0, none.Status);
        assertTrue(none.Message.length() > 0);
    }

    @Test
    public void cacheValuesSurviveANewInstance() {
        Cache cache = Cache.getInstance(context);
        cache.setUserId(42);
        cache.setUserName("clerk");
        cache.setUserInfo("{\"Email\":\"clerk@example.com\"}");

        // A second instance, not the one getInstance returned, so these assertions pass only if
        // the values are kept beyond the object that set them.
        Cache again = new Cache();
        assertEquals(42, again.getUserId());
        assertEquals("clerk", again.getUserName());
        assertEquals("{\"Email\":\"clerk@example.com\"}", again.getUserInfo());
    }
}
