/*
 * STAND-IN for the desktop program ROG VOICE, which is not available here. It is not part of the
 * app: a plain console program that plays the computer's side of the phone remote on this machine.
 * It answers the app's "discover" datagrams on UDP 47810, serves the control connection (one JSON
 * message per line) on TCP 47811, prints a 6-digit pairing code and hands out a credential that it
 * accepts on reconnect (kept in target/desktop-pairings), and keeps a small mixer (mic, scenes,
 * voice changer, faders) that the phone's commands change. While a phone asks, it streams levels
 * computed from each channel's gain and mute. Console: "talk on|off", "revoke", "quit".
 */
package desktop;

import com.valtanor.core.Json;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/** The desktop side of the phone remote, for runs and tests on this machine. */
public final class Desktop {

    public static final int DISCOVERY_PORT = 47810;
    public static final int CONTROL_PORT = 47811;
    private static final int MAX_TRIES = 5;
    private static final long WAIT_MS = 30_000;

    private static final class Fader {
        final String id, kind, name;
        final boolean ok;
        double gainDb;
        boolean mute;

        Fader(String id, String kind, String name, boolean ok) {
            this.id = id;
            this.kind = kind;
            this.name = name;
            this.ok = ok;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final File pairings;
    private final Properties tokens = new Properties();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final String[][] scenes = {{"game", "Игра"}, {"stream", "Стрим"}, {"call", "Звонок"}};
    private final List<Fader> faders = new ArrayList<>();
    private DatagramSocket udp;
    private ServerSocket tcp;
    private volatile boolean running;
    private String code;
    private int wrong;
    private long waitUntil;
    private boolean micMuted, talking, voice;
    private String scene = "game";
    /** The starting scene counts as chosen by a running game until a phone picks one. */
    private boolean sceneByGame = true;

    public Desktop(File pairings) throws IOException {
        this.pairings = pairings;
        if (pairings.isFile()) try (java.io.Reader r = Files.newBufferedReader(pairings.toPath())) {
            tokens.load(r);
        }
        faders.add(new Fader("mic", "mic", "Микрофон", true));
        faders.add(new Fader("system", "system", "Система", true));
        faders.add(new Fader("browser", "app", "Браузер", true));
        faders.add(new Fader("headphones", "device", "Наушники", true));
        faders.add(new Fader("speakers", "device", "Колонки", false));
        code = newCode();
    }

    public static void main(String[] args) throws IOException {
        Desktop d = new Desktop(new File("target/desktop-pairings"));
        d.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String cmd = line.trim();
            if (cmd.equals("quit")) break;
            else if (cmd.equals("talk on") || cmd.equals("talk off")) d.talk(cmd.endsWith("on"));
            else if (cmd.equals("revoke")) d.revoke();
            else if (!cmd.isEmpty()) System.out.println("commands: talk on | talk off | revoke | quit");
        }
        d.stop();
        System.exit(0);
    }

    /** Opens both ports and starts answering; prints the pairing code. */
    public void start() throws IOException {
        udp = new DatagramSocket(DISCOVERY_PORT);
        tcp = new ServerSocket(CONTROL_PORT);
        running = true;
        thread(this::answerDiscovery);
        thread(this::accept);
        thread(this::streamLevels);
        System.out.println("ROG VOICE stand-in on UDP " + DISCOVERY_PORT + " and TCP " + CONTROL_PORT);
        System.out.println("pairing code: " + code());
        System.out.println(describe());
    }

    /** Closes the ports and every connection. */
    public void stop() {
        running = false;
        udp.close();
        try { tcp.close(); } catch (IOException ignore) { }
        for (Client c : clients) c.close();
    }

    public synchronized String code() {
        return code;
    }

    /** What only the desktop does: the user starts or stops talking into the mic. */
    public void talk(boolean on) {
        synchronized (this) { talking = on; }
        changed();
    }

    /** Forgets every paired phone, tells the connected ones, and shows a new code. */
    public void revoke() {
        synchronized (this) {
            tokens.clear();
            save();
            code = newCode();
            wrong = 0;
        }
        for (Client c : clients) if (c.paired) {
            c.paired = false;
            c.send(Json.obj("t", "unpaired"));
        }
        System.out.println("pairing revoked; new code: " + code());
    }

    /** The mixer as one line, as printed after every change. */
    public synchronized String describe() {
        StringBuilder b = new StringBuilder("state: mic ").append(micMuted ? "muted" : "on")
                .append(talking ? ", talking" : "").append(", scene ").append(scene)
                .append(", voice ").append(voice ? "on" : "off");
        for (Fader f : faders) b.append(", ").append(f.id).append(' ')
                .append(String.format(Locale.ROOT, "%.1f dB", f.gainDb)).append(f.mute ? " muted" : "");
        return b.toString();
    }

    private void thread(Runnable r) {
        Thread t = new Thread(r, "desktop-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private String newCode() {
        return String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
    }

    private void save() {
        try (java.io.Writer w = Files.newBufferedWriter(pairings.toPath())) {
            tokens.store(w, "paired phones: clientId=token");
        } catch (IOException e) {
            System.out.println("cannot save pairings: " + e.getMessage());
        }
    }

    private void answerDiscovery() {
        byte[] buf = new byte[2048];
        while (running) try {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            udp.receive(p);
            Map<String, Object> m = Json.parseObject(
                    new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
            if (m == null || !"discover".equals(Json.str(m, "t", ""))) continue;
            byte[] reply = Json.write(Json.obj("t", "here", "id", "desk-standin", "name", "ROG VOICE stand-in",
                    "port", CONTROL_PORT, "version", "stand-in")).getBytes(StandardCharsets.UTF_8);
            udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
        } catch (IOException closed) {
            // stop() closed the socket.
        }
    }

    private void accept() {
        while (running) try {
            Client c = new Client(tcp.accept());
            clients.add(c);
            thread(c);
        } catch (IOException closed) {
            // stop() closed the socket.
        }
    }

    /** Every 100 ms, each paired phone that asked gets each channel's left and right level in dB. */
    private void streamLevels() {
        while (running) {
            try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            Map<String, Object> ch = Json.obj();
            double t = System.nanoTime() / 1e9;
            synchronized (this) {
                for (Fader f : faders) {
                    boolean silent = f.mute || !f.ok || "mic".equals(f.kind) && micMuted;
                    double base = "mic".equals(f.kind) && !talking ? -55 : -18;
                    List<Double> lr = new ArrayList<>();
                    for (int side = 0; side < 2; side++) lr.add(silent ? -90
                            : Math.max(-90, Math.min(0, base + f.gainDb + 6 * Math.sin(t * 3 + side + f.id.length()))));
                    ch.put(f.id, lr);
                }
            }
            for (Client c : clients) if (c.paired && c.levels) c.send(Json.obj("t", "levels", "ch", ch));
        }
    }

    private synchronized Map<String, Object> state() {
        List<Object> sc = new ArrayList<>();
        for (String[] s : scenes) sc.add(Json.obj("id", s[0], "name", s[1], "current", s[0].equals(scene),
                "byGame", sceneByGame && s[0].equals(scene)));
        List<Object> fs = new ArrayList<>();
        for (Fader f : faders) fs.add(Json.obj("id", f.id, "kind", f.kind, "name", f.name,
                "gainDb", f.gainDb, "mute", f.mute, "ok", f.ok));
        return Json.obj("t", "state", "micMuted", micMuted, "talking", talking, "voice", voice, "engine", true,
                "hasMic", true, "pushToTalk", false, "name", "ROG VOICE stand-in", "version", "stand-in",
                "scenes", sc, "faders", fs);
    }

    /** Prints the mixer and sends it to every paired phone. */
    private void changed() {
        System.out.println(describe());
        Map<String, Object> s = state();
        for (Client c : clients) if (c.paired) c.send(s);
    }

    private synchronized Fader fader(String id) {
        for (Fader f : faders) if (f.id.equals(id)) return f;
        return null;
    }

    /** One phone's control connection. */
    private final class Client implements Runnable {
        private final Socket socket;
        volatile boolean paired, levels;
        private String clientId = "";

        Client(Socket socket) {
            this.socket = socket;
        }

        @Override public void run() {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    Map<String, Object> m = Json.parseObject(line);
                    if (m != null) handle(m);
                }
            } catch (IOException closed) {
                // The phone went away.
            } finally {
                close();
            }
        }

        private void handle(Map<String, Object> m) {
            String t = Json.str(m, "t", "");
            if (t.equals("hello")) {
                clientId = Json.str(m, "clientId", "");
                String token = Json.str(m, "token", "");
                synchronized (Desktop.this) {
                    paired = !token.isEmpty() && token.equals(tokens.getProperty(clientId));
                }
                send(Json.obj("t", "hello", "id", "desk-standin", "name", "ROG VOICE stand-in",
                        "version", "stand-in", "paired", paired));
                System.out.println("phone " + Json.str(m, "phone", "?") + (paired ? " connected" : " needs the code"));
                if (paired) send(state());
            } else if (t.equals("pair")) {
                pair(Json.str(m, "code", ""));
            } else if (!paired) {
                send(Json.obj("t", "unpaired"));
            } else if (t.equals("levels")) {
                levels = Boolean.TRUE.equals(m.get("on"));
            } else {
                if (command(t, m)) changed();
            }
        }

        private void pair(String given) {
            String token = null;
            String error = null;
            synchronized (Desktop.this) {
                long now = System.currentTimeMillis();
                if (now < waitUntil) {
                    error = "wait";
                } else if (given.equals(code)) {
                    wrong = 0;
                    if (clientId.isEmpty()) clientId = "phone-" + Long.toHexString(random.nextLong());
                    token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                    tokens.setProperty(clientId, token);
                    save();
                } else if (++wrong < MAX_TRIES) {
                    error = "badcode";
                } else {
                    // The last allowed try starts the wait.
                    error = "wait";
                    waitUntil = now + WAIT_MS;
                    wrong = 0;
                }
            }
            if (error != null) {
                System.out.println("pairing refused: " + error);
                send(Json.obj("t", "error", "code", error));
                return;
            }
            paired = true;
            System.out.println("phone paired");
            send(Json.obj("t", "paired", "clientId", clientId, "token", token));
            send(state());
        }

        /** Applies one mixer command; true when the change is to be printed and sent. */
        private boolean command(String t, Map<String, Object> m) {
            synchronized (Desktop.this) {
                Fader f = fader(Json.str(m, "id", ""));
                switch (t) {
                    case "mic": micMuted = Boolean.TRUE.equals(m.get("muted")); return true;
                    case "voice": voice = Boolean.TRUE.equals(m.get("on")); return true;
                    case "scene":
                        for (String[] s : scenes) if (s[0].equals(Json.str(m, "id", ""))) scene = s[0];
                        sceneByGame = false;
                        return true;
                    case "mute":
                        if (f == null) return false;
                        f.mute = Boolean.TRUE.equals(m.get("on"));
                        return true;
                    case "gain":
                        if (f == null) return false;
                        f.gainDb = Math.max(-60, Math.min(12, Json.num(m, "db", f.gainDb)));
                        // A fader still being dragged is applied but only the released value is announced.
                        return Boolean.TRUE.equals(m.get("commit"));
                    default: return false;
                }
            }
        }

        synchronized void send(Map<String, Object> message) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((Json.write(message) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException closed) {
                close();
            }
        }

        void close() {
            clients.remove(this);
            try { socket.close(); } catch (IOException ignore) { }
        }
    }
}
