/*
 * Stand-in for the STOMP websocket of the app's own server (/server/ws/android). The real server
 * commands the users' routers and is not rebuilt; this is a minimal STOMP 1.2 broker on
 * Java-WebSocket: CONNECT/STOMP -> CONNECTED, SUBSCRIBE, UNSUBSCRIBE, SEND delivered as MESSAGE to
 * every subscriber of its destination, DISCONNECT, and RECEIPT for any frame with a receipt header.
 */
package com.dorlenex.inspot.stub.server;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Runs a STOMP broker on a free loopback port, and callers block in awaitStart until the server
 * thread reports onStart. The subscriptions map is also the session table: a CONNECT whose
 * auth-token passes the supplied predicate, or that sends no token, adds an empty entry.
 * SUBSCRIBE, UNSUBSCRIBE and SEND get an ERROR frame and a close unless that entry exists.
 * Incoming text is split on NUL into frames, and headers are unescaped, keeping the first of any
 * repeat. SEND passes the body to every open connection's subscriptions that match the
 * destination, numbering MESSAGE frames from one shared counter. A close, a DISCONNECT or an error
 * drops the connection's entry.
 */
final class StompEndpoint extends WebSocketServer {
    static final String PATH = "/server/ws/android";

    /** Per connection: subscription id -> destination. */
    private final Map<WebSocket, Map<String, String>> subscriptions = new ConcurrentHashMap<>();
    private final AtomicLong messageIds = new AtomicLong();
    private final CountDownLatch started = new CountDownLatch(1);
    /** Tells whether an auth-token sent on CONNECT is an account's current token. */
    private final Predicate<String> tokenCheck;

    StompEndpoint(Predicate<String> tokenCheck) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.tokenCheck = tokenCheck;
        setReuseAddr(true);
        setDaemon(true);
    }

    void awaitStart() throws InterruptedException {
        started.await();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        if (path == null || !path.startsWith(PATH)) {
            conn.close(1008, "No websocket at " + path);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        subscriptions.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("[stand-in ws] " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        onMessage(conn, StandardCharsets.UTF_8.decode(message).toString());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // A websocket message may hold several frames, each ended by NUL; bare EOLs are heart-beats.
        for (String frame : message.split("\0")) {
            String f = frame.replaceFirst("^[\r\n]+", "");
            if (!f.isEmpty()) {
                handleFrame(conn, f);
            }
        }
    }

    private void handleFrame(WebSocket conn, String frame) {
        int bodyStart = frame.indexOf("\n\n");
        String head = bodyStart < 0 ? frame : frame.substring(0, bodyStart);
        String body = bodyStart < 0 ? "" : frame.substring(bodyStart + 2);
        String[] lines = head.replace("\r\n", "\n").split("\n");
        String command = lines[0].trim();
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                // STOMP 1.2: the first occurrence of a repeated header wins.
                headers.putIfAbsent(unescape(lines[i].substring(0, colon)), unescape(lines[i].substring(colon + 1)));
            }
        }
        switch (command) {
            case "CONNECT":
            case "STOMP":
                String token = headers.get("auth-token");
                if (token != null && !tokenCheck.test(token)) {
                    error(conn, "SUN_ERR_TOKEN");
                    return;
                }
                subscriptions.put(conn, new ConcurrentHashMap<>());
                conn.send(frame("CONNECTED", "version:1.2\nheart-beat:0,0\nserver:inspot-stand-in\nsession:"
                        + Integer.toHexString(System.identityHashCode(conn)), ""));
                break;
            case "SUBSCRIBE":
                if (!connected(conn) || headers.get("id") == null || headers.get("destination") == null) {
                    error(conn, "SUBSCRIBE needs a CONNECTED session, an id and a destination");
                    return;
                }
                subscriptions.get(conn).put(headers.get("id"), headers.get("destination"));
                break;
            case "UNSUBSCRIBE":
                if (!connected(conn) || subscriptions.get(conn).remove(String.valueOf(headers.get("id"))) == null) {
                    error(conn, "No subscription " + headers.get("id"));
                    return;
                }
                break;
            case "SEND":
                String destination = headers.get("destination");
                if (!connected(conn) || destination == null) {
                    error(conn, "SEND needs a CONNECTED session and a destination");
                    return;
                }
                deliver(destination, headers.get("content-type"), body);
                break;
            case "DISCONNECT":
                receipt(conn, headers);
                subscriptions.remove(conn);
                conn.close();
                return;
            default:
                error(conn, "Unknown command " + command);
                return;
        }
        receipt(conn, headers);
    }

    private void deliver(String destination, String contentType, String body) {
        for (Map.Entry<WebSocket, Map<String, String>> entry : subscriptions.entrySet()) {
            for (Map.Entry<String, String> sub : entry.getValue().entrySet()) {
                if (sub.getValue().equals(destination) && entry.getKey().isOpen()) {
                    entry.getKey().send(frame("MESSAGE", "destination:" + escape(destination)
                            + "\nmessage-id:" + messageIds.incrementAndGet()
                            + "\nsubscription:" + escape(sub.getKey())
                            + (contentType != null ? "\ncontent-type:" + escape(contentType) : "")
                            + "\ncontent-length:" + body.getBytes(StandardCharsets.UTF_8).length, body));
                }
            }
        }
    }

    private boolean connected(WebSocket conn) {
        return subscriptions.containsKey(conn);
    }

    private void receipt(WebSocket conn, Map<String, String> headers) {
        if (headers.containsKey("receipt") && conn.isOpen()) {
            conn.send(frame("RECEIPT", "receipt-id:" + escape(headers.get("receipt")), ""));
        }
    }

    /** STOMP closes the connection after an ERROR frame. */
    private void error(WebSocket conn, String message) {
        conn.send(frame("ERROR", "message:" + escape(message), message));
        subscriptions.remove(conn);
        conn.close();
    }

    private static String frame(String command, String headers, String body) {
        return command + "\n" + headers + "\n\n" + body + "\0";
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace(":", "\\c");
    }

    private static String unescape(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char n = value.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n == 'c' ? ':' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
