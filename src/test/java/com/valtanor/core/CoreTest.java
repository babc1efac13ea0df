/*
 * Tests the plain Java layer without Android. It covers the Json writer and reader on escaping,
 * number types and broken text, a round trip of a saved Computers entry, and RemoteState read from
 * a parsed state message with missing fields. It also checks EqPresets parsing, search and curve
 * strings, and Eq interpolation, preamp and the 31 phone bands.
 */
package com.valtanor.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules under the remote and the equalizer: messages, saved data, presets and the curve. */
public class CoreTest {

    @Test
    public void jsonReadsBackWhatItWritesAndRejectsBrokenText() {
        // Covers escaped quotes and a newline, an int, a boolean and a list holding null.
        String text = Json.write(Json.obj("t", "state", "name", "a \"b\"\n", "port", 47811, "on", true,
                "list", Arrays.asList(1.5, null)));
        Map<String, Object> m = Json.parseObject(text);
        assertEquals("a \"b\"\n", Json.str(m, "name", ""));
        // Numbers come back as Double, so 47811 reads as 47811.0.
        assertEquals(47811.0, m.get("port"));
        assertEquals(Boolean.TRUE, m.get("on"));
        assertEquals(Arrays.asList(1.5, null), m.get("list"));
        assertEquals("x", Json.str(m, "missing", "x"));
        // A field that is a string, not a number, gives the default.
        assertEquals(-90, Json.num(m, "name", -90), 0);
        // A top-level array, cut-off text and text after the object all give null.
        assertNull(Json.parseObject("[1,2]"));
        assertNull(Json.parseObject("{\"t\":"));
        assertNull(Json.parseObject("{\"t\":1} trailing"));
    }

    @Test
    public void savedComputersSurviveARoundTrip() {
        Computers c = new Computers();
        c.paired("desk", "10.0.0.5", 47900, "phone-1", "secret", 1234567890123L);
        Computers back = Computers.parse(c.toJson());
        Computers.Entry e = back.byId("desk");
        assertEquals("10.0.0.5", e.host);
        assertEquals(47900, e.port);
        // A time in milliseconds, too large for an int, must survive the trip.
        assertEquals(1234567890123L, e.last);
        assertTrue(e.paired());
        assertEquals(0, Computers.parse("not json").size());
    }

    @Test
    public void stateMessageGivesTheMixer() {
        // The second scene has no name and fader x has no kind, so their defaults are used.
        RemoteState s = RemoteState.read(Json.parseObject("{\"t\":\"state\",\"micMuted\":true,"
                + "\"scenes\":[{\"id\":\"a\",\"name\":\"A\"},{\"id\":\"b\",\"current\":true}],"
                + "\"faders\":[{\"id\":\"m\",\"kind\":\"mic\",\"gainDb\":-3.5},{\"id\":\"x\",\"ok\":false}]}"));
        assertTrue(s.micMuted);
        assertEquals("b", s.currentScene().id);
        assertEquals(-3.5, s.fader("m").gainDb, 0);
        assertEquals(1, s.faders("mic").size());
        // No kind given, so it reads as "app".
        assertEquals("app", s.fader("x").kind);
        assertFalse(s.fader("x").ok);
    }

    @Test
    public void presetsParseSearchAndStoreCurves() {
        EqPresets p = EqPresets.parse("[{\"name\":\"Bass\",\"category\":\"Music\",\"tags\":\"бас low\","
                + "\"curve\":[6,5,4,2,0,0,0,0,0,0]},{\"name\":\"Short\",\"curve\":[1,2]},"
                + "{\"name\":\"Voice\",\"category\":\"Talk\",\"curve\":[0,0,0,1,2,3,2,1,0,0]}]");
        // The two-value curve is dropped, leaving two presets.
        assertEquals(2, p.search("", null).size());
        assertEquals(Arrays.asList("Music", "Talk"), p.categories());
        // Upper-case query matches a lower-case tag, so search ignores case.
        assertEquals("Bass", p.search("БАС", null).get(0).name);
        assertEquals(1, p.search("", "Talk").size());
        // Query and category both apply: the bass preset is not in Talk.
        assertTrue(p.search("бас", "Talk").isEmpty());
        assertTrue(p.search("zzz", "").isEmpty());
        assertEquals("Voice", p.matching(new double[] {0, 0, 0, 1, 2, 3, 2, 1, 0, 0}).name);
        assertTrue(EqPresets.parse("").search("", null).isEmpty());
        assertTrue(EqPresets.parse("{oops").search("", null).isEmpty());

        double[] curve = {1.5, -2, 0, 0, 0, 0, 0, 0, 0, 12};
        assertArrayEquals(curve, EqPresets.curveFromString(EqPresets.curveToString(curve)), 0);
        // Wrong length, a non-number and null each give ten zero bands.
        assertArrayEquals(new double[10], EqPresets.curveFromString("1,2,3"), 0);
        assertArrayEquals(new double[10], EqPresets.curveFromString("1,2,3,4,5,6,7,8,9,x"), 0);
        assertArrayEquals(new double[10], EqPresets.curveFromString(null), 0);
    }

    @Test
    public void curveIsInterpolatedAndThePreampRemovesTheHighestBoost() {
        double[] curve = {6, 0, 0, 0, 0, -6, 0, 0, 0, 3};
        // 20 Hz lies below the first band and takes its value, 6.
        assertEquals(6, Eq.at(curve, 20), 1e-9);
        assertEquals(-6, Eq.at(curve, 1000), 1e-9);
        // Half way between 500 Hz and 1 kHz on a log scale.
        assertEquals(-3, Eq.at(curve, Math.sqrt(500 * 1000)), 1e-9);
        assertEquals(3, Eq.at(curve, 20000), 1e-9);
        // The preamp subtracts the highest boost, 6, giving -6 - 6 = -12.
        assertEquals(-12, Eq.gainAt(curve, 1000, true), 1e-9);
        assertEquals(-6, Eq.gainAt(curve, 1000, false), 1e-9);
        // With no boost the preamp stays at 0.
        assertEquals(0, Eq.preamp(new double[] {-3, -1, 0, 0, 0, 0, 0, 0, 0, 0}, true), 0);
        double[] fc = Eq.phoneBandCutoffs();
        double[] gains = Eq.phoneBandGains(curve, true);
        assertEquals(31, fc.length);
        assertEquals(31, gains.length);
        // With the preamp every one of the 31 gains is at or below 0 dB.
        for (double g : gains) assertTrue(g <= 0);
    }
}
