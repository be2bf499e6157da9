/*
 * Runs both race servers in one process: the constructor starts the HTTP server on a free loopback
 * port, starts the websocket server, waits until its onStart has published its port, and only then
 * asks a new HostRouter to route the three host names to those ports. All racers, rooms, request
 * paths and socket texts are guarded by this instance's monitor, which the websocket callbacks
 * also lock. Broadcasts gather the open connections of a room's members under that lock and send
 * outside it. Racers added through openRoom or seatRacer get the token "tok-" plus their id and
 * have no socket, so their moves come only from runRacer and they receive nothing. A login
 * replaces the racer's token, so an earlier one stops working, and a readygo from the owner sets
 * the room's status to 1, after which HTTP joins by newcomers are refused.
 */
package com.galronor.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the online race's servers, on this machine only (loopback):
 * <ul>
 * <li>the account server https://admin.race-server.example: POST /restapi/users/register {"phone",
 * "email","password","username","sex","age","height"} -> {"id","user_id","nickname"} (409
 * {"code":"UserExists"} if the name is taken); POST /restapi/users/login {"username","password"} -> {"id","token","user_id","nickname"}
 * (401 {"code":"WrongPassword","message"} otherwise);</li>
 * <li>the game server https://api.treadrace.example (header Authorization: token; 401
 * {"code":"InvalidToken"} without a valid one): GET /restapi/game/rooms -> {"rooms":[{"nickname",
 * "type","duration","incline","level","peoples","status","room_no","is_creater"}]} (open rooms);
 * POST /restapi/game/create/room {"type","duration","incline","level","peoples"} -> {"room_no":"n"},
 * or {"code":"RoomNotClose","message":"n"} if the racer's own room n is still open;
 * PUT /restapi/game/join/room/n -> {} (400 if the room is full, started or closed);
 * PUT /restapi/game/close/room/n (owner) -> {};</li>
 * <li>the game socket wss://game.example/play/game?authorization=token&amp;room_no=n (room members
 * only): on each join it sends the room a notice and a "roominfo" array; it relays the owner's
 * {"action":"readygo"} as {"action":"begin"} to every racer once two are in; each
 * {"action":"score","distance":"x.xx"} as {"action":"ranking","items":[{"nickname","distance"}]}
 * (farthest first) to every racer; {"action":"quitroom"} (a guest leaves: notice) and
 * {"action":"closeroom"} (the owner closes the room: the others get {"action":"closeroom"}).</li>
 * </ul>
 * The HTTP and socket servers sit behind {@link HostRouter} on port 443 (TLS), as the app's URLs
 * have no port. A second racer can be played by the stand-in ({@link #seatRacer}, {@link #runRacer}).
 */
public final class RaceServerStandIn {

    private final HttpServer server;   // the account and the game server
    private final Game socket;
    private final HostRouter router;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final Map<String, Racer> racers = new LinkedHashMap<>();   // by user name
    private final Map<Integer, Room> rooms = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private int nextRoom = 17;

    private static final class Racer {
        int id;
        String name;
        String password;
        String token;
        String distance = "0.00";
        WebSocket conn;
    }

    private static final class Room {
        int no;
        Racer owner;
        JsonObject setting;
        int status;
        boolean open = true;
        final List<Racer> members = new ArrayList<>();
    }

    private RaceServerStandIn() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        socket = new Game();
        socket.setReuseAddr(true);
        socket.start();
        synchronized (socket) {
            while (socket.port == 0) {
                socket.wait(5000);
            }
        }
        router = HostRouter.start()
                .route("admin.race-server.example", server.getAddress().getPort())
                .route("api.treadrace.example", server.getAddress().getPort())
                .route("game.example", socket.port);
    }

    /** Starts the servers. */
    public static RaceServerStandIn start() {
        try {
            return new RaceServerStandIn();
        } catch (Exception e) {
            throw new IllegalStateException("race server stand-in: " + e, e);
        }
    }

    public void stop() {
        router.stop();
        server.stop(0);
        try {
            socket.stop(1000);
        } catch (InterruptedException ignored) {
        }
        executor.shutdownNow();
    }

    /** A racer of another console (played by the stand-in) opens a room; returns its number. */
    public synchronized int openRoom(String name, int type, int duration, int peoples) {
        Racer r = account(name, "pw-" + name);
        r.token = "tok-" + r.id;
        Room room = new Room();
        room.no = nextRoom++;
        room.owner = r;
        room.setting = new JsonObject();
        room.setting.addProperty("type", type);
        room.setting.addProperty("duration", duration);
        room.setting.addProperty("incline", 0);
        room.setting.addProperty("level", 1);
        room.setting.addProperty("peoples", peoples);
        room.members.add(r);
        rooms.put(room.no, room);
        return room.no;
    }

    /** A racer of another console, registered here, joins room no (played by the stand-in). */
    public void seatRacer(int no, String name) {
        synchronized (this) {
            Racer r = account(name, "pw-" + name);
            r.token = "tok-" + r.id;
            Room room = rooms.get(no);
            room.members.add(r);
        }
        notice(no, name + " joined the room");
        roomInfo(no);
    }

    /** The stand-in's racer has come this far (km, "x.xx"): the room gets the ranking. */
    public void runRacer(int no, String name, String distance) {
        synchronized (this) {
            racers.get(name).distance = distance;
        }
        ranking(no);
    }

    /** "METHOD /path" of the HTTP requests so far. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** Socket texts received from the consoles. */
    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }

    /** Open rooms' numbers. */
    public synchronized List<Integer> getOpenRooms() {
        List<Integer> list = new ArrayList<>();
        for (Room r : rooms.values()) {
            if (r.open) {
                list.add(r.no);
            }
        }
        return list;
    }

    /** Members' names of room no, owner first. */
    public synchronized List<String> getMembers(int no) {
        List<String> list = new ArrayList<>();
        for (Racer r : rooms.get(no).members) {
            list.add(r.name);
        }
        return list;
    }

    /** Last distance a racer reported. */
    public synchronized String getDistance(String name) {
        return racers.get(name).distance;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body = read(ex.getRequestBody());
            synchronized (this) {
                requests.add(method + " " + path);
            }
            if (method.equals("POST") && path.equals("/restapi/users/register")) {
                register(ex, body);
            } else if (method.equals("POST") && path.equals("/restapi/users/login")) {
                login(ex, body);
            } else if (path.startsWith("/restapi/game/")) {
                Racer me = byToken(ex.getRequestHeaders().getFirst("Authorization"));
                if (me == null) {
                    reply(ex, 401, error("InvalidToken", "log in first"));
                } else {
                    game(ex, me, method, path.substring("/restapi/game/".length()), body);
                }
            } else {
                reply(ex, 404, error("NotFound", path));
            }
        } catch (RuntimeException e) {
            reply(ex, 400, error("BadRequest", String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private void register(HttpExchange ex, String body) throws IOException {
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        String name = text(req, "username");
        String password = text(req, "password");
        Racer r;
        synchronized (this) {
            if (name.isEmpty() || password.isEmpty()) {
                reply(ex, 400, error("BadRequest", "username and password needed"));
                return;
            }
            if (racers.containsKey(name)) {
                reply(ex, 409, error("UserExists", "username " + name + " is taken"));
                return;
            }
            r = account(name, password);
        }
        reply(ex, 200, "{\"id\":" + r.id + ",\"user_id\":\"" + r.id + "\",\"nickname\":\"" + r.name + "\"}");
    }

    private void login(HttpExchange ex, String body) throws IOException {
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        Racer r;
        synchronized (this) {
            r = racers.get(text(req, "username"));
            if (r == null || !r.password.equals(text(req, "password"))) {
                reply(ex, 401, error("WrongPassword", "wrong username or password"));
                return;
            }
            r.token = "tok-" + r.id + "-" + Long.toHexString(System.nanoTime());
        }
        reply(ex, 200, "{\"id\":" + r.id + ",\"token\":\"" + r.token + "\",\"user_id\":\"" + r.id
                + "\",\"nickname\":\"" + r.name + "\"}");
    }

    private void game(HttpExchange ex, Racer me, String method, String path, String body) throws IOException {
        if (method.equals("GET") && path.equals("rooms")) {
            JsonArray list = new JsonArray();
            synchronized (this) {
                for (Room room : rooms.values()) {
                    if (room.open) {
                        JsonObject o = room.setting.deepCopy();
                        o.addProperty("nickname", room.owner.name);
                        o.addProperty("status", room.status);
                        o.addProperty("room_no", room.no);
                        o.addProperty("is_creater", room.owner == me ? 1 : 0);
                        list.add(o);
                    }
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("rooms", list);
            reply(ex, 200, reply.toString());
        } else if (method.equals("POST") && path.equals("create/room")) {
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            synchronized (this) {
                for (Room room : rooms.values()) {
                    if (room.open && room.owner == me) {
                        reply(ex, 200, error("RoomNotClose", String.valueOf(room.no)));
                        return;
                    }
                }
                Room room = new Room();
                room.no = nextRoom++;
                room.owner = me;
                room.setting = new JsonObject();
                for (String k : new String[]{"type", "duration", "incline", "level", "peoples"}) {
                    room.setting.addProperty(k, req.has(k) ? req.get(k).getAsInt() : 0);
                }
                room.members.add(me);
                rooms.put(room.no, room);
                reply(ex, 200, "{\"room_no\":\"" + room.no + "\"}");
            }
        } else if (method.equals("PUT") && path.startsWith("join/room/")) {
            synchronized (this) {
                Room room = rooms.get(Integer.parseInt(path.substring("join/room/".length())));
                if (room == null || !room.open) {
                    reply(ex, 404, error("RoomNotFound", "no such room"));
                    return;
                }
                if (!room.members.contains(me)) {
                    if (room.status != 0 || room.members.size() >= room.setting.get("peoples").getAsInt()) {
                        reply(ex, 400, error("RoomFull", "the room can't be joined"));
                        return;
                    }
                    room.members.add(me);
                }
                reply(ex, 200, "{}");
            }
        } else if (method.equals("PUT") && path.startsWith("close/room/")) {
            int no = Integer.parseInt(path.substring("close/room/".length()));
            synchronized (this) {
                Room room = rooms.get(no);
                if (room == null || room.owner != me) {
                    reply(ex, 403, error("NotOwner", "only the owner closes a room"));
                    return;
                }
            }
            closeRoom(no, me);
            reply(ex, 200, "{}");
        } else {
            reply(ex, 404, error("NotFound", path));
        }
    }

    private Racer account(String name, String password) {
        Racer r = racers.get(name);
        if (r == null) {
            r = new Racer();
            r.id = racers.size() + 1;
            r.name = name;
            r.password = password;
            racers.put(name, r);
        }
        return r;
    }

    private synchronized Racer byToken(String token) {
        for (Racer r : racers.values()) {
            if (token != null && token.equals(r.token)) {
                return r;
            }
        }
        return null;
    }

    // ---- game socket ----

    private final class Game extends WebSocketServer {
        int port;

        Game() {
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
            Map<String, String> q = query(handshake.getResourceDescriptor());
            Racer me = byToken(q.get("authorization"));
            int no;
            synchronized (RaceServerStandIn.this) {
                Room room = me == null ? null : rooms.get(parseInt(q.get("room_no")));
                if (room == null || !room.open || !room.members.contains(me)) {
                    conn.close(1008, "not a member of this room");
                    return;
                }
                me.conn = conn;
                conn.setAttachment(me);
                no = room.no;
            }
            notice(no, me.name + " joined the room");
            roomInfo(no);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Racer me = conn.getAttachment();
            if (me == null) {
                return;
            }
            synchronized (RaceServerStandIn.this) {
                received.add(message);
            }
            Room room = roomOf(me);
            if (room == null) {
                return;
            }
            JsonObject msg = JsonParser.parseString(message).getAsJsonObject();
            String action = text(msg, "action");
            switch (action) {
                case "readygo":
                    boolean begin;
                    synchronized (RaceServerStandIn.this) {
                        begin = room.owner == me && room.members.size() >= 2;
                        if (begin) {
                            room.status = 1;
                        }
                    }
                    if (begin) {
                        send(room.no, "{\"action\":\"begin\"}", null);
                    } else {
                        conn.send("{\"action\":\"notice\",\"message\":\"waiting for the other racers\"}");
                    }
                    break;
                case "score":
                    synchronized (RaceServerStandIn.this) {
                        me.distance = text(msg, "distance");
                    }
                    ranking(room.no);
                    break;
                case "quitroom":
                    synchronized (RaceServerStandIn.this) {
                        room.members.remove(me);
                        me.conn = null;
                    }
                    notice(room.no, me.name + " left the room");
                    break;
                case "closeroom":
                    closeRoom(room.no, me);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Racer me = conn.getAttachment();
            if (me != null) {
                synchronized (RaceServerStandIn.this) {
                    if (me.conn == conn) {
                        me.conn = null;
                    }
                }
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }
    }

    private synchronized Room roomOf(Racer r) {
        for (Room room : rooms.values()) {
            if (room.open && room.members.contains(r)) {
                return room;
            }
        }
        return null;
    }

    private void closeRoom(int no, Racer owner) {
        synchronized (this) {
            Room room = rooms.get(no);
            if (room == null || room.owner != owner || !room.open) {
                return;
            }
            room.open = false;
        }
        send(no, "{\"action\":\"closeroom\"}", owner);
    }

    private void notice(int no, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("action", "notice");
        o.addProperty("message", text);
        send(no, o.toString(), null);
    }

    private void roomInfo(int no) {
        JsonArray list = new JsonArray();
        synchronized (this) {
            for (Racer r : rooms.get(no).members) {
                JsonObject o = new JsonObject();
                o.addProperty("action", "roominfo");
                o.addProperty("nickname", r.name);
                list.add(o);
            }
        }
        send(no, list.toString(), null);
    }

    private void ranking(int no) {
        List<Racer> order;
        synchronized (this) {
            order = new ArrayList<>(rooms.get(no).members);
        }
        order.sort((a, b) -> Float.compare(parseFloat(b.distance), parseFloat(a.distance)));
        JsonArray items = new JsonArray();
        for (Racer r : order) {
            JsonObject o = new JsonObject();
            o.addProperty("nickname", r.name);
            o.addProperty("distance", r.distance);
            items.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("action", "ranking");
        o.add("items", items);
        send(no, o.toString(), null);
    }

    // to every connected racer of room no but one
    private void send(int no, String text, Racer except) {
        List<WebSocket> conns = new ArrayList<>();
        synchronized (this) {
            for (Racer r : rooms.get(no).members) {
                if (r != except && r.conn != null && r.conn.isOpen()) {
                    conns.add(r.conn);
                }
            }
        }
        for (WebSocket c : conns) {
            c.send(text);
        }
    }

    // ---- helpers ----

    private static Map<String, String> query(String resource) {
        Map<String, String> map = new LinkedHashMap<>();
        String q = URI.create(resource).getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static float parseFloat(String s) {
        try {
            return Float.parseFloat(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
