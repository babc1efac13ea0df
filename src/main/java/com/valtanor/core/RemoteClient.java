/*
 * One TCP connection to the computer's remote-control service, carrying one JSON message per
 * line. connect opens it on a worker thread and introduces the phone with its saved credential;
 * the computer answers with hello (and whether the credential is accepted), then state and, while
 * asked for, levels. Commands are written on a separate writer thread, so no socket work happens
 * on the caller's thread. Every listener call goes through the executor, and calls from a
 * connection that has since been replaced or dropped are skipped.
 */
package com.valtanor.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Client side of the phone remote's control connection. */
public final class RemoteClient {

    public enum Status { IDLE, CONNECTING, NEED_CODE, CONNECTED, LOST }

    /** Called through the executor given to the constructor. */
    public interface Listener {
        /** message: a code error ("badcode", "wait", "unpaired") or a loss reason. */
        void onStatus(Status status, String message);

        void onHello(String serverId, String name, String version);

        void onPaired(String serverId, String clientId, String token);

        void onUnpaired(String serverId);

        void onState(RemoteState state);

        void onLevels(Map<String, float[]> levels);
    }

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final Executor executor;
    private final Listener listener;
    private Link link;
    private volatile boolean levels;

    public RemoteClient(Executor executor, Listener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /** Drops any current connection and opens a new one. */
    public synchronized void connect(String host, int port, String clientId, String token, String phoneName) {
        disconnect();
        link = new Link(host, port, clientId, token, phoneName);
        new Thread(link, "valtanor-remote").start();
    }

    /** Closes the connection; nothing more is reported from it. */
    public synchronized void disconnect() {
        if (link != null) link.close();
        link = null;
    }

    /** Sends a pairing code; false unless it is exactly six digits and a connection is open. */
    public boolean pair(String code) {
        if (code == null || !code.matches("[0-9]{6}")) return false;
        return send(Json.obj("t", "pair", "code", code));
    }

    /**
     * Whether the computer should stream levels; remembered across reconnects, and sent only once
     * the computer has accepted the phone.
     */
    public synchronized void levels(boolean on) {
        levels = on;
        if (link != null && link.accepted) link.send(Json.obj("t", "levels", "on", on));
    }

    public void micMute(boolean muted) {
        send(Json.obj("t", "mic", "muted", muted));
    }

    public void scene(String id) {
        send(Json.obj("t", "scene", "id", id));
    }

    public void voice(boolean on) {
        send(Json.obj("t", "voice", "on", on));
    }

    /** commit is false while the fader is still being dragged. */
    public void gain(String id, double db, boolean commit) {
        send(Json.obj("t", "gain", "id", id, "db", db, "commit", commit));
    }

    public void mute(String id, boolean on) {
        send(Json.obj("t", "mute", "id", id, "on", on));
    }

    private synchronized boolean send(Map<String, Object> message) {
        return link != null && link.send(message);
    }

    private synchronized boolean current(Link l) {
        return link == l;
    }

    /** One connection attempt and its reader loop. */
    private final class Link implements Runnable {
        private final String host;
        private final int port;
        private final String clientId;
        private final String token;
        private final String phone;
        private final Socket socket = new Socket();
        private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "valtanor-remote-writer");
            t.setDaemon(true);
            return t;
        });
        private volatile boolean open, accepted;
        private String serverId = "";

        Link(String host, int port, String clientId, String token, String phone) {
            this.host = host;
            this.port = port;
            this.clientId = clientId;
            this.token = token;
            this.phone = phone;
        }

        @Override public void run() {
            try {
                Net.bind(socket);
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                open = true;
                send(Json.obj("t", "hello", "clientId", clientId, "token", token, "phone", phone));
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    Map<String, Object> m = Json.parseObject(line);
                    if (m != null) handle(m);
                }
                lost("closed");
            } catch (UnknownHostException | IllegalArgumentException e) {
                // IllegalArgumentException: a port out of range.
                lost("host");
            } catch (SocketTimeoutException e) {
                lost("timeout");
            } catch (ConnectException e) {
                lost("refused");
            } catch (IOException e) {
                lost(open ? "closed" : "host");
            } finally {
                close();
            }
        }

        private void handle(Map<String, Object> m) {
            switch (Json.str(m, "t", "")) {
                case "hello": {
                    serverId = Json.str(m, "id", "");
                    final String sid = serverId;
                    final String name = Json.str(m, "name", "");
                    final String version = Json.str(m, "version", "");
                    post(() -> listener.onHello(sid, name, version));
                    if (Boolean.TRUE.equals(m.get("paired"))) connected();
                    else if (!token.isEmpty()) unpaired();
                    else post(() -> listener.onStatus(Status.NEED_CODE, null));
                    break;
                }
                case "paired": {
                    final String sid = serverId;
                    final String cid = Json.str(m, "clientId", "");
                    final String tok = Json.str(m, "token", "");
                    post(() -> listener.onPaired(sid, cid, tok));
                    connected();
                    break;
                }
                case "error": {
                    final String code = Json.str(m, "code", "");
                    post(() -> listener.onStatus(Status.NEED_CODE, code));
                    break;
                }
                case "unpaired":
                    unpaired();
                    break;
                case "state": {
                    final RemoteState s = RemoteState.read(m);
                    post(() -> listener.onState(s));
                    break;
                }
                case "levels": {
                    // Levels still in flight after levels(false) would otherwise outlive the switch.
                    if (!levels) break;
                    final Map<String, float[]> l = new HashMap<>();
                    Object ch = m.get("ch");
                    if (ch instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) ch).entrySet()) {
                        if (!(e.getValue() instanceof List)) continue;
                        List<?> v = (List<?>) e.getValue();
                        if (v.size() < 2 || !(v.get(0) instanceof Number) || !(v.get(1) instanceof Number)) continue;
                        l.put(String.valueOf(e.getKey()), new float[] {
                                ((Number) v.get(0)).floatValue(), ((Number) v.get(1)).floatValue()});
                    }
                    post(() -> listener.onLevels(l));
                    break;
                }
                default:
                    break;
            }
        }

        private void connected() {
            accepted = true;
            post(() -> listener.onStatus(Status.CONNECTED, null));
            if (levels) send(Json.obj("t", "levels", "on", true));
        }

        private void unpaired() {
            accepted = false;
            final String sid = serverId;
            post(() -> {
                listener.onUnpaired(sid);
                listener.onStatus(Status.NEED_CODE, "unpaired");
            });
        }

        private void lost(String reason) {
            post(() -> listener.onStatus(Status.LOST, reason));
        }

        /** Runs r through the executor unless this link has been replaced or dropped meanwhile. */
        private void post(Runnable r) {
            if (!current(this)) return;
            executor.execute(() -> {
                if (current(this)) r.run();
            });
        }

        boolean send(Map<String, Object> message) {
            if (!open) return false;
            final byte[] line = (Json.write(message) + "\n").getBytes(StandardCharsets.UTF_8);
            try {
                writer.execute(() -> {
                    try {
                        OutputStream out = socket.getOutputStream();
                        out.write(line);
                        out.flush();
                    } catch (IOException closedMeanwhile) {
                        // The reader loop sees the same failure and reports the loss.
                    }
                });
            } catch (RuntimeException shutDown) {
                return false;
            }
            return true;
        }

        void close() {
            open = false;
            writer.shutdown();
            try { socket.close(); } catch (IOException ignore) { }
        }
    }
}
