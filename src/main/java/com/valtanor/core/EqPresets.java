/*
 * The bundled EQ presets, read from a JSON array of {"name", "category", "tags", "curve"}
 * objects, and the stored form of a curve: ten numbers joined by commas. A preset with a missing
 * name or a curve of the wrong length is skipped, a text that does not parse gives no presets,
 * and a stored curve that does not read as ten numbers gives the flat curve.
 */
package com.valtanor.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The preset list, its search, and the curve's string form. */
public final class EqPresets {

    public static final class Preset {
        public final String name;
        public final String category;
        /** Extra search words, such as game titles. */
        public final String tags;
        public final double[] curve;

        Preset(String name, String category, String tags, double[] curve) {
            this.name = name;
            this.category = category;
            this.tags = tags;
            this.curve = curve;
        }
    }

    private final List<Preset> list = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public static EqPresets parse(String json) {
        EqPresets p = new EqPresets();
        Object root;
        try {
            root = Json.parse(json);
        } catch (RuntimeException bad) {
            return p;
        }
        if (!(root instanceof List)) return p;
        for (Object item : (List<?>) root) {
            if (!(item instanceof Map)) continue;
            Map<String, Object> m = (Map<String, Object>) item;
            String name = Json.str(m, "name", "");
            Object c = m.get("curve");
            if (name.isEmpty() || !(c instanceof List) || ((List<?>) c).size() != 10) continue;
            double[] curve = new double[10];
            boolean ok = true;
            for (int i = 0; i < 10; i++) {
                Object v = ((List<?>) c).get(i);
                if (v instanceof Number) curve[i] = ((Number) v).doubleValue();
                else ok = false;
            }
            if (ok) p.list.add(new Preset(name, Json.str(m, "category", ""), Json.str(m, "tags", ""), curve));
        }
        return p;
    }

    /** Categories in the order they first appear. */
    public List<String> categories() {
        List<String> out = new ArrayList<>();
        for (Preset p : list) if (!p.category.isEmpty() && !out.contains(p.category)) out.add(p.category);
        return out;
    }

    /**
     * Presets in category (all when null or empty) whose name, category or tags contain every
     * word of query, ignoring case.
     */
    public List<Preset> search(String query, String category) {
        String[] words = query == null ? new String[0]
                : query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<Preset> out = new ArrayList<>();
        for (Preset p : list) {
            if (category != null && !category.isEmpty() && !category.equals(p.category)) continue;
            String text = (p.name + " " + p.category + " " + p.tags).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) if (!w.isEmpty() && !text.contains(w)) all = false;
            if (all) out.add(p);
        }
        return out;
    }

    /** The preset whose curve equals this one, or null for a custom curve. */
    public Preset matching(double[] curve) {
        for (Preset p : list) if (Arrays.equals(p.curve, curve)) return p;
        return null;
    }

    public static String curveToString(double[] curve) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < curve.length; i++) {
            if (i > 0) b.append(',');
            b.append(curve[i]);
        }
        return b.toString();
    }

    public static double[] curveFromString(String s) {
        double[] curve = new double[10];
        if (s == null) return curve;
        String[] parts = s.split(",");
        if (parts.length != 10) return curve;
        double[] read = new double[10];
        try {
            for (int i = 0; i < 10; i++) read[i] = Double.parseDouble(parts[i].trim());
        } catch (NumberFormatException bad) {
            return curve;
        }
        return read;
    }
}
