/*
 * Keeps one app-wide controller that finds computers by UDP broadcast, holds the single
 * RemoteClient connection and re-opens it after losses, stores pairing credentials in the app
 * preferences, and mirrors the last fetched mixer state for screens. Commands change the local
 * snapshot at once and forward to the client, while client callbacks update the fields, persist
 * computer entries and notify registered watchers. Three ids (targetId, serverId, credId) tie
 * addresses to saved entries, so a move reported by discovery or a hello can carry the connection
 * along. State is read and written on the main thread, and the discovery worker only hands its
 * result over by posting.
 */
package com.valtanor.app;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import com.valtanor.core.Computers;
import com.valtanor.core.Discovery;
import com.valtanor.core.RemoteClient;
import com.valtanor.core.RemoteState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The single place phone-to-computer control actually happens: UDP discovery,
 * the one reconnecting {@link RemoteClient}, pairing, and the phone-side
 * conveniences (talking-while-muted warning).
 * Every screen reads current state from here and registers a {@link Watcher}, so
 * the connection and the settings survive activities coming and going. Listener
 * callbacks arrive on the main thread courtesy of {@link RemoteClient}'s executor.
 */
final class Remote implements RemoteClient.Listener {
    /** Notified when connection or fetched state changes; called on the main thread. */
    interface Watcher {
        void remoteChanged();
        void levelsChanged();
    }

    private final App app;
    /**
     * Both the client's executor and the discovery result post through this handler, so callbacks
     * and commands run one after another on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Watcher> watchers = new ArrayList<>();
    final RemoteClient client;

    // Live connection state.
    RemoteClient.Status status = RemoteClient.Status.IDLE;
    String error;
    RemoteState state;                       // last full snapshot; null until first
    /**
     * Replaced wholesale by onLevels; cleared when the address changes or level streaming is
     * turned off.
     */
    Map<String, float[]> levels = new HashMap<>();
    /**
     * Set on CONNECTED, reset on an address change or cancel.
     */
    boolean wasConnected;

    // Where we are or are headed.
    String host = "";
    String serverId = "";
    String serverName = "";
    private String targetId = "";            // stable id to resolve IP changes against
    private String credId = "";              // id we're currently paired as ("" when not)
    /**
     * Default control port; discovery broadcasts to 47810 instead.
     */
    int port = 47811;
    boolean searching;
    boolean searchedOnce;
    List<Discovery.Found> found = new ArrayList<>();

    private boolean started;
    private boolean autoPick;
    private boolean levelsWanted;
    private boolean lastTalkWarn;
    /**
     * Counts LOST reports since the last CONNECTED; drives both the backoff delay and the
     * discovery fallback.
     */
    private int retries;

    // Only one reconnect ever pending. Skipped once the client has been given up
    // on (cancel/stop/success), so nothing can fight an in-flight connect.
    private final Runnable reconnect = new Runnable() {
        @Override public void run() {
            if (started && status == RemoteClient.Status.LOST) {
                // onStatus increments retries before this runs, so the first retry sees 1 and only
                // the second and later retries (2 or more) also start discovery, letting a moved
                // computer be found.
                if (retries >= 2) search();
                open(host, port);
            }
        }
    };

    Remote(App app) {
        this.app = app;
        // Every listener callback is posted to the main looper rather than run on the client's own
        // thread.
        this.client = new RemoteClient(new Executor() {
            @Override public void execute(Runnable command) { main.post(command); }
        }, this);
    }

    // ---- Lifecycle -------------------------------------------------------

    void watch(Watcher w) { if (!watchers.contains(w)) watchers.add(w); }
    void unwatch(Watcher w) { watchers.remove(w); }

    private void changed() {
        // Iterates a copy so a watcher may unwatch itself during the callback.
        for (Watcher w : new ArrayList<>(watchers)) w.remoteChanged();
    }

    /** Auto-connection on; connect to the newest computer and start finding others. */
    void start() {
        if (started) return;
        started = true;
        autoPick = true;
        // Calling start while a connection is up or in progress keeps it, but still turns
        // auto-picking on.
        if (status == RemoteClient.Status.CONNECTED || status == RemoteClient.Status.CONNECTING) return;
        Computers.Entry latest = app.prefs.computers().latest();
        // Only a paired newest entry is dialled directly when auto-connect is enabled; otherwise
        // discovery results may pick one later.
        if (app.prefs.autoConnect() && latest != null && latest.paired()) {
            targetId = latest.id;
            open(latest.host, latest.port);
        }
        search();
        changed();
    }

    /** Everything idle, including auto-connection. */
    void stop() {
        started = false;
        // Pending retries are dropped; the runnable also checks started in case it is already
        // queued.
        main.removeCallbacks(reconnect);
        client.disconnect();
        status = RemoteClient.Status.IDLE;
        error = null;
        changed();
    }

    /** Whether the client is currently connected. */
    boolean connected() { return status == RemoteClient.Status.CONNECTED; }

    // ---- Commands --------------------------------------------------------

    /** Connect to a found computer, remembering its id so a later address
     *  change can be resolved against it. */
    void connect(Discovery.Found f) {
        serverName = f.name;
        targetId = f.id;
        open(f.host, f.port);
    }

    void connect(Computers.Entry entry) {
        serverName = entry.name;
        targetId = entry.id;
        open(entry.host, entry.port);
    }

    /** Manual connect: whatever is found at this address is the pin target. */
    void connect(String h, int p) {
        serverName = "";
        targetId = "";
        open(h, p);
    }

    private void open(String h, int p) {
        main.removeCallbacks(reconnect);
        Computers c = app.prefs.computers();
        // Resolution order: saved entry for the target id, then by address, then by the id the
        // server announced when re-opening the same host.
        Computers.Entry entry = !targetId.isEmpty() ? c.byId(targetId) : null;
        if (entry == null) entry = c.byHost(h, p);
        // Resolved the old way (by address) but now the server says who it is:
        // continue on its current address, whatever the saved one was.
        if (entry == null && !serverId.isEmpty() && h.equals(host)) entry = c.byId(serverId);
        if (entry != null) targetId = entry.id;
        // credId is set only for a paired entry, so onHello and onUnpaired compare against the
        // credential actually sent.
        credId = entry != null && entry.paired() ? entry.id : "";

        // Re-opening the same host and port after LOST keeps state and levels, so screens show the
        // last snapshot while reconnecting.
        if (!h.equals(host) || p != port) {
            // A different address: the old session's state no longer applies.
            state = null;
            wasConnected = false;
            levels.clear();
        }
        host = h;
        port = p;
        // A manual connect clears serverName, so the saved entry's name fills it in here if one
        // matched.
        if (entry != null && serverName.isEmpty()) serverName = entry.name;
        status = RemoteClient.Status.CONNECTING;
        error = null;
        // With no saved entry, empty client id and token are sent.
        client.connect(h, p,
                entry != null ? entry.clientId : "",
                entry != null ? entry.token : "",
                phoneName());
        changed();
    }

    /** Give up on a lost connection and pick computers by hand. Abandons the
     *  client so a pending reconnect can't race a manual pick. */
    void cancel() {
        // Auto-picking stays off until start is called after stop, so discovery won't reconnect by
        // itself.
        autoPick = false;
        main.removeCallbacks(reconnect);
        client.disconnect();
        status = RemoteClient.Status.IDLE;
        error = null;
        state = null;
        wasConnected = false;
        // Clearing serverId keeps open's fallback and discovery's follow logic from chasing the
        // abandoned computer.
        serverId = "";
        serverName = "";
        targetId = "";
        host = "";
        search();
        changed();
    }

    /** Redeem a pairing code; onPaired carries the credential home. */
    boolean pair(String code) {
        return client.pair(code);
    }

    void forget(Computers.Entry entry) {
        Computers c = app.prefs.computers();
        Computers.Entry current = c.byId(entry.id);
        // Lookup by id first, then by address, finds the stored entry even if its address was
        // updated since the caller got its copy.
        if (current == null) current = c.byHost(entry.host, entry.port);
        if (current != null) c.remove(current);
        app.prefs.setComputers(c);
        // Compares only the host, not the port, of the forgotten entry with the active one.
        if (entry.host.equals(host) && status != RemoteClient.Status.IDLE) cancel();
        changed();
    }

    /** UDP discovery on a worker thread; results are delivered on the main
     *  thread via a Handler post, the same bounce RemoteClient uses. */
    void search() {
        // Only one discovery runs at a time; calls made meanwhile are dropped, not queued.
        if (searching) return;
        searching = true;
        changed();
        new Thread(new Runnable() {
            @Override public void run() {
                List<Discovery.Found> result;
                try {
                    // Any failure yields an empty list, so the posted block always runs and
                    // searching is always cleared.
                    result = Discovery.run(Discovery.broadcastTargets(), Discovery.PORT, 1600);
                } catch (Exception error) {
                    result = new ArrayList<>();
                }
                final List<Discovery.Found> snapshot = result;
                main.post(new Runnable() {
                    @Override public void run() {
                        searching = false;
                        searchedOnce = true;
                        found = snapshot;
                        foundComputers();
                        changed();
                    }
                });
            }
        }, "valtanor-discovery").start();
    }

    /** New addresses learned for known computers, and auto-connection to any
     *  paired machine that is on offer. */
    private void foundComputers() {
        // While stopped, results are only kept in found; saved addresses are not updated.
        if (!started) return;
        Computers c = app.prefs.computers();
        // The identity worth chasing: what is connecting now, or what we lost.
        String follow = !targetId.isEmpty() ? targetId : serverId;
        for (Discovery.Found f : found) {
            Computers.Entry entry = c.byId(f.id);
            if (entry == null) continue;
            // Unknown computers are skipped; a known one at a new address is saved at once.
            if (!entry.host.equals(f.host) || entry.port != f.port) {
                entry.host = f.host;
                entry.port = f.port;
                app.prefs.setComputers(c);
                // The followed identity turned up at another address while
                // lost or connecting: move the connection there.
                boolean lost = status == RemoteClient.Status.LOST
                        || status == RemoteClient.Status.CONNECTING;
                // Moves only when lost or connecting, the announced id is the followed one, and
                // the new address differs from the current one.
                if (lost && f.id.equals(follow)
                        && (!f.host.equals(host) || f.port != port)) {
                    open(f.host, f.port);
                    return;
                }
            }
            // Auto-connect happens only while idle with auto-picking on; the first paired entry in
            // discovery order wins.
            if (!autoPick || status != RemoteClient.Status.IDLE) continue;
            if (app.prefs.autoConnect() && entry.paired()) {
                connect(f);
                return;
            }
        }
    }

    void setLevelsWanted(boolean wanted) {
        // Streaming needs both the caller's wish and the preference; an unchanged result sends
        // nothing.
        boolean level = wanted && app.prefs.levels();
        if (level == levelsWanted) return;
        levelsWanted = level;
        client.levels(level);
        // On disable the old levels are dropped and watchers told, as no further onLevels will
        // replace them.
        if (!level) {
            levels.clear();
            for (Watcher w : new ArrayList<>(watchers)) w.levelsChanged();
        }
    }

    void micMute(boolean muted) {
        // Optimistic update; the next onState snapshot replaces it.
        if (state != null) state.micMuted = muted;
        client.micMute(muted);
        changed();
    }

    void scene(String id) {
        if (state != null) {
            // Marks every scene with a matching id as current and clears the rest.
            for (RemoteState.Scene s : state.scenes) s.current = s.id.equals(id);
        }
        client.scene(id);
        changed();
    }

    void voice(boolean on) {
        if (state != null) state.voice = on;
        client.voice(on);
        changed();
    }

    /**
     * Unlike the other commands, gain and mute don't call changed(), so watchers are not notified
     * of fader moves.
     */
    void gain(String id, double db, boolean commit) {
        RemoteState.Fader fader = state != null ? state.fader(id) : null;
        if (fader != null) fader.gainDb = db;
        client.gain(id, db, commit);
    }

    void mute(String id, boolean on) {
        RemoteState.Fader fader = state != null ? state.fader(id) : null;
        if (fader != null) fader.mute = on;
        client.mute(id, on);
    }

    // ---- Listener (main thread) -------------------------------------------

    @Override public void onStatus(RemoteClient.Status s, String message) {
        status = s;
        error = message;
        if (s == RemoteClient.Status.CONNECTED) {
            wasConnected = true;
            retries = 0;
        } else if (s == RemoteClient.Status.LOST && started) {
            // Delay doubles per retry: retries 0 to 3 give 1, 2, 4 and 8 seconds; from 4 on the
            // shift gives 16 seconds, capped to 10.
            long delay = Math.min(10_000L, 1000L << Math.min(retries, 4));
            retries++;
            main.postDelayed(reconnect, delay);
        }
        changed();
    }

    @Override public void onHello(String sid, String name, String sv) {
        serverId = sid;
        targetId = sid;
        // The credential in use belongs to another computer: if this one is
        // paired too, reconnect here as its stored client.
        if (!credId.isEmpty() && !credId.equals(sid)) {
            Computers.Entry entry = app.prefs.computers().byId(sid);
            if (entry != null && entry.paired()) {
                final String ip = host;
                final int pt = port;
                // Posted rather than called directly, and skipped if stopped, cancelled,
                // readdressed or retargeted in the meantime.
                main.post(new Runnable() {
                    @Override public void run() {
                        if (started && status != RemoteClient.Status.IDLE
                                && ip.equals(host) && pt == port
                                && sid.equals(targetId)) open(ip, pt);
                    }
                });
            }
        }
        serverName = name;
        Computers c = app.prefs.computers();
        // Records the name and current address for sid along with the current time.
        c.seen(sid, name, host, port, System.currentTimeMillis());
        app.prefs.setComputers(c);
    }

    @Override public void onPaired(String sid, String clientId, String token) {
        // The new credential now belongs to this computer, so a later unpair for sid clears it.
        credId = sid;
        Computers c = app.prefs.computers();
        c.paired(sid, host, port, clientId, token, System.currentTimeMillis());
        app.prefs.setComputers(c);
    }

    @Override public void onUnpaired(String sid) {
        if (!sid.equals(credId)) return;     // not the credential in use
        credId = "";
        // The computer holds no credential any more, so neither may the entry.
        Computers c = app.prefs.computers();
        c.unpaired(sid);
        app.prefs.setComputers(c);
    }

    @Override public void onState(RemoteState s) {
        state = s;
        // lastTalkWarn holds the previous snapshot's result, making the vibration fire only on a
        // change from false to true.
        boolean warn = s.talking && s.micMuted;
        // Vibrate on the rising edge only, so continuous talking doesn't warn again.
        if (warn && !lastTalkWarn && app.prefs.talkAlert()) vibrate();
        lastTalkWarn = warn;
        changed();
    }

    @Override public void onLevels(Map<String, float[]> l) {
        // The map is kept by reference and read by watchers from this field.
        levels = l;
        for (Watcher w : new ArrayList<>(watchers)) w.levelsChanged();
    }

    // ---- Phone-side conveniences -------------------------------------------

    private void vibrate() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        try {
            // Pattern: no delay, 90 ms on, 80 ms off, 90 ms on; -1 means no repeat.
            vibrator.vibrate(VibrationEffect.createWaveform(
                    new long[] {0, 90, 80, 90}, -1));
        } catch (RuntimeException ignored) {}
    }

    /** The phone's name as shown on the computer, best effort. */
    String phoneName() {
        String name = null;
        try {
            // The setting may be absent or blank, so the model name and then a fixed fallback
            // follow.
            name = Settings.Global.getString(app.getContentResolver(), "device_name");
        } catch (RuntimeException ignored) {}
        if (name == null || name.trim().isEmpty()) name = Build.MODEL;
        return name != null ? name : "Android";
    }
}
