/*
 * A small JSON reader and writer for the discovery datagrams, the remote's control messages and
 * the stored computer list. Objects read back as LinkedHashMap, arrays as ArrayList and every
 * number as Double; write accepts maps, lists, strings, numbers, booleans and null.
 */
package com.valtanor.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Minimal JSON: parse, typed reads with defaults, and write. */
public final class Json {

    /**
     * The reader's state: s is the text being read, and i is the cursor that every reader method
     * moves forward as it consumes characters.
     */
    private final String s;
    private int i;

    /**
     * Only parse creates an instance, with one instance per text, so the cursor always starts at
     * 0.
     */
    private Json(String s) {
        this.s = s;
    }

    /** Parses one JSON value; throws IllegalArgumentException on malformed text. */
    public static Object parse(String text) {
        // A null text fails inside the reader with a NullPointerException, not an
        // IllegalArgumentException.
        Json p = new Json(text);
        Object v = p.value();
        // After the top-level value, trailing whitespace is skipped and anything still left is an
        // error. For example, "1 2" reads 1, stops at index 2 and throws "bad JSON at 2".
        p.space();
        if (p.i != text.length()) throw p.error();
        return v;
    }

    /** The parsed object, or null when the text is not a JSON object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String text) {
        // Catching RuntimeException covers both the reader's IllegalArgumentException and the
        // NullPointerException from a null text, so every failure comes back as null.
        try {
            Object v = parse(text);
            return v instanceof Map ? (Map<String, Object>) v : null;
        } catch (RuntimeException bad) {
            return null;
        }
    }

    public static String str(Map<String, Object> m, String key, String def) {
        // A missing key, a JSON null and a value of another type all give def.
        Object v = m.get(key);
        return v instanceof String ? (String) v : def;
    }

    public static double num(Map<String, Object> m, String key, double def) {
        // Any Number is accepted, and the reader produces only Double, so a 5 in the text reads
        // back as 5.0.
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    /** An object from alternating keys and values, in that order. */
    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Pairs are read while two elements remain, so a trailing key without a value is dropped.
        // A later duplicate key replaces the earlier value but keeps the first key's position in
        // the LinkedHashMap.
        for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    public static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof String) {
            quote(b, (String) v);
        } else if (v instanceof Boolean) {
            b.append(v);
        } else if (v instanceof Number) {
            // Worked cases: 8080.0 gives "8080", -0.0 gives "0", 0.5 gives "0.5", and 1e15 gives
            // "1.0E15". NaN fails the rint test and infinities are excluded, so both reach the
            // next branch and are written as null.
            double d = ((Number) v).doubleValue();
            // Whole numbers are written without a fraction, so ports and ids stay readable.
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) b.append((long) d);
            else if (Double.isNaN(d) || Double.isInfinite(d)) b.append("null");
            else b.append(d);
        } else if (v instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) b.append(',');
                first = false;
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof Iterable) {
            b.append('[');
            boolean first = true;
            for (Object o : (Iterable<?>) v) {
                if (!first) b.append(',');
                first = false;
                write(b, o);
            }
            b.append(']');
        } else {
            // Any other object, such as an enum, is written as its quoted toString.
            quote(b, v.toString());
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
    }

    // ---- Reader ------------------------------------------------------------

    private IllegalArgumentException error() {
        // The message gives the cursor position where reading stopped.
        return new IllegalArgumentException("bad JSON at " + i);
    }

    private void space() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private Object value() {
        space();
        if (i >= s.length()) throw error();
        // The first non-space character picks the kind of value. Anything that is not a brace,
        // bracket, quote or literal is handed to number(), which throws if no number characters
        // follow.
        char c = s.charAt(i);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
        if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
        if (s.startsWith("null", i)) { i += 4; return null; }
        return number();
    }

    private Map<String, Object> object() {
        Map<String, Object> m = new LinkedHashMap<>();
        // Entered with the cursor on '{'. The empty object is handled before the loop because the
        // loop requires a key.
        i++;
        space();
        if (i < s.length() && s.charAt(i) == '}') { i++; return m; }
        while (true) {
            space();
            // A trailing comma, as in {"a":1,}, fails here because the next key must start with a
            // quote.
            if (i >= s.length() || s.charAt(i) != '"') throw error();
            String key = string();
            space();
            if (i >= s.length() || s.charAt(i) != ':') throw error();
            i++;
            m.put(key, value());
            space();
            if (i >= s.length()) throw error();
            char c = s.charAt(i++);
            if (c == '}') return m;
            if (c != ',') throw error();
        }
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<>();
        // Entered with the cursor on '['. A trailing comma, as in [1,], fails because value()
        // finds ']' and number() gets an empty run.
        i++;
        space();
        if (i < s.length() && s.charAt(i) == ']') { i++; return list; }
        while (true) {
            list.add(value());
            space();
            if (i >= s.length()) throw error();
            char c = s.charAt(i++);
            if (c == ']') return list;
            if (c != ',') throw error();
        }
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        // Entered with the cursor on the opening quote, which is skipped. The closing quote is
        // consumed and not returned.
        i++;
        while (true) {
            if (i >= s.length()) throw error();
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            if (i >= s.length()) throw error();
            char e = s.charAt(i++);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u':
                    if (i + 4 > s.length()) throw error();
                    try {
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException bad) {
                        throw error();
                    }
                    i += 4;
                    break;
                // Any other escaped character is kept as it is, so \" gives ", \\ gives \ and \/
                // gives /.
                default: b.append(e);
            }
        }
    }

    private Double number() {
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        try {
            return Double.valueOf(s.substring(start, i));
        } catch (NumberFormatException bad) {
            throw error();
        }
    }
}
