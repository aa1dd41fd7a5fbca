/* Stand-in for the Nexus service: a licence server stand-in on 127.0.0.1 with the endpoints /bridge and /server.
   Every handshake that carries an Authorization header is refused, always; no key is accepted or made here.
   A /bridge connection without one is setup: it gets a pairing code, and Discord's /setup pair and /java connect
   are typed at the console (discord) or called by tests. */
package standin.nexus;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

public final class NexusService extends WebSocketServer {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final String DISCORD_USER = "nexus_tester";
    private static final String DISCORD_SERVER = "Stand-in Discord";

    /** One open setup connection: its code, when that runs out, and the number of a pending /java connect. */
    private static final class Setup {
        final String code;
        final ScheduledFuture<?> expiry;
        String number;

        Setup(String code, ScheduledFuture<?> expiry) {
            this.code = code;
            this.expiry = expiry;
        }
    }

    private final Consumer<String> printer;
    private final Duration codeLife;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "nexus-standin codes");
        t.setDaemon(true);
        return t;
    });
    /** Open setup connections, oldest first. */
    private final Map<WebSocket, Setup> setups = new LinkedHashMap<>();

    public NexusService(Consumer<String> printer) {
        this(printer, Duration.ofMinutes(10));
    }

    public NexusService(Consumer<String> printer, Duration codeLife) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.printer = printer;
        this.codeLife = codeLife;
    }

    /** Starts listening on a free port and returns it. */
    public int open() throws InterruptedException {
        start();
        started.await();
        return getPort();
    }

    @Override
    public void stop(int timeout, String message) throws InterruptedException {
        timer.shutdownNow();
        super.stop(timeout, message);
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
            ClientHandshake request) throws InvalidDataException {
        String path = request.getResourceDescriptor().split("\\?")[0];
        if (request.hasFieldValue("Authorization")) {
            printer.accept("[nexus] " + path + ": license refused");
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "license refused");
        }
        if (!path.equals("/bridge")) {
            printer.accept("[nexus] " + path + ": refused, no session without a license");
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "no session");
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        String code = random(ALPHABET, 8);
        long ms = codeLife.toMillis();
        setups.put(conn, new Setup(code, timer.schedule(() -> expire(conn, code), ms, TimeUnit.MILLISECONDS)));
        long minutes = Math.max(1, (ms + 59_999) / 60_000);
        conn.send("pair.code:" + gson.toJson(Map.of("code", code, "minutes", minutes)));
        printer.accept("[nexus] setup code " + code + " sent");
    }

    private synchronized void expire(WebSocket conn, String code) {
        if (setups.remove(conn) == null) return;
        printer.accept("[nexus] setup code " + code + " expired");
        conn.close(CloseFrame.NORMAL, "pairing code expired");
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Setup s = setups.remove(conn);
        if (s != null) s.expiry.cancel(false);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        Setup s = setups.get(conn);
        if (s == null || s.number == null || !text.startsWith("pair.answer:")) return;
        String wanted = s.number;
        s.number = null;
        JsonObject answer = JsonParser.parseString(text.substring("pair.answer:".length())).getAsJsonObject();
        if (answer.has("ok") && !answer.get("ok").getAsBoolean()) {
            printer.accept("[nexus] /java connect denied at the server");
            return;
        }
        if (answer.has("number") && answer.get("number").getAsString().equals(wanted)) {
            done(conn, s);
        } else {
            printer.accept("[nexus] /java connect: wrong number");
            conn.send("pair.ask:" + gson.toJson(Map.of("end", "wrong")));
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        printer.accept("[nexus] error: " + ex);
        if (conn == null) started.countDown();
    }

    @Override
    public void onStart() {
        printer.accept("[nexus] listening on ws://127.0.0.1:" + getPort() + " (/bridge, /server)");
        started.countDown();
    }

    /** What a Discord user types: "/setup pair code:<code>" or "/java connect". */
    public void discord(String typed) {
        String t = typed.trim();
        if (t.startsWith("/setup pair code:")) {
            setupPair(t.substring("/setup pair code:".length()).trim());
        } else if (t.equals("/java connect")) {
            javaConnect();
        } else {
            printer.accept("[nexus] Discord knows: /setup pair code:<code>, /java connect");
        }
    }

    /** Someone typed /setup pair code:<code>; returns the token sent, or null when no setup holds that code. */
    public synchronized String setupPair(String code) {
        for (Map.Entry<WebSocket, Setup> e : setups.entrySet()) {
            if (e.getValue().code.equalsIgnoreCase(code)) return done(e.getKey(), e.getValue());
        }
        printer.accept("[nexus] no setup connection holds code " + code);
        return null;
    }

    /** Someone ran /java connect; asks the newest setup connection and returns the number, or null when none is open. */
    public synchronized String javaConnect() {
        Map.Entry<WebSocket, Setup> newest = null;
        for (Map.Entry<WebSocket, Setup> e : setups.entrySet()) newest = e;
        if (newest == null) {
            printer.accept("[nexus] /java connect: no setup connection open");
            return null;
        }
        String number = random("0123456789", 6);
        newest.getValue().number = number;
        newest.getKey().send("pair.ask:" + gson.toJson(Map.of("who", DISCORD_USER)));
        printer.accept("[nexus] /java connect by " + DISCORD_USER + ": the number is " + number);
        return number;
    }

    /** Pairs a setup connection: its code is used up and it gets a token (which is refused like any other). */
    private String done(WebSocket conn, Setup s) {
        setups.remove(conn);
        s.expiry.cancel(false);
        String token = random(ALPHABET, 32);
        conn.send("pair.done:" + gson.toJson(Map.of("token", token, "label", DISCORD_SERVER)));
        printer.accept("[nexus] setup code " + s.code + " paired with " + DISCORD_SERVER + ", token sent");
        return token;
    }

    private String random(String alphabet, int length) {
        StringBuilder b = new StringBuilder(length);
        for (int i = 0; i < length; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return b.toString();
    }
}
