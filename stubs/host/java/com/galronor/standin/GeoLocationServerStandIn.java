package com.galronor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stands in for an IP geolocation server (host ipgeo.example, port 80 through stubs/hosts), on
 * this machine only, behind a {@link HostRouter} that another stand-in runs: GET /json answers
 * the position of the asking address from a small table of IPv4 ranges,
 * {"ip":"...","longitude":...,"latitude":...}; an address in no range is answered 404
 * {"error":"not found","ip":"..."}. Behind the router the asking address is loopback.
 */
public final class GeoLocationServerStandIn {

    // first address, last address, longitude, latitude
    private static final String[][] RANGES = {
            {"127.0.0.0", "127.255.255.255", "8.5417", "47.3769"},
            {"10.0.0.0", "10.255.255.255", "13.4050", "52.5200"},
            {"192.168.0.0", "192.168.255.255", "2.3522", "48.8566"},
    };

    private final HttpServer http;

    private GeoLocationServerStandIn(HostRouter router) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/json", this::handle);
        http.start();
        router.route("ipgeo.example", http.getAddress().getPort());
    }

    /** Starts the server behind the router, which sends it the connections for ipgeo.example. */
    public static GeoLocationServerStandIn start(HostRouter router) {
        try {
            return new GeoLocationServerStandIn(router);
        } catch (IOException e) {
            throw new IllegalStateException("geolocation server stand-in: " + e, e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    /** {longitude, latitude} of the range that holds the address, or null for none. */
    public static String[] locate(InetAddress address) {
        if (address instanceof Inet4Address) {
            long a = value(address);
            for (String[] range : RANGES) {
                if (a >= value(parse(range[0])) && a <= value(parse(range[1]))) {
                    return new String[]{range[2], range[3]};
                }
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            InetAddress asking = ex.getRemoteAddress().getAddress();
            String ip = asking.getHostAddress();
            String[] position = locate(asking);
            if (position == null) {
                DiagnosisServerStandIn.reply(ex, 404, "{\"error\":\"not found\",\"ip\":\"" + ip + "\"}");
            } else {
                DiagnosisServerStandIn.reply(ex, 200, "{\"ip\":\"" + ip + "\",\"longitude\":" + position[0] + ",\"latitude\":" + position[1] + "}");
            }
        } finally {
            ex.close();
        }
    }

    private static InetAddress parse(String ip) {
        try {
            return InetAddress.getByName(ip);
        } catch (IOException e) {
            throw new IllegalArgumentException(ip, e);
        }
    }

    private static long value(InetAddress address) {
        long v = 0;
        for (byte b : address.getAddress()) {
            v = (v << 8) | (b & 0xff);
        }
        return v;
    }
}
