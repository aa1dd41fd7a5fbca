/*
 * One WebSocket connection to Nexus over the JDK's client, kept up until close(). The handshake
 * carries the license as a bearer token (none while in setup) and the server name, percent-encoded
 * as UTF-8 since header values must be Latin-1. A refused handshake means the license was refused
 * and ends the link; any other failure or close is reported through Handler.onDown and retried,
 * quickly for the first attempts, then every 15 minutes. Text and binary frames that arrive in
 * parts are joined before they reach the handler, and sends are chained so they never overlap.
 */
package stream.nexusv2.bridge;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * The connection to Nexus, reconnecting by itself. An empty license is setup: Nexus then only
 * sends the pair.* messages.
 */
final class BackendLink implements WebSocket.Listener {

    /** What the plugin hears from the link; called on the client's threads. */
    interface Handler {
        void onOpen();

        void onConnecting(int attempt);

        /** retryIn is in seconds, or negative when no retry is planned. */
        void onDown(String why, int code, int attempt, int retryIn);

        void onText(String text);

        void onAudio(byte[] frame);
    }

    /** After this many failed attempts in a row the next try waits 15 minutes. */
    private static final int QUICK_ATTEMPTS = 5;
    private static final int LONG_WAIT = 900;

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final URI uri;
    private final String license;
    private final String serverName;
    private final Handler handler;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Nexus link");
        t.setDaemon(true);
        return t;
    });

    private volatile WebSocket socket;
    private volatile boolean closed;
    private boolean connecting;
    private int attempt;
    private ScheduledFuture<?> retry;
    /** The last send; the next one starts only when it has finished. */
    private CompletableFuture<?> sending = CompletableFuture.completedFuture(null);
    private final StringBuilder text = new StringBuilder();
    private final ByteArrayOutputStream binary = new ByteArrayOutputStream();

    BackendLink(URI uri, String license, String serverName, Handler handler) {
        this.uri = uri;
        this.license = license;
        this.serverName = serverName;
        this.handler = handler;
    }

    void start() {
        timer.execute(this::connect);
    }

    /** Ends the link for good: no more retries or callbacks. */
    synchronized void close() {
        closed = true;
        if (retry != null) retry.cancel(false);
        WebSocket ws = socket;
        socket = null;
        if (ws != null) ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
        timer.shutdown();
    }

    boolean isOpen() {
        return socket != null && !closed;
    }

    boolean isPairing() {
        return license.isEmpty();
    }

    /** Skips the wait before the next attempt, or tries again after a refusal. */
    synchronized void retryNow() {
        if (closed || connecting || socket != null) return;
        if (retry != null) retry.cancel(false);
        timer.execute(this::connect);
    }

    void sendText(String message) {
        send(ws -> ws.sendText(message, true));
    }

    /** One binary frame: the player's UUID (16 bytes, big-endian) then the Opus data. */
    void sendAudio(UUID player, byte[] opus) {
        ByteBuffer frame = ByteBuffer.allocate(16 + opus.length);
        frame.putLong(player.getMostSignificantBits()).putLong(player.getLeastSignificantBits()).put(opus).flip();
        send(ws -> ws.sendBinary(frame, true));
    }

    /** Dropped while the link isn't open. */
    private synchronized void send(Function<WebSocket, CompletableFuture<WebSocket>> op) {
        WebSocket ws = socket;
        if (ws == null || closed) return;
        sending = sending.thenCompose(v -> op.apply(ws)).handle((v, e) -> null);
    }

    private void connect() {
        int now;
        synchronized (this) {
            if (closed || connecting || socket != null) return;
            connecting = true;
            now = ++attempt;
        }
        handler.onConnecting(now);
        WebSocket.Builder b = HTTP.newWebSocketBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .header("X-Nexus-Server", URLEncoder.encode(serverName, StandardCharsets.UTF_8));
        if (!license.isEmpty()) b.header("Authorization", "Bearer " + license);
        b.buildAsync(uri, this).whenComplete((ws, e) -> {
            if (e != null) failed(e instanceof CompletionException && e.getCause() != null ? e.getCause() : e);
        });
    }

    private void failed(Throwable e) {
        if (e instanceof WebSocketHandshakeException h) {
            // Nexus answers a license it doesn't accept with an error status instead of the
            // upgrade; trying again would only be refused again.
            int status = h.getResponse().statusCode();
            int tried;
            synchronized (this) {
                if (closed) return;
                connecting = false;
                tried = attempt;
                attempt = 0;
            }
            handler.onDown("Nexus refused the license (HTTP " + status + ")", status, tried, -1);
            return;
        }
        down(null, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(), 1006);
    }

    /** ws is the socket that went down, or null when none opened. */
    private void down(WebSocket ws, String why, int code) {
        int tried, wait;
        synchronized (this) {
            if (closed || ws != socket) return;
            connecting = false;
            socket = null;
            tried = attempt;
            // Attempts 1 to 4 wait 5, 10, 15 and 20 seconds; after the fifth the count starts
            // again behind a 15 minute wait.
            wait = tried >= QUICK_ATTEMPTS ? LONG_WAIT : 5 * Math.max(1, tried);
            if (tried >= QUICK_ATTEMPTS) attempt = 0;
            retry = timer.schedule(this::connect, wait, TimeUnit.SECONDS);
        }
        handler.onDown(why, code, tried, wait);
    }

    @Override
    public void onOpen(WebSocket ws) {
        synchronized (this) {
            connecting = false;
            if (closed) {
                ws.abort();
                return;
            }
            socket = ws;
            attempt = 0;
        }
        handler.onOpen();
        ws.request(1);
    }

    @Override
    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
        text.append(data);
        if (last) {
            String message = text.toString();
            text.setLength(0);
            if (!closed) handler.onText(message);
        }
        ws.request(1);
        return null;
    }

    @Override
    public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
        byte[] part = new byte[data.remaining()];
        data.get(part);
        binary.writeBytes(part);
        if (last) {
            byte[] frame = binary.toByteArray();
            binary.reset();
            if (!closed) handler.onAudio(frame);
        }
        ws.request(1);
        return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
        down(ws, reason == null || reason.isEmpty() ? "connection closed (" + code + ")" : reason, code);
        return null;
    }

    @Override
    public void onError(WebSocket ws, Throwable error) {
        down(ws, error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName(), 1006);
    }
}
