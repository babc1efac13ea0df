/*
 * The computer's mixer as the last "state" message described it: the mic, talking and voice
 * changer flags, the engine, the scenes and one fader per mixer channel. The remote changes the
 * public fields optimistically before the next snapshot replaces the whole object.
 */
package com.valtanor.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One snapshot of the computer's mixer. */
public final class RemoteState {

    /** A scene; {@code byGame} when a game switched it on. */
    public static final class Scene {
        public String id = "";
        public String name = "";
        public boolean current;
        public boolean byGame;
    }

    /** A mixer channel of kind "mic", "system", "app" or "device". */
    public static final class Fader {
        public String id = "";
        public String kind = "";
        public String name = "";
        public double gainDb;
        public boolean mute;
        /** False when the channel's device or program is not there. */
        public boolean ok = true;
    }

    public boolean micMuted;
    public boolean talking;
    public boolean voice;
    public boolean engine;
    public boolean hasMic;
    public boolean pushToTalk;
    public String name = "";
    public String version = "";
    public final List<Scene> scenes = new ArrayList<>();
    public final List<Fader> faders = new ArrayList<>();

    /** Reads a state message; missing fields keep their defaults. */
    @SuppressWarnings("unchecked")
    public static RemoteState read(Map<String, Object> m) {
        RemoteState s = new RemoteState();
        s.micMuted = flag(m, "micMuted", false);
        s.talking = flag(m, "talking", false);
        s.voice = flag(m, "voice", false);
        s.engine = flag(m, "engine", true);
        s.hasMic = flag(m, "hasMic", false);
        s.pushToTalk = flag(m, "pushToTalk", false);
        s.name = Json.str(m, "name", "");
        s.version = Json.str(m, "version", "");
        if (m.get("scenes") instanceof List) for (Object o : (List<?>) m.get("scenes")) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> x = (Map<String, Object>) o;
            Scene sc = new Scene();
            sc.id = Json.str(x, "id", "");
            sc.name = Json.str(x, "name", sc.id);
            sc.current = flag(x, "current", false);
            sc.byGame = flag(x, "byGame", false);
            s.scenes.add(sc);
        }
        if (m.get("faders") instanceof List) for (Object o : (List<?>) m.get("faders")) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> x = (Map<String, Object>) o;
            Fader f = new Fader();
            f.id = Json.str(x, "id", "");
            f.kind = Json.str(x, "kind", "app");
            f.name = Json.str(x, "name", f.id);
            f.gainDb = Json.num(x, "gainDb", 0);
            f.mute = flag(x, "mute", false);
            f.ok = flag(x, "ok", true);
            s.faders.add(f);
        }
        return s;
    }

    private static boolean flag(Map<String, Object> m, String key, boolean def) {
        Object v = m.get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    /** The fader with this id, or null. */
    public Fader fader(String id) {
        for (Fader f : faders) if (f.id.equals(id)) return f;
        return null;
    }

    /** Faders of one kind, in the computer's order. */
    public List<Fader> faders(String kind) {
        List<Fader> out = new ArrayList<>();
        for (Fader f : faders) if (f.kind.equals(kind)) out.add(f);
        return out;
    }

    /** The first scene marked current, or null. */
    public Scene currentScene() {
        for (Scene s : scenes) if (s.current) return s;
        return null;
    }
}
