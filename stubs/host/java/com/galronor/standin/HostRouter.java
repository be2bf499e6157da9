package com.galronor.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the network between the console and several servers that the code names by host
 * without a port (http://api.example, ws://diag.example, http://ipgeo.example on port 80;
 * https://update.vendor.example, https://apk.treadmill-vendor.example,
 * https://admin.race-server.example, https://api.treadrace.example, wss://game.example on port
 * 443 only: all on this machine through stubs/hosts). It listens on 127.0.0.1:80 and, with TLS, on
 * 127.0.0.1:443 (a certificate for those names made here by the JDK's keytool, which the run
 * trusts through javax.net.ssl.trustStore from {@link #trust} on), and hands each connection, by
 * the Host header of its first request, to the stand-in server of that host, which listens on a
 * free loopback port (a plain HTTP server and a websocket server can't share one port otherwise).
 * Loopback only.
 */
public final class HostRouter {

    private static final int PORT = 80;
    private static final int TLS_PORT = 443;
    private static final String[] TLS_HOSTS = {"update.vendor.example", "apk.treadmill-vendor.example",
            "admin.race-server.example", "api.treadrace.example", "game.example"};
    private static final String PASS = "standin";
    // the key's folder, a system property as the plug-in and the tests load this class apart
    private static final String KEYS = "standin.keys";
    // a fixed port may be held for a while by another stand-in of a test run at the same time
    private static final long BIND_WAIT_MS = 120_000;

    private final ServerSocket server;
    private final ServerSocket tlsServer;
    private final Map<String, Integer> routes = new ConcurrentHashMap<>();
    private final Set<Socket> sockets = new HashSet<>();
    private volatile boolean stopped;

    private HostRouter() throws Exception {
        server = bind(ServerSocketFactory.getDefault(), PORT);
        tlsServer = bind(sslContext().getServerSocketFactory(), TLS_PORT);
        for (ServerSocket s : new ServerSocket[]{server, tlsServer}) {
            Thread t = new Thread(() -> accept(s), "HostRouter");
            t.setDaemon(true);
            t.start();
        }
    }

    /** Starts routing 127.0.0.1:80 and :443; waits while a port is taken. */
    public static HostRouter start() {
        try {
            return new HostRouter();
        } catch (Exception e) {
            throw new IllegalStateException("host router: " + e, e);
        }
    }

    /** Connections whose Host is this name go to 127.0.0.1:port. */
    public HostRouter route(String host, int port) {
        routes.put(host.toLowerCase(Locale.ROOT), port);
        return this;
    }

    public void stop() {
        stopped = true;
        try {
            server.close();
            tlsServer.close();
        } catch (IOException ignored) {
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                closeQuietly(s);
            }
            sockets.clear();
        }
    }

    private static ServerSocket bind(ServerSocketFactory factory, int port) throws IOException {
        return waitForPort(() -> {
            ServerSocket s = factory.createServerSocket();
            s.setReuseAddress(true);
            try {
                s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                return s;
            } catch (BindException e) {
                s.close();
                throw e;
            }
        });
    }

    /** A bind of a fixed loopback port, which may find the port taken. */
    private interface Bind<T> {
        T bind() throws IOException;
    }

    /** Runs the bind again while its port is taken, at most BIND_WAIT_MS. */
    private static <T> T waitForPort(Bind<T> bind) throws IOException {
        long end = System.currentTimeMillis() + BIND_WAIT_MS;
        while (true) {
            try {
                return bind.bind();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
    }

    private void accept(ServerSocket listener) {
        while (!stopped) {
            try {
                Socket client = listener.accept();
                track(client);
                Thread t = new Thread(() -> connect(client, listener == tlsServer), "HostRouter-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // reads the request head, picks the server by Host (TLS_HOSTS over TLS only), then copies both ways
    private void connect(Socket client, boolean tls) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                head.write(b);
                byte[] h = head.toByteArray();
                int n = h.length;
                if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') {
                    break;
                }
                if (n > 16384) {
                    break;
                }
            }
            String host = host(head.toString(StandardCharsets.ISO_8859_1));
            Integer port = tls || !Arrays.asList(TLS_HOSTS).contains(host) ? routes.get(host) : null;
            if (port == null) {
                client.getOutputStream().write(
                        "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                                .getBytes(StandardCharsets.ISO_8859_1));
                closeQuietly(client);
                return;
            }
            Socket backend = new Socket(InetAddress.getLoopbackAddress(), port);
            track(backend);
            backend.getOutputStream().write(head.toByteArray());
            Thread up = new Thread(() -> copy(in, backend, client), "HostRouter-up");
            up.setDaemon(true);
            up.start();
            copy(backend.getInputStream(), client, backend);
        } catch (IOException e) {
            closeQuietly(client);
        }
    }

    private static String host(String head) {
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Host")) {
                String h = line.substring(colon + 1).trim().toLowerCase(Locale.ROOT);
                int p = h.indexOf(':');
                return p < 0 ? h : h.substring(0, p);
            }
        }
        return "";
    }

    private void copy(InputStream from, Socket to, Socket fromSocket) {
        byte[] buf = new byte[8192];
        try {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = from.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(to);
            closeQuietly(fromSocket);
        }
    }

    private void track(Socket s) {
        synchronized (sockets) {
            if (stopped) {
                closeQuietly(s);
            } else {
                sockets.removeIf(Socket::isClosed);
                sockets.add(s);
            }
        }
    }

    // the JDK's own TLS (the host test may put another provider first), with the key made here
    private static SSLContext sslContext() throws Exception {
        File dir = keys();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "standin.p12"))) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Makes the run's TLS clients trust the certificate of port 443 from now on. */
    public static void trust() {
        try {
            keys();
        } catch (Exception e) {
            throw new IllegalStateException("host router keys: " + e, e);
        }
    }

    // once per run: a key and certificate for TLS_HOSTS (keytool), and a trust store holding the
    // certificate, which the run's TLS clients trust from now on
    private static synchronized File keys() throws IOException, InterruptedException {
        if (System.getProperty(KEYS) == null) {
            File dir = Files.createTempDirectory("standin-keys").toFile();
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            String ks = new File(dir, "standin.p12").getPath();
            String cer = new File(dir, "standin.cer").getPath();
            String ts = new File(dir, "trust.p12").getPath();
            keytool(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + TLS_HOSTS[0],
                    "-ext", "SAN=dns:" + String.join(",dns:", TLS_HOSTS), "-keystore", ks, "-storetype", "PKCS12",
                    "-storepass", PASS, "-keypass", PASS);
            keytool(keytool, "-exportcert", "-alias", "standin", "-keystore", ks, "-storepass", PASS, "-file", cer);
            keytool(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", cer, "-keystore", ts,
                    "-storetype", "PKCS12", "-storepass", PASS);
            System.setProperty("javax.net.ssl.trustStore", ts);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", PASS);
            System.setProperty(KEYS, dir.getPath());
        }
        return new File(System.getProperty(KEYS));
    }

    private static void keytool(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool: " + out);
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
