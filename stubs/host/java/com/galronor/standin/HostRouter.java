package com.galronor.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the network between the console and several servers that the code names by host
 * without a port (http://update.vendor.example, http://apk.treadmill-vendor.example,
 * http://api.example, ws://diag.example, http://ipgeo.example, http://api.treadrace.example, ws://game.example: all
 * port 80 on this machine through stubs/hosts). It listens on 127.0.0.1:80 and hands each
 * connection, by the Host header of its first request, to the stand-in server of that host,
 * which listens on a free loopback port (a plain HTTP server and a websocket server can't share
 * one port otherwise). Loopback only.
 */
public final class HostRouter {

    private static final int PORT = 80;
    // a fixed port may be held for a while by another stand-in of a test run at the same time
    private static final long BIND_WAIT_MS = 120_000;

    private final ServerSocket server;
    private final Map<String, Integer> routes = new ConcurrentHashMap<>();
    private final Set<Socket> sockets = new HashSet<>();
    private volatile boolean stopped;

    private HostRouter() throws IOException {
        server = bind();
        Thread t = new Thread(this::accept, "HostRouter");
        t.setDaemon(true);
        t.start();
    }

    /** Starts routing 127.0.0.1:80; waits while the port is taken. */
    public static HostRouter start() {
        try {
            return new HostRouter();
        } catch (IOException e) {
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
        } catch (IOException ignored) {
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                closeQuietly(s);
            }
            sockets.clear();
        }
    }

    private static ServerSocket bind() throws IOException {
        return waitForPort(() -> {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            try {
                s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
                return s;
            } catch (BindException e) {
                s.close();
                throw e;
            }
        });
    }

    /** A bind of a fixed loopback port, which may find the port taken. */
    interface Bind<T> {
        T bind() throws IOException;
    }

    /** Runs the bind again while its port is taken, at most BIND_WAIT_MS. */
    static <T> T waitForPort(Bind<T> bind) throws IOException {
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

    private void accept() {
        while (!stopped) {
            try {
                Socket client = server.accept();
                track(client);
                Thread t = new Thread(() -> connect(client), "HostRouter-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // reads the request head, picks the server by Host, then copies both ways
    private void connect(Socket client) {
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
            Integer port = routes.get(host(head.toString(StandardCharsets.ISO_8859_1)));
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

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
