package stream.nexusv2.bridge;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import org.java_websocket.WebSocket;
import org.java_websocket.enums.Opcode;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Test code only: a Nexus session that is already past the license check. It never looks at a
 * license; it records what the plugin sends on its newest connection and can answer.
 */
final class Peer extends WebSocketServer {

    final List<String> texts = Collections.synchronizedList(new ArrayList<>());
    final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
    /** The handshake headers of each connection, newest last (names as sent). */
    final List<Map<String, String>> handshakes = Collections.synchronizedList(new ArrayList<>());
    private volatile WebSocket conn;
    /** Answers each JSON message it is given, when set; a null answer sends nothing. */
    volatile Function<JsonObject, String> answer;

    Peer() throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        start();
        // start() binds on another thread; the port is known once it has.
        while (getPort() == 0) Thread.sleep(5);
    }

    String uri() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        handshake.iterateHttpFields().forEachRemaining(h -> headers.put(h, handshake.getFieldValue(h)));
        handshakes.add(headers);
        this.conn = conn;
    }

    /** The server name in the newest connection's handshake, decoded. */
    String serverName() {
        return URLDecoder.decode(handshakes.get(handshakes.size() - 1).get("X-Nexus-Server"), StandardCharsets.UTF_8);
    }

    boolean open() {
        WebSocket c = conn;
        return c != null && c.isOpen();
    }

    void send(String text) {
        conn.send(text);
    }

    void send(byte[] frame) {
        conn.send(frame);
    }

    /** One text message sent as two frames. */
    void sendInParts(String first, String second) {
        conn.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap(first.getBytes(StandardCharsets.UTF_8)), false);
        conn.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap(second.getBytes(StandardCharsets.UTF_8)), true);
    }

    void close(String reason) {
        conn.close(1001, reason);
    }

    /** The messages of type t received so far, as JSON. */
    List<JsonObject> got(String t) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (texts) {
            for (String s : texts) {
                if (!s.startsWith("{")) continue;
                JsonObject o = JsonParser.parseString(s).getAsJsonObject();
                if (o.has("t") && o.get("t").getAsString().equals(t)) out.add(o);
            }
        }
        return out;
    }

    JsonObject last(String t) {
        List<JsonObject> l = got(t);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        texts.add(message);
        Function<JsonObject, String> a = answer;
        if (a == null || !message.startsWith("{")) return;
        String reply = a.apply(JsonParser.parseString(message).getAsJsonObject());
        if (reply != null) conn.send(reply);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] b = new byte[message.remaining()];
        message.get(b);
        frames.add(b);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }
}
