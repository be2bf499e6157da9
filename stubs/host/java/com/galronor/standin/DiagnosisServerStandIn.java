package com.galronor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the remote diagnosis server (host api.example, REST under /restapi/, and the
 * remote session websocket on host diag.example), on this machine only: both listen on free
 * loopback ports behind {@link HostRouter} on 127.0.0.1:80, as the app's URLs have no port.
 * <ul>
 * <li>GET /restapi/devices/token (header mac): {"token":"..."} for the console of that MAC;</li>
 * <li>PUT /restapi/devices/position (header Device-Token, body {"lng","lat","version"}): {};</li>
 * <li>GET /restapi/devices/remote_status: {"need_remote":"1","remote_url":"http://diag.example/remote/repair?mac=..."}
 * while a session is asked for ({@link #askForSession}), else {"need_remote":"0"};</li>
 * <li>GET /restapi/devices/no: {"device_no":"..."};</li>
 * <li>POST /restapi/devices/fault (headers model, Device-Token, body {"code","number","type"}): {};</li>
 * </ul>
 * A wrong or missing Device-Token is answered 401 {"code":"InvalidToken","message":"..."}.
 * The websocket session: on connect it sends {"message":"connected","code":"200","check_options":[...]};
 * it receives the console's {"item","results","action"} and {"action":"pong"|"finished"|"rejected"};
 * {@link #ping}, {@link #closeSession} ({"message":"close"}) and {@link #dropConnection} (the link
 * breaks without a close frame).
 */
public final class DiagnosisServerStandIn {

    private final HostRouter router;
    private final HttpServer http;
    private final ExecutorService executor;
    private final Session session;
    private final String deviceNo;

    private final List<String> requests = new ArrayList<>();
    private final List<Map<String, String>> logins = new ArrayList<>();
    private final List<String> positions = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private final Map<String, String> results = new LinkedHashMap<>();
    // the server's device table: a token stays valid across restarts of the server
    private static final Map<String, String> TOKENS = new java.util.concurrent.ConcurrentHashMap<>();
    private String mac;
    private String[] checkOptions;
    private int connects;

    private DiagnosisServerStandIn(String deviceNo) throws IOException, InterruptedException {
        this.deviceNo = deviceNo;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        session = new Session();
        session.setReuseAddr(true);
        session.start();
        synchronized (session) {
            while (session.port == 0) {
                session.wait(5000);
            }
        }
        router = HostRouter.start()
                .route("api.example", http.getAddress().getPort())
                .route("diag.example", session.port);
    }

    /** Starts the server; deviceNo is the machine number it gives the console. */
    public static DiagnosisServerStandIn start(String deviceNo) {
        try {
            return new DiagnosisServerStandIn(deviceNo);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("diagnosis server stand-in: " + e, e);
        }
    }

    public void stop() {
        router.stop();
        http.stop(0);
        executor.shutdownNow();
        try {
            session.stop(1000);
        } catch (InterruptedException ignored) {
        }
    }

    /** The router in front of it, which other stand-ins may join. */
    public HostRouter router() {
        return router;
    }

    /** The next remote_status reply asks the console for a session with these checks. */
    public synchronized void askForSession(String... checks) {
        checkOptions = checks;
    }

    /** Sends {"action":"ping"} to the console. */
    public void ping() {
        session.broadcast("{\"action\":\"ping\"}");
    }

    /** Ends the session from the server side: {"message":"close"}. */
    public synchronized void closeSession() {
        checkOptions = null;
        session.broadcast("{\"message\":\"close\"}");
    }

    /** The link breaks (no close frame): the console sees an abnormal close (1006). */
    public void dropConnection() {
        for (WebSocket c : session.getConnections()) {
            c.closeConnection(1006, "dropped");
        }
    }

    /** Paths of the HTTP requests so far, as "METHOD /path". */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** Headers mac and X-Client-Type of each login. */
    public synchronized List<Map<String, String>> getLogins() {
        return new ArrayList<>(logins);
    }

    /** Bodies of the position reports. */
    public synchronized List<String> getPositions() {
        return new ArrayList<>(positions);
    }

    /** Texts the console sent over the session link. */
    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }

    /** Last result per item ("PASS"/"NG"), in the order first received. */
    public synchronized Map<String, String> getResults() {
        return new LinkedHashMap<>(results);
    }

    /** Session connections opened so far. */
    public synchronized int getConnects() {
        return connects;
    }

    public boolean isSessionOpen() {
        return !session.getConnections().isEmpty();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body = read(ex.getRequestBody());
            String devToken = ex.getRequestHeaders().getFirst("Device-Token");
            synchronized (this) {
                requests.add(method + " " + path);
                if (method.equals("GET") && path.equals("/restapi/devices/token")) {
                    String m = ex.getRequestHeaders().getFirst("mac");
                    Map<String, String> login = new LinkedHashMap<>();
                    login.put("mac", m);
                    login.put("X-Client-Type", ex.getRequestHeaders().getFirst("X-Client-Type"));
                    logins.add(login);
                    if (m == null || ex.getRequestHeaders().getFirst("X-Client-Type") == null) {
                        reply(ex, 400, "{\"code\":\"BadRequest\",\"message\":\"mac and X-Client-Type needed\"}");
                        return;
                    }
                    String token = "dev-" + Integer.toHexString(("mac|" + m).hashCode());
                    TOKENS.put(token, m);
                    reply(ex, 200, "{\"token\":\"" + token + "\"}");
                    return;
                }
                mac = devToken == null ? null : TOKENS.get(devToken);
                if (mac == null) {
                    reply(ex, 401, "{\"code\":\"InvalidToken\",\"message\":\"device not logged in\"}");
                    return;
                }
                if (method.equals("PUT") && path.equals("/restapi/devices/position")) {
                    positions.add(body);
                    reply(ex, 200, "{}");
                } else if (method.equals("GET") && path.equals("/restapi/devices/remote_status")) {
                    if (checkOptions != null) {
                        reply(ex, 200, "{\"need_remote\":\"1\",\"remote_url\":\"http://diag.example/remote/repair?mac="
                                + mac + "\"}");
                    } else {
                        reply(ex, 200, "{\"need_remote\":\"0\"}");
                    }
                } else if (method.equals("GET") && path.equals("/restapi/devices/no")) {
                    reply(ex, 200, "{\"device_no\":\"" + deviceNo + "\"}");
                } else if (method.equals("POST") && path.equals("/restapi/devices/fault")) {
                    reply(ex, 200, "{}");
                } else {
                    reply(ex, 404, "{\"code\":\"NotFound\",\"message\":\"" + path + "\"}");
                }
            }
        } finally {
            ex.close();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    // the remote session: one console at a time
    private final class Session extends WebSocketServer {
        int port;

        Session() {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        }

        @Override
        public void onStart() {
            synchronized (this) {
                port = getPort();
                notifyAll();
            }
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String[] checks;
            synchronized (DiagnosisServerStandIn.this) {
                connects++;
                checks = checkOptions == null ? new String[0] : checkOptions;
            }
            StringBuilder json = new StringBuilder("{\"message\":\"connected\",\"code\":\"200\",\"check_options\":[");
            for (int i = 0; i < checks.length; i++) {
                json.append(i == 0 ? "\"" : ",\"").append(checks[i]).append('"');
            }
            conn.send(json.append("]}").toString());
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            synchronized (DiagnosisServerStandIn.this) {
                received.add(message);
                String item = field(message, "item");
                String result = field(message, "results");
                if (item != null && result != null) {
                    results.put(item, result);
                }
                String action = field(message, "action");
                if ("finished".equals(action) || "rejected".equals(action)) {
                    checkOptions = null;
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }
    }

    // value of a string field of a flat JSON object, null if absent
    private static String field(String json, String name) {
        String key = "\"" + name + "\":\"";
        int i = json.indexOf(key);
        if (i < 0) {
            return null;
        }
        int start = i + key.length();
        int end = json.indexOf('"', start);
        return end < 0 ? null : json.substring(start, end);
    }

    @Override
    public String toString() {
        return "requests " + getRequests() + " received " + getReceived() + " checks "
                + Arrays.toString(checkOptions);
    }
}
