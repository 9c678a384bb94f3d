/*
 * Stand-in for the vendor's data server, which can't be had here. It listens on 127.0.0.1 under
 * /DataService (the path the app's DataService template puts in front of each name), takes the
 * POST bodies the app sends, and answers from a Store seeded by store.json and filled by the app.
 */
package dataserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import requests.LoginRequest;

public class DataServer {
    /** The app reads every answer with a default Gson, so the answers are written with one too. */
    static final Gson GSON = new GsonBuilder().create();

    interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** One POST: the name, its JSON body, the credential sent along and the user it names. */
    static final class Call {
        final String name;
        final String body;
        final Store store;
        final Store.User user;

        Call(String name, String body, Store store, Store.User user) {
            this.name = name;
            this.body = body;
            this.store = store;
            this.user = user;
        }

        <T> T body(Class<T> type) throws Refusal {
            T value = body == null || body.isEmpty() ? null : GSON.fromJson(body, type);
            if (value == null)
                throw new Refusal(400, "Request body is required.");
            return value;
        }
    }

    /** An answer that is not a 200: the app shows its text as the message. */
    static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final Store store;
    private final Map<String, Handler> handlers = new HashMap<>();

    private DataServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        AccessNames.register(this);
        DownloadNames.register(this);
        SyncNames.register(this);
        AccountReportNames.register(this);
        StockReportNames.register(this);
        VoucherNames.register(this);
        ApprovalNames.register(this);
        FieldNames.register(this);
        http.createContext("/DataService/", this::exchange);
    }

    void on(String name, Handler handler) {
        handlers.put(name, handler);
    }

    /** One answer for two callers of the same name that read different fields of it. */
    static JsonObject both(Object first, Object second) {
        JsonObject answer = GSON.toJsonTree(first).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : GSON.toJsonTree(second).getAsJsonObject().entrySet())
            answer.add(e.getKey(), e.getValue());
        return answer;
    }

    /** args[0] is the port; the server binds 127.0.0.1. */
    public static void main(String[] args) throws IOException {
        DataServer server = start(Integer.parseInt(args[0]));
        System.out.println("Data server stand-in on http://127.0.0.1:" + server.port() + "/DataService");
    }

    /** Port 0 takes a free port; port() tells which. */
    public static DataServer start(int port) throws IOException {
        return start(port, Store.seed());
    }

    public static DataServer start(int port, Store store) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        DataServer server = new DataServer(http, store);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The store the answers come from; tests read it to check what the app sent. */
    public Store store() {
        return store;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            String name = exchange.getRequestURI().getPath().substring("/DataService/".length());
            Handler handler = handlers.get(name);
            if (handler == null)
                throw new Refusal(404, "Unknown service: " + name);
            String body = read(exchange.getRequestBody());
            synchronized (store) {
                Store.User user = credential(exchange.getRequestHeaders().getFirst(CREDENTIAL_HEADER));
                answer = GSON.toJson(handler.handle(new Call(name, body, store, user)));
            }
        } catch (Refusal refusal) {
            code = refusal.code;
            answer = refusal.getMessage();
        } catch (Exception ex) {
            code = 500;
            answer = String.valueOf(ex);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (code == 200 ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The header utilities.ServiceHelper puts the LoginRequest JSON in. */
    static final String CREDENTIAL_HEADER = "Authorization";

    /**
     * The credential names a user by email and password. None sent means none is checked (the
     * /Test probe sends none); one that names no user, or the wrong password, is refused.
     */
    private Store.User credential(String json) throws Refusal {
        if (json == null || json.isEmpty())
            return null;
        LoginRequest login = GSON.fromJson(json, LoginRequest.class);
        if (login == null || login.Email == null)
            return null;
        Store.User user = store.user(login.Email);
        if (user == null || !user.Password.equals(login.Password))
            throw new Refusal(401, "Invalid email or password.");
        return user;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toString(StandardCharsets.UTF_8);
    }
}
