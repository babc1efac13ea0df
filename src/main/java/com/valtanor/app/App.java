/*
 * Sets up process-wide objects once at startup, in a fixed order: preferences first, because the
 * language is derived from them, then the language, the fonts, the remote object, and finally a
 * socket binder installed on Net. The binder calls homeNetwork at every bind, so each new socket
 * follows the connectivity of that moment. EQ presets are read from a bundled asset on first use
 * and cached for the life of the process.
 */
package com.valtanor.app;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.LocaleList;

import com.valtanor.core.EqPresets;
import com.valtanor.core.Net;
import com.valtanor.core.Tr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide state: preferences, the UI language, the loaded fonts and the
 * single {@link Remote}. Also binds the sockets of {@link Net} to the local
 * Wi-Fi/Ethernet network when that is not the default one.
 */
public final class App extends Application {

    /**
     * Assigned in onCreate, so it is null before that runs.
     */
    Prefs prefs;
    Remote remote;

    /** The application context, for classes that are not activities. */
    static App get(Context c) {
        return (App) c.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before applyLanguage, which reads prefs.language().
        prefs = new Prefs(this);
        applyLanguage();
        Ui.loadFonts(this);
        remote = new Remote(this);

        // Every socket opened through Net is bound to the local network when
        // one is found; otherwise it stays on the default network.
        Net.binder = new Net.Binder() {
            // A null result leaves the socket unbound, so it uses the default network.
            @Override public void bind(Socket s) throws IOException {
                Network n = homeNetwork();
                if (n != null) n.bindSocket(s);
            }
            @Override public void bind(DatagramSocket d) throws IOException {
                Network n = homeNetwork();
                if (n != null) n.bindSocket(d);
            }
        };
    }

    /**
     * The Wi-Fi/Ethernet network to bind to, or null when none is needed:
     * null if the active network already is Wi-Fi/Ethernet, otherwise the
     * first non-VPN Wi-Fi/Ethernet network, or null if there is none.
     */
    Network homeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return null;
        Network active = cm.getActiveNetwork();
        NetworkCapabilities ac = active != null ? cm.getNetworkCapabilities(active) : null;
        // No binding is needed when the active network is already Wi-Fi or Ethernet; for example,
        // on cellular with Wi-Fi also connected, the loop below returns the Wi-Fi network.
        if (ac != null && (ac.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || ac.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) return null;
        for (Network c : cm.getAllNetworks()) {
            NetworkCapabilities x = cm.getNetworkCapabilities(c);
            // Any network reporting VPN transport is skipped, even if it also reports Wi-Fi or
            // Ethernet.
            if (x == null || x.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
            if ((x.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                 || x.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) return c;
        }
        return null;
    }

    /** Sync {@link Tr} to the effective language from the preference and the system locales. */
    void applyLanguage() {
        List<String> accept = new ArrayList<>();
        LocaleList list = LocaleList.getDefault();
        // Only language codes are kept, in system preference order, e.g. ["fr", "en"].
        for (int i = 0; i < list.size(); i++) accept.add(list.get(i).getLanguage());
        // English is switched on only when the result is exactly "en"; any other result, null
        // included, switches it off.
        Tr.setEnglish("en".equals(Tr.effective(prefs.language(), accept)));
    }

    /** Bundled presets, parsed once. */
    private EqPresets presets;

    EqPresets presets() {
        // If the asset cannot be read, the parser receives an empty string.
        if (presets == null) presets = EqPresets.parse(asset("eq_presets.json"));
        return presets;
    }

    /** Reads an asset as UTF-8 text; empty on failure. */
    String asset(String name) {
        InputStream in = null;
        try {
            in = getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The loop stops at end of stream, where read returns -1.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing asset and a read error both give "", which callers cannot tell apart from
            // an empty file.
            return "";
        } finally {
            // Close errors are swallowed so they cannot replace the text already returned.
            if (in != null) try { in.close(); } catch (IOException ignore) { }
        }
    }
}
