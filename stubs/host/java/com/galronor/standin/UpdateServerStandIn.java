package com.galronor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the vendor's update server (hosts update.vendor.example and
 * apk.treadmill-vendor.example, which stubs/hosts points at 127.0.0.1), on this machine only
 * (loopback, behind HostRouter on port 443, as the app's URLs have no port). It answers from the
 * files of one folder, each named "<name>-<version>.<ext>" (for instance "YouTube-19.1.apk",
 * "AC0044L-22B-01-2.0.apk", "AC0044L-22B-01-20250301002.bin"):
 * <ul>
 * <li>GET /restapi/apk/update/treadmill?apkNames=A,B (app store) and
 * GET /restapi/apk/T3/update/treadmill?apkNames=A&auth_key=... (the app's self-update):
 * {"apkInfos":[{"name","version","url","sign"}]}, one entry per asked name that has an .apk here
 * (the highest version), in the asked order;</li>
 * <li>GET /restapi/ota/&lt;model&gt;/update (MCU firmware): {"version","url","sign"} of the
 * highest "&lt;model&gt;-&lt;version&gt;.bin", 404 if there is none;</li>
 * <li>GET /files/&lt;file&gt;: the file itself (the url of the replies above).</li>
 * </ul>
 * sign is the file's MD5 as 32 lower-case hex digits (as manager.Md5Manager gives it).
 */
public final class UpdateServerStandIn {

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor;
    private final HostRouter router;
    private final List<String> requests = new ArrayList<>();

    private UpdateServerStandIn(File folder) throws IOException {
        this.folder = folder;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        int port = server.getAddress().getPort();
        router = HostRouter.start().route("update.vendor.example", port).route("apk.treadmill-vendor.example", port);
    }

    /** Starts serving the files of this folder on 127.0.0.1:80; waits while the port is taken. */
    public static UpdateServerStandIn start(File folder) {
        try {
            return new UpdateServerStandIn(folder);
        } catch (IOException e) {
            throw new IllegalStateException("update server stand-in: " + e, e);
        }
    }

    public void stop() {
        router.stop();
        server.stop(0);
        executor.shutdownNow();
    }

    /** Paths with query of the requests received so far. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            synchronized (this) {
                requests.add(query == null ? path : path + "?" + query);
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (!"GET".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "text/plain", new byte[0]);
            } else if (path.equals("/restapi/apk/update/treadmill")
                    || path.equals("/restapi/apk/T3/update/treadmill")) {
                reply(exchange, 200, "application/json", apkList(host, param(query, "apkNames")));
            } else if (path.startsWith("/restapi/ota/") && path.endsWith("/update")) {
                String model = path.substring("/restapi/ota/".length(), path.length() - "/update".length());
                File bin = newest(model, ".bin");
                if (bin == null) {
                    reply(exchange, 404, "text/plain", new byte[0]);
                } else {
                    String json = "{\"version\":\"" + version(model, bin) + "\",\"url\":\"" + url(host, bin)
                            + "\",\"sign\":\"" + md5(bin) + "\"}";
                    reply(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/files/")) {
                File file = new File(folder, path.substring("/files/".length()));
                if (file.isFile() && file.getParentFile().equals(folder)) {
                    reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    reply(exchange, 404, "text/plain", new byte[0]);
                }
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private byte[] apkList(String host, String names) throws IOException {
        StringBuilder json = new StringBuilder("{\"apkInfos\":[");
        boolean first = true;
        if (names != null) {
            for (String name : names.split(",")) {
                File apk = newest(name, ".apk");
                if (apk == null) {
                    continue;
                }
                if (!first) {
                    json.append(',');
                }
                first = false;
                json.append("{\"name\":\"").append(name)
                        .append("\",\"version\":\"").append(version(name, apk))
                        .append("\",\"url\":\"").append(url(host, apk))
                        .append("\",\"sign\":\"").append(md5(apk)).append("\"}");
            }
        }
        json.append("]}");
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    // the file "<name>-<version><ext>" with the highest version, null if none
    private File newest(String name, String ext) {
        File best = null;
        File[] files = folder.listFiles();
        if (files == null) {
            return null;
        }
        for (File f : files) {
            String n = f.getName();
            if (f.isFile() && n.startsWith(name + "-") && n.endsWith(ext)
                    && n.indexOf('-', name.length() + 1) < 0
                    && (best == null || compareVersion(version(name, f), version(name, best)) > 0)) {
                best = f;
            }
        }
        return best;
    }

    private static String version(String name, File file) {
        String n = file.getName();
        return n.substring(name.length() + 1, n.lastIndexOf('.'));
    }

    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String s = i < x.length ? x[i] : "0";
            String t = i < y.length ? y[i] : "0";
            int r;
            try {
                r = Long.compare(Long.parseLong(s), Long.parseLong(t));
            } catch (NumberFormatException e) {
                r = s.compareTo(t);
            }
            if (r != 0) {
                return r;
            }
        }
        return 0;
    }

    private static String url(String host, File file) {
        return "https://" + (host == null ? "update.vendor.example" : host) + "/files/" + file.getName();
    }

    private static String param(String query, String key) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
