/*
 * Stores user settings in the private SharedPreferences file "valtanor", one key per setting, and
 * each getter supplies the default when its key is absent. Every setter writes through apply(),
 * which updates the in-memory values at once and saves to disk in the background. The computer
 * list and the EQ curve are stored as strings that their core classes produce and parse. When the
 * key is absent, the parser receives an empty string.
 */
package com.valtanor.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.valtanor.core.Computers;
import com.valtanor.core.EqPresets;

/** Persisted app settings. */
final class Prefs {

    private final SharedPreferences prefs;

    Prefs(Context c) {
        prefs = c.getSharedPreferences("valtanor", Context.MODE_PRIVATE);
    }

    /** Chosen UI language; empty string if unset. */
    String language() {
        return prefs.getString("language", "");
    }

    void setLanguage(String tag) {
        prefs.edit().putString("language", tag).apply();
    }

    boolean autoConnect() {
        // Defaults to true, as do levels, haptics and talkAlert; keepScreenOn and eqOn default to
        // false.
        return prefs.getBoolean("autoConnect", true);
    }

    void setAutoConnect(boolean on) {
        prefs.edit().putBoolean("autoConnect", on).apply();
    }

    boolean keepScreenOn() {
        return prefs.getBoolean("keepScreenOn", false);
    }

    void setKeepScreenOn(boolean on) {
        prefs.edit().putBoolean("keepScreenOn", on).apply();
    }

    boolean levels() {
        return prefs.getBoolean("levels", true);
    }

    void setLevels(boolean on) {
        prefs.edit().putBoolean("levels", on).apply();
    }

    boolean haptics() {
        return prefs.getBoolean("haptics", true);
    }

    void setHaptics(boolean on) {
        prefs.edit().putBoolean("haptics", on).apply();
    }

    boolean talkAlert() {
        return prefs.getBoolean("talkAlert", true);
    }

    void setTalkAlert(boolean on) {
        prefs.edit().putBoolean("talkAlert", on).apply();
    }

    Computers computers() {
        return Computers.parse(prefs.getString("computers", ""));
    }

    void setComputers(Computers computers) {
        prefs.edit().putString("computers", computers.toJson()).apply();
    }

    boolean eqOn() {
        return prefs.getBoolean("eqOn", false);
    }

    void setEqOn(boolean on) {
        prefs.edit().putBoolean("eqOn", on).apply();
    }

    double[] eqCurve() {
        return EqPresets.curveFromString(prefs.getString("eqCurve", ""));
    }

    /**
     * Stored in the string form from EqPresets and read back by eqCurve(), so both must use the
     * same format.
     */
    void setEqCurve(double[] curve) {
        prefs.edit().putString("eqCurve", EqPresets.curveToString(curve)).apply();
    }

    /** Whether the EQ is turned on at boot; off by default. */
    boolean eqOnBoot() {
        return prefs.getBoolean("eqOnBoot", false);
    }

    void setEqOnBoot(boolean on) {
        prefs.edit().putBoolean("eqOnBoot", on).apply();
    }

    /** EQ preamp setting; on by default. */
    boolean eqPreamp() {
        return prefs.getBoolean("eqPreamp", true);
    }

    void setEqPreamp(boolean on) {
        prefs.edit().putBoolean("eqPreamp", on).apply();
    }

    /**
     * Returns a new array of ten zeros on each call, so callers may change it without affecting
     * others.
     */
    static double[] flat() {
        return new double[10];
    }
}
