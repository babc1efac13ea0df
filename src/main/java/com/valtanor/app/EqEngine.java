/*
 * Keeps one audio effect per session id, with session 0 for the global output mix and positive ids
 * for player sessions. attachGlobal creates the session 0 effect; if that effect wins control, the
 * player effects are released, and otherwise every remembered player gets its own effect.
 * playerOpened and playerClosed maintain the remembered set. apply stores the curve and preamp
 * flag, then pushes them into every effect that has control. Each new effect receives the stored
 * levels at creation, and onControl fires whenever control changes so a caller can re-check
 * global() or sessions().
 */
package com.valtanor.app;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.Equalizer;
import android.os.Build;

import com.valtanor.core.Eq;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies the EQ curve to the phone's audio.
 *
 * Session 0 (the global output mix) is tried first; when it is not under our
 * control, each known player session gets its own effect instead.
 * DynamicsProcessing is used where available (API 28+), otherwise an
 * Equalizer. Failures degrade to "not on" rather than throwing.
 */
final class EqEngine {

    /** Effects by audio session id; 0 is the global mix. */
    private final Map<Integer, AudioEffect> effects = new LinkedHashMap<>();
    /** Player sessions seen since the last release, in the order they opened. */
    private final Set<Integer> players = new LinkedHashSet<>();

    /**
     * Last curve given to apply, also used for effects created later; all zero until apply is
     * first called.
     */
    private double[] curve = new double[10];
    private boolean preamp = true;

    /** Called when control of an effect changes. */
    Runnable onControl;

    /** True when the session 0 effect exists and has control. */
    boolean global() {
        AudioEffect g = effects.get(0);
        if (g == null) return false;
        // hasControl can throw on an effect in a bad state, which counts as no control.
        try { return g.hasControl(); } catch (RuntimeException e) { return false; }
    }

    /** Player sessions currently holding an effect. */
    int sessions() {
        int n = 0;
        // Only player entries are counted; the global entry is excluded whether or not it has
        // control.
        for (Integer id : effects.keySet()) if (id != 0) n++;
        return n;
    }

    /**
     * Try to take the global mix; falls back to per-session effects otherwise.
     * Returns whether the global effect has control.
     */
    boolean attachGlobal() {
        // The global effect is created once and kept even without control, so a later grant can
        // still be detected through global() and onControl.
        if (!effects.containsKey(0)) {
            AudioEffect e = create(0);
            if (e != null) effects.put(0, e);
        }
        boolean won = global();
        if (won) {
            // The keys are copied because release removes entries from the map while it iterates.
            for (Integer id : new ArrayList<>(effects.keySet()))
                if (id != 0) release(id);
        } else {
            // attachSession skips sessions that already hold an effect, so repeated calls create
            // no duplicates.
            for (Integer id : players) attachSession(id);
        }
        return won;
    }

    /** A player session opened; session ids of 0 or below are ignored. */
    void playerOpened(int sessionId) {
        // Id 0 is reserved here for the global mix.
        if (sessionId <= 0) return;
        players.add(sessionId);
        // While the global effect has control, the session is only remembered; attachGlobal gives
        // it an effect if that control is lost.
        if (!global()) attachSession(sessionId);
    }

    /** A player session closed. */
    void playerClosed(int sessionId) {
        players.remove(sessionId);
        release(sessionId);
    }

    /** Push the curve into every effect that has control; drop the ones that fail. */
    void apply(double[] eqDb, boolean preamp) {
        // The curve is cloned so that later changes to the caller's array do not alter the stored
        // one.
        this.curve = eqDb.clone();
        this.preamp = preamp;
        List<Integer> dead = new ArrayList<>();
        for (Map.Entry<Integer, AudioEffect> e : effects.entrySet()) {
            try {
                // Effects without control are skipped here and receive levels from a later apply
                // once they hold control.
                if (e.getValue().hasControl()) setLevels(e.getValue());
            } catch (RuntimeException dropped) {
                dead.add(e.getKey());
            }
        }
        for (Integer id : dead) {
            release(id);
            // A failed player session is also forgotten, so attachGlobal will not recreate it; a
            // failed global effect leaves the player set untouched.
            if (id != 0) players.remove(id);
        }
    }

    /** Release every effect, global included, and forget the players. */
    void release() {
        for (Integer id : new ArrayList<>(effects.keySet())) release(id);
        players.clear();
    }

    private void attachSession(int id) {
        if (effects.containsKey(id)) return;
        AudioEffect e = create(id);
        if (e != null) effects.put(id, e);
    }

    private void release(int id) {
        AudioEffect e = effects.remove(id);
        if (e == null) return;
        try { e.release(); } catch (RuntimeException ignore) { }
    }

    /** DynamicsProcessing is API 28+ AND the device has to actually ship it. */
    private static Boolean dynamics;

    /**
     * The first answer is cached for the process, and a failed query counts as absent.
     */
    private static boolean hasDynamics() {
        if (Build.VERSION.SDK_INT < 28) return false;
        if (dynamics == null) {
            boolean found = false;
            try {
                AudioEffect.Descriptor[] all = AudioEffect.queryEffects();
                if (all != null) for (AudioEffect.Descriptor d : all)
                    if (AudioEffect.EFFECT_TYPE_DYNAMICS_PROCESSING.equals(d.type)) {
                        found = true;
                        break;
                    }
            } catch (RuntimeException ignore) { }
            dynamics = found;
        }
        return dynamics;
    }

    private AudioEffect create(int sessionId) {
        if (hasDynamics()) {
            try {
                // 31 pre-EQ bands, no multiband compressor, no post-EQ, limiter on.
                DynamicsProcessing.Config config = new DynamicsProcessing.Config.Builder(
                        DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
                        2, true, 31, false, 0, false, 0, true)
                        .setPreferredFrameDuration(10f)
                        .build();
                return ready(new DynamicsProcessing(PRIORITY, sessionId, config));
            } catch (UnsupportedOperationException noPerApp) {
                return null;
            } catch (RuntimeException ignore) { }
        }
        Equalizer eq = null;
        try {
            eq = new Equalizer(PRIORITY, sessionId);
            return ready(eq);
        } catch (RuntimeException e) {
            if (eq != null) try { eq.release(); } catch (RuntimeException ok) { }
            return null;
        }
    }

    /**
     * Every effect constructor receives this value; a higher priority asks to take control from
     * other apps' effects on the same session.
     */
    private static final int PRIORITY = 1000;

    private AudioEffect ready(AudioEffect e) {
        // onControl is read at callback time, so a handler set after creation is still called;
        // controlGranted is not passed on.
        e.setControlStatusListener(new AudioEffect.OnControlStatusChangeListener() {
            @Override public void onControlStatusChange(AudioEffect fx, boolean controlGranted) {
                Runnable r = onControl;
                if (r != null) r.run();
            }
        });
        try {
            // An effect without control is returned with no levels set; apply sets them later.
            if (e.hasControl()) setLevels(e);
        } catch (RuntimeException stateChanged) {
            try { e.release(); } catch (RuntimeException ok) { }
            // The exception is rethrown so create returns null.
            throw stateChanged;
        }
        return e;
    }

    private void setLevels(AudioEffect effect) {
        if (Build.VERSION.SDK_INT >= 28 && effect instanceof DynamicsProcessing) {
            DynamicsProcessing dp = (DynamicsProcessing) effect;
            double[] fc = Eq.phoneBandCutoffs();
            double[] gain = Eq.phoneBandGains(curve, preamp);
            // boosted records whether any band rises above 0.05 dB. It turns on the limiter below
            // (1 ms attack, 60 ms release, 10:1 ratio, −1 dB threshold), so a curve whose highest
            // gain is 0.04 dB leaves the limiter off.
            boolean boosted = false;
            // Assumes Eq supplies at least 31 cutoffs and 31 gains.
            for (int i = 0; i < 31; i++) {
                dp.setPreEqBandAllChannelsTo(i, new DynamicsProcessing.EqBand(true, (float) fc[i], (float) gain[i]));
                if (gain[i] > 0.05) boosted = true;
            }
            // The limiter is enabled only when some band is boosted.
            dp.setLimiterAllChannelsTo(new DynamicsProcessing.Limiter(
                    true, boosted, 0, 1f, 60f, 10f, -1f, 0f));
        } else if (effect instanceof Equalizer) {
            Equalizer eq = (Equalizer) effect;
            short bands = eq.getNumberOfBands();
            short[] range = eq.getBandLevelRange();
            for (short b = 0; b < bands; b++) {
                // getCenterFreq returns milliHertz, so 60000 becomes 60.0 Hz.
                double fc = eq.getCenterFreq(b) / 1000.0;
                // Decibels become millibels: +18.3 dB gives 1830, which is then clamped to the
                // device's reported range.
                int millibels = (int) Math.round(Eq.gainAt(curve, fc, preamp) * 100.0);
                millibels = Math.max(range[0], Math.min(range[1], millibels));
                eq.setBandLevel(b, (short) millibels);
            }
        }
        // The effect is enabled only after its levels have been written.
        if (!effect.getEnabled()) effect.setEnabled(true);
    }
}
