/*
 * Stand-in for the app's own server ("Veles": REST under /server/rest/android, the crash report
 * collector, the STOMP websocket /server/ws/android) and for the two Google HTTP services the app
 * calls (/oauth2/v2/userinfo and /maps/api/geocode/json). The real server commands the users'
 * routers and is not rebuilt. This one runs on loopback, keeps its data in memory, builds it only
 * from what the app sends (plus the user devices listed in stubs/server/user-devices.json, which
 * only routers would report) and answers in the app's DataJson envelope ({"data": ..., "error":
 * ErrorMessage constant name}). HTTP and the websocket share one port: a small front door reads
 * each connection's request head and hands the connection to the JDK HttpServer or to the
 * Java-WebSocket server, both listening on private loopback ports.
 */
package com.dorlenex.inspot.stub.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Requests arrive through the accept loop and route, which pass each connection to the HttpServer
 * or the websocket endpoint; handle then dispatches HTTP calls by path. Every REST answer is built
 * under this object's lock from the in-memory maps, so what one call stores (accounts, devices,
 * restarts, reports) is seen by the next. Nothing is written to disk, so all of it is gone once
 * the process ends. failNext affects only the next REST call, then resets.
 */
public final class StandInServer {
    private static final String REST = "/server/rest/android";
    private static final String TEST_PATH = "/server/rest/test/wow/such/test/much/rest";
    private static final long HOUR = 3_600_000L;
    /** Device types: a cloud's first device is its edge router, later ones are access points. */
    private static final String EDGE = "EDGE";
    private static final String ACCESS_POINT = "ACCESS_POINT";
    private static final String STATUS = "ON|OFF|UNREACHABLE";
    private static final List<String> STAT_TYPES = Arrays.asList("CPU", "MEMORY", "HDD", "TRAFFIC_IN", "TRAFFIC_OUT");
    private static final Set<String> ROUTES = Set.of("GET /account/access_token", "GET /cloud/*", "PUT /cloud",
            "PUT /cloud/wifi/free", "POST /nd", "PUT /nd", "GET /nd/*", "DELETE /nd/*", "GET /nd/status/*",
            "PUT /nd/restart/*", "GET /nds/*", "GET /nds/count/*", "POST /stats", "POST /stats/cloud",
            "GET /uds/*", "PUT /ud", "POST /wifis/passwords");
    /** Country boxes for the geocoding stand-in: code, name, south, north, west, east; first match wins. */
    private static final Object[][] COUNTRIES = {
            {"SK", "Slovakia", 47.73, 49.61, 16.83, 22.57}, {"CZ", "Czechia", 48.55, 51.06, 12.09, 18.86},
            {"AT", "Austria", 46.37, 49.02, 9.53, 17.16}, {"HU", "Hungary", 45.74, 48.59, 16.11, 22.90},
            {"PL", "Poland", 49.00, 54.84, 14.12, 24.15}, {"DE", "Germany", 47.27, 55.06, 5.87, 15.04},
            {"GB", "United Kingdom", 49.96, 58.64, -7.57, 1.68}, {"US", "United States", 24.52, 49.38, -124.77, -66.95}};
    private static final ObjectMapper JSON = new ObjectMapper();

    static {
        // The JDK HttpServer otherwise waits on Nagle and delayed ACKs (about 40 ms a reply).
        if (System.getProperty("sun.net.httpserver.nodelay") == null) {
            System.setProperty("sun.net.httpserver.nodelay", "true");
        }
    }

    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final ServerSocket front;
    private final HttpServer http;
    private final StompEndpoint stomp;
    private final JsonNode seed;
    private volatile boolean verbose;

    // In-memory state, guarded by this.
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, Cloud> deviceClouds = new HashMap<>();
    private final Map<String, String> serials = new HashMap<>();
    private final Map<String, Long> restartUntil = new HashMap<>();
    private final Map<String, JsonNode> reports = new LinkedHashMap<>();
    private int failNext;

    private static final class Account {
        final String email;
        final Cloud cloud;
        String token;

        Account(String email, Cloud cloud) {
            this.email = email;
            this.cloud = cloud;
        }
    }

    /** A cloud's own fields, its devices by id and its user devices by upper-case MAC. */
    private record Cloud(ObjectNode node, Map<String, ObjectNode> devices, Map<String, ObjectNode> users) {
        String id() {
            return node.get("id").asText();
        }
    }

    /** An answer in the DataJson envelope carrying an error. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    private record Reply(int status, String type, byte[] body) {
    }

    private StandInServer(int port, JsonNode seed) throws IOException, InterruptedException {
        this.seed = seed;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        stomp = new StompEndpoint(this::isCurrentToken);
        stomp.start();
        stomp.awaitStart();
        front = new ServerSocket();
        front.setReuseAddress(true);
        front.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        pool.execute(this::acceptLoop);
    }

    /** Starts the stand-in on 127.0.0.1 at the given port (0 picks a free one). */
    public static StandInServer start(int port) throws IOException {
        try {
            return new StandInServer(port, readSeed());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    public int getPort() {
        return front.getLocalPort();
    }

    /** For example http://127.0.0.1:8089, the value for the system property inspot.server. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The next REST call answers this HTTP status with the error SUN_ERR_SERVER (for error-path tests). */
    public synchronized void failNext(int httpStatus) {
        failNext = httpStatus;
    }

    /** Crash reports received so far, as JSON text, oldest first. */
    public synchronized List<String> getCrashReports() {
        return reports.values().stream().map(JsonNode::toString).toList();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
            // Closing anyway.
        }
        List.copyOf(sockets).forEach(this::closeQuietly);
        http.stop(0);
        try {
            stomp.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        server.verbose = true;
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Server stand-in on " + server.getBaseUrl() + " (websocket " + server.getBaseUrl()
                .replace("http", "ws") + StompEndpoint.PATH + "); run the app with -Dinspot.server=" + server.getBaseUrl());
        new CountDownLatch(1).await();
    }

    private static JsonNode readSeed() throws IOException {
        Path path = Paths.get(System.getProperty("inspot.stub.seed", "stubs/server/user-devices.json"));
        if (Files.exists(path)) {
            return JSON.readTree(path.toFile());
        }
        try (InputStream in = StandInServer.class.getResourceAsStream("/user-devices.json")) {
            return in != null ? JSON.readTree(in) : JSON.createObjectNode();
        }
    }

    // ---- Front door: one port for HTTP and the websocket ----

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                sockets.add(client);
                pool.execute(() -> route(client));
            } catch (IOException e) {
                if (!front.isClosed()) {
                    System.err.println("[stand-in] accept: " + e);
                }
            }
        }
    }

    private void route(Socket client) {
        Socket backend = null;
        try {
            client.setTcpNoDelay(true);
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            int matched = 0;
            while (matched < 4 && head.size() < 65536 && (b = in.read()) >= 0) {
                head.write(b);
                matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            boolean upgrade = head.toString(StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT)
                    .matches("(?s).*\nupgrade:\\s*websocket.*");
            backend = new Socket(InetAddress.getLoopbackAddress(), upgrade ? stomp.getPort() : http.getAddress().getPort());
            sockets.add(backend);
            backend.setTcpNoDelay(true);
            backend.getOutputStream().write(head.toByteArray());
            Socket back = backend;
            pool.execute(() -> pipe(back, client, true));
            pipe(client, backend, false);
        } catch (IOException e) {
            closeQuietly(client);
            closeQuietly(backend);
        }
    }

    /** Copies until end of stream; the backend-to-client direction closes both sockets when done. */
    private void pipe(Socket from, Socket to, boolean closeBoth) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            closeBoth = true;
        } finally {
            if (closeBoth) {
                closeQuietly(from);
                closeQuietly(to);
            }
        }
    }

    private void closeQuietly(Socket socket) {
        if (socket != null) {
            sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Reply reply;
        try {
            if (path.startsWith(REST + "/") || path.equals(TEST_PATH)) {
                reply = velesReply(method, path, ex);
            } else if (path.equals("/oauth2/v2/userinfo") && method.equals("GET")) {
                reply = userInfo(ex);
            } else if (path.equals("/maps/api/geocode/json") && method.equals("GET")) {
                reply = geocode(query(ex, "latlng"));
            } else if (path.matches("/picture/\\w+\\.png") && method.equals("GET")) {
                reply = picture(path);
            } else {
                reply = json(404, obj("error", "SUN_ERR_BAD_REQUESTS"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(500, obj("error", "SUN_ERR_SERVER"));
        }
        if (verbose) {
            System.out.println(method + " " + ex.getRequestURI() + " -> " + reply.status());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private synchronized Reply velesReply(String method, String path, HttpExchange ex) throws IOException {
        if (failNext != 0) {
            int status = failNext;
            failNext = 0;
            return json(status, obj("error", "SUN_ERR_SERVER"));
        }
        try {
            if (path.equals(TEST_PATH)) {
                return json(200, JSON.valueToTree("wow such test much rest, " + accounts.size() + " account(s)"));
            }
            String p = path.substring(REST.length());
            JsonNode body = body(ex);
            if (p.equals("/account/google") && method.equals("POST")) {
                return data(signIn(body));
            }
            if (p.equals("/report") || p.startsWith("/report/")) {
                return data(report(method, p, body));
            }
            String key = method + " " + p.replaceAll("^/(nd/status|nd/restart|nds/count|nds|nd|cloud|uds)/[^/]+$", "/$1/*");
            if (!ROUTES.contains(key)) {
                throw new Fail(404, "SUN_ERR_BAD_REQUESTS");
            }
            String id = p.substring(p.lastIndexOf('/') + 1);
            String token = ex.getRequestHeaders().getFirst("auth-token");
            Account a = token == null ? null : byToken.get(token);
            if (a == null) {
                throw new Fail(401, "SUN_ERR_TOKEN");
            }
            return data(rest(key, id, body, a));
        } catch (Fail f) {
            return json(f.status, obj("error", f.getMessage()));
        }
    }

    private JsonNode rest(String key, String id, JsonNode body, Account a) {
        Cloud c = a.cloud;
        switch (key) {
            case "GET /account/access_token":
                // Google's access tokens expire, but these never do: each call adds one more entry
                // to accessTokens, and nothing ever removes one, so userInfo accepts any token
                // ever issued here.
                String accessToken = "ya29.stand-in-" + UUID.randomUUID();
                accessTokens.put(accessToken, a.email);
                return JSON.valueToTree(accessToken);
            case "GET /cloud/*":
                return cloudJson(ownCloud(a, id));
            case "PUT /cloud":
                merge(ownCloud(a, text(body, "id")).node(), body,
                        "name:text", "wifiPassword:pass", "blockInternet:bool", "uPNP:bool");
                if (body.hasNonNull("vap")) {
                    updateFreeWifi(c, body.get("vap"));
                }
                return null;
            case "PUT /cloud/wifi/free":
                updateFreeWifi(c, body);
                return null;
            case "POST /nd":
                return JSON.valueToTree(createDevice(a, body));
            case "PUT /nd":
                ObjectNode device = device(a, text(body, "id"));
                JsonNode name = body.get("name");
                for (ObjectNode other : c.devices().values()) {
                    if (other != device && name != null && other.get("name").asText().equalsIgnoreCase(name.asText())) {
                        throw new Fail(400, "SUN_ERR_DUPLICATE_NAME");
                    }
                }
                merge(device, body, "name:text", "status:" + STATUS);
                return null;
            case "GET /nd/*":
                return deviceJson(device(a, id));
            case "GET /nd/status/*":
                return deviceJson(device(a, id)).get("status");
            case "DELETE /nd/*":
                device(a, id);
                c.devices().remove(id);
                deviceClouds.remove(id);
                restartUntil.remove(id);
                serials.values().remove(id);
                return null;
            case "PUT /nd/restart/*":
                device(a, id);
                restartUntil.put(id, System.currentTimeMillis() + 5000);
                return null;
            case "GET /nds/*":
                return JSON.createArrayNode()
                        .addAll(ownCloud(a, id).devices().values().stream().map(this::deviceJson).toList());
            case "GET /nds/count/*":
                return JSON.valueToTree(ownCloud(a, id).devices().size());
            case "POST /stats":
                return statistics(a, body);
            case "POST /stats/cloud":
                return cloudStatistics(ownCloud(a, text(body, "id")), body);
            case "GET /uds/*":
                return JSON.createArrayNode().addAll(ownCloud(a, id).users().values());
            case "PUT /ud":
                if (body.path("cloud").hasNonNull("id")) {
                    ownCloud(a, body.path("cloud").get("id").asText());
                }
                putUserDevice(c, body);
                return null;
            default: // POST /wifis/passwords
                return wifiCredentials(c, body);
        }
    }

    // ---- Accounts and clouds ----

    /**
     * An email with a Google auth code, or with the server token it was last given, gets a new
     * server token; a new email also gets a new cloud.
     */
    private JsonNode signIn(JsonNode body) {
        String email = text(body, "email");
        check(email.contains("@"));
        Account account = accounts.get(email.toLowerCase(Locale.ROOT));
        String code = body.path("authCode").asText("");
        String token = body.path("token").asText("");
        if (code.isEmpty() && (account == null || !token.equals(account.token))) {
            throw new Fail(401, "SUN_ERR_TOKEN");
        }
        if (account == null) {
            account = new Account(email, newCloud(email));
            accounts.put(email.toLowerCase(Locale.ROOT), account);
        }
        byToken.remove(account.token);
        account.token = "veles-" + UUID.randomUUID();
        byToken.put(account.token, account);
        return obj("email", account.email, "token", account.token, "cloudId", account.cloud.id());
    }

    private synchronized boolean isCurrentToken(String token) {
        return byToken.containsKey(token);
    }

    /**
     * A new cloud: Wi-Fi name and password made from its id, free Wi-Fi off, the seeded user devices
     * and inSpots.
     */
    private Cloud newCloud(String email) {
        String id = UUID.randomUUID().toString();
        String tag = id.substring(0, 4).toUpperCase(Locale.ROOT);
        Cloud cloud = new Cloud(obj("id", id, "name", "inSpot-" + tag,
                "wifiPassword", new StringBuilder(id.replace("-", "")).reverse().substring(0, 12),
                "blockInternet", false, "uPNP", false), new LinkedHashMap<>(), new LinkedHashMap<>());
        ObjectNode vap = obj("id", UUID.randomUUID().toString(), "name", "inSpot-Free-" + tag, "enabled", false);
        vap.set("cloud", obj("id", id));
        cloud.node().set("vap", vap);
        for (JsonNode user : seed.path(email.toLowerCase(Locale.ROOT))) {
            putUserDevice(cloud, user);
        }
        for (JsonNode serial : seed.path("_inspots").path(email.toLowerCase(Locale.ROOT))) {
            addDevice(cloud, serial.asText());
        }
        return cloud;
    }

    private Cloud ownCloud(Account a, String cloudId) {
        if (!a.cloud.id().equals(cloudId)) {
            throw new Fail(400, "SUN_ERR_NO_ENTITIES");
        }
        return a.cloud;
    }

    private static ObjectNode cloudJson(Cloud c) {
        ObjectNode node = c.node().deepCopy();
        node.put("networkDevicesCount", c.devices().size());
        node.put("usersDevicesCount", c.users().size());
        return node;
    }

    private void updateFreeWifi(Cloud c, JsonNode body) {
        ObjectNode vap = (ObjectNode) c.node().get("vap");
        if (body.hasNonNull("id") && !body.get("id").asText().equals(vap.get("id").asText())
                || body.path("cloud").hasNonNull("id") && !body.path("cloud").get("id").asText().equals(c.id())) {
            throw new Fail(400, "SUN_ERR_NO_ENTITIES");
        }
        merge(vap, body, "name:text", "enabled:bool");
    }

    // ---- Network devices ----

    private String createDevice(Account a, JsonNode body) {
        String serial = body.path("serialNumber").asText("");
        if (!serial.matches("[a-zA-Z0-9]{12}")) {
            throw new Fail(400, "SUN_ERR_INVALID_SERIAL");
        }
        Cloud c = ownCloud(a, body.path("cloudId").asText(a.cloud.id()));
        if (serials.containsKey(serial.toUpperCase(Locale.ROOT))) {
            throw new Fail(400, "SUN_ERR_ALREADY_IN_USE");
        }
        return addDevice(c, serial);
    }

    private String addDevice(Cloud c, String serial) {
        String id = UUID.randomUUID().toString();
        c.devices().put(id, obj("id", id, "name", "inSpot-" + serial.toUpperCase(Locale.ROOT), "status", "ON",
                "type", c.devices().isEmpty() ? EDGE : ACCESS_POINT));
        serials.put(serial.toUpperCase(Locale.ROOT), id);
        deviceClouds.put(id, c);
        return id;
    }

    private ObjectNode device(Account a, String id) {
        if (deviceClouds.get(id) != a.cloud) {
            throw new Fail(400, "SUN_ERR_NO_ENTITIES");
        }
        return a.cloud.devices().get(id);
    }

    /** A device restarting shows UNREACHABLE for five seconds. */
    private ObjectNode deviceJson(ObjectNode device) {
        ObjectNode node = device.deepCopy();
        if (restartUntil.getOrDefault(node.get("id").asText(), 0L) > System.currentTimeMillis()) {
            node.put("status", "UNREACHABLE");
        }
        return node;
    }

    // ---- Statistics ----

    /** One value of a series an hour, computed from the hour and the device id. */
    private static long value(String type, String deviceId, long hour) {
        int seed = Math.floorMod(deviceId.hashCode(), 1000);
        int phase = (int) Math.floorMod(hour + seed, 24L);
        int wave = phase < 12 ? phase : 24 - phase;
        return switch (type) {
            case "CPU" -> 5 + wave * 5L + seed % 10;
            case "MEMORY" -> 30 + wave * 3L + seed % 20;
            case "HDD" -> 20 + seed % 60;
            case "TRAFFIC_IN" -> (5 + wave * 20L + seed % 50) * 1_000_000L;
            default -> (1 + wave * 4L + seed % 10) * 1_000_000L;
        };
    }

    /** Points at each full hour from startDate to endDate (wider steps beyond 1000 points), for an inSpot or user device. */
    private JsonNode statistics(Account a, JsonNode body) {
        String deviceId = text(body, "deviceId");
        if (a.cloud.users().values().stream().noneMatch(u -> deviceId.equals(u.get("id").asText()))) {
            device(a, deviceId);
        }
        long start = body.path("startDate").asLong();
        long end = body.path("endDate").asLong();
        JsonNode types = body.path("statisticsTypeList");
        check(end >= start && types.isArray() && types.size() > 0);
        long first = Math.floorDiv(start + HOUR - 1, HOUR);
        long step = Math.max(1, (Math.floorDiv(end, HOUR) - first) / 1000 + 1);
        ObjectNode series = JSON.createObjectNode();
        for (JsonNode type : types) {
            check(STAT_TYPES.contains(type.asText()));
            ArrayNode points = series.putArray(type.asText());
            for (long hour = first; hour * HOUR <= end; hour += step) {
                points.add(obj("timestamp", hour * HOUR, "data", value(type.asText(), deviceId, hour)));
            }
        }
        ObjectNode packet = JSON.createObjectNode();
        packet.set("data", series);
        packet.put("deviceId", deviceId);
        return packet;
    }

    private JsonNode cloudStatistics(Cloud c, JsonNode body) {
        List<String> flags = new ArrayList<>();
        body.path("statisticsFlags").forEach(f -> flags.add(f.asText()));
        ObjectNode out = JSON.createObjectNode();
        List<ObjectNode> devices = c.devices().values().stream().map(this::deviceJson).toList();
        Predicate<JsonNode> edge = d -> EDGE.equals(d.get("type").asText());
        Predicate<JsonNode> on = d -> "ON".equals(d.get("status").asText());
        if (flags.contains("STATS_TOTAL_TRAFFIC") || flags.contains("STATS_TOTAL_TRAFFIC_DETAIL")) {
            ObjectNode traffic = out.putObject("traffic");
            String name = c.node().get("name").asText();
            if (flags.contains("STATS_TOTAL_TRAFFIC")) {
                traffic.set("ALL", traffic(name, devices, 90 * 24));
            }
            if (flags.contains("STATS_TOTAL_TRAFFIC_DETAIL")) {
                traffic.set("MONTH", traffic(name, devices, 30 * 24));
                traffic.set("WEEK", traffic(name, devices, 7 * 24));
                traffic.set("DAY", traffic(name, devices, 24));
            }
        }
        if (flags.contains("STATS_TOTAL_TRAFFIC_PER_NETWORK_DEVICE")) {
            ArrayNode list = out.putArray("networkDeviceTrafficDatas");
            devices.stream().filter(edge).forEach(d -> list.add(traffic(d.get("name").asText(), List.of(d), 90 * 24)));
        }
        if (flags.contains("STATS_NETWORK_DEVICES")) {
            out.set("networkDeviceStatisticsDto", obj("count", devices.size(), "edge", count(devices, edge),
                    "edgeOnline", count(devices, edge.and(on)), "accessPoint", count(devices, edge.negate()),
                    "accessPointOnline", count(devices, edge.negate().and(on))));
        }
        if (flags.contains("STATS_USER_DEVICES")) {
            Collection<ObjectNode> users = c.users().values();
            out.set("userDeviceStatisticsDto", obj("count", users.size(), "online", count(users, on),
                    "vip", count(users, u -> u.get("vip").asBoolean()),
                    "blocked", count(users, u -> u.get("blockInternet").asBoolean())));
        }
        return out;
    }

    private static int count(Collection<ObjectNode> nodes, Predicate<JsonNode> test) {
        return (int) nodes.stream().filter(test).count();
    }

    /** Download and upload summed over the last hours from the same hourly series /stats answers. */
    private static ObjectNode traffic(String name, List<ObjectNode> devices, int hours) {
        long now = Math.floorDiv(System.currentTimeMillis(), HOUR);
        long down = 0;
        long up = 0;
        for (ObjectNode d : devices) {
            for (long h = now - hours + 1; h <= now; h++) {
                down += value("TRAFFIC_IN", d.get("id").asText(), h);
                up += value("TRAFFIC_OUT", d.get("id").asText(), h);
            }
        }
        return obj("name", name, "download", down, "upload", up);
    }

    // ---- User devices and Wi-Fi ----

    /** Stores a user device by MAC: new ones get an id and defaults, known ones take the sent fields. */
    private void putUserDevice(Cloud c, JsonNode body) {
        String mac = text(body, "mac");
        check(mac.matches("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}"));
        ObjectNode user = c.users().get(mac.toUpperCase(Locale.ROOT));
        if (user == null) {
            user = obj("id", UUID.randomUUID().toString(), "name", mac, "mac", mac, "vip", false,
                    "blockInternet", false, "connectionType", "WIFI", "status", "ON");
            user.set("cloud", obj("id", c.id()));
        }
        merge(user, body, "name:text", "vip:bool", "blockInternet:bool", "connectionType:WIFI|CABLE", "status:" + STATUS);
        c.users().put(mac.toUpperCase(Locale.ROOT), user);
    }

    /** The credentials of the caller's cloud Wi-Fi or free Wi-Fi whose name was asked. */
    private JsonNode wifiCredentials(Cloud c, JsonNode body) {
        String ssid = text(body, "ssid");
        JsonNode vap = c.node().get("vap");
        ObjectNode out;
        if (ssid.equals(c.node().get("name").asText())) {
            out = obj("ssid", ssid, "password", c.node().get("wifiPassword").asText(), "security", "WPA");
        } else if (ssid.equals(vap.get("name").asText())) {
            out = obj("ssid", ssid, "password", "", "security", "NONE");
        } else {
            throw new Fail(400, "SUN_ERR_NO_ENTITIES");
        }
        if (body.hasNonNull("mac")) {
            out.set("mac", body.get("mac"));
        }
        return out;
    }

    // ---- Crash reports (ACRA PUTs JSON to .../report/<REPORT_ID>) ----

    private JsonNode report(String method, String p, JsonNode body) {
        String id = p.length() > "/report/".length() ? p.substring("/report/".length()) : null;
        if (method.equals("PUT") || method.equals("POST")) {
            check(!body.isMissingNode());
            id = id != null ? id : body.path("REPORT_ID").asText(UUID.randomUUID().toString());
            reports.put(id, body);
            return JSON.valueToTree(id);
        }
        if (!method.equals("GET")) {
            throw new Fail(404, "SUN_ERR_BAD_REQUESTS");
        }
        if (id == null) {
            return JSON.createArrayNode().addAll(reports.values());
        }
        if (!reports.containsKey(id)) {
            throw new Fail(400, "SUN_ERR_NO_ENTITIES");
        }
        return reports.get(id);
    }

    // ---- Google ----

    /** Userinfo v2 for an access token that account/access_token issued, else Google's 401. */
    private synchronized Reply userInfo(HttpExchange ex) {
        String token = query(ex, "access_token");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (token == null && auth != null && auth.startsWith("Bearer ")) {
            token = auth.substring(7);
        }
        String email = token == null ? null : accessTokens.get(token);
        if (email == null) {
            ObjectNode error = obj("code", 401, "message", "Request had invalid authentication credentials.",
                    "status", "UNAUTHENTICATED");
            return json(401, obj("error", error));
        }
        String id = Long.toString(100000000000000000L + Integer.toUnsignedLong(email.hashCode()));
        StringBuilder name = new StringBuilder();
        for (String part : email.substring(0, email.indexOf('@')).split("[._-]+")) {
            if (!part.isEmpty()) {
                name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(part.charAt(0)))
                        .append(part.substring(1));
            }
        }
        String given = name.toString().split(" ")[0];
        return json(200, obj("id", id, "name", name.toString(), "given_name", given,
                "picture", "http://" + ex.getRequestHeaders().getFirst("Host") + "/picture/" + id + ".png", "locale", "en"));
    }

    /** A solid square in a colour taken from the picture's name. */
    private static Reply picture(String path) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = (path.hashCode() & 0x7f7f7f) | 0x404040;
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    /** Geocoding reply shape with the country of the first box holding the point, else ZERO_RESULTS. */
    private static Reply geocode(String latlng) {
        String[] parts = latlng == null ? new String[0] : latlng.split(",");
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } catch (RuntimeException e) {
            return json(200, obj("results", JSON.createArrayNode(), "status", "INVALID_REQUEST",
                    "error_message", "Invalid request. Invalid 'latlng' parameter."));
        }
        // The boxes are rectangles and they overlap, so the list order decides the answer, not the
        // real border. For example, lat 48.6, lng 17.0 lies inside the SK box (47.73 to 49.61,
        // 16.83 to 22.57), the CZ box (48.55 to 51.06, 12.09 to 18.86) and the AT box (46.37 to
        // 49.02, 9.53 to 17.16). SK comes first, so it is returned, whatever country the point is
        // actually in.
        for (Object[] country : COUNTRIES) {
            if (lat >= (double) country[2] && lat <= (double) country[3]
                    && lng >= (double) country[4] && lng <= (double) country[5]) {
                ObjectNode component = obj("long_name", country[1], "short_name", country[0],
                        "types", List.of("country", "political"));
                ObjectNode result = obj("address_components", List.of(component), "formatted_address", country[1],
                        "types", List.of("country", "political"));
                return json(200, obj("results", List.of(result), "status", "OK"));
            }
        }
        return json(200, obj("results", JSON.createArrayNode(), "status", "ZERO_RESULTS"));
    }

    // ---- Helpers ----

    private static JsonNode body(HttpExchange ex) {
        try (InputStream in = ex.getRequestBody()) {
            byte[] bytes = in.readAllBytes();
            return bytes.length == 0 ? JSON.missingNode() : JSON.readTree(bytes);
        } catch (IOException e) {
            throw new Fail(400, "SUN_ERR_COMMAND_SYNTAX");
        }
    }

    private static String query(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** A required, non-blank text field. */
    private static String text(JsonNode body, String field) {
        JsonNode value = body.get(field);
        check(value != null && value.isTextual() && !value.asText().isBlank());
        return value.asText();
    }

    private static void check(boolean valid) {
        if (!valid) {
            throw new Fail(400, "SUN_ERR_ENTITY_VALIDATION");
        }
    }

    /**
     * Copies the non-null fields of a partial update. Each spec is field:kind, the kind being text
     * (not blank), pass (8 to 63 characters), bool, or A|B|C (one of these names). All are checked
     * before any is copied.
     */
    private static void merge(ObjectNode target, JsonNode patch, String... specs) {
        Map<String, JsonNode> values = new LinkedHashMap<>();
        for (String spec : specs) {
            String field = spec.substring(0, spec.indexOf(':'));
            String kind = spec.substring(spec.indexOf(':') + 1);
            JsonNode v = patch.get(field);
            if (v != null && !v.isNull()) {
                String s = v.asText();
                check(kind.equals("bool") ? v.isBoolean() : v.isTextual() && (kind.equals("text") ? !s.isBlank()
                        : kind.equals("pass") ? s.length() >= 8 && s.length() <= 63
                        : Arrays.asList(kind.split("\\|")).contains(s)));
                values.put(field, v);
            }
        }
        values.forEach(target::set);
    }

    private static ObjectNode obj(Object... keysAndValues) {
        ObjectNode node = JSON.createObjectNode();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            node.set((String) keysAndValues[i], JSON.valueToTree(keysAndValues[i + 1]));
        }
        return node;
    }

    /** The DataJson envelope of a successful answer; no data field when there is none. */
    private static Reply data(JsonNode data) {
        ObjectNode node = obj("error", "SUN_ERR_NONE");
        if (data != null) {
            node.set("data", data);
        }
        return json(200, node);
    }

    private static Reply json(int status, JsonNode node) {
        return new Reply(status, "application/json; charset=utf-8", node.toString().getBytes(StandardCharsets.UTF_8));
    }
}
