/*
 * Keeps an in-memory list of remembered hosts that round-trips through a JSON array: parse builds
 * it, seen, paired, unpaired and remove change it, and toJson writes it back out. Entries are
 * matched by id first and by host plus port second. all and latest order them by last, newest
 * first. The lookups return the live Entry objects, so changing their fields changes what toJson
 * writes.
 */
package com.valtanor.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Hosts this phone has found or paired with, persisted as a JSON list.
 */
public final class Computers {

    /**
     * One remembered host. {@code clientId} and {@code token} together are the pairing credential.
     */
    public static final class Entry {
        /**
         * Strings start empty rather than null, and paired() and the lookups call equals and
         * isEmpty on them directly.
         */
        public String id = "";
        public String name = "";
        public String host = "";
        /**
         * 47811 is the same port default that parse and Discovery use when a reply or record has
         * none.
         */
        public int port = 47811;
        public String clientId = "";
        public String token = "";
        /**
         * Timestamp in whatever unit callers pass as now; all() sorts on it.
         */
        public long last;

        public boolean paired() {
            return !clientId.isEmpty() && !token.isEmpty();
        }
    }

    private final List<Entry> list = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public static Computers parse(String json) {
        Computers c = new Computers();
        if (json == null || json.isEmpty()) return c;
        Object root;
        try {
            root = Json.parse(json);
        } catch (RuntimeException ignore) {
            return c;
        }
        if (!(root instanceof List)) return c;
        for (Object item : (List<?>) root) {
            if (!(item instanceof Map)) continue;
            Map<String, Object> m = (Map<String, Object>) item;
            Entry e = new Entry();
            e.id = Json.str(m, "id", "");
            e.name = Json.str(m, "name", "");
            e.host = Json.str(m, "host", "");
            e.port = (int) Json.num(m, "port", 47811);
            e.clientId = Json.str(m, "clientId", "");
            e.token = Json.str(m, "token", "");
            e.last = (long) Json.num(m, "last", 0);
            if (e.host.isEmpty() && e.id.isEmpty()) continue;
            c.list.add(e);
        }
        return c;
    }

    public String toJson() {
        List<Object> out = new ArrayList<>();
        for (Entry e : list) {
            // last is written as a double, and parse reads it back through Json.num and casts it
            // to long.
            out.add(Json.obj("id", e.id, "name", e.name, "host", e.host, "port", e.port,
                "clientId", e.clientId, "token", e.token, "last", (double) e.last));
        }
        return Json.write(out);
    }

    public List<Entry> all() {
        // Sorts a copy, so callers can reorder the result without touching the stored order. Ties
        // keep insertion order because Collections.sort is stable. The comparator compares instead
        // of subtracting longs, which could overflow.
        List<Entry> sorted = new ArrayList<>(list);
        Collections.sort(sorted, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return a.last == b.last ? 0 : (a.last > b.last ? -1 : 1);
            }
        });
        return sorted;
    }

    public Entry latest() {
        List<Entry> all = all();
        return all.isEmpty() ? null : all.get(0);
    }

    public Entry byId(String id) {
        if (id == null || id.isEmpty()) return null;
        for (Entry e : list) if (e.id.equals(id)) return e;
        return null;
    }

    public Entry byHost(String host, int port) {
        for (Entry e : list) if (e.host.equals(host) && e.port == port) return e;
        return null;
    }

    /** Remember a host that answered discovery, creating the entry the first time it is seen. */
    public Entry seen(String id, String name, String host, int port, long now) {
        // An entry with this id wins. Otherwise the entry at the same host and port is reused when
        // its id is empty or equal, so a host first stored by address alone gains its id. For
        // example, an id-less entry at host H, port 47811, that answers with id "a" is updated in
        // place rather than duplicated.
        Entry e = byId(id);
        Entry h = byHost(host, port);
        if (e == null) e = (h != null && (h.id.isEmpty() || h.id.equals(id))) ? h : null;
        else if (h != null && h != e && h.id.isEmpty()) list.remove(h);
        if (e == null) {
            e = new Entry();
            list.add(e);
        }
        // An empty or null id or name never overwrites a known value, while host, port and last
        // always take the new values.
        if (id != null && !id.isEmpty()) e.id = id;
        if (name != null && !name.isEmpty()) e.name = name;
        e.host = host;
        e.port = port;
        e.last = now;
        return e;
    }

    /** Record a completed pairing for a host. */
    public void paired(String hostId, String host, int port, String clientId, String token, long now) {
        Entry e = byId(hostId);
        // When no entry has this id, seen either matches one by host and port or creates a new
        // one.
        if (e == null) e = seen(hostId, "", host, port, now);
        e.clientId = clientId;
        e.token = token;
        e.last = now;
    }

    /** Forget the pairing credential of a host. */
    public void unpaired(String hostId) {
        // Unknown ids are ignored. The entry stays in the list, and only paired() turns false.
        Entry e = byId(hostId);
        if (e != null) {
            e.clientId = "";
            e.token = "";
        }
    }

    public void remove(Entry entry) {
        list.remove(entry);
    }

    public int size() {
        return list.size();
    }
}
